/*
 * Builds and parses PKCS#10 certificate requests. Generation maps an algorithm name to a signature
 * OID, builds the request info from the subject DN, the public key's SubjectPublicKeyInfo and the
 * attributes, and DER-encodes it. It then signs those bytes through the Session with the matching
 * Mechanism and wraps everything in a CertificationRequest, which the DER and Base64 variants
 * encode. Parsing goes from load(byte[]), which strips PEM or Base64, to
 * load(CertificationRequest), which checks the algorithm, optionally verifies the signature and
 * stores subject, key and attributes for the getters. Each generate or load call overwrites those
 * instance fields.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIBaseConfig;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.util.encoders.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * PKCS#10 申请书的管理。<br>
 * <br>
 * 功能1.产生一个Base64或DER编码的P10<br>
 * <br>
 * 功能2.解析P10<br>
 */
public class PKCS10 {

	// P10 主题
	private String subject = null;

	// 公钥
	private JKey pubKey = null;

	// P10扩展项
	private ASN1Set attributes = null;

	// Crypto Session
	private Session session = null;

	//是否需要验证签名
	private boolean needVerify = false;

	/**
	 * algs maps name strings to signature OIDs, and oids maps those OIDs back to Mechanisms. Both
	 * tables are filled only in the static block, and generation relies on every OID in algs also
	 * having an entry in oids.
	 */
	private static Hashtable algs = new Hashtable();
	private static Hashtable oids = new Hashtable();
	/**
	 * SHA1WithRSA签名算法
	 */
	public final static String SHA1_RSA = "SHA1withRSAEncryption";

	/**
	 * SHA256WithRSA签名算法
	 */
	public final static String SHA256_RSA = "SHA256withRSAEncryption";

	/**
	 * md2withRSA签名算法
	 */
	public final static String MD2_RSA = "MD2withRSAEncryption";

	/**
	 * MD5WithRSA签名算法
	 */
	public final static String MD5_RSA = "MD5withRSAEncryption";

	/**
	 * SHA1WithDSA签名算法
	 */
	public final static String SHA1_DSA = "SHA1withDSA";

	/**
	 * SHA1WithSM2签名算法
	 */
	public final static String SHA1_EC_DES = "SHA1withSM2";

	/**
	 * SHA256WithSM2签名算法
	 */
	public final static String SHA256_EC_DES = "SHA256withSM2";

	/**
	 * 扩展项 临时公钥
	 */
	public static final DERObjectIdentifier OID_PKCS9_63 = new DERObjectIdentifier("1.2.840.113549.1.9.63");

	/**
	 * PKCS#9 扩展项 1.2.840.113549.1.9.62
	 */
	public static final DERObjectIdentifier OID_PKCS9_62 = new DERObjectIdentifier("1.2.840.113549.1.9.62");

	public static boolean LoadedConfigFile = false;

	static {
		// Keys are exact, case-sensitive strings, so "sha1withrsaencryption" is not found. The
		// SM2-named constants map to the X9 ecdsa OIDs, and "SM3withSM2" has no constant, so
		// callers pass the literal.
		algs.put(SHA1_RSA, PKCSObjectIdentifiers.sha1WithRSAEncryption);
		algs.put(SHA256_RSA, PKCSObjectIdentifiers.sha256WithRSAEncryption);
		algs.put(MD5_RSA, PKCSObjectIdentifiers.md5WithRSAEncryption);
		algs.put(MD2_RSA, PKCSObjectIdentifiers.md2WithRSAEncryption);
		algs.put(SHA1_DSA, PKCSObjectIdentifiers.sha1WithDSA);
		algs.put(SHA1_EC_DES, X9ObjectIdentifiers.ecdsa_with_SHA1);
		algs.put(SHA256_EC_DES, X9ObjectIdentifiers.ecdsa_with_SHA256);
		algs.put("SM3withSM2", X9ObjectIdentifiers.sm3_with_SM2);

		// Each Mechanism is built from the same name that algs uses. For example, SHA256_RSA maps
		// to sha256WithRSAEncryption, which maps back to Mechanism(SHA256_RSA).
		oids.put(PKCSObjectIdentifiers.sha256WithRSAEncryption,new Mechanism(SHA256_RSA));
		oids.put(PKCSObjectIdentifiers.sha1WithRSAEncryption, new Mechanism(SHA1_RSA));
		oids.put(PKCSObjectIdentifiers.md5WithRSAEncryption, new Mechanism(MD5_RSA));
		oids.put(PKCSObjectIdentifiers.md2WithRSAEncryption, new Mechanism(MD2_RSA));
		oids.put(PKCSObjectIdentifiers.sha1WithDSA, new Mechanism(SHA1_DSA));
		oids.put(X9ObjectIdentifiers.ecdsa_with_SHA1, new Mechanism(SHA1_EC_DES));
		oids.put(X9ObjectIdentifiers.ecdsa_with_SHA256, new Mechanism(SHA256_EC_DES));
		oids.put(X9ObjectIdentifiers.sm3_with_SM2, new Mechanism("SM3withSM2"));
	}


