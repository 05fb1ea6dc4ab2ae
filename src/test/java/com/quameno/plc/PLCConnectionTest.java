package com.quameno.plc;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quameno.AppHost;
import com.quameno.managers.ProjectManagerBase;
import com.quameno.s7plcdroid.MainActivityNav;
import com.quameno.s7plcdroid.R;
import com.quameno.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import s7plc.S7PlcStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static s7plc.S7PlcStandIn.DB;
import static s7plc.S7PlcStandIn.INPUTS;
import static s7plc.S7PlcStandIn.MARKERS;
import static s7plc.S7PlcStandIn.OUTPUTS;

@RunWith(RobolectricTestRunner.class)
public class PLCConnectionTest
{
    /** Selecting a project connects in the service; an absent PLC is reported, and the app connects once it appears. */
    @Test
    public void selectingAProjectConnectsOnceThePLCIsThere() throws Exception
    {
        S7PlcStandIn plc=AppHost.Plc();
        plc.close();
        try
        {
            MainActivityNav a=AppHost.Launch().get();
            AppHost.NewProject(a,"Line 1",S7PlcStandIn.HOST);
            AppHost.SelectProject(a,"Line 1");
            a.ShowScreen(2);
            assertTrue(AppHost.Await(()->Row(a)!=null,10000));
            // A 3 s pause lets connect attempts fail before checking that the row's availability
            // icon stays hidden.
            AppHost.Await(()->false,3000);
            assertEquals(View.INVISIBLE,Row(a).findViewById(R.id.iv_ip_item_avail).getVisibility());
            assertFalse(a.pm.connPLC.ConnStatus.ConnectedDevice);
            Restart(plc);
            // Three places must show the link: the subtitle "Connected: <host>", the Connection
            // screen's tv_IP and the row's status.
            assertTrue(AppHost.Await(()->("Connected: "+S7PlcStandIn.HOST).equals(String.valueOf(a.getSupportActionBar().getSubtitle()))
                    && S7PlcStandIn.HOST.equals(Text(a.connectivity.getView(),R.id.tv_IP)) && "Connected".equals(Text(Row(a),R.id.tv_ip_item_status)),15000));
        }
        finally{Restart(plc);}
    }

    /** The project's tags reach the Inputs and Outputs lists of rebuilt screens with no PLC to read. */
    @Test
    public void theProjectsTagsReachTheListsBeforeAnyRead() throws Exception
    {
        S7PlcStandIn plc=AppHost.Plc();
        plc.close();
        try
        {
            ActivityController<MainActivityNav> c=AppHost.Launch();
            MainActivityNav a=c.get();
            AppHost.NewProject(a,"Line 2",S7PlcStandIn.HOST);
            AppHost.SelectProject(a,"Line 2");
            // Area 1 with type 2 at byte 4 makes Level and area 2 with type 0 makes Pump; the
            // writes in outputsAreWrittenAndPLCChangesShow bear out area 1 as memory, area 2 as
            // outputs, type 0 as BIT and type 2 as WORD.
            AddTag(a,0,"Level",1,2,-1,4,0);
            AddTag(a,1,"Pump",2,0,-1,0,3);
            a=c.recreate().get();
            AppHost.Idle();
            assertEquals(Arrays.asList("Level"),Names(a.inputs));
            assertEquals(Arrays.asList("Pump"),Names(a.outputs));
        }
        finally{Restart(plc);}
    }

