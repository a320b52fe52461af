/*
 * Decodes a ContentInfo that holds SignedData, takes its first SignerInfo, and looks for that
 * signer's certificate among the embedded certificates. Each candidate is parsed with the X.509
 * factory of the named provider. The matched certificate, digest OID, embedded content and
 * signature value are returned together as a PKCS7SignedData.
 */
package cn.com.brivotia.netsign.der.util;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * 解析PKCS#7签名包（DER/BER编码）
 */
public class PKCS7SignedDataParser {

	/**
	 * @param provider 解析证书所用的JCE提供者名称
	 */
	public static PKCS7SignedData parse(byte[] p7, String provider)
			throws IOException, CertificateException, NoSuchProviderException {
		SignedData sd = SignedData.getInstance(ContentInfo.getInstance(
				ASN1Object.fromByteArray(p7)).getContent());
		// Only the first signer is read; any later SignerInfos are not examined.
		SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
		// The signer must be identified by issuer and serial number. The issuer is kept in encoded
		// form for a byte-wise comparison below.
		IssuerAndSerialNumber isn = IssuerAndSerialNumber.getInstance(si.getSID().getId());
		byte[] issuer = isn.getName().getEncoded();
		CertificateFactory cf = CertificateFactory.getInstance("X.509", provider);
		X509Certificate signCert = null;
		for (Enumeration e = sd.getCertificates() == null ? null : sd.getCertificates().getObjects();
				e != null && e.hasMoreElements();) {
			X509Certificate c = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(
					((DEREncodable) e.nextElement()).getDERObject().getEncoded()));
			// Both the serial number and the encoded issuer bytes must match, and the loop stops
			// at the first hit. An absent certificate set, or no match, leaves signCert null.
			if (c.getSerialNumber().equals(isn.getSerialNumber().getValue())
					&& Arrays.equals(c.getIssuerX500Principal().getEncoded(), issuer)) {
				signCert = c;
				break;
			}
		}
		if (signCert == null)
			throw new CertificateException("签名包中没有签名者的证书");
		// Detached signatures have no encapsulated content and give null. Otherwise the content
		// must be an OCTET STRING.
		DEREncodable content = sd.getEncapContentInfo().getContent();
		return new PKCS7SignedData(signCert, si.getDigestAlgorithm().getObjectId().getId(),
				content == null ? null : ((ASN1OctetString) content).getOctets(),
				si.getEncryptedDigest().getOctets());
	}
}
