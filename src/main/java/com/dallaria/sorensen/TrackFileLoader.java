/*
 * Loads a file picked through a content URI in a background progress task and turns it into a
 * track log, a waypoint list, an airspace list or a competition route, chosen by the type given to
 * the constructor. doInBackground reads the display name and all bytes, then branches on the type
 * (and for routes on the format) to one parse path, which fills the single result holder the
 * constructor allocated and leaves any error text in parseError. Text formats are recognised from
 * the content itself: the XML root tag, a header line prefix or the layout of the lines.
 * Hand-written number and coordinate parsers read the fields, and most paths store angles as
 * radians by multiplying degrees by 0.01745329251994 (pi/180). Progress goes through
 * publishProgress to the attached GpsDump activity, and onPostExecute, or a later attachActivity,
 * hands the result over; the GPX and KML SAX callbacks exchange data through static fields.
 */
package com.dallaria.sorensen;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.sax.Element;
import android.sax.RootElement;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;

//**************************************************************************************************
//
// Class for loading track logs, waypoints, airspaces and competition tasks from a file
//
//**************************************************************************************************

class TrackFileLoader extends ProgressTask {

    // Local types

    static class ParsedCoordinate {
        /**
         * False until parseLatLon has read the degree digits, passed the minutes check and found a
         * valid hemisphere letter; callers drop the line when it stays false and never read value.
         */
        boolean valid;
        /**
         * Signed decimal degrees when parseLatLon returns; parseSeeYou then overwrites it in place
         * with the radian value.
         */
        double value;
    }

    // Local data

    private byte[] fileData;
    /**
     * Selects the holder built in the constructor and the branch in doInBackground, onPostExecute
     * and attachActivity: 0 track, 1 flat waypoints, 2 airspaces, 3 route; 4 has no parse branch,
     * and onPostExecute only passes fileData on for it.
     */
    private final int fileType;
    /**
     * For tracks, 0 decodes fileData as text directly and any other value converts it through
     * GpsTrackParser.writeAxgd first; for routes, 0 is the 16-column competition layout, 1 a
     * waypoint file and any other value a JSON task.
     */
    private final int fileFormat;
    /**
     * Null means success; the parse paths set it during doInBackground and onPostExecute passes it
     * to the activity. The airspace path resets it but reports its decode failure only as a status
     * message.
     */
    private String parseError = null;
    private final Uri fileUri;

    /**
     * The GPX listeners below read and write these fields; being static, they are shared by every
     * loader instance. Each parse resets its error field first, and the listeners keep only the
     * first message.
     */
    private static String gpxParseError;
    /**
     * Created by startGpxWaypoint at each wpt start tag, filled by the child-element listeners,
     * then read by addGpxWaypoint at the matching end tag.
     */
    private static Waypoint currentGpxWaypoint;
    /**
     * Holds the first error reported by a KML listener; parseKmlXml returns it when the SAX parse
     * itself finishes without an exception.
     */
    private static String kmlParseError;
    /**
     * Reset to false at every Folder start tag and set when that folder's name text is exactly
     * Waypoints, so placemarks in other folders are dropped.
     */
    private static boolean inKmlWaypointsFolder;
    /**
     * Created at each Placemark start tag, filled by the name, description and coordinates
     * listeners and read by addKmlPlacemark at the end tag.
     */
    private static Waypoint currentKmlPlacemark;

    // Constructor

    TrackFileLoader(Activity parent, String tag, int type, int format, Uri uri) {

        // The task is created with no output name; deviceName is only a label built from the type,
        // for example type 2 gives Read file type 2.
        super(parent, tag, null);
        outputName = null;
        fileType = type;
        fileFormat = format;
        fileUri = uri;

        deviceName = String.format(Locale.US, "Read file type %d", type);

        // Exactly one holder is allocated for the chosen type and the other three are set to null,
        // so each parse path and the result hand-over may only use the holder of its own type; a
        // type outside 0 to 3 leaves all four as they were.
        if (type == 0) {
            trackLog = new TrackLog();
            trackLog.pilot = new PilotInfo();
            transferState = null;
            route = null;
            airspaces = null;
        } else if (type == 1) {
            trackLog = null;
            transferState = new TransferState();
            route = null;
            airspaces = null;
        } else if (type == 2) {
            trackLog = null;
            transferState = null;
            airspaces = new ArrayList<>();
            route = null;
        } else if (type == 3) {
            trackLog = null;
            transferState = null;
            airspaces = null;
            route = new Route();
        }
    }

    // Parsing functions for track formats (waypoints are in TransferState)

    // CompeGPS parser

    private String parseCompeGps(String[] text) {

        // Each waypoint takes a W line and an optional following w line; wpt holds the waypoint of
        // the last W line until it is stored.
        Waypoint wpt = null;
        // state 1 means a W line has been read whose waypoint is not yet in the list; state 0
        // means nothing is pending.
        int i, len = 0, state = 0; // 0 ... header, 1 ... data
        transferState.formatName = "CompeGPS Format";

        try {
            for (i = 0; i < text.length; ++i) {
                len = text[i].length();
                if (len == 0) {
                    continue;
                }

                String line = text[i];
                // Lines come from splitting on a newline only, so a CR LF ending leaves a trailing
                // carriage return that is cut here; a line holding only that character counts as
                // empty.
                if (line.charAt(len - 1) == '\r') {
                    if (len == 1) {
                        continue;
                    }
                    line = line.substring(0, len - 1);
                }

                line = line.trim();
                // Splitting on runs of spaces makes several spaces between fields act as one
                // separator.
                String[] items = line.split(" +");

                // Only lines starting with W or w are read; every other line, such as the G header
                // that isCompeGps looked for, is passed over.
                if (line.charAt(0) == 'W') {
                    // A new W line while a waypoint is still pending stores that waypoint first,
                    // so a W line without its w line still yields an entry.
                    if (state == 1) {
                        transferState.entries.add(wpt);
                    }

					// Fields are W, name, A, latitude, longitude, two fields that are not read,
					// elevation and then free description words, so fewer than 8 fields is an
					// error.
					if (items.length < 8) {
						throw new LineParseException("Format error (1)", i + 1);
					}
					if (items[0].compareTo("W") != 0) {
						throw new LineParseException("Format error (2)", i + 1);
					}

					wpt = new Waypoint();
					items[1] = items[1].trim();
					// Names are cut to 6 characters and upper-cased: a field wp-alpha becomes
					// WP-ALP.
					wpt.name = items[1].length() <= 6 ?
							items[1].toUpperCase(Locale.US) :
							items[1].substring(0, 6).toUpperCase(Locale.US);

                    // The third field must be A (any case); the only other value this code names
                    // is UTM, which is rejected.
                    if (!items[2].equalsIgnoreCase("A")) {
                        throw new LineParseException("UTM format not supported");
                    }

                    // parseCoordinate returns signed degrees taken from the trailing hemisphere
                    // letter; the bounds are exclusive, so exactly 90 or -90 fails.
                    double lat = parseCoordinate(i + 1, items[3], false);
                    if (((lat <= -90) || (lat >= 90))) {
                        throw new LineParseException("Format error (3)", i + 1);
                    }
                    // Degrees to radians: 45 gives 45 * 0.01745329251994 = 0.7854.
                    wpt.latitude = lat * 0.01745329251994;

                    double lon = parseCoordinate(i + 1, items[4], true);
                    if (((lon <= -180) || (lon >= 180))) {
                        throw new LineParseException("Format error (4)", i + 1);
                    }
                    wpt.longitude = lon * 0.01745329251994;

					double elev = parseSignedDouble(i + 1, items[7]);
					// Rounds half away from zero: 12.5 gives floor(13.0) = 13, -12.5 gives
					// -floor(13.0) = -13 and -12.4 gives -floor(12.9) = -12.
					if (elev < 0) {
						wpt.elevation = -(int) Math.floor(0.5 - elev);
					} else {
						wpt.elevation = (int) Math.floor(elev + 0.5);
					}

					// The description is rebuilt from the remaining words joined by single spaces,
					// so runs of spaces inside it shrink to one.
					if (items.length > 8) {
						StringBuilder b = new StringBuilder();
						b.append(items[8]);
						for (int j = 9; j < items.length; ++j) {
							b.append(" ").append(items[j]);
						}
						wpt.description = b.toString();
					}

					wpt.isSelected = true; // Waypoint OK
					state = 1; // We got the header

				} else if (line.charAt(0) == 'w') {
					// A w line is only valid right after a W line; on its own it is reported with
					// the bare line-number exception.
					if (state == 0) {
						throw new LineParseException(i + 1);
					}
					if (items[0].compareTo("w") != 0) {
						throw new LineParseException("Format error (5)", i + 1);
					}

					if (items.length >= 2) {
						// A second field starting with airport in any letter case marks the
						// pending waypoint active.
						if (items[1].toLowerCase(Locale.US).startsWith("airport")) {
							wpt.isActive = true;
						}
					}
					// Storing here and returning to state 0 means a later W line will not add this
					// waypoint a second time.
					transferState.entries.add(wpt);
					state = 0;
				}
			}
		} catch (LineParseException e) {
			// The message is returned as the parse error; waypoints added before the bad line stay
			// in transferState.entries.
			return e.getMessageText();
		}
        return null;
    }

    // Geo format

