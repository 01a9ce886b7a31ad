/*
 * Converts a position typed by the user between hemisphere-prefixed degree notation and a UTM
 * zone, band, easting and northing, in both directions. Each button handler reads its side's boxes
 * through parsers that throw ConversionException with a short message, passes the result to
 * RouteFinder, and writes the other side's boxes. A parse error is shown as a toast before any box
 * is written. Angles travel in radians between the parsers and RouteFinder, and the text each
 * handler writes is in a form the parsers accept, so results can be converted back.
 */
package com.dallaria.sorensen;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

public class CoordinateConvertDialog extends DialogFragment {

    /**
     * Keeps the text in its own field instead of handing it to Exception, so getMessage() would
     * return null and callers read it with getErrorMessage.
     */
    private static class ConversionException extends Exception {
        ConversionException(String msg) {
            message = msg;
        }
        String message;

        public String getErrorMessage() {
            return message;
        }
    }

    /**
     * Set in onCreateView; every handler looks its boxes up through it, so handlers must only run
     * after the view exists.
     */
    View rootView;

    static CoordinateConvertDialog newInstance() {
        return new CoordinateConvertDialog();
    }

    /**
     * Accepts only ASCII digits, with no sign, space or dot; an empty string yields 0. The value
     * is built in a double, so long digit strings lose precision instead of overflowing.
     */
    private double parseInteger(String input) throws ConversionException {
        double result = 0;
        int ix, ich;
        String str = input;

        for (ix = 0; ix < str.length(); ix++) {
            ich = str.charAt(ix);
            if (ich < '0' || ich > '9') {
                throw new ConversionException("Bad digit");
            }
            ich -= '0';
            result = result * 10 + ich;
        }
        return result;
    }

    /**
     * Digits with at most one dot; each fraction digit is added times a falling power of ten, so
     * "12.5" gives 12 + 5*0.1 = 12.5 and ".5" gives 0.5. A second dot is rejected by the inner
     * loop as a bad digit; an empty string yields 0.
     */
    private double parseDecimal(String input) throws ConversionException {
        double result = 0;
        int ix, ich;
        double dval;
        String str = input;

        for (ix = 0; ix < str.length(); ix++) {
            ich = str.charAt(ix);
            if (ich == '.') {
                dval = 0;
                double scale = 0.1;
                for (ix++; ix < str.length(); ix++) {
                    ich = str.charAt(ix);
                    if (ich < '0' || ich > '9') {
                        throw new ConversionException("Bad digit");
                    }
                    ich -= '0';
                    dval += ich * scale;
                    scale *= 0.1;
                }
                result += dval;
                break;
            }
            else if (ich < '0' || ich > '9') {
                throw new ConversionException("Bad digit");
            }
            ich -= '0';
            result = result * 10 + ich;
        }
        return result;
    }

    /**
     * Expects a hemisphere letter, then degrees and optionally minutes and seconds, separated by
     * spaces, such as "N 45 30 15". The first component containing a dot ends the reading, so "N
     * 45.5 30" uses 45.5 and ignores 30. Items past the fourth are ignored, and minutes and
     * seconds are not range checked.
     */
    private double parseAngle(String input, boolean isLon) throws ConversionException {
        // Starts negative, so S or W keep the sign and only N or E flip it to positive.
        double sign = -1;
        double result = 0.0;

        String str = input.trim();
        if (str.length() == 0) {
            throw new ConversionException("Missing input");
        }

        // Splits on spaces only; a tab inside the text stays part of an item and fails as a bad
        // digit.
        String[] items = str.split(" +");
        if (items.length < 2) {
            throw new ConversionException("Missing item(s)");
        }

        if (items[0].length() > 1) {
            throw new ConversionException("Bad sign character");
        }

        char ch = items[0].charAt(0);
        if (!isLon) {
            if (ch == 'N' || ch == 'n') {
                sign = 1;
            }
            else if (ch != 'S' && ch != 's') {
                throw new ConversionException("Bad latitude sign character");
            }
        }
        else {
            if (ch == 'E' || ch == 'e') {
                sign = 1;
            }
            else if (ch != 'W' && ch != 'w') {
                throw new ConversionException("Bad longitude sign character");
            }
        }

        // Example: "N 45 30 15" gives 45 + 30/60 + 15/3600 = 45.5041667 degrees.
        if (items[1].contains(".")) {
            result = parseDecimal(items[1]);
        }
        else {
            result = parseInteger(items[1]);
            if (2 < items.length) {
                if (items[2].contains(".")) {
                    result += parseDecimal(items[2]) / 60;
                }
                else {
                    result += parseInteger(items[2]) / 60;
                    if (3 < items.length) {
                        result += parseDecimal(items[3]) / 3600;
                    }
                }
            }
        }

        if (!isLon) {
            // The bounds are exclusive, so exactly 90 or 180 degrees is rejected; the check runs
            // before the sign is applied, so it covers both hemispheres.
            if (result >= 90) {
                throw new ConversionException("Latitude out of range");
            }
        }
        else {
            if (result >= 180) {
                throw new ConversionException("Longitude out of range");
            }
        }

        // Degrees to radians
        result = sign * result * 0.0174532925199;
        return result;
    }

