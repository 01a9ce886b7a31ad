/*
 * Accumulates bytes in an array that grows on demand, and reads or patches values at given offsets
 * within the bytes written so far. Each write method first checks that the new data fits. If it
 * does not, it copies the data into an array one and a half times the needed size, then appends at
 * length. Multi-byte writes and the set methods store integers little-endian, low byte first.
 * readSignedShort and readUnsignedShort read big-endian, while readUnsignedShortLE reads
 * little-endian. Reads and overwrites are bounded by length, the bytes written, not by capacity.
 */
package com.dallaria.sorensen;

/**
 *
 * Class which accumulates a byte sequence and provides packing and unpacking of byte and multi-byte integers
 */
class GrowableByteBuffer {
    /**
     * Backing array whose first length bytes hold data; growth replaces it with a larger copy.
     */
    private byte[] buffer;
    /**
     * Count of bytes written and also the next write position; reset sets it to zero without
     * clearing the array, so later writes overwrite the old bytes.
     */
    private int length;
    /**
     * Equal to buffer.length after construction and after every growth.
     */
    private int capacity;

    GrowableByteBuffer(int bufferSize) {
        buffer = new byte[bufferSize];
        capacity = bufferSize;
        length = 0;
    }

    public void writeByte(byte data)
    {
        if ((length + 1) > capacity) {
            // The new size is 1.5 times the required length. For example, a full 10-byte array
            // grows to (11*3)>>1 = 16, and a zero-size start grows to 1.
            byte[] newBuffer = new byte[((length + 1) * 3) >> 1];
            System.arraycopy(buffer, 0, newBuffer, 0, capacity);
            buffer = newBuffer;
            capacity = buffer.length;
        }
        buffer[length++] = data;
    }

    public void writeString(String string)
    {
        final int stringLength = string.length();
        if ((length + stringLength) > capacity) {
            byte[] newBuffer = new byte[((length + stringLength) * 3) >> 1];
            System.arraycopy(buffer, 0, newBuffer, 0, capacity);
            buffer = newBuffer;
            capacity = buffer.length;
        }
        // Each char is cast to byte, so only its low 8 bits are kept; one byte is written per char
        // and no terminator is added.
        for (int i=0; i<stringLength; i++)
            buffer[length++] = (byte)string.charAt(i);
    }

    public void writeByteArray(byte[] data)
    {
        // A null array writes nothing and leaves length unchanged.
        if (data!=null) {
            final int dataLength = data.length;
            if ((length + dataLength) > capacity) {
                byte[] newBuffer = new byte[((length + dataLength) * 3) >> 1];
                System.arraycopy(buffer, 0, newBuffer, 0, capacity);
                buffer = newBuffer;
                capacity = buffer.length;
            }
            System.arraycopy(data, 0, buffer, length, dataLength);
            length += dataLength;
        }
    }

    /**
     * Copies dataLength bytes of data starting at offset; System.arraycopy throws if that range
     * lies outside data.
     */
    public void writeByteRange(byte[] data, int offset, int dataLength)
    {
        if ((length + dataLength) > capacity) {
            byte[] newBuffer = new byte[((length + dataLength) * 3) >> 1];
            System.arraycopy(buffer, 0, newBuffer, 0, capacity);
            buffer = newBuffer;
            capacity = buffer.length;
        }
        System.arraycopy(data, offset, buffer, length, dataLength);
        length += dataLength;
    }

    /*
     * Note
     *
     * int: 4 bytes in both Java and c#
     * float: 4 bytes in both Java and c#
     * double: 8 bytes in both Java and c#
     */

    public void writeFloat(float data)
    {
        if ((length + 4) > capacity) {
            byte[] newBuffer = new byte[((length + 4) * 3) >> 1];
            System.arraycopy(buffer, 0, newBuffer, 0, capacity);
            buffer = newBuffer;
            capacity = buffer.length;
        }
        // The raw IEEE 754 bits of the float are stored the same way as an int, low byte first.
        int data_int = Float.floatToIntBits(data);
        buffer[length++] = (byte)(data_int & 0xFF);
        buffer[length++] = (byte)((data_int >> 8) & 0xFF);
        buffer[length++] = (byte)((data_int >> 16) & 0xFF);
        buffer[length++] = (byte)((data_int >> 24) & 0xFF);
    }

    public void writeShort(int data)
    {
        if ((length + 2) > capacity) {
            byte[] newBuffer = new byte[((length + 2) * 3) >> 1];
            System.arraycopy(buffer, 0, newBuffer, 0, capacity);
            buffer = newBuffer;
            capacity = buffer.length;
        }
        // Only the low 16 bits of data are kept, low byte first.
        buffer[length++] = (byte)(data & 0xFF);
        buffer[length++] = (byte)((data >> 8) & 0xFF);
    }

