/*
 * Encrypts and decrypts byte arrays with AES through the JCE Cipher, taking the full
 * transformation string, such as AES/CBC/PKCS5Padding, from the caller. Both methods build the key
 * and the optional IV from string bytes in the platform default charset, so both sides must use
 * the same charset.
 */
package com.mx.garvarel.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES128Utils {


    public static byte[] encrypt(String transformation, String key, String iv, byte[] data) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        //创建密码器
        Cipher cipher = Cipher.getInstance(transformation);
        //初始化
        if (iv == null || iv.length() == 0) {
            // Without an IV the cipher gets only the key; this suits ECB, while a CBC cipher in
            // encrypt mode picks its own random IV, which this method does not return.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
        } else {
            IvParameterSpec zeroIv = new IvParameterSpec(iv.getBytes());
            // Key bytes must number 16, 24 or 32 or init throws InvalidKeyException; for CBC the
            // IV must be 16 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), zeroIv);
        }
        //加密data
        return cipher.doFinal(data);
    }



    public static byte[] decrypt(String transformation, String key, String iv, byte[] content) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        //创建密码器
        Cipher cipher = Cipher.getInstance(transformation);
        //初始化
        if (iv == null || iv.length() == 0) {
            // A CBC cipher in decrypt mode with no IV makes init throw, because the IV used to
            // encrypt cannot be recovered here.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
        } else {
            IvParameterSpec zeroIv = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), zeroIv);
        }
        //解密content
        return cipher.doFinal(content);
    }



}
