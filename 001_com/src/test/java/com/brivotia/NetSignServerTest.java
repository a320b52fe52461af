/*
 * Runs NetSignServer against key, certificate and CRL files that NetSignTestData writes into a
 * fresh temporary folder for each test. Each test builds a server from those settings, signs and
 * verifies, then checks the error number the last call left. The cases cover RSA and SM2 keys, an
 * untrusted root, an altered certificate signature, a CRL written after start, and gzipped signed
 * data carrying form fields and a file. The SM2 test changes a static id on NetSignServer and
 * restores it in finally, since every server in the JVM shares that field.
 */
package com.brivotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.brivotia.util.Base64;

import com.brivotia.test.Test;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

public class NetSignServerTest {
	/**
	 * JUnit makes this folder before each test and deletes it afterwards, so tests never see each
	 * other's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call gets its own subfolder name, so two servers in one test keep separate files; extra
	 * settings override the layout defaults before bundling.
	 */
	private NetSignServer server(NetSignTestData data, String dir, Properties extra) throws Exception {
		Properties p = data.layout(new File(tmp.getRoot(), dir));
		if (extra != null)
			p.putAll(extra);
		return new NetSignServer(NetSignTestData.bundle(p));
	}

	/** Test.testCase on a server from the data: the "result:" lines it prints */
	private List runTestCase(NetSignServer nss) throws Exception {
		// Test keeps its server in a private static field and runs testCase as a private static
		// method, so reflection sets the field and makes the call; the field still holds this
		// server afterwards.
		Field f = Test.class.getDeclaredField("nss");
		f.setAccessible(true);
		f.set(null, nss);
		Method m = Test.class.getDeclaredMethod("testCase");
		m.setAccessible(true);
		PrintStream out = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// testCase reports only by printing, so standard output is captured and restored in
		// finally even if testCase throws.
		System.setOut(new PrintStream(bo, true));
		try {
			m.invoke(null);
		} finally {
			System.setOut(out);
		}
		List results = new ArrayList();
		// Splitting on \n and trimming each line removes any \r that a \r\n line end leaves.
		String[] lines = bo.toString().split("\n");
		for (int i = 0; i < lines.length; i++)
			if (lines[i].startsWith("result:"))
				results.add(lines[i].trim());
		return results;
	}

	/**
	 * Expects exactly six result lines, all 0; any change in how many lines testCase prints fails
	 * the list comparison.
	 */
	private static final List TEST_CASE_RESULTS = Arrays.asList(new String[] { "result:0",
			"result:0", "result:0", "result:0", "result:0", "result:0" });

	@org.junit.Test
	public void testCaseRunsWithRsaPfx() throws Exception {
		NetSignTestData data = new NetSignTestData(false);
		NetSignServer nss = server(data, "rsa", null);
		assertEquals(TEST_CASE_RESULTS, runTestCase(nss));
		// After testCase the server still reports the signer and recipient from its last calls;
		// item 5 is expected to read 5, the serial NetSignTestData gives the user certificate.
		assertEquals(NetSignTestData.USER_DN, nss.NSGetSignerCertInfo(1));
		assertEquals(NetSignTestData.USER_DN, nss.NSGetReciptCertInfo(1));
		assertEquals("5", nss.NSGetSignerCertInfo(5));
		assertEquals("1111111", new String(nss.GetCommonPlainText()));
	}

	@org.junit.Test
	public void testCaseRunsWithSm2Pfx() throws Exception {
		NetSignServer nss = server(new NetSignTestData(true), "sm2", null);
		assertEquals(TEST_CASE_RESULTS, runTestCase(nss));
		// the SM2 signature is bound to the signer id: another id does not verify
		nss.NSSetPlainText("abc".getBytes());
		byte[] raw = nss.NSRAWSign("abc".getBytes(), NetSignTestData.USER_DN);
		byte[] id = NetSignServer.sm2SignID;
		// Swaps in another 16-byte id only for this verify; finally puts the original back so
		// later tests use the configured id.
		NetSignServer.sm2SignID = "0000000000000000".getBytes();
		try {
			nss.NSVerifyPlainSignedMsg("abc".getBytes(), new String(raw), nss.NSGetSignCert());
			// The failure is read from getLastErrnum, because the test catches no exception from
			// the verify.
			assertEquals(NetSignServer.ERR_VERIFY, nss.getLastErrnum());
		} finally {
			NetSignServer.sm2SignID = id;
		}
	}

