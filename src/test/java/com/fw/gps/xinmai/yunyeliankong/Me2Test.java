/*
 * Exercises the Me2 tab, which is opened through login and Main. It covers the shown device
 * details, car number edits, the update check, logout, back-to-exit, trial reset and links to
 * other screens. openMe waits until the phone count text is filled as a sign that the detail load
 * has finished; meTab does not wait. Server records and SessionStore carry across logins within a
 * test. restartServer swaps in changed server data on the same port, so the app keeps reaching it.
 */
package com.fw.gps.xinmai.yunyeliankong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.gps.xinmai.yunyeliankong.activity.*;
import com.fw.gps.xinmai.yunyeliankong.service.Alert;

import common.ApiRequest;
import common.SessionStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.server.TrackerServer;

public class Me2Test extends AppTest {

	/**
	 * Named aliases for the tab's view ids, used in place of the bare ids throughout the tests.
	 */
	private static final int CAR_NUM = R.id.id_7f080033, OWNER = R.id.id_7f080034, EDIT = R.id.id_7f08022a,
			DEVICE_HEADER = R.id.id_7f08022e, NAME_HEADER = R.id.id_7f080229, DEVICE_NAME = R.id.id_7f080359,
			SIM = R.id.id_7f08031a, SIM_FREE = R.id.id_7f080318, SIM_DATE = R.id.id_7f080319, PHONES = R.id.id_7f0802db,
			ALARM = R.id.id_7f08023b, DEVICE_SET = R.id.id_7f080232, TRIAL = R.id.id_7f08036a, VERSION = R.id.id_7f080239,
			UPDATE = R.id.id_7f08020b, LOGOUT = R.id.id_7f080233, DIAL = R.id.id_7f080209;

	/**
	 * Set by meTab so that tests can switch tabs and check whether Main is finishing.
	 */
	private Main main;

	private Me2 meTab(String name, String password) {
		main = login(name, password);
		return (Me2) openTab(main, "me");
	}

	private Me2 openMe(String name, String password) {
		Me2 me = meTab(name, password);
		waitFor(() -> shown(me, PHONES).length() > 0);
		return me;
	}

	private static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent open(Activity a, int id) {
		a.findViewById(id).performClick();
		return waitForStarted(a);
	}

