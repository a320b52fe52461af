package com.lorvatix.util.pki.asn1.x9;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * BouncyCastle 的 X9 对象标识符，加上 SM3withSM2 签名算法。
 */
public interface X9ObjectIdentifiers extends org.bouncycastle.asn1.x9.X9ObjectIdentifiers {
    /**
     * Signature OID for SM2 with the SM3 digest, on the 1.2.156.10197 arc.
     */
    DERObjectIdentifier sm3_with_SM2 = new DERObjectIdentifier("1.2.156.10197.1.501");
}
