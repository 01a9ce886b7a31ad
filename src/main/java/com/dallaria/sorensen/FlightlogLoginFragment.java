/*
 * Shows a form for login details, glider, tandem flag, login country, takeoff country, flight type
 * and a free-text comment, pre-filled from the default shared preferences, and hands the filled
 * record to a listener. newInstance stores the filename, comment and listener in static fields.
 * onCreateView later reads those fields, loads the saved values into a new static DeviceRecord,
 * builds three code/label list pairs and selects each spinner's saved code. When OK is pressed,
 * onOkClick checks the text fields, copies changed values back to the record and to the
 * preferences, passes the record to the listener and dismisses. Cancel just dismisses.
 */
package com.dallaria.sorensen;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Apart from the view references, all state here is static and shared by every instance, so a
 * later newInstance call replaces the listener, filename and comment that an earlier dialog would
 * read.
 */
public class FlightlogLoginFragment extends DialogFragment {
    /**
     * Kept from onCreateView so that onOkClick can find the checkbox, the three spinners and the
     * comment field again when OK is clicked.
     */
    View rootView;
    /**
     * These are the three required fields, kept as references because onOkClick reads each of them
     * twice: once for the blank check and once for the value.
     */
    EditText usernameInput;
    EditText passwordInput;
    EditText gliderInput;
    /**
     * Set by newInstance and called once from onOkClick with the filled record. If it is null, OK
     * still saves the preferences and closes the dialog.
     */
    static TrackResultListener loginListener;
    /**
     * Built fresh in every onCreateView from the saved preferences and then updated in place by
     * onOkClick, so it must exist before OK can be clicked.
     */
    static DeviceRecord loginSettings;
    /**
     * Copied into the record by onCreateView. The filename is not shown in any widget and is only
     * passed through to the listener.
     */
    static String initialFilename;
    static String initialComment;

    /**
     * Each label list feeds a spinner, and the code list with the same prefix holds, at the same
     * index, the value that is stored. onOkClick turns a spinner position into a code by index, so
     * every pair must keep equal length and order.
     */
    static List<String> flightTypeLabels;
    static List<Integer> flightTypeCodes;
    /**
     * A fixed seven-entry list whose codes 1 to 7 are always the position plus one.
     */
    static List<String> countryNames;
    static List<Integer> countryCodes;
    /**
     * Unlike the login list, these codes are not in numeric order, so a code cannot be used as a
     * spinner position.
     */
    static List<String> takeoffCountryNames;
    static List<Integer> takeoffCountryCodes;


    /**
     * Closes the dialog without touching the preferences or the record and without calling the
     * listener.
     */
    private void onCancelClick(View v) {
        // Cancel button clicked
        dismiss();
    }

