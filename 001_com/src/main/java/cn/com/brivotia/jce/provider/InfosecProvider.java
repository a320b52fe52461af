/*
 * JCE provider named INFOSEC that maps algorithm names and OID aliases to implementation class
 * names. Certificate parsing goes to InfosecCertificateFactory, SHA1 and RSA services go to
 * BouncyCastle classes, and SM3, the SM2 signature and the SM2 cipher go to Kona classes. The
 * aliases let OID strings read from CMS structures be passed straight to getInstance.
 */
package cn.com.brivotia.jce.provider;

import com.tencent.kona.crypto.KonaCryptoProvider;

import java.security.Provider;
import java.security.Security;

/**
 * NetSign的JCE提供者 "INFOSEC"：X.509证书工厂，SHA1、SHA1withRSA、RSA/ECB/PKCS1Padding（BouncyCastle），
 * SM3、SM3withSM2、SM2加密（kona-crypto）。
 */
public class InfosecProvider extends Provider {
	public static final String PROVIDER_NAME = "INFOSEC";

	static {
		// kona-crypto取自己的算法参数时按名称查找提供者
		Security.addProvider(new KonaCryptoProvider());
	}

	public InfosecProvider() {
		super(PROVIDER_NAME, 1.8, "NetSign provider: X.509, SHA1, SHA1withRSA, RSA, SM3, SM3withSM2, SM2");
		// Each entry names a class that is only loaded and instantiated when that service is
		// requested. A wrong class name therefore shows up at lookup time, not here.
		put("CertificateFactory.X.509", InfosecCertificateFactory.class.getName());
		put("MessageDigest.SHA1", "org.bouncycastle.jce.provider.JDKMessageDigest$SHA1");
		put("Alg.Alias.MessageDigest.SHA-1", "SHA1");
		put("Alg.Alias.MessageDigest.1.3.14.3.2.26", "SHA1");
		put("Signature.SHA1withRSA", "org.bouncycastle.jce.provider.JDKDigestSignature$SHA1WithRSAEncryption");
		put("Alg.Alias.Signature.1.2.840.113549.1.1.5", "SHA1withRSA");
		put("Cipher.RSA/ECB/PKCS1Padding", "org.bouncycastle.jce.provider.JCERSACipher$PKCS1v1_5Padding");
		put("MessageDigest.SM3", "com.tencent.kona.crypto.provider.SM3MessageDigest");
		put("Alg.Alias.MessageDigest.1.2.156.10197.1.401", "SM3");
		put("Signature.SM3withSM2", "com.tencent.kona.crypto.provider.SM2Signature");
		put("Alg.Alias.Signature.1.2.156.10197.1.501", "SM3withSM2");
		put("Cipher.SM2", "com.tencent.kona.crypto.provider.SM2Cipher");
		put("Alg.Alias.Cipher.1.2.156.10197.1.301.3", "SM2");
	}
}
