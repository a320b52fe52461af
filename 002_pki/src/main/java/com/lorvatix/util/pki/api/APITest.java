/*
 * Runs an interactive console harness for a PKI toolkit: main builds one shared stdin reader, init
 * opens a Session that nearly every test passes into the library calls, and a menu loop dispatches
 * a typed code such as 3.1 or 5.3.8 to the matching test method. The test methods share one shape:
 * printTestMsg with 0 announces the start, getInput collects paths, passwords and menu choices, a
 * CertUtil, KeyUtil, SignatureUtil, EnvelopUtil, EncryptUtil or XMLSignatureUtil call does the
 * work, and printTestMsg prints 1 on success or 2 from the catch blocks. Typing r at a getInput
 * prompt throws, which ends the current test and returns to the menu. Several tests write files
 * with derived names, such as .sigWithSrc or .enc, so that a later menu item can read them back.
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.util.encoders.Base64;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;

/**
 * Holds one Session for the whole run, plus the static reader that both the menu and the prompts
 * use. Build an instance only after main has assigned stdin, and call init before any test method.
 */
public class APITest {

	/**
	 * Filled in by init and passed unchanged to every library call that takes a Session. It stays
	 * null if init fails, but main runs no tests in that case.
	 */
	private Session session = null;
	/**
	 * Static so that the static printMessageMain and the instance prompt helpers read from the
	 * same System.in buffer. Two separate readers would each buffer input ahead and take lines
	 * meant for the other. main assigns it before anything reads from it.
	 */
	private static BufferedReader stdin = null;

	/**
	 * Returns true only when the library is initialized and a session is open; main shows the menu
	 * only on true. A failure prints the exception text and returns false instead of throwing.
	 */
	public boolean init() {
		System.out.println("1/2.1-2.3功能测试开始");
		boolean initFlag = false;
		try {
			JCrypto jcrypto;
			jcrypto = JCrypto.getInstance();
			// The library name passed here is also passed to openSession on the next line, so the
			// two must stay the same string. The second argument is passed as null.
			jcrypto.initialize("JSOFT_LIB", null);
			// The session is stored in the field only after initialize returned without throwing.
			// If the exception comes first, session stays null and initFlag stays false.
			session = jcrypto.openSession("JSOFT_LIB");
			initFlag = true;
			System.out.println("1/2.1-2.3功能测试完毕");
		} catch (Exception e) {
			System.out.println("1/2.1-2.3功能测试异常");
			System.out.println(e.toString());
		}
		return initFlag;
	}

