/*
 * Shows network connectivity state and a list of discovered devices, and lets the user pick one to
 * connect to or disconnect from. Callers push ConnectivityStatus reports through UpdateControls,
 * which stores the status, updates the labels and progress bar, and merges the reported addresses
 * into lastDevicesIPs, the list behind DevicesIPAdapter. When rows are selectable, tapping one
 * opens a Yes/No dialog; confirming calls ChangeSelectedIP, which raises isSwitchingIP and reports
 * the choice through ConnectivityListener.onDeviceSelected. While isSwitchingIP is set,
 * UpdateControls skips reports that name a different connected address, up to a retry limit. The
 * floating action button asks the listener for a fresh connection update.
 */
package com.quameno.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quameno.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * State set through SetListener, SetSelectable or UpdateControls before onCreateView is kept in
 * fields and applied by INIControls once the views exist, so these calls may come in any order
 * relative to the view lifecycle.
 */
public class Connectivity extends Fragment {

    /**
     * Becomes true at the end of INIControls, after the views and adapter have been built.
     */
    private boolean Initialized = false;
    /**
     * Latest non-null report passed to UpdateControls, kept even when the UI update is held back;
     * null until the first report, and every reader checks for that.
     */
    private ConnectivityStatus ConnStatus;
    //Controls
    private FloatingActionButton fab;
    /**
     * Range 0 to 255 (set in INIControls); it is visible only while the status reports Connected.
     */
    private ProgressBar pbSearching;
    private TextView tvConnected;
    private TextView tvLocalIP;
    private TextView tvDeviceIP;
    private ListView listviewDevicesIP;
    private DevicesIPAdapter listviewAdapDevicesIP;
    /**
     * Built in INIControls and attached or detached by SetSelectable; null before the views are
     * created.
     */
    private AdapterView.OnItemClickListener AdapterClickListener;

    /**
     * Receives FAB presses and device selections; may be null, and every call through it is
     * guarded.
     */
    private ConnectivityListener listener;
    /**
     * Drawable ids: res_connected is the connected device's row icon, res_avail and res_notavail
     * show reachability, and res_fav and res_notfav show a row's sticky flag.
     */
    private final int res_connected = R.drawable.ic_import_export_black_48dp;
    private final int res_disconnected = R.drawable.ic_import_export_black_48dp;
    private final int res_connecting = R.drawable.ic_menu_manage;
    private final int res_notavail = R.drawable.ic_signal_cellular_off_black_24dp;
    private final int res_avail = R.drawable.ic_signal_cellular_4_bar_black_24dp;
    private final int res_notfav = R.drawable.ic_grade_white_36dp;
    private final int res_fav = R.drawable.ic_grade_black_36dp;

    /**
     * The adapter wraps this exact list instance, so it is always cleared and refilled in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<DeviceIPRowItemData> lastDevicesIPs = new ArrayList<DeviceIPRowItemData>();
    private ArrayList<ConnectionSearcher.IPAddressInfo> lastDevicesIPsInfo = new ArrayList<ConnectionSearcher.IPAddressInfo>();
    /**
     * Address the user last confirmed, or null after a confirmed disconnect; UpdateControls
     * compares it with the reported connected address to end a switch.
     */
    private String SelectedIP = null;
    /**
     * True from a confirmed connect or disconnect until UpdateControls sees the matching report or
     * runs out of retries; while true, no row is marked connected.
     */
    private boolean isSwitchingIP = false;
    /**
     * Counts reports received during a switch and is reset to 0 when a mismatch-limited switch
     * ends; switchingCountMax limits reports naming a different address, while a fixed 10 applies
     * when an address is missing.
     */
    private int switchingCount = 0;
    private int switchingCountMax = 2;
    /**
     * Remembered so that a SetSelectable call made before the list view exists still takes effect
     * when INIControls reapplies it.
     */
    private boolean isSelectable = false;


    /**
     * Cleared in onDetach; onButtonPressed forwards to it only when it is set.
     */
    private OnFragmentInteractionListener mListener;

    public Connectivity() {
        // Required empty public constructor
    }


