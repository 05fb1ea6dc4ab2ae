/*
 * Gives the app's screens a handle on the PLC connection held by the bound ConnectionPLCService.
 * ServiceConn takes the service from the inherited deviceConServ field and its ConnectionPLC, and
 * INIDeviceConServ installs a relay so the service's events reach the single
 * ConnectivityPLCListener. Most editing methods forward straight to plcCon and do nothing while it
 * is null. GetInputAddresses and GetOutputAddresses instead go through plcConServ without a check,
 * and AddAutoCategory goes through the service after confirming the bind.
 */
package com.quameno.plc;

import android.content.Context;
import android.content.Intent;

import com.quameno.network.ConnectivityDevice;

import java.util.ArrayList;

public class ConnectivityPLC extends ConnectivityDevice {
    /**
     * Null until ServiceConn succeeds; each method that checks it does nothing while it stays
     * null.
     */
    protected ConnectionPLC plcCon;
    private ConnectionPLCService  plcConServ;
    private ConnectivityPLCListener listenerPLC;

    /**
     * Pushes the current input and output lists to the new listener at once, so a screen that
     * registers after the tags are loaded still gets them. Passing null only clears the reference.
     */
    public void SetListener(ConnectivityPLCListener listenerPLC) {
        this.listenerPLC = listenerPLC;

        if (plcCon != null && this.listenerPLC != null) {
            this.listenerPLC.onInputsUpdated(plcCon.GetIntputAddresses());
            this.listenerPLC.onOutputsUpdated(plcCon.GetOutputAddresses());
        }
    }

    public ConnectivityPLC(Context context, int[] ports){
        super(context, ports);
    }

    @Override
    /**
     *  Links the bound monitoring service and its PLC connection to this object.
     * */
    protected void ServiceConn()
    {
        // An exception from either cast or from reading deviceCon is caught and ignored, leaving
        // plcCon unchanged. Because plcConServ is assigned first, it may already hold the new
        // value when that happens.
        try {
            plcConServ = (ConnectionPLCService) deviceConServ;
            plcCon = (ConnectionPLC) plcConServ.deviceCon;
        }
        catch (Exception exception)
        {}
    }

    @Override
    protected Class<?> GetServiceClass(){
        return ConnectionPLCService.class;
    }

