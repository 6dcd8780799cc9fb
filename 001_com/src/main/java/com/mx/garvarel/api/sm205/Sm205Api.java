/*
 * Calls an app makes on an SM205 reader, each answering with a Result; the usual capture order is
 * readFingerImage on the device, then an upload call.
 */
package com.mx.garvarel.api.sm205;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;

public interface Sm205Api {

    Result<Boolean> init();

    Result<Boolean> status();

    Result<Boolean> detectFinger();

    Result<Boolean> readFingerImage();

    /**
     * 152*200 image
     */
    Result<MxImage> uploadFingerImage();

    /**
     * 520-byte feature
     */
    Result<byte[]> uploadFingerFeature();

    Result<Boolean> buzzing();
}
