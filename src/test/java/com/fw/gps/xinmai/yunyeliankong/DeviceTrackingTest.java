/*
 * Tests the live-tracking tab against the stub TrackerServer from AppTest. Each test logs in,
 * opens the "tracking" tab, then changes the server's device record and polls the screen until the
 * change appears. The activity refreshes on its own countdown, and a reply may land late, so tests
 * wait on what is shown rather than on fixed delays. Helpers read view texts, label colours and
 * the map marker's drawable resource. Others count server calls by method name and feed GPS fixes
 * through Robolectric's location shadow.
 */
package com.fw.gps.xinmai.yunyeliankong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.fw.gps.xinmai.yunyeliankong.activity.DeviceHistory;
import com.fw.gps.xinmai.yunyeliankong.activity.DeviceMessage;
import com.fw.gps.xinmai.yunyeliankong.activity.DeviceTracking;
import com.fw.gps.xinmai.yunyeliankong.activity.Login;
import com.fw.gps.xinmai.yunyeliankong.activity.Main;
import com.fw.gps.xinmai.yunyeliankong.activity.PanoView;
import com.fw.gps.xinmai.yunyeliankong.activity.Setting;
import com.fw.gps.xinmai.yunyeliankong.activity.Web;

import common.ShareLinkDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import stub.server.TrackerServer;

public class DeviceTrackingTest extends AppTest {

	/**
	 * View ids passed to findViewById; the names are this test's labels for the views its
	 * assertions read.
	 */
	private static final int TITLE = 2131231585, SUMMARY = 2131231621, COUNTDOWN = 2131231640,
			DISTANCE_BOX = 2131231205, DISTANCE = 2131231604, FOLLOW = 2131230934, REFRESH = 2131230943,
			LBS = 2131230932, LBS_LABEL = 2131230791, SHARE = 2131230726, NAVIGATE = 2131230922;

	/**
	 * Kept from the login so tests can switch tabs and read the current tab tag.
	 */
	private Main main;

	/**
	 * Returns the tracking tab without waiting for any reply; tests that check the first load's
	 * dialogs (announcement, unread warnings, no device) use this directly.
	 */
	private DeviceTracking open(String name, String password) {
		main = login(name, password);
		return (DeviceTracking) openTab(main, "tracking");
	}

	/**
	 * Waits until the title holds an address, so later assertions start from a filled screen.
	 */
	private DeviceTracking tracked(String name, String password) {
		DeviceTracking t = open(name, password);
		waitFor(() -> title(t).startsWith("Address:"));
		return t;
	}

	private static String str(View v) {
		return ((TextView) v).getText().toString();
	}

	private static String title(DeviceTracking t) {
		return str(t.findViewById(TITLE));
	}

	private static String summary(DeviceTracking t) {
		return str(t.findViewById(SUMMARY));
	}

	private static int color(DeviceTracking t, int id) {
		return ((TextView) t.findViewById(id)).getCurrentTextColor();
	}

	/**
	 * The server's call log is cumulative for the whole test, so callers compare against a count
	 * taken earlier.
	 */
	private int count(String method) {
		return (int) server.calls().stream().filter(method::equals).count();
	}

	/** The marker icon shown with the summary refreshUntil returned. */
	private int shownIcon;

	/**
	 * Refreshes by hand until the summary holds the text, and returns it. The marker icon is read
	 * with it, since an older reply may still arrive after.
	 */
	private String refreshUntil(DeviceTracking t, String part) {
		// A manual refresh starts a fetch at once instead of waiting for the countdown.
		t.findViewById(REFRESH).performClick();
		// One-element array so the lambda can hand the last polled summary back out.
		String[] seen = new String[1];
		try {
			waitFor(() -> {
				seen[0] = summary(t);
				shownIcon = icon(t);
				return seen[0].contains(part);
			});
		} catch (AssertionError e) {
			// Re-reads the summary so a timeout fails with what was actually on screen rather than
			// a bare wait error.
			assertEquals(part, summary(t));
		}
		return seen[0];
	}

	/**
	 * Short names for the expected label colours in panel colour lists.
	 */
	private static final int W = Color.WHITE, B = Color.BLACK;

