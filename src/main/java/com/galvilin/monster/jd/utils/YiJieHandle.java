/*
 * Bridges Lua game scripts to SFOnlineHelper for exit, login, logout, payment, role data and
 * activity lifecycle. Lua passes integer function handles, and static fields keep them so that SDK
 * listener callbacks, which arrive later, can report back by calling the Lua function on the GL
 * thread with a delimited string. initYiJie must run first: it creates the single instance and
 * registers it as the login listener, and that listener's onLoginSuccess saves the user in
 * playerUser. Payment first requests an order from the game server on a background thread, then
 * opens the SDK pay screen on the UI thread using the returned trade number.
 */
package com.galvilin.monster.jd.utils;

import android.util.Log;

import com.galvilin.monster.jd.Monster;
import com.galvilin.monster.jd.request.DYHttpConnection;
import com.snowfish.cn.ganga.helper.SFOnlineExitListener;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineInitListener;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TreeMap;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

public class YiJieHandle implements SFOnlineLoginListener {

	static final String CP_LOGIN_CHECK_URL = "http://testomsdk.xiaobalei.com:5555/cp/user/paylog/checkLoginP";
	static final String CP_PAY_URL = "http://billing.example-game.example/create_yijie_trade" ;
	static final String CP_NOTIFY_URL = "http://billing.example-game.example/yijie_notify" ;

	/**
	 * Handles are kept between the call that starts an action and the SDK listener that finishes
	 * it, and each new store overwrites the previous handle.
	 */
	static int YiJieCallBack = 0; // 登录结果的lua回调
	static int YiJielogOutCallBack = 0; // 登出登录回调
	static int YiJiePayCallBack = 0;

	static YiJieHandle instance = null;
	static SFOnlineUser playerUser = null; // 登录成功的用户信息

