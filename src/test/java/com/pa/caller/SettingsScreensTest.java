/*
 * Robolectric tests of the General, Call Alerts and SMS Alerts preference screens, and of the call
 * schedule that Prefs checks. setUp launches the home screen with its permissions granted. open
 * taps a card and checks the title and the expected preference keys. click presses a preference
 * and lets the work it posts run. restoreDefaults checks both buttons of the reset dialog. The
 * final test writes the schedule window straight into SharedPreferences relative to the current
 * time.
 */
package com.pa.caller;

import static com.pa.caller.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.pa.caller.custom.TimeRangeDialog;
import com.pa.caller.donate.R;
import com.pa.caller.fragment.GeneralSettingsFragment;
import com.pa.caller.fragment.PrivacyPolicyFragment;
import com.pa.caller.ui.TalkerUI;
import com.pa.caller.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private TalkerUI ui;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        freshDatabase();
        grantHomePermissions();
        ui = launch();
        prefs = Prefs.getPrefs(app());
    }

    /**
     * Each key is also passed as the assertion message, so a failure names the missing preference.
     */
    private PreferenceFragment open(int card, String title, String... keys) {
        tapCard(ui, card);
        PreferenceFragment screen = (PreferenceFragment) shown(ui);
        assertEquals(title, ui.getSupportActionBar().getTitle());
        for (String key : keys) {
            assertNotNull(key, screen.findPreference(key));
        }
        return screen;
    }

    private static void click(PreferenceFragment screen, String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        idle();
    }

    /** Cancel keeps the settings; OK resets them and closes the app. */
    private void restoreDefaults(PreferenceFragment screen, String key) {
        // The reset dialog is opened twice because Cancel dismisses the first one. Callers check
        // the reset values afterwards.
        click(screen, key);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ui.isFinishing());
        click(screen, key);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(ui.isFinishing());
    }

    /**
     * Sets one picker and presses the dialog's own OK button. The same dialog is used first for
     * the start time and then for the end time.
     */
    private static void pick(Dialog dialog, int picker, int hour, int minute) {
        TimePicker timePicker = (TimePicker) dialog.findViewById(picker);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        dialog.findViewById(R.id.btnOK).performClick();
        idle();
    }

    @Test
    public void generalSettingsScheduleNameStyleVolumePrivacyAndDefaults() {
        PreferenceFragment screen = open(0, "General Settings", "prefDefaultsGeneral", "chkSilentMode", "chkOnlyContacts",
                "chkLowerRingtone", "chkUseCustomVolume", "custom_volume", "chkOnlyHeadphone", "chkCallerSchedule",
                "namePreference", "prefPrivacyPolicy");

        // Ticking the schedule opens the time-range dialog. After the start is set to 22:00, the
        // end picker becomes visible.
        click(screen, "chkCallerSchedule");
        Dialog times = ShadowDialog.getLatestDialog();
        assertTrue(times instanceof TimeRangeDialog);
        pick(times, R.id.pickerStartTime, 22, 0);
        assertEquals(View.VISIBLE, times.findViewById(R.id.pickerEndTime).getVisibility());
        // An end time equal to the start is rejected with an alert, and the range dialog stays
        // open.
        pick(times, R.id.pickerEndTime, 22, 0);
        assertEquals(ui.getString(R.string.start_end_same_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(times.isShowing());
        // 6:30 is accepted and closes the dialog. Minutes are not zero-padded in the summary, so
        // 22:00 shows as "22:0".
        pick(times, R.id.pickerEndTime, 6, 30);
        assertFalse(times.isShowing());
        assertEquals("22:0 - 6:30", screen.findPreference("chkCallerSchedule").getSummary());
        assertEquals(22, prefs.getInt("start_hour", -1));
        assertEquals(0, prefs.getInt("start_min", -1));
        assertEquals(6, prefs.getInt("end_hour", -1));
        assertEquals(30, prefs.getInt("end_min", -1));
        // Unticking the schedule removes the stored times and clears the summary.
        click(screen, "chkCallerSchedule");
        assertFalse(prefs.contains("start_hour") || prefs.contains("end_min"));
        assertEquals("", screen.findPreference("chkCallerSchedule").getSummary());

        click(screen, "namePreference");
        // List item 3 of the name style dialog is "Nickname", which is stored and shown as the
        // summary.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        assertEquals("Nickname", Prefs.getStringPref(app(), "namePreference"));
        assertEquals("Nickname", screen.findPreference("namePreference").getSummary());

        click(screen, "custom_volume");
        Dialog volume = ShadowDialog.getLatestDialog();
        ((SeekBar) volume.findViewById(R.id.seekAlertVolume)).setProgress(80);
        // Cancel discards the moved seekbar, so custom_volume is never written. OK stores 80.
        press(volume, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs.contains("custom_volume"));
        click(screen, "custom_volume");
        volume = ShadowDialog.getLatestDialog();
        ((SeekBar) volume.findViewById(R.id.seekAlertVolume)).setProgress(80);
        press(volume, AlertDialog.BUTTON_POSITIVE);
        assertEquals(80, prefs.getInt("custom_volume", 0));

        click(screen, "prefPrivacyPolicy");
        assertTrue(shown(ui) instanceof PrivacyPolicyFragment);
        assertEquals("Privacy Policy", ui.getSupportActionBar().getTitle());
        // The toolbar home button returns from the privacy policy to General Settings.
        shadowOf(ui).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(shown(ui) instanceof GeneralSettingsFragment);

        prefs.edit().putBoolean("chkSilentMode", true).commit();
        // Silent mode is set just before resetting, so the check proves the reset turned it back
        // off and cleared the name style to "".
        restoreDefaults(screen, "prefDefaultsGeneral");
        assertFalse(prefs.getBoolean("chkSilentMode", true));
        assertEquals("", prefs.getString("namePreference", null));
    }

    @Test
    public void callAlertSettingsRestoreTheDelayDefaults() {
        PreferenceFragment screen = open(1, "Call Alerts", "chkEnableCallAlert", "prefDefaultsCall", "editStartDelay",
                "editRepeatInterval", "editRepeatCount", "chkSilenceOnFlip", "editCallerNamePreText",
                "editCallerNamePostText", "chkCallWaitAlert", "editUnknownName");
        // The delay is stored as a string, and getIntPref reads the default "2" as 2.
        assertEquals(2, Prefs.getIntPref(app(), "editStartDelay", -1));

        prefs.edit().putString("editStartDelay", "9").putString("editCallerNamePostText", "rings").commit();
        click(screen, "prefDefaultsCall");
        // Cancel keeps the changed delay of "9". OK then restores "2", "15" and "Calling".
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("9", prefs.getString("editStartDelay", null));
        restoreDefaults(screen, "prefDefaultsCall");
        assertEquals("2", prefs.getString("editStartDelay", null));
        assertEquals("15", prefs.getString("editRepeatInterval", null));
        assertEquals("Calling", prefs.getString("editCallerNamePostText", null));
    }

    @Test
    public void smsSettingsSwitchTellsTheWidgetAndRestoresTheSmsDefaults() {
        PreferenceFragment screen = open(2, "SMS Alerts", "chkSMSModeEnabled", "chkSMSReadEnabled", "chkSMSReadPrompt",
                "editSMSPreText", "editSMSPostText", "editStartDelaySMS", "prefDefaultsSms");

        click(screen, "chkSMSModeEnabled");
        assertFalse(Prefs.isSmsModeEnabled(app()));
        assertFalse(((CheckBoxPreference) screen.findPreference("chkSMSModeEnabled")).isChecked());
        // Turning SMS mode off also sends the action_talker broadcast, as the home toggle does.
        assertEquals("action_talker", shadowOf(app()).getBroadcastIntents().get(0).getAction());

        prefs.edit().putBoolean("chkSMSReadEnabled", true).putString("editStartDelaySMS", "5").commit();
        click(screen, "prefDefaultsSms");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("5", prefs.getString("editStartDelaySMS", null));
        // The reset turns SMS mode back on, turns reading off, and restores the pre-text and a
        // delay of "0".
        restoreDefaults(screen, "prefDefaultsSms");
        assertTrue(Prefs.isSmsModeEnabled(app()));
        assertFalse(Prefs.isSmsReadEnabled(app()));
        assertEquals("SMS from", prefs.getString("editSMSPreText", null));
        assertEquals("0", prefs.getString("editStartDelaySMS", null));
    }

    private void schedule(int startOffsetMinutes, int endOffsetMinutes) {
        // Calendar.add carries minutes into hours and days, so at 23:59 an offset of +2 stores
        // 0:01.
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        start.add(Calendar.MINUTE, startOffsetMinutes);
        end.add(Calendar.MINUTE, endOffsetMinutes);
        prefs.edit().putBoolean("chkCallerSchedule", true)
                .putInt("start_hour", start.get(Calendar.HOUR_OF_DAY)).putInt("start_min", start.get(Calendar.MINUTE))
                .putInt("end_hour", end.get(Calendar.HOUR_OF_DAY)).putInt("end_min", end.get(Calendar.MINUTE)).commit();
    }

    @Test
    public void isWithinScheduleFollowsTheWindow() {
        // The window from two minutes ago to two minutes ahead contains now, and shouldSpeak is
        // false while it does.
        schedule(-2, 2);
        assertTrue(Prefs.isWithinSchedule(app()));
        assertFalse(Prefs.shouldSpeak(app()));
        schedule(10, 20);
        assertFalse(Prefs.isWithinSchedule(app()));
        // A window that wraps past midnight: from just after now round to just before it.
        schedule(3, 2);
        assertTrue(Prefs.isWithinSchedule(app()));
        // A start one hour ahead and an end one hour ago also wrap past midnight. That window
        // covers everything except the two hours around now, so now is outside it.
        schedule(60, -60);
        assertFalse(Prefs.isWithinSchedule(app()));

        schedule(-2, 2);
        // Without end_min, the schedule counts as not in force.
        prefs.edit().remove("end_min").commit();
        assertFalse(Prefs.isWithinSchedule(app()));
        schedule(-2, 2);
        // With the schedule switched off, the stored times are ignored and shouldSpeak is true
        // again.
        prefs.edit().putBoolean("chkCallerSchedule", false).commit();
        assertFalse(Prefs.isWithinSchedule(app()));
        assertTrue(Prefs.shouldSpeak(app()));
    }
}
