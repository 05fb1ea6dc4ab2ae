package com.quameno;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.quameno.plc.ConnectionPLCService;
import com.quameno.plc.Projects;
import com.quameno.s7plcdroid.MainActivityNav;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import s7plc.S7PlcStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric, for the tests and the start command: the
 * device's Wi-Fi address on this machine, the PLC service created and bound as the system would,
 * the launcher's start of MainActivityNav, and the S7 PLC stand-in on 127.0.0.1:102.
 */
public class AppHost
{
    private static S7PlcStandIn plc;
    public static ServiceController<ConnectionPLCService> service;

    /**
     * The stand-in of this test class; the one an earlier class (another class loader) started is
     * closed first, as is the app it left running, so no two share the port or the PLC.
     */
    public static synchronized S7PlcStandIn Plc() throws Exception
    {
        if(plc==null)
        {
            CloseEarlier("s7plc.standin");
            plc=new S7PlcStandIn();
            plc.start();
            System.getProperties().put("s7plc.standin",(Runnable)plc::close);
        }
        return plc;
    }
    private static void CloseEarlier(String key)
    {
        Object earlier=System.getProperties().remove(key);
        if(earlier!=null)((Runnable)earlier).run();
    }
    public static Application App(){return RuntimeEnvironment.getApplication();}
    /** The device's own address, read by the app through WifiManager only. */
    public static void SetWifiAddress(String ip) throws Exception
    {
        WifiInfo info=ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager)App().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }
    /** Creates the PLC service, lists it as running and hands its binder to the app's bindService, as the system does. */
    public static ConnectionPLCService StartService()
    {
        shadowOf((android.app.ActivityManager)App().getSystemService(Context.ACTIVITY_SERVICE)).setServices(java.util.Collections.singletonList(new android.app.ActivityManager.RunningServiceInfo(){{service=new ComponentName(App(),ConnectionPLCService.class);}}));
        Intent intent=new Intent(App(),ConnectionPLCService.class);
        service=Robolectric.buildService(ConnectionPLCService.class,intent).create();
        shadowOf(App()).setComponentNameAndServiceForBindServiceForIntent(intent,new ComponentName(App(),ConnectionPLCService.class),service.get().onBind(intent));
        return service.get();
    }
    /** Starts the app as the launcher does: the manifest's launcher intent names the activity. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivityNav> Launch() throws Exception
    {
        // A launch is a new process: the earlier test's app, whose threads may still broadcast,
        // reaches no receivers any more, and this one gets a manager of its own.
        LocalBroadcastManager earlier=ReflectionHelpers.getStaticField(LocalBroadcastManager.class,"mInstance");
        if(earlier!=null)
        {
            HashMap<?,?> receivers=ReflectionHelpers.getField(earlier,"mReceivers");
            synchronized(receivers){receivers.clear();((HashMap<?,?>)ReflectionHelpers.getField(earlier,"mActions")).clear();}
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class,"mInstance",null);
        SetWifiAddress("127.0.0.1");
        StartService();
        Intent launch=App().getPackageManager().getLaunchIntentForPackage(App().getPackageName());
        Class<MainActivityNav> cls=(Class<MainActivityNav>)Class.forName(launch.getComponent().getClassName());
        CloseEarlier("app.connection");
        ActivityController<MainActivityNav> c=Robolectric.buildActivity(cls,launch).setup();
        final ConnectionPLCService s=service.get();
        System.getProperties().put("app.connection",(Runnable)()->{if(s.deviceCon!=null)s.deviceCon.Close();});
        Idle();
        return c;
    }
    public static void Idle(){shadowOf(Looper.getMainLooper()).idle();}
    /** The first view of the given class in v's tree, v included. */
    public static <T> T Find(View v,Class<T> cls)
    {
        if(cls.isInstance(v))return cls.cast(v);
        if(v instanceof ViewGroup)
            for(int i=0;i<((ViewGroup)v).getChildCount();i++)
            {
                T t=Find(((ViewGroup)v).getChildAt(i),cls);
                if(t!=null)return t;
            }
        return null;
    }
    /** Runs the main looper until cond holds, for at most ms milliseconds. */
    public static boolean Await(BooleanSupplier cond,long ms) throws InterruptedException
    {
        long end=System.currentTimeMillis()+ms;
        while(System.currentTimeMillis()<end)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if(cond.getAsBoolean())return true;
            Thread.sleep(20);
        }
        Idle();
        return cond.getAsBoolean();
    }
    /** Fills the open dialog's fields (id, text pairs) and presses its positive button. */
    public static void Dialog(Object... idsAndTexts)
    {
        AlertDialog d=(AlertDialog)ShadowDialog.getLatestDialog();
        for(int i=0;i<idsAndTexts.length;i+=2)((EditText)d.findViewById((Integer)idsAndTexts[i])).setText((String)idsAndTexts[i+1]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle();
    }
    /** Makes a project through the Projects screen's wizard (no tag file), as a user would. */
    public static void NewProject(MainActivityNav a,String name,String plcAddress)
    {
        a.ShowScreen(1);
        a.projects.CreateNewProject(a,null);
        Idle();
        Dialog(com.quameno.s7plcdroid.R.id.et_project_name,name);
        Dialog(com.quameno.s7plcdroid.R.id.et_project_plc_name,"PLC "+name,com.quameno.s7plcdroid.R.id.et_project_plc_address,plcAddress);
        Dialog();
    }
    /** Taps the project's row in the Projects list. */
    public static void SelectProject(MainActivityNav a,String name)
    {
        ListView lv=(ListView)a.findViewById(com.quameno.s7plcdroid.R.id.lv_projects);
        for(int i=0;i<lv.getAdapter().getCount();i++)
            if(name.equals(((Projects.ProjectData)lv.getAdapter().getItem(i)).ProjName))lv.performItemClick(null,i,i);
        Idle();
    }
}
