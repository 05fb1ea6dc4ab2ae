/*
 * Exercises the networking helpers over the loopback address, with ports found free at run time. A
 * TSocket server and client exchange text and report connection, data, completion and Wi-Fi events
 * to a recording Listener. Other tests cover a client that reconnects on Send and after Ping,
 * Wi-Fi toggled through Robolectric's WifiManager, DiscoveryUDP's descriptor use and datagram
 * reading, and Pinger's port probe. Tests that build a TSocket first set the fake Wi-Fi address
 * through AppHost, run the main looper with AppHost.Idle, and wait with AppHost.Await, which with
 * a never-true condition serves as a plain pause.
 */
package com.quameno.network;


import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.quameno.AppHost;
import com.quameno.utils.Pinger;
import com.quameno.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TSocket, DiscoveryUDP and Pinger on this machine only (127.0.0.1, free ports). */
@RunWith(RobolectricTestRunner.class)
public class SocketsTest
{
    /**
     * Binds a server socket to port 0 so the system picks an unused port, then closes it and
     * returns the number; the port is only known free at that moment, and the caller binds it
     * again afterwards.
     */
    private static int FreePort() throws Exception
    {
        try(ServerSocket s=new ServerSocket(0)){return s.getLocalPort();}
    }

    /** Records what a TSocket reports. */
    private static class Listener implements TSocket.OnTSocketListener
    {
        /**
         * Each callback appends one string, so the list keeps the order in which the TSocket
         * reported its events.
         */
        final List<String> events=new ArrayList<>();
        /**
         * result.name() stores the enum constant's name, so completions show as the names the
         * tests look for, such as "DONE" and "LOST".
         */
        public void onCompleted(TSocket sender,TSocket.SocketResult result){events.add(result.name());}
        public void onConnectionChanged(TSocket sender,boolean connected){events.add("connected "+connected);}
        public void onReceivedData(TSocket sender,String data){events.add("data "+data);}
        public void onWifiChanged(TSocket sender,String ip,boolean on){events.add("wifi "+ip+" "+on);}
        boolean Has(String prefix){for(String e:events)if(e.startsWith(prefix))return true;return false;}
    }

    @Test
    public void tcpServerAndClientSendTextAndReportIt() throws Exception
    {
        // The device's Wi-Fi address; the TSockets are built alone, with no application context kept before.
        AppHost.SetWifiAddress("127.0.0.1");
        Utils.AppContext=null;
        int port=FreePort();
        Listener sl=new Listener(),cl=new Listener();
        TSocket server=new TSocket(AppHost.App(),TSocket.SocketType.SERVER,port,true);
        server.setOnTSocketListener(sl);
        // The client starts with port -1 and no host; set later supplies both and starts its
        // connect.
        TSocket client=new TSocket(AppHost.App(),TSocket.SocketType.CLIENT,-1,null,true);
        client.setOnTSocketListener(cl);
        // Idle runs the main looper so the Wi-Fi state posted by both constructors is delivered
        // before the check.
        AppHost.Idle();
        assertTrue(sl.Has("wifi 127.0.0.1 true")&&cl.Has("wifi 127.0.0.1 true"));
        server.startConnection();
        client.set("127.0.0.1",port);
        // Await polls for up to 5000 ms; "connected true" on the client shows the listening server
        // took its connection.
        assertTrue(AppHost.Await(()->cl.Has("connected true"),5000));
        // 10 bytes, a degree sign among them, arrive as sent.
        client.Send("PUMP1 \u00b0C\n");
        assertTrue(sl.events.toString(),AppHost.Await(()->sl.Has("data"),10000));
        // The text must arrive unchanged, its line break included.
        assertEquals("data PUMP1 \u00b0C\n",sl.events.stream().filter(e->e.startsWith("data")).findFirst().get());
        assertTrue(sl.Has("connected true"));
        sl.events.clear();
        // Clearing first means the only DONE the server listener can see is the one for this send.
        server.Send("ack from server\n");
        assertTrue(sl.events.toString(),AppHost.Await(()->sl.Has("DONE"),5000));
        server.Status=false;
        server.close();
    }

