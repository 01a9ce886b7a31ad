package com.dallaria.sorensen;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import com.dallaria.sorensen.GpsErrors.GpsException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Asynchronous task to dump a tracklog or waypoints, and determine statistics
 */
class GpsDownloadTask  extends ProgressTask {
	// Requested operation: 0 = tracklog, 1 = waypoints
	private final int mode;
	private TransferState waypointSource;
	/**
	 * Only one of trackLog and waypointLog is created, chosen by mode. The other stays null, so
	 * each reader may only run in its own mode.
	 */
	private final TrackLog trackLog;
	private final TransferState waypointLog;

	/**
	 * Constructor
	 */
	GpsDownloadTask(final Activity activity, final String username, final int mode, final UsbDevice device, final TransferState route) {
		super(activity, username, device);
		this.mode = mode;
		// Initialise task data
		this.waypointSource = route;
		// Check mode
		this.trackLog = (mode == 0) ? new TrackLog() : null;
		this.waypointLog = (mode == 1) ? new TransferState() : null;
		this.deviceName = "GPS XCTrainer";
		// The device sends all its tracks at once, so the result is shown in the track log.
		super.mode = 2;
	}

	/**
	 * Background task, read tracklog and compile statistics
	 */
	@Override
	protected Integer doInBackground(final Integer... args) {
		// Errors are reported as a status message. The result is always 0, so the outcome is read
		// from the logs, not the return value.
		try {
			// Check mode
			if ((mode != 0) && (mode != 1)) {
				this.publishProgress(new String[] {statusKey, "Unsupported operation"});
			} else {
				if (openDevice()) {
					readDeviceDescriptor();
					// Check mode
					if (mode == 0) {
						// Tracklogs are read at 57600 baud; waypoints are read at 9600 below.
						configurePort(57600, 2);
						// Have protocol yet?
						if (super.mode == 2) {
							// readTrackLog dereferences trackLog, which exists only in mode 0.
							this.readTrackLog();
						} else {
							this.publishProgress(new String[] {statusKey, "Unsupported operation"});
						}
					} else if (mode == 1) {
						configurePort(9600, 2);
						this.readWaypoints();
					}
				}
			}
		} catch (final GpsException ex) {
			// Display error
			this.publishProgress(new String[] {statusKey, ex.formatMessage()});
		}
		// Done
		return 0;
	}

