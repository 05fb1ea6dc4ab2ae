/*
 * Connects one PLC connection object to the app's screen fragments and to an optional outside
 * listener. Events from the connection come in through two listeners registered in INI and go out
 * to whichever fragments are set and to listenerPLC. User actions come in through the listeners
 * that each Set...Frag method installs, and they call back into connPLC. connPLC.ConnStatus is
 * shared state: the project selection and removal paths write its fields, call UpdateConnection,
 * and then push the status to listenerPLC. Fragment references start null and are checked before
 * use, so the setters can run in any order, but connPLC must exist before SetListener or any
 * fragment callback runs.
 */
package com.quameno.s7plcdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.quameno.managers.ProjectManagerBase;
import com.quameno.network.Connectivity;
import com.quameno.network.ConnectivityDevice;
import com.quameno.plc.ConnectionPLC;
import com.quameno.plc.ConnectionPLCService;
import com.quameno.plc.ConnectivityPLC;
import com.quameno.plc.IOs;
import com.quameno.plc.PLCTag;
import com.quameno.plc.Projects;
import com.quameno.utils.Utils;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Throughout this class, direction code 0 means the input tag list and 1 means the output tag
 * list, as passed to HomeFrag.updateTags/updateTagsExistence, SaveIOs and AddAutoCategory.
 */
