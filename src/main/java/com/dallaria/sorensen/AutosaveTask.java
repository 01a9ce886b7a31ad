/*
 * Filters a track log down to the markers whose satelliteCount is zero and recomputes its status
 * and best-route statistics in the background. It can then write the result as IGC and KML files
 * under Downloads/GpsLogger. Progress text goes through publishProgress to onProgressUpdate, which
 * forwards it to the attached GpsDump activity. The finished flag lets attachActivity deliver the
 * filtered log to an activity that attaches after the task has ended.
 */
package com.dallaria.sorensen;

import android.app.Activity;
import android.os.Environment;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

class AutosaveTask extends ProgressTask
{
	private final TrackLog validLog;
	private final TrackLog sourceLog;
	private final String version;
	private final boolean saveIgc;
	private final boolean saveKml;

	AutosaveTask(Activity activity, String taskId, TrackLog log, String version, boolean saveIgc, boolean saveKml)
	{
		super(activity, taskId, null);

		sourceLog = log;
		validLog = new TrackLog();
		this.version = version;
		this.saveIgc = saveIgc;
		this.saveKml = saveKml;
		deviceName = "Update log";
	}

	@Override
	protected Integer doInBackground(Integer... params)
	{
		// Only markers with a satelliteCount of exactly zero are copied; sourceLog itself is left
		// unchanged.
		for (int i=0; i<sourceLog.markers.size(); i++) {
			Fix marker = sourceLog.markers.get(i);
			if (marker.satelliteCount==0) {
				validLog.markers.add(marker);
			}
		}

		validLog.deviceInfo = sourceLog.deviceInfo;
		validLog.pilot = sourceLog.pilot;

		// computeStats returns a fresh status built from the filtered markers, so valid and
		// sourceType have to be copied from the source after this call or they would be lost.
		validLog.taskStatus = computeStats(validLog.markers);
		validLog.taskStatus.valid = sourceLog.taskStatus.valid;
		validLog.taskStatus.sourceType = sourceLog.taskStatus.sourceType;

		publishProgress(statusKey, "Calculating statistics");
		// bestTriangles is stored on the statistics object returned here, so this call must come
		// before the triangle search.
		validLog.statistics = RouteFinder.findBestRoute(validLog.markers, loopFlightGap, faiGreatestDistance);
		pause(500);

		if (calculateTriangles) {
			publishProgress(statusKey, "Calculating best triangles");
			validLog.statistics.bestTriangles = RouteFinder.findBestPolygon(validLog.markers, loopFlightGap);
			pause(500);
		}

		if (saveIgc||saveKml) {
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				publishProgress(statusKey, "Autosave: Read-only sdcard");
			} else if (!Environment.MEDIA_MOUNTED.equals(state)) {
				publishProgress(statusKey, "Autosave: sdcard storage error");
			} else {
				File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GpsLogger");
				if (!folder.exists()) {
					if (!folder.mkdir()) {
						publishProgress(statusKey, "Autosave: Could not create GpsLogger folder");
						return 0;
					}
				}

				// The name comes from the log's time in UTC, and Calendar months start at 0, hence
				// the +1; a time of 0 gives 19700101-000000.
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
				calendar.clear();
				calendar.setTimeInMillis(validLog.taskStatus.time);

				String baseName = String.format(Locale.US, "%04d%02d%02d-%02d%02d%02d",
						calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
						calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

				if (saveIgc) {
					String fileName = baseName + ".igc";
					File file = new File(folder, fileName);
					// An existing file of the same name is replaced; if it cannot be deleted the
					// task returns at once and no KML file is written either.
					if (file.exists()) {
						if (!file.delete()) {
							publishProgress(statusKey, "Autosave: Could not delete " + fileName);
							return 0;
						}
					}

					String igc = Checksum.buildIgc(validLog, version);

					// A write failure is only reported, so the KML file below is still attempted.
					try {
						FileUtils.writeStringToFile(file, igc, StandardCharsets.ISO_8859_1);
					} catch (IOException e) {
						publishProgress(statusKey, "Autosave: IOException creating " + fileName);
					}
				}

				if (saveKml) {
					String fileName = baseName + ".kml";
					File file = new File(folder, fileName);
					if (file.exists()) {
						if (!file.delete()) {
							publishProgress(statusKey, "Autosave: Could not delete " + fileName);
							return 0;
						}
					}

					String kml = Checksum.buildKml(validLog, 0, version, faiGreatestDistance);

					try {
						FileUtils.writeStringToFile(file, kml, StandardCharsets.UTF_8);
					} catch (IOException e) {
						publishProgress(statusKey, "Autosave: IOException creating " + fileName);
					}
				}
			}
		}

		return 0;
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		// Set first so that attachActivity can deliver validLog later if no activity is attached
		// now.
		finished = true;

		if (gpsDump!=null) {
			gpsDump.showTrackLog(validLog, null);
		}

		releaseResources();
		finishTask();
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		// Each progress call passes a tag and then a message; with no activity attached the
		// message is dropped.
		String tag = values[0];
		String msg = values[1];
		if (gpsDump!=null) {
			gpsDump.dispatchMessage(taskId, tag, msg);
		}
	}

	@Override
	protected void onCancelled()
	{
		finished = true;
		cancelled = true;

		if (gpsDump!=null) {
			gpsDump.onCancelTask();
		}
		releaseResources();
		finishTask();
	}

	@Override
	protected void onPreExecute()
	{
		gpsDump.onNoOp();
	}

	@Override
	public void attachActivity(Activity activity)
	{
		// The activity must be a GpsDump or the cast throws; if the task already ended while
		// detached, the result is delivered here instead of in onPostExecute.
		gpsDump = (GpsDump) activity;

		if (finished && gpsDump!=null) {
			gpsDump.showTrackLog(validLog, null);
			releaseResources();
			finishTask();
		}
	}
}
