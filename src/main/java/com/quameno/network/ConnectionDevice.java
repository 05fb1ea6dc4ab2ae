/*
 * Keeps a background tick loop for one network device: each tick waits refreshRate milliseconds,
 * runs a connectivity check every checkConnCountMax ticks, reports the current state, and then
 * starts a fresh thread for the next tick until Close or Stop ends the chain. State changes, IP
 * filter results and errors are sent as local broadcasts, which the instance's own receivers turn
 * into calls on the listener; with no context, the listener is called directly. A DataManager
 * history keeps one "Connectivity" item per change of state and an "App" item for each close.
 * Subclasses supply the real checks and IP filtering by overriding the empty or stub hooks.
 */
package com.quameno.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.quameno.data.DataItem;
import com.quameno.data.DataManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ConnectionDevice implements Runnable {

    /**
     * Callbacks arrive through the local broadcast receivers below when a context exists, and are
     * called directly from the reporting thread when it does not.
     */
    public static interface ConnectionDeviceListener {
        public void onFilterIPs(DeviceIPsStatus[] value);

        public void onConnected(boolean value, String reason);

        public void onError(String message, int errorID, boolean status);
    }
    public void SetListener(ConnectionDeviceListener listener){
        this.listener=listener;
    }
    public ConnectionDeviceListener GetListener(){
        return this.listener;
    }
    protected ConnectionDeviceListener listener=null;





    /**
     * Turns a "notifyConnected" broadcast sent by NotifyConnectivity back into a listener call;
     * the reason may be null.
     */
    protected BroadcastReceiver notifyConnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean value = intent.getBooleanExtra("Value", false);
            String reason = intent.getStringExtra("Reason");
            if(listener!=null){
                listener.onConnected(value,reason);
            }
        }
    };
    protected BroadcastReceiver notifyFilterIPsDone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String[] items = intent.getStringArrayExtra("Value");
            List<DeviceIPsStatus> statuses=new ArrayList<>();
            // Each entry is the "ip#protect#status#" text that onPostExecute produced, rebuilt
            // through the overridable NewIPsStatus.
            for (int i = 0; i < items.length; i++) {
                statuses.add(NewIPsStatus(items[i]));
            }
            DeviceIPsStatus[] result=statuses.toArray(new DeviceIPsStatus[statuses.size()]);
            if(listener!=null){
                listener.onFilterIPs(result);
            }
        }
    };
    protected BroadcastReceiver notifyError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("Value");
            // errorID falls back to -1 when the extra is absent, and status carries NotifyError's
            // force flag.
            int errorID = intent.getIntExtra("ValueID", -1);
            boolean status = intent.getBooleanExtra("ValueStatus",false);
            if(listener!=null){
                listener.onError(message,errorID,status);
            }
        }
    };

    /**
     * With a null context nothing is registered, so listener calls happen only on the direct paths
     * that run when contextM is null.
     */
    public void INIBroadcast(Context context) {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(notifyConnected,
                    new IntentFilter("notifyConnected"));
            LocalBroadcastManager.getInstance(context).registerReceiver(notifyFilterIPsDone,
                    new IntentFilter("notifyFilterIPsDone"));
            LocalBroadcastManager.getInstance(context).registerReceiver(notifyError,
                    new IntentFilter("notifyError"));
        }
    }

    protected void CloseBroadcast(Context context) {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(notifyConnected);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(notifyFilterIPsDone);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(notifyError);
        }
    }

    public boolean Connected;
    public Context contextActivity;
    public Context contextM;

    public DeviceIPsStatus[] lastFilterIPs;
    protected String IPAddress = "";
    protected String CuurentIPAddress = "";
    public DeviceIPsStatus IPStatus = null;

    //--Auto check connectivity params
    protected int refreshRate = 50;
    /**
     * Tick counter: RunHeader runs CheckConnectivity once it reaches checkConnCountMax, and
     * Disconnect sets it to the maximum so the next tick checks at once.
     */
    protected int checkConnCount = 0;
    protected int checkConnCountMax = 20;
    protected int checkConnTrials = 0;
    protected int checkConnTrialstMax = 1;
    /**
     * Volatile because Close sets it on the caller's thread while the tick threads read it to stop
     * reporting and stop spawning.
     */
    protected volatile boolean isClosing = false;

    //--Device settings
    protected String prefID = null;
    protected String settingsID = null;


    //--Device Info
    protected String name = "Device";
    protected String password = null;


    /**
     * Builds the history, registers receivers and starts ticking right away.
     */
    public ConnectionDevice(Context context) {
        INI(context, null, null);
    }

    public ConnectionDevice(Context context, String prefID, String settingsID) {
        INI(context, prefID, settingsID);
    }

    //----Constructor function
    protected void INI(Context context, String prefID, String settingsID) {
        this.contextM = context;
        // The history name is built before the "temp" default below applies, so a null settingsID
        // gives the name the text "null" in front.
        dataManager = new DataManager(context, prefID, settingsID + "_ConnectionConnectivityHIstory");
        this.settingsID = settingsID;
        if (this.settingsID == null) {
            this.settingsID = "temp";
        }
        INIBroadcast(context);
        // Receivers are registered first so that the first tick's notification has a receiver to
        // reach.
        Start();


    }

    private volatile boolean isStart = true;
    // The thread of the latest tick, which Close interrupts.
    private volatile Thread tickThread;

    /**
     * Each call creates a new thread; RunFooter then hands the tick over to a new thread each
     * time, and tickThread always points at the newest one.
     */
    public void Start() {
        isStart = true;
        Thread t = tickThread = new Thread(this);
        t.start();
    }

    /**
     * The tick that is running still finishes; only the next thread is not started.
     */
    public void Stop() {
        isStart = false;
    }

    public void SetSettingsID(String prefID, String settingsID) {
        if (prefID == null || settingsID == null) {
            return;
        }
        this.prefID = prefID;
        this.settingsID = settingsID;
        UpdateSettingsDataFull();
    }

    /**
     * Saves the current settings before reloading them, so values in memory are written out first.
     */
    public void Refresh() {
        SaveSettingsData();
        UpdateSettingsDataFull();
    }


    protected void UpdateSettingsDataFull() {
        UpdateSettingsData();
    }

    /**
     * Writes "false@Closed" under "App" to the history, but if the last item is already a closed
     * "App" entry it only refreshes that entry's date, so repeated closes leave a single entry.
     */
    public void Close() {
        String data = String.valueOf(false) + "@Closed";
        if (dataManager.DataItems.size() > 0) {
            DataItem lastItem = dataManager.DataItems.get(dataManager.DataItems.size() - 1);
            if (lastItem != null) {
                if (lastItem.Name.equals("App") && lastItem.Data.contains("Closed")) {
                    lastItem.UpdateDate();
                    dataManager.save();
                } else {
                    dataManager.addItemNow(0, "App", data);
                }
            } else {
                dataManager.addItemNow(0, "App", data);
            }
        } else {
            dataManager.addItemNow(0, "App", data);
        }
        // Set before Disconnect so that NotifyConnectivity returns early and sends no "Closed"
        // state change after the receivers are gone.
        isClosing = true;
        CloseBroadcast(contextM);
        if (tickThread != null) {
            // Interrupting ends the sleep in RunHeader early; isClosing then stops RunFooter from
            // starting another tick.
            tickThread.interrupt();
        }
        Disconnect("Closed");
    }

    protected DataManager dataManager;

    /**
     * Resets the trial counter so CheckConnectivity starts its trials again from zero.
     */
    public void RecheckIP() {
        checkConnTrials = 0;
    }

    public void RemoveDevice() {
        settingsID = null;
        SetDevice(null, null, null, true);
    }

    public void SetDevice(String name, String ipAddress, String password, boolean forceChange) {
        this.name = name;
        this.password = password;
        SetIPAddress(ipAddress, forceChange);
    }

    /**
     * A null address clears the device and disconnects, and an empty string changes nothing. Any
     * other address disconnects with "IP Changed" when it differs from the stored one or
     * forceChange is set. Each non-empty address resets the trial count.
     */
    protected void SetIPAddress(String ipAddress, boolean forceChange) {
        if (ipAddress != null) {
            if (!ipAddress.isEmpty()) {
                if (!ipAddress.equals(IPAddress) || forceChange) {
                    IPAddress = ipAddress;
                    checkConnTrials = 0;
                    Disconnect("IP Changed");
                }
                IPAddress = ipAddress;
                checkConnTrials = 0;
            }
        } else {
            IPAddress = ipAddress;
            checkConnTrials = 0;
            Disconnect("IP Changed");
        }
    }

    /**
     * Gives null while a disconnect is pending (Disconnecting), otherwise the address now in use,
     * which Disconnect also sets to null.
     */
    public String GetIPAddress() {
        String value = CuurentIPAddress;
        if (Disconnecting) {
            value = null;
        }
        return value;
    }

    //Overridable
    public void ClearSettingsData(boolean ClearHitory) {
    }

    //----Settings Data Saving
    public void UpdateSettingsData() {
        // Loading needs a context, preference file, settings ID and device name; without any of
        // them it returns early.
        if (contextM == null || prefID == null || settingsID == null) {
            return;
        }
        if (this.name == null) {
            return;
        }
        SharedPreferences pref = null;
        try {
            // A failure opening the private preference file ends the update quietly.
            pref = contextM.getSharedPreferences(prefID, Context.MODE_PRIVATE);
        } catch (Exception e) {
            return;
        }
    }

    public void SaveSettingsData() {
        if (contextM == null || settingsID == null) {
            return;
        }
        SharedPreferences pref = contextM.getSharedPreferences(prefID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
    }

    //----Connectivity functions
    public boolean CheckConnectivity() {
        if (isClosing) {
            return false;
        }
        NotifyConnectivity(false, lastError);
        // With checkConnTrialstMax at 1 the counter goes 0 to 1 on one check and back to 0 on the
        // next.
        if (checkConnTrials >= checkConnTrialstMax) {
            checkConnTrials = 0;
        } else {
            checkConnTrials++;
        }
        Connected = false;
        return false;
    }

    protected String lastError = null;
    protected boolean LastConnected = false;
    protected int NotifyErrorCount = 0;
    protected int NotifyErrorCountMax = 50;

    /**
     * Called on every tick, so the broadcast repeats the same state; the history below records
     * only changes or new reasons.
     */
    protected void NotifyConnectivity(boolean value, String reason) {
        if (isClosing) {
            return;
        }
        if (contextM != null) {
            Intent intent = new Intent("notifyConnected");
            intent.putExtra("Value", value);
            intent.putExtra("Reason", reason);

            LocalBroadcastManager.getInstance(contextM).sendBroadcast(intent);
        } else {
            if(listener!=null){
                listener.onConnected(value,null);
            }
        }
        String DataSTr = String.valueOf(value);
        if (reason != null) {
            DataSTr = DataSTr + "@" + reason;
        }
        // A change of state adds a new item; for example, going from connected to lost with reason
        // "Timeout" stores "false@Timeout".
        if(LastConnected!=value){

            dataManager.addItemNow(0,"Connectivity",DataSTr); //record the connectivity change in the dataManager

            LastConnected=value;
        }else {
            // With the state unchanged and disconnected, a new reason overwrites the last item's
            // data when that item has the same state, so a run of failures keeps only the latest
            // reason.
            if (reason != null) {
                if(!value) {
                    if (dataManager.DataItems.size() > 0) {

                        ActivityConnectionDeviceStatus.ConnectionDeviceStatusItem compateValuePrev =
                                ActivityConnectionDeviceStatus.GetStatusItem(dataManager.DataItems.get(dataManager.DataItems.size() - 1));


                        if (compateValuePrev != null && compateValuePrev.Status == value) {
                            if (compateValuePrev.reason != null) {
                                if (!compateValuePrev.reason.equals(reason)) {
                                    dataManager.DataItems.get(dataManager.DataItems.size() - 1).Data =  DataSTr;
                                    dataManager.save();
                                }
                            } else {
                                dataManager.DataItems.get(dataManager.DataItems.size() - 1).Data =  DataSTr;
                                dataManager.save();
                            }
                        }
                    } else {
                        // An empty history gets its first disconnected item here, after
                        // dataManager.Update() reloads the stored history.
                        Date anyDate = Calendar.getInstance().getTime();
                        dataManager.Update();
                        dataManager.addItem(0, anyDate, "Connectivity", DataSTr); //record the disconnection in the dataManager

                        LastConnected = value;
                    }
                }
            }
        }
    }

    /**
     * Unforced errors are counted and dropped until the count reaches NotifyErrorCountMax: with
     * 50, calls one to fifty are swallowed and the fifty-first is broadcast. A forced error is
     * always sent. Without a context nothing is sent at all.
     */
    public void NotifyError(String message, int errorID, boolean force) {
        if (contextM != null) {
            // Only every NotifyErrorCountMax-th unforced error is broadcast
            if (NotifyErrorCount < NotifyErrorCountMax && !force) {
                NotifyErrorCount++;
                return;
            }
            // The counter restarts after each broadcast, forced or not.
            NotifyErrorCount = 0;

            Intent intent = new Intent("notifyError");
            intent.putExtra("Value", message);
            intent.putExtra("ValueID", errorID);
            intent.putExtra("ValueStatus", force);
            LocalBroadcastManager.getInstance(contextM).sendBroadcast(intent);
        }
    }

    public void FilterDevicesIP(String[] IPs) {
        // Each call starts a separate AsyncTask, so results come back in the order the tasks
        // finish.
        new FilterDevicesIPWorker().execute(IPs);
    }

    /**
     * doInBackground runs the overridable filter off the UI thread and turns any exception into a
     * null result; onPostExecute delivers on the UI thread.
     */
    class FilterDevicesIPWorker extends AsyncTask<String[], Void, DeviceIPsStatus[]> {
        @Override
        protected DeviceIPsStatus[] doInBackground(String[]... url) {
            try {
                return  FilterDevicesIPWorkerFunc(url[0]);
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final DeviceIPsStatus[] result) {
            // Results travel as strings so they fit in an Intent extra; a null result sends no
            // broadcast, so the listener hears nothing.
            if(contextM!=null){
                List<String> items=new ArrayList<>();

                Intent intent = new Intent("notifyFilterIPsDone");
                if(result!=null){
                    for(int i=0; i<result.length; i++){
                         items.add(result[i].GetStringValue());
                    }
                    String[] toSend = items.toArray(new String[items.size()]);
                    intent.putExtra("Value", toSend);

                    LocalBroadcastManager.getInstance(contextM).sendBroadcast(intent);
                }

            }else{
                // Without a context the listener gets the array itself, which may be null.
                if(listener!=null){
                    listener.onFilterIPs(result);
                }
            }
        }

    }

    //Overridable
    protected DeviceIPsStatus[] FilterDevicesIPWorkerFunc(String[] IPs) {
        // The base returns null, so no filter result is delivered until a subclass overrides this.
        return null;
    }

    //Overridable: rebuilds a status from the string form that FilterDevicesIPWorkerFunc's type writes
    protected DeviceIPsStatus NewIPsStatus(String value) {
        // Must accept the text made by GetStringValue of whatever status type the filter returns.
        return new DeviceIPsStatus(value);
    }

    /**
     * One address with its protect and status flags; only those three fields make it through the
     * string form, and enabled, statusStr and AdditionalInfo do not.
     */
    public static class DeviceIPsStatus implements Serializable {
        public DeviceIPsStatus(String strin) {
            SetStringValue(strin);
            this.GetAddiotionalInfo();
        }

        public DeviceIPsStatus(String ip, boolean stat) {
            this.IPAddress = ip;
            this.status = stat;
            this.GetAddiotionalInfo();
        }

        public String IPAddress = null;
        public boolean enabled = false;
        public boolean protect = false;
        public String statusStr;
        public String AdditionalInfo = null;
        public boolean status = false;

        public void SetStringValue(String stat) {
            String[] dataDec = stat.split("#");
            if (dataDec != null) {
                if (dataDec.length == 3) {
                    IPAddress = dataDec[0];
                    protect = Boolean.parseBoolean(dataDec[1]);
                    status = Boolean.parseBoolean(dataDec[2]);
                }
            }
        }

        public String GetStringValue() {
            // The trailing "#" is harmless because split removes the empty part after it.
            return IPAddress + "#" + String.valueOf(protect) + "#" + String.valueOf(status) + "#";
        }

        public void UpdateAdditionalInfo() {
            this.GetAddiotionalInfo();
        }

        /**
         * Hook that both constructors call after the fields are set.
         */
        protected void GetAddiotionalInfo() {
        }
    }

    protected void RunBody() {

    }

    /**
     * With refreshRate 50 and a maximum of 20, the first check comes on the 21st tick and later
     * ones every 20 ticks, about once a second plus thread start-up time.
     */
    protected void RunHeader() {
        try {
            // An interrupt from Close only cuts the sleep short; the rest of the tick still runs.
            Thread.sleep(refreshRate);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (checkConnCount >= checkConnCountMax) {
            checkConnCount = 0;
            CheckConnectivity();
        }
        checkConnCount++;

        if (Connected) {
            // A reported error is cleared once connected, so a connected state is sent without a
            // reason.
            lastError = null;
        }
        NotifyConnectivity(Connected, lastError);
    }

    /**
     * The next tick starts only while not closing and still started, so Stop or Close ends the
     * chain after the current tick.
     */
    protected void RunFooter() {
        if (!isClosing) {
            if (isStart) {
                Thread t = tickThread = new Thread(this);
                t.start();
            }
        }
    }

    @Override
    public void run() {
        RunHeader();
        RunBody();
        RunFooter();
    }

    //--Main settings
    public boolean autoReconnectEnabled = true;
    protected boolean Disconnecting;

    /**
     * Reports the drop only if it was connected, so calling it again while disconnected sends
     * nothing new.
     */
    protected void Disconnect(String reason) {
        if (Connected) {
            NotifyConnectivity(!Connected,reason);
        }
        // Forces a connectivity check on the next tick.
        checkConnCount = checkConnCountMax;
        CuurentIPAddress = null;
        Connected = false;
        if (autoReconnectEnabled) {
            Disconnecting = true;
        }
        checkConnCount = checkConnCountMax;

    }


}
