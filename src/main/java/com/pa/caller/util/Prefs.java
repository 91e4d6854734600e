/*
 * Static helpers over the app's default SharedPreferences, which the receivers use to decide
 * whether and what to speak. Checkbox settings are stored as booleans, while numeric settings such
 * as delays and repeat counts are stored as strings and parsed by getIntPref. shouldSpeak combines
 * the schedule, master switch, headphone and silent-mode settings, and shouldSpeakOnCall and
 * shouldSpeakSms each add their own switch on top. The reset methods write default values back for
 * groups of settings.
 */
package com.pa.caller.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;

import com.pa.caller.donate.R;
import com.pa.caller.ui.TalkerWidget;

import java.util.Calendar;

public class Prefs {



    /**
     * Sends an explicit broadcast to the widget with the toggle extra set to false; any failure
     * while sending is ignored.
     */
    public static void broadcastTalkerOff(Context context) {
        try {
            Intent updateWidget = new Intent(context, TalkerWidget.class);
            updateWidget.setAction("action_talker");
            updateWidget.putExtra("toggle_talker_status",false);
            context.sendBroadcast(updateWidget);
        }catch (Exception e) {
            // ignore
        }
    }




    /**
     * Parses a setting stored as a string, and both unparsable text and negative numbers fall back
     * to defValue. For example, '15' gives 15, while 'abc' or '-3' with a default of 15 give 15,
     * and '0' gives 0.
     */
    public static int getIntPref(Context context,String key, int defValue) {

        String str = getPrefs(context).getString(key, defValue + "");
        int val = defValue;
        try {
            val = Integer.parseInt(str);
        } catch (Exception e) {
            //ignore
        }
        return val >= 0 ? val : defValue;
    }

    /**
     * Returns null when the key was never written, which callers use to skip a prefix or postfix.
     */
    public static String getStringPref(Context context,String key) {
        return getPrefs(context).getString(key,null);
    }

    public static void setTalkerEnabled(Context context,boolean flag) {
        getPrefs(context).edit().putBoolean("chkEnableTalker",flag).commit();
    }

    public static boolean isTalkerEnabled(Context context) {
        // Defaults to on; shouldSpeak reads the same key.
        return getPrefs(context).getBoolean("chkEnableTalker",true);
    }












    /**
     * The single OK button only dismisses the dialog.
     */
    public static void showWarning(Context context,String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // set title
        alertDialogBuilder.setTitle("warning!");
        // set dialog message
        alertDialogBuilder
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }



    public static void setBatteryAlerts(Context context,boolean flag) {
        Prefs.getPrefs(context).edit().putBoolean("chkBatteryAlerts",flag).commit();
    }

    public static boolean isBatteryAlerts(Context context) {
        // Defaults to on, so the battery receiver speaks until the user turns it off.
        return Prefs.getPrefs(context).getBoolean("chkBatteryAlerts",true);
    }



    public static void setLowBatteryMsg(Context context,String msg) {
        Prefs.getPrefs(context).edit().putString("low_battery_msg",msg).commit();
    }



    public static void setOtherAppsAlerts(Context context,boolean flag) {
        Prefs.getPrefs(context).edit().putBoolean("chkOtherAppsAlerts",flag).commit();
    }

    public static boolean isOtherAppsAlerts(Context context) {
        return Prefs.getPrefs(context).getBoolean("chkOtherAppsAlerts",false);
    }



    public static void setCallAlertEnabled(Context context,boolean flag) {
        Prefs.getPrefs(context).edit().putBoolean("chkEnableCallAlert",flag).commit();
    }

    public static boolean isCallAlertEnabled(Context context) {
        return Prefs.getPrefs(context).getBoolean("chkEnableCallAlert",true);
    }



    /**
     * Runtime permission check; the receivers fall back to the raw number when contacts access is
     * missing.
     */
    public static boolean hasPermission(Context context,String permission) {
        return ActivityCompat.checkSelfPermission(context,permission) == PackageManager.PERMISSION_GRANTED;
    }


    public static void setSmsModeEnabled(Context context,boolean flag) {
        Prefs.getPrefs(context).edit().putBoolean("chkSMSModeEnabled",flag).commit();
    }


    public static boolean isSmsModeEnabled(Context context) {
        return Prefs.getPrefs(context).getBoolean("chkSMSModeEnabled",true);
    }





