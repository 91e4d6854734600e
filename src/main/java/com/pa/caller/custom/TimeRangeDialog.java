/*
 * Two-step 24-hour time range picker. The first OK saves the start time and swaps in the end
 * picker. The second OK checks that start and end differ, saves the end time, reports all four
 * values to the listener and dismisses. Times live in the preferences from Prefs and are
 * pre-filled when all four are stored. The dialog cannot be cancelled, so OK is its only exit.
 */
package com.pa.caller.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pa.caller.donate.R;
import com.pa.caller.util.Prefs;

public class TimeRangeDialog extends Dialog {

	/**
	 * True until the first OK and never set back afterwards.
	 */
	private boolean selectingStart = true;
	private TimePicker startPicker, endPicker;
	private TextView titleView;

	private OnTimesSelectedListener listener;

	public TimeRangeDialog(Context context, OnTimesSelectedListener listener) {
		super(context);
		this.listener = listener;
	}

	private void saveStartTime() {
		Prefs.getPrefs(getContext())
				.edit()
				.putInt("start_hour", startPicker.getCurrentHour())
				.putInt("start_min", startPicker.getCurrentMinute()).commit();
	}

	private void saveEndTime() {
		Prefs.getPrefs(getContext())
				.edit()
				.putInt("end_hour", endPicker.getCurrentHour())
				.putInt("end_min", endPicker.getCurrentMinute()).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView, or the window throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		setCancelable(false);
		setContentView(R.layout.dialog_time_picker);
		titleView = (TextView) findViewById(R.id.txtTitle);
		// The listener is attached before the pickers are looked up below; that works because it
		// only reads them when clicked.
		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!selectingStart) {

					int startHour = startPicker.getCurrentHour(), startMin = startPicker
							.getCurrentMinute(), endHour = endPicker
							.getCurrentHour(), endMin = endPicker
							.getCurrentMinute();

					// Equal times, such as 22:30 to 22:30, only warn and keep the dialog open. An
					// end earlier than the start, such as 22:00 to 06:00, is accepted.
					if (startHour == endHour && startMin == endMin) {
						Prefs.showWarning(
								getContext(),
								getContext().getString(
										R.string.start_end_same_alert));
					} else {
						// The end time is saved only after the check passes, while the start time
						// was already saved in the first step.
						saveEndTime();
						listener.onTimesSelected(startHour, startMin, endHour,
								endMin);
						dismiss();
					}

				} else {
					saveStartTime();
					selectingStart = false;
					startPicker.setVisibility(View.GONE);
					endPicker.setVisibility(View.VISIBLE);
					titleView.setText(R.string.select_end_time);
				}
			}
		});

		startPicker = (TimePicker) findViewById(R.id.pickerStartTime);
		endPicker = (TimePicker) findViewById(R.id.pickerEndTime);
		startPicker.setIs24HourView(true);
		endPicker.setIs24HourView(true);
		SharedPreferences prefs = Prefs.getPrefs(getContext());
		int startHour = prefs.getInt("start_hour", -1), endHour = prefs.getInt(
				"end_hour", -1), startMin = prefs.getInt("start_min", -1), endMin = prefs
				.getInt("end_min", -1);

		// -1 is the default for a missing key, so the pickers keep their default time unless all
		// four values are stored.
		if (startHour != -1 && endHour != -1 && startMin != -1 && endMin != -1) {
			startPicker.setCurrentHour(startHour);
			startPicker.setCurrentMinute(startMin);
			endPicker.setCurrentHour(endHour);
			endPicker.setCurrentMinute(endMin);
		}
	}

	public interface OnTimesSelectedListener {

		public void onTimesSelected(int startHr, int startMin, int endHr,
				int endMin);
	}

}
