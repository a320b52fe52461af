/*
 * Builds and opens digital envelopes. envelopeMessage and envelopeFile encrypt data for every
 * certificate collected by addRecipient. openEnvelopedMessage and openEnvelopedFile find the
 * recipient entry that matches a given certificate and decrypt with its private key. envelopeMS
 * and openEnvelopedMS handle signed-and-enveloped data through PKCS7EnvelopedData instead, using
 * the recipient certificate passed in rather than the collected list. Instance state carries
 * across calls: the recipient list grows with each addRecipient, setCMSFlag switches how
 * recipients are identified, and openEnvelopedMS records the signer certificate that getSignerCert
 * returns. Byte-array envelopes travel as Base64 text, while file envelopes are raw encoded bytes.
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.cms.CMSEnvelopedData;
import com.lorvatix.util.pki.cms.CMSEnvelopedDataGenerator;
import com.lorvatix.util.pki.cms.CMSEnvelopedDataParser;
import com.lorvatix.util.pki.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import com.lorvatix.util.pki.cms.RecipientId;
import com.lorvatix.util.pki.cms.RecipientInformation;
import com.lorvatix.util.pki.cms.RecipientInformationStore;
import org.bouncycastle.util.encoders.Base64;
import com.lorvatix.util.pki.pkcs.PKCS7EncryptedData;
import com.lorvatix.util.pki.pkcs.PKCS7EnvelopedData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * EnvelopUtil用于对数据信封进行编码。
 * 
 */
public class EnvelopUtil
{
    /** 接收者证书列表 */
    private List recipientCerts = new ArrayList();
    /**
     * Signer certificate recovered by the last openEnvelopedMS call. It is null until that method
     * has run and is overwritten by each later call.
     */
    private X509Cert signerCert = null;

    /** RC4加密算法 */
    public static final String RC4 = "RC4";

    /** DES/ECB/PKCS7Padding加密算法 */
    public static final String DES_ECB = "DES/ECB/PKCS7Padding";

    /** DES/CBC/PKCS7Padding加密算法 */
    public static final String DES_CBC = "DES/CBC/PKCS7Padding";

    /** DESede/ECB/PKCS7Padding加密算法 */
    public static final String DES3_ECB = "DESede/ECB/PKCS7Padding";

    /** DESede/CBC/PKCS7Padding加密算法 */
    public static final String DES3_CBC = "DESede/CBC/PKCS7Padding";

    /** SHA1摘要算法 */
    public static final String DIGEST_SHA1 = "1.3.14.3.2.26";

    /** MD5摘要算法 */
    public static final String DIGEST_MD5 = "1.2.840.113549.2.5";

    /** SHA256摘要算法 */
    public static final String DIGEST_SHA256 = "2.16.840.1.101.3.4.2.1";

    /** 是否使用cms接口的标识 */
    public boolean cmsFlag = false;

    /**
     * 构造函数。
     */
    public EnvelopUtil()
    {
    }

    /**
     * 加入密文接收者证书
     * 
     * @param cert
     *            接收方证书
     * @throws PKIException
     *             addRecipient方法中的异常
     */
    public void addRecipient(X509Cert cert) throws PKIException
    {
        // There is no duplicate or null check, so a certificate added twice is iterated twice when
        // recipients are handed to the generator. The list is never cleared, so it carries over to
        // every later envelopeMessage or envelopeFile call on this instance.
        recipientCerts.add(cert);
    }

    /**
     * 标志EnvelopUtil类的所有方法均使用cms接口编码
     */
    public void setCMSFlag()
    {
        // One-way switch with no reset. It must be called before envelopeMessage or envelopeFile,
        // because those read cmsFlag while adding recipients and then require every certificate to
        // carry a subject key identifier.
        this.cmsFlag = true;
    }

