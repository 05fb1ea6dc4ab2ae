/*
 * Launches the app with the PLC server ready and checks the home status text when no project is
 * selected and that the drawer lists at least 11 entries. It then draws the whole window into a
 * bitmap and saves it as a PNG.
 */
package com.quameno.s7plcdroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quameno.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start command: runs the app as the launcher would and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
    @Test
    public void startsOnHmiWithDrawer() throws Exception
    {
        AppHost.Plc();
        MainActivityNav a=AppHost.Launch().get();
        TextView status=(TextView)a.findViewById(R.id.tv_home_status);
        assertEquals("No Project Selected",status.getText().toString());
        ListView nav=(ListView)a.findViewById(R.id.nav_list);
        assertTrue(nav.getCount()>=11);
        View root=a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // 0.
        Bitmap bmp=Bitmap.createBitmap(root.getWidth(),root.getHeight(),Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // PNG is lossless, so the quality argument 100 has no effect.
        try(FileOutputStream out=new FileOutputStream(new File("target/screen.png"))){bmp.compress(Bitmap.CompressFormat.PNG,100,out);}
    }
}
