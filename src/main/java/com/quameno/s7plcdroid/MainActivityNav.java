/*
 * Builds the main window: a toolbar with a drawer toggle, a drawer list whose entries switch
 * screens or start other activities, and seven screen fragments added once to one container. A
 * ProjectManagerPLC is created here, given this activity as both listener types and handed each
 * screen. Navigation only shows one fragment and hides the rest, then rebuilds the options menu,
 * which each visible screen extends with its own group. Back walks from drawer to home screen to
 * closing, and the notification is hidden while the activity is resumed and shown when it stops
 * without finishing.
 */
package com.quameno.s7plcdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quameno.managers.ProjectManagerBase;
import com.quameno.network.ActivityConnectionDeviceStatus;
import com.quameno.network.Connectivity;
import com.quameno.plc.ActivityPLCHelp;
import com.quameno.plc.IOs;
import com.quameno.plc.PLCTag;
import com.quameno.plc.Projects;
import com.quameno.utils.ActivityAbout;
import com.quameno.utils.ActivityStartup;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The launcher: a navigation drawer over the screens, all joined through one ProjectManagerPLC.
 */
public class MainActivityNav extends AppCompatActivity implements ProjectManagerPLC.ProjectManagerPLCListener, ProjectManagerBase.ProjectManagerListener
{
    /**
     * Index in SCREENS is at once the drawer position, the index in screens and the fragment tag;
     * ITEMS follow SCREENS in the drawer, so their positions start at SCREENS.length.
     */
    static final String[] SCREENS={"HMI","Projects","Connection","Inputs","Outputs","Import","Graphs"};
    static final String[] ITEMS={"Connection history","Help","About","Exit"};
    public ProjectManagerPLC pm;
    public Home home;
    public Projects projects;
    public Connectivity connectivity;
    public IOs inputs,outputs,imports;
    public Drawing drawing;
    public Fragment[] screens;
    /**
     * Index of the screen now shown; 0 is the home screen.
     */
    public int current=0;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    /**
     * When a startup screen button is pressed, opens the help activity at that button's page with
     * sliding off, started from the startup activity with request code 1000 plus the button index.
     */
    private BroadcastReceiver startupReceiver=new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int i=ActivityStartup.GetButtonPressed_ButtonIndex(intent);
            ActivityStartup.GetInstance().startActivityForResult(new Intent(context,ActivityPLCHelp.class).putExtra("startupIndex",i).putExtra("enableSlide",false),1000+i);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_nav);
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer=(DrawerLayout)findViewById(R.id.drawer_layout);
        toggle=new ActionBarDrawerToggle(this,drawer,toolbar,android.R.string.ok,android.R.string.cancel);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // The drawer list is SCREENS then ITEMS, which is the order OnNavItem decodes.
        ArrayList<String> items=new ArrayList<>(Arrays.asList(SCREENS));
        items.addAll(Arrays.asList(ITEMS));
        ListView nav=(ListView)findViewById(R.id.nav_list);
        nav.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,items));
        nav.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){OnNavItem(position);}
        });
        // Each screen is added once and then only shown or hidden, so its views and mode survive.
        home=Home.newInstance();
        projects=Projects.newInstance();
        connectivity=Connectivity.newInstance(null);
        inputs=IOs.newInstance();inputs.SetMode(0);
        outputs=IOs.newInstance();outputs.SetMode(1);
        imports=IOs.newInstance();imports.SetMode(2);
        drawing=new Drawing();
        screens=new Fragment[]{home,projects,connectivity,inputs,outputs,imports,drawing};
        // The screens get their context and preference store here, before their views are made;
        // the manager drives their views only once the service is bound, after this start.
        pm=new ProjectManagerPLC(this);
        // The casts pick the SetListener overload for each listener interface, so both are
        // registered.
        pm.SetListener((ProjectManagerPLC.ProjectManagerPLCListener)this);
        pm.SetListener((ProjectManagerBase.ProjectManagerListener)this);
        pm.SetHomeFrag(home);
        pm.SetProjectsFrag(projects);
        pm.SetConnectivityFrag(connectivity);
        pm.SetInputsFrag(inputs);
        pm.SetOutputsFrag(outputs);
        pm.SetImportFrag(imports);
        pm.DrawingFrag=drawing;
        FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
        // The first screen stays visible and all others are added hidden.
        for(int i=0;i<screens.length;i++)
        {
            ft.add(R.id.content_frame,screens[i],SCREENS[i]);
            if(i>0)ft.hide(screens[i]);
        }
        ft.commit();
        setTitle(SCREENS[0]);
        LocalBroadcastManager.getInstance(this).registerReceiver(startupReceiver,new IntentFilter(ActivityStartup.ACTIVITY_STARTUP_BROADCAST_BUTTON_PRESSED));
        // The startup activity is opened unless the get-started preference is stored as false; an
        // absent key counts as true.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ActivityStartup.ACTIVITY_STARTUP_GETSTARTED,true))
            startActivity(new Intent(this,ActivityStartup.class).putExtra("icon",R.mipmap.ic_launcher)
                    .putStringArrayListExtra("taskItems",new ArrayList<>(Arrays.asList("Permit PUT/GET access on the PLC"))));
    }

    /**
     * Closes the drawer, then maps positions: 0 to 6 show a screen, 7 opens the connection
     * history, 8 help with sliding on, 9 About, and any later position (Exit) closes the manager
     * with true and finishes.
     */
    public void OnNavItem(int position)
    {
        drawer.closeDrawer(GravityCompat.START);
        if(position<SCREENS.length)ShowScreen(position);
        else if(position==SCREENS.length)startActivity(new Intent(this,ActivityConnectionDeviceStatus.class));
        else if(position==SCREENS.length+1)startActivity(new Intent(this,ActivityPLCHelp.class).putExtra("startupIndex",0).putExtra("enableSlide",true));
        else if(position==SCREENS.length+2)startActivity(new Intent(this,ActivityAbout.class).putExtra("type",0).putExtra("icon",R.mipmap.ic_launcher)
                .putExtra("withAttributions",true).putExtra("withThanks",true));
        else{pm.Close(true);finish();}
    }

    /**
     * commitNow applies the show and hide before the menu is rebuilt, so only the newly visible
     * fragment adds its menu group.
     */
    public void ShowScreen(int index)
    {
        current=index;
        FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
        for(int i=0;i<screens.length;i++)
        {
            if(i==index)ft.show(screens[i]);
            else ft.hide(screens[i]);
        }
        ft.commitNow();
        setTitle(SCREENS[index]);
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Every group starts hidden; the visible fragment turns its own group back on in its
        // onCreateOptionsMenu, while the connection group is decided here from current.
        getMenuInflater().inflate(R.menu.main_nav,menu);
        menu.setGroupVisible(R.id.menu_grp_hmi,false);
        menu.setGroupVisible(R.id.menu_grp_proj,false);
        menu.setGroupVisible(R.id.menu_grp_ios,false);
        menu.setGroupVisible(R.id.menu_grp_conn,current==2);
        menu.setGroupVisible(R.id.menu_grp_drawing,false);
        menu.findItem(R.id.app_bar_search).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Lets the drawer toggle consume the toolbar's navigation button first.
        if(toggle.onOptionsItemSelected(item))return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        // The Excel picker is started from this activity, so its result is handed on here.
        if(requestCode==Projects.IMPORT_FILE_SELECT_CODE)projects.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Keys other than Back go to the home screen only while it is shown; an unconsumed key
        // falls through to the default handling.
        if(current==0 && keyCode!=KeyEvent.KEYCODE_BACK && home.onKeyDown(keyCode,event))return true;
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer first, then returns any other screen to home, and only on
        // home passes Back to the home screen and closes the manager with false before finishing.
        if(drawer.isDrawerOpen(GravityCompat.START))drawer.closeDrawer(GravityCompat.START);
        else if(current!=0)ShowScreen(0);
        else
        {
            home.onKeyDown(KeyEvent.KEYCODE_BACK,null);
            pm.Close(false);
            finish();
        }
    }

    /**
     * The notification is hidden while the activity is in front.
     */
    @Override
    protected void onResume(){super.onResume();pm.HideNotification();}

    @Override
    protected void onStop()
    {
        super.onStop();
        // A stop caused by finishing shows no notification; any other stop shows it.
        if(!isFinishing())pm.ShowNotification();
    }

    @Override
    protected void onDestroy()
    {
        // Unregistered before super so no startup broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(startupReceiver);
        super.onDestroy();
    }

    @Override
    public void onConnectionChanged(Connectivity.ConnectivityStatus status)
    {
        // Null when there is no status or device address; otherwise "Connected: " or "Not
        // connected: " followed by the address.
        String subtitle=status==null||status.DeviceIPConnected==null?null:(status.ConnectedDevice?"Connected: ":"Not connected: ")+status.DeviceIPConnected;
        // Status updates come every cycle; the menu is rebuilt only when the state shown changes,
        // as a rebuild resets the screens' search and category filter.
        if(getSupportActionBar()!=null && TextUtils.equals(subtitle,getSupportActionBar().getSubtitle()))return;
        if(getSupportActionBar()!=null)
            getSupportActionBar().setSubtitle(subtitle);
        supportInvalidateOptionsMenu();
    }
    @Override
    public void onProjectAdded(String SettingsID, ArrayList<PLCTag> IOs){}
    @Override
    public void onInputsUpdated(ArrayList<PLCTag> tags){}
    @Override
    public void onOutputsUpdated(ArrayList<PLCTag> tags){}
    @Override
    public void onProjectsLoaded(ArrayList<Projects.ProjectData> projects){}
    @Override
    public void onUpdated(){}
    /**
     * The manager reporting it has closed ends this activity too.
     */
    @Override
    public void onClosed(){finish();}
}
