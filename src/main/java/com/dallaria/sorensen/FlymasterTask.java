/*
 * Drives a Flymaster flight instrument over Bluetooth, a classic USB serial link or a newer USB
 * CDC link. It identifies the device, then downloads tracks, reads waypoints or writes waypoints,
 * depending on the operation given to the constructor. doInBackground sets usbSeries from the USB
 * device type and calls readProductInfo, which sets igcSource from the firmware version; these
 * flags and bluetoothMode then choose the command format and the decoder used for track downloads.
 * Tracks arrive either as 4096-byte pages with a checksum trailer, decoded by parseTracklog or
 * rebuilt as IGC text by convertToIgc, or as framed, acknowledged packets gathered by readPackets
 * and decoded by parseBinaryRecords. Results are kept in tracklog or waypointData and handed to
 * the GpsDump activity by onPostExecute or attachActivity.
 */
package com.dallaria.sorensen;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import androidx.documentfile.provider.DocumentFile;

class FlymasterTask extends ProgressTask {
   //FlymasterTask constants
   private final static byte[] echoPrefix = { 0x55, 0x55, 0x55, 0x55 }; //UUUU
   /**
    * Model codes read from the two bytes that follow the track checksum trailer. modelNames holds
    * the label for the code at the same index, so both arrays must keep the same length and order;
    * convertToIgc labels any code not found here with entry 0.
    */
   private final static int[] modelCodes = {
      0xB201, //LIVE
      0xB202, //NAV
      0xB203, //GPS
      0xB204, //VARIO
      0xB301, //LIVESD
      0xB302, //NAVSD
      0xB303, //GPS+SD
      0xB304, //GPSSD
      0xB305, //VARIOSD
      0xB307, //TRACKER
      0xB30C, //SDGpsLS
      0xB311, //LIVESD
      0xB312, //NAVSD
      0xB313, //GPS+SD
      0xB314, //GPSSD
      0xB315, //VARIOSD
   };
   private final static String[] modelNames = {
      "LIVE",
      "NAV",
      "GPS",
      "VARIO",
      "LIVESD",
      "NAVSD",
      "GPS+SD",
      "GPSSD",
      "VARIOSD",
      "TRACKER",
      "SDGpsLS",
      "LIVESD",
      "NAVSD",
      "GPS+SD",
      "GPSSD",
      "VARIOSD",
   };
   //end of FlymasterTask specific constants
   private TransferState waypointSource;
   /**
    * waypointSource (above) holds the list sendWaypoints writes; waypointData is created only for
    * operation 1 and filled by readWaypoints.
    */
   private TransferState waypointData;
   /**
    * Created only for operation 0; downloadTracks merges every track into it, while
    * downloadAllTracks replaces it with decoded tracks until it holds points.
    */
   private TrackLog tracklog;                 //return data from device read
   private DeviceInfo productInfo;             //device details
   /**
    * Handed to the activity with the result; this class only ever assigns null to it.
    */
   private String errorMessage = null;
   private final int zeroValue = 0;
   /**
    * 0 downloads tracks, 1 reads waypoints, 2 sends waypoints; doInBackground rejects any other
    * value before opening a link.
    */
   private final int operation;

   /**
    * 10000 altitudes filled by loadPressureTable; convertToIgc indexes it with pressure minus 1000
    * for pressures from 1000 to 10999.
    */
   private int[] pressureTable;
   /**
    * usbSeries is set in doInBackground for the newer USB series; igcSource is set by
    * readProductInfo from the firmware version. Together with bluetoothMode they decide how a
    * track command ends and which decoder reads the reply.
    */
   private boolean usbSeries, igcSource;
   private String taskName;
   /**
    * Parsed from the product info reply and written into the A record of every rebuilt IGC file.
    */
   private int serialNumber;

   /**
    * Only the container for the chosen operation is created: a TrackLog for 0, a TransferState for
    * 1, neither for 2, where params are the waypoints to send.
    */
   FlymasterTask(Activity activity, String name, int operation, UsbDevice usbDevice, TransferState params, String taskName) {
      super(activity, name, usbDevice);
      this.operation = operation;
      this.waypointSource = params;
      this.taskName = taskName;
      if (operation == 0) {
         this.tracklog = new TrackLog();
         this.waypointData = null;
      }
      else {
         this.tracklog = null;
         if (operation == 1) {
            this.waypointData = new TransferState();
         }
         else
            this.waypointData = null;
      }
      this.deviceName = "GPS Flymaster";
   }

   /**
    * Reads the asset into pressureTable as 10000 values of two bytes each. The asset must report
    * exactly 20000 available bytes; a zero-byte read or any IOException becomes a GpsException,
    * which stops the download in doInBackground before the track list is requested.
    */
   private void loadPressureTable() throws GpsErrors.GpsException {
      try {
         InputStream is = gpsDump.getAssets().open("flymaster.dat");
         int size = is.available();
         if (size != 20000)
            throw new GpsErrors.GpsException("Bad pressure conversion table contents");
         byte[] buffer = new byte[20000];
         int nbytes = is.read(buffer);
         if (nbytes == 0)
            throw new GpsErrors.GpsException("Failed to read pressure conversion table");
         is.close();
         pressureTable = new int[10000];
         for (int i = 0; i < 10000; i++) {
            pressureTable[i] = ParseUtil.readInt16(buffer[i * 2], buffer[i * 2 + 1]);
         }
      } catch (IOException iex) {
         throw new GpsErrors.GpsException("Failed to load pressure conversion table");
      }
   }

   /**
    * Decodes a raw track dump directly into fixes: whole 4096-byte pages followed by 8 checksum
    * bytes. Trailer byte i must equal the XOR of every eighth data byte starting at i; with one
    * page, trailer byte 0 covers bytes 0, 8, 16 and so on up to 4088. Records in a page start at
    * offset 12; the low five bits of a record's first byte are both its code and its length, and
    * records with any of bits 0x60 set are stepped over without being decoded.
    */
   private TrackLog parseTracklog(byte[] tracklog) throws GpsErrors.GpsException {
      int trackdatalen = tracklog.length;
      // 4104 is one page plus the trailer; a length such as 8199, which is not whole pages plus 8,
      // is rejected.
      if (trackdatalen < 4104 || trackdatalen % 4096 != 8) {
         throw new GpsErrors.GpsException(String.format(Locale.US, "Bad tracklog data length (%d)", trackdatalen));
      }
      for (int i = 0; i < 8; i++) {
         int check = 0;
         for (int j = i; j < trackdatalen - 8; j += 8) {
            check ^= tracklog[j];
         }
         if (check != tracklog[trackdatalen - 8 + i]) {
            if (debugLog != null) debugLog.writeString("Bad tracklog data checksum (1)\n");
            throw new GpsErrors.GpsException("Bad tracklog data checksum (1)");
         }
      }
      TrackLog track = new TrackLog();
      long tbase = 0;            //base timestamp
      // Running values: a 0x13 base record loads them and each 0x08 delta record adds signed byte
      // steps, so basefound makes deltas seen before any base record be ignored.
      int lat = 0, lng = 0, alt = 0, vpres = 0;          //base data values
      int k, pos, ocode, activity, basefound = 0;
      for (int i4k = 0; i4k < trackdatalen - 8; i4k += 4096) {
         // Each page is read from offset 12; the first byte of a record holds the code in bits
         // 0x1F and the activity bits 0x60.
         pos = i4k + 12;
         ocode = tracklog[pos] & 0x1F;
         activity = tracklog[pos] & 0x60;
         if (i4k == 0) {
            //the first record of the first page is skipped
            k = ocode + 12;
            // On the first page the record at offset 12 is stepped over by its own length; a first
            // byte of 0x13, for example, moves k to 31.
            pos = i4k + k;
            ocode = tracklog[pos] & 0x1F;
            activity = tracklog[pos] & 0x60;
         }
         else {
            k = 12;
         }
         // Each page is scanned until k reaches 4096 or a record code of 0 or 0x1F ends it; only
         // base and delta records set processPoint, so turn points add no fix.
         boolean processPoint;
         //the record code is also the record length
         while (k < 4096 && ocode != 0x1F && ocode != 0) {
            processPoint = false;
            if (activity == 0) {
               switch (ocode) {
                  case 0x13:    //base record: position, altitude, pressure, timestamp
                     // The 24-bit value takes its sign from the top bit of the following byte:
                     // when that bit is set 1<<24 is subtracted, so 0xFFFFFF becomes -1.
                     lat = ParseUtil.toUnsigned24(tracklog[pos + 4], tracklog[pos + 3], tracklog[pos + 2]);
                     if ((tracklog[pos + 5] & 0x80) != 0) {
                        lat -= 1 << 24;
                     }
                     lng = ParseUtil.toUnsigned24(tracklog[pos + 8], tracklog[pos + 7], tracklog[pos + 6]);
                     if ((tracklog[pos + 9] & 0x80) != 0) {
                        lng -= 1 << 24;
                     }
                     alt = ParseUtil.readInt16(tracklog[pos + 11], tracklog[pos + 10]);
                     vpres = ParseUtil.toUnsignedShort(tracklog[pos + 13], tracklog[pos + 12]);
                     // Seconds counter from four bytes, turned into epoch milliseconds when the
                     // fix is built.
                     tbase = ParseUtil.readUnsignedInt32(tracklog[pos + 17], tracklog[pos + 16], tracklog[pos + 15], tracklog[pos + 14]);
                     basefound = 1;
                     processPoint = true;
                     break;
                  case 0x1E: {  //turn point: altitude, position, name
                     // The first turn point also inserts a TAKEOF placeholder, and a LANDIN one is
                     // appended after the scan, so the declared points end up bracketed by the
                     // two.
                     if (track.waypoints.size() == 0) {
                        Waypoint takeoff = new Waypoint();
                        takeoff.name = "TAKEOF";
                        takeoff.description = "TAKEOF";
                        track.waypoints.add(takeoff);
                     }
                     Waypoint wtmp = new Waypoint();
                     int wlat = ParseUtil.toUnsigned24(tracklog[pos + 8], tracklog[pos + 7], tracklog[pos + 6]);
                     if ((tracklog[pos + 9] & 0x80) != 0) {
                        wlat -= 1 << 24;
                     }
                     // Coordinates are counted in thousandths of a minute; this factor turns them
                     // into radians, the unit parseWaypoints also produces and dumpWaypoint
                     // expects.
                     wtmp.latitude = wlat * 2.908882086657e-07;
                     int wlng = ParseUtil.toUnsigned24(tracklog[pos + 12], tracklog[pos + 11], tracklog[pos + 10]);
                     if ((tracklog[pos + 13] & 0x80) != 0) {
                        wlng -= 1 << 24;
                     }
                     wtmp.longitude = wlng * 2.908882086657e-07;
                     wtmp.elevation = ParseUtil.readInt16(tracklog[pos + 5], tracklog[pos + 4]);
                     StringBuilder tmpwp = new StringBuilder();
                     for (int i = 14; i < 30; i++) {
                        // Each signed byte is shifted by 128 to index CharTable.chars, so byte
                        // values -128..127 pick entries 0..255; 16 bytes make up the description.
                        tmpwp.append(CharTable.chars[tracklog[pos + i] + 128]);
                     }
                     wtmp.description = tmpwp.toString().trim();
                     tmpwp = new StringBuilder();
                     // The name is the description up to its first space, upper-cased and cut to 6
                     // characters, so 'Summit north' yields 'SUMMIT'.
                     for (int i = 0; i < wtmp.description.length(); i++) {
                        char c = wtmp.description.charAt(i);
                        if (c == ' ') break;
                        tmpwp.append(c);
                     }
                     int tlen = tmpwp.length();
                     String tname = tmpwp.toString();
                     wtmp.name = tlen > 6 ? tname.toUpperCase(Locale.US).substring(0, 6) : tname.toUpperCase(Locale.US);
                     track.waypoints.add(wtmp);
                     break;
                  }
                  case 0x08:    //track point delta
                     if (basefound == 0) {
                        break;
                     }
                     // Deltas are signed bytes, so each step moves a value by -128 to 127, the
                     // time step included.
                     lat += tracklog[pos + 1];
                     lng += tracklog[pos + 2];
                     alt += tracklog[pos + 3];
                     vpres += tracklog[pos + 4];
                     tbase += (long) tracklog[pos + 5];
                     processPoint = true;
                     break;
                  default:
                     break;
               }
            }
            if (processPoint) {
               Fix trkpt = new Fix();
               trkpt.latitude = lat * 2.908882086657e-07;
               // Longitude is negated because records keep it with the opposite sign, as
               // convertToIgc also shows by writing E for negative values.
               trkpt.longitude = -(double) lng * 2.908882086657e-07;
               trkpt.altitude = alt;
               //barometric altitude from pressure
               trkpt.pressure = (int)((1.0 - Math.pow(Math.abs(vpres / 10.0 / 1013.25), 0.190284)) * 44307.69 + 0.5);
               // The device counts seconds from a later epoch; adding the fixed offset gives Unix
               // seconds, which are then scaled to milliseconds.
               trkpt.timestamp = (946684800L + tbase) * 1000L;
               track.markers.add(trkpt);
            }
            // The code doubles as the record length, so the next record starts ocode bytes further
            // on.
            k += ocode;
            pos = i4k + k;
            ocode = tracklog[pos] & 0x1F;
            activity = tracklog[pos] & 0x60;
         }
      }
      // The landing placeholder, time bounds and pendingCount are set only when turn points were
      // found; a plain track leaves them untouched.
      if (track.waypoints.size() != 0) {
         Waypoint landing = new Waypoint();
         landing.name = "LANDIN";
         landing.description = "LANDIN";
         track.waypoints.add(landing);
         if (!track.markers.isEmpty()) {
            track.startTicks = track.markers.get(0).timestamp;
            track.endTicks = track.markers.get(track.markers.size() - 1).timestamp;
         }
         track.pendingCount = 1;
      }
      return track;
   }

