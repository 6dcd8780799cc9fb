/*
 * bytesToHexString writes two upper-case digits per byte, high nibble first, so {0x0A, (byte)
 * 0xF3} becomes "0AF3"; masking after the shift keeps negative bytes within 0 to 15.
 */
package com.mx.garvarel.utils;

public class HexStringUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String bytesToHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }
}
