/*
 * Wraps a Session's digest, sign, encrypt and decrypt calls and the CMS stream classes to produce
 * and check RSA signatures over byte arrays and files, accepting only MD5 or SHA1 digests. The
 * methods fall into three groups with a shared shape. PKCS#1 signatures are made directly through
 * the session. PKCS#7 messages over byte arrays are built with PKCS7SignedData. File messages are
 * written with CMSSignedDataStreamGenerator and read back with CMSSignedDataParser. Most
 * byte-array inputs and outputs are Base64 text. Verification methods leave flags, extracted
 * content and signer certificates on the instance, so getSignedContent and getSigerCert only
 * answer after a verification on the same object.
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.asn1.DERNull;
import com.lorvatix.util.pki.asn1.DERObjectIdentifier;
import com.lorvatix.util.pki.asn1.cms.Attribute;
import com.lorvatix.util.pki.asn1.cms.AttributeTable;
import com.lorvatix.util.pki.asn1.cms.CMSAttributes;
import com.lorvatix.util.pki.asn1.cms.Time;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.asn1.x509.AlgorithmIdentifier;
import com.lorvatix.util.pki.asn1.x509.DigestInfo;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cms.CMSException;
import com.lorvatix.util.pki.cms.CMSSignedData;
import com.lorvatix.util.pki.cms.CMSSignedDataParser;
import com.lorvatix.util.pki.cms.CMSSignedDataStreamGenerator;
import com.lorvatix.util.pki.cms.CMSTypedStream;
import com.lorvatix.util.pki.cms.SignerInformation;
import com.lorvatix.util.pki.cms.SignerInformationStore;
import com.lorvatix.util.pki.encoders.Base64;
import com.lorvatix.util.pki.pkcs.PKCS12;
import com.lorvatix.util.pki.pkcs.PKCS7SignedData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Signature工具类, 封装了对签名的各种操作 <br>
 */
public class SignatureUtil {
	/**
	 * 域名 MD5withRSAEncryption
	 */
	public final static String MD5_RSA = "MD5withRSAEncryption";
	/**
	 * 域名 SHA1withRSAEncryption
	 */
	public final static String SHA1_RSA = "SHA1withRSAEncryption";
	/**
	 * 域名 MD5
	 */
	public final static String MD5 = "MD5";
	/**
	 * 域名 SHA1
	 */
	public final static String SHA1 = "SHA1";

	/**
	 * Embedded content stored only by p7VerifySignMessage; no other method writes it, so
	 * getSignedContent returns whatever the last such call left here, or null.
	 */
	private byte[] signedContent = null;
	/**
	 * Every certificate found in the message store by the last file or time-stamp verification,
	 * held as java.security X509Certificate objects. It includes all certificates the message
	 * carries, not only those matched to a signer, and getSigerCert converts them to X509Cert on
	 * demand.
	 */
	private List signerCertsList = null;
	/**
	 * Signer certificates as X509Cert. The PKCS#7 message verifications store them directly, and
	 * getSigerCert rebuilds them from signerCertsList after a file verification.
	 */
	private X509Cert[] sigerX509Cert = null;

	/**
	 * Set by the file and time-stamp verifications and never cleared by the message ones; it tells
	 * getSigerCert to use signerCertsList.
	 */
	private boolean verifyFileOpt = false;

	/**
	 * Set by every PKCS#1 and PKCS#7 message verification and cleared by the file and time-stamp
	 * ones. getSigerCert tests it before verifyFileOpt, so a later message verification takes
	 * precedence over an earlier file verification.
	 */
	private boolean verifyMsgOpt = false;

	/**
	 * 对数据做HASH运算, 返回数据经Base64编码后的HASH值
	 * 
	 * @param src
	 *            需要做HASH运算的原文
	 * @param hashAlg
	 *            做HASH运算使用的算法,只支持MD5和SHA1算法
	 * @param session
	 *            Session对象
	 * @return byte[] HASH运算后的结果, 经过Base64编码
	 * @throws PKIException
	 */
	public byte[] hash(byte[] src, String hashAlg, Session session)
			throws PKIException {

		// The comparison is exact and case-sensitive, so only "MD5" and "SHA1" pass and names such
		// as "sha1" or "SHA-1" are rejected. A null hashAlg throws NullPointerException here
		// instead of PKIException.
		if (!hashAlg.equals(MD5) && !hashAlg.equals(SHA1)) {
			throw new PKIException("850923", "不支持的文摘算法类型");
		}

		// The raw digest is 16 bytes for MD5 or 20 bytes for SHA1, which Base64-encodes to 24 or
		// 28 characters. That text is the form p1SignByHash, p7SignByHash and the other ByHash
		// methods expect.
		byte[] hash = session.digest(new Mechanism(hashAlg), src);
		return Base64.encode(hash);
	}

	/**
	 * 对数据做HASH运算, 返回数据经Base64编码后的HASH值
	 * 
	 * @param sourceFilePath
	 *            需要做HASH运算的文件
	 * @param bufferSize
	 *            读取文件时的缓冲区字节大小
	 * @param hashAlg
	 *            做HASH运算使用的算法,只支持MD5和SHA1算法
	 * @param session
	 *            Session对象
	 * @return byte[] HASH运算后的结果, 经过Base64编码
	 * @throws PKIException
	 */
	public byte[] hash(String sourceFilePath, int bufferSize, String hashAlg,
			Session session) throws PKIException {

		// Uses the same check and error code as the byte-array overload, and runs it before the
		// file is opened, so an unsupported algorithm never touches the file system.
		if (!hashAlg.equals(MD5) && !hashAlg.equals(SHA1)) {
			throw new PKIException("850923", "不支持的文摘算法类型");
		}

		InputStream fis = null;
		try {
			// A path that cannot be opened becomes PKIException with its own code, and the
			// FileNotFoundException is kept as the cause.
			fis = new FileInputStream(sourceFilePath);
		} catch (FileNotFoundException ex) {
			throw new PKIException("850924", "对文件做HASH失败 " + ex.getMessage(),
					ex);
		}

		// The open stream and bufferSize go straight to the session, which produces one digest
		// over the whole file. The result is Base64-encoded like the byte-array overload.
		byte[] hash = session.digest(new Mechanism(hashAlg), fis, bufferSize);
		return Base64.encode(hash);
	}

	/**
	 * 对数据做PKCS#1签名, 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作
	 * 
	 * @param sourceData
	 *            要做签名的原文
	 * @param signAlg
	 *            签名算法，只支持MD5withRSAEncryption和SHA1withRSAEncryption算法
	 * @param privateKey
	 *            签名私钥
	 * @param session
	 *            Session对象
	 * @return byte[] 做完签名的Base64编码签名
	 * @throws PKIException
	 */
	public byte[] p1SignMessage(byte[] sourceData, String signAlg,
			JKey privateKey, Session session) throws PKIException {
		// The name must equal MD5_RSA or SHA1_RSA exactly, and the same string is passed on
		// unchanged as the Mechanism for session.sign.
		if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {
			throw new PKIException("850911", "不支持的签名算法");
		}
		// The session hashes and signs sourceData in one step. Only the signature is returned, so
		// the verifier must be given the same sourceData separately.
		byte[] signData = session
				.sign(new Mechanism(signAlg), privateKey, sourceData);
		return Base64.encode(signData);
	}