    /** Every cycle reads the inputs of each type and area and hands their values to the Inputs list. */
    @Test
    public void everyCycleReadsTheInputsOfEachTypeAndArea() throws Exception
    {
        S7PlcStandIn plc=AppHost.Plc();
        // Multi-byte values are high byte first: MW2 0x012C = 300, IW4 0xFFFE = -2 as INT, QD6 00
        // 01 00 00 = 65536, MD10 0xFFFFFFF6 = -10 as DINT, DB1.DBD2 0x3FC00000 = 1.5 as IEEE
        // float.
        plc.setByte(INPUTS,0,0,0b10);
        plc.setByte(OUTPUTS,0,1,200);
        plc.setBytes(MARKERS,0,2,(byte)0x01,(byte)0x2C);
        plc.setByte(DB,1,0,'K');
        plc.setBytes(INPUTS,0,4,(byte)0xFF,(byte)0xFE);
        plc.setBytes(OUTPUTS,0,6,(byte)0,(byte)1,(byte)0,(byte)0);
        plc.setBytes(MARKERS,0,10,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xF6);
        plc.setBytes(DB,1,2,(byte)0x3F,(byte)0xC0,(byte)0,(byte)0);
        plc.setByte(DB,1,6,0b1000);
        plc.setByte(MARKERS,0,20,0b100000);
        MainActivityNav a=AppHost.Launch().get();
        AppHost.NewProject(a,"Line 3",S7PlcStandIn.HOST);
        ArrayList<PLCTag> tags=new ArrayList<>();
        tags.add(Tag("1","I bit",-1,0,1,PLCTag.IOType.INPUT,Utils.DataType.BIT));
        tags.add(Tag("2","Q byte",-1,1,0,PLCTag.IOType.OUTPUT,Utils.DataType.BYTE));
        tags.add(Tag("3","M word",-1,2,0,PLCTag.IOType.MEMORY,Utils.DataType.WORD));
        tags.add(Tag("4","DB char",1,0,0,PLCTag.IOType.DATA_BLOCK,Utils.DataType.CHAR));
        tags.add(Tag("5","I int",-1,4,0,PLCTag.IOType.INPUT,Utils.DataType.INTEGER));
        tags.add(Tag("6","Q dword",-1,6,0,PLCTag.IOType.OUTPUT,Utils.DataType.DWORD));
        tags.add(Tag("7","M dint",-1,10,0,PLCTag.IOType.MEMORY,Utils.DataType.DINTEGER));
        tags.add(Tag("8","DB real",1,2,0,PLCTag.IOType.DATA_BLOCK,Utils.DataType.REAL));
        tags.add(Tag("9","DB bit",1,6,3,PLCTag.IOType.DATA_BLOCK,Utils.DataType.BIT));
        tags.add(Tag("10","M bit",-1,20,5,PLCTag.IOType.MEMORY,Utils.DataType.BIT));
        // Tags are saved before the project is selected, so the connection loads them with it.
        ConnectionPLC.SaveSettingsData(a,ProjectManagerBase.PREFERENCE_ID,Project(a,"Line 3"),tags);
        AppHost.SelectProject(a,"Line 3");
        a.ShowScreen(3);
        // Compared in name order, from DB bit to Q dword.
        String want="[DB bit=true, DB char=K, DB real=1.5, I bit=true, I int=-2, M bit=true, M dint=-10, M word=300, Q byte=200, Q dword=65536]";
        assertTrue(AppHost.Await(()->want.equals(Values(a.inputs)),20000));
    }