	private void readTrackLog() throws GpsException {
		this.publishProgress(new String[] {statusKey, "Waiting for data"});

		// Loop, reading data
		int  bytesRead;
		// Buffer
		final byte[] data = new byte[bulkInPacketSize];
		// Holds one line without its CR/LF terminator; XON/XOFF bytes never enter it.
		final GrowableByteBuffer line = new GrowableByteBuffer(200);
		final StringBuilder buffer = new StringBuilder();
		// States etc.
		final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
		int totalBytes = 0;
		int lineCounter = 0;
		// Record layout chosen by the header. 2 adds a second altitude field, and 0 stays when the
		// header digit is neither '1' nor '2'.
		int protocol = 0;
		// Time field of the previous record, used to detect a wrap past midnight.
		int offset = 0;
		int timeOffset = 0;
		boolean isHeader = true;
		// Stays -1 until the first record; after that, each record number must be exactly one more
		// than the last.
		int lastRecord = -1;
		// Starts at 1 so the loop cannot finish before the header supplies the real count.
		int expectedRecords = 1;
		// Allows 10 s for the first data. Once data flows it drops to 2 s, so a 2 s silence ends
		// the download.
		int timeout = 10000;
		long startMillis = 0;
		// Get system timer
		long timerStart = System.currentTimeMillis();
		// Both tickers advance in fixed steps instead of resetting to now, which keeps the checks
		// on a steady schedule.
		long abortTimer = timerStart;
		long progressTimer = timerStart;
		// Loop, reading data
		while (true) {
			final long now = System.currentTimeMillis();
			// Stop when no data arrived within the timeout
			if ((now - timerStart) >= timeout) {
				break;
			}
			// Check progress ticker
			if ((now - abortTimer) >= 200) {
				// Check abort event
				if (cancelled || this.isCancelled()) {
					throw new GpsException("Task cancelled");
				}
				// Next tick
				abortTimer += 200;
			}
			if ((now - progressTimer) >= 1000) {
				// Update progress
				this
				.publishProgress(new String[] {statusKey, String.format(Locale.US, "%d bytes read", totalBytes)});
				// Next tick
				progressTimer += 1000;
			}
			// Read a chunk of data from the USB serial device
			bytesRead = connection.bulkTransfer(bulkInEndpoint, data, bulkInPacketSize, 50);
			// Check success
			if (bytesRead > 0) {
				// Update total
				totalBytes += bytesRead;
				// Initialise pointer
				int p = 0;
				// Check USB filter, skip the two leading status bytes
				if (chipType == 2) {
					// Check
					if (bytesRead <= 2) {
						// Wait for more data
						// Skips the completion check below, since this chunk held only status
						// bytes.
						continue;
					}
					// Data available
					p = 2;
				}
				// Reset timer
				timerStart = System.currentTimeMillis();
				// Get byte
				byte ch;
				// Loop, construct lines
				for (; p < bytesRead; ++p) {
					// Get byte
					ch = data[p];
					// Check XON/XOFF
					if ((ch == 17) || (ch == 19)) {
						// Ignore
						continue;

					}
					// Check line state
					if (lineCounter == 0) {
						// Check character
						if ((ch == '\r') || (ch == '\n')) {
							// Line terminated
							lineCounter = 1;
							// Process a bare newline again in terminated state
							if (ch == '\n') {
								// Stepping back lets the same '\n' be seen again in terminated
								// state, so a bare LF ends a line just like CR LF.
								--p;
							}
						} else {
							// Append to current line
							line.writeByte((byte) ch);
						}
					} else {
						// Check character, other bytes after the line end are dropped
						if (ch == '\n') {
							try {
								// Check parsed line long
								// enough
								final int len = line.size();
								// The last two characters are the hex checksum; with fewer than
								// two there is nothing to check.
								if (len < 2) {
									throw new GpsException("Too short line");
								}

								// Check checksum
								int checksum = 0;
								// The XOR of all payload bytes, XORed with the trailing hex byte,
								// must be zero. Example: payload "AB" gives 0x41 ^ 0x42 = 0x03, so
								// it passes only with suffix "03".
								for (int i = 0; i < (len - 2); i++) {
									checksum ^= line.byteAt(i);
								}
								checksum ^= ParseUtil.parseHexByte(line.byteAt(len - 2), line.byteAt(len - 1));
								if ((checksum & 0xff) != 0) {
									throw new GpsException("Bad checksum");
								}
								// Get the actual length
								// lineLen
								final int lineLen = len - 2;
								// Check header
								if (isHeader) {
									// Check line
									if (lineLen != 36) {
										// Header layout: 0-2 identifier, 3-6 software version,
										// 7-10 hex serial, 13-24 start date and time, 27-30 record
										// count, 31-32 interval, 33 protocol digit.
										throw new GpsException("Bad header line length");
									}
									// Format software version
									buffer.setLength(0);
									// Check identification
									if ((line.byteAt(0) == '@') && (line.byteAt(1) == 't') && (line.byteAt(2) == 'n')) {
										// TopNav
										this.trackLog.deviceInfo.model = "TopNav";
										// Adding 128 maps a signed byte (-128..127) onto a 0..255
										// table index.
										buffer.append(CharTable.chars[line.byteAt(3) + 128]);
										buffer.append('.');
										buffer.append(CharTable.chars[line.byteAt(4) + 128]);
										buffer.append(CharTable.chars[line.byteAt(5) + 128]);
										buffer.append(CharTable.chars[line.byteAt(6) + 128]);
									} else if ((line.byteAt(0) == '@') && (line.byteAt(1) == 'x') && (line.byteAt(2) == 'c')) {
										// XCTrainer
										this.trackLog.deviceInfo.model = "XCTrainer";
										buffer.append(CharTable.chars[line.byteAt(3) + 128]);
										buffer.append('.');
										buffer.append(CharTable.chars[line.byteAt(4) + 128]);
										buffer.append('-');
										buffer.append(CharTable.chars[line.byteAt(5) + 128]);
										buffer.append(CharTable.chars[line.byteAt(6) + 128]);
									} else {
										// Error
										throw new GpsException("Unknown GPS identification");
									}
									this.trackLog.deviceInfo.softwareVersion = buffer.toString();
									// Read serial
									this.trackLog.deviceInfo.serialNumber = String.format(Locale.US, "%d", ParseUtil.parseHex16(line.byteAt(7), line.byteAt(8), line.byteAt(9), line.byteAt(10)
											));
									this.trackLog.deviceInfo.manufacturer = "Aircotec";
									this.trackLog.deviceInfo.summary = String.format(Locale.US, "%s, SN%s, SW%s", this.trackLog.deviceInfo.model, this.trackLog.deviceInfo.serialNumber, this.trackLog.deviceInfo.softwareVersion);
									// Read date and time
									final int year = ParseUtil.parseTwoDigits(line.byteAt(13), line.byteAt(14));
									// Start date and time are two-digit fields in YYMMDDhhmmss
									// order.
									final int month = ParseUtil.parseTwoDigits(line.byteAt(15), line.byteAt(16));
									final int day = ParseUtil.parseTwoDigits(line.byteAt(17), line.byteAt(18));
									final int startHour = ParseUtil.parseTwoDigits(line.byteAt(19), line.byteAt(20));
									final int startMinute = ParseUtil.parseTwoDigits(line.byteAt(21), line.byteAt(22));
									final int startSecond = ParseUtil.parseTwoDigits(line.byteAt(23), line.byteAt(24));
									// Check date
									if ((month < 1) || (month > 12)) {
										throw new GpsException("Bad start month");
									} else if ((day < 1) || (day > 31)) {
										throw new GpsException("Bad start day");
									} else if (startHour > 23) {
										throw new GpsException("Bad start hour");
									} else if (startMinute > 59) {
										throw new GpsException("Bad start minute");
									} else if (startSecond > 59) {
										throw new GpsException("Bad start second");
									}
									// Set UTC calendar date and time
									calendar.clear();
									// Calendar months are zero-based, hence month - 1. The year is
									// 2000 + YY, so it spans 2000..2099.
									calendar.set(2000 + year, month - 1, day, startHour, startMinute, startSecond);
									// The earlier clear() zeroes the milliseconds, so startMillis
									// is a whole UTC second.
									startMillis = calendar.getTimeInMillis();
									// Number of records to expect
									expectedRecords = ParseUtil.parseHex16(line.byteAt(27), line.byteAt(28), line.byteAt(29), line.byteAt(30));
									// Check time interval
									if (ParseUtil.parseHexByte(line.byteAt(31), line.byteAt(32)) == 0) {
										// Only a zero interval is rejected; the value is not
										// stored.
										throw new GpsException("Bad track position time interval");
									} else if (line.byteAt(33) == '1') {
										protocol = 1;
									} else if (line.byteAt(33) == '2') {
										// Any other digit leaves protocol unchanged.
										protocol = 2;
									}
									// Show progress
									this.publishProgress(new String[] {this.infoKey, this.trackLog.deviceInfo.summary});
									// Next one is first log message
									isHeader = false;
								} else {
									// Initialise
									final Fix fix = new Fix();
									// Check log
									// length
									if ((((protocol == 2) && (lineLen != 30)) || ((protocol != 2) && (lineLen != 26)))) {
										// Without the checksum, records are 30 characters under
										// protocol 2 and 26 otherwise.
										throw new GpsException("Bad header line length");
									}
									// Read record number
									final int record = ParseUtil.parseHex16(line.byteAt(0), line.byteAt(1), line.byteAt(2), line.byteAt(3));
									if (lastRecord < 0) {
										// The first record may be numbered 0 or 1. Later gaps or
										// repeats abort the download.
										if (record > 1) {
											throw new GpsException("Bad record sequence start");
										}
									} else {
										if (record != (lastRecord + 1)) {
											throw new GpsException("Bad record sequence");
										}
									}
									// Read record time
									final int fixTime = ParseUtil.parseHex16(line.byteAt(4), line.byteAt(5), line.byteAt(6), line.byteAt(7));
									// A time below the previous one means the day wrapped, so one
									// day of seconds is added per wrap. Example: 86390 then 5
									// gives 86405 s after start.
									if (fixTime < offset) {
										// Increase time offset
										timeOffset += 86400;
									}
									// Increase base time by offset
									fix.timestamp = startMillis + ((fixTime + timeOffset) * 1000);
									// Read position
									fix.latitude = ParseUtil.parseSignedHex24(line.byteAt(10), line.byteAt(11), line.byteAt(12), line.byteAt(13), line.byteAt(14), line.byteAt(15)) * 7.272205216643e-07;
									// Both coordinates are signed 24-bit values read from six hex
									// characters and scaled by the same factor.
									fix.longitude = ParseUtil.parseSignedHex24(line.byteAt(16), line.byteAt(17), line.byteAt(18), line.byteAt(19), line.byteAt(20), line.byteAt(21)) * 7.272205216643e-07;
									// Read first altitude
									final int altitude2 = ParseUtil.parseSignedHex16(line.byteAt(22), line.byteAt(23), line.byteAt(24), line.byteAt(25));
									// Check which altitudes are present
									if (protocol == 0) {
										// Protocol 0 stores the single value as pressure and
										// protocol 1 as altitude. Protocol 2 stores both, pressure
										// first.
										fix.pressure = altitude2;
									} else {
										// Second altitude available
										if (protocol != 1) {
											fix.pressure = altitude2;
											fix.altitude = ParseUtil.parseSignedHex16(line.byteAt(26), line.byteAt(27), line.byteAt(28), line.byteAt(29));
										} else {
											fix.altitude = altitude2;
										}
									}
									// Add to track log
									this.trackLog.markers.add(fix);
									// Remember record and time
									lastRecord = record;

									offset = fixTime;
								}
							} catch (final NumberFormatException ex) {
								// Malformed digits found by the parser are reported as a task
								// error.
								throw new GpsException("Bad character");
							}
							// Reset line
							line.reset();
							// Back to newline search mode
							lineCounter = 0;
						}
					}
				}
				// Check status
				if ((this.trackLog.markers.size() >= expectedRecords)
						|| (expectedRecords == 0)) {
					// Done
					break;
				} else {
					// Wait for more data
					timeout = 2000;
				}
			}
		}
		// Log error
		if (this.trackLog.markers.size() == 0) {
			// Also reached when the timeout expires before any record arrives.
			throw new GpsException("Missing tracklog data");
		}
		// Validate all points and get task info
		this.trackLog.taskStatus = computeStats(this.trackLog.markers);
		// Mark task as valid and set task type
		final TrackStats info = this.trackLog.taskStatus;
		// Set unconditionally, overriding whatever computeStats stored.
		info.valid = true;
		info.sourceType = 5;
		// Update progress display
		this.publishProgress(new String[]{ statusKey, "Calculating statistics"});
		// Now calculate statistics
		this.trackLog.statistics = RouteFinder.findBestRoute(this.trackLog.markers, loopFlightGap, faiGreatestDistance);
		// Release CPU
		pause(500);
		// Check
		if (calculateTriangles) {
			this.publishProgress(new String[]{ statusKey, "Calculating best triangles"});
			// Runs after the route statistics and replaces only their bestTriangles field.
			this.trackLog.statistics.bestTriangles = RouteFinder.findBestPolygon(this.trackLog.markers, loopFlightGap);
			// Release CPU
			pause(500);
		}
	}

