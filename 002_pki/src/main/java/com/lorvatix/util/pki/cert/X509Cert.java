/*
 * Parses an X.509 certificate from PEM, Base64 or DER bytes into an X509CertificateStructure, then
 * exposes its fields, its signature check and its extensions through typed accessors. Both parsing
 * constructors go through parseCertData to get DER bytes and then initCert to build the structure;
 * the third constructor wraps an existing structure as is. Each extension getter calls
 * getExtensionByteData, which also caches the extensions container in a field, and then
 * getExtensionCritical, which reads that cached container. Because of that shared field,
 * criticality can only be looked up after the extension data for the same OID has been read.
 */
package com.lorvatix.util.pki.cert;

import com.lorvatix.util.pki.PKIConstant;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.lorvatix.util.pki.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.Time;
import com.lorvatix.util.pki.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;
import com.lorvatix.util.pki.extension.AuthorityInformationAccessExt;
import com.lorvatix.util.pki.extension.AuthorityKeyIdentifierExt;
import com.lorvatix.util.pki.extension.BasicConstraintsExt;
import com.lorvatix.util.pki.extension.CRLDistributionPointsExt;
import com.lorvatix.util.pki.extension.CertificatePoliciesExt;
import com.lorvatix.util.pki.extension.ExtendedKeyUsageExt;
import com.lorvatix.util.pki.extension.Extension;
import com.lorvatix.util.pki.extension.ICRegistrationNumberExt;
import com.lorvatix.util.pki.extension.IdentifyCodeExt;
import com.lorvatix.util.pki.extension.InsuranceNumberExt;
import com.lorvatix.util.pki.extension.IssuerAlternativeNamesExt;
import com.lorvatix.util.pki.extension.KeyUsageExt;
import com.lorvatix.util.pki.extension.NameConstraintsExt;
import com.lorvatix.util.pki.extension.OrganizationCodeExt;
import com.lorvatix.util.pki.extension.PolicyConstraintsExt;
import com.lorvatix.util.pki.extension.PolicyMappingsExt;
import com.lorvatix.util.pki.extension.SelfDefExtension;
import com.lorvatix.util.pki.extension.SubjectAltNameExt;
import com.lorvatix.util.pki.extension.SubjectKeyIdentifierExt;
import com.lorvatix.util.pki.extension.TaxationNumberExt;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

/**
 *证书<br>
 *对证书经行解析
 */

public class X509Cert {
	
	/**
	 * 证书头标识
	 */
	private final String head = "-----BEGIN CERTIFICATE-----";
	/**
	 * 证书尾标识
	 */
	private final String end = "-----END CERTIFICATE-----";
	
	/**
	 * 证书信息
	 */
	private X509CertificateStructure cert = null;
	/**
	 * 证书扩展项根对象
	 */
	private X509Extensions extensions = null;
	/**
	 * 构造方法
	 * @param certData 证书
	 * @throws PKIException 
	 */
	public X509Cert(byte[] certData) throws PKIException {
		// The input may be PEM, bare Base64 or DER; parseCertData turns it into DER before it is
		// parsed.
		byte[] derData =  parseCertData(certData);
		initCert(derData);
	}
	
	/**
	 * 构造方法
	 * @param is 证书
	 * @throws PKIException 
	 */
	public X509Cert(InputStream is) throws PKIException{
		// Reads the whole stream into memory so it can go down the same byte-array path as the
		// other constructor.
		byte[] certIS = null;
		
		try {
			certIS = Streams.readAll(is);
			
			// The caller's stream is closed here once it has been read in full, so callers must
			// not reuse it afterwards.
			is.close();
		} catch (IOException ex) {
			// A read failure is reported with the same code and message as a parse failure, so
			// callers cannot tell the two apart.
			throw new PKIException("850411", "解析证书时初始化证书失败", ex);
		} 
		byte[] derData = parseCertData(certIS);
		initCert(derData);
	}
	
