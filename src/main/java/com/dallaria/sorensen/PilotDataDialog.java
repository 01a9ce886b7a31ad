/*
 * Shows a dialog with seven pilot text fields and a file-name-type spinner. The fields are filled
 * either from saved preferences, with fixed fallbacks, or from a PilotInfo passed in, which can be
 * shown read-only. newInstance stores the callback, data and flags in static fields before the
 * fragment is built, and onCreateView, the button handlers and getSelectedFileType all read them.
 * Upload hands a PilotInfo and the chosen type to the callback and closes the dialog. Save writes
 * the fields and type to default shared preferences and leaves the dialog open, and Cancel only
 * closes it.
 */
package com.dallaria.sorensen;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

// The class for the dialog that shows pilot data and lets the user update
// the fields.

public class PilotDataDialog extends DialogFragment {

    // The edit pilot data layout:
    private View rootView = null;

    /**
     * Set only by newInstance; these statics are shared by every instance of the dialog, so the
     * latest newInstance call decides what any shown dialog reads.
     */
    private static PilotDataCallback listener = null;
    /**
     * Built in onCreateView with the stored preferred type first; getSelectedFileType indexes into
     * it, so it must not run before the view exists.
     */
    private static List<String> fileTypes = null;
    /**
     * When null, the fields start from preferences and upload always reads the current field
     * contents.
     */
    private static PilotInfo pilotData = null;
    /**
     * Only takes effect together with non-null pilotData: it disables the fields and makes upload
     * pass pilotData on unchanged.
     */
    private static boolean readOnly = false;
    /**
     * Not used by the dialog itself; it is handed back untouched to the callback so the caller
     * knows which item the result belongs to.
     */
    private static int position;
    /**
     * When true, taps outside the dialog do not cancel it and the Cancel button gets no click
     * handler.
     */
    private static boolean modal = false;

    // Get and validate the selected file name type:
    private String getSelectedFileType() {
        // Spinner reports a negative position when nothing is selected; that and any out-of-range
        // value fall back to index 0, which holds the preferred type because of how fileTypes is
        // ordered.
        int selectedItem = ((Spinner) rootView.findViewById(R.id.pilot_data_edit_file_type)).getSelectedItemPosition();
        if (selectedItem < 0 || selectedItem >= fileTypes.size()) {
            selectedItem = 0;
        }
        return fileTypes.get(selectedItem);
    }

    /**
     * Builds a new PilotInfo from the seven text fields, trimming each, so leading or trailing
     * spaces never reach the callback or the preferences.
     */
    private PilotInfo readPilotData() {
        PilotInfo info = new PilotInfo();
        info.name = ((EditText) rootView.findViewById(R.id.pilot_data_edit_name_input)).
                getText().toString().trim();
        info.gliderType = ((EditText) rootView.findViewById(R.id.pilot_data_edit_glider_type_input)).
                getText().toString().trim();
        info.gliderId = ((EditText) rootView.findViewById(R.id.pilot_data_edit_glider_id_input)).
                getText().toString().trim();
        info.competitionClass = ((EditText) rootView.findViewById(R.id.pilot_data_edit_comp_class_input)).
                getText().toString().trim();
        info.competitionId = ((EditText) rootView.findViewById(R.id.pilot_data_edit_comp_id_input)).
                getText().toString().trim();
        info.site = ((EditText) rootView.findViewById(R.id.pilot_data_edit_site_input)).
                getText().toString().trim();
        info.contactInfo = ((EditText) rootView.findViewById(R.id.pilot_data_edit_contact_input)).
                getText().toString().trim();
        return info;
    }

    // This method is OnClick callback for the "Upload" button in the dialog.
    // Start the upload process, then close the dialog.

