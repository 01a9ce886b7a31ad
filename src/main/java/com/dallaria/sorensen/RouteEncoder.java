/*
 * Converts airspace descriptions between OpenAir text, in-memory Airspace objects, GPX tracks and
 * a compact binary layout, with a text dump for checking that layout. parseOpenAir turns text into
 * an AirspaceGroup whose airspaces hold Summary elements: type 0 point, 1 arc by radius and
 * angles, 2 arc by end points, 3 circle. The writers and encodeBinary read those elements back.
 * All angles are kept in radians, with the north/south angle in the field named longitude and the
 * east/west angle in the field named latitude, and every helper follows that pairing. Arcs and
 * circles become point lists through buildOutline and getBoundaryPoints, which use spherical
 * helpers on an Earth radius of 6371 km.
 */
package com.dallaria.sorensen;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds only static members, so it keeps no state between calls; each method works on its
 * arguments and the two label tables.
 */
class RouteEncoder {

    /**
     * Indexed by the class number that classCodeToInt produces and encodeBinary writes, so the
     * order must match those numbers: code "TMA" maps to 14, and index 14 reads "TMA (14)".
     * decodeBinary clamps any larger number to the last entry.
     */
    static final CharSequence[] AIRSPACE_CLASS_LABELS = new CharSequence[]{
            "VOID (0)",
            "RESTRICTED (1)",
            "DANGER (2)",
            "PROHIBITED (3)",
            "CTR (4)",
            "CLASS A (5)",
            "CLASS B (6)",
            "CLASS C (7)",
            "CLASS D (8)",
            "CLASS GP (9)",
            "CLASS W (10)",
            "CLASS E (11)",
            "CLASS F (12)",
            "CLASS G (13)",
            "TMA (14)",
            "CLASS unknown (15)",
            "CLASS O (16)",
            "CLASS Z (17)"
    };
    /**
     * Indexed by the reference value parseAltitudeLimit stores in floorRef/ceilingRef: 1 for
     * MSL/AMSL/ALT/UNL, 2 for ground and AGL words, 3 for FL/STD, and 0 when no reference word
     * appeared.
     */
    static final CharSequence[] ALTITUDE_REF_LABELS = new CharSequence[]{
            "VOID (0)",
            "MSL (1)",
            "AGL (2)",
            "FL (3)"
    };

    /**
     * Converts dHeight (meters) to standard-atmosphere pressure in pascals and back through
     * pressureToAltitude, so the result stays close to the input: 0 m gives about 101325 Pa and
     * then about 0 m. The FL branches of parseAltitudeLimit pass flight level × 100 × 0.3048, e.g.
     * FL 95 → 2895.6 m.
     */
    private static double toPressureAltitude(double dHeight) {
        // Capping at 44330 keeps the base 44330.8 − dHeight positive; a negative base raised to
        // the fractional power 1/0.190263 would give NaN.
        if (dHeight > 44330.0) {
            dHeight = 44330.0;
        }
        double pressure = Math.pow((44330.8 - dHeight) / 4946.54, 1.0 / 0.190263);
        return pressureToAltitude(pressure);
    }

    /**
     * Expects pressure in pascals. Dividing by 100 gives hectopascals to compare with the 1013.25
     * hPa sea-level value, and the difference of the 0.190263 powers divided by 8.417286E-5 yields
     * meters.
     */
    private static double pressureToAltitude(double pressure) {
        return (Math.pow(1013.25, 0.190263) - Math.pow(pressure / 100.0, 0.190263)) / 8.417286E-5;
    }

    /**
     * Reads OpenAir lines one at a time, keeping one airspace open from its AC line until the next
     * AC line or the end. It acts only on AN, AL, AH, V, DA, DB, DC, DP and DY; other commands are
     * ignored. An airspace is kept only if it gathered at least one drawing element and hit no
     * error. Only the first error message is stored, in result.name, together with the airspace
     * name and the 1-based line number.
     */
    static AirspaceGroup parseOpenAir(String text) {
        AirspaceGroup result = new AirspaceGroup();
        String[] strLines = text.split("\n");
        // Input with fewer than two lines is rejected by storing a message in the group name and
        // returning before any airspace is added.
        if (strLines.length < 2) {
            result.name = "Too few lines (2)";
            return result;
        }
        // State carried across lines: the open airspace, whether it is being discarded after an
        // error, whether a V X= centre has been read, that centre, and the arc direction (0 for
        // '+', 1 for '-') used by the next DA, DB or DC.
        Airspace currentAirspace = null;
        boolean skipAirspace = false;
        boolean validCoord = false;
        double deferredCentreLat = 0.0;
        double deferredCentreLon = 0.0;
        int arcMode = 0;
        for (int i = 0; i < strLines.length; i++) {
            if (strLines[i].length() == 0) {
                continue;
            }
            String trimLine = strLines[i].trim();
            if (trimLine.length() == 0) {
                continue;
            }
            // indexOf(13) finds a carriage return. Text from that point on is dropped, and a line
            // that starts with one is skipped.
            int index = trimLine.indexOf(13);
            if (index == 0) {
                continue;
            }
            if (index > 0) {
                trimLine = trimLine.substring(0, index);
            }
            // everything after '*' is a comment
            int index2 = trimLine.indexOf(42);
            if (index2 == 0) {
                continue;
            }
            if (index2 > 0) {
                trimLine = trimLine.substring(0, index2);
            }
            // Matching is done on an upper-cased copy, so command words and their arguments,
            // including names and class text, are stored in upper case.
            String upperLine = trimLine.toUpperCase();
            // the argument starts after the first run of spaces
            int argStart = 0;
            while (argStart < upperLine.length() && upperLine.charAt(argStart) != ' ') {
                argStart++;
            }
            while (argStart < upperLine.length() && upperLine.charAt(argStart) == ' ') {
                argStart++;
            }
            // A command with no argument leaves argStart at −1, so command2 becomes empty; the
            // handlers test for that to report a "No ... text" error.
            if (argStart >= upperLine.length()) {
                argStart = -1;
            }
            String command2 = argStart > 0 ? upperLine.substring(argStart) : "";
            // The trailing space is part of the match, so a bare "AC" line with nothing after it
            // never opens an airspace.
            boolean acCheck = upperLine.startsWith("AC ");
            // Lines before the first AC line are ignored; the first AC opens an airspace whose
            // class is the argument text.
            if (currentAirspace == null) {
                if (!acCheck) {
                    continue;
                }
                currentAirspace = new Airspace();
                currentAirspace.airspaceClass = command2;
                skipAirspace = false;
                validCoord = false;
                arcMode = 0;
                continue;
            }
            if (acCheck) {
                // A new AC line closes the previous airspace. It is added only if it was not
                // discarded and has at least one element. Then all per-airspace state, including
                // the centre flag and arc direction, is reset.
                if (!skipAirspace && currentAirspace.elements.size() != 0) {
                    result.airspaces.add(currentAirspace);
                }
                currentAirspace = new Airspace();
                currentAirspace.airspaceClass = command2;
                skipAirspace = false;
                validCoord = false;
                arcMode = 0;
                continue;
            }
            // After an error, the rest of this airspace's lines are ignored until the next AC
            // line.
            if (skipAirspace) {
                continue;
            }
            if (upperLine.startsWith("AN ")) {
                if (command2.length() != 0) {
                    currentAirspace.name = command2;
                    continue;
                }
                // Errors are written to result.name only while it is still empty, so the first
                // problem in the text is the one reported. Every error branch below follows the
                // same pattern and then discards the airspace.
                if (result.name.length() == 0) {
                    result.name = String.format(Locale.US, "%s\r\nLine %d: No name", currentAirspace.name, i + 1);
                }
                skipAirspace = true;
            } else if (upperLine.startsWith("AL ")) {
                if (command2.length() != 0) {
                    // parseAltitudeLimit returns false once it has stored the limit, so false
                    // moves on to the next line; the message branch runs only on a true result.
                    if (!parseAltitudeLimit(currentAirspace, command2, 0)) {
                        continue;
                    }
                    if (result.name.length() == 0) {
                        result.name = String.format(Locale.US, "%s\r\nLine %d: Bad floor text", currentAirspace.name, i + 1);
                    }
                } else if (result.name.length() == 0) {
                    result.name = String.format(Locale.US, "%s\r\nLine %d: No floor text", currentAirspace.name, i + 1);
                }
                skipAirspace = true;
            } else if (upperLine.startsWith("AH ")) {
                if (command2.length() != 0) {
                    if (!parseAltitudeLimit(currentAirspace, command2, 1)) {
                        continue;
                    }
                    if (result.name.length() == 0) {
                        result.name = String.format(Locale.US, "%s\r\nLine %d: Bad ceiling text", currentAirspace.name, i + 1);
                    }
                } else if (result.name.length() == 0) {
                    result.name = String.format(Locale.US, "%s\r\nLine %d: No ceiling text", currentAirspace.name, i + 1);
                }
                skipAirspace = true;
            } else if (upperLine.startsWith("V ")) {
                if (command2.length() == 0) {
                    if (result.name.length() == 0) {
                        result.name = String.format(Locale.US, "%s\r\nLine %d: No variable text", currentAirspace.name, i + 1);
                    }
                    skipAirspace = true;
                    continue;
                }
                // The result is '\0' for rejected text, 'X' for a centre, or '+'/'-' for a
                // direction. A 'T', 'W' or 'Z' result matches none of the branches below and is
                // ignored.
                char variableType = parseVariableCode(command2);
                if (variableType == '\0') {
                    if (result.name.length() == 0) {
                        result.name = String.format(Locale.US, "%s\r\nLine %d: Bad variable", currentAirspace.name, i + 1);
                    }
                    skipAirspace = true;
                } else if (variableType == 'X') {
                    // Mode 1 expects "X=" followed by one position. Its first value is the N/S
                    // angle and its second the E/W angle; both go into the deferred centre that
                    // later DA, DB and DC lines of this airspace use.
                    ParsedArc pa5 = parseLatLon(command2, 1);
                    if (pa5 != null) {
                        deferredCentreLon = pa5.primary;
                        deferredCentreLat = pa5.secondary;
                        validCoord = true;
                        continue;
                    }
                    if (result.name.length() == 0) {
                        result.name = String.format(Locale.US, "%s\r\nLine %d: Bad centre position", currentAirspace.name, i + 1);
                    }
                    skipAirspace = true;
                } else if (variableType == '+') {
                    // The direction stays in effect for later arcs until another V D= line, a DC
                    // line or a new airspace resets it.
                    arcMode = 0;
                } else if (variableType == '-') {
                    arcMode = 1;
                }
            } else if (upperLine.startsWith("DA ")) {
                if (command2.length() == 0) {
                    if (result.name.length() == 0) {
                        result.name = String.format(Locale.US, "%s\r\nLine %d: No DA text", currentAirspace.name, i + 1);
                    }
                    skipAirspace = true;
                } else if (!validCoord) {
                    if (result.name.length() == 0) {
                        result.name = String.format(Locale.US, "%s\r\nLine %d: Missing DA centre", currentAirspace.name, i + 1);
                    }
                    skipAirspace = true;
                } else {
                    // Mode 1 reads "radius, start, end": primary is the radius in meters, and
                    // secondary and tertiary are the angles in degrees, converted here to radians
                    // with π/180. Example: "2.5, 30, 120" gives a radius of 4630.4625 m and angles
                    // of 0.5236 and 2.0944.
                    ParsedArc pa = parseRadius(command2, 1);
                    if (pa == null) {
                        if (result.name.length() == 0) {
                            result.name = String.format(Locale.US, "%s\r\nLine %d: Bad DA position", currentAirspace.name, i + 1);
                        }
                        skipAirspace = true;
                    } else {
                        Summary s = new Summary();
                        s.radius = pa.primary;
                        s.center.latitude = deferredCentreLat;
                        s.center.longitude = deferredCentreLon;
                        s.startAngle = pa.secondary * 0.01745329251994;
                        s.endAngle = pa.tertiary * 0.01745329251994;
                        s.direction = arcMode;
                        // Type 1 marks an arc given by radius and start/end angles; buildOutline
                        // and the writers branch on this number.
                        s.type = 1;
                        currentAirspace.elements.add(s);
                    }
                }
            } else if (upperLine.startsWith("DB ")) {
                if (command2.length() == 0) {
                    if (result.name.length() == 0) {
                        result.name = String.format(Locale.US, "%s\r\nLine %d: No DB text", currentAirspace.name, i + 1);
                    }
                    skipAirspace = true;
                } else if (!validCoord) {
                    if (result.name.length() == 0) {
                        result.name = String.format(Locale.US, "%s\r\nLine %d: Missing DB centre", currentAirspace.name, i + 1);
                    }
                    skipAirspace = true;
                } else {
                    // Mode 2 reads two positions separated by a comma. primary/secondary are the
                    // start N/S and E/W angles, and tertiary/quaternary the end ones, all in
                    // radians.
                    ParsedArc pa2 = parseLatLon(command2, 2);
                    if (pa2 == null) {
                        if (result.name.length() == 0) {
                            result.name = String.format(Locale.US, "%s\r\nLine %d: Bad DB position", currentAirspace.name, i + 1);
                        }
                        skipAirspace = true;
                    } else {
                        Summary s2 = new Summary();
                        s2.center.longitude = deferredCentreLon;
                        s2.center.latitude = deferredCentreLat;
                        s2.start.longitude = pa2.primary;
                        s2.start.latitude = pa2.secondary;
                        s2.end.longitude = pa2.tertiary;
                        s2.end.latitude = pa2.quaternary;
                        s2.direction = arcMode;
                        // Type 2 is an arc defined by its end points; buildOutline derives its
                        // radius from the centre-to-end distance.
                        s2.type = 2;
                        currentAirspace.elements.add(s2);
                    }
                }
            } else if (upperLine.startsWith("DC ")) {
                if (command2.length() == 0) {
                    if (result.name.length() == 0) {
                        result.name = String.format(Locale.US, "%s\r\nLine %d: No DC text", currentAirspace.name, i + 1);
                    }
                    skipAirspace = true;
                } else if (!validCoord) {
                    if (result.name.length() == 0) {
                        result.name = String.format(Locale.US, "%s\r\nLine %d: Missing DC centre", currentAirspace.name, i + 1);
                    }
                    skipAirspace = true;
                } else {
                    // Mode 0 reads only a radius, ended by the end of the text or by '*'.
                    ParsedArc pa4 = parseRadius(command2, 0);
                    if (pa4 == null) {
                        if (result.name.length() == 0) {
                            result.name = String.format(Locale.US, "%s\r\nLine %d: Bad circle radius", currentAirspace.name, i + 1);
                        }
                        skipAirspace = true;
                    } else {
                        Summary s4 = new Summary();
                        s4.radius = pa4.primary;
                        s4.center.latitude = deferredCentreLat;
                        s4.center.longitude = deferredCentreLon;
                        s4.direction = arcMode;
                        s4.type = 3;
                        currentAirspace.elements.add(s4);
                        // The direction is reset after a circle, so an arc following a DC uses '+'
                        // unless a new V D= line says otherwise.
                        arcMode = 0;
                    }
                }
            } else if (upperLine.startsWith("DP ")) {
                if (command2.length() == 0) {
                    if (result.name.length() == 0) {
                        result.name = String.format(Locale.US, "%s\r\nLine %d: No DP text", currentAirspace.name, i + 1);
                    }
                    skipAirspace = true;
                } else {
                    // Mode 0 reads one position with no "X=" prefix; the point is stored in the
                    // center field of a type 0 element.
                    ParsedArc pa3 = parseLatLon(command2, 0);
                    if (pa3 == null) {
                        if (result.name.length() == 0) {
                            result.name = String.format(Locale.US, "%s\r\nLine %d: Bad DP position", currentAirspace.name, i + 1);
                        }
                        skipAirspace = true;
                    } else {
                        Summary s3 = new Summary();
                        s3.center.longitude = pa3.primary;
                        s3.center.latitude = pa3.secondary;
                        s3.type = 0;
                        currentAirspace.elements.add(s3);
                    }
                }
            } else if (upperLine.startsWith("DY ")) {
                // A DY line causes its airspace to be discarded, and no error message is recorded.
                skipAirspace = true;
            }
        }
        // The last airspace has no following AC line, so the same keep rule is applied once more
        // after the loop.
        if (currentAirspace != null && !skipAirspace && currentAirspace.elements.size() != 0) {
            result.airspaces.add(currentAirspace);
        }
        return result;
    }

