/*
 * Speaks a framed serial protocol, one request at a time under requestLock. command builds each
 * request as a checksummed packet, escaped and delimited by 0xC0, and writes it to the port. The
 * caller then waits on packageBufferLock while the port's read callback assembles the reply.
 * onReadBytes buffers the incoming bytes, findPackage cuts out complete frames and unPack removes
 * the escaping. onReadPackage then stores each frame in packageBuffer or, for bulk reads, adds its
 * content to a DataPackage and wakes the caller at the right moment. After every request the
 * shared reply fields and the cache are cleared.
 */
package com.mx.garvarel.protocol.uart;

import android.util.Log;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.common.ResultTransformUtils;
import com.mx.garvarel.driver.uart.SerialPortProxy;
import com.mx.garvarel.utils.HexStringUtils;
import com.mx.garvarel.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SM62ProtocolImpl implements SM62Protocol, SerialPortProxy.ReadCallBack {
    private static final String TAG = "Mx-SM62ProtocolImpl";

    /**
     * Milliseconds the caller waits for a reply in request(data) and uploadFeature;
     * getImageOriginal takes its own timeout.
     */
    private static final long TIME_OUT_DEFAULT = 3000L;

    private SerialPortProxy serialPort;

    /**
     * Bytes of unparsed input held between callbacks; an escaped frame must fit here together with
     * any bytes still queued before it.
     */
    public static final int CACHE_SIZE = 512;

    public SM62ProtocolImpl(SerialPortProxy serialPort) {
        this.serialPort = serialPort;
        // From here on, every chunk the port delivers goes through onReadBytes, whether or not a
        // request is waiting.
        this.serialPort.setReadCallBack(this);
    }

    public Result<String> getDeviceInfo() {
        byte[] data = command(0x0F);
        Result<byte[]> request = request(data);
        return ResultTransformUtils.map(request, bytes -> {
            // Takes three 8-byte fields at frame offsets 17, 25 and 33 and joins them with two
            // spaces, giving 28 of the 50 reserved bytes. The frame still starts with its 0xC0, so
            // offset 17 is content offset 9. The reply must be at least 41 bytes long.
            byte[] version = new byte[50];
            int j = 0;
            int i;
            for (i = 17; i < 25; i++) {
                version[j++] = bytes[i];
            }
            version[j++] = ' ';
            version[j++] = ' ';
            for (i = 25; i < 33; i++) {
                version[j++] = bytes[i];
            }
            version[j++] = ' ';
            version[j++] = ' ';
            for (i = 33; i < 41; i++) {
                version[j++] = bytes[i];
            }
            return new String(version, 0, j);
        });
    }

    public Result<Boolean> detectFinger() {
        byte[] data = command(0x31);
        Result<byte[]> request = request(data);
        // A nonzero status byte arrives as the error code, so status 2 is reported as
        // success(false) while every other failure stays an error.
        if (request.isSuccess()) {
            return Result.success(true);
        } else if (request.code == 2) {
            return Result.success(false);
        } else {
            return Result.error(request.code);
        }
    }

    public Result<Boolean> readImage() {
        byte[] data = command(0x01);
        Result<byte[]> request = request(data);
        return convertByte2Boolean(request);
    }

    public Result<Boolean> readFeature() {
        byte[] data = command(0x02, 0x01);
        Result<byte[]> request = request(data);
        return convertByte2Boolean(request);
    }

    public Result<byte[]> uploadFeature() {
        byte[] data = command(0x08, 0x01);
        // Bulk read: expects exactly 256 content bytes spread over data frames and gathered by a
        // DataPackage.
        return request(data, 256, TIME_OUT_DEFAULT);
    }

    public Result<Boolean> cancelOperation() {
        byte[] data = command(0x30);
        // Writes without the port check, without requestLock and without waiting, so it can go out
        // while another request is blocked. The write result is ignored and success is always
        // returned.
        write(data);
        return Result.success(true);
    }

    public Result<MxImage> getImageOriginal(long timeout) {
        byte[] upImg = command(0x0A);
        // 320 * 240 = 76800 content bytes must arrive before the transfer counts as finished.
        Result<byte[]> request = request(upImg, 320 * 240, timeout);
        return ResultTransformUtils.map(request, bytes -> new MxImage(bytes, 320, 240, request.tag));
    }

    /**
     * A command frame: type 0x01, address, content length, content (the command code and its
     * parameters), the sum of those bytes, escaped and delimited by 0xC0.
     */
    private static byte[] command(int... content) {
        // Nine fixed bytes: the type, four address bytes, two length bytes and two sum bytes.
        byte[] raw = new byte[9 + content.length];
        raw[0] = 0x01;
        Arrays.fill(raw, 1, 5, (byte) 0xFF);
        raw[5] = (byte) (content.length >> 8);
        raw[6] = (byte) content.length;
        int sum = 0;
        // Sums every byte before the two sum bytes and keeps the low 16 bits. For example,
        // command(0x0F) gives 01 FF FF FF FF 00 01 0F with sum 0x040D and is sent as C0 01 FF FF
        // FF FF 00 01 0F 04 0D C0.
        for (int i = 0; i < raw.length - 2; i++) {
            if (i >= 7) raw[i] = (byte) content[i - 7];
            sum += raw[i] & 0xFF;
        }
        raw[raw.length - 2] = (byte) (sum >> 8);
        raw[raw.length - 1] = (byte) sum;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xC0);
        for (byte b : raw) {
            // Escaping makes 0xC0 appear on the wire only as a delimiter; unPack reverses both
            // substitutions.
            if (b == (byte) 0xC0 || b == (byte) 0xDB) {
                frame.write(0xDB);
                frame.write(b == (byte) 0xC0 ? 0xDC : 0xDD);
            } else {
                frame.write(b);
            }
        }
        frame.write(0xC0);
        return frame.toByteArray();
    }

    private Result<Boolean> convertByte2Boolean(Result<byte[]> request) {
        // True only when the status byte at offset 8 is 0; an empty array gives false without
        // indexing it.
        return ResultTransformUtils.map(request, bytes -> bytes.length != 0 && bytes[8] == 0x00);
    }

    private Result<byte[]> request(byte[] data) {
        return request(data, 0, TIME_OUT_DEFAULT);
    }

    private Result<byte[]> request(byte[] data, int resultLength, long timeout) {
        // A closed port is reported before the lock is touched, so nothing has to be cleaned up.
        if (serialPort.isOpened()) {
            return requestWithOpenDriver(data, resultLength, timeout);
        } else {
            return Result.error(ERR_CLOSE);
        }
    }

    private Result<byte[]> requestWithOpenDriver(byte[] data, int resultLength, long timeout) {
        // A second caller gets ERR_BUSY at once instead of queueing behind the current request.
        boolean lock = requestLock.tryLock();
        if (!lock) {
            return Result.error(ERR_BUSY);
        }
        try {
            // Created before the write so that data frames arriving right after it are collected.
            // With resultLength 0 it stays null, and the first frame to arrive answers the
            // request.
            if (resultLength != 0) {
                dataPackage = new DataPackage(resultLength);
            }
            boolean success = write(data);
            if (!success) {
                return Result.error(ERR_IO);
            }
            synchronized (packageBufferLock) {
                // Object.wait(0) waits with no limit. The state below is examined whether the wait
                // ended by a notify or by the timeout.
                packageBufferLock.wait(timeout);
            }
            if (dataPackage != null) {
                if (!dataPackage.sumOK()) {
                    return Result.error(ERR_CHECK);
                }
                if (!dataPackage.recvFinish()) {
                    // An unfinished transfer is checked in order: status 0xAA in the last frame
                    // gives ERR_CANCEL, a final 0x08 frame with too few bytes gives ERR_CHECK, and
                    // anything else gives ERR_TIMEOUT.
                    if (packageBuffer != null && packageBuffer[8] == (byte) 0xAA) {
                        return Result.error(ERR_CANCEL);
                    }
                    if (packageBuffer != null && packageBuffer[1] == 0x08) {
                        return Result.error(ERR_CHECK);
                    }
                    return Result.error(ERR_TIMEOUT);
                }
                return Result.success(dataPackage.data, dataPackage);
            } else {
                if (packageBuffer == null) {
                    return Result.error(ERR_NO_ANSWER);
                }
                boolean sum = checkPackSum(packageBuffer);
                if (!sum) {
                    return Result.error(ERR_CHECK);
                }
                if (packageBuffer[8] != 0x00) {
                    // The status becomes the error code as a signed byte: 0x02 gives 2, which
                    // detectFinger relies on, while values from 0x80 up come out negative.
                    return Result.error(packageBuffer[8]);
                }
                return Result.success(packageBuffer);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted wait is reported the same way as a timeout.
            return Result.error(ERR_TIMEOUT);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error(ERR_EXCEPTION);
        } finally {
            // Not while the reader thread parses in onReadBytes, which holds this object's lock.
            synchronized (this) {
                // Cleared before the unlock so the next request starts with no reply, no
                // DataPackage and an empty cache; a partial frame still cached is dropped.
                packageBuffer = null;
                dataPackage = null;
                cacheDataIndex = 0;
            }
            requestLock.unlock();
        }
    }

    /**
     * Returns false only on IOException; the hex dump is logged only after a successful write.
     */
    private boolean write(byte[] data) {
        try {
            serialPort.write(data, 0, data.length);
            LogUtils.i(TAG, "write: %s", HexStringUtils.bytesToHexString(data));
            return true;
        } catch (IOException e) {
            LogUtils.e(TAG, "Write Error", e);
            return false;
        }
    }

    private final Object packageBufferLock = new Object();
    /**
     * The last unescaped frame, with both 0xC0 delimiters: offset 1 is the type byte, offsets 6
     * and 7 the length and offset 8 the first content byte.
     */
    private byte[] packageBuffer = null;
    private final Lock requestLock = new ReentrantLock();
    /**
     * Non-null only during a bulk request; it makes onReadPackage collect data frames instead of
     * waking on the first frame.
     */
    private DataPackage dataPackage = null;
    private byte[] cacheData = new byte[CACHE_SIZE];
    /**
     * Count of valid bytes at the start of cacheData.
     */
    private int cacheDataIndex = 0;

    @Override
    public synchronized void onReadBytes(byte[] bytes, int length) {
        int remaining = cacheData.length - cacheDataIndex;
        // The test is strictly greater, so a chunk that would exactly fill the cache is also
        // dropped whole and the cached bytes are left as they were.
        if (remaining > length) {
            System.arraycopy(bytes, 0, cacheData, cacheDataIndex, length);
            cacheDataIndex += length;
            // One chunk can complete several frames; they are handled in order, so the last one is
            // what remains in packageBuffer.
            List<byte[]> onePackage = findPackage();
            if (onePackage != null && onePackage.size() != 0) {
                for (int i = 0; i < onePackage.size(); i++) {
                    LogUtils.i(TAG, "onRead PKG  [%s] %s", onePackage.get(i).length, HexStringUtils.bytesToHexString(onePackage.get(i)));
                    onReadPackage(onePackage.get(i));
                }
            }
        } else {
            LogUtils.w(TAG, "onRead Error , read %d , remain %d", length, remaining);
        }
    }

    private void onReadPackage(byte[] pack) {
        synchronized (packageBufferLock) {
            packageBuffer = pack;
            // Plain request: any frame wakes the caller.
            if (dataPackage == null) {
                packageBufferLock.notifyAll();
                return;
            }
            // During a bulk read, a 0x07 frame wakes the caller early only if its checksum fails
            // or its status is nonzero; a good one keeps the caller waiting for data.
            if (packageBuffer[1] == 0x07) {
                boolean sum = checkPackSum(pack);
                if (!sum || packageBuffer[8] != 0) {
                    packageBufferLock.notifyAll();
                }
            } else if (packageBuffer[1] == 0x02 || packageBuffer[1] == 0x08) {
                dataPackage.addPack(pack);
                if (packageBuffer[1] == 0x08) {
                    packageBufferLock.notifyAll();
                }
            }
        }
    }

    /**
     * Turns DB DC into C0 and DB DD into DB; any other byte after 0xDB leaves a 0 in that place.
     * The result is trimmed to the bytes written.
     */
    private static byte[] unPack(byte[] pack, int start, int packLen) {
        byte[] result = new byte[packLen];
        int k = 0;
        for (int i = start; i < start + packLen; i++) {
            if (pack[i] == (byte) 0xDB) {
                i += 1;
                byte next = pack[i];
                if (next == (byte) 0xDC) {
                    result[k] = (byte) 0xC0;
                } else if (next == (byte) 0xDD) {
                    result[k] = (byte) 0xDB;
                }
            } else {
                result[k] = pack[i];
            }
            k++;
        }
        return Arrays.copyOf(result, k);
    }

    private static boolean checkPackSum(byte[] pack) {
        int su = 0;
        // Adds offsets 1 through length-4, the same bytes command sums, and compares the low 16
        // bits with the two bytes before the closing 0xC0.
        for (int i = 1; i < pack.length - 3; i++) {
            su += (pack[i] & 0xff);
        }
        byte sum1 = pack[pack.length - 3];
        byte sum2 = pack[pack.length - 2];
        byte su1 = (byte) ((su & 0xFF00) >> 8);
        byte su2 = (byte) (su & 0xFF);
        return su1 == sum1 && su2 == sum2;
    }

    private static boolean checkPackLen(byte[] pack) {
        int len = (pack[6] & 0xff) << 8 | (pack[7] & 0xff);
        // 11 framing bytes: two delimiters, the type, four address bytes, two length bytes and two
        // sum bytes.
        return len == (pack.length - 11);
    }

    private List<byte[]> findPackage() {

        List<byte[]> result = null;
        int c0Count = 0;
        int startIndex = 0;
        int copyLen = 0;
        for (int i = 0; i < cacheDataIndex; i++) {
            if (cacheData[i] == (byte) 0xC0) {
                // 0xC0 bytes pair up as start and end. For example, the cache C0 a b C0 C0 c
                // yields one 4-byte frame, sets copyLen to 4 and leaves C0 c at the front of the
                // cache. The result is null when no frame is complete.
                if (c0Count % 2 == 0) {
                    startIndex = i;
                } else {
                    int packLen = i + 1 - startIndex;
                    byte[] pack = unPack(cacheData, startIndex, packLen);
                    copyLen = i + 1;
                    if (result == null) {
                        result = new ArrayList<>();
                    }
                    result.add(pack);
                }
                c0Count++;
            }
        }
        // Everything up to the last closing 0xC0 is discarded, including stray bytes before a
        // frame; any partial frame after it is kept for the next chunk.
        System.arraycopy(cacheData, copyLen, cacheData, 0, cacheDataIndex - copyLen);
        cacheDataIndex -= copyLen;
        return result;
    }

    /**
     * Reassembles a bulk transfer into a fixed-size array and counts the frames that fail the
     * length or checksum test.
     */
    private static class DataPackage {
        DataPackage(int length) {
            this.data = new byte[length];
        }

        byte[] data;
        int dataRequestIndex = 0;
        int sumError = 0;
        int lenError = 0;
        int count = 0;

        /**
         * Failing frames are counted but still copied. The copy size comes from the frame's real
         * length, not its length field, and the total must fit in data or System.arraycopy throws.
         */
        void addPack(byte[] pack) {
            count++;
            if (!checkPackLen(pack)) {
                lenError++;
            }
            if (!checkPackSum(pack)) {
                sumError++;
            }

            System.arraycopy(pack, 8, data, dataRequestIndex, pack.length - 11);
            dataRequestIndex += pack.length - 11;
        }

        boolean sumOK() {
            // Since && binds tighter than || and the counts are never negative, this is true
            // exactly when both error counts are 0.
            boolean b = lenError == 0 && sumError == 0 || count == 600 && lenError == 0 && sumError < 1;
            Log.i(TAG, "Data Package UseFull: " + lenError + "/" + sumError + "/" + count);
            return b;
        }

        boolean recvFinish() {
            // Finished only when the collected content exactly fills data.
            return dataRequestIndex == data.length;
        }

        public byte[] getData() {
            return data;
        }

        @Override
        public String toString() {
            return "DataPackage{" +
                    "data get=" + dataRequestIndex +
                    ",data all =" + data.length +
                    ", sumError=" + sumError +
                    ", lenError=" + lenError +
                    ", count=" + count +
                    '}';
        }
    }

}