    /**
     * 数字信封方法
     * 
     * @param srcData
     *            需要加密的原文
     * @param symmAlg
     *            对称算法
     * @param session
     *            session对象
     * @return byte[] 数字信封
     * @throws PKIException
     *             envelopeMessage方法中的异常
     */
    public byte[] envelopeMessage(byte[] srcData, String symmAlg, Session session)
            throws PKIException
    {
        // Accepts only the five cipher names above, compared exactly and case-sensitively, so
        // "des/cbc/pkcs7padding" is rejected with code 850916. A null symmAlg throws
        // NullPointerException here instead of a PKIException.
        if (!symmAlg.equals(RC4) && !symmAlg.equals(DES_ECB) && !symmAlg.equals(DES_CBC)
                && !symmAlg.equals(DES3_ECB) && !symmAlg.equals(DES3_CBC))
        {
            throw new PKIException("850916",
                    "\u4e0d\u652f\u6301\u7684\u52a0\u5bc6\u7b97\u6cd5\u7c7b\u578b");
        }

        CMSEnvelopedDataGenerator edGen = new CMSEnvelopedDataGenerator(session);

        // 加入接收者的证书
        if (recipientCerts.size() == 0)
        {
            // An envelope needs at least one recipient, so an empty list fails with 850917 before
            // any encryption is attempted.
            throw new PKIException("850917",
                    "\u6570\u5b57\u4fe1\u5c01\u63a5\u6536\u8005\u8bc1\u4e66\u4e3a\u7a7a");
        }
        for (Iterator iter = recipientCerts.iterator(); iter.hasNext();)
        {
            X509Cert x509Cert = (X509Cert) iter.next();
            // With cmsFlag set, each recipient is identified by its subject key identifier plus
            // public key, wrapped through the session's provider. Otherwise the whole certificate
            // is handed to the generator.
            if (cmsFlag)
            {
                JKey jKey = x509Cert.getPublicKey();
                Object param = null;
                if (x509Cert.getSubjectKeyIdentifier() == null)
                {
                    // A certificate without a subject key identifier aborts the whole call with
                    // 850933, even if earlier recipients were already added to the generator.
                    throw new PKIException("850933",
                            "\u8bc1\u4e66\u4e2d\u4e0d\u5305\u542b\u4e3b\u9898\u5bc6\u94a5\u6807\u8bc6\u7b26");
                }
                edGen.addKeyTransRecipient(jKey, x509Cert.getSubjectKeyIdentifier()
                        .getSubKeyIdentifier(), session.getProvider());
            }
            else
            {
                edGen.addKeyTransRecipient(x509Cert);
            }

        }

        Object param = null;
        Mechanism alg = null;
        // indexOf > 0 means the substring appears after the first character. For DES_CBC, "CBC"
        // sits at index 4, so it gets a CBCParam carrying EncryptUtil.IV_8. For DES_ECB or RC4,
        // indexOf returns -1 and the mechanism carries no parameter.
        if (symmAlg.indexOf("CBC") > 0 && symmAlg.indexOf("AES") > 0)
        {
            param = new CBCParam();
            ((CBCParam) param).setIv(EncryptUtil.IV_16);
            alg = new Mechanism(symmAlg, param);
        }
        else if (symmAlg.indexOf("CBC") > 0)
        {
            param = new CBCParam();
            ((CBCParam) param).setIv(EncryptUtil.IV_8);
            alg = new Mechanism(symmAlg, param);
        }
        else
        {
            alg = new Mechanism(symmAlg);
        }

        byte[] result = null;
        try
        {
            // The source bytes are wrapped whole, so the entire message is held in memory. Any
            // failure in generation or encoding is rewrapped as 850932 with the cause kept.
            CMSEnvelopedData cms = edGen.generate(new CMSProcessableByteArray(srcData), alg);
            result = cms.getEncoded();
            // The result is the Base64 form of the encoded envelope, which openEnvelopedMessage
            // decodes before parsing.
            result = Base64.encode(result);
        }
        catch (Exception e)
        {
            throw new PKIException("850932",
                    "\u4ea7\u751f\u6d88\u606f\u6570\u5b57\u4fe1\u5c01\u5931\u8d25", e);
        }
        return result;
    }

