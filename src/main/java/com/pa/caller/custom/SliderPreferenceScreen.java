/*
 * Dialog preference that shows a seek bar with a percentage label. The value is read from and
 * written to the default shared preferences under "custom_volume", with 50 when nothing is stored.
 * onCreateDialogView builds the view and restores the value, and the positive button saves it.
 */
package com.pa.caller.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.pa.caller.donate.R;

public class SliderPreferenceScreen extends DialogPreference implements
		OnSeekBarChangeListener {

	private SeekBar seekBar;
	private TextView valueText;

	String title = "";
	String summary = "";

	public SliderPreferenceScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		title = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "title");
		summary = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "summary");
	}

	private void loadSavedProgress() {

		// seekBar is only set once onCreateDialogView has run.
		if (seekBar != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getContext());

			seekBar.setProgress(prefs.getInt("custom_volume", 50));
		}

	}

	@Override
	public void onClick(DialogInterface iface, int which) {

		super.onClick(iface, which);

		switch (which) {

		// Only the positive button saves, so other buttons leave both stored values unchanged.
		case DialogInterface.BUTTON_POSITIVE:

			// persistInt stores under this preference's own key. The next lines write the same
			// value under "custom_volume", which is the key loadSavedProgress reads.
			persistInt(seekBar.getProgress());

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getContext());

			preferences.edit().putInt("custom_volume", seekBar.getProgress())
					.commit();

			break;
		}

	}

	@Override
	protected View onCreateDialogView() {

		LayoutInflater inflater = LayoutInflater.from(getContext());

		View view = inflater.inflate(R.layout.seekbar_prefs, null);

		seekBar = (SeekBar) view.findViewById(R.id.seekAlertVolume);

		// The listener and valueText are both set before loadSavedProgress, because a progress
		// change made there calls onProgressChanged, which writes to valueText.
		seekBar.setOnSeekBarChangeListener(this);

		valueText = (TextView) view.findViewById(R.id.txtProgress);

		loadSavedProgress();

		return view;

	}

	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {

		// For example, a progress of 75 shows as "75%".
		valueText.setText(value + "%");
	}

	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
	}

}
