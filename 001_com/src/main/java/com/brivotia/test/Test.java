/*
 * Drives a NetSignServer through sign, verify, envelope and raw-signature calls from main, plus
 * helpers that parse certificates, unpack signed form data and check raw RSA signatures by hand.
 * The static nss field is shared by several methods: testInit, testDetachedVerify and
 * testAttachedVerify build it from a properties bundle, and the other methods that call the server
 * expect it to be set already. Server calls are usually followed by getLastErrnum to print the
 * outcome. Output goes to standard output or to ConsoleLogger.
 */
package com.brivotia.test;

import cn.com.brivotia.jce.PKCS7SignedData;
import cn.com.brivotia.netsigninterface.util.ConsoleLogger;
import cn.com.brivotia.util.Base64;

import com.brivotia.NetSignServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.PropertyResourceBundle;

import javax.crypto.Cipher;

public class Test {
	/**
	 * Server shared across the test methods; it stays null until testInit or another builder
	 * method assigns it.
	 */
	static NetSignServer nss = null;

	public Test() {
	}

	/**
	 * testInit must run first because testCase uses nss without creating it.
	 */
	public static void main(String[] args) throws Exception {
		Test.testInit();
		 Test.testCase();
	}
	
	/**
	 * 列出类的方法。
	 * @throws Exception
	 */
	public static void getMethodList() throws Exception{
		// getMethods returns public methods only, inherited ones included, so declared private or
		// protected members are not listed.
		Class c = Class.forName("com.brivotia.NetSignServer");
		Method[] ms = c.getMethods();
		int l = ms.length;
		for(int i = 0; i < l; i++){
			System.out.println(ms[i].toString());
		}
	}

	public static void testSignAndVerify() throws Exception {
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		// The date format is set before signing so that the server uses it for what it produces
		// and reports.
		nss.NSSetDateFormat(df);
		nss.NSSetPlainText("11111111".getBytes());
		byte[] result = nss.NSDetachedSign("CN=5year,O=syn080924,C=cn");
		nss.NSDetachedVerify(result, "11111111".getBytes());
		System.out.println(nss.getLastErrnum());
		// Queries signer certificate info for indices 1 to 5 after the detached verify; what each
		// index means is decided by the server.
		for (int i = 1; i < 6; i++) {
			System.out.println(nss.NSGetSignerCertInfo(i));
		}
		nss.NSSetPlainText("11111111".getBytes());
		result = nss
				.NSSignedAndEncryptedEnvelop("CN=5year,O=syn080924,C=cn", "CN=5year,O=syn080924,C=cn");
		// The same subject is used as signer and recipient, so one certificate both signs and
		// decrypts the envelope.
		nss.NSDecryptedAndVerifiedEnvelop(result, "CN=5year,O=syn080924,C=cn");
		for (int i = 1; i < 6; i++) {
			System.out.println(nss.NSGetSignerCertInfo(i));
		}
		for (int i = 1; i < 6; i++) {
			System.out.println(nss.NSGetReciptCertInfo(i));
		}
	}

	public static void testParseCert() throws Exception {
		// Parses one file with the named provider and another with the default provider, printing
		// both subject-name forms from each so the outputs can be set side by side.
		CertificateFactory cf = CertificateFactory.getInstance("X.509",
				"INFOSEC");

		X509Certificate cert = (X509Certificate) cf
				.generateCertificate(new FileInputStream(
						"D:/TEMP/temCert2.cer"));
		System.out.println(cert.getSubjectDN().getName());
		System.out.println(cert.getSubjectX500Principal().getName());

		cf = CertificateFactory.getInstance("X.509");

		cert = (X509Certificate) cf.generateCertificate(new FileInputStream(
				"D:/TEMP/temCert.cer"));
		System.out.println(cert.getSubjectDN().getName());
		System.out.println(cert.getSubjectX500Principal().getName());

	}

