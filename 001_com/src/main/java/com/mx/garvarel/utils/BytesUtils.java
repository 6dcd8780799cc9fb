/*
 * 16-bit conversions. short2Bytes and bytes2Short are inverses: 0x1234 becomes {0x34, 0x12} and
 * reads back as 0x1234, while short2BytesHigh gives {0x12, 0x34}. Masking with 0xFF stops sign
 * extension.
 */
package com.mx.garvarel.utils;

public class BytesUtils {

    /**
     * Low byte first.
     */
    public static byte[] short2Bytes(short value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    /**
     * High byte first.
     */
    public static byte[] short2BytesHigh(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Reads two bytes at offset, low byte first.
     */
    public static short bytes2Short(byte[] bytes, int offset) {
        return (short) ((bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8);
    }
}
