/*
 * Carries an organization code as a ready DER PrintableString under its extension OID. encode
 * writes the string unchanged and applies no format check to the code.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.DERPrintableString;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 企业组织机构代码扩展项
 */
public class OrganizationCodeExt extends Extension {
    private DERPrintableString value = null;

    public OrganizationCodeExt(DERPrintableString value) {
        this.value = value;
        setOID(X509Extensions.OrganizationCode.getId());
    }

    public byte[] encode() throws PKIException {
        return encodeValue(value);
    }
}
