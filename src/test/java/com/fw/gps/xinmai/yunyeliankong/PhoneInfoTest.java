/*
 * Tests PhoneInfo, reached from a device list row's action dialog. It loads a device's detail into
 * three phone entries with two flags each, plus car number, description and gl_lbs. Save stays
 * disabled until the form differs from what was last loaded. open builds the screen from the
 * intent that the list started, and waitLoaded waits for a total GetDeviceDetail count and for
 * progress dialogs to close before assertions read the form. Saving sends UpdateDevice with each
 * phone as "number-first-second", then reloads the detail.
 */
package com.fw.gps.xinmai.yunyeliankong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.yunyeliankong.activity.BindPhoneChange;
import com.fw.gps.xinmai.yunyeliankong.activity.DeviceList;
import com.fw.gps.xinmai.yunyeliankong.activity.Main;
import com.fw.gps.xinmai.yunyeliankong.activity.PhoneInfo;

import common.DeviceActionDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PhoneInfoTest extends AppTest {

	private Main main;
	private PhoneInfo screen;

	/** Logs in, opens the row's action dialog in the device list and its phone info, and waits for the load. */
	private void open(String name, String password, int row) {
		main = login(name, password);
		main.getTabHost().setCurrentTabByTag("list");
		DeviceList list = (DeviceList) main.getCurrentActivity();
		ListView rows = list.findViewById(R.id.listview);
		rows.getAdapter().getView(row, null, rows).findViewById(R.id.monitoringButton).performClick();
		((DeviceActionDialog) ShadowDialog.getLatestDialog()).phoneInfoButton.performClick();
		Intent intent;
		// Skips started intents that have no component until it reaches the one for PhoneInfo.
		do {
			intent = shadowOf(list).getNextStartedActivity();
		} while (intent.getComponent() == null);
		screen = Robolectric.buildActivity(PhoneInfo.class, intent).setup().get();
		// The count is a total for the test: two detail loads have happened by the time the screen
		// is up.
		waitLoaded(2);
	}

	/** Waits for the given number of loads and until their progress dialogs are gone. */
	private void waitLoaded(int loads) {
		waitForCalls("GetDeviceDetail", loads);
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	private String shown(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean checked(int id) {
		return ((CheckBox) screen.findViewById(id)).isChecked();
	}

	private boolean saveEnabled() {
		return screen.findViewById(R.id.save).isEnabled();
	}

	private void type(int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}

	@Test
	public void loadFillsPhonesFlagsAndDetails() throws Exception {
		// Third phone becomes an empty number with both flags set, which is read back below.
		server.device(1001).getJSONArray("phones").put(2, "-1-1");
		open("demo", "123456", 0);
		assertEquals("1001", server.lastParams("GetDeviceDetail").get("DeviceID"));
		// The first phone is shown as plain text, not an editable field.
		assertFalse(screen.findViewById(R.id.phone_1) instanceof EditText);
		assertEquals("13800000001", shown(R.id.phone_1));
		assertTrue(checked(R.id.phone1_first) && checked(R.id.phone1_second));
		assertEquals("13800000002", shown(R.id.phone_2));
		assertTrue(checked(R.id.phone2_first));
		assertFalse(checked(R.id.phone2_second));
		assertEquals("", shown(R.id.phone_3));
		assertTrue(checked(R.id.phone3_first) && checked(R.id.phone3_second));
		assertEquals("粤B10001", shown(R.id.car_num));
		assertEquals("Blue sedan", shown(R.id.desc));
		assertFalse(checked(R.id.gl_lbs));
		assertFalse(saveEnabled());
	}

	@Test
	public void saveSendsEntriesAndShowsTheReplyState() throws Exception {
		open("demo", "123456", 0);
		// Ten digits fail the format check, whether in phone 3 or phone 2.
		type(R.id.phone_3, "1391234567");
		assertTrue(saveEnabled());
		screen.findViewById(R.id.save).performClick();
		assertEquals(text(R.string.wrong_phone_num_format), lastToast());
		type(R.id.phone_3, "");
		type(R.id.phone_2, "1380000000");
		// The toast record is reset so that the same text can prove a second toast was shown.
		ShadowToast.reset();
		screen.findViewById(R.id.save).performClick();
		assertEquals(text(R.string.wrong_phone_num_format), lastToast());
		type(R.id.phone_2, "");
		type(R.id.phone_3, "13912345678");
		screen.findViewById(R.id.phone3_second).performClick();
		type(R.id.car_num, "粤B99999");
		screen.findViewById(R.id.save).performClick();
		waitFor(() -> text(R.string.already_rebind).equals(lastToast()));
		// Only one UpdateDevice call was made: the two failed format checks sent nothing. Emptied
		// phone 2 keeps its flags as "-1-0".
		assertEquals(1, server.calls().stream().filter("UpdateDevice"::equals).count());
		assertEquals("-1-0", server.lastParams("UpdateDevice").get("PhoneCall2"));
		assertEquals("13912345678-0-1", server.lastParams("UpdateDevice").get("PhoneCall3"));
		assertEquals("13800000001-1-1", server.lastParams("UpdateDevice").get("PhoneCall1"));
		assertEquals("粤B99999", server.device(1001).getString("carNum"));
		// The save triggers a third detail load, after which save is disabled again because the
		// form now matches the loaded entries.
		waitForCalls("GetDeviceDetail", 3);
		waitFor(() -> !saveEnabled());
		assertEquals("13912345678", shown(R.id.phone_3));

		// Once demo no longer has device 1001, saving gets no_permission.
		server.account("demo").put("devices", new JSONArray("[1002]"));
		screen.findViewById(R.id.phone2_first).performClick();
		screen.findViewById(R.id.save).performClick();
		waitFor(() -> text(R.string.no_permission).equals(lastToast()));
	}

	@Test
	public void saveStateFollowsTheDifferenceFromTheLoadedEntries() {
		open("demo", "123456", 0);
		type(R.id.phone_2, "13800000009");
		assertTrue(saveEnabled());
		// Typing the loaded value back, or toggling a flag twice, disables save again. Clearing a
		// phone enables it.
		type(R.id.phone_2, "13800000002");
		assertFalse(saveEnabled());
		screen.findViewById(R.id.phone2_second).performClick();
		assertTrue(saveEnabled());
		screen.findViewById(R.id.phone2_second).performClick();
		assertFalse(saveEnabled());
		screen.findViewById(R.id.clear_phone2).performClick();
		assertEquals("", shown(R.id.phone_2));
		assertTrue(saveEnabled());
	}

	@Test
	public void phoneOneShowsInfoForAccountsOfTypeZero() {
		open("demo", "123456", 0);
		screen.findViewById(R.id.bind_phone_1_layout).performClick();
		assertEquals(text(R.string.call_me_and_ref9), shadowOf(lastDialog()).getMessage().toString());
	}

	@Test
	public void phoneOneOffersRebindAndSetPassword() throws Exception {
		server.device(1004).put("expired", false); // else Home, showing it first, ends the session
		// Uses fleet's second row. Its phone 1 dialog hides the first two buttons and offers
		// rebind and set password.
		open("fleet", "fleet888", 1);
		assertEquals("13800000005", shown(R.id.phone_1));
		screen.findViewById(R.id.bind_phone_1_layout).performClick();
		DeviceActionDialog actions = (DeviceActionDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, actions.firstButton.getVisibility());
		assertEquals(View.GONE, actions.secondButton.getVisibility());
		assertEquals(text(R.string.rebind_phone), actions.thirdButton.getText().toString());
		assertEquals(text(R.string.set_password), actions.fourthButton.getText().toString());
		actions.thirdButton.performClick();
		assertEquals(text(R.string.rebind_message), shadowOf(lastDialog()).getMessage().toString());
		pressButton(lastDialog(), AlertDialog.BUTTON_POSITIVE);
		// Rebind, after confirmation, opens BindPhoneChange with bundleType "1"; set password
		// opens it with "0".
		Intent rebind = nextScreen(screen);
		assertEquals(BindPhoneChange.class.getName(), rebind.getComponent().getClassName());
		assertEquals("1", rebind.getStringExtra("bundleType"));

		screen.findViewById(R.id.bind_phone_1_layout).performClick();
		((DeviceActionDialog) ShadowDialog.getLatestDialog()).fourthButton.performClick();
		assertEquals("0", nextScreen(screen).getStringExtra("bundleType"));
	}

	@Test
	public void backAsksToSaveOrDiscardUnsavedChanges() {
		open("demo", "123456", 0);
		// With no changes, back finishes at once.
		screen.findViewById(R.id.back).performClick();
		assertTrue(screen.isFinishing());

		screen = Robolectric.buildActivity(PhoneInfo.class, screen.getIntent()).setup().get();
		// The rebuilt screen raises the total from two to four loads.
		waitLoaded(4);
		type(R.id.phone_3, "13912345678");
		screen.findViewById(R.id.back).performClick();
		AlertDialog ask = lastDialog();
		assertEquals(text(R.string.car_information_modified), shadowOf(ask).getMessage().toString());
		// Choosing save in the unsaved-changes prompt sends the update and keeps the screen open.
		pressButton(ask, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> text(R.string.already_rebind).equals(lastToast()));
		assertEquals("13912345678-0-0", server.lastParams("UpdateDevice").get("PhoneCall3"));
		assertFalse(screen.isFinishing());

		type(R.id.phone_3, "");
		screen.findViewById(R.id.back).performClick();
		// Choosing discard finishes without sending, so only the earlier UpdateDevice exists.
		pressButton(lastDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
		assertEquals(1, server.calls().stream().filter("UpdateDevice"::equals).count());
	}
}
