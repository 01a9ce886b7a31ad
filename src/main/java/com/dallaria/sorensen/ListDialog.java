package com.dallaria.sorensen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Lets the user tick entries of a list, such as the tracks a task has found, and pick what is done
 * with them. Ok reports the chosen output type with the ticked entries; Cancel, Back or a touch
 * outside report type 0. The arguments are static, so the last newInstance call decides what an
 * open dialog shows.
 */
public class ListDialog extends DialogFragment {

	/**
	 * Index order must match the output types of ProgressTask.selectTracks, starting at 2: 2 loads
	 * the tracks into the track log, 3 saves kml files for FlightLog, 4 saves igc files for XContest
	 * and 5 saves kml and igc files into a folder.
	 */
	private static final CharSequence[] outputNames = new CharSequence[] {
		"Show in track log",
		"Send to FlightLog (*.kml)",
		"Send to XContest (*.igc)",
		"Save in folder (*.kml, *.igc)"
	};

	static ListSelectionListener listener;
	static CharSequence[] items;
	static boolean[] checked;

	private Spinner outputSpinner;

	public static ListDialog newInstance(ListSelectionListener selectionListener, ArrayList<String> names) {
		listener = selectionListener;
		items = names.toArray(new CharSequence[0]);
		// Nothing is ticked at first.
		checked = new boolean[items.length];
		return new ListDialog();
	}

	private void onOkClicked(DialogInterface dialog, int which) {
		if (listener != null)
			listener.onSelection(outputSpinner.getSelectedItemPosition() + 2, checked);
	}

	private static void onCancelClicked(DialogInterface dialog, int which) {
		if (listener != null)
			listener.onSelection(0, checked);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null)
			listener.onSelection(0, checked);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		outputSpinner = new Spinner(getActivity());
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, outputNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		outputSpinner.setAdapter(adapter);

		return new AlertDialog.Builder(getActivity())
				.setTitle("Select tracks")
				.setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
				.setView(outputSpinner)
				.setPositiveButton("Ok", (dialog, which) -> onOkClicked(dialog, which))
				.setNegativeButton("Cancel", (dialog, which) -> onCancelClicked(dialog, which))
				.create();
	}
}
