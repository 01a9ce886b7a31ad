/*
 * Talks to a GPS logger over a USB CDC link on a background task. Depending on the operation code,
 * it reads the track list and tracks, reads or writes pilot data, or erases the track memory.
 * doInBackground checks the interface, then reads product data, which sets the format flags and
 * the sector count that every later step relies on, and then dispatches; the track path fills
 * trackList before any track is fetched by its flight number. Each binary track lands in
 * flashBuffer, where it is parsed, rebuilt as IGC text or scanned for logger ids, while pilot
 * bytes land in headerBuffer in one fixed field layout. Results reach the activity through
 * onPostExecute, or later through attachActivity.
 */
package com.dallaria.sorensen;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import androidx.documentfile.provider.DocumentFile;
import com.dallaria.sorensen.GpsErrors.GpsException;

/**
 * Runs one operation per instance: 0 reads tracks, 5 erases, 7 writes pilot data and 8 reads it;
 * for operation 0 the inherited mode then picks how the tracks are delivered. Most methods throw
 * GpsException, which doInBackground turns into a final status message.
 */
class AscentDownloadTask extends ProgressTask {
	/**
	 * Operation code from the constructor; unlike the inherited mode it is fixed for the task's
	 * life and is checked first in doInBackground.
	 */
	private final int operation;

	private final GrowableByteBuffer headerBuffer; // pilot data
	private final GrowableByteBuffer flashBuffer;  // tracklog data

	/**
	 * Source of the fields that sendPilotData writes to the device; its string fields must be
	 * non-null there, since their lengths are read.
	 */
	private final PilotInfo pilotInfo;

	/**
	 * Set by readProductData from the software version number, true from 1300 up; it decides
	 * whether pilot data and the 0xf5 and 0xf6 records are handled and which location record size
	 * applies.
	 */
	private boolean hasIgcRecords;
	/**
	 * Also set from the version number, for 1356 to 1999 and from 2368 up; when true, tracks are
	 * fetched as ready IGC text and binary location records are 16 bytes instead of 15.
	 */
	private boolean hasLongLocationRecords;

	/**
	 * Created only for operation 0; downloadAllTracks merges every track into it, while
	 * saveAllTracks replaces it with the first non-empty track so onPostExecute has a log to show.
	 */
	private TrackLog trackLog;
	/**
	 * Built by readProductData and attached to every track log produced afterwards.
	 */
	private DeviceInfo deviceInfo;
	/**
	 * Filled by readTrackList, newest start time first; tracks are addressed by their 1-based
	 * position, so entry tracknumber - 1 supplies the flight number sent to the device. It hides
	 * the superclass list of display strings, which is reached as super.trackList.
	 */
	private ArrayList<TrackListEntry> trackList;

	/**
	 * Count of non-empty memory sectors from product data bytes 10 and 11; eraseTracklogs loops
	 * until the device reports zero.
	 */
	private int sectorsLeft;

	/**
	 * Only operation 0 gets a TrackLog, because that is the only path that fills and shows one;
	 * the two buffers created here are reused for every track and pilot read. No USB work happens
	 * until doInBackground.
	 */
	AscentDownloadTask(Activity activity, String dbName, int mode, final UsbDevice device, PilotInfo pilot) {
		super(activity, dbName, device);

		pilotInfo = pilot;
		operation = mode;
		trackLog = (mode == 0) ? new TrackLog() : null;
		hasIgcRecords = false;
		hasLongLocationRecords = false;

		flashBuffer = new GrowableByteBuffer(0x2710);
		headerBuffer = new GrowableByteBuffer(0xc8);

		deviceName = "GPS Ascent";
	}

	@Override
	protected Integer doInBackground(Integer... p) {
		// Any code other than 0, 5, 7 or 8 is rejected before the device is opened.
		if (operation != 0 &&
			operation != 5 &&
			operation != 7 &&
			operation != 8) {
			publishProgress(statusKey, "Unsupported operation");
			return 0;
		}

		try {
			// On a false return the method ends without touching the device further.
			if (!openDevice()) {
				return 0;
			}
			// Must run before any transfer, as it picks the bulk endpoints and configures the
			// line.
			checkUsbInterface();

			// Must come before every operation, because it sets hasIgcRecords,
			// hasLongLocationRecords and sectorsLeft, which all later branches test.
			readProductData();

			if (operation == 0) {
				readTrackList();
				waitForTrackList();

				// Pilot data is needed only where binary tracks are rebuilt into IGC text, because
				// buildIgcBytes copies pilot, glider and competition fields from headerBuffer;
				// devices with long location records send their IGC text whole.
				if (!hasLongLocationRecords && hasIgcRecords) {
					readPilotData();
				}

				// The inherited mode 2 merges all tracks into one log for display; modes 3, 4 and
				// 5 handle and store each track separately.
				if (mode == 2) {
					downloadAllTracks();
				} else if (mode == 5 || mode == 3 || mode == 4) {
					saveAllTracks();
				} else {
					publishProgress(statusKey, "Unsupported operation");
				}
			} else if (operation == 5) {
				eraseTracklogs();
			} else if (operation == 7) {
				// Operation 7 reads the current pilot block before sending the one built from
				// pilotInfo; devices without IGC records get a status message instead.
				if (hasIgcRecords) {
					readPilotData();
					sendPilotData();
				} else {
					publishProgress(statusKey, "Unsupported operation");
				}
			} else {
				// Operation 8 only fills headerBuffer here; onPostExecute turns it into a
				// PilotInfo with readPilotInfo.
				if (hasIgcRecords) {
					readPilotData();
					publishProgress(statusKey, "Reading completed");
				} else {
					publishProgress(statusKey, "Unsupported operation");
				}
			}
			// Resources are released on both the normal and the failing path; the catch below
			// reports the exception text as the last status.
			releaseResources();
		} catch (GpsException e) {
			releaseResources();
			publishProgress(statusKey, e.formatMessage());
		}

		return 0;
	}

	@Override
	protected void onCancelled() {
		finished = true;
		cancelled = true;   // for attachActivity()
		if (gpsDump != null) {
			gpsDump.onCancelTask();
		}
		releaseResources();
		finishTask();
	}

	@Override
	protected void onPreExecute() {
		// gpsDump is used without a null check, so an activity must be attached before the task
		// starts.
		gpsDump.onNoOp();
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Chooses what the activity receives: the merged log for mode 2, a log plus the saved
		// output name for modes 3 and 4 (passing 3 and 2 respectively), pilot data for operation
		// 8, and a plain clear in every other case, including cancellation or a missing output
		// name. releaseResources is called again here after doInBackground's own call.
		finished = true;
		if (gpsDump != null) {
			if (operation == 0 && !cancelled) {
				if (mode == 2) {
					gpsDump.showTrackLog(trackLog, null);
				} else if (mode == 3) {
					if (outputName != null) {
						gpsDump.showTrackLogWithLogin(trackLog, outputName, 3);
					} else {
						gpsDump.onClearTask();
					}
				} else if (mode == 4) {
					if (outputName != null) {
						gpsDump.showTrackLogWithLogin(trackLog, outputName, 2);
					} else {
						gpsDump.onClearTask();
					}
				} else {
					gpsDump.onClearTask();
				}
			} else if (operation == 8 && !cancelled) {
				gpsDump.showPilotData(readPilotInfo());
			} else {
				gpsDump.onClearTask();
			}
		}
		releaseResources();
		finishTask();
	}

	@Override
	protected void onProgressUpdate(String... text) {
		String key = text[0];
		String value = text[1];

		if (gpsDump != null) {
			gpsDump.dispatchMessage(taskId, key, value);
		}
	}

	@Override
	public void attachActivity(Activity activity) {
		gpsDump = (GpsDump) activity;

		if (finished && gpsDump != null) {
			onPostExecute(0);
		}
	}

	/**
	 * One decoded line of the device track list; startMillis is UTC and orders the list, and
	 * flightNumber is what the track requests send back to the device.
	 */
	private static class TrackListEntry {
		long startMillis;
		int year;
		int month;
		int day;
		int hour;
		int minute;
		int second;
		int durationSeconds;
		int flightNumber;
	}

