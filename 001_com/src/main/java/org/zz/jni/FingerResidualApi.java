/*
 * Declares the native residual-finger algorithm entry points. LatentApi loads the native library
 * and calls initAlg before it forwards calls here.
 */
package org.zz.jni;

public class FingerResidualApi {
	public native static String getAlgVersion();
	public native static int initAlg(String licPath);
	public native static int freeAlg();
	
	public native static int  fingerResidualWithLevel(byte[] pImage, int nImgWidth, int nImgHeight, int iSafeLevel, int[] fingerResidual);
	public native static int  fingerResidualWithScore(byte[] pImage, int nImgWidth, int nImgHeight, int[] fingerResidualScore);
}
