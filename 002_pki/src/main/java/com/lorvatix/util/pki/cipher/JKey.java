/*
 * Carries a key between callers and a Session: a type tag with either the key bytes or a device
 * key number, plus optional parameter bytes.
 */
package com.lorvatix.util.pki.cipher;

/**
 * 密钥：类型标签加密钥数据（软密钥：公钥为 X.509 SubjectPublicKeyInfo，私钥为 PKCS#8，对称密钥为原始字节），
 * 或类型标签加设备中的密钥号（硬件密钥）。
 */
public class JKey {
    private String keyType;
    private byte[] key;
    /**
     * Stays -1 when the byte constructor is used, so -1 means the key has no device key number.
     */
    private long keyID = -1;
    private byte[] keyParam;

    public JKey(String keyType, byte[] key) {
        this.keyType = keyType;
        this.key = key;
    }

    public JKey(String keyType, long keyID) {
        this.keyType = keyType;
        this.keyID = keyID;
    }

    public String getKeyType() {
        return keyType;
    }

    public byte[] getKey() {
        return key;
    }

    public long getKeyID() {
        return keyID;
    }

    public byte[] getKeyParam() {
        return keyParam;
    }

    public void setKeyParam(byte[] keyParam) {
        this.keyParam = keyParam;
    }
}