	/** Label colours of the oil, arm and lock pairs, then of the two single panels. */
	private static java.util.List<Integer> panelColors(DeviceTracking t) {
		// Assertions compare whole lists, so the order here fixes every expected list. For
		// example, with oil and arm "0" the first four are W, B, B, W; setting both to "1" flips
		// them to B, W, W, B.
		return Arrays.asList(color(t, 2131230781), color(t, 2131230782), color(t, 2131230787), color(t, 2131230786),
				color(t, 2131230778), color(t, 2131230790), color(t, 2131230780), color(t, 2131230777));
	}

	/**
	 * The map view must hold exactly one child, the marker image; its map position is read from
	 * its MapViewLayoutParams.
	 */
	private static ImageView marker(DeviceTracking t) {
		MapView map = t.findViewById(2131230879);
		assertEquals(1, map.getChildCount());
		return (ImageView) map.getChildAt(0);
	}

	private static int icon(DeviceTracking t) {
		// Compares icons through the shadow's source resource id, so tests can check against
		// R.drawable constants.
		return shadowOf(marker(t).getDrawable()).getCreatedFromResId();
	}

	private static BaiduMap map(DeviceTracking t) {
		return ((MapView) t.findViewById(2131230879)).getMap();
	}

	/**
	 * Number of fixes given in the current test, used to stamp each new fix later than the last.
	 */
	private int fixes;

