/*
 * Background task that writes one data set, chosen by a numeric format code: a track log,
 * waypoints, airspaces, a route or raw binary data. For codes 200 to 223, doInBackground checks
 * that the matching data set is the only one present and that a destination Uri is set, then calls
 * writeToUri. Codes 6 and 7 go through writeToFile into the app's external files directory
 * instead. Both write paths call buildText, which picks the formatter and also sets the charset
 * field the write then uses, and both end with a status line from publishCompletion. Status
 * messages pass through publishProgress to onProgressUpdate and on to the attached GpsDump, which
 * onPostExecute and onCancelled also notify before releasing resources.
 */
package com.dallaria.sorensen;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes several different formats, external or internal
 *
 */
class TrackWriteTask extends ProgressTask {
    /**
     * Set as a side effect of buildText and read right after it; it holds no value until buildText
     * has run.
     */
    private Charset charset;
    private final TrackLog trackLog;
    private final TransferState waypoints;
    private final ArrayList<Airspace> airspaces;
    private final Route route;
    private final byte[] binaryData;
    private final int format;
    private final String text;
    private final Uri uri;
    /**
     * Set by writeToFile; publishCompletion shows it for code 6, and onPostExecute passes it to
     * the login dialog for codes 6 and 7.
     */
    private String fileName;

    /**
     * Only one of track, waypointSet, airspaceSet, courseData and data is expected to be non-null,
     * since doInBackground rejects any other mix for the Uri formats. deviceName becomes a label
     * such as "Write file type 201".
     */
    TrackWriteTask(Activity activity, String value,
                   TrackLog track, TransferState waypointSet,
                   ArrayList<Airspace> airspaceSet, Route courseData,
                   byte[] data, int fileType, String tagText, Uri destUri) {
        super(activity, value, null);
        trackLog = track;
        waypoints = waypointSet;
        airspaces = airspaceSet;
        route = courseData;
        binaryData = data;
        format = fileType;
        outputName = "";
        text = tagText;
        uri = destUri;
        deviceName = String.format(Locale.US, "Write file type %d", fileType);
    }

    /**
     * Write the track log to the application file area. The file name is chosen
     * according to the time of the first marker.
     */
    private void writeToFile() {
        // The name is built from the UTC fields of the first marker's time as YYYYMMDD-HHMMSS,
        // with .kml for code 6 and .igc otherwise. The track must have at least one marker, or
        // get(0) throws.
        Calendar recordTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
        recordTime.clear();
        recordTime.setTimeInMillis(trackLog.markers.get(0).timestamp);
        if (format==6)
            fileName = String.format(Locale.US,"%04d%02d%02d-%02d%02d%02d.kml",
                    recordTime.get(Calendar.YEAR),
                    recordTime.get(Calendar.MONTH)+1,
                    recordTime.get(Calendar.DAY_OF_MONTH),
                    recordTime.get(Calendar.HOUR_OF_DAY),
                    recordTime.get(Calendar.MINUTE),
                    recordTime.get(Calendar.SECOND));
        else
            fileName = String.format(Locale.US,"%04d%02d%02d-%02d%02d%02d.igc",
                recordTime.get(Calendar.YEAR),
                recordTime.get(Calendar.MONTH)+1,
                recordTime.get(Calendar.DAY_OF_MONTH),
                recordTime.get(Calendar.HOUR_OF_DAY),
                recordTime.get(Calendar.MINUTE),
                recordTime.get(Calendar.SECOND));

        // An existing file of the same name is deleted first; if that fails, a status is sent and
        // nothing is written or reported complete.
        File file = new File(context.getExternalFilesDir(null), fileName);
        if (file.exists())
            if (!file.delete()) {
                publishProgress(statusKey, context.getString(R.string.file_write_could_not_delete_file) + " " + fileName);
                return;
            }
        try {
            // Code 7 writes the track's raw buffer when it has one, otherwise the text from
            // buildText. Arguments are evaluated left to right, so buildText sets charset before
            // it is passed.
            if (format==7 && trackLog.buffer!=null)
                FileUtils.writeByteArrayToFile(file, trackLog.buffer);
            else
                FileUtils.writeStringToFile(file, buildText(), charset);
            publishCompletion();
        }
        catch (IOException e) {
            // An IOException ends with an error status instead of the completion message.
            publishProgress(statusKey, context.getString(R.string.file_write_error) + " " + e.getLocalizedMessage());
        }
    }

