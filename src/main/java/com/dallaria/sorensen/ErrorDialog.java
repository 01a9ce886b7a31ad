package com.dallaria.sorensen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shows an error message with an Ok button. The message is static, so the last newInstance call
 * decides what an open dialog shows.
 */
public class ErrorDialog extends DialogFragment {

	static String message;

	public static ErrorDialog newInstance(String msg) {
		message = msg;
		return new ErrorDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle("Error")
				.setMessage(message)
				.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
				.create();
	}
}
