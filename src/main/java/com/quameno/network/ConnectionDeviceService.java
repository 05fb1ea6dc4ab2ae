/*
 * Keeps a ConnectionDevice alive inside an Android service, passes its callbacks on to one client
 * listener, and shows its connection state in a foreground notification. onCreate builds the
 * notification builder and the device connection, loads the last project and disconnect count from
 * preferences, and attaches the device listener. onBind then takes the preference file and
 * settings IDs from the binding intent. Each drop from a connected state raises a disconnect
 * counter stored under settingsID + "_Con_Dis_Count". The notification's Exit action and delete
 * intent restart the service with "isClose", which closes the device, removes the notification and
 * stops the service.
 */
package com.quameno.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.quameno.R;
import com.quameno.utils.Utils;

public class ConnectionDeviceService extends Service
{
	public static final String CLOSE_ACTION = "close";
	public ConnectionDevice deviceCon;
	/**
	 * Holds the last known connected state, project ID and disconnect count; it is created in INI
	 * only when no device connection exists yet.
	 */
	public Connectivity.ConnectivityStatus ConnStatus;
	private IBinder mBinder = new ServiceBinder();
	private Class<?> ServiceClass;
	private DeviceConnectionServiceListener listener = null;
	private Context ContextM;
	/**
	 * Both stay null until onBind or SetSettingsID sets them; prefID names the preference file and
	 * settingsID prefixes the counter key.
	 */
	protected String settingsID = null,prefID = null;
	/**
	 * Set by a close request; onCreate skips all setup while it is true.
	 */
	protected boolean isCloseFinal = false;
	int max = 20;
	int costy = 0;
	/**
	 * Returns the running instance, so in-process clients call the service's methods directly.
	 */
	public class ServiceBinder extends Binder
	{
		ConnectionDeviceService getService()
		{
			return ConnectionDeviceService.this;
		}
	}

	/**
	 * Replays the current connection state at once, with a null status text, so a newly set
	 * listener does not wait for the next device callback.
	 */
	public void SetListener(DeviceConnectionServiceListener Listener)
	{
		listener = Listener;
		if (listener != null && deviceCon != null)
			listener.onConnected(deviceCon.Connected,null);
	}
	public DeviceConnectionServiceListener GetListener()
	{
		return listener;
	}

	@Override
	public void onCreate()
	{
		if (isCloseFinal)
			return;
		INI();
		boolean isServiceRunning =  Utils.isServiceRunning(this, this.getClass());
		// The device listener reads ServiceClass and ContextM to check whether the service is
		// still running.
		ServiceClass = this.getClass();
		ContextM = this;
	}

