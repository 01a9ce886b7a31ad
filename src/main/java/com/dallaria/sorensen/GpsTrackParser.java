/*
 * Turns flight track text in GPX, IGC, KML and PLT form into TrackLog lists of Fix points, and
 * rewrites a CR-separated IGC-style byte buffer into an AXGD byte stream with a chained SHA-256
 * check and a running checksum. The GPX and KML parsers register Android SAX element callbacks
 * that write into static fields (currentPoint, and the KML string fields plus complete), so two
 * parses running at once would overwrite each other's state. The IGC and PLT parsers split the
 * text into lines and read fixed columns or comma fields. Errors surface as LineParseException,
 * with a 1-based line number where one is known and 0 otherwise. All four parsers store latitude
 * and longitude in radians, using parseDecimal and parseInteger as their shared digit readers.
 */
package com.dallaria.sorensen;

import android.sax.Element;
import android.sax.RootElement;
import android.util.Xml;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;

public class GpsTrackParser {
  /**
   * Builds the element path gpx/trk/trkseg/trkpt in the GPX 1.1 namespace, so elements elsewhere
   * or in another namespace are ignored. Each trkpt start makes a fresh currentPoint, its ele and
   * time children fill it, and the trkpt end appends it. The callbacks never throw; they mark bad
   * data with satelliteCount 1, and the loop after parsing turns that mark into an exception.
   */
  static TrackLog parseGpx(String str) throws LineParseException {
    TrackLog route = new TrackLog();
    final String gpxNamespace = "http://www.topografix.com/GPX/1/1";
    RootElement gpx = new RootElement(gpxNamespace, "gpx");
    Element trk = gpx.getChild(gpxNamespace, "trk");
    Element trkseg = trk.getChild(gpxNamespace, "trkseg");
    Element trkpt = trkseg.getChild(gpxNamespace, "trkpt");
    Element ele = trkpt.getChild(gpxNamespace, "ele");
    ele.setEndTextElementListener(body -> setElevation(body));
    Element time = trkpt.getChild(gpxNamespace, "time");
    time.setEndTextElementListener(body -> setTime(body));
    trkpt.setStartElementListener(attributes -> startTrackPoint(attributes));
    trkpt.setEndElementListener(() -> addCurrentPoint(route));
    String message = null;
    try {
      Xml.parse(str, gpx.getContentHandler());
    } catch (Exception e) {
      message = "Bad XML format:\n"+e.getMessage();
    }
    if (message != null) {
      throw new LineParseException(message, 0);
    }

    // A point is rejected if a callback flagged it or it never got a time, including a trkpt with
    // no time child. Positions count from 1, so a bad third point reports position 3.
    for (int i=0; i<route.markers.size(); i++) {
      Fix marker = route.markers.get(i);
      if (marker.satelliteCount != 0 || marker.timestamp == 0) {
        throw new LineParseException(String.format(Locale.US, "Bad format in position %d", i+1), 0);
      }
    }

    return route;
  }

  /**
   * Point being filled between one trkpt start and its end; replaced at every trkpt start and
   * shared by all GPX parses.
   */
  static private Fix currentPoint;

  private static void addCurrentPoint(TrackLog route) {
    route.markers.add(currentPoint);
  }

  /**
   * Rounds to the nearest integer with halves going up: 123.5 becomes floor(124.0) = 124 and -2.5
   * becomes floor(-2.0) = -2. A parse failure flags the point instead of throwing, so SAX keeps
   * going.
   */
  private static void setElevation(String str) {
    try {
      str = str.trim();
      double value = parseDecimal(0, str);
      currentPoint.altitude = (int)Math.floor(value+0.5);
    } catch (LineParseException e) {
      currentPoint.satelliteCount = 1;
    }
  }

  /**
   * The pattern is picked by trimmed length. A complete yyyy-MM-ddTHH:mm:ss value plus a trailing
   * Z is exactly 20 characters, so 20 means a literal Z and anything longer means a numeric zone
   * read by Z. Shorter strings carry no zone and are read as UTC through setTimeZone.
   */
  private static void setTime(String str) {
    TimeZone utcZone = TimeZone.getTimeZone("GMT+00:00");
    str = str.trim();
    String fmt;
    if (str.length() > 20) {
      fmt = "yyyy-MM-dd'T'HH:mm:ssZ";
    } else if (str.length() == 20) {
      fmt = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    } else {
      fmt = "yyyy-MM-dd'T'HH:mm:ss";
    }
    try {
      SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
      sdf.setTimeZone(utcZone);
      Date date = sdf.parse(str);
      // A timestamp left at 0 is rejected by the validation loop in parseGpx.
      currentPoint.timestamp = (date == null) ? 0 : date.getTime();
    } catch (ParseException e) {
      currentPoint.satelliteCount = 1;
    }
  }

