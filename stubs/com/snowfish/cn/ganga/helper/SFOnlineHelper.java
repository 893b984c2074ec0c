/*
 * Stand-in for the channel's login and payment SDK (no channel server here). Login gives a guest
 * user; payment is a billing stand-in that answers unpaid unless a test calls setPaid(true);
 * there is no channel exit dialog. Answers come later on the main thread. Calls that need no
 * answer only log under the tag SFOnlineHelper.
 */
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class SFOnlineHelper {

	static final String PRODUCT_CODE = "guest_product";
	static final String CHANNEL_ID = "guest_channel";

	private static SFOnlineLoginListener loginListener = null;
	private static boolean paid = false;

	/** For tests only: makes the following payments succeed (true) or stay unpaid (false). */
	public static void setPaid(boolean value) {
		paid = value;
	}

	private static void log(String call) {
		Log.i("SFOnlineHelper", call);
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void onCreate(Activity activity, final SFOnlineInitListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onResponse("success", "");
			}
		});
	}

	public static void setLoginListener(Activity activity, SFOnlineLoginListener listener) {
		loginListener = listener;
	}

	public static void login(final Activity activity, final Object customParams) {
		final SFOnlineUser user = new SFOnlineUser(PRODUCT_CODE, CHANNEL_ID,
				Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID),
				UUID.randomUUID().toString());
		final SFOnlineLoginListener listener = loginListener;
		post(new Runnable() {
			public void run() {
				listener.onLoginSuccess(user, customParams);
			}
		});
	}

	public static void logout(Activity activity, final Object customParams) {
		final SFOnlineLoginListener listener = loginListener;
		post(new Runnable() {
			public void run() {
				listener.onLogout(customParams);
			}
		});
	}

	public static void exit(Activity activity, final SFOnlineExitListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onNoExiterProvide();
			}
		});
	}

	public static void pay(Context context, int unitPrice, String itemName, int count,
			final String callBackInfo, String callBackUrl, final SFOnlinePayResultListener listener) {
		final boolean success = paid;
		post(new Runnable() {
			public void run() {
				if (success) {
					listener.onSuccess(callBackInfo);
				} else {
					listener.onFailed("unpaid");
				}
			}
		});
	}

	public static void setData(Context context, String key, Object value) {
		log("setData " + key);
	}

	public static void setRoleData(Context context, String roleId, String roleName, String roleLevel,
			String zoneId, String zoneName) {
		log("setRoleData " + roleId + " " + roleName + " " + roleLevel + " " + zoneId + " " + zoneName);
	}

	public static void onDestroy(Activity activity) {
		log("onDestroy");
	}

	public static void onPause(Activity activity) {
		log("onPause");
	}

	public static void onRestart(Activity activity) {
		log("onRestart");
	}

	public static void onResume(Activity activity) {
		log("onResume");
	}

	public static void onStop(Activity activity) {
		log("onStop");
	}
}