	protected void UpdateLastSettings()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		String ProjectSettingsID = sp.getString("Con_Last_Project", null);
		String IP = sp.getString("Con_Last_IP", null);
		// During onCreate settingsID is still null, so Java string concatenation makes this key
		// "null_Con_Dis_Count"; this read uses the default preferences, while the device callback
		// reads the file named prefID.
		ConnStatus.DisconnectCount = sp.getInt(settingsID + "_Con_Dis_Count", 0);
		if (ProjectSettingsID != null)
		{
			ConnStatus.ProjectSettingsID = ProjectSettingsID;
			if (listener != null)			
				listener.onLastProjectFound(ConnStatus.ProjectSettingsID);
		}
	}

	/**
	 * Callbacks for the bound client; onClosing fires after a close request has stopped the
	 * service.
	 */
	public static abstract interface  DeviceConnectionServiceListener {
		public void onConnected(final boolean IsConnected, final String connectStatus);
		public void onFilterIPs(final ConnectionDevice.DeviceIPsStatus[] listIPs);
		public void onError(final String ErrorText, final int ErrorCode, final boolean Fatal);
		public void onLastProjectFound(final String projectID);		
		public void onClosing();
	};

	protected void CreateConn()
	{
		deviceCon = new ConnectionDevice(this, prefID, settingsID);		
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Intents without isClose set to true are ignored; a null intent, as on a sticky restart,
		// falls through to the last return.
		if (intent != null && !intent.getBooleanExtra("isClose", false))
		{
			return START_STICKY_COMPATIBILITY;
		}
		if (intent != null && intent.getBooleanExtra("isClose", false))
		{
			// The device is closed and the notification and foreground state are removed before
			// stopSelf, and the listener is told last.
			isCloseFinal = true;
			if (deviceCon != null)
				deviceCon.Close();
			hideNotificationForce();
			stopForeground(true);
			stopSelf();
			if (listener != null)
				listener.onClosing();
			return START_STICKY_COMPATIBILITY;
		}
		return START_STICKY_COMPATIBILITY;

	}
	
	private void INI()
	{        
		setupNotifications();
		// The connection is built once per instance; when it already exists, only its state is
		// replayed to the listener.
		if  (deviceCon == null)
		{
			CreateConn();
			ConnStatus = new Connectivity.ConnectivityStatus();
			UpdateLastSettings();
			INIDeviceCon();
		}	else	{
			if  (listener != null && deviceCon != null)
				listener.onConnected(deviceCon.Connected, null);
		}
	}

	protected void INIDeviceCon()
	{
		if  (deviceCon != null)
			deviceCon.SetListener(new ConnectionDevice.ConnectionDeviceListener()
			{
				@Override				
				public void onConnected(final boolean IsConnected, final String connectStatus)
				{	
					// If the service no longer reports itself running, the device is closed and
					// the event is dropped.
					if (!Utils.isServiceRunning(ContextM, ServiceClass))
					{
						if  	(deviceCon != null)
							deviceCon.Close();
						return;					
					}
					if (listener != null && deviceCon != null)
					{
						if (!deviceCon.Connected)
						{
							// A disconnect counts only if the stored state was connected, e.g.
							// count 3 becomes 4 when a connected device reports false; repeated
							// false reports add nothing, because ConnectedDevice is set to false
							// below.
							if (ConnStatus.ConnectedDevice)
							{
								final SharedPreferences sp = ContextM.getSharedPreferences(prefID, Context.MODE_PRIVATE);
								final SharedPreferences.Editor editor = sp.edit();
								ConnStatus.DisconnectCount = sp.getInt(settingsID + "_Con_Dis_Count", 0);
								ConnStatus.DisconnectCount++;								
								editor.putInt(settingsID + "_Con_Dis_Count", ConnStatus.DisconnectCount);
								editor.apply();
							}
							hideNotification();
						}
						// On a state change the notification is removed and posted again with the
						// new text; resetting isNotificationShown gets past the guard in
						// showNotification.
						if (ConnStatus.ConnectedDevice != deviceCon.Connected)
						{
							hideNotificationForce();
							isNotificationShown = false;
							showNotification();
						}
						ConnStatus.ConnectedDevice = deviceCon.Connected;
						// Reposts when the notification last showed a connected status but the
						// device is now disconnected.
						if (isNotificationShown && isNotificationStatus && !ConnStatus.ConnectedDevice)
						{
							hideNotificationForce();
							isNotificationShown = false;
							showNotification();
						}
						listener.onConnected(deviceCon.Connected, connectStatus);
					}
				}
				@Override
				public void onFilterIPs(final ConnectionDevice.DeviceIPsStatus[] listIPs)
				{
					if (listener != null)
						listener.onFilterIPs(listIPs);
				}		
				@Override
				public void onError(final String ErrorText, final int ErrorCode, final boolean Fatal)
				{
					if (listener != null)
						listener.onError(ErrorText, ErrorCode, Fatal);
				}
			});

	}
	
	public void SetSettingsID(String prefID, String settingID)
	{
		// A call with either ID null changes nothing; deviceCon must already exist, which onCreate
		// ensures.
		if (prefID == null || settingID == null)
			return;
		this.prefID = prefID;
		settingsID = settingID;
		deviceCon.SetSettingsID(prefID,settingID);
	}


	private NotificationCompat.Builder mNotificationBuilder;
	private boolean isNotificationShown = false, isNotificationStatus = false;
	public static final int NOTIFICATION_ID = 66550;
	@Nullable
	private NotificationManager mNotificationManager = null;

	@Override
	public void onDestroy()
	{		
		super.onDestroy();
	}
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind for later clients instead of onBind.
		SaveLastSettings();
		return true;
	}
	protected void SaveLastSettings()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		if  (ConnStatus == null)
			return;
		editor.putString("Con_Last_Project", ConnStatus.ProjectSettingsID);
		// An IP is saved only while connected with a known project; otherwise null is stored.
		String IP = deviceCon.Connected && ConnStatus.ProjectSettingsID != null ? deviceCon.GetIPAddress() : null;
		editor.putString("Con_Last_IP", IP);
		editor.putInt(settingsID + "_Con_Dis_Count", ConnStatus.DisconnectCount);
		editor.apply();
	}
	/**
	 * Zeroes the stored counter, then reloads it so ConnStatus matches the preferences.
	 */
	public void ResetCounters()
	{
		ResetCounters(this, prefID, settingsID);
		UpdateDisccnnectCount();
	}
	/**
	 * Static, so the counter can be reset without binding; it writes to the preference file named
	 * prefID.
	 */
	static public void ResetCounters(Context ctx, String prefID, String settingsID)
	{
		SharedPreferences sp = ctx.getSharedPreferences(prefID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(settingsID + "_Con_Dis_Count", 0);
		editor.apply();
	}
	public void UpdateDisccnnectCount()
	{
		final SharedPreferences sp = getSharedPreferences(prefID, Context.MODE_PRIVATE);
		ConnStatus.DisconnectCount = sp.getInt(settingsID + "_Con_Dis_Count", 0);		
	}
	@Override
	public IBinder onBind(Intent intent)
	{		
		if (intent != null && intent.getExtras() != null)
			settingsID = intent.getExtras().getString("SettingsID");
		// The fields take the extras directly, so a missing extra leaves them null, while
		// SetSettingsID then skips the device update.
		prefID = intent.getStringExtra("PrefID");
		settingsID = intent.getStringExtra("SettingsID");
		SetSettingsID(prefID,settingsID);
		if  (listener != null)
		{
			// Reports the project loaded in onCreate to a listener that was already set.
			if  (ConnStatus.ProjectSettingsID != null)
				listener.onLastProjectFound(ConnStatus.ProjectSettingsID);
		}		
		return mBinder;
	}
	private void setupNotifications()
	{
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent mIntent = null;

		// Subclasses may return an activity to open on tap; with null, the notification has no
		// content intent.
		final Class<?> activityClass = GetPendingActivityClass();
		if (activityClass != null)
		{
			mIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, activityClass)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.setAction(Intent.ACTION_MAIN)
							.addCategory(Intent.CATEGORY_LAUNCHER), 0);
		}
		final PendingIntent closeIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, NotificationConnectionDeviceServiceCancelActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
						.setAction(CLOSE_ACTION)
				, 0);
				// The delete intent restarts this service with isClose true, which onStartCommand
				// handles; FLAG_CANCEL_CURRENT replaces any earlier pending intent.
				Intent b = new Intent(ConnectionDeviceService.this,getClass());
				b.putExtra("isClose", true);
				PendingIntent deleteIntent = PendingIntent.getService(this, 0, b, PendingIntent.FLAG_CANCEL_CURRENT);
				int ResourceIcon;
				// This fallback icon is used if the package lookup fails; otherwise the
				// application's own icon is used.
				ResourceIcon = R.drawable.ic_menu_manage;
				try {

				// get your application's package name
				String packageName=getPackageName();
				PackageManager packageManager;
				packageManager = getPackageManager();
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
				packageManager.getResourcesForApplication(applicationInfo);

				   ResourceIcon= applicationInfo.icon;
				} catch(PackageManager.NameNotFoundException e) {
				    e.printStackTrace();
				}

		// Android O and later require a channel; its ID and name are the same string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel("QuameNo Connectivity Service", "QuameNo Connectivity Service", NotificationManager.IMPORTANCE_DEFAULT);
  			notificationChannel.setDescription("QuameNo Connectivity Background service");
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.BLUE);

			mNotificationManager.createNotificationChannel(notificationChannel);
			mNotificationBuilder = new NotificationCompat.Builder(this, "QuameNo Connectivity Service");
		}
		else
			mNotificationBuilder = new NotificationCompat.Builder(this);

		// The Exit action reuses the delete intent, so swiping the notification away and tapping
		// Exit both close the service.
		mNotificationBuilder
				.setSmallIcon(ResourceIcon)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setContentTitle(getText(R.string.app_name))
				.setDeleteIntent(deleteIntent)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(mIntent)
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Exit", deleteIntent)
				.setOngoing(true)
		;

	}
	protected Class<?> GetPendingActivityClass()
	{
		return null;
	}
	/**
	 * The guard prevents reposting; callers reset isNotificationShown to force a refresh.
	 */
	public void showNotification()
	{
		if (isNotificationShown)
			return;
		String Status;
		if  (deviceCon != null)
		{
			if  (!deviceCon.Connected)
			{
				Status = "Disconnected";
				isNotificationStatus = false;
			}
			else
			{
				Status = "Connected";
				isNotificationStatus = true;
			}
		}
		else
		{
			Status = "Disconnected";
			isNotificationStatus = true;
		}
		mNotificationBuilder.setTicker(Status).setContentText(Status);

		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notification = mNotificationBuilder.build();
		else
			notification = mNotificationBuilder.getNotification();
		// Adds vibration and sound, and marks the notification as ongoing and not clearable by the
		// user.
		notification.defaults |= Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_SOUND
		;
		notification.flags |= Notification.FLAG_NO_CLEAR
				| Notification.FLAG_ONGOING_EVENT
		;
		// Posts the notification and moves the service to the foreground under the same ID that
		// cancel uses.
		startForeground(NOTIFICATION_ID, notification);
		isNotificationShown = true;

	}

	public void hideNotification()
	{
		// Acts only when the stored state is connected; the device callback calls this before
		// updating ConnectedDevice, so it fires on a change from connected to disconnected.
		if  (mNotificationManager != null && ConnStatus.ConnectedDevice)
		{
			hideNotificationForce();
			isNotificationShown = false;
		}
	}

	/**
	 * Cancels the notification and leaves the foreground, but does not reset isNotificationShown;
	 * callers that want to post again must reset it.
	 */
	private void hideNotificationForce()
	{
		if  (mNotificationManager != null)
		{
			mNotificationManager.cancel(NOTIFICATION_ID);
			stopForeground(true);
		}
	}

	private void ConnectedNotification()
	{
	}
}