    private String parseGeo(String[] text) {
        Waypoint wpt;
        String[] items;
        String line;
        int i, j, tot, tmp;
        int len;
        char dir;
        double lat, lon;
        double latSign = 1;
        double lonSign = 1;

        // Each flat waypoint parser writes its format name into transferState so the caller can
        // show it next to the waypoint count.
        transferState.formatName = "GEO Format";

        try {
            // text[0] is the $FormatGEO header that isGeo matched, so data starts with the second
            // line.
            for (i = 1; i < text.length; ++i) {
				len = text[i].length();
				if (len == 0) {
					continue;
				}

				line = text[i];
				if (line.charAt(len - 1) == '\r') {
					if (len == 1) {
						continue;
					}
					line = line.substring(0, len - 1);
				}

				line = line.trim();
				items = line.split(" +");
				if (items.length == 0) {
					throw new LineParseException("Missing items 1", i + 1);
				}

                wpt = new Waypoint();
                // Unlike the CompeGPS parser, an ID longer than 6 characters is rejected rather
                // than cut.
                wpt.name = items[0].toUpperCase(Locale.US);
                if (wpt.name.length() > 6) {
                    throw new LineParseException("Too long ID", i + 1);
                }

                // Get latitude

                tot = 1;

                if (tot >= items.length) {
                    throw new LineParseException("Missing latitude sign", i + 1);
                }
                // The hemisphere letter must stand as a field of its own, such as N in ID N 46 30
                // 15 ....
                if (items[tot].length() > 1) {
                    throw new LineParseException("Bad latitude sign", i + 1);
                }
                dir = items[tot].charAt(0);
                if (dir == 'N' || dir == 'n') {
                    latSign = 1;
                } else if (dir == 'S' || dir == 's') {
                    latSign = -1;
                } else {
                    throw new LineParseException(line);
                }

                ++tot;

                // Three layouts are accepted: decimal degrees (46.5), degrees and decimal minutes
                // (46 30.0) or degrees, whole minutes and decimal seconds (46 30 15). A field with
                // a dot ends the sequence; N 46 30 15 gives 46 + 30/60 + 15/3600 = 46.50417.
                if (items[tot].contains(".")) {
                    lat = parseUnsignedDouble(i + 1, items[tot++]);
                } else {
                    lat = parseDigitsAsDouble(i + 1, items[tot++]);
                    if (tot >= items.length) {
                        throw new LineParseException("Missing latitude item", i + 1);
                    }
                    if (items[tot].contains(".")) {
                        lat += parseUnsignedDouble(i + 1, items[tot++]) / 60;
                    } else {
                        lat += parseDigitsAsDouble(i + 1, items[tot++]) / 60;
                        if (tot >= items.length) {
                            throw new LineParseException(line);
                        }
                        lat += parseUnsignedDouble(i + 1, items[tot++]) / 3600;
                    }
                }

                // The range test runs before the sign is applied, so the value here is never
                // negative and 90 is refused in both hemispheres.
                if (lat >= 90) {
                    throw new LineParseException("Latitude out of range", i + 1);
                }

                lat *= latSign;
                wpt.latitude = lat * 0.01745329251994;

                // Get longitude

                if (tot >= items.length) {
                    throw new LineParseException("Missing longitude sign", i + 1);
                }
                if (items[tot].length() > 1) {
                    throw new LineParseException("Bad longitude sign", i + 1);
                }
                // Unlike the latitude branch, the index is advanced while the letter is read, so
                // tot already points at the first longitude number below.
                dir = items[tot++].charAt(0);
                if (dir == 'E' || dir == 'e') {
                    lonSign = 1;
                } else if (dir == 'W' || dir == 'w') {
                    lonSign = -1;
                } else {
                    throw new LineParseException(line);
                }

                if (items[tot].contains(".")) {
                    lon = parseUnsignedDouble(i + 1, items[tot++]);
                } else {
                    lon = parseDigitsAsDouble(i + 1, items[tot++]);
                    if (tot >= items.length) {
                        throw new LineParseException("Missing longitude item", i + 1);
                    }
                    if (items[tot].contains(".")) {
                        lon += parseUnsignedDouble(i + 1, items[tot++]) / 60;
                    } else {
                        lon += parseDigitsAsDouble(i + 1, items[tot++]) / 60;
                        if (tot >= items.length) {
                            throw new LineParseException("Missing longitude item", i + 1);
                        }
                        lon += parseUnsignedDouble(i + 1, items[tot++]) / 3600;
                    }
                }

                // As with latitude, 180 or more is refused before the sign is applied.
                if (lon < 180) {
                    lon *= lonSign;
                    wpt.longitude = lon * 0.01745329251994;
                } else {
                    throw new LineParseException("Longitude out of range", i + 1);
                }

                if (tot >= items.length) {
                    throw new LineParseException("Missing height", i + 1);
                }
                // The height is required and is rounded half away from zero, as in the CompeGPS
                // parser.
                double h = parseSignedDouble(i + 1, items[tot++]);

                if (h < 0) {
                    wpt.elevation = -(int) Math.floor(0.5 - h);
                } else {
                    wpt.elevation = (int) Math.floor(h + 0.5);
                }

                // Fields after the height form the description; a last field [A] in any case marks
                // the waypoint active and is left out. For height 820 Big Hill [A], tmp ends on
                // Hill and the description is Big Hill.
                if (tot < items.length) {
                    tmp = items.length - 1;
                    if (items[tmp].equalsIgnoreCase("[A]")) {
                        --tmp;
                        wpt.isActive = true;
                    }
                    if (tmp >= tot) {
                        StringBuilder b = new StringBuilder();
                        // The first word is appended in the loop header so only the words after it
                        // get a leading space.
                        for (j = tot++, b.append(items[j++]); j <= tmp; ++j)
                            b.append(' ').append(items[j]);
                        wpt.description = b.toString();
                    }
                }

                wpt.isSelected = true; // Waypoint OK
                transferState.entries.add(wpt);
            }
		} catch (LineParseException e) {
			return e.getMessageText();
		}

        return null; // OK
    }

    // GPX parser (GPS exchange format)

    private String parseGpxFile(String inputData) {
        TrackLog trackStatistics;

        // GpsTrackParser reads the whole GPX text; only its markers are kept, and the track status
        // is rebuilt from them by computeStats.
        try {
            trackStatistics = GpsTrackParser.parseGpx(inputData);
            trackLog.markers = trackStatistics.markers;
        } catch (LineParseException e1) {
            String msg = e1.getMessageText();
            publishProgress(statusKey, msg);
            return msg;
        }

        // With no markers the status is left as it was, and processTrack reports No track points
        // found.
        if (trackLog.markers.size() > 0) {
            trackLog.taskStatus = computeStats(trackLog.markers);
            // The rebuilt status is marked not valid and given source type 0, as for PLT tracks;
            // IGC and KML tracks set their own source type instead.
            trackLog.taskStatus.valid = false;
            trackLog.taskStatus.sourceType = 0;
        }
        return null;
    }

    private String parseGpxXml(String text) {

        // The error field is static, so it is cleared here to drop any message left by an earlier
        // parse.
        gpxParseError = null;
        transferState.formatName = "GPX Format";

        String nameSpace;
        RootElement gpx;
        Element wpt, name, desc, type, ele, time;

		// The namespace is only searched for anywhere in the text, 1.1 before 1.0; the root must
		// then be a gpx element in that namespace, and text with neither namespace is refused
		// before parsing.
		if (text.contains("http://www.topografix.com/GPX/1/1")) { // v1.1
			nameSpace = "http://www.topografix.com/GPX/1/1";
			gpx = new RootElement(nameSpace, "gpx");
		} else if (text.contains("http://www.topografix.com/GPX/1/0")) { // V 1.0
			nameSpace = "http://www.topografix.com/GPX/1/0";
			gpx = new RootElement(nameSpace, "gpx");
		} else {
			return "Bad XML format:\nUnknown namespace";
		}

        // Listeners exist only for wpt elements directly under gpx and their name, desc, type, ele
        // and time children; other elements, such as track points, trigger nothing.
        wpt = gpx.getChild(nameSpace, "wpt");
        wpt.setStartElementListener(this::startGpxWaypoint);

        name = wpt.getChild(nameSpace, "name");
        name.setEndTextElementListener(TrackFileLoader::setGpxWaypointName);

        desc = wpt.getChild(nameSpace, "desc");
        desc.setEndTextElementListener(TrackFileLoader::setGpxWaypointDescription);

        type = wpt.getChild(nameSpace, "type");
        type.setEndTextElementListener(TrackFileLoader::markAirport);

        ele = wpt.getChild(nameSpace, "ele");
        ele.setEndTextElementListener(this::parseGpxElevation);

        time = wpt.getChild(nameSpace, "time");
        time.setEndTextElementListener(TrackFileLoader::parseGpxTime);

		// The end listener fires after every child's text listener, so addGpxWaypoint sees the
		// name, elevation and time already set.
		wpt.setEndElementListener(this::addGpxWaypoint);

        try {
            // Listeners report problems through gpxParseError instead of throwing, so a parse that
            // runs to the end returns the first such message or null; exceptions from the parser
            // itself are turned into a Bad XML format message.
            Xml.parse(text, gpx.getContentHandler());
            return gpxParseError;
        } catch (Exception e) {
            return "Bad XML format:\n" + e.getMessage();
        }
    }

    /**
     * Names longer than 6 characters are cut but keep their letter case, unlike the CompeGPS and
     * GEO parsers.
     */
    private static void setGpxWaypointName(String name) {
        if (name.length() <= 6) {
            currentGpxWaypoint.name = name;
        } else {
            currentGpxWaypoint.name = name.substring(0, 6);
        }
    }

    private static void setGpxWaypointDescription(String description) {
        currentGpxWaypoint.description = description;
    }

    /**
     * Only the exact text Airport, with this letter case, marks the waypoint active.
     */
    private static void markAirport(String type) {
        if (type.equals("Airport")) {
            currentGpxWaypoint.isActive = true;
        }
    }

    private void startGpxWaypoint(Attributes ix) {
        currentGpxWaypoint = new Waypoint();
        String latitude = ix.getValue("lat");
        String longitude = ix.getValue("lon");

        if (latitude != null && longitude != null) {
            try {
                currentGpxWaypoint.latitude = parseSignedDouble(0, latitude.trim()) * 0.01745329251994;
                currentGpxWaypoint.longitude = parseSignedDouble(0, longitude.trim()) * 0.01745329251994;
                currentGpxWaypoint.isSelected = true;
            } catch (LineParseException e) {
				// Only the first error message is kept; later problems still leave the waypoint
				// unselected.
				if (gpxParseError != null) {
					return;
				}
				gpxParseError = "Position format error: " + latitude + "/" + longitude;
            }
        } else {
			if (gpxParseError != null) {
				return;
			}
			gpxParseError = "Missing position value(s)";
		}
    }

    /**
     * Rounding here is floor(d + 0.5), so -2.5 gives -2, unlike the CompeGPS and GEO parsers; a
     * bad value deselects the waypoint.
     */
    private void parseGpxElevation(String text) {
        try {
            double d = parseSignedDouble(0, text.trim());
            currentGpxWaypoint.elevation = (int) Math.floor(d + 0.5);
        } catch (LineParseException e) {
            currentGpxWaypoint.isSelected = false;
            if (gpxParseError == null) {
                gpxParseError = "Height format error: " + text;
            }
        }
    }

    private static void parseGpxTime(String s) {
        SimpleDateFormat sdf;
        TimeZone tz = TimeZone.getTimeZone("GMT+00:00");
        String format, txt = s.trim();

        // The pattern is chosen from the length of the time text
        if (txt.length() > 24) {
            // Lengths map to patterns: more than 24 characters has milliseconds and a numeric
            // zone, exactly 24 milliseconds and a literal Z, 21 to 23 a numeric zone without
            // milliseconds, exactly 20 a literal Z, and shorter text no zone at all.
            format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        } else if (txt.length() == 24) {
            format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        } else if (txt.length() > 20) {
            format = "yyyy-MM-dd'T'HH:mm:ssZ";
        } else if (txt.length() == 20) {
            format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        } else {
            format = "yyyy-MM-dd'T'HH:mm:ss";
        }

        try {
            // The time zone set here is used for texts with a literal Z or no zone; a numeric zone
            // in the text takes precedence when it is parsed.
            sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setTimeZone(tz);
            Date date = sdf.parse(txt);
            if (date == null) {
                currentGpxWaypoint.time = 0;
            } else {
                currentGpxWaypoint.time = date.getTime();
            }
        } catch (ParseException e) {
            // A time that does not fit its pattern deselects the waypoint and records the first
            // such text.
            currentGpxWaypoint.isSelected = false;
            if (gpxParseError == null) {
                gpxParseError = "Time format error: " + txt;
            }
        }
    }

    /**
     * Runs at each wpt end tag; a waypoint is kept only if its position parsed and no later
     * elevation or time error cleared isSelected.
     */
    private void addGpxWaypoint() {
        if (currentGpxWaypoint.isSelected) {
            transferState.entries.add(currentGpxWaypoint);
        }
    }

    // IGC parser

