/*
 * Singleton wrapper over a SQLite file with two tables. custom_apps holds a package name and a
 * selected flag per row; contacts_details holds per-contact mute state, custom name and number.
 * Each public method gets a database from the helper and closes it before returning, so no
 * connection is held between calls. close() drops the helper and the singleton, and the next
 * getInstance builds both again. The inner helper creates the schema, seeds the app rows, and on
 * upgrade adds what older files lack.
 */
package com.pa.caller.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.PhoneNumberUtils;

import com.pa.caller.model.AppInfo;
import com.pa.caller.model.ContactDetails;

import java.util.ArrayList;
import java.util.List;

public class CallerDatabase {

	private final String appsTable = "custom_apps";
	private final String contactsTable = "contacts_details";
	private DatabaseHelper helper;
	/**
	 * Shared by all callers and replaced whenever it or its helper has been cleared.
	 */
	private static CallerDatabase instance;

	private CallerDatabase(Context context) {

		// Version 4 is passed to the helper, so a stored file with a lower version goes through
		// onUpgrade.
		helper = new DatabaseHelper(context, "caller_talker.sqlite", null, 4);
	}

	/**
	 * Reads the current cursor row by column name and turns the 0/1 integer columns into booleans.
	 * The number comes back in its stored stripped, reversed form.
	 */
	private ContactDetails cursorToContact(Cursor cursor) {

		ContactDetails contactDetails = new ContactDetails();
		contactDetails.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		contactDetails.setContactId(cursor.getInt(cursor
				.getColumnIndex("contact_id")));
		contactDetails.setMuted(cursor.getInt(cursor
				.getColumnIndex("mute_contact")) == 1);
		contactDetails.setCustomName(cursor.getString(cursor
				.getColumnIndex("custom_name")));
		contactDetails.setNameCustomFlag(cursor.getInt(cursor
				.getColumnIndex("name_custom_flag")) == 1);
		contactDetails.setNumber(cursor.getString(cursor
				.getColumnIndex("contact_number")));

		return contactDetails;

	}

	public static CallerDatabase getInstance(Context context) {

		// close() sets helper to null and clears instance, so this check rebuilds both after a
		// close.
		if (instance == null || instance.helper == null) {

			instance = new CallerDatabase(context);
		}

		return instance;

	}

	/**
	 * Get details of a contact from database
	 * 
	 * @param contactId
	 * @return ContactDetails or NULL
	 * 
	 */
	public ContactDetails getContactDetails(int contactId) {

		ContactDetails details = null;

		// A negative id skips the query and returns null.
		if (contactId >= 0) {

			SQLiteDatabase database = helper.getReadableDatabase();

			Cursor cursor = database.rawQuery("SELECT * FROM " + contactsTable
					+ " WHERE contact_id =" + contactId, null);

			// When several rows match, only the first is used.
			if (cursor != null && cursor.getCount() != 0) {

				cursor.moveToFirst();

				details = cursorToContact(cursor);

			}

			if (cursor != null) {
				cursor.close();
			}

			database.close();

		
		}
		return details;

	}

	/**
	 * Closes database
	 */

	public void close() {

		try {
			// Acts on the static instance rather than on this, and clears it so that the next
			// getInstance creates a new one.
			instance.helper.close();
			instance.helper = null;
			instance = null;

		} catch (Exception e) {
			// errors on close are ignored
		}

	}

	/*
	 * CUSTOM APPS TABLE
	 */

	/**
	 * Update the selected state of a app
	 * 
	 * @param appInfo
	 */

	public void updateAppSelection(AppInfo appInfo) {

		SQLiteDatabase database = helper.getWritableDatabase();

		ContentValues contentValues = new ContentValues();
		contentValues.put("pkg_name", appInfo.getPackageName());

		// The boolean is stored as 1 or 0, which isAppSelected compares against "1".
		contentValues.put("selected", appInfo.isSelected());

		// Only an existing row with that package name changes; a package with no row is not
		// inserted.
		database.update("custom_apps", contentValues, "pkg_name=?",
				new String[] { appInfo.getPackageName() });
		database.close();

	}

	/**
	 * Saves or updates details, new details are added if id of a details is
	 * <0 else it is updated in database
	 * 
	 * @param details
	 */

	public void saveContact(ContactDetails details) {

		ContentValues values = new ContentValues();
		values.put("contact_id", details.getContactId());
		values.put("mute_contact", details.isMuted() ? 1 : 0);
		values.put("custom_name", details.getCustomName());
		values.put("name_custom_flag", details.isNameCustomFlag() ? 1 : 0);
		// The number is stored stripped of separators and reversed, so "555-0100" is saved as
		// "0010555".
		values.put("contact_number",
				PhoneNumberUtils.getStrippedReversed(details.getNumber()));

		SQLiteDatabase database = helper.getWritableDatabase();

		// A new ContactDetails has id -1 and is inserted; an id of 0 or more updates that row.
		if (details.getId() >= 0) {

			values.put("_id", details.getId());

			database.update(contactsTable, values, "_id=?", new String[] { ""
					+ details.getId() });
		} else {
			// The row id returned by insert is not copied into details, so its id stays -1.
			database.insert(contactsTable, null, values);
		}

		database.close();

	}

