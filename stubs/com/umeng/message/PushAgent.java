/*
 * Stand-in for the remote push SDK (no push server here). enable gives the device a random
 * registration id once, keeps it, and answers the callback later on the main thread.
 */
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushAgent {

	private final Context context;

	private PushAgent(Context context) {
		this.context = context.getApplicationContext();
	}

	public static PushAgent getInstance(Context context) {
		// A new agent on each call, where Umeng's returns one shared instance.
		return new PushAgent(context);
	}

	public void enable(final IUmengRegisterCallback callback) {
		String id = UmengRegistrar.getRegistrationId(context);
		if (id.isEmpty()) {
			id = UUID.randomUUID().toString().replace("-", "");
			context.getSharedPreferences(UmengRegistrar.PREFS, Context.MODE_PRIVATE).edit()
					.putString(UmengRegistrar.KEY, id).apply();
		}
		final String registrationId = id;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onRegistered(registrationId);
			}
		});
	}

	/**
	 * Empty here; Umeng's onAppStart counts the app start.
	 */
	public void onAppStart() {
	}
}
