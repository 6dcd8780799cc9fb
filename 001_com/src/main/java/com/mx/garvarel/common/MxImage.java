/*
 * Mutable image record passed between capture, algorithm and bitmap code; nothing checks the
 * fields, so data.length should equal width * height, e.g. 256 * 360 = 92160 bytes.
 */
package com.mx.garvarel.common;

/**
 * 8-bit grey image, one byte per pixel, row by row. tag carries extra data such as the area score.
 */
public class MxImage {

    public byte[] data;
    public int width;
    public int height;
    public Object tag;

    public MxImage(byte[] data, int width, int height) {
        this(data, width, height, null);
    }

    public MxImage(byte[] data, int width, int height, Object tag) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.tag = tag;
    }
}