    /**
     * The latitude box's value goes into the GeoPoint longitude field and the longitude box's into
     * latitude; onToGeoClicked reads those fields back the same way round, so a round trip lands
     * each value in the box it came from.
     */
    private GeoPoint readLatLon() throws ConversionException {
        GeoPoint solution = new GeoPoint();

        EditText editBox = (EditText) rootView.findViewById(R.id.misc_convert_pos_latitude_input);
        String inputString = editBox.getText().toString();
        solution.longitude = parseAngle(inputString, false);

        editBox = (EditText) rootView.findViewById(R.id.misc_convert_pos_longitude_input);
        inputString = editBox.getText().toString();
        solution.latitude = parseAngle(inputString, true);

        return solution;
    }

    private PositionSample readUtmInput() throws ConversionException {
        PositionSample outp = new PositionSample();

        EditText editBox = (EditText) rootView.findViewById(R.id.misc_convert_pos_zone_input);
        String inputString = editBox.getText().toString().trim();

        if (inputString.length() == 0) {
            throw new ConversionException("Missing zone input");
        }

        int ix, ich;
        int nZone = 0;
        int limit = inputString.length();

        for (ix = 0; ix < limit; ix++) {
            ich = inputString.charAt(ix);
            if (ich >= '0' && ich <= '9') {
                ich -= '0';
                nZone = nZone * 10 + ich;
                // Checked after each digit, so "61" fails as soon as its second digit is read and
                // the value cannot grow unbounded.
                if (nZone > 60) {
                    throw new ConversionException("Too large zone");
                }
            }
            else if (ich >= 'B' && ich <= 'X' && ich != 'I' && ich != 'O') {
                outp.band = (char) ich;
                // The band letter must be the last character; "3U3" fails here.
                ix++;
                if (ix < limit) {
                    throw new ConversionException("Bad zone character");
                }
                break;
            }
            else if (ich >= 'b' && ich <= 'x' && ich != 'i' && ich != 'o') {
                ich -= 'a';
                ich += 'A';
                outp.band = (char) ich;
                ix++;
                if (ix < limit) {
                    throw new ConversionException("Bad zone character");
                }
                break;
            }
            else {
                throw new ConversionException("Bad zone character");
            }
        }
        // Catches both "0" and a letter with no digits, such as "U".
        if (nZone == 0) {
            throw new ConversionException("Bad zone value");
        }
        outp.zone = nZone;

        editBox = (EditText) rootView.findViewById(R.id.misc_convert_pos_easting_input);
        // Unlike the zone, these boxes are not trimmed, so a leading or trailing space is reported
        // as a bad digit; an empty box gives 0.
        inputString = editBox.getText().toString();
        outp.easting = parseDecimal(inputString);
        editBox = (EditText) rootView.findViewById(R.id.misc_convert_pos_northing_input);
        inputString = editBox.getText().toString();
        outp.northing = parseDecimal(inputString);

        return outp;
    }

