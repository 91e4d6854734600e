/*
 * Queues text for Android TextToSpeech, speaks the items one at a time, and shuts the engine down
 * once the queue is found empty. The queueNormal, queueSpecial and queueInteractive methods each
 * add an Utterance and call processQueue only when it is the sole entry and nothing is speaking.
 * processQueue either starts an engine through TtsEngine, whose InitListener stores it and calls
 * processQueue again, or hands off to speakNext. speakNext polls one item and attaches a listener
 * bound to that item; when the engine reports the end, onUtteranceFinished chooses by utterance id
 * whether to speak a follow-up message or move to the next item. The singleton, the queue and the
 * tts field are shared by all of these callbacks.
 */
package com.pa.caller.speech;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.NotificationCompat;

import com.pa.caller.donate.R;
import com.pa.caller.receiver.TTSIntentService;
import com.pa.caller.util.Logger;
import com.pa.caller.util.Prefs;
import com.pa.caller.util.PrefsHelper;
import com.pa.caller.util.TtsEngine;
import com.pa.caller.util.VolumeHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

public class TtsManager {

    /**
     * Single shared manager; getInstance replaces it whenever a different Context object is
     * passed.
     */
    private static TtsManager instance;
    protected boolean initialized;
    /**
     * Starts at -1 and is compared with 1 in getInstance, where 1 makes getInstance return null.
     */
    protected int state = -1;
    private Context context;
    private TextToSpeech tts;
    private TtsEngine initializer;
    /**
     * Fixed capacity of 50 with fair ordering; add throws IllegalStateException once 50 items are
     * waiting.
     */
    private ArrayBlockingQueue<Utterance> queue = new ArrayBlockingQueue<Utterance>(50, true);
    /**
     * Called from processQueue each time it finds the queue empty, after the engine is shut down.
     */
    private FinishListener callback;

    private TtsManager(Context context, FinishListener listener) {
        this.context = context;
        this.callback = listener;
    }

    public synchronized static TtsManager getInstance(Context context, FinishListener callback) {

        // A different context object replaces the instance and its queue. A reused instance takes
        // the passed callback.
        if (instance == null || instance.context != context)
            instance = new TtsManager(context, callback);
        else
            instance.callback = callback;

        // Callers must handle a null result when state is 1.
        if (instance.state == 1)
            return null;

        return instance;
    }

    /**
     * Configures the engine's language, pitch and rate, then picks the audio stream to speak on.
     * Any exception from the engine setup, including a null tts, is swallowed, so a parameter map
     * is still returned.
     */
    private HashMap<String, String> buildSpeechParams(Context context) {

        int result;
        try {
            Locale locale = PrefsHelper.getLocale(context);
            result = tts.isLanguageAvailable(locale);

            // Falls back to English when the preferred locale lacks data or is unsupported.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(Locale.ENGLISH);
            } else {

                tts.setLanguage(locale);
            }

            tts.setPitch(Prefs.getPitch(context));
            tts.setSpeechRate(Prefs.getSpeed(context));
        } catch (Exception e) {
            //no-op
        }

