/*
 * Runs as a background task that talks to a USB serial GPS logger with text commands, either
 * downloading its whole log memory and decoding it into a track, or erasing that memory.
 * doInBackground opens the device, configures the serial link in setupUsb, reads product data,
 * then runs downloadLog or eraseLogs. Each step writes one command, sets expectedResponse and
 * polls readResponses until that field drops back to RESPONSE_NONE or a time window ends.
 * readResponses frames '$' lines into lineChars, verifyChecksum checks them, and parseResponse
 * hands them to field parsers that fill shared fields such as loggingFlags, usedMemory and
 * pageData. Status and results reach the attached GpsDump through publishProgress, onPostExecute,
 * onCancelled and attachActivity.
 */
package com.dallaria.sorensen;

import android.app.Activity;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.dallaria.sorensen.GpsErrors.GpsException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;

/**
 * One instance serves one run of one mode: expectedResponse, readState and the line buffer persist
 * between calls, so the command steps must run one after another on the same thread.
 */
class UsbTask extends ProgressTask {
	private final boolean verbose;
	private final int mode;
	private byte[] rxBuffer;
	private final TrackLog track;
	/**
	 * Upper-case digits used by downloadLog to write the two-character checksum into each
	 * block-read command.
	 */
	private final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	/**
	 * n selects the mode, and only mode 0 creates a TrackLog. In mode 5 track is null, so every
	 * use of track must stay behind a mode == 0 test, as parseResponse and onPostExecute do.
	 * lineChars holds 3000 chars to match the cap in readResponses, and pageData holds one
	 * 256-byte memory block.
	 */
	UsbTask(Activity a, String deviceName, int n, UsbDevice d) {
		super(a, deviceName, d);
		verbose = false;
		// Mode 0 = download track, mode 5 = erase track
		mode = n;
		track = (mode==0) ? new TrackLog() : null;
		lineChars = new char[3000];
		lineLength = 0;
		pageData = new byte[256];
		// Set response command
		expectedResponse = RESPONSE_NONE;
		deviceName = "GPS MTK";
		// The whole log is read as one track and shown in the track log.
		super.mode = 2;
	}
	
	// Read responses
	private static final int RESPONSE_NONE = 0;
	private static final int RESPONSE_PRODUCT = 1;
	private static final int RESPONSE_LOGGING_STATE = 2;
	private static final int RESPONSE_LOGGING_OFF = 3;
	private static final int RESPONSE_MEMORY_SIZE = 4;
	private static final int RESPONSE_MEMORY_READ = 5;
	private static final int RESPONSE_LOGGING_ON = 6;
	private static final int RESPONSE_MEMORY_ERASE = 7;
	/**
	 * Set just before each command is sent, and reset to RESPONSE_NONE by readResponses once a
	 * matching line parses; every wait loop watches for that reset. Lines that arrive while it is
	 * RESPONSE_NONE are dropped.
	 */
	private int expectedResponse;
	/**
	 * The caller has already checked for at least five fields; values[3] is not used. Writes into
	 * track, so this is only valid in mode 0.
	 */
	private void parseMtkProductString(String[] values) {
		track.deviceInfo.manufacturer = "Pentagram";
		track.deviceInfo.model = values[1];
		track.deviceInfo.serialNumber = values[2];
		track.deviceInfo.softwareVersion = values[4];
		track.deviceInfo.summary = String.format(Locale.US, "%s, SN%s, SW%s",
				values[1], values[2], values[4]);
		publishProgress(infoKey, track.deviceInfo.summary);
	}
	
	/**
	 * Parses values[3] as an unsigned decimal; any non-digit returns false, so the line is not
	 * accepted and the wait goes on. For example "6" gives 6, and an empty field gives 0 and is
	 * accepted. eraseLogs and downloadLog later test the bit with value 2.
	 */
	private boolean parseLoggingState(String[] values) {
		// Logging state: $PMTK182,3,7,<logging flags>*CS
		int n = 0;
		for (int i = 0; i < values[3].length(); i++) {
			int b = values[3].charAt(i);
			if (b < '0' || b > '9')
				return false;
			n = n*10 + b - '0';
		}
		loggingFlags = n;
		return true;
	}
	/**
	 * Filled only by a logging-state reply; it decides whether logging is switched back on after
	 * erase or download.
	 */
	private int loggingFlags;
	
	/**
	 * Byte count from the memory-size reply, parsed as hex; downloadLog range-checks it before
	 * allocating.
	 */
	private int usedMemory;

	/**
	 * The hex address must equal currentAddress, so a late reply to an earlier request for another
	 * block is refused rather than stored at the wrong offset. Data is two hex digits per byte, at
	 * most 512 chars. For example "0A1B" sets pageData[0]=0x0A and pageData[1]=0x1B, and the other
	 * 254 bytes get 0xFF, the value the decoder treats as erased. An odd length or a bad digit
	 * rejects the line, though bytes written before the bad digit stay in pageData.
	 */
	private boolean parseMemoryRead(String[] values) {
		// $PMTK182,8,<address>,<data>*CS
		int address = 0;
		for (int i = 0, n = values[2].length(); i < n; i++) {
			int b = values[2].charAt(i);
			if (b >= '0' && b <= '9') {
				address = (address<<4) + b - '0';
			} else if (b >= 'A' && b <= 'F') {
				address = (address<<4) + b - 'A' + 10;
			} else if (b >= 'a' && b <= 'f') {
				address = (address<<4) + b - 'a' + 10;
			} else {
				return false;
			}
		}
		
		if (address != currentAddress)
			return false;
		
		int leLength = values[3].length();
		if ((leLength & 1) != 0 || leLength > 512)
			return false;
		// From here on, leLength counts bytes, not hex characters.
		leLength >>= 1;
			
		for (int i = 0; i < 256; i++) {
			if (i < leLength) {
				int b = values[3].charAt(i+i);
				if (b >= '0' && b <= '9')
					b = b - '0';
				else if (b >= 'A' && b <= 'F')
					b = b - 'A' + 10;
				else if (b >= 'a' && b <= 'f')
					b = b - 'a' + 10;
				else
					return false;
				b <<= 4;
				int c = values[3].charAt(i+i+1);
				if (c >= '0' && c <= '9')
					b += c - '0';
				else if (c >= 'A' && c <= 'F')
					b += c - 'A' + 10;
				else if (c >= 'a' && c <= 'f')
					b += c - 'a' + 10;
				else
					return false;
				pageData[i] = (byte) b;
			} else {
				pageData[i] = -1;
			}
		}
		return true;
	}
	
