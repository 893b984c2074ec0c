/*
 * Stand-in for the remote push SDK's registrar: the registration id PushAgent keeps in the app's
 * SharedPreferences, or "" before the device registered.
 */
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {

	static final String PREFS = "push_registrar";
	static final String KEY = "registration_id";

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
	}
}