    /**
     * Character-driven state machine. States 0 and 1 read integer and fraction digits, 2 follows a
     * space after a number, 3 expects the 'm' of "km", 4 follows "km", 5 waits for the first digit
     * after a comma, and 6 ignores the rest after '*'. value counts finished fields. Mode 0
     * accepts one radius; mode 1 expects three comma-separated fields: radius, start angle, end
     * angle. Radii default to nautical miles at 1852.185 m each, or kilometres with a "km" suffix.
     */
    private static ParsedArc parseRadius(String str, int mode) {
        ParsedArc res = new ParsedArc();
        int state = 0;
        int value = 0;
        double dLength = 0.0;
        double mul = 0.0;
        for (int last = 0; last < str.length(); last++) {
            int ch = str.charAt(last);
            if (state == 3) {
                // "km" unit
                if (ch != 'm' && ch != 'M') {
                    return null;
                }
                // A "km" radius is stored in meters right away, e.g. "3km" gives 3000, so the
                // later ',' or '*' handling in state 4 does not convert it again.
                res.primary = 1000.0 * dLength;
                state = 4;
                continue;
            }
            if (state == 4) {
                if (ch == ',') {
                    // A comma is accepted only in mode 1, after the first or second field.
                    if (mode != 1 || value != 0 && value != 1) {
                        return null;
                    }
                    value++;
                    state = 5;
                    dLength = 0.0;
                    continue;
                }
                if (ch == '*') {
                    // '*' may end the radius in mode 0 or the third field in mode 1; anywhere else
                    // it fails.
                    if ((mode != 0 || value != 0) && (mode != 1 || value != 2)) {
                        return null;
                    }
                    value++;
                    state = 6;
                    continue;
                }
                if (ch != ' ') {
                    return null;
                }
                continue;
            }
            if (state == 5) {
                // Only a digit may start the next field; signs and a leading '.' are rejected.
                if (ch >= '0' && ch <= '9') {
                    dLength = dLength * 10.0 + (ch - '0');
                    state = 0;
                    continue;
                }
                if (ch != ' ') {
                    return null;
                }
                continue;
            }
            if (state != 0 && state != 1 && state != 2) {
                // after the terminating '*' the rest is ignored
                continue;
            }
            if (state == 0) {
                if (ch >= '0' && ch <= '9') {
                    dLength = dLength * 10.0 + (ch - '0');
                    continue;
                }
                if (ch == '.') {
                    state = 1;
                    mul = 0.1;
                    continue;
                }
            } else if (state == 1) {
                if (ch >= '0' && ch <= '9') {
                    dLength += (ch - '0') * mul;
                    mul *= 0.1;
                    continue;
                }
            }
            // A 'k' unit is accepted only on the radius, the first field.
            if (ch == 'k' || ch == 'K') {
                if (value != 0) {
                    return null;
                }
                state = 3;
                continue;
            }
            // A comma ends a field: the radius is converted from nautical miles and the start
            // angle is kept in degrees. For example, "2.5," stores 2.5 × 1852.185 = 4630.4625 m.
            if (ch == ',') {
                if (mode != 1 || value != 0 && value != 1) {
                    return null;
                }
                if (value != 0) {
                    res.secondary = dLength;
                } else {
                    res.primary = dLength * 1852.185;
                }
                value++;
                state = 5;
                dLength = 0.0;
                continue;
            }
            if (ch == '*') {
                if ((mode != 0 || value != 0) && (mode != 1 || value != 2)) {
                    return null;
                }
                if (value == 0) {
                    res.primary = dLength * 1852.185;
                } else {
                    res.tertiary = dLength;
                }
                value++;
                state = 6;
                continue;
            }
            // Any other non-space character fails. A space moves to state 2, where a digit is no
            // longer accepted, so "12 5" returns null while "12 ," is accepted.
            if (ch != ' ') {
                return null;
            }
            state = 2;
        }
        // Text that ends inside a number completes the radius (value 0) or the end angle (value
        // 2). Ending after only two fields, or right after a comma in state 5, returns null.
        if (state == 0 || state == 1 || state == 2) {
            if (value == 0) {
                res.primary = dLength * 1852.185;
            } else if (value == 2) {
                res.tertiary = dLength;
            } else {
                return null;
            }
        } else if (state == 5) {
            return null;
        }
        return res;
    }

