package com.lorvatix.util.pki.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.Signature;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Session;

public class CertKeyUtilTest {
	static TestPki pki;
	static Session session;

	@BeforeClass
	public static void setUp() throws Exception {
		pki = new TestPki();
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		session = JCrypto.getInstance().openSession("JSOFT_LIB");
	}

	static void assertCode(String code, Runnable0 r) {
		try {
			r.run();
			fail("expected " + code);
		} catch (PKIException e) {
			assertEquals(code, e.getErrCode());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	interface Runnable0 {
		void run() throws Exception;
	}

	@Test
	public void pfxCertAndPasswordChange() throws Exception {
		assertEquals(pki.user.getSerialNumber(), CertUtil.getCert(pki.pfx, "111111").getSerialNumber());
		String newPfx = new File(pki.dir, "new.pfx").getPath();
		CertUtil.changePfxPWD(pki.pfx, "111111", newPfx, "654321");
		assertTrue(CertUtil.getCert(newPfx, "654321").getSubject().contains("CN=user1"));
		assertCode("850903", () -> CertUtil.getCert(newPfx, "111111"));
		assertCode("850904", () -> CertUtil.changePfxPWD(pki.pfx, "bad", newPfx, "1"));
	}

	@Test
	public void certFilesAndChains() throws Exception {
		X509Cert[] chain = CertUtil.parseP7b(pki.p7b);
		assertEquals(2, chain.length);
		assertArrayEquals(pki.ca.getEncoded(), chain[1].getEncoded());
		assertArrayEquals(pki.user.getEncoded(), CertUtil.generateCert(pki.userCer).getEncoded());
		X509Cert[] jksChain = CertUtil.getCertificateChainFromJKS(pki.jks, "222222", "user");
		assertArrayEquals(pki.ca.getEncoded(), jksChain[1].getEncoded());
		assertCode("850905", () -> CertUtil.generateCert(new File(pki.dir, "none.cer").getPath()));
		assertCode("850906", () -> CertUtil.parseP7b(pki.pfx));
		assertCode("850909", () -> CertUtil.getCertificateChainFromJKS(pki.jks, "222222", "nobody"));
	}

	@Test
	public void verifySignatureDatesAndCrl() throws Exception {
		X509Cert user = CertUtil.generateCert(pki.userCer);
		X509Cert[] chain = CertUtil.parseP7b(pki.p7b);
		X509Cert[] caOnly = { CertUtil.generateCert(pki.caCer) };
		assertTrue(CertUtil.verifyCertSign(user, caOnly, session));
		assertTrue(CertUtil.verifyCert(user, chain, pki.crl, session));
		assertTrue(CertUtil.verifyCert(user, caOnly, "", session));
		// a CA of the same name but another key: the signature does not match
		X509Cert otherCa = new X509Cert(pki.cert("CN=Test CA,O=Lorvatix,C=CN", TestPki.rsa(), TestPki.rsa(), 9,
				System.currentTimeMillis(), System.currentTimeMillis() + TestPki.DAY, true).getEncoded());
		assertFalse(CertUtil.verifyCertSign(user, new X509Cert[] { otherCa }, session));
		assertFalse(CertUtil.verifyCertSign(user, new X509Cert[] { user }, session));

		assertTrue(CertUtil.verifyCertDate(user));
		assertCode("850902", () -> CertUtil.verifyCertDate(CertUtil.generateCert(pki.expiredCer)));
		assertCode("850902", () -> CertUtil.verifyCert(CertUtil.generateCert(pki.expiredCer), caOnly, pki.crl, session));

		assertTrue(CertUtil.verifyCertByCRLOutLine(user, pki.crl, caOnly, session));
		X509Cert revoked = CertUtil.generateCert(pki.revokedCer);
		assertFalse(CertUtil.verifyCertByCRLOutLine(revoked, pki.crl, caOnly, session));
		assertFalse(CertUtil.verifyCert(revoked, caOnly, pki.crl, session));
		// the CRL's signature checked with a CA of the same name but another key
		assertCode("850908", () -> CertUtil.verifyCertByCRLOutLine(user, pki.crl, new X509Cert[] { otherCa }, session));
		assertCode("850908", () -> CertUtil.verifyCertByCRLOutLine(user, pki.userCer, caOnly, session));
	}

	@Test
	public void keysFromStoresAndSession() throws Exception {
		JKey key = KeyUtil.getPriKey(pki.pfx, "111111");
		assertEquals("RSA_Private", key.getKeyType());
		assertArrayEquals(pki.userKey.getPrivate().getEncoded(), key.getKey());
		assertArrayEquals(key.getKey(), KeyUtil.getPriKeyFromJKS(pki.jks, "222222", "user").getKey());
		assertCode("850903", () -> KeyUtil.getPriKey(pki.pfx, "000000"));
		assertCode("850909", () -> KeyUtil.getPriKeyFromJKS(pki.jks, "000000", "user"));

		JKeyPair pair = KeyUtil.genKeyPair(1024, session);
		assertEquals("RSA_Public", pair.getPublicKey().getKeyType());
		assertEquals(8, KeyUtil.generateKey("DES", session).getKey().length);
		assertEquals(24, KeyUtil.generateKey("DESede", session).getKey().length);
		assertEquals(16, KeyUtil.generateKey("RC4", session).getKey().length);
		assertCode("850916", () -> KeyUtil.generateKey("AES", session));
		File keyFile = new File(pki.dir, "des3.key");
		KeyUtil.generateKeyFile("DESede", keyFile.getPath(), session);
		assertEquals(24, keyFile.length());

		// the PFX key signs what the PFX certificate verifies
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(pki.user);
		s.update("abc".getBytes());
		byte[] sig = new SignatureUtil().p1SignMessage("abc".getBytes(), "SHA1withRSAEncryption", key, session);
		assertTrue(s.verify(org.bouncycastle.util.encoders.Base64.decode(sig)));
	}
}
