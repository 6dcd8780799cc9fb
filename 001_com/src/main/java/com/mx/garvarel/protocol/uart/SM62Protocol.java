/*
 * Declares the operations of a device reached through a command protocol, which answer with a
 * Result. It also holds the negative error codes that implementations return for a closed port, a
 * busy link, a failed write, a bad checksum, a cancel, a timeout, no answer or an exception.
 */
package com.mx.garvarel.protocol.uart;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.protocol.MxFingerProtocol;

public interface SM62Protocol extends MxFingerProtocol {

    int ERR_OPEN = -1;
    int ERR_CLOSE = -2;
    int ERR_IO = -3;
    int ERR_BUSY = -4;
    int ERR_CHECK = -5;
    int ERR_CANCEL = -6;
    int ERR_TIMEOUT = -7;
    int ERR_NO_ANSWER = -8;
    int ERR_EXCEPTION = -99;

    Result<String> getDeviceInfo();

    @Override
    default String description() {
        return "";
    }

    Result<MxImage> getImageOriginal(long timeout);

    Result<Boolean> detectFinger();

    Result<Boolean> readImage();

    Result<Boolean> readFeature();

    Result<byte[]> uploadFeature();

    Result<Boolean> cancelOperation();


}
