package com.quameno.network;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quameno.AppHost;
import com.quameno.data.DataManager;
import com.quameno.plc.ConnectionPLCService;
import com.quameno.s7plcdroid.MainActivityNav;
import com.quameno.s7plcdroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest
{
    static String Text(View v,int id){return ((TextView)v.findViewById(id)).getText().toString();}

    /** Opens the history screen from the drawer, as a tap on its item does. */
    static ActivityConnectionDeviceStatus OpenHistory(MainActivityNav a)
    {
        while(shadowOf(a).getNextStartedActivity()!=null);
        a.OnNavItem(7);
        Intent i=shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityConnectionDeviceStatus.class.getName(),i.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityConnectionDeviceStatus.class,i).setup().get();
    }

    @Test
    public void historyListsConnectsAndDisconnectsWithDurationsAndTotals_ClearEmptiesIt() throws Exception
    {
        MainActivityNav a=AppHost.Launch().get();
        DataManager history=new DataManager(a,null,"null_ConnectionConnectivityHIstory");
        long t0=new Date().getTime()-3600000;
        history.clear();
        history.addItem(0,new Date(t0),"Connectivity","true");
        history.addItem(0,new Date(t0+60000),"Connectivity","false@Timeout");
        history.addItem(0,new Date(t0+90000),"Connectivity","true");
        ActivityConnectionDeviceStatus h=OpenHistory(a);
        ListView lv=(ListView)h.findViewById(R.id.lv_act_deviceconn);
        assertEquals(3,lv.getAdapter().getCount());
        SimpleDateFormat time=new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss",Locale.US);
        String[][] rows={{time.format(new Date(t0)),"00:01:00",""},{time.format(new Date(t0+60000)),"00:00:30","Timeout"},{time.format(new Date(t0+90000)),"",""}};
        for(int i=0;i<3;i++)
        {
            View row=lv.getAdapter().getView(i,null,lv);
            assertEquals(rows[i][0],Text(row,R.id.tv_conndevicestatus_item_name));
            assertEquals(rows[i][1],Text(row,R.id.tv_conndevicestatus_item_type));
            assertEquals(rows[i][2],Text(row,R.id.tv_conndevicestatus_item_address));
        }
        View root=h.getWindow().getDecorView();
        assertEquals("3",Text(root,R.id.tv_act_deviceconn_dis_count));
        assertEquals("Total: 00:01:30",Text(root,R.id.tv_act_deviceconn_totaltime));
        assertEquals("Total ON: 00:01:00 (66%)  - Avg: 00:01:00",Text(root,R.id.tv_act_deviceconn_totaltimeon));
        assertEquals("Total OFF: 00:00:30 (33%)  - Avg: 00:00:30",Text(root,R.id.tv_act_deviceconn_totaltimeoff));
        h.findViewById(R.id.b_act_deviceconn_clear).performClick();
        assertEquals(0,lv.getAdapter().getCount());
        assertEquals("Total: 00:00:00",Text(root,R.id.tv_act_deviceconn_totaltime));
        h=OpenHistory(a);
        assertEquals(0,((ListView)h.findViewById(R.id.lv_act_deviceconn)).getAdapter().getCount());
    }

    @Test
    public void notificationCancelStopsTheService() throws Exception
    {
        MainActivityNav a=AppHost.Launch().get();
        ActivityManager.RunningServiceInfo running=new ActivityManager.RunningServiceInfo();
        running.service=new ComponentName(a,ConnectionPLCService.class);
        shadowOf((ActivityManager)a.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        NotificationConnectionDeviceServiceCancelActivity c=Robolectric.buildActivity(NotificationConnectionDeviceServiceCancelActivity.class).setup().get();
        AppHost.Idle();
        assertTrue(shadowOf(AppHost.service.get()).isStoppedBySelf());
        assertTrue(c.isFinishing());
    }
}
