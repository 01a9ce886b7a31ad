package com.dallaria.sorensen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

// The ListChoiceDialog shows a list of items.  The index of the
// clicked item, or -1 when cancelled, is reported to the listener
// together with the selection value given to newInstance.
public class ListChoiceDialog extends DialogFragment
{
    static CharSequence[] items;
    static String title;
    static int selectedIndex;
    static GpsCallback listener;

    // Tell the listener which item the user selected.
    private static void onItemClicked(@SuppressWarnings("unused")DialogInterface dialog, int which)
    {
        if(listener != null)
        {
            // Do not wait until dismissal; return the selection at this point.
            listener.onPairChanged(which, selectedIndex);
        }
    }

    // The cancel button reports that no item was selected.
    private static void onCancelButtonClicked(@SuppressWarnings("unused")DialogInterface dialog, @SuppressWarnings("unused")int which)
    {
        if(listener != null)
        {
            // Simply notify that the dialog is terminated.
            listener.onPairChanged(-1, selectedIndex);
        }
    }

    // Report that no item was selected when the dialog is cancelled.
    @Override
    public void onCancel(@SuppressWarnings("NullableProblems") DialogInterface unused)
    {
        super.onCancel(unused);

        if(listener != null)
        {
            listener.onPairChanged(-1, selectedIndex);
        }
    }

    // Obtain a new instance.
    public static ListChoiceDialog newInstance(CharSequence[] list, String names, GpsCallback keyListener, int selection)
    {
        items = list;
        title = names;
        selectedIndex = selection;
        listener = keyListener;

        return new ListChoiceDialog();
    }

    @SuppressWarnings("Convert2Lambda")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Create an alert dialog builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Create an array adapter and populate it with the entries from the item list.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        for(CharSequence item : items)
        {
            arrayAdapter.add(item.toString());
        }

        // Set the adapter and the item click handler.
        builder.setAdapter(arrayAdapter, (dialog, which) -> onItemClicked(dialog, which));

        // Create the dialog, but do not display it yet.
        AlertDialog listDialog = builder.create();

        // Show the given title.
        listDialog.setTitle(title);

        // Allow the dialog to be cancelled by touching outside of it.
        listDialog.setCancelable(false);
        listDialog.setCanceledOnTouchOutside(true);

        // Make a cancel button so the dialog can be closed without selecting an item.
        listDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_text_cancel), (dialog, which) -> onCancelButtonClicked(dialog, which));

        // Now our dialog box is ready to be displayed.
        listDialog.show();

        // Return the dialog.
        return listDialog;
    }
}
