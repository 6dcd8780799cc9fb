/*
 * Declares the command set of a fingerprint device. It covers lamp and exposure control, reset and
 * status, device info and serial number, finger detection, image capture and upload, features and
 * templates (extract, merge, match, store, search, delete) and RSA/AES key handling. Most
 * operations return a Result carrying either data or a code, and the CODE_* constants define the
 * codes.
 */
package com.mx.garvarel.protocol.msc;

import androidx.annotation.IntRange;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.protocol.MxFingerProtocol;

public interface MxMscProtocol extends MxFingerProtocol {


    /**
     * CODE_ERROR is the only negative code. The 70H implementation returns it for short transfers
     * or an unknown model, and returns CODE_FAIL for an unrecognised detect reply.
     */
    int CODE_SUCCESS = 0;
    int CODE_FAIL = 1;
    int CODE_NO_FINGER = 2;
    int CODE_ERROR = -1;

    /**
     * Gives a fixed protocol-name string in place of the parent's description.
     */
    @Override
    default String description() {
        return "USB 大容量采集仪 通讯协议(V1.06) 20201229";
    }

    Result<Boolean> lamp(int light, int level);

    Result<Boolean> autoExposure(int status);

    Result<Boolean> reset();

    Result<Boolean> status();

    Result<String> getDeviceInfo();

    Result<String> getDeviceSerialNumber();

    Result<Boolean> checkDeviceInfo(String deviceInfo);

    Result<Boolean> setDeviceSerialNumber(String serialNumber);

    Result<Boolean> detectFinger();

    Result<Boolean> readFingerImage();

    Result<MxImage> uploadFingerImage();

    Result<MxImage> uploadFingerImageBig();

    Result<Boolean> readFingerFeature(int buffId);

    Result<byte[]> uploadFingerFeature(int buffId);

    Result<Boolean> mergeFingerTemplate();

    Result<byte[]> uploadFingerTemplate();

    /**
     * The IntRange bounds (buffer 0–1, fid 0–127) are lint hints only and are not enforced at
     * runtime.
     */
    Result<Boolean> readFingerFeatureBig(@IntRange(from = 0, to = 1) int bufId, @IntRange(from = 0, to = 127) int fid);

    Result<byte[]> uploadFingerFeatureBig(@IntRange(from = 0, to = 1) int bufId, @IntRange(from = 0, to = 127) int fid);

    Result<Boolean> match(@IntRange(from = 0, to = 1) int bufId1, @IntRange(from = 0, to = 127) int fid1, @IntRange(from = 0, to = 1) int bufId2, @IntRange(from = 0, to = 127) int fid2);

    Result<Boolean> matchBig();

    Result<Boolean> downloadTemplate(@IntRange(from = 0, to = 1) int bufId, @IntRange(from = 0, to = 127) int fid, byte[] template);

    /**
     * Only bufId is bounded here, while id and topN carry no range.
     */
    Result<Integer> searchTemplate(@IntRange(from = 0, to = 1) int bufId, int id, int topN);

    Result<int[]> getTemplateInfo();

    Result<Boolean> deleteTemplate(@IntRange(from = 0, to = 127) int fid);

    Result<Boolean> clearTemplate();

    Result<MxImage> captureFingerMid();

    Result<int[]> getImageSize();

    Result<int[]> getImageDPI();

    Result<byte[]> uploadRSA_PUB();

    Result<Boolean> downloadAESKey(byte[] key);

    Result<Boolean> setAESKey(byte[] key);

    /**
     * Unlike the other operations this returns nothing, so a caller cannot tell whether it took
     * effect.
     */
    void setAESStatus(int status);
}
