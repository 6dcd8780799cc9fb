/*
 * Stand-in plumbing for the USB readers these machines lack: a shadow of UsbDeviceConnection that
 * hands bulk transfers in both directions to the StubReader attached under the device (Robolectric's
 * own shadow only writes), and gives each connection a positive file descriptor.
 */
package stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each connection looks up its StubReader by the device's name and opens one Session on first use;
 * every bulk transfer then goes through that Session.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {

    private static int nextDescriptor = 3;

    @RealObject
    private UsbDeviceConnection realConnection;
    private final int descriptor = nextDescriptor++;
    private StubReader.Session session;

    private StubReader.Session session() {
        if (session == null) {
            StubReader reader = StubReader.of(ReflectionHelpers.<UsbDevice>getField(realConnection, "mDevice"));
            if (reader != null) session = reader.newSession();
        }
        return session;
    }

    @Implementation
    protected int getFileDescriptor() {
        return descriptor;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return session() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
        // Only the session is dropped, so the next transfer opens a fresh one. Android's close
        // also releases the device connection.
        session = null;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        StubReader.Session current = session();
        if (current == null) return -1;
        return current.transfer(endpoint.getDirection() == UsbConstants.USB_DIR_IN, buffer, offset, length);
    }
}
