/*
 * Speaks new notifications from a fixed set of messaging packages, reading posted
 * StatusBarNotifications where AccessibilityNotifService reads accessibility events.
 * onNotificationPosted logs each notification. While no call is active and speaking is allowed, it
 * turns the tickerText into a phrase if the package is selected in CallerDatabase; the mail
 * package uses the first line of EXTRA_TEXT_LINES instead. It then drops deletion notices and
 * starts TTSIntentService with the phrase as custom_tts_title, which leads to that service's
 * queueNormal path. The other overrides only pass through to the framework.
 */
package com.pa.caller.receiver.notif;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.pa.caller.database.CallerDatabase;
import com.pa.caller.receiver.TTSIntentService;
import com.pa.caller.util.Logger;
import com.pa.caller.util.Prefs;

public class NotificationListener extends NotificationListenerService {

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Logged before the call and speech checks, so every posted notification appears in the
        // log.
        Logger.log("Notif package : " + sbn.getPackageName());
        Logger.log("Notif title : " + sbn.getNotification().tickerText);

        if(!Prefs.isInCallActive(getApplicationContext()) && Prefs.shouldSpeak(getApplicationContext())) {
            String msg2announce = null;
            // A null package name becomes the text "null", which matches no branch.
            String packageName = String.valueOf(sbn.getPackageName());
            // tickerText may be null; each branch tests it before use, and a null or empty value
            // leaves msg2announce null.
            CharSequence title = sbn.getNotification().tickerText;
            try {
                CallerDatabase db = CallerDatabase.getInstance(getApplicationContext());
                // Each branch needs both the package match and the user's selection in
                // CallerDatabase; unselected packages say nothing.
                if (packageName.equalsIgnoreCase("com.whatsapp") && db.isAppSelected("com.whatsapp")) {
                    if (title != null && title.length() > 0) {
                        msg2announce = String.valueOf(title);
                    }
                } else if (packageName.equalsIgnoreCase("com.google.android.gm") && db.isAppSelected("com.google.android.gm")) {
                    // Uses the first line of the expanded text list instead of tickerText; with no
                    // lines, nothing is spoken for the mail package.
                    CharSequence[] titles = sbn.getNotification().extras
                            .getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

                    if (titles != null && titles.length > 0) {
                        msg2announce = "You have a mail from " + titles[0];
                    }
                } else if (packageName.equalsIgnoreCase("com.facebook.orca") && db.isAppSelected("com.facebook.orca")) {
                    if (title != null && title.length() > 0) {
                        msg2announce = String.valueOf(title);
                    }
                }else if (packageName.equalsIgnoreCase("org.telegram.messenger") && db.isAppSelected("org.telegram.messenger")) {
                    if (title != null && title.length() > 0) {
                        msg2announce = String.valueOf(title);
                        try {
                            // Keeps the text before the first colon: "X: hello" becomes the prefix
                            // plus "X", and text with no colon stays whole. The next three
                            // packages use the same rule.
                            msg2announce = "Telegram from " + msg2announce.split(":")[0] ;
                        }catch(Exception e){
                            Logger.log(""+e.getMessage());
                        }
                    }
                }else if (packageName.equalsIgnoreCase("com.imo.android.imoim") && db.isAppSelected("com.imo.android.imoim")) {
                    if (title != null && title.length() > 0) {
                        msg2announce = String.valueOf(title);
                        try {
                            msg2announce = "IMO from " + msg2announce.split(":")[0] ;
                        }catch(Exception e){
                            Logger.log(""+e.getMessage());
                        }
                    }
                }else if (packageName.equalsIgnoreCase("jp.naver.line.android") && db.isAppSelected("jp.naver.line.android")) {
                    if (title != null && title.length() > 0) {
                        msg2announce = String.valueOf(title);
                        try {
                            msg2announce = "Line from " + msg2announce.split(":")[0] ;
                        }catch(Exception e){
                            Logger.log(""+e.getMessage());
                        }
                    }
                }else if (packageName.equalsIgnoreCase("com.tencent.mm") && db.isAppSelected("com.tencent.mm")) {
                    if (title != null && title.length() > 0) {
                        msg2announce = String.valueOf(title);
                        try {
                            msg2announce = "We chat from " + msg2announce.split(":")[0] ;
                        }catch(Exception e){
                            Logger.log(""+e.getMessage());
                        }
                    }
                }else if (packageName.equalsIgnoreCase("com.twitter.android") && db.isAppSelected("com.twitter.android")) {
                    if (title != null && title.length() > 0) {
                        msg2announce = "Tweet from " + title;
                    }
                }else if (packageName.equalsIgnoreCase("com.facebook.katana") && db.isAppSelected("com.facebook.katana")) {
                    if (title != null && title.length() > 0) {
                        msg2announce = String.valueOf(title);
                    }
                } else if (packageName.equalsIgnoreCase("com.google.android.talk") && db.isAppSelected("com.google.android.talk")) {
                    if (title != null && title.length() > 0) {
                        msg2announce = "Hangout from " + title;
                    }
                }  else if (packageName.equalsIgnoreCase("com.microsoft.office.lync15") && db.isAppSelected("com.microsoft.office.lync15")) {
                    if (title != null && title.length() > 0) {
                        msg2announce = "Skype from " + title;
                    }
                }
                else if (packageName.equalsIgnoreCase("com.skype.raider") && db.isAppSelected("com.skype.raider")) {
                    if (title != null && title.length() > 0) {
                        msg2announce = "Skype from " + title;
                    }
                }
                else if (packageName.equalsIgnoreCase("com.viber.voip") && db.isAppSelected("com.viber.voip")) {
                    if (title != null && title.length() > 0) {
                        // A ticker that is just the app name, in any case, is not spoken.
                        if("Viber".equalsIgnoreCase(title.toString())) {
                            msg2announce = null;
                        }
                        else {
                            msg2announce = "Viber from " + title;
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

            // Speaking is checked again, and other-app alerts must also be on, before anything is
            // queued.
            if (msg2announce != null && Prefs.shouldSpeak(getApplicationContext())
                    && Prefs.isOtherAppsAlerts(getApplicationContext())) {
                // Only the title extra is set, so TTSIntentService treats it as a plain
                // announcement and calls queueNormal with the incoming flag false.
                Intent tts = new Intent(this, TTSIntentService.class);
                tts.putExtra("custom_tts_title", msg2announce);
                this.startService(tts);
                Logger.log(packageName + " Mesg   : " + msg2announce);
            }
            // Reached only when the call and speech checks passed, whether or not anything was
            // spoken.
            stopSelf();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap ranking) {
        super.onNotificationPosted(sbn, ranking);
    }
}
