/*
 * Robolectric tests that drive the alarm settings screen against the test server: each logs in,
 * opens the Me tab, and starts AlarmSet2 from the intent that the Me screen sends. The stored
 * switch string has ten dash-separated slots, then the start and end times after "#" signs: slots
 * 0 to 6 and 8 are checkboxes, slot seven is the interval and slot nine turns on the time window.
 * Each change must be written to the server and then read back with GetWarnSwitch, and a toast
 * confirms it.
 */
package com.fw.gps.xinmai.yunyeliankong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.gps.xinmai.yunyeliankong.activity.AlarmSet2;
import com.fw.gps.xinmai.yunyeliankong.activity.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AlarmSet2Test extends AppTest {

	/**
	 * Box i reads slot i, so box 7 shares slot seven with the interval.
	 */
	private static final int[] BOXES = {R.id.warnSwitch0, R.id.warnSwitch1, R.id.warnSwitch2, R.id.warnSwitch3,
			R.id.warnSwitch4, R.id.warnSwitch5, R.id.warnSwitch6, R.id.warnSwitch7, R.id.warnSwitch8};

	private Main main;

	private Activity meTab(String name, String password) {
		main = login(name, password);
		// "me" is the tag Main gives the Me tab.
		return openTab(main, "me");
	}

	private AlarmSet2 openAlarms(Activity me) {
		me.findViewById(R.id.id_7f08023b).performClick();
		// Built from the intent the Me screen started, so the screen receives the extras that the
		// real navigation passes.
		AlarmSet2 alarms = Robolectric.buildActivity(AlarmSet2.class, waitForStarted(me)).setup().get();
		// Pauses the tab activities hosted by Main, as happens when a new screen covers them.
		main.getLocalActivityManager().dispatchPause(false);
		// An empty interval label means the first read has not arrived yet.
		waitFor(() -> shown(alarms, R.id.alarmInterval).length() > 0);
		return alarms;
	}

	private static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static CheckBox box(Activity a, int i) {
		return (CheckBox) a.findViewById(BOXES[i]);
	}

	private String savedAfter(Runnable action) throws Exception {
		// Reads are counted before the action, so the wait below targets the reload that this
		// action causes, not an earlier one.
		int reads = (int) server.calls().stream().filter("GetWarnSwitch"::equals).count();
		action.run();
		waitForCalls("GetWarnSwitch", reads + 1);
		assertEquals(text(2131690187), lastToast());
		// Reads what the server stored rather than what the screen shows, so the check covers what
		// was actually sent.
		return server.device(1003).getString("warnSwitch");
	}

	private static List<String> intervalOptions(AlarmSet2 a) {
		a.findViewById(R.id.toUpdateInterval).performClick();
		// The last dialog is left open; a caller must close it or click one of its options.
		LinearLayout buttons = (LinearLayout) shadowOf(lastDialog()).getView();
		List<String> options = new ArrayList<>();
		for (int i = 0; i < buttons.getChildCount(); i++) {
			options.add(((TextView) buttons.getChildAt(i)).getText().toString());
		}
		return options;
	}

	private void chooseInterval(AlarmSet2 a, int label) {
		// The label must be one of the options; otherwise indexOf gives -1, getChildAt returns
		// null, and the click throws.
		int i = intervalOptions(a).indexOf(text(label));
		((LinearLayout) shadowOf(lastDialog()).getView()).getChildAt(i).performClick();
		waitFor(() -> shown(a, R.id.alarmInterval).equals(text(label)));
	}

	private void pickTime(AlarmSet2 a, int layout, int hour, int minute) {
		a.findViewById(layout).performClick();
		((TimePickerDialog) lastDialog()).updateTime(hour, minute);
		// The positive button confirms the picked time, which is then saved.
		pressButton(lastDialog(), AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void switchesShowTheStoredStringAndWriteItBack() throws Exception {
		AlarmSet2 a = openAlarms(meTab("860000000001003", "333333"));
		for (int i = 0; i < 9; i++) {
			// Slot seven holds "120", which is not "1", so box 7 is the only one unchecked.
			assertEquals("box " + i, i != 7, box(a, i).isChecked());
		}
		assertEquals(text(2131689635), shown(a, R.id.alarmInterval));
		assertEquals("08:00", shown(a, R.id.startTime));
		assertEquals("18:00", shown(a, R.id.endTime));
		// Slot nine is 0, so the time pickers stay hidden.
		assertEquals(View.GONE, a.findViewById(R.id.startTimeLayout).getVisibility());
		// Opening the screen only reads; nothing is written.
		assertFalse(server.calls().contains("SetWarnSwitch"));

		box(a, 0).performClick();
		// Turning box 0 off asks first; the negative button leaves it on and sends nothing.
		assertEquals(text(2131689642), shadowOf(lastDialog()).getMessage());
		pressButton(lastDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(box(a, 0).isChecked());
		assertFalse(server.calls().contains("SetWarnSwitch"));

		// Confirming writes 0 into slot 0 and leaves every other slot as read.
		assertEquals("0-1-1-1-1-1-1-120-1-0#08:00#18:00", savedAfter(() -> {
			box(a, 0).performClick();
			pressButton(lastDialog(), AlertDialog.BUTTON_POSITIVE);
		}));
		assertFalse(box(a, 0).isChecked());
		// Turning the box back on writes straight away, with no dialog.
		assertEquals("1-1-1-1-1-1-1-120-1-0#08:00#18:00", savedAfter(() -> box(a, 0).performClick()));
	}

	@Test
	public void storedStringIsReadAndWrittenByPositionWithAFallbackWhenEmpty() throws Exception {
		// Set before the login, so the screen's first read sees this string.
		server.device(1003).put("warnSwitch", "0-1-0-1-0-1-0-1-1-1#06:30#22:00");
		Activity me = meTab("860000000001003", "333333");
		AlarmSet2 a = openAlarms(me);
		boolean[] on = {false, true, false, true, false, true, false, true, true};
		for (int i = 0; i < 9; i++) {
			assertEquals("box " + i, on[i], box(a, i).isChecked());
		}
		// Slot nine is 1, so the window switch is on and the pickers show the stored times.
		assertTrue(((CheckBox) a.findViewById(R.id.timeWindowSwitch)).isChecked());
		assertEquals(View.VISIBLE, a.findViewById(R.id.startTimeLayout).getVisibility());
		assertEquals("06:30", shown(a, R.id.startTime));
		assertEquals("22:00", shown(a, R.id.endTime));
		// With "1" in slot seven, the interval shows label 2131689724.
		assertEquals(text(2131689724), shown(a, R.id.alarmInterval));
		// Only slot 0 changes; the rest, including "1" in slot seven, go back as they were read.
		assertEquals("1-1-0-1-0-1-0-1-1-1#06:30#22:00", savedAfter(() -> box(a, 0).performClick()));

		server.device(1003).put("warnSwitch", "");
		// With an empty stored string, reopening from the same Me screen falls back to every box
		// on.
		AlarmSet2 empty = openAlarms(me);
		for (int i = 0; i < 9; i++) {
			assertTrue("box " + i, box(empty, i).isChecked());
		}
	}

	@Test
	public void intervalChoiceIsSentInSlotSevenAndShownAfterReload() throws Exception {
		AlarmSet2 a = openAlarms(meTab("860000000001003", "333333"));
		assertEquals(Arrays.asList(text(2131689638), text(2131689635), text(2131689636), text(2131689637),
				text(2131689724)), intervalOptions(a));
		// intervalOptions leaves its dialog open, so it is closed before chooseInterval opens it
		// again.
		pressButton(lastDialog(), AlertDialog.BUTTON_NEGATIVE);
		chooseInterval(a, 2131689636);
		// Option 2131689636 writes 300 into slot seven; chooseInterval has already waited for the
		// label to change.
		assertEquals("1-1-1-1-1-1-1-300-1-0#08:00#18:00", server.device(1003).getString("warnSwitch"));
	}

	@Test
	public void intervalLabelsFollowTheValueAndTenMinutesIsFor1107Only() throws Exception {
		AlarmSet2 a = openAlarms(meTab("860000000001003", "333333"));
		chooseInterval(a, 2131689637);
		assertTrue(server.device(1003).getString("warnSwitch").contains("-600-"));
		chooseInterval(a, 2131689724);
		// Option 2131689724 writes 0 into slot seven.
		assertTrue(server.device(1003).getString("warnSwitch").contains("-0-1-0#"));

		AlarmSet2 other = openAlarms(meTab("demo", "123456"));
		// The demo login's list lacks option 2131689637, which the first login offers.
		assertEquals(Arrays.asList(text(2131689638), text(2131689635), text(2131689636), text(2131689724)),
				intervalOptions(other));
	}

	@Test
	public void timeWindowTurnsOnAndThePickersSendHoursAndMinutes() throws Exception {
		AlarmSet2 a = openAlarms(meTab("860000000001003", "333333"));
		// The switch writes 1 into slot nine and leaves both times unchanged.
		assertEquals("1-1-1-1-1-1-1-120-1-1#08:00#18:00",
				savedAfter(() -> a.findViewById(R.id.timeWindowSwitch).performClick()));
		waitFor(() -> a.findViewById(R.id.startTimeLayout).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.endTimeLayout).getVisibility());
		// The picked hour and minute are written zero-padded, so 7 and 5 become 07:05.
		assertEquals("1-1-1-1-1-1-1-120-1-1#07:05#18:00",
				savedAfter(() -> pickTime(a, R.id.startTimeLayout, 7, 5)));
		assertEquals("1-1-1-1-1-1-1-120-1-1#07:05#21:30",
				savedAfter(() -> pickTime(a, R.id.endTimeLayout, 21, 30)));
		assertEquals("07:05", shown(a, R.id.startTime));
	}
}
