/*
 * Checks the profile line that Account writes and reads: the account id, password and a
 * login-style digit joined by six colons. readAccount is expected to ignore a line with an extra
 * field and keep the earlier values. Reading 0 or -1 gives auto login, while 7 does not.
 */
package com.calvovex.ecm.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The saved profile line (files/me.profile) that auto-login rests on. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Account acc = Account.getInstance();

	/**
	 * Overwrites me.profile in the app files directory, so each call replaces the previous line.
	 */
	private void write(String line) throws IOException {
		try (FileWriter w = new FileWriter(new File(context.getFilesDir(), "me.profile"))) {
			w.write(line);
		}
	}

	@Test
	public void profileLineHoldsNamePasswordAndLoginStyle() throws IOException {
		acc.setAccountId("13800138000");
		acc.setPassword("p:ss");
		acc.setDefaultLogin();
		assertEquals("13800138000::::::p:ss::::::1", acc.encodeInfo());

		write("13900139000::::::secret::::::0");
		// The same Account singleton is reused throughout, so each later assertion also shows
		// whether a rejected line left the previous values in place.
		acc.readAccount(context);
		assertEquals("13900139000 secret", acc.getAccountId() + " " + acc.getPassword());
		assertTrue(acc.isAutoLogin());

		write("13700137000::::::a::::::b::::::1"); // a password holding the delimiter: line ignored
		acc.readAccount(context);
		assertEquals("13900139000 secret", acc.getAccountId() + " " + acc.getPassword());

		write("13700137000::::::a::::::-1"); // no digit run: auto login
		acc.setDefaultLogin();
		acc.readAccount(context);
		assertTrue(acc.isAutoLogin());
		write("13700137000::::::a::::::7"); // any other number: not auto login
		acc.readAccount(context);
		assertFalse(acc.isAutoLogin());
	}
}