	/**
	 * Lets the SDK run its exit flow. callback1 is called when the channel has no exit screen of
	 * its own, and callback is called only when isExit is true. Each handle is released after its
	 * single call, so neither may be reused.
	 */
	public static void ExitYiJie(final int callback, final int callback1) {
		Log.e("yijie", "退出");
		SFOnlineHelper.exit(Monster.instance, new SFOnlineExitListener() {
			@Override
			public void onNoExiterProvide() {
				Monster.instance.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Log.e("yijie", "没有界面的退出接口");
						
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback1, "");
						Cocos2dxLuaJavaBridge.releaseLuaFunction(callback1);
					}
				});

			}

			@Override
			public void onSDKExit(boolean isExit) {
				Log.e("yijie", "onSDKExit");
				// A cancelled exit sends no answer to Lua.
				if (isExit) {
					Monster.instance.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Log.e("yijie", "退出接口");
							
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, "");
							Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
						}
					});
				}
			}

		});
	}

	/**
	 * Builds a query such as ?app=…&sdk=…&uin=…&sess=… from the logged-in user, URL-encoding only
	 * the channel user id and the token. Returns null before any login success.
	 */
	private static String createLoginURL() throws UnsupportedEncodingException {
		if (playerUser == null) {
			Log.e("yijie", "易接未登录");
			return null;
		}
		SFOnlineUser user = playerUser;
		StringBuilder sb = new StringBuilder();
		sb.append("?");
		sb.append("app=").append(user.getProductCode()).append("&")
				.append("sdk=").append(user.getChannelId()).append("&")
				.append("uin=") // channel user id
				.append(URLEncoder.encode(user.getChannelUserId(), "utf-8"))
				.append("&").append("sess=") // token
				.append(URLEncoder.encode(user.getToken(), "utf-8"));
		return sb.toString();
	}

	/**
	 * Returns the body with line breaks removed, because readLine strips them and lines are
	 * appended directly. Any exception, including a read stalled past 5000 ms, yields null.
	 */
	public static String executeHttpGet(String httpurl) {
		HttpURLConnection connection = null;
		InputStreamReader in = null;

		try {
			URL url = new URL(httpurl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(5000); // 5 seconds
			in = new InputStreamReader(connection.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(in);
			StringBuffer strBuffer = new StringBuffer();
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				strBuffer.append(line);
			}
			return strBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}
		return null;
	}

	public static void initYiJie() {
		instance = new YiJieHandle();
		SFOnlineHelper.onCreate(Monster.instance, new SFOnlineInitListener() {

			@Override
			public void onResponse(String result, String message) {
				if (result.equalsIgnoreCase("success")) {
					// 初始化成功
					Log.e("yijie", "易接初始化成功");
					Log.e("yijie", "弹出公告");
					// After a successful init, asks the SDK to show its notice through the setData
					// key showInfo.
					SFOnlineHelper.setData(Monster.instance, "showInfo","");
					
				} else if (result.equalsIgnoreCase("fail")) {
					// 初始化失败
					Log.e("yijie", "易接初始化失败");
				}
			}

		}); // initListener 回调通知初始化信息

		// Registers the single instance so that onLoginSuccess, onLoginFailed and onLogout receive
		// SDK login events. Without this, the Lua login and logout handles are never called.
		SFOnlineHelper.setLoginListener(Monster.instance, instance);
	}

	/**
	 * Starts SDK login and remembers both Lua handles. The login handle is never released, so it
	 * serves every later success, including re-logins after logout.
	 */
	public static void loginYiJie(int callback, int logOutCallback) {

		Log.e("yijie", "登录");
		SFOnlineHelper.login(Monster.instance, "Login");
		YiJieCallBack = callback;
		YiJielogOutCallBack = logOutCallback;

	}

		/**
		 * Same as loginYiJie but with the Loginwx parameter, and it keeps whatever logout handle
		 * was stored before.
		 */
		public static void loginYiJie_tx(int callback) {

			Log.e("yijie", "微信登录");
			SFOnlineHelper.login(Monster.instance, "Loginwx");
			YiJieCallBack = callback;

		}
	
	/**
	 * The callback argument is not stored, so Lua learns of the logout through the handle given to
	 * loginYiJie.
	 */
	public static void logoutYiJie(int callback) {

		Log.e("yijie", "切换");
		SFOnlineHelper.logout(Monster.instance, "LoginOut");

	}

	
	// 登录回调：
	@Override
	public void onLoginFailed(String reason, Object customParams) {
		// Any login failure reopens SDK login at once, and Lua is not told of the failure.
		Log.e("yijie", "易接登录失败");
		SFOnlineHelper.login(Monster.instance, "Login");
	}

	@Override
	public void onLoginSuccess(SFOnlineUser user, Object object) {
		Log.e("yijie", "易接登录成功");
		playerUser = user;
		// Lua receives five fields joined by ||__||: success, product code, channel id, channel
		// user id and token.
		String res = String.format("%s||__||" +
								   "%s||__||" +
								   "%s||__||" +
								   "%s||__||" +
								   "%s"
								   , "success"
								   ,user.getProductCode() //接入SDK的编号
								   ,user.getChannelId()
								   ,user.getChannelUserId() //渠道用户id
								   ,user.getToken()); //token
		// token不写入日志
		Log.e("yijie", "success||__||" + user.getProductCode() + "||__||" + user.getChannelId());
		// The Lua call is posted to the GL thread instead of being made on the thread that runs
		// the SDK callback.
		Monster.instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Log.e("yijie", "call lua");
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
						YiJieCallBack, res);
				Log.e("yijie", "call lua end");
			}
		});

	}

	/**
	 * Delivers a string of the form success|msg or failed|msg, then releases the pay handle, so
	 * one handle serves only one payment.
	 */
	private static void payResult(final String msg) {
		Monster.instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
						YiJiePayCallBack, msg);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(YiJiePayCallBack);
			}
		});
	}

	//支付
	public static void payYiJie(int callback, String outTradeNo, String subject,
			String totalFee, String serverId, String roleName, String guid) {
		Log.e("yijie", "易接支付");
		// The handle is stored before the thread starts so that every payResult path can use it.
		YiJiePayCallBack = callback;
		new Thread(new Runnable() {
			public void run() {
				// These single-element arrays act as out-parameters that sendDYRequest fills with
				// the error text and the response body.
				String[] error = new String[1];
				String[] data = new String[1];
				//创建请求参数对象
				TreeMap<String, String> params = new TreeMap<String, String>();
				//初始化请求参数
				params.put("uid", "");
				// TreeMap keeps the parameters in key order, and uid is always sent empty.
				params.put("server_id", serverId);
				params.put("role_name", roleName);
				params.put("char_id", guid);
				params.put("total_fee", totalFee);
				params.put("subject", subject);
				params.put("body", subject);
				params.put("cp_trade_no", outTradeNo);
		
				
				//发送请求,向服务器申请订单
				boolean result = DYHttpConnection.sendDYRequest(
						CP_PAY_URL, params, error, data);
				Log.e("yijie", "error:" + error[0] + " data:" + data[0]);
				
				if(result == false){
					//发送请求失败，返回失败
					Log.e("yijie", "result == false" );
					payResult("failed|" +  error[0]);
				}else{
					//申请订单成功，开始调用支付方法拉取支付界面
					String info = "";
					try {
						// The server reply must be JSON with out_trade_no. A parse failure or a
						// missing key ends the payment with a fixed failure message and no SDK
						// call.
						JSONObject json = new JSONObject(data[0]);
						info = json.getString("out_trade_no");
					} catch (Exception e) {
						Log.e("yijie", "exception");
						e.printStackTrace();
						
						payResult("failed|out_trade_no解析失败");
						return;
					}
					Log.e("yijie", info);
					final String info_copy = info;
					// Converts the decimal amount to integer hundredths, with the int cast
					// truncating: totalFee 6 gives 600, and 12.5 gives 1250.
					final int fen = (int)(100 * Double.parseDouble(totalFee));
					Log.e("yijie", String.valueOf(fen));
					// The pay screen is opened on the UI thread because this code runs on the
					// worker thread.
					Monster.instance.runOnUiThread(new Runnable() {
						public void run() {
							Log.e("yijie", "call pay");
							SFOnlineHelper.pay(Monster.instance, fen, subject, 1, info_copy, CP_NOTIFY_URL,
						 new SFOnlinePayResultListener() {
                                 // The SDK order number is only logged; Lua hears only from
                                 // onSuccess or onFailed.
                                 @Override
                                 public void onOderNo(String orderNo) {
                                     // 返回SDK订单号码
                                     Log.e("yijie", "易接订单号");
                                 }

                                 @Override
                                 public void onSuccess(String msg) {
                                     // 支付成功
                                     Log.e("yijie", "易接支付成功");
                                     payResult("success|" + msg);
                                 }

                                 @Override
                                 public void onFailed(String msg) {
                                     // 支付失败
                                     Log.e("yijie", "易接支付失败");
                                     payResult("failed|" +  msg);
                                 }
                             });
						}
					});

				}
			}
		}).start();

	}

	// 登出回调
	@Override
	public void onLogout(Object extra) {
		Log.e("yijie", "易接登出");
		// Notifies Lua through the handle from loginYiJie without releasing it, then reopens
		// login, so a logout always leads to a fresh login prompt.
		Monster.instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Log.e("yijie", "YiJielogOutCallBack");
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
						YiJielogOutCallBack, "");
			}
		});

		SFOnlineHelper.login(Monster.instance, "Login");

	}

	//生命周期销毁
		public static void onDestroyYiJie() {

			// This and the lifecycle methods below each forward the matching activity event to
			// SFOnlineHelper with Monster.instance.
			SFOnlineHelper.onDestroy(Monster.instance);

		}
		//生命周期暂停
		public static void onPauseYiJie() {

			SFOnlineHelper.onPause(Monster.instance);

		}
		//生命周期重新开始
		public static void onRestartYiJie() {

			SFOnlineHelper.onRestart(Monster.instance);

		}
		//生命周期恢复
		public static void onResumeYiJie() {

			SFOnlineHelper.onResume(Monster.instance);

		}
		//生命周期停止
		public static void onStopYiJie() {

			SFOnlineHelper.onStop(Monster.instance);

		}

	// 设置角色数据
	public static void setRoleData(String roleId, String roleName,
			String roleLevel, String zoneId, String zoneName) {
		Log.e("yijie", "易接设置角色成功");
		Log.e("yijie", 
						"roleId :"+roleId +"  "
						+"roleName :"+roleName +"  "
						+"roleLevel :"+roleLevel +"  "
						+"zoneId :"+zoneId +"  "
						+"zoneName :"+zoneName);
		// Passes the role data to the SDK unchanged after logging it.
		SFOnlineHelper.setRoleData(Monster.instance, roleId, roleName, roleLevel, zoneId, zoneName);
	}

}
