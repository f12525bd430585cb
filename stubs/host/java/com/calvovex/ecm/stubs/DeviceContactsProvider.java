/*
 * Stand-in for the phone's address book: the ContentProvider for authority com.android.contacts,
 * registered under Robolectric by tests and by the start command (the device's part). It keeps
 * an in-memory SQLite database with the tables raw_contacts, data, groups and contacts, and
 * answers the URIs the app uses:
 *   content://com.android.contacts/raw_contacts  insert, query
 *   content://com.android.contacts/data          insert, query (data rows joined with contact_id)
 *   content://com.android.contacts/groups        insert, query
 *   content://com.android.contacts/contacts      query (_id, display_name, sort_key, has_phone_number)
 * Selections and sort orders are SQL over those tables/views. applyBatch runs in one transaction;
 * back references work because insert returns the new row's URI. As on a phone, each raw contact
 * gets its own aggregate contact (ids from a separate sequence), its display name is taken from
 * its name row (else its first phone number), and its sort key is the Chinese-locale one:
 * pinyin before each Han character ("ZHANG 张 SAN 三"). Tests put contacts on the "device" by
 * inserting through the ContentResolver, as a contacts app would.
 */
package com.calvovex.ecm.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.icu.text.Transliterator;
import android.net.Uri;

import java.util.ArrayList;

public class DeviceContactsProvider extends ContentProvider {
	private static final String NAME = "vnd.android.cursor.item/name";
	private static final String PHONE = "vnd.android.cursor.item/phone_v2";
	private static Transliterator pinyin;
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		StringBuilder dataCols = new StringBuilder();
		for (int i = 1; i <= 15; i++) {
			dataCols.append(", data").append(i).append(" TEXT");
		}
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER)");
		// As on a phone in use, contact ids and raw contact ids differ.
		db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('contacts', 100)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
				+ " display_name TEXT, sort_key TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL" + dataCols + ")");
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
				+ " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id,"
				+ " r.account_name AS account_name, r.account_type AS account_type, r.display_name AS display_name"
				+ " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.deleted = 0");
		db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, r.display_name AS display_name,"
				+ " r.sort_key AS sort_key, r._id AS name_raw_contact_id,"
				+ " EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '" + PHONE + "'"
				+ " AND d.data1 <> '') AS has_phone_number"
				+ " FROM contacts c JOIN raw_contacts r ON r._id = c.name_raw_contact_id WHERE r.deleted = 0");
		return true;
	}

	/** The table or view behind a collection URI. */
	private static String source(Uri uri, boolean forQuery) {
		String path = uri.getPath();
		if ("/raw_contacts".equals(path) || "/groups".equals(path)) {
			return path.substring(1);
		}
		if ("/data".equals(path)) {
			return forQuery ? "view_data" : "data";
		}
		if ("/contacts".equals(path) && forQuery) {
			return "view_contacts";
		}
		throw new IllegalArgumentException("Unsupported URI: " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(source(uri, true), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = source(uri, false);
		values = new ContentValues(values);
		String mimetype = values.getAsString("mimetype");
		if (NAME.equals(mimetype) && values.getAsString("data1") == null) {
			values.put("data1", displayName(values.getAsString("data2"), values.getAsString("data5"),
					values.getAsString("data3")));
		}
		long id = db.insertOrThrow(table, table.equals("data") ? null : "account_name", values);
		if (table.equals("raw_contacts")) {
			ContentValues contact = new ContentValues();
			contact.put("name_raw_contact_id", id);
			db.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?",
					new Object[] {db.insertOrThrow("contacts", null, contact), id});
		} else if (NAME.equals(mimetype) || PHONE.equals(mimetype)) {
			updateName(values.getAsLong("raw_contact_id"));
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete is not used by the app");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update is not used by the app");
	}

	/** Structured name parts joined as a phone shows them: CJK family+middle+given, else given middle family. */
	private static String displayName(String given, String middle, String family) {
		String all = (given == null ? "" : given) + (middle == null ? "" : middle) + (family == null ? "" : family);
		boolean cjk = all.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
		StringBuilder sb = new StringBuilder();
		for (String part : cjk ? new String[] {family, middle, given} : new String[] {given, middle, family}) {
			if (part != null && !part.trim().isEmpty()) {
				sb.append(sb.length() > 0 && !cjk ? " " : "").append(part.trim());
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/** Recomputes a raw contact's display name (name row, else first phone number) and sort key. */
	private void updateName(long rawContactId) {
		String raw = Long.toString(rawContactId);
		String name = DatabaseUtils.stringForQuery(db, "SELECT COALESCE("
				+ "(SELECT data1 FROM data WHERE raw_contact_id = ? AND mimetype = ? AND data1 <> '' ORDER BY _id LIMIT 1),"
				+ "(SELECT data1 FROM data WHERE raw_contact_id = ? AND mimetype = ? AND data1 <> '' ORDER BY _id LIMIT 1))",
				new String[] {raw, NAME, raw, PHONE});
		db.execSQL("UPDATE raw_contacts SET display_name = ?, sort_key = ? WHERE _id = ?",
				new Object[] {name, sortKey(name), rawContactId});
	}

	/** The Chinese-locale sort key: words kept, each Han character preceded by its pinyin in capitals. */
	private static synchronized String sortKey(String name) {
		if (name == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		StringBuilder word = new StringBuilder();
		for (int i = 0; i < name.length(); i = name.offsetByCodePoints(i, 1)) {
			int c = name.codePointAt(i);
			boolean han = Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
			if (han || Character.isWhitespace(c)) {
				appendToken(sb, word.toString());
				word.setLength(0);
				if (han) {
					if (pinyin == null) { // slow to build (seconds), so only once a Han name comes
						pinyin = Transliterator.getInstance("Han-Latin/Names; Latin-Ascii; Any-Upper");
					}
					String ch = new String(Character.toChars(c));
					appendToken(sb, pinyin.transliterate(ch) + " " + ch);
				}
			} else {
				word.appendCodePoint(c);
			}
		}
		appendToken(sb, word.toString());
		return sb.toString();
	}

	private static void appendToken(StringBuilder sb, String token) {
		if (!token.isEmpty()) {
			sb.append(sb.length() > 0 ? " " : "").append(token);
		}
	}
}
