package com.calvovex.ecm.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashLeadsToLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advancing the main looper by one second lets the splash delay run, so the splash posts
		// its start of Login.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		Login login = Robolectric.buildActivity(Login.class, next).setup().get();
		// Each id must resolve in Login's inflated layout.
		for (int id : new int[] { R.id.accNameText, R.id.accPWDText, R.id.loginBtn, R.id.register, R.id.autoLoginCheck }) {
			assertNotNull(login.findViewById(id));
		}
	}
}
