package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for a Leonardo or Digifly Air flight instrument at the far end of a Bluetooth serial
 * (SPP/RFCOMM) link: it plays the instrument's side of the $PDGF sentences over the two streams
 * of the link. Each sentence is "$BODY*hh" plus CR LF, hh being the XOR of the BODY characters in
 * two hex digits; a sentence whose checksum does not match is ignored, as by the instrument.
 * <ul>
 * <li>$PDGFVID: answers $PDGFVID,model,software,serial,hardware (the identity given).</li>
 * <li>$PDGFFLL: answers $PDGFFLL,n,hex with the flight directory given by {@link #setFlights}
 * (n entries of 14 bytes as hex).</li>
 * <li>$PDGFRMM,dev,block,offset,count: answers $PDGFRMM,hex with count bytes of its memory.</li>
 * <li>$PDGFWMM,dev,block,offset,count,hex: stores the bytes and answers
 * $PDGFWMM,dev,block,offset,count.</li>
 * </ul>
 * The memory is a set of 4096-byte blocks per device id (dev), erased (0xFF) until written. It
 * interprets none of the bytes: a test fills it with {@link #store} and reads it with
 * {@link #load}. For the error cases it can stop answering after a number of answers
 * ({@link #answers}) or send answers with a wrong checksum ({@link #goodChecksums}).
 * In the tests the link is Robolectric's RFCOMM socket (ShadowBluetoothSocket): the instrument
 * reads its output stream sink and writes into its input stream feeder.
 */
public final class LeonardoDevice implements Closeable {
    private final String identity;
    private final Map<Integer, byte[]> memory = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private volatile boolean closed;
    private String flights = "0,";

    /** Answers left to give; none after it reaches 0. */
    public volatile int answers = Integer.MAX_VALUE;
    /** Answers left with a right checksum; later ones carry a wrong one. */
    public volatile int goodChecksums = Integer.MAX_VALUE;

    /** {@code identity} is "model,software,serial,hardware". */
    public LeonardoDevice(String identity) {
        this.identity = identity;
    }

    /**
     * Serves one link: answers the sentences read from {@code fromApp} on {@code toApp} until
     * {@link #close}. The memory is the same on every link.
     */
    public void serve(InputStream fromApp, OutputStream toApp) {
        Thread thread = new Thread(() -> run(fromApp, toApp), "LeonardoDevice");
        thread.setDaemon(true);
        thread.start();
    }

    /** Sets the flight directory: 14 bytes per flight, sent as they are. */
    public synchronized void setFlights(byte[] directory) {
        flights = directory.length / 14 + "," + hex(directory, 0, directory.length);
    }

    public synchronized void store(int dev, int block, int offset, byte[] data) {
        System.arraycopy(data, 0, block(dev, block), offset, data.length);
    }

    public synchronized byte[] load(int dev, int block, int offset, int count) {
        return Arrays.copyOfRange(block(dev, block), offset, offset + count);
    }

    /** The sentences received so far (without "$" and checksum). */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    @Override
    public void close() {
        closed = true;
    }

    private byte[] block(int dev, int block) {
        return memory.computeIfAbsent(dev * 1000 + block, k -> {
            byte[] b = new byte[4096];
            Arrays.fill(b, (byte) 0xFF);
            return b;
        });
    }

    private void run(InputStream fromApp, OutputStream toApp) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            while (!closed) {
                // Polled: the app writes without flushing, so a blocking read would wake late.
                if (fromApp.available() == 0) {
                    Thread.sleep(1);
                    continue;
                }
                int b = fromApp.read();
                if (b == '\n') {
                    answer(line.toString(StandardCharsets.ISO_8859_1.name()).trim(), toApp);
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The link is gone.
        }
    }

    private void answer(String sentence, OutputStream toApp) throws IOException {
        int star = sentence.lastIndexOf('*');
        if (!sentence.startsWith("$") || star < 0) {
            return;
        }
        String body = sentence.substring(1, star);
        if (!sentence.substring(star + 1).equalsIgnoreCase(String.format("%02X", checksum(body)))) {
            return;
        }
        String reply;
        synchronized (this) {
            received.add(body);
            String[] f = body.split(",");
            if (f[0].equals("PDGFVID")) {
                reply = "PDGFVID," + identity;
            } else if (f[0].equals("PDGFFLL")) {
                reply = "PDGFFLL," + flights;
            } else if (f[0].equals("PDGFRMM") && f.length == 5) {
                int block = Integer.parseInt(f[2]);
                int offset = Integer.parseInt(f[3]);
                reply = "PDGFRMM," + hex(block(Integer.parseInt(f[1]), block), offset, Integer.parseInt(f[4]));
            } else if (f[0].equals("PDGFWMM") && f.length == 6) {
                byte[] data = new byte[f[5].length() / 2];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) Integer.parseInt(f[5].substring(2 * i, 2 * i + 2), 16);
                }
                store(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), data);
                reply = String.join(",", f[0], f[1], f[2], f[3], f[4]);
            } else {
                return;
            }
        }
        if (answers <= 0) {
            return;
        }
        answers--;
        int sum = checksum(reply);
        if (goodChecksums-- <= 0) {
            sum ^= 0x55;
        }
        toApp.write(String.format(Locale.US, "$%s*%02X\r\n", reply, sum).getBytes(StandardCharsets.ISO_8859_1));
        toApp.flush();
    }

    private static int checksum(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return sum;
    }

    private static String hex(byte[] data, int offset, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = offset; i < offset + count; i++) {
            s.append(String.format("%02X", data[i] & 0xFF));
        }
        return s.toString();
    }
}
