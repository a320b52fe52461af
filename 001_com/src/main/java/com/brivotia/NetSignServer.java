/*
 * Loads signing keys, trust roots and CRLs from a property bundle once in the constructor, then
 * serves signing, verification and envelope calls by delegating to one NetSignImpl. Each public
 * operation reports its outcome through errnum rather than by throwing: ok resets it to 0 and
 * Base64-encodes the result, while fail maps the exception type to a code and returns an empty
 * array. The original text for signing and enveloping is instance state set beforehand by
 * NSSetPlainText. Afterward verification fills formItems, fileItems and total, which the getters
 * then consume one by one. The static ID, digest and log settings are overwritten by every
 * constructor, so all instances share the last values loaded.
 */
package com.brivotia;

import cn.com.brivotia.jce.PKCS7EnvelopedData;
import cn.com.brivotia.jce.exception.CertificateNotMatchException;
import cn.com.brivotia.jce.exception.DecryptDataException;
import cn.com.brivotia.jce.exception.DecryptKeyException;
import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.netsigninterface.NetSignImpl;
import cn.com.brivotia.netsigninterface.ServerKeyStore;
import cn.com.brivotia.netsigninterface.ServerKeyStoreFactory;
import cn.com.brivotia.netsigninterface.exceptions.InvalidCertificateException;
import cn.com.brivotia.netsigninterface.exceptions.PKCS7ParseException;
import cn.com.brivotia.netsigninterface.exceptions.ServerKeyStoreException;
import cn.com.brivotia.netsigninterface.util.Crls;
import cn.com.brivotia.netsigninterface.util.NS18Utils;
import cn.com.brivotia.netsigninterface.util.TrustCerts;
import cn.com.brivotia.netsigninterface.util.TrustConfig;
import cn.com.brivotia.util.Base64;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.X509Extensions;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;

/**
 * NetSign服务接口：按配置（netsign.properties）加载PFX密钥库、信任证书和CRL目录，
 * 提供签名、验证签名、数字信封。签名包、签名值和数字信封均以BASE64编码交出和传入；
 * 每次调用的结果码由 getLastErrnum 取得（0为成功）。
 * <p>
 * 配置项：trustindexs（序号列表）及每个序号 i 的 truststore&lt;i&gt;（根证书文件）、crldir&lt;i&gt;（CRL目录）、
 * cldpflag&lt;i&gt;（"0"按证书的CRL发布点选CRL文件）、crldownloadinterval&lt;i&gt;（CRL刷新间隔，毫秒）；
 * pfxindexs（序号列表）及 pfxstore&lt;i&gt;（PFX文件）、pfxpassword&lt;i&gt;（PFX口令）；
 * enccertdir（可选，加密证书目录）；mdalgrsa1024、mdalgrsa2048、mdalgsm2（摘要算法）；
 * sm2signid、sm2certid；encryptalg（DES、3DES、RC2、AES128、AES256）；logfile（日志文件）。
 */
public class NetSignServer {
	/** SM2签名者ID */
	public static byte[] sm2SignID = "1234567812345678".getBytes();
	/** 验证SM2证书所用的ID */
	public static byte[] sm2CertID = "1234567812345678".getBytes();
	/**
	 * Static defaults that the constructor replaces from mdalgrsa1024, mdalgrsa2048 and mdalgsm2,
	 * so they hold whatever the most recently built instance read.
	 */
	public static String defaultDigestAlg_RSA1024 = "SHA1";
	public static String defaultDigestAlg_RSA2048 = "SHA256";
	public static String defaultDigestAlg_SM2 = "SM3";
	/** 最近一次按CRL发布点选取的CRL文件名 */
	public static String lastCRLPortal = null;
	/**
	 * Null unless logfile is configured. Passed to LogWriter on every CRL read failure and every
	 * fail call.
	 */
	public static String logFile = null;

	/** 错误码：参数错误 */
	public static final int ERR_PARAM = -10001;
	/** 错误码：没有该主题项的PFX或加密证书，或PFX读取失败 */
	public static final int ERR_KEYSTORE = -10002;
	/** 错误码：签名失败 */
	public static final int ERR_SIGN = -10003;
	/** 错误码：签名包格式错误 */
	public static final int ERR_PARSE = -10004;
	/** 错误码：制作数字信封失败 */
	public static final int ERR_ENVELOP = -10005;
	/** 错误码：解密数字信封失败 */
	public static final int ERR_DECRYPT = -10006;
	/** 错误码：验证签名未通过 */
	public static final int ERR_VERIFY = -10060;

