/*
 * Speaks a low-battery warning: on the battery-low broadcast, and only while battery alerts are on
 * (the default), it starts the TTS service with the stored or default low-battery message. Any
 * other action is only logged.
 */
package com.pa.caller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pa.caller.util.Logger;
import com.pa.caller.util.Prefs;

public class BatteryStateReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("Battery broadcast received " + intent.getAction());
        if(!Prefs.isBatteryAlerts(context))
            return;

        if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {

            Intent serviceIntent = new Intent(context,TTSIntentService.class);
            serviceIntent.putExtra("custom_tts_title",Prefs.getLowBatteryMsg(context));
            context.startService(serviceIntent);
        }
    }
}