	/**
	 * Used to update all apps info
	 * 
	 * @param appList
	 */
	public void updateAppSelections(List<AppInfo> appList) {

		// One connection serves the whole loop, and each app is updated as a separate statement.
		SQLiteDatabase database = helper.getWritableDatabase();

		for (AppInfo app : appList) {

			ContentValues contentValues = new ContentValues();
			contentValues.put("pkg_name", app.getPackageName());
			contentValues.put("selected", app.isSelected());
			database.update("custom_apps", contentValues, "pkg_name=?",
					new String[] { app.getPackageName() });
		}

		database.close();

	}

	/**
	 * Checks if app is selected
	 * 
	 * @param pkgName
	 * @return true or false
	 */
	public synchronized boolean isAppSelected(String pkgName) {

		boolean isSelected = false;

		SQLiteDatabase database = helper.getReadableDatabase();

		Cursor cursor = database.query("custom_apps", new String[] { "selected" },
				"pkg_name = ? AND selected=?", new String[] { pkgName, "1" },
				null, null, null);

		// The query already filters on selected=1, so any returned row yields true and no row
		// leaves false.
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {

				isSelected = cursor.getInt(cursor.getColumnIndex("selected")) != 0;
			}
		}
		cursor.close();
		database.close();

		return isSelected;
	}

	/**
	 * Returns all apps
	 * 
	 * @return AppInfo objects list or Empty list
	 */
	public List<AppInfo> getAllApps() {

		SQLiteDatabase database = helper.getReadableDatabase();

		Cursor cursor = database.query("custom_apps", null, null, null, null,
				null, null);

		List<AppInfo> appList = new ArrayList<AppInfo>();

		// An empty table gives an empty list, not null.
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {

				AppInfo app = new AppInfo();
				app.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				app.setPackageName(cursor.getString(cursor
						.getColumnIndex("pkg_name")));
				app.setSelected(cursor.getInt(cursor.getColumnIndex("selected")) != 0);
				appList.add(app);

			}
		}

		cursor.close();
		database.close();

		return appList;

	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * contact_id is not unique, so several rows can share one contact id.
		 */
		private String createContactsTableSql = "CREATE TABLE contacts_details(_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , contact_id NUMERIC, custom_name TEXT NOT NULL , mute_contact INTEGER NOT NULL  DEFAULT 0, name_custom_flag INTEGER DEFAULT 0, contact_number TEXT)";
		/**
		 * pkg_name is UNIQUE, so inserting a package that is already present fails.
		 */
		private String createAppsTableSql = "CREATE  TABLE custom_apps (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, pkg_name VARCHAR NOT NULL  UNIQUE , selected BOOL DEFAULT 0)";

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);

		}

		/**
		 * Seeds twelve app rows with explicit _id values, all unselected.
		 */
		@Override
		public void onCreate(SQLiteDatabase database) {

			// create tables
			database.execSQL(createAppsTableSql);
			database.execSQL(createContactsTableSql);
			// insert app data
			database.execSQL("INSERT INTO custom_apps VALUES(0, 'com.whatsapp',0)");
			database.execSQL("INSERT INTO custom_apps VALUES(10,'com.google.android.gm',0)");
			database.execSQL("INSERT INTO custom_apps VALUES(30, 'org.telegram.messenger',0)");
			database.execSQL("INSERT INTO custom_apps VALUES(40, 'com.imo.android.imoim',0)");
			database.execSQL("INSERT INTO custom_apps VALUES(50, 'jp.naver.line.android',0)");
			database.execSQL("INSERT INTO custom_apps VALUES(60, 'com.tencent.mm',0)");
			database.execSQL("INSERT INTO custom_apps VALUES(20, 'com.facebook.orca',0)");
			database.execSQL("INSERT INTO custom_apps VALUES(70, 'com.twitter.android',0)");
			database.execSQL("INSERT INTO custom_apps VALUES(80, 'com.google.android.talk',0)");
			database.execSQL("INSERT INTO custom_apps VALUES(100, 'com.skype.raider',0)");
			database.execSQL("INSERT INTO custom_apps VALUES(101, 'com.facebook.katana',0)");
			database.execSQL("INSERT INTO custom_apps VALUES(102, 'com.viber.voip',0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion,
				int currentVersion) {

			// The steps are cumulative. From version 1 all three blocks run, from 2 the last two,
			// from 3 only the last. For example, from 2 it adds the four rows with ids 30–60, then
			// the six with ids 20 and 70–102. The rows with ids 0 and 10 exist only in files built
			// by onCreate.
			if (oldVersion == 1) {
				database.execSQL(createContactsTableSql);
			}

			if (oldVersion <= 2) {
				database.execSQL("INSERT INTO custom_apps VALUES(30, 'org.telegram.messenger',0)");
				database.execSQL("INSERT INTO custom_apps VALUES(40, 'com.imo.android.imoim',0)");
				database.execSQL("INSERT INTO custom_apps VALUES(50, 'jp.naver.line.android',0)");
				database.execSQL("INSERT INTO custom_apps VALUES(60, 'com.tencent.mm',0)");

			}
			
			if(oldVersion<=3)
			{
				database.execSQL("INSERT INTO custom_apps VALUES(20, 'com.facebook.orca',0)");
				database.execSQL("INSERT INTO custom_apps VALUES(70, 'com.twitter.android',0)");
				database.execSQL("INSERT INTO custom_apps VALUES(80, 'com.google.android.talk',0)");
				database.execSQL("INSERT INTO custom_apps VALUES(100, 'com.skype.raider',0)");
				database.execSQL("INSERT INTO custom_apps VALUES(101, 'com.facebook.katana',0)");
				database.execSQL("INSERT INTO custom_apps VALUES(102, 'com.viber.voip',0)");
			}

		}
	}

}
