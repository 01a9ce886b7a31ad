/*
 * Reads JSON tokens straight from a CharBuffer with static methods, moving the buffer's position
 * forward as it goes. Callers can read an int, a double or a string, or skip a whole value they
 * don't need. The number readers and the number branch of skipValue read one character past the
 * token and then step back, so the next read starts at the delimiter. Malformed input throws
 * BufferUnderflowException, the same exception CharBuffer.get throws when the data runs out, so
 * one catch handles both cases. parseTimeOfDay stands apart and checks a fixed-format time string.
 */
package com.dallaria.sorensen;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.CharBuffer;

class JsonScanner {

	/**
	 * The character returned has been consumed, not just peeked at.
	 */
	static char nextNonWhitespace(CharBuffer buffer) {
		char c;
		do {
			c = buffer.get();
		} while (isWhitespace(c));
		return c;
	}

	private static Boolean isWhitespace(char c) {
		return (c == 0x09 || c == 0x0A || c == 0x0B || c == 0x0C || c == 0x0D ||
				c == 0x20 || c == 0x85 || c == 0xA0);
	}

	// Return seconds since midnight, or -1 if malformed
	// - 09:04:00Z
	public static int parseTimeOfDay(String s) {
		// Only the exact nine-character form HH:MM:SSZ is accepted; e.g. "09:04:00Z" gives 9*3600
		// + 4*60 + 0 = 32640.
		if (s.length() != 9)
			return -1;
		if (s.charAt(2) != ':' || s.charAt(5) != ':' || s.charAt(8) != 'Z')
			return -1;
		char c1 = s.charAt(0);
		char c2 = s.charAt(1);
		if (c1 < '0' || c1 > '9' || c2 < '0' || c2 > '9')
			return -1;
		int hour = (c1 - '0') * 10 + (c2 - '0');
		c1 = s.charAt(3);
		c2 = s.charAt(4);
		if (c1 < '0' || c1 > '9' || c2 < '0' || c2 > '9')
			return -1;
		int minute = (c1 - '0') * 10 + (c2 - '0');
		c1 = s.charAt(6);
		c2 = s.charAt(7);
		if (c1 < '0' || c1 > '9' || c2 < '0' || c2 > '9')
			return -1;
		int second = (c1 - '0') * 10 + (c2 - '0');

		if (hour >= 24 || minute >= 60 || second >= 60)
			return -1;
		return hour * 3600 + minute * 60 + second;
	}
	
	public static int readInt(CharBuffer buffer) {
		char c = ' ';
		int sign = +1;
		int value = 0;
		// c starts as a space, so the loop reads at least one character and skips any leading
		// whitespace.
		while (isWhitespace(c)) {
			c = buffer.get();
		}
		if (c == '-') {
			sign = -1;
			c = buffer.get();
		}
		// E.g. "-42," reads '-', then 4 and 2 to make 42, and stops at ','. The position then
		// moves back one so ',' is read next, and -42 is returned.
		while (c >= '0' && c <= '9') {
			int digit = c - '0';
			value = value * 10 + digit;
			c = buffer.get();
		}
		((Buffer) buffer).position(buffer.position() - 1);
		return value * sign;
	}

	public static double readDouble(CharBuffer buffer) {
		char c = ' ';
		double sign = +1.0;
		double value = 0.0;
		while (isWhitespace(c)) {
			c = buffer.get();
		}
		if (c == '-') {
			sign = -1.0;
			c = buffer.get();
		}
		while (c >= '0' && c <= '9') {
			double digit = c - '0';
			value = value * 10.0 + digit;
			c = buffer.get();
		}
		// Each fraction digit is scaled by a shrinking factor; e.g. "3.25" gives 3 + 2*0.1 +
		// 5*0.01. An 'e' or 'E' ends the scan like any other non-digit.
		if (c == '.') {
			double fdec = 0;
			double fact = 0.1;
			c = buffer.get();
			while (c >= '0' && c <= '9') {
				fdec += (c - '0') * fact;
				fact *= 0.1;
				c = buffer.get();
			}
			value += fdec;
		}
		((Buffer) buffer).position(buffer.position() - 1);
		return value * sign;
	}

