/*
 * Holds the settings for one fingerprint capture: the timeout, the minimum area score, the latent,
 * liveness and quality levels, the AES mode and key settings, and an optional per-frame preview
 * callback. Each setter assigns one field and returns the same object, so calls can be chained.
 * The nested Builder starts from the same defaults, and build() copies each of its fields onto a
 * fresh instance through those setters. The getImage implementations read the settings only
 * through the getters.
 */
package com.mx.garvarel.api.sm92;

/**
 * AES结果：默认属性:private int AESStatus = AES_NONE;
 */
public class CaptureConfig {
    /**
     * 1)只尝试一次，不管成功与否;
     * 2)没有手指返回{@link SM92MApi#ERR_TIMEOUT}
     */
    public static final int TIMEOUT_TRY_ONCE = 0;
    /**
     * 一直等待至手指放上
     */
    public static final int TIMEOUT_FOREVER = -1;
    /**
     * 跳过面积检测，直接返回采集到的图像
     */
    @Deprecated
    public static final int TIMEOUT_ORIGINAL_IMAGE = -2;

    /**
     * 面积默认值
     */
    public static final  int DEFAULT_AREA_SCORE = 45;
    /**
     * 超时时间默认值
     */
    public static final int DEFAULT_TIMEOUT = 8000;

    /**
     * A value of 0 makes SM92MMscApi skip the liveness check. Any other value is passed to LFDApi
     * as the level.
     */
    private int lfdLevel = 0;
    /**
     * With the latent level at 3 by default, isNormalExposure in SM92MMscApi is false. A default
     * capture therefore polls with exposure mode 0 and then retakes the image once with mode 1.
     */
    private int latentLevel = 3;
    /**
     * A value of 0 skips the NFIQ check. Otherwise an image whose score is above this value is
     * rejected; for example, level 3 with a score of 4 returns ERR_QUALITY_LEVEL.
     */
    private int qualityLevel = 3;
    /**
     * The value is in milliseconds unless it is one of the special values 0, -1 or -2. Any other
     * value is added to the current time to form a deadline, so 8000 gives now + 8000.
     */
    private long timeout = DEFAULT_TIMEOUT;
    /**
     * A frame is accepted when its imageArea score is greater than or equal to this value. A value
     * of 0 skips the area test only when both latent and LFD levels are 0.
     */
    private int areaScore = DEFAULT_AREA_SCORE;

    /**
     * Read only when AESStatus is not AES_NONE. Its mode and padding build the transformation
     * string "AES/mode/padding", and its key and IV are passed to AES128Utils.
     */
    private AESConfig AESConfig;

    /**
     * AES_HOST and AES_DEVICE both encrypt the image on the host. AES_DEVICE also sends the key to
     * the device and sets the device AES status to 1 for the duration of the capture.
     */
    public static final int AES_NONE = 0;
    public static final int AES_HOST = 1;
    public static final int AES_DEVICE = 2;
    private int AESStatus = AES_NONE;//AES开启状态，见 AES_NONE / AES_HOST / AES_DEVICE
    /**
     * The MSC back end calls this for every polled frame, including frames later rejected by the
     * area test. A null value disables preview.
     */
    private FpPreviewCallBack previewCallBack;

    public FpPreviewCallBack getPreviewCallBack() {
        return previewCallBack;
    }

    public CaptureConfig setPreviewCallBack(FpPreviewCallBack previewCallBack) {
        this.previewCallBack = previewCallBack;
        return this;
    }

    public static CaptureConfig newInstance(){
        return new CaptureConfig();
    }
    public CaptureConfig setLfdLevel(int lfdLevel) {
        this.lfdLevel = lfdLevel;
        return this;
    }

    public CaptureConfig setLatentLevel(int latentLevel) {
        this.latentLevel = latentLevel;
        return this;
    }

    public CaptureConfig setQualityLevel(int qualityLevel) {
        this.qualityLevel = qualityLevel;
        return this;
    }

    public CaptureConfig setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public CaptureConfig setAreaScore(int areaScore) {
        this.areaScore = areaScore;
        return this;
    }

    public CaptureConfig setAESConfig(AESConfig aesConfig) {
        this.AESConfig = aesConfig;
        return this;
    }

    public CaptureConfig setAESStatus(int AESStatus) {
        this.AESStatus = AESStatus;
        return this;
    }

    /**
     * @return AES开启状态，默认 {@link #AES_NONE}
     */
    public int getAESStatus() {
        return AESStatus;
    }

    public AESConfig getAESConfig() {
        return AESConfig;
    }

    public int getAreaScore() {
        return areaScore;
    }

    public int getLfdLevel() {
        return lfdLevel;
    }

    public int getQualityLevel() {
        return qualityLevel;
    }

    public int getLatentLevel() {
        return latentLevel;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Mirrors the fields and defaults of CaptureConfig, so an unset Builder builds the same
     * settings as newInstance().
     */
    public static class Builder {
        private int lfdLevel = 0;
        private int latentLevel = 3;
        private int qualityLevel = 3;
        private long timeout = DEFAULT_TIMEOUT;
        private int areaScore = DEFAULT_AREA_SCORE;

        private AESConfig AESConfig;
        private int AESStatus = AES_NONE;
        private FpPreviewCallBack previewCallBack;

        public Builder setLfdLevel(int lfdLevel) {
            this.lfdLevel = lfdLevel;
            return this;
        }

        public Builder setLatentLevel(int latentLevel) {
            this.latentLevel = latentLevel;
            return this;
        }

        public Builder setQualityLevel(int qualityLevel) {
            this.qualityLevel = qualityLevel;
            return this;
        }

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setAreaScore(int areaScore) {
            this.areaScore = areaScore;
            return this;
        }

        public Builder setAESConfig(AESConfig AESConfig) {
            this.AESConfig = AESConfig;
            return this;
        }

        public Builder setAESStatus(int AESStatus) {
            this.AESStatus = AESStatus;
            return this;
        }

        public Builder setPreviewCallBack(FpPreviewCallBack previewCallBack) {
            this.previewCallBack = previewCallBack;
            return this;
        }

        /**
         * Assigns the AESConfig and callback references rather than copying them. Reusing the
         * Builder therefore yields separate configs that share those objects.
         */
        public CaptureConfig build() {
            return new CaptureConfig()
                    .setAESStatus(this.AESStatus)
                    .setAESConfig(this.AESConfig)
                    .setLfdLevel(this.lfdLevel)
                    .setQualityLevel(this.qualityLevel)
                    .setLatentLevel(this.latentLevel)
                    .setAreaScore(this.areaScore)
                    .setPreviewCallBack(this.previewCallBack)
                    .setTimeout(this.timeout);
        }
    }

}
