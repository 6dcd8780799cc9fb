/*
 * Sensor operations for callers: open and close the device on a worker thread, read device info
 * and serial number, detect a finger and capture an image.
 */
package com.mx.garvarel.api.base;

import androidx.annotation.WorkerThread;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;

public interface MxMscApi {

    @WorkerThread
    int openDevice();

    @WorkerThread
    int closeDevice();

    Result<String> getDeviceInfo();

    Result<String> getDeviceSerialNumber();


    Result<Boolean> detectFinger();

    Result<MxImage> getImage();

    Result<MxImage> getImage(int timeout);


}
