package app.text;

import java.io.Serializable;
import java.io.Writer;

/**
 * An implementation of Writer that uses a StringBuilder as the mechanism for storing the
 * buffer. StringBuilder is not synchronized, so it should only be used when
 * synchronized access to the object isn't needed (eg. when object is thread-local).
 */
public class StringBuilderWriter extends Writer implements Serializable {

	/** Buffer to hold all characters for output. */
	private final StringBuilder m_buffer;

	/**
	 * Construct a new instance with default StringBuilder size.
	 */
	public StringBuilderWriter() {
		this.m_buffer = new StringBuilder();
	}

	/**
	 * Construct a new instance with specified StringBuilder size.
	 * @param capacity The StringBuilder size.
	 */
	public StringBuilderWriter(final int capacity) {
		this.m_buffer = new StringBuilder(capacity);
	}

	/**
	 * Append a single character to this Writer.
	 * @param value The character to append.
	 * @return This writer instance.
	 */
	@Override
	public Writer append(final char value) {
		this.m_buffer.append(value);
		return this;
	}

	/**
	 * Append a character sequence to this Writer.
	 * @param value The character sequence to append.
	 * @return This writer instance.
	 */
	@Override
	public Writer append(final CharSequence value) {
		this.m_buffer.append(value);
		return this;
	}

	/**
	 * Append a character sequence to this Writer.
	 * @param value The character sequence to append.
	 * @param start The index of the first character.
	 * @param end   The index of the last character + 1.
	 * @return This writer instance.
	 */
	@Override
	public Writer append(final CharSequence value, final int start, final int end) {
		this.m_buffer.append(value, start, end);
		return this;
	}

	/**
	 * Closing a StringBuilderWriter has no effect.
	 */
	@Override
	public void close() {
	}

	/**
	 * Flushing a StringBuilderWriter has no effect.
	 */
	@Override
	public void flush() {
	}

	/**
	 * Return the StringBuilder contents.
	 * @return The StringBuilder contents as a String object.
	 */
	@Override
	public String toString() {
		return m_buffer.toString();
	}

	/**
	 * Write a string to the output.
	 * @param value The string of characters to write.
	 */
	@Override
	public void write(final String value) {
		if(value != null) {
			this.m_buffer.append(value);
		}
	}

	/**
	 * Write a portion of a character array to the output.
	 * @param value An array containing data to write.
	 * @param offset The staring position within the array for the data to write.
	 * @param length The number of characters to write.
	 */
	@Override
	public void write(final char[] value, final int offset, final int length) {
		if(value != null) {
			this.m_buffer.append(value, offset, length);
		}
	}
}
