/*
 * Builds the other-alerts settings screen from the other_alerts_prefs XML, seeds each control from
 * Prefs, and adds under prefAppsList one checkbox for each app that CallerDatabase returns. A
 * single key-dispatching listener writes the switch and text changes back to Prefs. Each app
 * checkbox gets its own listener that updates its captured AppInfo and that app's database row.
 * onCreate also sets the action bar title and up arrow, and onOptionsItemSelected pops the back
 * stack when the home item is chosen.
 */
package com.pa.caller.fragment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.pa.caller.database.CallerDatabase;
import com.pa.caller.donate.R;
import com.pa.caller.model.AppInfo;
import com.pa.caller.util.Prefs;

/**
 * Settings screen for other apps' notifications and the low-battery alert. Its preferences are not
 * persistent: each one is read and written through Prefs, and each app's choice through
 * CallerDatabase.
 */
public class OtherAlertsFragment extends PreferenceFragment {
    /**
     * Shared by the three fixed preferences and told apart by key; a key matching none of them is
     * accepted with no write. The casts rely on the checkboxes sending a Boolean and the text
     * preference sending a String. Returning true lets the preference show the new value.
     */
    private Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference.getKey().equals("chkOtherAppsAlerts")) {
                Prefs.setOtherAppsAlerts(OtherAlertsFragment.this.getActivity(), (Boolean) newValue);
            } else if (preference.getKey().equals("chkBatteryAlerts")) {
                Prefs.setBatteryAlerts(OtherAlertsFragment.this.getActivity(), (Boolean) newValue);
                // Only the battery switch sends this broadcast, and only after the new value has
                // been saved.
                Prefs.broadcastTalkerOff(OtherAlertsFragment.this.getActivity());
            } else if (preference.getKey().equals("low_battery_msg")) {
                Prefs.setLowBatteryMsg(OtherAlertsFragment.this.getActivity(), (String) newValue);
                // The summary is not bound to the text automatically, so it is set here to show
                // the new message at once, just as onCreate sets it from the stored value.
                preference.setSummary((String) newValue);
            }
            return true;
        }
    };

    /**
     * The label and icon come from the PackageManager when the app is installed; otherwise the
     * package name is shown.
     */
    private CheckBoxPreference createAppPreference(final AppInfo app) {
        // Needs an attached activity, which holds because this is only called from onCreate.
        PackageManager packageManager = getActivity().getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(app.getPackageName(), 0);
            app.setLabel(String.valueOf(packageManager.getApplicationLabel(info)));
            app.setIcon(packageManager.getApplicationIcon(info));
        } catch (PackageManager.NameNotFoundException e) {
            // On this path no icon is set on the AppInfo, so the checkbox keeps whatever icon the
            // AppInfo already held.
            app.setLabel(app.getPackageName());
        }
        CheckBoxPreference appPreference = new CheckBoxPreference(getActivity());
        appPreference.setKey(app.getPackageName());
        // Because the preference is not persistent, the package-name key is never written to the
        // default preference storage; the checked state lives only in the database.
        appPreference.setPersistent(false);
        appPreference.setTitle(app.getLabel());
        appPreference.setIcon(app.getIcon());
        appPreference.setChecked(app.isSelected());
        appPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The listener updates the same AppInfo object it captured, so each later toggle
                // writes the latest state for that app's row.
                app.setSelected((Boolean) newValue);
                CallerDatabase.getInstance(OtherAlertsFragment.this.getActivity()).updateAppSelection(app);
                return true;
            }
        });
        return appPreference;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be loaded first, because every findPreference below looks up keys that it
        // defines; otherwise the lookups return null and the casts fail.
        addPreferencesFromResource(R.xml.other_alerts_prefs);

        CheckBoxPreference otherAppsAlerts = (CheckBoxPreference) findPreference("chkOtherAppsAlerts");
        otherAppsAlerts.setChecked(Prefs.isOtherAppsAlerts(getActivity()));
        otherAppsAlerts.setOnPreferenceChangeListener(this.changeListener);

        PreferenceCategory appsList = (PreferenceCategory) findPreference("prefAppsList");
        // The checkboxes appear in the order that getAllApps returns the apps.
        for (AppInfo app : CallerDatabase.getInstance(getActivity()).getAllApps()) {
            appsList.addPreference(createAppPreference(app));
        }

        CheckBoxPreference batteryAlerts = (CheckBoxPreference) findPreference("chkBatteryAlerts");
        batteryAlerts.setChecked(Prefs.isBatteryAlerts(getActivity()));
        batteryAlerts.setOnPreferenceChangeListener(this.changeListener);

        EditTextPreference lowBatteryMsg = (EditTextPreference) findPreference("low_battery_msg");
        lowBatteryMsg.setText(Prefs.getLowBatteryMsg(getActivity()));
        lowBatteryMsg.setSummary(lowBatteryMsg.getText());
        lowBatteryMsg.setOnPreferenceChangeListener(this.changeListener);

        // Any exception from the cast or a missing action bar is swallowed, so the screen still
        // loads, just without the title or up arrow.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.other_alerts);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }
        // Without this call, onOptionsItemSelected would never receive the home item.
        setHasOptionsMenu(true);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            try {
                // Returns to the previous entry on the back stack; errors are ignored, and the
                // call to super still runs in every case.
                getFragmentManager().popBackStack();
            } catch (Exception e) {
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
