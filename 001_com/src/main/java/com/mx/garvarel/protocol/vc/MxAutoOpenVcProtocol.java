/*
 * Satisfies MxVcProtocol with three methods that each return null rather than a Result, and keeps
 * the interface's default description.
 */
package com.mx.garvarel.protocol.vc;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;

public class MxAutoOpenVcProtocol implements MxVcProtocol {

    @Override
    public Result<String> getDeviceInfo() {
        return null;
    }

    @Override
    public Result<String> getDeviceSN() {
        return null;
    }

    @Override
    public Result<MxImage> getImage() {
        return null;
    }
}
