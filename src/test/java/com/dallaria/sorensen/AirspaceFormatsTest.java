/*
 * Exercises RouteEncoder's airspace conversions on one shared OpenAir sample, which each test
 * parses afresh with parseOpenAir. describe() turns parsed airspaces into one comparable text so
 * that whole parse results can be checked with a single equality. The tests cover the direct read,
 * a round trip through toOpenAir, flattening to outline points with toOpenAirPoints checked
 * against getBoundaryPoints, and the text dump that decodeBinary gives for encodeBinary's output.
 */
package com.dallaria.sorensen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Locale;
import org.junit.Test;

/** OpenAir airspace text, read and written by RouteEncoder, and its binary airspace format. */
public class AirspaceFormatsTest {
    /**
     * Positions and arc angles are held in radians; dividing by RAD prints them as degrees.
     */
    private static final double RAD = Math.PI / 180;

    private static final String OPENAIR = "* test file\r\n"
            + "AC C\r\nAN TEST CTR\r\nAL GND\r\nAH 3000FT\r\n"
            + "DP 46:30:00 N 007:30:00 E\r\nDP 46:40:00 N 007:30:00 E\r\nDP 46:40:00 N 007:40:00 E\r\n"
            + "AC D\r\nAN CIRCLE ZONE\r\nAL 1000FT AGL\r\nAH FL95\r\n"
            + "V X=46:35:00 N 007:35:00 E\r\nDC 2.0\r\n"
            + "AC Q\r\nAN BROKEN\r\nAL GND\r\nAH 2000M\r\nDP 46:30 N 007:30:00 E\r\n"
            + "AC R\r\nAN arc zone\r\nAL GND\r\nAH 2000M\r\n"
            + "V D=+\r\nV X=46:35:00 N 007:35:00 E\r\nDB 46:37:00 N 007:35:00 E, 46:35:00 N 007:38:00 E\r\n"
            + "V D=-\r\nDA 2.5, 270, 90\r\nDP 46:35:00 S 007:35:00 W\r\n";

    /** One line per airspace and per element; positions as latitude/longitude degrees. */
    private static String describe(ArrayList<Airspace> list) {
        StringBuilder out = new StringBuilder();
        for (Airspace a : list) {
            // Locale.US keeps the decimal point fixed, so the expected strings match whatever the
            // default locale is.
            out.append(String.format(Locale.US, "%s|%s|%s|%s|floor %d %d %d %d|ceiling %d %d %d %d\n", a.airspaceClass,
                    a.name, a.floorText, a.ceilingText, a.floorAltitude, a.floorFlightLevel, a.floorAgl, a.floorRef,
                    a.ceilingAltitude, a.ceilingFlightLevel, a.ceilingAgl, a.ceilingRef));
            for (Summary s : a.elements) {
                // Each element prints its type, its centre, start and end, its radius in metres,
                // its start and end angles in degrees and its direction, so unused fields show as
                // zeros.
                out.append(String.format(Locale.US, " %d %s %s %s r%.2f %.3f %.3f d%d\n", s.type, position(s.center),
                        position(s.start), position(s.end), s.radius, s.startAngle / RAD, s.endAngle / RAD, s.direction));
            }
        }
        return out.toString();
    }

    /** RouteEncoder keeps the latitude in GeoPoint.longitude and the longitude in GeoPoint.latitude. */
    private static String position(GeoPoint p) {
        // Swapping the fields back prints latitude first, matching the order written in the
        // OpenAir text.
        return String.format(Locale.US, "%.5f/%.5f", p.longitude / RAD, p.latitude / RAD);
    }

    @Test
    public void openAirShapesAndLimitsAreRead() {
        // Expected values: GND gives AGL -1 with reference 2, and 3000FT becomes 914 m (3000 ×
        // 0.3048 = 914.4). FL95 gives 2895 m with flight level 95. The DB arc gets direction 0
        // after D=+, the DA arc gets direction 1 after D=-, and the name is read back in upper
        // case.
        AirspaceGroup group = RouteEncoder.parseOpenAir(OPENAIR);
        // The airspace with a bad position is left out, and the first error names it.
        assertEquals("BROKEN\r\nLine 19: Bad DP position", group.name);
        assertEquals("C|TEST CTR|GND|3000FT|floor 0 0 -1 2|ceiling 914 0 0 0\n"
                + " 0 46.50000/7.50000 0.00000/0.00000 0.00000/0.00000 r0.00 0.000 0.000 d0\n"
                + " 0 46.66667/7.50000 0.00000/0.00000 0.00000/0.00000 r0.00 0.000 0.000 d0\n"
                + " 0 46.66667/7.66667 0.00000/0.00000 0.00000/0.00000 r0.00 0.000 0.000 d0\n"
                + "D|CIRCLE ZONE|1000FT AGL|FL95|floor 0 0 305 2|ceiling 2895 95 0 3\n"
                + " 3 46.58333/7.58333 0.00000/0.00000 0.00000/0.00000 r3704.37 0.000 0.000 d0\n"
                + "R|ARC ZONE|GND|2000M|floor 0 0 -1 2|ceiling 2000 0 0 0\n"
                + " 2 46.58333/7.58333 46.61667/7.58333 46.58333/7.63333 r0.00 0.000 0.000 d0\n"
                + " 1 46.58333/7.58333 0.00000/0.00000 0.00000/0.00000 r4630.46 270.000 90.000 d1\n"
                + " 0 -46.58333/-7.58333 0.00000/0.00000 0.00000/0.00000 r0.00 0.000 0.000 d0\n",
                describe(group.airspaces));
    }

