/*
 * Drives the app end to end against simulated Garmin receivers: a USB stub fed with canned
 * packets, and a serial stub served over a shadowed Bluetooth socket. The helpers build
 * little-endian Garmin packets, D300 track points, D100 waypoints, product data and protocol
 * arrays. eTrex() queues the session and identification answers, and answerRecords queues one
 * records transfer after them; each test queues these before the click that starts the job. Each
 * test then clicks through the UI with AppDriver, waits for the task to finish, and checks the
 * shown text and the packets the app sent, decoded by packets().
 */
package com.dallaria.sorensen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.TextView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import stubs.GarminSerialDevice;
import stubs.UsbGpsDevice;

/**
 * Garmin jobs over USB (Garmin 0x091E/0x0003: interrupt IN, bulk OUT, bulk IN). A Garmin USB packet is
 * a 12-byte header of three little-endian ints (layer: 0 USB protocol, 20 application; packet id; data
 * size), then the data. The device answers the start session (0/5) with session started (0/6); a
 * request on the application layer with data available (0/2) on the interrupt endpoint and the rest on
 * the bulk endpoint: product data (255: product id, version x100, name), protocol array (253: tag and
 * number, 3 bytes each), records (27: count), track points (34, D300: latitude, longitude in
 * semicircles, seconds since 1989-12-31, new segment flag), waypoints (35, D100: name[6], latitude,
 * longitude, 4 unused, comment[40]) and transfer complete (12: the command). Over Bluetooth the
 * same packets go DLE-framed on a serial link, to and from a {@link GarminSerialDevice}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbGpsDevice.Connection.class, UsbGpsDevice.Request.class, UsbGpsDevice.Manager.class})
public class GarminJobsTest {

    // Unix seconds of the Garmin time origin named in the class comment; trackPoint subtracts it
    // so the time field counts from that origin.
    private static final long GARMIN_EPOCH = 631065600L;
    /** 2024-07-01 00:00:00 UTC in seconds since 1970. */
    private static final long JULY_1 = 1719792000L;

    @After
    public void abortTheActiveTask() {
        // Cancels any job a test left running, so a failed test leaves no task behind for the next
        // one.
        new TaskFragment().cancelTask();
    }

    private static byte[] packet(int layer, int id, byte... data) {
        // Header of layer, id and data size, each a 4-byte little-endian int, so packet(0, 5) is
        // 12 bytes with size 0.
        return ByteBuffer.allocate(12 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(layer).putInt(id).putInt(data.length).put(data).array();
    }

    private static ByteBuffer data(int size) {
        // Little-endian, like the packet header, so record fields can be written straight into the
        // payload.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int semicircles(double degrees) {
        // 2^31 semicircles per 180 degrees, so 90 degrees gives 1073741824.
        return (int) Math.round(degrees * (1L << 31) / 180);
    }

    /** Product data of a Garmin {@code name} 3.60 (product 179). */
    private static byte[] product(String name) {
        // Two shorts (4 bytes) plus the name and its terminating zero; version 360 reads as 3.60
        // since it is the version times 100.
        return data(5 + name.length()).putShort((short) 179).putShort((short) 360)
                .put((name + "\0").getBytes(StandardCharsets.ISO_8859_1)).array();
    }

    /** A protocol array: A100/D100 waypoints, A300/D300 tracks. */
    private static byte[] protocols() {
        ByteBuffer protocols = data(7 * 3);
        String[] tags = {"P000", "L001", "A010", "A100", "D100", "A300", "D300"};
        for (String tag : tags) {
            // Each tag becomes 3 bytes, its letter then its number as a little-endian short, so
            // "A100" is 'A', 100, 0.
            protocols.put((byte) tag.charAt(0)).putShort(Short.parseShort(tag.substring(1)));
        }
        return protocols.array();
    }

    /** A Garmin eTrex Legend 3.60 (A100/D100 waypoints, A300/D300 tracks), ready for its next request. */
    private static UsbGpsDevice eTrex() {
        // Vendor and product ids of the Garmin USB device described in the class comment.
        UsbGpsDevice gps = UsbGpsDevice.serial(0x091E, 0x0003);
        // Session started answering the start session, with a 4-byte data value of 1234.
        gps.answer(packet(0, 6, data(4).putInt(1234).array()));
        // Data available on the interrupt endpoint, then product data and the protocol array on
        // the bulk endpoint.
        gps.answerInTransfers(packet(0, 2), packet(20, 255, product("eTrex Legend")), packet(20, 253, protocols()));
        return gps;
    }

    /** The device answers the next request with data available, the records count, the records and transfer complete. */
    private static void answerRecords(UsbGpsDevice gps, int command, List<byte[]> records) {
        List<byte[]> parts = new ArrayList<>();
        parts.add(packet(0, 2));
        // Record count as a 2-byte little-endian value whose high byte is left zero.
        parts.add(packet(20, 27, (byte) records.size(), (byte) 0));
        parts.addAll(records);
        // Transfer complete echoes the command the app sent: 6 for tracks, 7 for waypoints in
        // these tests.
        parts.add(packet(20, 12, (byte) command, (byte) 0));
        gps.answerInTransfers(parts.toArray(new byte[0][]));
    }

    private static byte[] trackPoint(long utcSeconds, double latitude, double longitude, boolean newSegment) {
        // 13 bytes of D300: latitude, longitude, Garmin seconds, then the one-byte new-segment
        // flag that starts each track.
        return packet(20, 34, data(13).putInt(semicircles(latitude)).putInt(semicircles(longitude))
                .putInt((int) (utcSeconds - GARMIN_EPOCH)).put((byte) (newSegment ? 1 : 0)).array());
    }

    private static byte[] waypoint(String name, double latitude, double longitude, String comment) {
        // Name padded to 6, 12 blanks reserving latitude, longitude and the unused int, comment
        // padded to 40: 58 bytes in all.
        byte[] text = String.format("%-6s%12s%-40s", name, "", comment).getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer wpt = data(58).put(text);
        // Overwrites the blank bytes at offsets 6, 10 and 14 with the coordinates and a zero.
        wpt.putInt(6, semicircles(latitude)).putInt(10, semicircles(longitude)).putInt(14, 0);
        return packet(20, 35, wpt.array());
    }

    private static String text(GpsDump app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    private static String row(ListFragment tab, int position, int id) {
        // Builds the row fresh from the adapter, with no view to recycle, and reads one of its
        // text fields.
        View row = tab.getListAdapter().getView(position, null, tab.getListView());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Garmin USB packets, each as its layer/id and data. */
    private static List<String> packets(byte[] bytes) {
        ByteBuffer sent = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        List<String> packets = new ArrayList<>();
        // Walks the bytes as back-to-back packets, each rendered as "layer/id [data]", such as
        // "20/10 [6, 0]".
        while (sent.remaining() >= 12) {
            int layer = sent.getInt();
            int id = sent.getInt();
            byte[] data = new byte[sent.getInt()];
            sent.get(data);
            packets.add(layer + "/" + id + " " + Arrays.toString(data));
        }
        // Leftover bytes shorter than a header fail the test here instead of being dropped.
        assertEquals(0, sent.remaining());
        return packets;
    }

    @Test
    public void readsTheTwoTracksTheUserTicksFromAGarmin() throws Exception {
        GpsDump app = AppDriver.start();
        UsbGpsDevice gps = eTrex();
        List<byte[]> points = new ArrayList<>();
        // Two segments of three points, at 10:00 and at 14:00, each 10 s apart, so each lasts 20
        // s.
        for (int hour : new int[] {10, 14}) {
            for (int i = 0; i < 3; i++) {
                points.add(trackPoint(JULY_1 + hour * 3600 + i * 10, 47.5 + i * 0.001, 8.5, i == 0));
            }
        }
        answerRecords(gps, 6, points);
        AppDriver.tab(app, 0);
        app.findViewById(R.id.tracklog_button_mode_read).performClick();
        AppDriver.pick(app, "dlg_select_gps", 7);
        gps.allow();

        AppDriver.await(app, "trklist");
        AlertDialog tracks = AppDriver.dialog(app, "trklist");
        // The first list row is the 14:00 segment, numbered 1 with its 20 s duration.
        assertEquals("1   01.07.24  14:00:00  00:00:20", tracks.getListView().getAdapter().getItem(0).toString());
        shadowOf(tracks).clickOnItem(0);
        shadowOf(tracks).clickOnItem(1);
        // With both rows ticked, the result joins the two segments: 6 points, from 10:00:00 to
        // 14:00:20.
        tracks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.finishActiveTask(app);

        assertEquals("Garmin eTrex Legend", text(app, R.id.tracklog_text_product));
        assertEquals("Tracklog with 6 points", text(app, R.id.tracklog_text_status));
        assertEquals("2024-07-01  10:00:00", text(app, R.id.tracklog_data_start));
        assertEquals("2024-07-01  14:00:20", text(app, R.id.tracklog_data_stop));
        // Start session, the product request 254, then command 10 with 6 asking for the track log.
        assertEquals(Arrays.asList("0/5 []", "20/254 []", "20/10 [6, 0]"), packets(gps.sent()));
    }

    @Test
    public void waypointsReadFromAGarminAreSentToAnother() throws Exception {
        GpsDump app = AppDriver.start();
        WaypointFragment tab = AppDriver.tab(app, 2);
        UsbGpsDevice first = eTrex();
        answerRecords(first, 7, Arrays.asList(waypoint("WP0001", 47.5, 8.5, "Summit"),
                waypoint("wp2", -46.25, -70.125, "Valley, east")));
        app.findViewById(R.id.waypoint_button_read).performClick();
        AppDriver.pick(app, "dlg_select_gps", 5);
        first.allow();
        AppDriver.finishActiveTask(app);

        assertEquals(2, tab.getListAdapter().getCount());
        assertEquals("WP0001", row(tab, 0, R.id.waypoint_list_row_id));
        assertEquals("Valley, east", row(tab, 1, R.id.waypoint_list_row_name));
        // The waypoint read sends command 7 in place of the 6 used for tracks.
        assertEquals(Arrays.asList("0/5 []", "20/254 []", "20/10 [7, 0]"), packets(first.sent()));

        UsbGpsDevice second = eTrex();
        app.findViewById(R.id.waypoint_button_write).performClick();
        AppDriver.pick(app, "dlg_select_gps", 5);
        second.allow();
        AppDriver.finishActiveTask(app);

        assertEquals("2 waypoint(s) sent", text(app, R.id.waypoint_text_status));
        List<String> sent = packets(second.sent());
        // The upload announces its count, then each waypoint, then transfer complete with command
        // 7.
        assertEquals(Arrays.asList("0/5 []", "20/254 []", "20/27 [2, 0]"), sent.subList(0, 3));
        assertEquals("20/12 [7, 0]", sent.get(5));
        // The second waypoint goes out as "WP2" and "VALLEY- EAST": the name and comment are
        // uppercased and the comma becomes a hyphen.
        assertEquals(packets(waypoint("WP2", -46.25, -70.125, "VALLEY- EAST")), sent.subList(4, 5));
    }

    @Test
    public void readsTheTrackTheUserTicksFromAGarminOverBluetooth() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(paired).setName("GPSMAP 66ST");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        ShadowBluetoothDevice.reset();
        // The standard serial port profile UUID, giving the socket whose streams the stub serves.
        BluetoothSocket socket = paired.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        List<byte[]> points = new ArrayList<>();
        for (int hour : new int[] {10, 14}) {
            for (int i = 0; i < 3; i++) {
                byte[] usb = trackPoint(JULY_1 + hour * 3600 + i * 10, 47.5 + i * 0.001, 8.5, i == 0);
                // Serial frames carry only the packet id and data, so the 12-byte USB header is
                // cut off.
                points.add(Arrays.copyOfRange(usb, 12, usb.length));
            }
        }
        // Try-with-resources closes the stub when the test ends, even after a failed assertion.
        try (GarminSerialDevice gps = new GarminSerialDevice(product("GPSMAP 66ST"), protocols())) {
            // Queues the points as packets with id 34, to answer command 6.
            gps.transfer(6, 34, points);
            gps.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), socket.getInputStream());
            GpsDump app = AppDriver.start();
            AppDriver.tab(app, 0);
            app.findViewById(R.id.tracklog_button_mode_read).performClick();
            AppDriver.pick(app, "dlg_select_gps", 0);
            AppDriver.pick(app, "dlg_select_bt", 0);

            AppDriver.await(app, "trklist");
            AlertDialog tracks = AppDriver.dialog(app, "trklist");
            // Only the second row, the 10:00 segment, is ticked, so the track has 3 points from
            // 10:00:00 to 10:00:20.
            shadowOf(tracks).clickOnItem(1);
            tracks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppDriver.finishActiveTask(app);

            assertEquals("Garmin GPSMAP 66ST", text(app, R.id.tracklog_text_product));
            assertEquals("Tracklog with 3 points", text(app, R.id.tracklog_text_status));
            assertEquals("2024-07-01  10:00:00", text(app, R.id.tracklog_data_start));
            assertEquals("2024-07-01  10:00:20", text(app, R.id.tracklog_data_stop));
            // Serial frames show as "id [data]" with no layer; -1 is the signed byte of 255, the
            // product data id.
            assertEquals(Arrays.asList("254 []", "6 [-1, 0]", "10 [6, 0]", "6 []"), gps.received().subList(0, 4));
        }
    }
}
