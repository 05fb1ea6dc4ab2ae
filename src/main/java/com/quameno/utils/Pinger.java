/*
 * Checks whether a host answers, in several ways: running the system ping binary,
 * InetAddress.isReachable, a plain TCP connect, and a timed DNS lookup plus connect that reports
 * through PingResultExt. FastPing runs ping on the calling thread, stores the outcome in result
 * and then notifies the listener. EndFastPing kills a running ping process and reports the stored
 * result again. The static methods share no state and block until they finish.
 */
package com.quameno.utils;

import android.content.Context;
import android.os.CountDownTimer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;

public class Pinger {
	String IP;
	private CountDownTimer CT;
	boolean resultDone;
	Process mIpAddrProcess;
	private FastPingerListener listener;
	Runtime runtime;
	PingerResult result;

	public void SetListener(FastPingerListener listener) {
		this.listener = listener;
	}

	public Pinger() {
		runtime = Runtime.getRuntime();
		INI();
	}

	public void INI() {
		IP = IP;
	}

	public void FastPing(String IPAddress) {
		FastPing(IPAddress, 2000);
	}

	public void FastPing(String IPAddress, long timeOut) {
		FastPingFunc(IPAddress, timeOut);
	}

	public void FastPingFunc(String IPAddress, long timeOut) {
		if (CT != null)
			CT.start();
		// A fresh result per call, so Connected stays false when exec or waitFor throws.
		result = new PingerResult();
		result.IPAddress = IPAddress;
		try {
			// Sends one packet and waits timeOut for the reply, in whole seconds as -W takes it
			// (2000 ms gives 2). Exit code 0 means a reply arrived.
			mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 -W " + (timeOut + 999) / 1000 + " "
					+ IPAddress);
			// Blocks the calling thread until ping exits, so the listener is called on this thread
			// after up to about timeOut.
			int mExitValue = mIpAddrProcess.waitFor();
			result.Connected = (mExitValue == 0);
		} catch (InterruptedException ignore) {
		} catch (IOException e) {
		}
		resultDone = true;
		if (CT != null)
			CT.cancel();
		if (listener != null)
			listener.onFastPingDone(result);
	}

	/**
	 * result is null if no ping has started yet, and if a FastPingFunc call is still waiting, the
	 * listener can be called a second time once that call returns.
	 */
	public void EndFastPing() {
		if (CT != null)
			CT.cancel();
		if (mIpAddrProcess != null)
			mIpAddrProcess.destroy();
		if (listener != null)
			listener.onFastPingDone(result);
	}

	public static class PingerResult {
		public boolean Connected;
		public String IPAddress;
	}

	public static interface FastPingerListener {
		void onFastPingDone(PingerResult result);
	}

	/**
	 * Resolves the name, then tries isReachable for up to 1000 ms; an unknown host or an
	 * IOException gives false.
	 */
	public static boolean PingReachable(String address) {
		InetAddress addressObj = null;
		try {
			addressObj = InetAddress.getByName(address);
		} catch (UnknownHostException ek) {
			return false;
		}
		boolean res = true;
		try {
			res = addressObj.isReachable(1000);
		} catch (IOException ek) {
			return false;
		}
		if (res) {
			return true;
		}
		return false;
	}

	public static boolean PingDeep(String address) {
		return PingDeep(address, 1000);
	}

	public static boolean PingDeep(String address, int timeOutms) {
		Runtime runtime = Runtime.getRuntime();
		try {
			// -w takes the deadline in whole seconds, so 1000 ms gives 1.
			Process mIpAddrProcess = runtime.exec("/system/bin/ping -i 0.2 -c 1 -w "
					+ (timeOutms + 999) / 1000 + " " + address);
			int mExitValue = mIpAddrProcess.waitFor();
			return (mExitValue == 0);
		} catch (InterruptedException ignore) {
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Opens and closes a TCP connection within timeOutms; any exception, such as refusal, timeout
	 * or an unresolvable host, gives false.
	 */
	public static boolean Ping(String address, int port, int timeOutms) {
		PingerResult result = new PingerResult();
		result.IPAddress = address;
		try {
			SocketAddress sockaddr = new InetSocketAddress(address, port);
			Socket socket = new Socket();
			socket.connect(sockaddr, timeOutms);
			socket.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static class PingResultExt {
		public boolean connected = false;
		public String net = "NO_CONNECTION";
		public String host;
		public String ip;
		/**
		 * MAX_VALUE in dns and cnt means no timing was taken; both keep it when there is no
		 * network or the probe fails.
		 */
		public int dns = Integer.MAX_VALUE;
		public int cnt = Integer.MAX_VALUE;
	}

	public static PingResultExt Ping(String IP, Context c) {
		return Ping(IP, 9847, c);
	}

	public static PingResultExt Ping(String host, int port, Context c) {
		try {
			return Ping(new URL("http://" + host + ":" + port), c);
		} catch (MalformedURLException e) {
			// null only for a malformed URL, unlike a non-null result whose connected is false.
			return null;
		}
	}

	public static PingResultExt Ping(URL url, Context c) {
		PingResultExt result = new PingResultExt();
		// With no network the defaults stand: connected false and net "NO_CONNECTION".
		if (!Utils.IsNetworkConnected(c)) {
			return result;
		}
		result.net = Utils.GetNetworkType(c);
		long time;

		try {
			time = System.currentTimeMillis();
			InetAddress inetAddress = InetAddress.getByName(url.getHost());
			long time2 = System.currentTimeMillis();
			final String ipAddr = inetAddress.getHostAddress();
			// getPort gives -1 for a URL with no explicit port, which makes the Socket constructor
			// throw and ends up as connected false; Ping(host, port, c) always sets a port.
			int port = url.getPort();
			// This connect has no timeout of its own, so it can block for as long as the system
			// connect takes.
			Socket s = new Socket(ipAddr, port);
			s.close();
			long time3 = System.currentTimeMillis();
			// dns is the lookup time and cnt the connect time, e.g. stamps 1000, 1030 and 1080 ms
			// give dns 30 and cnt 50; both are set only after the connect succeeds.
			result.dns = (int) (time2 - time);
			result.cnt = (int) (time3 - time2);
			result.host = url.getHost();
			result.ip = ipAddr;
			result.connected = true;
		} catch (Exception e) {
			result.connected = false;
		}

		return result;
	}

}