    private String parseIgcFile(byte[] inputBytes,
                                String inputText) {

		TrackLog trackStatistics;
		try {
            // The parser is given the decoded text, while the raw bytes are kept for online
            // validation below.
            trackStatistics = GpsTrackParser.parseIgc(inputText);
            trackLog.markers = trackStatistics.markers;
        } catch (LineParseException e1) {
            String msg = e1.getMessageText();
            publishProgress(statusKey, msg);
            return msg;
        }

        // The raw bytes are stored in trackLog.buffer next to the parsed markers and sent
        // unchanged to validateOnline with the file name that processTrack set before decoding.
        if (trackLog.markers.size() > 0) {
            trackLog.taskStatus = computeStats(trackLog.markers);
            trackLog.taskStatus.valid = false;
            trackLog.buffer = inputBytes;

            publishProgress(statusKey, context.getString(R.string.file_read_online_validation));
            // Only result 0 gives source type 3; every other result, listed or not, gives 4, and
            // the cases differ only in the status string published.
            switch (validateOnline(inputBytes, trackLog.deviceInfo.fileName, appVersion)) {
                case 0: // Error-free OK
                    trackLog.taskStatus.sourceType = 3;
                    publishProgress(statusKey, context.getString(R.string.file_read_online_validation_passed));
                    break;

                case 1: // Not OK
                    trackLog.taskStatus.sourceType = 4;
                    publishProgress(statusKey, context.getString(R.string.file_read_online_validation_not_passed));
                    break;

                case 2:
                    trackLog.taskStatus.sourceType = 4;
                    publishProgress(statusKey, context.getString(R.string.file_read_online_validation_bad_url));
                    break;

                case 3:
                    trackLog.taskStatus.sourceType = 4;
                    publishProgress(statusKey, context.getString(R.string.file_read_online_validation_network_error));
                    break;

                case 4:
                    trackLog.taskStatus.sourceType = 4;
                    publishProgress(statusKey, context.getString(R.string.file_read_online_validation_http_error));
                    break;

                default:
                    trackLog.taskStatus.sourceType = 4;
                    publishProgress(statusKey, context.getString(R.string.file_read_online_validation_unknown_error));
                    break;
            }
            pause(1000);
        }
        return null;
    }

    // KML parser

    private String parseKmlFile(String inputData) {

        TrackLog trackStatistics;
		int validity;

        try {
            // Besides the markers, the KML parser supplies its own source type in taskStatus.
            trackStatistics = GpsTrackParser.parseKml(inputData);
            trackLog.markers = trackStatistics.markers;
            // The source type is saved before computeStats, which replaces taskStatus and would
            // otherwise lose it.
            validity = trackStatistics.taskStatus.sourceType;
		} catch (LineParseException e1) {
            String msg = e1.getMessageText();
            publishProgress(statusKey, msg);
            return msg;
        }

        if (trackLog.markers.size() > 0) {
            trackLog.taskStatus = computeStats(trackLog.markers);
            trackLog.taskStatus.sourceType = validity;
			trackLog.taskStatus.valid = false;
		}

        return null;
    }

    /**
     * header is the KML namespace URI; parseTrackBytes calls this with one namespace and, when a
     * message comes back, again with the other.
     */
    private String parseKmlXml(String header, String text) {

        kmlParseError = null;
        transferState.formatName = "KML Format";
        // Clearing the entries lets a second call start empty after a first attempt with the other
        // namespace.
        transferState.entries.clear();

        RootElement kml;
        Element doc, folder, fname, pmnt, pname, pdesc, ppnt, coor;

        // Listeners are registered only for Placemark elements inside a Folder inside Document;
        // placemarks placed directly under Document trigger nothing.
        kml = new RootElement(header, "kml");
        doc = kml.getChild(header, "Document");
        folder = doc.getChild(header, "Folder");
        fname = folder.getChild(header, "name");
        pmnt = folder.getChild(header, "Placemark");
        pname = pmnt.getChild(header, "name");
        pdesc = pmnt.getChild(header, "description");
        ppnt = pmnt.getChild(header, "Point");
        coor = ppnt.getChild(header, "coordinates");

        folder.setStartElementListener(TrackFileLoader::startKmlFolder);
        fname.setEndTextElementListener(TrackFileLoader::checkKmlWaypointsFolder);
        pmnt.setStartElementListener(TrackFileLoader::startKmlPlacemark);
        pname.setEndTextElementListener(TrackFileLoader::setKmlPlacemarkName);
        pdesc.setEndTextElementListener(TrackFileLoader::setKmlPlacemarkDescription);
        coor.setEndTextElementListener(this::parseKmlCoordinates);
		pmnt.setEndElementListener(this::addKmlPlacemark);

        try {
            Xml.parse(text, kml.getContentHandler());
            return kmlParseError;
        } catch (Exception e) {
            return "Bad XML format:\n" + e.getMessage();
        }
    }

    /**
     * Every Folder start clears the flag, so only the folder whose own name is Waypoints
     * contributes placemarks.
     */
    private static void startKmlFolder(Attributes ix) {
        inKmlWaypointsFolder = false;
    }

    /**
     * The comparison is exact, so waypoints or a name with surrounding spaces does not match.
     */
    private static void checkKmlWaypointsFolder(String text) {
        if (text.compareTo("Waypoints") == 0) {
            inKmlWaypointsFolder = true;
        }
    }

    private static void startKmlPlacemark(Attributes ix) {
        currentKmlPlacemark = new Waypoint();
    }

    private static void setKmlPlacemarkName(String name) {
        if (name.length() <= 6) {
            currentKmlPlacemark.name = name;
        } else {
            currentKmlPlacemark.name = name.substring(0, 6);
        }
    }

    private static void setKmlPlacemarkDescription(String description) {
        currentKmlPlacemark.description = description;
    }

    /**
     * KML coordinates are longitude,latitude[,altitude], so items[1] is the latitude:
     * -1.5,52.0,120 gives latitude 52, longitude -1.5 and elevation 120. The items are not
     * trimmed, so any whitespace in them fails the number parse and gives Bad position format.
     */
    private void parseKmlCoordinates(String text) {
        String[] items = text.split(",");

        if (items.length >= 2) {
            try {
                currentKmlPlacemark.latitude = parseSignedDouble(0, items[1]) * 0.01745329251994;
                currentKmlPlacemark.longitude = parseSignedDouble(0, items[0]) * 0.01745329251994;
                if (items.length >= 3) {
                    double alt = parseSignedDouble(0, items[2]);
                    currentKmlPlacemark.elevation = (int) Math.floor(alt + 0.5);
                } else {
                    currentKmlPlacemark.elevation = 0;
                }

                // The waypoint time is the moment of parsing, not a value from the file.
                currentKmlPlacemark.time = System.currentTimeMillis();
                currentKmlPlacemark.isSelected = true;
            } catch (LineParseException e) {
                if (kmlParseError != null) {
                    return;
                }
                kmlParseError = "Bad position format";
            }
        } else {
            if (kmlParseError != null) {
                return;
            }
            kmlParseError = "Bad position item count";
        }
    }

    /**
     * Both conditions must hold: the coordinates parsed and the enclosing folder is named
     * Waypoints.
     */
    private void addKmlPlacemark() {
        if (currentKmlPlacemark.isSelected && inKmlWaypointsFolder) {
            transferState.entries.add(currentKmlPlacemark);
        }
    }

    // OzExplorer PLT parser

    private String parseOziTrackFile(String inputData) {
        TrackLog trackStatistics;

        try {
            // Same flow as the GPX track path: markers from GpsTrackParser, then statistics
            // rebuilt with source type 0.
            trackStatistics = GpsTrackParser.parsePlt(inputData);
            trackLog.markers = trackStatistics.markers;
        } catch (LineParseException e1) {
            String msg = e1.getMessageText();
            publishProgress(statusKey, msg);
            return msg;
        }

        if (trackLog.markers.size() > 0) {
            trackLog.taskStatus = computeStats(trackLog.markers);
            trackLog.taskStatus.valid = false;
            trackLog.taskStatus.sourceType = 0;
        }
        return null;
    }

    // OziExplorer waypoint parser

    private String parseOziWaypoints(String[] text) {
        Waypoint wpt;
        String[] items;
        int i;

        transferState.formatName = "Ozi Format";

        // The first four lines are header lines, so a file with fewer than 5 lines gives no
        // entries and no error.
        if (text.length < 5) {
            return null;
        }

        try {

			// Data starts at the fifth line; fields are split on commas, with name in field 1,
			// latitude 2, longitude 3, description 10 and altitude 14, so fewer than 15 fields is
			// an error.
			for (i = 4; i < text.length; ++i) {
				int len = text[i].length();
				if (len == 0) {
					continue;
				}

				String line = text[i];
				if (line.charAt(len - 1) == '\r') {
					if (len == 1) {
						continue;
					}
					line = line.substring(0, len - 1);
				}

				items = line.trim().split(",");

				if (items.length < 15) {
					throw new LineParseException("Format error", i + 1);
				}

				items[1] = items[1].trim();
				wpt = new Waypoint();
				wpt.name = items[1].length() <= 6 ?
						items[1].toUpperCase(Locale.US) :
						items[1].substring(0, 6).toUpperCase(Locale.US);
				// Latitude and longitude are plain signed decimal degrees, range-checked with
				// exclusive bounds before the radian conversion.
				double lat = parseSignedDouble(i + 1, items[2].trim());
                if (((lat <= -90) || (lat >= 90))) {
                    throw new LineParseException("Format error", i + 1);
                }
                wpt.latitude = lat * 0.01745329251994;

				double lon = parseSignedDouble(i + 1, items[3].trim());
				if (((lon <= -180) || (lon >= 180))) {
					throw new LineParseException("Format error", i + 1);
				}
				wpt.longitude = lon * 0.01745329251994;

				wpt.description = items[10].trim();
				double alt = parseSignedDouble(i + 1, items[14].trim());
				if (alt > (-777.001) && (alt < (-776.999))) {
					alt = 0; // We consider this as if not set
				}
				// The altitude is in feet: 1000 gives floor(304.8 + 0.5) = 305 metres, and the
				// not-set value becomes 0.
				wpt.elevation = (int) Math.floor(0.3048 * alt + 0.5);

				wpt.isSelected = true; // Waypoint OK
				transferState.entries.add(wpt);
			}
		} catch (LineParseException e) {
			return e.getMessageText();
		}
        return null;
    }