	/**
	 * 对HASH值做PKCS#1签名, 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作
	 * 
	 * @param hash
	 *            使用设备做HASH运算以后得到的Base64编码的值
	 * @param signAlg
	 *            签名算法，只支持MD5withRSAEncryption和SHA1withRSAEncryption算法
	 * @param privateKey
	 *            签名私钥
	 * @param session
	 *            Session对象
	 * @return byte[] 做完签名的Base64编码签名值
	 * @throws PKIException
	 */
	public byte[] p1SignByHash(byte[] hash, String signAlg, JKey privateKey,
			Session session) throws PKIException {
		// Unlike p1SignMessage, this path builds the PKCS#1 DigestInfo itself, so the signature
		// name only chooses which digest OID goes into it. Any other name is rejected with the
		// usual code.
		DERObjectIdentifier digestOID = null;
		if (signAlg.equals(MD5_RSA)) {
			digestOID = PKCSObjectIdentifiers.md5;
		} else {
			if (signAlg.equals(SHA1_RSA)) {
				digestOID = PKCSObjectIdentifiers.sha1;
			} else {
				throw new PKIException("850911", "不支持的签名算法");
			}
		}

		// The digest AlgorithmIdentifier carries an explicit DER NULL parameter.
		// p1VerifySignByHash rebuilds exactly this encoding and compares bytes, so the two methods
		// must stay in step.
		AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(digestOID,
				new DERNull());
		// hash is Base64 text, as returned by hash(). Decoded, it should be the raw digest of the
		// chosen algorithm, for example 20 bytes for SHA1, but its length is not checked here.
		DigestInfo digestInfo = new DigestInfo(digestAlg, Base64.decode(hash));
		// For SHA1 the DER DigestInfo is 35 bytes: 15 bytes of structure and OID plus the 20-byte
		// digest. For MD5 it is 34 bytes: 18 plus 16.
		byte[] bDigestInfo = Parser.writeDERObj2Bytes(digestInfo);
		// The DigestInfo goes through the session's RSA/ECB/PKCS1PADDING operation with the
		// private key. p1VerifySignByHash reverses this with the certificate's public key.
		byte[] encryptHash = session.encrypt(new Mechanism(
				"RSA/ECB/PKCS1PADDING"), privateKey, bDigestInfo);
		// The result is Base64 of the raw RSA output, one block whose length equals the key
		// modulus length.
		return Base64.encode(encryptHash);
	}

	/**
	 * 对签名做PKCS#1签名验证, 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作
	 * 
	 * @param sourceData
	 *            签名原文
	 * @param signData
	 *            Base64编码的签名值
	 * @param signAlg
	 *            签名算法，只支持MD5withRSAEncryption和SHA1withRSAEncryption算法
	 * @param signerCert
	 *            签名者证书
	 * @param session
	 *            Session对象
	 * @return boolean 验证结果
	 * @throws PKIException
	 */
	public boolean p1VerifySignMessage(byte[] sourceData, byte[] signData,
			String signAlg, X509Cert signerCert, Session session)
			throws PKIException {
		// Checked before anything is decoded; signData is Base64 and is decoded only inside the
		// verifySign call.
		if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {
			throw new PKIException("850911", "不支持的签名算法");
		}
		// Only the public key of signerCert is used, and the session repeats the digest over
		// sourceData with the named algorithm. A mismatch comes back as false rather than as an
		// exception.
		boolean verify = session.verifySign(new Mechanism(signAlg), signerCert
				.getPublicKey(), sourceData, Base64.decode(signData));
		// Marks that a message verification ran, so the getters stop throwing. This PKCS#1 path
		// does not touch signedContent or sigerX509Cert, so those keep their earlier values.
		verifyMsgOpt = true;
		return verify;
	}

	/**
	 * 对签名做PKCS#1签名验证, 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作
	 * 
	 * @param hash
	 *            使用设备做HASH运算以后得到的Base64编码的值
	 * @param signData
	 *            Base64编码的签名值
	 * @param signAlg
	 *            签名算法，只支持MD5withRSAEncryption和SHA1withRSAEncryption算法
	 * @param signerCert
	 *            签名者证书
	 * @param session
	 *            Session对象
	 * @return boolean 验证结果
	 * @throws PKIException
	 */
	public boolean p1VerifySignByHash(byte[] hash, byte[] signData,
			String signAlg, X509Cert signerCert, Session session)
			throws PKIException {
		// Rebuilds the same DigestInfo that p1SignByHash produces for this hash and algorithm, so
		// the recovered value can be compared byte for byte.
		DERObjectIdentifier digestOID = null;
		if (signAlg.equals(MD5_RSA)) {
			digestOID = PKCSObjectIdentifiers.md5;
		} else {
			if (signAlg.equals(SHA1_RSA)) {
				digestOID = PKCSObjectIdentifiers.sha1;
			} else {
				throw new PKIException("850911", "不支持的签名算法");
			}
		}

		AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(digestOID,
				new DERNull());
		DigestInfo digestInfo = new DigestInfo(digestAlg, Base64.decode(hash));
		byte[] bDigestInfo = Parser.writeDERObj2Bytes(digestInfo);

		// The Base64 signature is decoded and opened with the certificate's public key, which
		// recovers the DigestInfo that was padded and transformed at signing time.
		byte[] decryptHash = session.decrypt(new Mechanism(
				"RSA/ECB/PKCS1PADDING"), signerCert.getPublicKey(), Base64
				.decode(signData));
		// The flag is set before the comparison, so it is set whether or not the signature
		// matches.
		verifyMsgOpt = true;
		// Any difference returns false instead of throwing: another hash, another algorithm, or a
		// DigestInfo encoded without the NULL parameter. For example, a SHA1_RSA signature checked
		// as MD5_RSA recovers 35 bytes against an expected 34.
		return Arrays.equals(decryptHash, bDigestInfo);
	}

	/**
	 * 对数据做CMS签名,保存为PKCS#7内容对象<br>
	 * 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作<br>
	 * 返回的结果Base64编码, 头尾没有带版本号<br>
	 * 如果待签名原文需要带到签名结果中一起传送, encapsulated置为true, <br>
	 * 如果待签名原文不需要带到签名结果中一起传送, encapsulated置为false,
	 * 
	 * @param encapsulated
	 *            签名报文是否包含待签名的原文
	 * @param sourceData
	 *            待签名的原文
	 * @param signAlg
	 *            做签名的算法,只支持MD5withRSAEncryption和SHA1withRSAEncryption算法
	 * @param privateKey
	 *            做签名用的私钥
	 * @param signerCert
	 *            签名者证书
	 * @param session
	 *            Session对象
	 * 
	 * @return byte[] 返回Base64编码的PKCS#7格式签名报文, 头尾没有字符串 -----BEGIN PKCS7
	 *         -----和-----END PKCS7-----
	 * 
	 * @throws PKIException
	 */
	public byte[] p7SignMessage(boolean encapsulated, byte[] sourceData,
			String signAlg, JKey privateKey, X509Cert[] signerCert,
			Session session) throws PKIException {

		// Validated first, so an unsupported name never reaches PKCS7SignedData.
		if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {
			throw new PKIException("850911", "不支持的签名算法");
		}

		// A new PKCS7SignedData is made on each call and bound to the session that holds the
		// private key.
		PKCS7SignedData p7 = new PKCS7SignedData(session);
		Mechanism mechanism = null;
		// The signature name only picks the digest. PKCS7SignedData receives the mechanism MD5 or
		// SHA1, and the RSA part of the name is not passed on.
		if (signAlg.equals(MD5_RSA)) {
			mechanism = new Mechanism(MD5);
		} else {
			mechanism = new Mechanism(SHA1);
		}
		byte[] signData = null;
		// encapsulated decides whether sourceData is embedded in the message, and
		// PKCS7SignedData.DATA is the content type. The final argument is null in every call this
		// class makes.
		signData = p7.generateSignedData(encapsulated, PKCS7SignedData.DATA,
				sourceData, mechanism, privateKey, signerCert, null);
		// The signed-data result passes through generateSignedDataContent before Base64 encoding.
		// All five PKCS7SignedData-based producers in this class finish with this same step.
		signData = p7.generateSignedDataContent(signData);
		return Base64.encode(signData);
	}

