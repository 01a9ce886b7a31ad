/*
 * Checks the track file formats without the UI: fix builds Fix objects in radians, and assertFixes
 * compares parsed tracks field by field. The tests cover the IGC readers, the Checksum writers
 * read back by the GPX, KML and PLT readers, KML hash validation, the AXGD copy with its CRC, and
 * the messages for malformed input. ShadowXml is installed so the android.util.Xml parsing works
 * under Robolectric.
 */
package com.dallaria.sorensen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Track files: the IGC, GPX, KML and PLT readers, the writers that feed them, and the AXGD copy. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class TrackFormatsTest {
    private static final double RAD = Math.PI / 180;

    /**
     * Degrees go to radians, as the readers store them; pressure and altitude stay whole metres.
     */
    private static Fix fix(long time, double latDeg, double lonDeg, int pressure, int altitude) {
        Fix f = new Fix();
        f.timestamp = time;
        f.latitude = latDeg * RAD;
        f.longitude = lonDeg * RAD;
        f.pressure = pressure;
        f.altitude = altitude;
        return f;
    }

    /**
     * Timestamps and altitudes must match exactly, while latitude and longitude may differ by 1e-7
     * rad, about 0.64 m on the Earth's radius. Pressure is compared only when asked, and the GPX
     * and PLT checks leave it out.
     */
    private static void assertFixes(String what, List<Fix> expected, List<Fix> actual, boolean pressure) {
        assertEquals(what, expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            Fix e = expected.get(i);
            Fix a = actual.get(i);
            String at = what + " fix " + i;
            assertEquals(at, e.timestamp, a.timestamp);
            assertEquals(at, e.latitude, a.latitude, 1e-7);
            assertEquals(at, e.longitude, a.longitude, 1e-7);
            assertEquals(at, e.altitude, a.altitude);
            if (pressure) {
                assertEquals(at, e.pressure, a.pressure);
            }
        }
    }

    @Test
    public void igcRecordsReadByBothIgcParsers() throws Exception {
        // The date header is 31 Dec 2024, and the first B records are at 23:59:58, so the track
        // crosses midnight.
        String igc = "AXXX001\r\n"
                + "HFDTE311224\r\n"
                + "HFPLTPILOTINCHARGE:Test Pilot\r\n"
                + "B2359584630000N00730000EA0120001200\r\n"
                + "B2359584630000N00730000EA0120001200\r\n"
                + "B2359593330500S07015250WA-0010-0005\r\n"
                + "B0000014630010N00730010EA0000100002\r\n"
                + "G0123456789ABCDEF\r\n"
                + "B0000024630020N00730020EA0000100002\r\n";
        // 1735689600000 is 2025-01-01T00:00:00Z, so 23:59:58 is 2000 ms before it; 4630000N
        // 00730000E is 46°30.000' and 7°30.000', that is 46.5 and 7.5.
        Fix first = fix(1735689598000L, 46.5, 7.5, 1200, 1200);
        // 3330500S 07015250W gives -(33 + 30.500/60) and -(70 + 15.250/60); the A-0010-0005 tail
        // gives pressure -10 and altitude -5.
        Fix south = fix(1735689599000L, -(33 + 30.5 / 60), -(70 + 15.25 / 60), -10, -5);
        // Past midnight the date moves on; the G record ends the track.
        Fix next = fix(1735689601000L, 46 + 30.01 / 60, 7 + 30.01 / 60, 1, 2);

        // The file reader drops a fix in the same second as the one before; the download reader keeps it.
        assertFixes("GpsTrackParser", List.of(first, south, next), GpsTrackParser.parseIgc(igc).markers, true);
        // The download reader keeps the repeated record, giving four fixes.
        assertFixes("ParseUtil", List.of(first, first, south, next),
                ParseUtil.parseIgcTrack(igc.getBytes(StandardCharsets.ISO_8859_1)).markers, true);
        // A line of spaces is skipped.
        assertFixes("blank line", List.of(first), GpsTrackParser.parseIgc(
                "AXXX001\nHFDTE311224\n  \nB2359584630000N00730000EA0120001200\n").markers, true);
    }

    @Test
    public void writtenTracksReadBack() throws Exception {
        // Writes a track of 12 fixes, six north-east and then six south-west, with a negative last
        // altitude, in every format, and reads each back.
        TrackLog log = new TrackLog();
        log.pilot = new PilotInfo();
        log.pilot.name = "Test & Pilot";
        for (int i = 0; i < 12; i++) {
            boolean north = i < 6;
            // 1717236000000 is 2024-06-01T10:00:00Z; fix i is i seconds later.
            log.markers.add(fix(1717236000000L + i * 1000L, (north ? 46.5 : -33.5) + i * 0.001,
                    (north ? 7.5 : -70.25) + i * 0.002, 1190 + i, i == 11 ? -67 : 1200 + i * 3));
        }
        // With the optimised routes, which the KML writes as placemarks of their own.
        log.statistics = RouteFinder.findBestRoute(log.markers, 800, true);
        log.statistics.bestTriangles = RouteFinder.findBestPolygon(log.markers, 800);

        String igc = Checksum.buildIgc(log, "1.0");
        assertFixes("IGC", log.markers, GpsTrackParser.parseIgc(igc).markers, true);
        assertFixes("IGC download reader", log.markers,
                ParseUtil.parseIgcTrack(igc.getBytes(StandardCharsets.ISO_8859_1)).markers, true);

        TrackLog kml = GpsTrackParser.parseKml(Checksum.buildKml(log, 0, "1.0", true));
        assertFixes("KML", log.markers, kml.markers, true);
        // A KML written without a hash reads back with sourceType 2.
        assertEquals("KML without hash", 2, kml.taskStatus.sourceType);

        // GPX and PLT carry no pressure, so only position, time and altitude are compared.
        assertFixes("GPX", log.markers, GpsTrackParser.parseGpx(Checksum.formatTrackUtf8(log, "1.0")).markers, false);
        assertFixes("PLT", log.markers, GpsTrackParser.parsePlt(Checksum.formatTrackOzi(log)).markers, false);

        // The animation KML has no reader in the app: it must be well-formed, one time and place per fix.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed to find the gx coord elements by their namespace.
        factory.setNamespaceAware(true);
        Document animation = factory.newDocumentBuilder().parse(new InputSource(
                new StringReader(Checksum.formatTrackAnimation(log))));
        NodeList when = animation.getElementsByTagName("when");
        NodeList coord = animation.getElementsByTagNameNS("http://www.google.com/kml/ext/2.2", "coord");
        assertEquals(12, when.getLength());
        assertEquals(12, coord.getLength());
        assertEquals("2024-06-01T10:00:11Z", when.item(11).getTextContent());
        // Fix 11 is at -70.25 + 11 * 0.002 = -70.228, -33.5 + 11 * 0.001 = -33.489 and altitude
        // -67, written as lon lat alt.
        assertEquals("-70.228000 -33.489000 -67", coord.item(11).getTextContent());
    }

    /**
     * An FsInfo block gives the seconds after time_of_first_point and the pressure altitudes, with
     * a hash over the track; coordinates are lon,lat,alt.
     */
    private static final String HASHED_KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<Document>\n <Folder>\n  <Placemark>\n   <Metadata type=\"track\">\n"
            + "    <FsInfo time_of_first_point=\"2024-06-01T10:00:00Z\" instrument=\"\" downloaded=\"\""
            + " hash=\"3DD97F50C82A8FD3D903A094CAC813A03FFE2D21\">\n"
            + "     <SecondsFromTimeOfFirstPoint>0 1 2</SecondsFromTimeOfFirstPoint>\n"
            + "     <PressureAltitude>1200 1201 1202</PressureAltitude>\n"
            + "    </FsInfo>\n   </Metadata>\n"
            + "   <LineString><coordinates>7.500000,46.500000,1200 7.500100,46.500100,1201"
            + " 7.500200,46.500200,1202</coordinates></LineString>\n"
            + "  </Placemark>\n </Folder>\n</Document>\n";

    @Test
    public void kmlHashDecidesValidation() throws Exception {
        // The matching hash makes sourceType 1.
        TrackLog signed = GpsTrackParser.parseKml(HASHED_KML);
        assertEquals(3, signed.markers.size());
        assertEquals(1, signed.taskStatus.sourceType);
        // Third point: 10:00:00Z plus 2 s.
        assertEquals(1717236002000L, signed.markers.get(2).timestamp);
        assertEquals(1202, signed.markers.get(2).pressure);
        // One altitude changed after signing.
        assertEquals(2, GpsTrackParser.parseKml(HASHED_KML.replace(",1202<", ",1203<")).taskStatus.sourceType);
    }

    @Test
    public void axgdCopyKeepsTheRecordsAndEndsWithTheirCrc() throws Exception {
        // The input ends lines with bare CR, while the copy is split on CRLF below.
        String igc = "AXXX001\rHFDTE010624\rHOPLTPILOT:Test\rB1000004630000N00730000EA0120001200\r"
                + "B1000014630010N00730010EA0120101201\r";
        String axgd = new String(GpsTrackParser.writeAxgd(igc.getBytes(StandardCharsets.ISO_8859_1), "9.9"),
                StandardCharsets.ISO_8859_1);
        String[] lines = axgd.split("\r\n");
        assertEquals("AXGD000", lines[0]);
        assertEquals("HOPLTPILOT:Test", lines[2]);
        assertEquals("LXGD GpsDumpAndroid version 9.9", lines[5]);
        assertTrue(lines[6].startsWith("LXGD Downloaded "));
        // Eight lines: the A line, the HF and HO headers, two B records, then LXGD lines for the
        // version, the download and the checksum.
        assertEquals(8, lines.length);
        // The CRC covers every line but the HO line and its own.
        String covered = axgd.replace("HOPLTPILOT:Test\r\n", "");
        CRC32 crc = new CRC32();
        crc.update(covered.substring(0, covered.indexOf("LXGD Checksum")).getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(String.format("LXGD Checksum %08X", crc.getValue()), lines[7]);
        // The copy still reads back to the original fixes.
        assertFixes("AXGD", GpsTrackParser.parseIgc(igc).markers, GpsTrackParser.parseIgc(axgd).markers, true);

        // A G record must carry the hash chain.
        try {
            // A G record of 64 zeros is refused with a LineParseException.
            GpsTrackParser.writeAxgd((igc + "G" + "0".repeat(64) + "\r").getBytes(StandardCharsets.ISO_8859_1), "9.9");
            fail("bad G record accepted");
        } catch (LineParseException e) {
            assertEquals("Bad G-record", e.getMessageText());
        }
    }

    @Test
    public void malformedTracksAreRejected() {
        // A GPX point with no time element.
        String gpx = "<?xml version=\"1.0\"?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
                + "<trk><trkseg><trkpt lat=\"46.5\" lon=\"7.5\"><ele>1200</ele></trkpt></trkseg></trk></gpx>";
        // Removing one coordinate leaves 3 time offsets for 2 points.
        String kml = HASHED_KML.replace(" 7.500200,46.500200,1202", "");
        // The datum line reads NAD27, which is refused.
        String plt = "OziExplorer Track Point File Version 2.1\r\nNAD27\r\nAltitude is in Feet\r\nReserved 3\r\n"
                + "0,2,255,Track,0,0,2,8421376\r\n1\r\n  46.500000,   7.500000,0,  3937.0,45444.4166667,01-Jun-24,10:00:00\r\n";
        Object[][] cases = {
            {"Bad format in position 1", (Callable<?>) () -> GpsTrackParser.parseGpx(gpx)},
            {"Time elements (3) different from number of points (2)", (Callable<?>) () -> GpsTrackParser.parseKml(kml)},
            {"Bad datum", (Callable<?>) () -> GpsTrackParser.parsePlt(plt)},
            {"Bad B-record length", (Callable<?>) () -> GpsTrackParser.parseIgc("AXXX001\nHFDTE010624\nB100000463\n")},
            {"IGC: Too early B-line", (Callable<?>) () -> ParseUtil.parseIgcTrack(
                    "AXXX001\nB1000004630000N00730000EA0120001200\n".getBytes(StandardCharsets.ISO_8859_1))},
        };
        // Each case must throw a LineParseException with exactly the listed text; any other
        // exception fails under the case's label, not as a bare error.
        for (Object[] c : cases) {
            try {
                ((Callable<?>) c[1]).call();
                fail("accepted: " + c[0]);
            } catch (LineParseException e) {
                assertEquals(c[0], e.getMessageText());
            } catch (Exception e) {
                throw new AssertionError((String) c[0], e);
            }
        }
    }
}
