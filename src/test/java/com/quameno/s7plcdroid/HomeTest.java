/*
 * Robolectric tests that drive the HMI home screen of MainActivityNav end to end against the PLC
 * server from AppHost.Plc. The helpers create and select a project, add tags through the Inputs or
 * Outputs add dialog, and hand them to Home. They then find the resulting CustomSizableButton
 * children of rl_home_main by header text. The tests check button shape and labels from the tag
 * type, colours after a read cycle, writes on tap, drag and pinch gestures, the menu actions and
 * the background dialog. They check persistence by selecting another project and coming back.
 * Tests that close the PLC server restart it in a finally block so later tests find it running.
 */
package com.quameno.s7plcdroid;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.quameno.AppHost;
import com.quameno.plc.PLCTag;
import com.quameno.views.CustomSizableButton;
import com.quameno.views.TouchableCustomView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;

import s7plc.S7PlcStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The HMI screen: buttons bound to tags, live values, writes, gestures, menu and background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest
{
    /** Adds a tag through the Inputs (0) or Outputs (1) screen's add dialog; type is the dialog's type position (0 BIT, 2 WORD). */
    private static void AddTag(MainActivityNav a, int list, String name, int type, int byteNo)
    {
        (list == 0 ? a.pm.InputsFrag : a.pm.OutputsFrag).GetListener().onAddIO(0);
        // The dialog is fetched only after AppHost.Idle, so the one opened by onAddIO is the
        // latest dialog.
        AppHost.Idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.spin_plctag_tagtype)).setSelection(type);
        // AppHost.Dialog takes id and text pairs: the name goes to et_plctag_name and the byte
        // number, as text, to et_plctag_byte.
        AppHost.Dialog(R.id.et_plctag_name, name, R.id.et_plctag_byte, String.valueOf(byteNo));
    }

    /** The project's tags of one list handed to the list's "add to HMI", as its action mode does. */
    private static void AddToHmi(MainActivityNav a, int list)
    {
        // Every tag currently in the list is handed over, including tags already on the HMI, so
        // calling this twice re-offers the same tags.
        ArrayList<PLCTag> tags = list == 0 ? a.pm.connPLC.GetInputAddresses() : a.pm.connPLC.GetOutputAddresses();
        (list == 0 ? a.pm.InputsFrag : a.pm.OutputsFrag).GetListener().onAddtoHMI(tags.toArray(new PLCTag[0]));
        AppHost.Idle();
    }

    /**
     * Only direct children of rl_home_main that are CustomSizableButton instances are collected;
     * other child views are skipped.
     */
    private static ArrayList<CustomSizableButton> Buttons(MainActivityNav a)
    {
        RelativeLayout rl = (RelativeLayout) a.findViewById(R.id.rl_home_main);
        ArrayList<CustomSizableButton> list = new ArrayList<>();
        for (int i = 0; i < rl.getChildCount(); i++)
            if (rl.getChildAt(i) instanceof CustomSizableButton) list.add((CustomSizableButton) rl.getChildAt(i));
        return list;
    }

    /**
     * The first button whose header text equals the name wins; null means no button carries it,
     * which the delete test relies on.
     */
    private static CustomSizableButton Button(MainActivityNav a, String name)
    {
        for (CustomSizableButton b : Buttons(a)) if (name.equals(b.getHeaderTextString())) return b;
        return null;
    }

    /**
     * The project must be created and selected before any tag is added, because AddTag and
     * AddToHmi work on a.pm and its connPLC for that project.
     */
    private static MainActivityNav Start(String project) throws Exception
    {
        AppHost.Plc();
        MainActivityNav a = AppHost.Launch().get();
        AppHost.NewProject(a, project, S7PlcStandIn.HOST);
        AppHost.SelectProject(a, project);
        return a;
    }

    /** Waits until the project's PLC is connected, so no connection change rebuilds the menu (and drops the selection) mid-gesture. */
    private static void Connected(MainActivityNav a) throws Exception
    {
        // The test fails here if ConnectedDevice is not true within the 20000 limit given to
        // Await.
        assertTrue(AppHost.Await(() -> a.pm.connPLC.ConnStatus.ConnectedDevice, 20000));
        AppHost.Idle();
    }

    /** Selects another project, then this one again, so Home loads this project's layout anew. */
    private static void Reselect(MainActivityNav a, String project)
    {
        // Switching to "Spare" makes Home drop the current layout, so selecting the project again
        // rebuilds its buttons from saved settings rather than from views still in memory.
        AppHost.NewProject(a, "Spare", S7PlcStandIn.HOST);
        AppHost.SelectProject(a, "Spare");
        AppHost.SelectProject(a, project);
        // Screen 0 is the HMI; ShowScreen brings it back after the project switch.
        a.ShowScreen(0);
    }

    @Test
    public void addToHmiMakesOneButtonPerTagSavedPerProject() throws Exception
    {
        // Closing the server leaves connPLC without answers, so button values come only from what
        // the test sets.
        S7PlcStandIn plc = AppHost.Plc();
        plc.close();
        try
        {
            // No PLC answers: live values would make every input round (Home.updateTag).
            MainActivityNav a = Start("Line");
            AddTag(a, 0, "Start", 0, 0);
            AddTag(a, 0, "Speed", 2, 2);
            AddToHmi(a, 0);
            // The same two tags are offered a second time; the count of 2 below shows that a tag
            // already on the HMI gets no second button.
            AddToHmi(a, 0);
            a.ShowScreen(0);
            assertEquals(2, Buttons(a).size());
            CustomSizableButton bit = Button(a, "Start"), word = Button(a, "Speed");
            // The view type follows the tag type: BIT gives ROUND, and WORD gives RECTANGLE with
            // its value as text.
            assertEquals(TouchableCustomView.ViewType.ROUND, bit.getType());
            assertEquals(TouchableCustomView.ViewType.RECTANGLE, word.getType());
            assertEquals("0", word.getTextString());
            // Copies are taken so the comparison after the reload uses values captured now.
            float[] bitSize = bit.getSizeRatios().clone(), wordSize = word.getSizeRatios().clone();
            int[] wordPos = word.getPosition();

            // A fresh project shows no buttons, so the layout is stored per project.
            AppHost.NewProject(a, "Other", S7PlcStandIn.HOST);
            AppHost.SelectProject(a, "Other");
            assertEquals(0, Buttons(a).size());
            AppHost.SelectProject(a, "Line");
            assertEquals(2, Buttons(a).size());
            // The 1e-4 tolerance allows for float rounding through saving and loading.
            assertArrayEquals(bitSize, Button(a, "Start").getSizeRatios(), 1e-4f);
            assertArrayEquals(wordSize, Button(a, "Speed").getSizeRatios(), 1e-4f);
            assertArrayEquals(wordPos, Button(a, "Speed").getPosition());
        }
        finally { plc.start(); }
    }

    /** A BIT input, a WORD input, a BIT output and a WORD output, all added to the HMI. */
    private static MainActivityNav StartWithFourTags() throws Exception
    {
        // Inputs and outputs use the same byte numbers (0 and 2); they live in separate lists, so
        // they do not clash.
        MainActivityNav a = Start("Plant");
        AddTag(a, 0, "In", 0, 0);
        AddTag(a, 0, "Level", 2, 2);
        AddTag(a, 1, "Out", 0, 0);
        AddTag(a, 1, "Set", 2, 2);
        AddToHmi(a, 0);
        AddToHmi(a, 1);
        a.ShowScreen(0);
        return a;
    }

    /**
     * Inputs are searched before outputs, so a name used in both lists finds the input; the result
     * is null when no tag has the name.
     */
    private static PLCTag Tag(MainActivityNav a, String name)
    {
        for (PLCTag t : a.pm.connPLC.GetInputAddresses()) if (name.equals(t.name)) return t;
        for (PLCTag t : a.pm.connPLC.GetOutputAddresses()) if (name.equals(t.name)) return t;
        return null;
    }

    /** Hands the current tag values to the screens as the read cycle does. */
    private static void ReadCycle(MainActivityNav a)
    {
        // No PLC read happens here; whatever SetValue stored is what both screens receive.
        a.pm.UpdateInputFrag(a.pm.connPLC.GetInputAddresses());
        a.pm.UpdateOutputFrag(a.pm.connPLC.GetOutputAddresses());
        AppHost.Idle();
    }

    private static int Colour(MainActivityNav a, int id)
    {
        // Resolves a colour resource to its ARGB int so it can be compared with the values
        // returned by getColors.
        return a.getResources().getColor(id);
    }

    @Test
    public void liveValuesColourAndLabelTheButtons() throws Exception
    {
        S7PlcStandIn plc = AppHost.Plc();
        plc.close();
        try
        {
            // No PLC answers, so only the values handed here reach the screen.
            MainActivityNav a = StartWithFourTags();
            // Only In, Level and Set get values; Out keeps its default, so it shows the off
            // colour.
            Tag(a, "In").SetValue(true);
            Tag(a, "Level").SetValue((short) 42);
            Tag(a, "Set").SetValue((short) 7);
            ReadCycle(a);
            // BIT buttons carry their state colour at index 0, and WORD buttons at index 2.
            assertEquals(Colour(a, R.color.GreenON), Button(a, "In").getColors()[0]);
            // An output that is off shows RedOFF, while an input that is off shows GrayOFF, as
            // checked at the end of this test.
            assertEquals(Colour(a, R.color.RedOFF), Button(a, "Out").getColors()[0]);
            assertEquals("42", Button(a, "Level").getTextString());
            assertEquals(Colour(a, R.color.YellowON), Button(a, "Level").getColors()[2]);
            // Setting values does not change the shape a button got from its tag type.
            assertEquals(TouchableCustomView.ViewType.RECTANGLE, Button(a, "Level").getType());
            assertEquals(TouchableCustomView.ViewType.ROUND, Button(a, "Out").getType());
            assertEquals("7", Button(a, "Set").getTextString());
            assertEquals(Colour(a, R.color.GreenON), Button(a, "Set").getColors()[2]);
            Tag(a, "In").SetValue(false);
            ReadCycle(a);
            assertEquals(Colour(a, R.color.GrayOFF), Button(a, "In").getColors()[0]);
        }
        finally { plc.start(); }
    }

    /** Runs the main looper's next ms milliseconds (timers included). */
    private static void Wait(long ms)
    {
        // idleFor advances the clock as well, so delayed callbacks such as the 500 ms hold in the
        // drag test actually fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A short touch; the looper is not run, so the menu stays as the tap left it. */
    private static void Tap(android.view.View v)
    {
        // Both events share down time t and sit at (10,10); the up event comes 50 ms later, which
        // keeps the touch short.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void tappingAnOutputButtonWritesIt() throws Exception
    {
        S7PlcStandIn plc = AppHost.Plc();
        plc.close();
        try
        {
            // No PLC answers, so the values are the ones the project manager sets for the write.
            MainActivityNav a = StartWithFourTags();
            // A read cycle first, so each button holds the tag's current value before it is
            // tapped.
            ReadCycle(a);
            // Tapping a BIT output turns it from false to true.
            Tap(Button(a, "Out"));
            assertEquals(true, Tag(a, "Out").GetValue());
            // Tapping an input writes nothing, so it stays false.
            Tap(Button(a, "In"));
            assertEquals(false, Tag(a, "In").GetValue());
            // A WORD output opens a value dialog instead; the typed "9" is accepted with the
            // positive button.
            Tap(Button(a, "Set"));
            AppHost.Idle();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            AppHost.Find(d.getWindow().getDecorView(), EditText.class).setText("9");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.Idle();
            assertEquals("9", Tag(a, "Set").GetValueString());
        }
        finally { plc.start(); }
    }

    /**
     * Pointer i gets id i and position (xs[i], 200) with pressure and size 1. The trailing
     * arguments set meta state, button state and device to 0, x and y precision to 1, and edge
     * flags, source and flags to 0.
     */
    private static MotionEvent Pinch(long down, int action, float... xs)
    {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++)
        {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xs[i];
            pc[i].y = 200;
            pc[i].pressure = pc[i].size = 1;
        }
        return MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, xs.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragMovesPinchResizesPerAxisAndTextSizeChanges() throws Exception
    {
        MainActivityNav a = Start("Press");
        Connected(a);
        AddTag(a, 0, "Motor", 0, 0);
        AddToHmi(a, 0);
        a.ShowScreen(0);
        final CustomSizableButton b = Button(a, "Motor");
        int[] p0 = b.getPosition();
        float[] s0 = b.getSizeRatios().clone();

        long t = android.os.SystemClock.uptimeMillis();
        // The finger is held 500 ms between down and move; the move of (30,50) then shifts the
        // button by the same amount.
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        Wait(500);
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 130, 150, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 130, 150, 0));
        assertArrayEquals(new int[]{p0[0] + 30, p0[1] + 50}, b.getPosition());

        t = android.os.SystemClock.uptimeMillis();
        b.dispatchTouchEvent(Pinch(t, MotionEvent.ACTION_DOWN, 0));
        // The action is combined with pointer index 1 so the second finger lands at x=1000.
        b.dispatchTouchEvent(Pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 1000));
        // All pointers share y=200, so only the horizontal span changes. It grows from 1040 at the
        // first move to 1300, and the width scales by 1300/1040 = 1.25 while the height ratio
        // stays as it was.
        b.dispatchTouchEvent(Pinch(t, MotionEvent.ACTION_MOVE, 0, 1040));
        b.dispatchTouchEvent(Pinch(t, MotionEvent.ACTION_MOVE, 0, 1300));
        b.dispatchTouchEvent(Pinch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 1300));
        b.dispatchTouchEvent(Pinch(t, MotionEvent.ACTION_UP, 0));
        Wait(500);
        assertEquals(s0[0] * 1300f / 1040f, b.getSizeRatios()[0], 1e-3f);
        assertEquals(s0[1], b.getSizeRatios()[1], 1e-6f);

        // The size dialog's SeekBar at progress 16, once confirmed, reads back as a text size
        // ratio of 0.8.
        b.openSizeDialog();
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        AppHost.Find(d.getWindow().getDecorView(), android.widget.SeekBar.class).setProgress(16);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.Idle();
        assertEquals(0.8f, b.getTextSizeRatio(), 1e-6f);

        // After a reload the moved position and the pinched size must both come back.
        Reselect(a, "Press");
        CustomSizableButton r = Button(a, "Motor");
        assertArrayEquals(new int[]{p0[0] + 30, p0[1] + 50}, r.getPosition());
        assertArrayEquals(b.getSizeRatios(), r.getSizeRatios(), 1e-4f);
    }

    private static void Menu(MainActivityNav a, int id)
    {
        ((android.support.v7.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        AppHost.Idle();
    }

    private static android.view.MenuItem MenuItem(MainActivityNav a, int id)
    {
        return ((android.support.v7.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static void Answer(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHost.Idle();
    }

    @Test
    public void menuLocksGoesFullscreenZoomsDeletesAndClears() throws Exception
    {
        MainActivityNav a = Start("Mill");
        Connected(a);
        AddTag(a, 0, "A", 0, 0);
        AddTag(a, 0, "B", 0, 1);
        AddToHmi(a, 0);
        a.ShowScreen(0);
        // Lock switches the item title to "Unlock" and makes buttons unmovable; a second press
        // undoes both.
        Menu(a, R.id.action_hmi_lock);
        assertEquals("Unlock", MenuItem(a, R.id.action_hmi_lock).getTitle().toString());
        assertEquals(false, Button(a, "A").isMoveable);
        Menu(a, R.id.action_hmi_lock);
        assertEquals("Lock", MenuItem(a, R.id.action_hmi_lock).getTitle().toString());
        assertEquals(true, Button(a, "A").isMoveable);

        Menu(a, R.id.action_hmi_fullscreen);
        assertEquals(false, a.getSupportActionBar().isShowing());
        Menu(a, R.id.action_hmi_fullscreen);
        assertEquals(true, a.getSupportActionBar().isShowing());

        float w = Button(a, "A").getSizeRatios()[0];
        // Zoom in multiplies the width ratio by 1.1 and zoom out by 0.9, so one of each leaves
        // 0.99 of the start width, not the start width.
        Menu(a, R.id.action_hmi_zoomin);
        assertEquals(w * 1.1f, Button(a, "A").getSizeRatios()[0], 1e-4f);
        Menu(a, R.id.action_hmi_zoomout);
        assertEquals(w * 1.1f * 0.9f, Button(a, "A").getSizeRatios()[0], 1e-4f);

        // The tap selects A, which shows the delete item; Tap does not idle the looper, so the
        // selection survives until delete is chosen.
        Tap(Button(a, "A"));
        assertEquals(true, MenuItem(a, R.id.action_hmi_delete).isVisible());
        Menu(a, R.id.action_hmi_delete);
        // The negative answer keeps both buttons; the positive answer on the next attempt removes
        // A.
        Answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, Buttons(a).size());
        Tap(Button(a, "A"));
        Menu(a, R.id.action_hmi_delete);
        Answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(null, Button(a, "A"));

        // Clear removes every button, and the reload shows the empty layout was saved.
        Menu(a, R.id.action_hmi_clear);
        Answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, Buttons(a).size());
        Reselect(a, "Mill");
        assertEquals(0, Buttons(a).size());
    }

    /** Picks the swatch of this colour in the colour picker stand-in and presses OK. */
    private static void PickColour(MainActivityNav a, int colour)
    {
        // The picker dialog is found through its fragment tag "color-picker-dialog" in the
        // activity's FragmentManager.
        android.app.AlertDialog d = (android.app.AlertDialog) ((ColorPickerDialog) a.getFragmentManager().findFragmentByTag("color-picker-dialog")).getDialog();
        android.widget.GridLayout grid = AppHost.Find(d.getWindow().getDecorView(), android.widget.GridLayout.class);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((ColorDrawable) grid.getChildAt(i).getBackground()).getColor() == colour) grid.getChildAt(i).performClick();
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.Idle();
    }

    /** Opens the background dialog from the menu and picks a colour and a picture in it. */
    private static android.app.AlertDialog BackgroundDialog(MainActivityNav a, int colour, Uri picture)
    {
        // The colour is picked first and then the picture, each through its own preview image in
        // the dialog.
        Menu(a, R.id.action_hmi_background);
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        d.findViewById(R.id.imageView_Background_Color).performClick();
        AppHost.Idle();
        PickColour(a, colour);
        d.findViewById(R.id.imageView_Background_Image).performClick();
        AppHost.Idle();
        // The picture is chosen through an ACTION_GET_CONTENT activity started for a result; the
        // test answers it with RESULT_OK and the Uri as data.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        AppHost.Idle();
        return d;
    }

    private static void AssertBackground(MainActivityNav a, int colour, ImageView.ScaleType scale)
    {
        // The colour is read from rl_home_main's background and the picture from
        // iv_home_background; both sit on the same screen.
        assertEquals(colour, ((ColorDrawable) a.findViewById(R.id.rl_home_main).getBackground()).getColor());
        ImageView iv = (ImageView) a.findViewById(R.id.iv_home_background);
        assertEquals(scale, iv.getScaleType());
        assertNotNull(iv.getDrawable());
    }

    @Test
    public void backgroundDialogSetsColourPictureAndScaleTypeCancelKeepsScreen() throws Exception
    {
        // The device: storage mounted, not yet granted; background tasks wait, as on a busy device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With a PausedExecutorService, AsyncTasks are queued and do not run on their own.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        shadowOf(AppHost.App()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivityNav a = Start("Yard");
        a.ShowScreen(0);
        // the first tap asks for the permission; once granted, the next tap opens the dialog
        Menu(a, R.id.action_hmi_background);
        // Without the storage permission, the menu item only requests it; the dialog opens on the
        // next tap.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(AppHost.App()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.app.AlertDialog d = BackgroundDialog(a, Color.RED, Uri.parse("content://media/external/images/media/1"));
        // The fit radio maps to FIT_CENTER; the isImage check box makes the picture part of the
        // background.
        d.findViewById(R.id.radio_fit).performClick();
        ((CheckBox) d.findViewById(R.id.checkBox_Background_isImage)).setChecked(true);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.Idle();
        AssertBackground(a, Color.RED, ImageView.ScaleType.FIT_CENTER);

        // The second round picks green and centre, then cancels, so the red, fit-centred
        // background must stay, before and after a reload.
        d = BackgroundDialog(a, Color.GREEN, Uri.parse("content://media/external/images/media/2"));
        d.findViewById(R.id.radio_center).performClick();
        d.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.Idle();
        AssertBackground(a, Color.RED, ImageView.ScaleType.FIT_CENTER);
        Reselect(a, "Yard");
        AssertBackground(a, Color.RED, ImageView.ScaleType.FIT_CENTER);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeButtonKeepsItsSizeOnReloadAndZoomOutShrinksIt() throws Exception
    {
        MainActivityNav a = Start("Hall");
        // A WORD tag gives a RECTANGLE button. Its layout size in pixels, measured in landscape,
        // must survive the reload unchanged.
        AddTag(a, 0, "Fan", 2, 0);
        AddToHmi(a, 0);
        a.ShowScreen(0);
        android.view.ViewGroup.LayoutParams lp = Button(a, "Fan").getLayoutParams();
        int w = lp.width, h = lp.height;
        Reselect(a, "Hall");
        lp = Button(a, "Fan").getLayoutParams();
        assertEquals(w, lp.width);
        assertEquals(h, lp.height);
        Menu(a, R.id.action_hmi_zoomout);
        // Zoom out shrinks the layout width below the reloaded width.
        assertTrue(Button(a, "Fan").getLayoutParams().width < w);
    }

    @Test
    public void aProjectLoadedWhileTheHmiShowsAppliesItsLockAndFullscreen() throws Exception
    {
        MainActivityNav a = Start("Kiln");
        Connected(a);
        AddTag(a, 0, "A", 0, 0);
        AddToHmi(a, 0);
        a.ShowScreen(0);
        Menu(a, R.id.action_hmi_lock);
        Menu(a, R.id.action_hmi_fullscreen);
        // The manager loads the project's layout again (as on a new selection) with the HMI showing.
        a.home.SetSettingsID(a.pm.PREFERENCE_ID, a.projects.SelectedProject.GetSettingsID());
        assertEquals("Unlock", MenuItem(a, R.id.action_hmi_lock).getTitle().toString());
        assertEquals(false, Button(a, "A").isMoveable);
        assertEquals(false, a.getSupportActionBar().isShowing());
    }

    @Test
    public void aPictureShowsInTheEmptyPreviewOfTheBackgroundDialog() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(AppHost.App()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivityNav a = Start("Dock");
        a.ShowScreen(0);
        // After a picture is picked, the background dialog's image preview holds a drawable.
        android.app.AlertDialog d = BackgroundDialog(a, Color.RED, Uri.parse("content://media/external/images/media/1"));
        assertNotNull(((ImageView) d.findViewById(R.id.imageView_Background_Image)).getDrawable());
    }
}