	private String parseSeeYou(String[] text) {
		Waypoint wpt;
		// savedErrorLine holds the 1-based number of the first line that failed, 0 while none has.
		int i, ix, iy, savedErrorLine = 0;
		String line, name, code, latStr, lonStr, altStr, styleStr;
		ParsedCoordinate latitude, longitude;
		int len;
        double alt, value;

        transferState.formatName = "SeeYou Format";

        for (i = 0; i < text.length; ++i) {
            len = text[i].length();
            if (len == 0) {
                continue;
            }

            line = text[i];
            if (line.charAt(len - 1) == '\r') {
                if (len == 1) {
                    continue;
                }
                line = line.substring(0, len - 1);
            }

            line = line.trim();
            // Only lines that begin with a double quote are waypoint lines; others, such as a
            // column header row, are skipped without counting as errors.
            ix = line.indexOf('\"');
            if (ix != 0) {
                continue;
            }

            iy = line.indexOf('\"', ix + 1);
            if (iy < 0) {
                continue;
            }
            // The name runs to the next double quote, so it may contain commas; it becomes the
            // description below.
            name = line.substring(ix + 1, iy).trim();
            ++iy;

            // Leaving this block without adding a waypoint marks the line as a format error
            parse: {
                // After the name come code, a field that is skipped, latitude, longitude,
                // elevation and style; each step searches for the next comma, so none of these
                // fields may contain one.
                ix = line.indexOf(',', iy);
                if (ix < 0) {
                    break parse;
                }
                ++ix;

                iy = line.indexOf(',', ix);
                if (iy < 0) {
                    break parse;
                }
                code = line.substring(ix, iy).trim();
                ++iy;

                ix = line.indexOf(',', iy);
                if (ix < 0) {
                    break parse;
                }
                ++ix;

                iy = line.indexOf(',', ix);
                if (iy < 0) {
                    break parse;
                }
                latStr = line.substring(ix, iy).trim();
                if (latStr.length() == 0) {
                    break parse;
                }
                // parseLatLon reads the DDMM.mmm layout with a hemisphere letter, for example
                // 4630.500N, and returns signed degrees.
                latitude = parseLatLon(latStr, false);
                if (!latitude.valid) {
                    break parse;
                }
                value = latitude.value;
                if (((value <= -90) || (value >= 90))) {
                    break parse;
                }
                // The value field is reused to carry radians into the waypoint built below.
                latitude.value = value * 0.01745329251994;
                ++iy;

                ix = line.indexOf(',', iy);
                if (ix < 0) {
                    break parse;
                }
                lonStr = line.substring(iy, ix).trim();
                if (lonStr.length() == 0) {
                    break parse;
                }
                longitude = parseLatLon(lonStr, true);
                if (!longitude.valid) {
                    break parse;
                }
                value = longitude.value;
                if (((value <= -180) || (value >= 180))) {
                    break parse;
                }
                longitude.value = value * 0.01745329251994;
                ++ix;

                iy = line.indexOf(',', ix);
                if (iy < 0) {
                    break parse;
                }
                altStr = line.substring(ix, iy).trim();

                // An empty elevation means 0. A value ending in ft (any case) is converted from
                // feet: 1500ft gives 457.2, stored as 457. A value ending in m is read as metres,
                // and any other ending rejects the line.
                alt = 0;
                if (altStr.length() != 0) {
                    switch (altStr.charAt(altStr.length() - 1)) {
                        case 'T':
                        case 't':
                            if (altStr.length() < 2) {
                                break parse;
                            }
                            switch (altStr.charAt(altStr.length() - 2)) {
                                case 'F':
                                case 'f':
                                    try {
                                        alt = 0.3048 * parseSignedDouble(i + 1,
                                                               altStr.substring(0, altStr.length() - 2));
                                    } catch (LineParseException e) {
                                        break parse;
                                    }
                                    break;

                                default:
                                    break parse;
                            }
                            break;

                        case 'M':
                        case 'm':
                            try {
                                alt = parseSignedDouble(i + 1, altStr.substring(0, altStr.length() - 1));
                            } catch (LineParseException e) {
                                break parse;
                            }
                            break;

                        default:
                            break parse;
                    }
                }
                ++iy;

                ix = line.indexOf(',', iy);
                if (ix < 0) {
                    break parse;
                }
                // The style field must be followed by a comma, so a line needs at least one field
                // after it.
                styleStr = line.substring(iy, ix).trim();

                wpt = new Waypoint();
                // The code becomes the waypoint name without the 6-character cut other parsers
                // apply, and the quoted name becomes the description.
                wpt.name = code;
                wpt.description = name;
                wpt.latitude = latitude.value;
                wpt.longitude = longitude.value;
                wpt.elevation = (int) Math.floor(alt + 0.5);
                if (styleStr.length() != 0) {
                    try {
                        // Style 2 marks the waypoint active; any other digit string is accepted,
                        // and a non-digit style rejects the line.
                        if (parseDigitsAsDouble(i + 1, styleStr) == 2) {
                            wpt.isActive = true;
                        }
                    } catch (LineParseException e) {
                        break parse;
                    }
                }
                wpt.isSelected = true; // Waypoint OK
                transferState.entries.add(wpt);
                // Skipping the error bookkeeping below is what marks this line as read
                // successfully.
                continue;
            }

            // Parsing goes on after a bad line; only the first failing line number is remembered.
            if (savedErrorLine == 0) {
                savedErrorLine = i + 1;
            }
        }

        // count carries the first bad line number, 0 when none failed; waypoints from good lines
        // stay in the list even when an error message is returned.
        transferState.count = savedErrorLine;
        if (savedErrorLine != 0) {
            return String.format(Locale.US, "Format error: Line %d", savedErrorLine);
        }
        return null;
    }

    private String parseUtm(String[] text) {

		Waypoint wpt;
		String[] items;
		int i, tot, tmp;
		int len;
		PositionSample utm;
		GeoPoint latLon;

		transferState.formatName = "UTM Format";

		try {
			// The first line is the $FormatUTM header matched by isUtm, so data starts with the
			// second line.
			for (i = 1; i < text.length; ++i) {
				len = text[i].length();
				if (len == 0) {
					continue;
				}

				String line = text[i];
				if (line.charAt(len - 1) == '\r') {
					if (len == 1) {
						continue;
					}
					line = line.substring(0, len - 1);
				}

                items = line.trim().split(" +");

                // Fields are name, zone with band letter, easting, northing and elevation,
                // optionally followed by description words and a last [A] flag.
                if (items.length < 5) {
                    throw new LineParseException("Format error 1", i + 1);
                }

                wpt = new Waypoint();
                wpt.name = items[0].toUpperCase(Locale.US);
                if (wpt.name.length() > 6) {
                    throw new LineParseException("Format error 2", i + 1);
                }
                // The zone field must be exactly three characters: two digits followed by the band
                // letter.
                if (items[1].length() != 3) {
                    throw new LineParseException("Format error 3", i + 1);
                }

                utm = new PositionSample();
                utm.zone = 0;
                // The first two characters become the zone as a number and the third the band:
                // "33V" gives 33 and 'V'.
                for (tot = 0; tot < items[1].length() - 1; ++tot) {
                    if ((items[1].charAt(tot) < '0') || (items[1].charAt(tot) > '9')) {
                        throw new LineParseException("Format error 3", i + 1);
                    }
                    utm.zone *= 10;
                    utm.zone += (int) (items[1].charAt(tot)) - 48;
                }
                // The band letter is stored without checking its value.
                utm.band = items[1].charAt(2);

                utm.easting = 0;
                // Easting, northing and elevation must be plain unsigned digits: no sign, dot or
                // unit is accepted.
                for (tot = 0; tot < items[2].length(); ++tot) {
                    if ((items[2].charAt(tot) < '0') || (items[2].charAt(tot) > '9')) {
                        throw new LineParseException("Format error 3", i + 1);
                    }
                    utm.easting *= 10;
                    utm.easting += items[2].charAt(tot) - 48;
                }

                utm.northing = 0;
                for (tot = 0; tot < items[3].length(); ++tot) {
                    if ((items[3].charAt(tot) < '0') || (items[3].charAt(tot) > '9')) {
                        throw new LineParseException("Format error 3", i + 1);
                    }
                    utm.northing *= 10;
                    utm.northing += items[3].charAt(tot) - 48;
                }

                latLon = RouteFinder.toGeoPoint(utm);
                wpt.latitude = latLon.longitude;
                wpt.longitude = latLon.latitude;

                wpt.elevation = 0;
                for (tot = 0; tot < items[4].length(); ++tot) {
                    if ((items[4].charAt(tot) < '0') || (items[4].charAt(tot) > '9')) {
                        throw new LineParseException("Format error 3", i + 1);
                    }
                    wpt.elevation *= 10;
                    wpt.elevation += (int) (items[4].charAt(tot)) - 48;
                }

                tot = 5;
                // The description and the [A] flag are handled as in the GEO parser, starting at
                // the sixth field.
                if (items.length >= 6) {
                    tmp = items.length - 1;
                    if (items[tmp].equalsIgnoreCase("[A]")) {
                        --tmp;
                        wpt.isActive = true;
                    }
                    if (tmp >= tot) {
                        StringBuilder b = new StringBuilder();
                        for (b.append(items[tot++]); tot <= tmp; ++tot)
                            b.append(' ').append(items[tot]);
                        wpt.description = b.toString();
                    }
                }

                wpt.isSelected = true; // Waypoint OK
                transferState.entries.add(wpt);
            }
        } catch (LineParseException e) {
            return e.getMessageText();
        }

        return null;
    }

    // WinPilot format

    private String parseWinPilot(String[] text) {
        Waypoint wpt;
        String[] items;
        int i;

        transferState.formatName = "WinPilot Format";

		try {
			// This parser is the fallback when no other layout matched, so any line with fewer
			// than six comma-separated fields makes the whole file fail with a format error.
			for (i = 0; i < text.length; ++i) {
				int len = text[i].length();
				if (len == 0) {
					continue;
				}

				String line = text[i];
				if (line.charAt(len - 1) == '\r') {
					if (len == 1) {
						continue;
					}
					line = line.substring(0, len - 1);
				}

				items = line.trim().split(",");
				// Layout: record number, latitude, longitude, elevation, flags, name and an optional
				// description; six fields are the minimum.
				if (items.length < 6) {
					throw new LineParseException("Format error", i + 1);
				}

				boolean wpAirport;
				try {
					// ParseUtil reads the coordinate fields; its NumberFormatException is caught
					// below and reported with this line's number.
					double wpLat = ParseUtil.parseNmeaCoordinate(items[1].trim(), false);
					double wpLon = ParseUtil.parseNmeaCoordinate(items[2].trim(), true);

					String elev = items[3].trim(); // Elevation
					double wpElev;
					// An empty elevation is 0; 300m or 300 gives 300 metres, while 1000F goes
					// through the conversion below and is stored as 305.
					if (elev.length() == 0) {
						wpElev = 0;
					} else {
						len = elev.length() - 1;
						char c = elev.charAt(len);
						if ((c != 'f') && (c != 'F')) {
							if ((c == 'm') || (c == 'M')) {
								elev = elev.substring(0, len);
							}
							wpElev = ParseUtil.parseDecimal(elev);
						} else {
							wpElev = 0.3048 * ParseUtil.parseDecimal(elev.substring(0, len)); // Feet to metres
						}
					}

					items[4] = items[4].trim(); // Flags

					// Only an upper-case A anywhere in the flags field marks the waypoint active.
					wpAirport = false; // Airport identifier found?
					len = items[4].length();
					if (len != 0) {
						for (int j = 0; j < len; ++j) {
							if (items[4].charAt(j) == 'A') {
								wpAirport = true;
								break;
							}
						}
					}

					wpt = new Waypoint();
					wpt.name = items[5].trim(); // Get name
					if (items.length >= 7) {
						wpt.description = items[6].trim(); // Get description
					}
					wpt.latitude = wpLat;
					wpt.longitude = wpLon;
					wpt.elevation = (int) Math.floor(wpElev + 0.5);
					wpt.isSelected = true; // Waypoint OK
					wpt.isActive = wpAirport;
					transferState.entries.add(wpt);
				} catch (NumberFormatException e1) {
					throw new LineParseException("Format error", i + 1);
				}
			}
		} catch (LineParseException e) {
			return e.getMessageText();
		}
        return null;
    }

    // Opener and parser functions

    private String parseTrackBytes(byte[] buffer) {

        // pos becomes 3 when the text starts with a UTF-8 byte-order mark, so those bytes are
        // skipped.
        int pos = 0;

        // Check for UTF-8 byte-order-mark
        if ((buffer.length >= 3) && (buffer[0] == (byte) 0xEF) && (buffer[1] == (byte) 0xBB) &&
                (buffer[2] == (byte) 0xBF)) {
            pos = 3;
        }

        // With the mark the text is read as UTF-8; without it as ISO-8859-1, which maps every byte
        // to one character. Malformed UTF-8 sequences become a question mark instead of failing.
        CharsetDecoder decoder = (pos != 0 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1).newDecoder();
        decoder.replaceWith("?");
        decoder.onMalformedInput(CodingErrorAction.REPLACE);

        ByteBuffer bb = pos != 0 ? ByteBuffer.wrap(buffer, pos, buffer.length - pos) :
                ByteBuffer.wrap(buffer);
        String string;
        try {
            string = decoder.decode(bb).toString();
        } catch (CharacterCodingException e) {
            return "Error decoding file (UTF-8/ISO-8859-1)";
        }

        // The root tag must come right after the XML declaration: the first > ends the declaration
        // and the next < must open gpx or kml. Anything between, such as a comment, leads to
        // Unrecognized XML file.
        if (string.startsWith("<?xml")) {
            int ix = string.indexOf('>', 1);
            if (ix > 1) {
                ix = string.indexOf('<', ix + 1);
            }

			if (ix > 1) {
				if (string.startsWith("<gpx", ix)) {
					return parseGpxXml(string);
				} else if (string.startsWith("<kml", ix)) {
					// The first namespace is tried and, only when that attempt returns a message,
					// the second; the message of the second attempt is the one returned.
					if (parseKmlXml("http://earth.google.com/kml/2.1", string) == null) {
						return null;
					}
					return parseKmlXml("http://www.opengis.net/kml/2.2", string);
				}
			}
			return "Unrecognized XML file";
		}

		// Detection order matters: GEO, UTM and Ozi are recognised from the first line, SeeYou and
		// CompeGPS by scanning lines, and WinPilot takes whatever is left.
		String[] sa = string.split("\n");
        if (isGeo(sa)) {
            return parseGeo(sa);
        }
        if (isUtm(sa)) {
            return parseUtm(sa);
        }
        if (isOziWaypoints(sa)) {
            return parseOziWaypoints(sa);
        }
        if (isSeeYou(sa)) {
            return parseSeeYou(sa);
        }
        if (isCompeGps(sa)) {
            return parseCompeGps(sa);
        }

		return parseWinPilot(sa);
    }

