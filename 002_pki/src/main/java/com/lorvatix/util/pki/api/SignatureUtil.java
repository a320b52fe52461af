/*
 * Signs and verifies data with RSA, using MD5, SHA-1, SHA-256 or SHA-512 digests, and with
 * SM3withSM2, all through a caller-supplied Session; the output is raw PKCS#1 signatures,
 * in-memory PKCS#7 signed-data or streamed CMS signed-data files. Every signing method that
 * returns a byte array returns Base64 text. Message methods check the signType string, map it to a
 * digest Mechanism or OID, hand the work to Session or PKCS7SignedData, and encode the result.
 * File methods set up a CMSSignedDataStreamGenerator with one signer and a "Collection" CertStore
 * from the "BC" provider, then copy the input file through the signing stream it opens. Verify
 * methods store their outcome in instance fields (two flags, signer certificates, content and
 * signedMAC), which getSignedContent, getSigerCert and getSignedMAC read later, so those getters
 * describe the most recent verify call on the same instance.
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.ini.MACAddressUtil;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.cms.CMSException;
import com.lorvatix.util.pki.cms.CMSSignedData;
import com.lorvatix.util.pki.cms.CMSSignedDataParser;
import com.lorvatix.util.pki.cms.CMSSignedDataStreamGenerator;
import com.lorvatix.util.pki.cms.CMSTypedStream;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import com.lorvatix.util.pki.cms.SignerInformation;
import com.lorvatix.util.pki.cms.SignerInformationStore;
import org.bouncycastle.util.encoders.Base64;
import com.lorvatix.util.pki.pkcs.PKCS7SignedData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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
import java.util.Iterator;
import java.util.List;

/**
 * CFCA证书服务签名验签工具包
 */
public class SignatureUtil 
{
	//MAC地址标识符
    static final String CFCA_MAC_ID = "CFCASECLD";
	
	//签名算法
	public static final String MD5_RSA 	  	= "MD5withRSAEncryption";
	/**
	 * These algorithm names are the exact strings callers pass as signType, and p1SignMessage and
	 * p1VerifySignMessage also use them directly as Mechanism names. Every RSA method compares
	 * against them with equals, so spelling and case must match exactly.
	 */
	public static final String SHA1_RSA   	= "SHA1withRSAEncryption";
	public static final String SHA256_RSA 	= "SHA256withRSAEncryption";
	public static final String SHA512_RSA	= "SHA512withRSAEncryption";
	/**
	 * Only sm3sm2Sign and sm3sm2VerifySign accept this name, and those two reject every other
	 * name. Every RSA method rejects it with code 850911.
	 */
	public static final String SM3_SM2		= "SM3withSM2";
	
	//散列算法
	public static final String MD5 	  	= "MD5";
	/**
	 * These names are passed to new Mechanism unchanged. hash accepts exactly these four, and the
	 * p7 message methods map each RSA signType onto one of them, so SHA256_RSA selects SHA256 as
	 * the digest.
	 */
	public static final String SHA1   	= "SHA1";
	public static final String SHA256 	= "SHA256";
	public static final String SHA512	= "SHA512";
	
	/**
	 * Filled from the signed MAC value by p7VerifySignMessageDetached, p7VerifySignMessage and the
	 * file verify loops. Calls that don't assign it, such as p7VerifySignByHash and
	 * verifyTimeStamp, leave the earlier value in place. It is null on a fresh instance.
	 */
	private String signedMAC = null;

	/**
	 * Assigned only by p7VerifySignMessage, from the content embedded in an attached signature.
	 * getSignedContent hands it out once verifyMsgOpt is true.
	 */
	private byte[] signedContent = null;			//签名后的原文
	/**
	 * Raw certificate objects copied from the CertStore by the file and time-stamp verify methods.
	 * It holds every certificate in the signature, not only those matched to a signer, and
	 * getSigerCert converts it to X509Cert on demand.
	 */
	private List signerCertsList = null;			//签名证书
	/**
	 * Signer certificates as X509Cert. The p7 message verify methods fill it directly; after a
	 * file verification, getSigerCert rebuilds it from signerCertsList.
	 */
	private X509Cert[] sigerX509Cert = null;

	/**
	 * The two flags tell getSigerCert which source to read. Message verification sets verifyMsgOpt
	 * true. File and time-stamp verification set verifyFileOpt true and clear verifyMsgOpt.
	 * Nothing clears verifyFileOpt, so getSigerCert tests verifyMsgOpt first.
	 */
	private boolean verifyFileOpt = false;
	/**
	 * getSignedContent checks only this flag, so after a file or time-stamp verification it throws
	 * 850913 even though a verification ran.
	 */
	private boolean verifyMsgOpt = false;

	/**
	 * 对原文做Hash运算，返回Base64编码后Hash值。
	 * @param inData-原文
	 * @param hashType-散列算法，支持MD5、SHA1、SHA256、SHA512
	 * @param session-密码服务Session
	 * @return byte[] 
	 * @throws PKIException
	 */
	public byte[] hash( byte[] inData, String hashType, Session session ) throws PKIException 
	{
		// Only the four digest names are allowed, compared case-sensitively. A null hashType
		// throws NullPointerException from equals before any PKIException can be raised.
		if( !(hashType.equals(MD5) || hashType.equals(SHA1) || hashType.equals(SHA256) || hashType.equals(SHA512)) )
		{
			throw new PKIException( "850923", "不支持的文摘算法类型" );
		}

		// Session returns the raw digest. Base64 turns every 3 bytes into 4 characters, rounding
		// up to a whole group, so a 32-byte SHA256 digest becomes 44 bytes of text and a 16-byte
		// MD5 digest becomes 24.
		byte[] outData = session.digest(new Mechanism(hashType), inData);

		return Base64.encode(outData);
	}

	/**
	 * 对文件做Hash运算，返回Base64编码值。
	 * @param fileName-文件名
	 * @param bufferSize-缓冲区大小
	 * @param hashType-散列算法，支持MD5、SHA1、SHA256、SHA512
	 * @param session-密码服务Session
	 * @return byte[] 
	 * @throws PKIException
	 */
	public byte[] hash( String fileName, int bufferSize, String hashType, Session session ) throws PKIException
	{
		if( !(hashType.equals(MD5) || hashType.equals(SHA1) || hashType.equals(SHA256) || hashType.equals(SHA512)) )
		{
			throw new PKIException("850923", "不支持的文摘算法类型" );
		}

		// The stream is opened here so that a missing file becomes PKIException 850924, with the
		// underlying message appended, before Session is involved.
		FileInputStream in = null;
		try 
		{
			in = new FileInputStream(fileName);
		} 
		catch (FileNotFoundException e)
		{
			throw new PKIException("850924", "对文件做HASH失败 " + e.getMessage(), e);
		}
		
		// The open stream and bufferSize go to Session.digest together with the chosen Mechanism.
		// Its raw result is Base64-encoded exactly as in the byte-array overload.
		byte[] outData = session.digest(new Mechanism(hashType), in, bufferSize);

		return Base64.encode(outData);
	}

	/**
	 * 消息签名
	 * <p>根据输入的待签名原文，返回Base64编码后PKCS#1签名结果：S=[RSASP1(PrivateKey，H)]</p>
	 * 
	 * @param inData-待签名原文
	 * @param signType-签名算法，支持MD5withRSAEncryption、SHA1withRSAEncryption、SHA256withRSAEncryption、SHA512withRSAEncryption
	 * @param signKey-签名私钥
	 * @param session-密码服务Session
	 * @return byte[] 
	 * @throws PKIException
	 */
	public byte[] p1SignMessage(byte[] inData, String signType, JKey signKey, Session session) throws PKIException
	{
		// signType names the Mechanism itself, so the whole message goes to Session.sign and no
		// digest is computed in this method.
		if ( !(signType.equals(MD5_RSA) || signType.equals(SHA1_RSA) || signType.equals(SHA256_RSA) || signType.equals(SHA512_RSA)) )
		{
			throw new PKIException("850911", "不支持的签名算法" );
		}

		byte[] out = session.sign(new Mechanism(signType), signKey, inData);
		
		return Base64.encode( out );
	}

