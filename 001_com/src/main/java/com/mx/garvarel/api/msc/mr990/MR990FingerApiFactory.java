/*
 * Builds one MR990 stack per factory instance. A USB driver bound to one fixed vendor/product id
 * pair backs an MR990 protocol, and that protocol backs a big-finger API. The getters return these
 * same objects on every call, so everything obtained from one factory shares a single driver
 * connection.
 */
package com.mx.garvarel.api.msc.mr990;

import android.content.Context;

import com.mx.garvarel.alg.MxFingerAlgID;
import com.mx.garvarel.api.MxApiFactory;
import com.mx.garvarel.api.msc.MxMscBigFingerApi;
import com.mx.garvarel.api.msc.MxMscBigFingerApiImpl;
import com.mx.garvarel.protocol.MxFingerProtocol;
import com.mx.garvarel.protocol.msc.MxMscProtocol;

public class MR990FingerApiFactory implements MxApiFactory<MxMscBigFingerApi> {
    /**
     * Vendor and product ids the driver matches. The N5 and SM205 factories use the same pair.
     */
    private static final int VID = 0x0401;
    private static final int PID = 0x542B;
    private final MxMscProtocol protocol;
    private final MR990UsbDriver fingerDriver;
    private final MxMscBigFingerApi fingerApi;
    private MxFingerAlgID fingerAlg;

    public MR990FingerApiFactory(Context context) {
        fingerDriver = new MR990UsbDriver(context, VID, PID);
        protocol = new MxMscProtocolMR990(fingerDriver);
        fingerApi = new MxMscBigFingerApiImpl(protocol);
    }

    @Override
    public MxFingerProtocol getProtocol() {
        return protocol;
    }

    /**
     * Created on first use. The lock makes concurrent first calls share one instance.
     */
    @Override
    public synchronized MxFingerAlgID getAlg() {
        if (fingerAlg == null) {
            fingerAlg = new MxFingerAlgID();
        }
        return fingerAlg;
    }

    @Override
    public MR990UsbDriver getDriver() {
        return fingerDriver;
    }

    @Override
    public MxMscBigFingerApi getApi() {
        return fingerApi;
    }
}
