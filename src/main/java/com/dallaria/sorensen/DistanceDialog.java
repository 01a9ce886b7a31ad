package com.dallaria.sorensen;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Fragment for calculating the distance between two positions
 */
public class DistanceDialog extends DialogFragment {
	/**
	 * Set in onCreateView so the calculate handler can read the input fields later.
	 */
	View dialogView;
	/**
	 * Parse a decimal number
	 * @param	number		String value
	 * @return				Parsed value
	 * @throws CoordinateException 	Bad value
	 */
	private double parseDecimal(final String number) throws CoordinateException {
		// Initialise value
		double value = 0.0;
		// Get character
		int ch, offset = 0;
		// Process integer part
		while (offset < number.length()) {
			// Get character
			ch = number.charAt(offset);
			// Point?
			if (ch == '.') {
				// Move to next char
				offset++;
				// Loop, processing frac part
				double factor = 0.1;
				// The fraction is summed separately, each digit scaled by a shrinking factor:
				// "12.34" gives 12 + 0.3 + 0.04. An empty string or a bare "12." is accepted.
				double buffer = 0;
				while (offset < number.length()) {
					// Get character
					ch = number.charAt(offset);
					// Is it a digit?
					if ((ch < '0') || (ch > '9')) {
						// A second point or a sign inside the fraction lands here.
						throw new CoordinateException("Bad digit");
					} else {
						// Append digit
						buffer += factor * (ch - '0');
						factor *= 0.1;
					}
					offset++;
				}
				// Add fraction
				value += buffer;
				// Done
				break;
			} else if ((ch < '0') || (ch > '9')) {
				// Not a digit
				throw new CoordinateException("Bad digit");
			} else {
				// Update total
				value = (value * 10.0) + (ch - '0');
				// Next char
				offset++;
			}
		}
		// Return value
		return value;
	}
	/**
	 * Parse a number
	 * @param	number	String value
	 * @return			Parsed value
	 */
	private double parseInteger(final String number) throws CoordinateException {
		// Initialise value
		double value = 0.0;
		// Get character
		int ch;
		// An empty string yields 0; signs and points are rejected.
		for (int offset = 0; offset < number.length(); offset++) {
			// Get character
			ch = number.charAt(offset);
			// Is it a digit?
			if ((ch < '0') || (ch > '9')) {
				throw new CoordinateException("Bad digit");
			} else {
				// Update total
				value = (value * 10.0) + (ch - '0');
			}
		}
		// Return value
		return value;
	}

	/**
	 * Parse a coordinate string
	 * @param	arg			Coordinate text
	 * @param	longitude	true for longitude, false for latitude
	 * @return	Coordinate in radians
	 */
	private double parseCoordinate(final String arg, final boolean longitude) throws CoordinateException {
		// Check argument
		final String posn = arg.trim();
		// Expected form is a hemisphere letter, then degrees, optional minutes and optional
		// seconds, separated by spaces. Example: "N 60 30 36" gives 60.51 degrees, about 1.0561
		// rad.
		if (posn.length() == 0) {
			// Missing
			throw new CoordinateException("Missing input");
		} else {
			// Split into components
			final String[] split = posn.split(" +");
			// Check split
			if (split.length < 2) {
				// Missing one or more parts
				throw new CoordinateException("Missing item(s)");
			} else if (split[0].length() > 1) {
				// Bad sign char
				throw new CoordinateException("Bad sign character");
			} else {
				// Initialise
				double buffer;
				// Sign
				int sign = -1;
				// Get sign
				final char ch = split[0].charAt(0);
				// sign starts at -1, so S and W give negative values.
				if (!longitude) {

					// Decimal degrees ignore any later fields, and decimal minutes ignore seconds.
					if ((ch == 'N') || (ch == 'n')) {
						sign = 1;
					} else if ((ch == 'S') || (ch == 's')) {
						// Do nothing
					} else {
						// Bad sign char
						throw new CoordinateException("Bad latitude sign character");
					}
				} else {
					// Check sign
					if ((ch == 'E') || (ch == 'e')) {
						sign = 1;
					} else if ((ch == 'W') || (ch == 'w')) {
						// Do nothing
					} else {
						// Bad sign char
						throw new CoordinateException("Bad longitude sign character");
					}
				}
				// Get degrees
				if (split[1].contains(".")) {
					// Parse
					buffer = parseDecimal(split[1]);
				} else {
					// Parse
					buffer = parseInteger(split[1]);
					//Check if minutes is present
					if (2 < split.length) {
						//Check if minutes are decimal
						if (split[2].contains(".")) {
							//Get decimal minute and add to degrees
							buffer += parseDecimal(split[2]) / 60;
						} else {
							//Get integer minute and add to degrees
							buffer += parseInteger(split[2]) / 60;
							//Check if second is present
							if (3 < split.length) {
								//Add second converted to degrees
								buffer += parseDecimal(split[3]) / 3600;
							}
						}
					}
				}
				// Validate
				if (!longitude) {
					// Exactly 90 is rejected too; minutes and seconds are never range-checked.
					if (buffer >= 90.0) {
						// Bad latitude
						throw new CoordinateException("Latitude out of range");
					}
				} else {
					// Exactly 180 is rejected.
					if (buffer >= 180.0) {
						// Bad longitude
						throw new CoordinateException("Longitude out of range");
					}
				}
				// Convert to radians and update sign
				return sign * buffer * 0.0174532925199;
			}
		}
	}

