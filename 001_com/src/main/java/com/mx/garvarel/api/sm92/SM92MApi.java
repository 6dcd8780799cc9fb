/*
 * Defines the common contract for the sensor back ends. openDevice and closeDevice return an int
 * status that is negative on failure, taken from the ERR_ constants; the queries return a Result
 * carrying either data or such a code.
 */
package com.mx.garvarel.api.sm92;

import androidx.annotation.WorkerThread;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;

public interface SM92MApi {

    int ERR_ERROR = -1;
    int ERR_CLOSE = -2;
    int ERR_CHECK = -5;
    int ERR_TIMEOUT = -7;
    int ERR_USB_NOT_ATTACHED = -11;
    int ERR_USB_PERMISSION = -12;
    int ERR_LATENT_INIT = -13;
    int ERR_LFD_INIT = -14;
    int ERR_LFD_REJECT = -15;
    int ERR_LATENT_REJECT = -16;
    int ERR_AES=-17;
    int ERR_FINGER_LEAVE = -18;
    int ERR_QUALITY_LEVEL = -20;

    /**
     * Annotated for worker threads, so callers should not invoke it from the main thread.
     */
    @WorkerThread
    int openDevice();

    @WorkerThread
    int closeDevice();

    Result<String> getDeviceInfo();

    Result<String> getDeviceSerialNumber();

    Result<Boolean> detectFinger();

    Result<MxImage> getImage();

    Result<MxImage> getImage(CaptureConfig captureConfig);
}
