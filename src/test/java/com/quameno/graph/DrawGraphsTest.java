package com.quameno.graph;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.quameno.AppHost;
import com.quameno.s7plcdroid.MainActivityNav;
import com.quameno.utils.Pinger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The graph of the Drawing screen (a.drawing), as a user and a caller of DrawGraphs use it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawGraphsTest
{
    private MainActivityNav a;

    /** Launches the app and shows the Graphs screen; its view is the graph. */
    private DrawGraphs Graph() throws Exception
    {
        AppHost.Plc();
        a=AppHost.Launch().get();
        a.ShowScreen(6);
        AppHost.Idle();
        return (DrawGraphs)a.drawing.getView();
    }

    /** When the last value was fed, 0 before the first. */
    private long Fed;

    /** Feeds the screen values, each after the given pause in ms (the first fed at once); returns the pauses the graph saw. */
    private long[] Feed(float[] values,long pause) throws Exception
    {
        long[] times=new long[values.length];
        for(int i=0;i<values.length;i++)
        {
            if(Fed>0)Pause(pause);
            long now=System.currentTimeMillis();
            a.drawing.setValue(values[i]);
            times[i]=Fed==0?0:now-Fed;
            Fed=now;
        }
        return times;
    }

    /** Waits on the wall clock, which the graph reads. */
    private static void Pause(long ms)
    {
        long end=System.currentTimeMillis()+ms;
        while(System.currentTimeMillis()<end)
            try{Thread.sleep(end-System.currentTimeMillis());}catch(InterruptedException e){}
    }

    private static void Touch(DrawGraphs g,int action,float x)
    {
        int[] loc=new int[2];
        g.getLocationOnScreen(loc);
        long t=SystemClock.uptimeMillis();
        MotionEvent e=MotionEvent.obtain(t,t,action,loc[0]+x,loc[1]+g.getHeight()/2f,0);
        // As a window delivers it: x and y in the view, the raw point on the screen.
        e.setLocation(x,g.getHeight()/2f);
        g.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void Idle(long ms){shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));}

    /** Long-presses the graph and picks an item of the context menu it opens; returns the titles offered. */
    private static List<String> Menu(DrawGraphs g,String title)
    {
        Touch(g,MotionEvent.ACTION_DOWN,100);
        Idle(600);
        Touch(g,MotionEvent.ACTION_UP,100);
        AlertDialog menu=(AlertDialog)ShadowAlertDialog.getLatestDialog();
        ListView lv=menu.getListView();
        List<String> titles=new ArrayList<>();
        for(int i=0;i<lv.getAdapter().getCount();i++)titles.add(((MenuItem)lv.getAdapter().getItem(i)).getTitle().toString());
        assertTrue(title+" in "+titles,titles.contains(title));
        shadowOf(menu).clickOnItem(titles.indexOf(title));
        AppHost.Idle();
        return titles;
    }

    /** The graph as drawn. */
    private static Bitmap Draw(DrawGraphs g)
    {
        Bitmap b=Bitmap.createBitmap(g.getWidth(),g.getHeight(),Bitmap.Config.ARGB_8888);
        g.draw(new Canvas(b));
        return b;
    }

    /** A pixel of the line colour (blue) at x, within a pixel of y. */
    private static boolean Blue(Bitmap b,int x,float y)
    {
        for(int dy=-1;dy<=1;dy++)
        {
            int p=b.getPixel(x,Math.round(y)+dy);
            if(Color.blue(p)>0xc0&&Color.red(p)<0x80)return true;
        }
        return false;
    }

    @Test
    public void valuesDrawALiveLineWithItsAverageThatScrollsAndFlings() throws Exception
    {
        DrawGraphs g=Graph();
        float[] v={0.2f,0.4f,0.8f};
        long[] t=Feed(v,400);
        // Time-weighted mean of the samples after the first (the first has no interval yet).
        float avg=(v[1]*t[1]+v[2]*t[2])/(float)(t[1]+t[2]);
        assertEquals(avg,g.getAvg(),0.01f);
        // One plotted point per 100 ms (the graph's timer) since the previous value.
        assertEquals(t[1]/100+t[2]/100,g.getData().size());
        int half=g.getHeight()/2;
        float zoom=half-12;
        Bitmap b=Draw(g);
        assertTrue("newest value at the right edge",Blue(b,g.getWidth()-2,half-0.8f*zoom));
        assertTrue("dashed average line",Blue(b,4,half-g.getAvg()*zoom));
        assertFalse(Blue(b,4,half-0.8f*zoom));

        // Dragging right scrolls back in time, past the first value: the line leaves the right edge.
        Touch(g,MotionEvent.ACTION_DOWN,100);
        Touch(g,MotionEvent.ACTION_MOVE,150);
        assertFalse(Blue(Draw(g),g.getWidth()-2,half-0.8f*zoom));
        // Lifting the finger left of where it went down flings forward to the newest values.
        Touch(g,MotionEvent.ACTION_UP,40);
        Idle(100);
        assertTrue(Blue(Draw(g),g.getWidth()-2,half-0.8f*zoom));
    }

    @Test
    public void longPressMenuExpandsInvertsColoursShowsLinesAndResets() throws Exception
    {
        DrawGraphs g=Graph();
        g.isEnableInverse=true;
        Feed(new float[]{1,2},150);

        assertEquals("[Expand, Inverse, Color, Show Lines, Save, Reset]",Menu(g,"Expand").toString());
        assertFalse(a.getSupportActionBar().isShowing());
        Menu(g,"Expand");
        assertTrue(a.getSupportActionBar().isShowing());

        int inverse=g.getInverse();
        Menu(g,"Inverse");
        assertEquals(-inverse,g.getInverse());

        // The picker opens on the graph's colour; picking red recolours the graph.
        int colour=g.getColor();
        Menu(g,"Color");
        DialogFragment picker=(DialogFragment)a.getFragmentManager().findFragmentByTag("color-picker-dialog");
        AlertDialog d=(AlertDialog)picker.getDialog();
        ViewGroup swatches=(ViewGroup)((ViewGroup)d.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals(colour,((ColorDrawable)swatches.getChildAt(0).getBackground()).getColor());
        for(int i=0;i<swatches.getChildCount();i++)
            if(((ColorDrawable)swatches.getChildAt(i).getBackground()).getColor()==Color.RED)swatches.getChildAt(i).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.Idle();
        assertEquals(Color.RED,g.getColor());
        // The picked colour is kept: reloading the graph's settings gives it back.
        g.setGraphName("Graph");
        assertEquals(Color.RED,g.getColor());

        Menu(g,"Show Lines");
        assertTrue(g.isDrawLines);
        Menu(g,"Hide Lines");
        assertFalse(g.isDrawLines);

        Menu(g,"Reset");
        ((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.Idle();
        assertEquals("Graph is reset",ShadowToast.getTextOfLatestToast());
        assertEquals(0,g.getSize());
    }

    @Test
    public void averageLeavesOutGapsOver10sAndStartsAnewAfterReset() throws Exception
    {
        DrawGraphs g=Graph();
        long[] t=Feed(new float[]{2,4,6},150);
        float avg=(4f*t[1]+6f*t[2])/(t[1]+t[2]);
        assertEquals(avg,g.getAvg(),0.05f);
        // A value after a gap over 10 s counts for 0 ms, so the average stays.
        Feed(new float[]{5},10500);
        assertEquals(avg,g.getAvg(),0.05f);
        g.reset(true);
        // The first value after the reset weighs the time since the value before it.
        t=Feed(new float[]{1,5,3},150);
        assertEquals((1f*t[0]+5f*t[1]+3f*t[2])/(t[0]+t[1]+t[2]),g.getAvg(),0.05f);
    }

    @Test
    public void saveWritesTheValuesUnderTheAppFolderAndReportsIt() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(AppHost.App()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DrawGraphs g=Graph();
        long[] t=Feed(new float[]{1.5f,-2f},150);
        Menu(g,"Save");
        AlertDialog name=(AlertDialog)ShadowAlertDialog.getLatestDialog();
        EditText field=AppHost.Find(name.getWindow().getDecorView(),EditText.class);
        assertEquals("Graph_",field.getText().toString().substring(0,6));
        field.setText("run1");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.Await(()->"Graph saved".equals(ShadowToast.getTextOfLatestToast()),5000));
        File dir=new File(Environment.getExternalStorageDirectory(),"S7 PLC Droid/Saved Graphs");
        List<File> found=new ArrayList<>();
        Files.walk(dir.toPath()).filter(p->p.getFileName().toString().equals("run1.tdat")).forEach(p->found.add(p.toFile()));
        assertEquals(1,found.size());
        assertTrue(found.get(0).getParentFile().getName().endsWith("_tdat"));
        String[] lines=new String(Files.readAllBytes(found.get(0).toPath())).split("\r\n");
        assertEquals(2,lines.length);
        assertEquals("0.0\t1.5",lines[0]);
        assertEquals((float)t[1]+"\t-2.0",lines[1]);
    }

    @Test
    public void settingsAreKeptPerGraphName() throws Exception
    {
        DrawGraphs g=Graph();
        g.isEnableInverse=true;
        g.setColor(Color.RED);
        g.setInverse(-1);
        g.setGraphName("Other");
        assertEquals(0xff0000ff,g.getColor());
        assertEquals(1,g.getInverse());
        g.setGraphName("Graph");
        assertEquals(Color.RED,g.getColor());
        assertEquals(-1,g.getInverse());
        // A graph built again under the name keeps its stored colour; a new name takes the given one.
        assertEquals(Color.RED,new DrawGraphs(a,"Graph",1,false,Color.BLUE).getColor());
        assertEquals(Color.GREEN,new DrawGraphs(a,"Fresh",1,false,Color.GREEN).getColor());
    }

    @Test
    public void aGraphAwayFromTheScreensLeftEdgeTakesTaps() throws Exception
    {
        DrawGraphs g=Graph();
        g.offsetLeftAndRight(100);
        boolean[] clicked={false};
        g.setOnDrawGraphsClickListener((d,isLong)->clicked[0]=true);
        Touch(g,MotionEvent.ACTION_DOWN,50);
        Touch(g,MotionEvent.ACTION_UP,50);
        assertTrue(clicked[0]);
    }

    @Test
    public void integralIsTheTrapezoidSumOfTheValues() throws Exception
    {
        DrawGraphs g=Graph();
        g.setVelocity(true);
        Feed(new float[]{2,2,4,4},250);
        Draw(g);
        // Starts at the first value, then adds (v[i-1] + v[i]) * 0.1 s / 2 per value, plotted as
        // the values are: one copy per 100 ms step.
        ArrayList<Float> in=g.getDataInt();
        assertEquals(g.getData().size(),in.size());
        assertEquals(2.2f,in.get(0),1e-5);
        assertEquals(2.5f,in.get(in.size()/2),1e-5);
        assertEquals(2.9f,in.get(in.size()-1),1e-5);
    }

    @Test
    public void integralSwitchedOnAfterValuesStartsThereInStepWithThePlot() throws Exception
    {
        DrawGraphs g=Graph();
        g.isShowTextValues=true;
        Feed(new float[]{2,2},250);
        int before=g.getData().size();
        g.setVelocity(true);
        Feed(new float[]{4,4},250);
        assertEquals(g.getData().size()-before,g.getDataInt().size());
        // The latest integral, its curve and the picked point's label draw from the entries it holds.
        g.setPointEnabled(g.getData().size()-3);
        Draw(g);
    }

    @Test
    public void socketGraphServesItsPortAndReadsTheSocketForm() throws Exception
    {
        Graph();
        int port;
        try(ServerSocket s=new ServerSocket(0)){port=s.getLocalPort();}
        DrawGraphs g=new DrawGraphs(a,"Remote",2,true);
        g.setSocket("127.0.0.1",port);
        g.setSocketReady(true);
        assertTrue(Pinger.Ping("127.0.0.1",port,1000));

        // "#F" + identifier + type (0 colour, 1 inverse) + value, split on '#'.
        DrawGraphs.GraphInfos info=DrawGraphs.ExtractGraphInfos("null#F20-65536#F21-1".split("#"));
        assertEquals(2,info.identifier);
        assertEquals(Color.RED,info.color);
        assertEquals(-1,info.inverse);
    }
}