	/**
	 * 解析证书，返回未经Base64编码的证书数据
	 * @param certData
	 * @throws PKIException 
	 */
	private byte[] parseCertData(byte[] certData) throws PKIException{
		byte[] result = null;
		
		try {
			// The first head.length() bytes (27 for the header string) are copied for the PEM
			// check; an input shorter than that throws here, and the throw is wrapped below as a
			// parse failure.
			byte[] tempHead = new byte[head.length()];
			System.arraycopy(certData, 0, tempHead, 0, tempHead.length);
			// The Base64 test comes before the header test, so input that Parser accepts as Base64
			// is decoded on this branch even if it might also match the PEM header.
			if (Parser.isBase64Encode(certData)) {
				// The text is first normalized by Parser.convertBase64 and only then decoded.
				certData = Parser.convertBase64(certData);
				return Base64.decode(certData);
			}
			else if(Arrays.equals(tempHead, head.getBytes())) {
				// Example: for a PEM input of length L, the 27 header bytes are dropped, leaving
				// L-27, and then the 25 footer bytes plus 2 more are cut off the tail, leaving
				// L-54 bytes of Base64 body.
				int length = certData.length;
				// 除去首尾后证书数据
				byte[] withoutHead = new byte[length-head.length()];
				System.arraycopy(certData, head.length(), withoutHead, 0, withoutHead.length);
				// 除去尾回车和换行	
				byte[] withoutEnd = new byte[withoutHead.length-(end.length() + 2)];
				System.arraycopy(withoutHead, 0, withoutEnd, 0, withoutEnd.length);
				// 除去证书尾中间可能带的一个或多个回车换行
				byte[] withoutEnter = Parser.convertBase64(withoutEnd);
				result = Base64.decode(withoutEnter);
			}
			else{
				// Anything that is neither Base64 nor PEM is taken to be DER already; initCert
				// will fail later if it is not.
				result = certData;
			}
		}catch(Exception ex){
			throw new PKIException("850411", "解析证书时初始化证书失败", ex);
		}catch(Throwable th){
			// Errors that are not Exceptions are also reported as parse failures, but without the
			// cause attached.
			throw new PKIException("850411", "解析证书时初始化证书失败");
		}
		
 		return result;
	}

	/**
	 * 初始证书数据
	 * 
	 * @param certData 未经Base64编码的证书数据
	 * @throws PKIException 
	 */
	private void initCert(byte[] certData) throws PKIException {
		
		// Only the first ASN.1 object in the buffer is read, so any trailing bytes after the
		// certificate are ignored.
		try {
            ByteArrayInputStream bis = new ByteArrayInputStream(certData);
            ASN1InputStream dis = new ASN1InputStream(bis);
            // The top-level object must be a SEQUENCE; anything else throws ClassCastException,
            // which is wrapped as code 850411.
            ASN1Sequence seq = (ASN1Sequence) dis.readObject();
            // Sets the shared cert field that every accessor below reads; the extensions field
            // stays null until an extension getter runs.
            cert = new X509CertificateStructure(seq);
            return;
       }catch(Exception ex){
            throw new PKIException("850411", "解析证书时初始化证书失败", ex);
       }catch(Throwable th){
       	throw new PKIException("850411", "解析证书时初始化证书失败");
       }
       
	}
	
	/**
	 * 构造方法   
	 * @param certStructure 证书数据
	 */
	public X509Cert(X509CertificateStructure certStructure){
		 // The structure is kept as given with no parsing or checks, so a null argument leads to
		 // NullPointerException in later accessors.
		 this.cert = certStructure;
	}
	
	/**
	 * 取得证书结构对象
	 */
	public X509CertificateStructure getCertStructure(){
		return this.cert;
	}
	
	/**
	 * 取得证书编码后的byte[]数组
	 * @return 证书byte[]数组
	 * @throws PKIException 
	 */
	public byte[] getEncoded() throws PKIException {
		
		byte[] encoded = null;
		try{
			// Re-encodes the whole certificate structure as DER through Parser; any failure is
			// reported as code 850412.
			encoded = Parser.writeDERObj2Bytes(cert);			
		}catch(Exception ex){			
			throw new PKIException("850412", "获得证书编码失败", ex);
		}
		return encoded;
	}
	
	/**
     * 获得证书的版本号
     * @return 证书的版本号
     */
	public int getVersion(){
		return cert.getVersion();
	}
	
	/**
     * 获得颁发者信息
     * <pre>
     * cn=username,ou=rootou,ou=ou,o=rootou,o=o,c=c
     * </pre>
     * @return 获得颁发者信息
     */
	public String getIssuer(){
		// The X509Name string form has the comma-separated attribute=value layout shown in the
		// comment above.
		X509Name x509IssuerName = cert.getIssuer();
		return x509IssuerName.toString();
	}
	
	/**
     * 获得使用者信息
     * <pre>
     * cn=username,ou=rootou,ou=ou,o=rootou,o=o,c=c
     * </pre>
     * 
     * @return 获得使用者信息
     */
	public String getSubject(){
		X509Name x509SubjectName = cert.getSubject();
		return x509SubjectName.toString();
	}
	/**
     * 获得使用者信息
     *
     * @return 获得使用者信息X509Name类型
     */
	public X509Name getSubjectX509Name(){
		return cert.getSubject();
	}
	
