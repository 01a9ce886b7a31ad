/*
 * Downloads a tracklog or a waypoint list from a GPS logger, over USB serial or Bluetooth, as a
 * progress-reporting task, then hands the result to the attached GpsDump activity. doInBackground
 * picks the transport by whether a USB device was given. The USB path reads product info, then
 * reads a binary tracklog through readUsbData at a raised baud rate. The Bluetooth path waits for
 * deviceReady, connects, and runs runBluetoothTrack or runBluetoothWaypoints. Both transports
 * frame records with the same checksummed sentence parser and decode them with parseTrackPoints or
 * parseWaypoints, and results reach the activity through onPostExecute or a later attachActivity.
 */
package com.dallaria.sorensen;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

class UsbSerialTask extends ProgressTask {

    /**
     * 0 downloads a tracklog and 1 downloads waypoints; doInBackground reports any other value,
     * and 1 on USB, as an unsupported operation.
     */
    private final int operation;
    private TransferState dataHolder;
    // query and track data, plus the state that the operation needs
    private final TrackLog trackData;
    /**
     * Created only for operation 1 and null otherwise, so only the waypoint paths and waypoint
     * result delivery read it.
     */
    private final TransferState waypointData;
    /**
     * Set by readProductInfo on the USB path, then copied into trackData and passed to
     * parseTrackPoints by readTrack; the Bluetooth runners leave it null and store product info in
     * the result holders instead.
     */
    private DeviceInfo productInfo;

    /**
     * Only op 0 gets a TrackLog and only op 1 gets a waypoint TransferState; the other holder
     * stays null, and any other op leaves both null. mode starts at 2, the value the track
     * branches in doInBackground and onPostExecute test for.
     */
    UsbSerialTask(Activity activity, String serialStr, int op, UsbDevice selDev, TransferState localData) {
        super(activity, serialStr, selDev);
        operation = op;
        dataHolder = localData;
        // setup for multiple-use variables
        mode = 2;
        if (op == 0) {
            trackData = new TrackLog();
            waypointData = null;
        }
        else {
            trackData = null;
            if (op == 1)
                waypointData = new TransferState();
            else
                waypointData = null;
        }
        deviceName = "GPS MLR";
    }

    /**
     * Sent after the product reply on the USB path and after each bulk download on both
     * transports; readProductInfo waits 200 ms after it.
     */
    private static byte[] stopCommand() {
        // command to stop output
        return new byte[]{ 0x24, 0x50, 0x4d, 0x4c, 0x52, 0x2c, 0x30, 0x36, 0x2c, 0x30, 0x30,
                0x2c, 0x30, 0x32, 0x41, 0x39, 0x0d, 0x0a
        }; // $PMLR,06,00,02A9<CR><LF>
    }

    /**
     * Passed only to readSerialLines and readBluetoothSentence, never to writeBytes or
     * sendBluetooth; parseProductLine separately requires the same header as field 0 of the reply.
     */
    private static byte[] productQueryCommand() {
        // sentence header of the product data reply
        return new byte[]{ 0x24, 0x50, 0x4d, 0x4c, 0x52 }; // $PMLR
    }

    private static byte[] productDataCommand() {
        // command to get product data
        return new byte[]{ 0x24, 0x50, 0x4d, 0x4c, 0x52, 0x2c, 0x32, 0x36, 0x2c, 0x30, 0x31,
                0x2c, 0x30, 0x31, 0x2c, 0x30, 0x33, 0x33, 0x39, 0x0d, 0x0a
        }; // $PMLR,26,01,01,0339<CR><LF>
    }

    /**
     * Its reply is framed with 18-byte records, by readUsbData or by readBluetoothData with
     * dataType 0.
     */
    private static byte[] trackRequestCommand() {
        // command to send tracklog
        return new byte[]{ 0x24, 0x50, 0x4d, 0x4c, 0x52, 0x2c, 0x32, 0x34, 0x2c, 0x30, 0x32,
                0x2c, 0x30, 0x31, 0x30, 0x31, 0x2c, 0x30, 0x33, 0x39, 0x39, 0x0d, 0x0a
        }; // $PMLR,24,02,0101,0399<CR><LF>
    }

    /**
     * Its reply is read only by readBluetoothData with dataType 1, which expects 22-byte records;
     * the USB path never sends it.
     */
    private static byte[] waypointRequestCommand() {
        // command to send waypoints
        return new byte[]{ 0x24, 0x50, 0x4d, 0x4c, 0x52, 0x2c, 0x32, 0x34, 0x2c, 0x30, 0x32,
                0x2c, 0x30, 0x33, 0x30, 0x31, 0x2c, 0x30, 0x33, 0x39, 0x42, 0x0d, 0x0a
        }; // $PMLR,24,02,0301,039B<CR><LF>
    }

    /**
     * USB counterpart of the product query in the Bluetooth runners: writes the request, collects
     * one reply line, parses it into productInfo, then stops output before validating. Throws
     * GpsException when no line arrives or the line does not parse, so readTrack never runs with a
     * null productInfo.
     */
    private void readProductInfo() throws GpsErrors.GpsException {
        // issue commands to read the product info
        publishProgress(new String[]{
                statusKey,
                "Reading product data"
        });
        writeBytes(productDataCommand());
        ArrayList<String> productData = readSerialLines(productQueryCommand(), 1000, 1000, 1);
        // An empty list means no reply line with the expected header was collected.
        if (productData.size() == 0)
            throw new GpsErrors.GpsException("Missing product data");
        productInfo = parseProductLine(productData.get(0));
        // The stop and the 200 ms pause come before the null check below, so output is stopped
        // even when the reply failed to parse.
        writeBytes(stopCommand());
        sleepMillis(200);
        // Past this check, the description that parseProductLine stored in summary is replaced by
        // a formatted line, e.g. model SP24, serial 123 and version 2.71 give "SP24, SN123,
        // SW2.71".
        if (productInfo == null)
            throw new GpsErrors.GpsException("Missing product data");
        // say "Product name,SNserial number,SWsoftware version"
        productInfo.summary = String.format(Locale.US, "%s, SN%s, SW%s", productInfo.model,
                                                       productInfo.serialNumber,
                                                       productInfo.softwareVersion);
        // Sent under infoKey rather than statusKey, so dispatchMessage can tell the device line
        // apart from status text.
        publishProgress(new String[]{
                infoKey,
                productInfo.summary
        });
    }

