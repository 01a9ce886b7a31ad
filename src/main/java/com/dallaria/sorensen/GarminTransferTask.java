/*
 * Moves tracklogs and waypoints between the app and a Garmin GPS. It can talk native Garmin USB
 * packets, or a byte-stuffed serial framing carried over a USB serial chip or Bluetooth.
 * doInBackground picks the transport and reads the product data first, because that step fills the
 * protocol fields that every later parse and build step switches on. Packets from both transports
 * reach the parsers in one layout: a 12-byte header with a word at bytes 0-3, the packet id at
 * bytes 4-7 and the data size at bytes 8-11, then the data. Received track points go into tracks,
 * are named per segment for the user's choice, and the chosen segments are merged into tracklog
 * with statistics. Results reach the activity on the main thread through onPostExecute or
 * attachActivity.
 */
package com.dallaria.sorensen;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The task runs in two places. doInBackground runs on the worker thread and fills tracks, tracklog
 * or receivedWaypoints. onPostExecute, attachActivity and onProgressUpdate run on the main thread
 * and hand those results or messages to the GpsDump activity.
 */
class GarminTransferTask extends ProgressTask
{
	private final int          reservedA = 0;
	private final int          reservedB = 0;
	private final int          reservedC = 0;
	private final int          reservedD = 0;
	
	/**
	 * 0 downloads the tracklog, 1 downloads waypoints and 2 uploads waypoints. doInBackground
	 * rejects any other value before touching the device.
	 */
	private final int          operation;
	/**
	 * Supplied by the caller and read only for operation 2. Only entries whose isSelected is set
	 * are counted and sent.
	 */
	private final TransferState   waypointsToSend;
	/**
	 * Exists only for operation 1. It stays null otherwise, so the waypoint read methods must not
	 * run for other operations.
	 */
	private final TransferState   receivedWaypoints;
	/**
	 * Exists only for operation 0. Its markers are filled by appendTrackSegment from the segments
	 * the user selects.
	 */
	private final TrackLog       tracklog;
	/**
	 * Set by readProductInfo or requestProductInfo. The same object is then attached as deviceInfo
	 * to the tracklog or waypoint result.
	 */
	private DeviceInfo  product;
	/**
	 * Holds every received track point in the device's order. A nonzero satelliteCount marks the
	 * first point of a segment, and the first point received is always forced to 1.
	 */
	private ArrayList<Fix> tracks;
	
	/**
	 * A value of 0 means not yet known. These four are filled by parseProtocolArray or
	 * selectProtocols, and the check methods reject 0, so the product data step must precede any
	 * transfer.
	 */
	private int waypointProtocol = 0;
	private int waypointDataProtocol = 0;
	private int tracklogProtocol = 0;
	private int tracklogDataProtocol = 0;

	private final int          reservedE = 0;
	
	GarminTransferTask(Activity parent, String host, int jobId, UsbDevice dev, TransferState sendList) 
	{
		super(parent, host, dev);
		operation = jobId;
		waypointsToSend = sendList;
		tracklog = (operation == 0) ? new TrackLog() : null;
		receivedWaypoints = (operation == 1) ? new TransferState() : null;
		deviceName = "GPS Garmin";
	}
	
	// Used when the device does not send a protocol array
	private void selectProtocols(int product_id, int version)  throws GpsErrors.GpsException
	{
		// Maps a product id (and, for some ids, the firmware version) to a waypoint format pair.
		// The groups that return early leave tracklogProtocol at 0, so checkTracklogProtocol later
		// refuses a tracklog download for them. The groups that break fall through to the
		// A300/D300 assignment below.
		switch (product_id)
		{
			case 7:
			case 14: waypointProtocol = 100;
				waypointDataProtocol = 100;			// a100, d100
				return;								// tracklog protocol is left unset
			case 15: waypointProtocol = 100;
				waypointDataProtocol = 151;			// a100, d151
				return;
			case 20:
			case 33:
			case 34:
			case 52:
			case 64:
			case 98: waypointProtocol = 100;
				waypointDataProtocol = 150;			// a100, d150
				return;
				
			case 13:
			case 18:
			case 23:
			case 24:
			case 25:
			case 31:
			case 35:
			case 41:
			case 42:
			case 47:
			case 55:
			case 56:
			case 59:
			case 61:
			case 62:
			case 74: waypointProtocol = 100;
				waypointDataProtocol = 100;			// a100, d100
				break;
				
			case 29: waypointProtocol = 100;
				// Versions are in hundredths: version 350 selects d101, and 400 or above selects
				// d102.
				waypointDataProtocol = (version < 400) ? 101 : 102;		// a100, d101 : d102
				break; 
			case 44: waypointProtocol = 100;
				waypointDataProtocol = 101;			// a100, d101
				break;
				
			case 39: waypointProtocol = 100;
				waypointDataProtocol = 151;			// a100, d151
				break;
				
			case 49:
			case 76:
			case 88: waypointProtocol = 100;
				waypointDataProtocol = 102;			// a100, d102
				break;
				
			case 72: waypointProtocol = 100;
				waypointDataProtocol = 104;			// a100, d104
				break;
				
			case 73:
			case 87:
			case 95:
			case 96:
			case 97:
			case 100:
			case 105:
			case 106: waypointProtocol = 100;
				waypointDataProtocol = 103;			// a100, d103
				break;
				
			case 77: waypointProtocol = 100;
				// The threshold 301 is in hundredths, so firmware 3.00 gives d100 and 3.01 gives
				// d103.
				waypointDataProtocol = (version < 301) ? 100 : 103;				// a100, d100 : d103
				break; 
				
			case 22:
			case 36:
			case 45:
			case 50:
			case 53:
			case 112: waypointProtocol = 100;
				waypointDataProtocol = 152;			// a100, d152
				break;
				
			case 48: waypointProtocol = 100;
				waypointDataProtocol = 154;			// a100, d154
				break;
				
			case 71: waypointProtocol = 100;
				waypointDataProtocol = 155;			// a100, d155
				break;
				
			// An unlisted product id fails the read instead of guessing a format.
			default: throw new GpsErrors.GpsException("Unknown product");
		}
		// Reached only from the cases that break, never from the early returns above.
		tracklogProtocol = 300;		// a300
		tracklogDataProtocol = 300;	// d300
	}
	
	private void startSession()  throws GpsErrors.GpsException
	{
		byte[] packet;
		
		// All three endpoints must exist with a nonzero size. The session reply is read from the
		// interrupt endpoint, and later replies move to bulk-in.
		selectEndpoints(0);
		if (bulkOutEndpoint == null || bulkOutPacketSize == 0)
  			throw new GpsErrors.GpsException("USB device: Garmin Bulk out error");
		if (bulkInEndpoint == null || bulkInPacketSize == 0)
  			throw new GpsErrors.GpsException("USB device: Garmin Bulk in error");
		if (interruptEndpoint == null || interruptSize == 0)
  			throw new GpsErrors.GpsException("USB device: Garmin Interrupt in error");
	    
	    if (debugLog != null)
	    	debugLog.writeString("Send start session command\r\n");
		// Sends a header-only packet with word 0 and id 5, then waits up to 1000 ms for the reply
		// on the interrupt endpoint (iface 0).
		writeBytes(buildCommandPacket(0, 5));
		packet = readPacket(0, 1000);
		// The bytes are passed highest index first, matching the low-byte-first order the build
		// methods write. Here packet_id holds bytes 0-3 (the layer word in buildCommandPacket),
		// packet_len holds bytes 4-7 (the packet id) and data holds bytes 8-11 (the data size).
		int packet_id = ParseUtil.readInt32(packet[3], packet[2], packet[1], packet[0]);
		int packet_len = ParseUtil.readInt32(packet[7], packet[6], packet[5], packet[4]);
		int data = ParseUtil.readInt32(packet[11], packet[10], packet[9], packet[8]);
		if (debugLog != null)
	    	debugLog.writeString(String.format(Locale.US, "Got packet %d, %d, %d\r\n", packet_id, packet_len, data));
		// The session is accepted only when bytes 0-3 are 0 and bytes 4-7 are 6. Anything else
		// stops the task before the product request is sent.
		if (packet_id != 0 || packet_len != 6)
			throw new GpsErrors.GpsException("Session init error");
	}
	
	/**
	 * Serial upload. The records count, each waypoint and the closing packet must each be
	 * acknowledged before the next one is sent.
	 */
	private void writeWaypoints() throws GpsErrors.GpsException
	{
		checkWaypointProtocol();
	    // The selected entries are counted first because the count packet has to go out before any
	    // waypoint data.
	    int active_count = 0;
	    for (int i = 0; i < waypointsToSend.entries.size(); i++)
	    {
	    	Waypoint entry = waypointsToSend.entries.get(i);
	    	if (entry.isSelected)
	    		active_count++;
	    }
		if (active_count == 0)
			throw new GpsErrors.GpsException("No active waypoints");
		// The count is sent as a little-endian 16-bit value, so only its low 16 bits reach the
		// device.
		byte[] request = new byte[2];
		request[0] = (byte)active_count;
		request[1] = (byte)(active_count >> 8);
		// Sends packet 27, which sendCommand names RECORDS, with the 2-byte count as its data.
		sendCommand(27, request);
		byte[] response = readResponse();
		if (response == null)
			throw new GpsErrors.GpsException("Write waypoints: Timeout (1)");
		// readResponse puts the packet id in bytes 4-7 and the data length in bytes 8-11. An
		// acknowledgement must therefore be id 6 (ACK) carrying 2 data bytes.
		int ack_type = ParseUtil.readInt32(response[7], response[6], response[5], response[4]);
		int ack_data = ParseUtil.readInt32(response[11], response[10], response[9], response[8]);
		if (ack_type != 6 || ack_data != 2)
			throw new GpsErrors.GpsException(String.format(Locale.US, "Write waypoints: Bad ack packet (%d)", ack_type));
		int done = 0;
		for (int i = 0; i < waypointsToSend.entries.size(); i++)
		{
			Waypoint entry = waypointsToSend.entries.get(i);
			if (entry.isSelected)
			{
			    if (debugLog != null)
			    	debugLog.writeString("Sending waypoint data packet\r\n");
				// With false, only the data part is built, and sendCommand adds the serial framing
				// around it. Id 35 is the same packet id that readWaypoints parses as a waypoint.
				byte[] packet = buildWaypointPacket(entry, false);
				sendCommand(35, packet);
				response = readResponse();
				if (response == null)
					throw new GpsErrors.GpsException("Write waypoints: Timeout (2)");
				ack_type = ParseUtil.readInt32(response[7], response[6], response[5], response[4]);
				ack_data = ParseUtil.readInt32(response[11], response[10], response[9], response[8]);
				if (ack_type != 6 || ack_data != 2)
					throw new GpsErrors.GpsException(String.format(Locale.US, "Write waypoints: Bad ack packet (%d)", ack_type));
				done++;
			}
		}
		// Packet 12 (XFER_COMPLETE) is sent with an empty array, so sendCommand writes a length
		// byte of 0.
		sendCommand(12, new byte[0]);
		response = readResponse();
		if (response == null)
			throw new GpsErrors.GpsException("Write waypoints: Timeout (3)");
		ack_type = ParseUtil.readInt32(response[7], response[6], response[5], response[4]);
		ack_data = ParseUtil.readInt32(response[11], response[10], response[9], response[8]);
		if (ack_type != 6 || ack_data != 2)
			throw new GpsErrors.GpsException(String.format(Locale.US, "Write waypoints: Bad ack packet (%d)", ack_type));
		publishProgress(statusKey, String.format(Locale.US, "%d waypoint(s) sent", done));
	}
	
