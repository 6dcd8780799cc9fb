/*
 * Hands out one shared MxMscApi, built on the first call by wiring a USB SCSI driver for the fixed
 * vendor and product IDs into the 70H protocol and then into MxMscApiImpl, with the same driver
 * object held by both the API and the protocol.
 */
package com.mx.garvarel.api.base;

import android.content.Context;

import com.mx.garvarel.driver.msc.MxUsbScsiDriver;
import com.mx.garvarel.protocol.msc.MxMscProtocol;
import com.mx.garvarel.protocol.msc.MxMscProtocol70H;

public class MxMscApiFactory {
    public static final int VID = 0x0401;
    public static final int PID = 0x542B;


    private static volatile MxMscApi sensor = null;

    private MxMscApiFactory() { }

    public static MxMscApi getInstance(Context context) {
        if (sensor == null) {
            synchronized (MxMscApiFactory.class) {
                // The second check inside the lock, together with the volatile field, lets only
                // the first thread to enter build the instance; the Context given on later calls
                // is ignored.
                if (sensor == null) {
                    MxUsbScsiDriver fingerDriver = new MxUsbScsiDriver(context, VID, PID);
                    MxMscProtocol fingerProtocol = new MxMscProtocol70H(fingerDriver);
                    sensor = new MxMscApiImpl(fingerDriver, fingerProtocol);
                }
            }
        }
        return sensor;
    }

}
