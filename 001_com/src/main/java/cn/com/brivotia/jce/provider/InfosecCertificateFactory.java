/*
 * Lets BouncyCastle's JDK certificate factory parse the input, then re-parses the resulting
 * encoding into an X509Cert. That wrapper returns SM2 public keys as JCESM2PublicKey and sends
 * every other key type to the superclass, so callers that obtain this factory through the INFOSEC
 * provider get SM2-aware certificates.
 */
package cn.com.brivotia.jce.provider;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.JDKX509CertificateFactory;
import org.bouncycastle.jce.provider.X509CertificateObject;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;

/**
 * INFOSEC的X.509证书工厂：证书主题项为 "CN=..,O=..,C=.." 格式（按编码顺序），
 * SM2公钥以 JCESM2PublicKey 交出。
 */
public class InfosecCertificateFactory extends JDKX509CertificateFactory {

	public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
		Certificate cert = super.engineGenerateCertificate(in);
		// A null result from the superclass is passed on rather than wrapped.
		if (cert == null)
			return null;
		try {
			return new X509Cert(X509CertificateStructure.getInstance(ASN1Object
					.fromByteArray(cert.getEncoded())));
		} catch (IOException e) {
			throw new CertificateException(e.toString());
		}
	}

	/**
	 * Keeps the SubjectPublicKeyInfo so that getPublicKey can test the key algorithm and curve
	 * itself.
	 */
	static class X509Cert extends X509CertificateObject {
		private final SubjectPublicKeyInfo spki;

		X509Cert(X509CertificateStructure c) throws CertificateParsingException {
			super(c);
			spki = c.getSubjectPublicKeyInfo();
		}

		public PublicKey getPublicKey() {
			AlgorithmIdentifier alg = spki.getAlgorithmId();
			// Only id-ecPublicKey whose parameters print as SM2_CURVE_OID is treated as SM2. Its
			// raw key bits, the encoded point, go straight to JCESM2PublicKey.
			if (X9ObjectIdentifiers.id_ecPublicKey.equals(alg.getObjectId())
					&& JCESM2PublicKey.SM2_CURVE_OID.equals(String.valueOf(alg.getParameters())))
				return new JCESM2PublicKey(spki.getPublicKeyData().getBytes());
			return super.getPublicKey();
		}
	}
}
