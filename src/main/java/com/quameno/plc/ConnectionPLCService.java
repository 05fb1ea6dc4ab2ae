/*
 * Runs a PLC-specific version of the base device service: it builds a ConnectionPLC as the device
 * connection, keeps a typed reference to it, and relays that connection's events to a single
 * registered PLCConnectionServiceListener. CreateConn must run before INIDeviceCon, because the
 * relay is installed only when plcCon is already set, and AddAutoCategory calls plcCon without a
 * check. The activity class it reports to the base class is MainActivityNav.
 */
package com.quameno.plc;

import com.quameno.network.ConnectionDeviceService;
import com.quameno.s7plcdroid.MainActivityNav;

import java.util.ArrayList;

public class ConnectionPLCService extends ConnectionDeviceService{
    private PLCConnectionServiceListener listenerPLC;
    /**
     * Same object as the inherited deviceCon, cast once here so PLC-only calls need no cast.
     */
    public ConnectionPLC plcCon;

    /**
     * The listener is read each time an event fires, so replacing or clearing it takes effect
     * without reinstalling the connection listener.
     */
    public void SetListener(PLCConnectionServiceListener listenerPLC) {
        this.listenerPLC = listenerPLC;
    }
    public PLCConnectionServiceListener GetListenerPLC() {
        return listenerPLC;
    }

    @Override
    protected Class<?> GetPendingActivityClass(){
        return MainActivityNav.class;
    }

    @Override
    protected void CreateConn() {
        deviceCon = new ConnectionPLC(ConnectionPLCService.this, prefID, settingsID);
        plcCon = (ConnectionPLC) deviceCon;
    }

    @Override
    protected void INIDeviceCon() {
        super.INIDeviceCon();

        if (plcCon != null) {
            // Read and write events are passed on as onInputsUpdated and onOutputsUpdated,
            // carrying the connection's current lists, not as onRead or onWrite. The other events
            // are forwarded unchanged with their arguments.
            plcCon.SetListener(new ConnectionPLC.PLCConnectionListener() {
                @Override
                public void onRead() {
                    if (listenerPLC != null && plcCon != null)
                        listenerPLC.onInputsUpdated(plcCon.GetIntputAddresses());
                }

                @Override
                public void onWrite() {
                    if (listenerPLC != null && plcCon != null)
                        listenerPLC.onOutputsUpdated(plcCon.GetOutputAddresses());
                }

                @Override
                public void onIOLoaded(ArrayList<PLCTag> importInputs,
                                       ArrayList<PLCTag> importOutputs) {
                    if (listenerPLC != null)
                        listenerPLC.onIOLoaded(importInputs, importOutputs);
                }

                @Override
                public void onInputsUpdated(ArrayList<PLCTag> addresses) {
                    if (listenerPLC != null)
                        listenerPLC.onInputsUpdated(addresses);
                }

                @Override
                public void onOutputsUpdated(ArrayList<PLCTag> addresses) {
                    if (listenerPLC != null)
                        listenerPLC.onOutputsUpdated(addresses);
                }

                @Override
                public void onImportUpdated(ArrayList<PLCTag> addresses) {
                    if (listenerPLC != null)
                        listenerPLC.onImportUpdated(addresses);
                }

                @Override
                public void onCategoryUpdated() {
                    if (listenerPLC != null)
                        listenerPLC.onCategoryUpdated();
                }
            });
        }
    }

    /**
     * There is no null check here, so calling this before CreateConn has run throws
     * NullPointerException.
     */
    public void AddAutoCategory(int index){
        plcCon.AddAutoCategory(index);
    }

    /**
     * Listener interface class to manage the event monitoring of the device.
     */
    public interface PLCConnectionServiceListener {
        void onRead();

        void onWrite();

        void onIOLoaded(ArrayList<PLCTag> importInputs, ArrayList<PLCTag> importOutputs);

        void onInputsUpdated(ArrayList<PLCTag> addresses);

        void onOutputsUpdated(ArrayList<PLCTag> addresses);

        void onImportUpdated(ArrayList<PLCTag> addresses);

        void onCategoryUpdated();
    }
}
