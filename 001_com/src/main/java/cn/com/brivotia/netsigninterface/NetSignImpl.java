/*
 * Signs, verifies, envelopes and decrypts data as PKCS#7/CMS structures, taking local keys from a
 * ServerKeyStore and judging signer issuers against a TrustCerts configuration. Each verify method
 * gets a signer certificate, stores it in signingCert and fills certinfo from it. It then checks
 * that certificate against a trusted issuer entry, optionally with validity and CRL checks, then
 * checks the signature, and keeps the recovered plaintext in ContentData. Decryption likewise
 * records the recipient certificate in encCert and enccertinfo. The getters read these instance
 * fields, so they reflect only the latest call on the same instance, and setDateFormat must come
 * before that call to change the stored dates.
 */
package cn.com.brivotia.netsigninterface;

import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import cn.com.brivotia.jce.PKCS7EnvelopedData;
import cn.com.brivotia.jce.PKCS7SignedData;
import cn.com.brivotia.jce.exception.CertificateNotMatchException;
import cn.com.brivotia.jce.exception.DecryptDataException;
import cn.com.brivotia.jce.exception.DecryptKeyException;
import cn.com.brivotia.jce.exception.EncryptAlgException;
import cn.com.brivotia.jce.exception.EncryptDataException;
import cn.com.brivotia.jce.exception.EncryptKeyException;
import cn.com.brivotia.jce.exception.WriteEnvDataException;
import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.jce.provider.JCESM2PrivateKey;
import cn.com.brivotia.jce.provider.JCESM2PublicKey;
import cn.com.brivotia.netsign.der.util.PKCS7SignedDataParser;
import cn.com.brivotia.netsigninterface.exceptions.InvalidCertificateException;
import cn.com.brivotia.netsigninterface.exceptions.PKCS7ParseException;
import cn.com.brivotia.netsigninterface.exceptions.RAWSignException;
import cn.com.brivotia.netsigninterface.exceptions.ServerKeyStoreException;
import cn.com.brivotia.netsigninterface.exceptions.VerifyPlainSignedMsgException;
import cn.com.brivotia.netsigninterface.util.ConsoleLogger;
import cn.com.brivotia.netsigninterface.util.GZipUtil;
import cn.com.brivotia.netsigninterface.util.TrustCerts;
import cn.com.brivotia.netsigninterface.util.TrustConfig;
import cn.com.brivotia.util.Base64;

import com.brivotia.NetSignServer;
import com.brivotia.NetSignX509CRL;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;

public class NetSignImpl {
	
	/**
	 * Plaintext kept from the latest verify or decrypt. VerifySinglePlainSignedMsg assigns it
	 * before any check runs, and VerifySingleSignedMsg assigns it before the signature check, so
	 * an exception thrown afterwards leaves it set.
	 */
	private byte [] ContentData=null;
	/**
	 * Signer certificate from the latest verify call. It is assigned before the trust checks and
	 * is read by getSignCert(), getSignCertInfo and getCertExtensionValue.
	 */
	private X509Certificate signingCert=null;
	private X509Certificate encCert=null;
	/**
	 * Five strings filled by getSignCert() in this order: subject DN, issuer DN, notBefore,
	 * notAfter, serial in upper-case hex. It stays null until a verify method has run.
	 */
	private String[] certinfo=null;
	private String[] enccertinfo=null;
	/**
	 * Static, and set once in the static block. verifyILBERAttachedSignature uses it to pick the
	 * signed attribute whose encoded value must end with the SHA-1 digest of the content.
	 */
	private static DERObjectIdentifier mdOID=null;
	/**
	 * When this is null, certificate dates are rendered with Date.toString(); otherwise this
	 * formatter renders them.
	 */
	private DateFormat df=null;

   /**
     *  设置证书信息中日期的格式
     * @param - format 日期格式
     */
    public void setDateFormat(DateFormat format) {
       // Only strings built after this call use the new format; certinfo and enccertinfo arrays
       // that already exist are not reformatted.
       df=format;
    }
    
	
	

	/**
	 * Written only by afterwardsAttachedVerify. VerifySingleSignedMsg declares a local variable of
	 * the same name, so that method leaves this field untouched.
	 */
	private PKCS7SignedData p7sd=null;
	 /**
     *  对数据进行HASH并且经过BASE64编码
     * @param - plaintext   明文数据
     * @return             返回base64编码的hash值
     * @throws IOException 操作失败
     */
    public byte[] hash1Base64(byte[] plaintext) throws IOException {
			// SHA-1 gives 20 bytes, which Base64 turns into 28 characters (one '=' of padding).
			// These are then converted to bytes with the platform default charset.
			return cn.com.brivotia.util.Base64.encode(sha1hash(plaintext)).getBytes();
	}

   
    static {
        // Runs once when the class loads, before any instance exists. The later lookups that use
        // the provider name "INFOSEC" depend on a provider with that name being registered.
        Security.addProvider(new InfosecProvider());
        mdOID=new DERObjectIdentifier("1.2.840.113549.1.9.4");
    }
    
    /**
     * 提取证书DN中的公司名称(O字段后面的内容)
     * @param dn 证书主题项
     * @return O字段后面的内容
     */
    private static String getOrg(String dn)
    {
        StringTokenizer str=new StringTokenizer(dn,",");
        String value=null;
        while(str.hasMoreElements())
        {
            String tmp=(String)str.nextElement();
            int j=tmp.indexOf("o=");
            if(j!=-1)
            {
                value=tmp.substring(j+2,tmp.length());
                break;
            }
            j=tmp.indexOf("O=");
            if(j!=-1)
            {
                value=tmp.substring(j+2,tmp.length());
                break;
            }
        }
        return value;
    }
    
    private void getEncCert()
	{
	    // Requires encCert to be non-null, so it is called only after decomposeSingleEnvelopedMsg
	    // has assigned it. Each call replaces the array.
	    enccertinfo=new String[5];
	    enccertinfo[0]=encCert.getSubjectDN().getName();
	    enccertinfo[1]=encCert.getIssuerDN().getName();
	    // The Date is copied from the millisecond value and printed with its default toString when
	    // no DateFormat has been set.
	    if(df==null) {
	      enccertinfo[2]=new Date(encCert.getNotBefore().getTime()).toString();
	    }
	    else {
	      enccertinfo[2]=df.format(encCert.getNotBefore());
	    }
	    if(df==null) {
	      enccertinfo[3]=new Date(encCert.getNotAfter().getTime()).toString();    
	    }
	    else {
	      enccertinfo[3]=df.format(encCert.getNotAfter());
	    }
	    // toString(16) drops leading zeros, and the result is upper-cased; for example, serial 255
	    // becomes "FF" and serial 4096 becomes "1000".
	    enccertinfo[4]=encCert.getSerialNumber().toString(16).toUpperCase();
	}
    
