/*
 * Connects the Lua game code to notifications. initLocalPush hands a schedule string to
 * PushReceiver to store. initPush enables Umeng push registration and saves a Lua callback handle,
 * which gets the device token on the GL thread. sendNotify sets a one-shot alarm that sends a
 * type-2 broadcast to PushReceiver after a delay.
 */
package com.galvilin.monster.jd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Push {
	public static String PushAction = "com.galvilin.monster.jd.PushAction";

	public static void initLocalPush(final String pushData) {
		PushReceiver.initPushDataFile(pushData);
	}

	/**
	 * Lua function handle stored by initPush. onRegistered calls it with the registration id and
	 * then releases it.
	 */
	static int deviceTokenCB = 0;

	public static IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {
		@Override
		public void onRegistered(String s){
			final String device_token = UmengRegistrar.getRegistrationId(Cocos2dxActivity.getContext());
			((Cocos2dxActivity)Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(deviceTokenCB, device_token);
					Cocos2dxLuaJavaBridge.releaseLuaFunction(deviceTokenCB);
				}
			});
		}
	};


	public static void initPush(final int deviceTokenCB) {
		PushAgent.getInstance(Cocos2dxActivity.getContext()).enable(mRegisterCallback);
		PushAgent.getInstance(Cocos2dxActivity.getContext()).onAppStart();
		Push.deviceTokenCB = deviceTokenCB;
	}



	public static void sendNotify(int id, String content, String time) {
		// time is a delay in whole seconds, given as a decimal string: "60" fires 60000 ms from
		// now. A string that is not a number throws NumberFormatException.
		long triggerTime = Long.parseLong(time)*1000+System.currentTimeMillis();

		Intent intent = new Intent(Cocos2dxActivity.getContext(), PushReceiver.class);
		intent.setAction(PushAction);
		intent.putExtra("id", id);
		intent.putExtra("content", content);
		intent.putExtra("type", 2);
		// id serves as the request code, and FLAG_CANCEL_CURRENT replaces any earlier
		// PendingIntent for the same id. Each id therefore has at most one pending alarm.
		PendingIntent sender = PendingIntent.getBroadcast(Cocos2dxActivity.getContext(), id, intent, PendingIntent.FLAG_CANCEL_CURRENT);  
		AlarmManager am;  
		am = (AlarmManager)Cocos2dxActivity.getContext().getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, triggerTime, sender);
	}
}