	/**
	 * Accepts only a communications-class device whose interface 1 is CDC data with protocol 0 and
	 * has usable bulk endpoints. It then sends three control transfers: set configuration 1, set
	 * line coding and set control line state. Every failed check or transfer throws, so later code
	 * can rely on both endpoints and their packet sizes being present.
	 */
	private void checkUsbInterface() throws GpsException {
		if (deviceClass != UsbConstants.USB_CLASS_COMM) {
			throw new GpsException("USB device: Wrong device class");
		}

		if (interface1 == null) {
			throw new GpsException("USB device: Missing interface1");
		}
		if (interface1.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) {
			throw new GpsException("USB device: Wrong interface1 class");
		}
		if (interface1.getInterfaceProtocol() != 0) {
			throw new GpsException("USB device: Wrong interface1 protocol");
		}
		// Fills the bulk endpoints and their packet sizes from interface 1; a zero packet size
		// counts as a failure below, since bulkInPacketSize sizes the read buffers.
		selectEndpoints(1);

		if (bulkOutEndpoint == null || bulkOutPacketSize == 0) {
			throw new GpsException("USB device: Bulk out error");
		}
		if (bulkInEndpoint == null || bulkInPacketSize == 0) {
			throw new GpsException("USB device: Bulk in error");
		}

		// set configuration 1
		if (connection.controlTransfer(0x00, 0x09, 0x0001, 0x0000, null, 0, 1000) < 0) {
			throw new GpsException("USB: Could not set configuration");
		}

		// set USB_CDC_REQUEST_LINE_CODING (0x20)
		final byte[] LINE_CODING = {(byte) 0xc0, (byte) 0xd4, (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x08};
		// Request type 0x21 is a host-to-device class request to the interface, and the seven
		// bytes are the data stage that the CDC set-line-coding request carries.
		if (connection.controlTransfer(0x21, 0x20, 0x0000, 0x0000, LINE_CODING, 7, 1000) < 0) {
			throw new GpsException("USB device: CDC line control error");
		}

		// set USB_CDC_REQUEST_SET_CONTROL_LINE_STATE (0x22)
		if (connection.controlTransfer(0x21, 0x22, 0x0003, 0x0000, null, 0, 1000) < 0) {
			throw new GpsException("USB device: CDC line state error");
		}
		pause(500);
	}

	/**
	 * Sends the one-byte product request and expects at least 18 bytes starting with 0x02. The
	 * serial number is bytes 1 to 4 in hex, the version is bytes 7 and 8 big-endian, and
	 * sectorsLeft is bytes 10 and 11. For example, version bytes 0x05 0x4C give 1356, shown as
	 * "1.356", with both format flags true; 0x07 0xD0 give 2000, which has IGC records but not
	 * long ones.
	 */
	private void readProductData() throws GpsException {
		publishProgress(statusKey, "Reading product data");

		byte[] productRequest = {0x01};
		byte[] productResponse;

		if (debugLog != null) {
			debugLog.writeString("\r\nProduct data request (" + productRequest[0] + ")\r\n");
		}
		if (connection.bulkTransfer(bulkOutEndpoint, productRequest, productRequest.length, 1000) < 0) {
			throw new GpsException("USB device: Bulk out error");
		}
		// A null result and a reply shorter than 18 bytes get the same message, since in both
		// cases no usable product data arrived.
		productResponse = readUsbData(1000, 500);
		if (productResponse == null) {
			throw new GpsException("Missing product data\n(reconnecting device might help)");
		}

		if (debugLog != null) {
			debugLog.writeByteArray(productResponse);
		}
		if (productResponse.length < 18) {
			throw new GpsException("Missing product data\n(reconnecting device might help)");
		}
		if (productResponse[0] != 0x02) {
			throw new GpsException("Bad response");
		}
		deviceInfo = new DeviceInfo();
		deviceInfo.model = "Ascent";
		deviceInfo.serialNumber = String.format("%02X%02X%02X%02X", productResponse[1], productResponse[2], productResponse[3], productResponse[4]);

		final int SW_MAJOR_OFFSET = 7;
		final int SW_MINOR_OFFSET = 8;

		final int mmm = ((productResponse[SW_MAJOR_OFFSET] & 0xff) << 8) + (productResponse[SW_MINOR_OFFSET] & 0xff);
		hasIgcRecords = mmm >= 1300;
		hasLongLocationRecords = (mmm >= 1356 && mmm < 2000) || (mmm >= 2368);

		deviceInfo.softwareVersion = String.format(Locale.US, "%d.%03d", mmm / 1000, mmm % 1000);
		deviceInfo.summary = String.format(Locale.US, "%s, SN %s, SW %s", deviceInfo.model, deviceInfo.serialNumber, deviceInfo.softwareVersion);

		final int SECTORS_LEFT_OFFSET = 10;

		sectorsLeft = ((productResponse[SECTORS_LEFT_OFFSET] & 0xff) << 8) + (productResponse[SECTORS_LEFT_OFFSET + 1] & 0xff);

		publishProgress(infoKey, deviceInfo.summary);
	}

	/**
	 * Reads the track list as 15-byte lines, one line per block. After each complete line and 100
	 * ms without more data, the same request is sent again for the next block. Lines before block
	 * 1 are discarded; after that, block numbers must rise by one. A block numbered 0 is accepted
	 * without a sequence check, stored like any other line, and ends the list. A gap of over 2 s
	 * while a line is incomplete throws a timeout.
	 */
	private void readTrackList() throws GpsException {
		final int NEW_DATA = 65536;
		final int TRACKLIST_LINE_DATA = 5;
		final int TRACKLIST_LINE_LENGTH = 15;

		final byte[] BLOCK_REQUEST = {
			0x03, 0x05 // track list block data request
		};
		final byte[] tempBuffer = new byte[bulkInPacketSize];
		byte[] block = new byte[TRACKLIST_LINE_LENGTH];
		// 65536 lies outside the 16-bit block range, so in expected_block it marks that no block
		// has been accepted yet.
		int block_number = NEW_DATA;
		int expected_block = NEW_DATA;
		int line_length = 0;

		trackList = new ArrayList<>();

		// A UTC calendar, so start times do not depend on the phone's time zone.
		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
		long last_message_time;
		long last_read_time;
		long checkpoint_time;
		long current_time;
		boolean read_current_block = false;
		int bytes_read = 0;

		publishProgress(statusKey, "Reading tracklist");

		if (debugLog != null) {
			debugLog.writeString("**Block request (" + BLOCK_REQUEST[0] + "," + BLOCK_REQUEST[1] + ")**");
		}
		if (connection.bulkTransfer(bulkOutEndpoint, BLOCK_REQUEST, BLOCK_REQUEST.length, 1000) < 0) {
			throw new GpsException("USB device: Bulk out error");
		}

		last_message_time = System.currentTimeMillis();
		last_read_time = last_message_time;
		checkpoint_time = last_message_time;

		while (true) {
			current_time = System.currentTimeMillis();
			// Cancellation is checked at most every 200 ms and progress published at most once a
			// second; the marks advance in fixed steps rather than jumping to the current time.
			if (current_time - last_message_time >= 200) {
				if (cancelled || isCancelled()) {
					throw new GpsException("Task cancelled");
				}
				last_message_time += 200;
			}
			if (current_time - checkpoint_time >= 1000) {
				if (bytes_read != 0) {
					publishProgress(statusKey, String.format(Locale.US, "%d bytes read", bytes_read));
				}
				checkpoint_time += 1000;
			}

			// The 50 ms read timeout keeps the loop turning, so the timing checks above run even
			// while the device is silent.
			int bytesRead = connection.bulkTransfer(bulkInEndpoint, tempBuffer, tempBuffer.length, 50);
			if (bytesRead > 0 && debugLog != null) {
				debugLog.writeByteRange(tempBuffer, 0, bytesRead);
			}

			if (bytesRead > 0) {
				// A line may span packets, so bytes are collected until 15 are present; once the
				// line is full, later bytes of the same block are counted but ignored.
				if (line_length < TRACKLIST_LINE_LENGTH) {
					int offset = 0;
					while (offset < bytesRead && line_length < TRACKLIST_LINE_LENGTH) {
						block[line_length++] = tempBuffer[offset++];
					}

					// one line per block, the rest of the packet is ignored
					if (line_length == TRACKLIST_LINE_LENGTH) {
						if (block[0] != TRACKLIST_LINE_DATA) {
							throw new GpsException("Data error (bad message ID)");
						}

						// The block number is bytes 1 and 2, big-endian.
						block_number = ((block[1] & 0xff) << 8) + (block[2] & 0xff);
						boolean accept_line = true;
						// Example: after block 3, block 4 passes because expected_block steps from
						// 3 to 4, while block 5 would throw.
						if (expected_block < NEW_DATA) {
							if (block_number != 0) {
								++expected_block;
								if (block_number != (expected_block & 0xffff)) {
									throw new GpsException("Data error (bad block number)");
								}
							}
						} else if (block_number != 1) {
							// the list must start with block 1
							if (!read_current_block) {
								publishProgress(statusKey, "Waiting for the first block");
								read_current_block = true;
							}
							accept_line = false;
						}

						if (accept_line) {
							// Bytes 4 and 5 both zero in an accepted line end the read with "No
							// tracks in list".
							if (block[4] == 0 && block[5] == 0) {
								throw new GpsException("No tracks in list");
							}

							TrackListEntry tracklist_entry = new TrackListEntry();
							// Line layout: byte 0 message id 5, bytes 1-2 block number, 6-7 flight
							// number, 8 hour, 9 minute, 10 day, 11 month, 12 year after 2000,
							// 13-14 duration in minutes. Seconds are not sent and are set to zero.
							tracklist_entry.year = block[12] & 0xff;
							tracklist_entry.month = block[11] & 0xff;
							tracklist_entry.day = block[10] & 0xff;
							tracklist_entry.hour = block[8] & 0xff;
							tracklist_entry.minute = block[9] & 0xff;
							tracklist_entry.second = 0;

							cal.clear();
							// clear() also zeroes the milliseconds, so startMillis falls on a
							// whole minute; Calendar months are 0-based, hence month - 1.
							cal.set(2000 + tracklist_entry.year, tracklist_entry.month - 1, tracklist_entry.day, tracklist_entry.hour, tracklist_entry.minute, tracklist_entry.second);
							tracklist_entry.startMillis = cal.getTimeInMillis();

							// Example: bytes 0x00 0x5A give 90 minutes, stored as 5400 seconds.
							tracklist_entry.durationSeconds = (((block[13] & 0xff) << 8) + (block[14] & 0xff)) * 60;
							tracklist_entry.flightNumber = ((block[6] & 0xff) << 8) + (block[7] & 0xff);

							// newest track first
							boolean block_added = false;
							// Inserts before the first older entry, so the list stays newest
							// first. Equal start times go after the existing ones, and an empty
							// list or an oldest entry falls through to the append below.
							for (int i = 0; trackList.size() != 0 && i < trackList.size(); ++i) {
								if (tracklist_entry.startMillis > trackList.get(i).startMillis) {
									trackList.add(i, tracklist_entry);
									block_added = true;
									break;
								}
							}
							if (!block_added) {
								trackList.add(tracklist_entry);
							}

							// Remembered as the last accepted block for the next sequence check.
							expected_block = block_number;
						}
					}
				}
				// All received bytes are counted, ignored ones included, and any packet restarts
				// the silence timer, which delays the next request.
				bytes_read += bytesRead;
				last_read_time = current_time;
			} else if (line_length < TRACKLIST_LINE_LENGTH) {
				if (current_time - last_read_time > 2000) {
					throw new GpsException("Timeout waiting for data");
				}
			} else if (current_time - last_read_time > 100) {
				// block receive completed
				if (block_number == 0) {
					// all blocks received
					if (trackList.size() == 0) {
						throw new GpsException("Missing tracklist");
					}

					// Builds the display strings in the superclass list in trackList order, so
					// position i + 1 there is track number i + 1 here. Example: entry 1 on day 5,
					// month 7, year 23 at 10:30, lasting 5400 s, flight 258, becomes "1 05.07.23
					// 10.30.00 01.30.00 258".
					super.trackList = new ArrayList<>();
					if (debugLog != null) {
						debugLog.writeString("\r\n");
					}
					for (int i = 0; i < trackList.size(); ++i) {
						TrackListEntry e = trackList.get(i);
						final String line = String.format(Locale.US, "%d %02d.%02d.%02d %02d.%02d.%02d %02d.%02d.%02d %d",
							i + 1, e.day, e.month, e.year, e.hour, e.minute, e.second, e.durationSeconds / 3600, (e.durationSeconds / 60) % 60, e.durationSeconds % 60, e.flightNumber);
						super.trackList.add(line);
						if (debugLog != null) {
							debugLog.writeString(line + "\r\n");
						}
					}
					return;
				}

				if (debugLog != null) {
					debugLog.writeString("**Block request (" + BLOCK_REQUEST[0] + "," + BLOCK_REQUEST[1] + ")**");
				}
				if (connection.bulkTransfer(bulkOutEndpoint, BLOCK_REQUEST, BLOCK_REQUEST.length, 1000) < 0) {
					throw new GpsException("USB device: Bulk out error");
				}
				// Starts a fresh line and restarts the 2 s timeout from the moment of this
				// request.
				line_length = 0;
				last_read_time = current_time;
			}
		}
	}

	/**
	 * Fetches every selected track, merges them by time into trackLog, then computes stats and
	 * routes on the merged points. With long location records the IGC text comes straight from the
	 * device. Otherwise the binary log is parsed and, with IGC records, also rebuilt into IGC text
	 * and scanned for logger ids. IGC bytes and their validation status survive only while one
	 * valid track has been merged.
	 */
	private void downloadAllTracks() throws GpsException {
		int tracknumber;
		boolean newdownload = true;
		int saveStatus = 0;
		int validCount = 0;

		trackLog.deviceInfo = deviceInfo;

		while ((tracknumber = nextTrackNumber()) > 0) {
			if (newdownload) {
				newdownload = false;
			} else {
				// One second pause before every track except the first.
				pause(1000);
			}
			publishProgress(statusKey, String.format(Locale.US, "Track %d: Downloading", tracknumber));

			TrackLog nextlog;
			if (hasLongLocationRecords) {
				nextlog = downloadIgcTrack(tracknumber);
				// Empty tracks are skipped and do not count toward validCount.
				if (nextlog.markers.isEmpty()) {
					continue; // empty tracklog
				}
				// flashBuffer still holds this track's IGC text from downloadIgcTrack, so it is
				// read here before the next track overwrites it.
				saveStatus = validateIgc(tracknumber, flashBuffer.toByteArray(), deviceInfo.summary, appVersion);
				trackLog.buffer = flashBuffer.toByteArray();
			} else {
				nextlog = downloadTrackLog(tracknumber);
				if (nextlog.markers.isEmpty()) {
					continue; // empty tracklog
				}

				if (hasIgcRecords) {
					// buildIgcBytes, readLoggerSerial and readLoggerId all read the binary log
					// that downloadTrackLog left in flashBuffer, so they must run before the next
					// download resets it.
					final byte[] igcData = buildIgcBytes();

					trackLog.loggerSerial = readLoggerSerial();
					trackLog.manufacturerCode = readLoggerId();
					saveStatus = validateIgc(tracknumber, igcData, deviceInfo.summary, appVersion);
					trackLog.buffer = igcData;
					trackLog.pilot = readPilotInfo();
				} else {
					// Source status 5 marks a track without IGC data; the IGC paths take their
					// status from validateIgc.
					saveStatus = 5;
				}
			}

			// appendTrackLog throws on overlapping times, which aborts the whole download.
			appendTrackLog(nextlog);
			++validCount;
			// Example: with two valid tracks the loop ends with saveStatus 0 and no buffer,
			// whatever validation gave for the first track.
			if (validCount > 1) {
				saveStatus = 0;
				trackLog.buffer = null;
			}
		}

		if (debugLog != null) {
			debugLog.writeString(String.format(Locale.US, "**Got %d points**", trackLog.markers.size()));
		}

		// At least one point across all tracks is required.
		if (trackLog.markers.size() == 0) {
			throw new GpsException("Missing tracklog data");
		}

		if (validCount > 1) {
			trackLog.buffer = null;
		}

		trackLog.taskStatus = computeStats(trackLog.markers);
		trackLog.taskStatus.valid = true;
		trackLog.taskStatus.sourceType = saveStatus;

		// readPilotInfo runs only on the IGC record path; otherwise an empty PilotInfo is supplied
		// so later code gets a non-null pilot.
		if (trackLog.pilot == null) {
			trackLog.pilot = new PilotInfo();
		}

		publishProgress(statusKey, "Calculating statistics");

		// Both route searches use the inherited loopFlightGap setting, and triangles are computed
		// only when calculateTriangles is set.
		trackLog.statistics = RouteFinder.findBestRoute(trackLog.markers, loopFlightGap, faiGreatestDistance);

		pause(500);

		if (calculateTriangles) {
			publishProgress(statusKey, "Calculating best triangles");

			trackLog.statistics.bestTriangles = RouteFinder.findBestPolygon(trackLog.markers, loopFlightGap);

			pause(500);
		}
	}

	/**
	 * Fetches each selected track and stores it on its own. Mode 5 writes each track into the
	 * folder at outputUri; modes 3 and 4 save each to a file and finally pass the text collected
	 * in buffer to saveBatchFile. Each track gets its own stats and device info. Its pilot falls
	 * back to one named from the "userName" preference, or "Me" when that is unset. The first
	 * non-empty track also becomes trackLog, the log onPostExecute hands to the activity.
	 */
	private void saveAllTracks() throws GpsException {
		int tracknumber;
		boolean newdownload = true;
		TrackLog routeData;
		int saveStatus = 0;
		DocumentFile folder = null;

		if (mode == 5) {
			folder = DocumentFile.fromTreeUri(context, outputUri);
			// A folder that cannot be opened ends the save before any track is fetched, with only
			// a status message.
			if (folder == null) {
				publishProgress(statusKey, "Failed to open folder");
				return;
			}
		}

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(gpsDump.getBaseContext());
		final String defaultPilot = settings.getString("userName", "Me");
		StringBuilder buffer = new StringBuilder();

		while ((tracknumber = nextTrackIndex()) > 0) {
			if (newdownload) {
				newdownload = false;
			} else {
				pause(1000);
			}
			publishProgress(statusKey, String.format(Locale.US, "Track %d: Downloading", tracknumber));

			if (hasLongLocationRecords) {
				routeData = downloadIgcTrack(tracknumber);
				if (routeData.markers.isEmpty()) {
					// Empty tracks are reported and skipped; nothing is saved for them.
					publishProgress(statusKey, String.format(Locale.US, "Track %d: Empty", tracknumber));
					continue; // empty tracklog
				}
				// As in downloadAllTracks, flashBuffer is read here before the next download
				// replaces it.
				saveStatus = validateIgc(tracknumber, flashBuffer.toByteArray(), deviceInfo.summary, appVersion);
				routeData.buffer = flashBuffer.toByteArray();
			} else {
				routeData = downloadTrackLog(tracknumber);
				if (routeData.markers.isEmpty()) {
					publishProgress(statusKey, String.format(Locale.US, "Track %d: Empty", tracknumber));
					continue; // empty tracklog
				}
				if (hasIgcRecords) {
					// IGC text and logger ids must be taken from flashBuffer now, because the next
					// call to downloadTrackLog resets it.
					routeData.buffer = buildIgcBytes();
					routeData.loggerSerial = readLoggerSerial();
					routeData.manufacturerCode = readLoggerId();
					saveStatus = validateIgc(tracknumber, routeData.buffer, deviceInfo.summary, appVersion);
					routeData.pilot = readPilotInfo();
				} else {
					saveStatus = 5;
				}
			}

			routeData.deviceInfo = deviceInfo;
			routeData.taskStatus = computeStats(routeData.markers);
			routeData.taskStatus.valid = true;
			routeData.taskStatus.sourceType = saveStatus;

			if (routeData.pilot == null) {
				routeData.pilot = new PilotInfo();
				routeData.pilot.name = defaultPilot;
			}
			// trackLog starts empty for operation 0, so only the first non-empty track is taken;
			// after that its marker list is non-empty and it is not replaced again.
			if (trackLog.markers.size() == 0) {
				trackLog = routeData;
			}

			if (mode == 5) {
				writeTrackToFolder(folder, routeData, tracknumber);
			} else {
				saveTrackToFile(routeData, tracknumber, buffer);
			}
		}

		// Mode 5 ends with a status line; modes 3 and 4 end by writing the batch file from the
		// collected text.
		if (mode != 3 && mode != 4) {
			publishProgress(statusKey, "Download completed");
		} else {
			saveBatchFile(buffer.toString());
		}
	}

	/**
	 * Reads the device's pilot block into headerBuffer in chunks. Each 12-byte request is message
	 * 0x0e, subcommand 0, then offset and length as little-endian 32-bit values and a 16-bit
	 * status; the first request sends zeros, and each later one echoes the values of the last
	 * reply. A reply must be at least 11 bytes and start with 0x0e, and its payload from byte 11
	 * is appended. Status 3 ends the loop; status 0 or 4, or a reply shorter than its stated
	 * length, ends it without appending.
	 */
	private void readPilotData() throws GpsException {
		byte[] pilotResponse;

		int request_offset = 0;
		int packet_length = 0;
		int status = 0;

		publishProgress(statusKey, "Reading pilot data");
		pause(500);

		final byte[] pilotMessage = new byte[12];
		// Emptied first, so appended data starts at offset 0, where buildIgcBytes and
		// readPilotInfo expect the device's field layout.
		headerBuffer.reset();

		do {
			pilotMessage[0] = 0x0e;
			pilotMessage[1] = 0x00;
			pilotMessage[2] = (byte) (request_offset & 0xff);
			pilotMessage[3] = (byte) ((request_offset >> 8) & 0xff);
			pilotMessage[4] = (byte) ((request_offset >> 16) & 0xff);
			pilotMessage[5] = (byte) ((request_offset >> 24) & 0xff);
			pilotMessage[6] = (byte) (packet_length & 0xff);
			pilotMessage[7] = (byte) ((packet_length >> 8) & 0xff);
			pilotMessage[8] = (byte) ((packet_length >> 16) & 0xff);
			pilotMessage[9] = (byte) ((packet_length >> 24) & 0xff);
			pilotMessage[10] = (byte) (status & 0xff);
			pilotMessage[11] = (byte) ((status >> 8) & 0xff);

			if (debugLog != null) {
				debugLog.writeString("**Pilot data read request**");
				for (byte b : pilotMessage) {
					debugLog.writeByte(b);
				}
			}
			if (connection.bulkTransfer(bulkOutEndpoint, pilotMessage, pilotMessage.length, 1000) < 0) {
				throw new GpsException("USB device: Bulk out error");
			}

			pilotResponse = readUsbData(1000, 500);
			if (pilotResponse == null) {
				throw new GpsException("Missing pilot data");
			}
			if (debugLog != null) {
				debugLog.writeString("**Response**");
				debugLog.writeByteArray(pilotResponse);
			}

			if (pilotResponse.length < 11) {
				throw new GpsException("Missing pilot data");
			}
			if (pilotResponse[0] != 0x0e) {
				throw new GpsException("Bad pilot data response");
			}
			// Offset, length and status from the reply become the fields of the next request.
			request_offset = ParseUtil.readInt32(pilotResponse[4], pilotResponse[3], pilotResponse[2], pilotResponse[1]);
			packet_length = ParseUtil.readInt32(pilotResponse[8], pilotResponse[7], pilotResponse[6], pilotResponse[5]);
			status = ParseUtil.toUnsignedShort(pilotResponse[10], pilotResponse[9]);

			// The length check also keeps the copy below from reading past the end of the reply.
			if (status == 0 || status == 4 || pilotResponse.length < 11 + packet_length) {
				return;
			}
			headerBuffer.writeByteRange(pilotResponse, 11, packet_length);
		} while (status != 3);
	}

	/**
	 * Writes pilotInfo to the device as a 513-byte block whose index 0 is unused. It uses the
	 * offsets readPilotInfo decodes: name at 1 (64 bytes), then glider type at 97, glider id at
	 * 129, competition class at 161, competition id at 193 and site at 225 (32 bytes each), and
	 * contact text at 257 (256 bytes). Longer strings are cut, shorter ones leave zero bytes, and
	 * each char keeps only its low 8 bits. Every chunk must be answered with status 1.
	 */
	private void sendPilotData() throws GpsException {
		final int PILOT_DATA_BUFFER_SIZE = 512;
		final int PILOT_DATA_PAYLOAD_SIZE = 0x120; // payload per message

		// One byte more than 512 because index 0 belongs to no field; all 513 bytes are sent.
		final byte[] dataBuffer = new byte[PILOT_DATA_BUFFER_SIZE + 1];

		byte[] pilotMessage;
		byte[] pilotResponse;

		final int LOGNAME_OFFSET = 1;
		final int GLIDERTYPE_OFFSET = 97;
		final int GLIDERID_OFFSET = 129;
		final int COMPETITION_CLASS_OFFSET = 161;
		final int COMPETITION_ID_OFFSET = 193;
		final int LOGNAME_LENGTH = 64;
		// The three middle lengths come out at 32 each from the offset differences.
		final int GLIDERTYPE_LENGTH = (GLIDERID_OFFSET - GLIDERTYPE_OFFSET);
		final int GLIDERID_LENGTH = (COMPETITION_CLASS_OFFSET - GLIDERID_OFFSET);
		final int COMPETITION_CLASS_LENGTH = (COMPETITION_ID_OFFSET - COMPETITION_CLASS_OFFSET);
		final int COMPETITION_ID_LENGTH = 32;
		final int SITE_OFFSET = 225;
		final int SITE_LENGTH = 32;
		final int NOTE_OFFSET = 257;
		final int NOTE_LENGTH = 256;

		int i = 0;
		int k;
		while (i < LOGNAME_LENGTH && i < pilotInfo.name.length()) {      // 0 not used
			dataBuffer[LOGNAME_OFFSET + i] = (byte) pilotInfo.name.charAt(i);
			++i;
		}

		i = 0;
		while (i < GLIDERTYPE_LENGTH && i < pilotInfo.gliderType.length()) {
			dataBuffer[GLIDERTYPE_OFFSET + i] = (byte) pilotInfo.gliderType.charAt(i);
			++i;
		}

		i = 0;
		while (i < GLIDERID_LENGTH && i < pilotInfo.gliderId.length()) {
			dataBuffer[GLIDERID_OFFSET + i] = (byte) pilotInfo.gliderId.charAt(i);
			++i;
		}

		i = 0;
		while (i < COMPETITION_CLASS_LENGTH && i < pilotInfo.competitionClass.length()) {
			dataBuffer[COMPETITION_CLASS_OFFSET + i] = (byte) pilotInfo.competitionClass.charAt(i);
			++i;
		}

		i = 0;
		while (i < COMPETITION_ID_LENGTH && i < pilotInfo.competitionId.length()) {
			dataBuffer[COMPETITION_ID_OFFSET + i] = (byte) pilotInfo.competitionId.charAt(i);
			++i;
		}

		i = 0;
		while (i < SITE_LENGTH && i < pilotInfo.site.length()) {
			dataBuffer[SITE_OFFSET + i] = (byte) pilotInfo.site.charAt(i);
			++i;
		}

		i = 0;
		while (i < NOTE_LENGTH && i < pilotInfo.contactInfo.length()) {
			dataBuffer[NOTE_OFFSET + i] = (byte) pilotInfo.contactInfo.charAt(i);
			++i;
		}

		i = 0;
		// k counts the bytes still to send, and i is the offset of the next chunk in dataBuffer.
		k = dataBuffer.length;

		publishProgress(statusKey, "Sending pilot data");
		// Example: the 513 bytes go as a 288-byte chunk at offset 0 with status 2, then a 225-byte
		// chunk at offset 288 with status 3. Each message is 12 header bytes plus its payload.
		while (k > 0) {
			if (k > PILOT_DATA_PAYLOAD_SIZE) {
				pilotMessage = new byte[PILOT_DATA_PAYLOAD_SIZE + 12];
			} else {
				pilotMessage = new byte[k + 12];
			}

			pilotMessage[0] = 0x0e;
			pilotMessage[1] = 0x01;

			pilotMessage[2] = (byte) (i & 0xff);
			pilotMessage[3] = (byte) ((i >> 8) & 0xff);
			pilotMessage[4] = (byte) ((i >> 16) & 0xff);
			pilotMessage[5] = (byte) ((i >> 24) & 0xff);

			// Bytes 6 and 7 hold the payload length little-endian; with at most 288 bytes per
			// chunk, the upper length bytes and byte 11 stay zero.
			if (k > PILOT_DATA_PAYLOAD_SIZE) {
				pilotMessage[6] = (byte) (PILOT_DATA_PAYLOAD_SIZE & 0xff);
				pilotMessage[7] = (byte) (PILOT_DATA_PAYLOAD_SIZE >> 8 & 0xff);
				pilotMessage[10] = 0x02;      // continue
			} else {
				pilotMessage[6] = (byte) (k & 0xff);
				pilotMessage[7] = (byte) (k >> 8 & 0xff);
				pilotMessage[10] = 0x03;      // end
			}
			pilotMessage[8] = 0;
			pilotMessage[9] = 0;
			pilotMessage[11] = 0;

			System.arraycopy(dataBuffer, i, pilotMessage, 12, pilotMessage.length - 12);

			if (debugLog != null) {
				debugLog.writeString("**Pilot data write request**");
				for (byte b : pilotMessage) {
					debugLog.writeByte(b);
				}
			}
			if (connection.bulkTransfer(bulkOutEndpoint, pilotMessage, pilotMessage.length, 1000) < 0) {
				throw new GpsException("USB device: Bulk out error");
			}

			// The counters advance by the payload just sent, before the reply is read; a bad reply
			// throws, so they are not used again in that case.
			i += pilotMessage.length - 12;
			k -= pilotMessage.length - 12;

			pilotResponse = readUsbData(1000, 500);
			if (pilotResponse == null) {
				throw new GpsException("Missing pilot data write response");
			}
			if (debugLog != null) {
				debugLog.writeString("**Response**");
				debugLog.writeByteArray(pilotResponse);
			}

			if (pilotResponse.length < 11) {
				throw new GpsException("Bad pilot data write response");
			}
			if (pilotResponse[0] != 0x0e) {
				throw new GpsException("Bad pilot data write response");
			}
			// The status in reply bytes 9 and 10 must be 1 for each chunk, the last one included.
			if (ParseUtil.toUnsignedShort(pilotResponse[10], pilotResponse[9]) != 1) {
				throw new GpsException("Pilot data write error");
			}
		}

		publishProgress(statusKey, "Pilot data written");
	}

	/**
	 * Repeats an erase request followed by a product request until the sector count is zero. The
	 * new count of non-empty sectors is read from bytes 10 and 11 of each product reply. If
	 * readProductData already reported zero sectors, nothing is sent. Each reply must be at least
	 * 18 bytes long and start with 0x02.
	 */
	private void eraseTracklogs() throws GpsException {
		final byte[] ERASE_REQUEST = {0x03, 0x02}; // erase sector request
		final byte[] PRODUCT_REQUEST = {0x01}; // product data request
		byte[] productResponse;

		while (sectorsLeft != 0) {
			publishProgress(statusKey, String.format(Locale.US, "%d non-empty sectors left", sectorsLeft));

			if (debugLog != null) {
				debugLog.writeString("**Erase request**");
			}
			if (connection.bulkTransfer(bulkOutEndpoint, ERASE_REQUEST, ERASE_REQUEST.length, 1000) < 0) {
				throw new GpsException("USB device: Bulk out error");
			}

			if (debugLog != null) {
				debugLog.writeString("**Product data request**");
			}
			if (connection.bulkTransfer(bulkOutEndpoint, PRODUCT_REQUEST, PRODUCT_REQUEST.length, 1000) < 0) {
				throw new GpsException("USB device: Bulk out error");
			}

			productResponse = readUsbData(1000, 500);
			if (productResponse == null || productResponse.length < 18) {
				throw new GpsException("Missing product data");
			}
			if (productResponse[0] != 0x02) {
				throw new GpsException("Bad product data response");
			}
			sectorsLeft = ((productResponse[10] & 0xff) << 8) + (productResponse[11] & 0xff);
		}

		publishProgress(statusKey, "Tracklogs erased");
	}

	/**
	 * Fetches one track as IGC text from a device with long location records. Each request names
	 * the flight number and the block type last received, starting at 0. Each reply is 0x03, a
	 * block type from 1 to 5, a length byte and then 297 more bytes, of which the first length
	 * bytes are text and the rest padding. Text of types 2, 3 and 4 is joined in flashBuffer and
	 * parsed, and type 5 ends the download.
	 */
	private TrackLog downloadIgcTrack(int tracknumber) throws GpsException {
		final int STATE_EXPECT_ID = 0;
		final int STATE_EXPECT_TYPE = 1;
		final int STATE_EXPECT_SIZE = 2;
		final int STATE_READ_DATA = 3;
		final int STATE_SKIP_RECORD = 4;
		final int LAST_BLOCK_TYPE = 5;

		final byte[] BLOCK_REQUEST = {
			0x03, 0x08, // tracklog data request
			0, 0, 0     // ID_msb, ID_lsb, block_type
		};
		final byte[] tempBuffer = new byte[bulkInPacketSize];
		int data_length = 0;
		int current_block = 0;

		final GrowableByteBuffer firstBlock = new GrowableByteBuffer(1000);
		final GrowableByteBuffer igcHead = new GrowableByteBuffer(1000);
		final GrowableByteBuffer igcBody = new GrowableByteBuffer(0x4e20);
		final GrowableByteBuffer igcTail = new GrowableByteBuffer(1000);
		final GrowableByteBuffer lastBlock = new GrowableByteBuffer(1000);
		boolean download_finished = false;

		long last_message_time;
		long last_read_time;
		long checkpoint_time;
		long current_time;
		int bytes_read = 0;

		if (debugLog != null) {
			debugLog.writeString(String.format(Locale.US, "\r\nGet IGC tracklog %d\r\n", tracknumber));
		}

		// flight number from the track list
		final int ID_msb = (trackList.get(tracknumber - 1).flightNumber & 0xff00) >> 8;
		// Example: flight number 0x0123 gives 0x01 and 0x23; the low byte needs no mask because
		// the byte cast below keeps only the low 8 bits.
		final int ID_lsb = (trackList.get(tracknumber - 1).flightNumber);
		BLOCK_REQUEST[2] = (byte) ID_msb;
		BLOCK_REQUEST[3] = (byte) ID_lsb;

		last_read_time = System.currentTimeMillis();
		last_message_time = last_read_time;
		checkpoint_time = last_read_time;

		while (!download_finished) {
			if (debugLog != null) {
				debugLog.writeString("**Requesting block**");
			}
			if (connection.bulkTransfer(bulkOutEndpoint, BLOCK_REQUEST, BLOCK_REQUEST.length, 1000) < 0) {
				throw new GpsException("USB device: Bulk out error");
			}

			boolean block_finished = false;
			// 297 is the size of the record after the length byte; subtracting the data length
			// leaves the padding count. Example: a length of 100 means 100 text bytes, then 197
			// skipped bytes.
			int block_length = 297;
			int parse_state = STATE_EXPECT_ID;

			while (!block_finished) {
				current_time = System.currentTimeMillis();
				// The timeout counts from the last packet received, not from the request, across
				// all blocks of the track.
				if (current_time - last_read_time > 2000) {
					throw new GpsException("Timeout waiting for data");
				}
				if (current_time - last_message_time >= 200) {
					if (cancelled || isCancelled()) {
						throw new GpsException("Task cancelled");
					}
					last_message_time += 200;
				}
				if (current_time - checkpoint_time >= 1000) {
					if (bytes_read != 0) {
						publishProgress(statusKey, String.format(Locale.US, "%d bytes read", bytes_read));
					}
					checkpoint_time += 1000;
				}

				int bytesRead = connection.bulkTransfer(bulkInEndpoint, tempBuffer, tempBuffer.length, 50);
				// Empty reads retry without touching the timers, so the timeout above can fire.
				if (bytesRead <= 0) {
					continue;
				}
				if (debugLog != null) {
					debugLog.writeByteRange(tempBuffer, 0, bytesRead);
				}

				for (int offset = 0; offset < bytesRead; ++offset) {
					final int response_data = tempBuffer[offset] & 0xff;

					switch (parse_state) {
						case STATE_EXPECT_ID:
							if (response_data != 0x03) {
								throw new GpsException("Bad response from GPS");
							}
							parse_state = STATE_EXPECT_TYPE;
							break;

						case STATE_EXPECT_TYPE:
							current_block = response_data;
							if (current_block < 1 || current_block > LAST_BLOCK_TYPE) {
								throw new GpsException("Bad response from GPS");
							}
							parse_state = STATE_EXPECT_SIZE;
							break;

						case STATE_EXPECT_SIZE:
							// A zero length makes all 297 following bytes padding.
							data_length = response_data;
							block_length -= data_length;
							if (data_length != 0) {
								parse_state = STATE_READ_DATA;
							} else {
								parse_state = STATE_SKIP_RECORD;
							}
							break;

						case STATE_READ_DATA: {
							final GrowableByteBuffer target;
							// Each block type collects into its own buffer; the type was
							// range-checked when read.
							if (current_block == 1) {
								target = firstBlock;
							} else if (current_block == 2) {
								target = igcHead;
							} else if (current_block == 3) {
								target = igcBody;
							} else if (current_block == 4) {
								target = igcTail;
							} else {
								target = lastBlock;
							}

							// line feeds are stored as CR LF, the last line always gets one
							if (--data_length != 0) {
								if (response_data == 0x0a) {
									target.writeByte((byte) 0x0d);
									target.writeByte((byte) 0x0a);
								} else {
									target.writeByte((byte) response_data);
								}
							} else {
								if (response_data != 0x0a) {
									target.writeByte((byte) response_data);
								}
								target.writeByte((byte) 0x0d);
								target.writeByte((byte) 0x0a);
								parse_state = STATE_SKIP_RECORD;
								if (current_block == LAST_BLOCK_TYPE) {
									download_finished = true;
								}
							}
							break;
						}

						case STATE_SKIP_RECORD:
							// Skips padding; reaching zero means all 297 bytes after the length
							// byte have been consumed.
							if (--block_length == 0) {
								// got last byte of record
								if (debugLog != null) {
									debugLog.writeString(String.format(Locale.US, "**Completed block type %d**", current_block));
								}
								if (current_block == LAST_BLOCK_TYPE) {
									download_finished = true;
								}
								block_finished = true;
							}
							break;

						default:
							break;
					}

					// Bytes after the end of the record in the same packet are dropped.
					if (block_finished) {
						break;
					}
				} // for offset

				bytes_read += bytesRead;
				last_read_time = current_time;
			} // while !block_finished
			// The next request names the type just completed, and its reply is parsed from the ID
			// byte again.
			BLOCK_REQUEST[4] = (byte) current_block;
		} // while !download_finished

		// Types 1 to 4 must all have carried data; one empty type fails the track.
		if (firstBlock.size() == 0 || igcHead.size() == 0 || igcBody.size() == 0 || igcTail.size() == 0) {
			throw new GpsException("Missing IGC data block");
		}

		// IGC file from block types 2 to 4
		flashBuffer.reset();
		flashBuffer.writeByteArray(igcHead.toByteArray());
		flashBuffer.writeByteArray(igcBody.toByteArray());
		flashBuffer.writeByteArray(igcTail.toByteArray());

		try {
			return ParseUtil.parseIgcTrack(flashBuffer.toByteArray());
		} catch (LineParseException e) {
			// Parse errors are rethrown as GpsException with the parser's message.
			throw new GpsException(e.formatMessage());
		}
	}

	/**
	 * Fetches one binary tracklog into flashBuffer with requestBlock and decodes its location
	 * records into fixes. The log starts with a 9-byte header: type 0xfe and the flight number in
	 * bytes 1 and 2, which must match the track list. Records follow back to back, each sized by
	 * its type byte: 0xfe time records of 7 bytes, 0xf8 to 0xfb location records of 13, 15 or 16
	 * bytes by format, and with IGC records 0xf5 of 166 and 0xf6 of 35. A record that overruns the
	 * data, or an unknown type, throws.
	 */
	private TrackLog downloadTrackLog(int tracknumber) throws GpsException {
		final int TIME_LOCATION_HEADER = 0xfe;
		final int HEADER_RECORD_ID = 0xf5;
		final int SECURITY_RECORD_ID = 0xf6;
		final int FLASH_HEADER_SIZE = 9;
		final int TIME_RECORD_SIZE = 7;
		final int MARK_RECORD_SIZE = 13;
		final int IGC_MARK_RECORD_SIZE = 15;
		final int IGC_MARK_RECORD_SIZE_EX = 16;
		final int HEADER_RECORD_SIZE = 166;
		final int SECURITY_RECORD_SIZE = 35;
		final double UNIT_TO_RADIANS = 2.908882086657e-08; // 1/10000 arc minute in radians

		TrackLog data;

		final byte[] BLOCK_REQUEST_EX = {
			(byte) 0x03, 0x07, 0x00, 0x00
		};
		final byte[] BLOCK_REQUEST = {
			(byte) 0x03, 0x03, 0x00, 0x00
		};

		if (debugLog != null) {
			debugLog.writeString(String.format(Locale.US, "\r\nGet tracklog %d\r\n", tracknumber));
		}

		// flight number from the track list
		final int ID_msb = (trackList.get(tracknumber - 1).flightNumber & 0xff00) >> 8;
		final int ID_lsb = (trackList.get(tracknumber - 1).flightNumber);
		// Both request forms carry the same flight number; only their second byte, 0x07 or 0x03,
		// differs.
		BLOCK_REQUEST_EX[2] = BLOCK_REQUEST[2] = (byte) ID_msb;
		BLOCK_REQUEST_EX[3] = BLOCK_REQUEST[3] = (byte) ID_lsb;

		flashBuffer.reset();

		if (hasLongLocationRecords) {
			requestBlock(BLOCK_REQUEST_EX);
		} else {
			requestBlock(BLOCK_REQUEST);
		}

		// numpoints holds the byte count of the log; every bounds check below compares against it.
		final int numpoints = flashBuffer.size();
		int record_index = FLASH_HEADER_SIZE;

		if (numpoints < FLASH_HEADER_SIZE) {
			throw new GpsException("Incomplete Log data flash header");
		}
		if ((flashBuffer.byteAt(0) & 0xff) != TIME_LOCATION_HEADER) {
			throw new GpsException("Bad Log data flash header type");
		}

		final int flight_ID = ((flashBuffer.byteAt(1) & 0xff) << 8) + (flashBuffer.byteAt(2) & 0xff);
		if (flight_ID != trackList.get(tracknumber - 1).flightNumber) {
			throw new GpsException("Bad flight number in Log data flash header");
		}

		int header_count = 0;
		long timestamp_offset = 0;

		data = new TrackLog();

		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));

