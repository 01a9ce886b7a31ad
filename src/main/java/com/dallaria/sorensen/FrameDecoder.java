package com.dallaria.sorensen;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Decodes the NMEA byte stream of a Bluetooth GPS or vario, one byte at a time.
 * $GPGGA (any talker) gives the position, the time of day and the GPS altitude and completes a point;
 * $GPRMC gives the date; $PGRMZ gives the barometric altitude and each one counts as a pressure sample.
 * Latitude and longitude are in radians, times in UTC milliseconds, altitudes in metres.
 * A sentence whose checksum does not match is ignored.
 */
class FrameDecoder {
	private static final int MAX_SENTENCE = 128;

	private final StringBuilder sentence = new StringBuilder();
	private boolean inSentence;
	private Fix point;
	private long dateMillis;
	private int baroAltitude;
	private int pressureSamples;

	FrameDecoder() {
		reset();
	}

	void reset() {
		sentence.setLength(0);
		inSentence = false;
		point = null;
		dateMillis = -1;
		baroAltitude = 0;
		pressureSamples = 0;
	}

	/** Takes the next byte; returns true when it completed a position, which takePoint() then gives. */
	boolean push(byte b) {
		char c = (char)(b & 0xff);

		if (c == '$') {
			sentence.setLength(0);
			inSentence = true;
			return false;
		}

		if (!inSentence) {
			return false;
		}

		if ((c == '\r') || (c == '\n')) {
			inSentence = false;
			return decode(sentence.toString());
		}

		if (sentence.length() >= MAX_SENTENCE) {
			inSentence = false;
		} else {
			sentence.append(c);
		}

		return false;
	}

	/** The last completed position. */
	Fix takePoint() {
		return point;
	}

	private boolean decode(String s) {
		int star = s.indexOf('*');

		if (star >= 0) {
			int sum = 0;

			for (int x=0; x<star; x++) {
				sum ^= s.charAt(x);
			}

			try {
				if (Integer.parseInt(s.substring(star + 1).trim(), 16) != sum) {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}

			s = s.substring(0, star);
		}

		String[] f = s.split(",", -1);

		if (f[0].length() < 5) {
			return false;
		}

		try {
			String type = f[0].substring(f[0].length() - 3);

			if (f[0].equals("PGRMZ") && (f.length >= 3)) {
				double alt = Double.parseDouble(f[1]);

				if (f[2].equalsIgnoreCase("f")) {
					alt *= 0.3048;
				}

				baroAltitude = (int)(Math.floor(alt + 0.5));
				pressureSamples++;
			} else if (type.equals("RMC") && (f.length >= 10)) {
				if (f[9].length() >= 6) {
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					cal.clear();
					cal.set(2000 + Integer.parseInt(f[9].substring(4, 6)), Integer.parseInt(f[9].substring(2, 4)) - 1, Integer.parseInt(f[9].substring(0, 2)));
					dateMillis = cal.getTimeInMillis();
				}
			} else if (type.equals("GGA") && (f.length >= 10)) {
				// Fix quality 0 means no position
				if ((f[6].length() == 0) || (Integer.parseInt(f[6]) == 0) || (f[1].length() < 6)) {
					return false;
				}

				Fix p = new Fix();
				long day = dateMillis;

				if (day < 0) {
					// No date seen yet: today's UTC date
					day = System.currentTimeMillis() / 86400000L * 86400000L;
				}

				p.timestamp = day + Integer.parseInt(f[1].substring(0, 2)) * 3600000L + Integer.parseInt(f[1].substring(2, 4)) * 60000L
						+ (long)(Math.floor(Double.parseDouble(f[1].substring(4)) * 1000 + 0.5));
				p.latitude = toDegrees(f[2], 2, f[3].equals("S")) * 0.01745329251994;
				p.longitude = toDegrees(f[4], 3, f[5].equals("W")) * 0.01745329251994;
				p.altitude = (f[9].length() == 0) ? 0 : (int)(Math.floor(Double.parseDouble(f[9]) + 0.5));
				p.pressure = baroAltitude;
				p.pressureSamples = pressureSamples;
				pressureSamples = 0;
				point = p;
				return true;
			}
		} catch (NumberFormatException e) {
			return false;
		} catch (IndexOutOfBoundsException e) {
			return false;
		}

		return false;
	}

	/** ddmm.mmmm (or dddmm.mmmm) to signed degrees. */
	private static double toDegrees(String value, int degreeDigits, boolean negative) {
		double d = Integer.parseInt(value.substring(0, degreeDigits)) + Double.parseDouble(value.substring(degreeDigits)) / 60.0;
		return negative ? -d : d;
	}
}
