/*
 * Checks Main's device-list tab for the demo user. It covers rows with their status texts, markers
 * and tab counts, search within the chosen status tab, selecting a device, the row action dialog,
 * the refresh and navigation buttons, and logging out with Back. open() logs in, switches to the
 * list tab and waits for the second GetDeviceList call plus 300 ms, so the list is filled before
 * rows are read. Rows are built straight from the ListView's adapter with getView, so they follow
 * the adapter's current filter without a layout pass.
 */
package com.fw.gps.xinmai.yunyeliankong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.yunyeliankong.activity.DeviceInfo;
import com.fw.gps.xinmai.yunyeliankong.activity.DeviceList;
import com.fw.gps.xinmai.yunyeliankong.activity.Home;
import com.fw.gps.xinmai.yunyeliankong.activity.Main;
import com.fw.gps.xinmai.yunyeliankong.activity.Monitoring;
import com.fw.gps.xinmai.yunyeliankong.activity.PhoneInfo;
import com.fw.gps.xinmai.yunyeliankong.activity.SMSActivity;
import com.fw.gps.xinmai.yunyeliankong.activity.UserList;
import com.fw.gps.xinmai.yunyeliankong.activity.Web;
import com.fw.gps.xinmai.yunyeliankong.service.Alert;

import common.DeviceActionDialog;
import common.SessionStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DeviceListTest extends AppTest {

	private Main main;
	private DeviceList list;

	private void open() {
		main = login("demo", "123456");
		main.getTabHost().setCurrentTabByTag("list");
		list = (DeviceList) main.getCurrentActivity();
		// Waits until the second GetDeviceList is answered. The next 300 ms keep idling the main
		// looper so that anything the replies posted runs first.
		waitForCalls("GetDeviceList", 2);
		long end = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	private View row(int position) {
		ListView view = list.findViewById(R.id.listview);
		// A null convertView makes the adapter build a fresh row on each call. That row can be
		// inspected without layout, but it is not the view on screen.
		return view.getAdapter().getView(position, null, view);
	}

	private int rows() {
		return ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount();
	}

	private static String shown(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Joins the five tab labels so they can be compared in one go with tabs(all, moving, still,
	 * other).
	 */
	private String tabs() {
		return shown(list.getWindow().getDecorView(), R.id.carAllTab) + shown(list.getWindow().getDecorView(), R.id.status1Tab)
				+ shown(list.getWindow().getDecorView(), R.id.status2Tab) + shown(list.getWindow().getDecorView(), R.id.status3Tab)
				+ shown(list.getWindow().getDecorView(), R.id.fourthTab);
	}

	/**
	 * Each label is a status name followed by its count in parentheses, and the last tab always
	 * shows (0). Example: tabs(3, 1, 1, 1) is three devices with one in each status.
	 */
	private String tabs(int all, int moving, int still, int other) {
		return text(R.string.all) + "(" + all + ")" + text(R.string.status1) + "(" + moving + ")" + text(R.string.status2) + "("
				+ still + ")" + text(R.string.status3) + "(" + other + ")" + text(R.string.csqr) + "(0)";
	}

	private String sns() {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < rows(); i++) {
			// substring(12) keeps what follows the twelfth character, so 860000000001001 becomes
			// 001. A carNum shorter than twelve characters would throw.
			out.append(shown(row(i), R.id.carNum).substring(12)).append(' ');
		}
		return out.toString().trim();
	}

	private DeviceActionDialog actions(int position) {
		row(position).findViewById(R.id.monitoringButton).performClick();
		// The action button must open a dialog that becomes the latest one; otherwise the cast to
		// DeviceActionDialog fails.
		return (DeviceActionDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void listShowsRowsWithStatusAndTabCounts() {
		open();
		assertEquals("001 002 003", sns());
		View first = row(0);
		assertEquals("860000000001001", shown(first, R.id.carNum));
		assertEquals(text(R.string.status1Item), shown(first, R.id.status));
		// Markers are compared by the resource they were created from: yellow for the moving row,
		// red for the warning row.
		assertEquals(R.drawable.newyellow, shadowOf(((ImageView) first.findViewById(R.id.marker)).getDrawable()).getCreatedFromResId());
		assertEquals("Blue sedan", shown(first, R.id.description));
		assertEquals("2026-12-31", shown(first, R.id.simExpire));
		assertEquals("12", shown(first, R.id.phoneCount));
		assertEquals(text(R.string.noGPSSignal), shown(row(1), R.id.status));
		assertEquals(text(R.string.warn), shown(row(2), R.id.status));
		assertEquals(R.drawable.newred, shadowOf(((ImageView) row(2).findViewById(R.id.marker)).getDrawable()).getCreatedFromResId());
		assertEquals(tabs(3, 1, 1, 1), tabs());

		// Each status tab narrows the list to its single row, while the tab labels keep showing
		// the totals.
		list.findViewById(R.id.status2Tab).performClick();
		assertEquals("003", sns());
		list.findViewById(R.id.status3Tab).performClick();
		assertEquals("002", sns());
		list.findViewById(R.id.status1Tab).performClick();
		assertEquals("001", sns());
		assertEquals(tabs(3, 1, 1, 1), tabs());
	}

	@Test
	public void searchFiltersBySnCarNumberOrDescriptionWithinTheTab() {
		open();
		EditText search = list.findViewById(R.id.searchBox);
		// Search ignores case and matches sn, car number or description. The tab counts follow the
		// search, so only one moving device is counted here.
		search.setText("SEDAN");
		assertEquals("001", sns());
		assertEquals(tabs(1, 1, 0, 0), tabs());
		search.setText("b10003");
		assertEquals("003", sns());
		search.setText("0001002");
		assertEquals("002", sns());
		// A text all three devices match brings back the full counts. A tab chosen afterwards
		// still filters, and clearing the search keeps that tab's filter.
		search.setText("粤B1000");
		assertEquals(tabs(3, 1, 1, 1), tabs());
		list.findViewById(R.id.status2Tab).performClick();
		assertEquals("003", sns());
		search.setText("");
		assertEquals("003", sns());
	}

	@Test
	public void tappingARowSelectsTheDeviceAndHomeShowsIt() {
		open();
		// Tapping row 2 stores its id, name, model and authorization in SessionStore.
		row(1).performClick();
		SessionStore session = SessionStore.getInstance(list);
		assertEquals(1002, session.getDeviceId());
		assertEquals("DemoCar2", session.getDeviceName());
		assertEquals(1105, session.getDeviceModel());
		assertEquals("1", session.getAuthorized());
		// The condition is already true, so this only runs one idle pass so that the row highlight
		// is applied.
		waitFor(() -> true);
		// The tapped row's status bar turns orange and the others turn white. Main then switches
		// to the home tab, which asks GetHome for that device.
		assertEquals(android.graphics.Color.rgb(255, 117, 0),
				((ColorDrawable) row(1).findViewById(R.id.statusBar).getBackground()).getColor());
		assertEquals(android.graphics.Color.WHITE, ((ColorDrawable) row(0).findViewById(R.id.statusBar).getBackground()).getColor());
		waitFor(() -> "home".equals(main.getTabHost().getCurrentTabTag()));
		Home home = (Home) main.getCurrentActivity();
		waitFor(() -> shown(home.getWindow().getDecorView(), R.id.deviceNameView).equals("DemoCar2"));
		assertEquals("1002", server.lastParams("GetHome").get("DeviceID"));
	}

	@Test
	public void rowActionsOpenTheirScreens() {
		open();
		// For the offline row 2, phone info and SMS are hidden while SIM status stays visible.
		DeviceActionDialog offline = actions(1);
		assertEquals(View.GONE, offline.phoneInfoButton.getVisibility());
		assertEquals(View.GONE, offline.smsButton.getVisibility());
		assertEquals(View.VISIBLE, offline.simStatusButton.getVisibility());
		offline.dismiss();

		DeviceActionDialog dialog = actions(0);
		assertEquals(View.VISIBLE, dialog.phoneInfoButton.getVisibility());
		assertEquals(View.VISIBLE, dialog.smsButton.getVisibility());
		dialog.deviceInfoButton.performClick();
		// nextScreen does not wait, so each click's screen must already be queued when it is
		// called.
		assertEquals(DeviceInfo.class.getName(), nextScreen(list).getComponent().getClassName());
		actions(0).phoneInfoButton.performClick();
		Intent phone = nextScreen(list);
		assertEquals(PhoneInfo.class.getName(), phone.getComponent().getClassName());
		assertEquals("0", phone.getStringExtra("loginType"));
		assertEquals("1", phone.getStringExtra("isme"));
		actions(0).smsButton.performClick();
		assertEquals(SMSActivity.class.getName(), nextScreen(list).getComponent().getClassName());
		// Opening SMS from the dialog stores SmsMode 1 in the session preferences.
		assertEquals(1, list.getSharedPreferences("session", 0).getInt("SmsMode", 0));

		actions(0).simStatusButton.performClick();
		// SIM status first needs a GetSimStatus reply, so this waits for the intent before
		// draining it.
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent web = nextScreen(list);
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		assertEquals("1001", server.lastParams("GetSimStatus").get("DeviceID"));
		// The URL carries the ICCID from the reply, shown here for device 1001.
		assertTrue(web.getStringExtra("url").startsWith("http://app.tracker.example/sim.aspx?iccid=89860000000000001001"));
	}

	@Test
	public void refreshButtonsAndBackToLogOut() throws Exception {
		open();
		// Changing the server's data and then tapping refresh makes the new description appear, so
		// refresh reloads from the server.
		server.device(1002).put("description", "Red van");
		list.findViewById(R.id.refreshButton).performClick();
		waitFor(() -> shown(row(1), R.id.description).equals("Red van"));
		list.findViewById(R.id.deviceListMouitorButton).performClick();
		assertEquals(Monitoring.class.getName(), nextScreen(list).getComponent().getClassName());
		list.findViewById(R.id.deviceListUserButton).performClick();
		assertEquals(UserList.class.getName(), nextScreen(list).getComponent().getClassName());

		// Back on the list asks to log out. Confirming clears the login and auto-login, stops the
		// Alert service and finishes both the list and Main.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = lastDialog();
		assertEquals(text(R.string.loginOut), shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Clicks and idles by hand, the same steps pressButton takes.
		shadowOf(Looper.getMainLooper()).idle();
		SessionStore session = SessionStore.getInstance(list);
		assertFalse(session.isLoggedIn());
		assertEquals(0, session.getAutoLogin());
		assertEquals(Alert.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(list.isFinishing());
		assertTrue(main.isFinishing());
	}
}
