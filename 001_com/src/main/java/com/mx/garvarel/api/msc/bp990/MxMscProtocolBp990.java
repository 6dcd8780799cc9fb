/*
 * Wraps each command for the Bp990 sensor in an open-or-reconnect policy around the inherited
 * request path. Failures come back as negative result codes rather than exceptions.
 */
package com.mx.garvarel.api.msc.bp990;

import com.mx.garvarel.common.Result;
import com.mx.garvarel.protocol.msc.MxMscProtocolImpl;
import com.mx.garvarel.utils.HexStringUtils;
import com.mx.garvarel.utils.LogUtils;

public class MxMscProtocolBp990 extends MxMscProtocolImpl {

    private final static String TAG = "MxMscProtocolBp990";

    public MxMscProtocolBp990(Bp990UsbDriver driver) {
        super(driver);
    }

    /**
     * If the driver is already open, one negative result triggers a close, a reopen and a single
     * resend of the same packed bytes. Because Bp990UsbDriver.open power-cycles on failure, this
     * reopen can block for seconds. If the driver was closed, it is opened for this one request
     * only, and the finally block closes it again whether or not the request throws.
     */
    @Override
    protected Result<byte[]> request(int command, byte[] body, int resultLength, int timeout) {
        LogUtils.d(TAG, "request command [%x], body [ %s]", command, body == null ? "" : HexStringUtils.bytesToHexString(body));
        if (fingerDriver.isOpen()) {
            byte[] packedBytes = pack(command, body);
            final Result<byte[]> result = requestWithOpenedDriver(packedBytes, resultLength, timeout);
            if (result.code < 0) {
                //可能是断开了，重连一下
                fingerDriver.close(0);
                int openResult = fingerDriver.open(0);
                if (openResult < 0) {
                    return Result.error(openResult);
                }
                return requestWithOpenedDriver(packedBytes, resultLength, timeout);
            }
            return result;
        }
        int openResult = fingerDriver.open(0);
        if (openResult < 0) {
            return Result.error(openResult);
        }
        try {
            byte[] packedBytes = pack(command, body);
            return requestWithOpenedDriver(packedBytes, resultLength, timeout);
        } finally {
            fingerDriver.close(0);
        }
    }
}