	/**
	 * USB upload. It reads no replies at all: it writes the count packet, every selected waypoint
	 * with its own header, and a transfer complete packet carrying 7. The 7 is the same transfer
	 * number that receiveWaypoints requests.
	 */
	private void writeWaypointsAlt() throws GpsErrors.GpsException
	{
		checkWaypointProtocol();
	    int active_count = 0;
	    for (int i = 0; i < waypointsToSend.entries.size(); i++)
	    {
	    	Waypoint entry = waypointsToSend.entries.get(i);
	    	if (entry.isSelected)
	    		active_count++;
	    }
		if (active_count == 0)
			throw new GpsErrors.GpsException("No active waypoints");
		writeBytes(buildWaypointCountCommand(active_count));
		int sent = 0;
		for (int i = 0; i < waypointsToSend.entries.size(); i++)
		{
			Waypoint entry = waypointsToSend.entries.get(i);
			if (entry.isSelected)
			{
				writeBytes(buildWaypointPacket(entry, true));
				sent++;
			}
		}
		writeBytes(buildEndTransferCommand(7));
		publishProgress(statusKey, String.format(Locale.US, "%d waypoint(s) sent", sent));
	}
	
	/**
	 * Expects the normalized layout that both readResponse and readPacket produce: data starts at
	 * index 12 and its size is at bytes 8-11. Latitude, longitude and time sit at data offsets 0,
	 * 4 and 8 for every track format.
	 */
	private Fix parseTrackPoint(byte[] data) throws GpsErrors.GpsException
	{
		int packet_len = ParseUtil.readInt32(data[11], data[10], data[9], data[8]);
		// Ensures the declared size fits inside the array. The 12-byte minimum covers latitude,
		// longitude and time.
		if ( packet_len < 12 || packet_len > data.length - 12)
			throw new GpsErrors.GpsException("Bad track data packet length");
		int lat = ParseUtil.readInt32(data[15], data[14], data[13], data[12]);
		int lon = ParseUtil.readInt32(data[19], data[18], data[17], data[16]);
		// The time is read unsigned, so values above 2^31 stay positive.
		long timestamp = ParseUtil.readUnsignedInt32(data[23], data[22], data[21], data[20]);
		int elevation = 0;
		byte sats = 0;
		// Each format checks its own minimum size before reading its extra fields. D303 and D304
		// carry no flag byte, so satelliteCount stays 0 and only the forced first point starts a
		// segment.
		if (tracklogDataProtocol == 300)
		{
			if (packet_len < 13)
				throw new GpsErrors.GpsException(String.format(Locale.US, "Bad track packet length (%d/%d)", tracklogDataProtocol, packet_len));
			// Whatever this byte holds ends up in satelliteCount. processTracklog and
			// buildTrackNames treat any nonzero value as the start of a new segment.
			sats = data[24];
		}
		else if (tracklogDataProtocol == 301)
		{
			if (packet_len < 21)
				throw new GpsErrors.GpsException(String.format(Locale.US, "Bad track packet length (%d/%d)", tracklogDataProtocol, packet_len));
			// The elevation is a little-endian float at data offset 12, rounded by adding 0.5
			// before the int cast; for example, 123.6 becomes 124.
			elevation = (int)(Float.intBitsToFloat(ParseUtil.readInt32(data[27], data[26], data[25], data[24])) + 0.5);
			sats = data[32];
		}
		else if (tracklogDataProtocol == 302)
		{
			if (packet_len < 25)
				throw new GpsErrors.GpsException(String.format(Locale.US, "Bad track packet length (%d/%d)", tracklogDataProtocol, packet_len));
			elevation = (int)(Float.intBitsToFloat(ParseUtil.readInt32(data[27], data[26], data[25], data[24])) + 0.5);
			sats = data[36];
		}
		else if (tracklogDataProtocol == 303)
		{
			if (packet_len < 17)
				throw new GpsErrors.GpsException(String.format(Locale.US, "Bad track packet length (%d/%d)", tracklogDataProtocol, packet_len));
			elevation = (int)(Float.intBitsToFloat(ParseUtil.readInt32(data[27], data[26], data[25], data[24])) + 0.5);
		}
		else if (tracklogDataProtocol == 304)
		{
			if (packet_len < 23)
				throw new GpsErrors.GpsException(String.format(Locale.US, "Bad track packet length (%d/%d)", tracklogDataProtocol, packet_len));
			elevation = (int)(Float.intBitsToFloat(ParseUtil.readInt32(data[27], data[26], data[25], data[24])) + 0.5);
		}
		else
			throw new GpsErrors.GpsException(String.format(Locale.US, "Unsupported tracklog protocol (%d)", tracklogDataProtocol));
		// The values 0xFFFFFFFF and 0x7FFFFFFF mean no time. They become 0, which after the epoch
		// shift gives 631065600000 ms, not 0 ms.
		if (timestamp == 4294967295L || timestamp == 2147483647)
			timestamp = 0;
		// Converts the 32-bit angle to radians: a raw value of 2^30 gives pi/2, that is a quarter
		// turn.
		final double scale = 1.462918079e-09;		// pi/2^31
		Fix parsedFix = new Fix();
		parsedFix.latitude = lat*scale;
		parsedFix.longitude = lon*scale;
		parsedFix.altitude = elevation;
		parsedFix.timestamp = (timestamp + 631065600) * 1000;	// 31/Dec/1989 -> 01/Jan/1970
		parsedFix.satelliteCount = sats;
		return parsedFix;
	}
	
