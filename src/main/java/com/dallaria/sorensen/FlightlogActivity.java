/*
 * Uploads one or more tracklog files to a flight log web server over HTTP and lets the user tick
 * competitions for each uploaded flight. onCreate reads the upload settings from the launching
 * intent and starts UploadTask; when the activity is rebuilt from saved state, it restores those
 * settings and starts no upload. UploadTask logs in, sends each track as multipart form data,
 * scans every HTML reply with parseResponse's tag-stack scanner, and logs out. When a reply
 * carries competition checkboxes, the worker thread publishes a status-2 progress result, the UI
 * thread builds the checkbox list, and the worker polls the volatile contestDone flag until Submit
 * is pressed. onPostExecute then shows a per-track summary or an error dialog, and each dialog's
 * button finishes the activity.
 */
package com.dallaria.sorensen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Screen that runs one upload session and shows its progress. The worker thread and the UI thread
 * share the contest fields below, and they hand control back and forth through contestDone.
 */
public class FlightlogActivity extends Activity
{
    /**
     * When true, login, upload and logout replies are read from files in the external files
     * directory instead of being fetched. It starts false, and nothing in this class assigns it.
     */
    private boolean offlineMode = false;

    /**
     * Progress line. onProgressUpdate and the debug-file helpers update it.
     */
    private TextView statusText;

    /**
     * The server's scheme and host (with a port if one is given), from the flightlogServer
     * setting.
     */
    private Uri server;

    /**
     * Set by sleepQuietly when a sleep throws. doInBackground copies it into the final result's
     * interrupted field.
     */
    private boolean sleepInterrupted;

    /**
     * Name of a file in the external files directory. The exact name server.txt marks it as a
     * batch list of track file names, one per line.
     */
    private String filename;
    private String username;
    private String password;
    /**
     * Sent as the l query parameter on every request URL. It defaults to 1 when the intent has no
     * extra.
     */
    private int country;
    /**
     * Sent as the country_id form part only when it is non-zero, and it defaults to 0. With the
     * default, the upload carries no takeoff country.
     */
    private int  takeoffCountry;
    private String glider;
    private boolean tandem;
    private String comment;
    /**
     * Sent as the class_id form part of every upload. It defaults to 1.
     */
    private int flightType;

    /**
     * Track file names to upload, filled by loadTrackFile. It holds either the single filename or
     * the lines of the batch file.
     */
    private String [] trackFiles;

