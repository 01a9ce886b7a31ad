/*
 * Checks route files through the app's file reader: a route built in code is written with
 * IgcWriter.toDgrText and read back by TrackFileLoader, and an XCTrack task JSON is read as is.
 * read writes the text to a temporary file as ISO-8859-1 and runs the loader's background step
 * synchronously. It fails if the loader's private parseError field is set. Points are compared as
 * one pipe-separated row each, with coordinates converted back to degrees at six decimals, so
 * every field is checked in one assertion.
 */
package com.dallaria.sorensen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Route files: the .dgr column file the app writes and reads, and the XCTrack task it reads. */
@RunWith(RobolectricTestRunner.class)
public class RouteFormatsTest {
    private static final double RAD = Math.PI / 180;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Route read(String name, int format, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        // Each test passes its own format value: 0 for the .dgr file, 2 for the XCTrack task.
        TrackFileLoader loader = new TrackFileLoader(AppDriver.start(), "read", 3, format, AppDriver.document(f));
        // doInBackground is called directly on the test thread, so route is filled when it
        // returns.
        loader.doInBackground();
        // parseError is private and read by reflection; null means the file parsed without error.
        Field error = TrackFileLoader.class.getDeclaredField("parseError");
        error.setAccessible(true);
        assertNull(error.get(loader));
        return loader.route;
    }

    private static RoutePoint point(String name, double lat, double lon, int alt, String description, char flag,
                                    int radius, int mode, int role, int startTime, int gates, int interval) {
        RoutePoint p = new RoutePoint();
        p.name = name;
        // Degrees in, radians stored, matching the division by RAD in row.
        p.latitude = lat * RAD;
        p.longitude = lon * RAD;
        p.altitude = alt;
        p.description = description;
        p.flag = flag;
        p.radius = radius;
        p.mode = mode;
        p.role = role;
        p.startTime = startTime;
        p.gateCount = gates;
        p.gateInterval = interval;
        return p;
    }

    private static String row(RoutePoint p) {
        // %.6f rounds to six decimals, so radian round trips that differ below 1e-6 degree still
        // compare equal.
        return String.format(Locale.US, "%s|%s|%.6f|%.6f|%d|%s|%c|%d|%d|%d|%d|%d|%d", p.code, p.name,
                p.latitude / RAD, p.longitude / RAD, p.altitude, p.description, p.flag, p.radius, p.mode,
                p.role, p.startTime, p.gateCount, p.gateInterval);
    }

    @Test
    public void dgrColumnFileReadsBack() throws Exception {
        Route route = new Route();
        route.name = "ROUTE1";
        route.waypoints.add(point("TAKEOF", 46.5, 7.5, 1200, "Take-off", 'A', 400, 0, 0, 0, 0, 0));
        // The start gate: mode 1, role 2, start time 735, 3 gates, 15 apart.
        route.waypoints.add(point("START", -33.5, -70.25, 900, "Start gate", '1', 3000, 1, 2, 735, 3, 15));
        route.waypoints.add(point("GOAL", 46.6, 7.7, 800, "", ' ', 1000, 2, 5, 0, 0, 0));

        Route back = read("route.dgr", 0, IgcWriter.toDgrText(route));
        assertEquals("ROUTE1", back.name);
        assertEquals(3, back.waypoints.size());
        for (int i = 0; i < 3; i++) {
            // The code column holds the turnpoint number.
            route.waypoints.get(i).code = Integer.toString(i + 1);
            assertEquals(row(route.waypoints.get(i)), row(back.waypoints.get(i)));
        }
        // The start gate's time, gate count and interval become the route's.
        assertEquals(735, back.startTime);
        assertEquals(3, back.gateCount);
        assertEquals(15, back.gateInterval);
    }

    @Test
    public void xctrackTaskIsRead() throws Exception {
        Route route = read("task.xctsk", 2, "{\"version\": 1, \"taskType\": \"CLASSIC\", \"earthModel\": \"WGS84\","
                + " \"takeoff\": {\"timeOpen\": \"10:30:00Z\", \"timeClose\": \"13:00:00Z\"},"
                + " \"turnpoints\": [{\"type\": \"SSS\", \"radius\": 3000, \"waypoint\": {\"name\": \"A01\","
                + " \"description\": \"Start\", \"lat\": 46.5, \"lon\": 7.5, \"altSmoothed\": 1200}},"
                + " {\"radius\": 1000, \"waypoint\": {\"name\": \"B02\", \"lat\": -46.55, \"lon\": -7.6, \"altSmoothed\": 900}},"
                + " {\"type\": \"ESS\", \"radius\": 2000, \"waypoint\": {\"name\": \"C03\", \"lat\": 46.6, \"lon\": 7.7,"
                + " \"altSmoothed\": 800}}],"
                + " \"sss\": {\"type\": \"RACE\", \"direction\": \"EXIT\", \"timeGates\": [\"12:00:00Z\", \"12:15:00Z\"]},"
                + " \"goal\": {\"type\": \"CYLINDER\", \"deadline\": \"18:00:00Z\"}}");
        // The route takes its name from the file name without the extension: task.xctsk gives
        // task.
        assertEquals("task", route.name);
        assertEquals(3, route.waypoints.size());
        // Codes stay empty, flags are blank and modes 0; the role follows the type, with SSS 2, a
        // plain turnpoint 1 and ESS 3.
        assertEquals("|A01|46.500000|7.500000|1200|Start| |3000|0|2|0|0|0", row(route.waypoints.get(0)));
        assertEquals("|B02|-46.550000|-7.600000|900|| |1000|0|1|0|0|0", row(route.waypoints.get(1)));
        assertEquals("|C03|46.600000|7.700000|800|| |2000|0|3|0|0|0", row(route.waypoints.get(2)));
        // The first gate in minutes, the gate count and the minutes between gates.
        assertEquals(720, route.startTime);
        assertEquals(2, route.gateCount);
        assertEquals(15, route.gateInterval);
    }
}
