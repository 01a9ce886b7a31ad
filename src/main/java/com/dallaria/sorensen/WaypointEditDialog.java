/*
 * Edits or inserts one route point in a shared Route, letting the user type coordinates, height
 * and shape value or copy them from a waypoint library entry chosen in a spinner. newInstance
 * stores the route, library, target index and add/edit flag in static fields. onCreateView fills
 * the form from the existing point or from the first library entry. onOkClicked parses the text
 * fields with ParseUtil into a new RoutePoint, writes it back into the route and notifies the
 * listener. showWaypoint turns radian coordinates into hemisphere, degrees and decimal-minutes
 * text for the form.
 */
package com.dallaria.sorensen;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

// The class for the dialog used to edit a single waypoint

public class WaypointEditDialog extends DialogFragment {

    // The edit waypoint layout:
    private View rootView = null;

    /**
     * Set only by newInstance and shared by all instances; index is the point being edited, or,
     * when isNew is true, the point after which the new one is inserted.
     */
    private static EditListener listener = null;
    private static Route route = null;
    private static TransferState waypointLibrary = null;
    private static int index;
    private static boolean isNew = false;

    /**
     * False until the waypoint spinner's first selection callback has run; that first callback is
     * ignored, so the values filled in by onCreateView are not replaced by a library entry.
     */
    private boolean spinnerReady;

    /**
     * Fields rather than locals because onOkClicked reads their positions when OK is pressed.
     */
    private Spinner modeSpinner;

    private Spinner turnpointTypeSpinner;

