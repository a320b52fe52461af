/*
 * load reads a PFX file into memory, and decrypt then parses it through a JDK PKCS12 key store.
 * decrypt keeps the first private key entry it finds and that entry's certificate chain. load must
 * run before decrypt, and the getters return null until decrypt succeeds.
 */
package com.lorvatix.util.pki.pkcs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;

/**
 * PKCS#12（PFX）文件的读取：私钥与证书链。<br>
 * 用 JDK 的 PKCS12 密钥库解析，可读当今 keytool、OpenSSL 生成的 PFX 文件。
 */
public class PKCS12 {

	// PFX 文件内容
	private byte[] pfxData = null;

	// 私钥
	private JKey privateKey = null;

	// 证书链，首个为私钥对应的证书
	private X509Cert[] certs = null;

	public PKCS12() {
	}

	/**
	 * 读入PFX文件
	 * @param fileName PFX文件路径
	 * @throws PKIException 读文件失败
	 */
	public void load(String fileName) throws PKIException {
		try {
			// The whole file is buffered in pfxData, so decrypt can be run again, for example with
			// another password, without reading the file again.
			InputStream is = new FileInputStream(fileName);
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int len;
				while ((len = is.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
				pfxData = bos.toByteArray();
			} finally {
				is.close();
			}
		} catch (IOException ex) {
			throw new PKIException("850701", "读取PFX文件失败", ex);
		}
	}

	/**
	 * 用口令解开PFX，取出私钥和证书链
	 * @param password PFX口令
	 * @throws PKIException 口令错误或PFX格式错误
	 */
	public void decrypt(char[] password) throws PKIException {
		if (pfxData == null) {
			throw new PKIException("850702", "解析PFX失败 未读入PFX文件");
		}
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12", jdkProvider());
			ks.load(new ByteArrayInputStream(pfxData), password);
			String keyAlias = null;
			Enumeration aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				String alias = (String) aliases.nextElement();
				// Only the first alias that holds a key is used, and any other key entries in the
				// file are ignored.
				if (ks.isKeyEntry(alias)) {
					keyAlias = alias;
					break;
				}
			}
			if (keyAlias == null) {
				throw new PKIException("850702", "解析PFX失败 PFX中没有私钥");
			}
			// The same password opens both the store and the key entry.
			Key key = ks.getKey(keyAlias, password);
			String alg = key.getAlgorithm();
			if (alg.equals("RSA")) {
				privateKey = new JKey("RSA_Private", key.getEncoded());
			} else if (alg.equals("DSA")) {
				privateKey = new JKey("DSA_Private", key.getEncoded());
			} else {
				// Any algorithm other than RSA or DSA is stored under the ECDES_Private type,
				// using the key's encoded bytes.
				privateKey = new JKey("ECDES_Private", key.getEncoded());
			}
			Certificate[] chain = ks.getCertificateChain(keyAlias);
			certs = new X509Cert[chain.length];
			for (int i = 0; i < chain.length; i++) {
				certs[i] = new X509Cert(chain[i].getEncoded());
			}
		} catch (PKIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PKIException("850702", "解析PFX失败 口令错误或PFX格式错误", ex);
		}
	}

	/**
	 * JDK 自带的 PKCS12 密钥库提供者（BouncyCastle 1.46 读不了当今的 PFX）
	 */
	private static Provider jdkProvider() {
		// Picks the first PKCS12 key store provider not named BC. If BC is the only one, it falls
		// back to providers[0].
		Provider[] providers = Security.getProviders("KeyStore.PKCS12");
		for (int i = 0; i < providers.length; i++) {
			if (!providers[i].getName().equals("BC")) {
				return providers[i];
			}
		}
		return providers[0];
	}

	/**
	 * 返回私钥
	 * @return 私钥
	 */
	public JKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * 返回私钥对应的证书
	 * @return 证书
	 */
	public X509Cert getCertificate() {
		// certs[0] is the certificate paired with the private key, because getCertificateChain
		// lists the entry's own certificate first.
		return certs == null ? null : certs[0];
	}

	/**
	 * 返回证书链
	 * @return 证书链，首个为私钥对应的证书
	 */
	public X509Cert[] getCerts() {
		return certs;
	}
}