    /**
     * Returns true only outside the scheduled window, with the master switch on, and, when
     * headphone-only is set, with a wired headset or Bluetooth audio active. When those hold and
     * the silent-mode option is on, it returns true whatever the ringer mode. When the option is
     * off, it returns false while VolumeHelper reports silent mode.
     */
    public static boolean shouldSpeak(Context context) {
        boolean flag = false;

        if(!Prefs.isWithinSchedule(context)
                && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("chkEnableTalker", true)
                && (!Prefs.isOnlyHeadphone(context)
                    || Prefs.isHeadsetPlugged(context) || Prefs.isBluetoothAudioActive(context))) {

            if (!Prefs.isSilentMode(context)) {
                if(!VolumeHelper.isSilentMode(context))
                    flag=true;
            }else {
                flag=true;
            }
        }

        return flag;
    }




    /**
     * The call-alert switch defaults to on and is checked before the shared conditions.
     */
    public static boolean shouldSpeakOnCall(Context context) {
        if(!PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("chkEnableCallAlert", true))
        {
           return false;
        }

        return shouldSpeak(context);
    }


    public static boolean shouldSpeakSms(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // SMS mode defaults to on, so normally only the shared conditions decide.
        return shouldSpeak(context) && prefs.getBoolean("chkSMSModeEnabled", true);
    }

    public static boolean isSilentMode(Context context) {
        return Prefs.getPrefs(context).getBoolean("chkSilentMode",false);
    }


