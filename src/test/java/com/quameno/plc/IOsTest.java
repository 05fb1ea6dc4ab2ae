package com.quameno.plc;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.quameno.views.CustomSizableButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import s7plc.S7PlcStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Inputs, Outputs and Import screens (plc/IOs in modes 0, 1, 2) as MainActivityNav joins them. */
@RunWith(RobolectricTestRunner.class)
public class IOsTest
{
    /**
     * The activity of the running test, set by Start or directly, and read by every instance
     * helper.
     */
    private MainActivityNav a;

    @Test
    public void listShowsTagsWithValueBitAlarmAndCount() throws Exception
    {
        S7PlcStandIn plc=AppHost.Plc();
        a=AppHost.Launch().get();
        // With no project yet, the Inputs screen shows only its status text.
        Show(3);
        assertEquals("No Project Selected",Text(a.inputs.getView(),R.id.tv_io_status));
        // IB0 = 0x02 sets bit 1, the Start tag at I0.1, which must then draw as a checked box.
        plc.setInput(0,0x02);
        plc.setInput(2,200);
        // MW4 is read high byte first: 0x04, 0xD2 gives 4*256+210 = 1234, the value Speed must
        // show.
        plc.setBytes(S7PlcStandIn.MARKERS,0,4,(byte)0x04,(byte)0xD2);
        PLCTag speed=Tag("3","Speed",0,PLCTag.IOType.MEMORY,Utils.DataType.WORD,4,0,null);
        // stored with an alarm (equal to 999) that went off 3 times
        speed.alarmEnabled=true;
        speed.alarmValueComp=999;
        speed.alarmCount=3;
        // The list shows these tags in name order: Level, Speed, Start.
        Project(Tag("1","Start",0,PLCTag.IOType.INPUT,Utils.DataType.BIT,0,1,null),
                Tag("2","Level",0,PLCTag.IOType.INPUT,Utils.DataType.BYTE,2,0,null),speed);
        Show(3);
        ListView lv=List(a.inputs);
        // Values appear only after a poll cycle, so this waits up to 20 s for both read values to
        // be drawn.
        assertTrue(AppHost.Await(()->Row(lv,1)!=null && "200".equals(Text(Row(lv,0),R.id.et_plctag_item_value))
                && "1234".equals(Text(Row(lv,1),R.id.et_plctag_item_value)),20000));
        // Once tags are loaded, the status text hides.
        assertEquals(View.INVISIBLE,a.inputs.getView().findViewById(R.id.tv_io_status).getVisibility());
        assertEquals("3",Text(a.inputs.getView(),R.id.tv_io_count));
        View level=Row(lv,0),speedRow=Row(lv,1),start=Row(lv,2);
        assertEquals(Arrays.asList("Level","IB2","BYTE","200"),Arrays.asList(Text(level,R.id.tv_plctag_item_name),
                Text(level,R.id.tv_plctag_item_address),Text(level,R.id.tv_plctag_item_type),Text(level,R.id.et_plctag_item_value)));
        assertEquals(Arrays.asList("Speed","MW4","WORD","1234"),Arrays.asList(Text(speedRow,R.id.tv_plctag_item_name),
                Text(speedRow,R.id.tv_plctag_item_address),Text(speedRow,R.id.tv_plctag_item_type),Text(speedRow,R.id.et_plctag_item_value)));
        assertEquals(View.VISIBLE,speedRow.findViewById(R.id.tv_plctag_item_alarm).getVisibility());
        assertEquals("3",Text(speedRow,R.id.tv_plctag_item_alarm_count));
        // Level has no alarm, so its alarm mark stays hidden.
        assertEquals(View.INVISIBLE,level.findViewById(R.id.tv_plctag_item_alarm).getVisibility());
        assertEquals(Arrays.asList("Start","I0.1","BIT"),Arrays.asList(Text(start,R.id.tv_plctag_item_name),
                Text(start,R.id.tv_plctag_item_address),Text(start,R.id.tv_plctag_item_type)));
        ImageView bit=(ImageView)start.findViewById(R.id.iv_plctag_item_status);
        assertEquals(View.VISIBLE,bit.getVisibility());
        // getCreatedFromResId tells which drawable resource the image came from: the checked box
        // for a set bit.
        assertEquals(R.drawable.ic_check_box_black_24dp,shadowOf(bit.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchByNameOrAddressAndFilterByCategory() throws Exception
    {
        Start(Tag("1","Pump",0,PLCTag.IOType.INPUT,Utils.DataType.BIT,0,0,"Motors"),
                Tag("2","Fan",0,PLCTag.IOType.INPUT,Utils.DataType.BIT,0,1,"Motors"),
                Tag("3","Valve",0,PLCTag.IOType.INPUT,Utils.DataType.WORD,2,0,"Valves"));
        Show(3);
        ListView lv=List(a.inputs);
        SearchView search=(SearchView)Item(R.id.app_bar_search).getActionView();
        // "pu" matches Pump by name even though the case differs.
        search.setQuery("pu",false);
        assertTrue(AppHost.Await(()->Names(lv).equals(Arrays.asList("Pump")),10000));
        // "iw2" matches Valve by its address IW2, a WORD input at byte 2, again ignoring case.
        search.setQuery("iw2",false);
        assertTrue(AppHost.Await(()->Names(lv).equals(Arrays.asList("Valve")),10000));
        search.setQuery("nothing",false);
        assertTrue(AppHost.Await(()->Names(lv).isEmpty(),10000));
        // The count follows the filtered rows: 0 when nothing matches.
        assertEquals("0",Text(a.inputs.getView(),R.id.tv_io_count));
        search.setQuery("",false);
        assertTrue(AppHost.Await(()->Names(lv).size()==3,10000));
        Spinner cat=(Spinner)Item(R.id.action_ios_category).getActionView();
        // The category spinner lists All and Unsorted, then the tags' categories.
        assertEquals(Arrays.asList("All","Unsorted","Motors","Valves"),Items(cat));
        // Entry 2, Motors, keeps Fan and Pump, in name order.
        cat.setSelection(2);
        assertTrue(AppHost.Await(()->Names(lv).equals(Arrays.asList("Fan","Pump")),10000));
        assertEquals("2",Text(a.inputs.getView(),R.id.tv_io_count));
    }

    @Test
    public void addInputAndOutputThroughTheTagDialogAndOpenAutoCategory() throws Exception
    {
        Start();
        Show(3);
        // The options item goes straight to the fragment; Idle then lets the add dialog show.
        a.inputs.onOptionsItemSelected(Item(R.id.action_add_input));
        AppHost.Idle();
        // Only name, byte and bit are filled in; the dialog's other fields keep their defaults,
        // which give the memory area, so the row reads M0.1.
        AppHost.Dialog(R.id.et_plctag_name,"Start",R.id.et_plctag_byte,"0",R.id.et_plctag_bit,"1");
        assertEquals(Arrays.asList("Start"),Names(List(a.inputs)));
        assertEquals("M0.1",Text(Row(List(a.inputs),0),R.id.tv_plctag_item_address));
        Show(4);
        a.outputs.onOptionsItemSelected(Item(R.id.action_add_output));
        AppHost.Idle();
        AppHost.Dialog(R.id.et_plctag_name,"Lamp",R.id.et_plctag_byte,"3",R.id.et_plctag_bit,"0");
        assertEquals(Arrays.asList("Lamp"),Names(List(a.outputs)));
        // The new output also reaches the connection's output list.
        assertEquals("Lamp",a.pm.connPLC.GetOutputAddresses().get(0).name);
        // The auto-category item opens a dialog that holds its own list view.
        a.outputs.onOptionsItemSelected(Item(R.id.action_config_autocat));
        AppHost.Idle();
        AlertDialog d=(AlertDialog)ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(d.findViewById(R.id.lv_plc_conn_autocat));
    }

    @Test
    public void removeAndMoveToTheOtherList() throws Exception
    {
        Start(Tag("1","A",0,PLCTag.IOType.INPUT,Utils.DataType.BIT,0,0,null),
                Tag("2","B",0,PLCTag.IOType.INPUT,Utils.DataType.BIT,0,1,null),
                Tag("3","C",0,PLCTag.IOType.INPUT,Utils.DataType.BIT,1,0,null));
        Show(3);
        ListView lv=List(a.inputs);
        // Row 1 is B; checking it starts the action mode that Act needs.
        Check(lv,1);
        Act(lv,R.id.lv_plctag_remove);
        // A Dialog call with no fields only confirms the removal.
        AppHost.Dialog();
        assertEquals(Arrays.asList("A","C"),Names(lv));
        assertEquals(Arrays.asList("A","C"),Names(a.pm.connPLC.GetInputAddresses()));
        // the PLC polls BIT tags through its pool: the removed tag leaves it, none doubles
        assertEquals(Arrays.asList("A","C"),Names(AppHost.service.get().plcCon.InputAddressesBits));
        // After the removal, row 1 is C; entry 0 of the move dialog is Outputs.
        Move(lv,0,1);
        assertEquals("Outputs",Picked);
        AppHost.Dialog();
        assertEquals(Arrays.asList("A"),Names(a.pm.connPLC.GetInputAddresses()));
        assertEquals(Arrays.asList("C"),Names(a.pm.connPLC.GetOutputAddresses()));
        Show(4);
        assertEquals(Arrays.asList("C"),Names(List(a.outputs)));
        // back to Inputs and out again: C is then an output only
        Move(List(a.outputs),0,0);
        AppHost.Dialog();
        // The move back places C after A in the inputs.
        assertEquals(Arrays.asList("A","C"),Names(a.pm.connPLC.GetInputAddresses()));
        Show(3);
        Move(lv,0,1);
        AppHost.Dialog();
        assertEquals(Arrays.asList("A"),Names(a.pm.connPLC.GetInputAddresses()));
        assertEquals(Arrays.asList("C"),Names(a.pm.connPLC.GetOutputAddresses()));
    }

    @Test
    public void moveSeveralTagsToAnExistingOrNewCategory() throws Exception
    {
        Start(Tag("1","A",0,PLCTag.IOType.INPUT,Utils.DataType.BIT,0,0,"X"),
                Tag("2","B",0,PLCTag.IOType.INPUT,Utils.DataType.BIT,0,1,"Y"),
                Tag("3","C",0,PLCTag.IOType.INPUT,Utils.DataType.BIT,0,2,"Z"),
                Tag("4","D",0,PLCTag.IOType.INPUT,Utils.DataType.BIT,0,3,"W"));
        Show(3);
        ListView lv=List(a.inputs);
        // Picks entry 5 for rows 0 and 1 (A and B); Picked shows that entry is Z.
        Move(lv,5,0,1);
        assertEquals("Z",Picked);
        AppHost.Dialog();
        // A and B join C in Z, and D keeps W.
        assertEquals(Arrays.asList("Z","Z","Z","W"),Categories(a.pm.connPLC.GetInputAddresses()));
        Spinner cat=(Spinner)Item(R.id.action_ios_category).getActionView();
        // The spinner follows the moved tags to Z, so the list now shows only A, B and C.
        assertEquals("Z",cat.getSelectedItem());
        // Under the Z filter, rows 0 and 1 are again A and B; entry 1 is New Category, which asks
        // for a name.
        Move(lv,1,0,1);
        assertEquals("New Category",Picked);
        AppHost.Dialog();
        AlertDialog d=(AlertDialog)ShadowDialog.getLatestDialog();
        // The name dialog's text field gets Pumps, and its positive button applies it.
        AppHost.Find(d.getWindow().getDecorView(),EditText.class).setText("Pumps");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.Idle();
        assertEquals(Arrays.asList("Pumps","Pumps","Z","W"),Categories(a.pm.connPLC.GetInputAddresses()));
        assertEquals("Pumps",cat.getSelectedItem());
    }

    @Test
    public void editModifyValueSelectAllAndAddToHmi() throws Exception
    {
        Start(Tag("1","Sensor",0,PLCTag.IOType.INPUT,Utils.DataType.BIT,0,0,null),
                Tag("2","Lamp",0,PLCTag.IOType.OUTPUT,Utils.DataType.BIT,0,0,null),
                Tag("3","Set",0,PLCTag.IOType.OUTPUT,Utils.DataType.WORD,2,0,null));
        Show(3);
        ListView in=List(a.inputs);
        // stored tags load as inputs: Lamp and Set go to the outputs
        Move(in,0,0,2);
        AppHost.Dialog();
        // Sensor is now alone, at row 0.
        Check(in,0);
        Act(in,R.id.lv_plctag_edit);
        AppHost.Dialog(R.id.et_plctag_name,"Sensor2");
        assertEquals(Arrays.asList("Sensor2"),Names(in));
        // Renaming keeps the address I0.0.
        assertEquals("I0.0",Text(Row(in,0),R.id.tv_plctag_item_address));
        Show(4);
        ListView out=List(a.outputs);
        // Outputs in name order are Lamp and Set, so row 1 is Set, a WORD at QW2.
        Check(out,1);
        Act(out,R.id.lv_plctag_modify_value);
        AlertDialog d=(AlertDialog)ShadowDialog.getLatestDialog();
        AppHost.Find(d.getWindow().getDecorView(),EditText.class).setText("77");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.Idle();
        // the next cycle writes it to the PLC
        S7PlcStandIn plc=AppHost.Plc();
        // getBytes(OUTPUTS,0,2,2) returns QB2 and QB3; the word is stored high byte first, so 77
        // lands in the second byte.
        assertTrue(AppHost.Await(()->plc.getBytes(S7PlcStandIn.OUTPUTS,0,2,2)[1]==77,10000));
        Act(out,R.id.lv_plctag_selectall);
        // Select all leaves both outputs checked.
        assertEquals(2,out.getCheckedItemCount());
        Act(out,R.id.lv_plctag_add_hmi);
        // One HMI button per tag is added to the home screen, bound to IDs "2" and "3"; the IDs
        // are sorted because the order of the buttons is not tested.
        List<String> hmi=HmiButtons(a.home.getView(),new ArrayList<>());
        Collections.sort(hmi);
        assertEquals(Arrays.asList("2","3"),hmi);
    }

    @Test
    public void importMovesHandedTagsIntoInputsOrOutputs() throws Exception
    {
        Start(Tag("1","A",0,PLCTag.IOType.INPUT,Utils.DataType.BIT,0,0,null));
        Show(5);
        // UpdateView takes the tags to import directly, as they would be handed over.
        a.imports.UpdateView(new ArrayList<>(Arrays.asList(Tag("8","In",0,PLCTag.IOType.INPUT,Utils.DataType.BIT,4,0,null),
                Tag("9","Out",0,PLCTag.IOType.OUTPUT,Utils.DataType.BIT,4,0,null))));
        AppHost.Idle();
        ListView lv=List(a.imports);
        assertEquals(Arrays.asList("In","Out"),Names(lv));
        // Row 0 (In) with entry 0, Inputs: In joins A in the inputs.
        Move(lv,0,0);
        assertEquals("Inputs",Picked);
        AppHost.Dialog();
        assertEquals(Arrays.asList("A","In"),Names(a.pm.connPLC.GetInputAddresses()));
        // Entry 1, Outputs, for row 1.
        Move(lv,1,1);
        assertEquals("Outputs",Picked);
        AppHost.Dialog();
        assertEquals(Arrays.asList("Out"),Names(a.pm.connPLC.GetOutputAddresses()));
    }

    //---------------- helpers ----------------

    private static PLCTag Tag(String id,String name,int mode,PLCTag.IOType io,Utils.DataType type,int b,int bit,String cat)
    {
        // db -1 marks an address outside a data block; the area comes from io.
        PLCTag t=new PLCTag(id,name,new PLCTag.BitAddress(-1,b,bit),io,type);
        t.mode=mode;
        // A null cat leaves the tag with its default category.
        if(cat!=null)t.category=cat;
        return t;
    }
    /** Launches the app and selects project P with these tags. */
    private void Start(PLCTag... tags) throws Exception
    {
        AppHost.Plc();
        a=AppHost.Launch().get();
        Project(tags);
    }
    /** Makes project P at the stand-in, stores its tags as the Excel import does, selects it and waits for the link. */
    private void Project(PLCTag... tags) throws InterruptedException
    {
        AppHost.NewProject(a,"P",S7PlcStandIn.HOST);
        // With no tags, nothing is stored and the project starts empty.
        if(tags.length>0)
        {
            ListView projects=(ListView)a.findViewById(R.id.lv_projects);
            // Stores the tags against the first row of the project list, so P must be that row.
            ConnectionPLC.SaveSettingsData(a,ProjectManagerBase.PREFERENCE_ID,(Projects.ProjectData)projects.getAdapter().getItem(0),new ArrayList<>(Arrays.asList(tags)));
        }
        AppHost.SelectProject(a,"P");
        // Waits up to 20 s for the connection, so tests begin with a live link.
        assertTrue(AppHost.Await(()->a.pm.connPLC.ConnStatus.ConnectedDevice,20000));
    }
    /** A drawer switch; the host menu is rebuilt on the next frame. */
    private void Show(int screen)
    {
        a.ShowScreen(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
    private MenuItem Item(int id){return ((Toolbar)a.findViewById(R.id.toolbar)).getMenu().findItem(id);}
    private static ListView List(IOs f){return (ListView)f.getView().findViewById(R.id.lv_io);}
    private static String Text(View v,int id){return ((TextView)v.findViewById(id)).getText().toString();}
    /**
     * Idle first so the list has laid out its rows; getChildAt counts from the first visible row
     * and gives null for a row not on screen.
     */
    private static View Row(ListView lv,int i){AppHost.Idle();return lv.getChildAt(i-lv.getFirstVisiblePosition());}
    private static List<String> Names(ListView lv)
    {
        List<String> n=new ArrayList<>();
        // Reads the adapter, so rows that are not drawn on screen are included.
        for(int i=0;i<lv.getAdapter().getCount();i++)n.add(((PLCTag)lv.getAdapter().getItem(i)).name);
        return n;
    }
    private static List<String> Names(List<PLCTag> tags)
    {
        List<String> n=new ArrayList<>();
        for(PLCTag t:tags)n.add(t.name);
        return n;
    }
    private static List<String> Categories(List<PLCTag> tags)
    {
        List<String> n=new ArrayList<>();
        for(PLCTag t:tags)n.add(t.category);
        return n;
    }
    private static List<Object> Items(Spinner s)
    {
        List<Object> n=new ArrayList<>();
        for(int i=0;i<s.getAdapter().getCount();i++)n.add(s.getAdapter().getItem(i));
        return n;
    }
    /** Checks rows as a long-press and taps do: the first starts the contextual action mode. */
    private static void Check(ListView lv,int... rows)
    {
        // The first checked row makes the ListView start its contextual action mode; Idle lets it
        // settle.
        for(int r:rows)lv.setItemChecked(r,true);
        AppHost.Idle();
    }
    /** Taps an item of the contextual action bar. */
    private static void Act(ListView lv,int id)
    {
        // ListView keeps its action mode and callback in private fields; Act reads both and calls
        // onActionItemClicked as a tap would, so Check must have started the mode first.
        ActionMode mode=ReflectionHelpers.getField(lv,"mChoiceActionMode");
        AbsListView.MultiChoiceModeListener l=ReflectionHelpers.getField(lv,"mMultiChoiceModeCallback");
        l.onActionItemClicked(mode,new RoboMenuItem(id));
        AppHost.Idle();
    }
    /** Checks the rows, taps Move in the contextual action bar and picks the destination entry. */
    private static void Move(ListView lv,int pick,int... rows)
    {
        Check(lv,rows);
        Act(lv,R.id.lv_plctag_move);
        Pick(pick);
    }
    /**
     * Text of the entry Pick last chose, kept for the assertions.
     */
    private static String Picked;
    /** Taps an entry of the open list dialog. */
    private static void Pick(int which)
    {
        AlertDialog d=(AlertDialog)ShadowDialog.getLatestDialog();
        // Records the entry's text before the click, which may close the dialog.
        Picked=String.valueOf(d.getListView().getAdapter().getItem(which));
        // performItemClick with a null view runs the list's click listener for position which,
        // just as a tap would.
        d.getListView().performItemClick(null,which,which);
        AppHost.Idle();
    }
    /** The tag IDs bound to the HMI's buttons. */
    private static List<String> HmiButtons(View v,List<String> ids)
    {
        // Collects each button's bindTextID depth first; a button's own children are not searched.
        if(v instanceof CustomSizableButton)ids.add(((CustomSizableButton)v).bindTextID);
        else if(v instanceof ViewGroup)
            for(int i=0;i<((ViewGroup)v).getChildCount();i++)HmiButtons(((ViewGroup)v).getChildAt(i),ids);
        return ids;
    }
}
