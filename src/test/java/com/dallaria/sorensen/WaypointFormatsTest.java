/*
 * Checks that the file reader recognises eight waypoint formats and reads each by that format's
 * own rules. Each FILES row holds the expected format name, the file text and the two rows
 * expected back. The test writes the text to a temporary file and runs the loader's background
 * step directly. It then compares the format name the loader reports, and the waypoints it
 * produced, each flattened to name|description|latitude|longitude|elevation|airport.
 */
package com.dallaria.sorensen;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The waypoint file reader on files as other programs write them: each format is recognised and
 * read by its own rules (hemispheres, units, airport marks, name limits).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class WaypointFormatsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The expected rows trace the rules: GEO "N 46 30.5" gives 46 + 30.5/60 = 46.50833, and "[A]"
     * sets the airport flag and leaves the description. Ozi names are upper-cased and cut to six
     * characters (tp01long becomes TP01LO), 3937 ft become 1200 m and -777 gives 0. CompeGPS takes
     * the flag from the following "w Airport" line, and SeeYou style 2 and WinPilot attribute A
     * mark airports. The KML placemark in the Routes folder is not read, and a missing altitude
     * gives 0.
     */
    private static final Object[][] FILES = {
        {"GEO Format", "$FormatGEO\r\n"
                + "tp01      S 33 30 00.00    W 070 15 00.00  1200  Santiago Sur [A]\r\n"
                + "TP02      N 46 30.5        E 7 30.25        -12\r\n",
            "TP01|Santiago Sur|-33.50000|-70.25000|1200|true", "TP02||46.50833|7.50417|-12|false"},
        {"UTM Format", "$FormatUTM\r\n"
                + "TP01        32T  0384903  5150696  1200  Summit\r\n"
                + "TP02        19H  0406582  6348269  500  South [A]\r\n",
            "TP01|Summit|46.50000|7.50000|1200|false", "TP02|South|-33.00000|-70.00000|500|true"},
        {"Ozi Format", "OziExplorer Waypoint File Version 1.0\r\nWGS 84\r\nReserved 2\r\nReserved 3\r\n"
                + "   1,tp01long      ,  46.500000,   7.500000,45444.5000000,0, 1, 3, 0, 65535,Summit"
                + "                                  , 0, 0, 0, 3937\r\n"
                + "   2,TP02          , -33.500000, -70.250000,45444.5000000,0, 1, 3, 0, 65535,South"
                + "                                   , 0, 0, 0, -777\r\n",
            "TP01LO|Summit|46.50000|7.50000|1200|false", "TP02|South|-33.50000|-70.25000|0|false"},
        {"CompeGPS Format", "G  WGS 84\r\nU  1\r\n"
                + "W  tp01 A 46.5000000\u00baN 7.5000000\u00baE 01-JUN-2024 10:00:00 1200.000000 Summit  top\r\n"
                + "w Waypoint,,,,,,,,,\r\n"
                + "W  TP02 A 33.5000000\u00baS 70.2500000\u00baW 01-JUN-2024 10:00:00 -12.500000 South\r\n"
                + "w Airport,,,,,,,,,\r\n",
            "TP01|Summit top|46.50000|7.50000|1200|false", "TP02|South|-33.50000|-70.25000|-13|true"},
        {"SeeYou Format", "name,code,country,lat,lon,elev,style,rwdir,rwlen,freq,desc\r\n"
                + "\"Summit, top\",TP01,,4630.000N,00730.000E,1200.0m,1,,,,\r\n"
                + "\"South\",TP02,,3330.000S,07015.000W,3937ft,2,,,,\r\n",
            "TP01|Summit, top|46.50000|7.50000|1200|false", "TP02|South|-33.50000|-70.25000|1200|true"},
        {"WinPilot Format", "1,46:30.000N,007:30.000E,1200M,T,TP01,Summit\r\n"
                + "2,33:30.000S,070:15.000W,3937F,AT,TP02,South\r\n",
            "TP01|Summit|46.50000|7.50000|1200|false", "TP02|South|-33.50000|-70.25000|1200|true"},
        {"GPX Format", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx xmlns=\"http://www.topografix.com/GPX/1/0\" version=\"1.0\">\n"
                + " <wpt lat=\"46.5\" lon=\"7.5\"><ele>1200.4</ele><time>2024-06-01T10:00:00Z</time>"
                + "<name>Summit01</name><desc>Top</desc></wpt>\n"
                + " <wpt lat=\"-33.5\" lon=\"-70.25\"><ele>-12.5</ele><name>TP02</name><type>Airport</type></wpt>\n"
                + "</gpx>\n",
            "Summit|Top|46.50000|7.50000|1200|false", "TP02||-33.50000|-70.25000|-12|true"},
        {"KML Format", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n <Document>\n"
                + "  <Folder><name>Routes</name><Placemark><name>XX</name>"
                + "<Point><coordinates>1,2,3</coordinates></Point></Placemark></Folder>\n"
                + "  <Folder><name>Waypoints</name>\n"
                + "   <Placemark><name>TP01</name><description>Summit</description>"
                + "<Point><coordinates>7.5,46.5,1200</coordinates></Point></Placemark>\n"
                + "   <Placemark><name>TP02</name><Point><coordinates>-70.25,-33.5</coordinates></Point></Placemark>\n"
                + "  </Folder>\n </Document>\n</kml>\n",
            "TP01|Summit|46.50000|7.50000|1200|false", "TP02||-33.50000|-70.25000|0|false"},
    };

    @Test
    public void readsEachFormatByItsRules() throws Exception {
        // The loader is built with this running app, so one app is started and shared by all eight
        // cases.
        GpsDump app = AppDriver.start();
        for (Object[] file : FILES) {
            File f = tmp.newFile();
            // ISO-8859-1 writes each char below 256 as one byte, so the º sign in the CompeGPS
            // lines reaches the reader as a single byte.
            Files.write(f.toPath(), ((String) file[1]).getBytes(StandardCharsets.ISO_8859_1));
            TrackFileLoader loader = new TrackFileLoader(app, "read", 1, 0, AppDriver.document(f));
            // Calling doInBackground directly runs the whole read on the test thread, so
            // transferState is filled when it returns.
            loader.doInBackground();

            List<String> rows = new ArrayList<>();
            // Positions are held in radians and turned back to degrees here. Elevation prints as
            // whole metres, so -12.5 is expected as -13 from CompeGPS but as -12 from GPX.
            for (Waypoint w : loader.transferState.entries) {
                rows.add(String.format(Locale.US, "%s|%s|%.5f|%.5f|%d|%b", w.name, w.description,
                        Math.toDegrees(w.latitude), Math.toDegrees(w.longitude), w.elevation, w.isActive));
            }
            assertEquals(file[0], loader.transferState.formatName);
            // The format name is the failure message, so a mismatch tells which table entry broke;
            // rows are compared in file order.
            assertEquals((String) file[0], List.of(file[2], file[3]), rows);
        }
    }
}
