/*
 * Signs and verifies with the key and certificate of one PFX. The constructor rejects a key whose
 * kind does not match the type: an EC key exactly when the type is SM2_FILE. It then picks the
 * digest by key kind and RSA modulus size and reads the SM2 signer ID. sign and verify pass the
 * digest, ID and certificate to SignatureUtil. Every hashAndSign and hashAndVerify overload ends
 * in the same sign or verify, with Strings encoded as UTF-8 first.
 */
package com.pingan.b2bic.Sign.sign;

import cn.com.brivotia.netsigninterface.ServerKeyStore;
import cn.com.brivotia.netsigninterface.SignatureUtil;

import com.pingan.b2bic.NetSign;
import com.pingan.b2bic.Sign.sign.usbkey.IUKeyType;

import java.security.PrivateKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;

/**
 * PFX文件的签名工具（RSA_SOFT、SM2_SOFT）。签名值为PKCS#1（RSA，摘要算法为 getHashAlg）或
 * SM3withSM2（DER编码，签名者ID为 NetSign.properties 的 sm2signid）；sign 与 hashAndSign
 * 都对原文计算摘要后签名。缺省摘要算法取自 NetSign.properties：mdalgrsa1024、mdalgrsa2048、mdalgsm2。
 */
public class SoftSign implements ISign {
	private String type;
	private ServerKeyStore pfx;
	private String hashAlg;
	private byte[] sm2Id;

	public SoftSign(String type, ServerKeyStore pfx) throws Exception {
		PrivateKey key = pfx.getPrivateKey();
		boolean sm2 = key instanceof ECKey;
		// A mismatch in either direction throws; an RSA key with type SM2_FILE is rejected just
		// like an SM2 key with SOFT.
		if (sm2 != IUKeyType.SM2_FILE.equals(type))
			throw new Exception("PFX中的密钥不是" + type + "类型");
		this.type = type;
		this.pfx = pfx;
		if (sm2)
			hashAlg = NetSign.properties.getProperty("mdalgsm2");
		else if (((RSAKey) key).getModulus().bitLength() <= 1024)
			hashAlg = NetSign.properties.getProperty("mdalgrsa1024");
		else
			hashAlg = NetSign.properties.getProperty("mdalgrsa2048");
		// sm2signid must be present even for RSA keys, or getBytes on the missing property throws.
		sm2Id = NetSign.properties.getProperty("sm2signid").getBytes();
	}

	public String name() {
		return type;
	}

	public String getHashAlg() {
		return hashAlg;
	}

	/**
	 * 设置RSA签名的摘要算法（如 SHA1、SHA256）；SM2签名总用SM3
	 */
	public void setHashAlg(String hashAlg) {
		this.hashAlg = hashAlg;
	}

	public byte[] getCert() throws Exception {
		return pfx.getSignCert().getEncoded();
	}

	public byte[] sign(byte[] data) throws Exception {
		return SignatureUtil.sign(data, pfx.getPrivateKey(), hashAlg, sm2Id, pfx.getSignCert());
	}

	public byte[] hashAndSign(byte[] data) throws Exception {
		return sign(data);
	}

	/**
	 * 对字符串的UTF-8编码签名
	 */
	public byte[] hashAndSign(String data) throws Exception {
		return sign(data.getBytes("UTF-8"));
	}

	public boolean verify(byte[] data, byte[] signature) throws Exception {
		// Checks against this PFX's own certificate, so only signatures made with its key can
		// verify.
		return SignatureUtil.verify(data, signature, pfx.getSignCert().getPublicKey(), hashAlg, sm2Id);
	}

	public boolean hashAndVerify(byte[] data, byte[] signature) throws Exception {
		return verify(data, signature);
	}

	public boolean hashAndVerify(String data, byte[] signature) throws Exception {
		return verify(data.getBytes("UTF-8"), signature);
	}

	public String getSubjectDN() throws Exception {
		return pfx.getCertDN();
	}
}