		// Location & time records
		while (record_index < numpoints) {
			Fix mark;
			int byteRecordID = flashBuffer.byteAt(record_index) & 0xff;
			switch (byteRecordID) {
				case TIME_LOCATION_HEADER:
					if (numpoints - record_index < TIME_RECORD_SIZE) {
						throw new GpsException("Truncated time record");
					}

					// Only the first time record sets the base time: bytes 1 to 3 are hour, minute
					// and second, and 4 to 6 are day, month and year after 2000, read as UTC.
					// Later time records are only counted.
					if (header_count == 0) {
						// calculate time (initial location record)
						cal.clear();
						cal.set(2000 + (flashBuffer.byteAt(record_index + 6) & 0xff),
							(flashBuffer.byteAt(record_index + 5) & 0xff) - 1,
							flashBuffer.byteAt(record_index + 4) & 0xff,
							flashBuffer.byteAt(record_index + 1) & 0xff,
							flashBuffer.byteAt(record_index + 2) & 0xff,
							flashBuffer.byteAt(record_index + 3) & 0xff);
						timestamp_offset = cal.getTimeInMillis();
					}
					++header_count;
					record_index += TIME_RECORD_SIZE;
					break;
				case 0xf8:
				case 0xf9:
				case 0xfa:
				case 0xfb:
					if (hasIgcRecords) {
						if (hasLongLocationRecords) {
							if (numpoints - record_index < IGC_MARK_RECORD_SIZE_EX) {
								throw new GpsException("Truncated location record");
							}
						} else if (numpoints - record_index < IGC_MARK_RECORD_SIZE) {
							throw new GpsException("Truncated location record");
						}

						// Location records before the first time record have no base time and are
						// skipped, though their size is still checked and stepped over.
						if (header_count != 0) {
							mark = new Fix();
							// Bytes 1 and 2 are seconds after the base time; at most 65535 s, so
							// the int product cannot overflow.
							int i = ((flashBuffer.byteAt(record_index + 1) & 0xff) << 8) + (flashBuffer.byteAt(record_index + 2) & 0xff);
							mark.timestamp = i * 1000 + timestamp_offset;

							int lat = ((flashBuffer.byteAt(record_index + 3) & 0xff) << 8) + (flashBuffer.byteAt(record_index + 4) & 0xff);
							int ms = ((flashBuffer.byteAt(record_index + 5) & 0xff) << 8) + (flashBuffer.byteAt(record_index + 6) & 0xff);

							// Degrees and minutes are packed as degrees × 100 + minutes, with
							// ten-thousandths of a minute in the next two bytes. Example: 4730 and
							// 5000 give (47 × 60 + 30) × 10000 + 5000 = 28505000 units, about
							// 0.8292 rad or 47.508 degrees.
							mark.latitude = (((lat / 100) * 60 + (lat % 100)) * 10000 + ms) * UNIT_TO_RADIANS;

							int lon = ((flashBuffer.byteAt(record_index + 7) & 0xff) << 8) + (flashBuffer.byteAt(record_index + 8) & 0xff);
							ms = ((flashBuffer.byteAt(record_index + 9) & 0xff) << 8) + (flashBuffer.byteAt(record_index + 10) & 0xff);

							mark.longitude = (((lon / 100) * 60 + (lon % 100)) * 10000 + ms) * UNIT_TO_RADIANS;

							// Bit 0 of the type byte set means south, and bit 1 clear means west;
							// each flips the sign after the magnitude is built.
							if ((flashBuffer.byteAt(record_index) & 0x01) == 1) { /* negative latitude */
								mark.latitude = -mark.latitude;
							}
							if ((flashBuffer.byteAt(record_index) & 0x02) == 0) { /* western hemisphere */
								mark.longitude = -mark.longitude;
							}

							int pressure = ((flashBuffer.byteAt(record_index + 11) & 0xff) << 8) + (flashBuffer.byteAt(record_index + 12) & 0xff);
							// Two's complement by hand: 0xFF 0xF6 reads as 65526 and becomes -10.
							if (pressure >= 32768) {
								pressure -= 65536;
							}
							mark.pressure = pressure;
							int altitude = ((flashBuffer.byteAt(record_index + 13) & 0xff) << 8) + (flashBuffer.byteAt(record_index + 14) & 0xff);
							if (altitude >= 32768) {
								altitude -= 65536;
							}
							mark.altitude = altitude;

							data.markers.add(mark);
						}

						if (hasLongLocationRecords) {
							record_index += IGC_MARK_RECORD_SIZE_EX;
						} else {
							record_index += IGC_MARK_RECORD_SIZE;
						}
					} else {
						if (numpoints - record_index < MARK_RECORD_SIZE) {
							throw new GpsException("Truncated location record");
						}

						if (header_count != 0) {
							// one location per second
							mark = new Fix();
							// This format carries no time field, so fixes are spaced one second
							// apart from the base, which advances by 1000 ms per stored fix.
							mark.timestamp = timestamp_offset;

							int lat = ((flashBuffer.byteAt(record_index + 1) & 0xff) << 8) + (flashBuffer.byteAt(record_index + 2) & 0xff);
							int ms = ((flashBuffer.byteAt(record_index + 3) & 0xff) << 8) + (flashBuffer.byteAt(record_index + 4) & 0xff);

							mark.latitude = (((lat / 100) * 60 + (lat % 100)) * 10000 + ms) * UNIT_TO_RADIANS;

							int lon = ((flashBuffer.byteAt(record_index + 5) & 0xff) << 8) + (flashBuffer.byteAt(record_index + 6) & 0xff);
							ms = ((flashBuffer.byteAt(record_index + 7) & 0xff) << 8) + (flashBuffer.byteAt(record_index + 8) & 0xff);

							mark.longitude = (((lon / 100) * 60 + (lon % 100)) * 10000 + ms) * UNIT_TO_RADIANS;

							if ((flashBuffer.byteAt(record_index) & 0x01) == 1) { /* negative latitude */
								mark.latitude = -mark.latitude;
							}
							if ((flashBuffer.byteAt(record_index) & 0x02) == 0) { /* western hemisphere */
								mark.longitude = -mark.longitude;
							}

							int altitude = ((flashBuffer.byteAt(record_index + 9) & 0xff) << 8) + (flashBuffer.byteAt(record_index + 10) & 0xff);
							if (altitude >= 32768) {
								altitude -= 65536;
							}
							mark.altitude = altitude;

							data.markers.add(mark);
							timestamp_offset += 1000;
						}
						record_index += MARK_RECORD_SIZE;
					}
					break;
				// Header and security records are only stepped over here; buildIgcBytes and the
				// logger id readers take them from the same buffer.
				case HEADER_RECORD_ID:
					if (!hasIgcRecords) {
						throw new GpsException("Bad Log data record type");
					}
					if (numpoints - record_index < HEADER_RECORD_SIZE) {
						throw new GpsException("Truncated A/H-record");
					}
					record_index += HEADER_RECORD_SIZE;
					break;
				case SECURITY_RECORD_ID:
					if (!hasIgcRecords) {
						throw new GpsException("Bad Log data record type");
					}
					if (numpoints - record_index < SECURITY_RECORD_SIZE) {
						throw new GpsException("Truncated G-record");
					}
					record_index += SECURITY_RECORD_SIZE;
					break;
				default:
					throw new GpsException("Bad Log data record type");
			} // switch record type
		} // while index < numpoints