	@org.junit.Test
	public void untrustedIssuerAndBadCertificateSignature() throws Exception {
		NetSignTestData data = new NetSignTestData(false);
		NetSignServer nss = server(data, "trusted", null);
		// A second data set with a different root DN makes its own keys and root; its user
		// certificate has the same DN, but nss trusts only its own root.cer, and -10054 is
		// expected.
		NetSignServer other = server(new NetSignTestData(false, "CN=other,O=syn080924,C=cn"), "other", null);
		other.NSSetPlainText("hello".getBytes());
		nss.NSAttachedVerify(other.NSAttachedSign(NetSignTestData.USER_DN));
		assertEquals(-10054, nss.getLastErrnum());

		// a certificate of the trusted root whose signature was altered
		byte[] der = data.user.getEncoded();
		X509CertificateStructure c = X509CertificateStructure.getInstance(ASN1Object.fromByteArray(der));
		byte[] sig = c.getSignature().getBytes();
		// Flipping the low bit of the last signature byte keeps the DER well formed but
		// invalidates the signature; the TBS part and the algorithm are reused unchanged.
		sig[sig.length - 1] ^= 1;
		byte[] bad = new org.bouncycastle.asn1.DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
				c.getTBSCertificate(), c.getSignatureAlgorithm(), new DERBitString(sig) }).getEncoded();
		// Looking up a provider by name requires a provider registered as INFOSEC by this point.
		X509Certificate badCert = (X509Certificate) CertificateFactory.getInstance("X.509", "INFOSEC")
				.generateCertificate(new ByteArrayInputStream(bad));
		byte[] raw = nss.NSRAWSign("hello".getBytes(), NetSignTestData.USER_DN);
		nss.NSVerifyPlainSignedMsg("hello".getBytes(), new String(raw), badCert);
		// The same raw signature is expected to fail with the altered certificate (-10055) and
		// pass with the real one, so the failure comes from the certificate and not from the
		// signature.
		assertEquals(-10055, nss.getLastErrnum());
		nss.NSVerifyPlainSignedMsg("hello".getBytes(), new String(raw), data.user);
		assertEquals(0, nss.getLastErrnum());

		// No PFX in the layout holds CN=nobody, so signing is expected to end in ERR_KEYSTORE.
		nss.NSAttachedSign("CN=nobody");
		assertEquals(NetSignServer.ERR_KEYSTORE, nss.getLastErrnum());
	}

	@org.junit.Test
	public void revokedAfterCrlIsDroppedAndRefreshed() throws Exception {
		NetSignTestData data = new NetSignTestData(false);
		Properties p = new Properties();
		// Replaces the layout's interval of 6000000 with 100; the test depends on this short
		// interval for the server to notice the CRL written below while the loop is still polling.
		p.setProperty("crldownloadinterval0", "100");
		NetSignServer nss = server(data, "crl", p);
		nss.NSSetPlainText("hello".getBytes());
		byte[] p7 = nss.NSAttachedSign(NetSignTestData.USER_DN);
		nss.NSAttachedVerify(p7);
		assertEquals(0, nss.getLastErrnum());

		File crl = new File(tmp.getRoot(), "crl/crl/crl1.crl");
		// Revokes serial 5, the user certificate, in crl1.crl, the file that CRL_CN maps to.
		NetSignTestData.write(crl, data.crl(new BigInteger[] { BigInteger.valueOf(5) }));
		// Polls up to 100 times at 50 ms intervals, about five seconds, until verify stops giving
		// 0; -10056 is then expected.
		for (int i = 0; i < 100 && nss.getLastErrnum() == 0; i++) {
			Thread.sleep(50);
			nss.NSAttachedVerify(p7);
		}
		assertEquals(-10056, nss.getLastErrnum());
		// picked by the certificate's CRL distribution point
		assertEquals("crl1.crl", NetSignServer.lastCRLPortal);
	}

	@org.junit.Test
	public void afterwardsVerifyOfGzippedSignedDataSplitsFormAndFiles() throws Exception {
		NetSignServer nss = server(new NetSignTestData(false), "after", null);
		// Each length is eight decimal digits: 13 covers the form item's own prefix plus a=1&b
		// (8+5), and 33 covers the 00000025 prefix plus 25, which is the name-length prefix, x.txt
		// and hello world! (8+5+12).
		String content = "00000013" + "00000005a=1&b" + "00000033" + "00000025" + "00000005" + "x.txt"
				+ "hello world!";
		nss.NSSetPlainText(content.getBytes());
		// The attached signature comes back as Base64 text; it is decoded, gzipped and
		// Base64-encoded again before being passed to the afterward verify.
		byte[] p7 = Base64.decode(new String(nss.NSAttachedSign(NetSignTestData.USER_DN)));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bo);
		gz.write(p7);
		gz.close();

		nss.NSAttachedAfterwardVerify(Base64.encode(bo.toByteArray()));
		assertEquals(0, nss.getLastErrnum());
		assertEquals(content, new String(nss.GetCommonPlainText()));
		// getTotle is expected to equal the second length field, 33; each GetFormItem or
		// GetFileInfo call returns the next item, and the second call returns an empty array
		// because only one item of each kind exists.
		assertEquals(33, nss.getTotle());
		assertEquals("a=1&b", new String(nss.GetFormItem()));
		assertEquals(0, nss.GetFormItem().length);
		byte[][] file = nss.GetFileInfo();
		assertEquals("x.txt", new String(file[0]));
		assertArrayEquals("hello world!".getBytes(), file[1]);
		assertEquals(0, nss.GetFileInfo().length);

		// Base64 of bytes that are neither gzip nor signed data is expected to end in ERR_PARSE.
		nss.NSAttachedAfterwardVerify(Base64.encode("not a signature".getBytes()));
		assertEquals(NetSignServer.ERR_PARSE, nss.getLastErrnum());
	}
}