    private void parseAirspaceFile(String displayName) {

		AirspaceGroup airspaceGroup;

		publishProgress(infoKey, displayName);
        parseError = null;

        // Airspace files are always read as ISO-8859-1, with no byte-order-mark handling.
        CharsetDecoder decoder = StandardCharsets.ISO_8859_1.newDecoder();
        decoder.replaceWith("?");
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        ByteBuffer bb = ByteBuffer.wrap(fileData);
        try {
            airspaceGroup = RouteEncoder.parseOpenAir(decoder.decode(bb).toString());
        } catch (CharacterCodingException e) {
            publishProgress(statusKey, "Error decoding file (ISO-8859-1)");
            return;
        }

        airspaces = airspaceGroup.airspaces;

        // The status shows the group name when the parser found one; otherwise the count, for
        // example 12 airspaces, or No airspaces found.
        if (airspaceGroup.name.length() == 0) {
            if (airspaces.size() > 0) {
                String s = String.format(Locale.US, "%d airspaces", airspaces.size());
                publishProgress(statusKey, s);
            } else {
				publishProgress(statusKey, "No airspaces found");
			}
		} else {
			publishProgress(statusKey, airspaceGroup.name);
		}
	}

    private void processTrack(String fileName) {
        // fileName must be set before decoding, because parseIgcFile passes
        // trackLog.deviceInfo.fileName to validateOnline.
        trackLog.deviceInfo.fileName = fileName;
        trackLog.taskStatus.created = System.currentTimeMillis();

		// Format 0 decodes fileData as it stands; any other format first converts it with
		// GpsTrackParser.writeAxgd, whose parse error is kept the same way.
		if (fileFormat == 0) {
            parseError = decodeTrackText(fileData);
        } else {
            try {
                parseError = decodeTrackText(GpsTrackParser.writeAxgd(fileData, appVersion));
            } catch (LineParseException e) {
                parseError = e.getMessageText();
            }
        }

        // Statistics run only after a successful decode with at least one marker; a decode error
        // is published as the status instead.
        if (parseError == null) {
            if (trackLog.markers.size() > 0) {
                publishProgress(statusKey, "Calculating statistics");
                // The best route uses the inherited settings loopFlightGap and
                // faiGreatestDistance; triangles are searched only when calculateTriangles is set.
                trackLog.statistics = RouteFinder.findBestRoute(trackLog.markers, loopFlightGap, faiGreatestDistance);
                pause(500);
                if (calculateTriangles) {
                    publishProgress(statusKey, "Calculating best triangles");
                    trackLog.statistics.bestTriangles = RouteFinder.findBestPolygon(trackLog.markers, loopFlightGap);
                    pause(500);
                }
            } else {
				publishProgress(statusKey, "No track points found");
			}
		} else {
			publishProgress(statusKey, parseError);
		}
	}

    private String decodeTrackText(byte[] rawData) {

        // Track text is always read as ISO-8859-1, unlike waypoint files, which honour a UTF-8
        // byte-order mark.
        CharsetDecoder decoder = StandardCharsets.ISO_8859_1.newDecoder();
        decoder.replaceWith("?");
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        ByteBuffer bb = ByteBuffer.wrap(rawData);
        String string;
        try {
            string = decoder.decode(bb).toString();
        } catch (CharacterCodingException e) {
            return context.getString(R.string.file_read_iso8859_decode_error);
        }

        // Checks run in order: the Ozi track header, then any text starting with A taken as IGC,
        // then XML; the order matters because the IGC test accepts anything beginning with that
        // letter.
        if (string.startsWith("OziExplorer Track Point File")) {
            publishProgress(statusKey, "Decoding Ozi data");
            return parseOziTrackFile(string);
        }

        if (string.startsWith("A")) {
            publishProgress(statusKey, "Decoding IGC data");
            return parseIgcFile(rawData, string);
        }

        if (string.startsWith("<?xml")) {
            int ix = string.indexOf('>', 1);
            if (ix > 1) {
                ix = string.indexOf('<', ix + 1);
            }

            if (ix > 1) {
                if (string.startsWith("<gpx", ix)) {
                    publishProgress(statusKey, "Decoding GPX data");
                    return parseGpxFile(string);
                }

                // On this path a KML track is recognised by a Document root right after the
                // declaration, not by a kml root as in parseTrackBytes.
                if (string.startsWith("<Document", ix)) {
                    publishProgress(statusKey, "Decoding KML data");
                    return parseKmlFile(string);
                }
                return context.getString(R.string.file_read_unrecognized_xml_file);
            }
            return context.getString(R.string.file_read_unrecognized_xml_file);
        }
        return context.getString(R.string.file_read_unknown_track_log_format);
    }

    // Competition file: 16 columns, each stored as a run of rows

    private void parseCompetitionFile() {
        String string;
        ByteBuffer bb;

		// Check for UTF-8 byte-order-mark
		int pos = 0;
        if ((fileData.length >= 3) && (fileData[0] == (byte) 0xEF) && (fileData[1] == (byte) 0xBB) &&
                (fileData[2] == (byte) 0xBF)) {
            pos = 3;
        }

        // As in parseTrackBytes, a byte-order mark selects UTF-8 from byte 3, otherwise
        // ISO-8859-1.
        CharsetDecoder decoder = (pos != 0 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1).newDecoder();
        decoder.replaceWith("?");
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        bb = pos != 0 ? ByteBuffer.wrap(fileData, 3, fileData.length - 3) : ByteBuffer.wrap(fileData);
        try {
            string = decoder.decode(bb).toString();
        } catch (CharacterCodingException e) {
            parseError = "Error decoding file (ISO-8859-1)";
            return;
        }

        try {
            int i;
            String[] lines = string.split("\n");

            if (lines.length < 2) {
                throw new LineParseException("Too few lines", 0);
            }

            // sa holds the same lines with a trailing carriage return removed; lines is kept only
            // for its length.
            int len = lines.length;
            String[] sa = new String[len];
            for (i = 0; i < len; ++i) {
                int lll = lines[i].length();
                if (lll != 0) {
                    if (lines[i].charAt(lll - 1) == '\r') {
                        sa[i] = lines[i].substring(0, lll - 1);
                        continue;
                    }
                }
                sa[i] = lines[i];
            }

            // The first line gives the column count, which must be 16, and the second the rows per
            // column, at least 3.
            int tp_cols = parseUnsignedInt(1, sa[0]);
            if (tp_cols != 16) {
                throw new LineParseException("Not 16 columns", 1);
            }
            int tp_rows = parseUnsignedInt(2, sa[1]);
            if (tp_rows < 3) {
                throw new LineParseException("Less than 3 rows", 2);
            }

            len = lines.length;
            // The cells are stored column by column after the two header lines, so 5 rows need 2 +
            // 16 * 5 = 82 lines, and row r of column c sits at index 2 + c * rows + r.
            i = 2 + tp_cols * tp_rows;
            if (len < i) {
                throw new LineParseException(String.format(Locale.US,
                        "Too few lines (have %d, want %d)", lines.length, i), 0);
            }

            // The route name is the last row of the description column: 2 + 7 * rows + (rows - 1)
            // = 8 * rows + 1, index 41 for 5 rows; an empty cell gives Unknown.
            route.name = sa[8 * tp_rows + 1];
            if (route.name.length() == 0) {
                route.name = "Unknown";
            }

            // Rows 1 to rows - 2 of each column hold turnpoints, so 5 rows give 3; row 0 of each
            // column is not read.
            int turnpointCount = tp_rows - 2; // Turnpoint count
            int start = -1; // Last start turnpoint

            for (i = 0; i < turnpointCount; ++i) {
                RoutePoint tp = new RoutePoint();

                // Turnpoint i starts at row i + 1 of column 0, index i + 3, and each step of
                // tp_rows moves to the same row of the next column.
                int row = i + 3;
                tp.code = sa[row];

                row += tp_rows;
                tp.name = sa[row];

                row += tp_rows; // Latitude
                // The latitude is unsigned degrees; the following column supplies N or S, and any
                // other first letter is an error.
                tp.latitude = parseUnsignedDouble(row + 1, sa[row]) * 0.01745329251994;

                row += tp_rows; // Latitude sign
                if ((sa[row].charAt(0) == 'S') || (sa[row].charAt(0) == 's')) {
                    tp.latitude = -tp.latitude;
                } else if ((sa[row].charAt(0) != 'N') && (sa[row].charAt(0) != 'n')) {
                    throw new LineParseException("Bad latitude sign", row + 1);
                }

                row += tp_rows; // Longitude
                tp.longitude = parseUnsignedDouble(row + 1, sa[row]) * 0.01745329251994;

                row += tp_rows; // Longitude sign
                if ((sa[row].charAt(0) == 'W') || (sa[row].charAt(0) == 'w')) {
                    tp.longitude = -tp.longitude;
                } else if ((sa[row].charAt(0) != 'E') && (sa[row].charAt(0) != 'e')) {
                    throw new LineParseException("Bad longitude sign", row + 1);
                }

                row += tp_rows; // Altitude
                tp.altitude = parseSignedInt(row + 1, sa[row]);

                row += tp_rows; // Description
                tp.description = sa[row];

                row += tp_rows;
                // The flag keeps a space unless the cell starts with a space, A or a digit.
                tp.flag = ' ';
                if (sa[row].length() != 0) {
                    char dat = sa[row].charAt(0);
                    if ((dat == ' ') || (dat == 'A') || ((dat >= '0') && (dat <= '9'))) {
                        tp.flag = dat;
                    }
                }

                row += tp_rows; // Radius
                tp.radius = parseSignedInt(row + 1, sa[row]);

                // Sector shape
                row += tp_rows;
                // The sector mode is the index of the matching entry in RouteFragment.sectorTypes;
                // with no match the mode keeps the RoutePoint default.
                for (int k = 0; k < RouteFragment.sectorTypes.length; ++k) {
                    if (sa[row].equals(RouteFragment.sectorTypes[k])) {
                        tp.mode = k;
						break;
					}
				}

                // Turnpoint type
                row += tp_rows;
                for (int k = 0; k < RouteFragment.typeCodes.length; ++k) {
                    if (sa[row].equals(RouteFragment.typeCodes[k])) {
                        tp.role = k;
                        break;
                    }
                }
                // Role 2 is the start; when several turnpoints have it, the last one wins.
                if (tp.role == 2)
                    start = i; // Remember last start

                row += tp_rows; // Hours
                // The start time is in minutes after midnight, added to the field's initial value:
                // 12 hours and 30 minutes add 750.
                tp.startTime += parseUnsignedInt(row + 1, sa[row]) * 60;
                row += tp_rows; // Minutes
                tp.startTime += parseUnsignedInt(row + 1, sa[row]);

                row += tp_rows;
                tp.gateCount = parseUnsignedInt(row + 1, sa[row]);

                row += tp_rows;
                tp.gateInterval = parseUnsignedInt(row + 1, sa[row]);

                route.waypoints.add(tp);
            }

            // The route takes start time, gate count and gate interval from the last start
            // turnpoint; with none, the route fields stay as they were.
            if (start >= 0) {
                route.startTime = route.waypoints.get(start).startTime;
                route.gateCount = route.waypoints.get(start).gateCount;
                route.gateInterval = route.waypoints.get(start).gateInterval;
            }
        } catch (LineParseException e) {
            // The message carries the 1-based line, for example Bad latitude sign (14).
            parseError = String.format(Locale.US, "%s (%d)", e.getMessageText(), e.getLine());
        }
    }

