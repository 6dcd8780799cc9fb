/*
 * Implements MxMscBigFingerApi as a thin layer over one MxMscProtocol, forwarding each call and
 * returning the protocol's Result untouched. The API takes position before storage type, while the
 * protocol takes type first, so the forwarding methods swap the order. The single-argument
 * overloads fix the storage type: feature reads and uploads use RAM, and flash downloads use
 * FLASH.
 */
package com.mx.garvarel.api.msc;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.protocol.msc.MxMscProtocol;

public class MxMscBigFingerApiImpl implements MxMscBigFingerApi {
    private final MxMscProtocol fingerProtocol;

    public MxMscBigFingerApiImpl(MxMscProtocol fingerProtocol) {
        this.fingerProtocol = fingerProtocol;
    }

    @Override
    public Result<Boolean> lamp(int no, int control) {
        return fingerProtocol.lamp(no, control);
    }

    @Override
    public Result<Boolean> reset() {
        return fingerProtocol.reset();
    }

    @Override
    public Result<Boolean> status() {
        return fingerProtocol.status();
    }

    @Override
    public Result<String> getDeviceInfo() {
        return fingerProtocol.getDeviceInfo();
    }

    @Override
    public Result<String> getDeviceSerialNumber() {
        return fingerProtocol.getDeviceSerialNumber();
    }

    @Override
    public Result<Boolean> detectFinger() {
        return fingerProtocol.detectFinger();
    }

    @Override
    public Result<Boolean> readFingerImage() {
        return fingerProtocol.readFingerImage();
    }



    @Override
    public Result<MxImage> uploadFingerImage152() {
        // The 152 variant forwards to the protocol's uploadFingerImage, not to a method of the
        // same name.
        return fingerProtocol.uploadFingerImage();
    }


    @Override
    public Result<MxImage> uploadFingerImageBig() {
        return fingerProtocol.uploadFingerImageBig();
    }


    @Override
    public Result<Boolean> readFingerFeatureBig(int position) {
        // The one-argument form always works on RAM.
        return readFingerFeatureBig(position, RAM);
    }


    @Override
    public Result<Boolean> readFingerFeatureBig(int position, int type) {
        // The argument order swaps here: the protocol gets type before position.
        return fingerProtocol.readFingerFeatureBig(type, position);
    }

    @Override
    public Result<byte[]> uploadFingerFeatureBig(int position) {
        return uploadFingerFeatureBig(position, RAM);
    }

    @Override
    public Result<byte[]> uploadFingerFeatureBig(int position, int type) {
        return fingerProtocol.uploadFingerFeatureBig(type, position);
    }


    @Override
    public Result<Boolean> matchBig() {
        return fingerProtocol.matchBig();
    }

    @Override
    public Result<Boolean> match(int position1, int type1, int position2, int type2) {
        // Both pairs are reordered to type, then position, for the protocol.
        return fingerProtocol.match(type1, position1, type2, position2);
    }

    @Override
    public Result<Boolean> downloadFlashTemplate(int position, byte[] templateBuff) {
        // The storage type is fixed to FLASH, whatever the caller intends.
        return fingerProtocol.downloadTemplate(FLASH, position, templateBuff);
    }

    @Override
    public Result<Boolean> downloadTemplate(int position, int type, byte[] templateBuff) {
        return fingerProtocol.downloadTemplate(type, position, templateBuff);
    }

    @Override
    public Result<Boolean> deleteFlashTemplate(int position) {
        // Delete and clear take no storage type; the position is passed straight through.
        return fingerProtocol.deleteTemplate(position);
    }

    @Override
    public Result<Boolean> clearFlashTemplate() {
        return fingerProtocol.clearTemplate();
    }

    @Override
    public Result<Integer> searchFlashTemplate(int position) {
        return fingerProtocol.searchTemplate(position, 0, 128);
    }

    @Override
    public Result<int[]> getFlashSize() {
        return fingerProtocol.getTemplateInfo();
    }


}
