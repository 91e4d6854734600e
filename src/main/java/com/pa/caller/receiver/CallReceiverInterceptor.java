/*
 * Announces incoming callers by voice while the phone rings. The receiver tracks the call state
 * through a shared 'in_call' preference and adjusts volumes on ringing. It then schedules a
 * repeating AnnounceTask on a static Timer, which starts the TTS service with the caller's name.
 * Alerts end through stopAlerts, which is reached from the idle or off-hook state, the repeat
 * limit, a tap on the posted notification, or a shake seen by an accelerometer listener. Timer,
 * task, sensor manager and listener are static so that a later receiver instance can cancel what
 * an earlier one started.
 */
package com.pa.caller.receiver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pa.caller.model.ContactDetails;
import com.pa.caller.database.CallerDatabase;
import com.pa.caller.donate.R;
import com.pa.caller.util.ContactsHelper;
import com.pa.caller.util.Logger;
import com.pa.caller.util.Prefs;
import com.pa.caller.util.VolumeHelper;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CallReceiverInterceptor extends BroadcastReceiver {

    /**
     * Static like timerTask, so a new receiver instance that handles a later state change can
     * cancel the schedule; a non-null timerTask also blocks a second schedule while one is active.
     */
    private static Timer timer;
    /**
     * Set in onReceive before any task is scheduled; AnnounceTask reads the call state through it
     * on the timer thread.
     */
    private TelephonyManager telephonyManager;
    private static TimerTask timerTask;

    /**
     * Static, with the listener that is registered, so a receiver instance that handles the hang-up
     * can unregister the listener that the ringing instance registered.
     */
    private static SensorManager sensorManager;
    private static SensorEventListener registeredShakeListener;
    private Sensor accelerometer;
    /**
     * Stored just before the shake listener is registered, so the listener has a context to pass
     * to stopAlerts.
     */
    private Context context;

    /**
     * Runs at a fixed rate on the timer thread. While the phone still rings it starts the TTS
     * service with the decorated name until readCount reaches maxRepeats; at the limit, or once
     * ringing stops, it calls stopAlerts. With the defaults of a 2 s delay, a 15 s interval and 3
     * repeats, the name is spoken at 2, 17 and 32 s and alerts stop at 47 s.
     */
    private class AnnounceTask extends TimerTask {
        int readCount = 0;
        Context context;
        String name;
        final int maxRepeats;

        public AnnounceTask( Context context, String name) {
            this.context = context;
            this.name = name;
            // Read once per task; getIntPref keeps it non-negative, and 0 means the first run
            // stops alerts without speaking.
            maxRepeats = Prefs.getIntPref(context, "editRepeatCount", 3);
            readCount = 0;
        }

        public void run() {
            Logger.log("READ COUNT : " + readCount);
            // Checked on every run, so a call answered or ended between runs stops alerts on the
            // next tick even if no state broadcast did.
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                if (readCount < maxRepeats) {

                    // A blank name skips speaking without counting, so readCount only counts
                    // announcements actually sent.
                    if (name != null && name.trim().length() > 0) {

                        String prefix = Prefs.getStringPref(context, "editCallerNamePreText");
                        String postfix = Prefs.getStringPref(context, "editCallerNamePostText");
                        String newName = name;
                        // An unset prefix or postfix is null and skipped, while a stored empty
                        // string still adds a space; with the prefix unset and the postfix
                        // 'Calling', a name X becomes 'X Calling'.
                        if (prefix != null)
                            newName = prefix + " " + newName;
                        if (postfix != null)
                            newName += " " + postfix;

                        Intent intent = new Intent(context, TTSIntentService.class);
                        intent.putExtra("custom_tts_title", newName);
                        intent.putExtra("custom_incoming_call_flag", true);

                        context.startService(intent);
                        readCount++;
                    }
                } else {

                    // stopAlerts cancels this task and the static timer, so no further runs
                    // follow.
                    stopAlerts(context);
                    Logger.log(" Repeat Count limit reached - exiting " + readCount);

                }
            }else {
                Logger.log("In Timer Task, Call state is not ringing");
                stopAlerts(context);
            }

        }
    }

    /**
     * Detects a shake from consecutive accelerometer samples: a pair counts when the change
     * exceeds 10 on at least two of the three axes. The first such pair only sets shaking, a
     * second consecutive one calls stopAlerts, and a pair below the threshold resets the state.
     */
    private SensorEventListener shakeListener = new SensorEventListener() {

        private final float threshold = 10.0f;
        private boolean firstSample = true;
        private float lastX, lastY, lastZ;
        private float currX, currY, currZ;
        private boolean shaking = false;

        private void updateSamples(float x, float y, float z) {

            // The first sample is copied into last as well, so the first comparison has zero
            // change and cannot trigger.
            if (firstSample) {
                lastX = x;
                lastY = y;
                lastZ = z;
                firstSample = false;
            } else {
                lastX = currX;
                lastY = currY;
                lastZ = currZ;
            }

            currX = x;
            currY = y;
            currZ = z;

        }

        private boolean exceedsThreshold() {
            // Example: a change of 12 on x and 11 on z passes, while 15 on x alone does not.
            return ((Math.abs(lastX - currX) > threshold
                    && Math.abs(lastY - currY) > threshold)
                    || (Math.abs(lastX - currX) > threshold
                    && Math.abs(lastZ - currZ) > threshold)
                    || (Math.abs(lastY - currY) > threshold
                    && Math.abs(lastZ - currZ) > threshold));
        }

        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                // Just in case.
                return;
            }

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            updateSamples(x, y, z);

            if (!shaking && exceedsThreshold()) {
                // First Shake
                shaking = true;
            } else if (shaking && exceedsThreshold()) {
                // continual shaking
                Logger.log("Shake Detected.. Stopping Alerts ");

                stopAlerts(context);

            } else if (shaking && !exceedsThreshold()) {
                // end shake
                shaking = false;
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Stops speech and removes the tap-to-stop notification (id 100, the id showNotification
     * posts). It cancels and clears the static timer and task so the next ring can schedule again,
     * then unregisters the shake listener. Synchronized on the class, since the timer thread and
     * the main thread may both call it.
     */
    private static synchronized void stopAlerts(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stop_all_tts"));
        try {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(100);
        } catch (Exception e) {
            // ignore
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(registeredShakeListener);
        }
    }

    /**
     * Posts a notification whose tap sends a broadcast straight to this receiver with the
     * 'stop_alerts' extra, which onReceive turns into stopAlerts. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent across rings, and auto-cancel removes the
     * notification on tap.
     */
    protected void showNotification(Context context, int notificationId,
                                    String text1, String text2) {
        NotificationManager mNotificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent caller = new Intent(context, CallReceiverInterceptor.class);
        caller.putExtra("stop_alerts", "stop_current_tts");

        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0,
                caller, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context);

        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(text1);
        mBuilder.setContentText(text2);
        mBuilder.setContentIntent(contentIntent);

        mBuilder.setSmallIcon(R.drawable.ic_app_icon2);
        Notification notification = mBuilder.build();
        mNotificationManager.notify(notificationId, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The tap intent from the notification carries no action, so this check comes before any
        // call-state handling.
        String stopAlerts = intent.getStringExtra("stop_alerts");
        if (!TextUtils.isEmpty(stopAlerts) && stopAlerts.equals("stop_current_tts")) {
            stopAlerts(context);
        } else if (Prefs.shouldSpeakOnCall(context)) {

            // The 'in_call' flag written in this branch is what Prefs.isInCallActive reads, which
            // the SMS receiver also uses to stay quiet during calls.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
                // An outgoing call marks the phone busy, so a ring arriving during it is not
                // announced unless call-waiting alerts are on.
                prefs.edit().putBoolean("in_call", true).commit();
            } else {

                telephonyManager = (TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE);

                if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                    Logger.log("IS IN CALL : " + Prefs.isInCallActive(context));
                    // A ring during a call is skipped unless the call-waiting alert preference is
                    // on, since isInCallActive then returns false.
                    if (Prefs.isInCallActive(context)) {
                        return;
                    }

                    // Stops any speech already in progress, such as an SMS announcement, before
                    // the caller is announced.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stop_all_tts"));

                    // Set before the contact lookup, so even a ring filtered out below still
                    // counts as a call until IDLE clears it.
                    prefs.edit().putBoolean("in_call", true).commit();

                    // Volumes are saved before being changed so the IDLE branch can restore them.
                    if (Prefs.isLowerRingtone(context) || Prefs.isSilentMode(context)) {

                        VolumeHelper.saveVolumes(context);
                        VolumeHelper.boostMusicVolume(context);
                    }

                    if (Prefs.isCustomVolume(context)) {
                        VolumeHelper.saveVolumes(context);
                        VolumeHelper.applyCustomVolume(context);
                    }

                } else if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {

                    Logger.log("Call state changed to IDLE");

                    // Hang-up or missed call: alerts stop, the busy flag clears, and volumes are
                    // restored when any setting that changed them is on.
                    stopAlerts(context);
                    prefs.edit().putBoolean("in_call", false).commit();

                    if (Prefs.isLowerRingtone(context) || Prefs.isSilentMode(context)
                            || Prefs.isCustomVolume(context)) {
                        VolumeHelper.restoreVolumes(context);

                    }
                    return;

                } else if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {

                    Logger.log("Call state changed to OFFHOOK");

                    // Answering stops the announcement but keeps the busy flag set for the rest of
                    // the call.
                    stopAlerts(context);
                    prefs.edit().putBoolean("in_call", true).commit();
                    return;

                }

                // Only the ringing branch reaches this point, since the idle and off-hook branches
                // return.
                if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {

                        // Without READ_CONTACTS permission the raw number is announced as it is.
                        String phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

                        String name = phoneNumber;
                        if (Prefs.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                            int contactId = ContactsHelper.getContactIdByNumber(context, phoneNumber);

                            // With the only-contacts option on, numbers that match no contact (id
                            // 0 or below) are ignored.
                            if(Prefs.getPrefs(context).getBoolean("chkOnlyContacts", false)
                                    && contactId <= 0)
                            {
                                return;
                            }

                            CallerDatabase db = CallerDatabase.getInstance(context);
                            ContactDetails dbContact = db.getContactDetails(contactId);

                            // Cleared so a contact with no custom name falls back to the contacts
                            // display name rather than the number.
                            name = null;

                            if (dbContact != null) {

                                if (dbContact.isMuted())
                                    return;

                                name = dbContact.isNameCustomFlag() ? dbContact.getCustomName() : null;
                            }

                            if (TextUtils.isEmpty(name)) {
                                name = ContactsHelper.getDisplayName(context, phoneNumber);
                            }

                        }

                        // Nothing is scheduled when no name resolved or when a task already runs,
                        // which keeps repeated ringing broadcasts from stacking timers.
                        if (name == null || name.length() == 0 || timerTask != null) {
                            return;
                        }

                        // The preferences hold seconds; the defaults 15 and 2 become 15000 ms and
                        // 2000 ms.
                        int refreshInterval = Prefs.getIntPref(context, "editRepeatInterval", 15) * 1000;
                        int startDelay = Prefs.getIntPref(context, "editStartDelay", 2) * 1000;

                        timer = new Timer();
                        timerTask = new AnnounceTask(context, name);

                        // Timer.scheduleAtFixedRate throws on a negative delay or a period of 0 or
                        // less, so these fallbacks keep a stored interval of 0 from failing.
                        if (startDelay < 0)
                            startDelay = 2000;
                        if (refreshInterval <= 0)
                            refreshInterval = 15000;

                        Logger.log("Timer Start : " + (new Date()).toString());
                        // The task runs on the Timer's own background thread, which is why
                        // stopAlerts is synchronized.
                        timer.scheduleAtFixedRate(timerTask, startDelay, refreshInterval);

                        showNotification(context, 100, context.getString(R.string.app_name),
                                "Tap to stop reading alerts");
                    }

                    // Runs even when the intent had no extras, so shake detection can be active
                    // without a scheduled announcement.
                    if (Prefs.isSilenceOnFlip(context)) {

                        this.context = context;
                        sensorManager = (SensorManager)context
                                .getSystemService(Context.SENSOR_SERVICE);
                        List<Sensor> sensors = sensorManager.getSensorList(
                                Sensor.TYPE_ACCELEROMETER);
                        if (sensors.size() > 0) {
                            accelerometer = sensors.get(0);
                            // Kept in a static field so the receiver instance that handles the
                            // hang-up can unregister it.
                            registeredShakeListener = shakeListener;
                            sensorManager.registerListener(shakeListener,
                                    accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                        }

                    }

                }
            }

        }
    }
}
