package com.fw.gps.xinmai.yunyeliankong.activity;

import android.app.Activity;

/** The screens' common base; Application lists each screen while it lives. */
public class BaseActivity extends Activity {

	/** Asks before leaving; the screens that offer it override this. */
	protected void showExitDialog() {
	}
}
