/*
 * ASN.1 model of a PKCS#7 v1.5 RecipientInfo: one recipient named by certificate issuer and serial
 * number, plus the algorithm used to encrypt the content key and the encrypted key bytes. It is
 * parsed from a four-element sequence or built from its parts, and toASN1Object writes those four
 * fields back in the same order as parsing reads them.
 */
package com.lorvatix.util.pki.asn1.pkcs.pkcs7;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * PKCS#7 v1.5 RecipientInfo ::= SEQUENCE { version INTEGER, issuerAndSerialNumber IssuerAndSerialNumber,
 * keyEncryptionAlgorithm AlgorithmIdentifier, encryptedKey OCTET STRING }。
 */
public class RecipientInfo extends ASN1Encodable {
    private DERInteger version;
    private IssuerAndSerialNumber issuerAndSerialNumber;
    private AlgorithmIdentifier keyEncryptionAlgorithm;
    private ASN1OctetString encryptedKey;

    public static RecipientInfo getInstance(Object obj) {
        if (obj instanceof RecipientInfo) {
            return (RecipientInfo) obj;
        }
        return new RecipientInfo(ASN1Sequence.getInstance(obj));
    }

    public RecipientInfo(DERInteger version, IssuerAndSerialNumber issuerAndSerialNumber,
            AlgorithmIdentifier keyEncryptionAlgorithm, ASN1OctetString encryptedKey) {
        this.version = version;
        this.issuerAndSerialNumber = issuerAndSerialNumber;
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
        this.encryptedKey = encryptedKey;
    }

    private RecipientInfo(ASN1Sequence seq) {
        // Fields come from the fixed positions 0 to 3. version is cast directly, so it must
        // already be a DERInteger, while the other three go through getInstance converters.
        version = (DERInteger) seq.getObjectAt(0);
        issuerAndSerialNumber = IssuerAndSerialNumber.getInstance(seq.getObjectAt(1));
        keyEncryptionAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(2));
        // Holds the content-encryption key as encrypted for this recipient. Decrypting it needs
        // the private key of the certificate named by issuerAndSerialNumber, using
        // keyEncryptionAlgorithm.
        encryptedKey = ASN1OctetString.getInstance(seq.getObjectAt(3));
    }

    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return issuerAndSerialNumber;
    }

    public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm;
    }

    public ASN1OctetString getEncryptedKey() {
        return encryptedKey;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // There is no version getter; the version is kept only so it can be re-encoded.
        v.add(version);
        v.add(issuerAndSerialNumber);
        v.add(keyEncryptionAlgorithm);
        v.add(encryptedKey);
        return new DERSequence(v);
    }
}
