/*
 * Implements a fingerprint-reader command protocol over a USB SCSI driver: each public method
 * builds a command word and optional body, and funnels it through request(). pack() frames the
 * command as command, body length and body. requestWithOpenedDriver() then writes that frame and
 * reads the reply with a pair of vendor SCSI commands. The reply's first two bytes are a status
 * word, and the payload after four header bytes is returned or decrypted. When aesStatus is
 * nonzero, bodies are AES-encrypted and replies decrypted, which needs a successful setAESKey()
 * first. Driver opening is handled per request unless the caller already holds it open.
 */
package com.mx.garvarel.protocol.msc;

import android.annotation.SuppressLint;

import androidx.annotation.IntRange;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.common.ResultTransformUtils;
import com.mx.garvarel.driver.msc.MxUsbScsiDriver;
import com.mx.garvarel.utils.ArrayUtils;
import com.mx.garvarel.utils.BytesUtils;
import com.mx.garvarel.utils.CRC16;
import com.mx.garvarel.utils.HexStringUtils;
import com.mx.garvarel.utils.LogUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class MxMscProtocolImpl implements MxMscProtocol {

  private static final String TAG = "MxMscProtocolImpl";

  /**
   * Default timeout handed to the driver for both the write and the read of every request;
   * searchTemplate passes a longer 8000 instead.
   */
  protected static final int TIME_OUT = 3 * 1000;
  /**
   * Status words matched against the first two bytes of each reply in requestWithOpenedDriver.
   */
  protected static final short PROTOCOL_SUCCESS = 0x3000;
  protected static final short PROTOCOL_ERROR = 0x30FF;
  protected static final short PROTOCOL_NO_FINGER = 0x3010;
  /* 指纹按压失败 */
  protected static final short PROTOCOL_FINGER_FAIL = 0x3011;

  /**
   * Shared by every request; request() opens and closes it around a call only when it is not
   * already open.
   */
  protected MxUsbScsiDriver fingerDriver;

  public MxMscProtocolImpl(MxUsbScsiDriver fingerDriver) {
    this.fingerDriver = fingerDriver;
  }


  @Override
  public Result<byte[]> uploadRSA_PUB() {
    // Expects 260 payload bytes: two leading bytes, a 128-byte modulus, a 128-byte exponent and a
    // 2-byte CRC, which setAESKey unpacks.
    return request(0xE062, new byte[]{0}, 130 * 2, TIME_OUT);
  }

  /**
   * 下载 AES KEY
   */
  @Override
  public Result<Boolean> downloadAESKey(byte[] aesKey) {
    // The body is expected to be the RSA-encrypted key plus CRC produced by setAESKey, not the raw
    // key.
    Result<byte[]> result = request(0xE063, aesKey);
    return convertByte2Boolean(result);
  }

  /**
   * 设置 AES Key
   */
  @Override
  @SuppressLint("GetInstance")
  public Result<Boolean> setAESKey(byte[] aesKey) {
    Result<byte[]> publicKeyResult = uploadRSA_PUB();
    if (!publicKeyResult.isSuccess()) {
      return Result.error(publicKeyResult.code);
    }
    assert publicKeyResult.data != null;
    // CRC-CCITT over all but the last two bytes (258 of 260) must equal the short stored at offset
    // 258, otherwise the key material is rejected before use.
    int c = CRC16.calcCCITT(publicKeyResult.data, 0, publicKeyResult.data.length - 2, 0);
    if ((short) c != BytesUtils.bytes2Short(publicKeyResult.data, 128 * 2 + 2)) {
      return Result.error(CODE_ERROR);
    }
    // Modulus occupies bytes 2..129 and exponent bytes 130..257; both are read as unsigned big
    // integers below.
    byte[] modulusBytes = Arrays.copyOfRange(publicKeyResult.data, 2, 128 + 2);
    byte[] exponentBytes = Arrays.copyOfRange(publicKeyResult.data, 128 + 2, 256 + 2);

    // Appends the CRC of the plain AES key so the device can check the decrypted key; a 16-byte
    // key becomes an 18-byte block for RSA.
    c = CRC16.calcCCITT(aesKey, 0, aesKey.length, 0);
    byte[] combined = Arrays.copyOf(aesKey, aesKey.length + 2);
    byte[] crc = BytesUtils.short2Bytes((short) c);
    System.arraycopy(crc, 0, combined, aesKey.length, crc.length);
    byte[] encryptedCombined;
    try {
      BigInteger modulus = new BigInteger(1, modulusBytes);
      BigInteger exponent = new BigInteger(1, exponentBytes);
      RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);

      Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
      cipher.init(Cipher.ENCRYPT_MODE, publicKey);
      encryptedCombined = cipher.doFinal(combined);
    } catch (Exception e) {
      e.printStackTrace();
      return Result.error(CODE_ERROR);
    }
    // Only after the device accepts the key are the local AES ciphers built with the same key, so
    // both sides encrypt with matching keys.
    Result<Boolean> downloadAESKey = downloadAESKey(encryptedCombined);
    if (downloadAESKey.isSuccess()) {
      try {
        encryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        SecretKeySpec encryptAESKey = new SecretKeySpec(aesKey, "AES");
        encryptAesCipher.init(Cipher.ENCRYPT_MODE, encryptAESKey);

        decryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        SecretKeySpec decryptAESKey = new SecretKeySpec(aesKey, "AES");
        decryptAesCipher.init(Cipher.DECRYPT_MODE, decryptAESKey);
      } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
        e.printStackTrace();
        return Result.error(CODE_ERROR);
      }
    } else {
      // On rejection the ciphers are cleared, so encrypted requests cannot reuse a key the device
      // does not hold.
      encryptAesCipher = null;
      decryptAesCipher = null;
    }
    return downloadAESKey;
  }

  private Cipher encryptAesCipher;
  private Cipher decryptAesCipher;
  private int aesStatus = 0;

  @Override
  public void setAESStatus(int aesStatus) {
    // A nonzero value makes request() encrypt bodies and set the encrypt flag in the SCSI command;
    // setAESKey must have succeeded before this is enabled.
    this.aesStatus = aesStatus;
  }

  @Override
  public final Result<Boolean> lamp(int type, int status) {
    // Body is four bytes, the type short then the status short; any successful reply maps to true
    // regardless of its content.
    byte[] body = ArrayUtils.merge(BytesUtils.short2Bytes((short) type), BytesUtils.short2Bytes((short) status));
    Result<byte[]> request = request(0xF008, body);
    return ResultTransformUtils.map(request, bytes -> true);
  }

  /**
   * 打开关闭自动曝光
   */
  @Override
  public Result<Boolean> autoExposure(int status) {
    byte[] body = BytesUtils.short2Bytes((short) status);
    Result<byte[]> request = request(0xF04A, body);
    return ResultTransformUtils.map(request, bytes -> true);
  }

  @Override
  public final Result<Boolean> reset() {
    return nullBooleanResult(0xE001);
  }

  @Override
  public final Result<Boolean> status() {
    return nullBooleanResult(0xE002);
  }

  @Override
  public final Result<String> getDeviceInfo() {
    Result<byte[]> exec = request(0xE003, 48 * 2);
    return ResultTransformUtils.map(exec, bytes -> {

      int length = bytes.length;
      // A reply starting with a zero byte is treated as having a two-byte prefix that is skipped;
      // the string ends at the first zero after that, or at the buffer end. Example:
      // {0,x,'A','B',0,...} yields "AB".
      int index = bytes[0] == 0 ? 2 : 0;
      for (int i = index; i < bytes.length; i++) {
        if (bytes[i] == 0) {
          length = i;
          break;
        }
      }
      return new String(bytes, index, length - index);
    });
  }

  @Override
  public Result<int[]> getImageSize() {
    Result<byte[]> exec = request(0xE040, 8 * 2);
    return ResultTransformUtils.map(exec, bytes -> {
      // Reply is 16 bytes, read as eight shorts, each widened to int with its sign.
      int[] imageSizes = new int[8];
      for (int i = 0; i < bytes.length / 2; i++) {
        imageSizes[i] = BytesUtils.bytes2Short(bytes, i * 2);
      }
      return imageSizes;
    });
  }

  @Override
  public Result<int[]> getImageDPI() {
    Result<byte[]> exec = request(0xE058, 5 * 2);
    return ResultTransformUtils.map(exec, bytes -> {
      LogUtils.e(TAG, "getImageDPI %s", HexStringUtils.bytesToHexString(bytes));
      // Five shorts from a 10-byte reply, logged both raw and decoded.
      int[] imageSizes = new int[5];
      for (int i = 0; i < bytes.length / 2; i++) {
        imageSizes[i] = BytesUtils.bytes2Short(bytes, i * 2);
      }
      LogUtils.e(TAG, "getImageDPI %s", Arrays.toString(imageSizes));
      return imageSizes;
    });
  }

  /**
   * 校验设备信息
   */
  @Override
  public final Result<Boolean> checkDeviceInfo(String deviceInfo) {
    byte[] body = deviceInfo.getBytes();
    Result<byte[]> result = request(0xE0A0, body);
    return convertByte2Boolean(result);
  }

  @Override
  public final Result<Boolean> setDeviceSerialNumber(String serialNumber) {
    byte[] body = serialNumber.getBytes();
    Result<byte[]> result = request(0xE0A1, body);
    return convertByte2Boolean(result);
  }

  @Override
  public final Result<String> getDeviceSerialNumber() {
    Result<byte[]> exec = request(0xE0A2, 64 * 2);
    return ResultTransformUtils.map(exec, bytes -> {

      int length = bytes.length;
      // Unlike getDeviceInfo, no prefix is skipped; the serial runs from byte 0 to the first zero
      // byte.
      for (int i = 0; i < bytes.length; i++) {
        if (bytes[i] == 0) {
          length = i;
          break;
        }
      }
      return new String(bytes, 0, length);
    });
  }

  @Override
  public final Result<Boolean> detectFinger() {
    return nullBooleanResult(0xE010);
  }

  @Override
  public final Result<Boolean> readFingerImage() {
    return nullBooleanResult(0xE011);
  }

  /**
   * 指纹图像原始图像152*200，30.4KB已灰度图像方式返回
   */
  @Override
  public final Result<MxImage> uploadFingerImage() {
    // 38 * 400 * 2 = 30400 bytes, exactly one byte per pixel of a 152 x 200 image.
    Result<byte[]> exec = request(0xE012, 38 * 400 * 2);
    return ResultTransformUtils.map(exec, bytes -> new MxImage(bytes, 152, 200));
  }

  /**
   * 上传256*360的图像
   */
  @Override
  public final Result<MxImage> uploadFingerImageBig() {
    // The image is fetched in two halves of 180 * 256 = 46080 bytes, selected by body index 0 and
    // then 0xFF. They are concatenated into 92160 bytes, which is 256 x 360 pixels.
    Result<byte[]> result0 = request(0xE013, new byte[]{0}, 180 * 256, TIME_OUT);
    if (!result0.isSuccess()) {
      return Result.error(result0.code);
    }
    Result<byte[]> result1 = request(0xE013, new byte[]{(byte) 0xFF}, 180 * 256, TIME_OUT);
    if (!result1.isSuccess()) {
      return Result.error(result1.code);
    }
    byte[] buffer = new byte[180 * 256 * 2];
    assert result0.data != null;
    System.arraycopy(result0.data, 0, buffer, 0, result0.data.length);
    assert result1.data != null;
    System.arraycopy(result1.data, 0, buffer, result0.data.length, result1.data.length);
    return Result.success(new MxImage(buffer, 256, 360));
  }

  /**
   * 上传1280*600的原始图像
   */
  public final Result<MxImage> captureFingerMidOriginal() {
    // Width is 640 * 2 = 1280, so 768000 bytes are read in chunks: twelve of 60000 with indexes 0
    // to 11, then 48000 marked 0xFF.
    return captureFingerWithCommand(0xE042, 640 * 2, 600);
  }

  /**
   * 上传440*348的图像
   */
  @Override
  public final Result<MxImage> captureFingerMid() {
    return captureFingerWithCommand(0xE043, 440, 348);
  }

  private Result<MxImage> captureFingerWithCommand(int command, int width, int height) {
    LogUtils.i(TAG, "CaptureFingerWithCommand, Command [ %s] imageSize[%d/%d] ", command, width, height);
    int index = 0;
    byte[] buffer = new byte[width * height];
    int all = 0;
    int once = 0;
    // Reads the image in pieces of at most 60000 bytes, each request carrying a one-byte chunk
    // index. Example for 440 x 348 = 153120 bytes: 60000 at index 0, 60000 at index 1, then 33120
    // at index 0xFF. The first failed chunk aborts the whole capture with that chunk's error code.
    while (all < buffer.length && buffer.length - all > 0) {
      once = Math.min(buffer.length - all, 60000);
      LogUtils.v(TAG, "CaptureFingerWithCommand index %d , total %d", index, once);
      // the last packet is marked with index 0xff
      if (once < 60000) {
        index = 0xff;
      }
      Result<byte[]> result = request(command, new byte[]{(byte) index}, once, TIME_OUT);
      if (!result.isSuccess()) {
        return Result.error(result.code);
      }
      assert result.data != null;
      // Copies by the reply's actual length and advances by it, so `all` tracks bytes received.
      System.arraycopy(result.data, 0, buffer, all, result.data.length);
      all += result.data.length;
      index++;
      LogUtils.v(TAG, "CaptureFingerWithCommand read %d,all %d/%d", result.data.length, all, buffer.length);
    }
    return Result.success(new MxImage(buffer, width, height));
  }

  @Override
  public final Result<Boolean> readFingerFeature(@IntRange(from = 0, to = 2) int bufferId) {
    // Feature buffer id is sent as a single short; the annotation limits it to 0..2.
    Result<byte[]> result = request(0xE014, BytesUtils.short2Bytes((short) bufferId));
    return convertByte2Boolean(result);
  }

  @Override
  public final Result<byte[]> uploadFingerFeature(@IntRange(from = 0, to = 2) int bufferId) {
    // Uploads a 512-byte feature from the given buffer.
    return request(0xE017, BytesUtils.short2Bytes((short) bufferId), 512, TIME_OUT);
  }

  @Override
  public final Result<Boolean> readFingerFeatureBig(int bufferId, int index) {
    // Body is buffer id then index, each as a short.
    byte[] body = ArrayUtils.merge(BytesUtils.short2Bytes((short) bufferId), BytesUtils.short2Bytes((short) index));
    Result<byte[]> result = request(0xE018, body);
    return convertByte2Boolean(result);
  }

  @Override
  public final Result<byte[]> uploadFingerFeatureBig(int bufferId, int index) {
    byte[] body = ArrayUtils.merge(BytesUtils.short2Bytes((short) bufferId), BytesUtils.short2Bytes((short) index));
    return request(0xE019, body, 512, TIME_OUT);
  }

  @Override
  public final Result<Boolean> mergeFingerTemplate() {
    return nullBooleanResult(0xE015);
  }

  @Override
  public final Result<byte[]> uploadFingerTemplate() {
    return request(0xE016, 512);
  }

  @Override
  public final Result<Boolean> downloadTemplate(int type, int id, byte[] feature) {
    // Body is type short, id short, then the raw feature bytes, so its length is 4 plus the
    // feature length.
    byte[] body = ArrayUtils.merge(
        BytesUtils.short2Bytes((short) type),
        BytesUtils.short2Bytes((short) id),
        feature
    );
    Result<byte[]> result = request(0xE01A, body);
    return convertByte2Boolean(result);
  }

  @Override
  public final Result<Integer> searchTemplate(int type, int startPage, int pageSize) {
    byte[] body = ArrayUtils.merge(BytesUtils.short2Bytes((short) type), BytesUtils.short2Bytes((short) startPage), BytesUtils.short2Bytes((short) pageSize));
    // Expects one reply byte and allows 8000 for the device to search. The byte is returned
    // sign-extended, and an empty payload gives -1.
    Result<byte[]> result = request(0xE01C, body, 1, 8000);
    return ResultTransformUtils.map(result, bytes -> {
      if (bytes != null && bytes.length > 0) {
        return (int) bytes[0];
      }
      return -1;
    });
  }

  @Override
  public final Result<Boolean> deleteTemplate(int pageId) {
    // Page id is sent as its low byte followed by a zero byte.
    byte[] body = {(byte) pageId, 0};
    Result<byte[]> result = request(0xE01E, body);
    return convertByte2Boolean(result);
  }

  @Override
  public final Result<Boolean> clearTemplate() {
    Result<byte[]> result = request(0xE01F);
    return convertByte2Boolean(result);
  }

  public final Result<Boolean> switchToHid() {
    Result<byte[]> result = request(0xF4);
    return convertByte2Boolean(result);
  }

  @Override
  public final Result<Boolean> match(int bufId1, int fid1, int bufId2, int fid2) {
    // Body is four shorts in the order bufId1, fid1, bufId2, fid2, eight bytes in total.
    byte[] body = ArrayUtils.merge(
        BytesUtils.short2Bytes((short) bufId1),
        BytesUtils.short2Bytes((short) fid1),
        BytesUtils.short2Bytes((short) bufId2),
        BytesUtils.short2Bytes((short) fid2)
    );
    Result<byte[]> result = request(0xE01B, body);
    return convertByte2Boolean(result);
  }

  @Override
  public final Result<Boolean> matchBig() {
    Result<byte[]> result = request(0xE020);
    return convertByte2Boolean(result);
  }

  @Override
  public final Result<int[]> getTemplateInfo() {
    Result<byte[]> result = request(0xE01D, 2 * 2);
    return ResultTransformUtils.map(result, bytes -> {
      // Reply holds two shorts: total capacity first, then the number in use.
      short total = BytesUtils.bytes2Short(bytes, 0);
      short use = BytesUtils.bytes2Short(bytes, 2);
      return new int[]{total, use};
    });
  }

  protected Result<Boolean> nullBooleanResult(int protocolCommand) {
    Result<byte[]> request = request(protocolCommand);
    return convertByte2Boolean(request);
  }

  protected Result<Boolean> convertByte2Boolean(Result<byte[]> request) {
    // No-finger and press-failed statuses are not errors to callers; they become a successful
    // false. Any other failure keeps its code.
    if (request.code == CODE_NO_FINGER || request.code == CODE_FAIL) {
      return Result.success(false);
    }
    // On success, an empty payload or a first byte of 0 means true; any other first byte means
    // false.
    return ResultTransformUtils.map(request, bytes -> bytes.length == 0 || bytes[0] == 0);
  }

  protected Result<byte[]> request(int command) {
    return request(command, null, 0, TIME_OUT);
  }

  protected Result<byte[]> request(int command, byte[] body) {
    return request(command, body, 0, TIME_OUT);
  }

  protected Result<byte[]> request(int command, int resultLength) {
    return request(command, null, resultLength, TIME_OUT);
  }

  /**
   * Central request path: optional encryption of the body, resizing of the expected reply, driver
   * opening if needed, framing, then the exchange.
   */
  protected Result<byte[]> request(int command, byte[] body, int resultLength, int timeout) {
    LogUtils.d(TAG, "request command [%x], body [ %s]", command, body == null ? "" : HexStringUtils.bytesToHexString(body));
    if (aesStatus != 0) {
      // encrypt body
      if (body != null && body.length != 0) {
        try {
          body = encryptAesCipher.doFinal(body);
        } catch (Exception e) {
          e.printStackTrace();
          return Result.error(CODE_ERROR);
        }
      }
      // Expected reply size is rounded to the ciphertext length that PKCS5 padding produces,
      // always adding at least one block. Examples: 0 becomes 16, 512 becomes 528, 10 becomes 16.
      resultLength = (resultLength / 16 + 1) * 16;
    }
    if (fingerDriver.isOpen()) {
      byte[] packBuffer = pack(command, body);
      return requestWithOpenedDriver(packBuffer, resultLength, timeout, aesStatus);
    } else {
      // A negative result from open() is passed straight back as the error code.
      int open = fingerDriver.open(0);
      if (open < 0) {
        return Result.error(open);
      }
      try {
        byte[] packBuffer = pack(command, body);
        return requestWithOpenedDriver(packBuffer, resultLength, timeout, aesStatus);
      } finally {
        // Closing in finally releases the driver even when the exchange fails or throws, but only
        // for calls that opened it here.
        fingerDriver.close(0);
      }
    }
  }

  /**
   * Frame layout is a 2-byte command, then a 2-byte body length and the body when a body exists.
   * An empty or null body yields just the 2-byte command.
   */
  protected byte[] pack(int command, byte[] body) {
    byte[] commandBuffer = BytesUtils.short2Bytes((short) command);
    byte[] packBuffer;
    if (body != null && body.length != 0) {
      packBuffer = new byte[commandBuffer.length + 2 + body.length];
      byte[] lengthBuffer = BytesUtils.short2Bytes((short) body.length);
      System.arraycopy(commandBuffer, 0, packBuffer, 0, commandBuffer.length);
      // Length goes at offset 2, directly after the command, since both fields are two bytes.
      System.arraycopy(lengthBuffer, 0, packBuffer, lengthBuffer.length, lengthBuffer.length);
      System.arraycopy(body, 0, packBuffer, commandBuffer.length + lengthBuffer.length, body.length);
    } else {
      packBuffer = new byte[commandBuffer.length];
      System.arraycopy(commandBuffer, 0, packBuffer, 0, commandBuffer.length);
    }
    return packBuffer;
  }

  /**
   * Variant that always sends without the encrypt flag.
   */
  protected Result<byte[]> requestWithOpenedDriver(byte[] buffer, int resultByteCount, int timeout) {
    return requestWithOpenedDriver(buffer, resultByteCount, timeout, 0);
  }

  protected Result<byte[]> requestWithOpenedDriver(byte[] buffer, int resultByteCount, int timeout, int encryptFlag) {
    LogUtils.v(TAG, "request [%s] ", HexStringUtils.bytesToHexString(buffer));
    // A negative driver result is returned as the error code; a short write is a generic error,
    // since the device would see a truncated frame.
    int write = write(buffer, 0, buffer.length, timeout, encryptFlag);
    if (write < 0) {
      return Result.error(write);
    }
    if (write != buffer.length) {
      return Result.error(CODE_ERROR);
    }
    // Adds the four-byte reply header; the first two bytes carry the status word and bytes 2..3
    // are not inspected.
    resultByteCount += 4;
    byte[] resultBuffer = new byte[resultByteCount];
    // The whole expected length must arrive; a short read is treated as an error rather than
    // parsed.
    int read = read(resultBuffer, 0, resultBuffer.length, timeout, encryptFlag);
    if (read < 0) {
      return Result.error(read);
    }
    if (read != resultBuffer.length) {
      return Result.error(CODE_ERROR);
    }
    LogUtils.v(TAG, "response [%s] ", HexStringUtils.bytesToHexString(resultBuffer));
    short status = BytesUtils.bytes2Short(resultBuffer, 0);
    if (status == PROTOCOL_ERROR) {
      return Result.error(CODE_ERROR);
    } else if (status != PROTOCOL_SUCCESS) {
      // no finger, press failed: no data, and a code that convertByte2Boolean reads as false
      return Result.error(status == PROTOCOL_NO_FINGER ? CODE_NO_FINGER : CODE_FAIL);
    }
    if (encryptFlag != 0) {
      try {
        // Decrypts only the payload after the header; the decrypted length is smaller than the
        // padded length read.
        byte[] decrypt = decryptAesCipher.doFinal(resultBuffer, 4, resultBuffer.length - 4);
        return Result.success(decrypt);
      } catch (Exception e) {
        e.printStackTrace();
        return Result.error(CODE_ERROR);
      }
    } else {
      return Result.success(Arrays.copyOfRange(resultBuffer, 4, resultBuffer.length));
    }
  }

  protected int write(byte[] buf, int off, int len, int timeout, int encryptFlag) {
    // Builds a 10-byte SCSI command block: opcode 0x71 for host-to-device, the encrypt flag at
    // byte 1, and the transfer length low byte at 7 and high byte at 8.
    byte[] command = new byte[10];
    command[0] = 0x71;
    command[1] = (byte) encryptFlag;
    command[7] = (byte) len;
    command[8] = (byte) (len >> 8);
    return fingerDriver.execScsiCommand(command, 10, 0, buf, off, len, timeout);
  }

  protected int read(byte[] buf, int off, int len, int timeout, int encryptFlag) {
    byte[] command = new byte[10];
    // Same block layout with opcode 0x72, and direction 1 so data flows from device to host.
    command[0] = 0x72;
    command[1] = (byte) encryptFlag;
    command[7] = (byte) len;
    command[8] = (byte) (len >> 8);
    return fingerDriver.execScsiCommand(command, 10, 1, buf, off, len, timeout);
  }
}