	/**
	 * 构造方法
	 * @param session Session
	 */
	public PKCS10(Session session) {
		// The session performs both sign and verifySign, so it must be usable before generating or
		// verifying a request.
		this.session = session;
	}

	/**
	 * 生成P10申请书
	 * @param signatureAlgorithm String 签名算法
	 * @param subject String 主题
	 * @param pubKey JKey 公钥
	 * @param attributes ASN1Set 扩展项集合
	 * @param signingKey JKey 签名私钥
	 * @throws PKIException 异常
	 * @return CertificationRequest
	 */
	public CertificationRequest generateCertificationRequest(
			String signatureAlgorithm, String subject, JKey pubKey,
			ASN1Set attributes, JKey signingKey) throws PKIException {
		// The fields are assigned before any check, so a call that throws still replaces the
		// previously held subject, key and attributes.
		this.subject = subject;
		this.pubKey = pubKey;
		this.attributes = attributes;
		X509Name p10Subject = new X509Name(subject);
		// An unknown name yields null here and is rejected before any key or signing work is done.
		DERObjectIdentifier signOID = (DERObjectIdentifier) algs.get(signatureAlgorithm);
		if (signOID == null) {
			throw new PKIException("850602", "产生P10申请书失败 不支持的签名算法 "
					+ signatureAlgorithm);
		}
		if (subject == null) {
			throw new PKIException("850602", "产生P10申请书失败 主题信息必须不为空");
		}
		if (pubKey == null) {
			throw new PKIException("850602", "产生P10申请书失败 公钥必须不为空");
		}
		if (signingKey == null) {
			throw new PKIException("850602", "产生P10申请书失败 签名私钥必须不为空");
		}
		// The algorithm identifier is written with null parameters.
		AlgorithmIdentifier algID = new AlgorithmIdentifier(signOID, null);
		SubjectPublicKeyInfo spki = Parser.key2SPKI(pubKey);
		CertificationRequestInfo crqInfo = new CertificationRequestInfo(
				p10Subject, spki, attributes);
		// The signature covers only the DER bytes of the request info; load rebuilds the same
		// bytes to verify.
		byte[] b_crqInfo = Parser.writeDERObj2Bytes(crqInfo.getDERObject());
		byte[] signData = session.sign((Mechanism) oids.get(signOID),signingKey, b_crqInfo);
		
		// The raw signature bytes become the BIT STRING contents of the final request.
		DERBitString signature = new DERBitString(signData);
		return new CertificationRequest(crqInfo, algID, signature);
	}
	
	/**
	 * 生成P10二进制数据
	 * @param signatureAlgorithm String 签名算法
	 * @param subject String 主题
	 * @param pubKey JKey 公钥
	 * @param attributes ASN1Set 扩展项集合
	 * @param signingKey JKey 签名私钥
	 * @return byte[]
	 * @throws PKIException 异常
	 */
	public byte[] generateCertificationRequestData_DER(String signatureAlgorithm, String subject, JKey pubKey, ASN1Set attributes,JKey signingKey) throws PKIException {
		CertificationRequest certReq = generateCertificationRequest(signatureAlgorithm, subject, pubKey,attributes, signingKey);
		// Same DER encoding step as for the request info, applied to the whole signed request.
		byte[] data = Parser.writeDERObj2Bytes(certReq.getDERObject());
		return data;
	}

