/*
 * Screen that lists the recorded ON/OFF connection history and sums it into total and average ON
 * and OFF times with percentages. INIControls is the single rebuild path, called from onCreate,
 * SetPrefID and the Clear button. It reloads the history through DataManager, turns each entry
 * into a ConnectionDeviceStatusItem with GetStatusItem, and gives each one the time until the next
 * stored entry as its duration. It also writes the entry count to shared preferences and binds the
 * list to a new adapter. The adapter's filter swaps the displayed list for a subset while keeping
 * the full list aside.
 */
package com.quameno.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quameno.R;
import com.quameno.data.DataItem;
import com.quameno.data.DataManager;
import com.quameno.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ActivityConnectionDeviceStatus extends AppCompatActivity
{

    private DataManager dataManager;
    /**
     * Cleared and refilled on every INIControls call; the adapter holds this same list object as
     * both its displayed and its original values.
     */
    private ArrayList<ConnectionDeviceStatusItem> lastConnStat = new ArrayList<>();
    /**
     * prefID names both the SharedPreferences file and the DataManager store; SettingsID prefixes
     * the history key and the counter key.
     */
    private String prefID = null, SettingsID = null;
    TextView tvStatus, tvDisCount, tvTotal, tvTotalOFF, tvTotalON;
    ListView lvConn;
    ConnectionDeviceStatusAdapter lvAdapterConn;


    /**
     * Returns null when the entry has no Data, so callers must skip null results; otherwise ID,
     * date and Name are copied and Data is read as "status@reason".
     */
    public static ConnectionDeviceStatusItem GetStatusItem(DataItem dataItem)
    {
        ConnectionDeviceStatusItem item = null;
        if (dataItem.Data != null)
        {
            item = new ConnectionDeviceStatusItem();
            item.ID = dataItem.ID;
            item.date = dataItem.date;
            item.Name = dataItem.Name;
            // For example, "true@Wifi lost" gives Status true and reason "Wifi lost", while
            // "false" alone gives Status false and leaves reason null.
            String[] temp = dataItem.Data.split("@");
            if (temp != null)
            {
                // parseBoolean yields true only for "true" in any letter case, so any other first
                // field counts as OFF.
                if (temp.length > 0)
                    item.Status = Boolean.parseBoolean(temp[0]);
                if (temp.length > 1)
                    item.reason = temp[1];
            }
        }
        return item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_devicestatus);
        // Show the Up button in the action bar.
        setupActionBar();

        Button bClear = (Button) findViewById(R.id.b_act_deviceconn_clear);
        bClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Counters and stored history are wiped first, so the rebuild that follows reloads
                // an empty history.
                ResetCounters();
                INIControls();
            }
        });
        INIControls();
    }

    /**
     * Set up the {@link ActionBar}, if it is available.
     */
    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the screen at once against the new preference file and settings prefix.
     */
    public void SetPrefID(String ID, String Settings)
    {
        prefID = ID;
        SettingsID = Settings;
        INIControls();
    }

    private void INIControls()
    {
        DecimalFormat formatter;
        float TotalCount = 0, TotalCountOFF = 0;

        lastConnStat.clear();

        // A new DataManager is created on each call, so the list always reflects what is stored
        // now, including anything cleared by ResetCounters.
        dataManager = new DataManager(this, prefID, SettingsID + "_ConnectionConnectivityHIstory");
        long TimeELPMS = 0;
        float AVGMS = 0, AVGMS_OFF = 0;
        long TotalMS = 0, TotalMS_OFF = 0;
        boolean Status = false;
        DataItem item;
        ConnectionDeviceStatusItem Connitem = null;
        int count = 0;

        // Each entry's duration is the gap from its own date to the next stored entry's date, so
        // the last entry never gets a duration. Example: ON at 10:00, OFF at 10:30, ON at 10:45,
        // OFF at 11:00 gives ON gaps of 30 and 15 minutes and one OFF gap of 15 minutes.
        for (int index = 0; index < dataManager.DataItems.size(); index++)
        {
            item = dataManager.DataItems.get(index);
            Connitem = GetStatusItem(item);
            if (Connitem != null)
            {
                if (index < dataManager.DataItems.size() - 1)
                {
                    // The next entry is taken from the raw DataItems, so a following entry with no
                    // Data still ends the current gap even though it is not listed.
                    DataItem nextItem = dataManager.DataItems.get(index + 1);
                    String datediffStr = Utils.getDatesDiffString(Connitem.date, nextItem.date);
                    TimeELPMS = Utils.getDatesDiffMillis(Connitem.date, nextItem.date);
                    Connitem.duration = datediffStr;

                    // Status remembers whether an ON entry has been seen since the start or since
                    // the last app-closed entry; OFF gaps are only totalled while it is set.
                    if (!Connitem.Status)
                    {
                        // OFF periods only count after the first ON entry
                        if (index > 0 && Status)
                        {
                            // Data is known to be non-null here because GetStatusItem returned an
                            // item. An app-closed entry is not counted as OFF time and ends the ON
                            // run, so later OFF entries are ignored until the next ON.
                            if (item.Name.equals("App") && item.Data.contains("Closed"))
                            {
                                Connitem.duration = null;
                                Status = false;
                            } else
                            {
                                TotalMS_OFF += TimeELPMS;
                                TotalCountOFF++;
                            }
                        }
                    } else
                    {
                        // Every ON gap is totalled and reopens counting of OFF gaps.
                        TotalMS += TimeELPMS;
                        TotalCount++;
                        Status = true;
                    }
                }
                // Entries outside an ON run show no duration, for example OFF entries before the
                // first ON and the app-closed entry itself.
                if(!Status)
                    Connitem.duration = null;
                lastConnStat.add(Connitem);
            }
        }

        if (TotalMS > 0)
        {
            // long divided by float is float division; with the example, 45 minutes over 2 ON gaps
            // gives a 22.5 minute average, which is truncated to whole milliseconds when
            // formatted.
            if (TotalCount > 0)
                AVGMS = TotalMS / TotalCount;
        }
        if (TotalMS_OFF > 0)
        {
            if (TotalCountOFF > 0)
                AVGMS_OFF = TotalMS_OFF / TotalCountOFF;
        }
        String TimeELPStrON = Utils.getMillisString((long) AVGMS);
        String TimeELPStrTotalON = Utils.getMillisString(TotalMS);
        String TimeELPStrOFF = Utils.getMillisString((long) AVGMS_OFF);
        String TimeELPStrTotalOFF = Utils.getMillisString(TotalMS_OFF);

        String TimeELPStrTotal = Utils.getMillisString(TotalMS + TotalMS_OFF);

        float ONpercent = 0, OFFpercent = 0;
        // Guarded so an empty or all-zero history leaves both percentages at 0 instead of dividing
        // by zero.
        if (TotalMS + TotalMS_OFF > 0)
        {
            if (TotalMS > 0)
                ONpercent = ((float) TotalMS / ((float) TotalMS + TotalMS_OFF)) * 100;
            if (TotalMS_OFF > 0)
                OFFpercent = ((float) TotalMS_OFF / ((float) TotalMS + TotalMS_OFF)) * 100;
        }
        // Percentages are truncated to int and padded to at least two digits, so 5.9 shows as
        // "05%" and 100 as "100%".
        formatter = new DecimalFormat("00");
        String sOPerc = formatter.format((int) ONpercent) + "%";
        String sOFFPerc = formatter.format((int) OFFpercent) + "%";

        SharedPreferences pref = getSharedPreferences(prefID, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // The stored count is the number of entries that carried Data, not the number of OFF
        // periods.
        count = lastConnStat.size();

        editor.putInt(SettingsID + "_Con_Dis_Count", count);
        // apply writes the preference asynchronously; the count is shown from the local value, not
        // read back.
        editor.apply();

        tvStatus = (TextView) findViewById(R.id.tv_act_deviceconn_status);
        tvDisCount = (TextView) findViewById(R.id.tv_act_deviceconn_dis_count);
        tvDisCount.setText(String.valueOf(count));

        tvTotal = (TextView) findViewById(R.id.tv_act_deviceconn_totaltime);
        tvTotalON = (TextView) findViewById(R.id.tv_act_deviceconn_totaltimeon);
        tvTotalOFF = (TextView) findViewById(R.id.tv_act_deviceconn_totaltimeoff);

        tvTotal.setText(String.format("Total: %s", TimeELPStrTotal));
        tvTotalON.setText(String.format("Total ON: %s (%s)  - Avg: %s",
                TimeELPStrTotalON, sOPerc, TimeELPStrON));
        tvTotalOFF.setText(String.format("Total OFF: %s (%s)  - Avg: %s",
                TimeELPStrTotalOFF, sOFFPerc, TimeELPStrOFF));


        lvConn = (ListView) findViewById(R.id.lv_act_deviceconn);
        lvConn.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id)
            {
            }
        });

        lvConn.setItemsCanFocus(true);
        lvConn.setFocusableInTouchMode(true);
        // A new adapter is built on each rebuild, so any filter or selection from the previous
        // adapter is dropped.
        lvAdapterConn = new ConnectionDeviceStatusAdapter(ActivityConnectionDeviceStatus.this,
                lastConnStat);
        lvConn.setAdapter(lvAdapterConn);
        lvConn.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    /**
     * Requires dataManager to exist already, which holds after onCreate has run INIControls; it
     * does not refresh the screen itself.
     */
    public void ResetCounters()
    {
        SharedPreferences pref = getSharedPreferences(prefID, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(SettingsID + "_Con_Dis_Count", 0);
        dataManager.clear();
        dataManager.save();
        editor.apply();
    }


    /**
     * Keeps two references to the data: values is what the list shows and may be a filtered copy,
     * and originalValues is the full list that filtering reads from.
     */
    private class ConnectionDeviceStatusAdapter extends ArrayAdapter<ConnectionDeviceStatusItem>
            implements Filterable
    {
        private final ActivityConnectionDeviceStatus activity;
        private ArrayList<ConnectionDeviceStatusItem> values;
        ConntectionStatusFilter mFilter = new ConntectionStatusFilter();
        private ArrayList<ConnectionDeviceStatusItem> originalValues = null;
        private ListView LV = null;
        private SparseBooleanArray mSelectedItemsIds;

        ConnectionDeviceStatusAdapter(ActivityConnectionDeviceStatus context,
                                      ArrayList<ConnectionDeviceStatusItem> values)
        {
            // The -1 layout id is never used for inflation because getView inflates its own row
            // layout.
            super(context, -1, values);
            this.activity = context;
            this.values = values;
            originalValues = values;
            mSelectedItemsIds = new SparseBooleanArray();
        }

        @Override
        public int getCount()
        {
            if (values != null)
                return values.size();
            return 0;
        }

        /**
         * Removes from the full list; only while no filter is applied is that also the displayed
         * list.
         */
        public void remove(ArrayList<ConnectionDeviceStatusItem> data)
        {
            originalValues.removeAll(data);
            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }

        /**
         * Flips the stored selection for one position without touching the ListView's checked
         * state.
         */
        public void toggleSelection(int position)
        {
            selectView(position, !mSelectedItemsIds.get(position), false);
        }

        public void removeSelection()
        {
            mSelectedItemsIds = new SparseBooleanArray();
            notifyDataSetChanged();
        }

        /**
         * Only true values are kept in the sparse array, so its size equals the number of selected
         * positions; Checked also mirrors the value into the ListView once LV is known.
         */
        public void selectView(int position, boolean value, boolean Checked)
        {
            if (Checked && LV != null)
                LV.setItemChecked(position, value);

            if (value)
                mSelectedItemsIds.put(position, value);
            else
                mSelectedItemsIds.delete(position);
            notifyDataSetChanged();
        }

        @Override
        public ConnectionDeviceStatusItem getItem(int index)
        {
            if (values != null)
                return values.get(index);
            return null;
        }

        public int getSelectedCount()
        {
            return mSelectedItemsIds.size();
        }

        public SparseBooleanArray getSelectedIds()
        {
            return mSelectedItemsIds;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView textViewTitle;
            View rowView = convertView;
            // Recycled rows are reused, so every attribute set below is set on both branches to
            // clear values left from an earlier row.
            if (rowView == null)
            {
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.conndevicestatus_item, parent, false);
            }
            // The parent ListView is captured on the first row request and then used for
            // checked-state lookups and selectView.
            if (LV == null)
                LV = (ListView) parent;

            // Checked rows get a light blue background; others are reset to transparent so a
            // recycled row does not keep the highlight.
            if (LV.isItemChecked(position))
                rowView.setBackgroundColor(getResources().getColor(R.color.LightBlue));
            else
            {
                rowView.setBackgroundColor(Color.TRANSPARENT);
                rowView.setSelected(false);
            }

            if (values != null)
            {
                if (values.size() > position)
                {
                    if (values.get(position) != null)
                    {
                        textViewTitle = (TextView) rowView.findViewById(R.id.tv_conndevicestatus_item_name);
                        TextView tvAddress = (TextView) rowView.findViewById(R.id.tv_conndevicestatus_item_address);
                        ImageView smallIcon = (ImageView) rowView
                                .findViewById(R.id.iv_conndevicestatus_item_status);
                        TextView tvStatus = (TextView) rowView.findViewById(R.id.tv_conndevicestatus_item_type);
                        // Duration is null for entries outside an ON run, which leaves this field
                        // empty.
                        tvStatus.setText(values.get(position).duration);


                        if (!values.get(position).Status)
                            tvStatus.setTextColor(activity.getResources()
                                    .getColor(R.color.RedOFF));
                        else
                            tvStatus.setTextColor(activity.getResources()
                                    .getColor(R.color.GreenON));

                        // Title shows the entry date, the second line shows the reason, and the
                        // icon is green for ON and gray for OFF.
                        textViewTitle.setText(values.get(position).GetDateString());
                        if (values.get(position).Status)
                            smallIcon
                                    .setImageDrawable(activity.getResources()
                                            .getDrawable(R.drawable.shape_circle_green));
                        else
                            smallIcon.setImageDrawable(activity.getResources()
                                    .getDrawable(R.drawable.shape_circle_gray));
                        tvAddress.setText(values.get(position).reason);
                        return rowView;

                    }
                }
            }
            return rowView;
        }

        @Override
        public Filter getFilter()
        {
            return mFilter;
        }

        /**
         * Matching is case-insensitive because both the prefix and each item's Name are lowercased
         * before the contains test, so "wi" matches a Name of "WiFi".
         */
        private class ConntectionStatusFilter extends Filter
        {

            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence prefix)
            {
                String TempString = null;
                FilterResults results = new FilterResults();

                if (prefix != null)
                    TempString = prefix.toString().toLowerCase();

                // Compute the intersection programmatically using
                // String.contains(String) predicate
                ArrayList<ConnectionDeviceStatusItem> t = originalValues;
                // Always filters the full list, so narrowing and then widening the prefix can
                // bring back items hidden earlier.
                int count = t.size();
                final ArrayList<ConnectionDeviceStatusItem> nlist = new ArrayList<>(count);

                for (int i = 0; i < count; i++)
                {
                    if (t.get(i).Name.toLowerCase().contains(TempString))
                    {
                        nlist.add(t.get(i));
                    }
                }

                results.values = nlist;
                results.count = nlist.size();

                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results)
            {
                // Replaces only the displayed list; originalValues keeps every item for the next
                // filtering pass.
                values = (ArrayList<ConnectionDeviceStatusItem>) results.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * One row of the history; reason and duration stay package-private and are filled by
     * GetStatusItem and INIControls.
     */
    public static class ConnectionDeviceStatusItem
    {
        public int ID = -1;
        public Date date = null;
        public String Name = null;
        public boolean Status = false;
        String reason = null;
        String duration = null;
        private String DATE_FORMAT = "dd-MMM-yyyy HH:mm:ss";

        /**
         * Returns null when no date is set; otherwise formats day, English month abbreviation,
         * year and 24-hour time using the US locale regardless of the device language.
         */
        String GetDateString()
        {
            String sGetDatestr = null;
            if (date != null)
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        DATE_FORMAT, Locale.US);
                sGetDatestr = dateFormat.format(date);
            }
            return sGetDatestr;
        }
    }
}
