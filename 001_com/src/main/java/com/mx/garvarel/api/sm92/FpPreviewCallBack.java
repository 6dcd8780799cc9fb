/*
 * Receives each polled frame together with the API and config that produced it; when AES is on,
 * the frame is encrypted, or null if encryption threw.
 */
package com.mx.garvarel.api.sm92;

import com.mx.garvarel.common.MxImage;

public interface FpPreviewCallBack {
    void onFrame(SM92MApi api, CaptureConfig cfg, MxImage frame);
}