    private void parseFlatWaypointFile(String inputName) {

        // Uses the TransferState made in the constructor; the count is reported even when
        // parseTrackBytes returned an error, as SeeYou files keep the good lines.
        transferState.deviceInfo.fileName = inputName;
        parseError = parseTrackBytes(fileData);

        if (transferState.entries.size() > 0) {
            String s = String.format(Locale.US, "%d waypoints (%s)", transferState.entries.size(),
                    transferState.formatName);
			publishProgress(statusKey, s);
        } else {
            publishProgress(statusKey, "No waypoint(s) found");
        }
    }

    // Parse and "import" a waypoint file into a task/route

    private void parseWaypointFile(String inputName) {
        // The constructor leaves transferState null for type 3, so a fresh one is made here to
        // collect the waypoints before they become turnpoints.
        transferState = new TransferState();
        transferState.deviceInfo.fileName = inputName;
        parseError = parseTrackBytes(fileData);

        if (transferState.entries.size() > 0) {
            String s = String.format(Locale.US, "%d waypoints (%s)", transferState.entries.size(),
                                     transferState.formatName);
            publishProgress(statusKey, s);
            // The route name is the display name without its extension: task.cup gives task, while
            // .cup keeps the whole name because the dot is at index 0.
            int len = inputName.lastIndexOf('.');
            if (len > 0) {
                route.name = inputName.substring(0, len);
            } else {
                route.name = inputName;
            }
            // Each waypoint becomes a turnpoint with radius 400, mode 0 and role 1; any existing
            // route waypoints are kept and the new ones appended.
            for (int i = 0; i < transferState.entries.size(); ++i) {
                Waypoint wpt = transferState.entries.get(i);
                RoutePoint tp = new RoutePoint();
                tp.name = wpt.name;
                tp.latitude = wpt.latitude;
                tp.longitude = wpt.longitude;
                tp.altitude = wpt.elevation;
                tp.description = wpt.description;
                tp.radius = 400;    // Default radius
                tp.mode = 0;
                tp.role = 1;
                route.waypoints.add(tp);
            }
        } else {
            publishProgress(statusKey, "No waypoint(s) found");
        }
    }

    // Parse and "import" a JSON-encoded task

    private void parseJsonTask(String inputName) {

        CharBuffer cbb;
        CharsetDecoder decoder;
        ByteBuffer bb;
        int pos = 0; // non-zero if UTF-8-encoded
        int version = 0; // needs to be 1
        String taskType = null; // needs to be "CLASSIC"
        String earthModel = null; // maybe WGS84 or FAI_SPHERE
        String goalType = null; // maybe CYLINDER or LINE
        ArrayList<Integer> timeGates = null; // needs to be non-null, non-zero length

        // Check for UTF-8 byte-order-mark
        if ((fileData.length >= 3) && (fileData[0] == (byte) 0xEF) && (fileData[1] == (byte) 0xBB) &&
                (fileData[2] == (byte) 0xBF)) {
            pos = 3;
        }

        // The route name is set before decoding, so it is present even when the JSON turns out to
        // be invalid.
        int dux = inputName.lastIndexOf('.');
		// Default route name: The input file's display name with the file extension removed
        if (dux > 0) {
            route.name = inputName.substring(0, dux);
        } else {
            route.name = inputName;
        }

        decoder = (pos != 0 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1).newDecoder();
        decoder.replaceWith("?");
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        bb = pos != 0 ? ByteBuffer.wrap(fileData, 3, fileData.length - 3) : ByteBuffer.wrap(fileData);
        try {
            cbb = CharBuffer.wrap(decoder.decode(bb).toString());
        } catch (CharacterCodingException e) {
            parseError = "Error decoding file (ISO-8859-1)";
            return;
        }

        try {
            // The top level must be an object; each key is read, a colon checked, and the value
            // handled by key, with unknown keys skipped by JsonScanner.skipValue. Any character
            // other than a comma after a value ends the loop, and it must then be a closing brace.
            if (JsonScanner.nextNonWhitespace(cbb) != '{') {
                throw new LineParseException("Bad module start token");
            }
            char token;
            do {
                token = JsonScanner.nextNonWhitespace(cbb);
                if (token != '"') {
                    break;
                }
                String atom = JsonScanner.readString(cbb, false);
                if (JsonScanner.nextNonWhitespace(cbb) != ':') {
                    throw new LineParseException("Bad module token");
                }
                switch (atom) {
                    case "taskType":
                        taskType = JsonScanner.readString(cbb, true);
                        break;

                    case "version":
                        version = JsonScanner.readInt(cbb);
                        break;

                    case "earthModel":
                        earthModel = JsonScanner.readString(cbb, true);
                        break;

                    case "turnpoints":
                        if (JsonScanner.nextNonWhitespace(cbb) != '[') {
                            throw new LineParseException("Bad turnpoints start token");
                        }
                        for ( ; ; ) {
                            token = JsonScanner.nextNonWhitespace(cbb);
                            // An empty array is accepted only while no turnpoint has been added
                            // yet.
                            if ((route.waypoints.size() == 0) && (token == ']')) {
                                break;
                            }
                            if (token != '{') {
                                throw new LineParseException("Bad turnpoints token");
                            }
                            double tlat, tlon;
                            String tname, ttype, tdesc;

                            // These start values mark missing fields: 100.0 lies outside the
                            // radian limits checked below, so a missing lat or lon fails there,
                            // and -1 and -999999 stand for no radius and no height.
                            tlat = 100.0;
                            tlon = 100.0;
                            tname = null;
                            ttype = null;
                            tdesc = null;
                            int trad = -1;
                            int thgt = -999999;
                            do {
                                token = JsonScanner.nextNonWhitespace(cbb);
                                if (token != '"') {
                                    break;
                                }
                                atom = JsonScanner.readString(cbb, false);
                                if (JsonScanner.nextNonWhitespace(cbb) != ':') {
                                    throw new LineParseException("Bad turnpoints token");
                                }
                                switch (atom) {
                                    case "type":
                                        ttype = JsonScanner.readString(cbb, true);
                                        break;

                                    case "radius":
                                        trad = JsonScanner.readInt(cbb);
                                        break;

                                    case "waypoint":
                                        if (JsonScanner.nextNonWhitespace(cbb) != '{') {
                                            throw new LineParseException("Bad waypoint start token");
                                        }
                                        do {
                                            token = JsonScanner.nextNonWhitespace(cbb);
                                            if (token != '"') {
                                                break;
                                            }
                                            atom = JsonScanner.readString(cbb, false);
                                            if (JsonScanner.nextNonWhitespace(cbb) != ':') {
                                                throw new LineParseException("Bad waypoint token");
                                            }
                                            switch (atom) {
                                                case "name":
                                                    tname = JsonScanner.readString(cbb, true);
                                                    break;

                                                case "description":
                                                    tdesc = JsonScanner.readString(cbb, true);
                                                    break;

                                                case "lat":
                                                    // Degrees are turned into radians as they are read,
                                                    // so the range checks below compare radians.
                                                    tlat = JsonScanner.readDouble(cbb) * 0.01745329251994;
                                                    break;

                                                case "lon":
                                                    tlon = JsonScanner.readDouble(cbb) * 0.01745329251994;
                                                    break;

                                                case "altSmoothed":
                                                    thgt = JsonScanner.readInt(cbb);
                                                    break;

                                                default:
                                                    JsonScanner.skipValue(cbb);
                                                    break;
                                            }
                                            token = JsonScanner.nextNonWhitespace(cbb);
                                        } while (token == ',');
                                        if (token != '}') {
                                            throw new LineParseException("Bad waypoint end token");
                                        }
                                        break;

                                    default:
                                        JsonScanner.skipValue(cbb);
                                        break;
                                }
                                token = JsonScanner.nextNonWhitespace(cbb);
                            } while (token == ',');

                            if (token != '}') {
                                throw new LineParseException(21);
                            }

                            // TAKEOFF gives role 0, SSS 2, ESS 3, and any other or missing type 1.
                            RoutePoint tp = new RoutePoint();
                            if (ttype != null) {
                                switch (ttype) {
                                    case "TAKEOFF":
                                        tp.role = 0;
                                        break;

                                    case "SSS":
                                        tp.role = 2;
                                        break;

                                    case "ESS":
                                        tp.role = 3;
                                        break;

                                    default:
                                        tp.role = 1;
                                        break;
                                }
                            } else {
                                tp.role = 1;
                            }
                            if (trad >= 0) {
                                tp.radius = trad;
                            } else {
                                throw new LineParseException("Bad radius");
                            }

                            if (tname != null) {
                                tp.name = tname;
                            } else {
                                throw new LineParseException("Missing waypoint name");
                            }
                            if (tdesc != null) {
                                tp.description = tdesc;
                            }

                            // The limits are pi/2 for latitude and pi for longitude in radians,
                            // that is 90 and 180 degrees.
                            if ((tlat < -1.570796326795) || (tlat > 1.570796326795)) {
                                throw new LineParseException("Bad latitude");
                            }
                            tp.latitude = tlat;
                            if ((tlon < -3.14159265359) || (tlon > 3.14159265359)) {
                                throw new LineParseException("Bad longitude");
                            }
                            tp.longitude = tlon;
                            if (thgt != -999999) {
                                tp.altitude = thgt;
                            } else {
                                throw new LineParseException("Bad height");
                            }
                            route.waypoints.add(tp);

                            // A comma after a turnpoint object continues the array; anything else
                            // ends it and must be the closing bracket.
                            token = JsonScanner.nextNonWhitespace(cbb);
                            if (token != ',') {
                                break;
                            }
                        }
                        if (token != ']') {
                            throw new LineParseException("Bad turnpoints end token");
                        }
                        break;

                    case "takeoff":
                        if (JsonScanner.nextNonWhitespace(cbb) != '{') {
                            throw new LineParseException("Bad takeoff start token");
                        }
                        do {
                            token = JsonScanner.nextNonWhitespace(cbb);
                            if (token != '"') {
                                break;
                            }
                            atom = JsonScanner.readString(cbb, false);
                            if (JsonScanner.nextNonWhitespace(cbb) != ':') {
                                throw new LineParseException("Bad takeoff token");
                            }
                            switch (atom) {
                                // Takeoff times are only checked to parse; their values are
                                // discarded.
                                case "timeOpen":
                                    if (JsonScanner.parseTimeOfDay(JsonScanner.readString(cbb, true)) < 0) {
                                        throw new LineParseException("Bad timeOpen");
                                    }
                                    break;

                                case "timeClose":
                                    if (JsonScanner.parseTimeOfDay(JsonScanner.readString(cbb, true)) < 0) {
                                        throw new LineParseException("Bad timeClose");
                                    }
                                    break;

                                default:
                                    JsonScanner.skipValue(cbb);
                                    break;
                            }
                            token = JsonScanner.nextNonWhitespace(cbb);
                        } while (token == ',');
                        if (token != '}') {
                            throw new LineParseException("Bad takeoff end token");
                        }
                        break;

                    case "sss":
                        if (JsonScanner.nextNonWhitespace(cbb) != '{') {
                            throw new LineParseException("Bad sss start token");
                        }
                        do {
                            token = JsonScanner.nextNonWhitespace(cbb);
                            if (token != '"') {
                                break;
                            }
                            atom = JsonScanner.readString(cbb, false);
                            if (JsonScanner.nextNonWhitespace(cbb) != ':') {
                                throw new LineParseException("Bad sss token");
                            }
                            switch (atom) {
                                case "type":
                                    // The start type and direction are read and discarded.
                                    JsonScanner.readString(cbb, true);
                                    break;

                                case "direction":
                                    JsonScanner.readString(cbb, true);
                                    break;

                                case "timeGates":
                                    if (JsonScanner.nextNonWhitespace(cbb) != '[') {
                                        throw new LineParseException("Bad timeGates start token");
                                    }
                                    // Each timeGates key starts a new list, so only the last
                                    // occurrence counts; every entry must be a string that
                                    // parseTimeOfDay accepts.
                                    timeGates = new ArrayList<>();
                                    do {
                                        token = JsonScanner.nextNonWhitespace(cbb);
                                        if ((timeGates.isEmpty()) && (token == ']')) {
                                            break;
                                        }
                                        if (token != '"') {
                                            throw new LineParseException("Bad timeGates token");
                                        }
                                        int timeGate = JsonScanner.parseTimeOfDay(
                                                                 JsonScanner.readString(cbb, false));
                                        if (timeGate < 0) {
                                            throw new LineParseException("Bad timeGates time");
                                        }
                                        timeGates.add(timeGate);
                                        token = JsonScanner.nextNonWhitespace(cbb);
                                    } while (token == ',');
                                    if (token != ']') {
                                        throw new LineParseException("Bad timeGates end token");
                                    }
                                    break;

                                default:
                                    JsonScanner.skipValue(cbb);
                                    break;
                            }
                            token = JsonScanner.nextNonWhitespace(cbb);
                        } while (token == ',');
                        if (token != '}') {
                            throw new LineParseException("Bad sss end token");
                        }
                        break;

                    case "goal":
                        if (JsonScanner.nextNonWhitespace(cbb) != '{') {
                            throw new LineParseException("Bad goal start token");
                        }
                        do {
                            token = JsonScanner.nextNonWhitespace(cbb);
                            if (token != '"') {
                                break;
                            }
                            atom = JsonScanner.readString(cbb, false);
                            if (JsonScanner.nextNonWhitespace(cbb) != ':') {
                                throw new LineParseException("Bad goal token");
                            }
                            switch (atom) {
                                case "type":
                                    goalType = JsonScanner.readString(cbb, true);
                                    break;

                                case "deadline":
                                    if (JsonScanner.parseTimeOfDay(JsonScanner.readString(cbb, true)) < 0) {
                                        throw new LineParseException("Bad goalDeadline");
                                    }
                                    break;

                                default:
                                    JsonScanner.skipValue(cbb);
                                    break;
                            }
                            token = JsonScanner.nextNonWhitespace(cbb);
                        } while (token == ',');
                        if (token != '}') {
                            throw new LineParseException("Bad goal end token");
                        }
                        break;

                    default:
                        JsonScanner.skipValue(cbb);
                        break;
                }
                token = JsonScanner.nextNonWhitespace(cbb);
            } while (token == ',');
            if (token != '}') {
                throw new LineParseException("Bad module end token");
            }
        } catch (LineParseException e) {
			parseError = String.format(Locale.US, "JSON parse error \"%s\"", e.getMessageText());
		} catch (BufferUnderflowException eb) {
			parseError = "JSON buffer underflow";
		}

		// Checks run in order and the first failure becomes parseError: task type, version, earth
		// model, turnpoints, ESS after SSS, then time gates.
		if (parseError == null) {
			// Check for errors
			String s;
			if (taskType == null) {
				s = "Missing task type";
			} else if (!taskType.equals("CLASSIC")) {
				s = "Bad task type";
			} else if (version != 1) {
				s = "Bad version";
			} else if ((earthModel != null) && !earthModel.equals("WGS84") &&
					!earthModel.equals("FAI_SPHERE")) {
				s = "Bad earth model";
			} else if (route.waypoints.size() == 0) {
				s = "Missing turnpoints";
			} else {
				int startIndex = -1;
				int finishIndex = -1;
				int i;
				for (i = 0; i < route.waypoints.size(); ++i) {
					int type = route.waypoints.get(i).role;
					if (type == 2) {
						startIndex = i;
					}
					if (type == 3) {
						finishIndex = i;
					}
				}
				// Only the last SSS and the last ESS are compared; the ESS must come later in the
				// list.
				if ((startIndex >= 0) && (finishIndex >= 0) && (finishIndex <= startIndex)) {
					s = "ESS before SSS";
				} else if ((timeGates != null) && (timeGates.size() != 0)) {
					// Gate times are seconds of the day and are stored in minutes.
					route.startTime = timeGates.get(0) / 60;
					route.gateCount = timeGates.size();
					if (timeGates.size() >= 2) {
						// The gap between the first two gates wraps over midnight and is turned
						// into minutes: 43200 and 44100 give startTime 720, gateCount 2 and
						// gateInterval 15. 86100 and 300 give a gap of 600, so 10.
						route.gateInterval = (timeGates.get(1) - timeGates.get(0) + 86400) % 86400 / 60;
					}
					// The goal type is checked last; a bad value sets parseError, but the route
					// fields above are already filled, and the return skips the assignment at the
					// end.
					if ((goalType != null) && !goalType.equals("CYLINDER") && !goalType.equals("LINE")) {
						parseError = "Bad goal type";
					}
					return;
				} else {
					s = "Missing timegates";
				}
			}
			parseError = s;
		}
	}

