package com.quameno.googledrive;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.quameno.AppHost;
import com.quameno.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GoogleDrive on the stand-in of Google Play services: the Drive app folder is files/drive-appfolder. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest
{
    /**
     * The caller's activity. GoogleDrive polls forever on a chain of threads; once the test is over
     * its network check (Utils.IsNetworkConnected, which first keeps the application context) throws,
     * which ends the chain instead of leaving it to poll, and set Utils.AppContext, in later tests.
     */
    public static class Host extends AppCompatActivity
    {
        volatile boolean over;

        @Override
        public Context getApplicationContext()
        {
            if(over)throw new IllegalStateException("test over");
            return super.getApplicationContext();
        }
    }

    private static void WaitFor(java.util.function.BooleanSupplier cond,long ms)
    {
        long end=System.currentTimeMillis()+ms;
        while(!cond.getAsBoolean()&&System.currentTimeMillis()<end)
            try{Thread.sleep(20);}catch(InterruptedException e){}
        assertTrue(cond.getAsBoolean());
    }

    @Test
    public void signsInConnectsReadsTheAppFolderAndDisconnects() throws Exception
    {
        Host a=Robolectric.buildActivity(Host.class).setup().get();
        try
        {
            String text="Tank 1 level;DB1.DBW0";
            assertEquals(text,Utils.decryptMsg(Utils.encryptMsg(text)));
            File folder=new File(a.getFilesDir(),"drive-appfolder");
            folder.mkdirs();
            Files.write(new File(folder,"tags.txt").toPath(),Utils.encryptMsg(text).getBytes());

            GoogleDrive drive=new GoogleDrive(a);
            java.util.List<String> heard=new java.util.concurrent.CopyOnWriteArrayList<>();
            drive.SetListener(new GoogleDrive.GoogleDriveListener()
            {
                public void onConnected(boolean result){heard.add("connected "+result);}
                public void onRead(){heard.add("read");}
                public void onWrite(){heard.add("write");}
            });
            // The PLC connection's broadcasts of the same names are not the Drive's.
            for(String action:new String[]{"notifyConnected","notifyReadDone","notifyWriteDone"})
                LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(action).putExtra("Value",true));
            AppHost.Idle();
            assertTrue(heard.isEmpty());
            // First pass: connect, then the silent sign-in answers with the account.
            assertTrue(AppHost.Await(()->drive.IsConnectedPending,5000));
            assertFalse(drive.IsAuthorizing);
            // Next pass (~6.9 s): connected, it lists the app folder and opens its text file
            // (IsReading is set just before the folder is, so the folder is what is awaited).
            WaitFor(()->drive.ReadDriveFolder!=null,12000);
            assertTrue(drive.IsConnected);
            assertNotNull(drive.ReadDriveFolder);
            assertTrue("the file was read",AppHost.Await(()->!drive.IsReading,5000));
            assertTrue(AppHost.Await(()->heard.contains("read"),5000));
            assertEquals(java.util.Arrays.asList("connected true","read"),heard);

            drive.Disconnect();
            assertFalse(drive.IsConnected);

            // The result of a sign-in prompt (RC_AUTHORIZE_DRIVE) is taken: no error, prompting ends.
            drive.IsAuthorizing=true;
            drive.CheckAuthorization(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME,"operator@example.com"));
            AppHost.Idle();
            assertFalse(drive.IsAuthorizing);
            assertNull(ShadowToast.getTextOfLatestToast());
        }
        finally
        {
            a.over=true;
        }
    }

    @Test
    public void pollingEndsWhenTheActivityIsDestroyed() throws Exception
    {
        org.robolectric.android.controller.ActivityController<Host> c=Robolectric.buildActivity(Host.class).setup();
        try
        {
            GoogleDrive drive=new GoogleDrive(c.get());
            boolean[] heard={false};
            drive.SetListener(new GoogleDrive.GoogleDriveListener()
            {
                public void onConnected(boolean result){}
                public void onRead(){}
                public void onWrite(){heard[0]=true;}
            });
            c.pause().stop().destroy();
            // Within a pass (~6.9 s) the chain ends and its receivers go.
            assertTrue(AppHost.Await(()->{heard[0]=false;LocalBroadcastManager.getInstance(c.get()).sendBroadcastSync(new Intent("GoogleDrive.notifyWriteDone"));return !heard[0];},15000));
        }
        finally
        {
            c.get().over=true;
        }
    }
}