	private void readWaypoints() throws GpsException {
		this.waypointLog.deviceInfo.manufacturer = "Aircotec";
		this.waypointLog.deviceInfo.model = "XCTrainer";
		this.waypointLog.deviceInfo.summary = "XCTrainer";
		this.publishProgress(new String[]{ this.infoKey, this.waypointLog.deviceInfo.summary});
		// Update progress
		this.publishProgress(new String[]{ statusKey, "Waiting for data"});
		// Buffers
		int  bytesRead;
		final byte[] data = new byte[bulkInPacketSize];
		int hasRead = 0;
		// A waypoint record is 31 bytes. It may be split across USB chunks, so hasRead carries
		// over between reads.
		final byte[] intoBuffer = new byte[31];
		// Get system timer
		long timerStart = System.currentTimeMillis();
		long abortTimer = timerStart;
		long progressTimer = timerStart;
		// Block read states
		int timeout = 10000;
		// Statistics
		int totalBytes = 0;
		// Loop, reading data
		while (true) {
			final long now = System.currentTimeMillis();
			// Stop when no data arrived within the timeout
			if ((now - timerStart) >= timeout) {
				break;
			}
			// Check progress ticker
			if ((now - abortTimer) >= 200) {
				// Check abort event
				if (cancelled || this.isCancelled()) {
					throw new GpsException("Task cancelled");
				}
				// Next tick
				abortTimer += 200;
			}
			if ((now - progressTimer) >= 1000) {
				// Update progress
				this.publishProgress(new String[] {statusKey, String.format(Locale.US, "%d bytes read", totalBytes)});
				// Next tick
				progressTimer += 1000;
			}
			// Read USB serial
			bytesRead = connection.bulkTransfer(bulkInEndpoint, data, bulkInPacketSize, 50);
			// Check data
			if (bytesRead > 0) {
				// Update statistics
				totalBytes += bytesRead;
				// Pointer to parse buffer
				int p = 0;
				// Check USB filter, skip the two leading status bytes
				if (chipType == 2) {
					if (bytesRead <= 2) {
						// Wait for more data
						continue;
					}
					// Data available
					p = 2;
				}
				// Reset timer
				timerStart = System.currentTimeMillis();
				// Loop, copying parse buffer
				int ch;
				for (; p < bytesRead; ++p) {
					// Next byte
					intoBuffer[hasRead++] = data[p];
					// Check for a complete record
					if (hasRead < 31) {
						// Need more data
						continue;
					}
					// Check checksum
					int checksum = 0;
					// The XOR of bytes 2-27 and byte 28 must be zero; bytes 29-30 are not checked.
					for (int i = 2; i < 28; i++) {
						checksum ^= intoBuffer[i];
					}
					checksum ^= intoBuffer[28];
					if ((checksum & 0xff) != 0) {
						// Bad check
						throw new GpsException("Bad checksum");
					}
					// Check record header
					if ((intoBuffer[0] != (byte) '@') || (intoBuffer[1] != (byte) '@')
							|| (intoBuffer[2] != (byte) 'W') || (intoBuffer[3] != (byte) 'P')) {
						// Every record must start with "@@WP".
						throw new GpsException("Bad data");
					}
					// Initialise value
					final Waypoint waypoint = new Waypoint();
					// Layout: 5-6 number, 7-17 name, 22-24 latitude, 25-27 longitude. Coordinate
					// bytes are passed highest index first.
					waypoint.number = ParseUtil.readInt16(intoBuffer[5], intoBuffer[6]);
					// Build waypoint name
					final StringBuilder buffer = new StringBuilder();
					ch = 7;
					for(; ch < 18; ++ch) {
						buffer.append(CharTable.chars[intoBuffer[ch] + 128]);
					}
					waypoint.name = buffer.toString();
					// Get latitude signed 24bit integer
					waypoint.latitude = ParseUtil.readInt24(intoBuffer[24], intoBuffer[23], intoBuffer[22]) * 2.90888208666e-06;
					// Get longitude signed 24bit integer
					waypoint.longitude = ParseUtil.readInt24(intoBuffer[27], intoBuffer[26], intoBuffer[25]) * 2.90888208666e-06;

					// Enabled, not selected
					waypoint.isSelected = true;
					waypoint.isActive = false;
					this.waypointLog.entries.add(waypoint);

					// ACK next wp
					final byte[] bResult = {
							(byte) '@', (byte) '@', (byte) 'O', (byte) 'K',
					};
					// Each record is acknowledged with "@@OK" only after it has been stored.
					writeBytes(bResult);
					// Back to first byte
					hasRead = 0;

				}
				// Wait for more data
				timeout = 2000;
			}
		}
		// Check
		if (this.waypointLog.entries.size() == 0) {
			// Did not download any data
			throw new GpsException("Missing waypoint data");
		} else if (this.waypointLog.entries.size() == 1) {
			// One waypoint
			this.publishProgress(new String[]{ statusKey, "1 waypoint"});
		}else {
			// All waypoints
			this.publishProgress(new String[]{ statusKey, String.format(Locale.US, "%d waypoints", this.waypointLog.entries.size())});

		}
		// Release CPU
		pause(500);
	}

