/*
 * Builds the BP990 stack once per factory instance: a Bp990UsbDriver for the fixed vendor and
 * product IDs, a MxMscProtocolBp990 on top of it, and a MxMscBigFingerApiImpl on that protocol.
 * Each layer is exposed through MxApiFactory. The algorithm object is the only part created
 * lazily.
 */
package com.mx.garvarel.api.msc;

import android.content.Context;

import com.mx.garvarel.alg.MxFingerAlgID;
import com.mx.garvarel.api.MxApiFactory;
import com.mx.garvarel.api.msc.bp990.Bp990UsbDriver;
import com.mx.garvarel.api.msc.bp990.MxMscProtocolBp990;
import com.mx.garvarel.protocol.MxFingerProtocol;
import com.mx.garvarel.protocol.msc.MxMscProtocol;

public class Bp990FingerApiFactory implements MxApiFactory<MxMscBigFingerApi> {

    private static final int VID = 0x0401;
    private static final int PID = 0x542B;

    private final Bp990UsbDriver fingerDriver;
    private final MxMscProtocol protocol;
    private final MxMscBigFingerApi fingerApi;
    private MxFingerAlgID fingerAlg;

    public Bp990FingerApiFactory(Context context) {
        this.fingerDriver = new Bp990UsbDriver(context, VID, PID);
        this.protocol = new MxMscProtocolBp990(fingerDriver);
        this.fingerApi = new MxMscBigFingerApiImpl(protocol);
    }

    @Override
    public MxFingerProtocol getProtocol() {
        return protocol;
    }

    /**
     * Synchronized so concurrent callers all receive the one lazily created MxFingerAlgID.
     */
    @Override
    public synchronized MxFingerAlgID getAlg() {
        if (fingerAlg == null) {
            fingerAlg = new MxFingerAlgID();
        }
        return fingerAlg;
    }

    /**
     * Returns the concrete Bp990UsbDriver type, so callers get the driver subtype without a cast.
     */
    @Override
    public Bp990UsbDriver getDriver() {
        return fingerDriver;
    }

    @Override
    public MxMscBigFingerApi getApi() {
        return fingerApi;
    }
}
