/*
 * Maps each Sm205Protocol call to a command number sent through an MxMscProtocolImpl built on the
 * same SCSI driver. status and detectFinger reuse that class's own commands; the other calls use
 * the 0xE050 to 0xE055 range.
 */
package com.mx.garvarel.protocol.msc;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.driver.msc.MxUsbScsiDriver;

/**
 * SM205 commands, carried by the same 0x71/0x72 packets as MxMscProtocolImpl.
 */
public class Sm205ProtocolImpl implements Sm205Protocol {

    private static final int CMD_INIT = 0xE050;
    private static final int CMD_GET_RESULT = 0xE051;
    private static final int CMD_READ_IMAGE = 0xE052;
    private static final int CMD_UPLOAD_IMAGE = 0xE053;
    private static final int CMD_UPLOAD_FEATURE = 0xE054;
    private static final int CMD_CONTROL = 0xE055;

    private static final int IMAGE_WIDTH = 256;
    private static final int IMAGE_HEIGHT = 288;

    /**
     * Built in the constructor from the given driver, so every command shares that driver's
     * connection and lock.
     */
    private final MxMscProtocolImpl packets;

    public Sm205ProtocolImpl(MxUsbScsiDriver fingerDriver) {
        this.packets = new MxMscProtocolImpl(fingerDriver);
    }

    @Override
    public Result<Boolean> init() {
        return packets.nullBooleanResult(CMD_INIT);
    }

    @Override
    public Result<Boolean> getResult() {
        return packets.nullBooleanResult(CMD_GET_RESULT);
    }

    @Override
    public Result<Boolean> status() {
        // Same request and reply as on the mass-storage readers, because the call goes straight to
        // MxMscProtocolImpl.
        return packets.status();
    }

    @Override
    public Result<Boolean> detectFinger() {
        return packets.detectFinger();
    }

    @Override
    public Result<Boolean> readImage() {
        return packets.nullBooleanResult(CMD_READ_IMAGE);
    }

    /**
     * Uploaded in two halves, marked 0 and 0xFF, as each transfer holds at most 65535 bytes.
     */
    @Override
    public Result<MxImage> uploadImage() {
        // half = 256 * 288 / 2 = 36864. The request with parameter 0 fills image bytes 0 to 36863,
        // and the one with 0xFF fills bytes 36864 to 73727, giving all 73728 bytes.
        int half = IMAGE_WIDTH * IMAGE_HEIGHT / 2;
        byte[] image = new byte[half * 2];
        for (int i = 0; i < 2; i++) {
            Result<byte[]> result = packets.request(CMD_UPLOAD_IMAGE, new byte[]{(byte) (i == 0 ? 0 : 0xFF)}, half, MxMscProtocolImpl.TIME_OUT);
            // If either half fails, the partial image is discarded and that request's code is
            // returned.
            if (!result.isSuccess()) {
                return Result.error(result.code);
            }
            System.arraycopy(result.data, 0, image, i * half, half);
        }
        return Result.success(new MxImage(image, IMAGE_WIDTH, IMAGE_HEIGHT));
    }

    @Override
    public Result<byte[]> uploadFeature() {
        return packets.request(CMD_UPLOAD_FEATURE, 256);
    }

    @Override
    public Result<byte[]> control(byte[] data) {
        return packets.request(CMD_CONTROL, data);
    }
}