	/** Gives the phone's location service a GPS fix, one scan span (10 s) after the last. */
	private void fix(DeviceTracking t, double lat, double lng) {
		ShadowLocationManager locations = shadowOf((LocationManager) t.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE));
		// The GPS provider is switched on before the fix is simulated.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(30);
		// The nth fix is stamped at 10·n seconds, e.g. the third at 30 s.
		location.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(10 * ++fixes));
		locations.simulateLocation(location);
		// Runs the main looper so listener callbacks and the UI updates they post finish before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm(String message) {
		pressButton(waitForDialog(message), AlertDialog.BUTTON_POSITIVE);
	}

	private static Intent started(DeviceTracking t) {
		// Each call takes the next started intent off the queue, or null when none is left.
		return shadowOf(t).getNextStartedActivity();
	}

	@Test
	public void liveTrackingShowsMarkerSummaryAddressAndPanels() throws Exception {
		DeviceTracking t = tracked("demo", "123456");
		// Coordinates are shown to four decimals: 22.543099 becomes 22.5431N and 114.057868
		// becomes 114.0579E.
		assertEquals("Address:Near 22.5431N, 114.0579E", title(t));
		assertEquals(new LatLng(22.543099, 114.057868),
				((MapViewLayoutParams) marker(t).getLayoutParams()).position);
		// A moving status with an east course selects the east-facing moving marker.
		assertEquals(R.drawable.marker_moving_e, icon(t));
		assertEquals(" \nIMEI:860000000001001 粤B10001 SIM:14400001001\n"
				+ "Positioning:GPS Satellites:Sunny 26C Signal:28 Voltage:12.6V\n"
				+ "Status:Moving  2025-06-01 08:30:00\n Speed:36.5Km/h  Direction:East\n"
				+ "Switches:ACC on,Vibration off,Oil off,Disarmed,Auto arm Off", summary(t));
		assertEquals(Arrays.asList(W, B, B, W, B, W, B, B), panelColors(t));

		// The countdown goes 1 s, then back to 3 s when a new cycle starts; exactly one more
		// GetTracking must arrive by then and none before 2 s.
		waitFor(() -> str(t.findViewById(COUNTDOWN)).equals("Refresh in 1 s"));
		int fetches = count("GetTracking");
		waitFor(() -> str(t.findViewById(COUNTDOWN)).equals("Refresh in 3 s"));
		waitForCalls("GetTracking", fetches + 1);
		waitFor(() -> str(t.findViewById(COUNTDOWN)).equals("Refresh in 2 s"));
		assertEquals(fetches + 1, count("GetTracking"));
		// The position is unchanged, so no second address lookup is made.
		assertEquals(1, count("GetAddressByLatlng"));
		// The view that shows the unread count in the unread-warnings test stays hidden here.
		assertEquals(View.INVISIBLE, t.findViewById(2131231353).getVisibility());

		// Moving the device triggers a second address lookup and moves the marker; turning oil and
		// arm on swaps the first four label colours.
		server.device(1001).put("lat", 22.6).put("oil", "1").put("arm", "1");
		waitFor(() -> title(t).equals("Address:Near 22.6000N, 114.0579E"));
		assertEquals(2, count("GetAddressByLatlng"));
		assertEquals(new LatLng(22.6, 114.057868),
				((MapViewLayoutParams) marker(t).getLayoutParams()).position);
		assertEquals(Arrays.asList(B, W, W, B, B, W, B, B), panelColors(t));

		waitFor(() -> str(t.findViewById(COUNTDOWN)).equals("Refresh in 2 s"));
		fetches = count("GetTracking");
		// A manual click resets the countdown to 3 s before its reply arrives.
		t.findViewById(REFRESH).performClick();
		waitFor(() -> true);
		assertEquals("Refresh in 3 s", str(t.findViewById(COUNTDOWN)));
		waitForCalls("GetTracking", fetches + 1);
		// The manual refresh also makes a third address lookup although the position has not
		// moved.
		waitForCalls("GetAddressByLatlng", 3);
	}

	@Test
	public void statusAndDurationTexts() throws Exception {
		DeviceTracking t = tracked("demo", "123456");
		server.device(1001).put("status", "3").put("offlineMinutes", 1505);
		// 1505 minutes is 1440 + 65, shown as 1d 1h 5min.
		refreshUntil(t, "Status:Offline  2025-06-01 08:30:00\nOffline:1d 1h 5min Speed");
		assertEquals(R.drawable.marker_status3, shownIcon);
		server.device(1001).put("offlineMinutes", 86400);
		// 86400 minutes is exactly 60 days and already gets the "more than 60 days" text.
		refreshUntil(t, "\nOffline for more than 60 days Speed");
		server.device(1001).put("offlineMinutes", 59);
		// Under an hour only minutes are shown.
		refreshUntil(t, "\nOffline:59min Speed");
		server.device(1001).put("status", "1").put("speed", 20);
		refreshUntil(t, "Status:Moving  2025-06-01 08:30:00\n Speed:20.0Km/h");
		server.device(1001).put("status", "2-Garage").put("speed", 0).put("stopMinutes", 45).put("idleMinutes", 65);
		// The parked time follows idleMinutes (65 → 1h 5min), not stopMinutes. The text after the
		// dash in the status is added after the status word.
		refreshUntil(t, "Status:Stopped Garage 2025-06-01 08:30:00\nParked:1h 5min \n Speed:0.0Km/h");
		assertEquals(R.drawable.marker_status2, shownIcon);
		server.device(1001).put("status", "4-Due").put("idleMinutes", 0);
		refreshUntil(t, "Status:Expired Due 2025-06-01 08:30:00\n Speed");
		assertEquals(R.drawable.marker_status4, shownIcon);
		server.device(1001).put("status", "7-Odd");
		// An unknown status code leaves the status word blank and falls back to marker_status0.
		refreshUntil(t, "Status: 2025");
		assertEquals(R.drawable.marker_status0, shownIcon);
	}

	@Test
	public void summaryShowsSourceAndSwitchStates() throws Exception {
		DeviceTracking t = tracked("demo", "123456");
		// gpsType indexes this array. Type 1 is skipped, and type 3 expects no source name.
		String[] sources = { "LBS", "GPS", "WIFI", "", "北斗", "GLONASS" };
		for (int type : new int[] { 0, 2, 3, 4, 5 }) {
			server.device(1001).put("gpsType", type);
			refreshUntil(t, "Positioning:" + sources[type] + " Satellites");
		}
		// Every switch is flipped from the first test's state: zd drives Vibration, lock drives
		// Armed and zdsf drives Auto arm.
		server.device(1001).put("acc", "0").put("zd", "1").put("oil", "1").put("lock", "1").put("zdsf", "1");
		refreshUntil(t, "Switches:ACC off,Vibration on,Oil on,Armed,Auto arm On");
	}

	@Test
	public void directionSectors() throws Exception {
		DeviceTracking t = tracked("demo", "123456");
		// The sector edges fall between 22 and 23 degrees and repeat every 45: 22 is still North,
		// 23 to 67 is Northeast, and 338 wraps back to North. Each sector also picks the matching
		// moving marker.
		Object[][] cases = { { 22, "North", R.drawable.marker_moving_n }, { 23, "Northeast", R.drawable.marker_moving_ne },
				{ 67, "Northeast", R.drawable.marker_moving_ne }, { 157, "Southeast", R.drawable.marker_moving_se },
				{ 203, "Southwest", R.drawable.marker_moving_sw }, { 293, "Northwest", R.drawable.marker_moving_nw },
				{ 338, "North", R.drawable.marker_moving_n }, { 270, "West", R.drawable.marker_moving_w } };
		for (Object[] c : cases) {
			server.device(1001).put("course", c[0]);
			refreshUntil(t, "Direction:" + c[1] + "\n");
			assertEquals("course " + c[0], c[2], shownIcon);
		}
	}

	@Test
	public void myPositionLineLocateAndLayers() throws Exception {
		DeviceTracking t = tracked("demo", "123456");
		BaiduMap map = map(t);
		assertTrue(map.isMyLocationEnabled());
		// FOLLOW toggles the device-to-phone line. The first click draws nothing without a fix,
		// and the second turns the line off again before the first fix.
		t.findViewById(FOLLOW).performClick();
		assertEquals(0, map.getOverlays().size());
		t.findViewById(FOLLOW).performClick();
		fix(t, 22.543099, 114.062868);
		assertEquals(114.062868, map.getLocationData().longitude, 0);
		assertEquals(22.543099, map.getLocationData().latitude, 0);
		assertEquals(View.VISIBLE, t.findViewById(DISTANCE_BOX).getVisibility());
		// About 0.005° of longitude at this latitude, roughly half a kilometre, is shown in whole
		// metres.
		assertEquals("Distance 513m", str(t.findViewById(DISTANCE)));

		t.findViewById(FOLLOW).performClick();
		fix(t, 22.55, 114.06);
		// With the line on, the new fix gives one polyline from the device position to the phone.
		assertEquals(1, map.getOverlays().size());
		assertEquals(Arrays.asList(new LatLng(22.543099, 114.057868), new LatLng(22.55, 114.06)),
				((PolylineOptions) map.getOverlays().get(0).getOptions()).getPoints());
		t.findViewById(FOLLOW).performClick();
		assertEquals(0, map.getOverlays().size());

		// The first button centres on the device and the second on the last phone fix. Both set
		// zoom 15, which is why zoom is moved to 8 in between.
		t.findViewById(2131230935).performClick();
		MapStatus status = map.getMapStatus();
		assertEquals(new LatLng(22.543099, 114.057868), status.target);
		assertEquals(15f, status.zoom, 0);
		map.setMapStatus(MapStatusUpdateFactory.zoomTo(8));
		t.findViewById(2131230936).performClick();
		assertEquals(new LatLng(22.55, 114.06), map.getMapStatus().target);
		assertEquals(15f, map.getMapStatus().zoom, 0);

		// Each layer button toggles, so a second press restores the normal map and turns traffic
		// off.
		t.findViewById(2131231000).performClick();
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
		t.findViewById(2131230998).performClick();
		assertTrue(map.isTrafficEnabled());
		t.findViewById(2131231000).performClick();
		t.findViewById(2131230998).performClick();
		assertEquals(BaiduMap.MAP_TYPE_NORMAL, map.getMapType());
		assertFalse(map.isTrafficEnabled());
	}

	@Test
	public void distanceLabelCases() throws Exception {
		DeviceTracking t = tracked("demo", "123456");
		// The box stays hidden until a phone fix exists.
		assertEquals(View.GONE, t.findViewById(DISTANCE_BOX).getVisibility());
		fix(t, 22.543099, 114.0675);
		// Under 1000 m the label is in metres; beyond that it is in whole kilometres.
		assertEquals("Distance 989m", str(t.findViewById(DISTANCE)));
		fix(t, 22.55, 114.05);
		assertEquals("Distance 1km", str(t.findViewById(DISTANCE)));
		fix(t, 22.543099, 114.0815);
		assertEquals("Distance 2km", str(t.findViewById(DISTANCE)));
		fix(t, 51.5, -0.12);
		assertEquals(View.GONE, t.findViewById(DISTANCE_BOX).getVisibility());
		fix(t, 22.543099, 114.0675);
		// Both the far fix and the fix at latitude zero leave the box hidden. The short-range fix
		// in between shows that the second hide is not left over from the first.
		fix(t, 0, 114.057868);
		assertEquals(View.GONE, t.findViewById(DISTANCE_BOX).getVisibility());
	}

	/**
	 * Columns: button id, expected CommandType, expected Paramter, device field the stub updates,
	 * its expected value, label whose colour changes, and that label's expected colour.
	 */
	private static final Object[][] PANELS = { { 2131230757, "CABDKYD", "", "oil", "1", 2131230781, B },
			{ 2131230758, "CABHFYD", "", "oil", "0", 2131230781, W }, { 2131230760, "CABKQJB", "", "arm", "1", 2131230787, W },
			{ 2131230759, "CABGBJB", "", "arm", "0", 2131230787, B }, { 2131231204, "CABSF", "", "lock", "1", 2131230778, W },
			{ 2131231212, "CABCF", "", "lock", "0", 2131230778, B }, { 2131230756, "CABXSDY", "0", "xsdy", "0", 2131230780, W },
			{ 2131230755, "CABYKQ", "0", "ykq", "0", 2131230777, W } };

	@Test
	public void panelCommandsAreConfirmedSentAndAnswered() throws Exception {
		DeviceTracking t = tracked("demo", "123456");
		for (Object[] p : PANELS) {
			int responses = count("GetResponse");
			// The click opens a confirm dialog. Its positive button sends SendCommandByAPP, and
			// the answer is fetched through GetResponse.
			t.findViewById((Integer) p[0]).performClick();
			pressButton(lastDialog(), AlertDialog.BUTTON_POSITIVE);
			waitForCalls("GetResponse", responses + 1);
			waitFor(() -> text(2131690205).equals(lastToast()));
			assertEquals(p[1], server.lastParams("SendCommandByAPP").get("CommandType"));
			assertEquals(p[2], server.lastParams("SendCommandByAPP").get("Paramter"));
			assertEquals("1001", server.lastParams("SendCommandByAPP").get("DeviceID"));
			assertEquals(p[4], server.device(1001).getString((String) p[3]));
			waitFor(() -> color(t, (Integer) p[5]) == (Integer) p[6]);
			// Clears toasts so the next iteration cannot match this one's toast.
			ShadowToast.reset();
		}
	}

	@Test
	public void commandCancelNoAnswerAndRefusals() throws Exception {
		DeviceTracking t = tracked("demo", "123456");
		t.findViewById(2131230757).performClick();
		// Cancelling sends nothing, which is why only one SendCommandByAPP is counted later.
		pressButton(lastDialog(), AlertDialog.BUTTON_NEGATIVE);
		server.setAnswering(1001, false);
		t.findViewById(2131230757).performClick();
		pressButton(lastDialog(), AlertDialog.BUTTON_POSITIVE);
		// With the device not answering, the app polls GetResponse four times and then gives up
		// with a toast, leaving oil unchanged.
		waitForPolls("GetResponse", 0, 4, 1000);
		waitFor(() -> text(2131689745).equals(lastToast()));
		assertEquals(4, count("GetResponse"));
		assertEquals(1, count("SendCommandByAPP"));
		assertEquals("0", server.device(1001).getString("oil"));

		// Repeating the command while the stub still holds the unanswered one gets the "already
		// waiting" refusal.
		t.findViewById(2131230757).performClick();
		pressButton(lastDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> text(2131689738).equals(lastToast()));
		assertTrue(lastToast(), lastToast().contains("already waiting"));
		// With the device offline (status "0") the command is refused before any poll, so the
		// GetResponse count stays at 4.
		server.device(1001).put("status", "0");
		t.findViewById(2131230758).performClick();
		pressButton(lastDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> text(2131689833).equals(lastToast()));
		assertEquals(4, count("GetResponse"));
	}

	/** Opens the share dialog, checks the terms in order, confirms and returns the Term sent. */
	private String share(DeviceTracking t, int... choices) {
		// The call count is taken before clicking so the wait below matches this share's save.
		int calls = count("SaveShareURL");
		t.findViewById(SHARE).performClick();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		for (int choice : choices) {
			dialog.findViewById(choice).performClick();
		}
		dialog.findViewById(2131230889).performClick();
		waitForCalls("SaveShareURL", calls + 1);
		return server.lastParams("SaveShareURL").get("Term");
	}

	@Test
	public void shareSendsLinkAndClearsLinks() throws Exception {
		DeviceTracking t = tracked("demo", "123456");
		// The chosen term is echoed as h=48 in the link passed to the share chooser.
		assertEquals("48", share(t, 2131231405));
		waitFor(() -> shadowOf(t).peekNextStartedActivity() != null);
		Intent chooser = started(t);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Track DemoCar1 live here: http://app.tracker.example/share.aspx?d=1001&h=48&k=1",
				send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(1, server.device(1001).getJSONArray("shareUrls").length());

		t.findViewById(SHARE).performClick();
		// This control in the share dialog opens the link list dialog; clearing calls
		// ClearShareURL and closes it.
		ShadowDialog.getLatestDialog().findViewById(2131231694).performClick();
		ShareLinkDialog links = (ShareLinkDialog) ShadowDialog.getLatestDialog();
		assertTrue(links.isShowing());
		links.clearButton.performClick();
		waitFor(() -> text(2131689822).equals(lastToast()));
		assertEquals("1001", server.lastParams("ClearShareURL").get("DeviceID"));
		assertFalse(links.isShowing());
	}

	@Test
	public void shareTermChoice() throws Exception {
		DeviceTracking t = tracked("demo", "123456");
		assertEquals("3", share(t, 2131231411));
		// The Term sent is a single value even when two choices are clicked.
		assertEquals("24", share(t, 2131231409, 2131231404));
		assertEquals("5", share(t, 2131231406, 2131231412));
		assertEquals("0", share(t));
		// Four saves are made but only three links are stored, so the save with Term "0" adds
		// none.
		assertEquals(3, server.device(1001).getJSONArray("shareUrls").length());
	}

	@Test
	public void lbsSwitchConfirmsOnAndSavesOff() throws Exception {
		// Set before login so the box starts checked.
		server.device(1001).put("glLbs", "1");
		DeviceTracking t = tracked("demo", "123456");
		TextView label = t.findViewById(LBS_LABEL);
		android.widget.CheckBox box = t.findViewById(LBS);
		waitFor(() -> box.isChecked());
		assertEquals(text(2131689936), str(label));

		// Unchecking saves at once with no dialog. The UpdateDevice request also resends the
		// device's phone, plate and description.
		box.performClick();
		waitForCalls("UpdateDevice", 1);
		assertEquals("0", server.device(1001).getString("glLbs"));
		assertEquals(text(2131689935), str(label));
		assertEquals("13800000001-1-1", server.lastParams("UpdateDevice").get("PhoneCall1"));
		assertEquals("粤B10001", server.lastParams("UpdateDevice").get("CarNum"));
		assertEquals("Blue sedan", server.lastParams("UpdateDevice").get("Desc"));

		// Checking switches the label at once, then asks for confirmation; cancelling unchecks,
		// restores the label and sends nothing.
		box.performClick();
		assertEquals(text(2131689936), str(label));
		pressButton(waitForDialog(text(2131689495)), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(box.isChecked());
		assertEquals(text(2131689935), str(label));
		assertEquals(1, count("UpdateDevice"));

		box.performClick();
		confirm(text(2131689495));
		waitForCalls("UpdateDevice", 2);
		assertEquals("1", server.device(1001).getString("glLbs"));
	}

	@Test
	public void announcementPopsUpOnceUntilRead() throws Exception {
		// Writes a copy of the fixture with an announcement added and restarts the server on the
		// same port, so the first load sees it.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8));
		data.put("announcement", new JSONObject().put("time", "2025-06-01 09:00").put("title", "Service notice")
				.put("url", "http://app.tracker.example/notice"));
		File file = File.createTempFile("tracking", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		server.stop();
		server = new TrackerServer(PORT, file);
		server.start();

		DeviceTracking t = open("demo", "123456");
		confirm("Service notice");
		Intent web = started(t);
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		assertEquals("http://app.tracker.example/notice", web.getStringExtra("url"));

		// Leaving and re-entering the tab fetches twice more but shows no new dialog, so a read
		// announcement does not pop up again.
		int shown = ShadowDialog.getShownDialogs().size(), warns = count("GetWarnUnreadNum");
		main.getTabHost().setCurrentTabByTag("home");
		main.getTabHost().setCurrentTabByTag("tracking");
		waitForCalls("GetWarnUnreadNum", warns + 2);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void announcementWithoutTimePopsUp() throws Exception {
		// Adds an announcement with only a title by editing the fixture text in front of its
		// appVersion key.
		restartServerReplacing("\"appVersion\"", "\"announcement\": {\"title\": \"Service notice\"}, \"appVersion\"");
		open("demo", "123456");
		confirm("Service notice");
	}

	@Test
	public void unreadWarningsShowBadgeAndOpenMessages() throws Exception {
		// This account's device has unread warnings; confirming the dialog opens DeviceMessage and
		// the badge shows 2.
		DeviceTracking t = open("DemoKey3", "333333");
		confirm(text(2131689832));
		assertEquals("2", str(t.findViewById(2131231353)));
		assertEquals(DeviceMessage.class.getName(), started(t).getComponent().getClassName());
	}

	@Test
	public void expiredDeviceLogsOutOnce() throws Exception {
		DeviceTracking t = tracked("demo", "123456");
		server.device(1001).put("expired", true);
		AlertDialog expired = waitForDialog(text(2131690092));
		waitForCalls("GetTracking", count("GetTracking") + 1);
		waitFor(() -> str(t.findViewById(COUNTDOWN)).equals("Refresh in 2 s"));
		// Only one expiry dialog is shown although another fetch ran after it appeared.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& text(2131690092).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
		pressButton(expired, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Login.class.getName(), started(t).getComponent().getClassName());
	}

	@Test
	public void withoutAuthorisedDeviceTheDialogSendsToTheList() throws Exception {
		// An empty device list makes the first load show a dialog whose confirmation switches to
		// the list tab.
		server.account("demo").put("devices", new JSONArray());
		open("demo", "123456");
		confirm(text(2131689831));
		waitFor(() -> "list".equals(main.getTabHost().getCurrentTabTag()));
	}

	@Test
	public void navigationMenuStreetViewAndBack() throws Exception {
		DeviceTracking t = open("demo", "123456");
		// NAVIGATE starts nothing before the device reply and before a phone fix.
		t.findViewById(NAVIGATE).performClick();
		assertNull(started(t));
		waitFor(() -> title(t).startsWith("Address:"));
		t.findViewById(NAVIGATE).performClick();
		assertNull(started(t));
		fix(t, 22.55, 114.06);
		t.findViewById(NAVIGATE).performClick();
		// Once both positions exist, a Baidu Map driving route is started from the phone to the
		// device's bd09 coordinates.
		Intent route = started(t);
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		assertEquals("baidumap://map/direction?origin=我的位置&destination=name:DemoCar1|latlng:22.543099,114.057868"
				+ "&coord_type=bd09&mode=driving", route.getData().toString());

		// This button shows a hidden view; the next three open Setting, DeviceHistory and
		// PanoView.
		t.findViewById(2131230724).performClick();
		assertEquals(View.VISIBLE, t.findViewById(2131231159).getVisibility());
		t.findViewById(2131230725).performClick();
		assertEquals(Setting.class.getName(), started(t).getComponent().getClassName());
		t.findViewById(2131230723).performClick();
		assertEquals(DeviceHistory.class.getName(), started(t).getComponent().getClassName());
		t.findViewById(2131230903).performClick();
		assertEquals(PanoView.class.getName(), started(t).getComponent().getClassName());

		// With activity checking on, intents that no installed activity handles fail, so the route
		// request now ends in a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		t.findViewById(NAVIGATE).performClick();
		assertEquals("要实现人车导航，请先安装百度地图", lastToast());
		t.findViewById(2131230919).performClick();
		assertTrue(t.isFinishing());
	}
}
