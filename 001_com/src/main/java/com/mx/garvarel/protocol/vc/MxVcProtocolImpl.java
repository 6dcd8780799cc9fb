/*
 * Exchanges command frames with a device through MxUsbVcDriver. pack builds the frame, and
 * splitBytes spreads each byte between the start and end markers into two nibble bytes offset by
 * 0x30 before it is written. request then reads a 64-byte head and takes the full response size
 * either from the nibble-encoded length or from a fixed image size. It reads the rest, and
 * mergeBytes folds the nibble pairs back into bytes.
 */
package com.mx.garvarel.protocol.vc;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.common.ResultTransformUtils;
import com.mx.garvarel.driver.msc.MxUsbVcDriver;
import com.mx.garvarel.utils.BytesUtils;
import com.mx.garvarel.utils.HexStringUtils;
import com.mx.garvarel.utils.LogUtils;

import java.util.Arrays;

public class MxVcProtocolImpl implements MxVcProtocol {
    private static final String TAG = "MxVcProtocolImpl";
    /**
     * CODE_ERROR marks short or mismatched transfers; CODE_FAIL marks a nonzero status from the
     * device.
     */
    private static final int CODE_ERROR = -1;
    private static final int CODE_FAIL = -2;
    private MxUsbVcDriver fingerDriver;

    public MxVcProtocolImpl(MxUsbVcDriver mUsbDriver) {
        this.fingerDriver = mUsbDriver;
    }

    private static final byte[] NULL_BYTES = new byte[0];

    @Override
    public Result<String> getDeviceInfo() {
        // Every write and read call gets the full 10-second timeout; String::new decodes with the
        // platform default charset.
        Result<byte[]> request = request(0x09000000, NULL_BYTES, 10 * 1000,true);
        return ResultTransformUtils.map(request, String::new);
    }

    @Override
    public Result<String> getDeviceSN() {
        Result<byte[]> request = request(0x0A000000, NULL_BYTES, 10 * 1000, true);
        return ResultTransformUtils.map(request, String::new);
    }

    @Override
    public Result<MxImage> getImage() {

        // Without splitting, the response size is fixed at 120011 bytes whatever the head says.
        Result<byte[]> request = request(0x31000000, new byte[]{}, 3000,false);
        return ResultTransformUtils.map(request, vcResult -> new MxImage(vcResult,300,400));

    }

    protected Result<byte[]> request(int cmd, byte[] body, int timeout,boolean splitBody) {
        LogUtils.v(TAG, "request , cmd [%02X] , body [%s] ", cmd
                , HexStringUtils.bytesToHexString(body));
        byte[] pack = pack(cmd, body);
        // With an empty body, pack gives 9 bytes; splitting offsets 1 to 7 keeps 0x02 and 0x03 and
        // yields a 16-byte frame.
        byte[] requestPkg = splitBytes(pack, 1, pack.length - 2, true);
        LogUtils.v(TAG, "request , split [%s] ", HexStringUtils.bytesToHexString(requestPkg));
        // A negative driver result becomes the error code, and a partial write becomes CODE_ERROR.
        // An IllegalArgumentException from write is not caught here.
        int write = write(requestPkg, 0, requestPkg.length, timeout);
        if (write < 0) {
            return Result.error(write);
        }
        if (write != requestPkg.length) {
            return Result.error(CODE_ERROR);
        }

        byte[] responseHead = new byte[64];
        int readHead = read(responseHead, 0, responseHead.length, timeout);
        LogUtils.v(TAG, "response , Head [%d],[%s] ", readHead, HexStringUtils.bytesToHexString(responseHead));
        // Fewer than 5 bytes means the start marker and the encoded length are incomplete.
        if (readHead < 5) {
            return Result.error(CODE_ERROR);
        }
        int realDataLen;
        if(splitBody) {
            byte lenHigh = mergeByte(responseHead[1], responseHead[2]);
            byte lenLow = mergeByte(responseHead[3], responseHead[4]);
            int responseLen = (((lenHigh & 0xFF) << 8) | (lenLow & 0xFF)) & 0xFFFF;
            LogUtils.v(TAG, "response , length [%02X] %d", responseLen, responseLen);
            // Frame layout: start byte, 4 length nibbles, 2L payload nibbles, 2 checksum nibbles
            // and the end byte, so L = 5 gives 18 bytes.
            realDataLen = responseLen * 2 + 8;
        }else{
            realDataLen = 120008 + 3;
        }
        byte[] responseAll = new byte[realDataLen];
        // readHead must not exceed realDataLen, or System.arraycopy throws.
        System.arraycopy(responseHead, 0, responseAll, 0, readHead);
        int remainLength = realDataLen - readHead;
        int readTail = read(responseAll, readHead, remainLength, timeout);
        if (readTail != remainLength) {
            return Result.error(CODE_ERROR);
        }
        int sw1; byte[] responseBody;
        if(splitBody) {
            // sw1 is the first payload byte. The merge starts at the third payload byte and runs
            // through the checksum, which copyOf then drops, so L = 5 gives a 3-byte body.
            sw1 = mergeByte(responseAll[5], responseAll[6]);
            byte[] merge = mergeBytes(responseAll, 9, responseAll.length - 9 - 1);
            responseBody = Arrays.copyOf(merge, merge.length - 1);
        }else  {
            // Unsplit: the status is the raw byte at offset 3, and the body is bytes 8 to 120007,
            // 120000 bytes that getImage treats as 300 by 400.
            sw1 = responseAll[3];
            responseBody = Arrays.copyOfRange(responseAll,8,120008);
        }

        if (sw1 != 0) {
            return Result.error(CODE_FAIL);
        }
        return Result.success(responseBody);
    }

