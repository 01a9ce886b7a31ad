/*
 * Splits a list of track fixes into segments wherever the time gap is too long, and lets the user
 * tick which segments to keep. On Ok, the callback gets one flag per fix. newInstance works out
 * the segments, their labels and the starting ticks and stores them in static arrays.
 * onCreateDialog only shows them, so newInstance must run first. Ticking a segment sets or clears
 * the flags for every fix in its index range, and only the newest segment starts ticked.
 */
package com.dallaria.sorensen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TrackSegmentDialog extends DialogFragment {

	static SelectionCallback listener;

	static ArrayList<Fix> trackPoints;
	static int intervalMinutes;
	static long intervalMillis;
	static boolean[] checked;
	static boolean[] pointSelected;
	static ArrayList<TrackSegment> segments;
	static CharSequence[] labels;

	private static void onSegmentToggled(DialogInterface dialog, int which, boolean isChecked) {
		// which is a row index into segments, labels and checked, which all share the same
		// newest-first order.
		checked[which] = isChecked;
		for (int i = segments.get(which).startIndex; i <= segments.get(which).endIndex; i++) {
			pointSelected[i] = isChecked;
		}
	}

	private void onOkClicked(DialogInterface dialog, int which) {
		if (listener != null)
			listener.onFlagsChanged(pointSelected);
		dismiss();
	}

	private void onCancelClicked(DialogInterface dialog, int which) {
		dismiss();
	}

	/**
	 * trackPoints must be non-empty.
	 */
	public static TrackSegmentDialog newInstance(ArrayList<Fix> trackPoints, int intervalMinutes, SelectionCallback listener) {
		TrackSegmentDialog dlg = new TrackSegmentDialog();

		TrackSegmentDialog.trackPoints = trackPoints;
		TrackSegmentDialog.intervalMinutes = intervalMinutes;
		// 60L makes the product a long before the conversion to milliseconds.
		TrackSegmentDialog.intervalMillis = intervalMinutes * 60L * 1000L;
		TrackSegmentDialog.listener = listener;

		segments = new ArrayList<>();

		// Split the track wherever the gap between points reaches the interval;
		// newest segment first
		int start, end;
		long t1, t2;
		start = end  = 0;
		// t1 is the current segment's first timestamp and t2 its latest. A gap of at least
		// intervalMillis after t2 closes the segment. E.g. with a 10-minute interval and fixes at
		// 0, 5, 20 and 22 minutes, the segments are fixes 2–3 and then fixes 0–1, newest first.
		t1 = t2 = TrackSegmentDialog.trackPoints.get(0).timestamp;
		for (int i = 1; i < TrackSegmentDialog.trackPoints.size(); i++ ) {
			Fix pt = TrackSegmentDialog.trackPoints.get(i);
			if ((pt.timestamp - t2) >= intervalMillis) {
				segments.add(0, new TrackSegment(start, end, t1, t2));
				t1 = pt.timestamp;
				start = i;
				t2 = t1;
			} else {
				t2 = pt.timestamp;
			}
			end = i;
		}
		segments.add(0, new TrackSegment(start, end, t1, t2));

		// Timestamps are treated as epoch milliseconds, and labels show their UTC date and time.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
		labels = new CharSequence[segments.size()];
		checked = new boolean[segments.size()];
		checked[0] = true;
		pointSelected = new boolean[TrackSegmentDialog.trackPoints.size()];
		for (int i = segments.get(0).startIndex; i <= segments.get(0).endIndex; i++) {
			pointSelected[i] = true;
		}
		for (int i = 0; i < segments.size(); i++) {
			TrackSegment ts = segments.get(i);
			calendar.clear();
			calendar.setTimeInMillis(ts.startTime);
			// The duration is in whole seconds and shown as h:mm:ss; e.g. 3725 s gives 1:02:05.
			int dur = (int) ((ts.endTime - ts.startTime) / 1000L);
			labels[i] = String.format(Locale.US, "%d  %d-%02d-%02d  %02d:%02d:%02d  Dur: %d:%02d:%02d", 
					i + 1, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE),
					calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
					dur / 3600, (dur / 60) % 60, dur % 60);
		}
		return dlg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setTitle(String.format(Locale.US, "Track segments (int. %d mins)", intervalMinutes))
				.setMultiChoiceItems(labels, checked,
						(dialogInterface, i, b) -> onSegmentToggled(dialogInterface, i, b))
				.setPositiveButton("Ok", (dialog, which) -> onOkClicked(dialog, which))
				.setNegativeButton("Cancel", (dialog, which) -> onCancelClicked(dialog, which))
				.create();
	}

	/**
	 * Inclusive range of fix indices, with the timestamps of its first and last fix.
	 */
	private static class TrackSegment {
		int startIndex, endIndex;
		long startTime, endTime;

		TrackSegment(int startIndex, int endIndex, long startTime, long endTime) {
			this.startIndex = startIndex;
			this.endIndex = endIndex;
			this.startTime = startTime;
			this.endTime = endTime;
		}
	}
}
