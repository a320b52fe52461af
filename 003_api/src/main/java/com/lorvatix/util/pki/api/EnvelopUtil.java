/*
 * Builds and opens CMS enveloped data. Content is encrypted under a symmetric mechanism chosen
 * from the cipher constants, and each recipient is added through its certificate so it can later
 * recover the content with its private key. Messages are handled in memory and returned
 * Base64-encoded, while files are streamed from one path to another. envelopeMS and
 * openEnvelopedMS handle a signed-and-enveloped form built by PKCS7EnvelopedData's CryptoAPI
 * methods. The instance keeps three pieces of state: the recipient list filled by addRecipient and
 * read by envelopeMessage and envelopeFile, the cmsFlag switch that decides how those two identify
 * recipients, and the signer certificate that openEnvelopedMS records for getSignerCert. Callers
 * must therefore add recipients, and call setCMSFlag if wanted, before enveloping, and read the
 * signer certificate only after openEnvelopedMS.
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.lib.JSoftLib;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.cms.CMSEnvelopedData;
import com.lorvatix.util.pki.cms.CMSEnvelopedDataGenerator;
import com.lorvatix.util.pki.cms.CMSEnvelopedDataParser;
import com.lorvatix.util.pki.cms.CMSEnvelopedDataStreamGenerator;
import com.lorvatix.util.pki.cms.CMSProcessableByteArray;
import com.lorvatix.util.pki.cms.CMSTypedStream;
import com.lorvatix.util.pki.cms.RecipientId;
import com.lorvatix.util.pki.cms.RecipientInformation;
import com.lorvatix.util.pki.cms.RecipientInformationStore;
import com.lorvatix.util.pki.encoders.Base64;
import com.lorvatix.util.pki.pkcs.PKCS7EncryptedData;
import com.lorvatix.util.pki.pkcs.PKCS7EnvelopedData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * 数字信封导出工具类
 * 主要功能：对消息、文件进行数字信封的封装、解析
 *         针对微软的数字信封格式，也对消息、文件进行封装、解析
 *         
 */
public class EnvelopUtil {
	/** 接收者证书链表 */
	private List recipientCerts = new ArrayList() ;
	
	/**
	 * Signer certificate taken from the last envelope opened by openEnvelopedMS; it stays null
	 * until then and is replaced on each such call.
	 */
	private X509Cert signerCert = null ;

	/**
	 * Cipher transformation names accepted by envelopeMessage, envelopeMS and envelopeFile; any
	 * other string is rejected before a mechanism is built, and the names containing CBC get a
	 * random IV.
	 */
	public static final String RC4 ="RC4";
	public static final String DES_ECB = "DES/ECB/PKCS7Padding";
	public static final String DES_CBC = "DES/CBC/PKCS7Padding";
	public static final String DES3_ECB = "DESede/ECB/PKCS7Padding";
	public static final String DES3_CBC = "DESede/CBC/PKCS7Padding";
	/**
	 * Digest algorithms for envelopeMS, given as dotted OID strings; digestAlg must equal one of
	 * these two exactly, by string comparison.
	 */
	public static final String DIGEST_SHA1 = "1.3.14.3.2.26";
	public static final String DIGEST_MD5 = "1.2.840.113549.2.5";
	
	/**
	 * When true, envelopeMessage and envelopeFile identify each recipient by its public key and
	 * subject key identifier instead of passing the whole certificate; the field is public, and
	 * nothing in this class resets it.
	 */
	public boolean cmsFlag = false ;

	/**
	 * 添加消息、文件数字信封接收者的证书
	 * @param receiveCert 数字信封接收者证书
	 * @exception PKIException
	 */
	public void addRecipient(X509Cert receiveCert) throws PKIException {
		// Certificates accumulate for the life of the instance; the same certificate added twice
		// is stored twice and is handed to the generator twice.
		recipientCerts.add(receiveCert);
	}
	
	/**
	 * One-way switch: no method here turns the flag back off.
	 */
	public void setCMSFlag(){
		cmsFlag = true ;
	}