    /**
     * Requests the tracklog, reads it at 38400 Bd through readUsbData, and decodes it. It then
     * fills trackData with markers, a taskStatus from computeStats and route statistics. Requires
     * readProductInfo to have set productInfo, which parseTrackPoints reads for its leap-second
     * test.
     */
    private void readTrack() throws GpsErrors.GpsException {
        // issue commands to read the track
        trackData.deviceInfo = productInfo;
        publishProgress(new String[]{
                statusKey,
                "Reading track"
        });
        writeBytes(trackRequestCommand());
        // The 200 ms pause after the request comes before the speed change; doInBackground
        // configured the port at 4800 Bd.
        sleepMillis(200);
        // set to high speed
        setBaudRate(38400);
        // This local byte[] named trackData shadows the TrackLog field, which is why the field is
        // reached through this. below.
        byte[] trackData = readUsbData();
        ArrayList<Fix> trackPts = parseTrackPoints(trackData, productInfo);
        this.trackData.markers = trackPts;
        // reset to low speed
        setBaudRate(4800);
        sleepMillis(200);
        // The stop command goes out at the restored 4800 Bd.
        writeBytes(stopCommand());
        // The empty check follows the speed reset and the stop, so those run even when no point
        // decoded; markers has already been set to the empty list by then.
        if (trackPts.size() == 0)
            throw new GpsErrors.GpsException("Missing tracklog data");
        // set up stat data in base class
        this.trackData.taskStatus = computeStats(trackPts);
        // computeStats supplies a new status object, which is then marked valid and tagged with
        // source type 5 before the route analysis.
        this.trackData.taskStatus.valid = true;
        this.trackData.taskStatus.sourceType = 5;
        publishProgress(new String[]{
                statusKey,
                "Calculating statistics"
        });
        // Route search uses the base-class settings loopFlightGap and faiGreatestDistance; the
        // statistics object it returns must exist before bestTriangles is set on it below.
        this.trackData.statistics = RouteFinder.findBestRoute(trackPts, loopFlightGap, faiGreatestDistance);
        sleepMillis(500);
        // Triangle search runs only when calculateTriangles is set, on the same point list and
        // loopFlightGap.
        if (calculateTriangles) {
            publishProgress(new String[]{
                    statusKey,
                    "Calculating best triangles"
            });
            this.trackData.statistics.bestTriangles = RouteFinder.findBestPolygon(trackPts, loopFlightGap);
            sleepMillis(500);
        }
    }

    /**
     * Decodes consecutive 18-byte records into Fix objects: a 2-byte point number, a 4-byte
     * seconds count, 4-byte latitude and longitude, and a 3-byte altitude; the last byte of each
     * record is not read. A null array yields an empty list, and trailing bytes short of a full
     * record are ignored. Throws GpsException when point numbers do not run 1, 2, 3 and so on.
     */
    private ArrayList<Fix> parseTrackPoints(byte[] trackData, DeviceInfo productInfo) throws GpsErrors.GpsException {
        // parse the binary track data
        ArrayList<Fix> trackPts = new ArrayList<>();
        if (trackData != null) {
            // may need to adjust for leap seconds in the time value
            boolean missingLeapSeconds = false;
            // Only models whose name starts with SP24 are tested; productInfo must be non-null
            // here, or this line throws NullPointerException.
            if (productInfo.model.startsWith("SP24")) {
                try { // test software version
                    double swVersion = ParseUtil.parseUnsignedDecimal(productInfo.softwareVersion);
                    // With the four-character version strings parseProductLine keeps, "2.71" and
                    // "9.90" set the flag while "2.72" and "10.0" do not. An unparsable version
                    // leaves the flag false.
                    if (swVersion < 2.71001 || (swVersion > 9.8999 && swVersion < 10.0))
                        missingLeapSeconds = true;
                } catch (NumberFormatException err) {
                }
            }
            // Point numbers must start at 1 and rise by one per record; any gap, repeat or restart
            // aborts the whole parse.
            int expectedNr = 1;
            // 18 bytes per point
            for (int k = 0; k <= trackData.length - 18; k += 18) {
                // is a track point
                Fix trackPt = new Fix();
                // The loop bound k <= length - 18 keeps k+17 inside the array, so a truncated
                // final record is skipped rather than read past the end.
                int ptNr= ParseUtil.toUnsignedShort(trackData[k+0],
                                         trackData[k+1]);
                if (ptNr != expectedNr)
                    throw new GpsErrors.GpsException("Bad track point sequence");
                long seconds = ParseUtil.readUnsignedInt32(trackData[k+2],
                                              trackData[k+3],
                                              trackData[k+4],
                                              trackData[k+5]);
                // When the version test matched, the 14-second subtraction applies to every point
                // of the log.
                if (missingLeapSeconds)
                    seconds -= 14; // kludge!
                // seconds is long, so the sum and the product use long arithmetic; seconds 0 gives
                // 315964800000 ms and seconds 100 gives 315964900000 ms.
                trackPt.timestamp = (315964800+seconds)*1000L; // Since 1/6/1980 in ms
                // pi/2^31 per unit
                trackPt.latitude = 1.462918079267e-09*ParseUtil.readInt32AsLong(trackData[k+6],
                                             trackData[k+7],
                                             trackData[k+8],
                                             trackData[k+9]);
                // Latitude and longitude are signed 32-bit values with the same scale factor; a
                // raw value of 2^30 gives about 1.5708.
                trackPt.longitude = 1.462918079267e-09*ParseUtil.readInt32AsLong(trackData[k+10],
                                             trackData[k+11],
                                             trackData[k+12],
                                             trackData[k+13]);
                // For non-negative integer values, adding 5 before dividing by 10 rounds to the
                // nearest whole result: 1234 gives 123 and 1235 gives 124.
                trackPt.altitude = (ParseUtil.readInt24(trackData[k+14],
                                         trackData[k+15],
                                         trackData[k+16])+5)/10;
                // Pressure is not taken from the record and is set to 0.
                trackPt.pressure = 0;
                trackPts.add(trackPt);
                ++expectedNr;
            }
        }
        return trackPts;
    }

