/*
 * Stand-in for the analytics SDK's engine helper. There is no analytics library here: both calls
 * do nothing.
 */
package com.umeng.mobclickcpp;

import android.app.Activity;

public class MobClickCppHelper {

	public static void loadLibrary() {
	}

	public static void init(Activity activity) {
	}
}