    /**
     * Checks the three text fields first. Then, for each of the seven settings, it compares the
     * widget value with the record and writes both the record and the preferences editor only when
     * they differ. The comment is always copied to the record but never saved. A failed check
     * returns early, leaving the dialog open and the record and preferences unchanged.
     */
    private void onOkClick(View v) {
        // Store settings and close dialog
        Editable editable;
        Toast toast;
        int index;

        // Get shared preferences editor ready
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        // Edits collect in this editor and are written together by one apply call at the end.
        SharedPreferences.Editor editor = settings.edit();
        // Becomes true as soon as any setting differs, so that apply runs only when the editor
        // holds edits.
        boolean doApply = false;

        // Input validation
        if (usernameInput.getText().toString().trim().isEmpty()) {
            toast = Toast.makeText(getActivity().getApplicationContext(), "Missing username input", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        if (passwordInput.getText().toString().trim().isEmpty()) {
            toast = Toast.makeText(getActivity().getApplicationContext(), "Missing password input", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        if (gliderInput.getText().toString().trim().isEmpty()) {
            toast = Toast.makeText(getActivity().getApplicationContext(), "Missing glider input", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // Username input
        String strParam = usernameInput.getText().toString();
        if (!strParam.equals(loginSettings.username)) {
            loginSettings.username = strParam;
            doApply = true;
            editor.putString("FlightlogLoginUsername", strParam);
        }
        // Password input
        strParam = passwordInput.getText().toString();
        // Saved under its own key in the default preferences exactly as typed, and only when it
        // differs from the value loaded into the record.
        if (!strParam.equals(loginSettings.password)) {
            loginSettings.password = strParam;
            doApply = true;
            editor.putString("FlightlogLoginPassword", strParam);
        }
        // Glider input
        strParam = gliderInput.getText().toString();
        // Same pattern as username: the untrimmed text goes to the record and the editor only when
        // it changed.
        if (!strParam.equals(loginSettings.glider)) {
            loginSettings.glider = strParam;
            doApply = true;
            editor.putString("FlightlogLoginGlider", strParam);
        }
        // Tandem input
        CheckBox checkbox = rootView.findViewById(R.id.flightlog_login_tandem_input);
        boolean boolParam = checkbox.isChecked();
        if (boolParam != loginSettings.tandem) {
            loginSettings.tandem = boolParam;
            doApply = true;
            editor.putBoolean("FlightlogLoginTandem", boolParam);
        }
        // Login country
        Spinner spinner = rootView.findViewById(R.id.flightlog_login_country_spinner);
        // getSelectedItemPosition returns -1 when nothing is selected. That case, and any position
        // past the end of the list, falls back to index 0, which here is code 1 (England).
        index = spinner.getSelectedItemPosition();
        if ((index < 0) || (index >= countryCodes.size()))
            index = 0;
        // The code, not the position, is compared and saved. Stored values therefore stay valid if
        // entries are reordered, as long as each code stays paired with its label.
        int intParam  = countryCodes.get(index);
        if (intParam != loginSettings.country) {
            loginSettings.country = intParam;
            doApply = true;
            editor.putInt("FlightlogLoginCountry", intParam);
        }
        // Default flight type indicator
        spinner = rootView.findViewById(R.id.flightlog_login_type_spinner);
        // The same clamp is used here. Index 0 gives code 1 (PG), which is also the load default,
        // so an empty selection never produces a change.
        index = spinner.getSelectedItemPosition();
        if ((index < 0) || (index >= flightTypeCodes.size()))
            index = 0;
        intParam  = flightTypeCodes.get(index);
        if (intParam != loginSettings.flightType) {
            loginSettings.flightType = intParam;
            doApply = true;
            editor.putInt("FlightlogLoginFlightType", intParam);
        }
        // Takeoff country
        spinner = rootView.findViewById(R.id.flightlog_login_takeoff_country_spinner);
        // Index 0 here is code 0, the "(empty)" entry. With "Congo, The Democratic Republic Of
        // The" selected, position 50 yields code 237, not 50.
        index = spinner.getSelectedItemPosition();
        if ((index < 0) || (index >= takeoffCountryCodes.size()))
            index = 0;
        intParam  = takeoffCountryCodes.get(index);
        if (intParam != loginSettings.takeoffCountry) {
            loginSettings.takeoffCountry = intParam;
            doApply = true;
            editor.putInt("FlightlogLoginTakeoffCountry", intParam);
        }

        // Apply settings changes
        if (doApply)
            editor.apply();

        // Pass user defined comment string to calling process
        EditText editText = rootView.findViewById(R.id.flightlog_login_comment_input);
        editable = editText.getText();
        // Copied on every successful OK, changed or not. It goes only to the listener, so the next
        // dialog starts from whatever comment is given to newInstance.
        loginSettings.comment = editable.toString();

        // Hand the collected login settings to the listener
        if (loginListener != null)
            loginListener.onResult(loginSettings);

        // Dismissal comes after the listener call, so the listener runs while the dialog is still
        // showing.
        dismiss();
    }

    /**
     * Stores the arguments in the static fields and returns a new fragment. It must run before the
     * fragment's view is created, because onCreateView copies the filename and comment from these
     * fields. Nothing is placed in the fragment's argument Bundle.
     */
    static FlightlogLoginFragment newInstance( String filename,
                                               TrackResultListener callbackListener,
                                               String comment ) {
        initialFilename = filename;
        loginListener = callbackListener;
        initialComment = comment;
        return new FlightlogLoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the whole form every time the view is created. It loads the saved values into a new
     * record, fills the text fields and checkbox, and then, for each code/label pair, builds the
     * lists, binds them to the spinner and selects the saved code. The button handlers are
     * attached last, so OK cannot run before the record and all three list pairs exist.
     */
    @Override
    public  View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        rootView = inflater.inflate(R.layout.flightlog_login, container, false);
        getDialog().setTitle("Flightlog login");

        // Get shared preferences editor ready
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

        // Extract stored settings or set defaults where needed
        loginSettings = new DeviceRecord();
        loginSettings.username = settings.getString("FlightlogLoginUsername", "").trim();
        loginSettings.password = settings.getString("FlightlogLoginPassword", "").trim();
        loginSettings.country = settings.getInt("FlightlogLoginCountry", 2);                 // Default login country = 2 = Norway
        loginSettings.takeoffCountry = settings.getInt("FlightlogLoginTakeoffCountry", 0);             // Default takeoff country = 0 = (empty)
        loginSettings.glider = settings.getString("FlightlogLoginGlider", "").trim();
        loginSettings.tandem = settings.getBoolean("FlightlogLoginTandem", false);
        loginSettings.flightType = settings.getInt("FlightlogLoginFlightType", 1);          // Default flight type indicator = 1 (PG)
        // Taken from the static fields set by newInstance. If newInstance was never called, these
        // are null, the default for static references.
        loginSettings.filename = initialFilename;
        loginSettings.comment = initialComment;

        // Text input initialization with values either from last user input or as empty strings
        usernameInput = rootView.findViewById(R.id.flightlog_login_username_input);
        usernameInput.setText(loginSettings.username);
        passwordInput = rootView.findViewById(R.id.flightlog_login_password_input);
        passwordInput.setText(loginSettings.password);
        gliderInput = rootView.findViewById(R.id.flightlog_login_glider_input);
        gliderInput.setText(loginSettings.glider);
        EditText editText = rootView.findViewById(R.id.flightlog_login_comment_input);
        editText.setText(loginSettings.comment);

        // Check box initialisation
        if (loginSettings.tandem) {
            CheckBox checkbox = rootView.findViewById(R.id.flightlog_login_tandem_input);
            checkbox.setChecked(true);
        }

        // Create dropdown list of login countries
        int index = -1;
        // The lists are rebuilt on each view creation, replacing the static lists an earlier
        // dialog used. Each code add is followed by the matching name add, which keeps the indices
        // aligned.
        countryCodes = new ArrayList<>();
        countryNames = new ArrayList<>();
        countryCodes.add(1);
        countryNames.add("England");
        countryCodes.add(2);
        countryNames.add("Norway");
        countryCodes.add(3);
        countryNames.add("Sweden");
        countryCodes.add(4);
        countryNames.add("Iceland");
        countryCodes.add(5);
        countryNames.add("France");
        countryCodes.add(6);
        countryNames.add("Finland");
        countryCodes.add(7);
        countryNames.add("Germany");

        // The adapter only ever sees the names. The codes list is read by position, here and in
        // onOkClick.
        final ArrayAdapter<String> countryList = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryNames);
        countryList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner = rootView.findViewById(R.id.flightlog_login_country_spinner);
        spinner.setAdapter(countryList);
        // A linear search with no break, so if a code appeared twice the last position would win.
        // A stored 2 gives index 1 (Norway), while a stored 9 matches nothing and leaves -1.
        for(int i = 0; i < countryCodes.size(); i++) {
            if (loginSettings.country == countryCodes.get(i))
                index = i;
        }
        // An unmatched stored code selects the first entry, code 1, and onOkClick will then save 1
        // if the user accepts.
        if (index < 0)
            index = 0;
        spinner.setSelection(index);

        // Create dropdown list of takeoff countries
        index = -1;
        takeoffCountryCodes = new ArrayList<>();
        takeoffCountryNames = new ArrayList<>();
        // Entries are in display order, not code order. Codes equal positions only up to position
        // 49. After that, 237 follows 49, 61 sits near the end, and 74 does not appear at all.
        takeoffCountryCodes.add(0);
        takeoffCountryNames.add("(empty)");
        takeoffCountryCodes.add(1);
        takeoffCountryNames.add("Afghanistan");
        takeoffCountryCodes.add(2);
        takeoffCountryNames.add("Albania");
        takeoffCountryCodes.add(3);
        takeoffCountryNames.add("Algeria");
        takeoffCountryCodes.add(4);
        takeoffCountryNames.add("American Samoa");
        takeoffCountryCodes.add(5);
        takeoffCountryNames.add("Andorra");
        takeoffCountryCodes.add(6);
        takeoffCountryNames.add("Angola");
        takeoffCountryCodes.add(7);
        takeoffCountryNames.add("Anguilla");
        takeoffCountryCodes.add(8);
        takeoffCountryNames.add("Antarctica");
        takeoffCountryCodes.add(9);
        takeoffCountryNames.add("Antigua and Barbuda");
        takeoffCountryCodes.add(10);
        takeoffCountryNames.add("Argentina");
        takeoffCountryCodes.add(11);
        takeoffCountryNames.add("Armenia");
        takeoffCountryCodes.add(12);
        takeoffCountryNames.add("Aruba");
        takeoffCountryCodes.add(13);
        takeoffCountryNames.add("Australia");
        takeoffCountryCodes.add(14);
        takeoffCountryNames.add("Austria");
        takeoffCountryCodes.add(15);
        takeoffCountryNames.add("Azerbaijan");
        takeoffCountryCodes.add(16);
        takeoffCountryNames.add("Bahamas");
        takeoffCountryCodes.add(17);
        takeoffCountryNames.add("Bahrain");
        takeoffCountryCodes.add(18);
        takeoffCountryNames.add("Bangladesh");
        takeoffCountryCodes.add(19);
        takeoffCountryNames.add("Barbados");
        takeoffCountryCodes.add(20);
        takeoffCountryNames.add("Belarus");
        takeoffCountryCodes.add(21);
        takeoffCountryNames.add("Belgium");
        takeoffCountryCodes.add(22);
        takeoffCountryNames.add("Belize");
        takeoffCountryCodes.add(23);
        takeoffCountryNames.add("Benin");
        takeoffCountryCodes.add(24);
        takeoffCountryNames.add("Bermuda");
        takeoffCountryCodes.add(25);
        takeoffCountryNames.add("Bhutan");
        takeoffCountryCodes.add(26);
        takeoffCountryNames.add("Bolivia");
        takeoffCountryCodes.add(27);
        takeoffCountryNames.add("Bosnia and Herzegovina");
        takeoffCountryCodes.add(28);
        takeoffCountryNames.add("Botswana");
        takeoffCountryCodes.add(29);
        takeoffCountryNames.add("Bouvet Island");
        takeoffCountryCodes.add(30);
        takeoffCountryNames.add("Brazil");
        takeoffCountryCodes.add(31);
        takeoffCountryNames.add("British Indian Ocean Territory");
        takeoffCountryCodes.add(32);
        takeoffCountryNames.add("Brunei Darussalam");
        takeoffCountryCodes.add(33);
        takeoffCountryNames.add("Bulgaria");
        takeoffCountryCodes.add(34);
        takeoffCountryNames.add("Burkina Faso");
        takeoffCountryCodes.add(35);
        takeoffCountryNames.add("Burundi");
        takeoffCountryCodes.add(36);
        takeoffCountryNames.add("Cambodia");
        takeoffCountryCodes.add(37);
        takeoffCountryNames.add("Cameroon");
        takeoffCountryCodes.add(38);
        takeoffCountryNames.add("Canada");
        takeoffCountryCodes.add(39);
        takeoffCountryNames.add("Cape Verde");
        takeoffCountryCodes.add(40);
        takeoffCountryNames.add("Cayman Islands");
        takeoffCountryCodes.add(41);
        takeoffCountryNames.add("Central African Republic");
        takeoffCountryCodes.add(42);
        takeoffCountryNames.add("Chad");
        takeoffCountryCodes.add(43);
        takeoffCountryNames.add("Chile");
        takeoffCountryCodes.add(44);
        takeoffCountryNames.add("China, People's Republic of");
        takeoffCountryCodes.add(45);
        takeoffCountryNames.add("Christmas Island");
        takeoffCountryCodes.add(46);
        takeoffCountryNames.add("Cocos (Keeling) Islands");
        takeoffCountryCodes.add(47);
        takeoffCountryNames.add("Colombia");
        takeoffCountryCodes.add(48);
        takeoffCountryNames.add("Comoros");
        takeoffCountryCodes.add(49);
        takeoffCountryNames.add("Congo, Republic of the");
        takeoffCountryCodes.add(237);
        takeoffCountryNames.add("Congo, The Democratic Republic Of The");
        takeoffCountryCodes.add(50);
        takeoffCountryNames.add("Cook Islands");
        takeoffCountryCodes.add(51);
        takeoffCountryNames.add("Costa Rica");
        takeoffCountryCodes.add(52);
        takeoffCountryNames.add("Côte d'Ivoire");
        takeoffCountryCodes.add(53);
        takeoffCountryNames.add("Croatia");
        takeoffCountryCodes.add(54);
        takeoffCountryNames.add("Cuba");
        takeoffCountryCodes.add(55);
        takeoffCountryNames.add("Cyprus");
        takeoffCountryCodes.add(56);
        takeoffCountryNames.add("Czech Republic");
        takeoffCountryCodes.add(57);
        takeoffCountryNames.add("Denmark");
        takeoffCountryCodes.add(58);
        takeoffCountryNames.add("Djibouti");
        takeoffCountryCodes.add(59);
        takeoffCountryNames.add("Dominica");
        takeoffCountryCodes.add(60);
        takeoffCountryNames.add("Dominican Republic");
        takeoffCountryCodes.add(62);
        takeoffCountryNames.add("Ecuador");
        takeoffCountryCodes.add(63);
        takeoffCountryNames.add("Egypt");
        takeoffCountryCodes.add(64);
        takeoffCountryNames.add("El Salvador");
        takeoffCountryCodes.add(65);
        takeoffCountryNames.add("Equatorial Guinea");
        takeoffCountryCodes.add(66);
        takeoffCountryNames.add("Eritrea");
        takeoffCountryCodes.add(67);
        takeoffCountryNames.add("Estonia");
        takeoffCountryCodes.add(68);
        takeoffCountryNames.add("Ethiopia");
        takeoffCountryCodes.add(69);
        takeoffCountryNames.add("Falkland Islands");
        takeoffCountryCodes.add(70);
        takeoffCountryNames.add("Faroe Islands");
        takeoffCountryCodes.add(71);
        takeoffCountryNames.add("Fiji");
        takeoffCountryCodes.add(72);
        takeoffCountryNames.add("Finland");
        takeoffCountryCodes.add(73);
        takeoffCountryNames.add("France");
        takeoffCountryCodes.add(75);
        takeoffCountryNames.add("French Guiana");
        takeoffCountryCodes.add(76);
        takeoffCountryNames.add("French Polynesia");
        takeoffCountryCodes.add(77);
        takeoffCountryNames.add("French Southern Territories");
        takeoffCountryCodes.add(78);
        takeoffCountryNames.add("Gabon");
        takeoffCountryCodes.add(79);
        takeoffCountryNames.add("Gambia");
        takeoffCountryCodes.add(80);
        takeoffCountryNames.add("Georgia");
        takeoffCountryCodes.add(81);
        takeoffCountryNames.add("Germany");
        takeoffCountryCodes.add(82);
        takeoffCountryNames.add("Ghana");
        takeoffCountryCodes.add(83);
        takeoffCountryNames.add("Gibraltar");
        takeoffCountryCodes.add(84);
        takeoffCountryNames.add("Greece");
        takeoffCountryCodes.add(85);
        takeoffCountryNames.add("Greenland");
        takeoffCountryCodes.add(86);
        takeoffCountryNames.add("Grenada");
        takeoffCountryCodes.add(87);
        takeoffCountryNames.add("Guadeloupe");
        takeoffCountryCodes.add(88);
        takeoffCountryNames.add("Guam");
        takeoffCountryCodes.add(89);
        takeoffCountryNames.add("Guatemala");
        takeoffCountryCodes.add(90);
        takeoffCountryNames.add("Guinea");
        takeoffCountryCodes.add(91);
        takeoffCountryNames.add("Guinea-Bissau");
        takeoffCountryCodes.add(92);
        takeoffCountryNames.add("Guyana");
        takeoffCountryCodes.add(93);
        takeoffCountryNames.add("Haiti");
        takeoffCountryCodes.add(94);
        takeoffCountryNames.add("Heard Island and McDonald Islands");
        takeoffCountryCodes.add(95);
        takeoffCountryNames.add("Honduras");
        takeoffCountryCodes.add(96);
        takeoffCountryNames.add("Hong Kong");
        takeoffCountryCodes.add(97);
        takeoffCountryNames.add("Hungary");
        takeoffCountryCodes.add(98);
        takeoffCountryNames.add("Iceland");
        takeoffCountryCodes.add(99);
        takeoffCountryNames.add("India");
        takeoffCountryCodes.add(100);
        takeoffCountryNames.add("Indonesia");
        takeoffCountryCodes.add(101);
        takeoffCountryNames.add("Iran, Islamic Republic of");
        takeoffCountryCodes.add(102);
        takeoffCountryNames.add("Iraq");
        takeoffCountryCodes.add(103);
        takeoffCountryNames.add("Ireland");
        takeoffCountryCodes.add(104);
        takeoffCountryNames.add("Israel");
        takeoffCountryCodes.add(105);
        takeoffCountryNames.add("Italy");
        takeoffCountryCodes.add(106);
        takeoffCountryNames.add("Jamaica");
        takeoffCountryCodes.add(107);
        takeoffCountryNames.add("Japan");
        takeoffCountryCodes.add(108);
        takeoffCountryNames.add("Jordan");
        takeoffCountryCodes.add(109);
        takeoffCountryNames.add("Kazakhstan");
        takeoffCountryCodes.add(110);
        takeoffCountryNames.add("Kenya");
        takeoffCountryCodes.add(111);
        takeoffCountryNames.add("Kiribati");
        takeoffCountryCodes.add(112);
        takeoffCountryNames.add("Korea, Democratic People's Republic of");
        takeoffCountryCodes.add(113);
        takeoffCountryNames.add("Korea, Republic of");
        takeoffCountryCodes.add(114);
        takeoffCountryNames.add("Kuwait");
        takeoffCountryCodes.add(115);
        takeoffCountryNames.add("Kyrgyzstan");
        takeoffCountryCodes.add(116);
        takeoffCountryNames.add("Lao People's Democratic Republic");
        takeoffCountryCodes.add(117);
        takeoffCountryNames.add("Latvia");
        takeoffCountryCodes.add(118);
        takeoffCountryNames.add("Lebanon");
        takeoffCountryCodes.add(119);
        takeoffCountryNames.add("Lesotho");
        takeoffCountryCodes.add(120);
        takeoffCountryNames.add("Liberia");
        takeoffCountryCodes.add(121);
        takeoffCountryNames.add("Libyan Arab Jamahiriya");
        takeoffCountryCodes.add(122);
        takeoffCountryNames.add("Liechtenstein");
        takeoffCountryCodes.add(123);
        takeoffCountryNames.add("Lithuania");
        takeoffCountryCodes.add(124);
        takeoffCountryNames.add("Luxembourg");
        takeoffCountryCodes.add(125);
        takeoffCountryNames.add("Macao");
        takeoffCountryCodes.add(126);
        takeoffCountryNames.add("Macedonia, The Former Yugoslav Republic of");
        takeoffCountryCodes.add(127);
        takeoffCountryNames.add("Madagascar");
        takeoffCountryCodes.add(128);
        takeoffCountryNames.add("Malawi");
        takeoffCountryCodes.add(129);
        takeoffCountryNames.add("Malaysia");
        takeoffCountryCodes.add(130);
        takeoffCountryNames.add("Maldives");
        takeoffCountryCodes.add(131);
        takeoffCountryNames.add("Mali");
        takeoffCountryCodes.add(132);
        takeoffCountryNames.add("Malta");
        takeoffCountryCodes.add(133);
        takeoffCountryNames.add("Marshall Islands");
        takeoffCountryCodes.add(134);
        takeoffCountryNames.add("Martinique");
        takeoffCountryCodes.add(135);
        takeoffCountryNames.add("Mauritania");
        takeoffCountryCodes.add(136);
        takeoffCountryNames.add("Mauritius");
        takeoffCountryCodes.add(137);
        takeoffCountryNames.add("Mayotte");
        takeoffCountryCodes.add(138);
        takeoffCountryNames.add("Mexico");
        takeoffCountryCodes.add(139);
        takeoffCountryNames.add("Micronesia, Federated States of");
        takeoffCountryCodes.add(140);
        takeoffCountryNames.add("Moldova, Republic of");
        takeoffCountryCodes.add(141);
        takeoffCountryNames.add("Monaco");
        takeoffCountryCodes.add(142);
        takeoffCountryNames.add("Mongolia");
        takeoffCountryCodes.add(243);
        takeoffCountryNames.add("Montenegro");
        takeoffCountryCodes.add(143);
        takeoffCountryNames.add("Montserrat");
        takeoffCountryCodes.add(144);
        takeoffCountryNames.add("Morocco");
        takeoffCountryCodes.add(145);
        takeoffCountryNames.add("Mozambique");
        takeoffCountryCodes.add(146);
        takeoffCountryNames.add("Myanmar");
        takeoffCountryCodes.add(147);
        takeoffCountryNames.add("Namibia");
        takeoffCountryCodes.add(148);
        takeoffCountryNames.add("Nauru");
        takeoffCountryCodes.add(149);
        takeoffCountryNames.add("Nepal");
        takeoffCountryCodes.add(150);
        takeoffCountryNames.add("Netherlands");
        takeoffCountryCodes.add(151);
        takeoffCountryNames.add("Netherlands Antilles");
        takeoffCountryCodes.add(152);
        takeoffCountryNames.add("New Caledonia");
        takeoffCountryCodes.add(153);
        takeoffCountryNames.add("New Zealand");
        takeoffCountryCodes.add(154);
        takeoffCountryNames.add("Nicaragua");
        takeoffCountryCodes.add(155);
        takeoffCountryNames.add("Niger");
        takeoffCountryCodes.add(156);
        takeoffCountryNames.add("Nigeria");
        takeoffCountryCodes.add(157);
        takeoffCountryNames.add("Niue");
        takeoffCountryCodes.add(158);
        takeoffCountryNames.add("Norfolk Island");
        takeoffCountryCodes.add(159);
        takeoffCountryNames.add("Northern Mariana Islands");
        takeoffCountryCodes.add(160);
        takeoffCountryNames.add("Norway");
        takeoffCountryCodes.add(161);
        takeoffCountryNames.add("Oman");
        takeoffCountryCodes.add(162);
        takeoffCountryNames.add("Pakistan");
        takeoffCountryCodes.add(163);
        takeoffCountryNames.add("Palau");
        takeoffCountryCodes.add(164);
        takeoffCountryNames.add("Panama");
        takeoffCountryCodes.add(165);
        takeoffCountryNames.add("Papua New Guinea");
        takeoffCountryCodes.add(166);
        takeoffCountryNames.add("Paraguay");
        takeoffCountryCodes.add(167);
        takeoffCountryNames.add("Peru");
        takeoffCountryCodes.add(168);
        takeoffCountryNames.add("Philippines");
        takeoffCountryCodes.add(169);
        takeoffCountryNames.add("Pitcairn");
        takeoffCountryCodes.add(170);
        takeoffCountryNames.add("Poland");
        takeoffCountryCodes.add(171);
        takeoffCountryNames.add("Portugal");
        takeoffCountryCodes.add(172);
        takeoffCountryNames.add("Puerto Rico");
        takeoffCountryCodes.add(173);
        takeoffCountryNames.add("Qatar");
        takeoffCountryCodes.add(174);
        takeoffCountryNames.add("Réunion");
        takeoffCountryCodes.add(175);
        takeoffCountryNames.add("Romania");
        takeoffCountryCodes.add(176);
        takeoffCountryNames.add("Russian Federation");
        takeoffCountryCodes.add(177);
        takeoffCountryNames.add("Rwanda");
        takeoffCountryCodes.add(197);
        takeoffCountryNames.add("Saint Helena");
        takeoffCountryCodes.add(178);
        takeoffCountryNames.add("Saint Kitts and Nevis");
        takeoffCountryCodes.add(179);
        takeoffCountryNames.add("Saint Lucia");
        takeoffCountryCodes.add(180);
        takeoffCountryNames.add("Saint Vincent and the Grenadines");
        takeoffCountryCodes.add(198);
        takeoffCountryNames.add("Saint-Pierre and Miquelon");
        takeoffCountryCodes.add(181);
        takeoffCountryNames.add("Samoa");
        takeoffCountryCodes.add(182);
        takeoffCountryNames.add("San Marino");
        takeoffCountryCodes.add(183);
        takeoffCountryNames.add("São Tomé and Príncipe");
        takeoffCountryCodes.add(184);
        takeoffCountryNames.add("Saudi Arabia");
        takeoffCountryCodes.add(185);
        takeoffCountryNames.add("Senegal");
        takeoffCountryCodes.add(242);
        takeoffCountryNames.add("Serbia");
        takeoffCountryCodes.add(236);
        takeoffCountryNames.add("Serbia and Montenegro");
        takeoffCountryCodes.add(186);
        takeoffCountryNames.add("Seychelles");
        takeoffCountryCodes.add(187);
        takeoffCountryNames.add("Sierra Leone");
        takeoffCountryCodes.add(188);
        takeoffCountryNames.add("Singapore");
        takeoffCountryCodes.add(189);
        takeoffCountryNames.add("Slovakia");
        takeoffCountryCodes.add(190);
        takeoffCountryNames.add("Slovenia");
        takeoffCountryCodes.add(191);
        takeoffCountryNames.add("Solomon Islands");
        takeoffCountryCodes.add(192);
        takeoffCountryNames.add("Somalia");
        takeoffCountryCodes.add(193);
        takeoffCountryNames.add("South Africa");
        takeoffCountryCodes.add(194);
        takeoffCountryNames.add("South Georgia and the South Sandwich Islands");
        takeoffCountryCodes.add(195);
        takeoffCountryNames.add("Spain");
        takeoffCountryCodes.add(196);
        takeoffCountryNames.add("Sri Lanka");
        takeoffCountryCodes.add(199);
        takeoffCountryNames.add("Sudan");
        takeoffCountryCodes.add(200);
        takeoffCountryNames.add("Suriname");
        takeoffCountryCodes.add(201);
        takeoffCountryNames.add("Svalbard and Jan Mayen");
        takeoffCountryCodes.add(202);
        takeoffCountryNames.add("Swaziland");
        takeoffCountryCodes.add(203);
        takeoffCountryNames.add("Sweden");
        takeoffCountryCodes.add(204);
        takeoffCountryNames.add("Switzerland");
        takeoffCountryCodes.add(205);
        takeoffCountryNames.add("Syrian Arab Republic");
        takeoffCountryCodes.add(206);
        takeoffCountryNames.add("Taiwan (Republic of China)");
        takeoffCountryCodes.add(207);
        takeoffCountryNames.add("Tajikistan");
        takeoffCountryCodes.add(208);
        takeoffCountryNames.add("Tanzania, United Republic Of");
        takeoffCountryCodes.add(209);
        takeoffCountryNames.add("Thailand");
        takeoffCountryCodes.add(61);
        takeoffCountryNames.add("Timor-Leste");
        takeoffCountryCodes.add(210);
        takeoffCountryNames.add("Togo");
        takeoffCountryCodes.add(211);
        takeoffCountryNames.add("Tokelau");
        takeoffCountryCodes.add(212);
        takeoffCountryNames.add("Tonga");
        takeoffCountryCodes.add(213);
        takeoffCountryNames.add("Trinidad and Tobago");
        takeoffCountryCodes.add(214);
        takeoffCountryNames.add("Tunisia");
        takeoffCountryCodes.add(215);
        takeoffCountryNames.add("Turkey");
        takeoffCountryCodes.add(216);
        takeoffCountryNames.add("Turkmenistan");
        takeoffCountryCodes.add(217);
        takeoffCountryNames.add("Turks and Caicos Islands");
        takeoffCountryCodes.add(218);
        takeoffCountryNames.add("Tuvalu");
        takeoffCountryCodes.add(219);
        takeoffCountryNames.add("Uganda");
        takeoffCountryCodes.add(220);
        takeoffCountryNames.add("Ukraine");
        takeoffCountryCodes.add(221);
        takeoffCountryNames.add("United Arab Emirates");
        takeoffCountryCodes.add(222);
        takeoffCountryNames.add("United Kingdom");
        takeoffCountryCodes.add(223);
        takeoffCountryNames.add("United States");
        takeoffCountryCodes.add(224);
        takeoffCountryNames.add("United States Minor Outlying Islands");
        takeoffCountryCodes.add(225);
        takeoffCountryNames.add("Uruguay");
        takeoffCountryCodes.add(226);
        takeoffCountryNames.add("Uzbekistan");
        takeoffCountryCodes.add(227);
        takeoffCountryNames.add("Vanuatu");
        takeoffCountryCodes.add(228);
        takeoffCountryNames.add("Vatican City State");
        takeoffCountryCodes.add(229);
        takeoffCountryNames.add("Venezuela");
        takeoffCountryCodes.add(230);
        takeoffCountryNames.add("Viet Nam");
        takeoffCountryCodes.add(231);
        takeoffCountryNames.add("Virgin Islands, British");
        takeoffCountryCodes.add(232);
        takeoffCountryNames.add("Virgin Islands, U.S.");
        takeoffCountryCodes.add(233);
        takeoffCountryNames.add("Wallis and Futuna");
        takeoffCountryCodes.add(234);
        takeoffCountryNames.add("Western Sahara");
        takeoffCountryCodes.add(235);
        takeoffCountryNames.add("Yemen");
        takeoffCountryCodes.add(238);
        takeoffCountryNames.add("Zambia");
        takeoffCountryCodes.add(239);
        takeoffCountryNames.add("Zimbabwe");
        // The last entry uses code -1, so -1 is a possible stored takeoff country.
        takeoffCountryCodes.add(-1);
        takeoffCountryNames.add("TEST");

        final ArrayAdapter<String> takeoffCountryList = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, takeoffCountryNames);
        takeoffCountryList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner1 = rootView.findViewById(R.id.flightlog_login_takeoff_country_spinner);
        spinner1.setAdapter(takeoffCountryList);
        // The loop bound uses the names list while reading the codes list. Both grew together
        // above, so their sizes match. A stored 237 selects position 50, and a stored 74, which no
        // entry has, falls back to position 0 ("(empty)").
        for(int i = 0; i < takeoffCountryNames.size(); i++) {
            if (loginSettings.takeoffCountry == takeoffCountryCodes.get(i))
                index = i;
        }
        if (index < 0)
            index = 0;
        spinner1.setSelection(index);

        // Create dropdown list of flight categories
        flightTypeLabels = new ArrayList<>();
        flightTypeCodes = new ArrayList<>();
        flightTypeCodes.add(1);
        flightTypeLabels.add("PG");
        flightTypeCodes.add(2);
        flightTypeLabels.add("HG");
        flightTypeCodes.add(3);
        flightTypeLabels.add("HG2");
        flightTypeCodes.add(4);
        flightTypeLabels.add("PPG");
        flightTypeCodes.add(5);
        flightTypeLabels.add("PHG");
        flightTypeCodes.add(8);
        flightTypeLabels.add("SPG");
        flightTypeCodes.add(0);
        flightTypeLabels.add("TEST");
        flightTypeCodes.add(99);
        flightTypeLabels.add("VOID");

        // Reset because this variable still holds the takeoff-country position.
        index = -1;
        final ArrayAdapter<String> typeList = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, flightTypeLabels);
        typeList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner2 = rootView.findViewById(R.id.flightlog_login_type_spinner);
        spinner2.setAdapter(typeList);
        // A stored flight type of 99 selects position 7 (VOID). A stored 6 matches nothing and
        // falls back to position 0, code 1 (PG).
        for(int i = 0; i < flightTypeCodes.size(); i++) {
            if (loginSettings.flightType == flightTypeCodes.get(i))
                index = i;
        }
        if (index < 0)
            index = 0;
        spinner2.setSelection(index);

        // Button click events
        Button button = (Button) rootView.findViewById(R.id.flightlog_login_button_cancel);
        button.setOnClickListener(v -> onCancelClick(v));
        button = (Button) rootView.findViewById(R.id.flightlog_login_button_ok);
        button.setOnClickListener(v -> onOkClick(v));

        // The returned view is the same object held in rootView, which onOkClick later searches
        // for the checkbox, the spinners and the comment field.
        return rootView;
    }
}
