package com.pa.caller.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogUtils {

	/**
	 * Shows the message with an OK button that runs onOk, and returns the dialog.
	 */
	public static AlertDialog showAlert(Activity activity, String message, DialogInterface.OnClickListener onOk) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setPositiveButton("OK", onOk);
		return builder.show();
	}
}
