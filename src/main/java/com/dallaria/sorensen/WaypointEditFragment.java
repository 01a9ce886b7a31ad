/*
 * A dialog for creating, editing and deleting entries in the shared waypoint list held by a
 * TransferState. newInstance stores the list, the entry index and a completion listener in static
 * fields, so it must run before the dialog is shown, and every instance sees the same values.
 * onCreateView reads the unit and coordinate-format preferences, fills the form through
 * populateFields and wires the four buttons. The New and OK handlers turn the form back into a
 * Waypoint through buildWaypoint and the parse methods, change the list and notify the listener. A
 * parse error is shown as a toast and leaves the dialog open.
 */
package com.dallaria.sorensen;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Locale;

public class WaypointEditFragment
        extends DialogFragment {
    /**
     * A value of 0 or more edits that list entry. -1 opens an empty form, -2 and -3 open the
     * CIVLID and COMPID forms, and any other negative value fills the form with random data.
     */
    private static int waypointIndex;
    private static TransferState waypoints;
    private static DoneListener changeListener;
    private View dialogView;
    /**
     * Either "DD" or "DD MM"; any other value selects degrees, minutes and seconds in
     * formatCoordinate.
     */
    private String coordFormat;
    private Boolean imperialUnits;

    /**
     * Carries a message for the user, which the click handlers show as a toast.
     */
    private static class WaypointException
            extends Exception {
        String msg;
        WaypointException(String m) {
            msg = m;
        }
        public String getErrorMessage() {
            return msg;
        }
    }

    /**
     * Reads every form field into a new Waypoint and throws at the first invalid field, so nothing
     * is changed in the list on bad input. For the -2 and -3 forms the height field holds an ID
     * number, which is packed into the latitude and longitude and then cleared. Otherwise the
     * height is converted from feet when imperial units are set, and both coordinate fields are
     * parsed.
     */
    private Waypoint buildWaypoint(View v, int waypoint_index)
            throws WaypointException {
        Waypoint w = new Waypoint();
        String temp = ((EditText) v.findViewById(R.id.waypoint_edit_id_input)).getText().toString();
        w.name = parseId(temp);
        temp = ((EditText) v.findViewById(R.id.waypoint_edit_name_input)).getText().toString();
        w.description = parseName(temp);
        temp = ((EditText) v.findViewById(R.id.waypoint_edit_height_input)).getText().toString();
        w.elevation = parseHeight(temp);
        if (waypoint_index == -2 || waypoint_index == -3) {
            // The ID must have at most six digits, because each one is packed into its own slot in
            // the two coordinates.
            if (w.elevation < 0 || w.elevation >= 1000000) {
                throw new WaypointException(waypoint_index == -2 ? getString(R.string.waypoint_edit_err_bad_civlid) :
                                                                   getString(R.string.waypoint_edit_err_bad_compid));
            }
            // The ID digits are stored as a position: each digit counts arcseconds, 60 or 3600 of them, in radians
            double dsec = (w.elevation%10 + (w.elevation/10)%10*60 + (w.elevation/100)%10*3600) * 4.848136811095e-06;
            w.latitude = dsec;
            // Example: 123456 gives a latitude of 6 + 5*60 + 4*3600 = 14706 arcseconds and a
            // longitude of 3 + 2*60 + 1*3600 = 3723 arcseconds.
            dsec = (w.elevation/1000%10 + (w.elevation/10000)%10*60 + w.elevation/100000*3600) * 4.848136811095e-06;
            w.longitude = dsec;
            w.elevation = 0;
        }
        else {
            if (imperialUnits) {
                // Feet to metres, rounded to the nearest metre: 1000 ft becomes 304.8,
                // which gives 305.
                double df = w.elevation * 0.3048;
                w.elevation = (int) Math.floor(df + 0.5);
            }
            String latitude = ((EditText) v.findViewById(R.id.waypoint_edit_latitude_input)).getText().toString();
            w.latitude = parseCoordinate(latitude, false);
            String longitude = ((EditText) v.findViewById(R.id.waypoint_edit_longitude_input)).getText().toString();
            w.longitude = parseCoordinate(longitude, true);
        }
        // The "active" toggle feeds isSelected and the "type" toggle feeds isActive;
        // populateFields uses the same pairing, so both must change together.
        ToggleButton t = (ToggleButton) v.findViewById(R.id.waypoint_edit_active_input);
        w.isSelected = t.isChecked();
        t = (ToggleButton) v.findViewById(R.id.waypoint_edit_type_input);
        w.isActive = t.isChecked();
        return w;
    }

    /**
     * Parses a hemisphere letter (N/S, or E/W for longitude) and then one of "D.ddd", "D MM.mmm"
     * or "D MM SS.sss", with any spaces between the parts, into signed radians. Example: "N 45
     * 30.5" gives (30.5/60 + 45) degrees = 45.508333 degrees, times the degree-to-radian factor,
     * about 0.79426. Fields that stop early are allowed: "S 12" is -12 degrees.
     */
    private double parseCoordinate(String pos, boolean longitude)
            throws WaypointException {
        int pidx = 0;
        pos = pos.trim();
        int plen = pos.length();

        if (plen == 0) {
            throw new WaypointException(getString(R.string.waypoint_edit_err_missing_pos));
        }
        char c = pos.charAt(pidx);
        int maxDegrees = 0;
        double lastRadians = 0;
        if (longitude) {
            if (c == 'e' || c == 'E') {
                // The sign and the degree-to-radian factor are folded into one multiplier, applied
                // once at each return.
                lastRadians = 0.0174532925199;
                maxDegrees = 180;
            }
            else if (c == 'w' || c == 'W') {
                lastRadians = -0.0174532925199;
                maxDegrees = 180;
            }
            else {
                throw new WaypointException(getString(R.string.waypoint_edit_err_bad_pos_sign));
            }
        }
        else {
            if (c == 'n' || c == 'N') {
                lastRadians = 0.0174532925199;
                maxDegrees = 90;
            }
            else if (c == 's' || c == 'S') {
                lastRadians = -0.0174532925199;
                maxDegrees = 90;
            }
            else {
                throw new WaypointException(getString(R.string.waypoint_edit_err_bad_pos_sign));
            }
        }
        while (++pidx < plen) {
            c = pos.charAt(pidx);
            if (c != ' ') {
                break;
            }
        }
        if (pidx >= plen) {
            throw new WaypointException(getString(R.string.waypoint_edit_err_missing_pos));
        }
        if (c < '0' || c > '9') {
            throw new WaypointException(getString(R.string.waypoint_edit_err_bad_pos_char));
        }
        int degrees = c - '0';
        while (++pidx < plen) {
            c = pos.charAt(pidx);
            if (c < '0' || c > '9') {
                break;
            }
            degrees  = 10 * degrees + (c - '0');
            // Checked as each digit is added, so a latitude of 90 or a longitude of 180 and above
            // is rejected; a one-digit value needs no check.
            if (degrees >= maxDegrees) {
                throw new WaypointException(getString(R.string.waypoint_edit_err_bad_degrees_pos));
            }
        }
        if (pidx >= plen) {
            return degrees * lastRadians;
        }
        int minutes;
        // A point straight after the degrees ends the parse as decimal degrees; every remaining
        // character must be a digit.
        if (c == '.') {
            if (++pidx >= plen) {
                return degrees * lastRadians;
            }
            double factor = 0.1;
            double ds = 0;
            for (;;) {
                c = pos.charAt(pidx);
                if (c < '0' || c > '9') {
                    throw new WaypointException(getString(R.string.waypoint_edit_err_bad_pos_char));
                }
                ds += (double)(c - '0') * factor;
                factor *= 0.1;
                if (++pidx >= plen) {
                    break;
                }
            }
            ds = ds + degrees;
            return ds * lastRadians;
        }
        // Minutes must be separated from the degrees by at least one space.
        if (c != ' ') {
            throw new WaypointException(getString(R.string.waypoint_edit_err_bad_pos_char));
        }
        for (;;) {
            if (++pidx >= plen) {
                break;
            }
            c = pos.charAt(pidx);
            if (c != ' ') {
                break;
            }
        }
        if (c < '0' || c > '9') {
            throw new WaypointException(getString(R.string.waypoint_edit_err_bad_pos_char));
        }
        minutes = c - '0';
        while (++pidx < plen) {
            c = pos.charAt(pidx);
            if (c < '0' || c > '9') {
                break;
            }
            minutes = 10 * minutes + (c - '0');
            // Minutes of 60 or more are rejected as soon as the second digit makes them so.
            if (minutes >= 60) {
                throw new WaypointException(getString(R.string.waypoint_edit_err_bad_minutes_pos));
            }
        }
        if (pidx >= plen) {
            return (minutes / 60.0 + degrees) * lastRadians;
        }
        if (c == '.') {
            if (++pidx >= plen) {
                return (minutes / 60.0 + degrees) * lastRadians;
            }
            double factor = 0.1;
            double ds = 0;
            for (;;) {
                c = pos.charAt(pidx);
                if (c < '0' || c > '9') {
                    throw new WaypointException(getString(R.string.waypoint_edit_err_bad_pos_char));
                }
                ds += (double)(c - '0') * factor;
                factor *= 0.1;
                if (++pidx >= plen) {
                    break;
                }
            }
            // Example: minutes "30.25" with 10 degrees gives (0.25 + 30)/60 + 10 = 10.504167
            // degrees.
            ds = (ds + minutes) / 60.0 + degrees;
            return ds * lastRadians;
        }
        if (c != ' ') {
            throw new WaypointException(getString(R.string.waypoint_edit_err_bad_pos_char));
        }
        // Skips the run of spaces before the seconds; the input was trimmed, so the string cannot
        // end here on a space.
        do {
            if (++pidx >= plen) {
                break;
            }
            c = pos.charAt(pidx);
        } while (c == ' ');
        if (c < '0' || c > '9') {
            throw new WaypointException(getString(R.string.waypoint_edit_err_bad_pos_char));
        }
        int seconds = c - '0';
        while (++pidx < plen) {
            c = pos.charAt(pidx);
            if (c < '0' || c > '9') {
                break;
            }
            seconds = 10 * seconds + (c - '0');
            if (seconds >= 60) {
                throw new WaypointException(getString(R.string.waypoint_edit_err_bad_seconds_pos));
            }
        }
        if (pidx >= plen) {
            return (seconds / 3600.0 + minutes / 60.0 + degrees) * lastRadians;
        }
        // After the seconds only a decimal fraction may follow.
        if (c != '.') {
            throw new WaypointException(getString(R.string.waypoint_edit_err_bad_pos_char));
        }
        if (++pidx >= plen) {
            return (seconds / 3600.0 + minutes / 60.0 + degrees) * lastRadians;
        }
        double factor = 0.1;
        double ds = 0;
        for (;;) {
            c = pos.charAt(pidx);
            if (c < '0' || c > '9') {
                throw new WaypointException(getString(R.string.waypoint_edit_err_bad_pos_char));
            }
            ds += (double) (c - '0') * factor;
            factor *= 0.1;
            if (++pidx >= plen) {
                break;
            }
        }
        ds = (ds + seconds) / 3600.0 + minutes / 60.0 + degrees;
        return ds * lastRadians;
    }

    /**
     * Parses an optionally signed number with an optional fraction and rounds it to a whole
     * number. Spaces may follow the sign. Example: "-1.7" gives ds = 0.7 + 0.5 = 1.2, plus 1,
     * negated and truncated to -2; "1.4" gives 0.9 + 1 = 1.9, truncated to 1.
     */
    private int parseHeight(String height)
            throws WaypointException{
        int lastMultiplier;
        int pidx = 0;

        height = height.trim();
        int hlen = height.length();
        if (hlen == 0) {
            throw new WaypointException(getString(R.string.waypoint_edit_err_missing_height));
        }
        char c = height.charAt(pidx);
        if (c == '-') {
            lastMultiplier = -1;
            while (++pidx < hlen) {
                c = height.charAt(pidx);
                if (c != ' ') {
                    break;
                }
            }
            if (pidx >= hlen) {
                throw new WaypointException(getString(R.string.waypoint_edit_err_missing_height));
            }
        }
        else if (c == '+') {
            lastMultiplier = 1;
            while (++pidx < hlen) {
                c = height.charAt(pidx);
                if (c != ' ') {
                    break;
                }
            }
            if (pidx >= hlen) {
                throw new WaypointException(getString(R.string.waypoint_edit_err_missing_height));
            }
        }
        else {
            lastMultiplier = 1;
        }
        if (c < '0' || c > '9') {
            throw new WaypointException(getString(R.string.waypoint_edit_err_bad_height_char));
        }
        int d = c - '0';
        while (++pidx < hlen) {
            c = height.charAt(pidx);
            if (c < '0' || c > '9') {
                break;
            }
            // The integer part has no upper bound here; range checks, where needed, are done by
            // the caller.
            d = 10 * d + (c - '0');
        }
        if (pidx >= hlen) {
            return d * lastMultiplier;
        }
        if (c != '.') {
            throw new WaypointException(getString(R.string.waypoint_edit_err_bad_height_char));
        }
        if (++pidx >= hlen) {
            return d * lastMultiplier;
        }
        double factor = 0.1;
        double ds = 0;
        for (;;) {
            c = height.charAt(pidx);
            if (c < '0' || c > '9') {
                throw new WaypointException(getString(R.string.waypoint_edit_err_bad_height_char));
            }
            ds += (double) (c - '0') * factor;
            factor *= 0.1;
            if (++pidx >= hlen) {
                break;
            }
        }
        // Adding one half before truncation rounds the magnitude to the nearest whole unit, with
        // halves rounded away from zero.
        ds += 0.5;
        if (lastMultiplier < 0) {
            return (int) -(ds + d);
        }
        return (int) (ds + d);
    }

    /**
     * An empty ID is accepted. A non-empty ID must be at most six characters with no spaces inside
     * it (outer spaces are trimmed). The result is upper-cased: " ab1 " becomes "AB1".
     */
    private String parseId(String id_name)
            throws WaypointException {
        id_name = id_name.trim();
        int llen = id_name.length();
        if (llen > 0) {
            for (int i = 0; i < llen; i++) {
                if (id_name.charAt(i) == ' ') {
                    throw new WaypointException(getString(R.string.waypoint_edit_err_space_in_id));
                }
            }
            if (llen > 6) {
                throw new WaypointException(getString(R.string.waypoint_edit_err_long_id));
            }
        }
        return id_name.toUpperCase();
    }

    private String parseName(String name) {
        return name.trim();
    }

    /**
     * For an existing entry, copies its values into the form in the user's units and format. For a
     * negative index, fills the form with blanks, with the CIVLID or COMPID template, or with
     * random test values, as chosen by the index.
     */
    private void populateFields(View v, int waypoint_index) {
        if (0 <= waypoint_index) {
            Waypoint w = waypoints.entries.get(waypoint_index);
            EditText e = (EditText) v.findViewById(R.id.waypoint_edit_id_input);
            e.setText(w.name);
            e = (EditText) v.findViewById(R.id.waypoint_edit_name_input);
            e.setText(w.description);
            e = (EditText) v.findViewById(R.id.waypoint_edit_height_input);
            int i = w.elevation;
            if (imperialUnits) {
                // Metres to feet, rounded: 305 m is 1000.66 ft and is shown as 1001. buildWaypoint
                // turns 1001 back into 305 m, so an unedited height survives a save.
                double df = w.elevation * 3.280839895;
                i = (int) Math.floor(df + 0.5);
            }
            String newText = String.format(Locale.US, "%d", i);
            e.setText(newText);
            e = (EditText) v.findViewById(R.id.waypoint_edit_latitude_input);
            newText = formatCoordinate(w.latitude, false);
            e.setText(newText);
            e = (EditText) v.findViewById(R.id.waypoint_edit_longitude_input);
            newText = formatCoordinate(w.longitude, true);
            e.setText(newText);
            ToggleButton t = (ToggleButton) v.findViewById(R.id.waypoint_edit_active_input);
            t.setChecked(waypoint_index < 0 || w.isSelected);
            t = (ToggleButton) v.findViewById(R.id.waypoint_edit_type_input);
            t.setChecked(waypoint_index >= 0 && w.isActive);
        }
        else {
            String newText;
            // One buffer serves both random strings: six upper-case letters for the ID, within the
            // six-character limit of parseId, and ten lower-case letters for the name.
            byte[] rawStr = new byte[10];
            EditText e;

            if (waypoint_index == -1) {
                newText = "";
            }
            else if (waypoint_index == -2) {
                newText = "CIVLID";
            }
            else if (waypoint_index == -3) {
                newText = "COMPID";
            }
            else {
                for (int i = 0; i < 6; i++) {
                    rawStr[i] = (byte) ('A' + (int) Math.floor(26 * Math.random()));
                }
                newText = new String(rawStr, 0, 6);
            }
            e = (EditText) v.findViewById(R.id.waypoint_edit_id_input);
            e.setText(newText);
            if (waypoint_index == -1) {
                newText = "";
            }
            else if (waypoint_index == -2) {
                newText = "CIVLID";
            }
            else if (waypoint_index == -3) {
                newText = "COMPID";
            }
            else {
                for (int i = 0; i < 10; i++) {
                    rawStr[i] = (byte) ('a' + (int) Math.floor(26 * Math.random()));
                }
                newText = new String(rawStr, 0, 10);
            }
            e = (EditText) v.findViewById(R.id.waypoint_edit_name_input);
            e.setText(newText);
            if (waypoint_index == -1) {
                newText = "";
            }
            else if (waypoint_index == -2 || waypoint_index == -3) {
                // The height field holds the six-digit ID on these forms, so it is the prompt for
                // it; buildWaypoint decodes the number into a position.
                newText = "Put ID here";
            }
            else {

                int maxHeight = imperialUnits ? 30000 : 10000;
                int i = (int) Math.floor(maxHeight * Math.random());
                newText = String.format(Locale.US, "%d", i);
            }
            e = (EditText) v.findViewById(R.id.waypoint_edit_height_input);
            e.setText(newText);
            if (waypoint_index == -1) {
                newText = "";
            }
            else if (waypoint_index == -2 || waypoint_index == -3) {
                newText = "Set by GpsDump";
            }
            else {
                // A random latitude uniformly in -pi/2 to pi/2 radians, that is ±90 degrees; the
                // longitude below uses the same range.
                newText = formatCoordinate((Math.random()-0.5) * Math.PI, false);
            }
            e = (EditText) v.findViewById(R.id.waypoint_edit_latitude_input);
            e.setText(newText);
            if (waypoint_index == -1) {
                newText = "";
            }
            else if (waypoint_index == -2 || waypoint_index == -3) {
                newText = "Set by GpsDump";
            }
            else {
                newText = formatCoordinate((Math.random()-0.5) * Math.PI, true);
            }
            e = (EditText) v.findViewById(R.id.waypoint_edit_longitude_input);
            e.setText(newText);
            // New entries start with the active toggle on and the type toggle off.
            ToggleButton t = (ToggleButton) v.findViewById(R.id.waypoint_edit_active_input);
            t.setChecked(true);
            t = (ToggleButton) v.findViewById(R.id.waypoint_edit_type_input);
            t.setChecked(false);
        }
    }

    /**
     * Formats signed radians as a hemisphere letter and degrees text in the chosen format.
     * Rounding is done in integer units of the smallest displayed digit, so a carry into minutes
     * or degrees is handled by the divisions.
     */
    private String formatCoordinate(double d, boolean longitude) {
        int c;

        if (d < 0) {
            c = longitude ? 'W' : 'S';
            d = -d;
        }
        else {
            c = longitude ? 'E' : 'N';
        }
        String ds;
        if (coordFormat.equals("DD")) {
            // Radians to degrees, shown with six decimal places.
            d *= 57.29577951308;
            ds = String.format(Locale.US, "%c %.6f", (char) c, d);
        }
        else if (coordFormat.equals("DD MM")) {
            // Position in units of 1/10000 minute
            int units = (int) Math.floor(d * 3.437746770785E07 + 0.5);
            // One degree is 60 * 10000 = 600000 units. Example: 45.5 degrees is 27,300,000 units,
            // giving 45 degrees, 2730 % 60 = 30 minutes and fraction 0, so "N 45 30.0000".
            int deg = units / 600000;
            int min = units / 10000 % 60;
            int frac = units % 10000;
            ds = String.format(Locale.US, "%c %d %02d.%04d", (char) c, deg, min, frac);
        }
        else {
            // Position in units of 1/100 second
            int units = (int) Math.floor(d * 2.062648062471E07 + 0.5);
            // One degree is 3600 * 100 = 360000 units and one minute is 6000.
            int deg = units / 360000;
            int min = units / 6000 % 60;
            int sec = units / 100 % 60;
            int frac = units % 100;
            ds = String.format(Locale.US, "%c %d %02d %02d.%02d", (char) c, deg, min, sec, frac);
        }
        return ds;
    }

    /**
     * Always inserts the form as a new entry at the front of the list, even when editing an
     * existing one, which is left unchanged.
     */
    private void onNewClick(View v) {
        Waypoint w;
        try {
            w = buildWaypoint(dialogView, waypointIndex);
        }
        catch (WaypointException e) {
            Toast.makeText(getActivity().getApplicationContext(), e.getErrorMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        waypoints.entries.add(0, w);
        if (changeListener != null) {
            changeListener.onDone();
        }
        dismiss();
    }

    /**
     * Only an existing entry is removed; for a new-entry form the dialog just closes, but the
     * listener is still called.
     */
    private void onDeleteClick(View v) {
        if (0 <= waypointIndex) {
            waypoints.entries.remove(waypointIndex);
        }
        if (changeListener != null) {
            changeListener.onDone();
        }
        dismiss();
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    /**
     * Replaces the edited entry in place, or inserts a new one at the front of the list, then
     * notifies the listener and closes.
     */
    private void onOkClick(View v) {
        Waypoint w;
        try {
            w = buildWaypoint(dialogView, waypointIndex);
        }
        catch (WaypointException e) {
            Toast.makeText(getActivity().getApplicationContext(), e.getErrorMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (0 <= waypointIndex) {
            waypoints.entries.set(waypointIndex, w);
        }
        else {
            waypoints.entries.add(0, w);
        }
        if (changeListener != null) {
            changeListener.onDone();
        }
        dismiss();
    }

    /**
     * Sets the shared statics read later by onCreateView and the click handlers; the last call
     * wins for any dialog created afterwards.
     */
    static WaypointEditFragment newInstance(DoneListener changed_listener, TransferState wps, int waypoint_index) {
        WaypointEditFragment f = new WaypointEditFragment();
        changeListener = changed_listener;
        waypoints = wps;
        waypointIndex = waypoint_index;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.waypoint_edit, container, false);
        // The title depends only on the index sign: negative means a new waypoint.
        getDialog().setTitle(waypointIndex < 0 ? "New waypoint" : "Edit waypoint");
        Context context = getActivity().getBaseContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both preferences must be loaded before populateFields, which formats heights and
        // coordinates with them; buildWaypoint also reads imperialUnits when the form is saved.
        imperialUnits = sharedPreferences.getBoolean("imperialUnits", false);
        coordFormat = sharedPreferences.getString("waypointPosFormat", "DD MM");
        populateFields(v, waypointIndex);
        // Kept so the click handlers can read the form fields when a button is pressed.
        dialogView = v;
        Button b = (Button) v.findViewById(R.id.waypoint_edit_button_new);
        b.setOnClickListener(view -> this.onNewClick(view));
        b = (Button) v.findViewById(R.id.waypoint_edit_button_delete);
        b.setOnClickListener(view -> this.onDeleteClick(view));

        b = (Button) v.findViewById(R.id.waypoint_edit_button_cancel);
        b.setOnClickListener(view -> this.onCancelClick(view));
        b = (Button) v.findViewById(R.id.waypoint_edit_button_ok);
        b.setOnClickListener(view -> this.onOkClick(view));
        return v;
    }
}
