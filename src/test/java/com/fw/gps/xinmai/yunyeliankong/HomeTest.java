/*
 * Tests the Home dashboard tab against the stub server, whose fixture always carries an
 * announcement. open logs in, takes Home as Main's current activity and waits for the device name.
 * reload leaves the tab and returns, which makes Home load again at once. Replies can arrive out
 * of order, so helpers read related views within the same poll. Commands go through the confirm,
 * send and poll cycle, and the tests check the toast and the updated label.
 */
package com.fw.gps.xinmai.yunyeliankong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.gps.xinmai.yunyeliankong.activity.DeviceMessage;
import com.fw.gps.xinmai.yunyeliankong.activity.Home;
import com.fw.gps.xinmai.yunyeliankong.activity.Login;
import com.fw.gps.xinmai.yunyeliankong.activity.Main;
import com.fw.gps.xinmai.yunyeliankong.activity.Setting;
import com.fw.gps.xinmai.yunyeliankong.activity.Web;
import com.fw.gps.xinmai.yunyeliankong.service.Alert;

import common.SessionStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

	private Main main;
	private Home home;

	/**
	 * Gives every test here a fixture with an announcement, written to a temporary copy so the
	 * shared data file is not changed.
	 */
	@Override
	protected File dataFile() {
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(super.dataFile().toPath()), StandardCharsets.UTF_8));
			data.put("announcement", new JSONObject().put("time", "2025-06-01 09:00").put("title", "Hi")
					.put("url", "http://app.tracker.example/news"));
			File file = File.createTempFile("home", ".json");
			file.deleteOnExit();
			Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
			return file;
		} catch (Exception e) {
			// Checked IO and JSON errors are rethrown unchecked to fit the overridden signature.
			throw new RuntimeException(e);
		}
	}

	private void open() {
		main = login("demo", "123456");
		// Home is the tab shown right after login.
		home = (Home) main.getCurrentActivity();
		waitFor(() -> shown(R.id.deviceNameView).equals("DemoCar1"));
	}

	private String shown(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	/** Leaves the tab and comes back: Home pauses, resumes and loads at once; waits for that reply. */
	private void reload() {
		main.getTabHost().setCurrentTabByTag("list");
		// Counted before returning so the wait for one more call matches the load caused by this
		// return.
		long unread = server.calls().stream().filter("GetWarnUnreadNum"::equals).count();
		main.getTabHost().setCurrentTabByTag("home");
		waitForCalls("GetWarnUnreadNum", (int) unread + 1);
		// Gives the matching reply time to update the views after its call is logged.
		pause(300);
	}

	/**
	 * Waits until the dashboard shows the run time; returns the status and position texts shown
	 * with it, since an older reply may still arrive after.
	 */
	private String[] withRunTime(String runTime) {
		// Index 0 holds the status text and index 1 the position-type text.
		String[] seen = new String[2];
		waitFor(() -> {
			seen[0] = shown(R.id.statusView);
			seen[1] = shown(R.id.positionTypeView);
			return shown(R.id.runTimeView).equals(runTime);
		});
		return seen;
	}

	/**
	 * Two-line views show a label string above a value string.
	 */
	private String line(int a, int b) {
		return text(a) + "\n" + text(b);
	}

	private void command(int panel) {
		home.findViewById(panel).performClick();
		pressButton(lastDialog(), AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void dashboardFillsAndRefreshesEveryFiveSecondsWhileResumed() throws Exception {
		open();
		assertEquals("12.6 V", shown(R.id.voltageView));
		assertEquals("28", shown(R.id.gsmView));
		assertEquals("GPS\nSunny 26C", shown(R.id.positionTypeView));
		// The run time is built from the hour and minute strings, e.g. "1" hour "35" minute.
		assertEquals("1" + text(R.string.HOME_hour) + "35" + text(R.string.HOME_minute), shown(R.id.runTimeView));
		assertEquals(line(R.string.HOME_acc, R.string.HOME_acc_open), shown(R.id.accView));
		assertEquals(line(R.string.HOME_device_state, R.string.SYS_online_true), shown(R.id.statusView));
		assertEquals(line(R.string.HOME_power_set_off, R.string.HOME_power_off_false), shown(R.id.powerView));
		assertEquals(line(R.string.HOME_theft_alarmed, R.string.HOME_theft_alarming_false), shown(R.id.antiTheftView));
		assertEquals(text(R.string.HOME_startup), shown(R.id.ignitionView));
		assertEquals(text(R.string.HOME_theft_true), shown(R.id.fortifyView));
		assertEquals(text(R.string.HOME_lock), shown(R.id.sfView));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.unread_count).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.warn_layout).getVisibility());

		// Without a voltage in the reply the last shown 12.6 V stays.
		server.device(1001).remove("voltage");
		server.device(1001).put("gsm", "15").put("unreadWarn", 2).put("warnTxt", "Vibration alarm")
				.put("warnTime", "2025-06-01 08:10:00");
		// An unread warning shows the banner as "time text" and a badge with the count.
		waitFor(() -> shown(R.id.gsmView).equals("15"));
		waitFor(() -> shown(R.id.warnText).equals("2025-06-01 08:10:00 Vibration alarm"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.warn_layout).getVisibility());
		assertEquals("12.6 V", shown(R.id.voltageView));
		waitFor(() -> home.findViewById(R.id.unread_count).getVisibility() == View.VISIBLE);
		assertEquals("2", shown(R.id.unread_count));

		// On another tab Home is paused, so 5.5 s, longer than the 5 s period, passes with no new
		// gsm value shown.
		main.getTabHost().setCurrentTabByTag("list");
		server.device(1001).put("gsm", "9");
		pause(5500);
		assertEquals("15", shown(R.id.gsmView));
	}

	@Test
	public void statusRunTimeAndAnnouncementTextRules() throws Exception {
		// A blank announcement time still shows the banner, with the title repeated four times and
		// four spaces between.
		restartServerReplacing("\"time\":\"2025-06-01 09:00\"", "\"time\":\"\"");
		open();
		assertEquals(View.VISIBLE, home.findViewById(R.id.gonggao).getVisibility());
		assertEquals("Hi    Hi    Hi    Hi", shown(R.id.gonggao));

		server.device(1001).put("status", "2-Garage").put("runMinutes", 1441).put("gpsType", 0);
		reload();
		// 1441 minutes is 1 day, 0 hours, 1 minute. Status 2 shows engine off and gpsType 0 shows
		// LBS.
		String[] shown = withRunTime("1" + text(R.string.HOME_day) + "0" + text(R.string.HOME_hour) + "1"
				+ text(R.string.HOME_minute));
		assertEquals(line(R.string.HOME_device_state, R.string.SYS_engine_off), shown[0]);
		assertEquals("LBS\nSunny 26C", shown[1]);

		// Status 4 also shows engine off, and 45 minutes shows minutes only.
		server.device(1001).put("status", "4").put("runMinutes", 45);
		reload();
		assertEquals(line(R.string.HOME_device_state, R.string.SYS_engine_off),
				withRunTime("45" + text(R.string.HOME_minute))[0]);
	}

	@Test
	public void commandsConfirmSendPollAndShowTheNewState() throws Exception {
		open();
		// Columns: panel clicked, expected CommandType, view that changes, and its expected text.
		Object[][] steps = {{R.id.cutoil_layout, "CABDKYD", R.id.ignitionView, R.string.HOME_cut_oil},
				{R.id.restoreoil_layout, "CABHFYD", R.id.ignitionView, R.string.HOME_startup},
				{R.id.fortify_layout, "CABKQJB", R.id.fortifyView, R.string.string_7f0f02d2},
				{R.id.disarm_layout, "CABGBJB", R.id.fortifyView, R.string.HOME_theft_true},
				{R.id.sf_layout, "CABSF", R.id.sfView, R.string.HOME_locked},
				{R.id.cf_layout, "CABCF", R.id.sfView, R.string.HOME_lock}};
		for (Object[] step : steps) {
			ShadowToast.reset();
			command((Integer) step[0]);
			waitFor(() -> text(R.string.SUCC_command_send).equals(lastToast()));
			assertEquals(step[1], server.lastParams("SendCommandByAPP").get("CommandType"));
			waitFor(() -> shown((Integer) step[2]).equals(text((Integer) step[3])));
		}

		// With no answer, four GetResponse polls are made before the timeout toast, and the lock
		// label stays unchanged.
		server.setAnswering(1001, false);
		long polls = server.calls().stream().filter("GetResponse"::equals).count();
		command(R.id.sf_layout);
		waitForPolls("GetResponse", (int) polls, 4, 1000);
		waitFor(() -> text(R.string.ERR_get_response_timeout).equals(lastToast()));
		assertEquals(polls + 4, server.calls().stream().filter("GetResponse"::equals).count());
		assertEquals(text(R.string.HOME_lock), shown(R.id.sfView));

		// Repeating the pending command is refused, and so is a command to an offline device.
		command(R.id.sf_layout);
		waitFor(() -> text(R.string.WARN_command_exist).equals(lastToast()));
		server.device(1001).put("status", "0");
		command(R.id.cutoil_layout);
		waitFor(() -> text(R.string.WARN_device_offline).equals(lastToast()));

		assertNull(nextScreen(home));
		// Sent while Home is still showing; after the expiry toast the arm state and Main are left
		// as they were until Home is shown again.
		main.getTabHost().setCurrentTabByTag("list");
		server.setAnswering(1001, true);
		server.device(1001).put("status", "1").put("expired", true);
		command(R.id.fortify_layout);
		waitFor(() -> text(2131690030).equals(lastToast()));
		assertEquals("0", server.device(1001).getString("arm"));
		assertFalse(main.isFinishing());

		main.getTabHost().setCurrentTabByTag("home");
		// Coming back to Home with the device expired finishes Main and starts Login.
		waitFor(main::isFinishing);
		assertEquals(Login.class.getName(), nextScreen(home).getComponent().getClassName());
	}

	@Test
	public void withoutAuthorisedDeviceRefreshBlocksUntilOkSwitchesToList() throws Exception {
		server.account("demo").put("devices", new JSONArray());
		main = login("demo", "123456");
		home = (Home) main.getCurrentActivity();
		waitFor(() -> lastDialog() != null && lastDialog().isShowing());
		AlertDialog blocking = lastDialog();
		assertEquals(text(R.string.WARN_not_auth_device), shadowOf(blocking).getMessage().toString());
		// While the blocking dialog shows, panel and settings clicks do nothing: no new dialog and
		// no started screen.
		home.findViewById(R.id.cutoil_layout).performClick();
		home.findViewById(R.id.settingLayout).performClick();
		assertSame(blocking, lastDialog());
		assertNull(nextScreen(home));

		pressButton(blocking, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "list".equals(main.getTabHost().getCurrentTabTag()));
	}

	@Test
	public void linksFlingAndExit() throws Exception {
		open();
		SessionStore session = SessionStore.getInstance(home);
		home.findViewById(R.id.gonggao).performClick();
		Intent web = nextScreen(home);
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		assertEquals("http://app.tracker.example/news", web.getStringExtra("url"));
		// After the link has been opened, the next load hides the announcement.
		reload();
		assertEquals(View.GONE, home.findViewById(R.id.gonggao).getVisibility());

		home.findViewById(R.id.deviceButton).performClick();
		assertEquals(DeviceMessage.class.getName(), nextScreen(home).getComponent().getClassName());
		// Opening messages stores a yyyy/MM/dd HH:mm:ss stamp, which the next GetHome sends as
		// LastTime.
		String stamp = session.getLastTime();
		assertTrue(stamp.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		reload();
		assertEquals(stamp, server.lastParams("GetHome").get("LastTime"));
		home.findViewById(R.id.warnText).performClick();
		assertEquals(DeviceMessage.class.getName(), nextScreen(home).getComponent().getClassName());
		home.findViewById(R.id.settingLayout).performClick();
		assertEquals(Setting.class.getName(), nextScreen(home).getComponent().getClassName());

		ViewFlipper flipper = home.findViewById(R.id.view_flipper);
		long t = SystemClock.uptimeMillis();
		// A 300 px right-to-left swipe over 40 ms moves the flipper to its second child.
		home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		home.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 300, 0));
		home.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300, 0));
		assertEquals(1, flipper.getDisplayedChild());

		// Back asks to confirm the exit. Yes logs out, clears auto-login, stops the Alert service
		// and finishes both Home and Main.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(text(R.string.SYS_exit_conform), shadowOf(lastDialog()).getMessage().toString());
		pressButton(lastDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(session.isLoggedIn());
		assertEquals(0, session.getAutoLogin());
		assertEquals(Alert.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertTrue(main.isFinishing());
	}
}
