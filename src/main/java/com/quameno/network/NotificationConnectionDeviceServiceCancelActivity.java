package com.quameno.network;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.quameno.plc.ConnectionPLCService;
import com.quameno.utils.Utils;

/**
 * Opened from a notification: cancels that notification, then binds to ConnectionPLCService
 * only to stop it, and closes right after.
 */
public class NotificationConnectionDeviceServiceCancelActivity extends
		Activity {
	
	private boolean deviceConnectionServiceBound = false;
	
	private ConnectionDeviceService deviceConServ;
	private ConnectionDevice deviceCon;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		NotificationManager nManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// This id must match the one the notification was posted with, or the notification stays
		// visible.
		nManager.cancel(ConnectionDeviceService.NOTIFICATION_ID);		
				
		Intent cnDeviceServiceIntent = new Intent(this,ConnectionPLCService.class);	       
	       /* se il servizio non è attivo finisco la stessa activity */
	       if (!Utils.isServiceRunning(NotificationConnectionDeviceServiceCancelActivity.this,ConnectionPLCService.class))
	    	  finish();
	       else {
	    	   // This is reached only when the service is already running, so the bind attaches to
	    	   // that instance.
	    	   bindService(cnDeviceServiceIntent,this.mServiceConnection,Context.BIND_AUTO_CREATE);
	       }
		
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			deviceConnectionServiceBound = false;
		}
		
		// stops the service as soon as it is bound, then closes the activity
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			deviceConnectionServiceBound  = true;
			
			ConnectionDeviceService.ServiceBinder binder = (ConnectionDeviceService.ServiceBinder) service;			
			deviceConServ = binder.getService();
			deviceCon = deviceConServ.deviceCon;
			
			
			// The service is stopped before finish, so unbinding never leaves a bound-but-running
			// service behind.
			CloseService();
			unbindService(mServiceConnection);
			finish();
		    
		    
		}

		
	};

	private void CloseService() {
		
        // This is set only in onServiceConnected, so it stays null if the bind never completed.
        if (deviceConServ!= null) {
        	deviceConServ.hideNotification();
        	deviceConServ.stopSelf();}		
		
	}

	

}
