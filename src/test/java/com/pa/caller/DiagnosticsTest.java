/*
 * Robolectric tests of the Diagnostics screen. Each test opens it by launching TalkerUI on a fresh
 * database with the home permissions granted, then tapping card 6. The tests press its Start,
 * status-row and Mail controls. They read the outcome from the newest AlertDialog, from the next
 * activity the screen starts, and from SharedPreferences through Prefs. The first test changes
 * settings step by step, so each assertion depends on the steps before it.
 */
package com.pa.caller;

import static com.pa.caller.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.MailTo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pa.caller.donate.R;
import com.pa.caller.fragment.CallAlertSettingsFragment;
import com.pa.caller.fragment.SmsSettingsFragment;
import com.pa.caller.fragment.VoiceSettingsFragment;
import com.pa.caller.ui.TalkerUI;
import com.pa.caller.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    /**
     * A new activity is launched for every test in setUp, and every helper looks up its views
     * here.
     */
    private TalkerUI ui;

    @Before
    public void setUp() {
        freshDatabase();
        grantHomePermissions();
        ui = launch();
        // Card index 6 is the Diagnostics card. The title check makes every test fail early if the
        // tap reached some other screen.
        tapCard(ui, 6);
        assertEquals("Diagnostics", ui.getSupportActionBar().getTitle());
    }

    /**
     * Clicks Start and returns the message of the most recent AlertDialog, which is the result
     * dialog Start is expected to show.
     */
    private CharSequence startSays() {
        ui.findViewById(R.id.btnStartDiagnose).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    /**
     * getCompoundDrawables returns left, top, right and bottom, so index 2 is the right-hand icon.
     * A row counts as ticked when that icon is set.
     */
    private boolean ticked(int row) {
        return ((TextView) ui.findViewById(row)).getCompoundDrawables()[2] != null;
    }

    @Test
    public void startWarnsOrOffersToClearTheSettingsAndTicksTheRows() {
        // With the talker turned off, Start reports it as disabled and leaves the talker row
        // unticked.
        Prefs.setTalkerEnabled(app(), false);
        assertTrue(startSays().toString().contains("disabled"));
        assertFalse(ticked(R.id.txtTalkerStatusDiag));
        // With no speech engine installed, Start offers the installer and leaves the TTS row unticked.
        assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(ui).getNextStartedActivity().getAction());
        assertFalse(ticked(R.id.txtTTSStatusDiag));
        installTtsEngine("com.example.tts");

        Prefs.setTalkerEnabled(app(), true);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Silent ringer mode gives its own warning even though the talker is now enabled.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(startSays().toString().contains("Silent mode"));

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // With a normal ringer every check passes: the message is the success string, no installer
        // is started, and the TTS, call and SMS rows are all ticked.
        assertEquals(ui.getString(R.string.diag_success_msg), startSays());
        assertNull(shadowOf(ui).getNextStartedActivity());
        assertTrue(ticked(R.id.txtTTSStatusDiag));
        assertTrue(ticked(R.id.txtCallStatusDiag));
        assertTrue(ticked(R.id.txtSMSStatusDiag));
        // OK on the success dialog does not clear anything yet. It opens the clear-data warning,
        // and the activity keeps running until that second dialog is confirmed, which empties
        // every preference and finishes the activity.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(ui.getString(R.string.clear_data_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(ui.isFinishing());
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Prefs.getPrefs(app()).getAll().isEmpty());
        assertTrue(ui.isFinishing());
    }

    @Test
    public void statusRowsOpenTheirScreens() {
        // rows and screens are parallel arrays, so row i must open screens[i]. Both language views
        // lead to the voice settings.
        int[] rows = {R.id.txtCallStatusDiag, R.id.txtSMSStatusDiag, R.id.rlLangDiag, R.id.txtLanguageDiag};
        Class<?>[] screens = {CallAlertSettingsFragment.class, SmsSettingsFragment.class,
                VoiceSettingsFragment.class, VoiceSettingsFragment.class};
        for (int i = 0; i < rows.length; i++) {
            ui.findViewById(rows[i]).performClick();
            idle();
            assertEquals(screens[i], shown(ui).getClass());
            // Going back returns to Diagnostics, so the next row can be found in ui. idle lets the
            // pending fragment transaction run first.
            ui.onBackPressed();
            idle();
        }
    }

    @Test
    public void mailNeedsAMessageAndSendsItWithTheReport() {
        ui.findViewById(R.id.btnMail).performClick();
        idle();
        // The bug-report dialog is a DialogFragment registered under the tag "Bug Report", and its
        // view holds the message field and the Send button.
        View dialog = ((DialogFragment) ui.getFragmentManager().findFragmentByTag("Bug Report")).getView();
        EditText message = (EditText) dialog.findViewById(R.id.editBugReport);
        // Sending an empty message sets an error on the field and starts no activity.
        dialog.findViewById(R.id.btnSend).performClick();
        assertEquals(ui.getString(R.string.enter_message), message.getError());
        assertNull(shadowOf(ui).getNextStartedActivity());

        // The "&" and "#" in the text check that they survive URI encoding inside the mailto body.
        message.setText("Calls & SMS are silent #2");
        dialog.findViewById(R.id.btnSend).performClick();
        Intent chooser = shadowOf(ui).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SENDTO mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        MailTo mailTo = MailTo.parse(mail.getDataString());
        assertEquals("feedback@mail.example", mailTo.getTo());
        assertEquals("Caller Name Talker", mailTo.getSubject());
        // MailTo splits the decoded query at every "&", so the body is read as one query value, as a mail app reads it.
        String body = Uri.parse(mail.getDataString().substring("mailto:".length())).getQueryParameter("body");
        // The body is the user's text, then blank lines, then a report that starts with "PRO
        // Version" and the TTS status. Only this prefix is checked, so the rest of the report may
        // vary.
        assertTrue(body.startsWith("Calls & SMS are silent #2\n\n\n\n\nPRO Version\nTTS Stat : true"));
    }
}
