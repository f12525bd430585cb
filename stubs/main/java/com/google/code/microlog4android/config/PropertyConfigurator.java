/*
 * Stand-in for the microlog4android configurator: android.util.Log needs no configuration, so
 * configure() has nothing to read.
 */
package com.google.code.microlog4android.config;

import android.content.Context;

public class PropertyConfigurator {

	public static PropertyConfigurator getConfigurator(Context context) {
		return new PropertyConfigurator();
	}

	public void configure() {
	}
}