	/**
	 * 对HASH值做CMS签名,保存为PKCS#7内容对象<br>
	 * 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作<br>
	 * 返回的结果Base64编码, 头尾没有带版本号<br>
	 * 
	 * @param hash
	 *            使用设备做HASH运算以后得到的原文的Base64编码HASH值
	 * @param signAlg
	 *            做签名的算法,只支持MD5withRSAEncryption和SHA1withRSAEncryption算法
	 * @param privateKey
	 *            做签名用的私钥
	 * @param signerCert
	 *            签名者证书
	 * @param session
	 *            Session对象
	 * 
	 * @return byte[] 返回Base64编码的PKCS#7格式签名报文, 头尾没有字符串 -----BEGIN PKCS7
	 *         -----和-----END PKCS7-----
	 * 
	 * @throws PKIException
	 */
	public byte[] p7SignByHash(byte[] hash, String signAlg, JKey privateKey,
			X509Cert[] signerCert, Session session) throws PKIException {

		// Same algorithm gate as p7SignMessage. Only the name decides the digest mechanism below;
		// the decoded hash must already be a digest of that kind.
		if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {
			throw new PKIException("850911", "不支持的签名算法");
		}

		PKCS7SignedData p7 = new PKCS7SignedData(session);
		Mechanism mechanism = null;
		if (signAlg.equals(MD5_RSA)) {
			mechanism = new Mechanism(MD5);
		} else {
			mechanism = new Mechanism(SHA1);
		}
		byte[] signData = null;
		// The Base64 hash is decoded to raw digest bytes. There is no encapsulated flag, because
		// only a digest is available and there is no content to embed.
		signData = p7.generateSignedDataByHash(PKCS7SignedData.DATA, Base64
				.decode(hash), mechanism, privateKey, signerCert, null);
		signData = p7.generateSignedDataContent(signData);
		return Base64.encode(signData);
	}

	/**
	 * 对已经使用CMS方式签名过的签名报文再次做签名<br>
	 * 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作<br>
	 * 返回的结果Base64编码, 头尾没有带版本号<br>
	 * 
	 * @param signedData
	 *            已经做过签名的签名报文,必须是Base64编码过的PKCS#7报文
	 * @param signAlg
	 *            做签名的算法,只支持MD5withRSAEncryption和SHA1withRSAEncryption算法
	 * @param privateKey
	 *            做签名用的私钥
	 * @param signerCert
	 *            签名者证书
	 * @param session
	 *            Session对象
	 * 
	 * @return byte[] 返回Base64编码的PKCS#7格式签名报文, 头尾没有字符串 -----BEGIN PKCS7
	 *         -----和-----END PKCS7-----
	 * 
	 * @throws PKIException
	 */
	public byte[] p7ReSignMessage(byte[] signedData, String signAlg,
			JKey privateKey, X509Cert[] signerCert, Session session)
			throws PKIException {
		// Same algorithm gate as the other PKCS#7 producers, checked before the existing message
		// is loaded.
		if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {
			throw new PKIException("850911", "不支持的签名算法");
		}

		PKCS7SignedData p7 = new PKCS7SignedData(session);
		// signedData must be Base64 PKCS#7 text. loadBase64 fills p7 with the existing message
		// before reSignSignedData adds a signer to it.
		p7.loadBase64(signedData);

		Mechanism mechanism = null;
		if (signAlg.equals(MD5_RSA)) {
			mechanism = new Mechanism(MD5);
		} else {
			mechanism = new Mechanism(SHA1);
		}
		byte[] signData = null;
		// The overload without source data is used here, so the new signature depends only on the
		// loaded message and the key. p7ReSignMessageDetached passes srcData instead, and
		// p7ReSignByHash passes a digest.
		signData = p7.reSignSignedData(mechanism, privateKey, signerCert, null);
		signData = p7.generateSignedDataContent(signData);
		return Base64.encode(signData);
	}

	/**
	 * 对已经使用CMS方式签名过的签名报文再次做签名<br>
	 * 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作<br>
	 * 返回的结果Base64编码, 头尾没有带版本号<br>
	 * 
	 * @param srcData
	 *            签名原文
	 * @param signedData
	 *            已经做过签名的签名报文 ,必须是Base64编码过的PKCS#7报文
	 * @param signAlg
	 *            做签名的算法,只支持MD5withRSAEncryption和SHA1withRSAEncryption算法
	 * @param privateKey
	 *            做签名用的私钥
	 * @param signerCert
	 *            签名者证书
	 * @param session
	 *            Session对象
	 * 
	 * @return byte[] 返回Base64编码的PKCS#7格式签名报文, 头尾没有字符串 -----BEGIN PKCS7
	 *         -----和-----END PKCS7-----
	 * 
	 * @throws PKIException
	 */
	public byte[] p7ReSignMessageDetached(byte[] srcData, byte[] signedData,
			String signAlg, JKey privateKey, X509Cert[] signerCert,
			Session session) throws PKIException {

		if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {
			throw new PKIException("850911", "不支持的签名算法");
		}

		PKCS7SignedData p7 = new PKCS7SignedData(session);
		// The existing detached message is loaded first. The original data comes separately in
		// srcData because the message does not hold it.
		p7.loadBase64(signedData);

		Mechanism mechanism = null;
		if (signAlg.equals(MD5_RSA)) {
			mechanism = new Mechanism(MD5);
		} else {
			mechanism = new Mechanism(SHA1);
		}
		byte[] signData = null;
		// srcData is supplied alongside the loaded message, so a signer can be added to a message
		// that does not embed its content.
		signData = p7.reSignSignedData(srcData, mechanism, privateKey,
				signerCert, null);
		signData = p7.generateSignedDataContent(signData);
		return Base64.encode(signData);
	}

	/**
	 * 使用HASH值对已经使用CMS方式签名过的签名报文再次做签名<br>
	 * 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作<br>
	 * 返回的结果Base64编码, 头尾没有带版本号<br>
	 * 
	 * @param hash
	 *            使用设备做HASH运算以后得到的原文的Base64编码的HASH值
	 * @param signedData
	 *            已经做过签名的签名报文 ,必须是Base64编码过的PKCS#7报文
	 * @param signAlg
	 *            做签名的算法,只支持MD5withRSAEncryption和SHA1withRSAEncryption算法
	 * @param privateKey
	 *            做签名用的私钥
	 * @param signerCert
	 *            签名者证书
	 * @param session
	 *            Session对象
	 * 
	 * @return byte[] 返回Base64编码的PKCS#7格式签名报文, 头尾没有字符串 -----BEGIN PKCS7
	 *         -----和-----END PKCS7-----
	 * 
	 * @throws PKIException
	 */
	public byte[] p7ReSignByHash(byte[] hash, byte[] signedData,
			String signAlg, JKey privateKey, X509Cert[] signerCert,
			Session session) throws PKIException {
		if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {
			throw new PKIException("850911", "不支持的签名算法");
		}

		PKCS7SignedData p7 = new PKCS7SignedData(session);
		// The existing message is loaded, and the new signer below is given only the decoded
		// digest, so the content itself is never needed.
		p7.loadBase64(signedData);

		Mechanism mechanism = null;
		if (signAlg.equals(MD5_RSA)) {
			mechanism = new Mechanism(MD5);
		} else {
			mechanism = new Mechanism(SHA1);
		}
		byte[] signData = null;
		// hash is Base64-decoded to the raw digest before it reaches reSignSignedDataByHash.
		signData = p7.reSignSignedDataByHash(Base64.decode(hash), mechanism,
				privateKey, signerCert, null);
		signData = p7.generateSignedDataContent(signData);
		return Base64.encode(signData);
	}

	/**
	 * 对Base64编码格式的PKCS#7签字内容做验证,用于对签名和已签名数据分开的签名结果验签, 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作
	 * 
	 * @param sourceData
	 *            原文数据
	 * @param signData
	 *            要验证的Base64编码的签名报文数据
	 * @param session
	 *            Session对象
	 * @return boolean true: 对象的签名验证通过,false: 验证失败
	 * @throws PKIException
	 */
	public boolean p7VerifySignMessageDetached(byte[] sourceData,
			byte[] signData, Session session) throws PKIException {
		// Each verification parses into a new PKCS7SignedData, so no parsed state is carried
		// between calls except what the fields below keep.
		PKCS7SignedData p7 = new PKCS7SignedData(session);
		p7.loadBase64(signData);
		// The external sourceData is checked against the message's signatures; this is for
		// messages that do not embed their content.
		boolean verifyed = p7.verifyP7SignedData(sourceData);
		// The flag and the signer certificates are recorded even when verification returns false.
		// signedContent is not updated by this detached path.
		verifyMsgOpt = true;
		// getSigerCert returns this array as long as verifyMsgOpt stays set.
		sigerX509Cert = p7.getSignerCerts();
		return verifyed;
	}

