/*
 * Wraps a Policy Constraints sequence built by the caller under its OID, and encode returns the
 * DER form of that sequence as given, without reading its fields.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 策略限制扩展项
 */
public class PolicyConstraintsExt extends Extension {
    private ASN1Sequence value = null;

    public PolicyConstraintsExt(ASN1Sequence value) {
        this.value = value;
        setOID(X509Extensions.PolicyConstraints.getId());
    }

    public byte[] encode() throws PKIException {
        return encodeValue(value);
    }
}
