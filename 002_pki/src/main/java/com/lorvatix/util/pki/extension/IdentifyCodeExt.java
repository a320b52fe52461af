/*
 * Carries an ASN.1 SET built by the caller under the identify code OID, and encode writes that set
 * unchanged as the extension value.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Set;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 个人身份标识码扩展项
 */
public class IdentifyCodeExt extends Extension {
    private ASN1Set value = null;

    public IdentifyCodeExt(ASN1Set value) {
        this.value = value;
        setOID(X509Extensions.IdentifyCode.getId());
    }

    public byte[] encode() throws PKIException {
        return encodeValue(value);
    }
}
