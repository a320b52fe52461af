/*
 * Signs and verifies raw data, with the algorithm chosen by key type. Any EC key uses the Kona SM2
 * signature, and a signer ID and public key are set as an SM2SignatureParameterSpec before init.
 * Other keys use the default provider lookup of digestAlg followed by "withRSA".
 */
package cn.com.brivotia.netsigninterface;

import com.tencent.kona.crypto.KonaCryptoProvider;
import com.tencent.kona.crypto.spec.SM2SignatureParameterSpec;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;

/**
 * 对原文签名/验证签名：RSA密钥用 "摘要算法withRSA"，SM2密钥用 SM3withSM2（带签名者ID）
 */
public class SignatureUtil {
	private static final Provider KONA = new KonaCryptoProvider();

	static {
		// kona-crypto取自己的算法参数时按名称查找提供者
		Security.addProvider(KONA);
	}

	/**
	 * @param sm2Id SM2签名者ID，为null时用缺省ID
	 * @param cert  签名证书（SM2签名用其公钥）
	 */
	public static byte[] sign(byte[] data, PrivateKey key, String digestAlg, byte[] sm2Id, X509Certificate cert)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		Signature s = getInstance(key, digestAlg);
		// The parameters need a public key, so when cert is null an EC key signs without any
		// parameters being set here.
		if (key instanceof ECKey && cert != null)
			setSM2Param(s, sm2Id, cert.getPublicKey());
		s.initSign(key);
		s.update(data);
		return s.sign();
	}

	/**
	 * @param sm2Id SM2签名者ID，为null时用缺省ID
	 */
	public static boolean verify(byte[] data, byte[] sig, PublicKey key, String digestAlg, byte[] sm2Id)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		Signature s = getInstance(key, digestAlg);
		// For verification, the key being checked supplies the public key for the SM2 parameters.
		if (key instanceof ECKey)
			setSM2Param(s, sm2Id, key);
		s.initVerify(key);
		s.update(data);
		return s.verify(sig);
	}

	/**
	 * digestAlg is not used for EC keys. For RSA the name is joined, so SHA256 gives
	 * SHA256withRSA.
	 */
	private static Signature getInstance(Key key, String digestAlg) throws NoSuchAlgorithmException {
		if (key instanceof ECKey)
			return Signature.getInstance("SM2", KONA);
		return Signature.getInstance(digestAlg + "withRSA");
	}

	/**
	 * A null sm2Id selects the spec without an ID. Any failure, including a cast error from a
	 * non-EC public key, becomes SignatureException.
	 */
	private static void setSM2Param(Signature s, byte[] sm2Id, PublicKey key) throws SignatureException {
		try {
			s.setParameter(sm2Id == null ? new SM2SignatureParameterSpec((ECPublicKey) key)
					: new SM2SignatureParameterSpec(sm2Id, (ECPublicKey) key));
		} catch (Exception e) {
			throw new SignatureException("SM2签名参数错误:" + e.toString());
		}
	}
}
