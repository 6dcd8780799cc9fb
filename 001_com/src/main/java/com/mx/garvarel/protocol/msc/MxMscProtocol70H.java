/*
 * Adds vendor commands sent as 10-byte SCSI command blocks starting with 0x70: reading the device
 * version, detecting a finger and reading a raw image. Each public entry point uses the driver
 * directly if it is already open. Otherwise it opens the driver, runs the matching
 * WithOpenedDriver helper and closes it in finally, so a driver opened here is always closed
 * again. The no-argument image read first gets the version to choose a width and height. It then
 * reads width*height bytes in numbered chunks of at most MAX_PACKAGE_LENGTH.
 */
package com.mx.garvarel.protocol.msc;

import android.util.Log;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.common.ResultTransformUtils;
import com.mx.garvarel.driver.msc.MxUsbScsiDriver;
import com.mx.garvarel.utils.BytesUtils;
import com.mx.garvarel.utils.HexStringUtils;
import com.mx.garvarel.utils.LogUtils;

public class MxMscProtocol70H extends MxMscProtocolImpl {
    private static final String TAG = "MxMscProtocolImpl";

    /**
     * Caps each image chunk. The value must fit the two length bytes in readScsi70H, and 64000 is
     * below 65536.
     */
    private static final int MAX_PACKAGE_LENGTH = 64000;

    public MxMscProtocol70H(MxUsbScsiDriver fingerDriver) {
        super(fingerDriver);
    }

    /**
     * A negative result from open is returned unchanged as the error code.
     */
    public Result<String> getDeviceVersion() {
        if (fingerDriver.isOpen()) {
            return getDeviceVersionWithOpenedDriver();
        } else {
            int openResult = fingerDriver.open(0);
            if (openResult < 0) {
                return Result.error(openResult);
            }
            try {
                return getDeviceVersionWithOpenedDriver();
            } finally {
                fingerDriver.close(0);
            }
        }
    }

    /**
     * Synchronized on this instance, so it cannot interleave its open and close with the other
     * synchronized entry points.
     */
    public final synchronized Result<Boolean> getFingerDetect() {
        if (fingerDriver.isOpen()) {
            return getFingerDetectWithOpenedDriver();
        } else {
            int openResult = fingerDriver.open(0);
            if (openResult < 0) {
                return Result.error(openResult);
            }
            try {
                return getFingerDetectWithOpenedDriver();
            } finally {
                fingerDriver.close(0);
            }
        }
    }

    /**
     * With a version containing "A288" this reads 208×288 = 59904 bytes in a single chunk. An
     * unknown model yields CODE_ERROR, and the image is never requested.
     */
    public final synchronized Result<MxImage> getFingerImageOriginal() {
        int[] size = getImageSizeByVersionName();
        if (size == null) {
            return Result.error(CODE_ERROR);
        }
        return getFingerImageOriginal(size[0], size[1]);
    }

    public final synchronized Result<MxImage> getFingerImageOriginal(int width, int height) {
        if (fingerDriver.isOpen()) {
            return getFingerImageOriginalWithOpenedDriver(width, height);
        } else {
            int openResult = fingerDriver.open(0);
            if (openResult < 0) {
                return Result.error(openResult);
            }
            try {
                return getFingerImageOriginalWithOpenedDriver(width, height);
            } finally {
                fingerDriver.close(0);
            }
        }
    }

    /**
     * Picks the image size from the model name in the device version, or null if the model is unknown.
     */
    private int[] getImageSizeByVersionName() {
        Result<String> deviceInfo = getDeviceVersion();
        if (deviceInfo.isSuccess() && deviceInfo.data != null) {
            String name = deviceInfo.data;
            // The first match wins, so the order matters if a name contains more than one model
            // string. For example, FPR-300 gives 400×500 = 200000 bytes.
            if (name.contains("A288")) {
                return new int[]{208, 288};
            } else if (name.contains("PA00I")) {
                return new int[]{320, 240};
            } else if (name.contains("FPR-300")) {
                return new int[]{400, 500};
            }
        }
        return null;
    }