    /**
     * Splits a reply line on commas and accepts it only when it has at least 7 fields, with $PMLR
     * and IDGPS as the first two; field 2 is skipped. Returns null for an empty string or any
     * other shape, and every caller turns null into a Missing product data error.
     */
    private DeviceInfo parseProductLine(String productData) {
        // strip down command response
        if (productData.length() > 0) {
            // should be "$PMLR,IDGPS,..." with name, desc, serial number and software version in fields 3 to 6
            String[] parts = productData.split(",");
            if (parts.length >= 7 && parts[0].equals("$PMLR") && parts[1].equals("IDGPS")) {
                DeviceInfo results = new DeviceInfo();
                results.model = parts[3].trim(); // name
                // summary holds the description only briefly; all three callers overwrite it with
                // the formatted model, serial and version line.
                results.summary = parts[4].trim(); // desc
                results.serialNumber = parts[5].trim(); // serial number
                String versionStr = parts[6].trim();
                // Keeps at most four characters, so "2.71b" becomes "2.71" while shorter strings
                // pass unchanged; parseTrackPoints parses this form for its version test.
                results.softwareVersion = versionStr.length() >= 4 ? versionStr.substring(0, 4) : versionStr; // version (as x.xx)
                results.manufacturer = "MLR";
                return results;
            }
        }
        return null;
    }

    /**
     * Decodes consecutive 22-byte records into Waypoint objects: a 6-character name, then
     * latitude, longitude and a 24-bit elevation at offsets 10, 14 and 18; bytes 6 to 9 and 21 are
     * not read. Null input gives an empty list and trailing bytes short of a record are ignored.
     * Unlike track records, there is no sequence check.
     */
    private ArrayList<Waypoint> parseWaypoints(byte[] waypointData) {
        // get waypoint binary data
        ArrayList<Waypoint> userWaypoints = new ArrayList<>();
        if (waypointData != null) {
            // 22 bytes per waypoint
            for (int k = 0; k <= waypointData.length - 22; k += 22) {
                // is a waypoint
                Waypoint savedPoint = new Waypoint();
                StringBuilder sb = new StringBuilder();
                // Each signed byte plus 128 indexes CharTable.chars in the range 0 to 255, e.g.
                // byte -128 maps to entry 0 and byte 65 to entry 193; trim then strips leading and
                // trailing whitespace from the fixed six-character field.
                for (int n=0; n<6; n++)
                    sb.append(CharTable.chars[waypointData[k+n]+128]);
                savedPoint.name = sb.toString().trim();
                savedPoint.latitude = 1.462918079267e-09*ParseUtil.readInt32AsLong(waypointData[k+10],
                                                waypointData[k+11],
                                                waypointData[k+12],
                                                waypointData[k+13]);
                savedPoint.longitude = 1.462918079267e-09*ParseUtil.readInt32AsLong(waypointData[k+14],
                                                waypointData[k+15],
                                                waypointData[k+16],
                                                waypointData[k+17]);
                // Uses the same plus-5, divide-by-10 rounding as the track altitude.
                savedPoint.elevation = (ParseUtil.readInt24(waypointData[k+18],
                                            waypointData[k+19],
                                            waypointData[k+20])+5)/10;
                // Every decoded waypoint starts selected and inactive.
                savedPoint.isSelected = true;
                savedPoint.isActive = false;
                userWaypoints.add(savedPoint);
            }
        }
        return userWaypoints;
    }

