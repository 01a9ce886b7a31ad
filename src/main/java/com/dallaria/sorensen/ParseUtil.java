/*
 * Static helpers that turn raw bytes and text from a serial stream or flight log into numbers,
 * coordinates and track fixes, plus an Adler-32 checksum, a search for where a recorded track
 * settles, and loading of auto-start display options from shared preferences. decodeLines,
 * decodeChecksummedLines and parseIgcTrack start the same way: they squeeze the XON/XOFF bytes
 * 0x11 and 0x13 out of the buffer in place, overwriting the caller's array, then split the data at
 * '\n' and drop one '\r' before it. Every coordinate parser returns radians by multiplying degrees
 * by CONV, the only field, so calls share no state and may come in any order. findAutoStartIndex
 * reads the same Fix fields (timestamp, latitude, longitude, altitude) that parseIgcTrack fills.
 */
package com.dallaria.sorensen;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Parsers to extract binary & text data & parameters.
 **/
public class ParseUtil
{

    // Degrees to radians
    private static final double CONV = 0.01745329251994;

    /**
     * Computes the Adler-32 checksum of length bytes starting at offset. sum1 starts at 1 and adds
     * each unsigned byte, sum2 adds each new sum1, and both are reduced modulo 65521; a zero
     * length returns 1. Bytes are summed in blocks of at most 3800 before reducing, which keeps
     * sum2 below the int limit (about 2.09e9 in the worst case); a much larger block can overflow
     * it first.
     */
    static long adler32(byte[] data, int offset, int length) {
        int sum1 = 1;
        int sum2 = 0;
        while (length > 0) {
            int n = 3800;
            if (n > length)
                n = length;
            length -= n;
            while (--n >= 0) {
                sum1 += data[offset++] & 0xff;
                sum2 += sum1;
            }
            // Reducing once per block instead of once per byte gives the same result, because
            // addition modulo 65521 does not depend on when the reduction happens.
            sum1 %= 65521;
            sum2 %= 65521;
        }
        // sum2 fills the upper 16 bits. For sum2 = 65520 the shift produces a negative int, and
        // the mask turns it back into an unsigned value in the long, for example 0xFFF00000 =
        // 4293918720.
        return (sum2 << 16 | sum1) & 0xffffffffL;
    }


    /**
     * Returns the index of the first fix in the last run of fixes whose look-back window shows
     * slow, nearly level movement, or 0 when there is no such run or fewer than two fixes. For
     * each fix it walks back through earlier fixes until they span seconds of time, then compares
     * the average speed over that span with speedThreshold and the altitude change with
     * altitudeThreshold. A failing window ends the run, so the result is the start of a run that
     * no later failing window interrupts. standStillTime only bounds a scan that does not change
     * the result.
     */
    static int findAutoStartIndex(
            ArrayList<Fix> routePoints,
            int speedThreshold,
            int seconds,
            int altitudeThreshold,
            int standStillTime)
    {
        int result = 0;
        if (routePoints.size() >= 2) {
            // Window length in milliseconds, computed in long so that a large seconds value does
            // not overflow int.
            long windowSize = (long) seconds;
            windowSize *= 1000L;
            // -1 means no run of qualifying windows is open.
            int candidateIndex = -1;
            for (int index = 1; index < routePoints.size(); index++) {
                Fix fix = routePoints.get(index);
                // The anchor starts at the current fix and moves back one fix per step, so each
                // segment is measured between neighbouring fixes.
                double anchorLatitude = fix.latitude;
                double anchorLongitude = fix.longitude;
                long currentTime = fix.timestamp;
                // Distance and time covered so far by whole segments behind the current fix.
                double windowDistance = 0.0;
                long timeWindow = 0;
                int backIndex = index - 1;
                for (;;) {
                    // Running out of earlier fixes before the window fills leaves candidateIndex
                    // unchanged, so the first fixes of a track neither open nor close a run.
                    if (backIndex < 0) {
                        break;
                    } else {
                        long previousTime;
                        double previousLatitude;
                        double previousLongitude;
                        Fix backFix = routePoints.get(backIndex--);
                        previousTime = backFix.timestamp;
                        previousLatitude = backFix.latitude;
                        previousLongitude = backFix.longitude;
                        double segmentDistance =
                            RouteFinder.vincentyDistance(
                                anchorLatitude, anchorLongitude, previousLatitude, previousLongitude
                            );
                        // segmentTime is zero for fixes that share a timestamp. Such a segment
                        // adds its distance but cannot close the window, and the test below also
                        // keeps it out of the division.
                        long segmentTime = currentTime - previousTime;
                        if (segmentTime != 0
                            && timeWindow + segmentTime >= windowSize
                            )
                        {
                            // Only the part of the last segment that fits in the window counts, by
                            // linear interpolation. Example: seconds = 10 and fixes 1000 ms and 3
                            // distance units apart. Nine whole segments give timeWindow 9000 and
                            // distance 27, and the tenth adds 3 * (10000 - 9000) / 1000 = 3, so
                            // windowDistance is 30.
                            windowDistance +=
                                segmentDistance
                                * (windowSize - timeWindow)
                                / segmentTime;

                            // Average speed in distance units per second; in the example above, 30
                            // * 1000 / 10000 = 3.
                            double fixSpeed = windowDistance * 1000.0 / windowSize;
                            // The altitude change is the absolute difference between the current
                            // fix and the fix where the window closed, not the largest change
                            // inside the window.
                            int windowAltitude = fix.altitude - backFix.altitude;
                            if (windowAltitude < 0)
                                windowAltitude = -windowAltitude;

                            // A qualifying window opens a run only when none is open, so
                            // candidateIndex keeps the first index of the run. Any failing window
                            // closes the run.
                            if ((fixSpeed <= speedThreshold) && (windowAltitude <= altitudeThreshold)) {
                                if (candidateIndex < 0)
                                    candidateIndex = index;
                            } else {
                                candidateIndex = -1;
                            }
                            // Once a window is decided the walk back stops, and the outer loop
                            // moves to the next fix.
                            break;
                        }
                        // The whole segment fits inside the window, so add it and move the anchor
                        // and the reference time back to the earlier fix for the next step.
                        timeWindow += segmentTime;
                        windowDistance += segmentDistance;
                        anchorLatitude = previousLatitude;
                        anchorLongitude = previousLongitude;
                        currentTime = previousTime;
                    }
                }
            }
            // candidateIndex is at least 1 when set, because the outer loop starts at 1, so this
            // test only rejects -1.
            if (candidateIndex > 0) {
                Fix candidateFix = routePoints.get(candidateIndex);
                long referenceTime = candidateFix.timestamp;
                // Stand-still time in milliseconds, widened to long before multiplying.
                long timeThreshold = (long) standStillTime;
                timeThreshold *= 1000L;
                // Scans over the stand-still period; the candidate index is returned unchanged
                for (int idx = candidateIndex; idx < routePoints.size(); idx++) {
                    Fix checkFix = routePoints.get(idx);
                    long timeDifference = checkFix.timestamp - referenceTime;
                    if (timeDifference >= timeThreshold)
                        break;
                }
                result = candidateIndex;
            }
        }
        return result;
    }


