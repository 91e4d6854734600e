/*
 * Shows the call-alert preference screen inflated from call_prefs and wires two of its
 * preferences. Clicking the reset-defaults preference opens a confirmation dialog; its OK resets
 * the delay settings through Prefs and finishes the host activity. Toggling the enable-call-alert
 * switch first broadcasts the talker off, then lets the new value be stored. The Up button pops
 * the fragment back stack.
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

public class CallAlertSettingsFragment extends PreferenceFragment {
    private Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
        // Returns true only for the reset preference, which tells the framework the click was
        // consumed; any other key falls back to the default click handling.
        public boolean onPreferenceClick(Preference preference) {
            boolean handled = false;
            if (preference.getKey().equalsIgnoreCase("prefDefaultsCall")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CallAlertSettingsFragment.this.getActivity());
                builder.setTitle("Warning!");
                builder.setMessage(R.string.clear_data_warning);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Prefs.resetDelaySettings(CallAlertSettingsFragment.this.getActivity());
                        // The reset runs before finish, while getActivity() still returns the
                        // attached activity that Prefs needs as its context.
                        CallAlertSettingsFragment.this.getActivity().finish();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                handled = true;
            } else if (preference.getKey().equals("chkEnableCallAlert")) {
            }
            return handled;
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.call_alert_settings);
            addPreferencesFromResource(R.xml.call_prefs);
            // findPreference only finds entries after addPreferencesFromResource has inflated the
            // screen, so the listeners are attached after that call.
            getPreferenceScreen().findPreference("prefDefaultsCall").setOnPreferenceClickListener(this.clickListener);
            getPreferenceScreen().findPreference("chkEnableCallAlert").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Prefs.broadcastTalkerOff(CallAlertSettingsFragment.this.getActivity());
                    // Returning true lets the preference store the new value, and the broadcast is
                    // sent whether the switch goes on or off.
                    return true;
                }
            });
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }
        // This call sits outside the try, so the options menu and the Up handling below stay
        // enabled even if the action-bar setup throws.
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
