/*
 * Builds 8-bit greyscale test prints for the reader tests. Each public method picks a ridge
 * amplitude and a distance function and hands them to draw, which fills a row-major width*height
 * array. Pixels outside a centred ellipse stay white at 255. Inside it, grey follows a sine of the
 * distance, with a period of 9 pixels, around mid-grey 128.
 */
package com.mx.garvarel;

import java.util.function.DoubleBinaryOperator;

/** Synthetic finger images: grey ridges inside an ellipse on white. */
public final class Fingers {

    private Fingers() {
    }

    /** Ridges in rings around a centre. */
    public static byte[] whorl(int width, int height) {
        return draw(width, height, 100, (x, y) -> Math.hypot(x - width / 2.0, y - height * 0.45));
    }

    /** Straight ridges slanting at 30 degrees. */
    public static byte[] slanted(int width, int height) {
        return draw(width, height, 100, (x, y) -> x * 0.866 + y * 0.5);
    }

    /** A whorl of low contrast, as a residual print leaves. */
    public static byte[] faint(int width, int height) {
        return draw(width, height, 16, (x, y) -> Math.hypot(x - width / 2.0, y - height * 0.45));
    }

    /** A whorl of pure black and white ridges, as a fake finger gives. */
    public static byte[] fake(int width, int height) {
        return draw(width, height, 1000, (x, y) -> Math.hypot(x - width / 2.0, y - height * 0.45));
    }

    private static byte[] draw(int width, int height, double amplitude, DoubleBinaryOperator distance) {
        byte[] image = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // ex and ey scale the pixel into ellipse units, with semi-axes of 45% of the width
                // and 47% of the height, and a sum of squares above 1 lies outside. For 400x500
                // the semi-axes are 180 and 235 pixels.
                double ex = (x - width / 2.0) / (width * 0.45), ey = (y - height / 2.0) / (height * 0.47);
                double value = ex * ex + ey * ey > 1 ? 255
                        : 128 + amplitude * Math.sin(2 * Math.PI * distance.applyAsDouble(x, y) / 9);
                // The clamp matters for fake: amplitude 1000 pushes 128±1000·sin far past the byte
                // range, so ridge pixels mostly end at 0 or 255. faint, with amplitude 16, stays
                // within 112..144.
                image[y * width + x] = (byte) Math.max(0, Math.min(255, Math.round(value)));
            }
        }
        return image;
    }
}
