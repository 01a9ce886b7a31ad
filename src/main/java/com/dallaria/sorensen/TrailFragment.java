package com.dallaria.sorensen;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Fragment listing the track log points and allowing them to be trimmed */
public class TrailFragment extends ListFragment {
	
	/** Constants used in the edit trail scenario */
	public static final CharSequence[] TRACKLOG_OPERATIONS = {
		"Disable from mark", "Enable from mark", "Enable all"
	};
	
	/** Constants used to trim the trail in different ways */
	public static final CharSequence[] TRAIL_ACTIONS = {
		"Trim start", "Trim stop", "Trim start and stop", 
		"Do vario filtering", "Restore disabled points", "Commit changes"
	};
	
	/** Metric labels for list columns */
	public static final CharSequence[] METRIC_LABELS = {
		"Speed (km/h, 10s)", "Vario, GPS alt. (m/s, 10s)", "Vario, baro alt. (m/s, 10s)",
		"Peak vario, GPS alt. (m/s)", "Peak vario, baro alt. (m/s)"
	};
	
	/** Imperial labels for list columns */
	public static final CharSequence[] IMPERIAL_LABELS = {
		"Speed (mph, 10s)", "Vario, GPS alt. (f/s, 10s)", "Vario, baro alt. (f/s, 10s)",
		"Peak vario, GPS alt. (f/s)", "Peak vario, baro alt. (f/s)"
	};
	
	/** Labels for list type dialog */
	public static final CharSequence[] LIST_MODE_LABELS = {
		"Show speed (last 10s)", "Show vario, GPS alt. (last 10s)", 
		"Show vario, baro alt. (last 10s)", "Show peak vario, GPS alt.", 
		"Show peak vario, baro alt."
	};
	
	/**
	 * These three fields are static, so every instance of this fragment shares them. onCreate and
	 * onStart overwrite them.
	 */
	private static FragmentManager fragmentManager;
	
	private static GpsDump activity;
	
	private static BaseAdapter adapter;
	
	private TextView dateView;
	
	private TextView columnsView;
	
	private TextView statusView;
	
	ListView listView;
	
	private String dateText;
	
	private String statusText;
	
	private Boolean imperialUnits;
	
	/**
	 * In tl.markers, a Fix's satelliteCount is used as the disabled flag: 0 means enabled and any
	 * other value means disabled. Every calculation, count and row colour in this class reads it
	 * that way, and disabling always writes 1.
	 */
	private TrackLog tl;
	
	TimeZone tZone;
	
	Calendar cal;
	
	/**
	 * Index of the first row marked by a click, or -1 when no row is marked. The marked row is
	 * drawn green.
	 */
	int pending;
	
	long lastClickTime;
	
	int listMode;
	
	DisplayOptions trimSettings;
	
	/**
	 * Applies variometer filtering to the track log. Gets the
	 * variometer threshold from the preferences.
	 */
	private void doVarioFilter() {
		/* Get the variometer threshold from the settings dialog */
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(
						activity.getBaseContext());
		double min;
		try {
			// parseInt accepts only whole numbers. A value such as "1.5", or any other unparsable
			// text, counts as 0 and turns filtering off.
			min = Integer.parseInt(prefs.getString("varioFilter", "0").trim());
		}
		catch (final NumberFormatException e) {
			min = 0;
		}
		if (min < 0) {
			min = 0;
		}
		
		/* If the variometer filter is set to 0, return immediately */
		final int size = tl.markers.size();
		// Returns without touching the status text when nothing is filtered.
		if ((size < 2) || (min == 0)) {
			return;
		}
		
		/* Search for tracklog points to discard */
		for (int idx = 0; idx < size - 1; ++idx) {
			/* Only enabled points are used as reference */
			final Fix firstFix = tl.markers.get(idx);
			if (firstFix.satelliteCount != 0) {
				continue;
			}
			
			/* Check subsequent points for validity */
			for (int pos = idx + 1; pos < size; pos = idx) {
				/* The outer search goes on from the point that ends this search */
				idx = pos + 1;
				final Fix nextFix = tl.markers.get(pos);
				
				/* If this point is disabled, keep looking */
				if (nextFix.satelliteCount != 0) {
					continue;
				}
				
				/* If this fix has the same timestamp, keep looking */
				if (nextFix.timestamp == firstFix.timestamp) {
					continue;
				}
				
				/* Stop at the first point with a vario below the threshold */
				if ((Math.abs((double)(nextFix.altitude - firstFix.altitude) * 1000.0 /
						(double)(nextFix.timestamp - firstFix.timestamp))) < min) {
					idx = pos - 1;
					break;
				}
				
				/* Otherwise, disable the point and keep looking */
				nextFix.satelliteCount = 1;
				tl.markers.set(pos, nextFix);
			}
		}
		
		/* Count the number of points that have been disabled */
		int count = 0;
		for (int idx = 0; idx < size; ++idx) {
			final Fix myFix = tl.markers.get(idx);
			if (myFix.satelliteCount != 0) {
				++count;
			}
		}
		
		/* Update the statistics text */
		statusText = String.format(Locale.US, "%d points, %d disabled",
				size, count);
		statusView.setText(statusText);
	}
	
