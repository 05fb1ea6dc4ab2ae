package com.quameno.plc;

import com.quameno.AppHost;
import com.quameno.s7plcdroid.MainActivityNav;

import org.junit.Test;
import s7plc.S7PlcStandIn;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PLCConnectionTest
{
    @Test
    public void selectingAProjectConnectsToItsPLC() throws Exception
    {
        AppHost.Plc();
        MainActivityNav a=AppHost.Launch().get();
        AppHost.NewProject(a,"Line 1",S7PlcStandIn.HOST);
        AppHost.SelectProject(a,"Line 1");
        assertTrue(AppHost.Await(()->a.pm.connPLC.ConnStatus!=null && a.pm.connPLC.ConnStatus.ConnectedDevice,15000));
    }
}
