package com.dallaria.sorensen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import org.junit.Test;

/**
 * The geometry of the distance and converter dialogs and of the track statistics: Vincenty
 * distance, UTM both ways, best free distance and best (FAI) triangle. Reference values are from
 * GeographicLib (GeodSolve, GeoConvert).
 */
public class GeometryTest {
    private static final double RAD = Math.PI / 180;

    private static double vincenty(double lat1, double lon1, double lat2, double lon2) {
        return RouteFinder.vincentyDistance(lat1 * RAD, lon1 * RAD, lat2 * RAD, lon2 * RAD);
    }

    @Test
    public void vincentyDistanceMatchesTheGeodesic() {
        assertEquals(111319.491, vincenty(0, 0, 0, 1), 0.001);
        assertEquals(111141.548, vincenty(45, 0, 46, 0), 0.001);
        // Vincenty's own example, Flinders Peak to Buninyong.
        assertEquals(54972.271, vincenty(-37.95103341666667, 144.42486788888889,
                -37.65282113888889, 143.92649552777778), 0.001);
        assertEquals(0, vincenty(46.5, 7.5, 46.5, 7.5), 0);
    }

    @Test
    public void utmFromLatLonAndBack() {
        // latitude, longitude, zone, band, easting, northing: either side of the equator, then the
        // Norway and Svalbard zone exceptions.
        Object[][] cases = {
            {0.5, -78.5, 17, 'N', 778265.778, 55318.040},
            {-0.5, -78.5, 17, 'M', 778265.778, 9944681.960},
            {46.5, 7.5, 32, 'T', 384902.837, 5150696.346},
            {-33.0, -70.0, 19, 'H', 406582.222, 6348269.026},
            {60.0, 5.0, 32, 'V', 276979.926, 6658157.202},
            {78.0, 15.0, 33, 'X', 500000.000, 8658369.586},
        };
        for (Object[] c : cases) {
            double lat = (Double) c[0];
            double lon = (Double) c[1];
            // The project keeps the longitude in GeoPoint.latitude and the latitude in .longitude.
            GeoPoint g = new GeoPoint(lat * RAD, lon * RAD);
            PositionSample utm = RouteFinder.toPositionSample(g);
            String where = lat + "/" + lon;
            assertEquals(where, c[2], utm.zone);
            assertEquals(where, c[3], utm.band);
            assertEquals(where, (Double) c[4], utm.easting, 0.01);
            assertEquals(where, (Double) c[5], utm.northing, 0.01);

            GeoPoint back = RouteFinder.toGeoPoint(utm);
            assertEquals(where, lat, back.longitude / RAD, 1e-8);
            assertEquals(where, lon, back.latitude / RAD, 1e-8);
        }
    }

    /** Fixes every {@code step} metres along straight legs between corners given in metres east and north of 46N 7E. */
    private static ArrayList<Fix> flight(double step, ArrayList<Integer> cornerIndex, double[]... corners) {
        ArrayList<Fix> fixes = new ArrayList<>();
        for (int leg = 0; leg < corners.length - 1; leg++) {
            double[] a = corners[leg];
            double[] b = corners[leg + 1];
            int steps = (int) Math.round(Math.hypot(b[0] - a[0], b[1] - a[1]) / step);
            cornerIndex.add(fixes.size());
            for (int s = 0; s < steps || (leg == corners.length - 2 && s == steps); s++) {
                Fix f = new Fix();
                f.latitude = (46 + (a[1] + (b[1] - a[1]) * s / steps) / 111000) * RAD;
                f.longitude = (7 + (a[0] + (b[0] - a[0]) * s / steps) / 77000) * RAD;
                f.timestamp = fixes.size() * 1000L;
                fixes.add(f);
            }
        }
        cornerIndex.add(fixes.size() - 1);
        return fixes;
    }

    private static double distance(ArrayList<Fix> fixes, int i, int j) {
        Fix a = fixes.get(i);
        Fix b = fixes.get(j);
        return RouteFinder.vincentyDistance(a.latitude, a.longitude, b.latitude, b.longitude);
    }

