package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for a Garmin GPS at the far end of a serial link (cable or Bluetooth SPP/RFCOMM),
 * speaking Garmin's serial protocol. A packet is DLE (0x10), packet id, data size, data, checksum
 * (id, size, data and checksum add up to 0 in 8 bits), DLE ETX (0x03); a DLE in the size, data or
 * checksum is sent twice. A packet whose size or checksum does not match is ignored.
 * It acknowledges (ACK, 6: the packet id, 0) every packet but an ACK, and answers:
 * <ul>
 * <li>product request (254): product data (255), then the protocol array (253) it was given.</li>
 * <li>command (10: the command, 2 bytes) for a transfer it holds records for ({@link #transfer}):
 * records (27: the count), each record, transfer complete (12: the command).</li>
 * </ul>
 * After the first packet of an answer, each next one goes out when the app acknowledges the last.
 * A packet goes on the line only when the app has read all before it, as on a slow serial line.
 * In the tests the link is Robolectric's RFCOMM socket (ShadowBluetoothSocket).
 */
public final class GarminSerialDevice implements Closeable {
    private static final int DLE = 0x10;
    private static final int ETX = 0x03;
    private final byte[] product;
    private final byte[] protocols;
    private final Map<Integer, List<byte[]>> transfers = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private final Deque<byte[]> answer = new ArrayDeque<>();
    private volatile boolean closed;

    public GarminSerialDevice(byte[] product, byte[] protocols) {
        this.product = product;
        this.protocols = protocols;
    }

    /** The records (packet id {@code id}, each its data) sent for transfer command {@code command}. */
    public synchronized void transfer(int command, int id, List<byte[]> records) {
        List<byte[]> packets = new ArrayList<>();
        packets.add(packet(27, new byte[] {(byte) records.size(), (byte) (records.size() >> 8)}));
        for (byte[] record : records) {
            packets.add(packet(id, record));
        }
        packets.add(packet(12, new byte[] {(byte) command, (byte) (command >> 8)}));
        transfers.put(command, packets);
    }

    /** The packets received so far, each as "id [data]", and "noise n" for n bytes between packets. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** Serves one link: reads {@code fromApp}, writes {@code toApp}, which the app reads as {@code appSide}. */
    public void serve(InputStream fromApp, OutputStream toApp, InputStream appSide) {
        Thread thread = new Thread(() -> run(fromApp, toApp, appSide), "GarminSerialDevice");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        closed = true;
    }

    private void run(InputStream fromApp, OutputStream toApp, InputStream appSide) {
        ByteArrayOutputStream body = null;
        boolean dle = false;
        int noise = 0;
        try {
            while (!closed) {
                // Polled: the app writes without flushing, so a blocking read would wake late.
                if (fromApp.available() == 0) {
                    Thread.sleep(1);
                    continue;
                }
                int b = fromApp.read();
                if (body == null) {
                    if (b == DLE) {
                        body = new ByteArrayOutputStream();
                        if (noise > 0) {
                            synchronized (this) {
                                received.add("noise " + noise);
                            }
                            noise = 0;
                        }
                    } else {
                        noise++;
                    }
                } else if (dle) {
                    dle = false;
                    if (b == ETX) {
                        answer(body.toByteArray(), toApp, appSide);
                        body = null;
                    } else if (b == DLE) {
                        body.write(b);
                    } else {
                        body = null;
                    }
                } else if (b == DLE) {
                    dle = true;
                } else {
                    body.write(b);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The link is gone.
        }
    }

    private void answer(byte[] body, OutputStream toApp, InputStream appSide) throws IOException, InterruptedException {
        int sum = 0;
        for (byte b : body) {
            sum += b;
        }
        if (body.length < 3 || (body[1] & 0xFF) != body.length - 3 || (sum & 0xFF) != 0) {
            return;
        }
        int id = body[0] & 0xFF;
        byte[] data = Arrays.copyOfRange(body, 2, body.length - 1);
        synchronized (this) {
            received.add(id + " " + Arrays.toString(data));
            if (id != 6) {
                answer.clear();
                if (id == 254) {
                    answer.add(packet(255, product));
                    answer.add(packet(253, protocols));
                } else if (id == 10 && data.length == 2) {
                    answer.addAll(transfers.getOrDefault((data[0] & 0xFF) | (data[1] & 0xFF) << 8, List.of()));
                }
                answer.addFirst(packet(6, new byte[] {(byte) id, 0}));
                send(answer.poll(), toApp, appSide);
            }
            send(answer.poll(), toApp, appSide);
        }
    }

    private static void send(byte[] packet, OutputStream toApp, InputStream appSide) throws IOException, InterruptedException {
        if (packet == null) {
            return;
        }
        while (appSide.available() > 0) {
            Thread.sleep(1);
        }
        toApp.write(packet);
        toApp.flush();
    }

    private static byte[] packet(int id, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(DLE);
        out.write(id);
        int sum = id + data.length;
        stuffed(out, data.length);
        for (byte b : data) {
            sum += b;
            stuffed(out, b & 0xFF);
        }
        stuffed(out, -sum & 0xFF);
        out.write(DLE);
        out.write(ETX);
        return out.toByteArray();
    }

    private static void stuffed(ByteArrayOutputStream out, int b) {
        out.write(b);
        if (b == DLE) {
            out.write(DLE);
        }
    }
}
