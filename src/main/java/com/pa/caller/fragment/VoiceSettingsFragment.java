/*
 * Settings screen for text-to-speech: the user picks an engine and a language, sets pitch and
 * speed, and hears a test phrase. onViewCreated starts a TtsEngine with the saved engine name, or
 * the system default when none is saved, and wires the seek bars and the test button. When the
 * engine reports success, initListener fills the engine and language spinners and attaches
 * spinnerListener. Choosing another engine restarts ttsHelper, so initListener runs again and
 * refills both spinners. Choices are written to the default SharedPreferences as they happen, and
 * onDestroy shuts the engine down.
 */
package com.pa.caller.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.EngineInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pa.caller.donate.R;
import com.pa.caller.util.AnalyticsTracker;
import com.pa.caller.util.Prefs;
import com.pa.caller.util.PrefsHelper;
import com.pa.caller.util.TtsEngine;
import com.pa.caller.util.TtsEngine.NotStartedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class VoiceSettingsFragment extends Fragment {
	
	private Spinner engineSpinner;
	private Spinner languageSpinner;
	private SeekBar pitchBar;
	private SeekBar speedBar;
	private EditText testText;
	
	private ProgressDialog progressDialog;
	private List<EngineInfo> engines;
	private List<String> languages;
	/**
	 * Set true only in onInitSuccess; until then speakText does nothing and getAvailableLanguages
	 * returns an empty set.
	 */
	private boolean ttsReady = false;
	/**
	 * Maps display name to Locale and is replaced on each init by getAvailableLanguages;
	 * spinnerListener resolves the chosen language through it.
	 */
	private Map<String, Locale> localeMap;
	private SharedPreferences prefs;
	/**
	 * Name of the engine in use, null when none was saved and the system default was started;
	 * spinnerListener compares against it before restarting.
	 */
	private String engineName;
	private TtsEngine ttsHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Any exception here is ignored, such as a host activity that is not an AppCompatActivity
		// or has no action bar, so the screen still opens without a title or up button.
		try {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
					R.string.tts_settings);
			((AppCompatActivity) getActivity()).getSupportActionBar()
					.setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_voice_settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_tts_settings) {
			Intent intent = new Intent();
			intent.setAction("com.android.settings.TTS_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else if (item.getItemId() == android.R.id.home) {
			try {
				getFragmentManager().popBackStack();
			} catch (Exception e) {
			}

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.language_settings, container,
				false);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (ttsHelper != null) {
			ttsHelper.shutdown();
			ttsHelper = null;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ttsHelper = new TtsEngine();
		engineName = PrefsHelper.getEngineName(getActivity());
		// A null name means no engine was ever saved, so the system default engine is started.
		if (engineName == null) {
			ttsHelper.start(getActivity(), initListener);
		} else {
			ttsHelper.start(getActivity(), engineName, initListener);
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		engineSpinner = (Spinner) view.findViewById(R.id.spinnerEngines);
		languageSpinner = (Spinner) view.findViewById(R.id.spinnerLanguage);
		pitchBar = (SeekBar) view.findViewById(R.id.seekbarPitch);
		// Pitch and speed default to 2 and are read from the same keys seekBarListener writes; the
		// listener is attached after setProgress, so restoring the value does not write it back.
		pitchBar.setProgress(prefs.getInt("pitch", 2));
		pitchBar.setOnSeekBarChangeListener(seekBarListener);
		speedBar = (SeekBar) view.findViewById(R.id.seekbarSpeed);
		speedBar.setProgress(prefs.getInt("speed", 2));
		speedBar.setOnSeekBarChangeListener(seekBarListener);
		testText = (EditText) view.findViewById(R.id.editTestVoice);
		view.findViewById(R.id.btnTest).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String textStr = testText.getText().toString();
				// Empty or blank text such as "   " shows a warning instead of being spoken.
				if (textStr == null || textStr.trim().length() <= 0) {
					Prefs.showWarning(getActivity(),
							getString(R.string.enter_message));
				} else {
					speakText(textStr);
				}
			}
		});
		
		AnalyticsTracker.getInstance(getActivity(),
				AnalyticsTracker.TrackerType.APP_TRACKER).sendScreenView(
				"Voice Settings");

	}

	private ArrayAdapter<String> createLanguageAdapter(List<String> languages) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.simple_spinner_item, languages);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * Before init this returns an empty set, which leaves the language spinner empty; after init
	 * it also refreshes localeMap as a side effect.
	 */
	private Set<String> getAvailableLanguages() {
		if (!ttsReady) {
			return new HashSet<String>(0);
		}
		localeMap = ttsHelper.getAvailableLocales();
		return localeMap.keySet();
	}

	private void speakText(String text) {
		if (!ttsReady)
			return;
		// speak only queues the text, so this dialog is dismissed as soon as the text is queued,
		// not when speech ends.
		progressDialog = ProgressDialog.show(getActivity(), null, null, true);
		TextToSpeech tts = null;
		try {
			tts = ttsHelper.getTts();
		} catch (NotStartedException e1) {
			e1.printStackTrace();
		}
		if (tts == null)
			return;
		tts.setLanguage(Locale.getDefault());
		tts.setPitch(Prefs.getPitch(getActivity()));
		tts.setSpeechRate(Prefs.getSpeed(getActivity()));
		// The saved locale, en/US when none is stored, is applied after the default one, so it is
		// the language actually used.
		Locale ttsLocale = PrefsHelper.getLocale(getActivity());
		tts.setLanguage(ttsLocale);
		HashMap<String, String> map = new HashMap<String, String>();
		// Sends the phrase to the ring audio stream, so its loudness follows the ringer volume.
		map.put("streamType", String.valueOf(AudioManager.STREAM_RING));
		tts.speak(text, TextToSpeech.QUEUE_ADD, map);

		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	private TtsEngine.Callback initListener = new TtsEngine.Callback() {

		@Override
		public void onInitSuccess(TextToSpeech tts) {
			ttsReady = true;
			engines = tts.getEngines();
			// With no engines the install prompt is shown and the engine spinner gets no adapter,
			// but the language spinner is still filled.
			if (engines == null || engines.size() == 0) {
				ttsHelper.showInstallDialog(getActivity());
			} else {
				engineSpinner.setAdapter(createEngineAdapter(engines));
				engineSpinner.setSelection(getSelectedEnginePosition());
				engineSpinner.setOnItemSelectedListener(spinnerListener);
			}
			// Keys come from a TreeMap, so the list is sorted by display name.
			languages = new ArrayList<String>(getAvailableLanguages());
			languageSpinner.setAdapter(createLanguageAdapter(languages));
			if (languages != null && languages.size() > 0) {
				// lang_sel holds a locale display name written by PrefsHelper.saveLocale, the same
				// form as the list entries, so indexOf can match it.
				String default_lang = prefs.getString("lang_sel",
						"English (United States)");
				languageSpinner.setSelection(languages.indexOf(default_lang));
			}
			languageSpinner.setOnItemSelectedListener(spinnerListener);

		}

		@Override
		public void onInitFailed() {
		}

	};

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Both bars share this listener and are told apart by identity; each step is committed
			// at once, so the value is stored even before the user lets go.
			if (seekBar == pitchBar) {
				prefs.edit().putInt("pitch", progress).commit();
			} else if (seekBar == speedBar) {
				prefs.edit().putInt("speed", progress).commit();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	};

	private OnItemSelectedListener speedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			prefs.edit().putInt("speed", position).commit();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	};

	private OnItemSelectedListener pitchListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			prefs.edit().putInt("pitch", position).commit();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	};
	
	private OnItemSelectedListener spinnerListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if(parent == languageSpinner){
			String lang_sel = languages.get(position);
			PrefsHelper
					.saveLocale(getActivity(), localeMap.get(lang_sel));
			AnalyticsTracker
					.getInstance(getActivity(),
							AnalyticsTracker.TrackerType.APP_TRACKER)
					.sendEvent(
							"Lang Settings",
							PrefsHelper.getEngineName(getActivity()),
							languages.get(position), (long) position);
			}else if(parent == engineSpinner){
				String newEngineName = engines.get(position).name;
				// Choosing the engine already running returns early; any other choice restarts
				// ttsHelper, which shuts the old engine down and later calls initListener again,
				// and then saves the name.
				if(newEngineName.equals(engineName)){
					return;
				}
				engineName = newEngineName;
				ttsHelper.start(getActivity(), engineName, initListener);
				PrefsHelper.setEngineName(getActivity(), engineName);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	};

	/**
	 * Returns the last index whose name equals engineName, or 0 when nothing matches; a null
	 * engineName never matches, so the first engine is picked.
	 */
	private int getSelectedEnginePosition() {
		int pos = 0;
		if (engines != null) {
			for (int i = 0; i < engines.size(); i++) {
				if (engines.get(i).name.equals(engineName)) {
					pos = i;
				}
			}
		}
		return pos;
	}

	private BaseAdapter createEngineAdapter(List<EngineInfo> engines) {
		EngineAdapter adapter = new EngineAdapter(getActivity(), engines);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * Keeps its own engine list and serves the count, items and views from it; the super
	 * constructor gets no items, so the ArrayAdapter's own storage stays empty.
	 */
	private class EngineAdapter extends ArrayAdapter {

		private List<EngineInfo> engines;
		private LayoutInflater inflater;

		public EngineAdapter(Context context, List<EngineInfo> engines) {
			super(context, R.layout.simple_spinner_item);
			this.engines = engines;
			inflater = LayoutInflater.from(getActivity());
		}

		public EngineInfo getEngine(int position) {
			return engines == null ? null : engines.get(position);
		}

		@Override
		public int getCount() {
			return engines == null ? 0 : engines.size();
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.simple_spinner_dropdown_item, parent, false);
			}
			// The cast needs the row layout's root to be a TextView; the row shows the engine's
			// label, not its name.
			TextView textView = (TextView) convertView;
			EngineInfo engineInfo = engines.get(position);
			textView.setText(engineInfo.label);
			return convertView;
		}

		@Override
		public Object getItem(int position) {
			return getEngine(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.simple_spinner_item,
						parent, false);
			}
			TextView textView = (TextView) convertView;
			EngineInfo engineInfo = engines.get(position);
			textView.setText(engineInfo.label);
			return convertView;
		}

	}

}
