/*
 * Gives a screen one object for reaching a long-running device connection. It starts and binds
 * ConnectionDeviceService, drives a ConnectionSearcher that scans the network, and merges both
 * sources into one ConnectivityStatus that it reports through a single ConnectivityDeviceListener.
 * ConnStatus and deviceCon come from the service in onServiceConnected, so methods that read them,
 * such as UpdateConnectivity and SetDevice, expect that bind to have completed. A search ends by
 * sending its addresses to the device connection for filtering, and the answer comes back in
 * onFilterIPs. Close either leaves the service running for later clients or stops it entirely.
 */
package com.quameno.network;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quameno.network.ConnectionDevice.DeviceIPsStatus;
import com.quameno.network.ConnectionSearcher.ConnectionSearcherListener;
import com.quameno.network.ConnectionSearcher.IPAddressInfo;
import com.quameno.utils.Utils;

import java.util.ArrayList;

public class ConnectivityDevice {
    /**
     * Shared status object. From onServiceConnected on it is the same object the service holds in
     * its ConnStatus, so changes made here are seen by the service. It stays null until that bind
     * completes.
     */
    public Connectivity.ConnectivityStatus ConnStatus;
    /**
     * Set by Close(true) and never cleared. onServiceConnected checks it, so a bind that completes
     * after a forced close shuts the service down instead of wiring up listeners.
     */
    private boolean isForceClose = false;
    protected ConnectionDeviceService deviceConServ;
    protected ConnectionDevice deviceCon;