		return data;
	}

	/**
	 * Merges one track's fixes into trackLog in time order. A track that starts after the current
	 * last fix is appended. Otherwise it goes into the first gap whose previous fix is older than
	 * its start and whose next fix is newer than its end; example: with existing times 10, 20, 100
	 * and 110, a track from 30 to 50 is inserted before 100. If no such gap exists, the download
	 * fails with "Overlapping timestamps".
	 */
	private void appendTrackLog(TrackLog logData) throws GpsException {
		if (logData == null) {
			return; // short log
		}
		if (logData.markers.isEmpty()) {
			return; // short log
		}

		if (!trackLog.markers.isEmpty() && trackLog.markers.get(trackLog.markers.size() - 1).timestamp >= logData.markers.get(0).timestamp) {
			final long t1 = logData.markers.get(0).timestamp;
			final long t2 = logData.markers.get(logData.markers.size() - 1).timestamp;
			long prev = 0;
			int pos = -1;

			// find insert point
			for (int i = 0; i < trackLog.markers.size(); ++i) {
				final long next = trackLog.markers.get(i).timestamp;
				if (next > t2 && prev < t1) {
					pos = i; // matching period
					break;
				}
				prev = next;
			}

			if (pos >= 0) {
				for (int j = 0; j < logData.markers.size(); ++j) {
					trackLog.markers.add(pos + j, logData.markers.get(j));
				}
			} else {
				throw new GpsException("Overlapping timestamps");
			}
		} else {
			trackLog.markers.addAll(logData.markers);
		}
	}

	/**
	 * Scans the binary log in flashBuffer record by record from offset 9 to find the last 0xf5
	 * header record, then reads a 16-byte C string starting two bytes into it. The first three
	 * characters are returned if all are ASCII letters or digits; otherwise the result is "XXX".
	 * The log must still be the one downloadTrackLog left, so this runs before the next track is
	 * fetched.
	 */
	private char[] readLoggerId() {
		int i;
		int record_index = 9;
		int header_record = 0;
		final int numpoints = flashBuffer.size();
		char[] scratch = new char[3];

		// find the last A/H-record
		while (record_index < numpoints) {
			int byteRecordID = flashBuffer.byteAt(record_index) & 0xff;
			switch (byteRecordID) {
				case 0xfe:
					record_index += 7;
					break;
				case 0xf8:
				case 0xf9:
				case 0xfa:
				case 0xfb:
					if (hasLongLocationRecords) {
						record_index += 16;
					} else {
						record_index += 15;
					}
					break;
				case 0xf5:
					header_record = record_index;
					record_index += 166;
					break;
				case 0xf6:
					record_index += 35;
					break;
			}
		}

		byte[] senddata2 = flashBuffer.readCString(header_record + 2, 16);

		// first three characters of the logger id, 'XXX' if they are not alphanumeric
		i = 0;
		// The loop stops at the first byte that is not a letter or digit; reaching a third good
		// one returns at once.
		while ((senddata2[i] >= 65 && senddata2[i] <= 90) ||
			(senddata2[i] >= 97 && senddata2[i] <= 122) ||
			(senddata2[i] >= 48 && senddata2[i] <= 57)) {
			scratch[i] = (char) senddata2[i];
			if (i == 2) {
				return scratch;
			}
			++i;
		}

		// A failure at any position overwrites all three, so a partial id is never returned.
		scratch[2] = 'X';
		scratch[1] = 'X';
		scratch[0] = 'X';

		return scratch;
	}

	/**
	 * Finds the last 0xf5 record in flashBuffer and its 16-byte string with the same scan as
	 * readLoggerId, but takes the characters at positions 3 to 5.
	 */
	private char[] readLoggerSerial() {
		// returns characters 3 to 5 of the logger id,
		// '000' if these are not alphanumeric

		char[] charBuffer = new char[3];
		byte[] senddata2;
		int i;
		int record_index = 9;
		int header_record = 0;
		final int numpoints = flashBuffer.size();

		// find the last A/H-record
		while (record_index < numpoints) {
			int byteRecordID = flashBuffer.byteAt(record_index) & 0xff;
			switch (byteRecordID) {
				case 0xfe:
					record_index += 7;
					break;
				case 0xf8:
				case 0xf9:
				case 0xfa:
				case 0xfb:
					if (hasLongLocationRecords) {
						record_index += 16;
					} else {
						record_index += 15;
					}
					break;
				case 0xf5:
					header_record = record_index;
					record_index += 166;
					break;
				case 0xf6:
					record_index += 35;
					break;
			}
		}

		senddata2 = flashBuffer.readCString(header_record + 2, 16);

		for (i = 0; i <= 2; i++) {
			if ((senddata2[i + 3] >= 65 && senddata2[i + 3] <= 90) ||
				(senddata2[i + 3] >= 97 && senddata2[i + 3] <= 122) ||
				(senddata2[i + 3] >= 48 && senddata2[i + 3] <= 57)) {
				charBuffer[i] = (char) senddata2[i + 3];
			} else {
				break;
			}
		}

		// i reaches 3 only when all three characters passed; one bad character resets the whole
		// result to zeros.
		if (i != 3) {
			charBuffer[2] = '0';
			charBuffer[1] = '0';
			charBuffer[0] = '0';
		}

		return charBuffer;
	}

	/**
	 * Sends one request and collects a multi-block reply into flashBuffer, resending the same
	 * request after each block. Each block is message id 4, a big-endian block number, a length
	 * byte and 255 bytes, the first length bytes being data. Blocks before block 1 are skipped;
	 * then numbers must rise by one, with 0xfffe and 0xffff let through unchecked for IGC-record
	 * devices. An accepted block 0 is stored and ends the download. A gap of over 2 s between
	 * packets throws.
	 */
	private void requestBlock(byte[] requestBytes) throws GpsException {
		final int NEW_DATA = 65536;
		final int BLOCK_MESSAGE_ID = 4;
		final int RECORD_LENGTH = 255;
		final int STATE_EXPECT_ID = 0;
		final int STATE_EXPECT_BLOCK_MSB = 1;
		final int STATE_EXPECT_BLOCK_LSB = 2;
		final int STATE_EXPECT_SIZE = 3;
		final int STATE_READ_DATA = 4;
		final int STATE_SKIP_SIZE = 5;
		final int STATE_SKIP_DATA = 6;
		final int STATE_FINALIZE = 99;

		final byte[] tempBuffer = new byte[bulkInPacketSize];
		int block_number = 0;
		// NEW_DATA marks that block 1 has not arrived yet; no 16-bit block number can equal it.
		int expected_block = NEW_DATA;
		int data_length = 0;
		int block_length = 0;
		boolean block_finished = false;
		int parse_state = STATE_EXPECT_ID;
		boolean download_finished = false;
		int bytes_read = 0;

		long last_message_time;
		long last_read_time;
		long checkpoint_time;
		long current_time;

		last_read_time = System.currentTimeMillis();

		if (debugLog != null) {
			debugLog.writeString(String.format(Locale.US, "**Block request (%d,%d)**", requestBytes[0], requestBytes[1]));
		}
		if (connection.bulkTransfer(bulkOutEndpoint, requestBytes, requestBytes.length, 1000) < 0) {
			throw new GpsException("USB device: Bulk out error");
		}

		last_message_time = last_read_time;
		checkpoint_time = last_read_time;

		while (!download_finished) {
			current_time = System.currentTimeMillis();
			if (current_time - last_read_time > 2000) {
				throw new GpsException("Timeout waiting for data");
			}
			if (current_time - last_message_time >= 200) {
				if (cancelled || isCancelled()) {
					throw new GpsException("Task cancelled");
				}
				last_message_time += 200;
			}
			if (current_time - checkpoint_time >= 1000) {
				if (bytes_read != 0) {
					publishProgress(statusKey, String.format(Locale.US, "%d bytes read", bytes_read));
				}
				checkpoint_time += 1000;
			}

			int bytesRead = connection.bulkTransfer(bulkInEndpoint, tempBuffer, tempBuffer.length, 50);
			if (bytesRead <= 0) {
				continue;
			}
			if (debugLog != null) {
				debugLog.writeByteRange(tempBuffer, 0, bytesRead);
			}

			for (int offset = 0; offset < bytesRead; ++offset) {
				final int response_data = tempBuffer[offset] & 0xff;

				switch (parse_state) {
					case STATE_EXPECT_ID:
						if (response_data != BLOCK_MESSAGE_ID) {
							throw new GpsException(String.format(Locale.US, "Data error (bad message ID %d)", response_data));
						}
						parse_state = STATE_EXPECT_BLOCK_MSB;
						break;

					case STATE_EXPECT_BLOCK_MSB:
						block_number = response_data;
						parse_state = STATE_EXPECT_BLOCK_LSB;
						break;

					case STATE_EXPECT_BLOCK_LSB:
						block_number = (block_number << 8) + response_data;

						if (expected_block < NEW_DATA) {
							// Example: after block 7, block 0xfffe passes without a check and
							// leaves the expected value at 7, so block 8 is still required next.
							if (hasIgcRecords) {
								// 0xfffe and 0xffff are outside the block sequence
								if (block_number != 0xfffe && block_number != 0xffff) {
									if (block_number != 0) {
										++expected_block;

										if (block_number != (expected_block & 0xffff)) {
											throw new GpsException("Data error (bad block number sequence)");
										}
									}
									expected_block = block_number;
								}
							} else {
								if (block_number != 0) {
									++expected_block;

									if (block_number != (expected_block & 0xffff)) {
										throw new GpsException("Data error (bad block number sequence)");
									}
								}
								expected_block = block_number;
							}
						} else {
							// Until block 1 arrives, every other block is read through and
							// dropped.
							if (block_number != 1) {
								parse_state = STATE_SKIP_SIZE; // skip record
								break;
							}
							expected_block = block_number;
						}
						parse_state = STATE_EXPECT_SIZE;
						break;

					case STATE_EXPECT_SIZE:
						data_length = response_data;
						parse_state = STATE_READ_DATA;
						// Example: a length of 200 stores 200 bytes and discards the next 55; the
						// record always spans 255 bytes after the length byte.
						block_length = RECORD_LENGTH;
						break;

					case STATE_READ_DATA:
						if (data_length > 0) {
							flashBuffer.writeByte((byte) response_data);
							--data_length;
						}
						if (--block_length == 0) {
							// got last byte of record
							if (block_number == 0) {
								download_finished = true;
							}
							block_finished = true;
							parse_state = STATE_FINALIZE;
						}
						break;

					case STATE_SKIP_SIZE:
						parse_state = STATE_SKIP_DATA;
						block_length = RECORD_LENGTH;
						break;

					case STATE_SKIP_DATA:
						if (--block_length == 0) {
							if (block_number == 0) {
								// A skipped block 0 still sets expected_block to 0, so from then
								// on block 1 must come next and every later number is checked.
								expected_block = 0;
							}
							block_finished = true;
							parse_state = STATE_FINALIZE;
						}
						break;

					default:
						break;
				} // end switch

				// Remaining bytes of the packet are discarded once a block ends; the next reply is
				// parsed from its start after the request below.
				if (block_finished || download_finished) {
					break; // offset
				}
			} // for offset

			// Each finished block triggers the same request again, and the parser restarts at the
			// message id.
			if (block_finished && !download_finished) {
				if (debugLog != null) {
					debugLog.writeString(String.format(Locale.US, "**Block request (%d,%d)**", requestBytes[0], requestBytes[1]));
				}
				if (connection.bulkTransfer(bulkOutEndpoint, requestBytes, requestBytes.length, 1000) < 0) {
					throw new GpsException("USB device: Bulk out error");
				}
				parse_state = STATE_EXPECT_ID;
				block_finished = false;
			}

			bytes_read += bytesRead;
			// Any packet, even one whose tail was discarded, resets the 2 s timeout.
			last_read_time = current_time;
		} // while !download_finished
	}

	/**
	 * Rebuilds an IGC file from the binary log in flashBuffer and the pilot block in headerBuffer.
	 * A first pass finds the last 0xf5 header and 0xf6 security records. The second writes the A
	 * record, then H lines from the header record and pilot fields at 0x01, 0x61, 0x81, 0xa1, 0xc1
	 * and 0xe1, then one B line per location record after the first time record. It ends with a G
	 * line of 34 security bytes in hex, and every line ends with CR LF.
	 */
	private byte[] buildIgcBytes() {
		final int SOUTH_MASK = 0x01;
		final int EAST_MASK = 0x02;

		final GrowableByteBuffer igcFile = new GrowableByteBuffer(0x2710);
		final int numpoints = flashBuffer.size();
		int record_index = 9;
		int header_record = 0;   // A/H-record
		int security_record = 0; // G-record

		final int TIME_RECORD_SIZE = 7;
		final int HEADER_RECORD_SIZE = 166;
		final int LOCATION_RECORD_SIZE = 15;
		final int LOCATION_RECORD_SIZE_EX = 16;
		final int SECURITY_RECORD_SIZE = 35;

		// pass 1: find the last A/H-record and G-record
		while (record_index < numpoints) {
			final int byteRecordID = flashBuffer.byteAt(record_index) & 0xff;
			switch (byteRecordID) {
				case 0xfe:
					record_index += TIME_RECORD_SIZE;
					break;
				case 0xf8:
				case 0xf9:
				case 0xfa:
				case 0xfb:
					if (hasLongLocationRecords) {
						record_index += LOCATION_RECORD_SIZE_EX;
					} else {
						record_index += LOCATION_RECORD_SIZE;
					}
					break;
				case 0xf5:
					header_record = record_index;
					record_index += HEADER_RECORD_SIZE;
					break;
				case 0xf6:
					security_record = record_index;
					record_index += SECURITY_RECORD_SIZE;
					break;
			}
		}

		// pass 2: build IGC file
		igcFile.writeByte((byte) 'A');
		// The A record is the 16-byte string starting two bytes into the header record.
		igcFile.writeByteArray(flashBuffer.readCString(header_record + 2, 16));
		igcFile.writeByte((byte) 0x0d);
		igcFile.writeByte((byte) 0x0a);

		// The date bytes at 18 to 20 are printed as two-digit numbers in the order stored.
		igcFile.writeString(String.format(Locale.US, "HFDTE%02d%02d%02d\r\n", flashBuffer.byteAt(header_record + 18),
			flashBuffer.byteAt(header_record + 19), flashBuffer.byteAt(header_record + 20)));
		int mmmm = flashBuffer.readUnsignedShortLE(header_record + 22);
		igcFile.writeString(String.format(Locale.US, "HFFXA%03d\r\n", mmmm));
		igcFile.writeString("HFPLTPILOTINCHARGE:");
		igcFile.writeByteArray(headerBuffer.readCString(0x01, 64));
		igcFile.writeByte((byte) 0x0d);
		igcFile.writeByte((byte) 0x0a);
		igcFile.writeString("HFGTYGLIDERTYPE:");
		igcFile.writeByteArray(headerBuffer.readCString(0x61, 32));
		igcFile.writeByte((byte) 0x0d);
		igcFile.writeByte((byte) 0x0a);
		igcFile.writeString("HFGIDGLIDERID:");
		igcFile.writeByteArray(headerBuffer.readCString(0x81, 32));
		igcFile.writeByte((byte) 0x0d);
		igcFile.writeByte((byte) 0x0a);

		igcFile.writeString("HFDTM100GPSDATUM:");
		igcFile.writeByteArray(flashBuffer.readCString(header_record + 24, 10));
		igcFile.writeByte((byte) 0x0d);
		igcFile.writeByte((byte) 0x0a);

		igcFile.writeString("HFRFWFIRMWAREVERSION:");
		// Versions print as the thousands followed by three digits: 1356 gives "1356", and 10
		// gives "0010".
		final int nnn = flashBuffer.readUnsignedShort(header_record + 34);
		igcFile.writeString(String.format(Locale.US, "%d%03d\r\n", nnn / 1000, (nnn % 1000)));
		igcFile.writeString("HFRHWHARDWAREVERSION:");
		final int ppp = flashBuffer.readUnsignedShort(header_record + 36);
		igcFile.writeString(String.format(Locale.US, "%d%03d\r\n", ppp / 1000, (ppp % 1000)));
		igcFile.writeString("HFFTYFRTYPE:");
		igcFile.writeByteArray(flashBuffer.readCString(header_record + 38, 32));
		igcFile.writeByte((byte) 0x0d);
		igcFile.writeByte((byte) 0x0a);
		igcFile.writeString("HFGPS");
		igcFile.writeByteArray(flashBuffer.readCString(header_record + 70, 48));
		igcFile.writeByte((byte) 0x0d);
		igcFile.writeByte((byte) 0x0a);
		igcFile.writeString("HFPRSPRESSALTSENSOR:");
		igcFile.writeByteArray(flashBuffer.readCString(header_record + 118, 48));
		igcFile.writeByte((byte) 0x0d);
		igcFile.writeByte((byte) 0x0a);

		igcFile.writeString("HOCIDCOMPETITIONID:");
		igcFile.writeByteArray(headerBuffer.readCString(0xc1, 32));
		igcFile.writeByte((byte) 0x0d);
		igcFile.writeByte((byte) 0x0a);

		igcFile.writeString("HOCCLCOMPETITIONCLASS:");
		igcFile.writeByteArray(headerBuffer.readCString(0xa1, 32));
		igcFile.writeByte((byte) 0x0d);
		igcFile.writeByte((byte) 0x0a);

		igcFile.writeString("HOSITSITE:");
		igcFile.writeByteArray(headerBuffer.readCString(0xe1, 32));
		igcFile.writeByte((byte) 0x0d);
		igcFile.writeByte((byte) 0x0a);

		// time and location records
		long timestamp;
		record_index = 9;
		int header_count = 0;
		int timestamp_offset = 0;

		while (record_index < numpoints) {
			final int byteRecordID = flashBuffer.byteAt(record_index) & 0xff;
			switch (byteRecordID) {
				case 0xfe:
					// The base time is in seconds of the day, from the hour, minute and second of
					// the first time record; its date is not used here.
					if (header_count == 0) {
						// start time in seconds of the day
						timestamp_offset = (flashBuffer.byteAt(record_index + 1) & 0xff) * 3600
							+ (flashBuffer.byteAt(record_index + 2) & 0xff) * 60
							+ (flashBuffer.byteAt(record_index + 3) & 0xff);
					}
					++header_count;
					record_index += TIME_RECORD_SIZE;
					break;
				case 0xf8:
				case 0xf9:
				case 0xfa:
				case 0xfb:
					// location record
					if (header_count != 0) {
						igcFile.writeByte((byte) 'B');
						// Wraps past midnight: a start of 86390 s (23:59:50) plus 20 s gives 86410
						// mod 86400 = 10, printed as "000010".
						timestamp = (flashBuffer.readUnsignedShort(record_index + 1) + timestamp_offset) % 86400;
						igcFile.writeString(String.format(Locale.US, "%02d%02d%02d", timestamp / 3600, (timestamp / 60) % 60, timestamp % 60));

						mmmm = flashBuffer.readUnsignedShort(record_index + 3);
						final int mm = flashBuffer.readUnsignedShort(record_index + 5);
						// Ten-thousandths of a minute are cut to thousandths by dividing by 10:
						// 4730 and 5005 become "4730500".
						igcFile.writeString(String.format(Locale.US, "%02d%02d%03d", mmmm / 100, mmmm % 100, mm / 10));
						if ((flashBuffer.byteAt(record_index) & SOUTH_MASK) == 0) {
							igcFile.writeByte((byte) 'N');
						} else {
							igcFile.writeByte((byte) 'S');
						}

						mmmm = flashBuffer.readUnsignedShort(record_index + 7);
						final int mmm = flashBuffer.readUnsignedShort(record_index + 9);
						// Longitude is printed with three degree digits, so 830 and 2500 become
						// "00830250".
						igcFile.writeString(String.format(Locale.US, "%03d%02d%03d", mmmm / 100, mmmm % 100, mmm / 10));

						if ((flashBuffer.byteAt(record_index) & EAST_MASK) == 0) {
							igcFile.writeByte((byte) 'W');
						} else {
							igcFile.writeByte((byte) 'E');
						}

						// 'A' is written as the validity flag of every fix.
						igcFile.writeByte((byte) 'A');

						// Pressure altitude and GPS altitude are signed, and negative values keep
						// five characters, so -12 prints as "-0012".
						mmmm = flashBuffer.readSignedShort(record_index + 11);
						if (mmmm >= 0) {
							igcFile.writeString(String.format(Locale.US, "%05d", mmmm));
						} else {
							igcFile.writeString(String.format(Locale.US, "-%04d", -mmmm));
						}

						mmmm = flashBuffer.readSignedShort(record_index + 13);
						if (mmmm >= 0) {
							igcFile.writeString(String.format(Locale.US, "%05d", mmmm));
						} else {
							igcFile.writeString(String.format(Locale.US, "-%04d", -mmmm));
						}

						igcFile.writeByte((byte) 0x0d);
						igcFile.writeByte((byte) 0x0a);
					}
					if (hasLongLocationRecords) {
						record_index += LOCATION_RECORD_SIZE_EX;
					} else {
						record_index += LOCATION_RECORD_SIZE;
					}
					break;
				case 0xf5:
					record_index += HEADER_RECORD_SIZE;
					break;
				case 0xf6:
					record_index += SECURITY_RECORD_SIZE;
					break;
			}
		}

		// The G line is the 34 bytes that follow the security record's type byte, each as two
		// uppercase hex digits.
		igcFile.writeByte((byte) 'G');
		for (int i = 0; i < 34; ++i) {
			igcFile.writeString(String.format(Locale.US, "%02X", flashBuffer.byteAt(security_record + 1 + i)));
		}
		igcFile.writeByte((byte) 0x0d);
		igcFile.writeByte((byte) 0x0a);

		return igcFile.toByteArray();
	}

	/**
	 * Decodes headerBuffer into a PilotInfo, one field per fixed range. The ranges are: name 1 to
	 * 64, glider type 0x61 to 0x80, glider id 0x81 to 0xa0, competition class 0xa1 to 0xc0,
	 * competition id 0xc1 to 0xe0, site 0xe1 to 0x100 and contact text 0x101 to 0x200. Each field
	 * stops at a zero byte or the end of the buffer, and an empty field keeps the PilotInfo
	 * default. These are the offsets sendPilotData writes.
	 */
	private PilotInfo readPilotInfo() {
		final PilotInfo info = new PilotInfo();
		int i = 0;
		int k;
		final StringBuilder junk = new StringBuilder();
		final int len = headerBuffer.size();

		// A range is read only if the buffer reaches past its start, so a short buffer leaves the
		// later fields at their defaults.
		if (len > 1) {
			k = 1;
			while (k < len && k < 65) {
				i = headerBuffer.byteAt(k);
				if (i == 0) {
					break;
				}
				// Adding 128 turns a signed byte value from -128 to 127 into a table index from 0
				// to 255.
				junk.append(CharTable.chars[128 + i]);
				++k;
			}
			if (junk.length() > 0) {
				info.name = junk.toString();
			}
			junk.setLength(0);
		}

		if (len > 0x61) {
			k = 0x61;
			while (k < len && k < 0x81) {
				i = headerBuffer.byteAt(k);
				if (i == 0) {
					break;
				}
				junk.append(CharTable.chars[128 + i]);
				++k;
			}
			if (junk.length() > 0) {
				info.gliderType = junk.toString();
			}
			junk.setLength(0);
		}

		if (len > 0x81) {
			k = 0x81;
			while (k < len && k < 0xa1) {
				i = headerBuffer.byteAt(k);
				if (i == 0) {
					break;
				}
				junk.append(CharTable.chars[128 + i]);
				++k;
			}
			if (junk.length() > 0) {
				info.gliderId = junk.toString();
			}
			junk.setLength(0);
		}

		if (len > 0xa1) {
			k = 0xa1;
			while (k < len && k < 0xc1) {
				i = headerBuffer.byteAt(k);
				if (i == 0) {
					break;
				}
				junk.append(CharTable.chars[128 + i]);
				++k;
			}
			if (junk.length() > 0) {
				info.competitionClass = junk.toString();
			}
			junk.setLength(0);
		}

		if (len > 0xc1) {
			k = 0xc1;
			while (k < len && k < 0xe1) {
				i = headerBuffer.byteAt(k);
				if (i == 0) {
					break;
				}
				junk.append(CharTable.chars[128 + i]);
				++k;
			}
			if (junk.length() > 0) {
				info.competitionId = junk.toString();
			}
			junk.setLength(0);
		}

		if (len > 0xe1) {
			k = 0xe1;
			while (k < len && k < 0x101) {
				i = headerBuffer.byteAt(k);
				if (i == 0) {
					break;
				}
				junk.append(CharTable.chars[128 + i]);
				++k;
			}
			if (junk.length() > 0) {
				info.site = junk.toString();
			}
			junk.setLength(0);
		}

		if (len > 0x101) {
			k = 0x101;
			while (k < len && k < 0x201) {
				i = headerBuffer.byteAt(k);
				if (i == 0) {
					break;
				}
				junk.append(CharTable.chars[128 + i]);
				++k;
			}
			if (junk.length() > 0) {
				info.contactInfo = junk.toString();
			}
			junk.setLength(0);
		}

		junk.append(' ');
		return info;
	}
}
