/*
 * Checks Main's tab host once a login has finished. Logging in with no device leaves Main on home;
 * answering WARN_not_auth_device moves it to the list tab, and choosing a row brings it back to
 * home with that device current. A row's action dialog can also open the Web screen, whose title,
 * loaded URL and back button are checked.
 */
package com.fw.gps.xinmai.yunyeliankong;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.yunyeliankong.activity.DeviceList;
import com.fw.gps.xinmai.yunyeliankong.activity.Main;
import com.fw.gps.xinmai.yunyeliankong.activity.Web;

import common.DeviceActionDialog;
import common.SessionStore;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainTest extends AppTest {

	@Test
	public void deviceBroadcastSwitchesTheTabByThePendingAction() throws Exception {
		// Demo's devices are emptied only for the login itself, then restored before the dialog is
		// answered, so the list tab can load all three rows.
		JSONArray devices = server.account("demo").getJSONArray("devices");
		server.account("demo").put("devices", new JSONArray());
		Main main = login("demo", "123456");
		assertEquals("home", main.getTabHost().getCurrentTabTag());
		server.account("demo").put("devices", devices);
		pressButton(waitForDialog(R.string.WARN_not_auth_device), BUTTON_POSITIVE);
		waitFor(() -> "list".equals(main.getTabHost().getCurrentTabTag()));

		ListView rows = main.getCurrentActivity().findViewById(R.id.listview);
		waitFor(() -> rows.getCount() == 3);
		// Clicking row 1 switches back to home and makes 1002 the session's current device.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		waitFor(() -> "home".equals(main.getTabHost().getCurrentTabTag()));
		assertEquals(1002, SessionStore.getInstance(main).getDeviceId());
	}

	@Test
	public void webShowsTheUrlAndTitleItIsOpenedWith() {
		Main main = login("demo", "123456");
		main.getTabHost().setCurrentTabByTag("list");
		DeviceList list = (DeviceList) main.getCurrentActivity();
		ListView rows = list.findViewById(R.id.listview);
		waitFor(() -> rows.getCount() == 3);
		// Row 0's monitoring button opens a DeviceActionDialog, whose SIM status button starts the
		// Web screen.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.monitoringButton).performClick();
		((DeviceActionDialog) ShadowDialog.getLatestDialog()).simStatusButton.performClick();
		Intent intent = waitForScreen(list);
		assertEquals(Web.class.getName(), intent.getComponent().getClassName());
		Web web = Robolectric.buildActivity(Web.class, intent).setup().get();
		assertEquals(text(R.string.transferService), ((TextView) web.findViewById(R.id.webTitle)).getText().toString());
		String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://app.tracker.example/sim.aspx?"));
		web.findViewById(R.id.webBack).performClick();
		assertTrue(web.isFinishing());
	}
}
