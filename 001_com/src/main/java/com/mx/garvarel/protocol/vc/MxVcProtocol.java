/*
 * Declares the device info, serial number and image queries, each answering with a Result, and
 * supplies a fixed description string by default.
 */
package com.mx.garvarel.protocol.vc;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.protocol.MxFingerProtocol;

public interface MxVcProtocol extends MxFingerProtocol {

    @Override
    default String description() {
        return "Miaxis VirtualCom Protocol , Only support L0!";
    }

    Result<String> getDeviceInfo();

    Result<String> getDeviceSN();

    Result<MxImage> getImage();

}
