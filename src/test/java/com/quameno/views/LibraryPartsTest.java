/*
 * Robolectric tests for the library's reusable parts: the sliding power-menu drawer, the
 * auto-resizing text view, the touchable custom views and their saved settings, the counter
 * button, and the number, file and ping helpers. Each view test builds a fresh Activity, attaches
 * the part under test and then advances the main Looper with Idle so that posted work and drawer
 * animations run before the assertions. The drawer tests wait 1000 ms after each open or close.
 * Native graphics mode is used so that text measurement and Canvas drawing produce real sizes and
 * arcs.
 */
package com.quameno.views;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.quameno.utils.FileManipulator;
import com.quameno.utils.NumberGenerator;
import com.quameno.utils.Utils;
import com.quameno.views.DrawerPowerMenu.PredefinedSlidingDrawerItemColor;
import com.quameno.views.DrawerPowerMenu.SlidingDrawerPosition;
import com.quameno.views.DrawerPowerMenu.SlidingDrawerSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library parts a caller builds itself: the power menu drawer, the auto-resize text, the number and file helpers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryPartsTest
{
    /**
     * Advances the main Looper's clock by ms, running every message and animation frame due in
     * that time; without it, drawer state checks would see the drawer before it moved.
     */
    private static void Idle(long ms){shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));}

    /**
     * Uses the one-argument, theme-less getColor so the expected values match the plain framework
     * colours.
     */
    private static int Colour(Activity a,int id){return a.getResources().getColor(id);}

    @Test
    public void powerMenuDrawerSlidesOpenAndClosedInEachPosition()
    {
        Activity a=Robolectric.buildActivity(Activity.class).setup().get();
        // Each row pairs a slider direction with a position, and the loop builds one menu per row
        // on the same Activity.
        Object[][] positions={{SlidingDrawerSlider.HORIZONTAL,SlidingDrawerPosition.RIGHT},{SlidingDrawerSlider.HORIZONTAL,SlidingDrawerPosition.TOP_RIGHT},
                {SlidingDrawerSlider.VERTICAL,SlidingDrawerPosition.BOTTOM_RIGHT},{SlidingDrawerSlider.VERTICAL,SlidingDrawerPosition.BOTTOM}};
        for(Object[] p:positions)
        {
            DrawerPowerMenu m=new DrawerPowerMenu(a,(SlidingDrawerSlider)p[0],(SlidingDrawerPosition)p[1],PredefinedSlidingDrawerItemColor.Gray_Blue);
            // setContentView replaces the previous pass's drawer, so each pass checks a newly
            // attached menu.
            a.setContentView(m.CreateDrawer(new String[]{"Remove","Copy","Size"}));
            Idle(100);
            // Three labels give three items but two dividers, one between each neighbouring pair;
            // the row is put in the message to show which position failed.
            assertEquals(Arrays.toString(p),3,m.item.length);
            assertEquals("Copy",((Button)m.item[1]).getText().toString());
            assertEquals(2,m.dividers.length);

            assertTrue(m.openPowerMenu());
            Idle(1000);
            // Both the drawer widget and the menu's own flag must agree, so a drift between them
            // fails here.
            assertTrue(Arrays.toString(p),m.slidingDrawer.isOpened()&&m.isDrawerOpen);
            // A tap on an item closes the drawer.
            m.item[2].performClick();
            Idle(1000);
            assertFalse(m.slidingDrawer.isOpened()||m.isDrawerOpen);
        }

        // An image drawer; items hidden with the divider before them, shown again; the first marked for removal.
        DrawerPowerMenu m=new DrawerPowerMenu(a);
        a.setContentView(m.CreateDrawer(new int[]{android.R.drawable.ic_delete,android.R.drawable.ic_menu_edit,android.R.drawable.ic_menu_add}));
        Idle(100);
        assertTrue(m.item[0] instanceof ImageButton&&((ImageButton)m.item[0]).getDrawable()!=null);
        // Hiding item 1 also hides divider 0, and hiding item 2 hides divider 1, so item i goes
        // with divider i-1 and item 0 has none.
        m.setItemVisibility(false,1);
        assertEquals(View.GONE,m.item[1].getVisibility());
        assertEquals(View.GONE,m.dividers[0].getVisibility());
        m.setItemVisibility(true,1);
        assertEquals(View.VISIBLE,m.dividers[0].getVisibility());
        m.setItemVisibility(false,2);
        assertEquals(View.GONE,m.dividers[1].getVisibility());
        // Items are white to grey, blue when pressed (BackgroundMaker's state list).
        StateListDrawable states=(StateListDrawable)m.item[1].getBackground();
        // GradientDrawable.getColors needs API 24 or higher; in the default state the current
        // drawable is the white-to-grey gradient.
        assertArrayEquals(new int[]{Colour(a,android.R.color.white),Colour(a,android.R.color.darker_gray)},((GradientDrawable)states.getCurrent()).getColors());
        // Setting the pressed state switches the state list's current drawable to the blue
        // gradient.
        states.setState(new int[]{android.R.attr.state_pressed});
        assertArrayEquals(new int[]{Colour(a,android.R.color.holo_blue_light),Colour(a,android.R.color.holo_blue_dark)},((GradientDrawable)states.getCurrent()).getColors());
        // The cast shows that the remove colouring replaces item 0's state list with a single
        // gradient.
        m.setItemRemoveRed();
        assertArrayEquals(new int[]{Colour(a,android.R.color.holo_orange_dark),Colour(a,android.R.color.holo_red_dark)},((GradientDrawable)m.item[0].getBackground()).getColors());
        m.setItemRemoveTransparent();
        // Both colours become 0, which is fully transparent.
        assertArrayEquals(new int[]{0,0},((GradientDrawable)m.item[0].getBackground()).getColors());
        // The drawer is closed here, and reopening it still leaves it open.
        m.reOpenPowerMenu();
        Idle(1000);
        assertTrue(m.isDrawerOpen);
    }

    @Test
    public void autoResizeTextFitsItsSizeToItsText()
    {
        Activity a=Robolectric.buildActivity(Activity.class).setup().get();
        AutoResizeSelectableTextView v=new AutoResizeSelectableTextView(a,"LibraryPartsTest","0","Label");
        v.isAutoResize=true;
        v.setHeaderText("Level");
        // TextView text sizes are in sp, so the test scales each size by scaledDensity to measure
        // the text in pixels the way the view does; the header is measured at 12 sp.
        float sd=a.getResources().getDisplayMetrics().scaledDensity;
        TextPaint p=new TextPaint();
        p.setAntiAlias(true);
        p.setTextSize(12*sd);
        // getPaintTextSize returns {width, height}, which the loop below indexes as [0] and [1].
        float[] header=Utils.getPaintTextSize(p,"Level");
        float[] last={0,0};
        // The view takes the width of the wider of header and text, and both heights, plus a margin.
        for(Object[] c:new Object[][]{{"Tank 1",14f},{"Tank 1 level high",14f},{"Tank 1 level high",18f}})
        {
            v.setText((String)c[0]);
            v.setTextSize((Float)c[1]);
            p.setTextSize((Float)c[1]*sd);
            float[] text=Utils.getPaintTextSize(p,(String)c[0]);
            // Expected box: the width is the wider of the text and the header, and the height is
            // their sum; the view may exceed it by up to 40 px in width and up to 10 px in height,
            // but never match it exactly.
            float w=Math.max(text[0],header[0]),h=text[1]+header[1];
            float[] size=v.getSizes();
            String at=Arrays.toString(c)+" text "+w+"x"+h+" view "+Arrays.toString(size);
            assertTrue(at,size[0]>w&&size[0]<=w+40);
            assertTrue(at,size[1]>h&&size[1]<=h+10);
            // Each case lengthens the text or enlarges it, so at least one side must grow compared
            // with the previous case.
            assertTrue(at,size[0]>last[0]||size[1]>last[1]);
            last=size;
        }
    }

    @Test
    public void randomNumbersStayInRangeAndSkipTheExcluded()
    {
        Set<Integer> drawn=new HashSet<>();
        Set<Integer> ranged=new HashSet<>();
        Set<String> signs=new HashSet<>();
        for(int i=0;i<300;i++)
        {
            // The range 0..4 with 3 and 1 excluded leaves 0, 2 and 4; over 300 draws the chance of
            // missing one of them is about (2/3)^300, so the set check is effectively
            // deterministic.
            drawn.add(NumberGenerator.getRandomNumberExclude(new int[]{0,4},new ArrayList<>(Arrays.asList(3,1))));
            // Both bounds are inclusive, giving 2, 3 and 4.
            ranged.add(NumberGenerator.getRandomNumber(2,4));
            signs.add(NumberGenerator.getRandomOperatorPlusMinus());
        }
        assertEquals(new HashSet<>(Arrays.asList(0,2,4)),drawn);
        assertEquals(new HashSet<>(Arrays.asList(2,3,4)),ranged);
        assertEquals(new HashSet<>(Arrays.asList("+","-")),signs);
    }

    @Test
    public void filesAreCopiedMovedAndDeleted() throws Exception
    {
        // The copies/ and moved/ folders do not exist yet, so copying and moving must create the
        // target folders.
        File dir=Files.createTempDirectory("files").toFile();
        String d=dir.getPath()+"/";
        Files.write(new File(dir,"a.png").toPath(),"picture".getBytes());
        assertTrue(FileManipulator.copyFile(d,"a.png",d+"copies/","b.png"));
        assertEquals("picture",new String(Files.readAllBytes(new File(dir,"copies/b.png").toPath())));
        assertTrue(FileManipulator.moveFile(d,"a.png",d+"moved/","c.png"));
        assertFalse(new File(dir,"a.png").exists());
        assertTrue(new File(dir,"moved/c.png").exists());
        // a.png is gone after the move, so copying it reports false instead of throwing.
        assertFalse(FileManipulator.copyFile(d,"a.png",d,"d.png"));
        assertTrue(FileManipulator.deleteFile(d+"moved/c.png"));
        assertFalse(new File(dir,"moved/c.png").exists());
    }

    @Test
    public void powerMenuBuildsForTheOtherCornersAndReopensKeepingItsState()
    {
        Activity a=Robolectric.buildActivity(Activity.class).setup().get();
        // These two menus are built but never attached; the test only needs building the other
        // corner and direction pairs not to throw.
        new DrawerPowerMenu(a,SlidingDrawerSlider.HORIZONTAL,SlidingDrawerPosition.BOTTOM_RIGHT,PredefinedSlidingDrawerItemColor.Gray_Blue).CreateDrawer(2);
        new DrawerPowerMenu(a,SlidingDrawerSlider.VERTICAL,SlidingDrawerPosition.RIGHT,PredefinedSlidingDrawerItemColor.Gray_Blue).CreateDrawer(2);
        DrawerPowerMenu m=new DrawerPowerMenu(a);
        a.setContentView(m.CreateDrawer(new String[]{"Remove","Copy"}));
        m.openPowerMenu();
        Idle(1000);
        // Reopened while open, the drawer closes and opens again; a later close is still noted.
        m.reOpenPowerMenu();
        Idle(1000);
        assertTrue(m.slidingDrawer.isOpened()&&m.isDrawerOpen);
        m.item[1].performClick();
        Idle(1000);
        assertFalse(m.isDrawerOpen);
    }

    @Test
    public void customViewsKeepTheirSettingsAndDrawTheirCounter()
    {
        Activity a=Robolectric.buildActivity(Activity.class).setup().get();
        // An unbound view's settings load back unbound.
        SharedPreferences prefs=a.getSharedPreferences("LibraryPartsTest",0);
        // Saving a fresh object and loading it into a second one with the same keys checks that
        // unset binds come back as null, not as empty values.
        new TouchableCustomViewData(a,prefs,"0","1").save();
        TouchableCustomViewData d=new TouchableCustomViewData(a,prefs,"0","1");
        d.load();
        assertNull(d.getBindTextID());
        assertNull(d.getBindTextConf());
        // Enabled again after two disables, the view is clickable again; one built as from XML measures.
        TouchableCustomView v=new TouchableCustomView(a);
        // Two disables need only one enable, so disabling is not counted.
        v.setEnabled(false);
        v.setEnabled(false);
        v.setEnabled(true);
        assertTrue(v.isClickable);
        int spec=View.MeasureSpec.makeMeasureSpec(200,View.MeasureSpec.EXACTLY);
        // The constructor used for XML inflation with a null AttributeSet must still measure
        // without throwing.
        new TouchableCustomView(a,null,0).measure(spec,spec);
        // A counter at 1 of 4 draws a quarter ring.
        CustomSizableButton b=new CustomSizableButton(a,0,new float[]{1,1},new float[]{200,200},new int[]{Color.BLUE,Color.RED,Color.WHITE,Color.WHITE},new boolean[]{true,false,false});
        b.setCounterValues(4,1);
        b.measure(spec,spec);
        b.layout(0,0,200,200);
        float[] swept={0};
        // Only calls through the RectF overload of drawArc are summed; every arc the button draws
        // adds its sweep.
        b.draw(new Canvas(Bitmap.createBitmap(200,200,Bitmap.Config.ARGB_8888)){
            @Override public void drawArc(RectF r,float start,float sweep,boolean center,Paint p){swept[0]+=sweep;}});
        // Expected sweep: 360/4 = 90, then 90*13 = 1170, then 1170/14f ≈ 83.57 degrees, within
        // 0.5.
        assertEquals(360/4*13/14f,swept[0],0.5f);
    }

    @Test
    public void aViewDroppedOnTheRemoveDrawerIsRemoved()
    {
        Activity a=Robolectric.buildActivity(Activity.class).setup().get();
        DrawerPowerMenu m=new DrawerPowerMenu(a);
        FrameLayout f=new FrameLayout(a);
        f.addView(m.CreateDrawer(new String[]{"Remove"}));
        a.setContentView(f);
        Idle(100);
        int[] at=new int[2];
        m.slidingDrawer.getLocationOnScreen(at);
        // The drop point is the drawer's centre in screen coordinates.
        float x=at[0]+m.slidingDrawer.getWidth()/2f,y=at[1]+m.slidingDrawer.getHeight()/2f;
        // The view's left edge lies under the drop point.
        TouchableCustomView v=new TouchableCustomView(a);
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(100,100);
        // The view is placed with its left edge at the drop x and its top at 0, so the drop point
        // lies inside it.
        lp.leftMargin=(int)x;
        f.addView(v,lp);
        Idle(100);
        v.isMoveable=true;
        v.setPowerRemove(m);
        boolean[] removed={false};
        v.setOnCustomViewRemoveListener(r->removed[0]=true);
        int[] vat=new int[2];
        v.getLocationOnScreen(vat);
        long t=SystemClock.uptimeMillis();
        // The event is created at the screen point and then moved into the view's own coordinates;
        // a lone ACTION_UP with no DOWN before it is enough for the removal to fire.
        MotionEvent e=MotionEvent.obtain(t,t,MotionEvent.ACTION_UP,x,y,0);
        e.setLocation(x-vat[0],y-vat[1]);
        v.dispatchTouchEvent(e);
        assertTrue(removed[0]);
    }

    @Test
    public void fastPingReportsItsResult()
    {
        // No ping tool here, so the ping does not start and the result says not connected.
        com.quameno.utils.Pinger p=new com.quameno.utils.Pinger();
        // A one-element array lets the lambda store the result.
        com.quameno.utils.Pinger.PingerResult[] heard={null};
        p.SetListener(r->heard[0]=r);
        // No Idle follows, so the listener must have been called before FastPing returned.
        p.FastPing("127.0.0.1");
        assertEquals("127.0.0.1",heard[0].IPAddress);
        assertFalse(heard[0].Connected);
    }
}
