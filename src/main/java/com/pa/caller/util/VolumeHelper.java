/*
 * Adjusts the ringer and music stream volumes through AudioManager and keeps earlier levels in the
 * app preferences so they can be put back. saveVolumes and restoreVolumes pair through the
 * "vol_saved" flag, and lowerAlertVolume and restoreAlertVolume pair through "alert_volume".
 */
package com.pa.caller.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

public class VolumeHelper {

	/**
	 * True for both the silent and the vibrate ringer modes.
	 */
	public static boolean isSilentMode(Context context) {
		AudioManager manager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		return (manager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || manager
				.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
	}

	public static void applyCustomVolume(Context context) {
		int volume = Prefs.getPrefs(context).getInt(
				"custom_volume", 50);
		AudioManager manager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Takes a percentage of the music maximum with integer division, e.g. 50 percent of 15
		// gives 7.
		int vol = (volume * max / 100);
		manager.setStreamVolume(AudioManager.STREAM_MUSIC, vol,
				AudioManager.FLAG_VIBRATE);
	}
	
	public static void boostMusicVolume(Context context){
		AudioManager manager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int prevVolume = manager.getStreamVolume(AudioManager.STREAM_RING);
		// Triples the ring level onto the music stream, e.g. ring 4 gives 12. Ring 0 uses the ring
		// maximum plus 7, and the result is capped at the music maximum, so with a music maximum
		// of 15, a result of 21 becomes 15.
		int currentVolume = prevVolume*3;
		if(currentVolume == 0){
			currentVolume = manager.getStreamMaxVolume(AudioManager.STREAM_RING)+7;
		}
		if(currentVolume > manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)){
			currentVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		manager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_VIBRATE);
	}
	
	public static void lowerAlertVolume(Context context){
		AudioManager manager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = manager.getStreamVolume(AudioManager.STREAM_RING);
		// The level before lowering is stored first so restoreAlertVolume can put it back.
		Prefs.getPrefs(context).edit().putInt("alert_volume", currentVolume).commit();
		// The floor is a tenth of the ring maximum, rounded down. The level is halved unless that
		// would drop below the floor, e.g. with maximum 15 the floor is 1, 6 becomes 3 and 1 stays
		// 1.
		int max = manager.getStreamMaxVolume(AudioManager.STREAM_RING)/10;
		if(currentVolume/2 >= max){
			currentVolume = currentVolume/2;
		}else{
			currentVolume = max;
		}
		manager.setStreamVolume(AudioManager.STREAM_RING, currentVolume,
				AudioManager.FLAG_VIBRATE);
	}
	
	public static void restoreAlertVolume(Context context){
		// Without a stored level, 50 is requested for the ring stream.
		int currentVolume = Prefs.getPrefs(context).getInt("alert_volume", 50);
		AudioManager manager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		manager.setStreamVolume(AudioManager.STREAM_RING, currentVolume,
				AudioManager.FLAG_VIBRATE);
	}

	/**
	 * Saves only when nothing is saved yet, so repeated calls keep the first levels until
	 * restoreVolumes clears the flag; synchronized so the check and the write do not interleave.
	 */
	public static synchronized void saveVolumes(Context context) {
		if (Prefs.getPrefs(context).getBoolean("vol_saved", false) == true)
			return;
		AudioManager manager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int ring = manager.getStreamVolume(AudioManager.STREAM_RING);
		int music = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
		SharedPreferences.Editor prefs = Prefs.getPrefs(context).edit();
		prefs.putInt("vol_ringer", ring);
		prefs.putInt("vol_music", music);
		prefs.putBoolean("vol_saved", true);
		prefs.commit();
	}

	public static synchronized void restoreVolumes(Context context) {
		if (Prefs.getPrefs(context).getBoolean("vol_saved", false) == false)
			return;
		AudioManager manager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int ring = Prefs.getPrefs(context).getInt("vol_ringer", 4);
		int music = Prefs.getPrefs(context).getInt("vol_music", 4);
		manager.setStreamVolume(AudioManager.STREAM_RING, ring,
				AudioManager.FLAG_VIBRATE);
		manager.setStreamVolume(AudioManager.STREAM_MUSIC, music,
				AudioManager.FLAG_VIBRATE);
		SharedPreferences.Editor prefs = Prefs.getPrefs(context).edit();
		prefs.putBoolean("vol_saved", false);
		prefs.commit();
	}
}
