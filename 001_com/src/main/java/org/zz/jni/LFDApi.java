/*
 * Wraps the live-finger detection natives behind a lazy library load. init loads the library once,
 * remembers whether it was found, and then runs initAlg. isInited reports whether both steps
 * succeeded. The detection methods pass their arguments and native return codes through unchanged.
 */
package org.zz.jni;

public class LFDApi {
    public static final int ERROR_NOT_LOAD = -1;
    public static final int ERROR_NO_LIB = -2;

    /**
     * Starts at ERROR_NOT_LOAD and becomes 0 once the library loads. If the library is missing it
     * becomes ERROR_NO_LIB, and from then on init returns at once without retrying.
     */
    private static int soState = -1;
    private static int initState = -1;

    public static int init() {
        if (soState == ERROR_NO_LIB) {
            return ERROR_NO_LIB;
        }
        if (soState == ERROR_NOT_LOAD) {
            try {
                System.loadLibrary("sm92ms_LFD_Residual");
                soState = 0;
            } catch (UnsatisfiedLinkError e) {
                soState = ERROR_NO_LIB;
                return ERROR_NO_LIB;
            }
        }
        // Runs on every init call after a successful load, so calling init again reinitialises the
        // algorithm with an empty license path.
        initState = LiveFingerDetecion.initAlg("");
        return initState;
    }

    public static int free() {
        return LiveFingerDetecion.freeAlg();
    }

    public static boolean isInited() {
        return soState == 0 && initState == 0;
    }

    /**
     * Forwards to the quality-aware native variant, passing imgQualitySense through.
     */
    public static int fingerLiveWithLevel(byte[] pImage, int nImgWidth, int nImgHeight, int iSafeLevel,
            int imgQualitySense, int[] fingerResidual) {
        return LiveFingerDetecion.fingerLiveWithLevelQuality(pImage, nImgWidth, nImgHeight, iSafeLevel,
                imgQualitySense, fingerResidual);
    }

    public static int fingerLiveWithScore(byte[] pImage, int nImgWidth, int nImgHeight, int[] fingerResidualScore) {
        return LiveFingerDetecion.fingerLiveWithScore(pImage, nImgWidth, nImgHeight, fingerResidualScore);
    }
}
