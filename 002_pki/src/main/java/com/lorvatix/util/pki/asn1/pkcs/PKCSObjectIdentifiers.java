/*
 * Adds object identifiers to BouncyCastle's PKCS set: digests, DSA signing, symmetric ciphers and
 * a signer MAC-address attribute, all reachable through this one interface. As interface fields
 * they are implicitly public static final constants.
 */
package com.lorvatix.util.pki.asn1.pkcs;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * BouncyCastle 的 PKCS 对象标识符，加上工具包另用的摘要、对称算法和签名属性标识符。
 */
public interface PKCSObjectIdentifiers extends org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers {
    DERObjectIdentifier sha1 = new DERObjectIdentifier("1.3.14.3.2.26");
    DERObjectIdentifier sha256 = new DERObjectIdentifier("2.16.840.1.101.3.4.2.1");
    DERObjectIdentifier sha512 = new DERObjectIdentifier("2.16.840.1.101.3.4.2.3");
    DERObjectIdentifier sm3 = new DERObjectIdentifier("1.2.156.10197.1.401");
    DERObjectIdentifier sha1WithDSA = new DERObjectIdentifier("1.2.840.10040.4.3");

    DERObjectIdentifier desEncryption = new DERObjectIdentifier("1.3.14.3.2.6");
    DERObjectIdentifier desCBCEncryption = new DERObjectIdentifier("1.3.14.3.2.7");
    /** DESede-ECB 没有 PKCS 标识符，取 OIW 的 1.3.14.3.2.17 */
    DERObjectIdentifier des3Encryption = new DERObjectIdentifier("1.3.14.3.2.17");
    DERObjectIdentifier des3CBCEncryption = new DERObjectIdentifier("1.2.840.113549.3.7");
    DERObjectIdentifier rc2Encryption = new DERObjectIdentifier("1.2.840.113549.3.3");
    DERObjectIdentifier rc2CBCEncryption = new DERObjectIdentifier("1.2.840.113549.3.2");
    DERObjectIdentifier rc4Encryption = new DERObjectIdentifier("1.2.840.113549.3.4");
    DERObjectIdentifier AES_ECB = new DERObjectIdentifier("2.16.840.1.101.3.4.1.1");
    DERObjectIdentifier AES_CBC = new DERObjectIdentifier("2.16.840.1.101.3.4.1.2");

    /**
     * These are aliases of the inherited BouncyCastle identifiers under shorter names, so both
     * names refer to the same object.
     */
    DERObjectIdentifier pbeWithSHAAnd2DESCBC = pbeWithSHAAnd2_KeyTripleDES_CBC;
    DERObjectIdentifier pbeWithSHAAnd3DESCBC = pbeWithSHAAnd3_KeyTripleDES_CBC;

    /**
     * 签名属性：签名者的 MAC 地址。私有标识符，取自 UUID 弧 2.25（ITU-T X.667，无需注册），只在此处定义。
     */
    DERObjectIdentifier id_ct_MACAddress = new DERObjectIdentifier("2.25.59584455282188656631154564975713114662");
}
