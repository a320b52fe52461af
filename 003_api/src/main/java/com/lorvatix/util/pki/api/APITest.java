/*
 * Interactive console program that tries out the toolkit's certificate, key, signature,
 * digital-envelope, symmetric-encryption and Base64 routines, one numbered menu section at a time.
 * main calls init once to set up the crypto provider and fill the shared session field. It then
 * loops: printMessageMain shows the menu and reads a code, and the matching test method runs. Each
 * test reads its inputs through getInput and the small selection helpers, calls CertUtil, KeyUtil,
 * SignatureUtil, EnvelopUtil or EncryptUtil, and reports start, success or exception through
 * printTestMsg. Typing r at a getInput prompt throws, which ends that test and returns to the
 * menu.
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.encoders.Base64;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 *<p>Description: ccsp API接口测试类</p>
 */
public class APITest{
	//会话
	private Session session = null;
	//初始化
	public boolean init() {
		// Runs once from main, before the menu appears. It readies the provider and stores the
		// opened session in the field that most tests pass to the library. It returns true only
		// when both the initialize and openSession calls complete without throwing.
		System.out.println("1/2.1-2.3功能测试开始");
		// The flag becomes true only when the try block reaches its end. Any exception from
		// getInstance, initialize or openSession leaves it false, and main then never shows the
		// menu.
		boolean bInitFlag = false;
		try {
		    // The provider is initialized before a session is opened from it. Both calls use the
		    // same provider name string, so the session comes from the provider set up on the line
		    // before.
		    JCrypto jcrypto = JCrypto.getInstance();
		    // 通过JAR包方式
			jcrypto.initialize("JSOFT_LIB", null);
			// 打开会话
			session = jcrypto.openSession("JSOFT_LIB");
			bInitFlag = true;
			System.out.println("1/2.1-2.3功能测试成功");
		}catch(Exception ex) {
			// The exception is printed and not rethrown. The caller learns of the failure only
			// through the false return value.
			System.out.println("1/2.1-2.3功能测试异常");
			System.out.println(ex.toString());
		}
		return bInitFlag;
	}
	//3.1.1 获得PFX中的证书
	public void getCertFromPfxTest (){
		// Every test method has the same shape: a section label, a start message, prompts read
		// through getInput, one or more library calls, then a success message. Any exception,
		// including the one getInput throws when the user types r, jumps to a catch that prints
		// the failure line and the exception text. Control then goes back to main's menu loop.
		String section = "3.1";
		printTestMsg(section,0);
		try {
			//输入PFX证书路径
			System.out.println("输入pfx证书路径:");
			String pfxPath = getInput();
			//输入PFX证书口令
			System.out.println("输入pfx证书密码:");
			String pwd = getInput();
			// The PFX is opened with the typed password and its certificate is returned. A wrong
			// path or password comes back as an exception, caught below, so the subject line is
			// printed only for a successfully read file.
			X509Cert x509Cert = CertUtil.getCert(pfxPath, pwd);
			System.out.println(new StringBuffer("证书主题为:").append(x509Cert.getSubject()).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			// Both catch branches print the same failure line and exception text. The split
			// matters only if one branch is later changed to behave differently.
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//3.2 更改PFX证书口令
	public void changePrxCertPwdTest (){
		String section = "3.2";
		printTestMsg(section,0);
		try {
			System.out.println("输入pfx证书路径:");
			String pfxPath = getInput();
			//输入PFX证书原口令
			System.out.println("输入pfx证书密码:");
			String pwd = getInput();
			//输入另存为路径
			System.out.println("输入pfx证书新路径:");
			String newPfxPath = getInput();
			//输入新口令
			System.out.println("输入pfx证书新密码:");
			String newPwd = getInput();
			// The old path and password go first, the new path and password second. All four are
			// plain strings, so swapping two of them would still compile. The order must follow
			// the prompts above.
			CertUtil.changePfxPWD(pfxPath, pwd, newPfxPath, newPwd);
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	
	//3.3-4 生成证书对象
	public void generateCertTest(){
		String section = "3.3-4";
		printTestMsg(section,0);
		try {
			//输入证书路径
			System.out.println("输入cer证书路径:(.cer)");
			String certPath = getInput();
			// The certificate object is built from the .cer path. The six lines below all read
			// fields from this one object, so a parse failure stops before any field is printed.
			X509Cert x509Cert = CertUtil.generateCert(certPath);
			System.out.println(new StringBuffer("1.	获得证书主题（DN）:").append(x509Cert.getSubject()).toString());
			System.out.println(new StringBuffer("2.	获得证书序列号:").append(x509Cert.getStringSerialNumber()).toString());
			System.out.println(new StringBuffer("3.	获得证书颁发者:").append(x509Cert.getIssuer()).toString());
			System.out.println(new StringBuffer("4.	获得证书有效期的起始时间:").append(x509Cert.getNotBefore()).toString());
			System.out.println(new StringBuffer("5.	获得证书有效期的结束时间:").append(x509Cert.getNotAfter()).toString());
			// getEncoded gives the certificate's encoded bytes, and Base64.encode turns them into
			// printable bytes. new String then decodes those bytes with the platform default
			// charset before they are appended.
			System.out.println(new StringBuffer("6.	获得证书Base64编码:").append(new String(Base64.encode(x509Cert.getEncoded()))).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//3.5 解析p7b证书链
	public void parseP7bTest(){
		String section = "3.5";
		printTestMsg(section,0);
		try {
			System.out.println("输入p7B证书路径:");
			String p7bPath = getInput();
			// parseP7b returns the certificates in the chain file as an array. If the array is
			// empty, the loop body never runs and the section still reports success.
			X509Cert[] x509Certs = CertUtil.parseP7b(p7bPath);
			X509Cert x509Cert = null;
			// The printed index is zero-based. A chain of three certificates prints as certificate
			// 0, 1 and 2.
			for(int i=0; i<x509Certs.length; i++) {
				System.out.println(new StringBuffer("第").append(i).append("个证书信息").toString());
				x509Cert = x509Certs[i];
				System.out.println(new StringBuffer("1.	获得证书主题（DN）:").append(x509Cert.getSubject()).toString());
				// Only the subject and the Base64 encoding are shown for each certificate. The
				// labels 1 and 6 are reused from the 3.3-4 output.
				System.out.println(new StringBuffer("6.	获得证书Base64编码:").append(new String(Base64.encode(x509Cert.getEncoded()))).toString());
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//3.6 验证证书签名函数 验证证书签名、有效期、CRL
	public void verifyCertTest(){
		String section = "3.6";
		printTestMsg(section,0);
		try {
			System.out.println("输入cer证书路径:");
			String certPath = getInput();
			X509Cert x509Cert = CertUtil.generateCert(certPath);
			System.out.println("输入CA证书路径(.cer或.p7b文件):");
			String caCertPath = getInput();
			X509Cert[] caCerts = null;
			// The CA input can be a single .cer file or a .p7b chain. toLowerCase makes the
			// extension check ignore case, so "CA.CER" also takes the single-certificate branch.
			// Any other extension is handed to parseP7b. The same branching appears again in 3.7
			// and 3.9.
			if(caCertPath.toLowerCase().endsWith(".cer")) {
				// A one-element array is built so that both branches give the verify call the same
				// X509Cert[] shape.
				caCerts = new X509Cert[1];
				caCerts[0] = new X509Cert(new FileInputStream(caCertPath));
			}else {
				caCerts = CertUtil.parseP7b(caCertPath);
			}
			System.out.println("输入CRL路径:");
			String crlPath = getInput();
			// The certificate, the CA array, the CRL path and the session go in, and a boolean
			// comes back. A false result only prints the failure text. The section still reports
			// success, because the call itself finished without throwing.
			boolean verifyResult = CertUtil.verifyCert(x509Cert, caCerts, crlPath, session);
			if(verifyResult) {
				System.out.println("证书验证成功");
			}else {
				System.out.println("证书验证失败");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//3.7 单独验证证书签名
	public void verifyCertSignTest(){
		String section = "3.7";
		printTestMsg(section,0);
		try {
			System.out.println("输入cer证书路径:");
			String certPath = getInput();
			X509Cert x509Cert = CertUtil.generateCert(certPath);
			System.out.println("输入CA证书路径(.cer或.p7b文件):");
			String caCertPath = getInput();
			X509Cert[] caCerts = null;
			if(caCertPath.toLowerCase().endsWith(".cer")) {
				caCerts = new X509Cert[1];
				caCerts[0] = new X509Cert(new FileInputStream(caCertPath));
			}else {
				caCerts = CertUtil.parseP7b(caCertPath);
			}
			
			// Unlike 3.6, no CRL path is asked for. Only the certificate, the CA array and the
			// session are passed.
			boolean verifySign = CertUtil.verifyCertSign(x509Cert, caCerts, session);
			if(verifySign) {
				System.out.println("验证证书签名成功");
			}else {
				System.out.println("验证证书签名失败");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//3.8 单独验证证书有效期
	public void verifyCertDateTest(){
		String section = "3.8";
		printTestMsg(section,0);
		try {
			System.out.println("输入cer证书路径:");
			String certPath = getInput();
			X509Cert x509Cert = CertUtil.generateCert(certPath);
			// 错误码850901表示未生效，850902表示已过期
			boolean verifyCertDate = false;
			// The inner try catches the PKIException from the date check so that the two known
			// error codes can print their own messages instead of the generic failure line. When
			// it throws, verifyCertDate keeps its false default.
			try {
				verifyCertDate = CertUtil.verifyCertDate(x509Cert);
			}catch(PKIException ex1) {
				// An error code other than the two checked here prints nothing. The flag stays
				// false, and the outer flow still reaches the success line.
				if(ex1.getErrCode().equals("850901")) {
					System.out.println("证书未生效");
				}else if(ex1.getErrCode().equals("850902")) {
					System.out.println("证书已过期");
				}
			}
			// Only a true result prints the pass line. A false return without an exception prints
			// nothing specific.
			if(verifyCertDate) {
				System.out.println("证书有效期验证通过");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//3.9 单独验证证书吊销列表
	public void verifyCertByCRLOutLineTest(){
		String section = "3.9";
		printTestMsg(section,0);
		try {
			System.out.println("输入cer证书路径:");
			String certPath = getInput();
			X509Cert x509Cert = CertUtil.generateCert(certPath);
			System.out.println("输入CA证书路径(.cer或.p7b文件):");
			String caCertPath = getInput();
			X509Cert[] caCerts = null;
			if(caCertPath.toLowerCase().endsWith(".cer")) {
				caCerts = new X509Cert[1];
				caCerts[0] = new X509Cert(new FileInputStream(caCertPath));
			}else {
				caCerts = CertUtil.parseP7b(caCertPath);
			}
			System.out.println("离线CRL验证证书,输入CRL路径:");
			String crlPath = getInput();
			// The argument order differs from verifyCert: here the CRL path comes before the CA
			// array. A true result is reported as not revoked and false as revoked.
			boolean CRLOutLine = CertUtil.verifyCertByCRLOutLine(x509Cert, crlPath, caCerts, session);
			if(CRLOutLine) {
				System.out.println("离线验证CRL: 证书没有被吊销");
			}else {
				System.out.println("离线验证CRL: 证书被吊销");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//4.1.1 获得PFX密钥中的私钥
	public void getPriKeyTest(){
		String section = "4.1.1";
		printTestMsg(section,0);
		try {
			System.out.println("输入pfx证书路径:");
			String pfxPath = getInput();
			System.out.println("输入pfx证书密码:");
			String pwd = getInput();
			// The private key is loaded from the PFX with the typed password. Only its key type is
			// shown, so this test checks that the key can be read without printing key material.
			JKey privateKey=KeyUtil.getPriKey(pfxPath,pwd);
			System.out.println(new StringBuffer("私钥中密钥类型:").append(privateKey.getKeyType()).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//4.1.2 产生公私钥对
	public void genKeyPairTest(){
		String section = "4.1.2";
		printTestMsg(section,0);
		try {
			//获得RSA密钥长度
			System.out.println("输入RSA密钥长度:");
			System.out.println("****************");
			System.out.println("1 表示1024位");
			System.out.println("2 表示2048位");
			System.out.println("****************");
			System.out.println("请输入选项:");
			String keyLenFlag = "";
			int keyLen = 0;
			// The loop repeats until the trimmed input is exactly 1 or 2. Input "1" gives keyLen
			// 1024 and "2" gives 2048. Any other text reprints the error and reads again. Typing r
			// still escapes, because getInput throws out of the loop.
			while(true) {
				keyLenFlag = getInput();
				if("1".equals(keyLenFlag)) {
					keyLen = 1024;
					break;
				}else if("2".equals(keyLenFlag)) {
					keyLen = 2048;
					break;
				}else {
					System.out.println("输入错误。请重新输入:");
				}
			}
			// The key pair is generated through the session with the chosen bit length. The key
			// type of each half is printed to show that both were produced.
			JKeyPair keyPair = KeyUtil.genKeyPair(keyLen, session);
			System.out.println(new StringBuffer("私钥中密钥类型:").append(keyPair.getPrivateKey().getKeyType()).toString());
			System.out.println(new StringBuffer("公钥中密钥类型:").append(keyPair.getPublicKey().getKeyType()).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//4.2 产生对称密钥
	public void generateKeyTest(){
		String section = "4.2";
		printTestMsg(section,0);
		try {
			//输入密钥类型
			String keyType = getKeyType();
			// keyType is one of the three strings getKeyType can return: DES, DESede or RC4. The
			// generated key is used only to show its type.
			JKey key = KeyUtil.generateKey(keyType, session);
			System.out.println(new StringBuffer("密钥类型:").append(key.getKeyType()).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//4.3 产生对称密钥文件
	public void generateKeyFileTest(){
		String section = "4.3";
		printTestMsg(section,0);
		try {
			//输入密钥类型
			String keyType = getKeyType();
			//输入 密钥文件路径
			System.out.println("输入 密钥文件路径:");
			String keyFilePath = getInput();
			// The key is written to the typed path. Only the success line is printed, so the file
			// itself has to be inspected to check the result.
			KeyUtil.generateKeyFile(keyType, keyFilePath, session);
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.1.1 HASH签名(消息摘要)
	public void hashMsgTest(){
		String section = "5.1.1";
		printTestMsg(section,0);
		try {
			//输入消息原文
			System.out.println("输入消息原文:");
			String msgSrc=getInput();
			// getHashAlg returns either "MD5" or "SHA1", and that string is passed unchanged to
			// the hash call.
			String hashAlg=getHashAlg();
			SignatureUtil signUtil=new SignatureUtil();
			// getBytes uses the platform default charset. The same typed text can therefore hash
			// differently on machines whose default encodings differ.
			byte[] hashResult = signUtil.hash(msgSrc.getBytes(), hashAlg, session);
			// The result bytes are turned into text for display. The 5.3.17 prompt names this
			// section's output as the Base64 hash value to paste there.
			System.out.println(new StringBuffer("Hash结果:").append(new String(hashResult)).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.1.2 HASH签名(文件摘要)
	public void hashFileTest(){
		String section = "5.1.2";
		printTestMsg(section,0);
		try {
			//输入文件路径
			System.out.println("输入文件路径:");
			String filePath=getInput();
			//选择hash算法
			String hashAlg=getHashAlg();
			SignatureUtil signUtil=new SignatureUtil();
			
			// This value is passed to the file hash routine as its block size. It is 10240 here,
			// while the file signing and envelope tests use 1048576, which is 1024*1024.
			int blockSize=10240;
			byte[] hashResult = signUtil.hash(filePath, blockSize, hashAlg, session);
			System.out.println(new StringBuffer("Hash结果:").append(new String(hashResult)).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.2.1 生成P1数字签名
	public void p1SignMessageTest(){
		String section = "5.2.1";
		printTestMsg(section,0);
		try {
			// 输入原文
			System.out.println("输入原文:");
			String src=getInput();
			// 输入证书路径
			System.out.println("输入签名证书路径(.pfx):");
			String certPath=getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			String pwd=getInput();
			// The private key is loaded before the algorithm menu. A bad PFX path or password
			// therefore ends the test before getSignAlg is ever shown.
			JKey priKey=KeyUtil.getPriKey(certPath, pwd);
			SignatureUtil signUtil=new SignatureUtil();
			String signAlg = getSignAlg();
			
			// The message bytes, the algorithm from getSignAlg, the PFX private key and the
			// session go in. The printed result is the signature text that 5.2.2 asks for as its
			// signature input.
			byte[] b64SignMsg = signUtil.p1SignMessage(src.getBytes(), signAlg, priKey, session);
			System.out.println(new StringBuffer("签名成功,签名结果为:").append(new String(b64SignMsg)).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.2.2 验证数字签名
	public void p1VerifySignMessageTest(){
		String section = "5.2.2";
		printTestMsg(section,0);
		try {
			// 输入原文
			System.out.println("输入原文:");
			// These three prompts read System.in through BufferedReaders created here rather than
			// through getInput. Typing r at them is therefore taken as ordinary input and does not
			// abort the test.
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			String src=reader.readLine().trim();
			// 输入签名结果
			System.out.println("输入签名结果:");
			reader = new BufferedReader(new InputStreamReader(System.in));
			String b64SignMsg = reader.readLine().trim();
			// 输入证书路径
			System.out.println("输入验签证书路径(.cer):");
			reader = new BufferedReader(new InputStreamReader(System.in));
			String pubCertPath = reader.readLine().trim();
			// Verification takes a .cer certificate, while signing in 5.2.1 took a .pfx. Only the
			// certificate side is needed to check the signature.
			X509Cert cert=new X509Cert(new FileInputStream(pubCertPath));
			
			String signAlg = getSignAlg();
			SignatureUtil signUtil=new SignatureUtil();
			// The typed signature text is passed as bytes, in the same form the signing test
			// printed it. The algorithm chosen here must match the one used when signing for the
			// result to be true.
			boolean verify = signUtil.p1VerifySignMessage(src.getBytes(), b64SignMsg.getBytes(), signAlg, cert, session);
			
			if(verify) {
				System.out.println("验证签名成功");
			}else {
				System.out.println("验证签名失败");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.2.3 生成P1数字签名(由 HASH值产生 不带原文)
	public void p1SignByHashTest(){
		String section = "5.2.3";
		printTestMsg(section,0);
		try {
			// 输入原文
			System.out.println("输入原文:");
			String src=getInput();
			// 输入证书路径
			System.out.println("输入签名证书路径(.pfx):");
			String certPath=getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			String pwd=getInput();
			JKey priKey=KeyUtil.getPriKey(certPath, pwd);
			SignatureUtil signUtil=new SignatureUtil();
			String signAlg = getSignAlg();
			
			// The typed text's bytes are passed as the hash input, with the algorithm, the PFX
			// private key and the session. The output is printed as text for use in 5.2.4.
			byte[] b64SignMsg = signUtil.p1SignByHash(src.getBytes(), signAlg, priKey, session);
			System.out.println(new StringBuffer("签名成功,签名结果为:").append(new String(b64SignMsg)).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.2.4 验证P1数字签名(由 HASH值产生 不带原文)
	public void p1VerifySignByHashTest(){
		String section = "5.2.4";
		printTestMsg(section,0);
		try {
			// 输入原文
			System.out.println("输入原文:");
			String src = getInput();
			// 输入签名结果
			System.out.println("输入签名结果:");
			String b64SignMsg = getInput();
			// 输入证书路径
			System.out.println("输入验签证书路径(.cer):");
			String pubCertPath = getInput();
			X509Cert cert=new X509Cert(new FileInputStream(pubCertPath));
			
			String signAlg = getSignAlg();
			SignatureUtil signUtil=new SignatureUtil();
			// This mirrors 5.2.2, but all three reads go through getInput, so typing r aborts
			// here. The typed text and signature are passed as bytes together with the .cer
			// certificate.
			boolean verify = signUtil.p1VerifySignByHash(src.getBytes(), b64SignMsg.getBytes(), signAlg, cert, session);
			if(verify) {
				System.out.println("验证签名成功");
			}else {
				System.out.println("验证签名失败");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.1 P7签名(签名)
	public void p7SignMessageTest(){
		String section = "5.3.1";
		printTestMsg(section,0);
		try {
			// 输入原文
			System.out.println("输入原文:");
			String src = getInput();
			// 输入签名证书路径
			System.out.println("输入签名证书路径(.pfx):");
			String certPath = getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			String pwd = getInput();
			JKey priKey = KeyUtil.getPriKey(certPath, pwd);
			// The same PFX and password supply both the private key and its certificate. The
			// certificate goes into a one-element array because the P7 signing call takes a
			// certificate array.
			X509Cert cert=CertUtil.getCert(certPath, pwd);
			X509Cert[] certs = new X509Cert[1];
			certs[0] = cert;
			// 签名结果是否带原文 1 是 2 否
			System.out.println("签名结果是否带原文:");
			System.out.println("****************");
			System.out.println("1 是");
			System.out.println("2 否");
			System.out.println("****************");
			System.out.println("请输入选项:");
			String resultWithSrcFlag = "";
			boolean resultWithSrc = true;
			// This is the same 1-or-2 loop as isResultWithSrc, written inline. Option 1 sets true
			// and 2 sets false. The true default is always overwritten, because the loop exits
			// only after one of the two assignments.
			while(true) {
				resultWithSrcFlag = getInput();
				if("1".equals(resultWithSrcFlag)) {
					resultWithSrc = true;
					break;
				}else if("2".equals(resultWithSrcFlag)) {
					resultWithSrc = false;
					break;
				}else {
					System.out.println("输入错误。请重新输入:");
				}
			}
			String signAlg = getSignAlg();
			SignatureUtil signUtil=new SignatureUtil();
			
			// The with-original flag is the first argument, followed by the message bytes, the
			// algorithm, the key, the certificate array and the session.
			byte[] b64SignData = signUtil.p7SignMessage(resultWithSrc, src.getBytes(), signAlg, priKey, certs, session);
			
			System.out.println(new StringBuffer("签名成功,签名结果为:").append(new String(b64SignData)).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.2 P7消息联合签名
	public void p7ReSignMessageTest(){
		String section = "5.3.2";
		printTestMsg(section,0);
		try {
			// 输入待签名数据
			System.out.println("输入待签名数据:(含原文签名数据的Base64编码)");
			// The prompt expects a Base64 signature that already contains the original text, such
			// as 5.3.1 output with option 1. Its bytes are passed together with this signer's key
			// and certificate.
			String src = getInput();
			// 输入签名证书路径
			System.out.println("输入签名证书路径(.pfx):");
			String certPath = getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			String pwd = getInput();
			JKey priKey = KeyUtil.getPriKey(certPath, pwd);
			X509Cert cert = CertUtil.getCert(certPath, pwd);
			X509Cert[] certs = new X509Cert[1];
			certs[0] = cert;
			String signAlg = getSignAlg();
			SignatureUtil signUtil = new SignatureUtil();
			
			byte[] b64SignData = signUtil.p7ReSignMessage(src.getBytes(), signAlg, priKey, certs, session);
			
			System.out.println(new StringBuffer("签名成功,签名结果为:").append(new String(b64SignData)).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.3 P7消息联合签名(分离式)
	public void p7ReSignMessageDetachedTest(){
		String section = "5.3.3";
		printTestMsg(section,0);
		try {
			// 输入原文
			System.out.println("输入原文:");
			String src=getInput();
			// 输入待签名数据
			System.out.println("输入待签名数据:(不含原文签名数据的Base64编码)");
			String signedSrc = getInput();
			// 输入签名证书路径
			System.out.println("输入签名证书路径(.pfx):");
			String certPath = getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			String pwd = getInput();
			JKey priKey = KeyUtil.getPriKey(certPath, pwd);
			X509Cert cert = CertUtil.getCert(certPath, pwd);
			X509Cert[] certs = new X509Cert[1];
			certs[0] = cert;
			String signAlg = getSignAlg();
			SignatureUtil signUtil = new SignatureUtil();
			
			// In the detached form the original text and the existing signature without it are
			// passed separately, original first. Both come from typed text through getBytes.
			byte[] b64SignData = signUtil.p7ReSignMessageDetached(src.getBytes(), signedSrc.getBytes(), signAlg, priKey, certs, session);
			
			System.out.println(new StringBuffer("签名成功,签名结果为:").append(new String(b64SignData)).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.4 P7验证数字签名 (分离式)
	public void p7VerifySignMessageDetachedTest(){
		String section = "5.3.4";
		printTestMsg(section,0);
		try {
			// 输入原文
			System.out.println("输入原文:");
			String src = getInput();
			// 输入签名数据
			System.out.println("输入签名数据:(不含原文签名数据的Base64编码)");
			String b64SignMsg = getInput();
			SignatureUtil signUtil=new SignatureUtil();
			
			// No certificate is asked for. The call receives only the original bytes, the
			// signature bytes and the session.
			boolean verify = signUtil.p7VerifySignMessageDetached(src.getBytes(), b64SignMsg.getBytes(), session);
			
			if(verify) {
				System.out.println("验证签名成功");
			}else {
				System.out.println("验证签名失败");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.5 P7验证数字签名
	public void p7VerifySignMessageTest(){
		String section = "5.3.5";
		printTestMsg(section,0);
		try {
			// 输入签名数据
			System.out.println("输入签名数据:(含原文签名数据的Base64编码)");
			String b64SignMsg = getInput();
			SignatureUtil signUtil=new SignatureUtil();
			// Only the signature data with the original inside and the session are passed. No
			// separate original or certificate is entered.
			boolean verify = signUtil.p7VerifySignMessage(b64SignMsg.getBytes(), session);
			if(verify) {
				System.out.println("验证签名成功");
			}else {
				System.out.println("验证签名失败");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.6 获得签名消息原文
	public void getSignedContentTest(){
		String section = "5.3.6";
		printTestMsg(section,0);
		try {
			// 输入签名数据
			System.out.println("输入签名数据:(含原文签名数据的Base64编码)");
			String b64SignMsg = getInput();
			SignatureUtil signUtil=new SignatureUtil();
			// The signed content is read from the same SignatureUtil object that just verified,
			// and only when verification returned true. 5.3.7 and 5.4 read signer certificates
			// from their objects in the same order.
			boolean verify = signUtil.p7VerifySignMessage(b64SignMsg.getBytes(), session);
			if(verify) {
				System.out.println("验证签名成功");
				System.out.println(new StringBuffer("签名中的原文为:").append(new String(signUtil.getSignedContent())).toString());
			}else {
				System.out.println("验证签名失败");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.7 获得签名证书
	public void getSignerCertTest(){
		String section = "5.3.7";
		printTestMsg(section,0);
		try {
			// 输入签名数据
			System.out.println("输入签名数据:(含原文签名数据的Base64编码)");
			String b64SignMsg = getInput();
			SignatureUtil signUtil=new SignatureUtil();
			boolean verify = signUtil.p7VerifySignMessage(b64SignMsg.getBytes(), session);
			if(verify) {
				System.out.println("验证签名成功");
				// The signer certificates come from the object that just verified. Each subject in
				// the returned array is printed on its own line.
				X509Cert[] x509Certs = signUtil.getSigerCert();
				System.out.println("签名证书主题为:");
				for(int i=0; i<x509Certs.length; i++) {
					System.out.println(x509Certs[i].getSubject());
				}
			}else {
				System.out.println("验证签名失败");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.8 文件签名 (签名结果为文件)
	public void p7SignFileTest(){
		String section = "5.3.8";
		printTestMsg(section,0);
		try {
			// 输入原文文件路径
			System.out.println("输入原文文件路径:");
			String srcFilePath = getInput();
			// 输入签名证书路径
			System.out.println("输入签名证书路径(.pfx):");
			String certPath = getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			String pwd = getInput();
			JKey priKey = KeyUtil.getPriKey(certPath, pwd);
			X509Cert cert = CertUtil.getCert(certPath, pwd);
			
			// The suffix follows the choice. For a source "a.txt", option 1 writes
			// "a.txt.sigWithSrc" and option 2 writes "a.txt.sigNoSrc", next to the source file.
			boolean resultWithSrc = isResultWithSrc();
			String suffix = "";
			if(resultWithSrc) {
				suffix = ".sigWithSrc";
			}else {
				suffix = ".sigNoSrc";
			}
			
			SignatureUtil signUtil = new SignatureUtil();
			// 1048576 is 1024*1024. Unlike the message tests, the signature algorithm here is
			// fixed rather than asked for through getSignAlg.
			int blocksize = 1048576;
			String signAlg = "SHA1withRSAEncryption";
			
			signUtil.p7SignFile(resultWithSrc, srcFilePath, srcFilePath + suffix, blocksize, signAlg, priKey, cert, session);
			System.out.println(new StringBuffer("文件签名成功,签名文件路径为:").append(srcFilePath).append(suffix).toString());
			
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.9 文件签名(签名结果为Base64编码数据)
	public void p7SignFileDetachedOutMsgTest(){
		String section = "5.3.9";
		printTestMsg(section,0);
		try {
			// 输入原文文件路径
			System.out.println("输入原文文件路径:");
			String srcFilePath = getInput();
			// 输入签名证书路径
			System.out.println("输入签名证书路径(.pfx):");
			String certPath = getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			String pwd = getInput();
			JKey priKey = KeyUtil.getPriKey(certPath, pwd);
			X509Cert cert = CertUtil.getCert(certPath, pwd);
			
			int blocksize = 1048576;
			String signAlg = "SHA1withRSAEncryption";
			
			SignatureUtil signUtil=new SignatureUtil();
			
			// The file is signed in detached form, and the signature is returned as bytes instead
			// of being written to a file. It is printed for use in 5.3.14.
			byte[] signData = signUtil.p7SignFileDetachedOutMsg(srcFilePath, blocksize, signAlg, priKey, cert, session);
			
			System.out.println(new StringBuffer("文件签名(不带原文)成功,签名结果为:").append(new String(signData)).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.10 文件联合签名(签名结果为文件)
	public void p7ReSignFileTest(){
		String section = "5.3.10";
		printTestMsg(section,0);
		try {
			// 输入原文文件路径
			System.out.println("输入原文文件路径:");
			String srcFilePath = getInput();
			System.out.println("输入第一个签名证书路径(.pfx):");
			String certPath = getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			String pwd = getInput();
			JKey priKey = KeyUtil.getPriKey(certPath, pwd);
			X509Cert cert = CertUtil.getCert(certPath, pwd);
			
			// This test passes 256 as the block size to both the sign and the re-sign call, while
			// the neighbouring file tests use 1048576.
			int blockSize = 256;
			String sigAlg = "SHA1withRSAEncryption";
			
			SignatureUtil signUtil=new SignatureUtil();
			// Step one signs with the first certificate, with the original attached, into
			// src+".sigWithSrc". The same SignatureUtil object is reused for step two. The key and
			// certificate variables are then overwritten with the second signer's.
			signUtil.p7SignFile(true, srcFilePath, srcFilePath + ".sigWithSrc", blockSize, sigAlg, priKey, cert, session);
			
			System.out.println("输入第二个签名证书路径(.pfx):");
			certPath = getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			pwd = getInput();
			priKey = KeyUtil.getPriKey(certPath, pwd);
			cert = CertUtil.getCert(certPath, pwd);
			
			// The re-sign call reads the file written in step one. Both calls must therefore build
			// the same ".sigWithSrc" path, or step two cannot find its input. Its output goes to
			// src+".resigWithSrc".
			signUtil.p7ReSignFile(srcFilePath + ".sigWithSrc", srcFilePath + ".resigWithSrc", blockSize, sigAlg, priKey, cert, session);
			System.out.println(new StringBuffer("文件联合签名(非分离式)成功,签名文件路径为:").append(srcFilePath).append(".resigWithSrc").toString());
			
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.11 文件联合签名(签名结果为文件)(分离式)
	public void p7ReSignFileDetachedTest(){
		String section = "5.3.11";
		printTestMsg(section,0);
		try {
			// 输入原文文件路径
			System.out.println("输入原文文件路径:");
			String srcFilePath = getInput();
			System.out.println("输入第一个签名证书路径(.pfx):");
			String certPath = getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			String pwd = getInput();
			JKey priKey = KeyUtil.getPriKey(certPath, pwd);
			X509Cert cert = CertUtil.getCert(certPath, pwd);
			
			int blockSize = 1048576;
			String sigAlg = "SHA1withRSAEncryption";
			
			SignatureUtil signUtil=new SignatureUtil();
			// false leaves the original out, writing src+".sigNoSrc". For this reason the re-sign
			// call below also needs the source file path as its first argument.
			signUtil.p7SignFile(false, srcFilePath, srcFilePath + ".sigNoSrc", blockSize, sigAlg, priKey, cert, session);
			
			System.out.println("输入第二个签名证书路径(.pfx):");
			certPath = getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			pwd = getInput();
			priKey = KeyUtil.getPriKey(certPath, pwd);
			cert = CertUtil.getCert(certPath, pwd);
			
			// The arguments are the source file, the existing detached signature file and the
			// output path, in that order. For a source "a.txt" this gives "a.txt.sigNoSrc" in and
			// "a.txt.resigNoSrc" out.
			signUtil.p7ReSignFileDetached(srcFilePath, srcFilePath + ".sigNoSrc", srcFilePath + ".resigNoSrc", blockSize, sigAlg, priKey, cert, session);
			System.out.println(new StringBuffer("多人文件签名(分离式)成功,签名文件路径为:").append(srcFilePath).append(".resigNoSrc").toString());
			
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.12 文件联合签名(签名结果是Base64编码数据)
	public void p7ReSignFileDetachedOutMsgTest(){
		String section = "5.3.12";
		printTestMsg(section,0);
		try {
			// 输入原文文件路径
			System.out.println("输入原文文件路径:");
			String srcFilePath = getInput();
			System.out.println("输入第一个签名证书路径(.pfx):");
			String certPath = getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			String pwd = getInput();
			JKey priKey = KeyUtil.getPriKey(certPath, pwd);
			X509Cert cert = CertUtil.getCert(certPath, pwd);
			
			int blockSize = 1048576;
			String sigAlg = "SHA1withRSAEncryption";
			
			SignatureUtil signUtil = new SignatureUtil();
			// The first detached signature stays in memory as origiSignData and goes straight into
			// the re-sign call with the source path. No intermediate file is written.
			byte[] origiSignData = signUtil.p7SignFileDetachedOutMsg(srcFilePath, blockSize, sigAlg, priKey, cert, session);
			
			System.out.println("输入第二个签名证书路径(.pfx):");
			certPath = getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			pwd = getInput();
			priKey = KeyUtil.getPriKey(certPath, pwd);
			cert = CertUtil.getCert(certPath, pwd);
			
			byte[] signedData = signUtil.p7ReSignFileDetachedOutMsg(srcFilePath, origiSignData, blockSize, sigAlg, priKey, cert, session);
			
			System.out.println(new StringBuffer("文件联合签名(不带原文)成功,签名结果为:").append(new String(signedData)).toString());
			
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.13 验证文件签名(待验签文件不含原文)
	public void p7VerifySignFileDetachedTest(){
		String section = "5.3.13";
		printTestMsg(section,0);
		try {
			// 输入原文文件路径
			System.out.println("输入原文文件路径:");
			String srcFilePath = getInput();
			// 输入签名文件路径
			System.out.println("输入签名文件路径:");
			String signedFilePath = getInput();
			SignatureUtil signUtil=new SignatureUtil();
			int blockSize = 1048576;
			
			// Both inputs are paths: the original file and a signature file without the original,
			// such as the ".sigNoSrc" output of 5.3.8 or 5.3.11.
			boolean verify = signUtil.p7VerifySignFileDetached(srcFilePath, signedFilePath, blockSize, session);
			if(verify) {
				System.out.println("验证签名成功");
			}else {
				System.out.println("验证签名失败");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.14 验证文件签名 (待验签数据不含原文)
	public void p7VerifySignFileDetachedOutMsgTest(){
		String section = "5.3.14";
		printTestMsg(section,0);
		try {
			// 输入原文文件路径
			System.out.println("输入原文文件路径:");
			String srcFilePath = getInput();
			// 输入待验签数据
			System.out.println("输入签名数据:(不带原文的Base64签名数据)");
			String signData = getInput();
			
			SignatureUtil signUtil=new SignatureUtil();
			int blockSize = 1048576;
			
			// The original comes in as a file path, and the typed Base64 signature text goes in as
			// bytes, such as the output of 5.3.9 or 5.3.12.
			boolean verify = signUtil.p7VerifySignFileDetachedOutMsg(srcFilePath, signData.getBytes(), blockSize, session);
			
			if(verify) {
				System.out.println("验证签名成功");
			}else {
				System.out.println("验证签名失败");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.15 验证文件签名(待验文件含原文)
	public void p7VerifySignFileTest(){
		String section = "5.3.15";
		printTestMsg(section,0);
		try {
			// 原文文件输出路径
			System.out.println("原文文件输出路径:");
			// Here the first path is where the original goes after verification, according to the
			// prompt text, not a file to be read. The second path is a signature file that
			// contains the original, such as a ".sigWithSrc" output.
			String srcFilePath = getInput();
			// 输入签名文件路径
			System.out.println("输入签名文件路径:");
			String signedFilePath = getInput();
			SignatureUtil signUtil=new SignatureUtil();
			int blockSize = 1048576;
			
			boolean verify = signUtil.p7VerifySignFile(srcFilePath, signedFilePath, blockSize, session);
			
			if(verify) {
				System.out.println("验证签名成功");
			}else {
				System.out.println("验证签名失败");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.16 HASH值签名
	public void p7SignByHashTest(){
		String section = "5.3.16";
		printTestMsg(section,0);
		try {
		  //原文:(消息或文件 HASH值的BASE64编码)
			System.out.println("输入原文:(消息或文件 HASH值的BASE64编码)");
			// The input is the hash value's Base64 text, not the data. For example, paste the
			// 5.1.1 output here.
			String src = getInput();
			
			//输入签名证书路径
			System.out.println("输入签名证书路径(.pfx):");
			String certPath = getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			String pwd = getInput();
			JKey priKey=KeyUtil.getPriKey(certPath, pwd);
			X509Cert cert=CertUtil.getCert(certPath, pwd);
			X509Cert[] certs = new X509Cert[1];
			certs[0] = cert;
			
			String signAlg = getSignAlg();
			
			SignatureUtil signUtil=new SignatureUtil();
			
			// The hash text's bytes, the algorithm, the key, the certificate array and the session
			// go in. The result is printed for use in 5.3.17 or 5.3.18.
			byte[] b64SignData = signUtil.p7SignByHash(src.getBytes(), signAlg, priKey, certs, session);
			System.out.println(new StringBuffer("签名成功,签名结果为:").append(new String(b64SignData)).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.17 HASH值联合签名
	public void p7ReSignByHashTest(){
		String section = "5.3.17";
		printTestMsg(section,0);
		try {
		  //原文:(消息或文件 HASH值的BASE64编码(可以通过5.1.1产生))
			System.out.println("输入原文:(消息或文件 HASH值的BASE64编码(可以通过5.1.1产生))");
			String srcHash = getInput();
			//联合签名数据:(消息或文件 HASH值的签名(可以通过5.3.16产生))
			System.out.println("输入签名数据:(消息或文件 HASH值的签名(可以通过5.3.16产生))");
			String signedDataHash = getInput();
			
			//输入签名证书路径
			System.out.println("输入签名证书路径(.pfx):");
			String certPath = getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			String pwd = getInput();
			JKey priKey = KeyUtil.getPriKey(certPath, pwd);
			X509Cert cert = CertUtil.getCert(certPath, pwd);
			X509Cert[] certs = new X509Cert[1];
			certs[0] = cert;
			
			String signAlg = getSignAlg();
			
			SignatureUtil signUtil=new SignatureUtil();
			
			// Both the hash text and the earlier hash signature, such as 5.3.16 output, are
			// passed, followed by this signer's key and certificate array.
			byte[] b64SignData = signUtil.p7ReSignByHash(srcHash.getBytes(), signedDataHash.getBytes(), signAlg, priKey, certs, session);
			
			System.out.println(new StringBuffer("签名成功,签名结果为:").append(new String(b64SignData)).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.18 HASH值验证签名
	public void p7VerifySignByHashTest(){
		String section = "5.3.18";
		printTestMsg(section,0);
		try {
			//原文:(消息或文件 HASH值的BASE64编码(可以通过5.1.1产生))
			System.out.println("输入原文:(消息或文件 HASH值的BASE64编码(可以通过5.1.1产生))");
			String srcHash = getInput();
			//联合签名数据:(消息或文件 HASH值的签名(可以通过5.3.16产生))
			System.out.println("输入签名数据:(消息或文件 HASH值的签名(可以通过5.3.16产生))");
			String signedDataHash = getInput();
			SignatureUtil signUtil=new SignatureUtil();
			// No certificate is entered. Only the hash text, the signature and the session are
			// passed, and the boolean decides which message is printed.
			boolean verify = signUtil.p7VerifySignByHash(srcHash.getBytes(), signedDataHash.getBytes(), session);
			if(verify) {
				System.out.println("验证签名成功");
			}else {
				System.out.println("验证签名失败");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.19 P7消息签名(带MAC地址)
	public void p7SignMessageWithMACTest(){
		String section = "5.3.19";
		printTestMsg(section,0);
		try {
			// 输入原文
			System.out.println("输入原文:");
			String src=getInput();
			// 输入签名证书路径
			System.out.println("输入签名证书路径(.pfx):");
			String certPath=getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			String pwd=getInput();
			JKey priKey=KeyUtil.getPriKey(certPath, pwd);
			X509Cert cert = CertUtil.getCert(certPath, pwd);
			X509Cert[] certs = new X509Cert[1];
			certs[0] = cert;
			// 签名结果是否带原文 1 是  2 否
			boolean resultWithSrc = isResultWithSrc();
			
			String signAlg = getSignAlg();
			
			SignatureUtil signUtil = new SignatureUtil();
			
			// This is the same argument list as 5.3.1, but through the WithMAC call. The
			// with-original flag comes from isResultWithSrc.
			byte[] b64SignData = signUtil.p7SignMessageWithMAC(resultWithSrc, src.getBytes(), signAlg, priKey, certs, session);
			
			System.out.println(new StringBuffer("签名成功,签名结果为:").append(new String(b64SignData)).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.20 文件签名(带MAC地址)
	public void p7SignFileWithMACTest(){
		String section = "5.3.20";
		printTestMsg(section,0);
		try {
			// 输入原文文件路径
			System.out.println("输入原文文件路径:");
			String srcFilePath = getInput();
			// 输入签名证书路径
			System.out.println("输入签名证书路径(.pfx):");
			String certPath = getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			String pwd = getInput();
			JKey priKey = KeyUtil.getPriKey(certPath, pwd);
			X509Cert cert = CertUtil.getCert(certPath, pwd);
			
			//是否带原文
			boolean resultWithSrc = isResultWithSrc();
			
			// The suffix is chosen exactly as in 5.3.8, so the two tests name their output files
			// the same way.
			String suffix = "";
			if(resultWithSrc) {
				suffix = ".sigWithSrc";
			}else {
				suffix = ".sigNoSrc";
			}
			SignatureUtil signUtil = new SignatureUtil();
			
			int blocksize = 1048576;
			String signAlg = "SHA1withRSAEncryption";
			signUtil.p7SignFileWithMAC(resultWithSrc, srcFilePath, srcFilePath + suffix, blocksize, signAlg, priKey, cert, session);
			System.out.println(new StringBuffer("文件签名成功,签名文件路径为:").append(srcFilePath).append(suffix).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.21 文件签名（带MAC地址，签名结果为字符串）
	public void p7SignFileDetachedOutMsgWithMACTest(){
		String section = "5.3.21";
		printTestMsg(section,0);
		try {
			// 输入原文文件路径
			System.out.println("输入原文文件路径:");
			String srcFilePath = getInput();
			// 输入签名证书路径
			System.out.println("输入签名证书路径(.pfx):");
			String certPath = getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			String pwd = getInput();
			JKey priKey = KeyUtil.getPriKey(certPath, pwd);
			X509Cert cert = CertUtil.getCert(certPath, pwd);
			
			// Unlike 5.3.9, the algorithm here is chosen through getSignAlg. The block size
			// remains 1048576.
			String signAlg = getSignAlg();
			SignatureUtil signUtil = new SignatureUtil();
			int blocksize = 1048576;
			
			byte[] signData = signUtil.p7SignFileDetachedOutMsgWithMAC(srcFilePath, blocksize, signAlg, priKey, cert, session);
			System.out.println(new StringBuffer("文件签名(不带原文)成功,签名结果为:").append(new String(signData)).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.3.22 获得签名信息中的MAC地址
	public void getSignedMACTest(){
		String section = "5.3.22";
		printTestMsg(section,0);
		try {
			// 输入原文
			System.out.println("输入原文:");
			String src=getInput();
			// 输入签名证书路径
			System.out.println("输入签名证书路径(.pfx):");
			String certPath=getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			String pwd=getInput();
			JKey priKey=KeyUtil.getPriKey(certPath, pwd);
			X509Cert cert = CertUtil.getCert(certPath, pwd);
			X509Cert[] certs = new X509Cert[1];
			certs[0] = cert;
			
			String signAlg = getSignAlg();
			
			SignatureUtil signUtil = new SignatureUtil();
			// The message is signed with the original attached (true), and the returned bytes are
			// then verified on the same signUtil object. That verification is what lets
			// getSignedMAC below read from that object.
			byte[] b64SignData = signUtil.p7SignMessageWithMAC(true, src.getBytes(), signAlg, priKey, certs, session);
			System.out.println(new StringBuffer("签名成功,签名结果为:").append(new String(b64SignData)).toString());
			boolean verify = signUtil.p7VerifySignMessage(b64SignData, session);
			if(verify) {
				System.out.println("验证签名成功");
			}else {
				System.out.println("验证签名失败");
			}
			// The MAC line is printed after the verify message whether or not verification
			// returned true.
			System.out.println(new StringBuffer("签名信息中的MAC地址为:").append(signUtil.getSignedMAC()).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//5.4 时间戳验证
	public void verifyTimeStampTest(){
		String section = "5.4";
		printTestMsg(section,0);
		try {
			//输入时间戳
			System.out.println("输入时间戳文件(Base64编码)路径:");
			String stFile = getInput();
			// The file's bytes are read in a single read call into an array sized by available().
			// They are passed unchanged to both timestamp calls below.
			FileInputStream srcFIS = new FileInputStream(stFile);
			int fileLen = srcFIS.available();
			byte[] data = new byte[fileLen];
			srcFIS.read(data);
			srcFIS.close();
			
			SignatureUtil signUtil = new SignatureUtil();
			boolean verify = signUtil.verifyTimeStamp(data, session);
			
			if(verify) {
				System.out.println("时间戳验证通过");
				// Only the first returned certificate is shown, so this line expects the array to
				// hold at least one entry.
				X509Cert[] certs = signUtil.getSigerCert();
				System.out.println(new StringBuffer("时间戳服务器证书为:").append(certs[0].getSubject()).toString());
				// The time is taken by passing the raw timestamp data again, not from the verify
				// call's result.
				String strTime = signUtil.getTimeFromTimeStamp(data);
				System.out.println(new StringBuffer("时间戳的时间为:").append(strTime).toString());
			}else {
				System.out.println("时间戳验证失败");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//6.1~3 消息加密(数字信封)
	public void envelopeMessageTest(){
		String section = "6.1-3";
		printTestMsg(section,0);
		try {
			// 输入原文
			System.out.println("输入原文:");
			String content = getInput();
			// 输入加密证书路径
			System.out.println("输入加密证书路径(.cer,多张证书用';'分隔):");
			String certPath =getInput();
			// split(";") turns "a.cer;b.cer" into two paths, and each one is loaded and added as a
			// recipient. Trailing empty pieces are dropped by split, but "a.cer;;b.cer" gives an
			// empty path that fails to open.
			String[] certPaths = certPath.split(";");
			
			//生成数字信封对象
			EnvelopUtil envUtil=new EnvelopUtil();
			for(int i=0; i<certPaths.length; i++) {
				X509Cert cert=new X509Cert(new FileInputStream(certPaths[i]));
				envUtil.addRecipient(cert);
			}
			// 选择加密算法
			System.out.println("选择加密算法:");
			System.out.println("****************");
			System.out.println("1 RC4");
			System.out.println("2 DES/ECB/PKCS7Padding");
			System.out.println("3 DES/CBC/PKCS7Padding");
			System.out.println("4 DESede/ECB/PKCS7Padding");
			System.out.println("5 DESede/CBC/PKCS7Padding");
			System.out.println("****************");
			System.out.println("请输入选项:");
			String encryptTypeFlag = "";
			String encryptType = "";
			// Maps the typed option to a cipher string; for example "3" gives
			// "DES/CBC/PKCS7Padding". The same five-entry table appears in 6.5 and 6.7.
			while(true) {
				encryptTypeFlag = getInput();
				if("1".equals(encryptTypeFlag)) {
					encryptType = "RC4";
					break;
				}else if("2".equals(encryptTypeFlag)) {
					encryptType = "DES/ECB/PKCS7Padding";
					break;
				}else if("3".equals(encryptTypeFlag)) {
					encryptType = "DES/CBC/PKCS7Padding";
					break;
				}else if("4".equals(encryptTypeFlag)) {
					encryptType = "DESede/ECB/PKCS7Padding";
					break;
				}else if("5".equals(encryptTypeFlag)) {
					encryptType = "DESede/CBC/PKCS7Padding";
					break;
				}else {
					System.out.println("输入错误。请重新输入:");
				}
			}
			// The flag is set after all recipients have been added and just before the enveloping
			// call. 6.5 uses the same order.
			envUtil.setCMSFlag();
			byte[] b64MsgEnvelop = envUtil.envelopeMessage(content.getBytes(), encryptType, session);
			System.out.println(new StringBuffer("产生消息数字信封成功,加密后消息为:").append(new String(b64MsgEnvelop)).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//6.4 消息解密(数字信封)
	public void openEnvelopedMessageTest(){
		String section = "6.4";
		printTestMsg(section,0);
		try {
			//待解密消息:(可以通过6.3产生)
			System.out.println("输入待解密消息:(可以通过6.3产生)");
			String b64MsgEnvelop = getInput();
			// 输入解密证书路径
			System.out.println("输入解密证书路径(.pfx):");
			String certPath =getInput();
			// 输入解密证书口令
			System.out.println("输入解密证书口令:");
			String pwd = getInput();
			// Decryption loads both the private key and its certificate from the same PFX, and
			// both are passed to the open call.
			JKey priKey = KeyUtil.getPriKey(certPath, pwd);
			X509Cert cert=CertUtil.getCert(certPath, pwd);
			
			EnvelopUtil envUtil=new EnvelopUtil();
			// The typed envelope text is passed as bytes. The decrypted bytes are shown as text
			// using the platform default charset.
			byte[] src = envUtil.openEnvelopedMessage(b64MsgEnvelop.getBytes(), priKey, cert, session);
			System.out.println(new StringBuffer("解密消息数字信封成功,原文为:").append(new String(src)).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//6.5 文件加密(数字信封)
	public void envelopeFileTest(){
		String section = "6.5";
		printTestMsg(section,0);
		try {
			// 输入原文文件路径
			System.out.println("输入原文文件路径:");
			String srcFilePath = getInput();
			// 输入加密证书路径
			System.out.println("输入加密证书路径(.cer,多张证书用';'分隔):");
			String certPath =getInput();
			String[] certPaths = certPath.split(";");
			//生成数字信封对象
			EnvelopUtil envUtil=new EnvelopUtil();
			for(int i=0; i<certPaths.length; i++) {
				X509Cert cert=new X509Cert(new FileInputStream(certPaths[i]));
				envUtil.addRecipient(cert);
			}
			// 选择加密算法
			System.out.println("选择加密算法:");
			System.out.println("****************");
			System.out.println("1 RC4");
			System.out.println("2 DES/ECB/PKCS7Padding");
			System.out.println("3 DES/CBC/PKCS7Padding");
			System.out.println("4 DESede/ECB/PKCS7Padding");
			System.out.println("5 DESede/CBC/PKCS7Padding");
			System.out.println("****************");
			System.out.println("请输入选项:");
			String encryptTypeFlag = "";
			String encryptType = "";
			while(true) {
				encryptTypeFlag = getInput();
				if("1".equals(encryptTypeFlag)) {
					encryptType = "RC4";
					break;
				}else if("2".equals(encryptTypeFlag)) {
					encryptType = "DES/ECB/PKCS7Padding";
					break;
				}else if("3".equals(encryptTypeFlag)) {
					encryptType = "DES/CBC/PKCS7Padding";
					break;
				}else if("4".equals(encryptTypeFlag)) {
					encryptType = "DESede/ECB/PKCS7Padding";
					break;
				}else if("5".equals(encryptTypeFlag)) {
					encryptType = "DESede/CBC/PKCS7Padding";
					break;
				}else {
					System.out.println("输入错误。请重新输入:");
				}
			}
			envUtil.setCMSFlag();
			// The output path is the source path plus ".enc". 1048576 is passed as the block size,
			// as in the file signing tests.
			envUtil.envelopeFile(srcFilePath, srcFilePath+".enc", 1048576, encryptType, session);
			System.out.println(new StringBuffer("产生加密文件成功,路径为:").append(srcFilePath).append(".enc").toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//6.6 文件解密(数字信封)
	public void openEnvelopedFileTest(){
		String section = "6.6";
		printTestMsg(section,0);
		try {
			// 输入加密文件路径
			System.out.println("输入加密文件路径:(可以通过6.5产生)");
			String envFilePath = getInput();
			// 输入解密证书路径
			System.out.println("输入解密证书路径(.pfx):");
			String certPath = getInput();
			// 输入解密证书口令
			System.out.println("输入解密证书口令:");
			String pwd = getInput();
			JKey priKey = KeyUtil.getPriKey(certPath, pwd);
			X509Cert cert=CertUtil.getCert(certPath, pwd);
			EnvelopUtil envUtil=new EnvelopUtil();
			// 去掉加密文件的扩展名作为解密文件路径前缀
			int index = envFilePath.lastIndexOf(".");
			// lastIndexOf(".") removes only the last extension: "a.txt.enc" gives "a.txt", and the
			// output becomes "a.txt.dec". A path with no dot gives -1, and substring then throws
			// StringIndexOutOfBoundsException, which the catch reports as a failure.
			String srcPath = envFilePath.substring(0,index);
			envUtil.openEnvelopedFile(srcPath+".dec", envFilePath, 1048576, priKey, cert, session);
			System.out.println(new StringBuffer("解密文件成功,路径为:").append(srcPath).append(".dec").toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//6.7 消息签名并加密(兼容微软CryptoAPI形式)
	public void envelopeMSTest() {
		String section = "6.7";
		printTestMsg(section,0);
		try {
			// 输入原文
			System.out.println("输入原文:");
			String content = getInput();
			
			// 输入签名证书路径
			System.out.println("输入签名者证书路径(.pfx):");
			String signerCertPath = getInput();
			// 输入证书口令
			System.out.println("输入签名者证书口令:");
			String pwd = getInput();
			JKey priKey = KeyUtil.getPriKey(signerCertPath, pwd);
			X509Cert signerCert = CertUtil.getCert(signerCertPath, pwd);
			
			System.out.println("输入接收者证书路径:(.cer)");
			String recipientCertPath = getInput();
			// The recipient certificate comes from a .cer file, while the signer's key and
			// certificate come from a PFX. A single recipient is supported here.
			X509Cert recipientCert = new X509Cert(new FileInputStream(recipientCertPath));
			
			EnvelopUtil envUtil = new EnvelopUtil();
			// 选择加密算法
			System.out.println("选择加密算法:");
			System.out.println("****************");
			System.out.println("1 RC4");
			System.out.println("2 DES/ECB/PKCS7Padding");
			System.out.println("3 DES/CBC/PKCS7Padding");
			System.out.println("4 DESede/ECB/PKCS7Padding");
			System.out.println("5 DESede/CBC/PKCS7Padding");
			System.out.println("****************");
			System.out.println("请输入选项:");
			String encryptTypeFlag = "";
			String encryptType = "";
			while(true) {
				encryptTypeFlag = getInput();
				if("1".equals(encryptTypeFlag)) {
					encryptType = "RC4";
					break;
				}else if("2".equals(encryptTypeFlag)) {
					encryptType = "DES/ECB/PKCS7Padding";
					break;
				}else if("3".equals(encryptTypeFlag)) {
					encryptType = "DES/CBC/PKCS7Padding";
					break;
				}else if("4".equals(encryptTypeFlag)) {
					encryptType = "DESede/ECB/PKCS7Padding";
					break;
				}else if("5".equals(encryptTypeFlag)) {
					encryptType = "DESede/CBC/PKCS7Padding";
					break;
				}else {
					System.out.println("输入错误。请重新输入:");
				}
			}
			// 选择杂凑算法
			System.out.println("选择杂凑算法:");
			System.out.println("****************");
			System.out.println("1 DIGEST_SHA1");
			System.out.println("2 DIGEST_MD5");
			System.out.println("****************");
			System.out.println("请输入选项:");
			String digestAlgFlag = "";
			String digestAlg = "";
			// Option "1" selects the dotted identifier string under the DIGEST_SHA1 label and "2"
			// the one under DIGEST_MD5. That string is passed as digestAlg.
			while(true) {
				digestAlgFlag = getInput();
				if("1".equals(digestAlgFlag)) {
					digestAlg = "1.3.14.3.2.26";
					break;
				}else if("2".equals(digestAlgFlag)) {
					digestAlg = "1.2.840.113549.2.5";
					break;
				}else {
					System.out.println("输入错误。请重新输入:");
				}
			}
			
			// The arguments are the content, the cipher, the digest identifier, the signer's
			// private key, the recipient certificate, the signer certificate and the session, in
			// that order.
			byte[] b64MsgEnvelop = envUtil.envelopeMS(content.getBytes(), encryptType, digestAlg, priKey, recipientCert, signerCert, session);
			System.out.println(new StringBuffer("产生消息数字信封成功,加密后消息为:").append(new String(b64MsgEnvelop)).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//6.8 消息解密并验签（兼容微软CryptoAPI形式）
	public void openEnvelopedMSTest() {
		String section = "6.8";
		printTestMsg(section,0);
		try {
			//待解密消息:(可以通过6.7产生)
			System.out.println("输入待解密消息:(可以通过6.7产生)");
			String b64MsgEnvelop = getInput();
			// 输入解密证书路径
			System.out.println("输入解密证书路径(.pfx):");
			String certPath = getInput();
			// 输入解密证书口令
			System.out.println("输入解密证书口令:");
			String pwd = getInput();
			JKey priKey = KeyUtil.getPriKey(certPath, pwd);
			
			EnvelopUtil envUtil = new EnvelopUtil();
			// Only the private key is passed here, while 6.4 also passed the matching certificate.
			byte[] src = envUtil.openEnvelopedMS(b64MsgEnvelop.getBytes(), priKey ,session);
			System.out.println(new StringBuffer("解密消息数字信封成功,原文为:").append(new String(src)).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//6.9 获取签名证书（与6.8配合使用）
	public void getEnvelopedMSSignerCertTest() {
		String section = "6.9";
		printTestMsg(section,0);
		try {
			//待解密消息:(可以通过6.7产生)
			System.out.println("输入待解密消息:(可以通过6.7产生)");
			String b64MsgEnvelop = getInput();
			// 输入解密证书路径
			System.out.println("输入解密证书路径(.pfx):");
			String certPath = getInput();
			// 输入解密证书口令
			System.out.println("输入解密证书口令:");
			String pwd = getInput();
			JKey priKey = KeyUtil.getPriKey(certPath, pwd);
			
			EnvelopUtil envUtil = new EnvelopUtil();
			byte[] src = envUtil.openEnvelopedMS(b64MsgEnvelop.getBytes(), priKey ,session);
			System.out.println(new StringBuffer("解密消息数字信封成功,原文为:").append(new String(src)).toString());
			// The signer certificate is read from envUtil after openEnvelopedMS has run on that
			// same object. The PFX in this test supplies only the decryption key.
			System.out.println(new StringBuffer("签名证书主题为:").append(envUtil.getSignerCert().getSubject()).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//7.1-2 消息加密解密(用对称密钥)
	public void encryptAndDecryptByKeyTest(){
		String section = "7.1-2";
		printTestMsg(section,0);
		try {
			// 输入原文
			System.out.println("输入原文:");
			String content = getInput();
			// 选择对称密钥算法
			String keyType = getKeyType();
			// A fresh key is generated on every run and is not saved anywhere in this test. The
			// encrypted output can therefore be decrypted only inside this same round trip.
			JKey key = KeyUtil.generateKey(keyType, session);
			// 选择加密方式
			String encMode = getEncMode(keyType);
			
			// The data is encrypted and then immediately decrypted with the same mode and key.
			// Arrays.equals on the original bytes then decides whether decryption is reported as
			// successful.
			byte[] encData = EncryptUtil.encryptByKey(encMode, key, content.getBytes(), session);
			System.out.println(new StringBuffer("加密结果数据：").append(new String(encData)).toString());
			byte[] decData = EncryptUtil.decryptByKey(encMode, key, encData, session);
			if(Arrays.equals(content.getBytes(), decData)) {
				System.out.println(new StringBuffer("解密成功，原文为：").append(new String(decData)).toString());
			}else {
				System.out.println("解密失败");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//7.3-4 文件加密解密(用对称密钥)
	public void encryptAndDecryptFileByKeyTest(){
		String section = "7.3-4";
		printTestMsg(section,0);
		try {
			// 输入原文文件路径
			System.out.println("输入原文文件路径:");
			String srcFile = getInput();
			// 选择对称密钥算法
			String keyType = getKeyType();
			JKey key = KeyUtil.generateKey(keyType, session);
			// 选择加密方式
			String encMode = getEncMode(keyType);
			
			String encFile = srcFile+".enc";
			// 1024*1024 is passed as the block size. For a source "a.txt" the files "a.txt.enc"
			// and "a.txt.dec" are written, and nothing compares them automatically.
			EncryptUtil.encryptFileByKey(encMode, key, srcFile, encFile, 1024*1024, session);
			System.out.println(new StringBuffer("加密完成，加密文件路径：").append(encFile).toString());
			
			String decFile = srcFile+".dec";
			EncryptUtil.decryptFileByKey(encMode, key, encFile, decFile, 1024*1024, session);
			System.out.println(new StringBuffer("解密完成，请比较解密文件和原文。解密后路径为：").append(decFile).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//7.5-6 消息加密解密(用口令)
	public void encryptAndDecryptByPWDTest(){
		String section = "7.5-6";
		printTestMsg(section,0);
		try {
			// 输入原文
			System.out.println("输入原文:");
			String content = getInput();
			//输入加密口令
			System.out.println("输入加密口令:");
			String pwd = getInput();
			// 选择加密算法
			String pbeMode = getPBEMode();
			
			// This is the same round trip as 7.1-2, but the password and a PBE mode from
			// getPBEMode take the place of a generated key.
			byte[] encData = EncryptUtil.encryptByPWD(pbeMode, pwd, content.getBytes(), session);
			System.out.println(new StringBuffer("加密结果数据：").append(new String(encData)).toString());
			byte[] decData = EncryptUtil.decryptByPWD(pbeMode, pwd, encData, session);
			if(Arrays.equals(content.getBytes(), decData)) {
				System.out.println(new StringBuffer("解密成功，原文为：").append(new String(decData)).toString());
			}else {
				System.out.println("解密失败");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//7.7-8 文件加密解密(用口令)
	public void encryptAndDecryptFileByPWDTest(){
		String section = "7.7-8";
		printTestMsg(section,0);
		try {
			// 输入原文文件路径
			System.out.println("输入原文文件路径:");
			String srcFile = getInput();
			//输入加密口令
			System.out.println("输入加密口令:");
			String pwd = getInput();
			// 选择加密算法
			String pbeMode = getPBEMode();
			
			String encFile = srcFile+".enc";
			// The password-based file round trip writes srcFile+".enc" and then srcFile+".dec",
			// using the same mode and password for both steps.
			EncryptUtil.encryptFileByPWD(pbeMode, pwd, srcFile, encFile, 1024*1024, session);
			System.out.println(new StringBuffer("加密完成，加密文件路径：").append(encFile).toString());
			
			String decFile = srcFile+".dec";
			EncryptUtil.decryptFileByPWD(pbeMode, pwd, encFile, decFile, 1024*1024, session);
			System.out.println(new StringBuffer("解密完成，请比较解密文件和原文。解密后路径为：").append(decFile).toString());
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//8.1-2 base64编码解码
	public void encodeAndDecodeTest(){
		String section = "8.1-2";
		printTestMsg(section,0);
		try {
			// 输入原文
			System.out.println("输入原文:");
			String content = getInput();
			
			// The Base64 round trip runs locally, with no session. The decoded bytes are compared
			// with the original using Arrays.equals.
			byte[] encData = Base64.encode(content.getBytes());
			System.out.println(new StringBuffer("Base64 编码成功，编码数据为：").append(new String(encData)).toString());
			
			byte[] decData = Base64.decode(encData);
			if(Arrays.equals(content.getBytes(), decData)) {
				System.out.println(new StringBuffer("Base64 解码成功，原文为：").append(new String(decData)).toString());
			}else {
				System.out.println("解码失败");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	//9.1 XML数据签名
	public void xmlDataSignatureTest(){
		String section = "8.1-2";
		printTestMsg(section,0);
		try {
			// 输入原文(xml)
			System.out.println("输入原文:(xml)");
			String content = getInput();
			
			//输入签名证书路径
			System.out.println("输入签名证书路径(.pfx):");
			String certPath = getInput();
			// 输入证书口令
			System.out.println("输入签名证书口令:");
			String pwd = getInput();
			KeyUtil.getPriKey(certPath, pwd);
			X509Cert cert = CertUtil.getCert(certPath, pwd);
			X509Cert[] certs = new X509Cert[1];
			certs[0] = cert;
			
			// From here the steps encode the typed text with Base64, decode it and compare the
			// result, the same steps as in 8.1-2.
			byte[] encData = Base64.encode(content.getBytes());
			System.out.println(new StringBuffer("Base64 编码成功，编码数据为：").append(new String(encData)).toString());
			
			byte[] decData = Base64.decode(encData);
			if(Arrays.equals(content.getBytes(), decData)) {
				System.out.println(new StringBuffer("Base64 解码成功，原文为：").append(new String(decData)).toString());
			}else {
				System.out.println("解码失败");
			}
			printTestMsg(section,1);
		}catch(PKIException ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}catch(Exception ex) {
			printTestMsg(section,2);
			System.out.println(ex.toString());
		}
	}
	
	//9.2 XML文件签名
	public void xmlFileSignatureTest(){
		
	}
	//9.3 验证XML签名数据
	public void verifyXMLDataSignatureTest(){
		
	}
	//9.4 验证XML签名文件
	public void verifyXMLFileSignatureTest(){
		
	}
	
	//9. 显示版本号
	public String getVersion(){
		// Returns the string from APIVersion.getVersion, which main prints for the "version" menu
		// entry.
		return APIVersion.getVersion();
	}
	
	/**
	 * Returns "PBEWithMD5AndDES" for option 1 and "PBEWithSHA1AndDES" for option 2. It rereads
	 * input until one of these is given, or until r makes getInput throw.
	 */
	private String getPBEMode() throws Exception {
		// 选择加密算法
		System.out.println("选择对称密钥算法:");
		System.out.println("****************");
		System.out.println("1 PBE_MD5_DES");
		System.out.println("2 PBE_SHA1_DES");
		System.out.println("****************");
		System.out.println("请输入选项:");
		String encModeFlag = "";
		String encMode = "";
		while(true) {
			encModeFlag = getInput();
			if("1".equals(encModeFlag)) {
				encMode = "PBEWithMD5AndDES";
				break;
			}else if("2".equals(encModeFlag)) {
				encMode = "PBEWithSHA1AndDES";
				break;
			}else {
				System.out.println("输入错误。请重新输入:");
			}
		}
		return encMode;
	}

	/**
	 * The menu lines shown depend on keyType, while the accepted inputs are the same five numbers
	 * in every case. For example, "4" returns "DESede/CBC/PKCS7Padding" and "5" returns "RC4".
	 */
	private String getEncMode(String keyType) throws Exception {
		// 选择对称密钥算法
		System.out.println("选择对称密钥算法:");
		System.out.println("****************");
		// DES shows options 1 and 2, DESede shows 3 and 4, and RC4 shows 5. Any other keyType
		// value shows all five options.
		if("DES".equals(keyType)) {
			System.out.println("1 DES_ECB");
			System.out.println("2 DES_CBC");
		}else if("DESede".equals(keyType)) {
			System.out.println("3 DES3_ECB");
			System.out.println("4 DES3_CBC");
		}else if("RC4".equals(keyType)) {
			System.out.println("5 RC4");
		}else {
			System.out.println("1 DES_ECB");
			System.out.println("2 DES_CBC");
			System.out.println("3 DES3_ECB");
			System.out.println("4 DES3_CBC");
			System.out.println("5 RC4");
		}
		System.out.println("****************");
		System.out.println("请输入选项:");
		String encModeFlag = "";
		String encMode = "";
		while(true) {
			encModeFlag = getInput();
			if("1".equals(encModeFlag)) {
				encMode = "DES/ECB/PKCS7Padding";
				break;
			}else if("2".equals(encModeFlag)) {
				encMode = "DES/CBC/PKCS7Padding";
				break;
			}else if("3".equals(encModeFlag)) {
				encMode = "DESede/ECB/PKCS7Padding";
				break;
			}else if("4".equals(encModeFlag)) {
				encMode = "DESede/CBC/PKCS7Padding";
				break;
			}else if("5".equals(encModeFlag)) {
				encMode = "RC4";
				break;
			}else {
				System.out.println("输入错误。请重新输入:");
			}
		}
		return encMode;
	}

	/**
	 * Returns "DES", "DESede" or "RC4" for options 1 to 3. The result feeds both generateKey and
	 * getEncMode.
	 */
	private String getKeyType() throws Exception {
		// 选择对称密钥算法
		System.out.println("选择对称密钥算法:");
		System.out.println("****************");
		System.out.println("1 DES");
		System.out.println("2 DESede");
		System.out.println("3 RC4");
		System.out.println("****************");
		System.out.println("请输入选项:");
		String keyTypeFlag = "";
		String keyType = "";
		while(true) {
			keyTypeFlag = getInput();
			if("1".equals(keyTypeFlag)) {
				keyType = "DES";
				break;
			}else if("2".equals(keyTypeFlag)) {
				keyType = "DESede";
				break;
			}else if("3".equals(keyTypeFlag)) {
				keyType = "RC4";
				break;
			}else {
				System.out.println("输入错误。请重新输入:");
			}
		}
		return keyType;
	}

	/**
	 * Returns "MD5" for option 1 and "SHA1" for option 2, looping until one is chosen.
	 */
	private String getHashAlg() throws Exception {
		System.out.println("选择hash算法:");
		System.out.println("****************");
		System.out.println("1 MD5");
		System.out.println("2 SHA1");
		System.out.println("****************");
		System.out.println("请输入选项:");
		String hashAlgFlag = "";
		String hashAlg = "";
		while(true) {
			hashAlgFlag = getInput();
			if("1".equals(hashAlgFlag)) {
				hashAlg = "MD5";
				break;
			}else if("2".equals(hashAlgFlag)) {
				hashAlg = "SHA1";
				break;
			}else {
				System.out.println("输入错误。请重新输入:");
			}
		}
		return hashAlg;
	}

	/**
	 * Returns "MD5withRSAEncryption" or "SHA1withRSAEncryption". Every message-level signing and
	 * verifying test uses this helper to choose its algorithm.
	 */
	private String getSignAlg() throws Exception {
		System.out.println("选择签名算法:");
		System.out.println("****************");
		System.out.println("1 MD5withRSAEncryption");
		System.out.println("2 SHA1withRSAEncryption");
		System.out.println("****************");
		System.out.println("请输入选项:");
		String signAlgFlag = "";
		String signAlg = "";
		while(true) {
			signAlgFlag = getInput();
			if("1".equals(signAlgFlag)) {
				signAlg = "MD5withRSAEncryption";
				break;
			}else if("2".equals(signAlgFlag)) {
				signAlg = "SHA1withRSAEncryption";
				break;
			}else {
				System.out.println("输入错误。请重新输入:");
			}
		}
		return signAlg;
	}

	/**
	 * Returns true for option 1, meaning the original is attached, and false for option 2. The
	 * initial true is always replaced before the return.
	 */
	private boolean isResultWithSrc() throws Exception {
		boolean resultWithSrc = true;
		System.out.println("签名结果是否带原文:");
		System.out.println("****************");
		System.out.println("1 是");
		System.out.println("2 否");
		System.out.println("****************");
		System.out.println("请输入选项:");
		String resultWithSrcFlag = "";
		while(true) {
			resultWithSrcFlag = getInput();
			if("1".equals(resultWithSrcFlag)) {
				resultWithSrc = true;
				break;
			}else if("2".equals(resultWithSrcFlag)) {
				resultWithSrc = false;
				break;
			}else {
				System.out.println("输入错误。请重新输入:");
			}
		}
		return resultWithSrc;
	}

	/**
	 * A new reader over System.in is created on each call, and the line is trimmed. At end of
	 * input readLine returns null and trim throws a NullPointerException, which the calling test
	 * also catches.
	 */
	private String getInput() throws Exception{
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String input = reader.readLine().trim();
		// Only the exact trimmed text "r" matches, so "R" is returned as ordinary input. The
		// exception carries no special type. It is caught by the test's general catch, which
		// prints the failure line, and control returns to main's loop.
		if("r".equals(input)){
			throw new Exception("终止测试");
		}
		return input;
	}
	
	//测试结果打印
	private void printTestMsg(String section,int iflag) {
		// 0 prints the start line, 1 the success line and 2 the exception line, each prefixed by
		// the section. For example, ("5.3.1", 1) prints "5.3.1" followed by the success text. Any
		// other flag prints a fixed placeholder word.
		switch (iflag) {
			case 0:
				System.out.println(new StringBuffer(section).append("功能测试开始").toString());
				break;
			case 1:
				System.out.println(new StringBuffer(section).append("功能测试成功").toString());
				break;
			case 2:
				System.out.println(new StringBuffer(section).append("功能测试异常").toString());
				break;
			default:
				System.out.println("test");
				break;
		}
	}
	
	//功能菜单
	private static String printMessageMain() {
		// Prints the full menu and reads one trimmed line. A code must be typed exactly as listed,
		// for example "5.3.10".
		System.out.println("**********************************************************");	
		System.out.println("  CFCA工具包_服务器端(JAVA版)功能测试及调用demo程序。                                             ");
		System.out.println("    输入编号后(如:3.1)按回车执行各功能测试。                                                                    ");
		System.out.println("    测试过程中输入r则终止测试，返回到主菜单。                                                                       ");
		System.out.println("**********************************************************");	
		System.out.println("3.1	获得PFX中的证书");
		System.out.println("3.2	更改PFX证书口令");
		System.out.println("3.3-4	构造证书");
		System.out.println("3.5	解析P7B证书链");
		System.out.println("3.6	验证证书有效性(签名、有效期、CRL)");
		System.out.println("3.7	单独验证证书签名");
		System.out.println("3.8	单独验证证书有效期");
		System.out.println("3.9	单独验证证书吊销列表");
		System.out.println("4.1.1	获得PFX中的私钥");
		System.out.println("4.1.2	产生公钥、私钥");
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
		System.out.println("5.3.10	文件联合签名(待签名数据含原文)");
		System.out.println("5.3.11	文件联合签名(待签名数据不含原文，签名结果为文件)");
		System.out.println("5.3.12	文件联合签名(待签名数据不含原文，签名结果是Base64编码数据)");
		System.out.println("5.3.13	验证文件签名(待验签文件不含原文)");
		System.out.println("5.3.14	验证文件签名(待验签数据不含原文)");
		System.out.println("5.3.15	验证文件签名(待验签文件含原文)");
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
		System.out.println("version	显示版本号");
		System.out.println("quit	退出测试");
		System.out.println("*****************************************");	
		System.out.println("请输入选项:");
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String choose = null;
		// Any exception from reading, including the NullPointerException at end of input, is
		// swallowed, and null is returned. main then fails on choose.equals, and its outer catch
		// ends the program.
		try {
			choose = reader.readLine().trim();
		}catch(Exception ex) {
			
		}
		return choose;
	}
	
	//功能测试入口
	public static void main(String[] args) {
		// Creates the single APITest instance whose session field all menu choices share.
		try {
			System.out.println("功能测试开始，对应<<CFCA工具包_服务器端(JAVA版)接口定义>>文档各章节描述功能。");
			APITest apiTest = new APITest();
			// The menu appears only if init succeeded. Otherwise main falls through and returns
			// after init's failure message.
			if(apiTest.init()) {
				String choose = printMessageMain();
				// Dispatch is by exact string equality, and every code is distinct, so the order
				// of the else-if chain does not affect which test runs. Each test catches its own
				// exceptions and returns here, so the menu is shown again after it.
				while(true) {
					if(choose.equals("3.1")) {
						apiTest.getCertFromPfxTest();
					}else if(choose.equals("3.2")) {
						apiTest.changePrxCertPwdTest();
					}else if(choose.equals("3.3-4")) {
						apiTest.generateCertTest();
					}else if(choose.equals("3.5")) {
						apiTest.parseP7bTest();
					}else if(choose.equals("3.6")) {
						apiTest.verifyCertTest();
					}else if(choose.equals("3.7")) {
						apiTest.verifyCertSignTest();
					}else if(choose.equals("3.8")) {
						apiTest.verifyCertDateTest();
					}else if(choose.equals("3.9")) {
						apiTest.verifyCertByCRLOutLineTest();
					}else if(choose.equals("4.1.1")) {
						apiTest.getPriKeyTest();
					}else if(choose.equals("4.1.2")) {
						apiTest.genKeyPairTest();
					}else if(choose.equals("4.2")) {
						apiTest.generateKeyTest();
					}else if(choose.equals("4.3")) {
						apiTest.generateKeyFileTest();
					}else if(choose.equals("5.1.1")) {
						apiTest.hashMsgTest();
					}else if(choose.equals("5.1.2")) {
						apiTest.hashFileTest();
					}else if(choose.equals("5.2.1")) {
						apiTest.p1SignMessageTest();
					}else if(choose.equals("5.2.2")) {
						apiTest.p1VerifySignMessageTest();
					}else if(choose.equals("5.2.3")) {
						apiTest.p1SignByHashTest();
					}else if(choose.equals("5.2.4")) {
						apiTest.p1VerifySignByHashTest();
					}else if(choose.equals("5.3.1")) {
						apiTest.p7SignMessageTest();
					}else if(choose.equals("5.3.2")) {
						apiTest.p7ReSignMessageTest();
					}else if(choose.equals("5.3.3")) {
						apiTest.p7ReSignMessageDetachedTest();
					}else if(choose.equals("5.3.4")) {
						apiTest.p7VerifySignMessageDetachedTest();
					}else if(choose.equals("5.3.5")) {
						apiTest.p7VerifySignMessageTest();
					}else if(choose.equals("5.3.6")) {
						apiTest.getSignedContentTest();
					}else if(choose.equals("5.3.7")) {
						apiTest.getSignerCertTest();
					}else if(choose.equals("5.3.8")) {
						apiTest.p7SignFileTest();
					}else if(choose.equals("5.3.9")) {
						apiTest.p7SignFileDetachedOutMsgTest();
					}else if(choose.equals("5.3.10")) {
						apiTest.p7ReSignFileTest();
					}else if(choose.equals("5.3.11")) {
						apiTest.p7ReSignFileDetachedTest();
					}else if(choose.equals("5.3.12")) {
						apiTest.p7ReSignFileDetachedOutMsgTest();
					}else if(choose.equals("5.3.13")) {
						apiTest.p7VerifySignFileDetachedTest();
					}else if(choose.equals("5.3.14")) {
						apiTest.p7VerifySignFileDetachedOutMsgTest();
					}else if(choose.equals("5.3.15")) {
						apiTest.p7VerifySignFileTest();
					}else if(choose.equals("5.3.16")) {
						apiTest.p7SignByHashTest();
					}else if(choose.equals("5.3.17")) {
						apiTest.p7ReSignByHashTest();
					}else if(choose.equals("5.3.18")) {
						apiTest.p7VerifySignByHashTest();
					}else if(choose.equals("5.3.19")) {
						apiTest.p7SignMessageWithMACTest();
					}else if(choose.equals("5.3.20")) {
						apiTest.p7SignFileWithMACTest();
					}else if(choose.equals("5.3.21")) {
						apiTest.p7SignFileDetachedOutMsgWithMACTest();
					}else if(choose.equals("5.3.22")) {
						apiTest.getSignedMACTest();
					}else if(choose.equals("5.4")) {
						apiTest.verifyTimeStampTest();
					}else if(choose.equals("6.1-3")) {
						apiTest.envelopeMessageTest();
					}else if(choose.equals("6.4")) {
						apiTest.openEnvelopedMessageTest();
					}else if(choose.equals("6.5")) {
						apiTest.envelopeFileTest();
					}else if(choose.equals("6.6")) {
						apiTest.openEnvelopedFileTest();
					}else if(choose.equals("6.7")) {
						apiTest.envelopeMSTest();
					}else if(choose.equals("6.8")) {
						apiTest.openEnvelopedMSTest();
					}else if(choose.equals("6.9")) {
						apiTest.getEnvelopedMSSignerCertTest();
					}else if(choose.equals("7.1-2")) {
						apiTest.encryptAndDecryptByKeyTest();
					}else if(choose.equals("7.3-4")) {
						apiTest.encryptAndDecryptFileByKeyTest();
					}else if(choose.equals("7.5-6")) {
						apiTest.encryptAndDecryptByPWDTest();
					}else if(choose.equals("7.7-8")) {
						apiTest.encryptAndDecryptFileByPWDTest();
					}else if(choose.equals("8.1-2")) {
						apiTest.encodeAndDecodeTest();
					}else if(choose.equals("9.1")) {
						apiTest.xmlDataSignatureTest();
					}else if(choose.equals("9.2")) {
						apiTest.xmlFileSignatureTest();
					}else if(choose.equals("9.3")) {
						apiTest.verifyXMLDataSignatureTest();
					}else if(choose.equals("9.4")) {
						apiTest.verifyXMLFileSignatureTest();
					}else if(choose.equals("version")){
						// Prints the version string and then shows the menu again like any other
						// choice.
						System.out.println(apiTest.getVersion());
					}else if(choose.equals("quit")){
						// This is the only normal way out of the loop, and it returns from main
						// directly.
						return;
					}else {
						// Unknown codes print this error and fall through to the menu reprint
						// below.
						System.out.println("输入错误，请重新输入");
					}
					// The menu is printed and read again after every choice, valid or not.
					choose = printMessageMain();
				}
			}
		}catch(Exception ex) {
			// Reached only by exceptions raised outside the test methods, such as a null menu
			// choice. After printing, main ends.
			System.out.println(ex.toString());
		}
	}
}
