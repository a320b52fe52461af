/*
 * Wraps a DER PrintableString holding an insurance number under its own extension OID. encode
 * writes that string unchanged, so any format rules belong to the caller.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.DERPrintableString;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 个人社会保险号扩展项
 */
public class InsuranceNumberExt extends Extension {
    private DERPrintableString value = null;

    public InsuranceNumberExt(DERPrintableString value) {
        this.value = value;
        setOID(X509Extensions.InsuranceNumber.getId());
    }

    public byte[] encode() throws PKIException {
        return encodeValue(value);
    }
}
