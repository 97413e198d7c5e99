/*
 * Drives the Login screen under Robolectric against the stub tracker server from AppTest. The
 * tests check which screen each kind of login leads to and what it leaves in SessionStore. Most
 * tests call submit and then wait for the next started activity or dialog, because the login reply
 * is handled asynchronously. The server records every API call, so tests can assert the exact call
 * order and the parameters sent. SessionStore values written during one login, such as device id,
 * remembered password and LoginAuto, change what the next startLogin does within the same test.
 */
package com.fw.gps.xinmai.yunyeliankong;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fw.gps.util.Application;
import com.fw.gps.xinmai.yunyeliankong.activity.BindPhoneAct;
import com.fw.gps.xinmai.yunyeliankong.activity.Forgot;
import com.fw.gps.xinmai.yunyeliankong.activity.Login;
import com.fw.gps.xinmai.yunyeliankong.activity.Main;
import com.fw.gps.xinmai.yunyeliankong.activity.SMSActivity;

import common.SessionStore;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

	/**
	 * Opens a fresh Login and submits the form at once; the returned activity is the one whose
	 * started screens and dialogs the test then waits for.
	 */
	private static Login submit(String name, String password) {
		Login login = startLogin();
		submitLogin(login, name, password);
		return login;
	}

	/**
	 * Blocks until the login starts another activity and gives its class name, so callers compare
	 * it with X.class.getName().
	 */
	private static String next(Login login) {
		return waitForStarted(login).getComponent().getClassName();
	}

	private static EditText field(Login login, int id) {
		return (EditText) login.findViewById(id);
	}

	/**
	 * Polls until the newest dialog is showing with the declare_title title, so an older dialog
	 * still held by lastDialog is not mistaken for the declaration.
	 */
	private static AlertDialog declaration() {
		waitFor(() -> lastDialog() != null && lastDialog().isShowing()
				&& text(R.string.declare_title).equals(String.valueOf(shadowOf(lastDialog()).getTitle())));
		return lastDialog();
	}

	/**
	 * Restarts the stub server with its appVersion entry changed from "1.0.0", so the next login
	 * sees a newer or older server version.
	 */
	private void useVersion(String version) throws Exception {
		restartServerReplacing("\"appVersion\": \"1.0.0\"", "\"appVersion\": \"" + version + "\"");
	}

	@Test
	public void accountLoginGoesThroughTheWorkerThreadThenStraightToLoginByAndroid() {
		Login login = submit("fleet", "fleet888");
		assertEquals(Main.class.getName(), next(login));
		assertTrue(login.isFinishing());
		SessionStore s = SessionStore.getInstance(login);
		assertEquals("http://app.tracker.example/service.asmx", s.getServerUrl());
		// Exactly two calls are made: the login, then the device list for the user id that the
		// login returned (102). That list fills Application's device list, and its first entry,
		// 1004, becomes the current device.
		assertEquals(Arrays.asList("LoginByAndroid", "GetDeviceList"), server.calls());
		assertEquals("102", server.lastParams("GetDeviceList").get("ID"));
		assertEquals(2, s.getLoginType());
		assertEquals("fleet", s.getLoginName());
		assertEquals("fleet888", s.getLoginPassword());
		assertEquals(102, s.getUserId());
		assertEquals("Fleet Agent", s.getDisplayName());
		assertEquals("8:00", s.getTimeZone());
		assertEquals(2, Application.getDeviceList().length());
		assertEquals(1004, s.getDeviceId());
		assertEquals("FleetTruck1", s.getDeviceName());
		assertEquals("1", s.getAuthorized());

		// A device id already in the session survives the next login: it stays 1005 instead of
		// being reset to the first listed device. The second login again makes two calls, four in
		// all.
		s.setDeviceId(1005);
		assertEquals(Main.class.getName(), next(submit("fleet", "fleet888")));
		assertEquals(1005, s.getDeviceId());
		assertEquals(4, server.calls().size());
	}

	@Test
	public void deviceLoginFillsTheSessionAndAnUnboundDeviceOpensBindPhone() {
		Login login = submit("860000000001002", "222222");
		// Device 1002 is unbound, so the login asks bind_account_dtxt. Accepting opens
		// BindPhoneAct with the device ID and TypeID 1, and the session already holds the device
		// fields with user id 0.
		pressButton(waitForDialog(R.string.bind_account_dtxt), BUTTON_POSITIVE);
		SessionStore s = SessionStore.getInstance(login);
		assertEquals(1, s.getLoginType());
		assertEquals(1002, s.getDeviceId());
		assertEquals("DemoCar2", s.getDeviceName());
		assertEquals(1105, s.getDeviceModel());
		assertEquals("8:00", s.getTimeZone());
		assertEquals(0, s.getUserId());
		Intent bind = shadowOf((Activity) login).getNextStartedActivity();
		assertEquals(BindPhoneAct.class.getName(), bind.getComponent().getClassName());
		assertEquals(1002, bind.getIntExtra("ID", 0));
		assertEquals(1, bind.getIntExtra("TypeID", 0));
		assertTrue(login.isFinishing());
	}

	@Test
	public void boundDeviceGoesByPhoneCountUnlessAutoLogin() throws Exception {
		// With isBind removed from 1003's server record, the login goes straight to Main with no
		// prompt.
		server.device(1003).remove("isBind");
		assertEquals(Main.class.getName(), next(submit("860000000001003", "333333")));

		Login few = submit("860000000001005", "555555");
		// Device 1005 prompts noregister_tip_dec. The negative button opens SMSActivity and keeps
		// Login open; the positive button, on a second try, continues to Main.
		pressButton(waitForDialog(R.string.noregister_tip_dec), BUTTON_NEGATIVE);
		assertEquals(SMSActivity.class.getName(), next(few));
		assertFalse(few.isFinishing());
		few = submit("860000000001005", "555555");
		pressButton(waitForDialog(R.string.noregister_tip_dec), BUTTON_POSITIVE);
		assertEquals(Main.class.getName(), next(few));

		// With phoneCount at 0, device 1001 opens SMSActivity directly, with no prompt in between.
		server.device(1001).put("phoneCount", 0);
		Login none = submit("860000000001001", "111111");
		assertEquals(SMSActivity.class.getName(), next(none));
		assertFalse(none.isFinishing());

		// With LoginAuto set and 1005's credentials stored, a new Login signs in by itself and
		// reaches Main without the prompt that the same device showed above.
		SessionStore.getInstance(none).putBoolean("LoginAuto", true);
		SessionStore.getInstance(none).setLoginName("860000000001005");
		SessionStore.getInstance(none).setLoginPassword("555555");
		assertEquals(Main.class.getName(), next(startLogin()));
	}

	@Test
	public void checksSendNothingAndFailuresShowTheirToasts() throws Exception {
		Login login = startLogin();
		// Each empty field gets its own toast, checked in the order server, name, password.
		field(login, R.id.serverEditText).setText("");
		submitLogin(login, "demo", "123456");
		assertEquals(text(R.string.hint_login_error_server), lastToast());
		field(login, R.id.serverEditText).setText("app.tracker.example");
		submitLogin(login, "", "123456");
		assertEquals(text(R.string.hint_login_error_name), lastToast());
		submitLogin(login, "demo", "");
		assertEquals(text(R.string.hint_login_error_pass), lastToast());

		CheckBox agree = (CheckBox) login.findViewById(R.id.agreecheck);
		agree.setChecked(false);
		// The password is refilled because the previous submit emptied it, leaving the unchecked
		// agree box as the only failing check.
		field(login, R.id.passwordEditText).setText("123456");
		login.findViewById(R.id.loginbutton).performClick();
		pressButton(declaration(), BUTTON_POSITIVE);
		assertTrue(agree.isChecked());
		// Accepting the declaration ticks the box, and nothing at all has reached the server:
		// every check runs before a request.
		assertTrue(server.calls().isEmpty());

		// With the server stopped, the request fails and shows the commit error toast. The server
		// is restarted before the next step.
		server.stop();
		login.findViewById(R.id.loginbutton).performClick();
		waitFor(() -> text(R.string.hint_login_error_commit).equals(lastToast()));
		server.start();

		// A wrong password gets login_fail, starts no screen and makes only the login call.
		submitLogin(login, "demo", "wrong");
		waitFor(() -> text(R.string.login_fail).equals(lastToast()));
		assertNull(shadowOf((Activity) login).getNextStartedActivity());
		assertEquals(Arrays.asList("LoginByAndroid"), server.calls());
	}

	@Test
	public void newVersionPromptUpdateOpensTheUrlAndLaterContinues() throws Exception {
		useVersion("1.1.0");
		Login login = submit("demo", "123456");
		AlertDialog prompt = waitForDialog(R.string.new_ver_found_info);
		// In the new-version prompt, the negative button is Update and the positive button is
		// Later.
		assertEquals(text(R.string.new_ver_found_action_update), prompt.getButton(BUTTON_NEGATIVE).getText().toString());
		assertEquals(text(R.string.new_ver_found_action_later), prompt.getButton(BUTTON_POSITIVE).getText().toString());
		// Update opens the download URL with ACTION_VIEW, and the login goes no further, since no
		// device list is fetched.
		pressButton(prompt, BUTTON_NEGATIVE);
		Intent view = shadowOf((Activity) login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://app.tracker.example/download/tracker.apk", view.getDataString());
		assertFalse(server.calls().contains("GetDeviceList"));

		// Later continues the account login to Main with device 1001. A device login gets the same
		// prompt.
		login = submit("demo", "123456");
		pressButton(waitForDialog(R.string.new_ver_found_info), BUTTON_POSITIVE);
		assertEquals(Main.class.getName(), next(login));
		assertEquals(1001, SessionStore.getInstance(login).getDeviceId());

		login = submit("860000000001003", "333333");
		pressButton(waitForDialog(R.string.new_ver_found_info), BUTTON_POSITIVE);
		assertEquals(Main.class.getName(), next(login));
	}

	@Test
	public void versionIsComparedPartByPart() throws Exception {
		// Only the first two entries are newer than the server's default "1.0.0". "0.9.9" does not
		// prompt because its first part is lower, even though its later parts are larger.
		String[] versions = { "2.0.0", "1.0.1", "1.0.0", "0.9.9" };
		for (int i = 0; i < versions.length; i++) {
			useVersion(versions[i]);
			Login login = submit("demo", "123456");
			// Waits for whichever comes first, a started screen or the version dialog. prompted is
			// then true only when no screen was started.
			waitFor(() -> shadowOf((Activity) login).peekNextStartedActivity() != null || lastDialog() != null
					&& lastDialog().isShowing() && text(R.string.new_ver_found_info)
							.equals(String.valueOf(shadowOf(lastDialog()).getMessage())));
			boolean prompted = shadowOf((Activity) login).getNextStartedActivity() == null;
			assertEquals(versions[i], i < 2, prompted);
			if (prompted) {
				// The dialog is dismissed so that the next round's wait does not see this one
				// still showing.
				lastDialog().dismiss();
			}
		}
	}

	@Test
	public void rememberedPasswordFillsTheFormAndAutoLoginStartsByItself() {
		Login login = startLogin();
		((CheckBox) login.findViewById(R.id.rememberpasscheck)).setChecked(true);
		submitLogin(login, "demo", "123456");
		assertEquals(Main.class.getName(), next(login));

		login = startLogin();
		assertEquals("demo", field(login, R.id.userEditText).getText().toString());
		assertEquals("123456", field(login, R.id.passwordEditText).getText().toString());
		CheckBox show = (CheckBox) login.findViewById(R.id.showPassword);
		// The showPassword box switches the field between plain text and masked text.
		show.setChecked(true);
		assertTrue(field(login, R.id.passwordEditText).getTransformationMethod() instanceof HideReturnsTransformationMethod);
		show.setChecked(false);
		assertTrue(field(login, R.id.passwordEditText).getTransformationMethod() instanceof PasswordTransformationMethod);

		// With LoginAuto set, a new Login signs in by itself using the stored name.
		SessionStore.getInstance(login).putBoolean("LoginAuto", true);
		assertEquals(Main.class.getName(), next(startLogin()));
		assertEquals("demo", server.lastParams("LoginByAndroid").get("Name"));
	}

	@Test
	public void demoButtonForgotLinkAndExitDialog() {
		Locale locale = Locale.getDefault();
		// The demo button is visible under the China locale (asserted below). The finally block
		// restores the default locale for other tests.
		Locale.setDefault(Locale.CHINA);
		try {
			Login login = startLogin();
			pressButton(declaration(), BUTTON_POSITIVE);
			assertEquals(View.VISIBLE, login.findViewById(R.id.demo).getVisibility());
			((CheckBox) login.findViewById(R.id.agreecheck)).setChecked(true);
			login.findViewById(R.id.demo).performClick();
			assertEquals("体验账号", field(login, R.id.userEditText).getText().toString());
			assertEquals(Main.class.getName(), next(login));
			// The demo button fills a fixed name and sends a fixed password, so no typed
			// credentials are used.
			assertEquals("987654321", server.lastParams("LoginByAndroid").get("Pass"));
			assertTrue(SessionStore.getInstance(login).isLoggedIn());

			login = startLogin();
			login.findViewById(R.id.forgotpass).performClick();
			Intent forgot = shadowOf((Activity) login).getNextStartedActivity();
			assertEquals(Forgot.class.getName(), forgot.getComponent().getClassName());
			// The Forgot screen is built so that the sign-out below can be seen finishing it too.
			Forgot screen = Robolectric.buildActivity(Forgot.class, forgot).setup().get();
			login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Back on Login asks alert_for_signout. Confirming logs out and finishes both Login
			// and the open Forgot screen.
			pressButton(waitForDialog(R.string.alert_for_signout), BUTTON_POSITIVE);
			assertFalse(SessionStore.getInstance(login).isLoggedIn());
			assertTrue(login.isFinishing());
			assertTrue(screen.isFinishing());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
