/*
 * Stores one host number in a private SharedPreferences file and reads it back, with NO_NUMBER
 * marking that nothing was saved.
 */
package com.calvovex.ecm.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的主持人号码
 */
public class PreferenceUtils {
	private static final String PREFS_NAME = "hostNumber";
	private static final String KEY_HOST_NUMBER = "hostNumber";
	public static final String NO_NUMBER = "nonumber";

	/**
	 * 未保存时返回"nonumber"
	 */
	public static String getLocalHostNumber(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getString(KEY_HOST_NUMBER, NO_NUMBER);
	}

	public static void saveHostNumber(Context context, String hostNumber) {
		// commit writes synchronously, so a read right after a save sees the new value.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(KEY_HOST_NUMBER, hostNumber).commit();
	}
}
