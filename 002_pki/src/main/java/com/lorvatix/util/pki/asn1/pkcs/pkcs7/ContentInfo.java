/*
 * ASN.1 model of PKCS#7 ContentInfo. It is either parsed from a sequence via getInstance or built
 * from a type and optional content, and it re-encodes as DER through toASN1Object.
 */
package com.lorvatix.util.pki.asn1.pkcs.pkcs7;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * PKCS#7 ContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT ANY OPTIONAL }。
 * 内容可以省略（分离签名）。
 */
public class ContentInfo extends ASN1Encodable {
    private DERObjectIdentifier contentType;
    private DEREncodable content;

    public static ContentInfo getInstance(Object obj) {
        // An existing instance is returned as is; anything else goes through
        // ASN1Sequence.getInstance, which rejects objects it cannot treat as a sequence.
        if (obj instanceof ContentInfo) {
            return (ContentInfo) obj;
        }
        return new ContentInfo(ASN1Sequence.getInstance(obj));
    }

    private ContentInfo(ASN1Sequence seq) {
        // Element 0 is cast directly, so a sequence that does not start with an OID throws
        // ClassCastException.
        contentType = (DERObjectIdentifier) seq.getObjectAt(0);
        if (seq.size() > 1) {
            // getObject unwraps the explicit [0] tag, so content holds the inner value rather than
            // the tagged wrapper.
            content = ((ASN1TaggedObject) seq.getObjectAt(1)).getObject();
        }
    }

    public ContentInfo(DERObjectIdentifier contentType) {
        this(contentType, null);
    }

    public ContentInfo(DERObjectIdentifier contentType, DEREncodable content) {
        this.contentType = contentType;
        this.content = content;
    }

    public DERObjectIdentifier getContentType() {
        return contentType;
    }

    public DEREncodable getContent() {
        return content;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(contentType);
        // Null content omits the [0] field entirely, giving the detached form; when present, the
        // tag is rebuilt as explicit to mirror parsing.
        if (content != null) {
            v.add(new DERTaggedObject(true, 0, content));
        }
        return new DERSequence(v);
    }
}
