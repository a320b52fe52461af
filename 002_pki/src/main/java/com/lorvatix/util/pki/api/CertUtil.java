/*
 * Static helpers that load PKCS12 and JKS keystores from files, read certificates, certificate
 * files, P7B chains and CRLs, and verify certificates. Each keystore file is loaded through
 * loadKeyStore, and keyAlias picks the first key entry, so getCert and KeyUtil.getPriKey read the
 * same entry. verifyCert runs the signature, validity and CRL checks in that order, and findCert
 * matches issuer names against chain subjects for both the chain and the CRL checks. JDK failures
 * are wrapped in a PKIException with a per-operation code, while PKIExceptions raised inside are
 * rethrown unchanged so their codes survive.
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.crl.X509CRL;
import org.bouncycastle.asn1.x509.X509Name;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * 证书工具类：PFX、JKS中的证书，证书文件与P7B证书链的解析，证书签名、有效期与CRL的验证。
 */
public class CertUtil {

	/**
	 * 获得PFX中的证书（私钥对应的证书）
	 * @param pfxPath PFX文件路径
	 * @param pfxPWD PFX口令
	 * @return 证书
	 * @throws PKIException
	 */
	public static X509Cert getCert(String pfxPath, String pfxPWD) throws PKIException {
		KeyStore ks = loadKeyStore("PKCS12", pfxPath, pfxPWD, "850903", "读取PFX证书失败");
		try {
			// keyAlias throws its own PKIException when there is no key entry; the first catch
			// rethrows it so that code is kept rather than replaced by 850903.
			return new X509Cert(ks.getCertificate(keyAlias(ks)).getEncoded());
		} catch (PKIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PKIException("850903", "读取PFX证书失败", ex);
		}
	}

