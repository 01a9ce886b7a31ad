package com.dallaria.sorensen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The running CRC-32 of the AXGD writer, and the writers that turn a TrackLog into IGC, KML, GPX
 * and OziExplorer PLT text. Fix positions are in radians, altitudes in metres and times in UTC
 * milliseconds. Each writer's output reads back through the matching parser in GpsTrackParser.
 */
class Checksum {

    private static final double RAD_TO_DEG = 57.29577951308;

    private static final long[] CRC_TABLE = new long[256];

    static {
        // Reflected CRC-32, polynomial 0xEDB88320.
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                c = ((c & 1) != 0) ? 0xEDB88320L ^ (c >>> 1) : c >>> 1;
            }
            CRC_TABLE[n] = c;
        }
    }

    /**
     * Adds one byte to a CRC register. The register starts at 0xFFFFFFFF.
     */
    static long updateByte(byte b, long crc) {
        return CRC_TABLE[(int) ((crc ^ b) & 0xFF)] ^ (crc >>> 8);
    }

    /**
     * Adds the low byte of every character of s to a CRC register.
     */
    static long updateString(String s, long crc) {
        for (int i = 0; i < s.length(); i++) {
            crc = updateByte((byte) s.charAt(i), crc);
        }
        return crc;
    }

    /**
     * The final CRC of a register as an L record line, without line end.
     */
    static String format(long crc) {
        return String.format(Locale.US, "LXGD Checksum %08X", (crc ^ 0xFFFFFFFFL) & 0xFFFFFFFFL);
    }

    /**
     * IGC text: an A record from the log's manufacturer and serial codes, the date, pilot and
     * device headers, then one B record per fix. There is no G record.
     */
    static String buildIgc(TrackLog log, String version) {
        StringBuilder igc = new StringBuilder();
        PilotInfo pilot = (log.pilot != null) ? log.pilot : new PilotInfo();
        DeviceInfo device = (log.deviceInfo != null) ? log.deviceInfo : new DeviceInfo();
        Calendar utc = utcCalendar(log.markers.isEmpty() ? 0 : log.markers.get(0).timestamp);

        igc.append('A').append(log.manufacturerCode).append(log.loggerSerial).append("\r\n");
        igc.append(String.format(Locale.US, "HFDTEDATE:%02d%02d%02d\r\n", utc.get(Calendar.DAY_OF_MONTH),
                utc.get(Calendar.MONTH) + 1, utc.get(Calendar.YEAR) % 100));
        igc.append("HFPLTPILOTINCHARGE:").append(pilot.name).append("\r\n");
        igc.append("HFGTYGLIDERTYPE:").append(pilot.gliderType).append("\r\n");
        igc.append("HFGIDGLIDERID:").append(pilot.gliderId).append("\r\n");
        igc.append("HFCIDCOMPETITIONID:").append(pilot.competitionId).append("\r\n");
        igc.append("HFCCLCOMPETITIONCLASS:").append(pilot.competitionClass).append("\r\n");
        igc.append("HFSITSITE:").append(pilot.site).append("\r\n");
        igc.append("HFDTMGPSDATUM:WGS84\r\n");
        igc.append("HFRFWFIRMWAREVERSION:").append(device.softwareVersion).append("\r\n");
        igc.append("HFRHWHARDWAREVERSION:").append(device.hardwareVersion).append("\r\n");
        igc.append("HFFTYFRTYPE:").append(device.manufacturer).append(',').append(device.model).append("\r\n");
        igc.append(String.format(Locale.US, "LXGD version %s\r\n", version));

        for (Fix fix : log.markers) {
            utc.setTimeInMillis(fix.timestamp);
            // Degrees and thousandths of minutes: 46.5 degrees is 46 and 30000.
            long lat = Math.round(Math.abs(fix.latitude) * RAD_TO_DEG * 60000);
            long lon = Math.round(Math.abs(fix.longitude) * RAD_TO_DEG * 60000);
            igc.append(String.format(Locale.US, "B%02d%02d%02d%02d%05d%c%03d%05d%cA%05d%05d\r\n",
                    utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND),
                    lat / 60000, lat % 60000, fix.latitude < 0 ? 'S' : 'N',
                    lon / 60000, lon % 60000, fix.longitude < 0 ? 'W' : 'E',
                    fix.pressure, fix.altitude));
        }
        return igc.toString();
    }

    /**
     * The IGC file type of the file writer.
     */
    static String formatTrackLatin1(TrackLog log, String version) {
        return buildIgc(log, version);
    }

    /**
     * KML with a Document root: the track placemark from firstIndex on, with the FsInfo metadata
     * that GpsTrackParser.parseKml reads (no hash), then a folder with the optimised routes of
     * log.statistics. fai tells whether those were found under the FAI rules.
     */
    static String buildKml(TrackLog log, int firstIndex, String version, boolean fai) {
        StringBuilder kml = new StringBuilder();
        ArrayList<Fix> fixes = log.markers;
        DeviceInfo device = (log.deviceInfo != null) ? log.deviceInfo : new DeviceInfo();
        long firstTime = (firstIndex < fixes.size()) ? fixes.get(firstIndex).timestamp : 0;
        long downloaded = (log.taskStatus != null && log.taskStatus.created != 0)
                ? log.taskStatus.created : System.currentTimeMillis();

        kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        kml.append("<Document>\n");
        kml.append(" <name>").append(isoTime(firstTime)).append("</name>\n");
        kml.append(" <description>Version ").append(escape(version)).append("</description>\n");
        kml.append(" <Folder>\n");
        kml.append("  <name>Track</name>\n");
        kml.append("  <Placemark>\n");
        if (log.pilot != null) {
            kml.append("   <name>").append(escape(log.pilot.name)).append("</name>\n");
        }
        kml.append("   <Metadata type=\"track\">\n");
        kml.append("    <FsInfo time_of_first_point=\"").append(isoTime(firstTime))
                .append("\" instrument=\"").append(escape(device.summary))
                .append("\" downloaded=\"").append(isoTime(downloaded))
                .append("\" hash=\"\">\n");
        kml.append("     <SecondsFromTimeOfFirstPoint>");
        for (int i = firstIndex; i < fixes.size(); i++) {
            kml.append(i > firstIndex ? " " : "").append((fixes.get(i).timestamp - firstTime) / 1000);
        }
        kml.append("</SecondsFromTimeOfFirstPoint>\n");
        kml.append("     <PressureAltitude>");
        for (int i = firstIndex; i < fixes.size(); i++) {
            kml.append(i > firstIndex ? " " : "").append(fixes.get(i).pressure);
        }
        kml.append("</PressureAltitude>\n");
        kml.append("    </FsInfo>\n");
        kml.append("   </Metadata>\n");
        kml.append("   <LineString>\n");
        kml.append("    <altitudeMode>absolute</altitudeMode>\n");
        kml.append("    <coordinates>");
        for (int i = firstIndex; i < fixes.size(); i++) {
            kml.append(i > firstIndex ? " " : "").append(coordinate(fixes.get(i), ","));
        }
        kml.append("</coordinates>\n");
        kml.append("   </LineString>\n");
        kml.append("  </Placemark>\n");
        kml.append(" </Folder>\n");

        TaskStatistics st = log.statistics;
        if (st != null && fixes.size() >= 10) {
            kml.append(" <Folder>\n");
            kml.append("  <name>").append(fai ? "Optimisation (FAI)" : "Optimisation").append("</name>\n");
            routePlacemark(kml, fixes, "Free distance", st.freeDistance, st.freeStart, st.freeEnd);
            routePlacemark(kml, fixes, "1 turnpoint", st.onePointDistance, st.onePointStart,
                    st.onePointTurn, st.onePointEnd);
            routePlacemark(kml, fixes, "2 turnpoints", st.twoPointDistance, st.twoPointStart,
                    st.twoPointTurn1, st.twoPointTurn2, st.twoPointEnd);
            routePlacemark(kml, fixes, "3 turnpoints", st.threePointDistance, st.threePointStart,
                    st.threePointTurn1, st.threePointTurn2, st.threePointTurn3, st.threePointEnd);
            routePlacemark(kml, fixes, "Closed course", 2.0 * st.closedLeg, st.closedStart,
                    st.closedTurn, st.closedEnd);
            PolygonResult t = st.bestTriangles;
            if (t != null && t.valid) {
                routePlacemark(kml, fixes, "Triangle", t.perimeter, t.index2, t.index3, t.index4, t.index2);
                routePlacemark(kml, fixes, "FAI triangle", t.secondPerimeter, t.index7, t.index8, t.index9,
                        t.index7);
            }
            kml.append(" </Folder>\n");
        }
        kml.append("</Document>\n");
        return kml.toString();
    }

    /**
     * The KML file type of the file writer.
     */
    static String formatTrack(TrackLog log, int firstIndex, String version, boolean fai) {
        return buildKml(log, firstIndex, version, fai);
    }

    /**
     * A placemark with a line through the given fixes, named with the distance in km. Nothing is
     * written for a distance of 0, which means the route was not found, or for indexes that do
     * not fit the fixes.
     */
    private static void routePlacemark(StringBuilder kml, ArrayList<Fix> fixes, String name,
                                       double distance, int... indexes) {
        if (distance <= 0) {
            return;
        }
        for (int index : indexes) {
            if (index < 0 || index >= fixes.size()) {
                return;
            }
        }
        kml.append("  <Placemark>\n");
        kml.append(String.format(Locale.US, "   <name>%s %.2f km</name>\n", name, distance * 0.001));
        kml.append("   <LineString>\n");
        kml.append("    <altitudeMode>absolute</altitudeMode>\n");
        kml.append("    <coordinates>");
        for (int i = 0; i < indexes.length; i++) {
            kml.append(i > 0 ? " " : "").append(coordinate(fixes.get(indexes[i]), ","));
        }
        kml.append("</coordinates>\n");
        kml.append("   </LineString>\n");
        kml.append("  </Placemark>\n");
    }

    /**
     * GPX 1.1 with one track segment; every point has an ele and a time.
     */
    static String formatTrackUtf8(TrackLog log, String version) {
        StringBuilder gpx = new StringBuilder();
        gpx.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        gpx.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"")
                .append(escape(version)).append("\">\n");
        gpx.append(" <trk>\n");
        if (log.pilot != null) {
            gpx.append("  <name>").append(escape(log.pilot.name)).append("</name>\n");
        }
        gpx.append("  <trkseg>\n");
        for (Fix fix : log.markers) {
            gpx.append(String.format(Locale.US,
                    "   <trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>%d</ele><time>%s</time></trkpt>\n",
                    fix.latitude * RAD_TO_DEG, fix.longitude * RAD_TO_DEG, fix.altitude, isoTime(fix.timestamp)));
        }
        gpx.append("  </trkseg>\n");
        gpx.append(" </trk>\n");
        gpx.append("</gpx>\n");
        return gpx.toString();
    }

    /**
     * OziExplorer PLT: six header lines, the last one the point count, then latitude, longitude,
     * 0, altitude in feet, days since 1899-12-30, date and time for each fix.
     */
    static String formatTrackOzi(TrackLog log) {
        StringBuilder plt = new StringBuilder();
        plt.append("OziExplorer Track Point File Version 2.1\r\n");
        plt.append("WGS 84\r\n");
        plt.append("Altitude is in Feet\r\n");
        plt.append("Reserved 3\r\n");
        plt.append("0,2,255,Track,0,0,2,8421376\r\n");
        plt.append(log.markers.size()).append("\r\n");
        Calendar utc = utcCalendar(0);
        for (Fix fix : log.markers) {
            utc.setTimeInMillis(fix.timestamp);
            // 25569 is 1970-01-01 counted in days from 1899-12-30.
            plt.append(String.format(Locale.US, "%11.6f,%11.6f,0,%8.1f,%.8f,%02d-%s-%02d,%02d:%02d:%02d\r\n",
                    fix.latitude * RAD_TO_DEG, fix.longitude * RAD_TO_DEG, fix.altitude / 0.3048,
                    fix.timestamp / 8.64E07 + 25569, utc.get(Calendar.DAY_OF_MONTH),
                    utc.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US), utc.get(Calendar.YEAR) % 100,
                    utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND)));
        }
        return plt.toString();
    }

    /**
     * KML 2.2 with the track as a time-stamped gx:Track, so that it can be played back.
     */
    static String formatTrackAnimation(TrackLog log) {
        StringBuilder kml = new StringBuilder();
        kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        kml.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");
        kml.append(" <Document>\n");
        kml.append("  <Placemark>\n");
        kml.append("   <name>").append(log.pilot != null ? escape(log.pilot.name) : "Track")
                .append("</name>\n");
        kml.append("   <gx:Track>\n");
        kml.append("    <altitudeMode>absolute</altitudeMode>\n");
        for (Fix fix : log.markers) {
            kml.append("    <when>").append(isoTime(fix.timestamp)).append("</when>\n");
        }
        for (Fix fix : log.markers) {
            kml.append("    <gx:coord>").append(coordinate(fix, " ")).append("</gx:coord>\n");
        }
        kml.append("   </gx:Track>\n");
        kml.append("  </Placemark>\n");
        kml.append(" </Document>\n");
        kml.append("</kml>\n");
        return kml.toString();
    }


    /**
     * Longitude, latitude and altitude, KML order.
     */
    private static String coordinate(Fix fix, String separator) {
        return String.format(Locale.US, "%.6f%s%.6f%s%d", fix.longitude * RAD_TO_DEG, separator,
                fix.latitude * RAD_TO_DEG, separator, fix.altitude);
    }

    private static Calendar utcCalendar(long millis) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
        utc.clear();
        utc.setTimeInMillis(millis);
        return utc;
    }

    /**
     * UTC time as yyyy-MM-ddTHH:mm:ssZ.
     */
    private static String isoTime(long millis) {
        Calendar utc = utcCalendar(millis);
        return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02dZ", utc.get(Calendar.YEAR),
                utc.get(Calendar.MONTH) + 1, utc.get(Calendar.DAY_OF_MONTH), utc.get(Calendar.HOUR_OF_DAY),
                utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND));
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
