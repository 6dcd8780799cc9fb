/*
 * Turns SM205 protocol calls into the public API. Some operations run two protocol steps, and
 * uploaded images and features are reshaped by the JHDY algorithm before they are returned. status
 * and detectFinger forward the protocol result unchanged.
 */
package com.mx.garvarel.api.sm205;

import com.mx.garvarel.alg.MxFingerAlgJHDY;
import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.common.ResultTransformUtils;
import com.mx.garvarel.protocol.msc.Sm205Protocol;

public class Sm205ApiImpl implements Sm205Api {

    private final Sm205Protocol protocol;
    private final MxFingerAlgJHDY algJHDY;

    public Sm205ApiImpl(Sm205Protocol protocol, MxFingerAlgJHDY algJHDY) {
        this.protocol = protocol;
        this.algJHDY = algJHDY;
    }

    /**
     * If the init command fails, its error code is returned. If it succeeds, the follow-up
     * getResult is folded into a success whose Boolean is that step's outcome. So a failing
     * getResult yields success(false), not an error.
     */
    @Override
    public Result<Boolean> init() {
        Result<Boolean> init = protocol.init();
        if (init.isSuccess()) {
            Result<Boolean> result = protocol.getResult();
            return Result.success(result.isSuccess());
        } else {
            return Result.error(init.code);
        }
    }

    @Override
    public Result<Boolean> status() {
        return protocol.status();
    }

    @Override
    public Result<Boolean> detectFinger() {
        return protocol.detectFinger();
    }

    /**
     * Same two-step shape as init. A readImage error is passed on as an error code, while a
     * getResult failure becomes success(false).
     */
    @Override
    public Result<Boolean> readFingerImage() {
        Result<Boolean> readResult = protocol.readImage();
        if (readResult.isSuccess()) {
            Result<Boolean> result = protocol.getResult();
            return Result.success(result.isSuccess());
        } else {
            return Result.error(readResult.code);
        }
    }

    @Override
    public Result<MxImage> uploadFingerImage() {
        Result<MxImage> mxImageResult = protocol.uploadImage();
        return ResultTransformUtils.map(mxImageResult, mxImage -> {
            byte[] bytes = algJHDY.convertImage256X288To152X200(mxImage.data);
            return new MxImage(bytes, 152, 200);
        });
    }

    /**
     * The feature bytes from the protocol are passed through algJHDY.convertFeature256To520 before
     * being returned.
     */
    @Override
    public Result<byte[]> uploadFingerFeature() {
        Result<byte[]> result = protocol.uploadFeature();
        return ResultTransformUtils.map(result, algJHDY::convertFeature256To520);
    }

    /**
     * Sends the fixed two-byte control payload { 0x01, 0x00 }. Any returned bytes are discarded
     * and mapped to true.
     */
    @Override
    public Result<Boolean> buzzing() {
        Result<byte[]> control = protocol.control(new byte[]{0x01, 0x00});
        return ResultTransformUtils.map(control, bytes -> true);
    }
}