	public static String readString(CharBuffer buffer, Boolean expectQuote) {
		char c;
		
		// When expectQuote is false, the caller must already have consumed the opening quote, as
		// skipValue does.
		if (expectQuote) {
			do {
				c = buffer.get();
			} while(isWhitespace(c));
			if (c != '"')
				throw new BufferUnderflowException();
		}

		StringBuilder b = new StringBuilder();
		while (true) {
			c = buffer.get();
			if (c == '\\') {
				c = buffer.get();
				if (c == '"' || c == '\\' || c == '/') {
					; // Leave 'c'
				} else if (c == 'b') {
					c = 0x08;
				} else if (c == 't') {
					c = 0x09;
				} else if (c == 'n') {
					c = 0x0A;
				} else if (c == 'f') {
					c = 0x0C;
				} else if (c == 'r') {
					c = 0x0D;
				} else
					throw new BufferUnderflowException();
			} else if (c == '"') {
				// The closing quote is consumed but not appended.
				break;
			}
			b.append(c);
		}
		return b.toString();
	}

	static void skipValue(CharBuffer buffer) {
		char c;
		
		do {
			c = buffer.get();
		} while(isWhitespace(c));
		
		// Each branch counts only its own bracket kind, and strings are read whole so brackets
		// inside them don't change the count. E.g. for [1,[2],"]"] the inner '[' raises nestLevel
		// to 1 and its ']' lowers it to 0. The quoted "]" is skipped, and the last ']' ends the
		// loop.
		int nestLevel = 0;
		if (c == '{') {
			while (true) {
				c = nextNonWhitespace(buffer);
				if (c == '}') {
					if (nestLevel == 0)
						break;
					--nestLevel;
				} else if (c == '{') {
					++nestLevel;
				} else if (c == '"') {
					readString(buffer, false);
				}
			}
		} else if (c == '[') {
			while(true) {
				c = nextNonWhitespace(buffer);
				if (c == ']') {
					if (nestLevel == 0)
						break;
					--nestLevel;
				} else if (c == '[') {
					++nestLevel;
				} else if (c == '"') {
					readString(buffer, false);
				}
			}
		} else if (c == '"') {
			while (true) {
				c = buffer.get();
				if (c == '\\') {
					c = buffer.get();
					if (c == '"' || c == '\\' || c == '/' || c == 'b' ||
						c == 't' || c == 'n' || c == 'f' || c == 'r') {
						;
					} else throw new BufferUnderflowException();
				} else if (c == '"') {
					break;
				}
			}
		} else if (c == 't') {
			c = buffer.get();
			if (c != 'r')
				throw new BufferUnderflowException();
			c = buffer.get();
			if (c != 'u')
				throw new BufferUnderflowException();
			c = buffer.get();
			if (c != 'e')
				throw new BufferUnderflowException();
		} else if (c == 'f') {
			c = buffer.get();
			if (c != 'a')
				throw new BufferUnderflowException();
			c = buffer.get();
			if (c != 'l')
				throw new BufferUnderflowException();
			c = buffer.get();
			if (c != 's')
				throw new BufferUnderflowException();
			c = buffer.get();
			if (c != 'e')
				throw new BufferUnderflowException();
		} else if (c == 'n') {
			c = buffer.get();
			if (c != 'u')
				throw new BufferUnderflowException();
			c = buffer.get();
			if (c != 'l')
				throw new BufferUnderflowException();
			c = buffer.get();
			if (c != 'l')
				throw new BufferUnderflowException();
		} else if (c == '-' || (c >= '0' && c <= '9')) {
			// Sign?
			if (c == '-')
				c = buffer.get();
			while (c >= '0' && c <= '9') c = buffer.get();
			// Decimal part?
			if (c == '.') {
				// As in readDouble, the character after the number is read and then put back by
				// the position step below.
				do {
					c = buffer.get();
				} while (c >= '0' && c <= '9');
			}
			// Exponent?
			if (c == 'e' || c == 'E') {
				c = buffer.get();
				if (c == '+' || c == '-' || (c >= '0' && c <= '9')) {
					do {
						c = buffer.get();
					} while (c >= '0' && c <= '9');
				}
			}
			((Buffer) buffer).position(buffer.position() - 1);
		} else
			throw new BufferUnderflowException();
	}
}
