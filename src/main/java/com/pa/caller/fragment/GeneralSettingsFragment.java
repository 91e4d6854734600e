/*
 * Builds the general settings screen from the general_pref XML and attaches behaviour to four
 * entries found by key: a restore-defaults item, the caller schedule checkbox, the name list and
 * the privacy policy item. All lookups and listeners are set up once in onCreate, and if a key is
 * absent from the XML, findPreference returns null and the next call on it fails. The schedule
 * summary is rebuilt from the stored start and end times in onResume, so it shows the saved range
 * whenever the screen comes back to the front. The Up button pops this fragment off the back
 * stack.
 */
package com.pa.caller.fragment;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.pa.caller.custom.TimeRangeDialog;
import com.pa.caller.donate.R;
import com.pa.caller.util.Prefs;

public class GeneralSettingsFragment extends PreferenceFragment {

	// Private data members
	private CheckBoxPreference scheduleCheckBox;

	// Fragment callbacks
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fragments only receive onOptionsItemSelected when this is set, so without it the Up
		// handling below would never run.
		setHasOptionsMenu(true);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.general_pref);

		// Evaluate 'Restore Defaults'
		Preference prefRestoreGeneral = getPreferenceScreen().findPreference("prefDefaultsGeneral");
		prefRestoreGeneral.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Show dialog, asking the user to confirm resetting all settings before
				// exiting
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Warning!");
				builder.setMessage(R.string.clear_data_warning);
				// Confirming wipes every stored setting through Prefs and then finishes the
				// hosting activity. The reset runs first, while getActivity() still supplies the
				// context it needs.
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						Prefs.resetAllSettings(getActivity());
						// Now close the activity
						getActivity().finish();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
				builder.show();
				// Returning true marks the click as handled.
				return true;
			}
		});

		// Evaluate the caller schedule
		scheduleCheckBox = ((CheckBoxPreference) getPreferenceScreen().findPreference("chkCallerSchedule"));
		scheduleCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A CheckBoxPreference flips its checked state before calling the click listener,
				// so checked here means the user has just switched the schedule on.
				if (scheduleCheckBox.isChecked()) {
					TimeRangeDialog dialog = new TimeRangeDialog(getActivity(),
							new TimeRangeDialog.OnTimesSelectedListener() {
								@Override
								public void onTimesSelected(int startHour, int startMin, int endHour, int endMin) {
									String summary = "";
									// Each part is -1 when unset, and if any one of them is -1 the
									// summary is cleared. Numbers are joined without zero padding,
									// so 9, 5, 17, 30 gives "9:5 - 17:30".
									if (startHour != -1 && endHour != -1 && startMin != -1 && endMin != -1) {
										summary = startHour + ":" + startMin + " - " + endHour + ":" + endMin;
									}
									scheduleCheckBox.setSummary(summary);
								}
							});
					dialog.show();
				} else {
					// Clearing the box deletes all four schedule keys together, so onResume then
					// reads -1 for each and shows no range. commit writes synchronously.
					Prefs.getPrefs(getActivity()).edit().remove("start_hour").remove("start_min").remove("end_hour")
							.remove("end_min").commit();
					scheduleCheckBox.setSummary("");
				}
				// Reports the click as not consumed.
				return false;
			}
		});

		// Show the current choice of 'namePreference' as its summary
		final ListPreference namePreference = (ListPreference) getPreferenceScreen().findPreference("namePreference");
		String nameChoice = Prefs.getStringPref(getActivity(), "namePreference");
		// With no stored choice the summary falls back to the first entry of name_pref_array;
		// otherwise it shows the stored value itself.
		if (TextUtils.isEmpty(nameChoice)) {
			namePreference.setSummary(getResources().getStringArray(R.array.name_pref_array)[0]);
		} else {
			namePreference.setSummary(nameChoice);
		}
		namePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning true accepts the new value so it is saved, and the summary updates at
				// once instead of on the next reload.
				namePreference.setSummary((CharSequence) newValue);
				return true;
			}
		});

		// Evaluate 'Privacy Policy'
		Preference prefPrivacy = getPreferenceScreen().findPreference("prefPrivacyPolicy");
		prefPrivacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
				// Adding to the back stack lets Back or the Up button return to this screen rather
				// than leaving the activity.
				ft.replace(R.id.frameFragContainer, fragment);
				ft.addToBackStack(null);
				ft.commit();
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
        // The Up arrow pops one back stack entry. Any exception is ignored, and the item is still
        // passed on to the superclass.
        if (itemId == android.R.id.home) {
			try {
                getFragmentManager().popBackStack();
            } catch (Exception e) {
            }
        }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (scheduleCheckBox != null) {
			SharedPreferences prefs = Prefs.getPrefs(getActivity());
			// -1 marks a part that was never stored or was removed when the schedule was cleared;
			// the summary follows the same rule as in the dialog callback.
			int startHour = prefs.getInt("start_hour", -1);
			int startMin = prefs.getInt("start_min", -1);
			int endHour = prefs.getInt("end_hour", -1);
			int endMin = prefs.getInt("end_min", -1);
			String summary = "";
			if (startHour != -1 && endHour != -1 && startMin != -1 && endMin != -1) {
				summary = startHour + ":" + startMin + " - " + endHour + ":" + endMin;
			}
			scheduleCheckBox.setSummary(summary);
		}
	}

	@Override 
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Sets the title and shows the Up arrow. If the host is not an AppCompatActivity or has no
		// support action bar, the exception is swallowed and the bar is left as it was.
		try {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.general_settings);
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}
	}
}
