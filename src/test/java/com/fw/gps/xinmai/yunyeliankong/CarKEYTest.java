/*
 * Exercises CarKEY, the car-key settings screen. A device login sees it read-only. A user login
 * can use the lock switch, the key-number boxes and the way boxes, and each of these sends a
 * SendCommandByAPP command. After a command the screen polls GetResponse and then reloads settings
 * with GetDeviceSetInfo; answered() waits for both before returning the command's parameters.
 * checked() reads the ticked boxes back as decimal digits.
 */
package com.fw.gps.xinmai.yunyeliankong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fw.gps.xinmai.yunyeliankong.activity.CarKEY;
import com.fw.gps.xinmai.yunyeliankong.activity.Main;

import common.SessionStore;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CarKEYTest extends AppTest {

	/**
	 * Box ids in screen order. Index i is position i+1, both in checked() and in the
	 * dash-separated Paramter: KEYS[4] is position 5.
	 */
	private static final int[] KEYS = {R.id.keynum_box1, R.id.keynum_box2, R.id.keynum_box3, R.id.keynum_box4,
			R.id.keynum_box5, R.id.keynum_box6, R.id.keynum_box7, R.id.keynum_box8, R.id.keynum_box9};
	private static final int[] WAYS = {R.id.keyway_box1, R.id.keyway_box2, R.id.keyway_box3, R.id.keyway_box4,
			R.id.keyway_box5, R.id.keyway_box6};

	private Main main;

	private Activity meTab(String name, String password) {
		main = login(name, password);
		return openTab(main, "me");
	}

	private CarKEY open(Intent intent) {
		// Pauses Main's tab activities first, as when another screen covers Main, because CarKEY
		// is built directly instead of being started from Main.
		main.getLocalActivityManager().dispatchPause(false);
		return Robolectric.buildActivity(CarKEY.class, intent).setup().get();
	}

	private CarKEY openFromMe(String name, String password) {
		Activity me = meTab(name, password);
		me.findViewById(R.id.id_7f080232).performClick();
		// CarKEY gets exactly the intent Me started, extras included.
		return open(waitForStarted(me));
	}

	private CarKEY openDemoWith1003() {
		SessionStore session = SessionStore.getInstance(RuntimeEnvironment.getApplication());
		// The user and device are set before the demo login. Commands from this screen then carry
		// DeviceID 1003, as the switch test asserts.
		session.setUserId(101);
		session.setDeviceId(1003);
		return openFromMe("demo", "123456");
	}

	private static CheckBox box(Activity a, int id) {
		return (CheckBox) a.findViewById(id);
	}

	private static int checked(Activity a, int[] boxes) {
		int found = 0;
		for (int i = 0; i < boxes.length; i++) {
			// Each ticked box appends its 1-based position as a digit. Boxes 1 and 4 give 14, box
			// 5 alone gives 5, and no ticked box gives 0. With at most nine boxes, every position
			// is a single digit.
			found = box(a, boxes[i]).isChecked() ? found * 10 + i + 1 : found;
		}
		return found;
	}

	private int count(String method) {
		return (int) server.calls().stream().filter(method::equals).count();
	}

	private Map<String, String> answered(Runnable command) {
		// Counts are taken before the command, so the waits below are for one more poll and one
		// more reload than before, however many commands came earlier.
		int polls = count("GetResponse"), reloads = count("GetDeviceSetInfo");
		command.run();
		waitForCalls("GetResponse", polls + 1);
		waitForCalls("GetDeviceSetInfo", reloads + 1);
		return server.lastParams("SendCommandByAPP");
	}

	@Test
	public void deviceLoginSeesTheKeySettingsReadOnly() {
		CarKEY k = openFromMe("860000000001003", "333333");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.car_card_command),
				((TextView) k.findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.VISIBLE, k.findViewById(R.id.hint_text).getVisibility());
		assertTrue(box(k, R.id.alertlock_box).isChecked());
		assertFalse(box(k, R.id.alertlock_box).isEnabled());
		assertEquals(View.VISIBLE, k.findViewById(R.id.key_layout).getVisibility());
		assertEquals(View.GONE, k.findViewById(R.id.way_layout).getVisibility());
		// Only box 3 is ticked, and below every key box is disabled.
		assertEquals(3, checked(k, KEYS));
		for (int id : KEYS) {
			assertFalse(box(k, id).isEnabled());
		}
	}

	@Test
	public void switchAndKeyNumberCommandsAreSentPolledAndReloaded() throws Exception {
		CarKEY k = openDemoWith1003();
		CheckBox lock = box(k, R.id.alertlock_box);
		assertTrue(lock.isEnabled());
		assertEquals(View.GONE, k.findViewById(R.id.hint_text).getVisibility());

		Map<String, String> sent = answered(lock::performClick);
		assertEquals("1003", sent.get("DeviceID"));
		assertEquals("CABALERTLOCK", sent.get("CommandType"));
		// Clicking the ticked lock sends Paramter 0. After the reload the key layout is hidden and
		// the server's CABWAY is 0.
		assertEquals("0", sent.get("Paramter"));
		waitFor(() -> k.findViewById(R.id.key_layout).getVisibility() == View.GONE);
		assertEquals("0", server.device(1003).getString("CABWAY"));

		lock.performClick();
		// Ticking the lock again asks for confirmation first. Declining reloads the settings but
		// sends no command, and the switch ends up unticked.
		assertEquals(text(R.string.lock_alert_desc), shadowOf(lastDialog()).getMessage());
		int reloads = count("GetDeviceSetInfo"), sends = count("SendCommandByAPP");
		pressButton(lastDialog(), AlertDialog.BUTTON_NEGATIVE);
		waitForCalls("GetDeviceSetInfo", reloads + 1);
		waitFor(() -> !lock.isChecked());
		assertEquals(sends, count("SendCommandByAPP"));

		assertEquals("1", answered(() -> {
			lock.performClick();
			pressButton(lastDialog(), AlertDialog.BUTTON_POSITIVE);
		}).get("Paramter"));
		waitFor(() -> k.findViewById(R.id.key_layout).getVisibility() == View.VISIBLE);

		// Ticking box 5 sends a one-hot list of nine dash-separated values with 1 in fifth place.
		// After the reload, checked() reads 5.
		assertEquals("0-0-0-0-1-0-0-0-0", answered(box(k, KEYS[4])::performClick).get("Paramter"));
		assertEquals("CABKEYN", server.lastParams("SendCommandByAPP").get("CommandType"));
		waitFor(() -> checked(k, KEYS) == 5);
		assertEquals("0-0-0-0-1-0-0-0-0", server.device(1003).getString("CABWAYN"));
	}

	@Test
	public void wayPatternsAreShownAndSentOneHot() throws Exception {
		meTab("demo", "123456");
		// Settings arrive as extras. CABWAY 1 shows the way layout, and CABWAYN marks way 4, so
		// checked() reads 4.
		Intent settings = new Intent(RuntimeEnvironment.getApplication(), CarKEY.class).putExtra("CABWAY", "1")
				.putExtra("CABWAYN", "0-0-0-1-0-0").putExtra("CABSJ", "0");
		CarKEY k = open(settings);
		assertEquals(View.VISIBLE, k.findViewById(R.id.way_layout).getVisibility());
		assertEquals(View.GONE, k.findViewById(R.id.key_layout).getVisibility());
		assertEquals(4, checked(k, WAYS));

		// Choosing way 2 needs confirmation and sends 0-1-0-0-0-0. Clicking it again while it is
		// ticked sends all zeros with no dialog.
		assertEquals("0-1-0-0-0-0", answered(() -> {
			box(k, WAYS[1]).performClick();
			pressButton(lastDialog(), AlertDialog.BUTTON_POSITIVE);
		}).get("Paramter"));
		assertEquals("CABWAYN", server.lastParams("SendCommandByAPP").get("CommandType"));
		waitFor(() -> checked(k, WAYS) == 2);
		assertEquals("0-0-0-0-0-0", answered(box(k, WAYS[1])::performClick).get("Paramter"));
		waitFor(() -> checked(k, WAYS) == 0);

		// putExtra overwrites keys on the same intent. With CABWAY 0 the layout is hidden and no
		// way box is ticked, even though CABWAYN holds a 1.
		CarKEY off = open(settings.putExtra("CABWAY", "0").putExtra("CABWAYN", "0-0-0-1-0-0-0-0-0"));
		assertFalse(box(off, R.id.alertlock_box).isChecked());
		assertEquals(View.GONE, off.findViewById(R.id.way_layout).getVisibility());
		assertEquals(0, checked(off, WAYS));
	}

	@Test
	public void unansweredCommandIsPolledThreeTimesAndRefusalsShowTheirMessage() throws Exception {
		CarKEY k = openDemoWith1003();
		// The server stops answering for device 1003, so GetResponse never reports a result.
		server.setAnswering(1003, false);
		long sent = System.currentTimeMillis();
		box(k, KEYS[4]).performClick();
		waitForCalls("GetResponse", 1);
		// The first poll must arrive within 2.5 s of real time after the click.
		assertTrue(System.currentTimeMillis() - sent < 2500);
		waitFor(() -> text(R.string.un_active).equals(lastToast()));
		// No thread may both run CarKEY code and sit in a Looper, so the polls do not come from a
		// background looper of the screen's.
		assertFalse(Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
				.anyMatch(f -> f.getClassName().startsWith(CarKEY.class.getName()))
				&& Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("android.os.Looper"))));
		// Three polls, 3000 ms of main-looper time apart. Then the expiry toast shows and the key
		// boxes return to box 3.
		waitForPolls("GetResponse", 0, 3, 3000);
		waitFor(() -> text(R.string.command_has_expired).equals(lastToast()));
		waitFor(() -> checked(k, KEYS) == 3);
		assertEquals(3, count("GetResponse"));

		box(k, KEYS[4]).performClick();
		// A second click now only shows the waiting toast. With the device status set to 0, a lock
		// click shows the offline toast and the switch stays ticked, and neither action sends a
		// poll.
		waitFor(() -> text(R.string.waiting_for_active).equals(lastToast()));
		server.device(1003).put("status", "0");
		box(k, R.id.alertlock_box).performClick();
		waitFor(() -> text(R.string.device_is_offline).equals(lastToast()));
		waitFor(() -> box(k, R.id.alertlock_box).isChecked());
		assertEquals(3, count("GetResponse"));
	}
}
