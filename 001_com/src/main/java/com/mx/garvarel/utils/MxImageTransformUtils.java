/*
 * Scores how much of a raw grey image a finger covers, working block by block on the plain byte
 * data.
 */
package com.mx.garvarel.utils;

public class MxImageTransformUtils {

    private static final int BLOCK = 16;
    /** Minimum grey-level spread of a block that holds ridges. */
    private static final int MIN_SPREAD = 12;

    /**
     * Share of the image, 0 to 100, that a finger covers: the image is cut into 16x16 blocks,
     * sampled every step pixels, and a block counts when its grey levels vary as ridges do. A
     * blank image scores 0.
     */
    public static int imageArea(byte[] data, int width, int height, int step) {
        int blocks = 0, finger = 0;
        // Only whole blocks count. A 256x360 image gives 16 columns by 22 rows, 352 blocks, and
        // its last 8 rows are ignored.
        for (int by = 0; by + BLOCK <= height; by += BLOCK) {
            for (int bx = 0; bx + BLOCK <= width; bx += BLOCK) {
                long sum = 0, sum2 = 0;
                int n = 0;
                // step must be 1 or more; with step 4 each block samples rows and columns 0, 4, 8
                // and 12, which is 16 pixels.
                for (int y = by; y < by + BLOCK; y += step) {
                    for (int x = bx; x < bx + BLOCK; x += step) {
                        int v = data[y * width + x] & 0xFF;
                        sum += v;
                        sum2 += v * v;
                        n++;
                    }
                }
                double mean = (double) sum / n;
                // Standard deviation is computed as the mean of squares minus the squared mean;
                // max(0, ...) stops rounding from producing a tiny negative value.
                double spread = Math.sqrt(Math.max(0, (double) sum2 / n - mean * mean));
                blocks++;
                if (spread >= MIN_SPREAD) {
                    finger++;
                }
            }
        }
        // Integer percentage: 176 ridge blocks out of 352 gives 50.
        return blocks == 0 ? 0 : finger * 100 / blocks;
    }
}
