/*
 * Stores, per account, recent conference contacts and recent conference records in a local SQLite
 * database, and also creates an account table. The nested open helper builds all three tables on
 * first use and drops and rebuilds them on any version change. The outer class wraps one database
 * handle that open() must set before any insert, query or close. Each history row is written with,
 * and read by, the account id of the shared Account singleton at call time. Once a history is
 * full, updateLastConf and updateLatestContacts keep it at MAX_LATEST_CONTACTS rows per account by
 * overwriting the rows with the oldest creation_date, stored as epoch milliseconds.
 */
package com.calvovex.ecm.display.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvovex.ecm.conference.Account;
import com.calvovex.ecm.conference.ConfContact;
import com.calvovex.ecm.conference.Conference.ConfMember;
import com.calvovex.ecm.contact.Contact;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EcsDBAdapter {

	/**
	 * 如果更改TableColumns则需要更改version
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_ACCOUNT = "account";
	public static final String KEY_NAME = "name";
	public static final String KEY_NUMBER = "number";
	public static final String KEY_CONTENT_TXT="content_txt";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_CREATION_DATE = "creation_date";
	public static final String KEY_VALID = "valid";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_LOGIN_STYLE = "loginstyle";
	
	private final Context context;
	/**
	 * Created in the constructor; the database file is only opened when open() calls into it.
	 */
	private ECSDBOpenHelper dbHelper;
	/**
	 * Null until open() runs; every other method uses it, so open() has to come first.
	 */
	private SQLiteDatabase db;

	private static final String TAG = "EcsDBAdapter";
	private static final Logger vlog = LoggerFactory.getLogger(TAG);
	
	private static final String DATABASE_NAME = "ecs.db";
	private static final String DATABASE_TABLE = "latestContacts";
	private static final String DATABASE_TABLE_CONF = "lastConfs";
	private static final String DATABASE_ACCOUNT_TABLE = "account";
	/**
	 * Raising this number makes onUpgrade drop and recreate every table, discarding all stored
	 * contacts, conferences and accounts.
	 */
	private static final int DATABASE_VERSION = 3;

	public EcsDBAdapter(Context _context) {
		context = _context;
		dbHelper = new ECSDBOpenHelper(context, DATABASE_NAME, null,DATABASE_VERSION);
	}
		
	/* Database creation sql statement */
	private static class ECSDBOpenHelper extends SQLiteOpenHelper {
		/**
		 * Contacts history: one row per remembered contact of an account, with creation_date in
		 * epoch milliseconds used for ordering and eviction.
		 */
		private static final String DATABASE_CREATE =
			"create table "
				+ DATABASE_TABLE
				+ " ("
				+ KEY_ID
				+ " integer primary key autoincrement, "
				+ KEY_ACCOUNT
				+ " text not null, "
				+ KEY_NAME
				+ " text not null, "
				+ KEY_PHONE
				+ " text not null, "
				+ KEY_CREATION_DATE
				+ " long"
				+ ");";
		
		/**
		 * Conference history: number is the member count and content_txt the JSON member list that
		 * LatestConfAdapter decodes for display.
		 */
		private static final String DATABASE_CREATE_TAB_CONF =
				"create table "	+ DATABASE_TABLE_CONF	+ " ("
					
					+ KEY_ID					
					+ " integer primary key autoincrement, "
					
					+ KEY_ACCOUNT
					+ " text not null, "
	
					+ KEY_NUMBER
					+ " integer not null, "
					
					+ KEY_CREATION_DATE
					+ " long, "
					
					+ KEY_CONTENT_TXT
					+ " text"
					+ ");";
			
		/**
		 * Every column is text not null, so a row needs an account id, password, phone and login
		 * style.
		 */
		private static final String DATABASE_ACCOUNT_CREATE =
		    "create table "
		        + DATABASE_ACCOUNT_TABLE
		        + " ("
		        + KEY_ID					
		        + " integer primary key autoincrement, "
		        + KEY_ACCOUNT
		        + " text not null, "                          //AccountId in conference system
		        + KEY_PASSWORD                      
		        + " text not null, "
		        + KEY_PHONE
		        + " text not null, "

		        + KEY_LOGIN_STYLE
		        + " text not null"
		        + ");"; 

		public ECSDBOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			// Runs when the database file has no tables yet, creating all three in one pass.
			_db.execSQL(DATABASE_CREATE);
			_db.execSQL(DATABASE_CREATE_TAB_CONF);
			_db.execSQL(DATABASE_ACCOUNT_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			// Every upgrade path, whatever the old version, drops all three tables and rebuilds
			// them through onCreate, so no data survives a version change.
			Log.w("ECSDBAdapter", "Upgrading from version " + _oldVersion + " to "
					+ _newVersion + ", which will destroy all old data");
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CONF);
			_db.execSQL("DROP TABLE IF EXISTS "+ DATABASE_ACCOUNT_TABLE);
			onCreate(_db);
		}
	}   
	/**
	 * Cap shared by both histories: the contact list and the conference list of each account.
	 */
	private static final int MAX_LATEST_CONTACTS = 20;
	/**
	 * Resolved once when the class loads, but the account id is read from it on each call, so
	 * switching accounts changes which rows are written and seen.
	 */
	private static Account acc=Account.getInstance();
	
	@Override
	protected void finalize() throws Throwable {
		// Releases the handle if the adapter is collected without an explicit close().
		close();
		super.finalize();
	}
	public void close() {
		db.close();
	}

	/**
	 * Falls back to a read-only handle when a writable one cannot be opened; in that state only
	 * the query methods can succeed.
	 */
	public void open() throws SQLiteException {
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbHelper.getReadableDatabase();
		}
	}

	/**
	 * Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does.
	 */
	public long insertConf(String _content_txt,int number) {
		ContentValues newConfValues = new ContentValues();

		newConfValues.put(KEY_ACCOUNT, acc.getAccountId());
		newConfValues.put(KEY_NUMBER,number);
		newConfValues.put(KEY_CREATION_DATE, System.currentTimeMillis());
		newConfValues.put(KEY_CONTENT_TXT,_content_txt);
		return db.insert(DATABASE_TABLE_CONF, null, newConfValues);
	}
	
	/**
	 * Refreshes creation_date as well, so the rewritten row sorts as the newest.
	 */
	public boolean updateConf(long _rowIndex,String _content_txt,int number) {
		ContentValues newValue = new ContentValues();
		newValue.put(KEY_NUMBER, number);
		newValue.put(KEY_CREATION_DATE, System.currentTimeMillis());
		newValue.put(KEY_CONTENT_TXT,_content_txt);
		// The row id is concatenated into the where clause; the result is true when at least one
		// row changed.
		return db.update(DATABASE_TABLE_CONF, newValue, KEY_ID + "=" + _rowIndex,
				null) > 0;
	}
	
	/**
	 * Below MAX_LATEST_CONTACTS rows a new row is added; at the cap, the first row of the
	 * ascending cursor, which is the oldest, is overwritten and becomes the newest. For example,
	 * with 20 stored rows the one with the smallest creation_date receives the new content and the
	 * current time. It returns true even if nothing was written.
	 */
	public boolean updateLastConf(String _content_txt,int number) {
		Cursor result = getLatestConfCursor();
		if (result.getCount() < MAX_LATEST_CONTACTS) {			
			insertConf(_content_txt,number);			
		} else {		
			if(result.moveToFirst()){
				long _rowIndex = result.getLong(result.getColumnIndex(KEY_ID));
				updateConf(_rowIndex, _content_txt,number);				
			}			
		}
		result.close();		
		return true;
	}
	
	// 得到历史会议记录存放到conflist中
	public List<ConfContact> getLatestConfMsgByAccount() {
		List<ConfContact> tmpConf = new LinkedList<ConfContact>();
		Cursor result = getLatestConfCursor();
		if (result.moveToFirst()) {
			do {
				int totalNumber = result.getInt(result.getColumnIndex(KEY_NUMBER));
				String contentTxt = result.getString(result.getColumnIndex(KEY_CONTENT_TXT));
				// creation_date holds a long, and reading it as a string yields the millisecond
				// count as digits, which LatestConfAdapter parses back with Long.parseLong.
				String creationDate = result.getString(result.getColumnIndex(KEY_CREATION_DATE));
				tmpConf.add(new ConfContact(totalNumber,creationDate,contentTxt));
			} while (result.moveToNext());
		}
		result.close();
		return tmpConf;
	}
	
	/**
	 * Conferences of the current account, oldest first; the caller closes the cursor.
	 */
	public Cursor getLatestConfCursor() {
		String [] condition={acc.getAccountId()};
		return db.query(DATABASE_TABLE_CONF, new String[] {
				KEY_ID, KEY_NUMBER,KEY_CONTENT_TXT, KEY_CREATION_DATE }, KEY_ACCOUNT +"=?", condition, null,
				null, KEY_CREATION_DATE);
	}
	//---insert a contact into the database---
	public long insertContact(Contact _contact) {
		// creation_date is set to now, which puts the new row last in the ascending cursor and
		// first in getAllLatestContactsList.
		ContentValues newContactValues = new ContentValues();

		newContactValues.put(KEY_ACCOUNT, acc.getAccountId());
		newContactValues.put(KEY_NAME, _contact.getName());
		newContactValues.put(KEY_PHONE, _contact.getPhoneNumber());
		newContactValues.put(KEY_CREATION_DATE, System.currentTimeMillis());
		
		return db.insert(DATABASE_TABLE, null, newContactValues);
	}

	//---deletes a particular contact---
	public boolean removeContact(long _rowIndex) {
		
		// True when a row with that id existed and was deleted; the id alone selects the row, with
		// no account filter.
		return db.delete(DATABASE_TABLE, KEY_ID + "=" + _rowIndex,
				null) > 0;		
	}

	//---update a contact---
	public boolean updateContact(long _rowIndex, Contact _contact) {
		// The account column is left untouched; only name, phone and the timestamp change.
		ContentValues newValue = new ContentValues();
		newValue.put(KEY_NAME, _contact.getName());
		newValue.put(KEY_PHONE, _contact.getPhoneNumber());
		newValue.put(KEY_CREATION_DATE, System.currentTimeMillis());
		return db.update(DATABASE_TABLE, newValue, KEY_ID + "=" + _rowIndex,
				null) > 0;
	}
	
	/**
	 * Changes only the phone number, while still refreshing the timestamp.
	 */
	public boolean updateContact(long _rowIndex, String _number) {
		ContentValues newValue = new ContentValues();
		newValue.put(KEY_PHONE, _number);
		newValue.put(KEY_CREATION_DATE, System.currentTimeMillis());
		return db.update(DATABASE_TABLE, newValue, KEY_ID + "=" + _rowIndex,
				null) > 0;
	}
	
	// 更新最近联系人，如果原来没联系人，新增至最大上限
	public boolean updateLatestContacts(List<ConfMember> members) {
		// Merges conference members into the contacts history in three passes and mutates the
		// given list, which must support Iterator.remove. First, a stored row whose phone equals a
		// member's number is refreshed with that member's name, and the member is dropped from the
		// list. Then the remaining members are inserted while free slots last. Any still left
		// overwrite the oldest rows in order. Returns true in every case.
		for(int i=0;i<members.size();i++)
		{
			vlog.error("print members to update:" + members.get(i));
		}
		Cursor result = getAllLatestContactsCursor();
		if (result.moveToFirst()) {
			do {
				Iterator<ConfMember> it = members.iterator();
				long _rowIndex = result.getLong(result
						.getColumnIndex(KEY_ID));
				String number = result.getString(result
						.getColumnIndex(KEY_PHONE));
				ConfMember cm;
				while (it.hasNext()) {					
					cm = it.next();
					// A matched member is removed at once, so it refreshes only the first stored
					// row with that phone.
					if (number.equals(cm.getNumber())) {
						Contact contact = new Contact(cm.getName(), cm
								.getNumber(),Contact.TYPE_ITEM);
						updateContact(_rowIndex, contact);
						it.remove();
					}
				}
			} while (result.moveToNext());
		}
		
		// Free slots are MAX_LATEST_CONTACTS minus the rows counted before the merge. When they
		// suffice, or the account has no rows yet, every remaining member is inserted and the
		// method ends. With no stored rows, this inserts all members even beyond the cap.
		if (members.size() <= (MAX_LATEST_CONTACTS - result.getCount())
				|| !result.moveToFirst()) {
			for (ConfMember member : members) {
				Contact contact = new Contact(member.getName(), member
						.getNumber(),Contact.TYPE_ITEM);
				insertContact(contact);
			}
			result.close();
			return true;
		}else if(members.size()>(MAX_LATEST_CONTACTS - result.getCount())){
			// Fills exactly the free slots, each time taking and removing the current head of the
			// list. For example, 18 stored rows and 5 unmatched members give 2 inserts and leave 3
			// members.
			for(int i=0;i< (MAX_LATEST_CONTACTS - result.getCount());i++){				
						Iterator<ConfMember> it = members.iterator();
						ConfMember cm;				
						 cm = it.next();
						Contact contact = new Contact(cm.getName(), cm.getNumber(),Contact.TYPE_ITEM); 
						insertContact(contact);
						it.remove();					
			}
		}
		result.close();
		// Fresh cursor, oldest first; the rows just inserted carry the current time, so they come
		// last.
		result=getAllLatestContactsCursor();
		if(result.moveToFirst()){
			// Each remaining member overwrites the next oldest row, stopping when the members or
			// the rows run out. In the example above, the 3 oldest rows take the 3 leftover
			// members.
			for (int i=0;i<members.size();i++) {
				long _rowIndex = result.getLong(result
						.getColumnIndex(KEY_ID));
				Contact contact = new Contact(members.get(i).getName(), members.get(i)
						.getNumber(),Contact.TYPE_ITEM); 
				vlog.error("-------------------" + contact);
				vlog.error("update code:" + updateContact(_rowIndex, contact));
				if(!result.moveToNext())
					break;
			}
		}		
		result.close();
		return true;
	}

	//---retrieves all the contacts---
	public Cursor getAllLatestContactsCursor() {
		// All contacts of the current account, oldest first, the order the merge relies on for
		// eviction; the caller closes the cursor.
		String [] condition={acc.getAccountId()};
		return db.query(DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME,
				KEY_PHONE, KEY_CREATION_DATE }, KEY_ACCOUNT +"=?", condition, null, null,
				KEY_CREATION_DATE);
	}
	
	public List<Contact> getAllLatestContactsList() {
		List<Contact> contactslist = new ArrayList<Contact>();
		Contact con;
		// Same account filter as the cursor method, but sorted newest first and returned as
		// Contact objects holding name and phone only.
		String [] condition={acc.getAccountId()};
		
		if(acc.getAccountId()==null)
			vlog.error("acc.getAccountId is null");
		
		Cursor result =  db.query(DATABASE_TABLE, new String[] { KEY_ID, KEY_NAME,
				KEY_PHONE, KEY_CREATION_DATE }, KEY_ACCOUNT +"=?", condition, null, null,
				KEY_CREATION_DATE + " DESC");
		if(result.getCount()!= 0){
			if(result.moveToFirst()){
					do{
						String name =  result.getString(result.getColumnIndex(KEY_NAME));
						String phone =  result.getString(result.getColumnIndex(KEY_PHONE));
						con = new Contact(name, phone, Contact.TYPE_ITEM);
						contactslist.add(con);						
					}while (result.moveToNext());
			}	
		}
		result.close();
		return contactslist;
	}
	

	//---retrieves a particular contact---
	public Cursor getContactCursorByIndex(long _rowIndex) throws SQLException {

		// Looks up by row id without an account filter; the returned cursor is already on its row
		// and the caller must close it.
		Cursor result = db.query(true, DATABASE_TABLE, new String[] { KEY_ID,
				KEY_NAME, KEY_PHONE }, KEY_ID + "=" + _rowIndex, null, null,
				null, null, null);
		if ((result.getCount() == 0) || !result.moveToFirst()) {
			result.close();
			// A missing row raises SQLException, after its cursor is closed, instead of returning
			// an empty cursor.
			throw new SQLException("No to do items found for row: " + _rowIndex);
		}
		return result;
	}
	
	public Contact getContactbyIndex(long _rowIndex) throws SQLException {

		Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ID,
				KEY_NAME, KEY_PHONE, KEY_CREATION_DATE }, KEY_ID + "=" + _rowIndex, null, null,
				null, null, null);
		if ((cursor.getCount() == 0) || !cursor.moveToFirst()) {
			cursor.close();
			throw new SQLException("No to do item found for row: " + _rowIndex);
		}
		
		String name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
		String phone = cursor.getString(cursor.getColumnIndex(KEY_PHONE));
		long time = cursor.getLong(cursor.getColumnIndex(KEY_CREATION_DATE));
		cursor.close();
		// creation_date becomes a Date built from its millisecond value.
		return new Contact(name,phone,new Date(time),Contact.TYPE_ITEM);
	}
}
