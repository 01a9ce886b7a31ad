/*
 * Lets the user enter a route's name, start and end times, gate interval and gate count, then
 * writes them into a Route and passes it to a ResultCallback2. newInstance stores the callback and
 * route in static fields, making an empty Route when given null. A route with an empty name counts
 * as new, and its time and gate fields are left blank in the form. onCreateView fills and wires
 * the layout and keeps its root view for onOkClicked to read. Bad input shows a toast and leaves
 * the dialog open.
 */
package com.dallaria.sorensen;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;
import java.util.Objects;

public class RouteSetupDialog extends DialogFragment {
	
	/**
	 * These static fields are shared by every instance, so the latest newInstance call decides
	 * which route and callback an open dialog uses.
	 */
	private static ResultCallback2 listener;

	private View rootView;
	private static Route routeConfig;
	private static boolean isNewRoute;

	// Parse "h:mm" into minutes, or -1 if malformed
	private int parseTimeOfDay(String input) {
		// Reads digits, an optional ':', then digits; e.g. "7:05" gives 7*60 + 5 = 425. With no
		// colon the whole text counts as hours, so "7" gives 420 and empty text gives 0. A second
		// ':' or any other character gives -1, and so do hours above 23 or minutes above 59, as
		// soon as they are reached.
		int hh = 0;
		int mm = 0;
		boolean ss = false;
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (!ss) {
				if (c >= '0' && c <= '9') {
					hh = hh * 10 + (c - '0');
					if (hh > 23) return -1;
				} else if (c == ':') {
					ss = true;
				} else
					return -1;
			} else {
				if (c >= '0' && c <= '9') {
					mm = mm * 10 + (c - '0');
					if (mm > 59) return -1;
				} else
					return -1;
			}
		}
		return hh * 60 + mm;
	}

	private int parseInteger(String input) {
		// Accepts digits only; empty text gives 0, and a sign or any other character gives -1.
		int n = 0;
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (c >= '0' && c <= '9') {
				n = n * 10 + (c - '0');
			} else
				return -1;
		}
		return n;
	}

	private void onOkClicked(View v) {

		// Fields are checked in form order, and the first bad one stops the save before the route
		// is touched.
		String name = ((EditText)rootView.findViewById(R.id.route_setup_name_input)).getText().toString();
		if (name.length() == 0) {
			Toast.makeText(getActivity().getApplicationContext(), "Missing route name", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String cp = ((EditText)rootView.findViewById(R.id.route_setup_start_time_input)).getText().toString();
		int startMinutes = parseTimeOfDay(cp);
		if (startMinutes < 0) {
			Toast.makeText(getActivity().getApplicationContext(), "Bad start time", Toast.LENGTH_SHORT).show();
			return;
		}

		cp = ((EditText)rootView.findViewById(R.id.route_setup_end_time_input)).getText().toString();
		int endMinutes = parseTimeOfDay(cp);
		if (endMinutes < 0) {
			Toast.makeText(getActivity().getApplicationContext(), "Bad end time", Toast.LENGTH_SHORT).show();
			return;
		}

		cp = ((EditText)rootView.findViewById(R.id.route_setup_gate_interval_input)).getText().toString();
		int gateInterval = parseInteger(cp);
		if (gateInterval < 0) {
			Toast.makeText(getActivity().getApplicationContext(), "Bad gate interval", Toast.LENGTH_SHORT).show();
			return;
		}

		cp = ((EditText)rootView.findViewById(R.id.route_setup_gate_count_input)).getText().toString();
		int gateCount = parseInteger(cp);
		if (gateCount < 0) {
			Toast.makeText(getActivity().getApplicationContext(), "Bad gate count", Toast.LENGTH_SHORT).show();
			return;
		}

		// Edits the route given to newInstance in place. Start and end minutes go into startTime
		// and endTime, gate count into gateCount and interval into gateInterval. onCreateView
		// reads the same fields back, so both places must change together.
		Route rt = routeConfig;
		rt.name = name;
		rt.startTime = startMinutes;
		rt.endTime = endMinutes;
		rt.gateCount = gateCount;
		rt.gateInterval = gateInterval;
		// The callback gets the same Route object that newInstance received, now changed in place.
		if (listener != null)
			listener.onResult(rt);

		dismiss();
	}

	private void onCancelClicked(View v) {
		// Cancel closes the dialog without changing the route or calling the callback.
		getDialog().dismiss();
	}

	static RouteSetupDialog newInstance(ResultCallback2 listener, Route rt) {
		RouteSetupDialog newDialog = new RouteSetupDialog();
		RouteSetupDialog.listener = listener;
		if (rt == null) rt = new Route();
		routeConfig = rt;
		// The new-route flag is set once here, and onCreateView uses it to decide whether to
		// prefill the times and gates.
		isNewRoute = (routeConfig.name.length() == 0);
		return newDialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Window window = getDialog().getWindow();
		Objects.requireNonNull(window);
		// The title layout is applied here, after onCreateView has requested the custom-title
		// feature.
		window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.route_setup_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.route_setup, container, false);
		// A window feature must be requested before the dialog's content is set, so the request
		// happens here rather than in onActivityCreated.
		getDialog().requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		EditText oEditState = rootView.findViewById(R.id.route_setup_name_input);
		oEditState.setText(routeConfig.name);

		if (!isNewRoute) {
			// Stored minutes are shown as h:mm, e.g. 425 becomes "7:05", the form that
			// parseTimeOfDay reads back.
			String tstring = String.format(Locale.US,"%d:%02d", routeConfig.startTime / 60,
					routeConfig.startTime % 60);
			oEditState = rootView.findViewById(R.id.route_setup_start_time_input);
			oEditState.setText(tstring);

			tstring = String.format(Locale.US,"%d:%02d", routeConfig.endTime / 60,
					routeConfig.endTime % 60);
			oEditState = rootView.findViewById(R.id.route_setup_end_time_input);
			oEditState.setText(tstring);

			tstring = String.format(Locale.US,"%d", routeConfig.gateInterval);
			oEditState = rootView.findViewById(R.id.route_setup_gate_interval_input);
			oEditState.setText(tstring);

			tstring = String.format(Locale.US, "%d", routeConfig.gateCount);
			oEditState = rootView.findViewById(R.id.route_setup_gate_count_input);
			oEditState.setText(tstring);
		}

		Button okButton = rootView.findViewById(R.id.route_edit_name_button_ok);
		okButton.setOnClickListener(v -> onOkClicked(v));

		Button cancelButton = rootView.findViewById(R.id.route_edit_name_button_cancel);
		cancelButton.setOnClickListener(v -> onCancelClicked(v));

		// onOkClicked reads all its inputs from this stored view.
		this.rootView = rootView;
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Window window = Objects.requireNonNull(getDialog().getWindow());
		WindowManager.LayoutParams params = window.getAttributes();
		// The dialog is widened to the full width each time it resumes.
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER_HORIZONTAL;
		getDialog().getWindow().setAttributes(params);
	}

}
