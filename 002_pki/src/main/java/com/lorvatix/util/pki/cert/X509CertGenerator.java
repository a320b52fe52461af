/*
 * Builds a DER-encoded X.509 v3 certificate. Each setter checks its input, keeps a copy for later
 * checks, and passes the ASN.1 form to a BouncyCastle V3TBSCertificateGenerator, while extensions
 * collect in a table keyed by OID. generateX509Cert checks that the required fields were set, and
 * generateSignature then attaches any extensions, encodes the to-be-signed structure and signs it
 * through the caller's Session. constructCertificate wraps the TBS structure, the algorithm
 * identifier and the signature into the outer SEQUENCE. All state lives in the instance, so
 * setters must run before generation, and main walks through the whole flow once.
 */
package com.lorvatix.util.pki.cert;

import com.lorvatix.util.pki.PKIConstant;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509Extension;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.lib.JSoftLib;
import com.lorvatix.util.pki.extension.Extension;
import com.lorvatix.util.pki.extension.KeyUsageExt;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Security;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * <p/>
 * 功能描述：X509 证书生成器
 * 
 */
public class X509CertGenerator {

	/**
	 * Chosen together with sigAlg in setSignatureAlg and handed to Session.sign, so the signing
	 * operation and the declared algorithm come from the same call.
	 */
	private Mechanism mechanism = null;

	// 证书TBS 生成器
	private V3TBSCertificateGenerator tbsCertGen = null;

	/**
	 * Null until setSignatureAlg succeeds; generateX509Cert uses it as the only readiness check
	 * covering both it and mechanism.
	 */
	private AlgorithmIdentifier sigAlg = null;

	private String subject = null;

	private String issuer = null;

	private BigInteger serialNumber = null;

	private Date notBefore = null;

	private Date notAfter = null;

	private JKey pubKey = null;

	/**
	 * Filled by generateSignature from the raw signature bytes, then read by constructCertificate.
	 */
	private DERBitString signature = null;

	/**
	 * Built once in generateSignature and reused by constructCertificate, so the bytes that were
	 * signed and the TBS embedded in the certificate are the same object.
	 */
	private TBSCertificateStructure tbsCert = null;

	/**
	 * Extensions keyed by their OID, so adding a second extension with an equal OID replaces the
	 * first and the last one added wins.
	 */
	private Hashtable extensionSet = null;

	/**
	 * Creates a fresh TBS generator and an empty extension table, so each instance starts with no
	 * fields set.
	 */
	public X509CertGenerator() {
		tbsCertGen = new V3TBSCertificateGenerator();
		extensionSet = new Hashtable();
	}

	/**
	 * 设置证书序列号
	 * 
	 * @param strSerialNumber
	 *            证书序列号的16进制字符串
	 * @throws PKIException
	 */
	public void setSerialNumber(String strSerialNumber) throws PKIException {
		if (strSerialNumber == null) {
			throw new PKIException("850402", "证书序列号不能为空");
		}
		// Parses the text as base 16, so "0A" gives 10; text that is not hex throws BigInteger's
		// NumberFormatException, which is not wrapped in PKIException.
		serialNumber = new BigInteger(strSerialNumber, 16);
		tbsCertGen.setSerialNumber(new DERInteger(serialNumber));
	}

	/**
	 * 设置证书序列号
	 * 
	 * @param serialNumber
	 *            证书序列号
	 * @throws PKIException
	 */
	public void setSerialNumber(BigInteger serialNumber) throws PKIException {
		if (serialNumber == null) {
			throw new PKIException("850402", "证书序列号不能为空");
		}
		this.serialNumber = serialNumber;
		tbsCertGen.setSerialNumber(new DERInteger(serialNumber));
	}

	/**
	 * 设置证书主题
	 * 
	 * @param subject
	 *            主题
	 * @throws PKIException
	 */
	public void setSubject(String subject) throws PKIException {
		// A subject of only whitespace is rejected as well as null, before X509Name parses the DN
		// string.
		if ((subject == null) || (subject.trim().length() == 0)) {
			throw new PKIException("850401", "证书主题不能为空");
		}
		this.subject = subject;
		tbsCertGen.setSubject(new X509Name(subject));
	}

	/**
	 * 设置证书颁发者
	 * 
	 * @param issuer
	 *            颁发者
	 * @throws PKIException
	 */
	public void setIssuer(String issuer) throws PKIException {
		if ((issuer == null) || (issuer.trim().length() == 0)) {
			throw new PKIException("850403", "颁发者不能为空");
		}
		this.issuer = issuer;
		tbsCertGen.setIssuer(new X509Name(issuer));
	}

