/*
 * Builds and signs a DER-encoded X.509 version 1 certificate. The setters check each value, keep a
 * copy in a field and pass it straight into Bouncy Castle's V1 TBS generator. generateX509Cert
 * then checks that every field has been set, in any order, and builds the TBS structure from the
 * generator's current state. It signs that structure through the given Session with the Mechanism
 * picked by setSignatureAlg, and wraps the TBS, algorithm and signature into the final certificate
 * sequence.
 */
package com.lorvatix.util.pki.cert;

import com.lorvatix.util.pki.PKIConstant;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.lib.JSoftLib;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Security;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class V1X509CertGenerator {

	/**
	 * Signing mechanism chosen by setSignatureAlg; generateSignature passes it to Session.sign, so
	 * the signature must match the algorithm identifier written into the certificate.
	 */
	private Mechanism mechanism = null;
	
	/**
	 * Collects every certificate field as it is set; generateTBSCertificate reads whatever values
	 * it holds when signing starts.
	 */
	private V1TBSCertificateGenerator tbsCertGen = null;
	
	private AlgorithmIdentifier sigAlg = null;
	
	private String subject = null;
	
	private String issuer = null;
	
	private BigInteger serialNumber = null;
	
	private Date notBefore = null;
	
	private Date notAfter = null;
	
	private JKey pubKey = null;
	
	/**
	 * Both fields are filled only by generateSignature and then read by constructCertificate, so
	 * that order must hold.
	 */
	private DERBitString signature = null;
	
	private TBSCertificateStructure tbsCert = null;
	
	public V1X509CertGenerator(){
		tbsCertGen = new V1TBSCertificateGenerator();
	}
	
	/**
	 * Reads the text as base-16, so "0A" gives serial 10. A string that is not valid hex makes the
	 * BigInteger constructor throw NumberFormatException rather than PKIException.
	 */
	public void setSerialNumber(String snbHex) throws PKIException{
		if(snbHex == null){
			throw new PKIException("850402", "证书序列号不能为空");
		}
		serialNumber = new BigInteger(snbHex, 16);
		tbsCertGen.setSerialNumber(new DERInteger(serialNumber));
	}
	
	public void setSerialNumber(BigInteger serialNumber) throws PKIException{
		if(serialNumber == null){
			throw new PKIException("850402", "证书序列号不能为空");
		}
		this.serialNumber = serialNumber;
		tbsCertGen.setSerialNumber(new DERInteger(serialNumber));
	}
	
	public void setSubject(String subject) throws PKIException{
		if(subject == null || subject.trim().length() == 0){
			throw new PKIException("850401", "证书主题不能为空");
		}
		this.subject = subject;
		tbsCertGen.setSubject(new X509Name(subject));
	}
	
	public void setIssuer(String issuer) throws PKIException{
		if(issuer == null || issuer.trim().length() == 0){
			throw new PKIException("850403", "颁发者不能为空");
		}
		this.issuer = issuer;
		tbsCertGen.setIssuer(new X509Name(issuer));
	}
	
	public void setNotBefore(Date notBefore) throws PKIException{
		if(notBefore == null){
			throw new PKIException("850406", "证书有效期开始时间不能为空");
		}
		this.notBefore = notBefore;
		tbsCertGen.setStartDate(new Time(notBefore));
	}
	
	public void setNotAfter(Date notAfter) throws PKIException{
		if(notAfter == null){
			throw new PKIException("850405", "证书有效期结束时间不能为空");
		}
		this.notAfter = notAfter;
		tbsCertGen.setEndDate(new Time(notAfter));
	}
	
	/**
	 * The key is converted to SubjectPublicKeyInfo here, so a key that cannot be encoded fails at
	 * this call, not at generation time.
	 */
	public void setPublicKey(JKey pubKey) throws PKIException{
		if(pubKey == null){
			throw new PKIException("850407", "证书公钥不能为空");
		}
		this.pubKey = pubKey;
		
		SubjectPublicKeyInfo subJKeyInfo = null;
		try {
			subJKeyInfo = Parser.key2SPKI(pubKey);
		} catch (Exception e) {
			throw new PKIException("8503850304", "公钥转换为主题公钥信息失败", e);
		}
		tbsCertGen.setSubjectPublicKeyInfo(subJKeyInfo);
	}
	
	public void setSignatureAlg(String sigAlgName) throws PKIException{
		if(sigAlgName == null){
			throw new PKIException("850404", "签名算法不能为空");
		}

		// The four RSA names must match exactly, while the SM2 and DSA branches accept any name
		// that ends with the algorithm, such as "xSM3withSM2".
		if(sigAlgName.equals("MD2withRSAEncryption")){
			mechanism = new Mechanism("MD2withRSAEncryption");
		}
		else if(sigAlgName.equals("MD5withRSAEncryption")){
			mechanism = new Mechanism("MD5withRSAEncryption");
		}
		else if(sigAlgName.equals("SHA1withRSAEncryption")){
			mechanism = new Mechanism("SHA1withRSAEncryption");
		}
		else if(sigAlgName.equals("SHA256withRSAEncryption")){
			mechanism = new Mechanism("SHA256withRSAEncryption");
		}
		else if(sigAlgName.endsWith("SHA1withSM2")){
			mechanism = new Mechanism("SHA1withSM2");
		}
		else if(sigAlgName.endsWith("SHA256withSM2")){
			mechanism = new Mechanism("SHA256withSM2");
		}
		else if(sigAlgName.endsWith("SM3withSM2")){
			mechanism = new Mechanism("SM3withSM2");
		}
		else if(sigAlgName.endsWith("SHA1withDSA")){
			mechanism = new Mechanism("SHA1withDSA");
		}
		else{
			throw new PKIException("850400", "不支持的签名算法: " + sigAlgName);
		}

		// The OID lookup uses the caller's name as given, not the mechanism name chosen above.
		// Both the TBS signature field and the outer algorithm field use this same identifier.
		DERObjectIdentifier oid = (DERObjectIdentifier) PKIConstant.sigAlgName2OID.get(sigAlgName);
		sigAlg = new AlgorithmIdentifier(oid, new DERNull());
		tbsCertGen.setSignature(sigAlg);
	}
	
	public byte[] generateX509Cert(JKey priKey, Session session) throws PKIException{

		// Repeats the setter checks so a generator whose setters were never called fails before
		// signing. priKey and session themselves are not checked here.
		if(issuer == null || issuer.trim().length() == 0){
			throw new PKIException("850403", "颁发者不能为空");
		}
		if(subject == null || subject.trim().length() == 0){
			throw new PKIException("850401", "证书主题不能为空");
		}
		if(pubKey == null){
			throw new PKIException("850407", "证书公钥不能为空");
		}
		if(sigAlg == null){
			throw new PKIException("850404", "签名算法不能为空");
		}
		if(serialNumber == null){
			throw new PKIException("850402", "证书序列号不能为空");
		}
		if(notBefore == null){
			throw new PKIException("850406", "证书有效期开始时间不能为空");
		}
		if(notAfter == null){
			throw new PKIException("850405", "证书有效期结束时间不能为空");
		}
		
		generateSignature(priKey, session);
		
		byte[] certData = constructCertificate();

		return certData;
	}
	
	/**
	 * Produces the TBS structure, DER-encodes it and signs exactly those bytes. The result is
	 * stored as a bit string for constructCertificate.
	 */
	private void generateSignature(JKey priKey, Session session) throws PKIException{
		tbsCert = tbsCertGen.generateTBSCertificate();
		
		byte[] tbsCertData = null;
		try {
			tbsCertData = Parser.writeDERObj2Bytes(tbsCert.getDERObject());
		} catch (Exception e) {
			throw new PKIException("850409", "TBS证书转byte[]数组失败", e);
		}
		
		byte[] sigData = null;
		try {
			sigData = session.sign(mechanism, priKey, tbsCertData);
		} catch (Exception e) {
			throw new PKIException("850205", "签名操作失败", e);
		}
		
		signature = new DERBitString(sigData);
	}
	
	private byte[] constructCertificate() throws PKIException{
		// The three elements follow the X.509 Certificate layout: tbsCertificate,
		// signatureAlgorithm, signatureValue, in that order.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbsCert);
		v.add(sigAlg);
		v.add(signature);
		
		DERSequence seq = new DERSequence(v);
		
		byte[] certData = null;
		try {
			certData = Parser.writeDERObj2Bytes(seq.getDERObject());
		} catch (Exception e) {
			throw new PKIException("850408", "证书转byte[]失败", e);
		}
		
		return certData;
	}
	
	
	/**
	 * Demo run: generates a 1024-bit RSA key pair, fills every field, signs the certificate with
	 * the pair's own private key, writes it to a file, then parses it and verifies it with the
	 * matching public key.
	 */
	public static void main(String[] args){
		V1X509CertGenerator generator = new V1X509CertGenerator();
		
		try {
			Security.addProvider(new BouncyCastleProvider());
			
			JSoftLib session = new JSoftLib();
			
			Mechanism mechanism = new Mechanism("RSA");
			Vector vtGeneratedData = new Vector();

			generator.setIssuer("O=Demo Issuer,C=CN");
			// 24 * 3600 * 1000 is 86,400,000 ms, one day, and it fits in int arithmetic before
			// being added to the long time.
			generator.setNotAfter(new Date(System.currentTimeMillis() + 24 * 3600 * 1000));
			generator.setNotBefore(new Date());
			
			JKeyPair keyPair = session.generateKeyPair(mechanism, 1024);
			generator.setPublicKey(keyPair.getPublicKey());
			// The padded hex string parses to serial number 1.
			generator.setSerialNumber(new BigInteger("000000000000000000000001",16));
			generator.setSignatureAlg("SHA1withRSAEncryption");
			generator.setSubject("CN=041@sampleuser@示例机构@00000003,OU=enterprises,OU=SampleOrg,O=Demo Issuer,C=CN");
			byte[] cert = generator.generateX509Cert(keyPair.getPrivateKey(), session);
			
			FileOutputStream fos = new FileOutputStream("C:/testCert.cer");
			fos.write(cert);
			fos.flush();
			fos.close();
			
			
			X509Cert x509 = new X509Cert(cert);
			
			// A success message is printed only when verification returns true. Any exception from
			// the steps above is caught and produces no output.
			boolean verify = x509.verify(keyPair.getPublicKey(), session);
			if(verify){
				System.out.println("证书验证通过");
			}
		} catch (Exception e) {
		}
	}
	
}