    /**
     * Reads a bulk-transfer stream of checksummed sentences and returns the joined record payloads
     * once a valid end sentence arrives. A sentence is 0x8b, a sequence number and two type bytes,
     * then either a start marker, an end marker, or a record count followed by 18 bytes per
     * record. A two-byte checksum and CR LF close it. Throws GpsException on timeout,
     * cancellation, a bad record count, checksum, line end or sequence.
     */
    private byte[] readUsbData() throws GpsErrors.GpsException {
        // Measured from the last packet that carried data, not from the start of the read.
        final int timeOutMain = 5000;
        final int timeOutProgress = 1000;
        final int timeOutCancelCheck = 200;
        // Each bulkTransfer call waits at most this long, so the timers and cancellation checks
        // below keep running while the device is silent.
        final int timeOutUsbQuery = 50;

        // get data with timeout
        byte[] inData = new byte[bulkInPacketSize];
        // Collects only record payload bytes, never headers, markers, checksums or line ends.
        GrowableByteBuffer dBuf = new GrowableByteBuffer(10000);
        long tLast = System.currentTimeMillis();
        int bytesRead = 0;
        // parser state machine state
        //   0: wait for 0x8b
        //   1: receive sentence number
        //   2: receive 'T'
        //   3: receive 0x01
        //   4: receive 'D'/'F'/0x00
        //   5: receive 'E' of "DEBUT"
        //   6: receive 'B' of "DEBUT"
        //   7: receive 'U' of "DEBUT"
        //   8: receive 'T' of "DEBUT"
        //   9: receive 'I' of "FIN"
        //  10: receive 'N' of "FIN"
        //  11: receive record count
        //  12: receive payload remainder
        //  13: receive checksum 15-8
        //  14: receive checksum 7-0
        //  15: receive CR
        //  16: receive LF
        // parser state data
        int state = 0; // parser state
        int outstandingBytes = 0; // outstanding count of data bytes to read
        int vc = 0; // received checksum
        // Sums every byte from 0x8b through the last payload or marker byte, and only its low 16
        // bits are compared. For a start sentence numbered 5, the bytes 139, 5, 84, 1, 68, 69, 66,
        // 85 and 84 sum to 601, so the checksum bytes must be 0x02 then 0x59.
        int csum = 0; // checksum accumulator
        // Stays 0 until a start sentence completes; before that, finished sentences of other kinds
        // get no sequence check.
        int recordCt = 0; // set once the start sentence is read
        int sentenceType = 0; // 0: start, 1: data, 2: end
        // Sequence numbers are one byte, so the number expected after 255 is 0.
        int lastNr = 0; // last sentence number
        int newNr = 0; // new sentence number
        long tProgLast = tLast; // progress update timer
        long tCanLast = tLast; // cancel query timer
        // The loop ends only by returning the payload at a valid end sentence or by throwing.
        while (true) {
            long tNow = System.currentTimeMillis();
            // process timers
            if (tNow - tLast >= timeOutMain) // main timer
                throw new GpsErrors.GpsException(String.format(Locale.US, "Timeout (%d bytes read)", bytesRead));
            // query io
            int rCt = connection.bulkTransfer(bulkInEndpoint, inData, bulkInPacketSize, timeOutUsbQuery);
            if (rCt > 0) {
                // has data
                int rp = 0; // read pointer
                // With chipType 2, each packet starts with two header bytes, so parsing begins at
                // offset 2. A packet of two or fewer bytes is skipped entirely and does not reset
                // the main timer.
                if (chipType == 2) {
                    // skip the 2-byte packet header, ignore packets without data
                    if (rCt > 2)
                        rp = 2;
                    else
                        rp = -1;
                }
                if (rp >= 0) {
                    // parse
                    bytesRead += rCt-rp;
                    while (rp < rCt) {
                        // next byte
                        int b = inData[rp];
                        // Java bytes are signed, so 0x8b arrives as -117 and becomes 139 here.
                        if (b < 0)
                            b += 256;
                        // parse; a mismatch restarts the parser with the same byte
                        switch (state) {
                            case 0: // wait for 0x8b
                                // Bytes outside a sentence are discarded; csum restarts from the
                                // start byte itself.
                                if (b == 0x8b) {
                                    // got it
                                    state = 1;
                                    csum = b;
                                    vc = 0;
                                }
                                break;
                            case 1: // wait for sentence number
                                // got it
                                csum += b;
                                // Any byte value is accepted as the sequence number.
                                newNr = b;
                                state = 2;
                                break;
                            case 2: // wait for 'T'
                                csum += b;
                                if (b == 84) {
                                    // qualified data
                                    state = 3;
                                }
                                else {
                                    state = 0;
                                    // Stepping rp back cancels the ++rp after the switch, so the
                                    // rejected byte is examined again in state 0 and starts a new
                                    // sentence if it is 0x8b; every other mismatch below uses the
                                    // same step.
                                    --rp;
                                }
                                break;
                            case 3: // wait for 0x01
                                csum += b;
                                if (b == 1) {
                                    // qualified data
                                    state = 4;
                                }
                                else {
                                    state = 0;
                                    --rp;
                                }
                                break;
                            // This byte sets the sentence kind: start and end sentences go on to
                            // their marker letters, and data sentences go to the record count.
                            case 4: // wait for D/F/0x00
                                csum += b;
                                if (b == 0x44) {
                                    // qualified D data
                                    state = 5;
                                    sentenceType = 0;
                                }
                                else if (b == 0x46) {
                                    // qualified F data
                                    state = 9;
                                    sentenceType = 2;
                                }
                                else if (b == 0) {
                                    // qualified 0x00 data
                                    state = 11;
                                    sentenceType = 1;
                                }
                                else {
                                    state = 0;
                                    --rp;
                                }
                                break;
                            case 5: // wait for E
                                csum += b;
                                if (b == 0x45) {
                                    // qualified data
                                    state = 6;
                                }
                                else {
                                    state = 0;
                                    --rp;
                                }
                                break;
                            case 6: // wait for B
                                csum += b;
                                if (b == 0x42) {
                                    state = 7;
                                }
                                else {
                                    state = 0;
                                    --rp;
                                }
                                break;
                            case 7: // wait for U
                                csum += b;
                                if (b == 0x55) {
                                    // qualified data
                                    state = 8;
                                }
                                else {
                                    state = 0;
                                    --rp;
                                }
                                break;
                            case 8: // wait for T
                                csum += b;
                                // A start sentence carries no payload, so after its last marker
                                // letter the checksum follows directly.
                                if (b == 0x54) {
                                    // qualified data
                                    state = 13;
                                }
                                else {
                                    state = 0;
                                    --rp;
                                }
                                break;
                            case 9: // wait for I
                                csum += b;
                                if (b == 0x49) {
                                    // qualified data
                                    state = 10;
                                }
                                else {
                                    state = 0;
                                    --rp;
                                }
                                break;
                            case 10: // wait for N
                                csum += b;
                                if (b == 0x4e) {
                                    // qualified data
                                    state = 13;
                                }
                                else {
                                    state = 0;
                                    --rp;
                                }
                                break;
                            case 11: // wait for record count for 0x00
                                csum += b;
                                // 1 to 27 records of 18 bytes each give a payload of 18 to 486
                                // bytes; a count of 0 or above 27 aborts the read instead of
                                // resynchronising.
                                if (b >= 1 && b <= 27) {
                                    // got it
                                    outstandingBytes = 18*b;
                                    state = 12;
                                }
                                else
                                    throw new GpsErrors.GpsException("Bad data");
                                break;
                            case 12: // wait for rest of payload
                                // Payload bytes go into both the checksum and the output buffer;
                                // once the last one arrives, the checksum is expected.
                                csum += b;
                                outstandingBytes--;
                                // add byte to receive buffer
                                dBuf.writeByte((byte)b);
                                if (outstandingBytes == 0)
                                    state = 13;
                                break;
                            case 15: // wait for CR
                                if (b == 0x0d)
                                    state = 16;
                                else
                                    throw new GpsErrors.GpsException("Bad end of line");
                                break;
                            // The checksum arrives high byte first and is not itself added to
                            // csum.
                            case 13: // wait for checksum 15-8
                                state = 14;
                                vc = b;
                                break;
                            case 14: // wait for checksum 7-0
                                vc = (vc << 8)+b;
                                // Both sides are masked to 16 bits, so csum may grow past 65535
                                // without affecting the comparison.
                                if ((csum&0xffff) != (vc&0xffff))
                                    throw new GpsErrors.GpsException("Bad checksum");
                                else
                                    state = 15;
                                break;
                            case 16: // wait for LF
                                if (b != 0x0a)
                                    throw new GpsErrors.GpsException("Bad end of line");
                                // sentence finished
                                if (recordCt == 0) {
                                    // Before any start sentence, only a start sentence changes
                                    // state, by recording its number as lastNr; earlier data or
                                    // end sentences pass without a sequence check.
                                    if (sentenceType == 0) {
                                        recordCt = 1;
                                        lastNr = newNr;
                                    }
                                } else if (sentenceType == 0) { // repeated start
                                    // A second start sentence after the first is an error.
                                    throw new GpsErrors.GpsException("Bad sentence type sequence");
                                }
                                else if (sentenceType == 1) { // data
                                    // A data sentence must carry lastNr+1 modulo 256; after a
                                    // start numbered 254, data sentences 255, 0 and 1 are accepted
                                    // in turn.
                                    if (newNr == ((lastNr + 1)&0xff))
                                        lastNr = newNr;
                                    else
                                        throw new GpsErrors.GpsException("Bad sentence sequence");
                                }
                                else { // last data
                                    // The end sentence must also be lastNr+1; returning here is
                                    // the only normal exit, with every payload collected so far.
                                    if (newNr == ((lastNr + 1)&0xff))
                                        return dBuf.toByteArray(); // finished
                                    throw new GpsErrors.GpsException("Bad sentence sequence");
                                }
                                // Back to waiting for the next 0x8b.
                                state = 0;
                                break;
                            default: // should never happen
                                break;
                        }
                        ++rp;
                    }
                    // Only packets carrying data restart the 5 s main timeout.
                    tLast = tNow;
                }
            }
            // otherwise ignore
            // check for cancellation
            if (tNow-tCanLast >= timeOutCancelCheck) {
                // Either the cancelled field or isCancelled() ends the read; adding the interval
                // to tCanLast rather than setting it to tNow keeps the checks on a fixed schedule.
                if (cancelled || isCancelled())
                    throw new GpsErrors.GpsException("Task cancelled");
                tCanLast += timeOutCancelCheck;
            }
            // maybe update progress
            if (tNow-tProgLast >= timeOutProgress) {
                publishProgress(new String[]{
                        statusKey,
                        String.format(Locale.US, "%d bytes read", bytesRead)});
                // Like the cancel timer, the progress timer advances by whole intervals, so after
                // a long stall several updates fire on consecutive iterations.
                tProgLast += timeOutProgress;
            }
        }
    }

