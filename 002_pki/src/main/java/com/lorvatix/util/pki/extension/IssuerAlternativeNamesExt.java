/*
 * Carries a ready-made Issuer Alternative Name sequence of general names under its OID, and encode
 * DER-writes the sequence as given, without adding or checking names.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 颁发者可选名称扩展项
 */
public class IssuerAlternativeNamesExt extends Extension {
    private ASN1Sequence value = null;

    public IssuerAlternativeNamesExt(ASN1Sequence value) {
        this.value = value;
        setOID(X509Extensions.IssuerAlternativeName.getId());
    }

    public byte[] encode() throws PKIException {
        return encodeValue(value);
    }
}
