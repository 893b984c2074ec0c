/*
 * Android service whose start registers an RTC alarm that broadcasts Push.PushAction to
 * PushReceiver every minute, first firing at once.
 */
package com.galvilin.monster.jd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by Monster. Sets a repeating alarm, once a minute, whose broadcast has no "type" extra, so
 * PushReceiver checks the stored schedule in pushNotify.
 */
public class PushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent alarmIntent = new Intent(this, PushReceiver.class);
		alarmIntent.setAction(Push.PushAction);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every start, so
		// a repeated start replaces the alarm instead of adding a second one.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device; an alarm due while asleep is delivered at the next wake.
		am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 60*1000, sender);
		return START_STICKY;
	}
}
