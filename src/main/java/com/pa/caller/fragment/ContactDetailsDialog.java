/*
 * Edits one contact's settings: a mute toggle and an optional custom spoken name. onViewCreated
 * reads the contact id and number from the arguments, loads any saved settings from CallerDatabase
 * and the contact's own name from the contacts provider, and then fills the views. One click
 * listener dispatches by view: it speaks the typed name through the TtsManager, saves, cancels,
 * enables the name field from the customize toggle, or restores the defaults. Nothing is written
 * until Save passes the check in saveContact.
 */
package com.pa.caller.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pa.caller.donate.R;
import com.pa.caller.model.ContactDetails;
import com.pa.caller.speech.TtsManager;
import com.pa.caller.database.CallerDatabase;
import com.pa.caller.util.AnalyticsTracker;
import com.pa.caller.util.ContactsHelper;
import com.pa.caller.util.Prefs;

public class ContactDetailsDialog extends DialogFragment {
    private int contactId;
    /**
     * Holds the saved settings for this contact, or null when the database returned none;
     * saveContact then creates a fresh object.
     */
    private ContactDetails contactSettings;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == ContactDetailsDialog.this.readNameButton) {
                ContactDetailsDialog.this.ttsReader.queueNormal(ContactDetailsDialog.this.nameEditText.getText().toString(), false);
            } else if (v == ContactDetailsDialog.this.saveButton) {
                if (ContactDetailsDialog.this.saveContact()) {
                    ContactDetailsDialog.this.dismiss();
                }
            } else if (v == ContactDetailsDialog.this.cancelButton) {
                ContactDetailsDialog.this.dismiss();
            } else if (v == ContactDetailsDialog.this.customizeCheck) {
                // A ToggleButton flips its own checked state before this click handler runs, so
                // the name field follows the new state.
                ContactDetailsDialog.this.updateNameEditState();
            } else if (v == ContactDetailsDialog.this.resetButton) {
                // Reset only puts the views back to the contact's own name, with mute and
                // customize turned off; the database keeps the old settings until Save is pressed.
                ContactDetailsDialog.this.customizeCheck.setChecked(false);
                ContactDetailsDialog.this.muteCheck.setChecked(false);
                ContactDetailsDialog.this.nameEditText.setText(ContactDetailsDialog.this.originalName);
                ContactDetailsDialog.this.updateNameEditState();
            }
        }
    };
    private TextView saveButton;
    private ImageButton readNameButton;
    private EditText nameEditText;
    private TextView cancelButton;
    private ToggleButton customizeCheck;
    /**
     * Holds the name read from the contacts provider. It stays null if the lookup returned
     * nothing, and Reset then leaves the field empty.
     */
    private String originalName;
    private TextView resetButton;
    private String phoneNumber;
    private ToggleButton muteCheck;
    private TtsManager ttsReader;

    /**
     * The contact id and number go in the arguments Bundle, so an instance the system rebuilds
     * keeps them. A rebuilt instance fetches its TtsManager again in onViewCreated.
     */
    public static ContactDetailsDialog newInstance(int contactId, String phoneNumber, TtsManager ttsReader) {
        ContactDetailsDialog dialog = new ContactDetailsDialog();
        Bundle args = new Bundle();
        args.putInt("contact_id", contactId);
        args.putString("phone_number", phoneNumber);
        dialog.setArguments(args);
        dialog.ttsReader = ttsReader;
        return dialog;
    }

    private boolean saveContact() {
        boolean result;
        String customName = this.nameEditText.getText().toString();
        // Save is refused only when customize is on and the name is empty. With customize off, the
        // field's text is still stored, next to a false custom flag.
        if (!this.customizeCheck.isChecked() || !TextUtils.isEmpty(customName)) {
            if (this.contactSettings == null) {
                this.contactSettings = new ContactDetails();
            }
            this.contactSettings.setMuted(this.muteCheck.isChecked());
            this.contactSettings.setNameCustomFlag(this.customizeCheck.isChecked());
            this.contactSettings.setContactId(this.contactId);
            this.contactSettings.setCustomName(customName);
            this.contactSettings.setNumber(this.phoneNumber);
            CallerDatabase.getInstance(getActivity()).saveContact(this.contactSettings);
            // The analytics event carries both toggle states as text labels, with a value of 1.
            AnalyticsTracker.getInstance(getActivity(), AnalyticsTracker.TrackerType.APP_TRACKER).sendEvent("Customize Contact", "Mute : " + this.muteCheck.isChecked(), "Custom : " + this.customizeCheck.isChecked(), Long.valueOf(1L));
            result = true;
        } else {
            Prefs.showWarning(getActivity(), getString(R.string.custom_name_alert));
            // Returning false keeps the dialog open, so the user can type a name or turn customize
            // off.
            result = false;
        }
        return result;
    }

    private void updateNameEditState() {
        if (this.customizeCheck.isChecked()) {
            this.nameEditText.setEnabled(true);
        } else {
            this.nameEditText.setEnabled(false);
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog gets its content, which the
        // DialogFragment adds after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the inflated layout draw its own background, while
        // FLAG_DIM_BEHIND keeps the activity behind dimmed.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_contacts_details, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.contactId = getArguments().getInt("contact_id");
        this.phoneNumber = getArguments().getString("phone_number");
        if (this.ttsReader == null) {
            this.ttsReader = TtsManager.getInstance(getActivity(), null);
        }
        // Saved settings are loaded before the views are filled, so the block below can replace
        // the contact's own name.
        this.contactSettings = CallerDatabase.getInstance(getActivity()).getContactDetails(this.contactId);
        this.nameEditText = (EditText) view.findViewById(R.id.editContactName);
        this.readNameButton = (ImageButton) view.findViewById(R.id.btnReadName);
        this.readNameButton.setOnClickListener(this.clickListener);
        ContactDetails contact = ContactsHelper.getContactById(getActivity(), this.contactId);
        if (contact != null) {
            this.originalName = contact.getCustomName();
            this.nameEditText.setText(this.originalName);
        }
        this.muteCheck = (ToggleButton) view.findViewById(R.id.checkMuteContact);
        this.customizeCheck = (ToggleButton) view.findViewById(R.id.checkCustomizeName);
        this.customizeCheck.setOnClickListener(this.clickListener);
        this.cancelButton = (TextView) view.findViewById(R.id.txtCancelContact);
        this.cancelButton.setOnClickListener(this.clickListener);
        this.saveButton = (TextView) view.findViewById(R.id.txtSaveContact);
        this.saveButton.setOnClickListener(this.clickListener);
        this.resetButton = (TextView) view.findViewById(R.id.txtResetDefaults);
        this.resetButton.setOnClickListener(this.clickListener);
        // Mute is restored from any saved row, but the saved custom name replaces the contact's
        // own name only when its custom flag is set.
        if (this.contactSettings != null) {
            this.muteCheck.setChecked(this.contactSettings.isMuted());
            if (this.contactSettings.isNameCustomFlag()) {
                this.customizeCheck.setChecked(true);
                this.nameEditText.setText(this.contactSettings.getCustomName());
            }
        }
        // This runs last, so the name field's enabled state matches the toggle as just restored;
        // with no saved row the field stays disabled.
        updateNameEditState();
    }
}
