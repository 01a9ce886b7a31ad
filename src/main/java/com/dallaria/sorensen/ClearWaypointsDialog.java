package com.dallaria.sorensen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Fragment for showing simple yes/no dialogue to confirm clearing the waypoint list
 */
public class ClearWaypointsDialog extends DialogFragment {
	// Callback function
	static Callback listener;

	/**
	 * Yes clicked
	 */
	private static void onYesClicked(final DialogInterface dialog, final int which) {
		// Clear waypoint list
		if (listener != null) {
			// Notify listener
			listener.onFinished();
		}
	}

	/**
	 * No clicked
	 */
	private static void onNoClicked(final DialogInterface dialog, final int which) {
		// Ignore operation
		dialog.cancel();
	}

	/**
	 * Set the callback object
	 *
	 * @param callback Who to call when confirmed
	 */
	public static ClearWaypointsDialog newInstance(final Callback callback) {
		// Set callback
		listener = callback;
		// Done
		return new ClearWaypointsDialog();
	}

	/**
	 * Only Yes notifies the listener; No just cancels. The listener is static, so every instance
	 * shares it and each newInstance call replaces it.
	 */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// Create dialog
		return new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setMessage("Clear waypoint list?")
				.setPositiveButton("Yes", (dialog, which) -> onYesClicked(dialog, which))
				.setNegativeButton("No", (dialog, which) -> onNoClicked(dialog, which))
				.create();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drop the callback so the screen that supplied it can be released
		listener = null;
	}

}
