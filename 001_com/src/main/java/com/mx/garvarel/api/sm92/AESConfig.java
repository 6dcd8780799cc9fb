/*
 * Immutable holder of the four strings a cipher needs for encrypted captures. It only stores them,
 * so key length and the mode and padding names are checked by whoever builds the cipher.
 */
package com.mx.garvarel.api.sm92;

/**
 * AES key, IV, mode and padding for encrypted captures, e.g. ("0123456789abcdef", "", "ECB",
 * "PKCS5Padding"). An empty or null IV means a mode without one.
 */
public class AESConfig {

    private final String key;
    private final String iv;
    private final String mode;
    private final String padding;

    public AESConfig(String key, String iv, String mode, String padding) {
        this.key = key;
        this.iv = iv;
        this.mode = mode;
        this.padding = padding;
    }

    public String getKey() {
        return key;
    }

    public String getIv() {
        return iv;
    }

    public String getMode() {
        return mode;
    }

    public String getPadding() {
        return padding;
    }
}
