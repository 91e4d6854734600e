/*
 * Drives TTSIntentService directly and checks what the shadowed text-to-speech engine is asked to
 * say, with which voice, stream and volume, and when the service stops. One ServiceController is
 * kept in the service field, so each start() call delivers another intent to the same running
 * service, which queues texts as repeated starts do; tests set the field to null to begin a new
 * service. engineReady() must follow the first start, since nothing is spoken until the engine
 * reports success. The SMS prompt tests route utterance ends through whenSpoken onto separate
 * threads and wait for them with settle(), because answering the question blocks that thread.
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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.pa.caller.donate.R;
import com.pa.caller.receiver.TTSIntentService;
import com.pa.caller.ui.TalkerUI;
import com.pa.caller.util.Prefs;
import com.pa.caller.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class SpeakingTest {

    /**
     * Null until the first start(); the tests read the running service from it to check
     * isStoppedBySelf.
     */
    private ServiceController<TTSIntentService> service;

    @Before
    public void setUp() {
        freshDatabase();
    }

    private void start(Intent intent) {
        // Only the first call creates the service; later intents reach onStartCommand on that same
        // instance without another onCreate.
        if (service == null) {
            service = Robolectric.buildService(TTSIntentService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private static Intent say(String title) {
        return new Intent(app(), TTSIntentService.class).putExtra("custom_tts_title", title);
    }

    private static Intent sms(String title, String body) {
        return say(title).putExtra("custom_msg_flag", true).putExtra("custom_tts_msg", body);
    }

    /** The TTS host reports the engine ready. */
    private static TextToSpeech engineReady() {
        // Takes the most recently built engine, so it must be called after the service or screen
        // has created one; onInit with SUCCESS releases the speech the service held back.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /**
     * As on a phone, the engine reports the end of each utterance on its own thread, not the main
     * one; the yes/no question blocks that thread until the answer comes.
     */
    private final List<Thread> engineThreads = new ArrayList<>();

    private void engineThread(TextToSpeech tts) {
        whenSpoken(tts, (app, id) -> {
            // Each utterance end gets a new thread, so a blocked question stalls neither the main
            // looper nor later utterances.
            Thread engine = new Thread(() -> app.onDone(id));
            engineThreads.add(engine);
            engine.start();
        });
    }

    /** Hands the end of each utterance that the host reports to `end`, with the app's listener. */
    private static void whenSpoken(TextToSpeech tts, BiConsumer<UtteranceProgressListener, String> end) {
        // Captures the app's own listener before replacing it, so the wrapper can still forward to
        // it.
        UtteranceProgressListener app = shadowOf(tts).getUtteranceProgressListener();
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            public void onStart(String id) {
                app.onStart(id);
            }

            // Errors reported by the engine are dropped here; only ends reported through onDone
            // are handed on.
            public void onError(String id) {
            }

            public void onDone(String id) {
                // `end` decides how the app hears the end: on a new thread via onDone, or as
                // onError in the error test.
                end.accept(app, id);
            }
        });
    }

    /** Runs the main looper until it is idle and every engine thread has ended or waits for an answer. */
    private void settle() throws InterruptedException {
        do {
            idle();
            // Iterates a copy, since the list may grow while this loop waits.
            for (Thread engine : new ArrayList<>(engineThreads)) {
                // A WAITING thread counts as settled; otherwise the loop would never end while a
                // question is open.
                while (engine.isAlive() && engine.getState() != Thread.State.WAITING) {
                    Thread.sleep(5);
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Asks the prompted SMS question, lets the recogniser hear the answer and returns the engine. */
    private TextToSpeech promptAndAnswer(Runnable answer) throws InterruptedException {
        start(sms("SMS from Ann", "See you"));
        TextToSpeech tts = engineReady();
        // Right after the engine is ready the question is already the last text spoken, so the
        // title went out before it.
        assertEquals(app().getString(R.string.prompt_sms_msg), shadowOf(tts).getLastSpokenText());
        engineThread(tts);
        settle();
        // The newest thread is the one that ended the question and now waits for the answer.
        Thread asking = engineThreads.get(engineThreads.size() - 1);
        answer.run();
        // Bounded wait: if the answer never releases the thread, the test goes on after five
        // seconds instead of hanging.
        asking.join(5000);
        settle();
        return tts;
    }

    private static Runnable answer(String words) {
        return () -> {
            Bundle results = new Bundle();
            // The recogniser reports the whole phrase as a single candidate, such as yes please.
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        };
    }

    @Test
    public void serviceSpeaksInTurnWithTheSavedVoiceAndStops() {
        PrefsHelper.saveLocale(app(), Locale.FRANCE);
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        // Pitch setting 3 must reach the engine as 150 and speed 0 as 50, read from the engine's
        // parameter bundle by reflection; the saved French locale is applied because the engine
        // offers it.
        Prefs.getPrefs(app()).edit().putInt("pitch", 3).putInt("speed", 0).commit();

        start(say("Hello"));
        start(say("World"));
        TextToSpeech tts = engineReady();
        // The second start only queued World; until the looper runs, only the first text has been
        // spoken.
        assertEquals(Arrays.asList("Hello"), shadowOf(tts).getSpokenTextList());
        assertEquals(Locale.FRANCE, shadowOf(tts).getCurrentLanguage());
        Bundle voice = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, voice.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(50, voice.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(AudioManager.STREAM_RING, stream());

        // The service keeps running while World waits; idle() lets it be spoken, then the engine
        // is shut down and the service stops itself.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        idle();
        assertEquals(Arrays.asList("Hello", "World"), shadowOf(tts).getSpokenTextList());
        assertTrue(shadowOf(tts).isShutdown());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aLaterServiceRunStopsItselfToo() {
        for (String title : new String[]{"First", "Second"}) {
            // Dropping the controller makes start() build a new service, so each round checks a
            // fresh service's stop, and destroy() ends it before the next round.
            service = null;
            start(say(title));
            TextToSpeech tts = engineReady();
            idle();
            assertEquals(Arrays.asList(title), shadowOf(tts).getSpokenTextList());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        }
    }

    @Test
    public void anEngineErrorMovesTheQueueOnAndRestoresTheRingVolume() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        // With lower-ringtone on and the first item flagged as an incoming call, the test checks
        // that the ring volume is 4 again once both utterances end in errors, and that the queue
        // still reached Two.
        Prefs.getPrefs(app()).edit().putBoolean("chkLowerRingtone", true).commit();
        start(say("One").putExtra("custom_incoming_call_flag", true));
        start(say("Two"));
        TextToSpeech tts = engineReady();
        // Every utterance end now reaches the app as onError instead of onDone.
        whenSpoken(tts, UtteranceProgressListener::onError);
        idle();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(Arrays.asList("One", "Two"), shadowOf(tts).getSpokenTextList());
        assertTrue(shadowOf(tts).isShutdown());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopCurrentAndStopAll() {
        start(say("Hello"));
        TextToSpeech tts = engineReady();
        // The stop_current_tts action stops the engine's current speech and ends the service.
        start(new Intent(app(), TTSIntentService.class).putExtra("custom_action", "stop_current_tts"));
        idle();
        assertTrue(shadowOf(tts).isStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        service = null;
        start(say("One"));
        start(say("Two"));
        tts = engineReady();
        // The stop-all request arrives as a local broadcast, not as a service intent, and shuts
        // the engine down before Two is spoken.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("stop_all_tts"));
        idle();
        assertTrue(shadowOf(tts).isShutdown());
        assertEquals(Arrays.asList("One"), shadowOf(tts).getSpokenTextList());
    }

    @Test
    public void smsBodyIsReadAfterTheTitleWithATapToStopNotification() {
        Prefs.getPrefs(app()).edit().putBoolean("chkSMSReadEnabled", true).commit();
        start(sms("SMS from Ann", "See you at six"));
        TextToSpeech tts = engineReady();
        assertEquals("SMS from Ann", shadowOf(tts).getLastSpokenText());
        // Steps the looper one task at a time instead of idling, so the test sees the body just
        // after it is spoken, while the notification is still posted.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("See you at six", shadowOf(tts).getLastSpokenText());

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The tap-to-stop notification is posted with id 0.
        Notification tapToStop = shadowOf(notifications).getNotification(0);
        assertEquals("Tap to stop reading SMS", shadowOf(tapToStop).getContentText());
        assertEquals(R.drawable.ic_app_icon2, tapToStop.getSmallIcon().getResId());
        // Tapping sends the notification's saved intent back to the same service, which stops the
        // engine.
        start(shadowOf(tapToStop.contentIntent).getSavedIntent());
        idle();
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void promptedSmsIsReadOnlyAfterAYes() throws Exception {
        Prefs.getPrefs(app()).edit().putBoolean("chkSMSReadEnabled", true).putBoolean("chkSMSReadPrompt", true).commit();
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        start(sms("SMS from Ann", "See you"));
        // Without the record-audio permission, a prompted SMS creates no engine, so nothing is
        // said.
        assertSame(before, ShadowTextToSpeech.getLastTextToSpeechInstance());

        grant(Manifest.permission.RECORD_AUDIO);
        TextToSpeech tts = promptAndAnswer(answer("yes please"));
        // A yes reads the body after the title and the question, then the engine is shut down.
        assertEquals(Arrays.asList("SMS from Ann", app().getString(R.string.prompt_sms_msg), "See you"),
                shadowOf(tts).getSpokenTextList());
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void anyOtherAnswerSkipsTheBodyAndAnErrorWaits() throws Exception {
        Prefs.getPrefs(app()).edit().putBoolean("chkSMSReadEnabled", true).putBoolean("chkSMSReadPrompt", true).commit();
        grant(Manifest.permission.RECORD_AUDIO);
        TextToSpeech tts = promptAndAnswer(answer("no thanks"));
        assertEquals(app().getString(R.string.prompt_sms_msg), shadowOf(tts).getLastSpokenText());
        assertTrue(shadowOf(tts).isShutdown());

        // A recogniser error leaves the engine running instead of shutting it down, so the
        // question stays the last thing said.
        tts = promptAndAnswer(() -> shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .triggerOnError(SpeechRecognizer.ERROR_NO_MATCH));
        assertEquals(app().getString(R.string.prompt_sms_msg), shadowOf(tts).getLastSpokenText());
        assertFalse(shadowOf(tts).isShutdown());
    }

    private static Object stream() {
        // Reads the audio stream from the parameters of the last speak call.
        return ShadowTextToSpeech.getLastParams().get(TextToSpeech.Engine.KEY_PARAM_STREAM);
    }

    /** Speaks one text to its end, on a new engine once the last one has been shut down. */
    private Object streamFor(String title) {
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        start(say(title));
        // Compares instances to tell whether this start built a new engine that still needs its
        // ready call.
        if (ShadowTextToSpeech.getLastTextToSpeechInstance() != before) {
            engineReady();
        }
        idle();
        return stream();
    }

    @Test
    public void streamFollowsTheCallHeadsetAndVolumeSettings() {
        SharedPreferences prefs = Prefs.getPrefs(app());
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        Object ring = AudioManager.STREAM_RING, music = AudioManager.STREAM_MUSIC, voiceCall = AudioManager.STREAM_VOICE_CALL;
        // Settings carry over between steps. Plain settings use the ring stream; custom volume or
        // lower-ringtone switch to music; silent mode alone keeps ring, but with the ringer on
        // vibrate it goes to music; a wired headset gives voice call; during a call music is used,
        // unless the call-waiting alert is on, which gives voice call.
        assertEquals(ring, streamFor("a"));
        prefs.edit().putBoolean("chkUseCustomVolume", true).commit();
        assertEquals(music, streamFor("b"));
        prefs.edit().putBoolean("chkUseCustomVolume", false).putBoolean("chkLowerRingtone", true).commit();
        assertEquals(music, streamFor("c"));
        prefs.edit().putBoolean("chkLowerRingtone", false).putBoolean("chkSilentMode", true).commit();
        assertEquals(ring, streamFor("d"));
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(music, streamFor("e"));
        audio.setWiredHeadsetOn(true);
        assertEquals(voiceCall, streamFor("f"));
        audio.setWiredHeadsetOn(false);
        prefs.edit().putBoolean("in_call", true).commit();
        assertEquals(music, streamFor("g"));
        prefs.edit().putBoolean("chkCallWaitAlert", true).commit();
        assertEquals(voiceCall, streamFor("h"));
    }

    @Test
    public void voiceScreenListsEnginesAndLanguagesAndStoresTheChoices() {
        installTtsEngine("com.example.tts");
        installTtsEngine("com.example.other");
        // The host's engine speaks French in France (any variant), so France is a country match.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("fr", "FR", "x"));
        // Card 4 opens the voice settings screen, which creates its own engine.
        TalkerUI ui = launch();
        tapCard(ui, 4);
        assertEquals("Voice Settings", ui.getSupportActionBar().getTitle());
        TextToSpeech tts = engineReady();
        idle();

        Spinner engines = (Spinner) ui.findViewById(R.id.spinnerEngines);
        Spinner languages = (Spinner) ui.findViewById(R.id.spinnerLanguage);
        assertEquals(2, engines.getCount());
        assertTrue(languages.getCount() > 0);
        int french = -1;
        for (int i = 0; i < languages.getCount(); i++) {
            // The language list shows display names, so France is found by its display name rather
            // than by its locale.
            if (Locale.FRANCE.getDisplayName().equals(languages.getItemAtPosition(i))) french = i;
        }
        languages.setSelection(french);
        idle();
        assertEquals(Locale.FRANCE, PrefsHelper.getLocale(app()));

        String chosen = ((TextToSpeech.EngineInfo) engines.getItemAtPosition(1)).name;
        engines.setSelection(1);
        idle();
        assertEquals(chosen, PrefsHelper.getEngineName(app()));
        // Picking an engine saves its name and builds a new engine, which needs its own ready
        // call.
        assertNotSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts = engineReady();
        idle();

        ((SeekBar) ui.findViewById(R.id.seekbarPitch)).setProgress(3);
        ((SeekBar) ui.findViewById(R.id.seekbarSpeed)).setProgress(1);
        assertEquals(1.5f, Prefs.getPitch(app()), 0f);
        assertEquals(0.75f, Prefs.getSpeed(app()), 0f);

        ui.findViewById(R.id.btnTest).performClick();
        // With the text box empty, Test shows a dialog asking for a message instead of speaking.
        assertEquals(ui.getString(R.string.enter_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((EditText) ui.findViewById(R.id.editTestVoice)).setText("Testing one two");
        ui.findViewById(R.id.btnTest).performClick();
        assertEquals("Testing one two", shadowOf(tts).getLastSpokenText());

        shadowOf(ui).clickMenuItem(R.id.action_tts_settings);
        // The menu item hands off to the system's text-to-speech settings screen.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(ui).getNextStartedActivity().getAction());
    }
}
