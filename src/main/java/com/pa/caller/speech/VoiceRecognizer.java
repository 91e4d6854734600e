/*
 * Listens once for a spoken answer and reports it as yes or no. start creates a SpeechRecognizer
 * with this object as its listener, sends an en-US recognition intent and loads the localized yes
 * word. onResults tests the top result and onError maps the error code to a message; both then
 * destroy the recognizer through release. The remaining listener methods only log or do nothing.
 */
package com.pa.caller.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.pa.caller.donate.R;
import com.pa.caller.util.Logger;

import java.util.List;
import java.util.Locale;

/**
 * One-shot use: start begins listening, and onResults reports yes or no, or onError the error,
 * then destroys the recognizer.
 */
public class VoiceRecognizer implements RecognitionListener {

    private Intent intent;
    private SpeechRecognizer recognizer;
    private RecognitionCallback callback;
    /**
     * Localized yes word read in start; onResults compares it with the whole top result, ignoring
     * case.
     */
    private String yesWord = null;

    public VoiceRecognizer() {

    }

    /**
     * Does nothing if start was never called, because the recognizer is still null.
     */
    public void release() {
        if (recognizer != null)
            recognizer.destroy();
    }

    public void start(Context context, RecognitionCallback callback) {

        // Availability is only logged; the recognizer is created and started either way.
        boolean available = SpeechRecognizer.isRecognitionAvailable(context);

        if (!available)
            Logger.log("Speech Recognizer not available");
        else {
            Logger.log("Speech Recognizer available");
        }

        this.callback = callback;
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(this);
        intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The language is fixed to en-US whatever the device locale, which matches the English
        // substring checks in onResults.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        recognizer.startListening(intent);

        yesWord = context.getResources().getString(R.string.yes);


    }

    @Override
    public void onBeginningOfSpeech() {
        Logger.log("onBeginningOfSpeech");
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Logger.log("onBufferReceived");
    }

    @Override
    public void onEndOfSpeech() {
        Logger.log("onEndOfSpeech");
    }

    @Override
    public void onError(int error) {
        // ERROR_CLIENT, ERROR_INSUFFICIENT_PERMISSIONS and unlisted codes leave this message
        // empty.
        String errorMessage = "";
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                errorMessage = "Audio recording error.";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorMessage = "Other network related errors.";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorMessage = "No recognition result matched.";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorMessage = "Network operation timed out.";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorMessage = "RecognitionService busy.";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                errorMessage = "Server sends error status.";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorMessage = "No speech input.";
                break;
            default:
                break;
        }

        Logger.log("Error - " + errorMessage);
        // The callback comes from start, so start must run before the recognizer reports anything.
        callback.onError(errorMessage);
        release();

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

        Logger.log("onEvent");
    }

    @Override
    public void onPartialResults(Bundle partialResults) {

        Logger.log("onPartialResults");
    }

    @Override
    public void onReadyForSpeech(Bundle params) {

        Logger.log("onReadyForSpeech");
    }

    @Override
    public void onResults(Bundle results) {

        // Only the first candidate is examined. For example, "yeah sure" contains "yeah" and gives
        // onYes, while "no thanks" gives onNo; a missing list also counts as no.
        List<String> items = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        if (items != null) {
            Logger.log("onResults - " + items.get(0));
            if (items.get(0).toLowerCase(Locale.ENGLISH).contains("yes") ||
                    items.get(0).toLowerCase(Locale.ENGLISH).contains("yeah") ||
                    items.get(0).equalsIgnoreCase(yesWord)) {
                callback.onYes();
            } else {
                callback.onNo();
            }
        } else {
            callback.onNo();
        }

        release();

    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    /**
     * Exactly one of these methods is called per recognition attempt, from either onResults or
     * onError.
     */
    public interface RecognitionCallback {
        void onError(String error);

        void onNo();

        void onYes();
    }
}