	/**
	 * 生成P10Base64数据
	 * @param signatureAlgorithm String 签名算法
	 * @param subject String 主题
	 * @param pubKey JKey 公钥
	 * @param attributes ASN1Set 扩展项集合
	 * @param signingKey JKey 签名私钥
	 * @return byte[]
	 * @throws PKIException 异常
	 */
	public byte[] generateCertificationRequestData_B64(String signatureAlgorithm, String subject, JKey pubKey,ASN1Set attributes, JKey signingKey) throws PKIException {
		CertificationRequest certReq = generateCertificationRequest(signatureAlgorithm, subject, pubKey,attributes, signingKey);
		byte[] data = Parser.writeDERObj2Bytes(certReq.getDERObject());
		// The output is bare Base64 with no PEM header lines; load(byte[]) accepts it through its
		// isBase64Encode branch.
		data = Base64.encode(data);
		return data;
	}

	/**
	 * 解析 CertificationRequest
	 * @param certficationRequest CertificationRequest
	 * @throws PKIException 异常
	 */
	public void load(CertificationRequest certficationRequest)
			throws PKIException {
		//取得P10签名算法
		DERObjectIdentifier signOID = certficationRequest.getSignatureAlgorithm().getObjectId();
		//验证P10签名算法 该签名算法必须是系统支持的签名算法
		Mechanism signM = (Mechanism) oids.get(signOID);
		// The algorithm is checked against the same oids table used for signing, so only the
		// listed OIDs can be loaded.
		if (signM == null) {
			throw new PKIException("850602", "产生P10申请书失败 不支持的签名算法 " + signOID.toString());
		}
		//取得P10signature的签名值
		byte[] signData = certficationRequest.getSignature().getBytes();
		//构造P10签名前的数据
		CertificationRequestInfo crqInfo = certficationRequest.getCertificationRequestInfo();
		// The signed bytes are rebuilt by DER-encoding the parsed request info, mirroring how
		// generateCertificationRequest produces them.
		byte[] b_crqInfo = Parser.writeDERObj2Bytes(crqInfo.getDERObject());

		SubjectPublicKeyInfo spki = crqInfo.getSubjectPublicKeyInfo();

		// pubKey is replaced before verification, so a failed verification leaves the new key in
		// place while subject and attributes keep their earlier values.
		pubKey = Parser.SPKI2Key(spki);
        // Whether to verify is read from the global PKIBaseConfig on every load, not fixed per
        // instance.
        needVerify = PKIBaseConfig.isVerifyP10Signature();
		if(needVerify) {
			boolean f = session.verifySign(signM, pubKey, b_crqInfo, signData);

			if (f == false) {
				throw new PKIException("850603", "解析P10申请书失败 签名验证失败");
			}
		}

		subject = crqInfo.getSubject().toString();
		attributes = crqInfo.getAttributes();
	}

	/**
	 * 加载P10数据（PEM、Base64或DER编码）
	 * @param data byte[]
	 * @throws PKIException 异常
	 */
	public void load(byte[] data) throws PKIException {
		BufferedReader bufferReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
		try {
			// Only the first line decides the format. An empty array makes readLine return null,
			// and the next call then throws a NullPointerException, which is not turned into a
			// PKIException.
			String str = bufferReader.readLine();
			// Both markers are matched case-insensitively as substrings, so "-----BEGIN NEW
			// CERTIFICATE REQUEST-----" is also accepted.
			if (str.toUpperCase().indexOf("BEGIN") != -1 && str.toUpperCase().indexOf("CERTIFICATE REQUEST") != -1) {
				StringBuffer strBuffer = new StringBuffer();
				// Body lines are joined without newlines up to the END line. If no END line
				// exists, every remaining line is taken.
				while ((str = bufferReader.readLine()) != null) {
					if (str.toUpperCase().indexOf("END") != -1 && str.toUpperCase().indexOf("CERTIFICATE REQUEST") != -1) {
						break;
					}
					strBuffer.append(str);
				}
				data = strBuffer.toString().getBytes();
				data = Parser.convertBase64(data);
				data = Base64.decode(data);
			} else {
				// Input without a PEM header is either Base64 text, which is decoded, or raw DER,
				// which passes through unchanged.
				boolean isB64 = Parser.isBase64Encode(data);
				if (isB64) {
					data = Parser.convertBase64(data);
					data = Base64.decode(data);
				}
			}
		} catch (IOException ex1) {
			throw new PKIException("850603", "解析P10申请书失败", ex1);
		}
		CertificationRequest certificationRequest = null;
		try {
			// A DER request must start with the SEQUENCE tag 0x30. This check, an empty array, or
			// a failed parse or cast all end in the same generic PKIException, and the original
			// cause is not kept.
			if (data[0] != 0x30) {
				throw new Exception();
			}
			ASN1Sequence sequence = (ASN1Sequence) Parser.writeBytes2DERObj(data);
			certificationRequest = new CertificationRequest(sequence);
		} catch (Exception ex) {
			throw new PKIException("850603", "解析P10申请书失败",	new Exception("The PKCS10 CertificationRequest content error."));
		}
		// Verification and field assignment happen in the overload that takes a
		// CertificationRequest.
		load(certificationRequest);
	}