	/**
	 * Parses a packed form: the first 8 ASCII decimal digits give a header length, and 16 more
	 * bytes are skipped after it. Each entry then has an 8-digit length, an 8-digit name length,
	 * the name and the content. Example: header "00000010" gives pos 26. An entry with fLen 20 and
	 * fNameLen 5 has a 5-byte name and 20-5-8 = 7 content bytes, so pos moves 8+8+5+7 = 28.
	 */
	public static void getFormFiles(byte[] plainContent) throws Exception {

		ConsoleLogger.logString("length of content:" + plainContent.length);
		// Radix 10 makes the digits read as decimal even when they carry leading zeros such as
		// "00000010".
		int pos = Integer.parseInt(new String(plainContent, 0, 8), 10) + 16;
		ConsoleLogger.logString("pos:" + pos);
		int fLen = 0;
		int fNameLen = 0;
		byte[] fContent = null;
		while (pos < plainContent.length) {
			fLen = Integer.parseInt(new String(plainContent, pos, 8), 10);
			ConsoleLogger.logString("length of fLen:" + fLen);
			pos += 8;
			ConsoleLogger.logString("pos:" + pos);

			fNameLen = Integer.parseInt(new String(plainContent, pos, 8), 10);
			ConsoleLogger.logString("length of fname:" + fNameLen);
			pos += 8;
			byte[] fName = new byte[fNameLen];
			System.arraycopy(plainContent, pos, fName, 0, fNameLen);
			pos += fNameLen;
			ConsoleLogger.logString("pos:" + pos);
			// fLen covers the 8-digit name-length field, the name and the content, but not its own
			// 8-digit field, which is why 8 is subtracted here.
			fContent = new byte[fLen - fNameLen - 8];
			ConsoleLogger.logString("length of content:" + (fLen - fNameLen - 8) );
			System.arraycopy(plainContent, pos, fContent, 0, fContent.length);
			pos = pos + (fLen - fNameLen - 8);
			ConsoleLogger.logBinary(new String(fName), fContent);
		}
	}

	/**
	 * The file holds Base64 of Base64, so it is decoded twice before the PKCS#7 structure is
	 * parsed. The signed content is then unpacked by getFormFiles, and web.xml is dumped as hex
	 * alongside it.
	 */
	private static void testUnpackage() throws Exception {

		FileInputStream in = new FileInputStream("d:/TEMP/clientc/xml.p7b");
		byte[] bs = new byte[in.available()];
		in.read(bs);
		bs = Base64.decode(bs);
		bs = Base64.decode(bs);
		// saveBinary and saveBinaryasHEX run after isSave has been set to true.
		ConsoleLogger.isSave = true;
		ConsoleLogger.saveBinary("d:/TEMP/clientc/xmlb.p7b", bs);
		PKCS7SignedData p7 = new PKCS7SignedData(bs);
		byte[] content = p7.getContentData();
		ConsoleLogger.saveBinaryasHEX("d:/TEMP/clientc/xmlcontenthex.txt", content);
		getFormFiles(content);
		in = new FileInputStream("d:/TEMP/clientc/web.xml");
		bs = new byte[in.available()];
		in.read(bs);
		ConsoleLogger.logString("length of web.xml:" + bs.length);
		ConsoleLogger.saveBinaryasHEX("d:/TEMP/clientc/webhex.txt", bs);
	}

	/**
	 * Signs "ff" detached under the given subject, then verifies the signature against the same
	 * bytes.
	 */
	private static void testDetachedVerify() throws Exception {

		PropertyResourceBundle res = new PropertyResourceBundle(
				new FileInputStream(
						"D:/WORK/myjava/vendorx/netsign/ClientA_NetSign18/netsign.properties"));
		nss = new NetSignServer(res);
		String plainText = "ff";
		nss.NSSetPlainText(plainText.getBytes());
		byte[] bs = nss.NSDetachedSign("C=CN,O=示范单位乙,OU=netcertadmin,CN=firstpa");

		nss.NSDetachedVerify(bs, plainText.getBytes());
		System.out.println(nss.getLastErrnum());

	}

