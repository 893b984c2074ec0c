/*
 * Main game activity built on the Cocos2d-x activity. onCreate stores the activity in the static
 * instance field that the static helpers use, starts PushService, takes a dim screen wake lock and
 * initialises YiJieHandle. Later lifecycle events are passed on to YiJieHandle. setKeepWake
 * creates or drops the wake lock, while onPause and onResume only release and re-acquire a lock
 * object that already exists. Static methods give device details to callers outside the activity,
 * either as a URL-encoded query string or as JSON.
 */
package com.galvilin.monster.jd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.galvilin.monster.jd.utils.YiJieHandle;
import com.umeng.mobclickcpp.MobClickCppHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Monster extends Cocos2dxActivity
{
	/**
	 * Set in onCreate; setKeepWake and getDeviceID dereference it, so they depend on onCreate
	 * having run first.
	 */
	public static Monster instance = null;

	/**
	 * Null until acquireWakeLock runs. releaseWakeLock sets it back to null, but onPause keeps the
	 * object so that onResume can acquire it again.
	 */
	PowerManager.WakeLock wakeLock;

	static {
		// Runs when the class is initialised, before onCreate, so the native code for the
		// analytics helper and the game is loaded before any JNI call is made.
		MobClickCppHelper.loadLibrary();
		System.loadLibrary("game");
	}

	private void acquireWakeLock() {
		// A new lock is created and acquired only when none exists. A lock that onPause released
		// but kept counts as existing, so this call does nothing in that case.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		// The field is cleared only when the lock is currently held; if it is not held, the field
		// stays set and onResume will acquire it again.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MobClickCppHelper.init(this);

		instance = this;
		
		// Sets the action and the package explicitly so that startService reaches this app's
		// PushService with the action it expects.
		Intent serviceIntent = new Intent(this, PushService.class);
		serviceIntent.setAction("com.galvilin.monster.jd.startPushIntent");
		serviceIntent.setPackage(getPackageName());
		startService(serviceIntent);
		
		
		// Keeps the screen dim-awake while in front, from startup until setKeepWake gets a value other than 1.
		setKeepWake(1);

		YiJieHandle.initYiJie();
	}

	public static void setKeepWake(int wake)
	{
		// Any int flag can be passed in. Both branches go through instance, so this must not be
		// called before onCreate.
		if(wake == 1)
		{
			Monster.instance.acquireWakeLock();
		}
		else
		{
			Monster.instance.releaseWakeLock();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Consumes the first press of the back key (repeat count 0), so the default back handling
        // never sees it. Other keys and repeated events fall through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

                return true;

        } else {
                return super.onKeyDown(keyCode, event);
        }

	}

    /**
     * Returns device and network details as "key=value&..." with URL-encoded values. Every key is
     * first put with an empty value, so it appears in the output even when its lookup fails. The
     * pairs come out in HashMap iteration order, not in insertion order.
     */
    public static String getDeviceID()
    {
        HashMap<String, String> parms = new HashMap<String, String>();
        parms.put("pn", "");      //App包名
        parms.put("vc", "");    //App版本号
        parms.put("br", "");     //手机品牌
        parms.put("mo", "");     //手机型号
        parms.put("im", "");   //IMEI
        parms.put("nt", "");   //网络类型
        parms.put("pr", "");  //产品名称
        parms.put("de", "");    //设备名称
        parms.put("so", "");    //SIM卡运营商代码
        parms.put("no", "");    //当前注册的运营商代码
        parms.put("ss", "");    //SIM卡状态
        parms.put("si", "");      //SIM卡所在国家
        parms.put("ni", "");      //网络所在国家
        parms.put("ci", "");    //当前设备所在基站id
        parms.put("la", "");     //当前设备所在基站区域
        try
        {
            Context context = Monster.instance.getApplicationContext();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            parms.put("pn", context.getPackageName());
            try {
            	// Has its own catch, so a failed version lookup leaves "vc" empty while the
            	// remaining fields are still filled.
            	parms.put("vc", "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch(Exception e) {
            	e.printStackTrace();
            }

            parms.put("br", android.os.Build.BRAND);
            parms.put("mo", android.os.Build.MODEL);
            parms.put("pr", android.os.Build.PRODUCT);
            parms.put("de", android.os.Build.DEVICE);
            if (telephonyManager != null)
            {
                parms.put("im", telephonyManager.getDeviceId());
                parms.put("nt", "" + telephonyManager.getNetworkType());
                parms.put("so", telephonyManager.getSimOperator());
                parms.put("no", telephonyManager.getNetworkOperator());
                parms.put("ss", "" + telephonyManager.getSimState());
                parms.put("si", telephonyManager.getSimCountryIso());
                parms.put("ni", telephonyManager.getNetworkCountryIso());
            }
            CellLocation location = telephonyManager.getCellLocation();
            if (location != null)
            {
                // GSM cells give the cell id and location area code; CDMA cells give the base
                // station id and network id under the same two keys. Any other cell type leaves
                // both keys empty.
                if (location instanceof GsmCellLocation)
                {
                    parms.put("ci", Integer.toString(((GsmCellLocation) location).getCid()));
                    parms.put("la", Integer.toString(((GsmCellLocation) location).getLac()));
                }
                else if (location instanceof CdmaCellLocation)
                {
                    parms.put("ci", Integer.toString(((CdmaCellLocation) location).getBaseStationId()));
                    parms.put("la", Integer.toString(((CdmaCellLocation) location).getNetworkId()));
                }
            }

        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        String deviceInfo = "";
        for (Map.Entry<String, String> entry : parms.entrySet())
        {
            String k = entry.getKey();
            String v = entry.getValue();
            try
            {
                // A null value, such as a null getDeviceId, is sent as an empty string. UTF-8 URL
                // encoding keeps '&' and '=' inside a value from splitting the pairs: "A B&C"
                // becomes "A+B%26C".
                if (v != null)
                    v = URLEncoder.encode(v, "utf-8");
                else
                    v = "";
            }
            catch (Exception e)
            {
            	e.printStackTrace();
                v = "";
            }

            // Puts the separator before every pair except the first, which gives "pn=...&vc=...".
            if (deviceInfo.length() != 0)
                deviceInfo += "&";
            deviceInfo += k + "=" + v;
        }

        
        return deviceInfo;
        
        
    }

    /**
     * Builds the same JSON as AppUtils.getDeviceInfo: "mac" plus a "device_id" chosen from the
     * telephony id, then the MAC, then ANDROID_ID. Returns null on any exception.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		YiJieHandle.onDestroyYiJie();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Lets the screen go while paused; the field stays, so onResume takes the lock again.
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		YiJieHandle.onPauseYiJie();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-acquires only a lock object that onPause kept. If setKeepWake released the lock and
		// cleared the field, nothing is taken here.
		if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
		YiJieHandle.onResumeYiJie();
        
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		YiJieHandle.onStopYiJie();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		YiJieHandle.onRestartYiJie();
	}

	public static String getAnrdoidPlatform() {
		return "LOCAL";
	}

}
