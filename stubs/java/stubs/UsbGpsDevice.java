package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for a GPS device at the far end of a USB cable: a flight instrument behind a PL2303
 * USB-serial adapter (Brauniger/Flytec), a CDC ACM device (Ascent, new Flymaster) or a HID device
 * (Syride), or a Garmin on its own USB interface (the same three endpoints as the adapter, see
 * {@link #serial}; it sends each of its packets as one transfer, see {@link #answerInTransfers}).
 * Robolectric's own USB shadows fall short for a device that answers: their
 * controlTransfer returns no device descriptor, their bulkTransfer on an IN endpoint hands back the
 * app's own buffer, and their UsbRequest reads do not tell IN from OUT. The shadows below
 * (enabled with {@code @Config(shadows = {UsbGpsDevice.Connection.class, UsbGpsDevice.Request.class,
 * UsbGpsDevice.Manager.class})}) take their place:
 * <ul>
 * <li>GET_DESCRIPTOR on endpoint 0 returns the device's 18-byte descriptor (its ids and class);
 * every other control request is accepted and returns its length.</li>
 * <li>What the app writes (bulk OUT, or an OUT UsbRequest) is recorded, see {@link #sent()}.</li>
 * <li>A device that pushes its data: what the test gives to {@link #send} can be read at once.</li>
 * <li>The device answers when asked: the first read (bulk IN, or an IN UsbRequest) after the app
 * has written something releases the next answer the test queued with {@link #answer}, or what
 * the test's {@link #firmware} returns for the bytes written since the last answer. The app then
 * reads the answer in packets of at most the endpoint's size. With nothing to read, a bulk IN
 * read waits its timeout and returns -1, and an IN request never completes (requestWait gives
 * null after a second), as a device that stops answering does.</li>
 * <li>UsbManager.requestPermission keeps the app's PendingIntent; {@link #allow()} sends it as the
 * system does when the user allows the access.</li>
 * </ul>
 * The stand-in computes nothing for the app: the answers are bytes the test builds (for a memory
 * device such as the Syride, a test-side firmware function answers each request), and the app's
 * own protocol code parses them. It plays a PL2303-type adapter: it does not add the two status
 * bytes an FTDI adapter puts in front of every IN packet.
 */
public final class UsbGpsDevice {

    private static final Map<String, UsbGpsDevice> attached = new HashMap<>();
    private static int nextNumber = 2;

    public final UsbDevice device;
    private final ArrayDeque<byte[]> answers = new ArrayDeque<>();
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private final ArrayDeque<Byte> reply = new ArrayDeque<>();
    /** The answers queued with {@link #answerInTransfers}, and where their transfers end (bytes taken so far + n). */
    private final Map<byte[], byte[][]> transfers = new IdentityHashMap<>();
    private final ArrayDeque<Long> transferEnds = new ArrayDeque<>();
    private long taken;
    private Function<byte[], byte[]> firmware;
    private PendingIntent permission;

    private UsbGpsDevice(UsbDevice device) {
        this.device = device;
    }

    /** A device behind a USB-serial adapter: vendor class, interrupt IN, bulk OUT and bulk IN. */
    public static UsbGpsDevice serial(int vendorId, int productId) {
        return attach(vendorId, productId, 0, iface(0, 0xff, 0, 0, ep(0x81, 3), ep(0x02, 2), ep(0x83, 2)));
    }

    /** A CDC ACM device: a communication interface, then a data interface with the bulk endpoints. */
    public static UsbGpsDevice cdc(int vendorId, int productId) {
        return attach(vendorId, productId, UsbConstants.USB_CLASS_COMM,
                iface(0, UsbConstants.USB_CLASS_COMM, 2, 1, ep(0x81, 3)),
                iface(1, UsbConstants.USB_CLASS_CDC_DATA, 0, 0, ep(0x02, 2), ep(0x82, 2)));
    }

    /** A CDC ACM device with the data interface first (MTK/Pentagram), then the communication interface. */
    public static UsbGpsDevice cdcDataFirst(int vendorId, int productId) {
        return attach(vendorId, productId, UsbConstants.USB_CLASS_COMM,
                iface(0, UsbConstants.USB_CLASS_CDC_DATA, 0, 0, ep(0x02, 2), ep(0x82, 2)),
                iface(1, UsbConstants.USB_CLASS_COMM, 2, 1, ep(0x81, 3)));
    }

    /** A HID device whose first interface has an interrupt IN and an interrupt OUT endpoint. */
    public static UsbGpsDevice hid(int vendorId, int productId) {
        return attach(vendorId, productId, UsbConstants.USB_CLASS_PER_INTERFACE,
                iface(0, UsbConstants.USB_CLASS_HID, 0, 0, ep(0x81, 3), ep(0x01, 3)));
    }

    private static UsbEndpoint ep(int address, int type) {
        return new UsbEndpoint(address, type, 64, type == 3 ? 1 : 0);
    }

    private static UsbInterface iface(int id, int cls, int subclass, int protocol, UsbEndpoint... endpoints) {
        UsbInterface iface = new UsbInterface(id, 0, null, cls, subclass, protocol);
        iface.setEndpoints(endpoints);
        return iface;
    }

    private static UsbGpsDevice attach(int vendorId, int productId, int cls, UsbInterface... interfaces) {
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(interfaces);
        String name = String.format("/dev/bus/usb/001/%03d", nextNumber++);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, cls, 0, 0, "GPS", "GPS", "1.0",
                new UsbConfiguration[] {config}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbGpsDevice gps = new UsbGpsDevice(device);
        synchronized (attached) {
            attached.put(name, gps);
        }
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        ((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(device, true);
        return gps;
    }

    private static UsbGpsDevice of(UsbDevice device) {
        synchronized (attached) {
            return attached.get(device.getDeviceName());
        }
    }

    /** Queues answers, each sent when the app reads after its next request. */
    public synchronized UsbGpsDevice answer(byte[]... next) {
        answers.addAll(Arrays.asList(next));
        notifyAll();
        return this;
    }

    /**
     * Queues one answer that the device sends as several USB transfers (a Garmin sends each of its
     * USB packets as one): a read takes bytes of one transfer only, as a short packet ends a transfer.
     */
    public synchronized UsbGpsDevice answerInTransfers(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        byte[] answer = all.toByteArray();
        transfers.put(answer, parts);
        return answer(answer);
    }

    /** Queues text answers (ISO-8859-1). */
    public UsbGpsDevice answer(String... next) {
        for (String text : next) {
            answer(text.getBytes(StandardCharsets.ISO_8859_1));
        }
        return this;
    }

    /** Text the device sends on its own, readable at once (a device that pushes its data). */
    public synchronized UsbGpsDevice send(String text) {
        for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
            reply.add(b);
        }
        notifyAll();
        return this;
    }

    /** The device's own logic: the answer to each request, from the bytes of that request. */
    public synchronized UsbGpsDevice firmware(Function<byte[], byte[]> answerTo) {
        firmware = answerTo;
        return this;
    }

    /** Everything the app has written to the device. */
    public synchronized byte[] sent() {
        return sent.toByteArray();
    }

    public String sentText() {
        return new String(sent(), StandardCharsets.ISO_8859_1);
    }

    /** The PendingIntent the app handed to UsbManager.requestPermission for this device, or null. */
    public synchronized PendingIntent permissionRequest() {
        return permission;
    }

    /** The user allows the access the app asked for: the system sends the app's PendingIntent. */
    public void allow() throws PendingIntent.CanceledException {
        PendingIntent pending;
        synchronized (this) {
            pending = permission;
        }
        if (pending == null) {
            throw new AssertionError("the app did not ask for access to " + device.getDeviceName());
        }
        Context context = RuntimeEnvironment.getApplication();
        pending.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    private synchronized void write(byte[] data, int offset, int length) {
        sent.write(data, offset, length);
        request.write(data, offset, length);
    }

    /** Releases the answer to the request written since the last one, then hands out up to max bytes. */
    private synchronized byte[] read(int max, long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        while (true) {
            if (request.size() != 0 && (firmware != null || !answers.isEmpty())) {
                byte[] answer = firmware != null ? firmware.apply(request.toByteArray()) : answers.poll();
                request.reset();
                for (byte b : answer) {
                    reply.add(b);
                }
                byte[][] parts = transfers.remove(answer);
                if (parts != null) {
                    long at = taken + reply.size() - answer.length;
                    for (byte[] part : parts) {
                        transferEnds.add(at += part.length);
                    }
                }
            }
            if (!reply.isEmpty()) {
                while (!transferEnds.isEmpty() && transferEnds.peek() <= taken) {
                    transferEnds.poll();
                }
                int length = Math.min(max, reply.size());
                if (!transferEnds.isEmpty()) {
                    length = (int) Math.min(length, transferEnds.peek() - taken);
                }
                byte[] packet = new byte[length];
                for (int i = 0; i < packet.length; i++) {
                    packet[i] = reply.poll();
                }
                taken += packet.length;
                return packet;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    private byte[] descriptor() {
        int vid = device.getVendorId();
        int pid = device.getProductId();
        return new byte[] {18, 1, 0x00, 0x02, (byte) device.getDeviceClass(), 0, 0, 64,
                (byte) vid, (byte) (vid >> 8), (byte) pid, (byte) (pid >> 8), 0x00, 0x04, 1, 2, 3, 1};
    }

    /** The connection the app opens to the device. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        @RealObject
        private UsbDeviceConnection real;
        private final ArrayDeque<UsbRequest> done = new ArrayDeque<>();

        UsbGpsDevice gps() {
            return of(ReflectionHelpers.<UsbDevice>getField(real, "mDevice"));
        }

        @Implementation
        protected boolean claimInterface(UsbInterface iface, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface iface) {
            return true;
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                int length, int timeout) {
            return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                int offset, int length, int timeout) {
            if (requestType == 0x80 && request == 6 && value == 0x0100) {
                byte[] descriptor = gps().descriptor();
                length = Math.min(length, descriptor.length);
                System.arraycopy(descriptor, 0, buffer, offset, length);
            }
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                gps().write(buffer, offset, length);
                return length;
            }
            byte[] packet = gps().read(Math.min(length, endpoint.getMaxPacketSize()), timeout);
            if (packet == null) {
                return -1;
            }
            System.arraycopy(packet, 0, buffer, offset, packet.length);
            return packet.length;
        }

        void complete(UsbRequest request) {
            synchronized (done) {
                done.add(request);
            }
        }

        @Implementation
        protected UsbRequest requestWait() {
            synchronized (done) {
                return done.poll();
            }
        }

        @Implementation
        protected UsbRequest requestWait(long timeout) {
            return requestWait();
        }
    }

    /** A UsbRequest on one of the device's endpoints. */
    @Implements(UsbRequest.class)
    public static class Request {
        @RealObject
        private UsbRequest real;
        private UsbDeviceConnection connection;
        private UsbEndpoint endpoint;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = connection;
            this.endpoint = endpoint;
            return true;
        }

        @Implementation
        protected UsbEndpoint getEndpoint() {
            return endpoint;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer) {
            return queue(buffer, buffer.remaining());
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            // As the framework does: OUT data is taken from the start of the buffer, IN data is
            // stored from its start and the position set after it.
            Connection shadow = Shadow.extract(connection);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] data = new byte[length];
                for (int i = 0; i < length; i++) {
                    data[i] = buffer.get(i);
                }
                shadow.gps().write(data, 0, length);
            } else {
                byte[] packet = shadow.gps().read(Math.min(length, endpoint.getMaxPacketSize()), 1000);
                if (packet == null) {
                    return true;
                }
                for (int i = 0; i < packet.length; i++) {
                    buffer.put(i, packet[i]);
                }
                buffer.position(packet.length);
            }
            shadow.complete(real);
            return true;
        }

        @Implementation
        protected boolean cancel() {
            return true;
        }

        @Implementation
        protected void close() {
        }
    }

    /** The UsbManager: as Robolectric's, but it keeps the PendingIntent of a permission request. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            UsbGpsDevice gps = of(device);
            if (gps != null) {
                synchronized (gps) {
                    gps.permission = intent;
                }
            }
        }
    }
}
