/*
 * Static helpers that reach Android services, mostly through the context Monster hands out: they
 * read the clipboard into a shared static field on the UI thread, read the package version name,
 * open a URL in a viewing activity and build a JSON device-identity string. Monster.getContext()
 * must return a live context before any helper that uses it is called.
 */
package com.galvilin.monster.jd;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class AppUtils {

	/**
	 * Holds the last clipboard text that getClipText's UI-thread task saw. It starts empty and is
	 * only overwritten when the first clip item has text, so a cleared or non-text clip leaves the
	 * old value in place.
	 */
	static String clipText = "";

	// The clipboard is read asynchronously on the UI thread, so this returns the value from an earlier read.
	public static String getClipText() {
		((Monster)Monster.getContext()).runOnUiThread(new Runnable() {
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) Monster.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData cd = clipboard.getPrimaryClip();
				if(cd != null) {
					// Only the first item of the clip is read; any other items are ignored.
					ClipData.Item item = cd.getItemAt(0);
					if(item != null && item.getText() != null) {
						clipText = item.getText().toString();
					}
				}
			}
		});
        return clipText;
	}

	public static void Share(final String url, final String img) {
	}

	/**
	 * Returns the package versionName, or an empty string when it is null, empty, or the lookup
	 * throws; the exception is logged under the tag VersionInfo.
	 */
	public static String getAppVersionName() {
		try {
			String pkName = Monster.getContext().getPackageName();
			String versionName = Monster.getContext().getPackageManager().getPackageInfo(pkName, 0).versionName;
			if(versionName!=null && versionName.length()>0) {
				return versionName;
			}
		} catch(Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
	    return "";
	}

	/**
	 * Starts an ACTION_VIEW activity for the parsed URL. Android's startActivity throws
	 * ActivityNotFoundException when no app can handle the URI, and nothing here catches it.
	 */
	public static void openUrl(final String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		Monster.getContext().startActivity(intent);
	}

	public static void LogPay(final int gold, final int id, final int cost) {
	}

    /**
     * Builds JSON with the Wi-Fi MAC under "mac" and an id under "device_id". The id is the
     * telephony device id, or the MAC if that is empty, or ANDROID_ID if both are empty. Any
     * exception, such as a SecurityException for a missing permission, is printed and null is
     * returned.
     */
    public static String getDeviceInfo(Context context)
    {
        try
        {
            org.json.JSONObject json = new org.json.JSONObject();
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);

            if( TextUtils.isEmpty(device_id) ){
                device_id = mac;
            }

            if( TextUtils.isEmpty(device_id) ){
                device_id = android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
            }

            json.put("device_id", device_id);

            return json.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