	/**
	 * 消息Hash签名
	 * <p>根据输入的原文hash值hash，返回Base64编码后PKCS#1签名结果：S=[RSASP1(PrivateKey，DigestInfo)]</p>
	 * 
	 * @param hash-待签名原文Hash值
	 * @param signType-签名算法，支持MD5withRSAEncryption、SHA1withRSAEncryption、SHA256withRSAEncryption、SHA512withRSAEncryption
	 * @param signKey-签名私钥
	 * @param session-密码服务Session
	 * @return byte[] 
	 * @throws PKIException
	 */
	public byte[] p1SignByHash(byte[] hash, String signType, JKey signKey, Session session) throws PKIException
	{
		// Each RSA signType selects the digest OID placed in the DigestInfo. Every other name,
		// SM3_SM2 included, is rejected, so oid is never null after this chain.
		DERObjectIdentifier oid = null;
		if( signType.equals(MD5_RSA) )
		{
			oid = PKCSObjectIdentifiers.md5;
		}
		else if( signType.equals(SHA1_RSA) )
		{
			oid = PKCSObjectIdentifiers.sha1;
		}
		else if( signType.equals(SHA256_RSA) )
		{
			oid = PKCSObjectIdentifiers.sha256;
		}
		else if ( signType.equals(SHA512_RSA) )
		{
			oid = PKCSObjectIdentifiers.sha512;
		}
		else
		{  
			throw new PKIException("850911", "不支持的签名算法");
		}
		// The algorithm identifier carries an explicit NULL parameter. A verifier compares the DER
		// bytes exactly, and p1VerifySignByHash rebuilds the same structure the same way.
		AlgorithmIdentifier algId = new AlgorithmIdentifier( oid,new DERNull() );
		// hash arrives as Base64 text and is decoded here. Its length is not checked against the
		// OID, so the caller must supply a digest made with the algorithm in signType. For SHA256
		// the encoded DigestInfo is a 19-byte prefix plus the 32-byte digest, 51 bytes in all; for
		// SHA1 it is 15 plus 20, 35 bytes.
		DigestInfo sigData = new DigestInfo(algId, Base64.decode(hash));
		byte[] dig = Parser.writeDERObj2Bytes( sigData );

		// The encoded DigestInfo goes through the private key under RSA/ECB/PKCS1PADDING. The
		// signature is therefore built from a digest the caller supplies, rather than from hashing
		// the message as p1SignMessage does, and the key must be an RSA key.
		byte[] out = session.encrypt(new Mechanism("RSA/ECB/PKCS1PADDING"),signKey, dig);
		
		return Base64.encode(out);
	}

	/**
	 * 消息验签
	 * <p>根据输入的待验签原文及签名值，对其进行验签。</p>
	 * 
	 * @param inData-待验签原文
	 * @param inSign-待验签Base64编码后签名值
	 * @param signType-签名算法，支持MD5withRSAEncryption、SHA1withRSAEncryption、SHA256withRSAEncryption、SHA512withRSAEncryption
	 * @param cert-签名者证书
	 * @param session-密码服务Session
	 * @return true/false 
	 * @throws PKIException
	 */
	public boolean p1VerifySignMessage( byte[] inData, byte[] inSign, String signType, X509Cert cert, Session session )
	throws PKIException
	{
		// Same four names as the signing side; SM3withSM2 signatures are checked by
		// sm3sm2VerifySign instead.
		if (!( signType.equals(MD5_RSA) || signType.equals(SHA1_RSA) || signType.equals(SHA256_RSA) || signType.equals(SHA512_RSA)) )
		{
			throw new PKIException("850911", "不支持的签名算法");
		}

		// inSign is Base64 and is decoded before it reaches Session. Only the public key taken
		// from cert is used in the check.
		boolean verifyResult = session.verifySign(new Mechanism(signType), cert.getPublicKey(), inData, Base64.decode(inSign));
		// The flag is set whatever the result, false included, but only after verifySign returns,
		// so an exception leaves the previous state. Once set, getSignedContent and getSigerCert
		// no longer throw 850913.
		verifyMsgOpt = true;
		
		return verifyResult;
	}

	/**
	 * 对PKCS#1签名值Hash的验签
	 * <p>根据输入的待验签原文Hash值及签名值，对其进行验签。</p>
	 * 
	 * @param inHash-待验签Base64编码后原文Hash值
	 * @param inSign-待验签Base64编码后签名值
	 * @param signType-签名算法，支持MD5withRSAEncryption、SHA1withRSAEncryption、SHA256withRSAEncryption、SHA512withRSAEncryption
	 * @param cert-签名者证书
	 * @param session-密码服务Session
	 * @return true/false
	 * @throws PKIException
	 */
	public boolean p1VerifySignByHash( byte[] inHash, byte[] inSign, String signType, X509Cert cert, Session session)
	throws PKIException
	{
		// Uses the same signType-to-OID mapping and DigestInfo encoding as p1SignByHash, to
		// rebuild the bytes a valid signature must recover from the caller's hash.
		DERObjectIdentifier oid = null;
		if( signType.equals(MD5_RSA) )
		{
			oid = PKCSObjectIdentifiers.md5;
		}
		else if( signType.equals(SHA1_RSA))
		{
			oid = PKCSObjectIdentifiers.sha1;
		}
		else if ( signType.equals(SHA256_RSA) )
		{
			oid = PKCSObjectIdentifiers.sha256;
		}
		else if (signType.equals(SHA512_RSA))
		{
			oid = PKCSObjectIdentifiers.sha512;
		}
		else
		{
			throw new PKIException( "850911", "不支持的签名算法" );
		}
		AlgorithmIdentifier algId = new AlgorithmIdentifier( oid, new DERNull() );
		DigestInfo sigData = new DigestInfo( algId,Base64.decode(inHash) );
		byte[] dig = Parser.writeDERObj2Bytes( sigData );

		// Public-key decryption of the signature recovers the DigestInfo that was signed. The
		// result is true only when it equals the rebuilt bytes exactly, so the right hash under a
		// different digest OID, or a hash of another length, gives false.
		byte[] out = session.decrypt(new Mechanism("RSA/ECB/PKCS1PADDING"), cert.getPublicKey(), Base64.decode(inSign));
		// Set before the comparison. sigerX509Cert and signedMAC are not changed by this method.
		verifyMsgOpt = true;
		
		return Arrays.equals(out, dig);
	}

	/**
	 * 消息签名
	 * <p>根据输入的待签名原文，返回Base64编码后PKCS#7签名结果。</p>
	 * 
	 * @param encapsulated-是否带原文，true-附加原文签名，false-分离签名
	 * @param inData-待签名原文
	 * @param signType-签名算法，支持MD5withRSAEncryption、SHA1withRSAEncryption、SHA256withRSAEncryption、SHA512withRSAEncryption
	 * @param inKey-签名私钥
	 * @param signCert-签名证书链，X509Cert[]
	 * @param session-密码服务Session
	 * @return byte[] 
	 * @throws PKIException
	 */
	public byte[] p7SignMessage(boolean encapsulated, byte[] inData, String signType, JKey inKey, X509Cert[] signCert, Session session)
			throws PKIException 
	{
		// Because validation comes first, the if-chain below only ever sees the four RSA names,
		// which is why its final else can assume SHA512.
		if (!(signType.equals(MD5_RSA) || signType.equals(SHA1_RSA) || signType.equals(SHA256_RSA) || signType.equals(SHA512_RSA)) ) 
		{
			throw new PKIException("850911", "不支持的签名算法" );
		}
		
		// A new PKCS7SignedData is built on the caller's Session for each call, so no signing
		// state is kept in this class between calls.
		PKCS7SignedData signedData = new PKCS7SignedData(session);

		Mechanism digestMechanism = null;
		if( signType.equals(MD5_RSA) )
		{
			digestMechanism = new Mechanism(MD5);
		}
		else if( signType.equals(SHA1_RSA) )
		{
			digestMechanism	= new Mechanism(SHA1);
		} 
		else if( signType.equals(SHA256_RSA) )
		{
			digestMechanism	= new Mechanism(SHA256);
		}
		else
		{
			digestMechanism = new Mechanism(SHA512);
		}

		// generateSignedData builds a signed-data of content type DATA with the message embedded
		// when encapsulated is true and left out when false; the last argument is null.
		// generateSignedDataContent then turns the structure into bytes, which are Base64-encoded.
		byte[] outData = signedData.generateSignedDataContent(
				signedData.generateSignedData(encapsulated, PKCS7SignedData.DATA, inData, digestMechanism, inKey, signCert, null));

		return Base64.encode(outData);
	}

	/**
	 * 消息签名并返回MAC地址
	 * <p>根据输入的待签名原文，返回Base64编码后PKCS#7签名结果。</p>
	 * 
	 * @param encapsulated-是否带原文，true-附加原文签名，false-分离签名
	 * @param inData-待签名原文
	 * @param signType-签名算法，支持MD5withRSAEncryption、SHA1withRSAEncryption、SHA256withRSAEncryption、SHA512withRSAEncryption
	 * @param inKey-签名私钥
	 * @param signCert-签名证书链，X509Cert[]
	 * @param session-密码服务Session
	 * @return byte[] 
	 * @throws PKIException
	 */
	public byte[] p7SignMessageWithMAC(boolean encapsulated, byte[] inData, String signType, JKey inKey, X509Cert[] signCert, Session session)
			throws PKIException 
	{
		if( !(signType.equals(MD5_RSA) || signType.equals(SHA1_RSA) || signType.equals(SHA256_RSA) || signType.equals(SHA512_RSA)) )
		{
			throw new PKIException("850911", "不支持的签名算法" );
		}

		PKCS7SignedData signedData = new PKCS7SignedData(session);

		Mechanism digestMechanism = null;
		if( signType.equals(MD5_RSA) )
		{
			digestMechanism = new Mechanism(MD5);
		}
		else if( signType.equals(SHA1_RSA) )
		{
			digestMechanism	= new Mechanism(SHA1);
		} 
		else if( signType.equals(SHA256_RSA) )
		{
			digestMechanism	= new Mechanism(SHA256);
		}
		else
		{
			digestMechanism = new Mechanism(SHA512);
		}

		// generateSignedDataWithMAC replaces generateSignedData, and everything else matches
		// p7SignMessage. The MAC value is produced inside PKCS7SignedData, not by the
		// attribute-building code the file methods use.
		byte[] outData = signedData.generateSignedDataContent(
				signedData.generateSignedDataWithMAC(encapsulated, PKCS7SignedData.DATA, inData, digestMechanism, inKey, signCert, null));

		return Base64.encode(outData);
	}

