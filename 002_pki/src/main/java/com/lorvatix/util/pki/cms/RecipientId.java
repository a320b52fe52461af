/*
 * Wraps a BouncyCastle recipient identifier and converts its parts into the forms the rest of this
 * library compares against. The issuer is re-encoded and printed through X509Name, and the subject
 * key identifier is unwrapped from its DER OCTET STRING. Each accessor returns null when the
 * identifier lacks that part.
 */
package com.lorvatix.util.pki.cms;

import java.io.IOException;
import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * 接收者标识：颁发者取 X509Name 的字符串形式（与 X509Cert.getIssuer() 相同），主题密钥标识符取原始字节
 * （BouncyCastle 的 RecipientId 给出 RFC 2253 顺序的颁发者和 DER 编码的标识符）。
 */
public class RecipientId {
    private final org.bouncycastle.cms.RecipientId rid;

    RecipientId(org.bouncycastle.cms.RecipientId rid) {
        this.rid = rid;
    }

    public String getIssuerAsString() throws IOException {
        X500Principal issuer = rid.getIssuer();
        if (issuer == null) {
            return null;
        }
        return X509Name.getInstance(ASN1Object.fromByteArray(issuer.getEncoded())).toString();
    }

    public BigInteger getSerialNumber() {
        return rid.getSerialNumber();
    }

    public byte[] getSubjectKeyIdentifier() throws IOException {
        byte[] encoded = rid.getSubjectKeyIdentifier();
        if (encoded == null) {
            return null;
        }
        return ASN1OctetString.getInstance(ASN1Object.fromByteArray(encoded)).getOctets();
    }
}
