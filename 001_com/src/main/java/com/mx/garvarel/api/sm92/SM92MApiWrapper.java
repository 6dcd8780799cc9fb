/*
 * Forwards every SM92MApi call to a back end chosen at open time from the attached USB devices:
 * either the SCSI-based SM92MMscApi or the video-class SM92MVcApi with one of two protocols. At
 * most one delegate is held at a time. A null delegate means closed, and each query then returns
 * ERR_CLOSE without touching USB, so openDevice must succeed before anything else works.
 */
package com.mx.garvarel.api.sm92;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.driver.msc.MxUsbScsiDriver;
import com.mx.garvarel.driver.msc.MxUsbVcDriver;
import com.mx.garvarel.protocol.msc.MxMscProtocol;
import com.mx.garvarel.protocol.msc.MxMscProtocol70H;
import com.mx.garvarel.protocol.vc.MxVcProtocol;
import com.mx.garvarel.protocol.vc.MxVcProtocolImpl;
import com.mx.garvarel.protocol.vc.MxVcProtocolSM215J;

class SM92MApiWrapper implements SM92MApi {

    private Context context;
    /**
     * Null before the first open, after closeDevice, and after a failed open.
     */
    private SM92MApi api;

    public SM92MApiWrapper(Context context) {
        this.context = context;
    }

    @Override
    public int openDevice() {
        // Each open closes the current delegate, re-scans USB and replaces it.
        closeDevice();
        api = chooseApi();
        if (api == null) {
            return ERR_USB_NOT_ATTACHED;
        } else {
            int ret = api.openDevice();
            // A failed open leaves no delegate, so later calls return ERR_CLOSE.
            if (ret < 0) {
                closeDevice();
            }
            return ret;
        }
    }

    @Override
    public int closeDevice() {
        // The finally block clears the delegate even when its close throws or returns an error. A
        // second close in a row therefore returns ERR_CLOSE.
        try {
            if (api == null) {
                return SM92MApi.ERR_CLOSE;
            } else {
                return api.closeDevice();
            }
        } finally {
            api = null;
        }
    }

    @Override
    public Result<String> getDeviceInfo() {
        if (api == null)
            return Result.error(ERR_CLOSE);
        return api.getDeviceInfo();
    }

    @Override
    public Result<String> getDeviceSerialNumber() {
        if (api == null)
            return Result.error(ERR_CLOSE);
        return api.getDeviceSerialNumber();
    }

    @Override
    public Result<Boolean> detectFinger() {
        if (api == null)
            return Result.error(ERR_CLOSE);
        return api.detectFinger();
    }

    @Override
    public Result<MxImage> getImage() {
        if (api == null)
            return Result.error(ERR_CLOSE);
        return api.getImage();
    }

    @Override
    public Result<MxImage> getImage(CaptureConfig captureConfig) {
        if (api == null)
            return Result.error(ERR_CLOSE);

        return api.getImage(captureConfig);
    }

    /**
     * Walks the attached devices in the order the map returns them and builds a driver and
     * protocol for the first supported match; nothing is opened here. The checks are: the MSC
     * vendor/product pair selects the SCSI driver with MxMscProtocol70H; the VC pair selects
     * MxVcProtocolImpl; and the VC vendor with product 0xDC00 selects MxVcProtocolSM215J. A null
     * result becomes ERR_USB_NOT_ATTACHED in openDevice.
     */
    private SM92MApi chooseApi() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (SM92MMscApi.VID == device.getVendorId() && SM92MMscApi.PID == device.getProductId()) {
                MxUsbScsiDriver fingerDriver = new MxUsbScsiDriver(context, SM92MMscApi.VID, SM92MMscApi.PID);
                MxMscProtocol fingerProtocol = new MxMscProtocol70H(fingerDriver);
                return new SM92MMscApi(fingerDriver, fingerProtocol);
            } else if (SM92MVcApi.VID == device.getVendorId() && SM92MVcApi.PID == device.getProductId()) {
                MxUsbVcDriver fingerDriver = new MxUsbVcDriver(context, SM92MVcApi.VID, SM92MVcApi.PID);
                MxVcProtocol fingerProtocol = new MxVcProtocolImpl(fingerDriver);
                return new SM92MVcApi(fingerDriver, fingerProtocol);
            } else if (SM92MVcApi.VID == device.getVendorId() && 0xDC00 == device.getProductId()) {
                // SM215J 型号
                MxUsbVcDriver fingerDriver = new MxUsbVcDriver(context, SM92MVcApi.VID, 0xDC00);
                MxVcProtocol fingerProtocol = new MxVcProtocolSM215J(fingerDriver);
                return new SM92MVcApi(fingerDriver, fingerProtocol);
            }
        }
        return null;
    }

}