    /**
     * Builds a new DisplayOptions from the default shared preferences, using string resources as
     * the default for every numeric setting that has no stored value. Each number is stored as a
     * string, trimmed and parsed with Integer.parseInt. Text that does not parse, including an
     * empty string, becomes 0, and negative values are raised to 0. The three boolean switches
     * default to false. Nothing is written back to the preferences.
     */
    static DisplayOptions loadDisplayOptions(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        DisplayOptions settings = new DisplayOptions();

        settings.searchEnabled = preferences.getBoolean("autoStartSearchEnable", false);
        // The resource value is the default when the key is absent. The null check below covers a
        // null return, so trim never sees null.
        String value = preferences.getString("autoStartSearchCount",
                context.getString(R.string.auto_start_search_points));
        if (value == null)
            value = context.getString(R.string.auto_start_search_points);
        try {
            settings.searchCount = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            settings.searchCount = 0;
        }
        // A search over fewer than two points counts as off: 1, negative and unparsable counts all
        // become 0, while 2 and more are kept.
        if (settings.searchCount < 2)
            settings.searchCount = 0;

        // The remaining settings follow the same pattern: stored string or resource default,
        // parse, 0 on failure, negatives clamped to 0.
        value = preferences.getString("autoStartSearchDistance",
                context.getString(R.string.auto_start_search_distance));
        if (value == null)
            value = context.getString(R.string.auto_start_search_distance);
        try {
            settings.searchDistance = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            settings.searchDistance = 0;
        }
        if (settings.searchDistance < 0)
            settings.searchDistance = 0;

        // Preference keys are matched exactly as written here, so changing a key string stops
        // stored values from being found.
        settings.cylinderEnabled = preferences.getBoolean("autoStartSylinderEnable", false);
        value = preferences.getString("autoStartSylinderRadius",
                context.getString(R.string.auto_start_sylinder_radius));
        if (value == null)
            value = context.getString(R.string.auto_start_sylinder_radius);
        try {
            settings.cylinderRadius = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            settings.cylinderRadius = 0;
        }
        if (settings.cylinderRadius < 0)
            settings.cylinderRadius = 0;

        value = preferences.getString("autoStartSylinderTop",
                context.getString(R.string.auto_start_sylinder_above));
        if (value == null)
            value = context.getString(R.string.auto_start_sylinder_above);
        try {
            settings.cylinderAbove = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            settings.cylinderAbove = 0;
        }
        if (settings.cylinderAbove < 0)
            settings.cylinderAbove = 0;

        value = preferences.getString("autoStartSylinderBottom",
                context.getString(R.string.auto_start_sylinder_below));
        if (value == null)
            value = context.getString(R.string.auto_start_sylinder_below);
        try {
            settings.cylinderBelow = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            settings.cylinderBelow = 0;
        }
        if (settings.cylinderBelow < 0)
            settings.cylinderBelow = 0;

        value = preferences.getString("autoStartSylinderPrepend",
                context.getString(R.string.auto_start_sylinder_prepend));
        if (value == null)
            value = context.getString(R.string.auto_start_sylinder_prepend);
        try {
            settings.cylinderPrepend = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            settings.cylinderPrepend = 0;
        }
        if (settings.cylinderPrepend < 0)
            settings.cylinderPrepend = 0;

        // Speed settings use the same defaults-and-clamp rule: an on/off flag, then value, time
        // and prepend counts that are never negative.
        settings.speedEnabled = preferences.getBoolean("autoStartSpeedEnable", false);
        value = preferences.getString("autoStartSpeedValue",
                context.getString(R.string.auto_start_speed_value));
        if (value == null)
            value = context.getString(R.string.auto_start_speed_value);
        try {
            settings.speedValue = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            settings.speedValue = 0;
        }
        if (settings.speedValue < 0)
            settings.speedValue = 0;

        value = preferences.getString("autoStartSpeedTime",
                context.getString(R.string.auto_start_speed_time));
        if (value == null)
            value = context.getString(R.string.auto_start_speed_time);
        try {
            settings.speedTime = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            settings.speedTime = 0;
        }
        if (settings.speedTime < 0)
            settings.speedTime = 0;

        value = preferences.getString("autoStartSpeedPrepend",
                context.getString(R.string.auto_start_speed_prepend));
        if (value == null)
            value = context.getString(R.string.auto_start_speed_prepend);
        try {
            settings.speedPrepend = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            settings.speedPrepend = 0;
        }
        if (settings.speedPrepend < 0)
            settings.speedPrepend = 0;

        return settings;
    }


    /**
     * Widens a byte without sign extension, mapping -128..-1 to 128..255; for example (byte) 0xF0
     * gives 240.
     */
    public static int toUnsignedByte(byte value)
    {
        return value & 0xff;
    }

    /**
     * Big-endian, high byte first: 0x12 and 0x34 give 0x1234. The result is always in 0..65535.
     */
    public static int toUnsignedShort(byte high, byte low)
    {
        int value = toUnsignedByte(high);
        return (value << 8) | toUnsignedByte(low);
    }

    /**
     * Big-endian 24-bit value built on toUnsignedShort, in the range 0..16777215.
     */
    public static int toUnsigned24(byte byte1, byte byte2, byte byte3)
    {
        int value = toUnsignedShort(byte1, byte2);
        return (value << 8) | toUnsignedByte(byte3);
    }

    /**
     * Big-endian 32 bits in an int. The bit pattern is exact, but a first byte of 0x80 or more
     * gives a negative int, so four 0xFF bytes give -1; readUnsignedInt32 returns the non-negative
     * value as a long instead.
     */
    public static int toUnsignedInt32(byte byte1, byte byte2, byte byte3, byte byte4)
    {
        int value = toUnsigned24(byte1, byte2, byte3);
        return (value << 8) | toUnsignedByte(byte4);
    }


    /**
     * Reads a big-endian two's complement 16-bit value. It assembles the low 15 bits and subtracts
     * 0x8000 when the sign bit of byte1 is set. Example: 0xFF, 0xFE gives 0x7FFE - 0x8000 = -2.
     * The range is -32768..32767.
     */
    public static int readInt16(
            byte byte1, byte byte2)
    {
        int result;
        result  = (byte1 & 0x7f) << 8;
        result += byte2 & 0xff;

        boolean negative = ((byte1 & 0x80) != 0);
        if (negative) {
            result -= 0x00008000;
        }
        return result;
    }

    /**
     * Same scheme for 24 bits, subtracting 0x800000 when the top bit is set; 0x80, 0x00, 0x00
     * gives -8388608.
     */
    public static int readInt24(
            byte byte1,
            byte byte2,
            byte byte3)
    {
        int result;
        result  = (byte1 & 0x7f) << 8;
        result += byte2 & 0xff;
        result <<= 8;
        result += byte3 & 0xff;

        boolean negative = ((byte1 & 0x80) != 0);
        if (negative) {
            result -= 0x00800000;
        }
        return result;
    }

    /**
     * Same scheme for 32 bits. Subtracting 0x80000000, which is Integer.MIN_VALUE, wraps in int
     * arithmetic to the correct negative value: 0xFF, 0xFF, 0xFF, 0xFF gives 0x7FFFFFFF -
     * 0x80000000 = -1.
     */
    public static int readInt32(
            byte byte1,
            byte byte2,
            byte byte3,
            byte byte4)
    {
        int result;
        result  = (byte1 & 0x7f) << 8;
        result += byte2 & 0xff;
        result <<= 8;
        result += byte3 & 0xff;
        result <<= 8;
        result += byte4 & 0xff;

        boolean negative = ((byte1 & 0x80) != 0);
        if (negative) {
            result -= 0x80000000;
        }
        return result;
    }


    /**
     * Parses one or more ASCII decimal digits with no sign, spaces or separators. An empty string
     * or any other character throws NumberFormatException. There is no range check, so values
     * beyond Integer.MAX_VALUE wrap as int arithmetic does.
     */
    public static int parseUnsignedInt(String number)
    {
        if (number.length() == 0)
            throw new NumberFormatException();

        int result = 0;
        for (int scanIndex = 0; scanIndex < number.length(); scanIndex++) {
            int c = number.charAt(scanIndex);
            if ((c < '0') || (c > '9'))
                throw new NumberFormatException();
            c -= '0';
            result = result * 10 + c;
        }
        return result;
    }


    /**
     * Works like parseUnsignedInt but accepts one leading '+' or '-'. A sign with no digits after
     * it skips the loop and returns 0, and overflow is not detected.
     */
    public static int parseSignedInt(String number)
    {
        if (number.length() == 0)
            throw new NumberFormatException();

        boolean negate = false;
        int scanIndex = 0;
        if (number.charAt(0) == '-') {
            negate = true; scanIndex = 1;
        } else if (number.charAt(0) == '+') {
            scanIndex = 1;
        }

        int result = 0;
        while (scanIndex < number.length()) {
            int c = number.charAt(scanIndex++);
            if ((c < '0') || (c > '9'))
                throw new NumberFormatException();
            c -= '0';
            result *= 10;
            result += c;
        }

        int sign = (negate ? -1 : 1);
        return sign * result;
    }


    // Two decimal digit characters
    static int parseTwoDigits(byte tens, byte ones)
    {
        // The digits arrive as raw bytes: '4' and '7' give 47. A non-digit in either position
        // throws NumberFormatException.
        if ((tens < '0') || (tens > '9'))
            throw new NumberFormatException();
        int result = tens - '0';
        if ((ones < '0') || (ones > '9'))
            throw new NumberFormatException();
        return result * 10 + (ones - '0');
    }


