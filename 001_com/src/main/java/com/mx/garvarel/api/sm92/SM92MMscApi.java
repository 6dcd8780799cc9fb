/*
 * Drives the SCSI-attached sensor. openDevice opens the driver and caches the device's image-size
 * and DPI arrays, which captureFinalImage uses to convert every raw frame to the final size.
 * getImage turns the lamp and exposure on, then polls frames until one covers enough area. It then
 * runs the optional NFIQ, latent and liveness checks, retakes the image with exposure mode 1 when
 * latent or liveness was enabled, and optionally AES-encrypts the result. Its finally block turns
 * the lamp and device AES off on every return path and logs stage timings.
 */
package com.mx.garvarel.api.sm92;

import com.miaxis.fingerprint.ISOANSI;
import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.driver.msc.MxUsbDriver;
import com.mx.garvarel.driver.msc.MxUsbScsiDriver;
import com.mx.garvarel.protocol.msc.MxMscProtocol;
import com.mx.garvarel.utils.AES128Utils;
import com.mx.garvarel.utils.LogUtils;
import com.mx.garvarel.utils.SM92MImageUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.zz.jni.LFDApi;
import org.zz.jni.LatentApi;

class SM92MMscApi implements SM92MApi {

    public static final int VID = 0x0401;
    public static final int PID = 0x542B;

    private final MxUsbScsiDriver fingerDriver;
    private final MxMscProtocol fingerProtocol;
    /**
     * Both arrays are zero-filled until openDevice succeeds. captureFinalImage passes all five dpi
     * values to convertImage and takes the final width and height from imageSizes[6] and
     * imageSizes[7].
     */
    private int[] dpi = new int[5];
    private int[] imageSizes = new int[8];

    public SM92MMscApi(MxUsbScsiDriver driver, MxMscProtocol fingerProtocol) {
        this.fingerDriver = driver;
        this.fingerProtocol = fingerProtocol;
    }

    public int openDevice() {
        // A non-negative driver code counts as success and is returned unchanged after the two
        // queries.
        int code = fingerDriver.open(0);
        if (code >= 0) {
            Result<int[]> imageSize = fingerProtocol.getImageSize();
            // On a query failure, the driver is left open and the protocol's code is returned as
            // is.
            if (!imageSize.isSuccess()) {
                return imageSize.code;
            }
            Result<int[]> imageDPI = fingerProtocol.getImageDPI();
            if (!imageDPI.isSuccess()) {
                return imageDPI.code;
            }
            // Both fields are replaced only after both queries succeed, so a failure keeps the
            // previous values.
            imageSizes = imageSize.data;
            dpi = imageDPI.data;
        } else if (code == MxUsbDriver.ERR_NOT_ATTACHED) {
            code = ERR_USB_NOT_ATTACHED;
        } else if (code == MxUsbDriver.ERR_PERMISSION) {
            code = ERR_USB_PERMISSION;
        } else {
            code = ERR_ERROR;
        }
        return code;
    }

    public int closeDevice() {
        return fingerDriver.close(0);
    }

    public Result<String> getDeviceInfo() {
        return fingerProtocol.getDeviceInfo();
    }

    public Result<String> getDeviceSerialNumber() {
        return fingerProtocol.getDeviceSerialNumber();
    }

    public Result<Boolean> detectFinger() {
        return fingerProtocol.detectFinger();
    }

    /**
     * This shared static instance is used by getImage(). It gives area 45, a timeout of 8000, and
     * latent and quality levels of 3, so every plain getImage() call runs the latent check and
     * performs the retake.
     */
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();

    private static final String TAG = "SM92MMscApi";

    @Override
    public Result<MxImage> getImage() {
        return getImage(DEFAULT_CONFIG);
    }