    protected Context contextM;
    protected boolean deviceConnectionServiceBound = false;
    private ConnectionSearcher connSearcher;
    /**
     * Last full address list from the searcher, kept so onFilterIPs can copy the service's
     * classification onto it.
     */
    private IPAddressInfo[] UnfilteredIPAddresses;
    private String prefID = null;
    private String settingsID = null;
    private ConnectivityDeviceListener listener;
    /**
     * deviceCon is set only in onServiceConnected, just before ConnStatus is taken from the
     * service. A listener attached after the bind is therefore told the last project ID at once,
     * rather than waiting for the next change.
     */
    public void SetListener(ConnectivityDeviceListener l){
        listener = l;
        if(deviceCon != null && listener != null){
            listener.onLastProjectFound(ConnStatus.ProjectSettingsID);
        }
    }
    public interface ConnectivityDeviceListener {
        void onSearchProgress(int Progress);
        void onLastProjectFound(String projectID);
        void onConnected(boolean Connected, String ConnectionInfoMsg);
        void onError(String ErrorMsg, int ErrorMsgCode, boolean isError);
        void onClosing();
        void onClosed();
        void onDataUpdated(Connectivity.ConnectivityStatus ConnStatus);
        void onDataChanged(Connectivity.ConnectivityStatus ConnStatus);
    }
    /**
     * The service is started and bound first, then the searcher is set up for manual searches over
     * the given ports. Its list and local-IP callbacks change ConnStatus only once the bind has
     * supplied it.
     */
    public ConnectivityDevice(Context c, int[] ports){
        contextM = c;
        StartService();
        connSearcher = new ConnectionSearcher(contextM);
        connSearcher.isAutoSearch = false;
        connSearcher.SetSpecificDevicesPorts(ports);
        connSearcher.SetSearchTimeout(25);
        connSearcher.SetListener(new ConnectionSearcherListener() {
            @Override
            public void onSearchProgress(int Progress) {
                if (listener != null) {
                    listener.onSearchProgress(Progress);
                }
            }

            @Override
            public void onLocalIPChanged(IPAddressInfo LocalIP) {
                UpdateLocalIP(LocalIP, true);
            }

            @Override
            public void onConnectedDevicesChanged(IPAddressInfo[] ConnectdDevices) {
                // Each reported device starts disabled until the service's filter result enables
                // it. Unreachable devices get fixed status text and no extra info; reachable ones
                // get an empty string in place of null info.
                if (ConnectdDevices != null && ConnectdDevices.length > 0) {
                    for (int i = 0; i < ConnectdDevices.length; i++) {
                        ConnectdDevices[i].enabled = false;
                        if (ConnectdDevices[i].Status) {
                            if (ConnectdDevices[i].AdditionalInfo == null) {
                                ConnectdDevices[i].AdditionalInfo = "";
                            }
                        } else {
                            ConnectdDevices[i].AdditionalInfo = "";
                            ConnectdDevices[i].StatusStr = "Not Reachable";
                        }
                    }
                    // A list shorter than the one already shown is ignored, so a search still in
                    // progress cannot shrink the display. With 4 addresses shown, a report of 3 is
                    // dropped and a report of 5 replaces them.
                    if (ConnStatus == null || ConnStatus.DevicesIP == null || ConnectdDevices.length >= ConnStatus.DevicesIP.length) {
                        UpdateDeviceIPs(ConnectdDevices, true);
                    }
                } else if (ConnStatus != null) {
                    UpdateDeviceIPs(ConnectdDevices, true);
                }
            }

            @Override
            public void onConnectedDevicesDone(IPAddressInfo[] UnfilteredIPAddresses) {
                // The full list is kept for onFilterIPs and every entry is disabled. Its addresses
                // go to the device connection for filtering only when bound; otherwise this search
                // gets no filter result.
                ConnectivityDevice.this.UnfilteredIPAddresses = UnfilteredIPAddresses;
                if (UnfilteredIPAddresses != null) {
                    String[] filterIPs = new String[UnfilteredIPAddresses.length];
                    for (int i = 0; i < UnfilteredIPAddresses.length; i++) {
                        filterIPs[i] = UnfilteredIPAddresses[i].Address;
                        UnfilteredIPAddresses[i].enabled = false;
                    }
                    if (deviceCon != null) {
                        deviceCon.FilterDevicesIP(filterIPs);
                    }
                }
            }
        });
    }
    public void SetDiscoveryUDP(boolean isDiscoveryUDP){
        if(connSearcher != null){
            connSearcher.SetDiscoveryUDP(isDiscoveryUDP);
        }
    }
    private void StartService(){
        StartService(null, null);
    }
    /**
     * startService runs only when the service is not already running, which makes it a started
     * service that keeps running after this object unbinds. bindService then connects
     * mServiceConnection. A failure in either call is ignored and leaves the object unbound.
     */
    private void StartService(String PrefID, String SettingsID){
        Intent i = new Intent(contextM, GetServiceClass());
        if (CheckService() == false) {
            try {
                if(contextM != null) {
                    contextM.startService(i);
                }
            } catch (Exception e) {
            }
        }
        try {
            if(contextM != null) {
                contextM.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE); //Binds a connection to our service
            }
        } catch (Exception e) {
        }
        if(SettingsID != null) {
            i.putExtra("PrefID", PrefID);
            i.putExtra("SettingsID", SettingsID);
        }
    }
    protected boolean CheckService() {
        return Utils.isServiceRunning(contextM, GetServiceClass());
    }
    protected Class<?> GetServiceClass(){
        return ConnectionDeviceService.class;
    }
    /**
     * The IDs are stored for a bind that is still pending, and are pushed to the service at once
     * if it is already bound. The searcher receives them in either case.
     */
    public void SetSettingsID(String PrefID, String SettingsID){
        prefID = PrefID;
        settingsID = SettingsID;
        if(connSearcher != null){
            connSearcher.SetSettingsID(PrefID, SettingsID);
        }
        if(deviceConnectionServiceBound && deviceConServ != null){
            deviceConServ.SetSettingsID(PrefID, SettingsID);
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Clears the bound flag. onClosed fires only on the forced-close path, so a normal Close
        // reports nothing here.
        public void onServiceDisconnected(ComponentName name) {
            deviceConnectionServiceBound = false;
            if (isForceClose && listener != null) {
                listener.onClosed();
            }
        }

        // The binder is cast to ConnectionDeviceService.ServiceBinder, so binding to a service
        // that returns another binder type throws a ClassCastException here.
        public void onServiceConnected(ComponentName name, IBinder service) {
            deviceConnectionServiceBound = true;
            ConnectionDeviceService.ServiceBinder mServiceBinder = ((ConnectionDeviceService.ServiceBinder) service);
            deviceConServ = mServiceBinder.getService(); //deviceConServ now holds a reference to the bound service
            // Returning early here leaves the bound flag set while ConnStatus and the service
            // listener stay unset.
            if (deviceConServ == null) {
                return;
            }
            deviceCon = deviceConServ.deviceCon;
            if (deviceCon == null) {
                return;
            }
            deviceCon.contextActivity = contextM;
            // ServiceConn is an empty hook that subclasses can override. It runs after deviceCon
            // is known but before ConnStatus is taken from the service.
            ServiceConn();
            ConnStatus = deviceConServ.ConnStatus;
            // When the service was already connected before this bind, the connected address and
            // its info are copied in and onDataChanged fires, so a reopened screen shows the live
            // connection.
            if (deviceCon.Connected) {
                ConnStatus.DeviceIPConnected = deviceCon.GetIPAddress();
                if (deviceCon.IPStatus != null) {
                    ConnStatus.AdditionalInfo = deviceCon.IPStatus.AdditionalInfo;
                }
                UpdateConnectivity(true, true);
            }
            deviceConServ.hideNotification();
            deviceConServ.SetSettingsID(prefID, settingsID);
            if(listener != null) {
                listener.onLastProjectFound(ConnStatus.ProjectSettingsID);
            }
            // A forced close requested before the bind finished is carried out now, instead of
            // registering the listener.
            if (!isForceClose) {
                INIDeviceConServ();
            } else {
                CloseService();
            }
        }
    };
    protected void ServiceConn() {
    }
    /**
     * Routes service events to the listener, updating ConnStatus first wherever the event carries
     * state. Nothing is registered when the bind produced no device connection.
     */
    protected void INIDeviceConServ() {
        if (deviceCon != null) {
            deviceConServ.SetListener(new ConnectionDeviceService.DeviceConnectionServiceListener() {
                @Override
                public void onConnected(boolean Connected, String ConnectionInfoMsg) {
                    UpdateConnectivity(Connected, true);
                    if(listener != null) {
                        listener.onConnected(Connected, ConnectionInfoMsg);
                    }
                }

                @Override
                public void onFilterIPs(DeviceIPsStatus[] filteredIPs) {
                    // The search's final list, with what the classification found, replaces the
                    // list shown; onDataUpdated lets the screen drop the rows that are gone.
                    if (UnfilteredIPAddresses != null && filteredIPs != null) {
                        // Entries are matched by address. An entry with no match keeps the
                        // disabled state set in onConnectedDevicesDone.
                        for (IPAddressInfo ipA : UnfilteredIPAddresses) {
                            for (DeviceIPsStatus ipS : filteredIPs) {
                                if (ipA.Address.equals(ipS.IPAddress)) {
                                    ipA.AdditionalInfo = ipS.AdditionalInfo;
                                    ipA.StatusStr = ipS.statusStr;
                                    ipA.enabled = ipS.enabled;
                                }
                            }
                        }
                        UpdateDeviceIPs(UnfilteredIPAddresses, false);
                    }
                }

                @Override
                public void onLastProjectFound(String LatestProjectID) {
                    // The ID is stored in the status object shared with the service before the
                    // listener hears of it.
                    ConnStatus.ProjectSettingsID = LatestProjectID;
                    if(listener != null) {
                        listener.onLastProjectFound(LatestProjectID);
                    }
                }

                @Override
                public void onError(String ErrorMsg, int ErrorMsgCode, boolean isError) {
                    if(listener != null) {
                        listener.onError(ErrorMsg, ErrorMsgCode, isError);
                    }
                }

                @Override
                public void onClosing() {
                    if(listener != null) {
                        listener.onClosing();
                    }
                }
            });
        }
    }
    /**
     * A forced close sets isForceClose so that a bind arriving later also closes. A normal close
     * writes ConnStatus back to the service, which stays running, and expects the service to be
     * bound; it then unbinds.
     */
    public void Close(boolean ForceClose){
        connSearcher.Close();
        if(ForceClose) {
            isForceClose = true;
            CloseService();
        }else{
            deviceConServ.ConnStatus = ConnStatus;
            UnbindService();
        }
    }
    public void ShowNotification(){
        if(deviceConServ != null) {
            deviceConServ.showNotification();
        }
    }
    public void HideNotification(){
        if(deviceConServ != null) {
            deviceConServ.hideNotification();
        }
    }
    /**
     * Unbinds only while the bound flag is set. Only onServiceDisconnected clears that flag; an
     * unbind never calls it, so it is called here and a forced close reports onClosed.
     */
    private synchronized void UnbindService() {
        if (deviceConnectionServiceBound) {
            contextM.unbindService(mServiceConnection);
            mServiceConnection.onServiceDisconnected(null);
        }
    }
    /**
     * The steps run in order: close the device connection, hide the notification, stop the service
     * from both sides, then unbind. Since isForceClose is already set, the disconnect call inside
     * UnbindService reports onClosed.
     */
    private void CloseService(){
        if(deviceCon != null) {
            deviceCon.Close();
        }
        if(deviceConServ != null) {
            deviceConServ.hideNotification();
            deviceConServ.stopSelf();
        }
        contextM.stopService(new Intent(contextM, ConnectionDeviceService.class));
        UnbindService();
    }
    /**
     * The searcher owns the address list and the search settings; these methods only pass calls on
     * to it.
     */
    public void SetAddressName(String AddressName){
        connSearcher.SetIPAddressName(AddressName);
    }
    public void RemoveAddress(String IPAddress){
        connSearcher.RemoveAddress(IPAddress);
    }
    public void AddAddress(){
        connSearcher.AddAddress();
    }
    public void AddAddress(String IPAddress){
        connSearcher.AddAddress(IPAddress);
    }
    public void SetConnectionSearchPorts(int[] Ports){
        connSearcher.SetSpecificDevicesPorts(Ports);
    }
    public void SetConnectionSearchTimeout(int TimeoutInMillis){
        connSearcher.SetSearchTimeout(TimeoutInMillis);
    }
    public void RemoveAllAddresses(){
        connSearcher.RemoveAllAddresses();
    }
    public void Refresh(){
        if(deviceCon != null) {
            deviceCon.Refresh();
        }
    }
    /**
     * Reads the connected address and its extra info from the device connection, leaving both null
     * when not bound, then applies them through the public overload.
     */
    private void UpdateConnectivity(boolean Connected, boolean isDataChanged){
        String ipAddress = null;
        String additionalInfo = null;
        if(deviceCon != null){
            ipAddress = deviceCon.GetIPAddress();
            if(deviceCon.IPStatus != null) {
                additionalInfo = deviceCon.IPStatus.AdditionalInfo;
            }
        }
        UpdateConnectivity(Connected, ipAddress, additionalInfo, isDataChanged);
    }
    /**
     * Needs ConnStatus, which exists only after a bind. Connected with a null address clears
     * DeviceIPConnected but keeps the previous AdditionalInfo; disconnected clears only the
     * address. isDataChanged selects onDataChanged over onDataUpdated.
     */
    public void UpdateConnectivity(boolean Connected, String IPAddressConnected, String AdditionalInfo, boolean isDataChanged){
        ConnStatus.ConnectedDevice = Connected;
        if(ConnStatus.ConnectedDevice){
            if(IPAddressConnected != null){
                ConnStatus.DeviceIPConnected = IPAddressConnected;
                ConnStatus.AdditionalInfo = AdditionalInfo;
            }else{
                ConnStatus.DeviceIPConnected = null;
            }
            // The device name comes from the searcher and is looked up even when the address was
            // just cleared.
            ConnStatus.DeviceNameConnected = connSearcher.GetDeviceName(ConnStatus.DeviceIPConnected);
        }else{
            ConnStatus.DeviceIPConnected = null;
        }
        if(deviceConServ != null) {
            ConnStatus.DisconnectCount = deviceConServ.ConnStatus.DisconnectCount;
        }
        if(listener != null) {
            if (isDataChanged) {
                listener.onDataChanged(ConnStatus);
            }else{
                listener.onDataUpdated(ConnStatus);
            }
        }
    }
    /**
     * Before a bind ConnStatus is null, so the local address is dropped. Connected is true only
     * for a non-null, non-empty address; an empty Address gives Connected false.
     */
    private void UpdateLocalIP(IPAddressInfo LocalIP, boolean isDataChanged){
        if(ConnStatus != null) {
            ConnStatus.LocalIP = LocalIP != null ? LocalIP.Address : null;
            if (LocalIP != null) {
                if(ConnStatus.LocalIP != null) {
                    if (!ConnStatus.LocalIP.isEmpty()) {
                        ConnStatus.Connected = true;
                        ConnStatus.LocalIP = ConnStatus.LocalIP;
                    } else {
                        ConnStatus.Connected = false;
                    }
                }else{
                    ConnStatus.Connected = false;
                }
            } else {
                ConnStatus.Connected = false;
            }
            if(listener != null) {
                if (isDataChanged) {
                    listener.onDataChanged(ConnStatus);
                }else{
                    listener.onDataUpdated(ConnStatus);
                }
            }
        }
    }
    /**
     * Copies the list, then makes sure the connected device is present and marked reachable with
     * the current AdditionalInfo. With entries [A, B] and a connection to C, the result is [C, A,
     * B], with C added at the front using the connected port. An empty result is stored as null
     * rather than as an empty array.
     */
    private void UpdateDeviceIPs(IPAddressInfo[] ConnectedDevices, boolean isDataChanged){
        ArrayList<IPAddressInfo> listM = new ArrayList<IPAddressInfo>();
        if(ConnectedDevices != null){
            for(IPAddressInfo ipA : ConnectedDevices){
                listM.add(ipA);
            }
        }
        //Update device connected
        if(ConnStatus != null) {
            if (ConnStatus.ConnectedDevice && ConnStatus.DeviceIPConnected != null) {
                boolean missingIP = true;
                for (int i = 0; i < listM.size(); i++) {
                    if (listM.get(i).Address.compareTo(ConnStatus.DeviceIPConnected) == 0) {
                        listM.get(i).AdditionalInfo = ConnStatus.AdditionalInfo;
                        listM.get(i).Status = true;
                        missingIP = false;
                        break;
                    }
                }
                if(missingIP) {
                    IPAddressInfo ipA = new IPAddressInfo(ConnStatus.DeviceIPConnected, ConnStatus.DeviceIPPortConnected, true, false);
                    ipA.AdditionalInfo = ConnStatus.AdditionalInfo;
                    ipA.Status = true;
                    listM.add(0, ipA);
                }
            }
            IPAddressInfo[] ConnectdDevices2 = null;
            if(listM.size() > 0) {
                ConnectdDevices2 = listM.toArray(new IPAddressInfo[listM.size()]);
            }
            ConnStatus.DevicesIP = ConnectdDevices2;
            if(listener != null) {
                if (isDataChanged) {
                    listener.onDataChanged(ConnStatus);
                } else {
                    listener.onDataUpdated(ConnStatus);
                }
            }
        }
    }
    /**
     * Builds entries from bare addresses with port -1 and adds the connected address at the front
     * when it is missing. Unlike the other overload, it needs ConnStatus to be non-null and always
     * reports onDataUpdated.
     */
    private void UpdateDeviceIPs(String[] DeviceIP){
        ArrayList<IPAddressInfo> listM = new ArrayList<IPAddressInfo>();
        if(DeviceIP != null){
            for(String ipA : DeviceIP){
                listM.add(new IPAddressInfo(ipA, -1, true, false));
            }
        }
        //Update device connected
        if(ConnStatus.ConnectedDevice && ConnStatus.DeviceIPConnected != null) {
            boolean missingIP = true;
            for(int i = 0; i < listM.size(); i++){
                if(listM.get(i).Address.compareTo(ConnStatus.DeviceIPConnected)==0) {
                    missingIP = false;
                    break;
                }
            }
            if(missingIP){
                listM.add(0, new IPAddressInfo(ConnStatus.DeviceIPConnected, ConnStatus.DeviceIPPortConnected, true, false));
            }
        }
        IPAddressInfo[] ConnectdDevices2 = null;
        if(listM.size() > 0) {
            ConnectdDevices2 = listM.toArray(new IPAddressInfo[listM.size()]);
        }
        ConnStatus.DevicesIP = ConnectdDevices2;
        if(listener != null) {
            listener.onDataUpdated(ConnStatus);
        }
    }
    public void RemoveDevice(){
        StopDevice();
    }
    /**
     * Does nothing before a bind; otherwise it removes the device and clears the last project ID
     * in the service's status.
     */
    public void StopDevice(){
        if(deviceCon != null) {
            deviceCon.RemoveDevice();
            deviceConServ.ConnStatus.ProjectSettingsID = null;
        }
    }
    /**
     * Needs a completed bind, since deviceCon is null until then.
     */
    public void SetDevice(String Name, String IPAddress, String Password){
        deviceCon.SetDevice(Name, IPAddress, Password, false);
    }
    public void UpdateConnection(){
        connSearcher.UpdateConnection();
    }
    public void ResetCounters(){
        if(deviceConServ != null) {
            deviceConServ.ResetCounters();
        }
    }
}
