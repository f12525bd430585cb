/*
 * The start command's host part (run under Robolectric): starts the conference server stand-in
 * with one demo account, registers the device contacts and APN stand-ins, launches
 * SplashActivity, lets the splash time pass and reports the screen reached.
 *   mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.calvovex.ecm.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calvovex.ecm.display.SplashActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	static final String DEMO_NAME = "13800000000";
	static final String DEMO_PASSWORD = "123456";

	@Test
	public void start() throws Exception {
		ConferenceServer server = new ConferenceServer();
		String address = server.start();
		System.setProperty("ecm.server", address);
		server.addAccount(DEMO_NAME, DEMO_PASSWORD);
		Robolectric.setupContentProvider(DeviceContactsProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(DeviceApnProvider.class, "telephony");
		System.out.println("Conference server stand-in at " + address);
		System.out.println("Demo account: " + DEMO_NAME + " / password " + DEMO_PASSWORD);

		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("Screen shown: " + splash.getClass().getSimpleName());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity reached = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("Screen reached: " + reached.getClass().getSimpleName());
		server.stop();
	}
}