    @Override
    public Result<MxImage> getImage(CaptureConfig captureConfig) {
        // The key string is converted to bytes with the platform default charset. If sending it
        // fails, the method returns before the try block, so the lamp and device AES status are
        // never changed.
        if (captureConfig.getAESStatus() == CaptureConfig.AES_DEVICE) {
            Result<Boolean> setAESKeyResult = fingerProtocol.setAESKey(captureConfig.getAESConfig().getKey().getBytes());
            if (!setAESKeyResult.isSuccess())
                return Result.error(setAESKeyResult.code);
        }


        // Worked cases: TIMEOUT_FOREVER gives Long.MAX_VALUE, which the loop never passes.
        // TRY_ONCE gives 0, so the first frame that fails the area test returns ERR_TIMEOUT. 8000
        // gives now + 8000. TIMEOUT_ORIGINAL_IMAGE (-2) falls into the last branch as now - 2,
        // which also allows only one attempt unless the area bypass applies.
        long totalTime;
        if (captureConfig.getTimeout() == CaptureConfig.TIMEOUT_FOREVER)
            totalTime = Long.MAX_VALUE;
        else if (captureConfig.getTimeout() == CaptureConfig.TIMEOUT_TRY_ONCE)
            totalTime = 0L;
        else
            totalTime = System.currentTimeMillis() + captureConfig.getTimeout();

        long start = System.currentTimeMillis();

        // Each timestamp stays 0 when an earlier return skips its stage, so the logged differences
        // for unreached stages are not durations.
        long captureA=0, calcRe=0, calcQu=0, calcLFD=0, end=0;

        try {
            fingerProtocol.setAESStatus(captureConfig.getAESStatus() == CaptureConfig.AES_DEVICE ? 1:0);
            fingerProtocol.lamp(0, 1);
            // The flag is true only when both latent and LFD levels are 0. In that case polling
            // already uses exposure mode 1. Otherwise polling uses mode 0, and a second image with
            // mode 1 is taken after the checks.
            boolean isNormalExposure = captureConfig.getLatentLevel() == 0 && captureConfig.getLfdLevel() == 0;
            {
                Result<Boolean> result = fingerProtocol.autoExposure(isNormalExposure ? 1 : 0);
                if (!result.isSuccess())
                    return Result.error(result.code);
            }
            MxImage finger;
            while (true) {
                Result<MxImage> mxImageResult = captureFinalImage();
                if (!mxImageResult.isSuccess())
                    return Result.error(mxImageResult.code);

                assert mxImageResult.data != null;

                // In either AES mode, the preview frame is encrypted with the same key and
                // settings as the final image. If encryption throws, target stays null and the
                // callback receives null, while capture continues.
                if(captureConfig.getPreviewCallBack()!=null){
                    MxImage target = null;
                    if (captureConfig.getAESStatus()!=CaptureConfig.AES_NONE){
                        AESConfig config = captureConfig.getAESConfig();
                        String transformation = String.format("AES/%s/%s",config.getMode(),config.getPadding());
                        try {
                            byte[] bytes = AES128Utils.encrypt(transformation, config.getKey(), config.getIv(), mxImageResult.data.data);
                            target = new MxImage(bytes,mxImageResult.data.width,mxImageResult.data.height);
                        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
                            e.printStackTrace();
                        }
                    }else {
                        target = mxImageResult.data;
                    }
                    captureConfig.getPreviewCallBack().onFrame(this,captureConfig,target);
                }

                // This bypass keeps the frame without computing an area, so finger.tag is not set
                // in this case.
                if (isNormalExposure && (captureConfig.getTimeout() == CaptureConfig.TIMEOUT_ORIGINAL_IMAGE || captureConfig.getAreaScore() == 0)) {
                    finger = mxImageResult.data;
                    break;
                }
                // The area is computed on the converted final-size image. For example, with a
                // threshold of 45, a score of 50 is accepted and stored in tag, while 40 leads to
                // the deadline check. Polls follow each other with no delay.
                int areaScore = SM92MImageUtils.imageArea(mxImageResult.data.data, imageSizes[6], imageSizes[7]);
                if (areaScore >= captureConfig.getAreaScore()) {
                    finger = mxImageResult.data;
                    finger.tag = areaScore;
                    break;
                }
                if (System.currentTimeMillis() > totalTime) {
                    return Result.error(ERR_TIMEOUT);
                }
            }

            if (captureConfig.getQualityLevel() != 0)
            {
                int iQualityScore = ISOANSI.zzFP_GetQualityNFIQScore(finger.data, finger.width, finger.height);
                if (iQualityScore > captureConfig.getQualityLevel()) {
                    return Result.error(ERR_QUALITY_LEVEL);
                }
            }

            captureA = System.currentTimeMillis();

            if (captureConfig.getLatentLevel() != 0) {
                // LatentApi is initialised lazily on first use. A non-zero return from the check
                // itself is also reported as ERR_LATENT_INIT, while a non-zero result[0] means
                // rejection.
                if (!LatentApi.isInited()) {
                    int initCode = LatentApi.init();
                    if (initCode != 0)
                        return Result.error(ERR_LATENT_INIT);
                }
                int[] result = new int[1];
                int ret = LatentApi.fingerResidualWithLevel(finger.data, finger.width, finger.height, captureConfig.getLatentLevel(), result);
                if (ret != 0) {
                    return Result.error(ERR_LATENT_INIT);
                }
                if (result[0] != 0) {
                    return Result.error(ERR_LATENT_REJECT);
                }
            }

            calcRe = System.currentTimeMillis();

            if (captureConfig.getLfdLevel() != 0) {
                // LFDApi follows the same pattern: lazy init, and a non-zero return reported as
                // ERR_LFD_INIT. Only a non-zero result[0] yields ERR_LFD_REJECT.
                if (!LFDApi.isInited()) {
                    int initCode = LFDApi.init();
                    if (initCode != 0)
                        return Result.error(ERR_LFD_INIT);
                }
                int[] result = new int[1];
                int ret = LFDApi.fingerLiveWithLevel(finger.data, finger.width, finger.height, captureConfig.getLfdLevel(), 3, result);
                if (ret != 0) {
                    return Result.error(ERR_LFD_INIT);
                }
                if (result[0] != 0) {
                    return Result.error(ERR_LFD_REJECT);
                }
            }

            calcLFD = System.currentTimeMillis();

            // The retake is a single frame with no retry. If its area falls below the threshold,
            // the call returns ERR_FINGER_LEAVE. This frame is not passed through the quality,
            // latent or liveness checks again, and it is not sent to the preview callback.
            if (!isNormalExposure) {
                Result<Boolean> autoExposure = fingerProtocol.autoExposure(1);
                if (!autoExposure.isSuccess())
                    return Result.error(autoExposure.code);

                Result<MxImage> mxImageResult = captureFinalImage();
                if (!mxImageResult.isSuccess())
                    return Result.error(mxImageResult.code);


                assert mxImageResult.data != null;
                int areaScore = SM92MImageUtils.imageArea(mxImageResult.data.data, imageSizes[6], imageSizes[7]);
                if (areaScore < captureConfig.getAreaScore())
                    return Result.error(ERR_FINGER_LEAVE);
                finger = mxImageResult.data;
                finger.tag = areaScore;
            }

            // A failure here returns ERR_AES, unlike the preview path, which only logs. The new
            // image keeps the area score in tag.
            if(captureConfig.getAESStatus()!=CaptureConfig.AES_NONE){
                try {
                    AESConfig config = captureConfig.getAESConfig();
                    String transformation = String.format("AES/%s/%s",config.getMode(),config.getPadding());
                    byte[] bytes = AES128Utils.encrypt(transformation, config.getKey(), config.getIv(), finger.data);
                    finger = new MxImage(bytes, finger.width,finger.height,finger.tag);
                } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                    return Result.error(ERR_AES);
                }
            }
            end = System.currentTimeMillis();

            return Result.success(finger);
        } finally {
            // Runs on every return inside the try block, so the lamp is switched off and device
            // AES status reset even after errors.
            LogUtils.v(TAG,"capture image all [%d], captureA[%d],calcResidua[%d],lfd[%d],captureFinal[%d]",end - start,captureA - start,calcRe - captureA,calcLFD - calcRe,end - calcLFD);
            fingerProtocol.lamp(0, 0);
            fingerProtocol.setAESStatus(0);
        }
    }

    /**
     * Fetches one frame and converts it to the size cached at open. The raw bytes are zero-padded
     * to twice their length, and convertImage works in that buffer in place. The first
     * imageSizes[6] * imageSizes[7] bytes are then taken as the final image, and a non-zero
     * conversion result maps to ERR_CHECK.
     */
    private Result<MxImage> captureFinalImage() {


        Result<MxImage> result = fingerProtocol.captureFingerMid();
        if (!result.isSuccess()) {
            return Result.error(result.code);
        }

        assert result.data != null;
        byte[] tempImage = Arrays.copyOf(result.data.data, result.data.data.length * 2);
        int convertImage = SM92MImageUtils.convertImage(tempImage, result.data.width, result.data.height, dpi[0], dpi[1], dpi[2], dpi[3], dpi[4]);
        if (convertImage != 0)
            return Result.error(ERR_CHECK);
        return Result.success(new MxImage(Arrays.copyOf(tempImage, imageSizes[6] * imageSizes[7]), imageSizes[6], imageSizes[7]));
    }


}
