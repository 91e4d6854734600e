/*
 * Wraps a TextToSpeech instance for the app. Either start overload shuts down any earlier
 * instance, stores the callback and builds a new TextToSpeech with this object as its init
 * listener, so onInit forwards the result to the latest callback. getTts hands the instance out
 * once start has run, getAvailableLocales asks it which device locales it can speak, and
 * showInstallDialog offers to install voice data.
 */
package com.pa.caller.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.pa.caller.donate.R;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class TtsEngine implements TextToSpeech.OnInitListener {

	private TextToSpeech tts;
	private boolean ready = false;
	private Callback callback;

	private void launchTtsDataInstall(Activity activity) {
		Intent installIntent = new Intent();
		installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		// If no activity handles the install action, a short toast is shown instead.
		try {
			activity.startActivity(installIntent);
		} catch (Exception e) {
			Toast.makeText(activity,
					"This feature is not available in your phone",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Throws NotStartedException until start has been called; ready is set by start itself, not by
	 * onInit.
	 */
	public TextToSpeech getTts() throws NotStartedException {
		if (!ready) {
			throw new NotStartedException();
		}
		return tts;
	}

	public class NotStartedException extends Exception {

		public String getMessage() {
			return "startTTSEngine not called.";
		}
	}

	public static interface Callback {
		public void onInitSuccess(TextToSpeech tts);

		public void onInitFailed();
	}

	public void showInstallDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Warning!");
		builder.setMessage(R.string.install_tts);
		builder.setPositiveButton("Install",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						launchTtsDataInstall(activity);
					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.show();
	}

	/**
	 * Shuts down and replaces any earlier instance, and replaces the callback. onInit reports to
	 * the latest callback.
	 */
	public void start(Context context, String engineName, Callback callback) {
		shutdown();
		this.callback = callback;
		tts = new TextToSpeech(context, this, engineName);
		ready = true;
	}

	public void start(Context context, Callback callback) {
		shutdown();
		this.callback = callback;
		tts = new TextToSpeech(context, this);
		ready = true;
	}

	/**
	 * Checks each device locale with isLanguageAvailable and keeps only those with both language
	 * and country available, keyed by display name in a TreeMap so the keys come out sorted; a
	 * repeated display name replaces the earlier entry.
	 */
	public Map<String, Locale> getAvailableLocales() {
		Map<String, Locale> localeMap = new TreeMap<String, Locale>();
		Locale[] locales = Locale.getAvailableLocales();
		for (Locale locale : locales) {
			// res stays -2 when the check is skipped for en_US_POSIX or throws, and -2 is not
			// LANG_COUNTRY_AVAILABLE, so such locales are left out.
			int res = -2;
			try {
				if (!("en_US_POSIX".equals(locale.toString()))) {
					res = tts.isLanguageAvailable(locale);
				}
			} catch (Throwable e) {
				Logger.log("isLanguageAvailable crashed");
			}
			if (res == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
				localeMap.put(locale.getDisplayName(), locale);
				Logger.log(locale.getDisplayCountry() + " "
						+ locale.getDisplayLanguage() + " "
						+ locale.getDisplayName());
			}
		}
		return localeMap;
	}

	public void shutdown() {
		if (tts != null)
			tts.shutdown();
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// start stores the callback before building the TextToSpeech, so it is set when this
			// runs.
			callback.onInitSuccess(tts);
		} else {
			callback.onInitFailed();
		}
	}

}