   /**
    * Decodes packets from readPackets, each beginning with its ID byte: one 0xA0 flight info
    * packet is required, 0xA1 packets carry absolute position, altitude, pressure and time, and
    * 0xA2 packets carry groups of small signed steps. An empty list returns null, which
    * appendTrack ignores and downloadAllTracks skips.
    */
   private TrackLog parseBinaryRecords(ArrayList<byte[]> packets) throws GpsErrors.GpsException {
      if (packets.size() == 0) return null;
      TrackLog track = new TrackLog();
      int finfo = -1;      //position of flight info record
      int binfo = -1;      //position of base info record
      int lat = 0, lng = 0, alt = 0, vpres = 0;
      long tstamp = 0;
      // First pass finds the 0xA0 packet and the first 0xA1 packet, which becomes the first fix;
      // it stops at that base packet, so a second 0xA0 is detected only if it comes before it.
      for (int i = 0; i < packets.size(); i++) {
         byte[] rec = packets.get(i);
         if (rec[0] == (byte) 0xA0) {
            if (finfo >= 0) {
               throw new GpsErrors.GpsException("Multiple flight info records");
            }
            finfo = i;
         } else if (rec[0] == (byte) 0xA1) {
            if (rec.length < 18) {
               throw new GpsErrors.GpsException("Bad info record length");
            }
            binfo = i;
            lat = ParseUtil.readInt32(rec[5], rec[4], rec[3], rec[2]);
            // The limits 5400000 and 10800000 are 90 and 180 degrees in thousandths of a minute
            // (90 * 60000).
            if (lat > 5400000 || lat < -5400000) {
               throw new GpsErrors.GpsException("Bad latitude");
            }
            lng = ParseUtil.readInt32(rec[9], rec[8], rec[7], rec[6]);
            if (lng > 10800000 || lng < -10800000) {
               throw new GpsErrors.GpsException("Bad longitude");
            }
            alt = ParseUtil.readInt16(rec[11], rec[10]);
            vpres = ParseUtil.readInt16(rec[13], rec[12]);
            // The time is built little-endian from bytes 14 to 17 in a long, so a top byte of 0x80
            // or more cannot make it negative.
            tstamp = ((rec[17] & 0xFFL) << 8) + (rec[16] & 0xFFL);
            tstamp = (tstamp << 8) + (rec[15] & 0xFFL);
            tstamp = (tstamp << 8) + (rec[14] & 0xFFL);
            Fix trkpt = makeTrackPoint(lat, lng, alt, vpres, tstamp);
            track.markers.add(trkpt);
            break;
         }
      }
      if (finfo < 0)
         throw new GpsErrors.GpsException("Missing flight info record");
      if (binfo < 0)
         throw new GpsErrors.GpsException("Missing base info record");
      // Second pass replays the list in order: 0xA1 packets after the first one re-base the
      // values, and 0xA2 steps accumulate on whatever base was loaded last.
      for (int i = 0; i < packets.size(); i++) {
         byte[] rec = packets.get(i);
         if (rec[0] == (byte) 0xA1) {
            if (i > binfo) {
               if (rec.length < 18) {
                  throw new GpsErrors.GpsException("Bad info record length");
               }
               lat = ParseUtil.readInt32(rec[5], rec[4], rec[3], rec[2]);
               if (lat > 5400000 || lat < -5400000) {
                  throw new GpsErrors.GpsException("Bad latitude");
               }
               lng = ParseUtil.readInt32(rec[9], rec[8], rec[7], rec[6]);
               if (lng > 10800000 || lng < -10800000) {
                  throw new GpsErrors.GpsException("Bad longitude");
               }
               alt = ParseUtil.readInt16(rec[11], rec[10]);
               vpres = ParseUtil.readInt16(rec[13], rec[12]);
               tstamp = ((rec[17] & 0xFFL) << 8) + (rec[16] & 0xFFL);
               tstamp = (tstamp << 8) + (rec[15] & 0xFFL);
               tstamp = (tstamp << 8) + (rec[14] & 0xFFL);
               Fix trkpt = makeTrackPoint(lat, lng, alt, vpres, tstamp);
               track.markers.add(trkpt);
            }
         }
         else if (rec[0] == (byte) 0xA2) {
            // A delta packet is its ID byte plus whole 6-byte groups: 13 bytes give two fixes, 12
            // bytes are rejected.
            if ((rec.length - 1) % 6 != 0) {
               throw new GpsErrors.GpsException("Bad delta info record length");
            }
            // In each group the first byte is not read; bytes 1 to 4 are signed steps and byte 5
            // is an unsigned time step of 0 to 255 seconds.
            for (int i1 = 1; i1 < rec.length; i1 += 6) {
               lat += (int) rec[i1 + 1];
               lng += (int) rec[i1 + 2];
               alt += (int) rec[i1 + 3];
               vpres += (int) rec[i1 + 4];
               tstamp += (long) (rec[i1 + 5] & 0xFF);
               Fix trkpt = makeTrackPoint(lat, lng, alt, vpres, tstamp);
               track.markers.add(trkpt);
            }
         }
      }
      return track;
   }
   
   /**
    * Turns $PFMWPL reply lines into waypoints: fields 1 and 3 are unsigned degrees with hemisphere
    * letters in fields 2 and 4, field 5 is elevation, 6 the description and an optional 7 the
    * active flag. Lines with another tag or fewer than 7 fields are skipped, a letter other than
    * N/S or E/W skips the line, and an unparsable number aborts the whole read with the line as
    * message.
    */
   private ArrayList<Waypoint> parseWaypoints(ArrayList<String> response) throws GpsErrors.GpsException {
      ArrayList<Waypoint> waylist = new ArrayList<>();
      for (int i = 0; i < response.size(); i++) {
         String dline = response.get(i);
         String[] tokens = dline.split(",");
         if (tokens[0].equals("$PFMWPL")) {
            if (tokens.length >= 7) {
               try {
                  Waypoint wtmp = new Waypoint();
                  StringBuilder tmpwp = new StringBuilder();
                  wtmp.description = tokens[6].trim();
                  for (int k = 0; k < wtmp.description.length(); k++) {
                     char c = wtmp.description.charAt(k);
                     if (c == ' ') break;
                     tmpwp.append(c);
                  }
                  wtmp.name = (tmpwp.length() > 6) ? tmpwp.toString().toUpperCase(Locale.US).substring(0, 6) : tmpwp.toString().toUpperCase(Locale.US);
                  // Elevation is rounded to the nearest whole value, so 123.5 becomes 124.
                  wtmp.elevation = (int) Math.floor(ParseUtil.parseDecimal(tokens[5].trim()) + 0.5 );
                  wtmp.latitude = ParseUtil.parseUnsignedDecimal(tokens[1].trim()) * 0.0174532925199;
                  if (tokens[2].equals("S")) {
                     wtmp.latitude = -wtmp.latitude;
                  }
                  else if (!tokens[2].equals("N")) continue;
                  wtmp.longitude = ParseUtil.parseUnsignedDecimal(tokens[3].trim()) * 0.0174532925199;
                  if (tokens[4].equals("W")) {
                     wtmp.longitude = -wtmp.longitude;
                  }
                  else if (!tokens[4].equals("E")) continue;
                  // Every parsed waypoint starts selected; sendWaypoints writes only selected
                  // entries.
                  wtmp.isSelected = true;
                  if (tokens.length > 7) {
                     int value = ParseUtil.parseSignedInt(tokens[7].trim());
                     if (value == 1)
                        wtmp.isActive = true;
                  }
                  waylist.add(wtmp);
               } catch (NumberFormatException e) {
                  throw new GpsErrors.GpsException(dline);
               }
            }
         }
      }
      return waylist;
   }

