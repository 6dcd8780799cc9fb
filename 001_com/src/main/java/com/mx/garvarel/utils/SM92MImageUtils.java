/*
 * Exposes three native image routines from the mx_drivers library, which is loaded once when the
 * class is first initialised.
 */
package com.mx.garvarel.utils;

public class SM92MImageUtils {

    static {
        // If the library cannot be loaded, initialising the class fails with UnsatisfiedLinkError.
        System.loadLibrary("mx_drivers");
    }

    //版本号
    static public native String version();

    //图像转换
    static public native int convertImage(byte[] cut, int cut_w, int cut_h, int wPixelSize, int wLineCount,
                                          int src_w, int src_h,
                                          int mode);

    //计算图像中的指纹面积
    static public native int imageArea(byte[] image, int width, int height);

}
