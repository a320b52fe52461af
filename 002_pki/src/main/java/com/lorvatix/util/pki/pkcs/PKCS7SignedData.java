/*
 * Builds, extends and checks PKCS#7 SignedData structures with BouncyCastle ASN.1 types, and hands
 * every hash, signature and raw RSA operation to the Session given at construction. The generate
 * methods each build a new SignedData from a certificate array, a private key and either source
 * bytes or a precomputed hash, then return its DER bytes without touching instance state. The load
 * methods parse an outer ContentInfo and keep the inner SignedData in the signedData field. The
 * reSign, getContent, getSignerCerts and verify methods all read that field, so one of the load
 * overloads must run before them. Verifying a signer that has authenticated attributes also
 * records MAC text in signedMAC, which getSignedMAC returns.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.ini.MACAddressUtil;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.DigestInfo;
import com.lorvatix.util.pki.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.crl.X509CRL;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Enumeration;

/*******************************************************************************
 * 实现创建P7签名，验证P7签名，重新签名。
 */
public class PKCS7SignedData {
	/**
	 * Assigned only as a side effect of verifySignerInfo(byte[], ...) when an authenticated
	 * attribute has the id_ct_MACAddress OID. It then holds the text after the CFCA_MAC_ID prefix,
	 * or null when that prefix is missing. It is never cleared at the start of a verification, so
	 * it can keep a value from an earlier packet.
	 */
	private String signedMAC = null;
	/**
	 * Prefix put in front of the local MAC address in the signed MAC attribute. Verification
	 * removes it by length, so the signing side and the verifying side must use the same value.
	 */
	final static String CFCA_MAC_ID = "CFCASECLD";

	/**
	 * Provider of digest, sign, verifySign, encrypt and decrypt. Every cryptographic step in this
	 * class goes through it.
	 */
	private Session session = null;
	/**
	 * The packet most recently loaded, or null before any load. The reSign methods change this
	 * object in place through its setters, so repeated re-signs keep adding signers to the same
	 * structure.
	 */
	private SignedData signedData = null;
	/**
	 * Arc of the PKCS#7 content types. Each constant below appends .1 to .6 to it and getId
	 * returns the dotted string, for example DATA is 1.2.840.113549.1.7.1.
	 */
	final static String pkcs_7 = "1.2.840.113549.1.7";
	public final static String DATA = new DERObjectIdentifier(pkcs_7 + ".1").getId();
	public final static String SIGNED_DATA = new DERObjectIdentifier(pkcs_7 + ".2").getId();
	public final static String ENVELOPED_DATA = new DERObjectIdentifier(pkcs_7 + ".3").getId();
	public final static String SIGNED_ENVELOPED_DATA = new DERObjectIdentifier(pkcs_7
			+ ".4").getId();
	public final static String DIGESTED_DATA = new DERObjectIdentifier(pkcs_7 + ".5")
			.getId();
	public final static String ENCRYPTED_DATA = new DERObjectIdentifier(pkcs_7 + ".6")
			.getId();

	/**
	 * 构造函数。
	 * 
	 * @param session
	 *            数字签名服务提供者
	 */
	public PKCS7SignedData(Session session) {
		// The session is stored as given, and this instance uses it for all later calls.
		this.session = session;
	}

	/**
	 * 产生P7签名数据，认证属性中携带内容类型、消息摘要和本机MAC地址，签名对象为认证属性。
	 * 
	 * @param isContentInfo
	 *            是否产生ContentInfo字段
	 * @param oid
	 *            表示pkcs7data的oid
	 * @param sourceData
	 *            源文数据
	 * @param digestAlg
	 *            哈希算法
	 * @param privateKey
	 *            签名私钥
	 * @param cert
	 *            签名者证书集合，数据中将携带证书
	 * @param crl
	 *            签名者证书吊销列表，数据中携带CRL
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public byte[] generateSignedDataWithMAC(boolean isContentInfo, String oid,
			byte[] sourceData, Mechanism digestAlg, JKey privateKey,
			X509Cert[] cert, X509CRL[] crl) throws PKIException {

		// Only a null array is rejected here. An empty array passes this check and then fails on
		// cert[0] below with an ArrayIndexOutOfBoundsException.
		if (cert == null) {
			throw new PKIException("850615",
					"产生签名数据，证书集合为空");
		}

		// The first certificate is treated as the signer. Its issuer and serial form the
		// IssuerAndSerialNumber that getSignerCert later matches during verification, so callers
		// must put the signing certificate first in the array.
		BigInteger sn = cert[0].getSerialNumber();
		String issuer = cert[0].getIssuer();

		// x.509证书的序号和颁发者
		IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(new X509Name(
				issuer), sn);

		// All three values are filled only by the key-type and digest-name branches below. A
		// digest name not listed in a branch leaves digestAlgorithm and signMechansim null.
		AlgorithmIdentifier digestAlgorithm = null;
		AlgorithmIdentifier digestEncryptAlg = null;
		Mechanism signMechansim = null;
		// The key type chooses the signature family. RSA keys record rsaEncryption; the ECDES key
		// types record id_ecPublicKey and use the SM2 mechanisms. The digest mechanism name then
		// picks both the digest OID and the combined sign mechanism. For example, SHA256 with an
		// RSA key gives the sha256 OID and SHA256withRSAEncryption, and SM3 with an ECDES key
		// gives the sm3 OID and SM3withSM2.
		if (privateKey.getKeyType().equals("RSA_Private")
				|| privateKey.getKeyType().equals("RSA_PrivateID")) {
			digestEncryptAlg = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.rsaEncryption, new DERNull());

			if (digestAlg.getMechanismType().equals("MD2")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md2,
						new DERNull());
				signMechansim = new Mechanism("MD2withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("MD5")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5,
						new DERNull());
				signMechansim = new Mechanism("MD5withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("SHA1")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha1, new DERNull());
				signMechansim = new Mechanism("SHA1withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("SHA256")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha256, new DERNull());
				signMechansim = new Mechanism("SHA256withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("SHA512")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha512, new DERNull());
				signMechansim = new Mechanism("SHA512withRSAEncryption");
			}
		} else if (privateKey.getKeyType().equals("ECDES_Private")
				|| privateKey.getKeyType().equals("ECDES_PrivateID")) {
			digestEncryptAlg = new AlgorithmIdentifier(
					X9ObjectIdentifiers.id_ecPublicKey, new DERNull());

			if (digestAlg.getMechanismType().equals("SHA1")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha1, new DERNull());
				signMechansim = new Mechanism("SHA1withSM2");
			} else if (digestAlg.getMechanismType().equals("SHA256")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha256, new DERNull());
				signMechansim = new Mechanism("SHA256withSM2");
			} else if (digestAlg.getMechanismType().equals("SM3")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3,
						new DERNull());
				signMechansim = new Mechanism("SM3withSM2");
			}
		} else {
			// Any other key type stops here, before anything is hashed, signed or encoded.
			throw new PKIException("850653",
					"产生签名数据时私钥类型不支持");
		}

		// 构造AuthenticatedAttributes
		DERObjectIdentifier authContentInfoID = PKCSObjectIdentifiers.pkcs_9_at_contentType;
		// The contentType attribute is a SEQUENCE of the pkcs_9 contentType OID and a SET holding
		// the data OID. It is always data, whatever the oid parameter says.
		DERObjectIdentifier authContentInfoIDD = PKCSObjectIdentifiers.data;
		DERSet authConInfoIDSet = new DERSet(authContentInfoIDD);

		ASN1EncodableVector authConInfoIDVec = new ASN1EncodableVector();
		authConInfoIDVec.add(authContentInfoID);
		authConInfoIDVec.add(authConInfoIDSet);

		DERSequence authConInfoIDSeq = new DERSequence(authConInfoIDVec);

		DERObjectIdentifier authContentInfoDigID = PKCSObjectIdentifiers.pkcs_9_at_messageDigest;
		// The messageDigest attribute holds the digest of the raw source bytes under the caller's
		// digest mechanism. verifySignerInfo recomputes this digest over the content and compares
		// the two.
		byte[] digestContInfo = session.digest(digestAlg, sourceData);
		DEROctetString derOctetDigetCont = new DEROctetString(digestContInfo);
		DERSet authContentInfoDig = new DERSet(derOctetDigetCont);

		ASN1EncodableVector authConInfoDigVec = new ASN1EncodableVector();
		authConInfoDigVec.add(authContentInfoDigID);
		authConInfoDigVec.add(authContentInfoDig);

		DERSequence authConInfoDigSeq = new DERSequence(authConInfoDigVec);
		
		// MAC地址属性，值为CFCA_MAC_ID加本机MAC地址
		DERObjectIdentifier authMACAddressID = PKCSObjectIdentifiers.id_ct_MACAddress;
		// The local MAC address is read at signing time. An IOException from the lookup becomes a
		// PKIException, and no signature is produced.
		String strAuthMACAddress = null;
		try {
			strAuthMACAddress = new StringBuffer(CFCA_MAC_ID).append(MACAddressUtil.getMacAddress()).toString();
		} catch (IOException e) {
			throw new PKIException("850614",
					"产生签名数据包失败", e);
		}
		// getBytes uses the platform default charset. verifySignerInfo decodes with new String in
		// the same way, so the two machines need matching defaults if the text is not ASCII.
		DEROctetString derOctetMACAddress = new DEROctetString(strAuthMACAddress.getBytes());
		DERSet authOctetMACAddress = new DERSet(derOctetMACAddress);
		
		ASN1EncodableVector authMacAddressVect = new ASN1EncodableVector();
		authMacAddressVect.add(authMACAddressID);
		authMacAddressVect.add(authOctetMACAddress);
		
		DERSequence authMacAddressSeq = new DERSequence(authMacAddressVect);

		// Holds the three attributes in this order: contentType, messageDigest, then the MAC
		// address.
		ASN1EncodableVector authenticatedAttributesVect = new ASN1EncodableVector();
		authenticatedAttributesVect.add(authConInfoIDSeq);
		authenticatedAttributesVect.add(authConInfoDigSeq);
		authenticatedAttributesVect.add(authMacAddressSeq);

		// The DER encoding of this set is what gets signed. verifySignerInfo re-encodes the parsed
		// set and checks the signature over those bytes, so both sides must produce identical DER.
		DERSet authenticatedAttributes = new DERSet(authenticatedAttributesVect);

		byte[] bAuthenticatedAttributes = Parser
				.writeDERObj2Bytes(authenticatedAttributes);

		// The signature covers the encoded attribute set, not the source data. The content is
		// bound to the signature only through the messageDigest attribute.
		byte[] encryptedSignature = session.sign(signMechansim, privateKey,
				bAuthenticatedAttributes);

		DEROctetString encryptedData = new DEROctetString(encryptedSignature);

		// Version 1 SignerInfo that carries the authenticated attributes and has no
		// unauthenticated attributes.
		SignerInfo signerInfo = new SignerInfo(new DERInteger(1), issuerAndSn,
				digestAlgorithm, authenticatedAttributes, digestEncryptAlg,
				encryptedData, null);

		// isContentInfo decides whether the source bytes are embedded. True gives an attached
		// packet whose content is an OCTET STRING. False gives a detached packet that has only a
		// content type; verifying it needs the source again through an overload that takes
		// external data. A null oid falls back to the data OID in both cases.
		DEROctetString derSourceData = new DEROctetString(sourceData);
		ContentInfo contentInfo = null;
		if (isContentInfo) {
			if (oid == null) {
				contentInfo = new ContentInfo(PKCSObjectIdentifiers.data,
						derSourceData);
			} else {
				contentInfo = new ContentInfo(new DERObjectIdentifier(oid),
						derSourceData);
			}
		} else {
			if (oid == null) {
				contentInfo = new ContentInfo(PKCSObjectIdentifiers.data);
			} else {
				contentInfo = new ContentInfo(new DERObjectIdentifier(oid));
			}
		}

		// The digestAlgorithms set holds exactly the one algorithm used by the single SignerInfo
		// built above.
		ASN1EncodableVector derV = new ASN1EncodableVector();
		derV.add(digestAlgorithm);
		ASN1Set digestAlgorithms = new BERSet(derV);

		derV = new ASN1EncodableVector();
		derV.add(signerInfo);
		// signerInfos is a DERSet, while the digest-algorithm and certificate sets are BERSets.
		ASN1Set signerInfos = new DERSet(derV);

		ASN1EncodableVector v = new ASN1EncodableVector();
		// Every certificate passed is embedded in the order given, not only the signer's
		// certificate.
		for (int i = 0; i < cert.length; i++) {
			X509CertificateStructure certStruc = cert[i].getCertStructure();
			v.add(certStruc);
		}
		ASN1Set setCert = new BERSet(v);

		ASN1Set setCRL = null;
		// A null CRL array leaves the crls field absent. An empty array produces an empty set.
		if (crl != null) {
			v = new ASN1EncodableVector();
			for (int i = 0; i < crl.length; i++) {
				CertificateList certList = crl[i].getCertificateList();
				v.add(certList);
			}

			setCRL = new BERSet(v);
		}

		// Version 1 SignedData. The returned bytes are the bare SignedData, which
		// generateSignedDataContent must wrap in a ContentInfo before the load methods can read
		// it.
		SignedData signedData = new SignedData(new DERInteger(1), digestAlgorithms,
				contentInfo, setCert, setCRL, signerInfos);

		return Parser.writeDERObj2Bytes(signedData);
	}

	/**
	 * 产生P7签名数据 pkcsdata := SEQUENCE{ oid OBJECTIDENTIFIER,content
	 * [0]EXPLICIT ANY DEFINED BY oid OPTIONAL }，当oid为data时，pkcsdata
	 * ：=SEQUENCE{oid OBJECTIDENTIFIER,content[0]EXPLICIT DATA } pkcs7data
	 * := pkcsdata
	 * 
	 * @param isContentInfo
	 *            是否产生ContentInfo字段
	 * @param oid
	 *            当isContentInfo为true时有意义，表示pkcs7data的oid
	 * @param input
	 *            源文数据
	 * @param digestAlg
	 *            哈希算法
	 * @param privateKey
	 *            签名私钥
	 * @param cert
	 *            签名者证书集合，数据中将携带证书
	 * @param crl
	 *            签名者证书吊销列表，数据中携带CRL
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 * 
	 */
	public byte[] generateSignedData(boolean isContentInfo, String oid,
			InputStream input, Mechanism digestAlg, JKey privateKey,
			X509Cert[] cert, X509CRL[] crl) throws PKIException {
		// Reads the whole stream into memory, closes it after a successful read, and then calls
		// the byte-array overload. Every exception, including a PKIException thrown by that
		// overload, is wrapped again in a new PKIException.
		try {
			// 从流中读取要签名的数据
			byte[] sourceData = Streams.readAll(input);
			input.close();
			return generateSignedData(isContentInfo, oid, sourceData, digestAlg,
					privateKey, cert, crl);
		} catch (Exception ex) {
			throw new PKIException("850614",
					"产生签名数据包失败", ex);
		}
	}

