/*
 * Uses the same load-then-initialise pattern as LFDApi, but over the FingerResidualApi natives.
 * Both classes load the same library name but keep separate state, so each needs its own init call
 * before its isInited can return true.
 */
package org.zz.jni;

public class LatentApi {
    public static final int ERROR_NOT_LOAD = -1;
    public static final int ERROR_NO_LIB = -2;
    /**
     * The initial -1 equals ERROR_NOT_LOAD, so the first init tries the load. A missing library
     * sets this to ERROR_NO_LIB for good.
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
        initState = FingerResidualApi.initAlg("");
        return initState;
    }
    public static int free() {
        return FingerResidualApi.freeAlg();
    }
    /**
     * True only when the library loaded and the last initAlg call returned 0.
     */
    public static boolean isInited() {
        return soState == 0 && initState == 0;
    }

    public static int fingerResidualWithLevel(byte[] pImage, int nImgWidth, int nImgHeight, int iSafeLevel, int[] fingerResidual) {
        return FingerResidualApi.fingerResidualWithLevel(pImage,nImgWidth,nImgHeight,iSafeLevel,fingerResidual);
    }

    public static int fingerResidualWithScore(byte[] pImage, int nImgWidth, int nImgHeight, int[] fingerResidualScore) {
        return FingerResidualApi.fingerResidualWithScore(pImage,nImgWidth,nImgHeight,fingerResidualScore);
    }
}
