/*
 * Lets BouncyCastle parse a certificate, and additionally parses element 0, the to-be-signed part,
 * into the toolkit's TBSCertificateStructure. getTBSCertificate therefore returns the subclass
 * whose getExtensions gives toolkit X509Extensions, and the unique-ID getters read from that same
 * parsed part.
 */
package com.lorvatix.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;

/**
 * BouncyCastle 的证书结构，待签名部分以工具包自己的 TBSCertificateStructure 返回，并可取颁发者与主题的唯一标识符。
 */
public class X509CertificateStructure extends org.bouncycastle.asn1.x509.X509CertificateStructure {
    private TBSCertificateStructure ownTbsCert;

    public static X509CertificateStructure getInstance(Object obj) {
        if (obj instanceof X509CertificateStructure) {
            return (X509CertificateStructure) obj;
        }
        return new X509CertificateStructure(ASN1Sequence.getInstance(obj));
    }

    public X509CertificateStructure(ASN1Sequence seq) {
        super(seq);
        // The to-be-signed part is parsed a second time here, separately from the superclass's own
        // copy.
        ownTbsCert = new TBSCertificateStructure(ASN1Sequence.getInstance(seq.getObjectAt(0)));
    }

    public TBSCertificateStructure getTBSCertificate() {
        return ownTbsCert;
    }

    public DERBitString getSubjectUniqueId() {
        return ownTbsCert.getSubjectUniqueId();
    }

    public DERBitString getIssuerUniqueId() {
        return ownTbsCert.getIssuerUniqueId();
    }
}