    /** A BIT output toggled and a WORD entered in "Edit Value" reach the PLC; a change made on the PLC shows in the app. */
    @Test
    public void outputsAreWrittenAndPLCChangesShow() throws Exception
    {
        S7PlcStandIn plc=AppHost.Plc();
        // MW2 = 5 before launch, the Speed value the app must read first.
        plc.setBytes(MARKERS,0,2,(byte)0,(byte)5);
        MainActivityNav a=AppHost.Launch().get();
        AppHost.NewProject(a,"Line 4",S7PlcStandIn.HOST);
        AppHost.SelectProject(a,"Line 4");
        AddTag(a,1,"Lamp",2,0,-1,0,0);
        AddTag(a,1,"Speed",1,2,-1,2,0);
        assertTrue(AppHost.Await(()->Values(a.outputs).equals("[Lamp=false, Speed=5]"),15000));
        ModifyValue(a,"Lamp");
        // Toggling Lamp writes bit 0 of QB0.
        assertTrue(AppHost.Await(()->plc.getOutput(0)==1,15000));
        ModifyValue(a,"Speed");
        EditText input=AppHost.Find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),EditText.class);
        input.setText("300");
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 300 is 0x012C, so MB2 must become 1 and MB3 0x2C.
        assertTrue(AppHost.Await(()->plc.getByte(MARKERS,0,2)==1 && plc.getByte(MARKERS,0,3)==0x2C,15000));
        AppHost.Await(()->false,1000);
        // The PLC itself sets MW2 to 7, and the app must read that back.
        plc.setBytes(MARKERS,0,2,(byte)0,(byte)7);
        assertTrue(AppHost.Await(()->Values(a.outputs).equals("[Lamp=true, Speed=7]"),15000));
        AppHost.Await(()->false,500);
        // After a pause MB3 still holds 7, so the app did not write its 300 back.
        assertEquals(7,plc.getByte(MARKERS,0,3));
    }

    /** A BYTE output changed on the PLC keeps the PLC's value; a DB bit output starts from its DB bit, not from M. */
    @Test
    public void outputsKeepThePLCsOwnValues() throws Exception
    {
        S7PlcStandIn plc=AppHost.Plc();
        // QB5 = 5 for Mode; MB8 = 1 while DB2.DBB8 = 0, so a Valve read from M instead of the DB
        // would show true.
        plc.setByte(OUTPUTS,0,5,5);
        plc.setByte(MARKERS,0,8,1);
        plc.setByte(DB,2,8,0);
        MainActivityNav a=AppHost.Launch().get();
        AppHost.NewProject(a,"Line 5",S7PlcStandIn.HOST);
        AppHost.SelectProject(a,"Line 5");
        // Area 3 with DB 2 makes Valve the bit DB2.DBX8.0.
        AddTag(a,1,"Valve",3,0,2,8,0);
        assertTrue(AppHost.Await(()->a.pm.connPLC.ConnStatus.ConnectedDevice,15000));
        AppHost.Await(()->false,1000);
        // Area 2 with type 1 makes Mode a BYTE at QB5.
        AddTag(a,1,"Mode",2,1,-1,5,0);
        assertTrue(AppHost.Await(()->Values(a.outputs).equals("[Mode=5, Valve=false]"),15000));
        AppHost.Await(()->false,1000);
        plc.setByte(OUTPUTS,0,5,9);
        assertTrue(AppHost.Await(()->Values(a.outputs).equals("[Mode=9, Valve=false]"),15000));
        AppHost.Await(()->false,500);
        // The app kept 9 instead of writing back 5, and DB2.DBB8 stays 0.
        assertEquals(9,plc.getOutput(5));
        assertEquals(0,plc.getByte(DB,2,8));
    }

    /** A device scan with no PLC chosen, so no current address, still classifies each address. */
    @Test
    public void scanWithNoDeviceChosenClassifiesTheAddresses() throws Exception
    {
        AppHost.Plc();
        ConnectionPLC con=new ConnectionPLC(AppHost.App());
        // Leaves no chosen device, so the scan runs with no current address.
        con.RemoveDevice();
        // Scans one address directly; the result holds one status per address.
        ConnectionPLC.PLCIPsStatus[] found=con.FilterDevicesIPWorkerFunc(new String[]{S7PlcStandIn.HOST});
        assertEquals(1,found.length);
        assertTrue(found[0].isPLC);
    }

    /** Closes the stand-in if it is open and starts it again (the port may take a moment to free). */
    private static void Restart(S7PlcStandIn plc) throws Exception
    {
        plc.close();
        // Up to 51 tries 100 ms apart, about 5 s, before the BindException is rethrown.
        for(int i=0;;i++)
            try{plc.start();return;}
            catch(java.net.BindException e){if(i==50)throw e;Thread.sleep(100);}
    }
    private static PLCTag Tag(String id,String name,int db,int byteIndex,int bit,PLCTag.IOType area,Utils.DataType type)
    {
        return new PLCTag(id,name,new PLCTag.BitAddress(db,byteIndex,bit),area,type);
    }
    private static Projects.ProjectData Project(MainActivityNav a,String name)
    {
        ListView lv=(ListView)a.findViewById(R.id.lv_projects);
        for(int i=0;i<lv.getAdapter().getCount();i++)
            if(name.equals(((Projects.ProjectData)lv.getAdapter().getItem(i)).ProjName))return (Projects.ProjectData)lv.getAdapter().getItem(i);
        // null when no project has that name.
        return null;
    }
    /** Adds a tag through the Inputs (list 0) or Outputs (list 1) screen's add dialog. */
    private static void AddTag(MainActivityNav a,int list,String name,int area,int type,int db,int byteIndex,int bit)
    {
        // Screen 3 is Inputs and screen 4 is Outputs.
        a.ShowScreen(3+list);
        (list==0?a.inputs:a.outputs).onOptionsItemSelected(new RoboMenuItem(list==0?R.id.action_add_input:R.id.action_add_output));
        AppHost.Idle();
        AlertDialog d=(AlertDialog)ShadowDialog.getLatestDialog();
        ((Spinner)d.findViewById(R.id.spin_plctag_iotype)).setSelection(area);
        ((Spinner)d.findViewById(R.id.spin_plctag_tagtype)).setSelection(type);
        // Fills the fields and confirms; db goes in as text, so -1 is entered as "-1".
        AppHost.Dialog(R.id.et_plctag_name,name,R.id.et_plctag_dbnumber,String.valueOf(db),R.id.et_plctag_byte,String.valueOf(byteIndex),R.id.et_plctag_bit,String.valueOf(bit));
    }
    /** Checks the tag's row in the Outputs list and taps "Modify Value" in the selection bar. */
    private static void ModifyValue(MainActivityNav a,String name)
    {
        a.ShowScreen(4);
        ListView lv=(ListView)a.outputs.getView().findViewById(R.id.lv_io);
        for(int i=0;i<lv.getAdapter().getCount();i++)
            if(name.equals(((PLCTag)lv.getAdapter().getItem(i)).name))lv.setItemChecked(i,true);
        android.view.ActionMode mode=ReflectionHelpers.getField(lv,"mChoiceActionMode");
        // Runs the menu item as if tapped: a BIT toggles at once, while a WORD opens an input
        // dialog that is left open for the caller.
        mode.getMenu().performIdentifierAction(R.id.lv_plctag_modify_value,0);
        // Finishing the mode clears the checks, so the next call starts with nothing checked.
        mode.finish();
        AppHost.Idle();
    }
    private static ArrayList<String> Names(IOs screen)
    {
        ListView lv=(ListView)screen.getView().findViewById(R.id.lv_io);
        ArrayList<String> names=new ArrayList<>();
        for(int i=0;i<lv.getAdapter().getCount();i++)names.add(((PLCTag)lv.getAdapter().getItem(i)).name);
        return names;
    }
    /** The list's rows as drawn: name=value, a BIT by its check box. */
    private static String Values(IOs screen)
    {
        ListView lv=(ListView)screen.getView().findViewById(R.id.lv_io);
        ArrayList<String> values=new ArrayList<>();
        for(int i=0;i<lv.getAdapter().getCount();i++)
        {
            // getView with no recycled view builds each row fresh, so rows off screen are read
            // too, from the adapter's data at that moment.
            View row=lv.getAdapter().getView(i,null,lv);
            // A BIT counts as true when its image was made from the checked box resource.
            String value=((PLCTag)lv.getAdapter().getItem(i)).dataType==Utils.DataType.BIT
                    ?String.valueOf(shadowOf(((ImageView)row.findViewById(R.id.iv_plctag_item_status)).getDrawable()).getCreatedFromResId()==R.drawable.ic_check_box_black_24dp)
                    :Text(row,R.id.et_plctag_item_value);
            values.add(Text(row,R.id.tv_plctag_item_name)+"="+value);
        }
        // ArrayList's toString gives "[a=1, b=2]", the form the tests compare.
        return values.toString();
    }
    private static String Text(View root,int id){return String.valueOf(((TextView)root.findViewById(id)).getText());}
    /** The Connection screen's row of the stand-in's address, as the list draws it. */
    private static View Row(MainActivityNav a)
    {
        ListView lv=(ListView)a.connectivity.getView().findViewById(R.id.lv_devicesip);
        for(int i=0;i<lv.getAdapter().getCount();i++)
        {
            View row=lv.getAdapter().getView(i,null,lv);
            if(S7PlcStandIn.HOST.equals(Text(row,R.id.tv_ip_item_ip)))return row;
        }
        return null;
    }
}
