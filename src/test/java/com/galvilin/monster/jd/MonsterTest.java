/*
 * Each test starts from a full launch through AndroidHost, so Monster, PushService's alarm and the
 * wake lock already exist. Channel SDK calls are observed as log lines under the SFOnlineHelper
 * tag. Device values are injected through Robolectric shadows before Monster's and AppUtils'
 * static helpers read them. Most assertions compare exact strings, so any change to key names,
 * formatting or call order in those helpers shows up here.
 */
package com.galvilin.monster.jd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** Start, lifecycle and the device helpers that Lua calls. */
@RunWith(GameTestRunner.class)
public class MonsterTest {

	/**
	 * Kept so lifecycle tests can drive Monster through pause, stop, resume and destroy after
	 * launch.
	 */
	ActivityController<Monster> controller;
	Monster monster;

	@Before
	public void launch() {
		controller = AndroidHost.launch();
		monster = controller.get();
	}

	/**
	 * SDK calls in logged order; the list keeps growing during a test, so tests compare slices of
	 * it rather than the whole list.
	 */
	static List<String> sdkCalls() {
		return AndroidHost.logged("SFOnlineHelper");
	}

	@Test
	public void startOpensMonsterWithPushServiceWakeLockAndChannelSdk() {
		assertEquals(monster, Monster.instance);
		assertEquals(monster, Monster.getContext());
		// getNextStartedService takes the intent that AndroidHost only peeked at.
		Intent service = shadowOf(monster).getNextStartedService();
		assertEquals("com.galvilin.monster.jd.startPushIntent", service.getAction());
		assertEquals(PushService.class.getName(), service.getComponent().getClassName());
		assertNotNull(shadowOf(monster.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The launch must have logged exactly this message among the SDK calls.
		assertTrue(sdkCalls().contains("setData showInfo"));
	}

	@Test
	public void lifecycleReachesChannelSdk() {
		// Counts the calls made during launch, so only those from the lifecycle steps below are
		// compared.
		int before = sdkCalls().size();
		// Runs one trip to the background and back, then shutdown; the expected list has no entry
		// for start, so that step must log no SDK call.
		controller.pause().stop().restart().start().resume().pause().stop().destroy();
		List<String> calls = sdkCalls();
		assertEquals(Arrays.asList("onPause", "onStop", "onRestart", "onResume", "onPause", "onStop", "onDestroy"),
				calls.subList(before, calls.size()));
	}

	@Test
	public void firstBackPressIsSwallowed() {
		// Only one press is sent, so this covers the first press and not what a second press does.
		monster.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		monster.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(monster.isFinishing());
	}

	@Test
	public void keepWakeHoldsAndReleasesTheLock() {
		// setKeepWake takes 1 to hold and 0 to release; the steps below check that pausing
		// releases the lock and resuming takes it again only while the flag is 1.
		Monster.setKeepWake(1);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Monster.setKeepWake(0);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		Monster.setKeepWake(1);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Monster.setKeepWake(0);
		// With the flag cleared, a pause and resume must leave the lock released.
		controller.pause().resume();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void deviceIdListsEveryKey() throws Exception {
		TelephonyManager tm = (TelephonyManager) monster.getSystemService(Context.TELEPHONY_SERVICE);
		// These shadow values are what getDeviceID must report under im and so.
		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(tm).setSimOperator("46000");
		Map<String, String> parms = new HashMap<String, String>();
		// Parses the result as a query string; limit -1 keeps a trailing empty value, so "k="
		// gives ["k", ""] rather than ["k"], whose kv[1] would throw.
		for (String pair : Monster.getDeviceID().split("&")) {
			String[] kv = pair.split("=", -1);
			parms.put(kv[0], URLDecoder.decode(kv[1], "utf-8"));
		}
		// Fifteen distinct keys; a repeated key would overwrite its map entry and lower this
		// count.
		assertEquals(15, parms.size());
		assertEquals("com.tencent.tmgp.lvbu", parms.get("pn"));
		assertEquals("1", parms.get("vc"));
		assertEquals(Build.BRAND, parms.get("br"));
		assertEquals(Build.MODEL, parms.get("mo"));
		assertEquals("860000000000001", parms.get("im"));
		assertEquals("46000", parms.get("so"));
	}

	@Test
	public void deviceInfoFallsBackFromImeiToMacToAndroidId() throws Exception {
		TelephonyManager tm = (TelephonyManager) monster.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifi = (WifiManager) monster.getSystemService(Context.WIFI_SERVICE);
		// The last fallback is set first, so each stage below only has to remove the source above
		// it.
		Settings.Secure.putString(monster.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");

		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:00:00:01");
		// The Monster and AppUtils versions are held to the same rules, so they must stay in step.
		for (String info : new String[] {Monster.getDeviceInfo(monster), AppUtils.getDeviceInfo(monster)}) {
			JSONObject json = new JSONObject(info);
			assertEquals("02:00:00:00:00:01", json.getString("mac"));
			assertEquals("860000000000001", json.getString("device_id"));
		}

		// With no device id, device_id takes the MAC address.
		shadowOf(tm).setDeviceId(null);
		assertEquals("02:00:00:00:00:01", new JSONObject(Monster.getDeviceInfo(monster)).getString("device_id"));
		assertEquals("02:00:00:00:00:01", new JSONObject(AppUtils.getDeviceInfo(monster)).getString("device_id"));

		// With neither a device id nor a MAC, device_id falls back to the Android ID set above.
		shadowOf(wifi.getConnectionInfo()).setMacAddress(null);
		assertEquals("a1b2c3d4", new JSONObject(Monster.getDeviceInfo(monster)).getString("device_id"));
		assertEquals("a1b2c3d4", new JSONObject(AppUtils.getDeviceInfo(monster)).getString("device_id"));
	}

	@Test
	public void platformIsLocal() {
		assertEquals("LOCAL", Monster.getAnrdoidPlatform());
	}

	@Test
	public void clipTextIsTheClipboardsText() {
		ClipboardManager clipboard = (ClipboardManager) monster.getSystemService(Context.CLIPBOARD_SERVICE);
		// Only the clip's text is expected back; its label plays no part.
		clipboard.setPrimaryClip(ClipData.newPlainText("invite", "CODE-42"));
		assertEquals("CODE-42", AppUtils.getClipText());
	}

	@Test
	public void versionNameComesFromTheManifest() {
		assertEquals("1.0", AppUtils.getAppVersionName());
	}

	@Test
	public void openUrlStartsAViewer() {
		AppUtils.openUrl("http://example.com/news");
		// The viewer is started from Monster, so the intent is read from Monster's shadow.
		Intent intent = shadowOf(monster).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/news", intent.getDataString());
	}

	@Test
	public void md5IsUpperCaseHex() {
		// Upper-case hex throughout; the empty-string case checks that zero-length input still
		// yields all 32 digits.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", MD5Util.getMD5String("abc"));
		assertEquals("D41D8CD98F00B204E9800998ECF8427E", MD5Util.getMD5String(""));
	}
}