	/**
	 * Loads the certificate out of a password-protected PFX file and prints its subject DN. The
	 * separate PKIException and Exception catches print the same thing, so the split only matters
	 * if they are changed to differ.
	 */
	public void getCertFromPfxTest() {
		String testcode = "3.1";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入pfx证书路径:");
			String certPath = getInput();
			System.out.println("输入pfx证书密码:");
			String certPWD = getInput();
			// The same path and password pair is also what KeyUtil.getPriKey takes in the signing
			// tests, so a PFX that passes here can be used as a signer file later.
			X509Cert cert = CertUtil.getCert(certPath, certPWD);
			String subject = cert.getSubject();
			System.out.println("证书主题为:" + subject);

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Reads the PFX at the first path with its current password and gives CertUtil a second path
	 * and a new password for the re-protected copy. Entering the same path twice passes identical
	 * old and new paths through to changePfxPWD.
	 */
	public void changePrxCertPwdTest() {
		String testcode = "3.2";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入pfx证书路径:");
			String certPath = getInput();
			System.out.println("输入pfx证书密码:");
			String certPWD = getInput();
			System.out.println("输入pfx证书新路径:");
			String certNewPath = getInput();
			System.out.println("输入pfx证书新密码:");
			String certNewPWD = getInput();
			// Nothing is printed about the new file. Reaching printTestMsg with code 1 only means
			// changePfxPWD returned without throwing.
			CertUtil.changePfxPWD(certPath, certPWD, certNewPath, certNewPWD);

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Builds an X509Cert from a .cer file and prints six fields, numbered 1 to 6 in the output:
	 * subject DN, serial number as a string, issuer, the start and end of the validity period, and
	 * the whole DER encoding in Base64.
	 */
	public void generateCertTest() {
		String testcode = "3.3-4";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入cer证书路径:(.cer)");
			String certPath = getInput();
			// generateCert takes only a path, unlike the .cer handling in 3.6, which opens a
			// FileInputStream and calls the X509Cert constructor directly.
			X509Cert cert = CertUtil.generateCert(certPath);

			byte[] publickeyData = cert.getPublicKeyData();
			int lenth = publickeyData.length;

			String subject = cert.getSubject();
			System.out.println("1.	获得证书主题（DN）:" + subject);
			String sn = cert.getStringSerialNumber();
			System.out.println("2.	获得证书序列号:" + sn);
			String issuer = cert.getIssuer();
			System.out.println("3.	获得证书颁发者:" + issuer);
			Date notbefore = cert.getNotBefore();
			System.out.println("4.	获得证书有效期的起始时间:" + notbefore);
			Date notafter = cert.getNotAfter();
			System.out.println("5.	获得证书有效期的结束时间:" + notafter);
			byte[] ecd = cert.getEncoded();
			// Base64.encode returns ASCII bytes, so the default-charset String conversion gives
			// the same text on any usual platform charset.
			String encodecert = new String(Base64.encode(ecd));
			System.out.println("6.	获得证书Base64编码:" + encodecert);

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Parses a P7B bundle into an array and prints the subject and the Base64 encoding of each
	 * certificate. Indexes in the output start at 0.
	 */
	public void parseP7bTest() {
		String testcode = "3.5";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入p7B证书路径:");
			String p7bCertPath = getInput();
			// An empty array skips the loop and still reports success. Whether a null return is
			// possible depends on parseP7b; a null would fail at certs.length and land in the
			// catch.
			X509Cert[] certs = CertUtil.parseP7b(p7bCertPath);
			int size = certs.length;

			X509Cert cert = null;
			for (int i = 0; i < size; i++) {
				System.out.println("第" + i + "个证书信息");
				cert = certs[i];

				String subject = cert.getSubject();
				System.out.println("1.	获得证书主题（DN）:" + subject);
				byte[] ecd = cert.getEncoded();
				String encodecert = new String(Base64.encode(ecd));
				System.out.println("6.	获得证书Base64编码:" + encodecert);
			}
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Checks a certificate against a CA chain and a CRL file; the menu lists this item as checking
	 * the signature, the validity period and the CRL together. A false result prints the failure
	 * message but still ends with code 1, because only an exception leads to code 2.
	 */
	public void verifyCertTest() {
		String testcode = "3.6";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入cer证书路径:");
			String certPath = getInput();
			X509Cert cert = CertUtil.generateCert(certPath);
			X509Cert[] certChain = null;
			System.out.println("输入CA证书路径(.cer或.p7b文件):");
			String CAPath = getInput();
			// Chooses how the chain is built from the file suffix, ignoring case: "root.CER"
			// lowercases to end in ".cer" and becomes a one-element chain read straight from the
			// file, while any other name, ".p7b" or not, goes to parseP7b. The same branch appears
			// in 3.7 and 3.9.
			if (CAPath.toLowerCase().endsWith(".cer")) {
				certChain = new X509Cert[1];
				FileInputStream fi = new FileInputStream(CAPath);
				X509Cert ca = new X509Cert(fi);
				certChain[0] = ca;
			} else {
				// Every non-.cer path ends up here, so a misspelled or extension-less CA path is
				// handed to the P7B parser.
				certChain = CertUtil.parseP7b(CAPath);
			}
			System.out.println("输入CRL路径:");
			String crlPath = getInput();
			// 验证证书
			boolean isValidate = CertUtil.verifyCert(cert, certChain, crlPath,
					session);
			// isValidate carries the library's overall verdict, and the test does not break it
			// down further. The session from init is the only shared state the call receives.
			if (isValidate) {
				System.out.println("证书验证成功");
			} else {
				System.out.println("证书验证失败");
			}
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Same chain input as 3.6, but only the certificate's signature is checked against the chain.
	 * No CRL is requested, and the validity period is not part of this call.
	 */
	public void verifyCertSignTest() {
		String testcode = "3.7";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入cer证书路径:");
			String certPath = getInput();
			X509Cert cert = CertUtil.generateCert(certPath);
			X509Cert[] certChain = null;
			System.out.println("输入CA证书路径(.cer或.p7b文件):");
			String CAPath = getInput();
			if (CAPath.toLowerCase().endsWith(".cer")) {
				certChain = new X509Cert[1];
				FileInputStream fi = new FileInputStream(CAPath);
				X509Cert ca = new X509Cert(fi);
				certChain[0] = ca;
			} else {
				certChain = CertUtil.parseP7b(CAPath);
			}
			// 验证证书
			boolean isValidate = CertUtil.verifyCertSign(cert, certChain,
					session);
			// A false result still reaches printTestMsg with code 1. Only exceptions from reading
			// files or from verifyCertSign lead to code 2.
			if (isValidate) {
				System.out.println("验证证书签名成功");
			} else {
				System.out.println("验证证书签名失败");
			}
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Checks only the validity period. The two expected ways to fail arrive as PKIException codes
	 * rather than as a false return value.
	 */
	public void verifyCertDateTest() {
		String testcode = "3.8";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入cer证书路径:");
			String certPath = getInput();
			X509Cert cert = CertUtil.generateCert(certPath);

			// 验证证书
			boolean isValidate = false;
			// The inner try keeps a date failure from reaching the outer catch, so a not-yet-valid
			// or expired certificate still finishes with code 1 after its message.
			try {
				isValidate = CertUtil.verifyCertDate(cert);
			} catch (PKIException e) {
				// The code 850901 matches the not-yet-valid message and 850902 matches the expired
				// message. Any other PKIException code prints nothing here and leaves isValidate
				// false.
				if (e.getErrCode().equals("850901")) {
					System.out.println("证书未生效");
				} else if (e.getErrCode().equals("850902")) {
					System.out.println("证书已过期");
				}
			}

			// Only a true return prints the pass line, so a false return without an exception
			// produces no verdict line at all.
			if (isValidate) {
				System.out.println("证书有效期验证通过");
			}
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Checks revocation against a CRL file read offline and verified with the CA chain. true is
	 * printed as not revoked and false as revoked.
	 */
	public void verifyCertByCRLOutLineTest() {
		String testcode = "3.9";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入cer证书路径:");
			String certPath = getInput();
			X509Cert cert = CertUtil.generateCert(certPath);

			X509Cert[] certChain = null;
			System.out.println("输入CA证书路径(.cer或.p7b文件):");
			String CAPath = getInput();
			// Same suffix rule as in 3.6: a case-insensitive .cer gives a one-element chain, and
			// anything else is parsed as P7B.
			if (CAPath.toLowerCase().endsWith(".cer")) {
				certChain = new X509Cert[1];
				FileInputStream fi = new FileInputStream(CAPath);
				X509Cert ca = new X509Cert(fi);
				certChain[0] = ca;
			} else {
				certChain = CertUtil.parseP7b(CAPath);
			}

			// The CRL path is read inside the argument list of the next call. Java evaluates
			// arguments left to right, so the prompt printed here appears before the read, and the
			// read happens before verifyCertByCRLOutLine runs.
			System.out.println("离线CRL验证证书,输入CRL路径:");
			// 验证证书
			boolean isValidate = CertUtil.verifyCertByCRLOutLine(cert,
					getInput(), certChain, session);
			if (isValidate) {
				System.out.println("离线验证CRL: 证书没有被吊销");
			} else {
				System.out.println("离线验证CRL: 证书被吊销");
			}
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Opens a JKS keystore with its password and prints the subject of each certificate in the
	 * chain stored under the given alias.
	 */
	public void getCertificateChainFromJKS() {
		String testcode = "3.10";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入jks证书路径:");
			String jksPath = getInput();
			System.out.println("输入jks证书密码:");
			String jksPwd = getInput();
			System.out.println("输入证书别名:");
			String certAlias = getInput();
			// The password is passed as a plain String, whatever form the keystore API needs
			// internally. An unknown alias or a wrong password shows up only as an exception in
			// the catch blocks.
			X509Cert[] certs = CertUtil.getCertificateChainFromJKS(jksPath,
					jksPwd, certAlias);
			X509Cert cert = null;
			for (int i = 0; i < certs.length; i++) {
				cert = certs[i];
				System.out.println(cert.getSubject());
			}
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Loads the private key from a PFX and prints only its key type, never the key material. The
	 * signing tests in section 5 load their signer keys with this same getPriKey call.
	 */
	public void getPriKeyTest() {
		String testcode = "4.1.1";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入pfx证书路径:");
			String certPath = getInput();
			System.out.println("输入pfx证书密码:");
			String certPWD = getInput();
			JKey key = KeyUtil.getPriKey(certPath, certPWD);
			String subject = key.getKeyType();
			System.out.println("私钥中密钥类型:" + subject);
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Generates an RSA key pair of a chosen size through the session and prints the key type of
	 * both halves.
	 */
	public void genKeyPairTest() {
		String testcode = "4.1.2";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入RSA密钥长度:");
			System.out.println("****************");
			System.out.println("1 表示1024位");
			System.out.println("2 表示2048位");
			System.out.println("****************");
			System.out.println("请输入选项:");
			int keyLen = 0;
			// Loops until it gets a valid answer: "1" gives 1024 and "2" gives 2048. Anything
			// else, including an empty line, asks again. Typing r still ends the test, because
			// getInput throws before the comparison.
			while (true) {
				String op = getInput();
				if ("1".equals(op)) {
					keyLen = 1024;
					break;
				} else if ("2".equals(op)) {
					keyLen = 2048;
					break;
				} else {
					System.out.println("输入错误。请重新输入:");
				}
			}

			// keyLen is always 1024 or 2048 when this line runs, because the loop above exits only
			// through one of those two assignments.
			JKeyPair keyPair = KeyUtil.genKeyPair(keyLen, session);
			JKey priKey = keyPair.getPrivateKey();
			JKey pubKey = keyPair.getPublicKey();
			String priKeyType = priKey.getKeyType();
			System.out.println("私钥中密钥类型:" + priKeyType);
			String pubKeyType = pubKey.getKeyType();
			System.out.println("公钥中密钥类型:" + pubKeyType);
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Like 4.1.1 but reads the private key from a JKS keystore under an alias. The store password
	 * and the alias are the only credentials passed.
	 */
	public void getPriKeyFromJKSTest() {
		String testcode = "4.1.3";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入jks文件路径:");
			String jksPath = getInput();
			System.out.println("输入jks文件密码:");
			String jksPwd = getInput();
			System.out.println("输入私钥关联别名:");
			String priKeyAlias = getInput();

			JKey priKey = KeyUtil.getPriKeyFromJKS(jksPath, jksPwd, priKeyAlias);
			String subject = priKey.getKeyType();
			System.out.println("私钥中密钥类型:" + subject);
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Generates a symmetric key for the algorithm chosen in getKeyType, which is DES, DESede or
	 * RC4, and prints its type.
	 */
	public void generateKeyTest() {
		String testcode = "4.2";
		printTestMsg(testcode, 0);
		try {
			String algorithm = getKeyType();
			JKey key = KeyUtil.generateKey(algorithm, session);
			String subject = key.getKeyType();
			System.out.println("密钥类型:" + subject);

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Same key choice as 4.2, but the generated key is written to the given file path and nothing
	 * about it is printed.
	 */
	public void generateKeyFileTest() {
		String testcode = "4.3";
		printTestMsg(testcode, 0);
		try {
			String algorithm = getKeyType();
			System.out.println("输入 密钥文件路径:");
			String filePath = getInput();
			KeyUtil.generateKeyFile(algorithm, filePath, session);

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Hashes the typed message with the chosen algorithm. The prompts of 5.3.16 to 5.3.18 refer to
	 * this item as the source of a Base64 hash value, and the result is printed as text so it can
	 * be pasted there.
	 */
	public void hashMsgTest() {
		String testcode = "5.1.1";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入消息原文:");
			String message = getInput();
			String alg = getHashAlg();
			SignatureUtil signUtil = new SignatureUtil();
			// getBytes uses the platform default charset, so the same non-ASCII message can hash
			// differently on machines with different defaults.
			byte[] hashvalue = signUtil.hash(message.getBytes(), alg, session);
			System.out.println("Hash结果:" + new String(hashvalue));
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Hashes a file's contents through the session instead of a typed message. The path and the
	 * number 10240 are passed straight through to SignatureUtil.hash.
	 */
	public void hashFileTest() {
		String testcode = "5.1.2";
		printTestMsg(testcode, 0);

		try {
			System.out.println("输入文件路径:");
			String filePath = getInput();
			String alg = getHashAlg();
			SignatureUtil signUtil = new SignatureUtil();

			// Uses the same algorithm menu as 5.1.1, so both hashes of identical bytes are
			// produced by the same algorithm strings.
			byte[] hashValueOfFile = signUtil.hash(filePath,
					10240, alg, session);
			System.out.println("Hash结果:" + new String(hashValueOfFile));
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Produces a signature over the typed message with the PFX private key and the chosen RSA
	 * algorithm, and prints it as text for 5.2.2 to consume.
	 */
	public void p1SignMessageTest() {
		String testcode = "5.2.1";
		printTestMsg(testcode, 0);

		try {
			System.out.println("输入原文:");
			String message = getInput();
			System.out.println("输入签名证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			String signcertPWD = getInput();

			// A wrong password or path fails here, before the algorithm menu is shown.
			JKey prikey = KeyUtil.getPriKey(signcertPath, signcertPWD);

			SignatureUtil signUtil = new SignatureUtil();

			String alg = getSignAlg();
			// 5.2.2 turns the typed signature back into bytes with getBytes, so the printed form
			// is exactly what has to be pasted there.
			byte[] signValue = signUtil.p1SignMessage(message.getBytes(), alg, prikey,
					session);
			System.out.println("签名成功,签名结果为:" + new String(signValue));

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Verifies a signature made by 5.2.1 using the signer's .cer file and the same algorithm
	 * choice. Only a matching algorithm choice on both sides gives a meaningful result.
	 */
	public void p1VerifySignMessageTest() {
		String testcode = "5.2.2";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文:");
			// These three reads go straight to stdin rather than through getInput, so typing r
			// here is taken as ordinary text instead of aborting. Each line is trimmed by hand
			// instead. At end of input readLine returns null and trim throws, which the generic
			// catch reports.
			String message = stdin.readLine();
			message = message.trim();

			System.out.println("输入签名结果:");
			String signValue = stdin.readLine();
			signValue = signValue.trim();

			System.out.println("输入验签证书路径(.cer):");
			String filename = stdin.readLine();
			filename = filename.trim();
			FileInputStream fi = new FileInputStream(filename);
			X509Cert cert = new X509Cert(fi);

			String alg = getSignAlg();
			SignatureUtil signUtil = new SignatureUtil();

			// The message and the signature text are both converted with getBytes, mirroring how
			// 5.2.1 signed message.getBytes() and printed new String(signValue).
			boolean vResult = signUtil
					.p1VerifySignMessage(message.getBytes(), signValue.getBytes(), alg,
							cert, session);
			if (vResult == true) {
				System.out.println("验证签名成功");
			} else {
				System.out.println("验证签名失败");
			}

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Signs a typed hash value instead of a message. The hash text is passed as its own bytes, so
	 * it must be in the same textual form the library expects from 5.1.1.
	 */
	public void p1SignByHashTest() {
		String testcode = "5.2.3";
		printTestMsg(testcode, 0);

		try {
			System.out.println("输入HASH值:");
			String hashvalue = getInput();
			System.out.println("输入签名证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			String signcertPWD = getInput();

			JKey prikey = KeyUtil.getPriKey(signcertPath, signcertPWD);

			SignatureUtil signUtil = new SignatureUtil();

			String alg = getSignAlg();
			// The algorithm choice here has to match the hash algorithm that produced the value,
			// or 5.2.4 will reject the signature.
			byte[] signValue = signUtil.p1SignByHash(hashvalue.getBytes(), alg, prikey,
					session);
			System.out.println("签名成功,签名结果为:" + new String(signValue));

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Counterpart of 5.2.3. It reads the hash, the signature text and a .cer path through
	 * getInput, so r aborts at any of these prompts, unlike in 5.2.2.
	 */
	public void p1VerifySignByHashTest() {
		String testcode = "5.2.4";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入HASH值:");
			String hashvalue = getInput();

			System.out.println("输入签名结果:");
			String signValue = getInput();

			System.out.println("输入验签证书路径(.cer):");
			String filename = getInput();

			FileInputStream fi = new FileInputStream(filename);
			X509Cert cert = new X509Cert(fi);

			String alg = getSignAlg();
			SignatureUtil signUtil = new SignatureUtil();

			// All three text inputs reach the library as raw getBytes of what was typed, with no
			// Base64 decoding done here.
			boolean vResult = signUtil.p1VerifySignByHash(hashvalue.getBytes(),
					signValue.getBytes(), alg, cert, session);
			if (vResult == true) {
				System.out.println("验证签名成功");
			} else {
				System.out.println("验证签名失败");
			}

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Builds a PKCS#7 signature over the typed message. The certificate from the same PFX is
	 * wrapped as a one-element chain, and the user chooses whether the original text is included.
	 */
	public void p7SignMessageTest() {
		String testcode = "5.3.1";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文:");
			String message = getInput();
			System.out.println("输入签名证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			String signcertPWD = getInput();

			JKey prikey = KeyUtil.getPriKey(signcertPath, signcertPWD);
			X509Cert cert = CertUtil.getCert(signcertPath, signcertPWD);
			X509Cert[] certchain = new X509Cert[1];
			certchain[0] = cert;

			System.out.println("签名结果是否带原文:");
			System.out.println("****************");
			System.out.println("1 是");
			System.out.println("2 否");
			System.out.println("****************");
			System.out.println("请输入选项:");
			// This inline yes/no loop duplicates isResultWithSrc: "1" gives true (original
			// included) and "2" gives false. Any other input asks again.
			boolean flag = true;
			while (true) {
				String op = getInput();
				if ("1".equals(op)) {
					flag = true;
					break;
				} else if ("2".equals(op)) {
					flag = false;
					break;
				} else {
					System.out.println("输入错误。请重新输入:");
				}
			}

			String alg = getSignAlg();
			SignatureUtil signUtil = new SignatureUtil();
			// With flag true the result is what 5.3.5 to 5.3.7 read. With flag false it pairs with
			// 5.3.4, which needs the original message typed in again.
			byte[] signValue = signUtil.p7SignMessage(flag, message.getBytes(), alg,
					prikey, certchain, session);
			System.out.println("签名成功,签名结果为:" + new String(signValue));
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Adds a second signature to an existing PKCS#7 signature that already contains the original
	 * text, as produced by 5.3.1 with option 1. The signer is again a PFX wrapped in a one-element
	 * chain.
	 */
	public void p7ReSignMessageTest() {
		String testcode = "5.3.2";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入待签名数据:(含原文签名数据的Base64编码)");
			String message = getInput();
			System.out.println("输入签名证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			String signcertPWD = getInput();

			JKey prikey = KeyUtil.getPriKey(signcertPath, signcertPWD);
			X509Cert cert = CertUtil.getCert(signcertPath, signcertPWD);
			X509Cert[] certchain = new X509Cert[1];
			certchain[0] = cert;

			String alg = getSignAlg();
			SignatureUtil signUtil = new SignatureUtil();

			// The existing signature is passed as the bytes of the typed Base64 text. Any decoding
			// is left to p7ReSignMessage.
			byte[] signValue = signUtil.p7ReSignMessage(message.getBytes(), alg, prikey,
					certchain, session);
			System.out.println("签名成功,签名结果为:" + new String(signValue));
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Co-signs a detached signature, where the original text is typed separately from the
	 * signature that does not contain it. This matches 5.3.1 output made with option 2.
	 */
	public void p7ReSignMessageDetachedTest() {
		String testcode = "5.3.3";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文:");
			String message = getInput();
			System.out.println("输入待签名数据:(不含原文签名数据的Base64编码)");
			String src = getInput();
			System.out.println("输入签名证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			String signcertPWD = getInput();

			JKey prikey = KeyUtil.getPriKey(signcertPath, signcertPWD);
			X509Cert cert = CertUtil.getCert(signcertPath, signcertPWD);
			X509Cert[] certchain = new X509Cert[1];
			certchain[0] = cert;

			String alg = getSignAlg();
			SignatureUtil signUtil = new SignatureUtil();

			// The argument order is original message, then existing signature. Swapping the two
			// prompts' values would hand the signature in as content.
			byte[] signValue = signUtil.p7ReSignMessageDetached(message.getBytes(),
					src.getBytes(), alg, prikey, certchain, session);
			System.out.println("签名成功,签名结果为:" + new String(signValue));
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Verifies a detached signature by supplying the original message and the signature text. No
	 * certificate is asked for, so the signer is taken from the signature data.
	 */
	public void p7VerifySignMessageDetachedTest() {
		String testcode = "5.3.4";
		printTestMsg(testcode, 0);

		try {
			System.out.println("输入原文:");
			String message = getInput();
			System.out.println("输入签名数据:(不含原文签名数据的Base64编码)");
			String signvalue = getInput();
			SignatureUtil signUtil = new SignatureUtil();
			// Like every verify test here, a false result prints failure but still reports code 1.
			boolean vResult = signUtil.p7VerifySignMessageDetached(message.getBytes(),
					signvalue.getBytes(), session);
			if (vResult == true) {
				System.out.println("验证签名成功");
			} else {
				System.out.println("验证签名失败");
			}
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Verifies a signature that carries its own content, such as 5.3.1 output with option 1 or the
	 * 5.3.2 co-signature. Only the signature text is needed.
	 */
	public void p7VerifySignMessageTest() {
		String testcode = "5.3.5";
		printTestMsg(testcode, 0);

		try {
			System.out.println("输入签名数据:(含原文签名数据的Base64编码)");
			String signvalue = getInput();
			SignatureUtil signUtil = new SignatureUtil();
			// A fresh SignatureUtil is made for each test, so nothing carries over between menu
			// items.
			boolean vResult = signUtil.p7VerifySignMessage(signvalue.getBytes(), session);
			if (vResult == true) {
				System.out.println("验证签名成功");
			} else {
				System.out.println("验证签名失败");
			}
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Same verification as 5.3.5, followed by a read of the embedded original text from the same
	 * SignatureUtil instance.
	 */
	public void getSignedContentTest() {
		String testcode = "5.3.6";
		printTestMsg(testcode, 0);

		try {
			System.out.println("输入签名数据:(含原文签名数据的Base64编码)");
			String signvalue = getInput();
			SignatureUtil signUtil = new SignatureUtil();
			boolean vResult = signUtil.p7VerifySignMessage(signvalue.getBytes(), session);
			if (vResult == true) {
				System.out.println("验证签名成功");
				// getSignedContent takes no argument and is called only after a successful verify
				// on this same instance. Calling it on a new instance or after a failed verify is
				// not exercised here.
				byte[] content = signUtil.getSignedContent();
				System.out.println("签名中的原文为:" + new String(content));

			} else {
				System.out.println("验证签名失败");
			}
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Verifies an attached signature and then prints the subject of every certificate that
	 * getSigerCert returns from the same instance.
	 */
	public void getSignerCertTest() {
		String testcode = "5.3.7";
		printTestMsg(testcode, 0);

		try {
			System.out.println("输入签名数据:(含原文签名数据的Base64编码)");
			String signvalue = getInput();
			SignatureUtil signUtil = new SignatureUtil();
			boolean vResult = signUtil.p7VerifySignMessage(signvalue.getBytes(), session);
			if (vResult == true) {
				System.out.println("验证签名成功");
				// An array is returned because a co-signed input from 5.3.2 or 5.3.17 can have
				// more than one signer, and each subject is printed in array order.
				X509Cert[] cert = signUtil.getSigerCert();
				System.out.println("签名证书主题为:");
				for (int i = 0; i < cert.length; i++) {
					System.out.println(cert[i].getSubject());
				}
			} else {
				System.out.println("验证签名失败");
			}
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Signs a file and writes the signature to a new file next to it. Whether the original content
	 * is embedded decides the suffix, so the verify items can tell the two kinds apart.
	 */
	public void p7SignFileTest() {
		String testcode = "5.3.8";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文文件路径:");
			String filePath = getInput();
			System.out.println("输入签名证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			String signcertPWD = getInput();

			JKey prikey = KeyUtil.getPriKey(signcertPath, signcertPWD);
			X509Cert cert = CertUtil.getCert(signcertPath, signcertPWD);

			boolean flag = isResultWithSrc();
			// Example: for "doc.pdf", option 1 writes "doc.pdf.sigWithSrc", which 5.3.15 verifies,
			// and option 2 writes "doc.pdf.sigNoSrc", which 5.3.13 verifies together with the
			// original file.
			String OutFilePath = filePath;
			if (flag) {
				OutFilePath = OutFilePath + ".sigWithSrc";
			} else {
				OutFilePath = OutFilePath + ".sigNoSrc";
			}

			String alg = getSignAlg();
			SignatureUtil signUtil = new SignatureUtil();
			// The input path, the output path, a block-size argument, the algorithm, the key, the
			// certificate and the session are passed in that order. A single X509Cert is passed
			// here rather than a chain array.
			signUtil.p7SignFile(flag, filePath, OutFilePath,
					1048576, alg, prikey, cert,
					session);

			System.out.println("文件签名成功,签名文件路径为:" + OutFilePath);
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Signs a file without embedding it and returns the signature as bytes printed as text instead
	 * of writing a file. The output is what 5.3.12 starts from and what 5.3.14 verifies.
	 */
	public void p7SignFileDetachedOutMsgTest() {
		String testcode = "5.3.9";
		printTestMsg(testcode, 0);

		try {
			System.out.println("输入原文文件路径:");
			String filePath = getInput();
			System.out.println("输入签名证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			String signcertPWD = getInput();

			JKey prikey = KeyUtil.getPriKey(signcertPath, signcertPWD);
			X509Cert cert = CertUtil.getCert(signcertPath, signcertPWD);

			String alg = getSignAlg();
			SignatureUtil signUtil = new SignatureUtil();
			// Nothing is written to disk by this test. The signature exists only in the printed
			// line.
			byte[] signResult = signUtil.p7SignFileDetachedOutMsg(filePath,
					1048576, alg, prikey, cert,
					session);

			System.out.println("文件签名(不带原文)成功,签名结果为:" + new String(signResult));
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	public void p7ReSignFileTest() {

		// 文件多人签名(非分离式)
		String testcode = "5.3.10";
		printTestMsg(testcode, 0);

		try {
			System.out.println("输入原文文件路径:");
			String firstSignFilePath = getInput();

			String alg = getSignAlg();

			System.out.println("输入第一个签名证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			String signcertPWD = getInput();

			// 获取证书私钥
			JKey prikey = KeyUtil.getPriKey(signcertPath, signcertPWD);
			X509Cert cert = CertUtil.getCert(signcertPath, signcertPWD);

			SignatureUtil signUtil = new SignatureUtil();
			// Always embeds the content (true) and passes 256 rather than the 1048576 used by the
			// other file tests.
			signUtil.p7SignFile(true, firstSignFilePath,
					firstSignFilePath + ".sigWithSrc",
					256, alg, prikey, cert,
					session);

			System.out.println("输入第二个签名证书路径(.pfx):");
			signcertPath = getInput();

			System.out.println("输入签名证书口令:");
			signcertPWD = getInput();

			// 获取证书私钥
			prikey = KeyUtil.getPriKey(signcertPath, signcertPWD);
			cert = CertUtil.getCert(signcertPath, signcertPWD);
			// This co-signature always uses SHA1withRSAEncryption, whatever algorithm was chosen
			// from the menu for the first signature.
			signUtil.p7ReSignFile(firstSignFilePath + ".sigWithSrc",
					firstSignFilePath + ".resigWithSrc",
					256,
					"SHA1withRSAEncryption", prikey, cert, session);

			System.out.println("文件联合签名(非分离式)成功,签名文件路径为:"
					+ firstSignFilePath + ".resigWithSrc");

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	public void p7ReSignFileDetachedTest() {

		// 多人文件签名(分离式)
		String testcode = "5.3.11";
		printTestMsg(testcode, 0);

		try {

			System.out.println("输入原文文件路径:");
			String firstSignFilePath = getInput();

			String alg = getSignAlg();

			System.out.println("输入第一个签名证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			String signcertPWD = getInput();

			// 获取证书私钥
			JKey prikey = KeyUtil.getPriKey(signcertPath, signcertPWD);
			X509Cert cert = CertUtil.getCert(signcertPath, signcertPWD);

			SignatureUtil signUtil = new SignatureUtil();
			// Always detached (false), so the original file must still exist unchanged for the
			// co-signing step below.
			signUtil.p7SignFile(false, firstSignFilePath,
					firstSignFilePath + ".sigNoSrc",
					1048576, alg, prikey, cert,
					session);

			System.out.println("输入第二个签名证书路径(.pfx):");
			signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			signcertPWD = getInput();

			// 获取证书私钥
			prikey = KeyUtil.getPriKey(signcertPath, signcertPWD);
			cert = CertUtil.getCert(signcertPath, signcertPWD);
			// The second signer's key and certificate replace the first signer's in the same local
			// variables. The first signer's credentials are used only in the call above.
			signUtil.p7ReSignFileDetached(firstSignFilePath, firstSignFilePath
					+ ".sigNoSrc", firstSignFilePath + ".resigNoSrc",
					1048576, alg, prikey, cert,
					session);
			System.out.println("多人文件签名(分离式)成功,签名文件路径为:" + firstSignFilePath
					+ ".resigNoSrc");
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Detached co-signing kept entirely in memory. The first signature's bytes, result1, are
	 * handed to the second call along with the original file path.
	 */
	public void p7ReSignFileDetachedOutMsgTest() {

		// 多人文件签名(分离式)
		String testcode = "5.3.12";
		printTestMsg(testcode, 0);

		try {
			System.out.println("输入原文文件路径:");
			String firstSignFilePath = getInput();

			String alg = getSignAlg();

			System.out.println("输入第一个签名证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			String signcertPWD = getInput();

			// 获取证书私钥
			JKey prikey = KeyUtil.getPriKey(signcertPath, signcertPWD);
			X509Cert cert = CertUtil.getCert(signcertPath, signcertPWD);

			SignatureUtil signUtil = new SignatureUtil();
			// The same signUtil instance and the same menu algorithm are used for both signatures.
			byte[] result1 = signUtil.p7SignFileDetachedOutMsg(firstSignFilePath,
					1048576, alg, prikey, cert,
					session);

			System.out.println("输入第二个签名证书路径(.pfx):");
			signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			signcertPWD = getInput();

			// 获取证书私钥
			prikey = KeyUtil.getPriKey(signcertPath, signcertPWD);
			cert = CertUtil.getCert(signcertPath, signcertPWD);
			// result2 combines both signatures and is printed as text. Per the menu, 5.3.14
			// verifies it against the original file.
			byte[] result2 = signUtil.p7ReSignFileDetachedOutMsg(firstSignFilePath,
					result1, 1048576, alg, prikey,
					cert, session);

			System.out.println("文件联合签名(不带原文)成功,签名结果为:"
					+ new String(result2));
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Verifies a detached signature file against the original file; the menu lists the outputs of
	 * 5.3.8 and 5.3.11 as its inputs.
	 */
	public void p7VerifySignFileDetachedTest() {
		String testcode = "5.3.13";
		printTestMsg(testcode, 0);

		try {
			System.out.println("输入原文文件路径:");
			String filePath = getInput();
			System.out.println("输入签名文件路径:");
			String signfilePath = getInput();
			SignatureUtil signUtil = new SignatureUtil();
			// The original file path comes before the signature file path, which is the reverse of
			// the prompt wording in 5.3.15.
			boolean vResult = signUtil.p7VerifySignFileDetached(filePath, signfilePath, 1048576,
					session);
			if (vResult == true) {
				System.out.println("验证签名成功");
			} else {
				System.out.println("验证签名失败");
			}

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Verifies detached signature text, from 5.3.9 or 5.3.12, against the original file. The
	 * signature is pasted rather than read from disk.
	 */
	public void p7VerifySignFileDetachedOutMsgTest() {
		String testcode = "5.3.14";
		printTestMsg(testcode, 0);

		try {
			System.out.println("输入原文文件路径:");
			String filePath = getInput();
			System.out.println("输入签名数据:(不带原文的Base64签名数据)");
			String signValue = getInput();
			SignatureUtil signUtil = new SignatureUtil();
			// The signature reaches the library as the bytes of the typed text, consistent with
			// how 5.3.9 and 5.3.12 printed it.
			boolean vResult = signUtil.p7VerifySignFileDetachedOutMsg(filePath,
					signValue.getBytes(), 1048576, session);
			if (vResult == true) {
				System.out.println("验证签名成功");
			} else {
				System.out.println("验证签名失败");
			}
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Verifies a signature file that embeds its content and extracts that content to a chosen
	 * output path.
	 */
	public void p7VerifySignFileTest() {
		String testcode = "5.3.15";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入签名文件路径:");
			String filePath = getInput();

			System.out.println("原文件输出路径:");
			String outPath = getInput();

			SignatureUtil signUtil = new SignatureUtil();
			// The output path is passed first and the signature file second, even though the
			// prompts ask for them in the other order.
			boolean vResult = signUtil.p7VerifySignFile(outPath, filePath, 1048576,
					session);
			if (vResult == true) {
				System.out.println("验证签名成功");
			} else {
				System.out.println("验证签名失败");
			}
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Builds a PKCS#7 signature over a hash value instead of a message. The prompt asks for the
	 * Base64 hash text from 5.1.1, and a one-element chain from the same PFX is attached.
	 */
	public void p7SignByHashTest() {
		String testcode = "5.3.16";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文:(消息或文件 HASH值的BASE64编码(可以通过5.1.1产生))");
			String sourceMsg = getInput();
			System.out.println("输入签名证书路径(.pfx):");
			String certPath = getInput();
			System.out.println("输入签名证书口令:");
			String certPWD = getInput();

			JKey key = KeyUtil.getPriKey(certPath, certPWD);
			X509Cert cert = CertUtil.getCert(certPath, certPWD);
			X509Cert[] certs = new X509Cert[1];
			certs[0] = cert;
			String alg = getSignAlg();

			SignatureUtil signUtil = new SignatureUtil();
			// The hash text is passed as raw bytes of what was typed, so any Base64 decoding
			// happens inside p7SignByHash.
			byte[] signValue = signUtil
					.p7SignByHash(sourceMsg.getBytes(), alg, key, certs, session);
			System.out.println("签名成功,签名结果为:" + new String(signValue));
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Adds a signature to an existing hash signature from 5.3.16. Both the hash text and the
	 * existing signature are typed in, and the new signer comes from a PFX.
	 */
	public void p7ReSignByHashTest() {
		String testcode = "5.3.17";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文:(消息或文件 HASH值的BASE64编码(可以通过5.1.1产生))");
			String sourceMsg = getInput();
			System.out.println("输入签名数据:(消息或文件 HASH值的签名(可以通过5.3.16产生))");
			String sign = getInput();
			System.out.println("输入签名证书路径(.pfx):");
			String certPath = getInput();
			System.out.println("输入签名证书口令:");
			String certPWD = getInput();

			JKey key = KeyUtil.getPriKey(certPath, certPWD);
			X509Cert cert = CertUtil.getCert(certPath, certPWD);
			X509Cert[] certs = new X509Cert[1];
			certs[0] = cert;
			String alg = getSignAlg();

			SignatureUtil signUtil = new SignatureUtil();
			// The hash has to be the same text given to 5.3.16, because the new signature is
			// attached to a signature over that hash.
			byte[] signValue = signUtil.p7ReSignByHash(sourceMsg.getBytes(),
					sign.getBytes(), alg, key, certs, session);
			System.out.println("签名成功,签名结果为:" + new String(signValue));
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Verifies a hash-based PKCS#7 signature from 5.3.16 or 5.3.17 against the hash text. No
	 * certificate is asked for.
	 */
	public void p7VerifySignByHashTest() {
		String testcode = "5.3.18";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文:(消息或文件 HASH值的BASE64编码(可以通过5.1.1产生))");
			String sourceMsg = getInput();
			System.out.println("输入签名数据:(消息或文件 HASH值的签名(可以通过5.3.16产生))");
			String sign = getInput();
			SignatureUtil signUtil = new SignatureUtil();
			// Both arguments are getBytes of typed text, mirroring what the sign tests printed.
			boolean vResult = signUtil.p7VerifySignByHash(sourceMsg.getBytes(),
					sign.getBytes(), session);
			if (vResult == true) {
				System.out.println("验证签名成功");
			} else {
				System.out.println("验证签名失败");
			}
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Like 5.3.1, but signs through p7SignMessageWithMAC. The embed choice uses the shared
	 * isResultWithSrc helper instead of an inline loop.
	 */
	public void p7SignMessageWithMACTest() {
		String testcode = "5.3.19";
		printTestMsg(testcode, 0);
		try {

			System.out.println("输入原文:");
			String message = getInput();
			System.out.println("输入签名证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			String signcertPWD = getInput();

			JKey prikey = KeyUtil
					.getPriKey(signcertPath, signcertPWD);
			X509Cert cert = CertUtil.getCert(signcertPath,
					signcertPWD);
			X509Cert[] certchain = new X509Cert[1];
			certchain[0] = cert;

			// true embeds the message in the signature, which is required for reading it back with
			// 5.3.6. false leaves a detached signature.
			boolean flag = isResultWithSrc();

			String algID = getSignAlg();

			SignatureUtil signUtil = new SignatureUtil();
			byte[] signValue = signUtil.p7SignMessageWithMAC(flag, message.getBytes(),
					algID, prikey, certchain, session);
			System.out.println("签名成功,签名结果为:" + new String(signValue));
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * File version of 5.3.19. It uses the same output naming as 5.3.8, so "report.xml" becomes
	 * "report.xml.sigWithSrc" or "report.xml.sigNoSrc".
	 */
	public void p7SignFileWithMACTest() {
		String testcode = "5.3.20";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文文件路径:");
			String filePath = getInput();
			System.out.println("输入签名证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			String signcertPWD = getInput();

			JKey prikey = KeyUtil
					.getPriKey(signcertPath, signcertPWD);
			X509Cert cert = CertUtil.getCert(signcertPath,
					signcertPWD);

			boolean flag = isResultWithSrc();

			// Starts from the input path and appends a suffix, so the signature always lands in
			// the same directory as the file being signed.
			String OutFilePath = filePath;
			if (flag) {
				OutFilePath = OutFilePath + ".sigWithSrc";
			} else {
				OutFilePath = OutFilePath + ".sigNoSrc";
			}

			SignatureUtil signUtil = new SignatureUtil();
			// The algorithm is fixed to SHA1withRSAEncryption here, and getSignAlg is never called
			// in this test.
			signUtil.p7SignFileWithMAC(flag, filePath, OutFilePath,
					1048576, "SHA1withRSAEncryption", prikey, cert,
					session);

			System.out.println("文件签名成功,签名文件路径为:" + OutFilePath);

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Detached file signature through the WithMAC variant, returned as bytes and printed rather
	 * than written to a file.
	 */
	public void p7SignFileDetachedOutMsgWithMACTest() {
		String testcode = "5.3.21";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文文件路径:");
			String filePath = getInput();
			System.out.println("输入签名证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			String signcertPWD = getInput();

			JKey prikey = KeyUtil
					.getPriKey(signcertPath, signcertPWD);
			X509Cert cert = CertUtil.getCert(signcertPath,
					signcertPWD);
			String alg = getSignAlg();
			SignatureUtil signUtil = new SignatureUtil();
			// The chosen algorithm, the key and one certificate are passed, the same shape as the
			// non-MAC call in 5.3.9.
			byte[] signResult = signUtil.p7SignFileDetachedOutMsgWithMAC(
					filePath, 1048576,
					alg, prikey, cert, session);
			System.out.println("文件签名(不带原文)成功,签名结果为:" + new String(signResult));
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Signs a message with content embedded, verifies the result immediately on the same instance,
	 * then prints what getSignedMAC reports from it.
	 */
	public void getSignedMACTest() {
		String testcode = "5.3.22";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文:");
			String message = getInput();
			System.out.println("输入签名证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			String signcertPWD = getInput();

			JKey prikey = KeyUtil
					.getPriKey(signcertPath, signcertPWD);
			X509Cert cert = CertUtil.getCert(signcertPath,
					signcertPWD);
			X509Cert[] certchain = new X509Cert[1];
			certchain[0] = cert;

			// 签名结果包含原文
			boolean flag = true;

			String algID = getSignAlg();

			SignatureUtil signUtil = new SignatureUtil();
			// flag is fixed to true above, so the signature carries its content and can be checked
			// by p7VerifySignMessage without the original text.
			byte[] signValue = signUtil.p7SignMessageWithMAC(flag, message.getBytes(),
					algID, prikey, certchain, session);
			System.out.println("签名成功,签名结果为:" + new String(signValue));

			// 验证签名值
			boolean vResult = signUtil.p7VerifySignMessage(signValue, session);
			// The MAC line below is printed whether or not verification passed, because it sits
			// outside this if/else.
			if (vResult == true) {
				System.out.println("验证签名成功");
			} else {
				System.out.println("验证签名失败");
			}

			// getSignedMAC takes no argument and is called after p7VerifySignMessage on the same
			// signUtil. Reordering these two calls would query the instance before it has parsed
			// the signature.
			System.out.println("签名信息中的MAC地址为:" + signUtil.getSignedMAC());

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}


	/**
	 * Reads a timestamp file, whose prompt describes it as Base64 encoded, and verifies it. On
	 * success it prints the subject of the first certificate returned by getSigerCert and the time
	 * taken from the token.
	 */
	public void verifyTimeStampTest() {
		String testcode = "5.4";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入时间戳文件(Base64编码)路径:");
			String timeStampFile = getInput();
			FileInputStream fi = new FileInputStream(timeStampFile);
			// The buffer size comes from available(), and a single read call fills it. The bytes
			// go to the library exactly as stored, without decoding here.
			byte[] timeStamp = new byte[fi.available()];
			fi.read(timeStamp);
			fi.close();
			SignatureUtil signUtil = new SignatureUtil();
			boolean validCert = signUtil.verifyTimeStamp(timeStamp, session);
			if (validCert) {
				System.out.println("时间戳验证通过");

				// getSigerCert is read from the same instance right after verifyTimeStamp. Only
				// index 0 is printed, and an empty array would throw into the catch.
				X509Cert cert[] = signUtil.getSigerCert();
				System.out.println("时间戳服务器证书为:" + cert[0].getSubject());// 获取TSA证书信息

				// getTimeFromTimeStamp is given the raw token again rather than relying on the
				// earlier call, and the time comes back as a String.
				String time = signUtil.getTimeFromTimeStamp(timeStamp);
				System.out.println("时间戳的时间为:" + time);// 获取时间戳的时间
			} else {
				System.out.println("时间戳验证失败");
			}
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}




	/**
	 * Encrypts a message for one or more recipient certificates with a chosen symmetric algorithm
	 * and prints the result for 6.4 to open.
	 */
	public void envelopeMessageTest() {
		String testcode = "6.1-3";
		printTestMsg(testcode, 0);
		try {

			System.out.println("输入原文:");
			String message = getInput();
			System.out.println("输入加密证书路径(.cer,多张证书用';'分隔):");
			String inputPath = getInput();
			// Example: "a.cer;b.cer" gives two recipients. String.split drops trailing empty
			// strings, so "a.cer;" gives one. A leading ";" gives an empty first path, and opening
			// it throws.
			String[] paths = inputPath.split(";");

			EnvelopUtil envelopUtil = new EnvelopUtil();
			// Each certificate is added in input order. The same EnvelopUtil instance later does
			// the encryption, so all recipients must be added before envelopeMessage.
			for (int i = 0; i < paths.length; i++) {
				String filename = paths[i];
				FileInputStream fi = new FileInputStream(filename);
				X509Cert cert = new X509Cert(fi);
				envelopUtil.addRecipient(cert);
			}

			String algorithm = null;
			System.out.println("选择加密算法:");
			System.out.println("****************");
			System.out.println("1 RC4");
			System.out.println("2 DES/ECB/PKCS7Padding");
			System.out.println("3 DES/CBC/PKCS7Padding");
			System.out.println("4 DESede/ECB/PKCS7Padding");
			System.out.println("5 DESede/CBC/PKCS7Padding");
			System.out.println("****************");
			System.out.println("请输入选项:");
            // Maps options 1 to 5 onto cipher transformation strings, so algorithm is never null
            // after the loop. Invalid input asks again.
            while (true) {
                String op = getInput();
                if ("1".equals(op)) {
                    algorithm = "RC4";
                    break;
                } else if ("2".equals(op)) {
                    algorithm = "DES/ECB/PKCS7Padding";
                    break;
                } else if ("3".equals(op)) {
                    algorithm = "DES/CBC/PKCS7Padding";
                    break;
                } else if ("4".equals(op)) {
                    algorithm = "DESede/ECB/PKCS7Padding";
                    break;
                } else if ("5".equals(op)) {
                    algorithm = "DESede/CBC/PKCS7Padding";
                    break;
                } else {
                    System.out.println("输入错误。请重新输入:");
                }
            }

			//数字信封产生结果为CMSPKCS7格式。
			envelopUtil.setCMSFlag();

			// setCMSFlag is called on this instance just before, so it applies to this
			// envelopeMessage call only.
			byte[] result = envelopUtil.envelopeMessage(message.getBytes(), algorithm,
					session);
			System.out.println("产生消息数字信封成功,加密后消息为:" + new String(result));

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Opens an envelope from 6.1-3 with the recipient's PFX. Both the private key and its
	 * certificate are passed to the library.
	 */
	public void openEnvelopedMessageTest() {
		String testcode = "6.4";
		printTestMsg(testcode, 0);
		try {

			System.out.println("输入待解密消息:(可以通过6.3产生)");
			String enveloedMsg = getInput();
			System.out.println("输入解密证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入解密证书口令:");
			String signcertPWD = getInput();

			JKey prikey = KeyUtil
					.getPriKey(signcertPath, signcertPWD);
			X509Cert cert = CertUtil.getCert(signcertPath,
					signcertPWD);

			EnvelopUtil envelopUtil = new EnvelopUtil();

			// The envelope text goes in as raw bytes, and the plaintext comes back as bytes
			// printed with the default charset.
			byte[] plainText = envelopUtil.openEnvelopedMessage(enveloedMsg.getBytes(),
					prikey, cert, session);

			System.out.println("解密消息数字信封成功,原文为:" + new String(plainText));
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * File version of 6.1-3. The recipients and the algorithm are chosen the same way, and the
	 * encrypted output always goes to "<input>.enc".
	 */
	public void envelopeFileTest() {
		String testcode = "6.5";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文文件路径:");
			String inputFilePath = getInput();
			System.out.println("输入加密证书路径(.cer,多张证书用';'分隔):");
			String inputPath = getInput();
			String[] paths = inputPath.split(";");

			EnvelopUtil envelopUtil = new EnvelopUtil();
			for (int i = 0; i < paths.length; i++) {
				String filename = paths[i];
				FileInputStream fi = new FileInputStream(filename);
				X509Cert cert = new X509Cert(fi);
				envelopUtil.addRecipient(cert);
			}

			String algorithm = null;
			System.out.println("选择加密算法:");
			System.out.println("****************");
			System.out.println("1 RC4");
			System.out.println("2 DES/ECB/PKCS7Padding");
			System.out.println("3 DES/CBC/PKCS7Padding");
			System.out.println("4 DESede/ECB/PKCS7Padding");
			System.out.println("5 DESede/CBC/PKCS7Padding");
			System.out.println("****************");
			System.out.println("请输入选项:");
            while (true) {
                String op = getInput();
                if ("1".equals(op)) {
                    algorithm = "RC4";
                    break;
                } else if ("2".equals(op)) {
                    algorithm = "DES/ECB/PKCS7Padding";
                    break;
                } else if ("3".equals(op)) {
                    algorithm = "DES/CBC/PKCS7Padding";
                    break;
                } else if ("4".equals(op)) {
                    algorithm = "DESede/ECB/PKCS7Padding";
                    break;
                } else if ("5".equals(op)) {
                    algorithm = "DESede/CBC/PKCS7Padding";
                    break;
                } else {
                    System.out.println("输入错误。请重新输入:");
                }
            }

			// Example: "data.bin" becomes "data.bin.enc". 6.6 strips the last extension, so it
			// produces "data.bin.dec" from this.
			String outFilePath = inputFilePath + ".enc";

			//数字信封产生结果为CMSPKCS7格式。
			envelopUtil.setCMSFlag();

			// setCMSFlag is applied to the instance before this call, as in 6.1-3.
			envelopUtil.envelopeFile(inputFilePath, outFilePath,
					1048576, algorithm, session);

			System.out.println("产生加密文件成功,路径为:" + outFilePath);

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Decrypts a file from 6.5 with the recipient's PFX and writes the plaintext next to it with a
	 * ".dec" extension.
	 */
	public void openEnvelopedFileTest() {
		String testcode = "6.6";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入加密文件路径:(可以通过6.5产生)");
			String enveloedFile = getInput();
			System.out.println("输入解密证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入解密证书口令:");
			String signcertPWD = getInput();

			JKey prikey = KeyUtil
					.getPriKey(signcertPath, signcertPWD);
			X509Cert cert = CertUtil.getCert(signcertPath,
					signcertPWD);

			EnvelopUtil envelopUtil = new EnvelopUtil();

			// Cuts at the last dot: "data.bin.enc" becomes "data.bin" and then "data.bin.dec". A
			// path with no dot gives -1, and substring then throws into the catch.
			int pos1 = enveloedFile.lastIndexOf(".");
			String OutFilePath = enveloedFile.substring(0, pos1);
			OutFilePath = OutFilePath + ".dec";
			// The output path is passed first and the encrypted input second, the reverse of 6.5's
			// envelopeFile argument order.
			envelopUtil.openEnvelopedFile(OutFilePath, enveloedFile,
					1048576, prikey, cert,
					session);
			System.out.println("解密文件成功,路径为:" + OutFilePath);
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Signs a message with the sender's PFX and encrypts it for a single recipient certificate.
	 * The symmetric cipher and the digest are chosen separately.
	 */
	public void envelopeMSTest() {
		String testcode = "6.7";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文:");
			String message = getInput();
			System.out.println("输入签名者证书路径(.pfx):");
			String signCertPath = getInput();
			System.out.println("输入签名者证书口令:");
			String signCertPWD = getInput();

			JKey prikey = KeyUtil.getPriKey(signCertPath, signCertPWD);

			X509Cert signCert = CertUtil.getCert(signCertPath, signCertPWD);

			System.out.println("输入接收者证书路径:(.cer)");
			String recipientCertsPath = getInput();
			FileInputStream fi = new FileInputStream(recipientCertsPath);
			X509Cert recipientCert = new X509Cert(fi);

			EnvelopUtil envelopUtil = new EnvelopUtil();
			// 选择对称算法
			String algorithm = null;
			System.out.println("选择加密算法:");
			System.out.println("****************");
			System.out.println("1 RC4");
			System.out.println("2 DES/ECB/PKCS7Padding");
			System.out.println("3 DES/CBC/PKCS7Padding");
			System.out.println("4 DESede/ECB/PKCS7Padding");
			System.out.println("5 DESede/CBC/PKCS7Padding");
			System.out.println("****************");
			System.out.println("请输入选项:");
            while (true) {
                String op = getInput();
                if ("1".equals(op)) {
                    algorithm = "RC4";
                    break;
                } else if ("2".equals(op)) {
                    algorithm = "DES/ECB/PKCS7Padding";
                    break;
                } else if ("3".equals(op)) {
                    algorithm = "DES/CBC/PKCS7Padding";
                    break;
                } else if ("4".equals(op)) {
                    algorithm = "DESede/ECB/PKCS7Padding";
                    break;
                } else if ("5".equals(op)) {
                    algorithm = "DESede/CBC/PKCS7Padding";
                    break;
                } else {
                    System.out.println("输入错误。请重新输入:");
                }
            }
			// 选择摘要算法
			String digestAlgorithm = null;
			System.out.println("选择杂凑算法:");
			System.out.println("****************");
			System.out.println("1 DIGEST_SHA1");
			System.out.println("2 DIGEST_MD5");
			System.out.println("3 DIGEST_SHA256");
			System.out.println("****************");
			System.out.println("请输入选项:");
            // The digest choice maps to EnvelopUtil constants rather than literal strings, so the
            // values come from that class.
            while (true) {
                String op = getInput();
                if ("1".equals(op)) {
                    digestAlgorithm = EnvelopUtil.DIGEST_SHA1;
                    break;
                } else if ("2".equals(op)) {
                    digestAlgorithm = EnvelopUtil.DIGEST_MD5;
                    break;
                } else if ("3".equals(op)) {
                    digestAlgorithm = EnvelopUtil.DIGEST_SHA256;
                    break;
                } else {
                    System.out.println("输入错误。请重新输入:");
                }
            }

			// prikey and signCert come from the sender's PFX, and recipientCert from the .cer
			// file. All three, plus both algorithm choices, are passed in one call.
			byte[] envelopedMessage = envelopUtil.envelopeMS(message.getBytes(),
					algorithm, digestAlgorithm, prikey, recipientCert, signCert,
					session);
			System.out.println("产生消息数字信封成功,加密后消息为:" + new String(envelopedMessage));
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Opens a signed envelope from 6.7 with the recipient's PFX private key alone. Unlike 6.4, no
	 * certificate is passed.
	 */
	public void openEnvelopedMSTest() {
		String testcode = "6.8";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入待解密消息:(可以通过6.7产生)");
			String enveloedMsg = getInput();
			System.out.println("输入解密证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入解密证书口令:");
			String signcertPWD = getInput();
			JKey prikey = KeyUtil
					.getPriKey(signcertPath, signcertPWD);

			EnvelopUtil envelopUtil = new EnvelopUtil();

			// The sender's certificate is not supplied here. 6.9 shows how to read it back after
			// opening.
			byte[] plainText = envelopUtil.openEnvelopedMS(enveloedMsg.getBytes(),
					prikey, session);

			System.out.println("解密消息数字信封成功,原文为:" + new String(plainText));
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}

	}

	/**
	 * Opens a 6.7 envelope the same way as 6.8, then prints the signer certificate that the same
	 * EnvelopUtil instance exposes.
	 */
	public void getEnvelopedMSSignerCertTest() {
		String testcode = "6.9";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入待解密消息:(可以通过6.7产生)");
			String enveloedMsg = getInput();
			System.out.println("输入解密证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入解密证书口令:");
			String signcertPWD = getInput();
			JKey prikey = KeyUtil.getPriKey(signcertPath, signcertPWD);

			EnvelopUtil envelopUtil = new EnvelopUtil();

			byte[] plainText = envelopUtil.openEnvelopedMS(enveloedMsg.getBytes(),
					prikey, session);
			System.out.println("解密消息数字信封成功,原文为:" + new String(plainText));

			// getSignerCert takes no argument and is called after openEnvelopedMS on this same
			// instance. A fresh instance would not have opened anything.
			X509Cert cert = envelopUtil.getSignerCert();
			System.out.println("签名证书主题为:" + cert.getSubject());

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}


	/**
	 * Round-trips a message through symmetric encryption with a freshly generated key and checks
	 * the decrypted bytes against the original.
	 */
	public void encryptAndDecryptByKeyTest() {
		String testcode = "7.1-2";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文:");
			String original = getInput();

			String algorithm = getKeyType();
			JKey skey = KeyUtil.generateKey(algorithm, session);
			// The mode menu highlights the options that fit the key type. For DES it shows 1 and 2
			// but still accepts any of 1 to 5, so the mode can end up not matching the key.
			String encryptAlg = getEncMode(algorithm);

			// 对称加密
			byte[] encryptData = EncryptUtil.encryptByKey(encryptAlg, skey,
					original.getBytes(), session);
			System.out.println("加密结果数据：" + new String(encryptData));

			// 对称解密
			byte[] destData = EncryptUtil.decryptByKey(encryptAlg, skey,
					encryptData, session);

			// Compares raw byte arrays. With the same platform default charset used for both
			// getBytes calls, a correct round trip prints success.
			if (Arrays.equals(original.getBytes(), destData)) {
				System.out.println("解密成功，原文为：" + new String(destData));
			} else {
				System.out.println("解密失败");
			}

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * File version of 7.1-2. It encrypts to "<input>.enc", then decrypts that into "<input>.dec"
	 * with the same key and mode.
	 */
	public void encryptAndDecryptFileByKeyTest() {
		String testcode = "7.3-4";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文文件路径:");
			String scrPath = getInput();
			// 根据输入参数产生相应的密钥
			String algorithm = getKeyType();
			JKey skey = KeyUtil.generateKey(algorithm, session);
			// 对称加密
			String encryptAlg = getEncMode(algorithm);

			// Example: "notes.txt" gives "notes.txt.enc" and then "notes.txt.dec". Nothing
			// compares the files automatically; the user is asked to compare them.
			String enFilePath = scrPath + ".enc";
			EncryptUtil.encryptFileByKey(encryptAlg, skey, scrPath, enFilePath,
					1048576, session);
			System.out.println("加密完成，加密文件路径：" + enFilePath);

			// 对称解密
			String dstPath = scrPath+ ".dec" ;
			// The key skey exists only in memory for this run, so the .enc file can be decrypted
			// only within this same call.
			EncryptUtil.decryptFileByKey(encryptAlg, skey, enFilePath, dstPath,
					1048576, session);
			System.out.println("解密完成，请比较解密文件和原文。解密后路径为：" + dstPath);
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Round-trips a message through password-based encryption. The same password and PBE mode are
	 * used in both directions.
	 */
	public void encryptAndDecryptByPWDTest() {
		String testcode = "7.5-6";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文:");
			String original = getInput();
			System.out.println("输入加密口令:");
			String pwd = getInput();

			// Only the two PBE transformations from getPBEMode can be chosen here.
			String encMode = getPBEMode();
			byte[] encryptData = EncryptUtil.encryptByPWD(encMode, pwd,
					original.getBytes(), session);
			System.out.println("加密结果数据：" + new String(encryptData));

			// No key object is created. The password string is passed directly to both calls.
			byte[] destData = EncryptUtil.decryptByPWD(encMode, pwd, encryptData,
					session);
			if (Arrays.equals(original.getBytes(), destData)) {
				System.out.println("解密成功，原文为：" + new String(destData));
			} else {
				System.out.println("解密失败");
			}

			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * File version of 7.5-6. It writes "<input>.enc" and then "<input>.dec" from it using the same
	 * password and mode.
	 */
	public void encryptAndDecryptFileByPWDTest() {
		String testcode = "7.7-8";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文文件路径:");
			String scrPath = getInput();
			System.out.println("输入加密口令:");
			String pwd = getInput();

			String encMode = getPBEMode();
			// 对称加密
			String enFilePath = scrPath + ".enc";
			EncryptUtil.encryptFileByPWD(encMode, pwd, scrPath, enFilePath,
					1048576, session);
			System.out.println("加密完成，加密文件路径：" + enFilePath);

			// 对称解密
			String dstPath = scrPath+ ".dec" ;
			// Because the password is typed, the .enc file can be decrypted again later with the
			// same password and mode, unlike 7.3-4's in-memory key.
			EncryptUtil.decryptFileByPWD(encMode, pwd, enFilePath, dstPath,
					1048576, session);
			System.out.println("解密完成，请比较解密文件和原文。解密后路径为：" + dstPath);
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Round-trips the typed text through the library's Base64 encoder and decoder and compares the
	 * bytes.
	 */
	public void encodeAndDecodeTest() {
		String testcode = "8.1-2";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文:");
			String original = getInput();

			// Base64 output is ASCII, so printing it with new String is lossless.
			byte[] encodeData = Base64.encode(original.getBytes());
			System.out.println("Base64 编码成功，编码数据为：" + new String(encodeData));

			byte[] destData = Base64.decode(encodeData);
			// Decoding the encoder's own output must give back the original bytes, so a mismatch
			// would point at the encoder or decoder.
			if (Arrays.equals(original.getBytes(), destData)) {
				System.out.println("Base64 解码成功，原文为：" + new String(destData));
			} else {
				System.out.println("解码失败");
			}
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}


	/**
	 * Signs the element with the given Id inside typed XML, using a PFX key and certificate, and
	 * prints the signed document as Base64 so that 9.3 can take it back.
	 */
	public void xmlDataSignatureTest() {
		String testcode = "9.1";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入原文:(xml)");
			String xmlData = getInput();
			System.out.println("输入签名证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			String signcertPWD = getInput();
			System.out.println("输入待签名元素的Id:");
			String xmlId = getInput();

			JKey prikey = KeyUtil
					.getPriKey(signcertPath, signcertPWD);
			X509Cert cert = CertUtil.getCert(signcertPath,
					signcertPWD);
			X509Cert[] certchain = new X509Cert[1];
			certchain[0] = cert;

			XMLSignatureUtil xmlSignUtil = new XMLSignatureUtil();
			// The XML is encoded as UTF-8 explicitly rather than with the platform default. Only
			// the key and the single certificate are passed.
			byte[] signData = xmlSignUtil.xmlDataSignature(xmlData.getBytes("UTF-8"),
					xmlId, prikey, cert);
			// The signed XML is Base64-encoded for printing, and 9.3 decodes it with Base64.decode
			// before verifying.
			byte[] encodeData = Base64.encode(signData);
			System.out.println("XML签名成功,签名结果为:" + new String(encodeData));
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Signs the element with the given Id in an XML file and writes the result to "<input>.sig".
	 * Example: "order.xml" becomes "order.xml.sig", the input for 9.4.
	 */
	public void xmlFileSignatureTest() {
		String testcode = "9.2";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入XML文件路径:");
			String inputFilePath = getInput();
			System.out.println("输入签名证书路径(.pfx):");
			String signcertPath = getInput();
			System.out.println("输入签名证书口令:");
			String signcertPWD = getInput();
			System.out.println("输入待签名元素的Id:");
			String xmlId = getInput();

			JKey prikey = KeyUtil
					.getPriKey(signcertPath, signcertPWD);
			X509Cert cert = CertUtil.getCert(signcertPath,
					signcertPWD);

			// The output name is just the input path plus ".sig", so an existing file with that
			// name is passed as the output path again.
			String outFilePath = inputFilePath + ".sig";
			XMLSignatureUtil xmlSignUtil = new XMLSignatureUtil();
			xmlSignUtil.xmlFileSignature(inputFilePath, outFilePath, xmlId,
					prikey, cert);
			System.out.println("XML文件签名成功,签名文件路径为:" + outFilePath);
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Decodes the Base64 from 9.1 and verifies the signature on the element with the given Id. On
	 * success it prints the signer subject from the same instance.
	 */
	public void verifyXMLDataSignatureTest() {
		String testcode = "9.3";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入签名数据:(XML签名数据的Base64编码,可以通过9.1产生)");
			String signvalue = getInput();
			System.out.println("输入签名元素的Id:");
			String xmlId = getInput();
			XMLSignatureUtil xmlSignUtil = new XMLSignatureUtil();
			// Base64.decode is applied to the typed String directly. Text that is not valid Base64
			// throws into the catch.
			boolean vResult = xmlSignUtil.verifyXMLDataSignature(
					Base64.decode(signvalue), xmlId);
			if (vResult == true) {
				System.out.println("验证签名成功");
				System.out.println("签名证书主题为:" + xmlSignUtil.getSignCert().getSubject());
			} else {
				System.out.println("验证签名失败");
			}
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Verifies the signed XML file from 9.2 for the given element Id and, on success, prints the
	 * signer subject.
	 */
	public void verifyXMLFileSignatureTest() {
		String testcode = "9.4";
		printTestMsg(testcode, 0);
		try {
			System.out.println("输入签名文件路径:(可以通过9.2产生)");
			String signFilePath = getInput();
			System.out.println("输入签名元素的Id:");
			String xmlId = getInput();
			XMLSignatureUtil xmlSignUtil = new XMLSignatureUtil();
			// getSignCert is read only inside the success branch, after verifyXMLFileSignature on
			// the same instance.
			boolean vResult = xmlSignUtil.verifyXMLFileSignature(signFilePath, xmlId);
			if (vResult == true) {
				System.out.println("验证签名成功");
				System.out.println("签名证书主题为:" + xmlSignUtil.getSignCert().getSubject());
			} else {
				System.out.println("验证签名失败");
			}
			printTestMsg(testcode, 1);

		} catch (PKIException e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		} catch (Exception e) {
			printTestMsg(testcode, 2);
			System.out.println(e.toString());
		}
	}

	/**
	 * Returns the string from APIVersion.getVersion; main prints it for the "version" command.
	 */
	public String getVersion() {
		return APIVersion.getVersion();
	}


	/**
	 * Returns "PBEWithMD5AndDES" for option 1 or "PBEWithSHA1AndDES" for option 2, repeating the
	 * prompt until one of them is typed. Typing r throws through to the caller's catch.
	 */
	private String getPBEMode() throws Exception {
		System.out.println("选择对称密钥算法:");
		System.out.println("****************");
		System.out.println("1 PBE_MD5_DES");
		System.out.println("2 PBE_SHA1_DES");
		System.out.println("****************");
		System.out.println("请输入选项:");
		String algorithm = "";
        while (true) {
            String op = getInput();
            if ("1".equals(op)) {
                algorithm = "PBEWithMD5AndDES";
                break;
            } else if ("2".equals(op)) {
                algorithm = "PBEWithSHA1AndDES";
                break;
            } else {
                System.out.println("输入错误。请重新输入:");
            }
        }
		return algorithm;
	}

	/**
	 * Returns a cipher transformation for options 1 to 5. keyType changes only which options are
	 * printed, while the loop below accepts all five. An unknown keyType prints the full list.
	 */
	private String getEncMode(String keyType) throws Exception {
		System.out.println("选择对称密钥算法:");
		System.out.println("****************");

		// Only printing branches on the key type. Example: keyType "DESede" shows options 3 and 4,
		// but typing 1 still returns "DES/ECB/PKCS7Padding".
		if ("DES".equals(keyType)) {
			System.out.println("1 DES_ECB");
			System.out.println("2 DES_CBC");
		} else if ("DESede".equals(keyType)) {
			System.out.println("3 DES3_ECB");
			System.out.println("4 DES3_CBC");
		} else if ("RC4".equals(keyType)) {
			System.out.println("5 RC4");
		} else {
			System.out.println("1 DES_ECB");
			System.out.println("2 DES_CBC");
			System.out.println("3 DES3_ECB");
			System.out.println("4 DES3_CBC");
			System.out.println("5 RC4");
		}

		System.out.println("****************");
		System.out.println("请输入选项:");

		String algorithm = "";
        // The empty initial value is never returned, because the loop exits only after assigning
        // one of the five strings.
        while (true) {
            String op = getInput();
            if ("1".equals(op)) {
                algorithm = "DES/ECB/PKCS7Padding";
                break;
            } else if ("2".equals(op)) {
                algorithm = "DES/CBC/PKCS7Padding";
                break;
            } else if ("3".equals(op)) {
                algorithm = "DESede/ECB/PKCS7Padding";
                break;
            } else if ("4".equals(op)) {
                algorithm = "DESede/CBC/PKCS7Padding";
                break;
            } else if ("5".equals(op)) {
                algorithm = "RC4";
                break;
            } else {
                System.out.println("输入错误。请重新输入:");
            }
        }
		return algorithm;
	}

	/**
	 * Returns "DES", "DESede" or "RC4". 7.1-2 and 7.3-4 also pass this value to getEncMode to
	 * decide which options to show.
	 */
	private String getKeyType() throws Exception {
		System.out.println("选择对称密钥算法:");
		System.out.println("****************");
		System.out.println("1 DES");
		System.out.println("2 DESede");
		System.out.println("3 RC4");
		System.out.println("****************");
		System.out.println("请输入选项:");

		String algorithm = "";
        while (true) {
            String op = getInput();
            if ("1".equals(op)) {
                algorithm = "DES";
                break;
            } else if ("2".equals(op)) {
                algorithm = "DESede";
                break;
            } else if ("3".equals(op)) {
                algorithm = "RC4";
                break;
            } else {
                System.out.println("输入错误。请重新输入:");
            }
        }

		return algorithm;
	}

	/**
	 * Returns one of four hash names for 5.1.1 and 5.1.2, asking again until the input is 1 to 4.
	 */
	private String getHashAlg() throws Exception {
		System.out.println("选择hash算法:");
		System.out.println("****************");
		System.out.println("1 MD5");
		System.out.println("2 SHA1");
		System.out.println("3 SHA256");
		System.out.println("4 SHA512");
		System.out.println("****************");
		System.out.println("请输入选项:");

		String algorithm = "";
        while (true) {
            String op = getInput();
            if ("1".equals(op)) {
                algorithm = "MD5";
                break;
            } else if ("2".equals(op)) {
                algorithm = "SHA1";
                break;
            } else if ("3".equals(op)) {
                algorithm = "SHA256";
                break;
            } else if ("4".equals(op)) {
                algorithm = "SHA512";
                break;
            } else {
                System.out.println("输入错误。请重新输入:");
            }
        }

		return algorithm;
	}

	/**
	 * Returns one of four RSA signature algorithm names. Most signing and verifying tests call it
	 * after loading keys, so a key error appears before this menu.
	 */
	private String getSignAlg() throws Exception {
		System.out.println("选择签名算法:");
		System.out.println("****************");
		System.out.println("1 MD5withRSAEncryption");
		System.out.println("2 SHA1withRSAEncryption");
		System.out.println("3 SHA256withRSAEncryption");
		System.out.println("4 SHA512withRSAEncryption");
		System.out.println("****************");
		System.out.println("请输入选项:");
		String algID = "";
        while (true) {
            String op = getInput();
            if ("1".equals(op)) {
                algID = "MD5withRSAEncryption";
                break;
            } else if ("2".equals(op)) {
                algID = "SHA1withRSAEncryption";
                break;
            } else if ("3".equals(op)) {
                algID = "SHA256withRSAEncryption";
                break;
            } else if ("4".equals(op)) {
                algID = "SHA512withRSAEncryption";
                break;
            } else {
                System.out.println("输入错误。请重新输入:");
            }
        }

		return algID;
	}

	/**
	 * Returns true for option 1 (the result includes the original) and false for option 2,
	 * repeating on other input. It is used by 5.3.8, 5.3.19 and 5.3.20.
	 */
	private boolean isResultWithSrc() throws Exception {
		boolean flag = true;
		System.out.println("签名结果是否带原文:");
		System.out.println("****************");
		System.out.println("1 是");
		System.out.println("2 否");
		System.out.println("****************");
		System.out.println("请输入选项:");
        while (true) {
            String op = getInput();
            if ("1".equals(op)) {
                flag = true;
                break;
            } else if ("2".equals(op)) {
                flag = false;
                break;
            } else {
                System.out.println("输入错误。请重新输入:");
            }
        }
		return flag;
	}

	/**
	 * Reads one trimmed line from the shared reader and throws if it equals "r", which unwinds the
	 * current test into its catch and back to the menu. An empty line is returned as "". At end of
	 * input readLine returns null, and trim throws.
	 */
	private String getInput() throws Exception {
		String sline = stdin.readLine();
		sline = sline.trim();
		// The comparison happens after trim, so " r " aborts too, while "R" is returned as
		// ordinary input.
		if ("r".equals(sline)) {
			throw new Exception("终止测试");
		}
		return sline;
	}

	/**
	 * Maps 0 to the start line, 1 to the completion line and 2 to the exception line, each
	 * prefixed with the test code. Any other code prints a placeholder line.
	 */
	private void printTestMsg(String testcode, int errCode) {
		switch (errCode) {
		case 0:
			System.out.println(testcode + "功能测试开始");
			break;
		case 1:
			System.out.println(testcode + "功能测试完毕");
			break;
		case 2:
			System.out.println(testcode + "功能测试异常");
			break;
		default:
			System.out.println("test");
			break;
		}
	}


	/**
	 * Prints the full menu and returns the next line, trimmed. Any read error is swallowed and the
	 * method returns null. The codes listed here must match the strings main compares against.
	 */
	private static String printMessageMain() {
		System.out
				.println("**********************************************************");
		System.out
				.println("  CFCA工具包_服务器端(JAVA版)功能测试及调用demo程序。                                             ");
		System.out
				.println("    输入编号后(如:3.1)按回车执行各功能测试。                                                                    ");
		System.out
				.println("    测试过程中输入r则终止测试，返回到主菜单。                                                                       ");
		System.out
				.println("**********************************************************");

		System.out.println("3.1	获得PFX中的证书");

		System.out.println("3.2	更改PFX证书口令");

		System.out.println("3.3-4	构造证书");

		System.out.println("3.5	解析P7B证书链");

		System.out.println("3.6	验证证书有效性(签名、有效期、CRL)");

		System.out.println("3.7	单独验证证书签名");

		System.out.println("3.8	单独验证证书有效期");

		System.out.println("3.9	单独验证证书吊销列表");

		System.out.println("3.10	获取JKS中的证书链");


		System.out.println("4.1.1	获得PFX中的私钥");

		System.out.println("4.1.2	产生公钥、私钥");

		System.out.println("4.1.3	获得JKS中的私钥");

		System.out.println("4.2	产生对称密钥");

		System.out.println("4.3	产生对称密钥文件");


		System.out.println("5.1.1	消息文摘");

		System.out.println("5.1.2	文件文摘");

		System.out.println("5.2.1	消息签名");

		System.out.println("5.2.2	验证消息签名");

		System.out.println("5.2.3	HASH值产生签名");

		System.out.println("5.2.4	HASH值验证签名");

		System.out.println("5.3.1	消息签名");

		System.out.println("5.3.2	消息联合签名(待签名数据含原文)");

		System.out.println("5.3.3	消息联合签名(待签名数据不含原文)");

		System.out.println("5.3.4	验证消息签名(待验签数据不含原文)");

		System.out.println("5.3.5	验证消息签名(待验签数据含原文)");

		System.out.println("5.3.6	获得签名原文(与5.3.5配合使用)");

		System.out.println("5.3.7	获得签名证书(与验签方法配合使用)");

		System.out.println("5.3.8	文件签名(签名结果为文件)");

		System.out.println("5.3.9	文件签名(签名结果为Base64编码数据)");

		System.out.println("5.3.10	文件联合签名(签名结果含原文，保存为文件)");

		System.out.println("5.3.11	文件联合签名(签名结果不含原文，保存为文件)");

		System.out.println("5.3.12	文件联合签名(签名结果不含原文，为Base64编码数据)");

		System.out.println("5.3.13	验证文件签名(待验签文件不含原文，验证5.3.8,11结果)");

		System.out.println("5.3.14	验证文件签名(待验签数据不含原文，验证5.3.9,12结果)");

		System.out.println("5.3.15	验证文件签名(待验签文件含原文 ，验证5.3.8,10结果)");

		System.out.println("5.3.16	HASH值签名");

		System.out.println("5.3.17	HASH值联合签名");

		System.out.println("5.3.18	HASH值验证签名");

		System.out.println("5.3.19	消息签名(带MAC地址)");

		System.out.println("5.3.20	文件签名(带MAC地址，签名结果为文件)");

		System.out.println("5.3.21	文件签名（带MAC地址，签名结果为字符串)");

		System.out.println("5.3.22	获得签名信息中的MAC地址");

		System.out.println("5.4	时间戳验证");


		System.out.println("6.1-3	PKCS#7消息加密(数字信封)");

		System.out.println("6.4	PKCS#7消息解密(数字信封)");

		System.out.println("6.5	PKCS#7文件加密(数字信封)");

		System.out.println("6.6	PKCS#7文件解密(数字信封)");

		System.out.println("6.7	PKCS#7消息签名并加密（兼容微软CryptoAPI形式）");

		System.out.println("6.8	PKCS#7消息解密并验签（兼容微软CryptoAPI形式）");

		System.out.println("6.9	获取签名证书（与6.8配合使用）");

		System.out.println("7.1-2	消息加密解密(用对称密钥)");

		System.out.println("7.3-4	文件加密解密(用对称密钥)");

		System.out.println("7.5-6	消息加密解密(用口令)");

		System.out.println("7.7-8	文件加密解密(用口令)");

		System.out.println("8.1-2	编码解码");

		System.out.println("9.1	XML数据签名");

		System.out.println("9.2	XML文件签名");

		System.out.println("9.3	验证XML签名数据");

		System.out.println("9.4	验证XML签名文件");

		System.out.println( "version	显示版本号");

		System.out.println("quit	退出测试");

		System.out.println("*****************************************");
		System.out.println("请输入选项:");

		// command stays null if readLine hits end of input or throws. main's iCmd.equals then
		// throws, and the outer catch ends the program.
		String command = null;
		try {
			command = stdin.readLine();
			command = command.trim();
		} catch (Exception e) {
		}
		return command;
	}

	/**
	 * Sets up the reader, opens the session, then loops: dispatch the code, run the test, show the
	 * menu again. Only "quit", end of input or an exception escaping a test ends the loop.
	 */
	public static void main(String[] args) {
		try {
			// Must run before new APITest or any prompt, because getInput and printMessageMain
			// both dereference this static field.
			stdin = new BufferedReader(new InputStreamReader(System.in));
			System.out
					.println("功能测试开始，对应<<CFCA工具包_服务器端(JAVA版)接口定义>>文档各章节描述功能。");
			APITest t = new APITest();
			// If init returns false, the menu is never shown and main returns after printing only
			// init's messages.
			boolean initFlag = t.init();
			if (initFlag) {
				// The first command is read before the loop, and each later one at the bottom, so
				// every pass handles one command.
				String iCmd = printMessageMain();
				// Commands are matched exactly, case included, against the menu codes. Example:
				// "5.3.8" runs p7SignFileTest, while "5.3.08" falls to the error branch.
				while (true) {

					if (iCmd.equals("3.1")) {
						t.getCertFromPfxTest();
					}else if (iCmd.equals("3.2")) {
						t.changePrxCertPwdTest();
					}else if (iCmd.equals("3.3-4")) {
						t.generateCertTest();
					}else if (iCmd.equals("3.5")) {
						t.parseP7bTest();
					} else if (iCmd.equals("3.6")) {
						t.verifyCertTest();
					} else if (iCmd.equals("3.7")) {
						t.verifyCertSignTest();
					}else if (iCmd.equals("3.8")) {
						t.verifyCertDateTest();
					} else if (iCmd.equals("3.9")) {
						t.verifyCertByCRLOutLineTest();
					} else if (iCmd.equals("3.10")) {
						t.getCertificateChainFromJKS();
					}  else if (iCmd.equals("4.1.1")) {
						t.getPriKeyTest();
					} else if (iCmd.equals("4.1.2")) {
						t.genKeyPairTest();
					}else if (iCmd.equals("4.1.3")) {
						t.getPriKeyFromJKSTest();
					} else if (iCmd.equals("4.2")) {
						t.generateKeyTest();
					} else if (iCmd.equals("4.3")) {
						t.generateKeyFileTest();
					}else if (iCmd.equals("5.1.1")) {
						t.hashMsgTest();// 生成消息文摘
					} else if (iCmd.equals("5.1.2")) {
						t.hashFileTest();// 生成文件文摘
					}  else if (iCmd.equals("5.2.1")) {
						t.p1SignMessageTest();// 生成消息签名
					} else if (iCmd.equals("5.2.2")) {
						t.p1VerifySignMessageTest();// 验证消息签名
					} else if (iCmd.equals("5.2.3")) {
						t.p1SignByHashTest();// HASH值产生签名
					} else if (iCmd.equals("5.2.4")) {
						t.p1VerifySignByHashTest();// 验证HASH值签名
					}  else if (iCmd.equals("5.3.1")) {
						t.p7SignMessageTest();// 消息签名
					}else if (iCmd.equals("5.3.2")) {
						t.p7ReSignMessageTest();// 消息联合签名
					}else if (iCmd.equals("5.3.3")) {
						t.p7ReSignMessageDetachedTest();// 消息联合签名（分离式）（重新签名场合）
					}else if (iCmd.equals("5.3.4")) {
						t.p7VerifySignMessageDetachedTest();// 验证消息签名（分离式）
					}else if (iCmd.equals("5.3.5")) {
						t.p7VerifySignMessageTest();// 验证消息签名
					}else if (iCmd.equals("5.3.6")) {
						t.getSignedContentTest();// 提取签名值中的签名数据
					}else if (iCmd.equals("5.3.7")) {
						t.getSignerCertTest();// 提取签名值中的签名证书
					}else if (iCmd.equals("5.3.8")) {
						t.p7SignFileTest();// 文件签名
					}else if (iCmd.equals("5.3.9")) {
						t.p7SignFileDetachedOutMsgTest();// 文件签名（返回签名结果）
					}else if (iCmd.equals("5.3.10")) {
						t.p7ReSignFileTest();// 文件联合签名（签名结果包含原文）（重新签名场合）
					}else if (iCmd.equals("5.3.11")) {
						t.p7ReSignFileDetachedTest();// 文件联合签名（签名结果不含原文）（重新签名场合）
					}else if (iCmd.equals("5.3.12")) {
						t.p7ReSignFileDetachedOutMsgTest();// 文件联合签名（签名结果不含原文）（重新签名场合）
					}else if (iCmd.equals("5.3.13")) {
						t.p7VerifySignFileDetachedTest();// 验证文件签名（签名结果不含原文）
					}else if (iCmd.equals("5.3.14")) {
						t.p7VerifySignFileDetachedOutMsgTest();// 验证文件签名（签名结果不含原文）
					}else if (iCmd.equals("5.3.15")) {
						t.p7VerifySignFileTest();// 验证文件签名（签名结果包含原文）
					}else if (iCmd.equals("5.3.16")) {
						t.p7SignByHashTest();// HASH值签名
					}else if (iCmd.equals("5.3.17")) {
						t.p7ReSignByHashTest();// HASH值联合签名(重新签名场合）
					}else if (iCmd.equals("5.3.18")) {
						t.p7VerifySignByHashTest();// HASH值验证签名
					}
					else if (iCmd.equals("5.3.19")) {
						t.p7SignMessageWithMACTest();// 消息签名（带MAC地址）
					}else if (iCmd.equals("5.3.20")) {
						t.p7SignFileWithMACTest();// 文件签名（带MAC地址）
					}else if (iCmd.equals("5.3.21")) {
						t.p7SignFileDetachedOutMsgWithMACTest();// 文件签名（带MAC地址）
					}else if (iCmd.equals("5.3.22")) {
						t.getSignedMACTest();// 提取签名值中的MAC地址
					}
					 else if (iCmd.equals("5.4")) {
						t.verifyTimeStampTest();// 时间戳验证
					}

					 else if (iCmd.equals("6.1-3")) {
						t.envelopeMessageTest();// 消息数字信封
					}else if (iCmd.equals("6.4")) {
						t.openEnvelopedMessageTest();// 打开消息数字信封
					}else if (iCmd.equals("6.5")) {
						t.envelopeFileTest();// 文件数字信封
					}else if (iCmd.equals("6.6")) {
						t.openEnvelopedFileTest();// 打开文件数字信封
					}else if (iCmd.equals("6.7")) {
						t.envelopeMSTest();// 消息数字信封（微软mode）
					}else if (iCmd.equals("6.8")) {
						t.openEnvelopedMSTest();// 打开消息数字信封（微软mode）
					}else if (iCmd.equals("6.9")) {
						t.getEnvelopedMSSignerCertTest();// 提取消息数字信封中的签名证书（微软mode）
					}


					else if (iCmd.equals("7.1-2")) {
						t.encryptAndDecryptByKeyTest();
					}else if (iCmd.equals("7.3-4")) {
						t.encryptAndDecryptFileByKeyTest();
					}else if (iCmd.equals("7.5-6")) {
						t.encryptAndDecryptByPWDTest();
					}else if (iCmd.equals("7.7-8")) {
						t.encryptAndDecryptFileByPWDTest();
					}

					 else if (iCmd.equals("8.1-2")) {
						t.encodeAndDecodeTest();
					}





					 else if (iCmd.equals("9.1")) {
						t.xmlDataSignatureTest();
					}else if (iCmd.equals("9.2")) {
						t.xmlFileSignatureTest();
					}else if (iCmd.equals("9.3")) {
						t.verifyXMLDataSignatureTest();
					}else if (iCmd.equals("9.4")) {
						t.verifyXMLFileSignatureTest();
					}

					else if (iCmd.equals("version")) {
						System.out.println(t.getVersion());
					} else if (iCmd.equals("quit")) {
						break;
					} else {
						// Unknown codes, including an empty line, print an error, and the menu is
						// shown again without running anything.
						System.out.println("输入错误，请重新输入");
					}
					// The menu is printed in full again after every command, whether the test
					// passed, failed or was aborted with r.
					iCmd = printMessageMain();
				}
			}
		} catch (Exception e) {
			// Reached mainly when the menu read returns null; test methods catch their own
			// exceptions and do not rethrow.
			System.out.println(e.toString());
		}
	}

}
