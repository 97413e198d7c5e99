/*
 * Covers binding a phone to a device that has none, and changing or removing the phone of a device
 * that has one. openBind logs device 1002 in, accepts the bind prompt and keeps the resulting
 * intent, so later calls in the same test build a new BindPhoneAct from it without logging in
 * again. openChange logs device 1001 into Main and goes through Me, PhoneInfo and the phone-1
 * action dialog to BindPhoneChange. Verification codes are read back with the server's lastCode,
 * and wrong() derives a code that cannot match, so each flow is checked first with a failing code
 * and then with a passing one.
 */
package com.fw.gps.xinmai.yunyeliankong;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.gps.xinmai.yunyeliankong.activity.BindPhoneAct;
import com.fw.gps.xinmai.yunyeliankong.activity.BindPhoneChange;
import com.fw.gps.xinmai.yunyeliankong.activity.Login;
import com.fw.gps.xinmai.yunyeliankong.activity.Main;
import com.fw.gps.xinmai.yunyeliankong.activity.Me2;
import com.fw.gps.xinmai.yunyeliankong.activity.PhoneInfo;
import com.fw.gps.xinmai.yunyeliankong.service.Alert;

import common.DeviceActionDialog;
import common.SessionStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class BindPhoneTest extends AppTest {

	private static final String PHONE = "13900000009";

	/**
	 * Cached on the test instance. JUnit creates a new instance for each test, so each test logs
	 * in at most once here.
	 */
	private Intent bindIntent;

	/**
	 * Set by openChange so the unbind test can check that Main finishes as well.
	 */
	private Main main;

	/** Logs the unbound device 1002 in and opens BindPhoneAct from the bind dialog's OK. */
	private BindPhoneAct openBind() {
		if (bindIntent == null) {
			Login login = startLogin();
			submitLogin(login, "860000000001002", "222222");
			// Login shows the bind-account dialog for this unbound device. Its OK makes Login
			// start BindPhoneAct, and that intent is taken from the queue instead of being
			// launched.
			pressButton(waitForDialog(R.string.bind_account_dtxt), BUTTON_POSITIVE);
			bindIntent = shadowOf((Activity) login).getNextStartedActivity();
		}
		// Builds a new activity on every call. Earlier instances stay alive, which the countdown
		// test relies on when it checks that both finish.
		return Robolectric.buildActivity(BindPhoneAct.class, bindIntent).setup().get();
	}

	private static void type(Activity screen, int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}

	/** Asks for a code for the phone and waits until the countdown starts. */
	private String askCode(Activity screen, String phone) {
		type(screen, R.id.bangding_etPhone, phone);
		screen.findViewById(R.id.bangding_btnGetCode).performClick();
		// The first wait confirms the server issued a code. The second confirms the app handled
		// the reply by disabling the button, which marks the start of the countdown.
		waitFor(() -> server.lastCode(phone) != null);
		waitFor(() -> !screen.findViewById(R.id.bangding_btnGetCode).isEnabled());
		return server.lastCode(phone);
	}

	private static String wrong(String code) {
		// Every code other than "000000" maps to "000000", and "000000" maps to "111111", so the
		// result never equals the real code.
		return code.equals("000000") ? "111111" : "000000";
	}

	private void bind(BindPhoneAct screen, String code, String password, String confirm) {
		type(screen, R.id.bangding_etCode, code);
		type(screen, R.id.bangding_newPassword, password);
		type(screen, R.id.bangding_newPasswordConfirm, confirm);
		screen.findViewById(R.id.bangding_btnBind).performClick();
	}

	@Test
	public void getCodeCountsDownWithTheButtonDisabled() {
		BindPhoneAct screen = openBind();
		Button get = screen.findViewById(R.id.bangding_btnGetCode);
		get.performClick();
		// An empty phone is rejected locally with a toast before any request, so no wait is
		// needed.
		assertEquals(text(R.string.banding_no_phone), lastToast());
		type(screen, R.id.bangding_etPhone, "12345");
		get.performClick();
		// A five-digit number goes to the server and fails there. The button stays enabled because
		// no countdown started.
		waitFor(() -> text(R.string.banding_getcode_fail).equals(lastToast()));
		assertTrue(get.isEnabled());

		askCode(screen, PHONE);
		assertEquals(text(R.string.banding_getcode_success), lastToast());
		String counting = text(R.string.banding_afterGet_getcode);
		// The countdown text is the prefix plus the seconds left. Both 59 and 58 are accepted
		// because a tick may already have passed before this check.
		assertTrue(get.getText().toString(), get.getText().toString().matches(counting + "(59|58)s"));
		// Reaching 58s shows that the countdown keeps moving while the test waits.
		waitFor(() -> get.getText().toString().equals(counting + "58s"));
		assertFalse(get.isEnabled());

		BindPhoneAct again = openBind();
		type(again, R.id.bangding_etPhone, PHONE);
		again.findViewById(R.id.bangding_btnGetCode).performClick();
		// A second screen asking for the same phone during the countdown gets the wait toast, and
		// its button also ends up disabled.
		waitFor(() -> text(R.string.banding_getcode_wait).equals(lastToast()));
		waitFor(() -> !again.findViewById(R.id.bangding_btnGetCode).isEnabled());
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pressButton(waitForDialog(R.string.exit_confirm), BUTTON_POSITIVE);
		// Confirming exit on the second screen finishes both instances, not only the one that
		// received Back.
		assertTrue(screen.isFinishing() && again.isFinishing());
	}

	@Test
	public void bindWithSmsSendsBindUserStoresThePasswordAndOpensLogin() throws Exception {
		BindPhoneAct screen = openBind();
		bind(screen, askCode(screen, PHONE), "abcd1234", "abcd1234");
		// The SMS-for-location question appears only after the local checks pass. Answering
		// positively sends SmsSwitch 1.
		pressButton(waitForDialog(R.string.SmsForLocation), BUTTON_POSITIVE);
		assertEquals(Login.class.getName(), waitForStarted(screen).getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertEquals("1", server.lastParams("BindUser").get("SmsSwitch"));
		assertEquals("1002", server.lastParams("BindUser").get("DeviceID"));
		assertEquals("1", server.device(1002).getString("isBind"));
		// The server stores a phone as the number followed by a dash and more text, so only that
		// prefix is compared.
		assertTrue(server.device(1002).getJSONArray("phones").getString(0).startsWith(PHONE + "-"));
		// The password set while binding replaces the one kept in SessionStore.
		assertEquals("abcd1234", SessionStore.getInstance(screen).getPassword());
	}

	@Test
	public void bindChecksCodeAndPasswordRulesBeforeAsking() {
		BindPhoneAct screen = openBind();
		type(screen, R.id.bangding_etPhone, PHONE);
		// The checks run in this order: empty code, then passwords of 7 and 17 characters (both
		// rejected for length), then a mismatched confirmation. A 16-character password passes.
		bind(screen, "", "abcd1234", "abcd1234");
		assertEquals(text(R.string.banding_no_checkcode), lastToast());
		bind(screen, "123456", "abcd123", "abcd123");
		assertEquals(text(R.string.login_pwdSetError), lastToast());
		bind(screen, "123456", "abcd1234abcd1234x", "abcd1234abcd1234x");
		assertEquals(text(R.string.login_pwdSetError), lastToast());
		bind(screen, "123456", "abcd1234", "abcd1235");
		assertEquals(text(R.string.register_inconformity_password), lastToast());
		// The latest dialog is not showing, so none of the rejected attempts opened the SMS
		// question.
		assertFalse(lastDialog().isShowing());
		bind(screen, "123456", "abcd1234abcd1234", "abcd1234abcd1234");
		waitForDialog(R.string.SmsForLocation);
		// indexOf below zero means BindUser is absent from the server's calls. No request is sent
		// while the SMS question is still unanswered.
		assertTrue(server.calls().indexOf("BindUser") < 0);
	}

	@Test
	public void ignoringSmsSendsSwitchZeroAndWrongOrExpiredCodesToast() throws Exception {
		BindPhoneAct screen = openBind();
		bind(screen, wrong(askCode(screen, PHONE)), "abcd1234", "abcd1234");
		// A negative answer still sends BindUser, with SmsSwitch 0. The wrong code then fails on
		// the server and shows the check-code toast.
		pressButton(waitForDialog(R.string.SmsForLocation), BUTTON_NEGATIVE);
		waitFor(() -> text(R.string.checkCode_error).equals(lastToast()));
		assertEquals("0", server.lastParams("BindUser").get("SmsSwitch"));

		// The text must match the data file exactly, or the replace changes nothing. A TTL of 0
		// makes every issued code expire at once.
		restartServerReplacing("\"codeTtlSeconds\": 300", "\"codeTtlSeconds\": 0");
		screen = openBind();
		String code = askCode(screen, PHONE);
		// The sleep ensures some time passes between issuing the zero-TTL code and checking it.
		Thread.sleep(5);
		bind(screen, code, "abcd1234", "abcd1234");
		pressButton(waitForDialog(R.string.SmsForLocation), BUTTON_NEGATIVE);
		waitFor(() -> text(R.string.banding_getcode_overtime).equals(lastToast()));
		// An expired code leaves the bind screen open.
		assertFalse(screen.isFinishing());
	}

	/** Logs device 1001 in, opens its phone info from Me and the phone-1 action dialog. */
	private BindPhoneChange openChange(boolean unbind) {
		main = login("860000000001001", "111111");
		main.getTabHost().setCurrentTabByTag("me");
		Me2 me = (Me2) main.getCurrentActivity();
		me.findViewById(2131231284).performClick();
		PhoneInfo info = Robolectric.buildActivity(PhoneInfo.class, waitForScreen(me)).setup().get();
		// The row is clicked only after the phone number in SessionStore is non-empty, since it
		// arrives after PhoneInfo opens.
		waitFor(() -> SessionStore.getInstance(info).getPhoneNumber().length() > 0);
		info.findViewById(R.id.bind_phone_1_layout).performClick();
		DeviceActionDialog actions = (DeviceActionDialog) ShadowDialog.getLatestDialog();
		// On phone 1's action dialog, the third button unbinds after the rebind confirmation, and
		// the fourth changes the number.
		if (unbind) {
			actions.thirdButton.performClick();
			pressButton(waitForDialog(R.string.rebind_message), BUTTON_POSITIVE);
		} else {
			actions.fourthButton.performClick();
		}
		return Robolectric.buildActivity(BindPhoneChange.class, waitForScreen(info)).setup().get();
	}

	private static String shown(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void submit(Activity screen, String code) {
		type(screen, R.id.bangding_etCode, code);
		screen.findViewById(R.id.bangding_btnBind).performClick();
	}

	@Test
	public void changePhoneVerifiesTheOldThenTheNewNumber() throws Exception {
		BindPhoneChange screen = openChange(false);
		assertEquals(text(R.string.change_phone), shown(screen, R.id.title));
		assertEquals("13800000001", shown(screen, R.id.change_phone_old_phone_number));
		screen.findViewById(R.id.bangding_btnGetCode).performClick();
		// No phone is typed for this code. It is sent to the old number the screen shows, and it
		// is read back for that number.
		waitForCalls("GetVerificationCode", 1);
		String code = server.lastCode("13800000001");
		submit(screen, wrong(code));
		waitFor(() -> text(R.string.checkcode_submit_failed).equals(lastToast()));
		submit(screen, code);
		// Once the old number is verified, the same screen switches to the new-number step: the
		// phone field appears and the old number is hidden.
		waitFor(() -> screen.findViewById(R.id.bangding_etPhone).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.change_phone_old_phone_number).getVisibility());
		assertEquals(text(R.string.old_phone_confirm_new_phone), shown(screen, R.id.change_phone_status_first));

		code = askCode(screen, PHONE);
		submit(screen, wrong(code));
		waitFor(() -> text(R.string.new_check_error).equals(lastToast()));
		submit(screen, code);
		waitFor(screen::isFinishing);
		assertEquals(PHONE, SessionStore.getInstance(screen).getPhoneNumber());
		// The logged-in device's password, 111111, is sent along with the new number.
		assertEquals("111111", server.lastParams("NewPhoneNumber").get("passWord"));
		assertTrue(server.device(1001).getJSONArray("phones").getString(0).startsWith(PHONE + "-"));
	}

	@Test
	public void unbindClearsThePhoneAndLogsOut() throws Exception {
		BindPhoneChange screen = openChange(true);
		assertEquals(text(R.string.unbind_phone), shown(screen, R.id.title));
		assertEquals(text(R.string.exit_alert), shown(screen, R.id.bangding_btnBind));
		screen.findViewById(R.id.bangding_btnGetCode).performClick();
		waitForCalls("GetVerificationCode", 1);
		String code = server.lastCode("13800000001");
		submit(screen, wrong(code));
		waitFor(() -> text(R.string.unbind_phone_fail).equals(lastToast()));
		assertFalse(screen.isFinishing());

		// The correct code unbinds the phone. The stored phone becomes the empty string, isBind on
		// the server becomes 0, the Alert service is stopped, Login is started, and both the
		// screen and Main finish.
		submit(screen, code);
		assertEquals(Login.class.getName(), waitForScreen(screen).getComponent().getClassName());
		assertEquals("", SessionStore.getInstance(screen).getPhoneNumber());
		assertEquals("0", server.device(1001).getString("isBind"));
		assertEquals(Alert.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing() && screen.isFinishing());
	}
}
