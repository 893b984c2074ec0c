/*
 * Shows the SDK splash screen on a white background, then starts the Monster activity and finishes
 * itself so that Back does not return to the splash.
 */
package com.galvilin.monster.jd.utils;

import android.content.Intent;
import android.graphics.Color;

import com.galvilin.monster.jd.Monster;
import com.snowfish.cn.ganga.helper.SFOnlineSplashActivity;

public class MySplashActivity extends SFOnlineSplashActivity {
	
	@Override
	public int getBackgroundColor() {
		return Color.WHITE;
	}

	@Override
	public void onSplashStop() {
		// 闪屏结束后进入游戏主界面
		startActivity(new Intent(this, Monster.class));
		finish();
	}
}
