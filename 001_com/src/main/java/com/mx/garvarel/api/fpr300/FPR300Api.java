/*
 * Contract for the FPR300 sensor: device open and close, state and identity queries, finger
 * detection and timed image capture, with negative error codes that the implementation returns in
 * place of lower-layer codes.
 */
package com.mx.garvarel.api.fpr300;

import androidx.annotation.WorkerThread;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;

public interface FPR300Api {
    int ERR_OPEN = -1;
    int ERR_CLOSE = -2;
    int ERR_IO = -3;

    int ERR_BUSY = -4;
    int ERR_CHECK = -5;
    int ERR_CANCEL = -6;
    int ERR_TIMEOUT = -7;
    int ERR_NO_ANSWER = -8;
    int ERR_FAIL = -9;

    int ERR_USB_NOT_ATTACHED = -11;
    int ERR_USB_PERMISSION = -12;


    int ERR_UNKNOWN = -98;
    int ERR_EXCEPTION = -99;


    @WorkerThread
    int openDevice();

    @WorkerThread
    int closeDevice();

    boolean isDeviceOpened();

    Result<String> getDeviceInfo();

    Result<String> getDeviceSerialNumber();

    Result<Boolean> detectFinger();

    Result<MxImage> getImage(long timeout);


}
