/*
 * Drives LoggerService through start intents and broadcast commands, one test per position source:
 * simulation, phone GPS locations, a Bluetooth socket fed NMEA text, a BLE characteristic
 * notifying NMEA in 20-byte parts, and a LiveTrack24 session against a stub server. A receiver
 * registered before each test puts every host broadcast's STATUS extra into status and the data
 * broadcasts into data. The tests poll these lists with waitFor, which idles the main looper
 * between checks. Each run broadcasts command 0, waits for the service to stop itself, destroys it
 * through the controller kept by start, and then inspects the service's track.
 */
package com.dallaria.sorensen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import stubs.LiveTrackServer;

/** LoggerService started by intent, as a host would, for each kind of position source. */
@RunWith(RobolectricTestRunner.class)
public class LoggerServiceTest {
    /**
     * Degrees-to-radians factor; the track's markers hold radians, so expected degrees are
     * multiplied by RAD before comparing.
     */
    private static final double RAD = Math.PI / 180;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists, so contains and size in the waitFor conditions never hit a
     * ConcurrentModificationException while the receiver adds entries.
     */
    private final List<Intent> data = new CopyOnWriteArrayList<>();
    private final List<String> status = new CopyOnWriteArrayList<>();
    /**
     * Set by start and used by stopped; each test calls start once, so stopped destroys the
     * service that test started.
     */
    private ServiceController<LoggerService> controller;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("SEND_DATA_TO_HOST");
        filter.addAction("SEND_STATUS_TO_HOST");
        filter.addAction("SEND_LIVE_TRACK_TO_HOST");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only SEND_DATA_TO_HOST intents go to data, so data.size() counts reported
                // points; STATUS from every action goes to status, as null when the extra is
                // absent.
                if (intent.getAction().equals("SEND_DATA_TO_HOST")) {
                    data.add(intent);
                }
                status.add(intent.getStringExtra("STATUS"));
            }
        }, filter);
    }

    @Test
    public void simulationLogsUntilTheStopCommand() {
        LoggerService service = start(new Intent(app, LoggerService.class).putExtra("SERVICE_REQ_TYPE", 3)
                .putExtra("SERVICE_REQ_BT_NAME", "Simulation"));
        // Six points decide the pressure source; the seventh is the first one logged.
        waitFor(() -> status.contains("1 points logged"));
        command(0);
        stopped(service);

        // data.get(5) is the sixth data broadcast, the one that reports which pressure source was
        // chosen.
        assertEquals("No pressure sensor", data.get(5).getStringExtra("STATUS"));
        Fix first = service.getTrack().markers.get(0);
        // Expected coordinates are the test's figures: 150 * 1.57e-7 = 2.355e-5 for latitude, and
        // its negative for longitude.
        assertEquals(150 * 1.57e-7, first.latitude, 1e-12);
        assertEquals(-150 * 1.57e-7, first.longitude, 1e-12);
        // The first marker carries the TIME extra of the seventh data broadcast, the first point
        // that is logged.
        assertEquals(data.get(6).getLongExtra("TIME", 0), first.timestamp);
    }

    @Test
    public void aServiceThatWasOnlyBoundEnds() {
        // Create, bind, unbind and destroy with no start command; the test passes as long as none
        // of these calls throws.
        Robolectric.buildService(LoggerService.class).create().bind().unbind().destroy();
    }

    @Test
    public void phoneGpsLogsTheLocations() {
        LoggerService service = startGps(new Intent(app, LoggerService.class));
        // Eight locations one second apart: the first six go to the pressure-source decision, so
        // locations 6 and 7 become the two markers checked below.
        for (int i = 0; i < 8; i++) {
            location(i);
        }
        command(0);
        stopped(service);

        TrackLog track = service.getTrack();
        assertEquals(2, track.markers.size());
        // Marker 1 is location 7: latitude 46 + 7 * 0.001 = 46.007 degrees, altitude 1000 + 7 =
        // 1007.
        assertEquals(46.007 * RAD, track.markers.get(1).latitude, 1e-9);
        assertEquals(8.5 * RAD, track.markers.get(1).longitude, 1e-9);
        assertEquals(1007, track.markers.get(1).altitude);
        // time is location 6's fix time, 1_700_000_000_000 + 6 * 1000, and endTime is location
        // 7's, + 7 * 1000.
        assertEquals(1_700_000_006_000L, track.taskStatus.time);
        assertEquals(1_700_000_007_000L, track.taskStatus.endTime);
    }

    @Test
    public void pauseStopsLogging() {
        LoggerService service = startGps(new Intent(app, LoggerService.class));
        for (int i = 0; i < 7; i++) {
            location(i);
        }
        // Command 1 pauses logging.
        command(1);
        // simulateLocation rather than location, because location waits for a data broadcast that
        // must not come; the sleep gives the service time to react anyway.
        simulateLocation(7);
        sleep(500);

        // Still seven data broadcasts and one marker, so the location sent after the pause was
        // neither reported nor logged.
        assertEquals(7, data.size());
        assertEquals(1, service.getTrack().markers.size());
        command(0);
        stopped(service);
    }

    @Test
    public void bluetoothGpsSendsNmea() throws Exception {
        BluetoothDevice device = bluetoothDevice("NMEA GPS");
        LoggerService service = start(new Intent(app, LoggerService.class).putExtra("SERVICE_REQ_TYPE", 1)
                .putExtra("SERVICE_REQ_BT_NAME", "NMEA GPS").putExtra("SERVICE_REQ_BT_DEVICE", device));
        waitFor(() -> status.contains("Connection ok"));

        // Bytes written to this feeder come out of the socket's input stream on the service side.
        OutputStream gps = shadowOf(service.btSocket).getInputStreamFeeder();
        for (int i = 0; i < 7; i++) {
            // With the barometric sentence, so the service finds a pressure source in the stream.
            gps.write(nmea(i, true));
        }
        waitFor(() -> data.size() == 7);
        command(0);
        gps.write(nmea(7, false));
        stopped(service);

        assertEquals("Using device pressure sensor", data.get(5).getStringExtra("STATUS"));
        Fix fix = service.getTrack().markers.get(0);
        // The first marker comes from sentence 6: 4601.206,N is 46 degrees 1.206 minutes, and
        // 00830.000,W is minus 8 degrees 30 minutes.
        assertEquals((46 + 1.206 / 60) * RAD, fix.latitude, 1e-9);
        assertEquals(-(8 + 30.0 / 60) * RAD, fix.longitude, 1e-9);
        assertEquals(1206, fix.altitude);
        // PGRMZ gives 3960 feet, and 3960 * 0.3048 = 1207.008 rounds to 1207.
        assertEquals(Math.round(3960 * 0.3048), fix.pressure);
        assertEquals(1_718_452_806_000L, fix.timestamp); // 2024-06-15 12:00:06 UTC
    }

    @Test
    public void bluetoothLeSensorNotifiesNmea() {
        BluetoothDevice device = bluetoothDevice("BLE vario");
        // The CCCD (client configuration descriptor) is 2902; the service must write it to receive
        // notifications from rx.
        BluetoothGattService uart = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(uuid("ffe1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);

        // For BLE the device address is passed as the name.
        LoggerService service = start(new Intent(app, LoggerService.class).putExtra("SERVICE_REQ_TYPE", 2)
                .putExtra("SERVICE_REQ_BT_NAME", device.getAddress()).putExtra("SERVICE_REQ_BT_DEVICE", device));
        // The GATT object may not exist right after start, so wait until the shadow records one
        // before using it.
        waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service and notification permission are registered before the connection is
        // reported, so the service's reaction to connecting finds them.
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).allowCharacteristicNotification(rx);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The last bytes written are the enable-notification value, which shows that the service
        // subscribed to rx.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // The stack hands each notification (20 bytes at most) to the callback.
        for (int i = 0; i < 7; i++) {
            byte[] sentence = nmea(i, false);
            // Splits each sentence into chunks of at most 20 bytes; a 45-byte sentence would go
            // out as bytes 0-19, 20-39 and 40-44.
            for (int at = 0; at < sentence.length; at += 20) {
                byte[] part = Arrays.copyOfRange(sentence, at, Math.min(at + 20, sentence.length));
                rx.setValue(part);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx, part);
            }
            // count is a fresh effectively final copy for the lambda; waiting after each sentence
            // keeps data broadcasts in step with sentences.
            int count = i + 1;
            waitFor(() -> data.size() == count);
        }
        command(0);
        stopped(service);

        // No PGRMZ sentence was sent, so no pressure sensor is reported.
        assertEquals("No pressure sensor", data.get(5).getStringExtra("STATUS"));
        assertEquals(1206, service.getTrack().markers.get(0).altitude);
    }

    @Test
    public void liveTrackingSendsTheSessionToTheServer() throws Exception {
        LiveTrackServer server = new LiveTrackServer();
        try {
            // The id returned here is compared below against the low bits of the session id.
            int id = server.addUser("pilot", "secret");
            // The stub's address goes into the liveTrackServer preference before the service
            // starts.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("liveTrackServer", server.address()).commit();
            LoggerService service = startGps(new Intent(app, LoggerService.class).putExtra("LIVE_TRACK_OPERATION", 1)
                    .putExtra("LIVE_TRACK_USERNAME", "pilot").putExtra("LIVE_TRACK_PASSWORD", "secret")
                    .putExtra("LIVE_TRACK_GLIDER_NAME", "Alpha 7").putExtra("LIVE_TRACK_GLIDER_TYPE", 1)
                    .putExtra("LIVE_TRACK_INTERVAL", 1));
            waitFor(() -> status.contains("LiveTrack24: Session started"));
            for (int i = 0; i < 8; i++) {
                location(i);
                if (i >= 6) {
                    // From the seventh point on each one is sent; the service sends its latest location, so wait
                    String sent = "LiveTrack24: " + (i - 5) + " points sent";
                    waitFor(() -> status.contains(sent));
                }
            }
            command(0);
            stopped(service);

            LiveTrackServer.Session session = server.sessions().get(0);
            // Masking with 0xffffff keeps the low 24 bits of the session id, which must equal the
            // user id.
            assertEquals(id, Long.parseLong(session.sid) & 0xffffff);
            assertEquals("Alpha 7", session.gliderName);
            // Two positions, from locations 6 and 7, matching the two status messages waited for
            // above.
            assertEquals(2, session.positions.size());
            assertEquals(46.007, session.positions.get(1).lat, 1e-6);
            assertEquals(1007, session.positions.get(1).alt);
            // tm is in seconds: 1_700_000_007_000 ms / 1000.
            assertEquals(1_700_000_007L, session.positions.get(1).tm);
            // Closing is reported after the stop, so wait for its status before reading
            // session.closed.
            waitFor(() -> status.contains("LiveTrack24: Session closed"));
            assertTrue(session.closed);
            assertEquals(0, session.closeReason);
        } finally {
            server.stop();
        }
    }

    private LoggerService start(Intent intent) {
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        controller = Robolectric.buildService(LoggerService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /** Waits until the service has stopped itself, then destroys it as the system does. */
    private void stopped(LoggerService service) {
        // isStoppedBySelf turns true once the service has called stopSelf.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    private LoggerService startGps(Intent intent) {
        // Fine-location permission and an enabled GPS provider are set up before start; request
        // type 0 then selects phone GPS.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return start(intent.putExtra("SERVICE_REQ_TYPE", 0));
    }

    /** Location i, one second after location i-1, and waits until the service has handled it. */
    private void location(int i) {
        int before = data.size();
        simulateLocation(i);
        waitFor(() -> data.size() == before + 1);
    }

    private void simulateLocation(int i) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(46 + i * 0.001);
        l.setLongitude(8.5);
        l.setAltitude(1000 + i);
        // Fix times step 1000 ms and elapsed-realtime stamps step one second, starting at 1 s for
        // i = 0.
        l.setTime(1_700_000_000_000L + i * 1000L);
        l.setElapsedRealtimeNanos((i + 1) * 1_000_000_000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        // Idling delivers the simulated location to listeners registered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothDevice bluetoothDevice(String name) {
        // Grants the Bluetooth permissions, enables the adapter and names a remote device.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        return device;
    }

    /** The NMEA of second i: date, barometric height (feet) if wanted, then the fix. */
    private static byte[] nmea(int i, boolean baro) {
        // For i = 6: time 120006.00, latitude field 4601.206 (minutes 200 + 6) and GGA altitude
        // 1206.0.
        String text = sentence(String.format(Locale.US, "GPRMC,1200%02d.00,A,4601.%03d,N,00830.000,W,0.0,0.0,150624,,,A", i, 200 + i))
                + (baro ? sentence("PGRMZ,3960,f,3") : "")
                + sentence(String.format(Locale.US, "GPGGA,1200%02d.00,4601.%03d,N,00830.000,W,1,08,0.9,%d.0,M,47.0,M,,", i, 200 + i, 1200 + i));
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * NMEA checksum: XOR of every character between $ and *, written as two uppercase hex digits,
     * with the sentence ended by CRLF.
     */
    private static String sentence(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format(Locale.US, "$%s*%02X\r\n", body, sum);
    }

    private static UUID uuid(String shortId) {
        // Expands a 16-bit short id into the Bluetooth base UUID, so 2902 becomes
        // 00002902-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private void command(int command) {
        // Idling after the broadcast lets it be dispatched before the caller goes on.
        app.sendBroadcast(new Intent("SEND_CMD_TO_SERVICE").putExtra("COMMAND", command));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (where the broadcasts arrive) until the condition holds, for at most about 15 s. */
    private static void waitFor(BooleanSupplier condition) {
        // 750 rounds of 20 ms sleep give the 15 s bound, plus whatever time idling takes.
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("timed out");
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Wrapped unchecked, so callers and lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
