/*
 * Drives the local push schedule end to end. Push.initLocalPush writes entries to the private file
 * pushData; firing PushService's one-minute alarm makes PushReceiver compare them with the clock
 * and post notifications; Push.sendNotify schedules one-shot alarms. Entries are joined by ^ and
 * fields by |, as id|type|time|content, where type 2 takes HH:mm daily and type 3 takes day:HH:mm
 * weekly. Entry times are built from the real current time, so the tests hold at any hour.
 */
package com.galvilin.monster.jd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.umeng.message.UmengRegistrar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

/** The local schedule, one-shot notifications and remote push registration. */
@RunWith(GameTestRunner.class)
public class PushTest {

	Monster monster;
	/**
	 * Holds PushService's repeating alarm from launch plus any one-shot alarms that sendNotify
	 * adds.
	 */
	ShadowAlarmManager alarms;
	NotificationManager notifications;

	@Before
	public void launch() {
		monster = AndroidHost.launch().get();
		alarms = shadowOf((AlarmManager) monster.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) monster.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Zero-padded, so hhmm(7, 5) gives 07:05.
	 */
	static String hhmm(int hour, int minute) {
		return String.format("%02d:%02d", hour, minute);
	}

	/** Fires the alarms that repeat at this interval (0: one-shot) and delivers their broadcasts. */
	void fireAlarms(long interval) {
		// Only alarms with a matching interval fire; the schedule alarm repeats every 60000 ms and
		// sendNotify's alarms have interval 0, so the two kinds can be fired separately.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.getIntervalMs() == interval) {
				alarms.fireAlarm(alarm);
			}
		}
		// Broadcasts from the fired alarms are delivered on the main looper, so their effects
		// appear only after it idles.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fires PushService's repeating alarm. */
	void fireScheduleAlarm() {
		fireAlarms(60 * 1000);
	}

