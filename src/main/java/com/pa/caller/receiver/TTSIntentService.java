/*
 * Queues speech on a shared TtsManager for each start request and, when a message is read with a
 * prompt, collects a spoken yes or no. Extras and preferences pick one of three queue calls. The
 * interactive call gets a ResultProvider whose getResult posts message 1 to a ServiceHandler,
 * which starts a VoiceRecognizer on the main thread. getResult then blocks on lock until a
 * recognizer callback stores 1, 0 or -1 in ttsResult and notifies. Stops arrive as local
 * broadcasts handled by StopReceiver, which is registered in onCreate and unregistered in
 * onDestroy; the TtsManager finish callback also stops the service.
 */
package com.pa.caller.receiver;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.pa.caller.donate.R;
import com.pa.caller.speech.TtsManager;
import com.pa.caller.speech.VoiceRecognizer;
import com.pa.caller.util.Logger;
import com.pa.caller.util.Prefs;

import java.lang.ref.WeakReference;

public class TTSIntentService extends Service {

    /**
     * Obtained once in onCreate and set to null in onDestroy; StopReceiver does nothing while it
     * is null.
     */
    private TtsManager tts;
    /**
     * getResult waits on this monitor and the recognizer callbacks notify it, so both sides must
     * use this same object.
     */
    private Object lock = new Object();
    /**
     * At most one recognizer is kept: checkTts releases the old one before replacing it, and
     * onDestroy and message 2 release it too.
     */
    private VoiceRecognizer engineChecker;
    /**
     * Rebuilt on each start that is not a stop. The no-argument Handler binds to the looper of the
     * thread that creates it, here the main thread that runs onStartCommand, so checkTts runs
     * there.
     */
    private ServiceHandler handler;
    /**
     * Answer code: 1 for yes, 0 for no, -1 for an error or an interrupted wait. It is written
     * before the notify, so the woken getResult returns it.
     */
    private int ttsResult;
    StopReceiver stopReceiver = new StopReceiver();

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getStringExtra("custom_action");
            // A stop request is rebroadcast rather than handled here, so StopReceiver interrupts
            // the current utterance and stops the service, just as it does for other stop
            // broadcasts.
            if (action != null && action.equals("stop_current_tts")) {
                Intent i = new Intent("stop_current_tts");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
            }
            else {
                handler = new ServiceHandler(this);
                String ttsTitle = intent.getStringExtra("custom_tts_title");
                String ttsMsg = intent.getStringExtra("custom_tts_msg");
                boolean isSmsReading = intent.getBooleanExtra("custom_msg_flag", false);
                boolean isIncomingFlag = intent.getBooleanExtra("custom_incoming_call_flag", false);

                // Example: message flag set, reading enabled, prompt on and microphone permission
                // held gives queueInteractive. Prompt off gives queueSpecial with title and body.
                // Flag unset or reading disabled gives queueNormal with the title only. Prompt on
                // without the permission queues nothing.
                if (isSmsReading && Prefs.isSmsReadEnabled(this)) {
                    if (Prefs.isSmsReadPrompt(this)) {
                        if (Prefs.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
                            // getResult blocks its caller until an answer arrives, so it has to
                            // run off the main thread: the main looper must stay free to handle
                            // message 1, which starts listening.
                            tts.queueInteractive(ttsTitle, ttsMsg, getString(R.string.prompt_sms_msg), new TtsManager.ResultProvider() {
                                @Override
                                public int getResult() {
                                    Message msg = handler.obtainMessage(1);
                                    handler.sendMessage(msg);
                                    // Block until the voice recognizer reports yes, no or an error
                                    synchronized (lock) {
                                        try {
                                            // If the wait is interrupted, it ends early with no
                                            // answer, which counts as an error.
                                            lock.wait();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            ttsResult = -1;
                                        }
                                    }
                                    return ttsResult;
                                }
                            });
                        }
                    } else {
                        tts.queueSpecial(ttsTitle, ttsMsg);
                    }
                } else {
                    tts.queueNormal(ttsTitle, isIncomingFlag);
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until another
        // start request arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Releases the last recognizer and starts a fresh one for one yes/no answer. Each outcome
     * stores its code in ttsResult before waking the waiting provider.
     */
    private void checkTts(Context context) {
        if (engineChecker != null) engineChecker.release();
        engineChecker = new VoiceRecognizer();
        engineChecker.start(getApplicationContext(), new VoiceRecognizer.RecognitionCallback() {
            @Override
            public void onYes() {
                Logger.log("YES obtained");
                ttsResult = 1;
                synchronized (lock) {
                    lock.notify();
                }
            }

            @Override
            public void onNo() {
                Logger.log("NO obtained");
                ttsResult = 0;
                synchronized (lock) {
                    lock.notify();
                }
            }

            @Override
            public void onError(String errMsg) {
                Logger.log("Error obtained ");
                ttsResult = -1;
                synchronized (lock) {
                    lock.notify();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (tts == null) {
            // stopCallback is set by a field initializer, so it already exists when passed here.
            tts = TtsManager.getInstance(getApplicationContext(), stopCallback);
        }
        Logger.log("onCreate TTSIntentService");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("stop_all_tts");
        intentFilter.addAction("stop_current_tts");
        // Both stop actions are registered; stop_current_tts also arrives through the rebroadcast
        // in onStartCommand.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(stopReceiver, intentFilter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("TTSIntentService onDestroy");
        // Unregistering first means a stop broadcast sent during teardown no longer reaches this
        // service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        if(tts != null) {
            tts.interruptAll();
        }
        tts = null;
        if(engineChecker != null) engineChecker.release();
        engineChecker = null;
        handler = null;

    }

    protected static class ServiceHandler extends Handler {

        /**
         * Held weakly so that queued messages don't keep a destroyed service reachable.
         */
        private WeakReference<TTSIntentService> serviceRef;

        ServiceHandler(TTSIntentService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            TTSIntentService service = serviceRef.get();
            // 1 starts a fresh recognizer through checkTts, 2 releases the current one, and any
            // other code is ignored.
            switch (msg.what) {
                case 1:
                    service.checkTts(service);
                    Logger.log("message start listening");
                    break;
                case 2:
                    if (service.engineChecker != null) service.engineChecker.release();
                    break;
            }

        }
    }

    /**
     * Passed to TtsManager in onCreate; the service ends once the manager reports that it has
     * finished.
     */
    TtsManager.FinishListener stopCallback = new TtsManager.FinishListener() {
        @Override
        public void onFinished() {
            Logger.log("TTSIntentService StopSelf Called");
            stopSelf();
        }
    };

    class StopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // stop_all_tts calls interruptAll and stop_current_tts calls interrupt; either one
            // then ends the service. Nothing happens after onDestroy has cleared tts.
            if(tts != null) {
                Logger.log("Broadcast called " + action);
                if ("stop_all_tts".equals(action)) {
                    tts.interruptAll();
                    stopSelf();
                } else if ("stop_current_tts".equals(action)) {
                    tts.interrupt();
                    stopSelf();
                }
            }
        }
    }
}