    /**
     * Big-endian unsigned 32-bit value in a long. Adding 256 to a negative byte undoes sign
     * extension, so four 0xFF bytes give 4294967295, and the result is always in 0..4294967295.
     */
    static long readUnsignedInt32(
            byte byte1, byte byte2, byte byte3, byte byte4)
    {
        long value1 = byte1;
        if (value1 < 0)
            value1 += 256;
        long result = value1;

        result <<= 8;
        long value2 = byte2;
        if (value2 < 0)
            value2 += 256;
        result += value2;

        result <<= 8;
        long value3 = byte3;
        if (value3 < 0)
            value3 += 256;
        result += value3;

        result <<= 8;
        long value4 = byte4;
        if (value4 < 0)
            value4 += 256;
        result += value4;

        return result;
    }


    /**
     * Big-endian signed 32-bit value returned as a long. It assembles the low 31 bits and
     * subtracts 2^31 when the sign bit of byte1 is set, so 0xFF, 0xFF, 0xFF, 0xFF gives 2147483647
     * - 2147483648 = -1. The range matches readInt32.
     */
    static long readInt32AsLong(
            byte byte1, byte byte2, byte byte3, byte byte4)
    {
        long value1 = (byte1 & 0x7f);
        long result = value1;

        result <<= 8;
        long value2 = (byte2 & 0xff);
        result += value2;

        result <<= 8;
        long value3 = (byte3 & 0xff);
        result += value3;

        result <<= 8;
        long value4 = (byte4 & 0xff);
        result += value4;

        boolean negative = ((byte1 & 0x80) != 0);
        // The leading zeros in the literal do not change its value, which is 2^31 = 2147483648.
        if (negative)
            result -= 0x00000000080000000L;

        return result;
    }


    // Little-endian IEEE 754 float
    static float readFloat(byte byte1, byte byte2, byte byte3, byte byte4)
    {
        // byte1 is the least significant byte: 0x00, 0x00, 0x80, 0x3F assemble 0x3F800000, which
        // is 1.0f.
        return Float.intBitsToFloat((byte1 & 0xff)
            | (byte2 & 0xff) << 8
            | (byte3 & 0xff) << 16
            | (byte4 & 0xff) << 24);
    }


    /**
     * Parses a hemisphere letter, optional spaces, whole degrees, one separator character and
     * decimal minutes, and returns signed radians. Only upper-case N or S for latitude and E or W
     * for longitude are accepted, and S or W make the result negative. Example: "N 60 30.5" gives
     * 60 + 30.5 / 60 = 60.5083 degrees, times CONV. The separator may be any non-digit and is not
     * examined. Minutes are not limited to below 60; only the combined degrees are range-checked.
     */
    static double parseDmsCoordinate(
            String dmsCoordinate, boolean isLongitude)
    {
        if (dmsCoordinate.length() == 0)
            throw new NumberFormatException();

        double sign = 1.0;
        char directionChar = dmsCoordinate.charAt(0);
        if (isLongitude) {
            switch (directionChar) {
            case 'W':
                sign = -1.0; break;
            case 'E':
                break;
            default:
                throw new NumberFormatException();
            }
        } else {
            switch (directionChar) {
            case 'S':
                sign = -1.0; break;
            case 'N':
                break;
            default:
                throw new NumberFormatException();
            }
        }

        int degreesIndex;
        // Skips spaces after the letter. A letter followed only by spaces throws below.
        for (degreesIndex = 1; degreesIndex < dmsCoordinate.length(); ) {
            char currentChar = dmsCoordinate.charAt(degreesIndex);
            if (currentChar != ' ')
                break;
            degreesIndex++;
        }

        if (degreesIndex >= dmsCoordinate.length())
            throw new NumberFormatException();

        char currentChar = dmsCoordinate.charAt(degreesIndex);
        // A digit is required here, so the degrees always have at least one digit.
        if ((currentChar < '0') || (currentChar > '9'))
            throw new NumberFormatException();

        degreesIndex++;

        // parse an int representing degrees
        double parsedMaxDegrees = currentChar - '0';
        int minutesIndex;
        for (minutesIndex = degreesIndex; minutesIndex < dmsCoordinate.length(); ) {
            currentChar = dmsCoordinate.charAt(minutesIndex);
            if (currentChar < '0' || currentChar > '9')
                break;
            parsedMaxDegrees *= 10.0;
            parsedMaxDegrees += currentChar - '0';
            minutesIndex++;
        }

        // A separator must follow the degrees
        if (minutesIndex >= dmsCoordinate.length())
            throw new NumberFormatException();

        // Everything after the separator must be an unsigned decimal. An empty remainder or any
        // further text throws from parseUnsignedDecimal.
        String fractionalMinutesString = dmsCoordinate.substring(minutesIndex + 1);
        double parsedMinutes = parseUnsignedDecimal(fractionalMinutesString);

        double decimalDegrees = parsedMaxDegrees;
        decimalDegrees += (parsedMinutes / 60.0);

        // Exactly 90 degrees of latitude or 180 of longitude is rejected along with anything
        // larger, so the limits themselves cannot be given.
        if (!isLongitude)
            if (decimalDegrees >= 90.0)
                throw new NumberFormatException();
        if (isLongitude)
            if (decimalDegrees >= 180.0)
                throw new NumberFormatException();

        return sign * decimalDegrees * CONV;
    }


