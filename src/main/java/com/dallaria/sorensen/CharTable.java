package com.dallaria.sorensen;

/**
 * The character set the devices send text in: windows-1252. Bytes 0x00-0x7F and 0xA0-0xFF are
 * the same as ISO-8859-1; 0x80-0x9F carry the windows-1252 glyphs, some of them above 0xFF. The
 * five bytes windows-1252 leaves undefined keep their ISO-8859-1 value.
 *
 * Both tables are indexed by a signed byte plus 128, so entry 0 is byte 0x80 and entry 128 is
 * byte 0x00.
 */
class CharTable {

    private static final char[] CP1252_80_9F = {
        '\u20AC', '\u0081', '\u201A', '\u0192', '\u201E', '\u2026', '\u2020', '\u2021',
        '\u02C6', '\u2030', '\u0160', '\u2039', '\u0152', '\u008D', '\u017D', '\u008F',
        '\u0090', '\u2018', '\u2019', '\u201C', '\u201D', '\u2022', '\u2013', '\u2014',
        '\u02DC', '\u2122', '\u0161', '\u203A', '\u0153', '\u009D', '\u017E', '\u0178'
    };

    static final char[] chars = new char[256];
    static final char[] CHARS = chars;

    static {
        for (int i = 0; i < 256; i++) {
            int b = (i + 128) & 0xFF;
            chars[i] = (b >= 0x80 && b < 0xA0) ? CP1252_80_9F[b - 0x80] : (char) b;
        }
    }

    /**
     * Decodes a whole device reply byte by byte through the table.
     */
    static String decode(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length);
        for (byte b : data) {
            builder.append(chars[b + 128]);
        }
        return builder.toString();
    }
}