	@Override
	protected void onProgressUpdate(final String... values) {
		// Get progress
		final String section = values[0];
		// Every publishProgress call passes exactly two strings: section, then status.
		final String status = values[1];
		// Get activity
		final GpsDump main = gpsDump;
		// Messages are dropped while no activity is attached.
		if (main != null) {
			main.dispatchMessage(taskId, section, status);
		}
	}

	/**
	 * Task completed, check status
	 */
	@Override
	protected void onPostExecute(final Integer result) {
		// Finalised
		finished = true;

		final GpsDump main = gpsDump;
		if (main != null) {
			// Check mode
			if ((mode == 0) && !cancelled) {
				// Check protocol
				if (super.mode == 2) {
					// Protocol 2 shows the log directly. Protocols 3 and 4 need a username and
					// pass 3 and 2. Without a username, or for any other protocol, the task is
					// cleared.
					main.showTrackLog(this.trackLog, null);
				} else if (super.mode == 3) {
					// Got user name?
					if (outputName != null) {
						// Show tracklog with name
						main.showTrackLogWithLogin(this.trackLog, outputName, 3);
					} else {
						// Go to cancelled state
						main.onClearTask();
					}
				} else if (super.mode == 4) {
					// Got user name?
					if (outputName != null) {
						// Show tracklog with name
						main.showTrackLogWithLogin(this.trackLog, outputName, 2);
					} else {
						// Go to cancelled state
						main.onClearTask();
					}
				} else {
					// Unknown protocol
					main.onClearTask();
				}
			} else if ((mode == 1) && !cancelled) {
				// Show waypoints
				main.showRouteOrWaypoint(this.waypointLog, null, false);
			} else {
				// Go to cancelled state
				main.onClearTask();
			}
		}
		// Release lock, finished with USB serial
		releaseResources();
		// Runs whether or not an activity is attached; reattach repeats both when it replays the
		// result.
		finishTask();
	}

