/*
 * Holds the application object so that a single EcsDBAdapter can be created from it on first
 * request, opened once, and then shared.
 */
package com.calvovex.ecm.crash;

import android.app.Application;

import com.calvovex.ecm.display.adapter.EcsDBAdapter;

/**
 * 应用程序对象，持有全局打开的数据库
 */
public class CrashApplication extends Application {
	private static CrashApplication instance;
	private static EcsDBAdapter databaseHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		databaseHelper = null;
	}

	/**
	 * Synchronized so that concurrent first calls cannot create and open two adapters.
	 */
	public static synchronized EcsDBAdapter getDatabaseHelper() {
		if (databaseHelper == null) {
			databaseHelper = new EcsDBAdapter(instance);
			databaseHelper.open();
		}
		return databaseHelper;
	}
}
