/*
 * Loads the sms_prefs screen and wires two listeners. A click on prefDefaultsSms opens a
 * confirmation dialog whose OK resets the SMS settings through Prefs and closes the activity. A
 * change to chkSMSModeEnabled calls broadcastTalkerOff. The home item pops the back stack.
 */
package com.pa.caller.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.pa.caller.donate.R;
import com.pa.caller.util.Prefs;

/**
 * Settings screen for SMS alerts, built like CallAlertSettingsFragment.
 */
public class SmsSettingsFragment extends PreferenceFragment {
    /**
     * Returning true marks the click as handled; nothing is reset until the user presses OK in the
     * dialog.
     */
    private Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SmsSettingsFragment.this.getActivity());
            builder.setTitle("Warning!");
            builder.setMessage(R.string.clear_data_warning);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Prefs.resetSmsSettings(SmsSettingsFragment.this.getActivity());
                    // Closes the whole hosting activity rather than popping only this fragment.
                    SmsSettingsFragment.this.getActivity().finish();
                }
            });
            // Cancel has an empty listener, so it only dismisses the dialog.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            return true;
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every step shares one try block, so an exception at any step skips the steps after it;
        // for example, a failure setting the title means sms_prefs is never loaded.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.sms_settings);
            addPreferencesFromResource(R.xml.sms_prefs);
            getPreferenceScreen().findPreference("prefDefaultsSms").setOnPreferenceClickListener(this.clickListener);
            getPreferenceScreen().findPreference("chkSMSModeEnabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                // newValue is not read here; returning true accepts the change whichever way the
                // switch moved.
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Prefs.broadcastTalkerOff(SmsSettingsFragment.this.getActivity());
                    return true;
                }
            });
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }
        // Called outside the try, so the home item still reaches onOptionsItemSelected even if the
        // setup above failed.
        setHasOptionsMenu(true);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            try {
                getFragmentManager().popBackStack();
            } catch (Exception e) {
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