	private static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/**
	 * Depends on the edit dialog's view being a LinearLayout whose first child is the EditText.
	 */
	private void editCarNumber(Me2 me, String number) {
		me.findViewById(EDIT).performClick();
		AlertDialog dialog = lastDialog();
		((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(number);
		pressButton(lastDialog(), AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Confirms the logout dialog and expects Login to start. It returns the ExitAndroid parameters
	 * for the caller to check.
	 */
	private Map<String, String> logOut(Me2 me) {
		me.findViewById(LOGOUT).performClick();
		assertEquals(text(2131690259), shadowOf(lastDialog()).getMessage());
		pressButton(lastDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Login.class.getName(), screen(waitForStarted(me)));
		return server.lastParams("ExitAndroid");
	}

	/**
	 * Reads AppTest's data file fresh each time, so a test can change the object without touching
	 * the file.
	 */
	private JSONObject sample() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Writes the data to a temp file and starts a new TrackerServer on PORT in place of the old
	 * one. Later calls to server then see the new data.
	 */
	private void restartServer(JSONObject data) throws Exception {
		File file = File.createTempFile("me2-data", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		server.stop();
		server = new TrackerServer(PORT, file);
		server.start();
	}

	@Test
	public void meTabShowsDeviceDetailAndPollsStatus() {
		// A device login shows the device header, hides the name header and offers device
		// settings. It also starts status polling for device 1003.
		Me2 me = openMe("860000000001003", "333333");
		assertEquals("粤B10003", shown(me, CAR_NUM));
		assertEquals("860000000001003", shown(me, OWNER));
		assertEquals("2026-12-31", shown(me, SIM_DATE));
		assertEquals("10", shown(me, PHONES));
		assertEquals(text(2131690230), shown(me, SIM_FREE));
		assertEquals(View.VISIBLE, me.findViewById(DEVICE_HEADER).getVisibility());
		assertEquals(View.GONE, me.findViewById(NAME_HEADER).getVisibility());
		assertEquals(View.VISIBLE, me.findViewById(DEVICE_SET).getVisibility());
		waitForCalls("GetDeviceStatus", 1);
		assertEquals("1003", server.lastParams("GetDeviceStatus").get("DeviceID"));
	}

	@Test
	public void accountLoginShowsDeviceNameAndExpiredStatusLogsOut() throws Exception {
		// isSimFree "1" changes the SIM_FREE text, and an account login hides the device header,
		// the settings and the trial entry.
		server.device(1001).put("isSimFree", "1");
		Me2 me = openMe("demo", "123456");
		assertEquals("DemoCar1", shown(me, DEVICE_NAME));
		assertEquals(text(2131689887), shown(me, SIM_FREE));
		assertEquals(View.GONE, me.findViewById(DEVICE_HEADER).getVisibility());
		assertEquals(View.GONE, me.findViewById(DEVICE_SET).getVisibility());
		assertEquals(View.GONE, me.findViewById(TRIAL).getVisibility());
		assertEquals("1", open(me, R.id.id_7f080210).getStringExtra("isme"));
		// Leaving the tab and returning refreshes it. Once 1001 is expired, the refresh logs out,
		// finishes Main and opens Login.
		server.device(1001).put("expired", true);
		main.getTabHost().setCurrentTabByTag("list");
		main.getTabHost().setCurrentTabByTag("me");
		assertEquals(Login.class.getName(), screen(waitForStarted(me)));
		assertFalse(SessionStore.getInstance(me).isLoggedIn());
		assertTrue(main.isFinishing());
	}

	@Test
	public void carNumberIsSavedOrRefused() throws Exception {
		Me2 me = openMe("860000000001003", "333333");
		editCarNumber(me, "粤B77777");
		waitFor(() -> shown(me, CAR_NUM).equals("粤B77777"));
		assertEquals(text(2131690187), lastToast());
		// The edit sends the whole device record, each phone as "number-flag-flag". Third phone's
		// "-0-0" is an empty number with both flags off.
		Map<String, String> sent = server.lastParams("UpdateDevice");
		assertEquals("1003", sent.get("DeviceID"));
		assertEquals("Key model", sent.get("Desc"));
		assertEquals("13800000003-1-1", sent.get("PhoneCall1"));
		assertEquals("-0-0", sent.get("PhoneCall3"));
		assertEquals("0", sent.get("GlLBS"));
		assertEquals("粤B77777", server.device(1003).getString("carNum"));

		// Switching tabs reloads the detail. Waiting for the new SIM date confirms that the reload
		// happened before the next edit, which, with glLbs at "2", gets a different toast.
		server.device(1003).put("glLbs", "2").put("simExpire", "2027-01-31");
		main.getTabHost().setCurrentTabByTag("home");
		main.getTabHost().setCurrentTabByTag("me");
		waitFor(() -> shown(me, SIM_DATE).equals("2027-01-31"));
		editCarNumber(me, "粤B1");
		waitFor(() -> text(2131690188).equals(lastToast()));

		HashMap<String, Object> otherPhone = new HashMap<>();
		otherPhone.put("Name", "860000000001001");
		otherPhone.put("Pass", "111111");
		// A second LoginByAndroid, for device 1001, is sent straight through ApiRequest. Waiting
		// for it to reach the server comes before the edit that is then refused, leaving carNum
		// unchanged.
		new ApiRequest(me, 0, null, "LoginByAndroid").send(otherPhone);
		waitForCalls("LoginByAndroid", 2);
		editCarNumber(me, "粤B2");
		waitFor(() -> text(2131689692).equals(lastToast()));
		assertEquals("粤B77777", server.device(1003).getString("carNum"));
	}

	@Test
	public void updateCheckSaysLatestOrOpensTheDownload() throws Exception {
		Me2 me = openMe("demo", "123456");
		me.findViewById(UPDATE).performClick();
		// With equal versions only a toast appears, and the request carries the app's own version,
		// 1.0.0.
		waitFor(() -> text(2131690024).equals(lastToast()));
		assertEquals("1.0.0", server.lastParams("GetAPPVersion").get("APPVersion"));
		restartServer(sample().put("appVersion", "1.0.1"));
		Intent download = open(me, UPDATE);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://app.tracker.example/download/tracker.apk", download.getDataString());
	}

	@Test
	public void logOutSendsExitAndOpensLogin() {
		Me2 me = openMe("demo", "123456");
		// An account logout sends user 101 with TypeID 0, stops the Alert service and finishes
		// both Main and the tab. A device logout sends its device id, 1003.
		Map<String, String> sent = logOut(me);
		assertEquals("101", sent.get("ID"));
		assertEquals("0", sent.get("TypeID"));
		assertFalse(SessionStore.getInstance(me).isLoggedIn());
		assertTrue(main.isFinishing() && me.isFinishing());
		assertEquals(Alert.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals("1003", logOut(openMe("860000000001003", "333333")).get("ID"));
	}

	@Test
	public void backAsksToExitAndTurnsAutoLoginOff() {
		Me2 me = openMe("demo", "123456");
		// Confirming exit on back turns auto login off and ends the session without starting any
		// screen, unlike logout, which opens Login.
		SessionStore.getInstance(me).setAutoLogin(true);
		me.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(text(2131690258), shadowOf(lastDialog()).getMessage());
		pressButton(lastDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, SessionStore.getInstance(me).getAutoLogin());
		assertFalse(SessionStore.getInstance(me).isLoggedIn());
		assertTrue(main.isFinishing());
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		assertNull(shadowOf(me).peekNextStartedActivity());
	}

	@Test
	public void deviceSettingsOpenCarKeyWithTheSettings() {
		Me2 me = openMe("860000000001003", "333333");
		// CarKEY receives the device's settings as string extras.
		Intent carKey = open(me, DEVICE_SET);
		assertEquals(CarKEY.class.getName(), screen(carKey));
		assertEquals("1", carKey.getStringExtra("CABWAY"));
		assertEquals("0-0-1-0-0-0-0-0-0", carKey.getStringExtra("CABWAYN"));
		assertEquals("0", carKey.getStringExtra("CABSJ"));
	}

	@Test
	public void trialResetOnlyToastsForTheSharedTrialAndResetsOthers() throws Exception {
		// Adds a second account with user 104 on device 1005 to the restarted server's data.
		JSONObject data = sample();
		data.getJSONArray("accounts").put(new JSONObject().put("loginName", "demo2023").put("password", "2023pw")
				.put("userId", 104).put("loginType", 2).put("devices", new JSONArray().put(1005)));
		restartServer(data);
		Me2 me = openMe("体验账号", "987654321");
		assertEquals(View.GONE, me.findViewById(VERSION).getVisibility());
		// For the shared trial account, confirming the reset only shows a toast and the screen
		// stays open.
		me.findViewById(TRIAL).performClick();
		pressButton(lastDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(text(2131690129), lastToast());

		Me2 other = openMe("demo2023", "2023pw");
		// For any other account, confirming sends UpdateUserPass with its user id and old
		// password, then finishes that screen.
		other.findViewById(TRIAL).performClick();
		pressButton(lastDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(other::isFinishing);
		assertEquals("104", server.lastParams("UpdateUserPass").get("UserID"));
		assertEquals("2023pw", server.lastParams("UpdateUserPass").get("OldPass"));
		assertFalse(me.isFinishing());
	}

	@Test
	public void linksOpenTheirScreens() {
		Me2 me = openMe("860000000001003", "333333");
		// links and screens are matched by index. Each click is followed by a wait for its own
		// started intent before the next click.
		int[] links = {SIM, R.id.id_7f08023a, ALARM, R.id.id_7f080234, R.id.id_7f080211, R.id.id_7f080217,
				R.id.id_7f08008a, R.id.id_7f08022f, R.id.id_7f080212, R.id.id_7f080210, VERSION};
		Class<?>[] screens = {Web.class, Web.class, AlarmSet2.class, PhoneInfo.class, Password.class, Password.class,
				SMSActivity.class, UserInfo.class, MESsage.class, DeviceInfo.class, Version.class};
		Intent[] opened = new Intent[links.length];
		for (int i = 0; i < links.length; i++) {
			opened[i] = open(me, links[i]);
			assertEquals(screens[i].getName(), screen(opened[i]));
		}
		assertTrue(opened[0].getStringExtra("url").startsWith("http://app.tracker.example/sim.aspx?"));
		assertEquals("https://work.weixin.qq.com/kfid/YOUR_KF_ID", opened[1].getStringExtra("url"));
		// PhoneInfo opened from here gets isme "1". The two Password links differ only in their
		// title extra, "1" and "0".
		assertEquals("1", opened[3].getStringExtra("isme"));
		assertEquals("1", opened[4].getStringExtra("title"));
		assertEquals("0", opened[5].getStringExtra("title"));
		me.findViewById(DIAL).performClick();
		((LinearLayout) shadowOf(lastDialog()).getView()).getChildAt(0).performClick();
		Intent dial = waitForStarted(me);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());
	}

	@Test
	public void alarmSettingsWithoutAnAuthorisedDeviceAskToChooseOne() throws Exception {
		server.account("fleet").put("devices", new JSONArray());
		// Uses meTab because nothing here needs the detail load to finish.
		Me2 me = meTab("fleet", "fleet888");
		me.findViewById(ALARM).performClick();
		assertEquals(text(2131689831), shadowOf(lastDialog()).getMessage());
		pressButton(lastDialog(), AlertDialog.BUTTON_POSITIVE);
		// Confirming the alarm dialog switches to the list tab instead of opening AlarmSet2.
		waitFor(() -> "list".equals(main.getTabHost().getCurrentTabTag()));
		assertNull(shadowOf(me).peekNextStartedActivity());
	}
}
