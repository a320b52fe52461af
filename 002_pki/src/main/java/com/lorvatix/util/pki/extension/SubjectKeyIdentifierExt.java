/*
 * Holds a subject key identifier as a DER OCTET STRING. getSubKeyIdentifier returns the raw
 * identifier bytes, while encode returns the full octet-string encoding.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.DEROctetString;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 主题密钥标识符扩展项
 */
public class SubjectKeyIdentifierExt extends Extension {
    private DEROctetString value = null;

    public SubjectKeyIdentifierExt(DEROctetString value) {
        this.value = value;
        setOID(X509Extensions.SubjectKeyIdentifier.getId());
    }

    /**
     * 取得主题密钥标识符
     * @return 密钥标识符
     */
    public byte[] getSubKeyIdentifier() {
        // Returns the contents without the octet-string tag and length bytes.
        return value.getOctets();
    }

    public byte[] encode() throws PKIException {
        return encodeValue(value);
    }
}
