/*
 * Shows a list dialog of GPS type labels and reports the tapped index through an IntCallback, or
 * -1 when the Cancel button is pressed or the dialog is cancelled. newInstance puts the labels and
 * callback in static fields and also copies the labels into the fragment arguments, which
 * onCreateDialog reads when the static array is null. The static callback is shared by every
 * instance, and onDestroy clears it only while it still equals this instance's own callback. That
 * way, destroying an older dialog doesn't remove a newer dialog's callback.
 */
package com.dallaria.sorensen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

public class GpsTypeDialog extends DialogFragment {
	
	static CharSequence items[];
	static IntCallback listener;
	private IntCallback ownListener;

	private static void onItemSelected(DialogInterface dialog, int itemno) {
		if (listener != null) listener.onValue(itemno);
	}
	
	private static void onCancelButton(DialogInterface dialog, int which) {
		if (listener != null) listener.onValue(-1);
	}

	public static GpsTypeDialog newInstance(CharSequence items[], IntCallback listener) {
		GpsTypeDialog dlg = new GpsTypeDialog();
		GpsTypeDialog.items = items;
		GpsTypeDialog.listener = listener;
		dlg.ownListener = listener;
		Bundle args = new Bundle();
		args.putCharSequenceArray("items", items);
		dlg.setArguments(args);
		return dlg;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (listener == ownListener) listener = null;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) listener.onValue(-1);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // List the GPS types; selecting one reports its index
        ArrayAdapter<String> menuAdapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_list_item_1);
        if (items == null) items = getArguments().getCharSequenceArray("items");
        for (CharSequence s : items) {
        	menuAdapter.add(s.toString());
        }
        // Tapping a row sends its position in items to the callback, so the order of items defines
        // the numbers the caller gets.
        builder.setAdapter(menuAdapter, (dlg, itemno) -> onItemSelected(dlg, itemno));
        
        AlertDialog dlg = builder.create();
        
        View titleView = getActivity().getLayoutInflater()
        		.inflate(R.layout.dlg_wpt_upload_title, null);
        dlg.setCustomTitle(titleView);
        dlg.setTitle("Select GPS type");
        dlg.setCancelable(false);
        // Although the back key is turned off just above, touching outside still cancels, which
        // reaches onCancel and reports -1.
        dlg.setCanceledOnTouchOutside(true);
        dlg.setButton(Dialog.BUTTON_NEGATIVE,"Cancel", (dialog, which) -> onCancelButton(dialog, which));

		dlg.show();
        return dlg;
	}
}
