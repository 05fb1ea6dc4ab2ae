/*
 * Drives the Inputs screen through Robolectric as a user would, then reads the results back from
 * the inputs list adapter or from a.pm.connPLC. Start is the shared setup: it makes a project
 * against S7PlcStandIn.HOST, selects it and shows screen 3. Add clicks a menu item, idles the
 * looper and fills the newest dialog through AppHost.Dialog. Shown flattens the list into "name
 * address;" pairs for compact comparison. The alarm tests set input bytes on the S7PlcStandIn PLC
 * and wait with AppHost.Await for polled values and notifications.
 */
package com.quameno.plc;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.quameno.AppHost;
import com.quameno.s7plcdroid.MainActivityNav;
import com.quameno.s7plcdroid.R;
import com.quameno.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import s7plc.S7PlcStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Tags through the Inputs screen: the add/edit dialog, auto-category rules, alarms and the tag limit. */
@RunWith(RobolectricTestRunner.class)
public class PLCTagsTest
{
    private static MainActivityNav Start(String project) throws Exception
    {
        // AppHost.Plc() runs before Launch, and the project is selected before screen 3 is shown,
        // so every tag added later belongs to this project.
        AppHost.Plc();
        MainActivityNav a=AppHost.Launch().get();
        AppHost.NewProject(a,project,S7PlcStandIn.HOST);
        AppHost.SelectProject(a,project);
        a.ShowScreen(3);
        return a;
    }
    /** Opens the Inputs screen's add dialog and fills it. */
    private static void AddInput(MainActivityNav a,String name,String bit)
    {
        // The byte is always "2", so a tag added here reads back as M2.<bit>, e.g. bit "3" gives
        // "Start M2.3".
        Add(a,R.id.action_add_input,name,"2",bit);
    }
    private static void Add(MainActivityNav a,int menuItem,String name,String byteNr,String bit)
    {
        shadowOf(a).clickMenuItem(menuItem);
        // Idling after the click lets the dialog opened by the menu item exist before
        // AppHost.Dialog looks it up.
        AppHost.Idle();
        AppHost.Dialog(R.id.et_plctag_name,name,R.id.et_plctag_byte,byteNr,R.id.et_plctag_bit,bit);
    }
    private static String Shown(MainActivityNav a)
    {
        // Each adapter item is a PLCTag; two tags give, for example, "Start M2.3;Stop M2.4;", in
        // list order.
        ListView lv=(ListView)a.inputs.getView().findViewById(R.id.lv_io);
        StringBuilder s=new StringBuilder();
        for(int i=0;i<lv.getAdapter().getCount();i++)
        {
            PLCTag t=(PLCTag)lv.getAdapter().getItem(i);
            s.append(t.name).append(' ').append(t.GetAddressString()).append(';');
        }
        return s.toString();
    }

