/*
 * Creates a root and a user certificate, each with a fresh RSA 2048 or SM2 key pair, and writes
 * them as files that NetSignServer settings point to. The constructor makes a self-signed CA root
 * with serial 1 and a user certificate with serial 5 signed by that root; issue, crl and pfx reuse
 * these keys, so every certificate and CRL they make chains to that root. layout writes the files
 * and returns the matching properties, bundle turns the properties into the resource bundle
 * NetSignServer takes, and main writes the same files plus netsign.properties into TEST_DIR.
 */
package com.brivotia;

import cn.com.brivotia.jce.provider.InfosecProvider;

import com.tencent.kona.crypto.KonaCryptoProvider;
import com.tencent.kona.crypto.spec.SM2ParameterSpec;
import com.tencent.kona.crypto.spec.SM2SignatureParameterSpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.asn1.x509.X509Name;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.util.Date;
import java.util.Properties;
import java.util.PropertyResourceBundle;

/**
 * Makes NetSign test data: RSA or SM2 keys, a root certificate, user certificates (with the
 * root's key id and a CRL distribution point), PFX files, CRLs and a netsign.properties.
 * main lays out what com.brivotia.test.Test opens, under the current folder.
 */
public class NetSignTestData {
	/**
	 * Subject of the user certificate; tests also pass it when signing to pick the PFX key.
	 */
	public static final String USER_DN = "CN=5year,O=syn080924,C=cn";
	public static final String ROOT_DN = "CN=root080924,O=syn080924,C=cn";
	public static final String PASSWORD = "111111";
	/** the CN of the CRL distribution point in user certificates: its CRL file is crl1.crl */
	public static final String CRL_CN = "CRL1";
	/**
	 * Output folder used only by main.
	 */
	static final String TEST_DIR = "D:/WORK/myjava/vendorx/netsign/SM2_NetSign1.8";
	/**
	 * Signature algorithm identifier written, without parameters, into certificates and CRLs
	 * signed with an SM2 key.
	 */
	private static final String SM3_SM2 = "1.2.156.10197.1.501";

	static {
		// Registers the provider process-wide once, when the class is first used; key generation
		// and signing here also pass their own instance.
		java.security.Security.addProvider(new KonaCryptoProvider());
	}

	public final KeyPair rootKeys;
	public final X509Certificate root;
	public final KeyPair userKeys;
	public final X509Certificate user;
	public final boolean sm2;

	public NetSignTestData(boolean sm2) throws Exception {
		this(sm2, ROOT_DN);
	}

	/**
	 * rootDN is both subject and issuer of the root, so a different DN gives an unrelated root
	 * whose user certificate still carries USER_DN.
	 */
	public NetSignTestData(boolean sm2, String rootDN) throws Exception {
		this.sm2 = sm2;
		rootKeys = keyPair(sm2);
		// The root is signed with its own key pair.
		root = cert(rootDN, rootKeys.getPublic(), rootDN, rootKeys, BigInteger.ONE, true);
		userKeys = keyPair(sm2);
		user = issue(USER_DN, userKeys.getPublic(), BigInteger.valueOf(5));
	}

