/*
 * Stand-in for the outside image library com.miaxis.fingerprint.ISOANSI, which these machines
 * lack: a plain NFIQ-like quality score from block statistics, and a lossless compression
 * (java.util.zip) that round-trips the image with its size and resolution.
 */
package com.miaxis.fingerprint;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class ISOANSI {

    private static final int BLOCK = 16;
    private static final int HEADER = 6;

    /**
     * 1 (best) to 5 (worst): the share of 16x16 blocks whose grey levels spread as clear ridges do.
     */
    public static int zzFP_GetQualityNFIQScore(byte[] image, int width, int height) {
        int blocks = 0, clear = 0;
        for (int by = 0; by + BLOCK <= height; by += BLOCK) {
            for (int bx = 0; bx + BLOCK <= width; bx += BLOCK) {
                long sum = 0, sum2 = 0;
                for (int y = by; y < by + BLOCK; y++) {
                    for (int x = bx; x < bx + BLOCK; x++) {
                        int v = image[y * width + x] & 0xFF;
                        sum += v;
                        sum2 += v * v;
                    }
                }
                double mean = sum / (double) (BLOCK * BLOCK);
                double spread = Math.sqrt(Math.max(0, sum2 / (double) (BLOCK * BLOCK) - mean * mean));
                blocks++;
                if (spread >= 20) clear++;
            }
        }
        int percent = blocks == 0 ? 0 : clear * 100 / blocks;
        if (percent >= 60) return 1;
        if (percent >= 45) return 2;
        if (percent >= 30) return 3;
        if (percent >= 15) return 4;
        return 5;
    }

    /**
     * @return 1 on success, with the compressed length in compressedLength[0]; 0 when out is too small
     */
    public static int zzFP_Compress(int width, int height, int resolution, byte[] image, int mode, byte[] out,
                                    int[] compressedLength, int version) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(image, 0, Math.min(image.length, width * height));
        deflater.finish();
        putShort(out, 0, width);
        putShort(out, 2, height);
        putShort(out, 4, resolution);
        int length = deflater.deflate(out, HEADER, out.length - HEADER);
        boolean done = deflater.finished();
        deflater.end();
        if (!done) return 0;
        compressedLength[0] = HEADER + length;
        return 1;
    }

    /**
     * @return 1 on success, with the resolution, width and height in the one-element arrays; 0 on
     * data that zzFP_Compress did not make
     */
    public static int zzFP_Decompress(byte[] compressed, byte[] out, int[] resolution, int[] width, int[] height,
                                      int version) {
        if (compressed.length < HEADER) return 0;
        Inflater inflater = new Inflater();
        inflater.setInput(compressed, HEADER, compressed.length - HEADER);
        try {
            Arrays.fill(out, (byte) 0);
            inflater.inflate(out);
            if (!inflater.finished()) return 0;
        } catch (DataFormatException e) {
            return 0;
        } finally {
            inflater.end();
        }
        width[0] = getShort(compressed, 0);
        height[0] = getShort(compressed, 2);
        resolution[0] = getShort(compressed, 4);
        return 1;
    }

    private static void putShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
    }

    private static int getShort(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8;
    }
}
