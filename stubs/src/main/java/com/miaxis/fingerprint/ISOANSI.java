/*
 * Stand-in for the outside image library com.miaxis.fingerprint.ISOANSI, which these machines
 * lack: a plain NFIQ-like quality score from block statistics, and a lossy compression that keeps
 * the image at half its size in 16 grey levels (java.util.zip), with its size and resolution.
 */
package com.miaxis.fingerprint;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compression writes a 6-byte header, width, height and resolution as low-byte-first 16-bit
 * values, ahead of the deflated half-size image, and decompression reads that header to size its
 * buffers and rebuild the full-size image. The mode and version arguments are never read. Quality
 * scoring stands apart: it counts 16x16 blocks whose grey-level standard deviation reaches 20 and
 * maps their percentage through the thresholds 60, 45, 30 and 15.
 */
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
     * Averages each 2x2 block to one pixel of 16 grey levels, then deflates.
     *
     * @return 1 on success, with the compressed length in compressedLength[0]; 0 when out is too small
     */
    public static int zzFP_Compress(int width, int height, int resolution, byte[] image, int mode, byte[] out,
                                    int[] compressedLength, int version) {
        int halfWidth = (width + 1) / 2, halfHeight = (height + 1) / 2;
        byte[] half = new byte[halfWidth * halfHeight];
        for (int y = 0; y < halfHeight; y++) {
            for (int x = 0; x < halfWidth; x++) {
                int sum = 0, count = 0;
                for (int sy = 2 * y; sy < Math.min(2 * y + 2, height); sy++) {
                    for (int sx = 2 * x; sx < Math.min(2 * x + 2, width); sx++) {
                        sum += image[sy * width + sx] & 0xFF;
                        count++;
                    }
                }
                half[y * halfWidth + x] = (byte) (sum / count >> 4);
            }
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(half);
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
     * Inflates the half-size image and spreads each pixel over its 2x2 block again.
     *
     * @return 1 on success, with the resolution, width and height in the one-element arrays; 0 on
     * data that zzFP_Compress did not make, or when out is too small
     */
    public static int zzFP_Decompress(byte[] compressed, byte[] out, int[] resolution, int[] width, int[] height,
                                      int version) {
        if (compressed.length < HEADER) return 0;
        int fullWidth = getShort(compressed, 0), fullHeight = getShort(compressed, 2);
        int halfWidth = (fullWidth + 1) / 2;
        if (fullWidth * fullHeight > out.length) return 0;
        byte[] half = new byte[halfWidth * ((fullHeight + 1) / 2)];
        Inflater inflater = new Inflater();
        inflater.setInput(compressed, HEADER, compressed.length - HEADER);
        try {
            if (inflater.inflate(half) != half.length || !inflater.finished()) return 0;
        } catch (DataFormatException e) {
            return 0;
        } finally {
            inflater.end();
        }
        Arrays.fill(out, (byte) 0);
        for (int y = 0; y < fullHeight; y++) {
            for (int x = 0; x < fullWidth; x++) {
                out[y * fullWidth + x] = (byte) ((half[y / 2 * halfWidth + x / 2] << 4) + 8);
            }
        }
        width[0] = fullWidth;
        height[0] = fullHeight;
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
