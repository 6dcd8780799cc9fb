/*
 * Lazily builds a single FPR300Api on the first call from a USB SCSI driver for the fixed vendor
 * and product IDs and the 70H protocol; later calls return that instance and ignore their Context.
 */
package com.mx.garvarel.api.fpr300;

import android.content.Context;

import com.mx.garvarel.driver.msc.MxUsbScsiDriver;
import com.mx.garvarel.protocol.msc.MxMscProtocol;
import com.mx.garvarel.protocol.msc.MxMscProtocol70H;

public class FPR300ApiFactory {

    private static final int VID = 0x0401;
    private static final int PID = 0x542B;


    private static FPR300Api sensor = null;

    public static FPR300Api getInstance(Context context) {
        if (sensor == null) {
            MxUsbScsiDriver fingerDriver = new MxUsbScsiDriver(context, VID, PID);
            MxMscProtocol fingerProtocol = new MxMscProtocol70H(fingerDriver);
            sensor = new FPR300ApiImpl(fingerProtocol, fingerDriver);
        }
        return sensor;
    }


}