    /**
     * Parallel to contestChecked: entry n is the form field posted when checkbox n is ticked.
     * showContestList rebuilds both lists on the UI thread, and selectCompetitions reads them on
     * the worker thread once contestDone is true.
     */
    private List<FormField> contestEntries;
    private List<Boolean> contestChecked;
    /**
     * Handshake flag. selectCompetitions clears it and then polls it, and onSubmitClicked sets it
     * from the UI thread. Because it is volatile, the write made on the UI thread is seen by the
     * polling loop.
     */
    private volatile boolean contestDone;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.flightlog_activity);

        statusText = findViewById(R.id.flightlog_text_status);
        // Only the scheme and authority of this Uri are used when request URLs are built, so any
        // path in the setting is dropped.
        server = Uri.parse(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("flightlogServer", "https://flightlog.org"));

        // The task is created in both branches, but only a fresh start executes it. A restored
        // instance shows the layout without starting a new upload.
        AsyncTask<Integer, ParseResult, ParseResult> uploadTask = new UploadTask();
        // onSaveInstanceState writes flightlog_action every time, so the key's presence marks a
        // bundle that holds all the settings read below.
        if (savedInstanceState != null && savedInstanceState.containsKey("flightlog_action"))
        {
            filename = savedInstanceState.getString("flightlog_filename");
            username = savedInstanceState.getString("flightlog_username");
            password = savedInstanceState.getString("flightlog_password");
            country = savedInstanceState.getInt("flightlog_country");
            takeoffCountry = savedInstanceState.getInt("flightlog_takeoff_country");
            glider = savedInstanceState.getString("flightlog_glider");
            tandem = savedInstanceState.getBoolean("flightlog_tandem");
            comment = savedInstanceState.getString("flightlog_comment");
            flightType = savedInstanceState.getInt("flightlog_flight_type");
        }
        else
        {
            Intent intent = getIntent();
            filename = intent.getStringExtra("EXTRA_FILENAME");
            username = intent.getStringExtra("EXTRA_USERNAME");
            password = intent.getStringExtra("EXTRA_PASSWORD");
            // Defaults used when an extra is missing: country 1, takeoff country 0 (no country_id
            // part sent) and flight type 1. String extras that are missing come back as null.
            country = intent.getIntExtra("EXTRA_COUNTRY", 1);
            takeoffCountry = intent.getIntExtra("EXTRA_TAKEOFF_COUNTRY", 0);
            glider = intent.getStringExtra("EXTRA_GLIDER");
            tandem = intent.getBooleanExtra("EXTRA_TANDEM", false);
            comment = intent.getStringExtra("EXTRA_COMMENT");
            flightType = intent.getIntExtra("EXTRA_FLIGHT_TYPE", 1);

            // The Integer argument is not read by doInBackground.
            uploadTask.execute(0);
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves only the launch settings. The track list, contest lists and upload progress are
        // not stored, which matches onCreate not restarting an upload on restore.
        savedInstanceState.putString("flightlog_filename", filename);
        savedInstanceState.putString("flightlog_username", username);
        savedInstanceState.putString("flightlog_password", password);

        savedInstanceState.putInt("flightlog_country", country);
        savedInstanceState.putInt("flightlog_takeoff_country", takeoffCountry);

        savedInstanceState.putString("flightlog_glider", glider);
        savedInstanceState.putBoolean("flightlog_tandem", tandem);
        savedInstanceState.putString("flightlog_comment", comment);
        savedInstanceState.putInt("flightlog_flight_type", flightType);
        // Marker key that onCreate checks to decide whether the bundle carries the settings.
        savedInstanceState.putBoolean("flightlog_action", true);

        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onStop()
    {
        super.onStop();
    }


    /**
     * Carries both the short progress messages published during the upload and the final outcome
     * passed to onPostExecute. Only the fields that matter for the current step are filled in.
     */
    private static class ParseResult
    {
        // 0 = ok, 1 = error, 2 = select competitions
        int status = 0;
        /**
         * Text shown in statusText during progress, or as the error dialog body when status is 1.
         */
        String message;
        /**
         * Copied from sleepInterrupted at the end of doInBackground.
         */
        boolean interrupted;
        /**
         * User ID taken from the login reply's link. It is sent as the user_id query parameter on
         * uploads and competition posts.
         */
        String userId;
        /**
         * A non-null value means parseResponse found the link or form it was looking for. For an
         * upload reply, null means no competition form was found.
         */
        String url;
        String tripId;
        /**
         * Three parallel lists, one entry per competition checkbox in the order found: the input's
         * name, its value and the text that follows it, used as the label.
         */
        ArrayList<String> competitionNames;
        ArrayList<String> competitionValues;
        ArrayList<String> competitionLabels;
        /**
         * One line per track file, shown in the completion dialog.
         */
        CharSequence[] trackResults;

        /**
         * The status starts at 0 through its field initializer, so callers set it to 1 or 2
         * explicitly.
         */
        ParseResult(String message)
        {
            this.message = message;
            interrupted = false;
            userId = null;
            url = null;
            tripId = null;
            competitionNames = null;
            competitionValues = null;
            competitionLabels = null;
            trackResults = null;
        }
    }

    /**
     * A name and value pair written into the url-form-encoded competition post.
     */
    private static class FormField
    {
        String name;
        String value;

        FormField(String name, String value)
        {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Runs the login, upload and logout sequence on a worker thread. Its progress and result
     * callbacks run on the UI thread.
     */
    private class UploadTask extends AsyncTask<Integer, ParseResult, ParseResult>
    {
        @Override
        protected ParseResult doInBackground(Integer... tasks)
        {
            ParseResult parseResult;

            // Fills trackFiles before any network traffic. A missing or unreadable list ends the
            // task here with status 1, and no login is attempted.
            parseResult = loadTrackFile();
            if (parseResult.status == 1)
                return parseResult;

            String response;
            try
            {
                // Log in and get the user ID.
                publishProgress(new ParseResult("Sending login data"));
                if (offlineMode)
                {
                    readDebugFile("response-login.html");
                }
                else
                {
                    response = fetchLoginPage();
                    writeDebugFile(response, "debug-login.html");
                    // A type 0 parse yields userId and status 0 only when the user-ID link was
                    // found. A wrong password or an unrecognised page gives status 1.
                    parseResult = parseResponse(response, 0);
                }

                if (parseResult.status == 0)
                {
                    // Upload all tracklogs
                    CharSequence [] results = new CharSequence [trackFiles.length];
                    String tripId;
                    String userId = parseResult.userId;
                    for (int n = 0; n < trackFiles.length; n++)
                    {
                        // Sleep between each tracklog
                        if (n != 0)
                            sleepQuietly(1000);

                        // Batch entries are resolved relative to the external files directory, the
                        // same directory that holds the batch file itself.
                        File file = new File(getExternalFilesDir(null), trackFiles[n]);
                        // Drops the last four characters as the extension, e.g. "flight1.igc"
                        // becomes "flight1". A shorter name gives an empty one.
                        String trackName = trackFiles[n].substring(0, Math.max(0, trackFiles[n].length() - 4));

                        // A missing entry is reported and skipped, and the remaining tracks are
                        // still uploaded. An empty name resolves to the directory itself and lands
                        // here.
                        if (!file.isFile())
                        {
                            results[n] = trackName + ": File does not exist";
                            ParseResult tmp = new ParseResult(String.format(Locale.US, "Track %d: File does not exist", n + 1));
                            publishProgress(tmp);
                            continue;
                        }

                        // Upload the tracklog.
                        ParseResult tmp = new ParseResult(String.format(Locale.US, "Track %d: Sending data", n + 1));
                        publishProgress(tmp);

                        if (offlineMode)
                        {
                            response = readDebugFile("response-upload.html");
                            // Replaces a missing reply file with an empty string so that the
                            // contains check below cannot fail on null.
                            if (response == null)
                                response = "";
                        }
                        else
                        {
                            response = uploadTrack(file, userId, trackFiles[n], false);
                            writeDebugFile(response, "debug-upload1.html");
                        }


                        // When the server asks for a registered takeoff, send the tracklog again
                        // with the start set to unknown.
                        boolean unknownStart = response.contains("When you don't specify a registered takeoff");
                        // The second upload passes noStart, which adds a start=unknown form part.
                        // The result line later records this case.
                        if (unknownStart)
                        {
                            sleepQuietly(1000);

                            tmp = new ParseResult(String.format(Locale.US, "Track %d: No start, resending data", n + 1));
                            publishProgress(tmp);

                            response = uploadTrack(file, userId, trackFiles[n], true);
                            writeDebugFile(response, "debug-upload2.html");
                        }

                        // Type 2 sets status 1 if the reply contains a country_id select at depth
                        // 8. Otherwise url and tripId are set only when a form with an action and
                        // a trip_id closes as the outermost element.
                        parseResult = parseResponse(response, 2);
                        if (parseResult.status == 1)
                        {
                            results[n] = trackName + ": Upload failed";
                            tmp = new ParseResult(String.format(Locale.US, "Track %d: Upload failed", n + 1));
                            publishProgress(tmp);
                            continue;
                        }
                        // Without a competition form there is nothing to post, so the track is
                        // counted as uploaded.
                        if (parseResult.url == null)
                        {
                            results[n] = trackName + ": Ok, no comps to select";
                            tmp = new ParseResult(String.format(Locale.US, "Track %d: No comp(s) to select", n + 1));
                            publishProgress(tmp);
                            continue;
                        }


                        // Select competitions
                        tripId = parseResult.tripId;
                        // Blocks this worker thread until the user presses Submit or the activity
                        // is destroyed.
                        List<FormField> fields = selectCompetitions(parseResult);
                        // An empty list means either that nothing was ticked or that the activity
                        // went away. In both cases no competition post is made.
                        if (fields.size() == 0)
                        {
                            results[n] = trackName + ": Ok, no comps selected";
                            tmp = new ParseResult(String.format(Locale.US, "Track %d: No comp selected", n + 1));
                            publishProgress(tmp);
                            continue;
                        }

                        response = postCompetitionSelection(userId, tripId, fields);
                        writeDebugFile(response, "debug-contest.html");

                        // A status-1 result here still counts the track as uploaded. Only the
                        // competition step is reported as failed.
                        parseResult = parseResponse(response, 3);
                        if (parseResult.status == 1)
                        {
                            results[n] = trackName + ": Ok (failed to select comps)";
                            tmp = new ParseResult(String.format(Locale.US, "Track %d: Failed comp(s) selected", n + 1));
                            publishProgress(tmp);
                            continue;
                        }

                        if (unknownStart)
                            results[n] = trackName + ": Ok (unknown start)";
                        else
                            results[n] = trackName + ": Ok";

                        tmp = new ParseResult(String.format(Locale.US, "Track %d: Comp(s) selected", n + 1));
                        publishProgress(tmp);
                    }


                    // Log out
                    if (offlineMode)
                    {
                        readDebugFile("response-logout.html");
                    }
                    else
                    {
                        // The logout reply is only written to a debug file, and its content does
                        // not affect the result.
                        response = fetchLogout();
                        writeDebugFile(response, "debug-logout.html");
                    }


                    // parseResult is whichever result was parsed last: the final track's reply, or
                    // the login result if no track reached the server. Its status is forced to 0,
                    // so the summary dialog is shown even when some tracks failed.
                    parseResult.trackResults = results;
                    parseResult.status = 0;
                }
                else
                {
                    // Log out
                    if (offlineMode)
                    {
                        readDebugFile("response-logout.html");
                    }
                    else
                    {
                        // A failed login still attempts a logout. parseResult keeps status 1 and
                        // its message, so onPostExecute shows the error dialog.
                        response = fetchLogout();
                        writeDebugFile(response, "debug-logout.html");
                    }
                }
            }
            catch (IOException e)
            {
                // Any network or file error, including a timeout, ends the whole batch here. No
                // logout is attempted, and the exception's message becomes the error text.
                parseResult = new ParseResult(e.getLocalizedMessage());
                parseResult.status = 1;
                return parseResult;
            }

            // Set on whichever result is returned at the end, success or failure. The early
            // returns skip this line.
            parseResult.interrupted = sleepInterrupted;

            return parseResult;
        }

        @Override
        protected void onProgressUpdate(ParseResult... results)
        {
            // Only the first published result is used; each publishProgress call here passes
            // exactly one.
            statusText.setText(results[0].message);

            // Status 2 is used only by selectCompetitions. It replaces the container's views with
            // the checkbox list that the worker thread is waiting on.
            if (results[0].status == 2)
                showContestList(results[0]);
        }

        @Override
        protected void onPostExecute(ParseResult result)
        {
            // Asks for the orientation to follow the device sensor once the upload has ended.
            FlightlogActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            try
            {
                // doInBackground returns status 0 only from the branch that fills trackResults,
                // because the login and load results carry status 0 or 1 only. So the loop below
                // has a non-null array to read.
                if (result.status == 0)
                {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(FlightlogActivity.this);

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(FlightlogActivity.this,
                            android.R.layout.simple_list_item_1);
                    for (CharSequence item : result.trackResults)
                        adapter.add(item.toString());
                    // Tapping any line in the summary finishes the activity, the same as pressing
                    // Ok.
                    dialog.setAdapter(adapter, (dialogInterface, which) -> onBatchOkClicked(dialogInterface, which));

                    final AlertDialog d = dialog.create();
                    d.setTitle("Upload completed");
                    // Not cancelable, so the user can leave only through a button or list item,
                    // each of which finishes the activity.
                    d.setCancelable(false);
                    d.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", (dialogInterface, which) -> onUploadOkClicked(dialogInterface, which));
                    d.show();
                }
                else if (result.status == 1)
                {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(FlightlogActivity.this);
                    dialog.setTitle("Upload error")
                            .setMessage(result.message)
                            .setCancelable(false)
                            .setNeutralButton("Ok", (dialogInterface, which) -> onErrorOkClicked(dialogInterface, which));
                    dialog.show();
                }
            }
            catch (WindowManager.BadTokenException ignored)
            {
            }
        }

        /**
         * Sends the user name and password as query parameters of a GET request and returns the
         * page body as UTF-8 text. parseResponse type 0 reads the user ID from that page.
         */
        private String fetchLoginPage() throws IOException
        {
            String response;
            BufferedInputStream inputStream;

            Uri.Builder uriBuilder = new Uri.Builder()
                    .scheme(server.getScheme())
                    .encodedAuthority(server.getEncodedAuthority())
                    .appendPath("fl.html")
                    .appendQueryParameter("l", String.format(Locale.US, "%d", country))
                    .appendQueryParameter("a", "37")
                    .appendQueryParameter("form", "login")
                    .appendQueryParameter("url", "")
                    .appendQueryParameter("login_name", username)
                    .appendQueryParameter("pw", password)
                    .appendQueryParameter("login", "Login")
                    .appendQueryParameter("lng", "en");
            URL url = new URL(uriBuilder.build().toString());

            long t0 = System.currentTimeMillis();

            HttpURLConnection urlConnection;
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Ten-second connect and read limits. A timeout raises an IOException that
            // doInBackground turns into an error dialog.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setDoInput(true);
            // Sets the Host header explicitly to the configured authority, including any port.
            urlConnection.setRequestProperty("Host", server.getEncodedAuthority());
            urlConnection.setRequestProperty("User-Agent", "GpsDump");

            inputStream = new BufferedInputStream(urlConnection.getInputStream());
            response = IOUtils.toString(inputStream, StandardCharsets.UTF_8);

            // Pads the login round trip to at least one second. For example, a reply that arrives
            // in 300 ms is followed by a 700 ms sleep, while a 1500 ms reply gets no sleep.
            long t1 = System.currentTimeMillis();
            if (t1 - t0 < 1000)
                sleepQuietly(1000 - (t1 - t0));

            return response;
        }

        /**
         * Requests the logout page with the same country parameter and returns its body. The
         * connection is disconnected after the body has been read.
         */
        private String fetchLogout() throws IOException
        {
            Uri.Builder uri = new Uri.Builder()
                    .scheme(server.getScheme())
                    .encodedAuthority(server.getEncodedAuthority())
                    .appendPath("fl.html")
                    .appendQueryParameter("l", String.format(Locale.US, "%d", country))
                    .appendQueryParameter("a", "38");
            URL url = new URL(uri.build().toString());

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setRequestProperty("Host", server.getEncodedAuthority());
            connection.setRequestProperty("User-Agent", "GpsDump");

            BufferedInputStream inputStream;
            inputStream = new BufferedInputStream(connection.getInputStream());
            String response = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            connection.disconnect();

            return response;
        }

        /**
         * Posts the ticked competition fields as a url-form-encoded body to the same page, with
         * the trip ID and enter_comps in the query. It returns the reply for a type 3 parse.
         */
        private String postCompetitionSelection(String userId, String tripId, List<FormField> fields) throws IOException
        {
            Uri.Builder uri = new Uri.Builder()
                    .scheme(server.getScheme())
                    .encodedAuthority(server.getEncodedAuthority())
                    .appendPath("fl.html")
                    .appendQueryParameter("l", String.format(Locale.US, "%d", country))
                    .appendQueryParameter("user_id", userId)
                    .appendQueryParameter("a", "30")
                    .appendQueryParameter("no_start", "y")
                    .appendQueryParameter("trip_id", tripId)
                    .appendQueryParameter("enter_comps", "1");
            URL url = new URL(uri.build().toString());

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Host", server.getEncodedAuthority());
            connection.setRequestProperty("User-Agent", "GpsDump");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream outputStream = connection.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), false);
            // Joins the fields as name=value pairs separated by '&'. For example, fields c5=1 and
            // reg_trip_in_comps=Continue produce c5=1&reg_trip_in_comps=Continue. Names are
            // written unchanged, and values pass through TextUtils.htmlEncode.
            for (int i = 0; i < fields.size(); i++)
            {
                if (i != 0)
                    writer.append('&');
                writer.append(fields.get(i).name);
                writer.append('=');
                writer.append(TextUtils.htmlEncode(fields.get(i).value));
            }

            writer.flush();
            // Closing the writer closes the request body before the response stream is opened, so
            // the full form is sent first.
            writer.close();

            BufferedInputStream inputStream;
            inputStream = new BufferedInputStream(connection.getInputStream());
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }

        /**
         * Builds a multipart/form-data request by hand. In order, it writes the form marker, the
         * optional country_id, the optional start=unknown, class_id, brandmodel, optional
         * multiplace, cnt, description and finally the raw track file, and it returns the reply
         * text.
         */
        private String uploadTrack(File file, String userId, String fileName, boolean noStart) throws IOException
        {
            // The boundary changes with the current time, so two uploads a second apart use
            // different boundaries. It must not appear inside the track file's bytes.
            String boundary = "GpsDump-" + System.currentTimeMillis();

            Uri.Builder uri = new Uri.Builder()
                    .scheme(server.getScheme())
                    .encodedAuthority(server.getEncodedAuthority())
                    .appendPath("fl.html")
                    .appendQueryParameter("l", String.format(Locale.US, "%d", country))
                    .appendQueryParameter("user_id", userId)
                    .appendQueryParameter("a", "30")
                    .appendQueryParameter("no_start", "y");

            URL url = new URL(uri.build().toString());

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Host", server.getEncodedAuthority());
            connection.setRequestProperty("User-Agent", "GpsDump");
            connection.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s", boundary));
            OutputStream outputStream = connection.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), false);

            // Each part starts with --boundary and CRLF, then its headers, a blank line, the value
            // and a closing CRLF.
            writer.append("--").append(boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"form\"\r\n\r\ntrip_form\r\n");
            // Each part is flushed at once so the writer's buffer is empty before the file bytes
            // are written straight to outputStream. Without the flush, the buffered text and the
            // file bytes could reach the socket out of order.
            writer.flush();

            if (takeoffCountry != 0)
            {
                writer.append("--").append(boundary).append("\r\n");
                // Sent only when a takeoff country was given. Leaving it out lets the server
                // decide about the takeoff.
                writer.format(Locale.US, "Content-Disposition: form-data; name=\"country_id\"\r\n\r\n%d\r\n", takeoffCountry);
                writer.flush();
            }

            // Set only on the resend that follows the server's request for a registered takeoff.
            if (noStart)
            {
                writer.append("--").append(boundary).append("\r\n");
                writer.append("Content-Disposition: form-data; name=\"start\"\r\n\r\nunknown\r\n");
                writer.flush();
            }

            writer.append("--").append(boundary).append("\r\n");
            writer.format(Locale.US, "Content-Disposition: form-data; name=\"class_id\"\r\n\r\n%d\r\n", flightType);
            writer.flush();

            writer.append("--").append(boundary).append("\r\n");
            writer.format(Locale.US, "Content-Disposition: form-data; name=\"brandmodel\"\r\n\r\n%s\r\n", glider);
            writer.flush();

            if (tandem)
            {
                writer.append("--").append(boundary).append("\r\n");
                writer.append("Content-Disposition: form-data; name=\"multiplace\"\r\n\r\ny\r\n");
                writer.flush();
            }

            writer.append("--").append(boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"cnt\"\r\n\r\n1\r\n");
            writer.flush();

            writer.append("--").append(boundary).append("\r\n");
            // The comment text is passed through TextUtils.htmlEncode before it is written as the
            // description value.
            writer.format(Locale.US, "Content-Disposition: form-data; name=\"description\"\r\n\r\n%s\r\n", TextUtils.htmlEncode(comment));
            writer.flush();

            writer.append("--").append(boundary).append("\r\n");
            writer.format(Locale.US, "Content-Disposition: form-data; name=\"tracklog\"; filename=\"%s\"\r\n", fileName);
            writer.append("Content-Type: application/kml\r\n\r\n");
            writer.flush();
            // Copies the file's raw bytes in 4 KB chunks past the writer, so no character encoding
            // is applied to the track.
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, bytesRead);
            }
            // Flushes the file bytes before the writer appends the CRLF that ends the part,
            // keeping the two in order.
            outputStream.flush();
            fis.close();
            writer.append("\r\n");
            writer.flush();

            // End of multipart/form-data.
            writer.append("--").append(boundary).append("--\r\n");
            writer.close();

            BufferedInputStream inputStream;
            inputStream = new BufferedInputStream(connection.getInputStream());
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }

        /**
         * Resolves filename in the external files directory and fills trackFiles. It returns
         * status 0 with an empty message, or status 1 with a message naming the file.
         */
        private ParseResult loadTrackFile()
        {
            ParseResult parseResult;

            File file = new File(getExternalFilesDir(null), filename);
            if (!file.exists())
            {
                parseResult = new ParseResult(String.format(Locale.US, "File %s does not exist", filename));
                parseResult.status = 1;
                return parseResult;
            }

            // If this is a batch file, then upload multiple files
            if (filename.equals("server.txt"))
            {
                try
                {
                    String names = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                    // String.split drops trailing empty entries, so "a.igc\nb.igc\n" gives two
                    // names. A file of only newlines, such as "\n\n", gives an empty array, while
                    // an empty file gives one empty name that later fails as a missing file.
                    trackFiles = names.split("\n");
                    if (trackFiles.length == 0)
                    {
                        parseResult = new ParseResult("No file names in batch file");
                        parseResult.status = 1;
                        return parseResult;
                    }
                }
                catch (FileNotFoundException e)
                {
                    parseResult = new ParseResult(String.format(Locale.US, "File %s does not exist", filename));
                    parseResult.status = 1;
                    return parseResult;
                }
                catch (IOException e)
                {
                    parseResult = new ParseResult(String.format(Locale.US, "File %s IO exception", filename));
                    parseResult.status = 1;
                    return parseResult;
                }
            }
            else
            {
                // A plain track file becomes a one-entry list, so the upload loop handles both
                // cases the same way.
                trackFiles = new String[1];
                trackFiles[0] = filename;
            }

            parseResult = new ParseResult("");
            parseResult.status = 0;

            return parseResult;
        }

        /**
         * Hands the parsed checkboxes to the UI and waits for Submit. Returns the ticked fields
         * plus the submit field, or an empty list when nothing is ticked or the activity is gone.
         */
        private List<FormField> selectCompetitions(ParseResult parseResult)
        {
            // Show the competitions and wait until the user submits the selection.
            List<FormField> fields = new ArrayList<>();

            // Status 2 makes onProgressUpdate build the checkbox list from these three parallel
            // lists on the UI thread.
            ParseResult tmp = new ParseResult("Select competition(s):");
            tmp.status = 2;
            tmp.competitionNames = parseResult.competitionNames;
            tmp.competitionLabels = parseResult.competitionLabels;
            tmp.competitionValues = parseResult.competitionValues;
            // Cleared before publishing, so a Submit press left over from an earlier track cannot
            // end this wait at once.
            contestDone = false;
            publishProgress(tmp);

            // Polls every 100 ms on the background thread until Submit, or until the activity is
            // destroyed, which selects nothing.
            while (!contestDone && !isDestroyed())
                sleepQuietly(100);
            if (!contestDone)
                return fields;

            // contestChecked and contestEntries share indices because showContestList appends to
            // both in the same loop.
            for (int n = 0; n < contestChecked.size(); n++)
            {
                if (!contestChecked.get(n))
                    continue;

                FormField field = contestEntries.get(n);
                fields.add(field);
            }

            // The submit field is added only when at least one box is ticked. An empty selection
            // therefore stays empty, and the caller skips the post.
            if (fields.size() != 0)
                fields.add(new FormField("reg_trip_in_comps", "Continue"));

            return fields;
        }

        /**
         * The handler for list items, the Ok button and the error button all finish the activity,
         * whichever item or button was chosen.
         */
        private void onBatchOkClicked(DialogInterface dialog, int which)
        {
            FlightlogActivity.this.finish();
        }

        private void onUploadOkClicked(DialogInterface dialog, int which)
        {
            FlightlogActivity.this.finish();
        }

        private void onErrorOkClicked(DialogInterface dialog, int which)
        {
            FlightlogActivity.this.finish();
        }
    }


    /**
     * Runs on the UI thread. Setting the volatile flag releases the worker thread's polling loop
     * in selectCompetitions, and a second press does nothing.
     */
    private void onSubmitClicked(View view)
    {
        if (contestDone)
            return;

        contestDone = true;
    }

    /**
     * Adds one unticked checkbox in its own row. Toggling it writes the new state into
     * contestChecked at position n.
     */
    private void addCompetitionCheckbox(ViewGroup parent, String label, int n)
    {
        ViewGroup rowContainer = addRow(parent);

        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(label);
        checkBox.setChecked(false);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            int index;

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                contestChecked.set(index, isChecked);
            }

            // Stores the row index in the listener before the listener is registered, so each
            // checkbox updates its own slot.
            CompoundButton.OnCheckedChangeListener setIndex(int index)
            {
                this.index = index;
                return this;
            }

        }.setIndex(n));
        rowContainer.addView(checkBox);
    }


    /**
     * The Submit button is the only way to set contestDone short of the activity being destroyed.
     */
    private void addSubmitButton(ViewGroup parent)
    {
        ViewGroup rowContainer = addRow(parent);

        Button button = new Button(this);
        button.setText(getString(R.string.flightlog_submit));
        button.setOnClickListener((View view) -> onSubmitClicked(view));
        rowContainer.addView(button);
    }

    /**
     * Wraps each widget in its own vertical LinearLayout row that is appended to parent.
     */
    private ViewGroup addRow(ViewGroup parent)
    {
        LinearLayout rowContainer = new LinearLayout(this);
        rowContainer.setOrientation(LinearLayout.VERTICAL);
        parent.addView(rowContainer);
        return rowContainer;
    }


    /**
     * Rebuilds the competition list on the UI thread for each track that reaches the selection
     * step. It replaces both lists and all child views, so an earlier track's choices are
     * discarded.
     */
    private void showContestList(ParseResult parseResult)
    {
        contestEntries = new ArrayList<>();
        contestChecked = new ArrayList<>();

        ViewGroup container = findViewById(R.id.flightlog_container);
        container.removeAllViews();

        int index = 0;
        // With no competitions, only Submit is shown. Pressing it leaves contestChecked empty, so
        // selectCompetitions returns an empty list.
        if (parseResult.competitionNames == null || parseResult.competitionNames.size() == 0)
        {
            addSubmitButton(container);
            return;
        }

        for (int n = 0; n < parseResult.competitionNames.size(); n++)
        {
            // Pairs the checkbox's name and value for posting. Its label is the text that followed
            // the input tag in the reply.
            FormField field = new FormField(parseResult.competitionNames.get(n), parseResult.competitionValues.get(n));
            contestEntries.add(field);
            contestChecked.add(false);
            addCompetitionCheckbox(container, parseResult.competitionLabels.get(n), index);

            index++;
        }

        addSubmitButton(container);
    }


    // type: 0 = login response, 1 = upload response with a map link,
    // 2 = upload response with the competition form, 3 = competition selection response.
    private ParseResult parseResponse(String response, int type)
    {
        // A stack of open tags indexed by depth: levelTag holds each lower-case tag name,
        // levelAttrib its attribute text and levelText the trimmed text that runs up to the next
        // tag. The type-specific checks read these arrays when a tag closes, while the whole path
        // to it is still on the stack.
        String [] levelTag;
        String [] levelAttrib;
        String [] levelText;

        ParseResult parseResult = new ParseResult(null);

        // Thirty open tags at most. Opening a thirty-first raises a parse error instead of
        // overflowing the arrays.
        final int MAX_LEVEL = 30;
        levelTag = new String[MAX_LEVEL];
        levelAttrib = new String[MAX_LEVEL];
        levelText = new String[MAX_LEVEL];

        String link = null;
        // The number of tags currently open. The slot at level - 1 holds the innermost one.
        int level = 0;

        int responseLen = response.length();
        int idx0Tag, idx1Tag, idx2ToTag;
        int idx0Attrib, idx1Attrib;
        // For type 1 this holds the href of the matched link, and for type 3 the text of a
        // top-level pre element. The final checks after the scan read it.
        String previousText = null;

        // Scan position in response. Each pass starts at or before the next '<'.
        int idx0 = 0;
        while (idx0 < responseLen)
        {
            // Find the next tag start.
            idx0Tag = response.indexOf('<', idx0);
            if (idx0Tag < 0)
                break;

            // Validate that there is a character after the tag start.
            if (idx0Tag + 1 >= responseLen)
            {
                parseResult.message = String.format(Locale.US, "HTML parse error at %d: Missing '<'", idx0Tag);
                parseResult.status = 1;
                break;
            }

            // Check for and ignore comment markup.
            if (response.startsWith("!--", idx0Tag + 1))
            {
                // Searches from the comment start and resumes just past "-->". For example, "<!--
                // x --><b>" continues at "<b>".
                idx0 = response.indexOf("-->", idx0Tag);
                if (idx0 >= 0)
                {
                    idx0 += 3;
                }
                else
                {
                    parseResult.message = String.format(Locale.US, "HTML parse error at %d: Missing '-->'", idx0Tag);
                    parseResult.status = 1;
                    break;
                }
                continue;
            }

            // Find the next tag end
            idx1Tag = response.indexOf('>', idx0Tag + 1);
            if (idx1Tag < 0)
            {
                parseResult.message = String.format(Locale.US, "HTML parse error at %d: Missing '>'", idx0Tag);
                parseResult.status = 1;
                break;
            }
            // Position right after '>', where this tag's text begins.
            int idxNextStart = idx1Tag + 1;

            // At this point the name still includes its attributes. For example, "<a href='x'>"
            // gives "a href='x'", which the open-tag branch splits later.
            String tagName = response.substring(idx0Tag + 1, idx1Tag);
            tagName = tagName.trim();
            if (tagName.length() == 0)
            {
                parseResult.message = String.format(Locale.US, "HTML parse error at %d: Empty tag", idx0Tag);
                parseResult.status = 1;
                break;
            }


            // See if this is a close tag, example: </a>
            if (tagName.charAt(0) == '/')
            {
                tagName = tagName.substring(1);
                tagName = tagName.toLowerCase(Locale.US);

                // Close tags of these tags are ignored, they are not kept on the level stack.
                if (tagName.compareTo("p") == 0 || tagName.compareTo("br") == 0 || tagName.compareTo("hr") == 0 ||
                    tagName.compareTo("img") == 0 || tagName.compareTo("option") == 0 || tagName.compareTo("pre") == 0 ||
                    tagName.compareTo("input") == 0)
                {
                    idx0 = idxNextStart;
                    continue;
                }

                // When a close tag is found then must be at a level > 0 and must match
                // with the most recent tag.
                if (level <= 0)
                {
                    parseResult.message = String.format(Locale.US, "HTML parse error at %d:\nEnd tag at level 0\n%s", idx0Tag, response.substring(idx0Tag + 1, idx1Tag).trim());
                    parseResult.status = 1;
                    break;
                }

                if (tagName.length() == 0)
                {
                    parseResult.message = String.format(Locale.US, "HTML parse error at %d: Missing tag name", idx0Tag);
                    parseResult.status = 1;
                    break;
                }

                // The close tag has to match the innermost open tag.
                if (tagName.compareTo(levelTag[level - 1]) != 0)
                {
                    // A "</tr>" closing an open "<td>" at level 6 is tolerated.
                    if (tagName.compareTo("tr") != 0 || level != 6)
                    {
                        parseResult.message = String.format(Locale.US, "HTML parse error at %d (level %d)(2):\nBad end tag (%s, %s)\n%s", idx0Tag, level - 1, tagName, levelTag[level - 1], response.substring(idx0Tag, Math.min(idx0Tag + 200, responseLen)));
                        parseResult.status = 1;
                        break;
                    }
                    if (levelTag[level - 1].compareTo("td") != 0)
                    {
                        parseResult.message = String.format(Locale.US, "HTML parse error at %d: Bad end tag (1)", idx0Tag);
                        parseResult.status = 1;
                        break;
                    }
                }

                // These checks run before the closing tag is popped. The innermost element is
                // therefore at levelTag[level - 1], with its full ancestor path below it.
                if (type == 0)
                {
                    // First, check for and return that the password is wrong.
                    if (level == 9 && levelTag[8].compareTo("span") == 0 && levelTag[7].compareTo("td") == 0 &&
                        levelTag[6].compareTo("tr") == 0 && levelTag[5].compareTo("table") == 0 &&
                        levelTag[4].compareTo("form") == 0 && levelTag[3].compareTo("div") == 0 &&
                        levelTag[2].compareTo("div") == 0 && levelTag[1].compareTo("body") == 0 &&
                        levelTag[0].compareTo("html") == 0 && levelText[8].compareToIgnoreCase("wrong password") == 0)
                    {
                        parseResult.message = "Wrong password";
                        parseResult.status = 1;
                    }

                    // Search for the link that holds the user ID.
                    if (level == 11 &&
                        levelTag[10].compareTo("a") == 0 &&
                        levelTag[9].compareTo("span") == 0 &&
                        levelTag[8].compareTo("td") == 0 &&
                        levelTag[7].compareTo("tr") == 0 &&
                        levelTag[6].compareTo("table") == 0 &&
                        levelTag[5].compareTo("td") == 0 &&
                        levelTag[4].compareTo("tr") == 0 &&
                        levelTag[3].compareTo("table") == 0 &&
                        levelTag[2].compareTo("div") == 0 &&
                        levelTag[1].compareTo("body") == 0 &&
                        levelTag[0].compareTo("html") == 0)
                    {
                        // Only single-quoted href values are recognised.
                        idx0Attrib = levelAttrib[10].indexOf("href='");
                        if (idx0Attrib >= 0)
                        {
                            idx0Attrib += 6;
                            idx1Attrib = levelAttrib[10].indexOf('\'', idx0Attrib);
                            if (idx1Attrib > 0)
                            {
                                link = levelAttrib[10].substring(idx0Attrib, idx1Attrib);
                                // The link must contain "&a=30" and "user_id=", each after the
                                // first character, before a user ID is taken.
                                if (link.indexOf("&a=30") > 0)
                                {
                                    idx2ToTag = link.indexOf("user_id=");
                                    if (idx2ToTag > 0)
                                    {
                                        idx2ToTag += 8;

                                        int idx3ToTag = link.indexOf('&', idx2ToTag);
                                        // The URL stored with the ID is the href with
                                        // "&no_start=y" appended.
                                        String url = levelAttrib[10].substring(idx0Attrib, idx1Attrib) + "&no_start=y";
                                        // For the href "fl.html?user_id=123&a=30", the ID is
                                        // "123". If user_id is the last parameter, the ID runs to
                                        // the end. If '&' directly follows "user_id=", neither
                                        // branch applies, and no ID is set.
                                        if (idx3ToTag > idx2ToTag)
                                        {
                                            parseResult.userId = link.substring(idx2ToTag, idx3ToTag);
                                            parseResult.url = url;
                                        }
                                        else if (idx3ToTag < 0)
                                        {
                                            parseResult.userId = link.substring(idx2ToTag);
                                            parseResult.url = url;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else if (type == 1)
                {
                    // Type 1 looks for a link closing at depth 8 whose text contains the checked
                    // phrase after its first character. The link's href becomes previousText.
                    if (level == 8 &&
                        levelTag[7].compareTo("a") == 0 &&
                        levelTag[6].compareTo("td") == 0 &&
                        levelTag[5].compareTo("tr") == 0 &&
                        levelTag[4].compareTo("table") == 0 &&
                        levelTag[3].compareTo("div") == 0 &&
                        levelTag[2].compareTo("div") == 0 &&
                        levelTag[1].compareTo("body") == 0 &&
                        levelTag[0].compareTo("html") == 0)
                    {
                        int off = levelText[7].indexOf("Google Map");
                        if (off > 0)
                        {
                            off = levelAttrib[7].indexOf("href='");
                            if (off >= 0)
                            {
                                off += 6;
                                int off1 = levelAttrib[7].indexOf('\'', off);
                                if (off1 > 0)
                                {
                                    previousText = levelAttrib[7].substring(off, off1);
                                }
                            }
                        }
                    }
                }
                else if (type == 2)
                {
                    // The competition form is matched only when it closes as the outermost open
                    // element, at level 1.
                    if (level == 1 &&
                            levelTag[0].compareTo("form") == 0)
                    {
                        idx0Attrib = levelAttrib[0].indexOf("action='");
                        if (idx0Attrib > 0)
                        {
                            idx0Attrib += 8;
                            idx1Attrib = levelAttrib[0].indexOf('\'', idx0Attrib);
                            if (idx1Attrib > 0)
                            {
                                // trip_id is searched in the whole attribute text, not only inside
                                // the action value. The ID ends at the next '&' or at the end of
                                // the text, and an empty ID sets nothing.
                                idx2ToTag = levelAttrib[0].indexOf("trip_id=");
                                if (idx2ToTag > 0)
                                {
                                    idx2ToTag += 8;

                                    int idx3ToTag = levelAttrib[0].indexOf('&', idx2ToTag);
                                    link = "https://flightlog.org" + levelAttrib[0].substring(idx0Attrib, idx1Attrib);
                                    if (idx3ToTag > idx2ToTag)
                                    {
                                        parseResult.tripId = levelAttrib[0].substring(idx2ToTag, idx3ToTag);
                                        parseResult.url = link;
                                    }
                                    else if (idx3ToTag < 0)
                                    {
                                        parseResult.tripId = levelAttrib[0].substring(idx2ToTag);
                                        parseResult.url = link;
                                    }
                                }
                            }
                        }
                    }
                }
                else if (type == 3)
                {
                    // Type 3 takes the href of an outermost link. When the href contains a
                    // trip_id, url is replaced with a fixed page address for that trip.
                    if (level == 1 &&
                            levelTag[0].compareTo("a") == 0)
                    {
                        idx0Attrib = levelAttrib[0].indexOf("href='");
                        if (idx0Attrib >= 0)
                        {
                            idx0Attrib += 6;
                            idx1Attrib = levelAttrib[0].indexOf('\'', idx0Attrib);
                            if (idx1Attrib > 0)
                            {
                                link = levelAttrib[0].substring(idx0Attrib, idx1Attrib);

                                String tripId = extractTripId(link);
                                if (tripId != null)
                                    parseResult.url = String.format("%s/fl.html?l=1&a=34&gdf=1&trip_id=%s", "https://flightlog.org", tripId);
                            }
                        }
                    }
                }

                // Pops the element just closed. This also happens when a type-0 check has already
                // set status 1.
                level -= 1;

                // Continue after the close tag.
                idx0 = idxNextStart;
            }
            else
            {
                String tagAttrib;
                // A trailing '/' marks a self-closing tag. For "br/", off cuts the name to "br".
                // When the tag has attributes, the '/' stays at the end of the attribute text, as
                // in "img src='a'/" giving src='a'/.
                int off = tagName.length() - 1;
                boolean singleTag = false;
                if (tagName.charAt(off) == '/')
                {
                    singleTag = true;
                }
                else
                {
                    off = tagName.length();
                }
                // Only a space separates the name from its attributes. The name is lower-cased,
                // but the attribute text keeps its case.
                idx0Attrib = tagName.indexOf(' ');
                if (idx0Attrib < 0)
                {
                    tagAttrib = "";
                    tagName = tagName.substring(0, off).toLowerCase(Locale.US);
                }
                else
                {
                    tagAttrib = tagName.substring(idx0Attrib).trim();
                    tagName = tagName.substring(0, idx0Attrib).toLowerCase(Locale.US);
                }

                // Get this tag's text; parsing continues at the next tag start found here.
                idx0 = idxNextStart;
                // Skips any '<' that is not followed by a letter, '/' or '!', so text such as "5 <
                // 6<b>" gives the text "5 < 6". An index of 0 or -1 ends the search.
                while (idx0 > 0)
                {
                    idx0 = response.indexOf('<', idx0);
                    if (idx0 > 0)
                    {
                        // A '<' as the last character cannot start a tag, so it is treated as if
                        // no tag followed.
                        if (idx0 >= responseLen - 1)
                        {
                            idx0 = -1;
                            break;
                        }
                        if ((response.charAt(idx0 + 1) < 'a' || response.charAt(idx0 + 1) > 'z') &&
                            (response.charAt(idx0 + 1) < 'A' || response.charAt(idx0 + 1) > 'Z') &&
                             response.charAt(idx0 + 1) != '/' && response.charAt(idx0 + 1) != '!')
                        {
                            idx0 += 1;
                            continue;
                        }
                        break;
                    }
                }
                String tagText;
                if (idx0 < 0)
                {
                    // When no later tag exists, the rest of the reply is this tag's text. Setting
                    // idx0 to the end stops the outer loop.
                    tagText = response.substring(idxNextStart);
                    tagText = tagText.trim();
                    idx0 = responseLen;
                }
                else
                {
                    // Skip a stray partial tag in front of "</td" in the login response.
                    if ((type == 0 && level == 6 && levelTag[5].compareTo("tr") == 0 && tagName.compareTo("td") == 0) &&
                            (response.startsWith("<</td", idx0) || response.startsWith("<p</td", idx0) || response.startsWith("<pr</td", idx0) ||
                             response.startsWith("<pre</td", idx0)))
                    {
                        // Moves the end of the text onto the "</td" itself. For example, "<p</td"
                        // advances idx0 by 2, so the stray "<p" is left inside the td text and the
                        // next pass sees a proper close tag.
                        if (response.startsWith("<</td", idx0))
                            idx0 += 1;
                        else if (response.startsWith("<p</td", idx0))
                            idx0 += 2;
                        else if (response.startsWith("<pr</td", idx0))
                            idx0 += 3;
                        else if (response.startsWith("<pre</td", idx0))
                            idx0 += 4;
                    }
                    // Holds only the text between this tag and the next tag start. Text after
                    // nested children is not included.
                    tagText = response.substring(idxNextStart, idx0).trim();
                }

                // These tags are not added to the level stack.
                if (tagName.compareTo("p") == 0 || tagName.compareTo("br") == 0 || tagName.compareTo("hr") == 0 ||
                        tagName.compareTo("img") == 0 || tagName.compareTo("option") == 0)
                {
                    // Ignored.
                }
                else if (tagName.compareTo("pre") == 0)
                {
                    // A pre element is never pushed, so the level test refers to the depth outside
                    // it. In a type 3 reply, its text is the selection summary read at the end.
                    if (type == 3 && level == 0)
                        previousText = tagText;
                }
                else if (tagName.compareTo("input") == 0)
                {
                    // In the competition form, a checkbox directly inside the outermost element
                    // records its name, its value and the text after it as the label. All three
                    // attributes must be present and single-quoted.
                    if (type == 2 && level == 1)
                    {
                        String inputType = extractAttribute(tagAttrib, "type");
                        String name = extractAttribute(tagAttrib, "name");
                        String value = extractAttribute(tagAttrib, "value");
                        if (inputType != null && name != null && value != null)
                        {
                            if (inputType.compareTo("checkbox") == 0)
                            {
                                if (parseResult.competitionNames == null)
                                    parseResult.competitionNames = new ArrayList<>();
                                if (parseResult.competitionValues == null)
                                    parseResult.competitionValues = new ArrayList<>();
                                if (parseResult.competitionLabels == null)
                                    parseResult.competitionLabels = new ArrayList<>();
                                // The three lists grow together, so index n refers to the same
                                // checkbox in each.
                                parseResult.competitionNames.add(name);
                                parseResult.competitionValues.add(value);
                                parseResult.competitionLabels.add(tagText);
                            }
                        }
                    }
                }
                else
                {
                    // A country_id select at depth 8 in an upload reply is reported as an
                    // unregistered takeoff, and break ends the scan at once.
                    if (tagName.compareTo("select") == 0 && type == 2 && level == 8)
                    {
                        String name = extractAttribute(tagAttrib, "name");
                        if (name != null && name.compareTo("country_id") == 0)
                        {
                            parseResult.message = "Server response indicates that the takeoff is not registered";
                            parseResult.status = 1;
                            break;
                        }
                    }

                    if (level >= MAX_LEVEL)
                    {
                        parseResult.message = "HTML parse error: Too many levels";
                        parseResult.status = 1;
                        break;
                    }
                    // Stores the tag in the current slot. A self-closing tag gets empty text and
                    // does not raise the level, so the next tag at this depth overwrites it.
                    levelTag[level] = tagName;
                    levelAttrib[level] = tagAttrib;

                    if (singleTag)
                        tagText = "";
                    levelText[level] = tagText;

                    if (!singleTag)
                        level += 1;
                }
            }
        }
        // A failed parse saves the reply to a debug-error file named after the type, 0 to 3. Any
        // other type returns without writing a file.
        if (parseResult.status == 1)
        {
            String filename;
            switch (type)
            {
                case 0:
                    filename = "debug-error0.html";
                    break;
                case 1:
                    filename = "debug-error1.html";
                    break;
                case 2:
                    filename = "debug-error2.html";
                    break;
                case 3:
                    filename = "debug-error3.html";
                    break;
                default:
                    return parseResult;
            }
            writeDebugFile(response, filename);
        }
        else
        {
            // A login page that parsed without the user-ID link is reported as unrecognised. A
            // wrong-password result never reaches this branch because its status is already 1.
            if (type == 0)
            {
                if (parseResult.url == null)
                {
                    parseResult.message = "Unrecognised response.\nName/password correct ?";
                    parseResult.status = 1;
                }
            }
            else if (type == 1)
            {
                // A link containing a trip_id becomes url, relative to the fixed base address. A
                // link without one, or no link at all, gives status 1 with a message saying the
                // tracklog may still have been uploaded.
                if (previousText != null)
                {
                    String tripId = extractTripId(previousText);
                    if (tripId != null)
                    {
                        parseResult.message = "Got trip ID " + tripId;
                        parseResult.url = String.format("%s/%s", "https://flightlog.org", previousText);
                    }
                    else
                    {
                        parseResult.message = "Didn't get the expected response,\nbut the tracklog may still have been uploaded (1)";
                        parseResult.status = 1;
                    }
                }
                else
                {
                    parseResult.message = "Didn't get the expected response,\nbut the tracklog may still have been uploaded (2)";
                    parseResult.status = 1;
                }
            }
            else if (type == 2)
            {
                // The upload reply counts as parsed even without a form. The caller reads a null
                // url as "no competitions".
                parseResult.status = 0;
            }
            else if (type == 3)
            {
                if (previousText != null)
                {
                    // For a summary that starts with "1.", the message is the text from the first
                    // character after "1." that is not a space, CR or LF. limit is set only once.
                    // For example, "1.  Comp A" gives "Comp A", and "1.\n" gives "No
                    // competition(s) selected".
                    if (previousText.startsWith("1."))
                    {
                        int n = 2;
                        int limit = -1;
                        while (n < previousText.length())
                        {
                            if (previousText.charAt(n) != ' ' && previousText.charAt(n) != '\r' &&
                                previousText.charAt(n) != '\n' && limit < 0)
                                limit = n;
                            n += 1;
                        }
                        if (limit >= 0)
                            parseResult.message = previousText.substring(limit);
                        else
                            parseResult.message = "No competition(s) selected";
                    }
                    else
                    {
                        parseResult.message = previousText;
                    }
                    // Keeps url non-null when no trip link was found in the selection reply.
                    if (parseResult.url == null)
                        parseResult.url = "https://flightlog.org";
                }
                else
                {
                    parseResult.message = "Unrecognised response";
                    parseResult.status = 1;
                }
            }
        }

        return parseResult;
    }

    /**
     * Sleeps on the calling thread. Any Throwable, including an interrupt, ends the sleep early
     * and only sets sleepInterrupted. The caller's loop or pause then carries on as normal.
     */
    private void sleepQuietly(long milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (Throwable t)
        {
            sleepInterrupted = true;
        }
    }


    /**
     * Returns the UTF-8 contents of a file in the external files directory. A missing file or a
     * read error returns null and sets a status message.
     */
    private String readDebugFile(String filename)
    {
        File file = new File(getExternalFilesDir(null), filename);
        if (!file.exists())
        {
            statusText.setText(getString(R.string.flightlog_read_file_not_existing));
            return null;
        }

        try
        {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            statusText.setText(getString(R.string.flightlog_read_file_IOException));
        }
        return null;
    }


    /**
     * Replaces a file in the external files directory with the given text. If the old file cannot
     * be deleted, it returns without writing. Its callers run on the worker thread, so status
     * messages are posted with runOnUiThread.
     */
    private void writeDebugFile(String response, String filename)
    {
        File file = new File(getExternalFilesDir(null), filename);
        if (file.exists())
        {
            if (!file.delete())
            {
                runOnUiThread(() -> statusText.setText(getString(R.string.flightlog_write_file_file_delete_error)));
                return;
            }
        }

        try
        {
            FileUtils.writeStringToFile(file, response, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            runOnUiThread(() -> statusText.setText(getString(R.string.flightlog_write_file_IOException)));
        }
    }


    /**
     * Finds name=' in the attribute text and returns the text up to the next single quote, or
     * null. For example, "type='checkbox' name='c5' value='1'" with "name" starts at the match
     * plus 4 + 2 characters and returns "c5". A missing closing quote gives null.
     */
    private String extractAttribute(String tagAttrib, String name)
    {
        String attribute = null;
        int idx = tagAttrib.indexOf(name + "='");
        if (idx >= 0)
        {
            int off1 = idx + name.length() + 2;
            int off2 = tagAttrib.indexOf('\'', off1);
            if (off2 >= 0)
                attribute = tagAttrib.substring(off1, off2);
        }

        return attribute;
    }


    /**
     * Returns the text after "trip_id=" up to the next '&' or the end of the string, or null when
     * the marker is absent. For example, "fl.html?trip_id=77&a=1" gives "77".
     */
    private String extractTripId(String s)
    {
        String tripId = null;
        int off = s.indexOf("trip_id=");
        if (off >= 0)
        {
            off += 8;
            int off2 = s.indexOf('&', off);
            if (off2 >= 0)
                tripId = s.substring(off, off2);
            else
                tripId = s.substring(off);
        }
        return tripId;
    }
}
