/*
 * Stand-in for the phone's APN table: the ContentProvider for authority telephony, registered
 * under Robolectric by tests and by the start command (the device's part). It keeps an in-memory
 * SQLite table carriers with the columns a phone's APN table has (proxy and port among them) and
 * answers the URIs of that table:
 *   content://telephony/carriers            insert, query
 *   content://telephony/carriers/preferapn  insert with apn_id (chooses the preferred APN),
 *                                           query (the preferred APN's row, else none)
 * The device starts with no APN; tests put one there through the ContentResolver, as the phone's
 * APN settings would.
 */
package com.calvovex.ecm.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DeviceApnProvider extends ContentProvider {
	private SQLiteDatabase db;
	private long preferredId = -1;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, numeric TEXT,"
				+ " mcc TEXT, mnc TEXT, apn TEXT, user TEXT, server TEXT, password TEXT, proxy TEXT, port TEXT,"
				+ " mmsproxy TEXT, mmsport TEXT, mmsc TEXT, authtype INTEGER DEFAULT -1, type TEXT,"
				+ " current INTEGER)");
		return true;
	}

	private static boolean preferred(Uri uri) {
		if ("/carriers/preferapn".equals(uri.getPath())) {
			return true;
		}
		if ("/carriers".equals(uri.getPath())) {
			return false;
		}
		throw new IllegalArgumentException("Unsupported URI: " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (preferred(uri)) {
			selection = DatabaseUtils.concatenateWhere(selection, "_id = " + preferredId);
		}
		return db.query("carriers", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (preferred(uri)) {
			preferredId = values.getAsLong("apn_id");
			return uri;
		}
		return ContentUris.withAppendedId(uri, db.insertOrThrow("carriers", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update is not used by the app");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete is not used by the app");
	}
}
