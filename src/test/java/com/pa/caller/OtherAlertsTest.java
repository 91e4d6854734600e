/*
 * Tests for announcing notifications from other apps and the low-battery warning. Apps are chosen
 * through CallerDatabase. Notifications reach the app either through
 * NotificationListener.onNotificationPosted or through
 * AccessibilityNotifService.onAccessibilityEvent, and low battery arrives as a broadcast. The
 * output is read from the next started service, which must be TTSIntentService, as the text in its
 * custom_tts_title extra, or as null when no service was started.
 */
package com.pa.caller;

import static com.pa.caller.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import com.pa.caller.database.CallerDatabase;
import com.pa.caller.donate.R;
import com.pa.caller.fragment.OtherAlertsFragment;
import com.pa.caller.model.AppInfo;
import com.pa.caller.receiver.TTSIntentService;
import com.pa.caller.receiver.notif.AccessibilityNotifService;
import com.pa.caller.receiver.notif.NotificationListener;
import com.pa.caller.ui.TalkerUI;
import com.pa.caller.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OtherAlertsTest {

    @Before
    public void setUp() {
        freshDatabase();
    }

    /**
     * Marks one package as selected in the database. In these tests, only notifications from
     * selected packages are announced.
     */
    private static void select(String packageName) {
        AppInfo app = new AppInfo();
        app.setPackageName(packageName);
        app.setSelected(true);
        CallerDatabase.getInstance(app()).updateAppSelection(app);
    }

    /** The text handed to the speaking service, or null when nothing was started. */
    private static String spoken() {
        // Takes the next started service off the queue, so each call sees only what the last post,
        // event or broadcast started.
        Intent started = shadowOf(app()).getNextStartedService();
        if (started == null) return null;
        assertEquals(TTSIntentService.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("custom_tts_title");
    }

    /**
     * Builds a bare Notification with the given ticker and optional extras and posts it under the
     * package name with id 1. A new listener service is created for each post, so no state carries
     * over between posts.
     */
    private static String post(String packageName, CharSequence ticker, Bundle extras) {
        Notification notification = new Notification();
        notification.tickerText = ticker;
        if (extras != null) notification.extras = extras;
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                notification, Process.myUserHandle(), null, 0));
        return spoken();
    }

    private static String event(String packageName, String... texts) {
        // Builds a notification-state event whose text list carries the given strings, and hands
        // it to a newly created accessibility service.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(packageName);
        for (String text : texts) event.getText().add(text);
        Robolectric.buildService(AccessibilityNotifService.class).create().get().onAccessibilityEvent(event);
        return spoken();
    }

    @Test
    public void screenSavesTheAppsTheSwitchesAndTheBatteryMessage() {
        // Installs a package labelled "Telegram", so its checkbox title is that label. The
        // uninstalled WhatsApp entry falls back to its package name as its title.
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        telegram.applicationInfo = new ApplicationInfo();
        telegram.applicationInfo.packageName = telegram.packageName;
        telegram.applicationInfo.nonLocalizedLabel = "Telegram";
        shadowOf(app().getPackageManager()).installPackage(telegram);
        TalkerUI ui = launch();
        tapCard(ui, 3);
        PreferenceFragment screen = (OtherAlertsFragment) shown(ui);
        assertEquals("Other Alerts", ui.getSupportActionBar().getTitle());

        CheckBoxPreference telegramChoice = (CheckBoxPreference) screen.findPreference("org.telegram.messenger");
        assertEquals("Telegram", telegramChoice.getTitle());
        assertEquals("com.whatsapp", screen.findPreference("com.whatsapp").getTitle());
        // Ticking the Telegram box stores the selection in the database and leaves the WhatsApp
        // selection unchanged.
        telegramChoice.performClick(screen.getPreferenceScreen());
        assertTrue(CallerDatabase.getInstance(app()).isAppSelected("org.telegram.messenger"));
        assertFalse(CallerDatabase.getInstance(app()).isAppSelected("com.whatsapp"));

        // Other-app alerts start off and battery alerts start on, so one click on each turns the
        // first on and the second off. With battery alerts off, low battery speaks nothing. The
        // second click on the battery box turns it back on.
        screen.findPreference("chkOtherAppsAlerts").performClick(screen.getPreferenceScreen());
        assertTrue(Prefs.isOtherAppsAlerts(app()));
        screen.findPreference("chkBatteryAlerts").performClick(screen.getPreferenceScreen());
        assertFalse(Prefs.isBatteryAlerts(app()));
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        assertNull(spoken());
        screen.findPreference("chkBatteryAlerts").performClick(screen.getPreferenceScreen());

        EditTextPreference message = (EditTextPreference) screen.findPreference("low_battery_msg");
        assertEquals(ui.getString(R.string.battery_low_alert_msg), message.getText());
        // The edit preference opens an AlertDialog whose field has the id android.R.id.edit. Its
        // OK button saves the text, and the next low-battery broadcast speaks that text.
        message.performClick(screen.getPreferenceScreen());
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.edit)).setText("Charge me");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Charge me", Prefs.getLowBatteryMsg(app()));
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        assertEquals("Charge me", spoken());
    }

    @Test
    public void lowBatterySpeaksTheDefaultMessageUnlessBatteryAlertsAreOff() {
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        // On a fresh database, battery alerts are on and the default low-battery message is
        // spoken.
        assertEquals(app().getString(R.string.battery_low_alert_msg), spoken());
        Prefs.setBatteryAlerts(app(), false);
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        assertNull(spoken());
    }

    @Test
    public void selectedAppsNotificationsAreAnnouncedOnlyWhenAllowed() {
        select("org.telegram.messenger");
        // Even for a selected app, nothing is spoken until other-app alerts are turned on.
        assertNull(post("org.telegram.messenger", "Ann: hi", null));
        Prefs.setOtherAppsAlerts(app(), true);
        // For Telegram the sender is the part of "Ann: hi" before the colon, and both delivery
        // paths give the same text.
        assertEquals("Telegram from Ann", post("org.telegram.messenger", "Ann: hi", null));
        assertEquals("Telegram from Ann", event("org.telegram.messenger", "Ann: hi"));

        assertNull(post("com.whatsapp", "Ann: hi", null));
        assertNull(event("com.whatsapp", "Ann: hi"));
        // Deleted-message notices are skipped on both paths.
        assertNull(post("org.telegram.messenger", "This message was deleted", null));
        assertNull(event("org.telegram.messenger", "Deleted message"));
        // The in_call flag stops announcements from both paths.
        Prefs.getPrefs(app()).edit().putBoolean("in_call", true).commit();
        assertNull(post("org.telegram.messenger", "Ann: hi", null));
        assertNull(event("org.telegram.messenger", "Ann: hi"));
    }

    @Test
    public void eachAppHasItsOwnMessageRule() {
        Prefs.setOtherAppsAlerts(app(), true);
        for (String app : new String[]{"com.whatsapp", "com.google.android.gm", "com.twitter.android",
                "com.viber.voip", "jp.naver.line.android", "com.google.android.talk"}) {
            select(app);
        }
        // WhatsApp speaks the ticker unchanged.
        assertEquals("Ann: hi", post("com.whatsapp", "Ann: hi", null));
        Bundle inbox = new Bundle();
        inbox.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, new CharSequence[]{"Bob", "Cy"});
        // Gmail needs EXTRA_TEXT_LINES and names the sender from the first line, "Bob". Without
        // those extras it speaks nothing.
        assertEquals("You have a mail from Bob", post("com.google.android.gm", "2 new messages", inbox));
        assertNull(post("com.google.android.gm", "2 new messages", null));
        assertEquals("Tweet from Ann", post("com.twitter.android", "Ann", null));
        // A Viber ticker that is just "Viber" is ignored, while a sender name is announced.
        assertNull(post("com.viber.voip", "Viber", null));
        assertEquals("Viber from Ann", post("com.viber.voip", "Ann", null));
        assertEquals("Line from Ann", post("jp.naver.line.android", "Ann: hi", null));
        // One text is enough for the LINE event, as for every other app.
        assertEquals("Line from Ann", event("jp.naver.line.android", "Ann: hi"));
        assertEquals("You have a mail from Bob", event("com.google.android.gm", "Bob"));
        assertEquals("Hangout from Ann", event("com.google.android.talk", "Ann"));
        // A Hangouts notification with a null ticker speaks nothing.
        assertNull(post("com.google.android.talk", null, null));
    }
}
