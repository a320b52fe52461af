/*
 * Wraps one BouncyCastle signer and passes the SID, the signed attributes and verification
 * straight through. getSignedMAC adds a reader for a MAC address that is stored with a prefix as
 * an octet string among the signed attributes. The package-private getSigner lets other classes in
 * this package reach the wrapped object.
 */
package com.lorvatix.util.pki.cms;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerId;

import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * 一个签名者的信息（BouncyCastle SignerInformation），另可读出签名属性中的 MAC 地址。
 */
public class SignerInformation {
    // MAC地址属性值的前缀，与签名时写入的相同
    private static final String MAC_ID = "CFCASECLD";

    private final org.bouncycastle.cms.SignerInformation signer;

    SignerInformation(org.bouncycastle.cms.SignerInformation signer) {
        this.signer = signer;
    }

    org.bouncycastle.cms.SignerInformation getSigner() {
        return signer;
    }

    public SignerId getSID() {
        return signer.getSID();
    }

    public AttributeTable getSignedAttributes() {
        return signer.getSignedAttributes();
    }

    public boolean verify(X509Certificate cert, String provider) throws NoSuchAlgorithmException,
            NoSuchProviderException, CertificateExpiredException, CertificateNotYetValidException, CMSException {
        return signer.verify(cert, provider);
    }

    /**
     * 签名属性中的 MAC 地址（去掉前缀）；没有该属性或前缀不符时为 null。
     */
    public String getSignedMAC() {
        AttributeTable attrs = signer.getSignedAttributes();
        // A signer without signed attributes has a null table, and that case returns null instead
        // of throwing.
        Attribute attr = attrs == null ? null : attrs.get(PKCSObjectIdentifiers.id_ct_MACAddress);
        if (attr == null) {
            return null;
        }
        // Only the first value of the attribute is read, and any further values are ignored.
        DEREncodable value = attr.getAttrValues().getObjectAt(0);
        if (!(value instanceof ASN1OctetString)) {
            return null;
        }
        // The bytes are decoded with the platform default charset before the prefix is searched
        // for.
        String mac = new String(((ASN1OctetString) value).getOctets());
        if (mac.indexOf(MAC_ID) == -1) {
            return null;
        }
        // The prefix's length is cut from the front, so a value made of MAC_ID followed by an
        // address yields only the address.
        return mac.substring(MAC_ID.length());
    }
}