    private Result<String> getDeviceVersionWithOpenedDriver() {
        Result<byte[]> exec = request(0x07, 0x1A);
        return ResultTransformUtils.map(exec, bytes -> {
            int end = bytes.length;
            // The NUL search starts at index 2, so a zero in the first two bytes does not cut the
            // text. The string ends at the first later zero, or at the array end if there is none,
            // and is decoded with the platform default charset.
            for (int i = 2; i < bytes.length; i++) {
                if (bytes[i] == 0) {
                    end = i;
                    break;
                }
            }
            return new String(bytes, 0, end);
        });
    }

    private Result<Boolean> getFingerDetectWithOpenedDriver() {
        long st = System.currentTimeMillis();
        try {
            byte[] response = new byte[4];
            // Sub-command 0x05 with a 4-byte reply, and any count other than exactly 4 gives
            // CODE_ERROR.
            int read = readScsi70H(0x05, response, 0, 4);
            LogUtils.v(TAG, "response [%s] ", HexStringUtils.bytesToHexString(response));
            Log.e(TAG, "getFingerDetectWithOpenedDriver: " + read);
            if (read != 4) {
                return Result.error(CODE_ERROR);
            } else {
                LogUtils.v(TAG, "response [%s] ", HexStringUtils.bytesToHexString(response));
                // Only the first two bytes are read as a short. 0x1000 means no finger (false),
                // 0x3000 means finger present (true), and any other value gives CODE_FAIL.
                short value = BytesUtils.bytes2Short(response, 0);
                if (value == 0x1000) {
                    return Result.success(false);
                } else if (value == 0x3000) {
                    return Result.success(true);
                } else {
                    return Result.error(CODE_FAIL);
                }
            }
        } finally {
            LogUtils.e(TAG, "getFingerDetectWithOpenedDriver " + (System.currentTimeMillis() - st));
        }
    }

    private Result<MxImage> getFingerImageOriginalWithOpenedDriver(int width, int height) {
        long st = System.currentTimeMillis();
        try {
            // One byte per pixel, so the buffer holds exactly width*height bytes.
            int length = width * height, readLength = 0, lenToRead, lenRead, packageIndex = 0;
            byte[] bytes = new byte[length];

            while (readLength < length) {
                // For 200000 bytes the chunks are 64000, 64000, 64000 and 8000, with indexes 0 to
                // 3.
                lenToRead = Math.min(length - readLength, MAX_PACKAGE_LENGTH);
                // The chunk index is sent as a single byte at position 2 of the command block.
                lenRead = readScsi70H(0x00, packageIndex, bytes, readLength, lenToRead);
                // A short chunk abandons the whole image with CODE_ERROR, and there is no retry.
                if (lenRead != lenToRead) {
                    return Result.error(CODE_ERROR);
                }
                LogUtils.v(TAG, "response [%s] ", HexStringUtils.bytesToHexString(bytes));
                readLength += lenRead;
                packageIndex++;
            }

            return Result.success(new MxImage(bytes, width, height));
        } finally {
            LogUtils.v(TAG, "getFingerImageOriginalWithOpenedDriver " + (System.currentTimeMillis() - st));
        }
    }

    /**
     * Sends index 0, for commands that are not split into chunks.
     */
    protected int readScsi70H(int cmd, byte[] buffer, int offset, int length) {
        return readScsi70H(cmd, 0, buffer, offset, length);
    }

    /**
     * Byte 0 is 0x70, byte 1 the sub-command, byte 2 the index, and bytes 7–8 the length low then
     * high, with all other bytes zero. For example, 64000 is 0xFA00, so byte 7 is 0x00 and byte 8
     * is 0xFA. The driver's transferred count is returned as is.
     */
    protected int readScsi70H(int cmd, int index, byte[] buffer, int offset, int length) {
        byte[] cmdBuffer = new byte[10];
        cmdBuffer[0] = (byte) 0x70;
        cmdBuffer[1] = (byte) cmd;
        cmdBuffer[2] = (byte) index;
        // transfer length, little-endian
        cmdBuffer[7] = (byte) length;
        cmdBuffer[8] = (byte) (length >> 8);
        return fingerDriver.execScsiCommand(cmdBuffer, 10, 1, buffer, offset, length, TIME_OUT);
    }
}
