/*
 * Builds the Authority Key Identifier extension either by parsing an existing sequence or from the
 * issuer's public key. After that, callers may set the issuer name and serial number before encode
 * assembles the sequence. Each of the three parts is kept on its own and written only when it is
 * non-null, so any combination of them can be encoded.
 */
package com.lorvatix.util.pki.extension;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Name;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;
import com.lorvatix.util.pki.cipher.JKey;

/**
 * 机构密钥标识符扩展项：密钥标识符、颁发机构证书的颁发者名和序列号，各自可选。
 */
public class AuthorityKeyIdentifierExt extends Extension {
    private byte[] keyIdentifier = null;
    private GeneralNames authorityCertIssuer = null;
    private BigInteger authorityCertSerialNumber = null;

    public AuthorityKeyIdentifierExt(ASN1Sequence value) {
        // Parsing with BouncyCastle fills all three fields, and a field stays null when its part
        // is absent from the given sequence.
        AuthorityKeyIdentifier aki = new AuthorityKeyIdentifier(value);
        keyIdentifier = aki.getKeyIdentifier();
        authorityCertIssuer = aki.getAuthorityCertIssuer();
        authorityCertSerialNumber = aki.getAuthorityCertSerialNumber();
        setOID(X509Extensions.AuthorityKeyIdentifier.getId());
    }

    /**
     * 以颁发机构公钥构造，密钥标识符为公钥位串的 SHA-1 摘要
     * @param pubKey 颁发机构公钥
     * @throws PKIException 公钥转换失败
     */
    public AuthorityKeyIdentifierExt(JKey pubKey) throws PKIException {
        try {
            // Only the key identifier is taken from the BouncyCastle object built from the
            // SubjectPublicKeyInfo. The issuer and serial stay null until their setters are
            // called. Any failure is wrapped as error 850304.
            keyIdentifier = new AuthorityKeyIdentifier(Parser.key2SPKI(pubKey)).getKeyIdentifier();
        } catch (Exception ex) {
            throw new PKIException("850304", "公钥转换为主题公钥信息失败", ex);
        }
        setOID(X509Extensions.AuthorityKeyIdentifier.getId());
    }

    /**
     * 设置颁发机构证书的颁发者名
     * @param issuer 颁发者 DN
     */
    public void setAuthorityCertIssuer(String issuer) {
        // The DN string becomes a single directoryName GeneralName, which replaces any issuer set
        // earlier.
        authorityCertIssuer = new GeneralNames(new GeneralName(new X509Name(issuer)));
    }

    /**
     * 设置颁发机构证书的序列号
     * @param serialNumber 序列号
     */
    public void setAuthorityCertSerialNumber(BigInteger serialNumber) {
        authorityCertSerialNumber = serialNumber;
    }

    public byte[] encode() throws PKIException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        if (keyIdentifier != null) {
            // The implicit tags [0], [1] and [2] follow the AuthorityKeyIdentifier layout. If all
            // three fields are null, the result is an empty sequence.
            v.add(new DERTaggedObject(false, 0, new DEROctetString(keyIdentifier)));
        }
        if (authorityCertIssuer != null) {
            v.add(new DERTaggedObject(false, 1, authorityCertIssuer));
        }
        if (authorityCertSerialNumber != null) {
            v.add(new DERTaggedObject(false, 2, new DERInteger(authorityCertSerialNumber)));
        }
        return encodeValue(new DERSequence(v));
    }
}
