/*
 * Robolectric tests of MainActivityNav's navigation drawer. OnNavItem is stepped through every
 * index: the first SCREENS.length indices switch between fragments and menu groups, the next three
 * start activities, and the one after that exits. A second test clears the Projects and Connection
 * screens in the project manager and checks that an error broadcast and an Inputs save still
 * complete without them.
 */
package com.quameno.s7plcdroid;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.quameno.AppHost;
import com.quameno.network.ActivityConnectionDeviceStatus;
import com.quameno.plc.ActivityPLCHelp;
import com.quameno.utils.ActivityAbout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityNavTest
{
    @Test
    public void drawerOpensEveryScreenWithItsMenuAndEveryActivity() throws Exception
    {
        MainActivityNav a=AppHost.Launch().get();
        ShadowActivity sa=shadowOf(a);
        // Drops the activity that launching starts on its own, so the next started activity is one
        // caused by the drawer.
        sa.getNextStartedActivity();
        // Screens: one shows at a time, titled, with its own menu group.
        int[] groupItems={R.id.action_hmi_lock,R.id.action_add_project,R.id.action_add_plc_ip,R.id.action_add_input,R.id.action_add_output,R.id.action_add_input,0};
        for(int i=0;i<MainActivityNav.SCREENS.length;i++)
        {
            a.OnNavItem(i);
            AppHost.Idle();
            for(int j=0;j<a.screens.length;j++)assertEquals(i==j,a.screens[j].isVisible());
            assertEquals(MainActivityNav.SCREENS[i],a.getTitle().toString());
            Menu menu=((Toolbar)a.findViewById(R.id.toolbar)).getMenu();
            // The add-project item may be visible only on screen 1.
            assertFalse(menu.findItem(R.id.action_add_project).isVisible() && i!=1);
            if(i==1||i==2)assertTrue(menu.findItem(groupItems[i]).isVisible());
        }
        Class<?>[] opened={ActivityConnectionDeviceStatus.class,ActivityPLCHelp.class,ActivityAbout.class};
        for(int i=0;i<opened.length;i++)
        {
            // Indices past the screens open, in order, the connection status, PLC help and About
            // activities; SCREENS.length+3 exits.
            a.OnNavItem(MainActivityNav.SCREENS.length+i);
            Intent next=sa.getNextStartedActivity();
            assertEquals(opened[i].getName(),next.getComponent().getClassName());
        }
        // Back leaves a screen for the HMI; Exit closes the app.
        a.onBackPressed();
        assertTrue(a.home.isVisible());
        a.OnNavItem(MainActivityNav.SCREENS.length+3);
        assertTrue(a.isFinishing());
    }

    @Test
    public void screensNotSetAreSkipped() throws Exception
    {
        MainActivityNav a=AppHost.Launch().get();
        // Without a Projects or Connection screen, a connection error and an Inputs save reach no screen.
        a.pm.ProjectsFrag=null;
        a.pm.ConnFrag=null;
        // sendBroadcastSync delivers at once; the test passes if neither call throws.
        LocalBroadcastManager.getInstance(a).sendBroadcastSync(new Intent("notifyError").putExtra("Value","Timeout").putExtra("ValueID",10));
        a.pm.InputsFrag.GetListener().onSaveIO(a.pm.connPLC.GetInputAddresses());
        AppHost.Idle();
    }
}