    private void getSignCert()
    {
        // Same layout as enccertinfo, but built from signingCert. Every verify method calls this
        // right after assigning signingCert.
        certinfo=new String[5];
        certinfo[0]=signingCert.getSubjectDN().getName();
        certinfo[1]=signingCert.getIssuerDN().getName();
        if(df==null) {
          certinfo[2]=new Date(signingCert.getNotBefore().getTime()).toString();    
        }
        else {
          certinfo[2]=df.format(signingCert.getNotBefore());
        }
        if(df==null) {
          certinfo[3]=new Date(signingCert.getNotAfter().getTime()).toString();    
        }
        else {
          certinfo[3]=df.format(signingCert.getNotAfter());
        }
        certinfo[4]=signingCert.getSerialNumber().toString(16).toUpperCase();
    }
    
    /**
     *  取得签名证书指定的扩展项
     * @param oid       扩展项对应的OID
     * @return          扩展项的值
     */
    public String getCertExtensionValue(String oid) {
       // Passes the raw DER extension bytes, which are null when the certificate lacks the
       // extension, to CRLDPNEWDEC.getExtern. signingCert must already have been set by a verify
       // call.
       return CRLDPNEWDEC.getExtern(signingCert.getExtensionValue(oid));
    }
    
    /**
     *  取得签名证书信息
     * @param - 信息类型
     * 1.证书的主题项 <br>
     * 2.证书的颁发者 <br>
     * 3.证书的有效期起始时间 <br>
     * 4.证书的有效期终止时间 <br>
     * 5.证书的序列号
     * @return 相应证书信息
     */
    public String getSignCertInfo(int i) {
        // i is 1-based: 1 gives the subject and 5 gives the serial. Values 0 or 6 throw
        // ArrayIndexOutOfBoundsException, and calling this before any verify throws
        // NullPointerException because certinfo is still null.
        return certinfo[i-1];
    }

    /**
     *  取得加密证书信息
     * @param - i 信息类型
     * 1.证书的主题项 <br>
     * 2.证书的颁发者 <br>
     * 3.证书的有效期起始时间 <br>
     * 4.证书的有效期终止时间 <br>
     * 5.证书的序列号
     * @return 相应证书信息
     */
    public String getEncCertInfo(int i){
        // Indexing is the same as getSignCertInfo. The array is filled only by
        // decomposeSingleEnvelopedMsg.
        return enccertinfo[i-1];
    }
    
    /**
     *  取得已保存的签名或加密明文(注意：当签名或者解密验证成功的时候可以调用本函数取出保存好的明文)
     * @return 返回明文内容
     */
    public byte[] getContentData() {
        // Returns the field itself, so the caller sees the same array the instance holds.
        return ContentData;
    }
    
    /**
     *  Get the version of this package
     * @return  版本号字串
     */
    public static String getVersion()
    {
        return "NetSignAPI(JAVA) v1.8.100.1 Build201309121600";
    }
    
    /**
     *  取得签名证书对应的实体对象
     * @return 返回签名证书对应的实体对象
     */
    public X509Certificate getSignCertEntity() {
      return signingCert;
    }
    
    /**
     *  计算数据的HASH值
     * @param - plaintext 明文数据
     * @return 返回数据的HASH值
     */
    private static byte[] sha1hash(byte[] plaintext)
    {
        // Hashes the whole array in one update with the BouncyCastle SHA-1 engine. The output is
        // always 20 bytes.
        Digest digest = new SHA1Digest();
    	byte[] resbytes = new byte[digest.getDigestSize()];
    	digest.update(plaintext, 0, plaintext.length);
    	digest.doFinal(resbytes, 0);
        return resbytes;
    }
	
    
    
//单证书签名<Single certificate signature>

