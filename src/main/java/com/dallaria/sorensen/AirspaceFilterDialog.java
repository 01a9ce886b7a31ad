/*
 * Edits an airspace filter and hands the result to a listener. newInstance stores the current
 * Counters, a centre index and the listener in static fields, so it must run before the view is
 * created, and the last call wins for every instance. onCreateView copies the stored filter into
 * the input boxes through populateFields. OK and Set then call buildFilter, which parses the boxes
 * into a fresh Counters and passes it to the listener. A validation error comes back as a string
 * that is shown in a toast while the dialog stays open.
 */
package com.dallaria.sorensen;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Locale;

public class AirspaceFilterDialog extends DialogFragment {
    /**
     * These are static, so they are shared by all instances and overwritten by each newInstance
     * call.
     */
    private static AirspaceFilterListener listener;
    private static Counters filter;
    private static int centreIndex;

    /**
     * Assigned in onCreateView; buildFilter reads every input through it, so button clicks only
     * work after the view exists.
     */
    private View rootView;

    /**
     * Returns null on success and the first error message otherwise. Empty boxes are skipped; a
     * non-empty box that fails to parse aborts at once. The mode is chosen after parsing: all four
     * corners give box mode; otherwise a checked centre toggle plus a radius gives a circle around
     * the selected airspace; otherwise max lat/lon with a radius and no min values gives a circle
     * around that point. Any other combination returns "Missing position(s)".
     */
    private String buildFilter(boolean closeOnSuccess) {
        Counters count = new Counters();
        double decimal;
        EditText box;
        ToggleButton centreRadiusToggle;
        String data;
        boolean maxLat = false, maxLon = false, minLat = false, minLon = false, radius = false, alMax = false, maxNodes = false;

        centreRadiusToggle = (ToggleButton) rootView.findViewById(R.id.airspace_filter_use_ctr_centre);
        // This check runs before any parsing, so a checked toggle with a negative index fails even
        // when the box corners are filled in.
        if (centreRadiusToggle.isChecked() && centreIndex < 0) return "No airspace selected for radius centre";

        box = (EditText) rootView.findViewById(R.id.airspace_filter_max_lat_input);
        data = box.getText().toString().trim();
        if (data.length() > 0) {
            try {
                decimal = ParseUtil.parseCoordinate(data, false);
                maxLat = true;
                count.maxLat = decimal;
            } catch (NumberFormatException nfex) {
                return "Bad max. latitude input";
            }
        }

        box = (EditText) rootView.findViewById(R.id.airspace_filter_max_lon_input);
        data = box.getText().toString().trim();
        if (data.length() > 0) {
            try {
                decimal = ParseUtil.parseCoordinate(data, true);
                maxLon = true;
                count.maxLon = decimal;
            } catch (NumberFormatException nfex) {
                return "Bad max. longitude input";
            }
        }

        box = (EditText) rootView.findViewById(R.id.airspace_filter_min_lat_input);
        data = box.getText().toString().trim();
        if (data.length() > 0) {
            try {
                decimal = ParseUtil.parseCoordinate(data, false);
                minLat = true;
                count.minLat = decimal;
            } catch (NumberFormatException nfex) {
                return "Bad min. latitude input";
            }
        }

        box = (EditText) rootView.findViewById(R.id.airspace_filter_min_lon_input);
        data = box.getText().toString().trim();
        if (data.length() > 0) {
            try {
                decimal = ParseUtil.parseCoordinate(data, true);
                minLon = true;
                count.minLon = decimal;
            } catch (NumberFormatException nfex) {
                return "Bad min. longitude input";
            }
        }

        box = (EditText) rootView.findViewById(R.id.airspace_filter_radius_input);
        data = box.getText().toString().trim();
        if (data.length() > 0) {
            try {
                // The entered radius is stored multiplied by 1000; populateFields multiplies by
                // 0.001 again, so an input of "2.5" is stored as 2500 and shown back as "2.50".
                decimal = ParseUtil.parseUnsignedDecimal(data) * 1000.0;
                radius = true;
                count.radius = decimal;
            } catch (NumberFormatException nfex) {
                return "Bad radius input";
            }
        }

        box = (EditText) rootView.findViewById(R.id.airspace_filter_max_al_input);
        data = box.getText().toString().trim();
        if (data.length() > 0) {
            try {
                count.maxAltitude = ParseUtil.parseUnsignedInt(data);
                alMax = true;
            } catch (NumberFormatException nfex) {
                return "Bad max. AL input";
            }
        }

        box = (EditText) rootView.findViewById(R.id.airspace_filter_max_nodes_input);
        data = box.getText().toString().trim();
        if (data.length() > 0) {
            try {
                // Rounds half up to a whole number: "12.5" gives 13 and "12.4" gives 12.
                count.maxNodes = (int) Math.floor(ParseUtil.parseUnsignedDecimal(data) + 0.5);
                maxNodes = true;
            } catch (NumberFormatException nfex) {
                return "Bad max. nodes input";
            }
        }

        // When all four corners are present, box mode wins even if the centre toggle is checked.
        // Reversed bounds are swapped, so a max lat of 40 with a min lat of 45 becomes min 40 and
        // max 45.
        if (maxLat && maxLon && minLat && minLon) {
            if (count.maxLat < count.minLat) {
                double temp = count.maxLat;
                count.maxLat = count.minLat;
                count.minLat = temp;
            }
            if (count.maxLon < count.minLon) {
                double temp = count.maxLon;
                count.maxLon = count.minLon;
                count.minLon = temp;
            }
            count.boxMode = true;
            count.circleMode = false;
            count.centreRadius = false;
        } else {
            if (centreRadiusToggle.isChecked() && radius) {
                count.boxMode = false;
                count.circleMode = true;
                count.centreRadius = true;
                count.centreIndex = centreIndex;
            } else {
                // In this branch the max lat/lon boxes act as the circle's centre point.
                if (maxLat && maxLon && !minLat && !minLon && radius) {
                    count.boxMode = false;
                    count.circleMode = true;
                    count.centreRadius = false;
                } else {
                    return "Missing position(s)";
                }
            }
        }

        // These flags record whether the optional limits were entered, so the listener can tell an
        // unset limit from a zero value.
        count.maxAltitudeSet = alMax;
        count.maxNodesSet = maxNodes;
        // With no listener the result is dropped, yet null is still returned, so the caller
        // dismisses the dialog as if it had succeeded.
        if (listener != null) {
            listener.onFilterFinished(count, closeOnSuccess);
        }

        return null;
    }


