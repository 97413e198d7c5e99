/*
 * Gives each test its own TrackerServer on PORT, drives the app from Login into Main the way a
 * user would, and tears down what the test left running. Replies come back on request threads
 * named "ApiRequest-" plus the method and are handled on the Robolectric main looper. Because of
 * that, every wait here is a loop: check a condition, idle the main looper, sleep 5 ms, for up to
 * ten seconds. startServer snapshots the live threads before anything else runs, and stopServer
 * uses that snapshot to interrupt only threads created during the test. login records Main's
 * controller so that stopServer can end Main's lifecycle.
 */
package com.fw.gps.xinmai.yunyeliankong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fw.gps.xinmai.yunyeliankong.activity.Login;
import com.fw.gps.xinmai.yunyeliankong.activity.Main;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.TrackerServer;

/**
 * What the job tests share: a fresh stand-in server per test, the app started at Login and
 * logged in as a user does, and waiting for replies that arrive on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Read from the system property stub.port, with 18080 otherwise. Every server in a test binds
	 * this same port, including the one restartServerReplacing makes.
	 */
	protected static final int PORT = Integer.getInteger("stub.port", 18080);

	/**
	 * restartServerReplacing replaces this field, so subclasses must read it each time rather than
	 * keep an earlier reference.
	 */
	protected TrackerServer server;

	/**
	 * Only login sets this. It stays null in tests that never reach Main, and then stopServer
	 * skips the lifecycle teardown.
	 */
	private ActivityController<Main> mainController;

	/**
	 * Taken before the server starts, so the server's threads and the app's threads both count as
	 * new in stopServer. Threads that existed before the test are never touched.
	 */
	private Set<Thread> threadsBefore;

	@Before
	public void startServer() throws Exception {
		// Copied into a HashSet so the snapshot stays fixed as threads come and go, and the later
		// lookup compares by thread identity.
		threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
		server = new TrackerServer(PORT, dataFile());
		server.start();
	}

	/**
	 * Pauses the screens Main still shows and ends the app's threads this test started (refresh
	 * loops, countdowns, requests), so that none of them posts into the next test.
	 */
	@After
	public void stopServer() throws InterruptedException {
		if (mainController != null) {
			try {
				// Runs pause, stop and destroy in lifecycle order. A RuntimeException means the
				// test already ended Main, and it is ignored.
				mainController.pause().stop().destroy();
			} catch (RuntimeException alreadyGone) {
				// the test ended Main itself
			}
		}
		server.stop();
		// Each new thread whose stack shows app code is interrupted and joined for at most two
		// seconds. join returns even if the thread is still alive, so one stuck thread delays
		// teardown by two seconds but does not hang it.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (!threadsBefore.contains(thread.getKey()) && isAppThread(thread.getValue())) {
				thread.getKey().interrupt();
				thread.getKey().join(2000);
			}
		}
		// Runs whatever the ended threads posted to the main looper now, instead of letting it run
		// at the next test's first idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A thread running the app's code, other than a worker waiting in its own looper. */
	private static boolean isAppThread(StackTraceElement[] stack) {
		boolean app = false;
		for (StackTraceElement frame : stack) {
			// The method returns on the first Looper frame, so a stack that holds both app frames
			// and a Looper frame is false whatever order the frames are in.
			if (frame.getClassName().equals("android.os.Looper")) {
				return false;
			}
			// App code is recognised only by class-name prefix: the com.fw.gps. packages and the
			// common. package.
			app |= frame.getClassName().startsWith("com.fw.gps.") || frame.getClassName().startsWith("common.");
		}
		return app;
	}

	/** The stand-in's data; a test class may give its own. */
	protected File dataFile() {
		// The system property stub.data overrides the default path, which is relative to the test
		// run's working directory.
		return new File(System.getProperty("stub.data", "stubs/server/sample-data.json"));
	}

	/** Runs the main thread until the condition holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline uses wall-clock time. If the condition never holds, fail throws an
		// AssertionError, and that is what ends the loop.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One more idle after the condition turns true runs anything the same reply posted
		// alongside it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the server has answered the given number of calls to a method, and the app has
	 * handled the replies of those calls.
	 */
	protected void waitForCalls(String method, int count) {
		// Both parts are needed. The count shows the server answered, and the absence of a live
		// thread named ApiRequest-<method> shows the app has finished handling the reply. Example:
		// with count 3 and only two recorded calls, the wait goes on even if no request thread is
		// running.
		waitFor(() -> server.calls().stream().filter(method::equals).count() >= count
				&& Thread.getAllStackTraces().keySet().stream()
						.noneMatch(thread -> thread.getName().equals("ApiRequest-" + method)));
	}

	/** Waits the given real time, running the main thread meanwhile. */
	protected static void pause(long millis) {
		// Example: pause(300) keeps idling the main looper every 5 ms until 300 ms of real time
		// have passed. A pause longer than ten seconds fails through waitFor's limit.
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/**
	 * Waits for the given number of polls of a method after the first one counted, checking after
	 * each that the next is not sent before the main thread's clock has run on by the delay: the
	 * screen waits on its looper, not by blocking the main thread.
	 */
	protected void waitForPolls(String method, int before, int polls, long delay) {
		// Example with before 0, polls 3, delay 3000: wait for call 1, check after 300 ms that the
		// count is still 1, then move the looper clock 3 s. Repeat for call 2. Then wait for call
		// 3 and stop, with no clock move after the last poll.
		for (int i = 1; i <= polls; i++) {
			waitForCalls(method, before + i);
			if (i < polls) {
				// The looper clock does not advance during this real-time pause, so any poll
				// arriving now was not scheduled through the main looper's delay.
				pause(300);
				assertEquals(before + i, server.calls().stream().filter(method::equals).count());
				// Advances the main looper's clock by the delay, which lets a post delayed by that
				// amount run.
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(delay));
			}
		}
	}

	protected static Login startLogin() {
		// setup() takes Login through create, start, resume and visible, so the form's views exist
		// when the caller fills them.
		return Robolectric.buildActivity(Login.class).setup().get();
	}

	/** Fills the login form, agrees and clicks Login, as a user does. */
	protected static void submitLogin(Login login, String name, String password) {
		((EditText) login.findViewById(R.id.userEditText)).setText(name);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		((CheckBox) login.findViewById(R.id.agreecheck)).setChecked(true);
		login.findViewById(R.id.loginbutton).performClick();
	}

	/** Waits until the screen starts another one, and returns that intent. */
	protected static Intent waitForStarted(Activity from) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		// peek leaves the intent queued while waiting. get then removes it, so the next call sees
		// the intent after it.
		return shadowOf(from).getNextStartedActivity();
	}

	/** Like waitForStarted, past the intents with no component (the tabs' permission requests). */
	protected static Intent waitForScreen(Activity from) {
		Intent next = waitForStarted(from);
		// The recursion drops each intent without a component until one names a class. Every step
		// can wait up to ten seconds, so if no named intent ever comes the test fails.
		return next.getComponent() == null ? waitForScreen(from) : next;
	}

	/** The next screen started, past the permission requests; null if there is none. */
	protected static Intent nextScreen(Activity from) {
		Intent next;
		// Unlike waitForScreen, this never waits. It drains only intents already queued and
		// returns null once the queue is empty.
		do {
			next = shadowOf(from).getNextStartedActivity();
		} while (next != null && next.getComponent() == null);
		return next;
	}

	/** Shows one of Main's tabs and returns its screen, past what it starts on opening. */
	protected static Activity openTab(Main main, String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		Activity screen = main.getCurrentActivity();
		// The loop body is empty because each condition call removes one queued intent. The loop
		// drains everything the tab started on opening, so the test later sees only what it
		// triggers itself.
		while (shadowOf(screen).getNextStartedActivity() != null) {
		}
		return screen;
	}

	/** Logs in through Login and opens the Main screen it starts, with its tabs. */
	protected Main login(String name, String password) {
		Login login = startLogin();
		submitLogin(login, name, password);
		Intent next = waitForStarted(login);
		// The first intent Login starts must name a component. It is built into Main here because
		// Robolectric only records started intents and does not launch them.
		assertNotNull(next.getComponent());
		mainController = Robolectric.buildActivity(Main.class, next).setup();
		Main main = mainController.get();
		// Lets work the tabs posted during setup run before the caller inspects them.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static AlertDialog lastDialog() {
		// The most recent dialog may already be dismissed, so callers check isShowing themselves
		// where it matters.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Restarts the stand-in on its data with one piece of text replaced (e.g. appVersion). */
	protected void restartServerReplacing(String sample, String replacement) throws Exception {
		// The old server is stopped first because the new one binds the same PORT. The new data is
		// always read from dataFile(), never from an earlier temp file, so repeated calls do not
		// stack their replacements.
		server.stop();
		File file = File.createTempFile("stub-data", ".json");
		// The temp file is removed when the JVM exits, not when the test ends.
		file.deleteOnExit();
		// String.replace changes every occurrence. If sample is absent, the data is copied
		// unchanged and no error is raised.
		java.nio.file.Files.write(file.toPath(), new String(java.nio.file.Files.readAllBytes(dataFile().toPath()),
				"UTF-8").replace(sample, replacement).getBytes("UTF-8"));
		server = new TrackerServer(PORT, file);
		server.start();
	}

	/** Waits until a showing alert dialog has the given message, and returns it. */
	protected static AlertDialog waitForDialog(int messageId) {
		return waitForDialog(text(messageId));
	}

	protected static AlertDialog waitForDialog(String message) {
		// A one-element array lets the lambda hand the dialog out. It is never cleared, so once a
		// match is found the wait ends; if several showing dialogs match, the last one in
		// getShownDialogs is kept.
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog instanceof AlertDialog && dialog.isShowing()
						&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
					found[0] = (AlertDialog) dialog;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Clicks a dialog button and runs the click the dialog posts. */
	protected static void pressButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs what the click posted, such as the dialog's listener, before the test
		// continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(int id) {
		// Resolves the string from the application's own resources, so expected texts come from
		// the same resources the app shows.
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