	/**
	 * Gets the current variometer value for the log entry with
	 * the specified index.
	 * 
	 * @param index The index of the log entry for which vario
	 *   should be retrieved
	 * @param baro Whether GPS or barometric height should be used
	 *   for the calculations
	 * @return The variometer value in meters per second
	 */
	private double getVario(int index, boolean baro) {
		/* Return immediately if the first entry is selected */
		if (index == 0) {
			return(0.0);
		}
		
		/* Retrieve the fix, and return if it is invalid */
		int idx = index - 1;
		final Fix firstFix = tl.markers.get(index);
		if (firstFix.satelliteCount != 0) {
			return(0.0);
		}
		
		/* Find a valid fix with a different timestamp */
		while (idx >= 0) {
			/* Retrieve the fix, and skip it if it is invalid */
			final Fix nextFix = tl.markers.get(idx--);
			if (nextFix.satelliteCount != 0) {
				continue;
			}
			
			/* Keep looking if this fix has the same timestamp */
			if (nextFix.timestamp != firstFix.timestamp) {
				/* Calculate the height difference */
				int diff = 0;
				// With baro set, the pressure field is used as the height.
				if (baro) {
					diff = (firstFix.pressure - nextFix.pressure);
				}
				else {
					diff = (firstFix.altitude - nextFix.altitude);
				}
				final double vario = (double)diff * 1000.0 /
						(double)(firstFix.timestamp - nextFix.timestamp);
				return(vario);
			}
		}
		/* No matching tracklog point was found */
		return(0.0);
	}
	
	
	/**
	 * Gets the average speed for the log entry with
	 * the specified index. Takes into account both 
	 * current and previous log entries.
	 * 
	 * @param idx The index of the log entry for which 
	 *   speed should be retrieved
	 * @param delta The time interval that should be taken into
	 *   account for the speed
	 * @return The average speed in meters per second
	 */
	private double getAverageSpeed(int idx, long delta) {
		/* Return immediately if the first entry is selected */
		if (idx == 0) {
			return(0.0);
		}
		
		/* Retrieve the fix, and return if it is invalid */
		int pos = idx - 1;
		final Fix firstFix = tl.markers.get(idx);
		if (firstFix.satelliteCount != 0) {
			return(0.0);
		}
		/* Distance accumulator */
		double distanceSum = 0.0;
		
		/* Time accumulator */
		long total = 0;
		
		/* Set previous coordinates equal to those of current fix */
		double nLat = firstFix.latitude;
		double nLong = firstFix.longitude;
		long nextTime = firstFix.timestamp;

		/* Keep iterating over previous fixes */
		while (pos >= 0) {
			/* Retrieve the fix and skip it if it is invalid */
			final Fix nextFix = tl.markers.get(pos--);
			if (nextFix.satelliteCount != 0) {
				continue;
			}
			
			/* Get the latitude, longitude and timestamp for
			 * the current log point */
			final double myLat = nextFix.latitude;
			final double myLong = nextFix.longitude;
			final long myTime = nextFix.timestamp;
			
			/* Calculate the distance between this log point
			 * and the next one */
			final double segmentDistance = RouteFinder.vincentyDistance(
					nLat, nLong, myLat, myLong);
			
			/* Get the time difference between these points */
			final long difference = nextTime - myTime;
			
			/* If we have found a large enough time interval,
			 * add a fraction of the distance corresponding to the
			 * difference required to reach the specified
			 * interval, and then stop looking. */
			if (difference != 0 && difference + total >= delta) {
				// Only the share of the last segment that fits within delta is added. Example:
				// with total 8000 ms, a 4000 ms segment covering 20 adds (10000 - 8000) * 20 /
				// 4000 = 10, and total becomes exactly delta.
				distanceSum += (delta - total) * segmentDistance / difference;
				total = delta;
				break;
			}
			else {
				/* Otherwise, add the distance and difference and
				 * keep looking. */
				total += difference;
				// Segments with equal timestamps also land here: their distance counts but adds no
				// time.
				distanceSum += segmentDistance;
				
				/* Update previous fixes */
				nLat = myLat;
				nLong = myLong;
				nextTime = myTime;
			}
		}
		// If there is no earlier enabled fix, or only fixes with equal timestamps, total stays 0,
		// and returning here avoids a division by zero. With less than delta of history, the
		// average covers only the time found.
		if (total == 0) {
			return(0.0);
		}
		// Multiplying by 1000 converts the millisecond total to a per-second rate.
		return(distanceSum * 1000.0 / (double)total);
	}
	