    @Test
    public void clientSendsItsFirstMessageAndOneAfterAPing_closeEndsItsLinkAndPolling() throws Exception
    {
        AppHost.SetWifiAddress("127.0.0.1");
        int port=FreePort();
        Listener cl=new Listener(),sl=new Listener();
        TSocket client=new TSocket(AppHost.App(),TSocket.SocketType.CLIENT,-1,null,true);
        client.setOnTSocketListener(cl);
        AppHost.Idle();
        // no server listens yet: this connect fails, so the first Send connects
        client.set("127.0.0.1",port);
        CompletableFuture.runAsync(()->{},AsyncTask.SERIAL_EXECUTOR).get(5,TimeUnit.SECONDS);
        try(ServerSocket ss=new ServerSocket(port))
        {
            // Makes accept and the reads below throw after 5 s instead of blocking the test
            // forever.
            ss.setSoTimeout(5000);
            client.Send("first\n");
            Socket peer=ss.accept();
            peer.setSoTimeout(5000);
            // readUTF reads a two-byte length and then that many bytes of modified UTF-8, so the
            // client must frame each message that way for the text to match.
            assertEquals("first\n",new DataInputStream(peer.getInputStream()).readUTF());
            assertTrue(AppHost.Await(()->cl.Has("DONE"),5000));
            cl.events.clear();
            // After the ping has completed with DONE, the next Send opens a new connection, which
            // is why the server accepts a second socket below.
            client.Ping();
            assertTrue(AppHost.Await(()->cl.Has("DONE"),5000));
            client.Send("after ping\n");
            peer=ss.accept();
            peer.setSoTimeout(5000);
            assertEquals("after ping\n",new DataInputStream(peer.getInputStream()).readUTF());
            client.close();
            // read returning -1 is end of stream: the client's close shut its side of the link.
            assertEquals(-1,peer.getInputStream().read());
        }
        // a closed server polls no more
        TSocket server=new TSocket(AppHost.App(),TSocket.SocketType.SERVER,FreePort(),true);
        server.setOnTSocketListener(sl);
        AppHost.Idle();
        server.startConnection();
        // The listening server reports LOST within 5 s; waiting for that shows its polling runs
        // before close is called.
        assertTrue(AppHost.Await(()->sl.Has("LOST"),5000));
        server.close();
        // A condition that never holds turns Await into a 500 ms pause, so events already under
        // way land before the list is cleared.
        AppHost.Await(()->false,500);
        sl.events.clear();
        // Await returning false means no event arrived in the 4 s after close.
        assertFalse(AppHost.Await(()->!sl.events.isEmpty(),4000));
    }

    @Test
    public void wifiOffThenOnAgainIsReported() throws Exception
    {
        AppHost.SetWifiAddress("127.0.0.1");
        Listener l=new Listener();
        TSocket t=new TSocket(AppHost.App(),TSocket.SocketType.CLIENT,-1,null,true);
        t.setOnTSocketListener(l);
        AppHost.Idle();
        WifiManager wm=(WifiManager)AppHost.App().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(false);
        // idleFor advances the main looper's clock by 6 s and runs every task due in that span, so
        // a check posted with a delay gets its turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        wm.setWifiEnabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Exactly three events in this order: the start state, off with a null address, then on
        // again with the address; any repeated report breaks the equality.
        assertEquals("[wifi 127.0.0.1 true, wifi null false, wifi 127.0.0.1 true]",l.events.toString());
        t.close();
    }

    @Test
    public void discoverySendClosesItsSocket() throws Exception
    {
        // as the device searcher makes it, before its port is set: nothing goes out
        DiscoveryUDP d=new DiscoveryUDP(AppHost.App());
        // /proc/self/fd lists the process's open file descriptors, so its length before and after
        // the sends shows how many sockets stayed open.
        int before=new File("/proc/self/fd").list().length;
        for(int i=0;i<50;i++)d.Send();
        // 50 sends with fewer than 25 new descriptors leaves room for unrelated ones but not for
        // one socket left open per send.
        assertTrue(new File("/proc/self/fd").list().length<before+25);
    }

    @Test
    public void datagramReachingItsPortIsReported() throws Exception
    {
        int port;
        // Binding UDP port 0 picks a free port; closing it frees that port for DiscoveryUDP.
        try(DatagramSocket s=new DatagramSocket(0)){port=s.getLocalPort();}
        DiscoveryUDP d=new DiscoveryUDP(AppHost.App(),port,100);
        List<String> found=new ArrayList<>();
        d.SetListener(new DiscoveryUDP.DiscoveryUDPListener()
        {
            public void onDeviceFound(String ip,String message){found.add(ip+" "+message);}
            public void onDevicesUpdated(ArrayList<String> ips){}
        });
        // Never Start(): its sending goes to the broadcast address. Send one datagram here instead.
        try(DatagramSocket s=new DatagramSocket())
        {
            byte[] m="PLC here".getBytes();
            s.send(new DatagramPacket(m,m.length,InetAddress.getByName("127.0.0.1"),port));
        }
        // Read runs on a pool thread; get fails the test with a TimeoutException if it has not
        // returned within 5 s.
        CompletableFuture.runAsync(d::Read).get(5,TimeUnit.SECONDS);
        // The listener must get the sender's address and the payload as text, joined by a space.
        assertEquals("[127.0.0.1 PLC here]",found.toString());
    }

    @Test
    public void pingAnswersWhetherAPortIsOpen() throws Exception
    {
        int port;
        try(ServerSocket s=new ServerSocket(0,1,InetAddress.getByName("127.0.0.1")))
        {
            port=s.getLocalPort();
            // With the listener open on loopback, Ping connects within its 1000 timeout and
            // answers true.
            assertTrue(Pinger.Ping("127.0.0.1",port,1000));
        }
        // Once the try block has closed the socket, the same port refuses connections and Ping
        // answers false.
        assertFalse(Pinger.Ping("127.0.0.1",port,1000));
    }
}