	/**
	 * Set by downloadLog before each block request and compared with the address echoed in the
	 * reply.
	 */
	private int currentAddress;
	private final byte[] pageData;
	
	/**
	 * Rebuilds the line without its '$'. Because verifyChecksum has turned '*' into ',', the
	 * checksum ends up as its own last field. For example "PMTK001,182,5,3,CS" splits so that
	 * values[3] is exactly "3". Returns true only if the line is the reply that expectedResponse
	 * waits for; any other line returns false and is skipped.
	 */
	private boolean parseResponse() {
		// Build response string
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lineLength; i++) {
			sb.append(lineChars[i]);
		}
		String line = sb.toString();
		String[] values = line.split(",");
		if (expectedResponse == RESPONSE_PRODUCT) {
			// Product response: $PMTK705,...
	        if (values.length >= 5 && values[0].equals("PMTK705")) {
	        	// In mode 5 there is no track to fill, so the same summary is built and published
	        	// directly.
	        	if (mode == 0) {
	        		parseMtkProductString(values);
	        	} else {
	        		publishProgress(infoKey, String.format(Locale.US, "%s, SN%s, SW%s",
	        				values[1], values[2], values[4]));
	        	}
	        	return true;
	        }
		} else if (expectedResponse == RESPONSE_LOGGING_STATE) {
			// $PMTK182,3,7,<logging flags>
	        if (values.length >= 4 && values[0].equals("PMTK182")) {
        		if (values[1].equals("3")
        				&& values[2].equals("7")) {
        			return parseLoggingState(values);
        		}
   			}
		} else if (expectedResponse == RESPONSE_LOGGING_OFF) {
			// Valid response $PMTK001,182,5,3*CS
	        if (values.length >= 4 && values[0].equals("PMTK001")) {
        		return values[1].equals("182") && values[2].equals("5") &&
        				values[3].equals("3");
	        }
		} else if (expectedResponse == RESPONSE_LOGGING_ON) {
			//$PMTK001,182,4,3*CS
	        if (values.length >= 4 && values[0].equals("PMTK001")) {
	        	return values[1].equals("182") && values[2].equals("4") &&
        				values[3].equals("3");
	        }
		} else if (expectedResponse == RESPONSE_MEMORY_ERASE) {
			//$PMTK001,182,6,3*CS
	        if (values.length >= 4 && values[0].equals("PMTK001")) {
	        	return values[1].equals("182") && values[2].equals("6") &&
        				values[3].equals("3");
	        }
		} else if (expectedResponse == RESPONSE_MEMORY_SIZE) {
			//	$PMTK182,3,8,<used memory>*CS<cr><lf>
	        if (values.length >= 4 && values[0].equals("PMTK182")
	        		&& mode == 0) {
        		if (values[1].equals("3")
        				&& values[2].equals("8")) {
        			// The used-memory field is hex; for example "1A000" gives 106496. A non-hex
        			// char rejects the line.
        			int address = 0;
        			for (int i = 0, n = values[3].length(); i < n; i++) {
        				int b = values[3].charAt(i);
        				if (b >= '0' && b <= '9') {
        					address = (address<<4) + b - '0';
        				} else if (b >= 'A' && b <= 'F') {
        					address = (address<<4) + b - 'A' + 10;
        				} else if (b >= 'a' && b <= 'f') {
        					address = (address<<4) + b - 'a' + 10;
        				} else {
        					return false;
        				}
        			}
        			usedMemory = address;
        			return true;
        		}
			}
		} else if (expectedResponse == RESPONSE_MEMORY_READ) {
			//	$PMTK182,8,<address>,<data>*CS<cr><lf>
	        if (values.length >= 4 && values[0].equals("PMTK182")
	        		&& mode == 0) {
        		// Block data is only accepted in mode 0, the only mode that sends block reads.
        		if (values[1].equals("8")) {
        			return parseMemoryRead(values);
        		}
			}
		}
	    return false;
	}
	
	
	/**
	 * 0 waits for '$', 1 collects characters, and any other value (after '\r') waits for '\n'. The
	 * state is kept across calls, so a line split over several USB packets is joined.
	 */
	private int readState;
	private final char[] lineChars;
	private int lineLength;
	/**
	 * Does one bulk read of up to bulkInPacketSize bytes with a 50 ms timeout, and returns false
	 * if nothing arrives. Every byte of the packet is processed even after a match, so a following
	 * line starts being framed. Returns true if some line in this packet satisfied
	 * expectedResponse.
	 */
	private boolean readResponses() {
		int n = connection.bulkTransfer(bulkInEndpoint, rxBuffer,
				bulkInPacketSize, 50);
		if (n <= 0)
			return false;
		
		boolean done = false;
		for (int i = 0; i < n; i++) {
			int b = rxBuffer[i];
			switch (readState) {
			case 0:
				if (b == '$') {
					// A '$' only restarts framing in state 0; inside a line it is stored as an
					// ordinary character.
					lineLength = 0;
					readState = 1;
				}
				break;
			case 1:
				if (b == '\r') {
					// Ignore, wait for \n at state 2.
					readState = 2;
				} else if (b == '\n') {
					readState = 0;
					// A line ended by a bare '\n' is handled the same way as one ended by "\r\n".
					if (expectedResponse != RESPONSE_NONE) {
						// Verify checksum and do something with the string
						if (verifyChecksum()) {
							if (parseResponse()) {
								expectedResponse = RESPONSE_NONE;
								done = true;
							}
						}
					}
				} else if (lineLength < 3000) {
					// b is a signed byte from -128 to 127, so adding 0x80 maps it to index 0 to
					// 255 of CharTable.chars. Characters past 3000 are dropped.
					lineChars[lineLength++] = CharTable.chars[b + 0x80];
				}
				// Long lines will be rejected due to mismatching checksum...
				break;
			default:
				if (b == '\n') {
					readState = 0;
					if (expectedResponse != RESPONSE_NONE) {
						// Verify checksum and do something with the string
						if (verifyChecksum()) {
							if (parseResponse()) {
								expectedResponse = RESPONSE_NONE;
								done = true;
							}
						}
					}
				}
				break;
			}
		}
		return done;
	}
	
	/**
	 * XORs every char before '*' and compares the result with the two hex digits after it. The '*'
	 * must be third from the end, and at least one payload char plus "*HH" is needed, hence the
	 * minimum of 4. A line with no '*' fails. On success the '*' is replaced with ',', which
	 * parseResponse relies on to split off the checksum.
	 */
	private boolean verifyChecksum() {
		if (lineLength < 4)
			return false;
		int cs = 0;
		for (int i = 0; i < lineLength; i++) {
			if (lineChars[i] == '*') {
				if (i != lineLength - 3)
					return false;
	        	
	        	int cs2;
	        	if (lineChars[i+1] >= '0' && lineChars[i+1] <= '9') {
	        		cs2 = lineChars[i+1] - '0';
	        	} else if (lineChars[i+1] >= 'A' && lineChars[i+1] <= 'F') {
	        		cs2 = lineChars[i+1] - 'A' + 10;
	        	} else if (lineChars[i+1] >= 'a' && lineChars[i+1] <= 'f') {
	        		cs2 = lineChars[i+1] - 'a' + 10;
	        	} else {
	        		return false;
	        	}
	        	
	        	cs2 <<= 4;
	        	
	        	if (lineChars[i+2] >= '0' && lineChars[i+2] <= '9') {
	        		cs2 |= lineChars[i+2] - '0';
	        	} else if (lineChars[i+2] >= 'A' && lineChars[i+2] <= 'F') {
	        		cs2 |= lineChars[i+2] - 'A' + 10;
	        	} else if (lineChars[i+2] >= 'a' && lineChars[i+2] <= 'f') {
	        		cs2 |= lineChars[i+2] - 'a' + 10;
	        	} else {
	        		return false;
	        	}

	    		// Only the low 8 bits are compared; for example a payload XOR of 0x3C matches the
	    		// digits "3C".
	    		if (((cs ^ cs2) & 0xFF) == 0) {
	    			lineChars[i] = ',';
	    			return true;
	    		}
				return false;
			}
			cs ^= lineChars[i];
		}
		return false;
	}
	
	/**
	 * Four request/reply steps, each with a 1 s window and a pause after it. A missing reply
	 * throws, and cancellation is checked on every poll, so an interrupted erase leaves logging in
	 * whatever state the device was in.
	 */
	private void eraseLogs() throws GpsException {
		//$PMTK182,2,7*3C; Read logging state
		//$PMTK182,5*20; Temporarily turn off log
		//$PMTK182,6,1*3E; Remove all logs, can take up to 30 sec
		//$PMTK182,4*21; Turn on log daemon again, ONLY if it was
		// on before!

		publishProgress(statusKey, "Get logging status");

		expectedResponse = RESPONSE_LOGGING_STATE;
		writeBytes(toBytes("$PMTK182,2,7*3C\r\n"));
		// timeout holds the start time of the current window.
		long timeout = System.currentTimeMillis();
		while (System.currentTimeMillis() - timeout < 1000L) {
			if (cancelled || isCancelled())
				throw new GpsException("Task cancelled");
			if (readResponses())
				break;
		}
		if (expectedResponse != RESPONSE_NONE) {
			throw new GpsException("Missing logging status response");
		}
		pause(500);
		
		publishProgress(statusKey, "Turn off logging");

		expectedResponse = RESPONSE_LOGGING_OFF;
		writeBytes(toBytes("$PMTK182,5*20\r\n"));
		timeout = System.currentTimeMillis();
		while (System.currentTimeMillis() - timeout < 1000L) {
			if (cancelled || isCancelled())
				throw new GpsException("Task cancelled");
			if (readResponses())
				break;
		}
		if (expectedResponse != RESPONSE_NONE) {
			throw new GpsException("Missing logging off response");
		}
		pause(500);

		// Can pause up to 30 seconds
		publishProgress(statusKey, "Erasing logs");

		expectedResponse = RESPONSE_MEMORY_ERASE;
		writeBytes(toBytes("$PMTK182,6,1*3E\r\n"));
		
		timeout = System.currentTimeMillis();

		// The erase reply may take a long time, so the code waits in 30 one-second windows.
		// timeout is moved forward by 1000 instead of being reset, which keeps the windows back to
		// back, about 30 s after sending. The countdown shown runs from 29 to 0.
		int countDown = 30;
		while (countDown > 0) {
			while (System.currentTimeMillis() - timeout < 1000L) {
				if (cancelled || isCancelled())
					throw new GpsException("Task cancelled");
				if (readResponses())
					break;
			}
			if (expectedResponse == RESPONSE_NONE)
				break;
			timeout += 1000L;
			// Update display...
			publishProgress(statusKey, String.format(Locale.US, "Erasing logs (%d)",
					--countDown));
		}
		if (expectedResponse != RESPONSE_NONE) {
			throw new GpsException("Missing erase logs response");
		}

		publishProgress(statusKey, "Restore logging state");
		// Logging is switched back on only if the bit with value 2 was set in the state read at
		// the start, so a logger that was not logging stays off.
		if ((loggingFlags & 2) != 0) {
			expectedResponse = RESPONSE_LOGGING_ON;
			writeBytes(toBytes("$PMTK182,4*21\r\n"));
			timeout = System.currentTimeMillis();
			while (System.currentTimeMillis() - timeout < 1000L) {
				if (cancelled || isCancelled())
					throw new GpsException("Task cancelled");
				if (readResponses())
					break;
			}
			if (expectedResponse != RESPONSE_NONE) {
				throw new GpsException("Missing logging on response");
			}
		}

		// Done
		publishProgress(statusKey, "Erase action completed");
	}

	/**
	 * Sends the request up to four times, waiting 1 s after each. cnt++ == 4 throws at the start
	 * of a fifth pass. expectedResponse is set only once, because it stays RESPONSE_PRODUCT until
	 * a reply parses.
	 */
	private void readProductData() throws GpsException {
    	// $PMTK605*31, up to 4 attempts
		publishProgress(statusKey, "Reading product data");
	    pause(100);

	    expectedResponse = RESPONSE_PRODUCT;
	    int cnt = 0;
	    do {
		    if (cnt++ == 4)
		    	throw new GpsException("Missing product data");
	    	// Send request
	    	writeBytes(toBytes("$PMTK605*31\r\n"));

			long t2 = System.currentTimeMillis();
			while (System.currentTimeMillis() - t2 < 1000L) {
				if (cancelled || isCancelled())
					throw new GpsException("Task cancelled");
				if (readResponses())
					break;
			}
	    } while (expectedResponse != RESPONSE_NONE);
		pause(500);
	}
	
	/**
	 * Uses the same state/off handshake as eraseLogs but with 500 ms windows. It then reads the
	 * memory size, fetches 256-byte blocks into logData, restores logging, decodes the 64 kB
	 * sectors into track.markers and computes statistics.
	 */
	private void downloadLog() throws GpsException {
		// 2,7									Read state
		// 5									Disable logging
		// 2,8									Read size of used memory
		// 7,<address>,<size>					Read next 256 bytes
		// 4									Enable logging

		publishProgress(statusKey, "Get logging status");

		expectedResponse = RESPONSE_LOGGING_STATE;
		writeBytes(toBytes("$PMTK182,2,7*3C\r\n"));
		long timeout = System.currentTimeMillis();
		while (System.currentTimeMillis() - timeout < 500L) {
			if (cancelled || isCancelled())
				throw new GpsException("Task cancelled");
			if (readResponses())
				break;
		}
		if (expectedResponse != RESPONSE_NONE) {
			throw new GpsException("Missing logging status response");
		}
		pause(500);

		publishProgress(statusKey, "Turn off logging");

		expectedResponse = RESPONSE_LOGGING_OFF;
		writeBytes(toBytes("$PMTK182,5*20\r\n"));
		timeout = System.currentTimeMillis();
		while (System.currentTimeMillis() - timeout < 500L) {
			if (cancelled || isCancelled())
				throw new GpsException("Task cancelled");
			if (readResponses())
				break;
		}
		if (expectedResponse != RESPONSE_NONE) {
			throw new GpsException("Missing logging off response");
		}
		pause(500);

		publishProgress(statusKey, "Get size of used memory");
		expectedResponse = RESPONSE_MEMORY_SIZE;
		writeBytes(toBytes("$PMTK182,2,8*33\r\n"));
		timeout = System.currentTimeMillis();
		while (System.currentTimeMillis() - timeout < 500L) {
			if (cancelled || isCancelled())
				throw new GpsException("Task cancelled");
			if (readResponses())
				break;
		}
		if (expectedResponse != RESPONSE_NONE) {
			throw new GpsException("Missing used memory response");
		}
		// Zero means there is nothing to read. A limit of 67108864 bytes (64 MiB) bounds the
		// logData allocation below.
		if (usedMemory == 0) {
			throw new GpsException("Error: Zero used memory");
		}
		if (usedMemory > 67108864) {
			throw new GpsException("Error: Too much memory used");
		}
		pause(500);

		// Align to 64 kB border
		final int alignedLength = (usedMemory+0xFFFF) & (~0xFFFF);
		final byte[] logData = new byte[alignedLength];
		Arrays.fill(logData, (byte)0xFF);
		int totalLength = (usedMemory+0xFF) & (~0xFF);
		
		long lastProgressTime = System.currentTimeMillis();
		publishProgress(statusKey, String.format(Locale.US, "Reading data (%d bytes)", totalLength));
		for (int address = 0; address < totalLength; address += 256) {
			// The command is "$PMTK182,7," at indexes 0 to 10, the address at 11 to 18, a comma at
			// 19, the length at 20 to 27, '*' at 28 and the placeholder "00" at 29 to 30. The XOR
			// over 1 to 27 leaves out '$' and stops before '*', matching verifyChecksum.
			byte[] outBuf = toBytes(String.format(Locale.US, "$PMTK182,7,%08X,%08X*00\r\n", address, 0x100));

			// Calculate check sum!
			int cs = 0;
			for (int i = 1; i < 28; i++) {
				cs ^= outBuf[i];
			}
			outBuf[29] = (byte)hexDigits[(cs>>4) & 0xF];
			outBuf[30] = (byte)hexDigits[cs & 0xF];
			
			// Set before sending so that parseMemoryRead accepts only the reply for this block.
			currentAddress = address;
			expectedResponse = RESPONSE_MEMORY_READ;
			int cnt = 0;
			// Up to three sends per block with a 500 ms window each. The same bytes are resent,
			// since the checksum does not change.
			do {
				writeBytes(outBuf);

				long t2 = System.currentTimeMillis();
				while (System.currentTimeMillis() - t2 < 500L) {
					if (cancelled || isCancelled())
						throw new GpsException("Task cancelled");
					if (readResponses())
						break;
				}
			} while (expectedResponse != RESPONSE_NONE && ++cnt < 3);
			if (expectedResponse != RESPONSE_NONE) {
				throw new GpsException("Missing memory data response");
			}
			// Stores blocks directly
			System.arraycopy(pageData, 0, logData, address, 256);
			// lastProgressTime advances by whole seconds, giving at most one percentage update per second.
			if (System.currentTimeMillis() - lastProgressTime >= 1000) {
				lastProgressTime += 1000;
				// The percentage is based on the block addresses requested so far out of
				// totalLength.
				publishProgress(statusKey, String.format(Locale.US, "Reading data (%d %%)", address*100/totalLength));
			}
		}
		pause(500);
		
		publishProgress(statusKey, "Restore logging state");
		if ((loggingFlags & 2) != 0) {
			expectedResponse = RESPONSE_LOGGING_ON;
			writeBytes(toBytes("$PMTK182,4*21\r\n"));
			timeout = System.currentTimeMillis();
			while (System.currentTimeMillis() - timeout < 500L) {
				if (cancelled || isCancelled())
					throw new GpsException("Task cancelled");
				if (readResponses())
					break;
			}
			if (expectedResponse != RESPONSE_NONE) {
				throw new GpsException("Missing logging on response");
			}
		}
		pause(500);

		// The dump covers all of alignedLength, including the 0xFF padding.
		if (debugLog != null) {
			debugLog.writeString("**Downloaded data**");
			for (int i = 0; i < alignedLength; i++) {
				debugLog.writeByte(logData[i]);
			}
		}

		publishProgress(statusKey, "Decoding downloaded data");

		// The log is made of 64 kB sectors, each with a 512 byte header
		// followed by records. The header holds the record count and
		// the format flags telling which fields a record contains.
		boolean compact = false;
	    // ByteBuffer.wrap(logData, i, 0x10000) keeps the whole array as backing storage. Absolute
	    // reads like getShort(i + 10) therefore use array indexes, while position starts at i and
	    // limit is i + 0x10000, so remaining() counts only the bytes left in this sector.
	    for (int i = 0; i < alignedLength; i += 0x10000) {
	    	ByteBuffer bb = ByteBuffer.wrap(logData, i, 0x10000);
			bb.order(ByteOrder.LITTLE_ENDIAN);

			// Sector is in use if its header is not erased
			boolean used = false;
			for (int j = 0; j < 512; j++) {
				if (logData[i + j] != -1) {
					used = true;
					break;
				}
			}
			if (!used)
				continue;

			// Any header mismatch aborts the whole download, not just this sector.
			if (bb.getShort(i + 10) != 0 || bb.getShort(i + 14) != 0 || bb.getShort(i + 18) != 0
					|| bb.get(i + 506) != '*' || bb.getInt(i + 508) != 0xBBBBBBBB) {
				throw new GpsException("Bad header block");
			}
			// The record count is stored unsigned; 0xFFFF means no limit (see the end of the
			// record loop).
			int recordCount = bb.getShort(i);
			if (recordCount < 0)
				recordCount += 0x10000;
			int format = bb.getInt(i + 2);
			// pos mirrors bb.position() throughout. Absolute reads use pos, relative reads advance
			// the position, and each field moves both by its size.
			int pos = i + 512;
			((Buffer) bb).position(pos);
			// Stops at the sector end or at an all-ones int (erased space). With fewer than 4
			// bytes left it does not stop, so the size checks below throw on a truncated record.
			while (pos < i + 0x10000 && (bb.remaining() < 4 || bb.getInt(pos) != -1)) {
				// "HOLUXGR241LOGGER" marker selects the compact record format
				if (bb.remaining() >= 20 && bb.get(pos) == 'H' && bb.get(pos + 1) == 'O'
						&& bb.get(pos + 2) == 'L' && bb.get(pos + 3) == 'U' && bb.get(pos + 4) == 'X'
						&& bb.get(pos + 5) == 'G' && bb.get(pos + 6) == 'R' && bb.get(pos + 7) == '2'
						&& bb.get(pos + 8) == '4' && bb.get(pos + 9) == '1' && bb.get(pos + 10) == 'L'
						&& bb.get(pos + 11) == 'O' && bb.get(pos + 12) == 'G' && bb.get(pos + 13) == 'G'
						&& bb.get(pos + 14) == 'E' && bb.get(pos + 15) == 'R') {
					// The 20-byte marker is skipped, and compact stays true for the rest of the
					// download, later sectors included, since it is not reset per sector.
					pos += 20;
					((Buffer) bb).position(pos);
					compact = true;
					continue;
				}
				// Settings record: AA x 7, type, value, BB x 4
				if (bb.remaining() >= 16 && bb.getInt(pos) == 0xAAAAAAAA
						&& bb.getShort(pos + 4) == (short) 0xAAAA && bb.get(pos + 6) == (byte) 0xAA
						&& bb.getInt(pos + 12) == 0xBBBBBBBB) {
					// Type 2 changes the format flags
					if (bb.get(pos + 7) == 2)
						format = bb.getInt(pos + 8);
					// A settings record is 16 bytes: seven 0xAA bytes, a type byte at +7, a 4-byte
					// value at +8, then four 0xBB bytes. Its format change applies to the records
					// that follow it in this sector.
					pos += 16;
					((Buffer) bb).position(pos);
					continue;
				}

				// Which fields a record holds depends on the bits of format, checked in a fixed
				// order. Every byte of every present field is XORed into cs.
				long time = 0L;
				double latitude = 0.0;
				double longitude = 0.0;
				int cs = 0;
				// Bit 0x1 is a 4-byte unsigned time, widened into a long.
				if ((format & 0x1) != 0) {
					if (bb.remaining() < 4)
						throw new GpsException("Bad data block");
					for (int k = 0; k < 4; k++, pos++)
						cs ^= bb.get(pos);
					time = bb.getInt();
					if (time < 0L)
						time += 4294967296L;
				}
				int validity = 0;
				// Bit 0x2 is a 2-byte validity word; bit 0 of it decides below whether the record
				// is kept.
				if ((format & 0x2) != 0) {
					if (bb.remaining() < 2)
						throw new GpsException("Bad data block");
					for (int k = 0; k < 2; k++, pos++)
						cs ^= bb.get(pos);
					validity = bb.getShort();
					if (validity < 0)
						validity += 0x10000;
				}
				// Compact records store latitude and longitude as 4-byte floats, others as 8-byte
				// doubles.
				if ((format & 0x4) != 0) {
					if (compact) {
						if (bb.remaining() < 4)
							throw new GpsException("Bad data block");
						for (int k = 0; k < 4; k++, pos++)
							cs ^= bb.get(pos);
						latitude = bb.getFloat();
					} else {
						if (bb.remaining() < 8)
							throw new GpsException("Bad data block");
						for (int k = 0; k < 8; k++, pos++)
							cs ^= bb.get(pos);
						latitude = bb.getDouble();
					}
				}
				if ((format & 0x8) != 0) {
					int remaining = bb.remaining();
					if (compact) {
						if (remaining < 4)
							throw new GpsException("Bad data block");
						for (int k = 0; k < 4; k++, pos++)
							cs ^= bb.get(pos);
						longitude = bb.getFloat();
					} else {
						if (remaining < 8)
							throw new GpsException("Bad data block");
						for (int k = 0; k < 8; k++, pos++)
							cs ^= bb.get(pos);
						longitude = bb.getDouble();
					}
				}
				float height;
				if ((format & 0x10) != 0) {
					int remaining = bb.remaining();
					if (compact) {
						// Upper three bytes of a float
						if (remaining < 3)
							throw new GpsException("Bad data block");
						for (int k = 0; k < 3; k++)
							cs ^= bb.get(pos + k);
						// Only absolute reads are used here, so pos and the buffer position are
						// advanced by hand just after.
						height = Float.intBitsToFloat(ParseUtil.toUnsignedInt32(bb.get(pos + 2), bb.get(pos + 1),
								bb.get(pos), (byte) 0));
						pos += 3;
						((Buffer) bb).position(pos);
					} else {
						if (remaining < 4)
							throw new GpsException("Bad data block");
						for (int k = 0; k < 4; k++, pos++)
							cs ^= bb.get(pos);
						height = bb.getFloat();
					}
				} else {
					height = 0.0F;
				}
				// Skip the fields that are not used
				if ((format & 0x20) != 0) {
					// Fields 0x20 to 0x1000 are skipped, taking 4, 4, 2, 4, 2, 2, 2 and 2 bytes in
					// bit order, but still go into cs, so a missed byte shows up as a checksum
					// error.
					if (bb.remaining() < 4)
						throw new GpsException("Bad data block");
					for (int k = 0; k < 4; k++)
						cs ^= bb.get();
					pos += 4;
				}
				if ((format & 0x40) != 0) {
					if (bb.remaining() < 4)
						throw new GpsException("Bad data block");
					for (int k = 0; k < 4; k++)
						cs ^= bb.get();
					pos += 4;
				}
				if ((format & 0x80) != 0) {
					if (bb.remaining() < 2)
						throw new GpsException("Bad data block");
					for (int k = 0; k < 2; k++)
						cs ^= bb.get();
					pos += 2;
				}
				if ((format & 0x100) != 0) {
					if (bb.remaining() < 4)
						throw new GpsException("Bad data block");
					for (int k = 0; k < 4; k++)
						cs ^= bb.get();
					pos += 4;
				}
				if ((format & 0x200) != 0) {
					if (bb.remaining() < 2)
						throw new GpsException("Bad data block");
					for (int k = 0; k < 2; k++)
						cs ^= bb.get();
					pos += 2;
				}
				if ((format & 0x400) != 0) {
					if (bb.remaining() < 2)
						throw new GpsException("Bad data block");
					for (int k = 0; k < 2; k++)
						cs ^= bb.get();
					pos += 2;
				}
				if ((format & 0x800) != 0) {
					if (bb.remaining() < 2)
						throw new GpsException("Bad data block");
					for (int k = 0; k < 2; k++)
						cs ^= bb.get();
					pos += 2;
				}
				if ((format & 0x1000) != 0) {
					if (bb.remaining() < 2)
						throw new GpsException("Bad data block");
					for (int k = 0; k < 2; k++)
						cs ^= bb.get();
					pos += 2;
				}
				if ((format & 0x2000) != 0) {
					// Satellite entries
					if (bb.remaining() < 4)
						throw new GpsException("Bad data block");
					// The satellite count comes from bytes 2 to 3 of the first entry, read
					// unsigned and capped at 32. Each entry is 4 bytes, or 6 with 0x4000, plus 2
					// for each of 0x8000 and 0x10000. For example 0x4000|0x8000 with 5 satellites
					// takes 5 × 8 = 40 bytes. A count of zero still uses one 4-byte entry, because
					// of the do-while.
					int satCount = bb.getShort(pos + 2);
					if (satCount < 0)
						satCount += 0x10000;
					if (satCount > 32)
						satCount = 32;
					int satSize;
					if (satCount != 0) {
						if ((format & 0x4000) != 0)
							satSize = 6;
						else
							satSize = 4;
						if ((format & 0x8000) != 0)
							satSize += 2;
						if ((format & 0x10000) != 0)
							satSize += 2;
					} else {
						satSize = 4;
					}
					do {
						if (bb.remaining() < satSize)
							throw new GpsException("Bad data block");
						for (int k = 0; k < satSize; k++)
							cs ^= bb.get();
						pos += satSize;
						if (satCount != 0)
							satCount--;
					} while (satCount != 0);
				}
				if ((format & 0x20000) != 0) {
					if (bb.remaining() < 2)
						throw new GpsException("Bad data block");
					for (int k = 0; k < 2; k++)
						cs ^= bb.get();
					pos += 2;
				}
				if ((format & 0x40000) != 0) {
					if (bb.remaining() < 2)
						throw new GpsException("Bad data block");
					for (int k = 0; k < 2; k++)
						cs ^= bb.get();
					pos += 2;
				}
				if ((format & 0x80000) != 0) {
					if (bb.remaining() < 8)
						throw new GpsException("Bad data block");
					for (int k = 0; k < 8; k++)
						cs ^= bb.get();
					pos += 8;
				}
				// Record ends with '*' (not in compact format) and the checksum
				if (bb.remaining() < 2)
					throw new GpsException("Bad data block");
				// Non-compact records put '*' before the checksum byte, while compact records have
				// only the checksum byte. The check for 2 remaining bytes covers both.
				if (!compact) {
					if (bb.get() != '*')
						throw new GpsException("Bad data block");
					pos++;
				}
				// The XOR of all field bytes with the stored checksum byte must be zero in its low
				// 8 bits.
				if (((cs ^ bb.get()) & 0xFF) != 0)
					throw new GpsException("Bad data block");
				pos++;
				// Records with validity bit 0 set are dropped; when the format has no validity
				// field, validity stays 0 and the record is kept.
				if ((validity & 1) == 0) {
					Fix point = new Fix();
					// Adds a fixed offset to the device seconds, then converts to milliseconds.
					point.timestamp = (time + 619315200L) * 1000L;
					// Degrees to radians
					point.latitude = 0.01745329251994 * latitude;
					point.longitude = 0.01745329251994 * longitude;
					// Altitude is truncated toward zero to whole units.
					point.altitude = (int) height;
					point.pressure = 0;
					track.markers.add(point);
				}
				// Stops after the header's record count; with 0xFFFF the loop runs until erased
				// space or the sector end.
				if (recordCount != 0xFFFF && --recordCount == 0)
					break;
			}
	    }

		// An empty result throws, so later steps and the display never get an empty track.
		if (track.markers.size() == 0)
			throw new GpsException("Missing tracklog data");
		// computeStats works on the decoded markers before the route search below.
		track.taskStatus = computeStats(track.markers);
		track.taskStatus.valid = true;
		track.taskStatus.sourceType = 5;

		publishProgress(statusKey, "Calculating statistics");
		track.statistics = RouteFinder.findBestRoute(track.markers, loopFlightGap, faiGreatestDistance);

		pause(500);

		if (calculateTriangles) {
			publishProgress(statusKey, "Calculating best triangles");
			track.statistics.bestTriangles
				= RouteFinder.findBestPolygon(track.markers, loopFlightGap);
			pause(500);
		}
	}
	
	/**
	 * Only devices matched by UsbGpsChips.isMtkPentagram are checked and configured. It checks the
	 * device and interface classes, calls selectEndpoints(0), requires both bulk endpoints with
	 * non-zero packet sizes, then sends CDC line coding and control-line state to interface 1.
	 * Other devices just get the pause.
	 */
	private void setupUsb() throws GpsException {
		if (UsbGpsChips.isMtkPentagram(vendorId, productId)) {
			if (deviceClass != UsbConstants.USB_CLASS_COMM) {
				throw new GpsException("USB device: Wrong device class");
			}
			if (interface1 == null) {
				throw new GpsException("USB device: Missing interface1");
			}
			if (interface0.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) {
				throw new GpsException(
					"USB device: Wrong interface0 class");
			}
			if (interface0.getInterfaceProtocol() != 0) {
				throw new GpsException(
					"USB device: Wrong interface0 protocol");
			}
			
			selectEndpoints(0);
			
			if (bulkOutEndpoint == null || bulkOutPacketSize == 0) {
				throw new GpsException("USB device: Bulk out error");
			}
			
			if (bulkInEndpoint == null || bulkInPacketSize == 0) {
				throw new GpsException("USB device: Bulk in error");
			}
			
			// Line coding: 115200 baud, 8 data bits
			final byte[] settings = {
				0, (byte)0xC2, 0x01, 0x00,
				0x01, 0x00, 0x08
			};

			// The request type is a class request to an interface recipient in the host-to-device
			// direction; a negative return from controlTransfer means failure.
			int ret = connection.controlTransfer(
							UsbConstants.USB_TYPE_CLASS +
							0x01,
				0x20,    // SET_LINE_CODING
				0x0000,  // unused
				0x01,  // Interface ID
				settings, settings.length, 1000);

			if (ret < 0) {
				throw new GpsException(
					"USB device: CDC line control error");
			}
			
			ret = connection.controlTransfer(
						   UsbConstants.USB_TYPE_CLASS +
						   0x01,
				0x22,    // SET_CONTROL_LINE_STATE
				0x0003,  // DTR and RTS
				0x01,  // Interface ID
				null, 0, 1000);

			if (ret < 0) {
				throw new GpsException(
					"USB device: CDC line state error");
			}
		}
		
		// Short delay before first command
		pause(500);
	}
	
	/**
	 * Each char is cut to its low 8 bits, which is enough for the ASCII command strings used here.
	 */
	private byte[] toBytes(String b) {
		byte[] s = new byte[b.length()];
		for (int i = 0; i < b.length(); i++)
			s[i] = (byte) b.charAt(i);
		return s;
	}
	
	/**
	 * Modes other than 0 and 5 stop at once. rxBuffer is allocated after setupUsb because
	 * bulkInPacketSize is known only then. Resources are released on normal completion and after a
	 * GpsException, whose text becomes the final status. The return value is always 0.
	 */
	@Override
	protected Integer doInBackground(Integer... arg0) {
		if (mode != 0 && mode != 5) {
    		publishProgress(statusKey, "Unsupported operation");
    		return 0;
    	}
    	
    	try {
			if (openDevice()) {
            	setupUsb();
        	    rxBuffer = new byte[bulkInPacketSize];
        	    
            	readProductData();
            	
            	if (mode == 0) {
            		if (super.mode == 2) {
            			downloadLog();
                	} else {
                		publishProgress(statusKey, "Unsupported operation");
                	}
            	} else {
            		eraseLogs();
            	}

                releaseResources();
		    }
    	} catch (GpsException ge) {
    	    releaseResources();
    	    publishProgress(statusKey, ge.formatMessage());
    	}

    	return 0;
	}
	
    /**
     * Runs after doInBackground. A track is shown only in mode 0 without cancellation; the
     * super.mode value decides between the plain view and the two login variants, and every other
     * case clears the task.
     */
    @Override
	protected void onPostExecute(Integer result) {
    	finished = true;
		final GpsDump v = gpsDump;
	    if (v != null) {
	    	if (mode == 0 && !cancelled) {
	    		if (super.mode == 2) {
	    			v.showTrackLog(track, null);
	    		} else if (super.mode == 3) {
		    		if (outputName != null)
			    		v.showTrackLogWithLogin(track, outputName, 3);
		    		else
		    			v.onClearTask();
	    		} else if (super.mode == 4) {
		    		if (outputName != null)
			    		v.showTrackLogWithLogin(track, outputName, 2);
		    		else
		    			v.onClearTask();
	    		} else {
	    			v.onClearTask();
	    		}
			} else {
				v.onClearTask();
			}
		}
	    releaseResources();
	   	finishTask();
    }

    /**
     * Every publishProgress call here passes a key/message pair, which is forwarded with taskId.
     */
    @Override
    protected void onProgressUpdate(String...values) {
    	// Update the progress bar
    	final String uid = values[0];
		final String msg = values[1];
    	final GpsDump v = gpsDump;
	    if (v != null)
	    	v.dispatchMessage(taskId, uid, msg);
    }

    /**
     * Sets cancelled as well as finished, so a later attachActivity clears the task instead of
     * showing a partial track.
     */
    @Override
    protected void onCancelled() {
    	finished = true;
    	cancelled = true;
		final GpsDump v = gpsDump;
	    if (v != null)
	    	v.onCancelTask();
	    releaseResources();
	   	finishTask();
    }

    @Override
    protected void onPreExecute() {
    	gpsDump.onNoOp();
    }
    
    /**
     * Rebinds the task to a new activity. If the task already finished while detached, the outcome
     * is delivered now: the track for an uncancelled mode 0 run, otherwise a clear. Unlike
     * onPostExecute, it does not look at super.mode.
     */
    @Override
	public void attachActivity(Activity activity) {
		final GpsDump v = (GpsDump) activity;
		gpsDump = v;
	    if (finished && v != null) {
	    	if (mode == 0 && !cancelled) {
	    		v.showTrackLog(track, null);
			} else {
				v.onClearTask();
			}
		    releaseResources();
		   	finishTask();
	    }
	}
	

}