    public static boolean isSmsReadEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("chkSMSReadEnabled",false);
    }


    public static boolean isSmsReadPrompt(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("chkSMSReadPrompt",false);
    }



    public static boolean isCustomVolume(Context context) {
        return Prefs.getPrefs(context).getBoolean("chkUseCustomVolume",false);
    }





    public static boolean isOnlyHeadphone(Context context) {
        return Prefs.getPrefs(context).getBoolean("chkOnlyHeadphone",false);
    }




    /**
     * Every reader in this class uses this same default store, whether through here or through
     * PreferenceManager directly.
     */
    public static SharedPreferences getPrefs(Context context) {
       return PreferenceManager.getDefaultSharedPreferences(context);
    }



    public static boolean isSilenceOnFlip(Context context) {
        return getPrefs(context).getBoolean("chkSilenceOnFlip", false);

    }


    public static boolean isLowerRingtone(Context context) {
        return getPrefs(context).getBoolean("chkLowerRingtone", false);

    }

    /**
     * Reports the 'in_call' flag set by the call receiver, but returns false whenever call-waiting
     * alerts are on, so callers then speak even during a call.
     */
    public static boolean isInCallActive(Context context) {
        if(!getPrefs(context).getBoolean("chkCallWaitAlert", false)) {
            return getPrefs(context).getBoolean("in_call",false);
        }

        return false;
    }




    /**
     * Maps the stored index 0 to 3 to rates 0.5, 0.75, 1.0 and 1.5; the default index 2 gives 1.0,
     * and any other stored index gives 2.0.
     */
    public static float getPitch(Context context) {
        float pitch = 2.0f;
        int val = getPrefs(context).getInt("pitch",2);
        switch (val) {
            case 0:
                pitch = 0.5f;
                break;
            case 1:
                pitch = 0.75f;
                break;
            case 2:
                pitch = 1.0f;
                break;
            case 3:
                pitch = 1.5f;
                break;

        }
        return pitch;
    }





    /**
     * Same mapping as getPitch, applied to the speaking speed.
     */
    public static float getSpeed(Context context) {
        float speed = 2.0f;
        int val = getPrefs(context).getInt("speed",2);
        switch (val) {
            case 0:
                speed = 0.5f;
                break;
            case 1:
                speed = 0.75f;
                break;
            case 2:
                speed = 1.0f;
                break;
            case 3:
                speed = 1.5f;
                break;

        }
        return speed;
    }



    public static boolean isHeadsetPlugged(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        boolean isWiredHeadsetOn = audioManager.isWiredHeadsetOn();
        Logger.log("Headset" +isWiredHeadsetOn );
        return isWiredHeadsetOn;
    }


    /**
     * True only when SCO is usable off call and either A2DP or SCO audio is currently on.
     */
    public static boolean isBluetoothAudioActive(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if(audioManager.isBluetoothScoAvailableOffCall() && (audioManager.isBluetoothA2dpOn()
                || audioManager.isBluetoothScoOn())) {
            return true;
        }
        return false;
    }



    /**
     * True when the scheduling option is on and the current time falls inside the window, and
     * shouldSpeak stays silent inside it. Any missing time (-1) means no schedule. Only hour and
     * minute are set, so seconds and milliseconds carry over from now. For 22:00 to 06:00: at
     * 03:00 today's 06:00 end is still ahead, so true; at 23:00 the end moves to tomorrow and
     * 23:00 is after the start, so true; at 12:00 it is before the start, so false.
     */
    public static boolean isWithinSchedule(Context context) {

        if(getPrefs(context).getBoolean("chkCallerSchedule", false)) {
            long currTimeInMillis = System.currentTimeMillis();
            SharedPreferences prefs = getPrefs(context);
            int startHour = prefs.getInt("start_hour", -1);
            int startMin = prefs.getInt("start_min", -1);
            int endHour = prefs.getInt("end_hour", -1);
            int endMin = prefs.getInt("end_min", -1);

            if (startHour == -1 || endHour == -1 || startMin == -1 || endMin == -1)
                return false;

            Calendar startCalendar = Calendar.getInstance();
            startCalendar.set(Calendar.HOUR_OF_DAY, startHour);
            startCalendar.set(Calendar.MINUTE, startMin);

            Calendar endCalendar = Calendar.getInstance();
            endCalendar.set(Calendar.HOUR_OF_DAY, endHour);
            endCalendar.set(Calendar.MINUTE, endMin);

            // the schedule wraps past midnight
            if (startHour > endHour || (startHour == endHour && endMin < startMin)) {
                if (endCalendar.getTimeInMillis() > currTimeInMillis) {
                    Logger.log("This is a scheduled Time ");
                    return true;
                }

                //add one day
                endCalendar.add(Calendar.DATE, 1);
            }

            long startTime = startCalendar.getTimeInMillis();
            long endTime = endCalendar.getTimeInMillis();
            // Both bounds are exclusive, so a start equal to the end gives an empty window.
            if (currTimeInMillis > startTime && currTimeInMillis < endTime) {
                Logger.log("This is a scheduled Time ");
                return true;
            }
        }

        return false;
    }





    /**
     * Writes all SMS defaults in one commit; the delay is stored as the string '0' to match
     * getIntPref.
     */
    public static void resetSmsSettings(Context context) {

        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("chkSMSModeEnabled", true);
        editor.putBoolean("chkSMSReadEnabled", false);
        editor.putBoolean("chkSMSReadPrompt", false);
        editor.putString("editSMSPreText", "SMS from");
        editor.putString("editSMSPostText","");
        editor.putString("editStartDelaySMS", "0");

        editor.commit();
    }





    /**
     * Each value is committed separately; the strings '2' and '15' are the seconds that getIntPref
     * reads back.
     */
    public static void resetDelaySettings(Context context) {

        SharedPreferences prefs = getPrefs(context);

        prefs.edit().putString("editStartDelay", "2").commit();
        prefs.edit().putString("editRepeatInterval","15").commit();
        prefs.edit().putBoolean("chkSilenceOnFlip",false).commit();
        prefs.edit().putString("editCallerNamePreText", "").commit();
        prefs.edit().putString("editCallerNamePostText","Calling").commit();
    }




    public static void resetAllSettings(Context context) {

        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean("chkSilentMode", false).commit();
        prefs.edit().putBoolean("chkOnlyContacts", false).commit();
        prefs.edit().putBoolean("chkLowerRingtone", false).commit();
        prefs.edit().putBoolean("chkUseCustomVolume", false).commit();
        prefs.edit().putBoolean("chkOnlyHeadphone", false).commit();
        prefs.edit().putBoolean("chkCallerSchedule", false).commit();
        prefs.edit().putString("namePreference", "").commit();
        // Removing the schedule times makes isWithinSchedule return false through its -1 defaults,
        // even if the schedule option is turned on again.
        prefs.edit().remove("start_hour").remove("start_min").remove("end_hour").
                remove("end_min").commit();
    }


    /**
     * Falls back to the app's string resource until a custom message is saved with
     * setLowBatteryMsg.
     */
    public static String getLowBatteryMsg(Context context) {
        return getPrefs(context).getString("low_battery_msg",context.
                getString(R.string.battery_low_alert_msg));
    }
}
