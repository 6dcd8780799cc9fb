/*
 * Implements FPR300Api over the 70H protocol and a USB SCSI driver, translating lower-layer result
 * codes into the negative ERR_ constants of FPR300Api. Queries pass their protocol result through
 * trsErrCode. getImage repeatedly captures a raw image and scores its covered area until the score
 * is high enough or the deadline passes.
 */
package com.mx.garvarel.api.fpr300;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.driver.msc.MxUsbDriver;
import com.mx.garvarel.driver.msc.MxUsbScsiDriver;
import com.mx.garvarel.protocol.msc.MxMscProtocol;
import com.mx.garvarel.protocol.msc.MxMscProtocol70H;
import com.mx.garvarel.utils.MxImageTransformUtils;

public class FPR300ApiImpl implements FPR300Api  {

    private final MxUsbScsiDriver fingerDriver;
    private final MxMscProtocol70H protocol;

    public FPR300ApiImpl(MxMscProtocol protocol, MxUsbScsiDriver fingerDriver) {
        // Because of the cast, only a MxMscProtocol70H may be passed; any other MxMscProtocol
        // implementation throws ClassCastException here.
        this.protocol = (MxMscProtocol70H) protocol;
        this.fingerDriver = fingerDriver;
    }


    @Override
    public int openDevice() {
        int ret = fingerDriver.open(0);
        // Positive driver results are returned unchanged; zero and negative ones go through the
        // switch below, where unlisted codes become ERR_UNKNOWN.
        if (ret > 0) {
            return ret;
        }
        // map driver error codes to API error codes
        switch (ret) {
            case MxUsbDriver.ERR_NOT_ATTACHED:
                return ERR_USB_NOT_ATTACHED;
            case MxUsbDriver.ERR_PERMISSION:
                return ERR_USB_PERMISSION;
            default:
                return ERR_UNKNOWN;

        }
    }

    @Override
    public int closeDevice() {
        // Close codes come straight from the driver, without the mapping that openDevice applies.
        return fingerDriver.close(0);
    }

    @Override
    public boolean isDeviceOpened() {
        return fingerDriver.isOpen();
    }

    @Override
    public Result<String> getDeviceInfo() {
        return trsErrCode(protocol.getDeviceVersion());
    }

    @Override
    public Result<String> getDeviceSerialNumber() {
        return trsErrCode(protocol.getDeviceSerialNumber());
    }

    @Override
    public Result<Boolean> detectFinger() {
        return trsErrCode(protocol.getFingerDetect());
    }


    @Override
    public Result<MxImage> getImage(long timeout) {
        long deadlineTime = 0;
        if (timeout == -1) {
            deadlineTime = Long.MAX_VALUE;
        } else if (timeout == 0) {
            deadlineTime = 0;
        } else {
            // Example: timeout 0 sets deadline 0, so the first image scoring under 30 ends with
            // ERR_TIMEOUT; timeout 5000 keeps capturing for about five seconds.
            deadlineTime = System.currentTimeMillis() + timeout;
        }
        do {
            Result<MxImage> imgResult = protocol.getFingerImageOriginal(400, 500);
            if (!imgResult.isSuccess()) {
                return Result.error(imgResult.code);
            }
            // With -2 the first successful image is returned unscored, so its tag is left unset.
            if (timeout == -2) {
                return imgResult;
            }

            assert imgResult.data != null;

            int s = calcAreaScore(imgResult.data);
            // An image whose area score reaches 30 is accepted and carries the score in tag; lower
            // scores start another capture.
            if (s >= 30) {
                imgResult.data.tag = s;
                return imgResult;
            }

            if (System.currentTimeMillis() > deadlineTime) {
                return Result.error(ERR_TIMEOUT);
            }
        } while (true);
    }

    public int calcAreaScore(MxImage srcImg) {
        return MxImageTransformUtils.imageArea(srcImg.data, srcImg.width, srcImg.height, 2);
    }


    /**
     * Success passes through unchanged; CODE_FAIL becomes ERR_FAIL (-9) and every other failure
     * becomes ERR_IO (-3), so the original code is not kept.
     */
    private static <T> Result<T> trsErrCode(Result<T> oldResult) {
        if (oldResult.isSuccess()) {
            return oldResult;
        } else if (oldResult.code == MxMscProtocol.CODE_FAIL) {
            return Result.error(FPR300Api.ERR_FAIL);
        }

        return Result.error(FPR300Api.ERR_IO);
    }


}
