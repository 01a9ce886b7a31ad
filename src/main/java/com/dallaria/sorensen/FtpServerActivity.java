package com.dallaria.sorensen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.WindowManager;
import android.widget.TextView;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This Activity class is used by the application to manage the display and operation
 * of the FTP client.
 */
public class FtpServerActivity extends Activity {

	/** TextView to display status of the file upload. */
	private TextView statusView;

	/** FTP server address. */
	private String address;

	/** FTP server port, from the ftpServerPort setting. */
	private int port;

	/** FTP client username. */
	private String username;

	/** FTP client password. */
	private String password;

	/** Target file name on the server. */
	private String remoteName;

	/** Local file content. */
	private Uri localUri;

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// Call parent class.
		super.onCreate(savedInstanceState);

		// Initialize the activity contents.
		this.setContentView(R.layout.ftp_server_activity);

		// Get the status text view.
		this.statusView = (TextView)this.findViewById(R.id.ftp_server_text_status);

		// Create the upload task.
		final UploadTask task = new UploadTask();

		this.port = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ftpServerPort", "21"));

		// Check whether a saved state is being restored.
		if(savedInstanceState != null &&
				savedInstanceState.containsKey("ftp_server_action")) {

			// Restore the activity parameters.
			this.address = savedInstanceState.getString("ftp_server_address");
			this.username = savedInstanceState.getString("ftp_server_username");
			this.password = savedInstanceState.getString("ftp_server_password");
			this.remoteName = savedInstanceState.getString("ftp_server_remote_name");
			this.localUri = savedInstanceState.getParcelable("ftp_server_local_name");

		} else {

			// Get the activity parameters.
			final Intent intent = this.getIntent();
			this.address = intent.getStringExtra("EXTRA_ADDRESS");
			this.username = intent.getStringExtra("EXTRA_USERNAME");
			this.password = intent.getStringExtra("EXTRA_PASSWORD");
			this.remoteName = intent.getStringExtra("EXTRA_REMOTENAME");
			this.localUri = intent.getParcelableExtra("EXTRA_LOCALNAME");

			// Execute the upload task.
			task.execute(0);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {

		// Call parent class.
		super.onResume();
	}

	/**
	 * {@inheritDoc}
	 * While the application is in background and Android is desperate for memory,
	 * some or all parts of the application may be killed. To handle this
	 * possibility, the application is notified every time it loses / gains
	 * foreground and below, it is dumping various variables so that in case
	 * the application must be restarted, it would be able to retrieve the prior
	 * state of the application.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {

		// Save the FTP Server activity parameters.
		outState.putString("ftp_server_address", this.address);
		outState.putString("ftp_server_username", this.username);
		outState.putString("ftp_server_password", this.password);
		outState.putString("ftp_server_remote_name", this.remoteName);
		outState.putParcelable("ftp_server_local_name", this.localUri);
		outState.putBoolean("ftp_server_action", true);

		// Call parent class.
		super.onSaveInstanceState(outState);
	}

	/**
	 * This class implements an AsyncTask to upload the file to the
	 * FTP server. doInBackground() is called by calling this
	 * classes execute() method. The onProgressUpdate() and onPostExecute() methods
	 * run on the UI thread, so they are used to update the UI to report
	 * progress and completion.
	 */
	private class UploadTask extends AsyncTask<Integer, String, String> {

		/**
		 * This Listener is executed when the Ok button in the dialog is clicked.
		 * @param dialog An instance of the AlertDialog.
		 * @param which Expected to be AlertDialog.BUTTON_NEUTRAL.
		 */
		private void onOkClicked(final DialogInterface dialog, final int which) {
			FtpServerActivity.this.finish();
		}

		/**
		 * This method is called to upload the file in background.
		 * @param params The first element of this array is ignored.
		 * @return The upload status.
		 */
		@Override
		protected String doInBackground(final Integer... params) {

			// Create a new FTP client
			final FTPClient client = new FTPClient();

			try {

				// Provide user feedback.
				this.publishProgress("Connecting to server");

				// Connect to the FTP server and check the success of the
				// connection
				client.setDefaultPort(FtpServerActivity.this.port);
				client.connect(FtpServerActivity.this.address);
				if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
					client.disconnect();
					return "FTP server refused connection";
				}

				// Provide user feedback.
				this.publishProgress("Logging on to server");

				// Log-in to the FTP server and check the success of the login.
				client.login(FtpServerActivity.this.username, FtpServerActivity.this.password);
				if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
					client.disconnect();
					return "FTP server login error";
				}

				// Set the transfer to binary mode.
				client.setFileType(FTP.BINARY_FILE_TYPE);

				// Set transfer to passive mode.
				client.enterLocalPassiveMode();

				// Get the content resolver.
				final ContentResolver resolver = FtpServerActivity.this.getContentResolver();

				// Get access to the URI record, check that media is found.
				final Cursor cursor = resolver.query(FtpServerActivity.this.localUri, null, null, null, null);
				if (cursor == null) {
					client.logout();
					client.disconnect();
					return "File cursor error";
				}

				// Find the file size column.
				final int column = cursor.getColumnIndex(OpenableColumns.SIZE);

				// Move to the first row.
				if (column < 0 || !cursor.moveToFirst()) {
					cursor.close();
					client.logout();
					client.disconnect();
					return "File cursor error";
				}

				// Get the file size and close the cursor.
				final long size = cursor.getLong(column);
				cursor.close();

				// Check for empty file.
				if (size == 0) {
					client.logout();
					client.disconnect();
					return "File is empty";
				}

				// Check the length to be at most a gigabyte.
				if (size > 1000000000L) {
					client.logout();
					client.disconnect();
					return "File greater than 1Gbyte";
				}

				try {

					// Open a stream to the local file.
					final InputStream stream = resolver.openInputStream(FtpServerActivity.this.localUri);
					if (stream == null) {
						client.logout();
						client.disconnect();
						return "File stream error";
					}

					// Provide user feedback.
					this.publishProgress("Uploading file to server");

					// Upload the file
					try {
						client.storeFile(FtpServerActivity.this.remoteName, stream);
					} finally {
						// Close the stream.
						stream.close();
					}

					// Check success of file transfer.
					final String result = (FTPReply.isPositiveCompletion(client.getReplyCode())) ? "Success" : "File upload error";
					client.logout();
					client.disconnect();
					return result;

				} catch (final FileNotFoundException exception) {

					// Indicate a file not found error.
					client.logout();
					client.disconnect();
					return "File not found";

				} catch (final IOException exception) {

					// Indicate a file stream error.
					client.logout();
					client.disconnect();
					return "File read error: " + exception.getLocalizedMessage();
				}

			} catch (IOException exc) {
				return "FTP connection error";

			} finally {

				// Check the FTP connection.
				if (client.isConnected()) {
					try {
						client.disconnect();
					} catch (final IOException exc) {
					}
				}
			}
		}

		/**
		 * This method is run on the UI thread to allow progress updates.
		 * @param values Progress messages.
		 */
		@Override
		protected void onProgressUpdate(final String... values) {
			FtpServerActivity.this.statusView.setText(values[0]);
		}

		/**
		 * This method is run on the UI thread.
		 * @param result Result of upload task.
		 */
		@Override
		protected void onPostExecute(final String result) {

			try {

				// Build a new alert dialog for the user.
				new AlertDialog.Builder(FtpServerActivity.this)
					.setTitle("FTP Upload")
			    	.setMessage(result)
			    	.setCancelable(false)
			    	.setNeutralButton("Ok", (dialog, which) -> onOkClicked(dialog, which))
			    	.show();

			} catch(WindowManager.BadTokenException exc) {
				// Do nothing.
			}
		}
	}
}
