package com.quameno.network;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quameno.AppHost;
import com.quameno.data.DataManager;
import com.quameno.s7plcdroid.MainActivityNav;
import com.quameno.s7plcdroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import s7plc.S7PlcStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest
{
    /**
     * Casts without checking, so the id must name a TextView inside v.
     */
    static String Text(View v,int id){return ((TextView)v.findViewById(id)).getText().toString();}

    /** The Connection screen's row for the address, or null. */
    static View Row(ListView lv,String ip)
    {
        // Each row is built with a null convert view, so its text reflects the adapter's current
        // data; the first row whose IP text matches is returned.
        for(int i=0;i<lv.getAdapter().getCount();i++)
        {
            View row=lv.getAdapter().getView(i,null,lv);
            if(ip.equals(Text(row,R.id.tv_ip_item_ip)))return row;
        }
        return null;
    }

    /** Opens the history screen from the drawer, as a tap on its item does. */
    static ActivityConnectionDeviceStatus OpenHistory(MainActivityNav a)
    {
        while(shadowOf(a).getNextStartedActivity()!=null);
        // The queue of started activities was drained first, so the next one captured is the
        // activity this drawer item started.
        a.OnNavItem(7);
        Intent i=shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityConnectionDeviceStatus.class.getName(),i.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityConnectionDeviceStatus.class,i).setup().get();
    }

    @Test
    public void screenShowsOwnAddressConnectedPlcAndStatus() throws Exception
    {
        AppHost.Plc();
        MainActivityNav a=AppHost.Launch().get();
        AppHost.NewProject(a,"P1",S7PlcStandIn.HOST);
        AppHost.SelectProject(a,"P1");
        // Screen 2 is the Connection screen, which holds the device list and the local and PLC
        // address labels.
        a.ShowScreen(2);
        View root=a.getWindow().getDecorView();
        ListView lv=(ListView)a.findViewById(R.id.lv_devicesip);
        // Both the PLC address and the local address must be shown; the connection may take up to
        // 20 s.
        assertTrue(AppHost.Await(()->S7PlcStandIn.HOST.equals(Text(root,R.id.tv_IP))&&"127.0.0.1".equals(Text(root,R.id.tv_LocalIP)),20000));
        // The "Not Connected" label stays hidden while connected.
        assertEquals(View.INVISIBLE,root.findViewById(R.id.tv_connected).getVisibility());
        assertEquals("Connected",Text(Row(lv,S7PlcStandIn.HOST),R.id.tv_ip_item_status));
        // the device leaves the network
        AppHost.SetWifiAddress("0.0.0.0");
        // Losing the Wi-Fi address is picked up by polling, hence the 60 s limit.
        assertTrue(AppHost.Await(()->"Not Status to Network".equals(Text(root,R.id.tv_LocalIP)),60000));
        assertEquals(View.VISIBLE,root.findViewById(R.id.tv_connected).getVisibility());
        assertEquals("Not Connected",Text(root,R.id.tv_connected));
    }

    @Test
    public void fabSearchesTheNetworkWithProgressAndListsThePlc() throws Exception
    {
        S7PlcStandIn plc=AppHost.Plc();
        // The PLC is closed before launch so that the project's first search finds it unreachable.
        plc.close();
        MainActivityNav a=AppHost.Launch().get();
        AppHost.NewProject(a,"P1",S7PlcStandIn.HOST);
        AppHost.SelectProject(a,"P1");
        a.ShowScreen(2);
        ListView lv=(ListView)a.findViewById(R.id.lv_devicesip);
        ProgressBar pb=(ProgressBar)a.findViewById(R.id.pb_searching);
        // earlier tests' searchers (which never stop) report progress to this screen too, so the
        // project's own search is awaited on the searcher; it ends with the PLC not reachable
        java.lang.reflect.Field f=ConnectivityDevice.class.getDeclaredField("connSearcher");
        f.setAccessible(true);
        ConnectionSearcher searcher=(ConnectionSearcher)f.get(a.pm.connPLC);
        // The wait requires all of the following: no pending one-off update, no search in
        // progress, and the PLC row present without its availability icon.
        boolean unreachable=AppHost.Await(()->!searcher.UpdateOnce&&!searcher.isSeaching&&Row(lv,S7PlcStandIn.HOST)!=null
                &&Row(lv,S7PlcStandIn.HOST).findViewById(R.id.iv_ip_item_avail).getVisibility()!=View.VISIBLE,60000);
        // The PLC is restarted before the assertion, so a failed wait still leaves it running for
        // the FAB search.
        plc.start();
        assertTrue(unreachable);
        a.findViewById(R.id.fab_connectivity).performClick();
        // Progress strictly between 0 and 255 shows a search under way; the next wait treats 255
        // as finished.
        assertTrue(AppHost.Await(()->pb.getProgress()>0&&pb.getProgress()<255,60000));
        assertEquals(View.VISIBLE,pb.getVisibility());
        assertTrue(AppHost.Await(()->pb.getProgress()==255&&Row(lv,S7PlcStandIn.HOST).findViewById(R.id.iv_ip_item_avail).getVisibility()==View.VISIBLE,60000));
    }

    @Test
    public void searchClassifiesWhatItFindsAndListsItsFinalResult() throws Exception
    {
        AppHost.Plc();
        // an address that answers on port 102 but speaks no S7, closed before the next search
        java.net.ServerSocket other=new java.net.ServerSocket(102,50,java.net.InetAddress.getByName("127.0.0.254"));
        MainActivityNav a=AppHost.Launch().get();
        a.ShowScreen(2);
        ListView lv=(ListView)a.findViewById(R.id.lv_devicesip);
        a.findViewById(R.id.fab_connectivity).performClick();
        // Both addresses must be listed and the PLC classified as "PLC S7 300", which can take up
        // to 90 s.
        assertTrue(AppHost.Await(()->Row(lv,S7PlcStandIn.HOST)!=null&&Row(lv,"127.0.0.254")!=null
                &&"PLC S7 300".equals(Text(Row(lv,S7PlcStandIn.HOST),R.id.tv_ip_item_addtionalinfo)),90000));
        // The extra address answers on port 102 but is not classified as a known type.
        assertEquals("PLC S7 Unknown Type",Text(Row(lv,"127.0.0.254"),R.id.tv_ip_item_addtionalinfo));
        other.close();
        a.findViewById(R.id.fab_connectivity).performClick();
        // The second search runs after that socket is closed, and its result replaces the list, so
        // the row disappears rather than being kept.
        assertTrue(AppHost.Await(()->Row(lv,"127.0.0.254")==null,90000));
        assertEquals("PLC S7 300",Text(Row(lv,S7PlcStandIn.HOST),R.id.tv_ip_item_addtionalinfo));
    }

    @Test
    public void historyListsConnectsAndDisconnectsWithDurationsAndTotals_ClearEmptiesIt() throws Exception
    {
        MainActivityNav a=AppHost.Launch().get();
        // The screen later lists exactly the three entries written here, so this store is the one
        // it reads.
        DataManager history=new DataManager(a,null,"null_ConnectionConnectivityHIstory");
        // Entries start an hour back, so every timestamp lies in the past.
        long t0=new Date().getTime()-3600000;
        history.clear();
        history.addItem(0,new Date(t0),"Connectivity","true");
        // A status of "false@reason" marks a disconnect; the part after '@' appears as the row's
        // reason.
        history.addItem(0,new Date(t0+60000),"Connectivity","false@Timeout");
        history.addItem(0,new Date(t0+90000),"Connectivity","true");
        ActivityConnectionDeviceStatus h=OpenHistory(a);
        ListView lv=(ListView)h.findViewById(R.id.lv_act_deviceconn);
        assertEquals(3,lv.getAdapter().getCount());
        SimpleDateFormat time=new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss",Locale.US);
        // Each row's duration runs to the next entry: 60 s, then 30 s. The last entry has no
        // successor, so its duration is blank.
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
        // The total covers 90 s, from the first entry to the last.
        assertEquals("Total: 00:01:30",Text(root,R.id.tv_act_deviceconn_totaltime));
        // 60 of 90 s is shown as 66%, cut down rather than rounded to 67. The average is over the
        // single finished ON period.
        assertEquals("Total ON: 00:01:00 (66%)  - Avg: 00:01:00",Text(root,R.id.tv_act_deviceconn_totaltimeon));
        assertEquals("Total OFF: 00:00:30 (33%)  - Avg: 00:00:30",Text(root,R.id.tv_act_deviceconn_totaltimeoff));
        h.findViewById(R.id.b_act_deviceconn_clear).performClick();
        assertEquals(0,lv.getAdapter().getCount());
        assertEquals("Total: 00:00:00",Text(root,R.id.tv_act_deviceconn_totaltime));
        // Reopening the screen still shows nothing, so Clear empties the store and not just the
        // list.
        h=OpenHistory(a);
        assertEquals(0,((ListView)h.findViewById(R.id.lv_act_deviceconn)).getAdapter().getCount());
    }

    @Test
    public void notificationCancelStopsTheService() throws Exception
    {
        AppHost.Launch();
        NotificationConnectionDeviceServiceCancelActivity c=Robolectric.buildActivity(NotificationConnectionDeviceServiceCancelActivity.class).setup().get();
        // The service stop is expected after idling, so the cancel activity may post its work
        // instead of running it at once.
        AppHost.Idle();
        assertTrue(shadowOf(AppHost.service.get()).isStoppedBySelf());
        assertTrue(c.isFinishing());
    }

    @Test
    public void searcherClosedFromTheScreenThreadStopsSearching() throws Exception
    {
        AppHost.SetWifiAddress("0.0.0.0");
        ConnectionSearcher s=new ConnectionSearcher(AppHost.App());
        s.isAutoSearch=false;
        s.Close();
        // Thread.interrupted also clears the flag; Close called from this thread must not leave it
        // set.
        assertFalse(Thread.interrupted());
        Thread.sleep(500);
        s.UpdateOnce=true;
        Thread.sleep(3000);
        // Three seconds after the request is set, it is still pending, so a closed searcher never
        // takes up a one-off update.
        assertTrue(s.UpdateOnce);
    }

    @Test
    public void searchKeepsEachPortOfAFavourite() throws Exception
    {
        com.quameno.utils.Utils.AppContext=null;
        // The searcher is built with no Android context at all.
        ConnectionSearcher s=new ConnectionSearcher(null);
        s.isAutoSearch=false;
        s.SetSearchTimeout(1);
        int port;
        // The port was free a moment ago and is closed again, so nothing listens on either
        // favourite port.
        try(java.net.ServerSocket x=new java.net.ServerSocket(0)){port=x.getLocalPort();}
        s.SetSpecificDevicesPorts(new int[]{port,port+1});
        s.AddAddress("127.0.0.9");
        s.LocalIP="127.0.0.1";
        StringBuilder found=new StringBuilder();
        // Both ports of the one favourite are listed, in the order given, even though neither
        // answers.
        for(ConnectionSearcher.IPAddressInfo e:s.GetConnectedIPAddresses())found.append(e.Address).append(":").append(e.Port).append(" ");
        assertEquals("127.0.0.9:"+port+" 127.0.0.9:"+(port+1)+" ",found.toString());
    }

    @Test
    public void connectingToAnotherRowClearsTheOldRowAndWaitsForTheSwitch() throws Exception
    {
        MainActivityNav a=AppHost.Launch().get();
        Connectivity c=Connectivity.newInstance(null);
        a.getSupportFragmentManager().beginTransaction().add(R.id.content_frame,c).commitNow();
        c.SetSelectable(true);
        ListView lv=(ListView)c.getView().findViewById(R.id.lv_devicesip);
        // Builds a status in which rows .21, .22 and .23 (all on port 102) are listed and the
        // given address is the connected one.
        java.util.function.Function<String,Connectivity.ConnectivityStatus> status=ip->{
            Connectivity.ConnectivityStatus st=new Connectivity.ConnectivityStatus();
            st.Connected=st.ConnectedDevice=true;
            st.DeviceIPConnected=ip;
            st.DevicesIP=new ConnectionSearcher.IPAddressInfo[3];
            for(int i=0;i<3;i++)st.DevicesIP[i]=new ConnectionSearcher.IPAddressInfo("127.0.0.2"+(i+1),102,true,false);
            return st;
        };
        // Row 0 (.21) starts out connected.
        c.UpdateControls(status.apply("127.0.0.21"),false);
        // connect to .22, which the next status confirms, then to .23, which the next status does not yet
        for(int i=1;i<=2;i++)
        {
            // Clicking row 1 picks .22 and row 2 picks .23; each pick is confirmed in the dialog,
            // then a status still naming .22 arrives.
            lv.performItemClick(null,i,i);
            ((android.app.AlertDialog)org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.Idle();
            c.UpdateControls(status.apply("127.0.0.22"),false);
        }
        // After .23 is picked, the old row .22 loses its icon even though the last status still
        // names .22 as connected.
        assertNull(((android.widget.ImageView)Row(lv,"127.0.0.22").findViewById(R.id.iv_ip_item_icon)).getDrawable());
    }
}