public class ProjectManagerPLC extends ProjectManagerBase
{
    //---------------- device ------------------------------------------------------------------------------------------------
    public ConnectivityPLC connPLC;
    //---------------- views ------------------------------------------------------------------------
    public Connectivity ConnFrag;
    public IOs ImportFrag;
    public IOs InputsFrag;
    public IOs OutputsFrag;
    public Drawing DrawingFrag;
    public Projects ProjectsFrag;
    public Home HomeFrag;
    /**
     * The new listener at once gets the current ConnStatus, so it starts in step with the
     * connection; this throws if connPLC has not been created yet.
     */
    public void SetListener(ProjectManagerPLCListener Listener){this.listenerPLC=Listener;this.listenerPLC.onConnectionChanged(connPLC.ConnStatus);}
    public ProjectManagerPLCListener GetListenerPLC(){return this.listenerPLC;}
    /**
     * May be null; every call site checks it before use.
     */
    private ProjectManagerPLCListener listenerPLC;
    public interface ProjectManagerPLCListener
    {
        void onProjectAdded(String SettingsID,ArrayList<PLCTag> IOs);
        void onInputsUpdated(ArrayList<PLCTag> tags);
        void onOutputsUpdated(ArrayList<PLCTag> tags);
        void onProjectsLoaded(ArrayList<Projects.ProjectData> projects);
        void onConnectionChanged(Connectivity.ConnectivityStatus status);
    }
    public ProjectManagerPLC(Context context){super(context);}
    @Override
    protected void INI(final Context context)
    {
        super.INI(context);
        PREFERENCE_ID ="S7PLCDroidPreferences";
        // The initial search port list is {102}; UpdateSettingsData at the end of INI sets the
        // same port again along with the stored timeout.
        connPLC =new ConnectivityPLC(context,new int[]{102});
        // Device-level events (connect result, search progress, status changes, errors, shutdown);
        // the second SetListener call below takes the tag-level listener type.
        connPLC.SetListener(new ConnectivityDevice.ConnectivityDeviceListener()
        {
            @Override
            public void onConnected(boolean success,String projectID)
            {
                if(!success && projectID!=null && projectID.contains("PUT/GET") && ProjectsFrag!=null)
                    ProjectsFrag.UpdateSelectedProjectStatus(success,true);
            }
            @Override
            public void onSearchProgress(int percentage){if(ConnFrag!=null)ConnFrag.UpdateProgressBar(percentage);}
            @Override
            public void onLastProjectFound(String projectID)
            {
                if(ProjectsFrag!=null)
                    ProjectsFrag.SelectProject(projectID);
            }
            @Override
            public void onDataChanged(Connectivity.ConnectivityStatus NewStatus)
            {
                // Both status callbacks read connPLC.ConnStatus rather than the status argument;
                // only this one passes true to UpdateControls and refreshes the selected project's
                // status.
                if(listenerPLC!=null)
                    listenerPLC.onConnectionChanged(connPLC.ConnStatus);
                if(ConnFrag!=null)
                    ConnFrag.UpdateControls(connPLC.ConnStatus,true);
                if(ProjectsFrag!=null)
                {
                    // When connected, the lock flag sent is false; when disconnected, the
                    // project's own isLocked is kept; disconnected with no selected project
                    // changes nothing.
                    if(connPLC.ConnStatus.ConnectedDevice)
                        ProjectsFrag.UpdateSelectedProjectStatus(connPLC.ConnStatus.ConnectedDevice,false);
                    else if(ProjectsFrag.SelectedProject!=null)
                        ProjectsFrag.UpdateSelectedProjectStatus(connPLC.ConnStatus.ConnectedDevice,ProjectsFrag.SelectedProject.isLocked);
                }
            }
            @Override
            public void onDataUpdated(Connectivity.ConnectivityStatus CurrentStatus)
            {
                if(listenerPLC!=null)
                    listenerPLC.onConnectionChanged(connPLC.ConnStatus);
                if(ConnFrag!=null)
                    ConnFrag.UpdateControls(connPLC.ConnStatus,false);
            }
            @Override
            public void onError(String msg, int errorID, final boolean isConnected)
            {
                // Only error IDs 10 to 13 reach the status line, once it is set. Any other ID is
                // dropped without notice.
                if(ConnFrag==null)return;
                if(errorID==10)
                    ConnFrag.SetStatusMsg(msg);
                else if(errorID==11)
                    ConnFrag.SetStatusMsg(msg);
                else if(errorID==12)
                    ConnFrag.SetStatusMsg(msg);
                else if(errorID==13)
                    ConnFrag.SetStatusMsg(msg);
            }
            @Override
            public void onClosing()
            {
                // Ends the app's own process, then calls System.exit with status 1, so the closing
                // event shuts the whole app down rather than just the connection.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
            @Override
            public void onClosed(){if(listener!=null)listener.onClosed();}
        });
        // Tag-level events: loaded, updated and imported input/output lists and category changes.
        connPLC.SetListener(new ConnectivityPLC.ConnectivityPLCListener()
        {
            @Override
            public void onIOLoaded(ArrayList<PLCTag> inputAddresses, ArrayList<PLCTag> outputAddresses)
            {
                if(HomeFrag!=null)
                {
                    // Marks which tags still exist on the home screen, with inputs under code 0
                    // and outputs under code 1.
                    HomeFrag.updateTagsExistence(inputAddresses,0);
                    HomeFrag.updateTagsExistence(outputAddresses,1);
                }
            }
            // The views are refreshed first, then the outside listener, then the current project
            // is re-saved from the new tag list.
            @Override
            public void onInputsUpdated(ArrayList<PLCTag> tags){UpdateInputFrag(tags);if(listenerPLC!=null)listenerPLC.onInputsUpdated(tags);if(ProjectsFrag!=null)ProjectsFrag.UpdateCurrentProject();}
            @Override
            public void onOutputsUpdated(ArrayList<PLCTag> tags){UpdateOutputFrag(tags);if(listenerPLC!=null)listenerPLC.onOutputsUpdated(tags);if(ProjectsFrag!=null)ProjectsFrag.UpdateCurrentProject();}
            @Override
            public void onImportUpdated(ArrayList<PLCTag> tags){UpdateImportFrag(tags);}
            @Override
            public void onCategoryUpdated()
            {
                // A category change fetches the full lists again from connPLC, because the
                // callback carries no data.
                if(InputsFrag!=null)
                {
                    InputsFrag.UpdateView(connPLC.GetInputAddresses());
                    InputsFrag.UpdateCategoryItems();
                }
                if(OutputsFrag!=null)
                {
                    OutputsFrag.UpdateView(connPLC.GetOutputAddresses());
                    OutputsFrag.UpdateCategoryItems();
                }
            }
        });
        // Starts with no PLC addresses, so nothing is searched until a project is selected.
        connPLC.RemoveAllAddresses();
        UpdateSettingsData();
    }
    /**
     * Returns null when no projects fragment has been set, as well as when that fragment has no
     * selection.
     */
    public Projects.ProjectData GetSelectedProject()
    {
        if(ProjectsFrag!=null)return ProjectsFrag.SelectedProject;
        else return null;
    }
    public void SetHomeFrag(Home homeFrag)
    {
        this.HomeFrag=homeFrag;
        HomeFrag.SetListener(new Home.HomeListener()
        {
            @Override
            public void onViewCreated(View v){}
            @Override
            public void onTestPressed(){}
            // Finds the first output tag whose ID matches, so input tags are never written from
            // the home screen. A BIT tag only gets its local value set, and a null value is
            // ignored. Any other type sends the tag's present value through SetOutputValue and
            // ignores the value argument. For example, a BIT output with ID "Q1" and value true is
            // only updated locally here.
            @Override
            public void onTagUpdated(String ID, Object value)
            {
                if(connPLC!=null)
                {
                    ArrayList<PLCTag> outputs=connPLC.GetOutputAddresses();
                    for(int i=0;i<outputs.size();i++)
                    {
                        if(outputs.get(i).ID.equals(ID))
                        {
                            if(outputs.get(i).dataType== Utils.DataType.BIT)
                            {
                                if(value!=null)
                                    outputs.get(i).SetValue(value);
                            }
                            else connPLC.SetOutputValue(outputs.get(i));
                            break;
                        }
                    }
                }
            }
        });
    }
    public void SetProjectsFrag(Projects projectFrag)
    {
        this.ProjectsFrag=projectFrag;
        // Context and preference ID are set before RetrieveProjects at the end of this method, so
        // that call runs with them in place.
        ProjectsFrag.contextM=contextM;
        ProjectsFrag.SetPrefID(PREFERENCE_ID);
        ProjectsFrag.SetListener(new Projects.ProjectsListener()
        {
            @Override
            public void onProjectSelected(Projects.ProjectData Project)
            {
                SelectProject(Project);
            }
            @Override
            public void onProjectsLoaded(ArrayList<Projects.ProjectData> projects)
            {
                if(listenerPLC!=null)
                    listenerPLC.onProjectsLoaded(projects);
            }
            @Override
            public void onProjectAdded(Projects.ProjectData project,ArrayList<PLCTag> projectIOs)
            {
                // If the added project has the same settings ID the connection currently holds, it
                // is selected again so the connection picks up its new data.
                if(listenerPLC!=null && project!=null)
                    listenerPLC.onProjectAdded(project.GetSettingsID(),projectIOs);
                if(project!=null && connPLC!=null && connPLC.ConnStatus!=null && connPLC.ConnStatus.ProjectSettingsID!=null)
                {
                    if(connPLC.ConnStatus.ProjectSettingsID.equals(project.GetSettingsID()))
                        SelectProject(project);
                }
            }
            @Override
            public void onImportedTags(ArrayList<PLCTag> tags)
            {
                // An import replaces the tag set: outputs are cleared, the imported tags become
                // the inputs (flag true), and the connection is refreshed.
                if(connPLC!=null)
                {
                    connPLC.ClearOutputs();
                    connPLC.SetInputAddresses(tags,true);
                    connPLC.Refresh();}
            }
            @Override
            public void onRemoveProject(String SettingsID, String ProjectName, ArrayList<Projects.ProjectData> Projects,boolean deleteTags)
            {
                // The project's stored settings are always cleared; the device teardown below runs
                // only when deleteTags is true.
                ConnectionPLC.ClearSettingsData(contextM,PREFERENCE_ID,ProjectName,true);
                if(deleteTags)
                {
                    connPLC.RemoveDevice();
                    if(HomeFrag!=null)
                        HomeFrag.SetEnable(false);
                    if(InputsFrag!=null)
                        InputsFrag.SetEnable(false);
                    if(OutputsFrag!=null)
                        OutputsFrag.SetEnable(false);
                    // The status is marked disconnected and the device IP list is cleared before
                    // UpdateConnection, so the connection and the listener both see the removed
                    // state.
                    connPLC.ConnStatus.ConnectedDevice=false;
                    connPLC.ConnStatus.DevicesIP=null;
                    connPLC.UpdateConnection();
                    if(listenerPLC!=null)
                        listenerPLC.onConnectionChanged(connPLC.ConnStatus);
                    if(HomeFrag!=null)
                    {
                        HomeFrag.ClearView();
                        // The home screen's stored settings for this project are cleared only when
                        // a home fragment exists.
                        Home.ClearSettingsData(contextM,PREFERENCE_ID,SettingsID);
                    }
                }
            }
            @Override
            public void onEditProject(Projects.ProjectData project)
            {
            }
            @Override
            public void onViewCreated(View v){}
        });
        ProjectsFrag.RetrieveProjects();
    }
    /**
     * Handles three cases. A project with an IP enables the views and points the connection at
     * that single PLC. A project with a null IP only enables the views. A null project stops the
     * device and disables everything.
     */
    private void SelectProject(Projects.ProjectData Project)
    {
        if(Project!=null)
        {
            if(HomeFrag!=null)
                HomeFrag.SetEnable(true);
            if(InputsFrag!=null)
                InputsFrag.SetEnable(true);
            if(OutputsFrag!=null)
                OutputsFrag.SetEnable(true);
            if(Project.plcIPAddress!=null)
            {
                if(HomeFrag!=null)
                    HomeFrag.SetSettingsID(PREFERENCE_ID,Project.GetSettingsID());
                // Clears the old project's addresses, so the connection targets only this
                // project's PLC.
                connPLC.RemoveAllAddresses();
                if(connPLC.ConnStatus!=null)
                {
                    String ProjectSettingsID=connPLC.ConnStatus.ProjectSettingsID;
                    String PLCTagsSettingsID=Project.GetSettingsID();
                }
                // If ConnStatus is null, the addresses stay empty and the new PLC is never
                // configured.
                if(connPLC.ConnStatus!=null)
                {
                    connPLC.AddAddress(Project.plcIPAddress);
                    connPLC.SetPLC(Project.plcName,Project.plcType,Project.plcIPAddress,Project.plcPass);
                    // Tag storage uses GetPLCTagsSettingsID, while ConnStatus.ProjectSettingsID
                    // uses GetSettingsID; onProjectAdded compares against the latter.
                    connPLC.SetSettingsID(PREFERENCE_ID,Project.GetPLCTagsSettingsID());
                    connPLC.ConnStatus.DeviceIPConnected=Project.plcIPAddress;
                    // Marks the project as not yet connected, with DeviceIPConnected already set,
                    // so views show it as disconnected until the connection reports back.
                    connPLC.ConnStatus.ConnectedDevice=false;
                    connPLC.ConnStatus.ProjectSettingsID=Project.GetSettingsID();
                    connPLC.ConnStatus.DevicesIP=null;
                    connPLC.UpdateConnection();
                    if(listenerPLC!=null)
                        listenerPLC.onConnectionChanged(connPLC.ConnStatus);
                }
            }
        }
        else
        {
            // Null selection: the addresses are dropped and the device is stopped before the
            // status is reset.
            connPLC.RemoveAllAddresses();
            connPLC.StopDevice();
            if(HomeFrag!=null)
                HomeFrag.SetEnable(false);
            if(InputsFrag!=null)
                InputsFrag.SetEnable(false);
            if(OutputsFrag!=null)
                OutputsFrag.SetEnable(false);
            if(connPLC.ConnStatus!=null)
            {
                connPLC.ConnStatus.ConnectedDevice=false;
                connPLC.ConnStatus.DevicesIP=null;
            }
            connPLC.UpdateConnection();
            if(listenerPLC!=null)
                listenerPLC.onConnectionChanged(connPLC.ConnStatus);
        }
    }
    public void SetConnectivityFrag(Connectivity connectivityFrag)
    {
        this.ConnFrag =connectivityFrag;
        // Of these callbacks, only onUpdateConnection does anything; the device add, remove,
        // modify and select callbacks are empty.
        connectivityFrag.SetListener(new Connectivity.ConnectivityListener()
        {
            @Override
            public void onUpdateConnection(){connPLC.UpdateConnection();}
            public void onAddDevice(String projectID){}
            public void onRemoveDevice(String projectID){}
            public void onModify(String projectID){}
            public void onDeviceSelected(String projectID, String projectName, int projectType, String Password){}
        });
    }
    public void SetInputsFrag(IOs InputsFrag)
    {
        this.InputsFrag=InputsFrag;
        InputsFrag.SetListener(new IOs.IOsListener()
        {
            @Override
            public void onAddIO(int position){connPLC.AddInput();}
            @Override
            public void onMoveIOs(PLCTag[] tags, int type)
            {
                // The inputs fragment passes 0 then 1 and the outputs fragment passes 1 then 0;
                // the type argument from the fragment is not used on either side.
                connPLC.MoveIOs(tags,0,1);
                if(HomeFrag!=null)
                    HomeFrag.updateTagsExistence(connPLC.GetInputAddresses(),0);
                if(ProjectsFrag!=null)
                    ProjectsFrag.UpdateCurrentProject();
            }
            @Override
            public void onDataUpdated(PLCTag Updatedtag){}
            @Override
            public void onEditIO(int index, int category){connPLC.EditInputAddress(index,category);}
            @Override
            public void onEditIO(PLCTag tag, int type){connPLC.EditInputAddress(tag,type);}
            @Override
            public void onRemoveIO(ArrayList<PLCTag> ios)
            {
                // The list passed in replaces the stored inputs (flag false), and the home screen
                // rechecks which of those tags exist.
                connPLC.SetInputAddresses(ios,false);
                if(HomeFrag!=null)
                    HomeFrag.updateTagsExistence(ios,0);
                if(ProjectsFrag!=null)
                    ProjectsFrag.UpdateCurrentProject();
            }
            @Override
            public void onSaveIO(ArrayList<PLCTag> ios){if(ProjectsFrag!=null)ProjectsFrag.UpdateCurrentProject();connPLC.SaveIOs(ios,0);}
            @Override
            public void onAddtoHMI(PLCTag[] tags){if(HomeFrag!=null)for(int i=0;i<tags.length;i++)HomeFrag.addTag(tags[i]);}
            @Override
            public void onConfigAutoCat()
            {
                // Auto-categorising acts on the input list (code 0).
                connPLC.AddAutoCategory(0);
            }
        });
    }
    public void SetOutputsFrag(IOs OutputsFrag)
    {
        this.OutputsFrag=OutputsFrag;
        OutputsFrag.SetListener(new IOs.IOsListener()
        {
            @Override
            public void onAddIO(int position){connPLC.AddOutput();}
            @Override
            public void onMoveIOs(PLCTag[] tags, int type)
            {
                connPLC.MoveIOs(tags,1,0);
                if(HomeFrag!=null)
                    HomeFrag.updateTagsExistence(connPLC.GetOutputAddresses(),1);
                if(ProjectsFrag!=null)
                    ProjectsFrag.UpdateCurrentProject();
            }
            @Override
            public void onEditIO(int index, int category){connPLC.EditOutputAddress(index,category);}
            @Override
            public void onEditIO(PLCTag tag, int type){connPLC.EditInputAddress(tag,type);}
            @Override
            public void onRemoveIO(ArrayList<PLCTag> ios)
            {
                connPLC.SetOutputAddresses(ios,false);
                if(HomeFrag!=null)
                    HomeFrag.updateTagsExistence(ios,1);
                if(ProjectsFrag!=null)
                    ProjectsFrag.UpdateCurrentProject();
            }
            @Override
            public void onSaveIO(ArrayList<PLCTag> ios){connPLC.SaveIOs(ios,1);if(ProjectsFrag!=null)ProjectsFrag.UpdateCurrentProject();}
            // Unlike the inputs fragment, an edited output tag is written to the PLC at once.
            @Override
            public void onDataUpdated(PLCTag Updatedtag){connPLC.SetOutputValue(Updatedtag);}
            @Override
            public void onAddtoHMI(PLCTag[] tags){if(HomeFrag!=null)for(int i=0;i<tags.length;i++)HomeFrag.addTag(tags[i]);}
            @Override
            public void onConfigAutoCat() {connPLC.AddAutoCategory(1);}
        });
    }
    public void SetImportFrag(IOs ImportFrag)
    {
        this.ImportFrag=ImportFrag;
        this.ImportFrag.SetListener(new IOs.IOsListener()
        {
            @Override
            public void onAddIO(int position){}
            @Override
            public void onDataUpdated(PLCTag Updatedtag){}
            @Override
            public void onEditIO(int index, int category){}
            @Override
            public void onEditIO(PLCTag tag, int type){}
            @Override
            public void onRemoveIO(ArrayList<PLCTag> ios){}
            @Override
            public void onSaveIO(ArrayList<PLCTag> ios){}
            @Override
            public void onMoveIOs(PLCTag[] tags, int type){connPLC.MoveIOs(tags,-1,type);}
            @Override
            public void onAddtoHMI(PLCTag[] tags){}
            @Override
            public void onConfigAutoCat() {}
        });
    }
    /**
     * Input data goes to the inputs view and to the home screen under code 0.
     */
    public void UpdateInputFrag(ArrayList<PLCTag> inputAddresses)
    {
        if(InputsFrag!=null)
            InputsFrag.UpdateView(inputAddresses);
        if(HomeFrag!=null)
            HomeFrag.updateTags(inputAddresses,0);
    }
    /**
     * Output data goes to the outputs view and to the home screen under code 1.
     */
    public void UpdateOutputFrag(ArrayList<PLCTag> outputAddresses)
    {
        if(OutputsFrag!=null)
            OutputsFrag.UpdateView(outputAddresses);
        if(HomeFrag!=null)
            HomeFrag.updateTags(outputAddresses,1);
    }
    public void UpdateImportFrag(ArrayList<PLCTag> importedAddresses)
    {
        if(ImportFrag!=null)
            ImportFrag.UpdateView(importedAddresses);
    }
    //-------------General Methods-------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void Close(boolean exit)
    {
        // ExitFinal is set to true when the background service is not running, when there is no
        // status, or when no device is connected; this method never sets it back to false.
        if(!Utils.isServiceRunning(contextM, ConnectionPLCService.class))ExitFinal=true;
        if(connPLC!=null)
        {
            if(connPLC.ConnStatus==null)ExitFinal=true;
            else if(!connPLC.ConnStatus.ConnectedDevice)ExitFinal=true;
            // Once ExitFinal is true, a request to stay in the background is turned into a full
            // exit.
            if(ExitFinal)exit=true;
            connPLC.Close(exit);
            // For example, with the service running, a device connected and Close(false),
            // connPLC.Close(false) runs and the user is told the app keeps running.
            if(exit==false)Toast.makeText(contextM, "Application is still running in background.", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void UpdateSettingsData()
    {
        SharedPreferences Prefs= PreferenceManager.getDefaultSharedPreferences(contextM);
        // The timeout is read as a string under "plc_conn_timeout", with "50" as the default, and
        // parsed with Utils.GetNumber.
        String ConnectionTimeout=Prefs.getString("plc_conn_timeout", "50");
        String ConnectionPorts="102";
        // Pattern.quote makes split treat the comma literally; the fixed "102" gives one element,
        // so the port array is {102}.
        String[] PortsTemp=ConnectionPorts.split(Pattern.quote(","));
        int[] PortsNumber=new int[PortsTemp.length];
        for(int i=0;i<PortsTemp.length;i++)PortsNumber[i]= Utils.GetNumber(PortsTemp[i]);
        connPLC.SetConnectionSearchTimeout(Utils.GetNumber(ConnectionTimeout));
        connPLC.SetConnectionSearchPorts(PortsNumber);
    }
    /**
     * Notification control is passed on to the connection; nothing happens when connPLC is null.
     */
    public void ShowNotification()
    {
        if(connPLC!=null)
            connPLC.ShowNotification();
    }
    public void HideNotification()
    {
        if(connPLC!=null)
            connPLC.HideNotification();
    }
}
