/*
 * Serves an in-memory contact list to code that queries the contacts authority during tests.
 * install registers it with Robolectric, and chained add calls fill it. query then chooses
 * matching rows by the first path segment of the URI and copies the requested columns into a
 * MatrixCursor. The write methods change nothing.
 */
package com.pa.caller;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plays the phone's contacts provider: the contact list, its name filter, one contact by id, the
 * phone lookup by number, and the structured-name and nickname data rows.
 */
public class FakeContactsProvider extends ContentProvider {

    /**
     * Each map is one contact keyed by column name. The same map answers contact, phone-lookup and
     * data queries, with data1 as the nickname, data2 the given name and data3 the family name.
     */
    private final List<Map<String, Object>> contacts = new ArrayList<>();

    /**
     * Registers a new instance under the contacts authority and returns it, so add calls can be
     * chained onto it.
     */
    public static FakeContactsProvider install() {
        return Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * display_name joins the given and family names: "Ann" and "Lee" give "Ann Lee", a missing
     * family name gives "Ann", and a missing given name gives "Lee". It returns this so contacts
     * can be added in a chain.
     */
    public FakeContactsProvider add(int id, String number, String given, String family, String nickname, String phonetic) {
        Map<String, Object> row = new HashMap<>();
        row.put("_id", id);
        row.put("display_name", given == null ? family : given + (family == null ? "" : " " + family));
        row.put("number", number);
        row.put("data2", given);
        row.put("data3", family);
        row.put("data1", nickname);
        row.put("phonetic_name", phonetic);
        contacts.add(row);
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : contacts) {
            String name = ((String) row.get("display_name")).toLowerCase(Locale.ROOT);
            if (path.get(0).equals("phone_lookup")) {
                if (digits(path.get(1)).equals(digits((String) row.get("number")))) rows.add(row);
            } else if (path.get(0).equals("data")) {
                boolean nick = args[1].equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
                if (row.get("_id").toString().equals(args[0]) && (!nick || row.get("data1") != null)) rows.add(row);
            } else if (path.size() == 1
                    || (path.get(1).equals("filter") && name.contains(path.get(2).toLowerCase(Locale.ROOT)))
                    || row.get("_id").toString().equals(path.get(1))) {
                rows.add(row);
            }
        }
        // A null projection returns all seven stored columns. A requested column that is not
        // stored comes back as null in every row.
        String[] columns = projection != null ? projection
                : new String[]{"_id", "display_name", "number", "data1", "data2", "data3", "phonetic_name"};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * Keeps only the digits 0 to 9, so spaces, dashes, brackets and "+" do not affect the match.
     */
    private static String digits(String number) {
        return number.replaceAll("[^0-9]", "");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes are ignored. insert returns no URI, and delete and update report zero rows changed.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
