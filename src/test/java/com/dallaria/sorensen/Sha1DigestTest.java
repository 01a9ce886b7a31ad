/*
 * Checks the app's own SHA-1 digest against the JDK's MessageDigest for texts whose lengths sit at
 * the 64-byte block and 55/56-byte padding limits, including the empty text, each fed in two
 * update calls.
 */
package com.dallaria.sorensen;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import org.junit.Test;

/** The SHA-1 that the track validation hashes with, across the block and padding boundaries. */
public class Sha1DigestTest {

    private static String hex(Sha1Digest d) {
        // The cast keeps each word to 32 bits, so %08x prints exactly eight digits.
        return String.format(Locale.US, "%08x%08x%08x%08x%08x", (int) d.getH0(), (int) d.getH1(),
                (int) d.getH2(), (int) d.getH3(), (int) d.getH4());
    }

    @Test
    public void matchesTheJdkDigestAroundBlockBoundaries() throws Exception {
        // 55 bytes is the longest message whose padding still fits one block, 56 needs a second
        // block, and 0 is the empty text.
        for (int length : new int[] {0, 3, 55, 56, 63, 64, 65, 119, 120, 1000}) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < length; i++) {
                text.append((char) ('a' + i % 26));
            }
            Sha1Digest digest = new Sha1Digest();
            // Fed in two parts, as the callers do with several update calls.
            digest.update(text.substring(0, length / 3));
            // Splitting at length / 3 also sends an empty first part for length 0.
            digest.update(text.substring(length / 3));
            digest.finish();

            StringBuilder expected = new StringBuilder();
            // The letters a to z are one byte each in ISO-8859-1, so the JDK digests exactly the
            // text's characters.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(StandardCharsets.ISO_8859_1))) {
                expected.append(String.format(Locale.US, "%02x", b));
            }
            assertEquals("length " + length, expected.toString(), hex(digest));
        }
    }
}
