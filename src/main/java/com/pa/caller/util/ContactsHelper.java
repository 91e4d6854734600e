/*
 * Looks up contact names in the contacts provider and turns them into a name string for a phone
 * number. getDisplayName finds the contact through PhoneLookup, then may replace the display name
 * with a nickname or a given, family or phonetic name, according to the "namePreference" setting.
 * Finally it spells out digit by digit any result that reads as a number. getContactById and
 * getContactIdByNumber are plain lookups by id and by number, and each method closes the cursors
 * it opens before returning.
 */
package com.pa.caller.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.pa.caller.donate.R;
import com.pa.caller.model.ContactDetails;

public class ContactsHelper {

	/**
	 * Returns null when the id has no contact row; otherwise a ContactDetails holding the id, with
	 * the display name as its custom name.
	 */
	public static ContactDetails getContactById(Context context, int contactId) {
		ContactDetails contact = null;
		Uri person = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
				Uri.encode(contactId+""));
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] {
				ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data._ID };
		Cursor cursor = cr.query(person, projection, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			contact = new ContactDetails();
			contact.setContactId(contactId);
			String displayName = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			contact.setCustomName(displayName);
		}
		if (cursor != null) {
			cursor.close();
		}

		return contact;

	}

	public static String getDisplayName(Context context, String number) {
		String displayName = "";
		// A missing or empty number returns the "editUnknownName" setting, or "" when that is not
		// set, and skips every lookup.
		if (number == null || number.length() == 0) {
			displayName = Prefs.getStringPref(context, "editUnknownName");
			if (displayName == null) {
				displayName = "";
			}
			return displayName;
		}
		Uri uri = null;
		String[] projection = null;
		boolean onlyContacts = Prefs.getPrefs(context).getBoolean(
				"chkOnlyContacts", false);
		// Fallback when no contact matches: "" if only contacts should be named, otherwise the
		// number itself.
		if (onlyContacts) {
			displayName = "";
		} else {
			displayName = number;
		}
		uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		projection = new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME };
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(uri, projection, null, null, null);
		int id = -1;
		if (null != cur && cur.getCount() > 0) {
			// When several rows match, the last row's name and id win.
			while (cur.moveToNext()) {
				displayName = cur.getString(cur
						.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
				id = cur.getInt(cur.getColumnIndexOrThrow(PhoneLookup._ID));
			}
		}
		if (cur != null) {
			cur.close();
		}

		String namePrefValue = Prefs.getStringPref(context,
				"namePreference");
		String[] namePrefs = context.getResources().getStringArray(
				R.array.name_pref_array);

		// namePrefs[0] keeps the display name. Index 3 uses the nickname. Index 1 is given then
		// family name, and index 5 is family then given, both joined by one space, so "Ann" and
		// "Lee" give "Ann Lee"; a missing part is left out. Index 2 is the given name only. Index 4
		// uses the phonetic name. Each keeps the display name when it has no part to use.
		if (id != 0 && namePrefValue != null
				&& !namePrefValue.equals(namePrefs[0])) {
			if(namePrefs[3].equals(namePrefValue)){
				String nickName = getNickname(context, id+""); 
				if(!TextUtils.isEmpty(nickName)){
					displayName = nickName;
				}
			}else{
			// Reads the StructuredName row for this contact id; only the first row is used.
			Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
							ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
							"phonetic_name" }, ContactsContract.Data.CONTACT_ID
							+ "=?" + " AND " + ContactsContract.Data.MIMETYPE
							+ "=?", new String[] { id+"",
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToNext()) {
					String first = cursor.getString(cursor
							.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
					String last = cursor.getString(cursor
							.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
				
					String phonetic = cursor.getString(cursor
							.getColumnIndexOrThrow("phonetic_name"));
					Logger.log("First Name " + first);
					Logger.log("Last Name " + last);					
					Logger.log("Phonetic Name " + phonetic);
					if(namePrefs[1].equals(namePrefValue)){
						displayName = first==null?(last==null?displayName:last):first+(last==null?"":" "+last);
					}else if(namePrefs[2].equals(namePrefValue)){
						if(!TextUtils.isEmpty(first)){
							displayName = first;
						}
					} else if(namePrefs[4].equals(namePrefValue)){
						if(!TextUtils.isEmpty(phonetic)){
							displayName = phonetic;
						}						
					}
					else if(namePrefs[5].equals(namePrefValue)){
						displayName = last==null?(first==null?displayName:first):last+(first==null?"":" "+first);
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			}
		}

		// A name counts as a number if it is a global phone number, or an int after an optional
		// leading "+"; "" fails both checks and is returned unchanged.
		boolean valid = false;
		valid = PhoneNumberUtils.isGlobalPhoneNumber(displayName);
		if (!valid) {
			try {
				if (displayName.startsWith("+")) {
					Integer.parseInt(displayName.substring(1));
				}else{
					Integer.parseInt(displayName);
				}
				valid = true;
			} catch (Exception e) {
			}
		}
		if (valid) {
			// Spell out a number digit by digit
			String digitsName ="";
			// Each character is followed by a space, so "+123" becomes "+ 1 2 3 ".
			for (int i = 0; i < displayName.length(); i++) {
				digitsName += displayName.charAt(i) + " ";
			}
			displayName = digitsName;
		}
		
		Logger.log(displayName + "");
		return displayName;
	}

	/**
	 * Returns the last Nickname row's name, "" when the query returns no cursor, and null when the
	 * contact has no nickname row.
	 */
	public static String getNickname(Context context, String id) {
		Cursor nickName = context.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.CONTACT_ID + "=?" + " AND "
						+ ContactsContract.Data.MIMETYPE + "=?",
				new String[] {id,
						ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE},
				null);
		String nick = null;
		if (nickName == null) {
			nick = "";
		} else {
			while (nickName.moveToNext()) {
			nick =	nickName
						.getString(nickName
								.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Nickname.NAME));
			}
			if (nick != null){
				Logger.log("Nick Name " + nick);
			}
			nickName.close();
		}
		return nick;
	}
			
	/**
	 * Returns the _ID of the first PhoneLookup row for the number, or -1 when none is found; the
	 * close is wrapped, so a null cursor's exception is ignored.
	 */
	public static int getContactIdByNumber(Context context,
			String incoming_number) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(incoming_number));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { PhoneLookup._ID }, null, null, null);
		int rowId = -1;
		if (cursor != null) {
			if (cursor.moveToNext())
				rowId = cursor.getInt(0);
		}
		try {
			cursor.close();
		} catch (Exception e) {
		}
		return rowId;
	}

}
