/*
 * Builds a throwaway PKI fixture on disk when constructed: a self-signed CA, two users it issues,
 * an already expired certificate, PFX/JKS key stores, a PKCS#7 chain and a CRL signed by the CA.
 * The constructor creates everything at once through the helpers rsa, cert, store and write. Each
 * file lands in one fresh temporary directory, and its path is kept in a String field for tests to
 * open. The store and CRL steps need the ca field, so they must run after the certificates are
 * made.
 */
package com.lorvatix.util.pki.api;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/** Test data: a CA, a user with PFX/JKS/.cer, a P7B chain, a second user with PFX whom the CRL revokes. */
class TestPki {
	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000), used to place validity windows and CRL dates
	 * around the current time.
	 */
	static final long DAY = 86400000L;
	final File dir;
	final KeyPair caKey, userKey, user2Key;
	final X509Certificate ca, user, revoked, expired;
	final String pfx, pfx2, jks, caCer, userCer, revokedCer, expiredCer, p7b, crl;

	TestPki() throws Exception {
		// The certificate and CRL generators sign with the provider named "BC", so it is
		// registered before any signing and only when it is absent.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		// createTempFile reserves a unique name; deleting that file and calling mkdirs turns the
		// name into a directory for all output files.
		dir = File.createTempFile("pki", "");
		dir.delete();
		dir.mkdirs();
		caKey = rsa();
		userKey = rsa();
		user2Key = rsa();
		// A single reference time keeps every validity window and CRL date consistent with the
		// others.
		long now = System.currentTimeMillis();
		ca = cert("CN=Test CA,O=Lorvatix,C=CN", caKey, caKey, 1, now - DAY, now + 365 * DAY, true);
		user = cert("CN=user1,O=Lorvatix,C=CN", userKey, caKey, 2, now - DAY, now + 365 * DAY, false);
		revoked = cert("CN=user2,O=Lorvatix,C=CN", user2Key, caKey, 3, now - DAY, now + 365 * DAY, false);
		// The window runs from 30 days ago to 1 day ago, so this certificate is already expired.
		// Its key pair is not kept because nothing else signs with it.
		expired = cert("CN=user3,O=Lorvatix,C=CN", rsa(), caKey, 4, now - 30 * DAY, now - DAY, false);
		caCer = write("ca.cer", ca.getEncoded());
		userCer = write("user.cer", user.getEncoded());
		revokedCer = write("user2.cer", revoked.getEncoded());
		expiredCer = write("user3.cer", expired.getEncoded());
		// The chain is ordered leaf first (user, then CA) and encoded as PKCS#7.
		p7b = write("chain.p7b", CertificateFactory.getInstance("X.509")
				.generateCertPath(Arrays.asList(new Certificate[] { user, ca })).getEncoded("PKCS7"));
		// Every key store holds one entry under alias "user", with the same password protecting
		// both the store and the key.
		pfx = store("PKCS12", "user.pfx", "111111", userKey, user);
		pfx2 = store("PKCS12", "user2.pfx", "333333", user2Key, revoked);
		jks = store("JKS", "user.jks", "222222", userKey, user);
		X509V2CRLGenerator gen = new X509V2CRLGenerator();
		gen.setIssuerDN(ca.getSubjectX500Principal());
		gen.setThisUpdate(new Date(now - DAY));
		gen.setNextUpdate(new Date(now + 30 * DAY));
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		// The CRL lists the serial of revoked (3) with reason keyCompromise, so pfx2 and
		// revokedCer hold a certificate that checks report as revoked.
		gen.addCRLEntry(revoked.getSerialNumber(), new Date(now - DAY), CRLReason.keyCompromise);
		crl = write("ca.crl", gen.generate(caKey.getPrivate(), "BC").getEncoded());
	}

	static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	X509Certificate cert(String dn, KeyPair subject, KeyPair issuer, long sn, long from, long to, boolean isCA)
			throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(sn));
		// A non-CA certificate gets a fixed issuer DN that must equal the CA subject used in the
		// constructor, or the chain no longer links. Only the CA is self-issued.
		gen.setIssuerDN(new X500Principal(isCA ? dn : "CN=Test CA,O=Lorvatix,C=CN"));
		gen.setSubjectDN(new X500Principal(dn));
		gen.setNotBefore(new Date(from));
		gen.setNotAfter(new Date(to));
		gen.setPublicKey(subject.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		gen.addExtension(X509Extensions.SubjectKeyIdentifier, false,
				new SubjectKeyIdentifierStructure(subject.getPublic()));
		if (isCA) {
			// BasicConstraints is marked critical and added only to the CA, so user certificates
			// carry no CA flag.
			gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		}
		return gen.generate(issuer.getPrivate(), "BC");
	}

	String store(String type, String name, String pwd, KeyPair key, X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		// Loading with null creates an empty store that can then be filled in memory.
		ks.load(null, null);
		// The chain stored with the key is the leaf followed by the field ca, which is why ca must
		// be set before store is called.
		ks.setKeyEntry("user", key.getPrivate(), pwd.toCharArray(), new Certificate[] { cert, ca });
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		ks.store(out, pwd.toCharArray());
		out.close();
		return new File(dir, name).getPath();
	}

	String write(String name, byte[] data) throws Exception {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f.getPath();
	}
}
