/*
 * Robolectric tests of the home screen: its toolbar, the talker toggle, the grid of cards, and the
 * runtime-permission flow behind them. Each test starts on a fresh database. It grants or denies
 * permissions through TestSupport before or during the test and feeds results back with
 * answerPermissions, using the request code the screen is expected to use. requestedPermissions
 * checks whether the screen asked the system for permissions by taking the next activity started
 * for result.
 */
package com.pa.caller;

import static com.pa.caller.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pa.caller.donate.R;
import com.pa.caller.fragment.CallAlertSettingsFragment;
import com.pa.caller.fragment.ContactsSettingsFragment;
import com.pa.caller.fragment.DiagnosticsFragment;
import com.pa.caller.fragment.GeneralSettingsFragment;
import com.pa.caller.fragment.HomeMenuFragment;
import com.pa.caller.fragment.OtherAlertsFragment;
import com.pa.caller.fragment.VoiceSettingsFragment;
import com.pa.caller.ui.TalkerUI;
import com.pa.caller.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * GRANTED and DENIED equal the platform values PERMISSION_GRANTED (0) and PERMISSION_DENIED
     * (-1) that permission results carry.
     */
    private static final String CONTACTS = Manifest.permission.READ_CONTACTS;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String SMS = Manifest.permission.RECEIVE_SMS;
    private static final int GRANTED = 0, DENIED = -1;

    @Before
    public void setUp() {
        freshDatabase();
    }

    private static ToggleButton toggle(TalkerUI ui) {
        return (ToggleButton) ui.findViewById(R.id.toggleTalkerStatus);
    }

    /**
     * Robolectric records a permission request as an activity started for result with the
     * REQUEST_PERMISSIONS action. Reading it removes it from the queue, so each call sees only the
     * request made since the last call.
     */
    private static boolean requestedPermissions(TalkerUI ui) {
        ShadowActivity.IntentForResult request = shadowOf(ui).getNextStartedActivityForResult();
        return request != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction());
    }

    @Test
    public void launchShowsTheToolbarToggleAndCards() {
        TalkerUI ui = launch();

        assertEquals("Caller Talker", ui.getSupportActionBar().getTitle());
        assertTrue(toggle(ui).isChecked());
        GridView grid = (GridView) ui.findViewById(R.id.gridViewMenu);
        // The grid has eight entries: seven titled cards from men_items, and at position 7 a plain
        // TextView that rates the app.
        assertEquals(8, grid.getAdapter().getCount());
        String[] titles = ui.getResources().getStringArray(R.array.men_items);
        assertEquals(7, titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) grid.getChildAt(i).findViewById(R.id.txtMenuTitle)).getText().toString());
        }
        assertEquals("Rate this app", ((TextView) grid.getChildAt(7)).getText().toString());
    }

    @Test
    public void toggleTurnsTheTalkerOffAndOnThroughThePermissions() {
        grant(CONTACTS, PHONE, SMS);
        TalkerUI ui = launch();

        // The first click turns the talker off, stores that in Prefs, and broadcasts action_talker
        // with toggle_talker_status false.
        toggle(ui).performClick();
        assertFalse(Prefs.isTalkerEnabled(app()));
        assertFalse(toggle(ui).isChecked());
        Intent widgetUpdate = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("action_talker", widgetUpdate.getAction());
        assertFalse(widgetUpdate.getBooleanExtra("toggle_talker_status", true));

        // With all three permissions granted, turning the talker back on needs no permission
        // request.
        toggle(ui).performClick();
        assertTrue(Prefs.isTalkerEnabled(app()));
        assertTrue(toggle(ui).isChecked());

        // The talker is turned off again and SMS is revoked, so the next click has to ask for
        // permissions. The answer under request code 0 with SMS denied leaves the talker off.
        toggle(ui).performClick();
        deny(SMS);
        toggle(ui).performClick();
        assertTrue(requestedPermissions(ui));
        answerPermissions(ui, shown(ui), 0, new String[]{CONTACTS, PHONE, SMS}, new int[]{GRANTED, GRANTED, DENIED});
        assertFalse(Prefs.isTalkerEnabled(app()));
        assertFalse(toggle(ui).isChecked());
    }

    @Test
    public void startUpChainRestoresWhatADenialTurnedOff() {
        // Stores the state that earlier denials leave behind: all three features off, each with
        // its off_by_perm flag set. Launching should then walk through the permissions and restore
        // each feature.
        Prefs.getPrefs(app()).edit().putBoolean("app_off_by_perm", true).putBoolean("call_off_by_perm", true)
                .putBoolean("sms_off_by_perm", true).putBoolean("chkEnableTalker", false)
                .putBoolean("chkEnableCallAlert", false).putBoolean("chkSMSModeEnabled", false).commit();
        // Asking for a rationale on contacts makes start-up explain the request in a dialog before
        // it asks the system.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(CONTACTS, true);
        TalkerUI ui = launch();

        // The rationale comes first, and its OK asks the system again.
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ui.getString(R.string.perm_req_contacts), shadowOf(rationale).getMessage().toString());
        assertFalse(requestedPermissions(ui));
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(requestedPermissions(ui));

        grant(CONTACTS);
        // The start-up chain uses request codes 4, 5 and 6 for contacts, phone and SMS. Each grant
        // turns its feature back on, and the next request follows straight away.
        answerPermissions(ui, shown(ui), 4, new String[]{CONTACTS}, new int[]{GRANTED});
        assertTrue(Prefs.isTalkerEnabled(app()));
        assertTrue(requestedPermissions(ui));
        grant(PHONE);
        answerPermissions(ui, shown(ui), 5, new String[]{PHONE}, new int[]{GRANTED});
        assertTrue(Prefs.isCallAlertEnabled(app()));
        assertTrue(requestedPermissions(ui));
        grant(SMS);
        answerPermissions(ui, shown(ui), 6, new String[]{SMS}, new int[]{GRANTED});
        assertTrue(Prefs.isSmsModeEnabled(app()));

        // After the whole chain is granted, all three off_by_perm flags are cleared.
        SharedPreferences prefs = Prefs.getPrefs(app());
        assertFalse(prefs.getBoolean("app_off_by_perm", true));
        assertFalse(prefs.getBoolean("call_off_by_perm", true));
        assertFalse(prefs.getBoolean("sms_off_by_perm", true));
    }

    @Test
    public void cardsOpenTheirScreensAndUpAndBackReturnHome() {
        grant(CONTACTS, PHONE, SMS);
        FakeContactsProvider.install();
        TalkerUI ui = launch();
        // screens is indexed by card position, from card 0 to card 6.
        Class<?>[] screens = {GeneralSettingsFragment.class, CallAlertSettingsFragment.class,
                com.pa.caller.fragment.SmsSettingsFragment.class, OtherAlertsFragment.class,
                VoiceSettingsFragment.class, ContactsSettingsFragment.class, DiagnosticsFragment.class};
        for (int card = 0; card < screens.length; card++) {
            tapCard(ui, card);
            assertEquals(screens[card], shown(ui).getClass());
            // Even cards return with the back key and odd cards with the toolbar home button, so
            // both ways home are tested.
            if (card % 2 == 0) {
                ui.onBackPressed();
            } else {
                shadowOf(ui).clickMenuItem(android.R.id.home);
            }
            idle();
            assertTrue(shown(ui) instanceof HomeMenuFragment);
            assertEquals("Caller Talker", ui.getSupportActionBar().getTitle());
        }

        // Card 7 opens the app's own link, and the toolbar's call-history item opens the store
        // page of another package.
        tapCard(ui, 7);
        assertEquals(ui.getString(R.string.app_link), shadowOf(ui).getNextStartedActivity().getDataString());
        shadowOf(ui).clickMenuItem(R.id.action_call_histrory);
        assertEquals("market://details?id=com.pa.calllog.tracker", shadowOf(ui).getNextStartedActivity().getDataString());
    }

    @Test
    public void permissionCardsOpenOnlyOnceGrantedAndADenialTurnsTheirFeatureOff() {
        // Only contacts is granted, so start-up asks for the phone permission next. Denying it
        // under request code 5 turns call alerts off and sets call_off_by_perm.
        grant(CONTACTS);
        TalkerUI ui = launch();
        answerPermissions(ui, shown(ui), 5, new String[]{PHONE}, new int[]{DENIED});
        assertFalse(Prefs.isCallAlertEnabled(app()));
        assertTrue(Prefs.getPrefs(app()).getBoolean("call_off_by_perm", false));

        // Without the SMS permission, card 2 asks for it instead of opening its screen. A denial
        // under request code 3 keeps the home menu shown and turns SMS alerts off.
        tapCard(ui, 2);
        assertTrue(requestedPermissions(ui));
        assertTrue(shown(ui) instanceof HomeMenuFragment);
        answerPermissions(ui, shown(ui), 3, new String[]{SMS}, new int[]{DENIED});
        assertTrue(shown(ui) instanceof HomeMenuFragment);
        assertFalse(Prefs.isSmsModeEnabled(app()));
        assertTrue(Prefs.getPrefs(app()).getBoolean("sms_off_by_perm", false));

        // Card 1 asks for the phone permission, and granting it under request code 2 opens the
        // call-alert screen.
        tapCard(ui, 1);
        assertTrue(requestedPermissions(ui));
        answerPermissions(ui, shown(ui), 2, new String[]{PHONE}, new int[]{GRANTED});
        assertTrue(shown(ui) instanceof CallAlertSettingsFragment);
    }
}
