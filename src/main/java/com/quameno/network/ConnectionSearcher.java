/*
 * Finds reachable devices on the local network and reports them to a listener, either by probing
 * every host of the /24 range built from the device's local IPv4 address or by reading the address
 * list of a UDP discovery helper. Each cycle of run fetches the local IP, runs one search,
 * publishes the result, sleeps and then starts a new thread for the next cycle. Results travel as
 * local broadcasts carrying parallel address and port string arrays. The receivers rebuild
 * IPAddressInfo objects, merging names and sticky status from FixedIPs, before calling the
 * listener; when no context is held the listener is called directly. Favourite addresses live in
 * FixedIPs, are persisted to SharedPreferences as "$"-joined strings and are probed before the
 * full range. The flags Interrupt, UpdateOnce, isSeaching and Closed are shared between UI callers
 * and the search thread and decide when searches start, stop or repeat.
 */
package com.quameno.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;
import android.widget.Toast;

import com.quameno.utils.Pinger;
import com.quameno.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Class created to check which IP addresses are "alive" and can be pinged, by automatically pinging the full IP range, for
 * ex. if it's pinged 192.168.1.x then this class will check for active IPs from the full range 192.168.1.1 to 192.168.1.255
 *
 * To check output of this class use the listener interface ConnectionSearcherListener and then subscribe using the method
 * SetListener in order to catch all the IP Addresses that works. (onConnectedDevicesChanged function, which returns an
 * array called ConnectedDevices that contains all the IP Addresses which were found, at a given time, that are working)
 */
public class ConnectionSearcher implements Runnable {

    /**
     * Created in INIDiscoveryUDP. Its IPs list and port field are read by
     * GetConnectedIPAddressesDiscovery when IsDiscoveryUDP is set.
     */
    DiscoveryUDP discUDP;
    /**
     * May be null; every notification path checks it first, so events raised before SetListener
     * are dropped.
     */
    private ConnectionSearcherListener listener;