    /**
     * Runs the same sentence parser as readUsbData, fed one byte at a time from inputStream.
     * dataType 0 expects type bytes 84 and 1 with 18-byte records; dataType 1 expects 87 and 2
     * with 22-byte records. The first byte may take up to 10 s to arrive, and later gaps up to 5
     * s. Each byte is copied to debugLog when it is set, and an IOException from the stream
     * becomes a GpsException.
     */
    private byte[] readBluetoothData(int dataType) throws GpsErrors.GpsException {
        // get Bluetooth data with timeout; dataType 0 is track points, 1 is waypoints
        long tMainTimeout = 10000;
        // Collects only record payload bytes for parseTrackPoints or parseWaypoints.
        GrowableByteBuffer dBuf = new GrowableByteBuffer(10000);
        long tLast = System.currentTimeMillis();
        int bytesRead = 0;
        // parser state machine state
        //   0: wait for 0x8b
        //   1: receive sentence number
        //   2: receive 'T' (points) or 'W' (waypoints)
        //   3: receive 0x01 (points) or 0x02 (waypoints)
        //   4: receive 'D'/'F'/0x00
        //   5: receive 'E' of "DEBUT"
        //   6: receive 'B' of "DEBUT"
        //   7: receive 'U' of "DEBUT"
        //   8: receive 'T' of "DEBUT"
        //   9: receive 'I' of "FIN"
        //  10: receive 'N' of "FIN"
        //  11: receive record count
        //  12: receive payload remainder
        //  13: receive checksum 15-8
        //  14: receive checksum 7-0
        //  15: receive CR
        //  16: receive LF
        // parser state data
        int state = 0; // parser state
        int outstandingBytes = 0; // data bytes to read
        int vc = 0; // received checksum
        int csum = 0; // checksum accumulator
        int recordCt = 0; // set once the start sentence is read
        int sentenceType = 0; // 0: start, 1: data, 2: end
        int lastNr = 0; // last sentence number
        int newNr = 0; // new sentence number
        long tProgLast = tLast; // progress update timer
        long tCanLast = tLast; // cancel query timer
        try {
            while (true) {
                long tNow = System.currentTimeMillis();
                // process timers
                if (tNow - tLast >= tMainTimeout) // main timer
                    throw new GpsErrors.GpsException(String.format(Locale.US, "Timeout (%d bytes read)", bytesRead));
                // query io
                if (inputStream.available() > 0) {
                    // next byte
                    int b = inputStream.read();
                    if (b < 0)
                        b += 256;
                    // debug log
                    if (debugLog != null)
                        debugLog.writeByte((byte)(b&0xff));
                    // parse
                    ++bytesRead;
                    // Unlike the USB parser, a mismatch below drops to state 0 without examining
                    // the same byte again.
                    switch (state) {
                        case 0: // wait for 0x8b
                            if (b == 0x8b) {
                                // got it
                                state = 1;
                                csum = b;
                                vc = 0;
                            }
                            break;
                        case 1: // wait for sentence number
                            // got it
                            csum += b;
                            newNr = b;
                            state = 2;
                            break;
                        case 2: // wait for 'T' (points) or 'W' (waypoints)
                            csum += b;
                            // 84 selects track data and 87 waypoint data; a type byte for the
                            // other kind is treated as noise.
                            if ((dataType == 0 && b == 84) || (dataType == 1 && b == 87))
                                // qualified data
                                state = 3;
                            else
                                state = 0;
                            break;
                        case 3: // wait for 0x01 (points) or 0x02 (waypoints)
                            csum += b;
                            if ((dataType == 0 && b == 1) || (dataType == 1 && b == 2)) {
                                // qualified data
                                state = 4;
                            }
                            else
                                state = 0;
                            break;
                        case 4: // wait for D/F/0x00
                            csum += b;
                            if (b == 0x44) {
                                // qualified D data
                                state = 5;
                                sentenceType = 0;
                            }
                            else if (b == 0x46) {
                                // qualified F data
                                state = 9;
                                sentenceType = 2;
                            }
                            else if (b == 0) {
                                // qualified 0x00 data
                                state = 11;
                                sentenceType = 1;
                            }
                            else
                                state = 0;
                            break;
                        case 5: // wait for E
                            csum += b;
                            if (b == 0x45) {
                                // qualified data
                                state = 6;
                            }
                            else
                                state = 0;
                            break;
                        case 6: // wait for B
                            csum += b;
                            if (b == 0x42) {
                                state = 7;
                            }
                            else
                                state = 0;
                            break;
                        case 7: // wait for U
                            csum += b;
                            if (b == 0x55) {
                                // qualified data
                                state = 8;
                            }
                            else
                                state = 0;
                            break;
                        case 8: // wait for T
                            csum += b;
                            if (b == 0x54) {
                                // qualified data
                                state = 13;
                            }
                            else
                                state = 0;
                            break;
                        case 9: // wait for I
                            csum += b;
                            if (b == 0x49) {
                                // qualified data
                                state = 10;
                            }
                            else
                                state = 0;
                            break;
                        case 10: // wait for N
                            csum += b;
                            if (b == 0x4e) {
                                // qualified data
                                state = 13;
                            }
                            else
                                state = 0;
                            break;
                        case 11: // wait for record count for 0x00
                            csum += b;
                            // Record limits differ by kind: up to 27 track records of 18 bytes
                            // (486 bytes) or 23 waypoint records of 22 bytes (506 bytes).
                            if (dataType == 0 && b >= 1 && b <= 27)
                                outstandingBytes = 18*b;
                            else if (dataType == 1 && b >= 1 && b <= 23)
                                outstandingBytes = 22*b;
                            else
                                throw new GpsErrors.GpsException("Bad data");
                            state = 12;
                            break;
                        case 12: // wait for rest of payload
                            csum += b;
                            outstandingBytes--;
                            // add byte to receive buffer
                            dBuf.writeByte((byte)b);
                            if (outstandingBytes == 0)
                                state = 13;
                            break;
                        case 15: // wait for CR
                            if (b == 0x0d)
                                state = 16;
                            else
                                throw new GpsErrors.GpsException("Bad end of line");
                            break;
                        case 13: // wait for checksum 15-8
                            state = 14;
                            vc = b;
                            break;
                        case 14: // wait for checksum 7-0
                            vc = (vc << 8)+b;
                            if ((csum&0xffff) != (vc&0xffff))
                                throw new GpsErrors.GpsException("Bad checksum");
                            else
                                state = 15;
                            break;
                        case 16: // wait for LF
                            if (b != 0x0a)
                                throw new GpsErrors.GpsException("Bad end of line");
                            // sentence finished
                            if (recordCt == 0) {
                                if (sentenceType == 0) {
                                    recordCt = 1;
                                    lastNr = newNr;
                                }
                            } else if (sentenceType == 0) { // repeated start
                                throw new GpsErrors.GpsException("Bad sentence type sequence");
                            }
                            else if (sentenceType == 1) { // data
                                // Incrementing before masking gives the same modulo-256 rule as
                                // the USB parser: lastNr 255 becomes 256 and masks to 0, and
                                // assigning newNr keeps lastNr within 0 to 255.
                                ++lastNr;
                                if (newNr != (lastNr & 0xff))
                                    throw new GpsErrors.GpsException("Bad sentence sequence");
                                else
                                    lastNr = newNr;
                            }
                            else { // last data
                                if (newNr == ((lastNr + 1)&0xff))
                                    return dBuf.toByteArray(); // finished
                                throw new GpsErrors.GpsException("Bad sentence sequence");
                            }
                            state = 0;
                            break;
                        default: // should never happen
                            break;
                    }
                    // any received byte restarts the main timer with the shorter timeout
                    tLast = tNow;
                    tMainTimeout = 5000;
                } else
                    // wait a bit before polling again
                    pause(50);

                // check for cancellation
                if (tNow - tCanLast >= 200) {
                    // Checks run on a fixed 200 ms schedule, the same as in the USB reader.
                    if (isCancelled()) {
                        throw new GpsErrors.GpsException("Task cancelled");
                    }
                    tCanLast += 200;
                }
                // maybe update progress
                if (tNow - tProgLast >= 1000) {
                    // Nothing is published until some bytes have arrived, so no "0 bytes read"
                    // message is sent while waiting for the first byte.
                    if (bytesRead > 0) {
                        publishProgress(new String[]{statusKey, String.format(Locale.US, "%d bytes read", bytesRead)});
                    }
                    tProgLast += 1000;
                }
            }
        } catch (IOException err) {
            // The IOException detail is not kept; every stream failure reports the same message.
            throw new GpsErrors.GpsException("Bluetooth error");
        }
    }