	/**
	 * Task has been cancelled, check status
	 */
	@Override
	protected void onCancelled() {
		// Completed by cancellation
		this.finished = true;
		// reattach reads this flag to show the cleared state instead of a result.
		cancelled = true;

		// Got activity?
		final GpsDump main = gpsDump;
		if (main != null) {
			main.onCancelTask();
		}
		// Release lock, finished with USB serial
		releaseResources();
		finishTask();
	}

	@Override
	protected void onPreExecute() {
		gpsDump.onNoOp();
	}

	/**
	 * Reset activity and show result if done
	 */
	@Override
	public void attachActivity(final Activity activity) {
		// Update main activity reference
		final GpsDump main = (GpsDump) activity;
		// Replays the outcome of a task that finished while no activity was attached.
		gpsDump = main;
		// Task complete?
		if (finished && (main != null)) {
			// Check mode
			if ((mode == 0) && !cancelled) {
				// Show statistics
				main.showTrackLog(this.trackLog, null);
			} else if ((mode == 1) && !cancelled) {
				// Show downloaded waypoint(s)
				main.showRouteOrWaypoint(this.waypointLog, null, false);
			} else {
				// Go to cancelled state
				main.onClearTask();
			}
			// Release lock, finished with USB serial
			releaseResources();
			finishTask();
		}
	}

}
