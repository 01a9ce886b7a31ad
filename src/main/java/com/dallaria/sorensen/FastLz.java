package com.dallaria.sorensen;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * FastLZ block compression, as used inside the 6pack files of the Syride download.
 *
 * A block is a row of instructions, each starting with a control byte. A control byte below 32
 * is a literal run of control + 1 bytes. Otherwise the top three bits give the match length and
 * the low five bits the high part of the distance back into the output. The top three bits of the
 * first byte give the level: 0 for level 1, 1 for level 2. Level 1 reaches back 8192 bytes and
 * copies at most 264; level 2 has open-ended lengths and an extra 16-bit distance.
 */
class FastLz {

    private static final int MAX_LITERAL = 32;
    private static final int MAX_L1_DISTANCE = 8192;
    private static final int MAX_L1_LENGTH = 264;
    private static final int MAX_L2_DISTANCE = 8191;
    private static final int HASH_LOG = 13;

    /**
     * Decompresses a level 1 or level 2 block. The result holds exactly the decompressed bytes.
     * Output beyond maxOut, a distance before the start or a truncated block throws.
     */
    static byte[] decompress(byte[] in, int maxOut) throws LineParseException {
        if (in.length == 0) {
            return new byte[0];
        }
        int level = (in[0] & 0xFF) >> 5;
        if (level > 1) {
            throw new LineParseException("FastLZ: Unknown level " + (level + 1));
        }
        byte[] out = new byte[maxOut];
        int ip = 0;
        int op = 0;
        int ctrl = in[ip++] & 31;

        while (true) {
            if (ctrl >= 32) {
                int len = (ctrl >> 5) - 1;
                int ofs = (ctrl & 31) << 8;
                int ref = op - ofs - 1;
                int code;
                if (len == 6) {
                    if (level == 0) {
                        len += byteAt(in, ip++);
                    } else {
                        do {
                            code = byteAt(in, ip++);
                            len += code;
                        } while (code == 255);
                    }
                }
                code = byteAt(in, ip++);
                ref -= code;
                len += 3;
                if (level == 1 && code == 255 && ofs == (31 << 8)) {
                    ofs = byteAt(in, ip++) << 8;
                    ofs += byteAt(in, ip++);
                    ref = op - ofs - MAX_L2_DISTANCE - 1;
                }
                if (ref < 0) {
                    throw new LineParseException("FastLZ: Bad match distance");
                }
                if (op + len > maxOut) {
                    throw new LineParseException("FastLZ: Output overflow");
                }
                // Byte by byte, so a match may overlap the bytes it is producing.
                for (int i = 0; i < len; i++) {
                    out[op++] = out[ref++];
                }
            } else {
                int len = ctrl + 1;
                if (op + len > maxOut) {
                    throw new LineParseException("FastLZ: Output overflow");
                }
                if (ip + len > in.length) {
                    throw new LineParseException("FastLZ: Truncated input");
                }
                System.arraycopy(in, ip, out, op, len);
                ip += len;
                op += len;
            }
            if (ip >= in.length) {
                break;
            }
            ctrl = in[ip++] & 0xFF;
        }
        return Arrays.copyOf(out, op);
    }

    private static int byteAt(byte[] in, int index) throws LineParseException {
        if (index >= in.length) {
            throw new LineParseException("FastLZ: Truncated input");
        }
        return in[index] & 0xFF;
    }

    /**
     * Compresses into one level 1 block.
     */
    static byte[] compress(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length + in.length / 16 + 16);
        int[] hashTable = new int[1 << HASH_LOG];
        Arrays.fill(hashTable, -1);
        int anchor = 0;
        int ip = 0;
        // The last bytes are always sent as literals, so a 3-byte read never runs past the end.
        int ipLimit = in.length - 12;

        while (ip < ipLimit) {
            int sequence = read3(in, ip);
            int hash = (sequence * 0x9E3779B1) >>> (32 - HASH_LOG);
            int ref = hashTable[hash];
            hashTable[hash] = ip;
            if (ref < 0 || ip - ref > MAX_L1_DISTANCE || read3(in, ref) != sequence) {
                ip++;
                continue;
            }
            int len = 3;
            while (ip + len < in.length && len < MAX_L1_LENGTH && in[ref + len] == in[ip + len]) {
                len++;
            }
            writeLiterals(out, in, anchor, ip);
            int distance = ip - ref - 1;
            if (len - 2 < 7) {
                out.write(((len - 2) << 5) + (distance >> 8));
            } else {
                out.write((7 << 5) + (distance >> 8));
                out.write(len - 9);
            }
            out.write(distance & 0xFF);
            ip += len;
            anchor = ip;
        }
        writeLiterals(out, in, anchor, in.length);
        return out.toByteArray();
    }

    private static int read3(byte[] in, int index) {
        return (in[index] & 0xFF) | ((in[index + 1] & 0xFF) << 8) | ((in[index + 2] & 0xFF) << 16);
    }

    private static void writeLiterals(ByteArrayOutputStream out, byte[] in, int from, int to) {
        while (from < to) {
            int count = Math.min(MAX_LITERAL, to - from);
            out.write(count - 1);
            out.write(in, from, count);
            from += count;
        }
    }
}
