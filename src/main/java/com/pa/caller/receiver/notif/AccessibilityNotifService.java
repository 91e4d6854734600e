/*
 * Turns notification-change accessibility events from a fixed list of messaging packages into
 * short spoken announcements. onServiceConnected limits delivery to those packages and to
 * notification-state changes. onAccessibilityEvent runs only while no call is active and speaking
 * is allowed. It checks that the package is selected in CallerDatabase, builds a phrase from the
 * event's first text item (or, for one package, the notification's title extra), drops deletion
 * notices and starts TTSIntentService. That intent carries only custom_tts_title, so
 * TTSIntentService takes its queueNormal path with the incoming-call flag false.
 */
package com.pa.caller.receiver.notif;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityEvent;

import com.pa.caller.database.CallerDatabase;
import com.pa.caller.receiver.TTSIntentService;
import com.pa.caller.util.Logger;
import com.pa.caller.util.Prefs;

public class AccessibilityNotifService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Both settings are read again for every event; if either check fails, the event is
        // ignored and stopSelf below is not reached.
        if(!Prefs.isInCallActive(getApplicationContext()) && Prefs.shouldSpeak(getApplicationContext())) {
            if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
                // String.valueOf turns a null package name into the text "null", which matches no
                // branch, so msg2announce stays null.
                String packageName = String.valueOf(event.getPackageName());
                String msg2announce = null;
                try {
                    CallerDatabase db = CallerDatabase.getInstance(getApplicationContext());

                    // Each branch needs both the package match and the user's selection in
                    // CallerDatabase; an unselected package falls through every branch and nothing
                    // is spoken. Here the first text item is spoken as it stands.
                    if (packageName.equalsIgnoreCase("com.whatsapp") && db.isAppSelected("com.whatsapp")) {
                        if (event.getText() != null && event.getText().size() > 0) {
                            msg2announce = String.valueOf(event.getText().get(0).toString());
                        }
                    }

                    else if (packageName.equalsIgnoreCase("com.google.android.gm") && db.isAppSelected("com.google.android.gm")) {
                        if (event.getText() != null && event.getText().size() > 0) {
                            msg2announce = "You have a mail from " + event.getText().get(0).toString();
                        }
                    }

                    else if (packageName.equalsIgnoreCase("com.facebook.orca") && db.isAppSelected("com.facebook.orca")) {
                        // This branch reads EXTRA_TITLE from the parcelled Notification instead of
                        // the event text. Notification.extras exists only from KitKat on, so older
                        // devices say nothing for this package.
                        Parcelable parcelable = event.getParcelableData();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && parcelable != null && parcelable instanceof Notification) {
                            msg2announce = "Facebook message from " + (String) ((Notification) parcelable).extras.get(Notification.EXTRA_TITLE);
                        }
                    }

                    else if (packageName.equalsIgnoreCase("org.telegram.messenger") && db.isAppSelected("org.telegram.messenger")) {
                        if (event.getText() != null && event.getText().size() > 0) {
                            msg2announce = event.getText().get(0).toString();
                            // Keeps only the part before the first colon: "X: hello" becomes the
                            // prefix plus "X", and text with no colon is kept whole. The next
                            // three packages follow the same rule.
                            try {
                                msg2announce = "Telegram from " + msg2announce.split(":")[0];
                            } catch (Exception e) {
                                Logger.log("" + e.getMessage());
                            }
                        }
                    }

                    else if (packageName.equalsIgnoreCase("com.imo.android.imoim") && db.isAppSelected("com.imo.android.imoim")) {
                        if (event.getText() != null && event.getText().size() > 0) {
                            msg2announce = event.getText().get(0).toString();
                            try {
                                msg2announce = "IMO from " + msg2announce.split(":")[0];
                            } catch (Exception e) {
                                Logger.log("" + e.getMessage());
                            }
                        }
                    }

                    else if (packageName.equalsIgnoreCase("jp.naver.line.android") && db.isAppSelected("jp.naver.line.android")) {
                        if (event.getText() != null && event.getText().size() > 0) {
                            msg2announce = event.getText().get(0).toString();
                            try {
                                msg2announce = "Line from " + msg2announce.split(":")[0];
                            } catch (Exception e) {
                                Logger.log("" + e.getMessage());
                            }
                        }
                    }

                    else if (packageName.equalsIgnoreCase("com.tencent.mm") && db.isAppSelected("com.tencent.mm")) {
                        if (event.getText() != null && event.getText().size() > 0) {
                            msg2announce = event.getText().get(0).toString();
                            try {
                                msg2announce = "We chat from " + msg2announce.split(":")[0];
                            } catch (Exception e) {
                                Logger.log("" + e.getMessage());
                            }
                        }
                    }

                    else if (packageName.equalsIgnoreCase("com.twitter.android") && db.isAppSelected("com.twitter.android")) {
                        if (event.getText() != null && event.getText().size() > 0) {
                            msg2announce = String.valueOf(event.getText().get(0).toString());
                        }
                    }

                    else if (packageName.equalsIgnoreCase("com.twitter.android") && db.isAppSelected("com.twitter.android")) {
                        if (event.getText() != null && event.getText().size() > 0) {
                            msg2announce = "Tweet from " + event.getText().get(0).toString();
                        }
                    }
                    else if (packageName.equalsIgnoreCase("com.facebook.katana") && db.isAppSelected("com.facebook.katana")) {
                        if (event.getText() != null && event.getText().size() > 0) {
                            msg2announce = String.valueOf(event.getText().get(0).toString());
                        }
                    }
                    else if (packageName.equalsIgnoreCase("com.google.android.talk") && db.isAppSelected("com.google.android.talk")) {
                        if (event.getText() != null && event.getText().size() > 0) {
                            msg2announce = "Hangout from " + event.getText().get(0).toString();
                        }
                    }
                    else if (packageName.equalsIgnoreCase("com.microsoft.office.lync15") && db.isAppSelected("com.microsoft.office.lync15")) {
                        if (event.getText() != null && event.getText().size() > 0) {
                            msg2announce = "Skype from " + event.getText().get(0).toString();
                        }
                    }
                    else if (packageName.equalsIgnoreCase("com.skype.raider") && db.isAppSelected("com.skype.raider")) {
                        if (event.getText() != null && event.getText().size() > 0) {
                            msg2announce = "Skype from " + event.getText().get(0).toString();
                        }
                    }
                    else if (packageName.equalsIgnoreCase("com.viber.voip") && db.isAppSelected("com.viber.voip")) {
                        if (event.getText() != null && event.getText().size() > 0) {
                            // A notification whose first text is just the app name, in any case,
                            // is not spoken.
                            if("Viber".equalsIgnoreCase(event.getText().get(0).toString())) {
                                msg2announce = null;
                            }
                            else {
                                msg2announce = "Viber from " + event.getText().get(0).toString();
                            }
                        }
                    }
                    // Notices about deleted messages are not announced
                    if (msg2announce != null && msg2announce.contains("deleted")) {
                        msg2announce = null;
                    }
                    if (msg2announce != null && msg2announce.contains("Deleted")) {
                        msg2announce = null;
                    }

                } catch (Exception e) {
                    Logger.log("" + e.getMessage());
                }

                // Logs the raw event text for every handled notification event, whether or not
                // anything is spoken.
                Logger.log(packageName + " Mesg   : " + event.getText().toString());
                // Speaking is checked again, and other-app alerts must also be on, before anything
                // is queued.
                if(msg2announce != null  && Prefs.shouldSpeak(getApplicationContext())
                        && Prefs.isOtherAppsAlerts(getApplicationContext())) {
                    // Only the title extra is set, so TTSIntentService sees no message flag and
                    // calls queueNormal with the incoming flag false.
                    Intent tts = new Intent(this, TTSIntentService.class);
                    tts.putExtra("custom_tts_title", msg2announce);
                    this.startService(tts);
                }
            }
            // Called after every event that passed the first checks, whether or not it was spoken.
            stopSelf();
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        AccessibilityServiceInfo info = getServiceInfo();
        // Each of these thirteen packages has a branch in onAccessibilityEvent; a package added
        // here is spoken only if a matching branch is added there too.
        info.packageNames = new String[]{"com.whatsapp", "com.google.android.gm", "com.facebook.orca",
                "org.telegram.messenger","com.imo.android.imoim", "jp.naver.line.android", "com.tencent.mm",
                "com.facebook.katana", "com.twitter.android", "com.viber.voip", "com.skype.raider",
                "com.microsoft.office.lync15", "com.google.android.talk"};

        // Only notification-state changes are delivered, which is the one event type
        // onAccessibilityEvent handles.
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
        // Events of the same type are delivered at most once per 1000 ms, which limits how often
        // announcements can be started.
        info.notificationTimeout = 1000;

        // Changes to the info take effect only once it is passed back through setServiceInfo.
        setServiceInfo(info);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("AccessibilityNotifService onDestroy");
    }
}