    /**
     * Returns a fragment with an empty arguments Bundle; status reaches the fragment later through
     * UpdateControls.
     */
    public static Connectivity newInstance(ConnectivityStatus stat) {
        Connectivity fragment = new Connectivity();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
        // Makes the host route options-menu creation and selection to this fragment's overrides.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_connectivity, container, false);

        // Must run on the freshly inflated view before it is returned so every widget field points
        // at this view's controls.
        INIControls(view);
        return view;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int id = item.getItemId();

        // Returning true reports every context-menu item as handled, so the selection is not
        // passed on to the activity or other fragments.
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // No item is handled here; the superclass result is returned unchanged.
        return super.onOptionsItemSelected(item);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the host is no longer reachable, so onButtonPressed stops forwarding.
        mListener = null;
    }

    /**
     * The FAB handler and ChangeSelectedIP read this field at call time, so replacing the listener
     * later takes effect without rebuilding views.
     */
    public void SetListener(ConnectivityListener listener)
    {
        this.listener = listener;
    }


    public ConnectivityListener GetListener()
    {
        return listener;
    }


    private void INIControls(View view)
    {
        fab = (FloatingActionButton) view.findViewById(R.id.fab_connectivity);
        // Each press asks the listener for a new connection update; with no listener set the press
        // does nothing.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(listener != null)
                    listener.onUpdateConnection();

            }
        });

        pbSearching = (ProgressBar) view.findViewById(R.id.pb_searching);
        tvConnected = (TextView) view.findViewById(R.id.tv_connected);
        tvLocalIP = (TextView) view.findViewById(R.id.tv_LocalIP);
        tvDeviceIP = (TextView) view.findViewById(R.id.tv_IP);

        // Placeholder until UpdateConnectivity reports a connected device.
        tvDeviceIP.setText("No Devices Status");

        // ProgressBar clamps progress to its max, so values above 255 passed to UpdateProgressBar
        // show as full; UpdateControls sets progress to this max to fill the bar.
        pbSearching.setMax(255);

        listviewDevicesIP = (ListView) view.findViewById(R.id.lv_devicesip);
        // Long presses on rows raise a context menu whose selections arrive in
        // onContextItemSelected.
        registerForContextMenu(listviewDevicesIP);


        AdapterClickListener =  new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Get the row item data for this row by index
                DeviceIPRowItemData item = (DeviceIPRowItemData) parent.getItemAtPosition(position);
                boolean connected = true;
                if (!item.enabled) {
                    connected = item.connected;
                }

                // We can now setup our selection criteria
                String selection =  item.text;
                if (isSwitchingIP==false) {
                    if (ConnStatus != null) {
                        if (ConnStatus.DeviceIPConnected != null) {
                            if (item.text.compareTo(ConnStatus.DeviceIPConnected) == 0 &&
                                    ConnStatus.ConnectedDevice == true)
                            {
                                DisconnectCheckSelectedIP();
                            } else {
                                if(isSwitchingIP==false)
                                  ConnectCheckSelectedIP(position, selection);
                            }
                        } else {
                            ConnectCheckSelectedIP(position, selection);
                        }
                    } else {
                        ConnectCheckSelectedIP(position, selection);
                    }
                }


            }
        };

        // Reapplied now that the list view and click handler exist, so an earlier SetSelectable
        // call takes effect.
        SetSelectable(isSelectable);


        // Rows kept in lastDevicesIPs from an earlier view survive a view recreation and show at
        // once.
        listviewAdapDevicesIP = new DevicesIPAdapter(this, lastDevicesIPs);
        listviewDevicesIP.setAdapter(listviewAdapDevicesIP);
        Initialized =  true;
        // Fills the progress bar and, when a status was already received, redraws the labels and
        // rows from it.
        UpdateControls(ConnStatus, false);
        if (listviewAdapDevicesIP != null)
            listviewAdapDevicesIP.notifyDataSetChanged();

        if (lastDevicesIPs != null) {
            // Refills lastDevicesIPs with its own contents through a temporary copy, leaving the
            // same rows in the same order before notifying the adapter.
            ArrayList<DeviceIPRowItemData> DevicesIPTemp = new ArrayList<DeviceIPRowItemData>();
            DevicesIPTemp.addAll(lastDevicesIPs);
            lastDevicesIPs.clear();
            lastDevicesIPs.addAll(DevicesIPTemp);

            if (listviewAdapDevicesIP != null) {
                listviewAdapDevicesIP.notifyDataSetChanged();
                listviewAdapDevicesIP.notifyDataSetInvalidated();
            }
        }
    }


    /**
     * Selectable mode uses single choice with the tap handler; otherwise the list uses no choice
     * mode, a transparent selector so taps show no highlight, and no tap handler. Before the list
     * view exists only the flag is stored.
     */
    public void SetSelectable(boolean selectabletemp)
    {
        isSelectable = selectabletemp;
        if (listviewDevicesIP != null) {
            if (isSelectable) {
                listviewDevicesIP.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listviewDevicesIP.setOnItemClickListener(AdapterClickListener);

            } else {
                listviewDevicesIP.setChoiceMode(ListView.CHOICE_MODE_NONE);
                listviewDevicesIP.setSelector(new ColorDrawable(Color.TRANSPARENT));
                listviewDevicesIP.setOnItemClickListener(null);
            }
        }
    }

    /**
     * Only the Yes button calls ChangeSelectedIP with the tapped position and address; No does
     * nothing. Needs an attached fragment, since the dialog is built from getContext().
     */
    private void ConnectCheckSelectedIP(final int positiones, final String CurrIP) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ChangeSelectedIP(positiones, CurrIP);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Connect?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    /**
     * Yes first calls ChangeSelectedIP with no address, then clears ConnStatus.DeviceIPConnected
     * so a later tap on that row offers to connect. ConnStatus is non-null here because the tap
     * handler only offers Disconnect when it is.
     */
    private void DisconnectCheckSelectedIP() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ChangeSelectedIP(-1, null);
                        ConnStatus.DeviceIPConnected = null;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Disconnect?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }


    /**
     * Starts a switch, clears the previously connected row when the target differs from
     * SelectedIP, looks up the port for the address, notifies the listener and stores the address.
     * With a null address it reports a disconnect with port -1 and leaves SelectedIP null, which
     * lets the next UpdateControls end the switch at once.
     */
    private void ChangeSelectedIP(final int positiones, final String CurrIP) {
        boolean addselection=false;
        isSwitchingIP = true;
        if (CurrIP != null) {
            addselection=true;
            if (SelectedIP != null) {
                if (SelectedIP.compareTo(CurrIP) != 0) {
                   UpdateSelectedRowViewStatus(0);
                }
            }
        }else{
            addselection=false;
        }

        int CurrPort=-1;
        if(addselection==true) {
            if (CurrIP != null) {
                String DevName = null;
                // Linear search by exact address; the first match supplies the port, and if none
                // matches the port stays -1.
                for (int i = 0; i < lastDevicesIPs.size(); i++) {
                    if (lastDevicesIPs.get(i).text.equals(CurrIP)) {
                        CurrPort = lastDevicesIPs.get(i).port;
                        DevName = lastDevicesIPs.get(i).addtionalinfo;
                        break;
                    }
                }
                // Only the address and port are sent; name and additional info go out as null.
                if (listener != null)
                    listener.onDeviceSelected(null, CurrIP, CurrPort, null);
                SelectedIP = CurrIP;
            } else {

                if (listener != null)
                    listener.onDeviceSelected(null, CurrIP, -1, null);
                SelectedIP = CurrIP;
            }
        }else{
            // Disconnect path: the listener receives a null address and port -1.
            if (listener != null)
                listener.onDeviceSelected(null, CurrIP, -1, null);
            SelectedIP = CurrIP;
        }
    }


    /**
     * Does nothing before onCreateView has created the progress bar.
     */
    public void UpdateProgressBar(int val)
    {
        if (pbSearching != null)
            pbSearching.setProgress(val);
    }

    /**
     * Redraws from the last stored status without forcing a list rebuild.
     */
    public void UpdateControls()
    {
        UpdateControls(ConnStatus, false);
    }

    public void UpdateControls(ConnectivityStatus stat, boolean forceRebuildList) {

        if (forceRebuildList == false)
            if (pbSearching != null)
                pbSearching.setProgress(pbSearching.getMax());

        if (stat != null) {
            // Stored before the switch check so taps and row lookups see the newest report even
            // when the UI update is skipped.
            ConnStatus = stat;
            boolean allowupdate=true;
            if(isSwitchingIP==true){
                // A confirmed disconnect leaves SelectedIP null, which ends switching on the first
                // report.
                if(SelectedIP==null) {
                    isSwitchingIP = false;
                }
                if(SelectedIP!=null && stat.DeviceIPConnected != null)
                {
                    if(stat.DeviceIPConnected.compareTo(SelectedIP)==0)
                    {
                        allowupdate=true;
                        switchingCount=0;
                        isSwitchingIP=false;
                    }else{
                        allowupdate=false;
                        switchingCount++;
                        if(switchingCount>=switchingCountMax)
                        {
                            switchingCount=0;
                            allowupdate=true;
                            isSwitchingIP=false;
                        }
                    }
                }else {
                    // With either address missing the update is still allowed; only the counter
                    // advances, and the switch ends after 10 such reports.
                    switchingCount++;
                    if(switchingCount>=10)
                    {
                        switchingCount=0;
                        allowupdate=true;
                        isSwitchingIP=false;
                    }
                }

            }
            if(allowupdate==true) {
                // UpdateConnectivity runs first and reads the ConnStatus just stored;
                // UpdateDeviceIPs may then rebuild the rows it marked.
                UpdateConnectivity(stat.Connected, stat.ConnectedDevice);



                UpdateLocalIP(stat.LocalIP);
                UpdateDeviceIPs(stat.DevicesIP, forceRebuildList);
            }
        }
    }

    /**
     * Connected shows the progress bar and hides tvConnected, otherwise the reverse. ConnStatus
     * must be non-null, which UpdateControls guarantees by storing it first; nothing happens
     * before the views exist.
     */
    private void UpdateConnectivity(boolean conn, boolean connDevice) {
            if ((tvConnected != null) && (pbSearching != null) && (tvDeviceIP != null)) {
                if (conn) {
                    tvConnected.setVisibility(View.INVISIBLE);
                    pbSearching.setVisibility(View.VISIBLE);
                } else {
                    tvConnected.setVisibility(View.VISIBLE);
                    pbSearching.setVisibility(View.INVISIBLE);
                }

                if (connDevice)
                    tvDeviceIP.setText(ConnStatus.DeviceIPConnected);
                else {
                    tvDeviceIP.setText("No Devices Status");
                }
                // Marks or clears the connected device's row from ConnectedDevice; skipped during
                // a switch so no row changes until the switch ends.
                if(isSwitchingIP==false)
                    UpdateSelectedRowViewStatus(ConnStatus.ConnectedDevice ? 1 : 0);
            }
    }


    /**
     * A null address shows the fallback text instead.
     */
    private void UpdateLocalIP(String ip) {
            if (tvLocalIP != null) {
                if (ip != null)
                    tvLocalIP.setText(ip);
                else {
                    tvLocalIP.setText("Not Status to Network");
                }
            }
    }

    /**
     * A null report clears all rows and shows the placeholder. Otherwise an empty list is first
     * seeded with sticky entries, then, if the report is at least as long as the list, matching
     * rows are updated in place. Example: list [A,B], report [A,B,C], not forced: A and B update,
     * C has no row, so every row is rebuilt as A,B,C. Forced: C is appended and no rebuild
     * happens. A report shorter than the list, such as [A] against [A,B], always leads to a
     * non-forced rebuild that drops B.
     */
    private  void UpdateDeviceIPs(ConnectionSearcher.IPAddressInfo[] ipInfo, boolean forceRebuildList)
    {
        if(ipInfo != null)
        {
            int endtwo=ipInfo.length;
            boolean rebuildIP = true;
            boolean rebuild = false;
            if (ipInfo != null && lastDevicesIPs != null) {
                if(lastDevicesIPs.size() == 0)
                {
                    for (int i = 0; i < ipInfo.length; i++) {
                        if (ipInfo[i].Sticky == true) {
                            DeviceIPRowItemData IPItem = new DeviceIPRowItemData();
                            IPItem.text = ipInfo[i].Address;
                            IPItem.title = ipInfo[i].Name;
                            IPItem.status = ipInfo[i].Status;
                            IPItem.sticky = ipInfo[i].Sticky;
                            IPItem.draw = null;
                            IPItem.addtionalinfo = ipInfo[i].AdditionalInfo;
                            IPItem.enabled = ipInfo[i].enabled;
                            IPItem.port=ipInfo[i].Port;
                            IPItem.statusStr =  ipInfo[i].StatusStr;
                            lastDevicesIPs.add(IPItem);
                        }
                    }
                }

                if(ipInfo.length >= lastDevicesIPs.size()) {
                    for (int i = 0; i < ipInfo.length; i++) {//new
                        boolean foundmatch = false;
                        for (int j = 0; j < lastDevicesIPs.size(); j++) {//old
                            if (ipInfo[i].Address.compareTo(lastDevicesIPs.get(j).text) == 0) {
                                // A forced call keeps each existing row's own sticky flag instead
                                // of taking the reported one.
                                if (forceRebuildList == false){
                                    lastDevicesIPs.get(j).sticky = ipInfo[i].Sticky;
                                }

                                lastDevicesIPs.get(j).status = ipInfo[i].Status;
                                lastDevicesIPs.get(j).title = ipInfo[i].Name;
                                lastDevicesIPs.get(j).addtionalinfo = ipInfo[i].AdditionalInfo;
                                lastDevicesIPs.get(j).enabled = ipInfo[i].enabled;
                                lastDevicesIPs.get(j).statusStr =  ipInfo[i].StatusStr;
                                lastDevicesIPs.get(j).port =  ipInfo[i].Port;
                                foundmatch = true;
                                break;
                            }
                        }
                        if (foundmatch == false) {
                            rebuild = true;
                            if(forceRebuildList == true)
                            {
                                DeviceIPRowItemData IPItem = new DeviceIPRowItemData();
                                IPItem.text = ipInfo[i].Address;
                                IPItem.title = ipInfo[i].Name;
                                IPItem.status = ipInfo[i].Status;
                                IPItem.sticky = ipInfo[i].Sticky;
                                IPItem.draw = null;
                                IPItem.addtionalinfo = ipInfo[i].AdditionalInfo;
                                IPItem.enabled = ipInfo[i].enabled;
                                IPItem.port=ipInfo[i].Port;
                                IPItem.statusStr =  ipInfo[i].StatusStr;
                                lastDevicesIPs.add(IPItem);
                            }
                            // Scanning stops at the first unmatched address, so addresses after it
                            // are not refreshed in place this call, and a forced call appends at
                            // most one new row.
                            break;
                        }
                    }
                    // a full rebuild is only skipped when every address already had a row
                    if (!rebuild)
                        rebuildIP = false;
                }
            }

            // A full rebuild replaces every row from the report, in its order. Rows absent from
            // the report are dropped and the connected flag is reset. Only the connected device's
            // row is marked connected and gets the connected icon. ConnStatus must be non-null
            // here; UpdateControls sets it before calling.
            if (rebuildIP && (forceRebuildList==false)) {
                ArrayList<DeviceIPRowItemData> DevicesIPTemp = new ArrayList<DeviceIPRowItemData>();
                DeviceIPRowItemData IPItem;
                for (int i = 0; i < ipInfo.length; i++) {
                    IPItem = new DeviceIPRowItemData();
                    IPItem.text = ipInfo[i].Address;
                    IPItem.status = ipInfo[i].Status;
                    IPItem.title = ipInfo[i].Name;
                    IPItem.sticky = ipInfo[i].Sticky;
                    IPItem.addtionalinfo = ipInfo[i].AdditionalInfo;
                    IPItem.enabled = ipInfo[i].enabled;
                    IPItem.port=ipInfo[i].Port;
                    IPItem.statusStr =  ipInfo[i].StatusStr;
                    // While a switch is pending every rebuilt row is left without an icon and not
                    // connected.
                    if (isSwitchingIP!=false) {
                        if (IPItem.text.compareTo(SelectedIP) == 0) {
                        }
                    } else if (ConnStatus.ConnectedDevice && ConnStatus.DeviceIPConnected != null) {
                        if (IPItem.text.compareTo(ConnStatus.DeviceIPConnected) == 0) {
                            if (isSwitchingIP==false) {
                                IPItem.connected = true;
                                // Without an attached activity the row is still flagged connected
                                // but gets no icon.
                                if(getActivity()!=null && getActivity().getBaseContext()!=null && getActivity().getBaseContext().getResources()!=null) {
                                    IPItem.draw = getActivity().getBaseContext().getResources().getDrawable(res_connected);
                                }
                            }
                        } else {
                            IPItem.draw = null;
                        }
                    } else {
                        IPItem.draw = null;
                    }
                    DevicesIPTemp.add(IPItem);
                }
                // Replaced in place because the adapter holds this same list.
                lastDevicesIPs.clear();
                lastDevicesIPs.addAll(DevicesIPTemp);
            }

            if (listviewAdapDevicesIP != null) {
                listviewAdapDevicesIP.notifyDataSetChanged();
                listviewAdapDevicesIP.notifyDataSetInvalidated();
            }


        }else{
            // A null device report clears every row, including sticky ones.
            if(tvDeviceIP!= null)tvDeviceIP.setText("No Devices Status");
            try {
                lastDevicesIPs.clear();
            }catch (Exception ex)
            {

            }

            if (listviewAdapDevicesIP != null){
                listviewAdapDevicesIP.notifyDataSetChanged();
                listviewAdapDevicesIP.notifyDataSetInvalidated();
            }
        }

    }


    /**
     * Sets the status text of the first row whose address contains the connected address as a
     * substring; nothing changes without a status, a connected address or a matching row. A null
     * message lets getView fall back to its default texts.
     */
    public void SetStatusMsg(String msg) {
        for (int i = 0; i < lastDevicesIPs.size(); i++) {
            if (ConnStatus != null)
                if (ConnStatus.DeviceIPConnected != null) {
                    if(lastDevicesIPs.get(i).text.contains(ConnStatus.DeviceIPConnected)) {
                        if (msg != null && msg.contains("Not Reachable")) {
                        }
                        lastDevicesIPs.get(i).statusStr =  msg;
                        if(listviewAdapDevicesIP != null) {
                            listviewAdapDevicesIP.notifyDataSetChanged();
                            listviewAdapDevicesIP.notifyDataSetInvalidated();
                        }
                        break;
                    }
                }
        }
    }


    /**
     * Acts on ConnStatus.DeviceIPConnected, the reported connected address, not on SelectedIP.
     */
    public void UpdateSelectedRowViewStatus(int status) {
        if (ConnStatus != null) {
            SetRowViewStatus(ConnStatus.DeviceIPConnected, status);
        }
    }


    /**
     * Finds the first row with exactly this address and applies the status; an unknown address is
     * ignored. A null address clears every row whatever status is passed. Needs a stored status
     * and an existing list view.
     */
    public void SetRowViewStatus(String ip, int status) {
        if (ConnStatus != null) {
            if (listviewDevicesIP != null && lastDevicesIPs != null) {
                int res = -1;
                if (ip != null) {
                    for (int i = 0; i < lastDevicesIPs.size(); i++) {
                        if (lastDevicesIPs.get(i).text.compareTo(ip) == 0) {
                            res = i;
                            break;
                        }
                    }
                    if (res >= 0) {
                        SetRowViewStatus(res, status);
                    }
                } else {
                    for (int i = 0; i < lastDevicesIPs.size(); i++) {
                        SetRowViewStatus(i, 0);
                    }
                }
            }
        }
    }

    /**
     * Status 0 removes the icon and connected flag; status 1 sets both only when no switch is
     * pending; other values are ignored. The position must be a valid index, and -1 is ignored.
     */
    public void SetRowViewStatus(int PositionID, int status) {
        if ( (lastDevicesIPs != null)  && (PositionID!=-1)) {
            if (status == 0) {
                // A null literal cannot be an int, so this call resolves to the Drawable overload
                // of UpdateRowView.
                UpdateRowView(PositionID, null, null);
                lastDevicesIPs.get(PositionID).connected = false;
            } else if (status == 1 && !isSwitchingIP) {
                UpdateRowView(PositionID, res_connected, null);
                lastDevicesIPs.get(PositionID).connected = true;
            }
        }
    }


    /**
     * A null text keeps the row's address; a null draw removes the icon. The icon is changed only
     * while the fragment has an activity, and the adapter is notified even when the position is
     * out of range.
     */
    public void UpdateRowView(int position, Drawable draw, String text) {
        if (listviewDevicesIP != null && lastDevicesIPs != null) {
            if (lastDevicesIPs.size() > position) {
                DeviceIPRowItemData item = lastDevicesIPs.get(position);
                if (item != null) {
                    if(text!=null)
                        item.text = text;

                    if(getActivity()!=null && getActivity().getBaseContext()!=null && getActivity().getBaseContext().getResources()!=null) {
                        if (draw != null) {
                            item.draw = draw;
                        } else {
                            item.draw = draw;
                        }
                    }
                }
            }
            if (listviewAdapDevicesIP != null) {
                listviewAdapDevicesIP.notifyDataSetChanged();
                listviewAdapDevicesIP.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Loads the drawable by resource id from the activity's resources; without an attached
     * activity only the text changes.
     */
    public void UpdateRowView(int position, int draw, String text) {
        if (listviewDevicesIP != null && lastDevicesIPs != null) {
            if (lastDevicesIPs.size() > position) {
                DeviceIPRowItemData item = lastDevicesIPs.get(position);
                if (item != null) {
                    if(text != null)
                      item.text = text;
                    if(getActivity()!=null && getActivity().getBaseContext()!=null && getActivity().getBaseContext().getResources()!=null)
                        item.draw = getActivity().getBaseContext().getResources().getDrawable(draw);
                }
            }

            if (listviewAdapDevicesIP != null) {
                listviewAdapDevicesIP.notifyDataSetChanged();
                listviewAdapDevicesIP.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * A visible position returns the live child view; any other position gets a new, unattached
     * view from the adapter. Example: first visible 3 with 5 children covers 3 to 7, so position 5
     * returns child 2 and position 9 builds a fresh view.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }


    public void SetRefreshVisibility(boolean visible)
    {
    }



            /**
             * An inner class, so it can call the fragment's getActivity(); ArrayAdapter receives
             * resource id -1 because getView inflates its own row layout and reuses convertView
             * when given.
             */
            public class DevicesIPAdapter extends ArrayAdapter<DeviceIPRowItemData> {
                private final Connectivity connectivity;
                private ArrayList<DeviceIPRowItemData> values;

                public DevicesIPAdapter(Connectivity connectivity, ArrayList<DeviceIPRowItemData> values) {
                    super(connectivity.getContext(), -1, values);
                    this.connectivity = connectivity;
                    this.values = values;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View rowView = convertView;
                    if (rowView==null) {
                        LayoutInflater inflater = (LayoutInflater) connectivity.getContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        rowView = inflater.inflate(R.layout.ipview_item, parent, false);
                    }


                    // Drawing also updates the row data, and those changes stay in lastDevicesIPs.
                    // Unreachable rows get red text with statusStr or Not Reachable and blank
                    // additional info; reachable connected rows get green text with statusStr or
                    // Connected; reachable rows not connected get red text with statusStr or
                    // nothing.
                    if(values != null) {
                        ImageView ico = (ImageView) rowView.findViewById(R.id.iv_ip_item_icon);
                        TextView title = (TextView) rowView.findViewById(R.id.tv_ip_item_title);
                        TextView ip = (TextView) rowView.findViewById(R.id.tv_ip_item_ip);
                        final ImageView avilable = (ImageView) rowView.findViewById(R.id.iv_ip_item_avail);
                        final ImageView fav = (ImageView) rowView.findViewById(R.id.iv_ip_item_fav);
                        final TextView additionalinfo = (TextView) rowView.findViewById(R.id.tv_ip_item_addtionalinfo);
                        final TextView status = (TextView) rowView.findViewById(R.id.tv_ip_item_status);
                        ico.setImageDrawable(values.get(position).draw);
                        title.setText(values.get(position).title);
                        ip.setText(values.get(position).text);
                        additionalinfo.setText(values.get(position).addtionalinfo);

                        // A reachable row whose message contains Not Reachable has it rewritten to
                        // Connected.
                        if( values.get(position).statusStr!=null) {
                            if (values.get(position).statusStr.contains("Not Reachable")) {
                                if (values.get(position).status == true) {
                                    values.get(position).statusStr = "Connected";
                                }
                            }
                        }

                        // A connected row is always treated as reachable from here on.
                        if (values.get(position).connected == true) {
                            values.get(position).status =true;
                        }

                        if (values.get(position).status == false) {
                            // getActivity() is dereferenced here, so rows must be drawn only while
                            // the fragment is attached.
                            status.setTextColor(getActivity().getResources().getColor(R.color.RedOFF));

                            if (values.get(position).statusStr==null)
                               status.setText("Not Reachable");
                            else
                               status.setText(values.get(position).statusStr);

                            additionalinfo.setText("");
                        }
                        if (values.get(position).status == true) {
                            if (values.get(position).connected == true) {
                                status.setTextColor(getActivity().getResources().getColor(R.color.GreenON));
                                if(values.get(position).statusStr==null)
                                    status.setText("Connected");
                                else
                                    status.setText(values.get(position).statusStr);
                            }else{
                                status.setTextColor(getActivity().getResources().getColor(R.color.RedOFF));
                                if(values.get(position).statusStr==null)
                                    status.setText("");
                                else
                                    status.setText(values.get(position).statusStr);
                            }
                        }
                        boolean connectedFav = values.get(position).sticky;

                        fav.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                            }
                        });

                        // The availability icon follows status and the star follows sticky; if
                        // resources are not reachable, or loading throws, the row keeps the icons
                        // its inflated or recycled view already had.
                        try {
                            if(getActivity()!=null && getActivity().getBaseContext()!=null && getActivity().getBaseContext().getResources()!=null) {
                                if (values.get(position).status == true) {
                                    avilable.setVisibility(View.VISIBLE);
                                    avilable.setImageDrawable(getActivity().getBaseContext().getResources().getDrawable(res_avail));
                                } else {
                                    avilable.setVisibility(View.INVISIBLE);
                                    avilable.setImageDrawable(getActivity().getBaseContext().getResources().getDrawable(res_notavail));
                                }



                                if (values.get(position).sticky == true) {
                                    fav.setVisibility(View.VISIBLE);
                                    fav.setImageDrawable(getActivity().getBaseContext().getResources().getDrawable(res_fav));
                                } else {
                                    fav.setVisibility(View.INVISIBLE);
                                    fav.setImageDrawable(getActivity().getBaseContext().getResources().getDrawable(res_notfav));
                                }
                            }
                        }catch (Exception ex)
                        {
                        }

                    }
                    return rowView;
                }
            }



    /**
     * One list row: text holds the address and is the key for every lookup, title the device name,
     * status reachability, connected whether it is the connected device, sticky whether the star
     * shows, statusStr an override for the status text, draw the row icon and port the value sent
     * to the listener.
     */
    public class DeviceIPRowItemData {
        public boolean status;
        public boolean sticky;
        public boolean connected;
        public String text;
        public String title;
        public String addtionalinfo;
        public boolean enabled;
        public String statusStr;
        public Drawable draw;
        public int port;
    }

    /**
     * Report passed to UpdateControls: Connected drives the label and progress bar,
     * ConnectedDevice with DeviceIPConnected picks the connected row, LocalIP fills its label, and
     * DevicesIP supplies the rows, where null clears the list.
     */
    public static class ConnectivityStatus implements Serializable {
        public boolean Connected = false;
        public boolean ConnectedDevice = false;
        public String LocalIP;

        public ConnectionSearcher.IPAddressInfo[] DevicesIP;
        public String DeviceIPConnected;
        public int DeviceIPPortConnected;
        public String DeviceNameConnected;
        public String AdditionalInfo = null;
        public String ProjectSettingsID = null;
        public int DisconnectCount = 0;
    }

    /**
     * onUpdateConnection is raised by the floating action button; onDeviceSelected is raised by
     * ChangeSelectedIP with null name and info, and port -1 when the address has no row or on
     * disconnect.
     */
    public interface ConnectivityListener {
        void onUpdateConnection();
        void onDeviceSelected(String name ,String IP, int port, String additionalinfo);
        void onAddDevice(String path);
        void onRemoveDevice(String path);
        void onModify(String path);

    }


    /**
     * onButtonPressed forwards its Uri here while the fragment is attached.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


}
