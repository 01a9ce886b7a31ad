package com.dallaria.sorensen;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class HttpServerActivity extends Activity
{
    private String address;
    private String username;
    private String password;
    private Uri localUri;
    private String version;
    private TextView statusView;

    // The UploadTask class is an inner class of HttpServerActivity.  It
    // runs in a separate thread provided by the system.
    private class UploadTask extends AsyncTask<Integer, String, String>
    {
        // This function runs on a background thread.
        // The integer value passed in is not used and can be ignored.
        // The return value from this function is passed to onPostExecute.
        @Override
        protected String doInBackground(Integer... value)
        {
            String output = "";
            long fileSize;
            int bytesRead;
            byte[] bytes;
            InputStream inputStream = null;
            URL restUrl = null;
            HttpURLConnection connection = null;
            DataOutputStream outputStream;
            PrintWriter writer = null;
            BufferedReader reader = null;
            StringBuilder builder;
            boolean isError = false;
            int responseCode;
            String line;
            final String boundary = "===" + System.currentTimeMillis() + "===";
            final String crlf = "\r\n";
            Uri.Builder uriBuilder = new Uri.Builder();
            String[] parts;
            String string;

            // The content resolver allows us to obtain the input file stream.
            ContentResolver resolver = getContentResolver();

            // The cursor allows us to query the size of the file to be uploaded.
            Cursor cursor = resolver.query(localUri, null, null,
                    null, null);

            // The file name will be the last path segment of the name.
            String filename = localUri.getLastPathSegment();

            if(cursor != null)
            {
                // Move the cursor to the head of the data records.
                cursor.moveToFirst();

                // Use the column name provided by MediaStore.MediaColumns to obtain
                // the column index to the file size column.
                int fileSizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);

                // Use the column index to obtain the file size.
                fileSize = cursor.getLong(fileSizeColumn);

                // Cursor will not be used again in this method, so close it.
                cursor.close();
            }
            else
            {
                return "File cursor error";
            }

            // Prevent an empty file from being uploaded.
            if(fileSize == 0)
            {
                return "File is empty";
            }

            // Reject files larger than 1Gbyte.
            if(fileSize > 1000000000)
            {
                return "File greater than 1Gbyte";
            }

            try
            {
                // The input stream will provide the data to be written to the file.
                inputStream = resolver.openInputStream(localUri);
                if(inputStream == null)
                {
                    return "File stream error";
                }
            }
            catch (FileNotFoundException e)
            {
                return "File not found";
            }

            // The address string entered by the user will need conditioning
            // prior to being used as a hypertext transport protocol (http)
            // address.  Here a URI builder is used.

            // Determine if the user-entered address has a scheme at the head
            // of the string.  If so, strip it and just obtain the authority.
            // If not, then use HTTP as the default scheme.
            if(address.startsWith("https://"))
            {
                uriBuilder.scheme("https");
                string = address.substring(8);
            }
            else
            {
                // If the user did not choose to use the HTTPS scheme, then
                // let the default scheme be HTTP.
                boolean isDefault = !address.startsWith("http://");
                uriBuilder.scheme("http");

                // If the user-entered address begins with http:// then strip
                // it and use just the authority.  If not, then use the
                // address as it is.
                if(isDefault)
                {
                    string = address;
                }
                else
                {
                    string = address.substring(7);
                }
            }

            // Now split out the fully-qualified domain name and the path.  The
            // URI builder requires them separately.
            parts = string.split("/");

            // Add the authority (first part of the string).
            uriBuilder.encodedAuthority(parts[0]);

            // If the URL has additional folder-level structure, then add that
            // to the URI.
            if(parts.length >= 2)
            {
                // Append the path segments that follow the authority.
                for(int i = 1; i < parts.length; i++)
                {
                    uriBuilder.appendPath(parts[i]);
                }
            }

            try
            {
                // Update the text view on the UI thread in a thread-safe
                // manner.
                publishProgress("Connecting to \"" + address + "\"");

                // Artificial delay so the user can see the status message.
                try
                {
                    Thread.sleep(1000);
                }
                catch (Throwable e)
                {
                    isError = true;
                }

                // Build the URL.
                restUrl = new URL(uriBuilder.build().toString());

                // Obtain the HTTP URL connection from the opened URL.
                connection = (HttpURLConnection) restUrl.openConnection();

                // Set up the posting of form data to the server.  Use
                // a timeout of 10 seconds so the user does not remain in
                // limbo when there is no network connectivity.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDefaultUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                // Set request parameters.
                connection.setRequestProperty("User-Agent", String.format("GpsDump %s (Android)", version));

                // The boundary separates the parts of the multipart body.
                connection.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s", boundary));

                // Form the request body as a set of multi-part extensions.
                // The user name is put in the "name" field under the "Content-Disposition"
                // multipart header.
                outputStream = new DataOutputStream(connection.getOutputStream());
                writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), true);
                writer.append("--").append(boundary).append(crlf);
                writer.append("Content-Disposition: form-data; name=\"name\"").append(crlf);
                writer.append("Content-Type: text/plain; charset=UTF-8").append(crlf).append(crlf);
                writer.append(username).append(crlf);
                writer.flush();

                // The password is put in the "pass" field under the "Content-Disposition" multipart
                // header.
                writer.append("--").append(boundary).append(crlf);
                writer.append("Content-Disposition: form-data; name=\"pass\"").append(crlf);
                writer.append("Content-Type: text/plain; charset=UTF-8").append(crlf).append(crlf);
                writer.append(password).append(crlf);
                writer.flush();

                // The file must be written under the "file" field along with its
                // name (the last path segment of the local URI).
                writer.append("--").append(boundary).append(crlf);
                writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(filename).append("\"").append(crlf);
                writer.append("Content-Type: text/plain; charset=UTF-8").append(crlf);

                // The binary encoding tells the server that the file is
                // to be treated as opaque data.
                writer.append("Content-Transfer-Encoding: binary").append(crlf).append(crlf);
                writer.flush();

                // Update the text view on the UI thread in a thread-safe
                // manner.
                publishProgress("Reading file \"" + filename + "\"");

                // Artificial delay in case the file is so small that
                // the user is unable to see the status message.
                try
                {
                    Thread.sleep(1000);
                }
                catch (Throwable e)
                {
                    isError = true;
                }

                // Read the file data chunk by chunk, so that there is
                // no need for a data buffer as large as the file.
                bytes = new byte[4096];
                while ((bytesRead = inputStream.read(bytes)) != -1)
                {
                    outputStream.write(bytes, 0, bytesRead);
                }

                // End the file data and close the multipart body.
                outputStream.flush();
                inputStream.close();
                writer.append(crlf).flush();
                writer.append("--").append(boundary).append("--").append(crlf);
                writer.close();

                // Wait until the server is finished handling the request.
                responseCode = connection.getResponseCode();

                // Artificial delay so the user can see the status message.
                try
                {
                    Thread.sleep(1000);
                }
                catch (Throwable e)
                {
                    isError = true;
                }

                // Update the text view on the UI thread in a thread-safe
                // manner.
                publishProgress("Response received");

                // An HTTP 200 response code means the POST was successful.
                if(responseCode == HttpURLConnection.HTTP_OK)
                {
                    // Create a reader to read the response.
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    // Allocate a string builder for building the response text.
                    builder = new StringBuilder();

                    // Append each line of the response to the string builder.
                    while ((line = reader.readLine()) != null)
                    {
                        builder.append(line);
                        builder.append("\n");
                    }

                    // Done with the reader, so close it.
                    reader.close();

                    // Tell the user the response of the server.
                    output += "Response:\n" + builder.toString();
                }
                else
                {
                    output += String.format(Locale.US, "Error:\nHTTP response code %d", responseCode);
                }

                // Done with the connection, so close it.
                connection.disconnect();
            }
            catch (MalformedURLException e)
            {
                output += "Error (MalformedURLException):\n" + e.getMessage();
            }
            catch (IOException e)
            {
                output += "Error (IOException):\n" + e.getMessage();
            }
            finally
            {
                // Release the streams and the connection on every path.
                if(writer != null)
                {
                    writer.close();
                }
                if(reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException e)
                    {
                        // Nothing further can be done with the reader.
                    }
                }
                if(connection != null)
                {
                    connection.disconnect();
                }
            }

            // If a thread sleep error was caught during the artificial
            // delays, then notify the user.
            if(isError)
            {
                output += "Thread sleep error caught\n";
            }

            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
                output += "Strean close error\n" ;
            }

            return output;
        }

        // This function runs on the UI thread.  It is not thread safe, so
        // it can only update the UI thread text view that it is running on.
        @Override
        protected void onPostExecute(String message)
        {
            try
            {
                // Display the operation result.
                statusView.setText(message);
            }
            catch (WindowManager.BadTokenException e)
            {
                // Since it was not running in the same thread as the text view,
                // if the activity was closed then the text view may have vanished.
                // If that is the case, then ignore the error.
            }
        }

        // This function runs on the UI thread.  It is not thread safe, so
        // it can only update the UI thread text view that it is running on.
        @Override
        protected void onProgressUpdate(String... texts)
        {
            // Display the current operation that is being performed.
            statusView.setText(texts[0]);
        }
    }

    // This function runs on the UI thread, and is called either when the
    // activity is initially loaded, or is reloaded due to a change in the
    // orientation of the smartphone display.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Create the activity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.http_server_activity);

        // The only UI thread text view.  The UploadTask is an inner class
        // so it can access this variable directly.  Since the upload is
        // performed completely on threads managed by the system, this is
        // the only text field needed.
        statusView = findViewById(R.id.http_server_text_status);

        // The posting of data to the HTTP server is done as an AsyncTask.
        // When it is finished, it will update the UI thread with the
        // operation status.
        final UploadTask task = new UploadTask();

        // If the bundle contains the GpsDump-specific tag, then the
        // activity needs to be reloaded.  Just extract the file name
        // and parameters from the bundle and reload the activity.
        // Notice how this test will not succeed for the first invocation,
        // for the bundle will not be populated (be null).
        if(savedInstanceState != null && savedInstanceState.containsKey("http_server_action"))
        {
            address = savedInstanceState.getString("http_server_address");
            username = savedInstanceState.getString("http_server_username");
            password = savedInstanceState.getString("http_server_password");
            localUri = savedInstanceState.getParcelable("http_server_local_name");
            version = savedInstanceState.getString("http_server_version");
        }
        else
        {
            // Get the intent that invoked the activity.
            final Intent intent = getIntent();

            // Retrieve the parameters.
            address = intent.getStringExtra("EXTRA_ADDRESS");
            username = intent.getStringExtra("EXTRA_USERNAME");
            password = intent.getStringExtra("EXTRA_PASSWORD");
            localUri = intent.getParcelableExtra("EXTRA_LOCALNAME");
            version = intent.getStringExtra("EXTRA_VERSION");

            // The activity data is cached once it is retrieved from the
            // intent, so it is safe to execute the task, which will make
            // use of the cached values.
            task.execute(0);
        }
    }

    // This function is called when the activity comes to the foreground.
    @Override
    protected void onResume()
    {
        // Allow the activity to proceed.
        super.onResume();
    }

    // This function is called before the activity may be destroyed, for
    // example when the display orientation changes.
    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        // Changes in display orientation will cause the activity to be
        // destroyed and reloaded.  Changes need to be saved in the
        // bundle that will be reloaded in onCreate.
        bundle.putBoolean("http_server_action", true);
        bundle.putString("http_server_address", address);
        bundle.putString("http_server_username", username);
        bundle.putString("http_server_password", password);
        bundle.putParcelable("http_server_local_name", localUri);
        bundle.putString("http_server_version", version);
        super.onSaveInstanceState(bundle);
    }
}