    /**
     * Frame: 0x02, the length (4 + body), the 4-byte command, the body, the XOR check and 0x03.
     * Command 0x09000000 with no body gives check 0x0D, since 0x04 ^ 0x09 = 0x0D.
     */
    protected byte[] pack(int command, byte[] body) {
        byte[] buffer = new byte[9 + body.length];
        int bufferIndex = 0;

        buffer[bufferIndex++] = 0x02;
        byte[] lengths = BytesUtils.short2BytesHigh((short) (4 + body.length));
        System.arraycopy(lengths, 0, buffer, bufferIndex, lengths.length);
        bufferIndex += lengths.length;
        buffer[bufferIndex++] = (byte) (command >> 24);
        buffer[bufferIndex++] = (byte) (command >> 16);
        buffer[bufferIndex++] = (byte) (command >> 8);
        buffer[bufferIndex++] = (byte) command;
        System.arraycopy(body, 0, buffer, bufferIndex, body.length);
        bufferIndex += body.length;
        int chk = 0;
        // The XOR covers everything after 0x02 up to the end of the body.
        for (int i = 1; i < bufferIndex; i++) {
            chk ^= buffer[i];
        }
        buffer[bufferIndex++] = (byte) chk;
        buffer[bufferIndex] = 0x03;

        return buffer;
    }

    public final byte mergeByte(byte high, byte low) {
        // The 0xCF mask clears bits 4 and 5, so 0x30 to 0x3F become 0 to 15; for example, 0x30 and
        // 0x3D give 0x0D.
        return (byte) (((high & 0xCF) << 4) + (low & 0xCF));
    }

    public final byte[] mergeBytes(byte[] bytes, int offset, int length) {
        // The length must be even and the range must fit in bytes; otherwise an
        // IllegalArgumentException is thrown.
        if (length % 2 != 0) {
            throw new IllegalArgumentException("length must be multiple of 2,current is " + length + ",byte length " + bytes.length + ",offset " + offset);
        }
        if (offset + length > bytes.length) {
            throw new IllegalArgumentException("bytes's length is blow offset + length !");
        }
        byte[] result = new byte[length / 2];
        for (int i = 0; i < length / 2; i++) {
            byte merge = mergeByte(bytes[offset + i * 2], bytes[offset + i * 2 + 1]);
            result[i] = merge;
        }
        return result;
    }

    /**
     * With keepUnSplit, the bytes before offset and after the range are copied unchanged around
     * the split range. Without it, only the 2 * length split bytes are returned.
     */
    public final byte[] splitBytes(byte[] bytes, int offset, int length, boolean keepUnSplit) {

        if (offset + length > bytes.length) {
            throw new IllegalArgumentException("bytes's length is blow offset + length !");
        }

        byte[] result;
        int resultOff;
        if (!keepUnSplit) {
            resultOff = 0;
            result = new byte[length * 2];
        } else {
            result = new byte[bytes.length + length];
            resultOff = offset;
            // This also copies bytes[offset], which the loop below overwrites with its high
            // nibble.
            System.arraycopy(bytes, 0, result, 0, offset + 1);
            final int tailLen = bytes.length - (offset + length);
            System.arraycopy(bytes, offset + length, result, result.length - tailLen, tailLen);
        }
        for (int i = offset; i < offset + length; i++) {
            // Each nibble is offset by 0x30, so 0xA7 becomes 0x3A 0x37.
            byte high = (byte) (((bytes[i] >> 4) & 0x0F) + 0x30);
            byte low = (byte) ((bytes[i] & 0x0F) + 0x30);
            result[resultOff + (i - offset) * 2] = high;
            result[resultOff + (i - offset) * 2 + 1] = low;
        }
        return result;
    }

    protected int write(byte[] buf, int offset, int length, int timeout) {
        int maxWritePackageSize = fingerDriver.getMaxWritePackageSize();
        // The whole frame goes out in one driver call; anything larger throws instead of being
        // split.
        if (length > maxWritePackageSize) {
            throw new IllegalArgumentException(
                    "Max write size is " + maxWritePackageSize + ", your write length is " + length);
        }
        return fingerDriver.write(buf, offset, length, timeout);
    }

    protected int read(byte[] buffer, int offset, int length, int timeout) {
        // Reads in chunks of at most 16384 bytes against one deadline measured from the start. It
        // stops on a negative transfer or when time runs out and returns the count so far, which
        // may be short. A zero transfer just tries again; the image tail of 119947 bytes takes at
        // least 8 calls.
        int maxPackageSize = 16384;

        int read = 0;

        long startTime = System.currentTimeMillis();

        while (read < length) {
            int lenToReceive = Math.min(length - read, maxPackageSize);
            int timeRemaining = (int) (timeout - (System.currentTimeMillis() - startTime));
            if (timeRemaining <= 0) {
                break;
            }
            int transfer = fingerDriver.read(buffer, offset + read, lenToReceive, timeRemaining);
            if (transfer < 0) {
                break;
            }
            read += transfer;
        }
        return read;
    }

}