    // Parsing function for flat waypoint file types

    private boolean isGeo(String[] text) {
        // Only the first line is checked for the header prefix.
        if (text[0].startsWith("$FormatGEO")) {
			return true;
		}
        return false;
    }

    private boolean isUtm(String[] text) {
        if (text[0].startsWith("$FormatUTM")) {
			return true;
		}
        return false;
    }

    private boolean isOziWaypoints(String[] text) {
        if (text[0].startsWith("OziExplorer Waypoint File")) {
			return true;
		}
        return false;
    }

    /**
     * Accepts the file at the first line with the SeeYou skeleton: a quoted name at the start, a
     * latitude ending in N or S in the fourth field, a longitude ending in E or W, an elevation
     * that is empty or ends in t or m, and a comma after the style. Numbers are not checked, so
     * parseSeeYou may still reject lines.
     */
    private boolean isSeeYou(String[] text) {

		int i, ix, iy;
		String line, latStr, lonStr, altStr;
		int len;

        if (text.length == 0) {
            return false;
        }

        for (i = 0; i < text.length; ++i) {
            len = text[i].length();
            if (len == 0) {
                continue;
            }

            line = text[i];
            if (line.charAt(len - 1) == '\r') {
                if (len == 1) {
                    continue;
                }
                line = line.substring(0, len - 1);
            }

            line = line.trim();

            ix = line.indexOf('\"');
            if (ix != 0) {
                continue;
            }

            iy = line.indexOf('\"', ix + 1);
            if (iy < 0) {
                continue;
            }
            ++iy;

            ix = line.indexOf(',', iy);
            if (ix < 0) {
                continue;
            }
            ++ix;

            iy = line.indexOf(',', ix);
            if (iy < 0) {
                continue;
            }
            ++iy;

            ix = line.indexOf(',', iy);
            if (ix < 0) {
                continue;
            }
            ++ix;

            iy = line.indexOf(',', ix);
            if (iy < 0) {
                continue;
            }
            latStr = line.substring(ix, iy).trim();
            if (latStr.length() == 0) {
                continue;
            }

            switch (latStr.charAt(latStr.length() - 1)) {
                case 'N':
                case 'n':
                case 'S':
                case 's':
                    break;

                default:
                    continue;
            }
            ++iy;

            ix = line.indexOf(',', iy);
            if (ix < 0) {
                continue;
            }
            lonStr = line.substring(iy, ix).trim();
            if (lonStr.length() == 0) {
                continue;
            }

            switch (lonStr.charAt(lonStr.length() - 1)) {
                case 'E':
                case 'e':
                case 'W':
                case 'w':
                    break;

                default:
                    continue;
            }
            ++ix;

            iy = line.indexOf(',', ix);
            if (iy < 0) {
                continue;
            }
            altStr = line.substring(ix, iy).trim();
            if (altStr.length() != 0) {
                switch (altStr.charAt(altStr.length() - 1)) {
                    case 'T':
                    case 't':
                    case 'M':
                    case 'm':
                        break;

                    default:
                        continue;
                }
            }
            ++iy;

            if (line.indexOf(',', iy) < 0) {
                continue;
            }

            return true;
        }
        return false;
    }

    /**
     * Needs a G WGS 84 line, then the next counted line W and the one after it w; lines before the
     * G line, and lines between G and W that do not start with W, are passed over, while anything
     * but w after the W line rejects the file.
     */
    private boolean isCompeGps(String[] text) {
        int state = 0;
        String[] items;

        if (text.length < 3) {
            return false;
        }

		for (String s : text) {
			int len = s.length();
			if (len == 0) {
				continue;
			}

			if (s.charAt(len - 1) == '\r') {
				if (len == 1) {
					continue;
				}
				s = s.substring(0, len - 1);
			}

			items = s.trim().split(" +");

			if (state == 0) {
				if ((items[0].compareTo("G") == 0) && (items.length >= 3)) {
					if ((items[1].compareTo("WGS") == 0) && (items[2].compareTo("84") == 0)) {
						state = 1;
						continue;
					}
				}
			} else if (state == 1) {
				if (items[0].compareTo("W") == 0) {
					state = 2;
					continue;
				}
			} else {
				if (items[0].compareTo("w") == 0) {
					return true;
				}
				break;
			}
		}
        return false;
    }

    // Number parsing function

    private int parseUnsignedInt(int lineno, String text) throws LineParseException {
        // Digits only, no sign; an empty text gives 0, and overflow is not checked, so large
        // values wrap around in int.
        int n = 0;

        for (int i = 0; i < text.length(); ++i) {
			int d = text.charAt(i);
			if ((d < '0') || (d > '9')) {
				throw new LineParseException("Format error", lineno);
			}
			d -= 48;
			n = 10 * n + d;
		}
        return n;
    }

    /**
     * An optional + or - comes before the digits: -12 gives -12 and a lone - gives 0. An empty
     * text throws StringIndexOutOfBoundsException from charAt, not LineParseException.
     */
    private int parseSignedInt(int lineno, String text) throws LineParseException {

        int n = 0;
        int p = 0;

        char c = text.charAt(0);
        if (c == '+') {
            if (text.length() > 1) {
                for (p = 1; p < text.length(); ++p) {
                    int d = text.charAt(p);
					if ((d < '0') || (d > '9')) {
						throw new LineParseException("Format error", lineno);
					}
					d -= 48;
					n = 10 * n + d;
				}
			}
        } else if (text.charAt(0) == '-') {
			if (text.length() > 1) {
				for (p = 1; p < text.length(); ++p) {
					int d = text.charAt(p);
					if ((d < '0') || (d > '9')) {
						throw new LineParseException("Format error", lineno);
					}
					d -= 48;
					n = 10 * n + d;
				}
			}
			n = -n;
		} else {
			for (p = 0; p < text.length(); ++p) {
				int d = text.charAt(p);
				if ((d < '0') || (d > '9')) {
					throw new LineParseException("Format error", lineno);
				}
				d -= 48;
				n = 10 * n + d;
			}
		}
        return n;
    }