   /**
    * Builds one $PFMWPR sentence with fixed-width fields: latitude DDMM.mmm, longitude DDDMM.mmm,
    * hemisphere letters, a 16-byte name, a 4-digit elevation, an optional ',1' active flag, then
    * '*', two uppercase hex checksum digits and CR LF. The 60-byte buffer fits the longest form;
    * the returned copy is 58 bytes, or 60 with the active flag.
    */
   private byte[] dumpWaypoint(Waypoint wtmp) {
      byte[] buffer = new byte[60];
      buffer[0] = 0x24; //$
      buffer[1] = 0x50; //P
      buffer[2] = 0x46; //F
      buffer[3] = 0x4D; //M
      buffer[4] = 0x57; //W
      buffer[5] = 0x50; //P
      buffer[6] = 0x52; //R
      buffer[7] = 0x2C; //,
      int value;
      // Radians times this factor give thousandths of a minute; the absolute value is rounded and
      // the sign becomes the letter. For example 2730500 is written as 45, 30, '.', 500, that is
      // '4530.500'.
      double tval = wtmp.latitude * 3.437746770785E06;
      if (wtmp.latitude < 0.0) {
         value = (int) Math.floor(0.5 - tval);
         buffer[17] = 83; //S
      }
      else {
         value = (int) Math.floor(tval + 0.5);
         buffer[17] = 78; //N
      }
      int kval = value / 60000;
      buffer[8] = (byte)(48 + kval/10);
      buffer[9] = (byte)(48 + kval%10);
      kval = value / 1000 % 60;
      buffer[10] = (byte)(48 + kval/10);
      buffer[11] = (byte)(48 + kval%10);
      buffer[12] = 0x2E; //.
      buffer[13] = (byte)(48 + (value/100)%10);
      buffer[14] = (byte)(48 + (value/10)%10);
      buffer[15] = (byte)(48 + value%10);
      buffer[16] = 0x2C; //,
      buffer[18] = 0x2C; //,
      tval = wtmp.longitude * 3.437746770785E06;
      if (wtmp.longitude < 0.0) {
         value = (int) Math.floor(0.5 - tval);
         buffer[29] = 87; //W
      }
      else {
         value = (int) Math.floor(tval + 0.5);
         buffer[29] = 69; //E
      }
      kval = value / 60000;
      // Longitude uses three degree digits: 7230500 gives '120' followed by '30.500'.
      buffer[19] = (byte)(48 + kval/100);
      buffer[20] = (byte)(48 + (kval/10)%10);
      buffer[21] = (byte)(48 + kval%10);
      kval = value / 1000 % 60;
      buffer[22] = (byte)(48 + kval/10);
      buffer[23] = (byte)(48 + kval%10);
      buffer[24] = 0x2E; //.
      buffer[25] = (byte)(48 + (value/100)%10);
      buffer[26] = (byte)(48 + (value/10)%10);
      buffer[27] = (byte)(48 + value%10);
      buffer[28] = 0x2C; //,
      buffer[30] = 0x2C; //,
      buffer[31] = 0x2C; //,
      // The name is encoded one byte per character as ISO-8859-1, and characters it cannot
      // represent become '?'.
      CharsetEncoder latin1 = StandardCharsets.ISO_8859_1.newEncoder();
      latin1.replaceWith(new byte[] { 0x3F }); //?
      latin1.onMalformedInput(CodingErrorAction.REPLACE);
      latin1.onUnmappableCharacter(CodingErrorAction.REPLACE);
      String nametemp;
      // Text choice: CIVLID and COMPID descriptions are sent as they are; task name Merge joins
      // name and description with a space; Name sends the description when it is not empty; ID
      // sends the description only when the name is empty; every other case sends the name.
      if (wtmp.description.compareTo("CIVLID") == 0 || wtmp.description.compareTo("COMPID") == 0) {
         nametemp = wtmp.description;
      }
      else if (taskName.compareTo("Merge") == 0) {
         nametemp = wtmp.name.length() != 0 ? (wtmp.name + " " + wtmp.description) : wtmp.description;
      }
      else if ((taskName.compareTo("Name") == 0 && wtmp.description.length() != 0) || (taskName.compareTo("ID") == 0 && wtmp.name.length() == 0)) {
         nametemp = wtmp.description;
      }
      else {
         nametemp = wtmp.name;
      }
      try {
         ByteBuffer bytes = latin1.encode(CharBuffer.wrap(nametemp));
         // 16 bytes are written: longer text is cut off and shorter text is padded with spaces.
         for (int i = 0; i < 16; i++) {
            buffer[i + 32] = (i < nametemp.length()) ? bytes.get(i) : 32; //space filled
         }
      } catch (CharacterCodingException cex) {
         errorMessage = null;
      }
      buffer[48] = 0x2C;
      // Elevation is clamped to 0..9999 to fit four digits, so -20 is sent as 0000 and 12345 as
      // 9999.
      value = (wtmp.elevation < 0) ? 0 : Math.min(wtmp.elevation, 9999);
      buffer[49] = (byte)(48 + (value / 1000) % 10);
      buffer[50] = (byte)(48 + (value / 100) % 10);
      buffer[51] = (byte)(48 + (value / 10) % 10);
      buffer[52] = (byte)(48 + value % 10);
      int bi = 53;
      if (wtmp.isActive) {
         buffer[53] = 0x2C; //,
         buffer[54] = 0x31; //1
         bi = 55;
      }
      buffer[bi] = 0x2A; //*
      buffer[bi + 1] = 48; //00 - checksum placeholder
      buffer[bi + 2] = 48;
      buffer[bi + 3] = 0x0D; //CR
      buffer[bi + 4] = 0x0A; //LF
      int check = 0;
      // The checksum is the XOR of every byte after '$' and before '*', written as two uppercase
      // hex digits (adding 55 maps 10..15 to 'A'..'F'); 0x3C becomes '3C'.
      for (int i = 1; i < bi; i++) { check ^= buffer[i]; }
      check &= 0xFF;
      kval = (check >> 4) & 0x0F;
      if (kval < 10) {
         kval += 48;
      }
      else {
         kval += 55;
      }
      buffer[bi+1] = (byte)kval;
      kval = check & 0x0F;
      if (kval < 10) {
         kval += 48;
      }
      else {
         kval += 55;
      }
      buffer[bi+2] = (byte)kval;
      byte[] result = new byte[bi+5];
      System.arraycopy(buffer, 0, result, 0, bi+5);
      return result;
   }
   

   /**
    * Turns raw packet values into a Fix with the same scaling, longitude sign flip, pressure
    * altitude formula and epoch offset as parseTracklog.
    */
   private Fix makeTrackPoint(int latarg, int lngarg, int altarg, int prarg, long tmarg) {
      Fix trkpt = new Fix();
      trkpt.latitude = latarg * 2.90888208666e-07;
      trkpt.longitude = -(double) lngarg * 2.90888208666e-07;
      trkpt.altitude = altarg;
      //barometric altitude from pressure
      trkpt.pressure = (int)((1.0 - Math.pow(Math.abs(prarg / 10.0 / 1013.25), 0.190284)) * 44307.69 + 0.5);
      trkpt.timestamp = (tmarg + 946684800L) * 1000L;
      return trkpt;
   }

   /**
    * Builds the $PFMDNL download request from a trackList entry. Tokens 1 and 2 of the entry must
    * be three dot-separated and three colon-separated numbers; each is written as two digits, the
    * dotted ones last to first, so '12.34.56' and '07:08:09' give '563412070809'. Returns null
    * when a field count differs or a number does not parse, which callers treat as a failed
    * command.
    */
   private byte[] buildTrackCommand(String cmd) {
      String[] tokens = cmd.split(" +");
      if (tokens.length == 0) return null;
      try {
         GrowableByteBuffer command = new GrowableByteBuffer(30);
         command.writeByte((byte) 0x24); //$
         command.writeByte((byte) 0x50); //P
         command.writeByte((byte) 0x46); //F
         command.writeByte((byte) 0x4D); //M
         command.writeByte((byte) 0x44); //D
         command.writeByte((byte) 0x4E); //N
         command.writeByte((byte) 0x4C); //L
         command.writeByte((byte) 0x2C); //,
         String[] dtokens = tokens[1].split("\\.");
         if (dtokens.length == 3) {
            int mval = Integer.parseInt(dtokens[2]);
            command.writeByte((byte) (mval / 10 + 48));
            command.writeByte((byte) (mval % 10 + 48));
            mval = Integer.parseInt(dtokens[1]);
            command.writeByte((byte) (mval / 10 + 48));
            command.writeByte((byte) (mval % 10 + 48));
            mval = Integer.parseInt(dtokens[0]);
            command.writeByte((byte) (mval / 10 + 48));
            command.writeByte((byte) (mval % 10 + 48));
            String[] ttokens = tokens[2].split(":");
            if (ttokens.length == 3) {
               int hval = Integer.parseInt(ttokens[0]);
               command.writeByte((byte) (hval / 10 + 48));
               command.writeByte((byte) (hval % 10 + 48));
               hval = Integer.parseInt(ttokens[1]);
               command.writeByte((byte) (hval / 10 + 48));
               command.writeByte((byte) (hval % 10 + 48));
               hval = Integer.parseInt(ttokens[2]);
               command.writeByte((byte) (hval / 10 + 48));
               command.writeByte((byte) (hval % 10 + 48));
               command.writeByte((byte) 0x2C); //,
               // Over a direct USB link to the newer series the request ends with one mode digit,
               // 2 for binary or 4 for IGC, without checksum; other links add a checksum for
               // binary requests, or just 4 for IGC.
               if (!bluetoothMode && usbSeries) {
                  if (!igcSource)
                     command.writeByte((byte) 0x32); //2
                  else
                     command.writeByte((byte) 0x34); //4
               }
               else {
                  if (!igcSource) {
                     // XOR of all bytes after '$'; adding 87 maps 10..15 to 'a'..'f', so these
                     // digits are lowercase, unlike the ones dumpWaypoint writes.
                     byte check = 0;
                     for (int i = 1; i < command.size(); i++) {
                        check ^= command.byteAt(i);
                     }
                     int ch1 = (check >> 4) & 0x0F;
                     int ch2 = check & 0x0F;
                     command.writeByte((byte) 0x2A); //*
                     ch1 = (ch1 < 10) ? ch1 + 48 : ch1 + 87;
                     command.writeByte((byte) ch1);
                     ch2 = (ch2 < 10) ? ch2 + 48 : ch2 + 87;
                     command.writeByte((byte) ch2);
                  } else
                     command.writeByte((byte) 0x34);
               }
               command.writeByte((byte) 0x0D);
               command.writeByte((byte) 0x0A);
               if (debugLog != null) {
                  debugLog.writeByteArray(echoPrefix);
                  debugLog.writeByteArray(command.toByteArray());
               }
               return command.toByteArray();
            }
         }
      } catch (NumberFormatException nfex) {
         errorMessage = null;
      }
      return null;
   }


