/*
 * Stand-in for the cocos2d-x engine's activity (not here: the engine's C++ is in libgame.so).
 * Only what the game's Java code calls: the running activity and the GL thread's queue.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Only stores the activity, unlike the engine's, which also builds its GL view.
 */
public class Cocos2dxActivity extends Activity {

	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	/**
	 * Queues the runnable, as the engine's GL thread runs it later; never runs it inline. Here the
	 * main thread stands in for the GL thread.
	 */
	public void runOnGLThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
