/*
 * Robolectric tests that drive announcing an incoming call from start to end. They send
 * phone-state broadcasts and then check the intents started for speaking, the tap-to-stop
 * notification, the in_call flag, stream volumes and sensor listeners. setUp gives each test a
 * fresh database, the contact and phone permissions, three fake contacts, and prefs with a zero
 * start delay, a repeat interval of 1, a repeat count of 2, an empty pre-text and "Calling" as the
 * post-text. The helpers phone, nextAnnouncement and ringSays wrap that broadcast-then-wait
 * sequence, and tearDown stops any alert still running.
 */
package com.pa.caller;

import static com.pa.caller.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.pa.caller.database.CallerDatabase;
import com.pa.caller.model.ContactDetails;
import com.pa.caller.receiver.CallReceiverInterceptor;
import com.pa.caller.util.ContactsHelper;
import com.pa.caller.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CallAnnounceTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        freshDatabase();
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        FakeContactsProvider.install()
                .add(7, "555-1234", "Ann", "Lee", "Annie", "Anna Li")
                .add(8, "555-5678", "Bob", "Roe", null, null)
                .add(10, "555-2222", null, "Kim", null, null);
        // The expected strings below begin with a space, in the place where the empty pre-text
        // stands before the name.
        prefs = Prefs.getPrefs(app());
        prefs.edit().putString("editStartDelay", "0").putString("editRepeatInterval", "1")
                .putString("editRepeatCount", "2").putString("editCallerNamePreText", "")
                .putString("editCallerNamePostText", "Calling").commit();
    }

    @After
    public void tearDown() {
        // Sends the stop_current_tts extra so that repeats started by one test cannot reach the
        // next one.
        new CallReceiverInterceptor().onReceive(app(), new Intent().putExtra("stop_alerts", "stop_current_tts"));
        idle();
    }

    /**
     * Sets the shadow TelephonyManager state and also broadcasts the matching EXTRA_STATE and
     * number, so the code under test sees the same state either way.
     */
    private static void phone(int state, String number) {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        String extra = state == TelephonyManager.CALL_STATE_RINGING ? TelephonyManager.EXTRA_STATE_RINGING
                : state == TelephonyManager.CALL_STATE_OFFHOOK ? TelephonyManager.EXTRA_STATE_OFFHOOK
                : TelephonyManager.EXTRA_STATE_IDLE;
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extra).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        idle();
    }

    /** The next announcement the timer hands to the speaking service, or null within the wait. */
    private static String nextAnnouncement(long waitMillis) throws InterruptedException {
        Intent started = nextStartedService(waitMillis);
        if (started == null) return null;
        assertTrue(started.getBooleanExtra("custom_incoming_call_flag", false));
        return started.getStringExtra("custom_tts_title");
    }

    /** What a ring from the number says first; the call then ends. */
    private static String ringSays(String number) throws InterruptedException {
        phone(TelephonyManager.CALL_STATE_RINGING, number);
        // The 400 ms wait is enough to catch the first announcement, since setUp sets a zero start
        // delay.
        String said = nextAnnouncement(400);
        phone(TelephonyManager.CALL_STATE_IDLE, number);
        return said;
    }

    private static Notification tapToStop() {
        // The tap-to-stop notification is looked up by id 100; null means it was cancelled or
        // never posted.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
    }

    @Test
    public void ringFromAContactIsAnnouncedRepeatedlyUntilTheNotificationIsTapped() throws Exception {
        // The phone keeps ringing through the whole test, so with a repeat count of 2 a second
        // announcement is expected.
        phone(TelephonyManager.CALL_STATE_RINGING, "555-1234");
        assertEquals(" Ann Lee Calling", nextAnnouncement(2000));
        assertEquals("Tap to stop reading alerts", shadowOf(tapToStop()).getContentText());
        assertEquals(" Ann Lee Calling", nextAnnouncement(2000));
        assertTrue(prefs.getBoolean("in_call", false));

        // Sends the notification's content intent, just as a tap would; after that both the
        // notification and any further announcement must be gone.
        tapToStop().contentIntent.send();
        idle();
        assertNull(tapToStop());
        assertNull(nextAnnouncement(1500));
    }

    @Test
    public void mutedAndCustomisedContactsAndUnknownNumbers() throws Exception {
        ContactDetails custom = new ContactDetails();
        custom.setContactId(8);
        custom.setCustomName("Bobby");
        custom.setNameCustomFlag(true);
        custom.setNumber("555-5678");
        // The customised name is used only because setNameCustomFlag(true) is set alongside it.
        CallerDatabase.getInstance(app()).saveContact(custom);
        assertEquals(" Bobby Calling", ringSays("555-5678"));
        // The saved row is read back before muting, so the second save changes that same record.
        custom = CallerDatabase.getInstance(app()).getContactDetails(8);
        custom.setMuted(true);
        CallerDatabase.getInstance(app()).saveContact(custom);
        assertNull(ringSays("555-5678"));

        // An unknown number is announced digit by digit, each digit separated by a space.
        assertEquals(" 5 5 5 9 9 9 9  Calling", ringSays("5559999"));
        prefs.edit().putBoolean("chkOnlyContacts", true).commit();
        // With chkOnlyContacts set, only numbers that match a contact are announced.
        assertNull(ringSays("5559999"));
        assertEquals(" Ann Lee Calling", ringSays("555-1234"));

        deny(Manifest.permission.READ_CONTACTS);
        // Without READ_CONTACTS, even a known contact is announced as the number exactly as
        // received.
        assertEquals(" 555-1234 Calling", ringSays("555-1234"));
    }

    @Test
    public void nameStylesPickTheContactsName() {
        String[] styles = app().getResources().getStringArray(com.pa.caller.donate.R.array.name_pref_array);
        String[] expected = {"Ann Lee", "Ann Lee", "Ann", "Annie", "Anna Li", "Lee Ann"};
        // Each style name is passed as the assertion message, so a failure names the style that
        // broke.
        for (int style = 0; style < styles.length; style++) {
            prefs.edit().putString("namePreference", styles[style]).commit();
            assertEquals(styles[style], expected[style], ContactsHelper.getDisplayName(app(), "555-1234"));
        }
        // A contact with only a family name is said by it in every style.
        for (int style : new int[]{1, 2, 5}) {
            prefs.edit().putString("namePreference", styles[style]).commit();
            assertEquals(styles[style], "Kim", ContactsHelper.getDisplayName(app(), "555-2222"));
        }
        // Without a nickname or phonetic name, the display name stays.
        prefs.edit().putString("namePreference", styles[3]).commit();
        assertEquals("Bob Roe", ContactsHelper.getDisplayName(app(), "555-5678"));
        // An empty number gives an empty name, while a null number gives the editUnknownName text.
        assertEquals("", ContactsHelper.getDisplayName(app(), ""));
        prefs.edit().putString("editUnknownName", "Private number").commit();
        assertEquals("Private number", ContactsHelper.getDisplayName(app(), null));
    }

    @Test
    public void callStatesDecideWhatIsSaid() throws Exception {
        // An outgoing call, or an answered one, makes a ring a waiting call, said only with chkCallWaitAlert.
        app().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        idle();
        // An outgoing call alone sets in_call before any ring arrives.
        assertTrue(prefs.getBoolean("in_call", false));
        phone(TelephonyManager.CALL_STATE_RINGING, "555-1234");
        assertNull(nextAnnouncement(400));
        prefs.edit().putBoolean("chkCallWaitAlert", true).commit();
        // ringSays ends with an idle broadcast, which must clear in_call.
        assertEquals(" Ann Lee Calling", ringSays("555-1234"));
        assertFalse(prefs.getBoolean("in_call", true));
        prefs.edit().putBoolean("chkCallWaitAlert", false).commit();

        phone(TelephonyManager.CALL_STATE_RINGING, "555-1234");
        assertNotNull(nextAnnouncement(1000));
        // Answering the call must cancel the notification and stop the repeats, while in_call
        // stays set until the phone goes idle.
        phone(TelephonyManager.CALL_STATE_OFFHOOK, "555-1234");
        assertNull(tapToStop());
        assertNull(nextAnnouncement(1500));
        assertTrue(prefs.getBoolean("in_call", false));
        phone(TelephonyManager.CALL_STATE_IDLE, "555-1234");
        assertFalse(prefs.getBoolean("in_call", true));

        // Either switch being off must silence the ring.
        Prefs.setCallAlertEnabled(app(), false);
        assertNull(ringSays("555-1234"));
        Prefs.setCallAlertEnabled(app(), true);
        Prefs.setTalkerEnabled(app(), false);
        assertNull(ringSays("555-1234"));
    }

    @Test
    public void volumesChangeAtTheRingAndComeBackWhenItEnds() throws Exception {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        prefs.edit().putBoolean("chkLowerRingtone", true).commit();
        phone(TelephonyManager.CALL_STATE_RINGING, "555-1234");
        // While ringing with chkLowerRingtone on, the music stream is expected at 12; after the
        // call ends, both streams go back to their earlier levels.
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        phone(TelephonyManager.CALL_STATE_IDLE, "555-1234");
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));

        prefs.edit().putBoolean("chkLowerRingtone", false).putBoolean("chkUseCustomVolume", true).putInt("custom_volume", 40).commit();
        phone(TelephonyManager.CALL_STATE_RINGING, "555-1234");
        // Integer division: for a stream maximum of 15, 40 * 15 / 100 gives 6.
        assertEquals(40 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        phone(TelephonyManager.CALL_STATE_IDLE, "555-1234");
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void shakingStopsTheAlertsWithSilenceOnFlip() throws Exception {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        prefs.edit().putBoolean("chkSilenceOnFlip", true).putString("editRepeatCount", "5").commit();
        phone(TelephonyManager.CALL_STATE_RINGING, "555-1234");
        assertNotNull(nextAnnouncement(1000));
        // A spike between two rest readings counts as a shake.
        float[][] shake = {{0, 0, 0}, {12, -11, 0}, {0, 0, 0}};
        for (float[] values : shake) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
        }
        idle();
        assertNull(tapToStop());
        // A shake stops the announcements, removes the notification and unregisters every sensor
        // listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertNull(nextAnnouncement(1500));

        // The hang-up may reach a new receiver instance, which must still stop the shake listener.
        phone(TelephonyManager.CALL_STATE_IDLE, "555-1234");
        // A new ring must register the shake listener again.
        phone(TelephonyManager.CALL_STATE_RINGING, "555-1234");
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE, "555-1234");
        // This broadcast carries no state extra; the only idle state comes from the shadow
        // TelephonyManager set just before.
        new CallReceiverInterceptor().onReceive(app(), new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
