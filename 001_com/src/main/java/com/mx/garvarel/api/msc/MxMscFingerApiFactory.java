/*
 * Each time it is constructed, wires a new USB SCSI driver for the fixed vendor and product IDs
 * into MxMscProtocolImpl and a MxMscBigFingerApiImpl. All three layers are exposed as public
 * fields, and the API is also available through getApi.
 */
package com.mx.garvarel.api.msc;

import android.content.Context;

import com.mx.garvarel.driver.msc.MxUsbScsiDriver;
import com.mx.garvarel.protocol.msc.MxMscProtocol;
import com.mx.garvarel.protocol.msc.MxMscProtocolImpl;

public class MxMscFingerApiFactory {

    private static final int VID = 0x0401;
    private static final int PID = 0x542B;

    public final MxUsbScsiDriver fingerDriver;
    public final MxMscProtocol protocol;
    public final MxMscBigFingerApi fingerApi;

    public MxMscFingerApiFactory(Context context) {
        this.fingerDriver = new MxUsbScsiDriver(context, VID, PID);
        this.protocol = new MxMscProtocolImpl(fingerDriver);
        this.fingerApi = new MxMscBigFingerApiImpl(protocol);
    }


    public MxMscBigFingerApi getApi() {
        return fingerApi;
    }
}