	/**
	 * 生成消息数字信封
	 * @param content 消息内容
	 * @param encryptType
   *            加密算法类型<br>
   *            {@link #RC4 RC4}<br>
   *            {@link #DES_ECB DES/ECB/PKCS7Padding}<br>
   *            {@link #DES_CBC DES/CBC/PKCS7Padding}<br>
   *            {@link #DES3_ECB DESede/ECB/PKCS7Padding}<br>
   *            {@link #DES3_CBC DESede/CBC/PKCS7Padding}
	 * @return 消息数字信封
	 * @exception PKIException
	 */
	public byte[] envelopeMessage(byte[] content, String encryptType,Session session) throws PKIException {
		// The type must equal one of the five constants exactly, so differences in case or spacing
		// fail; a null encryptType throws NullPointerException here instead of a PKIException.
		if (!encryptType.equals(EnvelopUtil.RC4) && !encryptType.equals(EnvelopUtil.DES_ECB) && !encryptType.equals(EnvelopUtil.DES_CBC)
				&& !encryptType.equals(EnvelopUtil.DES3_ECB) && !encryptType.equals(EnvelopUtil.DES3_CBC)) {
			throw new PKIException("850916", "不支持的加密算法类型");
		}
		//生成包封
		CMSEnvelopedDataGenerator edGen = new CMSEnvelopedDataGenerator(session);
		// An empty list fails here, so addRecipient must have been called before enveloping.
		if (recipientCerts.size() == 0) {
			throw new PKIException("850917", "数字信封接收者证书为空");
		}
		Iterator certItera = recipientCerts.iterator();
		while (certItera.hasNext()) {
			X509Cert x509Cert = (X509Cert) certItera.next();
			// With the flag set, one certificate without a subject key identifier aborts the whole
			// call, even if the other recipients have one; the recipients already added are
			// discarded with the generator.
			if(cmsFlag){
				JKey pubKey = x509Cert.getPublicKey();
				byte [] subKeyID = (byte[])null ;
				if(x509Cert.getSubjectKeyIdentifier() ==null){
					throw new PKIException("850933","证书中不包含主题密钥标识符");
				}
				subKeyID = x509Cert.getSubjectKeyIdentifier().getSubKeyIdentifier();
				edGen.addKeyTransRecipient(pubKey, subKeyID);
			}else{
				edGen.addKeyTransRecipient(x509Cert);				
			}
		}
		Mechanism encryptMech = null ;
		// Mechanism choice from the type string: for DES_CBC,
		// "DES/CBC/PKCS7Padding".indexOf("CBC") is 4, so it takes the 8-byte IV branch below, 8
		// bytes being the DES and DESede block size; RC4 and the ECB types contain no CBC and get
		// a mechanism with no parameter.
		if(encryptType.indexOf("CBC") > 0 && encryptType.indexOf("AES")>0){
			CBCParam cbc = new CBCParam() ;
			cbc.setIv(generateIv(16)) ;
			encryptMech = new Mechanism(encryptType,cbc);			
		}else{
			if(encryptType.indexOf("CBC") > 0 ){//如果加密算法是CBC 设置初始化向量
				CBCParam cbc = new CBCParam() ;
				cbc.setIv(generateIv(8)) ;
				encryptMech = new Mechanism(encryptType,cbc);
			}else{
				encryptMech = new Mechanism(encryptType);
			}			
		}
		try {
			// Content is encrypted and wrapped for every recipient in one step, then the DER
			// encoding is Base64-encoded, which is the form openEnvelopedMessage expects; any
			// failure surfaces as one wrapped PKIException with the cause attached.
			CMSEnvelopedData ed = edGen.generate(new CMSProcessableByteArray(content),encryptMech);
			return Base64.encode(ed.getEncoded());
		} catch (Exception ex) {
			throw new PKIException("850932","产生消息数字信封失败" ,ex);
		}
	}

