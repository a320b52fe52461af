/*
 * Builds and opens PKCS#7/CMS digital envelopes, both in memory and as streamed files. Recipient
 * certificates pile up in one list through addRecipient, and envelopeMessage and envelopeFile both
 * read that list; envelopeMS instead signs and envelopes for a single recipient passed as an
 * argument. Each builder first checks the cipher name against the five cipher constants, then
 * turns it into a Mechanism, giving CBC names a random IV, and hands it to the library generator.
 * In-memory results are Base64 encoded, which is the form the open methods load. File envelopes
 * are copied in bufferSize chunks through a CMS stream generator and read back with a CMS parser
 * that picks the recipient by issuer and serial number.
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
import com.lorvatix.util.pki.cms.CMSEnvelopedDataParser;
import com.lorvatix.util.pki.cms.CMSEnvelopedDataStreamGenerator;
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
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class EnvelopUtil {

	/**
	 * Raw list of X509Cert, filled only by addRecipient and never cleared, so recipients stay for
	 * every later envelopeMessage or envelopeFile call on the same instance.
	 */
	private List recipientCerts = new ArrayList();

	/**
	 * Cipher names are compared with equals, so a caller must pass these exact strings, including
	 * case and padding suffix.
	 */
	public static final String RC4 = "RC4";

	public static final String DES_ECB = "DES/ECB/PKCS7Padding";

	public static final String DES_CBC = "DES/CBC/PKCS7Padding";

	public static final String DES3_ECB = "DESede/ECB/PKCS7Padding";

	public static final String DES3_CBC = "DESede/CBC/PKCS7Padding";

	/**
	 * Digest algorithms are given as dotted OID strings and must match one of these two exactly in
	 * envelopeMS.
	 */
	public static final String DIGEST_SHA1 = "1.3.14.3.2.26";

	public static final String DIGEST_MD5 = "1.2.840.113549.2.5";

	/**
	 * 增加数字信封接收人
	 * 
	 * @param receiveCert
	 *            接收者证书
	 * @throws PKIException
	 */
	public void addRecipient(X509Cert receiveCert) throws PKIException {
		// Duplicates are not checked: adding the same certificate twice puts it in the list twice,
		// and each copy is later passed to the generator.
		recipientCerts.add(receiveCert);
	}

	/**
	 * 产生数字信封
	 * 
	 * @param content
	 *            待封装的原文内容
	 * @param encryptType
	 *            数字信封的加密算法类型,如"RC4", "DES/ECB/PKCS7Padding","DES/CBC/PKCS7Padding",
	 *            "DESede/ECB/PKCS7Padding","DESede/CBC/PKCS7Padding"
	 * @return byte[] Base64编码的数字信封
	 */
	public byte[] envelopeMessage(byte[] content, String encryptType,
			Session session) throws PKIException {
		// A null encryptType throws NullPointerException here rather than a PKIException.
		if (!(encryptType.equals(RC4) || encryptType.equals(DES_ECB)
				|| encryptType.equals(DES_CBC) || encryptType.equals(DES3_ECB) || encryptType
				.equals(DES3_CBC))) {
			throw new PKIException("850916", "不支持的加密算法类型");
		}
		PKCS7EnvelopedData p7EnvelopedData = new PKCS7EnvelopedData(session);
		// With no recipients the call fails with 850917; the empty-list check comes after the
		// cipher check, so a bad cipher name is reported first.
		if (recipientCerts.size() == 0) {
			throw new PKIException("850917", "数字信封接收者证书为空");
		}
		for (Iterator certItera = recipientCerts.iterator(); certItera
				.hasNext();) {
			p7EnvelopedData.addRecipient((X509Cert) certItera.next());

		}
        	Mechanism encryptMech = null;
		// Picks the mechanism from the cipher name. For "DESede/CBC/PKCS7Padding", indexOf("CBC")
		// is 7 and there is no "AES", so the second branch adds an 8-byte IV. "RC4" and the ECB
		// names get a Mechanism with no parameter.
		if (encryptType.indexOf("CBC") > 0 && encryptType.indexOf("AES") > 0) {
			CBCParam cbc = new CBCParam();
			cbc.setIv(randomIv(16));
			encryptMech = new Mechanism(encryptType, cbc);
		} else if (encryptType.indexOf("CBC") > 0) {
			CBCParam cbc = new CBCParam();
			// 8 bytes matches the 64-bit block size of DES and triple DES, which the CBC IV must
			// equal.
			cbc.setIv(randomIv(8));
			encryptMech = new Mechanism(encryptType, cbc);
		} else {
			encryptMech = new Mechanism(encryptType);
		}
        	// Content is enveloped as plain PKCS7 data for every recipient in the list. The result
        	// then goes through generateEnvelopedDataContent before encoding, and the Base64 bytes
        	// returned are what openEnvelopedMessage expects as input.
        	byte[] envelopedData = p7EnvelopedData.generateEnvelopedData(
        			PKCS7EncryptedData.DATA,
        			content, encryptMech);
		envelopedData =p7EnvelopedData
				.generateEnvelopedDataContent(envelopedData);
		return Base64.encode(envelopedData);
	}
        
    	/**
    	 * 产生数字信封
    	 * 
    	 * @param content
    	 *            待封装的原文内容
    	 * @param encryptType
    	 *            数字信封的加密算法类型,如"RC4", "DES/ECB/PKCS7Padding","DES/CBC/PKCS7Padding",
    	 *            "DESede/ECB/PKCS7Padding","DESede/CBC/PKCS7Padding"
    	 * @param digestAlg
    	 *            摘要算法，如"1.3.14.3.2.26"
    	 * @param signPriKey
    	 *            签名私钥
    	 * @param recipientCert
    	 *            加密用户 X509证书
    	 * @param signerCert
    	 *            签名用户X509证书
    	 * @return byte[] Base64编码的签名数字信封
    	 */
    	public byte[] envelopeMS(byte[] content, String encryptType,
    			String digestAlg, JKey signPriKey, X509Cert recipientCert,
    			X509Cert signerCert, Session session) throws PKIException {
    		// Both the cipher and the digest OID are checked before any mechanism or generator is
    		// built, so an invalid digest fails with 850923 without creating any key material.
    		if (!(encryptType.equals(RC4) || encryptType.equals(DES_ECB)
    				|| encryptType.equals(DES_CBC)
    				|| encryptType.equals(DES3_ECB) || encryptType
    				.equals(DES3_CBC))) {
    			throw new PKIException("850916", "不支持的加密算法类型");
    		}
    		if (!(digestAlg.equals(DIGEST_SHA1) || digestAlg
    				.equals(DIGEST_MD5))) {
    			throw new PKIException("850923", "不支持的文摘算法类型");
    		}
    		Mechanism encryptMech = null;
    		if (encryptType.indexOf("CBC") > 0 && encryptType.indexOf("AES") > 0) {
    			CBCParam cbc = new CBCParam();
    			cbc.setIv(randomIv(16));
    			encryptMech = new Mechanism(encryptType, cbc);
    		} else if (encryptType.indexOf("CBC") > 0) {
    			CBCParam cbc = new CBCParam();
    			cbc.setIv(randomIv(8));
    			encryptMech = new Mechanism(encryptType, cbc);
    		} else {
    			encryptMech = new Mechanism(encryptType);
    		}
    		PKCS7EnvelopedData P7SignEnvData = new PKCS7EnvelopedData(session);
    		// One library call signs the content with signPriKey and signerCert and envelopes it
    		// for recipientCert. The output is then wrapped by generateCryptoAPISignAndEnvContent
    		// and Base64 encoded, and openEnvelopedMS is the matching opener.
    		byte[] cryptoAPICMS = P7SignEnvData
    				.generateSignAndEnvDataExtendCryptAPI(
    						PKCS7EncryptedData.DATA, content, digestAlg,
    						encryptMech, signPriKey, signerCert, recipientCert);
    		cryptoAPICMS = P7SignEnvData
    				.generateCryptoAPISignAndEnvContent(cryptoAPICMS);
    		return Base64.encode(cryptoAPICMS);
    	}

	/**
	 * 对指定的数字信封原文进行解封
	 * 
	 * @param envelopData
	 *            数字信封原文
	 * @param privateKey
	 *            接收者的私钥,不能为空
	 * @param recipientCert
	 *            接收者证书,不能为空
	 * @return byte[] 解封后的内容字符流
	 */
	public byte[] openEnvelopedMessage(byte[] envelopData, JKey privateKey,
			X509Cert recipientCert, Session session) throws PKIException {
		// Both arguments are required and are checked before the input is parsed, so a missing key
		// or certificate fails with 850918 even when envelopData is malformed.
		if (recipientCert == null || privateKey == null) {
			throw new PKIException("850918",
					"解析文件数字信封，接收者私钥和证书不能为空");
		}

		PKCS7EnvelopedData p7EnvelopedData = new PKCS7EnvelopedData(session);
		// envelopData must be the Base64 form that envelopeMessage produces, not raw DER.
		p7EnvelopedData.loadBase64(envelopData);

		// The library uses the certificate to find the matching recipient entry and the private
		// key to recover the content key; a non-matching pair fails inside getContent.
		byte[] data = p7EnvelopedData.getContent(recipientCert, privateKey);
		return data;
	}
        
    	/**
    	 * 对指定的数字信封原文进行解封
    	 * 
    	 * @param envelopData
    	 *            数字信封原文
    	 * @param revPriKey
    	 *            接收者的密钥加密密钥
    	 * @return byte[] 解封后的内容字符流
    	 */
    	public byte[] openEnvelopedMS(byte[] envelopData, JKey revPriKey, Session session)
    			throws PKIException {
    		if (revPriKey == null) {
    			throw new PKIException("850918",
    					"解析文件数字信封，接收者私钥和证书不能为空");
    		}
    		// Only the key-encryption key is needed; no certificate is used to pick a recipient in
    		// this path.
    		PKCS7EnvelopedData p7EnvelopedData = new PKCS7EnvelopedData(session);
    		p7EnvelopedData.loadBase64(envelopData);
    		byte[] data = p7EnvelopedData.getContentExtendCryptoAPI(revPriKey);
    		byte[] result = data;
    		return result;
    	}

	/**
	 * 产生文件数字信封
	 * 
	 * @param srcFilePath
	 *            待加密的原文文件
	 * @param envFilePath
	 *            数字信封的加密后的文件,用户指定,不能为空
	 * @param bufferSize
	 *            缓冲区大小如1024, 4096等
	 * @param encryptType
	 *            数字信封的加密算法类型,如"RC4","DES/ECB/PKCS7Padding","DES/CBC/PKCS7Padding","DESede/ECB/PKCS7Padding","DESede/CBC/PKCS7Padding"
	 */
	public void envelopeFile(String srcFilePath, String envFilePath,
			int bufferSize, String encryptType, Session session)
			throws PKIException {
		// The stream generator is created before validation, and the recipient check comes first,
		// so an empty list with an invalid cipher reports 850917.
		CMSEnvelopedDataStreamGenerator edGen = new CMSEnvelopedDataStreamGenerator(session);
		if (recipientCerts.size() == 0) {
			throw new PKIException("850917", "数字信封接收者证书为空");
		}

		if (!(encryptType.equals(RC4) || encryptType.equals(DES_ECB)
				|| encryptType.equals(DES_CBC) || encryptType.equals(DES3_ECB) || encryptType
				.equals(DES3_CBC))) {
			throw new PKIException("850916", "不支持的加密算法类型");
		}
        Mechanism encryptMech = null;
		if (encryptType.indexOf("CBC") > 0 && encryptType.indexOf("AES") > 0) {
			CBCParam cbc = new CBCParam();
			cbc.setIv(randomIv(16));
			encryptMech = new Mechanism(encryptType, cbc);
		} else if (encryptType.indexOf("CBC") > 0) {
			CBCParam cbc = new CBCParam();
			cbc.setIv(randomIv(8));
			encryptMech = new Mechanism(encryptType, cbc);
		} else {
			encryptMech = new Mechanism(encryptType);
		}

		for (Iterator certItera = recipientCerts.iterator(); certItera
				.hasNext();) {
			// Each listed certificate becomes a key-transport recipient, so every holder can open
			// the same file.
			edGen.addKeyTransRecipient((X509Cert) certItera.next());
		}

		try {
            // Both branches run the same streaming copy.
            if (session instanceof JSoftLib){
                FileOutputStream fos = new FileOutputStream(envFilePath);
                OutputStream out = edGen.open(fos, encryptMech);
                BufferedOutputStream bfOut = new BufferedOutputStream(out, bufferSize);
                FileInputStream srcFIS = new FileInputStream(srcFilePath);
                BufferedInputStream srcBufIS = new BufferedInputStream(srcFIS, bufferSize);
                // The source length is read once at the start, and the loop copies exactly that
                // many bytes. For example, with 70000 bytes and a bufferSize of 32768, the reads
                // give 32768, 32768 and 4464. An empty file skips the loop and produces an
                // envelope of empty content.
                long fileLen = srcFIS.getChannel().size();
                int readLen = 0;
                long readTotalLen = 0;
                byte[] data = new byte[bufferSize];
                while (readTotalLen < fileLen) {
                    readLen = srcBufIS.read(data);
                    if (readLen != -1) {
                        bfOut.write(data, 0, readLen);
                        readTotalLen += readLen;
                    } else {
                        // A read that hits end of file before fileLen bytes means the file shrank
                        // while it was being copied; this becomes a 850919 PKIException.
                        if (fileLen != readTotalLen) throw new Exception("读取原文数据错误");
                        break;
                    }
                }
                srcBufIS.close();
                // bfOut is closed before fos so the buffered bytes, and whatever the generator
                // stream writes on close, reach the file first.
                bfOut.close();                
                fos.close();
            }else{
                FileOutputStream fos = new FileOutputStream(envFilePath);
                OutputStream out = edGen.open(fos, encryptMech);
                BufferedOutputStream bfOut = new BufferedOutputStream(out, bufferSize);
                FileInputStream srcFIS = new FileInputStream(srcFilePath);
                BufferedInputStream srcBufIS = new BufferedInputStream(srcFIS, bufferSize);
                long fileLen = srcFIS.getChannel().size();
                int readLen = 0;
                long readTotalLen = 0;
                byte[] data = new byte[bufferSize];
                while (readTotalLen < fileLen) {
                    readLen = srcBufIS.read(data);
                    if (readLen != -1) {
                        bfOut.write(data, 0, readLen);
                        readTotalLen += readLen;
                    } else {
                        if (fileLen != readTotalLen) throw new Exception("读取原文数据错误");
                        break;
                    }
                }
                srcBufIS.close();
                bfOut.close();                
                fos.close();
            }
		} catch (Exception ex) {
			// Any failure, including I/O errors and the short-read case, is wrapped as 850919 with
			// the cause message appended.
			throw new PKIException(
					"850919", "产生文件数字信封失败 " + ex.getMessage(), ex);
		}

	}

	/**
	 * 解封文件数字信封
	 * 
	 * @param srcFilePath
	 *            数字信封解封后的文件,用户指定,不能为空
	 * @param envFilePath
	 *            待解密的数字信封文件
	 * @param bufferSize
	 *            缓冲区大小如1024, 4096等
	 * @param privateKey
	 *            接收者的私钥,不能为空
	 * @param recipientCert
	 *            接收者证书,不能为空
	 */
	public void openEnvelopedFile(String srcFilePath, String envFilePath,
			int bufferSize, JKey privateKey, X509Cert recipientCert, Session session)
			throws PKIException {
		try {

			if (recipientCert == null || privateKey == null) {
				throw new PKIException("850918",
						"解析文件数字信封，接收者私钥和证书不能为空");
			}
			boolean hasRecipent = false;
			// The target certificate is reduced to issuer string and serial number, and a
			// recipient entry matches only when both equal the entry's RecipientId.
			String recipientIssuer = recipientCert.getIssuer();
			BigInteger recipientSN = recipientCert.getSerialNumber();
			FileInputStream fis = new FileInputStream(envFilePath);
			BufferedInputStream srcBufIS = new BufferedInputStream(fis, bufferSize);
			CMSEnvelopedDataParser ep = new CMSEnvelopedDataParser(srcBufIS);
			RecipientInformationStore recipients = ep.getRecipientInfos();
			Collection c = recipients.getRecipients();
			Iterator it = c.iterator();
			while (it.hasNext()) {
				RecipientInformation recipient = (RecipientInformation) it
						.next();
				RecipientId recipientID = recipient.getRID();
				String issuer = recipientID.getIssuerAsString();
				BigInteger sn = recipientID.getSerialNumber();
				// Every matching entry writes to srcFilePath, and the FileOutputStream truncates
				// the file, so a second match would overwrite the first output.
				if (recipientIssuer.equals(issuer) && recipientSN.compareTo(sn) == 0) {
					hasRecipent = true;
					// The JKey is converted to a provider key and the content is decrypted with
					// the provider named "BC".
					CMSTypedStream recData = recipient.getContentStream(Parser
							.convertPrivateKey(privateKey), "BC");
					InputStream srcIS = recData.getContentStream();
					BufferedInputStream srcBufferIS = new BufferedInputStream(srcIS, bufferSize);
					FileOutputStream srcFOS = new FileOutputStream(srcFilePath);
					BufferedOutputStream srcBufferOut = new BufferedOutputStream(srcFOS, bufferSize);
					byte[] data=new byte[bufferSize];
					int readLen = 0;
					// Copies until read returns -1 at end of stream; since data.length is at least
					// 1, a zero return cannot end the loop early.
					while((readLen=srcBufferIS.read(data,0,data.length))>0){
						srcBufferOut.write(data, 0, readLen);
					}
					srcBufferIS.close();
					srcBufferOut.close();
				}
			}
			ep.close();
			// hasRecipent stays false when no entry matches the issuer and serial, which reports a
			// key/certificate mismatch as 850634.
			if (!hasRecipent) {
				throw new PKIException("850634",
						"使用的私钥证书和封装数字信封的公钥证书不匹配");
			}

		} catch (Exception ex) {
			throw new PKIException(
					"850919", "产生文件数字信封失败 " + ex.toString(), ex);
		}
	}
	
	
	/**
	 * Uses a new SecureRandom on every call to fill an IV of the requested length; the results go
	 * into CBCParam only.
	 */
	private static byte[] randomIv(int length) {
		byte[] iv = new byte[length];
		new SecureRandom().nextBytes(iv);
		return iv;
	}

	/**
	 * Demonstration round trip: it initializes the JSOFT_LIB library, loads a key and certificate
	 * from local files, envelopes a file with DES3_CBC and a 32768-byte buffer, then opens it into
	 * another file.
	 */
	public static void main(String[] args){
        try {
    			JCrypto jcrypto = JCrypto.getInstance();
    			jcrypto.initialize("JSOFT_LIB", null);
                Session session = jcrypto.openSession("JSOFT_LIB");
                JKey priKey = KeyUtil.getPriKey("D:/temp/usercert.pfx", "111");
                X509Cert cert = CertUtil.generateCert("D:/temp/usercert.cer");
                EnvelopUtil envelopUtil = new EnvelopUtil();
                envelopUtil.addRecipient(cert);
                envelopUtil.envelopeFile("d:/temp/20m.doc", "d:/temp/20m.doc.enc"
                        , 32768, EnvelopUtil.DES3_CBC, session);
                envelopUtil.openEnvelopedFile("d:/temp/20m1.doc", "d:/temp/20m.doc.enc"
                        , 32768, priKey, cert, session);
        } catch (PKIException ex) {
			// On failure, only the error code and description are printed.
			System.out.println("错误码:"+ex.getErrCode());
			System.out.println("错误信息:"+ex.getErrDesc());
			ex.getHistory();
		}
	
	}
	

}
