/*
 * Base USB transport. open locates a matching device, requires USB permission to be granted
 * already, and claims the first interface with bulk IN and bulk OUT endpoints. It keeps the
 * connection and endpoints in protected fields for the SCSI and VirtualCom subclasses. open and
 * close synchronize on the driver, and open returns the same descriptor while a connection exists.
 */
package com.mx.garvarel.driver.msc;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.mx.garvarel.driver.MxFingerDriver;

/**
 * Opens the first attached USB device whose ids match and claims its interface with a bulk IN and
 * a bulk OUT endpoint.
 */
public class MxUsbDriver implements MxFingerDriver {

    /**
     * Distinct codes let callers tell an unplugged reader from missing permission and from a
     * failed claim; a detached reader yields -100 in BigFingerApiTest.
     */
    public static final int ERR_NOT_ATTACHED = -100;
    public static final int ERR_PERMISSION = -1000;
    public static final int ERR_OPEN = -1;

    public static class VidPid {
        final int vid;
        final int pid;

        public VidPid(int vid, int pid) {
            this.vid = vid;
            this.pid = pid;
        }
    }

    private final Context context;
    private final VidPid[] vidPids;
    /**
     * Non-null only between a successful open and close; subclasses must check connection before
     * any transfer.
     */
    protected UsbDeviceConnection connection;
    protected UsbInterface usbInterface;
    protected UsbEndpoint endpointIn;
    protected UsbEndpoint endpointOut;

    public MxUsbDriver(Context context, int vid, int pid) {
        this(context, new VidPid(vid, pid));
    }

    public MxUsbDriver(Context context, VidPid... vidPids) {
        this.context = context;
        this.vidPids = vidPids;
    }

    /**
     * @return the connection's file descriptor, or ERR_NOT_ATTACHED, ERR_PERMISSION, ERR_OPEN
     */
    @Override
    public synchronized int open(int flag) {
        if (connection != null) {
            return connection.getFileDescriptor();
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = findDevice(usbManager);
        if (device == null) {
            return ERR_NOT_ATTACHED;
        }
        // Permission is only checked here, never requested, so the app must ask UsbManager for it
        // first.
        if (!usbManager.hasPermission(device)) {
            return ERR_PERMISSION;
        }
        // The outer loop stops at the first interface that has both bulk endpoints. An interface
        // holding only an interrupt endpoint is skipped, and where an interface has several bulk
        // IN endpoints the last one wins.
        for (int i = 0; i < device.getInterfaceCount() && usbInterface == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            // Cleared for each candidate so that endpoints of a rejected interface never pair with
            // this one's.
            endpointIn = endpointOut = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) endpointIn = endpoint;
                else endpointOut = endpoint;
            }
            if (endpointIn != null && endpointOut != null) usbInterface = candidate;
        }
        if (usbInterface == null) {
            return ERR_OPEN;
        }
        UsbDeviceConnection opened = usbManager.openDevice(device);
        // Passing true forces the claim by detaching a kernel driver; on failure the connection is
        // closed and usbInterface cleared, so a later open scans again.
        if (opened == null || !opened.claimInterface(usbInterface, true)) {
            if (opened != null) opened.close();
            usbInterface = null;
            return ERR_OPEN;
        }
        connection = opened;
        return connection.getFileDescriptor();
    }

    private UsbDevice findDevice(UsbManager usbManager) {
        // The first device in map order that matches any id pair wins; when several devices match,
        // which one comes first is not fixed.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (VidPid vidPid : vidPids) {
                if (device.getVendorId() == vidPid.vid && device.getProductId() == vidPid.pid) {
                    return device;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized int close(int flag) {
        if (connection != null) {
            // The interface is released through the still-open connection before that connection
            // is closed.
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
            usbInterface = null;
        }
        return 0;
    }

    @Override
    public boolean isOpen() {
        return connection != null;
    }
}