	/**
	 * 消息签名
	 * <p>根据输入的Base64编码Hash值，返回Base64编码后PKCS#7签名结果。</p>
	 * 
	 * @param inData-Base64编码Hash值
	 * @param signType-签名算法，支持MD5withRSAEncryption、SHA1withRSAEncryption、SHA256withRSAEncryption、SHA512withRSAEncryption
	 * @param inKey-签名私钥
	 * @param signCert-签名证书链，X509Cert[]
	 * @param session-密码服务Session
	 * @return byte[] 
	 * @throws PKIException
	 */
	public byte[] p7SignByHash(byte[] inData, String signType, JKey inKey, X509Cert[] signCert, Session session)
			throws PKIException 
	{
		if( !(signType.equals(MD5_RSA) || signType.equals(SHA1_RSA) || signType.equals(SHA256_RSA) || signType.equals(SHA512_RSA)) )
		{
			throw new PKIException("850911", "不支持的签名算法" );
		}
		
		PKCS7SignedData signedData = new PKCS7SignedData(session);
		Mechanism digestMechanism = null;
		if( signType.equals(MD5_RSA) )
		{
			digestMechanism = new Mechanism(MD5);
		}
		else if( signType.equals(SHA1_RSA) )
		{
			digestMechanism	= new Mechanism(SHA1);
		} 
		else if( signType.equals(SHA256_RSA) )
		{
			digestMechanism	= new Mechanism(SHA256);
		}
		else
		{
			digestMechanism = new Mechanism(SHA512);
		}
		
		// There is no encapsulated flag here. The Base64 input is decoded into the digest itself,
		// and it must be computed with the digest picked above, for example a 32-byte value for
		// SHA256_RSA.
		byte[] outData = signedData.generateSignedDataContent(
				signedData.generateSignedDataByHash(PKCS7SignedData.DATA, Base64.decode(inData), digestMechanism, inKey, signCert, null));

		return Base64.encode(outData);
	}

	/**
	 * 对PKCS#7签名值再次签名
	 * <p>根据输入的Base64编码PKCS#7签名结果，返回再次签名后Base64编码后PKCS#7签名结果。</p>
	 * 
	 * @param inData-PKCS#7签名结果
	 * @param signType-签名算法，支持MD5withRSAEncryption、SHA1withRSAEncryption、SHA256withRSAEncryption、SHA512withRSAEncryption
	 * @param inKey-签名私钥
	 * @param signCert-签名证书链，X509Cert[]
	 * @param session-密码服务Session
	 * @return byte[] 
	 * @throws PKIException
	 */
	public byte[] p7ReSignMessage(byte[] inData, String signType, JKey inKey, X509Cert[] signCert, Session session)
			throws PKIException 
	{
		if( !(signType.equals(MD5_RSA) || signType.equals(SHA1_RSA) || signType.equals(SHA256_RSA) || signType.equals(SHA512_RSA)) )
		{
			throw new PKIException("850911", "不支持的签名算法" );
		}

		PKCS7SignedData signedData = new PKCS7SignedData(session);
		// The existing Base64 PKCS#7 value is parsed before the digest is chosen, so malformed
		// input fails here whichever RSA signType was given.
		signedData.loadBase64(inData);

		Mechanism digestMechanism = null;
		if( signType.equals(MD5_RSA) )
		{
			digestMechanism	= new Mechanism(MD5);
		}
		else if( signType.equals(SHA1_RSA) )
		{
			digestMechanism	= new Mechanism(SHA1);
		} 
		else if( signType.equals(SHA256_RSA) )
		{
			digestMechanism	= new Mechanism(SHA256);
		}
		else
		{
			digestMechanism = new Mechanism(SHA512);
		}
		
		// reSignSignedData builds a new signed-data from the loaded one with the new key,
		// certificate chain and digest. The caller gets a complete, re-encoded value to replace
		// the old one, not a fragment to append.
		byte[] outData = signedData.generateSignedDataContent(
				signedData.reSignSignedData(digestMechanism, inKey, signCert, null));

		return Base64.encode(outData);
	}

	/**
	 * 对分离PKCS#7签名值再次签名
	 * <p>根据输入的待签名原文和Base64编码PKCS#7签名结果，返回再次签名后Base64编码后PKCS#7签名结果。</p>
	 * 
	 * @param contentData-待签名原文
	 * @param inData-PKCS#7签名结果
	 * @param signType-签名算法，支持MD5withRSAEncryption、SHA1withRSAEncryption、SHA256withRSAEncryption、SHA512withRSAEncryption
	 * @param inKey-签名私钥
	 * @param signCert-签名证书链，X509Cert[]
	 * @param session-密码服务Session
	 * @return byte[] 
	 * @throws PKIException
	 */
	public byte[] p7ReSignMessageDetached(byte[] contentData, byte[] inData, String signType, JKey inKey,
			X509Cert[] signCert, Session session) throws PKIException 
	{
		if(	!(signType.equals(MD5_RSA) || signType.equals(SHA1_RSA) || signType.equals(SHA256_RSA) || signType.equals(SHA512_RSA)) )
		{
			throw new PKIException("850911", "不支持的签名算法");
		}

		PKCS7SignedData signedData = new PKCS7SignedData(session);
		signedData.loadBase64(inData);

		Mechanism digestMechanism = null;
		if( signType.equals( MD5_RSA ) )
		{
			digestMechanism	= new Mechanism(MD5);
		}
		else if( signType.equals(SHA1_RSA) )
		{
			digestMechanism	= new Mechanism(SHA1);
		} 
		else if( signType.equals(SHA256_RSA) )
		{
			digestMechanism	= new Mechanism(SHA256);
		}
		else
		{
			digestMechanism = new Mechanism(SHA512);
		}

		// A detached signature carries no content, so contentData supplies the original bytes that
		// the new signature must cover.
		byte[] outData = signedData.generateSignedDataContent(
				signedData.reSignSignedData(contentData, digestMechanism, inKey, signCert, null));

		return Base64.encode(outData);
	}

	
	/**
	 * 对PKCS#7签名值再次签名
	 * <p>根据输入的待签名原文Hash值和Base64编码PKCS#7签名结果，返回再次签名后Base64编码后PKCS#7签名结果。</p>
	 * 
	 * @param contentHash-Base64编码后待签名原文Hash值
	 * @param inData-PKCS#7签名结果
	 * @param signType-签名算法，支持MD5withRSAEncryption、SHA1withRSAEncryption、SHA256withRSAEncryption、SHA512withRSAEncryption
	 * @param inKey-签名私钥
	 * @param signCert-签名证书链，X509Cert[]
	 * @param session-密码服务Session
	 * @return byte[] 
	 * @throws PKIException
	 */
	public byte[] p7ReSignByHash(byte[] contentHash, byte[] inData, String signType, JKey inKey,
			X509Cert[] signCert, Session session) throws PKIException 
	{
		if(	!(signType.equals(MD5_RSA) || signType.equals(SHA1_RSA) || signType.equals(SHA256_RSA) || signType.equals(SHA512_RSA)) )
		{
			throw new PKIException("850911", "不支持的签名算法");
		}

		PKCS7SignedData signedData = new PKCS7SignedData(session);
		signedData.loadBase64(inData);

		Mechanism digestMechanism = null;
		if( signType.equals( MD5_RSA ) )
		{
			digestMechanism	= new Mechanism(MD5);
		}
		else if( signType.equals(SHA1_RSA) )
		{
			digestMechanism	= new Mechanism(SHA1);
		} 
		else if( signType.equals(SHA256_RSA) )
		{
			digestMechanism	= new Mechanism(SHA256);
		}
		else
		{
			digestMechanism = new Mechanism(SHA512);
		}

		// The Base64 contentHash is decoded and used in place of the content. It must be a digest
		// made with the algorithm selected above.
		byte[] outData = signedData.generateSignedDataContent(
				signedData.reSignSignedDataByHash(Base64.decode(contentHash), digestMechanism, inKey, signCert, null));

		return Base64.encode(outData);
	}


	/**
	 * 对PKCS#7分离签名值验签
	 * <p>根据输入的待签名原文和Base64编码PKCS#7签名值，验证签名结果。</p>
	 * 
	 * @param inData-待签名原文
	 * @param p7Sign-PKCS#7签名结果	
	 * @param session-密码服务Session
	 * @return true/false
	 * @throws PKIException
	 */
	public boolean p7VerifySignMessageDetached(byte[] inData, byte[] p7Sign, Session session)
			throws PKIException {

		// Verifies the detached signature against inData, then copies signedMAC and the signer
		// certificates out of the parsed object. signedContent is left alone because a detached
		// signature carries no content.
		PKCS7SignedData signedData = new PKCS7SignedData(session);
		signedData.loadBase64(p7Sign);

		boolean verifyResult = signedData.verifyP7SignedData(inData);
		signedMAC = signedData.getSignedMAC();
		
		// Set whether the result is true or false. verifyFileOpt is not cleared, but getSigerCert
		// tests this flag first.
		verifyMsgOpt = true;
		sigerX509Cert = signedData.getSignerCerts();
		return verifyResult;
	}

