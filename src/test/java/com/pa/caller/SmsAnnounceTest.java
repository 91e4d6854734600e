/*
 * Feeds hand-built SMS broadcasts to the app under Robolectric and checks which text-to-speech
 * requests come out of them. Each test builds raw PDUs with pdu() and broadcasts them through
 * receive(), then polls for the service start the receiver makes. says() reduces that to the
 * spoken title, or null when no service was started. setUp must run first: it gives a fresh
 * database, a fake contact with id 7 and reset SMS settings, and the tests then toggle those
 * settings through shared preferences.
 */
package com.pa.caller;

import static com.pa.caller.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;

import com.pa.caller.database.CallerDatabase;
import com.pa.caller.model.ContactDetails;
import com.pa.caller.receiver.TTSIntentService;
import com.pa.caller.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmsAnnounceTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        freshDatabase();
        grant(Manifest.permission.READ_CONTACTS);
        // The contact's number carries a dash while the PDUs carry 5551234, so the tests show the
        // lookup matches across that formatting; id 7 is reused later when the muted record is
        // saved.
        FakeContactsProvider.install().add(7, "555-1234", "Ann", "Lee", null, null);
        prefs = Prefs.getPrefs(app());
        Prefs.resetSmsSettings(app());
    }

    /** An SMS-DELIVER PDU as the radio hands it over: national number, GSM 7-bit text. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        // Writes the digit count, not the byte count: 7 for 5551234, even though those digits fill
        // four bytes.
        out.write(from.length());
        out.write(0x81);
        // Digits are packed two to a byte, low digit first, and an odd count is padded with F, so
        // 5551234 becomes 5551234F and is written as 0x55, 0x15, 0x32, 0xF4.
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0x00);
        out.write(0x00);
        out.write(new byte[]{0x62, 0x21, 0x61, 0x01, 0x03, 0x00, 0x00}, 0, 7);
        // The length field counts characters, which here are 7-bit septets rather than bytes.
        out.write(text.length());
        int packed = 0, bits = 0;
        for (char c : text.toCharArray()) {
            // Each character keeps only its low 7 bits and is placed after the bits already
            // queued; for Hi, H (0x48) waits alone, then i (0x69) shifted by 7 gives 0x34C8, so
            // 0xC8 goes out and 6 bits (0x34) remain.
            packed |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(packed & 0xFF);
                packed >>= 8;
                bits -= 8;
            }
        }
        // Flushes the leftover bits, here 0x34, so Hi encodes as the two bytes 0xC8 0x34.
        if (bits > 0) out.write(packed & 0xFF);
        return out.toByteArray();
    }

    private static void receive(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        // Each part becomes its own PDU from the same sender, so several parts model one long
        // message split in order.
        for (int i = 0; i < parts.length; i++) pdus[i] = pdu(from, parts[i]);
        app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp"));
        // Runs the main looper so the receiver handles the broadcast before the caller starts
        // polling.
        idle();
    }

    private static String says(String from) throws InterruptedException {
        receive(from, "Hi");
        // Waits up to 400 ms; a null result means the receiver started nothing, which the tests
        // read as the SMS being kept silent.
        Intent request = nextStartedService(400);
        return request == null ? null : request.getStringExtra("custom_tts_title");
    }

    @Test
    public void smsFromAContactIsAnnouncedAndItsBodyRead() throws Exception {
        prefs.edit().putBoolean("chkSMSReadEnabled", true).commit();
        // Two parts check that the body is joined in order and keeps the trailing space of the
        // first part.
        receive("5551234", "See you ", "at six");
        Intent request = nextStartedService(2000);
        assertEquals(TTSIntentService.class.getName(), request.getComponent().getClassName());
        assertEquals("SMS from Ann Lee ", request.getStringExtra("custom_tts_title"));
        assertEquals("See you at six", request.getStringExtra("custom_tts_msg"));
        assertTrue(request.getBooleanExtra("custom_msg_flag", false));

        // Runs the service on the very request the receiver made, then reports the engine ready so
        // the queued title and body get spoken.
        Robolectric.buildService(TTSIntentService.class, request).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertEquals(Arrays.asList("SMS from Ann Lee ", "See you at six"), shadowOf(tts).getSpokenTextList());
    }

    @Test
    public void whoIsNamedAndWhenNothingIsSaid() throws Exception {
        // An unknown sender is spelled out digit by digit with spaces; with contacts permission
        // denied, even a saved contact's number comes back bare, with no prefix.
        assertEquals("SMS from 5 5 5 9 9 9 9  ", says("5559999"));
        deny(Manifest.permission.READ_CONTACTS);
        assertEquals("5551234", says("5551234"));
        grant(Manifest.permission.READ_CONTACTS);

        ContactDetails muted = new ContactDetails();
        muted.setContactId(7);
        muted.setCustomName("");
        muted.setMuted(true);
        muted.setNumber("5551234");
        // A muted record for contact 7 silences that sender entirely.
        CallerDatabase.getInstance(app()).saveContact(muted);
        assertNull(says("5551234"));
        // Only-contacts mode drops unknown senders; each setting is undone right after so the next
        // check starts from the same state.
        prefs.edit().putBoolean("chkOnlyContacts", true).commit();
        assertNull(says("5559999"));
        prefs.edit().putBoolean("chkOnlyContacts", false).commit();

        Prefs.setSmsModeEnabled(app(), false);
        assertNull(says("5559999"));
        Prefs.setSmsModeEnabled(app(), true);
        // While a call is marked as ongoing, nothing is announced.
        prefs.edit().putBoolean("in_call", true).commit();
        assertNull(says("5559999"));

        // A call that starts during the delay holds the SMS back too.
        prefs.edit().putBoolean("in_call", false).putString("editStartDelaySMS", "1").commit();
        receive("5559999", "Hi");
        // The call flag flips after the broadcast but within the one-second delay, and the 1.5 s
        // wait outlasts that delay, so a null here means the check made after the delay saw the
        // call.
        prefs.edit().putBoolean("in_call", true).commit();
        assertNull(nextStartedService(1500));
    }
}