	private static void testAttachedVerify() throws Exception {

		FileInputStream in = new FileInputStream("d:/TEMP/clientb/1.p7b");
		byte[] bs = new byte[in.available()];
		in.read(bs);
		in.close();
		PropertyResourceBundle res = new PropertyResourceBundle(
				new FileInputStream(
						"D:/WORK/myjava/vendorx/netsign/ClientA_NetSign18/netsign.properties"));
		nss = new NetSignServer(res);

		// After an attached verify, the embedded plain text is read back from the server.
		nss.NSAttachedVerify(bs);
		System.out.println("verify result:" + nss.getLastErrnum());
		byte[] plain = nss.GetCommonPlainText();
		ConsoleLogger.logString(new String(plain));
		ConsoleLogger.logBinary("plain", plain);

	}

	/**
	 * Decrypts the signature bytes with the certificate's public key using PKCS#1 padding, and
	 * logs the SHA1 digest of the plain text next to that decrypted value.
	 */
	private static void testRAWVerify3() throws Exception {
		// 私钥加密
		String signedStr = "TUN3Q0ZDb2dVbVpYVy9JUi92RUpRQUdWanJVdkJEaHZBaFJkNUEzNktrN2Uvc2FzN05FRVR4NjJaK0hZUEE9PQ==";
		byte[] signed = Base64.decode(signedStr);
		ConsoleLogger.logString(new String(signed));
		ConsoleLogger.logBinary("signed", signed);

		String plainText = "MTA4NEExMTAwMDAwMDAwMEY0RkMxMDg0QTExMDAwMDAwMDAwRlVJQm51bGwtbnVsbG51bGw4NTk1MC4wMDAwMDAwMDg1OTUwLjAwMDAwMDAw";
		// The Base64 text is turned into bytes with GBK before decoding, and the result is used as
		// the plain text that gets hashed.
		byte[] plain = Base64.decode(plainText.getBytes("GBK"));
		ConsoleLogger.logBinary("plaintext", plain);

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		FileInputStream in = new FileInputStream("D:\\TEMP\\cliente\\xxx.cer");
		byte[] bs = new byte[in.available()];
		in.read(bs);
		// The certificate file holds Base64 text, so it is decoded before the factory parses it.
		bs = Base64.decode(bs);
		X509Certificate cert = (X509Certificate) cf
				.generateCertificate(new ByteArrayInputStream(bs));

		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "INFOSEC");
		c.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
		byte[] de = c.doFinal(signed);
		ConsoleLogger.logBinary("decrypted", de);