	/**
	 * Coordinate exception
	 */
	private static class CoordinateException extends Exception {
		/**
		 * Error message
		 */
		String message;

		/**
		 * Constructor
		 * @param message	Error message
		 */
		CoordinateException(final String message) {
			// The text is kept in this field, not passed to Exception, so callers must use
			// getText() instead of getMessage().
			this.message = message;
		}

		public String getText() {
			return this.message;
		}
	}

	/**
	 * Calculate button clicked
	 */
	private void onCalculateClicked(final View view) {
		// Validate
		try {
			// Calculate distances
			final double distance = RouteFinder.vincentyDistance(
					parseCoordinate(((EditText) dialogView.findViewById(R.id.misc_calculate_dist_latitude1_input)).getText().toString(), false),
					parseCoordinate(((EditText) dialogView.findViewById(R.id.misc_calculate_dist_longitude1_input)).getText().toString(), true),
					parseCoordinate(((EditText) dialogView.findViewById(R.id.misc_calculate_dist_latitude2_input)).getText().toString(), false),
					parseCoordinate(((EditText) dialogView.findViewById(R.id.misc_calculate_dist_longitude2_input)).getText().toString(), true));
			// Format distance
			final String arg = String.format(Locale.US, "%.3f", distance);
			// Show distance
			final TextView distanceText = (TextView) dialogView.findViewById(R.id.misc_calculate_dist_distance_result);
			// Get decimal
			final int decimal = arg.lastIndexOf(".");
			// Check decimal position
			if (decimal > 3) {
				// Initial value
				int offset = 1 + ((decimal + 2) % 3);
				// Initialise
				String buffer = "" + arg.substring(0, offset);
				// Loop, adding separator
				while (offset <= (decimal - 3)) {
					// Add separator
					buffer += ",";
					// Next group of three
					buffer += arg.substring(offset, offset + 3);
					// Update offset
					offset += 3;
				}
				// Add rest of string
				buffer += arg.substring(offset);
				// Update distance
				distanceText.setText(buffer);
			} else {
				// Show distance
				distanceText.setText(arg);
			}
		} catch (final CoordinateException ex) {
			// Display exception
			Toast.makeText(this.getActivity().getApplicationContext(), ex.getText(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Quit button clicked
	 */
	private void onQuitClicked(final View view) {
		// Dismiss dialogue
		this.dismiss();
	}

	// Create new instance
	static DistanceDialog newInstance() {
		return new DistanceDialog();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Load view
		final View view = inflater.inflate(R.layout.misc_calculate_dist, container, false);
		// Complete
		this.getDialog().setTitle("Distance calculation");
		this.dialogView=view;
		final DistanceDialog dialog=this;
		// Capture buttons
		((Button) view.findViewById(R.id.misc_calculate_dist_button_calculate)).setOnClickListener(
				(buttonView) -> dialog.onCalculateClicked(buttonView));
		((Button) view.findViewById(R.id.misc_calculate_dist_button_quit)).setOnClickListener(
				(buttonView) -> dialog.onQuitClicked(buttonView));
		// Done
		return view;
	}

}
