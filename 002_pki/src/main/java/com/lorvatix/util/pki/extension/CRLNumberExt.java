/*
 * Produces the CRL Number extension. The OID is fixed at construction, the number is supplied
 * later through SetCRLNumber, and encode writes that number as a DER INTEGER.
 */
package com.lorvatix.util.pki.extension;

import java.math.BigInteger;

import org.bouncycastle.asn1.DERInteger;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * CRL 号扩展项
 */
public class CRLNumberExt extends Extension {
    private BigInteger crlNumber = null;

    public CRLNumberExt() {
        setOID(X509Extensions.CRLNumber.getId());
    }

    /**
     * 设置 CRL 号
     * @param crlNumber CRL 号
     */
    public void SetCRLNumber(BigInteger crlNumber) {
        this.crlNumber = crlNumber;
    }

    public byte[] encode() throws PKIException {
        return encodeValue(new DERInteger(crlNumber));
    }
}
