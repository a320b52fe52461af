/*
 * Static helpers that read private keys from PKCS12 and JKS files through CertUtil's loadKeyStore
 * and keyAlias, and that ask a Session to generate RSA key pairs or DES, DESede and RC4 keys. Keys
 * read from stores are wrapped as JKey objects, with a type string chosen by toJKey and the key's
 * encoded bytes.
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;

/**
 * 密钥工具类：PFX、JKS中的私钥，RSA密钥对与对称密钥的产生。
 */
public class KeyUtil {

	/**
	 * 获得PFX中的私钥
	 * @param pfxPath PFX文件路径
	 * @param pfxPWD PFX口令
	 * @return 私钥（PKCS#8编码，类型RSA_Private、DSA_Private或ECDES_Private）
	 * @throws PKIException
	 */
	public static JKey getPriKey(String pfxPath, String pfxPWD) throws PKIException {
		KeyStore ks = CertUtil.loadKeyStore("PKCS12", pfxPath, pfxPWD, "850903", "读取PFX证书失败");
		try {
			// Uses the same first key entry as CertUtil.getCert, so the key and the certificate
			// returned for one PFX belong together.
			return toJKey(ks.getKey(CertUtil.keyAlias(ks), pfxPWD.toCharArray()));
		} catch (PKIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PKIException("850903", "读取PFX证书失败", ex);
		}
	}

	/**
	 * 获得JKS中指定别名的私钥（私钥口令与JKS口令相同）
	 * @throws PKIException
	 */
	public static JKey getPriKeyFromJKS(String jksPath, String jksPWD, String alias) throws PKIException {
		KeyStore ks = CertUtil.loadKeyStore("JKS", jksPath, jksPWD, "850909", "读取JKS失败");
		try {
			Key key = ks.getKey(alias, jksPWD.toCharArray());
			// getKey returns null both for an unknown alias and for an alias that holds only a
			// certificate; both cases get the same message.
			if (key == null) {
				throw new PKIException("850909", "JKS中没有别名为" + alias + "的私钥");
			}
			return toJKey(key);
		} catch (PKIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PKIException("850909", "读取JKS失败", ex);
		}
	}

	/**
	 * 产生RSA密钥对
	 * @param keyLength 密钥长度（位）
	 */
	public static JKeyPair genKeyPair(int keyLength, Session session) throws PKIException {
		return session.generateKeyPair(new Mechanism("RSA"), keyLength);
	}

	/**
	 * 产生对称密钥：DES（64位）、DESede（192位）、RC4（128位）
	 */
	public static JKey generateKey(String algorithm, Session session) throws PKIException {
		int keyLength;
		// Names are case-sensitive, and each length is passed to the Session unchanged; for
		// example, "DESede" gives 192 bits.
		if ("DES".equals(algorithm)) {
			keyLength = 64;
		} else if ("DESede".equals(algorithm)) {
			keyLength = 192;
		} else if ("RC4".equals(algorithm)) {
			keyLength = 128;
		} else {
			throw new PKIException("850916", "不支持的加密算法类型");
		}
		return session.generateKey(new Mechanism(algorithm), keyLength);
	}

	/**
	 * 产生对称密钥，并将密钥数据写入文件
	 */
	public static void generateKeyFile(String algorithm, String filePath, Session session) throws PKIException {
		JKey key = generateKey(algorithm, session);
		try {
			FileOutputStream out = new FileOutputStream(filePath);
			try {
				// Only the raw key bytes are written, with no algorithm marker, so anyone reading
				// the file must know the algorithm separately.
				out.write(key.getKey());
			} finally {
				out.close();
			}
		} catch (Exception ex) {
			throw new PKIException("850910", "产生对称密钥文件失败", ex);
		}
	}

	private static JKey toJKey(Key key) {
		String alg = key.getAlgorithm();
		// Any algorithm other than RSA or DSA, for example EC, is typed ECDES_Private.
		String type = "RSA".equals(alg) ? "RSA_Private" : "DSA".equals(alg) ? "DSA_Private" : "ECDES_Private";
		return new JKey(type, key.getEncoded());
	}
}