	/**
	 * 设置证书有效期开始时间
	 * 
	 * @param notBefore
	 *            证书有效期开始时间
	 * @throws PKIException
	 */
	public void setNotBefore(Date notBefore) throws PKIException {
		if (notBefore == null) {
			throw new PKIException("850406", "证书有效期开始时间不能为空");
		}
		this.notBefore = notBefore;
		tbsCertGen.setStartDate(new Time(notBefore));
	}

	/**
	 * 设置证书有效期结束时间
	 * 
	 * @param notAfter
	 *            证书有效期结束时间
	 * @throws PKIException
	 */
	public void setNotAfter(Date notAfter) throws PKIException {
		if (notAfter == null) {
			throw new PKIException("850405", "证书有效期结束时间不能为空");
		}
		this.notAfter = notAfter;
		tbsCertGen.setEndDate(new Time(notAfter));
	}

	/**
	 * 设置公钥
	 * 
	 * @param pubKey
	 *            公钥
	 * @throws PKIException
	 */
	public void setPublicKey(JKey pubKey) throws PKIException {
		if (pubKey == null) {
			throw new PKIException("850407", "证书公钥不能为空");
		}
		// The key is converted to SubjectPublicKeyInfo through Parser.key2SPKI, and any conversion
		// failure is rethrown as a PKIException that keeps the cause.
		this.pubKey = pubKey;
		SubjectPublicKeyInfo spki = null;
		try {
			spki = Parser.key2SPKI(pubKey);
		}
		catch (Exception ex) {
			throw new PKIException("8503850304", "公钥转换为主题公钥信息失败", ex);
		}
		tbsCertGen.setSubjectPublicKeyInfo(spki);
	}

	/**
	 * 设置签名算法
	 * 
	 * @param signatureAlgorithm
	 *            签名算法名称，分为MD2withRSAEncryption, MD5withRSAEncryption, SHA1withRSAEncryption,
	 *            SHA256withRSAEncryption, SHA1withSM2, SHA256withSM2, SM3withSM2, SHA1withDSA
	 * @throws PKIException
	 */
	public void setSignatureAlg(String signatureAlgorithm) throws PKIException {
		if (signatureAlgorithm == null) {
			throw new PKIException("850404", "签名算法不能为空");
		}
		// The four RSA names must match exactly, but the SM2 and DSA branches use endsWith, so any
		// string with one of those suffixes selects that mechanism.
		if (signatureAlgorithm.equals("MD2withRSAEncryption")) {
			mechanism = new Mechanism("MD2withRSAEncryption");
		}
		else if (signatureAlgorithm.equals("MD5withRSAEncryption")) {
			mechanism = new Mechanism("MD5withRSAEncryption");
		}
		else if (signatureAlgorithm.equals("SHA1withRSAEncryption")) {
			mechanism = new Mechanism("SHA1withRSAEncryption");
		}
		else if (signatureAlgorithm.equals("SHA256withRSAEncryption")) {
			mechanism = new Mechanism("SHA256withRSAEncryption");
		}
		else if (signatureAlgorithm.endsWith("SHA1withSM2")) {
			mechanism = new Mechanism("SHA1withSM2");
		}
		else if (signatureAlgorithm.endsWith("SHA256withSM2")) {
			mechanism = new Mechanism("SHA256withSM2");
		}
		else if (signatureAlgorithm.endsWith("SM3withSM2")) {
			mechanism = new Mechanism("SM3withSM2");
		}
		else if (signatureAlgorithm.endsWith("SHA1withDSA")) {
			mechanism = new Mechanism("SHA1withDSA");
		}
		else {
			throw new PKIException("850400", "不支持的签名算法: " + signatureAlgorithm);
		}

		// The OID is looked up with the exact string the caller passed, not the normalised
		// mechanism name, and the algorithm parameters are set to NULL.
		DERObjectIdentifier oid = (DERObjectIdentifier) PKIConstant.sigAlgName2OID.get(signatureAlgorithm);
		sigAlg = new AlgorithmIdentifier(oid, new DERNull());
		tbsCertGen.setSignature(sigAlg);
	}

	/**
	 * 设置Issuer ID 可选
	 * 
	 * @param issuerUniqueID
	 *            Issuer ID
	 */
	public void setIssuerUniqueID(byte[] issuerUniqueID) {
		// A null ID is ignored, which leaves the optional field absent; otherwise the bytes become
		// a BIT STRING.
		if (issuerUniqueID != null) {
			tbsCertGen.setIssuerUniqueID(new DERBitString(issuerUniqueID));
		}
	}

	/**
	 * 设置Subject ID 可选
	 * 
	 * @param subjectUniqueID
	 *            Subject ID
	 */
	public void setSubjectUniqueID(byte[] subjectUniqueID) {
		if (subjectUniqueID != null) {
			tbsCertGen.setSubjectUniqueID(new DERBitString(subjectUniqueID));
		}
	}

