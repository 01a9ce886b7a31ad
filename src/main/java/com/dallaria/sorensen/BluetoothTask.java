/*
 * Runs one transfer with a GPS device as a background ProgressTask, over Bluetooth or a USB serial
 * port, using checksummed text sentences. $PDGFRMM reads and $PDGFWMM writes device memory by
 * block number, offset and byte count, while $PDGFVID and $PDGFFLL fetch product data and the
 * track list. doInBackground connects, always reads product info first, then dispatches on the
 * operation code to one download or upload method. Those methods loop over memory blocks,
 * hex-decode each reply, and stop with a GpsException on a bad reply or on cancellation. Parsed
 * results go into the object the constructor made for that operation, and onPostExecute or a later
 * attachActivity hands them to the GpsDump activity.
 */
package com.dallaria.sorensen;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import androidx.documentfile.provider.DocumentFile;

class BluetoothTask
extends ProgressTask
{
	/**
	 * Operation code read by doInBackground: 0 downloads tracks, 1 downloads waypoints, 2 uploads
	 * waypointSource, 3 downloads airspace, 4 uploads uploadPayload, 11 downloads a route and 10
	 * uploads route. Any other value only reports "Unsupported operation".
	 */
	private final int operation;
	/**
	 * Device model code. Models 0 and 2 keep waypoints in blocks 230-231 and the rest in 228-229.
	 * Models 0 and 1 use a numeric active flag and 38400 baud over USB; the others use an 'A' flag
	 * and 115200 baud.
	 */
	private final int deviceModel;
	private final Route route;
	private final TransferState waypointSource;
	private final ArrayList<Airspace> uploadPayload;
	/**
	 * Result of a waypoint download; created only for operation 1.
	 */
	private final TransferState waypointSet;
	/**
	 * Target of a route download; created only for operation 11, where readRouteList fills its
	 * name and points.
	 */
	private final Route routeData;
	/**
	 * Not final because downloadTracks replaces it with the first non-empty track it saves.
	 */
	private TrackLog trackLog;
	/**
	 * Concatenated 4096-byte airspace blocks from readAirspace; stays null for other operations.
	 */
	private byte [] airspaceData;
	/**
	 * Set by readProductInfo before any download starts, then copied into downloaded tracks and
	 * waypoint sets.
	 */
	private DeviceInfo product;

	BluetoothTask(Activity parent, String fileName, int operation,
		int deviceModel, UsbDevice device,
		TransferState waypointSource, ArrayList<Airspace> uploadPayload,
		Route route)
	{
		super(parent, fileName, device);
		this.operation = operation;
		this.deviceModel = deviceModel;
		this.waypointSource = waypointSource;
		this.route = route;
		this.uploadPayload = uploadPayload;
		// Only the container for this operation's result is created and the others stay null, so
		// result handling below must check operation before touching them.
		if (operation == 0)
		{
			this.trackLog = new TrackLog();
			this.waypointSet = null;
			this.routeData = null;
		}
		else if (operation == 1)
		{
			this.trackLog = null;
			this.waypointSet = new TransferState();
			this.routeData = null;
		}
		else
		{
			this.trackLog = null;
			this.waypointSet = null;
			if (operation == 11)
				this.routeData = new Route();
			else this.routeData = null;
		}
		this.airspaceData = null;
		this.deviceName = "GPS Leonardo";
	}

// Track download
	private byte [] readTrackMemory(String trackInfo)
	throws GpsErrors.GpsException
	{
		// trackInfo is a summary line built by parseTrackList. Splitting on spaces gives index,
		// date, time, duration and, in fields[4], the 28 hex digits of the track's 14-byte list
		// entry. A shorter line returns null, which parseTrack turns into an empty track.
		String [] fields = trackInfo.split(" +");
		if (fields.length < 5)
			return null;
		int startBlock;
		int startOffset;
		int endBlock;
		int endOffset;
		try
		{
			byte [] data = ParseUtil.hexToBytes(fields[4]);
			if (data.length != 14)
				throw new GpsErrors.GpsException("Bad track info data");
			// Bytes 4-6 and 11-13 of the entry hold the start and end block numbers and offsets;
			// the two masks together give each block byte as an unsigned 0-255 value.
			startBlock = (data[4] & 0x7F) | (data[4] & 0x80);
			startOffset = ParseUtil.readInt16(data[5], data[6]);
			endBlock = (data[11] & 0x7F) | (data[11] & 0x80);
			endOffset = ParseUtil.readInt16(data[12], data[13]);
		}
		catch (NumberFormatException exc)
		{
			throw new GpsErrors.GpsException("Bad track info data");
		}
		GrowableByteBuffer buffer = new GrowableByteBuffer(20000);
		long time = System.currentTimeMillis();
		int index;
		int count;
		// The loop stays on a block and advances startOffset until fewer than 23 bytes remain in
		// the 4096-byte block, then moves to the next block at offset 0, wrapping 255 to 0. On the
		// end block it reads up to endOffset inclusive and stops when no whole record is left.
		// Example: startOffset 4080 on a middle block leaves 16 bytes, so count is 0 and the block
		// is skipped.
		for (int block=startBlock; ; )
		{
			if (block == endBlock)
			{
				// Rounds the inclusive range down to whole 23-byte records: offsets 0 to 99 give
				// 100 bytes, four records, count 92.
				count = (endOffset - startOffset + 1);
				count = count/23;
				count = count*23;
				if (count == 0)
					break;
			}
			else
			{
				index = 4096 - startOffset;
				count = index/23;
				count = count*23;
				if (count == 0)
				{
					block = (block + 1) & 0xFF;
					startOffset = 0;
					continue;
				}
			}
			// Each request is capped at 92 bytes, four records, so every reply and offset step
			// stays record-aligned.
			if (count > 92)
				count = 92;
			ArrayList<String> lines;
			if (bluetoothMode)
			{
				// Track memory is read with device id 2, unlike the id 1 used for waypoint, route
				// and airspace memory.
				sendBluetooth(buildReadRequest(2, block,
					startOffset, count));
				lines = readBluetoothLines(readCommand(),
					10000,
					10000, 1);
			}
			else
			{
				writeBytes(buildReadRequest(2, block,
					startOffset, count));
				lines = readSerialLines(readCommand(),
					1000,
					1000,
					1);
			}
			if (lines.size() == 0)
				throw new GpsErrors.GpsException("Memory read error (0)");
			// A reply must be a sentence part and a hex payload split by one comma. Any other
			// shape, or a payload whose length differs from count, aborts the whole download.
			String [] parts = lines.get(0).split(",");
			if (parts.length != 2)
				throw new GpsErrors.GpsException("Memory read error (1)");
			try
			{
				byte [] bufferBytes = ParseUtil.hexToBytes(parts[1]);
				if (bufferBytes.length != count)
					throw new GpsErrors.GpsException("Memory read error (2)");
				buffer.writeByteRange(bufferBytes, 0, bufferBytes.length);
			}
			catch (NumberFormatException exc)
			{
				throw new GpsErrors.GpsException("Memory read error (3)");
			}
			startOffset += count;
			if (cancelled || isCancelled())
				throw new GpsErrors.GpsException("Task cancelled");
			// Progress goes out at most about once a second; adding 1000 rather than resetting
			// keeps the schedule tied to the start time.
			if (System.currentTimeMillis() - time >= 1000)
			{
				publishProgress(statusKey, String.format(Locale.US,
					"%d bytes read", buffer.size()));
				time += 1000;
			}
		}
		if ((buffer.size() % 23) != 0)
			throw new GpsErrors.GpsException("Memory read error (4)");
		return buffer.toByteArray();
	}

// Waypoint download
	private byte [] readWaypointMemory()
	throws GpsErrors.GpsException
	{
		GrowableByteBuffer buffer = new GrowableByteBuffer(20000);
		long time = System.currentTimeMillis();
		int startBlock;
		int endBlock;
		if ((deviceModel == 0)
		|| (deviceModel == 2))
		{
			startBlock = 230;
			endBlock = 231;
		}
		else
		{
			startBlock = 228;
			endBlock = 229;
		}
		for (int block=startBlock; block<=endBlock; block++)
		{
			// Both waypoint blocks are read whole: offsets 0 through 4048 in steps of 44 give 93
			// slots per block, 186 slots or 8184 bytes in all, the size sendWaypoints stages.
			for (int offset=0; offset<4092;
				offset+=44)
			{
				ArrayList<String> lines;
				if (bluetoothMode)
				{
					sendBluetooth(buildReadRequest(1, block,
						offset, 44));
					lines = readBluetoothLines(readCommand(),
						5000,
						5000, 1);
				}
				else
				{
					writeBytes(buildReadRequest(1, block,
						offset, 44));
					lines = readSerialLines(readCommand(),
						1000,
						1000, 1);
				}
				if (lines.size() == 0)
					throw new GpsErrors.GpsException("Memory read error (0)");
				String [] parts = lines.get(0).split(",");
				if (parts.length != 2)
					throw new GpsErrors.GpsException("Memory read error (1)");
				try
				{
					byte [] bufferBytes = ParseUtil.hexToBytes(parts[1]);
					if (bufferBytes.length != 44)
						throw new GpsErrors.GpsException("Memory read error (2)");
					buffer.writeByteRange(bufferBytes, 0, bufferBytes.length);
				}
				catch (NumberFormatException exc)
				{
					throw new GpsErrors.GpsException("Memory read error (3)");
				}
				if (cancelled || isCancelled())
					throw new GpsErrors.GpsException("Task cancelled");
				if (System.currentTimeMillis() - time >= 1000)
				{
					publishProgress(statusKey, String.format(Locale.US,
						"%d bytes read", buffer.size()));
					time += 1000;
				}
			}
		}
		if ((buffer.size() % 44) != 0)
			throw new GpsErrors.GpsException("Memory read error (4)");
		return buffer.toByteArray();
	}

	private void sendWaypoints(ArrayList<Waypoint> waypoints)
	throws GpsErrors.GpsException
	{
		// An empty list returns before anything is read from or written to the device.
		if (waypoints.size() == 0)
			return;
		int startBlock, endBlock;
		if ((deviceModel == 0)
		|| (deviceModel == 2))
		{
			startBlock = 230;
			endBlock = 231;
		}
		else
		{
			startBlock = 228;
			endBlock = 229;
		}
		// Staging image of both waypoint blocks, 186 slots of 44 bytes, prefilled with 0xFF, the
		// byte parseWaypoints treats as an empty slot.
		byte [] staged = new byte[44*186];
		Arrays.fill(staged, (byte) 0xFF);
		publishProgress(statusKey, "Reading current waypoints");
		// Current waypoints are read first so they can be kept behind the new ones.
		byte [] existing = readWaypointMemory();
		int stagedBytes;
		int newIndex;
		int count = 0;
		int used = 0;
		// stagedBytes only caps the count at 186 new waypoints.
		for (newIndex=0, stagedBytes=0; newIndex<waypoints.size()
			&& stagedBytes<staged.length; newIndex++, stagedBytes+=44)
		{
			Waypoint waypoint = waypoints.get(newIndex);
			byte [] block = encodeWaypoint(waypoint);
			System.arraycopy(block, 0, staged, count*44,
				44);
			count++;
		}
		// Existing non-empty slots are packed after the new waypoints until 186 are staged; used
		// ends one past the last occupied slot seen. Example: 3 new waypoints with existing slots
		// 0 and 5 in use give count 5 and used 6.
		for (int i=0; i<existing.length && count<186; i+=44)
		{
			if (existing[i] != (byte) 0xFF)
			{
				used = i/44 + 1;
				System.arraycopy(existing, i, staged, count*44, 44);
				count++;
			}
		}
		int written = 0;
		int sent = 0;
		// Slots up to the last one in use are written, unused ones as 0xFF, and later slots keep
		// their contents.
		for (int block=startBlock; block<=endBlock; block++)
		{
			for (int i=0; i<4092; i+=44)
			{
				// Writing stops after max(count, used) slots; in the example 6 slots are written
				// and slot 5 gets 0xFF, erasing its old copy. The break only leaves the inner
				// loop, and the same check breaks again at once in the next block.
				if (sent >= Math.max(count, used)*44)
					break;
				// Progress is posted for slots 1, 11, 21 and so on.
				if ((written % 10) == 0)
				{
					publishProgress(statusKey, String.format(Locale.US,
						"Sending waypoint %d", written + 1));
				}
				written++;
				byte [] block1 = new byte[44];
				System.arraycopy(staged, sent, block1, 0, 44);
				ArrayList<String> response;
				if (bluetoothMode)
				{
					sendBluetooth(buildWriteRequest(block, i, block1));
					response = readBluetoothLines(writeCommand(),
						5000,
						5000, 1);
				}
				else
				{
					writeBytes(buildWriteRequest(block, i, block1));
					response = readSerialLines(writeCommand(),
						1000,
						1000, 1);
				}
				if (response.size() == 0)
					throw new GpsErrors.GpsException("Memory read error (0)");
				// Each write must be acknowledged by a $PDGFWMM sentence. Any other reply ends the
				// upload with a status message, not an exception, and later slots keep their
				// contents.
				if (!response.get(0).startsWith("$PDGFWMM"))
				{
					publishProgress(statusKey, String.format(
						Locale.US, "Bad response. %d waypoint(s) sent", written));
					return;
				}
				sent += 44;
			}
		}
		publishProgress(statusKey, String.format(Locale.US,
			"%d waypoint(s) sent", count));
	}

	private byte [] readCommand()
	{
		// Sentence name passed to the line readers when awaiting a memory-read reply; unlike the
		// request builders it has no checksum or line end.
		return new byte [] {'$', 'P', 'D', 'G', 'F', 'R', 'M', 'M'};
	}

	private byte [] writeCommand()
	{
		return new byte [] {'$', 'P', 'D', 'G', 'F', 'W', 'M', 'M'};
	}

	private byte [] productInfoCommand()
	{
		return new byte [] {'$', 'P', 'D', 'G', 'F', 'V', 'I', 'D'};
	}

	private byte [] productInfoRequest()
	{
		// Complete request sentence: the name, then '*', two hex checksum digits and CR LF, the
		// same framing buildReadRequest computes.
		return new byte [] {'$', 'P', 'D', 'G', 'F', 'V', 'I', 'D',
			'*', '4', 'E', 0x0D, 0x0A};
	}

	private byte [] trackListCommand()
	{
		return new byte [] {'$', 'P', 'D', 'G', 'F', 'F', 'L', 'L'};
	}

	private byte [] trackListRequest()
	{
		return new byte [] {'$', 'P', 'D', 'G', 'F', 'F', 'L', 'L',
			'*', '5', '3', 0x0D, 0x0A};
	}

	private void readAirspace()
	throws GpsErrors.GpsException
	{
		GrowableByteBuffer data = new GrowableByteBuffer(100000);
		// Airspace spans blocks 256 to 399, 144 blocks of 4096 bytes, read over Bluetooth only.
		// Each block takes 41 requests, forty of 100 bytes and one of 96. Reading stops at the
		// first block that is all 0xFF, which is not kept.
		int blockNum = 256;
		while (blockNum <= 399)
		{
			// The shown number counts down: 144 for block 256, 1 for block 399.
			publishProgress(statusKey, String.format(Locale.US,
				"Reading block (%d)", 1 + 399 - blockNum));
			byte [] memdata = new byte[4096];
			for (int i=0, offset=0; i<4096; )
			{
				int count = (4096 - i);
				if (count > 100)
					count = 100;
				sendBluetooth(buildReadRequest(1, blockNum, offset, count));
				ArrayList<String> response = readBluetoothLines(readCommand(),
					5000,
					5000, 1);
				if (response.size() == 0)
					throw new GpsErrors.GpsException("Memory read error (0)");
				String [] parts = response.get(0).split(",");
				if (parts.length != 2)
					throw new GpsErrors.GpsException("Memory read error (1)");
				byte [] buffer;
				try
				{
					buffer = ParseUtil.hexToBytes(parts[1]);
				}
				catch (NumberFormatException exc)
				{
					throw new GpsErrors.GpsException("Memory read error (3)");
				}
				if (buffer.length != count)
					throw new GpsErrors.GpsException("Memory read error (2)");
				System.arraycopy(buffer, 0, memdata, i, count);
				i += count;
				offset += count;
				if (cancelled || isCancelled())
					throw new GpsErrors.GpsException("Task cancelled");
			}
			boolean empty = true;
			for (int i=0; i<4096; i++)
			{
				if (memdata[i] != (byte) 0xFF)
				{
					empty = false;
					break;
				}
			}
			if (empty)
				break;
			data.writeByteArray(memdata);
			blockNum++;
		}
		// Stored for onPostExecute or attachActivity, which pass it to showAirspaceData.
		this.airspaceData = data.toByteArray();
		publishProgress(statusKey, "Airspace downloaded");
	}

	private void readProductInfo()
	throws GpsErrors.GpsException
	{
		publishProgress(statusKey, "Reading product data");

		ArrayList<String> response;
		if (bluetoothMode)
		{
			sendBluetooth(productInfoRequest());
			response = readBluetoothLines(productInfoCommand(),
				10000,
				10000, 1);
		}
		else
		{
			writeBytes(productInfoRequest());
			response = readSerialLines(productInfoCommand(),
				1000,
				1000, 1);
		}
		if (response.size() == 0)
			throw new GpsErrors.GpsException("Missing product data");
		// parseProductInfo returns null unless the reply starts with $PDGFVID and has at least
		// five fields, so both a missing and a malformed reply end here.
		product = parseProductInfo(response.get(0));
		if (product == null)
			throw new GpsErrors.GpsException("Missing product data");
		// The summary is published under infoKey rather than statusKey.
		product.summary = String.format(Locale.US,
			"%s, SN%s, SW%s", product.model,
			product.serialNumber, product.softwareVersion);
		publishProgress(infoKey, product.summary);
	}

	private void readRouteList()
	throws GpsErrors.GpsException
	{
		publishProgress(statusKey, "Getting route list");
		// Route memory has 12 slots at blocks 214 to 225. Each begins with a 17-byte header, a
		// waypoint count byte and a 16-byte name, followed by 44-byte point records.
		routeList = new ArrayList<>();
		byte [] waypointCounts = new byte[12];
		for (int blockIndex=0; blockIndex<12; blockIndex++)
		{
			sendBluetooth(buildReadRequest(1,
				214 + blockIndex, 0,
				17));
			ArrayList<String> response = readBluetoothLines(readCommand(),
				5000,
				5000, 1);
			if (response.size() == 0)
				throw new GpsErrors.GpsException("Memory read error (0)");
			String [] parts = response.get(0).split(",");
			if (parts.length != 2)
				throw new GpsErrors.GpsException("Memory read error (1)");
			try
			{
				byte [] data = ParseUtil.hexToBytes(parts[1]);
				if (data.length != 17)
					throw new GpsErrors.GpsException("Memory read error (2)");
				// The count byte is signed: positive means a named route, zero an empty route, and
				// a negative value such as an erased 0xFF an unused slot. Every slot adds one
				// entry, so list indexes match slot numbers.
				waypointCounts[blockIndex] = data[0];
				if (data[0] > 0)
				{
					StringBuilder nameBuilder = new StringBuilder();
					for (int i=1; i<data.length; i++)
					{
						if (data[i] == 0)
							break;
						// Adding 128 maps the signed byte range -128 to 127 onto a 0 to 255 index
						// into CharTable.CHARS.
						nameBuilder.append(CharTable.CHARS[data[i] + 128]);
					}
					routeList.add(nameBuilder.toString());
				}
				else if (data[0] == 0)
					routeList.add("Empty (no wpts)");
				else
					routeList.add("Empty");
			}
			catch (NumberFormatException exc)
			{
				throw new GpsErrors.GpsException("Memory read error (3)");
			}
			if (cancelled || isCancelled())
				throw new GpsErrors.GpsException("Task cancelled");
		}
		if (routeList.size() == 0)
			throw new GpsErrors.GpsException("No routes found");
		// Blocks until the list is answered; a negative selectedIndex means nothing was chosen,
		// and nothing more is read.
		waitForRouteList();
		if (selectedIndex < 0)
			return;
		// routeData is non-null only for operation 11, the only operation that calls this method.
		this.routeData.name = routeList.get(selectedIndex);
		int count = waypointCounts[selectedIndex];
		// A selected slot whose count is outside 1 to 92, including an empty or erased one, is
		// rejected before any point is read.
		if ((count < 1) || (count > 92))
		{
			throw new GpsErrors.GpsException(String.format(Locale.US,
				"Bad waypoint count (%d) in route header", count));
		}
		for (int pointIndex=0; pointIndex<count; pointIndex++)
		{
			// Point i lives at offset 17 + i*44 in its route's block; for example, the third point
			// is at 105.
			sendBluetooth(buildReadRequest(1,
				214 + selectedIndex,
				17 + pointIndex*44,
				44));
			ArrayList<String> response = readBluetoothLines(readCommand(),
				5000,
				5000, 1);
			if (response.size() == 0)
				throw new GpsErrors.GpsException("Memory read error (4)");
			String [] parts = response.get(0).split(",");
			if (parts.length != 2)
				throw new GpsErrors.GpsException("Memory read error (5)");
			try
			{
				byte [] data = ParseUtil.hexToBytes(parts[1]);
				if (data.length != 44)
					throw new GpsErrors.GpsException("Memory read error (6)");
				StringBuilder nameBuilder = new StringBuilder();
				RoutePoint point = new RoutePoint();
				// Point layout: name 0-5, latitude 6-9, longitude 10-13, altitude 14-15, flag 16,
				// description 17-32, radius 33-34, mode 35-36, role 39, start time 40-41, gate
				// count 42, gate interval 43; uploadRoute writes the same layout.
				for (int i=0; i<6; i++)
				{
					if (data[i] == 0)
						break;
					nameBuilder.append(CharTable.CHARS[data[i] + 128]);
				}
				point.name = nameBuilder.toString();
				point.latitude = ParseUtil.readFloat(
					data[6],
					data[7],
					data[8],
					data[9]);
				point.longitude = ParseUtil.readFloat(
					data[10],
					data[11],
					data[12],
					data[13]);
				point.altitude = ParseUtil.readInt16(
					data[15],
					data[14]);
				point.flag = (char) data[16];
				nameBuilder = new StringBuilder();
				for (int i=17;
					i<17 +
						16; i++)
				{
					if (data[i] == 0)
						break;
					nameBuilder.append(CharTable.CHARS[data[i] + 128]);
				}
				point.description = nameBuilder.toString();
				int radius = ParseUtil.toUnsignedShort(
					data[34],
					data[33]);
				// Stored radii above 50000 count in steps of ten past that point: stored 50100
				// becomes 50000 + 10*100 = 51000, and uploadRoute reverses this.
				if (radius > 50000)
					radius = 50000 + 10*(radius - 50000);
				point.radius = radius;
				// Modes 0 and 1 pass through; any other stored value, such as 0xFFFF, becomes 2.
				switch (ParseUtil.toUnsignedShort(data[36],
					data[35]))
				{
					case 0:
						point.mode = 0;
						break;
					case 1:
						point.mode = 1;
						break;
					default:
						point.mode = 2;
						break;
				}
				// Device byte 1 maps to role 0 and any unlisted byte to role 1, while 2 to 5 keep
				// their value; uploadRoute applies the inverse.
				switch (data[39])
				{
					case 1: point.role = 0; break;
					case 2: point.role = 2;
						break;
					case 3: point.role = 3; break;
					case 4: point.role = 4; break;
					case 5: point.role = 5;
						break;
					default: point.role = 1;
						break;
				}
				// Two bytes combine as first*60 + second, so 12 and 30 give 750; uploadRoute
				// splits the value back with /60 and %60.
				point.startTime = data[40]*60 +
					data[41];
				point.gateCount = data[42];
				point.gateInterval = data[43];
				routeData.waypoints.add(point);
				// Role 2 points carry the route's start time and gate settings; a later role 2
				// point overwrites an earlier one.
				if (point.role == 2)
				{
					routeData.startTime = point.startTime;
					routeData.gateCount = point.gateCount;
					routeData.gateInterval = point.gateInterval;
				}
			}
			catch (NumberFormatException exc)
			{
				throw new GpsErrors.GpsException("Memory read error (7)");
			}
			if (cancelled || isCancelled())
				throw new GpsErrors.GpsException("Task cancelled");
		}
	}

	private void readTracks()
	throws GpsErrors.GpsException
	{
		// Merges every track the user picked into the one trackLog. nextTrackNumber gives 1-based
		// indexes into trackList, or a negative value when none are left.
		trackLog.deviceInfo = product;
		int trackCount = 0;
		boolean firstTrack = true;
		while (true)
		{
			int trackIndex = nextTrackNumber();
			if (trackIndex < 0)
				break;
			// A one-second pause separates consecutive track reads.
			if (!firstTrack)
				pause(1000);
			else firstTrack = false;
			publishProgress(statusKey,
				String.format(Locale.US, "Reading track %d", trackIndex));
			byte [] memdata = readTrackMemory(trackList.get(trackIndex - 1));
			appendTrack(parseTrack(memdata));
			trackCount++;
			if (trackIndex == 0)
				break;
		}
		// The picked tracks together must yield at least one fix.
		if (trackLog.markers.size() == 0)
			throw new GpsErrors.GpsException("Missing tracklog data");
		trackLog.taskStatus = computeStats(trackLog.markers);
		trackLog.taskStatus.valid = true;
		// Source type is 0 for a merge of several tracks and 5 for a single track, the value
		// downloadTracks sets on each track.
		trackLog.taskStatus.sourceType = trackCount > 1 ? 0 : 5;
		publishProgress(statusKey, "Calculating statistics");
		// Statistics use the whole merged log, so they must come after the loop has appended every
		// track.
		trackLog.statistics = RouteFinder.findBestRoute(trackLog.markers,
			loopFlightGap, faiGreatestDistance);
		pause(500);
		if (calculateTriangles)
		{
			publishProgress(statusKey, "Calculating best triangles");
			trackLog.statistics.bestTriangles = RouteFinder.findBestPolygon(
				trackLog.markers, loopFlightGap);
			pause(500);
		}
	}

	private void readTrackList()
	throws GpsErrors.GpsException
	{
		publishProgress(statusKey, "Reading tracklist");
		String response;
		// The Bluetooth path waits with timeouts of 60000 and the USB path with 5000; both results
		// go through parseTrackList, which throws on a malformed or empty list.
		if (bluetoothMode)
		{
			sendBluetooth(trackListRequest());
			response = readBluetoothSentence(trackListCommand(),
				60000,
				60000);
		}
		else
		{
			writeBytes(trackListRequest());
			response = readUsbSentence(trackListCommand(),
				5000,
				5000);
		}
		this.trackList = parseTrackList(response);
		if (trackList.size() == 0)
			throw new GpsErrors.GpsException("Missing tracklist");
	}

	private void downloadTracks()
	throws GpsErrors.GpsException
	{
		// Mode 5 writes each track into the document tree at outputUri, and other modes save
		// through saveTrackToFile while collecting a log. If the tree cannot be opened, a message
		// is posted and nothing is downloaded.
		DocumentFile folder = null;
		if (mode == 5)
		{
			folder = DocumentFile.fromTreeUri(context, outputUri);
			if (folder == null)
			{
				publishProgress(statusKey, "Failed to open folder");
				return;
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
			gpsDump.getBaseContext());
		// Tracks without pilot data get the stored userName, trimmed, or "Me" when the preference
		// is unset.
		String userName = prefs.getString("userName", "Me");
		if (userName != null)
			userName = userName.trim();
		else userName = "Me";
		boolean firstTrack = true;
		StringBuilder log = new StringBuilder();
		while (true)
		{
			int trackIndex = nextTrackIndex();
			if (trackIndex < 0)
				break;
			if (firstTrack)
				firstTrack = false;
			else pause(1000);
			publishProgress(statusKey,
				String.format(Locale.US, "Track %d: Downloading", trackIndex));
			byte [] memdata = readTrackMemory(trackList.get(trackIndex - 1));
			TrackLog track = parseTrack(memdata);
			// Empty tracks are reported and skipped, never saved.
			if (track.markers.isEmpty())
			{
				publishProgress(statusKey,
					String.format(Locale.US, "Track %d: Empty", trackIndex));
				if (trackIndex == 0)
					break;
				continue;
			}
			track.deviceInfo = product;
			track.taskStatus = computeStats(track.markers);
			track.taskStatus.valid = true;
			track.taskStatus.sourceType = 5;
			if (track.pilot == null)
			{
				track.pilot = new PilotInfo();
				track.pilot.name = userName;
			}
			// trackLog starts empty for operation 0, so it becomes the first non-empty track
			// saved, which onPostExecute later shows.
			if (trackLog.markers.size() == 0)
				trackLog = track;
			if (mode == 5)
				writeTrackToFolder(folder, track, trackIndex);
			else saveTrackToFile(track, trackIndex, log);
			if (trackIndex == 0)
				break;
		}
		// Modes 3 and 4 finish by saving the collected log through saveBatchFile instead of
		// posting a completion message.
		if ((mode == 3)
			|| (mode == 4))
			saveBatchFile(log.toString());
		else publishProgress(statusKey, "Download completed");
	}

	private void readWaypoints()
	throws GpsErrors.GpsException
	{
		publishProgress(statusKey, "Reading waypoints");
		// product is already set because doInBackground runs readProductInfo first.
		waypointSet.deviceInfo = product;
		byte [] memdata = readWaypointMemory();
		waypointSet.entries = parseWaypoints(memdata);
		// An empty waypoint memory is treated as an error, not as an empty result.
		if (waypointSet.entries.size() == 0)
			throw new GpsErrors.GpsException("Missing waypoint data");
		else if (waypointSet.entries.size() == 1)
			publishProgress(statusKey, "1 waypoint");
		else publishProgress(statusKey, String.format(Locale.US,
			"%d waypoints", waypointSet.entries.size()));
		pause(500);
	}

	private void uploadAirspace()
	throws GpsErrors.GpsException
	{
		// Encoded airspace fills blocks from 256 upward, 4096 bytes each, so a 10000-byte payload
		// needs (10000 + 4095) / 4096 = 3 blocks. Each block is sent as 100-byte writes plus one
		// shorter final write: a full block is forty writes and 96 bytes.
		byte [] payload = RouteEncoder.encodeBinary(uploadPayload);
		if (payload.length == 0)
		{
			publishProgress(statusKey, "Error: No data to upload");
			return;
		}
		int blocksRemaining = (payload.length + 4095) / 4096;
		int totalBlocks = blocksRemaining;
		byte [] chunk = new byte[100];
		for (int block=256;
			block<=399; block++)
		{
			// pos is this block's start in the payload; once it passes the end, each remaining
			// block up to 399 is only marked empty.
			int pos = (block - 256) * 4096;
			if (pos < payload.length)
			{
				publishProgress(statusKey, String.format(Locale.US,
					"Uploading to block %d (%d)", block, blocksRemaining));
				int remaining = payload.length - pos;
				if (remaining > 4096)
					remaining = 4096;
				int offset = 0;
				while (remaining > 0)
				{
					// When a block's remainder is an exact multiple of 100, the loop ends as
					// remaining reaches 0, with no short final write.
					if (remaining >= 100)
					{
						System.arraycopy(payload, pos, chunk, 0, 100);
						sendBluetooth(buildWriteRequest(block, offset, chunk));
						ArrayList<String> response = readBluetoothLines(writeCommand(),
							5000,
							5000, 1);
						if (response.size() == 0)
						{
							throw new GpsErrors.GpsException(String.format(Locale.US,
								"Block %d write ack error", block));
						}
						if (!response.get(0).startsWith("$PDGFWMM"))
						{
							throw new GpsErrors.GpsException(String.format(Locale.US,
								"Block %d write response error", block));
						}
						if (cancelled || isCancelled())
							throw new GpsErrors.GpsException("Task cancelled");
						pos += 100;
						offset += 100;
						remaining -= 100;
					}
					else
					{
						byte [] lastChunk = new byte[remaining];
						System.arraycopy(payload, pos, lastChunk, 0, remaining);
						sendBluetooth(buildWriteRequest(block, offset, lastChunk));
						ArrayList<String> response = readBluetoothLines(writeCommand(),
							5000,
							5000, 1);
						if (response.size() == 0)
						{
							throw new GpsErrors.GpsException(String.format(Locale.US,
								"Block %d write ack error", block));
						}
						if (!response.get(0).startsWith("$PDGFWMM"))
						{
							throw new GpsErrors.GpsException(String.format(Locale.US,
								"Block %d write response error", block));
						}
						if (cancelled || isCancelled())
							throw new GpsErrors.GpsException("Task cancelled");
						break;
					}
				}
				blocksRemaining--;
			}
			else
			{
				// During the fill phase, progress is posted every fourth block.
				if ((block & 3)== 0)
				{
					publishProgress(statusKey, String.format(Locale.US,
						"%d blocks uploaded (%d)", totalBlocks,
						399 - block));
				}
				// Each unused block gets a single 100-byte write of 0xFF at offset 0; the rest of
				// that block is not written.
				Arrays.fill(chunk, (byte) 0xFF);
				sendBluetooth(buildWriteRequest(block, 0, chunk));
				ArrayList<String> response = readBluetoothLines(writeCommand(),
					5000,
					5000, 1);
				if (response.size() == 0)
				{
					throw new GpsErrors.GpsException(String.format(Locale.US,
						"Block %d write ack error", block));
				}
				if (!response.get(0).startsWith("$PDGFWMM"))
				{
					throw new GpsErrors.GpsException(String.format(Locale.US,
						"Block %d write response error", block));
				}
				if (cancelled || isCancelled())
					throw new GpsErrors.GpsException("Task cancelled");
			}
		}
		publishProgress(statusKey, "Airspace uploaded");
	}

	private void uploadRoute()
	throws GpsErrors.GpsException
	{
		// The first of the 12 route slots whose 17-byte header is all 0xFF is used; if none is,
		// the upload fails before writing anything.
		int freeBlock = -1;
		for (int blockIndex=0; blockIndex<12; blockIndex++)
		{
			sendBluetooth(buildReadRequest(1,
				214 + blockIndex, 0,
				17));
			ArrayList<String> response = readBluetoothLines(readCommand(),
				5000,
				5000, 1);
			if (response.size() == 0)
				throw new GpsErrors.GpsException("Memory read error (0)");
			String [] parts = response.get(0).split(",");
			if (parts.length != 2)
				throw new GpsErrors.GpsException("Memory read error (1)");
			try
			{
				byte [] data = ParseUtil.hexToBytes(parts[1]);
				if (data.length != 17)
					throw new GpsErrors.GpsException("Memory read error (2)");
				boolean blockEmpty = true;
				for (int i=0; i<data.length; i++)
				{
					if (data[i] != (byte) 0xFF)
					{
						blockEmpty = false;
						break;
					}
				}
				if (cancelled || isCancelled())
					throw new GpsErrors.GpsException("Task cancelled");
				if (blockEmpty)
				{
					freeBlock = blockIndex;
					break;
				}
			}
			catch (NumberFormatException exc)
			{
				throw new GpsErrors.GpsException("Memory read error (3)");
			}
		}
		if (freeBlock < 0)
			throw new GpsErrors.GpsException("No free block for route");
		// Turns the slot index into its block number, for example slot 3 into block 217.
		freeBlock += 214;
		byte [] headData = new byte[17];
		// The header holds the point count byte and then the name as 16 single-byte characters,
		// cut at 16 and padded with spaces; each char is cast to its low byte.
		headData[0] = (byte) route.waypoints.size();
		for (int i=0, pos=1; i<16;
			i++, pos++)
		{
			if (i < route.name.length())
				headData[pos] = (byte) route.name.charAt(i);
			else headData[pos] = ' ';
		}
		sendBluetooth(buildWriteRequest(freeBlock, 0, headData));
		ArrayList<String> response = readBluetoothLines(writeCommand(),
			5000,
			5000, 1);
		if (response.size() == 0)
			throw new GpsErrors.GpsException("Memory read error (4)");
		if (!response.get(0).startsWith("$PDGFWMM"))
		{
			publishProgress(statusKey, "Bad route head write response");
			return;
		}
		for (int i=0; i<route.waypoints.size(); i++)
		{
			RoutePoint waypoint = route.waypoints.get(i);
			// Encodes the 44-byte record readRouteList decodes, multi-byte numbers low byte first:
			// floats as their IEEE bit patterns, altitude in bytes 14-15 and radius in 33-34.
			byte [] blockData = new byte[44];
			int j, pos;
			for (j=0, pos=0; j<6; j++, pos++)
			{
				if (j < waypoint.name.length())
					blockData[pos] = (byte) waypoint.name.charAt(j);
				else blockData[pos] = ' ';
			}
			int value = Float.floatToIntBits((float) waypoint.latitude);
			blockData[pos++] = (byte) (value & 0xFF);
			blockData[pos++] = (byte) ((value >> 8) & 0xFF);
			blockData[pos++] = (byte) ((value >> 16) & 0xFF);
			blockData[pos++] = (byte) ((value >> 24) & 0xFF);
			value = Float.floatToIntBits((float) waypoint.longitude);
			blockData[pos++] = (byte) (value & 0xFF);
			blockData[pos++] = (byte) ((value >> 8) & 0xFF);
			blockData[pos++] = (byte) ((value >> 16) & 0xFF);
			blockData[pos++] = (byte) ((value >> 24) & 0xFF);
			value = waypoint.altitude;
			blockData[pos++] = (byte) (value & 0xFF);
			blockData[pos++] = (byte) ((value >> 8) & 0xFF);
			blockData[pos++] = (byte) waypoint.flag;
			for (j=0; j<16; j++, pos++)
			{
				if (j < waypoint.description.length())
					blockData[pos] = (byte) waypoint.description.charAt(j);
				else blockData[pos] = ' ';
			}
			int r = waypoint.radius;
			// Inverse of the radius scaling in readRouteList: 51000 is stored as 50000 + 1000/10 =
			// 50100, and the division drops any remainder below 10.
			if (r > 50000)
				r = 50000 + ((r - 50000)/10);	
			blockData[pos++] = (byte) (r & 0xFF);
			blockData[pos++] = (byte) ((r >> 8) & 0xFF);
			// Mode byte 35 is 0 for mode 0 and 1 for anything else, and bytes 36-38 are zero, so a
			// mode 2 point reads back as mode 1.
			blockData[pos++] = (byte)
				(((waypoint.mode == 0) ? 0 : 1) & 0xFF);
			blockData[pos++] = (byte) 0;
			blockData[pos++] = (byte) 0;
			blockData[pos++] = (byte) 0;
			// Role 0 becomes device byte 1 and any role outside 2 to 5 becomes 0, which
			// readRouteList reads back as role 1.
			switch (waypoint.role)
			{
				case 0: value = 1; break;
				case 2: value = 2; break;
				case 3: value = 3; break;
				case 4: value = 4; break;
				case 5: value = 5; break;
				default: value = 0; break;
			}
			blockData[pos++] = (byte) (value & 0xFF);
			value = waypoint.startTime;
			blockData[pos++] = (byte) (value/60);
			blockData[pos++] = (byte) (value%60);
			blockData[pos++] = (byte) waypoint.gateCount;
			blockData[pos++] = (byte) waypoint.gateInterval;
			// Point i is written at offset 17 + i*44, right after the header.
			sendBluetooth(buildWriteRequest(freeBlock,
				17 + i*44,
				blockData));
			response = readBluetoothLines(writeCommand(),
				5000,
				5000, 1);
			if (response.size() == 0)
				throw new GpsErrors.GpsException("Memory read error (5)");
			// On a bad reply the header is already written, so the slot may show more points than
			// were stored.
			if (!response.get(0).startsWith("$PDGFWMM"))
			{
				publishProgress(statusKey, "Bad waypoint write response");
				return;
			}
		}
		publishProgress(statusKey, "Route upload complete");
	}

	private void uploadSavedWaypoints()
	throws GpsErrors.GpsException
	{
		sendWaypoints(waypointSource.entries);
	}

	private void appendTrack(TrackLog track)
	throws GpsErrors.GpsException
	{
		// A null or empty track adds nothing.
		if (track == null)
			return;
		if (track.markers.isEmpty())
			return;
		if (!trackLog.markers.isEmpty())
		{
			int lastLogged = trackLog.markers.size() - 1;
			// A track starting after the last logged fix is appended. Otherwise it must fit whole
			// into a gap: it goes before the first logged fix later than its last fix, provided
			// the fix before that is earlier than its first. Example: with fixes at 10-20 and
			// 50-60, a track at 30-40 goes before 50, while one at 15-35 finds no gap and throws.
			if (trackLog.markers.get(lastLogged).timestamp >=
				track.markers.get(0).timestamp)
			{
				boolean found = false;
				// previous starts at 0, so a track lying wholly before the first logged fix is
				// inserted at the front.
				long previous = 0;
				long first = track.markers.get(0).timestamp;
				long last = track.markers.get(track.markers.size() - 1).timestamp;
				for (int i=0; i<trackLog.markers.size(); i++)
				{
					long timestamp = trackLog.markers.get(i).timestamp;
					if ((timestamp > last) && (previous < first))
					{
						for (int j=0; j<track.markers.size(); j++)
							trackLog.markers.add(i + j, track.markers.get(j));
						found = true;
						break;
					}
					previous = timestamp;
				}
				if (!found)
					throw new GpsErrors.GpsException("Overlapping timestamps");
				return;
			}
		}
		trackLog.markers.addAll(track.markers);
	}

// Parsing
	private DeviceInfo parseProductInfo(String response)
	{
		if (response.length() > 0)
		{
			String [] fields = response.split(",");
			// Expected reply: $PDGFVID, model, software version, serial number and hardware
			// version, comma-separated; extra fields are ignored.
			if ((fields.length >= 5) && fields[0].equals("$PDGFVID"))
			{
				DeviceInfo identity = new DeviceInfo();
				identity.model = fields[1].trim();
				identity.hardwareVersion = fields[4].trim();
				identity.serialNumber = fields[3].trim();
				identity.softwareVersion = fields[2].trim();
				identity.manufacturer = "Leonardo";
				return identity;
			}
		}
		return null;
	}

	private ArrayList<String> parseTrackList(String response)
	throws GpsErrors.GpsException
	{
		// Reply shape: $PDGFFLL, a decimal track count, then one hex string of 28 digits (14
		// bytes) per track; the string's length must match the count exactly.
		String [] fields = response.split(",");
		if (fields.length < 3)
			throw new GpsErrors.GpsException("Bad track list data");
		if (!fields[0].equals("$PDGFFLL"))
			throw new GpsErrors.GpsException("Bad track list data");
		int trackCount = 0;
		try
		{
			trackCount = ParseUtil.parseUnsignedInt(fields[1].trim());
		}
		catch (NumberFormatException ex)
		{
			throw new GpsErrors.GpsException("Bad track count");
		}
		if (trackCount == 0)
			throw new GpsErrors.GpsException("No track list data");
		if (fields[2].length() != trackCount*56/2)
			throw new GpsErrors.GpsException("Bad track list data");
		ArrayList<String> parsedList = new ArrayList<>();
		int [] rawBuffer = new int[14];
		Calendar stamper = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
		for (int trackIndex=0; trackIndex<trackCount; trackIndex++)
		{
			// Entries are taken from the end of the string, so the first list line, numbered 1, is
			// the last entry the device sent. Example with 3 tracks: trackIndex 0 takes characters
			// 56 to 84.
			String encoded = fields[2].substring((trackCount - trackIndex - 1)*56/2,
				(trackCount - trackIndex)*56/2);
			// Hex digits are decoded by hand in either case; an even position starts a byte and
			// the next one completes it, filling the 14 values.
			for (int pos=0; pos<encoded.length(); pos++)
			{
				int number = encoded.charAt(pos);
				if ((number >= 0x30) && (number <= 0x39))
					number -= 0x30;
				else if ((number >= 0x41) && (number <= 0x46))
					number = number - 0x41 + 10;
				else if ((number >= 0x61) && (number <= 0x66))
					number = number - 0x61 + 10;
				else throw new GpsErrors.GpsException("Bad track list data");
				if ((pos & 1) == 0)
					rawBuffer[pos/2] = number;
				else rawBuffer[pos/2] = (rawBuffer[pos/2] << 4) + number;
			}
			// Bytes 0-3 and 7-10 are the start and end times, little-endian; bytes 4-6 and 11-13
			// are left for readTrackMemory to decode from the appended entry.
			long startTime = (long) rawBuffer[0] +
				((long) rawBuffer[1] << 8) + ((long) rawBuffer[2] << 16) +
				((long) rawBuffer[3] << 24);
			long endTime = (long) rawBuffer[7] +
				((long) rawBuffer[8] << 8) + ((long) rawBuffer[9] << 16) +
				((long) rawBuffer[10] << 24);
			if (endTime < startTime)
				throw new GpsErrors.GpsException("Bad track list data");
			stamper.clear();
			// Device times count seconds from the GPS epoch (1980-01-06)
			stamper.setTimeInMillis((315964800L +
				startTime)*1000);
			// Duration prints as hours, minutes and seconds, so 3725 becomes 01:02:05.
			int durationSeconds = (int) (endTime - startTime);
			// The date prints as day.month.two-digit year in UTC. The raw entry comes last, as the
			// fifth space-separated field that readTrackMemory reads.
			String summary = String.format(Locale.US,
				"%d %02d.%02d.%02d %02d:%02d:%02d %02d:%02d:%02d %s",
				trackIndex + 1,
				stamper.get(Calendar.DAY_OF_MONTH),
				stamper.get(Calendar.MONTH) + 1,
				stamper.get(Calendar.YEAR) - 2000,
				stamper.get(Calendar.HOUR_OF_DAY),
				stamper.get(Calendar.MINUTE),
				stamper.get(Calendar.SECOND),
				durationSeconds/3600,
				(durationSeconds/60)%60,
				durationSeconds%60,
				encoded);
			parsedList.add(summary);
		}
		return parsedList;
	}

	private TrackLog parseTrack(byte [] memdata)
	{
		TrackLog track = new TrackLog();
		if (memdata != null)
		{
			// Memory is a run of 23-byte fixes. Bytes 1-4 hold the time, converted with the same
			// epoch offset as parseTrackList into Unix milliseconds. Bytes 5-8 and 9-12 hold float
			// bit patterns, 13-14 pressure and 21-22 altitude. A null input gives an empty track.
			for (int i=0; i<memdata.length; i+=23)
			{
				Fix fix = new Fix();
				fix.timestamp = (315964800L +
					ParseUtil.readInt32AsLong(memdata[i + 4],
					memdata[i + 3],
					memdata[i + 2],
					memdata[i + 1]))*1000;
				fix.latitude = Float.intBitsToFloat(ParseUtil.readInt32(
					memdata[i + 8],
					memdata[i + 7],
					memdata[i + 6],
					memdata[i + 5]));
				fix.longitude = Float.intBitsToFloat(ParseUtil.readInt32(
					memdata[i + 12],
					memdata[i + 11],
					memdata[i + 10],
					memdata[i + 9]));
				fix.pressure = ParseUtil.readInt16(
					memdata[i + 13],
					memdata[i + 14]);
				fix.altitude = ParseUtil.readInt16(
					memdata[i + 21],
					memdata[i + 22]);
				track.markers.add(fix);
			}
		}
		return track;
	}

	private ArrayList<Waypoint> parseWaypoints(byte [] memdata)
	{
		ArrayList<Waypoint> waypoints = new ArrayList<>();
		if (memdata != null)
		{
			for (int i=0; i<memdata.length; i+=44)
			{
				int offset = i;
				// A slot whose first byte is 0xFF is empty and skipped; the 6-character name and
				// 16-character description are mapped through CharTable and trimmed.
				if (memdata[offset] != (byte) 0xFF)
				{
					Waypoint waypoint = new Waypoint();
					StringBuilder builder = new StringBuilder();
					for (int j=0; j<6; j++)
						builder.append(CharTable.CHARS[memdata[offset + j] + 128]);
					waypoint.name = builder.toString().trim();
					builder = new StringBuilder();
					for (int j=0; j<16; j++)
						builder.append(CharTable.CHARS[memdata[offset + 17 + j] + 128]);
					waypoint.description = builder.toString().trim();
					waypoint.latitude = Float.intBitsToFloat(ParseUtil.readInt32(
						memdata[offset + 9],
						memdata[offset + 8],
						memdata[offset + 7],
						memdata[offset + 6]));
					waypoint.longitude = Float.intBitsToFloat(ParseUtil.readInt32(
						memdata[offset + 13],
						memdata[offset + 12],
						memdata[offset + 11],
						memdata[offset + 10]));
					waypoint.elevation = ParseUtil.readInt16(
						memdata[offset + 15],
						memdata[offset + 14]);
					// Byte 16 is the active flag: 1 means active for models 0 and 1, 'A' for the
					// others, matching encodeWaypoint.
					if ((deviceModel == 0) ||
						(deviceModel == 1))
						waypoint.isActive = (memdata[offset + 16] == 1);
					else waypoint.isActive =
						(memdata[offset + 16] == (byte) 'A');
					// Every parsed waypoint starts selected.
					waypoint.isSelected = true;
					waypoints.add(waypoint);
				}
			}
		}
		return waypoints;
	}

// Encoding
	private byte [] encodeWaypoint(Waypoint waypoint)
	{
		byte [] block = new byte[44];
		for (int i=0; i<44; i++)
			block[i] = 0;
		int offset = 0;
		// Builds the 44-byte slot parseWaypoints reads: space-padded name, float bit patterns and
		// elevation low byte first, active flag, then space-padded description; bytes 33 to 43
		// stay zero.
		for (int j=0; j<6; j++)
		{
			if (j < waypoint.name.length())
				block[offset + j] = (byte) waypoint.name.charAt(j);
			else block[offset + j] = ' ';
		}
		int value = Float.floatToIntBits((float) waypoint.latitude);
		block[offset + 6] = (byte) (value & 0xFF);
		block[offset + 7] = (byte) ((value >> 8) & 0xFF);
		block[offset + 8] = (byte) ((value >> 16) & 0xFF);
		block[offset + 9] = (byte) ((value >> 24) & 0xFF);
		value = Float.floatToIntBits((float) waypoint.longitude);
		block[offset + 10] = (byte) (value & 0xFF);
		block[offset + 11] = (byte) ((value >> 8) & 0xFF);
		block[offset + 12] = (byte) ((value >> 16) & 0xFF);
		block[offset + 13] = (byte) ((value >> 24) & 0xFF);
		value = waypoint.elevation;
		block[offset + 14] = (byte) (value & 0xFF);
		block[offset + 15] = (byte) ((value >> 8) & 0xFF);
		if ((deviceModel == 0) ||
			(deviceModel == 1))
			block[offset + 16] = (waypoint.isActive) ? (byte) 1 : (byte) 3;
		else block[offset + 16] =
			(waypoint.isActive) ? (byte)'A' : (byte)' ';
		for (int j=0; j<16; j++)
		{
			if (j < waypoint.description.length())
				block[offset + 17 + j] =
					(byte) waypoint.description.charAt(j);
			else block[offset + 17 + j] =' ';
		}
		return block;
	}

// Commands
	private byte [] buildReadRequest(int devId, int address, int offset, int count)
	{
		// Builds $PDGFRMM,devId,address,offset,count followed by '*', checksum and CR LF, with
		// decimal numbers and no leading zeros. Address takes at most three digits and offset and
		// count four, so at most 29 bytes reach the 80-byte scratch buffer. Example: (1, 230, 44,
		// 44) gives $PDGFRMM,1,230,44,44 before the checksum.
		byte [] cmd = new byte[80];
		int pos = 0;
		cmd[pos++] = '$';
		cmd[pos++] = 'P';
		cmd[pos++] = 'D';
		cmd[pos++] = 'G';
		cmd[pos++] = 'F';
		cmd[pos++] = 'R';
		cmd[pos++] = 'M';
		cmd[pos++] = 'M';
		cmd[pos++] = ',';
		cmd[pos++] = (byte) (devId + 0x30);
		cmd[pos++] = ',';
		if (address >= 100)
			cmd[pos++] = (byte) ((address / 100) + 0x30);
		if (address >= 10)
			cmd[pos++] = (byte) (((address / 10) % 10) + 0x30);
		cmd[pos++] = (byte) ((address % 10) + 0x30);
		cmd[pos++] = ',';
		if (offset >= 1000)
			cmd[pos++] = (byte) ((offset / 1000) + 0x30);
		if (offset >= 100)
			cmd[pos++] = (byte) (((offset / 100) % 10) + 0x30);
		if (offset >= 10)
			cmd[pos++] = (byte) (((offset / 10) % 10) + 0x30);
		cmd[pos++] = (byte) ((offset % 10) + 0x30);
		cmd[pos++] = ',';
		if (count >= 1000)
			cmd[pos++] = (byte) ((count / 1000) + 0x30);
		if (count >= 100)
			cmd[pos++] = (byte) (((count / 100) % 10) + 0x30);
		if (count >= 10)
			cmd[pos++] = (byte) (((count / 10) % 10) + 0x30);
		cmd[pos++] = (byte) ((count % 10) + 0x30);
		int end = pos;
		int checksum = 0;
		// The checksum XORs every byte after '$' up to the '*' and is written as two uppercase hex
		// digits.
		for (int i=1; i<end; i++)
			checksum ^= cmd[i];
		cmd[pos++] = '*';
		int value = (checksum >> 4) & 0x0F;
		if (value < 10)
			cmd[pos++] = (byte) (value + 0x30);
		else cmd[pos++] = (byte) (value + 0x41 - 10);
		value = checksum & 0x0F;
		if (value < 10)
			cmd[pos++] = (byte) (value + 0x30);
		else cmd[pos++] = (byte) (value + 0x41 - 10);
		cmd[pos++] = 0x0D;
		cmd[pos++] = 0x0A;
		byte [] output = new byte[pos];
		System.arraycopy(cmd, 0, output, 0, pos);
		return output;
	}

	private byte [] buildWriteRequest(int address, int offset, byte [] data)
	{
		// Same framing as buildReadRequest, but with $PDGFWMM, device id fixed at 1, a byte count
		// of up to three digits, and the data as uppercase hex after one more comma. The 40 spare
		// bytes hold header and trailer, so a 100-byte chunk becomes count 100 plus 200 hex
		// digits.
		byte [] cmd = new byte[40 + 2*data.length];
		int pos = 0;
		cmd[pos++] = '$';
		cmd[pos++] = 'P';
		cmd[pos++] = 'D';
		cmd[pos++] = 'G';
		cmd[pos++] = 'F';
		cmd[pos++] = 'W';
		cmd[pos++] = 'M';
		cmd[pos++] = 'M';
		cmd[pos++] = ',';
		cmd[pos++] = (byte) (0x30 + 1);
		cmd[pos++] = ',';
		if (address >= 100)
			cmd[pos++] = (byte) ((address / 100) + 0x30);
		if (address >= 10)
			cmd[pos++] = (byte) (((address / 10) % 10) + 0x30);
		cmd[pos++] = (byte) ((address % 10) + 0x30);
		cmd[pos++] = ',';
		if (offset >= 1000)
			cmd[pos++] = (byte) ((offset / 1000) + 0x30);
		if (offset >= 100)
			cmd[pos++] = (byte) (((offset / 100) % 10) + 0x30);
		if (offset >= 10)
			cmd[pos++] = (byte) (((offset / 10) % 10) + 0x30);
		cmd[pos++] = (byte) ((offset % 10) + 0x30);
		cmd[pos++] = ',';
		int count = data.length;
		if (count >= 100)
			cmd[pos++] = (byte) ((count / 100) + 0x30);
		if (count >= 10)
			cmd[pos++] = (byte) (((count / 10) % 10) + 0x30);
		cmd[pos++] = (byte) ((count % 10) + 0x30);
		cmd[pos++] = ',';
		for (byte datum : data) {
			// count is reused here to hold each nibble of the current byte.
			count = (datum >> 4) & 0x0F;
			if (count < 10)
				cmd[pos++] = (byte) (count + 0x30);
			else cmd[pos++] = (byte) (count + 0x41 - 10);
			count = datum & 0x0F;
			if (count < 10)
				cmd[pos++] = (byte) (count + 0x30);
			else cmd[pos++] = (byte) (count + 0x41 - 10);
		}
		int end = pos;
		int checksum = 0;
		for (int i=1; i<end; i++)
			checksum ^= cmd[i];
		cmd[pos++] = '*';
		int value = (checksum >> 4) & 0x0F;
		if (value < 10)
			cmd[pos++] = (byte) (value + 0x30);
		else cmd[pos++] = (byte) (value + 0x41 - 10);
		value = checksum & 0x0F;
		if (value < 10)
			cmd[pos++] = (byte) (value + 0x30);
		else cmd[pos++] = (byte) (value + 0x41 - 10);
		cmd[pos++] = 0x0D;
		cmd[pos++] = 0x0A;
		byte [] output = new byte[pos];
		System.arraycopy(cmd, 0, output, 0, pos);
		return output;
	}

	@Override
	protected void onProgressUpdate(String... messages)
	{
		// Messages arrive as key and text pairs, statusKey or infoKey first; updates are dropped
		// while no activity is attached.
		if (gpsDump != null)
			gpsDump.dispatchMessage(this.taskId, messages[0], messages[1]);
	}

	@Override
	protected Integer doInBackground(Integer... arguments) 
	{
		// Operations outside the seven handled codes skip connecting and only report an error.
		if ((operation == 0) ||
			(operation == 1) ||
			(operation == 2) ||
			(operation == 3) ||
			(operation == 4) ||
			(operation == 11) ||
			(operation == 10))
		{
			try
			{
				if (bluetoothMode)
				{
					publishProgress(infoKey, "Bluetooth access");
					publishProgress(statusKey, "Waiting for activation");
					// In Bluetooth mode this polls every 100 until deviceReady is set and returns
					// early if the task is cancelled meanwhile.
					while (!deviceReady)
					{
						if (cancelled || isCancelled())
						{
							publishProgress(statusKey, "Task cancelled");
							return 0;
						}
						pause(100);
					}
					connect();
				}
				else
				{
					// A failed open returns without a status message; the USB port speed follows
					// deviceModel.
					if (!openDevice())
						return 0;
					readDeviceDescriptor();
					if ((deviceModel == 0) ||
						(deviceModel == 1))
						configurePort(38400, 2);
					else configurePort(115200, 2);
				}
				// Product info is read first for every operation, which sets product for the
				// downloads below.
				readProductInfo();
				if (operation == 0)
				{
					readTrackList();
					waitForTrackList();
					if (mode == 2)
						readTracks();
					else if ((mode == 5) ||
						(mode == 3) ||
						(mode == 4))
						downloadTracks();
					else publishProgress(statusKey, "Unsupported operation");
				}
				else if (operation == 1)
					readWaypoints();
				else if (operation == 2)
					uploadSavedWaypoints();
				else if (operation == 3)
					readAirspace();
				else if (operation == 4)
					uploadAirspace();
				else if (operation == 11)
					readRouteList();
				else uploadRoute();
				// Resources are released both on success and on a GpsException, whose message
				// becomes the final status.
				releaseResources();
			}
			catch (GpsErrors.GpsException exc)
			{
				releaseResources();
				publishProgress(statusKey, exc.formatMessage());
			}
		}
		else publishProgress(statusKey, "Unsupported operation");
		return 0;
	}

	@Override
	protected void onCancelled()
	{
		// Marking the task finished and cancelled keeps attachActivity and onPostExecute from
		// showing a result; the activity is then told and the connection freed.
		finished = true;
		cancelled = true;
		if (gpsDump != null)
			gpsDump.onCancelTask();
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
		// Called when an activity attaches, for example after recreation. If the task has already
		// finished, the stored result is delivered as onPostExecute would, except that track
		// downloads always go to showTrackLog whatever the mode.
		gpsDump = (GpsDump) activity;
		if (finished && (gpsDump != null))
		{
			if ((operation == 0) && !cancelled)
				gpsDump.showTrackLog(trackLog, null);
			else if ((operation == 1) && !cancelled)
				gpsDump.showRouteOrWaypoint(waypointSet, null, false);
			else if ((operation == 11) && !cancelled)
				gpsDump.showRouteData(routeData);
			else if ((operation == 3) && !cancelled)
				gpsDump.showAirspaceData(airspaceData, operation);
			else gpsDump.onClearTask();
			releaseResources();
			finishTask();
		}
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		finished = true;
		if (gpsDump != null)
		{
			// Track results depend on mode: 2 shows the merged log, 3 and 4 show it with
			// outputName and codes 3 and 2, and other modes or a null outputName clear the task.
			if ((operation == 0) && !cancelled)
			{
				if (mode == 2)
					gpsDump.showTrackLog(trackLog, null);
				else if ((mode == 3) && (outputName != null))
					gpsDump.showTrackLogWithLogin(trackLog, outputName, 3);
				else if ((mode == 4) && (outputName != null))
					gpsDump.showTrackLogWithLogin(trackLog, outputName, 2);
				else gpsDump.onClearTask();
			}
			else if ((operation == 1) && !cancelled)
				gpsDump.showRouteOrWaypoint(waypointSet, null, false);
			else if ((operation == 11) && !cancelled)
				gpsDump.showRouteData(routeData);
			else if ((operation == 3) && !cancelled)
				gpsDump.showAirspaceData(airspaceData, operation);
			else gpsDump.onClearTask();
		}
		// Cleanup runs even when no activity is attached.
		releaseResources();
		finishTask();
	}
}