    @Test
    public void tagDialogAddsEditsRefusesAndSaves() throws Exception
    {
        MainActivityNav a=Start("Tags");
        // An empty name is refused with a toast, and the dialog stays open, so the following
        // Dialog calls refill this same dialog.
        AddInput(a,"","3");
        assertEquals("Tag name cannot be empty.",ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The name is now set but the bit is blank, so the byte/bit check refuses it and the
        // dialog still stays open.
        AppHost.Dialog(R.id.et_plctag_name,"Start",R.id.et_plctag_bit,"");
        assertEquals("Byte and bit must be numbers.",ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppHost.Dialog(R.id.et_plctag_bit,"3");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Start M2.3;",Shown(a));

        // Bit 3 again collides with Start's M2.3 and is refused; bit 4 is then accepted in the
        // same dialog, and the new tag is appended after Start.
        AddInput(a,"Stop","3");
        assertEquals("Address already exist.",ShadowToast.getTextOfLatestToast());
        AppHost.Dialog(R.id.et_plctag_bit,"4");
        assertEquals("Start M2.3;Stop M2.4;",Shown(a));

        PLCTag start=a.pm.connPLC.GetInputAddresses().get(0);
        // Editing goes through the fragment's listener with index 0, and the dialog opens
        // prefilled with the tag's current name.
        a.inputs.GetListener().onEditIO(start,0);
        AppHost.Idle();
        assertEquals("Start",((EditText)ShadowDialog.getLatestDialog().findViewById(R.id.et_plctag_name)).getText().toString());
        AppHost.Dialog(R.id.et_plctag_name,"Run",R.id.et_plctag_bit,"5");
        assertEquals("Run M2.5;Stop M2.4;",Shown(a));
        // After the edit, the tag at index 0 has a new name and address but the same ID, so the
        // edit changes the tag in place instead of adding one.
        assertEquals(start.ID,a.pm.connPLC.GetInputAddresses().get(0).ID);

        // Saved with the project: a relaunched app shows them once the project is selected.
        MainActivityNav b=AppHost.Launch().get();
        // The second activity never calls NewProject, so the two tags it shows can only come from
        // the stored project.
        AppHost.SelectProject(b,"Tags");
        b.ShowScreen(3);
        assertEquals("Run M2.5;Stop M2.4;",Shown(b));
    }

    @Test
    public void autoCategoryRuleIsAddedAndDeleted() throws Exception
    {
        MainActivityNav a=Start("Cats");
        // The rules dialog stays open while its add sub-dialog takes category "Motors" with key
        // "Mot". That leaves one rule row, and the positive button then closes the rules dialog.
        shadowOf(a).clickMenuItem(R.id.action_config_autocat);
        AppHost.Idle();
        AlertDialog rules=(AlertDialog)ShadowDialog.getLatestDialog();
        rules.findViewById(R.id.b_plc_conn_autocat_add).performClick();
        AppHost.Idle();
        AppHost.Dialog(R.id.et_plc_conn_autocat_add_cat,"Motors",R.id.et_plc_conn_autocat_add_key,"Mot");
        ListView lv=(ListView)rules.findViewById(R.id.lv_plc_conn_autocat);
        assertEquals(1,lv.getAdapter().getCount());
        rules.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AddInput(a,"Mot1","0");
        // Mot1 matches the rule's key "Mot" and is filed under Motors.
        assertEquals("Motors",a.pm.connPLC.GetInputAddresses().get(0).category);

        shadowOf(a).clickMenuItem(R.id.action_config_autocat);
        AppHost.Idle();
        rules=(AlertDialog)ShadowDialog.getLatestDialog();
        lv=(ListView)rules.findViewById(R.id.lv_plc_conn_autocat);
        assertEquals(1,lv.getAdapter().getCount());
        // The delete icon is on a row view freshly built by getView. Clicking it removes the rule
        // from the same adapter, so the count drops from 1 to 0.
        lv.getAdapter().getView(0,null,lv).findViewById(R.id.iv_plc_conn_autocat_item_delete).performClick();
        AppHost.Idle();
        assertEquals(0,lv.getAdapter().getCount());
        rules.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The tag the rule sorted keeps its category, also when it is edited.
        a.inputs.GetListener().onEditIO(a.pm.connPLC.GetInputAddresses().get(0),0);
        AppHost.Idle();
        AppHost.Dialog(R.id.et_plctag_bit,"5");
        assertEquals("Mot1 M2.5",a.pm.connPLC.GetInputAddresses().get(0).name+" "+a.pm.connPLC.GetInputAddresses().get(0).GetAddressString());
        assertEquals("Motors",a.pm.connPLC.GetInputAddresses().get(0).category);
        AddInput(a,"Mot2","1");
        // With the rule gone, Mot2 falls back to "Unsorted". It sits at index 1 because tags stay
        // in the order they were added.
        assertEquals("Unsorted",a.pm.connPLC.GetInputAddresses().get(1).category);
    }

    @Test
    public void projectHoldsAtMostTenTags() throws Exception
    {
        MainActivityNav a=Start("Tier");
        // Nine inputs at bytes 0 to 8 plus one output at byte 20 (added on screen 4) make ten tags
        // across both lists.
        for(int i=0;i<9;i++)Add(a,R.id.action_add_input,"In"+i,String.valueOf(i),"0");
        a.ShowScreen(4);
        Add(a,R.id.action_add_output,"Out","20","0");
        a.ShowScreen(3);
        // The count of shown dialogs is taken first, so the refused add below can be shown to open
        // no dialog.
        int dialogs=ShadowDialog.getShownDialogs().size();
        shadowOf(a).clickMenuItem(R.id.action_add_input);
        AppHost.Idle();
        assertEquals("Can't add tag.\nYou are limited to 10 tags per project in Free version.",ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs,ShadowDialog.getShownDialogs().size());
        assertEquals(9,a.pm.connPLC.GetInputAddresses().size());
        assertEquals(1,a.pm.connPLC.GetOutputAddresses().size());
    }

    @Test
    public void tagAlarmPostsItsNotification() throws Exception
    {
        S7PlcStandIn plc=AppHost.Plc();
        // Input byte 0 is 50 before the project connects, which stays below the alarm's threshold
        // of 100.
        plc.setInput(0,50);
        MainActivityNav a=Start("Alarm");
        shadowOf(a).clickMenuItem(R.id.action_add_input);
        AppHost.Idle();
        AlertDialog d=(AlertDialog)ShadowDialog.getLatestDialog();
        ((Spinner)d.findViewById(R.id.spin_plctag_iotype)).setSelection(0);
        ((Spinner)d.findViewById(R.id.spin_plctag_tagtype)).setSelection(1);
        ((CheckBox)d.findViewById(R.id.cb_plctag_alarm)).setChecked(true);
        // Idling after ticking the alarm box lets cv_plctag_comp fill in. Its child 0 is the
        // comparator spinner and its child 2 is the threshold field.
        AppHost.Idle();
        ViewGroup cv=(ViewGroup)d.findViewById(R.id.cv_plctag_comp);
        ((Spinner)cv.getChildAt(0)).setSelection(Utils.ComparatorTypes.GREATER.ordinal());
        ((EditText)cv.getChildAt(2)).setText("100");
        // Tag type 1 at byte 0 gives address IB0, with an alarm when the value is greater than
        // 100, held for 300 ms.
        AppHost.Dialog(R.id.et_plctag_name,"Level",R.id.et_plctag_byte,"0",R.id.et_plctag_alarm_duration,"300");
        PLCTag tag=a.pm.connPLC.GetInputAddresses().get(0);
        assertEquals("IB0",tag.GetAddressString());
        ShadowNotificationManager nm=shadowOf((NotificationManager)AppHost.App().getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits up to 20 s for the polled value 50, then idles another second to show that no
        // notification 67000 appears while 50 is not above 100.
        assertTrue(AppHost.Await(()->Integer.valueOf(50).equals(Number(tag.GetValue())),20000));
        AppHost.Await(()->false,1000);
        assertNull(nm.getNotification(67000));

        plc.setInput(0,200);
        // Plain sleeps wait for the polled value 200, capped at 100 × 50 ms, without going through
        // AppHost.Await.
        for(int i=0;i<100 && !Integer.valueOf(200).equals(Number(tag.GetValue()));i++)Thread.sleep(50);
        Thread.sleep(500);
        // The value meets the alarm, but its 300 ms duration runs on the main looper, not yet advanced.
        assertNull(nm.getNotification(67000));
        // Only under AppHost.Await does the notification appear, with text "<name> (Alarm)".
        assertTrue(AppHost.Await(()->nm.getNotification(67000)!=null,10000));
        assertEquals("Level (Alarm)",shadowOf(nm.getNotification(67000)).getContentText().toString());
        plc.setInput(0,50);
        // Dropping back to 50 ends the alarm, and the notification is cancelled.
        assertTrue(AppHost.Await(()->nm.getNotification(67000)==null,10000));
    }
    /** Set again without a duration, an alarm follows at once; removed, its pending countdown never fires. */
    @Test
    public void alarmCountdownEndsWhenSetAgainOrRemoved() throws Exception
    {
        // Two bare tags with no activity or PLC, forced to connected, so SetAlarm can be exercised
        // directly.
        PLCTag t=new PLCTag("1","T",new PLCTag.BitAddress(-1,0,0),PLCTag.IOType.INPUT,Utils.DataType.BYTE);
        PLCTag u=new PLCTag("2","U",new PLCTag.BitAddress(-1,1,0),PLCTag.IOType.INPUT,Utils.DataType.BYTE);
        t.connected=u.connected=true;
        t.SetAlarm(0,Utils.ComparatorTypes.EQUAL,2000);
        u.SetAlarm(0,Utils.ComparatorTypes.EQUAL,300);
        // After 200 ms neither countdown (2000 ms and 300 ms) has finished.
        AppHost.Await(()->false,200);
        // Setting t again without a duration raises its alarm at once instead of after the
        // remaining 1800 ms. Removing u's alarm means its 300 ms countdown never sets alarmStatus,
        // even 500 ms later.
        t.SetAlarm(0,Utils.ComparatorTypes.EQUAL);
        u.RemoveAlarm();
        assertTrue(AppHost.Await(()->t.alarmStatus,1000));
        AppHost.Await(()->false,500);
        assertFalse(u.alarmStatus);
    }
    /**
     * Masks to 0..255, so a byte read as signed still compares equal: 200 stored in a signed byte
     * is -56, and -56 & 0xFF is 200. Anything that is not a Number gives null, so the equals
     * checks fail until a value has been polled.
     */
    private static Integer Number(Object v){return v instanceof Number?((Number)v).intValue()&0xFF:null;}
}
