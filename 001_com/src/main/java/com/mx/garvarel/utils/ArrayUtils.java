/*
 * merge sums all lengths first, then copies each array in turn. Arrays of 2, 0 and 3 bytes yield 5
 * bytes, and calling it with no arguments yields an empty array.
 */
package com.mx.garvarel.utils;

public class ArrayUtils {

    /**
     * Joins the arrays in order.
     */
    public static byte[] merge(byte[]... arrays) {
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
