/*
 * ASN.1 model of one certificate extension. It is built from parts or parsed from a two- or
 * three-element sequence, and re-encoded with the DEFAULT FALSE rule applied to the critical flag.
 */
package com.lorvatix.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;

/**
 * 已编码的证书扩展项：Extension ::= SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE, extnValue OCTET STRING }
 */
public class Extension extends ASN1Encodable {
    private DERObjectIdentifier extnID;
    private boolean critical;
    private ASN1OctetString extnValue;

    public Extension(DERObjectIdentifier extnID, boolean critical, ASN1OctetString extnValue) {
        this.extnID = extnID;
        this.critical = critical;
        this.extnValue = extnValue;
    }

    public Extension(ASN1Sequence seq) {
        extnID = DERObjectIdentifier.getInstance(seq.getObjectAt(0));
        // Only a three-element sequence carries the critical flag; with two elements critical
        // stays false, the default.
        if (seq.size() == 3) {
            critical = DERBoolean.getInstance(seq.getObjectAt(1)).isTrue();
        }
        // The value is always the last element, so one index serves both lengths: index 1 for two
        // elements, index 2 for three.
        extnValue = ASN1OctetString.getInstance(seq.getObjectAt(seq.size() - 1));
    }

    public DERObjectIdentifier getExtnID() {
        return extnID;
    }

    public boolean getCritical() {
        return critical;
    }

    public ASN1OctetString getExtnValue() {
        return extnValue;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(extnID);
        // DER does not encode a default value, so false is omitted; a parsed non-critical
        // extension therefore re-encodes without the boolean.
        if (critical) {
            v.add(new DERBoolean(true));
        }
        v.add(extnValue);
        return new DERSequence(v);
    }
}
