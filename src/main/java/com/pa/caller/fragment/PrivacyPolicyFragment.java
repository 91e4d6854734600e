/*
 * Shows the privacy policy text as a padded TextView inside a ScrollView, built in code rather
 * than from a layout. onCreate sets the action bar title and up arrow, and onOptionsItemSelected
 * pops the back stack when the home item is chosen.
 */
package com.pa.caller.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pa.caller.donate.R;

/**
 * Shows the app's privacy policy, opened from the general settings.
 */
public class PrivacyPolicyFragment extends Fragment {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.privacy_policy);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }
        // Needed so that onOptionsItemSelected receives the home item.
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView policyText = new TextView(getActivity());
        // Converts 16 dp to pixels: a density of 1.5 gives 24, and 2.0 gives 32. The cast
        // truncates any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        policyText.setPadding(padding, padding, padding, padding);
        policyText.setText(R.string.privacy_policy_text);
        // The ScrollView takes the single TextView as its child, so a policy taller than the
        // screen can scroll.
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(policyText);
        return scrollView;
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
