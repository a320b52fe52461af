/*
 * Assembles a SignedData ContentInfo by hand. SignatureUtil signs the plaintext directly, then one
 * SignerInfo is built that names the signer by issuer and serial number, carries the digest OID
 * from OIDUtil, and uses a signature algorithm chosen by key type. The supplied chain becomes the
 * certificate set, and the plaintext is embedded unless detached is true.
 */
package cn.com.brivotia.netsigninterface;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;

/**
 * 制作PKCS#7签名包（DER编码，不带签名属性：签名值直接对原文计算）
 */
public class PKCS7SignedDataUtil {
	/** SM2签名算法 sm2-1 */
	private static final String SM2_SIGN_OID = "1.2.156.10197.1.301.1";

	public static byte[] generatePKCS7SignedData(byte[] plain, PrivateKey priKey, String digestAlg,
			byte[] sm2SignID, X509Certificate signCert, X509Certificate[] chain, boolean detached)
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException,
			CertificateEncodingException, IOException {
		// sm2SignID and signCert affect only EC keys, where SignatureUtil takes the SM2 parameters
		// from the certificate's public key.
		byte[] sig = SignatureUtil.sign(plain, priKey, digestAlg, sm2SignID, signCert);
		// The digest name is mapped to its OID, for example SHA-256 to 2.16.840.1.101.3.4.2.1. A
		// name outside OIDUtil's table reaches DERObjectIdentifier unchanged.
		AlgorithmIdentifier digAlg = new AlgorithmIdentifier(new DERObjectIdentifier(
				OIDUtil.getDigestAlgOid(digestAlg)), DERNull.INSTANCE);
		// EC keys are labelled with SM2_SIGN_OID and no parameters; any other key is labelled
		// rsaEncryption with NULL parameters.
		AlgorithmIdentifier encAlg = priKey instanceof ECKey ? new AlgorithmIdentifier(
				new DERObjectIdentifier(SM2_SIGN_OID)) : new AlgorithmIdentifier(
				PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
		X509CertificateStructure sc = toStructure(signCert);
		SignerInfo si = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(sc.getIssuer(),
				sc.getSerialNumber().getValue())), digAlg, null, encAlg,
				new DEROctetString(sig), null);
		ASN1EncodableVector certs = new ASN1EncodableVector();
		// A null chain gives an empty certificate set. signCert is not added on its own, so
		// PKCS7SignedDataParser can find the signer only if chain includes it.
		for (int i = 0; chain != null && i < chain.length; i++)
			certs.add(toStructure(chain[i]));
		ContentInfo content = new ContentInfo(CMSObjectIdentifiers.data, detached ? null
				: new DEROctetString(plain));
		SignedData sd = new SignedData(new DERSet(digAlg), content, new DERSet(certs), null,
				new DERSet(si));
		// Encoded explicitly as DER.
		return new ContentInfo(CMSObjectIdentifiers.signedData, sd).getEncoded(ASN1Encodable.DER);
	}

	private static X509CertificateStructure toStructure(X509Certificate cert)
			throws CertificateEncodingException, IOException {
		return X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getEncoded()));
	}
}
