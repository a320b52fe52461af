/*
 * Verifies a PKCS#7 signed message against data that the caller supplies. The constructor parses
 * the input twice. PKCS7SignedDataParser yields the signer certificate, content, digest OID and
 * signature, and a direct decode of the first SignerInfo yields its signed attributes and their
 * message digest, if present. update only buffers data, and verify then checks the whole buffer
 * against the first signer. The static block registers the INFOSEC provider that the parser's
 * certificate factory is requested from.
 */
package cn.com.brivotia.jce;

import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.netsign.der.util.PKCS7SignedDataParser;
import cn.com.brivotia.netsigninterface.OIDUtil;
import cn.com.brivotia.netsigninterface.SignatureUtil;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * PKCS#7签名包：取签名证书与原文，update 送入原文后 verify 验证第一个签名者的签名
 * （带签名属性时先核对其中的消息摘要，再对签名属性验签）
 */
public class PKCS7SignedData {
	static {
		Security.addProvider(new InfosecProvider());
	}

	private X509Certificate signCert;
	private byte[] content;
	private String digestAlg;
	private byte[] signature;
	private byte[] signedAttrs;
	private byte[] messageDigest;
	/**
	 * Grows with every update call and is never cleared. One instance therefore verifies one
	 * stream of data, which must be complete before verify is called.
	 */
	private ByteArrayOutputStream data = new ByteArrayOutputStream();

	public PKCS7SignedData(byte[] p7) throws CRLException, InvalidKeyException, CertificateException,
			NoSuchProviderException, NoSuchAlgorithmException {
		cn.com.brivotia.netsign.der.util.PKCS7SignedData p;
		try {
			p = PKCS7SignedDataParser.parse(p7, InfosecProvider.PROVIDER_NAME);
			SignerInfo si = SignerInfo.getInstance(SignedData.getInstance(ContentInfo.getInstance(
					ASN1Object.fromByteArray(p7)).getContent()).getSignerInfos().getObjectAt(0));
			ASN1Set attrs = si.getAuthenticatedAttributes();
			if (attrs != null) {
				signedAttrs = attrs.getEncoded();
				messageDigest = ((ASN1OctetString) new AttributeTable(attrs).get(
						CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets();
			}
		} catch (CertificateException e) {
			throw e;
		} catch (NoSuchProviderException e) {
			throw e;
		} catch (Exception e) {
			throw new SecurityException("can't decode PKCS7SignedData object: " + e.toString());
		}
		signCert = p.getSignCert();
		content = p.getContent();
		// An OID missing from OIDUtil's table stays an OID string, and MessageDigest and the
		// signature lookup receive it as is.
		digestAlg = OIDUtil.getDigestAlgName(p.getDigestAlgOid());
		signature = p.getSignature();
	}

	public X509Certificate getSigningCertificate() {
		return signCert;
	}

	public byte[] getContentData() {
		return content;
	}

	public void update(byte[] buf, int off, int len) throws SignatureException {
		data.write(buf, off, len);
	}

	public boolean verify() throws SignatureException {
		try {
			byte[] signed = data.toByteArray();
			// When signed attributes are present, the buffered data's hash must equal the recorded
			// message digest, or verify returns false. The signature is then checked over the
			// encoded attribute set instead of over the data.
			if (signedAttrs != null) {
				if (!MessageDigest.isEqual(messageDigest, MessageDigest.getInstance(digestAlg).digest(signed)))
					return false;
				signed = signedAttrs;
			}
			// A null signer ID makes SM2 verification use the default ID.
			return SignatureUtil.verify(signed, signature, signCert.getPublicKey(), digestAlg, null);
		} catch (NoSuchAlgorithmException e) {
			throw new SignatureException(e.toString());
		} catch (InvalidKeyException e) {
			throw new SignatureException(e.toString());
		}
	}
}
