/*
 * Lets BouncyCastle parse the to-be-signed certificate, then re-parses its extensions into the
 * toolkit's X509Extensions. getExtensions returns that subclass, or null when the certificate has
 * no extensions.
 */
package com.lorvatix.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * BouncyCastle 的待签名证书结构，扩展项以工具包自己的 X509Extensions 返回。
 */
public class TBSCertificateStructure extends org.bouncycastle.asn1.x509.TBSCertificateStructure {
    private X509Extensions ownExtensions;

    public TBSCertificateStructure(ASN1Sequence seq) {
        super(seq);
        org.bouncycastle.asn1.x509.X509Extensions ext = super.getExtensions();
        if (ext != null) {
            ownExtensions = new X509Extensions((ASN1Sequence) ext.getDERObject());
        }
    }

    public X509Extensions getExtensions() {
        return ownExtensions;
    }
}
