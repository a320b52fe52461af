/*
 * Stores a Basic Constraints sequence that the caller has built, under its OID. encode DER-writes
 * it unchanged, so the cA flag and path length are left to whoever built the sequence.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 基本限制扩展项
 */
public class BasicConstraintsExt extends Extension {
    private ASN1Sequence value = null;

    public BasicConstraintsExt(ASN1Sequence value) {
        this.value = value;
        setOID(X509Extensions.BasicConstraints.getId());
    }

    public byte[] encode() throws PKIException {
        return encodeValue(value);
    }
}
