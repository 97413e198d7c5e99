package com.fw.gps.xinmai.yunyeliankong.activity;

import android.app.Activity;
import android.os.Bundle;

import com.fw.gps.util.Application;

/** A screen listed with Application while it lives, so that leaving can finish it. */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Application.getInstance().removeActivity(this);
	}

	/** Asks before leaving; the screens that offer it override this. */
	protected void showExitDialog() {
	}
}
