package com.fw.gps.xinmai.yunyeliankong;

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
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.server.TrackerServer;

/**
 * What the job tests share: a fresh stand-in server per test, the app started at Login and
 * logged in as a user does, and waiting for replies that arrive on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final int PORT = Integer.getInteger("stub.port", 18080);

	protected TrackerServer server;

	@Before
	public void startServer() throws Exception {
		server = new TrackerServer(PORT, dataFile());
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The stand-in's data; a test class may give its own. */
	protected File dataFile() {
		return new File(System.getProperty("stub.data", "stubs/server/sample-data.json"));
	}

	/** Runs the main thread until the condition holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier condition) {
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
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the main thread's clock on, running the timers that fall due. */
	protected static void advance(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Waits until the server has answered the given number of calls to a method. */
	protected void waitForCalls(String method, int count) {
		waitFor(() -> server.calls().stream().filter(method::equals).count() >= count);
	}

	protected static Login startLogin() {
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
		return shadowOf(from).getNextStartedActivity();
	}

	/** Logs in through Login and opens the Main screen it starts, with its tabs. */
	protected Main login(String name, String password) {
		Login login = startLogin();
		submitLogin(login, name, password);
		Intent next = waitForStarted(login);
		assertNotNull(next.getComponent());
		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static AlertDialog lastDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static String text(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
