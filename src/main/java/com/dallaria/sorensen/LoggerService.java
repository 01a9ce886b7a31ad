/*
 * Runs an Android background service that collects position fixes from the phone's GPS, a classic
 * Bluetooth serial link, a Bluetooth LE notifying characteristic or a synthetic generator. Each
 * fix goes through processPoint, which logs it into a TrackLog, broadcasts it to the host app and
 * forwards it to a live-tracking server. onStartCommand registers a command receiver, resets the
 * session state from the start intent and launches one worker thread for the chosen source. Each
 * worker loops while the shared running flag is true and ends with stopSelf. The receiver, the
 * sensor and Bluetooth callbacks and the worker thread share fields without locking, communicating
 * through flags such as hasNewFix, closeRequested and liveTrackRequested that the worker polls.
 */
package com.dallaria.sorensen;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import androidx.core.content.ContextCompat;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class LoggerService  extends Service {
	/**
	 * Lets a client bound in the same process reach the running service instance, which onBind
	 * hands out through the binder field.
	 */
	class LocalBinder extends Binder {
		LoggerService getService() {
            return LoggerService.this;
        }
    }
	
	/**
	 * Index order matches request types 0 to 2 read from SERVICE_REQ_TYPE in onStartCommand.
	 */
	public static final CharSequence[] DEVICE_TYPE_NAMES = {
		"Internal GPS",
		"Bluetooth",
		"Bluetooth LE"
	};
	
	/**
	 * Labels indexed by pilot status code, 0 being the least severe and 4 the most.
	 */
	public static final CharSequence[] PILOT_STATUS_NAMES = {
		"Everything OK",
		"Need retrieve",
		"Need help, nothing broken",
		"Need help, something broken",
		"HELP, SERIOUS INJURY"
	};
	
	/**
	 * Only sets fields that the worker threads poll, so onReceive never does network or Bluetooth
	 * work and returns at once. A broadcast without a COMMAND extra reads as 0 and stops the
	 * loops.
	 */
	private class CommandReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			int command = intent.getIntExtra("COMMAND", 0);
			if (command == 0) {
				running = false;
			} else if (command == 1) {
				// Only the start methods set paused back to false.
				paused = true;
			} else if (command == 2) {
				closeType = intent.getIntExtra("TYPE", 0);
				closeRequested = true;
			} else if (command == 3) {
				// A request that arrives before the worker has consumed the previous one is
				// ignored, so the first pending request wins.
				if (liveTrackRequested == false) {
					liveTrackOperation = intent.getIntExtra("LIVE_TRACK_OPERATION", 0);
					userName = intent.getStringExtra("LIVE_TRACK_USERNAME");
					password = intent.getStringExtra("LIVE_TRACK_PASSWORD");
					gliderName = intent.getStringExtra("LIVE_TRACK_GLIDER_NAME");
					gliderType = intent.getIntExtra("LIVE_TRACK_GLIDER_TYPE", 0);
					// Falls back to 10 seconds, which becomes sendIntervalSeconds when the session
					// opens.
					trackInterval = intent.getIntExtra("LIVE_TRACK_INTERVAL", 10);
					liveTrackRequested = true;
				}
			} else if (command == 4) {
				// Calibration depends on filteredPressure, which only the phone sensor listener
				// updates, so it is skipped without that sensor.
				if (running && (pressureSensor != null)) {
	    			if (intent.hasExtra("CURRENT_HEIGHT")) {
	    				double height = intent.getDoubleExtra("CURRENT_HEIGHT", 0.0);
						// Inverts the barometric formula p = p0·(1−2.25577e-5·h)^5.25588 to get
						// the sea-level reference from a known height. Example: 900 hPa filtered
						// at h = 1000 m gives a factor of about 0.887 and p0 ≈ 1014.7 hPa. Later
						// sensor events compute barometricHeight against this value.
						seaLevelPressure = filteredPressure/(float)Math.pow(1.0-(2.25577e-5*height), 5.25588);
	    			} else if (intent.hasExtra("SEA_LEVEL_PRESSURE")) {
						seaLevelPressure = (float)(intent.getDoubleExtra("SEA_LEVEL_PRESSURE", 1013.25));
	    			}
				}
			} else if (command == 5) {
				stopRequested = true;
			}
		}
	}

	NotificationManager notificationManager;
	/**
	 * The string resource id doubles as the notification id, so onDestroy can cancel the same
	 * notification.
	 */
	int startedNotificationId = R.string.logger_service_started;
	
	CommandReceiver commandReceiver;
	/**
	 * Guards registration so repeated onStartCommand calls register the receiver once and
	 * onDestroy unregisters only what was registered.
	 */
	boolean receiverRegistered;
	
	int maxLoggerPoints;
	String liveTrackServer;
	boolean running, paused;
	int serviceRequestType;
	String deviceName, gpsName;
	String sessionId;
	/**
	 * Sent as pid; reset to 0 when a session opens and incremented before each point request.
	 */
	int pointId;
	/**
	 * Time in seconds of the last successful send. It is set to 0 when a session opens, so the
	 * first fix after that is always due.
	 */
	int lastSentTime;
	int sendIntervalSeconds;
	int userId;
	String clientName, clientVersion, phoneNumber, userName, password, gliderName;
	int gliderType, trackInterval, liveTrackOperation, liveTrackState;
	Fix lastFix, launchPoint;
	DisplayOptions trackSettings;
	/**
	 * Raised by the location listener or the BLE callback and cleared by the worker thread before
	 * it processes the fix.
	 */
	boolean hasNewFix;
	FrameDecoder frameDecoder;
	Location lastLocation;
	LocationManager locationManager = null;
	LocationListener locationListener;
	long sessionStartTime, lastRequestTime;
	boolean baseSearchFinished, cylinderStartMet, speedStartMet;
	/**
	 * pressureCheckStep counts the six probe fixes (0 to 5) that choose the pressure source;
	 * pressureSampleSum totals their pressureSamples.
	 */
	int pressureCheckStep, pressureSampleSum;
	/**
	 * 0 means no pressure height, 1 keeps the value the fix already carries, 2 substitutes
	 * barometricHeight from the phone sensor.
	 */
	int pressureSource;
	boolean sendFailed, interrupted, serverAccepted;
	boolean closeRequested, liveTrackRequested, stopRequested;
	int closeType;
	
	/**
	 * Pressures in hPa from the phone sensor; filteredPressure averages the two latest readings.
	 */
	float rawPressure, previousPressure, filteredPressure, seaLevelPressure;
	int barometricHeight;
	Sensor pressureSensor;
	SensorManager sensorManager;
	SensorEventListener pressureListener;
	
	BluetoothSocket btSocket = null;
	BluetoothDevice btDevice = null;
	TrackLog track = new TrackLog();
	
	
	/**
	 * Simulation source: every second it builds one synthetic fix, stamping it with a clock that
	 * advances by exactly 1000 ms from the start time, whatever the real sleep duration was.
	 */
	private class PressureSampleThread extends Thread {
		@Override
		public void run() {
			long t = System.currentTimeMillis();
			int x = 0;
			
			while (running) {
            	try {
            		Thread.sleep(1000);
            	} catch (Throwable e) {
            		interrupted = true;
            	}
            	
            	// x selects the phase in buildTestPoint: jitter for x below 10, standing still up
            	// to 29, then slow northward movement.
            	Fix p = buildTestPoint(x);
            	p.timestamp = t;
            	
            	if (!paused) {
            		processPoint(p, false);
            	}
            	
            	t += 1000;
            	x++;
			}
			
			stopSelf();
		}
	}
	
	/**
	 * Polls every 100 ms for fixes that the location listener publishes through lastFix and
	 * hasNewFix. It passes gpsOnly as true so that the server send can use the speed and bearing
	 * of lastLocation.
	 */
	private class LocationTrackThread extends Thread {
		@Override
		public void run() {
			while (running) {
				if (closeRequested) {
					// Closing first empties sessionId, so a fix processed later in the same pass
					// is not sent to the closed session.
					closeLiveTrackSession(closeType);
				}
				
				if (hasNewFix) {
					// Clear the flag first, so that a fix that arrives while this one is processed is kept
					hasNewFix = false;
					if (!paused) {
						processPoint(lastFix, true);
					}
					
				}
				
				handleLiveTrackRequest();
				
            	try {
            		Thread.sleep(100);
            	} catch (Throwable e) {
            		interrupted = true;
            	}
			}
			
			// Reason 0 on shutdown. Without an open session this only resets the live-track
			// fields.
			closeLiveTrackSession(0);
			stopSelf();
		}
	}
	
	/**
	 * Without a device it idles until stopped. Otherwise it opens an RFCOMM socket, feeds received
	 * bytes to frameDecoder and processes each completed fix on this thread.
	 */
	private class RfcommTrackThread extends Thread {
		@Override
		public void run() {
			if (btDevice == null) {
				// Just wait for the service to stop
				while (running) {
	            	try {
	            		Thread.sleep(100);
	            	} catch (Throwable e) {
	            		interrupted = true;
	            	}
				}
			} else {
				// Loop to connect and handle receiving data
				byte buffer[] = new byte[256];
				// Clears any partial frame left from an earlier connection so it is not joined to
				// new bytes.
				frameDecoder.reset();
				
				try {
					UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
					btSocket = btDevice.createRfcommSocketToServiceRecord(uuid);
					broadcastStatus("Socket created");
					
					// connect blocks until the link is up or throws, which ends in the IOException
					// handler.
					btSocket.connect();
					broadcastStatus("Connection ok");
					
					InputStream inputStream = btSocket.getInputStream();
					
					while (running) {
						// Connected, let's process data
						if (closeRequested) {
							closeLiveTrackSession(closeType);
						}
						
						// read blocks until bytes arrive, so running, closeRequested and
						// live-track requests are checked only after data comes in. onDestroy
						// closes the socket, which makes a blocked read throw. At most 50 bytes
						// are read although the buffer holds 256.
						int bytes = inputStream.read(buffer, 0, 50);
		
						if (bytes > 0) {
							for (int x=0; x<bytes; x++) {
								// push returns true when the byte completes a frame, and takePoint
								// then hands over the decoded fix.
								if (frameDecoder.push(buffer[x])) {
									if (!paused) {
										processPoint(frameDecoder.takePoint(), false);
									}
								}
							}
						}
						
						handleLiveTrackRequest();
					}
					
					btSocket.close();
					btSocket = null;
				} catch (IOException ioe) {
					broadcastStatus("Bluetooth IO exception");
					
					while (running) {
		            	try {
		            		Thread.sleep(100);
		            	} catch (Throwable e) {
		            		interrupted = true;
		            	}
					}
				}
				
				closeLiveTrackSession(0);
			}
			
			stopSelf();
		}
	}
	
	/**
	 * Suppresses the next Disconnected status after onServicesDiscovered has already reported that
	 * no matching characteristic exists.
	 */
	boolean disconnectExpected = false;
	/**
	 * Runs on Bluetooth binder threads. A connection triggers service discovery, discovery enables
	 * notifications on the matching characteristic, and each notification's bytes go into
	 * frameDecoder. BleTrackThread takes the decoded fixes.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			switch (newState) {
			case BluetoothProfile.STATE_CONNECTED:
				broadcastStatus("Connected");
				// Characteristics are only available after onServicesDiscovered, so discovery must
				// follow every connection.
				gatt.discoverServices();
				break;

			case BluetoothProfile.STATE_DISCONNECTED:
				if (disconnectExpected) {
					// Expected disconnect after no matching characteristic was found
					disconnectExpected = false;
				} else {
					broadcastStatus("Disconnected");
				}
				break;
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			for (BluetoothGattService service : gatt.getServices()) {
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					if ("0000ffe1-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {
						// Routes notifications for this characteristic to onCharacteristicChanged
						// locally; it does not by itself make the peripheral send them.
						gatt.setCharacteristicNotification(characteristic, true);
						
						// Ask the device to send notifications through the client configuration descriptor
						BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
						if (descriptor != null) {
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							gatt.writeDescriptor(descriptor);
						}
						
						// The first matching characteristic wins, and returning skips the failure
						// report below.
						return;
					}
				}
			}

			disconnectExpected = true;
			broadcastStatus("BT exception: No matching UUID");
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] values = characteristic.getValue();

			if (running) {
				// Only the flag is raised here; the worker thread calls takePoint later, so
				// frameDecoder is shared between this callback and BleTrackThread.
				for (byte value : values) {
					if (frameDecoder.push(value)) {
						hasNewFix = true;
					}
				}
			}
		}
	};
	
	/**
	 * When no device was passed in, it scans for one whose address equals deviceName. It then
	 * connects over GATT and polls every 100 ms for fixes that the callback flags, handling close
	 * and live-track requests between fixes.
	 */
	private class BleTrackThread extends Thread {
		boolean foundDevice;
		
		@Override
		public void run() {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			
			if (btAdapter != null) {
				if (btDevice == null) {
					// Scan for configured MAC address
					broadcastStatus("Scanning");
					foundDevice = false;
					
					BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
						@Override 
						public void onLeScan(BluetoothDevice device, int rssi, byte [] scanRecord) {
							if (foundDevice == false) {
								// In this case deviceName holds the configured address taken from
								// SERVICE_REQ_BT_NAME.
								if (device.getAddress().equals(deviceName)) {
									btDevice = device;
									foundDevice = true;
								}
							}
						}
					};
					
					btAdapter.startLeScan(scanCallback);
					
					// Wait until the device is found or the service stops
					while ((running) && (foundDevice == false)) {
		            	try {
		            		Thread.sleep(100);
		            	} catch (Throwable e) {
		            		interrupted = true;
		            	}
					}
					
					btAdapter.stopLeScan(scanCallback);
				}
				
				if ((running) && (btDevice != null)) {
					broadcastStatus("Connecting");
					// With autoConnect set to true, the Bluetooth stack connects whenever the
					// device becomes available instead of failing after a single direct attempt.
					BluetoothGatt gatt = btDevice.connectGatt(getApplicationContext(), true, gattCallback);
					
					if (gatt != null) {
						// From here deviceName holds the device's name instead of its address, so
						// status and data broadcasts carry the name.
						deviceName = btDevice.getName();
						gpsName = deviceName;
						
						broadcastProduct();
						
						while (running) {
							// Handle close requests and new points
							if (closeRequested) {
								closeLiveTrackSession(closeType);
							}
							
							if (hasNewFix) {
								// Clear the flag first, so that a fix that arrives while this one is processed is kept
								hasNewFix = false;
								if (!paused) {
									processPoint(frameDecoder.takePoint(), false);
								}
								
							}
							
							handleLiveTrackRequest();
							
			            	try {
			            		Thread.sleep(100);
			            	} catch (Throwable e) {
			            		interrupted = true;
			            	}
						}
						
						// disconnect ends the link and close releases the GATT client resources.
						gatt.disconnect();
						gatt.close();
					} else {
						broadcastStatus("BT exception: Unable to connect");
					}
				}
			} else {
				broadcastStatus("BT exception: Unable to get BluetoothAdapter");
			}
			
			closeLiveTrackSession(0);
			stopSelf();
		}
	}

	
	/**
	 * Builds simulated fixes in radians, matching fixes from the other sources. For x below 10 the
	 * latitude sign follows bit 0 and the longitude sign follows bit 1. Example: x = 3 gives
	 * latitude (1−2)·150·1.57e-07 = −2.355e-05 and longitude (1−2)·150·1.57e-07, the same value.
	 * Altitude is left unset in this phase.
	 */
	private Fix buildTestPoint(int x) {
		Fix p = new Fix();
		
		if (x < 10) {
			// Jitter around the base position
			p.latitude = (1 - ((x & 1) * 2)) * 150.0 * 1.57e-07;
			p.longitude = (1 - (x & 2)) * 150.0 * 1.57e-07;
		} else if (x < 30) {
			// No movement
			p.latitude = 0;
			p.longitude = 0;
			p.altitude = 10;
		} else {
			// Slow speed
			p.latitude = (x - 30) * 6.0 * 1.57e-07;
			p.longitude = 0;
			p.altitude = 10;
		}
		
		return p;
	}
	
	/**
	 * Sends one position as a leolive=4 GET and returns the response body. I/O failures propagate
	 * to the caller. A null fix means the data comes from lastLocation in degrees, with speed
	 * converted from m/s to km/h. Example: 5.2 m/s gives floor(18.72 + 0.5) = 19. Otherwise the
	 * fix's radians are converted to degrees, and speed and course are sent as 0.
	 */
	private String sendTrackPoint(Fix p, int t) throws IOException {
		/* Send request to LiveTrack server */
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("http");
		// encodedAuthority lets a host:port setting pass through without escaping the colon.
		uriBuilder.encodedAuthority(liveTrackServer);
		uriBuilder.appendPath("track.php");
		uriBuilder.appendQueryParameter("leolive", "4");
		uriBuilder.appendQueryParameter("sid", sessionId);
		// Locale.US keeps ASCII digits and a dot decimal separator whatever the device locale is.
		uriBuilder.appendQueryParameter("pid", String.format(Locale.US, "%d", pointId));
		
		if (p == null) {
			uriBuilder.appendQueryParameter("lat", String.format(Locale.US, "%.6f", lastLocation.getLatitude()));
			uriBuilder.appendQueryParameter("lon", String.format(Locale.US, "%.6f", lastLocation.getLongitude()));
			uriBuilder.appendQueryParameter("alt", String.format(Locale.US, "%d", (int)(Math.floor(lastLocation.getAltitude() + 0.5))));
			uriBuilder.appendQueryParameter("sog", String.format(Locale.US, "%d", (int)(Math.floor(3.6*lastLocation.getSpeed() + 0.5))));
			uriBuilder.appendQueryParameter("cog", String.format(Locale.US, "%d", (int)(Math.floor(lastLocation.getBearing() + 0.5))));
		} else {
			uriBuilder.appendQueryParameter("lat", String.format(Locale.US, "%.6f", (p.latitude*57.29577951308)));
			uriBuilder.appendQueryParameter("lon", String.format(Locale.US, "%.6f", (p.longitude*57.29577951308)));
			uriBuilder.appendQueryParameter("alt", String.format(Locale.US, "%d", p.altitude));
			uriBuilder.appendQueryParameter("sog", "0");
			uriBuilder.appendQueryParameter("cog", "0");
		}
		
		uriBuilder.appendQueryParameter("tm", String.format(Locale.US, "%d", t));
		
		URL url = new URL(uriBuilder.build().toString());
		HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
		// Connect and read each time out after 10 s, which surfaces as an IOException from
		// getInputStream or the read.
		urlConnection.setConnectTimeout(10000);
		urlConnection.setReadTimeout(10000);
		urlConnection.setRequestMethod("GET");
		urlConnection.setDoInput(true);
		
		// try-with-resources closes the stream, and finally disconnects even when the read fails.
		try (InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream())) {
			return IOUtils.toString(inputStream, "UTF-8");
		} finally {
			urlConnection.disconnect();
		}
	}
	
	/**
	 * Sends the fix only when a session is open and at least sendIntervalSeconds have passed.
	 * Example: with an interval of 10 and lastSentTime 1000, a fix at 1009 s is skipped and one at
	 * 1010 s is sent. pointId increases before the request, so a failed send still uses up an id,
	 * while lastSentTime only advances on success, so the next fix tries again.
	 */
	private void sendGpsPointIfDue(Fix p) {
		int t = (int)(p.timestamp / 1000);
		
		if ((t - lastSentTime) >= sendIntervalSeconds) {
			if ((sessionId != null) && (sessionId.length() != 0)) {
				pointId++;

	   			try {
		   			String response = sendTrackPoint(p, t);
	   				
	   				if (response.length() != 0) {
	   					serverAccepted = true;
	   				}
	   				
	   				lastSentTime = t;
    				
    				broadcastPointsSent(pointId);
	   			} catch (IOException e) {
	   				sendFailed = true;
	   			}
			}
		}
	}
	
	/**
	 * With an open session it sends leolive=3 carrying the reason as prid. In every case it then
	 * clears sessionId, closeRequested and liveTrackState, so calling it with no session just
	 * resets those fields.
	 */
	private void closeLiveTrackSession(int reason) {
		Uri.Builder uriBuilder = new Uri.Builder();

		if ((sessionId != null) && (sessionId.length() != 0)) {
			try {
				// Connect to the LiveTrack24 server
				broadcastLiveTrackStatus("LiveTrack24: Closing session");

				/* Send request to LiveTrack server */
				uriBuilder.scheme("http");
				uriBuilder.encodedAuthority(liveTrackServer);
				uriBuilder.appendPath("track.php");
				uriBuilder.appendQueryParameter("leolive", "3");
				uriBuilder.appendQueryParameter("sid", sessionId);
				uriBuilder.appendQueryParameter("pid", String.format(Locale.US, "%d", pointId));
				uriBuilder.appendQueryParameter("prid", String.format(Locale.US, "%d", reason));
				
				URL url = new URL(uriBuilder.build().toString());
				HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				
				InputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());
				String response = IOUtils.toString(responseStream, "UTF-8");
				
				if (response.length() != 0) {
					serverAccepted = true;
				}

				broadcastLiveTrackStatus("LiveTrack24: Session closed");
			} catch (UnsupportedEncodingException e) {
			    broadcastLiveTrackStatus("LiveTrack24: Encoding exception: " + e.getLocalizedMessage());
			} catch (MalformedURLException e) {
				broadcastLiveTrackStatus("LiveTrack24: URL exception: " + e.getLocalizedMessage());
			} catch (IOException e) {
				broadcastLiveTrackStatus("LiveTrack24: IO exception: " + e.getLocalizedMessage());
			}				
		}
		
		sessionId = "";
		closeRequested = false;
		liveTrackState = 0;
	}
	
	/**
	 * Opens a session in two requests: a login that must return a non-zero numeric user id, then a
	 * leolive=2 start carrying the client, pilot and glider details. liveTrackState becomes 1 only
	 * if both succeed. Any failure is broadcast and leaves the state at 0, so a new command 3 is
	 * needed to try again.
	 */
	private void openLiveTrackSession() {
		Uri.Builder uriBuilder = new Uri.Builder();
		
		try {
			lastRequestTime = System.currentTimeMillis();
			
			// Connect to the LiveTrack24 server
			broadcastLiveTrackStatus("LiveTrack24: Verifying user");
			
			/* Send request to LiveTrack server */
			uriBuilder.scheme("http");
			uriBuilder.encodedAuthority(liveTrackServer);
			uriBuilder.appendPath("client.php");
			uriBuilder.appendQueryParameter("op", "login");
			uriBuilder.appendQueryParameter("user", userName);
			uriBuilder.appendQueryParameter("pass", password);
			
			URL url = new URL(uriBuilder.build().toString());
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			
			InputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());
			String responseText = IOUtils.toString(responseStream, "UTF-8");

			// Verify that we didn't fail to get our account ID (looking up login details)
			try {
				// trim tolerates surrounding whitespace or a trailing newline; a value of 0 or a
				// non-numeric response counts as a refused login.
				userId = Integer.parseInt(responseText.trim());
				
				if (userId == 0) {
					broadcastLiveTrackStatus("LiveTrack24: UserID exception");
					return;
				}
			} catch (NumberFormatException e) {
				broadcastLiveTrackStatus("LiveTrack24: UserID format exception");
				return;
			}
			
			// Build the session id from random bits and the user id
			Random random = new Random(System.currentTimeMillis());
			// The session id combines the low 24 bits of the user id, random bits 24 to 30 and bit
			// 31 always set. Example: user 12345 (0x3039) with random bits 0x15000000 gives
			// 0x95003039, sent as 2499817529. Using long keeps the number positive.
			long a = ((long)(userId & 0xffffff));
			long b = ((long)(random.nextInt() & 0x7f000000));
			long c = a + b + 0x80000000L;
			sessionId = String.format(Locale.US, "%d", c);
			sessionStartTime = System.currentTimeMillis();
			
			// Wait until 500 ms have passed since the login request
			if (sessionStartTime-lastRequestTime+10 < 500) {
				try {
				Thread.sleep(lastRequestTime + 500 - sessionStartTime);
				} catch (Throwable e) {
					interrupted = true;
				}
			}
			
			lastRequestTime = sessionStartTime;
			
    		// Connected to LiveTrack server
    		broadcastLiveTrackStatus("LiveTrack24: Starting session");
			
			uriBuilder = new Uri.Builder();
			uriBuilder.scheme("http");
			uriBuilder.encodedAuthority(liveTrackServer);
			uriBuilder.appendPath("track.php");
			uriBuilder.appendQueryParameter("leolive", "2");
			uriBuilder.appendQueryParameter("sid", sessionId);
			uriBuilder.appendQueryParameter("pid", String.format(Locale.US, "%d", pointId));
			uriBuilder.appendQueryParameter("client", clientName);
			uriBuilder.appendQueryParameter("v", clientVersion);
			uriBuilder.appendQueryParameter("user", userName);
			uriBuilder.appendQueryParameter("pass", password);
			uriBuilder.appendQueryParameter("phone", phoneNumber);
			uriBuilder.appendQueryParameter("gps", gpsName);
			uriBuilder.appendQueryParameter("trk1", String.format(Locale.US, "%d", trackInterval));
			uriBuilder.appendQueryParameter("vtype", String.format(Locale.US, "%d", gliderType));
			uriBuilder.appendQueryParameter("vname", gliderName);
			
			url = new URL(uriBuilder.build().toString());
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			
			responseStream = new BufferedInputStream(urlConnection.getInputStream());
			responseText = IOUtils.toString(responseStream, "UTF-8");
			
			// Let it throw exceptions if there is a problem
			
			if (responseText.length() != 0) {
				serverAccepted = true;
			}

			// Counters reset only after the server has answered, and the send interval is fixed
			// for the session from trackInterval.
			pointId = 0;
			lastSentTime = 0;
			sendIntervalSeconds = trackInterval;
			liveTrackState = 1;
			
			broadcastLiveTrackStatus("LiveTrack24: Session started");
		} catch (UnsupportedEncodingException e) {
		    broadcastLiveTrackStatus("LiveTrack24: Encoding exception: " + e.getLocalizedMessage());
		} catch (MalformedURLException e) {
			broadcastLiveTrackStatus("LiveTrack24: URL exception: " + e.getLocalizedMessage());
		} catch (IOException e) {
			broadcastLiveTrackStatus("LiveTrack24: IO exception: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Consumes a pending request once per worker pass: operation 1 opens only when no session is
	 * active, 0 closes only when one is. The flag is cleared even when opening fails, so a failed
	 * open is not retried automatically.
	 */
	private void handleLiveTrackRequest() {
		// Handle close and start requests
		if (liveTrackRequested == true) {
			if (liveTrackState == 0) {
				if (liveTrackOperation == 1) {
					openLiveTrackSession();
				}
			} else if (liveTrackState == 1) {
				if (liveTrackOperation == 0) {
					closeLiveTrackSession(0);
				}
			}
			
			liveTrackRequested = false;
		}
	}
	
	/**
	 * Same timing and session checks as sendGpsPointIfDue, but the time and position come from
	 * lastLocation, which the location listener replaces on each update.
	 */
	private void sendLocationPointIfDue() {
		int t = (int)(lastLocation.getTime() / 1000);
		
		if ((t - lastSentTime) >= sendIntervalSeconds) {
			if ((sessionId != null) && (sessionId.length() != 0)) {
				pointId++;

	   			try {
	   				String response = sendTrackPoint(null, t);
	   				
	   				if (response.length() != 0) {
	   					serverAccepted = true;
	   				}
	   				
	   				lastSentTime = t;
    				
    				broadcastPointsSent(pointId);
	   			} catch (IOException e) {
	   				sendFailed = true;
	   			}
			}
		}
	}
	
	/**
	 * Host broadcasts use three actions: SEND_STATUS_TO_HOST for device name and status text,
	 * SEND_LIVE_TRACK_TO_HOST for server progress, and SEND_DATA_TO_HOST for fixes.
	 */
	private void broadcastProduct() {
		Intent intent = new Intent();
		intent.setAction("SEND_STATUS_TO_HOST");
		intent.putExtra("PRODUCT", deviceName);
		sendBroadcast(intent);
	}
	
	private void broadcastStatus(String status) {
		Intent intent = new Intent();
		intent.setAction("SEND_STATUS_TO_HOST");
		intent.putExtra("STATUS", status);
		sendBroadcast(intent);
	}
	
	private void broadcastLiveTrackStatus(String status) {
		Intent intent = new Intent();
		intent.setAction("SEND_LIVE_TRACK_TO_HOST");
		intent.putExtra("STATUS", status);
		sendBroadcast(intent);
	}
	
	private void broadcastPointsSent(int points) {
		Intent intent = new Intent();
		intent.setAction("SEND_LIVE_TRACK_TO_HOST");
		intent.putExtra("STATUS", String.format(Locale.US, "LiveTrack24: %d points sent", points));
		sendBroadcast(intent);
	}
	
	/**
	 * BAROHEIGHT carries p.pressure, which after source selection is a height in metres
	 * (barometricHeight for source 2) or 0 when no source was found.
	 */
	private void broadcastPoint(Fix p, String status) {
		Intent intent = new Intent();
		intent.setAction("SEND_DATA_TO_HOST");
		intent.putExtra("STATUS", status);
		intent.putExtra("PRODUCT", deviceName);
		intent.putExtra("TIME", p.timestamp);
		intent.putExtra("LATITUDE", p.latitude);
		intent.putExtra("LONGITUDE", p.longitude);
		intent.putExtra("GPSHEIGHT", p.altitude);
		intent.putExtra("BAROHEIGHT", p.pressure);
		sendBroadcast(intent);
	}
	
	/**
	 * The first six fixes only probe for a pressure source; they are broadcast but never logged or
	 * sent. Later fixes pass through the base search and the launch search, which keep the markers
	 * to a short window until launch is detected. After launch every fix is appended until
	 * maxLoggerPoints is reached. Each fix is then broadcast and may be sent to the server.
	 */
	private void processPoint(Fix p, boolean gpsOnly) {
		if (pressureCheckStep <= 5) {
			// Steps 0-5: detect the pressure source
			pressureSampleSum += p.pressureSamples;
			String status;
			
			// Example: internal GPS with a phone sensor marks each fix with one sample, so the sum
			// is 6 at step 5 and source 1 is chosen; the fix already carries barometricHeight.
			if (pressureCheckStep == 5) {
				// Check done
				if (pressureSampleSum >= 4) {
					pressureSource = 1;
					status = "Using device pressure sensor";
				} else if (pressureSensor != null) {
					pressureSource = 2;
					status = "Using Android pressure sensor";
				} else {
					pressureSource = 0;
					status = "No pressure sensor";
				}
			} else {
				// Counts down from 5 at step 0 to 1 at step 4.
				status = String.format(Locale.US, "Checking pressure height %d", 5-pressureCheckStep);
			}

			broadcastPoint(p, status);
			pressureCheckStep++;
		} else {
			// Set the barometric height from the selected source
			if (pressureSource == 2) {
				p.pressure = barometricHeight;
			} else if (pressureSource == 0) {
				p.pressure = 0;
			}
			
			// Clears the probe count so stored fixes no longer carry it.
			p.pressureSamples = 0;
			
			// Check max number of points to even start
			String s;
			
			// At the limit nothing more is stored, but fixes are still broadcast and sent to the
			// server.
			if (track.markers.size() < maxLoggerPoints) {
				// Base search logic
				if (!baseSearchFinished) {
					if (track.markers.size() >= trackSettings.searchCount) {
						// Drop the oldest point once the base window is full
						track.markers.remove(0);
					}
					
					boolean searchBaseReset = false;
					
					// Reset the base search if the last base point is farther away than the base radius
					if (!track.markers.isEmpty()) {
						for (Fix t : track.markers) {
							double distance = RouteFinder.vincentyDistance(t.latitude, t.longitude, p.latitude, p.longitude);
							
							searchBaseReset = distance > trackSettings.searchDistance;
						}
					}
					
					if (searchBaseReset) {
						// We went too far from start, reset base point search
						track.markers.clear();
					}
					
					if (track.markers.size() < trackSettings.searchCount - 1) {
						track.markers.add(p);
						
						broadcastPoint(p, "Searching for base point");
						
						return;
					} else {
						track.markers.clear();
						
						baseSearchFinished = true;
					}
				}
				
				// Launch search
				boolean deleteStart = false;
				// Pre-launch window in milliseconds: the longer prepend among the enabled launch
				// checks, or 0 if none applies.
				long minTime = 0;
				
				if (track.markers.isEmpty()) {
					// First point after the base search
					launchPoint = p;
				}
			
				track.markers.add(p);
				
				if ((!cylinderStartMet) || (!speedStartMet)) {
		    		if ((trackSettings.cylinderEnabled) && (trackSettings.cylinderPrepend > 0)) {
		    			minTime = trackSettings.cylinderPrepend;
		    		}
		    		
		    		if ((trackSettings.speedEnabled) && (trackSettings.speedPrepend > minTime)) {
		    			minTime = trackSettings.speedPrepend;
		    		}
		    		
		    		minTime *= 1000;
		    		
					// Keep only the points within the pre-launch time window
					if (track.markers.size() > 2) {
						// Drops the oldest marker while the second oldest is at least minTime
						// before p, so the window keeps one point at or beyond its edge. Example:
						// minTime 30000 with markers at 0, 10, 20, 30 and 40 s and p at 40 s
						// removes only the 0 s marker. With minTime 0 only p remains.
						while ((track.markers.size() > 1) && ((p.timestamp-track.markers.get(1).timestamp) >= minTime)) {
							track.markers.remove(0);
						}
					}
	    			
					// Check if the launch altitude and distance are reached for launch
					if ((!cylinderStartMet) && ((RouteFinder.vincentyDistance(launchPoint.latitude, launchPoint.longitude, p.latitude, p.longitude) >= trackSettings.cylinderRadius) ||
							(p.altitude >= launchPoint.altitude + trackSettings.cylinderAbove) ||
				    		(p.altitude <= launchPoint.altitude - trackSettings.cylinderBelow))) {
						deleteStart = true;
						minTime = trackSettings.cylinderPrepend * 1000;
						speedStartMet = true;
						cylinderStartMet = true;
					}
					
					// Check if launch speed has been met
					if ((!speedStartMet) && (track.markers.size() >= 2)) {
						// speedTime is in seconds, and earlier markers count only once they are at
						// least this far in the past.
						long speedTicks = trackSettings.speedTime * 1000;
						
						// Check against the earlier points, newest first
						for (int t=track.markers.size()-2; t>=0; t--) {
							Fix prev = track.markers.get(t);
							
							if ((p.timestamp-prev.timestamp) >= speedTicks) {
								// Average speed per second over the span: 1000·distance/Δms.
								// Example: 100 over 10000 ms gives 10. Older markers are still
								// tried when a newer one falls short.
								double launchSpeed = 1000 * RouteFinder.vincentyDistance(prev.latitude, prev.longitude, p.latitude, p.longitude) / ((double)(p.timestamp-prev.timestamp));
								if ((launchSpeed >= trackSettings.speedValue)) {
									deleteStart = true;
									minTime = trackSettings.speedPrepend * 1000;
									cylinderStartMet = true;
									speedStartMet = true;

									break;
								}
							}
						}
					}
	
					// Trims again with the prepend of whichever check fired, so the stored track
					// starts that many seconds before the launch.
					if (deleteStart) {
						// Launch detected, remove the points outside the pre-launch time window
						if (track.markers.size() > 2) {
							while ((track.markers.size() > 1) && ((p.timestamp-track.markers.get(1).timestamp) >= minTime)) {
								track.markers.remove(0);
							}
						}
					}
				} 
	
				if ((cylinderStartMet) && (speedStartMet)) {
		    		s = String.format(Locale.US, "%d points logged", track.markers.size());
				} else {
		    		s = String.format(Locale.US, "Searching for launch (%d)", track.markers.size());
				}
			} else {
	    		s = String.format(Locale.US, "%d points logged (limit)", maxLoggerPoints);
			}
	
			broadcastPoint(p, s);
			
			// Send to LiveTrack server if requested
			if (gpsOnly) {
				sendLocationPointIfDue();
			} else {
				sendGpsPointIfDue(p);
			}
		}
	}
	
	/**
	 * Reads the preferences, starts the optional pressure listener and posts the service
	 * notification. A maxLoggerPoints value that is non-numeric or not positive falls back to
	 * 86400.
	 */
	@Override
	public void onCreate() {
		commandReceiver = new CommandReceiver();
		frameDecoder = new FrameDecoder();
		
		// PREFERENCES
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		try {
			maxLoggerPoints = Integer.parseInt(settings.getString("maxLoggerPoints", "86400").trim());
		} catch (NumberFormatException e) {
			maxLoggerPoints = 86400;
		}
		
		if (maxLoggerPoints <= 0) {
			maxLoggerPoints = 86400;
		}
		
		// LiveTrack24 server, as host or host:port
		liveTrackServer = settings.getString("liveTrackServer", "livetrack24.com").trim();
		
		rawPressure = 0;
		previousPressure = 0;
		barometricHeight = 0;
		pressureSensor = null;
		seaLevelPressure = 1013.25f;
		
		if (settings.getBoolean("loggerIncludeBarometricHeight", true)) {
			sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
			
			if (sensorManager != null) {
				pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
				
				if (pressureSensor != null) {
					pressureListener = new SensorEventListener() {
						public void onAccuracyChanged(Sensor sensor, int accuracy) {
						}

						@Override
						public void onSensorChanged(SensorEvent event) {
							previousPressure = rawPressure;
							rawPressure = event.values[0];
							
							// The first reading is used alone because no earlier value exists;
							// later ones average the current and previous readings.
							if (previousPressure == 0) {
								filteredPressure = rawPressure;
							} else {
								filteredPressure = 0.5f*(previousPressure + rawPressure); 
							}
							
					        // Adding 0.5 before the int cast rounds positive heights to the
					        // nearest metre. With the default 1013.25 hPa reference, a reading of
					        // 1013.25 gives 0.
					        barometricHeight = (int)(SensorManager.getAltitude(seaLevelPressure, filteredPressure) + 0.5);
						}
					};
					
					// The sampling period is in microseconds, so 200000 requests a reading about
					// every 200 ms.
					sensorManager.registerListener(pressureListener, pressureSensor, 200000);
				}
			}
		}
		
		/* Display a notification about us starting. We put an icon in the status bar. */
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// FLAG_IMMUTABLE keeps the notification's tap intent from being altered by the receiving
		// app and is required on recent platform releases.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, GpsDump.class), PendingIntent.FLAG_IMMUTABLE);
		
		Resources r = getResources();
		Notification notification = new Notification.Builder(getBaseContext())
			.setContentIntent(contentIntent)
			.setSmallIcon(R.drawable.ic_launcher)
			.setTicker(r.getString(R.string.logger_service_started))
			.setWhen(System.currentTimeMillis())
			.setContentTitle(r.getString(R.string.logger_service_label))
			.setContentText(r.getString(R.string.logger_service_started))
			.getNotification();
			
		// Send the notification. The string id serves as a unique number.
		// We use it later to cancel.
		notificationManager.notify(startedNotificationId, notification);
	}
	
	/**
	 * Releases the sensor listener, receiver, notification, location updates and Bluetooth socket.
	 * Closing the socket unblocks a pending read in RfcommTrackThread.
	 */
	public void onDestroy() {
		// Power down pressure sensor if it was registered
		if (pressureSensor != null) {
			sensorManager.unregisterListener(pressureListener, pressureSensor);
		}
		
		if (receiverRegistered) {
			unregisterReceiver(commandReceiver);
			receiverRegistered = false;
		}
		
		// Removes persistent notification from status bar
		notificationManager.cancel(startedNotificationId);
		
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		
		if (btSocket != null) {
			try {
				btSocket.close();
			} catch (IOException e) {
				interrupted = true;
			}
		}

		super.onDestroy();
	}
	
	/**
	 * Recomputes the summary on each call from the live markers: creation time now, start and end
	 * times from the first and last fix, the altitude range, and barometric data if any fix has a
	 * non-zero pressure. Example: altitudes 500, 480 and 620 give a minimum of 480 and a maximum
	 * of 620. It returns the same TrackLog the worker keeps appending to.
	 */
	public TrackLog getTrack() {
		// Calculate summary for the track
		if (track.markers.size() > 0) {
			track.taskStatus.created = System.currentTimeMillis();
			track.taskStatus.time = track.markers.get(0).timestamp;
			
			for (int x=0; x<track.markers.size(); x++) {
				Fix p = track.markers.get(x);
				
				if (x == 0) {
					track.taskStatus.maxAltitude = p.altitude;
					track.taskStatus.minAltitude = p.altitude;
				} else {
					if (p.altitude >= track.taskStatus.minAltitude) {
						if (p.altitude > track.taskStatus.maxAltitude) {
							track.taskStatus.maxAltitude = p.altitude;
						}
					} else {
						track.taskStatus.minAltitude = p.altitude;
					}
				}
				
				// As soon as we have one point with barometric pressure
				// we can say that we have barometric pressure.
				if (p.pressure != 0) {
					track.taskStatus.hasBaroAltitude = true;
				}
				
				track.taskStatus.endTime = p.timestamp;
			}
		}
		
		return track;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Launch and base search settings are reloaded on every start command.
		trackSettings = ParseUtil.loadDisplayOptions(getBaseContext());
		
		if (!receiverRegistered) {
			commandReceiver = new CommandReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("SEND_CMD_TO_SERVICE");
			registerReceiver(commandReceiver, filter);
			receiverRegistered = true;
		}
		
		// A null intent, as on a system restart of the service, skips all setup, so no worker
		// thread starts.
		if (intent != null) {
			// 0 = GPS, 1 = Bluetooth, 2 = BLE, 3 = simulation
			serviceRequestType = intent.getIntExtra("SERVICE_REQ_TYPE", 0);

			if (serviceRequestType == 0) {
				deviceName = "Internal GPS";
			} else {
				deviceName = intent.getStringExtra("SERVICE_REQ_BT_NAME");
			}
			
			// Set up LiveTrack parameters
			liveTrackOperation = intent.getIntExtra("LIVE_TRACK_OPERATION", 0);
			userName = intent.getStringExtra("LIVE_TRACK_USERNAME");
			password = intent.getStringExtra("LIVE_TRACK_PASSWORD");
			gliderName = intent.getStringExtra("LIVE_TRACK_GLIDER_NAME");
			gliderType = intent.getIntExtra("LIVE_TRACK_GLIDER_TYPE", 0);
			trackInterval = intent.getIntExtra("LIVE_TRACK_INTERVAL", 10);
			// Makes the new worker act on the start intent's operation on its first pass;
			// operation 0 with no open session does nothing.
			liveTrackRequested = true;

			/* Set up LiveTrack24 client objects */
			clientName = "GpsDump";
        	
        	try {
        		// Falls back to 0.0 if the package lookup fails.
        		clientVersion = getApplicationContext().getPackageManager().getPackageInfo("com.dallaria.sorensen", 0).versionName;
        	} catch (PackageManager.NameNotFoundException e) {
        		clientVersion = "0.0";
        	}
        	
        	phoneNumber = PrefsHelper.getPhoneNumber();
        	gpsName = deviceName;
        	pointId = 0;
        	closeRequested = false;
        	hasNewFix = false;
        	
        	// Start process to detect pressure functionality
        	pressureCheckStep = 0;
        	pressureSampleSum = 0;
        	pressureSource = 0;

			// A disabled check counts as already met, so with all three disabled every fix after
			// the probe is logged straight away.
			baseSearchFinished = !trackSettings.searchEnabled;
			cylinderStartMet = !trackSettings.cylinderEnabled;
			speedStartMet = !trackSettings.speedEnabled;

			// All set up so let's look at the request type
			if (serviceRequestType == 0) {
				startGpsTracking();
			} else if (serviceRequestType == 1) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					btDevice = (BluetoothDevice)(extras.getParcelable("SERVICE_REQ_BT_DEVICE"));
					
					startBluetoothClassic();
				}
			} else if (serviceRequestType == 2) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					btDevice = (BluetoothDevice)(extras.getParcelable("SERVICE_REQ_BT_DEVICE"));
					
					startBluetoothLe();
				}
			} else if (serviceRequestType == 3) {
				startSimulation();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * running must be true before the thread starts or its loop exits at once. The listener is
	 * registered last and ignores fixes until running is set. Updates are requested every 1000 ms
	 * with no minimum distance, and are delivered on the looper of the thread calling
	 * onStartCommand.
	 */
	private void startGpsTracking() {
		track.deviceInfo.summary = Build.MODEL + ", SW" + Build.VERSION.RELEASE;
		track.taskStatus.hasGpsAltitude = true;
		track.taskStatus.hasBaroAltitude = (pressureSensor != null);
		track.taskStatus.sourceType = 5;
		
	    locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
		    locationListener = new LocationListener() { 
		        public void onLocationChanged(Location l) { 
		            // Called when a new location is found by the GPS location provider.
		        	if (running && !paused) {
			        	lastFix = new Fix();
			        	lastLocation = l;
			        	
						lastFix.timestamp = l.getTime();
						// Converts degrees to radians, the unit the other sources use and the one
						// sendTrackPoint converts back from.
						lastFix.latitude = l.getLatitude() * 0.01745329251994;
						lastFix.longitude = l.getLongitude() * 0.01745329251994;
						lastFix.altitude = (int)(Math.floor(l.getAltitude() + 0.5));
						lastFix.pressure = barometricHeight;
						// One sample per fix when a phone sensor exists, which makes the probe
						// choose source 1.
						lastFix.pressureSamples = (pressureSensor != null) ? 1 : 0;
						hasNewFix = true;
		        	}
		        }

		        public void onStatusChanged(String provider, int status, Bundle extras) { }

		        public void onProviderEnabled(String provider) { }

		        public void onProviderDisabled(String provider) { }
		    };
			
			broadcastStatus("Waiting for position updates");
			
			running = true;
			paused = false;
			
			new LocationTrackThread().start();
			
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        } else {
        	broadcastStatus("No permission for GPS access");
        }
	}
	
	private void startBluetoothClassic() {
		track.deviceInfo.summary = deviceName;
		track.taskStatus.hasGpsAltitude = true;
		// Starts as false; getTrack sets it later if any logged fix carries a pressure value.
		track.taskStatus.hasBaroAltitude = false;
		track.taskStatus.sourceType = 5;
		
		running = true;
		paused = false;
		
		new RfcommTrackThread().start();
	}
	
	private void startBluetoothLe() {
		// Clears any suppression left over from a previous connection so a real disconnect is
		// still reported.
		disconnectExpected = false;
		track.deviceInfo.summary = deviceName;
		track.taskStatus.hasGpsAltitude = true;
		track.taskStatus.hasBaroAltitude = false;
		track.taskStatus.sourceType = 5;

		// Starts the decoder fresh before the GATT callback begins pushing bytes.
		frameDecoder.reset();
		running = true;
		paused = false;

		new BleTrackThread().start();
	}
	
	private void startSimulation() {
		track.deviceInfo.summary = Build.MODEL + ", SW" + Build.VERSION.RELEASE;
		track.taskStatus.hasGpsAltitude = true;
		track.taskStatus.hasBaroAltitude = true;
		track.taskStatus.sourceType = 0;
		
		running = true;
		paused = false;
		
		new PressureSampleThread().start();
	}

	/**
	 * Returns the same LocalBinder for every bind.
	 */
	public IBinder onBind(Intent intent) {
        return binder;
    }
    
    /**
     * This is the object that receives interactions from clients.
     */
    private final IBinder binder = new LocalBinder();
}
