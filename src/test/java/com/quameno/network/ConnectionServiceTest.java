package com.quameno.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.quameno.AppHost;
import com.quameno.R;
import com.quameno.plc.ConnectionPLCService;
import com.quameno.s7plcdroid.MainActivityNav;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import s7plc.S7PlcStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The PLC service as the app uses it: its notification, Exit, and the connection history. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest
{
    /**
     * Returns the controller rather than the activity so a test can step the activity through
     * pause, stop and restart itself.
     */
    private static ActivityController<MainActivityNav> Connected(String project) throws Exception
    {
        AppHost.Plc();
        ActivityController<MainActivityNav> c=AppHost.Launch();
        MainActivityNav a=c.get();
        AppHost.NewProject(a,project,S7PlcStandIn.HOST);
        AppHost.SelectProject(a,project);
        // The wait allows up to 20 s for the service to report a connected device.
        assertTrue(AppHost.Await(()->a.pm.connPLC.ConnStatus.ConnectedDevice,20000));
        return c;
    }

    @Test
    public void notificationShowsOnlyInBackgroundAndItsExitClosesTheService() throws Exception
    {
        ActivityController<MainActivityNav> c=Connected("Line");
        ConnectionPLCService s=AppHost.service.get();
        ShadowNotificationManager nm=shadowOf((NotificationManager)AppHost.App().getSystemService(Context.NOTIFICATION_SERVICE));
        // Pausing and resuming never stops the activity, so no notification may be posted.
        c.pause().resume();
        assertNull(nm.getNotification(ConnectionDeviceService.NOTIFICATION_ID));
        // Only once the activity is stopped does the service post its notification.
        c.pause().stop();
        Notification n=nm.getNotification(ConnectionDeviceService.NOTIFICATION_ID);
        assertEquals("Connected",shadowOf(n).getContentText().toString());
        // Coming back to the foreground removes the notification and takes the service out of the
        // foreground state.
        c.restart().start().resume();
        assertNull(nm.getNotification(ConnectionDeviceService.NOTIFICATION_ID));
        assertTrue(shadowOf(s).isForegroundStopped());

        // Exit: the action's intent goes to the service; the app's listener (which ends the
        // process) is replaced so the close stops at the service.
        Notification.Action exit=n.actions[0];
        assertEquals("Exit",exit.title.toString());
        assertTrue(shadowOf(exit.actionIntent).isServiceIntent());
        Intent close=shadowOf(exit.actionIntent).getSavedIntent();
        assertEquals(ConnectionPLCService.class.getName(),close.getComponent().getClassName());
        final boolean[] closing={false};
        s.SetListener(new ConnectionDeviceService.DeviceConnectionServiceListener()
        {
            public void onConnected(boolean IsConnected,String connectStatus){}
            public void onFilterIPs(ConnectionDevice.DeviceIPsStatus[] listIPs){}
            public void onError(String ErrorText,int ErrorCode,boolean Fatal){}
            public void onLastProjectFound(String projectID){}
            public void onClosing(){closing[0]=true;}
        });
        // The Exit intent is delivered directly with flags 0 and start id 1, so the close runs
        // here rather than through the pending intent.
        s.onStartCommand(close,0,1);
        assertTrue(closing[0]);
        assertTrue(s.deviceCon.isClosing);
        assertFalse(s.deviceCon.Connected);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void historyRecordsConnectAndDisconnect() throws Exception
    {
        MainActivityNav a=Connected("Cell").get();
        // Selecting the already connected project again and handling the dialog must end the
        // connection within 10 s.
        AppHost.SelectProject(a,"Cell");
        AppHost.Dialog();
        assertTrue(AppHost.Await(()->!a.pm.connPLC.ConnStatus.ConnectedDevice,10000));
        // Drawer item 7 starts the history activity, which is then built from the captured intent.
        a.OnNavItem(7);
        Intent i=shadowOf(a).getNextStartedActivity();
        ActivityConnectionDeviceStatus h=Robolectric.buildActivity(ActivityConnectionDeviceStatus.class,i).setup().get();
        ListView lv=(ListView)h.findViewById(R.id.lv_act_deviceconn);
        int n=lv.getAdapter().getCount();
        assertTrue(n>=2);
        // The list may also hold older rows, so only the last two are checked, expected in order
        // as the connect and then the disconnect.
        ActivityConnectionDeviceStatus.ConnectionDeviceStatusItem on=Row(lv,n-2),off=Row(lv,n-1);
        assertEquals("Connectivity",on.Name);
        assertTrue(on.Status);
        assertFalse(off.Status);
        assertEquals("IP Changed",off.reason);
        // The disconnect may share the connect's timestamp but must not come before it.
        assertTrue(!off.date.before(on.date));
    }
    @Test
    public void exitReportsClosedUnbindsOnceAndLeavesTheListenerDetachable() throws Exception
    {
        MainActivityNav a=AppHost.Launch().get();
        a.pm.Close(true);
        assertTrue(a.isFinishing());
        // A second close after the app has already closed must not unbind again, so exactly one
        // unbound connection is recorded.
        a.pm.connPLC.Close(true);
        assertEquals(1,shadowOf(AppHost.App()).getUnboundServiceConnections().size());
        // Detaching the listener with null after the close must not throw.
        a.pm.connPLC.SetListener((ConnectivityDevice.ConnectivityDeviceListener)null);
    }
    private static ActivityConnectionDeviceStatus.ConnectionDeviceStatusItem Row(ListView lv,int k)
    {
        return (ActivityConnectionDeviceStatus.ConnectionDeviceStatusItem)lv.getAdapter().getItem(k);
    }
}