	/**
	 * The position in this array is the algorithm code handed to NetSignImpl. For example,
	 * "AES128" selects 3.
	 */
	private static final String[] ENCRYPT_ALGS = { "DES", "3DES", "RC2", "AES128", "AES256" };

	static {
		// Runs once when the class loads, so the provider name used by the CertificateFactory
		// lookups below resolves.
		java.security.Security.addProvider(new InfosecProvider());
	}

	private NetSignImpl impl = new NetSignImpl();
	private TrustCerts tcs = new TrustCerts();
	/**
	 * PFX key stores keyed by the DN string their certificate reports. A later PFX with the same
	 * DN replaces an earlier one.
	 */
	private Hashtable pfxs = new Hashtable();
	private Hashtable encCerts = new Hashtable();
	/**
	 * Index into ENCRYPT_ALGS, or -1 when encryptalg names none of them.
	 */
	private int encryptAlgorithm;
	/**
	 * Not cleared after use, so each sign or envelope call reuses whatever text was last set.
	 */
	private byte[] plainText = null;
	private int errnum = 0;

	/**
	 * Results of the last NSAttachedAfterwardVerify. They are reset at the start of each call and
	 * filled by splitAfterwards.
	 */
	private List formItems = new ArrayList();
	private List fileItems = new ArrayList();
	private int total = 0;

	/**
	 * Missing truststore<i> or pfxstore<i> keys, unreadable files and a non-numeric interval all
	 * propagate out as exceptions, because those values are read without a fallback.
	 */
	public NetSignServer(PropertyResourceBundle res) throws Exception {
		sm2SignID = get(res, "sm2signid", new String(sm2SignID)).getBytes();
		sm2CertID = get(res, "sm2certid", new String(sm2CertID)).getBytes();
		defaultDigestAlg_RSA1024 = get(res, "mdalgrsa1024", defaultDigestAlg_RSA1024);
		defaultDigestAlg_RSA2048 = get(res, "mdalgrsa2048", defaultDigestAlg_RSA2048);
		defaultDigestAlg_SM2 = get(res, "mdalgsm2", defaultDigestAlg_SM2);
		logFile = get(res, "logfile", null);
		encryptAlgorithm = -1;
		// The loop does not stop at a match; case is ignored, so "aes256" picks index 4.
		for (int i = 0; i < ENCRYPT_ALGS.length; i++)
			if (ENCRYPT_ALGS[i].equalsIgnoreCase(get(res, "encryptalg", "DES")))
				encryptAlgorithm = i;

		CertificateFactory cf = CertificateFactory.getInstance("X.509", InfosecProvider.PROVIDER_NAME);
		TrustConfigTable table = new TrustConfigTable();
		List loaders = new ArrayList();
		// Indexes may be separated by commas, semicolons or spaces. For example, "1;2" reads
		// truststore1 and truststore2.
		StringTokenizer st = new StringTokenizer(get(res, "trustindexs", ""), ",; ");
		while (st.hasMoreTokens()) {
			String i = st.nextToken();
			InputStream in = new FileInputStream(res.getString("truststore" + i));
			X509Certificate root = (X509Certificate) cf.generateCertificate(in);
			in.close();
			String crldir = get(res, "crldir" + i, "");
			// The key combines the subject DN with the decimal subject key identifier, so two
			// roots sharing a DN but holding different keys get separate entries.
			table.put(root.getSubjectDN().getName() + ":subjectkid=" + subjectKid(root),
					new TrustConfig(root, crldir, get(res, "cldpflag" + i, "")));
			// A directory shared by several indexes is loaded once, and only the first index that
			// names it sets its download interval.
			if (crldir.length() > 0 && !crlTable().containsKey(crldir)) {
				updatCRLs(crldir);
				// An interval of 0 (the default) or below schedules no periodic reload for this
				// directory.
				int interval = Integer.parseInt(get(res, "crldownloadinterval" + i, "0"));
				if (interval > 0)
					loaders.add(CRLDownLoaderFactory.generateFileCRL(crldir, interval));
			}
		}
		tcs.setTrustCertConfig(table);
		// Starts the reloaders only after every directory has had its first load; the array may be
		// empty.
		ThreadManager.startCRLDownload((Runnable[]) loaders.toArray(new Runnable[loaders.size()]));

		st = new StringTokenizer(get(res, "pfxindexs", ""), ",; ");
		while (st.hasMoreTokens()) {
			String i = st.nextToken();
			InputStream in = new FileInputStream(res.getString("pfxstore" + i));
			ServerKeyStore ks = ServerKeyStoreFactory.generatePKCS12ServerKeyStore(in,
					get(res, "pfxpassword" + i, "").toCharArray());
			in.close();
			pfxs.put(ks.getCertDN(), ks);
		}
		// Encryption certificates are optional; without them, getEncCert falls back to PFX signing
		// certificates.
		String encCertDir = get(res, "enccertdir", null);
		if (encCertDir != null)
			encCerts.putAll(new EncCerts(encCertDir).getCerts());
	}