    /**
     * Requires the static filter to be set, because it is dereferenced without a check. In circle
     * mode with a fixed centre, the centre goes back into the max lat/lon boxes, the same fields
     * buildFilter reads it from. Max altitude is rounded half up before display.
     */
    private void populateFields(View view) {
        EditText box;
        ToggleButton centreRadiusToggle;

        if (filter.boxMode) {
            box = (EditText) view.findViewById(R.id.airspace_filter_max_lat_input);
            box.setText(formatCoordinate(filter.maxLat, false));
            box = (EditText) view.findViewById(R.id.airspace_filter_min_lat_input);
            box.setText(formatCoordinate(filter.minLat, false));
            box = (EditText) view.findViewById(R.id.airspace_filter_max_lon_input);
            box.setText(formatCoordinate(filter.maxLon, true));
            box = (EditText) view.findViewById(R.id.airspace_filter_min_lon_input);
            box.setText(formatCoordinate(filter.minLon, true));
        }

        if (filter.circleMode) {
            centreRadiusToggle = (ToggleButton) view.findViewById(R.id.airspace_filter_use_ctr_centre);
            if (filter.centreRadius) {
                centreRadiusToggle.setChecked(true);
            } else {
                centreRadiusToggle.setChecked(false);
                box = (EditText) view.findViewById(R.id.airspace_filter_max_lat_input);
                box.setText(formatCoordinate(filter.maxLat, false));
                box = (EditText) view.findViewById(R.id.airspace_filter_max_lon_input);
                box.setText(formatCoordinate(filter.maxLon, true));
            }
            box = (EditText) view.findViewById(R.id.airspace_filter_radius_input);
            box.setText(String.format(Locale.US, "%.2f", filter.radius * 0.001));
        }

        if (filter.maxAltitudeSet) {
            box = (EditText) view.findViewById(R.id.airspace_filter_max_al_input);
            box.setText(String.format(Locale.US, "%d", (int) Math.floor(filter.maxAltitude + 0.5)));
        }

        if (filter.maxNodesSet) {
            box = (EditText) view.findViewById(R.id.airspace_filter_max_nodes_input);
            box.setText(String.format(Locale.US, "%d", filter.maxNodes));
        }
    }


