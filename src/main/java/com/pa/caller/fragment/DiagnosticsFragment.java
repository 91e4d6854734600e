/*
 * Runs a diagnostics screen for the talker: each status row shows a green check once its check
 * passes, and the results can be mailed in a report. Start Diagnose calls refreshStatus, which
 * looks for an installed TTS engine, runs checkTalkerStatus against the talker and silent-mode
 * preferences on Jelly Bean and later, and updates the status views. A passing run offers to clear
 * all settings through a yes-then-confirm dialog chain. buildDiagnosticReport reads the flags that
 * a run sets, and the Mail button's BugReportDialog sends that report after the user's message.
 * Taps on the call, SMS and language rows are passed to the host activity as int codes through
 * IntCallback.
 */
package com.pa.caller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pa.caller.callback.IntCallback;
import com.pa.caller.donate.R;
import com.pa.caller.util.AnalyticsTracker;
import com.pa.caller.util.PrefsHelper;
import com.pa.caller.util.Prefs;
import com.pa.caller.util.VolumeHelper;
import com.pa.caller.variant.Variant;

public class DiagnosticsFragment extends Fragment {
    /**
     * Dispatches by view id, and each case returns except Start Diagnose. That case runs on into
     * the TTS case, so a missing engine opens the install screen right after the refresh.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnMail:
                    BugReportDialog dlg = new BugReportDialog();
                    dlg.setListener(DiagnosticsFragment.this.bugReportListener);
                    dlg.setTargetFragment(DiagnosticsFragment.this, 0);
                    dlg.show(DiagnosticsFragment.this.getFragmentManager(), "Bug Report");
                    return;
                case R.id.btnStartDiagnose:
                    DiagnosticsFragment.this.refreshStatus();
                    // falls through to the TTS check
                case R.id.txtTTSStatusDiag:
                    // Reads the flag as last set; before any run it is still true, so tapping the
                    // TTS row on its own opens nothing.
                    if (!DiagnosticsFragment.this.ttsReady) {
                        DiagnosticsFragment.this.openTtsInstall();
                        return;
                    }
                    return;
                case R.id.txtCallStatusDiag:
                    // Each row sends its own code to the host activity: 1 for the call row, 2 for
                    // the SMS row and 4 for both language views.
                    DiagnosticsFragment.this.host.onIntReceived(1);
                    return;
                case R.id.txtSMSStatusDiag:
                    DiagnosticsFragment.this.host.onIntReceived(2);
                    return;
                case R.id.rlLangDiag:
                case R.id.txtLanguageDiag:
                    DiagnosticsFragment.this.host.onIntReceived(4);
                    return;
                default:
                    return;
            }
        }
    };
    private TextView languageView;
    private TextView smsStatusView;
    private TextView callStatusView;
    private TextView talkerStatusView;
    private TextView ttsStatusView;
    /**
     * The flags start at their "no problem" values, and the report prints them as last set. A
     * report sent before diagnosing shows these defaults. Each diagnose run sets them anew.
     */
    private boolean ttsReady = true;
    /**
     * Holds the host activity, set in onAttach; the activity has to implement IntCallback.
     */
    private IntCallback host;
    /**
     * Keeps a copy of the app's silent-mode preference, refreshed only when isSilentModeEnabled
     * runs.
     */
    private boolean silentMode = false;
    /**
     * True when the last check found the phone silent while the app's silent-mode setting was off.
     */
    private boolean systemSilent = false;
    private boolean talkerEnabled = true;