	/**
	 *  
	 * @param PlainText    原始数据
	 * @param pfx          产生签名消息所用的签名证书和密钥对，详情参见ServerKeyStore文档
	 * @param DetachedMode 是否是分离方式创建的签名数据
	 * @return PKCS7数字签名包
	 * @throws ServerKeyStoreException 证书钥匙错误
	 * @throws InvalidKeyException 无效的密钥
	 * @throws NoSuchProviderException 无效的提供者
	 * @throws NoSuchAlgorithmException 无效的算法
	 * @throws SignatureException 签名错误
	 * @throws CertificateEncodingException 证书编码错误
	 * @throws IOException 操作失败
	 */
	public byte[] GenerateSingleSignedMsg(byte[] PlainText,ServerKeyStore pfx,boolean DetachedMode) 
	throws ServerKeyStoreException,InvalidKeyException,NoSuchProviderException,NoSuchAlgorithmException,
	SignatureException,CertificateEncodingException,IOException
	{
		byte[] signedData=null;
		// Null or empty input raises the unchecked InvalidParameterException, which is not in the
		// throws clause.
		if(PlainText==null || PlainText.length==0)
			throw new InvalidParameterException("明文数据不能为空");
		PrivateKey priKey=pfx.getPrivateKey();
		// The digest algorithm is chosen from the private key's type and modulus size; see
		// getDigestAlg(PrivateKey).
		String digestAlg=getDigestAlg(priKey);
		// The signer certificate is picked by getSignCert(pfx), and the whole chain is passed
		// along for inclusion. DetachedMode is forwarded unchanged to PKCS7SignedDataUtil.
		signedData=PKCS7SignedDataUtil.generatePKCS7SignedData(PlainText, priKey,digestAlg, NetSignServer.sm2SignID, getSignCert(pfx) , pfx.getCertChain(),  DetachedMode);	
		return signedData;
	}



	
	public byte[] generateILBERSignedData(byte[] plainText,ServerKeyStore pfx,boolean detached)
	throws ServerKeyStoreException,InvalidKeyException,NoSuchProviderException,NoSuchAlgorithmException,SignatureException,CMSException
	{
		// Builds a BouncyCastle CMS signature over plainText, with no null or empty check on the
		// input.
		CMSTypedData msg = new CMSProcessableByteArray(plainText);
		X509Certificate[] signCerts= pfx.getCertChain();
		ArrayList list=new ArrayList();
		// Copies the whole chain into the list, so every certificate in it is embedded in the
		// output through JcaCertStore.
		for(int i=0;i<signCerts.length;i++)
		{
			list.add(signCerts[i]);
		}
		try
		{
			JcaCertStore certs = new JcaCertStore(list);
			CMSSignedDataGenerator gen=new CMSSignedDataGenerator();
			// Always uses SHA1withRSA from the provider named "INFOSEC", whatever the key type, so
			// the key store must hold a key that this signer accepts.
			ContentSigner sha1Signer = new JcaContentSignerBuilder("SHA1withRSA").setProvider("INFOSEC").build(pfx.getPrivateKey());
			// The first chain element is taken as the signer certificate whose issuer and serial
			// identify the signer.
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("INFOSEC").build()).build(sha1Signer, signCerts[0]));
			gen.addCertificates(certs);
			// The second argument tells the generator whether to encapsulate the content. Passing
			// detached=false embeds plainText; passing true leaves it out.
			CMSSignedData sigData=gen.generate(msg,!detached);
			byte[] bs=sigData.getEncoded();
			return bs;
		}catch(CertificateEncodingException ce)
		{
			// Both certificate-encoding and operator-creation failures are surfaced as
			// CMSException, while an encoding IOException becomes SignatureException.
			throw new CMSException("CMS encode certificate failed:"+ce.toString());
		}catch(OperatorCreationException e)
		{
			throw new CMSException("CMS failed:"+e.toString());
		}catch(IOException ioe)
		{
			throw new SignatureException("Signature failed:"+ioe.toString());
		}
	}

	





    	

    
    







    /**
     *  提取签名证书
     * @param pfx  服务器密钥管理
     * @return 签名证书对象
     * @throws ServerKeyStoreException 证书钥匙错误
     */
    private X509Certificate getSignCert(ServerKeyStore pfx) throws ServerKeyStoreException
    {
    	// Both values come from the key store. When the chain holds several certificates, the DN
    	// string is what selects the signer.
    	String dn=pfx.getCertDN();
    	X509Certificate[] certs=pfx.getCertChain();
    	// A chain of length one is returned as-is, without comparing its subject to the key store
    	// DN.
    	if(certs.length==1)
    		return certs[0];
    	else 
    	{
    		for(int i=0,length=certs.length;i<length;i++)
    		{
    			// Requires an exact string match between the subject DN's getName() and
    			// pfx.getCertDN(), including spacing and attribute order.
    			if(certs[i].getSubjectDN().getName().equals(dn))
    				return certs[i];
    		}
    	}
    	// Returned when no chain entry matches. GenerateSingleSignedMsg passes this null straight
    	// on as the signer certificate.
    	return null;
    }
    
    private String getDigestAlg(PrivateKey prik)
    {
    	if(prik instanceof RSAPrivateKey)
    	{
    		  RSAPrivateKey rsaKey=(RSAPrivateKey)prik;
    		  // BigInteger.toByteArray adds a sign byte when the top bit is set. A 1024-bit
    		  // modulus therefore gives 129 bytes and selects the RSA1024 default, while a
    		  // 2048-bit modulus gives 257 bytes and selects RSA2048.
    		  if(rsaKey.getModulus().toByteArray().length<=129)
    			  return NetSignServer.defaultDigestAlg_RSA1024;
    		  else
    			  return NetSignServer.defaultDigestAlg_RSA2048;
    		  
    	}else if(prik instanceof JCESM2PrivateKey)
    	{
    		// The SM2 branch is chosen by the concrete class JCESM2PrivateKey, not by the
    		// algorithm name.
    		return NetSignServer.defaultDigestAlg_SM2;		
    	}
    	else
    	{
    		// Any other key type falls back to the RSA1024 default digest.
    		return NetSignServer.defaultDigestAlg_RSA1024;	
    	}	 
    }
    
	private String getDigestAlg(PublicKey pubk)
	{
  		// Mirrors getDigestAlg(PrivateKey) for verification. A 1024-bit RSA certificate key yields
  		// the same default that signing would pick for its private key.
  		if(pubk instanceof RSAPublicKey)
    	{
    		  RSAPublicKey rsaKey=(RSAPublicKey)pubk;
    		  if(rsaKey.getModulus().toByteArray().length<=129)
    			  return NetSignServer.defaultDigestAlg_RSA1024;
    		  else
    			  return NetSignServer.defaultDigestAlg_RSA2048;
    		  
    	}else if(pubk instanceof JCESM2PublicKey)
    	{
    		return NetSignServer.defaultDigestAlg_SM2;		
    	}
    	else
    	{
    		return NetSignServer.defaultDigestAlg_RSA1024;	
    	}	 
	}
	
	/**
	 *  验证签名
	 * @param pk 公钥
	 * @param srcdata 明文
	 * @param signeddata 签名值
	 * @return 验证是否通过
	 * @throws VerifyPlainSignedMsgException 验证签名错误
	 */
	private static boolean verify(PublicKey pk,byte[] srcdata,byte[] signeddata,String digestAlg,byte[] sm2signid) throws VerifyPlainSignedMsgException
	{
		try
		{
			// A false result is passed back as-is. Only exceptions are converted, with their
			// message kept in the new exception.
			return SignatureUtil.verify(srcdata, signeddata, pk, digestAlg, sm2signid);
		}
		catch(Exception ce)
		{
			throw new VerifyPlainSignedMsgException("Verify  Error:"+ce.getMessage());
		}	
	}


    /**
     *  对数据进行签名不对输入数据进行HASH
     * @param - pfx      带有签名证书和密钥的密钥库对象
     * @param - srcData  需要进行签名的预哈希数据。<br>
     * @param - sm2SignID  如果采用国密SM3WITHSM2签名sm2SignID必须提供；否则sm2SignID必须是null
     * @return 返回签名结果数据（DER编码格式）
     */
    public byte[] rawSign(ServerKeyStore pfx,byte[] srcData,byte[] sm2SignID) throws RAWSignException
    {
    	try
    	{
        	PrivateKey prik=pfx.getPrivateKey();
        	// Only the key decides the digest algorithm here; srcData goes to SignatureUtil.sign
        	// unchanged, together with the signing certificate from the key store.
        	String digestAlg=getDigestAlg(prik);	
    		return SignatureUtil.sign(srcData, prik, digestAlg, sm2SignID,pfx.getSignCert());
    	}catch(Exception ex1)
    	{
    		// The stack trace is printed to standard output before any failure is rethrown as
    		// RAWSignException.
    		ex1.printStackTrace(System.out);
    		throw new RAWSignException("Sign Error:"+ex1.getMessage());
    	}
    }
    
    /**
     *  验证RAW签名类型
     * @param plainSignedMsg 签名数据
     * @param PlainText 原始数据
     * @param Tcs 信任证书对象
     * @param crls crl列表
     * @param signedcert 签名证书
     * @param checkValidity 是否对证书有效期进行校验
     * @throws CRLException CRL检查错误
     * @throws InvalidCertificateException 无效证书异常
     * @throws VerifyPlainSignedMsgException 验证签名错误
     */
    public void VerifySinglePlainSignedMsg(byte[] plainSignedMsg,byte[] PlainText,TrustCerts Tcs,Map crls,X509Certificate signedcert, byte[] sm2SignId, byte[] sm2CertId,boolean checkCRL,boolean checkValidity)
    throws CRLException,InvalidCertificateException,VerifyPlainSignedMsgException
    {
		boolean isOK=false;
		if(plainSignedMsg==null || plainSignedMsg.length==0)
			throw new InvalidParameterException("签名数据不能为空");
		// Both fields are set before any check, so getContentData and getSignCertInfo return these
		// values even when verification then throws.
		signingCert=signedcert;
		ContentData=PlainText;
	    getSignCert();
	    // The trust check needs a configuration, so a null TrustCerts is rejected with code -10057
	    // after certinfo has already been filled.
	    if(Tcs==null)
			throw new InvalidCertificateException("-10057");	
	    // verifyCert throws on any issuer, validity or CRL failure, so the signature is checked
	    // only for certificates that pass.
	    verifyCert(signedcert,crls,Tcs,sm2CertId,checkCRL,checkValidity);
	    // The digest algorithm comes from the certificate's public key (see
	    // getDigestAlg(PublicKey)). sm2SignId is passed through for SM2 keys.
	    isOK=verify(signedcert.getPublicKey(),PlainText,plainSignedMsg,getDigestAlg(signedcert.getPublicKey()),sm2SignId);
	    // A signature that fails without throwing is reported as InvalidCertificateException with
	    // code -10060.
	    if(isOK==false)
	    	throw new InvalidCertificateException("-10060");


	}
   
   
					

   
    public byte[] VerifySingleSignedMsg(byte[] plainText,byte[] SignedMsg,TrustCerts Tcs,Map crls,byte[] sm2signid,byte[] sm2certid,boolean verifyCRL,boolean checkValidity)
												throws  CRLException,CertificateException,InvalidCertificateException,
													    InvalidKeyException,NoSuchProviderException,
													    NoSuchAlgorithmException,SignatureException,PKCS7ParseException
{
		boolean isOK=false;
		if(SignedMsg==null || SignedMsg.length==0)
			throw new InvalidParameterException("签名数据不能为空");
		// This local variable hides the field of the same name and is of the parser's own
		// PKCS7SignedData type.
		cn.com.brivotia.netsign.der.util.PKCS7SignedData p7sd=null;
		try
		{
			p7sd=PKCS7SignedDataParser.parse(SignedMsg,"INFOSEC");
		
		}catch(CertificateException ex)
		{
			// CertificateException and NoSuchProviderException pass through unchanged; every other
			// parse failure is printed and then wrapped as PKCS7ParseException.
			throw ex;
		}
		catch(NoSuchProviderException ex)
		{
			throw ex;
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
			throw new PKCS7ParseException(e.toString());
		}
		// The signer certificate is taken from the parsed structure and stored before the trust
		// checks.
		signingCert=p7sd.getSignCert();
	    getSignCert();
	    if(Tcs==null)
			throw new InvalidCertificateException("-10057");
	    verifyCert(signingCert,crls,Tcs,sm2certid,verifyCRL,checkValidity);
	    String digestAlgOid=p7sd.getDigestAlgOid();
	    // The digest name comes from the OID recorded in the signed data, not from the key type as
	    // in the raw verify path.
	    String digestAlg=OIDUtil.getDigestAlgName(digestAlgOid);
		try
		{
			ContentData=p7sd.getContent();
			// If the message carries no content, or only empty content, the caller's plainText is
			// verified instead, which makes detached signatures work. If both are absent,
			// ContentData ends up null.
			if(ContentData==null || ContentData.length==0)
				ContentData=plainText;
			isOK=SignatureUtil.verify(ContentData,p7sd.getSignature(), signingCert.getPublicKey(), digestAlg,sm2signid);
		}catch(SignatureException ex)
		{
			throw ex;
		}

	    // On success the returned array is the same one stored in ContentData.
	    if(isOK==false)
	    	throw new SignatureException("验签名未通过");
	    else
	    	return ContentData;	

}
   

					    
  


    public byte[] afterwardsAttachedVerify(byte[] SignedMsg,TrustCerts Tcs)
													throws  CRLException,CertificateException,InvalidCertificateException,
															InvalidKeyException,NoSuchProviderException,
															NoSuchAlgorithmException,SignatureException {
		boolean isOK=false;
		if(SignedMsg==null || SignedMsg.length==0)
			throw new InvalidParameterException("签名数据不能为空");
		byte[] unziped=null;
		try
		{
			// Input that GZipUtil cannot unzip, for any reason, is parsed as-is, so both
			// compressed and plain messages are accepted.
			unziped=GZipUtil.unzip(SignedMsg);
		}
		catch(Exception e)
		{
			unziped=SignedMsg;
		}
		try
		{
			// The parsed object is kept in the p7sd field. Every exception listed below is
			// rethrown unchanged.
			p7sd = new PKCS7SignedData(unziped);
		}catch(java.lang.SecurityException ex)
		{
			throw ex;
		}
		catch(CRLException ex)
		{
			throw ex;
		}
		catch(InvalidKeyException ex)
		{
			throw ex;
		}
		catch(CertificateException ex)
		{
			throw ex;
		}
		catch(NoSuchProviderException ex)
		{
			throw ex;
		}
		catch(NoSuchAlgorithmException ex)
		{
			throw ex;
		}
		signingCert=p7sd.getSigningCertificate();
	    getSignCert();
	    byte[] PlainText=p7sd.getContentData();
	    if(Tcs==null)
			throw new InvalidCertificateException("-10057");

		// Only checks that a trusted issuer entry's key verifies the certificate's signature; no
		// validity or CRL check is done on this path.
		verifyCertAfterWards(signingCert,Tcs);
		try
		{
			// The embedded content is fed back into the parsed structure, so the signature must
			// cover content that is actually embedded in the message.
			p7sd.update(PlainText, 0, PlainText.length);
			isOK=p7sd.verify();
		}catch(SignatureException ex)
		{
			throw ex;
		}

	    if(isOK==false)
	    	throw new SignatureException("验签名未通过");
	    else
	    {
	    	ContentData=p7sd.getContentData();
	    	return PlainText;
	    }
	
}

    /**
     *  签名后制作数字信封
     */
    public byte[] MSEnvelopedandSigned(byte[] plainText,ServerKeyStore signpfx,X509Certificate enccert,int encryptAlgorithm)
    		throws ServerKeyStoreException,InvalidKeyException,NoSuchProviderException,
    		NoSuchAlgorithmException,SignatureException,WriteEnvDataException,EncryptKeyException,
    		EncryptDataException,EncryptAlgException,CertificateException,InvalidCertificateException,IOException
    {
    	// Passing false embeds the plaintext in the signed message, which MSDecrypedandVerify
    	// relies on when it passes null plaintext.
    	byte[] tmp=GenerateSingleSignedMsg(plainText,signpfx,false);
    	return composeSingleEnvelopedMsg(tmp,enccert,encryptAlgorithm);
    }

    /**
     *  解密数字信封后验证签名
     */
    public byte[] MSDecrypedandVerify(byte[] msg,ServerKeyStore decpfx,TrustCerts tructcerts,Map crls)
    		throws CRLException,CertificateException,InvalidCertificateException,InvalidKeyException,
    		NoSuchProviderException,NoSuchAlgorithmException,SignatureException,
    		ServerKeyStoreException,DecryptKeyException,DecryptDataException,
    		CertificateNotMatchException,PKCS7ParseException
    {
    	byte[] tmp=decomposeSingleEnvelopedMsg(msg,decpfx);
    	// Passes null plaintext, so the decrypted message must carry its own content. It uses
    	// NetSignServer's SM2 IDs and always checks CRLs and validity.
    	return VerifySingleSignedMsg(null,tmp,tructcerts,crls,NetSignServer.sm2SignID,NetSignServer.sm2CertID,true,true);
    }

    public String Base64Encode(byte[] input) throws IOException
    {
    	return Base64.encode(input);
    }

    public byte[] Base64Deccode(String input) throws IOException
    {
    	return Base64.decode(input);
    }



   
   
   
   private boolean isCertRevoked(TrustCerts tcs,X509Certificate cert,Map crls)
   {
		NetSignX509CRL crl=null;
		String crldp=null;
		java.lang.String subject=cert.getIssuerDN().getName();  //证书颁发者主题项
		TrustConfig t1=(TrustConfig)tcs.getCerts().get(subject);  //获取颁发者配置项
		String crlDir=t1.getcrldir(); 
		if(crlDir==null || crlDir.equals(""))
			return false;
		else
		{
			String iscrlflag=t1.iscrldp();
			HashMap crltmp=(HashMap)crls.get(t1.getcrldir());
			boolean bRevoked=false;
			if(iscrlflag.equals("0"))
			{
				try
				{
					crldp=CRLDPNEWDEC.getcrldp(cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId()));
				}
				catch(Exception e)
				{ //没有CRLDP值
				}
				if(crldp==null) //没有取到CRLDP值，只好遍历crldir下的所有crl
					return verifyallcrls(cert,crltmp);
				else
				{//取到CRLDP值
					NetSignServer.lastCRLPortal=crldp+".crl";
					crl=(NetSignX509CRL)crltmp.get(crldp+".crl");
					if (crl == null) //CRLDP值对应的门户找不到对应的crl文件
					{
						return false;
					} 
					else if(crl.isRevoked(cert))
					{
						bRevoked = true;
					}
					else //找到该crl确认该crl未撤销该证书
					{
						bRevoked = false;
					}
					return bRevoked;
				}
			}
			else
				return verifyallcrls(cert,crltmp);
			
		}
   }
   
   /**
    * Decides revocation for one trust entry. The entry's CRL directory names an inner map in crls,
    * and that inner map goes from CRL file name to NetSignX509CRL.
    */
   private boolean isCertRevokedforyongyou(TrustConfig t1,X509Certificate cert,Map crls)
   {
		NetSignX509CRL crl=null;
		String crldp=null;
		String crlDir=t1.getcrldir(); 
		// An entry without a CRL directory never counts the certificate as revoked.
		if(crlDir==null || crlDir.equals(""))
			return false;
		else
		{
			String iscrlflag=t1.iscrldp();
			HashMap crltmp=(HashMap)crls.get(crlDir);
			boolean bRevoked=false;
			// Only when the flag is "0" is the certificate's CRL distribution point used to pick
			// one file; any other flag checks every CRL in the directory.
			if(iscrlflag.equals("0"))
			{
				try
				{
					// Any failure while reading the extension leaves crldp null, so the code falls
					// back to scanning all CRLs.
					crldp=CRLDPNEWDEC.getcrldp(cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId()));
				}
				catch(Exception e)
				{ //没有CRLDP值
				}
				if(crldp==null) //没有取到CRLDP值，只好遍历crldir下的所有crl
					return verifyallcrls(cert,crltmp);
				else
				{//取到CRLDP值
					// The static lastCRLPortal records the file name looked up, for example
					// "abc.crl" when crldp is "abc".
					NetSignServer.lastCRLPortal=crldp+".crl";
					crl=(NetSignX509CRL)crltmp.get(crldp+".crl");
					// If no CRL file of that name has been loaded, the certificate is treated as
					// not revoked.
					if (crl == null) //CRLDP值对应的门户找不到对应的crl文件
					{
						return false;
					} 
					else if(crl.isRevoked(cert))
					{
						bRevoked = true;
					}
					else //找到该crl确认该crl未撤销该证书
					{
						bRevoked = false;
					}
					return bRevoked;
				}
			}
			else
				return verifyallcrls(cert,crltmp);
			
		}
   }
   
   private boolean verifyallcrls(X509Certificate cert,HashMap crls)
   {
		boolean bRevoked=false;
		Collection crlEm=crls.values();
		Object[] aa=crlEm.toArray();
		NetSignX509CRL crl=null;
		// Cleared first so lastCRLPortal does not name a file when every CRL has been scanned.
		NetSignServer.lastCRLPortal=null;
		for(int i=0;i<aa.length;i++)
		{
			crl=(NetSignX509CRL)aa[i];
			// Stops at the first CRL that lists the certificate. An empty map returns false.
			if (crl.isRevoked(cert)) 
			{
				bRevoked = true;
				break;
			}
		}
		return bRevoked;
   }

  
   private BigInteger getIssuerKid(X509Certificate cert)
   {
       // The extension value is an OCTET STRING wrapping the DER AuthorityKeyIdentifier, which is
       // why the code below unwraps it twice.
       byte[] issuerkid=cert.getExtensionValue(X509Extensions.AuthorityKeyIdentifier.getId());  //直接取颁发者密钥ID的扩展项
       if(issuerkid==null||issuerkid.length==0)
    	   return BigInteger.ZERO;
       else
       {
    	   try
    	   {
    		   // The outer DER OCTET STRING is unwrapped first; its octets are then parsed as the
    		   // AuthorityKeyIdentifier structure.
    		   byte[] octs=ASN1OctetString.getInstance(new ASN1InputStream(issuerkid).readObject()).getOctets();
    		   byte[] tmp=AuthorityKeyIdentifier.getInstance(new ASN1InputStream(octs).readObject()).getKeyIdentifier();
    		   if(tmp==null||tmp.length==0)
    			   return BigInteger.ZERO;
    		   // The key ID bytes are read as a signed two's-complement number. Bytes 01 02 give
    		   // 258, and a first byte of 0x80 or higher gives a negative value.
    		   return new BigInteger(tmp);
    	   }
    	   catch(IOException e)
    	   {
    		   return BigInteger.ZERO;
    	   }
       }
   }
   
   /**
    * 验证证书的颁发者在可信证书文件中是否存在
    * @param cert 待验证证书
    * @param tcs  可信证书配置实例
    * @throws InvalidCertificateException 无效证书异常
    */
   private void verifyCertAfterWards(X509Certificate cert,TrustCerts tcs) 
   														throws InvalidCertificateException 
   {
		// Builds the issuer lookup key for the trust configuration. It does not check validity or
		// CRLs.
		java.lang.String subject=cert.getIssuerDN().toString();  //证书颁发者主题项
		
		BigInteger kidbi=getIssuerKid(cert);
		
		// With no key ID the key is the DN alone; otherwise it is the DN followed by
		// ":subjectkid=" and the decimal value, for example "CN=CA,C=CN:subjectkid=258".
		String issuerDNAndIssuerKid=kidbi.equals(BigInteger.ZERO)?subject:subject+":subjectkid="+kidbi.toString();
																					//证书颁发者公钥ID帮助定位证书
		TrustConfig[] t1=tcs.getCerts().getTrustConfig(issuerDNAndIssuerKid);  //获取颁发者配置项
		// If the first lookup fails, the DN components are reversed. For "CN=A, O=B, C=CN" the
		// result is "C=CN,O=B,CN=A": each component except the original first one is trimmed.
		if(t1==null)
		{
			StringTokenizer strtok=new StringTokenizer(subject,",");
			String[] items=new String[strtok.countTokens()];
			int istr=0;
			while(strtok.hasMoreElements())
			{
				items[istr]=strtok.nextToken();
				istr++;
			}
			StringBuffer sBuffer=new StringBuffer();
			for (int i = items.length - 1; i > 0; i--) {
				sBuffer.append(items[i].trim());
				sBuffer.append(",");
			}
			sBuffer.append(items[0]);
			subject = sBuffer.toString();
			issuerDNAndIssuerKid=kidbi.equals(BigInteger.ZERO)?subject:subject+":subjectkid="+kidbi.toString();
			t1=tcs.getCerts().getTrustConfig(issuerDNAndIssuerKid);
			// A second reversal of the reordered string restores the original order without the
			// spaces, for example "CN=A,O=B,C=CN", and that form is looked up last.
			if(t1==null)
			{
				strtok=new StringTokenizer(subject,",");
				items=new String[strtok.countTokens()];
				istr=0;
				while(strtok.hasMoreElements())
				{
					items[istr]=strtok.nextToken();
					istr++;
				}
				sBuffer=new StringBuffer();
				for (int i = items.length - 1; i > 0; i--) {
					sBuffer.append(items[i]);
					sBuffer.append(",");
				}
				sBuffer.append(items[0]);
				subject = sBuffer.toString();
				issuerDNAndIssuerKid=kidbi.equals(BigInteger.ZERO)?subject:subject+":subjectkid="+kidbi.toString();
				t1=tcs.getCerts().getTrustConfig(issuerDNAndIssuerKid);	
			}
		}
		// A missing or empty list of entries gives code -10054.
		if(t1==null||t1.length==0)	//没有找到对应配置项
			throw new InvalidCertificateException("-10054");
		else
		{
			int error=0; 
			if(error==0)
			{
				Exception e=null;
				// Several trust entries may share the lookup key. Each one's root certificate key
				// is tried in turn, and the first that verifies the certificate ends the loop with
				// error 0.
				for(int i=0,length=t1.length;i<length;i++)
				{
					
					error=0;
					PublicKey publicKey=t1[i].getrootcert().getPublicKey();
					// Entries whose root certificate gives no public key are skipped without
					// changing error.
					if(publicKey==null)
						continue;
					try
					{
						cert.verify(publicKey);
					}
					catch(Exception ex)
					{
						e=ex;
						error=-10055;
					}

					if(error==0)
						break;
				}
				// Only the last verification exception is logged.
				if(error==-10055&&e!=null)
				{
					ConsoleLogger.logException(e);
				}
			}
			// The error code becomes the exception message, for example "-10055".
			if(error!=0)
				throw new InvalidCertificateException(error+"");
			else
				return;
		}
   }



	/**
	 * Same issuer lookup as verifyCertAfterWards, plus an optional validity check, an optional
	 * per-entry CRL check and SM2 certificate verification.
	 */
	private void verifyCert(X509Certificate cert,Map crls,TrustCerts tcs,byte[] sm2CertID,boolean checkCRL,boolean checkValidity)
																															throws InvalidCertificateException 
	{
		java.lang.String subject=cert.getIssuerDN().toString();  //证书颁发者主题项
		BigInteger kidbi=getIssuerKid(cert);
		String issuerDNAndIssuerKid=kidbi.equals(BigInteger.ZERO)?subject:subject+":subjectkid="+kidbi.toString();
																					//证书颁发者公钥ID帮助定位证书
		TrustConfig[] t1=tcs.getCerts().getTrustConfig(issuerDNAndIssuerKid);  //获取颁发者配置项
		// If the first lookup fails, the same two DN reorderings as in verifyCertAfterWards are
		// tried in turn.
		if(t1==null)
		{
			StringTokenizer strtok=new StringTokenizer(subject,",");
			String[] items=new String[strtok.countTokens()];
			int istr=0;
			while(strtok.hasMoreElements())
			{
				items[istr]=strtok.nextToken();
				istr++;
			}
			StringBuffer sBuffer=new StringBuffer();
			for (int i = items.length - 1; i > 0; i--) {
				sBuffer.append(items[i].trim());
				sBuffer.append(",");
			}
			sBuffer.append(items[0]);
			subject = sBuffer.toString();
			issuerDNAndIssuerKid=kidbi.equals(BigInteger.ZERO)?subject:subject+":subjectkid="+kidbi.toString();
			t1=tcs.getCerts().getTrustConfig(issuerDNAndIssuerKid);
			if(t1==null)
			{
				strtok=new StringTokenizer(subject,",");
				items=new String[strtok.countTokens()];
				istr=0;
				while(strtok.hasMoreElements())
				{
					items[istr]=strtok.nextToken();
					istr++;
				}
				sBuffer=new StringBuffer();
				for (int i = items.length - 1; i > 0; i--) {
					sBuffer.append(items[i]);
					sBuffer.append(",");
				}
				sBuffer.append(items[0]);
				subject = sBuffer.toString();
				issuerDNAndIssuerKid=kidbi.equals(BigInteger.ZERO)?subject:subject+":subjectkid="+kidbi.toString();
				t1=tcs.getCerts().getTrustConfig(issuerDNAndIssuerKid);	
			}
		}
		if(t1==null||t1.length==0)	//没有找到对应配置项
			throw new InvalidCertificateException("-10054");
		else
		{
			int error=0; 
			// A certificate that is expired or not yet valid sets -10055, the exception is logged,
			// and the trust loop below is skipped.
			if(checkValidity)
			{
				try
				{
					cert.checkValidity();
				}
				catch(Exception ex)
				{
					ConsoleLogger.logException(ex);
					error=-10055;
				}
			}

			if(error==0)
			{
				Exception e=null;
				for(int i=0,length=t1.length;i<length;i++)
				{
					error=0;
					// The CRL check runs only when crls is non-null and checkCRL is true. A
					// revoked result for any entry ends the loop immediately with -10056.
					if (crls!=null&&checkCRL&&isCertRevokedforyongyou(t1[i],cert,crls)) 
					{
						error=-10056;
						break;
					}
					PublicKey publicKey=t1[i].getrootcert().getPublicKey();
				
					try
					{
						// A JCESM2PublicKey root key is checked through verifySM2Cert using
						// sm2CertID; any other key type uses X509Certificate.verify.
						if(publicKey instanceof  JCESM2PublicKey)
							verifySM2Cert(cert,publicKey,sm2CertID);
						else
							cert.verify(publicKey);
					}
					catch(Exception ex)
					{
						e=ex;
						error=-10055;
					}

					// error is reset for each entry, so the final value reflects the last entry
					// tried unless one succeeded.
					if(error==0)
						break;
				}
				// As in verifyCertAfterWards, only the final caught exception is logged before the
				// error code is thrown.
				if(error==-10055&&e!=null)
				{
					ConsoleLogger.logException(e);
				}
			}

			if(error!=0)
				throw new InvalidCertificateException(error+"");
			else
				return;
		}


	}

    private void verifySM2Cert(X509Certificate cert,PublicKey rootKey,byte[] sm2CertID) throws SignatureException, CertificateEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException
    {   
          //数字签名证书验证
         
          byte[] tbs = cert.getTBSCertificate();
          // The TBS bytes and signature are verified with the digest name "SM3" and the caller's
          // sm2CertID. A false result is turned into a SignatureException.
          byte[] signed = cert.getSignature(); 
        
          if(SignatureUtil.verify(tbs, signed, rootKey, "SM3", sm2CertID)==false)
            throw new SignatureException("Certificate verify failed.");          
    }

    