	/**
	 * Gets the current variometer value for the log entry with
	 * the specified index. Takes into account the last 10
	 * seconds before this log entry.
	 * 
	 * @param idx The index of the log entry for which vario
	 *   should be retrieved
	 * @param baro Whether GPS or barometric height should be used
	 *   for the calculations
	 * @return The variometer value in meters per second
	 */
	private double getRecentVario(int idx, boolean baro) {
		/* Return immediately if the first entry is selected */
		if (idx <= 0) {
			return(0.0);
		}
		
		/* Retrieve the fix, and return if it is invalid */
		int pos = idx - 1;
		final Fix firstFix = tl.markers.get(idx);
		if (firstFix.satelliteCount != 0) {
			return(0.0);
		}
		
		/* Get the height and timestamp for the current
		 * tracklog entry */
		int height = 0;
		if (baro) {
			height = firstFix.pressure;
		}
		else {
			height = firstFix.altitude;
		}
		final long timestamp = firstFix.timestamp;
		
		/* Set the current height and timestamp to be
		 * equal to the current tracklog entry */
		int curHeight = height;
		long curTime = timestamp;
		while (pos >= 0) {
			/* Retrieve the fix and skip it if it is invalid */
			final Fix nextFix = tl.markers.get(pos--);
			if (nextFix.satelliteCount != 0) {
				continue;
			}
			
			/* We need an entry with a different time stamp */
			if (nextFix.timestamp == curTime) {
				continue;
			}
			
			/* We need to compare a barometric height with
			 * another barometric height */
			int altitude = 0;
			if (baro) {
				altitude = nextFix.pressure;
			}
			else {
				altitude = nextFix.altitude;
			}
			
			/* Get the time difference between this entry
			 * and the original tracklog entry */
			final long timeDiff = timestamp - nextFix.timestamp;
			
			/* If we have reached an entry that is at least
			 * 10 seconds older than the tracklog entry,
			 * perform the calculation and stop looking */
			if (timeDiff >= 10000) {
				/* Get the height difference. We want to
				 * adjust the second measurement to the
				 * first one. */
				final double heightDiff = (double)(height - altitude) -
						((double)(curHeight - altitude) *
								(double)(timeDiff - 10000L) /
								(double)(curTime - nextFix.timestamp));
				// Dividing the 10 s height difference by 10 gives a value per second, so 30
				// becomes 3.0.
				return(heightDiff * 0.1);
			}
			else {
				/* Otherwise, update the current timestamp and
				 * continue looking */
				curTime = nextFix.timestamp;
				curHeight = altitude;
			}
		}
		// Less than 10 s of enabled history before this entry gives 0.
		return(0.0);
	}
	
	/**
	 * Creates a GpsCallback to handle the user action that
	 * opens the dialog from which a user can choose various
	 * operations to be executed on the track log.
	 * 
	 * @return The new listener
	 */
	private GpsCallback createActionListener() {
		return ((int idx, int ext) -> {
			onActionSelected(idx, ext);
		});
	}
	
	/**
	 * Creates a GpsCallback to handle the user action that
	 * opens the dialog from which a user can choose their list type.
	 * 
	 * @return The new listener
	 */
	private GpsCallback createListModeListener() {
		return ((int idx, int ext) -> {
			onListModeSelected(idx, ext);
		});
	}
	