	/**
     * 获得证书有效期起始日期
     * @return 证书有效期起始日期
     */
	public Date getNotBefore(){
		// Time may hold either UTCTime or GeneralizedTime; getDate turns both into a
		// java.util.Date.
		Time startTime = cert.getStartDate();
		return startTime.getDate();
	}
	
	/**
     * 获得证书有效期终止日期
     * @return 证书有效期终止日期
     */
	public Date getNotAfter(){
		Time endTime = cert.getEndDate();
		return endTime.getDate();
	}

	/**
	 * 获得证书系列号
	 * @return 证书系列号
	 */
	public BigInteger getSerialNumber(){
		// Returns the serial number as a signed BigInteger, with no string formatting applied.
		DERInteger derSN = cert.getSerialNumber();
		return derSN.getValue();
	}
	
	/**
     * 获得证书系列号
     * @return 证书系列号
     */
	public String getStringSerialNumber(){
		DERInteger derSN = cert.getSerialNumber();
		// Example: serial 255 becomes "ff" in base 16 and is then upper-cased to "FF"; leading
		// zero bytes of the encoding do not appear in the result.
		return derSN.getValue().toString(16).toUpperCase();
	}
	
	/**
     * 获得证书签名算法
     * @return 证书签名算法
     */
	public String getSignatureAlgName(){
		// Looks up a readable algorithm name in PKIConstant.oid2SigAlgName keyed by the OID
		// object.
		AlgorithmIdentifier algID = cert.getSignatureAlgorithm();
		DERObjectIdentifier oid = algID.getObjectId();
		boolean isContain = PKIConstant.oid2SigAlgName.containsKey(oid);
		
		// For OIDs missing from the table, the dotted OID string is returned instead, so this
		// method never returns null for a parsed certificate.
		if(!isContain){
			return getSignatureAlgOID();
		}else{
			String sigAlgName = (String)PKIConstant.oid2SigAlgName.get(oid);
			return sigAlgName;
		}
	}
	
	/**
     * 获得证书签名算法标识
     * @return 证书签名算法标识
     */
	public String getSignatureAlgOID(){
		AlgorithmIdentifier algID = cert.getSignatureAlgorithm();
		DERObjectIdentifier oid = algID.getObjectId();
        // Returns the dotted-decimal form of the OID, for example the form "1.2.840...".
        return oid.getId();
	}
	
	/**
     * 取得该证书公钥
     * @return 该证书公钥
     * @throws PKIException 
     */
	public JKey getPublicKey() throws PKIException{
		SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();
		JKey pubKey = null;
		
		try{
			// Conversion from SubjectPublicKeyInfo to a key object is done by Parser; any failure
			// becomes code 850305.
			pubKey = Parser.SPKI2Key(spki);
		}catch(Exception ex){
			throw new PKIException("850305", "主题公钥信息转换为公钥失败", ex);
		}
		return pubKey;
	}
	
	/**
     * 获得该证书公钥数据
     * @return 该证书公钥数据
     */
	public byte[] getPublicKeyData() throws PKIException{
		SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();
		// Returns only the contents of the subjectPublicKey BIT STRING, without the algorithm
		// identifier and without the outer SubjectPublicKeyInfo encoding.
		return spki.getPublicKeyData().getBytes();
	}

	/**
     * 取得TBSCertificate数据
     * @return TBSCertificate数据
     * @throws PKIException 
     */
	public byte[] getTBSCertificate() throws PKIException{
		TBSCertificateStructure tbsCert = cert.getTBSCertificate();
		byte[] tbsCertData = null;
		
		try{
			// These DER bytes of the to-be-signed part are the data that verify passes to the
			// signature check.
			tbsCertData = Parser.writeDERObj2Bytes(tbsCert.getDERObject());
		}catch(Exception ex){
			throw new PKIException("850409", "TBS证书转byte[]数组失败", ex);
		}
		return tbsCertData;
	}
	
	/**
     * 获得证书签名数据
     * @return 证书签名数据
     */
	public byte[] getSignature(){
		DERBitString signature = cert.getSignature();
		// Returns the signature BIT STRING contents as bytes; verify passes these as the signature
		// value.
		return signature.getBytes();
	}
	
	
	/**
     * 返回证书Subject唯一标识符
     * @return Subject唯一标识符的byte[]数组
     */
    public byte[] getSubjectUniqueId(){
    	// The unique identifier fields are optional in X.509, so null here means the field is
    	// absent, not empty.
    	DERBitString subjectUniqueId = cert.getSubjectUniqueId();
    	if(subjectUniqueId != null){
    		return subjectUniqueId.getBytes();
    	}
    	return null;
    }
    
