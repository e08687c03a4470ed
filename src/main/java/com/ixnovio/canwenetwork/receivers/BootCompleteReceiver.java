/*
 * Schedules UpdateLocationService through a repeating alarm, but only when no matching
 * PendingIntent already exists. Any failure is logged rather than thrown.
 */
package com.ixnovio.canwenetwork.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnovio.canwenetwork.services.UpdateLocationService;
import com.ixnovio.canwenetwork.utils.Logger;

/**
 * Schedules the UpdateLocationService to fire off every hour,
 * unless that alarm is already set.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try{

			Intent i = new Intent(context.getApplicationContext(), UpdateLocationService.class);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only checks
			// whether one exists. It matches only if the request code 0 and intent are the same as
			// those used when setting the alarm.
			PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), 0, i, PendingIntent.FLAG_NO_CREATE);
			if(pendingIntent == null){
				Logger.debug("setting alarm because pending intent == null");
				// The alarm first fires now and then hourly. RTC alarms do not wake a sleeping
				// device.
				alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
						AlarmManager.INTERVAL_HOUR, 
						PendingIntent.getService(context.getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
			}else{
				Logger.debug("didn't set alarm because pending intent != null");
			}			
			
		}catch(Exception e){
			Logger.error("", e);
		}
	}

}
