/*
 * Robolectric tests that run whole device jobs of the app against stub USB devices. Serial, CDC
 * and HID stubs either replay queued replies or, through firmware(), compute each reply from the
 * request, as the MTK logger and the SysNavV3 class here do. Each test starts the app, opens a
 * tab, starts a read or a write, picks the device in a dialog, releases the stub with allow() and
 * waits for the task. It then checks the views, the list rows or the bytes the app sent. Helpers
 * build NMEA sentences, IGC files, Flymaster pages and flash images in the formats their comments
 * describe.
 */
package com.dallaria.sorensen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.UsbGpsDevice;

/**
 * Device jobs over USB: a Brauniger/Flytec behind a PL2303 USB-serial adapter, a Flymaster (CDC), an
 * MTK/Pentagram logger (CDC ACM) and a Syride SYS'Nav V3 (HID).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbGpsDevice.Connection.class, UsbGpsDevice.Request.class, UsbGpsDevice.Manager.class})
public class UsbDeviceJobsTest {

    /** A test that fails midway leaves no task waiting for its device, which would hold up the next tests. */
    @After
    public void abortTheActiveTask() {
        new TaskFragment().cancelTask();
    }

    /** One NMEA sentence as the device sends it: $body*checksum CR LF. */
    private static String nmea(String body) {
        // The checksum is the XOR of every character between '$' and '*'; for the body PBRTL, it
        // is 0x74, the value the timeout test expects at the end of what was sent.
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format(Locale.US, "$%s*%02X\r\n", body, sum);
    }

    /** An IGC file of one flight on 1 July 2024, one fix every 10 s from the given time, climbing. */
    private static String igc(int hour, int fixes) {
        StringBuilder igc = new StringBuilder("AFLY001\r\nHFDTE010724\r\n");
        for (int i = 0; i < fixes; i++) {
            // Seconds step by 10 within minute 00, so more than 6 fixes would give invalid times;
            // for hour 10 and i = 2 the record reads B1000204730200N00830000EA0102001020.
            igc.append(String.format(Locale.US, "B%02d00%02d4730%03dN00830000EA%05d%05d\r\n",
                    hour, i * 10, i * 100, 1000 + i * 10, 1000 + i * 10));
        }
        return igc.append("GABCDEF\r\n").toString();
    }

    /** Lets the main thread run until a background task shows the dialog under {@code tag}. */
    private static AlertDialog await(Activity app, String tag) throws InterruptedException {
        AppDriver.await(app, tag);
        return AppDriver.dialog(app, tag);
    }

    private static String text(Activity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    /** The text of view {@code id} in row {@code position} of a tab's list, as the list shows it. */
    private static String row(ListFragment tab, int position, int id) {
        // A null convert view makes the adapter inflate and fill a fresh row, which is then read
        // the way the list would show it.
        View row = tab.getListAdapter().getView(position, null, tab.getListView());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static UsbGpsDevice compeo() {
        // The queue starts with the product sentence, which the tests see as COMPEO+, SN4711,
        // SW2.30.
        return UsbGpsDevice.serial(0x067B, 0x2303).answer(nmea("PBRSNP,COMPEO+,1.1,4711,2.30"));
    }

    @Test
    public void readsTheTwoTracksTheUserTicksIntoTheTrackLog() throws Exception {
        GpsDump app = AppDriver.start();
        // The tracklist offers flight 00 at 10:00 and flight 01 at 14:00, 20 s each; the 14:00
        // file is queued first and the 10:00 file second, and together they make 6 points from
        // 10:00:00 to 14:00:20.
        UsbGpsDevice gps = compeo().answer(
                nmea("PBRTL,02,00,01.07.24,10:00:00,00:00:20") + nmea("PBRTL,02,01,01.07.24,14:00:00,00:00:20"),
                igc(14, 3), igc(10, 3));
        AppDriver.tab(app, 0);
        app.findViewById(R.id.tracklog_button_mode_read).performClick();
        AppDriver.pick(app, "dlg_select_gps", 1);
        gps.allow();

        AlertDialog tracks = await(app, "trklist");
        // Both items are ticked before OK, so the job requests both flights, which the sent text
        // shows as PBRTR,01 and PBRTR,00.
        shadowOf(tracks).clickOnItem(0);
        shadowOf(tracks).clickOnItem(1);
        tracks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.finishActiveTask(app);

        assertEquals("COMPEO+, SN4711, SW2.30", text(app, R.id.tracklog_text_product));
        assertEquals("Tracklog with 6 points", text(app, R.id.tracklog_text_status));
        assertEquals("2024-07-01  10:00:00", text(app, R.id.tracklog_data_start));
        assertEquals("2024-07-01  14:00:20", text(app, R.id.tracklog_data_stop));
        String sent = gps.sentText();
        assertEquals(true, sent.contains("$PBRTR,01*") && sent.contains("$PBRTR,00*"));
    }

    /**
     * A Flymaster base record (0x13): latitude and longitude in thousandths of a minute (east
     * negative), altitude 1000 m, pressure 900.0 hPa, seconds since 2000, least significant byte first.
     */
    private static void base(ByteBuffer page, int latitude, int longitude, int seconds) {
        // One code byte, a spare byte, two 4-byte positions, two 2-byte values, 4-byte seconds and
        // a trailing byte make 19 bytes, the 0x13 the record starts with.
        page.put((byte) 0x13).put((byte) 0).putInt(latitude).putInt(longitude).putShort((short) 1000)
                .putShort((short) 9000).putInt(seconds).put((byte) 0);
    }

    @Test
    public void readsTheTickedFlymasterFlightWithItsPositions() throws Exception {
        GpsDump app = AppDriver.start();
        // One 4096-byte page: records from byte 12 (the first, 1 byte long, is skipped), each
        // record's code its length; then the XOR of every eighth byte. Over Taveuni, Fiji, at
        // 16.8 S from 179.99 E across the 180th meridian; 773229600 s is 2024-07-02 10:00:00.
        ByteBuffer page = ByteBuffer.allocate(4096 + 8).order(ByteOrder.LITTLE_ENDIAN);
        page.position(12);
        // Latitude -1008000 is 1008 minutes, or 16.8 degrees south; longitude -10799400 is 10799.4
        // minutes east, or 179.99 degrees, which is the first expected position.
        base(page.put((byte) 1), -1008000, -10799400, 773229600);
        // Adding 10 to the latitude and -10 to the longitude gives 1007.99 and 10799.41 minutes,
        // the 16.79983 S and 179.99017 E of the second position.
        page.put(new byte[] {0x08, 10, -10, 5, 0, 10, 0, 0}); // delta: latitude, longitude, altitude, pressure, time
        // The same latitude with a positive longitude puts the third fix at 179.99 degrees west,
        // so the track crosses the 180th meridian and the test expects -179.99.
        base(page, -1008000, 10799400, 773229620);
        for (int i = 0; i < 4096; i++) {
            // Byte i of the page is XORed into check byte 4096 + i % 8, which builds the eight
            // check bytes that follow the page.
            page.put(4096 + i % 8, (byte) (page.get(4096 + i % 8) ^ page.get(i)));
        }
        // The first answer gives the product and the second a list of two flights; the page is
        // queued as a separate answer for the download.
        UsbGpsDevice gps = UsbGpsDevice.cdc(0x2A62, 0xB304).answer(nmea("PFMSNP,GpsSD,1.0,12345,1.05a,"),
                nmea("PFMLST,002,001,01.07.24,10:00:00,01:30:00") + nmea("PFMLST,002,002,02.07.24,10:00:00,00:00:20"))
                .answer(page.array());
        AppDriver.tab(app, 0);
        app.findViewById(R.id.tracklog_button_mode_read).performClick();
        AppDriver.pick(app, "dlg_select_gps", 2);
        gps.allow();

        AlertDialog tracks = await(app, "trklist");
        // Only item 1, the flight of 2 July, is ticked, so the download request names its start as
        // 240702100000, as the last sent line shows.
        shadowOf(tracks).clickOnItem(1);
        tracks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.finishActiveTask(app);

        assertEquals("Tracklog with 3 points", text(app, R.id.tracklog_text_status));
        assertEquals("2024-07-02  10:00:00", text(app, R.id.tracklog_data_start));
        StringBuilder positions = new StringBuilder();
        for (Fix fix : app.getTaskFragment().getTrackLog().markers) {
            positions.append(String.format(Locale.US, "%.5f %.5f; ", Math.toDegrees(fix.latitude), Math.toDegrees(fix.longitude)));
        }
        assertEquals("-16.80000 179.99000; -16.79983 179.99017; -16.80000 -179.99000; ", positions.toString());
        assertTrue(gps.sentText().endsWith("$PFMDNL,240702100000,2\r\n"));
    }

    /** One line as an XCTrainer sends it: the text, then the XOR of its bytes as two hex digits. */
    private static String xct(String line) {
        // Unlike nmea(), no '$' or '*' frames the line, and the two hex digits follow the text
        // directly.
        int sum = 0;
        for (char c : line.toCharArray()) {
            sum ^= c;
        }
        return String.format(Locale.US, "%s%02X\r\n", line, sum);
    }

    @Test
    public void readsTheTrackLogAnXcTrainerSends() throws Exception {
        GpsDump app = AppDriver.start();
        // header: id and software, serial 0x3039, start 2024-07-01 10:00:00, 3 records, 10 s, protocol 1;
        // records: number, seconds, latitude, longitude, altitude
        UsbGpsDevice gps = UsbGpsDevice.serial(0x067B, 0x2303).send(xct("@xc1234303900240701100000000003" + "0A100")
                + xct("0000" + "0000" + "00" + "000100" + "000200" + "03E8")
                + xct("0001" + "000A" + "00" + "000110" + "000210" + "03F2")
                + xct("0002" + "0014" + "00" + "000120" + "000220" + "03FC"));
        AppDriver.tab(app, 0);
        app.findViewById(R.id.tracklog_button_mode_read).performClick();
        AppDriver.pick(app, "dlg_select_gps", 5);
        gps.allow();
        AppDriver.finishActiveTask(app);

        // Serial 0x3039 from the header shows as SN12345.
        assertEquals("XCTrainer, SN12345, SW1.2-34", text(app, R.id.tracklog_text_product));
        assertEquals("Tracklog with 3 points", text(app, R.id.tracklog_text_status));
        assertEquals("2024-07-01  10:00:20", text(app, R.id.tracklog_data_stop));
    }

    @Test
    public void abortEndsTheDownloadWhileTheUserChoosesTracks() throws Exception {
        GpsDump app = AppDriver.start();
        // A one-flight list stops the job at the track choice, where the test interrupts it.
        UsbGpsDevice gps = compeo().answer(nmea("PBRTL,01,00,01.07.24,10:00:00,00:00:20"));
        AppDriver.tab(app, 0);
        app.findViewById(R.id.tracklog_button_mode_read).performClick();
        AppDriver.pick(app, "dlg_select_gps", 1);
        gps.allow();
        await(app, "trklist");

        // The write-mode button, clicked while the job waits on the track list, ends the task, and
        // no PBRTR download request reaches the device.
        app.findViewById(R.id.tracklog_button_mode_write).performClick();
        AppDriver.finishActiveTask(app);

        assertEquals("Task aborted", text(app, R.id.tracklog_text_status));
        assertFalse(gps.sentText().contains("$PBRTR"));
    }

    @Test
    public void aDeviceThatStopsAnsweringEndsTheDownloadWithAMessage() throws Exception {
        GpsDump app = AppDriver.start();
        // Only the product answer is queued, so the tracklist request goes unanswered until the
        // job ends with Missing tracklist.
        UsbGpsDevice gps = compeo();
        AppDriver.tab(app, 0);
        app.findViewById(R.id.tracklog_button_mode_read).performClick();
        AppDriver.pick(app, "dlg_select_gps", 1);
        gps.allow();
        AppDriver.finishActiveTask(app);

        assertEquals("Missing tracklist", text(app, R.id.tracklog_text_status));
        assertTrue(gps.sentText().endsWith("$PBRTL,*74\r\n"));
    }

    /**
     * An MTK/Pentagram logger as the test plays it, from its flash: $PMTK605 gives release, build,
     * (unused) and software; PMTK182 2,7 the logging flags (2: on), 5/4 turn logging off/on, 2,8 the
     * used memory and 7,address,size that many bytes of flash as hex.
     */
    private static UsbGpsDevice mtkLogger(byte[] flash, int used) {
        return UsbGpsDevice.cdcDataFirst(0x0E8D, 0x3329).firmware(request -> {
            // The command is taken between the leading '$' and the '*', so the checksum the app
            // sends is not checked.
            String command = new String(request, StandardCharsets.ISO_8859_1);
            command = command.substring(1, command.indexOf('*'));
            String answer;
            if (command.equals("PMTK605")) {
                answer = "PMTK705,AXN_1.30,2045,0000,1.10";
            } else if (command.equals("PMTK182,2,7")) {
                answer = "PMTK182,3,7,2";
            } else if (command.equals("PMTK182,2,8")) {
                answer = String.format(Locale.US, "PMTK182,3,8,%08X", used);
            } else if (command.startsWith("PMTK182,7,")) {
                // A read command is PMTK182,7, then an 8-digit hex address at 10 to 17, a comma at
                // 18 and the hex size from 19; the reply keeps those 19 characters with ,7, turned
                // into ,8, and appends the bytes as hex.
                int address = Integer.parseInt(command.substring(10, 18), 16);
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < Integer.parseInt(command.substring(19), 16); i++) {
                    hex.append(String.format(Locale.US, "%02X", flash[address + i]));
                }
                answer = command.substring(0, 19).replace(",7,", ",8,") + hex;
            } else {
                // Any other command is acknowledged with status 3; for PMTK182,4 the reply is
                // PMTK001,182,4,3.
                answer = "PMTK001,182," + command.substring(8) + ",3";
            }
            return nmea(answer).getBytes(StandardCharsets.ISO_8859_1);
        });
    }

    @Test
    public void readsAnMtkLogWithSatelliteEntriesIntoTheTrackLog() throws Exception {
        GpsDump app = AppDriver.start();
        // One 64 kB sector: a 512-byte header (record count, format word, fixed zeros, '*', BBBBBBBB),
        // then records of format 0x203F: time, validity, latitude and longitude (double), height and
        // speed (float), the satellites (id, in use, count), '*' and the XOR of the record's bytes.
        byte[] flash = new byte[0x10000];
        // Flash after the 512-byte header starts as 0xFF, like erased memory, so the bytes after
        // the last record read as 0xFF.
        Arrays.fill(flash, 512, flash.length, (byte) 0xff);
        ByteBuffer log = ByteBuffer.wrap(flash).order(ByteOrder.LITTLE_ENDIAN);
        log.putShort(0, (short) 3).putInt(2, 0x203F).put(506, (byte) '*').putInt(508, 0xBBBBBBBB).position(512);
        // 1024 weeks are 619315200 s; heights 1000 + i * i * 10 give 1000, 1010 and 1040, the
        // minimum and maximum the test expects.
        for (int i = 0; i < 3; i++) {
            int start = log.position();
            // seconds since 1970 less the 1024 weeks the app adds: 2024-07-01 10:00:00 + 10 s a record
            log.putInt((int) (1719828000L - 619315200L + i * 10)).putShort((short) 2)
                    .putDouble(46.5 + i * 0.001).putDouble(8.25 - i * 0.002).putFloat(1000 + i * i * 10).putFloat(5);
            // Record i carries 2 + i satellite entries of 4 bytes, each repeating the count 2 + i,
            // so with '*' and the sum the three records are 40, 44 and 48 bytes long.
            for (int sat = 0; sat < 2 + i; sat++) {
                log.put((byte) (sat + 1)).put((byte) 1).putShort((short) (2 + i));
            }
            byte sum = 0;
            // The checksum covers the record from its time field through the last satellite entry,
            // not the '*' that follows it.
            for (int k = start; k < log.position(); k++) {
                sum ^= flash[k];
            }
            log.put((byte) '*').put(sum);
        }
        // The used memory passed is the end of the third record: 512 + 132 = 644 bytes.
        UsbGpsDevice gps = mtkLogger(flash, log.position());
        AppDriver.tab(app, 0);
        app.findViewById(R.id.tracklog_button_mode_read).performClick();
        AppDriver.pick(app, "dlg_select_gps", 10);
        gps.allow();
        AppDriver.finishActiveTask(app);

        assertEquals("AXN_1.30, SN2045, SW1.10", text(app, R.id.tracklog_text_product));
        assertEquals("Tracklog with 3 points", text(app, R.id.tracklog_text_status));
        assertEquals("2024-07-01  10:00:00", text(app, R.id.tracklog_data_start));
        assertEquals("2024-07-01  10:00:20", text(app, R.id.tracklog_data_stop));
        assertEquals("1040", text(app, R.id.tracklog_data_max_height));
        assertEquals("1000", text(app, R.id.tracklog_data_min_height));
        Fix last = app.getTaskFragment().getTrackLog().markers.get(2);
        // The third record's 46.5 + 0.002 and 8.25 - 0.004 degrees come back in radians.
        assertEquals(Math.toRadians(46.502), last.latitude, 1e-9);
        assertEquals(Math.toRadians(8.246), last.longitude, 1e-9);
        // The last sentence the app sends is PMTK182,4, which the logger's comment lists as
        // turning logging back on.
        assertTrue(gps.sentText().endsWith("$PMTK182,4*21\r\n"));
    }

    /**
     * In the waypoint tab the user reads the waypoints of a Flytec that sends three, the middle one
     * with a wrong checksum.
     */
    private static void readFlytecWaypoints(GpsDump app) throws Exception {
        // The replace swaps the whole *XX CR LF tail for *00, keeping the body so that only the
        // checksum is wrong.
        String bad = nmea("PBRWPS,4712.000,N,00812.000,E,BAD001,Broken,900");
        UsbGpsDevice gps = compeo().answer(nmea("PBRWPS,4730.500,N,00830.250,E,WP0001,Summit,1234")
                + bad.replace(bad.substring(bad.indexOf('*')), "*00\r\n")
                + nmea("PBRWPS,4610.000,S,07010.000,W,WP0002,Valley,512"));
        app.findViewById(R.id.waypoint_button_read).performClick();
        AppDriver.pick(app, "dlg_select_gps", 0);
        gps.allow();
        AppDriver.finishActiveTask(app);
    }

    @Test
    public void readsTheWaypointsAndDropsTheOneWithABadChecksum() throws Exception {
        GpsDump app = AppDriver.start();
        WaypointFragment tab = AppDriver.tab(app, 2);
        readFlytecWaypoints(app);

        assertEquals("2 waypoints", text(app, R.id.waypoint_text_status));
        // Only the first and third sentences are kept, so row 1 holds Valley.
        assertEquals(2, tab.getListAdapter().getCount());
        assertEquals("WP0001", row(tab, 0, R.id.waypoint_list_row_id));
        assertEquals("Valley", row(tab, 1, R.id.waypoint_list_row_name));
    }

    @Test
    public void readsAirspacesAndSendsThemBack() throws Exception {
        GpsDump app = AppDriver.start();
        // Each airspace is five PBRCTR lines numbered 000 to 004 of 005, a name, a limit and three
        // points; a new 000 line starts the next airspace.
        UsbGpsDevice gps = compeo().answer(nmea("PBRCTR,005,000,CTR ALPHA") + nmea("PBRCTR,005,001,FL95")
                + nmea("PBRCTR,005,002,P,4730.000,N,00830.000,E") + nmea("PBRCTR,005,003,P,4731.000,N,00830.000,E")
                + nmea("PBRCTR,005,004,P,4731.000,N,00832.000,E")
                + nmea("PBRCTR,005,000,TMA BETA") + nmea("PBRCTR,005,001,2500m")
                + nmea("PBRCTR,005,002,P,4600.000,N,00700.000,E") + nmea("PBRCTR,005,003,P,4601.000,N,00700.000,E")
                + nmea("PBRCTR,005,004,P,4601.000,N,00702.000,E"));
        AirspaceFragment tab = AppDriver.tab(app, 4);
        // The mode button is clicked only when the misc button does not read Abort, so the tab
        // reaches that state from either starting mode.
        if (!text(app, R.id.airspace_button_misc).equals("Abort")) {
            app.findViewById(R.id.airspace_button_mode).performClick();
        }
        app.findViewById(R.id.airspace_button_read).performClick();
        AppDriver.pick(app, "dlg_select_gps", 1);
        gps.allow();
        AppDriver.finishActiveTask(app);

        assertEquals("2 airspaces", text(app, R.id.airspace_text_status));
        assertEquals("TMA BETA", row(tab, 1, R.id.airspace_list_row_name));

        // The second stub queues two PBRANS,1 replies, one per airspace sent.
        UsbGpsDevice second = compeo().answer(nmea("PBRANS,1"), nmea("PBRANS,1"));
        app.findViewById(R.id.airspace_button_write).performClick();
        AppDriver.pick(app, "dlg_select_gps", 1);
        second.allow();
        AppDriver.finishActiveTask(app);

        assertEquals("2 airspaces sent", text(app, R.id.airspace_text_status));
        String sent = second.sentText();
        // Names go out padded with spaces before the comma, while point lines keep the coordinates
        // as they were read.
        assertTrue(sent, sent.contains("$PBRCTRW,005,000,CTR ALPHA        ,"));
        assertTrue(sent, sent.contains("$PBRCTRW,005,004,P,4601.000,N,00702.000,E*"));
    }

    @Test
    public void theMiscTabAsksForAccessToTheChosenUsbDevice() throws Exception {
        GpsDump app = AppDriver.start();
        UsbGpsDevice gps = UsbGpsDevice.serial(0x067B, 0x2303);
        MenuFragment tab = AppDriver.tab(app, 5);
        shadowOf(tab.getListView()).performItemClick(4);
        AlertDialog devices = AppDriver.dialog(app, "dlg_select_usb_device");
        // The list shows the IDs in decimal: 0x067B is 1659 and 0x2303 is 8963.
        assertTrue(devices.getListView().getAdapter().getItem(0).toString()
                .endsWith("VID 1659, PID 8963\nPL2303 USB-to-serial"));
        AppDriver.pick(app, "dlg_select_usb_device", 0);

        Intent broadcast = shadowOf(gps.permissionRequest()).getSavedIntent();
        // Some receiver must be registered for the broadcast that the permission request's pending
        // intent carries.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(broadcast).isEmpty());
    }

    /**
     * A Syride SYS'Nav V3 as the test plays it: its flash in 512-byte blocks (erased: 0xFF), reached
     * through 64-byte HID reports. A request is [1, command, parameters...]; every reply carries 0x17
     * in byte 62 and the byte sum of bytes 1 to 62 in byte 63. Commands: 0 serial number, 9 software
     * version, 6 read count bytes at a byte address, 11 stage bytes at a buffer offset, 13 write the
     * staged 512 bytes to a block.
     */
    private static final class SysNavV3 implements Function<byte[], byte[]> {
        /**
         * Blocks appear on first access, so the map holds only the blocks that were read, written
         * or seeded by a test.
         */
        private final Map<Integer, byte[]> flash = new HashMap<>();
        /**
         * Command 11 fills this buffer piece by piece, and command 13 copies all 512 bytes of it
         * to one block.
         */
        private final byte[] staged = new byte[512];

        byte[] block(int number) {
            // computeIfAbsent returns the stored array, so tests seed and inspect flash by writing
            // to or reading from the block directly.
            return flash.computeIfAbsent(number, n -> {
                byte[] erased = new byte[512];
                Arrays.fill(erased, (byte) 0xff);
                return erased;
            });
        }

        @Override
        public byte[] apply(byte[] request) {
            byte[] reply = new byte[64];
            reply[0] = 1;
            // Bytes 2 to 5 form a little-endian address; for command 13 it is a block number, and
            // for reads it is a byte address whose block is address >> 9.
            int address = (request[2] & 0xff) | (request[3] & 0xff) << 8 | (request[4] & 0xff) << 16 | (request[5] & 0xff) << 24;
            if (request[1] == 0) {
                reply[1] = 0x39; // serial number 12345, little endian
                reply[2] = 0x30;
            } else if (request[1] == 9) {
                reply[1] = 3; // version 3.16: major in bytes 1-2, minor in bytes 5-6
                reply[5] = 16;
            } else if (request[1] == 6) {
                for (int i = 0; i < request[6]; i++) {
                    // A read may cross a block boundary: address 0x3FF with count 2 takes the last
                    // byte of block 1 and the first byte of block 2.
                    reply[1 + i] = block((address + i) >> 9)[(address + i) & 511];
                }
            } else if (request[1] == 11) {
                // For staging, byte 4 is the count and the data start at byte 5, so only bytes 2
                // and 3 of the address apply; the mask keeps those as the buffer offset.
                System.arraycopy(request, 5, staged, address & 0xffff, request[4]);
            } else if (request[1] == 13) {
                System.arraycopy(staged, 0, block(address), 0, 512);
            }
            reply[62] = 0x17;
            for (int i = 1; i < 63; i++) {
                // The sum wraps within a byte, and byte 62 is already 0x17 when it is added.
                reply[63] += reply[i];
            }
            return reply;
        }
    }

    private static UsbGpsDevice sysNavV3(SysNavV3 flash) {
        return UsbGpsDevice.hid(0x0483, 0x5754).firmware(flash);
    }

    @Test
    public void waypointsGoToTheSyrideComeBackIntoTheListAndAreErasedThere() throws Exception {
        GpsDump app = AppDriver.start();
        AppDriver.tab(app, 2);
        readFlytecWaypoints(app);
        SysNavV3 flash = new SysNavV3();
        UsbGpsDevice syride = sysNavV3(flash);

        app.findViewById(R.id.waypoint_button_write).performClick();
        AppDriver.pick(app, "dlg_select_gps", 6);
        AppDriver.pick(app, "dlg_select_name_upload", 0);
        syride.allow();
        AppDriver.finishActiveTask(app);
        assertEquals("2 waypoints added", text(app, R.id.waypoint_text_status));

        AppDriver.tab(app, 3);
        app.findViewById(R.id.route_button_misc).performClick();
        // After route action 8 the waypoint list holds 4 rows: the two read from the Flytec, then
        // two more matching what was written, with WP0002 at 512 m last.
        AppDriver.pick(app, "dlg_route_actions", 8);
        syride.allow();
        AppDriver.finishActiveTask(app);
        WaypointFragment waypoints = AppDriver.tab(app, 2);
        assertEquals(4, waypoints.getListAdapter().getCount());
        assertEquals("WP0002", row(waypoints, 3, R.id.waypoint_list_row_id));
        assertEquals("512", row(waypoints, 3, R.id.waypoint_list_row_height));

        app.findViewById(R.id.waypoint_button_misc).performClick();
        // Operation 6 asks for confirmation in dlg_clear_wpt_list; idle() runs the main looper so
        // the erase task starts before the stub is released.
        AppDriver.pick(app, "dlg_select_wpt_operation", 6);
        AppDriver.dialog(app, "dlg_clear_wpt_list").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        syride.allow();
        AppDriver.finishActiveTask(app);
        assertEquals("Waypoint list erased", text(app, R.id.waypoint_text_status));
        assertEquals((byte) 0xff, flash.block(0x7400)[10]);
    }

    /** Writes a route point record (32 bytes) as the SYS'Nav V3 keeps it. */
    private static void routePoint(byte[] block, int slot, int latitude, int longitude, int altitude, String name, int close, int goal) {
        // A slot is 32 bytes but only 24 are written: two 4-byte coordinates, a 2-byte altitude, a
        // 10-byte name padded with zeros by Arrays.copyOf, and the 2-byte close and goal values;
        // the other 8 bytes keep the block's 0xFF.
        ByteBuffer record = ByteBuffer.wrap(block, slot * 32, 32).order(ByteOrder.LITTLE_ENDIAN);
        record.putInt(latitude).putInt(longitude).putShort((short) altitude);
        record.put(Arrays.copyOf(name.getBytes(StandardCharsets.ISO_8859_1), 10));
        record.putShort((short) close).putShort((short) goal);
    }

    @Test
    public void aRouteReadFromTheSyrideIsSentBackToIt() throws Exception {
        GpsDump app = AppDriver.start();
        SysNavV3 flash = new SysNavV3();
        // Route 3's header block lies 3 x 12 blocks past 0x7800, and its points sit in the block
        // after it.
        int slot3 = 0x7800 + 3 * 12;
        // 37800 s and 61200 s are 10:30 and 17:00, the times the list item shows; the 1 at offset
        // 18 shows as Type 1, and the name TASK1 starts at byte 8.
        ByteBuffer.wrap(flash.block(slot3)).order(ByteOrder.LITTLE_ENDIAN).putInt(37800).putInt(61200)
                .put("TASK1\0".getBytes(StandardCharsets.ISO_8859_1)).putShort(18, (short) 1);
        byte[] points = flash.block(slot3 + 1);
        routePoint(points, 0, 460000000, 70000000, 1500, "LAUNCH", 0, 0);
        routePoint(points, 1, 461000000, 71000000, 1200, "TURN", 400, 0);
        routePoint(points, 2, 462000000, -70000000, 800, "GOAL", 0, 1000);
        UsbGpsDevice syride = sysNavV3(flash);

        RouteFragment tab = AppDriver.tab(app, 3);
        app.findViewById(R.id.route_button_misc).performClick();
        AppDriver.pick(app, "dlg_route_actions", 10);
        syride.allow();
        AlertDialog routes = await(app, "trklist");
        assertEquals("003 Type 1, 10:30 17:00\n\"TASK1\" (3 wpts)", routes.getListView().getAdapter().getItem(0));
        AppDriver.pick(app, "trklist", 0);
        AppDriver.finishActiveTask(app);

        assertEquals("TASK1", text(app, R.id.route_text_name));
        assertEquals(3, tab.getListAdapter().getCount());
        assertEquals("TURN", row(tab, 1, R.id.route_list_row_name));
        // renamed with a letter beyond Latin-1, which goes as '?'
        app.findViewById(R.id.route_text_name).performClick();
        AppDriver.idle();
        View setup = app.getFragmentManager().findFragmentByTag("dlg_edit_route_setup").getView();
        ((TextView) setup.findViewById(R.id.route_setup_name_input)).setText("TASK\u010c");
        setup.findViewById(R.id.route_edit_name_button_ok).performClick();

        app.findViewById(R.id.route_button_misc).performClick();
        AppDriver.pick(app, "dlg_route_actions", 5);
        AppDriver.pick(app, "dlg_select_name_upload", 0);
        syride.allow();
        AppDriver.finishActiveTask(app);

        assertEquals("Route uploaded", text(app, R.id.route_text_status));
        // The upload lands in blocks 0x7800 and 0x7801, not in route 3's blocks it was read from;
        // the header name keeps its zero terminator.
        byte[] header = flash.block(0x7800);
        assertEquals("TASK?\0", new String(header, 8, 6, StandardCharsets.ISO_8859_1));
        byte[] copied = flash.block(0x7800 + 1);
        for (int i = 0; i < 3; i++) {
            // Only the first 10 bytes of each point, the coordinates and altitude, are compared
            // with the seeded records.
            assertArrayEquals(Arrays.copyOfRange(points, i * 32, i * 32 + 10), Arrays.copyOfRange(copied, i * 32, i * 32 + 10));
        }
        // GOAL is written back followed by a zero, at offset 10 of the third slot.
        assertEquals("GOAL\0", new String(copied, 2 * 32 + 10, 5, StandardCharsets.ISO_8859_1));
    }
}