    /**
     * Digits only, accumulated in a double: 0045 gives 45.0 and an empty text 0.
     */
    private double parseDigitsAsDouble(int lineno, String text) throws LineParseException {
        double n = 0;

        for (int i = 0; i < text.length(); ++i) {
			int d = text.charAt(i);
			if ((d < '0') || (d > '9')) {
				throw new LineParseException("Format error", lineno);
			}
			d -= 48;
			n = 10 * n + d;
		}
        return n;
    }

    /**
     * Digits with at most one dot: 12.375 gives 12 + 0.3 + 0.07 + 0.005. A second dot or a sign is
     * an error; an empty text or a lone dot gives 0.
     */
    private double parseUnsignedDouble(int lineno, String text) throws LineParseException {

        double a = 0;
        double v = 0;
        double f = 0.1;

        for (int i = 0; i < text.length(); ++i) {
            int c = text.charAt(i);
            if (c == '.') {
                for (++i; i < text.length(); ++i) {
                    int d = text.charAt(i);
                    if ((d < '0') || (d > '9')) {
                        throw new LineParseException("Format error", lineno);
                    }
                    d -= 48;
                    v += d * f;
                    f *= 0.1;
                }
                a += v;
                break;
            } else if ((c < '0') || (c > '9')) {
				throw new LineParseException("Format error", lineno);
			}
			c -= 48;
			a = 10 * a + c;
		}

        return a;
    }

    /**
     * Only a leading minus is taken as a sign; a plus or an exponent is an error, and -3.5 gives
     * -3.5.
     */
    private double parseSignedDouble(int lineno, String text) throws LineParseException {
        double a = 0;
        double v = 0;
        double f = 0.1;
        double sign = 1;
        int i = 0;

        if (text.charAt(0) == '-') {
            sign = -1;
            ++i;
        }

        while (i < text.length()) {
            int c = text.charAt(i);

            if (c == '.') {
                for (i = i + 1; i < text.length(); ++i) {
                    int d = text.charAt(i);
                    if ((d < '0') || (d > '9')) {
                        throw new LineParseException("Format error", lineno);
                    }
                    d -= 48;
                    v += d * f;
                    f *= 0.1;
                }
                a += v;
                break;
            } else if ((c < '0') || (c > '9')) {
				throw new LineParseException("Format error", lineno);
			}
			c -= 48;
			a = 10 * a + c;
			++i;
        }

        a *= sign;

        return a;
    }

    // Geographical coordinate parsing function

    private double parseCoordinate(int lineno, String text,
                                   boolean isLon) throws LineParseException {
        // A dot is required. For 46.5123N the hemisphere letter follows the fraction; for a text
        // with one extra character before it, such as a degree sign, that character is skipped. A
        // text ending in fraction digits, or with no dot, is an error.
        double a, v;
        double f;
        int i, c;

		a = 0;
		v = 0;
		for (i = 0; i < text.length(); ++i) {
			c = text.charAt(i);
			if (c == '.') {
				f = 0.1;
				for (++i; i < text.length(); ++i) {
					c = text.charAt(i);
					if ((c < '0') || (c > '9')) {
						a += v;
						break;
					}
					c -= 48;
					v += c * f;
					f *= 0.1;
				}
				if (i == text.length()) {
					throw new LineParseException("Format error (9)", lineno);
				}
			} else {
				if ((c < '0') || (c > '9')) {
					throw new LineParseException("Format error (10)", lineno);
				}
				c -= 48;
				a = 10 * a + c;
				continue;
			}

			// Exactly one or two characters may follow the fraction; with two, the first is
			// skipped and the second is the hemisphere letter.
			if (text.length() - i == 1) {
				c = text.charAt(i++);
			} else if (text.length() - i == 2) {
				c = text.charAt(++i);
			} else {
				throw new LineParseException("Format error (6)", lineno);
			}

			if (!isLon) {
				if ((c == 'N') || (c == 'n')) {
					return a;
				}
				if ((c == 'S') || (c == 's')) {
					return -a;
				}
				throw new LineParseException("Format error (7)", lineno);
			} else {
				if ((c == 'E') || (c == 'e')) {
					return a;
				}
				if ((c == 'W') || (c == 'w')) {
					return -a;
				}
				throw new LineParseException("Format error (8)", lineno);
			}
		}
        throw new LineParseException("Format error (11)", lineno);
    }

    /**
     * Reads DDMM.mmm with a trailing hemisphere letter: 4630.500N gives 46 + 30/60 + 0.5/60 =
     * 46.50833, and 01230.000E gives 12.5. Minutes of 60 or more, a missing dot or a bad letter
     * leave valid false.
     */
    private ParsedCoordinate parseLatLon(String text, boolean isLongitude) {
        ParsedCoordinate parsed = new ParsedCoordinate();
        parsed.valid = false;
        double a, v;

        int ix = text.indexOf('.');
        if (ix < 0) {
            return parsed;
        }

        int deg = 0;
        if (ix > 0) {
            for (int i = 0; i < ix; ++i) {
                int c = text.charAt(i);
                if ((c < '0') || (c > '9')) {
                    return parsed;
                }
                c -= '0';
                deg = 10 * deg + c;
            }
        }

        int m = deg % 100;
        if (m >= 60) {
            return parsed;
        }

        // Integer division splits the digits before the dot into degrees and whole minutes: 4630
        // gives 46 and 30.
        a = deg / 100 + (double) m / 60;

        if ((text.length() - ix) < 2) {
            return parsed;
        }

        v = 0;
        double f = 0.1;
        // The last character is the hemisphere letter, so the fraction digits end one character
        // early.
        for (int i = ix + 1; i < text.length() - 1; ++i) {
            int c = text.charAt(i);
            if ((c < '0') || (c > '9')) {
                return parsed;
            }

            c -= '0';
            v += c * f;
            f *= 0.1;
        }

        a += v / 60;

        int c = text.charAt(text.length() - 1);
        if (!isLongitude) {
            if ((c == 'S') || (c == 's')) {
                a = -a;
            } else if ((c != 'N') && (c != 'n')) {
				return parsed;
			}
        } else {
			if ((c == 'W') || (c == 'w')) {
				a = -a;
			} else if ((c != 'E') && (c != 'e')) {
				return parsed;
			}
		}

        parsed.value = a;
        parsed.valid = true;
        return parsed;
	}

    /**
     * items[0] is the message kind key and items[1] the text; messages are dropped while no
     * activity is attached.
     */
    @Override
    protected void onProgressUpdate(String... items) {
        String kind = items[0];
        String msg = items[1];

        if (gpsDump != null) {
            gpsDump.dispatchMessage(taskId, kind, msg);
        }
    }

    @Override
    protected void onPreExecute() {
        // Expects an activity to be attached before execution starts.
        gpsDump.onNoOp();
    }

    // Inherited functions

    @Override
    protected Integer doInBackground(Integer... params) {

		String displayName;
		long fileSize;
		ContentResolver resolver = context.getContentResolver();
		// The provider is queried for the display name, which is used as the file name and for
		// route names.
		Cursor cursor = resolver.query(fileUri, null, null, null, null);
		if (cursor == null) {
			publishProgress(statusKey, "File cursor error");
			return -1;
		}

		// Get the display name
		int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		cursor.moveToFirst();
		displayName = cursor.getString(nameIndex);
        cursor.close();

		publishProgress(infoKey, displayName);

		try {
			// The descriptor is opened only to learn the size and is closed before the content is
			// read through a stream.
			ParcelFileDescriptor descriptor = resolver.openFileDescriptor(fileUri, "r");
			if (descriptor == null) {
				publishProgress(statusKey, "File read: Descriptor error");
				return -1;
			}
			fileSize = descriptor.getStatSize();
			descriptor.close();

			if (fileSize == 0) {
				publishProgress(statusKey, "File is empty");
				return -1;
			}

			// The buffer is sized from the reported size, cast to int.
			fileData = new byte[(int) fileSize];

			InputStream stream;
			stream = resolver.openInputStream(fileUri);
			if (stream == null) {
				publishProgress(statusKey, "File stream error");
				return -1;
			}

			int i;
			try {
				// A single read call must fill the whole buffer; any shorter count is reported as
				// File read error.
				i = stream.read(fileData);
			} finally {
				stream.close();
			}
			if (i != fileSize) {
				publishProgress(statusKey, "File read error");
				return -1;
			}
		} catch (FileNotFoundException e) {
			publishProgress(statusKey, "File read: File does not exist");
			return -1;
		} catch (IOException e) {
			publishProgress(statusKey, "File read error: " + e.getLocalizedMessage());
			return -1;
		}

		// Types 3 and up also branch on fileFormat; a type outside 0 to 3 reads the file but
		// parses nothing.
		if (fileType == 0) {
			processTrack(displayName);
		} else if (fileType == 1) {
			parseFlatWaypointFile(displayName);
		} else if (fileType == 2) {
			parseAirspaceFile(displayName);
		} else if (fileType == 3) {
			if (fileFormat == 0) {
				parseCompetitionFile();
			} else if (fileFormat == 1) {
				parseWaypointFile(displayName);
			} else {
				parseJsonTask(displayName);
			}
		}

        // Returns 0 even when parsing failed; the error travels in parseError and status messages,
        // while -1 is kept for failures in reading the file.
        return 0;
	}

    @Override
    protected void onPostExecute(Integer result) {
        // finished lets attachActivity deliver the result to an activity attached after this
        // point.
        finished = true;
        if (gpsDump != null) {
            if (result == 0) {
                // The result is delivered only for result 0 when the task was not cancelled; every
                // other case clears the task in the activity.
                if ((fileType == 0) && !cancelled) {
                    gpsDump.showTrackLog(trackLog, parseError);
                } else if ((fileType == 1) && !cancelled) {
                    gpsDump.showRouteOrWaypoint(transferState, parseError, false);
                } else if ((fileType == 2) && !cancelled) {
                    gpsDump.showAirspaceList(airspaces, parseError);
                } else if ((fileType == 3) && !cancelled) {
                    gpsDump.showRouteDataWithMessage(route, parseError);
                } else if ((fileType == 4) && !cancelled) {
                    // For type 4 the raw file bytes are passed on as they are.
                    gpsDump.showAirspaceData(fileData, fileType);
                } else {
                    gpsDump.onClearTask();
                }
            } else {
                gpsDump.onClearTask();
            }
        }

        // Both steps run whether or not an activity is attached.
        finishTask();
        releaseResources();
    }

    @Override
    protected void onCancelled() {
        // Both flags are set so that a later attachActivity clears the task instead of delivering
        // a result.
        finished = true;
        cancelled = true;
        if (gpsDump != null) {
            gpsDump.onCancelTask();
        }

        finishTask();
        releaseResources();
    }

    @Override
    public void attachActivity(Activity myActivity) {

		// The activity must be a GpsDump, or the cast throws ClassCastException.
		this.gpsDump = (GpsDump) myActivity;

		// When the task has already finished, the stored result is delivered again without the
		// parse error message (routes through showRouteData), and the task is then finished and
		// released.
		if (finished) {
			if (gpsDump != null) {
				if ((fileType == 0) && !cancelled) {
					gpsDump.showTrackLog(trackLog, null);
				} else if ((fileType == 1) && !cancelled) {
					gpsDump.showRouteOrWaypoint(transferState, null, false);
				} else if ((fileType == 2) && !cancelled) {
					gpsDump.showAirspaceList(airspaces, null);
				} else if ((fileType == 3) && !cancelled) {
					gpsDump.showRouteData(route);
				} else {
					gpsDump.onClearTask();
				}

				finishTask();
				releaseResources();
			}
		}
	}
}