	/**
	 * Offsets here are relative to the data, which starts after the 12-byte header. A positive
	 * elev_offset means a float and a negative one a 16-bit integer at the absolute offset. A
	 * negative name_offset means a zero-terminated name starting at its absolute value, followed
	 * by the description.
	 */
	private Waypoint parseWaypoint(byte[] data) throws GpsErrors.GpsException
	{
		int lat_lon_offset = 0;
		int elev_offset = 0;		// negative value = 16 bit integer, positive value = float
		int name_offset = 0;		// negative value = variable length text
		int desc_offset = 0;
		boolean isActive = false;
		int packet_len = ParseUtil.readInt32(data[11], data[10], data[9], data[8]);
		if ( packet_len < 12 || packet_len > data.length - 12)
			throw new GpsErrors.GpsException("Bad waypoint data packet length");
		// Sets the layout and minimum size for each format. isActive compares the display word
		// with 0x4000 at data offsets 62, 4 or 124, the same offsets where buildWaypointPacket
		// writes it.
		switch (waypointDataProtocol)
		{
			case 100:
				lat_lon_offset = 6;
				desc_offset = 18;
				if (packet_len < 58)
					throw new GpsErrors.GpsException(String.format(Locale.US, "Bad waypoint packet length (%d/%d)", waypointDataProtocol, packet_len));
				break;
			case 101:
				lat_lon_offset = 6;
				desc_offset = 18;
				if (packet_len < 63)
					throw new GpsErrors.GpsException(String.format(Locale.US, "Bad waypoint packet length (%d/%d)", waypointDataProtocol, packet_len));
				break;
			case 102:
				desc_offset = 18;
				lat_lon_offset = 6;
				if (packet_len < 64)
					throw new GpsErrors.GpsException(String.format(Locale.US, "Bad waypoint packet length (%d/%d)", waypointDataProtocol, packet_len));
				isActive = (ParseUtil.toUnsignedShort(data[75], data[74]) == 16384);		// 0x4000 = active
				break;
			case 103:
				desc_offset = 18;
				lat_lon_offset = 6;
				if (packet_len < 60)
					throw new GpsErrors.GpsException(String.format(Locale.US, "Bad waypoint packet length (%d/%d)", waypointDataProtocol, packet_len));
				break;
			case 104:
				desc_offset = 18;
				lat_lon_offset = 6;
				if (packet_len < 65)
					throw new GpsErrors.GpsException(String.format(Locale.US, "Bad waypoint packet length (%d/%d)", waypointDataProtocol, packet_len));
				isActive = (ParseUtil.toUnsignedShort(data[75], data[74]) == 16384);		// 0x4000 = active
				break;
			case 107:
				desc_offset = 18;
				lat_lon_offset = 6;
				if (packet_len < 65)
					throw new GpsErrors.GpsException(String.format(Locale.US, "Bad waypoint packet length (%d/%d)", waypointDataProtocol, packet_len));
				break;
			case 108:
				name_offset = -48;
				elev_offset = 32;
				lat_lon_offset = 24;
				if (packet_len < 48)
					throw new GpsErrors.GpsException(String.format(Locale.US, "Bad waypoint packet length (%d/%d)", waypointDataProtocol, packet_len));
				isActive = (ParseUtil.toUnsignedShort(data[17], data[16]) == 16384);		// 0x4000 = active
				break;
			case 109:
				name_offset = -52;
				elev_offset = 32;
				lat_lon_offset = 24;
				if (packet_len < 52)
					throw new GpsErrors.GpsException(String.format(Locale.US, "Bad waypoint packet length (%d/%d)", waypointDataProtocol, packet_len));
				isActive = (ParseUtil.toUnsignedShort(data[17], data[16]) == 16384);		// 0x4000 = active
				break;
			case 110:
				name_offset = -62;
				elev_offset = 32;
				lat_lon_offset = 24;
				if (packet_len < 62)
					throw new GpsErrors.GpsException(String.format(Locale.US, "Bad waypoint packet length (%d/%d)", waypointDataProtocol, packet_len));
				isActive = (ParseUtil.toUnsignedShort(data[17], data[16]) == 16384);		// 0x4000 = active
				break;
			case 150:
				desc_offset = 75;
				elev_offset = -17;
				lat_lon_offset = 9;
				if (packet_len < 115)
					throw new GpsErrors.GpsException(String.format(Locale.US, "Bad waypoint packet length (%d/%d)", waypointDataProtocol, packet_len));
				break;
			case 151:
			case 152:
				desc_offset = 18;
				elev_offset = -118;
				lat_lon_offset = 6;
				if (packet_len < 124)
					throw new GpsErrors.GpsException(String.format(Locale.US, "Bad waypoint packet length (%d/%d)", waypointDataProtocol, packet_len));
				break;
			case 154:
				desc_offset = 18;
				elev_offset = -118;
				lat_lon_offset = 6;
				if (packet_len < 126)
					throw new GpsErrors.GpsException(String.format(Locale.US, "Bad waypoint packet length (%d/%d)", waypointDataProtocol, packet_len));
				isActive = (ParseUtil.toUnsignedShort(data[137], data[136]) == 16384);		// 0x4000 = active
				break;
			case 155:
				desc_offset = 18;
				elev_offset = -118;
				lat_lon_offset = 6;
				if (packet_len < 127)
					throw new GpsErrors.GpsException(String.format(Locale.US, "Bad waypoint packet length (%d/%d)", waypointDataProtocol, packet_len));
				isActive = (ParseUtil.toUnsignedShort(data[137], data[136]) == 16384);		// 0x4000 = active
				break;
			default:
				throw new GpsErrors.GpsException(String.format(Locale.US, "Unsupported tracklog data protocol (%d)", waypointDataProtocol));
		}
		Waypoint parsedEntry = new Waypoint();
		StringBuilder name = new StringBuilder();
		StringBuilder description = new StringBuilder();
		// Example for d108: the name starts at data offset 48, which is array index 60. Bytes are
		// read up to the first zero, then the description up to the next zero or packet_len. A
		// name with no terminator leaves the description empty.
		if (name_offset < 0)		// variable length text input
		{
			name_offset = -name_offset;
			for (int i = name_offset; i < packet_len; i++)
			{
				if (data[12 + i] == 0)
				{
					// the description follows the terminating 0 of the name
					for (int j = i + 1; j < packet_len; j++)
					{
						if (data[12 + j] == 0)
							break;				// end of description
						// The signed byte range -128..127 is shifted to the table indexes 0..255.
						description.append(CharTable.chars[data[12 + j] + 128]);
					}
					break;
				}
				name.append(CharTable.chars[data[12 + i] + 128]);
			}
		}
		else			// fixed length input
		{
			// Fixed formats use 6 name bytes at name_offset, which is 0 for every fixed format
			// here, and 40 description bytes at desc_offset. The trim below removes the space
			// padding that buildWaypointPacket writes.
			for (int i = 0; i < 6; i++)
				name.append(CharTable.chars[data[12 + name_offset + i] + 128]);
			for (int i = 0; i < 40; i++)
				description.append(CharTable.chars[data[12 + desc_offset + i] + 128]);
		}
		parsedEntry.name = name.toString().trim();
		parsedEntry.description = description.toString().trim();
		// Moves the data-relative offset past the 12-byte header into an array index.
		lat_lon_offset += 12;
		int lat = ParseUtil.readInt32(data[lat_lon_offset + 3], data[lat_lon_offset + 2], data[lat_lon_offset + 1], data[lat_lon_offset]);
		int lon = ParseUtil.readInt32(data[lat_lon_offset + 7], data[lat_lon_offset + 6], data[lat_lon_offset + 5], data[lat_lon_offset + 4]);
		final double scale = 1.462918079e-09;		// pi/2^31
		parsedEntry.latitude = lat*scale;
		parsedEntry.longitude = lon*scale;
		if (elev_offset > 0)
		{
			elev_offset += 12;
			int elevation = (int)(Float.intBitsToFloat(ParseUtil.readInt32(data[elev_offset + 3], data[elev_offset + 2], data[elev_offset + 1], data[elev_offset])) + 0.5);
			parsedEntry.elevation = elevation;
		}
		else if (elev_offset < 0)
		{
			// Example for d151: 118 + 12 = 130, so the elevation is the little-endian 16-bit value
			// in bytes 130 and 131.
			elev_offset = -elev_offset;
			elev_offset += 12;
			int elevation = (int)ParseUtil.readInt16(data[elev_offset + 1], data[elev_offset]);
			parsedEntry.elevation = elevation;
		}
		parsedEntry.isActive = isActive;
		// Received waypoints start out selected, so sending the same list back would include every
		// one of them.
		parsedEntry.isSelected = true;
		return parsedEntry;
	}
	
	/**
	 * Only A300, A301 and A302 pass. A tracklogProtocol left at 0, as after an early return in
	 * selectProtocols, fails here before any tracklog request is sent.
	 */
	private void checkTracklogProtocol() throws GpsErrors.GpsException
	{
		if (tracklogProtocol != 300 && tracklogProtocol != 301 && tracklogProtocol != 302)
			throw new GpsErrors.GpsException(String.format(Locale.US, "Unsupported tracklog protocol (%d)", tracklogProtocol));
	}
	
	/**
	 * The accepted data formats are exactly the ones buildWaypointPacket lays out. For any other
	 * format its switch leaves the packet size at 0.
	 */
	private void checkWaypointProtocol() throws GpsErrors.GpsException
	{
		if (waypointProtocol != 100)
			throw new GpsErrors.GpsException(String.format(Locale.US, "Unsupported waypoint protocol (%d)", waypointProtocol));
		if (waypointDataProtocol != 100 && waypointDataProtocol != 101 && waypointDataProtocol != 102
				&& waypointDataProtocol != 103 && waypointDataProtocol != 104 && waypointDataProtocol != 107
				&& waypointDataProtocol != 108 && waypointDataProtocol != 109 && waypointDataProtocol != 110
				&& waypointDataProtocol != 150 && waypointDataProtocol != 151
				&& waypointDataProtocol != 152 && waypointDataProtocol != 154
				&& waypointDataProtocol != 155)
			throw new GpsErrors.GpsException(String.format(Locale.US, "Unsupported waypoint data protocol (%d)", waypointDataProtocol));
	}
	
	/**
	 * Reads 3-byte entries, each a tag character and a little-endian 16-bit number. For example,
	 * 'A',100,0,'D',108,0 sets waypointProtocol to 100 and waypointDataProtocol to 108.
	 */
	private void parseProtocolArray(byte data[]) throws GpsErrors.GpsException
	{
		int packet_len = ParseUtil.readInt32(data[11], data[10], data[9], data[8]);
		if (packet_len > data.length - 12)
			throw new GpsErrors.GpsException("Bad protocol array packet length");
		// The entry count is packet_len / 3 with the remainder dropped, so 1 or 2 leftover bytes
		// are ignored.
		int datalen = packet_len/3;
		int i = 0;
		int j = 12;
		while (i < datalen)
		{
			byte tag = data[j];
			int protocol = ParseUtil.toUnsignedShort(data[j + 2], data[j + 1]);
			i++;
			j += 3;
			// A 'D' entry never reaches this point, because the inner loop below consumes every
			// 'D' that follows a tag.
			if (tag != 'P' && tag != 'L' && tag != 'T' && tag != 'A')
				throw new GpsErrors.GpsException("Bad protocol tag character");
			// An A1xx tag sets the waypoint protocol and an A3xx tag sets the tracklog protocol.
			// P, L, T and other A numbers are accepted but change nothing.
			if (tag == 'A' && protocol >= 100 && protocol < 200)
				waypointProtocol = protocol;
			else if (tag == 'A' && protocol >= 300 && protocol < 400)
				tracklogProtocol = protocol;
			// the data protocols (D#) following a tag belong to it
			while (i < datalen && data[j] == 'D')
			{
				// When several D entries follow one A1xx tag, the last one wins. For A3xx only
				// D300 to D309 are taken, and D entries after any other tag are skipped.
				int dataProtocol = ParseUtil.toUnsignedShort(data[j + 2], data[j + 1]);
				if (tag == 'A' && protocol >= 100 && protocol < 200)
					waypointDataProtocol = dataProtocol;
				else if (tag == 'A' && protocol >= 300 && protocol < 400 && dataProtocol >= 300 && dataProtocol < 310)
					tracklogDataProtocol = dataProtocol;
				i++;
				j += 3;
			}
		}
	}
	
	private void drainInput()
	{
		// Throws away bulk-in data left from earlier traffic, so the first readResponse after the
		// product request does not parse stale bytes. It stops at the first read that returns
		// nothing within 50 ms.
		byte data[] = new byte[bulkInPacketSize];
		while (connection.bulkTransfer(bulkInEndpoint, data, bulkInPacketSize, 50) > 0)
			data[0] = 0;
	}
	
