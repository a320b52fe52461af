/*
 * Wraps an already-built Certificate Policies sequence under its OID. encode only DER-encodes the
 * given sequence, so the policy identifiers and qualifiers come from the caller.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 证书策略扩展项
 */
public class CertificatePoliciesExt extends Extension {
    private ASN1Sequence value = null;

    public CertificatePoliciesExt(ASN1Sequence value) {
        this.value = value;
        setOID(X509Extensions.CertificatePolicies.getId());
    }

    public byte[] encode() throws PKIException {
        return encodeValue(value);
    }
}