		MessageDigest md = MessageDigest.getInstance("SHA1");
		byte[] digest = md.digest(plain);
		ConsoleLogger.logBinary("digest", digest);

	}

	/**
	 * Returns a new array with the bytes in reverse order, for example {1,2,3} becomes {3,2,1};
	 * the input is left unchanged.
	 */
	private static byte[] upsetdown(byte[] signed) {
		byte[] usd = new byte[signed.length];
		int length = signed.length;
		for (int i = 0; i < length; i++) {
			usd[i] = signed[length - i - 1];
		}
		return usd;
	}

	/**
	 * Performs the raw RSA public-key operation by hand: the signature value is raised to the hex
	 * exponent modulo the hex modulus, with no padding removed.
	 */
	private static void testRAWVerify2() throws Exception {
		String signedStr = "OdoQpdJTpAC5aggvOUN0hamULPO2kNKE9c0gybvXfK/Q5B0bshlrx2EwA68Cluc9Zedv/lDFY9SfRASiS5KjE5ODaxA9DvT0aZFckK7jJjhpBfXj9EqOr1uyQdKN9C1qxUKDFmwjR0KXXHDMq9ogTd57XJQhMBJPgyuilJYwt1E=";

		byte[] signed = Base64.decode(signedStr);
		ConsoleLogger.logBinary("signed", signed);
		String plainText = "bnVsbG51bGwwMDAxMDAwMDAwMDAwMDAwMDAwMW51bGwyLjMyMDAwMDAw";
		byte[] plain = Base64.decode(plainText);
		ConsoleLogger.logBinary("plaintext", plain);

		String modules = "a1599d6b1a5ac5bd152df774804d4404aae4890b5e7b823814ff8351253b49a633456e277dad4a019db08db08a9ac7c052c47781f8e51592b3f5768a44b2d7cf7fda0485019eadc339921a6531fd5e8ccc9616caa4f4b72d9352a8adfa955c8c8aae019c9139b9b87d6ddaf6bccd03211bdb10b9f8273a8d6910c86c5c1ebfe7";
		BigInteger n = new BigInteger(modules, 16);

		String exponet = "10001";
		BigInteger e = new BigInteger(exponet, 16);
		// This constructor reads the bytes as big-endian two's complement.
		BigInteger c = new BigInteger(signed);

		BigInteger dc = c.modPow(e, n);
		// toByteArray gives the minimal two's-complement form, so the result can be shorter than
		// the modulus when leading bytes are zero.
		byte[] de = dc.toByteArray();
		ConsoleLogger.logBinary("decrypted", de);

	}

	private static void testRAWVerify() throws Exception {
		String signedStr = "NPFXhqPeENZpSDzdcPhDdv4CwUHlFoKH9Ofyqhv4BdBz97C3SBH/oz1TgTx0UBuGT6ByZTEy/s8IG1kspGKPodYfK4sgAJ9yIZ1UYELuUjqmolaLoiUXmYjyqTV4Q6+bF6Jf2dsdAoD9KjVjpHd9RYz1iW3ld2Q9OK117mmaKiw=";
		String plainText = "Q1BHaWJ0dnVxaGJHeGlrWA==";
		FileInputStream in = new FileInputStream("D:\\TEMP\\cliente\\user.cer");
		byte[] bs = new byte[in.available()];
		in.read(bs);

		CertificateFactory cf = CertificateFactory.getInstance("X.509",
				"INFOSEC");
		X509Certificate cert = (X509Certificate) cf
				.generateCertificate(new ByteArrayInputStream(bs));
		// The signature is passed as its Base64 string while the plain text is decoded first; this
		// method uses the static nss and does not create it.
		nss.NSVerifyPlainSignedMsg(Base64.decode(plainText), signedStr, cert);
		System.out.println("verify result:" + nss.getLastErrnum());
	}

	/**
	 * If loading fails, the stack trace is printed and nss keeps its previous value.
	 */
	private static void testInit() {
		try {
			PropertyResourceBundle res = new PropertyResourceBundle(
					new FileInputStream(
							"D:/WORK/myjava/vendorx/netsign/SM2_NetSign1.8/netsign.properties"));

			nss = new NetSignServer(res);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void testRAWSign() {
		try {

			// The pipe-delimited record is signed as UTF-8 bytes, so the non-ASCII fields are
			// multi-byte.
			byte[] plain = ("3031000000062013031800075363|2013-03-18T09:59:53|1|1.00|35001303188200000772|3031000000062013031800075363|C200|CNY1.00|2013-03-18T09:59:53|X|35000051000001072|示范单位丙|AT01|303100000006|303100000006|304100040000|304100040000|示范单位丁1|6226330170300012|02001|")
					.getBytes("utf-8");

			byte[] bs = nss
					.NSRAWSign(
							plain,
							"C=CN,O=CFCA TEST CA,OU=CNAPS,OU=Enterprises,CN=041@Z303100000006@EXC@00000001");

			System.out.println(new String(bs));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void testAttachedAfterwardsVerify() {
		FileInputStream in = null;
		// This local server hides the static field, so this method does not affect nss as the
		// other methods see it.
		NetSignServer nss = null;
		try {
			in = new FileInputStream("d:/temp/userd/signed.p7b");

			byte[] bs = new byte[in.available()];
			in.read(bs);
			String signedMsg = new String(bs);

			PropertyResourceBundle res = new PropertyResourceBundle(
					new FileInputStream(
							"D:/WORK/myjava/vendorx/netsign/ClientA_NetSign18/netsign.properties"));
			nss = new NetSignServer(res);

			nss.NSAttachedAfterwardVerify(signedMsg);
			int errorNum = nss.getLastErrnum();

			// A value above -1 counts as success here; any negative value is printed as an error
			// code.
			if (errorNum > -1) {
				String plainText = new String(nss.GetCommonPlainText());
				System.out.println("原文:" + plainText);
				// getTotle is called before the loops that read form items and files.
				nss.getTotle();
				byte[] formItem = null;
				// Both loops run until the server returns an empty array; each file item holds the
				// name in index 0 and the content in index 1.
				while ((formItem = nss.GetFormItem()).length > 0) {
					System.out.println("表单:" + new String(formItem));
				}
				byte[][] fileItem = null;
				while ((fileItem = nss.GetFileInfo()).length > 0) {
					System.out.println("文件名:"+new String(fileItem[0]));
					ConsoleLogger.logBinary("文件内容",fileItem[1]);
				}

			} else {
				System.out.println("错误代码:"+errorNum);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void testCase() throws Exception {
		// The text set here is the implicit input for the attached, detached and envelope calls
		// below; the detached verify passes the same seven-character string.
		nss.NSSetPlainText("1111111".getBytes());

		System.out.println("test functions");

		String signSubject = "CN=testsm2_1,O=vendorx";
		String encryptSubject = "CN=5year,O=syn080924,C=cn";
		// The signing subject is replaced by the encryption subject, so one certificate is used
		// for every operation.
		signSubject = encryptSubject;
		X509Certificate signCert = null;

		byte[] result = null;

		System.out.println("Attached Sign and Verify");
		result = nss.NSAttachedSign(signSubject);
		System.out.println(nss.getLastErrnum());
		System.out.println(new String(result));

		nss.NSAttachedVerify(result);
		System.out.println("result:" + nss.getLastErrnum());
		// The signer certificate taken from the attached verify is reused below for the
		// raw-signature check.
		signCert = nss.NSGetSignCert();

		System.out.println("Detached Sign and Verify");
		result = nss.NSDetachedSign(signSubject);
		System.out.println(new String(result));

		nss.NSDetachedVerify(result, "1111111".getBytes());
		System.out.println("result:" + nss.getLastErrnum());

		System.out.println("RAW Sign and Verify");
		// The raw sign takes its own eight-character input rather than the text set at the start,
		// and the verify passes that same input back.
		result = nss.NSRAWSign("11111111".getBytes(), signSubject);
		System.out.println(new String(result));

		nss.NSVerifyPlainSignedMsg("11111111".getBytes(), new String(result),
				signCert);
		System.out.println("result:" + nss.getLastErrnum());

		System.out.println("Envelop encrypt and decrypt");
		result = nss.NSEncryptedEnvelop(encryptSubject);
		System.out.println("result:" + nss.getLastErrnum());
		System.out.println(new String(result));

		nss.NSDecryptedEnvelop(result, encryptSubject);
		System.out.println("result:" + nss.getLastErrnum());

		System.out.println("Sign and Envelop encrypt and decrypt");
		result = nss.NSSignedAndEncryptedEnvelop(signSubject, encryptSubject);
		System.out.println(new String(result));

		nss.NSDecryptedAndVerifiedEnvelop(result, encryptSubject);
		System.out.println("result:" + nss.getLastErrnum());

	}
}
