/*
 * Checks the help activity's pager. Each test takes the intent that MainActivityNav or the startup
 * screen started and builds ActivityPLCHelp from it through Robolectric. It then reads the page
 * fragment the pager shows, while SwipeLeft feeds raw touch events so the pager's own drag
 * handling decides whether the page turns. Help opened from the drawer slides between pages, and
 * its confirm button's long press turns it green and sets RESULT_OK. An intent with startupIndex
 * opens at that page, and help opened from a startup task stays on its page.
 */
package com.quameno.plc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quameno.AppHost;
import com.quameno.s7plcdroid.MainActivityNav;
import com.quameno.s7plcdroid.R;
import com.quameno.utils.ActivityStartup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The help pages, opened from the drawer and from a first-start task. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPLCHelpTest
{
    /**
     * setup runs create, start and resume and makes the window visible, so the pager is laid out
     * before the tests read or swipe it.
     */
    private static ActivityPLCHelp Help(Intent intent){return Robolectric.buildActivity(ActivityPLCHelp.class,intent).setup().get();}
    private static PLCHelpViewPager Pager(Activity h){return (PLCHelpViewPager)h.findViewById(com.quameno.R.id.container);}
    /** The page at the pager's current item. */
    private static View Shown(PLCHelpViewPager p)
    {
        // Finds the page fragment by the tag form android:switcher:<pager id>:<position>, so it
        // works only while the pager's pages are added under that tag; a missing page throws a
        // NullPointerException.
        return ((ActivityPLCHelp)p.getContext()).getSupportFragmentManager().findFragmentByTag("android:switcher:"+p.getId()+":"+p.getCurrentItem()).getView();
    }
    /** A finger drags the pager from its right edge to its left. */
    private static void SwipeLeft(View v)
    {
        // All events share down time t, and each later event is 10 ms further on.
        long t=SystemClock.uptimeMillis();
        float w=v.getWidth(),y=v.getHeight()/2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t,t,MotionEvent.ACTION_DOWN,w*0.9f,y,0));
        // Eight moves each shift x left by a tenth of the width, from 0.9w down to 0.1w by t+80, a
        // fast drag that a sliding pager takes to the next page.
        for(int i=1;i<=8;i++)v.dispatchTouchEvent(MotionEvent.obtain(t,t+i*10,MotionEvent.ACTION_MOVE,w*0.9f-i*w*0.1f,y,0));
        v.dispatchTouchEvent(MotionEvent.obtain(t,t+90,MotionEvent.ACTION_UP,w*0.1f,y,0));
        // Idle lets the pager's scroll settle so getCurrentItem reads the resulting page.
        AppHost.Idle();
    }

    @Test
    public void drawerHelpSlidesAndConfirmsPageZero() throws Exception
    {
        MainActivityNav a=AppHost.Launch().get();
        // The launch may already have started another activity, so the queue is cleared and
        // getNextStartedActivity returns the intent from the drawer entry.
        shadowOf(a).clearNextStartedActivities();
        a.OnNavItem(8);
        ActivityPLCHelp h=Help(shadowOf(a).getNextStartedActivity());
        PLCHelpViewPager p=Pager(h);
        assertEquals(0,p.getCurrentItem());
        View confirm=Shown(p).findViewById(R.id.b_help_confirm);
        confirm.performLongClick();
        // The confirm button's background must be a ColorDrawable in GreenON.
        assertEquals(h.getResources().getColor(R.color.GreenON),((ColorDrawable)confirm.getBackground()).getColor());
        assertEquals(Activity.RESULT_OK,shadowOf(h).getResultCode());
        SwipeLeft(p);
        assertEquals(1,p.getCurrentItem());
        // The label counts from 1: item 1 shows "2".
        assertEquals("2",((TextView)Shown(p).findViewById(R.id.section_label)).getText().toString());
    }

    @Test
    public void opensAtStartupIndex() throws Exception
    {
        // startupIndex 1 with enableSlide true opens the pager on its second page.
        ActivityPLCHelp h=Help(new Intent(AppHost.App(),ActivityPLCHelp.class).putExtra("startupIndex",1).putExtra("enableSlide",true));
        assertEquals(1,Pager(h).getCurrentItem());
        assertEquals("2",((TextView)Shown(Pager(h)).findViewById(R.id.section_label)).getText().toString());
    }

    @Test
    public void startupTaskPageDoesNotSlide() throws Exception
    {
        MainActivityNav a=AppHost.Launch().get();
        ActivityStartup st=Robolectric.buildActivity(ActivityStartup.class,shadowOf(a).getNextStartedActivity()).setup().get();
        // Get Started shows the task list; its first row opens the help for a result.
        st.findViewById(com.quameno.R.id.b_startup_getstarted).performClick();
        ((android.view.ViewGroup)st.findViewById(com.quameno.R.id.rl_startup_tasks)).getChildAt(0).performClick();
        AppHost.Idle();
        // getNextStartedActivityForResult returns the request that the task row started for a
        // result.
        ActivityPLCHelp h=Help(shadowOf(st).getNextStartedActivityForResult().intent);
        PLCHelpViewPager p=Pager(h);
        assertEquals(0,p.getCurrentItem());
        SwipeLeft(p);
        // The same swipe that turns the drawer's pager leaves this one on page 0.
        assertEquals(0,p.getCurrentItem());
        assertNotNull(Shown(p).findViewById(R.id.b_help_confirm));
    }
}
