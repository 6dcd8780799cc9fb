/*
 * Declares static native bindings to fingerprint-api-lib, which is loaded once when the class is
 * first initialized; callers allocate the output arrays and native code fills them in place.
 */
package com.lanmelix;

public class fingerprintAPI  {
    static{
        System.loadLibrary("fingerprint-api-lib");
    }
    public static native String mxGetVersion();
    public static native int mxGetTz520(byte[] image,byte[] feature);
    public static native int mxGetMB520(byte[] feature1,byte[] feature2,byte[] feature3,byte[] MBfeature);
    public static native int mxFingerMatch520(byte[] feature1,byte[] feature2,int iLev);
    public static native void mx256TzTo520Tz(byte[]tz_256, byte[] tz_520);
    public static native void DpiChg500T363_256X288T152X200(byte[]dpi_500,byte[] dpi_363);
}
