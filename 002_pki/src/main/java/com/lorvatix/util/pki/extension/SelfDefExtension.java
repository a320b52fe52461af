/*
 * Holds an extension value defined by the caller, together with a type name, and sets no OID
 * itself. Only the type and the value's class decide how encode produces the bytes.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObject;

import com.lorvatix.util.pki.PKIException;

/**
 * 自定义扩展项：扩展值对象与其类型名（Boolean、Integer、UTF-8 String、Printable String、IA5 String、User Defined）。
 * User Defined 类型的扩展值是包在 OCTET STRING 里的原始字节，编码时原样写回。
 */
public class SelfDefExtension extends Extension {
    private DERObject value = null;
    private String type = null;

    public SelfDefExtension(DERObject value, String type) {
        this.value = value;
        this.type = type;
    }

    public byte[] encode() throws PKIException {
        // Any other type, or a User Defined value that is not an octet string, is DER-encoded as
        // normal.
        if ("User Defined".equals(type) && value instanceof ASN1OctetString) {
            return ((ASN1OctetString) value).getOctets();
        }
        return encodeValue(value);
    }
}