	/**
	 * 添加证书扩展域
	 * 
	 * @param extension
	 *            扩展域
	 * @throws PKIException
	 *             PKI 异常
	 */
	public void addExtension(Extension extension) throws PKIException {
		// The extension is encoded here, when it is added, so later changes to the Extension
		// object do not reach the certificate.
		DERObjectIdentifier derOID = new DERObjectIdentifier(extension.getOID());
		byte[] extensionValue = null;
		try {
			extensionValue = extension.encode();
		}
		catch (PKIException ex) {
			throw new PKIException("850410", "扩展域编码错误", ex);
		}
		DEROctetString derOctet = new DEROctetString(extensionValue);
		extensionSet.put(derOID, new X509Extension(extension.getCritical(), derOctet));
	}

	/**
	 * 添加已经编码的扩展域
	 * 
	 * @param extension
	 *            已经编码的扩展域
	 */
	public void addUserEncodedExtension(com.lorvatix.util.pki.asn1.x509.Extension extension) throws PKIException {
		// The OID and the already-encoded value are used as given, without encoding them again.
		DERObjectIdentifier derOID = extension.getExtnID();
		ASN1OctetString extensionValue = extension.getExtnValue();
		extensionSet.put(derOID, new X509Extension(extension.getCritical(), extensionValue));
	}

	/**
	 * 设置扩展域
	 * 
	 * @param extensions
	 *            扩展域 Vector
	 * @throws PKIException
	 *             PKI 异常
	 */
	public void setExtensions(Vector extensions) throws PKIException {
		// Works like addExtension for each element; an encoding failure stops the loop, and
		// extensions added before it stay in the table.
		int size = extensions.size();
		for (int i = 0; i < size; i++) {
			Extension extension = (Extension) extensions.get(i);
			DERObjectIdentifier derOID = new DERObjectIdentifier(extension.getOID());
			byte[] extensionValue = null;
			try {
				extensionValue = extension.encode();
			}
			catch (PKIException ex) {
				throw new PKIException("850410", "扩展域编码错误", ex);
			}
			DEROctetString derOctet = new DEROctetString(extensionValue);
			extensionSet.put(derOID, new X509Extension(extension.getCritical(), derOctet));
		}
	}

	/**
	 * 设置已经编码的扩展域
	 * 
	 * @param extensions
	 *            已经编码的扩展域 Vector
	 */
	public void setUserEncodedExtensions(Vector extensions) throws PKIException {
		int size = extensions.size();
		for (int i = 0; i < size; i++) {
			// Each element must be the asn1.x509 Extension type, or the cast throws
			// ClassCastException.
			com.lorvatix.util.pki.asn1.x509.Extension extension = (com.lorvatix.util.pki.asn1.x509.Extension) extensions.get(i);
			DERObjectIdentifier derOID = extension.getExtnID();
			ASN1OctetString extensionValue = extension.getExtnValue();
			extensionSet.put(derOID, new X509Extension(extension.getCritical(), extensionValue));
		}
	}

	/**
	 * 生成X509 证书: 须先设置下面的证书属性
	 * (1)设置证书颁发者、证书序列号、证书主题(setIssuer, setSerialNumber ,setSubject) (2)设置证书有效期(setNotBefore,
	 * setNotAfter) (3)设置公钥 (setPublicKey) (4)设置签名算法 (setSignatureAlg) (5)设置 Issuer ID
	 * (可选) (setIssuerUniqueID) (6)设置 Subject ID (可选) (setSubjectUniqueID) (7)添加扩展域
	 * (可选)（addExtension）
	 * 
	 * @param priKey
	 *            签名密钥
	 * @param session
	 *            Session
	 * @return final X.509 certificate (DER encoding)
	 * @throws PKIException
	 */
	public byte[] generateX509Cert(JKey priKey, Session session) throws PKIException {
		// These checks run again because a setter may never have been called; they reuse the same
		// codes and messages as the setters.
		if ((issuer == null) || (issuer.trim().length() == 0)) {
			throw new PKIException("850403", "颁发者不能为空");
		}
		if ((subject == null) || (subject.trim().length() == 0)) {
			throw new PKIException("850401", "证书主题不能为空");
		}

		if (pubKey == null) {
			throw new PKIException("850407", "证书公钥不能为空");
		}

		if (sigAlg == null) {
			throw new PKIException("850404", "签名算法不能为空");
		}

		if (serialNumber == null) {
			throw new PKIException("850402", "证书序列号不能为空");
		}

		if (notBefore == null) {
			throw new PKIException("850406", "证书有效期开始时间不能为空");
		}

		if (notAfter == null) {
			throw new PKIException("850405", "证书有效期结束时间不能为空");
		}

		// Signing must come first, because it builds tbsCert and signature, which
		// constructCertificate then reads.
		generateSignature(priKey, session);

		return constructCertificate();
	}