	/**
	 * 对PKCS#7分离签名值Hash验签
	 * <p>根据输入的Base64编码原文Hash值及Base64编码PKCS#7签名值，验证签名结果。</p>
	 * 
	 * @param inHash-Base64编码待签名原文Hash值
	 * @param p7Sign-Base64编码PKCS#7签名结果
	 * @param session-密码服务Session
	 * @return true/false
	 * @throws PKIException
	 */
	public boolean p7VerifySignByHash(byte[] inHash, byte[] p7Sign, Session session)
	throws PKIException {

		PKCS7SignedData signedData = new PKCS7SignedData(session);
		signedData.loadBase64(p7Sign);

		// The hash arrives as Base64 and is decoded before it is compared. Unlike the other p7
		// verifiers, this one does not read signedMAC.
		boolean verifyResult = signedData.verifyP7SignedDataByHash( Base64.decode(inHash));
		verifyMsgOpt = true;
		sigerX509Cert = signedData.getSignerCerts();
		return verifyResult;
	}

	/**
	 * 对PKCS#7附加签名值验签
	 * <p>验证Base64编码PKCS#7附加原文签名结果。</p>
	 * 
	 * @param p7Sign-PKCS#7签名结果
	 * @param session-密码服务Session
	 * @return true/false
	 * @throws PKIException
	 */
	public boolean p7VerifySignMessage(byte[] p7Sign, Session session) throws PKIException 
	{
		PKCS7SignedData signedData = new PKCS7SignedData(session);
		signedData.loadBase64(p7Sign);

		// verifyP7SignedData without arguments checks the content embedded in the signature
		// itself. getContent then keeps that content for getSignedContent.
		boolean verifyResult = signedData.verifyP7SignedData();
		signedMAC = signedData.getSignedMAC();
		
		verifyMsgOpt = true;
		signedContent = signedData.getContent();
		sigerX509Cert = signedData.getSignerCerts();
		return verifyResult;
	}

	/**
	 * 获得验签后的原文
	 * <p>在成功执行p7VerifySignMessage方法后，获得验签后的原文</p>
	 * 
	 * @return byte[] 
	 * @throws PKIException
	 */
	public byte[] getSignedContent() throws PKIException 
	{
		// Only message verification sets verifyMsgOpt. After file or time-stamp verification it is
		// false, so this throws 850913.
		if (verifyMsgOpt == false)
		{
			throw new PKIException("850913", "没有执行验签名操作");
		}
		// May be null: only p7VerifySignMessage assigns it, so after p1 or detached verification
		// on a fresh instance nothing has been stored.
		return signedContent;
	}

	/**
	 * 获得P7签名证书列表
	 * <p>在执行p7VerifySignMessage或p7VerifySignFile方法后，获得P7签名证书列表</p>
	 * 
	 * @return X509Cert[]
	 * @throws PKIException
	 */
	public X509Cert[] getSigerCert() throws PKIException
	{
		// Message results take priority: verifyMsgOpt is tested before verifyFileOpt, and
		// sigerX509Cert is returned as stored, null included.
		if(verifyMsgOpt)
		{
			return sigerX509Cert;
		}
		else if (verifyFileOpt)
		{
			// An empty certificate list yields null, not an empty array.
			int size = signerCertsList.size();
			if (size == 0)
				return null;
			
			// Each call rebuilds the array by re-encoding every raw certificate, then overwrites
			// sigerX509Cert. A store holding the signer and one issuer certificate yields a
			// two-element array in the list's order.
			sigerX509Cert = new X509Cert[size];
			try {
				for (int i = 0; i < signerCertsList.size(); i++)
				{
					X509Cert x509Cert = null;
					x509Cert = new X509Cert(((X509Certificate) signerCertsList
							.get(i)).getEncoded());
					sigerX509Cert[i] = x509Cert;
				}
			}
			catch (CertificateEncodingException e)
			{
				// One certificate that cannot be encoded aborts the whole conversion with code
				// 850915.
				throw new PKIException("850915", "获得签名者证书的X509Certificate编码失败 "
						+ e.getMessage(), e);
			}
			return sigerX509Cert;
		}
		else
		{
			// Reached only when no verification of either kind has run on this instance.
			throw new PKIException("850913", "没有执行验签名操作");
		}
	}
	
