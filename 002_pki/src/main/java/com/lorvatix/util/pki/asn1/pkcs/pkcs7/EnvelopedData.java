/*
 * ASN.1 model of PKCS#7 EnvelopedData that is either parsed from a three-element sequence or built
 * from its parts. toASN1Object writes the same three fields back in the same order. Each element
 * of the recipient set can be turned into a RecipientInfo through its getInstance.
 */
package com.lorvatix.util.pki.asn1.pkcs.pkcs7;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

/**
 * PKCS#7 v1.5 EnvelopedData ::= SEQUENCE { version INTEGER, recipientInfos SET OF RecipientInfo,
 * encryptedContentInfo EncryptedContentInfo }。
 */
public class EnvelopedData extends ASN1Encodable {
    private DERInteger version;
    private ASN1Set recipientInfos;
    private EncryptedContentInfo encryptedContentInfo;

    public static EnvelopedData getInstance(Object obj) {
        if (obj instanceof EnvelopedData) {
            return (EnvelopedData) obj;
        }
        return new EnvelopedData(ASN1Sequence.getInstance(obj));
    }

    public EnvelopedData(DERInteger version, ASN1Set recipientInfos,
            EncryptedContentInfo encryptedContentInfo) {
        this.version = version;
        this.recipientInfos = recipientInfos;
        this.encryptedContentInfo = encryptedContentInfo;
    }

    private EnvelopedData(ASN1Sequence seq) {
        // Reads the fixed positions 0, 1 and 2; version is cast rather than converted, so it must
        // already be a DERInteger.
        version = (DERInteger) seq.getObjectAt(0);
        recipientInfos = ASN1Set.getInstance(seq.getObjectAt(1));
        encryptedContentInfo = EncryptedContentInfo.getInstance(seq.getObjectAt(2));
    }

    public ASN1Set getRecipientInfos() {
        return recipientInfos;
    }

    public EncryptedContentInfo getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // All three fields are added unconditionally, so each is expected to be set before
        // encoding.
        v.add(version);
        v.add(recipientInfos);
        v.add(encryptedContentInfo);
        return new DERSequence(v);
    }
}
