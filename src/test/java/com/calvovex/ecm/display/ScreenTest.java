package com.calvovex.ecm.display;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.Conference;
import com.calvovex.ecm.display.model.ConferenceRefresh;
import com.calvovex.ecm.service.Service;
import com.calvovex.ecm.service.action.AccountAction;
import com.calvovex.ecm.stubs.ConferenceServer;
import com.calvovex.ecm.stubs.DeviceApnProvider;
import com.calvovex.ecm.stubs.DeviceContactsProvider;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Screens driven as a user would, against the conference server stand-in (one per JVM sandbox)
 * and the device contacts and APN provider stand-ins (registered for each test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
	protected static ConferenceServer server;
	private static final AtomicInteger numbers = new AtomicInteger((int) (System.nanoTime() % 1000000));
	protected static final String PASSWORD = "123456";

	@Before
	public void startStandIns() {
		synchronized (ScreenTest.class) {
			if (server == null) {
				server = new ConferenceServer();
				System.setProperty("ecm.server", server.start());
			}
		}
		Robolectric.setupContentProvider(DeviceContactsProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(DeviceApnProvider.class, "telephony");
	}

	@After
	public void stopRefresh() {
		ConferenceRefresh.getService().terminate();
	}

	/** Empties the shared Conference: no members, nobody waiting, not started, no flags. */
	public static void resetConference() {
		Conference conf = Conference.getInstance();
		for (Conference.ConfMember m; (m = conf.getWait()) != null;) {
			conf.removeWait(m.getNumber());
		}
		conf.endConference();
		conf.clearConf();
		conf.setMute((byte) 0);
		conf.setLock((byte) 0);
		conf.setRecord((byte) 0);
	}

	/** A fresh mobile number, registered on the stand-in with PASSWORD. */
	protected static String newAccount() {
		String name = String.format("138%08d", numbers.incrementAndGet() % 100000000);
		server.addAccount(name, PASSWORD);
		return name;
	}

	/** Logs the Account singleton in through the client's own login call. */
	protected static Account loginAs(String name) {
		Account acc = Account.getInstance();
		acc.setAccountId(name);
		acc.setPassword(PASSWORD);
		Account.setSessionValid(true);
		String code = new AccountAction().login(acc);
		if (!"0".equals(code)) {
			fail("login failed: " + code);
		}
		return acc;
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void type(Activity a, int id, String text) {
		EditText e = (EditText) a.findViewById(id);
		e.requestFocus();
		e.setText(text);
		idle();
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds (background work included), at most 10 s. */
	protected static void waitUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("condition not reached");
				}
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the newest dialog showing, other than a server call's progress dialog, and returns it. */
	protected static Dialog waitForDialog() {
		waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Runs the user's step while the server accepts connections but never answers (a read gives
	 * up after 3 s), and returns the milliseconds the step took. Then the server is back, a call
	 * still waiting on the stalled one fails at once, and its answer is handed to the screen.
	 */
	protected static long withStalledServer(Runnable step) throws Exception {
		String real = System.getProperty("ecm.server");
		long took;
		try (ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			System.setProperty("ecm.server", "http://127.0.0.1:" + stalled.getLocalPort());
			long begin = System.currentTimeMillis();
			step.run();
			took = System.currentTimeMillis() - begin;
		} finally {
			System.setProperty("ecm.server", real);
		}
		waitUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).noneMatch(
				frame -> frame.getClassName().equals(Service.class.getName()) || frame.getClassName().startsWith("android.os.AsyncTask")));
		Thread.sleep(100); // the answer is posted just after the call returns
		idle();
		return took;
	}

	/** The message of the newest AlertDialog showing. */
	protected static String dialogMessage() {
		Dialog d = waitForDialog();
		TextView message = (TextView) d.findViewById(android.R.id.message);
		return message.getText().toString();
	}

	protected static void clickDialogButton(int which) {
		AlertDialog d = (AlertDialog) waitForDialog();
		d.getButton(which).performClick();
		idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The class name of the next activity the given one started, waiting for it. */
	protected static Intent nextStarted(Activity a) {
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The class name an intent opens. */
	protected static String started(Intent intent) {
		return intent.getComponent().getClassName();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static boolean shown(View v) {
		return v != null && v.getVisibility() == View.VISIBLE;
	}
}
