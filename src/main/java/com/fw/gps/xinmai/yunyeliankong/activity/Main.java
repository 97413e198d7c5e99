/*
 * Hosts the tabs shown after login and switches between them on request. onCreate adds Home, the
 * device list (left out when the login type is 1), tracking and Me, opens Home, and registers a
 * receiver for the com.fw.gps.device broadcast. The broadcast itself carries nothing the receiver
 * reads: it takes the action from SessionStore, so a sender must store that action before it
 * broadcasts. The receiver is unregistered in onDestroy.
 */
package com.fw.gps.xinmai.yunyeliankong.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.TabHost;

import com.fw.gps.xinmai.yunyeliankong.R;

import common.SessionStore;

/**
 * The screen after login: its tabs hold Home, the device list (account logins only), the
 * tracking map and Me. The screens ask it to switch tabs with the com.fw.gps.device broadcast
 * and the pending action they store in SessionStore.
 */
public class Main extends TabActivity {

	public static final String TAB_HOME = "home";
	public static final String TAB_LIST = "list";
	public static final String TAB_TRACKING = "tracking";
	public static final String TAB_ME = "me";

	/**
	 * Any other stored action, including the empty default, leaves the current tab unchanged.
	 */
	private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = SessionStore.getInstance(Main.this).getPendingAction();
			if ("com.fw.gps.list".equals(action)) {
				getTabHost().setCurrentTabByTag(TAB_LIST);
			} else if ("com.fw.gps.device".equals(action)) {
				getTabHost().setCurrentTabByTag(TAB_HOME);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		TabHost tabHost = getTabHost();
		addTab(tabHost, TAB_HOME, R.string.tab_home, Home.class);
		// With login type 1 there is no list tab, so tab positions differ between login types; the
		// tabs are chosen by tag rather than by index.
		if (SessionStore.getInstance(this).getLoginType() != 1) {
			addTab(tabHost, TAB_LIST, R.string.tab_list, DeviceList.class);
		}
		addTab(tabHost, TAB_TRACKING, R.string.tab_tracking, DeviceTracking.class);
		addTab(tabHost, TAB_ME, R.string.tab_me, Me2.class);
		tabHost.setCurrentTabByTag(TAB_HOME);

		IntentFilter filter = new IntentFilter("com.fw.gps.device");
		// From API 33 the registration takes an export flag; RECEIVER_NOT_EXPORTED limits delivery
		// to broadcasts sent by this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(deviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(deviceReceiver, filter);
		}
	}

	/**
	 * Each tab's content is an Intent for its screen class, which the TabHost starts inside this
	 * activity; the label comes from a string resource.
	 */
	private void addTab(TabHost tabHost, String tag, int labelId, Class<?> screen) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(labelId))
				.setContent(new Intent(this, screen)));
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; if it were left out, the receiver would keep
		// the destroyed activity reachable.
		unregisterReceiver(deviceReceiver);
		super.onDestroy();
	}
}
