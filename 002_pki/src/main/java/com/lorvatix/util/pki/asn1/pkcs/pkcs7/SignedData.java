/*
 * ASN.1 model of PKCS#7 SignedData. Its digest algorithms, certificates, CRLs and signer infos can
 * be replaced through setters and then re-encoded with toASN1Object. Parsing reads the three fixed
 * leading fields in order, then sorts the remaining elements by form: tagged elements are the
 * optional certificate or CRL sets, and the untagged one is the signer set. Encoding writes the
 * fields in the standard order and leaves out a null certificate or CRL set, so parse, replace,
 * encode updates the structure.
 */
package com.lorvatix.util.pki.asn1.pkcs.pkcs7;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * PKCS#7 v1.5 SignedData ::= SEQUENCE { version INTEGER, digestAlgorithms SET, contentInfo ContentInfo,
 * certificates [0] IMPLICIT SET OPTIONAL, crls [1] IMPLICIT SET OPTIONAL, signerInfos SET }。
 * 复签时逐项替换，故各字段可写。
 */
public class SignedData extends ASN1Encodable {
    private DERInteger version;
    private ASN1Set digestAlgorithms;
    private ContentInfo contentInfo;
    private ASN1Set certificates;
    private ASN1Set crls;
    private ASN1Set signerInfos;

    public static SignedData getInstance(Object obj) {
        if (obj instanceof SignedData) {
            return (SignedData) obj;
        }
        return new SignedData(ASN1Sequence.getInstance(obj));
    }

    public SignedData(DERInteger version, ASN1Set digestAlgorithms, ContentInfo contentInfo,
            ASN1Set certificates, ASN1Set crls, ASN1Set signerInfos) {
        this.version = version;
        this.digestAlgorithms = digestAlgorithms;
        this.contentInfo = contentInfo;
        this.certificates = certificates;
        this.crls = crls;
        this.signerInfos = signerInfos;
    }

    private SignedData(ASN1Sequence seq) {
        Enumeration e = seq.getObjects();
        // The first three elements are taken in order with no length or type checks beyond the
        // casts.
        version = (DERInteger) e.nextElement();
        digestAlgorithms = (ASN1Set) e.nextElement();
        contentInfo = ContentInfo.getInstance(e.nextElement());
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (o instanceof ASN1TaggedObject) {
                ASN1TaggedObject tagged = (ASN1TaggedObject) o;
                // Tag 0 means certificates and any other tag number is taken as CRLs; false reads
                // the sets as implicitly tagged.
                if (tagged.getTagNo() == 0) {
                    certificates = ASN1Set.getInstance(tagged, false);
                } else {
                    crls = ASN1Set.getInstance(tagged, false);
                }
            } else {
                // Any untagged element after contentInfo becomes signerInfos; if several appear,
                // the last one is kept.
                signerInfos = (ASN1Set) o;
            }
        }
    }

    public ASN1Set getDigestAlgorithms() {
        return digestAlgorithms;
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    public ASN1Set getCertificates() {
        return certificates;
    }

    public ASN1Set getCrls() {
        return crls;
    }

    public ASN1Set getSignerInfos() {
        return signerInfos;
    }

    public void setDigestAlgorithms(ASN1Set digestAlgorithms) {
        this.digestAlgorithms = digestAlgorithms;
    }

    public void setCertificates(ASN1Set certificates) {
        this.certificates = certificates;
    }

    public void setCrls(ASN1Set crls) {
        this.crls = crls;
    }

    public void setSignerInfos(ASN1Set signerInfos) {
        this.signerInfos = signerInfos;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(digestAlgorithms);
        v.add(contentInfo);
        // Certificates and CRLs are re-tagged implicitly as [0] and [1], matching how they were
        // parsed.
        if (certificates != null) {
            v.add(new DERTaggedObject(false, 0, certificates));
        }
        if (crls != null) {
            v.add(new DERTaggedObject(false, 1, crls));
        }
        // signerInfos is always written last, after the optional sets, as the structure requires.
        v.add(signerInfos);
        return new DERSequence(v);
    }
}
