package com.dallaria.sorensen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import org.junit.Test;

/** The byte codecs under the device downloads and file writers: FastLZ, the CRC-32 and the device character table. */
public class CodecTest {

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void fastLzDecodesKnownLevel1AndLevel2Blocks() throws Exception {
        // Level 1: literal "abc", a 6-byte match 3 back, then a 14-byte run (length code 7 plus 5).
        assertEquals("abcabcabc" + "c".repeat(14), text(FastLz.decompress(
                bytes(0x02, 'a', 'b', 'c', 0x80, 0x02, 0xE0, 0x05, 0x00), 100)));

        // Level 2: literal "ZY", a 9000-byte run whose length goes on in 255 steps, then a match
        // beyond 8191 bytes through the 16-bit distance.
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.write(bytes(0x21, 'Z', 'Y', 0xE0), 0, 4);
        for (int i = 0; i < 35; i++) {
            in.write(0xFF);
        }
        in.write(bytes(9000 - 9 - 35 * 255, 0x00, 0x3F, 0xFF, 810 >> 8, 810 & 0xFF), 0, 6);
        assertEquals("ZY" + "Y".repeat(9000) + "ZYY", text(FastLz.decompress(in.toByteArray(), 10000)));
    }

    @Test
    public void fastLzRejectsCorruptBlocks() {
        byte[][] corrupt = {
            bytes(0x02, 'a', 'b', 'c', 0x80, 0x02),   // output beyond maxOut (8)
            bytes(0x00, 'a', 0x20, 0x05),             // match before the start
            bytes(0x05, 'a', 'b'),                    // literal run cut short
            bytes(0x00, 'a', 0xE0),                   // match cut short
            bytes(0x40, 'a'),                         // level 3
        };
        for (byte[] block : corrupt) {
            try {
                FastLz.decompress(block, 8);
                fail("accepted " + Arrays.toString(block));
            } catch (LineParseException expected) {
                assertTrue(expected.getMessageText().startsWith("FastLZ"));
            }
        }
    }

    @Test
    public void fastLzCompressesWhatItDecompresses() throws Exception {
        StringBuilder igc = new StringBuilder("AXXX001\r\nHFDTE010624\r\n");
        for (int i = 0; i < 400; i++) {
            igc.append(String.format("B10%02d%02d4630%03dN00730%03dEA0120%d01200\r\n", i / 60 % 60, i % 60, i, i, i % 10));
        }
        byte[] random = new byte[20000];
        new Random(7).nextBytes(random);
        // Random data repeated after more than the 8 KB a level 1 match reaches back.
        byte[] far = Arrays.copyOf(random, 30000);
        System.arraycopy(random, 0, far, 20000, 10000);
        byte[] zeros = new byte[5000];

        for (byte[] data : new byte[][] {igc.toString().getBytes(StandardCharsets.ISO_8859_1), random, far,
                zeros, bytes('a', 'b', 'c'), new byte[0]}) {
            byte[] packed = FastLz.compress(data);
            assertArrayEquals(data, FastLz.decompress(packed, data.length));
            if (data == zeros) {
                assertTrue(packed.length < 100);
            }
        }
    }

    @Test
    public void checksumsOfTheAxgdWriterAndThe6packChunks() {
        assertEquals("LXGD Checksum CBF43926",
                Checksum.format(Checksum.updateString("123456789", 0xFFFFFFFFL)));

        // Every byte value, signed ones included, as java.util.zip computes it.
        CRC32 reference = new CRC32();
        long crc = 0xFFFFFFFFL;
        for (int b = 0; b < 256; b++) {
            reference.update(b);
            crc = Checksum.updateByte((byte) b, crc);
        }
        assertEquals(String.format("LXGD Checksum %08X", reference.getValue()), Checksum.format(crc));

        // Adler-32 over part of a buffer of 0xFF bytes, the largest sums, over several modulo blocks.
        byte[] data = new byte[20000];
        Arrays.fill(data, (byte) 0xFF);
        Adler32 adler = new Adler32();
        adler.update(data, 7, 19000);
        assertEquals(adler.getValue(), ParseUtil.adler32(data, 7, 19000));
        assertEquals(0x11E60398L, ParseUtil.adler32("Wikipedia".getBytes(StandardCharsets.US_ASCII), 0, 9));
    }

    @Test
    public void charTableIsWindows1252() {
        Charset cp1252 = Charset.forName("windows-1252");
        byte[] all = new byte[256];
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
            char c = new String(new byte[] {(byte) i}, cp1252).charAt(0);
            // The five bytes windows-1252 leaves undefined keep their own value.
            expected.append(c == '\uFFFD' ? (char) i : c);
            // Indexed by the signed byte plus 128, under both names.
            assertEquals(expected.charAt(i), CharTable.chars[(byte) i + 128]);
            assertEquals(expected.charAt(i), CharTable.CHARS[(byte) i + 128]);
        }
        assertEquals('\u20AC', CharTable.chars[0]);
        assertEquals('A', CharTable.chars['A' + 128]);
        assertEquals(expected.toString(), CharTable.decode(all));
    }
}
