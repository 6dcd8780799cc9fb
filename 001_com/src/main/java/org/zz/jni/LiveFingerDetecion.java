/*
 * Declares the native live-finger detection entry points, which are reached through LFDApi after
 * it loads the library and calls initAlg.
 */
package org.zz.jni;

public class LiveFingerDetecion {
    public native static String getAlgVersion();

    public native static int initAlg(String licPath);

    public native static int freeAlg();

    public native static int fingerLiveWithLevel(byte[] pImage, int nImgWidth, int nImgHeight, int iSafeLevel,
            int[] fingerResidual);

    /**
     * Adds an image-quality sensitivity argument to fingerLiveWithLevel. LFDApi calls this
     * variant, not the plain one.
     */
    public native static int fingerLiveWithLevelQuality(byte[] pImage, int nImgWidth, int nImgHeight, int iSafeLevel,
            int imgQualitySense, int[] fingerResidual);

    public native static int fingerLiveWithScore(byte[] pImage, int nImgWidth, int nImgHeight, int[] fingerResidualScore);

}
