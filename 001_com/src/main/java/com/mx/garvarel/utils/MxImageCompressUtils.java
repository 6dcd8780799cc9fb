/*
 * Compresses and decompresses fingerprint images through the ISOANSI native routines, passing a
 * copy of the input and treating a return of 1 as success, otherwise null.
 */
package com.mx.garvarel.utils;

import com.miaxis.fingerprint.ISOANSI;

import java.util.Arrays;

public class MxImageCompressUtils {


    static public byte[] compress(byte[] data, int width, int height, int res, int mode) {
        // Output is capped at 20480 bytes, then trimmed to compressedLength[0].
        byte[] buf = new byte[20480];
        int[] compressedLength = new int[1];
        int f = ISOANSI.zzFP_Compress(width, height, res, Arrays.copyOf(data, data.length), mode, buf, compressedLength, 2);
        if (f == 1){
            return Arrays.copyOf(buf, compressedLength[0]);
        } else {
            return null;
        }
    }

    static public byte[]unCompress(byte[]img, int []w, int []h, int []res){
        // The whole 92160-byte (320*288) buffer is returned, whatever size the image decodes to.
        byte[] buf = new byte[320 * 288];
        int f = ISOANSI.zzFP_Decompress(Arrays.copyOf(img, img.length), buf, res, w, h, 2);
        if (f == 1){
            return buf;
        } else {
            return null;
        }
    }
}
