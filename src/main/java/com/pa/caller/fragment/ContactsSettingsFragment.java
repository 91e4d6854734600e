/*
 * Lists the device contacts by display name and opens a ContactDetailsDialog for the one tapped. A
 * CursorLoader on the contacts provider delivers the full list through onLoadFinished into a
 * CursorAdapter. Typing in the action-bar SearchView runs the adapter's filter, whose provider
 * queries the contacts filter URI, and clearing the search restarts the loader to bring back the
 * full list. The list and the click handler share the adapter's current cursor, and loaderCursor
 * records which cursor the loader owns, so only filter cursors are closed here.
 */
package com.pa.caller.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.pa.caller.donate.R;
import com.pa.caller.speech.TtsManager;
import com.pa.caller.util.AnalyticsTracker;

public class ContactsSettingsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {
    private ContactsAdapter contactsAdapter;
    private ListView contactsList;
    private String currentQuery = null;
    private ContactDetailsDialog selectedDialog;
    private TtsManager ttsReader;
    /**
     * Holds the last cursor the loader delivered; changeCursor compares against it by identity and
     * skips closing it.
     */
    private Cursor loaderCursor;

    private class ContactsAdapter extends CursorAdapter {
        private LayoutInflater inflater;

        public ContactsAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Reads the display_name column by name, so both the loader cursor and a filter cursor
         * work as long as they carry that column.
         */
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.txtContactName)).setText(cursor.getString(cursor.getColumnIndex("display_name")));
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return this.inflater.inflate(R.layout.contacts_list_item, parent, false);
        }

        /**
         * The loader owns and closes its own cursor, so only a cursor the filter made is closed
         * when it is replaced.
         */
        public void changeCursor(Cursor cursor) {
            Cursor old = swapCursor(cursor);
            if (old != null && old != ContactsSettingsFragment.this.loaderCursor) {
                old.close();
            }
        }
    }

    /**
     * The filter provider is reinstalled on every load. A filter result replaces the adapter's
     * cursor, and is closed when a load replaces it.
     */
    public void bindCursor(Loader<Cursor> loader, Cursor data) {
        // The swap runs before loaderCursor is updated, so the cursor being replaced is compared
        // with the previous loader cursor. An old loader cursor is left open for the loader to
        // close, while a filter cursor is closed.
        this.contactsAdapter.changeCursor(data);
        this.loaderCursor = data;
        this.contactsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence name) {
                // The typed text is URI-encoded and appended to the filter URI, and the results
                // are sorted by display name like the full list.
                return ContactsSettingsFragment.this.getActivity().getContentResolver().query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(name.toString())), null, null, null, "display_name");
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.contacts_settings);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }
        setHasOptionsMenu(true);
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Asks for all columns (null projection) with no selection, sorted by display_name.
        return new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name");
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contacts_settings, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setIconified(true);
        searchView.setOnQueryTextListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_contacts_settings, container, false);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        bindCursor(loader, data);
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // This uses swapCursor rather than changeCursor, so nothing is closed here; the loader
        // closes its own cursor.
        this.contactsAdapter.swapCursor(null);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            try {
                getFragmentManager().popBackStack();
            } catch (Exception e) {
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    public boolean onQueryTextChange(String query) {
        try {
            // Worked case: typing "A" and then "An" runs the filter twice. Clearing to "" while
            // currentQuery is "An" restarts loader 0 for the full list. A second empty change does
            // nothing, because currentQuery is then empty.
            if (!TextUtils.isEmpty(query)) {
                this.contactsAdapter.getFilter().filter(query);
            } else if (!TextUtils.isEmpty(this.currentQuery) && isAdded()) {
                getLoaderManager().restartLoader(0, null, this);
            }
            this.currentQuery = query;
        } catch (Exception e) {
        }
        // Returning false lets the SearchView apply its default handling as well.
        return false;
    }

    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.contactsList = (ListView) view.findViewById(R.id.listContacts);
        // The adapter starts with no cursor and no auto-requery; rows appear once the loader
        // delivers.
        this.contactsAdapter = new ContactsAdapter(getActivity(), null, false);
        this.contactsList.setAdapter(this.contactsAdapter);
        // Loader id 0 is the same id that restartLoader uses when the search is cleared.
        getLoaderManager().initLoader(0, null, this);
        this.ttsReader = TtsManager.getInstance(getActivity(), new TtsManager.FinishListener() {
            public void onFinished() {
            }
        });
        this.contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Cursor selectedCursor = ContactsSettingsFragment.this.contactsAdapter.getCursor();
                // The adapter's current cursor may be a filter result, so the position maps to the
                // row as it is shown on screen.
                selectedCursor.moveToPosition(position);
                // Only the contact's _id is read from the row, and the shared TtsManager is handed
                // over so the dialog does not have to fetch one.
                ContactsSettingsFragment.this.selectedDialog = ContactDetailsDialog.newInstance(selectedCursor.getInt(selectedCursor.getColumnIndex("_id")), "", ContactsSettingsFragment.this.ttsReader);
                ContactsSettingsFragment.this.selectedDialog.show(ContactsSettingsFragment.this.getFragmentManager(), "dialog");
            }
        });
        AnalyticsTracker.getInstance(getActivity(), AnalyticsTracker.TrackerType.APP_TRACKER).sendScreenView("Customize Contacts");
    }
}
