/*
 * Keeps a prepared CRL Distribution Points sequence, with its OID fixed at construction, and
 * encode returns that sequence's DER form without inspecting its distribution points.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * CRL分布点扩展项
 */
public class CRLDistributionPointsExt extends Extension {
    private ASN1Sequence value = null;

    public CRLDistributionPointsExt(ASN1Sequence value) {
        this.value = value;
        setOID(X509Extensions.CRLDistributionPoints.getId());
    }

    public byte[] encode() throws PKIException {
        return encodeValue(value);
    }
}
