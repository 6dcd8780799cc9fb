/*
 * Commands of the SM205 reader. Slow work takes two steps: init or readImage starts it, and
 * getResult reports how it ended. uploadImage or uploadFeature then fetch the captured data.
 */
package com.mx.garvarel.protocol.msc;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.protocol.MxFingerProtocol;

public interface Sm205Protocol extends MxFingerProtocol {

    @Override
    default String description() {
        return "SM205 USB 大容量采集仪 通讯协议";
    }

    /**
     * Starts the reader's initialisation; {@link #getResult()} reports how it ended.
     */
    Result<Boolean> init();

    /**
     * Success when the work that init or readImage started succeeded.
     */
    Result<Boolean> getResult();

    Result<Boolean> status();

    Result<Boolean> detectFinger();

    /**
     * Starts a capture; {@link #getResult()} reports how it ended.
     */
    Result<Boolean> readImage();

    /**
     * 256*288 image
     */
    Result<MxImage> uploadImage();

    /**
     * 256-byte feature of the captured image
     */
    Result<byte[]> uploadFeature();

    /**
     * Sends data with the control command and returns the reply bytes.
     */
    Result<byte[]> control(byte[] data);
}