    @Test
    public void openAirWrittenReadsBack() {
        ArrayList<Airspace> airspaces = RouteEncoder.parseOpenAir(OPENAIR).airspaces;
        AirspaceGroup back = RouteEncoder.parseOpenAir(RouteEncoder.toOpenAir(airspaces));
        // An empty name shows that the written text re-parses without a skipped airspace or an
        // error.
        assertEquals("", back.name);
        assertEquals(describe(airspaces), describe(back.airspaces));

        // Flattened to points: every shape becomes its outline of DP lines.
        ArrayList<Airspace> points = RouteEncoder.parseOpenAir(RouteEncoder.toOpenAirPoints(airspaces)).airspaces;
        // Only three airspaces remain, because BROKEN was dropped when the sample was first
        // parsed.
        assertEquals(3, points.size());
        for (int i = 0; i < 3; i++) {
            ArrayList<GeoPoint> outline = RouteEncoder.getBoundaryPoints(airspaces.get(i));
            assertEquals(outline.size(), points.get(i).elements.size());
            for (int k = 0; k < outline.size(); k++) {
                assertEquals(0, points.get(i).elements.get(k).type);
                // Written in whole arc seconds.
                GeoPoint read = points.get(i).elements.get(k).center;
                // Rounding to whole seconds moves a coordinate by at most half a second, so the
                // tolerance is that amount in radians.
                assertEquals(outline.get(k).longitude, read.longitude, 0.5 / 3600 * RAD);
                assertEquals(outline.get(k).latitude, read.latitude, 0.5 / 3600 * RAD);
            }
        }
        // A circle of 2 NM: 73 points, all on the circle.
        assertEquals(73, points.get(1).elements.size());
    }

    @Test
    public void binaryAirspaceFileDecodes() {
        ArrayList<Airspace> airspaces = RouteEncoder.parseOpenAir(OPENAIR).airspaces;
        // The expected dump lists each polygon with its first point repeated at the end, so the
        // three DP lines of TEST CTR show as 4 points.
        String dump = RouteEncoder.decodeBinary(RouteEncoder.encodeBinary(airspaces));
        // Version, overall bounds, count and record offsets; then each record: bounds, circle
        // radius, extent, centre, class, floor, ceiling and the outline as metres and positions.
        assertTrue(dump, dump.startsWith("2\r\n46:40:00 N   7:40:00 E\r\n46:35:00 S   7:35:00 W\r\n3\r\n"
                + "    32    190    284\r\n\r\n"
                + "(1) \"TEST CTR\"\r\n--------------\r\n"
                + "46:40:00 N   7:40:00 E\r\n46:30:00 N   7:30:00 E\r\n0: Polygon\r\n11241 11241\r\n"
                + "46:35:00 N   7:35:00 E\r\nAirspace type = CLASS C (7)\r\n"
                + "Floor: 0 0 -1, type AGL (2)\r\nCeiling: 914 0 0, type VOID (0)\r\n"
                + "4 polygon points, offset (meters) from the top left corner:\r\n"
                + "     0  18532,         0      0,     12718      0,         0  18532,\r\n"
                + "4 polygon points, latitude/longitude:\r\n"
                + "46:30:00 N   7:30:00 E,    46:40:00 N   7:30:00 E,    46:40:00 N   7:40:00 E,\r\n"
                + "46:30:00 N   7:30:00 E,\r\n\r\n"
                + "(2) \"CIRCLE ZONE\"\r\n-----------------\r\n"
                + "46:37:00 N   7:37:54 E\r\n46:33:00 N   7:32:06 E\r\n3704: Circle\r\n3702 3706\r\n"
                + "46:35:00 N   7:35:00 E\r\nAirspace type = CLASS D (8)\r\n"
                + "Floor: 0 0 305, type AGL (2)\r\nCeiling: 2895 95 0, type FL (3)\r\n0 polygon points\r\n\r\n"
                + "(3) \"ARC ZONE\"\r\n"));
        // The point count is taken from getBoundaryPoints, not fixed, so this check follows
        // however the arc outline is generated.
        int outline = RouteEncoder.getBoundaryPoints(airspaces.get(2)).size();
        assertTrue(dump.contains("Airspace type = RESTRICTED (1)\r\nFloor: 0 0 -1, type AGL (2)\r\n"
                + "Ceiling: 2000 0 0, type VOID (0)\r\n" + outline + " polygon points, offset"));
        // The outline ends with the southern point and closes on the arc's start.
        assertTrue(dump.endsWith("46:35:00 S   7:35:00 W,    46:37:00 N   7:35:00 E,\r\n"));
    }
}