	/**
	 * 产生P7签名数据 pkcsdata := SEQUENCE{ oid OBJECTIDENTIFIER,content
	 * [0]EXPLICIT ANY DEFINED BY oid OPTIONAL }，当oid为data时，pkcsdata
	 * ：=SEQUENCE{oid OBJECTIDENTIFIER,content[0]EXPLICIT DATA } pkcs7data
	 * := pkcsdata
	 * 
	 * @param isContentInfo
	 *            是否产生ContentInfo字段
	 * @param oid
	 *            当isContentInfo为true时有意义，表示pkcs7data的oid
	 * @param sourceData
	 *            源文数据
	 * @param digestAlg
	 *            哈希算法
	 * @param privateKey
	 *            签名私钥
	 * @param cert
	 *            签名者证书集合，数据中将携带证书
	 * @param crl
	 *            签名者证书吊销列表，数据中携带CRL
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public byte[] generateSignedData(boolean isContentInfo, String oid,
			byte[] sourceData, Mechanism digestAlg, JKey privateKey,
			X509Cert[] cert, X509CRL[] crl) throws PKIException {

		// Same certificate check and signer selection as generateSignedDataWithMAC.
		if (cert == null) {
			throw new PKIException("850615",
					"产生签名数据，证书集合为空");
		}

		BigInteger sn = cert[0].getSerialNumber();
		String issuer = cert[0].getIssuer();
		// x.509证书的序号和颁发者
		IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(new X509Name(
				issuer), sn);

		AlgorithmIdentifier digestAlgorithm = null;
		AlgorithmIdentifier digestEncryptAlg = null;
		Mechanism signMechansim = null;
		// Algorithm selection matches generateSignedDataWithMAC, except that for RSA keys the
		// mechanism name SHA256withRSAEncryption is also accepted as SHA256.
		if (privateKey.getKeyType().equals("RSA_Private")
				|| privateKey.getKeyType().equals("RSA_PrivateID")) {
			digestEncryptAlg = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.rsaEncryption, new DERNull());

			if (digestAlg.getMechanismType().equals("MD2")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md2,
						new DERNull());
				signMechansim = new Mechanism("MD2withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("MD5")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5,
						new DERNull());
				signMechansim = new Mechanism("MD5withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("SHA1")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha1, new DERNull());
				signMechansim = new Mechanism("SHA1withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("SHA256")
					|| digestAlg.getMechanismType().equals("SHA256withRSAEncryption")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha256, new DERNull());
				signMechansim = new Mechanism("SHA256withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("SHA512")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha512, new DERNull());
				signMechansim = new Mechanism("SHA512withRSAEncryption");
			}
		} else if (privateKey.getKeyType().equals("ECDES_Private")
				|| privateKey.getKeyType().equals("ECDES_PrivateID")) {
			digestEncryptAlg = new AlgorithmIdentifier(
					X9ObjectIdentifiers.id_ecPublicKey, new DERNull());

			if (digestAlg.getMechanismType().equals("SHA1")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha1, new DERNull());
				signMechansim = new Mechanism("SHA1withSM2");
			} else if (digestAlg.getMechanismType().equals("SHA256")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha256, new DERNull());
				signMechansim = new Mechanism("SHA256withSM2");
			} else if (digestAlg.getMechanismType().equals("SM3")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3,
						new DERNull());
				signMechansim = new Mechanism("SM3withSM2");
			}
		} else {
			throw new PKIException("850653",
					"产生签名数据时私钥类型不支持");
		}

		// With no authenticated attributes, the signature is computed directly over the source
		// bytes. The SignerInfo below therefore carries null attributes, and verifySignerInfo
		// checks it in its no-attribute branch.
		byte[] encryptedSignature = session.sign(signMechansim, privateKey,
				sourceData);

		DEROctetString encryptedData = new DEROctetString(encryptedSignature);

		SignerInfo signerInfo = new SignerInfo(new DERInteger(1), issuerAndSn,
				digestAlgorithm, null, digestEncryptAlg, encryptedData, null);

		// The embedding rules are the same as in generateSignedDataWithMAC. A detached result
		// still has a signature over sourceData, so verifyP7SignedData() with no arguments throws
		// on it because it has no content to check.
		DEROctetString derSourceData = new DEROctetString(sourceData);
		ContentInfo contentInfo = null;
		if (isContentInfo) {
			if (oid == null) {
				contentInfo = new ContentInfo(PKCSObjectIdentifiers.data,
						derSourceData);
			} else {
				contentInfo = new ContentInfo(new DERObjectIdentifier(oid),
						derSourceData);
			}
		} else {
			if (oid == null) {
				contentInfo = new ContentInfo(PKCSObjectIdentifiers.data);
			} else {
				contentInfo = new ContentInfo(new DERObjectIdentifier(oid));
			}
		}

		ASN1EncodableVector derV = new ASN1EncodableVector();
		derV.add(digestAlgorithm);
		ASN1Set digestAlgorithms = new BERSet(derV);

		derV = new ASN1EncodableVector();
		derV.add(signerInfo);
		ASN1Set signerInfos = new DERSet(derV);

		// All certificates supplied are embedded, so a verifier without external certificates can
		// find the signer by issuer and serial.
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < cert.length; i++) {
			X509CertificateStructure certStruc = cert[i].getCertStructure();
			v.add(certStruc);
		}
		ASN1Set setCert = new BERSet(v);

		ASN1Set setCRL = null;
		if (crl != null) {
			v = new ASN1EncodableVector();
			for (int i = 0; i < crl.length; i++) {
				CertificateList certList = crl[i].getCertificateList();
				v.add(certList);
			}

			setCRL = new BERSet(v);
		}
		SignedData signedData = new SignedData(new DERInteger(1), digestAlgorithms,
				contentInfo, setCert, setCRL, signerInfos);
		// Returns the bare SignedData DER. main wraps it with generateSignedDataContent before
		// calling loadDer.
		return Parser.writeDERObj2Bytes(signedData);
	}

	/**
	 * 根据哈希值产生P7签名数据。<br>
	 * 注：该方法不支持ECC算法密钥。 pkcsdata := SEQUENCE{ oid
	 * OBJECTIDENTIFIER,content [0]EXPLICIT ANY DEFINED BY oid OPTIONAL }，当oid为data时，
	 * pkcsdata：=SEQUENCE{oid OBJECTIDENTIFIER,content[0]EXPLICIT DATA } pkcs7data
	 * := pkcsdata
	 * 
	 * @param oid
	 *            表示pkcs7data的oid
	 * @param hash
	 *            源文的哈希值
	 * @param digestAlg
	 *            哈希算法，只支持MD2、MD5、SHA1
	 * @param privateKey
	 *            签名私钥，只能是RSA
	 * @param cert
	 *            签名者证书集合，数据中将携带证书
	 * @param crl
	 *            签名者证书吊销列表,数据中将携带CRL
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public byte[] generateSignedDataByHash(String oid, byte[] hash,
			Mechanism digestAlg, JKey privateKey, X509Cert[] cert, X509CRL[] crl)
			throws PKIException {

		if (cert == null) {
			throw new PKIException("850615",
					"产生签名数据，证书集合为空");
		}

		// As in the other generate methods, cert[0] supplies the issuer and serial that identify
		// this signer.
		BigInteger sn = cert[0].getSerialNumber();
		String issuer = cert[0].getIssuer();
		// x.509证书的序号和颁发者
		IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(new X509Name(
				issuer), sn);

		AlgorithmIdentifier digestAlgorithm = null;
		AlgorithmIdentifier digestEncryptAlg = null;

		// Only the digest OID is chosen here. No sign mechanism is needed, because the signature
		// is made by the raw private-key encryption below. A name not listed leaves
		// digestAlgorithm null.
		if (privateKey.getKeyType().equals("RSA_Private")
				|| privateKey.getKeyType().equals("RSA_PrivateID")) {
			digestEncryptAlg = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.rsaEncryption, new DERNull());

			if (digestAlg.getMechanismType().equals("MD2")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md2,
						new DERNull());
			} else if (digestAlg.getMechanismType().equals("MD5")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5,
						new DERNull());
			} else if (digestAlg.getMechanismType().equals("SHA1")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha1, new DERNull());
			} else if (digestAlg.getMechanismType().equals("SHA256")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha256, new DERNull());
			} else if (digestAlg.getMechanismType().equals("SHA512")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha512, new DERNull());
			}

		} else if (privateKey.getKeyType().equals("ECDES_Private")
				|| privateKey.getKeyType().equals("ECDES_PrivateID")) {
			digestEncryptAlg = new AlgorithmIdentifier(
					X9ObjectIdentifiers.id_ecPublicKey, new DERNull());

			if (digestAlg.getMechanismType().equals("SHA1")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha1, new DERNull());
			} else if (digestAlg.getMechanismType().equals("SHA256")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha256, new DERNull());
			} else if (digestAlg.getMechanismType().equals("SM3")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3,
						new DERNull());
			}
		} else {
			throw new PKIException("850653",
					"产生签名数据时私钥类型不支持");
		}

		// Builds the PKCS#1 DigestInfo from the chosen digest algorithm and the caller's hash. The
		// hash is used as given: its length is not checked against the algorithm here.
		DigestInfo digestInfo = new DigestInfo(digestAlgorithm, hash);
		byte[] bDigestInfo = Parser.writeDERObj2Bytes(digestInfo);

		// Encrypts the DigestInfo DER with the private key through the session's
		// RSA/ECB/PKCS1PADDING mechanism. verifySignerInfoByHash reverses this by decrypting with
		// the public key and comparing against a DigestInfo rebuilt the same way.
		byte[] encryptHash = session.encrypt(new Mechanism("RSA/ECB/PKCS1PADDING"),
				privateKey, bDigestInfo);

		DEROctetString encryptedData = new DEROctetString(encryptHash);

		SignerInfo signerInfo = new SignerInfo(new DERInteger(1), issuerAndSn,
				digestAlgorithm, null, digestEncryptAlg, encryptedData, null);

		// The result is always detached: only a content type is written, because the source data
		// is not available to this method. A null oid gives the data type.
		ContentInfo contentInfo = null;
		if (oid == null) {
			contentInfo = new ContentInfo(PKCSObjectIdentifiers.data);
		} else {
			contentInfo = new ContentInfo(new DERObjectIdentifier(oid));
		}

		ASN1EncodableVector derV = new ASN1EncodableVector();
		derV.add(digestAlgorithm);
		ASN1Set digestAlgorithms = new BERSet(derV);

		derV = new ASN1EncodableVector();
		derV.add(signerInfo);
		ASN1Set signerInfos = new DERSet(derV);

		// Certificates and CRLs are embedded exactly as in the other generate methods.
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < cert.length; i++) {
			X509CertificateStructure certStruc = cert[i].getCertStructure();
			v.add(certStruc);
		}
		ASN1Set setCert = new BERSet(v);

		ASN1Set setCRL = null;
		if (crl != null) {
			v = new ASN1EncodableVector();
			for (int i = 0; i < crl.length; i++) {
				CertificateList certList = crl[i].getCertificateList();
				v.add(certList);
			}

			setCRL = new BERSet(v);
		}
		SignedData signedData = new SignedData(new DERInteger(1), digestAlgorithms,
				contentInfo, setCert, setCRL, signerInfos);
		// Bare SignedData DER; wrap it with generateSignedDataContent before loading it again.
		return Parser.writeDERObj2Bytes(signedData);
	}

	/**
	 * 复签刚加载的P7签名数据包，使用数据包中的原文，等同方法：reSignSignedData(byte[] sourceData, Mechanism
	 * digestAlg,JKey privateKey,X509Cert [] cert, X509CRL[] crl)；
	 * 
	 * @param digestAlg
	 *            哈希算法
	 * @param privateKey
	 *            签名私钥
	 * @param cert
	 *            签名者证书集合，数据中将携带证书
	 * @param crl
	 *            签名者证书吊销列表，数据中将携带CRL
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public byte[] reSignSignedData(Mechanism digestAlg, JKey privateKey,
			X509Cert[] cert, X509CRL[] crl) throws PKIException {
		// The certificate check runs before the check that a packet has been loaded. Either
		// failure throws before any state changes.
		if (cert == null) {
			throw new PKIException("850615",
					"产生签名数据，证书集合为空");
		}
		if (signedData == null) {
			throw new PKIException("850648",
					"复签签名时，没有加载先前的签名数据");
		}

		// 得到ContentInfo
		ContentInfo contentInfo = signedData.getContentInfo();
		byte[] sourceData = null;
		// A detached packet cannot be re-signed by this overload, because the new signature must
		// cover the embedded content.
		if (contentInfo.getContent() == null) {
			throw new PKIException("850647",
					"复签签名时，没有待签名的明文");
		}
		// For data and TSTInfo content, the signed bytes are the contents of the OCTET STRING. Any
		// other content type is signed over its full DER encoding, which is the same rule
		// getContent and verifyP7SignedData use, so the new signature verifies over the same
		// bytes.
		if (contentInfo.getContentType().equals(PKCSObjectIdentifiers.data)
				|| contentInfo.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo)) {
			sourceData = ((ASN1OctetString) contentInfo.getContent()).getOctets();
		} else {
			sourceData = Parser.writeDERObj2Bytes(contentInfo.getContent()
					.getDERObject());// 不是标准的pkcs7data
		}

		// The existing sets are read before the SignedData is changed. Missing certificate or CRL
		// sets are replaced by empty DERSets, so the copy loops below work in every case.
		ASN1Set signerInfos = signedData.getSignerInfos();
		ASN1Set signerCerts = signedData.getCertificates() != null ? signedData.getCertificates() : new DERSet();
		ASN1Set signerCRLs = signedData.getCrls() != null ? signedData.getCrls() : new DERSet();
		ASN1Set digestAlgs = signedData.getDigestAlgorithms();

		BigInteger sn = cert[0].getSerialNumber();
		String issuer = cert[0].getIssuer();
		// x.509证书的序号和颁发者
		IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(new X509Name(
				issuer), sn);

		AlgorithmIdentifier digestAlgorithm = null;
		// rsaEncryption is the default value, replaced only in the ECDES branch.
		AlgorithmIdentifier digestEncryptAlg = new AlgorithmIdentifier(
				PKCSObjectIdentifiers.rsaEncryption, new DERNull());
		Mechanism signMechansim = null;
		if (privateKey.getKeyType().equals("RSA_Private")
				|| privateKey.getKeyType().equals("RSA_PrivateID")) {
			if (digestAlg.getMechanismType().equals("MD2")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md2,
						new DERNull());
				signMechansim = new Mechanism("MD2withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("MD5")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5,
						new DERNull());
				signMechansim = new Mechanism("MD5withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("SHA1")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha1, new DERNull());
				signMechansim = new Mechanism("SHA1withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("SHA256")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha256, new DERNull());
				signMechansim = new Mechanism("SHA256withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("SHA512")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha512, new DERNull());
				signMechansim = new Mechanism("SHA512withRSAEncryption");
			}
		} else if (privateKey.getKeyType().equals("ECDES_Private")
				|| privateKey.getKeyType().equals("ECDES_PrivateID")) {
			digestEncryptAlg = new AlgorithmIdentifier(
					X9ObjectIdentifiers.id_ecPublicKey, new DERNull());
			if (digestAlg.getMechanismType().equals("SHA1")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha1, new DERNull());
				signMechansim = new Mechanism("SHA1withSM2");
			} else if (digestAlg.getMechanismType().equals("SHA256")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha256, new DERNull());
				signMechansim = new Mechanism("SHA256withSM2");
			} else if (digestAlg.getMechanismType().equals("SM3")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3,
						new DERNull());
				signMechansim = new Mechanism("SM3withSM2");
			}
		} else {
			throw new PKIException("850653",
					"产生签名数据时私钥类型不支持");
		}

		// The new signer signs the source bytes directly without authenticated attributes, as
		// generateSignedData does, so verification takes the direct-signature branch for it.
		byte[] encryptedSignature = session.sign(signMechansim, privateKey,
				sourceData);

		DEROctetString encryptedData = new DEROctetString(encryptedSignature);

		// 创建新的SignerInfo并添加到signerInfos
		SignerInfo signerInfo = new SignerInfo(new DERInteger(1), issuerAndSn,
				digestAlgorithm, null, digestEncryptAlg, encryptedData, null);
		// The existing SignerInfos are copied first and the new one is added last. The whole set
		// then replaces the old one on the loaded object. For example, a packet with one signer
		// ends with two, and a second call on the same instance gives three.
		ASN1EncodableVector signInfoDerVec = new ASN1EncodableVector();
		Enumeration enumer = signerInfos.getObjects();
		while (enumer.hasMoreElements()) {
			signInfoDerVec.add((DEREncodable) enumer.nextElement());
		}
		signInfoDerVec.add(signerInfo);
		ASN1Set newSignerInfos = new DERSet(signInfoDerVec);

		signedData.setSignerInfos(newSignerInfos);

		// create constructed set from set of certificates
		ASN1EncodableVector certsVec = new ASN1EncodableVector();

		// 从已有证书列表中取出证书，重新添加到certs
		enumer = signerCerts.getObjects();
		while (enumer.hasMoreElements()) {
			certsVec.add((DEREncodable) enumer.nextElement());
		}
		// 将新的证书添加到certs
		for (int i = 0; i < cert.length; i++) {
			X509CertificateStructure certStruc = cert[i].getCertStructure();
			certsVec.add(certStruc);
		}
		// Old certificates come first, then every certificate passed in. Nothing is removed, so
		// re-signing with a certificate that is already embedded stores it twice.
		ASN1Set setCert = new BERSet(certsVec);
		signedData.setCertificates(setCert);
		// create constructed set from set of CertificateList
		ASN1Set setCRL = null;
		// With a CRL array, the old CRLs are copied first and the new ones follow.
		if (crl != null) {
			ASN1EncodableVector crlsVec = new ASN1EncodableVector();

			// 从已有CRL列表中取出CRL，重新添加到crls
			enumer = signerCRLs.getObjects();
			while (enumer.hasMoreElements()) {
				crlsVec.add((DEREncodable) enumer.nextElement());
			}
			// 将新的CRL列表添加到crls
			for (int i = 0; i < crl.length; i++) {
				CertificateList certList = crl[i].getCertificateList();
				crlsVec.add(certList);
			}

			setCRL = new BERSet(crlsVec);
		}

		signedData.setCrls(setCRL);
		// create constructed set from digest algorithms

		ASN1EncodableVector derV = new ASN1EncodableVector();
		// The new digest algorithm is added even when the set already contains it. For example,
		// two SHA1 signers leave SHA1 listed twice.
		enumer = digestAlgs.getObjects();
		while (enumer.hasMoreElements()) {
			derV.add((DEREncodable) enumer.nextElement());
		}
		derV.add(digestAlgorithm);
		ASN1Set digestAlgorithms = new BERSet(derV);
		signedData.setDigestAlgorithms(digestAlgorithms);
		// Returns the bare SignedData DER, not wrapped in a ContentInfo. The instance keeps the
		// changed packet, so the verify methods can be called on it directly.
		return Parser.writeDERObj2Bytes(signedData);
	}

	/**
	 * 复签刚加载的P7签名数据包，使用外部原文。
	 * 
	 * @param sourceData
	 *            源文数据
	 * @param digestAlg
	 *            哈希算法
	 * @param privateKey
	 *            签名私钥
	 * @param cert
	 *            签名者证书集合，数据中将携带证书
	 * @param crl
	 *            签名者证书吊销列表，数据中将携带CRL
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public byte[] reSignSignedData(byte[] sourceData, Mechanism digestAlg,
			JKey privateKey, X509Cert[] cert, X509CRL[] crl) throws PKIException {
		// Same merge as the overload above, but the signature covers the caller's sourceData
		// instead of the embedded content. This lets a detached packet get a further signer.
		if (cert == null) {
			throw new PKIException("850615",
					"产生签名数据，证书集合为空");
		}
		if (signedData == null) {
			throw new PKIException("850648",
					"复签签名时，没有加载先前的签名数据");
		}

		// The old sets are captured before any setter runs. Missing certificate and CRL sets count
		// as empty.
		ASN1Set signerInfos = signedData.getSignerInfos();
		ASN1Set signerCerts = signedData.getCertificates() != null ? signedData.getCertificates() : new DERSet();
		ASN1Set signerCRLs = signedData.getCrls() != null ? signedData.getCrls() : new DERSet();
		ASN1Set digestAlgs = signedData.getDigestAlgorithms();

		BigInteger sn = cert[0].getSerialNumber();
		String issuer = cert[0].getIssuer();
		// x.509证书的序号和颁发者
		IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(new X509Name(
				issuer), sn);

		AlgorithmIdentifier digestAlgorithm = null;
		AlgorithmIdentifier digestEncryptAlg = new AlgorithmIdentifier(
				PKCSObjectIdentifiers.rsaEncryption, new DERNull());
		Mechanism signMechansim = null;
		// The key type and digest name map to OIDs and mechanisms exactly as in the
		// embedded-content overload.
		if (privateKey.getKeyType().equals("RSA_Private")
				|| privateKey.getKeyType().equals("RSA_PrivateID")) {
			if (digestAlg.getMechanismType().equals("MD2")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md2,
						new DERNull());
				signMechansim = new Mechanism("MD2withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("MD5")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5,
						new DERNull());
				signMechansim = new Mechanism("MD5withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("SHA1")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha1, new DERNull());
				signMechansim = new Mechanism("SHA1withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("SHA256")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha256, new DERNull());
				signMechansim = new Mechanism("SHA256withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("SHA512")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha512, new DERNull());
				signMechansim = new Mechanism("SHA512withRSAEncryption");
			}
		} else if (privateKey.getKeyType().equals("ECDES_Private")
				|| privateKey.getKeyType().equals("ECDES_PrivateID")) {
			digestEncryptAlg = new AlgorithmIdentifier(
					X9ObjectIdentifiers.id_ecPublicKey, new DERNull());
			if (digestAlg.getMechanismType().equals("SHA1")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha1, new DERNull());
				signMechansim = new Mechanism("SHA1withSM2");
			} else if (digestAlg.getMechanismType().equals("SHA256")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha256, new DERNull());
				signMechansim = new Mechanism("SHA256withSM2");
			} else if (digestAlg.getMechanismType().equals("SM3")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3,
						new DERNull());
				signMechansim = new Mechanism("SM3withSM2");
			}
		} else {
			throw new PKIException("850653",
					"产生签名数据时私钥类型不支持");
		}

		// Signs the external bytes directly. A verifier must later be given these same bytes,
		// because they are not embedded in the packet.
		byte[] encryptedSignature = session.sign(signMechansim, privateKey,
				sourceData);
		DEROctetString encryptedData = new DEROctetString(encryptedSignature);

		// 创建新的SignerInfo并添加到signerInfos
		SignerInfo signerInfo = new SignerInfo(new DERInteger(1), issuerAndSn,
				digestAlgorithm, null, digestEncryptAlg, encryptedData, null);
		// New signer is added last after copying the existing ones, then the set is written back
		// to the loaded packet.
		ASN1EncodableVector signInfoDerVec = new ASN1EncodableVector();
		Enumeration enumer = signerInfos.getObjects();
		while (enumer.hasMoreElements()) {
			signInfoDerVec.add((DEREncodable) enumer.nextElement());
		}
		signInfoDerVec.add(signerInfo);
		ASN1Set newSignerInfos = new DERSet(signInfoDerVec);

		signedData.setSignerInfos(newSignerInfos);

		// create constructed set from set of certificates
		ASN1EncodableVector certsVec = new ASN1EncodableVector();

		// 从已有证书列表中取出证书，重新添加到certs
		enumer = signerCerts.getObjects();
		while (enumer.hasMoreElements()) {
			certsVec.add((DEREncodable) enumer.nextElement());
		}
		// 将新的证书添加到certs
		for (int i = 0; i < cert.length; i++) {
			X509CertificateStructure certStruc = cert[i].getCertStructure();
			certsVec.add(certStruc);
		}
		ASN1Set setCert = new BERSet(certsVec);
		signedData.setCertificates(setCert);
		// create constructed set from set of CertificateList
		ASN1Set setCRL = null;
		if (crl != null) {
			ASN1EncodableVector crlsVec = new ASN1EncodableVector();

			enumer = signerCRLs.getObjects();
			// 从已有CRL列表中取出CRL，重新添加到crls
			while (enumer.hasMoreElements()) {
				crlsVec.add((DEREncodable) enumer.nextElement());
			}
			// 将新的CRL列表添加到crls
			for (int i = 0; i < crl.length; i++) {
				CertificateList certList = crl[i].getCertificateList();
				crlsVec.add(certList);
			}

			setCRL = new BERSet(crlsVec);
		}

		signedData.setCrls(setCRL);
		// create constructed set from digest algorithms
		ASN1EncodableVector derV = new ASN1EncodableVector();
		// The digest algorithm is added to the existing list, with no check for duplicates.
		enumer = digestAlgs.getObjects();
		while (enumer.hasMoreElements()) {
			derV.add((DEREncodable) enumer.nextElement());
		}
		derV.add(digestAlgorithm);
		ASN1Set digestAlgorithms = new BERSet(derV);
		signedData.setDigestAlgorithms(digestAlgorithms);
		return Parser.writeDERObj2Bytes(signedData);
	}

	/**
	 * 根据哈希值复签刚加载的P7签名数据包。
	 * 
	 * @param hash
	 *            源文的哈希值
	 * @param digestAlg
	 *            摘要算法，只支持MD2，MD5，SHA1
	 * @param privateKey
	 *            签名私钥，只能使用RSA密钥
	 * @param cert
	 *            签名者证书集合，数据中将携带证书
	 * @param crl
	 *            签名者证书吊销列表，数据中将携带CRL
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public byte[] reSignSignedDataByHash(byte[] hash, Mechanism digestAlg,
			JKey privateKey, X509Cert[] cert, X509CRL[] crl) throws PKIException {

		// Requires the same certificate array and loaded packet as the other reSign overloads.
		if (cert == null) {
			throw new PKIException("850615",
					"产生签名数据，证书集合为空");
		}
		if (signedData == null) {
			throw new PKIException("850648",
					"复签签名时，没有加载先前的签名数据");
		}

		ASN1Set signerInfos = signedData.getSignerInfos();
		ASN1Set signerCerts = signedData.getCertificates() != null ? signedData.getCertificates() : new DERSet();
		ASN1Set signerCRLs = signedData.getCrls() != null ? signedData.getCrls() : new DERSet();
		ASN1Set digestAlgs = signedData.getDigestAlgorithms();

		BigInteger sn = cert[0].getSerialNumber();
		String issuer = cert[0].getIssuer();
		// x.509证书的序号和颁发者
		IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(new X509Name(
				issuer), sn);

		// The digest OID is chosen as in generateSignedDataByHash. No sign mechanism is needed,
		// because the value comes from raw encryption of a DigestInfo.
		AlgorithmIdentifier digestAlgorithm = null;
		AlgorithmIdentifier digestEncryptAlg = new AlgorithmIdentifier(
				PKCSObjectIdentifiers.rsaEncryption, new DERNull());

		if (privateKey.getKeyType().equals("RSA_Private")
				|| privateKey.getKeyType().equals("RSA_PrivateID")) {
			if (digestAlg.getMechanismType().equals("MD2")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md2,
						new DERNull());
			} else if (digestAlg.getMechanismType().equals("MD5")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5,
						new DERNull());
			} else if (digestAlg.getMechanismType().equals("SHA1")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha1, new DERNull());
			} else if (digestAlg.getMechanismType().equals("SHA256")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha256, new DERNull());
			} else if (digestAlg.getMechanismType().equals("SHA512")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha512, new DERNull());
			}
		} else if (privateKey.getKeyType().equals("ECDES_Private")
				|| privateKey.getKeyType().equals("ECDES_PrivateID")) {
			if (digestAlg.getMechanismType().equals("SHA1")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha1, new DERNull());
			} else if (digestAlg.getMechanismType().equals("SHA256")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha256, new DERNull());
			} else if (digestAlg.getMechanismType().equals("SM3")) {
				digestAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3,
						new DERNull());
			}
		} else {
			throw new PKIException("850653",
					"产生签名数据时私钥类型不支持");
		}

		// The signature value is formed exactly as in generateSignedDataByHash, then merged into
		// the loaded packet the same way the byte-array reSign overloads merge theirs.
		DigestInfo digestInfo = new DigestInfo(digestAlgorithm, hash);
		byte[] bDigestInfo = Parser.writeDERObj2Bytes(digestInfo);

		byte[] encryptHash = session.encrypt(new Mechanism("RSA/ECB/PKCS1PADDING"),
				privateKey, bDigestInfo);

		DEROctetString encryptedData = new DEROctetString(encryptHash);

		// 创建新的SignerInfo并添加到signerInfos
		SignerInfo signerInfo = new SignerInfo(new DERInteger(1), issuerAndSn,
				digestAlgorithm, null, digestEncryptAlg, encryptedData, null);
		ASN1EncodableVector signInfoDerVec = new ASN1EncodableVector();
		Enumeration enumer = signerInfos.getObjects();
		while (enumer.hasMoreElements()) {
			signInfoDerVec.add((DEREncodable) enumer.nextElement());
		}
		signInfoDerVec.add(signerInfo);
		ASN1Set newSignerInfos = new DERSet(signInfoDerVec);

		// From here on the loaded object has been changed, so later calls on this instance see the
		// new signer.
		signedData.setSignerInfos(newSignerInfos);

		// create constructed set from set of certificates
		ASN1EncodableVector certsVec = new ASN1EncodableVector();

		// 从已有证书列表中取出证书，重新添加到certs
		enumer = signerCerts.getObjects();
		while (enumer.hasMoreElements()) {
			certsVec.add((DEREncodable) enumer.nextElement());
		}
		// 将新的证书添加到certs
		for (int i = 0; i < cert.length; i++) {
			X509CertificateStructure certStruc = cert[i].getCertStructure();
			certsVec.add(certStruc);
		}
		ASN1Set setCert = new BERSet(certsVec);
		signedData.setCertificates(setCert);
		// create constructed set from set of CertificateList
		ASN1Set setCRL = null;
		if (crl != null) {
			ASN1EncodableVector crlsVec = new ASN1EncodableVector();

			// 从已有CRL列表中取出CRL，重新添加到crls
			enumer = signerCRLs.getObjects();
			while (enumer.hasMoreElements()) {
				crlsVec.add((DEREncodable) enumer.nextElement());
			}
			// 将新的CRL列表添加到crls
			for (int i = 0; i < crl.length; i++) {
				CertificateList certList = crl[i].getCertificateList();
				crlsVec.add(certList);
			}

			setCRL = new BERSet(crlsVec);
		}

		signedData.setCrls(setCRL);
		// create constructed set from digest algorithms
		ASN1EncodableVector derV = new ASN1EncodableVector();
		enumer = digestAlgs.getObjects();
		while (enumer.hasMoreElements()) {
			derV.add((DEREncodable) enumer.nextElement());
		}
		derV.add(digestAlgorithm);
		ASN1Set digestAlgorithms = new BERSet(derV);
		signedData.setDigestAlgorithms(digestAlgorithms);
		// Bare SignedData DER. The instance also keeps the merged packet.
		return Parser.writeDERObj2Bytes(signedData);
	}

	/**
	 * 产生pkcs7data
	 * 
	 * @param content
	 *            内容，即 pkcs7data:= signedData
	 * @return
	 * @exception PKIException
	 */
	public byte[] generateSignedDataContent(byte[] content) throws PKIException {
		// Parses the bare SignedData bytes returned by a generate or reSign method and wraps them
		// in a ContentInfo typed signedData, which is the outer form the load methods expect.
		SignedData signedData = SignedData.getInstance(Parser.writeBytes2DERObj(content));
		ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.signedData,
				signedData);
		// The result can be passed straight to load or loadDer.
		return Parser.writeDERObj2Bytes(contentInfo);
	}

	/**
	 * 加载P7数据包
	 * 
	 * @param data
	 *            数据流
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public void load(byte[] data) throws PKIException {
		ByteArrayInputStream bis = null;
		// The format is detected: data that Parser reports as Base64 goes through
		// Parser.convertBase64 and is then decoded, and anything else is parsed as DER directly.
		boolean isB64 = Parser.isBase64Encode(data);
		if (isB64) {
			byte[] tmpData = Parser.convertBase64(data);
			tmpData = Base64.decode(tmpData);
			bis = new ByteArrayInputStream(tmpData);
		} else {
			bis = new ByteArrayInputStream(data);
		}
		load(bis);
	}

	/**
	 * 加载P7数据包，数据包需要经过Base64编码
	 * 
	 * @param data
	 *            数据流
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public void loadBase64(byte[] data) throws PKIException {
		// Unlike load(byte[]), no format check is made: the input is always treated as Base64
		// text.
		byte[] tmpData = Parser.convertBase64(data);
		tmpData = Base64.decode(tmpData);
		ByteArrayInputStream bis = new ByteArrayInputStream(tmpData);
		load(bis);
	}

	/**
	 * 加载P7数据包，数据包为Der格式。
	 * 
	 * @param data
	 *            数据流
	 * @exception PKIException
	 *            失败，将抛出PKIException
	 */
	public void loadDer(byte[] data) throws PKIException {
		// Parses the bytes as DER with no Base64 check.
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		load(bis);
	}

	/**
	 * 加载P7数据包，该签名数据包对象
	 * 
	 * @param signedData
	 *            签名数据包对象
	 * @exception PKIException
	 *            失败，将抛出PKIException
	 */
	public void load(SignedData signedData) throws PKIException {
		// Keeps the given object itself, so later reSign calls change that same instance.
		this.signedData = signedData;
	}

	/**
	 * 加载P7数据包，数据包为Der格式。
	 * 
	 * @param fileName
	 *            数据包文件名
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public void loadDer(String fileName) throws PKIException {
		FileInputStream fin = null;
		byte[] data = null;
		try {
			// The file is read in a single read call into a buffer sized by available(). Any
			// exception while opening or reading becomes a PKIException, and the bytes are then
			// parsed as DER.
			fin = new FileInputStream(fileName);
			data = new byte[fin.available()];
			fin.read(data);
			fin.close();
		} catch (Exception ex) {
			throw new PKIException("850604",
					"解析PKCS7签名数据包失败", ex);
		}
		loadDer(data);
	}

	/**
	 * 加载P7数据包，数据包需要经过Base64编码
	 * 
	 * @param fileName
	 *            数据包文件名
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public void loadBase64(String fileName) throws PKIException {
		FileInputStream fin = null;
		byte[] data = null;
		try {
			// Reads the file the same way as loadDer(String), then decodes the bytes as Base64.
			fin = new FileInputStream(fileName);
			data = new byte[fin.available()];
			fin.read(data);
			fin.close();
		} catch (Exception ex) {
			throw new PKIException("850604",
					"解析PKCS7签名数据包失败", ex);
		}
		loadBase64(data);
	}

	/**
	 * 加载P7数据包，数据包的编码格式不限。
	 * 
	 * @param fileName
	 *            数据包文件名
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public void load(String fileName) throws PKIException {
		FileInputStream fin = null;
		byte[] data = null;
		try {
			// Reads the file the same way, then leaves the choice between Base64 and DER to
			// load(byte[]).
			fin = new FileInputStream(fileName);
			data = new byte[fin.available()];
			fin.read(data);
			fin.close();
		} catch (Exception ex) {
			throw new PKIException("850604",
					"解析PKCS7签名数据包失败", ex);
		}
		load(data);
	}

	/**
	 * 加载P7数据包，数据包为Der格式
	 * 
	 * @param ins
	 *            数据流
	 * @exception PKIException
	 *                失败，将抛出PKIException.
	 */
	private void load(InputStream ins) throws PKIException {
		ASN1InputStream ais = new ASN1InputStream(ins);
		SignedData sd = null;
		try {
			// Expects the outer ContentInfo SEQUENCE and takes its content as the SignedData.
			// Input must therefore be wrapped, for example by generateSignedDataContent.
			ASN1Sequence seq = (ASN1Sequence) ais.readObject();
			ContentInfo contentInfo = ContentInfo.getInstance(seq);
			sd = SignedData.getInstance(contentInfo.getContent());
			ins.close();
			ais.close();
		} catch (Exception ex) {
			throw new PKIException("850604",
					"解析PKCS7签名数据包失败", ex);
		}
		// The field is assigned only after parsing succeeds, so a failed load keeps the previously
		// loaded packet.
		signedData = sd;
	}

	/**
	 * 获取P7的签名原文
	 * 
	 * @return
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public byte[] getContent() throws PKIException {
		// 获取P7的签名原文
		ContentInfo contentInfo = signedData.getContentInfo();
		byte[] sourceData = null;
		// A detached packet returns null instead of throwing.
		if (contentInfo.getContent() == null) {
			return null;
		}
		// data and TSTInfo content give the bytes inside the OCTET STRING. Other types give their
		// DER encoding, which is the same rule the verify methods use.
		if (contentInfo.getContentType().equals(PKCSObjectIdentifiers.data)
				|| contentInfo.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo)) {
			sourceData = ((ASN1OctetString) contentInfo.getContent()).getOctets();
		} else {
			sourceData = Parser.writeDERObj2Bytes(contentInfo.getContent()
					.getDERObject());// 不是标准的pkcs7data
		}
		return sourceData;
	}

	/**
	 * 获取P7的签名者证书
	 * 
	 * @return
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public X509Cert[] getSignerCerts() throws PKIException {
		// 获取证书集合
		ASN1Set certSet = signedData.getCertificates();

		// Returns every embedded certificate in set order, not only the ones that match a
		// SignerInfo.
		X509Cert[] signerCerts = new X509Cert[certSet.size()];
		for (int i = 0; i < certSet.size(); i++) {
			X509CertificateStructure certStru = X509CertificateStructure
					.getInstance(certSet.getObjectAt(i));
			signerCerts[i] = new X509Cert(certStru);
		}

		return signerCerts;
	}

	// 验证SigenerInfo
	private boolean verifySignerInfo(byte[] content, ASN1Set signerInfos,
			X509Cert[] certs) throws PKIException {
		// Starts false and becomes true after each signer that passes. Any failing signer returns
		// false at once, so the result is true only when every SignerInfo passes, and false for an
		// empty set.
		boolean bResult = false;
		try {
			// 1.获取签名者证书
			if (certs == null) {
				// With no external array, the packet's own embedded certificates are searched.
				certs = getSignerCerts();
			}

			// 2.迭代验证签名
			Enumeration signerEnumer = signerInfos.getObjects();
			while (signerEnumer.hasMoreElements()) {
				SignerInfo signerInfo = SignerInfo
						.getInstance(signerEnumer.nextElement());
				IssuerAndSerialNumber issuerAndSN = signerInfo
						.getIssuerAndSerialNumber();

				// 获取signerCert
				X509Cert signerCert = getSignerCert(certs, issuerAndSN);
				// A SignerInfo whose issuer and serial match no certificate raises an exception
				// instead of returning false.
				if (signerCert == null) {
					throw new PKIException("850649",
							"验证签名时，签名数据中缺少签名者证书");
				}
				// 获取签名加密算法
				DERObjectIdentifier encryptionId = signerInfo
						.getDigestEncryptionAlgorithm().getObjectId();

				// Only rsaEncryption and id_ecPublicKey are accepted. The encryption OID and
				// digest OID together pick the verify mechanism, the reverse of the mapping the
				// generate methods use. For example, rsaEncryption with sha256 gives
				// SHA256withRSAEncryption.
				if (!encryptionId.equals(PKCSObjectIdentifiers.rsaEncryption) && !(encryptionId.equals(X9ObjectIdentifiers.id_ecPublicKey)))
					throw new PKIException("850629",
							"解析数字签名数据,算法不支持");
				
				// 获取签名算法
				Mechanism signM = null;
				DERObjectIdentifier digestId = signerInfo.getDigestAlgorithm()
						.getObjectId();
				if ((encryptionId.equals(PKCSObjectIdentifiers.rsaEncryption))) {
					if (digestId.equals(PKCSObjectIdentifiers.md2)) {
						signM = new Mechanism("MD2withRSAEncryption");
					} else if (digestId.equals(PKCSObjectIdentifiers.md5)) {
						signM = new Mechanism("MD5withRSAEncryption");
					} else if (digestId.equals(PKCSObjectIdentifiers.sha1)) {
						signM = new Mechanism("SHA1withRSAEncryption");
					} else if (digestId.equals(PKCSObjectIdentifiers.sha256)) {
						signM = new Mechanism("SHA256withRSAEncryption");
					} else if (digestId.equals(PKCSObjectIdentifiers.sha512)) {
						signM = new Mechanism("SHA512withRSAEncryption");
					} else
						throw new PKIException("850629",
								"解析数字签名数据,算法不支持");
				} else {
					if (digestId.equals(PKCSObjectIdentifiers.sha1)) {
						signM = new Mechanism("SHA1withSM2");
					} else if (digestId.equals(PKCSObjectIdentifiers.sha256)) {
						signM = new Mechanism("SHA256withSM2");
					} else if (digestId.equals(PKCSObjectIdentifiers.sm3)) {
						signM = new Mechanism("SM3withSM2");
					} else
						throw new PKIException("850629",
								"解析数字签名数据,算法不支持");
				}
				// 获取签名者公钥
				JKey pubKey = signerCert.getPublicKey();
				// 获取签名值
				byte[] signature = signerInfo.getEncryptedDigest().getOctets();

				// 验证签名
				ASN1Set authAttributes = signerInfo.getAuthenticatedAttributes();

				// Both checks must pass: the signature over the DER re-encoding of the attribute
				// set, and the messageDigest attribute compared with a fresh digest of content.
				if (authAttributes != null) { // 先验证认证属性的签名
					byte[] bAuthAttries = Parser.writeDERObj2Bytes(authAttributes);
					if (!session.verifySign(signM, pubKey, bAuthAttries, signature)) {
						return false;
					}

					// 验证messageDigest
					// 1. 获取messageDigest值
					boolean digestMatched = false;
					// Walks every attribute. Each one is cast to a DERSequence of an OID and a
					// DERSet, and the OID is compared in its string form.
					for (int i = 0; i < authAttributes.size(); i++) {
						DERSequence derSeq = (DERSequence) authAttributes.getObjectAt(i).getDERObject();
						if (PKCSObjectIdentifiers.pkcs_9_at_messageDigest.toString().equalsIgnoreCase(
									derSeq.getObjectAt(0).toString())) {
							DERSet derSet = (DERSet) derSeq.getObjectAt(1);
							DEREncodable derObj = derSet.getObjectAt(0);
							if (derObj instanceof ASN1OctetString) {
								byte[] msgDigest = ((ASN1OctetString) derObj).getOctets();

								// 2. 计算messageDigest
								Mechanism digMechanism = null;
								// Maps the digest OID to a plain digest mechanism. Any OID not
								// listed, sha1 included, falls back to SHA1.
								if (digestId.equals(PKCSObjectIdentifiers.md2))
									digMechanism = new Mechanism("MD2");
								else if (digestId.equals(PKCSObjectIdentifiers.md5))
									digMechanism = new Mechanism("MD5");
								else if (digestId.equals(PKCSObjectIdentifiers.sha256))
									digMechanism = new Mechanism("SHA256");
								else if (digestId.equals(PKCSObjectIdentifiers.sha512))
									digMechanism = new Mechanism("SHA512");
								else if (digestId.equals(PKCSObjectIdentifiers.sm3))
									digMechanism = new Mechanism("SM3");
								else
									digMechanism = new Mechanism("SHA1");

								byte[] newMsgDigest = session.digest(digMechanism,
										content);

								// 3. 对比messageDigest值
								DEROctetString strMsgDigest = new DEROctetString(
										msgDigest);
								DEROctetString strNewMsgDigest = new DEROctetString(
										newMsgDigest);

								// Compares the two digests through the string forms of their OCTET
								// STRINGs, ignoring case. Equal bytes give equal strings, so a
								// difference in any byte leaves digestMatched false.
								if (strNewMsgDigest.toString().equalsIgnoreCase(
										strMsgDigest.toString())) {
									digestMatched = true;
								}
							}
						} else if (PKCSObjectIdentifiers.id_ct_MACAddress.toString().equalsIgnoreCase(
									derSeq.getObjectAt(0).toString())) {
							// The MAC attribute does not change the result; it only sets
							// signedMAC. For example, if the attribute text is CFCA_MAC_ID
							// followed by 001122, signedMAC becomes 001122. Text without the
							// prefix sets signedMAC to null.
							DERSet derSet = (DERSet) derSeq.getObjectAt(1);
							DEREncodable derObj = derSet.getObjectAt(0);
							if (derObj instanceof ASN1OctetString) {
								byte[] signMACAdd = ((ASN1OctetString) derObj).getOctets();
								signedMAC = new String(signMACAdd);
								if (signedMAC.indexOf(CFCA_MAC_ID) == -1)
									signedMAC = null;
								else
									signedMAC = signedMAC.substring(CFCA_MAC_ID.length());
							}
						}
					}

					// Attributes without a matching messageDigest fail the signer, even when the
					// signature over the attributes verified.
					if (!digestMatched) {
						return false;
					}
					bResult = true;

				} else {
					// Without attributes, the signature must verify directly over content.
					if (session.verifySign(signM, pubKey, content, signature)) {
						bResult = true;
					} else {
						return false;
					}
				}

			} // while

			return bResult;
		} catch (Exception ex) {
			// Every exception, including the PKIExceptions thrown in the loop for a missing
			// certificate or an unsupported algorithm, is wrapped again, so callers receive one
			// wrapping exception for all of these cases.
			throw new PKIException("850604",
					"验证PKCS7签名失败", ex);
		}

	}

	// 验证SigenerInfo
	private boolean verifySignerInfo(InputStream content, ASN1Set signerInfos,
			X509Cert[] certs) throws PKIException {
		try {
			// 1.获取证书集合
			if (certs == null) {
				// With no external array, the embedded certificates are searched, as in the
				// byte-array overload.
				certs = getSignerCerts();
			}

			// 读取原文数据，供每个签名者验证使用
			byte[] data = Streams.readAll(content);

			// 2.对每个签名者，使用其签名证书进行验证
			Enumeration signerEnumer = signerInfos.getObjects();
			// The stream was read fully into data before this loop, so every signer checks the
			// same bytes. This method does not close the stream.
			while (signerEnumer.hasMoreElements()) {
				SignerInfo signerInfo = SignerInfo
						.getInstance(signerEnumer.nextElement());
				IssuerAndSerialNumber issuerAndSN = signerInfo
						.getIssuerAndSerialNumber();

				// 获取signerCert
				X509Cert signerCert = getSignerCert(certs, issuerAndSN);
				if (signerCert == null) {
					throw new PKIException("850649",
							"验证签名时，签名数据中缺少签名者证书");
				}
				// 获取签名加密算法
				DERObjectIdentifier encryptionId = signerInfo
						.getDigestEncryptionAlgorithm().getObjectId();
				
				if (!encryptionId.equals(PKCSObjectIdentifiers.rsaEncryption) && !(encryptionId.equals(X9ObjectIdentifiers.id_ecPublicKey)))
					throw new PKIException("850629",
							"解析数字签名数据,算法不支持");
				
				// 获取签名算法
				Mechanism signM = null;
				DERObjectIdentifier digestId = signerInfo.getDigestAlgorithm()
						.getObjectId();
				if ((encryptionId.equals(PKCSObjectIdentifiers.rsaEncryption))) {
					if (digestId.equals(PKCSObjectIdentifiers.md2)) {
						signM = new Mechanism("MD2withRSAEncryption");
					} else if (digestId.equals(PKCSObjectIdentifiers.md5)) {
						signM = new Mechanism("MD5withRSAEncryption");
					} else if (digestId.equals(PKCSObjectIdentifiers.sha1)) {
						signM = new Mechanism("SHA1withRSAEncryption");
					} else if (digestId.equals(PKCSObjectIdentifiers.sha256)) {
						signM = new Mechanism("SHA256withRSAEncryption");
					} else if (digestId.equals(PKCSObjectIdentifiers.sha512)) {
						signM = new Mechanism("SHA512withRSAEncryption");
					} else
						throw new PKIException("850629",
								"解析数字签名数据,算法不支持");
				} else {
					if (digestId.equals(PKCSObjectIdentifiers.sha1)) {
						signM = new Mechanism("SHA1withSM2");
					} else if (digestId.equals(PKCSObjectIdentifiers.sha256)) {
						signM = new Mechanism("SHA256withSM2");
					} else if (digestId.equals(PKCSObjectIdentifiers.sm3)) {
						signM = new Mechanism("SM3withSM2");
					} else
						throw new PKIException("850629",
								"解析数字签名数据,算法不支持");
				}
				// 获取签名值
				byte[] signature = signerInfo.getEncryptedDigest().getOctets();
				// 获取签名者公钥
				JKey pubKey = signerCert.getPublicKey();
				// 验证签名
				if (signerInfo.getAuthenticatedAttributes() != null) {
					// A signer with authenticated attributes is checked again by the byte-array
					// overload, passed alone in a one-element set. That call repeats the
					// certificate lookup and can set signedMAC.
					if (!verifySignerInfo(data, new DERSet(signerInfo), certs)) {
						return false;
					}
				} else if (!session.verifySign(signM, pubKey, data, signature)) {
					return false;
				}
			} // while

			// Unlike the byte-array overload, an empty signer set returns true.
			return true;
		} catch (Exception ex) {
			throw new PKIException("850604",
					"验证PKCS7签名失败", ex);
		}

	}

	// 根据哈希值验证第一个SignerInfo
	private boolean verifySignerInfoByHash(byte[] hash, ASN1Set signerInfos,
			X509Cert[] certs) throws PKIException {
		try {
			// 1.获取证书集合
			if (certs == null) {
				certs = getSignerCerts();
			}

			// 2.取第一个签名者，使用其签名证书进行验证
			Enumeration signerEnumer = signerInfos.getObjects();
			// Only the first SignerInfo is checked, and an empty set counts as verified.
			if (signerEnumer.hasMoreElements() == false) {
				return true;
			}
			SignerInfo signerInfo = SignerInfo.getInstance(signerEnumer.nextElement());
			IssuerAndSerialNumber issuerAndSN = signerInfo.getIssuerAndSerialNumber();

			// 获取signerCert
			X509Cert signerCert = getSignerCert(certs, issuerAndSN);
			if (signerCert == null) {
				throw new PKIException("850649",
						"验证签名时，签名数据中缺少签名者证书");
			}
			
			// 获取签名加密算法
			DERObjectIdentifier encryptionId = signerInfo
					.getDigestEncryptionAlgorithm().getObjectId();

			if (!encryptionId.equals(PKCSObjectIdentifiers.rsaEncryption) && !(encryptionId.equals(X9ObjectIdentifiers.id_ecPublicKey)))
				throw new PKIException("850629",
						"解析数字签名数据,算法不支持");
			
			// 获取哈希签名算法
			DERObjectIdentifier digestId = signerInfo.getDigestAlgorithm().getObjectId();
			// The supplied hash length must match the signer's digest: 16 bytes for md2 and md5,
			// 20 for sha1, 32 for sha256, 64 for sha512. For example, a 32-byte hash against a
			// sha1 signer is rejected. Any other digest OID, sm3 included, is rejected as
			// unsupported.
			if (digestId.equals(PKCSObjectIdentifiers.md2)
					|| digestId.equals(PKCSObjectIdentifiers.md5)) {
				if (hash.length != 16) {
					throw new PKIException("850652",
							"文摘值与签名数据中的签名算法不匹配");
				}
			} else if (digestId.equals(PKCSObjectIdentifiers.sha1)) {
				if (hash.length != 20) {
					throw new PKIException("850652",
							"文摘值与签名数据中的签名算法不匹配");
				}
			} else if (digestId.equals(PKCSObjectIdentifiers.sha256)) {
				if (hash.length != 32) {
					throw new PKIException("850652",
							"文摘值与签名数据中的签名算法不匹配");
				}
			} else if (digestId.equals(PKCSObjectIdentifiers.sha512)) {
				if (hash.length != 64) {
					throw new PKIException("850652",
							"文摘值与签名数据中的签名算法不匹配");
				}
			}else
				throw new PKIException("850629",
						"解析数字签名数据,算法不支持");
			
			// 获取签名值
			byte[] signature = signerInfo.getEncryptedDigest().getOctets();
			// 获取签名者公钥
			JKey pubKey = signerCert.getPublicKey();
			// 构造DigestInfo
			AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(
					digestId, new DERNull());
			// The expected DigestInfo is rebuilt from the signer's digest OID with a NULL
			// parameter and the given hash. It matches only signatures whose DigestInfo was
			// encoded the same way, such as those from the ByHash methods.
			DigestInfo digestInfo = new DigestInfo(digestAlg, hash);
			byte[] bDigestInfo = Parser.writeDERObj2Bytes(digestInfo);
			// 用公钥解密签名值得到DigestInfo
			Mechanism mechanism = null;
			if (encryptionId.equals(PKCSObjectIdentifiers.rsaEncryption))
				mechanism = new Mechanism("RSA/ECB/PKCS1PADDING");
			else
				mechanism = new Mechanism("SM2_DSA");
			// The decrypted bytes must equal the rebuilt DigestInfo exactly. Authenticated
			// attributes are not consulted on this path.
			byte[] decryptHash = session.decrypt(mechanism, pubKey, signature);
			// 比较解密的结果
			return Arrays.equals(decryptHash, bDigestInfo);
		} catch (Exception ex) {
			throw new PKIException("850604",
					"验证PKCS7签名失败", ex);
		}
	}

	/**
	 * 使用外部证书集合验证P7签名，使用P7中的原文
	 * 
	 * @param certs
	 *            签名者证书集合
	 * @return 如果验证通过，返回true；否则返回false
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public boolean verifyP7SignedData(X509Cert[] certs) throws PKIException {
		// 得到源文
		ContentInfo contentInfo = signedData.getContentInfo();
		byte[] sourceData = null;
		// Content of type data or TSTInfo must be present and is taken as its OCTET STRING bytes.
		// Other types are verified over their DER encoding.
		if (contentInfo.getContentType().equals(PKCSObjectIdentifiers.data)
				|| contentInfo.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo)) {
			if (contentInfo.getContent() == null) {
				throw new PKIException("850604",
						"验证PKCS7签名失败",
						new Exception("no sourceData to be verify."));
			}
			sourceData = ((ASN1OctetString) contentInfo.getContent()).getOctets();
		} else {
			sourceData = Parser.writeDERObj2Bytes(contentInfo.getContent()
					.getDERObject());// 不是标准的pkcs7data
		}

		// Uses the caller's certificates instead of the embedded ones to find each signer.
		ASN1Set aset = signedData.getSignerInfos();
		return verifySignerInfo(sourceData, aset, certs);

	}
	
	/**
	 * 验证P7签名，使用P7签名者证书，不使用外部原文
	 * 
	 * @return 如果验证通过，返回true；否则返回false
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public boolean verifyP7SignedData() throws PKIException {
		// 得到源文
		ContentInfo contentInfo = signedData.getContentInfo();
		byte[] sourceData = null;
		if (contentInfo.getContentType().equals(PKCSObjectIdentifiers.data)
				|| contentInfo.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo)) {
			if (contentInfo.getContent() == null) {
				throw new PKIException("850604",
						"验证PKCS7签名失败",
						new Exception("no sourceData to be verify."));
			}
			sourceData = ((ASN1OctetString) contentInfo.getContent()).getOctets();
		} else {
			sourceData = Parser.writeDERObj2Bytes(contentInfo.getContent()
					.getDERObject());// 不是标准的pkcs7data
		}

		ASN1Set aset = signedData.getSignerInfos();
		// Passes a copy of the extracted bytes and null certificates, so the packet's own embedded
		// certificates are searched.
		return verifySignerInfo(sourceData.clone(), aset, null);

	}

	/**
	 * 验证P7签名，使用外部原文和外部证书集合
	 * 
	 * @param sourceData
	 *            签名时的源文
	 * @param certs
	 *            签名者证书集合
	 * @return 如果验证通过，返回true；否则返回false
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public boolean verifyP7SignedData(byte[] sourceData, X509Cert[] certs)
			throws PKIException {
		// External source data replaces any embedded content, which lets detached packets be
		// verified.
		ASN1Set aset = signedData.getSignerInfos();
		return verifySignerInfo(sourceData, aset, certs);

	}
	
	/**
	 * 验证P7签名，使用外部原文和P7签名者证书，不使用外部证书
	 * 
	 * @param sourceData
	 *            签名时的源文
	 * @return 如果验证通过，返回true；否则返回false
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public boolean verifyP7SignedData(byte[] sourceData)
			throws PKIException {
		// Uses the external source data with the embedded certificates.
		ASN1Set aset = signedData.getSignerInfos();
		return verifySignerInfo(sourceData, aset, null);

	}

	/**
	 * 根据哈希值验证P7签名，使用P7签名者证书
	 * 
	 * @param hashData
	 *            签名时的哈希值
	 * @return 如果验证通过，返回true；否则返回false
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public boolean verifyP7SignedDataByHash(byte[] hashData)throws PKIException {
		// Only the first signer is checked, using the embedded certificates.
		ASN1Set aset = signedData.getSignerInfos();
		return verifySignerInfoByHash(hashData, aset, null);

	}

	/**
	 * 根据哈希值验证P7签名，使用外部证书集合
	 * 
	 * @param hashData
	 *            签名时的哈希值
	 * @param certs
	 *            签名者证书集合
	 * @return 如果验证通过，返回true；否则返回false
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public boolean verifyP7SignedDataByHash(byte[] hashData, X509Cert[] certs)
			throws PKIException {
		// Only the first signer is checked, against the caller's certificates.
		ASN1Set aset = signedData.getSignerInfos();
		return verifySignerInfoByHash(hashData, aset, certs);

	}

	/**
	 * 验证P7签名，使用外部原文和外部证书集合
	 * 
	 * @param sourceData
	 *            签名时的源文，数据流方式
	 * @param certs
	 *            签名者证书集合
	 * @return 如果验证通过，返回true；否则返回false
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public boolean verifyP7SignedData(InputStream sourceData, X509Cert[] certs)
			throws PKIException {
		// The stream is read fully into memory inside verifySignerInfo before any signer is
		// checked.
		ASN1Set aset = signedData.getSignerInfos();
		return verifySignerInfo(sourceData, aset, certs);

	}
	
	/**
	 * 验证P7签名，使用外部原文和P7签名者证书，不使用外部证书
	 * 
	 * @param sourceData
	 *            签名时的源文，数据流方式
	 * @return 如果验证通过，返回true；否则返回false
	 * @exception PKIException
	 *                失败，将抛出PKIException
	 */
	public boolean verifyP7SignedData(InputStream sourceData)
			throws PKIException {
		ASN1Set aset = signedData.getSignerInfos();
		return verifySignerInfo(sourceData, aset, null);

	}

	// 获取signerCert
	private X509Cert getSignerCert(X509Cert[] certs,
			IssuerAndSerialNumber issuerAndSN) throws PKIException {
		// Matches on the issuer name string and the serial number. The SignerInfo issuer is
		// rendered through X509Name toString and compared with X509Cert.getIssuer, so both must
		// give the same text. Returns the first match, or null when none matches.
		String issuer = issuerAndSN.getName().toString();
		BigInteger sn = issuerAndSN.getCertificateSerialNumber().getValue();

		// 按颁发者和序列号查找signerCert
		for (int i = 0; i < certs.length; i++) {
			String tmpIssuer = certs[i].getIssuer();
			BigInteger tmpSN = certs[i].getSerialNumber();

			// compareTo compares the serial numbers as numeric values.
			if (tmpIssuer.equals(issuer) && tmpSN.compareTo(sn) == 0) {
				return certs[i];
			}
		}

		return null;
	}

	public static void main(String[] args) {
		// Demonstration round trip. It starts the software library, opens a session, and signs a
		// short string as an attached data packet with a key and chain from a PKCS#12 file. It
		// then wraps the result in a ContentInfo, reloads it into a new instance and verifies it
		// with the embedded certificates.
		JCrypto jcrypto = JCrypto.getInstance();
		try {
			jcrypto.initialize("JSOFT_LIB", null);

			Session session = jcrypto.openSession("JSOFT_LIB");
			PKCS7SignedData p7 = new PKCS7SignedData(session);
			Mechanism mechanism1 = new Mechanism("SHA1");

			byte[] signData = null;
			PKCS12 p12 = new PKCS12();
			p12.load("d:/temp/opcert1234.pfx");

			p12.decrypt("1234".toCharArray());

			signData = p7.generateSignedData(true, DATA, "111111".getBytes(),
					mechanism1, p12.getPrivateKey(), p12.getCerts(), null);

			// This wrapping is needed because loadDer reads a ContentInfo, not the bare SignedData
			// that generateSignedData returns.
			signData = p7.generateSignedDataContent(signData);

			// A new instance shows that verification depends only on the loaded bytes.
			p7 = new PKCS7SignedData(session);
			p7.loadDer(signData);
			if (p7.verifyP7SignedData() == true) {
				System.out.println("验证通过");
				System.out.println("原文："
						+ new String(p7.getContent()));
			} else
				System.out.println("验证未通过");

		} catch (Exception ex) {
			// Errors are printed and not rethrown.
			System.out.println(ex.toString());
		}
	}

	/**
	 * 获取验证签名时从认证属性中取得的MAC地址
	 * @return mac地址
	 */
	public String getSignedMAC() {
		// Meaningful only after a byte-array verification of a signer that has authenticated
		// attributes. Otherwise it is null or a value left from an earlier verification on this
		// instance.
		return signedMAC;
	}
}
