/*
 * Each static method walks wp.entries in list order, skips entries whose isSelected is false, and
 * appends one record per remaining entry after a fixed header, returning the whole file as one
 * String. Radians become signed decimal degrees through the factor 57.29577951308, or nonnegative
 * integer counts of arc-second hundredths or arc-minute thousandths, rounded half up on the
 * magnitude while the sign moves into an N, S, E or W letter. Locale.US keeps a decimal point on
 * any device, and times written come from the current clock, not from the entries.
 */
package com.dallaria.sorensen;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Encodes the selected waypoint entries as text in several waypoint file formats.
 * Coordinates are stored in radians.
 */
class WaypointFormatter {

    /**
     * Emits two fixed header lines, then for each selected entry a W line with name, latitude and
     * longitude in degrees with sign letters, the current UTC date and time, elevation and
     * description, plus a w line holding Airport when isActive is true and Waypoint otherwise.
     */
    static String formatWaypointDump(TransferState wp) {
        String result = "G  WGS 84\r\nU  1\r\n";
        // Indexed by Calendar.MONTH, which runs from 0 for January to 11 for December.
        String[] months = new String[]{"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
        // The clock is read once before the loop, so every record of one dump shares the same date
        // and time.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
        c.setTimeInMillis(System.currentTimeMillis());
        for (int i = 0; i < wp.entries.size(); i++) {
            Waypoint w = wp.entries.get(i);
            if (w.isSelected) {
                double latitude = w.latitude;
                char northSouth;
                // The sign is folded into the letter so %.7f prints the magnitude; -0.5 rad
                // becomes 28.6478898 followed by the degree sign and S.
                if (latitude < 0) {
                    latitude = -latitude;
                    northSouth = 'S';
                } else {
                    northSouth = 'N';
                }
                double longitude = w.longitude;
                char eastWest;
                if (longitude < 0) {
                    longitude = -longitude;
                    eastWest = 'W';
                } else {
                    eastWest = 'E';
                }
                // 57.29577951308 degrees per radian, code point 186 is the degree sign
                result += String.format(Locale.US, "W  %s A %.7f%c%c %.7f%c%c %d-%s-%d %02d:%02d:%02d %d.000000 %s\r\nw %s,,,,,,,,,\r\n",
                        w.name,
                        latitude * 57.29577951308, 186, northSouth,
                        longitude * 57.29577951308, 186, eastWest,
                        c.get(Calendar.DAY_OF_MONTH), months[c.get(Calendar.MONTH)], c.get(Calendar.YEAR),
                        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                        w.elevation, w.description, w.isActive ? "Airport" : "Waypoint");
            }
        }
        return result;
    }

    /**
     * Writes one fixed-width line per selected entry: name left-aligned in 10 columns, latitude
     * and longitude as degrees, minutes, seconds and hundredths with their letters, elevation
     * right-aligned in 5 columns, description, and an [A] suffix when isActive is true.
     */
    static String formatGeoText(TransferState wp) {
        String result = "$FormatGEO\r\n";
        for (int i = 0; i < wp.entries.size(); i++) {
            Waypoint w = wp.entries.get(i);
            if (w.isSelected) {
                // 2.062648062471E07 hundredths of an arc second per radian
                char northSouth;
                int latHun;
                // For a negative latitude, 0.5 - latitude × factor equals 0.5 + magnitude ×
                // factor, so both branches round the magnitude half up and latHun is never
                // negative.
                if (w.latitude < 0) {
                    northSouth = 'S';
                    latHun = (int) Math.floor(0.5 - w.latitude * 2.062648062471E07);
                } else {
                    northSouth = 'N';
                    // Example: 0.8 rad × 2.062648062471E07 = 16501184.4998, and adding 0.5 then
                    // flooring gives 16501184.
                    latHun = (int) Math.floor(0.5 + w.latitude * 2.062648062471E07);
                }
                char eastWest;
                int lonHun;
                if (w.longitude < 0) {
                    eastWest = 'W';
                    lonHun = (int) Math.floor(0.5 - w.longitude * 2.062648062471E07);
                } else {
                    eastWest = 'E';
                    lonHun = (int) Math.floor(0.5 + w.longitude * 2.062648062471E07);
                }
                // The count splits at 360000 per degree, 6000 per minute and 100 per second:
                // 16501184 gives 45 degrees, 2750 % 60 = 50 minutes, 165011 % 60 = 11 seconds and
                // 84 hundredths, printed as 45 50 11.84; longitude degrees take three digits.
                result += String.format(Locale.US, "%-10s%c %02d %02d %02d.%02d    %c %03d %02d %02d.%02d %5d  %s",
                        w.name, northSouth, latHun / (60 * 60 * 100),
                        (latHun / (60 * 100)) % 60, (latHun / 100) % 60, latHun % 100,
                        eastWest, lonHun / (60 * 60 * 100), (lonHun / (60 * 100)) % 60,
                        (lonHun / 100) % 60, lonHun % 100, w.elevation, w.description);
                if (w.isActive) {
                    result += " [A]";
                }
                result += "\r\n";
            }
        }
        return result;
    }

    /**
     * Wraps one Placemark per selected entry in a single Waypoints folder; elevation is cast to
     * double because %.6f rejects integer arguments.
     */
    static String formatKml(TransferState wp) {
        String result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<kml xmlns=\"http://earth.google.com/kml/2.1\">\r\n"
                + "  <Document>\r\n"
                + "    <Folder>\r\n"
                + "      <name>Waypoints</name>\r\n";
        for (int i = 0; i < wp.entries.size(); i++) {
            Waypoint w = wp.entries.get(i);
            if (w.isSelected) {
                // Coordinates go longitude first, then latitude, then elevation, in signed decimal
                // degrees without hemisphere letters, as KML expects.
                result += "      <Placemark>\r\n"
                        + String.format(Locale.US, "        <name>%s</name>\r\n", w.name)
                        + String.format(Locale.US, "        <description>%s</description>\r\n", w.description)
                        + "        <Point>\r\n"
                        + String.format(Locale.US, "        <coordinates>%.6f,%.6f,%.6f</coordinates>\r\n",
                        w.longitude * 57.29577951308, w.latitude * 57.29577951308, (double) w.elevation)
                        + "        </Point>\r\n"
                        + "      </Placemark>\r\n";
            }
        }
        result += "    </Folder>\r\n"
                + "  </Document>\r\n"
                + "</kml>\r\n";
        return result;
    }

    /**
     * Makes two passes: the first gathers the radian range of the selected entries for the bounds
     * element, the second writes a wpt element for each selected entry; version goes into the
     * creator attribute.
     */
    static String formatGpx(TransferState wp, String version) {
        // The bounds start inverted so the first selected entry replaces them. With nothing
        // selected they stay inverted, and minlat prints as 180.000000 above maxlat -180.000000.
        double minLat = Math.PI;
        double maxLat = -Math.PI;
        double minLon = Math.PI;
        double maxLon = -Math.PI;
        for (int i = 0; i < wp.entries.size(); i++) {
            Waypoint w = wp.entries.get(i);
            if (w.isSelected) {
                // The four tests are independent rather than if-else, so a single selected entry
                // sets both the minimum and the maximum.
                if (w.latitude < minLat) {
                    minLat = w.latitude;
                }
                if (w.latitude > maxLat) {
                    maxLat = w.latitude;
                }
                if (w.longitude < minLon) {
                    minLon = w.longitude;
                }
                if (w.longitude > maxLon) {
                    maxLon = w.longitude;
                }
            }
        }
        StringBuilder result = new StringBuilder();
        result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        result.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"\r\n");
        result.append("    creator=\"GpsDumpAndroid ").append(version).append("\"\r\n");
        result.append("    version=\"1.1\"\r\n");
        result.append("    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n");
        result.append("    xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\r\n");
        result.append("  <metadata>\r\n");
        result.append("    <link href=\"http://www.flight-tools.example\">\r\n");
        result.append("      <text>GPS dump for www.flightlog.org</text>\r\n");
        result.append("    </link>\r\n");
        // One UTC reading serves the metadata time and every wpt time, so all timestamps in a file
        // match.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
        c.setTimeInMillis(System.currentTimeMillis());
        // Calendar.MONTH is zero-based, hence the + 1 to print months 01 to 12.
        result.append(String.format(Locale.US, "    <time>%d-%02d-%02dT%02d:%02d:%02dZ</time>\r\n",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
        result.append(String.format(Locale.US, "    <bounds minlat=\"%.6f\" minlon=\"%.6f\" maxlat=\"%.6f\" maxlon=\"%.6f\"/>\r\n",
                minLat * 57.29577951308, minLon * 57.29577951308, maxLat * 57.29577951308, maxLon * 57.29577951308));
        result.append("  </metadata>\r\n");
        for (int i = 0; i < wp.entries.size(); i++) {
            Waypoint w = wp.entries.get(i);
            if (w.isSelected) {
                result.append(String.format(Locale.US, "  <wpt lat=\"%.6f\" lon=\"%.6f\">\r\n",
                        w.latitude * 57.29577951308, w.longitude * 57.29577951308));
                // The cast is needed because %.1f throws IllegalFormatConversionException on an
                // integer argument; 1200 prints as 1200.0.
                result.append(String.format(Locale.US, "    <ele>%.1f</ele>\r\n", (double) w.elevation));
                result.append(String.format(Locale.US, "    <time>%d-%02d-%02dT%02d:%02d:%02dZ</time>\r\n",
                        c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
                result.append(String.format(Locale.US, "    <name>%s</name>\r\n", w.name));
                result.append(String.format(Locale.US, "    <cmt>%s</cmt>\r\n", w.description));
                result.append(String.format(Locale.US, "    <desc>%s</desc>\r\n", w.description));
                result.append("    <sym>Dot</sym>\r\n");
                if (w.isActive) {
                    result.append("    <type>Airport</type>\r\n");
                }
                result.append("  </wpt>\r\n");
            }
        }
        result.append("</gpx>\r\n");
        return result.toString();
    }

    /**
     * Writes four header lines, then one comma-separated record per selected entry: number, name
     * padded to 14, degrees, a date value, fixed fields, description padded to 40 and altitude in
     * feet. The number is the list position i + 1, so unselected entries leave gaps, and the date
     * is epoch days plus 25569.0, read from the clock anew for each record.
     */
    static String formatOziWaypoints(TransferState wp) {
        String result = "OziExplorer Waypoint File Version 1.0\r\nWGS 84\r\nReserved 2\r\nReserved 3\r\n";
        for (int i = 0; i < wp.entries.size(); i++) {
            Waypoint w = wp.entries.get(i);
            if (w.isSelected) {
                // altitude in feet
                int alt;
                // The half metre is added before scaling and the sign applied after flooring the
                // magnitude: 10 m gives floor(10.5 × 3.280839895) = floor(34.449) = 34, and -10 m
                // gives -34.
                if (w.elevation < 0) {
                    alt = -(int) Math.floor((0.5 - (double) w.elevation) * 3.280839895);
                } else {
                    alt = (int) Math.floor((0.5 + (double) w.elevation) * 3.280839895);
                }
                // date as days since 1899-12-30
                result += String.format(Locale.US,
                        "%4d,%-14s,%11.6f,%11.6f,%.7f,%d, 1, 3, 0, 65535,%-40s, 0, 0, 0, %d\r\n", i + 1, w.name,
                        w.latitude * 57.29577951308, w.longitude * 57.29577951308,
                        (System.currentTimeMillis() / 86400000.0) + 25569.0, 0, w.description, alt);
            }
        }
        return result;
    }

    /**
     * Writes a header naming 11 columns, then one row per selected entry: a quoted first column,
     * name as code, latitude and longitude as degrees and minutes to three decimals with letters,
     * elevation with an m suffix, style 2 for active entries and 1 otherwise, and the rest empty.
     */
    static String formatCsvWaypoints(TransferState wp) {
        String result = "name,code,country,lat,lon,elev,style,rwdir,rwlen,freq,desc\r\n";
        for (int i = 0; i < wp.entries.size(); i++) {
            Waypoint w = wp.entries.get(i);
            if (w.isSelected) {
                // 3.437746770785E06 thousandths of an arc minute per radian
                char northSouth;
                int latMin;
                if (w.latitude < 0) {
                    northSouth = 'S';
                    latMin = (int) Math.floor(0.5 - w.latitude * 3.437746770785E06);
                } else {
                    northSouth = 'N';
                    latMin = (int) Math.floor(0.5 + w.latitude * 3.437746770785E06);
                }
                char eastWest;
                int lonMin;
                if (w.longitude < 0) {
                    eastWest = 'W';
                    lonMin = (int) Math.floor(0.5 - w.longitude * 3.437746770785E06);
                } else {
                    eastWest = 'E';
                    lonMin = (int) Math.floor(0.5 + w.longitude * 3.437746770785E06);
                }
                // The first column falls back to name when description is empty. Example: 0.8 rad
                // gives latMin 2750197, split at 60000 per degree and 1000 per minute into 45,
                // 2750 % 60 = 50 and 197, printed 4550.197N.
                result += String.format(Locale.US, "\"%s\",%s,,%02d%02d.%03d%c,%03d%02d.%03d%c,%d.0m,%d,,,,\r\n",
                        w.description.isEmpty() ? w.name : w.description,
                        w.name, latMin / 60000, (latMin / 1000) % 60, latMin % 1000, northSouth,
                        lonMin / 60000, (lonMin / 1000) % 60, lonMin % 1000, eastWest,
                        w.elevation, w.isActive ? 2 : 1);
            }
        }
        return result;
    }

    /**
     * Writes a header line, then per selected entry the name padded to 10, the UTM zone and band
     * from RouteFinder.toPositionSample, easting and northing zero-padded to 7 digits, elevation,
     * description and an [A] suffix when active.
     */
    static String formatUtmText(TransferState wp) {
        String result = "$FormatUTM\r\n";
        for (int i = 0; i < wp.entries.size(); i++) {
            Waypoint w = wp.entries.get(i);
            if (w.isSelected) {
                GeoPoint g = new GeoPoint();
                g.latitude = w.longitude;
                g.longitude = w.latitude;
                PositionSample u = RouteFinder.toPositionSample(g);
                // The int casts drop any fraction, so an easting of 500123.9 prints as 0500123.
                result += String.format(Locale.US, "%-10s  %02d%c  %07d  %07d  %d  %s", w.name,
                        u.zone, u.band, (int) u.easting, (int) u.northing, w.elevation, w.description);
                if (w.isActive) {
                    result += " [A]";
                }
                result += "\r\n";
            }
        }
        return result;
    }

    /**
     * With no header, an empty selection returns an empty string; each record starts with the list
     * position i + 1 and ends with elevation, A for active or T otherwise, name and a shortened
     * description.
     */
    static String formatTurnpointText(TransferState wp) {
        String result = "";
        for (int i = 0; i < wp.entries.size(); i++) {
            Waypoint w = wp.entries.get(i);
            if (w.isSelected) {
                char northSouth;
                int latMin;
                if (w.latitude < 0) {
                    northSouth = 'S';
                    latMin = (int) Math.floor(0.5 - w.latitude * 3.437746770785E06);
                } else {
                    northSouth = 'N';
                    latMin = (int) Math.floor(0.5 + w.latitude * 3.437746770785E06);
                }
                char eastWest;
                int lonMin;
                if (w.longitude < 0) {
                    eastWest = 'W';
                    lonMin = (int) Math.floor(0.5 - w.longitude * 3.437746770785E06);
                } else {
                    eastWest = 'E';
                    lonMin = (int) Math.floor(0.5 + w.longitude * 3.437746770785E06);
                }
                // substring(0, 12) runs only for descriptions of 12 or more characters, keeping
                // the first 12; shorter or empty ones pass unchanged.
                String shortDescription = w.description.length() < 12 ? w.description : w.description.substring(0, 12);
                // Degrees are unpadded and joined to minutes by a colon, so 0.8 rad latitude
                // prints 45:50.197N.
                result += String.format(Locale.US, "%d,%d:%02d.%03d%c,%d:%02d.%03d%c,%d,%c,%s,%s\r\n",
                        i + 1,
                        latMin / 60000, (latMin / 1000) % 60, latMin % 1000, northSouth,
                        lonMin / 60000, (lonMin / 1000) % 60, lonMin % 1000, eastWest,
                        w.elevation, w.isActive ? 'A' : 'T', w.name, shortDescription);
            }
        }
        return result;
    }
}