    /**
     * Builds a fresh RoutePoint from the fields and stores it in the route. A field that fails to
     * parse shows a toast and leaves the dialog open without storing anything.
     */
    private void onOkClicked(View v) {
        RoutePoint waypoint = new RoutePoint();
        // The id field holds the point's name and the name field its description, matching how
        // showWaypoint fills them.
        waypoint.name = ((EditText) rootView.findViewById(R.id.route_wpt_edit_wpt_id_input)).getText().toString();
        waypoint.description = ((EditText) rootView.findViewById(R.id.route_wpt_edit_wpt_name_input)).getText().toString();
        try {
            waypoint.latitude = ParseUtil.parseCoordinate(((EditText) rootView.findViewById(R.id.route_wpt_edit_latitude_input)).getText().toString(), false);
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity().getApplicationContext(), "Bad latitude", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            waypoint.longitude = ParseUtil.parseCoordinate(((EditText) rootView.findViewById(R.id.route_wpt_edit_longitude_input)).getText().toString(), true);
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity().getApplicationContext(), "Bad longitude", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            waypoint.altitude = ParseUtil.parseUnsignedInt(((EditText) rootView.findViewById(R.id.route_wpt_edit_height_input)).getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity().getApplicationContext(), "Bad height", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            waypoint.radius = ParseUtil.parseUnsignedInt(((EditText) rootView.findViewById(R.id.route_wpt_edit_shape_input)).getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity().getApplicationContext(), "Bad shape value", Toast.LENGTH_SHORT).show();
            return;
        }
        // Spinner positions are stored as they are, so role and mode are indices into
        // RouteFragment.typeNames and entryExitModes, and reordering those arrays changes the
        // meaning of saved values.
        waypoint.role = turnpointTypeSpinner.getSelectedItemPosition();
        waypoint.mode = modeSpinner.getSelectedItemPosition();
        if (isNew) {
            // An empty route ignores index and puts the point at position 0; otherwise the point
            // goes right after index, so index 2 in a five-point route puts it at position 3 and
            // shifts the later points down by one.
            if (route.waypoints.size() == 0) {
                route.waypoints.add(waypoint);
            } else {
                route.waypoints.add(index + 1, waypoint);
            }
        } else {
            // Editing replaces the object at index instead of changing the old one in place.
            route.waypoints.set(index, waypoint);
        }
        if (listener != null) {
            // The listener is told whether a point was added or replaced.
            listener.onToggle(isNew);
        }
        dismiss();
    }

    /**
     * Use instead of the constructor; the fragment carries no arguments, and all its inputs live
     * in the static fields set here.
     */
    static WaypointEditDialog newInstance(EditListener applyListener, Route specification, TransferState library, int editIndex, boolean addOrEdit) {
        WaypointEditDialog f = new WaypointEditDialog();

        listener = applyListener;
        route = specification;
        waypointLibrary = library;
        index = editIndex;
        isNew = addOrEdit;
        return f;
    }

    /**
     * Fills the id, name, latitude, longitude and height fields; the shape field is left as it is.
     */
    void showWaypoint(View edit, String waypointId, String waypointName, double latitude, double longitude, int height) {
        ((TextView) edit.findViewById(R.id.route_wpt_edit_wpt_id_input)).
                setText(waypointId);
        ((TextView) edit.findViewById(R.id.route_wpt_edit_wpt_name_input)).
                setText(waypointName);

        // Radians to thousandths of an arc minute:
        int latitudeMinutes = (int) Math.floor(
                (latitude < 0 ?
                        (0.5 - latitude * 3.437746770785E06) :
                        ((latitude * 3.437746770785E06) + 0.5)));
        // The factor is 180/π·60·1000, the magnitude is rounded half up and the sign becomes the
        // hemisphere letter. For example, 1.0 rad gives 3437747, which splits into 57 degrees, 17
        // minutes and 747 thousandths, "N 57 17.747"; -1.0 gives "S 57 17.747".
        String latitudeText = String.format(Locale.US, "%c %d %02d.%03d",
                latitude < 0 ? 'S' : 'N', latitudeMinutes / (60 * 1000),
                (latitudeMinutes % (60 * 1000)) / 1000,
                latitudeMinutes % 1000);
        ((TextView) edit.findViewById(R.id.route_wpt_edit_latitude_input)).
                setText(latitudeText);
        // Same conversion for longitude, with W for negative values and E otherwise.
        int longitudeMinutes = (int) Math.floor(
                (longitude < 0 ?
                        (0.5 - longitude * 3.437746770785E06) :
                        ((longitude * 3.437746770785E06) + 0.5)));
        String longitudeText = String.format(Locale.US, "%c %d %02d.%03d",
                longitude < 0 ? 'W' : 'E', longitudeMinutes / (60 * 1000),
                (longitudeMinutes % (60 * 1000)) / 1000,
                longitudeMinutes % 1000);
        ((TextView) edit.findViewById(R.id.route_wpt_edit_longitude_input)).
                setText(longitudeText);
        String heightText = String.format(Locale.US, "%d",
                height);
        ((TextView) edit.findViewById(R.id.route_wpt_edit_height_input)).
                setText(heightText);
    }

    /**
     * Supplies the custom title layout once the window exists; the feature itself is requested
     * earlier in onCreateView. requireNonNull throws if the dialog has no window.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        Objects.requireNonNull(window);
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.route_edit_wpt_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reset on every creation so the new spinner's first selection callback is skipped again.
        spinnerReady = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_wpt_edit, container, false);

        // The custom title feature is requested here, before the content is set up, and
        // onActivityCreated later provides its layout.
        getDialog().requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        Spinner waypointSpinner = (Spinner) view.findViewById(R.id.route_wpt_edit_wpt_spinner);
        turnpointTypeSpinner = (Spinner) view.findViewById(R.id.route_wpt_edit_turnpoint_type_spinner);
        modeSpinner = (Spinner) view.findViewById(R.id.route_wpt_edit_mode_spinner);

        // With an empty library the waypoint spinner gets no adapter and no listener, so values
        // can only be typed in.
        int elementCount = waypointLibrary.entries.size();
        if (elementCount != 0) {
            // Parallel arrays: index i in both refers to library entry i, which is also the
            // spinner position the listener looks up.
            String[] ids = new String[elementCount];
            String[] names = new String[elementCount];

            for (int i = 0; i < elementCount; i++) {
                Waypoint waypoint = waypointLibrary.entries.get(i);
                ids[i] = waypoint.name;
                names[i] = waypoint.description;
            }
            WaypointSpinnerAdapter spinnerAdapter = new WaypointSpinnerAdapter(getActivity().getApplicationContext(), ids, names);
            waypointSpinner.setAdapter(spinnerAdapter);
            waypointSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                           long id) {
                    // Skips the spinner's first selection callback; every later pick copies that
                    // entry's name, description, coordinates and elevation into the form,
                    // overwriting typed values.
                    if (spinnerReady) {
                        Waypoint nearbyPoint = waypointLibrary.entries.get(position);
                        showWaypoint(rootView, nearbyPoint.name, nearbyPoint.description,
                                nearbyPoint.latitude, nearbyPoint.longitude, nearbyPoint.elevation);
                    }
                    spinnerReady = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        ArrayList<String> shapes = new ArrayList<>();
        // Shape spinner positions match indexes into RouteFragment.typeNames.
        Collections.addAll(shapes, RouteFragment.typeNames);
        ArrayAdapter<String> shapeDataAdapter = new ArrayAdapter<>(
                getActivity().getApplicationContext(), R.layout.route_item_shape_spinner,
                shapes);
        turnpointTypeSpinner.setAdapter(shapeDataAdapter);

        ArrayList<String> entryModes = new ArrayList<>();
        Collections.addAll(entryModes, RouteFragment.entryExitModes);
        ArrayAdapter<String> modeDataAdapter = new ArrayAdapter<>(
                getActivity().getApplicationContext(), R.layout.route_item_mode_spinner,
                entryModes);
        modeSpinner.setAdapter(modeDataAdapter);

        if (!isNew) {
            RoutePoint editWaypoint = route.waypoints.get(index);
            showWaypoint(view, editWaypoint.name, editWaypoint.description,
                    editWaypoint.latitude, editWaypoint.longitude,
                    editWaypoint.altitude);
            if (elementCount != 0) {
                // Selects the first library entry whose name and description both match the point;
                // with no match the spinner stays at position 0, and because the first callback is
                // skipped the fields keep the point's own values.
                for (int i = 0; i < waypointLibrary.entries.size(); i++) {
                    if (editWaypoint.name.equals(waypointLibrary.entries.get(i).name) &&
                            editWaypoint.description.equals(waypointLibrary.entries.get(i).description)) {
                        waypointSpinner.setSelection(i);
                        break;
                    }
                }
            }
            // Selects the stored mode only when it is a valid index into entryExitModes; an
            // out-of-range value leaves the spinner at its first item, which OK would then save.
            for (int i = 0; i < RouteFragment.entryExitModes.length; i++) {
                if (i == route.waypoints.get(index).mode) {
                    modeSpinner.setSelection(i);
                    break;
                }
            }
            // Same rule for the role and typeNames.
            for (int i = 0; i < RouteFragment.typeNames.length; i++) {
                if (i == route.waypoints.get(index).role) {
                    turnpointTypeSpinner.setSelection(i);
                    break;
                }
            }
            // The radius is shown as a plain integer in the shape field.
            String shapeText = String.format(Locale.US, "%d",
                    editWaypoint.radius);
            ((EditText) view.findViewById(R.id.route_wpt_edit_shape_input))
                    .setText(shapeText);
        } else {
            Waypoint editWaypoint;
            if (elementCount != 0) {
                // A new point starts from the first library entry, or from a default Waypoint when
                // the library is empty.
                waypointSpinner.setSelection(0);
                editWaypoint = waypointLibrary.entries.get(0);
            } else {
                editWaypoint = new Waypoint();
            }
            showWaypoint(view, editWaypoint.name, editWaypoint.description,
                    editWaypoint.latitude, editWaypoint.longitude,
                    editWaypoint.elevation);
            // Both spinners start at their first item for a new point.
            modeSpinner.setSelection(0);
            turnpointTypeSpinner.setSelection(0);
            ((EditText) view.findViewById(R.id.route_wpt_edit_shape_input)).setText(getString(R.string.route_edit_default_shape_value));
        }
        // Setup button callbacks:
        ((Button) view.findViewById(R.id.route_wpt_edit_button_ok)).
                setOnClickListener(v -> onOkClicked(v));
        // Assigned only here; the OK handler and the selection listener look up widgets through it
        // once the view is shown.
        rootView = view;
        return view;
    }

    /**
     * Spinner adapter over parallel id and name arrays; the two must be the same length, since
     * getCount uses ids alone and getView indexes both.
     */
    public static class WaypointSpinnerAdapter extends BaseAdapter {
        LayoutInflater inflater;
        String[] ids;
        String[] names;

        private WaypointSpinnerAdapter(Context context, String[] idArray, String[] nameArray) {
            ids = idArray;
            names = nameArray;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return ids.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than a waypoint; entries are looked up in the
            // library by position instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses convertView when one is given and keeps its two TextViews in a ViewHolder
            // tag, so findViewById runs only when a row is first inflated. Dropdown rows come
            // through here too, because getDropDownView is not overridden.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.route_item_wpt_spinner,
                        parent, false);
                holder = new ViewHolder();
                holder.idText = (TextView) convertView
                        .findViewById(R.id.route_item_wpt_id_spin_text);
                holder.nameText = (TextView) convertView
                        .findViewById(R.id.route_item_wpt_name_spin_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.idText.setText(ids[position]);
            holder.nameText.setText(names[position]);
            return convertView;
        }

        /**
         * Caches the id and name TextViews of one inflated row.
         */
        static class ViewHolder {
            TextView idText;
            TextView nameText;
        }
    }
}
