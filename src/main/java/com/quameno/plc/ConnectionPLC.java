/*
 * Manages one S7 PLC connection through the moka7 S7Client. It keeps a list of tags to read and a
 * list of tags to write, and saves both, together with keyword-based auto-category rules, to
 * SharedPreferences as parallel '$'-joined lists. It also provides dialogs to add, edit and
 * categorize tags. CheckConnectivity connects the client by trying several connection types in
 * turn. Each RunBody cycle reads the input tags, reconciles every output tag with the PLC, then
 * announces completion by local broadcast or a direct listener call. Any change to a list has to
 * be followed by UpdateIOsData, which sorts both lists by name and rebuilds the shared byte and
 * bit pools that RunBody uses to read non-DB bits through whole bytes.
 */
package com.quameno.plc;

import com.sourceforge.snap7.moka7.S7;
import com.sourceforge.snap7.moka7.S7Client;
import com.sourceforge.snap7.moka7.S7Protection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quameno.R;
import com.quameno.network.ConnectionDevice;
import com.quameno.utils.ComparatorView;
import com.quameno.utils.Pinger;
import com.quameno.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConnectionPLC extends ConnectionDevice
{
    /**
     * Each constant carries an id equal to its position in the declaration, from 0 for S7_300 to 3
     * for Unknown; fromId turns a stored number back into a constant by comparing against these
     * ids.
     */
    public enum PLCType {
        S7_300(0),
        S7_1200(1),
        S7_1500(2),
        Unknown(3);

        PLCType(int value) { mValue = value;  }
        public int id() {return mValue;}

        /**
         * When no constant has the id, this falls back to S7_300, not Unknown. For example,
         * fromId(7) returns S7_300, while fromId(3) returns Unknown.
         */
        public static PLCType fromId(int value)
        {
            for (PLCType type: values())
            {
                if (type.id() == value)
                {
                    return type;
                }
            }
            return S7_300;
        }

        protected int mValue;
    }

    /**
     * Client for the live connection. INI creates it, CheckConnectivity connects and disconnects
     * it, and RunBody reads and writes through it. Device scans never use it; each probe opens its
     * own temporary client.
     */
    protected S7Client Client;
    /**
     * Tags read from the PLC on every cycle. UpdateIOsData keeps them sorted by name. Their
     * indices are what GetIndexFromID, EditInput and GetInputValue work with, so an index found
     * before a sort may point at a different tag after it.
     */
    public ArrayList<PLCTag> InputAddresses = new ArrayList<>();
    /**
     * Pool of bit tags whose values RunBody derives from a pooled byte instead of reading each bit
     * separately. It also receives bit tags from OutputAddresses, and UpdateIOsData rebuilds it
     * from scratch.
     */
    protected ArrayList<PLCTag> InputAddressesBits = new ArrayList<>();
    /**
     * Pool of bytes that RunBody reads with one request each. It holds non-DB BYTE tags from both
     * lists, plus synthetic TempByte tags created for bits that have no matching byte. A bit finds
     * its byte here by matching ioType and ByteIndex.
     */
    protected ArrayList<PLCTag> InputAddressesBytes = new ArrayList<>();
    /**
     * Tags written to the PLC. RunBody first adopts the PLC's value for each one. After that it
     * writes the cached value whenever the two differ and the value has not yet been confirmed by
     * a matching read.
     */
    public ArrayList<PLCTag> OutputAddresses = new ArrayList<>();
    /**
     * Starts as Unknown. CheckConnectivity attempts no connection while the type is Unknown, and
     * SetDevice reports to the base class whenever this value changes.
     */
    public ConnectionPLC.PLCType plcType = ConnectionPLC.PLCType.Unknown;
    /**
     * Auto-category rules. A new tag, or a stored Unsorted tag, whose name or address string
     * contains a rule's key takes that rule's category. On reload it also takes the rule's mode.
     */
    protected ArrayList<AutoCategoryRowItemData> autoCatItems = new ArrayList<>();
    /**
     * List view of the open auto-category dialog, kept so that adding or deleting a rule can
     * rebind its adapter. It is null until AddAutoCategory first shows the dialog.
     */
    protected ListView lvAutoCategory;

    private PLCConnectionListener listenerPLC;
    /**
     * Receivers created in INIBroadcast. They turn RunBody's notifyReadDone and notifyWriteDone
     * local broadcasts into onRead and onWrite calls on the listener.
     */
    protected BroadcastReceiver notifyReadDone;
    protected BroadcastReceiver notifyWriteDone;

    /**
     * Callbacks for list changes and cycle completion. onRead and onWrite arrive either directly
     * from RunBody, when contextM is null, or through the two local broadcast receivers.
     */
    public interface PLCConnectionListener {
        void onInputsUpdated(ArrayList<PLCTag> tags);
        void onOutputsUpdated(ArrayList<PLCTag> tags);
        void onImportUpdated(ArrayList<PLCTag> tags);
        void onRead();
        void onWrite();
        void onCategoryUpdated();
        void onIOLoaded(ArrayList<PLCTag> inputs, ArrayList<PLCTag> outputs);
    }

    /**
     * The listener must not be null, because it is called at once with the current input and
     * output lists. This lets a newly attached screen show the tags without waiting for the next
     * change.
     */
    public void SetListener(PLCConnectionListener listener)
    {
        listenerPLC = listener;
        listenerPLC.onInputsUpdated(InputAddresses);
        listenerPLC.onOutputsUpdated(OutputAddresses);
    }

    public PLCConnectionListener GetListenerPLC()
    {
        return listenerPLC;
    }

    /**
     * Registers both receivers on the LocalBroadcastManager of the given context, after the base
     * class has set up its own. A null context registers nothing and leaves both receivers null.
     */
    public void INIBroadcast(Context context)
    {
        super.INIBroadcast(context);

        if (context != null)
        {
            // Forwards every notifyReadDone broadcast to onRead while a listener is set.
            // Broadcasts that arrive with no listener set are dropped. The write receiver below
            // does the same for onWrite.
            notifyReadDone = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean value = intent.getBooleanExtra("Value", false);
                    if (listenerPLC != null) listenerPLC.onRead();
                }
            };

            notifyWriteDone = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean value = intent.getBooleanExtra("Value", false);
                    if (listenerPLC != null) listenerPLC.onWrite();
                }
            };

            LocalBroadcastManager.getInstance(context).registerReceiver(notifyReadDone,
                    new IntentFilter("notifyReadDone"));

            LocalBroadcastManager.getInstance(context).registerReceiver(notifyWriteDone,
                    new IntentFilter("notifyWriteDone"));
        }
    }

    /**
     * Reverses INIBroadcast: the base class closes its receivers first, then the two receivers
     * registered there are removed. A null context does nothing.
     */
    protected void CloseBroadcast(Context context)
    {
        super.CloseBroadcast(context);
        if (context != null)
        {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(notifyReadDone);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(notifyWriteDone);
        }
    }

    public ConnectionPLC(Context context)
    {
        super(context);
    }

    public ConnectionPLC(Context context, String prefID, String settingsID)
    {
        super(context);
    }

    /**
     * Creates the client that CheckConnectivity and RunBody share. RecvTimeout 2000 is its receive
     * timeout; device probes use their own clients with 100.
     */
    protected void INI(Context context, String prefID, String settingsID)
    {
        super.INI(context, prefID, settingsID);
        Client = new S7Client();
        Client.RecvTimeout = 2000;
    }

    // the last argument tells whether the PLC type has changed
    public void SetDevice(String name, String address, ConnectionPLC.PLCType plcTypeIn, String password)
    {
        // typeChanged is true only when plcTypeIn differs from the stored type. The new type is
        // stored before the base overload runs, so that overload already sees it.
        boolean typeChanged;
        if (this.plcType != plcTypeIn)
        {
            this.plcType = plcTypeIn;
            typeChanged = true;
        }
        else
        {
            typeChanged = false;
        }

        SetDevice(name, address, password, typeChanged);
    }

    /**
     * Ignores the call when either id is null. Otherwise it switches the SharedPreferences file
     * and key prefix, then reloads tags and rules through UpdateSettingsDataFull.
     */
    public void SetSettingsID(String prefID, String settingsID)
    {
        if (prefID == null || settingsID == null) return;
        this.prefID = prefID;
        this.settingsID = settingsID;
        UpdateSettingsDataFull();
    }

    /**
     * Saves first because UpdateSettingsDataFull clears the in-memory lists and rules. Without the
     * save, any edit made since the last save would be gone before the reload.
     */
    public void Refresh()
    {
        SaveSettingsData();
        UpdateSettingsDataFull();
        super.Refresh();
    }

    /**
     * Clears tags and auto-category rules, hands over to the base class, then tells the listener
     * that categories changed. Anything not saved beforehand is discarded, which is why the rule
     * methods save before calling this.
     */
    protected void UpdateSettingsDataFull()
    {
        InputAddresses.clear();
        OutputAddresses.clear();
        autoCatItems.clear();
        super.UpdateSettingsDataFull();
        if (listenerPLC != null)
            listenerPLC.onCategoryUpdated();
    }

    /**
     * One auto-category rule. mode 0 files matched tags under inputs and 1 under outputs. key is
     * the substring looked for in a tag's name and address string, and cat is the category
     * assigned to a match.
     */
    public class AutoCategoryRowItemData
    {
        public int mode;
        public String key;
        public String cat;
    }

    /**
     * Binds autoCatItems to rows of the plc_conn_autocat_item layout. Each row's delete icon
     * removes its rule through the owning connection, which then rebinds the list.
     */
    public class AutoCategoryAdapter extends ArrayAdapter<AutoCategoryRowItemData>
    {
        protected final ConnectionPLC plcConnection;
        protected ArrayList<AutoCategoryRowItemData> values;

        public AutoCategoryAdapter(ConnectionPLC plcConnection, ArrayList<AutoCategoryRowItemData> values) {
            super(plcConnection.contextActivity, -1, values);
            this.plcConnection = plcConnection;
            this.values = values;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row view when the list supplies one, and inflates a fresh one
            // only when it does not.
            View rowView = convertView;
            if (null == rowView) {
                LayoutInflater inflater = (LayoutInflater) plcConnection.contextActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(com.quameno.s7plcdroid.R.layout.plc_conn_autocat_item, parent, false);
            }

            if (values != null)
            {
                TextView mode = (TextView) rowView.findViewById(com.quameno.s7plcdroid.R.id.tv_plc_conn_autocat_item_mode);
                TextView cat = (TextView) rowView.findViewById(com.quameno.s7plcdroid.R.id.tv_plc_conn_autocat_item_cat);
                TextView key = (TextView) rowView.findViewById(com.quameno.s7plcdroid.R.id.tv_plc_conn_autocat_item_key);
                ImageView delete = (ImageView) rowView.findViewById(com.quameno.s7plcdroid.R.id.iv_plc_conn_autocat_item_delete);

                // Mode 0 shows INPUT and mode 1 shows OUTPUT; any other value leaves the mode text
                // as it is.
                if (values.get(position).mode == 0)
                {
                    mode.setText("INPUT");
                }
                else if (values.get(position).mode == 1)
                {
                    mode.setText("OUTPUT");
                }

                cat.setText(values.get(position).cat);
                key.setText(values.get(position).key);

                // The click handler captures position, so it removes the rule that sat at this row
                // when the row was bound. RemoveAutoCategory then gives the list a new adapter,
                // which rebinds every row.
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        plcConnection.RemoveAutoCategory(values.get(position));
                    }
                });
            }

            return rowView;
        }
    }

    /**
     * Scan result for one address, extending the base status with PLC detection, type and
     * protection. It round-trips through a string of five '#'-separated fields: address, isPLC,
     * type name, protect and status.
     */
    public static class PLCIPsStatus extends ConnectionDevice.DeviceIPsStatus
    {
        public PLCType plcType = PLCType.Unknown;
        public boolean isPLC = false;

        /**
         * Parses the serialized form, enables the entry only for an unprotected PLC of known type,
         * then fills AdditionalInfo from those fields.
         */
        public PLCIPsStatus(String value)
        {
            super(value);
            SetStringValue(value);
            if (isPLC && !protect && plcType != PLCType.Unknown)
            {
                enabled = true;
            }
            GetAddiotionalInfo();
        }

        /**
         * Builds a status directly from probe results instead of a stored string. It applies the
         * same enabling rule as the string constructor and computes the same description.
         */
        public PLCIPsStatus(String address, boolean isPLC, PLCType plcType)
        {
            super(address, false);
            this.isPLC = isPLC;
            this.plcType = plcType;
            if (isPLC && !protect && plcType != PLCType.Unknown)
            {
                enabled = true;
            }
            GetAddiotionalInfo();
        }

        @Override
        public void SetStringValue(String value)
        {
            // GetStringValue ends with '#', and String.split drops trailing empty strings, so a
            // stored "<address>#true#S7_1200#false#true#" yields exactly five parts. Any other
            // count leaves every field unchanged. PLCType.valueOf throws for a name that is not a
            // constant.
            String[] parts = value.split("#");
            if (parts != null && parts.length == 5)
            {
                IPAddress = parts[0];
                isPLC = Boolean.parseBoolean(parts[1]);
                plcType = PLCType.valueOf(parts[2]);
                protect = Boolean.parseBoolean(parts[3]);
                status = Boolean.parseBoolean(parts[4]);
            }
        }

        @Override
        public String GetStringValue()
        {
            // Writes the type by its constant name, which SetStringValue reads back with
            // PLCType.valueOf. Renaming a PLCType constant therefore makes previously stored
            // entries fail to parse.
            return IPAddress + "#" + String.valueOf(isPLC) + "#" + plcType + "#" + String.valueOf(protect) + "#"
                    + String.valueOf(status) + "#";
        }

        @Override
        public void UpdateAdditionalInfo()
        {
            GetAddiotionalInfo();
        }

        /**
         * S7_1200 and S7_1500 both get a combined 1200/1500 label. A protected PLC also gets '
         * (Protected)' appended, and statusStr names the PUT/GET access setting. A device that is
         * not a PLC is labelled Unknown Device whatever its type.
         */
        @Override
        protected void GetAddiotionalInfo()
        {
            if (isPLC)
            {
                if (plcType == PLCType.S7_300)
                {
                    AdditionalInfo = "PLC S7 300";
                }
                else if (plcType == PLCType.S7_1200)
                {
                    AdditionalInfo = "PLC S7 1200/1500";
                }
                else if (plcType == PLCType.S7_1500)
                {
                    AdditionalInfo = "PLC S7 1500/1200";
                }
                else if (plcType == PLCType.Unknown)
                {
                    AdditionalInfo = "PLC S7 Unknown Type";
                }

                if (protect)
                {
                    AdditionalInfo = AdditionalInfo + " (Protected)";
                    statusStr = "Permit access with PUT/GET";
                }
            }
            else
            {
                AdditionalInfo = "Unknown Device";
            }
        }
    }

    // Tag modes: 0 = input, 1 = output
    public void MoveIOs(PLCTag[] tags, int toType)
    {
        // Passes fromType -1, so the tags are only added to the target list and are not removed
        // from wherever they came from.
        MoveIOs(tags, -1, toType);
    }

    /**
     * Removes the tags from the source list, then adds each one to the target. Only the last add
     * rebuilds the pools and notifies the listener, so moving three tags runs UpdateIOsData twice
     * rather than four times: once for the removal and once at the end. Values other than 0 or 1
     * skip that side.
     */
    public void MoveIOs(PLCTag[] tags, int fromType, int toType)
    {
        if (tags != null && tags.length > 0)
        {
            if (fromType >= 0)
            {
                if (fromType == 0)
                {
                    RemoveInputs(tags, true);
                }
                else if (fromType == 1)
                {
                    RemoveOutputs(tags, true);
                }
            }

            boolean update = false;
            for(int k = 0; k < tags.length; k++)
            {
                // True only for the last tag: with three tags the flags go false, false, true.
                update = (k == (tags.length - 1));
                if (toType == 0)
                {
                    AddInput(tags[k], update);
                }
                else if (toType == 1)
                {
                    AddOutput(tags[k], update);
                }
            }
        }
    }

    /**
     * Overloads without a context use contextActivity. All of them reach AddAddress(Context, int,
     * int) with index -1, which means a new tag.
     */
    public void AddInputAddress()
    {
        AddAddress(0);
    }

    public void AddInputAddress(Context context)
    {
        AddAddress(context, 0, -1);
    }

    public void AddOutputAddress()
    {
        AddAddress(1);
    }

    public void AddOutputAddress(Context context)
    {
        AddAddress(context, 1, -1);
    }

    public void AddAddress(int tagmode)
    {
        AddAddress(tagmode, -1);
    }

    public void AddAddress(int tagmode, int tagindex)
    {
        AddAddress(contextActivity, tagmode, tagindex);
    }

    /**
     * Returns whether one more tag fits under the item limit from the app_items_count string
     * resource; the limit defaults to 10 only when that string is null. currItems -1 means count
     * the current inputs and outputs. With a limit of 10, six inputs and four outputs give 10, so
     * the check fails and shows a toast unless silent is set.
     */
    protected boolean CheckAuth(Context context, int currItems, boolean silent)
    {
        if (context != null)
        {
            String version = context.getResources().getString(R.string.app_version);
            String strMaxCount = context.getResources().getString(com.quameno.s7plcdroid.R.string.app_items_count);
            int maxCount = 10;
            if (strMaxCount != null) maxCount = Utils.GetNumber(strMaxCount);

            if (currItems == -1)
            {
                currItems = 0;
                if (InputAddresses != null && OutputAddresses != null)
                    currItems += InputAddresses.size();
                if (OutputAddresses != null)
                    currItems += OutputAddresses.size();
            }

            // The limit counts existing items inclusively, so once exactly maxCount tags exist
            // nothing more can be added. A null context never reaches this point and fails below.
            if (currItems >= maxCount)
            {
                if (!silent) Toast.makeText(contextM, "Can't add tag.\nYou are limited to " +
                        strMaxCount + " tags per project in " + version + " version.", Toast.LENGTH_LONG).show();
                return false;
            }
            else
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows the add/edit tag dialog. tagindex -1 adds a new tag to the list chosen by tagmode (0
     * inputs, 1 outputs) and is checked against the tag limit. A non-negative index edits the tag
     * at that position and skips the limit check.
     */
    public void AddAddress(Context context, int tagmode, int tagindex)
    {
        if (context != null)
        {
            if (tagindex == -1)
            {
                if (!CheckAuth(contextM, -1, false))
                    return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Stays null when adding, or when tagindex lies past the end of the chosen list. The
            // form then keeps its defaults: Memory area, BIT type and alarm off.
            PLCTag currTag = null;
            if (tagindex >= 0)
            {
                if (tagmode == 0)
                {
                    builder.setTitle("Edit Input");
                    if (tagindex < InputAddresses.size())
                    {
                        currTag = InputAddresses.get(tagindex);
                    }
                }
                else if (tagmode == 1)
                {
                    builder.setTitle("Edit Output");
                    if (tagindex < OutputAddresses.size())
                    {
                        currTag = OutputAddresses.get(tagindex);
                    }
                }
            }

            // Sets the final title, replacing any title chosen above. Add and Edit differ only by
            // whether tagindex is non-negative.
            if (tagmode == 0)
            {
                builder.setTitle("Add Input");
                if (tagindex >= 0) builder.setTitle("Edit Input");
            }
            else if (tagmode == 1)
            {
                builder.setTitle("Add Output");
                if (tagindex >= 0) builder.setTitle("Edit Output");
            }

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogLayout = inflater.inflate(com.quameno.s7plcdroid.R.layout.plc_tag, null);

            final TextView tvStat = (TextView) dialogLayout.findViewById(com.quameno.s7plcdroid.R.id.tv_plctag_status);
            final EditText editName = (EditText) dialogLayout.findViewById(com.quameno.s7plcdroid.R.id.et_plctag_name);

            final TextView tvDB = (TextView) dialogLayout.findViewById(com.quameno.s7plcdroid.R.id.tv_plctag_dbnumber);
            final EditText etDB = (EditText) dialogLayout.findViewById(com.quameno.s7plcdroid.R.id.et_plctag_dbnumber);

            final CheckBox cbAlarm = (CheckBox) dialogLayout.findViewById(com.quameno.s7plcdroid.R.id.cb_plctag_alarm);
            final ComparatorView cvAlarm = (ComparatorView) dialogLayout.findViewById(com.quameno.s7plcdroid.R.id.cv_plctag_comp);
            final TextView tvAlarmD = (TextView) dialogLayout.findViewById(com.quameno.s7plcdroid.R.id.tv_plctag_alarm_duration);
            final EditText etAlarmD = (EditText) dialogLayout.findViewById(com.quameno.s7plcdroid.R.id.et_plctag_alarm_duration);
            // The comparator and duration fields are shown only while the alarm box is checked.
            // INVISIBLE rather than GONE keeps the dialog layout the same size either way.
            cbAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton combuttonn, boolean checked) {
                    if (checked)
                    {
                        cvAlarm.setVisibility(View.VISIBLE);
                        tvAlarmD.setVisibility(View.VISIBLE);
                        etAlarmD.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        cvAlarm.setVisibility(View.INVISIBLE);
                        tvAlarmD.setVisibility(View.INVISIBLE);
                        etAlarmD.setVisibility(View.INVISIBLE);
                    }

                }
            });
            
            cbAlarm.setChecked(false);
            cvAlarm.setVisibility(View.INVISIBLE);
            tvAlarmD.setVisibility(View.INVISIBLE);
            etAlarmD.setVisibility(View.INVISIBLE);

            // The DB number fields start hidden; the I/O type listener shows them only for Data
            // Block.
            tvDB.setVisibility(View.INVISIBLE);
            etDB.setVisibility(View.INVISIBLE);

            // The selected position is used as an index into PLCTag.IOType.values(), so these
            // entries must stay in the same order as that enum's constants.
            List<String> catIOTypeList = new ArrayList<String>();
            catIOTypeList.add("Input");
            catIOTypeList.add("Memory");
            catIOTypeList.add("Ouput");
            catIOTypeList.add("Data Block");

            ArrayAdapter<String> catIOTypeAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, catIOTypeList);

            catIOTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            final Spinner ioType = (Spinner) dialogLayout.findViewById(com.quameno.s7plcdroid.R.id.spin_plctag_iotype);
            ioType.setAdapter(catIOTypeAdapter);
            // New tags default to the second entry, Memory.
            ioType.setSelection(1);
            ioType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Data Block shows the DB field together with a hint about optimized block
                    // access. Any other type hides the field and clears the hint.
                    PLCTag.IOType ICcatType = PLCTag.IOType.values()[ioType.getSelectedItemPosition()];
                    if (ICcatType == PLCTag.IOType.DATA_BLOCK)
                    {
                        tvDB.setVisibility(View.VISIBLE);
                        etDB.setVisibility(View.VISIBLE);
                        tvStat.setText("Make sure 'Optimize block access' is turned off in the Data Block's 'Attributes' property.");
                        tvStat.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        tvDB.setVisibility(View.INVISIBLE);
                        etDB.setVisibility(View.INVISIBLE);
                        tvStat.setText(null);
                        tvStat.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Positions map to Utils.DataType by index: values() when the tag is built and fromId
            // for the comparator. This list must therefore follow the DataType constant order.
            List<String> list = new ArrayList<String>();
            list.add("BIT");
            list.add("BYTE");
            list.add("WORD");
            list.add("CHAR");
            list.add("INTEGER");
            list.add("DWORD");
            list.add("DINTEGER");
            list.add("REAL");

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, list);

            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            final Spinner tagtype = (Spinner) dialogLayout.findViewById(com.quameno.s7plcdroid.R.id.spin_plctag_tagtype);
            tagtype.setAdapter(dataAdapter);
            tagtype.setSelection(0);

            final EditText etByte = (EditText) dialogLayout.findViewById(com.quameno.s7plcdroid.R.id.et_plctag_byte);
            final TextView tvBit = (TextView) dialogLayout.findViewById(com.quameno.s7plcdroid.R.id.tv_plctag_bit);
            final EditText etBit = (EditText) dialogLayout.findViewById(com.quameno.s7plcdroid.R.id.et_plctag_bit);

            AdapterView.OnItemSelectedListener itemsel;
            tagtype.setOnItemSelectedListener(itemsel = new AdapterView.OnItemSelectedListener() {
                                                  @Override
                                                  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                      // Position 0, BIT, is the only type that needs a bit
                                                      // number. The alarm comparator is also given the
                                                      // DataType for the chosen position.
                                                      if (position == 0) {
                                                          tvBit.setVisibility(View.VISIBLE);
                                                          etBit.setVisibility(View.VISIBLE);
                                                      } else {
                                                          tvBit.setVisibility(View.INVISIBLE);
                                                          etBit.setVisibility(View.INVISIBLE);
                                                      }

                                                      cvAlarm.SetDataType(Utils.DataType.fromId(tagtype.getSelectedItemPosition()));
                                                  }

                                                  @Override
                                                  public void onNothingSelected(AdapterView<?> parent) {

                                                  }
                                              }
            );

            editName.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                }

            });

            final TextWatcher twByte = Utils.SetEditTextNumerical(etByte, Utils.DataType.INTEGER);
            etByte.addTextChangedListener(twByte);
            final TextWatcher twBit = Utils.SetEditTextNumerical(etBit, 1, 0, 7, "01234567", false);
            etBit.addTextChangedListener(twBit);
            final TextWatcher twDB = Utils.SetEditTextNumerical(etDB, Utils.DataType.INTEGER);
            etDB.addTextChangedListener(twDB);

            final TextWatcher twAlarmD = Utils.SetEditTextNumerical(etAlarmD, 5, 0, 99999, "0123456789", false);
            etAlarmD.addTextChangedListener(twAlarmD);

            // When editing, the form is filled from the existing tag. Spinner selections use the
            // enum ordinals, the address parts come from the tag's address strings, and the alarm
            // fields are shown or hidden to match alarmEnabled.
            if (currTag != null)
            {
                editName.setText(currTag.name);
                ioType.setSelection(currTag.ioType.ordinal());
                tagtype.setSelection(currTag.dataType.ordinal());
                etDB.setText(currTag.address.GetStringDB());
                etByte.setText(currTag.address.GetStringByte());
                etBit.setText(currTag.address.GetStringBit());
                
                cbAlarm.setChecked(currTag.alarmEnabled);
                cvAlarm.SetDataType(currTag.dataType);
                cvAlarm.SetCompType(currTag.alarmComp);
                cvAlarm.SetCompValue(currTag.alarmValueComp);
                etAlarmD.setText(String.valueOf(currTag.alarmDuration));

                if (currTag.alarmEnabled)
                {
                    cvAlarm.setVisibility(View.VISIBLE);
                    tvAlarmD.setVisibility(View.VISIBLE);
                    etAlarmD.setVisibility(View.VISIBLE);
                }
                else
                {
                    cvAlarm.setVisibility(View.INVISIBLE);
                    tvAlarmD.setVisibility(View.INVISIBLE);
                    etAlarmD.setVisibility(View.INVISIBLE);
                }
            }

            builder.setView(dialogLayout);

            // These empty handlers only make AlertDialog create the buttons. The real Ok behaviour
            // is attached in onShow.
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {

                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {

                }
            });

            final PLCTag currTag_ = currTag;
            final AlertDialog d = builder.create();
            final Context context_ = context;
            final int tagmode_ = tagmode;
            final int tagindex_ = tagindex;
            // Replacing the positive button's click listener after the dialog is shown stops
            // AlertDialog from dismissing on Ok. A failed check therefore keeps the form open, and
            // only d.dismiss() at the end closes it.
            d.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            boolean isError = false;
                            String strName = editName.getText().toString();

                            // Checks run in order, and the first two return at once with a toast:
                            // an empty name, then a non-numeric byte or bit. Later checks set
                            // isError instead, so several toasts can appear together.
                            if (strName == null || strName.isEmpty())
                            {
                                Toast.makeText(context_, "Tag name cannot be empty.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Byte and bit must be whole numbers, optionally negative. The DB
                            // number is not checked here and is parsed only for Data Block tags.
                            if (!etByte.getText().toString().matches("-?\\d+") || !etBit.getText().toString().matches("-?\\d+"))
                            {
                                Toast.makeText(context_, "Byte and bit must be numbers.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Tags that are not Data Block get DBNumber -1, which is the value
                            // SetInputAddresses checks when deciding whether a BYTE tag joins the
                            // byte pool.
                            PLCTag.IOType ICtype = PLCTag.IOType.values()[ioType.getSelectedItemPosition()];

                            int DBNumber = -1;
                            if (ICtype == PLCTag.IOType.DATA_BLOCK)
                            {
                                DBNumber = Integer.parseInt(etDB.getText().toString());
                            }

                            // An edit keeps the existing ID, so GetIndexFromID and the stored
                            // lists still find the tag. A new tag passes null to the PLCTag
                            // constructor.
                            String id = null;
                            if (currTag_ != null) id = currTag_.ID;

                            PLCTag data = new PLCTag(id, editName.getText().toString(),
                                    new PLCTag.BitAddress(DBNumber,
                                            Integer.parseInt(etByte.getText().toString()),
                                            Integer.parseInt(etBit.getText().toString())),
                                    ICtype,
                                    Utils.DataType.values()[tagtype.getSelectedItemPosition()]
                            );

                            // Unchecking the alarm clears it on the new tag. A checked alarm takes
                            // the comparator's value and type, and the duration as a long.
                            if (cbAlarm.isChecked())
                            {
                                data.SetAlarm(cvAlarm.GetComparatorValue(),
                                        cvAlarm.GetComparatorType(),
                                        Long.parseLong(etAlarmD.getText().toString()));
                            }
                            else
                            {
                                data.RemoveAlarm();
                            }

                            // The name check is skipped when an edit keeps the same name.
                            // CheckNameDuplicate searches both lists, so a name already used by an
                            // input also blocks an output. errType 1 reports inputs and 2 outputs.
                            int errType = 0;
                            boolean compareName = true;
                            if (currTag_ != null)
                            {
                                if (data.name.compareTo(currTag_.name) == 0)
                                {
                                    compareName = false;
                                }
                            }
                            if (compareName)
                            {
                                errType = CheckNameDuplicate(data.name, tagmode_);
                                if (errType != 0)
                                {
                                    if (errType == 1)
                                    {
                                        Toast.makeText(context_, "Name already exist in Inputs.", Toast.LENGTH_SHORT).show();
                                        isError = true;
                                    }
                                    else if (errType == 2)
                                    {
                                        Toast.makeText(context_, "Name already exist in Outputs.", Toast.LENGTH_SHORT).show();
                                        isError = true;
                                    }
                                }
                            }

                            // the address is only checked when it differs from the edited tag
                            boolean compareAddress = true;
                            if (currTag_ != null && data.Compare(currTag_) >= 2)
                            {
                                compareAddress = false;
                            }

                            // A bit of 8 or more sets the error and also skips the
                            // duplicate-address lookup, so only one address toast appears.
                            if (compareAddress && Integer.parseInt(etBit.getText().toString()) >= 8)
                            {
                                Toast.makeText(context_, "Bit should be smaller than 8.", Toast.LENGTH_SHORT).show();
                                isError = true;
                                compareAddress = false;
                            }

                            // The duplicate lookup covers only the list the tag is about to join,
                            // so the same address may exist once among inputs and once among
                            // outputs.
                            if (compareAddress && !isError)
                            {
                                isError = CheckAddressDuplicate(data, tagmode_);

                                if (isError)
                                    Toast.makeText(context_, "Address already exist.", Toast.LENGTH_SHORT).show();
                            }

                            if (!isError)
                            {
                                if (tagindex_ == -1)
                                {
                                    // A new tag takes the category and mode of the first rule
                                    // whose key appears in its name or address string. AddInput
                                    // and AddOutput then reset the mode to their own list, so only
                                    // the category actually follows the rule here. For example, a
                                    // rule keyed "Motor" categorizes a tag named "Motor1".
                                    for (int i = 0; i < autoCatItems.size(); i++)
                                    {
                                        if (data.name.contains(autoCatItems.get(i).key) ||
                                                data.GetAddressString().contains(autoCatItems.get(i).key))
                                        {
                                            data.category = autoCatItems.get(i).cat;
                                            data.mode = autoCatItems.get(i).mode;
                                            break;
                                        }
                                    }
                                    if (tagmode_ == 0)
                                    {
                                        AddInput(data);
                                    }
                                    else if (tagmode_ == 1)
                                    {
                                        AddOutput(data);
                                    }
                                }
                                else if (tagindex_ >= 0)
                                {
                                    // An edit keeps the old category. EditInput or EditOutput
                                    // replace the tag at its index, then re-sort and rebuild the
                                    // pools.
                                    data.category = currTag_.category;
                                    if (tagmode_ == 0)
                                    {
                                        EditInput(tagindex_, data);
                                    }
                                    else if (tagmode_ == 1)
                                    {
                                        EditOutput(tagindex_, data);
                                    }
                                }

                                // Reached only when no check set isError; any failed check leaves
                                // the dialog open for correction.
                                d.dismiss();
                            }
                        }
                    });
                }
            });

            d.show();
        }
    }

    /**
     * Linear search by ID in the list chosen by tagmode. Returns the first match, or -1 when
     * nothing matches or tagmode is neither 0 nor 1.
     */
    public int GetIndexFromID(String id, int tagmode)
    {
        int result = -1;

        if (tagmode == 0)
        {
            for (int k = 0; k < InputAddresses.size(); k++)
            {
                if (InputAddresses.get(k).ID.compareTo(id) == 0)
                {
                    result = k;
                    break;
                }
            }
        }
        else if (tagmode == 1)
        {
            for (int k = 0; k < OutputAddresses.size(); k++)
            {
                if (OutputAddresses.get(k).ID.compareTo(id) == 0)
                {
                    result = k;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Resolves the tag's ID to an index and opens the edit dialog. An ID that is not found gives
     * -1, and then nothing happens.
     */
    public void EditAddress(PLCTag data, int tagmode)
    {
        EditAddress(data.ID, tagmode);
    }

    public void EditAddress(String id, int tagmode)
    {
        if (id != null)
        {
            EditAddress(GetIndexFromID(id, tagmode), tagmode);
        }
    }

    public void EditAddress(int tagindex, int tagmode)
    {
        if (tagindex >= 0)
        {
            AddAddress(tagmode, tagindex);
        }
    }

    /**
     * Returns 0 when the name is free, 1 when an input has it and 2 when an output has it. Outputs
     * are checked last, so a name found in both lists gives 2. A null name gives 0.
     */
    public int CheckNameDuplicate(String name, int tagmode)
    {
        int result = 0;

        if (name != null) {
            for (int k = 0; k < InputAddresses.size(); k++) {
                if (InputAddresses.get(k).name.compareTo(name) == 0) {
                    result = 1;
                }
            }

            for (int k = 0; k < OutputAddresses.size(); k++) {
                if (OutputAddresses.get(k).name.compareTo(name) == 0) {
                    result = 2;
                }
            }
        }

        return result;
    }

    /**
     * True when any tag in the list chosen by tagmode compares as the same address as data,
     * meaning Compare returns 2 or more. Null data, or a tagmode other than 0 or 1, gives false.
     */
    public boolean CheckAddressDuplicate(PLCTag data, int tagmode)
    {
        boolean result = false;

        if (data != null) {
            if (tagmode == 0) {
                for (int k = 0; k < InputAddresses.size(); k++) {
                    if (InputAddresses.get(k).Compare(data) >= 2)
                        result = true;
                }
            } else if (tagmode == 1) {
                for (int k = 0; k < OutputAddresses.size(); k++) {
                    if (OutputAddresses.get(k).Compare(data) >= 2)
                        result = true;
                }
            }
        }

        return result;
    }

    /**
     * Reads only the stored modes list and returns [total, inputs, outputs] without building any
     * tags. For "0$0$1" it returns [3, 2, 1]. A missing key, a null context or settingsID, or an
     * entry that cannot be parsed all give an empty list.
     */
    public static ArrayList<Integer> GetSettingsDataInfo(Context context, String prefID, String settingsID)
    {
        ArrayList<Integer> result = new ArrayList<>();

        if (context != null && settingsID != null)
        {
            try
            {
                SharedPreferences sharedPref = context.getSharedPreferences(prefID, Context.MODE_PRIVATE);

                String modes = sharedPref.getString(settingsID + "_plctags_modes", null);

                if (modes != null)
                {
                    // Pattern.quote is needed because String.split takes a regular expression, and
                    // '$' on its own would match end of input instead of the separator.
                    String[] modes_ = modes.split(java.util.regex.Pattern.quote("$"));
                    int inputsCount = 0;
                    int outputsCount = 0;

                    for (int k = 0; k < modes_.length; k++)
                    {
                        int mode = Integer.parseInt(modes_[k]);
                        if (mode == 0)
                        {
                            inputsCount++;
                        }
                        else if (mode == 1)
                        {
                            outputsCount++;
                        }
                    }

                    result.add(inputsCount + outputsCount);
                    result.add(inputsCount);
                    result.add(outputsCount);
                }
            }
            catch (Exception ex)
            {

            }
        }

        return result;
    }

    /**
     * Rebuilds both tag lists and the auto-category rules from the parallel '$'-joined lists
     * stored under settingsID, where position k in every list describes tag k. It needs contextM,
     * prefID, settingsID, name and plcType to be set. Any exception ends it at once, skipping
     * UpdateIOsData and the listener calls.
     */
    public void UpdateSettingsData()
    {
        if (contextM != null && prefID != null && settingsID != null && name != null && plcType != null) {
            try {
                SharedPreferences sharedPref = contextM.getSharedPreferences(prefID, Context.MODE_PRIVATE);

                try {
                    // Builds IPStatus for this connection as a known PLC of plcType. A failure
                    // here is swallowed so that tag loading still proceeds.
                    IPStatus = new PLCIPsStatus(name, true, plcType);
                }
                catch (Exception ex)
                {

                }

                if (name == null) name = "PLC";

                String ids = sharedPref.getString(settingsID + "_plctags_ids", null);
                String modes = sharedPref.getString(settingsID + "_plctags_modes", null);
                String names = sharedPref.getString(settingsID + "_plctags_names", null);
                String ICtypes = sharedPref.getString(settingsID + "_plctags_address_iotype", null);
                String tagtypes = sharedPref.getString(settingsID + "_plctags_address_tagtype", null);
                String tagcats = sharedPref.getString(settingsID + "_plctags_address_tagcat", null);
                String dbs = sharedPref.getString(settingsID + "_plctags_address_db", null);
                String bytes = sharedPref.getString(settingsID + "_plctags_address_byte", null);
                String bits = sharedPref.getString(settingsID + "_plctags_address_bit", null);
                String alarms = sharedPref.getString(settingsID + "_plctags_alarm", null);
                String alarmComps = sharedPref.getString(settingsID + "_plctags_alarm_comp", null);
                String alarmValueComps = sharedPref.getString(settingsID + "_plctags_alarm_comp_value", null);
                String durations = sharedPref.getString(settingsID + "_plctags_alarm_duration", null);
                String counts = sharedPref.getString(settingsID + "_plctags_alarm_count", null);

                String autocatModes = sharedPref.getString(settingsID + "_plctags_autocat_mode", null);
                String autocatKeys = sharedPref.getString(settingsID + "_plctags_autocat_key", null);
                String autocatCats = sharedPref.getString(settingsID + "_plctags_autocat_cat", null);
                // Rules are replaced only when all three rule keys exist. If their lists differ in
                // length, the rule list is left empty after the clear.
                if (autocatModes != null && autocatKeys != null && autocatCats != null)
                {

                    String[] modes_ = null;
                    if (autocatModes != null)
                    {
                        modes_ = autocatModes.split(java.util.regex.Pattern.quote("$"));
                    }

                    String[] keys_ = null;
                    if (autocatKeys != null)
                    {
                        keys_ = autocatKeys.split(java.util.regex.Pattern.quote("$"));
                    }

                    String[] cats_ = null;
                    if (autocatCats != null)
                    {
                        cats_ = autocatCats.split(java.util.regex.Pattern.quote("$"));
                    }

                    autoCatItems.clear();
                    if (modes_ != null && keys_ != null && cats_ != null)
                    {
                        if (modes_.length == keys_.length && keys_.length == cats_.length)
                        {
                            for (int k = 0; k < keys_.length; k++)
                            {
                                AutoCategoryRowItemData data = new AutoCategoryRowItemData();
                                data.mode = Integer.parseInt(modes_[k]);
                                data.cat = cats_[k];
                                data.key = keys_[k];

                                autoCatItems.add(data);
                            }
                        }
                    }
                }

                // Tags load only when every checked key is present and every list has as many
                // entries as ids. Otherwise SaveSettingsData rewrites all keys from the in-memory
                // lists.
                if (ids != null && names != null && ICtypes != null && tagtypes != null && bytes != null && bits != null
                        && alarms != null && alarmComps != null && alarmValueComps != null && durations != null && counts != null)
                {
                    String[] ids_ = ids.split(java.util.regex.Pattern.quote("$"));
                    String[] modes_ = modes.split(java.util.regex.Pattern.quote("$"));
                    String[] names_ = names.split(java.util.regex.Pattern.quote("$"));
                    String[] ICtypes_ = ICtypes.split(java.util.regex.Pattern.quote("$"));
                    String[] tagtypes_ = tagtypes.split(java.util.regex.Pattern.quote("$"));
                    String[] tagcats_ = tagcats.split(java.util.regex.Pattern.quote("$"));
                    String[] dbs_ = dbs.split(java.util.regex.Pattern.quote("$"));
                    String[] bytes_ = bytes.split(java.util.regex.Pattern.quote("$"));
                    String[] bits_ = bits.split(java.util.regex.Pattern.quote("$"));

                    String[] alarms_ = alarms.split(java.util.regex.Pattern.quote("$"));
                    String[] alarmComps_ = alarmComps.split(java.util.regex.Pattern.quote("$"));
                    String[] alarmValueComps_ = alarmValueComps.split(java.util.regex.Pattern.quote("$"));
                    String[] durations_ = durations.split(java.util.regex.Pattern.quote("$"));
                    String[] counts_ = counts.split(java.util.regex.Pattern.quote("$"));

                    if (modes_.length == ids_.length && ICtypes_.length == ids_.length &&
                            tagtypes_.length == ids_.length && tagcats_.length == ids_.length &&
                            dbs_.length == ids_.length && bytes_.length == ids_.length && bits_.length == ids_.length
                            && alarms_.length == ids_.length && alarmComps_.length == ids_.length
                            && alarmValueComps_.length == ids_.length && durations_.length == ids_.length
                            && counts_.length == ids_.length && names_.length == ids_.length)
                    {
                        for (int k = 0; k < ids_.length; k++)
                        {
                            // Fields are parsed in the order SaveSettingsData wrote them. Enum
                            // fields are stored as ordinals, so reordering IOType, DataType or
                            // ComparatorTypes changes the meaning of data already stored.
                            int mode = Integer.parseInt(modes_[k]);
                            String id = ids_[k];
                            String currname = names_[k];
                            int ICtype = Integer.parseInt(ICtypes_[k]);
                            int tagtype = Integer.parseInt(tagtypes_[k]);
                            String tagcat = tagcats_[k];
                            int db = Integer.parseInt(dbs_[k]);
                            int byte_ = Integer.parseInt(bytes_[k]);
                            int bit = Integer.parseInt(bits_[k]);
                            boolean isAlarm = Boolean.parseBoolean(alarms_[k]);
                            int alarmComp = Integer.parseInt(alarmComps_[k]);
                            String alarmValueComp = String.valueOf(alarmValueComps_[k]);
                            long duration = Long.parseLong(durations_[k]);
                            long count = Long.parseLong(counts_[k]);

                            PLCTag newTag = new PLCTag(id, currname,
                                    new PLCTag.BitAddress(db, byte_, bit),
                                    PLCTag.IOType.values()[ICtype],
                                    Utils.DataType.values()[tagtype]
                            );

                            // Notification ids use 67000 for inputs and 68000 for outputs, plus
                            // the position. SetInputAddresses and SetOutputAddresses later assign
                            // them again by sorted position, so the third sorted input gets 67002.
                            newTag.NOTIFICATION_ID = 67000 + k;
                            if (newTag.mode == 1)
                            {
                                newTag.NOTIFICATION_ID = 68000 + k;
                            }

                            newTag.ContextM = contextM;
                            newTag.category = tagcat;
                            newTag.alarmCount = count;
                            if (isAlarm)
                            {
                                newTag.SetAlarm(alarmValueComp, Utils.ComparatorTypes.fromId(alarmComp), duration);
                            }

                            // Only tags stored as Unsorted are matched against rules. The first
                            // matching rule sets category and mode, and mode then picks the list
                            // below, so a rule can move a stored input over to outputs.
                            if (tagcat.equals("Unsorted"))
                            {
                                for (int i = 0; i < autoCatItems.size(); i++)
                                {
                                    if (newTag.name.contains(autoCatItems.get(i).key) ||
                                            newTag.GetAddressString().contains(autoCatItems.get(i).key))
                                    {
                                        newTag.category = autoCatItems.get(i).cat;
                                        newTag.mode = autoCatItems.get(i).mode;
                                        mode = newTag.mode;
                                        break;
                                    }
                                }
                            }

                            // AddInput and AddOutput still apply the silent tag limit and their
                            // Compare test, so stored tags beyond the limit are dropped from
                            // memory. Each add also rebuilds the pools and notifies the listener.
                            if (mode == 0)
                            {
                                AddInput(newTag);
                            }
                            else if (mode == 1)
                            {
                                AddOutput(newTag);
                            }
                        }
                    }
                    else
                    {
                        SaveSettingsData();
                    }
                }
                else {
                    SaveSettingsData();
                }
            } catch (Exception ex) {
                return;
            }
        }

        // Runs even when the guard above failed, so the pools always match the current lists. The
        // listener then receives the loaded lists, first through onIOLoaded and then as separate
        // input and output updates.
        UpdateIOsData();

        if (listenerPLC != null)
        {
            listenerPLC.onIOLoaded(InputAddresses, OutputAddresses);
            listenerPLC.onInputsUpdated(InputAddresses);
            listenerPLC.onOutputsUpdated(OutputAddresses);
        }
    }

    /**
     * Writes a tag list for a project without a live connection. settingsID comes from the project
     * data, or "temp" when it has none. Every tag is stored with mode 0, so all of them load back
     * as inputs. Nothing is written for an empty list, and the auto-category keys are left
     * untouched.
     */
    public static void SaveSettingsData(Context context, String prefID, Projects.ProjectData data, ArrayList<PLCTag> Tags)
    {
        String settingsID = data.GetPLCTagsSettingsID();

        if (context != null && Tags != null)
        {
            if (settingsID == null) settingsID = "temp";

            if (settingsID != null)
            {
                if (Tags.size() > 0)
                {
                    SharedPreferences sharedPref = context.getSharedPreferences(prefID, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.putString(settingsID + "_plc_name", data.plcName);
                    editor.putString(settingsID + "_plc_type", data.plcType.toString());
                    // The password key is always written as null for a project saved this way.
                    editor.putString(settingsID + "_plc_password", null);

                    ArrayList<String> idsList = new ArrayList<>();
                    if (Tags != null) for (int k = 0; k < Tags.size(); k++) idsList.add(Tags.get(k).ID);
                    String ids = null;
                    if (idsList.size() > 0)
                    {
                        ids = idsList.get(0);

                        for (int k = 1; k < idsList.size(); k++)
                        {
                            ids += "$" + idsList.get(k);
                        }
                    }
                    editor.putString(settingsID + "_plctags_ids", ids);

                    ArrayList<String> modesList = new ArrayList<>();
                    // Mode "0" for every entry, whatever list the tag came from.
                    if (Tags != null) for (int k = 0; k < Tags.size(); k++) modesList.add("0");
                    String modes = null;
                    if (modesList.size() > 0)
                    {
                        modes = modesList.get(0);

                        for (int k = 1; k < modesList.size(); k++)
                        {
                            modes += "$" + modesList.get(k);
                        }
                    }
                    editor.putString(settingsID + "_plctags_modes", modes);

                    ArrayList<String> namesList = new ArrayList<>();
                    if (Tags != null) for (int k = 0; k < Tags.size(); k++) namesList.add(Tags.get(k).name);
                    String names = null;
                    if (namesList.size() > 0)
                    {
                        names = namesList.get(0);

                        for (int k = 1; k < namesList.size(); k++)
                        {
                            names += "$" + namesList.get(k);
                        }
                    }
                    editor.putString(settingsID + "_plctags_names", names);

                    ArrayList<String> ICtypesList = new ArrayList<>();
                    if (Tags != null) for (int k = 0; k < Tags.size(); k++) ICtypesList.add(String.valueOf(Tags.get(k).ioType.ordinal()));
                    String ioTypes = null;
                    if (ICtypesList.size() > 0)
                    {
                        ioTypes = ICtypesList.get(0);

                        for (int k = 1; k < ICtypesList.size(); k++)
                        {
                            ioTypes += "$" + ICtypesList.get(k);
                        }
                    }
                    editor.putString(settingsID + "_plctags_address_iotype", ioTypes);

                    ArrayList<String> tagtypesList = new ArrayList<>();
                    if (Tags != null) for (int k = 0; k < Tags.size(); k++) tagtypesList.add(String.valueOf(Tags.get(k).dataType.ordinal()));
                    String tagtypes = null;
                    if (tagtypesList.size() > 0)
                    {
                        tagtypes = tagtypesList.get(0);

                        for (int k = 1; k < tagtypesList.size(); k++)
                        {
                            tagtypes += "$" + tagtypesList.get(k);
                        }
                    }
                    editor.putString(settingsID + "_plctags_address_tagtype", tagtypes);

                    ArrayList<String> catList = new ArrayList<>();
                    if (Tags != null) for (int k = 0; k < Tags.size(); k++) catList.add(String.valueOf(Tags.get(k).category));
                    String categorys = null;
                    if (catList.size() > 0)
                    {
                        categorys = catList.get(0);

                        for (int k = 1; k < catList.size(); k++)
                        {
                            categorys += "$" + catList.get(k);
                        }
                    }
                    editor.putString(settingsID + "_plctags_address_tagcat", categorys);

                    ArrayList<String> dbList = new ArrayList<>();
                    if (Tags != null) for (int k = 0; k < Tags.size(); k++) dbList.add(String.valueOf(Tags.get(k).address.DBNumber));
                    String dbs = null;
                    if (dbList.size() > 0)
                    {
                        dbs = dbList.get(0);

                        for (int k = 1; k < dbList.size(); k++)
                        {
                            dbs += "$" + dbList.get(k);
                        }
                    }
                    editor.putString(settingsID + "_plctags_address_db", dbs);

                    ArrayList<String> byteList = new ArrayList<>();
                    if (Tags != null) for (int k = 0; k < Tags.size(); k++) byteList.add(String.valueOf(Tags.get(k).address.ByteIndex));
                    String bytes = null;
                    if (byteList.size() > 0)
                    {
                        bytes = byteList.get(0);

                        for (int k = 1; k < byteList.size(); k++)
                        {
                            bytes += "$" + byteList.get(k);
                        }
                    }
                    editor.putString(settingsID + "_plctags_address_byte", bytes);

                    ArrayList<String> bitList = new ArrayList<>();
                    if (Tags != null) for (int k = 0; k < Tags.size(); k++) bitList.add(String.valueOf(Tags.get(k).address.BitIndex));
                    String bits = null;
                    if (bitList.size() > 0)
                    {
                        bits = bitList.get(0);

                        for (int k = 1; k < bitList.size(); k++)
                        {
                            bits += "$" + bitList.get(k);
                        }
                    }
                    editor.putString(settingsID + "_plctags_address_bit", bits);

                    ArrayList<String> alarmsList = new ArrayList<>();
                    if (Tags != null) for (int k = 0; k < Tags.size(); k++) alarmsList.add(String.valueOf(Tags.get(k).alarmEnabled));
                    String alarms = null;
                    if (alarmsList.size() > 0)
                    {
                        alarms = alarmsList.get(0);

                        for (int k = 1; k < alarmsList.size(); k++)
                        {
                            alarms += "$" + alarmsList.get(k);
                        }
                    }
                    editor.putString(settingsID + "_plctags_alarm", alarms);

                    ArrayList<String> alarmCompsList = new ArrayList<>();
                    if (Tags != null) for (int k = 0; k < Tags.size(); k++) alarmCompsList.add(String.valueOf(Tags.get(k).alarmComp.ordinal()));
                    String alarmComps = null;
                    if (alarmCompsList.size() > 0)
                    {
                        alarmComps = alarmCompsList.get(0);

                        for (int k = 1; k < alarmCompsList.size(); k++)
                        {
                            alarmComps += "$" + alarmCompsList.get(k);
                        }
                    }
                    editor.putString(settingsID + "_plctags_alarm_comp", alarmComps);

                    ArrayList<String> alarmValueCompsList = new ArrayList<>();
                    if (Tags != null) for (int k = 0; k < Tags.size(); k++) alarmValueCompsList.add(String.valueOf(Tags.get(k).alarmValueComp));
                    String alarmValueComps = null;
                    if (alarmValueCompsList.size() > 0)
                    {
                        alarmValueComps = alarmValueCompsList.get(0);

                        for (int k = 1; k < alarmValueCompsList.size(); k++)
                        {
                            alarmValueComps += "$" + alarmValueCompsList.get(k);
                        }
                    }
                    editor.putString(settingsID + "_plctags_alarm_comp_value", alarmValueComps);

                    ArrayList<String> alarmDurationsList = new ArrayList<>();
                    if (Tags != null) for (int k = 0; k < Tags.size(); k++) alarmDurationsList.add(String.valueOf(Tags.get(k).alarmDuration));
                    String alarmDurations = null;
                    if (alarmDurationsList.size() > 0)
                    {
                        alarmDurations = alarmDurationsList.get(0);

                        for (int k = 1; k < alarmDurationsList.size(); k++)
                        {
                            alarmDurations += "$" + alarmDurationsList.get(k);
                        }
                    }
                    editor.putString(settingsID + "_plctags_alarm_duration", alarmDurations);

                    ArrayList<String> alarmCountsList = new ArrayList<>();
                    if (Tags != null) for (int k = 0; k < Tags.size(); k++) alarmCountsList.add(String.valueOf(Tags.get(k).alarmCount));
                    String alarmCounts = null;
                    if (alarmCountsList.size() > 0)
                    {
                        alarmCounts = alarmCountsList.get(0);

                        for (int k = 1; k < alarmCountsList.size(); k++)
                        {
                            alarmCounts += "$" + alarmCountsList.get(k);
                        }
                    }
                    editor.putString(settingsID + "_plctags_alarm_count", alarmCounts);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Persists name, type, password and every tag field as '$'-joined lists, inputs first and then
     * outputs, so position k is the same tag in every list. Inputs A and B with output C give the
     * modes "0$0$1". An empty list stores null, which UpdateSettingsData treats as missing.
     * apply() writes asynchronously.
     */
    public void SaveSettingsData()
    {
        if (contextM != null && settingsID != null) {
            SharedPreferences sharedPref = contextM.getSharedPreferences(prefID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString(settingsID + "_plc_name", name);
            editor.putString(settingsID + "_plc_type", plcType.toString());
            editor.putString(settingsID + "_plc_password", password);

            // IDs in input-then-output order; every list below uses this same order so the entries
            // stay aligned by position.
            ArrayList<String> idsList = new ArrayList<>();
            if (InputAddresses != null) for (int k = 0; k < InputAddresses.size(); k++) idsList.add(InputAddresses.get(k).ID);
            if (OutputAddresses != null) for (int k = 0; k < OutputAddresses.size(); k++) idsList.add(OutputAddresses.get(k).ID);
            String ids = null;
            if (idsList.size() > 0)
            {
                ids = idsList.get(0);

                for (int k = 1; k < idsList.size(); k++)
                {
                    ids += "$" + idsList.get(k);
                }
            }
            editor.putString(settingsID + "_plctags_ids", ids);

            ArrayList<String> modesList = new ArrayList<>();
            if (InputAddresses != null) for (int k = 0; k < InputAddresses.size(); k++) modesList.add("0");
            if (OutputAddresses != null) for (int k = 0; k < OutputAddresses.size(); k++) modesList.add("1");
            String modes = null;
            if (modesList.size() > 0)
            {
                modes = modesList.get(0);

                for (int k = 1; k < modesList.size(); k++)
                {
                    modes += "$" + modesList.get(k);
                }
            }
            editor.putString(settingsID + "_plctags_modes", modes);

            ArrayList<String> namesList = new ArrayList<>();
            if (InputAddresses != null) for (int k = 0; k < InputAddresses.size(); k++) namesList.add(InputAddresses.get(k).name);
            if (OutputAddresses != null) for (int k = 0; k < OutputAddresses.size(); k++) namesList.add(OutputAddresses.get(k).name);
            String names = null;
            if (namesList.size() > 0)
            {
                names = namesList.get(0);

                for (int k = 1; k < namesList.size(); k++)
                {
                    names += "$" + namesList.get(k);
                }
            }
            editor.putString(settingsID + "_plctags_names", names);

            ArrayList<String> ICtypesList = new ArrayList<>();
            if (InputAddresses != null) for (int k = 0; k < InputAddresses.size(); k++) ICtypesList.add(String.valueOf(InputAddresses.get(k).ioType.ordinal()));
            if (OutputAddresses != null) for (int k = 0; k < OutputAddresses.size(); k++) ICtypesList.add(String.valueOf(OutputAddresses.get(k).ioType.ordinal()));
            String ICtypes = null;
            if (ICtypesList.size() > 0)
            {
                ICtypes = ICtypesList.get(0);

                for (int k = 1; k < ICtypesList.size(); k++)
                {
                    ICtypes += "$" + ICtypesList.get(k);
                }
            }
            editor.putString(settingsID + "_plctags_address_iotype", ICtypes);

            ArrayList<String> tagtypesList = new ArrayList<>();
            if (InputAddresses != null) for (int k = 0; k < InputAddresses.size(); k++) tagtypesList.add(String.valueOf(InputAddresses.get(k).dataType.ordinal()));
            if (OutputAddresses != null) for (int k = 0; k < OutputAddresses.size(); k++) tagtypesList.add(String.valueOf(OutputAddresses.get(k).dataType.ordinal()));
            String tagtypes = null;
            if (tagtypesList.size() > 0)
            {
                tagtypes = tagtypesList.get(0);

                for (int k = 1; k < tagtypesList.size(); k++)
                {
                    tagtypes += "$" + tagtypesList.get(k);
                }
            }
            editor.putString(settingsID + "_plctags_address_tagtype", tagtypes);

            ArrayList<String> catList = new ArrayList<>();
            if (InputAddresses != null) for (int k = 0; k < InputAddresses.size(); k++) catList.add(String.valueOf(InputAddresses.get(k).category));
            if (OutputAddresses != null) for (int k = 0; k < OutputAddresses.size(); k++) catList.add(String.valueOf(OutputAddresses.get(k).category));
            String categorys = null;
            if (catList.size() > 0)
            {
                categorys = catList.get(0);

                for (int k = 1; k < catList.size(); k++)
                {
                    categorys += "$" + catList.get(k);
                }
            }
            editor.putString(settingsID + "_plctags_address_tagcat", categorys);

            ArrayList<String> dbList = new ArrayList<>();
            if (InputAddresses != null) for (int k = 0; k < InputAddresses.size(); k++) dbList.add(String.valueOf(InputAddresses.get(k).address.DBNumber));
            if (OutputAddresses != null) for (int k = 0; k < OutputAddresses.size(); k++) dbList.add(String.valueOf(OutputAddresses.get(k).address.DBNumber));
            String dbs = null;
            if (dbList.size() > 0)
            {
                dbs = dbList.get(0);

                for (int k = 1; k < dbList.size(); k++)
                {
                    dbs += "$" + dbList.get(k);
                }
            }
            editor.putString(settingsID + "_plctags_address_db", dbs);

            ArrayList<String> byteList = new ArrayList<>();
            if (InputAddresses != null) for (int k = 0; k < InputAddresses.size(); k++) byteList.add(String.valueOf(InputAddresses.get(k).address.ByteIndex));
            if (OutputAddresses != null) for (int k = 0; k < OutputAddresses.size(); k++) byteList.add(String.valueOf(OutputAddresses.get(k).address.ByteIndex));
            String bytes = null;
            if (byteList.size() > 0)
            {
                bytes = byteList.get(0);

                for (int k = 1; k < byteList.size(); k++)
                {
                    bytes += "$" + byteList.get(k);
                }
            }
            editor.putString(settingsID + "_plctags_address_byte", bytes);

            ArrayList<String> bitList = new ArrayList<>();
            if (InputAddresses != null) for (int k = 0; k < InputAddresses.size(); k++) bitList.add(String.valueOf(InputAddresses.get(k).address.BitIndex));
            if (OutputAddresses != null) for (int k = 0; k < OutputAddresses.size(); k++) bitList.add(String.valueOf(OutputAddresses.get(k).address.BitIndex));
            String bits = null;
            if (bitList.size() > 0)
            {
                bits = bitList.get(0);

                for (int k = 1; k < bitList.size(); k++)
                {
                    bits += "$" + bitList.get(k);
                }
            }
            editor.putString(settingsID + "_plctags_address_bit", bits);

            // Auto-category rules are stored in their own three parallel lists, indexed by rule
            // rather than by tag.
            ArrayList<String> autoCatModesList = new ArrayList<>();
            for (int k = 0; k < autoCatItems.size(); k++) {
                autoCatModesList.add(String.valueOf(autoCatItems.get(k).mode));
            }
            String autocatModes = null;
            if (autoCatModesList.size() > 0)
            {
                autocatModes = autoCatModesList.get(0);

                for (int k = 1; k < autoCatModesList.size(); k++)
                {
                    autocatModes += "$" + autoCatModesList.get(k);
                }
            }
            editor.putString(settingsID + "_plctags_autocat_mode", autocatModes);

            ArrayList<String> autoCatKeysList = new ArrayList<>();
            for (int k = 0; k < autoCatItems.size(); k++) {
                autoCatKeysList.add(autoCatItems.get(k).key);
            }
            String autocatKeys = null;
            if (autoCatKeysList.size() > 0)
            {
                autocatKeys = autoCatKeysList.get(0);

                for (int k = 1; k < autoCatKeysList.size(); k++)
                {
                    autocatKeys += "$" + autoCatKeysList.get(k);
                }
            }
            editor.putString(settingsID + "_plctags_autocat_key", autocatKeys);

            ArrayList<String> autoCatCatsList = new ArrayList<>();
            for (int k = 0; k < autoCatItems.size(); k++) {
                autoCatCatsList.add(autoCatItems.get(k).cat);
            }
            String autocatCats = null;
            if (autoCatCatsList.size() > 0)
            {
                autocatCats = autoCatCatsList.get(0);

                for (int k = 1; k < autoCatCatsList.size(); k++)
                {
                    autocatCats += "$" + autoCatCatsList.get(k);
                }
            }
            editor.putString(settingsID + "_plctags_autocat_cat", autocatCats);

            ArrayList<String> alarmsList = new ArrayList<>();
            if (InputAddresses != null) for (int k = 0; k < InputAddresses.size(); k++) alarmsList.add(String.valueOf(InputAddresses.get(k).alarmEnabled));
            if (OutputAddresses != null) for (int k = 0; k < OutputAddresses.size(); k++) alarmsList.add(String.valueOf(OutputAddresses.get(k).alarmEnabled));
            String alarms = null;
            if (alarmsList.size() > 0)
            {
                alarms = alarmsList.get(0);

                for (int k = 1; k < alarmsList.size(); k++)
                {
                    alarms += "$" + alarmsList.get(k);
                }
            }
            editor.putString(settingsID + "_plctags_alarm", alarms);

            ArrayList<String> alarmCompsList = new ArrayList<>();
            if (InputAddresses != null) for (int k = 0; k < InputAddresses.size(); k++) alarmCompsList.add(String.valueOf(InputAddresses.get(k).alarmComp.ordinal()));
            if (OutputAddresses != null) for (int k = 0; k < OutputAddresses.size(); k++) alarmCompsList.add(String.valueOf(OutputAddresses.get(k).alarmComp.ordinal()));
            String alarmComps = null;
            if (alarmCompsList.size() > 0)
            {
                alarmComps = alarmCompsList.get(0);

                for (int k = 1; k < alarmCompsList.size(); k++)
                {
                    alarmComps += "$" + alarmCompsList.get(k);
                }
            }
            editor.putString(settingsID + "_plctags_alarm_comp", alarmComps);

            ArrayList<String> alarmValueCompsList = new ArrayList<>();
            if (InputAddresses != null) for (int k = 0; k < InputAddresses.size(); k++) alarmValueCompsList.add(String.valueOf(InputAddresses.get(k).alarmValueComp));
            if (OutputAddresses != null) for (int k = 0; k < OutputAddresses.size(); k++) alarmValueCompsList.add(String.valueOf(OutputAddresses.get(k).alarmValueComp));
            String alarmValueComps = null;
            if (alarmValueCompsList.size() > 0)
            {
                alarmValueComps = alarmValueCompsList.get(0);

                for (int k = 1; k < alarmValueCompsList.size(); k++)
                {
                    alarmValueComps += "$" + alarmValueCompsList.get(k);
                }
            }
            editor.putString(settingsID + "_plctags_alarm_comp_value", alarmValueComps);

            ArrayList<String> alarmDurationsList = new ArrayList<>();
            if (InputAddresses != null) for (int k = 0; k < InputAddresses.size(); k++) alarmDurationsList.add(String.valueOf(InputAddresses.get(k).alarmDuration));
            if (OutputAddresses != null) for (int k = 0; k < OutputAddresses.size(); k++) alarmDurationsList.add(String.valueOf(OutputAddresses.get(k).alarmDuration));
            String alarmDurations = null;
            if (alarmDurationsList.size() > 0)
            {
                alarmDurations = alarmDurationsList.get(0);

                for (int k = 1; k < alarmDurationsList.size(); k++)
                {
                    alarmDurations += "$" + alarmDurationsList.get(k);
                }
            }
            editor.putString(settingsID + "_plctags_alarm_duration", alarmDurations);

            ArrayList<String> alarmCountsList = new ArrayList<>();
            if (InputAddresses != null) for (int k = 0; k < InputAddresses.size(); k++) alarmCountsList.add(String.valueOf(InputAddresses.get(k).alarmCount));
            if (OutputAddresses != null) for (int k = 0; k < OutputAddresses.size(); k++) alarmCountsList.add(String.valueOf(OutputAddresses.get(k).alarmCount));
            String alarmCounts = null;
            if (alarmCountsList.size() > 0)
            {
                alarmCounts = alarmCountsList.get(0);

                for (int k = 1; k < alarmCountsList.size(); k++)
                {
                    alarmCounts += "$" + alarmCountsList.get(k);
                }
            }
            editor.putString(settingsID + "_plctags_alarm_count", alarmCounts);

            editor.apply();
        }
    }

    /**
     * Clears the stored tags of this connection through the static overload, using its own context
     * and ids.
     */
    public void ClearSettingsData(boolean autoCategory)
    {
        ClearSettingsData(contextM, prefID, settingsID, autoCategory);
    }

    /**
     * Nulls every stored tag key, and the three auto-category keys only when autoCategory is true.
     * Any exception, such as one from a null context, is swallowed and nothing is written.
     */
    public static void ClearSettingsData(Context context, String prefID, String settingsID, boolean autoCategory)
    {
        try
        {
            SharedPreferences sharedPref = context.getSharedPreferences(prefID, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString(settingsID + "_plctags_ids", null);
            editor.putString(settingsID + "_plctags_modes", null);
            editor.putString(settingsID + "_plctags_names", null);
            editor.putString(settingsID + "_plctags_address_iotype", null);
            editor.putString(settingsID + "_plctags_address_tagtype", null);
            editor.putString(settingsID + "_plctags_address_db", null);
            editor.putString(settingsID + "_plctags_address_byte", null);
            editor.putString(settingsID + "_plctags_address_bit", null);
            editor.putString(settingsID + "_plctags_alarm", null);
            editor.putString(settingsID + "_plctags_alarm_comp", null);
            editor.putString(settingsID + "_plctags_alarm_comp_value", null);
            editor.putString(settingsID + "_plctags_alarm_duration", null);
            editor.putString(settingsID + "_plctags_alarm_count", null);

            if (autoCategory)
            {
                editor.putString(settingsID + "_plctags_autocat_mode", null);
                editor.putString(settingsID + "_plctags_autocat_key", null);
                editor.putString(settingsID + "_plctags_autocat_cat", null);
            }

            editor.apply();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Sorts the list by name and installs it as InputAddresses. It then assigns notification ids,
     * the context and, optionally, fresh IDs, and adds entries to the byte and bit pools. The
     * pools are not cleared here; UpdateIOsData clears them before calling. The method ends by
     * saving.
     */
    public void SetInputAddresses(ArrayList<PLCTag> inputAddresses, boolean newIDs)
    {
        Collections.sort(inputAddresses, new Comparator<PLCTag>() {
            @Override
            public int compare(PLCTag tag1, PLCTag tag2)
            {
                if (tag1 != null && tag2 != null) {
                    return tag1.name.compareTo(tag2.name);
                }
                else
                {
                    return 0;
                }
            }
        });

        InputAddresses = inputAddresses;

        if (InputAddresses != null) {
            for (int k = 0; k < InputAddresses.size(); k++)
            {
                if (InputAddresses.get(k) != null)
                {
                    if (newIDs)
                    {
                        // currentTimeMillis plus k keeps the IDs distinct within one call, giving
                        // T, T+1 and T+2 for three tags.
                        InputAddresses.get(k).ID = String.valueOf(System.currentTimeMillis() + k);
                    }
                    InputAddresses.get(k).NOTIFICATION_ID = 67000 + k;
                    InputAddresses.get(k).ContextM = contextM;

                    //Find Addresses of BYTE type when no DB is set
                    //Bits of Bytes will be assign according to these addresses
                    if (InputAddresses.get(k).dataType == Utils.DataType.BYTE && InputAddresses.get(k).address.DBNumber == -1)
                    {
                        // A non-DB BYTE tag joins the pool as itself, so RunBody's byte read also
                        // updates that tag's own value.
                        InputAddressesBytes.add(InputAddresses.get(k));
                    }
                }
            }

            // Second pass, run after every byte tag is pooled, so a bit finds its byte tag
            // whatever their sort order. For example, bits I4.0 and I4.3 with no byte tag create a
            // single TempByte for input byte 4, which the second bit then finds.
            for (int k = 0; k < InputAddresses.size(); k++) {
                if (InputAddresses.get(k) != null)
                {
                    if (InputAddresses.get(k).dataType == Utils.DataType.BIT)
                    {
                        InputAddressesBits.add(InputAddresses.get(k));

                        //Checks if Bytes addresses already assigned to Bit
                        //If yes -> then do nothing
                        //If not -> then assign Bytes according to Bits addresses, so the system can readout them accodingly
                        // A bit with a DB number above zero never takes a temp byte, because
                        // data-block bits are read directly in RunBody.
                        boolean assignBytesRegardingBits = InputAddresses.get(k).address.DBNumber <= 0;
                        for (int i = 0; i < InputAddressesBytes.size(); i++)
                        {
                            // A pooled byte covers the bit when area and byte index match.
                            if (InputAddressesBytes.get(i).ioType == InputAddresses.get(k).ioType && InputAddressesBytes.get(i).address.ByteIndex == InputAddresses.get(k).address.ByteIndex) {
                                assignBytesRegardingBits = false;
                                break;
                            }
                        }
                        if (assignBytesRegardingBits) {
                            PLCTag newTag = new PLCTag(null, "TempByte",
                                    new PLCTag.BitAddress(InputAddresses.get(k).address.ByteIndex),
                                    InputAddresses.get(k).ioType,
                                    Utils.DataType.BYTE);
                            InputAddressesBytes.add(newTag);
                        }
                    }
                }
            }
        }

        for (int k = 0; k < InputAddresses.size(); k++)
        {
            // Replaces each input tag's listener with one whose callbacks all do nothing.
            InputAddresses.get(k).SetListener(new PLCTag.PLCTagListener() {
                @Override
                public void onAlarmUpdated(boolean started) {

                }

                @Override
                public void onPulse() {

                }

                @Override
                public void onPositiveEdge() {

                }

                @Override
                public void onNegativeEdge() {

                }

                @Override
                public void onDelay() {

                }

                @Override
                public void onClear() {

                }
            });
        }

        // Because this saves, every UpdateIOsData call persists the settings twice: once here and
        // once in SetOutputAddresses.
        SaveSettingsData();
    }

    public ArrayList<PLCTag> GetIntputAddresses()
    {
        return InputAddresses;
    }

    public void AddInput(PLCTag data)
    {
        AddInput(data, true);
    }

    /**
     * Appends only when the silent tag limit allows and Compare returns 0 against every existing
     * input; an empty list accepts any tag. With update false the pools are not rebuilt, which
     * lets MoveIOs rebuild just once at the end.
     */
    public void AddInput(PLCTag data, boolean update)
    {
        if (!CheckAuth(contextM, -1, true))
            return;

        boolean compareAll = true;
        for (int i = 0; i < InputAddresses.size(); i++)
        {
            if (InputAddresses.get(i).Compare(data) != 0)
            {
                compareAll = false;
            }
        }

        if (compareAll)
        {
            // RemoveInputs finds tags with the tag's own mode, so inputs carry mode 0.
            data.mode = 0;
            InputAddresses.add(data);
            if (update) {
                UpdateIOsData();
                if (listenerPLC != null) listenerPLC.onInputsUpdated(InputAddresses);
            }
        }
    }

    public void ClearInputs()
    {
        // Removes every input through their IDs and rebuilds the pools once.
        RemoveInputs(InputAddresses.toArray(new PLCTag[InputAddresses.size()]), true);
    }

    public void RemoveInput(PLCTag data, boolean update)
    {
        RemoveInputs(new PLCTag[] { data }, update);
    }

    /**
     * Turns tags into indices through GetIndexFromID, drops any that are not found, and removes
     * the rest by index.
     */
    public void RemoveInputs(PLCTag[] data, boolean update)
    {
        ArrayList<Integer> inds = new ArrayList<>();
        for (int k = 0; k < data.length; k++)
        {
            int ind = GetIndexFromID(data[k].ID, data[k].mode);
            if (ind >= 0)
            {
                inds.add(ind);
            }
        }

        RemoveInputs(inds, update);
    }

    public void RemoveInputs(ArrayList<Integer> indices, boolean update)
    {
        if (indices != null && indices.size() > 0)
        {
            // Removing from the highest index down keeps the lower indices valid. For indices [1,
            // 3], 3 is removed first and then 1; removing in ascending order would shift the
            // second target.
            Collections.sort(indices, Collections.reverseOrder());

            for(int i: indices)
            {
                InputAddresses.remove(i);
            }

            if (update)
            {
                UpdateIOsData();
                if (listenerPLC != null) listenerPLC.onInputsUpdated(InputAddresses);
            }
        }
    }

    /**
     * Replaces the tag at index without sorting first. UpdateIOsData sorts afterwards, so the
     * edited tag can end up at a different index.
     */
    public void EditInput(int index, PLCTag data)
    {
        InputAddresses.set(index, data);
        UpdateIOsData();
        if (listenerPLC != null) listenerPLC.onInputsUpdated(InputAddresses);
    }

    /**
     * Returns false, not null, when the index is past the end or the slot holds null. A negative
     * index throws from ArrayList.get.
     */
    public Object GetInputValue(int index)
    {
        Object value = false;

        if (InputAddresses != null && index < InputAddresses.size())
        {
            if (InputAddresses.get(index) != null)
            {
                value = InputAddresses.get(index).GetValue();
            }
        }

        return value;
    }

    public ArrayList<PLCTag> GetOutputAddresses()
    {
        return OutputAddresses;
    }

    public void AddOutput(PLCTag data)
    {
        AddOutput(data, true);
    }

    /**
     * Same rules as AddInput, applied to the output list. Mode 1 marks the tag as an output for
     * GetIndexFromID and for the first-read rules in RunBody.
     */
    public void AddOutput(PLCTag data, boolean update)
    {
        if (!CheckAuth(contextM, -1, true))
            return;

        boolean compareAll = true;
        for (int i = 0; i < OutputAddresses.size(); i++)
        {
            if (OutputAddresses.get(i).Compare(data) != 0)
            {
                compareAll = false;
            }
        }

        if (compareAll)
        {
            data.mode = 1;
            OutputAddresses.add(data);
            if (update) {
                UpdateIOsData();
                if (listenerPLC != null) listenerPLC.onOutputsUpdated(OutputAddresses);
            }
        }
    }

    public void ClearOutputs()
    {
        RemoveOutputs(OutputAddresses.toArray(new PLCTag[OutputAddresses.size()]), true);
    }

    public void RemoveOutput(PLCTag data, boolean update)
    {
        RemoveOutputs(new PLCTag[] { data }, update);
    }

    public void RemoveOutputs(PLCTag[] data, boolean update)
    {
        ArrayList<Integer> inds = new ArrayList<>();
        for (int k = 0; k < data.length; k++)
        {
            int ind = GetIndexFromID(data[k].ID, data[k].mode);
            if (ind >= 0)
            {
                inds.add(ind);
            }
        }

        RemoveOutputs(inds, update);
    }

    public void RemoveOutputs(ArrayList<Integer> indices, boolean update)
    {
        if (indices != null && indices.size() > 0)
        {
            Collections.sort(indices, Collections.reverseOrder());

            for(int i: indices)
            {
                OutputAddresses.remove(i);
            }

            if (update)
            {
                UpdateIOsData();
                if (listenerPLC != null) listenerPLC.onOutputsUpdated(OutputAddresses);
            }
        }
    }

    public void EditOutput(int index, PLCTag data)
    {
        OutputAddresses.set(index, data);
        UpdateIOsData();
        if (listenerPLC != null) listenerPLC.onOutputsUpdated(OutputAddresses);
    }

    /**
     * Works like SetInputAddresses, and also forces mode 1 and clears outputFirstRead, so RunBody
     * reads each output from the PLC before it writes anything. Output bytes and bits go into the
     * same pools as inputs.
     */
    public void SetOutputAddresses(ArrayList<PLCTag> outputAddresses, boolean newIDs)
    {
        Collections.sort(outputAddresses, new Comparator<PLCTag>() {
            @Override
            public int compare(PLCTag tag1, PLCTag tag2)
            {
                if (tag1 != null && tag2 != null) {
                    return tag1.name.compareTo(tag2.name);
                }
                else
                {
                    return 0;
                }
            }
        });

        OutputAddresses = outputAddresses;

        if (OutputAddresses != null)
        {
            for (int k = 0; k < OutputAddresses.size(); k++)
            {
                if (OutputAddresses.get(k) != null)
                {
                    OutputAddresses.get(k).mode = 1;
                    OutputAddresses.get(k).outputFirstRead = false;
                    if (newIDs)
                    {
                        OutputAddresses.get(k).ID = String.valueOf(System.currentTimeMillis() + k);
                    }
                    OutputAddresses.get(k).NOTIFICATION_ID = 68000 + k;
                    OutputAddresses.get(k).ContextM = contextM;

                    //Find Addresses of BYTE type when no DB is set
                    //Bits of Bytes will be assign according to these addresses
                    if (OutputAddresses.get(k).dataType == Utils.DataType.BYTE && OutputAddresses.get(k).address.DBNumber == -1)
                    {
                        InputAddressesBytes.add(OutputAddresses.get(k));
                    }
                }
            }

            for (int k = 0; k < OutputAddresses.size(); k++)
            {
                if (OutputAddresses.get(k) != null)
                {
                    if (OutputAddresses.get(k).dataType == Utils.DataType.BIT)
                    {
                        InputAddressesBits.add(OutputAddresses.get(k));

                        //Checks if Bytes addresses already assigned to Bit
                        //If yes -> then do nothing
                        //If not -> then assign Bytes according to Bits addresses, so the system can readout them accodingly
                        boolean assignBytesRegardingBits = OutputAddresses.get(k).address.DBNumber <= 0;
                        // The pool match ignores mode, so a byte pooled from an input with the
                        // same area and ByteIndex also covers output bits. UpdateIOsData pools the
                        // inputs first.
                        for (int i = 0; i < InputAddressesBytes.size(); i++)
                        {
                            if (InputAddressesBytes.get(i).ioType == OutputAddresses.get(k).ioType && InputAddressesBytes.get(i).address.ByteIndex == OutputAddresses.get(k).address.ByteIndex) {
                                assignBytesRegardingBits = false;
                                break;
                            }
                        }
                        if (assignBytesRegardingBits) {
                            PLCTag newTag = new PLCTag(null, "TempByte",
                                    new PLCTag.BitAddress(OutputAddresses.get(k).address.ByteIndex),
                                    OutputAddresses.get(k).ioType,
                                    Utils.DataType.BYTE);
                            // Mode 1 tells RunBody to take this byte from the PLC only on its
                            // first read and to keep the cached value after that.
                            newTag.mode = 1;
                            InputAddressesBytes.add(newTag);
                        }
                    }
                }
            }
        }

        SaveSettingsData();
    }

    /**
     * A BIT output toggles at once. Other types open a numeric dialog whose Ok hands the entered
     * text to SetValue. RunBody compares the new value with the PLC on its next cycle.
     */
    public void SetOutputValue(int index)
    {
        if (index != -1)
        {
            PLCTag data = null;

            if (OutputAddresses != null && index < OutputAddresses.size())
            {
                data = OutputAddresses.get(index);

                if (data != null)
                {
                    if (data.dataType == Utils.DataType.BIT)
                    {
                        data.SetValue(!(boolean)data.GetValue());
                        if (listenerPLC != null) listenerPLC.onOutputsUpdated(OutputAddresses);
                    }
                    else
                    {
                        if (contextActivity != null)
                        {
                            final InputMethodManager imm = (InputMethodManager) contextActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                            AlertDialog.Builder builder = new AlertDialog.Builder(contextActivity);
                            builder.setTitle("Edit Value");

                            final EditText input = new EditText(contextActivity);

                            final PLCTag data_ = data;

                            Object val = data.GetValue();
                            if (data.dataType == Utils.DataType.BYTE)
                            {
                                // Bytes are shown unsigned, so a stored -56 appears as 200.
                                int val_ = Integer.parseInt(String.valueOf(val));
                                if (val_ < 0) val_ += 256;
                                val = val_;
                            }
                            input.setSelectAllOnFocus(true);
                            input.setText(String.valueOf(val));

                            final TextWatcher tw = Utils.SetEditTextNumerical(input, data.dataType);
                            if (tw != null) input.addTextChangedListener(tw);

                            builder.setView(input);

                            // Set up the buttons
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                                    String str = input.getText().toString();
                                    data_.SetValue(str);

                                    if (listenerPLC != null) listenerPLC.onOutputsUpdated(OutputAddresses);
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                }
                            });

                            // Forces the soft keyboard open; both buttons hide it again.
                            if (contextActivity != null) { imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); }
                            builder.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores a value on an output without any dialog. -1 or an index past the end is ignored, and
     * RunBody compares the value with the PLC on its next cycle.
     */
    public void SetOutputValue(int index, Object value)
    {
        if (index != -1)
        {
            PLCTag data = null;

            if (OutputAddresses != null && index < OutputAddresses.size())
            {
                data = OutputAddresses.get(index);

                if (data != null)
                {
                    data.SetValue(value);
                }
            }
        }
    }

    /**
     * Finds the first output whose name and address string both match probeTag. setMode 0 copies
     * the probe's value into it; setMode 1 toggles a BIT output or opens the edit dialog for other
     * types. Any other mode does nothing.
     */
    public void SetOutputValue(PLCTag probeTag, int setMode)
    {
        if (OutputAddresses != null)
        {
            for (int i = 0; i < OutputAddresses.size(); i++)
            {
                if (OutputAddresses.get(i).name.compareTo(probeTag.name) == 0 &&
                        OutputAddresses.get(i).GetAddressString().compareTo(probeTag.GetAddressString()) == 0)
                {
                    if (setMode == 0)
                    {
                        SetOutputValue(i, probeTag.GetValue());
                        break;
                    }
                    else if (setMode == 1)
                    {
                        SetOutputValue(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the list and saves, without sorting, setting ids or rebuilding the pools. RunBody
     * keeps working from the old pools until UpdateIOsData runs. SaveOutputs below does the same
     * for outputs.
     */
    public void SaveInputs(ArrayList<PLCTag> inputs)
    {
        InputAddresses = inputs;
        SaveSettingsData();
    }

    public void SaveOutputs(ArrayList<PLCTag> ouputs)
    {
        OutputAddresses = ouputs;
        SaveSettingsData();
    }

    /**
     * The rebuild order matters here: the pools are cleared, both lists are sorted by name, then
     * inputs are pooled before outputs so that output bits can reuse input bytes. Every add,
     * remove or edit with update set ends up here.
     */
    protected void UpdateIOsData()
    {
        InputAddressesBytes.clear();
        InputAddressesBits.clear();

        Collections.sort(InputAddresses, new Comparator<PLCTag>() {
            @Override
            public int compare(PLCTag tag1, PLCTag tag2)
            {
                if (tag1 != null && tag2 != null) {
                    return tag1.name.compareTo(tag2.name);
                }
                else
                {
                    return 0;
                }
            }
        });

        Collections.sort(OutputAddresses, new Comparator<PLCTag>() {
            @Override
            public int compare(PLCTag tag1, PLCTag tag2)
            {
                if (tag1 != null && tag2 != null) {
                    return tag1.name.compareTo(tag2.name);
                }
                else
                {
                    return 0;
                }
            }
        });

        SetInputAddresses(InputAddresses, false);
        SetOutputAddresses(OutputAddresses, false);
    }

    /**
     * A pending disconnect is completed first. Otherwise, an address change while connected
     * disconnects and skips connecting for this call. A connection is attempted only when not
     * connected, the address is non-empty and the type is known. The result and lastError go to
     * NotifyConnectivity.
     */
    @Override
    public boolean CheckConnectivity()
    {
        boolean isAllowed = true;

        if (Disconnecting)
        {
            if (Client != null)
            {
                Client.Disconnect();

                // Polls every 100 ms until the client reports disconnected, then resets the state
                // and calls itself once more. Disconnecting is false by then, so that inner call
                // may reconnect straight away.
                while (Client.Connected) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Connected = false;
                Disconnecting = false;
                CuurentIPAddress = null;
                CheckConnectivity();
            }
            else
            {
                Connected = false;
                Disconnecting = false;
                CuurentIPAddress = null;
            }
            isAllowed = true;
        }
        else
        {
            if (Client != null && IPAddress != null)
            {
                if (Client.Connected && CuurentIPAddress != null && CuurentIPAddress.compareTo(IPAddress) != 0)
                {
                    Disconnect("IP Changed");
                    isAllowed  = false;
                }
            }
        }

        boolean connected = false;

        // checkConnTrials is raised at the end of every call. Once it reaches checkConnTrialstMax,
        // the next call skips the attempt and resets it to 0.
        if (isAllowed && !Disconnecting && checkConnTrials < checkConnTrialstMax)
        {
            if (!Connected && IPAddress != null && this.plcType != ConnectionPLC.PLCType.Unknown)
            {
                if (!IPAddress.isEmpty())
                {
                    // alive starts true, so when Pinger.Ping throws the connection is still
                    // attempted; only a false result skips it.
                    boolean alive = true;
                    try
                    {
                        alive = Pinger.Ping(IPAddress, 102, 100);
                    }
                    catch (Exception ex)
                    {

                    }

                    if (alive)
                    {
                        // Rack 0 is used for every type; slot 2 is used only for S7_300, and slot
                        // 0 for every other type.
                        int slot = 0;

                        if (this.plcType == PLCType.S7_300)
                        {
                            slot = 2;
                        }

                        // An empty password is turned into null, so no session password is set.
                        if (password != null)
                        {
                            if (password.isEmpty()) password = null;
                        }

                        if (password != null)
                        {
                            Client.SetSessionPassword(password);
                        }

                        // try the connection types one after another until one succeeds
                        int resspconn = 1;
                        try
                        {
                            Client.SetConnectionType(S7.S7_BASIC);
                            resspconn = Client.ConnectTo(IPAddress, 0, slot);
                        }
                        catch (Exception ex)
                        {

                        }

                        // A non-zero result moves on to the next connection type: S7_BASIC, then
                        // PG, then OP. After the third failure, result 4 reports Wrong PLC Type,
                        // and any result other than 1 reports Failed to Connect. lastError
                        // receives the latest error text; a success clears it at the end of the
                        // call.
                        if (resspconn >= 1) {
                            String errTxt = S7Client.ErrorText(resspconn);
                            try
                            {
                                Client.SetConnectionType(S7.PG);
                                resspconn = Client.ConnectTo(IPAddress, 0, slot);
                            }
                            catch (Exception ex)
                            {

                            }

                            if (resspconn >= 1) {
                                errTxt = S7Client.ErrorText(resspconn);
                                try
                                {
                                    Client.SetConnectionType(S7.OP);
                                    resspconn = Client.ConnectTo(IPAddress, 0, slot);
                                    NotifyError(null, 10, false);
                                }
                                catch (Exception ex)
                                {

                                }

                                if (resspconn >= 1) {
                                    errTxt = S7Client.ErrorText(resspconn);

                                    if (resspconn == 4) {
                                        NotifyError("Wrong PLC Type", 10, true);
                                    }
                                    else if (resspconn != 1)
                                    {
                                        NotifyError("Failed to Connect", 10, true);
                                    }
                                }
                            }
                            lastError = errTxt;
                        }

                        // A connection alone is not accepted: one byte is read from S7AreaPE, and
                        // any error disconnects with the PUT/GET hint in lastError, whatever the
                        // code. The text passed to Disconnect is Network Error for 2, the PUT/GET
                        // hint for 9, and the library's text for anything else.
                        if (resspconn == 0)
                        {
                            byte[] readDB_Temp = new byte[1];
                            try
                            {
                                resspconn = Client.ReadArea(S7.S7AreaPE, 0, 0,
                                        1, readDB_Temp);

                                if (resspconn != 0)
                                {
                                    String errTxt = S7Client.ErrorText(resspconn);

                                    if (resspconn == 2) errTxt = "Network Error";
                                    else if (resspconn == 9)
                                    {
                                        errTxt = "Make sure the following setting is enabled: "+
                                                "'Permit access with PUT/GET...' "+
                                                "under 'Connection Mechanisms' "+
                                                "in 'Protection & Security' ";
                                    }

                                    lastError = "Make sure the following setting is enabled: "+
                                            "'Permit access with PUT/GET...' "+
                                            "under 'Connection Mechanisms' "+
                                            "in 'Protection & Security' ";
                                    Disconnect(errTxt);
                                }
                            }
                            catch (Exception ex)
                            {
                                // An exception during the check read becomes 9999, so the branch
                                // below counts the attempt as failed.
                                resspconn = 9999;
                                lastError = "Error Unknown";
                                Disconnect(lastError);
                            }
                        }

                        if (resspconn == 0)
                        {
                            CuurentIPAddress = IPAddress;
                            checkConnTrials = 0;
                            connected = true;
                        }
                        else
                        {
                            // A failed attempt raises the counter here and again at the end of the
                            // call. A success zeroes it, so the call ends with it at 1.
                            checkConnTrials++;
                            if (checkConnTrials >= checkConnTrialstMax)
                            {
                                CuurentIPAddress = IPAddress;
                            }
                        }
                    }
                }
            }
            else if (Client != null)
            {
                connected = Client.Connected;
            }
        }
        else if (Client != null)
        {
            connected = Client.Connected;
        }

        if (connected)
        {
            lastError = null;
        }

        NotifyConnectivity(connected, lastError);

        if (checkConnTrials >= checkConnTrialstMax)
        {
            checkConnTrials = 0;
        }
        else
        {
            checkConnTrials++;
        }

        Connected = connected;

        return Connected;
    }

    /**
     * Probes each address except the one currently connected, which is listed as a PLC of Unknown
     * type without probing. The encoded IsDevicePLC result is split into isPLC, protection (100
     * added) and type (10, 12 or 13). Returns null when no entry was listed, and stores the result
     * in lastFilterIPs.
     */
    @Override
    protected PLCIPsStatus[] FilterDevicesIPWorkerFunc(String[] iPsIn)
    {
        PLCIPsStatus[] iPs = null;

        if (iPsIn != null)
        {
            ArrayList<PLCIPsStatus> iPsList = new ArrayList<>();
            for (int k = 0; k < iPsIn.length; k++)
            {
                if (iPsIn[k] != null)
                {
                    boolean isPLC = true;
                    ConnectionPLC.PLCType plcType = ConnectionPLC.PLCType.Unknown;
                    boolean protect = false;

                    if (!iPsIn[k].equals(CuurentIPAddress))
                    {
                        int res = IsDevicePLC(iPsIn[k]);
                        // -1 and 1 mark the address as not a PLC. Any other result below 10, such
                        // as 4 left after all three types were tried, counts as a PLC of Unknown
                        // type. For example, 112 sets protect and leaves 12, which maps to
                        // S7_1200.
                        if (res == -1 || res == 1)
                        {
                            isPLC = false;
                        }
                        else if (res == 4 || res < 10)
                        {

                        }
                        else
                        {
                            if (res >= 100)
                            {
                                protect = true;
                                res -= 100;
                            }

                            if (res == 10)
                            {
                                plcType = PLCType.S7_300;
                            }
                            else if (res == 12)
                            {
                                plcType = PLCType.S7_1200;
                            }
                            else if (res == 13)
                            {
                                plcType = PLCType.S7_1500;
                            }
                            else if (res == 13)
                            {
                                plcType = PLCType.S7_1500;
                            }
                        }
                    }

                    PLCIPsStatus data = new PLCIPsStatus(iPsIn[k], isPLC, plcType);
                    // protect is assigned after construction, so the listed entry carries the
                    // probed protection flag.
                    data.protect = protect;

                    iPsList.add(data);
                }
            }

            if (iPsList.size() > 0)
            {
                iPs = new PLCIPsStatus[iPsList.size()];
                iPs = iPsList.toArray(iPs);
            }
        }

        lastFilterIPs = iPs;

        return iPs;
    }

    /**
     * Builds the PLC-specific status from its serialized string form, so parsed entries keep their
     * type and protection flags.
     */
    @Override
    protected PLCIPsStatus NewIPsStatus(String value)
    {
        return new PLCIPsStatus(value);
    }

    /**
     * Tries S7_300, then S7_1200, then S7_1500, and moves on only when a probe returns 4. A
     * successful probe is encoded by type: 0 becomes 10, 12 or 13, and 100 becomes 110, 112 or
     * 113. A 4 from the last probe, and any other code, are returned unchanged.
     */
    protected static int IsDevicePLC(String dev)
    {
        int res = 0;

        res = IsDevicePLC(dev, PLCType.S7_300);

        if (res == 4)
        {
            res = IsDevicePLC(dev, PLCType.S7_1200);

            if (res == 4)
            {
                res = IsDevicePLC(dev, PLCType.S7_1500);

                if (res == 4)
                {

                }
                else
                {
                    if (res == 0)
                    {
                        res = 13;
                    }
                    else if (res == 100)
                    {
                        res = 113;
                    }
                }
            }
            else
            {
                if (res == 0)
                {
                    res = 12;
                }
                else if (res == 100)
                {
                    res = 112;
                }
            }
        }
        else if (res == -1 || res ==1)
        {

        }
        else
        {
            if (res == 0)
            {
                res = 10;
            }
            else if (res == 100)
            {
                res = 110;
            }
        }

        return res;
    }

    /**
     * Opens a temporary client with receive timeout 100, using slot 2 for S7_300 and S7_1500 and
     * slot 0 for S7_1200. Returns -1 for a null address or when ConnectTo throws, otherwise the
     * ConnectTo result. That result becomes 100 when a connected device answers a one-byte
     * S7AreaMK read with 9.
     */
    protected static int IsDevicePLC(String dev, PLCType type)
    {
        int res = -1;

        if (dev != null)
        {
            int CPU = type == PLCType.S7_300 ? 2 : type == PLCType.S7_1500 ? 2 : 0;
            S7Client temp = new S7Client();
            temp.SetConnectionType(S7.S7_BASIC);
            temp.RecvTimeout = 100;

            try
            {
                res = temp.ConnectTo(dev, 0, CPU);
            }
            catch (Exception ex)
            {

            }

            if (res == 0)
            {
                // the device answers; a protection error on reading marks it as protected
                S7Protection prt = new S7Protection();
                temp.GetProtection(prt);

                int readRes = temp.ReadArea(S7.S7AreaMK, 0, 0, 1, new byte[1]);

                if (readRes == 9)
                {
                    res = 100;
                }
            }

            temp.Disconnect();
        }

        return res;
    }

    public void AddAutoCategory(int mode)
    {
        // Uses contextActivity; see the Context overload.
        AddAutoCategory(contextActivity, mode);
    }

    /**
     * Shows the rule list for one mode with an Add button. The Add dialog fixes its mode spinner
     * to that mode and disables it, so rules are always created for the list the screen was opened
     * from. Both dialogs replace their Ok handler in onShow, as AddAddress does.
     */
    public void AddAutoCategory(final Context context, final int mode)
    {
        if (context != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogLayout = inflater.inflate(com.quameno.s7plcdroid.R.layout.plc_conn_autocat, null);

            Button bAdd = (Button) dialogLayout.findViewById(com.quameno.s7plcdroid.R.id.b_plc_conn_autocat_add);
            lvAutoCategory = (ListView) dialogLayout.findViewById(com.quameno.s7plcdroid.R.id.lv_plc_conn_autocat);

            AutoCategoryAdapter adapter = new AutoCategoryAdapter(this, autoCatItems);
            lvAutoCategory.setAdapter(adapter);

            bAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    AlertDialog.Builder addBuilder = new AlertDialog.Builder(context);

                    LayoutInflater addInflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View addLayout = addInflater.inflate(com.quameno.s7plcdroid.R.layout.plc_conn_autocat_add, null);

                    final EditText etCat = (EditText) addLayout.findViewById(com.quameno.s7plcdroid.R.id.et_plc_conn_autocat_add_cat);
                    final EditText etKey = (EditText) addLayout.findViewById(com.quameno.s7plcdroid.R.id.et_plc_conn_autocat_add_key);

                    List<String> modeList = new ArrayList<String>();
                    modeList.add("Input");
                    modeList.add("Ouput");

                    ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_spinner_item, modeList);

                    modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Spinner spMode = (Spinner) addLayout.findViewById(com.quameno.s7plcdroid.R.id.spin_plc_conn_autocat_add_mode);
                    spMode.setAdapter(modeAdapter);
                    // Spinner position 0 is Input and 1 is Output, matching the rule mode values.
                    spMode.setSelection(mode);
                    spMode.setEnabled(false);

                    addBuilder.setView(addLayout);

                    addBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {

                        }
                    });

                    addBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {

                        }
                    });

                    final AlertDialog addDialog = addBuilder.create();
                    addDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {

                            Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view)
                                {
                                    // Key and category are taken exactly as typed, including empty
                                    // strings. An empty key is contained in every name, so such a
                                    // rule matches every tag it is checked against.
                                    AddAutoCategory(mode, etKey.getText().toString(), etCat.getText().toString());
                                    addDialog.dismiss();
                                }
                            });
                        }
                    });

                    addDialog.show();
                }
            });

            builder.setView(dialogLayout);

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {

                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {

                }
            });

            final AlertDialog d = builder.create();
            d.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    // Ok only closes the list dialog, because rules are already saved when they
                    // are added or deleted.
                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            d.dismiss();
                        }
                    });
                }
            });

            d.show();
        }
    }

    /**
     * Skips an exact duplicate of mode, key and category. The new rule is saved before
     * UpdateSettingsDataFull clears autoCatItems, so the reload sees it. The reload applies the
     * rule to Unsorted tags, and the second save stores their new categories and modes.
     */
    protected void AddAutoCategory(int mode, String key, String cat)
    {
        boolean add = true;
        for (int k = 0; k < autoCatItems.size(); k++)
        {
            if (autoCatItems.get(k).mode == mode && autoCatItems.get(k).key.equals(key)
                    && autoCatItems.get(k).cat.equals(cat))
            {
                add = false;
                break;
            }
        }

        if (add)
        {
            AutoCategoryRowItemData data = new AutoCategoryRowItemData();
            data.mode = mode;
            data.cat = cat;
            data.key = key;
            autoCatItems.add(data);

            SaveSettingsData();
            UpdateSettingsDataFull();
            SaveSettingsData();

            if (listenerPLC != null) listenerPLC.onCategoryUpdated();

            // Rebinds the open dialog's list with a new adapter over autoCatItems so its rows
            // match the rules.
            if (lvAutoCategory != null)
            {
                AutoCategoryAdapter adapter = new AutoCategoryAdapter(this, autoCatItems);
                lvAutoCategory.setAdapter(adapter);
            }
        }
    }

    protected void RemoveAutoCategory(AutoCategoryRowItemData data)
    {
        RemoveAutoCategory(data.mode, data.key, data.cat);
    }

    /**
     * Removes the first rule equal in all three fields, then saves, reloads and saves again as
     * AddAutoCategory does. Tags that already took the removed rule's category keep it, because
     * the reload matches rules only against Unsorted tags.
     */
    protected void RemoveAutoCategory(int mode, String key, String cat)
    {
        boolean removed = false;
        for (int k = 0; k < autoCatItems.size(); k++)
        {
            if (autoCatItems.get(k).mode == mode && autoCatItems.get(k).key.equals(key)
                    && autoCatItems.get(k).cat.equals(cat))
            {
                autoCatItems.remove(k);
                removed = true;
                break;
            }
        }

        if (removed)
        {
            SaveSettingsData();
            UpdateSettingsDataFull();
            SaveSettingsData();

            if (listenerPLC != null) listenerPLC.onCategoryUpdated();

            if (lvAutoCategory != null)
            {
                AutoCategoryAdapter adapter = new AutoCategoryAdapter(this, autoCatItems);
                lvAutoCategory.setAdapter(adapter);
            }
        }
    }

    /**
     * Drops every rule, using the same save, reload and save sequence. An open rule dialog is not
     * rebound here.
     */
    protected void ClearAutoCategory()
    {
        autoCatItems.clear();

        SaveSettingsData();
        UpdateSettingsDataFull();
        SaveSettingsData();

        if (listenerPLC != null) listenerPLC.onCategoryUpdated();
    }

    /**
     * One poll cycle. It copies the connection flag onto every tag; when connected it reads the
     * pooled bytes, derives the pooled bits, reads the remaining input tags and announces the
     * read. It then reconciles each output with the PLC and announces the write. An exception
     * outside the per-tag handlers stops the cycle and is reported under code 12.
     */
    @Override
    protected void RunBody()
    {
        String lastErr = null;

        try
        {
            // Copies Connected onto every tag on each cycle, including while disconnected, before
            // any read takes place.
            for (int k = 0; k < InputAddresses.size(); k++)
            {
                InputAddresses.get(k).connected = Connected;
            }
            for (int k = 0; k < OutputAddresses.size(); k++)
            {
                OutputAddresses.get(k).connected = Connected;
            }

            if (Connected)
            {
                int res = 0;
                // area and DB number keep their last value between tags
                int ICType = S7.S7AreaMK;
                int DBNumber = 0;

                // One-byte buffer shared by every single-byte read in the input passes.
                byte[] readDB_Temp = new byte[1];

                //CHECK BITS AND BYTES ------------------------------------------------------------------
                if (InputAddressesBytes != null)
                {
                    for (int k = 0; k < InputAddressesBytes.size(); k++)
                    {
                        if (InputAddressesBytes.get(k) != null && k < InputAddressesBytes.size())
                        {
                            // The tag's byte index is passed as the start
                            // offset of the read.
                            int byteIndex = InputAddressesBytes.get(k).address.ByteIndex;

                            if (InputAddressesBytes.get(k).ioType == PLCTag.IOType.INPUT)
                            {
                                ICType = S7.S7AreaPE;
                            }
                            else if (InputAddressesBytes.get(k).ioType == PLCTag.IOType.MEMORY)
                            {
                                ICType = S7.S7AreaMK;
                            }
                            else if (InputAddressesBytes.get(k).ioType == PLCTag.IOType.OUTPUT)
                            {
                                ICType = S7.S7AreaPA;
                            }

                            try
                            {
                                // Only BYTE entries are read. One byte read at ByteIndex serves
                                // every bit of that byte in the bit pass below.
                                if (InputAddressesBytes.get(k).dataType == Utils.DataType.BYTE)
                                {
                                    res = Client.ReadArea(ICType, 0, byteIndex, 1, readDB_Temp);

                                    if (res == 0) {
                                        byte valr = readDB_Temp[0];
                                        byte valr_ = (byte) InputAddressesBytes.get(k).GetValue();
                                        boolean change = valr != valr_;

                                        // For an output entry, only the first read updates the
                                        // cached value. Later reads leave it alone, so the output
                                        // pass can write the user's value instead of having it
                                        // replaced by the PLC's.
                                        if (InputAddressesBytes.get(k).mode == 1 && InputAddressesBytes.get(k).outputFirstRead)
                                        {
                                            change = false;
                                        }

                                        if (change) {
                                            InputAddressesBytes.get(k).SetValue(valr);
                                        }

                                        if (InputAddressesBytes.get(k).mode == 1)
                                        {
                                            InputAddressesBytes.get(k).outputFirstRead = true;
                                        }

                                        NotifyError(null, 11, false);
                                    }
                                    else
                                    {
                                        // 2 becomes Network Error and 9 becomes the PUT/GET hint.
                                        // Every read failure here disconnects the client.
                                        String errTxt = S7Client.ErrorText(res);
                                        if (res == 2) errTxt = "Network Error";
                                        else if (res == 9)
                                        {
                                            errTxt = "Make sure the following setting is enabled: " +
                                                    "'Permit access with PUT/GET...' " +
                                                    "under 'Connection Mechanisms' " +
                                                    "in 'Protection & Security' ";
                                            Disconnect(errTxt);
                                        }

                                        NotifyError(errTxt, 11, true);
                                        Disconnect(errTxt);
                                    }
                                }

                                NotifyError(null, 12, false);
                            }
                            catch (Exception ex)
                            {
                                NotifyError("Error Reading.\n" + ex.getMessage(), 12, true);
                            }
                        }
                    }
                }

                if (InputAddressesBits != null)
                {
                    // Each bit takes its value from the first pooled byte with the same area and
                    // ByteIndex, using that byte's value from the pass above. Outputs follow the
                    // same first-read-only rule as bytes. A bit with no matching pooled byte is
                    // not updated here.
                    for (int k = 0; k < InputAddressesBits.size(); k++)
                    {
                        // BIT
                        if (InputAddressesBits.get(k) != null && k < InputAddressesBits.size())
                        {
                            for (int j = 0; j < InputAddressesBytes.size(); j++)
                            {
                                if (InputAddressesBytes.get(j).ioType == InputAddressesBits.get(k).ioType &&
                                        InputAddressesBytes.get(j).address.ByteIndex == InputAddressesBits.get(k).address.ByteIndex)
                                {
                                    boolean val = S7.GetBitAt(new byte[] { (byte)InputAddressesBytes.get(j).GetValue() }, 0,
                                            InputAddressesBits.get(k).address.BitIndex);
                                    boolean val_ = (boolean) InputAddressesBits.get(k).GetValue();
                                    boolean change = val != val_;

                                    if (InputAddressesBits.get(k).mode == 1 && InputAddressesBits.get(k).outputFirstRead)
                                    {
                                        change = false;
                                    }

                                    if (change)
                                    {
                                        InputAddressesBits.get(k).SetValue(val);
                                    }

                                    if (InputAddressesBits.get(k).mode == 1)
                                    {
                                        InputAddressesBits.get(k).outputFirstRead = true;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                // CHECK BITS AND BYTES -----------------------------------------------------------------------
                Utils.TimeSpan inputspan = new Utils.TimeSpan();
                inputspan.Start();

                if (InputAddresses != null)
                {
                    // Reads what the pools do not cover: Data Block BIT and BYTE tags directly,
                    // and every wider type in any area. Non-DB bits and bytes fall through every
                    // branch here.
                    for (int k = 0; k < InputAddresses.size(); k++)
                    {
                        if (InputAddresses.get(k) != null && k < InputAddresses.size())
                        {
                            int byteIndex = InputAddresses.get(k).address.ByteIndex;

                            if (InputAddresses.get(k).ioType == PLCTag.IOType.INPUT)
                            {
                                ICType = S7.S7AreaPE;
                            }
                            else if (InputAddresses.get(k).ioType == PLCTag.IOType.MEMORY)
                            {
                                ICType = S7.S7AreaMK;
                            }
                            else if (InputAddresses.get(k).ioType == PLCTag.IOType.OUTPUT)
                            {
                                ICType = S7.S7AreaPA;
                            }
                            else if (InputAddresses.get(k).ioType == PLCTag.IOType.DATA_BLOCK)
                            {
                                ICType = S7.S7AreaDB;
                            }

                            try {
                                // A Data Block bit or byte reads one byte from the tag's DB at
                                // ByteIndex. The value is stored only when it differs, so SetValue
                                // runs only on a change.
                                if (InputAddresses.get(k).ioType == PLCTag.IOType.DATA_BLOCK)
                                {
                                    DBNumber = InputAddresses.get(k).address.DBNumber;

                                    if (InputAddresses.get(k).dataType == Utils.DataType.BIT)
                                    {
                                        res = Client.ReadArea(ICType, DBNumber, byteIndex,
                                                1, readDB_Temp);

                                        if (res == 0) {
                                            boolean valr = S7.GetBitAt(readDB_Temp, 0,
                                                    InputAddresses.get(k).address.BitIndex);
                                            if (valr != (boolean) InputAddresses.get(k).GetValue()) {
                                                InputAddresses.get(k).SetValue(valr);
                                            }
                                        }
                                    }
                                    else if (InputAddresses.get(k).dataType == Utils.DataType.BYTE)
                                    {
                                        res = Client.ReadArea(ICType, DBNumber, byteIndex, 1, readDB_Temp);

                                        if (res == 0) {
                                            byte valr = readDB_Temp[0];
                                            byte valr_ = (byte)InputAddresses.get(k).GetValue();

                                            if (valr != valr_)
                                            {
                                                InputAddresses.get(k).SetValue(valr);
                                            }
                                        }
                                    }
                                }

                                // Wider types read from ByteIndex onward and decode big-endian;
                                // for example, bytes 0x01 0x2C give the short 300.
                                if (InputAddresses.get(k).dataType == Utils.DataType.WORD ||
                                        InputAddresses.get(k).dataType == Utils.DataType.INTEGER) {
                                    byte[] readDB = new byte[2];
                                    res = Client.ReadArea(ICType, DBNumber, byteIndex, 2, readDB);

                                    if (res == 0) {
                                        ByteBuffer wrapped = ByteBuffer.allocate(2);
                                        wrapped.order(ByteOrder.BIG_ENDIAN);
                                        wrapped.put(readDB[0]);
                                        wrapped.put(readDB[1]);

                                        short valr = wrapped.getShort(0);
                                        short valr_ = (short) InputAddresses.get(k).GetValue();

                                        if (valr != valr_) {
                                            InputAddresses.get(k).SetValue(valr);
                                        }
                                    }
                                } else if (InputAddresses.get(k).dataType == Utils.DataType.CHAR) {
                                    res = Client.ReadArea(ICType, DBNumber, byteIndex, 1, readDB_Temp);

                                    if (res == 0) {
                                        char valr = (char) readDB_Temp[0];
                                        char valr_ = (char) InputAddresses.get(k).GetValue();

                                        if (valr != valr_) {
                                            InputAddresses.get(k).SetValue(valr);
                                        }
                                    }
                                } else if (InputAddresses.get(k).dataType == Utils.DataType.DWORD ||
                                        InputAddresses.get(k).dataType == Utils.DataType.DINTEGER) {
                                    // ByteBuffer.wrap defaults to big-endian, so bytes 0x00 0x00
                                    // 0x01 0x00 give 256 without setting the order.
                                    byte[] readDB = new byte[4];
                                    res = Client.ReadArea(ICType, DBNumber, byteIndex, 4, readDB);

                                    if (res == 0) {
                                        int valr = ByteBuffer.wrap(readDB).getInt();
                                        int valr_ = (int) InputAddresses.get(k).GetValue();

                                        if (valr != valr_) {
                                            InputAddresses.get(k).SetValue(valr);
                                        }
                                    }
                                } else if (InputAddresses.get(k).dataType == Utils.DataType.REAL) {
                                    // Four big-endian bytes decoded as a float, so 0x3F 0x80 0x00
                                    // 0x00 give 1.0.
                                    byte[] readDB = new byte[4];
                                    res = Client.ReadArea(ICType, DBNumber, byteIndex, 4, readDB);

                                    if (res == 0) {
                                        float valr = ByteBuffer.wrap(readDB).order(ByteOrder.BIG_ENDIAN).getFloat();
                                        float valr_ = (float) InputAddresses.get(k).GetValue();

                                        if (valr != valr_) {
                                            InputAddresses.get(k).SetValue(valr);
                                        }
                                    }
                                }

                                NotifyError(null, 12, false);
                            } catch (Exception ex) {
                                NotifyError("Error Reading.\n" + ex.getMessage(), 12, true);
                            }
                        }
                    }
                }

                // Closes the timing of the input pass, before the read notification goes out.
                inputspan.Stop();

                // Send INPUT READ DONE BROADCAST
                if (contextM == null)
                {
                    if (listenerPLC != null) listenerPLC.onRead();
                }
                else
                {
                    // With a context, completion goes out as a local broadcast that the receiver
                    // from INIBroadcast turns into onRead. Without one, the listener is called
                    // directly on this thread.
                    Intent intent = new Intent("notifyReadDone");

                    try {
                        LocalBroadcastManager.getInstance(contextM).sendBroadcast(intent);
                    }
                    catch (Exception ex)
                    {

                    }
                }

                // Output pass. Until outputFirstRead is set, the PLC value is adopted. After that,
                // a difference is written to the PLC while valueSet is false, and copied from the
                // PLC, with valueSetExternally set, once valueSet is true. A read equal to the
                // cache sets valueSet.
                if (OutputAddresses != null)
                {
                    for (int k = 0; k < OutputAddresses.size(); k++)
                    {
                        if (OutputAddresses.get(k) != null && k < OutputAddresses.size())
                        {
                            // Fresh buffers for each output; writeDB2 holds the byte to write for
                            // BIT outputs.
                            byte[] readDB2 = new byte[1];
                            byte[] writeDB2 = new byte[1];
                            int byteIndex = OutputAddresses.get(k).address.ByteIndex;

                            if (OutputAddresses.get(k).ioType == PLCTag.IOType.INPUT)
                            {
                                ICType = S7.S7AreaPE;
                            }
                            else if (OutputAddresses.get(k).ioType == PLCTag.IOType.MEMORY)
                            {
                                ICType = S7.S7AreaMK;
                            }
                            else if (OutputAddresses.get(k).ioType == PLCTag.IOType.OUTPUT)
                            {
                                ICType = S7.S7AreaPA;
                            }
                            else if (OutputAddresses.get(k).ioType == PLCTag.IOType.DATA_BLOCK)
                            {
                                ICType = S7.S7AreaDB;
                                DBNumber = OutputAddresses.get(k).address.DBNumber;
                            }

                            // Data Block BIT and BYTE outputs get their first read here, since the
                            // pools leave them out. res 1 only marks that this step did no read.
                            if (OutputAddresses.get(k).ioType == PLCTag.IOType.DATA_BLOCK)
                            {
                                if (OutputAddresses.get(k).dataType == Utils.DataType.BIT) {
                                    if (!OutputAddresses.get(k).outputFirstRead)
                                    {
                                        res = Client.ReadArea(ICType, DBNumber, byteIndex, 1, readDB2);

                                        if (res == 0)
                                        {
                                            boolean val = S7.GetBitAt(readDB2, 0,
                                                    OutputAddresses.get(k).address.BitIndex);
                                            OutputAddresses.get(k).SetValue(val);
                                            OutputAddresses.get(k).outputFirstRead = true;
                                        }
                                    }
                                    else
                                    {
                                        res = 1;
                                    }
                                }
                                else if (OutputAddresses.get(k).dataType == Utils.DataType.BYTE)
                                {
                                    if (!OutputAddresses.get(k).outputFirstRead) {
                                        res = Client.ReadArea(ICType, DBNumber, byteIndex, 1, readDB2);
                                        if (res == 0) {
                                            byte val = readDB2[0];
                                            OutputAddresses.get(k).SetValue(val);
                                            OutputAddresses.get(k).outputFirstRead = true;
                                        }
                                    }
                                    else
                                    {
                                        res = 1;
                                    }
                                }
                                else
                                {
                                    res = 1;
                                }
                            }
                            else
                            {
                                res = 1;
                            }

                            try {
                                // BIT outputs are written as a whole byte. The current byte is
                                // read, the tag's bit is applied to a copy, and the copy is
                                // written only when it differs and the value is not yet confirmed,
                                // so the other seven bits keep their PLC state. Reading 0x04 with
                                // bit 0 true writes 0x05.
                                if (OutputAddresses.get(k).dataType == Utils.DataType.BIT) {
                                    // WRITE BIT
                                    if (OutputAddresses.get(k).outputFirstRead) {
                                        try {
                                            res = Client.ReadArea(ICType, DBNumber, byteIndex, 1, readDB2);
                                            NotifyError(null, 12, false);
                                        } catch (Exception rexepc) {
                                            NotifyError("Error Reading.\n" + rexepc.getMessage(), 12, true);
                                        }

                                        if (res == 0) {
                                            for (int i = 0; i < readDB2.length; i++) {
                                                writeDB2[i] = readDB2[i];
                                            }
                                            S7.SetBitAt(writeDB2, 0, OutputAddresses.get(k).address.BitIndex,
                                                    (boolean) OutputAddresses.get(k).GetValue());

                                            boolean differ = false;
                                            for (int i = 0; i < readDB2.length; i++) {
                                                if (writeDB2[i] != readDB2[i]) {
                                                    differ = true;
                                                    break;
                                                }
                                            }

                                            // Equal bytes mean the PLC already holds the value,
                                            // which confirms it through valueSet. A difference
                                            // after confirmation is taken as a change made on the
                                            // PLC and copied into the tag.
                                            if (!differ) {
                                                if (!OutputAddresses.get(k).valueSet) {
                                                    OutputAddresses.get(k).valueSet = true;
                                                }
                                            } else if (OutputAddresses.get(k).valueSet) {
                                                boolean val = S7.GetBitAt(readDB2, 0, OutputAddresses.get(k).address.BitIndex);
                                                OutputAddresses.get(k).SetValue(val);
                                                OutputAddresses.get(k).valueSetExternally = true;
                                            } else {
                                                res = Client.WriteArea(ICType, DBNumber, byteIndex, 1, writeDB2);

                                                if (res != 0) {
                                                    NotifyError("Error Write.", 12, true);
                                                }
                                            }
                                        }
                                    }
                                } else if (OutputAddresses.get(k).dataType == Utils.DataType.BYTE) {
                                    // Does nothing until outputFirstRead is set, which the pool
                                    // pass or the Data Block read above takes care of. A read
                                    // failure is reported and nothing is written.
                                    try {
                                        res = Client.ReadArea(ICType, DBNumber, byteIndex, 1, readDB2);

                                        if (res == 0) {
                                            if (OutputAddresses.get(k).outputFirstRead) {
                                                if ((byte) OutputAddresses.get(k).GetValue() != readDB2[0]) {
                                                    if (!OutputAddresses.get(k).valueSet) {
                                                        readDB2[0] = (byte) OutputAddresses.get(k).GetValue();
                                                        res = Client.WriteArea(ICType, DBNumber, byteIndex, 1, readDB2);

                                                        if (res != 0) {
                                                            NotifyError("Error Write.", 12, true);
                                                        }
                                                    } else {
                                                        OutputAddresses.get(k).SetValue(readDB2[0]);
                                                        OutputAddresses.get(k).valueSetExternally = true;
                                                    }
                                                } else if (!OutputAddresses.get(k).valueSet) {
                                                    OutputAddresses.get(k).valueSet = true;
                                                }
                                            }
                                        } else {
                                            NotifyError("Error Read.", 12, true);
                                        }

                                        NotifyError(null, 12, false);
                                    } catch (Exception rexepc) {
                                        NotifyError("Error Reading.\n" + rexepc.getMessage(), 12, true);
                                    }
                                } else if (OutputAddresses.get(k).dataType == Utils.DataType.CHAR) {
                                    res = Client.ReadArea(ICType, DBNumber, byteIndex, 1, readDB2);

                                    if (res == 0) {
                                        char valr = (char) readDB2[0];

                                        // CHAR, REAL, DWORD/DINTEGER and WORD/INTEGER outputs
                                        // adopt the PLC value on their first read. From then on
                                        // they follow the same valueSet rule as BIT and BYTE.
                                        if (!OutputAddresses.get(k).outputFirstRead)
                                        {
                                            OutputAddresses.get(k).SetValue(valr);
                                            OutputAddresses.get(k).outputFirstRead = true;
                                        }
                                        else
                                        {
                                            char valr_ = (char) OutputAddresses.get(k).GetValue();

                                            if (valr_ != valr) {

                                                if (!OutputAddresses.get(k).valueSet) {
                                                    // The char is written as the first byte of its
                                                    // encoding in the platform default charset, so 'A'
                                                    // is written as 65.
                                                    readDB2[0] = String.valueOf((char) OutputAddresses.get(k).GetValue()).getBytes()[0];

                                                    res = Client.WriteArea(ICType, DBNumber, byteIndex, 1, readDB2);

                                                    if (res != 0) {
                                                        NotifyError("Error Write.", 12, true);
                                                    }
                                                } else {
                                                    OutputAddresses.get(k).SetValue(valr);
                                                    OutputAddresses.get(k).valueSetExternally = true;
                                                }
                                            }
                                            else
                                            {
                                                if (!OutputAddresses.get(k).valueSet)
                                                {
                                                    OutputAddresses.get(k).valueSet = true;
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        NotifyError("Error Read.", 12, true);
                                    }
                                } else if (OutputAddresses.get(k).dataType == Utils.DataType.REAL) {
                                    byte[] readDB = new byte[4];
                                    res = Client.ReadArea(ICType, DBNumber, byteIndex, 4, readDB);

                                    if (res == 0) {
                                        float valr = ByteBuffer.wrap(readDB).order(ByteOrder.BIG_ENDIAN).getFloat();

                                        if (!OutputAddresses.get(k).outputFirstRead)
                                        {
                                            OutputAddresses.get(k).SetValue(valr);
                                            OutputAddresses.get(k).outputFirstRead = true;
                                        }
                                        else
                                        {
                                            float valr_ = (float) OutputAddresses.get(k).GetValue();

                                            if (valr_ != valr) {

                                                if (!OutputAddresses.get(k).valueSet) {
                                                    // REAL, DWORD/DINTEGER and WORD/INTEGER writes
                                                    // encode the cached value big-endian, the same order
                                                    // used to decode reads.
                                                    ByteBuffer wrapped = ByteBuffer.allocate(4);
                                                    wrapped.order(ByteOrder.BIG_ENDIAN);
                                                    wrapped.putFloat((float) OutputAddresses.get(k).GetValue());

                                                    res = Client.WriteArea(ICType, DBNumber, byteIndex, 4, wrapped.array());

                                                    if (res != 0) {
                                                        NotifyError("Error Write.", 12, true);
                                                    }
                                                } else {
                                                    OutputAddresses.get(k).SetValue(valr);
                                                    OutputAddresses.get(k).valueSetExternally = true;
                                                }
                                            }
                                            else
                                            {
                                                if (!OutputAddresses.get(k).valueSet)
                                                {
                                                    OutputAddresses.get(k).valueSet = true;
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        NotifyError("Error Read.", 12, true);
                                    }
                                } else if (OutputAddresses.get(k).dataType == Utils.DataType.DWORD ||
                                        OutputAddresses.get(k).dataType == Utils.DataType.DINTEGER) {
                                    byte[] readDB = new byte[4];
                                    res = Client.ReadArea(ICType, DBNumber, byteIndex, 4, readDB);

                                    if (res == 0) {
                                        int valr = ByteBuffer.wrap(readDB).getInt();

                                        if (!OutputAddresses.get(k).outputFirstRead)
                                        {
                                            OutputAddresses.get(k).SetValue(valr);
                                            OutputAddresses.get(k).outputFirstRead = true;
                                        }
                                        else
                                        {
                                            int valr_ = (int) OutputAddresses.get(k).GetValue();

                                            if (valr_ != valr) {

                                                if (!OutputAddresses.get(k).valueSet) {
                                                    ByteBuffer wrapped = ByteBuffer.allocate(4);
                                                    wrapped.order(ByteOrder.BIG_ENDIAN);
                                                    wrapped.putInt((int) OutputAddresses.get(k).GetValue());

                                                    res = Client.WriteArea(ICType, DBNumber, byteIndex, 4, wrapped.array());

                                                    if (res != 0) {
                                                        NotifyError("Error Write.", 12, true);
                                                    }
                                                } else {
                                                    OutputAddresses.get(k).SetValue(valr);
                                                    OutputAddresses.get(k).valueSetExternally = true;
                                                }
                                            }
                                            else
                                            {
                                                if (!OutputAddresses.get(k).valueSet)
                                                {
                                                    OutputAddresses.get(k).valueSet = true;
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        NotifyError("Error Read.", 12, true);
                                    }
                                } else if (OutputAddresses.get(k).dataType == Utils.DataType.WORD ||
                                        OutputAddresses.get(k).dataType == Utils.DataType.INTEGER) {
                                    byte[] readDB = new byte[2];
                                    res = Client.ReadArea(ICType, DBNumber, byteIndex, 2, readDB);

                                    if (res == 0) {
                                        ByteBuffer wrapped = ByteBuffer.allocate(2);
                                        wrapped.order(ByteOrder.BIG_ENDIAN);
                                        wrapped.put(readDB[0]);
                                        wrapped.put(readDB[1]);

                                        short valr = wrapped.getShort(0);

                                        if (!OutputAddresses.get(k).outputFirstRead)
                                        {
                                            OutputAddresses.get(k).SetValue(valr);
                                            OutputAddresses.get(k).outputFirstRead = true;
                                        }
                                        else
                                        {
                                            short valr_ = (short) OutputAddresses.get(k).GetValue();
                                            if (valr_ != valr) {

                                                if (!OutputAddresses.get(k).valueSet) {
                                                    ByteBuffer wrapped1 = ByteBuffer.allocate(2);
                                                    wrapped1.order(ByteOrder.BIG_ENDIAN);
                                                    wrapped1.putShort((short) OutputAddresses.get(k).GetValue());

                                                    res = Client.WriteArea(ICType, DBNumber, byteIndex, 2, wrapped1.array());

                                                    if (res != 0) {
                                                        NotifyError("Error Write.", 12, true);
                                                    }
                                                } else {
                                                    OutputAddresses.get(k).SetValue(valr);
                                                    OutputAddresses.get(k).valueSetExternally = true;
                                                }
                                            }
                                            else
                                            {
                                                if (!OutputAddresses.get(k).valueSet)
                                                {
                                                    OutputAddresses.get(k).valueSet = true;
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        NotifyError("Error Read.", 12, true);
                                    }
                                }
                            }
                            catch (Exception wexepc)
                            {
                                NotifyError("Error Writing.\n" + wexepc.getMessage(), 13, true);
                            }

                            // Clears code 13 only when this output's last step ended with res 0.
                            // An output that did no read or write this cycle leaves it untouched.
                            if (res == 0)
                            {
                                NotifyError(null, 13, false);
                            }
                        }
                    }
                }

                // Send OUTPUT WRITE DONE BROADCAST
                if (contextM == null)
                {
                    if (listenerPLC != null) listenerPLC.onWrite();
                }
                else
                {
                    // Same delivery rule as the read notification, here for onWrite.
                    Intent intent2 = new Intent("notifyWriteDone");

                    try {
                        LocalBroadcastManager.getInstance(contextM).sendBroadcast(intent2);
                    }
                    catch (Exception ex)
                    {

                    }
                }
            }
        }
        catch (Exception excep)
        {
            // An exception that escapes the per-tag handlers ends the cycle and is reported once,
            // after the try.
            lastErr = "Error Reading.\n" + excep.getMessage();
        }

        if (lastErr != null)
        {
            NotifyError(lastErr, 12, true);
        }
    }
}