	/**
	 * 解析消息数字信封
	 * @param envelopData 消息数字信封
	 * @param privateKey 接收者私钥
	 * @param recipientCert 接收者证书
	 * @return 消息
	 * @exception PKIException
	 */
	public byte[] openEnvelopedMessage(byte[] envelopData, JKey privateKey, X509Cert recipientCert,Session session) throws PKIException {
		byte[] recData = (byte[])null ;
		try {
			// This check sits inside the try, so its PKIException reaches the caller rewrapped by
			// the catch below as a parse failure, with the original as cause.
			if (recipientCert == null || privateKey == null) {
				throw new PKIException("850918", "解析文件数字信封，接收者私钥和证书不能为空");
			}
			// Input must be the Base64 text produced by envelopeMessage, not raw DER.
			byte[] bEnvelop = Base64.decode(envelopData);
			//解析包封
			CMSEnvelopedData ed = new CMSEnvelopedData(bEnvelop);
			RecipientInformationStore recipients = ed.getRecipientInfos();
			String recipientIssuer = recipientCert.getIssuer();
			BigInteger recipientSN = recipientCert.getSerialNumber();
			// Certificates without a subject key identifier give null here, so for them only the
			// issuer and serial number test below can match.
			byte[] subjectPubKeyID = recipientCert.getSubjectKeyIdentifier() == null ? null : recipientCert.getSubjectKeyIdentifier().getSubKeyIdentifier();
			boolean hasRecipent = false ;
			Collection c = recipients.getRecipients();
			Iterator it = c.iterator();
			while (it.hasNext()) {
				RecipientInformation recipient = (RecipientInformation) it.next();
				RecipientId recipientID = recipient.getRID();
				String issuer = recipientID.getIssuerAsString();
				BigInteger sn = recipientID.getSerialNumber();
				byte [] recipientSubjectKeyID = recipientID.getSubjectKeyIdentifier();
				// A recipient entry matches either by its subject key identifier, as written when
				// cmsFlag was set, or by issuer string plus a numerically equal serial number.
				if((recipientSubjectKeyID != null && Arrays.equals(recipientSubjectKeyID,subjectPubKeyID))||
						(recipientIssuer.equals(issuer) && recipientSN.compareTo(sn) == 0)){
					hasRecipent = true ;
					// The loop keeps going after a match, so if several entries match, the content
					// of the last one is returned; the key is converted by Parser and used with
					// the provider name "BC".
					recData = recipient.getContent(Parser.convertPrivateKey(privateKey), "BC");
				}
			}
			// No entry matched, meaning this certificate was not among the envelope's recipients.
			if(!hasRecipent){
				throw new PKIException("850634","使用的私钥证书和封装数字信封的公钥证书不匹配");
			}
			return recData;
		} catch (Exception ex) {
			throw new PKIException("850935","解析消息数字信封失败 " + ex.toString(), ex);
		}
	}

	/**
	 * Signs and envelopes content for one explicit recipient; unlike envelopeMessage it ignores
	 * the recipient list and cmsFlag, and its signerCert parameter hides the field of the same
	 * name, which stays unchanged.
	 */
	public byte[] envelopeMS(byte[] content, String encryptType, String digestAlg,JKey signPriKey ,
			X509Cert recipientCert  ,X509Cert signerCert,Session session) throws PKIException{
		if (!encryptType.equals(EnvelopUtil.RC4) && !encryptType.equals(EnvelopUtil.DES_ECB) && !encryptType.equals(EnvelopUtil.DES_CBC)
				&& !encryptType.equals(EnvelopUtil.DES3_ECB) && !encryptType.equals(EnvelopUtil.DES3_CBC)) {
			throw new PKIException("850916", "不支持的加密算法类型");
		}
		// The digest is checked only after the cipher type, so an unsupported cipher is reported
		// first when both are wrong.
		if(!(digestAlg.equals(EnvelopUtil.DIGEST_SHA1) || digestAlg.equals(EnvelopUtil.DIGEST_MD5))){
			throw new PKIException("850923", "不支持的摘要算法类型");
		}
		Mechanism encryptMech = null ;
		if(encryptType.indexOf("CBC") > 0 && encryptType.indexOf("AES")>0){
			CBCParam cbc = new CBCParam() ;
			cbc.setIv(generateIv(16)) ;
			encryptMech = new Mechanism(encryptType,cbc);
		}else{
			if(encryptType.indexOf("CBC") > 0 ){//如果加密算法是CBC 设置初始化向量
				CBCParam cbc = new CBCParam() ;
				cbc.setIv(generateIv(8)) ;
				encryptMech = new Mechanism(encryptType,cbc);
			}else{
				encryptMech = new Mechanism(encryptType);
			}
		}
		// Two passes: the first builds the signed-and-enveloped structure with the data content
		// type, and the second converts it into the CryptoAPI layout; only the converted bytes are
		// Base64-encoded and returned.
		PKCS7EnvelopedData P7SignEnvData = new PKCS7EnvelopedData(session) ;
		byte [] cryptoAPICMS = P7SignEnvData.generateSignAndEnvDataExtendCryptAPI(PKCS7EncryptedData.DATA,content,digestAlg,encryptMech,signPriKey,signerCert,recipientCert);
		cryptoAPICMS = P7SignEnvData.generateCryptoAPISignAndEnvContent(cryptoAPICMS);
		return Base64.encode(cryptoAPICMS);
	}

