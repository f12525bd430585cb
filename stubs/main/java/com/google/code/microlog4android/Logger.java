/*
 * Stand-in for the microlog4android logging library, which no registry serves here: only the
 * members this app calls, handing each message on to android.util.Log.
 */
package com.google.code.microlog4android;

import android.util.Log;

public class Logger {
	private final String name;

	Logger(String name) {
		this.name = name;
	}

	public void debug(Object message) {
		Log.d(name, String.valueOf(message));
	}

	public void trace(Object message) {
		Log.v(name, String.valueOf(message));
	}

	public void error(Object message) {
		Log.e(name, String.valueOf(message));
	}
}