    @Override
    protected void INIDeviceConServ() {
        super.INIDeviceConServ();

        if (plcCon != null) {
            // Each relay event checks listenerPLC at the moment it fires, so the listener may be
            // set before or after this runs. onRead and onWrite are turned into full input and
            // output list updates.
            plcConServ.SetListener(new ConnectionPLCService.PLCConnectionServiceListener() {

                @Override
                public void onRead() {
                    if (listenerPLC != null)
                        listenerPLC.onInputsUpdated(plcCon.GetIntputAddresses());
                }

                @Override
                public void onWrite() {
                    if (listenerPLC != null)
                        listenerPLC.onOutputsUpdated(plcCon.GetOutputAddresses());
                }

                @Override
                public void onIOLoaded(ArrayList<PLCTag> importInputs, ArrayList<PLCTag> importOutputs) {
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

            // The project may have loaded its tags before this listener was set (a project found
            // at bind time), so the current lists are pushed at once.
            if (listenerPLC != null) {
                listenerPLC.onInputsUpdated(plcCon.GetIntputAddresses());
                listenerPLC.onOutputsUpdated(plcCon.GetOutputAddresses());
            }
        }
    }

    /**
     * Reads through the service's plcCon rather than this object's field, with no null check, so
     * the service must be linked first.
     */
    public ArrayList<PLCTag> GetInputAddresses(){
        return plcConServ.plcCon.GetIntputAddresses();
    }

    public ArrayList<PLCTag> GetOutputAddresses(){
        return plcConServ.plcCon.GetOutputAddresses();
    }

    public void MoveIOs(PLCTag[] tagsIOs, int toType){
        if (plcCon != null)
            plcCon.MoveIOs(tagsIOs, toType);
    }

    /**
     * Unlike the two-argument form, this also calls startService for ConnectionPLCService, even
     * when plcCon is null. If the service is already running, Android only delivers a new start
     * command to it.
     */
    public void MoveIOs(PLCTag[] tagsManual, int from, int type){
        if (plcCon != null)
            plcCon.MoveIOs(tagsManual, from, type);

        contextM.startService(new Intent(contextM, ConnectionPLCService.class));
    }

    public void AddInput(){
        if (plcCon != null)
            plcCon.AddInputAddress();
    }

    public void AddInput(Context context){
        if (plcCon != null)
            plcCon.AddInputAddress(context);
    }

    /**
     * Calls the same EditAddress(int, int) as EditOutputAddress, so input and output edits are not
     * told apart here.
     */
    public void EditInputAddress(int tagindex, int tagmode){
        if (plcCon != null)
            plcCon.EditAddress(tagindex, tagmode);
    }

    public void EditInputAddress(PLCTag addressInput, int tagmode){
        if (plcCon != null)
            plcCon.EditAddress(addressInput, tagmode);
    }

    // ioType: 0 saves the inputs, 1 saves the outputs
    public void SaveIOs(ArrayList<PLCTag> addresses, int ioType){
        // Any other ioType is ignored.
        if (plcCon != null) {
            if (ioType == 0)
                plcCon.SaveInputs(addresses);
            else if (ioType == 1)
                plcCon.SaveOutputs(addresses);
        }
    }

    public void AddOutput(){
        if (plcCon != null)
            plcCon.AddOutputAddress();
    }

    public void AddOutput(Context context){
        if (plcCon != null)
            plcCon.AddOutputAddress(context);
    }

    public void EditOutputAddress(int tagindex, int tagmode){
        if (plcCon != null)
            plcCon.EditAddress(tagindex, tagmode);
    }

    /**
     * Always passes 1 as the second argument to SetOutputValue.
     */
    public void SetOutputValue(PLCTag addressOutput){
        if (plcCon != null)
            plcCon.SetOutputValue(addressOutput, 1);
    }

    public void SetInputAddresses(ArrayList<PLCTag> addresses, boolean initCon){
        if (plcCon != null){
            // UpdateIOsData runs after every replacement of the list, whatever the value of
            // initCon.
            plcCon.SetInputAddresses(addresses, initCon);
            plcCon.UpdateIOsData();
        }
    }

    public void SetOutputAddresses(ArrayList<PLCTag> addresses, boolean initCon){
        if (plcCon != null){
            plcCon.SetOutputAddresses(addresses, initCon);
            plcCon.UpdateIOsData();
        }
    }


    public void ClearInputs(){
        if (plcCon != null){
            plcCon.ClearInputs();
        }
    }

    public void ClearOutputs(){
        if (plcCon != null){
            plcCon.ClearOutputs();
        }
    }

    @Override
    public void RemoveDevice() {
        // Both tag lists are cleared before the base class removes the device.
        ClearInputs();
        ClearOutputs();

        super.RemoveDevice();
    }

    public void SetPLC(String name, ConnectionPLC.PLCType plcType, String ip, String password){
        if (plcCon != null){
            // The parameter order differs from this method's: ip comes before plcType.
            plcCon.SetDevice(name, ip, plcType, password);
        }
    }

    public void AddAutoCategory(int index) {
        // Checks the bind flag and the inherited deviceConServ, but then calls through plcConServ,
        // which ServiceConn set from that same field.
        if (deviceConnectionServiceBound){
            if (deviceConServ != null){
                plcConServ.AddAutoCategory(index);
            }
        }
    }

    /**
     * Listener interface class to manage the event monitoring of the device.
     */
    public interface ConnectivityPLCListener {
        void onIOLoaded(ArrayList<PLCTag> importInputs, ArrayList<PLCTag> importOutputs);
        void onInputsUpdated(ArrayList<PLCTag> addresses);
        void onOutputsUpdated(ArrayList<PLCTag> addresses);
        void onImportUpdated(ArrayList<PLCTag> addresses);
        void onCategoryUpdated();
    }
}
