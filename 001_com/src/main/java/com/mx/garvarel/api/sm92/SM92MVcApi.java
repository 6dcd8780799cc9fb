/*
 * Drives the video-class sensor. Open and close go straight to the USB driver, device info and
 * serial number come from the protocol, and capture is a single protocol getImage call.
 * detectFinger always succeeds with true, so the wait loop in getImage exits on its first pass. Of
 * the CaptureConfig fields, only the timeout is read.
 */
package com.mx.garvarel.api.sm92;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.driver.msc.MxUsbDriver;
import com.mx.garvarel.protocol.vc.MxVcProtocol;

class SM92MVcApi implements SM92MApi {

    public static final int VID = 0x0416;
    public static final int PID = 0x5011;

    private MxUsbDriver fingerDriver;
    private final MxVcProtocol fingerProtocol;

    public SM92MVcApi(MxUsbDriver driver, MxVcProtocol fingerProtocol) {
        this.fingerDriver = driver;
        this.fingerProtocol = fingerProtocol;
    }

    public int openDevice() {
        // Unlike the MSC back end, no image size or DPI is queried after opening.
        int code = fingerDriver.open(0);
        if (code >= 0) {
            // 打开成功，直接返回句柄
        } else if (code == MxUsbDriver.ERR_NOT_ATTACHED) {
            code = ERR_USB_NOT_ATTACHED;
        } else if (code == MxUsbDriver.ERR_PERMISSION) {
            code = ERR_USB_PERMISSION;
        } else {
            code = ERR_ERROR;
        }
        return code;
    }

    public int closeDevice() {
        return fingerDriver.close(0);
    }

    public Result<String> getDeviceInfo() {
        return fingerProtocol.getDeviceInfo();
    }

    public Result<String> getDeviceSerialNumber() {
        return fingerProtocol.getDeviceSN();
    }

    public Result<Boolean> detectFinger() {
        return Result.success(true);
    }

    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();

    @Override
    public Result<MxImage> getImage() {
        return getImage(DEFAULT_CONFIG);
    }

    @Override
    public Result<MxImage> getImage(CaptureConfig captureConfig) {
        // Only TIMEOUT_ORIGINAL_IMAGE skips the wait loop. When the deadline passes, this back end
        // returns ERR_ERROR rather than ERR_TIMEOUT.
        if(captureConfig.getTimeout()==CaptureConfig.TIMEOUT_ORIGINAL_IMAGE){
            // 跳过手指检测，直接取图
        }else {
            long totalTime;
            if (captureConfig.getTimeout() == CaptureConfig.TIMEOUT_FOREVER)
                totalTime = Long.MAX_VALUE;
            else
                totalTime = System.currentTimeMillis() + captureConfig.getTimeout();
            while (true){
                Result<Boolean> booleanResult = detectFinger();
                if (!booleanResult.isSuccess())
                    return Result.error(booleanResult.code);
                if (booleanResult.data != null && booleanResult.data)
                    break;

                if (System.currentTimeMillis() > totalTime) {
                    return Result.error(ERR_ERROR);
                }
            }
        }

            // The protocol's image is returned unchanged, with no area, quality, latent, liveness
            // or AES processing and no preview callback.
            Result<MxImage> result = fingerProtocol.getImage();
            if (!result.isSuccess())
                return Result.error(result.code);

        return result;

    }


}
