/*
 * Defines the cryptographic operations the library asks of a backend, in terms of Mechanism, JKey
 * and raw bytes. Most operations come in a byte-array form and in a stream or file form for long
 * input. Signing, MAC and encryption each have a matching verify or decrypt method. Key generation
 * returns JKey or JKeyPair values that later calls take back unchanged. The CMS classes in this
 * library reach all key operations only through this interface, so one code path serves any
 * implementation.
 */
package com.lorvatix.util.pki.cipher;

import java.io.InputStream;

import com.lorvatix.util.pki.PKIException;

/**
 * 密码会话：软库与各硬件库实现的密码运算接口。
 */
public interface Session {
    byte[] digest(Mechanism mechanism, byte[] sourceData) throws PKIException;

    byte[] digest(Mechanism mechanism, InputStream sourceData, int bufferSize) throws PKIException;

    byte[] mac(Mechanism mechanism, JKey key, byte[] sourceData) throws PKIException;

    byte[] mac(Mechanism mechanism, JKey key, InputStream sourceData) throws PKIException;

    boolean verifyMac(Mechanism mechanism, JKey key, byte[] sourceData, byte[] macData) throws PKIException;

    boolean verifyMac(Mechanism mechanism, JKey key, InputStream sourceData, byte[] macData) throws PKIException;

    /**
     * The CMS signer in this library passes the collected signed-attribute bytes as sourceData and
     * uses the returned bytes directly as the signature value.
     */
    byte[] sign(Mechanism mechanism, JKey prvKey, byte[] sourceData) throws PKIException;

    byte[] sign(Mechanism mechanism, JKey prvKey, InputStream sourceData) throws PKIException;

    boolean verifySign(Mechanism mechanism, JKey pubKey, byte[] sourceData, byte[] signData) throws PKIException;

    boolean verifySign(Mechanism mechanism, JKey pubKey, InputStream sourceData, byte[] signData) throws PKIException;

    /**
     * EnvelopedHelper calls this with RSA/ECB/PKCS1PADDING and an RSA_Public key to wrap each
     * recipient's copy of the session key.
     */
    byte[] encrypt(Mechanism mechanism, JKey enKey, byte[] sourceData) throws PKIException;

    void encrypt(Mechanism mechanism, JKey enKey, String sourceFile, String encFile, int bufferSize) throws PKIException;

    byte[] decrypt(Mechanism mechanism, JKey deKey, byte[] encryptedData) throws PKIException;

    void decrypt(Mechanism mechanism, JKey deKey, String encryptedFile, String srcFile, int bufferSize) throws PKIException;

    /**
     * EnvelopedHelper asks for DES with 64, DESede with 192 and RC4 with 128 as keyLength, then
     * reads the key bytes back through JKey.getKey.
     */
    JKey generateKey(Mechanism mechanism, int keyLength) throws PKIException;

    JKeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException;

    JKeyPair generateKeyPair(Mechanism mechanism, int keyLength, int keyE) throws PKIException;

    boolean destroyKeyPair(Mechanism mechanism) throws PKIException;

    JKey generatePBEKey(Mechanism mechanism, char[] password) throws PKIException;

    byte[] generateRandom(Mechanism mechanism, int length) throws PKIException;

    boolean createCertObject(byte[] dn, byte[] certData, byte[] keyId) throws PKIException;

    boolean destroyCertObject(byte[] dn, byte[] keyId) throws PKIException;

    byte[] getCertObject(byte[] keyId) throws PKIException;

    JKey getKeyInfo(JKey key) throws PKIException;

    byte[] keyDiv(Mechanism mechanism, JKey workKey, JKey transKey, byte[] sourceData) throws PKIException;

    byte[] transKeyToLMKEnc(Mechanism mechanism, JKey transKey, byte[] encryptedData) throws PKIException;

    byte[] lmkTotransKeyEnc(Mechanism mechanism, JKey transKey, byte[] encryptedData) throws PKIException;

    MainKey getMainKeyInfo(JKey key) throws PKIException;

    TransKey getTransKeyInfo(JKey key) throws PKIException;

    /**
     * 会话所用的 JCE 提供者名；只有 JCEHardLib 用设备自己的提供者，其余为 "BC"。
     */
    default String getProvider() {
        return "BC";
    }
}
