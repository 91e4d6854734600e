/*
 * Stores and reads the speech engine name and speech locale in the default SharedPreferences,
 * committing each write at once.
 */
package com.pa.caller.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class PrefsHelper {

	public static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void setEngineName(Context context, String engineName) {
		getPrefs(context).edit().putString("tts_engine_name", engineName)
				.commit();
	}

	/**
	 * Keeps language, country and display name; the voice settings screen preselects its language
	 * spinner from the display name stored under "lang_sel".
	 */
	public static void saveLocale(Context context, Locale locale) {
		getPrefs(context).edit()
				.putString("lang_sel_loc", locale.getLanguage())
				.putString("lang_country_loc", locale.getCountry())
				.putString("lang_sel", locale.getDisplayName()).commit();
	}

	/**
	 * Rebuilds the Locale from the stored language and country, which default to "En" and "US";
	 * Locale lowercases the language, giving en_US.
	 */
	public static Locale getLocale(Context context) {
		String lang = getPrefs(context).getString("lang_sel_loc", "En");
		String country = getPrefs(context).getString("lang_country_loc", "US");
		Locale localeToUse = new Locale(lang, country);
		return localeToUse;
	}

	/**
	 * Returns null until setEngineName has been called.
	 */
	public static String getEngineName(Context context) {
		String name = getPrefs(context).getString("tts_engine_name", null);
		return name;
	}

}