    /**
     * Bluetooth track download: a product query with 10 s limits, the track request, a framed read
     * with dataType 0 and a stop. It then runs the same decoding and statistics steps as
     * readTrack. Product info goes straight into trackData.deviceInfo, which parseTrackPoints
     * reads for its leap-second test.
     */
    private void runBluetoothTrack() throws GpsErrors.GpsException {
        // Bluetooth using selected device
        // read product info
        publishProgress(new String[]{
                statusKey,
                "Reading product data"
        });
        sendBluetooth(productDataCommand());
        String prodDataIn = readBluetoothSentence(productQueryCommand(), 10000, 10000);
        // parse data
        trackData.deviceInfo = parseProductLine(prodDataIn);
        // A null parse result aborts before any track request is sent.
        if (trackData.deviceInfo == null)
            throw new GpsErrors.GpsException("Missing product data");
        // say "Product name,SNserial number,SWsoftware version"
        trackData.deviceInfo.summary = String.format(Locale.US, "%s, SN%s, SW%s", trackData.deviceInfo.model,
                                                             trackData.deviceInfo.serialNumber,
                                                             trackData.deviceInfo.softwareVersion);
        publishProgress(new String[]{
                infoKey,
                trackData.deviceInfo.summary
        });
        // read track
        publishProgress(new String[]{
                statusKey,
                "Reading track"
        });
        sleepMillis(400);
        sendBluetooth(trackRequestCommand());
        // This local byte[] shadows the trackData field, hence this.trackData below.
        byte[] trackData = readBluetoothData(0);
        // stop sending
        sendBluetooth(stopCommand());
        // parse data
        this.trackData.markers = parseTrackPoints(trackData, this.trackData.deviceInfo);
        // The stop command was sent before this check, so it goes out even for an empty log.
        if (this.trackData.markers.size() == 0)
            throw new GpsErrors.GpsException("Missing tracklog data");
        // set up stat data in base class
        this.trackData.taskStatus = computeStats(this.trackData.markers);
        this.trackData.taskStatus.valid = true;
        this.trackData.taskStatus.sourceType = 5;
        publishProgress(new String[]{
                statusKey,
                "Calculating statistics"
        });
        // The route and triangle analysis is the same as in readTrack, applied to the markers
        // list.
        this.trackData.statistics = RouteFinder.findBestRoute(this.trackData.markers, loopFlightGap, faiGreatestDistance);
        sleepMillis(500);
        if (calculateTriangles) {
            publishProgress(new String[]{
                    statusKey,
                    "Calculating best triangles"
            });
            this.trackData.statistics.bestTriangles = RouteFinder.findBestPolygon(this.trackData.markers, loopFlightGap);
            sleepMillis(500);
        }
    }