    /**
     * Parses degrees, degrees and minutes, or degrees, minutes and seconds, and returns signed
     * radians. Only the last field may have a decimal fraction, and the hemisphere letter may come
     * before or after the number. Fields are separated by one or more spaces. Letters are
     * case-insensitive, and S or W give a negative result. Whole degrees must stay below 90 for
     * latitude or 180 for longitude, and whole minutes and seconds below 60. Any other layout
     * throws NumberFormatException.
     */
    static double parseCoordinate(
            String coordinateString, boolean isLongitude)
    {
        coordinateString = coordinateString.trim();
        int coordinateStringLength = coordinateString.length();
        if (coordinateStringLength < 2)
            throw new NumberFormatException();

        int index = 0;
        char directionCharacter;

        char currentChar = coordinateString.charAt(0);
        // When the text starts with a digit, the hemisphere letter is its last character. The
        // length is shortened to drop the letter and any spaces before it, so "60 30 N" leaves "60
        // 30" to parse.
        if ((currentChar >= '0') && (currentChar <= '9')) {
            coordinateStringLength--;
            directionCharacter = coordinateString.charAt(coordinateStringLength);
            for (;;) {
                if (coordinateString.charAt(coordinateStringLength - 1) != ' ')
                    break;
                coordinateStringLength--;
            }
        } else {
            // Otherwise the first character is the letter, and the number starts after any spaces.
            // Nothing but spaces after the letter throws.
            directionCharacter = currentChar;
            index = 1;
            for (;;) {
                if (index >= coordinateStringLength)
                    throw new NumberFormatException();
                currentChar = coordinateString.charAt(index);
                if (currentChar != ' ')
                    break;
                index++;
            }
        }

        int maxValue;
        // The sign starts negative. E or N make it positive, W or S leave it as is, and any other
        // letter throws.
        double sign = -1.0;

        if (isLongitude) {
            maxValue = 180;
            switch (directionCharacter) {
            case 'e':
            case 'E':
                sign = 1.0; break;
            case 'w':
            case 'W':
                break;
            default:
                throw new NumberFormatException();
            }
        } else {
            maxValue = 90;
            switch (directionCharacter) {
            case 'n':
            case 'N':
                sign = 1.0; break;
            case 's':
            case 'S':
                break;
            default:
                throw new NumberFormatException();
            }
        }
        // Folding CONV into the sign makes every return below produce radians.
        sign *= CONV;

        // If the first degree character is the whole number, the value is that single digit: "5N"
        // gives 5 degrees.
        int degreeCharacter = coordinateString.charAt(index++);
        int numericDegrees = degreeCharacter - '0';
        if (index >= coordinateStringLength)
            return sign * (double) numericDegrees;

        for (; index < coordinateStringLength; index++) {
            degreeCharacter = coordinateString.charAt(index);
            if ((degreeCharacter < '0') || (degreeCharacter > '9'))
                break;
            int digit = degreeCharacter - '0';
            numericDegrees = 10 * numericDegrees + digit;
            // Checked after each digit, so 89 passes for latitude, while 90 or 123 throws as soon
            // as the running value reaches 90.
            if (numericDegrees >= maxValue)
                throw new NumberFormatException();
        }

        if (index >= coordinateStringLength)
            return sign * (double) numericDegrees;

        // A '.' after the degrees starts a fraction of a degree that must run to the end: "12.25
        // N" gives 12 + 0.2 + 0.05 degrees. A trailing '.' with no digits returns the whole
        // degrees.
        if (degreeCharacter == '.') {
            if ((index + 1) >= coordinateStringLength)
                return sign * (double) numericDegrees;

            double powerOfTen = 0.1;
            double degreeMantissa = 0.0;

            for (index++; index < coordinateStringLength; index++) {
                degreeCharacter = coordinateString.charAt(index);
                if ((degreeCharacter < '0') || (degreeCharacter > '9'))
                    throw new NumberFormatException();
                degreeCharacter -= '0';
                degreeMantissa += degreeCharacter * powerOfTen;
                powerOfTen *= 0.1;
            }
            degreeMantissa += numericDegrees;
            return sign * degreeMantissa;
        } else


        if (degreeCharacter == ' ') {
            index++;
            while (index < coordinateStringLength) {
                degreeCharacter = coordinateString.charAt(index);
                if (degreeCharacter != ' ')
                    break;
                index++;
            }
            if ((degreeCharacter < '0') || (degreeCharacter > '9'))
                throw new NumberFormatException();
            int numericMinutes = degreeCharacter - '0';
            if (index + 1 >= coordinateStringLength)
                return sign * ((double) numericMinutes / 60.0 + (double) numericDegrees);
            for (index++; index < coordinateStringLength; index++) {
                degreeCharacter = coordinateString.charAt(index);
                if ((degreeCharacter < '0') || (degreeCharacter > '9'))
                    break;
                int digit = degreeCharacter - '0';
                numericMinutes = 10 * numericMinutes + digit;
                // Whole minutes must stay below 60: 59 passes and 60 throws.
                if (numericMinutes >= 60)
                    throw new NumberFormatException();
            }
            if (index >= coordinateStringLength)
                return sign * ((double) numericMinutes / 60.0 + (double) numericDegrees);
            // A '.' after the minutes gives fractional minutes up to the end of the text: "47 12.5
            // N" gives 47 + 12.5 / 60 = 47.2083 degrees.
            if (degreeCharacter == '.') {
                if (index + 1 >= coordinateStringLength)
                    return sign * ((double) numericMinutes / 60.0 + (double) numericDegrees);

                double  powerOfTen = 0.1;
                double minuteMantissa = 0.0;
                for (index++; index < coordinateStringLength; index++) {
                    degreeCharacter = coordinateString.charAt(index);
                    if ((degreeCharacter < '0') || (degreeCharacter > '9'))
                        throw new NumberFormatException();
                    degreeCharacter -= '0';
                    minuteMantissa += degreeCharacter * powerOfTen;
                    powerOfTen *= 0.1;
                }
                minuteMantissa += numericMinutes;
                return sign * ((double) minuteMantissa / 60.0 + (double) numericDegrees);
            } else
            if (degreeCharacter == ' ') {
                index++;
                while (index < coordinateStringLength) {
                    degreeCharacter = coordinateString.charAt(index);
                    if (degreeCharacter != ' ')
                        break;
                    index++;
                }
                if ((degreeCharacter < '0') || (degreeCharacter > '9'))
                    throw new NumberFormatException();
                int numericSeconds = degreeCharacter - '0';
                if (index + 1 >= coordinateStringLength)
                    return sign * ((double) numericSeconds / 3600.0
                        + (double) numericMinutes / 60.0
                        + (double) numericDegrees
                    );
                for (index++; index < coordinateStringLength; index++) {
                    degreeCharacter = coordinateString.charAt(index);
                    if ((degreeCharacter < '0') || (degreeCharacter > '9'))
                        break;
                    int digit = degreeCharacter - '0';
                    numericSeconds = 10 * numericSeconds + digit;
                    if (numericSeconds >= 60)
                        throw new NumberFormatException();
                }
                if (index >= coordinateStringLength)
                    return sign * ((double) numericSeconds / 3600.0
                        + (double) numericMinutes / 60.0
                        + (double) numericDegrees
                    );
                if (degreeCharacter == '.') {
                    if (index + 1 >= coordinateStringLength)
                        return sign * ((double) numericSeconds / 3600.0
                            + (double) numericMinutes / 60.0
                            + (double) numericDegrees
                        );

                    double powerOfTen = 0.1;
                    double secondMantissa = 0.0;
                    for (index++; index < coordinateStringLength; index++) {
                        degreeCharacter = coordinateString.charAt(index);
                        if ((degreeCharacter < '0') || (degreeCharacter > '9'))
                            throw new NumberFormatException();
                        degreeCharacter -= '0';
                        secondMantissa += degreeCharacter * powerOfTen;
                        powerOfTen *= 0.1;
                    }
                    secondMantissa += numericSeconds;
                    return sign * ((double) secondMantissa / 3600.0
                        + (double) numericMinutes / 60.0
                        + (double) numericDegrees
                    );
                } else {
                    throw new NumberFormatException();
                }
            } else {
                throw new NumberFormatException();
            }
        } else {
            // Any character other than '.' or a space after a whole field throws
            // NumberFormatException; the same rule applies after the minutes and the seconds.
            throw new NumberFormatException();
        }
    }


    // Parses "D[:M[:S]][.fraction]" followed by a hemisphere letter
    static double parseNmeaCoordinate(
            String compressedCoordinateString,
            boolean isLongitude)
    {
        // The last character is the hemisphere letter and the loop excludes it. A one-character
        // input has no digits and yields zero for a valid letter.
        int coordinateLength = compressedCoordinateString.length();
        if (coordinateLength == 0)
            throw new NumberFormatException();

        // The state machine reads the first digit of a field, then more digits or a separator,
        // then fraction digits. lastValue holds the current field's digits, and fieldIndex counts
        // fields: 0 for degrees, 1 for minutes, 2 for seconds.
        final int STATE_WAIT_FOR_NUMBER   = 0,
                  STATE_WAIT_FOR_PERIOD   = 1,
                  STATE_WAIT_FOR_FRACTION = 2;

        int state = STATE_WAIT_FOR_NUMBER;
        int lastValue = 0;
        int fieldIndex = 0;
        double accumCoordinate = 0.0;
        double digitMultiplier = 0.0;

        // Example: "12:30.5N" gives 12, then 30/60 at the '.', then 5 * 0.1/60, which adds up to
        // 12.5083 degrees before the conversion to radians.
        for (int index = 0; index < coordinateLength - 1; index++) {
            int coordinateValue = compressedCoordinateString.charAt(index);
            switch (state) {
            // Parse first digit of a field
            case STATE_WAIT_FOR_NUMBER:
                if ((coordinateValue < '0') || (coordinateValue > '9')) {
                    throw new NumberFormatException();
                }

                // A field followed by no separator is added to the total only when its last digit
                // is the character just before the letter. Fields that end at a separator are
                // added there instead.
                lastValue = coordinateValue - '0';
                if (index == coordinateLength - 2) {
                    // Last digit before the hemisphere letter
                    if (fieldIndex == 0)
                        accumCoordinate = lastValue;
                    else
                        accumCoordinate += lastValue / (fieldIndex == 1 ? 60.0 : 3600.0);
                }
                state = STATE_WAIT_FOR_PERIOD;
                break;

            case STATE_WAIT_FOR_PERIOD:
                if ((coordinateValue >= '0') && (coordinateValue <= '9')) {
                    lastValue = lastValue * 10 + coordinateValue - '0';
                    if (index == coordinateLength - 2) {
                        switch (fieldIndex) {
                        case 0:
                            accumCoordinate = lastValue;
                            break;
                        case 1:
                            accumCoordinate += lastValue / 60.0;
                            break;
                        default:
                            accumCoordinate += lastValue / 3600.0;
                            break;
                        }
                    }
                } else
                if ((coordinateValue == '.') || (coordinateValue == ':')) {
                    // On a separator, the finished field is added with weight 1, 1/60 or 1/3600.
                    // The weight of the next fraction digit is then set to a tenth of that unit:
                    // 0.1/60 for minutes and 0.1/3600 for seconds.
                    double fractionMultiplier = 0.1;

                    switch (fieldIndex) {
                    case 0:
                        accumCoordinate = lastValue;
                        break;
                    case 1:
                        accumCoordinate += lastValue / 60.0;
                        fractionMultiplier = 0.0016666666666666668;
                        break;
                    default:
                        accumCoordinate += lastValue / 3600.0;
                        fractionMultiplier = 2.777777777777778e-05;
                        break;
                    }

                    // ':' moves to the next field, and a third ':' throws. '.' switches to
                    // fraction digits, after which only digits may follow.
                    digitMultiplier = fractionMultiplier;
                    if (coordinateValue == '.')
                    {
                        state = STATE_WAIT_FOR_FRACTION;
                    } else {
                        fieldIndex += 1;
                        if (fieldIndex > 2) {
                            throw new NumberFormatException();
                        }
                        state = STATE_WAIT_FOR_NUMBER;
                    }
                } else {
                    throw new NumberFormatException();
                }
                break;

            // Parse digits after period
            case STATE_WAIT_FOR_FRACTION:
                if ((coordinateValue >= '0') && (coordinateValue <= '9')) {
                    // Each fraction digit is worth a tenth of the one before it, in units of the
                    // field it follows.
                    accumCoordinate += (coordinateValue - '0') * digitMultiplier;
                    digitMultiplier *= 0.1;
                } else {
                    throw new NumberFormatException();
                }
                break;
            }
        }

        // The letter is case-insensitive and must match the axis. N or E give a positive result, S
        // or W a negative one, and a letter for the other axis or any other character throws.
        char hemisphere = compressedCoordinateString.charAt(coordinateLength - 1);
        boolean negative =
            ((hemisphere == 'S') || (hemisphere == 's')) && !isLongitude
            || ((hemisphere == 'W') || (hemisphere == 'w')) && isLongitude;

        boolean positive =
            ((hemisphere == 'N') || (hemisphere == 'n')) && !isLongitude
            || ((hemisphere == 'E') || (hemisphere == 'e')) && isLongitude;

        if (negative)
            return -accumCoordinate * CONV;
        else
        if (positive)
            return accumCoordinate * CONV;
        else
            throw new NumberFormatException();
    }