    /**
     * Parses an altitude such as "1500FT", "300M" or "1.5M" and returns it rounded to the nearest
     * integer. "FT" multiplies by 0.3048 (1500FT → 457), while 'M' or no unit leaves the number
     * unscaled (1.5M → 2). After the unit, a space or '*' ends parsing and later text is ignored.
     * A first character that is not a digit, or any other unexpected character, returns 0, and so
     * does empty input.
     */
    static int parseAltitude(String str) {
        double iPart = 0.0d;
        double fract = 0.0d;
        int state = 0;
        double convFactor = 1.0d;
        double fractMul = 0.1d;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            switch (state) {
                case 0:
                    if (ch < '0' || ch > '9') {
                        return 0;
                    }
                    iPart = ch - '0';
                    state = 1;
                    break;
                case 1:
                    if (ch >= '0' && ch <= '9') {
                        iPart = iPart * 10.0d + (ch - '0');
                    } else if (ch == '.') {
                        state = 2;
                    } else if (ch == 'F' || ch == 'f') {
                        state = 3;
                    } else if (ch == 'M' || ch == 'm') {
                        state = 4;
                    } else {
                        return 0;
                    }
                    break;
                case 2:
                    if (ch >= '0' && ch <= '9') {
                        fract += (ch - '0') * fractMul;
                        fractMul *= 0.1d;
                    } else if (ch == 'F' || ch == 'f') {
                        state = 3;
                    } else if (ch == 'M' || ch == 'm') {
                        state = 4;
                    } else {
                        return 0;
                    }
                    break;
                // State 3 is reached after an 'F'. Both "FT" and a bare 'F' followed by a space or
                // '*' select feet.
                case 3:
                    if (ch == 'T' || ch == 't') {
                        state = 4;
                        convFactor = 0.3048d;
                        break;
                    }
                    if (ch != ' ' && ch != '*') {
                        return 0;
                    }
                    convFactor = 0.3048d;
                    state = 5;
                    break;
                case 4:
                    if (ch != ' ' && ch != '*') {
                        return 0;
                    }
                    state = 5;
                    break;
                default:
                    break;
            }
        }
        // Adding 0.5 before the int cast rounds to nearest for the non-negative values this parser
        // builds.
        return (int) ((iPart + fract) * convFactor + 0.5d);
    }

    /**
     * Parses one position (modes 0 and 1) or two comma-separated positions (mode 2), written as
     * DD:MM:SS[.s], DD:MM.m or DD.d, each followed by a hemisphere letter. Latitude degrees must
     * stay below 90, longitude degrees below 180, and minutes and seconds at most 60. Angles are
     * returned in radians, negative for S and W: primary/secondary for the first position and
     * tertiary/quaternary for the second. Returns null on any format error or when the text ends
     * before the last hemisphere letter.
     */
    private static ParsedArc parseLatLon(String str, int mode) {
        ParsedArc res = new ParsedArc();
        // mode 1 expects a leading "X=", the others start directly with the degrees
        int state = mode == 1 ? 0 : 3;
        double result = 0.0d;
        double dLat = 0.0d;
        double dMin = 0.0d;
        double dSec = 0.0d;
        double fract = 0.0d;
        double mul = 0.0d;
        // phase counts the hemisphere letters read so far (0 first N/S, 1 first E/W, 2 second N/S,
        // 3 second E/W). It selects the degree limit and which field of res receives the value.
        int phase = 0;
        for (int last = 0; last < str.length(); last++) {
            int ch = str.charAt(last);
            switch (state) {
                case 0:
                    if (ch == 'X') {
                        state = 1;
                        continue;
                    }
                    return null;
                case 1:
                    if (ch == '=') {
                        state = 2;
                        continue;
                    }
                    if (ch != ' ') {
                        return null;
                    }
                    continue;
                case 2:
                case 11:
                case 13:
                    if (ch >= '0' && ch <= '9') {
                        dLat = ch - '0';
                        state = 3;
                        continue;
                    }
                    if (ch != ' ') {
                        return null;
                    }
                    continue;
                case 3:
                    if (ch >= '0' && ch <= '9') {
                        dLat = dLat * 10.0d + (ch - '0');
                        // The limit is tested after every digit, so a latitude written "095" fails
                        // as soon as the value reaches 95.
                        if ((phase == 0 || phase == 2) && dLat >= 90.0d) {
                            return null;
                        }
                        if ((phase == 1 || phase == 3) && dLat >= 180.0d) {
                            return null;
                        }
                        continue;
                    }
                    // After the degrees only ':' or '.' may follow, so whole degrees written
                    // without minutes or a decimal point are rejected.
                    if (ch == ':') {
                        state = 4;
                        dMin = 0.0d;
                        continue;
                    }
                    if (ch == '.') {
                        state = 6;
                        mul = 0.1d;
                        fract = 0.0d;
                        continue;
                    }
                    return null;
                case 4:
                    if (ch >= '0' && ch <= '9') {
                        dMin = dMin * 10.0d + (ch - '0');
                        if (dMin > 60.0d) {
                            return null;
                        }
                        continue;
                    }
                    if (ch == ':') {
                        state = 5;
                        dSec = 0.0d;
                        continue;
                    }
                    if (ch == '.') {
                        state = 7;
                        mul = 0.1d;
                        fract = 0.0d;
                        continue;
                    }
                    return null;
                case 5:
                    if (ch >= '0' && ch <= '9') {
                        dSec = dSec * 10.0d + (ch - '0');
                        if (dSec > 60.0d) {
                            return null;
                        }
                        continue;
                    }
                    if (ch == '.') {
                        state = 8;
                        mul = 0.1d;
                        fract = 0.0d;
                        continue;
                    }
                    // Example: "52:30:00 N" gives 52 + 30/60 + 0/3600 = 52.5 degrees, which state
                    // 9 turns into 0.9163 radians.
                    result = dMin / 60.0d + dLat + dSec / 3600.0d;
                    // A space is consumed here. Any other character ends the number and, after
                    // last--, the loop increment brings the same index back so state 9 reads it.
                    if (ch != ' ') {
                        // read the hemisphere letter again in state 9
                        last--;
                    }
                    state = 9;
                    continue;
                case 6:
                    if (ch >= '0' && ch <= '9') {
                        fract += (ch - '0') * mul;
                        mul *= 0.1d;
                        continue;
                    }
                    // Decimal degrees: "52.5N" gives 52.5 here, and the 'N' is read again in state
                    // 9.
                    result = dLat + fract;
                    if (ch != ' ') {
                        last--;
                    }
                    state = 9;
                    continue;
                case 7:
                    if (ch >= '0' && ch <= '9') {
                        fract += (ch - '0') * mul;
                        mul *= 0.1d;
                        continue;
                    }
                    // Decimal minutes: "52:30.5N" gives 52 + 30.5/60 = 52.5083 degrees.
                    result = dLat + (dMin + fract) / 60.0d;
                    if (ch != ' ') {
                        last--;
                    }
                    state = 9;
                    continue;
                case 8:
                    if (ch >= '0' && ch <= '9') {
                        fract += (ch - '0') * mul;
                        mul *= 0.1d;
                        continue;
                    }
                    // Fractional seconds are added to the whole seconds before dividing, e.g.
                    // "52:30:15.5N" gives 52 + (15.5/60 + 30)/60 = 52.5043 degrees.
                    result = dLat + ((dSec + fract) / 60.0d + dMin) / 60.0d;
                    if (ch != ' ') {
                        last--;
                    }
                    state = 9;
                    continue;
                // Skips spaces before the letter, converts the degrees to radians with π/180, then
                // signs and stores the value according to phase. A letter from the wrong pair,
                // such as 'E' where N/S is expected, returns null.
                case 9:
                    if (ch == ' ') {
                        continue;
                    }
                    result *= 0.01745329251994d;
                    if (phase == 0) {
                        if (ch == 'N') {
                            res.primary = result;
                        } else if (ch == 'S') {
                            res.primary = -result;
                        } else {
                            return null;
                        }
                        // After a N/S letter exactly one space must follow (state 10). State 11
                        // then skips any further spaces and starts the E/W degrees at the first
                        // digit.
                        state = 10;
                        phase = 1;
                    } else if (phase == 1) {
                        if (ch == 'E') {
                            res.secondary = result;
                        } else if (ch == 'W') {
                            res.secondary = -result;
                        } else {
                            return null;
                        }
                        phase = 2;
                        // Mode 2 now needs a comma before the second position; the other modes go
                        // to state 14 to finish.
                        if (mode == 2) {
                            state = 12;
                        } else {
                            state = 14;
                        }
                    } else if (phase == 2) {
                        if (ch == 'N') {
                            res.tertiary = result;
                        } else if (ch == 'S') {
                            res.tertiary = -result;
                        } else {
                            return null;
                        }
                        state = 10;
                        phase = 3;
                    } else {
                        if (ch == 'E') {
                            res.quaternary = result;
                        } else if (ch == 'W') {
                            res.quaternary = -result;
                        } else {
                            return null;
                        }
                        state = 14;
                    }
                    continue;
                case 10:
                    if (ch != ' ') {
                        return null;
                    }
                    state = 11;
                    continue;
                case 12:
                    if (ch == ',') {
                        state = 13;
                        continue;
                    }
                    if (ch != ' ') {
                        return null;
                    }
                    continue;
                case 14:
                    // The final hemisphere letter must be followed by a space or '*', after which
                    // state 15 ignores the rest. Ending right after the letter also passes the
                    // check below.
                    if (ch != ' ' && ch != '*') {
                        return null;
                    }
                    state = 15;
                    continue;
                default:
                    continue;
            }
        }
        // A state below 14 means the last hemisphere letter was never read.
        if (state < 14) {
            return null;
        }
        return res;
    }

    /**
     * Reads the argument of a V line. 'X', 'T', 'W' or 'Z' followed by optional spaces and '='
     * returns that letter without reading further. 'D' must be followed by '=' and then '+' or
     * '-', and that sign is returned; "D = -" returns '-'. Everything else, including a missing
     * '=', gives '\0'. charAt(0) is read without a length check, and parseOpenAir calls this only
     * with non-empty text.
     */
    private static char parseVariableCode(String str) {
        char code = str.charAt(0);
        if (code != 'D' && code != 'T' && code != 'X' && code != 'W' && code != 'Z') {
            return '\0';
        }
        int state = 0;
        for (int last = 1; last < str.length(); last++) {
            char ch = str.charAt(last);
            if (state == 0) {
                if (ch == '=') {
                    if (code != 'D') {
                        return code;
                    }
                    state = 1;
                } else if (ch != ' ') {
                    return '\0';
                }
            } else if (state == 1) {
                if (ch != ' ') {
                    if (ch != '+' && ch != '-') {
                        return '\0';
                    }
                    code = ch;
                    state = 2;
                }
            } else if (state == 2) {
                // After the sign only a space or '*' may follow; state 3 then ignores the rest.
                if (ch != ' ' && ch != '*') {
                    return '\0';
                }
                state = 3;
            }
        }
        if (state >= 2) {
            return code;
        }
        return '\0';
    }

    /**
     * Writes one GPX track per airspace from getBoundaryPoints. Each point carries the ceiling as
     * its elevation and the floor in a gpxx:Depth extension. Tracks are built first into result
     * because the metadata bounds that come before them in the document need every point. The
     * header is then assembled in sb, and the tracks are appended.
     */
    static String toGpx(ArrayList<Airspace> airspaceList, String swVersion) {
        StringBuilder result = new StringBuilder();
        // Bounds start at the opposite extremes in radians, so an empty list prints maxlat −180
        // and minlat 180. minA/maxA track the field named longitude, which holds the N/S angle,
        // and maxL/minL track the field named latitude.
        double minA = Math.PI;
        double maxA = -Math.PI;
        double maxL = -Math.PI;
        double minL = Math.PI;
        for (int i = 0; i < airspaceList.size(); i++) {
            Airspace a = airspaceList.get(i);
            ArrayList<GeoPoint> boundaryPoints = getBoundaryPoints(a);
            result.append("\r\n");
            result.append("  <trk>\r\n");
            result.append("    <name>");
            // The name is HTML-encoded so characters such as '&' or '<' cannot break the XML.
            result.append(TextUtils.htmlEncode(a.name));
            result.append("</name>\r\n");
            result.append("    <extensions>\r\n");
            result.append("      <gpxx:TrackExtension xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\">\r\n");
            result.append("        <gpxx:DisplayColor>Transparent</gpxx:DisplayColor>\r\n");
            result.append("      </gpxx:TrackExtension>\r\n");
            result.append("    </extensions>\r\n");
            result.append("\r\n");
            result.append("    <trkseg>\r\n");
            for (int k = 0; k < boundaryPoints.size(); k++) {
                double aLon = boundaryPoints.get(k).longitude;
                double aLat = boundaryPoints.get(k).latitude;
                if (aLon > maxA) {
                    maxA = aLon;
                }
                if (aLon < minA) {
                    minA = aLon;
                }
                if (aLat > maxL) {
                    maxL = aLat;
                }
                if (aLat < minL) {
                    minL = aLat;
                }
                // Radians are converted with 180/π. The field named longitude is written as lat
                // because it holds the N/S value, e.g. 0.916298 rad → about 52.5.
                result.append(String.format(Locale.US, "      <trkpt lat=\"%.6f\" lon=\"%.6f\">\r\n", aLon * 57.29577951308d, aLat * 57.29577951308d));
                result.append(String.format(Locale.US, "        <ele>%d</ele>\r\n", a.ceilingAltitude));
                result.append("        <extensions>\r\n");
                result.append("          <gpxx:TrackPointExtension xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\">\r\n");
                result.append(String.format(Locale.US, "            <gpxx:Depth>%d</gpxx:Depth>\r\n", a.floorAltitude));
                result.append("          </gpxx:TrackPointExtension>\r\n");
                result.append("        </extensions>\r\n");
                result.append("      </trkpt>\r\n");
            }
            result.append("    </trkseg>\r\n");
            result.append("  </trk>\r\n");
        }
        result.append("\r\n</gpx>\r\n");
        Calendar timeDate2 = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
        timeDate2.clear();
        timeDate2.setTimeInMillis(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        sb.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"\r\n");
        sb.append(String.format("     creator=\"GpsDumpAndroid %s\"\r\n", swVersion));
        sb.append("     version=\"1.1\"\r\n");
        sb.append("     xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n");
        sb.append("     xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\r\n\r\n");
        sb.append("  <metadata>\r\n");
        sb.append("    <link href=\"http://www.gpsdump.no\">\r\n");
        sb.append("      <text>GPS dump for www.flightlog.org</text>\r\n");
        sb.append("    </link>\r\n");
        // The time stamp is the current UTC time (Calendar.MONTH is 0-based, hence +1).
        sb.append(String.format(Locale.US, "    <time>%d-%02d-%02dT%02d:%02d:%02dZ</time>\r\n", timeDate2.get(Calendar.YEAR),
                timeDate2.get(Calendar.MONTH) + 1, timeDate2.get(Calendar.DAY_OF_MONTH), timeDate2.get(Calendar.HOUR_OF_DAY),
                timeDate2.get(Calendar.MINUTE), timeDate2.get(Calendar.SECOND)));
        // The bounds use the extremes gathered while writing the tracks: maxA/minA become the lat
        // attributes and maxL/minL the lon attributes, matching how each trkpt was written.
        sb.append(String.format(Locale.US, "    <bounds maxlat=\"%.6f\" maxlon=\"%.6f\" minlat=\"%.6f\" minlon=\"%.6f\"/>\r\n", maxA * 57.29577951308d, maxL * 57.29577951308d, minA * 57.29577951308d, minL * 57.29577951308d));
        sb.append("  </metadata>\r\n");
        sb.append(result);
        return sb.toString();
    }

    /**
     * Writes the airspaces back as OpenAir text. The AL/AH lines reuse the stored limit text. Each
     * arc repeats its V D= and V X= lines, so it does not depend on state left by earlier
     * elements. Radii go from meters to nautical miles with 0.00053990287, the inverse of the
     * 1852.185 factor used when reading, so 4630.4625 m prints as 2.5000; angles go back to
     * degrees.
     */
    static String toOpenAir(ArrayList<Airspace> airspaceList) {
        StringBuilder result = new StringBuilder();
        for (int j = 0; j < airspaceList.size(); j++) {
            Airspace a = airspaceList.get(j);
            result.append("AC ");
            result.append(a.airspaceClass);
            result.append("\r\n");
            result.append("AN ");
            result.append(a.name);
            result.append("\r\n");
            result.append("AL ");
            result.append(a.floorText);
            result.append("\r\n");
            result.append("AH ");
            result.append(a.ceilingText);
            result.append("\r\n");
            for (int k = 0; k < a.elements.size(); k++) {
                Summary s = a.elements.get(k);
                if (s.type == 0) {
                    result.append("DP ");
                    result.append(formatPosition(s.center));
                    result.append("\r\n");
                } else if (s.type == 2) {
                    result.append(String.format("V D=%c\r\n", s.direction == 0 ? '+' : '-'));
                    result.append("V X=");
                    result.append(formatPosition(s.center));
                    result.append("\r\n");
                    result.append("DB ");
                    result.append(formatPosition(s.start));
                    result.append(", ");
                    result.append(formatPosition(s.end));
                    result.append("\r\n");
                } else if (s.type == 1) {
                    result.append(String.format("V D=%c\r\n", s.direction == 0 ? '+' : '-'));
                    result.append("V X=");
                    result.append(formatPosition(s.center));
                    result.append("\r\n");
                    result.append(String.format(Locale.US, "DA %.4f, %.3f, %.3f\r\n", s.radius * 0.00053990287d, s.startAngle * 57.29577951308d, s.endAngle * 57.29577951308d));
                } else if (s.type == 3) {
                    result.append("V X=");
                    result.append(formatPosition(s.center));
                    result.append("\r\n");
                    result.append(String.format(Locale.US, "DC %.4f\r\n", s.radius * 0.00053990287d));
                }
            }
        }
        return result.toString();
    }

    /**
     * Writes the same header lines as toOpenAir, but every element is replaced by the DP points
     * from getBoundaryPoints, so arcs and circles come out as a plain polygon.
     */
    static String toOpenAirPoints(ArrayList<Airspace> airspaceList) {
        StringBuilder result = new StringBuilder();
        for (int j = 0; j < airspaceList.size(); j++) {
            Airspace a = airspaceList.get(j);
            result.append("AC ");
            result.append(a.airspaceClass);
            result.append("\r\n");
            result.append("AN ");
            result.append(a.name);
            result.append("\r\n");
            result.append("AL ");
            result.append(a.floorText);
            result.append("\r\n");
            result.append("AH ");
            result.append(a.ceilingText);
            result.append("\r\n");
            ArrayList<GeoPoint> points = getBoundaryPoints(a);
            for (int k = 0; k < points.size(); k++) {
                result.append("DP ");
                result.append(formatPosition(points.get(k)));
                result.append("\r\n");
            }
        }
        return result.toString();
    }

    /**
     * Formats a single airspace exactly as one entry of toOpenAir, with the same per-element rules
     * and unit conversions.
     */
    static String formatAirspace(Airspace a) {
        StringBuilder result = new StringBuilder();
        result.append("AC ");
        result.append(a.airspaceClass);
        result.append("\r\n");
        result.append("AN ");
        result.append(a.name);
        result.append("\r\n");
        result.append("AL ");
        result.append(a.floorText);
        result.append("\r\n");
        result.append("AH ");
        result.append(a.ceilingText);
        result.append("\r\n");
        for (int j = 0; j < a.elements.size(); j++) {
            Summary s = a.elements.get(j);
            if (s.type == 0) {
                result.append("DP ");
                result.append(formatPosition(s.center));
                result.append("\r\n");
            } else if (s.type == 2) {
                result.append(String.format("V D=%c\r\n", s.direction == 0 ? '+' : '-'));
                result.append("V X=");
                result.append(formatPosition(s.center));
                result.append("\r\n");
                result.append("DB ");
                result.append(formatPosition(s.start));
                result.append(", ");
                result.append(formatPosition(s.end));
                result.append("\r\n");
            } else if (s.type == 1) {
                result.append(String.format("V D=%c\r\n", s.direction == 0 ? '+' : '-'));
                result.append("V X=");
                result.append(formatPosition(s.center));
                result.append("\r\n");
                result.append(String.format(Locale.US, "DA %.4f, %.3f, %.3f\r\n", s.radius * 0.00053990287d, s.startAngle * 57.29577951308d, s.endAngle * 57.29577951308d));
            } else if (s.type == 3) {
                result.append("V X=");
                result.append(formatPosition(s.center));
                result.append("\r\n");
                result.append(String.format(Locale.US, "DC %.4f\r\n", s.radius * 0.00053990287d));
            }
        }
        return result.toString();
    }

    /**
     * Maps the upper-cased class text from the AC line to the number written in the binary format,
     * which also indexes AIRSPACE_CLASS_LABELS. Matching is exact, so any other text, including
     * extra characters after the code, maps to 0.
     */
    private static int classCodeToInt(String classCode) {
        switch (classCode) {
            case "R":
                return 1;
            case "Q":
                return 2;
            case "P":
                return 3;
            case "CTR":
                return 4;
            case "GP":
                return 9;
            case "O":
                return 16;
            case "W":
                return 10;
            case "Z":
                return 17;
            case "E":
                return 11;
            case "F":
                return 12;
            case "G":
                return 13;
            case "TMA":
                return 14;
            case "UKN":
                return 15;
            case "A":
                return 5;
            case "B":
                return 6;
            case "C":
                return 7;
            case "D":
                return 8;
            default:
                return 0;
        }
    }

    /**
     * Formats values in degrees, not radians, as D:MM:SS with hemisphere letters. Rounding to
     * whole seconds happens before splitting, so 52.49999° becomes 188999.96 s, rounds to 189000
     * and prints 52:30:00 N rather than 52:29:60. Longitude degrees are right-aligned to width 3.
     */
    private static String formatLatLonDms(double lat, double lon) {
        double latSeconds = lat * 3600.0d;
        int latTotal;
        char dir;
        if (lat < 0.0d) {
            latTotal = (int) (0.5d - latSeconds);
            dir = 'S';
        } else {
            latTotal = (int) (latSeconds + 0.5d);
            dir = 'N';
        }
        double lonSeconds = lon * 3600.0d;
        int lonTotal;
        char dir2;
        if (lon < 0.0d) {
            lonTotal = (int) (0.5d - lonSeconds);
            dir2 = 'W';
        } else {
            lonTotal = (int) (lonSeconds + 0.5d);
            dir2 = 'E';
        }
        return String.format(Locale.US, "%d:%02d:%02d %c %3d:%02d:%02d %c", latTotal / 3600, latTotal / 60 % 60, latTotal % 60, dir, lonTotal / 3600, lonTotal / 60 % 60, lonTotal % 60, dir2);
    }

    /**
     * Builds the binary layout. The header holds a version short (2), four overall bound floats,
     * the airspace count and one int index slot per airspace; one record per airspace follows.
     * Each record holds bound floats, a circle radius, two distances and a centre, the class
     * number, a 40-byte name, floor and ceiling values and a point count, 94 bytes in all.
     * Polygons then add per-vertex meter offsets and degree positions. Placeholders are written
     * first and patched with setInt/setFloat once the values are known.
     */
    static byte[] encodeBinary(ArrayList<Airspace> airspaceList) {
        GrowableByteBuffer ba = new GrowableByteBuffer(100000);
        // More than 1000 airspaces are refused by returning before any field is written.
        if (airspaceList.size() > 1000) {
            return ba.toByteArray();
        }
        ba.writeShort(2);
        // overall bounds are written as placeholders and patched at the end
        float minLat2 = (float) -90.00000000000227;
        ba.writeFloat(minLat2);
        float minLon2 = (float) -180.00000000000455;
        ba.writeFloat(minLon2);
        float maxLat2 = (float) 90.00000000000227;
        ba.writeFloat(maxLat2);
        float maxLon2 = (float) 180.00000000000455;
        ba.writeFloat(maxLon2);
        ba.writeShort(airspaceList.size());
        // idxPos is where the index table starts, after the 2-byte version, 16 bytes of bounds and
        // the 2-byte count (20, where decodeBinary reads it). One zero int is reserved there per
        // airspace.
        int idxPos = ba.size();
        for (int i = 0; i < airspaceList.size(); i++) {
            ba.writeInt(0);
        }
        double totalMaxLat = -1.570796326795d;
        double totalMaxLon = -3.14159265359d;
        double totalMinLat = 1.570796326795d;
        double totalMinLon = 3.14159265359d;
        for (int k = 0; k < airspaceList.size(); k++) {
            // pos is where this record starts; setInt receives it together with index slot offset
            // idxPos + 4·k.
            int pos = ba.size();
            Airspace a = airspaceList.get(k);
            ba.setInt(pos, k * 4 + idxPos);
            ba.writeFloat(minLat2);
            ba.writeFloat(minLon2);
            ba.writeFloat(maxLat2);
            ba.writeFloat(maxLon2);
            // Reading element 0 needs at least one element, which holds for every airspace
            // parseOpenAir keeps. A circle is recognised only when it is the first element.
            Summary summary = a.elements.get(0);
            // A circle's radius is stored rounded to whole meters, and 0 marks a polygon;
            // decodeBinary uses this to tell them apart.
            ba.writeInt(summary.type == 3 ? (int) (summary.radius + 0.5d) : 0);
            // cPos marks two ints and two floats filled in once the geometry is known: two
            // distances in meters and the centre in degrees.
            int cPos = ba.size();
            ba.writeInt(0);
            ba.writeInt(0);
            ba.writeFloat(0.0f);
            ba.writeFloat(0.0f);
            ba.writeShort(classCodeToInt(a.airspaceClass));
            // The name is encoded as ISO-8859-1 and cut or space-padded to exactly 40 bytes;
            // decodeBinary drops the trailing spaces again.
            byte[] nameByteArray = a.name.getBytes(StandardCharsets.ISO_8859_1);
            for (int i2 = 0; i2 < 40; i2++) {
                ba.writeByte(i2 < nameByteArray.length ? nameByteArray[i2] : (byte) 32);
            }
            // Floor, then ceiling, each as three shorts (altitude in meters, flight level, AGL
            // height) and one reference byte, 7 bytes apiece. The 16+4+16+2+40 = 78 bytes before
            // them match decodeBinary's pos += 78.
            ba.writeShort(a.floorAltitude);
            ba.writeShort(a.floorFlightLevel);
            ba.writeShort(a.floorAgl);
            ba.writeByte((byte) a.floorRef);
            ba.writeShort(a.ceilingAltitude);
            ba.writeShort(a.ceilingFlightLevel);
            ba.writeShort(a.ceilingAgl);
            ba.writeByte((byte) a.ceilingRef);
            double maxLat;
            double maxLon;
            double minLat;
            double minLon;
            if (summary.type == 3) {
                // Circles carry no vertex list, so the point count is written as 0.
                ba.writeShort(0);
                GeoPoint center = new GeoPoint(summary.center.longitude, summary.center.latitude);
                // Points at bearings 0, π/2, π and 3π/2 are the northern, eastern, southern and
                // western extremes of the circle. Their N/S angles (field longitude) and E/W
                // angles (field latitude) become the record bounds.
                GeoPoint pt0 = destinationPoint(center, summary.radius, 0.0d);
                GeoPoint pt1 = destinationPoint(center, summary.radius, 1.570796326795d);
                GeoPoint pt2 = destinationPoint(center, summary.radius, 3.14159265359d);
                GeoPoint pt3 = destinationPoint(center, summary.radius, 4.71238898038469d);
                GeoPoint px = new GeoPoint(pt0.longitude, pt3.latitude);
                maxLat = Math.max(-1.570796326795d, pt0.longitude);
                maxLon = Math.max(-3.14159265359d, pt1.latitude);
                minLat = Math.min(1.570796326795d, pt2.longitude);
                minLon = Math.min(3.14159265359d, pt3.latitude);
                // The two distances are measured from px to the northern point and to the western
                // point; the centre is stored in degrees.
                ba.setInt((int) (haversineDistance(px, pt0) + 0.5d), cPos);
                ba.setInt((int) (haversineDistance(px, pt3) + 0.5d), cPos + 4);
                ba.setFloat((float) (center.longitude * 57.29577951308d), cPos + 8);
                ba.setFloat((float) (center.latitude * 57.29577951308d), cPos + 12);
            } else {
                ArrayList<GeoPoint> outline = buildOutline(a);
                // An airspace that flattens to more than 500 points stops the whole encoding: the
                // buffer is reset and the method returns instead of writing a partial record.
                if (outline.size() > 500) {
                    ba.reset();
                    return ba.toByteArray();
                }
                ba.writeShort(outline.size());
                minLat = 1.570796326795d;
                minLon = 3.14159265359d;
                maxLat = -1.570796326795d;
                maxLon = -3.14159265359d;
                // Bounds of the outline in radians, again taking the N/S value from the field
                // named longitude.
                for (int vi = 0; vi < outline.size(); vi++) {
                    maxLat = Math.max(maxLat, outline.get(vi).longitude);
                    maxLon = Math.max(maxLon, outline.get(vi).latitude);
                    minLat = Math.min(minLat, outline.get(vi).longitude);
                    minLon = Math.min(minLon, outline.get(vi).latitude);
                }
                // center2 is the midpoint of the bounding box in both angles.
                GeoPoint center2 = new GeoPoint((maxLat + minLat) * 0.5d, (maxLon + minLon) * 0.5d);
                // top left corner of the bounding box
                GeoPoint px2 = new GeoPoint(maxLat, minLon);
                GeoPoint pt = new GeoPoint();
                // Each vertex gets two distances, rounded to whole meters. The first is from px2
                // to a point that keeps px2's longitude field and takes the vertex's latitude
                // field; the second swaps which field comes from the vertex. Haversine distances
                // are never negative.
                for (int vi2 = 0; vi2 < outline.size(); vi2++) {
                    pt.latitude = outline.get(vi2).latitude;
                    pt.longitude = px2.longitude;
                    ba.writeInt((int) (haversineDistance(px2, pt) + 0.5d));
                    pt.latitude = px2.latitude;
                    pt.longitude = outline.get(vi2).longitude;
                    ba.writeInt((int) (haversineDistance(px2, pt) + 0.5d));
                }
                // The same vertices follow as float degrees, N/S value first; this is the second
                // block decodeBinary reads.
                for (int vi3 = 0; vi3 < outline.size(); vi3++) {
                    ba.writeFloat((float) (outline.get(vi3).longitude * 57.29577951308d));
                    ba.writeFloat((float) (outline.get(vi3).latitude * 57.29577951308d));
                }
                // A polygon stores the centre-to-corner distance, half the box diagonal, in both
                // distance slots.
                int circleRadius = (int) (haversineDistance(center2, px2) + 0.5d);
                ba.setInt(circleRadius, cPos);
                ba.setInt(circleRadius, cPos + 4);
                ba.setFloat((float) (center2.longitude * 57.29577951308d), cPos + 8);
                ba.setFloat((float) (center2.latitude * 57.29577951308d), cPos + 12);
            }
            // Patches this record's bounds as max N/S, max E/W, min N/S, min E/W, converted to
            // degrees.
            ba.setFloat((float) (maxLat * 57.29577951308d), pos);
            ba.setFloat((float) (maxLon * 57.29577951308d), pos + 4);
            ba.setFloat((float) (minLat * 57.29577951308d), pos + 8);
            ba.setFloat((float) (minLon * 57.29577951308d), pos + 12);
            totalMaxLat = Math.max(totalMaxLat, maxLat);
            totalMaxLon = Math.max(totalMaxLon, maxLon);
            totalMinLat = Math.min(totalMinLat, minLat);
            totalMinLon = Math.min(totalMinLon, minLon);
        }
        // The header bounds at offsets 2, 6, 10 and 14 are patched last, after every record has
        // widened the totals.
        ba.setFloat((float) (totalMaxLat * 57.29577951308d), 2);
        ba.setFloat((float) (totalMaxLon * 57.29577951308d), 6);
        ba.setFloat((float) (totalMinLat * 57.29577951308d), 10);
        ba.setFloat((float) (totalMinLon * 57.29577951308d), 14);
        return ba.toByteArray();
    }

    /**
     * Formats a GeoPoint in radians for OpenAir as D:MM:SS with hemisphere letters; 206264.8062471
     * is the number of arc-seconds per radian. Rounding is applied to the total seconds so carries
     * propagate: 0.916298 rad → 189000 s → "52:30:00 N". Degrees are not padded, so 13°20′ east
     * prints as "13:20:00 E".
     */
    private static String formatPosition(GeoPoint pt) {
        double lat = pt.longitude;
        double latSeconds = lat * 206264.8062471d;
        int latTotal;
        char dir;
        if (lat < 0.0d) {
            latTotal = (int) (0.5d - latSeconds);
            dir = 'S';
        } else {
            latTotal = (int) (latSeconds + 0.5d);
            dir = 'N';
        }
        double lon = pt.latitude;
        double lonSeconds = lon * 206264.8062471d;
        int lonTotal;
        char dir2;
        if (lon < 0.0d) {
            lonTotal = (int) (0.5d - lonSeconds);
            dir2 = 'W';
        } else {
            lonTotal = (int) (lonSeconds + 0.5d);
            dir2 = 'E';
        }
        return String.format(Locale.US, "%d:%02d:%02d %c %d:%02d:%02d %c", latTotal / 3600, latTotal / 60 % 60, latTotal % 60, dir, lonTotal / 3600, lonTotal / 60 % 60, lonTotal % 60, dir2);
    }

    /**
     * Produces a readable dump of encodeBinary output: the header, the index table at ten values
     * per line, then each record in order. Records are read one after another from the end of the
     * index table, not through the stored index values. Length is checked before the header,
     * before each 94-byte record and before each vertex block. A failed check appends a numbered
     * "Bad length" message and returns the text built so far.
     */
    static String decodeBinary(byte[] data) {
        StringBuilder result = new StringBuilder();
        int length = data.length;
        if (length < 20) {
            result.append("\r\nBad length (0)\r\n");
        } else {
            result.append(String.format(Locale.US, "%d\r\n", ParseUtil.toUnsignedShort(data[1], data[0])));
            result.append(formatLatLonDms(Float.intBitsToFloat(ParseUtil.toUnsignedInt32(data[5], data[4], data[3], data[2])), Float.intBitsToFloat(ParseUtil.toUnsignedInt32(data[9], data[8], data[7], data[6]))));
            result.append("\r\n");
            result.append(formatLatLonDms(Float.intBitsToFloat(ParseUtil.toUnsignedInt32(data[13], data[12], data[11], data[10])), Float.intBitsToFloat(ParseUtil.toUnsignedInt32(data[17], data[16], data[15], data[14]))));
            result.append("\r\n");
            int nAirspaces = ParseUtil.toUnsignedShort(data[19], data[18]);
            result.append(String.format(Locale.US, "%d\r\n", nAirspaces));
            int pos = 20;
            // The index table needs 4 bytes per airspace after the 20-byte header.
            if (nAirspaces * 4 + 20 > length) {
                result.append("\r\nBad length (1)\r\n");
            } else {
                for (int col = 0; col < nAirspaces; col++) {
                    int idx = ParseUtil.toUnsignedInt32(data[pos + 3], data[pos + 2], data[pos + 1], data[pos]);
                    int col3 = col % 10;
                    result.append(String.format(Locale.US, col3 == 0 ? "%6d" : " %6d", idx));
                    if (col3 == 9) {
                        result.append("\r\n");
                    }
                    pos += 4;
                }
                if (nAirspaces % 10 != 0) {
                    result.append("\r\n");
                }
                int col4 = 0;
                while (col4 < nAirspaces) {
                    // 94 bytes is the fixed part of a record: 78 bytes up to the floor, 7 each for
                    // floor and ceiling, and 2 for the point count.
                    if (pos + 94 > length) {
                        result.append("\r\nBad length (2)\r\n");
                        return result.toString();
                    }
                    StringBuilder aname = new StringBuilder();
                    // last becomes the index of the final non-space byte among the 40 name bytes,
                    // so padding is dropped; an all-space name still prints its first byte.
                    int last = 0;
                    for (int i = 0; i < 40; i++) {
                        if (((char) data[pos + 38 + i]) != ' ') {
                            last = i;
                        }
                    }
                    col4++;
                    // Records are numbered from 1, and the heading is underlined with as many
                    // dashes as it has characters.
                    aname.append(String.format(Locale.US, "(%d) \"", col4));
                    for (int j = 0; j <= last; j++) {
                        aname.append((char) (data[pos + 38 + j] & 0xFF));
                    }
                    aname.append('"');
                    result.append(String.format(Locale.US, "\r\n%s\r\n", aname));
                    for (int j2 = 0; j2 < aname.length(); j2++) {
                        result.append('-');
                    }
                    result.append("\r\n");
                    int boundLat1 = ParseUtil.toUnsignedInt32(data[pos + 3], data[pos + 2], data[pos + 1], data[pos]);
                    int boundLon1 = ParseUtil.toUnsignedInt32(data[pos + 7], data[pos + 6], data[pos + 5], data[pos + 4]);
                    result.append(formatLatLonDms(Float.intBitsToFloat(boundLat1), Float.intBitsToFloat(boundLon1)));
                    result.append("\r\n");
                    int boundLat2 = ParseUtil.toUnsignedInt32(data[pos + 11], data[pos + 10], data[pos + 9], data[pos + 8]);
                    int boundLon2 = ParseUtil.toUnsignedInt32(data[pos + 15], data[pos + 14], data[pos + 13], data[pos + 12]);
                    result.append(formatLatLonDms(Float.intBitsToFloat(boundLat2), Float.intBitsToFloat(boundLon2)));
                    result.append("\r\n");
                    int circleRadius = ParseUtil.toUnsignedInt32(data[pos + 19], data[pos + 18], data[pos + 17], data[pos + 16]);
                    // A zero radius is how encodeBinary marks a polygon.
                    result.append(circleRadius == 0 ? "0: Polygon\r\n" : String.format(Locale.US, "%d: Circle\r\n", circleRadius));
                    int diaX = ParseUtil.toUnsignedInt32(data[pos + 23], data[pos + 22], data[pos + 21], data[pos + 20]);
                    int diaY = ParseUtil.toUnsignedInt32(data[pos + 27], data[pos + 26], data[pos + 25], data[pos + 24]);
                    result.append(String.format(Locale.US, "%d %d\r\n", diaX, diaY));
                    int cLat = ParseUtil.toUnsignedInt32(data[pos + 31], data[pos + 30], data[pos + 29], data[pos + 28]);
                    int cLon = ParseUtil.toUnsignedInt32(data[pos + 35], data[pos + 34], data[pos + 33], data[pos + 32]);
                    result.append(formatLatLonDms(Float.intBitsToFloat(cLat), Float.intBitsToFloat(cLon)));
                    result.append("\r\n");
                    int airspaceType = ParseUtil.toUnsignedShort(data[pos + 37], data[pos + 36]);
                    // Class numbers beyond the table show the last label instead of throwing.
                    result.append(String.format(Locale.US, "Airspace type = %s\r\n", AIRSPACE_CLASS_LABELS[Math.min(airspaceType, AIRSPACE_CLASS_LABELS.length - 1)]));
                    pos += 78;
                    // The AGL value written here is −1 for a bare GND or SFC limit.
                    int floorD = ParseUtil.readInt16(data[pos + 1], data[pos]);
                    int flFl = ParseUtil.readInt16(data[pos + 3], data[pos + 2]);
                    int flAgl = ParseUtil.readInt16(data[pos + 5], data[pos + 4]);
                    result.append(String.format(Locale.US, "Floor: %d %d %d, type ", floorD, flFl, flAgl));
                    byte flRef = data[pos + 6];
                    // A reference byte outside 0..3 prints as VOID instead of indexing past the
                    // table.
                    if (flRef < 0 || flRef > ALTITUDE_REF_LABELS.length - 1) {
                        flRef = 0;
                    }
                    result.append(String.format(Locale.US, "%s\r\n", ALTITUDE_REF_LABELS[flRef]));
                    pos += 7;
                    int ceilingD = ParseUtil.readInt16(data[pos + 1], data[pos]);
                    int ceilingFl = ParseUtil.readInt16(data[pos + 3], data[pos + 2]);
                    int ceilingAgl = ParseUtil.readInt16(data[pos + 5], data[pos + 4]);
                    result.append(String.format(Locale.US, "Ceiling: %d %d %d, type ", ceilingD, ceilingFl, ceilingAgl));
                    byte ceilingRef = data[pos + 6];
                    if (ceilingRef < 0 || ceilingRef > ALTITUDE_REF_LABELS.length - 1) {
                        ceilingRef = 0;
                    }
                    result.append(String.format(Locale.US, "%s\r\n", ALTITUDE_REF_LABELS[ceilingRef]));
                    pos += 7;
                    // The point count follows the ceiling. A count of 0 means a circle, and the
                    // record ends there.
                    int nPolyPoints = ParseUtil.toUnsignedShort(data[pos + 1], data[pos]);
                    pos += 2;
                    if (nPolyPoints == 0) {
                        result.append("0 polygon points\r\n");
                        continue;
                    }
                    result.append(String.format(Locale.US, "%d polygon points, offset (meters) from the top left corner:\r\n", nPolyPoints));
                    // Each vertex takes 8 bytes in each of the two blocks: first two ints of meter
                    // offsets, then two floats in degrees. Each block is checked separately.
                    int blockSize = nPolyPoints * 8;
                    if (pos + blockSize > length) {
                        result.append("\r\nBad length (3)\r\n");
                        return result.toString();
                    }
                    for (int k = 0; k < nPolyPoints; k++) {
                        int meterUp = ParseUtil.toUnsignedInt32(data[pos + 3], data[pos + 2], data[pos + 1], data[pos]);
                        int meterRight = ParseUtil.toUnsignedInt32(data[pos + 7], data[pos + 6], data[pos + 5], data[pos + 4]);
                        int col5 = k % 4;
                        if (col5 != 0) {
                            result.append("    ");
                        }
                        result.append(String.format(Locale.US, "%6d %6d,", meterUp, meterRight));
                        if (col5 == 3) {
                            result.append("\r\n");
                        }
                        pos += 8;
                    }
                    if (nPolyPoints % 4 != 0) {
                        result.append("\r\n");
                    }
                    // pos has already moved past the offset block, so this checks that the degree
                    // block fits.
                    if (blockSize + pos > length) {
                        result.append("\r\nBad length (4)\r\n");
                        return result.toString();
                    }
                    result.append(String.format(Locale.US, "%d polygon points, latitude/longitude:\r\n", nPolyPoints));
                    for (int k2 = 0; k2 < nPolyPoints; k2++) {
                        int polyLat = ParseUtil.toUnsignedInt32(data[pos + 3], data[pos + 2], data[pos + 1], data[pos]);
                        int polyLon = ParseUtil.toUnsignedInt32(data[pos + 7], data[pos + 6], data[pos + 5], data[pos + 4]);
                        int col6 = k2 % 3;
                        if (col6 != 0) {
                            result.append("    ");
                        }
                        result.append(formatLatLonDms(Float.intBitsToFloat(polyLat), Float.intBitsToFloat(polyLon)));
                        result.append(',');
                        if (col6 == 2) {
                            result.append("\r\n");
                        }
                        pos += 8;
                    }
                    if (nPolyPoints % 3 != 0) {
                        result.append("\r\n");
                    }
                }
            }
        }
        return result.toString();
    }

    /**
     * Initial great-circle bearing from p1 to p2, in radians clockwise from north, in [0, 2π).
     * Coincident points return 0. Example: from (0, 0) to a point 0.01 rad east on the equator, y
     * = sin 0.01 and x = 0, so the result is π/2.
     */
    private static double initialBearing(GeoPoint p1, GeoPoint p2) {
        double cosLat1 = Math.cos(p1.longitude);
        double cosLat2 = Math.cos(p2.longitude);
        double deltaLon = p2.latitude - p1.latitude;
        double y = Math.sin(deltaLon) * cosLat2;
        double x = cosLat1 * Math.sin(p2.longitude) - Math.sin(p1.longitude) * cosLat2 * Math.cos(deltaLon);
        if (x == 0.0d && y == 0.0d) {
            return 0.0d;
        }
        double angle = Math.atan2(y, x);
        // atan2 returns a value in (−π, π], so in practice only the upward shift below applies.
        while (angle >= 6.283185307179586d) {
            angle -= 6.283185307179586d;
        }
        while (angle < 0.0d) {
            angle += 6.283185307179586d;
        }
        return angle;
    }

    /**
     * Haversine great-circle distance in meters between points given in radians, using 12742000 =
     * 2 × 6371000. Clamping a to [0, 1] keeps rounding from producing a NaN square root. Example:
     * one arc-minute of latitude (0.000290888 rad) gives a = 2.115e-8 and about 1853 m.
     */
    private static double haversineDistance(GeoPoint p1, GeoPoint p2) {
        double sqrLon = Math.sin((p2.longitude - p1.longitude) * 0.5d);
        double sqrLat = Math.sin((p2.latitude - p1.latitude) * 0.5d);
        double a = Math.max(0.0d, Math.min(1.0d, (sqrLon * sqrLon) + (Math.cos(p1.longitude) * Math.cos(p2.longitude) * sqrLat * sqrLat)));
        return Math.atan2(Math.sqrt(a), Math.sqrt(1.0d - a)) * 12742000.0d;
    }

    /**
     * Flattens an airspace's points and arcs into one closed polygon in radians, in element order.
     * DA arcs are sampled every 5 degrees from their start angle, and DB arcs every 5 degrees
     * between their own end points. Circles (type 3) add nothing here. A point within 50 m of the
     * previously kept point is skipped. At least one element of type 0, 1 or 2 must yield a point,
     * since the closing step reads element 0 of the result.
     */
    static ArrayList<GeoPoint> buildOutline(Airspace airspace) {
        ArrayList<GeoPoint> summaryList = new ArrayList<>();
        double lastDist = 0.0d;
        for (int i = 0; i < airspace.elements.size(); i++) {
            Summary summary = airspace.elements.get(i);
            if (summary.type == 0) {
                GeoPoint pt = new GeoPoint(summary.center.longitude, summary.center.latitude);
                if (!summaryList.isEmpty()) {
                    lastDist = haversineDistance(summaryList.get(summaryList.size() - 1), pt);
                }
                if (summaryList.isEmpty() || lastDist > 50.0d) {
                    summaryList.add(pt);
                }
            } else if (summary.type == 1) {
                double angle1 = summary.startAngle;
                double angle2 = summary.endAngle;
                double radius = summary.radius;
                // The sweep is measured in the arc's direction and normalised to [0, 2π):
                // direction 0 increases the bearing and 1 decreases it. Example: a clockwise arc
                // from 350° to 10° gives 10 − 350 = −340°, shifted to 20°.
                double angleDiff = summary.direction == 0 ? angle2 - angle1 : angle1 - angle2;
                if (angleDiff >= 6.283185307179586d) {
                    angleDiff -= 6.283185307179586d;
                }
                if (angleDiff < 0.0d) {
                    angleDiff += 6.283185307179586d;
                }
                // one point every 5 degrees along the arc
                for (; angleDiff > 0.13089969389955d; angleDiff -= 0.0872664625997d) {
                    if (angle1 >= 6.283185307179586d) {
                        angle1 -= 6.283185307179586d;
                    }
                    if (angle1 < 0.0d) {
                        angle1 += 6.283185307179586d;
                    }
                    GeoPoint pt = destinationPoint(summary.center, radius, angle1);
                    if (!summaryList.isEmpty()) {
                        lastDist = haversineDistance(summaryList.get(summaryList.size() - 1), pt);
                    }
                    if (summaryList.isEmpty() || lastDist > 50.0d) {
                        summaryList.add(pt);
                    }
                    if (summary.direction == 0) {
                        angle1 += 0.0872664625997d;
                    } else {
                        angle1 -= 0.0872664625997d;
                    }
                }
                // After the loop, one more point is added at the angle the stepping reached.
                GeoPoint pt = destinationPoint(summary.center, radius, angle1);
                if (!summaryList.isEmpty()) {
                    lastDist = haversineDistance(summaryList.get(summaryList.size() - 1), pt);
                }
                if (summaryList.isEmpty() || lastDist > 50.0d) {
                    summaryList.add(pt);
                }
            } else if (summary.type == 2) {
                // A DB arc uses the bearings from the centre to its end points and takes the
                // centre-to-end distance as its radius; the start and end points themselves are
                // added exactly.
                double startBearing = initialBearing(summary.center, summary.start);
                double endBearing = initialBearing(summary.center, summary.end);
                double radius2 = haversineDistance(summary.center, summary.end);
                double angleDiff2 = summary.direction == 0 ? endBearing - startBearing : startBearing - endBearing;
                if (angleDiff2 >= 6.283185307179586d) {
                    angleDiff2 -= 6.283185307179586d;
                }
                if (angleDiff2 < 0.0d) {
                    angleDiff2 += 6.283185307179586d;
                }
                GeoPoint first = summary.start;
                if (!summaryList.isEmpty()) {
                    lastDist = haversineDistance(summaryList.get(summaryList.size() - 1), first);
                }
                if (summaryList.isEmpty() || lastDist > 50.0d) {
                    summaryList.add(first);
                }
                // Steps of 5 degrees (0.0872664625997 rad) continue while more than 7.5 degrees
                // (0.13089969389955 rad) remain, so a sweep of 7.5 degrees or less adds no
                // intermediate point between start and end.
                while (angleDiff2 > 0.13089969389955d) {
                    if (summary.direction == 0) {
                        startBearing += 0.0872664625997d;
                    } else {
                        startBearing -= 0.0872664625997d;
                    }
                    angleDiff2 -= 0.0872664625997d;
                    if (startBearing >= 6.283185307179586d) {
                        startBearing -= 6.283185307179586d;
                    }
                    if (startBearing < 0.0d) {
                        startBearing += 6.283185307179586d;
                    }
                    GeoPoint pt = destinationPoint(summary.center, radius2, startBearing);
                    if (!summaryList.isEmpty()) {
                        lastDist = haversineDistance(summaryList.get(summaryList.size() - 1), pt);
                    }
                    if (summaryList.isEmpty() || lastDist > 50.0d) {
                        summaryList.add(pt);
                    }
                }
                GeoPoint end = summary.end;
                if (!summaryList.isEmpty()) {
                    lastDist = haversineDistance(summaryList.get(summaryList.size() - 1), end);
                }
                if (summaryList.isEmpty() || lastDist > 50.0d) {
                    summaryList.add(end);
                }
            }
        }
        // close the polygon
        GeoPoint pt = summaryList.get(0);
        // The first point is repeated only if the last one is more than 50 m away, the same
        // threshold used for skipping.
        if (haversineDistance(summaryList.get(summaryList.size() - 1), pt) > 50.0d) {
            summaryList.add(pt);
        }
        return summaryList;
    }

    /**
     * Returns the boundary used by the GPX and point-only OpenAir writers: an empty list when
     * there are no elements, a sampled circle when the first element is type 3, and buildOutline
     * otherwise.
     */
    static ArrayList<GeoPoint> getBoundaryPoints(Airspace a) {
        if (a.elements.size() == 0) {
            return new ArrayList<>();
        }
        Summary s0 = a.elements.get(0);
        if (s0.type == 3) {
            // 72 steps of 5 degrees with i running to 72 inclusive give 73 points, the last at 360
            // degrees, so the ring ends where it started.
            final int nSecs = 72;
            final double circleStep = 6.283185307179586d / 72;
            double angle = 0.0d;
            ArrayList<GeoPoint> points = new ArrayList<>();
            GeoPoint center = new GeoPoint(s0.center.longitude, s0.center.latitude);
            for (int i = 0; i <= nSecs; i++) {
                GeoPoint pt = destinationPoint(center, s0.radius, angle);
                points.add(pt);
                angle += circleStep;
            }
            return points;
        }
        return buildOutline(a);
    }

    /**
     * Parses an AL/AH limit into meters, flight level, AGL height and a reference code, and stores
     * them with the raw text in the floor fields (what 0) or the ceiling fields (what 1). Only
     * empty text returns true, and nothing is stored then. Otherwise it stores the result and
     * returns false, which parseOpenAir treats as success.
     */
    private static boolean parseAltitudeLimit(Airspace a, String limit, int what) {
        ArrayList<String> lst = new ArrayList<>();
        StringBuilder alphaBuff = new StringBuilder();
        StringBuilder numBuff = new StringBuilder();
        if (limit.length() == 0) {
            return true;
        }
        // split into alternating words and numbers
        boolean isAlpha = false;
        boolean isNum = false;
        for (int i = 0; i < limit.length(); i++) {
            char ch = limit.charAt(i);
            if (ch == '*') {
                break;
            }
            // A letter ends a pending number, a digit or '.' ends a pending word, and a space ends
            // both. Other characters such as '-' or '/' are dropped without ending a token, and
            // '*' stops the scan.
            if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') {
                if (isNum && numBuff.length() != 0) {
                    lst.add(numBuff.toString());
                    numBuff.setLength(0);
                    isNum = false;
                }
                alphaBuff.append(ch);
                isAlpha = true;
            } else if (ch >= '0' && ch <= '9' || ch == '.') {
                if (isAlpha && alphaBuff.length() != 0) {
                    lst.add(alphaBuff.toString());
                    alphaBuff.setLength(0);
                    isAlpha = false;
                }
                numBuff.append(ch);
                isNum = true;
            } else if (ch == ' ') {
                if (isAlpha && alphaBuff.length() != 0) {
                    lst.add(alphaBuff.toString());
                    alphaBuff.setLength(0);
                    isAlpha = false;
                }
                if (isNum && numBuff.length() != 0) {
                    lst.add(numBuff.toString());
                    numBuff.setLength(0);
                    isNum = false;
                }
            }
        }
        if (isAlpha && alphaBuff.length() != 0) {
            lst.add(alphaBuff.toString());
            alphaBuff.setLength(0);
        }
        if (isNum && numBuff.length() != 0) {
            lst.add(numBuff.toString());
            numBuff.setLength(0);
        }
        // Tokens are applied left to right: nVal holds the main altitude, alt the AGL height, fl
        // the flight level and ref the reference (1 MSL, 2 AGL, 3 FL). Whether a number lands in
        // fl, alt or nVal depends on the reference word seen before it.
        double dVal = 0.0d;
        boolean hasUnit = false;
        int ref = 0;
        int nVal = 0;
        int alt = 0;
        int fl = 0;
        for (int i2 = 0; i2 < lst.size(); i2++) {
            String str = lst.get(i2);
            boolean isNumber = false;
            // Tokens that parseUnsignedDecimal rejects with NumberFormatException are treated as
            // words.
            try {
                dVal = ParseUtil.parseUnsignedDecimal(str);
                isNumber = true;
            } catch (NumberFormatException e) {
            }
            if (isNumber) {
                // After FL the number is a flight level, and nVal receives its pressure altitude:
                // "FL 95" gives fl 95 and nVal about 2896 m.
                if (ref == 3) {
                    fl = (int) Math.round(dVal);
                    nVal = (int) Math.round(toPressureAltitude(fl * 100.0d * 0.3048d));
                } else if (ref == 2) {
                    alt = (int) Math.round(dVal);
                } else {
                    nVal = (int) Math.round(dVal);
                }
            } else if (str.equals("GND")) {
                // A ground word after a number turns that number into the height above ground
                // ("1500 FT SFC" → alt 457). On its own it means the surface, recorded as alt −1
                // and flagged as having a unit so the −1 is not scaled later.
                if (nVal > 0) {
                    alt = nVal;
                    ref = 2;
                    nVal = 0;
                } else {
                    hasUnit = true;
                    alt = -1;
                    ref = 2;
                    nVal = 0;
                    fl = 0;
                }
            } else if (str.equals("ASFC") || str.equals("SFC")) {
                if (nVal > 0) {
                    alt = nVal;
                    ref = 2;
                    nVal = 0;
                } else {
                    hasUnit = true;
                    alt = -1;
                    ref = 2;
                    nVal = 0;
                    fl = 0;
                }
            } else if (str.equals("FL")) {
                hasUnit = true;
                ref = 3;
            } else if (str.equals("FT") || str.equals("F")) {
                // Feet are converted to meters here, and hasUnit stops the final conversion from
                // applying a second time: "3500 FT" → 1067.
                nVal = (int) Math.round(nVal * 0.3048d);
                hasUnit = true;
            } else if (str.equals("AMSL") || str.equals("MSL") || str.equals("ALT")) {
                ref = 1;
            } else if (str.equals("M")) {
                hasUnit = true;
            } else if (str.equals("AGL")) {
                // AGL moves the pending number into alt and clears nVal.
                alt = nVal;
                ref = 2;
                nVal = 0;
            } else if (str.equals("STD")) {
                // STD turns the pending meters back into hundreds of feet. "6500 FT STD" gives
                // nVal 1981, then fl = round(1981 / 0.3048 × 0.01) = 65, and nVal becomes the
                // pressure altitude of FL 65.
                fl = (int) Math.round(nVal / 0.3048d * 0.01d);
                nVal = (int) Math.round(toPressureAltitude(fl * 100.0d * 0.3048d));
                ref = 3;
            } else if (str.startsWith("UNL")) {
                // Unlimited becomes 50000. With no unit word it is later scaled as feet and ends
                // as 15240 m.
                nVal = 50000;
                ref = 1;
                alt = -1;
            }
        }
        // values without a unit are taken as feet
        if (!hasUnit && ref != 3) {
            // Example: "1000 AGL" has no unit, so alt 1000 becomes 305 m while nVal stays 0;
            // flight levels are exempt because their nVal is already in meters.
            nVal = (int) Math.round(nVal * 0.3048d);
            alt = (int) Math.round(alt * 0.3048d);
        }
        if (what == 1) {
            a.ceilingText = limit;
            a.ceilingAltitude = nVal;
            a.ceilingFlightLevel = fl;
            a.ceilingAgl = alt;
            a.ceilingRef = ref;
        } else {
            a.floorText = limit;
            a.floorAltitude = nVal;
            a.floorFlightLevel = fl;
            a.floorAgl = alt;
            a.floorRef = ref;
        }
        return false;
    }

    /**
     * Moves d meters from center along a bearing (radians, clockwise from north) on a sphere of
     * radius 6371000 m, putting the N/S result in the field named longitude. At a pole (cosLat 0)
     * the E/W angle is kept. Otherwise the E/W result is brought into [−π, π) by adding π,
     * reducing modulo 2π and subtracting π again. Example: from (0, 0), moving 111195 m at bearing
     * π/2 gives N/S 0 and E/W about 0.01745 rad, one degree.
     */
    private static GeoPoint destinationPoint(GeoPoint center, double d, double bearing) {
        GeoPoint pt = new GeoPoint();
        double d2 = d / 6371000.0d;
        double sinD = Math.sin(d2);
        double cosD = Math.cos(d2);
        double cosLat = Math.cos(center.longitude);
        double sinLat = Math.sin(center.longitude);
        pt.longitude = Math.asin((sinLat * cosD) + (cosLat * sinD * Math.cos(bearing)));
        if (cosLat == 0.0d) {
            pt.latitude = center.latitude;
        } else {
            double shifted = center.latitude + Math.atan2(Math.sin(bearing) * sinD * cosLat, cosD - sinLat * Math.sin(pt.longitude)) + 3.141592653589793d;
            pt.latitude = shifted - Math.floor(shifted / 6.283185307179586d) * 6.283185307179586d - 3.141592653589793d;
        }
        return pt;
    }

    /**
     * Shared result holder. parseRadius puts the radius in meters and two angles in degrees in the
     * first three slots. parseLatLon puts the first position's N/S and E/W radians in the first
     * two and the second position's in the last two.
     */
    private static class ParsedArc {
        double primary = 0.0d;
        double secondary = 0.0d;
        double tertiary = 0.0d;
        double quaternary = 0.0d;

        ParsedArc() {
        }
    }

}