	/** The text of each notification shown. */
	List<String> shown() {
		List<String> texts = new ArrayList<String>();
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			texts.add(shadowOf(notification).getContentText().toString());
		}
		return texts;
	}

	static JSONObject stored() throws Exception {
		// A missing file fails the test, because readFile then returns null.
		return new JSONObject(FileUtil.readFile("pushData"));
	}

	@Test
	public void initLocalPushStoresDailyAndWeeklyEntries() throws Exception {
		// The stored JSON is keyed by id, holds type as a number and time as the given string, and
		// starts lastPushDay at 0.
		Push.initLocalPush("1|2|20:30|daily gift^2|3|1:08:00|weekly boss");
		JSONObject data = stored();
		// Compares the exact serialised form, so key order and field types matter.
		assertEquals("{\"type\":2,\"time\":\"20:30\",\"content\":\"daily gift\",\"lastPushDay\":0}", data.getJSONObject("1").toString());
		assertEquals("{\"type\":3,\"time\":\"1:08:00\",\"content\":\"weekly boss\",\"lastPushDay\":0}", data.getJSONObject("2").toString());
	}

	@Test
	public void initLocalPushKeepsLastPushDayAndDropsAbsentIds() throws Exception {
		Calendar now = Calendar.getInstance();
		// Entry 1 is due this minute and entry 2 at the next hour; the % 24 wraps hour 23 to 0.
		Push.initLocalPush("1|2|" + hhmm(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)) + "|a^2|2|" + hhmm((now.get(Calendar.HOUR_OF_DAY) + 1) % 24, 0) + "|b");
		// Shows entry 1 and records today's day of year as its lastPushDay.
		fireScheduleAlarm();
		// Re-initialising with only id 1 drops id 2 and replaces entry 1's time and content, but
		// keeps its lastPushDay.
		Push.initLocalPush("1|2|23:59|c");
		JSONObject data = stored();
		assertEquals(1, data.length());
		assertEquals("c", data.getJSONObject("1").getString("content"));
		assertEquals(now.get(Calendar.DAY_OF_YEAR), data.getJSONObject("1").getInt("lastPushDay"));
	}

	@Test
	public void malformedEntrySkipsTheWholeWrite() throws Exception {
		Push.initLocalPush("1|2|20:30|a");
		// A non-numeric type in the second call and a missing content field in the third each
		// leave pushData as the first call wrote it, including the well-formed entry before the
		// bad one.
		Push.initLocalPush("1|2|21:00|b^2|x|21:00|c");
		Push.initLocalPush("3|2|21:00");
		assertEquals("20:30", stored().getJSONObject("1").getString("time"));
		assertEquals(1, stored().length());
	}

	@Test
	public void scheduleAlarmShowsDueDailyEntriesOnceADay() {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		// exact is due now, catch-up was due at the top of this hour, last hour at :59 of the hour
		// before, and next hour is not yet due; only the first two may show, so a time missed
		// earlier in the current hour is caught up but one from an earlier hour is not.
		Push.initLocalPush("1|2|" + hhmm(hour, now.get(Calendar.MINUTE)) + "|exact"
				+ "^2|2|" + hhmm(hour, 0) + "|catch-up"
				+ "^3|2|" + hhmm((hour + 23) % 24, 59) + "|last hour"
				+ "^4|2|" + hhmm((hour + 1) % 24, 0) + "|next hour");
		fireScheduleAlarm();
		List<String> texts = shown();
		assertEquals(2, texts.size());
		assertTrue(texts.contains("exact"));
		assertTrue(texts.contains("catch-up"));

		// Clearing and firing again must show nothing, so each entry is shown at most once a day.
		notifications.cancelAll();
		fireScheduleAlarm();
		assertEquals(0, shown().size());
	}

	@Test
	public void weeklyCatchUpFiresOnItsOwnDayOnly() {
		Calendar now = Calendar.getInstance();
		// Monday = 1 ... Sunday = 7
		int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		// Wraps 7 to 1, so the day after Sunday is Monday.
		int tomorrow = today % 7 + 1;
		String hour = String.format("%02d", now.get(Calendar.HOUR_OF_DAY));
		// Both weekly entries are at the top of this hour, so only the one set for today may be
		// caught up.
		Push.initLocalPush("1|3|" + today + ":" + hour + ":00|today^2|3|" + tomorrow + ":" + hour + ":00|tomorrow");
		fireScheduleAlarm();
		assertEquals(1, shown().size());
		assertEquals("today", shown().get(0));
	}

	@Test
	public void sendNotifyShowsTheContentAfterTheGivenSeconds() {
		// Robolectric's clock, the same clock the alarm's trigger time is taken from.
		long now = ShadowSystem.currentTimeMillis();
		Push.sendNotify(7, "energy full", "60");
		// Index 1 because PushService's repeating alarm was scheduled first, at launch.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(1);
		assertEquals(0, alarm.getIntervalMs());
		assertEquals(AlarmManager.RTC, alarm.getType());
		// The delay string counts seconds: "60" is 60 * 1000 ms after now, with up to a second
		// allowed for the time between the calls.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60000) < 1000);
		fireAlarms(0);
		// The notification is posted under the id passed to sendNotify, 7.
		Notification notification = shadowOf(notifications).getNotification(7);
		assertEquals("energy full", shadowOf(notification).getContentText().toString());
	}

	@Test
	public void reFreashPushDataStoresACustomEntryRoundedToTheMinute() throws Exception {
		Push.initLocalPush("1|2|20:30|a");
		// 1765000090500 ms is 10500 ms past a minute boundary, so the stored time drops to
		// 1765000080000.
		PushReceiver.reFreashPushData(9, "arena opens", 1765000090500L);
		JSONObject entry = stored().getJSONObject("9");
		// Custom entries are stored as type 4 with an absolute epoch time instead of a clock
		// string.
		assertEquals(4, entry.getInt("type"));
		assertEquals(1765000080000L, entry.getLong("time"));
		assertEquals("arena opens", entry.getString("content"));
		// Adding a custom entry leaves the existing schedule entries in place.
		assertEquals("a", stored().getJSONObject("1").getString("content"));
	}

	@Test
	public void tappingANotificationOpensMonster() throws Exception {
		// A delay of "0" still goes through a one-shot alarm, which fireAlarms(0) triggers.
		Push.sendNotify(7, "energy full", "0");
		fireAlarms(0);
		// Sends the notification's content intent the way a tap would.
		shadowOf(notifications).getNotification(7).contentIntent.send();
		// The activity is started from the application context, so it is read from the
		// application's shadow rather than Monster's.
		Intent started = shadowOf(monster.getApplication()).getNextStartedActivity();
		assertEquals(Monster.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void initPushDeliversTheDeviceTokenToLuaOnce() {
		// No token exists before registration, so any token seen later comes from initPush.
		assertEquals("", UmengRegistrar.getRegistrationId(monster));
		Push.initPush(5);
		// Registration completes on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		String token = UmengRegistrar.getRegistrationId(monster);
		assertTrue(token.length() > 0);
		// The exact list means the callback gets the token once and is then released, with no
		// further calls.
		assertEquals(List.of("callLuaFunctionWithString 5 " + token, "releaseLuaFunction 5"),
				AndroidHost.logged("Cocos2dxLuaJavaBridge"));
	}
}