    /**
     * Parses digits with at most one '.': "30.25" gives 30 + 0.2 + 0.05. Signs, spaces and a
     * second '.' throw, and so does an empty string. "." alone returns 0, and "12." returns 12.
     */
    static double parseUnsignedDecimal(String unsignedDecimal)
    {
        if (unsignedDecimal.length() == 0)
            throw new NumberFormatException();

        int integerIndex = 0;
        double integerMantissa = 0.0;
        for (; integerIndex < unsignedDecimal.length(); integerIndex++) {
            char currentChar = unsignedDecimal.charAt(integerIndex);
            if (currentChar == '.')
                break;
            if ((currentChar < '0') || (currentChar > '9'))
                throw new NumberFormatException();
            int digitValue = currentChar - '0';
            integerMantissa *= 10.0;
            integerMantissa += digitValue;
        }

        // When no '.' was found, integerIndex equals the length, so the fraction loop starts past
        // the end and does nothing.
        int fractionIndex = integerIndex + 1;
        double fractionMultiplier = 0.1;
        double fractionalMantissa = 0.0;

        for (; fractionIndex < unsignedDecimal.length(); fractionIndex++) {
            char digitChar = unsignedDecimal.charAt(fractionIndex);
            if ((digitChar < '0') || (digitChar > '9'))
                throw new NumberFormatException();
            int digitValue = digitChar - '0';
            fractionalMantissa += digitValue * fractionMultiplier;
            fractionMultiplier *= 0.1;
        }
        integerMantissa += fractionalMantissa;

        return integerMantissa;
    }


    /**
     * Parses an optional '+' or '-', digits and an optional fraction: "-12.5" gives -12.5. An
     * empty string throws, but a lone sign or "." returns zero.
     */
    static double parseDecimal(String decimal)
    {
        if (decimal.length() == 0)
            throw new NumberFormatException();

        boolean negate = false;
        int digitIndex = 0;

        switch(decimal.charAt(0)) {
        case '-':
            negate = true; digitIndex = 1;
            break;
        case '+':
            digitIndex = 1;
            break;
        default:
            break;
        }

        double accumulator = 0.0;
        while (digitIndex < decimal.length()) {
            char digitChar = decimal.charAt(digitIndex);
            // The fraction is parsed to the end of the string and the outer loop ends. Any
            // non-digit in it, including a second '.', throws.
            if (digitChar == '.') {
                double fractionMultiplier = 0.1;
                double accumulatedFraction = 0.0;

                int fractionalDigitIndex = digitIndex + 1;
                while (fractionalDigitIndex < decimal.length()) {
                    digitChar = decimal.charAt(fractionalDigitIndex++);
                    if (digitChar < '0' || (digitChar > '9'))
                        throw new NumberFormatException();

                    int fractionDigitValue = digitChar - '0';
                    accumulatedFraction += fractionDigitValue * fractionMultiplier;
                    fractionMultiplier *= 0.1;
                }
                accumulator += accumulatedFraction;
                break;
            } else
            if ((digitChar < '0') || (digitChar > '9'))
                throw new NumberFormatException();

            int digitValue = digitChar - '0';
            accumulator *= 10.0;
            accumulator += digitValue;

            digitIndex += 1;
        }
        int sign = 1;
        if (negate)
            sign = -1;
        return sign * accumulator;
    }

    /**
     * Turns an even-length hex string into bytes, high digit first, with letters in either case:
     * "1aFF" gives 0x1A and 0xFF, which is -1 as a Java byte. An empty or odd-length string, or
     * any other character, throws NumberFormatException.
     */
    static byte[] hexToBytes(String hex)
    {
        int length = hex.length();

        if ((length == 0) || ((length & 1) != 0))
            throw new NumberFormatException();

        byte[] bytes = new byte[length / 2];

        for (int i = 0; i < length; i++) {
            int c = hex.charAt(i);
            switch (c) {
            case '0': case '1': case '2': case '3':
            case '4': case '5': case '6': case '7':
            case '8': case '9':
                c -= '0';
                break;
            case 'a': case 'b': case 'c':
            case 'd': case 'e': case 'f':
                c -= 'a';
                c += 10;
                break;
            case 'A': case 'B': case 'C':
            case 'D': case 'E': case 'F':
                c -= 'A';
                c += 10;
                break;
            default:
                throw new NumberFormatException();
            }
            // An even position stores the high digit. The odd position after it shifts that digit
            // up four bits and adds the low digit, so 1 then 10 gives 16 + 10 = 26.
            if ((i & 1) == 0)
                bytes[i / 2] = (byte) c;
            else
                bytes[i / 2] = (byte) ((bytes[i / 2] << 4) + c);
        }
        return bytes;
    }

    /**
     * Maps one ASCII hex digit byte, in either case, to 0..15. Anything else throws
     * NumberFormatException.
     */
    private static int hexDigitValue(byte digit)
    {
        if ((digit >= '0') && (digit <= '9'))
            return digit - '0';
        if ((digit >= 'A') && (digit <= 'F'))
            return digit - 'A' + 10;
        if ((digit >= 'a') && (digit <= 'f'))
            return digit - 'a' + 10;
        throw new NumberFormatException();
    }

    // Four hex digits as a signed 16-bit value
    static int parseSignedHex16(byte byte1, byte byte2, byte byte3, byte byte4)
    {
        // A first digit of 8 or more means the sign bit is set, so 0x10000 is subtracted: "FFFE"
        // gives 65534 - 65536 = -2, while "7FFF" stays 32767.
        int first = hexDigitValue(byte1);
        int offset = (first < 8) ? 0 : 0x10000;
        int result = first;
        result = (result << 4) + hexDigitValue(byte2);
        result = (result << 4) + hexDigitValue(byte3);
        result = (result << 4) + hexDigitValue(byte4);
        return result - offset;
    }

