/*
 * Robolectric tests for the Customize Contacts screen and for CallerDatabase. openScreen launches
 * the app with three fake contacts and opens the screen from card 5. names then waits for the list
 * rows, which are loaded and filtered off the main thread, and openDialog taps a row and returns
 * the view of the dialog fragment tagged "dialog". The tests cover searching, muting and renaming
 * through the dialog, the state kept across a recreation, and direct inserts, updates and app
 * selections in the database.
 */
package com.pa.caller;

import static com.pa.caller.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pa.caller.database.CallerDatabase;
import com.pa.caller.donate.R;
import com.pa.caller.model.AppInfo;
import com.pa.caller.model.ContactDetails;
import com.pa.caller.ui.TalkerUI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsScreenTest {

    private TalkerUI ui;
    private ListView list;

    @Before
    public void setUp() {
        freshDatabase();
    }

    private void openScreen() throws InterruptedException {
        grantHomePermissions();
        FakeContactsProvider.install()
                .add(7, "555-1234", "Ann", "Lee", null, null)
                .add(8, "555-5678", "Bob", "Roe", null, null)
                .add(9, "555-0000", "Dan", "Day", null, null);
        ui = launch();
        tapCard(ui, 5);
        assertEquals("Customize Contacts", ui.getSupportActionBar().getTitle());
        list = (ListView) ui.findViewById(R.id.listContacts);
        // Waits until all three contacts are listed before any test touches the list.
        names(3);
    }

    /** Waits for the loader or the filter, which run off the main thread, to show that many rows. */
    private List<String> names(int count) throws InterruptedException {
        // Polls up to 200 times with a 10 ms sleep, which is about 2 seconds, and then reads
        // whatever is shown even if the count never matched.
        for (int tries = 0; tries < 200 && list.getAdapter().getCount() != count; tries++) {
            idle();
            Thread.sleep(10);
        }
        // Measuring and laying out the list at 480 by 800 makes the ListView create its row views;
        // getChildCount counts only rows that have been laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private View openDialog(int position) {
        list.performItemClick(list.getChildAt(position), position, 0);
        idle();
        return ((DialogFragment) ui.getFragmentManager().findFragmentByTag("dialog")).getView();
    }

    @Test
    public void listSearchAndSaveAContactsMuteAndCustomName() throws Exception {
        openScreen();
        SearchView search = (SearchView) shadowOf(ui).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // "an" matches "Ann Lee" and "Dan Day" but not "Bob Roe", so two rows remain.
        search.setQuery("an", false);
        assertEquals(List.of("Ann Lee", "Dan Day"), names(2));
        search.setQuery("", false);
        assertEquals(List.of("Ann Lee", "Bob Roe", "Dan Day"), names(3));

        View dialog = openDialog(0);
        EditText name = (EditText) dialog.findViewById(R.id.editContactName);
        assertEquals("Ann Lee", name.getText().toString());
        // The name field stays disabled until checkCustomizeName is ticked.
        assertFalse(name.isEnabled());
        dialog.findViewById(R.id.checkMuteContact).performClick();
        dialog.findViewById(R.id.txtSaveContact).performClick();
        idle();
        assertTrue(CallerDatabase.getInstance(app()).getContactDetails(7).isMuted());

        dialog = openDialog(1);
        name = (EditText) dialog.findViewById(R.id.editContactName);
        dialog.findViewById(R.id.checkCustomizeName).performClick();
        assertTrue(name.isEnabled());
        name.setText("");
        dialog.findViewById(R.id.txtSaveContact).performClick();
        // An empty custom name brings up the custom_name_alert dialog, and the contact dialog
        // stays open instead of saving.
        assertEquals(ui.getString(R.string.custom_name_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNotNull(ui.getFragmentManager().findFragmentByTag("dialog"));
        // Reset defaults puts the contact's own name back into the field.
        dialog.findViewById(R.id.txtResetDefaults).performClick();
        assertEquals("Bob Roe", name.getText().toString());
        dialog.findViewById(R.id.checkCustomizeName).performClick();
        name.setText("Bobby");
        dialog.findViewById(R.id.btnReadName).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow does not call onInit by itself, so the test fires SUCCESS to let the queued
        // text be spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Bobby", shadowOf(tts).getLastSpokenText());
        dialog.findViewById(R.id.txtSaveContact).performClick();
        idle();
        // A save that succeeds removes the dialog fragment.
        assertNull(ui.getFragmentManager().findFragmentByTag("dialog"));
        ContactDetails bob = CallerDatabase.getInstance(app()).getContactDetails(8);
        assertTrue(bob.isNameCustomFlag());
        assertEquals("Bobby", bob.getCustomName());
        // Bob's row must not pick up Ann's mute from the earlier save.
        assertFalse(bob.isMuted());

        dialog = openDialog(1);
        assertEquals("Bobby", ((EditText) dialog.findViewById(R.id.editContactName)).getText().toString());
    }

    @Test
    public void aSearchAndAnOpenContactSurviveARecreation() throws Exception {
        openScreen();
        SearchView search = (SearchView) shadowOf(ui).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("an", false);
        assertEquals(List.of("Ann Lee", "Dan Day"), names(2));
        // Row 1 of the filtered list is Dan Day, which is the contact the dialog is expected to
        // show after recreating.
        openDialog(1);

        ui = recreate();
        list = (ListView) ui.findViewById(R.id.listContacts);
        // After recreating, the list shows all three contacts again: the search filter is not
        // reapplied to the list.
        assertEquals(List.of("Ann Lee", "Bob Roe", "Dan Day"), names(3));
        // The recreated adapter must still hold an open cursor.
        assertFalse(((CursorAdapter) list.getAdapter()).getCursor().isClosed());
        View dialog = ((DialogFragment) ui.getFragmentManager().findFragmentByTag("dialog")).getView();
        assertEquals("Dan Day", ((EditText) dialog.findViewById(R.id.editContactName)).getText().toString());
        dialog.findViewById(R.id.btnReadName).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Dan Day", shadowOf(tts).getLastSpokenText());
        dialog.findViewById(R.id.checkMuteContact).performClick();
        dialog.findViewById(R.id.txtSaveContact).performClick();
        assertTrue(CallerDatabase.getInstance(app()).getContactDetails(9).isMuted());
        // Saving from the restored dialog stores the row under contact id 9, and no row is stored
        // under id 0.
        assertNull(CallerDatabase.getInstance(app()).getContactDetails(0));
    }

    @Test
    public void databaseInsertsUpdatesAndLooksUp() {
        CallerDatabase db = CallerDatabase.getInstance(app());
        // A fresh database has no contact rows, and a negative id finds nothing.
        assertNull(db.getContactDetails(7));
        assertNull(db.getContactDetails(-1));
        ContactDetails ann = new ContactDetails();
        ann.setContactId(7);
        ann.setCustomName("Annie");
        ann.setNumber("555-0123");
        db.saveContact(ann);
        ContactDetails saved = db.getContactDetails(7);
        assertTrue(saved.getId() >= 0);
        // The number read back is its digits in reverse order with the dash dropped.
        assertEquals("3210555", saved.getNumber());
        saved.setMuted(true);
        saved.setNumber("555-0123");
        db.saveContact(saved);
        assertTrue(db.getContactDetails(7).isMuted());
        // Saving a contact that already exists updates its row and keeps its id, instead of
        // inserting a second row.
        assertEquals(saved.getId(), db.getContactDetails(7).getId());

        List<AppInfo> apps = db.getAllApps();
        // A fresh database holds 12 apps.
        assertEquals(12, apps.size());
        for (AppInfo app : apps) app.setSelected(app.getPackageName().startsWith("com.google"));
        db.updateAppSelections(apps);
        assertTrue(db.isAppSelected("com.google.android.gm"));
        assertFalse(db.isAppSelected("com.whatsapp"));
        // A package that is not in the table is reported as not selected.
        assertFalse(db.isAppSelected("com.unknown.app"));
    }
}