	/**
	 * 对Base64编码格式的PKCS#7签字内容做验证,用于对签名和已签名数据分开的签名结果验签, 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作
	 * 
	 * @param hash
	 *            使用设备做HASH运算以后得到的原文的Base64编码的HASH值数据
	 * @param signData
	 *            要验证的Base64编码的签名报文数据
	 * @param session
	 *            Session对象
	 * @return boolean true: 对象的签名验证通过,false: 验证失败
	 * @throws PKIException
	 */
	public boolean p7VerifySignByHash(byte[] hash, byte[] signData,
			Session session) throws PKIException {
		// Same flow as the detached check, except that the caller supplies a digest instead of the
		// content.
		PKCS7SignedData p7 = new PKCS7SignedData(session);
		p7.loadBase64(signData);
		// The Base64 hash is decoded to raw digest bytes, so the original data is never read.
		boolean verifyed = p7.verifyP7SignedDataByHash(Base64.decode(hash));
		verifyMsgOpt = true;
		sigerX509Cert = p7.getSignerCerts();
		return verifyed;
	}

	/**
	 * 对Base64编码格式的PKCS#7签字内容做验证,用于对签名和已签名数据一并进行的签名结果的验签, 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作
	 * 
	 * @param signData
	 *            要验证的Base64编码的签名报文数据
	 * @param session
	 *            Session对象
	 * @return boolean true: 对象的签名验证通过,false: 验证失败
	 * @throws PKIException
	 */
	public boolean p7VerifySignMessage(byte[] signData, Session session)
			throws PKIException {
		// For messages that embed their content; no external data is passed to verifyP7SignedData.
		PKCS7SignedData p7 = new PKCS7SignedData(session);
		p7.loadBase64(signData);
		// The boolean is the verdict, and the content and certificates below are captured
		// regardless of it.
		boolean verifyed = p7.verifyP7SignedData();
		verifyMsgOpt = true;
		// This is the only method that stores embedded content, and getSignedContent returns it.
		signedContent = p7.getContent();
		sigerX509Cert = p7.getSignerCerts();
		return verifyed;
	}

	/**
	 * 获取验证签名报文得到的签名原文<br>
	 * 只有在执行p7VerifySignMessage(byte[] signData, Session
	 * session)后才有可能返回相应的签名原文
	 * 
	 * @return byte[] 返回签名报文里包含的原文
	 * @throws PKIException
	 */
	public byte[] getSignedContent() throws PKIException {
		// Only verifyMsgOpt is tested. After a file or time-stamp verification, which clear it,
		// this throws even though a verification did run.
		if (!verifyMsgOpt) {
			throw new PKIException("850913", "没有执行验签名操作");
		}
		return signedContent;
	}

	/**
	 * 获取验证签名报文得到的签名者证书<br>
	 * 只有在执行过验签名操作后才有可能返回相应的签名者证书
	 * 
	 * @return X509Cert[] 返回签名者证书
	 * @throws PKIException
	 */
	public X509Cert[] getSigerCert() throws PKIException {
		// If a message verification ran last, the stored array is returned as-is, even when
		// verifyFileOpt is still set from an earlier file verification.
		if (verifyMsgOpt == true) {
			return sigerX509Cert;
		} else {
			if (verifyFileOpt == true) {

				// The list comes from the last file or time-stamp verification. An empty store
				// gives null rather than an empty array.
				int size = signerCertsList.size();
				if (size == 0) {
					return null;
				} else {
					// In this branch the array is rebuilt on each call, replacing anything
					// sigerX509Cert held before.
					sigerX509Cert = new X509Cert[size];
					for (int i = 0; i < size; i++) {
						try {
							// Each certificate is re-encoded to DER and parsed into an X509Cert,
							// and list order is kept. For example, a message with two certificates
							// yields a two-element array in store order.
							sigerX509Cert[i] = new X509Cert(
									((X509Certificate) signerCertsList.get(i))
											.getEncoded());
						} catch (CertificateEncodingException ex) {
							// Encoding failures get their own error code, and the original
							// exception is kept as the cause.
							throw new PKIException(
									"850915",
									"获得签名者证书的X509Certificate编码失败 "
											+ ex.getMessage(), ex);
						}
					}
					return sigerX509Cert;
				}
			} else {
				// Neither a message nor a file or time-stamp verification has run on this
				// instance.
				throw new PKIException("850913", "没有执行验签名操作");
			}
		}
	}

	/**
	 * 对本地文件做CMS签名,保存为PKCS#7内容对象<br>
	 * 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作<br>
	 * 如果待签名原文需要带到签名结果中一起传送, encapsulated置为true, <br>
	 * 如果待签名原文不需要带到签名结果中一起传送, encapsulated置为false,
	 * 
	 * @param encapsulated
	 *            签名报文是否包含待签名的原文
	 * @param srcFilePath
	 *            待签名原文在文件中的路径
	 * @param signFilePath
	 *            签名结果文件保存的路径
	 * @param bufferSize
	 *            做签名时的缓冲区字节大小
	 * @param signAlg
	 *            做签名的算法,只支持MD5withRSAEncryption和SHA1withRSAEncryption算法
	 * @param privateKey
	 *            做签名用的私钥
	 * @param signerCert
	 *            签名者证书
	 * @param session
	 *            Session对象
	 * 
	 * @throws PKIException
	 */
	public void p7SignFile(boolean encapsulated, String srcFilePath,
			String signFilePath, int bufferSize, String signAlg,
			JKey privateKey, X509Cert signerCert, Session session)
			throws PKIException {
		// Rejected before the generator, certificate store or output file is created.
		if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {
			throw new PKIException("850911", "不支持的签名算法");
		}

		// The generator takes content through an OutputStream instead of a byte array, and it uses
		// the session for the signing operation.
		CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(
				session);
		// bufferSize is used in four places: the generator, both buffered wrappers and the read
		// array. A value of 0 or less makes the buffered wrappers throw IllegalArgumentException.
		gen.setBufferSize(bufferSize);
		// MD5_RSA selects the md5 OID. Any other name, which after the gate above can only be
		// SHA1_RSA, selects sha1.
		String digestOID = PKCSObjectIdentifiers.sha1.getId();
		if (signAlg.equals(MD5_RSA)) {
			digestOID = PKCSObjectIdentifiers.md5.getId();
		} else {
			digestOID = PKCSObjectIdentifiers.sha1.getId();
		}

		try {
			// Key, certificate and digest OID are registered before open(). All three checked
			// exceptions map to the same error code.
			gen.addSigner(privateKey, signerCert, digestOID);
		} catch (InvalidKeyException ex2) {
			throw new PKIException("850912", "产生文件签名失败 " + ex2.getMessage(),
					ex2);
		} catch (NoSuchProviderException ex2) {
			throw new PKIException("850912", "产生文件签名失败 " + ex2.getMessage(),
					ex2);
		} catch (NoSuchAlgorithmException ex2) {
			throw new PKIException("850912", "产生文件签名失败 " + ex2.getMessage(),
					ex2);
		}

		// Only the signer's own certificate is embedded. It is converted to a java.security
		// certificate because CertStore works with those.
		List certList = new ArrayList();
		certList.add(Parser.convertX509Cert(signerCert));

		CertStore certs = null;
		try {
			// A "Collection" CertStore from the provider named "BC" wraps the list, so the
			// generator can take it through addCertificatesAndCRLs.
			certs = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(certList), "BC");
		} catch (NoSuchProviderException ex) {
			throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
		} catch (InvalidAlgorithmParameterException ex) {
			throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
		}

		try {
			// Certificates must be added before open(), because the generator is configured before
			// any content flows.
			gen.addCertificatesAndCRLs(certs);
		} catch (CMSException ex1) {
			throw new PKIException("850912", "产生文件签名失败 " + ex1.getMessage(),
					ex1);
		} catch (CertStoreException ex1) {
			throw new PKIException("850912", "产生文件签名失败 " + ex1.getMessage(),
					ex1);
		}

		File file = new File(signFilePath);

		FileOutputStream fos = null;

		try {
			// FileOutputStream creates or truncates signFilePath here, before any source byte is
			// read.
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException ex) {
			throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
		}

