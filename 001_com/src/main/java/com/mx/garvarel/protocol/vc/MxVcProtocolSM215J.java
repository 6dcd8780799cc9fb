/*
 * Reuses the parent's request handling and changes only getImage, which sends the same unsplit
 * command with a 3000 ms timeout but builds the MxImage as 208 by 288.
 */
package com.mx.garvarel.protocol.vc;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.common.ResultTransformUtils;
import com.mx.garvarel.driver.msc.MxUsbVcDriver;

public class MxVcProtocolSM215J extends MxVcProtocolImpl {

    public MxVcProtocolSM215J(MxUsbVcDriver mUsbDriver) {
        super(mUsbDriver);
    }

    @Override
    public Result<MxImage> getImage() {
        Result<byte[]> request = request(0x31000000, new byte[]{}, 3000,false);
        return ResultTransformUtils.map(request, vcResult -> new MxImage(vcResult,208,288));
    }
}
