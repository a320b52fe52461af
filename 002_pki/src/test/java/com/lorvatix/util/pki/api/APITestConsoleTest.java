/*
 * Drives the APITest console end to end: it feeds scripted lines on standard input and checks the
 * captured output. run builds the script, ends it with quit, and swaps System.in and System.out
 * around one call to main. assertSeq checks that expected texts appear in order. value picks out a
 * printed result, such as a signature, so a later run can use it. The TestPki material is built
 * once and shared, so files one test writes in its directory stay there for the others. Two tests
 * also call SignatureUtil or EnvelopUtil directly to set up a case.
 */
package com.lorvatix.util.pki.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/** The console fed on standard input, one test per menu group; each group also meets a wrong input. */
public class APITestConsoleTest {
	/**
	 * Built once for the class; every test shares its directory and files.
	 */
	static TestPki pki;

	@BeforeClass
	public static void setUp() throws Exception {
		pki = new TestPki();
	}

	static String run(String... lines) throws Exception {
		StringBuilder in = new StringBuilder();
		for (String l : lines) {
			in.append(l).append('\n');
		}
		// quit is appended after the given lines to end the console session.
		in.append("quit\n");
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The streams are global, so finally restores them; a failing main then cannot leave later
		// tests reading this input or writing into this buffer.
		try {
			System.setIn(new ByteArrayInputStream(in.toString().getBytes("UTF-8")));
			// UTF-8 is used on both sides, so non-ASCII output survives the trip back into a
			// String.
			System.setOut(new PrintStream(out, true, "UTF-8"));
			APITest.main(new String[0]);
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		return out.toString("UTF-8");
	}

	/** Asserts that the texts appear in this order. */
	static void assertSeq(String out, String... texts) {
		int at = 0;
		for (String t : texts) {
			int i = out.indexOf(t, at);
			assertTrue("missing after " + at + ": " + t + "\n" + out.substring(at), i >= 0);
			// Each search starts after the end of the previous match, so a text listed twice must
			// appear twice.
			at = i + t.length();
		}
	}

	static String value(String out, String label) {
		// Captures the run of non-whitespace right after the label's first occurrence; callers
		// pass a substring to reach a later occurrence.
		Matcher m = Pattern.compile(Pattern.quote(label) + "(\\S+)").matcher(out);
		assertTrue(label, m.find());
		return m.group(1);
	}

	@Test
	public void certCommands() throws Exception {
		String newPfx = new File(pki.dir, "new.pfx").getPath();
		// Each menu number is followed by the inputs its step asks for. The first 3.1 is given a
		// wrong password, so its error must come before the good run.
		String out = run("3.1", pki.pfx, "bad", "3.1", pki.pfx, "111111", "3.2", pki.pfx, "111111", newPfx, "654321",
				"3.1", newPfx, "654321", "3.3-4", pki.userCer, "3.5", pki.p7b,
				"3.6", pki.userCer, pki.p7b, pki.crl, "3.6", pki.revokedCer, pki.caCer, pki.crl,
				"3.7", pki.userCer, pki.caCer, "3.7", pki.userCer, pki.revokedCer, "3.8", pki.expiredCer,
				"3.9", pki.userCer, pki.caCer, pki.crl, "3.9", pki.revokedCer, pki.p7b, pki.crl,
				"3.10", pki.jks, "222222", "user", "version");
		// Steps such as 3.6, 3.7 and 3.9 run once with matching and once with non-matching input,
		// so each success text must come before its failure text.
		assertSeq(out, "3.1功能测试异常", "850903", "证书主题为:C=CN,O=Lorvatix,CN=user1", "3.1功能测试完毕",
				"3.2功能测试完毕", "证书主题为:C=CN,O=Lorvatix,CN=user1", "获得证书序列号:2", "获得证书颁发者:C=CN,O=Lorvatix,CN=Test CA",
				"第1个证书信息", "CN=Test CA", "3.5功能测试完毕", "证书验证成功", "证书验证失败", "验证证书签名成功",
				"验证证书签名失败", "证书已过期", "证书没有被吊销", "证书被吊销", "CN=user1\nC=CN,O=Lorvatix,CN=Test CA",
				"3.10功能测试完毕", "PKIAPI-1.1.5.2\r\n", "PKIBASE-1.1.5.2");
		// a CA of the same name but another key; no CRL; files of the wrong kind
		long now = System.currentTimeMillis();
		String otherCa = pki.write("other.cer", pki.cert("CN=Test CA,O=Lorvatix,C=CN", TestPki.rsa(), TestPki.rsa(), 9,
				now, now + TestPki.DAY, true).getEncoded());
		// 3.6 with an empty CRL path must still report success. 3.7 against otherCa must report a
		// signature failure. Both 3.9 runs must end with the same error code: one uses otherCa,
		// the other passes a certificate where the CRL goes.
		out = run("3.2", pki.pfx, "bad", newPfx, "1", "3.3-4", pki.dir + "/none.cer", "3.5", pki.pfx,
				"3.6", pki.userCer, pki.caCer, "", "3.7", pki.userCer, otherCa, "3.9", pki.userCer, otherCa, pki.crl,
				"3.9", pki.userCer, pki.caCer, pki.userCer, "3.10", pki.jks, "222222", "nobody");
		assertSeq(out, "3.2功能测试异常", "850904", "3.3-4功能测试异常", "850905", "3.5功能测试异常", "850906", "证书验证成功",
				"验证证书签名失败", "3.9功能测试异常", "850908", "3.9功能测试异常", "850908", "3.10功能测试异常", "850909");
	}

	@Test
	public void keyCommands() throws Exception {
		String keyFile = new File(pki.dir, "rc4.key").getPath();
		// 4.1.3 runs twice on the same store, first with a wrong password and then with the right
		// one.
		String out = run("4.1.1", pki.pfx, "111111", "4.1.2", "1", "4.1.3", pki.jks, "000000", "user",
				"4.1.3", pki.jks, "222222", "user", "4.2", "2", "4.3", "3", keyFile);
		assertSeq(out, "私钥中密钥类型:RSA_Private", "公钥中密钥类型:RSA_Public", "4.1.3功能测试异常", "850909",
				"私钥中密钥类型:RSA_Private", "4.1.3功能测试完毕", "密钥类型:DESede", "4.3功能测试完毕");
		// Step 4.3 with choice 3 must write a 16-byte key file.
		assertEquals(16, new File(keyFile).length());
	}

	@Test
	public void hashAndP1Commands() throws Exception {
		// The expected digests are computed here and compared as Base64, so the console must print
		// Base64 of the raw digest.
		String sha512 = new String(Base64.encode(MessageDigest.getInstance("SHA-512").digest("abc".getBytes())));
		String sha256 = new String(Base64.encode(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(pki.userCer).toPath()))));
		// The choice after each hash step (4 for abc, 3 for the file) matches the SHA-512 and
		// SHA-256 expectations; the missing file must make 5.1.2 fail.
		String out = run("5.1.1", "abc", "4", "5.1.2", pki.userCer, "3", "5.1.2", pki.dir + "/none", "1",
				"5.2.1", "p1 text", pki.pfx, "111111", "4", "5.2.3", sha256, pki.pfx, "111111", "3");
		assertSeq(out, "Hash结果:" + sha512, "Hash结果:" + sha256, "5.1.2功能测试异常", "850924", "签名成功", "签名成功");
		// value finds the first signature printed, the one from 5.2.1; the 5.2.3 signature is
		// found by searching only after its heading.
		String sig = value(out, "签名结果为:");
		String hashSig = value(out.substring(out.indexOf("5.2.3功能")), "签名结果为:");
		// The signature is checked against the signed text, then against other text, and the hash
		// signature against the same digest.
		out = run("5.2.2", "p1 text", sig, pki.userCer, "4", "5.2.2", "p1 other", sig, pki.userCer, "4",
				"5.2.4", sha256, hashSig, pki.userCer, "3");
		assertSeq(out, "验证签名成功", "验证签名失败", "验证签名成功", "5.2.4功能测试完毕");
	}

	@Test
	public void p7MessageCommands() throws Exception {
		String out = run("5.3.1", "p7 text", pki.pfx, "111111", "1", "4", "5.3.1", "p7 text", pki.pfx, "111111", "2", "2");
		String attached = value(out, "签名结果为:");
		// The second 5.3.1 run's result is found after the last start heading.
		String detached = value(out.substring(out.lastIndexOf("5.3.1功能测试开始")), "签名结果为:");
		// The second key store signs on top of the first signer's results: 5.3.2 on the attached
		// signature, 5.3.3 with the text and the detached signature.
		out = run("5.3.2", attached, pki.pfx2, "333333", "2", "5.3.3", "p7 text", detached, pki.pfx2, "333333", "3");
		String coSigned = value(out, "签名结果为:");
		String coDetached = value(out.substring(out.indexOf("5.3.3功能")), "签名结果为:");
		// The Base64 SHA-256 of the text, the same digest that 5.3.16 and 5.3.17 sign.
		String hash = new String(Base64.encode(MessageDigest.getInstance("SHA-256").digest("p7 text".getBytes())));
		out = run("5.3.16", hash, pki.pfx, "111111", "3");
		String byHash = value(out, "签名结果为:");
		out = run("5.3.17", hash, byHash, pki.pfx2, "333333", "3");
		String coByHash = value(out, "签名结果为:");
		// The changed text p7 texT must fail against the detached signature. The signature cut to
		// 60 characters must give an error code starting 8506.
		out = run("5.3.5", attached, "5.3.6", attached, "5.3.7", coSigned, "5.3.4", "p7 text", detached,
				"5.3.4", "p7 texT", detached, "5.3.4", "p7 text", coDetached, "5.3.18", hash, coByHash,
				"5.3.5", attached.substring(0, 60));
		assertSeq(out, "5.3.5", "验证签名成功", "签名中的原文为:p7 text", "CN=user1\nC=CN,O=Lorvatix,CN=user2",
				"5.3.4", "验证签名成功", "验证签名失败", "验证签名成功", "5.3.18", "验证签名成功", "5.3.5功能测试异常", "8506");
	}

	@Test
	public void p7FileCommands() throws Exception {
		File src = new File(pki.dir, "doc.txt");
		Files.write(src.toPath(), "file content\n".getBytes());
		String f = src.getPath();
		// Signing steps write files next to doc.txt with fixed suffixes, and later steps in the
		// same script read them back by those names.
		String out = run("5.3.8", f, pki.pfx, "111111", "1", "4", "5.3.15", f + ".sigWithSrc", f + ".out",
				"5.3.11", f, "2", pki.pfx, "111111", pki.pfx2, "333333", "5.3.13", f, f + ".resigNoSrc",
				"5.3.10", f, "2", pki.pfx, "111111", pki.pfx2, "333333", "5.3.15", f + ".resigWithSrc", f + ".out2",
				"5.3.12", f, "2", pki.pfx, "111111", pki.pfx2, "333333", "5.3.13", pki.userCer, f + ".resigNoSrc");
		assertSeq(out, "5.3.8功能测试完毕", "5.3.15", "验证签名成功", "5.3.11功能测试完毕", "5.3.13", "验证签名成功",
				"5.3.10功能测试完毕", "5.3.15", "验证签名成功", "5.3.12功能测试完毕", "5.3.13功能测试异常", "850914");
		// The source recovered from the co-signed file must equal the original bytes.
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(new File(f + ".out2").toPath()));
		String coSigned = value(out.substring(out.indexOf("5.3.12功能")), "签名结果为:");
		out = run("5.3.9", f, pki.pfx, "111111", "3");
		// The 5.3.9 signature is read from the previous run's output and passed straight into this
		// one.
		out = run("5.3.14", f, value(out, "签名结果为:"), "5.3.14", f, coSigned);
		assertSeq(out, "验证签名成功", "验证签名成功");
	}

	@Test
	public void macAndTimestampCommands() throws Exception {
		File src = new File(pki.dir, "mac.txt");
		Files.write(src.toPath(), "mac file\n".getBytes());
		// 5.3.15 later in the same script verifies the file that 5.3.20 signed.
		String out = run("5.3.19", "mac text", pki.pfx, "111111", "1", "2", "5.3.20", src.getPath(), pki.pfx, "111111", "1",
				"5.3.15", src + ".sigWithSrc", src + ".out", "5.3.21", src.getPath(), pki.pfx, "111111", "2",
				"5.3.22", "mac text", pki.pfx, "111111", "2");
		assertSeq(out, "5.3.19功能测试完毕", "5.3.20功能测试完毕", "验证签名成功", "5.3.21功能测试完毕", "验证签名成功",
				"签名信息中的MAC地址为:", "5.3.22功能测试完毕");
		String withMac = value(out, "签名结果为:");
		// The first signature printed in the run above must still give 5.3.6 the original text.
		out = run("5.3.6", withMac);
		assertSeq(out, "签名中的原文为:mac text");

		// a time-stamp token: CMS signed TSTInfo with a signing time
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The time is formatted to the second, parsed back for the attribute, and later expected
		// verbatim in the console output.
		String when = format.format(new Date());
		// The token's own time is fixed; the output is expected to show the signing-time
		// attribute, which equals when.
		TSTInfo info = new TSTInfo(new DERObjectIdentifier("1.2.3.4.1"), new MessageImprint(new AlgorithmIdentifier(
				"1.3.14.3.2.26"), new byte[20]), new DERInteger(1), new DERGeneralizedTime("20200102030405Z"), null, null,
				null, null, null);
		ASN1EncodableVector attrs = new ASN1EncodableVector();
		attrs.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(format.parse(when)))));
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSigner(pki.userKey.getPrivate(), pki.user, CMSSignedDataGenerator.DIGEST_SHA256,
				new AttributeTable(attrs), null);
		gen.addCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Arrays.asList(pki.user)), "BC"));
		// true encapsulates the content, so the TSTInfo travels inside the token.
		byte[] token = gen.generate("1.2.840.113549.1.9.16.1.4", new CMSProcessableByteArray(info.getEncoded()), true,
				"BC").getEncoded();
		// The token is stored as Base64 text; given a plain certificate file instead, 5.4 must
		// fail.
		String tsFile = pki.write("ts.b64", Base64.encode(token));
		out = run("5.4", tsFile, "5.4", pki.userCer);
		assertSeq(out, "时间戳验证通过", "时间戳服务器证书为:C=CN,O=Lorvatix,CN=user1", "时间戳的时间为:" + when,
				"5.4功能测试完毕", "5.4功能测试异常", "850914");
	}

	@Test
	public void envelopeCommands() throws Exception {
		// Both recipient certificates go on one line, joined by a semicolon.
		String out = run("6.1-3", "env text", pki.userCer + ";" + pki.caCer, "5", "6.5", pki.userCer, pki.userCer, "3",
				"6.7", "ms text", pki.pfx, "111111", pki.userCer, "4", "3");
		String env = value(out, "加密后消息为:");
		String ms = value(out.substring(out.indexOf("6.7功能")), "加密后消息为:");
		// 6.4 with pfx2 must fail. 6.6 opens the userCer.enc file that 6.5 wrote, and its result
		// lands in userCer.dec.
		out = run("6.4", env, pki.pfx, "111111", "6.4", env, pki.pfx2, "333333", "6.6", pki.userCer + ".enc", pki.pfx,
				"111111", "6.8", ms, pki.pfx, "111111", "6.9", ms, pki.pfx, "111111");
		assertSeq(out, "原文为:env text", "6.4功能测试异常", "850935", "6.6功能测试完毕", "原文为:ms text",
				"原文为:ms text", "签名证书主题为:C=CN,O=Lorvatix,CN=user1");
		assertArrayEquals(pki.user.getEncoded(), Files.readAllBytes(new File(pki.userCer + ".dec").toPath()));
	}

	@Test
	public void symmetricAndBase64Commands() throws Exception {
		File src = new File(pki.dir, "sym.txt");
		Files.write(src.toPath(), "symmetric file\n".getBytes());
		String f = src.getPath();
		// Answering r at the prompt must give that step's error text followed by the stop message.
		// 7.7-8 on a missing file must give its error code.
		String out = run("7.1-2", "sym text", "2", "4", "7.3-4", f, "1", "2", "7.5-6", "pwd text", "secret", "1",
				"7.7-8", f, "secret", "2", "7.7-8", f + ".none", "secret", "2", "7.1-2", "sym text", "r", "8.1-2", "base64 text");
		// The expected Base64 is spelled out, so the console must print standard, padded Base64.
		assertSeq(out, "解密成功，原文为：sym text", "7.3-4功能测试完毕", "解密成功，原文为：pwd text", "7.7-8功能测试完毕",
				"7.7-8功能测试异常", "850937", "7.1-2功能测试异常", "终止测试", "编码数据为：YmFzZTY0IHRleHQ=", "原文为：base64 text");
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(new File(f + ".dec").toPath()));
	}

	@Test
	public void xmlSignatureCommands() throws Exception {
		// Only Request has the Id req1, so Note lies outside the signed part.
		String xml = "<Root><Request Id=\"req1\"><Amount>100</Amount></Request><Note>free</Note></Root>";
		String file = pki.write("req.xml", xml.getBytes("UTF-8"));
		String out = run("9.1", xml, pki.pfx, "111111", "req1", "9.2", file, pki.pfx, "111111", "req1",
				"9.1", xml, pki.pfx, "bad", "req1");
		assertSeq(out, "9.1功能测试完毕", "签名文件路径为:" + file + ".sig", "9.2功能测试完毕", "9.1功能测试异常", "850903");
		// 9.1 prints the signed document in Base64. Decoding it lets the text inside and outside
		// the signed element be edited before b64 encodes it again.
		String signed = new String(Base64.decode(value(out, "签名结果为:")), "UTF-8");
		// outside the signed element a change is allowed, inside it is not; an unsigned file has no signature
		out = run("9.3", b64(signed), "req1", "9.3", b64(signed.replace("free", "other")), "req1",
				"9.3", b64(signed.replace(">100<", ">900<")), "req1", "9.4", file + ".sig", "req1", "9.4", file, "req1");
		assertSeq(out, "验证签名成功", "签名证书主题为:C=CN,O=Lorvatix,CN=user1", "验证签名成功", "验证签名失败",
				"验证签名成功", "签名证书主题为:C=CN,O=Lorvatix,CN=user1", "9.4功能测试异常", "850927");
		// the root element's own Id: the signature goes inside it; an Id that is not there is refused
		out = run("9.1", "<Root Id=\"all\"><Amount>100</Amount></Root>", pki.pfx, "111111", "all",
				"9.1", xml, pki.pfx, "111111", "nosuch");
		assertSeq(out, "9.1功能测试完毕", "9.1功能测试异常", "850926");
		signed = new String(Base64.decode(value(out, "签名结果为:")), "UTF-8");
		out = run("9.3", b64(signed), "all", "9.3", b64(signed.replace(">100<", ">900<")), "all");
		assertSeq(out, "验证签名成功", "验证签名失败");
	}

	@Test
	public void fileVerifyAfterMessageVerifyGivesTheFileSigner() throws Exception {
		// Runs the utilities directly: one SignatureUtil verifies a message and then a file.
		// getSigerCert must then name the file's signer, not the message's.
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
		SignatureUtil util = new SignatureUtil();
		byte[] msgSig = util.p7SignMessage(true, "msg".getBytes(), SignatureUtil.SHA1_RSA, KeyUtil.getPriKey(pki.pfx,
				"111111"), new X509Cert[] { CertUtil.getCert(pki.pfx, "111111") }, session);
		String f = pki.write("stale.txt", "file text".getBytes());
		// The file is signed with the second key store, so its signer differs from the message's
		// signer.
		util.p7SignFile(true, f, f + ".p7", 1024, SignatureUtil.SHA1_RSA, KeyUtil.getPriKey(pki.pfx2, "333333"),
				CertUtil.getCert(pki.pfx2, "333333"), session);
		assertTrue(util.p7VerifySignMessage(msgSig, session));
		assertTrue(util.p7VerifySignFile(f + ".out", f + ".p7", 1024, session));
		assertEquals("C=CN,O=Lorvatix,CN=user2", util.getSigerCert()[0].getSubject());
	}

	@Test
	public void fileEnvelopeOpensForARecipientWithoutKeyIdentifier() throws Exception {
		KeyPair key = TestPki.rsa();
		// No extensions are added, so the certificate has no subject key identifier; the shared CA
		// key signs it.
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(7));
		gen.setIssuerDN(new X500Principal("CN=Test CA,O=Lorvatix,C=CN"));
		gen.setSubjectDN(new X500Principal("CN=noski,O=Lorvatix,C=CN"));
		gen.setNotBefore(new Date(System.currentTimeMillis() - TestPki.DAY));
		gen.setNotAfter(new Date(System.currentTimeMillis() + TestPki.DAY));
		gen.setPublicKey(key.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		X509Certificate cert = gen.generate(pki.caKey.getPrivate(), "BC");
		// The returned path is the key store the console is given below with password 444444.
		String pfx = pki.store("PKCS12", "noski.pfx", "444444", key, cert);
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		EnvelopUtil util = new EnvelopUtil();
		util.addRecipient(new X509Cert(cert.getEncoded()));
		// The user certificate file is enveloped to this recipient alone. 6.6 must open it with
		// the new key store and write noski.dec next to it.
		util.envelopeFile(pki.userCer, pki.dir + "/noski.enc", 1024, EnvelopUtil.DES3_CBC,
				JCrypto.getInstance().openSession("JSOFT_LIB"));
		String out = run("6.6", pki.dir + "/noski.enc", pfx, "444444");
		assertSeq(out, "6.6功能测试完毕");
		assertArrayEquals(pki.user.getEncoded(), Files.readAllBytes(new File(pki.dir, "noski.dec").toPath()));
	}

	static String b64(String s) throws Exception {
		// The Base64 of the UTF-8 bytes, the form 9.3 takes for a signed document.
		return new String(Base64.encode(s.getBytes("UTF-8")));
	}
}