    /**
     * 返回证书Issuer唯一标识符
     * @return Issuer唯一标识符的byte[]数组
     */
    public byte[] getIssuerUniqueId(){
    	DERBitString issuerUniqueId = cert.getIssuerUniqueId();
    	if(issuerUniqueId != null){
    		return issuerUniqueId.getBytes();
    	}
    	return null;
    }
	
	/**
     * 验证该证书是否由特定的公钥所签名
     * @param pubKey  特定的公钥
     * @throws PKIException 
     * @return 证书验证成功返回true<br/>
     *          证书验证失败返回false
     */
	public boolean verify(JKey pubKey, Session session) throws PKIException {
		// The mechanism depends only on the signature algorithm recorded in this certificate, not
		// on the type of the key passed in.
		DERObjectIdentifier oid = cert.getSignatureAlgorithm().getObjectId();
		Mechanism mechanism = null;

		if (oid.equals(PKCSObjectIdentifiers.md2WithRSAEncryption)) {
			mechanism = new Mechanism("MD2withRSAEncryption");
		} else if (oid.equals(PKCSObjectIdentifiers.md5WithRSAEncryption)) {
			mechanism = new Mechanism("MD5withRSAEncryption");
		} else if (oid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)) {
			mechanism = new Mechanism("SHA1withRSAEncryption");
		} else if (oid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)) {
			mechanism = new Mechanism("SHA256withRSAEncryption");
		} else if (oid.equals(X9ObjectIdentifiers.ecdsa_with_SHA1)) {
			mechanism = new Mechanism("SHA1withSM2");
		} else if (oid.equals(X9ObjectIdentifiers.ecdsa_with_SHA256)) {
			mechanism = new Mechanism("SHA256withSM2");
		}else if (oid.equals(PKCSObjectIdentifiers.sha1WithDSA)) {
			mechanism = new Mechanism("SHA1withDSA");
		} else if (oid.equals(X9ObjectIdentifiers.sm3_with_SM2)) {
			mechanism = new Mechanism("SM3withSM2");
		} else {
			// An unsupported OID stops the check before any TBS data is encoded or passed to the
			// session.
			throw new PKIException("850400",
					"不支持的签名算法:" + oid.getId());
		}

		// The signed data is the DER re-encoding of the TBS part, taken from getTBSCertificate.
		byte[] tbsData = getTBSCertificate();

		boolean verify = false;
		try {
			// A false result means the signature did not match; failures inside the session are
			// wrapped as code 06.
			verify = session.verifySign(mechanism, pubKey, tbsData, getSignature());
		} catch (Exception ex) {
			throw new PKIException("06", "验证签名操作失败", ex);
		}
		return verify;
	}

	// 扩展项部分
	/**
     * 获得密钥用法扩展项对象
     * @return 密钥用法扩展项对象
     * @throws PKIException 
     */
	public KeyUsageExt getKeyUsage() throws PKIException{
		// Each extension getter below follows the same steps: read the decoded value by OID,
		// return null if the extension is absent, cast it to the ASN.1 type its wrapper expects,
		// build the wrapper, then copy the critical flag.
		DERObject derObj = null;

		try {
			derObj = getExtensionData(X509Extensions.KeyUsage);
			if (derObj == null) {
				return null;		
			}
			
			// Key usage is encoded as a BIT STRING; an extension with any other inner type throws
			// ClassCastException, which is wrapped as code 850507.
			KeyUsageExt keyUsage = new KeyUsageExt((DERBitString) derObj);
			// Must come after getExtensionData, because that call is what fills the extensions
			// field this method reads.
			getExtensionCritical(keyUsage);
			return keyUsage;
		} catch (Exception e) {
			throw new PKIException("850507", 
					"构造密钥用法扩展域对象失败", e);
		}
	}
	
	/**
	 * 获得个人社会保险号扩展项对象
	 * @return 个人社会保险号扩展项对象
	 * @throws PKIException 
	 */
    public InsuranceNumberExt getInsuranceNumber() throws PKIException {
    	DERObject derObj = null;
	
		try {
			derObj = getExtensionData(X509Extensions.InsuranceNumber);
			if (derObj == null) {
				return null;
			}
			// The value must decode to a PrintableString; the same holds for the three number and
			// code getters that follow.
			InsuranceNumberExt insuranceNum = new InsuranceNumberExt(
					(DERPrintableString) derObj);
			getExtensionCritical(insuranceNum);
			return insuranceNum;
		} catch (Exception e) {
			throw new PKIException("850508",
					"构造个人社会保险号扩展域对象失败", e);
		}
    }
    
   /**
     * 获得企业工商注册号扩展项对象
     * 
     * @return 企业工商注册号扩展项对象
     * @throws PKIException 
     */
    public ICRegistrationNumberExt getICRegistrationNumber() throws PKIException {
    	DERObject derObj = null;
		
		try {
			derObj = getExtensionData(X509Extensions.ICRegistrationNumber);
			if (derObj == null) {
				return null;
			}
			ICRegistrationNumberExt icRegistrationNum = new ICRegistrationNumberExt(
					(DERPrintableString) derObj);
			getExtensionCritical(icRegistrationNum);
			return icRegistrationNum;
		} catch (Exception e) {
			throw new PKIException(
					"850509",
					"构造企业工商注册号扩展域对象失败", e);
		}
    }
    
    /**
     * 获得企业税号扩展项对象
     * @return 企业税号扩展项对象
     * @throws PKIException 
     */
    public TaxationNumberExt getTaxationNumber() throws PKIException {
    	DERObject derObj = null;
	
		try {
			derObj = getExtensionData(X509Extensions.TaxationNumber);
			if (derObj == null) {
				return null;
			}
			TaxationNumberExt taxNum = new TaxationNumberExt(
					(DERPrintableString) derObj);
			getExtensionCritical(taxNum);
			return taxNum;
		} catch (Exception e) {
			throw new PKIException("850511",
					"构造企业税号扩展域对象失败", e);
		}
    }
    
    /**
     * 获得组织机构代码扩展项对象
     * @return 组织机构代码扩展项对象
     * @throws PKIException
     */
    public OrganizationCodeExt getOrganizationCode() throws PKIException {
    	DERObject derObj = null;
	
		try {
			derObj = getExtensionData(X509Extensions.OrganizationCode);
			if (derObj == null) {
				return null;
			}
			OrganizationCodeExt orgCode = new OrganizationCodeExt(
					(DERPrintableString) derObj);
			getExtensionCritical(orgCode);
			return orgCode;
		} catch (Exception e) {
			throw new PKIException(
					"850510",
					"构造企业组织机构代码扩展域对象失败", e);
		}
    }
    
    /**
     * 获得个人身份标识码扩展项对象
     * 
     * @return 个人身份标识码扩展项对象
     * @throws PKIException 
     */
    public IdentifyCodeExt getIdentifyCode() throws PKIException {
    	DERObject derObj = null;
		
		try {
			derObj = getExtensionData(X509Extensions.IdentifyCode);
			if (derObj == null) {
				return null;
			}
			// This extension is decoded as an ASN.1 SET, unlike the PrintableString-based getters
			// above.
			IdentifyCodeExt icRegistrationNum = new IdentifyCodeExt(
					(ASN1Set) derObj);
			return icRegistrationNum;
		} catch (Exception e) {
			throw new PKIException(
					"850512",
					"构造个人身份标识码扩展域对象失败", e);
		}
    }
    
    /**
     * 获得自定义扩展项对象
     * @param oid 自定义扩展项OID
     * @return 自定义扩展项对象
     * @throws PKIException 
     */
    public SelfDefExtension getSelfDefExtension(String oid) throws PKIException
    {
    	// The helper object works as a second return value, carrying out the type label that
    	// getSelfDefExtensionData picks from the first DER byte.
    	DERObject asnSet = null;
    	DERObjectType derobjtype = new DERObjectType();
    	
		try {
			// The dotted OID string is turned into an OID object here, so a malformed string fails
			// inside this try and is reported as code 850526.
			asnSet = getSelfDefExtensionData(new DERObjectIdentifier(oid),derobjtype);
		} catch (Exception e) {
			throw new PKIException("850526","8505构造自定义扩展域失败", e);
		}
		
		if (asnSet == null) {
			return null;
		}
		
		// The type label is passed to the wrapper so it knows how the value was decoded; "User
		// Defined" means the raw bytes were kept inside an OCTET STRING.
		SelfDefExtension selfDefExtesion = new SelfDefExtension(asnSet,derobjtype.GetType());
		// The OID has to be set before getExtensionCritical, because that method looks the
		// extension up by extension.getOID().
		selfDefExtesion.setOID(oid);
		getExtensionCritical(selfDefExtesion);
		return selfDefExtesion;
 	}
    
    /**
     * 获得主题公钥标识符扩展项对象
     * 
     * @return 主题密钥标识符扩展项对象
     * @throws PKIException
     */
    public SubjectKeyIdentifierExt getSubjectKeyIdentifier() throws PKIException {
    	DERObject derObj = null;
		
		try {
			derObj = getExtensionData(X509Extensions.SubjectKeyIdentifier);
			if (derObj == null) {
				return null;
			}
			SubjectKeyIdentifierExt subjectKeyId = new SubjectKeyIdentifierExt(
					(DEROctetString) derObj);
			getExtensionCritical(subjectKeyId);
			return subjectKeyId;
		} catch (Exception e) {
			throw new PKIException(
					"850514",
					"构造主题密钥标识符扩展域对象失败", e);
		}
    }
    
    /**
     * 获得基本限制扩展项对象
     * 
     * @return 基本限制扩展项对象
     * @throws PKIException 
     */
    public BasicConstraintsExt getBasicConstraints() throws PKIException {
    	DERObject derObj = null;
		
		try {
			derObj = getExtensionData(X509Extensions.BasicConstraints);
			if (derObj == null) {
				return null;
			}
			// The basic constraints value is expected to be a SEQUENCE; the next getters also
			// expect SEQUENCE values and cast the same way.
			ASN1Sequence asn1Sequence = (ASN1Sequence) derObj;
			BasicConstraintsExt basicConstraints = new BasicConstraintsExt(
					asn1Sequence);
			getExtensionCritical(basicConstraints);
			return basicConstraints;
		} catch (Exception e) {
			throw new PKIException(
					"850516",
					"构造基本限制扩展域对象失败", e);
		}
    }
    
    /**
     * 获得策略限制扩展项对象
     * 
     * @return 策略限制扩展项对象
     * @throws PKIException 
     */
    public PolicyConstraintsExt getPolicyConstraints() throws PKIException  {
    	DERObject derObj = null;
		
		try {
			derObj = getExtensionData(X509Extensions.PolicyConstraints);
			if (derObj == null) {
				return null;
			}
			PolicyConstraintsExt policyConstraint = new PolicyConstraintsExt(
					(ASN1Sequence) derObj);
			getExtensionCritical(policyConstraint);
			return policyConstraint;
		} catch (Exception e) {
			throw new PKIException(
					"850517",
					"构造策略限制扩展域对象失败", e);
		}
    }
    
    /**
     * 获得证书策略扩展项对象
     * 
     * @return 证书策略扩展项对象
     * @throws PKIException
     */
    public CertificatePoliciesExt getCertificatePolicies() throws PKIException  {
    	DERObject derObj = null;
		
		try {
			derObj = getExtensionData(X509Extensions.CertificatePolicies);
			if (derObj == null) {
				return null;
			}
			ASN1Sequence asn1Sequence = (ASN1Sequence) derObj;
			CertificatePoliciesExt certPolicy = new CertificatePoliciesExt(
					asn1Sequence);
			getExtensionCritical(certPolicy);
			return certPolicy;
		} catch (Exception e) {
			throw new PKIException(
					"850515",
					"构造证书策略扩展域对象失败", e);
		}
    }
    
    /**
     * 获得策略映射扩展项对象
     * 
     * @return 策略映射扩展项对象
     * @throws PKIException
     */
    public PolicyMappingsExt getPolicyMappings() throws PKIException {
    	DERObject derObj = null;		
		
		try {
			derObj = getExtensionData(X509Extensions.PolicyMappings);
			if (derObj == null) {
				return null;
			}
			PolicyMappingsExt policyMappings = new PolicyMappingsExt(
					(ASN1Sequence) derObj);
			getExtensionCritical(policyMappings);
			return policyMappings;
		} catch (Exception e) {
			throw new PKIException(
					"850518",
					"构造策略映射扩展域对象失败", e);
		}
    }
    
    /**
     * 获得增强密钥用法扩展项对象
     * 
     * @return 增强密钥用法扩展项对象
     * @throws PKIException 
     */
    public ExtendedKeyUsageExt getExtendedKeyUsage() throws PKIException  {
    	DERObject derObj = null;
		
		try {
			derObj = getExtensionData(X509Extensions.ExtendedKeyUsage);
			if (derObj == null) {
				return null;
			}
			ASN1Sequence asn1Sequence = (ASN1Sequence) derObj;
			ExtendedKeyUsageExt extendedKeyUsage = new ExtendedKeyUsageExt(
					asn1Sequence);
			getExtensionCritical(extendedKeyUsage);
			return extendedKeyUsage;
		} catch (Exception e) {
			throw new PKIException(
					"850519",
					"构造增强密钥用法扩展域对象失败", e);
		}
    }
    
    /**
     * 获得名称限制扩展项对象
     * 
     * @return 名称限制扩展项对象
     * @throws PKIException 
     */
    public NameConstraintsExt getNameConstraints() throws PKIException {
    	DERObject derObj = null;
		
		try {
			derObj = getExtensionData(X509Extensions.NameConstraints);
			if (derObj == null) {
				return null;
			}
			ASN1Sequence asn1Sequence = (ASN1Sequence) derObj;
			NameConstraintsExt nameConstraints = new NameConstraintsExt(
					asn1Sequence);
			getExtensionCritical(nameConstraints);
			return nameConstraints;
		} catch (Exception e) {
			throw new PKIException(
					"850520",
					"构造名称限制扩展域对象失败", e);
		}
    }
    
    /**
     * 获得颁发者可选名称扩展项对象
     * 
     * @return 颁发者可选名称扩展项对象
     * @throws PKIException 
     */
    public IssuerAlternativeNamesExt getIssuerAlternativeNames()  throws PKIException {
    	DERObject derObj = null;
		
		try {
			derObj = getExtensionData(X509Extensions.IssuerAlternativeName);
			if (derObj == null) {
				return null;
			}
			IssuerAlternativeNamesExt issuerAltName = new IssuerAlternativeNamesExt(
					(ASN1Sequence) derObj);
			getExtensionCritical(issuerAltName);
			return issuerAltName;
		} catch (Exception e) {
			throw new PKIException(
					"850523",
					"构造颁发者备用名扩展域对象失败", e);
		}
    }
    
    /**
     * 获得主题可选名称扩展项对象
     * 
     * @return 主题可选名称扩展项对象
     * @throws PKIException 
     */
    public SubjectAltNameExt getSubjectAltName() throws PKIException {
    	DERObject derObj = null;
		
		try {
			derObj = getExtensionData(X509Extensions.SubjectAlternativeName);
			if (derObj == null) {
				return null;
			}
			SubjectAltNameExt subjectAltName = new SubjectAltNameExt(
					(ASN1Sequence) derObj);
			getExtensionCritical(subjectAltName);
			return subjectAltName;
		} catch (Exception e) {
			throw new PKIException(
					"850522",
					"构造主题替换名扩展域对象失败", e);
		}
    }
    
    /**
     * 获得CRL分布点扩展项对象
     * 
     * @return CRL分布点扩展项对象
     * @throws PKIException 
     */
    public CRLDistributionPointsExt getCRLDistributionPoints() throws PKIException {
    	DERObject derObj = null;
		
		try {
			derObj = getExtensionData(X509Extensions.CRLDistributionPoints);
			if (derObj == null) {
				return null;
			}
			ASN1Sequence asn1Sequence = (ASN1Sequence) derObj;
			CRLDistributionPointsExt crlDistributPoints = new CRLDistributionPointsExt(
					asn1Sequence);
			getExtensionCritical(crlDistributPoints);
			return crlDistributPoints;
		} catch (Exception e) {
			throw new PKIException(
					"850521",
					"构造CRL分布点扩展域对象失败", e);
		}
    }
    
    /**
     * 获得机构信息访问扩展项对象
     * @return 机构信息访问扩展项对象
     * @throws PKIException 
     */
    public AuthorityInformationAccessExt getAuthorityInfoAccess() throws PKIException {
		DERObject derObj = null;
		try {
			derObj = getExtensionData(X509Extensions.AuthorityInfoAccess);
			if (derObj == null) {
				return null;
			}
			ASN1Sequence asn1Sequence = (ASN1Sequence) derObj;
			AuthorityInformationAccessExt aia = new AuthorityInformationAccessExt(
					asn1Sequence);
			getExtensionCritical(aia);
			return aia;
		} catch (Exception e) {
			throw new PKIException(
					"850528", 
					"解析机构信息访问控制扩展域对象失败", e);
		}
	}
    
    /**
	 * 获取机构密钥标识符扩展项对象
	 * @return 机构密钥标识符扩展项对象
	 * @throws PKIException 
	 */
	public AuthorityKeyIdentifierExt getAuthorityKeyIdentifier() throws PKIException{
		DERObject derObj = null;
		try {
			derObj = getExtensionData(X509Extensions.AuthorityKeyIdentifier);
			if (derObj == null) {
				return null;
			}
			ASN1Sequence asn1Sequence = (ASN1Sequence) derObj;
			AuthorityKeyIdentifierExt au = new AuthorityKeyIdentifierExt(
					asn1Sequence);
			getExtensionCritical(au);
			return au;
		} catch (Exception e) {
			throw new PKIException("850527",
					"解析机构密钥标识符扩展域对象失败", e);
		}
	}
	
	/**
	   * 为了获取自定义扩展DERObject类型 定义内部类
	   * @see X509Cert#getSelfDefExtensionData(DERObjectIdentifier, DERObjectType) 
	   * 
	   */
	  private class DERObjectType
	  {
		  /**
		   * Stays null until getSelfDefExtensionData sets it, and that method sets it on every
		   * path that returns a non-null value.
		   */
		  private String Type=null;
		  
		  public void SetType(String value)
		  {
			  Type = value;
		  }
		  
		  public String GetType()
		  {
			  return Type;
		  }
	  }

	  // 返回一个DERObject
  	private DERObject getExtensionData(DERObjectIdentifier oid) throws Exception
	{
		// Returns null when the certificate has no extensions or no extension with this OID, and
		// otherwise returns the decoded extension value.
		return ByteToDERObject(getExtensionByteData(oid));
	}

    private DERObject ByteToDERObject(byte[] byteData) throws Exception{
		// A null array means the extension is absent, and that null is passed on to the caller.
		if (byteData == null) {
			return null;
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(byteData);
		ASN1InputStream derIns = new ASN1InputStream(bis);
		DERObject derObj;
		try {
			// Only the first object is read, so bytes after the first complete DER element are
			// ignored.
			derObj = derIns.readObject();
		} catch (Exception ex) {
			throw ex;
		}
		return derObj;
	}
	  
	// 返回一个自定义扩展DERObject,但需要知道他的实际类型
  	private DERObject getSelfDefExtensionData(DERObjectIdentifier oid,DERObjectType type)throws Exception 
	{
		byte[] byteData;
		// Also refreshes the shared extensions field, which getSelfDefExtension later uses to find
		// the critical flag.
		byteData = getExtensionByteData(oid);
		if (byteData == null) {
			return null;
		}

		DERObject derobj = null;
		// 按首字节的DER标签判断类型
		switch (byteData[0])
		{
  			// The switch is on the universal DER tag in the first byte: 1 BOOLEAN, 2 INTEGER, 12
  			// UTF8String, 19 PrintableString, 22 IA5String; only these five are decoded as ASN.1.
  			case 1:
  				type.SetType("Boolean");
  				derobj=ByteToDERObject(byteData);
  				break;
  			case 2:
  				type.SetType("Integer");
  				derobj=ByteToDERObject(byteData);
  				break;
  			case 12:
  				type.SetType("UTF-8 String");
  				derobj=ByteToDERObject(byteData);
  				break;
  			case 19:
  				type.SetType("Printable String");
  				derobj=ByteToDERObject(byteData);
  				break;
  			case 22:
  				type.SetType("IA5 String");
  				derobj=ByteToDERObject(byteData);
  				break;
  			// Any other tag, including SEQUENCE or SET, is not parsed; the raw bytes with their
  			// tag are wrapped as the contents of a new OCTET STRING.
  			default:
  				type.SetType("User Defined");
  				derobj = new DEROctetString(byteData);
                break;
		}
		return derobj;
	}

  	// 返回一个byte数组
  	private byte[] getExtensionByteData(DERObjectIdentifier oid) throws Exception
	{
		// Reads extensions from the TBS structure on every call and stores them in the field,
		// overwriting any earlier value.
		TBSCertificateStructure tbsCert = cert.getTBSCertificate();
		extensions = tbsCert.getExtensions();
		// Version 1 certificates, or certificates built without extensions, come back here as
		// null.
		if (extensions == null) {
			return null;
		}
		X509Extension extension = extensions.getExtension(oid);
		if (extension == null) {
			return null;
		}
		// getOctets gives the contents of the extnValue OCTET STRING, which are the DER encoding
		// of the extension's own value that callers then decode.
		return extension.getValue().getOctets();
	}
	
  	// 获得扩展的一些属性,放在extension对象中
  	private void getExtensionCritical(Extension extension)
	{
		DERObjectIdentifier oid = new DERObjectIdentifier(extension.getOID());
		// Uses the cached extensions field, so it needs an earlier getExtensionByteData call in
		// which the same OID was found; otherwise ext or the field is null and this throws.
		X509Extension ext = extensions.getExtension(oid);
		extension.setCritical(ext.isCritical());
	}
  	
  	/**
  	 * A manual run: it opens a crypto session, loads two certificates from local files and checks
  	 * whether the second one's public key verifies the first one's signature.
  	 */
  	public static void main(String[] args) {
  		try{
  			JCrypto jcrypto =JCrypto.getInstance();
			String libName = "JHARD_LIB";			
			
			// The library has to be initialized before a session can be opened under the same
			// name.
			jcrypto.initialize(libName, null);			
			Session session = jcrypto.openSession(libName);
			
  			InputStream is = new FileInputStream("c:/super.cer");
  			X509Cert cert = new X509Cert(is);
  			InputStream caIs = new FileInputStream("c:/33.cer");
  			X509Cert ca = new X509Cert(caIs);
  			
  			// Prints true or false; any exception, including an unsupported algorithm, is printed
  			// as a stack trace instead.
  			boolean verify = cert.verify(ca.getPublicKey(), session);
  			System.out.println(verify);
  			}catch(Exception e){
  				e.printStackTrace();
  			} 
  	}
}