    /** Write to user selected destination according to file type */
    private void writeToUri() {
        // The last path segment is sent under infoKey before opening, so it shows even if the open
        // fails.
        final String path = uri.getLastPathSegment();
        publishProgress(infoKey, path);
        ContentResolver resolver = context.getContentResolver();
        try {
            // Opens in write mode; a FileNotFoundException thrown here is reported as the file
            // possibly existing already.
            ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "w");
            if (descriptor != null) {
                FileOutputStream stream = new FileOutputStream(descriptor.getFileDescriptor());
                try {
                    // Code 201 writes the raw track buffer when present, and otherwise takes the
                    // text path. In that text path, buildText runs before getBytes reads charset.
                    if (format==201 && trackLog.buffer!=null)
                        stream.write(trackLog.buffer);
                    else if (format==222) {
                        // Construct binary airspace
                        byte[] bytes = RouteEncoder.encodeBinary(airspaces);
                        // An empty result is reported as too many airspaces or points. The size limit
                        // is 589824 = 576 × 1024 bytes. In both cases nothing is written, and
                        // no completion is reported.
                        if (bytes.length==0) {
                            publishProgress(statusKey, "File write: Too many airspaces or polygon points");
                            return;
                        }
                        else if (bytes.length>589824) {
                            publishProgress(statusKey, "File write: Airspace image size too large");
                            return;
                        }
                        else
                            stream.write(bytes);
                    }
                    else
                        stream.write(buildText().getBytes(charset));
                } finally {
                    // These closes run whether or not the writes succeeded.
                    stream.close();
                    descriptor.close();
                }
                // Show status text according to the action just taken
                publishCompletion();
            }
            else
                publishProgress(statusKey, "File write: Descriptor error");
        }
        catch (FileNotFoundException e) {
            publishProgress(statusKey, "File write: File may already exist");
        }
        catch (IOException e) {
            publishProgress(statusKey, "File write: IOexception: " + e.getLocalizedMessage());
        }
    }

    /** Select formatter and charset based on the data present and the file type */
    private String buildText() {
        // Data sets are tested in a fixed order: track log, waypoints, airspaces, binary data,
        // then route, and the first non-null one decides. Each branch's default covers codes
        // without their own case. For example, 217 gives UTM text, 220 gives airspace GPX, and
        // 221, with only a route set, reaches toDgrText.
        if (trackLog!=null)
            switch (format) {
                case 200:
                    charset = StandardCharsets.UTF_8;
                    return Checksum.formatTrack(trackLog, 0, text, faiGreatestDistance);
                case 201:
                    charset = StandardCharsets.ISO_8859_1;
                    return Checksum.formatTrackLatin1(trackLog, text);
                case 202:
                    charset = StandardCharsets.UTF_8;
                    return Checksum.formatTrackUtf8(trackLog, text);
                case 203:
                    charset = StandardCharsets.ISO_8859_1;
                    return Checksum.formatTrackOzi(trackLog);
                case 204:
                    charset = StandardCharsets.UTF_8;
                    return Checksum.formatTrackAnimation(trackLog);
                // Codes 6 and 7 reuse the formatters and charsets of 200 and 201 for files written
                // by writeToFile.
                case 6:
                    charset = StandardCharsets.UTF_8;
                    return Checksum.formatTrack(trackLog, 0, text, faiGreatestDistance);
                case 7:
                    charset = StandardCharsets.ISO_8859_1;
                    return Checksum.formatTrackLatin1(trackLog, text);
                default:
                    charset = StandardCharsets.UTF_8;
                    return Checksum.formatTrack(trackLog, 0, text, faiGreatestDistance);
            }
        else if (waypoints!=null)
            switch (format) {
                case 210:
                    charset = StandardCharsets.ISO_8859_1;
                    return WaypointFormatter.formatGeoText(waypoints);
                case 211:
                    charset = StandardCharsets.ISO_8859_1;
                    return WaypointFormatter.formatOziWaypoints(waypoints);
                case 212:
                    charset = StandardCharsets.ISO_8859_1;
                    return WaypointFormatter.formatKml(waypoints);
                case 213:
                    charset = StandardCharsets.ISO_8859_1;
                    return WaypointFormatter.formatTurnpointText(waypoints);
                case 214:
                    charset = StandardCharsets.ISO_8859_1;
                    return WaypointFormatter.formatWaypointDump(waypoints);
                case 215:
                    charset = StandardCharsets.ISO_8859_1;
                    return WaypointFormatter.formatCsvWaypoints(waypoints);
                case 216:
                    charset = StandardCharsets.UTF_8;
                    return WaypointFormatter.formatGpx(waypoints, text);
                default:
                    charset = StandardCharsets.ISO_8859_1;
                    return WaypointFormatter.formatUtmText(waypoints);
            }
        else if (airspaces != null)
            switch (format) {
                case 218:
                    charset = StandardCharsets.ISO_8859_1;
                    return RouteEncoder.toOpenAir(airspaces);
                case 219:
                    charset = StandardCharsets.ISO_8859_1;
                    return RouteEncoder.toOpenAirPoints(airspaces);
                default:
                    charset = StandardCharsets.UTF_8;
                    return RouteEncoder.toGpx(airspaces, text);
            }
        else if (binaryData!=null) {
            charset = StandardCharsets.ISO_8859_1;
            return RouteEncoder.decodeBinary(binaryData);
        }
        else {
            charset = StandardCharsets.ISO_8859_1;
            return IgcWriter.toDgrText(route);
        }
    }

    /** Show status text according to the action just taken */
    private void publishCompletion() {
        // Each handled code returns after its own message; code 6 shows the generated file name
        // instead of a text resource.
        switch (format) {
            case 200:
                publishProgress(statusKey, context.getString(R.string.file_write_kml_log_completed));
                return;
            case 201:
                publishProgress(statusKey, context.getString(R.string.file_write_igc_log_completed));
                return;
            case 202:
                publishProgress(statusKey, context.getString(R.string.file_write_gpx_log_completed));
                return;
            case 203:
                publishProgress(statusKey, context.getString(R.string.file_write_ozi_log_completed));
                return;
            case 204:
                publishProgress(statusKey, context.getString(R.string.file_write_animation_log_completed));
                return;
            case 7:
                publishProgress(statusKey, context.getString(R.string.file_write_xcontest_log_completed));
                return;
            case 6:
                publishProgress(statusKey, fileName);
                return;
            case 210:
                publishProgress(statusKey, context.getString(R.string.file_write_geo_wpt_completed));
                return;
            case 211:
                publishProgress(statusKey, context.getString(R.string.file_write_ozi_wpt_completed));
                return;
            case 212:
                publishProgress(statusKey, context.getString(R.string.file_write_kml_wpt_completed));
                return;
            case 213:
                publishProgress(statusKey, context.getString(R.string.file_write_winpilot_wpt_completed));
                return;
            case 214:
                publishProgress(statusKey, context.getString(R.string.file_write_compegps_wpt_completed));
                return;
            case 215:
                publishProgress(statusKey, context.getString(R.string.file_write_seeyou_wpt_completed));
                return;
            case 216:
                publishProgress(statusKey, context.getString(R.string.file_write_gpx_wpt_completed));
                return;
            case 217:
                publishProgress(statusKey, context.getString(R.string.file_write_utm_wpt_completed));
                return;
            case 218:
            case 219:
            case 220:
                publishProgress(statusKey, context.getString(R.string.file_write_airspace_completed));
                return;
            case 222:
                publishProgress(statusKey, context.getString(R.string.file_write_binary_airspace_completed));
                return;
        }
        // Code 223 and any code with no case above, such as 221, reach these messages.
        if (format==223)
            publishProgress(statusKey, context.getString(R.string.file_write_format_binary_airspace_completed));
        else
            publishProgress(statusKey, context.getString(R.string.file_write_operation_completed));
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // Each group requires its own data set to be the only non-null one and uri to be set;
        // otherwise only a status message is sent and nothing is written.
        switch (format) {
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
                // Format where incoming data is a track log
                if (trackLog!=null && waypoints==null && airspaces==null && route==null && binaryData==null && uri != null)
                    writeToUri();
                else
                    publishProgress(statusKey, context.getString(R.string.file_write_missing_tracklog_data));
                break;
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 217:
            case 216:
                // Waypoints
                if (waypoints!=null && trackLog==null && airspaces==null && route==null && binaryData==null && uri != null)
                    writeToUri();
                else
                    publishProgress(statusKey, context.getString(R.string.file_write_missing_waypoint_data));
                break;
            case 222:
            case 218:
            case 219:
            case 220:
                // Airspace file
                if (airspaces!=null && trackLog==null && waypoints==null && route==null && binaryData==null && uri != null)
                    writeToUri();
                else
                    publishProgress(statusKey, context.getString(R.string.file_write_missing_airspace_data));
                break;
            case 223:
                // Binary data
                if (airspaces==null && trackLog==null && waypoints==null && route==null && binaryData!=null && uri != null)
                    writeToUri();
                else
                    publishProgress(statusKey, context.getString(R.string.file_write_missing_binary_data));
                break;
            case 221:
                // Route
                if (trackLog==null && airspaces==null && waypoints==null && route!=null && binaryData==null && uri != null)
                    writeToUri();
                else
                    publishProgress(statusKey, context.getString(R.string.file_write_missing_route_data));
                break;
            default:
                // Types 6 and 7 are written to the application file directory
                if (format != 6 && format != 7)
                    publishProgress(statusKey, context.getString(R.string.file_write_unsupported_operation));
                else if (trackLog!=null)
                    writeToFile();
        }
        // The result is always 0; outcomes are reported only through progress messages.
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Lets attachActivity() finish the cleanup if no activity was attached at completion.
        finished = true;
        // Codes 6 and 7 open the login dialog with the generated file name, passing 3 or 2
        // according to the code; other codes only clear the task.
        if (gpsDump!=null)
            switch (format) {
                case 6:
                    gpsDump.showLoginDialog(fileName, 3);
                    break;
                case 7:
                    gpsDump.showLoginDialog(fileName, 2);
                    break;
                default:
                    gpsDump.onClearTask();
                    break;
            }
        releaseResources();
        finishTask();
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Every publishProgress call in this task passes two strings, a key and a text, which are
        // forwarded with taskId.
        String title = progress[0];
        String text = progress[1];
        if (gpsDump!=null)
            gpsDump.dispatchMessage(taskId, title, text);
    }

    @Override
    protected void onCancelled() {
        // Sets both flags before notifying the activity, then releases resources and finishes as a
        // normal completion does.
        finished = true;
        cancelled = true;
        if (gpsDump!=null)
            gpsDump.onCancelTask();
        releaseResources();
        finishTask();
    }

    @Override
    protected void onPreExecute() {
        gpsDump.onNoOp();
    }

    @Override
    public void attachActivity(Activity activity) {
        // The activity must be a GpsDump or the cast throws. If the task has already finished, the
        // new activity is told to clear it, and releaseResources and finishTask run again here.
        gpsDump = (GpsDump) activity;
        if (finished && gpsDump != null) {
            gpsDump.onClearTask();
            releaseResources();
            finishTask();
        }
    }
}
