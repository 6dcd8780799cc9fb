/*
 * Deprecated factory for the N5 thumb sensor. It wires the generic USB SCSI driver straight into
 * the generic MSC protocol and the big-finger API, with no device-specific open or reconnect
 * subclass. The driver, protocol and API are built once in the constructor and shared by every
 * getter call.
 */
package com.mx.garvarel.api.n5;

import android.content.Context;

import com.mx.garvarel.alg.MxFingerAlgIDX;
import com.mx.garvarel.api.MxApiFactory;
import com.mx.garvarel.api.msc.MxMscBigFingerApi;
import com.mx.garvarel.api.msc.MxMscBigFingerApiImpl;
import com.mx.garvarel.driver.MxFingerDriver;
import com.mx.garvarel.driver.msc.MxUsbScsiDriver;
import com.mx.garvarel.protocol.MxFingerProtocol;
import com.mx.garvarel.protocol.msc.MxMscProtocol;
import com.mx.garvarel.protocol.msc.MxMscProtocolImpl;

/**
 * n5 大拇指的api工厂。。。废弃的接口
 */
@Deprecated
public class MxMscBigFingerApiFactoryN5 implements MxApiFactory<MxMscBigFingerApi> {
    /**
     * Same vendor/product pair as the MR990 factory. Only this one device id is matched here.
     */
    private static final int VID = 0x0401, PID = 0x542B;
    private final MxMscProtocol protocol;
    private final MxUsbScsiDriver fingerDriver;
    private final MxMscBigFingerApi fingerApi;
    private MxFingerAlgIDX fingerAlg;

    public MxMscBigFingerApiFactoryN5(Context context) {
        fingerDriver = new MxUsbScsiDriver(context, VID, PID);
        protocol = new MxMscProtocolImpl(fingerDriver);
        fingerApi = new MxMscBigFingerApiImpl(protocol);
    }

    @Override
    public MxFingerProtocol getProtocol() {
        return protocol;
    }

    /**
     * Lazily creates one MxFingerAlgIDX. The lock ensures that racing first callers still receive
     * a single shared instance.
     */
    @Override
    public synchronized MxFingerAlgIDX getAlg() {
        if (fingerAlg == null) {
            fingerAlg = new MxFingerAlgIDX();
        }
        return fingerAlg;
    }

    @Override
    public MxFingerDriver getDriver() {
        return fingerDriver;
    }

    @Override
    public MxMscBigFingerApi getApi() {
        return fingerApi;
    }
}