    /**
     * 解数字信封方法，得到原文。
     * 
     * @param envelop
     *            数字信封密文
     * @param encPrk
     *            接收者私钥
     * @param encCert
     *            接收者证书
     * @param session
     *            session对象
     * @return byte[] 明文
     * @throws PKIException
     *             openEnvelopedMessage方法中的异常
     */
    public byte[] openEnvelopedMessage(byte[] envelop, JKey encPrk, X509Cert encCert,
            Session session) throws PKIException
    {
        byte[] result = null;
        byte[] envelope = envelop;
        try
        {
            // This check sits inside the try, so the 850918 exception is caught below and reaches
            // the caller wrapped in code 850935.
            if (encCert == null || encPrk == null)
            {
                throw new PKIException("850918",
                        "\u89e3\u6790\u6587\u4ef6\u6570\u5b57\u4fe1\u5c01\uff0c\u63a5\u6536\u8005\u79c1\u94a5\u548c\u8bc1\u4e66\u4e0d\u80fd\u4e3a\u7a7a");
            }
            // Input must be Base64 text as produced by envelopeMessage; it is decoded before CMS
            // parsing.
            envelope = Base64.decode(envelop);

            CMSEnvelopedData cms = new CMSEnvelopedData(envelope);
            RecipientInformationStore recipients = cms.getRecipientInfos();

            String recipientCertCompName = encCert.getIssuer();
            BigInteger recipientCertSerial = encCert.getSerialNumber();
            // The key identifier is null when the certificate has none. Arrays.equals against null
            // is then false, leaving issuer plus serial as the only way to match.
            byte[] recipientCertSKI = encCert.getSubjectKeyIdentifier() == null ? null : encCert
                    .getSubjectKeyIdentifier().getSubKeyIdentifier();

            boolean recipientMatch = false;

            for (Iterator iter = recipients.getRecipients().iterator(); iter.hasNext();)
            {
                RecipientInformation recipient = (RecipientInformation) iter.next();

                RecipientId recipId = recipient.getRID();

                String issuerName = recipId.getIssuerAsString();

                BigInteger recipientCertSerialNumber = recipId.getSerialNumber();

                byte[] subKeyIdBytes = recipId.getSubjectKeyIdentifier();

                // An entry matches either by subject key identifier, as written when cmsFlag was
                // set, or by issuer name plus serial number, as written from a whole certificate.
                // Serials are compared numerically through compareTo.
                if (subKeyIdBytes != null && Arrays.equals(subKeyIdBytes, recipientCertSKI))
                {
                    recipientMatch = true;
                }
                if (recipientCertCompName.equals(issuerName)
                        && recipientCertSerial.compareTo(recipientCertSerialNumber) == 0)
                {
                    recipientMatch = true;
                }

                // 只用与本证书匹配的接收者信息解密
                if (recipientMatch)
                {
                    // Only the first matching entry is decrypted, with the private key converted
                    // for the session's provider. The break stops the loop, which is why
                    // recipientMatch never needs resetting between entries.
                    result = recipient.getContent(Parser.convertPrivateKey(encPrk, session
                            .getProvider()), session.getProvider());
                    break;
                }

            }

            // When no entry matched, the call fails with 850634, which the catch below wraps again
            // as 850935.
            if (!recipientMatch)
            {
                throw new PKIException("850634",
                        "\u4f7f\u7528\u7684\u79c1\u94a5\u8bc1\u4e66\u548c\u5c01\u88c5\u6570\u5b57\u4fe1\u5c01\u7684\u516c\u94a5\u8bc1\u4e66\u4e0d\u5339\u914d");
            }
        }
        catch (Exception e)
        {
            throw new PKIException("850935",
                    "\u89e3\u6790\u6d88\u606f\u6570\u5b57\u4fe1\u5c01\u5931\u8d25 "
                            + e.toString(), e);
        }
        return result;
    }

