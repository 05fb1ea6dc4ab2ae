/*
 * Robolectric tests of the About screen, the feedback form, the first-start task list and
 * HelpGuideCreator's overlay. Each activity is reached as the app reaches it: the test captures
 * the intent a screen started and builds the next activity from it with setup(). Results between
 * separately built activities do not flow on their own, so the tests forward them with
 * receiveResult. Colours and drawables are checked through resource ids recorded by Robolectric
 * shadows or through pixels of a drawn bitmap.
 */
package com.quameno.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quameno.AppHost;
import com.quameno.R;
import com.quameno.plc.ActivityPLCHelp;
import com.quameno.s7plcdroid.MainActivityNav;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About, send feedback, the first-start tasks and the help overlay, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest
{
    /** Starts the app; the activities it started on its own are dropped. */
    private static MainActivityNav Launch() throws Exception
    {
        MainActivityNav a=AppHost.Launch().get();
        // Clearing the started activities drops the startup screen, so later reads see only
        // activities the test triggered.
        shadowOf(a).clearNextStartedActivities();
        return a;
    }
    private static ActivityAbout About(MainActivityNav a)
    {
        // Drawer item 9 starts About; the captured intent is turned into a running activity by
        // setup.
        a.OnNavItem(9);
        return Robolectric.buildActivity(ActivityAbout.class,shadowOf(a).getNextStartedActivity()).setup().get();
    }
    private static String Raw(int id)
    {
        InputStream is=AppHost.App().getResources().openRawResource(id);
        // The "\\A" delimiter makes the whole stream a single token; an empty resource would make
        // next() throw.
        return new Scanner(is,"UTF-8").useDelimiter("\\A").next();
    }
    /**
     * Returns the resource id Robolectric recorded for the view's background, which tells the
     * white and green task shapes apart.
     */
    private static int Drawable(View v){return shadowOf(v.getBackground()).getCreatedFromResId();}

    @Test
    public void aboutShowsIconVersionRateAndFeedback() throws Exception
    {
        MainActivityNav a=Launch();
        ActivityAbout about=About(a);
        ShadowActivity s=shadowOf(about);
        assertEquals(View.VISIBLE,about.findViewById(R.id.rl_about_main).getVisibility());
        ImageView icon=(ImageView)about.findViewById(R.id.iv_about_app);
        assertEquals(com.quameno.s7plcdroid.R.mipmap.ic_launcher,shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Version 1.0",((TextView)about.findViewById(R.id.tv_about_version)).getText().toString());

        about.findViewById(R.id.b_about_postcomment).performClick();
        Intent rate=s.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW,rate.getAction());
        // With no check on installed activities, the first rate intent is the store link itself.
        assertEquals("market://details?id=com.quameno.s7plcdroid",rate.getDataString());
        // Without a store app the web listing opens instead.
        String web="https://play.google.com/store/apps/details?id=com.quameno.s7plcdroid";
        ResolveInfo browser=new ResolveInfo();
        browser.activityInfo=new ActivityInfo();
        browser.activityInfo.packageName="browser";
        browser.activityInfo.name="Browser";
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,Uri.parse(web)),browser);
        // Only the web address has a registered handler. With checkActivities on, starting the
        // store intent fails, and About falls back to the web listing. The check is turned off
        // again afterwards so later starts are not refused.
        shadowOf(AppHost.App()).checkActivities(true);
        about.findViewById(R.id.b_about_postcomment).performClick();
        assertEquals(web,s.getNextStartedActivity().getDataString());
        shadowOf(AppHost.App()).checkActivities(false);

        about.findViewById(R.id.b_about_sendfeedback).performClick();
        assertEquals(ActivitySendFeedback.class.getName(),s.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutListOpensTextsAndSkipsEmptyAddresses() throws Exception
    {
        ActivityAbout about=About(Launch());
        ListView lv=(ListView)about.findViewById(R.id.lv_about_items);
        String[] items=new String[lv.getCount()];
        for(int i=0;i<items.length;i++)items[i]=(String)lv.getItemAtPosition(i);
        assertArrayEquals(new String[]{"Website","Legal","Privacy Policy","Attributions","Thanks"},items);
        // app_website and app_website_privacypolicy are empty: those rows do nothing.
        lv.performItemClick(null,0,0);
        lv.performItemClick(null,2,2);
        assertNull(shadowOf(about).getNextStartedActivity());

        // Each row holds the list position, the section layout, its text view and the raw resource
        // whose text must appear there.
        int[][] rows={{1,R.id.rl_about_legal,R.id.tv_about_legal,R.raw.legal},{3,R.id.rl_about_attributions,R.id.tv_about_attributions,R.raw.attributions},
                {4,R.id.rl_about_thanks,R.id.tv_about_thanks,R.raw.thanks}};
        String[] titles={"Legal","Attributions","Thanks"};
        for(int r=0;r<rows.length;r++)
        {
            // Each text row opens another About instance that hides rl_about_main, shows only its
            // own section and takes the row's title.
            lv.performItemClick(null,rows[r][0],rows[r][0]);
            ActivityAbout text=Robolectric.buildActivity(ActivityAbout.class,shadowOf(about).getNextStartedActivity()).setup().get();
            assertEquals(View.INVISIBLE,text.findViewById(R.id.rl_about_main).getVisibility());
            assertEquals(View.VISIBLE,text.findViewById(rows[r][1]).getVisibility());
            assertEquals(Raw(rows[r][3]),((TextView)text.findViewById(rows[r][2])).getText().toString());
            assertEquals(titles[r],text.getTitle().toString());
        }
    }

    @Test
    public void sendFeedbackHandsMailToChooser() throws Exception
    {
        ActivityAbout about=About(Launch());
        about.findViewById(R.id.b_about_sendfeedback).performClick();
        ActivitySendFeedback f=Robolectric.buildActivity(ActivitySendFeedback.class,shadowOf(about).getNextStartedActivity()).setup().get();
        // The email field is hidden; the mail goes to a fixed recipient.
        assertEquals(View.GONE,f.findViewById(R.id.editText_Feedback_Email).getVisibility());
        Spinner type=(Spinner)f.findViewById(R.id.spinner_Feedback_Type);
        assertEquals(2,type.getCount());
        ((EditText)f.findViewById(R.id.editText_Feedback_Title)).setText("Crash");
        ((EditText)f.findViewById(R.id.editText_Feedback_Body)).setText("It stops on start.");
        // Position 1 is the "Suggestion" type. The subject becomes "(S7 PLC Droid - Suggestion)
        // Crash", and the checked box puts "Requires Response: Yes" and a blank line before the
        // body.
        type.setSelection(1);
        ((CheckBox)f.findViewById(R.id.checkBox_Feedback_Response)).setChecked(true);
        f.findViewById(R.id.button_Feedback_Send).performClick();
        Intent chooser=shadowOf(f).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER,chooser.getAction());
        // The ACTION_SEND mail is wrapped inside the chooser as its EXTRA_INTENT.
        Intent mail=chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND,mail.getAction());
        assertArrayEquals(new String[]{"feedback@mail.example"},mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("(S7 PLC Droid - Suggestion) Crash",mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Requires Response: Yes\n\nIt stops on start.",mail.getStringExtra(Intent.EXTRA_TEXT));

        // An empty title and body are sent as they are.
        ((EditText)f.findViewById(R.id.editText_Feedback_Title)).setText("");
        ((EditText)f.findViewById(R.id.editText_Feedback_Body)).setText("");
        type.setSelection(0);
        ((CheckBox)f.findViewById(R.id.checkBox_Feedback_Response)).setChecked(false);
        f.findViewById(R.id.button_Feedback_Send).performClick();
        mail=shadowOf(f).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With type 0, an empty title and the box unchecked, only the fixed parts remain: "(S7 PLC
        // Droid - Bug) " and "Requires Response: No" followed by two newlines.
        assertEquals("(S7 PLC Droid - Bug) ",mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Requires Response: No\n\n",mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void startupTasksOpenHelpTurnGreenAndFinish() throws Exception
    {
        MainActivityNav a=AppHost.Launch().get();
        // On a first launch the app starts ActivityStartup, and the task list stays hidden until
        // "get started" is pressed.
        Intent start=shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityStartup.class.getName(),start.getComponent().getClassName());
        ActivityStartup st=Robolectric.buildActivity(ActivityStartup.class,start).setup().get();
        RelativeLayout tasks=(RelativeLayout)st.findViewById(R.id.rl_startup_tasks);
        assertEquals(View.INVISIBLE,tasks.getVisibility());
        st.findViewById(R.id.b_startup_getstarted).performClick();
        assertEquals(View.INVISIBLE,st.findViewById(R.id.rl_startup_main).getVisibility());
        assertEquals(View.VISIBLE,tasks.getVisibility());
        // only tasks whose help page confirms are listed, so all of them can be done
        assertEquals(1,tasks.getChildCount());
        assertEquals("Permit PUT/GET access on the PLC",((Button)tasks.getChildAt(0)).getText().toString());

        // The task's help page: a cancelled page leaves it open; confirmed, the result comes back
        // OK, the task turns green and all tasks are done.
        tasks.getChildAt(0).performClick();
        AppHost.Idle();
        ShadowActivity.IntentForResult help0=shadowOf(st).getNextStartedActivityForResult();
        // The task opens help with request code 1000 and a startupIndex extra of 0, which names
        // the task the result belongs to.
        assertEquals(1000,help0.requestCode);
        assertEquals(ActivityPLCHelp.class.getName(),help0.intent.getComponent().getClassName());
        assertEquals(0,help0.intent.getIntExtra("startupIndex",-1));
        // A cancelled result keeps the task white and the done mark hidden.
        shadowOf(st).receiveResult(help0.intent,Activity.RESULT_CANCELED,null);
        assertEquals(R.drawable.shape_rectangle_white,Drawable(tasks.getChildAt(0)));
        assertEquals(View.INVISIBLE,st.findViewById(R.id.iv_startup_done).getVisibility());
        Activity h=Robolectric.buildActivity(ActivityPLCHelp.class,help0.intent).setup().get();
        // A long click on confirm sets RESULT_OK; that code is then handed to the startup activity
        // by hand.
        h.findViewById(com.quameno.s7plcdroid.R.id.b_help_confirm).performLongClick();
        assertEquals(Activity.RESULT_OK,shadowOf(h).getResultCode());
        shadowOf(st).receiveResult(help0.intent,shadowOf(h).getResultCode(),null);
        assertEquals(R.drawable.shape_rectangle_green,Drawable(tasks.getChildAt(0)));
        assertEquals(View.VISIBLE,st.findViewById(R.id.iv_startup_done).getVisibility());
        assertEquals(View.VISIBLE,st.findViewById(R.id.tv_startup_done).getVisibility());

        // A long click on the done mark finishes startup and stores false under
        // ACTIVITY_STARTUP_GETSTARTED, so the next launch starts no startup screen.
        st.findViewById(R.id.iv_startup_done).performLongClick();
        assertTrue(st.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(st).getBoolean(ActivityStartup.ACTIVITY_STARTUP_GETSTARTED,true));
        shadowOf(a).clearNextStartedActivities();
        MainActivityNav again=AppHost.Launch().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void helpGuideDrawsOverlayAndClosesOnTap() throws Exception
    {
        MainActivityNav a=Launch();
        // Creating the guide shows its dialog straight away.
        HelpGuideCreator g=new HelpGuideCreator(a,true);
        assertTrue(g.dialog.isShowing());
        int green=a.getResources().getColor(R.color.GreenON);
        g.drawPathArc(new int[]{10,40},new int[]{100,40},new int[]{200,40},R.color.GreenON);
        g.drawCircle(new int[]{100,120},30,R.color.GreenON);
        g.drawRoundRectFromCenter(new float[]{250,120},new float[]{60,40},R.color.GreenON);
        int w=g.drawText(new float[]{160,220},"Quick Help",20,true,R.color.GreenON);
        g.drawImageView(new int[]{20,260},0.1f,com.quameno.s7plcdroid.R.mipmap.ic_launcher);
        g.drawHelpTitle(false,R.color.GreenON);
        RelativeLayout rl=(RelativeLayout)g.dialog.findViewById(R.id.relativeLayout_Main);
        // After the six draw calls the overlay layout holds nine children.
        assertEquals(9,rl.getChildCount());

        int W=a.getResources().getDisplayMetrics().widthPixels,H=a.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out at the display size gives every view its bounds before the
        // layout is drawn into the bitmap.
        rl.measure(View.MeasureSpec.makeMeasureSpec(W,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(H,View.MeasureSpec.EXACTLY));
        rl.layout(0,0,W,H);
        Bitmap b=Bitmap.createBitmap(W,H,Bitmap.Config.ARGB_8888);
        rl.draw(new Canvas(b));
        assertEquals(green,b.getPixel(150,40));   // the arc (a straight path here)
        // The circle is centred at (100,120) with radius 30, so its right edge is at x = 100 + 30
        // = 130.
        assertEquals(green,b.getPixel(130,120));  // the circle's right edge
        // The rectangle is 40 high around y=120, so its top edge is at 120 − 40/2 = 100.
        assertEquals(green,b.getPixel(250,100));  // the rectangle's top edge
        // The centred text spans w pixels around x=160.
        int left=W,right=0;
        // Rows 195 to 224 cover the 20-size text drawn at y=220; the leftmost and rightmost green
        // pixels bound it.
        for(int y=195;y<225;y++)for(int x=0;x<W;x++)if(b.getPixel(x,y)==green){left=Math.min(left,x);right=Math.max(right,x);}
        assertTrue(w>0);
        // The text's midpoint must lie within 2 px of x=160, and its width within 2 px of the w
        // returned by drawText.
        assertEquals(160,(left+right)/2.0,2);
        assertEquals(w,right-left+1,2);
        // The icon drawn at (20,260) with scale 0.1 must differ at (30,270) from a point off the
        // icon.
        assertTrue(b.getPixel(20+10,260+10)!=b.getPixel(5,300)); // the image
        int title=0;
        // The title counts as drawn when more than 50 green pixels fall in the bottom 80 rows.
        for(int y=H-80;y<H;y++)for(int x=0;x<W;x++)if(b.getPixel(x,y)==green)title++;
        assertTrue(title>50);

        // A click anywhere on the overlay layout dismisses the dialog.
        rl.performClick();
        assertFalse(g.dialog.isShowing());
    }
}