	/**
	 * 获得扩展项的集合
	 * @return ASN1Set
	 */
	public ASN1Set getAttributes() {
		return attributes;
	}

	/**
	 * 根据P10申请书的扩展项取得临时公钥的值
	 * @param attributes ASN1Set
	 * @throws PKIException 异常
	 * @return 临时公钥的值
	 */
	public String getTmpPupKeyFromAttributes(ASN1Set attributes) throws PKIException {
		String tmpPubKey=null;
		// Only attribute index 1 is examined, and it must carry OID_PKCS9_63. With zero or one
		// attribute the method returns null, while a null set throws a NullPointerException.
		if (attributes.size() > 1) {
			ASN1Sequence sequence = (ASN1Sequence) attributes.getObjectAt(1);
			DERObjectIdentifier oid = DERObjectIdentifier.getInstance(sequence.getObjectAt(0));
			if (!oid.equals(OID_PKCS9_63)) {
				throw new PKIException("850603", "错误的属性类型",new Exception("Not support the Attributes[1] Type ID:"+ oid.getId()));
			}
			// The attribute value is an octet string that wraps a sequence; the key bytes are the
			// octets of that sequence's second element.
			ASN1OctetString oct = ASN1OctetString.getInstance(sequence.getObjectAt(1));
			sequence = Parser.oct2Seq(oct);
			byte[] data = ((ASN1OctetString) sequence.getObjectAt(1)).getOctets();
			// The branch depends on the type of the request's own public key, so generate or load
			// must have set pubKey first. RSA bytes are re-encoded as an RSAPublicKeyStructure
			// before Base64, and other key types are Base64-encoded as they are.
			if (getPubKey().getKeyType().equals("RSA_Public")) {
				DERSequence keySeq = (DERSequence) Parser.writeBytes2DERObj(data);
				RSAPublicKeyStructure pubKeyStructure = new RSAPublicKeyStructure(keySeq);
				byte[] pubKey = Parser.writeDERObj2Bytes(pubKeyStructure.getDERObject());
				return new String(Base64.encode(pubKey));
			} else {
				return new String(Base64.encode(data));
			}
		}
		return tmpPubKey;
	}

	/**
	 * 返回公钥
	 * @return JKey
	 */
	public JKey getPubKey() {
		return pubKey;
	}

	/**
	 * 返回P10主题
	 * @return String
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * 
	 * @param args String
	 */
	public static void main(String[] args) {
		try{
			// Demo: initializes the "JHARD_LIB" provider, generates a 256-bit SM2 key pair and
			// builds a Base64 request with no attributes.
			JCrypto jcrypto = JCrypto.getInstance();
			jcrypto.initialize("JHARD_LIB", null);
			Session session = jcrypto.openSession("JHARD_LIB");
			Mechanism mech = new Mechanism("SM2");
			
			JKeyPair keypair = session.generateKeyPair(mech, 256);
			 
			PKCS10 p10 = new PKCS10(session);
			//构造PKCS#10数据
			p10.generateCertificationRequestData_B64(
					SHA1_EC_DES, 
					"CN=041@112341234@1243124@00000001,OU=Customers,O=ExampleOrg,C=CN", 
					keypair.getPublicKey(), 
					null, 
					keypair.getPrivateKey());
			
			// The generated request is discarded; the program prints only "OK" or the exception
			// text.
			System.out.println("OK");
		}
		catch(Exception ex){
			System.out.println(ex.toString());
		}
	}
	
}
