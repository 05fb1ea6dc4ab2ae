package com.quameno.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app: tag data types and comparisons, numeric input, storage, preferences export,
 * network state and address, and size arithmetic for the custom views.
 */
public class Utils
{
	// Application Context kept from the last Context-taking call (isServiceRunning, IsNetworkConnected, new TSocket), read by the address getters.
	public static volatile Context AppContext;

	// PLC tag data types; the ordinal is the spinner position and the stored value.
	public static enum DataType
	{
		BIT, BYTE, WORD, CHAR, INTEGER, DWORD, DINTEGER, REAL;

		// Inverse of ordinal().
		public static DataType fromId(int id) { return values()[id]; }
	}

	// Alarm comparators; the ordinal is the stored value.
	public static enum ComparatorTypes
	{
		EQUAL, NOT_EQUAL, GREATER, GREATER_EQUAL, LESS, LESS_EQUAL;

		// Inverse of ordinal().
		public static ComparatorTypes fromId(int id) { return values()[id]; }
	}

	// Compares a tag value with the alarm value by the data type (BYTE and WORD unsigned, CHAR text as its code); false on unparsable input, never throws.
	public static boolean CompareValue(Object value, DataType t, Object comp, ComparatorTypes c)
	{
		try
		{
			Object[] in = { value, comp };
			double[] d = new double[2];
			for (int i = 0; i < 2; i++)
			{
				Object x = in[i];
				if (x instanceof Boolean) d[i] = (Boolean) x ? 1 : 0;
				else if (x instanceof Character) d[i] = (Character) x;
				else if (x instanceof Number) d[i] = ((Number) x).doubleValue();
				else
				{
					String s = String.valueOf(x).trim();
					if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) d[i] = Boolean.parseBoolean(s) ? 1 : 0;
					else if (t == DataType.CHAR && s.length() == 1) d[i] = s.charAt(0); // CHAR editor text is one character
					else d[i] = Double.parseDouble(s);
				}
				if (t == DataType.BYTE && d[i] < 0) d[i] += 256;
				if (t == DataType.WORD && d[i] < 0) d[i] += 65536;
				if (t == DataType.REAL) d[i] = (float) d[i];
			}
			switch (c)
			{
				case EQUAL: return d[0] == d[1];
				case NOT_EQUAL: return d[0] != d[1];
				case GREATER: return d[0] > d[1];
				case GREATER_EQUAL: return d[0] >= d[1];
				case LESS: return d[0] < d[1];
				case LESS_EQUAL: return d[0] <= d[1];
				default: return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// Stopwatch: Start() then Stop() gives the elapsed milliseconds.
	public static class TimeSpan
	{
		private long startNanos = System.nanoTime();

		public TimeSpan() {}

		// (Re)starts the measurement.
		public void Start() { startNanos = System.nanoTime(); }

		// Milliseconds since Start().
		public long Stop() { return (System.nanoTime() - startNanos) / 1000000L; }
	}

	// Lenient int parse ("10", " 102 ", "50px" → 50); 0 when no number.
	public static int GetNumber(String s)
	{
		return s == null ? 0 : (int) ExtractDouble(s.trim(), 0);
	}

	// The number that starts at index from, e.g. ("F20255", 3) → 255, ("F21-1", 3) → -1; 0 when none.
	public static double ExtractDouble(String s, int from)
	{
		if (s == null || from < 0 || from >= s.length()) return 0;
		Matcher m = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?").matcher(s);
		m.region(from, s.length());
		return m.lookingAt() ? Double.parseDouble(m.group()) : 0;
	}

	// Numeric input for a data type's range; null for CHAR (one free character). The caller adds the returned watcher.
	public static TextWatcher SetEditTextNumerical(EditText et, DataType t)
	{
		switch (t)
		{
			case BIT: return SetEditTextNumerical(et, 1, 0, 1, "01", false);
			case BYTE: return SetEditTextNumerical(et, 3, 0, 255, "0123456789", false);
			case WORD: return SetEditTextNumerical(et, 5, 0, 65535, "0123456789", false);
			case INTEGER: return SetEditTextNumerical(et, 6, -32768, 32767, "-0123456789", false);
			case DWORD: case DINTEGER: return SetEditTextNumerical(et, 11, Integer.MIN_VALUE, Integer.MAX_VALUE, "-0123456789", false);
			case REAL: return SetEditTextNumerical(et, 24, -Float.MAX_VALUE, Float.MAX_VALUE, "-0123456789.E", true);
			default:
				et.setInputType(InputType.TYPE_CLASS_TEXT);
				et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
				return null;
		}
	}

	// Limits the field to maxLen of allowedChars and returns a watcher that clamps the value into [min, max]; decimal allows fractions.
	public static TextWatcher SetEditTextNumerical(final EditText et, int maxLen, final double min, final double max, String allowedChars, final boolean decimal)
	{
		et.setInputType(InputType.TYPE_CLASS_NUMBER | (min < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0) | (decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
		et.setKeyListener(DigitsKeyListener.getInstance(allowedChars));
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
		return new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s)
			{
				double v;
				try { v = Double.parseDouble(s.toString()); }
				catch (Exception e) { return; } // empty or partial ("-", ".") input is left to the user
				if (v >= min && v <= max) return;
				double b = v < min ? min : max;
				s.replace(0, s.length(), decimal ? String.valueOf((float) b) : String.valueOf((long) b));
			}
		};
	}

	// External storage is mounted.
	public static boolean isExternalStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// External storage is mounted read-only.
	public static boolean isExternalStorageReadOnly()
	{
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

	// Same as CheckDisk(c, true): a missing permission is asked for, and the user's next try goes on.
	public static boolean CheckDisk(Context c)
	{
		return CheckDisk(c, true);
	}

	// True when external storage is mounted, writable and the write permission is granted; ask requests a missing permission.
	public static boolean CheckDisk(Context c, boolean ask)
	{
		if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) return false;
		if (ContextCompat.checkSelfPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true;
		if (ask && c instanceof Activity) ActivityCompat.requestPermissions((Activity) c, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
		return false;
	}

	// The app's folder on external storage, "<storage>/<app_name>/".
	public static String getAppDirectory(Context c)
	{
		return Environment.getExternalStorageDirectory().getPath() + "/" + c.getString(com.quameno.R.string.app_name) + "/";
	}

	// File path behind a file or document Uri (external storage, downloads, media, content with _data), or null.
	public static String getRealPathFromURI_API19(Context c, Uri uri)
	{
		try
		{
			if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
			String sel = null;
			String[] args = null;
			if (DocumentsContract.isDocumentUri(c, uri))
			{
				String[] id = DocumentsContract.getDocumentId(uri).split(":", 2);
				String auth = uri.getAuthority();
				if ("com.android.externalstorage.documents".equals(auth))
					return "primary".equalsIgnoreCase(id[0]) ? Environment.getExternalStorageDirectory() + "/" + id[1] : null;
				if ("com.android.providers.downloads.documents".equals(auth))
				{
					if ("raw".equals(id[0])) return id[1];
					uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id[0]));
				}
				else if ("com.android.providers.media.documents".equals(auth))
				{
					uri = MediaStore.Files.getContentUri("external");
					sel = "_id=?";
					args = new String[] { id[1] };
				}
				else return null;
			}
			try (Cursor cur = c.getContentResolver().query(uri, new String[] { "_data" }, sel, args, null))
			{
				return cur != null && cur.moveToFirst() ? cur.getString(0) : null;
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// Writes every entry of prefs file prefID to the Uri, one "type<TAB>key<TAB>value" line each (URL-encoded text).
	public static void saveSharedPreferencesToFile(Context c, String prefID, Uri uri)
	{
		Map<String, ?> all = c.getSharedPreferences(prefID, Context.MODE_PRIVATE).getAll();
		try (OutputStream os = "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath()) : c.getContentResolver().openOutputStream(uri);
			 Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8))
		{
			for (Map.Entry<String, ?> e : all.entrySet())
			{
				Object v = e.getValue();
				String type, val;
				if (v instanceof Set)
				{
					StringBuilder sb = new StringBuilder();
					for (Object o : (Set<?>) v) sb.append(',').append(URLEncoder.encode(String.valueOf(o), "UTF-8"));
					type = "t";
					val = sb.toString();
				}
				else
				{
					type = v instanceof Integer ? "i" : v instanceof Long ? "l" : v instanceof Float ? "f" : v instanceof Boolean ? "b" : "s";
					val = URLEncoder.encode(String.valueOf(v), "UTF-8");
				}
				w.write(type + "\t" + URLEncoder.encode(e.getKey(), "UTF-8") + "\t" + val + "\n");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Clears prefs file prefID and refills it from a file written by saveSharedPreferencesToFile; false (prefs untouched) if unreadable.
	public static boolean loadSharedPreferencesFromFile(Context c, String prefID, Uri uri)
	{
		ArrayList<String[]> rows = new ArrayList<>();
		try (InputStream is = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : c.getContentResolver().openInputStream(uri);
			 BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = r.readLine()) != null)
			{
				if (line.isEmpty()) continue;
				String[] p = line.split("\t", -1);
				if (p.length != 3 || p[0].length() != 1 || "siflbt".indexOf(p[0].charAt(0)) < 0) return false;
				rows.add(p);
			}
			android.content.SharedPreferences.Editor ed = c.getSharedPreferences(prefID, Context.MODE_PRIVATE).edit().clear();
			for (String[] p : rows)
			{
				String k = URLDecoder.decode(p[1], "UTF-8");
				switch (p[0].charAt(0))
				{
					case 'i': ed.putInt(k, Integer.parseInt(p[2])); break;
					case 'l': ed.putLong(k, Long.parseLong(p[2])); break;
					case 'f': ed.putFloat(k, Float.parseFloat(p[2])); break;
					case 'b': ed.putBoolean(k, Boolean.parseBoolean(p[2])); break;
					case 't':
						Set<String> set = new HashSet<>();
						String[] items = p[2].split(",", -1);
						for (int i = 1; i < items.length; i++) set.add(URLDecoder.decode(items[i], "UTF-8"));
						ed.putStringSet(k, set);
						break;
					default: ed.putString(k, URLDecoder.decode(p[2], "UTF-8"));
				}
			}
			return ed.commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	// Same as the Uri variant, reading the given document (the caller finds "<prefID>.txt" in the folder).
	public static boolean loadSharedPreferencesFromFile(Context c, String prefID, DocumentFile file)
	{
		return file != null && loadSharedPreferencesFromFile(c, prefID, file.getUri());
	}

	// True when a service of class cls is running; keeps the application Context.
	@SuppressWarnings("deprecation")
	public static boolean isServiceRunning(Context c, Class<?> cls)
	{
		AppContext = c.getApplicationContext();
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo s : am.getRunningServices(Integer.MAX_VALUE))
			if (cls.getName().equals(s.service.getClassName())) return true;
		return false;
	}

	// The active network is connected; keeps the application Context.
	@SuppressWarnings("deprecation")
	public static boolean IsNetworkConnected(Context c)
	{
		AppContext = c.getApplicationContext();
		NetworkInfo ni = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	// Type name of the active network ("WIFI", "MOBILE", …), "NO_CONNECTION" when none.
	@SuppressWarnings("deprecation")
	public static String GetNetworkType(Context c)
	{
		NetworkInfo ni = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return ni == null ? "NO_CONNECTION" : ni.getTypeName();
	}

	// Own IPv4 address (WifiManager gives IPv4 only, so useIPv4 false gives null); null when none.
	public static String getIPAddress(boolean useIPv4)
	{
		return useIPv4 ? getWifiApIpAddress() : null;
	}

	// Own address from WifiManager's connection info as a dotted quad (first octet in the low byte); null when none or no Context kept yet.
	@SuppressWarnings("deprecation")
	public static String getWifiApIpAddress()
	{
		Context c = AppContext;
		if (c == null) return null;
		WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
		int ip = wi == null ? 0 : wi.getIpAddress();
		if (ip == 0) return null;
		return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >>> 24);
	}

	// The dot-separated parts of an address (4 for an IPv4 address); empty for null.
	public static String[] SplitIPAddress(String ip)
	{
		return ip == null ? new String[0] : ip.split("\\.", -1);
	}

	// Full dotted-quad IPv4 check, each octet 0-255.
	public static boolean IsIPAddress(String s)
	{
		return s != null && s.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	}

	// A valid beginning of an IPv4 address while typing ("", "192.", "192.16"), at most 4 octets of 0-255.
	public static boolean IsIPAddressTyping(String s)
	{
		if (s == null || !s.matches("[0-9.]*")) return false;
		String[] p = s.split("\\.", -1);
		if (p.length > 4) return false;
		for (int i = 0; i < p.length; i++)
		{
			if (p[i].isEmpty()) { if (i != p.length - 1 || (i == 0 && p.length > 1)) return false; }
			else if (p[i].length() > 3 || Integer.parseInt(p[i]) > 255) return false;
		}
		return true;
	}

	// Readable duration of to − from.
	public static String getDatesDiffString(Date from, Date to)
	{
		return getMillisString(getDatesDiffMillis(from, to));
	}

	// Milliseconds of to − from.
	public static long getDatesDiffMillis(Date from, Date to)
	{
		return to.getTime() - from.getTime();
	}

	// Readable duration: "HH:mm:ss", with "Nd " in front from one day on (e.g. "1d 02:03:04").
	public static String getMillisString(long ms)
	{
		long s = Math.abs(ms) / 1000;
		String t = String.format(Locale.US, "%02d:%02d:%02d", s / 3600 % 24, s / 60 % 60, s % 60);
		return (ms < 0 ? "-" : "") + (s >= 86400 ? s / 86400 + "d " + t : t);
	}

	// Callback for myStartActivityForResult.
	public static interface OnActivityResult
	{
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	// Starts the intent through a headless fragment that hands the result to callback.
	public static void myStartActivityForResult(FragmentActivity activity, Intent intent, int requestCode, OnActivityResult callback)
	{
		ResultFragment f = new ResultFragment();
		f.intent = intent;
		f.requestCode = requestCode;
		f.callback = callback;
		activity.getSupportFragmentManager().beginTransaction().add(f, "Utils.ResultFragment." + requestCode).commitAllowingStateLoss();
	}

	// Headless fragment of myStartActivityForResult: starts the intent when created, relays the result, then removes itself.
	public static class ResultFragment extends Fragment
	{
		Intent intent;
		int requestCode;
		OnActivityResult callback;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			if (intent != null) startActivityForResult(intent, requestCode);
			intent = null;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);
			if (callback != null) callback.onActivityResult(requestCode, resultCode, data);
			if (getFragmentManager() != null) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	// {width, height} of the text drawn with the paint (measureText, font ascent to descent).
	public static float[] getPaintTextSize(Paint p, String s)
	{
		Paint.FontMetrics fm = p.getFontMetrics();
		return new float[] { p.measureText(s), fm.descent - fm.ascent };
	}

	// A RectF of size wh centred on (cx, cy).
	public static RectF getRectangleFromCenterPoint(float cx, float cy, float[] wh)
	{
		return new RectF(cx - wh[0] / 2, cy - wh[1] / 2, cx + wh[0] / 2, cy + wh[1] / 2);
	}

	// New array a·k.
	public static float[] getScaledSizes(float[] a, float k)
	{
		float[] r = new float[a.length];
		for (int i = 0; i < a.length; i++) r[i] = a[i] * k;
		return r;
	}

	// New array a[i]·b[i].
	public static float[] getScaledSizes(float[] a, float[] b)
	{
		float[] r = new float[a.length];
		for (int i = 0; i < a.length; i++) r[i] = a[i] * b[i];
		return r;
	}

	// New array a+d.
	public static float[] getShiftedSizes(float[] a, float d)
	{
		float[] r = new float[a.length];
		for (int i = 0; i < a.length; i++) r[i] = a[i] + d;
		return r;
	}

	// New array a[i]+b[i].
	public static float[] getShiftedSizes(float[] a, float[] b)
	{
		float[] r = new float[a.length];
		for (int i = 0; i < a.length; i++) r[i] = a[i] + b[i];
		return r;
	}

	// New array a[i]/b[i].
	public static float[] getInverseScaledSizes(float[] a, float[] b)
	{
		float[] r = new float[a.length];
		for (int i = 0; i < a.length; i++) r[i] = a[i] / b[i];
		return r;
	}

	// Top-left corner c[i]−half[i] of a box centred on c.
	public static int[] getPositionFromCenter(int[] c, float[] half)
	{
		int[] r = new int[c.length];
		for (int i = 0; i < c.length; i++) r[i] = (int) (c[i] - half[i]);
		return r;
	}

	// float[] → int[] (truncated).
	public static int[] transformArrayType(float[] a)
	{
		int[] r = new int[a.length];
		for (int i = 0; i < a.length; i++) r[i] = (int) a[i];
		return r;
	}

	// Word-wraps text into lines no wider than maxW (a longer word gets its own line), as many lines as fit in maxH.
	public static List<String> splitStringToLines(Paint p, String text, float maxW, float maxH)
	{
		List<String> lines = new ArrayList<>();
		float lineH = getPaintTextSize(p, text)[1];
		for (String para : text.split("\n", -1))
		{
			String line = null;
			for (String word : para.trim().split("\\s+"))
			{
				String next = line == null ? word : line + " " + word;
				if (line == null || p.measureText(next) <= maxW) line = next;
				else
				{
					if ((lines.size() + 1) * lineH > maxH) return lines;
					lines.add(line);
					line = word;
				}
			}
			if ((lines.size() + 1) * lineH > maxH) return lines;
			lines.add(line);
		}
		return lines;
	}

	// True when screen point (x, y) lies inside the view's on-screen bounds.
	public static boolean isPointInsideView(float x, float y, View v)
	{
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		return x >= loc[0] && x <= loc[0] + v.getWidth() && y >= loc[1] && y <= loc[1] + v.getHeight();
	}

	// ratio × the shorter screen side in px (the same in both orientations).
	public static int getScreenMaxSize(Context c, float ratio)
	{
		android.util.DisplayMetrics dm = c.getResources().getDisplayMetrics();
		return (int) (ratio * Math.min(dm.widthPixels, dm.heightPixels));
	}

	// n distinct opaque colours: hues evenly spaced from a random start.
	public static int[] generateColorList(int n)
	{
		int[] r = new int[n];
		int base = NumberGenerator.getRandomNumber(0, 359);
		for (int i = 0; i < n; i++) r[i] = Color.HSVToColor(new float[] { (base + i * 360f / n) % 360f, 0.75f, 0.85f });
		return r;
	}

	// Joins the list as "<length>:<text>" per item ("-1:" for null), so getStringArrayListFromString restores it exactly; "" for null.
	public static String getStringFromStringArrayList(ArrayList<String> list)
	{
		StringBuilder sb = new StringBuilder();
		if (list != null) for (String s : list) sb.append(s == null ? "-1:" : s.length() + ":" + s);
		return sb.toString();
	}

	// Inverse of getStringFromStringArrayList; never null (a malformed tail is dropped).
	public static ArrayList<String> getStringArrayListFromString(String str)
	{
		ArrayList<String> list = new ArrayList<>();
		int i = 0;
		try
		{
			while (str != null && i < str.length())
			{
				int colon = str.indexOf(':', i);
				int n = Integer.parseInt(str.substring(i, colon));
				i = colon + 1;
				list.add(n < 0 ? null : str.substring(i, i + n));
				i += Math.max(n, 0);
			}
		}
		catch (Exception e)
		{
			// malformed tail: keep the items read so far
		}
		return list;
	}

	// Base64 of the UTF-8 bytes; decryptMsg reverses it.
	public static String encryptMsg(String msg)
	{
		return Base64.encodeToString(msg.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	// Inverse of encryptMsg; text that is not Base64 comes back unchanged.
	public static String decryptMsg(String msg)
	{
		try
		{
			return new String(Base64.decode(msg, Base64.NO_WRAP), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return msg;
		}
	}
}
