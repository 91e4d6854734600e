/*
 * Speaks the sender of an incoming SMS, and optionally its text, when SMS speaking is allowed and
 * no call is marked active. onReceive rebuilds the messages from the broadcast's PDUs, and
 * resolveSmsText turns the first sender's address into the title to speak. A one-shot Timer then
 * starts the TTS service after the configured delay. The in-call flag is checked both on arrival
 * and again when the timer fires.
 */
package com.pa.caller.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.pa.caller.model.ContactDetails;
import com.pa.caller.database.CallerDatabase;
import com.pa.caller.util.ContactsHelper;
import com.pa.caller.util.Prefs;

import java.util.Timer;
import java.util.TimerTask;

public class SMSReceiverInterceptor extends BroadcastReceiver {


    /**
     * Returns the announcement title, or null when the sender is filtered by the only-contacts
     * option, muted in the app database, or has no resolvable name. Without READ_CONTACTS it
     * returns the bare number with no prefix or postfix. Otherwise a custom name from the database
     * wins over the contacts display name, and the SMS prefix and postfix are added; with the
     * reset defaults 'SMS from' and '', a contact X becomes 'SMS from X' plus a trailing space.
     */
    private String resolveSmsText(Context context,String phoneNumber) {
        String name = phoneNumber;
        if (Prefs.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            int contactId = ContactsHelper.getContactIdByNumber(context, phoneNumber);

            if(Prefs.getPrefs(context).getBoolean("chkOnlyContacts", false)
                    && contactId <= 0)
            {
                return null;
            }

            CallerDatabase db = CallerDatabase.getInstance(context);
            ContactDetails dbContact = db.getContactDetails(contactId);

            name = null;

            if (dbContact != null) {

                if (dbContact.isMuted())
                    return null;

                name = dbContact.isNameCustomFlag() ? dbContact.getCustomName() : null;
            }

            if (TextUtils.isEmpty(name)) {
                name = ContactsHelper.getDisplayName(context, phoneNumber);
            }

        } else {
            return phoneNumber;
        }

        if (name != null && name.length() != 0) {


            if (name != null && name.trim().length() > 0) {
                String prefix = Prefs.getStringPref(context, "editSMSPreText");
                String postfix = Prefs.getStringPref(context, "editSMSPostText");
                if (prefix != null)
                    name = prefix + " " + name;
                if (postfix != null)
                    name += " " + postfix;
            }

            return name;
        }

        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Prefs.shouldSpeakSms(context) && !Prefs.isInCallActive(context)) {

            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

                final Bundle bundle = intent.getExtras();
                String text = "";

                /* Get all messages contained in the Intent */
                Object[] pdus = (Object[]) bundle.get("pdus");
                SmsMessage[] msgs = new SmsMessage[pdus.length];

                // A long message arrives as several PDUs; their bodies are joined in order into
                // one text, and only when reading the body is enabled.
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

                    if (Prefs.isSmsReadEnabled(context)) {
                        text += msgs[i].getMessageBody();
                    }

                }

                String name = null;

                // The sender is taken from the first PDU; an empty PDU array leaves name null, so
                // nothing is spoken.
                if (msgs.length > 0)
                    name = resolveSmsText(context,msgs[0].getOriginatingAddress());

                if (name != null && name.trim().length() > 0) {

                    // Seconds are converted to milliseconds. The default 0 speaks right away on
                    // the timer thread, and each SMS gets its own Timer, cancelled once it has run.
                    int timeout = Prefs.getIntPref(context, "editStartDelaySMS", 0)  * 1000;

                    final String msgTitle = name;
                    final String msgBody = text;

                    final Context ctx = context;
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {

                            // Rechecked at run time, since a call may have started during the
                            // delay.
                            if (!Prefs.isInCallActive(ctx)) {
                                Intent intent = new Intent(ctx, TTSIntentService.class);
                                intent.putExtra("custom_tts_title", msgTitle);
                                intent.putExtra("custom_msg_flag", true);
                                if (msgBody != null && msgBody.trim().length() > 0) {
                                    intent.putExtra("custom_tts_msg", msgBody);
                                }
                                ctx.startService(intent);
                            }
                            // Cancelling the Timer after its single run ends its background
                            // thread.
                            timer.cancel();
                        }

                    }, timeout);
                }

            }

        }
    }
}