		try {
			// encapsulated decides whether the content bytes written below are also copied into
			// the output. The signature is computed over them in both cases.
			OutputStream sigOut = gen.open(fos, encapsulated);
			BufferedOutputStream bfOut = new BufferedOutputStream(sigOut,
					bufferSize);

			FileInputStream srcFIS = new FileInputStream(srcFilePath);
			BufferedInputStream srcBufIS = new BufferedInputStream(srcFIS,
					bufferSize);

			// available() gives the expected length that bounds the loop. For example, a 1200-byte
			// file read with bufferSize 512 arrives as 512, 512 and 176 bytes, and the loop ends
			// at 1200.
			int fileLen = srcFIS.available();
			int readTotalLen = 0;
			byte[] data = new byte[bufferSize];

			while (readTotalLen < fileLen) {
				int readLen = srcBufIS.read(data);
				// A -1 before the expected length is reached is treated as a read error, while -1
				// exactly at the length just ends the loop.
				if (readLen != -1) {
					bfOut.write(data, 0, readLen);
					readTotalLen = readTotalLen + readLen;
				} else {
					if (fileLen == readTotalLen) {
						break;
					} else {
						throw new Exception("读取原文数据错误");
					}
				}
			}

			// Closing bfOut flushes the last buffered chunk into sigOut. sigOut is closed before
			// fos so that anything the generator writes on close still reaches the file.
			srcBufIS.close();
			bfOut.close();
			sigOut.close();
			fos.close();
		} catch (Exception ex) {
			// Any streaming failure, including the read error above, becomes PKIException with the
			// same code as the setup errors.
			throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
		}

	}

	/**
	 * 对本地文件做CMS签名,保存为PKCS#7内容对象<br>
	 * 返回的签名报文里不包含明文<br>
	 * 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作<br>
	 * 返回的结果Base64编码, 头尾没有带版本号<br>
	 * 
	 * @param srcFilePath
	 *            待签名原文在文件中的路径
	 * @param bufferSize
	 *            做签名时的缓冲区字节大小
	 * @param signAlg
	 *            做签名的算法,只支持MD5withRSAEncryption和SHA1withRSAEncryption算法
	 * @param privateKey
	 *            做签名用的私钥
	 * @param signerCert
	 *            签名者证书
	 * @param session
	 *            Session对象
	 * 
	 * @return byte[] 返回Base64编码的PKCS#7格式签名报文, 头尾没有字符串 -----BEGIN PKCS7
	 *         -----和-----END PKCS7-----
	 * 
	 * @throws PKIException
	 */
	public byte[] p7SignFileDetachedOutMsg(String srcFilePath, int bufferSize,
			String signAlg, JKey privateKey, X509Cert signerCert,
			Session session) throws PKIException {
		// Same gate and setup as p7SignFile. The difference is that the output is collected in
		// memory and returned as Base64.
		if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {
			throw new PKIException("850911", "不支持的签名算法");
		}

		CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(
				session);
		gen.setBufferSize(bufferSize);

		// The digest OID is chosen as in p7SignFile: md5 for MD5_RSA, otherwise sha1.
		String digestOID = PKCSObjectIdentifiers.sha1.getId();
		if (signAlg.equals(MD5_RSA)) {
			digestOID = PKCSObjectIdentifiers.md5.getId();
		} else {
			digestOID = PKCSObjectIdentifiers.sha1.getId();
		}

		try {
			gen.addSigner(privateKey, signerCert, digestOID);
		} catch (InvalidKeyException ex2) {
			throw new PKIException("850912", "产生文件签名失败 " + ex2.getMessage(),
					ex2);
		} catch (NoSuchProviderException ex2) {
			throw new PKIException("850912", "产生文件签名失败 " + ex2.getMessage(),
					ex2);
		} catch (NoSuchAlgorithmException ex2) {
			throw new PKIException("850912", "产生文件签名失败 " + ex2.getMessage(),
					ex2);
		}

		List certList = new ArrayList();
		// Only the signer's certificate is embedded, converted for use in a java.security
		// CertStore.
		certList.add(Parser.convertX509Cert(signerCert));

		CertStore certs = null;
		try {
			certs = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(certList), "BC");
		} catch (NoSuchProviderException ex) {
			throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
		} catch (InvalidAlgorithmParameterException ex) {
			throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
		}

		try {
			gen.addCertificatesAndCRLs(certs);
		} catch (CMSException ex1) {
			throw new PKIException("850912", "产生文件签名失败 " + ex1.getMessage(),
					ex1);
		} catch (CertStoreException ex1) {
			throw new PKIException("850912", "产生文件签名失败 " + ex1.getMessage(),
					ex1);
		}

		// The whole CMS output is held in this in-memory buffer; the content is not, because it is
		// never embedded.
		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();

		try {
			// false means the content is not embedded, so the returned message is detached. It
			// must be checked together with the file, for example by
			// p7VerifySignFileDetachedOutMsg.
			OutputStream sigOut = gen.open(byteArrayOS, false);
			BufferedOutputStream bfOut = new BufferedOutputStream(sigOut,
					bufferSize);

			FileInputStream srcFIS = new FileInputStream(srcFilePath);
			BufferedInputStream srcBufIS = new BufferedInputStream(srcFIS,
					bufferSize);

			// Same length-bounded read loop as p7SignFile: a -1 before the expected length throws,
			// a -1 exactly at it stops.
			int fileLen = srcFIS.available();
			int readTotalLen = 0;
			byte[] data = new byte[bufferSize];

			while (readTotalLen < fileLen) {
				int readLen = srcBufIS.read(data);
				if (readLen != -1) {
					bfOut.write(data, 0, readLen);
					readTotalLen = readTotalLen + readLen;
				} else {
					if (fileLen == readTotalLen) {
						break;
					} else {
						throw new Exception("读取原文数据错误");
					}
				}
			}

			srcBufIS.close();
			// bfOut flushes into sigOut before sigOut closes, so the generator has received every
			// byte before it completes the structure.
			bfOut.close();
			sigOut.close();
			byteArrayOS.close();
			// The buffer is read only after sigOut has closed, so it includes everything the
			// generator writes on close.
			return Base64.encode(byteArrayOS.toByteArray());
		} catch (Exception ex) {
			throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
		}
	}

	/**
	 * 使用CMS方式对本地文件进行多人连续签名 <br>
	 * 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作<br>
	 * 
	 * @param srcFilePath
	 *            原文文件在本地路径
	 * @param origiSignFilePath
	 *            原始的签名报文在本地路径
	 * @param reSignFilePath
	 *            最后生成的签名报文在本地的路径
	 * @param bufferSize
	 *            做签名时的缓冲区字节大小
	 * @param signAlg
	 *            做签名的算法,只支持MD5withRSAEncryption和SHA1withRSAEncryption算法
	 * @param privateKey
	 *            本人的签名私钥
	 * @param signerCert
	 *            本人的签名证书
	 * @param session
	 *            Session对象
	 * @throws PKIException
	 */
	public void p7ReSignFileDetached(String srcFilePath,
			String origiSignFilePath, String reSignFilePath, int bufferSize,
			String signAlg, JKey privateKey, X509Cert signerCert,
			Session session) throws PKIException {

		// The algorithm is checked outside the try, so an unsupported name gets its own error code
		// instead of the generic signing failure.
		if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {
			throw new PKIException("850911", "不支持的签名算法");
		}

		try {
			FileInputStream signData = new FileInputStream(origiSignFilePath);
			BufferedInputStream bis = new BufferedInputStream(signData,
					bufferSize);

			// The whole existing message is parsed into a CMSSignedData from the file. Its
			// certificates and signer infos are then carried into the new message.
			CMSSignedData originalSignedData = new CMSSignedData(bis);
			CertStore originalCertCrlStore = originalSignedData
					.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore originalSignerInfo = originalSignedData
					.getSignerInfos();
			// getCertificates(null) selects every certificate in the original store; they are
			// appended after the new signer's certificate below.
			Collection certStore = originalCertCrlStore.getCertificates(null);

			String digestOID = PKCSObjectIdentifiers.sha1.getId();
			if (signAlg.equals(MD5_RSA)) {
				digestOID = PKCSObjectIdentifiers.md5.getId();
			} else {
				digestOID = PKCSObjectIdentifiers.sha1.getId();
			}

			// reSignFilePath is opened for writing only after the original message has been parsed
			// from origiSignFilePath.
			FileOutputStream fos2 = new FileOutputStream(reSignFilePath);
			CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(
					session);
			gen.setBufferSize(bufferSize);
			// The new signer is registered first, and then the original SignerInformationStore is
			// handed to addSigners so the earlier signer infos are written next to it.
			gen.addSigner(privateKey, signerCert, digestOID);
			gen.addSigners(originalSignerInfo);

			List certList = new ArrayList();

			// The certificate list is the new signer's certificate followed by every certificate
			// from the original message.
			certList.add(Parser.convertX509Cert(signerCert));
			certList.addAll(certStore);

			CertStore newCerts = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(certList), "BC");

			gen.addCertificatesAndCRLs(newCerts);

			// open(fos2) is called without an encapsulation flag, unlike p7SignFile. The source
			// file bytes written below feed the new signature.
			OutputStream sigOut = gen.open(fos2);
			BufferedOutputStream bfOut2 = new BufferedOutputStream(sigOut,
					bufferSize);

			FileInputStream srcFIS2 = new FileInputStream(srcFilePath);
			BufferedInputStream srcBufIS2 = new BufferedInputStream(srcFIS2,
					bufferSize);

			// Same length-bounded read loop as p7SignFile, here over the source file that the
			// original signers signed.
			int fileLen2 = srcFIS2.available();
			int readTotalLen2 = 0;
			byte[] data2 = new byte[bufferSize];

			while (readTotalLen2 < fileLen2) {
				int readLen2 = srcBufIS2.read(data2);
				if (readLen2 != -1) {
					bfOut2.write(data2, 0, readLen2);
					readTotalLen2 = readTotalLen2 + readLen2;
				} else {
					if (fileLen2 == readTotalLen2) {
						break;
					} else {
						throw new Exception("读取数据错误");
					}
				}
			}
			// bfOut2 is closed before fos2 so the buffered bytes and the generator's final output
			// reach the file. bis is closed only after the original message has been fully used.
			srcBufIS2.close();
			bfOut2.close();
			bis.close();
			fos2.close();
		} catch (Exception ex) {
			// Parsing, certificate-store, generator and I/O failures all surface with this one
			// code.
			throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
		}

	}

	/**
	 * 使用CMS方式对本地文件进行多人连续签名，签名报文里不夹带明文 <br>
	 * 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作<br>
	 * 
	 * @param srcFilePath
	 *            原文文件在本地路径
	 * @param origiSignData
	 *            原始的签名报文
	 * @param bufferSize
	 *            做签名时的缓冲区字节大小
	 * @param signAlg
	 *            做签名的算法,只支持MD5withRSAEncryption和SHA1withRSAEncryption算法
	 * @param privateKey
	 *            本人的签名私钥
	 * @param signerCert
	 *            本人的签名证书
	 * @param session
	 *            Session对象
	 * @return byte[] 返回Base64编码的PKCS#7格式签名报文
	 * @throws PKIException
	 */
	public byte[] p7ReSignFileDetachedOutMsg(String srcFilePath,
			byte[] origiSignData, int bufferSize, String signAlg,
			JKey privateKey, X509Cert signerCert, Session session)
			throws PKIException {
		// Same co-signing as p7ReSignFileDetached, but the original message comes in as Base64
		// bytes and the result goes back as Base64 bytes instead of files.
		if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {
			throw new PKIException("850911", "不支持的签名算法");
		}
		try {

			// origiSignData is Base64 text, for example the return value of
			// p7SignFileDetachedOutMsg, and it is decoded before parsing.
			ByteArrayInputStream byteArrayIS = new ByteArrayInputStream(Base64
					.decode(origiSignData));
			BufferedInputStream bis = new BufferedInputStream(byteArrayIS,
					bufferSize);
			// CMSSignedData reads the decoded message in full, so its signer infos and
			// certificates are available below.
			CMSSignedData originalSignedData = new CMSSignedData(bis);
			CertStore originalCertCrlStore = originalSignedData
					.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore originalSignerInfo = originalSignedData
					.getSignerInfos();
			Collection certStore = originalCertCrlStore.getCertificates(null);
			String digestOID = PKCSObjectIdentifiers.sha1.getId();
			if (signAlg.equals(MD5_RSA)) {
				digestOID = PKCSObjectIdentifiers.md5.getId();
			} else {
				digestOID = PKCSObjectIdentifiers.sha1.getId();
			}

			ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
			CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(
					session);
			gen.setBufferSize(bufferSize);
			// The new signer is registered before the original signer infos are passed to
			// addSigners.
			gen.addSigner(privateKey, signerCert, digestOID);
			gen.addSigners(originalSignerInfo);

			List certList = new ArrayList();

			certList.add(Parser.convertX509Cert(signerCert));
			// The certificate list is the new signer's certificate followed by every certificate
			// from the original message.
			certList.addAll(certStore);

			CertStore newCerts = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(certList), "BC");

			gen.addCertificatesAndCRLs(newCerts);

			// The output goes to memory. The returned Base64 text has the same form as the input,
			// so it can be passed back to this method for a further signer.
			OutputStream sigOut = gen.open(byteArrayOS);
			BufferedOutputStream bfOut2 = new BufferedOutputStream(sigOut,
					bufferSize);

			FileInputStream srcFIS2 = new FileInputStream(srcFilePath);
			BufferedInputStream srcBufIS2 = new BufferedInputStream(srcFIS2,
					bufferSize);

			int fileLen2 = srcFIS2.available();
			int readTotalLen2 = 0;
			byte[] data2 = new byte[bufferSize];
			// Same length-bounded read of the source file as the other file signers.
			while (readTotalLen2 < fileLen2) {
				int readLen2 = srcBufIS2.read(data2);
				if (readLen2 != -1) {
					bfOut2.write(data2, 0, readLen2);
					readTotalLen2 = readTotalLen2 + readLen2;
				} else {
					if (fileLen2 == readTotalLen2) {
						break;
					} else {
						throw new Exception("读取数据错误");
					}
				}
			}

			srcBufIS2.close();
			bfOut2.close();
			bis.close();
			byteArrayOS.close();
			// The buffer is read only after bfOut2, and with it sigOut, has been closed, so the
			// generator's final output is included.
			return Base64.encode(byteArrayOS.toByteArray());
		} catch (Exception ex) {
			throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
		}
	}

	/**
	 * 对文件做CMS验签名,签名报文和已签名数据分开 在获取原文时需要读取报文所带的证书链验证获取的原文是否是报文里的原文, 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作
	 * 
	 * @param srcFilePath
	 *            待验证签名的原文所在本地路径
	 * @param signFilePath
	 *            验证原文所用的签名报文所在本地路径
	 * @param bufferSize
	 *            做签名验证时的缓冲区字节大小
	 * @param session
	 *            Session对象
	 * @return boolean true: 对象的签名验证通过,false: 验证失败
	 * @throws PKIException
	 */
	public boolean p7VerifySignFileDetached(String srcFilePath,
			String signFilePath, int bufferSize, Session session)
			throws PKIException {

		FileInputStream fis = null;
		try {
			// The signature file is opened first. A missing signature file or source file gives
			// the same error code.
			fis = new FileInputStream(signFilePath);
		} catch (FileNotFoundException ex) {
			throw new PKIException("850914", "解析文件签名失败 " + ex.getMessage(), ex);
		}

		// The signature stream is buffered with bufferSize, and a value of 0 or less throws
		// IllegalArgumentException here.
		BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);

		FileInputStream srcFis = null;
		try {
			srcFis = new FileInputStream(srcFilePath);
		} catch (FileNotFoundException ex1) {
			throw new PKIException("850914", "解析文件签名失败 " + ex1.getMessage(),
					ex1);
		}
		// The source file is wrapped as content of type data and given to the parser as the
		// detached content that the signatures cover.
		CMSTypedStream cmsTypeStream = new CMSTypedStream(
				PKCSObjectIdentifiers.data.getId(), srcFis, bufferSize);
		CMSSignedDataParser sp = null;
		boolean verify = false;
		try {
			// The parser gets the external content stream and the signature stream together.
			sp = new CMSSignedDataParser(cmsTypeStream, bis);

			// The content is read through completely before certificates and signer infos are
			// requested, matching the order in which the parser consumes the message.
			sp.getSignedContent().drain();

			CertStore certStore = sp.getCertificatesAndCRLs("Collection", "BC");

			SignerInformationStore signers = sp.getSignerInfos();

			Collection c = signers.getSigners();
			Iterator it = c.iterator();

			// Each signer's certificate is looked up in the message's own store by signer
			// identifier, and the first match is used.
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = certStore.getCertificates(signer
						.getSID());

				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();

				// verify holds the latest result, and the loop stops at the first failure. So true
				// means every signer passed, and a message with no signers returns false.
				verify = signer.verify(cert, "BC");
				if (verify == false) {
					break;
				}
			}

			// Every certificate in the store is kept, whether or not it belongs to a signer, for
			// getSigerCert to convert later.
			Collection certColl = certStore.getCertificates(null);
			Iterator certIntera = certColl.iterator();
			signerCertsList = new ArrayList();
			while (certIntera.hasNext()) {
				signerCertsList.add(certIntera.next());
			}

			sp.close();
			// The flags switch to file mode. getSigerCert will now read signerCertsList, and
			// getSignedContent throws until a message verification runs.
			verifyFileOpt = true;
			verifyMsgOpt = false;
			return verify;
		} catch (Exception ex2) {
			// Parsing, lookup and verification failures all end here as PKIException. That
			// includes a signer with no matching certificate, because iterating an empty
			// collection throws.
			throw new PKIException("850914", "解析文件签名失败 " + ex2.getMessage(),
					ex2);
		}
	}

	/**
	 * 对文件做CMS验签名,签名报文和已签名数据分开 在获取原文时需要读取报文所带的证书链验证获取的原文是否是报文里的原文, 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作
	 * 
	 * @param srcFilePath
	 *            待验证签名的原文所在本地路径
	 * @param signData
	 *            验证原文所用的签名报文
	 * @param bufferSize
	 *            做签名验证时的缓冲区字节大小
	 * @param session
	 *            Session对象
	 * @return boolean true: 对象的签名验证通过,false: 验证失败
	 * @throws PKIException
	 */
	public boolean p7VerifySignFileDetachedOutMsg(String srcFilePath,
			byte[] signData, int bufferSize, Session session)
			throws PKIException {
		// signData is Base64 text decoded in memory instead of being read from a file. From here
		// on the flow matches p7VerifySignFileDetached.
		ByteArrayInputStream byteArrayIS = new ByteArrayInputStream(Base64
				.decode(signData));
		BufferedInputStream bis = new BufferedInputStream(byteArrayIS,
				bufferSize);

		FileInputStream srcFis = null;
		try {
			srcFis = new FileInputStream(srcFilePath);
		} catch (FileNotFoundException ex1) {
			throw new PKIException("850914", "解析文件签名失败 " + ex1.getMessage(),
					ex1);
		}
		// The source file is supplied as the detached data-type content that the signatures cover.
		CMSTypedStream cmsTypeStream = new CMSTypedStream(
				PKCSObjectIdentifiers.data.getId(), srcFis, bufferSize);
		CMSSignedDataParser sp = null;
		boolean verify = false;
		try {
			sp = new CMSSignedDataParser(cmsTypeStream, bis);

			// The content is consumed before certificates and signer infos are read.
			sp.getSignedContent().drain();

			CertStore certStore = sp.getCertificatesAndCRLs("Collection", "BC");

			SignerInformationStore signers = sp.getSignerInfos();

			Collection c = signers.getSigners();
			Iterator it = c.iterator();

			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = certStore.getCertificates(signer
						.getSID());

				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();

				// The loop stops at the first signer that fails. With no signers, verify stays
				// false.
				verify = signer.verify(cert, "BC");
				if (verify == false) {
					break;
				}
			}

			Collection certColl = certStore.getCertificates(null);
			Iterator certIntera = certColl.iterator();
			// All certificates of the message are stored for getSigerCert.
			signerCertsList = new ArrayList();
			while (certIntera.hasNext()) {
				signerCertsList.add(certIntera.next());
			}

			sp.close();
			verifyFileOpt = true;
			// Leaves the instance in file mode, like the other file verifications.
			verifyMsgOpt = false;
			return verify;
		} catch (Exception ex2) {
			throw new PKIException("850914", "解析文件签名失败 " + ex2.getMessage(),
					ex2);
		}
	}

	/**
	 * 对文件做CMS验签名,签名报文和已签名数据一起 在获取原文时需要读取报文所带的证书链验证获取的原文是否是报文里的原文, 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作
	 * 
	 * @param srcFilePath
	 *            待验证签名的原文所在本地路径
	 * @param signFilePath
	 *            验证原文所用的签名报文所在本地路径
	 * @param bufferSize
	 *            做签名验证时的缓冲区字节大小
	 * @param session
	 *            Session对象
	 * @return boolean true: 对象的签名验证通过,false: 验证失败
	 * @throws PKIException
	 */
	public boolean p7VerifySignFile(String srcFilePath, String signFilePath,
			int bufferSize, Session session) throws PKIException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(signFilePath);
		} catch (FileNotFoundException ex) {
			throw new PKIException("850914", "解析文件签名失败 " + ex.getMessage(), ex);
		}
		BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);

		CMSSignedDataParser sp = null;
		boolean verify = false;
		try {
			// Only the signature file is given to the parser, so the content comes from inside the
			// message.
			sp = new CMSSignedDataParser(bis);

			// The embedded content is drained, with srcFilePath passed in, before certificates and
			// signer infos are read.
			sp.getSignedContent().drain(srcFilePath);

			CertStore certStore = sp.getCertificatesAndCRLs("Collection", "BC");

			SignerInformationStore signers = sp.getSignerInfos();

			Collection c = signers.getSigners();
			Iterator it = c.iterator();

			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = certStore.getCertificates(signer
						.getSID());

				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();

				// Same rule as the detached checks: the first failing signer ends the loop, and a
				// message with no signers returns false.
				verify = signer.verify(cert, "BC");
				if (verify == false) {
					break;
				}
			}

			Collection certColl = certStore.getCertificates(null);
			Iterator certIntera = certColl.iterator();
			// Every certificate of the message is kept for getSigerCert.
			signerCertsList = new ArrayList();
			while (certIntera.hasNext()) {
				signerCertsList.add(certIntera.next());
			}

			sp.close();
			// Sets file mode for the getters.
			verifyFileOpt = true;
			verifyMsgOpt = false;
			return verify;
		} catch (Exception ex2) {
			throw new PKIException("850914", "解析文件签名失败 " + ex2.getMessage(),
					ex2);
		}

	}

	/**
	 * 使用CMS方式对本地文件进行多人连续签名,全部存储在文件里<br>
	 * 输入参数Session建议使用JCrypto对象初始化返回的session对象 <br>
	 * 该对象包含了设备对象, 以及登陆后的设备的用户状态, 此函数不会对session进行其他可能改变session状态的操作<br>
	 * 
	 * @param origiSignFilePath
	 *            原始的签名报文在本地路径
	 * @param reSignFilePath
	 *            最后生成的签名报文在本地的路径
	 * @param bufferSize
	 *            签名过程中需要分片读取的缓冲区字节长度
	 * @param signAlg
	 *            做签名的算法,只支持MD5withRSAEncryption和SHA1withRSAEncryption算法
	 * @param privateKey
	 *            本人的签名私钥
	 * @param signerCert
	 *            本人的签名证书
	 * @param session
	 *            Session对象
	 * @throws PKIException
	 */
	public void p7ReSignFile(String origiSignFilePath, String reSignFilePath,
			int bufferSize, String signAlg, JKey privateKey,
			X509Cert signerCert, Session session) throws PKIException {

		// The algorithm is checked outside the try, so it keeps its own error code.
		if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {
			throw new PKIException("850911", "不支持的签名算法");
		}

		try {
			FileInputStream signData = new FileInputStream(origiSignFilePath);
			BufferedInputStream bis = new BufferedInputStream(signData,
					bufferSize);

			// The original message is read through a streaming parser rather than loaded whole as
			// CMSSignedData.
			CMSSignedDataParser sp = new CMSSignedDataParser(bis);

			ByteArrayOutputStream bufferOS = new ByteArrayOutputStream();
			// The embedded content is copied into memory first, so it can later be written through
			// the new signing stream. The whole content is therefore held in memory at once.
			sp.getSignedContent().drain(bufferOS);

			CertStore originalCertCrlStore = sp.getCertificatesAndCRLs(
					"Collection", "BC");
			// Signer infos and certificates are read after the content has been drained.
			SignerInformationStore originalSignerInfo = sp.getSignerInfos();
			Collection certStore = originalCertCrlStore.getCertificates(null);

			String digestOID = PKCSObjectIdentifiers.sha1.getId();
			if (signAlg.equals(MD5_RSA)) {
				digestOID = PKCSObjectIdentifiers.md5.getId();
			} else {
				digestOID = PKCSObjectIdentifiers.sha1.getId();
			}

			FileOutputStream fos2 = new FileOutputStream(reSignFilePath);

			CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(
					session);
			gen.setBufferSize(bufferSize);
			// The new signer is registered before the original signer infos are passed to
			// addSigners.
			gen.addSigner(privateKey, signerCert, digestOID);
			gen.addSigners(originalSignerInfo);

			List certList = new ArrayList();

			// The new signer's certificate goes first, followed by every certificate from the
			// original message.
			certList.add(Parser.convertX509Cert(signerCert));

			certList.addAll(certStore);

			CertStore newCerts = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(certList), "BC");

			gen.addCertificatesAndCRLs(newCerts);

			// true re-embeds the content, so the new file is again a message carrying its data,
			// and it can be passed to this method for the next signer.
			OutputStream sigOut = gen.open(fos2, true);

			BufferedOutputStream bfOut2 = new BufferedOutputStream(sigOut,
					bufferSize);

			// writeTo pushes all the buffered content through the signing stream in one call
			// instead of a read loop.
			bufferOS.writeTo(bfOut2);

			// Closing bfOut2 flushes into sigOut and closes it, so the generator completes its
			// output before fos2 closes.
			bfOut2.close();
			bufferOS.close();
			sp.close();
			fos2.close();
		} catch (Exception ex) {
			throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
		}
	}

	/**
	 * 验证时间戳
	 * 
	 * @param bTimeStamp
	 *            时间戳数据
	 * @param session
	 *            Session对象
	 * @return boolean
	 * @throws PKIException
	 */
	public boolean verifyTimeStamp(byte[] bTimeStamp, Session session)
			throws PKIException {

		CMSSignedDataParser sp = null;

		// The input goes through Parser.convertBase64 and is then Base64-decoded, so the token is
		// parsed as a CMS signed-data structure.
		byte[] base64TimeStamp = Parser.convertBase64(bTimeStamp);

		boolean verify = false;
		try {
			sp = new CMSSignedDataParser(new ByteArrayInputStream(Base64
					.decode(base64TimeStamp)));

			// The token's embedded content is read through and discarded before signers are
			// checked.
			sp.getSignedContent().drain();

			CertStore certStore = sp.getCertificatesAndCRLs("Collection", "BC");

			SignerInformationStore signers = sp.getSignerInfos();

			Collection c = signers.getSigners();
			Iterator it = c.iterator();

			// Each signer's certificate is looked up by signer identifier in the token's own
			// store. The first failure ends the loop, and a token with no signers returns false.
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = certStore.getCertificates(signer
						.getSID());

				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();

				verify = signer.verify(cert, "BC");
				if (verify == false) {
					break;
				}
			}

			Collection certColl = certStore.getCertificates(null);
			Iterator certIntera = certColl.iterator();
			// All certificates the token carries are kept for getSigerCert.
			signerCertsList = new ArrayList();
			while (certIntera.hasNext()) {
				signerCertsList.add(certIntera.next());
			}

			sp.close();
			// Uses the same file-mode state as the file verifications, so getSigerCert returns the
			// token's certificates afterwards.
			verifyFileOpt = true;
			verifyMsgOpt = false;
			return verify;
		} catch (Exception ex2) {
			// Uses the same error code as the file verifications.
			throw new PKIException("850914", "解析文件签名失败 " + ex2.getMessage(),
					ex2);
		}

	}

	/**
	 * 获取时间戳中的时间
	 * 
	 * @param bTimeStamp
	 *            时间戳数据
	 * @return String 格式为yyyy-MM-dd HH:mm:ss的签名时间
	 * @throws PKIException
	 */
	public String getTimeFromTimeStamp(byte[] bTimeStamp) throws PKIException {

		CMSSignedDataParser sp = null;
		try {
			// Prepared the same way as in verifyTimeStamp. No signature is verified here; only the
			// signed attributes are read.
			byte[] base64TimeStamp = Parser.convertBase64(bTimeStamp);
			sp = new CMSSignedDataParser(new ByteArrayInputStream(Base64
					.decode(base64TimeStamp)));

			SignerInformationStore signers = sp.getSignerInfos();

			Collection c = signers.getSigners();
			Iterator it = c.iterator();

			String strSignDate = null;

			// With several signers, each pass overwrites strSignDate, so the last signer's time is
			// returned. With no signers, the result is null.
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				AttributeTable attributeTable = signer.getSignedAttributes();
				// Takes the signingTime signed attribute and converts its first value through Time
				// into a java.util.Date.
				Attribute signTimeAttri = attributeTable
						.get(CMSAttributes.signingTime);
				Time time = Time.getInstance(signTimeAttri.getAttrValues()
						.getObjectAt(0).getDERObject());

				Date signTimeDate = time.getDate();

				// Formatted with a 24-hour clock in the JVM's default time zone. For example, a
				// signing time of 14:05:09 local time prints as 14:05:09, not as 02:05:09.
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				strSignDate = format.format(signTimeDate);
			}

			// Any failure while parsing or reading the attributes becomes PKIException with the
			// file-verification code.
			sp.close();
			return strSignDate;
		} catch (Exception ex2) {
			throw new PKIException("850914", "解析文件签名失败 " + ex2.getMessage(),
					ex2);
		}

	}

	/**
	 * Demonstration run: it creates a detached signature over a local file, adds a second signer
	 * to it, then verifies the result against the same file.
	 */
	public static void main(String args[]) {
		try {
			// The library is initialized under a name, and a session is then opened on that same
			// name. That session is passed to every signing call.
			JCrypto jcrypto = JCrypto.getInstance();
			jcrypto.initialize("JSOFT_LIB", null);

			Session session = jcrypto.openSession("JSOFT_LIB");

			SignatureUtil signUtil = new SignatureUtil();

			// P7单签名，对明文签名
			PKCS12 p12 = new PKCS12();
			// The key and certificate come from a PKCS#12 file, which is decrypted before
			// getPrivateKey and getCertificate are called.
			p12.load("d:/temp/signer.pfx");
			p12.decrypt("11111111".toCharArray());
			JKey priKey = p12.getPrivateKey();
			X509Cert x509Cert = p12.getCertificate();

			// Signs with bufferSize 512 and SHA1_RSA. The returned Base64 detached message becomes
			// the input to the co-signing step.
			byte[] signData = signUtil.p7SignFileDetachedOutMsg("d:/temp/1",
					512, SignatureUtil.SHA1_RSA, priKey, x509Cert, session);

			// P7二签名，同签
			p12 = new PKCS12();
			// A second PKCS#12 identity is loaded and decrypted the same way, to co-sign the same
			// file.
			p12.load("d:/temp/userCert.pfx");
			p12.decrypt("111".toCharArray());
			priKey = p12.getPrivateKey();
			x509Cert = p12.getCertificate();

			// Adds the second signer to the first message over the same source file, and the
			// result replaces signData.
			signData = signUtil.p7ReSignFileDetachedOutMsg("d:/temp/1",
					signData, 512, SignatureUtil.SHA1_RSA, priKey, x509Cert,
					session);

			// The boolean result is discarded, so only a thrown PKIException would show a problem
			// here.
			signUtil.p7VerifySignFileDetachedOutMsg("d:/temp/1", signData,
					512, session);

			int a = 9;

		} catch (PKIException ex) {
			// PKIException carries an error code and a description, which are printed separately.
			System.out.println("错误码:" + ex.getErrCode());
			System.out.println("错误信息:" + ex.getErrDesc());
			ex.getHistory();

		} catch (Exception ex) {
			// Any other exception is printed through toString.
			System.out.println("错误:" + ex.toString());
		}
	}
}