	/**
	 * 计算签名值
	 * 
	 * @param priKey
	 *            签名密钥
	 * @param session
	 *            Session
	 * @throws PKIException
	 */
	private void generateSignature(JKey priKey, Session session) throws PKIException {
		// The extensions field is set only when at least one extension was added, so a certificate
		// without extensions carries no empty extensions block.
		if (extensionSet.size() > 0) {
			tbsCertGen.setExtensions(new X509Extensions(extensionSet));
		}
		this.tbsCert = tbsCertGen.generateTBSCertificate();
		byte[] bTBSCert = null;
		try {
			// The DER bytes of the TBS structure are exactly the data that gets signed, so the TBS
			// must not change after this point.
			bTBSCert = Parser.writeDERObj2Bytes(tbsCert.getDERObject());
		}
		catch (Exception ex) {
			throw new PKIException("850409", "TBS证书转byte[]数组失败", ex);
		}
		byte[] signatureData = null;
		try {
			signatureData = session.sign(mechanism, priKey, bTBSCert);
		}
		catch (Exception ex) {
			// Any failure from the session, whatever its type, is reported under code "05" with
			// the original exception as its cause.
			throw new PKIException("05", "签名操作失败", ex);
		}
		signature = new DERBitString(signatureData);
	}

	/**
	 * 连接证书结构
	 * 
	 * @return 证书
	 * @throws PKIException
	 */
	private byte[] constructCertificate() throws PKIException {
		// The order TBS, algorithm identifier, signature is the X.509 Certificate SEQUENCE; sigAlg
		// appears both here and inside the TBS, so the two always match.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbsCert);
		v.add(sigAlg);
		v.add(signature);
		DERSequence derSeq = new DERSequence(v);
		byte[] certData = null;
		try {
			certData = Parser.writeDERObj2Bytes(derSeq.getDERObject());
		}
		catch (Exception ex) {
			throw new PKIException("850408", "证书转byte[]失败", ex);
		}
		return certData;
	}
	
	
	public static void main(String[] agrs) {
		X509CertGenerator x509CertGenerator = new X509CertGenerator();
		try {
			
			// Registers the BouncyCastle provider with the JCA before the software library
			// generates keys or signs.
			Security.addProvider(new BouncyCastleProvider());
			JSoftLib soft = new JSoftLib();
			
			Mechanism mechanism = new Mechanism("RSA");
			Vector extensions = new Vector();
			x509CertGenerator.setIssuer("O=Example Test CA,C=CN");
			x509CertGenerator.setIssuerUniqueID("1234567890".getBytes());
			// 24*3600*1000 is 86,400,000 ms, so the certificate is valid for one day from now.
			Date notAfter = new Date(System.currentTimeMillis() + 24*3600*1000);
			x509CertGenerator.setNotAfter(notAfter);
			Date notBefore = new Date();
			x509CertGenerator.setNotBefore(notBefore);
			// A 1024-bit RSA key pair; its private key later signs the certificate, so the
			// certificate is signed by the same key it certifies even though the issuer and
			// subject names differ.
			JKeyPair keyPair = soft.generateKeyPair(mechanism, 1024);
			JKey pubKey = keyPair.getPublicKey();
			x509CertGenerator.setPublicKey(pubKey);
			// The leading zeros add no value, so the serial number is 1.
			BigInteger sn = new BigInteger("000000000000000000000001", 16);
			x509CertGenerator.setSerialNumber(sn);
			x509CertGenerator.setSignatureAlg("SHA1withRSAEncryption");
			x509CertGenerator.setSubject("CN=041@exampleuser@示例单位@00000003,OU=enterprises,OU=ExampleOrg,O=Example Test CA,C=CN");
			x509CertGenerator.setSubjectUniqueID("1234567890".getBytes());

			// setting KeyUsage extension.
			KeyUsageExt keyUsage = new KeyUsageExt();
			keyUsage.setCritical(false);
			keyUsage.addKeyUsage("dataEncipherment");
			keyUsage.addKeyUsage("decipherOnly");
			extensions.add(keyUsage);

			x509CertGenerator.setExtensions(extensions);
			// The JSoftLib instance is passed as the Session that performs the signing.
			byte[] actualReturn = x509CertGenerator.generateX509Cert(keyPair.getPrivateKey(), soft);
			FileOutputStream fos=new FileOutputStream("C:/testCert.cer");
			fos.write(actualReturn);
			fos.flush();
			fos.close();
			// The written bytes are parsed back and checked against the same public key, and a
			// message is printed only when verification succeeds.
			X509Cert cert= new X509Cert(actualReturn);
			boolean verify = cert.verify(keyPair.getPublicKey(), soft);
			if(verify){
				System.out.println("证书验证通过");
			}
		
			
		} catch (Exception e) {
		}
		
	}
}