	private byte[] readPacket(int ifaceId, long req_delay) throws GpsErrors.GpsException
	{
		// Reads from the Garmin GPS until a complete packet has been received, or times out.
		// Parameters:
		//    ifaceId - the endpoint to read from (0 = interrupt, otherwise bulk)
		//    req_delay - timeout in milliseconds
		// Return value: received packet
		GrowableByteBuffer packet = new GrowableByteBuffer(300);
		// The buffer is sized to the endpoint being read, since each transfer asks for at most one
		// endpoint packet.
		byte[] readData = new byte[(ifaceId == 0) ? interruptSize : bulkInPacketSize];
		long startTime = System.currentTimeMillis();
		int inPacket = 0;
		int readSize = 0;
		// The overall limit req_delay counts from the call. Each transfer can wait another 100 ms,
		// so the real time can run slightly past the limit.
		while (System.currentTimeMillis() - startTime < req_delay)
		{
			int rdLen = connection.bulkTransfer(
					(ifaceId == 0) ? interruptEndpoint : bulkInEndpoint, readData, 
					(ifaceId == 0) ? interruptSize : bulkInPacketSize, 100);
			if (rdLen < 0)
				throw new GpsErrors.GpsException("Error reading USB packet");
			if (rdLen == 0)
				continue;
			packet.writeByteRange(readData, 0, rdLen);
			if (inPacket == 0)
			{
				// The data size is known only once the 12-byte header has arrived, so shorter
				// reads simply keep accumulating.
				if (packet.size() < 12)
					continue;
				// bytes still missing after the 12 byte header
				int dataSize = ParseUtil.readInt32(packet.byteAt(11), packet.byteAt(10), packet.byteAt(9), packet.byteAt(8));
				// Rejects sizes for which 12 + dataSize would overflow an int.
				if (dataSize > Integer.MAX_VALUE - 12)
					throw new GpsErrors.GpsException("Bad USB packet length");
				// Example: a header declaring 20 data bytes arrives with 16 bytes buffered, so
				// readSize is 16. The next 16-byte read brings it to 0 and the packet is returned.
				readSize = 12 + dataSize - packet.size();
				if (readSize <= 0)
					return packet.toByteArray();
				inPacket = 1;
			}
			else
			{
				readSize -= rdLen;
				if (readSize <= 0)
					return packet.toByteArray();
			}
		}
		// Unlike readResponse, which returns null on timeout, this timeout fails the whole task.
		throw new GpsErrors.GpsException("Read packet: Timeout (0)");
	}
	
	private void processTracklog()  throws GpsErrors.GpsException
	{
		// Requires tracks and trackList to be filled already. It keeps asking nextTrackNumber for
		// a segment number and stops at the first value of 0 or less.
		tracklog.deviceInfo = product;
		long lastTimestamp = 0;
		int lastIndex = 0;
		int segmentCount = 0;
		while (true)
		{
			int selected = nextTrackNumber();
			if (selected <= 0)
				break;
			// each selected track is counted again from the newest segment
			int segment = 0;
			lastTimestamp = 0;
			// Walks from the newest point back, counting segments the same way buildTrackNames
			// numbers them. Example: flags 1,0,0,1,0 at indexes 0-4 make segment 1 span 3-4 and
			// segment 2 span 0-2.
			for (int i = tracks.size() - 1; i >= 0; i--)
			{
				Fix r = tracks.get(i);
				if (lastTimestamp == 0)
				{
					// The first point seen in each segment while walking back is that segment's
					// last point, so lastIndex marks its end.
					lastTimestamp = r.timestamp;
					lastIndex = i;
				}
				if (r.satelliteCount != 0)
				{
					if (++segment == selected)
					{
						segmentCount++;
						appendTrackSegment(i, lastIndex);
						break;
					}
					// Clearing the value makes the next point visited become the end of the next
					// older segment.
					lastTimestamp = 0;
				}
			}
		}
		// If no requested number matched a segment, nothing was added and the download counts as
		// failed.
		if (tracklog.markers.size() == 0)
			throw new GpsErrors.GpsException("Missing tracklog data");
		tracklog.taskStatus = computeStats(tracklog.markers);
		// mark track as valid
		tracklog.taskStatus.valid = true;
		// The source type depends only on whether more than one segment was merged.
		tracklog.taskStatus.sourceType = (segmentCount > 1) ? 0 : 5;
		// calculate statistics
		publishProgress(statusKey, "Calculating statistics");
		// Route and triangle statistics are computed over the merged markers, with a pause after
		// each stage.
		tracklog.statistics = RouteFinder.findBestRoute(tracklog.markers, loopFlightGap, faiGreatestDistance);
		pause(500);
		if (calculateTriangles)
		{
			publishProgress(statusKey, "Calculating best triangles");
			tracklog.statistics.bestTriangles = RouteFinder.findBestPolygon(tracklog.markers, loopFlightGap);
			pause(500);
		}
	}
	
	private void appendTrackSegment(int first, int last) throws GpsErrors.GpsException
	{
		// first and last are inclusive indexes into tracks, oldest point first.
		long firstTimestamp = tracks.get(first).timestamp;
		long lastTimestamp = tracks.get(last).timestamp;
		// When the markers are empty, or the segment starts after the last marker, the points are
		// simply appended below. Otherwise they must fit into a gap between existing markers.
		if (!tracklog.markers.isEmpty()
				&& tracklog.markers.get(tracklog.markers.size() - 1).timestamp >= firstTimestamp)
		{
			// the segment does not follow the tracklog, insert it where it fits in time
			long lastPoint = 0;
			for (int i = 0; i < tracklog.markers.size(); i++)
			{
				long timestamp = tracklog.markers.get(i).timestamp;
				// Finds the first marker later than the segment's end whose predecessor is earlier
				// than its start. lastPoint starts at 0, so a segment wholly before the first
				// marker goes in at index 0; for example, segment times 5..9 before markers 10, 20
				// are inserted at indexes 0-4.
				if (timestamp > lastTimestamp && lastPoint < firstTimestamp)
				{
					for (int j = first; j <= last; j++)
					{
						Fix r = tracks.get(j);
						r.satelliteCount = 0;
						// Adding at i + j - first keeps the segment's own order inside the gap.
						tracklog.markers.add(i + j - first, r);
					}
					return;
				}
				lastPoint = timestamp;
			}
			// No gap fits, meaning the segment's times overlap or touch times already in the
			// tracklog.
			throw new GpsErrors.GpsException("Overlapping timestamps");
		}
		while (first <= last)
		{
			Fix r = tracks.get(first++);
			// Each Fix is added by reference, so clearing satelliteCount also changes the same
			// object in tracks.
			r.satelliteCount = 0;
			tracklog.markers.add(r);
		}
	}
	
	private void buildTrackNames()
	{
		// Times are taken in GMT, so the titles do not depend on the phone's time zone.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
		// Builds one title per segment, newest first, numbered 1, 2, ... in the same order that
		// processTracklog counts segments.
		trackList = new ArrayList<String>();
		long endTime = 0;
		for (int i = tracks.size() - 1; i >= 0; i--)
		{
			Fix r = tracks.get(i);
			if (endTime == 0)
				endTime = r.timestamp;
			if (r.satelliteCount != 0)
			{
				cal.clear();
				cal.setTimeInMillis(r.timestamp);
				// Keeps a two-digit year: a year before 2000 gives a negative value, and adding
				// 100 brings it back into 0-99.
				int century = cal.get(Calendar.YEAR) - 2000;
				if (century < 0)
					century += 100;
				// The duration runs from this start point to the segment's last point. For
				// example, 3725 s prints as 01:02:05.
				int duration = (int) ((endTime - r.timestamp) / 1000);
				String title = String.format(Locale.US, "%d %02d.%02d.%02d %02d:%02d:%02d %02d:%02d:%02d",
						trackList.size() + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1,
						century, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
						duration / 3600, duration / 60 % 60, duration % 60);
				trackList.add(title);
				endTime = 0;
			}
		}
	}
	
	private byte[] buildTransferRequest(int command)
	{
		// application layer (20) command data packet (10), 2 data bytes: the command
		byte[] packet = new byte[14];
		packet[0] = 20;
		packet[4] = 10;
		packet[8] = 2;
		packet[12] = (byte)command;
		packet[13] = (byte)(command >> 8);
		return packet;
	}
	
	private byte[] buildCommandPacket(int layer, int command)
	{
		// header only: layer (0 = USB protocol, 20 = application) in bytes 0-3, packet id in bytes 4-7, no data
		byte[] packet = new byte[12];
		packet[0] = (byte)layer;
		// Only the low 16 bits of the command are stored, and the data size in bytes 8-11 stays 0.
		packet[4] = (byte)command;
		packet[5] = (byte)(command >> 8);
		return packet;
	}
	
	private byte[] buildWaypointCountCommand(int count)
	{
		// application layer (20) records packet (27), 2 data bytes: the number of records that follow
		byte[] packet = new byte[14];
		packet[0] = 20;
		packet[4] = 27;
		packet[8] = 2;
		packet[12] = (byte)count;
		packet[13] = (byte)(count >> 8);
		return packet;
	}
	
	private byte[] buildEndTransferCommand(int transferId)
	{
		// application layer (20) transfer complete packet (12), 2 data bytes: the transfer command
		byte[] packet = new byte[14];
		packet[0] = 20;
		packet[4] = 12;
		packet[8] = 2;
		packet[12] = (byte)transferId;
		packet[13] = (byte)(transferId >> 8);
		return packet;
	}
	