	public static KeyPair keyPair(boolean sm2) throws Exception {
		if (sm2) {
			// SM2 keys are EC keys; sigAlg and sign tell them apart from RSA by checking for
			// ECKey.
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC", new KonaCryptoProvider());
			g.initialize(SM2ParameterSpec.instance());
			return g.generateKeyPair();
		}
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/** a certificate signed by this data's root */
	public X509Certificate issue(String subject, PublicKey pub, BigInteger serial) throws Exception {
		// The issuer name is read from the root certificate's subject text and parsed again into
		// an X509Name.
		return cert(subject, pub, root.getSubjectDN().getName(), rootKeys, serial, false);
	}

	private X509Certificate cert(String subject, PublicKey pub, String issuer, KeyPair issuerKeys,
			BigInteger serial, boolean ca) throws Exception {
		V3TBSCertificateGenerator t = new V3TBSCertificateGenerator();
		t.setSerialNumber(new DERInteger(serial));
		t.setIssuer(new X509Name(issuer));
		t.setSubject(new X509Name(subject));
		// Validity runs from one hour ago, so a certificate checked at once is valid even with
		// slight clock skew, to 5 × 366 days ahead (158112000000 ms).
		t.setStartDate(new Time(new Date(System.currentTimeMillis() - 3600000L)));
		t.setEndDate(new Time(new Date(System.currentTimeMillis() + 5 * 366 * 86400000L)));
		t.setSubjectPublicKeyInfo(spki(pub));
		// The algorithm follows the issuer's key, not the subject's, and the same identifier goes
		// into both the TBS and the outer sequence, as X.509 requires.
		AlgorithmIdentifier alg = sigAlg(issuerKeys.getPublic());
		t.setSignature(alg);
		X509ExtensionsGenerator ext = new X509ExtensionsGenerator();
		if (ca) {
			// Only the CA gets BasicConstraints, marked critical, and a subject key id.
			ext.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
			ext.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifier(spki(pub)));
		} else {
			// the key id with the issuer's name and serial, and a UTF8String CN in the distribution point
			ext.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifier(
					spki(issuerKeys.getPublic()), new GeneralNames(new GeneralName(new X509Name(issuer))), BigInteger.ONE));
			// The authority key id names serial 1, the serial the constructor gives the root.
			X509Name dp = new X509Name("CN=" + CRL_CN + ",O=syn080924,C=cn");
			ext.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(
					new DistributionPoint[] { new DistributionPoint(new DistributionPointName(
							new GeneralNames(new GeneralName(dp))), null, null) }));
		}
		t.setExtensions(ext.generate());
		ASN1EncodableVector v = new ASN1EncodableVector();
		// The TBS is generated twice, once for the sequence and once for signing; DER encoding of
		// the same fields gives the same bytes, so the signature covers what is stored.
		v.add(t.generateTBSCertificate());
		v.add(alg);
		v.add(new DERBitString(sign(issuerKeys, t.generateTBSCertificate().getEncoded())));
		// Parsing the DER back yields an X509Certificate that getEncoded, pfx and the server can
		// use.
		return (X509Certificate) CertificateFactory.getInstance("X.509", new InfosecProvider())
				.generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded()));
	}

	/** a CRL of this data's root revoking the serials */
	public byte[] crl(BigInteger[] revoked) throws Exception {
		// Only thisUpdate is set, to now; an empty array gives a CRL that revokes nothing.
		V2TBSCertListGenerator g = new V2TBSCertListGenerator();
		AlgorithmIdentifier alg = sigAlg(rootKeys.getPublic());
		g.setSignature(alg);
		g.setIssuer(new X509Name(root.getSubjectDN().getName()));
		g.setThisUpdate(new Time(new Date()));
		// Each serial is revoked as of now, with reason code 0.
		for (int i = 0; i < revoked.length; i++)
			g.addCRLEntry(new DERInteger(revoked[i]), new Time(new Date()), 0);
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(g.generateTBSCertList());
		v.add(alg);
		v.add(new DERBitString(sign(rootKeys, g.generateTBSCertList().getEncoded())));
		return new DERSequence(v).getEncoded();
	}

	/** a PFX holding the user key and its chain */
	public byte[] pfx(String password) throws Exception {
		// The chain is ordered leaf first, user then root, as KeyStore expects.
		return pfx(userKeys.getPrivate(), new X509Certificate[] { user, root }, password);
	}

	public static byte[] pfx(PrivateKey key, X509Certificate[] chain, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) starts an empty in-memory store; its one entry has the alias key, and
		// the entry password is the same as the store password.
		ks.load(null, null);
		ks.setKeyEntry("key", key, password.toCharArray(), chain);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, password.toCharArray());
		return out.toByteArray();
	}

	/**
	 * Writes root.cer, 5year.pfx and an empty crl folder into dir and returns the settings
	 * (paths as dir gives them) that NetSignServer reads.
	 */
	public Properties layout(File dir) throws Exception {
		// The folders must exist before the files are written; crl stays empty here, and the CRL
		// test writes crl1.crl into it later.
		dir.mkdirs();
		File crlDir = new File(dir, "crl");
		crlDir.mkdirs();
		write(new File(dir, "root.cer"), root.getEncoded());
		write(new File(dir, "5year.pfx"), pfx(PASSWORD));
		Properties p = new Properties();
		// Each key's numeric suffix matches the value in trustindexs (0) or pfxindexs (1).
		p.setProperty("trustindexs", "0");
		p.setProperty("truststore0", new File(dir, "root.cer").getPath());
		p.setProperty("crldir0", crlDir.getPath());
		p.setProperty("cldpflag0", "0");
		// The CRL test overrides this interval with 100.
		p.setProperty("crldownloadinterval0", "6000000");
		p.setProperty("pfxindexs", "1");
		p.setProperty("pfxstore1", new File(dir, "5year.pfx").getPath());
		p.setProperty("pfxpassword1", PASSWORD);
		p.setProperty("mdalgrsa1024", "SHA1");
		p.setProperty("mdalgrsa2048", "SHA256");
		p.setProperty("mdalgsm2", "SM3");
		// Both SM2 ids are the same 16-byte string.
		p.setProperty("sm2signid", "1234567812345678");
		p.setProperty("sm2certid", "1234567812345678");
		p.setProperty("encryptalg", "DES");
		p.setProperty("logfile", new File(dir, "netsignlog.log").getPath());
		return p;
	}

	public static PropertyResourceBundle bundle(Properties p) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Storing and then reloading in memory turns the Properties into the
		// PropertyResourceBundle the server constructor takes.
		p.store(out, null);
		return new PropertyResourceBundle(new ByteArrayInputStream(out.toByteArray()));
	}

	public static void write(File f, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	private static SubjectPublicKeyInfo spki(PublicKey pub) throws Exception {
		// Re-parses the key's standard X.509 encoding into an ASN.1 SubjectPublicKeyInfo.
		return SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(pub.getEncoded()));
	}

	private static AlgorithmIdentifier sigAlg(PublicKey issuerKey) {
		// EC keys get the SM3_SM2 identifier with no parameters; any other key gets SHA-256 with
		// RSA and an explicit NULL parameter.
		return issuerKey instanceof ECKey ? new AlgorithmIdentifier(new DERObjectIdentifier(SM3_SM2))
				: new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
	}

	private static byte[] sign(KeyPair keys, byte[] tbs) throws Exception {
		Signature s;
		// This test matches sigAlg's, since both look for ECKey, so the algorithm named in the
		// certificate agrees with the one used to sign.
		if (keys.getPrivate() instanceof ECKey) {
			s = Signature.getInstance("SM2", new KonaCryptoProvider());
			// SM2 signing receives the signer's public key through its parameter spec.
			s.setParameter(new SM2SignatureParameterSpec((ECPublicKey) keys.getPublic()));
		} else
			s = Signature.getInstance("SHA256withRSA");
		s.initSign(keys.getPrivate());
		s.update(tbs);
		return s.sign();
	}

	/**
	 * Lays out, under the current folder, the folder Test opens with netsign.properties, a PFX for
	 * CN=5year,O=syn080924,C=cn (password 111111; key for signing and encryption), its root and an
	 * empty CRL folder. Argument "sm2" makes SM2 keys, otherwise RSA 2048.
	 */
	public static void main(String[] args) throws Exception {
		// Only a first argument of sm2, in any letter case, selects SM2; no argument or any other
		// value gives RSA.
		boolean sm2 = args.length > 0 && "sm2".equalsIgnoreCase(args[0]);
		File dir = new File(TEST_DIR);
		Properties p = new NetSignTestData(sm2).layout(dir);
		// Writes the settings beside the files that layout made, so the folder holds everything
		// the settings name.
		FileOutputStream out = new FileOutputStream(new File(dir, "netsign.properties"));
		p.store(out, "NetSign test settings");
		out.close();
		System.out.println("made " + (sm2 ? "SM2" : "RSA") + " test data in " + dir.getAbsolutePath());
	}
}
