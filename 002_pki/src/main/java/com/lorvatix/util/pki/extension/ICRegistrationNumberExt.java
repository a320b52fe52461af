/*
 * Carries a ready-made DER PrintableString under the IC registration number OID and encodes it as
 * it is, with no check on the string's content.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.DERPrintableString;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 企业工商注册号扩展项
 */
public class ICRegistrationNumberExt extends Extension {
    private DERPrintableString value = null;

    public ICRegistrationNumberExt(DERPrintableString value) {
        this.value = value;
        setOID(X509Extensions.ICRegistrationNumber.getId());
    }

    public byte[] encode() throws PKIException {
        return encodeValue(value);
    }
}