	private byte[] buildWaypointPacket(Waypoint data, boolean by_packet)
	{
		// the first 12 bytes are reserved for the packet header
		byte buffer[] = new byte[300];
		int packet_len = 0;
		int lat_lon_offset = 0;
		int elev_offset = 0;			// negative value = 16 bit integer, positive value = float
		int display_offset = 0;
		int comment_offset = 0;
		int name_offset = 0;			// negative value = variable length text
		// Sets the data size and field offsets for each format. The default leaves everything at
		// 0, but checkWaypointProtocol stops unknown formats before this point.
		switch (waypointDataProtocol)
		{
			case 100:
				packet_len = 58;
				lat_lon_offset = 6;
				comment_offset = 18;
				break;
			case 101:
				packet_len = 63;
				lat_lon_offset = 6;
				comment_offset = 18;
				buffer[74] = 18;
				break;
			case 102:
				packet_len = 64;
				lat_lon_offset = 6;
				comment_offset = 18;
				display_offset = 62;
				break;
			case 103:
				packet_len = 60;
				lat_lon_offset = 6;
				comment_offset = 18;
				break;
			case 104:
				packet_len = 65;
				lat_lon_offset = 6;
				comment_offset = 18;
				display_offset = 62;
				break;
			case 107:
				packet_len = 65;
				lat_lon_offset = 6;
				comment_offset = 18;
				break;
			case 108:
				packet_len = 48;
				name_offset = -48;
				lat_lon_offset = 24;
				elev_offset = 32;
				display_offset = 4;
				// Bytes preset at the start of the data for the variable-length formats, before
				// the name and coordinates are written.
				buffer[13] = (byte)0xff;
				buffer[15] = 0x60;
				break;
			case 109:
				packet_len = 52;
				name_offset = -52;
				lat_lon_offset = 24;
				elev_offset = 32;
				display_offset = 4;
				buffer[12] = 0x01;
				buffer[14] = 0x1f;
				buffer[15] = 0x70;
				break;
			case 110:
				packet_len = 62;
				name_offset = -62;
				lat_lon_offset = 24;
				elev_offset = 32;
				display_offset = 4;
				buffer[12] = 0x01;
				buffer[14] = 0x1f;
				buffer[15] = (byte)0x80;
				break;
			case 150:
				packet_len = 115;
				name_offset = 0;
				lat_lon_offset = 9;
				comment_offset = 75;
				elev_offset = -17;
				break;
			case 151:
			case 152:
				packet_len = 124;
				lat_lon_offset = 6;
				comment_offset = 18;
				elev_offset = -118;
				break;
			case 154:
				packet_len = 126;
				lat_lon_offset = 6;
				comment_offset = 18;
				elev_offset = -118;
				display_offset = 124;
				break;
			case 155:
				packet_len = 127;
				lat_lon_offset = 6;
				comment_offset = 18;
				elev_offset = -118;
				display_offset = 124;
				break;
			default:
				break;
		}
		// Fixed formats: the name is padded to 6 and the comment to 40 characters, upper-cased,
		// with any other character replaced. For example, "ab.1" becomes "AB-1  ".
		if (name_offset >= 0)		// fixed length input
		{
			for (int i = 0, last = 6; i < last; i++)
			{
				char ch;
				if (i < data.name.length())
				{
					ch = data.name.charAt(i);
					if (ch >= 'a' && ch <= 'z')
						ch = (char)(ch + ('A'-'a'));		// convert to upper case
					else if (!((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == ' '))
						ch = '-';		// only letters, numbers and spaces are permitted
				} else
					ch = ' ';
				buffer[12 + name_offset + i] = (byte)ch;
			}
			for (int i = 0, last = 40; i < last; i++)
			{
				char ch;
				if (i < data.description.length())
				{
					ch = data.description.charAt(i);
					if (ch >= 'a' && ch <= 'z')
						ch = (char)(ch + ('A'-'a'));		// convert to upper case
					else if (!((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == ' '))
						ch = '-';		// only letters, numbers and spaces are permitted
				} else
					ch = ' ';
				buffer[12 + comment_offset + i] = (byte)ch;
			}
		} else
		{
			// name_offset counts down, so its absolute value is always the next write position.
			// Example for d108 with name "ABC" and an empty description: the name goes at 60-62,
			// zeros at 63 and 64, and packet_len grows from 48 to 53. These bytes are copied
			// without case or character filtering, and only the first 6 and 40 characters are
			// kept.
			for (int i = 0; i < data.name.length(); i++)
			{
				if (i < 6)
				{
					buffer[12 - name_offset] = (byte)data.name.charAt(i);
					name_offset--;
					packet_len++;
				}
			}
			buffer[12 - name_offset] = 0;		// end of name
			packet_len++;
			name_offset--;
			for (int i = 0; i < data.description.length(); i++)
			{
				if (i < 40)
				{
					buffer[12 - name_offset] = (byte)data.description.charAt(i);
					name_offset--;
					packet_len++;
				}
			}
			buffer[12 - name_offset] = 0;		// end of description
			packet_len++;
		}
		double lat = data.latitude;
		double lon = data.longitude;
		// Converts radians to the 32-bit angle, rounding half away from zero: pi/2 gives
		// 1073741824, which is 2^30. The four bytes are written low byte first.
		lat *= 6.83565275576E08;		// 2^31/pi
		int lati = (lat < 0) ? -(int)(0.5 - lat) : (int)(lat + 0.5);
		buffer[12 + lat_lon_offset] = (byte)lati;
		buffer[12 + lat_lon_offset + 1] = (byte)(lati >> 8);
		buffer[12 + lat_lon_offset + 2] = (byte)(lati >> 16);
		buffer[12 + lat_lon_offset + 3] = (byte)(lati >> 24);
		lon *= 6.83565275576E08;		// 2^31/pi
		lati = (lon < 0) ? -(int)(0.5 - lon) : (int)(lon + 0.5);
		buffer[12 + lat_lon_offset + 4] = (byte)lati;
		buffer[12 + lat_lon_offset + 5] = (byte)(lati >> 8);
		buffer[12 + lat_lon_offset + 6] = (byte)(lati >> 16);
		buffer[12 + lat_lon_offset + 7] = (byte)(lati >> 24);
		if (elev_offset > 0)
		{
			// The float bits are written low byte first, the same order parseWaypoint reads them
			// back.
			lati = (int) Float.floatToIntBits(data.elevation);
			buffer[12 + elev_offset] = (byte)lati;
			buffer[12 + elev_offset + 1] = (byte)(lati >> 8);
			buffer[12 + elev_offset + 2] = (byte)(lati >> 16);
			buffer[12 + elev_offset + 3] = (byte)(lati >> 24);
		}
		else if (elev_offset < 0)
		{
			elev_offset = -elev_offset;
			// Only the low 16 bits of the integer elevation are written.
			lati = (int) data.elevation;
			buffer[12 + elev_offset] = (byte)lati;
			buffer[12 + elev_offset + 1] = (byte)(lati >> 8);
		}
		if (display_offset > 0)
		{
			// Active writes 0x00 0x40, the little-endian 0x4000 that parseWaypoint reads as
			// active. Inactive writes 0x12 0x00.
			if (data.isActive)
			{
				buffer[12 + display_offset] = (byte)0;
				buffer[12 + display_offset + 1] = (byte)(0x40);
			} else
			{
				buffer[12 + display_offset] = (byte)(0x12);
				buffer[12 + display_offset + 1] = (byte)0;
			}
		}
		if (by_packet)
		{
			// For USB the header is filled in: word 20, id 35 and the data size, all
			// little-endian.
			buffer[0] = 20;
			buffer[1] = 0;
			buffer[2] = 0;
			buffer[3] = 0;
			buffer[4] = 35;
			buffer[5] = 0;
			buffer[6] = 0;
			buffer[7] = 0;
			buffer[8] = (byte)packet_len;
			buffer[9] = (byte)(packet_len >> 8);
			buffer[10] = (byte)(packet_len >> 16);
			buffer[11] = (byte)(packet_len >> 24);
			packet_len += 12;		// include the header
		}
		byte[] packet = new byte[packet_len];
		// Without a header, copying starts at index 12, so only the data is returned for
		// sendCommand to frame.
		System.arraycopy(buffer, by_packet ? 0 : 12, packet, 0, packet_len);
		return packet;
	}
	
	private byte[] readResponse() throws GpsErrors.GpsException
	{
		// Reads data until a complete packet has been received or the timeout has expired
		// Return value: a byte array containing the packet, or null on timeout
		
		final int bufferSize = 300;
		
		// Decodes one serial frame: 0x10, id, length, data, checksum, 0x10, 0x03. Every literal
		// 0x10 in the middle arrives doubled.
		long startTime = System.currentTimeMillis();
		GrowableByteBuffer packet = new GrowableByteBuffer(bufferSize);
		// In Bluetooth mode up to 1024 bytes are read from the stream at a time.
		byte[] buffer = new byte[bluetoothMode ? 1024 : bulkInPacketSize];
		if (debugLog != null)
			debugLog.writeString("Received:");
		try
		{
			int len;
			byte checksum = 0;
			int dataLength = 0;
			int dataCount = 0;
			int state = 0;
			int offset = -1;
			boolean escape = false;
			while (true)
			{
				long now = System.currentTimeMillis();
				// The 5000 ms limit restarts after every chunk that is parsed (see startTime = now
				// below). Reads that return nothing do not restart it.
				if (now - startTime >= 5000)
					break;
				if (bluetoothMode)
				{
					int nreads = inputStream.available();
					if (nreads <= 0)
						continue;
					len = inputStream.read(buffer);
					if (len <= 0)
						continue;
				} else
				{
					len = connection.bulkTransfer(bulkInEndpoint, buffer, bulkInPacketSize, 50);
					if (len <= 0)
						continue;
					// For chipType 2, each chunk is parsed two bytes short of what the transfer
					// returned.
					if (chipType == 2)
						if ((len -= 2) <= 0)
							continue;
				}
				for (int i = 0; i < len; ++i)
				{
					final int nibbles = 16;
					final int hexBase = 10;
				  	int ch;
				  	byte data = buffer[i];
				  	// The debug log shows every received byte in hex, 20 bytes per line.
				  	if (debugLog != null)
				  	{
				  		if (offset == 0)
					    	debugLog.writeString("\r\n  ");
				  		debugLog.writeByte((byte)' ');
					    ch = (data >> 4) & (nibbles - 1);
				  		debugLog.writeByte((byte)(ch < hexBase ? ch + '0' : ch - hexBase + 'A'));
					    ch = data & (nibbles - 1);
				  		debugLog.writeByte((byte)(ch < hexBase ? ch + '0' : ch - hexBase + 'A'));
				  		if (offset < 0)
				  			offset = 0;
					    offset++;
					    offset %= 20;
				  	}
					switch (state)
					{
						case 0:
							if (data == 0x10)		// start byte
								state++;
							break;

						case 1:					// packet id
							// A 0x10 or 0x03 where the id should be abandons the frame, and
							// parsing waits for the next start byte.
							if (data == 0x10 || data == 0x03)
								state = 0;
							else
							{
								// Each frame starts in a new buffer laid out like the USB header.
								// Four zero bytes come first, the id goes at byte 4 and the length
								// at byte 8, each padded with three zeros, so callers can read
								// bytes 4-7 and 8-11 as 32-bit words.
								packet = new GrowableByteBuffer(bufferSize);
								packet.writeByte((byte)0);
								packet.writeByte((byte)0);
								packet.writeByte((byte)0);
								packet.writeByte((byte)0);
								checksum = data;
								packet.writeByte(data);
								packet.writeByte((byte)0);
								packet.writeByte((byte)0);
								packet.writeByte((byte)0);
								escape = false;
								state++;
							}
							break;

						case 2:					// data length
							// A first 0x10 only sets escape, and a second 0x10 is taken as data.
							// Any other byte after a lone 0x10 drops the frame.
							if (data == 0x10 && !escape)
								escape = true;
							else
								if (data == 0x10 || !escape)
								{
									dataLength = (data & 0xff);
									escape = false;
									checksum += data;
									packet.writeByte(data);
									packet.writeByte((byte)0);
									packet.writeByte((byte)0);
									packet.writeByte((byte)0);
									// With a data length of 0 the parser goes straight to the
									// checksum byte.
									state = (dataLength == 0) ? 4 : 3;
									dataCount = 0;
								} else
									state = 0;
							break;

						case 3:				// store data bytes from packet
							if (data == 0x10 && !escape)
								escape = true;
							else
								if (data == 0x10 || !escape)
								{
									checksum += data;
									escape = false;
									packet.writeByte(data);
									if (++dataCount >= dataLength)
										state++;
								}
								else
									state = 0;
							break;

						case 4:				// checksum byte
							if (data == 0x10 && !escape)
								escape = true;
							else
								if (data == 0x10 || !escape)
								{
									checksum += data;
									escape = false;
									// The id, length, data and checksum bytes must add up to 0
									// modulo 256, which the wrapping byte sum checks. Example: id
									// 254 with length 0 needs a checksum of 2.
									state = (checksum == 0) ? 5 : 0;
								}
								else
									state = 0;
							break;

						// The frame is accepted only when the trailer 0x10 0x03 follows a correct
						// checksum.
						case 5:
							if (data == 0x10)
								state++;
							else
								state = 0;
							break;

						case 6:
							if (data == 0x03)
							{
								if (debugLog != null)
								{
									String annotation;
									switch (packet.byteAt(4) & 0xff)
									{
										case 12:
											annotation = " (XFER_COMPLETE)\r\n";
											break;
										case 99:
											annotation = " (TRK_HDR)\r\n";
											break;
										case 253:
											annotation = " (PROTOCOL_ARRAY)\r\n";
											break;
										case 255:
											annotation = " (PRODUCT_DATA)\r\n";
											break;
										case 27:
											annotation = " (RECORDS)\r\n";
											break;
										case 6:
										case 34:
										case 35:
										default:
											annotation = "\r\n";
											break;
									}
									debugLog.writeString(annotation);
								}
								// Any bytes after the trailer in the same chunk are not kept for
								// the next call.
								return packet.toByteArray();
							} else
								state = 0;
							break;
						default:
							state = 0;
					}
				}
				startTime = now;
			}
			if (debugLog != null)
			{
				if (offset != 0)
					debugLog.writeString("\r\n");
				debugLog.writeString("Read packet: Timeout\r\n");
			}
			// On timeout null is returned, and each caller decides whether that fails the task.
			return null;
		} catch (IOException e)
		{
			// Only the Bluetooth stream calls can throw IOException here.
			throw new GpsErrors.GpsException("IOException");
		}
	}
	
	private void readProductInfo() throws GpsErrors.GpsException
	{
		// Serial product step. It reads the product packet, acknowledges it, then takes the
		// protocol array if one arrives, or falls back to selectProtocols from the product id.
		publishProgress(statusKey, "Reading product data");
		boolean receivedProtocolArray = false;
  		String productName = "";
  		String version = "";
  		long startTime;
  		byte[] response;
		if (bluetoothMode)
		{
			startTime = System.currentTimeMillis();
			sendCommand(254, null);
			response = readResponse();
			if (response == null)
				throw new GpsErrors.GpsException("Read product: Timeout (1)");
		}
		else
		{
			// USB serial only: pending input is drained before the request so old frames are not
			// mistaken for the reply.
			drainInput();
			startTime = System.currentTimeMillis();
			sendCommand(254, null);
			response = readResponse();
			if (response == null)
				throw new GpsErrors.GpsException("Read product: Timeout (2)");
		}
		int packet_id = ParseUtil.readInt32(response[7], response[6], response[5], response[4]);
		int packet_len = ParseUtil.readInt32(response[11], response[10], response[9], response[8]);
		// Skips any packet other than 255 (PRODUCT_DATA) with at least 5 data bytes. A null read
		// does not end the loop; only more than 5000 ms since the request does, checked after each
		// read, and each read can itself wait.
		while (packet_id != 255 || packet_len < 5)
		{
			response = readResponse();
			if (response != null)
			{
				packet_id = ParseUtil.readInt32(response[7], response[6], response[5], response[4]);
				packet_len = ParseUtil.readInt32(response[11], response[10], response[9], response[8]);
			}
			if (System.currentTimeMillis() - startTime > 5000)
				throw new GpsErrors.GpsException("Read product: Timeout (3)");
		}
		// 17 bytes is the 12-byte header plus product id, version and at least one name byte.
		if (response.length < 17)
			throw new GpsErrors.GpsException("Bad product data length");
		int product_id = ParseUtil.toUnsignedShort(response[13], response[12]);
		// Example: 350 formats as "3.50".
		int product_ver = ParseUtil.toUnsignedShort(response[15], response[14]);		// multiple of 100
		version = String.format(Locale.US, "%d.%02d", product_ver / 100, product_ver % 100);
		StringBuilder name = new StringBuilder();
		for (int i = 16; i < response.length && response[i] != 0; i++)
			name.append(CharTable.chars[response[i] + 128]);
		productName = name.toString();
		// Acknowledges packet 255. The device is then expected to send the protocol array (253).
		byte[] req_data = {(byte)255, (byte)0};
		sendCommand(6, req_data);
		// The loop ends at the first protocol array, or at the first read that times out.
		while ((response = readResponse()) != null)
		{
			packet_id = ParseUtil.readInt32(response[7], response[6], response[5], response[4]);
			if (packet_id != 253)
				continue;
			parseProtocolArray(response);
			receivedProtocolArray = true;
			break;
		}
		// Without a protocol array the formats come from the product table, and an unknown product
		// fails here.
		if (!receivedProtocolArray)
			selectProtocols(product_id, product_ver);
		product = new DeviceInfo();
		product.manufacturer = "Garmin";
		product.model = productName;
		product.softwareVersion = version;
		product.summary = String.format(Locale.US, "Garmin %s", productName);
		publishProgress(infoKey, product.summary);
	}
	
	private void readTracklog() throws GpsErrors.GpsException
	{
		// Serial tracklog download. The sequence is: command, device ACK, record count,
		// acknowledged points, then transfer complete. If cancelled, an abort command is sent
		// instead.
		int packet_id;
		int packet_len;
		int data;
		checkTracklogProtocol();
		publishProgress(statusKey, "Reading tracklog");
		tracks = new ArrayList<Fix>();
		// Transfer number 6, written low byte first.
		sendCommand(10, new byte[] {6, 0});	// transfer start command
		byte[] response = readResponse();
		if (response == null)
			throw new GpsErrors.GpsException("Read tracklog: Timeout (0)");
		packet_id = ParseUtil.readInt32(response[7], response[6], response[5], response[4]);
		packet_len = ParseUtil.readInt32(response[11], response[10], response[9], response[8]);
		// The device first acknowledges the command with id 6 and 2 data bytes.
		if (packet_id != 6 || packet_len != 2)
			throw new GpsErrors.GpsException(String.format(Locale.US, "Readtracklog: Bad ack packet (%d)", packet_id));
		response = readResponse();
		if (response == null)
			throw new GpsErrors.GpsException("Read tracklog: Timeout (1)");
		packet_id = ParseUtil.readInt32(response[7], response[6], response[5], response[4]);
		packet_len = ParseUtil.readInt32(response[11], response[10], response[9], response[8]);
		if (packet_id != 27 || packet_len != 2)
			throw new GpsErrors.GpsException(String.format(Locale.US, "Bad record count packet (%d)", packet_id));
		sendCommand(6, new byte[0]);	// acknowledge
		// The count is read after the acknowledgement has been sent; it sits in data bytes 0-1.
		int record_count = ParseUtil.toUnsignedShort(response[13], response[12]);
		if (record_count != 0)
			for (int i = 0; i < record_count; i++)
			{
				// Cancellation is checked before each record. Breaking out here leaves the
				// transfer open, and the abort branch below closes it.
				if (cancelled)
					break;
				if ((response = readResponse()) == null)
					throw new GpsErrors.GpsException("Read tracklog: Timeout (2)");
				packet_id = ParseUtil.readInt32(response[7], response[6], response[5], response[4]);
				switch (packet_id)
				{
					case 34:
						// Every point is acknowledged before it is parsed, and before the next one
						// is read.
						sendCommand(6, new byte[0]);			// acknowledge
						Fix nextFix = parseTrackPoint(response);
						// the first point starts a track segment
						if (tracks.size() == 0)
								nextFix.satelliteCount = 1;
						tracks.add(nextFix);
						// Progress is published every 10 points.
						if (tracks.size() % 10 == 0)
						{
							publishProgress(statusKey, String.format(Locale.US, "%d of %d points received", tracks.size(), record_count));
						}
						break;
					// Packet 99 (TRK_HDR) is refused under A300. Under other track protocols it is
					// acknowledged and its content is not kept.
					case 99:
						if (tracklogProtocol == 300)
							throw new GpsErrors.GpsException("Packet type/protocol mismatch");
						sendCommand(6, new byte[0]);			// acknowledge
						break;
					default:
						throw new GpsErrors.GpsException(String.format(Locale.US, "Unexpected track packet (%d)", packet_id));
				}
			}
		if (!cancelled)
		{
			if ((response = readResponse()) == null)
				throw new GpsErrors.GpsException("Read tracklog: Timeout (3)");
			packet_id = ParseUtil.readInt32(response[7], response[6], response[5], response[4]);
			packet_len = ParseUtil.readInt32(response[11], response[10], response[9], response[8]);
			// The transfer must end with 12 (XFER_COMPLETE) carrying 2 data bytes, which is then
			// acknowledged.
			if (packet_id != 12 || packet_len != 2)
				throw new GpsErrors.GpsException(String.format(Locale.US, "Read tracklog: Bad ack packet (%d)", packet_id));
			sendCommand(6, new byte[0]);
		}
		else
		{
			// The shifts always leave both bytes 0, so the abort is command 10 with data 0, 0.
			data = 0;
			byte[] req_data = new byte[2];
			req_data[0] = (byte)data;
			data >>= 8;
			req_data[1] = (byte)data;
			sendCommand(10, req_data);		// abort transfer
		}
		// This also fails when cancelling stopped the transfer before any point arrived.
		if (tracks.size() == 0)
			throw new GpsErrors.GpsException("Missing tracklog data");
	}
	
	private void readWaypoints() throws GpsErrors.GpsException
	{
		// Serial waypoint download: the same handshake as readTracklog, using transfer number 7
		// and packet 35. Cancellation is not checked between records.
		byte[] response = null;
		checkWaypointProtocol();
		publishProgress(statusKey, "Reading waypoints");
	    receivedWaypoints.deviceInfo = product;
		sendCommand(10, new byte[] {7, 0});	// transfer start command
		response = readResponse();
		if (response == null)
			throw new GpsErrors.GpsException("Read waypoints: Timeout (1)");
		int packet_id = ParseUtil.readInt32(response[7], response[6], response[5], response[4]);
		int packet_len = ParseUtil.readInt32(response[11], response[10], response[9], response[8]);
		if (packet_id != 6 || packet_len != 2)
			throw new GpsErrors.GpsException(String.format(Locale.US, "Read waypoints: Bad ack packet (%d)", packet_id));
		response = readResponse();
		if (response == null)
			throw new GpsErrors.GpsException("Read waypoints: Timeout (2)");
		packet_id = ParseUtil.readInt32(response[7], response[6], response[5], response[4]);
		packet_len = ParseUtil.readInt32(response[11], response[10], response[9], response[8]);
		if (packet_id != 27 || packet_len != 2)
			throw new GpsErrors.GpsException(String.format(Locale.US, "Read waypoints: Bad count packet (%d)", packet_id));
		sendCommand(6, new byte[0]);	// acknowledge
		int record_count = ParseUtil.toUnsignedShort(response[13], response[12]);
		if (record_count != 0) 
			for (int i = 0; i < record_count; i++)
			{
				if ((response = readResponse()) == null)
					throw new GpsErrors.GpsException("Read waypoints: Timeout (3)");
				packet_id = ParseUtil.readInt32(response[7], response[6], response[5], response[4]);
				if (packet_id != 35)
					throw new GpsErrors.GpsException(String.format(Locale.US, "Unexpected waypoint packet (%d)", packet_id));
				sendCommand(6, new byte[0]);			// acknowledge
				Waypoint nextPt = parseWaypoint(response);
				receivedWaypoints.entries.add(nextPt);
				if (receivedWaypoints.entries.size() % 10 == 0)
					publishProgress(statusKey, String.format(Locale.US, "%d of %d waypoints received", 
				    	receivedWaypoints.entries.size(), record_count));
			}
		// After the counted records the device must send 12 (XFER_COMPLETE) with 2 data bytes,
		// which is acknowledged.
		if ((response = readResponse()) == null)
			throw new GpsErrors.GpsException("Read waypoints: Timeout (4)");
		packet_id = ParseUtil.readInt32(response[7], response[6], response[5], response[4]);
		packet_len = ParseUtil.readInt32(response[11], response[10], response[9], response[8]);
		if (packet_id != 12 || packet_len != 2)
			throw new GpsErrors.GpsException(String.format(Locale.US, "Read waypoints: Bad ack packet (%d)", packet_id));
		sendCommand(6, new byte[0]);
		if (receivedWaypoints.entries.size() == 0)
			throw new GpsErrors.GpsException("Missing waypoint data");
		publishProgress(statusKey, String.format(Locale.US, "%d of %d waypoints received",
			receivedWaypoints.entries.size(), record_count));
	}
	
	private void requestProductInfo() throws GpsErrors.GpsException
	{
		// USB product step. Unlike the serial path, the product id is not read and there is no
		// selectProtocols fallback, so a protocol array must arrive within 5000 ms.
		publishProgress(statusKey, "Reading product data");
		
	    if (debugLog != null)
	    	debugLog.writeString("Send product request command\r\n");
		// Send the product request command, read the returned product information and protocol data
	    long startTime = System.currentTimeMillis();
		// A header-only packet with word 20 and id 254.
		writeBytes(buildCommandPacket(20, 254));

		int iface = 0;
		byte[] packet;
		boolean receivedProductInfo = false;
  		boolean receivedProtocolArray = false;
  		String productName = "";
  		String version = "";
  		while (!receivedProductInfo || !receivedProtocolArray)
		{
			if (System.currentTimeMillis() - startTime > 5000)
				throw new GpsErrors.GpsException("Read packet: Timeout (1)");
			// Reading starts on the interrupt endpoint, and each read may wait 1001 ms. The 5000
			// ms limit is checked only between reads.
			packet = readPacket(iface, 1001);
			int packet_id = ParseUtil.readInt32(packet[3], packet[2], packet[1], packet[0]);
			int packet_len = ParseUtil.readInt32(packet[7], packet[6], packet[5], packet[4]);
			int data = ParseUtil.readInt32(packet[11], packet[10], packet[9], packet[8]);
			if (debugLog != null)
		    	debugLog.writeString(String.format(Locale.US, "Got packet %d, %d, %d\r\n", packet_id, packet_len, data));
			// An interrupt packet with words 0 and 2 switches all further reads to bulk-in. There
			// is no switch back.
			if (iface == 0 && packet_id == 0 && packet_len == 2)
			{
				iface = 1;
				continue;
			}
			// Only packets whose first word is 20 are considered.
			if (packet_id != 20)
				continue;
			// Here packet_len holds the packet id (255 product data, 253 protocol array) and data
			// holds the data size.
			if (packet_len == 255)
			{
				// PRODUCT DATA
				if (data < 5)
					throw new GpsErrors.GpsException("Bad product data packet length");
				// The version is in data bytes 2-3 and the name starts at byte 16, the same layout
				// readProductInfo reads.
				int product_ver = ParseUtil.toUnsignedShort(packet[15], packet[14]);		// multiple of 100
				version = String.format(Locale.US, "%d.%02d", product_ver / 100, product_ver % 100);
				StringBuilder name = new StringBuilder();
				for (int i = 16; i < packet.length && packet[i] != 0; i++)
					name.append(CharTable.chars[packet[i] + 128]);
				productName = name.toString();
				receivedProductInfo = true;
			}
			else if (packet_len == 253)
			{
				// PROTOCOL ARRAY
				parseProtocolArray(packet);
				receivedProtocolArray = true;
			}
			else
				// ignore other packets
			 	continue;
		}
		product = new DeviceInfo();
		product.manufacturer = "Garmin";
		product.model = productName;
		product.softwareVersion = version;
		product.summary = String.format(Locale.US, "Garmin %s", productName);
		publishProgress(infoKey, product.summary);
	}
	
	private void receiveTracklog() throws GpsErrors.GpsException
	{
		// Requests the tracklog and collects the track points until the transfer complete packet arrives
		checkTracklogProtocol();
		tracks = new ArrayList<Fix>();
		publishProgress(statusKey, "Reading tracklog");
	    if (debugLog != null)
	    	debugLog.writeString("Send transfer tracklog request command\r\n");
	    writeBytes(buildTransferRequest(6));
		
		int iface = 0;
		boolean processingPoints = false;
		do
		{
			byte[] packet = readPacket(iface, 1000);
			int packet_id = ParseUtil.readInt32(packet[3], packet[2], packet[1], packet[0]);
			int packet_len = ParseUtil.readInt32(packet[7], packet[6], packet[5], packet[4]);
			int data = ParseUtil.readInt32(packet[11], packet[10], packet[9], packet[8]);
			if (debugLog != null)
		    	debugLog.writeString(String.format(Locale.US, "Got packet %d, %d, %d\r\n", packet_id, packet_len, data));
			// Switches to bulk-in the same way requestProductInfo does.
			if (iface == 0 && packet_id == 0 && packet_len == 2)
			{
				iface = 1;
				continue;
			}
			if (packet_id != 20)
				continue;
			// Transfer complete ends the loop even if it comes before the record count.
			if (packet_len == 12)
				break;
			if (!processingPoints)		// wait for transfer record to arrive
			{
				// Until the record count arrives, other application packets are skipped.
				if (packet_len != 27)
					continue;		// ignore all other records until transfer record is received
				if (data != 2)
					throw new GpsErrors.GpsException("Bad record count packet");
				// A count of 0 ends the transfer without waiting for transfer complete.
				if ((data = ParseUtil.toUnsignedShort(packet[13], packet[12])) == 0)
					break;
				processingPoints = true;
			}
			else if (packet_len == 34)
			{
				// The first point is forced to start a segment, matching the serial path.
				Fix track_pt = parseTrackPoint(packet);
				// the first point starts a track segment
				if (tracks.size() == 0)
					track_pt.satelliteCount = 1;
				tracks.add(track_pt);
			}
			else if (packet_len == 99)
			{
				// Under A300 a track header packet is an error. Under other track protocols it is
				// skipped.
				if (tracklogProtocol == 300)
					throw new GpsErrors.GpsException("Packet type/protocol mismatch");
			}
			else
				throw new GpsErrors.GpsException(String.format(Locale.US, "Unexpected track packet (%d)", packet_len));
		} while (true);
		if (tracks.size() == 0)
			throw new GpsErrors.GpsException("Missing tracklog data");
	}
	
	private void receiveWaypoints() throws GpsErrors.GpsException
	{
	    // USB waypoint download. It stops after the counted waypoints and does not wait for
	    // transfer complete.
	    int expected = 0;
  		checkWaypointProtocol();
	    receivedWaypoints.deviceInfo = product;
  		publishProgress(statusKey, "Reading waypoints");
	    if (debugLog != null)
	    	debugLog.writeString("Send transfer waypoints request command\r\n");
	    writeBytes(buildTransferRequest(7));
		
		int iface = 0;
  		do
  		{
			byte[] packet = readPacket(iface, 1000);
			int packet_id = ParseUtil.readInt32(packet[3], packet[2], packet[1], packet[0]);
			int packet_len = ParseUtil.readInt32(packet[7], packet[6], packet[5], packet[4]);
			int data = ParseUtil.readInt32(packet[11], packet[10], packet[9], packet[8]);
			if (debugLog != null)
		    	debugLog.writeString(String.format(Locale.US, "Got packet %d, %d, %d\r\n", packet_id, packet_len, data));
			if (iface == 0 && packet_id == 0 && packet_len == 2)
			{
				iface = 1;
				continue;
			}
			if (packet_id != 20)
				continue;
			if (expected == 0)				// wait for record count from the GPS
			{
				if (packet_len != 27)
					continue;
				if (data != 2)
					throw new GpsErrors.GpsException("Bad record count packet");
				// The count is in data bytes 0-1. A count of 0 leaves the list empty, which fails
				// below.
				if ( ( expected = ParseUtil.toUnsignedShort(packet[13], packet[12])) == 0)
					break;				// no records to expect
			} else		// expected != 0
			{
				// Once counting has started, every application packet must be a waypoint (35).
				if (packet_len != 35)
					throw new GpsErrors.GpsException(String.format(Locale.US, "Unexpected waypoint packet (%d)", packet_len));
  				Waypoint nextPt = parseWaypoint(packet);
  				receivedWaypoints.entries.add(nextPt);
				if (--expected == 0)
					break;
			}
		} while (true);
  		if (receivedWaypoints.entries.size() == 0)
  			throw new GpsErrors.GpsException("Missing waypoint data");
		publishProgress(statusKey, String.format(Locale.US, "%d waypoints received", receivedWaypoints.entries.size()));
	}
	
	private void sendCommand(int commandId, byte[] data) throws GpsErrors.GpsException
	{
	    // Frames a serial packet. Example: command 254 with null data gives 10 FE 00 02 10 03. The
	    // data and the 0x10 doubling must fit in the 300-byte buffer.
	    byte[] buffer = new byte[300];
		int bufOffs = 0;
	    if (debugLog != null)
	    {
	    	debugLog.writeString("Send command ");
	    	String commandName;
	    	switch (commandId)
	    	{
	    		case 6:
	    			commandName = "ACK";
	    			break;
		   		case 10:
		   			commandName = "COMMAND";
		   			break;
		   		case 12:
		   			commandName = "XFER_COMPLETE";
		   			break;
		   		case 27:
		   			commandName = "RECORDS";
		   			break;
		  		case 254:
		  			commandName = "PRODUCT_REQUEST";
		  			break;
		   		default:
		   			commandName = String.format(Locale.US, "%d", commandId);
		   			break;
		   	}
	    	debugLog.writeString(commandName);
	    	if (data != null && data.length >= 2)
	    	{
	    		debugLog.writeString(String.format(Locale.US, ", data 0x%02X 0x%02X", data[0], data[1]));
	    		if (data.length > 2)
	    			debugLog.writeString("...");
	    	}
	    	debugLog.writeString("\r\n");
	    }
		buffer[bufOffs++] = (byte)0x10;
		buffer[bufOffs++] = (byte)commandId;
		// The checksum is the negated sum of id, length and data. The final byte cast keeps the
		// low 8 bits, so the receiver's sum comes to 0.
		int checksum = 0 - buffer[bufOffs - 1];
		// A 0x10 id byte is doubled so the receiver does not take it for framing.
		if (buffer[bufOffs - 1] == 0x10)
			buffer[bufOffs++] = (byte)0x10;
		if (data != null)
		{
			buffer[bufOffs++] = (byte)data.length;
			checksum -= buffer[bufOffs - 1];
			// A length of 16 equals 0x10, so it is doubled too.
			if (data.length == 0x10)
				buffer[bufOffs++] = (byte)0x10;
			for (byte i : data)
			{
				buffer[bufOffs++] = (byte)i;
				checksum -= buffer[bufOffs - 1];
				if (buffer[bufOffs - 1] == 0x10)
					buffer[bufOffs++] = (byte)0x10;
			}
		} else
		{
			// With no data, a length byte of 0 is written; it adds nothing to the checksum.
			buffer[bufOffs++] = (byte)0;
		}
		buffer[bufOffs++] = (byte)checksum;
		if (buffer[bufOffs - 1] == 0x10)
			buffer[bufOffs++] = (byte)0x10;
		buffer[bufOffs++] = (byte)0x10;
		buffer[bufOffs++] = (byte)0x03;

	    // Bluetooth gets only the bytes actually used.
	    if (bluetoothMode)
	    	sendBluetooth(Arrays.copyOf(buffer, bufOffs));
	    else
	    {
			int totalLen = bufOffs;
			int nextLen;
			int offs = 0;
			while (totalLen > 0)
			{
				// USB sends the frame in chunks no larger than the endpoint packet size. A write
				// that moves 0 bytes just tries the same chunk again.
				nextLen = (totalLen < bulkOutPacketSize) ? totalLen : bulkOutPacketSize;
				byte[] nextData = new byte[nextLen];
				System.arraycopy(buffer, offs, nextData, 0, nextLen);
				int bytesWritten = connection.bulkTransfer(bulkOutEndpoint, nextData, nextLen, 100);
				if (bytesWritten < 0)
					throw new GpsErrors.GpsException("USB device: Bulk out error");
				offs += bytesWritten;
				totalLen -= bytesWritten;
			}
	    }
	}
	
	private void runSerialOperation() throws GpsErrors.GpsException
	{
		// Serial sequence for each operation. It runs after readProductInfo, which has set the
		// protocol fields.
		switch (operation)
		{
			case 0:
				readTracklog();
				// buildTrackNames must run before waitForTrackList because it fills trackList.
				// processTracklog numbers segments in the same order.
				buildTrackNames();
				waitForTrackList();
				if (mode == 2)
					processTracklog();
				else
					publishProgress(statusKey, "Unsupported operation");
				break;
			case 1:
				readWaypoints();
				break;
			case 2:
				writeWaypoints();
				break;
		}
	}
	
	@Override
	protected Integer doInBackground(Integer... args)
	{
		// Rejects unknown operations before waiting for the device.
		if (operation != 0 && operation != 1 && operation != 2)
		{
			publishProgress(statusKey, "Unsupported operation");
			return 0;
		}
		try
		{
			if (bluetoothMode)
			{
				publishProgress(infoKey, "Bluetooth access");
				publishProgress(statusKey, "Waiting for activation");
				// Polls every 100 ms until the device is ready, returning early if the task is
				// cancelled.
				while (!deviceReady)
				{
					if (cancelled || isCancelled())
					{
						publishProgress(statusKey, "Task cancelled");
						return 0;
					}
					pause(100);
				}
				// Bluetooth always uses the serial framing.
				connect();
				readProductInfo();
				runSerialOperation();
			} else
			{
				publishProgress(infoKey, "USB access");
				publishProgress(statusKey, "Waiting for activation");
				while (!deviceReady)
				{
					if (cancelled || isCancelled())
					{
						publishProgress(statusKey, "Task cancelled");
						return 0;
					}
					pause(200);
				}
				// If openDevice fails, nothing more is done and no message is published here.
				if (openDevice())
				{
					if (UsbGpsChips.isGarminGps(vendorId, productId))
					{
						if (debugLog != null)
							debugLog.writeString("Protocol is USB\r\n");
						// The order is required: the session first, then the product request that
						// fills the protocol fields, then the transfer.
						startSession();
						requestProductInfo();
						switch (operation)
						{
							case 0:
	                		receiveTracklog();
	                		buildTrackNames();
	                		waitForTrackList();
	                		if (mode == 2)
	                			processTracklog();
	                		else
	                			publishProgress(statusKey, "Unsupported operation");
	                		break;
	                	case 1:
	                		receiveWaypoints();
	                		break;
	                	case 2:
							writeWaypointsAlt();
	                		break;
	                }
				} else
				if (UsbGpsChips.isSupportedSerial(vendorId, productId))
				{
					if (debugLog != null)
						debugLog.writeString("Protocol is serial\r\n");
					// The serial chip's port is set up before the first framed command.
					readDeviceDescriptor();
					configurePort(9600, 1);
					readProductInfo();
					runSerialOperation();
				}
                // Runs after either USB protocol has finished normally.
                releaseResources();
				}
			}
		} catch (GpsErrors.GpsException e)
		{
			// task has failed
			publishProgress(statusKey, e.getMessage());
            // send the cancel command if we're still connected
			if ((cancelled || isCancelled()) && !bluetoothMode)
				try
				{
					// An abort is sent only when the task was cancelled over USB. Garmin USB
					// devices get transfer request 0, serial chips get command 10 with data 0, 0,
					// and a failure here is only logged.
					if (UsbGpsChips.isGarminGps(vendorId, productId))
					{
						writeBytes(buildTransferRequest(0));
					} else
					{
						byte[] req_data = new byte[2];
						req_data[0] = (byte)0;
						req_data[1] = (byte)0;
						sendCommand(10, req_data);		// abort transfer
					}
				} catch (GpsErrors.GpsException e2)
				{
					if (debugLog != null)
				    	debugLog.writeString("Error\r\n");
				}
            releaseResources();
		}
		return 0;
	}
	
	@Override
	protected void onCancelled()
	{
		// Marks the task finished and cancelled, so onPostExecute and attachActivity deliver no
		// result.
		finished = true;
		cancelled = true;
		if (gpsDump != null)
			gpsDump.onCancelTask();
		finishTask();
		releaseResources();
	}
	
	@Override
	protected void onPreExecute()
	{
		gpsDump.onNoOp();
	}
	
	// main thread
	@Override
	protected void onPostExecute(Integer result)
	{
		// update ui components
		finished = true;
		// Tracklog results are shown according to mode: 2 shows the track directly, while 3 and 4
		// need outputName and pass 3 or 2 to the login view. Every other outcome clears the task.
		if (gpsDump != null)
			if (operation == 0 && !cancelled)
	        {
				switch (mode)
				{
					case 2:
						gpsDump.showTrackLog(tracklog, null);
						break;
					case 3:
						if (outputName != null)
							gpsDump.showTrackLogWithLogin(tracklog, outputName, 3);
						else
							gpsDump.onClearTask();
						break;
					case 4:
						if (outputName != null)
							gpsDump.showTrackLogWithLogin(tracklog, outputName, 2);
						else
							gpsDump.onClearTask();
						break;
					default:
   						gpsDump.onClearTask();
						break;
				}
			}
			else if (operation == 1 && !cancelled)
			{
				gpsDump.showRouteOrWaypoint(receivedWaypoints, null, false);
			}
			else
				gpsDump.onClearTask();
		finishTask();
		releaseResources();
	}

	// main thread
	@Override
	public void attachActivity(Activity activity)
	{
		// Called when an activity attaches to the task. If the task has already finished, the
		// stored result goes to the new activity at once; for operation 0 the track is shown
		// without checking mode.
		gpsDump = (GpsDump) activity;
		if (finished)
			if (gpsDump != null)
			{
				if (operation == 0 && !cancelled)
					gpsDump.showTrackLog(tracklog, null);
				else if (operation == 1 && !cancelled)
					gpsDump.showRouteOrWaypoint(receivedWaypoints, null, false);
				else
					gpsDump.onClearTask();
				finishTask();
				releaseResources();
			}
	}
	
	// main thread
	@Override
	protected void onProgressUpdate(String... status)
	{
		// Each update is a pair: statusKey or infoKey, then the message.
		String tag = status[0];
		String msg = status[1];
		if (gpsDump != null)
			gpsDump.dispatchMessage(taskId, tag, msg);
	}
}