  /**
   * The do-while(false) is a breakable block. A missing attribute and a number parse failure both
   * fall through to the flag at the end; only full success returns early.
   */
  private static void startTrackPoint(Attributes attributes) {
    currentPoint = new Fix();
    String latS = attributes.getValue("lat");
    String lonS = attributes.getValue("lon");
    do {
      if (latS == null || lonS == null) {
        break;
      }
      latS = latS.trim();
      lonS = lonS.trim();
      try {
        double latitude = parseDecimal(0, latS);
        // Multiplying by pi/180 converts degrees to radians, so 45 becomes about 0.7854.
        currentPoint.latitude = latitude * 0.01745329251994;
        double longitude = parseDecimal(0, lonS);
        currentPoint.longitude = longitude * 0.01745329251994;
        return;
      } catch (LineParseException ignored) {
        /* The point is flagged as bad below. */
      }
    } while (false);
    currentPoint.satelliteCount = 1;
  }

  static byte[] writeAxgd(byte[] buffer, String version) throws LineParseException {
    // Initial size is the input plus one sixteenth plus 1000; a 16,000-byte input asks for 18,000.
    GrowableByteBuffer axgdBuffer = new GrowableByteBuffer(buffer.length + (buffer.length/16) + 1000);
    final int keyLength = 26;
    byte[] key = new byte[keyLength];
    // Bytes 0 to 63 hold the current digest as 64 lowercase hex characters and bytes 64 to 163
    // hold the current line, so digest and line can be hashed together in one update.
    byte[] lineBuffer = new byte[164];

    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));

    axgdBuffer.writeString("AXGD000\r\n");
    // The checksum starts at 0xFFFFFFFF and each update returns the new running value, which must
    // be passed to the next call.
    long checksum = Checksum.updateString("AXGD000\r\n", 0xFFFFFFFFL);

    try {
      // Key bytes are each table entry XORed with 0x55; their SHA-256 digest seeds the chain.
      for (int i = 0; i < keyLength; i++) {
        key[i] = (byte)(keyTable[i] ^ 0x55);
      }

      MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
      sha256.update(key);
      byte[] hash = sha256.digest();
      // Masking after the shift undoes sign extension of the signed byte: byte 0xFF is -1, -1>>4
      // is -1, and &0x0F gives 15, so it prints as 'f'.
      for (int i = 0; i < hash.length; i++) {
        int z = ((hash[i]>>4)&0x0F);
        lineBuffer[2*i] = (byte) ( (z<10) ? (z+'0') : (z-10+'a') );
        z = (hash[i] & 0x0F);
        lineBuffer[2*i+1] = (byte)((z<10) ? (z+'0') : (z-10+'a'));
      }

      int lineNo = 1;
      int i;
      // The inner loop leaves i on the CR, and the outer i++ steps past it. A final line without a
      // CR ends when the buffer does.
      for (i=0; i<buffer.length; i++) {
        int n = 0;
        // The terminating CR is stored but not counted in the line length
        for (; n < 100 && i < buffer.length; i++, n++) {
          lineBuffer[64+n] = buffer[i];
          if (buffer[i] == '\r') {
            break;
          }
        }
        // n counts bytes before the CR, so a line that starts with CR is empty. A line with 100
        // bytes and no CR hits the limit and is rejected.
        if (n == 0) {
          throw new LineParseException("Empty line", lineNo);
        } else if (n >= 100) {
          throw new LineParseException("Too long line", lineNo);
        }

        // Only the first line is checked for the AXXX prefix; later A lines are accepted and
        // dropped.
        if (lineNo == 1) {
          if (lineBuffer[64] != 'A' || lineBuffer[65] != 'X' || lineBuffer[66] != 'X' ||
              lineBuffer[67] != 'X') {
            throw new LineParseException("First linie not AXXX", lineNo);
          }
        }

        // Each of these lines is hashed together with the previous hex digest, and the new digest
        // replaces bytes 0 to 63. Every line therefore depends on all earlier hashed lines, in
        // order.
        if ((n >= 2 && lineBuffer[64] == 'H' && lineBuffer[65] == 'F') || lineBuffer[64] == 'B' ||
            lineBuffer[64] == 'C' || lineBuffer[64] == 'I') {
          sha256.update(lineBuffer, 0, 64+n);
          hash = sha256.digest();
          for (int j = 0; j < hash.length; j++) {
            int z = ((hash[j]>>4)&0x0F);
            lineBuffer[2*j] = (byte) ( (z<10)?(z+'0'):(z-10+'a') );
            z = (hash[j] & 0x0F);
            lineBuffer[2*j+1] = (byte)((z<10)?(z+'0'):(z-10+'a'));
          }

          for (int j = 0; j < n; j++) {
            axgdBuffer.writeByte(lineBuffer[64+j]);
            checksum = Checksum.updateByte(lineBuffer[64+j], checksum);
          }
          axgdBuffer.writeByte((byte)'\r');
          axgdBuffer.writeByte((byte)'\n');
          checksum = Checksum.updateByte((byte)'\r', checksum);
          checksum = Checksum.updateByte((byte)'\n', checksum);
        } else if (n >= 2 && lineBuffer[64] == 'H' && lineBuffer[65] == 'O') {
          for (int j = 0; j < n; j++) {
            axgdBuffer.writeByte(lineBuffer[64+j]);
          }
          axgdBuffer.writeByte((byte)'\r');
          axgdBuffer.writeByte((byte)'\n');
        } else if (lineBuffer[64] == 'G') {
          if (n != 65) {
            throw new LineParseException("Bad G-record length", lineNo);
          }
          for (int j=0; j<64; j++) {
            if (lineBuffer[j] != lineBuffer[65+j]) {
              throw new LineParseException("Bad G-record", lineNo);
            }
          }
          break;
        } else if (lineBuffer[64] != 'A') {
          throw new LineParseException("Unknown line type", lineNo);
        }
        lineNo++;
      }

      // Both LXGD lines go into the checksum; the checksum text written after them does not.
      String LXGD = String.format(Locale.US, "LXGD GpsDumpAndroid version %s\r\n", version);
      axgdBuffer.writeString(LXGD);
      checksum = Checksum.updateString(LXGD, checksum);

      now.setTimeInMillis(System.currentTimeMillis());
      // Calendar months are 0-based, hence the +1. The time is the current UTC time.
      String downloaded = String.format(Locale.US, "LXGD Downloaded %d-%02d-%02d  %02d:%02d:%02d\r\n",
          now.get(Calendar.YEAR), now.get(Calendar.MONTH)+1, now.get(Calendar.DATE),
          now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
      axgdBuffer.writeString(downloaded);
      checksum = Checksum.updateString(downloaded, checksum);

      axgdBuffer.writeString(Checksum.format(checksum));
      axgdBuffer.writeByte((byte)'\r');
      axgdBuffer.writeByte((byte)'\n');
    } catch (NoSuchAlgorithmException e) {
      throw new LineParseException("SHA-256 not supported", 0);
    }

    return axgdBuffer.toByteArray();
  }

  // Key material (placeholder values)
  static int[] keyTable = {
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00
  };

  static TrackLog parseIgc(String str) throws LineParseException {
    TrackLog route = new TrackLog();
    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
    int crLoc = str.indexOf('\r');
    int lfLoc = str.indexOf('\n');
    // Splits on CR only when there is a CR and no LF. Otherwise it splits on LF, and a CRLF file
    // then keeps a CR at each line end, which is stripped below.
    String[] line = str.split((lfLoc<0 && crLoc>=0) ? "\r" : "\n");
    if (line.length < 2) {
      throw new LineParseException("Too few lines", 0);
    }
    String aRecord = "";
    boolean iRecord = false;
    int timeOfDay = 0;
    long timestamp = 0;
    int fixCount = 0;
    int TDS = 0, TDE = 0;
    for (int lineNo=0; lineNo<line.length; lineNo++) {
      int end = line[lineNo].length();
      if (end == 0) {
        continue;
      }
      String bLine;
      // A line ending in CR only loses the CR; other lines are trimmed.
      if (line[lineNo].charAt(end - 1) == '\r') {
        if (end == 1) {
          continue;
        }
        bLine = line[lineNo].substring(0, end-1);
      } else {
        bLine = line[lineNo].trim();
      }
      if (bLine.length() == 0) {
        continue;
      }
      int offset;
      // Accepts "HFDTEDATE:" plus DDMMYY, which is exactly 16 characters or has a comma at index
      // 16, or the short "HFDTE" plus DDMMYY, which is exactly 11. A nonzero timestamp means a
      // date was already read.
      if (bLine.startsWith("HFDTE")) {
        if (timestamp != 0) {
          throw new LineParseException("Multiple HFDTE-records", lineNo+1);
        }
        if (bLine.startsWith("HFDTEDATE:")) {
          offset = 10;
          if (bLine.length() < 16) {
            throw new LineParseException("Bad HFDTE-record", lineNo+1);
          } else if (bLine.length() > 16) {
            if (bLine.charAt(16) != ',') {
              throw new LineParseException("Bad HFDTE-record", lineNo+1);
            }
          }
        } else {
          offset = 5;
          if (bLine.length() != 11) {
            throw new LineParseException("Bad HFDTE-record", lineNo+1);
          }
        }

        // Clearing the calendar zeroes the time fields, so the base is midnight UTC of that day.
        now.clear();

        for (int i=0; i<6; i++) {
          if (bLine.charAt(offset+i) < '0' || bLine.charAt(offset+i) > '9') {
            throw new LineParseException("Bad HFDTE-record", lineNo+1);
          }
        }
        int day = 10*(bLine.charAt(offset++)-'0') + (bLine.charAt(offset++)-'0');
        int month = 10*(bLine.charAt(offset++)-'0') + (bLine.charAt(offset++)-'0');
        int year = 10*(bLine.charAt(offset++)-'0') + (bLine.charAt(offset++)-'0');
        // Day must be 1 to 31 and month 1 to 12. Two digits '0','7' give 10*0+7 = 7, the year adds
        // 2000, and month is decremented for the 0-based Calendar.
        if (day == 0 || day > 31 || month == 0 || month > 12) {
          throw new LineParseException("Bad HFDTE-record", lineNo+1);
        }
        year += 2000;
        month--;
        now.set(year, month, day);
        timestamp = now.getTimeInMillis();
      } else if (bLine.charAt(0) == 'A') {
        if (aRecord.length() != 0) {
          throw new LineParseException("Multiple A-records", lineNo+1);
        }
        if (bLine.length() < 4) {
          throw new LineParseException("Bad A-record length", lineNo+1);
        }
        for (int i=1; i<4; i++) {
          char aChar = bLine.charAt(i);
          if ((aChar < 'A' || aChar > 'Z') && (aChar < 'a' || aChar > 'z')) {
            throw new LineParseException("Bad A-record", lineNo+1);
          }
        }
        aRecord = bLine.substring(1, 4);
      } else if (bLine.charAt(0) == 'B') {
        // Fixed columns: time at 1 to 6, latitude DDMMmmm at 7 to 13 with N/S at 14, longitude
        // DDDMMmmm at 15 to 22 with E/W at 23, pressure altitude at 25 to 29 and GNSS altitude at
        // 30 to 34. Index 24 is not read.
        if (bLine.length() < 35) {
          throw new LineParseException("Bad B-record length", lineNo+1);
        }
        int hour = parseInteger(lineNo+1, bLine.substring(1, 3));
        if (hour > 23) {
          throw new LineParseException("Bad B-record time", lineNo+1);
        }
        int minute = parseInteger(lineNo+1, bLine.substring(3, 5));
        if (minute > 59) {
          throw new LineParseException("Bad B-record time", lineNo+1);
        }
        int second = parseInteger(lineNo+1, bLine.substring(5, 7));
        if (second > 59) {
          throw new LineParseException("Bad B-record time", lineNo+1);
        }
        if (TDS > 0) {
          if (TDS < 36 || TDE > bLine.length()) {
            throw new LineParseException("Bad I-record addition", lineNo+1);
          }
          // Sub-second digits are validated but not added to the timestamp
          int scale = 100;
          for (int i=TDS; i<=TDE; i++) {
            char number = bLine.charAt(i-1);
            if (number >= '0' && number <= '9') {
              scale = scale / 10;
            } else {
              throw new LineParseException("Bad sub-second time", lineNo+1);
            }
          }
        }
        // If the previous fix was at least an hour later than this one, the time has wrapped past
        // midnight and the base gains one day. For example, 86390 then 5 satisfies 86390 >= 3605.
        // A backward step of under an hour does not roll over.
        int seconds = hour*3600 + minute*60 + second;
        if (fixCount > 0) {
          // A fix with the same second as the previous one is skipped, and timeOfDay stays
          // unchanged.
          if (seconds == timeOfDay) {
            continue;
          }
          if (timeOfDay >= (seconds + 3600)) {
            timestamp += 86400000L;
          }
        }
        Fix fix = new Fix();
        fix.timestamp = seconds*1000L + timestamp;
        double orientation;
        // The multipliers convert degrees, minutes and thousandths of a minute to radians:
        // "4730500" gives 47*0.0174533 + 30*0.000290888 + 500*2.9089e-7, about 0.829177, which is
        // 47.50833 degrees.
        orientation = parseInteger(lineNo+1, bLine.substring(7, 9)) * 0.01745329251994 +
            parseInteger(lineNo+1, bLine.substring(9, 11)) * 0.0002908882086657 +
            parseInteger(lineNo+1, bLine.substring(11, 14)) * 2.908882086657e-07;
        if (bLine.charAt(14) == 'S') {
          orientation = -orientation;
        } else if (bLine.charAt(14) != 'N') {
          throw new LineParseException("Bad latitude sign", lineNo+1);
        }
        fix.latitude = orientation;
        orientation = parseInteger(lineNo+1, bLine.substring(15, 18)) * 0.01745329251994 +
            parseInteger(lineNo+1, bLine.substring(18, 20)) * 0.0002908882086657 +
            parseInteger(lineNo+1, bLine.substring(20, 23)) * 2.908882086657e-07;
        if (bLine.charAt(23) == 'W') {
          orientation = -orientation;
        } else if (bLine.charAt(23) != 'E') {
          throw new LineParseException("Bad longitude sign", lineNo+1);
        }
        fix.longitude = orientation;
        // A '-' in the first altitude column makes the remaining four digits negative;
        // parseInteger itself accepts no sign.
        if (bLine.charAt(25) == '-') {
          fix.pressure = -parseInteger(lineNo+1, bLine.substring(26, 30));
        } else {
          fix.pressure = parseInteger(lineNo+1, bLine.substring(25, 30));
        }
        if (bLine.charAt(30) == '-') {
          fix.altitude = -parseInteger(lineNo+1, bLine.substring(31, 35));
        } else {
          fix.altitude = parseInteger(lineNo+1, bLine.substring(30, 35));
        }
        route.markers.add(fix);
        fixCount++;
        timeOfDay = seconds;
      } else if (bLine.charAt(0) == 'I') {
        if (iRecord) {
          throw new LineParseException("Multiple I-records", lineNo+1);
        } else if (bLine.length() < 3) {
          throw new LineParseException("Bad I-record length", lineNo+1);
        }
        int iCount = parseInteger(lineNo+1, bLine.substring(1, 3));
        // For example, "I013638TDS" has count 1 and length 3 + 7*1 = 10.
        if (bLine.length() != iCount*7 + 3) {
          throw new LineParseException("Bad I-record length", lineNo+1);
        }
        int tdsStart = 0, tdsEnd = 0;
        for (int i=0; i<iCount; i++) {
          int startPosition = 7*i + 3;
          int TS = parseInteger(lineNo+1, bLine.substring(startPosition, startPosition+2));
          startPosition += 2;
          int TE = parseInteger(lineNo+1, bLine.substring(startPosition, startPosition+2));
          if (TE < TS) {
            throw new LineParseException("Bad I-record", lineNo+1);
          }
          startPosition += 2;
          // A regex with no metacharacters, so this is an exact comparison with TDS.
          if (bLine.substring(startPosition, startPosition+3).matches("TDS")) {
            tdsStart = TS;
            tdsEnd = TE;
          }
        }
        if (tdsStart > 0) {
          TDS = tdsStart;
          TDE = tdsEnd;
        }
        iRecord = true;
      } else if (bLine.charAt(0) == 'G'){
        break;
      }
    }

    return route;
  }

  /**
   * Reads Document/Folder/Placemark with Metadata/FsInfo and LineString/coordinates. The first
   * Placemark whose Metadata type is "track" and that has a time, seconds and coordinates sets
   * complete, and later callbacks then change nothing. After parsing, points are built from the
   * space-separated lists, and a SHA-1 over the data is compared with the FsInfo hash attribute.
   */
  static TrackLog parseKml(String str) throws LineParseException {
    TrackLog route = new TrackLog();
    RootElement document = new RootElement("Document");
    Element folder = document.getChild("Folder");
    Element placemark = folder.getChild("Placemark");
    Element metadata = placemark.getChild("Metadata");
    Element fsinfo = metadata.getChild("FsInfo");
    Element secondsFromTimeOfFirstPoint = fsinfo.getChild("SecondsFromTimeOfFirstPoint");
    Element pressureAltitude = fsinfo.getChild("PressureAltitude");
    Element lineString = placemark.getChild("LineString");
    Element coordinates = lineString.getChild("coordinates");
    // The static fields keep values from the previous parse, so they must be reset before SAX
    // starts.
    recordType = "";
    timeOfFirstPointS = "";
    secondsList = "";
    GpsTrackParser.coordinates = "";
    pressureAltitudes = "";
    instrument = "";
    downloaded = "";
    hash = "";
    complete = false;
    String message = null;

    placemark.setStartElementListener(attributes -> resetRecordType(attributes));
    metadata.setStartElementListener(attributes -> readRecordType(attributes));
    fsinfo.setStartElementListener(attributes -> readFsInfo(attributes));
    secondsFromTimeOfFirstPoint.setEndTextElementListener(body -> setSecondsList(body));
    pressureAltitude.setEndTextElementListener(body -> setPressureAltitudes(body));
    coordinates.setEndTextElementListener(body -> setCoordinates(body));
    // Runs at each Placemark end, so completeness is judged per Placemark.
    placemark.setEndElementListener(() -> checkComplete());

    try {
      Xml.parse(str, document.getContentHandler());
    } catch (Exception e) {
      message = "Bad XML format:\n"+e.getMessage();
    }

    // An XML error after a complete track was found is kept and thrown at the final check. The
    // first message recorded wins throughout.
    if (!complete) {
      throw new LineParseException((message != null) ? message : "No complete track found", 0);
    }

    long timeOfFirstPoint = 0;
    String[] baroItems = null;

    TimeZone utcZone = TimeZone.getTimeZone("GMT+00:00");

    // CR, LF and tabs become spaces, and runs of spaces split the text, so "0\t5  10" gives three
    // items.
    String[] timeItems = secondsList.replaceAll("[\r\n\t]", " ").trim().split(" +");
    String[] points = GpsTrackParser.coordinates.replaceAll("[\r\n\t]", " ").trim().split(" +");
    String fmt;
    // Same length rule as setTime in the GPX path.
    if (timeOfFirstPointS.length() > 20) {
      fmt = "yyyy-MM-dd'T'HH:mm:ssZ";
    } else if (timeOfFirstPointS.length() == 20) {
      fmt = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    } else {
      fmt = "yyyy-MM-dd'T'HH:mm:ss";
    }
    if (timeOfFirstPointS.length() > 0) {
      try {
        SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
        sdf.setTimeZone(utcZone);
        Date date = sdf.parse(timeOfFirstPointS);
        if (date != null) {
          timeOfFirstPoint = date.getTime();
        }
      } catch (ParseException e) {
        if (message == null) {
          message = "Error parsing 'time of first point' string";
        }
      }
    } else if (message == null) {
      message = "Empty 'time of first point' string";
    }
    // Breakable block: the time and point counts must match, and pressure altitudes, when present,
    // must match as well. A mismatch records a message and adds no points.
    do {
      if (timeItems.length != points.length) {
        if (message != null) {
          break;
        }
        message = String.format(Locale.US, "Time elements (%d) different from number of points (%d)",
            timeItems.length, points.length);
        break;
      }
      if (pressureAltitudes.length() > 0) {
        baroItems = pressureAltitudes.replaceAll("[\r\n\t]", " ").trim().split(" +");
        if (baroItems.length != points.length) {
          if (message == null) {
            message = String.format(Locale.US, "Baro heights (%d) different from number of points (%d)",
                baroItems.length, points.length);
          }
        } else {
          try {
            for (int i=0; i<timeItems.length; i++) {
              route.markers.add(parsePoint(timeOfFirstPoint, timeItems[i], points[i], baroItems[i]));
            }
          } catch (LineParseException e) {
            if (message == null) {
              message = e.formatMessage();
            }
          }
        }
      } else {
        try {
          for (int i=0; i<timeItems.length; i++) {
            route.markers.add(parsePoint(timeOfFirstPoint, timeItems[i], points[i], null));
          }
        } catch (LineParseException e) {
          if (message == null) {
            message = e.formatMessage();
          }
        }
      }
    } while (false);

    if (message != null) {
      throw new LineParseException(message, 0);
    }

    // Hashes a fixed prefix, the FsInfo time, instrument and downloaded attributes, then the time
    // items, pressure items and point items, each joined by single spaces.
    Sha1Digest sha1 = new Sha1Digest();

    sha1.update(String.format(Locale.US, "%.9f168379", Math.sqrt(10)));
    sha1.update(timeOfFirstPointS);
    sha1.update(instrument);
    sha1.update(downloaded);
    for (int i=0; i<timeItems.length; i++) {
      if (i > 0) {
        sha1.update(" ");
      }
      sha1.update(timeItems[i].trim());
    }
    // Pressure items are hashed only when the PressureAltitude text was present.
    if (pressureAltitudes.length() > 0 && baroItems != null) {
      for (int i=0; i<baroItems.length; i++) {
        if (i > 0) {
          sha1.update(" ");
        }
        sha1.update(baroItems[i].trim());
      }
    }
    for (int i=0; i<points.length; i++) {
      if (i > 0) {
        sha1.update(" ");
      }
      sha1.update(points[i].trim());
    }

    sha1.finish();

    // Each 32-bit word is cast to int and printed as 8 upper-case hex digits, giving 40
    // characters.
    String hashCode = String.format(Locale.US, "%08X%08X%08X%08X%08X", (int)sha1.getH0(),
        (int)sha1.getH1(), (int)sha1.getH2(), (int)sha1.getH3(), (int)sha1.getH4());
    if (route.markers.size() > 0) {
      // 1: stored hash matches, 2: hash missing or different
      if (hash.length() > 0 && hash.matches(hashCode)) {
        route.taskStatus.sourceType = 1;
      } else {
        route.taskStatus.sourceType = 2;
      }
    }
    return route;
  }

  /**
   * Missing attributes become empty strings; values are trimmed and are not changed once a
   * complete track has been found.
   */
  private static void readFsInfo(Attributes attributes) {
    if (!complete) {
      String stringItem = attributes.getValue("time_of_first_point");
      if (stringItem == null) {
        timeOfFirstPointS = "";
      } else {
        timeOfFirstPointS = stringItem.trim();
      }
      stringItem = attributes.getValue("instrument");
      if (stringItem == null) {
        instrument = "";
      } else {
        instrument = stringItem.trim();
      }
      stringItem = attributes.getValue("downloaded");
      if (stringItem == null) {
        downloaded = "";
      } else {
        downloaded = stringItem.trim();
      }
      stringItem = attributes.getValue("hash");
      if (stringItem == null) {
        hash = "";
      } else {
        hash = stringItem.trim();
      }
    }
  }

  /**
   * Per-parse KML state written by the SAX callbacks and read by parseKml after parsing.
   */
  private static String recordType;
  private static String timeOfFirstPointS;
  private static String secondsList;
  private static String instrument;
  private static String downloaded;
  private static String hash;
  private static String pressureAltitudes;
  private static String coordinates;
  private static boolean complete;

  /**
   * Clears the type at each Placemark start so a type from an earlier Placemark cannot carry over.
   */
  private static void resetRecordType(Attributes attributes) {
    recordType = "";
  }

  private static void readRecordType(Attributes attributes) {
    if (!complete) {
      String value = attributes.getValue("type");
      recordType = (value == null) ? "" : value.trim();
    }
  }

  private static void setSecondsList(String body) {
    if (!complete) {
      secondsList = body.trim();
    }
  }

  private static void setPressureAltitudes(String body) {
    if (!complete) {
      pressureAltitudes = body.trim();
    }
  }

  private static void setCoordinates(String body) {
    if (!complete) {
      coordinates = body.trim();
    }
  }

  /**
   * Pressure altitudes are optional for completeness; the time, seconds and coordinates must each
   * be non-empty.
   */
  private static void checkComplete() {
    if (!complete) {
      if (recordType.matches("track")) {
        if (timeOfFirstPointS.length() > 0 &&
            secondsList.length() > 0 &&
            coordinates.length() >0) {
          complete = true;
        }
      }
    }
  }

  /**
   * Expects six header lines. The second must start with "WGS" and the sixth holds a point count.
   * Each later non-empty line is a comma record for one point.
   */
  static TrackLog parsePlt(String str) throws LineParseException {
    TrackLog route = new TrackLog();
    String[] line = str.split("\n");
    if (line.length < 7) {
      throw new LineParseException("Missing header line(s)", 0);
    }
    if (!line[1].startsWith("WGS")) {
      throw new LineParseException("Bad datum", 2);
    }
    if (line[5].length() == 0) {
      throw new LineParseException("Missing point count", 6);
    }
    int offset = line[5].length() - 1;
    // The point count is only validated, not used
    if (line[5].charAt(offset) == '\r') {
      if (offset == 0) {
        throw new LineParseException("Missing point count", 6);
      }
      parseInteger(6, line[5].substring(0, offset).trim());
    } else {
      parseInteger(6, line[5].trim());
    }
    // LINE1 is incremented before use, so it equals the 1-based line number reported in errors.
    int LINE1 = 6;
    while (LINE1 < line.length) {
      int end = line[LINE1++].length();
      if (end == 0) {
        continue;
      }
      String bLine;
      if (line[LINE1-1].charAt(end - 1) == '\r') {
        if (end == 1) {
          continue;
        }
        bLine = line[LINE1-1].substring(0, end-1);
      } else {
        bLine = line[LINE1-1];
      }
      // Fields used: 0 is latitude, 1 is longitude, 3 is altitude in feet and 4 is a day-count
      // time. Field 2 and any beyond 4 are read for count only.
      String[] items = bLine.trim().split(",");
      if (items.length < 7) {
        throw new LineParseException("Format error", LINE1);
      }
      Fix fix = new Fix();
      double latitude = parseDecimal(LINE1, items[0].trim());
      // Bounds are strict, so exactly 90 or 180 degrees is rejected.
      if (latitude > -90.0 && latitude < 90.0) {
        fix.latitude = latitude * 0.0174532925199;
        double longitude = parseDecimal(LINE1, items[1].trim());
        if (longitude > -180.0 && longitude < 180.0) {
          fix.longitude = longitude * 0.0174532925199;
          double altitude = parseDecimal(LINE1, items[3].trim());
          // Feet to metres rounded: 1000 ft gives floor(304.8 + 0.5) = 305.
          fix.altitude = (int)Math.floor(altitude*0.3048 + 0.5);
          fix.pressure = 0;
          double timeStamp = parseDecimal(LINE1, items[4].trim());
          // Subtracting 25569 days moves the day count to the Unix epoch, and 8.64E07 ms per day
          // converts it: 25569.5 gives 43,200,000 ms, half a day after the epoch.
          fix.timestamp = (long) Math.floor(((timeStamp - 25569)*8.64E07 + 0.5));
          route.markers.add(fix);
        } else {
          throw new LineParseException("Format error", LINE1);
        }
      } else {
        throw new LineParseException(LINE1);
      }
    }
    return route;
  }

  /**
   * Accepts an optional leading '-', digits and at most one '.' followed only by digits; there is
   * no '+' or exponent. For "-12.5", the integer part is 12 and the fraction adds 0.5, giving
   * -12.5.
   */
  private static double parseDecimal(int line, String str) throws LineParseException {
    double value = 0.0;
    double sign = 1.0;
    int offset = 0;
    if (str.charAt(offset) == '-') {
      sign = -1.0;
      offset++;
    }
    while (offset < str.length()) {
      if (str.charAt(offset) == '.') {
        offset++;
        double factor = 0.1;
        double fraction = 0.0;
        while (offset < str.length()) {
          if (str.charAt(offset) < '0' || str.charAt(offset) > '9') {
            throw new LineParseException("Format error", line);
          }
          fraction += factor*(str.charAt(offset++)-'0');
          factor *= 0.1;
        }
        value += fraction;
      } else if (str.charAt(offset) < '0' || str.charAt(offset) > '9') {
        throw new LineParseException("Format error", line);
      } else {
        value = 10.0 * value + (str.charAt(offset++)-'0');
      }
    }
    return (sign * value);
  }

  /**
   * Digits only, with no sign. An empty string returns 0.
   */
  private static int parseInteger(int line, String str) throws LineParseException {
    int value = 0;
    for (int i=0; i<str.length(); i++) {
      if (str.charAt(i) < '0' || str.charAt(i) > '9') {
        throw new LineParseException("Format error", line);
      } else {
        value = 10 * value + (str.charAt(i)-'0');
      }
    }
    return value;
  }

  /**
   * Builds a Fix from one KML coordinate, its seconds offset and an optional pressure value. Each
   * failure is rethrown with the offending text and no line number.
   */
  private static Fix parsePoint(long timeOfFirstPoint, String secondsItem, String pointItem,
                  String pressureItem) throws LineParseException {
    // Items are in longitude, latitude, altitude order, so "8.5,47.2,500" gives latitude 47.2 and
    // longitude 8.5 degrees.
    String[] items = pointItem.split(",");
    if (items.length != 3) {
      throw new LineParseException(String.format(Locale.US, "Bad pos. items:\r\n%s", pointItem));
    }
    Fix fix = new Fix();
    try {
      double latitude = parseDecimal(0, items[1]);
      fix.latitude = latitude * 0.01745329251994;
      double longitude = parseDecimal(0, items[0]);
      fix.longitude = longitude * 0.01745329251994;
      double altitude = parseDecimal(0, items[2]);
      fix.altitude =  (int)Math.floor(altitude+0.5);
    } catch (LineParseException e) {
      throw new LineParseException(String.format(Locale.US, "Bad position:\r\n%s", pointItem));
    }
    try {
      int seconds = parseInteger(0, secondsItem);
      // For example, an offset of 30 adds 30,000 ms to the first point's time.
      fix.timestamp = timeOfFirstPoint + 1000L*seconds;
    } catch (LineParseException e) {
      throw new LineParseException(String.format(Locale.US, "Bad position:\r\n%s\r\n%s", pointItem,
          secondsItem));
    }
    if (pressureItem != null) {
      try {
        fix.pressure = parseInteger(0, pressureItem);
      } catch (LineParseException e) {
        throw new LineParseException(String.format(Locale.US, "Bad position:\r\n%s\r\n%s\r\n%s",
            pointItem, secondsItem, pressureItem));
      }
    }
    return fix;
  }
}