    private void onToUtmClicked(View v) {
        try {
            GeoPoint fromGeo = readLatLon();
            PositionSample toUtm = RouteFinder.toPositionSample(fromGeo);
            // Locale.US keeps the dot as the decimal mark in the easting and northing text, which
            // parseDecimal needs when converting back.
            String displayString = String.format(Locale.US,"%d%c", toUtm.zone, toUtm.band );
            EditText editBox = (EditText) rootView.findViewById(R.id.misc_convert_pos_zone_input);
            editBox.setText(displayString);

            displayString = String.format(Locale.US, "%.2f", toUtm.easting);
            editBox = (EditText) rootView.findViewById(R.id.misc_convert_pos_easting_input);
            editBox.setText(displayString);

            displayString = String.format(Locale.US,"%.2f", toUtm.northing);
            editBox = (EditText) rootView.findViewById(R.id.misc_convert_pos_northing_input);
            editBox.setText(displayString);
        }
        catch (ConversionException e) {
            Context appContext = getActivity().getApplicationContext();
            Toast toast = Toast.makeText(appContext, e.getErrorMessage(), Toast.LENGTH_SHORT);
            toast.show();
        }
        return;
    }

    private void onToGeoClicked(View v) {
        try {
            PositionSample fromUtm = readUtmInput();
            GeoPoint toGeo = RouteFinder.toGeoPoint(fromUtm);

            char dirCode = 'N';
            // The sign is removed first so the rounding below always rounds half up on a positive
            // value, and the hemisphere letter carries the sign instead.
            if (toGeo.longitude < 0) {
                dirCode = 'S';
                toGeo.longitude = -toGeo.longitude;
            }
            // Radians to hundredths of arc seconds
            int iangle = (int) Math.floor(toGeo.longitude * 2.06264806e7 + 0.5);
            // Example: 16218150 hundredths splits into 45 degrees (÷360000), 2703 % 60 = 3 minutes
            // (÷6000), 162181 % 60 = 1 second (÷100) and 50 hundredths, shown as "45 03 01.50".
            int nDegs = iangle / 360000;
            int nMins = iangle / 6000;
            nMins %= 60;
            int nSecond = iangle / 100;
            nSecond %= 60;
            int nSecFrac = iangle %= 100;
            // Output such as "N 45 03 01.50" splits into the four items parseAngle reads, with the
            // seconds as a decimal.
            String displayString = String.format(Locale.US, "%c %d %02d %02d.%02d", dirCode, nDegs, nMins, nSecond, nSecFrac);
            EditText editBox = (EditText) rootView.findViewById(R.id.misc_convert_pos_latitude_input);
            editBox.setText(displayString);

            dirCode = 'E';
            if (toGeo.latitude < 0) {
                dirCode = 'W';
                toGeo.latitude = -toGeo.latitude;
            }
            // Same steps as above for the other coordinate, with E or W as the hemisphere letter.
            iangle = (int) Math.floor(toGeo.latitude * 2.06264806e7 + 0.5);
            nDegs = iangle / 360000;
            nMins = iangle / 6000;
            nMins %= 60;
            nSecond = iangle / 100;
            nSecond %= 60;
            nSecFrac = iangle %= 100;
            displayString = String.format(Locale.US, "%c %d %02d %02d.%02d", dirCode, nDegs, nMins, nSecond, nSecFrac);
            editBox = (EditText) rootView.findViewById(R.id.misc_convert_pos_longitude_input);
            editBox.setText(displayString);
        }
        catch (ConversionException e) {
            Context appContext = getActivity().getApplicationContext();
            Toast toast = Toast.makeText(appContext, e.getErrorMessage(), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void onQuitClicked(View v) {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.misc_convert_pos, container, false);
        getDialog().setTitle("Coordinate conversion");

        rootView = view;

        Button btnToUtm = (Button) view.findViewById(R.id.misc_convert_pos_button_to_utm);
        btnToUtm.setOnClickListener(v -> onToUtmClicked(v));

        Button btnToGeo = (Button) view.findViewById(R.id.misc_convert_pos_button_to_geo);
        btnToGeo.setOnClickListener(v -> onToGeoClicked(v));

        Button btnQuit = (Button) view.findViewById(R.id.misc_convert_pos_button_quit);
        btnQuit.setOnClickListener(v -> onQuitClicked(v));

        return view;
    }

}
