/*
 * Each call here is a single bulk transfer with no framing or chunking, so callers split writes at
 * getMaxWritePackageSize and frame their own packets.
 */
package com.mx.garvarel.driver.msc;

import android.content.Context;

/**
 * Raw reads and writes on the bulk endpoints of a VirtualCom reader.
 */
public class MxUsbVcDriver extends MxUsbDriver {

    private static final int MAX_WRITE_PACKAGE_SIZE = 16384;

    public MxUsbVcDriver(Context context, int vid, int pid) {
        super(context, vid, pid);
    }

    /**
     * 16384 bytes, the same limit MxUsbScsiDriver uses for each data chunk.
     */
    public int getMaxWritePackageSize() {
        return MAX_WRITE_PACKAGE_SIZE;
    }

    /**
     * @return the bytes written, or -1 when the driver is not open or the transfer fails
     */
    public int write(byte[] buf, int off, int len, int timeout) {
        if (connection == null) {
            return -1;
        }
        // A negative bulkTransfer result is passed straight through to the caller.
        return connection.bulkTransfer(endpointOut, buf, off, len, timeout);
    }

    /**
     * @return the bytes read, or -1 when the driver is not open or the transfer fails
     */
    public int read(byte[] buf, int off, int len, int timeout) {
        if (connection == null) {
            return -1;
        }
        return connection.bulkTransfer(endpointIn, buf, off, len, timeout);
    }
}
