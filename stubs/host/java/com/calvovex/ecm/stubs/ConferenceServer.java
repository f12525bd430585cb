/*
 * Stand-in for the conference server (which commands the phone network): in memory, on
 * 127.0.0.1. SKELETON - being written.
 */
package com.calvovex.ecm.stubs;

import java.util.List;

public class ConferenceServer {

	/** Binds a free port on 127.0.0.1 and returns the base address, e.g. "http://127.0.0.1:41234". */
	public synchronized String start() { throw new UnsupportedOperationException(); }

	public synchronized void stop() { throw new UnsupportedOperationException(); }

	/** Registers an account directly (as the start arguments do); password in plain text. */
	public synchronized void addAccount(String name, String password) { throw new UnsupportedOperationException(); }

	/** Sets one field of an account as login (1001) and user info (1310) report it: "status" (outgoing calls 1/0), "type" (meeting type), "flag", "userType", "displayBalance", "company", "name". */
	public synchronized void setAccountField(String name, String field, String value) { throw new UnsupportedOperationException(); }

	/** A test's own call: credits minutes to an account (the phone network's billing part). */
	public synchronized void creditMinutes(String name, int minutes) { throw new UnsupportedOperationException(); }

	/** A test's own call: credits balance (yuan) to an account. */
	public synchronized void creditBalance(String name, int money) { throw new UnsupportedOperationException(); }

	/** A test's own call: phoneNo knocks at the account's running conference (waiting, 2). */
	public synchronized void knock(String name, String phoneNo) { throw new UnsupportedOperationException(); }

	/** A test's own call: the newest client version that 1005 reports. */
	public synchronized void setNewestVersion(String version) { throw new UnsupportedOperationException(); }

	/** The last captcha sent (1303) to a phone number, as the SMS would carry it; null if none. */
	public synchronized String lastCaptcha(String phoneNo) { throw new UnsupportedOperationException(); }

	/** Feedback texts (1308) received from an account. */
	public synchronized List<String> feedback(String name) { throw new UnsupportedOperationException(); }

	/** Order ids (1307) issued to an account, none of them ever paid. */
	public synchronized List<String> orders(String name) { throw new UnsupportedOperationException(); }

	/** msgIds received so far, in order (for checking that a request reached the server). */
	public synchronized List<String> received() { throw new UnsupportedOperationException(); }
}
