/*
 * Holds a prepared Name Constraints sequence under its OID. encode outputs its DER encoding
 * directly, so the permitted and excluded subtrees are built by the caller.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 名称限制扩展项
 */
public class NameConstraintsExt extends Extension {
    private ASN1Sequence value = null;

    public NameConstraintsExt(ASN1Sequence value) {
        this.value = value;
        setOID(X509Extensions.NameConstraints.getId());
    }

    public byte[] encode() throws PKIException {
        return encodeValue(value);
    }
}