    /**
     * 数字信封签名方法。
     * 
     * @param srcData
     *            需要加密的原文
     * @param symmAlg
     *            对称算法
     * @param digestAlg
     *            摘要算法
     * @param signPrk
     *            签名者私钥
     * @param encCert
     *            接收者证书
     * @param signCert
     *            签名者证书
     * @param session
     *            session对象
     * @return byte[] 数字信封
     * @throws PKIException
     *             envelopeMS方法中的异常
     */
    public byte[] envelopeMS(byte[] srcData, String symmAlg, String digestAlg, JKey signPrk,
            X509Cert encCert, X509Cert signCert, Session session) throws PKIException
    {
        if (!symmAlg.equals(RC4) && !symmAlg.equals(DES_ECB) && !symmAlg.equals(DES_CBC)
                && !symmAlg.equals(DES3_ECB) && !symmAlg.equals(DES3_CBC))
        {
            throw new PKIException("850916",
                    "\u4e0d\u652f\u6301\u7684\u52a0\u5bc6\u7b97\u6cd5\u7c7b\u578b");
        }

        // The digest must be one of the three dotted OID strings above. Names such as "SHA1" fail
        // with 850923.
        if (!digestAlg.equals(DIGEST_SHA1) && !digestAlg.equals(DIGEST_MD5)
                && !digestAlg.equals(DIGEST_SHA256))
        {
            throw new PKIException("850923",
                    "\u4e0d\u652f\u6301\u7684\u6587\u6458\u7b97\u6cd5\u7c7b\u578b");
        }

        // Same cipher-parameter choice as envelopeMessage: CBC modes carry EncryptUtil.IV_8 and
        // the other modes carry none.
        Object param = null;
        Mechanism alg = null;
        if (symmAlg.indexOf("CBC") > 0 && symmAlg.indexOf("AES") > 0)
        {
            param = new CBCParam();
            ((CBCParam) param).setIv(EncryptUtil.IV_16);
            alg = new Mechanism(symmAlg, param);
        }
        else if (symmAlg.indexOf("CBC") > 0)
        {
            param = new CBCParam();
            ((CBCParam) param).setIv(EncryptUtil.IV_8);
            alg = new Mechanism(symmAlg, param);
        }
        else
        {
            alg = new Mechanism(symmAlg);
        }

        // Unlike envelopeMessage, this path ignores recipientCerts and cmsFlag. The single encCert
        // is the recipient, and signPrk with signCert sign the content.
        PKCS7EnvelopedData mse = new PKCS7EnvelopedData(session);
        byte[] mseB64 = null;
        // The signed-and-enveloped structure is built first, and
        // generateCryptoAPISignAndEnvContent then turns it into the final content, which is Base64
        // encoded for return. Exceptions from these calls are not caught or recoded here.
        byte[] encMsg = mse.generateSignAndEnvDataExtendCryptAPI(PKCS7EncryptedData.DATA, srcData,
                digestAlg, alg, signPrk, signCert, encCert);

        mseB64 = mse.generateCryptoAPISignAndEnvContent(encMsg);
        return Base64.encode(mseB64);
    }

    /**
     * 解数字信封签名方法。
     * 
     * @param envelop
     *            数字信封密文
     * @param encPrk
     *            接收者私钥
     * @param session
     *            session对象
     * @return byte[] 明文
     * @throws PKIException
     *             openEnvelopedMS方法中的异常
     */
    public byte[] openEnvelopedMS(byte[] envelop, JKey encPrk, Session session) throws PKIException
    {
        byte[] srcData = null;
        // Only the private key is required; no recipient certificate is taken.
        if (encPrk == null)
        {
            throw new PKIException("850918",
                    "\u89e3\u6790\u6587\u4ef6\u6570\u5b57\u4fe1\u5c01\uff0c\u63a5\u6536\u8005\u79c1\u94a5\u548c\u8bc1\u4e66\u4e0d\u80fd\u4e3a\u7a7a");
        }
        PKCS7EnvelopedData mse = new PKCS7EnvelopedData(session);
        mse.loadBase64(envelop);
        srcData = mse.getContentExtendCryptoAPI(encPrk);
        // Records the signer certificate found while opening, so getSignerCert reflects the most
        // recent successful call. A failure above leaves the previous value in place.
        signerCert = mse.signerCert;
        return srcData;
    }

