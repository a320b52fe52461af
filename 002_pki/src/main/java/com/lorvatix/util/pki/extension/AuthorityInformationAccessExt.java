/*
 * Holds an Authority Information Access sequence that the caller has already built, under its OID,
 * and encode DER-writes that sequence unchanged.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 机构信息访问扩展项
 */
public class AuthorityInformationAccessExt extends Extension {
    private ASN1Sequence value = null;

    public AuthorityInformationAccessExt(ASN1Sequence value) {
        this.value = value;
        setOID(X509Extensions.AuthorityInfoAccess.getId());
    }

    public byte[] encode() throws PKIException {
        return encodeValue(value);
    }
}