    @Test
    public void bestRoutesOfAnOutAndReturnFlight() {
        // 8 km north and back to 316 m from the take-off, with a fix every 100 m, then every 10 m
        // (more fixes than the search takes, so it works on samples and refines around them).
        for (double step : new double[] {100, 10}) {
            ArrayList<Integer> corner = new ArrayList<>();
            ArrayList<Fix> fixes = flight(step, corner, new double[] {0, 0}, new double[] {0, 8000},
                    new double[] {300, 100});
            int start = corner.get(0);
            int turn = corner.get(1);
            int end = corner.get(2);

            TaskStatistics st = RouteFinder.findBestRoute(fixes, 800, false);
            String at = "step " + step;
            assertEquals(at, start, st.freeStart);
            assertEquals(at, turn, st.freeEnd);
            assertEquals(at, distance(fixes, start, turn), st.freeDistance, 0.001);
            assertEquals(at, start, st.onePointStart);
            assertEquals(at, turn, st.onePointTurn);
            assertEquals(at, end, st.onePointEnd);
            assertEquals(at, distance(fixes, start, turn) + distance(fixes, turn, end), st.onePointDistance, 0.001);
            // Closed course: twice the leg less the gap, which is within the 800 m limit.
            assertEquals(at, start, st.closedStart);
            assertEquals(at, turn, st.closedTurn);
            assertEquals(at, end, st.closedEnd);
            assertEquals(at, distance(fixes, start, end), st.closedGap, 0.001);
            assertEquals(at, 2 * distance(fixes, start, turn) - st.closedGap, st.closedScore, 0.001);
            assertTrue(at, st.twoPointDistance > 0);

            if (step == 100) {
                // Under the FAI flag legs between turnpoints must be 10 km or more; none is here.
                TaskStatistics fai = RouteFinder.findBestRoute(fixes, 800, true);
                assertEquals(st.freeDistance, fai.freeDistance, 0);
                assertEquals(0, fai.twoPointDistance, 0);
                assertEquals(0, fai.threePointDistance, 0);

                // A smaller gap limit leaves only a shorter closed course, between the legs.
                TaskStatistics tight = RouteFinder.findBestRoute(fixes, 200, false);
                assertTrue(tight.closedGap <= 200 && tight.closedStart > start && tight.closedEnd < end);
                assertTrue(tight.closedScore > 0 && tight.closedScore < st.closedScore);
            }
        }
    }

    @Test
    public void bestTriangleAndBestFaiTriangle() {
        // Take-off inside a flat triangle (sides of 10 and twice 5.8 km: not FAI), the three turns,
        // and a landing 100 m from the take-off.
        ArrayList<Integer> corner = new ArrayList<>();
        ArrayList<Fix> fixes = flight(100, corner, new double[] {500, 1800}, new double[] {0, 0},
                new double[] {0, 10000}, new double[] {3000, 5000}, new double[] {600, 1800});
        int a = corner.get(1);
        int b = corner.get(2);
        int c = corner.get(3);
        int end = corner.get(4);

        PolygonResult t = RouteFinder.findBestPolygon(fixes, 800);
        assertTrue(t.valid);
        assertEquals(0, t.index1);
        assertEquals(a, t.index2);
        assertEquals(b, t.index3);
        assertEquals(c, t.index4);
        assertEquals(end, t.index5);
        assertEquals(distance(fixes, 0, end), t.closing, 0.001);
        assertEquals(distance(fixes, a, b) + distance(fixes, b, c) + distance(fixes, c, a) - t.closing,
                t.perimeter, 0.001);

        // The best FAI triangle is a smaller one whose every side is at least 28 % of the three.
        double sides = t.secondSide12 + t.secondSide23 + t.secondSide31;
        assertTrue(t.secondSide12 >= 0.28 * sides && t.secondSide23 >= 0.28 * sides
                && t.secondSide31 >= 0.28 * sides);
        assertEquals(sides - t.secondClosing, t.secondPerimeter, 0.001);
        assertTrue(t.secondPerimeter > 0 && t.secondPerimeter < t.perimeter);
        assertTrue(t.index6 < t.index7 && t.index7 < t.index8 && t.index8 < t.index9 && t.index9 < t.index10);
    }
}