	/**
	 * 更改PFX口令，结果写入新文件
	 * @param pfxPath PFX文件路径
	 * @param pfxPWD PFX口令
	 * @param newPfxPath 新PFX文件路径
	 * @param newPfxPWD 新口令
	 * @throws PKIException
	 */
	public static void changePfxPWD(String pfxPath, String pfxPWD, String newPfxPath, String newPfxPWD)
			throws PKIException {
		KeyStore ks = loadKeyStore("PKCS12", pfxPath, pfxPWD, "850904", "更改PFX证书口令失败");
		try {
			// Builds a fresh PKCS12 store so each private key is re-protected with the new
			// password, not only the store itself; load(null, null) initialises the empty store,
			// which KeyStore requires before entries can be set.
			KeyStore newKs = KeyStore.getInstance("PKCS12");
			newKs.load(null, null);
			for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
				String alias = (String) e.nextElement();
				if (ks.isKeyEntry(alias)) {
					// Key entries are read with the store password, so each key password is
					// expected to equal it; entries without a key are copied as certificate
					// entries.
					Key key = ks.getKey(alias, pfxPWD.toCharArray());
					newKs.setKeyEntry(alias, key, newPfxPWD.toCharArray(), ks.getCertificateChain(alias));
				} else {
					newKs.setCertificateEntry(alias, ks.getCertificate(alias));
				}
			}
			// The result goes to newPfxPath; the source file is only read.
			FileOutputStream out = new FileOutputStream(newPfxPath);
			try {
				newKs.store(out, newPfxPWD.toCharArray());
			} finally {
				out.close();
			}
		} catch (Exception ex) {
			throw new PKIException("850904", "更改PFX证书口令失败", ex);
		}
	}

	/**
	 * 由证书文件（DER、Base64或PEM）构造证书
	 * @param certPath 证书文件路径
	 * @return 证书
	 * @throws PKIException
	 */
	public static X509Cert generateCert(String certPath) throws PKIException {
		try {
			// PKIExceptions from X509Cert keep their own code; any other failure, such as a
			// missing file, becomes 850905.
			return new X509Cert(new FileInputStream(certPath));
		} catch (PKIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PKIException("850905", "读取证书文件失败", ex);
		}
	}

	/**
	 * 解析P7B证书链（DER或PEM）
	 * @param p7bPath P7B文件路径
	 * @return 证书链
	 * @throws PKIException
	 */
	public static X509Cert[] parseP7b(String p7bPath) throws PKIException {
		try {
			InputStream in = new FileInputStream(p7bPath);
			Collection certs;
			try {
				// The JDK X.509 factory accepts a PKCS#7 chain or a series of certificates, in DER
				// or PEM form; the stream is closed before any conversion begins.
				certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
			} finally {
				in.close();
			}
			// Array order follows the collection's iteration order; an input yielding no
			// certificates gives an empty array rather than an error.
			X509Cert[] result = new X509Cert[certs.size()];
			Iterator it = certs.iterator();
			for (int i = 0; i < result.length; i++) {
				result[i] = new X509Cert(((Certificate) it.next()).getEncoded());
			}
			return result;
		} catch (Exception ex) {
			throw new PKIException("850906", "解析P7B证书链失败", ex);
		}
	}

	/**
	 * 验证证书：签名、有效期，crlPath不为空时再验证CRL
	 * @return 签名验证通过且未被吊销返回true
	 * @throws PKIException 证书未生效(850901)、已过期(850902)或验证出错时抛出
	 */
	public static boolean verifyCert(X509Cert cert, X509Cert[] certChain, String crlPath, Session session)
			throws PKIException {
		// Order matters: a bad signature returns false before dates are checked, while a date
		// failure throws rather than returning false.
		if (!verifyCertSign(cert, certChain, session)) {
			return false;
		}
		verifyCertDate(cert);
		// A null or empty crlPath skips revocation, so true then reflects only the signature and
		// date checks.
		if (crlPath == null || crlPath.length() == 0) {
			return true;
		}
		return verifyCertByCRLOutLine(cert, crlPath, certChain, session);
	}

	/**
	 * 用证书链验证证书签名：逐级向上验证到链中最后一张颁发者证书（自签名根证书也验证其自签名）
	 * @return 验证通过返回true；链中没有颁发者证书或签名不符返回false
	 */
	public static boolean verifyCertSign(X509Cert cert, X509Cert[] certChain, Session session) throws PKIException {
		X509Cert current = cert;
		// The first issuer must be found in certChain; a certificate whose issuer is absent from
		// the chain fails here, even if it is self-signed.
		X509Cert issuer = findCert(cert.getCertStructure().getIssuer(), certChain);
		if (issuer == null) {
			return false;
		}
		// The bound of chain length plus one ends the loop even if issuer names form a cycle.
		// Example with chain [intermediate, root]: cert is checked against the intermediate, the
		// intermediate against the root, then the root against itself, after which issuer ==
		// current stops the loop.
		for (int i = 0; issuer != null && i <= certChain.length; i++) {
			if (!current.verify(issuer.getPublicKey(), session)) {
				return false;
			}
			if (issuer == current) {
				break;
			}
			current = issuer;
			// When no issuer is found the loop ends with true, so a chain stopping at an
			// intermediate passes once every link present verifies.
			issuer = findCert(current.getCertStructure().getIssuer(), certChain);
		}
		return true;
	}

	/**
	 * 验证证书有效期
	 * @return 在有效期内返回true
	 * @throws PKIException 证书未生效抛出850901，证书已过期抛出850902
	 */
	public static boolean verifyCertDate(X509Cert cert) throws PKIException {
		Date now = new Date();
		// The local clock is used, and the strict before/after comparisons mean the exact boundary
		// instants still count as valid.
		if (now.before(cert.getNotBefore())) {
			throw new PKIException("850901", "证书未生效");
		}
		if (now.after(cert.getNotAfter())) {
			throw new PKIException("850902", "证书已过期");
		}
		return true;
	}

	/**
	 * 用离线CRL文件（DER或PEM）验证证书是否被吊销；CRL须由证书的颁发者签发，其签名用链中的颁发者证书验证
	 * @return 证书没有被吊销返回true，被吊销返回false
	 * @throws PKIException
	 */
	public static boolean verifyCertByCRLOutLine(X509Cert cert, String crlPath, X509Cert[] certChain,
			Session session) throws PKIException {
		X509CRL crl = null;
		try {
			InputStream in = new FileInputStream(crlPath);
			try {
				// The CRL is parsed by the JDK factory and then re-encoded into the toolkit's
				// X509CRL, so any DER or PEM form that factory accepts works.
				crl = new X509CRL(((java.security.cert.X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in)).getEncoded());
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			throw new PKIException("850908", "读取CRL失败", ex);
		}
		X509Name crlIssuer = crl.getCertificateList().getIssuer();
		X509Cert issuer = findCert(crlIssuer, certChain);
		// Requires both that the CRL issuer's certificate be in the chain and that the CRL issuer
		// name equal the certificate's issuer, so a CRL from another CA raises an error rather
		// than passing.
		if (issuer == null || !crlIssuer.equals(cert.getCertStructure().getIssuer())) {
			throw new PKIException("850908", "证书链中没有该CRL的颁发者证书或CRL不是证书颁发者签发的");
		}
		if (!crl.verify(issuer.getPublicKey(), session)) {
			throw new PKIException("850908", "CRL签名验证失败");
		}
		// Reached only after the CRL signature verifies; true means the certificate is not listed
		// as revoked.
		return !crl.isRevoke(cert);
	}

	/**
	 * 获得JKS中指定别名的证书链
	 * @throws PKIException
	 */
	public static X509Cert[] getCertificateChainFromJKS(String jksPath, String jksPWD, String alias)
			throws PKIException {
		KeyStore ks = loadKeyStore("JKS", jksPath, jksPWD, "850909", "读取JKS失败");
		try {
			Certificate[] chain = ks.getCertificateChain(alias);
			// A trusted-certificate entry has no chain, so its single certificate is returned as a
			// one-element array.
			if (chain == null && ks.getCertificate(alias) != null) {
				chain = new Certificate[] { ks.getCertificate(alias) };
			}
			if (chain == null) {
				throw new PKIException("850909", "JKS中没有别名为" + alias + "的证书");
			}
			X509Cert[] certs = new X509Cert[chain.length];
			for (int i = 0; i < chain.length; i++) {
				certs[i] = new X509Cert(chain[i].getEncoded());
			}
			return certs;
		} catch (PKIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PKIException("850909", "读取JKS失败", ex);
		}
	}

	/**
	 * Shared by CertUtil and KeyUtil. Any failure, including a wrong password, a missing file or a
	 * null pwd, becomes a PKIException with the caller's code and description.
	 */
	static KeyStore loadKeyStore(String type, String path, String pwd, String errCode, String errDesc)
			throws PKIException {
		try {
			KeyStore ks = KeyStore.getInstance(type);
			InputStream in = new FileInputStream(path);
			try {
				ks.load(in, pwd.toCharArray());
			} finally {
				in.close();
			}
			return ks;
		} catch (Exception ex) {
			throw new PKIException(errCode, errDesc, ex);
		}
	}

	/** 第一个私钥条目的别名 */
	static String keyAlias(KeyStore ks) throws Exception {
		// Returns the first key entry in alias enumeration order, so with several keys in one
		// store the choice depends on that order.
		for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
			String alias = (String) e.nextElement();
			if (ks.isKeyEntry(alias)) {
				return alias;
			}
		}
		throw new PKIException("850918", "PFX中没有私钥和证书");
	}

	/**
	 * Matches by exact X509Name equality against each subject; a null certs array acts as empty
	 * and yields null.
	 */
	private static X509Cert findCert(X509Name subject, X509Cert[] certs) {
		for (int i = 0; certs != null && i < certs.length; i++) {
			if (subject.equals(certs[i].getSubjectX509Name())) {
				return certs[i];
			}
		}
		return null;
	}
}
