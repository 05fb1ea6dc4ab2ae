/*
 * Finds devices on the local network over UDP. One timer periodically broadcasts a text message to
 * a port, and another receives packets on that same port and records each sender's address. New
 * senders are announced at once through onDeviceFound. CheckAvailable, called by the owner, ages
 * the entries, drops silent ones and reports the settled list through onDevicesUpdated;
 * CheckAvailablePPing prunes addresses that fail a ping. SetPort opens the receiving socket and
 * should come before Start, since Read does nothing without it.
 */
package com.quameno.network;

import android.content.Context;

import com.quameno.utils.Pinger;
import com.quameno.utils.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DiscoveryUDP {
    /**
     * Addresses reported through onDevicesUpdated. CheckAvailable brings this list in line with
     * IPsDisc, and the listener receives this same list object.
     */
    public ArrayList<String> IPs = new ArrayList<String>();
    public ArrayList<IPAddressDisc> IPsDisc = new ArrayList<IPAddressDisc>();
    public int port = -1;
    private Timer TimerRead;
    private Timer TimerSend;
    private DatagramSocket socket;
    /**
     * Period in milliseconds of both timers, and also the pause at the end of CheckAvailable.
     */
    private int refresh = 500;
    String messageSend = "Discovery";
    boolean IsStarted = false;
    private int isCheckingCountMax = 2;
    private boolean isChecking = false;

    private Context contextM;
    private String IPLocal = null;// own Wi-Fi AP address, ignored when discovered

    private DiscoveryUDPListener listener;
    public void SetListener(DiscoveryUDPListener l){
        listener = l;
    }
    public DiscoveryUDPListener GetListener(){
        return listener;
    }
    public interface DiscoveryUDPListener {
        void onDeviceFound(String IPAddress, String Message);
        void onDevicesUpdated(ArrayList<String> IPAddresses);
    }
    public DiscoveryUDP(Context context) {
        contextM = context;
        INI();
    }
    public DiscoveryUDP(Context context, int PortDisc, int RefreshInMillis) {
        contextM = context;
        SetRefresh(RefreshInMillis);
        SetPort(PortDisc);
        INI();
    }
    /**
     * While started, the timers are recreated with the new period. Close needs TimerRead to be
     * non-null, hence the check.
     */
    public void SetRefresh(int RefreshInMillis) {
        refresh = RefreshInMillis;
        if(IsStarted) {
            if (TimerRead != null) {
                Close();
            }
            Start();
        }
    }
    /**
     * Binds the receiving socket to the port on all interfaces with broadcast enabled. If that
     * fails, socket keeps its prior value, and Read returns at once while it is null.
     */
    public void SetPort(int PortDisc) {
        port = PortDisc;
        try {
            socket = new DatagramSocket(PortDisc, InetAddress.getByName("0.0.0.0"));
            socket.setBroadcast(true);
        } catch (IOException e) {
        }
    }
    public void SetMessage(String MessageSend){
        messageSend = MessageSend;
    }
    private void INI() {

    }

    public static class IPAddressDisc {
        public String Address;
        public boolean Status;
        public int Count;//Number of misses

        public IPAddressDisc(String IPAddress, boolean IPStatus) {
            Address = IPAddress;
            Status = IPStatus;
        }
    }
    //region UDP
    public void Start() {
        IsStarted = true;
        if (TimerRead == null) {
            TimerRead = new Timer();
            TimerRead.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Read();
                }
            }, refresh, refresh);
        }

        if (TimerSend == null) {
            TimerSend = new Timer();
            TimerSend.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Send();
                }
            }, refresh, refresh);
        }
    }

    public void Stop() {
        IsStarted = false;
        Close();
    }

    public void Close() {
        TimerRead.cancel();
        TimerRead.purge();
        TimerRead = null;
        if (TimerSend != null) {
            TimerSend.cancel();
            TimerSend.purge();
            TimerSend = null;
        }
    }

    /**
     * Broadcasts messageSend to the port from a new socket each time. While port is -1 the packet
     * cannot be built, and the resulting exception is swallowed.
     */
    public void Send() {

        DatagramSocket s = null;
        try {
            s = new DatagramSocket();
            byte[] messageData = messageSend.getBytes();
            DatagramPacket packet;
            packet = new DatagramPacket(messageData, messageData.length, InetAddress.getByName("255.255.255.255"), port);
            s.send(packet);
        } catch (Exception e) {
        }
        if (s != null) s.close();
    }

    /**
     * Runs on the read timer's thread and blocks in receive until a packet arrives, handling one
     * packet per run. The whole buffer is decoded and trimmed, which strips the zero bytes after a
     * short message. A new sender is added and announced once; a known sender's miss count is
     * reset to 0. IPLocal filters nothing until CheckAvailable has set it.
     */
    public void Read() {
        if (socket == null) {
            return;
        }
        try {
            isChecking = true;
            byte[] buf = new byte[15000];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
            String message = new String(packet.getData()).trim();
            String senderIP = packet.getAddress().getHostAddress();
            if (senderIP != null) {
                if ((IPLocal == null || !IPLocal.equals(senderIP))) {
                    boolean exists = false;
                    try {
                        for (int i = 0; i < IPsDisc.size(); i++) {
                            if (IPsDisc.get(i).Address.equals(senderIP)) {
                                IPsDisc.get(i).Count = 0;
                                exists = true;
                            }
                        }
                    } catch (Exception e) {
                    }
                    if (!exists) {
                        IPsDisc.add(new IPAddressDisc(senderIP, true));
                        if (listener != null) {
                            listener.onDeviceFound(senderIP, message);
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
        isChecking = false;
    }
    /**
     * Each call adds one miss to every entry. A sender not heard since the previous call reaches 2
     * and is removed, while one heard since then has a count of 1 and stays. The device's own
     * access-point address is removed too. IPs is then synced with IPsDisc, onDevicesUpdated fires
     * only on a change, and the calling thread sleeps for one period.
     */
    public void CheckAvailable() {
        ArrayList<IPAddressDisc> toRemove = new ArrayList<IPAddressDisc>();
        boolean changesMade = false;
        for (int i = 0; i < IPsDisc.size(); i++) {
            //Increment the miss count
            IPsDisc.get(i).Count++;
            if(IPsDisc.get(i).Count >= isCheckingCountMax) {
                toRemove.add(IPsDisc.get(i));
            }
        }
        IPLocal = Utils.getWifiApIpAddress();
        if (IPLocal != null) {
            for (int i = 0; i < IPsDisc.size(); i++) {
                if (IPsDisc.get(i).Address.equals(IPLocal)) {
                    toRemove.add(IPsDisc.get(i));
                    break;
                }
            }
        }
        for(int i = 0; i < toRemove.size(); i++){
            IPsDisc.remove(toRemove.get(i));
            IPs.remove(toRemove.get(i).Address);
            changesMade = true;
        }
        //Add newly discovered addresses
        for (int i = 0; i < IPsDisc.size(); i++) {
            int index = IPs.indexOf(IPsDisc.get(i).Address);
            if(index == -1){
                IPs.add(IPsDisc.get(i).Address);
                changesMade = true;
            }
        }
        if(changesMade && listener != null){
            listener.onDevicesUpdated(IPs);
        }
        try {
            Thread.sleep(refresh);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Pings a copy of IPs so that removals do not disturb the loop. Nothing is pinged while port
     * is -1. IPsDisc is left unchanged, so CheckAvailable adds back any pinged-out address that is
     * still listed there.
     */
    public void CheckAvailablePPing() {
        ArrayList<String> toRemove = new ArrayList<String>();
        ArrayList<String> toCheck = new ArrayList<String>();
        for (int i = 0; i < IPs.size(); i++) {
            toCheck.add(IPs.get(i));
        }
        boolean changesMade = false;
        if(port != -1) {
            for (int i = 0; i < toCheck.size(); i++) {
                if(!Pinger.PingReachable(toCheck.get(i))) {
                    toRemove.add(toCheck.get(i));
                }
            }

            for (int i = 0; i < toRemove.size(); i++) {
                IPs.remove(toRemove.get(i));
                changesMade = true;
            }
        }
        if(changesMade && listener != null){
            listener.onDevicesUpdated(IPs);
        }
    }
    //endregion
}