	/**
	 * Opens the output of envelopeMS with the recipient private key alone; no certificate is taken
	 * because this method does no recipient matching itself.
	 */
	public byte[] openEnvelopedMS(byte[] envelopData, JKey revPriKey,Session session) throws PKIException{
		if(revPriKey == null ){
			throw new PKIException("850918", "解析文件数字信封，接收者私钥和证书不能为空");			
		}
		PKCS7EnvelopedData p7EnvelopedData = new PKCS7EnvelopedData(session);
		p7EnvelopedData.loadBase64(envelopData);
		byte[] data = p7EnvelopedData.getContentExtendCryptoAPI(revPriKey);
		// The signer certificate found while parsing is kept on the instance, overwriting any
		// earlier one, for getSignerCert.
		signerCert = p7EnvelopedData.signerCert ;
		return data ;
	}
	
	/**
	 * 将文件进行包封,并产生包封后的文件
	 * @param srcFilePath 明文文件的路径
	 * @param envFilePath 产生的数字信封文件的路径
	 * @param bufferSize 包封的缓存大小,值必须大于0
	 * @param encryptType
   *            加密算法类型<br>
   *            {@link #RC4 RC4}<br>
   *            {@link #DES_ECB DES/ECB/PKCS7Padding}<br>
   *            {@link #DES_CBC DES/CBC/PKCS7Padding}<br>
   *            {@link #DES3_ECB DESede/ECB/PKCS7Padding}<br>
   *            {@link #DES3_CBC DESede/CBC/PKCS7Padding}
	 * @throws PKIException
	 */
	public void envelopeFile(String srcFilePath, String envFilePath, int bufferSize, String encryptType,Session session) throws PKIException {
		// Unlike envelopeMessage, recipients are checked before the cipher type, so when both are
		// bad the empty-list error is reported.
		CMSEnvelopedDataStreamGenerator edGen = new CMSEnvelopedDataStreamGenerator(session);
		if (recipientCerts.size() == 0) {
			throw new PKIException("850917", "数字信封接收者证书为空");
		}
		if (!encryptType.equals(EnvelopUtil.RC4) && !encryptType.equals(EnvelopUtil.DES_ECB) && !encryptType.equals(EnvelopUtil.DES_CBC)
				&& !encryptType.equals(EnvelopUtil.DES3_ECB) && !encryptType.equals(EnvelopUtil.DES3_CBC)) {
			throw new PKIException("850916", "不支持的加密算法类型");
		}
		//设置加密算法
		Mechanism encryptMech = null ;
		if(encryptType.indexOf("CBC") > 0 && encryptType.indexOf("AES")>0){
			CBCParam cbc = new CBCParam() ;
			cbc.setIv(generateIv(16)) ;
			encryptMech = new Mechanism(encryptType,cbc);
		}else{
			if(encryptType.indexOf("CBC") > 0 ){//如果加密算法是CBC 设置初始化向量
				CBCParam cbc = new CBCParam() ;
				cbc.setIv(generateIv(8)) ;
				encryptMech = new Mechanism(encryptType,cbc);
			}else{
				encryptMech = new Mechanism(encryptType);
			}
		}
		//向包封添加接收者证书
		Iterator certItera = recipientCerts.iterator();
		while (certItera.hasNext()) {
			X509Cert x509Cert = (X509Cert) certItera.next();
			if(cmsFlag){
				JKey pubKey = x509Cert.getPublicKey();
				byte [] subKeyID = (byte[])null ;
				if(x509Cert.getSubjectKeyIdentifier() ==null){
					throw new PKIException("850933","证书中不包含主题密钥标识符");
				}
				subKeyID = x509Cert.getSubjectKeyIdentifier().getSubKeyIdentifier();
				edGen.addKeyTransRecipient(pubKey, subKeyID);
			}else{
				edGen.addKeyTransRecipient(x509Cert);				
			}
		}
		try {
			if (session instanceof JSoftLib) {
				FileOutputStream fos = new FileOutputStream(envFilePath);
				OutputStream out = edGen.open(fos, encryptMech);
				BufferedOutputStream bfOut = new BufferedOutputStream(out, bufferSize);
				FileInputStream srcFIS = new FileInputStream(srcFilePath);
				BufferedInputStream srcBufIS = new BufferedInputStream(srcFIS, bufferSize);
				// The expected byte count comes from available() on the file stream before any
				// read, and the loop copies until that count is reached; for example, bufferSize
				// 32768 and a 100000-byte file give reads of at most 32768 bytes until
				// readTotalLen reaches 100000.
				int fileLen = srcFIS.available();
				int readTotalLen = 0;
				byte[] data = new byte[bufferSize];
				while (readTotalLen < fileLen) {
					int readLen = srcBufIS.read(data);
					if (readLen != -1) {
						bfOut.write(data,0,readLen);
						readTotalLen += readLen;
					} else {
						// End of stream before the expected count aborts with an error; end of
						// stream at exactly that count just leaves the loop.
						if (fileLen != readTotalLen) {
							throw new Exception("读取原文数据错误");
						} else
							break;
					}
				}
				srcBufIS.close();
				// Closing bfOut flushes its buffer into the generator's stream and closes that
				// stream too, which must happen before fos.close so the envelope is written into
				// the file.
				bfOut.close();
				fos.close();
			} else {
				FileOutputStream fos = new FileOutputStream(envFilePath);
				OutputStream out = edGen.open(fos, encryptMech);
				BufferedOutputStream bfOut = new BufferedOutputStream(out, bufferSize);
				FileInputStream srcFIS = new FileInputStream(srcFilePath);
				BufferedInputStream srcBufIS = new BufferedInputStream(srcFIS, bufferSize);
				int fileLen = srcFIS.available();
				int readTotalLen = 0;
				byte[] data = new byte[bufferSize];
				while (readTotalLen < fileLen) {
					int readLen = srcBufIS.read(data);
					if (readLen != -1) {
						bfOut.write(data,0,readLen);
						readTotalLen += readLen;
					} else {
						if (fileLen != readTotalLen) {
							throw new Exception("读取原文数据错误");
						} else
							break;
					}
				}
				srcBufIS.close();
				bfOut.close();
				fos.close();
			}
		} catch (Exception ex) {
			// A bufferSize of zero or less makes the buffered stream constructors throw
			// IllegalArgumentException, which also ends up wrapped here.
			throw new PKIException("850919","产生文件数字信封失败 " + ex.getMessage() ,ex);
		}
	}