	/**
	 * 对文件做PKCS#7签名
	 * <p>根据输入的待签名文件，生成PKCS#7签名结果文件。
	 * 		<ul>
	 * 			<li>intputfile：原文件名；</li>
	 * 			<li>outputfile：生成的P7签名文件名；</li>
	 * 	   	</ul>
	 * </p>
	 * 
	 * @param encapsulated-是否带原文，true-附加原文签名，false-分离签名
	 * @param inputfile-待签名原文
	 * @param outputFile-输出签名结果文件
	 * @param bufferSize-缓冲区大小
	 * @param signType-签名算法，支持MD5withRSAEncryption、SHA1withRSAEncryption、SHA256withRSAEncryption、SHA512withRSAEncryption
	 * @param inKey-签名私钥
	 * @param signCert-签名证书
	 * @param session-密码服务Session
	 * @throws PKIException
	 */
	public void p7SignFile(boolean encapsulated, String intputfile, String outputfile, int bufferSize, String signType,
			JKey inKey, X509Cert signCert, Session session) throws PKIException 
	{
		if (!(signType.equals(MD5_RSA) || signType.equals(SHA1_RSA) || signType.equals(SHA256_RSA) || signType.equals(SHA512_RSA)) )
		{
			throw new PKIException("850911", "不支持的签名算法");
		}
		
		// The generator gets its signer and certificates before open is called. Only the bytes
		// written to the stream that open returns are covered by the signature.
		CMSSignedDataStreamGenerator cmsSigned = new CMSSignedDataStreamGenerator(session);
		// digestOid starts as sha1, but every branch reassigns it. Thanks to the earlier
		// validation, the final else can only mean SHA512_RSA.
		String digestOid = PKCSObjectIdentifiers.sha1.getId();
		if( signType.equals(MD5_RSA) )
		{
			digestOid = PKCSObjectIdentifiers.md5.getId();
		}
		else if( signType.equals(SHA1_RSA) )
		{
			digestOid = PKCSObjectIdentifiers.sha1.getId();
		} 
		else if( signType.equals(SHA256_RSA) )
		{
			digestOid = PKCSObjectIdentifiers.sha256.getId();
		}
		else
		{
			digestOid = PKCSObjectIdentifiers.sha512.getId();
		}
		
		try
		{
			// addSigner registers the key and certificate with the chosen digest OID. Its key,
			// provider and algorithm failures all become 850912.
			cmsSigned.addSigner(inKey, signCert, digestOid);
		} 
		catch (InvalidKeyException e)
		{
			throw new PKIException( "850912", "产生文件签名失败 " + e.getMessage(), e);
		} 
		catch (NoSuchProviderException e)
		{
			throw new PKIException( "850912", "产生文件签名失败 " + e.getMessage(), e);
		} 
		catch (NoSuchAlgorithmException e)
		{
			throw new PKIException( "850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		// Only the signing certificate goes into the output store. The Collection CertStore comes
		// from the BC provider, which must be registered, otherwise getInstance throws
		// NoSuchProviderException.
		List certChain = new ArrayList();
		certChain.add(Parser.convertX509Cert(signCert));
		
		CertStore certs = null;
		try 
		{
			certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters( certChain ), "BC");
		}
		catch (NoSuchProviderException e) 
		{ 
			throw new PKIException( "850912", "产生文件签名失败 " + e.getMessage(), e);
		} 
		catch (NoSuchAlgorithmException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} 
		catch (InvalidAlgorithmParameterException e) 
		{ 
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		try
		{
			cmsSigned.addCertificatesAndCRLs(certs);
		} 
		catch (CMSException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} 
		catch (CertStoreException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		// FileOutputStream creates or truncates the output before any input is read, so a failure
		// later in this method can leave an empty or partial output file.
		File file = new File(outputfile);
		BufferedOutputStream bufSigOut = null;
		FileOutputStream fileOut = null;
		try
		{
			fileOut = new FileOutputStream(file);
		}
		catch (FileNotFoundException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		try 
		{
			// encapsulated decides whether the content bytes are written into the signed-data or
			// only digested, giving attached or detached output.
			OutputStream sigOut = cmsSigned.open(fileOut, encapsulated);

			// bufferSize sets the size of both buffers and of the read array. Zero or a negative
			// value makes BufferedOutputStream throw IllegalArgumentException, which surfaces as
			// 850912.
			bufSigOut = new BufferedOutputStream(sigOut, bufferSize);

			FileInputStream fis = new FileInputStream(intputfile);
			BufferedInputStream bufIn = new BufferedInputStream(fis, bufferSize);
			// The loop runs until readLen reaches the count available() reported at the start. For
			// a 10,000-byte file with bufferSize 4096 it typically writes 4096, 4096 and 1808
			// bytes. An empty file skips the loop and signs zero bytes.
			int fileLen = fis.available();
			int readLen = 0;
			byte[] buf = new byte[bufferSize];
			while (readLen < fileLen)
			{
				int tempLen = bufIn.read(buf);
				if (tempLen != -1)
				{
					bufSigOut.write(buf, 0, tempLen);
					readLen += tempLen;
				} 
				else
				{
					// Reaching end of stream before readLen equals fileLen is treated as an error,
					// and the catch below turns it into 850912.
					if (fileLen != readLen)
					{
						throw new Exception("读取原文数据错误");
					}
					break;
				}
			}
			bufIn.close();
			// bufSigOut is closed before fileOut, so anything the signing stream writes when it
			// closes still reaches the file.
			bufSigOut.close();
			fileOut.close();
		}
		catch (Exception e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
	}
	
	/**
	 * 对文件做PKCS#7分离签名，并输出Base64编码P7签名结果
	 * <p>根据输入的待签名文件，返回Base64编码后PKCS#7签名结果。</p>
	 * 
	 * @param inputfile-待签名原文
	 * @param bufferSize-缓冲区大小
	 * @param signType-签名算法，支持MD5withRSAEncryption、SHA1withRSAEncryption、SHA256withRSAEncryption、SHA512withRSAEncryption
	 * @param inKey-签名私钥
	 * @param signCert-签名证书
	 * @param session-密码服务Session
	 * @return byte[] 
	 * @throws PKIException
	 */
	public byte[] p7SignFileDetachedOutMsg(String intputfile, int bufferSize, String signType,
			JKey inKey, X509Cert signCert, Session session) throws PKIException
	{
		if (!(signType.equals(MD5_RSA) || signType.equals(SHA1_RSA) || signType.equals(SHA256_RSA) || signType.equals(SHA512_RSA )) ) 
		{
			throw new PKIException("850911", "不支持的签名算法");
		}
		
		CMSSignedDataStreamGenerator cmsSigned = new CMSSignedDataStreamGenerator(session);
		String digestOid = PKCSObjectIdentifiers.sha1.getId();
		if (signType.equals(MD5_RSA)) 
		{
			digestOid = PKCSObjectIdentifiers.md5.getId();
		}
		else if(signType.equals(SHA1_RSA)) 
		{
			digestOid = PKCSObjectIdentifiers.sha1.getId();
		}
		else if (signType.equals(SHA256_RSA))
		{
			digestOid = PKCSObjectIdentifiers.sha256.getId();
		}
		else
		{
			digestOid = PKCSObjectIdentifiers.sha512.getId();
		}
		
		try
		{
			cmsSigned.addSigner(inKey, signCert, digestOid);
		} 
		catch (InvalidKeyException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		catch (NoSuchProviderException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		List certChain = new ArrayList();
		certChain.add(Parser.convertX509Cert(signCert));
		
		CertStore certs = null;

		try 
		{
			certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters( certChain ), "BC");
		} 
		catch (NoSuchProviderException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} 
		catch (NoSuchAlgorithmException e) 
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} 
		catch (InvalidAlgorithmParameterException e) 
		{ 
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		try 
		{
			cmsSigned.addCertificatesAndCRLs(certs);
		} 
		catch (CMSException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(),
					e);
		} 
		catch (CertStoreException e) 
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		BufferedOutputStream bufSigOut = null;

		try {
			// Always detached: open receives false whatever the caller wants, and the signed-data
			// collects in memory in byteOut.
			OutputStream sigOut = cmsSigned.open(byteOut,false);
			bufSigOut = new BufferedOutputStream(sigOut, bufferSize);

			FileInputStream fis = new FileInputStream(intputfile);
			BufferedInputStream bufIn = new BufferedInputStream(fis, bufferSize);
			int fileLen = fis.available();
			int readLen = 0;
			byte[] buf = new byte[bufferSize];
			while (readLen < fileLen)
			{
				int tempLen = bufIn.read(buf);
				if (tempLen != -1)
				{
					bufSigOut.write(buf, 0, tempLen);
					readLen += tempLen;
				} 
				else
				{
					if (fileLen != readLen)
					{
						throw new Exception("读取原文数据错误");
					}
					break;
				}
			}
			bufIn.close();
			// The signing stream is closed before byteOut is read, so its final bytes are
			// included. Closing a ByteArrayOutputStream has no effect, and toByteArray still works
			// afterwards.
			bufSigOut.close();
			byteOut.close();
		}
		catch (Exception e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		// The binary signed-data collected in memory is returned as Base64, unlike p7SignFile,
		// which writes binary output to a file.
		return Base64.encode(byteOut.toByteArray());
	}
	
	/**
	 * 对文件做PKCS#7分离签名，并输出Base64编码P7签名结果
	 * <p>在P7签名结果中附加MAC地址。</p>
	 * 
	 * @param inputfile-待签名文件路径
	 * @param bufferSize-缓冲区大小
	 * @param signType-签名算法，支持MD5withRSAEncryption、SHA1withRSAEncryption、SHA256withRSAEncryption、SHA512withRSAEncryption
	 * @param inKey-签名私钥
	 * @param signCert-签名证书
	 * @param session-密码服务Session
	 * @return byte[]
	 * @throws PKIException
	 */
	public byte[] p7SignFileDetachedOutMsgWithMAC(String intputfile, int bufferSize, String signType,
			JKey inKey, X509Cert signCert, Session session) throws PKIException
	{
		if (!(signType.equals(MD5_RSA) || signType.equals(SHA1_RSA) || signType.equals(SHA256_RSA) || signType.equals(SHA512_RSA )) ) 
		{
			throw new PKIException("850911", "不支持的签名算法");
		}
		
		CMSSignedDataStreamGenerator cmsSigned = new CMSSignedDataStreamGenerator(session);
		String digestOid = PKCSObjectIdentifiers.sha1.getId();
		if (signType.equals(MD5_RSA)) 
		{
			digestOid = PKCSObjectIdentifiers.md5.getId();
		}
		else if(signType.equals(SHA1_RSA)) 
		{
			digestOid = PKCSObjectIdentifiers.sha1.getId();
		}
		else if (signType.equals(SHA256_RSA))
		{
			digestOid = PKCSObjectIdentifiers.sha256.getId();
		}
		else
		{
			digestOid = PKCSObjectIdentifiers.sha512.getId();
		}

		try
		{
			// Builds one Attribute, SEQUENCE { id_ct_MACAddress, SET { OCTET STRING } }. Its
			// octets are CFCA_MAC_ID followed by the text from MACAddressUtil.getMacAddress,
			// turned into bytes by String.getBytes with the platform default charset.
			DERObjectIdentifier OID_MAC = PKCSObjectIdentifiers.id_ct_MACAddress;
			
			String macStr = CFCA_MAC_ID + MACAddressUtil.getMacAddress();
			
			DEROctetString MACORIGString = new DEROctetString(macStr.getBytes());
			DERSet MACSet = new DERSet(MACORIGString);
			
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OID_MAC);
			v.add(MACSet);
			DERSequence sequence=new DERSequence(v);
			
			ASN1EncodableVector vec = new ASN1EncodableVector();
			vec.add(sequence);
			
			// The table holds only this attribute. DefaultSignedAttributeTableGenerator starts
			// from it and adds the standard signed attributes, such as content type, message
			// digest and signing time, so the MAC value is covered by the signature.
			AttributeTable signedAtt = new AttributeTable(vec);
			
			cmsSigned.addSigner(inKey, signCert, digestOid ,new DefaultSignedAttributeTableGenerator(signedAtt),null);
		} 
		catch (InvalidKeyException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		catch (NoSuchProviderException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		catch (IOException e)
		{
			// An IOException from this block is reported as 850614, not the 850912 used for the
			// other failures.
			throw new PKIException("850614", "产生签名数据包失败", e);
		}

		List certChain = new ArrayList();
		certChain.add(Parser.convertX509Cert(signCert));
		
		CertStore certs = null;

		try 
		{
			certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters( certChain ), "BC");
		} 
		catch (NoSuchProviderException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} 
		catch (NoSuchAlgorithmException e) 
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} 
		catch (InvalidAlgorithmParameterException e) 
		{ 
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		try 
		{
			cmsSigned.addCertificatesAndCRLs(certs);
		} 
		catch (CMSException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(),
					e);
		} 
		catch (CertStoreException e) 
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		BufferedOutputStream bufSigOut = null;

		try {
			OutputStream sigOut = cmsSigned.open(byteOut,false);
			bufSigOut = new BufferedOutputStream(sigOut, bufferSize);

			FileInputStream fis = new FileInputStream(intputfile);
			BufferedInputStream bufIn = new BufferedInputStream(fis, bufferSize);
			int fileLen = fis.available();
			int readLen = 0;
			byte[] buf = new byte[bufferSize];
			while (readLen < fileLen)
			{
				int tempLen = bufIn.read(buf);
				if (tempLen != -1)
				{
					bufSigOut.write(buf, 0, tempLen);
					readLen += tempLen;
				} 
				else
				{
					if (fileLen != readLen)
					{
						throw new Exception("读取原文数据错误");
					}
					break;
				}
			}
			bufIn.close();
			bufSigOut.close();
			byteOut.close();
		}
		catch (Exception e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		return Base64.encode(byteOut.toByteArray());
	}
	
	/**
	 * 对PKCS#7分离签名再次签名
	 * <p>根据输入的待签名文件和PKCS#7签名文件，生成再次签名后的PKCS#7签名结果文件。
	 * 		<ul>
	 * 			<li>intputfile：原文件名；</li>
	 * 			<li>inputSignedfile：原签名P7文件名；</li>
	 * 			<li>outputfile：生成的P7签名文件名；</li>
	 * 	   	</ul>
	 * </p>
	 * 
	 * @param intputfile-待签名文件
	 * @param inputSignedfile-P7签名文件
	 * @param outputfile-输出签名结果文件
	 * @param bufferSize-缓冲区大小
	 * @param signType-签名算法，支持MD5withRSAEncryption、SHA1withRSAEncryption、SHA256withRSAEncryption、SHA512withRSAEncryption
	 * @param inKey-签名私钥
	 * @param signCert-签名证书
	 * @param session-密码服务Session
	 * @throws PKIException
	 */
	public void p7ReSignFileDetached(String intputfile, String inputSignedfile, String outputfile, int bufferSize, String signType,
			JKey inKey, X509Cert signCert, Session session) throws PKIException
	{
		if (!(signType.equals(MD5_RSA) || signType.equals(SHA1_RSA) || signType.equals(SHA256_RSA) || signType.equals(SHA512_RSA)) )
		{
			throw new PKIException("850911", "不支持的签名算法");
		}

		try 
		{
			FileInputStream fis = new FileInputStream(inputSignedfile);
			BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);
			// The existing signature is parsed up front with CMSSignedData so that its
			// certificates and signer infos can be copied into the new output.
			CMSSignedData s = new CMSSignedData(bis);

			CertStore certs = s.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signers = s.getSignerInfos();

			// A null selector matches every certificate, so all certificates from the old
			// signature are carried over.
			Collection c = certs.getCertificates(null);

			String digestOid = PKCSObjectIdentifiers.sha1.getId();
			if (signType.equals(MD5_RSA)) 
			{
				digestOid = PKCSObjectIdentifiers.md5.getId();
			}
			else if(signType.equals(SHA1_RSA)) 
			{
				digestOid = PKCSObjectIdentifiers.sha1.getId();
			}
			else if (signType.equals(SHA256_RSA))
			{
				digestOid = PKCSObjectIdentifiers.sha256.getId();
			}
			else
			{
				digestOid = PKCSObjectIdentifiers.sha512.getId();
			}

			FileOutputStream fileOut = new FileOutputStream(outputfile);
			CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);
			// The new signer is registered first and the existing SignerInformationStore after it,
			// so the output holds the old signer infos alongside the new one.
			gen.addSigner(inKey, signCert, digestOid);
			gen.addSigners(signers);

			// 增加证书数据
			List certList = new ArrayList();
			// The new signing certificate goes ahead of the certificates copied from the old
			// signature in the combined store.
			certList.add(Parser.convertX509Cert(signCert));
			certList.addAll(c);
			CertStore certChain = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
			gen.addCertificatesAndCRLs(certChain);

			// The content is streamed again because the detached signature does not carry it, and
			// the new signer's digest is computed from these bytes.
			OutputStream signedOut = gen.open(fileOut);
			BufferedOutputStream bufSigOut = new BufferedOutputStream(signedOut,bufferSize);

			FileInputStream fis1 = new FileInputStream(intputfile);
			BufferedInputStream bufIn = new BufferedInputStream(fis1, bufferSize);

			int fileLen = fis1.available();
			int readLen = 0;
			byte[] buf = new byte[bufferSize];
			while (readLen < fileLen) 
			{
				int tempLen = bufIn.read(buf);
				if (tempLen != -1)
				{
					bufSigOut.write(buf, 0, tempLen);
					readLen += tempLen;
				} 
				else
				{
					if (fileLen != readLen)
					{
						throw new Exception("读取数据错误");
					}
					break;
				}
			}
			bufIn.close();
			bufSigOut.close();
			// The signing stream was closed above, before fileOut, so the completed signed-data
			// reaches the output file.
			bis.close();
			fileOut.close();
		}
		catch (Exception e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
	}
	
	/**
	 * 对PKCS#7分离签名再次签名，并输出Base64编码P7签名结果
	 * <p>根据输入的待签名文件和PKCS#7签名结果，返回Base64编码后再次签名的PKCS#7签名结果。</p>
	 * 
	 * @param intputfile-待签名文件路径
	 * @param detachSign-Base64编码P7分离签名结果
	 * @param bufferSize-缓冲区大小
	 * @param signType-签名算法，支持MD5withRSAEncryption、SHA1withRSAEncryption、SHA256withRSAEncryption、SHA512withRSAEncryption
	 * @param inKey-签名私钥
	 * @param signCert-签名证书
	 * @param session-密码服务Session
	 * @return byte[]
	 * @throws PKIException
	 */
	public byte[] p7ReSignFileDetachedOutMsg(String intputfile, byte[] detachSign, int bufferSize, String signType,
			JKey inKey, X509Cert signCert, Session session) throws PKIException
	{
		if (!(signType.equals(MD5_RSA) || signType.equals(SHA1_RSA) || signType.equals(SHA256_RSA) || signType.equals(SHA512_RSA)))
		{
			throw new PKIException("850911", "不支持的签名算法");
		}

		try
		{
			// detachSign is decoded from Base64 in full before parsing; here bufferSize only sizes
			// the BufferedInputStream wrapper.
			ByteArrayInputStream byteIn = new ByteArrayInputStream(Base64.decode(detachSign));
			BufferedInputStream bis = new BufferedInputStream(byteIn, bufferSize);
			CMSSignedData s = new CMSSignedData(bis);

			CertStore certs = s.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signers = s.getSignerInfos();

			Collection c = certs.getCertificates(null);

			String digestOid = PKCSObjectIdentifiers.sha1.getId();
			if (signType.equals(MD5_RSA)) 
			{
				digestOid = PKCSObjectIdentifiers.md5.getId();
			}
			else if(signType.equals(SHA1_RSA)) 
			{
				digestOid = PKCSObjectIdentifiers.sha1.getId();
			}
			else if (signType.equals(SHA256_RSA))
			{
				digestOid = PKCSObjectIdentifiers.sha256.getId();
			}
			else
			{
				digestOid = PKCSObjectIdentifiers.sha512.getId();
			}

			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);
			gen.addSigner(inKey, signCert, digestOid);
			gen.addSigners(signers);

			// 增加证书数据
			List certList = new ArrayList();
			certList.add(Parser.convertX509Cert(signCert));
			certList.addAll(c);
			CertStore certChain = CertStore.getInstance("Collection",new CollectionCertStoreParameters(certList), "BC");
			gen.addCertificatesAndCRLs(certChain);

			OutputStream signedOut = gen.open(byteOut);
			BufferedOutputStream bufSigOut = new BufferedOutputStream(signedOut, bufferSize);

			FileInputStream fis = new FileInputStream(intputfile);
			BufferedInputStream bufIn = new BufferedInputStream(fis, bufferSize);

			int fileLen = fis.available();
			int readLen = 0;
			byte[] buf = new byte[bufferSize];
			while (readLen < fileLen) 
			{
				int tempLen = bufIn.read(buf);
				if (tempLen != -1)
				{
					bufSigOut.write(buf, 0, tempLen);
					readLen += tempLen;
				}
				else
				{
					if (fileLen != readLen)
					{
						throw new Exception("读取数据错误");
					}
					break;
				}
			}
			bufIn.close();
			bufSigOut.close();
			bis.close();
			byteOut.close();

			// The return sits inside the try, so any failure, including Base64 or parse errors,
			// surfaces as 850912.
			return Base64.encode(byteOut.toByteArray());
		}
		catch (Exception e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
	}
	
	/**
	 * 对文件做PKCS#7签名，并在签名属性中附加MAC地址，签名结果保存到输出签名文件中。
	 * 
	 * @param encapsulated-是否带原文，true-附加原文签名，false-分离签名
	 * @param inputfile-待签名原文
	 * @param outputFile-输出签名结果文件
	 * @param bufferSize-缓冲区大小
	 * @param signType-签名算法，支持MD5withRSAEncryption、SHA1withRSAEncryption、SHA256withRSAEncryption、SHA512withRSAEncryption
	 * @param inKey-签名私钥
	 * @param signCert-签名证书
	 * @param session-密码服务Session
	 * @throws PKIException
	 */
	public void p7SignFileWithMAC(boolean encapsulated, String intputfile, String outputfile, int bufferSize, String signType,
									JKey inKey, X509Cert signCert, Session session) throws PKIException 
	{
		// Combines p7SignFile's file output with the MAC signed attribute built as in
		// p7SignFileDetachedOutMsgWithMAC.
		if (!(signType.equals(MD5_RSA) || signType.equals(SHA1_RSA) || signType.equals(SHA256_RSA) || signType.equals(SHA512_RSA)) )
		{
			throw new PKIException("850911", "不支持的签名算法");
		}
		
		CMSSignedDataStreamGenerator cmsSigned = new CMSSignedDataStreamGenerator(session);
		String digestOid = PKCSObjectIdentifiers.sha1.getId();
		if( signType.equals(MD5_RSA) )
		{
			digestOid = PKCSObjectIdentifiers.md5.getId();
		}
		else if( signType.equals(SHA1_RSA) )
		{
			digestOid = PKCSObjectIdentifiers.sha1.getId();
		} 
		else if( signType.equals(SHA256_RSA) )
		{
			digestOid = PKCSObjectIdentifiers.sha256.getId();
		}
		else
		{
			digestOid = PKCSObjectIdentifiers.sha512.getId();
		}
		
		try
		{
			DERObjectIdentifier OID_MAC = PKCSObjectIdentifiers.id_ct_MACAddress;
			
			String macStr = CFCA_MAC_ID +MACAddressUtil.getMacAddress();
			
			DEROctetString MACORIGString = new DEROctetString(macStr.getBytes());
			DERSet MACSet = new DERSet(MACORIGString);
			
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(OID_MAC);
			v.add(MACSet);
			DERSequence sequence=new DERSequence(v);
			
			ASN1EncodableVector vec = new ASN1EncodableVector();
			vec.add(sequence);
			
			AttributeTable signedAtt = new AttributeTable(vec);
			
			cmsSigned.addSigner(inKey, signCert, digestOid ,new DefaultSignedAttributeTableGenerator(signedAtt),null);
		} 
		catch (InvalidKeyException e)
		{
			throw new PKIException( "850912", "产生文件签名失败 " + e.getMessage(), e);
		} 
		catch (NoSuchProviderException e)
		{
			throw new PKIException( "850912", "产生文件签名失败 " + e.getMessage(), e);
		} 
		catch (NoSuchAlgorithmException e)
		{
			throw new PKIException( "850912", "产生文件签名失败 " + e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new PKIException("850614", "产生签名数据包失败",
					e);
		}

		List certChain = new ArrayList();
		certChain.add(Parser.convertX509Cert(signCert));
		
		CertStore certs = null;
		try 
		{
			certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters( certChain ), "BC");
		}
		catch (NoSuchProviderException e) 
		{ 
			throw new PKIException( "850912", "产生文件签名失败 " + e.getMessage(), e);
		} 
		catch (NoSuchAlgorithmException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} 
		catch (InvalidAlgorithmParameterException e) 
		{ 
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		try
		{
			cmsSigned.addCertificatesAndCRLs(certs);
		} 
		catch (CMSException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} 
		catch (CertStoreException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		File file = new File(outputfile);
		BufferedOutputStream bufSigOut = null;
		FileOutputStream fileOut = null;
		try
		{
			fileOut = new FileOutputStream(file);
		}
		catch (FileNotFoundException e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		try 
		{
			// As in p7SignFile, encapsulated chooses attached or detached output. The MAC
			// attribute attached to the signer is signed in both cases.
			OutputStream sigOut = cmsSigned.open(fileOut, encapsulated);

			bufSigOut = new BufferedOutputStream(sigOut, bufferSize);

			FileInputStream fis = new FileInputStream(intputfile);
			BufferedInputStream bufIn = new BufferedInputStream(fis, bufferSize);
			int fileLen = fis.available();
			int readLen = 0;
			byte[] buf = new byte[bufferSize];
			while (readLen < fileLen)
			{
				int tempLen = bufIn.read(buf);
				if (tempLen != -1) 
				{
					bufSigOut.write(buf, 0, tempLen);
					readLen += tempLen;
				} 
				else 
				{
					if (fileLen != readLen)
					{
						throw new Exception("读取原文数据错误");
					}
					break;
				}
			}
			bufIn.close();
			bufSigOut.close();
			fileOut.close();
		}
		catch (Exception e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
	}

	/**
	 * 对PKCS#7分离签名验签
	 * <p>根据输入的待验签文件和P7签名文件，获取验签结果。</p>
	 * 
	 * @param intputfile-待签名文件路径
	 * @param signedFile-P7签名文件路径
	 * @param bufferSize-缓冲区大小
	 * @param session-密码服务Session
	 * @return true/false
	 * @throws PKIException
	 */
	public boolean p7VerifySignFileDetached(String intputfile, String signedFile, int bufferSize, Session session) throws PKIException
	{
		FileInputStream fis = null;
		try 
		{
			// Both files are opened before parsing, so a missing one fails at once with 850914.
			fis = new FileInputStream(signedFile);
		}
		catch (FileNotFoundException e) 
		{
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
		BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);

		FileInputStream fis1 = null;
		try 
		{
			fis1 = new FileInputStream(intputfile);
		}
		catch (FileNotFoundException e) 
		{
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
		// The content file is wrapped as a typed stream labelled with the PKCS#7 data OID, because
		// the detached signature file does not carry the content.
		CMSTypedStream contentType = new CMSTypedStream(PKCSObjectIdentifiers.data.getId(), fis1, bufferSize);
		CMSSignedDataParser sp = null;

		boolean result = false;

		try 
		{
			sp = new CMSSignedDataParser(contentType, bis);

			// Draining reads the whole content through the parser, so digests are available before
			// the signer infos are checked below.
			sp.getSignedContent().drain();

			CertStore certs = sp.getCertificatesAndCRLs("Collection", "BC");

			SignerInformationStore signers = sp.getSignerInfos();

			// Signers are checked in order and the loop stops at the first failure, so result is
			// true only if every signer verified. With no signers at all, result stays false.
			Collection c = signers.getSigners();
			Iterator it = c.iterator();

			while (it.hasNext()) 
			{
				SignerInformation signer = (SignerInformation) it.next();
				// The certificate is looked up by the signer's identifier and only the first match
				// is used. If none matches, next throws NoSuchElementException, which becomes
				// 850914.
				Collection certCollection = certs.getCertificates(signer.getSID());
				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();
				new X509Cert(cert.getEncoded());
				
				// Each signer is verified with the BC provider against its certificate. Every
				// signer that passes overwrites signedMAC, so the last passing signer's value
				// remains.
				result = signer.verify(cert, "BC");
				if (result == false)
					break;
				signedMAC = signer.getSignedMAC();
			}

			// After verification, every certificate in the store, not only signer certificates, is
			// copied into signerCertsList for getSigerCert.
			Collection certCollection_2 = certs.getCertificates(null);
			Iterator certIt_2 = certCollection_2.iterator();
			signerCertsList = new ArrayList();
			while (certIt_2.hasNext())
			{
				Object obj = certIt_2.next();
				signerCertsList.add(obj);
			}
			sp.close();
			// The flags change only when everything above succeeded. Clearing verifyMsgOpt makes
			// getSigerCert read signerCertsList.
			verifyFileOpt = true;
			verifyMsgOpt = false;
		} 
		catch (Exception e)
		{
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(),
					e);
		}

		return result;
	}
	
	/**
	 * 对PKCS#7分离签名验签
	 * <p>根据输入的待签名文件和Base64编码P7签名值，获取验签结果。</p>
	 * 
	 * @param intputfile-待签名文件路径
	 * @param inData-Base64编码P7签名值
	 * @param bufferSize-缓冲区大小
	 * @param session-密码服务Session
	 * @return true/false
	 * @throws PKIException
	 */
	public boolean p7VerifySignFileDetachedOutMsg(String intputfile, byte[] inData, int bufferSize, Session session) throws PKIException
	{
		// Follows the same steps as p7VerifySignFileDetached, but the signature arrives as Base64
		// bytes and is decoded in full before parsing.
		ByteArrayInputStream byteIn = new ByteArrayInputStream(Base64.decode(inData));
		BufferedInputStream bis = new BufferedInputStream(byteIn, bufferSize);
		FileInputStream fis1 = null;
		try 
		{
			fis1 = new FileInputStream(intputfile);
		}
		catch (FileNotFoundException e) 
		{
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
		CMSTypedStream contentType = new CMSTypedStream(PKCSObjectIdentifiers.data.getId(), fis1, bufferSize);
		CMSSignedDataParser sp = null;

		boolean result = false;

		try 
		{
			sp = new CMSSignedDataParser(contentType, bis);

			sp.getSignedContent().drain();

			CertStore certs = sp.getCertificatesAndCRLs("Collection", "BC");

			SignerInformationStore signers = sp.getSignerInfos();

			Collection c = signers.getSigners();
			Iterator it = c.iterator();

			while (it.hasNext()) 
			{
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = certs.getCertificates(signer.getSID());
				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();
				
				result = signer.verify(cert, "BC");
				if (result == false)
					break;
				signedMAC = signer.getSignedMAC();
			}

			Collection certCollection_2 = certs.getCertificates(null);
			Iterator certIt_2 = certCollection_2.iterator();
			signerCertsList = new ArrayList();
			while (certIt_2.hasNext())
			{
				Object obj = certIt_2.next();
				signerCertsList.add(obj);
			}
			sp.close();
			verifyFileOpt = true;
			verifyMsgOpt = false;
		} 
		catch (Exception e)
		{
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}

		return result;
	}
	
	/**
	 * 对文件做PKCS#7附加签名验签
	 * <p>当P7签名保存在文件中时，输入原文及P7签名文件，获取验签结果。</p>
	 * 
	 * @param inputfile-原文件路径
	 * @param signedFile-P7签名文件路径
	 * @param bufferSize-缓冲区大小
	 * @param session-密码服务Session
	 * @return true/false
	 * @throws PKIException
	 */
	public boolean p7VerifySignFile(String intputfile, String signedFile, int bufferSize, Session session) throws PKIException
	{
		FileInputStream fis = null;
		try 
		{
			fis = new FileInputStream(signedFile);
		}
		catch (FileNotFoundException e) 
		{
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
		BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);

		CMSSignedDataParser sp = null;

		boolean result = false;

		try 
		{
			// Only the signature file is given to the parser, so the content must be encapsulated
			// in it. drain receives the intputfile path, not a content stream.
			sp = new CMSSignedDataParser(bis);

			sp.getSignedContent().drain(intputfile);

			CertStore certs = sp.getCertificatesAndCRLs("Collection", "BC");

			SignerInformationStore signers = sp.getSignerInfos();

			Collection c = signers.getSigners();
			Iterator it = c.iterator();

			while (it.hasNext())
			{
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = certs.getCertificates(signer.getSID());
				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();
				
				result = signer.verify(cert, "BC");
				if (result == false)
					break;
				signedMAC = signer.getSignedMAC();
			}

			Collection certCollection_2 = certs.getCertificates(null);
			Iterator certIt_2 = certCollection_2.iterator();
			signerCertsList = new ArrayList();
			while (certIt_2.hasNext())
			{
				Object obj = certIt_2.next();
				signerCertsList.add(obj);
			}
			sp.close();
			verifyFileOpt = true;
			verifyMsgOpt = false;
		} 
		catch (Exception e)
		{
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(),
					e);
		}

		return result;
	}
	
	/**
	 * 对文件做PKCS#7附加签名再次签名
	 * <p>在执行P7再次签名后，将再次签名结果保存在输出文件中。</p>
	 * 
	 * @param inputSignfile-已签名文件
	 * @param outputFile-再次签名文件
	 * @param bufferSize-缓冲区大小
	 * @param signType-签名算法，支持MD5withRSAEncryption、SHA1withRSAEncryption
	 * @param inKey-签名私钥
	 * @param signCert-签名证书
	 * @param session-密码服务Session
	 * @throws PKIException
	 */
	public void p7ReSignFile(String inputSignfile, String outputfile,
			int bufferSize, String signType,
			JKey inKey, X509Cert signCert,
			Session session) throws PKIException 
	{
		// Only MD5_RSA and SHA1_RSA are accepted here, so the else below always means SHA1.
		if ( !(signType.equals(MD5_RSA) || signType.equals(SHA1_RSA)) )
		{
			throw new PKIException("850911", "不支持的签名算法");
		}
		try 
		{
			FileInputStream fis = new FileInputStream(inputSignfile);
			BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);
			CMSSignedDataParser s = new CMSSignedDataParser(bis);
			ByteArrayOutputStream fos = new ByteArrayOutputStream();
			// The encapsulated content is drained into an in-memory buffer because the new
			// signed-data must embed it again, so the whole content is held in memory.
			s.getSignedContent().drain(fos);

			CertStore certs = s.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signers = s.getSignerInfos();
			Collection c = certs.getCertificates(null);

			String digestOid = PKCSObjectIdentifiers.sha1.getId();
			if (signType.equals(MD5_RSA))
			{
				digestOid = PKCSObjectIdentifiers.md5.getId();
			}
			else 
			{
				digestOid = PKCSObjectIdentifiers.sha1.getId();
			}
			
			FileOutputStream fileOut = new FileOutputStream(outputfile);
			CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);
			gen.addSigner(inKey, signCert, digestOid);
			gen.addSigners(signers);

			// 增加证书数据
			List certList = new ArrayList();
			certList.add(Parser.convertX509Cert(signCert));
			certList.addAll(c);
			CertStore certChain = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
			gen.addCertificatesAndCRLs(certChain);

			// true makes the new signed-data encapsulate the content, matching the attached input.
			OutputStream signedOut = gen.open(fileOut, true);
			BufferedOutputStream bufSigOut = new BufferedOutputStream(signedOut,bufferSize);
			// writeTo replays the buffered content through the signing stream in one call, so no
			// read loop is needed; bufferSize only sizes the stream buffers.
			fos.writeTo(bufSigOut);
			bufSigOut.close();
			fos.close();
			s.close();
			fileOut.close();
		}
		catch (Exception e)
		{
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(),
					e);
		}
	}
	
	/**
	 * 时间戳验证
	 * <p>验证时间戳的合法性。</p>
	 * 
	 * @param timeStamp-时间戳
	 * @param session-密码服务Session
	 * @return true/false
	 * @throws PKIException
	 */
	public boolean verifyTimeStamp(byte[] timeStamp, Session session) throws PKIException
	{
		// The input goes through Parser.convertBase64 and the result is then Base64-decoded, so
		// the parser receives the binary signed-data of the time stamp.
		byte [] timeStampData = Parser.convertBase64(timeStamp);
		
		CMSSignedDataParser sp = null;

		boolean result = false;

		try 
		{
			sp = new CMSSignedDataParser(new ByteArrayInputStream(Base64.decode(timeStampData)));

			// Content is drained before the signer infos are read, as in the file verifiers.
			sp.getSignedContent().drain();

			CertStore certs = sp.getCertificatesAndCRLs("Collection", "BC");

			SignerInformationStore signers = sp.getSignerInfos();

			Collection c = signers.getSigners();
			Iterator it = c.iterator();

			while (it.hasNext()) 
			{
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = certs.getCertificates(signer.getSID());
				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();
				
				result = signer.verify(cert, "BC");
				if (result == false)
					break;
			}

			// Certificates are stored and verifyFileOpt is set as in file verification, so
			// getSigerCert afterwards returns the time stamp's certificates. signedMAC is not read
			// here.
			Collection certCollection_2 = certs.getCertificates(null);
			Iterator certIt_2 = certCollection_2.iterator();
			signerCertsList = new ArrayList();
			while (certIt_2.hasNext())
			{
				Object obj = certIt_2.next();
				signerCertsList.add(obj);
			}
			sp.close();
			verifyFileOpt = true;
			verifyMsgOpt = false;
		} 
		catch (Exception e)
		{
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
		
		return result;
	}

	/**
	 * 获取时间戳中的时间。
	 * <p>获取时间戳中的时间。</p>
	 * 
	 * @param timeStamp-时间戳
	 * @return String
	 * @throws PKIException
	 */
	public String getTimeFromTimeStamp(byte[] timeStamp) throws PKIException
	{
		CMSSignedDataParser sp = null;
		
		try 
		{
			byte[] timeStampData = Parser.convertBase64( timeStamp );

			sp = new CMSSignedDataParser(new ByteArrayInputStream(Base64.decode(timeStampData)));

			sp.getSignedContent().drain();
			SignerInformationStore signers = sp.getSignerInfos();

			Collection c = signers.getSigners();
			Iterator it = c.iterator();

			Time signTime = null;
			String timeStr = null;
			while (it.hasNext()) 
			{
				SignerInformation signer = (SignerInformation) it.next();
				// Reads the first value of each signer's signingTime signed attribute. A signer
				// without that attribute causes a NullPointerException, reported as 850914.
				signTime = Time.getInstance(signer.getSignedAttributes().get(CMSAttributes.signingTime)
						.getAttrValues().getObjectAt(0).getDERObject());
				
		        // Formatted as yyyy-MM-dd HH:mm:ss in the JVM's default time zone. With several
		        // signers the last signer's time is returned; with none, the result is null.
		        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    timeStr= simpleDateFormat.format(signTime.getDate());
			}

			sp.close();
			
			return timeStr;
		} 
		catch (Exception e)
		{
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
	}
	
	/**
	 * SM3 WithSM2原文直接签名。
	 * <p>根据输入的待签名原文，返回Base64编码后签名结果。</p>
	 * 
	 * @param inData-待签名原文
	 * @param signType-签名算法，支持SM3withSM2
	 * @param inKey-签名私钥
	 * @param session-密码服务Session
	 * @return byte[]
	 * @throws PKIException
	 */
	public byte[] sm3sm2Sign(byte[] inData, String signType, JKey inKey, Session session) throws PKIException
	{
		// Only SM3withSM2 is accepted. The whole message goes to Session.sign under that
		// Mechanism, and the raw result is Base64-encoded.
		if ( !signType.equals(SM3_SM2) )
		{
			throw new PKIException("850911", "不支持的签名算法");
		}
		
		byte[] out = session.sign(new Mechanism(signType), inKey, inData);
		
		return Base64.encode( out );
	}

	/**
	 * 消息验签。
	 * <p>根据输入的待验签原文及签名值，对其进行验签。</p>
	 * 
	 * @param inData-待验签原文
	 * @param inSign-待验签Base64编码后签名值
	 * @param signType-签名算法，支持SM3withSM2
	 * @param cert-签名者证书
	 * @param session-密码服务Session
	 * @return true/false 
	 * @throws PKIException
	 */
	public boolean sm3sm2VerifySign(byte[] inData, byte[] inSign, String signType, X509Cert cert, Session session)
	throws PKIException
	{
		if (!( signType.equals(SM3_SM2)) )
		{
			throw new PKIException("850911", "不支持的签名算法");
		}
		
		boolean verifyResult = session.verifySign(new Mechanism(signType), cert.getPublicKey(), inData, Base64.decode(inSign));
		// Like p1VerifySignMessage, it sets verifyMsgOpt whatever the result and leaves the
		// certificate fields unchanged.
		verifyMsgOpt = true;
		
		return verifyResult;
	}
	
	public static void main(String[] args) 
	{
		try 
		{
			// Initializes the JCrypto instance with "JSOFT_LIB" and opens a session on it, then
			// only constructs a SignatureUtil, so no signing or verification runs. A PKIException
			// prints its code and description.
			JCrypto crypto = JCrypto.getInstance();
			crypto.initialize("JSOFT_LIB", null);
			crypto.openSession("JSOFT_LIB");
			new SignatureUtil();
		}
		catch (PKIException e)
		{
			System.out.println("错误码:" + e.getErrCode());
			System.out.println("错误信息:" + e.getErrDesc());
			e.getHistory();
		} 
		catch (Exception e) 
		{
			System.out.println("错误:" + e.toString());
		}
	}

	/**
	 * Returns the value from the last verification that assigned it, or null if none has. It does
	 * not check the verify flags.
	 */
	public String getSignedMAC() 
	{
		return signedMAC;
	}
}