    private void onUploadClicked(View v) {
        if (listener != null) {
            // Read-only mode with given data passes pilotData as it was received; in every other
            // case the current field contents are read, including edits when readOnly is false.
            PilotInfo pilotInfo = (pilotData != null) ?
                (readOnly ?  pilotData : readPilotData()) : readPilotData();
            // readOnly and position are echoed back so the caller can tell an unchanged review
            // from an edit and where the result applies.
            listener.onResult(pilotInfo, getSelectedFileType(), readOnly, position);
        }
        // Dismisses even when there is no listener, so the button always closes the dialog.
        dismiss();
    }

    // This method is the OnClick callback for the "Save preferences" button
    // in the dialog. Gather all the edited fields and store them to the
    // proper locations in the preference manager.
    private void onSavePreferencesClicked(View v) {
        // Writes the trimmed field values and the selected file type under the same keys
        // onCreateView reads, so the next dialog opened without pilotData starts from them and
        // lists this type first.
        SharedPreferences preferences = PreferenceManager.
            getDefaultSharedPreferences(getActivity().getBaseContext());
        PilotInfo pilotInfo = readPilotData();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getString(R.string.preferences_key_pilot_data_name), pilotInfo.name);
        editor.putString(getString(R.string.preferences_key_pilot_data_glider_type), pilotInfo.gliderType);
        editor.putString(getString(R.string.preferences_key_pilot_data_glider_id), pilotInfo.gliderId);
        editor.putString(getString(R.string.preferences_key_pilot_data_comp_class), pilotInfo.competitionClass);
        editor.putString(getString(R.string.preferences_key_pilot_data_comp_id), pilotInfo.competitionId);
        editor.putString(getString(R.string.preferences_key_pilot_data_site), pilotInfo.site);
        editor.putString(getString(R.string.preferences_key_pilot_data_contact_info), pilotInfo.contactInfo);
        editor.putString(getString(R.string.preferences_key_pilot_data_file_name_type), getSelectedFileType());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the click handler does not wait on storage.
        editor.apply();
        // The dialog stays open after saving, so the user can still upload or cancel.
        Toast.makeText(getActivity().getApplicationContext(), "Preferences updated", Toast.LENGTH_SHORT).show();
    }

    // OnClick callback for the "Cancel" button in the dialog, just close the
    // dialog:
    private void onCancelClicked(View v) {
        dismiss();
    }

    /**
     * Must be called instead of the constructor: it records the callback, data and flags in the
     * static fields that onCreateView and the click handlers read, then returns a fragment with no
     * arguments.
     */
    static PilotDataDialog newInstance(PilotDataCallback applyListener, PilotInfo info, boolean readOnlyParam, int itemPosition, boolean modalParam) {
        listener = applyListener;
        pilotData = info;
        readOnly = readOnlyParam;
        position = itemPosition;
        modal = modalParam;
        return new PilotDataDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Sets up the dialog by initializing the string fields based on saved
    // preferences or the given pilot data, and setting up the spinner for
    // the file name type.

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pilot_data_edit, container, false);
        // Kept so the click handlers and getSelectedFileType can find widgets after this method
        // returns.
        rootView = view;

        // Retrieve preferences and initialize the widgets:
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

        getDialog().setTitle("Set/upload pilot data");
        // Modal dialogs ignore taps outside the window, and the Cancel button is left without a
        // handler further down.
        if (modal) {
            getDialog().setCanceledOnTouchOutside(false);
        }
        // No pilot data: each field shows its stored preference, or a fixed fallback such as "Me"
        // when the key is missing, trimmed before display.
        if (pilotData == null) {
            ((EditText) view.findViewById(R.id.pilot_data_edit_name_input)).
                    setText(preferences.getString(getString(R.string.preferences_key_pilot_data_name), "Me").trim());
            ((EditText) view.findViewById(R.id.pilot_data_edit_glider_type_input)).
                    setText(preferences.getString(getString(R.string.preferences_key_pilot_data_glider_type), "Summit").trim());
            ((EditText) view.findViewById(R.id.pilot_data_edit_glider_id_input)).
                    setText(preferences.getString(getString(R.string.preferences_key_pilot_data_glider_id), "SOS").trim());
            ((EditText) view.findViewById(R.id.pilot_data_edit_comp_class_input)).
                    setText(preferences.getString(getString(R.string.preferences_key_pilot_data_comp_class), "Serial").trim());
            ((EditText) view.findViewById(R.id.pilot_data_edit_comp_id_input)).
                    setText(preferences.getString(getString(R.string.preferences_key_pilot_data_comp_id), "Nordic").trim());
            ((EditText) view.findViewById(R.id.pilot_data_edit_site_input)).
                    setText(preferences.getString(getString(R.string.preferences_key_pilot_data_site), "Home").trim());
            ((EditText) view.findViewById(R.id.pilot_data_edit_contact_input)).
                    setText(preferences.getString(getString(R.string.preferences_key_pilot_data_contact_info), "Contact").trim());
        } else {
            // Given pilot data is shown as is, without trimming, and in read-only mode each field
            // is disabled so it cannot be edited.
            EditText editText = ((EditText) view.findViewById(R.id.pilot_data_edit_name_input));
            editText.setText(pilotData.name);
            if (readOnly) {
                editText.setEnabled(false);
            }
            editText = ((EditText) view.findViewById(R.id.pilot_data_edit_glider_type_input));
            editText.setText(pilotData.gliderType);
            if (readOnly) {
                editText.setEnabled(false);
            }
            editText = ((EditText) view.findViewById(R.id.pilot_data_edit_glider_id_input));
            editText.setText(pilotData.gliderId);
            if (readOnly) {
                editText.setEnabled(false);
            }
            editText = ((EditText) view.findViewById(R.id.pilot_data_edit_comp_class_input));
            editText.setText(pilotData.competitionClass);
            if (readOnly) {
                editText.setEnabled(false);
            }
            editText = ((EditText) view.findViewById(R.id.pilot_data_edit_comp_id_input));
            editText.setText(pilotData.competitionId);
            if (readOnly) {
                editText.setEnabled(false);
            }
            editText = ((EditText) view.findViewById(R.id.pilot_data_edit_site_input));
            editText.setText(pilotData.site);
            if (readOnly) {
                editText.setEnabled(false);
            }
            editText = ((EditText) view.findViewById(R.id.pilot_data_edit_contact_input));
            editText.setText(pilotData.contactInfo);
            if (readOnly) {
                editText.setEnabled(false);
            }
        }

        // Initialize the spinner. Think-of the first item as the default
        // item for the spinner:
        String defaultSpinner = preferences.getString(getString(R.string.preferences_key_pilot_data_file_name_type), "Date/time").trim();
        // The stored type goes first so that the spinner's initial position 0 shows it; a stored
        // "Long", for example, gives the order Long, Date/time, Short.
        fileTypes = new ArrayList<>();
        if (defaultSpinner.equals("Date/time")) {
            fileTypes.add("Date/time");
            fileTypes.add("Long");
            fileTypes.add("Short");
        } else if (defaultSpinner.equals("Long")) {
            fileTypes.add("Long");
            fileTypes.add("Date/time");
            fileTypes.add("Short");
        } else {
            // Any stored value other than "Date/time" or "Long" lands here, so an unknown string
            // makes Short the default.
            fileTypes.add("Short");
            fileTypes.add("Date/time");
            fileTypes.add("Long");
        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, fileTypes);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) view.findViewById(R.id.pilot_data_edit_file_type)).setAdapter(spinnerAdapter);

        // Setup button callbacks:
        ((Button) view.findViewById(R.id.pilot_data_edit_button_upload)).
                setOnClickListener(v -> onUploadClicked(v));
        ((Button) view.findViewById(R.id.pilot_data_edit_button_preferences)).
                setOnClickListener(v -> onSavePreferencesClicked(v));
        // In modal mode the Cancel button gets no click handler, so tapping it does nothing.
        if (!modal) {
            ((Button) view.findViewById(R.id.pilot_data_edit_button_cancel)).
                    setOnClickListener(v -> onCancelClicked(v));
        }
        return view;
    }
}
