/*
 * Runs one complete SCSI exchange per execScsiCommand call over the endpoints MxUsbDriver claimed.
 * The method shares the driver's lock with open and close, so exchanges never interleave and the
 * connection cannot close midway.
 */
package com.mx.garvarel.driver.msc;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * SCSI commands over USB mass-storage bulk-only transport: a 31-byte CBW, the data phase, then a
 * 13-byte CSW.
 */
public class MxUsbScsiDriver extends MxUsbDriver {

    private static final int CBW_SIGNATURE = 0x43425355;
    private static final int CSW_SIGNATURE = 0x53425355;
    private static final int MAX_TRANSFER = 16384;

    public static final int ERR_NOT_OPEN = -1;
    public static final int ERR_CBW = -2;
    public static final int ERR_DATA = -3;
    public static final int ERR_CSW = -4;
    public static final int ERR_COMMAND_FAILED = -5;

    /**
     * Counts commands; each CBW carries the next value and its CSW must echo it, which pairs a
     * reply with its request.
     */
    private int tag = 0;

    public MxUsbScsiDriver(Context context, int vid, int pid) {
        super(context, vid, pid);
    }

    public MxUsbScsiDriver(Context context, VidPid... vidPids) {
        super(context, vidPids);
    }

    /**
     * @param direction 0 writes buf to the device, 1 reads into it
     * @return the bytes moved, or a negative code
     */
    public synchronized int execScsiCommand(byte[] cdb, int cdbLength, int direction, byte[] buf, int off, int len, int timeout) {
        if (connection == null) {
            return ERR_NOT_OPEN;
        }
        int cbwTag = ++tag;
        // The 31 bytes are signature, tag, data length, direction flag (0x80 for device to host),
        // LUN 0, CDB length, then room for 16 CDB bytes. allocate zero-fills whatever cdb leaves,
        // and cdbLength must be at most 16 to fit.
        ByteBuffer cbw = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        cbw.putInt(CBW_SIGNATURE).putInt(cbwTag).putInt(len)
                .put((byte) (direction == 1 ? 0x80 : 0x00)).put((byte) 0).put((byte) cdbLength)
                .put(cdb, 0, cdbLength);
        if (connection.bulkTransfer(endpointOut, cbw.array(), 31, timeout) != 31) {
            return ERR_CBW;
        }
        int moved = 0;
        // Data moves in chunks of at most 16384 bytes: for example, len 36864 goes as 16384, 16384
        // and 4096. A short chunk means the device had no more, and moved keeps the real count;
        // len 0 skips the phase.
        while (moved < len) {
            int chunk = Math.min(len - moved, MAX_TRANSFER);
            int transfer = connection.bulkTransfer(direction == 1 ? endpointIn : endpointOut, buf, off + moved, chunk, timeout);
            // A failed data transfer returns at once, without reading the CSW.
            if (transfer < 0) {
                return ERR_DATA;
            }
            moved += transfer;
            if (transfer < chunk) {
                break;
            }
        }
        byte[] csw = new byte[13];
        if (connection.bulkTransfer(endpointIn, csw, 13, timeout) != 13) {
            return ERR_CSW;
        }
        ByteBuffer status = ByteBuffer.wrap(csw).order(ByteOrder.LITTLE_ENDIAN);
        // The CSW is accepted only if it has the right signature and echoes this command's tag;
        // the residue in bytes 8 to 11 is not checked, and status byte 12 must be 0.
        if (status.getInt(0) != CSW_SIGNATURE || status.getInt(4) != cbwTag) {
            return ERR_CSW;
        }
        if (csw[12] != 0) {
            return ERR_COMMAND_FAILED;
        }
        return moved;
    }
}
