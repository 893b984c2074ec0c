/*
 * Test entry point that replays an app launch under Robolectric. The launch helper and log lookup
 * defined here are reused by the other tests, and the start test prints the three resulting states
 * rather than asserting them.
 */
package com.galvilin.monster.jd;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.galvilin.monster.jd.utils.MySplashActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The start: does the Android host's part of a launch, and no more. It launches MySplashActivity,
 * lets the splash end, starts the Monster it asked for and the PushService that Monster asked for,
 * and prints the log of that launch.
 */
@RunWith(GameTestRunner.class)
public class AndroidHost {

	/** Launches the game as Android does and returns the running Monster's controller. */
	public static ActivityController<Monster> launch() {
		MySplashActivity splash = Robolectric.buildActivity(MySplashActivity.class).setup().get();
		// Advances the paused main looper five seconds so the splash's delayed start of the game
		// runs; anything the splash posts later is never seen here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// peek leaves the intent queued; a null here means the splash started nothing and the next
		// build fails.
		Intent game = shadowOf(splash).peekNextStartedActivity();
		// Monster receives the splash's intent with its extras; setup runs create, start,
		// postCreate, resume and visible.
		ActivityController<Monster> controller = Robolectric.buildActivity(Monster.class, game).setup();
		// peek, not get, so MonsterTest can still take this service intent with
		// getNextStartedService.
		Intent service = shadowOf(controller.get()).peekNextStartedService();
		// Robolectric does not run services on startService, so this creates PushService and
		// delivers onStartCommand with flags 0 and start id 1, which sets the repeating alarm.
		Robolectric.buildService(PushService.class, service).create().startCommand(0, 1);
		// Runs whatever the activity and service posted before the controller is handed out.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The messages logged under tag so far, in order. */
	public static List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void start() {
		// Sends every log line to standard output, so the launch's log is printed.
		ShadowLog.stream = System.out;
		Monster monster = launch().get();
		System.out.println("Monster running: " + (Monster.instance == monster));
		System.out.println("PushService alarm set: " + (shadowOf(monster.getSystemService(AlarmManager.class)).getNextScheduledAlarm() != null));
		System.out.println("Wake lock held: " + ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