    /**
     * 数字信封文件方法。
     * 
     * @param srcFilePath
     *            源文件路径
     * @param envFilePath
     *            结果文件路径
     * @param bufferSize
     *            缓冲区大小
     * @param symmAlg
     *            对称算法
     * @param session
     *            session对象
     * @throws PKIException
     *             envelopeFile方法中的异常
     */
    public void envelopeFile(String srcFilePath, String envFilePath, int bufferSize,
            String symmAlg, Session session) throws PKIException
    {
        // Here recipients are checked before the cipher name. All validation and recipient setup
        // finish before the output file is created, so rejected input leaves no file behind.
        CMSEnvelopedDataStreamGenerator edGen = new CMSEnvelopedDataStreamGenerator(session);
        if (recipientCerts.size() == 0)
        {
            throw new PKIException("850917",
                    "\u6570\u5b57\u4fe1\u5c01\u63a5\u6536\u8005\u8bc1\u4e66\u4e3a\u7a7a");
        }
        if (!symmAlg.equals(RC4) && !symmAlg.equals(DES_ECB) && !symmAlg.equals(DES_CBC)
                && !symmAlg.equals(DES3_ECB) && !symmAlg.equals(DES3_CBC))
        {
            throw new PKIException("850916",
                    "\u4e0d\u652f\u6301\u7684\u52a0\u5bc6\u7b97\u6cd5\u7c7b\u578b");
        }

        Object param = null;
        Mechanism alg = null;
        if (symmAlg.indexOf("CBC") > 0 && symmAlg.indexOf("AES") > 0)
        {
            param = new CBCParam();
            ((CBCParam) param).setIv(EncryptUtil.IV_16);
            alg = new Mechanism(symmAlg, param);
        }
        else if (symmAlg.indexOf("CBC") > 0)
        {
            param = new CBCParam();
            ((CBCParam) param).setIv(EncryptUtil.IV_8);
            alg = new Mechanism(symmAlg, param);
        }
        else
        {
            alg = new Mechanism(symmAlg);
        }

        // Same recipient rules as envelopeMessage: with cmsFlag set, each certificate must have a
        // subject key identifier.
        for (Iterator iter = recipientCerts.iterator(); iter.hasNext();)
        {
            X509Cert x509Cert = (X509Cert) iter.next();
            if (cmsFlag)
            {
                JKey jKey = x509Cert.getPublicKey();
                Object param1 = null;
                if (x509Cert.getSubjectKeyIdentifier() == null)
                {
                    throw new PKIException("850933",
                            "\u8bc1\u4e66\u4e2d\u4e0d\u5305\u542b\u4e3b\u9898\u5bc6\u94a5\u6807\u8bc6\u7b26");
                }
                edGen.addKeyTransRecipient(jKey, x509Cert.getSubjectKeyIdentifier()
                        .getSubKeyIdentifier(), session.getProvider());
            }
            else
            {
                edGen.addKeyTransRecipient(x509Cert);
            }

        }

        try
        {
            // The envelope is written straight to the file with no Base64 step, so
            // openEnvelopedFile reads raw bytes. A non-positive bufferSize makes the buffered
            // stream constructors throw IllegalArgumentException, reported as 850919.
            FileOutputStream fos = new FileOutputStream(envFilePath);
            OutputStream edOut = edGen.open(fos, alg);
            BufferedOutputStream bos = new BufferedOutputStream(edOut, bufferSize);
            FileInputStream fis = new FileInputStream(srcFilePath);
            BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);
            // The expected size is taken from the file channel up front and used as the loop
            // bound. For an empty source the loop never runs, and an envelope around empty content
            // is written.
            long length = fis.getChannel().size();
            byte[] c = new byte[bufferSize];
            long rest = 0;
            int got = 0;

            while (rest < length)
            {
                got = bis.read(c);
                if (got != -1)
                {
                    bos.write(c, 0, got);
                    rest += got;
                }
                else
                {
                    // Reaching end of stream while rest is still below length fails the call,
                    // surfacing as 850919.
                    if (length != rest)
                    {
                        throw new Exception("\u8bfb\u53d6\u539f\u6587\u6570\u636e\u9519\u8bef");
                    }
                    else
                    // 正常读写结束
                    {
                        break;
                    }
                }
            }
            bis.close();
            // bos is closed after bis and before fos, so its buffered bytes are flushed through
            // the envelope stream before the file itself is closed.
            bos.close();
            fos.close();
        }
        catch (Exception e)
        {
            throw new PKIException("850919",
                    "\u4ea7\u751f\u6587\u4ef6\u6570\u5b57\u4fe1\u5c01\u5931\u8d25 " + e.getMessage(), e);
        }
    }

    /**
     * 解文件数字信封。
     * 
     * @param explainFilePath
     *            解密后文件路径
     * @param envFilePath
     *            信封文件路径
     * @param bufferSize
     *            缓冲区大小
     * @param encPrk
     *            接收者私钥
     * @param encCert
     *            接收者证书
     * @param session
     *            session对象
     * @throws PKIException
     *             openEnvelopedFile方法中的异常
     */
    public void openEnvelopedFile(String explainFilePath, String envFilePath, int bufferSize,
            JKey encPrk, X509Cert encCert, Session session) throws PKIException
    {
        try
        {
            if (encCert == null || encPrk == null)
            {
                throw new PKIException("850918",
                        "\u89e3\u6790\u6587\u4ef6\u6570\u5b57\u4fe1\u5c01\uff0c\u63a5\u6536\u8005\u79c1\u94a5\u548c\u8bc1\u4e66\u4e0d\u80fd\u4e3a\u7a7a");
            }
            // 接收者证书的颁发者
            String recipientCertCompName = encCert.getIssuer();
            // 接收者证书的序列号
            BigInteger recipientCertSerial = encCert.getSerialNumber();
            byte[] recipientCertSKI = encCert.getSubjectKeyIdentifier() == null ? null : encCert
                    .getSubjectKeyIdentifier().getSubKeyIdentifier();

            FileInputStream fis = new FileInputStream(envFilePath);
            BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);
            // The parser reads the envelope from the stream rather than loading it whole.
            // Recipient information is taken from it before any content is decrypted.
            CMSEnvelopedDataParser cms = new CMSEnvelopedDataParser(bis);
            RecipientInformationStore recipients = cms.getRecipientInfos();
            Iterator iter = recipients.getRecipients().iterator();
            boolean recipientMatch = false;
            while (iter.hasNext())
            {
                RecipientInformation recipient = (RecipientInformation) iter.next();

                RecipientId recipId = recipient.getRID();

                String issuerName = recipId.getIssuerAsString();

                BigInteger recipientCertSerialNumber = recipId.getSerialNumber();

                byte[] subKeyIdBytes = recipId.getSubjectKeyIdentifier();

                // Matching follows openEnvelopedMessage: subject key identifier, or issuer plus
                // serial, with the first match winning.
                if (subKeyIdBytes != null && Arrays.equals(subKeyIdBytes, recipientCertSKI))
                {
                    recipientMatch = true;
                }
                if (recipientCertCompName.equals(issuerName)
                        && recipientCertSerial.compareTo(recipientCertSerialNumber) == 0)
                {
                    recipientMatch = true;
                }

                if (recipientMatch)
                {
                    // Decrypted content is streamed out in bufferSize chunks. The output file is
                    // created only once a matching entry is found, so a mismatch writes nothing.
                    InputStream is = recipient.getContentStream(Parser.convertPrivateKey(encPrk,
                            session.getProvider()), session.getProvider()).getContentStream();
                    BufferedInputStream bis1 = new BufferedInputStream(is, bufferSize);
                    FileOutputStream fos = new FileOutputStream(explainFilePath);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, bufferSize);

                    byte[] buffer = new byte[bufferSize];
                    int csize = 0;

                    // read returns -1 at end of stream, which ends the copy. With a
                    // positive-length buffer it never returns 0.
                    while ((csize = bis1.read(buffer, 0, buffer.length)) > 0)
                    {
                        bos.write(buffer, 0, csize);
                    }
                    bis1.close();
                    bos.close();
                    break;
                }

            }
            // The parser is closed whether or not a recipient matched, before the mismatch check
            // runs.
            cms.close();

            // Both failure codes raised inside this try, 850918 and 850634, reach the caller
            // wrapped as 850934.
            if (!recipientMatch)
            {
                throw new PKIException("850634",
                        "\u4f7f\u7528\u7684\u79c1\u94a5\u8bc1\u4e66\u548c\u5c01\u88c5\u6570\u5b57\u4fe1\u5c01\u7684\u516c\u94a5\u8bc1\u4e66\u4e0d\u5339\u914d");
            }

        }
        catch (Exception e)
        {
            throw new PKIException("850934",
                    "\u89e3\u6790\u6587\u4ef6\u6570\u5b57\u4fe1\u5c01\u5931\u8d25 "
                            + e.toString(), e);
        }

    }

    /**
     * 获取签名证书
     * 
     * @return 签名证书
     */
    public X509Cert getSignerCert()
    {
        return signerCert;
    }

    /**
     * 测试主函数。
     */
    public static void main(String[] args)
    {
    	try{
    	// Initializes the library under the name "JSOFT_LIB" and opens a session with it. The
    	// returned session is not used, and any failure is only printed.
    	JCrypto jcrypto = JCrypto.getInstance();
        jcrypto.initialize("JSOFT_LIB", null);
        jcrypto.openSession("JSOFT_LIB");
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    }
}