	/**
	 * Creates a GpsCallback to handle the user action that
	 * opens the dialog from which a user can choose an edit
	 * operation for the marked range of the track log.
	 * 
	 * @return The new listener
	 */
	private GpsCallback createEditListener() {
		return ((int idx, int ext) -> {
			onEditSelected(idx, ext);
		});
	}
	
	
	/**
	 * GpsCallback method executed when the user selects an
	 * operation from the edit menu via the runnable for the
	 * corresponding dialog.
	 * 
	 * @param idx The index of the operation to be executed, as
	 *   defined by the TRACKLOG_OPERATIONS array
	 * @param ext The current fix selected by the user
	 */
	private void onEditSelected(int idx, int ext) {
		switch (idx) {
		case 0:
		case 1:
			if (pending < 0) {
				return;
			}
			int startIndex = 0;
			int stopIndex = 0;
			// Orders the two marked positions so that markRange, which counts upward, always gets
			// start <= stop.
			if (ext > pending) {
				startIndex = pending;
				stopIndex = ext;
			}
			else {
				startIndex = ext;
				stopIndex = pending;
			}
			// Cleared before the adapter refresh so the first mark is no longer drawn green.
			pending = -1;
			// Operation 0 writes 1 (disable) and operation 1 writes 0 (enable), overwriting
			// earlier flags in the range.
			markRange(startIndex, stopIndex, idx == 0 ? 1 : 0, true);
			break;
		case 2:
			// On an empty log the range is 0 to -1 and the loop does nothing. pending is left as
			// it was here.
			markRange(0, tl.markers.size() - 1, 0, true);
			break;
		default:
			return;
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * GpsCallback method executed when the user selects a
	 * list mode via the runnable for the corresponding dialog.
	 * 
	 * @param idx The index of the list mode, as defined by the
	 *   LIST_MODE_LABELS array
	 * @param ext The item selected in the dialog (unused)
	 */
	private void onListModeSelected(int idx, int ext) {
		// The index is used unchanged as listMode. LIST_MODE_LABELS, METRIC_LABELS,
		// IMPERIAL_LABELS and the modes in getView must therefore stay in the same order. Any
		// other index changes nothing.
		switch (idx) {
		case 0:
			listMode = 0;
			columnsView.setText(imperialUnits ? 
					IMPERIAL_LABELS[listMode] : METRIC_LABELS[listMode]);
			break;
		case 1:
			listMode = 1;
			columnsView.setText(imperialUnits ? 
					IMPERIAL_LABELS[listMode] : METRIC_LABELS[listMode]);
			break;
		case 2:
			listMode = 2;
			columnsView.setText(imperialUnits ? 
					IMPERIAL_LABELS[listMode] : METRIC_LABELS[listMode]);
			break;
		case 3:
			listMode = 3;
			columnsView.setText(imperialUnits ? 
					IMPERIAL_LABELS[listMode] : METRIC_LABELS[listMode]);
			break;
		case 4:
			listMode = 4;
			columnsView.setText(imperialUnits ? 
					IMPERIAL_LABELS[listMode] : METRIC_LABELS[listMode]);
			break;
		default:
			return;
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * GpsCallback method executed when the user selects an
	 * operation from the task action menu via the runnable
	 * for the corresponding dialog.
	 * 
	 * @param idx The index of the operation to be executed, as
	 *   defined by the TRAIL_ACTIONS array
	 * @param ext The item selected in the dialog (unused)
	 */
	private void onActionSelected(int idx, int ext) {
		switch (idx) {
		case 0:
			// trimStart returns its offset. Every point before the offset is disabled, so this
			// equals the number disabled.
			final int removed2 = trimStart();
			if (removed2 == 0) {
				statusText = String.format(Locale.US, 
						"%d points, none removed", 
						tl.markers.size());
			}
			else {
				statusText = String.format(Locale.US, 
						"%d points, %d are disabled", 
						tl.markers.size(), removed2);
				adapter.notifyDataSetChanged();
			}
			break;
		case 1:
			final int removed = trimStop();
			if (removed == 0) {
				statusText = String.format(Locale.US,
						"%d points, none removed",
						tl.markers.size());
			}
			else {
				statusText = String.format(Locale.US,
						"%d points, %d are disabled",
						tl.markers.size(), removed);
				adapter.notifyDataSetChanged();
				// Scrolls so that the row five before the first disabled end point is at the top.
				// Math.max keeps the position from going negative.
				listView.setSelection(Math.max(
						tl.markers.size() - removed - 5, 0));
			}
			break;
		case 2:
			final int startRemoved = trimStart();
			// trimStart must run first. It re-enables every point from its offset onward, so
			// running it after trimStop would undo trimStop's disabling.
			final int stopRemoved = trimStop();
			final int removed1 = startRemoved + stopRemoved;
			if (removed1 == 0) {
				statusText = String.format(Locale.US, 
						"%d points, none removed", 
						tl.markers.size());
			}
			else {
				statusText = String.format(Locale.US, 
						"%d points, %d are disabled", 
						tl.markers.size(), removed1);
				adapter.notifyDataSetChanged();
				if (stopRemoved != 0) {
					listView.setSelection(Math.max(
							tl.markers.size() - stopRemoved - 5, 0));
				}
			}
			break;
		case 3:
			// Cases 3 and 4 return early because doVarioFilter and markRange write the status view
			// themselves.
			doVarioFilter();
			adapter.notifyDataSetChanged();
			return;
		case 4:
			markRange(0, tl.markers.size() - 1, 0, true);
			adapter.notifyDataSetChanged();
			return;
		case 5:
			try {
				final AutosaveTask manualSave = new AutosaveTask(
						activity, getString(R.string.frag_trail),
						tl, null, false, false);
				
				activity.getTaskFragment().setActiveTask(manualSave);
				
				manualSave.execute(0);
			}
			catch (IllegalStateException t) {
				Toast.makeText(activity.getBaseContext(), 
						"Unable to start task. Screen may have\n" +
						"been rotated. Please try again.", 
						Toast.LENGTH_SHORT).show();
			}
			return;
		default:
			return;
		}
		statusView.setText(statusText);
	}
	
	/**
	 * Displays the action dialog that allows the user to execute various
	 * action on the track log.
	 * 
	 * @param view The view from which the dialog is launched
	 */
	private void showActionDialog(View view) {
		final FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag(
				"dlg_trail_actions");
		// An existing dialog under this tag means one is already open, so a repeated tap does not
		// stack another.
		if (prev == null) {
			final ListChoiceDialog frag = 
					ListChoiceDialog.newInstance(
					TRAIL_ACTIONS, "Tracklog actions", 
					createActionListener(), 0);
			frag.show(ft, "dlg_trail_actions");
		}
	}
	
	/**
	 * Displays the list mode dialog that allows the user to choose
	 * the information displayed in the task list.
	 * 
	 * @param view The view from which the dialog is launched
	 */
	private void showListModeDialog(View view) {
		final FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag(
				"dlg_trail_list_type_actions");
		if (prev == null) {
			final ListChoiceDialog frag1 = 
					ListChoiceDialog.newInstance(
					LIST_MODE_LABELS, "List modes", 
					createListModeListener(), 0);
			frag1.show(ft, "dlg_trail_list_type_actions");
		}
	}
	
	/**
	 * Marks all the log entries between the specified indexes as either
	 * changed or---if the clear boolean is set to true---marked for
	 * deletion when the changes are committed.
	 * 
	 * @param startIndex The first index in the list of log entries that 
	 *   should be affected
	 * @param stopIndex The final index in the list of log entries that
	 *   should be affected
	 * @param deleted Whether the entries selected should be discarded
	 *   when changes are committed (left unchanged otherwise)
	 * @param clear Whether the changed or deleted status should be
	 *   overwritten (otherwise, a logical OR is performed)
	 */
	private void markRange(int startIndex, int stopIndex, 
			int deleted, boolean clear) {
		// The range is inclusive at both ends. If start > stop nothing is marked, but the status
		// is still recounted.
		for (int idx = startIndex; idx <= stopIndex; ++idx) {
			Fix myFix = tl.markers.get(idx);
			if (clear == true) {
				myFix.satelliteCount = deleted;
			}
			else {
				// Without clear, a deleted value of 0 leaves every flag as it was.
				myFix.satelliteCount |= deleted;
			}
			tl.markers.set(idx, myFix);
		}
		
		int count = 0;
		final int size = tl.markers.size();
		for (int idx = 0; idx < size; ++idx) {
			final Fix curFix = tl.markers.get(idx);
			if (curFix.satelliteCount != 0) {
				++count;
			}
		}
		statusText = String.format(Locale.US, "%d points, %d disabled",
				size, count);
		statusView.setText(statusText);
	}
	
	/**
	 * Trims the start of the task trail. Disables the points
	 * recorded before the flight started.
	 * 
	 * @return The index of the first enabled point (0 if unchanged)
	 */
	private int trimStart() {
		/* If no track log is loaded, return immediately */
		final int size = tl.markers.size();
		if (size < 2) {
			return(0);
		}
		
		/* Current index of first possibly valid tracklog point */
		int start = 0;
		if (trimSettings.searchEnabled) {
			/* Find the first group of points that all lie close
			 * to each other. */
			if (size <= trimSettings.searchCount) {
				return(0);
			}
			int idx = 0;
			
			final double loopLat[] = new double[trimSettings.searchCount];
			final double loopLong[] = new double[trimSettings.searchCount];

			boolean found = false;
			
			while (idx < size - trimSettings.searchCount) {
				/* Start by populating the initial list of points */
				for (int pos = 0; pos < trimSettings.searchCount; ++pos) {
					final Fix fix = tl.markers.get(idx + pos);
					loopLat[pos] = fix.latitude;
					loopLong[pos] = fix.longitude;
				}
				/* Check that none of the fixes are more than
				 * searchDistance apart. If a distance is too great, we
				 * move down the list and try again. */
				boolean loop = true;
				// Every pair in the window must lie within trimSettings.searchDistance of each other. The
				// first pair further apart rejects this start index.
				for (int pos = 0; pos < trimSettings.searchCount - 1; ++pos) {
					for (int next = pos + 1; next < trimSettings.searchCount; ++next) {
						final double distance = RouteFinder.vincentyDistance(
								loopLat[pos], loopLong[pos],
								loopLat[next], loopLong[next]);
						if (distance > trimSettings.searchDistance) {
							loop = false;
							break;
						}
					}
					if (loop == false) {
						break;
					}
				}
				/* If we have found such a group, stop looking */
				if (loop == true) {
					found = true;
					break;
				}
				/* Otherwise, try the next start point */
				++idx;
			}
			/* If no group was found, return immediately */
			if (found == false) {
				return(0);
			}
			start = idx;
		}
		/* Find the first point that leaves the launch area, either
		 * by distance or by height. */
		int barrierIndex;
		// Barrier test: from start, stop at the first point that is cylinderRadius or more away from
		// the start point, cylinderAbove or more above it, or cylinderBelow or more below it. If there is no such
		// point, idx ends at size.
		if (trimSettings.cylinderEnabled && (trimSettings.cylinderRadius != 0)) {
			final Fix startPoint = tl.markers.get(start);
			int idx = start;
			
			for (; (idx < size); ++idx) {
				/* Get the current tracklog point */
				final Fix checkPoint = tl.markers.get(idx);
				
				/* Calculate the distance between this point and the
				 * presumed start location */
				final double dist = RouteFinder.vincentyDistance(
						startPoint.latitude, startPoint.longitude, 
						checkPoint.latitude, checkPoint.longitude);
				
				/* Stop if this point is at least 'cylinderRadius' away */
				if (dist >= trimSettings.cylinderRadius) {
					break;
				}
				/* Check the difference between the heights */
				final int diffY = checkPoint.altitude - startPoint.altitude;
				/* Stop if this point is at least 'cylinderAbove' above
				 * the start point */
				if (diffY >= trimSettings.cylinderAbove) {
					break;
				}
				/* Stop if this point is at least 'cylinderBelow' below
				 * the start point */
				if (diffY <= -trimSettings.cylinderBelow) {
					break;
				}
			}
			/* If we have found such a point */
			if (idx < size) {
				/* Get the timestamp of this point */
				final long delta = tl.markers.get(idx).timestamp;
				
				/* Step back over the points recorded less than
				 * 'cylinderPrepend' seconds before it */
				while (idx >= start) {
					final Fix timeEntry = tl.markers.get(idx);
					if (delta - timeEntry.timestamp >= trimSettings.cylinderPrepend * 1000L) {
						break;
					}
					--idx;
				}
			}
			barrierIndex = idx;
		}
		else {
			barrierIndex = start;
		}
		/* Find the first point from which the pilot moves fast
		 * enough over a given time interval. */
		int speedIndex;
		// Speed test: find the first index from which a point at least speedTime seconds later gives
		// a speed of at least speedValue (distance * 1000 / milliseconds). Example: 300 over 30000 ms gives
		// 10.
		if (trimSettings.speedEnabled && (trimSettings.speedTime != 0)) {
			final long interval = trimSettings.speedTime * 1000L;
			int idx = start;
			/* Loop through tracklog */
			while (idx < size) {
				/* Get the current tracklog point */
				final Fix curPoint = tl.markers.get(idx);
				
				int pos = idx;
				boolean active = false;
				/* Find the first point at least 'speedTime' seconds later */
				while (pos < size) {
					Fix checkPoint = tl.markers.get(pos);
					if ((checkPoint.timestamp - curPoint.timestamp) < interval) {
						++pos;
						continue;
					}
					/* Calculate the speed between the two points
					 * (in meters per second) */
					final double distance = RouteFinder.vincentyDistance(
							curPoint.latitude, curPoint.longitude,
							checkPoint.latitude, checkPoint.longitude);
					final double speed = distance * 1000.0 /
							((double) (checkPoint.timestamp - curPoint.timestamp));
					/* The point is valid if the speed is at least 'speedValue' */
					active = speed >= trimSettings.speedValue;
					break;
				}
				/* If we have found a valid point, stop looking */
				if (active == true) {
					break;
				}
				/* Otherwise, keep searching and check the next point */
				++idx;
			}
			if (idx < size) {
				final long nextTime = tl.markers.get(idx).timestamp;
				/* Step back over the points recorded less than
				 * 'speedPrepend' seconds before it */
				while (idx >= start) {
					final Fix timeEntry = tl.markers.get(idx);
					if (nextTime - timeEntry.timestamp >= trimSettings.speedPrepend * 1000L) {
						break;
					}
					--idx;
				}
			}
			speedIndex = idx;
		}
		else {
			speedIndex = start;
		}
		/* Combine the results of both tests */
		int offset = barrierIndex;
		// When both tests moved past start, the earlier index wins. A test that did not move, or
		// stepped back to start - 1, is ignored, and if neither moved, offset is start.
		if (barrierIndex > start) {
			if (speedIndex > start && barrierIndex >= speedIndex) {
				offset = speedIndex;
			}
		}
		else if (speedIndex <= start) {
			offset = start;
		}
		else {
			offset = speedIndex;
		}
		/* Mark all the points before the found start as disabled,
		 * and all the subsequent points as enabled */
		for (int idx = 0; idx < size; ++idx) {
			/* Get the current log entry */
			final Fix maxFix = tl.markers.get(idx);
			if (idx < offset) {
				maxFix.satelliteCount = 1;
			}
			else {
				maxFix.satelliteCount = 0;
			}
			tl.markers.set(idx, maxFix);
		}
		return(offset);
	}
	
	/**
	 * Trims the end of the task trail. Removes points that
	 * represent a non-flying period.
	 * 
	 * @return The number of points disabled (0 if unchanged)
	 */
	private int trimStop() {
		/* Get the saved preferences and remove points that are
		 * below the automatic end configuration speed */
		final SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(
						getActivity().getApplicationContext());
		int speed, time, height, append;
		
		/* User-specified speed below which a pilot is considered
		 * to no longer be flying */
		String speedText = prefs.getString("trimTrackStopSpeedValue", 
				getString(R.string.trim_track_stop_speed_value));
		if (speedText != null) {
			try {
				speed = Integer.parseInt(speedText.trim());
			}
			catch (NumberFormatException exc) {
				speed = 0;
			}
			if (speed < 0) {
				speed = 0;
			}
		}
		else {
			speed = 0;
		}
		/* Time that the pilot must be flying below the specified
		 * speed to be considered at the end of the flight */
		String timeText = prefs.getString("trimTrackStopSpeedTime", 
				getString(R.string.trim_track_stop_speed_time));
		if (timeText != null) {
			try {
				time = Integer.parseInt(timeText.trim());
			}
			catch (NumberFormatException exc) {
				time = 0;
			}
			if (time < 0) {
				time = 0;
			}
		}
		else {
			time = 0;
		}
		/* Height threshold used to detect the end of the flight */
		String heightText = prefs.getString("trimTrackStopHeight", 
				getString(R.string.trim_track_stop_height));
		if (heightText != null) {
			try {
				height = Integer.parseInt(heightText.trim());
			}
			catch (NumberFormatException exc) {
				height = 0;
			}
			if (height < 0) {
				height = 0;
			}
		}
		else {
			height = 0;
		}
		/* Extra time to keep at the end of the flight before
		 * points are disabled */
		String appendText = prefs.getString("trimTrackStopAppend", 
				getString(R.string.trim_track_stop_append_value));
		if (appendText != null) {
			try {
				append = Integer.parseInt(appendText.trim());
			}
			catch (NumberFormatException exc) {
				append = 0;
			}
			if (append < 0) {
				append = 0;
			}
		}
		else {
			append = 0;
		}
		/* Just return if all parameters aren't available */
		if (speed == 0 || time == 0 || height == 0) {
			return(0);
		}
		
		/* Remove points from the end of the trail */
		int removed = 0;
		final int start = ParseUtil.findAutoStartIndex(tl.markers,
				speed, time, height, append);
		
		/* An index of 0 means that nothing should be removed */
		if (start != 0) {
			int idx = start;
			final Fix firstFix = tl.markers.get(idx);
			
			/* Mark all the points after the given index as disabled */
			while (idx < tl.markers.size()) {
				final Fix nextFix = tl.markers.get(idx);
				final long diff = nextFix.timestamp - firstFix.timestamp;
				/* Keep the extra time at the end of the track log */
				if (diff >= append * 1000L) {
					++removed;
					nextFix.satelliteCount = 1;
					tl.markers.set(idx, nextFix);
				}
				++idx;
			}
		}
		return(removed);
	}
	
	/**
	 * Called when the activity of this fragment has been created.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Called when the trail fragment is attached to
	 * the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	/**
	 * Called when the fragment is created. Stores the fragment manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fragmentManager = getFragmentManager();
	}
	
	/**
	 * Called when the fragment should create its fragment
	 * view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/* Inflate the view for this fragment */
		final View myView = inflater.inflate(R.layout.trail_activity,
				container, false);
		
		dateView = myView.findViewById(R.id.trail_text_date);
		columnsView = myView.findViewById(R.id.trail_text_columns);
		statusView = myView.findViewById(R.id.trail_text_status);
		listView = myView.findViewById(android.R.id.list);
		
		return(myView);
	}
	
	/**
	 * Called when the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Called when the fragment view is destroyed.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	/**
	 * Called when a specific point on the list view is clicked.
	 * Marks a start or end point and opens the edit dialog. A
	 * quick second click on the marked point toggles it.
	 * 
	 * @param l The list view
	 * @param v The view corresponding to the point
	 * @param position The point that was changed
	 * @param id The ID of the specific point in the list
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		/* Handle double taps first */
		long current = System.currentTimeMillis();
		// Click states work as follows. With no mark, a click marks the row. With a mark, a click
		// on another row opens the edit dialog with both positions and keeps the mark for
		// onEditSelected. A click on the same row clears the mark and, if it comes within 300 ms,
		// toggles that row.
		if (pending >= 0) {
			/* Check that a different selection has been made */
			if (position != pending) {
				/* Open the edit dialog */
				final FragmentTransaction ft = 
						fragmentManager.beginTransaction();
				Fragment prev = fragmentManager.findFragmentByTag(
						"dlg_tracklog_edit");
				if (prev == null) {
					final ListChoiceDialog fragment = 
							ListChoiceDialog.newInstance(
									TRACKLOG_OPERATIONS, 
									"Tracklog operation", 
									createEditListener(), position);
					fragment.show(ft, "dlg_tracklog_edit");
				}
				// Returns before the timer and list refresh, so the mark stays green until an
				// operation is chosen.
				return;
			}
			/* Check that the second click was sufficiently quick */
			if ((current - lastClickTime) < 300L) {
				final Fix newFix = tl.markers.get(position);
				markRange(position, position, 
						newFix.satelliteCount == 0 ? 1 : 0, true);
			}
			// Resets the click timer along with the mark.
			current = 0;
			pending = -1;
		}
		else {
			pending = position;
		}
		lastClickTime = current;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Called when the fragment should pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Called when the fragment should resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Called when the fragment should save its state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
	}
	
	/**
	 * Called when the fragment should start.
	 */
	@Override
	public void onStart() {
		/* Get the task fragment and load the task trail */
		activity = (GpsDump)getActivity();
		// tl is fetched again on each start, so edits made here go to the task fragment's track
		// log.
		tl = activity.getTaskFragment().getTrackLog();
		
		/* Get the application preferences */
		final Context context = 
				getActivity().getApplicationContext();
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(context);
		
		/* Check whether imperial units should be used */
		imperialUnits = prefs.getBoolean("imperialUnits", false);
		
		trimSettings = ParseUtil.loadDisplayOptions(context);
		
		/* Initialise values */
		pending = -1;
		lastClickTime = 0;
		
		final Button trailAction = 
				(Button)getActivity().findViewById(R.id.trail_button_action);
		
		trailAction.setOnClickListener((v) -> {
			showActionDialog(v);
		});
		
		final Button trailListType = 
				(Button)getActivity().findViewById(R.id.trail_button_list_type);
		
		trailListType.setOnClickListener((v) -> {
			showListModeDialog(v);
		});
		
		listMode = 0;
		if (tl.markers.size() != 0) {
			/* Display the task date */
			cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
			cal.clear();
			cal.setTimeInMillis(tl.taskStatus.time);
			dateText = (String.format(Locale.US, "Date: %4d-%02d-%02d", 
					cal.get(Calendar.YEAR), 
					cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
			statusText = (String.format(Locale.US, "%d points", 
					tl.markers.size()));
			dateView.setText(String.format(
					"%s", dateText));
			columnsView.setText(imperialUnits ? 
					IMPERIAL_LABELS[listMode] : METRIC_LABELS[listMode]);
		}
		else {
			dateText = "Date";
			statusText = "0 points";
			dateView.setText(dateText);
			columnsView.setText("");
		}
		statusView.setText(statusText);
		
		/* Populate the log file in the list */
		tZone = TimeZone.getTimeZone("GMT+00:00");
		// This single calendar is reused by getView for every row, so the adapter must be driven
		// from one thread.
		cal = Calendar.getInstance(tZone);
		
		adapter = new TrackAdapter(getActivity().getApplicationContext());
		setListAdapter(adapter);
		
		super.onStart();
	}
	
	/**
	 * Called when the fragment should stop.
	 */
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Updates the date, status or columns TextView with the supplied text.
	 * Finds out which view should be modified depending on the field type,
	 * and updates the text in this view.
	 * 
	 * @param field A string representing the field type (date, status
	 *   or columns)
	 * @param text The text that should be displayed in the view
	 */
	public void updateInfoField(String field, String text) {
		// Null arguments and unknown field names are ignored. The columns text is not stored.
		if (field == null || text == null) {
			return;
		}
		if (field.compareTo("status") == 0) {
			statusText = text;
			statusView.setText(statusText);
		}
		else if (field.compareTo("date") == 0) {
			dateText = text;
			dateView.setText(dateText);
		}
		else if (field.compareTo("columns") == 0) {
			columnsView.setText(text);
		}
	}
	
	/* Inner classes */
	
	private class TrackAdapter extends BaseAdapter {
		
		private final LayoutInflater inflater;
		
		/**
		 * Constructs a new TrackAdapter.
		 */
		TrackAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		/**
		 * Gets the number of tracklog points.
		 * 
		 * @return The number of tracklog points
		 */
		public int getCount() {
			return(tl.markers.size());
		}
		
		/**
		 * Gets the item at the specified position.
		 * 
		 * @param position The tracklog point index
		 * @return The tracklog point index
		 */
		public Object getItem(int position) {
			// Returns the position itself, since rows are looked up in tl.markers by index.
			return(position);
		}
		
		/**
		 * Gets the ID of the tracklog at the specified position.
		 * 
		 * @param position The tracklog point index to return the ID for
		 * @return The ID of the tracklog point at this index
		 */
		public long getItemId(int position) {
			return(position);
		}
		
		/**
		 * Gets the view associated with the specified tracklog point.
		 * 
		 * @param position The index of the point for which a view will
		 *   be returned
		 * @param convertView A cached view (may be null)
		 * @param parent The parent ViewGroup
		 * 
		 * @return The view corresponding to the tracklog position
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final Fix pt = tl.markers.get(position);
			final int height;
			// Modes 2 and 4 are the barometric ones and show the pressure field. The other modes
			// show altitude.
			switch (listMode) {
			case 0:
			case 1:
			case 3:
				height = pt.altitude;
				break;
			default:
				height = pt.pressure;
				break;
			}
			
			View myView;
			final ViewHolder holder;
			// The holder keeps the row's views so that recycled rows skip the findViewById
			// lookups.
			if (convertView == null) {
				myView = inflater.inflate(R.layout.tracklog_list_row,
						parent, false);
				holder = new ViewHolder();
				holder.timeView = (TextView)myView.findViewById(
						R.id.tracklog_list_row_time);
				holder.latitudeView = (TextView)myView.findViewById(
						R.id.tracklog_list_row_latitude);
				holder.longitudeView = (TextView)myView.findViewById(
						R.id.tracklog_list_row_longitude);
				holder.heightView = (TextView)myView.findViewById(
						R.id.tracklog_list_row_height);
				holder.speedView = (TextView)myView.findViewById(
						R.id.tracklog_list_row_speed);
				myView.setTag(holder);
			}
			else {
				myView = convertView;
				holder = (ViewHolder)myView.getTag();
			}
			
			final int color;
			// The marked row's green takes precedence over the red of a disabled row.
			if (position == pending) {
				/* The color of views that are currently marked is green */
				color = Color.GREEN;
			}
			else {
				/* Red for invalid tracklog entries, white otherwise */
				color = (pt.satelliteCount == 0) ? Color.WHITE : Color.RED;
			}
			
			/* Display the time in the correct field */
			cal.clear();
			cal.setTimeInMillis(pt.timestamp);
			holder.timeView.setText(String.format(Locale.US, "%02d%02d%02d",
					cal.get(Calendar.HOUR_OF_DAY), 
					cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
			holder.timeView.setTextColor(color);
			
			/* Show the latitude and longitude of this point. */
			holder.latitudeView.setText(String.format(Locale.US, "%.5f",
					pt.latitude * 57.29577951308));
			holder.latitudeView.setTextColor(color);
			holder.longitudeView.setText(String.format(Locale.US, "%.5f",
					pt.longitude * 57.29577951308));
			holder.longitudeView.setTextColor(color);
			
			/* Show the altitude in the appropriate view */
			final int units = imperialUnits ? 
					(int) ((double)height * 3.280839895 + 0.5) : height;
			// units holds feet (x 3.280839895), rounded by adding 0.5 before truncation, or the
			// raw value in metric.
			holder.heightView.setText(String.format(Locale.US, "%d", units));
			holder.heightView.setTextColor(color);
			
			if (pt.satelliteCount == 0) {
				if (listMode == 0) {
					final double speedFactor =
							imperialUnits ? 2.236936292 : 3.6;
					// Average speed over the last 10000 ms, converted with 3.6 to km/h or with
					// 2.236936292 to mph.
					final double speedVal = getAverageSpeed(position, 10000L);
					holder.speedView.setText(String.format(Locale.US, "%d", 
							(int)(speedVal * speedFactor + 0.5)));
				}
				else {
					final double varioFactor =
							imperialUnits ? 3.280839895 : 1.0;
					if (listMode == 1) {
						holder.speedView.setText(String.format(Locale.US, 
								"%.1f", getRecentVario(position, false) * varioFactor));
					}
					else if (listMode == 2) {
						holder.speedView.setText(String.format(Locale.US,
								"%.1f", getRecentVario(position, true) * varioFactor));
					}
					else if (listMode == 3) {
						holder.speedView.setText(String.format(Locale.US, 
								"%.1f", getVario(position, false) * varioFactor));
					}
					else {
						holder.speedView.setText(String.format(Locale.US, 
								"%.1f", getVario(position, true) * varioFactor));
					}
				}
			}
			else {
				// Disabled rows leave this column empty.
				holder.speedView.setText("");
			}
			holder.speedView.setTextColor(color);
			return(myView);
		}
		
		class ViewHolder {
			TextView timeView;
			
			TextView latitudeView;
			
			TextView longitudeView;
			
			TextView heightView;
			
			TextView speedView;
		}
	}
}