    /**
     * Forwards the host number currently being probed to the listener, or 0 if the extra is
     * missing.
     */
    private BroadcastReceiver notifySearchProgress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int Value = intent.getIntExtra("Value", 0);
            if(listener!=null) listener.onSearchProgress(Value);
        }
    };
    /**
     * Keeps Connected in step with the local IP broadcast that run sends at the start of every
     * cycle.
     */
    private BroadcastReceiver notifyLocalIPChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String Value = intent.getStringExtra("Value");
            // The default has Status false, so a null or empty address reaches the listener as
            // "not connected".
            IPAddressInfo IPInfo = new IPAddressInfo(null, Value, -1, false, false);        //in case Value==null
            if(Value!=null){
                if(!Value.isEmpty()){
                    // UpdateOnce is raised only on a change from disconnected to connected, so the
                    // next cycle searches even when isAutoSearch is off.
                    if(!Connected) UpdateOnce = true;       //search devices once before waiting for AutoSearch
                    IPInfo = new IPAddressInfo(null, Value, -1, true, false);
                    Connected = true;
                }else Connected = false;
            }else Connected = false;
            if(listener!=null) listener.onLocalIPChanged(IPInfo);
        }
    };
    private BroadcastReceiver notifyConnectedDevicesChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Value[i] and Ports[i] describe the same device. Both arrays are null when the sender
            // had no list.
            String[] Value = intent.getStringArrayExtra("Value");
            String[] Ports = intent.getStringArrayExtra("Port");
            if(listener!=null) listener.onConnectedDevicesChanged(GetFinalConnectedDevices(Value, Ports));
        }
    };
    /**
     * Carries the final list of a finished pass, sent by run through NotifyConnectedDevicesDone.
     */
    private BroadcastReceiver notifyConnectedDevicesDone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String[] Value = intent.getStringArrayExtra("Value");
            String[] Ports = intent.getStringArrayExtra("Port");
            if(listener!=null) listener.onConnectedDevicesDone(GetFinalConnectedDevices(Value, Ports));
        }
    };
    public void SetListener(ConnectionSearcherListener listener) {
        this.listener = listener;
    }
    /**
     * The four action names must match the ones used by the Notify methods and by run, or the
     * matching events never reach the listener. A null context registers nothing.
     */
    public void INIBroadcast(Context c){
        if(c==null) return;
        LocalBroadcastManager.getInstance(c).registerReceiver(notifySearchProgress, new IntentFilter("notifySearchProgress"));
        LocalBroadcastManager.getInstance(c).registerReceiver(notifyLocalIPChanged, new IntentFilter("notifyLocalIPChanged"));
        LocalBroadcastManager.getInstance(c).registerReceiver(notifyConnectedDevicesChanged, new IntentFilter("notifyConnectedDevicesChanged"));
        LocalBroadcastManager.getInstance(c).registerReceiver(notifyConnectedDevicesDone, new IntentFilter("notifyConnectedDevicesDone"));
    }
    /**
     * Undoes INIBroadcast; after this only the direct listener path, used when contextM is null,
     * could still deliver events.
     */
    private void CloseBroadcast(Context c){
        if(c==null) return;
        LocalBroadcastManager.getInstance(c).unregisterReceiver(notifySearchProgress);
        LocalBroadcastManager.getInstance(c).unregisterReceiver(notifyLocalIPChanged);
        LocalBroadcastManager.getInstance(c).unregisterReceiver(notifyConnectedDevicesChanged);
        LocalBroadcastManager.getInstance(c).unregisterReceiver(notifyConnectedDevicesDone);
    }


    /**
     * Holder for one device. Status is the last probe result, Sticky marks an entry from FixedIPs,
     * and Port is -1 when no port was probed or stored.
     */
    public static class IPAddressInfo{
        public String Name = null;
        public String Address;
        public boolean Status;
        public String StatusStr;
        public String AdditionalInfo;
        public boolean Sticky;
        public boolean enabled = true;
        public int Port;

        public IPAddressInfo(String Address, int Port, boolean Status, boolean Sticky){
            this.Address = Address;
            this.Status = Status;
            this.Sticky = Sticky;
            this.Port = Port;
        }
        public IPAddressInfo(String Name, String Address, int Port, boolean Status, boolean Sticky){
            this.Name = Name;
            this.Address = Address;
            this.Status = Status;
            this.Sticky = Sticky;
            this.Port = Port;
        }
    }
    /**
     * Callbacks arrive through LocalBroadcastManager on the main thread when contextM is set, and
     * otherwise directly on the search thread.
     */
    public interface ConnectionSearcherListener{
        void onLocalIPChanged(IPAddressInfo IPinfo);
        void onConnectedDevicesChanged(IPAddressInfo[] ConnectedDevices);
        void onConnectedDevicesDone(IPAddressInfo[] ConnectedDevices);
        void onSearchProgress(int Value);
    }
    public boolean Connected = false;       //true: a local IP address is available, false: it is not
    /**
     * True makes run search every cycle and sleep 10 s between cycles. False makes it search only
     * when UpdateOnce is set and sleep 2 s.
     */
    public boolean isAutoSearch = true;
    /**
     * Set by run only while the search method executes; UpdateConnection reads it to decide
     * whether to raise Interrupt.
     */
    public boolean isSeaching = false;
    /**
     * In milliseconds, since it is passed to Thread.sleep. Addresses that are fixed or were found
     * in the previous pass use 1000 instead.
     */
    private int searchTimeout = 25;             //ping timeout and time interval before next ping attempt
    public ArrayList<IPAddressInfo> FixedIPs = new ArrayList<>();   //list of the fixed devices, checked first on every search to prioritize them. For ex. ["192.168.1.202", "192.168.1.203"]
    /**
     * Result of the last pass, possibly null. RemoveAddress re-sends it after a favourite is
     * removed.
     */
    private IPAddressInfo[] LastIPs = null;
    private int[] specificDevicePort = null;   //if it's included then the routine will check for specific port numbers on the target devices. If set to null it will use a plain ping
    /**
     * Counts consecutive passes that found nothing and is compared with connectionTimeoutCountMax.
     */
    private int connectionTimeoutCount = 0;
    /**
     * With a max of 3, empty passes 1 and 2 return the previous DiscoveredIPs, and pass 3 resets
     * the count and returns null. With 0 the count goes to 1, fails the 1 < 0 test and resets at
     * once.
     */
    private int connectionTimeoutCountMax = 0;      //0=disabled,  >0=maximum time in number of searches to keep showing last "found" devices in DiscoveredIPs, even if no IP was found on current search.
    /**
     * Also lets an address seen last pass get the longer 1000 ms probe timeout.
     */
    private ArrayList<IPAddressInfo> DiscoveredIPs = new ArrayList<>();     //contains the discovered IP addresses of the last search
    public Context contextM;
    private CountDownTimer CT;
    private Timer Timer_UpdateDevices;
    /**
     * Name of the SharedPreferences file opened by the load, save and clear methods.
     */
    private String prefID = null;           //used for loading saved settings
    /**
     * Prepended with "_" to the key names written by SaveSettingsData and ClearSettingsData.
     */
    private String settingsID = null;           //used for loading saved settings
    /**
     * Refreshed at the start of every cycle of run. Both search methods return null when it is
     * null or empty.
     */
    public String LocalIP;
    /**
     * Chooses which search method run calls; set together with the helper's start and stop in
     * SetDiscoveryUDP.
     */
    boolean IsDiscoveryUDP = false;

    /**
     * Asks for a search on the next cycle even when isAutoSearch is off. run clears it only after
     * an uninterrupted pass.
     */
    public boolean UpdateOnce = false;
    /**
     * Checked before every address in GetConnectedIPAddresses and at the start of each cycle of
     * run.
     */
    private boolean Interrupt = false;
    /**
     * Once set, run starts no further thread, which ends the cycle chain.
     */
    private boolean Closed = false;

    /**
     * Construction starts the background search at once; results are dropped until SetListener is
     * called.
     */
    public ConnectionSearcher(Context ctx){
        INI(ctx);
    }

    /**
     * contextM is stored first because the settings load and DiscoveryUDP need it. Receivers are
     * registered before loading so the load's broadcasts can be received. The thread starts last
     * so run sees the loaded settings and discUDP.
     */
    private void INI(Context ctx) {
        contextM = ctx;
        INIBroadcast(ctx);

        // Runs an empty task every second until Close cancels the timer.
        Timer_UpdateDevices = new Timer();
        Timer_UpdateDevices.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000, 1000);
        CT = new CountDownTimer(200, 100) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {

            }};

        // prefID is still null at this point; SetSettingsID reloads once real IDs are given.
        UpdateSettingsData();           //load saved settings

        INIDiscoveryUDP();

        new Thread(this).start();
    }

    /**
     * Every devices update from the UDP helper calls UpdateConnection, so run searches again on
     * its next cycle.
     */
    private void INIDiscoveryUDP() {
        discUDP = new DiscoveryUDP(contextM);
        discUDP.SetListener(new DiscoveryUDP.DiscoveryUDPListener() {
            @Override
            public void onDevicesUpdated(ArrayList<String> IPs) {
                UpdateConnection();             //update the list of devices after a new IP was found

            }

            @Override
            public void onDeviceFound(String IPAddress, String Message) {

            }
        });
    }
    /**
     * Starts or stops the helper; run switches to the UDP list from its next cycle.
     */
    public void SetDiscoveryUDP(boolean Value){
        if(Value) discUDP.Start();
        else discUDP.Stop();
        IsDiscoveryUDP = Value;
    }
    public void Close(){
        CloseBroadcast(contextM);
        // Unregisters the broadcast receivers, after which the listener gets no more broadcast
        // results. The search under way stops at its next address and run starts no new pass.
        Closed = true;
        Interrupt = true;
        Timer_UpdateDevices.cancel();
    }

    /**
     * Scans all of FixedIPs without breaking, so when one address is stored with several ports the
     * last entry's Name wins. Returns null when IP is null or no entry matches.
     */
    public String GetDeviceName(String IP){
        String Value = null;
        if(IP!=null){
            for (int i = 0; i < FixedIPs.size(); i++) if(FixedIPs.get(i).Address.compareTo(IP)==0) Value = FixedIPs.get(i).Name;
        }
        return Value;
    }
    /**
     * Ignored unless both IDs are non-null; on success the favourites are read again from the
     * named file.
     */
    public void SetSettingsID(String PrefID, String SettingsID){
        if(PrefID!=null && SettingsID!=null){
            prefID = PrefID;
            settingsID = SettingsID;
            UpdateSettingsData();
        }
    }
    public IPAddressInfo[] GetFinalConnectedDevices(String[] ConnectedDevices, String[] ConnectedDevicesPorts){
        IPAddressInfo[] FinalConnectedDemices = null;
        if(ConnectedDevices!=null){
            FinalConnectedDemices = new IPAddressInfo[ConnectedDevices.length];
            for (int i = 0; i < ConnectedDevices.length; i++) {
                int pPort = Integer.parseInt(ConnectedDevicesPorts[i]);
                boolean pStatus = true;
                boolean pSticky = false;
                String pName = null;
                if(FixedIPs!=null)for (int k = 0; k < FixedIPs.size(); k++) {
                    // Matches on address alone and takes the first entry found, ignoring the
                    // stored port.
                    if(FixedIPs.get(k).Address.compareTo(ConnectedDevices[i])==0){
                        pStatus = FixedIPs.get(k).Status;
                        pSticky = true;
                        pName = FixedIPs.get(k).Name;
                        break;
                    }
                }
                FinalConnectedDemices[i] = new IPAddressInfo(pName, ConnectedDevices[i], pPort, pStatus, pSticky);
            }
        }
        return FinalConnectedDemices;
    }
    public void UpdateSettingsData(){           //loading saved settings
        if(contextM==null) return;
        // Reads un-prefixed key names, and the ports key defaults to the single entry "-1".
        SharedPreferences sharedPref = contextM.getSharedPreferences(prefID, Context.MODE_PRIVATE);
        try {
            String str = sharedPref.getString("fixed_ip_addresses", null);
            String str2 = sharedPref.getString("fixed_ip_names", null);
            String str3 = sharedPref.getString("fixed_ip_ports", "-1");

            // When either list is missing, the current FixedIPs are written out instead of
            // parsing.
            if(str==null || str2==null){      //in case of no data in settings don't keep trying to load them
                SaveSettingsData();
            }else {
                ArrayList<String> Items = new ArrayList<>();
                String[] strArr = str.split(Pattern.quote("$"));
                for (int i = 0; i < strArr.length; i++) Items.add(strArr[i]);
                ArrayList<String> Items2 = new ArrayList<>();
                String[] strArr2 = str2.split(Pattern.quote("$"));
                for (int i = 0; i < strArr2.length; i++) Items2.add(strArr2[i]);
                ArrayList<String> Items3 = new ArrayList<>();
                String[] strArr3 = str3.split(Pattern.quote("$"));
                for (int i = 0; i < strArr3.length; i++) Items3.add(strArr3[i]);

                // Addresses and names are paired by index, so their counts must match; otherwise
                // the stored data is overwritten.
                if(Items.size() == Items2.size()){
                    for (int i = 0; i < Items.size(); i++) {
                        // Each address needs a port entry at the same index. A missing or
                        // non-numeric entry throws and ends in the catch. Entries are appended
                        // without clearing FixedIPs first and start with Status false and Sticky
                        // true.
                        if(Items.get(i)!=null) FixedIPs.add(new IPAddressInfo(Items2.get(i), Items.get(i), Integer.parseInt(Items3.get(i)), false, true));
                    }
                    IPAddressInfo[] ConnectedDevices = new IPAddressInfo[FixedIPs.size()];
                    ConnectedDevices = FixedIPs.toArray(ConnectedDevices);
                    NotifyConnectedDevicesChanged(ConnectedDevices);

                }else{      //in case of wrong data in settings reset them
                    SaveSettingsData();
                }
            }
        }catch(Exception ex){      // in case of wrong data in settings reset them
            // Any parse failure clears the stored keys and returns, skipping the notifications
            // below.
            ClearSettingsData();
            return;
        }
        // Sends growing prefixes of the favourites: with three entries, lists of 1, 2 and 3
        // devices are sent in turn.
        ArrayList<IPAddressInfo> DiscoveredDevices = new ArrayList<>();
        if(FixedIPs.size()>0){
            for(int i=0;i<FixedIPs.size();i++){
                DiscoveredDevices.add(FixedIPs.get(i));
                IPAddressInfo[] ConnectedDevices = new IPAddressInfo[DiscoveredDevices.size()];
                ConnectedDevices = DiscoveredDevices.toArray(ConnectedDevices);
                NotifyConnectedDevicesChanged(ConnectedDevices);
            }
        }
    }
    /**
     * Flattens the devices into parallel address and port arrays for the broadcast. The receiver
     * then rebuilds them from FixedIPs, while the direct path hands the original objects to the
     * listener. A null list sends null extras.
     */
    private void NotifyConnectedDevicesChanged(IPAddressInfo[] ConnectedDevices){
        String[] Value = null;
        String[] Ports = null;
        if(ConnectedDevices!=null) {
            Value = new String[ConnectedDevices.length];
            Ports = new String[ConnectedDevices.length];
            for (int i = 0; i < ConnectedDevices.length; i++) {
                Value[i] = ConnectedDevices[i].Address;
                Ports[i] = String.valueOf(ConnectedDevices[i].Port);
            }
        }
        if(contextM!=null){
            Intent intent = new Intent("notifyConnectedDevicesChanged");
            intent.putExtra("Value", Value);
            intent.putExtra("Port", Ports);
            LocalBroadcastManager.getInstance(contextM).sendBroadcast(intent);
        }else{
            if(listener!=null) listener.onConnectedDevicesChanged(ConnectedDevices);
        }
    }
    /**
     * Same flattening as NotifyConnectedDevicesChanged, but it raises onConnectedDevicesDone.
     */
    private void NotifyConnectedDevicesDone(IPAddressInfo[] ConnectedDevices){
        String[] Value = null;
        String[] Ports = null;
        if(ConnectedDevices!=null){
            Value = new String[ConnectedDevices.length];
            Ports = new String[ConnectedDevices.length];
            for (int i = 0; i < ConnectedDevices.length; i++) {
                Value[i] = ConnectedDevices[i].Address;
                Ports[i] = String.valueOf(ConnectedDevices[i].Port);
            }
        }
        if(contextM!=null){
            Intent intent = new Intent("notifyConnectedDevicesDone");
            intent.putExtra("Value", Value);
            intent.putExtra("Port", Ports);
            LocalBroadcastManager.getInstance(contextM).sendBroadcast(intent);
        }else{
            if(listener!=null) listener.onConnectedDevicesDone(ConnectedDevices);
        }
    }
    private void NotifySearchProgress(int Value){
        if(contextM!=null){
            Intent intent = new Intent("notifySearchProgress");
            intent.putExtra("Value", Value);
            LocalBroadcastManager.getInstance(contextM).sendBroadcast(intent);
        }else{
            if(listener!=null) listener.onSearchProgress(Value);
        }
    }
    /**
     * A null array makes the scan use PingDeep. Otherwise each port is tried in order, and the
     * first port is also given to the UDP helper.
     */
    public void SetSpecificDevicesPorts(int[] Ports){
        specificDevicePort = Ports;
        if(specificDevicePort!=null && specificDevicePort.length>0) discUDP.SetPort(Ports[0]);
    }
    /**
     * Needs a non-null port array from SetSpecificDevicesPorts, because AddFixedIPAddress reads
     * its length.
     */
    public void AddAddress(String IP){
        AddFixedIPAddress(IP, specificDevicePort);
    }
    /**
     * Text is checked while typing with Utils.IsIPAddressTyping and again on Ok with
     * Utils.IsIPAddress. Only text that passes the second check is stored.
     */
    public void AddAddress(){
        if(contextM==null) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(contextM);
        builder.setTitle("IP Address");
        final EditText input = new EditText(contextM);
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Restricts keys to digits and dots.
        input.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s)
            {
                boolean res = Utils.IsIPAddressTyping(s.toString());
                // Shows a toast after every edit that fails the partial-address check.
                if(!res) Toast.makeText(contextM, "IP Address wrong", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String m_Text = input.getText().toString();
                boolean res = Utils.IsIPAddress(m_Text);
                if(res) AddFixedIPAddress(m_Text, specificDevicePort);
                else Toast.makeText(contextM, "Invalid IP Address", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
    /**
     * Adds one entry per port and skips address and port pairs already present. Ports {80, 8080}
     * with the address already stored on 80 add only the 8080 entry and save once.
     */
    private void AddFixedIPAddress(String IP, int[] iPort){        //adds the address to the list of devices which will be always available/showed
        for (int j = 0; j < iPort.length; j++) {
            boolean ProceedAdding = true;
            for (int i = 0; i < FixedIPs.size(); i++)
                if (FixedIPs.get(i).Address.compareTo(IP) == 0 && FixedIPs.get(i).Port == iPort[j])
                    ProceedAdding = false;

            if (ProceedAdding) {
                FixedIPs.add(new IPAddressInfo(null, IP, iPort[j], false, true));
                SaveSettingsData();
            }
        }
    }
    /**
     * Each call removes every entry sharing the head's address, so the loop shrinks the list until
     * it is empty and saves once per distinct address.
     */
    public void RemoveAllAddresses(){
        while (!FixedIPs.isEmpty()) RemoveFixedIPAddress(FixedIPs.get(0).Address);
    }
    /**
     * Asks for confirmation; on Yes the favourite is removed and LastIPs is broadcast again so the
     * receiver rebuilds it without that favourite's name and sticky flag.
     */
    public void RemoveAddress(String IP){
        if(contextM==null) return;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        RemoveFixedIPAddress(IP);
                        NotifyConnectedDevicesDone(LastIPs); break;     //re-send the last list so it is shown again with the updated favorites
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        new AlertDialog.Builder(contextM).setMessage("Remove '" + IP + "' from favorites.\n\nAre you sure?")
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }
    /**
     * Walks backwards so a removal does not shift entries still to be visited. Every port entry
     * for the address is dropped.
     */
    private void RemoveFixedIPAddress(String IP){        //remove the address from the list of devices which will be always available/showed
        for (int i = FixedIPs.size() - 1; i >= 0; i--) if(FixedIPs.get(i).Address.compareTo(IP) == 0) FixedIPs.remove(i);
        SaveSettingsData();
    }
    /**
     * Writing null for a key removes it in SharedPreferences; only the two prefixed keys are
     * touched.
     */
    public void ClearSettingsData(){        //clear saved settings for this device
        SharedPreferences sharedPref = contextM.getSharedPreferences(prefID, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(settingsID+"_fixed_ip_addresses", null);
        editor.putString(settingsID+"_fixed_ip_names", null);
        editor.apply();
    }
    /**
     * With an empty FixedIPs neither key is written, so earlier stored values remain.
     */
    public void SaveSettingsData(){     //save settings
        if(contextM==null) return;
        SharedPreferences sharedPref = contextM.getSharedPreferences(prefID, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();

        ArrayList<String> FixedIPAddresses = new ArrayList<>();
        if(FixedIPs!=null){
            for(int i=0;i<FixedIPs.size();i++) FixedIPAddresses.add(FixedIPs.get(i).Address);
        }
        if(FixedIPAddresses.size()>0){
            String OutVal = FixedIPAddresses.get(0);
            for(int i=1;i<FixedIPAddresses.size();i++) OutVal+=("$"+FixedIPAddresses.get(i));
            editor.putString(settingsID+"_fixed_ip_addresses", OutVal);
        }

        ArrayList<String> FixedIPNames = new ArrayList<>();
        if(FixedIPs!=null){
            for(int i=0;i<FixedIPs.size();i++){
                // A blank name is stored as " " because split drops trailing empty strings. Names
                // [null, "TV"] are saved as " $TV", which keeps the name count equal to the
                // address count checked when loading.
                String Value = " ";
                if(FixedIPs.get(i).Name!=null && !FixedIPs.get(i).Name.isEmpty()) Value = FixedIPs.get(i).Name;
                FixedIPNames.add(Value);
            }
        }
        if(FixedIPNames.size()>0){
            String OutVal = FixedIPNames.get(0);
            for(int i=1;i<FixedIPNames.size();i++) OutVal+=("$"+FixedIPNames.get(i));
            editor.putString(settingsID+"_fixed_ip_names", OutVal);
        }
        editor.apply();
    }

    /**
     * The name typed on Ok is applied through the private overload to every entry with this
     * address.
     */
    public void SetIPAddressName(final String IPAddress){
        if(contextM==null) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(contextM);
        builder.setTitle("Name");
        final EditText input = new EditText(contextM);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String m_Text = input.getText().toString();
                SetIPAddressName(IPAddress, m_Text);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
    /**
     * Null arguments do nothing. Every port entry of the address is renamed, then saved.
     */
    private void SetIPAddressName(String IP, String Name){
        if(IP==null || Name==null) return;
        for (int i = 0; i < FixedIPs.size(); i++) if(FixedIPs.get(i).Address.compareTo(IP) == 0) FixedIPs.get(i).Name = Name;
        SaveSettingsData();
    }
    /**
     * A null or empty result makes the local-IP receiver mark the searcher as disconnected.
     */
    public String GetLocalIPIPAddress(){
        return Utils.getIPAddress(true);
    }

    /**
     * The same value also sets the UDP helper's refresh.
     */
    public void SetSearchTimeout(int searchTimeout) {
        this.searchTimeout = searchTimeout;
        discUDP.SetRefresh(searchTimeout);
    }


    //search for IPs and devices in the whole range of the local network (for ex. from 192.168.1.1 to 192.168.1.255) using Ping function
    public IPAddressInfo[] GetConnectedIPAddresses(){
        // Stays -1 unless a port probe succeeds, then holds the port that answered.
        int cPort = -1;
        if(LocalIP==null || LocalIP.isEmpty()) return null;
        // Only a four-part address gives a /24 prefix; anything else returns null.
        String[] IPAddressSplit = Utils.SplitIPAddress(LocalIP);
        if(IPAddressSplit==null || IPAddressSplit.length!=4) return null;

        String ss = IPAddressSplit[0] + "." + IPAddressSplit[1] + "." + IPAddressSplit[2] + ".";
        int si = 1;
        int ei = 255;
        ArrayList<IPAddressInfo> ConnectedDevices = new ArrayList<>();


        // Announces the favourites as growing lists before any probing, so they show up at once.
        if(FixedIPs.size()>0){
            for(int i=0;i<FixedIPs.size();i++){
                ConnectedDevices.add(FixedIPs.get(i));
                IPAddressInfo[] ConnectedDevicesA = new IPAddressInfo[ConnectedDevices.size()];
                ConnectedDevicesA = ConnectedDevices.toArray(ConnectedDevicesA);
                NotifyConnectedDevicesChanged(ConnectedDevicesA);
            }
        }


        Utils.TimeSpan t1 = new Utils.TimeSpan();
        t1.Start();
        for (int k2=0;k2<=1;k2++){   //first pass checks only the fixed IPs, second pass checks the whole range
            boolean NotifyProgress = false;
            // Progress is reported only in the second pass, which visits every host.
            if(k2==1) NotifyProgress = true;
            for (int i = si; i <= ei; i++) {
                if(Interrupt) return null;      //stop discovery of devices because another discovery procedure was requested
                String ip = ss + i;

                if (NotifyProgress) NotifySearchProgress(i);
                boolean res = false;
                boolean dontCheckLater = false;


                // With searchTimeout 25, an unknown host gets 25 ms and a favourite or previously
                // found host gets 1000 ms. The same value is used for the sleep after the probe.
                int searchTimeoutM = searchTimeout;
                boolean foundFixedIP = false;
                IPAddressInfo FixedIP = null;
                if(FixedIPs.size()>0) {
                    for (int k = 0; k < FixedIPs.size(); k++) {
                        if (FixedIPs.get(k) != null)
                            if (ip.compareTo(FixedIPs.get(k).Address) == 0) {
                                FixedIP = FixedIPs.get(k);
                                // Favourites are already in ConnectedDevices, so this keeps a
                                // reachable favourite from being added a second time.
                                dontCheckLater = true;
                                searchTimeoutM = 1000;
                                foundFixedIP = true;
                                break;
                            }
                    }
                }

                if(DiscoveredIPs!=null)for (int k=0;k<DiscoveredIPs.size();k++) {
                    if(ip.compareTo(DiscoveredIPs.get(k).Address)==0){
                        searchTimeoutM = 1000;
                        break;
                    }
                }




                boolean CheckPing = false;
                if(k2==0){      //first search will check only the fixed or the pre-configured IPs
                    if(foundFixedIP){
                        CheckPing = true;
                    }
                }else if(k2==1){     //second search will check all of them
                    CheckPing = true;
                }
                if(CheckPing){
                    if (specificDevicePort != null) {
                        res = false;
                        for (int k = 0; k < specificDevicePort.length; k++) {
                            res = Pinger.Ping(ip, specificDevicePort[k], searchTimeoutM);
                            if (res) {
                                cPort = specificDevicePort[k];
                                break;
                            }
                        }
                    } else {
                        // The plain probe is passed 1 rather than searchTimeoutM.
                        res = Pinger.PingDeep(ip, 1);
                    }
                }



                // FixedIP is the same object held in FixedIPs and ConnectedDevices, so the new
                // Status is seen through both, and the receiver reads it when rebuilding the list.
                if(FixedIP!=null) {
                    FixedIP.Status = res;
                    NotifyConnectedDevicesChanged(ConnectedDevices.toArray(new IPAddressInfo[ConnectedDevices.size()]));
                }

                    if(res && !dontCheckLater) {
                            ConnectedDevices.add(new IPAddressInfo(null, ip, cPort, true, false));
                            NotifyConnectedDevicesChanged(ConnectedDevices.toArray(new IPAddressInfo[ConnectedDevices.size()]));
                    }


                // Sleeps only after a probe, so the first pass pauses only on favourites, while
                // the second pauses on all 255 hosts.
                if(CheckPing)try {       //wait before next ping attempt, to save CPU time
                        Thread.sleep(searchTimeoutM);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        t1.Stop();

        // An entry checked and found null or Sticky is removed before the favourites are
        // re-inserted below.
        if(ConnectedDevices.size()>0){
            for(int i=0;i<ConnectedDevices.size();i++){
                boolean pFound = false;
                if(ConnectedDevices.get(i)!=null){
                    if(ConnectedDevices.get(i).Sticky) {
                        pFound = true;
                    }
                }else pFound = true;
                if(pFound){
                    ConnectedDevices.remove(i);
                }
            }

            if(FixedIPs.size()>0){
                // Walking j backwards and inserting at index 0 keeps FixedIPs order: with [A, B],
                // B goes in first and A lands before it.
                for (int j=FixedIPs.size()-1;j>=0;j--){
                    for (int i=0;i<ConnectedDevices.size();i++) {
                        // Entries matching a favourite on both address and port hand their Status
                        // to it and are dropped.
                        if(ConnectedDevices.get(i).Address.compareTo(FixedIPs.get(j).Address) == 0 && ConnectedDevices.get(i).Port == FixedIPs.get(j).Port) {
                            FixedIPs.get(j).Status = ConnectedDevices.get(i).Status;
                            ConnectedDevices.remove(i);
                        }
                    }
                    ConnectedDevices.add(0, FixedIPs.get(j));       //fixed IPs are always showed on top of the list
                }
            }
            // The returned list becomes the reference for the longer timeouts in the next pass.
            DiscoveredIPs = ConnectedDevices;

            IPAddressInfo[] ConnectedDevicesA = new IPAddressInfo[ConnectedDevices.size()];
            ConnectedDevicesA = ConnectedDevices.toArray(ConnectedDevicesA);
            return ConnectedDevicesA;
        }else{
            // Reached only when no favourites exist and no host answered.
            connectionTimeoutCount++;
            if(connectionTimeoutCount< connectionTimeoutCountMax){
                IPAddressInfo[] ConnectedDevicesA = new IPAddressInfo[DiscoveredIPs.size()];
                ConnectedDevicesA = DiscoveredIPs.toArray(ConnectedDevicesA);
                return ConnectedDevicesA;
            }else connectionTimeoutCount = 0;
            DiscoveredIPs = ConnectedDevices;
        }
        return null;
    }

    //returns the devices found by the UDP discovery
    public IPAddressInfo[] GetConnectedIPAddressesDiscovery(){
        // Copies the helper's address list with its single port and Status true. Names and sticky
        // flags are added later by the receiver.
        if(LocalIP==null || LocalIP.isEmpty()) return null;
        if(discUDP!=null){
            ArrayList<IPAddressInfo> ConnectedDevices = new ArrayList<>();
            for(int i=0;i< discUDP.IPs.size();i++){
                ConnectedDevices.add(new IPAddressInfo(null, discUDP.IPs.get(i), discUDP.port, true, false));
            }
            DiscoveredIPs = ConnectedDevices;
            IPAddressInfo[] ConnectedDevicesA = new IPAddressInfo[ConnectedDevices.size()];
            ConnectedDevicesA = ConnectedDevices.toArray(ConnectedDevicesA);
            NotifyConnectedDevicesChanged(ConnectedDevicesA);

            return ConnectedDevicesA;
        }
        return null;
    }

    public void UpdateConnection(){     //update the list of connected devices
        // Interrupt is set only by Close, or by a request made while UpdateOnce is already set and
        // a search is running. A first request, or one made while idle, just sets UpdateOnce for
        // the next cycle of run.
        if (UpdateOnce) Interrupt = isSeaching;       //interrupt current search so a new one can start
        else Interrupt = false;

        // While this stays true, an interrupted pass makes run start the next search without its
        // sleep.
        UpdateOnce = true;
    }

    //search result is delivered through onConnectedDevicesDone
    @Override
    public void run() {
        // Read again every cycle, and its broadcast updates Connected through the receiver.
        LocalIP = GetLocalIPIPAddress();
        if(contextM!=null){
            Intent intent = new Intent("notifyLocalIPChanged");
            intent.putExtra("Value", LocalIP);
            LocalBroadcastManager.getInstance(contextM).sendBroadcast(intent);
        }else{
            if(listener!=null) listener.onLocalIPChanged(new IPAddressInfo(null, LocalIP, -1, true, false));
        }

        // Called every cycle while UDP discovery is on, before any search.
        if(IsDiscoveryUDP) discUDP.CheckAvailable();


        // Becomes true only when a pass was interrupted while UpdateOnce was set, which skips the
        // sleep.
        boolean GoNext = false;
        // A pending Interrupt, such as the one set by Close, skips searching for this cycle.
        if(!Interrupt) {
            if (isAutoSearch || UpdateOnce){
                isSeaching = true;
                if(!IsDiscoveryUDP)LastIPs = GetConnectedIPAddresses();     //for search devices using Ping function
                else LastIPs = GetConnectedIPAddressesDiscovery();      //for search devices using UDP discovery
                isSeaching = false;

                // Sent even when the pass returned null.
                NotifyConnectedDevicesDone(LastIPs);
                // UpdateOnce is cleared only after an uninterrupted pass, so an interrupted
                // request is retried on the next cycle.
                if(!Interrupt) UpdateOnce = false;
                else {
                    // Close sets Interrupt without setting UpdateOnce, so GoNext stays false and
                    // the normal sleep follows.
                    if (!UpdateOnce) GoNext = false;
                    else GoNext = true;
                }
                // Cleared so the next cycle is free to search.
                Interrupt = false;
            }
        }

        if(!GoNext) {
            try {
                if(isAutoSearch) Thread.sleep(10000);     //wait 10 seconds before next auto search, 2 seconds otherwise
                else Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Each cycle ends by starting a fresh thread on this same object instead of looping, so
        // passes run one after another, each on a new thread, and the thread that ran this pass
        // ends here. After Close none is started.
        if(!Closed) new Thread(this).start();
    }
}
