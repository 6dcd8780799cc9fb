/*
 * Implements MxMscApi by passing open and close to the USB SCSI driver and the query calls to the
 * protocol, both supplied by the factory. Image capture takes two protocol steps: reading the
 * image on the sensor, then uploading it. The timed variant first polls finger detection until a
 * finger is seen or the deadline passes.
 */
package com.mx.garvarel.api.base;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.driver.msc.MxUsbScsiDriver;
import com.mx.garvarel.protocol.msc.MxMscProtocol;

public class MxMscApiImpl implements MxMscApi {

    private MxUsbScsiDriver fingerDriver;
    private final MxMscProtocol fingerProtocol;


    public MxMscApiImpl(MxUsbScsiDriver fingerDriver, MxMscProtocol fingerProtocol) {
        this.fingerDriver = fingerDriver;
        this.fingerProtocol = fingerProtocol;
    }

    @Override
    public int openDevice() {
        return fingerDriver.open(0);
    }

    @Override
    public int closeDevice() {
        return fingerDriver.close(0);
    }

    @Override
    public Result<String> getDeviceInfo() {
        return fingerProtocol.getDeviceInfo();
    }

    @Override
    public Result<String> getDeviceSerialNumber() {
        return fingerProtocol.getDeviceSerialNumber();
    }

    @Override
    public Result<Boolean> detectFinger() {
        return fingerProtocol.detectFinger();
    }

    @Override
    public Result<MxImage> getImage() {
        // The image is read first, and the upload runs only on success; a failed read returns its
        // own code without an upload.
        Result<Boolean> readResult = fingerProtocol.readFingerImage();
        if (!readResult.isSuccess()) {
            return Result.error(readResult.code);
        }
        return fingerProtocol.uploadFingerImageBig();
    }


    @Override
    public Result<MxImage> getImage(int timeout) {
        // -1 waits forever, -2 skips finger detection
        if (timeout != -2) {
            long deadlineTime;
            if (timeout == -1) {
                deadlineTime = Long.MAX_VALUE;
            } else {
                // Example: timeout 3000 at time 1000 gives deadline 4000, so polling ends with a
                // finger, a detection error, or error -1 at the first empty check after 4000.
                // Timeout 0 or another negative value ends at the first empty check once the clock
                // has passed the deadline's millisecond.
                deadlineTime = System.currentTimeMillis() + timeout;
            }

            do {
                Result<Boolean> detectResult = detectFinger();
                if (!detectResult.isSuccess()) {
                    return Result.error(detectResult.code);
                }
                // A successful detection whose data is null counts as no finger and keeps polling.
                if (detectResult.data != null && detectResult.data) {
                    break;
                }
                if (System.currentTimeMillis() > deadlineTime) {
                    return Result.error(-1);
                }
            } while (true);
        }

        Result<MxImage> mxImageResult = getImage();
        if (!mxImageResult.isSuccess()) {
            return Result.error(mxImageResult.code);
        }
        return mxImageResult;
    }


}
