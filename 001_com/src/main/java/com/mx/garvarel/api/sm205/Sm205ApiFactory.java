/*
 * Assembles the SM205 stack: one USB SCSI driver that accepts any of three vendor/product id
 * pairs, an SM205 protocol over it, and an API that combines the protocol with one JHDY algorithm
 * object. That same algorithm object is also returned by getAlg, so the API and outside callers
 * share it.
 */
package com.mx.garvarel.api.sm205;

import android.content.Context;

import com.mx.garvarel.alg.MxFingerAlg;
import com.mx.garvarel.alg.MxFingerAlgJHDY;
import com.mx.garvarel.api.MxApiFactory;
import com.mx.garvarel.driver.msc.MxUsbDriver;
import com.mx.garvarel.driver.msc.MxUsbScsiDriver;
import com.mx.garvarel.protocol.MxFingerProtocol;
import com.mx.garvarel.protocol.msc.Sm205ProtocolImpl;

public class Sm205ApiFactory implements MxApiFactory<Sm205Api> {
    private static final int VID = 0x0401;
    private static final int PID = 0x542B;
    private static final int VID2 = 0x0401;
    private static final int PID2 = 0x543B;
    private static final int VID3 = 0x2009;
    private static final int PID3 = 0x7638;

    private final Sm205ProtocolImpl protocol;
    private final MxUsbScsiDriver scsiDriver;
    private final Sm205Api sm205Api;
    private final MxFingerAlgJHDY algJHDY;

    public Sm205ApiFactory(Context context) {
        // The VidPid pairs are passed in the order first, second, third.
        scsiDriver = new MxUsbScsiDriver(context, new MxUsbDriver.VidPid(VID, PID), new MxUsbDriver.VidPid(VID2, PID2), new MxUsbDriver.VidPid(VID3, PID3));
        protocol = new Sm205ProtocolImpl(scsiDriver);
        algJHDY = new MxFingerAlgJHDY();
        sm205Api = new Sm205ApiImpl(protocol, algJHDY);
    }

    @Override
    public MxUsbScsiDriver getDriver() {
        return scsiDriver;
    }

    @Override
    public MxFingerProtocol getProtocol() {
        return protocol;
    }

    @Override
    public Sm205Api getApi() {
        return sm205Api;
    }

    /**
     * Returns the same instance the API uses for image and feature conversion, not a new one.
     */
    @Override
    public MxFingerAlg getAlg() {
        return algJHDY;
    }

    /**
     * Builds a whole new factory on every call, so each returned API owns a separate driver and
     * protocol rather than sharing one.
     */
    @Deprecated
    public static Sm205Api get(Context context) {
        return new Sm205ApiFactory(context).getApi();
    }
}