    public void writeInt(int data)
    {
        if ((length + 4) > capacity) {
            byte[] newBuffer = new byte[((length + 4) * 3) >> 1];
            System.arraycopy(buffer, 0, newBuffer, 0, capacity);
            buffer = newBuffer;
            capacity = buffer.length;
        }
        // Little-endian, so 0x12345678 is stored as 78 56 34 12.
        buffer[length++] = (byte)(data & 0xFF);
        buffer[length++] = (byte)((data >> 8) & 0xFF);
        buffer[length++] = (byte)((data >> 16) & 0xFF);
        buffer[length++] = (byte)((data >> 24) & 0xFF);
    }

    byte byteAt(int index)
    {
        return buffer[index];
    }

    public void reset()
    {
        length = 0;
    }

    public byte[] toByteArray()
    {
        // Returns a copy trimmed to length, or null rather than an empty array when nothing has
        // been written.
        if (length!=0) {
            byte[] outputBuffer = new byte[length];
            System.arraycopy(buffer, 0, outputBuffer, 0, length);
            return outputBuffer;
        }
        return null;
    }

    int readSignedShort(int offset)
    {
        // Reads big-endian, with the high byte at offset. Returns 0 when both bytes are not within
        // length, which cannot be told apart from a stored zero.
        if ((offset + 2)<=(length)) {
            // Bytes FF FE give 0x7F*256 + 0xFE = 32766, and the set sign bit then subtracts 32768
            // to give -2.
            int result = ((int)((int) buffer[offset] & 0x7F))*256 + ((int) buffer[offset+1] & 0xFF);
            // high order bit set denotes negative
            if ((((int) buffer[offset] & 0x80))!=0)
                result -= 32768;
            return result;
        }
        return 0;
    }

    /**
     * Returns the bytes from offset up to the first zero byte, the end of data or maxLength bytes,
     * whichever comes first, without the zero. Returns null when offset is at or past length or
     * the first byte is zero. For example, bytes 41 42 00 43 with offset 0 and maxLength 10 give
     * 41 42.
     */
    public byte[] readCString(int offset, int maxLength)
    {
        int limit;

        if (offset < length) {
            limit = offset + maxLength;
            if (limit > length)
                limit = length;
            // Look for zero terminator
            for (int i = offset; i < limit; i++)
                if (buffer[i] == 0) {
                    limit = i;
                    break;
                }
            if (limit == offset)
                return null;
            byte[] returnData = new byte[limit - offset];
            System.arraycopy(buffer, offset, returnData, 0, limit-offset);
            return returnData;
        }
        return null;
    }

    int readUnsignedShort(int offset)
    {
        if ((offset + 2)<=(length)) {
            // Adding 256 to a negative byte gives its unsigned value, so bytes 01 FF give 1*256 +
            // (-1) = 255, then 255 + 256 = 511.
            int result = ((int) buffer[offset]);
            if (buffer[offset]<0)
                result += 256;
            result = result*256 + ((int) buffer[offset+1]);
            if (buffer[offset+1]<0)
                result += 256;
            return result;
        }
        return 0;
    }

    int readUnsignedShortLE(int offset)
    {
        if ((offset + 2)<=(length)) {
            // Same as readUnsignedShort but with the low byte at offset, so bytes FF 01 give 511.
            int result = ((int) buffer[offset+1]);
            if (buffer[offset+1]<0)
                result += 256;
            result = result*256 + ((int) buffer[offset]);
            if (buffer[offset]<0)
                result += 256;
            return result;
        }
        return 0;
    }

    public int size()
    {
        return length;
    }

    // Set float value over existing data
    public void setFloat(float data, int offset)
    {
        // Writes only when all four bytes fall within data already written, otherwise does
        // nothing; this lets a value be patched into a slot reserved by an earlier write.
        if ((offset + 4) <= length) {
            int data_int = Float.floatToIntBits(data);
            buffer[offset++] = (byte) (data_int & 0xFF);
            buffer[offset++] = (byte) ((data_int >> 8) & 0xFF);
            buffer[offset++] = (byte) ((data_int >> 16) & 0xFF);
            buffer[offset] = (byte) ((data_int >> 24) & 0xFF);
        }
    }

    // Set int value over existing data
    public void setInt(int data_int, int offset)
    {
        // Same bounds rule and byte order as setFloat.
        if ((offset + 4) <= length) {
            buffer[offset++] = (byte) (data_int & 0xFF);
            buffer[offset++] = (byte) ((data_int >> 8) & 0xFF);
            buffer[offset++] = (byte) ((data_int >> 16) & 0xFF);
            buffer[offset] = (byte) ((data_int >> 24) & 0xFF);
        }
    }
}
