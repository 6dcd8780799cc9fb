/*
 * Writes raw grey pixel buffers, such as MxImage.data, to disk as viewable bitmap files.
 */
package com.mx.garvarel.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RawBitmapUtils {

    /**
     * Saves an 8-bit grey image as a BMP with a 256-entry grey palette, rows bottom-up and padded to
     * four bytes.
     *
     * @return 0 on success, -1 if the file cannot be written, -2 if data is shorter than the image
     */
    public static int saveBMP(String path, byte[] data, int width, int height) {
        if (data == null || data.length < width * height) {
            return -2;
        }
        // Row length is rounded up to a multiple of 4: width 150 gives rowSize 152, and the 2
        // padding bytes per row stay zero from allocate.
        int rowSize = (width + 3) / 4 * 4;
        // A 14-byte file header, a 40-byte info header and a 1024-byte palette, so pixel data
        // starts at byte 1078.
        int headerSize = 14 + 40 + 256 * 4;
        ByteBuffer buffer = ByteBuffer.allocate(headerSize + rowSize * height).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 'B').put((byte) 'M').putInt(buffer.capacity()).putInt(0).putInt(headerSize);
        // A positive height means rows are stored bottom-up; then 8 bits per pixel, no
        // compression, and 256 palette colours.
        buffer.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 8)
                .putInt(0).putInt(rowSize * height).putInt(0).putInt(0).putInt(256).putInt(0);
        for (int i = 0; i < 256; i++) {
            buffer.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
        }
        for (int y = height - 1; y >= 0; y--) {
            buffer.put(data, y * width, width);
            // The padding is skipped rather than written, so it keeps the zeros from allocate.
            buffer.position(buffer.position() + rowSize - width);
        }
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(buffer.array());
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