    /**
     * Bluetooth waypoint download: a product query, a stop, the waypoint request, a framed read
     * with dataType 1 and another stop. The records are then decoded into waypointData.entries.
     * Throws when the product reply does not parse or no waypoint decodes, and reports the count
     * as its last status.
     */
    private void runBluetoothWaypoints() throws GpsErrors.GpsException {
        // Bluetooth using selected device
        // read product info
        publishProgress(new String[]{
                statusKey,
                "Reading product data"
        });
        sendBluetooth(productDataCommand());
        String prodDataIn = readBluetoothSentence(productQueryCommand(), 10000, 10000);
        // parse data
        waypointData.deviceInfo = parseProductLine(prodDataIn);
        if (waypointData.deviceInfo == null)
            throw new GpsErrors.GpsException("Missing product data");
        // Output is stopped between the product reply and the waypoint request; runBluetoothTrack
        // does not send a stop at this point.
        sendBluetooth(stopCommand());
        // say "Product name,SNserial number,SWsoftware version"
        waypointData.deviceInfo.summary = String.format(Locale.US, "%s, SN%s, SW%s", waypointData.deviceInfo.model,
                                                                     waypointData.deviceInfo.serialNumber,
                                                                     waypointData.deviceInfo.softwareVersion);
        publishProgress(new String[]{
                infoKey,
                waypointData.deviceInfo.summary
        });
        // read waypoints
        publishProgress(new String[]{
                statusKey,
                "Reading waypoints"
        });
        sendBluetooth(waypointRequestCommand());
        // This local byte[] shadows the waypointData field, hence this.waypointData below.
        byte[] waypointData = readBluetoothData(1);
        sendBluetooth(stopCommand());
        // parse waypoints
        this.waypointData.entries = parseWaypoints(waypointData);
        if (this.waypointData.entries.size() == 0)
            throw new GpsErrors.GpsException("Missing waypoint data");
        // A count of 1 gives "1 waypoint", and any other count such as 12 gives "12 waypoints".
        if (this.waypointData.entries.size() == 1)
            publishProgress(new String[]{
                    statusKey,
                    "1 waypoint"
            });
        else
            publishProgress(new String[]{
                    statusKey,
                    String.format(Locale.US, "%d waypoints", this.waypointData.entries.size())
            });
        sleepMillis(500);
    }

