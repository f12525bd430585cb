/*
 * Stand-in for the microlog4android logging library: loggers that hand on to android.util.Log.
 */
package com.google.code.microlog4android;

public class LoggerFactory {

	public static Logger getLogger(String name) {
		return new Logger(name);
	}
}
