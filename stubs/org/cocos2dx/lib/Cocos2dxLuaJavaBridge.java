/*
 * Stand-in for the engine's Lua bridge (the Lua scripts are not here). Each call is logged under
 * the tag Cocos2dxLuaJavaBridge, so a run can read what Lua got.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

	static final String TAG = "Cocos2dxLuaJavaBridge";

	/**
	 * Only logs and returns 0; the engine's native call runs Lua.
	 */
	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i(TAG, "callLuaFunctionWithString " + luaFunctionId + " " + value);
		return 0;
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		Log.i(TAG, "releaseLuaFunction " + luaFunctionId);
		return 0;
	}
}