	/**
	 * 解析文件数字信封,到指定路径
	 * @param srcFilePath 明文文件的路径
	 * @param envFilePath 数字信封文件的路径
	 * @param bufferSize 解包数字信封的缓存大小,值必须大于0
	 * @param privateKey 接收者的私钥
	 * @param recipientCert 接收者的证书
	 * @throws PKIException
	 */
	public void openEnvelopedFile(String srcFilePath,String envFilePath,int bufferSize,JKey privateKey,X509Cert recipientCert,Session session) throws PKIException {
		try {
			if (recipientCert == null || privateKey == null) {
				throw new PKIException("850918", "解析文件数字信封，接收者私钥和证书不能为空");
			}
			// Issuer, serial number and subject key identifier are read once here and compared
			// against every recipient entry below.
			String recipientIssuer = recipientCert.getIssuer();
			BigInteger recipientSN = recipientCert.getSerialNumber();
			byte[] subjectPubKeyID = recipientCert.getSubjectKeyIdentifier() == null ? null : recipientCert.getSubjectKeyIdentifier().getSubKeyIdentifier();
			// envFilePath is read as the envelope, and srcFilePath is where the recovered
			// plaintext is written.
			FileInputStream fis = new FileInputStream(envFilePath);
			BufferedInputStream srcBufIS = new BufferedInputStream(fis, bufferSize);
			// The parser reads the recipient information from the start of the stream, so the
			// content can then be decrypted as a stream instead of being loaded whole.
			CMSEnvelopedDataParser ep = new CMSEnvelopedDataParser(srcBufIS);
			RecipientInformationStore recipients = ep.getRecipientInfos();
			Collection c = recipients.getRecipients();
			Iterator it = c.iterator();
			boolean hasRecipent = false ;
			while (it.hasNext()) {
				RecipientInformation recipient = (RecipientInformation) it.next();
				RecipientId recipientID = recipient.getRID();
				String issuer = recipientID.getIssuerAsString();
				BigInteger sn = recipientID.getSerialNumber();
				byte [] recipientSubjectKeyID = recipientID.getSubjectKeyIdentifier();
				// Same match rule as openEnvelopedMessage, but here the first matching entry is
				// used and the loop breaks after it.
				if((recipientSubjectKeyID != null && Arrays.equals(recipientSubjectKeyID,subjectPubKeyID))||
						(recipientIssuer.equals(issuer) && recipientSN.compareTo(sn) == 0)){
					hasRecipent = true ;
					// Decrypted content is copied to the output file in bufferSize chunks until
					// read returns -1 or 0; the plaintext file is only created once a match is
					// found, so a mismatch leaves no output file.
					CMSTypedStream recData = recipient.getContentStream(Parser.convertPrivateKey(privateKey), "BC");
					InputStream srcIS = recData.getContentStream();
					BufferedInputStream srcBufferIS = new BufferedInputStream(srcIS, bufferSize);			
					FileOutputStream srcFOS = new FileOutputStream(srcFilePath);
					BufferedOutputStream srcBufferOut = new BufferedOutputStream(srcFOS, bufferSize);
					byte[] data = new byte[bufferSize];
					int readLen = 0;
					while ((readLen = srcBufferIS.read(data, 0, data.length)) > 0) {
						srcBufferOut.write(data, 0, readLen);
					}
					srcBufferIS.close();
					srcBufferOut.close();
					break ;
				}
			}
			// The parser is closed after the copy and before the mismatch is reported.
			ep.close();
			if(!hasRecipent){
				throw new PKIException("850634","使用的私钥证书和封装数字信封的公钥证书不匹配");
			}
		} catch (Exception ex) {
			// Every failure, including the null-argument and mismatch errors thrown inside the
			// try, leaves with this single code plus the inner exception text.
			throw new PKIException("850934","解析文件数字信封失败 " + ex.toString() ,ex);
		}
	}
	
	
	/**
	 * 获取签名者的证书
	 * @return 签名者证书
	 */
	public X509Cert getSignerCert(){
		// Null until openEnvelopedMS has run; it reflects only the most recent such call.
		return signerCert ;
	}

