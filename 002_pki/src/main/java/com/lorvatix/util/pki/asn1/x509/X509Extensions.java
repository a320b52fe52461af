/*
 * Subclass of BouncyCastle's extension collection that only forwards both constructors. It adds
 * the identifiers for personal and enterprise identity extensions, so code can name them as
 * X509Extensions constants.
 */
package com.lorvatix.util.pki.asn1.x509;

import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * BouncyCastle 的证书扩展项集合，加上 GM/T 0015 的个人与企业标识扩展项标识符（1.2.156.10260.4.1.*）。
 */
public class X509Extensions extends org.bouncycastle.asn1.x509.X509Extensions {
    /** 个人身份标识码 */
    public static final DERObjectIdentifier IdentifyCode = new DERObjectIdentifier("1.2.156.10260.4.1.1");
    /** 个人社会保险号 */
    public static final DERObjectIdentifier InsuranceNumber = new DERObjectIdentifier("1.2.156.10260.4.1.2");
    /** 企业工商注册号 */
    public static final DERObjectIdentifier ICRegistrationNumber = new DERObjectIdentifier("1.2.156.10260.4.1.3");
    /** 企业组织机构代码 */
    public static final DERObjectIdentifier OrganizationCode = new DERObjectIdentifier("1.2.156.10260.4.1.4");
    /** 企业税号 */
    public static final DERObjectIdentifier TaxationNumber = new DERObjectIdentifier("1.2.156.10260.4.1.5");

    /**
     * Parses an encoded Extensions sequence; TBSCertificateStructure uses this constructor to
     * re-wrap the extensions BouncyCastle already parsed.
     */
    public X509Extensions(ASN1Sequence seq) {
        super(seq);
    }

    public X509Extensions(Hashtable extensions) {
        super(extensions);
    }
}