	/**
	 * Only values that are found get trimmed. The default comes back as given and may be null.
	 */
	private static String get(PropertyResourceBundle res, String key, String def) {
		try {
			return res.getString(key).trim();
		} catch (MissingResourceException e) {
			return def;
		}
	}

	/** 根证书的主体密钥标识（无此扩展项时为0） */
	private static BigInteger subjectKid(X509Certificate cert) throws Exception {
		// The extension value is an OCTET STRING that wraps the encoded extension, which is why
		// the bytes are parsed twice below.
		byte[] ext = cert.getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId());
		if (ext == null)
			return BigInteger.ZERO;
		ASN1OctetString ski = (ASN1OctetString) ASN1Object.fromByteArray(((ASN1OctetString) ASN1Object
				.fromByteArray(ext)).getOctets());
		// The identifier bytes are read as a signed two's-complement number; the result is used
		// only as part of a table key.
		return new BigInteger(ski.getOctets());
	}

	/** CRL目录 → (小写的CRL文件名 → NetSignX509CRL) */
	private static Hashtable crlTable() {
		// updatCRLs, the constructor and every verify call reach the CRL table only through this
		// method.
		return new Crls().getCRLs();
	}

	/**
	 * 重新读取CRL目录下的 *.crl 文件
	 */
	public static void updatCRLs(String crldir) {
		// The whole map is built first and then stored with a single put, so readers see either
		// the old set of CRLs or the complete new one.
		HashMap map = new HashMap();
		File[] files = new File(crldir).listFiles(new FileExtensionFilter(".crl"));
		// listFiles returns null for a missing directory, which leaves an empty map stored for it.
		for (int i = 0; files != null && i < files.length; i++) {
			try {
				InputStream in = new FileInputStream(files[i]);
				try {
					X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509",
							InfosecProvider.PROVIDER_NAME).generateCRL(in);
					// Names are lowercased, so any lookups in the table must lowercase the file
					// name too.
					map.put(files[i].getName().toLowerCase(), NetSignX509CRL.getInstance(crl));
				} finally {
					in.close();
				}
			} catch (Exception e) {
				LogWriter.write(logFile, "读取CRL文件" + files[i] + "失败:" + e.toString());
			}
		}
		crlTable().put(crldir, map);
	}

	/**
	 * Tries the DN exactly as given, then the form NS18Utils.turnDN produces. Failing both throws
	 * ServerKeyStoreException, which fail maps to ERR_KEYSTORE.
	 */
	private ServerKeyStore getPfx(String dn) throws ServerKeyStoreException {
		ServerKeyStore ks = (ServerKeyStore) pfxs.get(dn);
		if (ks == null)
			ks = (ServerKeyStore) pfxs.get(NS18Utils.turnDN(dn));
		if (ks == null)
			throw new ServerKeyStoreException("没有主题项为" + dn + "的PFX");
		return ks;
	}

	private X509Certificate getEncCert(String dn) throws ServerKeyStoreException {
		X509Certificate cert = (X509Certificate) encCerts.get(dn);
		if (cert == null)
			cert = (X509Certificate) encCerts.get(NS18Utils.turnDN(dn));
		// Without a separate encryption certificate, the signing certificate of the PFX with that
		// DN is used, or getPfx throws.
		return cert != null ? cert : getPfx(dn).getSignCert();
	}

	private byte[] ok(byte[] result) {
		errnum = 0;
		// The Base64 text is returned as bytes in the platform charset.
		return Base64.encode(result).getBytes();
	}

	/**
	 * The exception's type overrides the caller's default code where it matches.
	 */
	private byte[] fail(Throwable e, int code) {
		if (e instanceof InvalidCertificateException) {
			try {
				// Such exceptions carry their own numeric code in the message: a message of "-20"
				// sets errnum to -20, while a non-numeric message keeps the default code.
				code = Integer.parseInt(e.getMessage());
			} catch (NumberFormatException ne) {
			}
		} else if (e instanceof InvalidParameterException)
			code = ERR_PARAM;
		else if (e instanceof ServerKeyStoreException)
			code = ERR_KEYSTORE;
		else if (e instanceof PKCS7ParseException || e instanceof SecurityException)
			code = ERR_PARSE;
		else if (e instanceof DecryptDataException || e instanceof DecryptKeyException
				|| e instanceof CertificateNotMatchException)
			code = ERR_DECRYPT;
		errnum = code;
		LogWriter.write(logFile, "错误码" + code + ":" + e.toString());
		// Callers hand this empty array back as their result, so a failed call never returns null.
		return new byte[0];
	}

	public int getLastErrnum() {
		return errnum;
	}

	public void NSSetDateFormat(DateFormat format) {
		impl.setDateFormat(format);
	}

	/**
	 * 设置下一次签名或制作数字信封所用的原文
	 */
	public void NSSetPlainText(byte[] plain) {
		plainText = plain;
	}

	public byte[] NSAttachedSign(String dn) {
		try {
			// The boolean argument is the only difference between this method and NSDetachedSign.
			return ok(impl.GenerateSingleSignedMsg(plainText, getPfx(dn), false));
		} catch (Exception e) {
			return fail(e, ERR_SIGN);
		}
	}

	public byte[] NSDetachedSign(String dn) {
		try {
			return ok(impl.GenerateSingleSignedMsg(plainText, getPfx(dn), true));
		} catch (Exception e) {
			return fail(e, ERR_SIGN);
		}
	}

	public void NSAttachedVerify(byte[] signedMsg) {
		// A null plaintext asks the verifier to use the content carried inside the package.
		NSDetachedVerify(signedMsg, null);
	}

	public void NSDetachedVerify(byte[] signedMsg, byte[] plain) {
		try {
			impl.VerifySingleSignedMsg(plain, Base64.decode(signedMsg), tcs, crlTable(), sm2SignID,
					sm2CertID, true, true);
			errnum = 0;
		} catch (PKCS7ParseException e) {
			fail(e, ERR_PARSE);
		} catch (Exception e) {
			fail(e, ERR_VERIFY);
		}
	}

	/**
	 * 事后验证：签名包为BASE64编码的（可GZIP压缩的）PKCS#7签名包，只检查签名证书的颁发者
	 */
	public void NSAttachedAfterwardVerify(String signedMsg) {
		// Clearing before verifying ensures a failed call leaves no items from an earlier message.
		formItems.clear();
		fileItems.clear();
		total = 0;
		try {
			splitAfterwards(impl.afterwardsAttachedVerify(Base64.decode(signedMsg), tcs));
			errnum = 0;
		} catch (Exception e) {
			fail(e, ERR_VERIFY);
		}
	}

	/**
	 * Uses the plain argument rather than the text set by NSSetPlainText.
	 */
	public byte[] NSRAWSign(byte[] plain, String dn) {
		try {
			return ok(impl.rawSign(getPfx(dn), plain, sm2SignID));
		} catch (Exception e) {
			return fail(e, ERR_SIGN);
		}
	}

	public void NSVerifyPlainSignedMsg(byte[] plain, String signedMsg, X509Certificate cert) {
		try {
			impl.VerifySinglePlainSignedMsg(Base64.decode(signedMsg), plain, tcs, crlTable(), cert,
					sm2SignID, sm2CertID, true, true);
			errnum = 0;
		} catch (Exception e) {
			fail(e, ERR_VERIFY);
		}
	}

	public byte[] NSEncryptedEnvelop(String encDN) {
		try {
			// Encrypts the text set by NSSetPlainText using the configured algorithm index.
			return ok(impl.composeSingleEnvelopedMsg(plainText, getEncCert(encDN), encryptAlgorithm));
		} catch (Exception e) {
			return fail(e, ERR_ENVELOP);
		}
	}

	public void NSDecryptedEnvelop(byte[] envelopedMsg, String dn) {
		try {
			// The decrypted text is kept in impl and read through GetCommonPlainText; nothing is
			// returned here.
			impl.decomposeSingleEnvelopedMsg(Base64.decode(envelopedMsg), getPfx(dn));
			errnum = 0;
		} catch (Exception e) {
			fail(e, ERR_DECRYPT);
		}
	}

	public byte[] NSSignedAndEncryptedEnvelop(String signDN, String encDN) {
		try {
			// Signs with the signDN key store and encrypts for the encDN certificate in one call.
			return ok(impl.MSEnvelopedandSigned(plainText, getPfx(signDN), getEncCert(encDN),
					encryptAlgorithm));
		} catch (Exception e) {
			return fail(e, ERR_ENVELOP);
		}
	}

	public void NSDecryptedAndVerifiedEnvelop(byte[] envelopedMsg, String dn) {
		try {
			impl.MSDecrypedandVerify(Base64.decode(envelopedMsg), getPfx(dn), tcs, crlTable());
			errnum = 0;
		} catch (PKCS7ParseException e) {
			fail(e, ERR_PARSE);
		} catch (Exception e) {
			fail(e, ERR_VERIFY);
		}
	}

	/**
	 * 取签名证书信息：1.主题项 2.颁发者 3.有效期起始时间 4.有效期终止时间 5.序列号
	 */
	public String NSGetSignerCertInfo(int i) {
		return impl.getSignCertInfo(i);
	}

	/**
	 * 取加密证书（数字信封接收者）信息：1.主题项 2.颁发者 3.有效期起始时间 4.有效期终止时间 5.序列号
	 */
	public String NSGetReciptCertInfo(int i) {
		return impl.getEncCertInfo(i);
	}

	public X509Certificate NSGetSignCert() {
		return impl.getSignCertEntity();
	}

	/**
	 * 取验证签名或解密数字信封后的原文
	 */
	public byte[] GetCommonPlainText() {
		// Returns whatever impl holds from the most recent verify or decrypt.
		return impl.getContentData();
	}

	/*
	 * 事后验证的原文格式：8位十进制数N（表单部分的长度），N字节的表单部分（每项为8位十进制长度加内容），
	 * 8位十进制的文件部分总长度，然后是各文件：8位十进制总长度（含8位文件名长度、文件名和文件内容）、
	 * 8位十进制文件名长度、文件名、文件内容。不是此格式的原文没有表单项和文件。
	 */
	private void splitAfterwards(byte[] c) {
		try {
			int n = number(c, 0);
			// Each form item is an 8-digit length followed by that many bytes. Here pos walks from
			// 8 up to 8 + n.
			for (int pos = 8; pos < 8 + n;) {
				int len = number(c, pos);
				formItems.add(copy(c, pos + 8, len));
				pos += 8 + len;
			}
			total = number(c, n + 8);
			// File records start after the 8-digit form length, the form part and the 8-digit
			// total, that is at n + 16.
			for (int pos = n + 16; pos < c.length;) {
				int len = number(c, pos);
				int nameLen = number(c, pos + 8);
				fileItems.add(new byte[][] { copy(c, pos + 16, nameLen),
						copy(c, pos + 16 + nameLen, len - nameLen - 8) });
				pos += 8 + len;
			}
		} catch (RuntimeException e) {
			formItems.clear();
			fileItems.clear();
			total = 0;
		}
	}

	private static int number(byte[] c, int pos) {
		// Reads exactly 8 characters in the platform charset as a base-10 number; "00000042" gives
		// 42.
		return Integer.parseInt(new String(c, pos, 8), 10);
	}

	private static byte[] copy(byte[] c, int pos, int len) {
		byte[] b = new byte[len];
		// Throws when pos + len runs past the array or len is negative, which splitAfterwards
		// relies on to reject bad input.
		System.arraycopy(c, pos, b, 0, len);
		return b;
	}

	/**
	 * @return 事后验证原文中文件部分的总长度
	 */
	public int getTotle() {
		return total;
	}

	/**
	 * @return 事后验证原文的下一个表单项，没有时为空数组
	 */
	public byte[] GetFormItem() {
		// Removing the head hands out each item once, in message order.
		return formItems.isEmpty() ? new byte[0] : (byte[]) formItems.remove(0);
	}

	/**
	 * @return 事后验证原文的下一个文件 {文件名, 文件内容}，没有时为空数组
	 */
	public byte[][] GetFileInfo() {
		// Each element is {name, content}, removed so the next call returns the next file.
		return fileItems.isEmpty() ? new byte[0][] : (byte[][]) fileItems.remove(0);
	}
}