	/**
	 * Each call takes a fresh SecureRandom; the callers pass 16, or 8 for the DES and DESede block
	 * size.
	 */
	private static byte[] generateIv(int length) {
		byte[] iv = new byte[length];
		new SecureRandom().nextBytes(iv);
		return iv;
	}
	
	/**
	 * Demo run: initializes the JSOFT_LIB provider, opens a session, loads a private key and a
	 * certificate, and opens a file envelope. It then round-trips a short message with DES_CBC;
	 * any PKIException is printed with its code and description.
	 */
	public static void main(String[] args)  {
		try {
			JCrypto jcrypto = JCrypto.getInstance();
			jcrypto.initialize("JSOFT_LIB",null);
			Session session = jcrypto.openSession("JSOFT_LIB");
			
			JKey priKey = KeyUtil.getPriKey("F:\\解密文件\\解密文件\\server.pfx","123456");
	        X509Cert cert = CertUtil.generateCert("F:\\解密文件\\解密文件\\server.cer");
	        EnvelopUtil envelopUtil = new EnvelopUtil();
	        envelopUtil.addRecipient(cert);
			envelopUtil.openEnvelopedFile("F:\\解密文件\\解密文件\\900000000000015044","F:\\解密文件\\解密文件\\900000000000015044.enc",32*1024,priKey,cert,session);
			
			byte[] bEnvelop = envelopUtil.envelopeMessage("aaaaa".getBytes(),EnvelopUtil.DES_CBC,session);
            byte[] bData = envelopUtil.openEnvelopedMessage(bEnvelop,priKey,cert,session);
            String ss = new String(bData);
             int a=99;
		} catch (PKIException ex) {
			System.out.println("错误码:" + ex.getErrCode());
			System.out.println("错误信息:" + ex.getErrDesc());
			String[] history = ex.getHistory();
		}
	}
}