    /**
     * Static nested class so the system can recreate it. The listener is not saved, so a recreated
     * dialog takes it again from its target, the DiagnosticsFragment that opened it.
     */
    public static class BugReportDialog extends DialogFragment {
        private View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel only dismisses. Send needs a non-empty message; otherwise it shows an
                // error on the field and the dialog stays open.
                if (v.getId() == R.id.btnCancel) {
                    BugReportDialog.this.dismiss();
                    return;
                }
                if (v.getId() == R.id.btnSend) {
                    String message = BugReportDialog.this.reportEdit.getText().toString();
                    if (!TextUtils.isEmpty(message)) {
                        // The dialog is dismissed before the listener starts the mail chooser, and
                        // with no listener the message is dropped.
                        BugReportDialog.this.dismiss();
                        if (BugReportDialog.this.listener != null) {
                            BugReportDialog.this.listener.onReport(message);
                        }
                    } else {
                        BugReportDialog.this.reportEdit.setError(BugReportDialog.this.getString(R.string.enter_message));
                    }
                }
            }
        };
        private EditText reportEdit;
        private OnSendListener listener;

        public interface OnSendListener {
            void onReport(String str);
        }

        public void setListener(OnSendListener listener) {
            this.listener = listener;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setTitle(R.string.app_name);
            return dialog;
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_contact_dev, container, false);
        }

        public void onStart() {
            super.onStart();
            // The window size is set in onStart, once the dialog is showing, so the dialog spans
            // the screen width and wraps its content height.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Only a DiagnosticsFragment target can supply the listener; any other target, or
            // none, leaves Send dismissing without a report.
            if (this.listener == null && getTargetFragment() instanceof DiagnosticsFragment) {
                this.listener = ((DiagnosticsFragment) getTargetFragment()).bugReportListener;
            }
            view.findViewById(R.id.btnSend).setOnClickListener(this.clickListener);
            view.findViewById(R.id.btnCancel).setOnClickListener(this.clickListener);
            this.reportEdit = (EditText) view.findViewById(R.id.editBugReport);
        }
    }

    private void checkTalkerStatus() {
        // Both flags are reset first, so a run reports only what this check finds.
        this.talkerEnabled = true;
        this.systemSilent = false;
        // There are three outcomes. If the talker is off, it warns and clears talkerEnabled. If
        // the app's silent setting is off and the phone is in silent mode, it warns, sets
        // systemSilent and skips the completion dialog. Every other case shows the completion
        // dialog.
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("chkEnableTalker", true)) {
            Prefs.showWarning(getActivity(), "You have disabled Caller Name Talker. Please enable \"Enable Caller Name Talker\"  in Settings page");
            this.talkerEnabled = false;
        } else if (!isSilentModeEnabled()) {
            if (VolumeHelper.isSilentMode(getActivity())) {
                this.systemSilent = true;
                Prefs.showWarning(getActivity(), "Your Phone is in Silent mode. Please enable \"Alert Caller name in Silent mode\" settings if you want the caller name talk alert while in Silent mode");
                return;
            }
            showCompleteDialog();
        } else {
            showCompleteDialog();
        }
    }

    private void showClearDataConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Warning!");
        builder.setMessage(R.string.clear_data_warning);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The event is sent before the preferences are cleared and the activity is
                // finished.
                AnalyticsTracker.getInstance(DiagnosticsFragment.this.getActivity(), AnalyticsTracker.TrackerType.APP_TRACKER).sendEvent("Diagnostics", "Clear Settings", "Clear", Long.valueOf(0L));
                DiagnosticsFragment.this.clearPreferences();
                DiagnosticsFragment.this.getActivity().finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void clearPreferences() {
        // commit writes synchronously, so every default preference is gone before the activity is
        // finished just after; keys in other preference files are not touched by this call.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().clear().commit();
    }

    private void openTtsInstall() {
        try {
            // Asks the system to install TTS voice data. If no activity handles the intent,
            // startActivity throws and a toast is shown instead.
            startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
        } catch (Exception e) {
            Toast.makeText(getActivity(), "This feature is not available in your phone", Toast.LENGTH_SHORT).show();
        }
    }

    private void showCompleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Complete!");
        builder.setMessage(R.string.diag_success_msg);
        // Yes leads to a second, confirming dialog before anything is cleared, while No only
        // closes this one.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DiagnosticsFragment.this.showClearDataConfirm();
            }
        });
        builder.setNegativeButton(R.string.no_im_fine, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private boolean isSilentModeEnabled() {
        // The value defaults to false when the key has never been saved, and it is also kept in
        // silentMode for the report.
        this.silentMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("chkSilentMode", false);
        return this.silentMode;
    }

    private String buildDiagnosticReport() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The device lines come from android.os.Build; the rest come from preferences, the Prefs
        // helpers and the flags of the last run.
        String buildMessge = "Build : " + Build.VERSION.SDK_INT;
        String manufacturerMessage = "Manufacturer : " + Build.MANUFACTURER;
        String productMessage = "Device : " + Build.PRODUCT;
        String deviceMsg = "Model : " + Build.MODEL;
        String ttsMessage = "TTS Stat : " + this.ttsReady;
        String soundMessage = "System Silent Mode : " + this.systemSilent;
        String talkerEnableMsg = "Talker Status : " + this.talkerEnabled;
        String talkerSilentMsg = "Talker Silent Settings : " + this.silentMode;
        // Unset keys print their defaults here: SMS talk true, SMS read false and an empty
        // language.
        String smsTalkMessage = "SMS Talk Enabled : " + prefs.getBoolean("chkSMSModeEnabled", true);
        String smsReadMessage = "SMS Read Mode : " + prefs.getBoolean("chkSMSReadEnabled", false);
        String interactiveSmsMessage = "Interactive SMS : " + Prefs.isSmsReadPrompt(getActivity());
        String languageMsg = "Language : " + prefs.getString("lang_sel", "");
        String otherAppMsg = "Other Alerts : " + Prefs.isOtherAppsAlerts(getActivity());
        String lowermdiaMsg = "Lower Ringtone : " + Prefs.isLowerRingtone(getActivity());
        String engineMsg = "Engine : " + PrefsHelper.getEngineName(getActivity());
        String versionMsg = "Version :\t" + getString(R.string.version_code);
        // -1 marks a part of the sleep time that is not set.
        int hour = prefs.getInt("start_hour", -1);
        int min = prefs.getInt("start_min", -1);
        int endHour = prefs.getInt("end_hour", -1);
        int endMin = prefs.getInt("end_min", -1);
        // The range prints only when all four parts are set, without zero-padding: start 22:0 and
        // end 7:30 give "Sleep Time : 22:0 - 7:30". Any -1 leaves the value empty.
        String sleepMsg = "Sleep Time : " + (((hour == -1 || endHour == -1 || min == -1) || endMin == -1 ? "" : hour + ":" + min + " - " + endHour + ":" + endMin));
        // The leading blank lines separate the report from the user's message, which sendBugReport
        // puts in front. A PRO line comes first only in the paid variant.
        return "\n\n\n\n\n" + (Variant.isPaid() ? "PRO Version\n" : "") + ttsMessage + "\n" + buildMessge + "\n" + manufacturerMessage + "\n" + productMessage + "\n" + deviceMsg + "\n" + soundMessage + "\n" + talkerEnableMsg + "\n" + talkerSilentMsg + "\n" + smsTalkMessage + "\n" + smsReadMessage + "\n" + interactiveSmsMessage + "\n" + languageMsg + "\n" + sleepMsg + "\n" + lowermdiaMsg + "\n" + engineMsg + "\n" + otherAppMsg + "\n" + versionMsg;
    }

    protected void refreshStatus() {
        // The speech engine is ready when at least one TTS engine service is installed.
        this.ttsReady = !getActivity().getPackageManager().queryIntentServices(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0).isEmpty();
        // checkTalkerStatus only runs on Jelly Bean and later. On older systems, talkerEnabled and
        // systemSilent keep their previous values, which start as true and false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            checkTalkerStatus();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Each status view only ever gets the green check; a failing check leaves the view's
        // current drawable as it is.
        if (this.ttsReady) {
            this.ttsStatusView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.check_green_on), null);
        }
        if (this.talkerEnabled) {
            this.talkerStatusView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.check_green_on), null);
        }
        if (Prefs.shouldSpeakOnCall(getActivity())) {
            this.callStatusView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.check_green_on), null);
        }
        if (Prefs.shouldSpeakSms(getActivity())) {
            this.smsStatusView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.check_green_on), null);
        }
        // The language row shows the stored selection as text, or nothing when none is stored.
        this.languageView.setText(prefs.getString("lang_sel", ""));
    }

    /**
     * This field is package-private so that BugReportDialog can read it from its target fragment.
     */
    BugReportDialog.OnSendListener bugReportListener = new BugReportDialog.OnSendListener() {
        public void onReport(String message) {
            DiagnosticsFragment.this.sendBugReport(message);
        }
    };

    public void sendBugReport(String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The subject and the body (the message, then the report) are encoded as query values, so
        // "&", "#", ":" and line breaks reach the mail app as text.
        intent.setData(Uri.parse("mailto:feedback@mail.example?subject=" + Uri.encode("Caller Name Talker") + "&body=" + Uri.encode(message + buildDiagnosticReport())));
        // The chooser lets the user pick the mail app each time, and ACTION_SENDTO with a mailto
        // URI limits the list to apps that handle that scheme.
        startActivity(Intent.createChooser(intent, "Send Mail Using"));
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement IntCallback,
        // and the click handler relies on host being set.
        this.host = (IntCallback) activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables onOptionsItemSelected, which pops the back stack for the Up button.
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diagnose, container, false);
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

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The Mail and Start buttons, all five status views and the language row share one
        // listener. The talker status view has no case there, so its taps do nothing.
        view.findViewById(R.id.btnMail).setOnClickListener(this.clickListener);
        view.findViewById(R.id.btnStartDiagnose).setOnClickListener(this.clickListener);
        this.ttsStatusView = (TextView) view.findViewById(R.id.txtTTSStatusDiag);
        this.talkerStatusView = (TextView) view.findViewById(R.id.txtTalkerStatusDiag);
        this.callStatusView = (TextView) view.findViewById(R.id.txtCallStatusDiag);
        this.smsStatusView = (TextView) view.findViewById(R.id.txtSMSStatusDiag);
        this.languageView = (TextView) view.findViewById(R.id.txtLanguageDiag);
        this.ttsStatusView.setOnClickListener(this.clickListener);
        this.talkerStatusView.setOnClickListener(this.clickListener);
        this.smsStatusView.setOnClickListener(this.clickListener);
        this.callStatusView.setOnClickListener(this.clickListener);
        this.languageView.setOnClickListener(this.clickListener);
        view.findViewById(R.id.rlLangDiag).setOnClickListener(this.clickListener);
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_activity_diagnostics);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }
    }
}