    /**
     * Sleeps for the given time and swallows any Throwable, interruption included, logging it only
     * when debugLog is set; callers cannot tell a shortened sleep from a full one.
     */
    private void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Throwable err) {
            if (debugLog != null)
                debugLog.writeString("\r\nSleep exception\r\n");
        }
    }

    /**
     * Always returns 0; success or failure is conveyed only through progress messages and the
     * result fields. USB supports only track download, while Bluetooth supports tracks and
     * waypoints; every other combination publishes Unsupported operation.
     */
    @Override
    protected Integer doInBackground(Integer... integers) {
        if (usbDevice != null) {
            // USB device
            if (operation == 0) {
                // track download
                try {
                    // When openDevice returns false, nothing more happens and no message is
                    // published; on the USB path releaseResources is called by onPostExecute, not
                    // here.
                    if (openDevice()) {
                        // The port starts at 4800 Bd for readProductInfo; readTrack switches to
                        // 38400 only for the bulk read and back again afterwards.
                        readDeviceDescriptor();
                        // set to 4800 Bd
                        configurePort(4800, 2);
                        // issue command to read the product data
                        readProductInfo();
                        // The constructor sets mode to 2; any other value skips the download and
                        // publishes a status message instead.
                        if (mode == 2)
                           readTrack();
                        else
                            publishProgress(new String[]{
                                    statusKey,
                                    String.format(Locale.US, "Unsupported track select type %d", mode)
                            });
                    }
                } catch (GpsErrors.GpsException err) {
                    // Any GpsException from the USB steps ends the work, with its message as the
                    // last status.
                    publishProgress(new String[]{
                            statusKey,
                            err.formatMessage()
                    });
                }
            }
            else
                // unsupported
                publishProgress(new String[]{
                        statusKey,
                        "Unsupported operation"
                });
        } else {
            // Bluetooth
            if (operation == 0 ||
                    operation == 1) {
                try {
                    // wait for user activation
                    publishProgress(new String[]{
                            infoKey,
                            "Bluetooth access"
                    });
                    publishProgress(new String[]{
                            statusKey,
                            "Waiting for activation"
                    });
                    // Polls every 100 ms until deviceReady is set or the task is cancelled. A
                    // cancellation returns before connect, leaving releaseResources to
                    // onPostExecute or onCancelled, which both call it.
                    while (true) {
                        if (deviceReady)
                            break;
                        if (cancelled || isCancelled()) {
                            publishProgress(new String[]{
                                    statusKey,
                                    "Task cancelled"
                            });
                            return 0;
                        }
                        sleepMillis(100);
                    }
                    // activated, now connect
                    connect();
                    // operation is 0 or 1 here, so exactly one runner or the mode message runs.
                    if (operation == 0) {
                        if (mode == 2)
                            runBluetoothTrack();
                        else
                            publishProgress(new String[]{
                                    statusKey,
                                    String.format(Locale.US, "Unsupported track select type %d", mode)
                            });
                    } else if (operation == 1)
                        runBluetoothWaypoints();
                    // Resources are released on both the normal path and the error path below, and
                    // onPostExecute calls releaseResources again.
                    releaseResources();
                } catch (GpsErrors.GpsException err) {
                    releaseResources();
                    publishProgress(new String[]{
                            statusKey,
                            err.formatMessage()
                    });
                }
            }
            else
                // not supported
                publishProgress(new String[]{
                        statusKey,
                        "Unsupported operation"
                });
        }

        return 0;
    }

    /**
     * Marks the task finished and, when an activity is attached, delivers the result by operation
     * and mode. Mode 2 shows the tracklog; modes 3 and 4 pass it to showTrackLogWithLogin with
     * outputName and the codes 3 and 2; a cancellation, a missing outputName or any other mode
     * clears the task. trackData is passed whether or not the download succeeded, filled only as
     * far as the download got.
     */
    @Override
    protected void onPostExecute(Integer result) {
        // finished
        finished = true;
        // With no activity attached nothing is delivered here; attachActivity delivers it later
        // because finished is set above.
        if (gpsDump != null) {
            if (operation == 0) {
                // track download
                if (cancelled)
                    gpsDump.onClearTask();
                else {
                    if (mode == 2)
                        gpsDump.showTrackLog(trackData, null);
                    else if (mode == 3) {
                        if (outputName != null)
                            gpsDump.showTrackLogWithLogin(trackData, outputName, 3);
                        else
                            gpsDump.onClearTask();
                    }
                    else if (mode == 4) {
                        if (outputName != null)
                            gpsDump.showTrackLogWithLogin(trackData, outputName, 2);
                        else
                            gpsDump.onClearTask();
                    }
                    else
                        gpsDump.onClearTask();
                }
            } else {
                if (operation == 1) {
                    // waypoint download
                    if (cancelled)
                        gpsDump.onClearTask();
                    else
                        gpsDump.showRouteOrWaypoint(waypointData, null, false);
                } else
                    gpsDump.onClearTask();
            }
        }

        // Runs whether or not an activity received the result.
        releaseResources();
        finishTask();
    }

    /**
     * Every publishProgress call in this class sends two strings, a key (statusKey or infoKey) and
     * the text, which are forwarded with taskId; a message is dropped when no activity is
     * attached.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        // update display
        String msgCode = values[0];
        String msg = values[1];

        if (gpsDump != null)
            gpsDump.dispatchMessage(taskId, msgCode, msg);
    }

    /**
     * Sets both finished and cancelled, so a later attachActivity clears the task instead of
     * showing partial results, then notifies the activity and releases resources.
     */
    @Override
    protected void onCancelled() {
        // cancellation finalization
        // mark finished
        finished = true;
        // mark cancelled
        cancelled = true;
        if (gpsDump != null)
            gpsDump.onCancelTask();
        releaseResources();
        finishTask();
    }

    /**
     * gpsDump is used without a null check, so an activity must be attached before the task
     * starts.
     */
    @Override
    protected void onPreExecute() {
        // starting
        gpsDump.onNoOp();
    }

    /**
     * Rebinds the callback activity and, when the task has already finished, delivers the stored
     * result at once. Track results go to showTrackLog whatever the mode, waypoints go to
     * showRouteOrWaypoint, and cancellations and other operations go to onClearTask. The cast
     * throws ClassCastException for an activity that is not a GpsDump.
     */
    @Override
    public void attachActivity(Activity activity) {
        // attach activity (update callback)
        gpsDump = (GpsDump)activity;
        // finished is set only by onPostExecute and onCancelled, which have already called
        // releaseResources and finishTask; this branch calls both again after delivering.
        if (finished && gpsDump != null) {
            // finished, transfer results
            if (operation == 0) {
                // track
                if (cancelled)
                    gpsDump.onClearTask();
                else
                    gpsDump.showTrackLog(trackData, null);
            } else if (operation == 1) {
                // waypoints
                if (cancelled)
                    gpsDump.onClearTask();
                else
                    gpsDump.showRouteOrWaypoint(waypointData, null, false);
            } else
                gpsDump.onClearTask();
            //clean up and return
            releaseResources();
            finishTask();
        }
    }
}