    // Six hex digits as a signed 24-bit value
    static int parseSignedHex24(byte byte1, byte byte2, byte byte3, byte byte4, byte byte5, byte byte6)
    {
        // The same rule for six digits, with 0x1000000: "800000" gives 8388608 - 16777216 =
        // -8388608.
        int first = hexDigitValue(byte1);
        int offset = (first < 8) ? 0 : 0x1000000;
        int result = first;
        result = (result << 4) + hexDigitValue(byte2);
        result = (result << 4) + hexDigitValue(byte3);
        result = (result << 4) + hexDigitValue(byte4);
        result = (result << 4) + hexDigitValue(byte5);
        result = (result << 4) + hexDigitValue(byte6);
        return result - offset;
    }

    /**
     * Two hex digit bytes, high first, give 0..255; '7' and 'F' give 127.
     */
    static int parseHexByte(byte high, byte low)
    {
        int result = hexDigitValue(high) << 4;
        return result + hexDigitValue(low);
    }

    /**
     * Four hex digit bytes, most significant first, give an unsigned value in 0..65535. Unlike
     * parseSignedHex16 there is no sign handling.
     */
    static int parseHex16(byte byte1, byte byte2, byte byte3, byte byte4)
    {
        int result = hexDigitValue(byte1);
        result = (result << 4) + hexDigitValue(byte2);
        result = (result << 4) + hexDigitValue(byte3);
        result = (result << 4) + hexDigitValue(byte4);
        return result;
    }

    /**
     * Splits a serial byte buffer into text lines. Flow-control bytes are removed, and each line
     * ends at '\n', dropping one '\r' just before it. Empty lines are skipped. An unterminated
     * last line is kept, without a final '\r'. Each byte becomes a character through
     * CharTable.chars. The compaction overwrites the input array. Example: "AB\r\n\nC" gives "AB"
     * and "C".
     */
    static ArrayList<String> decodeLines(
            byte[] quotedSerialLines)
    {
        ArrayList<String> decodedLines = new ArrayList<String>();
        int quotedLength = quotedSerialLines.length;

        // remove XON/XOFF flow control bytes
        int compactLength = 0;
        for (int entryIndex = 0; entryIndex < quotedLength; entryIndex++) {
            int entryValue = quotedSerialLines[entryIndex];
            if ((entryValue == (byte)0x11)
                || (entryValue == (byte)0x13)
                ) continue;

            // The kept bytes are written back into the same array. Until the first byte is removed
            // both indexes are equal, so no copy is needed.
            if (compactLength != entryIndex)
                quotedSerialLines[compactLength] = quotedSerialLines[entryIndex];

            compactLength += 1;
        }

        int startIndex = 0, endIndex;
        while (startIndex < compactLength) {
            // Scan for newline
            for (endIndex = startIndex; (endIndex < compactLength); endIndex++) {
                if (quotedSerialLines[endIndex] == '\n')
                    break;
            }
            // An unterminated last line ends at its last byte
            if (endIndex >= compactLength)
                endIndex = compactLength - 1;

            int lineLength;
            // matched a line
            if (quotedSerialLines[endIndex] == '\n') {
                lineLength = endIndex - startIndex;
                if ((lineLength > 0) && (quotedSerialLines[endIndex - 1] == '\r')) {
                    lineLength -= 1;
                }
            } else {
                lineLength = endIndex - startIndex;
                // An unterminated final line includes its last byte unless that byte is '\r'.
                int increment = (quotedSerialLines[endIndex] == '\r') ? 0 : 1;
                lineLength += increment;
            }

            if (lineLength > 0) {
                StringBuilder builder = new StringBuilder();
                for (int copyIndex = 0; copyIndex < lineLength; copyIndex++) {
                    // Java bytes are signed, so adding 128 maps -128..127 onto indexes 0..255 of
                    // CharTable.chars.
                    builder.append(CharTable.chars[quotedSerialLines[startIndex + copyIndex] + 128]);
                }
                decodedLines.add(builder.toString());
            }

            // Resuming after endIndex skips the '\n'. For the last line it moves past
            // compactLength, which ends the loop.
            startIndex = endIndex + 1;
        }

        return decodedLines;
    }

    // Returns the "$...*hh" sentences whose checksum matches
    static ArrayList<String> decodeChecksummedLines(
            byte[] checksummedSerialLines)
    {
        // Removes flow-control bytes and splits lines as decodeLines does, again overwriting the
        // input array. Each line is then scanned for '$'; the payload bytes up to '*' are XORed,
        // and two hex digits follow. A line is kept only if those digits equal the XOR. The kept
        // text runs from '$' to the byte before '*', so "$A*41" yields "$A", because 'A' is 0x41.
        ArrayList<String> decodedLines = new ArrayList<String>();
        int checksummedSerialLinesLength = checksummedSerialLines.length;

        int compactLength = 0;

        // remove XON/XOFF flow control bytes
        for (int mirrorIndex = 0; mirrorIndex < checksummedSerialLinesLength; mirrorIndex++) {
            // 17 and 19 are 0x11 and 0x13, the same bytes that decodeLines drops.
            if (!(checksummedSerialLines[mirrorIndex] == (byte) 17)) {
                if (!(checksummedSerialLines[mirrorIndex] == (byte) 19)) {
                    if (compactLength != mirrorIndex) {
                        checksummedSerialLines[compactLength] = checksummedSerialLines[mirrorIndex];
                    }
                    compactLength += 1;
                }
            }
        }

        for (int startIndex = 0, endIndex = 0; (startIndex < compactLength); startIndex = endIndex + 1) {
            int lineLength;

            // search for \n
            for (endIndex = startIndex; endIndex < compactLength; endIndex++) {
                if (checksummedSerialLines[endIndex] == '\n')
                    break;
            }
            // An unterminated last line ends at its last byte
            if (endIndex >= compactLength)
                endIndex = compactLength - 1;

            if (checksummedSerialLines[endIndex] == '\n') {
                lineLength = endIndex - startIndex;
                if ((lineLength > 0)
                        && (checksummedSerialLines[startIndex + lineLength - 1] == '\r'))
                    lineLength -= 1;
            } else {
                lineLength = endIndex - startIndex;
                if (checksummedSerialLines[endIndex] != '\r')
                    lineLength += 1;
            }

            if (lineLength > 0) {
                // The two checksum states, 2 and 3, are left by incrementing, so reading the
                // second digit lands exactly on STATE_READ_TRAILING, which is 4.
                final int STATE_LOOK_FOR_DOLLAR = 0;
                final int STATE_READ_PAYLOAD    = 1;
                final int STATE_READ_CHECKSUM   = 2;
                final int STATE_READ_TRAILING   = 4;

                int state = STATE_LOOK_FOR_DOLLAR;

                byte checksum = 0;
                byte nibble = 0;
                int checksummedStartIndex = 0;
                int checksummedEndIndex = 0;

                for (int inputIndex = 0; inputIndex < lineLength; inputIndex++) {
                    int position = startIndex + inputIndex;
                    int value = checksummedSerialLines[position];
                    if (state == STATE_LOOK_FOR_DOLLAR) {
                        // Text before the first '$' is ignored. Once the payload has started, a
                        // later '$' is part of it and is XORed like any other byte.
                        if (value == '$') {
                            state = STATE_READ_PAYLOAD;
                            checksummedStartIndex = position;
                            checksum = 0;
                        }
                    } else if (state == STATE_READ_PAYLOAD) {
                        if (value == '*') {
                            // The payload ends at the byte before '*', and that is the last byte
                            // copied when the line is accepted. The '$' itself is not XORed.
                            checksummedEndIndex = position - 1;
                            state = STATE_READ_CHECKSUM;
                            nibble = 0;
                        } else {
                            // The XOR is kept as a byte, the same type as the value built from the
                            // two hex digits, so the final comparison matches bit patterns.
                            checksum ^= value;
                        }
                    } else if ((state == STATE_READ_CHECKSUM) || (state == STATE_READ_CHECKSUM + 1)) {
                        // The state advances before the digit is checked; a bad digit resets the
                        // state, which fails the acceptance test below.
                        state += 1;
                        int digitValue;
                        if ((value >= '0') && (value <= '9'))
                            digitValue = value - '0';
                        else if ((value >= 'A') && (value <= 'F'))
                            digitValue = value - 'A' + 10;
                        else if ((value >= 'a') && (value <= 'f'))
                            digitValue = value - 'a' + 10;
                        else {
                            state = STATE_LOOK_FOR_DOLLAR;
                            break;
                        }
                        nibble = (byte) ((nibble << 4) + digitValue);
                    } else if (state == STATE_READ_TRAILING) {
                        // '\n' never falls inside the line range, so after the checksum only '\r'
                        // is allowed. Any other trailing byte rejects the line by resetting the
                        // state.
                        if (value == '\n')
                            break;
                        if (value != '\r') {
                            state = STATE_LOOK_FOR_DOLLAR;
                            break;
                        }
                    }
                }


                // A line is accepted only if both checksum digits were read (state 4) and they
                // equal the XOR. A missing '*', a single digit or a bad digit leaves a lower
                // state. Example: "$A*41" passes, since 'A' alone XORs to 0x41, while "$A*42" does
                // not.
                if ((state >= STATE_READ_TRAILING) && (nibble == checksum)) {
                    StringBuilder builder = new StringBuilder();
                    int bytesToCopy = 0;
                    for (bytesToCopy = 0; checksummedStartIndex + bytesToCopy <= checksummedEndIndex; bytesToCopy++) {
                        builder.append(CharTable.chars[checksummedSerialLines[checksummedStartIndex + bytesToCopy] + 128]);
                    }

                    decodedLines.add(builder.toString());
                }
            }
        }

        return decodedLines;
    }

