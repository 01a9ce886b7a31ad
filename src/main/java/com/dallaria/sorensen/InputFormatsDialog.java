/*
 * Shows a fixed help text on the coordinate formats in a dialog with one Ok button that dismisses
 * it. The text is one static string, set as the dialog's message. newInstance passes no arguments,
 * so each instance shows the same text.
 */
package com.dallaria.sorensen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Lists the position formats that the distance calculation and the coordinate conversion accept
 * (DistanceDialog.parseCoordinate, CoordinateConvertDialog.parseAngle and readUtmInput).
 */
public class InputFormatsDialog extends DialogFragment {

	/**
	 * This text only describes the parsers named in the class comment, so it must be edited by
	 * hand whenever their accepted formats or limits change.
	 */
	private static final String formats =
			"Latitude and longitude:\n"
			+ "A hemisphere letter (N or S, E or W) comes first, then the degrees and optional "
			+ "minutes and seconds, all separated by spaces:\n"
			+ "  N 59\t(D)\n"
			+ "  N 59.5083\t(D.ddd)\n"
			+ "  N 59 30\t(D M)\n"
			+ "  N 59 30.5\t(D M.mmm)\n"
			+ "  N 59 30 30\t(D M S)\n"
			+ "  E 10 45 12.5\t(D M S.sss)\n"
			+ "A field with a decimal point ends the position. The latitude must be below 90 "
			+ "and the longitude below 180 degrees.\n\n"
			+ "UTM:\n"
			+ "Zone number with its latitude band letter, e.g. 32V. Easting and northing in "
			+ "metres, e.g. 597423.5 and 6643512.25.";

	static InputFormatsDialog newInstance() {
		return new InputFormatsDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Built from getActivity(), so this needs the fragment to be attached to an activity.
		return new AlertDialog.Builder(getActivity())
				.setTitle("Coordinate input formats")
				.setMessage(formats)
				.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
				.create();
	}
}
