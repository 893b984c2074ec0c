/*
 * Keeps a JSON schedule of local notifications in the file "pushData", keyed by id, and shows due
 * entries as status-bar notifications. initPushDataFile and reFreashPushData write entries.
 * pushNotify shows the daily and weekly entries that are due, stamps lastPushDay with today's day
 * of year so each fires at most once a day, and then writes the file back. onReceive shows a
 * type-2 broadcast directly and runs pushNotify for any other broadcast. FileUtil reads and
 * rewrites the whole file on every call.
 */
package com.galvilin.monster.jd;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.tmgp.lvbu.R;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {


	private static AlarmManager alarm;
	private static final String pushDataFileName = "pushData";

	/**
	 * Entries are separated by '^' and each has the form "id|type|time|content", so
	 * "1|2|20:00|Come back" becomes key "1" with type 2 and time "20:00". The result replaces the
	 * whole file, which drops any id not in the string. A malformed entry throws to the outer
	 * catch, and then nothing is written.
	 */
	public static void initPushDataFile(String pushData) {
		String[] pushDatas = pushData.split("\\^");
		try {
			if(pushDatas.length>0) {
				String data = FileUtil.readFile(pushDataFileName);
				JSONObject dataJson = new JSONObject();
				JSONObject pushJson = null;
				if(data!=null && !data.isEmpty()) {
					pushJson = new JSONObject(data);
				} else {
					pushJson = new JSONObject();
				}
				for(int i=0;i<pushDatas.length;++i) {
					String pushD = pushDatas[i];
					String[] _pushD = pushD.split("\\|");
					int id = Integer.parseInt(_pushD[0]);
					int type = Integer.parseInt(_pushD[1]);
					String time = _pushD[2];
					String content = _pushD[3];
					JSONObject localJson = new JSONObject();
					localJson.put("type", type);
					localJson.put("time", time);
					localJson.put("content", content);
					try {
						// getJSONObject throws JSONException when the id is new or the old entry
						// has no lastPushDay. The catch stores 0 instead, so that entry can still
						// fire today.
						JSONObject oldJson = pushJson.getJSONObject(""+id);
						localJson.put("lastPushDay", oldJson.getInt("lastPushDay"));
					} catch (JSONException e) {
						e.printStackTrace();
						localJson.put("lastPushDay", 0);
					}
					dataJson.put(""+id, localJson);
				}
				FileUtil.writeFile(pushDataFileName, dataJson.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks every stored entry against the current local time. A daily entry (type 2) fires on an
	 * exact "HH:mm" match, or later in the same hour once its minute has passed. A weekly entry
	 * (type 3) follows the same rule on its weekday. Neither fires when lastPushDay already equals
	 * today's day of year.
	 */
	public static void pushNotify(Context context) {
		int weekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Pads to two digits so the result matches stored times such as "08:05"; hour 8 becomes
		// "08".
		String h = hour>9 ? hour+"" : "0"+hour;
		int minute = Calendar.getInstance().get(Calendar.MINUTE);
		String m = minute>9 ? minute+"" : "0"+minute;

		try {
			String dataStr = FileUtil.readFile(pushDataFileName);
			JSONObject dataJson = null;
			if(dataStr!=null && !dataStr.isEmpty()) {
				dataJson = new JSONObject(dataStr);
			} else {
				dataJson = new JSONObject();
			}
			Iterator<String> iterator = dataJson.keys();
			while(iterator.hasNext()) {
				String key = iterator.next();
				JSONObject json = dataJson.getJSONObject(key);
				int type = json.getInt("type");
				String time = json.getString("time");
				String content = json.getString("content");
				int lastPushDay = json.getInt("lastPushDay");

				switch (type) {
				case 2://每天
					if(time.equals(h+":"+m)) {//时间完全重合
						// Once the notification is shown, lastPushDay becomes today's day of year,
						// for example 45, so later calls on day 45 skip this entry.
						if(lastPushDay != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {//过了一天
							showNotify(Integer.parseInt(key), content, context);
							json.put("lastPushDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
							dataJson.put(key, json);
						}
					} else {
						// Catch-up for a missed exact minute: the hour must match and the stored
						// minute must be at or before now. With time "20:10", a call at 20:25
						// fires, but a call at 21:05 does not, because the hour differs.
						if(lastPushDay != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {//过了一天
							String[] timeS = time.split(":");
							String h1 = timeS[0];
							String m1 = timeS[1];
							int h1Int = Integer.parseInt(h1);
							int m1Int = Integer.parseInt(m1);
							int hInt = Integer.parseInt(h);
							int mInt = Integer.parseInt(m);
							if(h1Int==hInt && m1Int<=mInt) {
								showNotify(Integer.parseInt(key), content, context);
								json.put("lastPushDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
								dataJson.put(key, json);
							}
						}
					}
					break;
				case 3://每周
					// Maps to Monday=1 through Sunday=7, the stored day of "d:HH:mm", for the
					// exact match and the catch-up below.
					int dayOfWeek = 0;
					switch (weekDay) {
					case Calendar.MONDAY:
						dayOfWeek = 1;
						break;
					case Calendar.TUESDAY:
						dayOfWeek = 2;
						break;
					case Calendar.WEDNESDAY:
						dayOfWeek = 3;
						break;
					case Calendar.THURSDAY:
						dayOfWeek = 4;
						break;
					case Calendar.FRIDAY:
						dayOfWeek = 5;
						break;
					case Calendar.SATURDAY:
						dayOfWeek = 6;
						break;
					case Calendar.SUNDAY:
						dayOfWeek = 7;
						break;
					default:
						break;
					}
					// Weekly times have the form "d:HH:mm"; on a Wednesday at 09:30 this compares
					// against "3:09:30".
					if(time.equals(dayOfWeek+":"+h+":"+m)) {//时间完全重合
						if(lastPushDay != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {//过了一天
							showNotify(Integer.parseInt(key), content, context);
							json.put("lastPushDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
							dataJson.put(key, json);
						}
					} else {
						String[] timeS = time.split(":");
						// The catch-up also requires the stored day to equal today's mapped
						// weekday before it compares hour and minute.
						if(Integer.parseInt(timeS[0])==dayOfWeek) {//首先当天
							if(lastPushDay != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {//没有推送过
								String h1 = timeS[1];
								String m1 = timeS[2];
								int h1Int = Integer.parseInt(h1);
								int m1Int = Integer.parseInt(m1);
								int hInt = Integer.parseInt(h);
								int mInt = Integer.parseInt(m);
								if(h1Int==hInt && m1Int<=mInt) {
									showNotify(Integer.parseInt(key), content, context);
									json.put("lastPushDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
									dataJson.put(key, json);
								}
							}

						}
					}
					break;
				default:
					break;
				}
			}
			// Writes the file once, after the loop, so every lastPushDay updated above is saved
			// together.
			FileUtil.writeFile(pushDataFileName, dataJson.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows every entry whose time matches the current minute exactly. A daily entry uses "HH:mm".
	 * A weekly entry uses "d:HH:mm", with d compared directly to Calendar.DAY_OF_WEEK, where
	 * Sunday is 1. A custom entry (type 4) uses epoch milliseconds. This method neither reads nor
	 * updates lastPushDay and never writes the file.
	 */
	private void reFreashAlarms(Context context) {
		try {
			String dataStr = FileUtil.readFile(pushDataFileName);
			JSONObject dataJson = null;
			if(dataStr!=null && !dataStr.isEmpty()) {
				dataJson = new JSONObject(dataStr);
			} else {
				dataJson = new JSONObject();
			}
			Iterator<String> iterator = dataJson.keys();
			while(iterator.hasNext()) {
				String key = iterator.next();
				JSONObject json = dataJson.getJSONObject(key);
				int type = json.getInt("type");
				String time = json.getString("time");
				String content = json.getString("content");
				boolean needPush = false;

				int weekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
				int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				String h = hour>9 ? hour+"" : "0"+hour;
				int minute = Calendar.getInstance().get(Calendar.MINUTE);
				String m = minute>9 ? minute+"" : "0"+minute;

				if(type==2) {//每天
					String[] timeS = time.split(":");
					String h1 = timeS[0];
					String m1 = timeS[1];
					int h1Int = Integer.parseInt(h1);
					int m1Int = Integer.parseInt(m1);
					int hInt = Integer.parseInt(h);
					int mInt = Integer.parseInt(m);

					if(h1Int==hInt&&m1Int==mInt) {//时间完全重合
						needPush = true;
					}

				} else if(type==3) {//每周
					String[] timeS = time.split(":");
					int day1 = Integer.parseInt(timeS[0]);
					if(day1==weekDay) {
						String h1 = timeS[1];
						String m1 = timeS[2];
						int h1Int = Integer.parseInt(h1);
						int m1Int = Integer.parseInt(m1);
						int hInt = Integer.parseInt(h);
						int mInt = Integer.parseInt(m);
						if(h1Int==hInt&&m1Int==mInt) {//时间重合
							needPush = true;
						}
					}
				} else if(type==4) {//自定义
					long wantTime = Long.parseLong(time);
					long tt = System.currentTimeMillis();
					// Drops the seconds and milliseconds, so 125000 becomes 120000. This matches
					// the rounding reFreashPushData applies before it stores a time.
					tt = tt - (tt%60000);
					if(wantTime == tt) {
						needPush = true;
					}
				}
				if(needPush) {
					showNotify(Integer.parseInt(key), content, context);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores or replaces entry id as a custom notification (type 4) at an epoch time in
	 * milliseconds, rounded down to the minute (90500 becomes 60000), with lastPushDay reset to 0.
	 * pushNotify sends type 4 to its default branch, so only reFreashAlarms acts on these entries.
	 */
	public static void reFreashPushData(int id, String content, long time) {
			//自定义
		long wantTime = time - (time%60000);
		try {
			String dataStr = FileUtil.readFile(pushDataFileName);
			JSONObject dataJson = null;
			if(dataStr!=null && !dataStr.isEmpty()) {
				dataJson = new JSONObject(dataStr);
			} else {
				dataJson = new JSONObject();
			}
			JSONObject localJson = new JSONObject();
			localJson.put("type", 4);
			localJson.put("time", wantTime);
			localJson.put("content", content);
			localJson.put("lastPushDay", 0);
			dataJson.put(""+id, localJson);
			FileUtil.writeFile(pushDataFileName, dataJson.toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts an auto-cancelled notification that uses the app icon and the default sound; tapping
	 * it opens Monster with CLEAR_TOP and NEW_TASK. id is both the notification id and the
	 * PendingIntent request code, so a later call with the same id replaces the shown notification
	 * and updates its PendingIntent.
	 */
	public static void showNotify(int id, String content, Context context) {

		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.ic_launcher, content, System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent(context, Monster.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, "\u58c1\u549a\u90a3\u4e09\u56fd", content, pi);
		manager.notify(id, notification);

	}


	@Override
	public void onReceive(Context context, Intent intent) {
		// Type 2 comes from the alarm set by Push.sendNotify and carries its own id and content. A
		// missing type reads as 0 and, like every other value, runs pushNotify over the stored
		// schedule.
		int type = intent.getIntExtra("type", 0);
		if(type==2) {
			int id = intent.getIntExtra("id", 0);
			String content = intent.getStringExtra("content");//内容
			showNotify(id, content, context);
		} else {
			pushNotify(context);
		}
	}

}
