/*
 * Calls YiJieHandle's static entry points the way Lua would and checks what reached Lua, from log
 * lines under the Cocos2dxLuaJavaBridge tag, and what reached the channel SDK, from lines under
 * the SFOnlineHelper tag. Payment tests send the game-server request through the http.proxyHost
 * and http.proxyPort system properties to a local server. Paying is switched on and off with
 * SFOnlineHelper.setPaid. Both settings are static and are undone after each test.
 */
package com.galvilin.monster.jd.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.galvilin.monster.jd.AndroidHost;
import com.galvilin.monster.jd.GameTestRunner;
import com.galvilin.monster.jd.Monster;
import com.galvilin.monster.jd.request.DYHttpConnectionTest;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.sun.net.httpserver.HttpServer;

import billing.BillingServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/** The channel SDK bridge as Lua calls it. */
@RunWith(GameTestRunner.class)
public class YiJieHandleTest {

	/**
	 * Login fields joined by ||__||, with the Android ID set in launch as the fourth; the real
	 * result continues after the trailing separator.
	 */
	static final String USER = "success||__||guest_product||__||guest_channel||__||a1b2c3d4||__||";

	Monster monster;

	@Before
	public void launch() {
		monster = AndroidHost.launch().get();
		// This Android ID is the fourth field of USER.
		Settings.Secure.putString(monster.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		// Drops launch's log lines, so each test sees only its own calls.
		ShadowLog.clear();
	}

	@After
	public void reset() {
		// Static state outlives a test, so it is undone here.
		SFOnlineHelper.setPaid(false);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** What Lua got, after the main looper ran what was queued. */
	static List<String> lua() {
		shadowOf(Looper.getMainLooper()).idle();
		return AndroidHost.logged("Cocos2dxLuaJavaBridge");
	}

	/** Waits for payYiJie's request thread until Lua got the callback's release. */
	static List<String> luaAfterPay(int callback) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about ten seconds, because the payment request runs on
		// another thread.
		for (int i = 0; i < 500 && !lua().contains("releaseLuaFunction " + callback); i++) {
			Thread.sleep(20);
		}
		return lua();
	}

	static void proxyTo(int port) {
		// Points the payment request at a local server on this port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	@Test
	public void loginHandsTheChannelUserToLua() {
		// Callback 11 receives the login result; 12 is the logout callback, used later by
		// logoutYiJie.
		YiJieHandle.loginYiJie(11, 12);
		List<String> calls = lua();
		assertEquals(1, calls.size());
		// The message is shown when the check fails.
		assertTrue(calls.get(0), calls.get(0).startsWith("callLuaFunctionWithString 11 " + USER));
		// Something must follow the fixed fields.
		assertTrue(calls.get(0).length() > ("callLuaFunctionWithString 11 " + USER).length());

		// loginYiJie_tx takes a single callback and hands it the same user string.
		YiJieHandle.loginYiJie_tx(13);
		assertTrue(lua().get(1).startsWith("callLuaFunctionWithString 13 " + USER));
	}

	@Test
	public void failedLoginStartsLoginAgain() {
		YiJieHandle.loginYiJie(11, 12);
		lua();
		ShadowLog.clear();
		// A failed login starts a new login, which reports to callback 11 from the earlier
		// loginYiJie.
		YiJieHandle.instance.onLoginFailed("network", null);
		List<String> calls = lua();
		assertEquals(1, calls.size());
		assertTrue(calls.get(0).startsWith("callLuaFunctionWithString 11 " + USER));
	}

	@Test
	public void logoutRunsTheLogoutCallbackAndLogsInAgain() {
		YiJieHandle.loginYiJie(11, 12);
		lua();
		ShadowLog.clear();
		YiJieHandle.logoutYiJie(14);
		List<String> calls = lua();
		assertEquals(2, calls.size());
		// The logout callback 12 gets an empty string, then login callback 11 is called again.
		assertEquals("callLuaFunctionWithString 12 ", calls.get(0));
		assertTrue(calls.get(1).startsWith("callLuaFunctionWithString 11 " + USER));
	}

	@Test
	public void payOrdersFromTheGameServerThenPaysThroughTheSdk() throws Exception {
		BillingServer billing = new BillingServer();
		try {
			proxyTo(billing.getPort());
			YiJieHandle.payYiJie(21, "T100", "60 gems", "6.00", "s1", "Lu Bu", "g1");
			// With paying off the SDK reports unpaid, and the callback is released afterwards.
			assertEquals(List.of("callLuaFunctionWithString 21 failed|unpaid", "releaseLuaFunction 21"), luaAfterPay(21));

			ShadowLog.clear();
			SFOnlineHelper.setPaid(true);
			YiJieHandle.payYiJie(22, "T101", "60 gems", "6.00", "s1", "Lu Bu", "g1");
			List<String> calls = luaAfterPay(22);
			assertEquals(2, calls.size());
			// A paid order reports success followed by an id starting with YJ.
			assertTrue(calls.get(0), calls.get(0).startsWith("callLuaFunctionWithString 22 success|YJ"));
		} finally {
			billing.stop();
		}
	}

	@Test
	public void serverErrorFailsThePaymentWithoutTheSdk() throws Exception {
		// Answers code 102 with an empty seed and sign; its msg becomes the failure reason.
		HttpServer server = DYHttpConnectionTest.serve("/", exchange -> DYHttpConnectionTest.reply(exchange,
				"{\"code\":102,\"seed\":\"\",\"data\":\"\",\"sign\":\"\",\"msg\":\"shop closed\"}".getBytes()));
		try {
			proxyTo(server.getAddress().getPort());
			// Paying is on, so the failure must come from the server's answer and not from the
			// SDK.
			SFOnlineHelper.setPaid(true);
			YiJieHandle.payYiJie(23, "T102", "60 gems", "6.00", "s1", "Lu Bu", "g1");
			assertEquals(List.of("callLuaFunctionWithString 23 failed|shop closed", "releaseLuaFunction 23"), luaAfterPay(23));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void exitWithoutAnSdkExiterRunsTheGamesOwn() {
		YiJieHandle.ExitYiJie(31, 32);
		// With no SDK exiter, callback 32 gets an empty string and is released, and callback 31
		// gets nothing.
		assertEquals(List.of("callLuaFunctionWithString 32 ", "releaseLuaFunction 32"), lua());
	}

	@Test
	public void setRoleDataHandsTheRoleToTheSdk() {
		YiJieHandle.setRoleData("r1", "Lu Bu", "30", "s1", "Zone 1");
		// The arguments reach the SDK in order, joined by spaces.
		assertEquals("setRoleData r1 Lu Bu 30 s1 Zone 1", ShadowLog.getLogsForTag("SFOnlineHelper").get(0).msg);
	}
}
