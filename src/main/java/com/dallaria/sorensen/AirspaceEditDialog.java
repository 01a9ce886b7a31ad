/*
 * Shows a dialog with a title, one prefilled text field and OK and Cancel buttons, and reports the
 * outcome to a ResultCallback. newInstance stores the callback, title, default text and an integer
 * in static fields that onCreateView and the button handlers read later, so it must run before the
 * dialog is shown, and a second call replaces the values every instance reads. OK hands back the
 * stored integer with the typed text, Cancel hands back 0 with null, and both then dismiss.
 */
package com.dallaria.sorensen;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class AirspaceEditDialog extends DialogFragment {

    private View view;

    /**
     * Static, so every instance shares one callback and one set of inputs rather than keeping its
     * own.
     */
    private static ResultCallback callback;
    private static String title;
    private static String text;
    private static int index;

    private void onOkClicked(View v) {
        EditText editText = (EditText) view.findViewById(R.id.airspace_edit_input);
        String input = editText.getText().toString();
        if (callback != null) {
            callback.onResult(index, input);
        }
        dismiss();
    }

    private void onCancelClicked(View v) {
        if (callback != null) {
            // The stored index is not passed here; a null text is what tells the callback that the
            // user cancelled.
            callback.onResult(0, null);
        }
        dismiss();
    }

    /**
     * Returns a fresh dialog but keeps the arguments in the static fields, not in fragment
     * arguments.
     */
    static AirspaceEditDialog newInstance(ResultCallback callback1, String inputTitle, String defaultText, int customData) {
        AirspaceEditDialog f = new AirspaceEditDialog();

        callback = callback1;
        title = inputTitle;
        text = defaultText;
        index = customData;

        return f;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.airspace_edit, container, false);
        getDialog().setTitle(title);
        // Kept so onOkClicked can find the input field when the button is pressed.
        this.view = view;

        EditText editText = (EditText) view.findViewById(R.id.airspace_edit_input);
        editText.setText(text);

        Button okButton = (Button) view.findViewById(R.id.airspace_edit_button_ok);
        okButton.setOnClickListener(v -> onOkClicked(v));

        Button cancelButton = (Button) view.findViewById(R.id.airspace_edit_button_cancel);
        cancelButton.setOnClickListener(v -> onCancelClicked(v));

        return view;
    }
}