    /**
     * Converts to whole arc seconds and splits them into degrees, minutes and seconds. For
     * example, 0.01 becomes 2062.648, rounded to 2063, which prints as "N 0 34 23"; a negative
     * longitude of the same size prints as "W 0 34 23".
     */
    private String formatCoordinate(double value, boolean longitude) {
        char[] hemispheres = { 'N', 'S', 'E', 'W' }; // latitude uses 0/1, longitude 2/3; negative values take the odd index
        int arcs, hsign, degrees, minutes, seconds;

        if (value < 0.0) {
            hsign = 1;
            if (longitude) {
                hsign += 2;
            }
            value = -value;
        } else {
            hsign = 0;
            if (longitude) {
                hsign += 2;
            }
        }

        // radians to arc seconds
        arcs = (int) Math.floor(value * 206264.8062471 + 0.5);
        degrees = arcs / 3600;
        minutes = (arcs / 60) % 60;
        seconds = arcs % 60;

        return String.format(Locale.US, "%c %d %02d %02d", hemispheres[hsign], degrees, minutes, seconds);
    }


    /**
     * OK and Set differ only in the closeOnSuccess flag passed through buildFilter to the
     * listener. Both dismiss on success and both keep the dialog open and show a toast on error.
     */
    private void onOkClicked(View view) {
        String result = buildFilter(true);
        if (result != null) {
            Toast.makeText(getActivity().getApplicationContext(), result, Toast.LENGTH_SHORT).show();
        } else {
            dismiss();
        }
    }


    private void onSetClicked(View view) {
        String result = buildFilter(false);
        if (result != null) {
            Toast.makeText(getActivity().getApplicationContext(), result, Toast.LENGTH_SHORT).show();
        } else {
            dismiss();
        }
    }


    private void onCancelClicked(View view) {
        dismiss();
    }


    /**
     * The filter, index and listener go into static fields rather than fragment arguments, so they
     * are not restored if the system re-creates the fragment.
     */
    static AirspaceFilterDialog newInstance(Counters filterCounters, int index, AirspaceFilterListener filterListener) {
        AirspaceFilterDialog dialog = new AirspaceFilterDialog();

        filter = filterCounters;
        centreIndex = index;
        listener = filterListener;
        return dialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.airspace_filter, container, false);

        getDialog().setTitle("Airspace filter");
        // populateFields receives the freshly inflated view, since rootView is only assigned
        // afterwards.
        populateFields(view);

        rootView = view;
        Button btn;
        btn = (Button) view.findViewById(R.id.airspace_filter_button_ok);
        btn.setOnClickListener((viewElement) -> onOkClicked(viewElement));
        btn = (Button) view.findViewById(R.id.airspace_filter_button_set);
        btn.setOnClickListener((viewElement) -> onSetClicked(viewElement));
        btn = (Button) view.findViewById(R.id.airspace_filter_button_cancel);
        btn.setOnClickListener((viewElement) -> onCancelClicked(viewElement));

        return view;
    }
}
