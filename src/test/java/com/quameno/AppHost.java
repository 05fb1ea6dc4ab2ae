package com.quameno;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.quameno.plc.ConnectionPLCService;
import com.quameno.s7plcdroid.MainActivityNav;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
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

    public static synchronized S7PlcStandIn Plc() throws Exception
    {
        if(plc==null){plc=new S7PlcStandIn();plc.start();}
        return plc;
    }
    public static Application App(){return RuntimeEnvironment.getApplication();}
    /** The device's own address, read by the app through WifiManager only. */
    public static void SetWifiAddress(String ip) throws Exception
    {
        WifiInfo info=ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager)App().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }
    /** Creates the PLC service and hands its binder to the app's bindService, as the system does. */
    public static ConnectionPLCService StartService()
    {
        Intent intent=new Intent(App(),ConnectionPLCService.class);
        service=Robolectric.buildService(ConnectionPLCService.class,intent).create();
        shadowOf(App()).setComponentNameAndServiceForBindServiceForIntent(intent,new ComponentName(App(),ConnectionPLCService.class),service.get().onBind(intent));
        return service.get();
    }
    /** Starts the app as the launcher does: the manifest's launcher intent names the activity. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivityNav> Launch() throws Exception
    {
        SetWifiAddress("127.0.0.1");
        StartService();
        Intent launch=App().getPackageManager().getLaunchIntentForPackage(App().getPackageName());
        Class<MainActivityNav> cls=(Class<MainActivityNav>)Class.forName(launch.getComponent().getClassName());
        ActivityController<MainActivityNav> c=Robolectric.buildActivity(cls,launch).setup();
        Idle();
        return c;
    }
    public static void Idle(){shadowOf(Looper.getMainLooper()).idle();}
    /** Runs the main looper until cond holds, for at most ms milliseconds. */
    public static boolean Await(BooleanSupplier cond,long ms) throws InterruptedException
    {
        long end=System.currentTimeMillis()+ms;
        while(System.currentTimeMillis()<end)
        {
            Idle();
            if(cond.getAsBoolean())return true;
            Thread.sleep(20);
        }
        Idle();
        return cond.getAsBoolean();
    }
}