        HashMap<String, String> speechParams = new HashMap<String, String>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Stream priority: the call-waiting preference with in_call set, or a headset or Bluetooth
        // audio, chooses STREAM_VOICE_CALL. Otherwise silent mode (both the preference and the
        // device state), custom volume, or lower ringtone chooses STREAM_MUSIC, and anything else
        // chooses STREAM_RING.
        if (prefs.getBoolean("chkCallWaitAlert", false) && prefs.getBoolean("in_call", false)) {
            speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
        } else if (Prefs.isHeadsetPlugged(context) || Prefs.isBluetoothAudioActive(context)) {
            speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
        } else {

            if ((Prefs.isSilentMode(context) && VolumeHelper.isSilentMode(context)) || Prefs.isCustomVolume(context)
                    || Prefs.isLowerRingtone(context)) {
                speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
            } else {
                speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_RING));
            }
        }

        return speechParams;

    }

    /**
     * Speaks the follow-up message of a special or interactive item under the normal id. When it
     * ends, onUtteranceFinished takes its else branch, which cancels notification 0 posted here
     * and continues the queue.
     */
    private void speakWithNotification(String msg) {
        if (tts != null) {
            HashMap<String, String> speechParams = buildSpeechParams(context);
            speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "com.pa.caller.normal");
            showNotification(context, 0, context.getString(R.string.app_name), "Tap to stop reading SMS");
            // No listener is set here, so the one attached by speakNext still holds the same
            // Utterance and receives this completion.
            tts.speak(msg, TextToSpeech.QUEUE_ADD, speechParams);
        }
    }

    /**
     * Dispatches by id. For the interactive id, a ResultProvider result of 1 speaks the message,
     * -1 stops without advancing, and any other value moves to the next item. The special id
     * always speaks the message. Every other id, including the normal one, cancels the stop
     * notification and advances.
     */
    private void onUtteranceFinished(String utteranceId, Utterance utterance) {
        if ("com.pa.caller.inter".equals(utteranceId)) {
            int result = utterance.listener.getResult();
            if (result == 1) {
                speakWithNotification(utterance.getMessage());
            } else if (result != -1) {
                processQueue();
            }
        } else if ("com.pa.caller.spec".equals(utteranceId)) {
            speakWithNotification(utterance.getMessage());
        } else {

            try {
                NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                noti.cancel(0);
            } catch (Exception e) {
                //no-op
            }

            processQueue();
        }
    }

    private synchronized void speakNext() {

        HashMap<String, String> params = buildSpeechParams(context);

        // Removes the item now, so while it is being spoken the queue can be empty and a new add
        // brings it to size 1.
        Utterance utterance = queue.poll();
        if (utterance != null) {

            // Before JELLY_BEAN_MR2 only the completion listener is available. The listener is
            // replaced for each item so that its callbacks see the current Utterance.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                tts.setOnUtteranceCompletedListener(new CompletedListener(utterance));
            } else {
                tts.setOnUtteranceProgressListener(new UtteranceListener(utterance));
            }

            // For alternate-text items the first speak carries no utterance id. The id is added
            // only before the altText speak, so the interactive dispatch happens after both parts.
            if (!utterance.isUseAlt())
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utterance.getUtteranceId());

            tts.speak(utterance.text, TextToSpeech.QUEUE_ADD, params);

            // The older completion listener has no start callback, so ducking is applied right
            // after the speak call instead of in onStart.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                    utterance.isDucking() && Prefs.isLowerRingtone(context)) {
                VolumeHelper.lowerAlertVolume(context);
            }

            if (utterance.isUseAlt()) {
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utterance.getUtteranceId());
                tts.speak(utterance.getAltText(), TextToSpeech.QUEUE_ADD, params);
            }
        }

    }

    /**
     * Does not remove anything itself: on an empty queue it shuts the engine down and notifies the
     * FinishListener; otherwise it starts an engine or lets speakNext take the head item.
     */
    private synchronized void processQueue() {

        if (queue == null || queue.isEmpty()) {

            try {
                if (tts != null) {
                    tts.shutdown();
                    tts = null;
                }
            } catch (Exception e) {
                //no-op
            }

            if (callback != null)
                callback.onFinished();
        } else {
            if (tts == null) {
                // Engine startup is asynchronous. InitListener.onInitSuccess calls back into
                // processQueue, while onInitFailed does not, so the queued items stay until
                // another call drives the queue.
                initializer = new TtsEngine();

                String engine = PrefsHelper.getEngineName(context);
                // With no engine name saved, the default engine is started.
                if (engine == null)
                    initializer.start(context, new InitListener());
                else
                    initializer.start(context, engine, new InitListener());

            } else {
                speakNext();
            }
        }
    }

    /**
     * Empties the queue and drops the engine without calling processQueue or the FinishListener.
     */
    public void interruptAll() {
        queue.clear();

        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Exception e) {
            //no-op
        }

        Logger.log("Interrupt All called");
        tts = null;
    }

    /**
     * Tapping the notification starts TTSIntentService with custom_action set to stop_current_tts.
     * Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse the same PendingIntent.
     * Id 0 from speakWithNotification is the one cancelled in onUtteranceFinished.
     */
    protected void showNotification(Context context, int notificationId, String title, String text) {
        NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this.context, TTSIntentService.class);
        intent.putExtra("custom_action", "stop_current_tts");

        PendingIntent pIntent = PendingIntent.getService(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder build = new NotificationCompat.Builder(this.context);
        build.setAutoCancel(true);
        build.setContentTitle(title);
        build.setContentText(text);
        build.setContentIntent(pIntent);
        build.setSmallIcon(R.drawable.ic_app_icon2);


        Notification notification;
        notification = build.build();


        noti.notify(notificationId, notification);
    }

    /**
     * Adds a special message to the queue.
     * When `text` has been spoken, `message` is spoken with a stop notification.
     */
    public void queueSpecial(final String text, final String message) {

        Utterance utterance = new Utterance();
        utterance.setText(text);
        utterance.setMessage(message);
        utterance.setUtteranceId("com.pa.caller.spec");
        queue.add(utterance);

        // Starts processing only if this item is alone and the engine is idle. For example, adding
        // to an empty queue with tts null gives size 1 and starts an engine; if another item is
        // waiting, the size is 2 and this one waits for the completion chain.
        if (queue.size() == 1 && !(tts != null && tts.isSpeaking()))
            processQueue();
    }

    /**
     * Adds an interactive message
     */
    public void queueInteractive(final String text, final String message, String altText, ResultProvider listener) {

        // text is spoken, then altText carrying the interactive id; after that the ResultProvider
        // decides whether message is spoken.
        Utterance utterance = new Utterance();
        utterance.setText(text);
        utterance.setMessage(message);
        utterance.setUseAlt(true);
        utterance.setAltText(altText);

        utterance.setUtteranceId("com.pa.caller.inter");
        utterance.listener = listener;
        queue.add(utterance);

        if (queue.size() == 1 && !(tts != null && tts.isSpeaking()))
            processQueue();
    }

    /**
     * With useDucking set, the alert volume is lowered while this item plays and restored when it
     * ends, provided the lower-ringtone preference is on.
     */
    public void queueNormal(final String text, boolean useDucking) {

        Utterance utterance = new Utterance();
        utterance.setText(text);
        utterance.setDucking(useDucking);
        utterance.setUtteranceId("com.pa.caller.normal");
        queue.add(utterance);

        if (queue.size() == 1 && !(tts != null && tts.isSpeaking()))
            processQueue();
    }

    /**
     * Stops the current speech and immediately moves on, either speaking the next item or shutting
     * down when the queue is empty.
     */
    public void interrupt() {
        Logger.log("Interrupt called");
        if (tts != null)
            tts.stop();
        processQueue();
    }

    public interface FinishListener {
        void onFinished();
    }

    /**
     * Consulted after an interactive item: 1 speaks its message, -1 halts the queue, and any other
     * value continues.
     */
    public interface ResultProvider {
        int getResult();
    }

    /**
     * Listener for JELLY_BEAN_MR2 and later, bound to one Utterance; it lowers the volume in
     * onStart and restores it in onDone.
     */
    class UtteranceListener extends UtteranceProgressListener {

        Utterance utterance;

        public UtteranceListener(Utterance utterance) {
            this.utterance = utterance;
        }

        @Override
        public void onStart(String utteranceId) {
            Logger.log("TTS speech started - " + utteranceId);

            if (utterance.isDucking() && Prefs.isLowerRingtone(context))
                VolumeHelper.lowerAlertVolume(context);
        }

        /**
         * A failed utterance ends like a spoken one, so the volume comes back and the queue moves
         * on.
         */
        @Override
        public void onError(String utteranceId) {
            onDone(utteranceId);
        }

        @Override
        public void onDone(String utteranceId) {

            if (utterance.isDucking() && Prefs.isLowerRingtone(context))
                VolumeHelper.restoreAlertVolume(context);

            onUtteranceFinished(utteranceId, utterance);
        }
    }

    /**
     * Listener for older platforms; it restores the volume on completion to pair with the lowering
     * done in speakNext.
     */
    class CompletedListener implements TextToSpeech.OnUtteranceCompletedListener {

        Utterance utterance;

        public CompletedListener(Utterance utterance) {
            this.utterance = utterance;
        }

        @Override
        public void onUtteranceCompleted(String utteranceId) {
            if (utterance.isDucking() && Prefs.isLowerRingtone(context))
                VolumeHelper.restoreAlertVolume(context);

            onUtteranceFinished(utteranceId, utterance);
        }
    }

    /**
     * Queue entry. utteranceId selects the branch in onUtteranceFinished; listener is read
     * directly by onUtteranceFinished for interactive items.
     */
    public class Utterance {
        private String text;
        private String message;
        private boolean paused = false;
        private String utteranceId;
        private boolean useAlt = false;
        private String altText;
        private boolean ducking = false;
        private ResultProvider listener;

        public String getMessage() {
            return message;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUseAlt(boolean b) {
            this.useAlt = b;
        }

        public String getAltText() {
            return altText;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setDucking(boolean ducking) {
            this.ducking = ducking;
        }

        public void setAltText(String altText) {
            this.altText = altText;
        }

        public boolean isUseAlt() {
            return useAlt;
        }

        public String getUtteranceId() {
            return utteranceId;
        }

        public void setUtteranceId(String utteranceId) {
            this.utteranceId = utteranceId;
        }

        public boolean isDucking() {
            return this.ducking;
        }
    }

    /**
     * Receives the asynchronously started engine from TtsEngine.
     */
    private class InitListener implements TtsEngine.Callback {

        @Override
        public void onInitSuccess(TextToSpeech tts) {

            Logger.log("TTS Success");
            // Set on both outcomes, marking that an initialization attempt has finished.
            initialized = true;
            TtsManager.this.tts = tts;

            // The queue may have been cleared while the engine started; then it is shut down.
            processQueue();
        }

        @Override
        public void onInitFailed() {
            Logger.log("TTS failed");
            // The engine field stays null and the queue is not advanced.
            initialized = true;
        }

    }


}
