/*
 * Basic calls on a mass-storage reader; a capture is first taken on the device with
 * readFingerImage and then fetched with uploadFingerImage152, as BigFingerApiTest does.
 */
package com.mx.garvarel.api.msc;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;

public interface MxMscFingerApi {

    Result<Boolean> lamp(int no, int control);

    Result<Boolean> reset();

    Result<Boolean> status();

    Result<String> getDeviceInfo();

    Result<String> getDeviceSerialNumber();

    Result<Boolean> detectFinger();

    Result<Boolean> readFingerImage();

    /**
     * 152*200 image
     */
    Result<MxImage> uploadFingerImage152();
}
