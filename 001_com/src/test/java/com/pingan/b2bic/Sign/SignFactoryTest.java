/*
 * Tests that SignFactory turns a PFX file and its password into a working software signing tool,
 * for an RSA key and for an SM2 key. pfxFile writes the test data's PFX to a fresh temporary file,
 * and check builds the tool by type name and runs the checks both key types share. Each test then
 * verifies the tool's raw signature with a standard JCA Signature built from the tool's own
 * certificate. certKey parses that certificate through the provider named "INFOSEC", so that
 * provider must be registered before those tests can run.
 */
package com.pingan.b2bic.Sign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivotia.NetSignTestData;
import com.pingan.b2bic.Sign.sign.ISign;
import com.tencent.kona.crypto.KonaCryptoProvider;
import com.tencent.kona.crypto.spec.SM2SignatureParameterSpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;

public class SignFactoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String pfxFile(NetSignTestData data) throws Exception {
		// Each call makes a new file in the rule's folder, which JUnit deletes after the test.
		File f = tmp.newFile();
		NetSignTestData.write(f, data.pfx(NetSignTestData.PASSWORD));
		return f.getPath();
	}

	/** signs, verifies with its own certificate, rejects a changed text, hands the PFX certificate */
	private ISign check(String type, NetSignTestData data) throws Exception {
		ISign tool = new SignFactory().createSignTool(type, null, pfxFile(data), NetSignTestData.PASSWORD);
		assertEquals(type, tool.name());
		byte[] sig = tool.hashAndSign("转账 100.00");
		assertTrue(tool.hashAndVerify("转账 100.00", sig));
		// Changing only the amount must break verification, which shows the signature covers the
		// whole text and not just its form.
		assertFalse(tool.hashAndVerify("转账 900.00", sig));
		// The raw-byte sign and verify pair must agree with each other, separately from the
		// hash-and-sign pair above.
		assertTrue(tool.verify("转账 100.00".getBytes("UTF-8"), tool.sign("转账 100.00".getBytes("UTF-8"))));
		assertArrayEquals(data.user.getEncoded(), tool.getCert());
		assertEquals(NetSignTestData.USER_DN, tool.getSubjectDN());
		return tool;
	}

	@Test
	public void rsaSoftTool() throws Exception {
		ISign tool = check("RSA_SOFT", new NetSignTestData(false));
		assertEquals("SHA256", tool.getHashAlg());
		// After switching to SHA1, sign must give a plain SHA1withRSA signature, so the setter
		// changes the digest that sign uses.
		tool.setHashAlg("SHA1");
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(certKey(tool));
		s.update("abc".getBytes());
		assertTrue(s.verify(tool.sign("abc".getBytes())));
	}

	@Test
	public void sm2SoftTool() throws Exception {
		ISign tool = check("SM2_SOFT", new NetSignTestData(true));
		assertEquals("SM3", tool.getHashAlg());
		// a standard SM3withSM2 signature with the signer id of NetSign.properties
		Signature s = Signature.getInstance("SM2", new KonaCryptoProvider());
		// Under the SM2 standard the digest also covers a value derived from the signer id and the
		// public key, so the verifier needs both to match the signer's.
		s.setParameter(new SM2SignatureParameterSpec("1234567812345678".getBytes(), (ECPublicKey) certKey(tool)));
		s.initVerify(certKey(tool));
		s.update("abc".getBytes());
		assertTrue(s.verify(tool.sign("abc".getBytes())));
	}

	@Test
	public void unknownTypeWrongPasswordAndWrongKeyTypeFail() throws Exception {
		String pfx = pfxFile(new NetSignTestData(false));
		// Each row is a type and a password: an unknown type, a wrong password, and an SM2 tool
		// asked of an RSA PFX.
		String[][] bad = { { "USB_KEY", NetSignTestData.PASSWORD }, { "RSA_SOFT", "wrong" },
				{ "SM2_SOFT", NetSignTestData.PASSWORD } };
		for (int i = 0; i < bad.length; i++) {
			try {
				new SignFactory().createSignTool(bad[i][0], null, pfx, bad[i][1]);
				// fail throws an AssertionError, which is an Error, so the catch below does not
				// swallow it and a tool that was built still fails the test.
				fail(bad[i][0] + "/" + bad[i][1]);
			} catch (Exception e) {
			}
		}
	}

	private static java.security.PublicKey certKey(ISign tool) throws Exception {
		return java.security.cert.CertificateFactory.getInstance("X.509", "INFOSEC")
				.generateCertificate(new java.io.ByteArrayInputStream(tool.getCert())).getPublicKey();
	}
}
