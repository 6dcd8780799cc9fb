/*
 * JNI bindings of the ID algorithm. The static block loads the native library once, when the class
 * initialises, and throws UnsatisfiedLinkError if it cannot be found. Each method fills
 * caller-supplied arrays and returns the native result code.
 */
package org.zz.jni;

/**
 * ID 算法的 JNI 接口；库在第一次使用本类时加载
 */
public class zzFingerAlgID {
	static {
		System.loadLibrary("zzFingerAlgID");
	}

	public native int mxGetVersion(byte[] version);

	public native int mxGetTz512(byte[] image, byte[] feature);

	public native int mxFingerMatch512(byte[] template, byte[] feature, int level);

	public native int mxFingerUsersMatch512(byte[] templates, int count, byte[] feature, int level);

	public native int mxGetMB512(byte[] feature0, byte[] feature1, byte[] feature2, byte[] template);
}