//单证书加密<Single certificate encryption>	

    /**
     *  创建数字信封
     * @param PlainText 明文数据
     * @param enccert 加密证书
     * @param encryptAlgorithm 加密算法标识
     * @return 加密信封数据（DER编码格式）
     * @throws InvalidCertificateException 无效证书异常
     * @throws NoSuchProviderException 无效的提供者
     * @throws CertificateException 证书错误
     * @throws EncryptAlgException 加密算法错误
     * @throws EncryptDataException 明文加密错误
     * @throws EncryptKeyException 对称密钥加密错误
     * @throws WriteEnvDataException 写入二进制数据错误
     */
    public byte[] composeSingleEnvelopedMsg(byte[] PlainText,X509Certificate enccert,int encryptAlgorithm) 
    																		  throws 	InvalidCertificateException,
														                           		NoSuchProviderException,
														                           		CertificateException,
														                           		EncryptAlgException,
														                           		EncryptDataException,
														                           		EncryptKeyException,
														                           		WriteEnvDataException
    {
		// The certificate is checked for null before the envelope is built. The algorithm
		// identifier is passed unchanged to PKCS7EnvelopedData.encrypt.
		PKCS7EnvelopedData p7Env=new PKCS7EnvelopedData();
		byte[] envdata=null;
		X509Certificate cert=null;
    	if(enccert==null)
    		throw new InvalidCertificateException("证书错误");
    	else
    		cert=enccert;
    	envdata=p7Env.encrypt(PlainText, cert,  encryptAlgorithm);
    	return envdata;
    }
 
    /**
     * Set to a new instance on every call to decomposeSingleEnvelopedMsg.
     */
    private PKCS7EnvelopedData p7ed=null;
    /**
     *  解密数字信封
     * @param EnvelopedMsg 加密信封数据
     * @param decpfx 解密密钥对
     * @return 明文数据
     * @throws CertificateException 证书错误
     * @throws InvalidCertificateException 无效证书异常
     * @throws InvalidKeyException 无效密钥
     * @throws CertificateNotMatchException 证书不匹配异常
     * @throws DecryptKeyException 对称密钥解密错误
     * @throws DecryptDataException 密文解密错误
     * @throws CRLException CRL检查错误
     * @throws ServerKeyStoreException 证书钥匙错误
     * @throws NoSuchAlgorithmException 无效的算法
     * @throws NoSuchProviderException 无效的提供者
     */
    public byte[] decomposeSingleEnvelopedMsg(byte[] EnvelopedMsg,ServerKeyStore decpfx) throws CertificateException,InvalidCertificateException,
                                                        InvalidKeyException,CertificateNotMatchException,
    													DecryptKeyException,DecryptDataException,CRLException,ServerKeyStoreException,NoSuchAlgorithmException,NoSuchProviderException
    {
    	X509Certificate cert=null;
    	if(EnvelopedMsg==null || EnvelopedMsg.length==0)
    		throw new InvalidParameterException("数字信封数据为空");
    	else
    		cert=decpfx.getCertChain()[0];
    	// encCert and enccertinfo are updated before decryption, so they keep this certificate
    	// even when decryption then fails.
    	encCert=cert;
    	getEncCert();
    	PrivateKey priKey=decpfx.getPrivateKey();
    	p7ed=new PKCS7EnvelopedData();
    	byte[] decryData=null;
    	try
    	{
    		decryData=p7ed.decrypt(EnvelopedMsg,cert,priKey);
    	}
		catch(Exception e)
		{
			// Any failure, including a certificate mismatch raised during decrypt, is rethrown as
			// DecryptDataException with the original text.
			throw new DecryptDataException("Can not decrypt:"+e.toString());
		}
    	// ContentData is updated only after successful decryption.
    	ContentData=decryData;
    	return decryData;
    }


    /**
     * Verifies an attached CMS signature. The first signer's certificate is taken from the message
     * and trust-checked; the content digest is checked against the signed attributes, then the RSA
     * signature with SHA-1.
     */
    public void verifyILBERAttachedSignature(byte[] SignedMsg,TrustCerts Tcs,Map crls)
		throws CMSException, NoSuchAlgorithmException, IOException, SignatureException, NoSuchProviderException, InvalidCertificateException, CertificateException 
		{
			CMSSignedData cmsP7=new CMSSignedData(SignedMsg);
			CMSProcessableByteArray pba=(CMSProcessableByteArray)cmsP7.getSignedContent();
			// A detached message carries no content, so it is rejected here.
			if(pba==null)
			{
				throw new CMSException("No plaintext in the PKCS#7 signeddata");
			}
			ContentData=(byte[])pba.getContent();
			ConsoleLogger.logBinary("conetent", ContentData);

			SignerInformationStore sis=cmsP7.getSignerInfos();
			SignerInformation[] siArray=(SignerInformation[])sis.getSigners().toArray(new SignerInformation[0]);
			if(siArray.length==0)
			{
				throw new CMSException("No signerinfo in the PKCS#7 signeddata");
			}
			// Only the first SignerInformation is verified; any other signers are ignored.
			SignerInformation si=(SignerInformation)(sis.getSigners().toArray(new SignerInformation[0]))[0];//取出第一个signerInfo


			byte[] esa=si.getEncodedSignedAttributes();
			ConsoleLogger.logBinary("Encoded Signed Attributes", esa);

			byte[] signed=si.getSignature();
			ConsoleLogger.logBinary("signed", signed);


			SignerId sid=si.getSID();
			// The signer is identified by the issuer's DER bytes and the serial number, which are
			// compared with the embedded certificates below.
			byte[] signCertIssuer=sid.getIssuerAsBytes();
			BigInteger signCertSN=sid.getSerialNumber();


			CollectionStore cstore=(CollectionStore)cmsP7.getCertificates();
			ArrayList certList=(ArrayList)cstore.getMatches(null);
			ConsoleLogger.logString("size of cert list:"+certList.size());
			if(certList==null || certList.size()==0)
			{
					throw new CMSException("Size of certificates in the PKCS#7 signeddata is zero");
			}
			X509CertificateHolder certHolder=null;
			// When several certificates are embedded, the one whose encoded issuer and serial
			// match the signer ID is used; a single certificate is used without checking.
			if(certList.size()!=1)
			{
				X509CertificateHolder tmp=null;
				for(int i=0,size=certList.size();i<size;i++)
				{
					tmp=(X509CertificateHolder)certList.get(i);
					if(Arrays.equals(tmp.getIssuer().getEncoded(), signCertIssuer)&&tmp.getSerialNumber().equals(signCertSN))
					{
						certHolder=tmp;
						break;
					}
				}
			}
			else
				certHolder=(X509CertificateHolder)certList.get(0);
			if(certHolder==null)
			{
				throw new CMSException("No certificate whose IssuerAndSerailNumber is:"+sid.getIssuerAsString()+sid.getSerialNumber().toString(16));
			}
			try
			{
				// The certificate holder is re-decoded through the "INFOSEC" provider so that
				// verifyCert receives a JCA X509Certificate.
				CertificateFactory cf=CertificateFactory.getInstance("X.509", "INFOSEC");		
				byte[] bscert=certHolder.getEncoded();
				signingCert=(X509Certificate)cf.generateCertificate(new ByteArrayInputStream(bscert));
			}catch(Exception e)
			{
				ConsoleLogger.logException(e);
				throw new CertificateException("Decode signingcert failed");
			}


			getSignCert();
			if(Tcs==null)
				throw new InvalidCertificateException("-10057");	
				    // Runs with CRL and validity checks on and a null sm2CertID.
				    verifyCert(signingCert,crls,Tcs,null,true,true);
			// The SHA-1 digest of the content is 20 bytes; the comparison below relies on that
			// length.
			MessageDigest md=MessageDigest.getInstance("SHA1");
			byte[] digest=null;
			digest=md.digest(ContentData);
			ConsoleLogger.logBinary("Content digest", digest);
			if(esa!=null && esa.length>0)
			{
				AttributeTable attrs=si.getSignedAttributes();

				Attribute attr=attrs.get(mdOID);
				// The whole attribute is DER-encoded. Its value ends with the digest octets, so
				// the comparison works from the end, leaving the prefix bytes unchecked.
				byte[] contentDigest=attr.getEncoded();
				
				ConsoleLogger.logBinary("Content digest in p7", contentDigest);

				// For i=0 this compares digest[19] with the last encoded byte, and for i=19 it
				// compares digest[0] with the byte 20 places from the end.
				for(int i=0;i<20;i++)
				{
					if(digest[19-i]!=contentDigest[(contentDigest.length-1-i)])
					{
						throw new SignatureException("Digest of the content verify failed");
					}
				}
				// This digest of the signed attributes is only logged; the Signature object below
				// hashes esa itself.
				digest=md.digest(esa);

				ConsoleLogger.logBinary("Digest data of Signed Attributes", digest);
			}
			
			boolean verified=false;
			try
			{
				// The public key is rebuilt as RSA from the certificate's SubjectPublicKeyInfo, so
				// a non-RSA key fails here and ends up as a SignatureException.
				SubjectPublicKeyInfo ski=certHolder.getSubjectPublicKeyInfo();
				RSAPublicKeyStructure pks=RSAPublicKeyStructure.getInstance(ski.getPublicKey());
				BigInteger exponent=pks.getPublicExponent();	
				BigInteger modulues=pks.getModulus();
				PublicKey rsaKey=KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulues, exponent));
				Signature verifier=Signature.getInstance("SHA1withRSA");
				verifier.initVerify(rsaKey);
				// When signed attributes are present, the signature covers their encoding rather
				// than the content, which is why the digest comparison above is needed.
				if(esa!=null && esa.length>0)
					verifier.update(esa);
				else
					verifier.update(ContentData);
				verified=verifier.verify(signed);
			}catch(java.lang.Throwable e)
			{
				// Any Throwable, including key parsing errors, is logged and rethrown as
				// SignatureException.
				ConsoleLogger.logException(e);
				throw new SignatureException(e.toString());
			}

			// A signature that fails without throwing is reported with the message "Verify
			// failed".
			if(!verified)
			{
				throw new SignatureException("Verify failed");
			}
		}
   




}