   /**
    * Rebuilds an IGC file from a raw track dump: whole 4096-byte pages, then an 8-byte XOR
    * checksum, a 2-byte model code and a 32-byte signature, 42 bytes in all. Records are walked as
    * in parseTracklog, but the code keeps seven bits, so variants with activity bits set, such as
    * T records, position records, task declarations and pilot names, are decoded too. Header lines
    * are written only at the first fix, so C records seen earlier wait in preigc.
    */
   private byte[] convertToIgc(byte[] trackdata) throws GpsErrors.GpsException {
      int blocksize = 4096;
      int trackdatalen = trackdata.length;
      int trackblocks = trackdatalen / blocksize;
      int trackdataused = trackblocks * blocksize;
      int modelCodePos = trackdataused + 8;      //device model code
      int signaturePos = modelCodePos + 2;          //security signature

      GrowableByteBuffer preigc = new GrowableByteBuffer(1000);
      GrowableByteBuffer igcdata = new GrowableByteBuffer(10000);
      StringBuilder ptmp = new StringBuilder();

      // One UTC calendar is reused for every time conversion in this method.
      Calendar cnow = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));

      // Everything after the whole pages counts as trailer; fewer than 42 bytes there, as in a
      // dump of exactly 8192 bytes, is rejected.
      if (trackdatalen - trackdataused < 42)
         throw new GpsErrors.GpsException(String.format(Locale.US, "Bad tracklog data length (%d)", trackdatalen));
      for (int i = 0; i < 8; i++) {
         int check = 0;
         for (int j = i; j < trackdataused; j += 8) {
            check ^= trackdata[j];
         }
         if (check != trackdata[trackdataused + i]) {
            if (debugLog != null) debugLog.writeString("Bad tracklog data checksum (2)\n");
            throw new GpsErrors.GpsException("Bad tracklog data checksum (2)");
         }
      }
      // The pilot name stays NIL unless a 0x31 or 0x3F record supplies one before the header is
      // written.
      ptmp.append("NIL");
      long tstamp = 0;           //timestamp of T records
      long tstamp1 = 0;          //timestamp of base and delta records
      long tstamp2 = 0;          //timestamp of position records
      long tstampI = 0;          //timestamp of the current fix
      int tpcount = 0;           //number of declared turn points
      int codeq = 0;             //turn point index
      boolean F71found = false;  //IGC header written
      int lat = 0, lng = 0, alt = 0, alth = 0;           //T record values
      int lat1 = 0, lng1 = 0, alt1 = 0, vpres1 = 0;      //base and delta record values
      int latI = 0, lngI = 0;                            //last position
      int altP = 0;                                      //position record altitude
      int rtype = 0;             //kind of the last processed record
      int firmwareCode = 0;          //firmware version code
      int tflags = 0;            //status byte of T records
      int bflags = 0;            //status byte of base and delta records
      for (int i4k = 0; i4k < trackblocks; i4k++) {
         // As in parseTracklog, the first record of page 0 is stepped over by its length and other
         // pages start at offset 12; pref is the absolute position, k the position within the
         // page, and a zero length ends the page.
         int k = (i4k == 0) ? (trackdata[12] & 0x1F) + 12 : 12;
         int pref = i4k * blocksize + k;
         for (int mitem = trackdata[pref] & 0x1F; k < blocksize && mitem != 0; mitem = trackdata[pref] & 0x1F) {
            int ocode = trackdata[pref] & 0x7F;
            switch (ocode) {
               case 0x08:    //track point delta
                  // The whole first byte is kept so its bit 0x80 can later mark the fix as valid
                  // (A) or not (V).
                  bflags = trackdata[pref] & 0xFF;
                  lat1 += trackdata[pref + 1];
                  lng1 += trackdata[pref + 2];
                  alt1 += trackdata[pref + 3];
                  vpres1 += trackdata[pref + 4];
                  tstamp1 += (long) trackdata[pref + 5];
                  latI = lat1;
                  lngI = lng1;
                  rtype = 1;
                  break;
               case 0x13:    //base record
                  bflags = trackdata[pref] & 0xFF;
                  // A base record loads absolute values; latitude goes through latI and is copied
                  // to lat1, longitude the other way round, so both sets end up equal.
                  latI = ParseUtil.toUnsigned24(trackdata[pref + 4], trackdata[pref + 3], trackdata[pref + 2]);
                  if ((trackdata[pref + 5] & 0x80) != 0) {
                     latI -= 1 << 24;
                  }
                  lng1 = ParseUtil.toUnsigned24(trackdata[pref + 8], trackdata[pref + 7], trackdata[pref + 6]);
                  if ((trackdata[pref + 9] & 0x80) != 0) {
                     lng1 -= 1 << 24;
                  }
                  alt1 = ParseUtil.readInt16(trackdata[pref + 11], trackdata[pref + 10]);
                  vpres1 = ParseUtil.readInt16(trackdata[pref + 13], trackdata[pref + 12]);
                  tstamp1 = ParseUtil.readUnsignedInt32(trackdata[pref + 17], trackdata[pref + 16], trackdata[pref + 15], trackdata[pref + 14]);
                  rtype = 1;
                  lngI = lng1;
                  lat1 = latI;
                  break;
               case 0x1E: {  //turn point
                  StringBuilder tmpwp = new StringBuilder();
                  // Turn point coordinates are turned into absolute values plus a hemisphere
                  // letter before being written as degrees and thousandths of a minute.
                  int tlat = ParseUtil.toUnsigned24(trackdata[pref + 8], trackdata[pref + 7], trackdata[pref + 6]);
                  int coordcode1;
                  if ((trackdata[pref + 9] & 0x80) != 0) {
                     tlat = -(tlat - (1 << 24));
                     coordcode1 = 83; //S
                  }
                  else {
                     coordcode1 = 78; //N
                  }
                  int tlng = ParseUtil.toUnsigned24(trackdata[pref + 12], trackdata[pref + 11], trackdata[pref + 10]);
                  int coordcode2;
                  if ((trackdata[pref + 13] & 0x80) != 0) {
                     tlng = -(tlng - (1 << 24));
                     coordcode2 = 87; //W
                  }
                  else {
                     coordcode2 = 69; //E
                  }
                  // The label follows the declared order: codeq 1 is START, codeq equal to the
                  // count is FINISH, anything between is TURN; a task of 4 points gives START,
                  // TURN, TURN, FINISH.
                  tmpwp.append((codeq == tpcount) ? "FINISH" : ((codeq == 1) ? "START" : "TURN"));
                  for (int i = 14; i < 30; i++) {
                     tmpwp.append(CharTable.chars[trackdata[pref + i] + 128]);
                  }
                  // tlat 2730500 with N, for example, is written as 'C4530500N'.
                  String mfield = String.format(Locale.US, "C%02d%05d%c%03d%05d%c%s\r\n",
                          tlat / 60000, tlat % 60000, (char) coordcode1,
                          tlng / 60000, tlng % 60000, (char) coordcode2, tmpwp);
                  if (F71found) igcdata.writeString(mfield);
                  else preigc.writeString(mfield);
                  // The finish point is followed by the LANDING placeholder, matching the TAKEOFF
                  // line written with the declaration.
                  if (codeq == tpcount) {
                     if (F71found) igcdata.writeString("C0000000N00000000WLANDING\r\n");
                     else preigc.writeString("C0000000N00000000WLANDING\r\n");
                  }
                  rtype = 5;
                  codeq++;
                  break;
               }
               case 0x27:    //position record
                  // A position record holds time and altitude only; its B record takes the
                  // coordinates of the last decoded position.
                  tstamp2 = ParseUtil.readUnsignedInt32(trackdata[pref + 4], trackdata[pref + 3], trackdata[pref + 2], trackdata[pref + 1]);
                  altP = ParseUtil.readInt16(trackdata[pref + 6], trackdata[pref + 5]);
                  rtype = 6;
                  break;
               case 0x31:    //pilot name
                  ptmp = new StringBuilder();
                  rtype = 0;
                  // The pilot name is read up to a zero byte, at most 16 characters here and 30
                  // for the 0x3F variant.
                  for (int i = 1; i < 17; i++) {
                     if (trackdata[pref + i] == 0) break;
                     ptmp.append(CharTable.chars[trackdata[pref + i] + 128]);
                  }
                  break;
               case 0x3F:    //pilot name
                  ptmp = new StringBuilder();
                  rtype = 0;
                  for (int i = 1; i < 31; i++) {
                     if (trackdata[pref + i] == 0) break;
                     ptmp.append(CharTable.chars[trackdata[pref + i] + 128]);
                  }
                  break;
               case 0x43:    //firmware version
                  firmwareCode = ParseUtil.toUnsignedShort(trackdata[pref + 2], trackdata[pref + 1]);
                  rtype = 0;
                  break;
               case 0x47: {  //task declaration
                  // Only a declaration with more than one point is written out; rtype 4 is set
                  // either way, so no B record follows it.
                  if ((trackdata[pref + 1] & 0xFF) > 1) {
                     tpcount = trackdata[pref + 1] & 0xFF;
                     // The declaration time sets the calendar for the C header line, whose last
                     // field is the point count minus 2; 4 points give 02.
                     cnow.setTimeInMillis((ParseUtil.readUnsignedInt32(trackdata[pref + 6], trackdata[pref + 5], trackdata[pref + 4], trackdata[pref + 3]) + 946684800L) * 1000L);
                     String mfield = String.format(Locale.US, "C%02d%02d%02d%02d%02d%02d0000000000%02d\r\n",
                             cnow.get(Calendar.DAY_OF_MONTH), cnow.get(Calendar.MONTH) + 1, cnow.get(Calendar.YEAR) - 2000,
                             cnow.get(Calendar.HOUR_OF_DAY), cnow.get(Calendar.MINUTE), cnow.get(Calendar.SECOND),
                             tpcount >= 2 ? tpcount - 2 : 0);
                     if (F71found) igcdata.writeString(mfield);
                     else preigc.writeString(mfield);
                     if (F71found) igcdata.writeString("C0000000N00000000WTAKEOFF\r\n");
                     else preigc.writeString("C0000000N00000000WTAKEOFF\r\n");
                     codeq = 1;
                  }
                  rtype = 4;
                  break;
               }
               case 0x48:    //T record delta
               case 0x4A:
                  // T records keep running values of their own, apart from base and delta ones;
                  // alth goes unchanged into the pressure altitude field of the B record.
                  tflags = trackdata[pref] & 0xFF;
                  lat += trackdata[pref + 1];
                  lng += trackdata[pref + 2];
                  alt += trackdata[pref + 3];
                  alth += trackdata[pref + 4];
                  tstamp += (long) trackdata[pref + 5];
                  latI = lat;
                  rtype = 7;
                  lngI = lng;
                  break;
               case 0x53:    //T record base
               case 0x55:
                  tflags = trackdata[pref] & 0xFF;
                  lat = ParseUtil.toUnsigned24(trackdata[pref + 4], trackdata[pref + 3], trackdata[pref + 2]);
                  if ((trackdata[pref + 5] & 0x80) != 0) {
                     lat -= 1 << 24;
                  }
                  lng = ParseUtil.toUnsigned24(trackdata[pref + 8], trackdata[pref + 7], trackdata[pref + 6]);
                  if ((trackdata[pref + 9] & 0x80) != 0) {
                     lng -= 1 << 24;
                  }
                  alt = ParseUtil.readInt16(trackdata[pref + 11], trackdata[pref + 10]);
                  alth = ParseUtil.readInt16(trackdata[pref + 13], trackdata[pref + 12]);
                  tstamp = ParseUtil.readUnsignedInt32(trackdata[pref + 17], trackdata[pref + 16], trackdata[pref + 15], trackdata[pref + 14]);
                  rtype = 7;
                  lngI = lng;
                  latI = lat;
                  break;
               case 0x65:    //firmware version
                  firmwareCode = ParseUtil.toUnsignedShort(trackdata[pref + 2], trackdata[pref + 1]);
                  rtype = 0;
                  break;
               default:
                  rtype = 0;
                  break;
            }
            // tstampI follows whichever record family produced the current fix; position-only
            // fixes use tstamp2 instead.
            if (rtype == 7) {
               tstampI = tstamp;
            }
            if (rtype == 1) {
               tstampI = tstamp1;
            }
            if (rtype == 6) {
               //position only fix
               int platA, platcode;
               // The latitude sign becomes S or N; longitude is stored with the opposite sign, so
               // negative is written as E and positive as W.
               if (latI < 0) {
                  platA = -latI;
                  platcode = 83; //S
               }
               else {
                  platA = latI;
                  platcode = 78; //N
               }
               int plngA, plngcode;
               if (lngI < 0) {
                  plngA = -lngI;
                  plngcode = 69; //E
               }
               else {
                  plngcode = 87; //W
                  plngA = lngI;
               }
               cnow.setTimeInMillis((tstamp2 + 946684800L) * 1000L);
               // Position-only B records are marked V with a GNSS altitude of 0.
               igcdata.writeString(String.format(Locale.US, "B%02d%02d%02d%02d%05d%c%03d%05d%c%c%05d%05d\r\n",
                       cnow.get(Calendar.HOUR_OF_DAY), cnow.get(Calendar.MINUTE), cnow.get(Calendar.SECOND),
                       platA / 60000, platA % 60000, (char) platcode,
                       plngA / 60000, plngA % 60000, (char) plngcode, 'V', altP, 0));
            }
            // The first base, delta or T fix triggers the header, dated from that fix and followed
            // by any C records buffered so far; later fixes go straight to their B record.
            if (rtype == 7 || rtype == 1) {
               if (!F71found) {
                  //IGC header, followed by the records collected so far
                  cnow.setTimeInMillis((tstampI + 946684800L) * 1000L);
                  igcdata.writeString(String.format(Locale.US, "AXFI%06d\r\n", serialNumber));
                  igcdata.writeString(String.format(Locale.US, "HFDTEDATE:%02d%02d%02d\r\n", cnow.get(Calendar.DAY_OF_MONTH),
                          cnow.get(Calendar.MONTH) + 1, cnow.get(Calendar.YEAR) - 2000));
                  igcdata.writeString(String.format("HFPLTPILOTINCHARGE:%s\r\n", ptmp.toString()));
                  igcdata.writeString("HFCM2CREW2:NIL\r\n");
                  igcdata.writeString("HFGTYGLIDERTYPE:NKN\r\n");
                  igcdata.writeString("HFGIDGLIDERID:NKN\r\n");
                  igcdata.writeString("HFDTMGPSDATUM:WGS84\r\n");
                  // The firmware code packs major, minor and a letter: major = code / 2600, minor
                  // = remainder / 26, letter = code % 26 counted from 'a'. The floor of 5252 gives
                  // 2.02a, and 5303 gives 2.03z.
                  if (firmwareCode < 5252) {
                     firmwareCode = 5252;
                  }
                  int fwmajor = firmwareCode / 2600;
                  int fwminor = (firmwareCode - fwmajor * 2600) / 26;
                  int fwletter = firmwareCode % 26;
                  igcdata.writeString(String.format(Locale.US, "HFRFWFIRMWAREVERSION:%d.%02d%c\r\n", fwmajor, fwminor, fwletter + 97));
                  // The model code from the trailer picks the hardware version line, the label
                  // from modelNames and the receiver and sensor lines.
                  int code1 = ParseUtil.toUnsignedShort(trackdata[modelCodePos + 1], trackdata[modelCodePos]);
                  igcdata.writeString((code1 >= 0xB311 && code1 <= 0xB315) ? "HFRHWHARDWAREVERSION:2.0\r\n" : "HFRHWHARDWAREVERSION:1.0\r\n");
                  int modelCode;
                  for(modelCode = 0;modelCode < modelCodes.length; modelCode++) {
                     if (modelCodes[modelCode] == code1) break;
                  }
                  if (modelCode >= modelCodes.length) modelCode = 0;
                  igcdata.writeString(String.format(Locale.US, "HFFTYFRTYPE:Flymaster,%s,%04X\r\n", modelNames[modelCode], code1));
                  // Receiver and sensor lines depend on code ranges; a code in neither range gets
                  // no such lines.
                  if (code1 >= 0xB201 && code1 <= 0xB305) {
                     igcdata.writeString("HFGPSRECEIVER:UBLOX,NEO8,56,50000,GPS,GLO,GAL\r\n");
                     igcdata.writeString("HFPRSPRESSALTSENSOR:FREESCALE,MPXA6115A,13608\r\n");
                  }
                  if ((code1 >= 0xB311 && code1 <= 0xB315) || code1 == 0xB307 || code1 == 0xB30C) {
                     igcdata.writeString("HFGPSRECEIVER:UBLOX,CAM-M8Q,72,50000,GPS,GLO,GAL\r\n");
                     igcdata.writeString("HFPRSPRESSALTSENSOR:BOSCH,BMP280,9163\r\n");
                  }
                  igcdata.writeString("HFALGALTGPS:GEO\r\n");
                  igcdata.writeString("HFALPALTPRESSURE:ISA\r\n");
                  igcdata.writeString(String.format(Locale.US, "LPLTGpsDumpAndroid %s\r\n", appVersion));
                  if (preigc.size() != 0) {
                     igcdata.writeByteArray(preigc.toByteArray());
                  }
                  F71found = true;
               }
               int fixcode = 86; //V
               int latA, lngA, coordcode1, coordcode2, galt, palt;
               if (rtype == 1) {
                  if (lat1 < 0) {
                     latA = -lat1;
                     coordcode1 = 83; //S
                  }
                  else {
                     latA = lat1;
                     coordcode1 = 78; //N
                  }
                  if (lng1 < 0) {
                     lngA = -lng1;
                     coordcode2 = 69; //E
                  }
                  else {
                     coordcode2 = 87; //W
                     lngA = lng1;
                  }
                  // Pressure altitude for base and delta fixes: a formula estimate, replaced by
                  // the table value when the pressure lies between 1000 and 10999, so 8990 uses
                  // entry 7990.
                  palt = (int) ((1.0 - Math.pow(Math.abs(vpres1 / 10.0 / 1013.25), 0.1902612)) * 44330.76923);
                  if (vpres1 >= 1000 && vpres1 < 11000) {
                     palt = pressureTable[vpres1 - 1000];
                  }
                  // Bit 0x80 of the record's first byte gives A; without it the fix is V and the
                  // GNSS altitude is written as 0.
                  fixcode = ((bflags & 0x80) != 0) ? 65 : 86;
                  galt = (fixcode == 65) ? alt1 : 0;
               }
               else {
                  coordcode2 = 69;
                  coordcode1 = 78;
                  lngA = 0;
                  palt = 0;
                  galt = 0;
                  latA = 0;
               }
               // T records replace coordinates and altitudes with their own running values, using
               // the same sign-to-letter rules.
               if (rtype == 7) {
                  int latcode = 78; //N
                  int lngcode = 69; //E
                  if (lat < 0) {
                     latcode = 83; //S
                     latA = -lat;
                  }
                  else {
                     latA = lat;
                  }
                  if (lng < 0) {
                     lngA = -lng;
                  }
                  else {
                     lngcode = 87; //W
                     lngA = lng;
                  }
                  fixcode = ((tflags & 0x80) != 0) ? 65 : 86;
                  palt = alth;
                  galt = (fixcode == 65) ? alt : 0;
                  coordcode2 = lngcode;
                  coordcode1 = latcode;
               }
               // B record layout: time, latitude DDMMmmm plus letter, longitude DDDMMmmm plus
               // letter, fix validity, then 5-digit pressure and GNSS altitudes.
               cnow.setTimeInMillis((tstampI + 946684800L) * 1000L);
               igcdata.writeString(String.format(Locale.US, "B%02d%02d%02d%02d%05d%c%03d%05d%c%c%05d%05d\r\n",
                       cnow.get(Calendar.HOUR_OF_DAY), cnow.get(Calendar.MINUTE), cnow.get(Calendar.SECOND),
                       latA / 60000, latA % 60000, (char) coordcode1,
                       lngA / 60000, lngA % 60000, (char) coordcode2, (char) fixcode, palt, galt));
            }
            // Advance by the record length held in the low five bits of the first byte.
            k += mitem;
            pref += mitem;
         }
      }
      // The G record is the 32 signature bytes from the trailer, written as 64 uppercase hex
      // digits.
      igcdata.writeString("G");
      for (int i = 0; i < 32; i++) {
         igcdata.writeString(String.format(Locale.US, "%02X", trackdata[signaturePos + i] & 0xFF));
      }
      igcdata.writeString("\r\n");
      return igcdata.toByteArray();
   }

   /**
    * Queries the device identity and sets igcSource, serialNumber and productInfo. Bluetooth and
    * classic serial links send $PBRSNP and wait for one reply line; the newer USB series gets
    * $PFMSNP by bulk transfer and must report a supported model and firmware. Fields 1 to 4 of the
    * comma-separated reply are model, hardware version, serial number and software version.
    */
   private void readProductInfo() throws GpsErrors.GpsException {
      String firstline;
      String[] result;
      publishProgress(new String[]{statusKey, "Reading product data" });
      if (bluetoothMode || !usbSeries) {
         byte[] cmd = {0x24, 0x50, 0x42, 0x52, 0x53, 0x4E, 0x50, 0x2C, 0x2A, 0x32, 0x31, 0x0D, 0x0A}; //$PBRSNP,*21<CR><LF>
         ArrayList<String> response;
         byte[] prefix = { 0x24, 0x50, 0x42, 0x52, 0x53, 0x4E, 0x50 };
         if (bluetoothMode) {
            sendBluetooth(cmd);
            response = readBluetoothLines(prefix, 10000, 10000, 1);
         }
         else {
            writeBytes(cmd);
            response = readSerialLines(prefix, 2500, 2500, 1);
         }
         if (response.size() == 0)                   //device did not respond
            throw new GpsErrors.GpsException("Missing product data\n(reconnecting device might help)");
         if (response.get(0).length() == 0)          //device sent empty line
            throw new GpsErrors.GpsException("Missing product data\n(reconnecting device might help)");
         firstline = response.get(0);
         if (debugLog != null) debugLog.writeString("Response:" + firstline + "\n");
         result = firstline.split(",");
         if (result.length < 5)
            throw new GpsErrors.GpsException("Bad product data response (1)");
         if (!result[0].equals("$PBRSNP"))
            throw new GpsErrors.GpsException("Bad product data response (2)");
         // Versions are compared as strings: '2.03b' is at least '2.02a', so that device sends IGC
         // data, while '1.10a' is below it.
         igcSource = (result[4].compareTo("2.02a") >= 0);
      }
      else {
         //USB case
         byte[] cmd = { 0x24, 0x50, 0x46, 0x4D, 0x53, 0x4E, 0x50, 0x2C, 0x0A }; //$PFMSNP,<LF>
         int writeResult = connection.bulkTransfer(bulkOutEndpoint, cmd, cmd.length, 1000);
         if (writeResult < 0) {
            throw new GpsErrors.GpsException("USB device: Bulk out error");
         }
         byte[] buffer = readUsbData(1000, 500);
         if (buffer == null)    //reading error
            throw new GpsErrors.GpsException("Missing product data\n(reconnecting device might help)");
         firstline = CharTable.decode(buffer);
         if (debugLog != null) debugLog.writeString("Response:" + firstline + "\n");
         // The reply may hold other text; only the part from '$PFMSNP,' up to the first CR, or
         // failing that LF, is kept.
         if (firstline.length() > 0) {
            int mstart = firstline.indexOf("$PFMSNP,");
            if (mstart < 0)
               throw new GpsErrors.GpsException("Bad product data response (3)");
            int ndx = firstline.indexOf('\r', mstart);
            if (ndx < 0) ndx = firstline.indexOf('\n', mstart);
            if (ndx > 0) firstline = firstline.substring(mstart, ndx);
            else firstline = firstline.substring(mstart);
         }
         if (firstline.length() == 0)
            throw new GpsErrors.GpsException("Bad product data response (4)");
         result = firstline.split(",");
         if (result.length < 5)
            throw new GpsErrors.GpsException("Bad product data response (5)");
         if (!result[0].equals("$PFMSNP"))
            throw new GpsErrors.GpsException("Bad product data response (6)");
         // The listed models need firmware 1.03n or later and follow the same 2.02a rule; GpsLS
         // needs 1.03 and always sends IGC; any other model is refused.
         if (result[1].equals("Live") || result[1].equals("Nav") || result[1].equals("Gps") || result[1].equals("Vario")
                 || result[1].equals("GpsSD") || result[1].equals("GpsSD+") || result[1].equals("LiveSD") || result[1].equals("NavSD")) {
            if (result[4].compareTo("1.03n") < 0) {
               throw new GpsErrors.GpsException(String.format("Unsupported SW version (%s)", result[4]));
            }
            igcSource = (result[4].compareTo("2.02a") >= 0);
         }
         else if (result[1].equals("GpsLS")) {
            if (result[4].compareTo("1.03") < 0) {
               throw new GpsErrors.GpsException(String.format("Unsupported SW version (%s)", result[4]));
            }
            igcSource = true;
         }
         else {
            throw new GpsErrors.GpsException(String.format("Unsupported model (%s)", result[1]));
         }
      }
      productInfo = new DeviceInfo();
      //model name (GPS, NAV, etc.)
      productInfo.model = result[1].trim();
      //hardware version (ID code)
      productInfo.hardwareVersion = result[2].trim();
      //serial number
      productInfo.serialNumber = result[3].trim();
      serialNumber = ParseUtil.parseUnsignedInt(productInfo.serialNumber);
      //software version
      productInfo.softwareVersion = result[4].trim();
      productInfo.manufacturer = "Flymaster";
      productInfo.summary = String.format(Locale.US, "%s %s, SN%s, SW%s",
              "Flymaster", productInfo.model, productInfo.serialNumber, productInfo.softwareVersion);
      // The summary reads like 'Flymaster Nav, SN1234, SW2.03b'.
      publishProgress(new String[]{infoKey, productInfo.summary });
   }


   /**
    * Mode 2 path: downloads every track picked by nextTrackNumber and merges them by time into
    * tracklog, then computes statistics, the best route and, when enabled, the best triangles. The
    * link and igcSource choose between binary packets, raw pages through parseTracklog, or IGC
    * text rebuilt by convertToIgc and parsed back. Any failure aborts the whole download, as does
    * finishing with no points.
    */
   private void downloadTracks() throws GpsErrors.GpsException {
      int trackid_received = 0;
      int heapindex;
      boolean skipDelay = true;
      int tsource = 0;
      TrackLog tracktemp;
      tracklog.deviceInfo = productInfo;

      // nextTrackNumber returns a 1-based position in trackList and a value of 0 or less ends the
      // loop; every track after the first is preceded by a one-second pause.
      while ((heapindex = nextTrackNumber()) > 0) {
         if (skipDelay)
            skipDelay = false;
         else
            pause(1000);
         publishProgress(new String[]{statusKey, String.format(Locale.US, "Reading track %d", heapindex) });

         byte[] command = buildTrackCommand(trackList.get(heapindex - 1));
         if (command == null) {
            throw new GpsErrors.GpsException("Error getting track download command");
         }
         // Source type 5 marks binary data. IGC data uses the validateIgc result instead.
         int nextSource = 5;
         byte[] databuffer;
         if (bluetoothMode) {
            int errcount = 0;
            boolean success;
            // A failed Bluetooth write is retried once after a full reconnect; a second failure
            // aborts with the exception's message.
            do {
               try {
                  outputStream.write(command);
                  success = true;
               } catch (IOException iex) {
                  publishProgress(new String[]{statusKey, "Connection broken, retrying" });
                  pause(500);
                  if (errcount < 1) {
                     releaseResources();
                     connect();
                     errcount++;
                     success = false;
                  } else {
                     String ioertext = iex.getMessage();
                     if (ioertext != null)
                        throw new GpsErrors.GpsException(ioertext);
                     else
                        throw new GpsErrors.GpsException("Bluetooth error");
                  }
               }
            } while (!success);
            ArrayList<byte[]> packets = readPackets();
            tracktemp = parseBinaryRecords(packets);
         }
         else {
            //usb & serial cases
            if (!usbSeries) {
               writeBytes(command);
               if (igcSource) {
                  byte[] trackData = readUsbData(5000, 1000);
                  if (debugLog != null) {
                     debugLog.writeByteArray(trackData);
                  }
                  // Classic serial devices with IGC firmware send the raw page dump read here with
                  // up to a 5 s wait; convertToIgc rebuilds IGC text that is then parsed back into
                  // fixes.
                  byte[] igcdata = convertToIgc(trackData);
                  if (igcdata == null || igcdata.length == 0) {
                     tracktemp = new TrackLog();
                     publishProgress(new String[]{statusKey, "Missing igc data" });
                  }
                  else {
                     try {
                        tracktemp = ParseUtil.parseIgcTrack(igcdata);
                     } catch (LineParseException lpex) {
                        throw new GpsErrors.GpsException(lpex.formatMessage());
                     }
                     // validateIgc's result becomes the source type only when this is the only
                     // track; see the counter below.
                     if (!tracktemp.markers.isEmpty()) {
                        //store the igc file only if the track has points
                        tsource = validateIgc(heapindex, igcdata, productInfo.summary, appVersion);
                        tracklog.buffer = igcdata;
                        tracklog.manufacturerCode = tracktemp.manufacturerCode;
                     }
                  }
                  nextSource = tsource;
               }
               else {
                  ArrayList<byte[]> packets = readPackets();
                  tracktemp = parseBinaryRecords(packets);
               }
            }
            else {
               //usb case
               int writeResult = connection.bulkTransfer(bulkOutEndpoint, command, command.length, 1000);
               if (writeResult < 0) {
                  throw new GpsErrors.GpsException("USB device: Bulk out error");
               }
               databuffer = readUsbData(1000, 500);
               if (databuffer == null) {
                  //reading error
                  throw new GpsErrors.GpsException("Missing track data (1)");
               }
               if (databuffer.length == 0) {
                  //no data
                  throw new GpsErrors.GpsException("Missing track data (2)");
               }
               if (debugLog != null)
                  debugLog.writeByteArray(databuffer);
               if (!igcSource) {
                  // The newer USB series without IGC firmware sends raw pages that parseTracklog
                  // decodes directly.
                  tracktemp = parseTracklog(databuffer);
               }
               else {
                  byte[] igcdata = convertToIgc(databuffer);
                  if (igcdata == null || igcdata.length == 0) {
                     tracktemp = new TrackLog();
                     publishProgress(new String[]{statusKey, "Missing igc data" });
                  }
                  else {
                     try {
                        tracktemp = ParseUtil.parseIgcTrack(igcdata);
                     } catch (LineParseException lpex) {
                        throw new GpsErrors.GpsException(lpex.formatMessage());
                     }
                     if (!tracktemp.markers.isEmpty()) {
                        //store the igc file only if the track has points
                        tsource = validateIgc(heapindex, igcdata, productInfo.summary, appVersion);
                        tracklog.buffer = igcdata;
                        tracklog.manufacturerCode = tracktemp.manufacturerCode;
                     }
                  }
                  nextSource = tsource;
               }
            }
         }
         appendTrack(tracktemp);
         // From the second track on, the stored IGC buffer is dropped and the source type reset to
         // 0, so a merged log never carries a single track's IGC file.
         if (++trackid_received > 1) {
            tracklog.buffer = null;
            tsource = 0;
            continue;
         }
         tsource = nextSource;
      }
      pause(500);
      if (tracklog.markers.size() == 0) {
         throw new GpsErrors.GpsException("Missing tracklog data");
      }
      // Statistics cover all merged points; valid and sourceType are set on the object
      // computeStats returns.
      tracklog.taskStatus = computeStats(tracklog.markers);
      tracklog.taskStatus.valid = true;
      tracklog.taskStatus.sourceType = tsource;
      publishProgress(new String[]{statusKey, "Calculating statistics" });
      tracklog.statistics = RouteFinder.findBestRoute(tracklog.markers, loopFlightGap, faiGreatestDistance);
      pause(500);
      if (calculateTriangles) {
         publishProgress(new String[]{statusKey, "Calculating best triangles" });
         tracklog.statistics.bestTriangles = RouteFinder.findBestPolygon(tracklog.markers, loopFlightGap);
         pause(500);
      }
   }

   /**
    * Requests the track list with $PFMDNL,LST and keeps at most 200 $PFMLST lines with at least
    * six fields. Each entry is fields 2 to 5 joined by spaces, and buildTrackCommand later reads
    * its second and third tokens, so '$PFMLST,a,b,c,d,e' becomes 'b c d e' and the command uses c
    * and d.
    */
   private void readTrackList() throws GpsErrors.GpsException {
      ArrayList<String> response;
      byte[] tlcmd = new byte[] { 0x24, 0x50, 0x46, 0x4D, 0x44, 0x4E, 0x4C, 0x2C, 0x4C, 0x53, 0x54, 0x2C, 0x2A, 0x37, 0x32, 0x0D, 0x0A }; //$PFMDNL,LST,*72<CR><LF>
      byte[] prefix = {0x24, 0x50, 0x46, 0x4D, 0x4C, 0x53, 0x54};
      publishProgress(new String[]{statusKey, "Reading tracklist" });
      if (bluetoothMode) {
         sendBluetooth(tlcmd);
         response = readBluetoothLines(prefix, 10000, 10000, 100);
      }
      else if (!usbSeries) {
         //serial mode
         writeBytes(tlcmd);
         response = readSerialLines(prefix, 2000, 2000, 200);
      }
      else {
         //USB case
         int writeResult = connection.bulkTransfer(bulkOutEndpoint, tlcmd, tlcmd.length, 1000);
         if (writeResult < 0) {
            throw new GpsErrors.GpsException("USB device: Bulk out error");
         }
         byte[] databuffer = readUsbData(1000, 500);
         if (databuffer == null) {
            //error
            throw new GpsErrors.GpsException("Missing tracklist data");
         }
         String responseText = CharTable.decode(databuffer);
         if (debugLog != null) debugLog.writeString("Response:" + responseText + "\n");
         String[] lines = responseText.split("\n");
         response = new ArrayList<>();
         for (String mline : lines) {
            // USB replies are split at LF and each line is cut at '*', dropping the checksum, or
            // else at CR; lines holding neither, or starting with one, are discarded.
            int ndx = mline.indexOf('*');
            if (ndx < 0) ndx = mline.indexOf('\r');
            if (ndx < 0) ndx = mline.indexOf('\n');
            if (ndx > 0) { //may be -1
               response.add(mline.substring(0, ndx));
            }
         }
      }
      if (response.size() == 0) {
         //no data
         throw new GpsErrors.GpsException("Missing tracklist data");
      }
      trackList = new ArrayList<>();
      for (int i = 0; i < response.size(); i++) {
         if (trackList.size() >= 200)
            break;
         String dline = response.get(i);
         String[] tokens = dline.split(",");
         if (tokens.length >= 6 && tokens[0].equals("$PFMLST")) {
            trackList.add(String.format(Locale.US, "%s %s %s %s", tokens[2], tokens[3], tokens[4], tokens[5]));
         }
      }
      if (trackList.size() == 0) {
         //error
         throw new GpsErrors.GpsException("Missing tracklist");
      }
   }

   /**
    * Modes 3, 4 and 5: downloads each track picked by nextTrackIndex and stores it separately, in
    * the chosen folder for mode 5 or as a file listed in linkList for modes 3 and 4, which end
    * with a batch file. An unbuildable command or missing data only skips that track with a
    * message; bulk-out errors and exceptions from the decoders still abort.
    */
   private void downloadAllTracks() throws GpsErrors.GpsException {
      int heapindex;
      boolean skipDelay = true, success;
      int tsource;
      TrackLog tracktemp;
      byte[] databuffer, command;
      DocumentFile docsDirectory = null;

      // Mode 5 opens the folder once; if it cannot be opened nothing is downloaded.
      if (mode == 5) {
         //Open destination folder just once
         docsDirectory = DocumentFile.fromTreeUri(context, outputUri);
         if (docsDirectory == null) {
            publishProgress(new String[]{statusKey, "Failed to open folder" });
            return;
         }
      }
      // The pilot name from preferences, defaulting to 'Me', is given to tracks whose data named
      // no pilot.
      SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(gpsDump.getBaseContext());
      String pilotName = pm.getString("userName", "Me");
      if (pilotName == null) pilotName = "Me";
      pilotName = pilotName.trim();

      StringBuilder linkList = new StringBuilder();
      while ((heapindex = nextTrackIndex()) > 0) {
         if (skipDelay)
            skipDelay = false;
         else
            pause(1000);
         publishProgress(new String[]{statusKey, String.format(Locale.US, "Track %d: Downloading", heapindex) });
         command = buildTrackCommand(trackList.get(heapindex - 1));
         if (command == null) {
            publishProgress(new String[]{statusKey, String.format(Locale.US, "Track %d: Failed to get download command", heapindex) });
            continue;
         }
         if (bluetoothMode) {
            int errcount = 0;
            do {
               try {
                  outputStream.write(command);
                  success = true;
               } catch (IOException iex) {
                  publishProgress(new String[]{statusKey, "Connection broken, retrying" });
                  pause(500);
                  if (errcount < 1) {
                     releaseResources();
                     connect();
                     errcount++;
                     success = false;
                  } else {
                     String ioertext = iex.getMessage();
                     if (ioertext != null)
                        throw new GpsErrors.GpsException(ioertext);
                     else
                        throw new GpsErrors.GpsException("Bluetooth error");
                  }
               }
            } while (!success);
            ArrayList<byte[]> packets = readPackets();
            tracktemp = parseBinaryRecords(packets);
            tsource = 5;
         }
         else if (usbSeries) {
            //usb
            int writeResult = connection.bulkTransfer(bulkOutEndpoint, command, command.length, 1000);
            if (writeResult < 0) {
               //error
               throw new GpsErrors.GpsException("USB device: Bulk out error");
            }
            databuffer = readUsbData(1000, 500);
            if (databuffer == null) {
               //reading error
               publishProgress(new String[]{statusKey, String.format(Locale.US, "Track %d: Missing track data", heapindex) });
               continue;
            }
            if (debugLog != null) {
               debugLog.writeByteArray(databuffer);
            }
            if (igcSource) {
               byte[] igcdata = convertToIgc(databuffer);
               if (igcdata == null || igcdata.length == 0) {
                  publishProgress(new String[]{statusKey, String.format(Locale.US, "Track %d: Missing track data", heapindex) });
                  continue;
               }
               if (debugLog != null) {
                  debugLog.writeByteRange(igcdata, 0, igcdata.length);
               }
               try {
                  tracktemp = ParseUtil.parseIgcTrack(igcdata);
               } catch (LineParseException lpex) {
                  throw new GpsErrors.GpsException(lpex.formatMessage());
               }
               // Each track keeps its own IGC data; tracklog.buffer takes only the first one seen.
               if (!tracktemp.markers.isEmpty()) {
                  //store the igc file only if the track has points
                  tsource = validateIgc(heapindex, igcdata, productInfo.summary, appVersion);
                  tracktemp.buffer = igcdata;
                  if (tracklog.buffer == null)
                     tracklog.buffer = igcdata;
               }
               else {
                  tsource = 0;
               }
            }
            else {
               tracktemp = parseTracklog(databuffer);
               tsource = 5;
            }
         }
         else {
            //serial
            writeBytes(command);
            if (igcSource) {
               byte[] igcdata = readUsbData(5000, 1000);
               if (debugLog != null) {
                  debugLog.writeByteArray(igcdata);
               }
               igcdata = convertToIgc(igcdata);
               if (igcdata == null || igcdata.length == 0) {
                  publishProgress(new String[]{statusKey, String.format(Locale.US, "Track %d: Missing track data", heapindex)});
                  continue;
               }
               if (debugLog != null) {
                  debugLog.writeByteRange(igcdata, 0, igcdata.length);
               }
               try {
                  tracktemp = ParseUtil.parseIgcTrack(igcdata);
               } catch (LineParseException lpex) {
                  throw new GpsErrors.GpsException(lpex.formatMessage());
               }
               if (!tracktemp.markers.isEmpty()) {
                  //store the igc file only if the track has points
                  tsource = validateIgc(heapindex, igcdata, productInfo.summary, appVersion);
                  tracktemp.buffer = igcdata;
                  if (tracklog.buffer == null)
                     tracklog.buffer = igcdata;
               }
               else {
                  tsource = 0;
               }
            } else {
               ArrayList<byte[]> packets = readPackets();
               tracktemp = parseBinaryRecords(packets);
               tsource = 5;
            }
         }
         // A null result, as parseBinaryRecords gives for an empty packet list, skips the track
         // without a message.
         if (tracktemp != null) {
            tracktemp.deviceInfo = productInfo;
            tracktemp.taskStatus = computeStats(tracktemp.markers);
            tracktemp.taskStatus.valid = true;
            tracktemp.taskStatus.sourceType = tsource;
            if (tracktemp.pilot == null) {
               tracktemp.pilot = new PilotInfo();
               tracktemp.pilot.name = pilotName;
            }
            // tracklog, which onPostExecute displays, takes the first decoded track while it still
            // has no points.
            if (tracklog.markers.size() == 0)
               tracklog = tracktemp;
            if (mode == 5)
               writeTrackToFolder(docsDirectory, tracktemp, heapindex);
            else
               saveTrackToFile(tracktemp, heapindex, linkList);
         }
      }
      // Modes 3 and 4 finish by saving a batch file of the collected links; mode 5 just reports
      // completion.
      if (mode == 3 || mode == 4)
         saveBatchFile(linkList.toString());
      else
         publishProgress(new String[]{statusKey, "Download completed" });
   }

   /**
    * Sends $PFMWPL with its fixed checksum through writeBytes, whatever the link, and parses every
    * matching reply line; an empty result aborts with an error.
    */
   private void readWaypoints() throws GpsErrors.GpsException {
      ArrayList<String> response;
      byte[] cmd = {0x24, 0x50, 0x46, 0x4D, 0x57, 0x50, 0x4C, 0x2C, 0x2A, 0x33, 0x43, 0x0D, 0x0A}; //$PFMWPL,*3C<CR><LF>
      byte[] prefix = {0x24, 0x50, 0x46, 0x4D, 0x57, 0x50, 0x4C};
      publishProgress(new String[]{statusKey, "Reading waypoints" });
      waypointData.deviceInfo = productInfo;
      writeBytes(cmd);
      response = readSerialLines(prefix, 2000, 2000, 0);
      waypointData.entries = parseWaypoints(response);
      if (waypointData.entries.size() == 0)          //no waypoints found
         throw new GpsErrors.GpsException("Missing waypoint data");
      if (waypointData.entries.size() == 1)
         publishProgress(new String[]{statusKey, "1 waypoint" });
      else
         publishProgress(new String[]{statusKey, String.format(Locale.US, "%d waypoints", waypointData.entries.size())});
      pause(500);
   }


   /**
    * Writes each selected waypoint as one dumpWaypoint sentence and reports the count; progress
    * numbers are positions in the full list, so unselected entries leave gaps.
    */
   private void sendWaypoints() throws GpsErrors.GpsException {
      int npoints = 0;
      for (int i = 0; i < waypointSource.entries.size(); i++) {
         Waypoint wtmp = waypointSource.entries.get(i);
         if (wtmp.isSelected) {
            publishProgress(new String[]{statusKey, String.format(Locale.US, "Sending waypoint %d", i + 1) });
            byte[] cmd = dumpWaypoint(wtmp);
            if (cmd != null) {
               writeBytes(cmd);
               // Waits up to 1 s for the reply, which is discarded, before the next sentence.
               readUsbData(1000, 100);
               npoints ++;
            }
         }
      }
      publishProgress(new String[]{statusKey, String.format(Locale.US, "%d waypoint(s) sent", npoints)});
   }


   /**
    * Merges a decoded track into tracklog by time. A track starting after the last stored fix is
    * appended; otherwise it is inserted before the first stored fix whose time is after the new
    * track's end while the fix before it is earlier than the new start, so stored times 10, 20,
    * 100 and a new track of 30..50 go in before 100. No such gap means the tracks overlap and
    * aborts.
    */
   private void appendTrack(TrackLog track) throws GpsErrors.GpsException {
      if (track == null) return;
      if (track.markers.isEmpty()) return;
      if (!tracklog.markers.isEmpty()) {
         long startTime = tracklog.markers.get(tracklog.markers.size() - 1).timestamp;
         if (startTime >= track.markers.get(0).timestamp) {
            //there is intersection
            startTime = track.markers.get(0).timestamp;
            long stopTime = track.markers.get(track.markers.size() - 1).timestamp;
            // last starts at 0, so a new track ending before every stored fix is inserted at the
            // front.
            long last = 0;
            boolean ok = false;
            for (int j = 0; j < tracklog.markers.size(); j++) {
               long next = tracklog.markers.get(j).timestamp;
               if (next > stopTime && last < startTime) {
                  //segment transition inside intersection
                  for (int k = 0; k < track.markers.size(); k++) {
                     tracklog.markers.add(j + k, track.markers.get(k));
                  }
                  ok = true;
                  break;
               }
               last = next;
            }
            if (!ok)
               throw new GpsErrors.GpsException("Overlapping timestamps");
            return;
         }
      }
      tracklog.markers.addAll(track.markers);
   }
   
   
   /**
    * Collects acknowledged packets until the trailer arrives. A packet is an ID byte 0xA0 to 0xA3
    * sent twice, a length byte n, n payload bytes and a checksum equal to the XOR of the length
    * and payload; the stored array is the ID followed by the payload. Each good packet is answered
    * with 0xB1, a bad checksum with 0xB3 and an exception, and silence longer than the limit
    * returns an empty list.
    */
   private ArrayList<byte[]> readPackets() throws GpsErrors.GpsException {
      ArrayList<byte[]> result = new ArrayList<>();
      byte[] usbBuffer = new byte[bulkInPacketSize], btBuffer = new byte[1024], packet = new byte[1];
      long lastData = System.currentTimeMillis();
      // Silence limit in milliseconds: 10 s over Bluetooth, 1 s over USB, counted from the last
      // good packet.
      int timeout = bluetoothMode ? 10000 : 1000;
      int maxcount = bluetoothMode ? 10000 : 1000;
      long lastProgress = lastData;
      long lastCheck = lastData;
      int state = 0, blen = 0, pcount = 0, sum = 0;
      byte packetID = 0;
      int nread, skip;
      while (true) {
         if (bluetoothMode) {
            //read data from BT
            try {
               if (inputStream.available() > 0) {
                  nread = inputStream.read(btBuffer);
               }
               else {
                  nread = 0;
               }
            } catch (IOException iex) {
               throw new GpsErrors.GpsException("Bluetooth error");
            }
            skip = 0;
         }
         else {
            //read data from USB
            nread = connection.bulkTransfer(bulkInEndpoint, usbBuffer, bulkInPacketSize, 50);
            // Each USB read waits at most 50 ms, so the cancellation and timeout checks below run
            // several times a second. For chipType 2 a read of two bytes or fewer counts as empty
            // and longer reads are parsed from offset 2.
            if (nread > 0 && chipType == 2) {
               //two leading status bytes in each read
               if (nread > 2) {
                  skip = 2;
               }
               else {
                  skip = 0;
                  nread = 0;
               }
            }
            else {
               skip = 0;
            }
         }
         if (nread > 0 && skip >= 0) {
            if (debugLog != null) debugLog.writeByteRange(bluetoothMode ? btBuffer : usbBuffer, skip, nread - skip);
            for (int n = skip; n < nread; n++) {
               byte b = bluetoothMode ? btBuffer[n] : usbBuffer[n];
               // State 0 waits for an ID byte, 1 expects the same ID again, 2 reads the length
               // byte, 3 takes payload bytes and then the checksum.
               if (state != 0) {
                  if (state != 1) {
                     if (state == 2) {
                        //number of payload bytes in next packet
                        blen = (b & 0xFF) + 1;
                        packet = new byte[blen];
                        packet[0] = packetID;               //ID is included
                        state = 3;
                        sum = b;
                        pcount = 1;
                        continue;
                     }
                     if (pcount < blen) {
                        //copying packet payload
                        packet[pcount] = b;
                        sum ^= b;
                        pcount++;
                        continue;
                     }
                     //packet checksum byte
                     if (((sum ^ b) & 0xFF) != 0) {
                        //bad checksum, send NAK
                        byte[] nakPacket = {(byte) 0xB3};
                        if (debugLog != null) {
                           debugLog.writeByteArray(echoPrefix);
                           debugLog.writeByteArray(nakPacket);
                        }
                        if (!bluetoothMode) {
                           int writeResult = connection.bulkTransfer(bulkOutEndpoint, nakPacket, 1, 100);
                           if (writeResult < 0)
                              throw new GpsErrors.GpsException("USB device: Bulk out error");
                        }
                        else
                           sendBluetooth(nakPacket);
                        // After the NAK the packets gathered so far are dropped and the whole
                        // transfer fails.
                        result.clear();
                        throw new GpsErrors.GpsException("USB device: Checksum error in read data");
                     }
                     //good checksum, save packet and send ACK
                     result.add(packet);
                     byte[] ackPacket = {(byte) 0xB1};
                     if (debugLog != null) {
                        debugLog.writeByteArray(echoPrefix);
                        debugLog.writeByteArray(ackPacket);
                     }
                     if (bluetoothMode)
                        sendBluetooth(ackPacket);
                     else {
                        int writeResult = connection.bulkTransfer(bulkOutEndpoint, ackPacket, 1, 100);
                        if (writeResult < 0)
                           throw new GpsErrors.GpsException("USB device: Bulk out error");
                     }
                     // Only a complete packet refreshes lastData, so partial bytes do not extend
                     // the deadline; the state then falls back to 0.
                     lastData = System.currentTimeMillis();
                     maxcount = timeout;
                  }
                  else {
                     // A repeated ID confirms a packet start; a repeated 0xA3 is the trailer and
                     // ends the read with the packets collected.
                     if (b == packetID) {               //ID of command duplicated
                        if (b == (byte) 0xA3) {         //this is a trailer
                           return result;
                        }
                        state = 2;
                        continue;
                     }
                     // A different ID byte restarts the match with that ID; any other byte drops
                     // back to state 0.
                     if (b == (byte) 0xA0 || b == (byte) 0xA1 || b == (byte) 0xA2 || b == (byte) 0xA3) {
                        //new packetID byte detected
                        packetID = b;
                        continue;
                     }
                  }
                  state = 0;
               }
               else if (b == (byte) 0xA0 || b == (byte) 0xA1 || b == (byte) 0xA2 || b == (byte) 0xA3) {
                  packetID = b;
                  state = 1;
               }
            }
         }
         long mnow = System.currentTimeMillis();
         // A timeout discards everything read so far, and parseBinaryRecords then returns null for
         // the empty list.
         if (mnow - lastData > maxcount) {
            result.clear();
            return result;
         }
         // Cancellation is polled every 200 ms and progress published every second; the marks
         // advance by fixed steps rather than jumping to the current time.
         if (mnow - lastCheck >= 200L) {
            if (cancelled || isCancelled())
               throw new GpsErrors.GpsException("Task cancelled");
            lastCheck += 200L;
         }
         if (mnow - lastProgress >= 1000L) {
            publishProgress(new String[]{statusKey, String.format(Locale.US, "%d packets read", result.size())});
            lastProgress += 1000L;
         }
      }
   }

   /**
    * Checks that the newer-series device presents a CDC communication interface plus a CDC data
    * interface, takes the bulk endpoints from interface 1, then sends a standard
    * SET_CONFIGURATION, a CDC SET_LINE_CODING with the 7-byte block and a CDC
    * SET_CONTROL_LINE_STATE. Any failed step throws, which doInBackground turns into a status
    * message.
    */
   private void openUsbInterface() throws GpsErrors.GpsException {
      int writeResult;
      if (deviceClass != UsbConstants.USB_CLASS_COMM)          //device class must be here
         throw new GpsErrors.GpsException("USB device: Wrong device class");
      if (interface0.getInterfaceClass() != UsbConstants.USB_CLASS_COMM)
         throw new GpsErrors.GpsException("USB device: Wrong interface0 class");
      if (interface1 == null)
         throw new GpsErrors.GpsException("USB device: Missing interface1");
      if (interface1.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA)
         throw new GpsErrors.GpsException("USB device: Wrong interface1 class");
      if (interface1.getInterfaceProtocol() != 0)
         throw new GpsErrors.GpsException("USB device: Wrong interface1 protocol");
      selectEndpoints(1);
      if (bulkOutEndpoint == null || bulkOutPacketSize == 0)
         throw new GpsErrors.GpsException("USB device: Bulk out error");
      if (bulkInEndpoint == null || bulkInPacketSize == 0)
         throw new GpsErrors.GpsException("USB device: Bulk in error");
      //initiate access
      writeResult = connection.controlTransfer(0, 9, 1, 0, null, 0, 1000);
      if (writeResult < 0) {
         throw new GpsErrors.GpsException("USB: Could not set configuration");
      }
      byte[] linecomm = {(byte) 0xC0, (byte) 0xD4, 0x01, 0x00, 0x01, 0x00, 0x08};
      writeResult = connection.controlTransfer(0x21, 0x20, 0, 0, linecomm, 7, 1000);
      if (writeResult < 0) {
         throw new GpsErrors.GpsException("USB device: CDC line control error");
      }
      // Value 3 sets both the DTR and RTS bits.
      writeResult = connection.controlTransfer(0x21, 0x22, 0x0003, 0x0000, null, 0, 1000);
      if (writeResult < 0) {
         throw new GpsErrors.GpsException("USB device: CDC line state error");
      }
      pause(500);
   }

   /**
    * Runs the whole transfer: checks the operation, opens Bluetooth after waiting for deviceReady
    * or opens USB, identifies the device, then runs the operation. Track downloads load the
    * pressure table and track list first and then follow mode: 2 merges, 3, 4 and 5 store tracks
    * one by one. Any GpsException releases the connection and is shown as a status message; the
    * return value is 0 on every path.
    */
   @Override
   protected Integer doInBackground(Integer... params) {
      try {
         //open and init connection device
         if (operation != 0 &&
                 operation != 1 &&
                 operation != 2) {
            publishProgress(new String[]{statusKey, "Unsupported operation" });
            return 0;
         }
         if (bluetoothMode) {
            publishProgress(new String[]{infoKey, "Bluetooth access" });
            publishProgress(new String[]{statusKey, "Waiting for activation" });
            while (!deviceReady) {
               if (cancelled || isCancelled()) {
                  publishProgress(new String[]{statusKey, "Task cancelled" });
                  return 0;
               }
               pause(100);
            }
            connect();
         }
         else { //serial case
            Log.d("GPS", "Flymaster USB access");
            if (!openDevice())
               return 0;
            // isFlymasterNew chooses between the CDC setup of openUsbInterface and the classic
            // serial port at 57600; usbSeries records the choice for the commands that follow.
            if (UsbGpsChips.isFlymasterNew(vendorId, productId)) {
               //new series
               if (debugLog != null) debugLog.writeString("New USB series true\n");
               usbSeries = true;
               openUsbInterface();
            }
            else {
               //classic series
               if (debugLog != null) debugLog.writeString("New USB series false\n");
               usbSeries = false;
               readDeviceDescriptor();
               configurePort(57600, 2);
            }
         }
         readProductInfo();
         if (debugLog != null)
            debugLog.writeString(igcSource ? "Source is igc true\n" : "Source is igc false\n");
         if (operation == 0) {
            //download tracklog
            loadPressureTable();
            readTrackList();
            waitForTrackList();
            if (mode == 2)
               downloadTracks();
            else if (mode == 5 || mode == 3 || mode == 4)
               downloadAllTracks();
            else
               publishProgress(new String[]{statusKey, "Unsupported operation" });
         }
         else if (operation == 1)
            readWaypoints();
         else
            sendWaypoints();
         //close connection device
         releaseResources();
      } catch (GpsErrors.GpsException gex) {
         //there was error, close connection anyway
         releaseResources();
         publishProgress(new String[]{statusKey, gex.formatMessage() });
      }
      return 0;
   }

   /**
    * Sets finished and cancelled first, so a later attachActivity reports no result, then tells
    * the activity, releases the link and ends the task.
    */
   @Override
   protected void onCancelled() {
      finished = true;
      cancelled = true;
      if (gpsDump != null)
         gpsDump.onCancelTask();
      releaseResources();
      finishTask();
   }

   @Override
   protected void onPreExecute() {
      //when starting the task
      gpsDump.onNoOp();
   }


   /**
    * Hands results to the activity: mode 2 shows the merged track, modes 3 and 4 start the login
    * flow when an output name exists, operation 1 shows the waypoints, and other modes, operation
    * 2 or a cancelled run just clear the task.
    */
   @Override
   protected void onPostExecute(Integer result) {
      //after the task is completed
      finished = true;
      if (gpsDump != null) {
         if (operation == 0 && !cancelled) {
            if (mode == 2)
               //display the track on the map
               gpsDump.showTrackLog(tracklog, errorMessage);
            else if (mode == 3 && outputName != null)
               gpsDump.showTrackLogWithLogin(tracklog, outputName, 3);
            else if (mode == 4 && outputName != null)
               gpsDump.showTrackLogWithLogin(tracklog, outputName, 2);
            else
               gpsDump.onClearTask();
         }
         else if (operation == 1 && !cancelled) {
            gpsDump.showRouteOrWaypoint(waypointData, errorMessage, false);
         }
         else
            gpsDump.onClearTask();
      }
      releaseResources();
      finishTask();
   }


   /**
    * Stores the activity for later callbacks; when the task has already finished, the result is
    * delivered here, tracks always through showTrackLog whatever the mode, and the task is
    * released.
    */
   @Override
   public void attachActivity(Activity activity) {
      //GpsDump activity
      gpsDump = (GpsDump) activity;
      if (finished && gpsDump != null) {
         if (operation == 0 && !cancelled)
            gpsDump.showTrackLog(tracklog, null);
         else if (operation == 1 && !cancelled)
            gpsDump.showRouteOrWaypoint(waypointData, null, false);
         else
            gpsDump.onClearTask();
         releaseResources();
         finishTask();
      }
   }

   /**
    * Each publishProgress call passes a key, statusKey or infoKey, and a message; both are
    * forwarded with taskId, and dropped while no activity is attached.
    */
   @Override
   protected void onProgressUpdate(String... values) {
      String context = values[0];
      String message = values[1];
      if (gpsDump != null)
         gpsDump.dispatchMessage(taskId, context, message);
   }
}