    /**
     * Parses an IGC flight log held in a byte buffer into a TrackLog. The first non-empty line
     * must be an A record, whose three letters go to manufacturerCode. H records are then read
     * until the HFDTE date line, and after it each B record becomes a Fix with a UTC millisecond
     * timestamp, radian coordinates, and pressure and GPS altitudes. Parsing stops at the first G
     * record or at the end of input. Structural errors throw LineParseException with the number of
     * non-empty lines read so far. The buffer is compacted in place.
     */
    static TrackLog parseIgcTrack(byte[] input) throws LineParseException
    {
        int remainingSegmentLength;

        TrackLog routeData = new TrackLog();
        routeData.markers.ensureCapacity(4000);

        final int STATE_WAIT_FOR_A_LINE    = 0;
        final int STATE_WAIT_FOR_HFDTE     = 1;
        final int STATE_PROCESS_B_RECORDS  = 2;

        int state = STATE_WAIT_FOR_A_LINE;

        // Dates and times are computed in a GMT calendar, so timestamps do not depend on the
        // device time zone.
        TimeZone utcTimeZone = TimeZone.getTimeZone("GMT+00:00");
        Calendar utcCalendar = Calendar.getInstance(utcTimeZone);

        // Remove XON/XOFF flow control bytes, compacting the buffer in place
        int inputLength = input.length;
        int compactedEndIndex = 0;
        for (int index = 0; index < inputLength; index++) {
            byte b = input[index];
            // 0x11 and 0x13 are dropped wherever they occur, even inside a record.
            if ((b == (byte)0x11) || (b == (byte)0x13))
                continue;

            if (compactedEndIndex != index)
                input[compactedEndIndex] = input[index];

            compactedEndIndex += 1;
        }

        long dateInMilliseconds = 0L;

        // lineCount numbers only non-empty lines and appears in error messages. fixCount is both
        // the number of fixes added and the insert position. lastRecordSeconds holds the previous
        // fix's time of day for midnight detection.
        int lineCount = 0;
        int fixCount = 0;
        int lastRecordSeconds = 0;

        int inputPosition = 0;
        while (inputPosition < compactedEndIndex) {
            // match a line starting at inputPosition
            int segmentEndIndex;
            for (segmentEndIndex = inputPosition; segmentEndIndex < compactedEndIndex; segmentEndIndex++) {
                if (input[segmentEndIndex] == '\n')
                    break;
            }
            // An unterminated last line ends at its last byte
            if (segmentEndIndex >= compactedEndIndex)
                segmentEndIndex = compactedEndIndex - 1;

            // Adjust lengths of CR/LF-terminated or unterminated segments
            if (input[segmentEndIndex] == '\n') {
                // Lengths exclude the '\n' and one '\r' before it, the same rule as decodeLines.
                remainingSegmentLength = segmentEndIndex - inputPosition;
                if ((remainingSegmentLength > 0) && (input[segmentEndIndex - 1] == '\r'))
                    remainingSegmentLength -= 1;
            } else {
                int adjustment = (input[segmentEndIndex] == '\r') ? 0 : 1;
                remainingSegmentLength = segmentEndIndex - inputPosition + adjustment;
            }

            // Empty lines are skipped without being counted and without changing state.
            if (remainingSegmentLength > 0) {
                lineCount++;

                switch (state) {

                case STATE_WAIT_FOR_A_LINE:
                    // The first non-empty line must start with 'A', be at least seven bytes long
                    // and have three upper-case letters after the 'A'. Anything else throws, so a
                    // log cannot begin with an H or B record.
                    if (input[inputPosition] != 'A') {
                        throw new LineParseException("IGC: No A-line start", lineCount);
                    } else

                    if (remainingSegmentLength < 7) {
                        throw new LineParseException("IGC: Bad A-line length", lineCount);
                    } else

                    if (!((input[inputPosition + 1] >= 'A')
                        && (input[inputPosition + 1] <= 'Z')
                        && (input[inputPosition + 2] >= 'A')
                        && (input[inputPosition + 2] <= 'Z')
                        && (input[inputPosition + 3] >= 'A')
                        && (input[inputPosition + 3] <= 'Z'))
                    ) throw new LineParseException("IGC: Bad A-line manufacturer", lineCount);

                    // three-letter manufacturer code
                    routeData.manufacturerCode[0] = (char) input[inputPosition + 1];
                    routeData.manufacturerCode[1] = (char) input[inputPosition + 2];
                    routeData.manufacturerCode[2] = (char) input[inputPosition + 3];

                    state = STATE_WAIT_FOR_HFDTE;
                    break;

                case STATE_WAIT_FOR_HFDTE:
                    // Between the A record and the date line, A, B and G records throw, while H
                    // records other than HFDTE and lines starting with any other character are
                    // skipped.
                    if (input[inputPosition] == 'A') {
                        throw new LineParseException("IGC: Multiple A-lines", lineCount);
                    } else

                    if (input[inputPosition] == 'B') {
                        throw new LineParseException("IGC: Too early B-line", lineCount);
                    } else

                    if (input[inputPosition] == 'G') {
                        throw new LineParseException("IGC: Too early G-line", lineCount);
                    } else

                    if (input[inputPosition] == 'H') {
                        if (   (remainingSegmentLength < 5)
                            || (input[inputPosition + 1] != 'F')
                            || (input[inputPosition + 2] != 'D')
                            || (input[inputPosition + 3] != 'T')
                            || (input[inputPosition + 4] != 'E')
                        ) {
                            // Did not match HFDTE
                            break;
                        }

                        int dateIndex;
                        // Two date layouts are accepted. One is "HFDTEDATE:" followed by optional
                        // spaces and at least six characters, so extra text after the date is
                        // allowed. The other is exactly eleven characters, "HFDTE" followed by
                        // DDMMYY.
                        if (   (remainingSegmentLength >= 10)
                            && (input[inputPosition + 5] == 'D')
                            && (input[inputPosition + 6] == 'A')
                            && (input[inputPosition + 7] == 'T')
                            && (input[inputPosition + 8] == 'E')
                            && (input[inputPosition + 9] == ':')
                        ) {
                            // Find date string on HFDTEDATE:DDMMYY format line
                            for (dateIndex = 10; (dateIndex < remainingSegmentLength)
                                && (input[inputPosition + dateIndex] == ' ');
                            ) dateIndex += 1;
                            // At least six characters must follow the spaces to hold the DDMMYY
                            // digits read below.
                            if ((remainingSegmentLength - dateIndex) < 6)
                                throw new LineParseException("IGC: Bad HFDTE-line", lineCount);
                        } else {
                            // Date string on HFDTEDDMMYY format lines
                            if (remainingSegmentLength != 11)
                                throw new LineParseException("IGC: Bad HFDTE-line", lineCount);
                            dateIndex = 5;
                        }

                        int dateCharacterIndex = inputPosition + dateIndex;
                        for (int digitIndex = dateCharacterIndex;
                            digitIndex < dateCharacterIndex + 6;
                            digitIndex++)
                        {
                            // All six date characters must be digits before any value is built
                            // from them.
                            if ((input[digitIndex] < '0') || (input[digitIndex] > '9'))
                                throw new LineParseException("IGC: Bad date character on HFDTE-line", lineCount);
                        }

                        int day   = 10 * (input[dateCharacterIndex + 0] - '0') + (input[dateCharacterIndex + 1] - '0');
                        int month = 10 * (input[dateCharacterIndex + 2] - '0') + (input[dateCharacterIndex + 3] - '0');
                        int year  = 10 * (input[dateCharacterIndex + 4] - '0') + (input[dateCharacterIndex + 5] - '0');
                        // Only day 1..31 and month 1..12 are checked. The two year digits may be
                        // anything and map to 2000..2099.
                        if ((day < 1) || (day > 31) || (month < 1) || (month > 12)) {
                            throw new LineParseException("IGC: Bad HFDTE-line value", lineCount);
                        }
                        // clear() resets every field, including the time of day, so the base is
                        // midnight UTC of the flight date. B-record times are added to it.
                        utcCalendar.clear();
                        utcCalendar.set(
                            2000 + year,
                            month - 1,
                            day
                        );
                        dateInMilliseconds = utcCalendar.getTimeInMillis();
                        fixCount = 0;

                        // We have read the flight date
                        state = STATE_PROCESS_B_RECORDS;
                    }
                    break;

                case STATE_PROCESS_B_RECORDS:
                    // In the fix section a second A record throws, a G record ends the track, B
                    // records become fixes and all other lines are ignored.
                    if (input[inputPosition] == 'A') {
                        throw new LineParseException("IGC: Multiple A-lines", lineCount);
                    } else

                    if (input[inputPosition] == 'G') {
                        return routeData;
                    } else

                    if (input[inputPosition] == 'B') {
                        // A B record needs at least 35 bytes. Time HHMMSS is at 1..6, latitude
                        // DDMMmmm at 7..13 with N/S at 14, and longitude DDDMMmmm at 15..22 with
                        // E/W at 23. Pressure altitude is at 25..29 and GPS altitude at 30..34;
                        // byte 24 is not examined.
                        if (remainingSegmentLength < 35)
                            throw new LineParseException("IGC: Bad B-line length", lineCount);

                        // Bad characters are gathered in one flag and reported after every field
                        // has been read, so the error does not say which field was wrong.
                        boolean invalid = false;

                        int val = 0;
                        for (int offset = 1; offset < 7; offset++) {
                            int bv = input[inputPosition + offset];
                            if ((bv >= '0') && (bv <= '9')) {
                                val = (val * 10) + bv - '0';
                                continue;
                            }
                            invalid = true;
                        }
                        int timeVal = val;

                        val = 0;
                        for (int offset = 7; offset < 14; offset++) {
                            int bv = input[inputPosition + offset];
                            if ((bv >= '0') && (bv <= '9')) {
                                val = (val * 10) + bv - '0';
                                continue;
                            }
                            invalid = true;
                        }
                        int latval = val;

                        if ((input[inputPosition + 14] != 'N') && (input[inputPosition + 14] != 'S'))
                            invalid = true;

                        val = 0;
                        for (int offset = 15; offset < 23; offset++) {
                            int cp = input[inputPosition + offset];
                            if ((cp >= '0') && (cp <= '9')) {
                                val = (val * 10) + cp - '0';
                                continue;
                            }
                            invalid = true;
                        }

                        int lngval = val;

                        if ((input[inputPosition + 23] != 'E') && (input[inputPosition + 23] != 'W'))
                            invalid = true;

                        int pressureAltitude;

                        // A '-' in the first altitude position makes the value negative, read from
                        // the next four digits, so "-0012" is -12. Otherwise five digits are read,
                        // so "00450" is 450.
                        if (input[inputPosition + 25] == '-') {
                            val = 0;
                            for (int offset = 26; offset < 30; offset++) {
                                int oc = input[inputPosition + offset];
                                if ((oc >= '0') && (oc <= '9')) {
                                    val = (val * 10) + oc - '0';
                                    continue;
                                }
                                invalid = true;
                            }
                            pressureAltitude = -val;
                        } else {
                            val = 0;
                            for (int offset = 25; offset < 30; offset++) {
                                int uc = input[inputPosition + offset];
                                if ((uc >= '0') && (uc <= '9')) {
                                    val = (val * 10) + uc - '0';
                                    continue;
                                }
                                invalid = true;
                            }
                            pressureAltitude = val;
                        }

                        int gpsAltitude;

                        // GPS altitude uses the same five-character signed layout as pressure
                        // altitude.
                        if (input[inputPosition + 30] == '-') {
                            val = 0;
                            for (int offset = 31; offset < 35; offset++) {
                                int cut = input[inputPosition + offset];
                                if ((cut >= '0') && (cut <= '9')) {
                                    val = (val * 10) + cut - '0';
                                    continue;
                                }
                                invalid = true;
                            }
                            gpsAltitude = -val;
                        } else {
                            val = 0;
                            for (int offset = 30; offset < 35; offset++) {
                                int uc = input[inputPosition + offset];
                                if ((uc >= '0') && (uc <= '9')) {
                                    val = (val * 10) + uc - '0';
                                    continue;
                                }
                                invalid = true;
                            }
                            gpsAltitude = val;
                        }

                        if (invalid)
                            throw new LineParseException("IGC: Bad B-line character", lineCount);

                        // latval packs DDMMmmm, so 90 * 100000 stands for 90 degrees and (latval /
                        // 1000) % 100 is the whole minutes. lngval packs DDDMMmmm the same way,
                        // with 180 degrees as its limit.
                        if ((latval >= 90 * 100000) || (((latval / 1000) % 100) >= 60) || (lngval >= 180 * 100000) || (((lngval / 1000) % 100) >= 60))
                            throw new LineParseException("IGC: Bad B-line latitude/longitude", lineCount);

                        // timeVal is HHMMSS read as one number, so 134502 gives 13 h, 45 min and 2
                        // s.
                        int hours = timeVal / 10000;
                        int minutes = (timeVal / 100) % 100;
                        int seconds = timeVal % 100;
                        if ((hours > 23) || (minutes > 59) || (seconds > 59)) {
                            throw new LineParseException("IGC: Bad B-line time", lineCount);
                        }

                        Fix fix = new Fix();
                        fix.pressure = pressureAltitude;
                        fix.altitude = gpsAltitude;
                        // DDMMmmm: degrees, minutes and thousandths of minutes, in radians
                        fix.latitude = (latval / 100000) * CONV
                            + ((latval / 1000) % 100) * 0.0002908882086657
                            + (latval % 1000) * 2.908882086657e-07;

                        if (input[inputPosition + 14] == 'S')
                            fix.latitude = -fix.latitude;

                        // For both axes the factors are CONV / 60 per minute and CONV / 60000 per
                        // thousandth of a minute. For example, 4712345 splits into 47 degrees, 12
                        // minutes and 345 thousandths, which is 47.20575 degrees.
                        fix.longitude = (lngval / 100000) * CONV
                            + ((lngval / 1000) % 100) * 0.0002908882086657
                            + (lngval % 1000) * 2.908882086657e-07;

                        if (input[inputPosition + 23] == 'W')
                            fix.longitude = -fix.longitude;

                        // Time of day in seconds, from 0 to 86399.
                        val = (hours * 3600) + (minutes * 60) + seconds;
                        // Time going back by an hour or more means midnight was passed
                        if ((fixCount > 0) && (lastRecordSeconds >= val + 3600)) {
                            // Example: a fix at 86390 s followed by one at 5 s satisfies 86390 >=
                            // 5 + 3600, so one day is added to the base for this and every later
                            // fix. A step back of less than an hour leaves the date unchanged, so
                            // that timestamp goes backwards.
                            dateInMilliseconds += 24 * 3600 * 1000;
                        }
                        fix.timestamp = (long) (1000 * val) + dateInMilliseconds;
                        // fixCount counts the fixes added so far, so the first fix of the track is
                        // never compared with a previous time.
                        routeData.markers.add(fixCount++, fix);

                        lastRecordSeconds = val;
                    }
                    break;
                }
            }
            // Resuming after segmentEndIndex also skips the '\n'. A line that ends the buffer
            // moves past compactedEndIndex, which ends the loop.
            inputPosition = segmentEndIndex + 1;
        }

        // Reached when input runs out without a G record. If no date line, or no A record, was
        // seen, the returned TrackLog has no fixes.
        return routeData;
    }

}
