/*
 * Computes digests and RSA signatures through a caller-supplied Session and checks them again,
 * over byte arrays and over files, in raw PKCS#1 form and in PKCS#7/CMS signed-data form.
 * Signatures, digests and the hash arguments of the ByHash methods travel as Base64 bytes. File
 * methods stream content through CMSSignedDataStreamGenerator and CMSSignedDataParser in chunks of
 * bufferSize, while message methods delegate to PKCS7SignedData. Each verification also stores
 * results in instance fields: signer certificates, embedded content, the MAC attribute, and two
 * flags. The getters read those fields afterwards, so they must be called after the verification
 * whose results they report, on the same object.
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.ini.MACAddressUtil;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.asn1.ASN1EncodableVector;
import com.lorvatix.util.pki.asn1.DERNull;
import com.lorvatix.util.pki.asn1.DERObjectIdentifier;
import com.lorvatix.util.pki.asn1.DEROctetString;
import com.lorvatix.util.pki.asn1.DERSequence;
import com.lorvatix.util.pki.asn1.DERSet;
import com.lorvatix.util.pki.asn1.cms.Attribute;
import com.lorvatix.util.pki.asn1.cms.AttributeTable;
import com.lorvatix.util.pki.asn1.cms.CMSAttributes;
import com.lorvatix.util.pki.asn1.cms.Time;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.asn1.x509.AlgorithmIdentifier;
import com.lorvatix.util.pki.asn1.x509.DigestInfo;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cms.CMSAttributeTableGenerator;
import com.lorvatix.util.pki.cms.CMSException;
import com.lorvatix.util.pki.cms.CMSSignedData;
import com.lorvatix.util.pki.cms.CMSSignedDataParser;
import com.lorvatix.util.pki.cms.CMSSignedDataStreamGenerator;
import com.lorvatix.util.pki.cms.CMSTypedStream;
import com.lorvatix.util.pki.cms.DefaultSignedAttributeTableGenerator;
import com.lorvatix.util.pki.cms.SignerInformation;
import com.lorvatix.util.pki.cms.SignerInformationStore;
import com.lorvatix.util.pki.encoders.Base64;
import com.lorvatix.util.pki.pkcs.PKCS12;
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
import java.io.InputStream;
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
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * SignatureUtil表示数字签名操作类：<br/>
 * 实现HASH运算、P1/P7数字签名、数字签名重签名、数字签名验证及时间戳验证<br/>
 * <b>注意：</b><br/>
 * <br/>
 * 1、签名方法输出的签名数据均为base64编码，验签方法要求输入base64编码的签名数据<br/>
 * 2、创建即进行操作，不需要调用init方法<br/>
 * 3、本类导出的所有错误码，前三位为850<br/>
 */
public class SignatureUtil {

    /**
     * Prefix that the WithMAC file-signing methods join, with no separator, in front of the value
     * returned by MACAddressUtil.getMacAddress() before storing the result as the MAC attribute's
     * octets.
     */
    static final String CFCA_MAC_ID = "CFCASECLD";

    /**
     * MD5算法签名
     */
    public static final String MD5_RSA = "MD5withRSAEncryption";
    /**
     * SHA1算法签名
     */
    public static final String SHA1_RSA = "SHA1withRSAEncryption";

    /**
     * SHA256算法签名
     */
    public static final String SHA256_RSA = "SHA256withRSAEncryption";

    /**
     * MD5 HASH算法
     */
    public static final String MD5 = "MD5";

    /**
     * SHA1 HASH算法
     */
    public static final String SHA1 = "SHA1";


    /**
     * 签名中携带的MAC信息
     */
    private String signedMAC = null;

    /**
     * 签名者原始内容
     */
    private byte[] signedContent = null;

    /**
     * 签名者证书链条
     */
    private List signerCertsList = null;

    /**
     * 签名者证书列表
     */
    private X509Cert[] sigerX509Cert = null;

    /**
     * 操作合法开关 验证文件签名
     */
    private boolean verifyFileOpt = false;

    /**
     * 操作合法开关 验证数字签名
     */
    private boolean verifyMsgOpt = false;


    /**
     * hash
     *
     * @param src     byte[] 待hash的信息
     * @param hashAlg String hash算法类型
     * @param session Session 数字密码服务模块提供的session
     * @return byte[]  hash后信息byte[]
     * @throws PKIException
     */
    public byte[] hash(byte[] src, String hashAlg, Session session) throws PKIException {

        //判断hash算法
        if (!hashAlg.equals(MD5) && !hashAlg.equals(SHA1)) {
            // Only the exact, case-sensitive names MD5 and SHA1 pass this check, so "sha1" or
            // "SHA256" fails here with 850923 before the session is used. A null hashAlg throws
            // NullPointerException instead of a PKIException.
            throw new PKIException("850923", "不支持的文摘算法类型");
        }


        // The whole array is digested in one session call. The raw result is 16 bytes for MD5 and
        // 20 bytes for SHA1.
        byte[] hash = session.digest(new Mechanism(hashAlg), src);


        // The caller gets Base64 text as bytes, not the raw digest: a 20-byte SHA1 value becomes
        // 28 characters and a 16-byte MD5 value becomes 24. The ByHash methods call Base64.decode
        // on their hash argument, so this output can be passed to them directly.
        return Base64.encode(hash);


    }


    /**
     * hash
     *
     * @param sourceFilePath String 待hash的文件路径
     * @param bufferSize     hash过程中用于读取文件内容的缓存长度
     * @param hashAlg        String hash算法类型
     * @param session        Session 数字密码服务模块提供的session
     * @return byte[]  hash后信息byte[]
     * @throws PKIException 850923:不支持的文摘算法类型<br/>
     *                      850924:对文件做HASH失败<br/>
     */
    public byte[] hash(String sourceFilePath, int bufferSize, String hashAlg, Session session)
            throws PKIException {

        //判断hash算法
        if (!hashAlg.equals(MD5) && !hashAlg.equals(SHA1)) {
            // Same algorithm check as the byte-array overload, made before the file is opened, so
            // an unsupported name never touches the file system.
            throw new PKIException("850923", "不支持的文摘算法类型");
        }

        InputStream fis = null;


        try {
            // Only a failure to open the file is mapped to 850924. Errors raised while the session
            // reads the stream come from session.digest itself.
            fis = new FileInputStream(sourceFilePath);
        } catch (FileNotFoundException ex) {
            throw new PKIException("850924", "对文件做HASH失败 " + ex.getMessage(), ex);
        }

        // bufferSize is passed through as the chunk length the session uses while reading the
        // file, so the file need not be held in memory at once.
        byte[] hash = session.digest(new Mechanism(hashAlg), fis, bufferSize);

        // Encoded like the byte-array overload, so both overloads return comparable Base64 values
        // for the same content and algorithm.
        return Base64.encode(hash);

    }


    /**
     * 单签名消息P1签名
     *
     * @param sourceData 待签数据
     * @param signAlg    签名算法，取值：SignatureUtil.MD5_RSA或SHA1_RSA
     * @param privateKey 签名私钥句柄
     * @param session    Session 数字密码服务模块提供的session
     * @return byte[] 签名后信息,需要base64编码的密文数据
     * @throws PKIException 850911:不支持的签名算法
     */
    public byte[] p1SignMessage(byte[] sourceData, String signAlg, JKey privateKey,
                                Session session) throws PKIException {


        // Only MD5_RSA and SHA1_RSA are accepted. Any other name, SHA256_RSA included, fails with
        // 850911 before the key is used.
        if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {

            throw new PKIException("850911", "不支持的签名算法");

        }

        //签名
        byte[] signData = session.sign(new Mechanism(signAlg), privateKey, sourceData);

        // The signature is returned Base64-encoded. p1VerifySignMessage expects exactly this form
        // in signData and decodes it before verifying.
        return Base64.encode(signData);


    }

    /**
     * 单签名消息P1签名
     *
     * @param hash       待签数据的hash值
     * @param signAlg    签名算法，取值：SignatureUtil.MD5_RSA或SHA1_RSA
     * @param privateKey 签名私钥对象
     * @param session    Session 数字密码服务模块提供的session
     * @return byte[]  签名后信息,需要base64编码的密文数据
     * @throws PKIException 850911:不支持的签名算法<br/>
     */
    public byte[] p1SignByHash(byte[] hash, String signAlg, JKey privateKey, Session session)
            throws PKIException {

        // The signature name only selects which digest OID goes into DigestInfo. The hash itself
        // is neither recomputed nor length-checked, so whatever bytes the Base64 argument decodes
        // to are wrapped as given.
        DERObjectIdentifier digestOID = null;

        if (signAlg.equals(MD5_RSA)) {
            digestOID = PKCSObjectIdentifiers.md5;
        } else if (signAlg.equals(SHA1_RSA)) {
            digestOID = PKCSObjectIdentifiers.sha1;
        } else {
            throw new PKIException("850911", "不支持的签名算法");
        }

        // DigestInfo with an explicit NULL parameter is the structure a PKCS#1 v1.5 signature
        // wraps around a digest. Because of Base64.decode, hash must be the encoded form that
        // hash() returns, not raw digest bytes.
        AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(digestOID, new DERNull());
        DigestInfo digestInfo = new DigestInfo(digestAlg, Base64.decode(hash));
        // The DER encoding gives the exact byte string that p1VerifySignByHash rebuilds and
        // compares on the verifying side.
        byte[] bDigestInfo = Parser.writeDERObj2Bytes(digestInfo);
        // This mirrors PKCS#1 v1.5 signing done by hand: the DER DigestInfo is transformed with
        // the private key under PKCS#1 padding instead of passing the message to session.sign.
        byte[] encryptHash = session.encrypt(new Mechanism("RSA/ECB/PKCS1PADDING"), privateKey,
                bDigestInfo);
        // Base64-encoded like p1SignMessage, so p1VerifySignByHash receives the same form as
        // signData.
        return Base64.encode(encryptHash);

    }


    /**
     * 单签名消息P1验签
     *
     * @param sourceData 待签数据
     * @param signData   签名数据,需要base64编码的密文数据
     * @param signAlg    签名算法，取值：SignatureUtil.MD5_RSA或SHA1_RSA
     * @param signerCert 签名者数字证书
     * @param session    Session 数字密码服务模块提供的session
     * @return boolean 是否成功
     * @throws PKIException      850911:不支持的签名算法<br/>
     */
    public boolean p1VerifySignMessage(byte[] sourceData, byte[] signData, String signAlg,
                                       X509Cert signerCert, Session session)
            throws PKIException {

        // Same accepted pair as the signing side. The session derives both the digest and the
        // padding check from this mechanism name.
        if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {

            throw new PKIException("850911", "不支持的签名算法");
        }


        // The session recomputes the digest from sourceData itself. signData is Base64-decoded
        // here, so it must be in the encoded form that p1SignMessage returns.
        boolean verify = session.verifySign(new Mechanism(signAlg), signerCert.getPublicKey(),
                sourceData, Base64.decode(signData));

        // Setting verifyMsgOpt lets getSignedContent and getSigerCert return without error, but
        // this P1 path does not touch signedContent or sigerX509Cert, so they keep what a previous
        // call stored, or null.
        verifyMsgOpt = true;


        return verify;


    }


    /**
     * 单签名消息P1验签
     *
     * @param hash       待签数据的hash值
     * @param signData   签名数据,需要base64编码的密文数据
     * @param signAlg    签名算法，取值：SignatureUtil.MD5_RSA或SHA1_RSA
     * @param signerCert 签名者数字证书
     * @param session    Session 数字密码服务模块提供的session
     * @return boolean  是否成功
     * @throws PKIException 850911:不支持的签名算法<br/>
     */
    public boolean p1VerifySignByHash(byte[] hash, byte[] signData, String signAlg,
                                      X509Cert signerCert, Session session)
            throws PKIException {

        // Same digest selection as p1SignByHash. The rebuilt DigestInfo must match the signer's
        // byte for byte, so both sides must use the same algorithm name and the same hash.
        DERObjectIdentifier digestOID = null;

        if (signAlg.equals(MD5_RSA)) {
            digestOID = PKCSObjectIdentifiers.md5;
        } else if (signAlg.equals(SHA1_RSA)) {
            digestOID = PKCSObjectIdentifiers.sha1;
        } else {
            throw new PKIException("850911", "不支持的签名算法");
        }

        // The expected value is rebuilt exactly as p1SignByHash built it before encrypting: OID
        // plus NULL parameter, then the decoded hash, then DER.
        AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(digestOID, new DERNull());
        DigestInfo digestInfo = new DigestInfo(digestAlg, Base64.decode(hash));
        byte[] bDigestInfo = Parser.writeDERObj2Bytes(digestInfo);
        // With PKCS#1 padding, applying the public key removes the padding and yields the payload
        // the signer transformed, which for a matching signature is the signer's DER DigestInfo.
        byte[] decryptHash = session.decrypt(new Mechanism("RSA/ECB/PKCS1PADDING"),
                signerCert.getPublicKey(), Base64.decode(signData));
        // Set before the comparison, so the flag is on even when the result is false.
        verifyMsgOpt = true;
        // Byte-for-byte comparison, so a mismatch returns false rather than throwing. For example,
        // a signature made with MD5_RSA but checked with SHA1_RSA differs in both the OID and the
        // 16-versus-20-byte digest, so the result is false.
        return Arrays.equals(decryptHash, bDigestInfo);

    }

    /**
     * 消息P7签名
     *
     * @param encapsulated 是否将原文封装到签名数据中（false为分离签名）
     * @param sourceData   原始消息
     * @param signAlg      签名算法，取值：SignatureUtil.MD5_RSA或SHA1_RSA
     * @param privateKey   签名私钥句柄
     * @param signerCert   签名者证书
     * @param session      Session 数字密码服务模块提供的session
     * @exception PKIException
     * 850911:不支持的签名算法<br/>
     @return byte[]  签名的密文数据,需要base64编码的密文数据
     */
    public byte[] p7SignMessage(boolean encapsulated, byte[] sourceData, String signAlg,
                                JKey privateKey, X509Cert[] signerCert,
                                Session session) throws PKIException {


        // 判断签名算法
        if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {

            // Only the two RSA names are allowed. The signature name is then reduced to a bare
            // digest mechanism below, because PKCS7SignedData takes the digest and the key
            // separately.
            throw new PKIException("850911", "不支持的签名算法");

        }

        // A fresh PKCS7SignedData per call, so no signing state carries over between calls on this
        // object.
        PKCS7SignedData p7 = new PKCS7SignedData(session);


        Mechanism mechanism = null;

        // Every name that got past the check and is not MD5_RSA is SHA1_RSA, so the else branch
        // always selects SHA1.
        if (signAlg.equals(SignatureUtil.MD5_RSA)) {
            mechanism = new Mechanism("MD5");
        } else {
            mechanism = new Mechanism("SHA1");
        }

        byte[] signData = null;

        // With encapsulated false the content is left out, giving a detached signature that
        // p7VerifySignMessageDetached checks against the original bytes supplied separately. The
        // whole signerCert array is handed over.
        signData = p7
                .generateSignedData(encapsulated, PKCS7SignedData.DATA, sourceData, mechanism,
                        privateKey, signerCert, null);
        // The structure returned by generateSignedData is passed once more through
        // generateSignedDataContent, and that second result is what gets encoded.
        signData = p7.generateSignedDataContent(signData);


        // Base64 output, the form that loadBase64 expects in every P7 verify and re-sign method of
        // this class.
        return Base64.encode(signData);


    }

    /**
     * 消息P7签名
     *
     * @param encapsulated 是否将原文封装到签名数据中（false为分离签名）
     * @param sourceData   原始消息
     * @param signAlg      签名算法，取值：SignatureUtil.MD5_RSA或SHA1_RSA
     * @param privateKey   签名私钥句柄
     * @param signerCert   签名者证书
     * @param session      Session 数字密码服务模块提供的session
     * @exception PKIException
     * 850911:不支持的签名算法<br/>
     @return byte[]  签名的密文数据,需要base64编码的密文数据
     */
    public byte[] p7SignMessageWithMAC(boolean encapsulated, byte[] sourceData, String signAlg,
                                       JKey privateKey, X509Cert[] signerCert,
                                       Session session) throws PKIException {


        // 判断签名算法
        if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {

            // Same accepted algorithms as p7SignMessage.
            throw new PKIException("850911", "不支持的签名算法");

        }

        // New instance per call, as in p7SignMessage, so repeated signing on one SignatureUtil
        // shares nothing.
        PKCS7SignedData p7 = new PKCS7SignedData(session);


        Mechanism mechanism = null;

        // Same digest mapping as p7SignMessage: MD5_RSA gives MD5 and every other accepted name
        // gives SHA1.
        if (signAlg.equals(SignatureUtil.MD5_RSA)) {
            mechanism = new Mechanism("MD5");
        } else {
            mechanism = new Mechanism("SHA1");
        }

        byte[] signData = null;

        // Same flow as p7SignMessage except that generateSignedDataWithMAC is used. The MAC it
        // carries can be read back through getSignedMAC after p7VerifySignMessage or
        // p7VerifySignMessageDetached, which copy it from PKCS7SignedData.getSignedMAC.
        signData = p7
                .generateSignedDataWithMAC(encapsulated, PKCS7SignedData.DATA, sourceData, mechanism,
                        privateKey, signerCert, null);
        // Passed through generateSignedDataContent as in p7SignMessage before encoding.
        signData = p7.generateSignedDataContent(signData);


        return Base64.encode(signData);


    }


    /**
     * 消息P7签名
     *
     * @param hash       原始消息的Hash值
     * @param signAlg    签名算法，取值：SignatureUtil.MD5_RSA或SHA1_RSA
     * @param privateKey 签名私钥句柄
     * @param signerCert 签名者证书
     * @param session    Session 数字密码服务模块提供的session
     * @return byte[]  签名的密文数据,需要base64编码的密文数据
     * @throws PKIException 850911:不支持的签名算法<br/>
     */
    public byte[] p7SignByHash(byte[] hash, String signAlg, JKey privateKey, X509Cert[] signerCert,
                               Session session) throws PKIException {

        // 判断签名算法
        if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {

            // Checked before hash is decoded, so an unsupported name fails with 850911 even when
            // hash is not valid Base64.
            throw new PKIException("850911", "不支持的签名算法");

        }

        // Fresh PKCS7SignedData, as in the other P7 signing methods.
        PKCS7SignedData p7 = new PKCS7SignedData(session);


        Mechanism mechanism = null;

        // The digest mechanism should match the algorithm that produced hash, for example SHA1_RSA
        // for a value from hash(..., SHA1, ...). Nothing here compares the two.
        if (signAlg.equals(SignatureUtil.MD5_RSA)) {
            mechanism = new Mechanism("MD5");
        } else {
            mechanism = new Mechanism("SHA1");
        }

        byte[] signData = null;

        // generateSignedDataByHash takes the decoded digest instead of the content and has no
        // encapsulated flag, since there is no content here to embed.
        signData = p7.generateSignedDataByHash(PKCS7SignedData.DATA, Base64.decode(hash), mechanism,
                privateKey, signerCert, null);

        // Same final generateSignedDataContent step as the other P7 signing methods.
        signData = p7.generateSignedDataContent(signData);


        return Base64.encode(signData);


    }

    /**
     * 消息P7重签名
     *
     * @param signedData 签名的密文数据,需要base64编码的密文数据
     * @param signAlg    签名算法，取值：SignatureUtil.MD5_RSA或SHA1_RSA
     * @param privateKey 签名私钥句柄
     * @param signerCert 签名者证书
     * @param session    Session 数字密码服务模块提供的session
     * @return byte[]  签名的密文数据,需要base64编码的密文数据
     * @throws PKIException 850911:不支持的签名算法<br/>
     */
    public byte[] p7ReSignMessage(byte[] signedData, String signAlg, JKey privateKey,
                                  X509Cert[] signerCert, Session session) throws PKIException {

        // 判断签名算法
        if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {

            // Validated before signedData is loaded, so a bad algorithm name fails with 850911
            // before any parsing.
            throw new PKIException("850911", "不支持的签名算法");

        }

        PKCS7SignedData p7 = new PKCS7SignedData(session);

        // loadBase64 parses the existing Base64 signature into p7 and must run before
        // reSignSignedData, which works on the structure loaded here.
        p7.loadBase64(signedData);

        Mechanism mechanism = null;

        // The new signer's digest is chosen independently of the digest used by the existing
        // signers.
        if (signAlg.equals(SignatureUtil.MD5_RSA)) {
            mechanism = new Mechanism("MD5");
        } else {
            mechanism = new Mechanism("SHA1");
        }

        byte[] signData = null;

        // No source data is passed, unlike p7ReSignMessageDetached, so this path serves signatures
        // whose content travels inside signedData.
        signData = p7.reSignSignedData(mechanism, privateKey, signerCert, null);
        // Same generateSignedDataContent step as for fresh signatures, so the output can be
        // verified with the same methods.
        signData = p7.generateSignedDataContent(signData);


        return Base64.encode(signData);


    }

    /**
     * 消息分离P7重签名
     *
     * @param srcData    待签数据
     * @param signedData 签名的密文数据,需要base64编码的密文数据
     * @param signAlg    签名算法，取值：SignatureUtil.MD5_RSA或SHA1_RSA
     * @param privateKey 签名私钥句柄
     * @param signerCert 签名者证书
     * @param session    Session 数字密码服务模块提供的session
     * @return byte[]  签名的密文数据,需要base64编码的密文数据
     * @throws PKIException 850911:不支持的签名算法<br/>
     */
    public byte[] p7ReSignMessageDetached(byte[] srcData, byte[] signedData, String signAlg,
                                          JKey privateKey, X509Cert[] signerCert, Session session)
            throws PKIException {

        // 判断签名算法
        if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {

            // Same algorithm check as the other re-sign methods.
            throw new PKIException("850911", "不支持的签名算法");

        }

        PKCS7SignedData p7 = new PKCS7SignedData(session);

        // The existing detached signature is loaded first. Its content is not in it, which is why
        // srcData is also required.
        p7.loadBase64(signedData);

        Mechanism mechanism = null;

        if (signAlg.equals(SignatureUtil.MD5_RSA)) {
            mechanism = new Mechanism("MD5");
        } else {
            mechanism = new Mechanism("SHA1");
        }

        byte[] signData = null;

        // srcData supplies the content that the detached signature does not carry, so the new
        // signer can be computed over it.
        signData = p7.reSignSignedData(srcData, mechanism, privateKey, signerCert, null);
        signData = p7.generateSignedDataContent(signData);

        // Base64 like every other P7 result in this class.
        return Base64.encode(signData);

    }

    /**
     * 消息P7重签名
     *
     * @param hash       原消息的Hash
     * @param signedData 签名的密文数据,需要base64编码的密文数据
     * @param signAlg    签名算法，取值：SignatureUtil.MD5_RSA或SHA1_RSA
     * @param privateKey 签名私钥句柄
     * @param signerCert 签名者证书
     * @param session    Session 数字密码服务模块提供的session
     * @return byte[]  签名的密文数据,需要base64编码的密文数据
     * @throws PKIException 850911:不支持的签名算法<br/>
     */
    public byte[] p7ReSignByHash(byte[] hash, byte[] signedData, String signAlg, JKey privateKey,
                                 X509Cert[] signerCert, Session session) throws PKIException {

        // 判断签名算法
        if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {

            // Same algorithm check as the other re-sign methods.
            throw new PKIException("850911", "不支持的签名算法");

        }

        PKCS7SignedData p7 = new PKCS7SignedData(session);

        // The existing signature is loaded before the new signer is added, as in p7ReSignMessage.
        p7.loadBase64(signedData);

        Mechanism mechanism = null;

        if (signAlg.equals(SignatureUtil.MD5_RSA)) {
            mechanism = new Mechanism("MD5");
        } else {
            mechanism = new Mechanism("SHA1");
        }

        byte[] signData = null;

        // The new signer is built from the decoded digest rather than from content. hash must be
        // Base64 and must be a digest of the same content the existing signers covered.
        signData = p7.reSignSignedDataByHash(Base64.decode(hash), mechanism, privateKey, signerCert,
                null);
        signData = p7.generateSignedDataContent(signData);


        return Base64.encode(signData);

    }

    /**
     * 消息分离P7验签
     *
     * @param sourceData 待验签的数据
     * @param signData   签名的密文数据,需要base64编码的密文数据
     * @param session    Session 数字密码服务模块提供的session
     * @return boolean 是否成功
     * @throws PKIException
     */
    public boolean p7VerifySignMessageDetached(byte[] sourceData, byte[] signData, Session session)
            throws PKIException {

        // A new PKCS7SignedData per verification, so nothing parsed by an earlier call leaks into
        // this one.
        PKCS7SignedData p7 = new PKCS7SignedData(session);

        // signData must be the Base64 form produced by the P7 signing methods.
        p7.loadBase64(signData);

        // sourceData is supplied separately because a detached structure does not carry it.
        boolean verifyed = p7.verifyP7SignedData(sourceData);

        // The MAC is copied whether or not verification succeeded, and it replaces any value left
        // by an earlier verification.
        signedMAC = p7.getSignedMAC();


        // Only verifyMsgOpt is set, and verifyFileOpt keeps its value. getSigerCert checks
        // verifyMsgOpt first, so this result takes precedence over an earlier file verification.
        verifyMsgOpt = true;


        // signedContent is not updated here, so getSignedContent after this call returns what an
        // earlier p7VerifySignMessage stored, or null.
        sigerX509Cert = p7.getSignerCerts();

        return verifyed;

    }

    /**
     * 消息分离P7验签
     *
     * @param hash     待验签的数据的Hash值
     * @param signData 签名的密文数据,需要base64编码的密文数据
     * @param session  Session 数字密码服务模块提供的session
     * @return boolean  是否成功
     * @throws PKIException
     */
    public boolean p7VerifySignByHash(byte[] hash, byte[] signData, Session session)
            throws PKIException {

        PKCS7SignedData p7 = new PKCS7SignedData(session);

        // Same Base64 requirement for signData as the other message verifications.
        p7.loadBase64(signData);

        // Only the supplied digest is compared against the signature. hash is Base64-decoded
        // first, so it must be in the form hash() returns.
        boolean verifyed = p7.verifyP7SignedDataByHash(Base64.decode(hash));


        // signedMAC and signedContent are left unchanged by this path, so getSignedMAC reports
        // whatever an earlier verification recorded.
        verifyMsgOpt = true;


        // The signer certificates are refreshed, so getSigerCert reflects this signature.
        sigerX509Cert = p7.getSignerCerts();


        return verifyed;


    }


    /**
     * 消息P7验签
     *
     * @param signData 签名的密文数据,需要base64编码的密文数据
     * @param session  Session 数字密码服务模块提供的session
     * @return boolean 是否成功
     * @throws PKIException
     */
    public boolean p7VerifySignMessage(byte[] signData, Session session)
            throws PKIException {

        PKCS7SignedData p7 = new PKCS7SignedData(session);

        // The signature is expected to carry its content, since no source is supplied.
        p7.loadBase64(signData);

        // The no-argument verify checks the signers against the content embedded in the loaded
        // signature.
        boolean verifyed = p7.verifyP7SignedData();

        // Stored regardless of the verification result.
        signedMAC = p7.getSignedMAC();

        // Set even when verification failed, so the getters still return this call's data
        // afterwards.
        verifyMsgOpt = true;

        // 恢复签名数据
        signedContent = p7.getContent();

        // 签名者证书
        sigerX509Cert = p7.getSignerCerts();

        // The return value is the only signal of failure: content, certificates and MAC are
        // recorded either way.
        return verifyed;

    }


    /**
     * 获取被签名的消息内容
     *
     * @return byte[] 被签名的消息内容
     * @throws PKIException
     */
    public byte[] getSignedContent() throws PKIException {

        // Only p7VerifySignMessage fills signedContent. The other message verifications also set
        // this flag, so after them this returns whatever an earlier call stored, or null.
        if (verifyMsgOpt) {
            return signedContent;
        }


        // Also thrown after a file or time-stamp verification, because those clear verifyMsgOpt.
        throw new PKIException("850913", "没有执行验签名操作");


    }


    /**
     * 获得签名数据中的签名者证书列表<br/>
     * 需要在verify方法之后执行<br/>
     *
     * @return X509Cert[]  签名者证书列表
     * @throws PKIException
     */

    public X509Cert[] getSigerCert() throws PKIException {

        // Message results take precedence because verifyMsgOpt is checked first. File and
        // time-stamp verifications clear verifyMsgOpt, so after one of them the else-if branch
        // runs.
        if (verifyMsgOpt) {
            return sigerX509Cert;
        } else if (verifyFileOpt) {

            // signerCertsList holds every certificate in the signature's store, not only those
            // matched to signers, so the array can contain more entries than there were signers.
            int size = signerCertsList.size();

            // An empty store yields null rather than an empty array, so callers must check for
            // null before reading length.
            if (size == 0) {
                return null;
            }

            // Rebuilt from the list on every call, overwriting whatever a message verification
            // stored in the same field.
            sigerX509Cert = new X509Cert[size];


            for (int i = 0; i < size; i++) {

                try {
                    // Each entry is a JCA X509Certificate taken from the parser's store. Its DER
                    // encoding is re-parsed into the X509Cert type this class returns.
                    sigerX509Cert[i] = new X509Cert(
                            ((X509Certificate) signerCertsList.get(i)).getEncoded());
                } catch (CertificateEncodingException ex) {
                    // A certificate that cannot be encoded aborts the whole conversion with
                    // 850915, and the partly filled array stays in sigerX509Cert.
                    throw new PKIException("850915", "获得签名者证书的X509Certificate编码失败 "
                            + ex.getMessage(), ex);
                }

            }

            return sigerX509Cert;


        } else {
            throw new PKIException("850913", "没有执行验签名操作");
        }

    }


    /**
     * P7文件签名（会对原文件计算一次HASH，计算HASH的分批数据长度由参数调整）<br/>
     * P7-A-M<br/>
     *
     * @param encapsulated 是否将原文封装到签名文件中（false为分离签名）
     * @param srcFilePath  待签的文件的路径
     * @param signFilePath 生成的签名文件的路径
     * @param bufferSize   对待签名数据做HASH时，小批量HASH计算时的数据Buffer大小
     * @param signAlg      签名算法，取值：SignatureUtil.MD5_RSA或SHA1_RSA
     * @param privateKey   签名证书私钥句柄
     * @param signerCert   签名者证书
     * @param session      Session 数字密码服务模块提供的session
     * @throws PKIException
     */

    public void p7SignFile(boolean encapsulated, String srcFilePath, String signFilePath,
                           int bufferSize, String signAlg, JKey privateKey, X509Cert signerCert,
                           Session session) throws PKIException {

        // Checked first, so nothing is created on disk for an unsupported algorithm.
        if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {

            throw new PKIException("850911", "不支持的签名算法");
        }

        // A new streaming generator per call. The signer and the certificates must be registered
        // before open(), because the signature is produced while content streams through the
        // returned stream.
        CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);

        // Starts as SHA1 and is then reassigned by the branch below. Since the check passed,
        // MD5_RSA maps to the MD5 OID and everything else to SHA1.
        String digestOID = PKCSObjectIdentifiers.sha1.getId();

        if (signAlg.equals(SignatureUtil.MD5_RSA)) {

            digestOID = PKCSObjectIdentifiers.md5.getId();

        } else {

            digestOID = PKCSObjectIdentifiers.sha1.getId();

        }

        try {
            // The three-argument addSigner leaves the signed attributes to the generator.
            // p7SignFileWithMAC passes its own attribute generator instead.
            gen.addSigner(privateKey, signerCert, digestOID);
        } catch (InvalidKeyException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (NoSuchProviderException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }

        // Only the signer's own certificate is embedded, with no chain certificates.
        List certList = new ArrayList();

        certList.add(Parser.convertX509Cert(signerCert));

        CertStore certs = null;

        try {
            // A Collection CertStore from the provider named "BC" wraps the list for the
            // generator. If that provider is not registered, the NoSuchProviderException is
            // reported as 850912.
            certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList),
                    "BC");
        } catch (NoSuchProviderException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }

        try {
            // Must precede gen.open, since certificates are part of what the generator writes.
            gen.addCertificatesAndCRLs(certs);
        } catch (CMSException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (CertStoreException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }

        File file = new File(signFilePath);
        FileOutputStream fos = null;

        try {
            // The signature file is created or truncated before any content is read. A missing
            // source file is only noticed later, inside the streaming block.
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }

        try {

            // encapsulated true embeds the file bytes in the output, while false writes a detached
            // signature for p7VerifySignFileDetached to check against the source file. Every byte
            // written to sigOut feeds the signer's digest.
            OutputStream sigOut = gen.open(fos, encapsulated);

            // Buffers writes into the signing stream in blocks of bufferSize. Closing bfOut later
            // flushes the remainder and closes sigOut.
            BufferedOutputStream bfOut = new BufferedOutputStream(sigOut, bufferSize);

            FileInputStream srcFIS = new FileInputStream(srcFilePath);

            BufferedInputStream srcBufIS = new BufferedInputStream(srcFIS, bufferSize);

            // On a freshly opened FileInputStream, available() reports the bytes left in the file
            // and is used as the expected total. A zero-length file skips the loop and still
            // yields a signature over empty content.
            int fileLen = srcFIS.available();

            int readTotalLen = 0;

            byte[] data = new byte[bufferSize];

            int readLen;

            // Copies until the expected count is reached. Example with bufferSize 512 and a
            // 1300-byte file: reads of 512, 512 and 276 bring readTotalLen to 1300 and the loop
            // stops. A read returning fewer bytes only adds iterations.
            while (readTotalLen < fileLen) {
                readLen = srcBufIS.read(data);
                if (readLen != -1) {
                    bfOut.write(data, 0, readLen);
                    readTotalLen += readLen;
                } else {
                    // End of stream before the expected length is treated as a read error. The
                    // catch below turns it into 850912.
                    if (fileLen != readTotalLen) {
                        throw new Exception("读取原文数据错误");
                    }
                    break;
                }
            }

            // bfOut.close() must come before fos.close(): it flushes the last buffered bytes and
            // closes the signing stream, which completes the signature before the file is closed.
            srcBufIS.close();
            bfOut.close();
            fos.close();

        } catch (Exception ex) {
            // Every failure while streaming, including I/O errors and the short-read check, is
            // reported as 850912.
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }


    }


    /**
     * P7文件签名，签名属性中携带MAC地址（会对原文件计算一次HASH，计算HASH的分批数据长度由参数调整）<br/>
     * P7-A-MA<br/>
     *
     * @param encapsulated 是否将原文封装到签名文件中（false为分离签名）
     * @param srcFilePath  待签的文件的路径
     * @param signFilePath 生成的签名文件的路径
     * @param bufferSize   对待签名数据做HASH时，小批量HASH计算时的数据Buffer大小
     * @param signAlg      签名算法，取值：SignatureUtil.MD5_RSA或SHA1_RSA
     * @param privateKey   签名证书私钥句柄
     * @param signerCert   签名者证书
     * @param session      Session 数字密码服务模块提供的session
     * @throws PKIException
     */
    public void p7SignFileWithMAC(boolean encapsulated, String srcFilePath, String signFilePath,
                                  int bufferSize, String signAlg, JKey privateKey,
                                  X509Cert signerCert, Session session) throws PKIException {

        // Same algorithm check as p7SignFile.
        if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {

            throw new PKIException("850911", "不支持的签名算法");
        }

        // Set up like p7SignFile. The difference lies only in the signed attributes added below.
        CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);

        // Same OID selection as p7SignFile: MD5 for MD5_RSA, otherwise SHA1.
        String digestOID = PKCSObjectIdentifiers.sha1.getId();

        if (signAlg.equals(SignatureUtil.MD5_RSA)) {

            digestOID = PKCSObjectIdentifiers.md5.getId();

        } else {

            digestOID = PKCSObjectIdentifiers.sha1.getId();

        }

        // The attribute value is read from MACAddressUtil.getMacAddress() on each call, so it
        // reflects the result of that call.
        try {
            //添加MAC地址属性
            final DERObjectIdentifier authMACAddressID =
                    PKCSObjectIdentifiers.id_ct_MACAddress;
            // Plain concatenation places CFCA_MAC_ID directly before the address text.
            final String strAuthMACAddress =
                    SignatureUtil.CFCA_MAC_ID + MACAddressUtil.getMacAddress();
            // getBytes() without a charset encodes the text in the platform default encoding.
            final DEROctetString derOctetMACAddress =
                    new DEROctetString(strAuthMACAddress.getBytes());
            // Attribute values form a SET, here holding a single OCTET STRING.
            final DERSet authOctetMACAddress = new DERSet(derOctetMACAddress);

            final ASN1EncodableVector authMacAddressVect = new ASN1EncodableVector();
            authMacAddressVect.add(authMACAddressID);
            authMacAddressVect.add(authOctetMACAddress);

            // SEQUENCE { attribute OID, SET of values } is the layout of a CMS Attribute, so
            // AttributeTable can read it as one attribute keyed by id_ct_MACAddress.
            final DERSequence authMacAddressSeq = new DERSequence(authMacAddressVect);

            // The table is built from a vector of attributes, and this vector holds just the MAC
            // attribute.
            final ASN1EncodableVector authMacAddVecFinal = new ASN1EncodableVector();
            authMacAddVecFinal.add(authMacAddressSeq);

            final AttributeTable attTable = new AttributeTable(authMacAddVecFinal);

            // The generator is seeded with this table, so the MAC attribute becomes one of the
            // signed attributes covered by the signature.
            CMSAttributeTableGenerator signedAttrGenerator = new DefaultSignedAttributeTableGenerator(
                    attTable);
            // The signer is registered with the attribute generator, which is the difference from
            // p7SignFile.
            gen.addSigner(privateKey, signerCert, digestOID, signedAttrGenerator, null);
        } catch (InvalidKeyException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (NoSuchProviderException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (IOException e) {
            // An encoding failure while building the attribute is mapped to 850614, unlike the
            // 850912 used everywhere else in this method.
            throw new PKIException("850614", "产生签名数据包失败", e);
        }

        // Only the signer certificate is embedded, as in p7SignFile.
        List certList = new ArrayList();

        certList.add(Parser.convertX509Cert(signerCert));

        CertStore certs = null;

        try {
            // Same "BC" Collection store as p7SignFile.
            certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList),
                    "BC");
        } catch (NoSuchProviderException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }

        try {
            gen.addCertificatesAndCRLs(certs);
        } catch (CMSException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (CertStoreException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }

        File file = new File(signFilePath);
        FileOutputStream fos = null;

        try {
            // The output file is opened only after the signer and certificates are configured.
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }

        try {

            // From here on the streaming copy matches p7SignFile, including the available()-based
            // length check.
            OutputStream sigOut = gen.open(fos, encapsulated);

            BufferedOutputStream bfOut = new BufferedOutputStream(sigOut, bufferSize);

            FileInputStream srcFIS = new FileInputStream(srcFilePath);

            BufferedInputStream srcBufIS = new BufferedInputStream(srcFIS, bufferSize);

            int fileLen = srcFIS.available();

            int readTotalLen = 0;

            byte[] data = new byte[bufferSize];

            int readLen;

            // Same copy loop as p7SignFile: stops once fileLen bytes are written, and treats an
            // early end of stream as an error.
            while (readTotalLen < fileLen) {
                readLen = srcBufIS.read(data);
                if (readLen != -1) {
                    bfOut.write(data, 0, readLen);
                    readTotalLen += readLen;
                } else {
                    if (fileLen != readTotalLen) {
                        throw new Exception("读取原文数据错误");
                    }
                    break;
                }
            }

            srcBufIS.close();
            // Closing the signing stream before fos completes the signature, including the MAC
            // attribute.
            bfOut.close();
            fos.close();

        } catch (Exception ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }

    }

    /**
     * P7分离签名输出到消息（会对原文件计算一次HASH，计算HASH的分批数据长度由参数调整）<br/>
     * P7-AFM-M<br/>
     *
     * @param srcFilePath 待签的文件的路径
     * @param bufferSize  对待签名数据做HASH时，小批量HASH计算时的数据Buffer大小
     * @param signAlg     签名算法，取值：SignatureUtil.MD5_RSA或SHA1_RSA
     * @param privateKey  签名证书私钥句柄
     * @param signerCert  签名者证书
     * @param session     Session 数字密码服务模块提供的session
     * @return byte[]  签名的分离签名信息
     * @throws PKIException
     */
    public byte[] p7SignFileDetachedOutMsg(String srcFilePath, int bufferSize, String signAlg,
                                           JKey privateKey, X509Cert signerCert,
                                           Session session)
            throws PKIException {

        // Same algorithm check as the other file-signing methods.
        if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {

            throw new PKIException("850911", "不支持的签名算法");
        }

        // Configured exactly like p7SignFile. Only the output target and the detached flag differ.
        CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);

        String digestOID = PKCSObjectIdentifiers.sha1.getId();

        if (signAlg.equals(SignatureUtil.MD5_RSA)) {

            digestOID = PKCSObjectIdentifiers.md5.getId();

        } else {

            digestOID = PKCSObjectIdentifiers.sha1.getId();

        }

        try {
            // Default signed attributes, as in p7SignFile.
            gen.addSigner(privateKey, signerCert, digestOID);
        } catch (InvalidKeyException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (NoSuchProviderException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }

        List certList = new ArrayList();

        // Only the signer certificate goes into the output.
        certList.add(Parser.convertX509Cert(signerCert));

        CertStore certs = null;

        try {
            certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList),
                    "BC");
        } catch (NoSuchProviderException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }

        try {
            // Must be registered before gen.open below.
            gen.addCertificatesAndCRLs(certs);
        } catch (CMSException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (CertStoreException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }

        // The signature is collected in memory rather than in a file. The content is never
        // embedded, so its size does not grow with the source file.
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();

        try {

            // false is fixed here, so this method always produces a detached signature and has no
            // encapsulated parameter.
            OutputStream sigOut = gen.open(byteArrayOS, false);

            BufferedOutputStream bfOut = new BufferedOutputStream(sigOut, bufferSize);

            FileInputStream srcFIS = new FileInputStream(srcFilePath);

            BufferedInputStream srcBufIS = new BufferedInputStream(srcFIS, bufferSize);

            // Expected length of the source file, as in p7SignFile.
            int fileLen = srcFIS.available();

            int readTotalLen = 0;

            byte[] data = new byte[bufferSize];

            int readLen;

            // Same copy loop and short-read check as p7SignFile.
            while (readTotalLen < fileLen) {
                readLen = srcBufIS.read(data);
                if (readLen != -1) {
                    bfOut.write(data, 0, readLen);
                    readTotalLen += readLen;
                } else {
                    if (fileLen != readTotalLen) {
                        throw new Exception("读取原文数据错误");
                    }
                    break;
                }
            }

            srcBufIS.close();
            // Closing bfOut finishes the signature into byteArrayOS before toByteArray is read
            // below.
            bfOut.close();
            byteArrayOS.close();

        } catch (Exception ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }

        // Base64 output is the form that p7VerifySignFileDetachedOutMsg and
        // p7ReSignFileDetachedOutMsg decode.
        return Base64.encode(byteArrayOS.toByteArray());

    }


    /**
     * P7分离签名输出到消息，签名属性中携带MAC地址（会对原文件计算一次HASH，计算HASH的分批数据长度由参数调整）<br/>
     * P7-AFM-MA<br/>
     *
     * @param srcFilePath 待签的文件的路径
     * @param bufferSize  对待签名数据做HASH时，小批量HASH计算时的数据Buffer大小
     * @param signAlg     签名算法，取值：SignatureUtil.MD5_RSA或SHA1_RSA
     * @param privateKey  签名证书私钥句柄
     * @param signerCert  签名者证书
     * @param session     Session 数字密码服务模块提供的session
     * @return byte[]  签名的分离签名信息
     * @throws PKIException
     */
    public byte[] p7SignFileDetachedOutMsgWithMAC(String srcFilePath, int bufferSize, String signAlg,
                                                  JKey privateKey, X509Cert signerCert,
                                                  Session session)
            throws PKIException {

        // Same algorithm check as the other file-signing methods.
        if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {

            throw new PKIException("850911", "不支持的签名算法");
        }

        // Configured like p7SignFileDetachedOutMsg, with the MAC attribute added to the signer.
        CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);

        String digestOID = PKCSObjectIdentifiers.sha1.getId();

        if (signAlg.equals(SignatureUtil.MD5_RSA)) {

            digestOID = PKCSObjectIdentifiers.md5.getId();

        } else {

            digestOID = PKCSObjectIdentifiers.sha1.getId();

        }

        // The MAC attribute is built exactly as in p7SignFileWithMAC: CFCA_MAC_ID plus the
        // address, wrapped as one CMS Attribute in a seeded signed-attribute generator.
        try {
            //添加MAC地址属性
            final DERObjectIdentifier authMACAddressID =
                    PKCSObjectIdentifiers.id_ct_MACAddress;
            final String strAuthMACAddress =
                    SignatureUtil.CFCA_MAC_ID + MACAddressUtil.getMacAddress();
            final DEROctetString derOctetMACAddress =
                    new DEROctetString(strAuthMACAddress.getBytes());
            final DERSet authOctetMACAddress = new DERSet(derOctetMACAddress);

            final ASN1EncodableVector authMacAddressVect = new ASN1EncodableVector();
            authMacAddressVect.add(authMACAddressID);
            authMacAddressVect.add(authOctetMACAddress);

            final DERSequence authMacAddressSeq = new DERSequence(authMacAddressVect);

            final ASN1EncodableVector authMacAddVecFinal = new ASN1EncodableVector();
            authMacAddVecFinal.add(authMacAddressSeq);

            final AttributeTable attTable = new AttributeTable(authMacAddVecFinal);

            CMSAttributeTableGenerator signedAttrGenerator = new DefaultSignedAttributeTableGenerator(
                    attTable);
            gen.addSigner(privateKey, signerCert, digestOID, signedAttrGenerator, null);
        } catch (InvalidKeyException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (NoSuchProviderException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (IOException e) {
            // Attribute encoding errors use 850614, and all other failures in this method use
            // 850912.
            throw new PKIException("850614", "产生签名数据包失败", e);
        }

        List certList = new ArrayList();

        // Only the signer certificate is embedded.
        certList.add(Parser.convertX509Cert(signerCert));

        CertStore certs = null;

        try {
            certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList),
                    "BC");
        } catch (NoSuchProviderException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }

        try {
            gen.addCertificatesAndCRLs(certs);
        } catch (CMSException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        } catch (CertStoreException ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }

        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();

        try {

            // Always detached, as in p7SignFileDetachedOutMsg.
            OutputStream sigOut = gen.open(byteArrayOS, false);

            BufferedOutputStream bfOut = new BufferedOutputStream(sigOut, bufferSize);

            FileInputStream srcFIS = new FileInputStream(srcFilePath);

            BufferedInputStream srcBufIS = new BufferedInputStream(srcFIS, bufferSize);

            int fileLen = srcFIS.available();

            int readTotalLen = 0;

            byte[] data = new byte[bufferSize];

            int readLen;

            // Same copy loop and short-read check as the other file-signing methods.
            while (readTotalLen < fileLen) {
                readLen = srcBufIS.read(data);
                if (readLen != -1) {
                    bfOut.write(data, 0, readLen);
                    readTotalLen += readLen;
                } else {
                    if (fileLen != readTotalLen) {
                        throw new Exception("读取原文数据错误");
                    }
                    break;
                }
            }

            srcBufIS.close();
            // Closing bfOut completes the signature into memory before the buffer is read.
            bfOut.close();
            byteArrayOS.close();

        } catch (Exception ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }

        // Base64, ready for p7VerifySignFileDetachedOutMsg.
        return Base64.encode(byteArrayOS.toByteArray());

    }

    /**
     * P7分离签名重签名（会对原文件计算一次HASH，计算HASH的分批数据长度由参数调整），输出为文件<br/>
     * P7-AFM-M<br/>
     *
     * @param srcFilePath       待签的文件的路径
     * @param origiSignFilePath 原始签名文件路径
     * @param reSignFilePath    重签名文件路径
     * @param bufferSize        对待签名数据做HASH时，小批量HASH计算时的数据Buffer大小
     * @param signAlg           签名算法，取值：SignatureUtil.MD5_RSA或SHA1_RSA
     * @param privateKey        签名证书私钥句柄
     * @param signerCert        签名者证书
     * @param session           Session 数字密码服务模块提供的session
     * @throws PKIException
     */
    public void p7ReSignFileDetached(String srcFilePath, String origiSignFilePath,
                                     String reSignFilePath, int bufferSize, String signAlg,
                                     JKey privateKey, X509Cert signerCert,
                                     Session session) throws PKIException {

        // Checked before either file is opened.
        if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {

            throw new PKIException("850911", "不支持的签名算法");
        }

        try {
            // The original signature file is opened here. Any failure from this point on is
            // reported as 850912.
            FileInputStream signData = new FileInputStream(origiSignFilePath);

            BufferedInputStream bis = new BufferedInputStream(signData, bufferSize);

            // The whole original signature is parsed into a CMSSignedData, rather than streamed
            // with the parser the verification methods use.
            CMSSignedData originalSignedData = new CMSSignedData(bis);

            // Certificates already in the original are kept, so the result still carries them
            // alongside the new signer's.
            CertStore originalCertCrlStore = originalSignedData.getCertificatesAndCRLs("Collection",
                    "BC");

            // The existing signer infos are copied as they are and not re-verified. Only the new
            // signer is computed from the source file.
            SignerInformationStore originalSignerInfo = originalSignedData.getSignerInfos();

            // A null selector returns every certificate in the store.
            Collection certStore = originalCertCrlStore.getCertificates(null);

            String digestOID = PKCSObjectIdentifiers.sha1.getId();

            // The new signer's digest follows signAlg, whatever the original signers used.
            if (signAlg.equals(SignatureUtil.MD5_RSA)) {

                digestOID = PKCSObjectIdentifiers.md5.getId();

            } else {

                digestOID = PKCSObjectIdentifiers.sha1.getId();

            }

            // The output file is created before the generator is configured.
            FileOutputStream fos = new FileOutputStream(reSignFilePath);

            CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);

            // The new signer is registered first and the original signer infos second, so both
            // sets end up in the output.
            gen.addSigner(privateKey, signerCert, digestOID);

            gen.addSigners(originalSignerInfo);

            List certList = new ArrayList();

            // The new signer's certificate goes first, followed by all original certificates. A
            // certificate already in the original is added again.
            certList.add(Parser.convertX509Cert(signerCert));

            certList.addAll(certStore);

            CertStore newCerts = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(certList),
                    "BC");

            gen.addCertificatesAndCRLs(newCerts);

            // The one-argument open() is used with no encapsulation flag. The source file streams
            // through it so the new signer's digest covers the same content the original signers
            // signed.
            OutputStream sigOut = gen.open(fos);

            BufferedOutputStream bfOut = new BufferedOutputStream(sigOut, bufferSize);

            FileInputStream srcFIS = new FileInputStream(srcFilePath);

            BufferedInputStream srcBufIS = new BufferedInputStream(srcFIS, bufferSize);

            // The expected length of the source file drives the loop, as in the signing methods.
            int fileLen = srcFIS.available();

            int readTotalLen = 0;

            byte[] data = new byte[bufferSize];

            int readLen;

            // Same copy loop as the signing methods. Reaching end of stream early fails with the
            // message below.
            while (readTotalLen < fileLen) {
                readLen = srcBufIS.read(data);
                if (readLen != -1) {
                    bfOut.write(data, 0, readLen);
                    readTotalLen += readLen;
                } else {
                    if (fileLen != readTotalLen) {
                        throw new Exception("读取数据错误");
                    }
                    break;
                }
            }

            // bfOut is closed after the source stream and before fos, so the combined signature is
            // complete before the file is closed.
            srcBufIS.close();
            bfOut.close();
            bis.close();
            fos.close();

        } catch (Exception ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }

    }

    /**
     * P7分离签名重签名（会对原文件计算一次HASH，计算HASH的分批数据长度由参数调整），输出到消息<br/>
     * P7-AFM-M<br/>
     *
     * @param srcFilePath    待签的文件的路径
     * @param origiSignData  原始P7签名消息
     * @param bufferSize     对待签名数据做HASH时，小批量HASH计算时的数据Buffer大小
     * @param signAlg        签名算法，取值：SignatureUtil.MD5_RSA或SHA1_RSA
     * @param privateKey     签名证书私钥句柄
     * @param signerCert     签名者证书
     * @param session        Session 数字密码服务模块提供的session
     * @return byte[]  分离P7签名信息
     * @throws PKIException
     */
    public byte[] p7ReSignFileDetachedOutMsg(String srcFilePath, byte[] origiSignData,
                                             int bufferSize, String signAlg,
                                             JKey privateKey, X509Cert signerCert,
                                             Session session) throws PKIException {

        // Same algorithm check as p7ReSignFileDetached.
        if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {

            throw new PKIException("850911", "不支持的签名算法");
        }

        try {
            // origiSignData must be Base64. It is decoded and parsed from memory, and bufferSize
            // only sizes the buffered wrapper.
            ByteArrayInputStream byteArrayIS = new ByteArrayInputStream(Base64.decode(origiSignData));

            BufferedInputStream bis = new BufferedInputStream(byteArrayIS, bufferSize);

            // Fully parsed, as in p7ReSignFileDetached.
            CMSSignedData originalSignedData = new CMSSignedData(bis);

            CertStore originalCertCrlStore = originalSignedData.getCertificatesAndCRLs("Collection",
                    "BC");

            // The original signers are carried over without being verified.
            SignerInformationStore originalSignerInfo = originalSignedData.getSignerInfos();

            Collection certStore = originalCertCrlStore.getCertificates(null);

            // The new signer's digest follows signAlg.
            String digestOID = PKCSObjectIdentifiers.sha1.getId();

            if (signAlg.equals(SignatureUtil.MD5_RSA)) {

                digestOID = PKCSObjectIdentifiers.md5.getId();

            } else {

                digestOID = PKCSObjectIdentifiers.sha1.getId();

            }

            // The combined signature is built in memory instead of a file.
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();

            CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);

            // New signer first, original signer infos after, matching p7ReSignFileDetached.
            gen.addSigner(privateKey, signerCert, digestOID);

            gen.addSigners(originalSignerInfo);

            List certList = new ArrayList();

            certList.add(Parser.convertX509Cert(signerCert));

            // All original certificates are appended after the new signer's.
            certList.addAll(certStore);

            CertStore newCerts = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(certList),
                    "BC");

            gen.addCertificatesAndCRLs(newCerts);

            // Same one-argument open as the file variant.
            OutputStream sigOut = gen.open(byteArrayOS);

            BufferedOutputStream bfOut = new BufferedOutputStream(sigOut, bufferSize);

            FileInputStream srcFIS = new FileInputStream(srcFilePath);

            BufferedInputStream srcBufIS = new BufferedInputStream(srcFIS, bufferSize);

            int fileLen = srcFIS.available();

            int readTotalLen = 0;

            byte[] data = new byte[bufferSize];

            int readLen;

            // Same copy loop and short-read check as the other file methods.
            while (readTotalLen < fileLen) {
                readLen = srcBufIS.read(data);
                if (readLen != -1) {
                    bfOut.write(data, 0, readLen);
                    readTotalLen += readLen;
                } else {
                    if (fileLen != readTotalLen) {
                        throw new Exception("读取数据错误");
                    }
                    break;
                }
            }

            srcBufIS.close();
            // bfOut must be closed before toByteArray so the signer information is in the buffer.
            bfOut.close();
            bis.close();
            byteArrayOS.close();

            // Returned inside the try, after the streams are closed. Any failure returns nothing
            // and raises 850912 instead.
            return Base64.encode(byteArrayOS.toByteArray());
        } catch (Exception ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }

    }


    /**
     * P7分离签名验签<br/>
     *
     * @param srcFilePath 带验签的文件的路径
     * @param signFilePath 签名文件的路径
     * @param bufferSize 读取签名文件内容数据，用于做HASH时的Buffer大小
     * @param session Session 数字密码服务模块提供的session
     * @return boolean 是否成功
     * @throws PKIException
     */
    public boolean p7VerifySignFileDetached(String srcFilePath, String signFilePath,
                                            int bufferSize, Session session)
            throws PKIException {

        // Clearing verifyMsgOpt makes getSigerCert read the certificate list this method builds,
        // not an earlier message result.
        verifyMsgOpt = false;

        FileInputStream fis = null;

        try {
            // A missing signature file and a missing source file both map to 850914.
            fis = new FileInputStream(signFilePath);
        } catch (FileNotFoundException ex) {
            throw new PKIException("850914", "解析文件签名失败 " + ex.getMessage(), ex);
        }

        // bufferSize sizes the buffered reader over the signature file.
        BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);

        // 原文文件流
        FileInputStream srcFis = null;
        try {
            srcFis = new FileInputStream(srcFilePath);
        } catch (FileNotFoundException ex) {
            throw new PKIException("850914", "解析文件签名失败 " + ex.getMessage(), ex);
        }

        // The source file is wrapped as content of type data so the parser can pair it with the
        // detached signature.
        CMSTypedStream cmsTypeStream = new CMSTypedStream(PKCSObjectIdentifiers.data.getId(), srcFis,
                bufferSize);

        CMSSignedDataParser sp = null;
        boolean verify = false;
        try {
            // The two-argument parser takes the separate content first and the signature stream
            // second.
            sp = new CMSSignedDataParser(cmsTypeStream, bis);

            // The source must be read through completely before signer infos are taken, so the
            // content digests exist when the signers are checked.
            sp.getSignedContent().drain();

            // Certificates and CRLs come from the signature itself, through the provider named
            // "BC".
            CertStore certStore = sp.getCertificatesAndCRLs("Collection", "BC");

            SignerInformationStore signers = sp.getSignerInfos();

            Collection c = signers.getSigners();

            Iterator it = c.iterator();

            // 遍历所有签名信息
            while (it.hasNext()) {
                SignerInformation signer = (SignerInformation) it.next();

                // Each signer's certificate is looked up in the embedded store by its signer
                // identifier. Only the first match is used, and no match makes next() throw
                // NoSuchElementException, reported as 850914.
                Collection certCollection = certStore.getCertificates(signer.getSID());


                Iterator certIt = certCollection.iterator();
                X509Certificate cert = (X509Certificate) certIt.next();

                // verify holds the most recent signer's result, and the loop stops at the first
                // failure. So true means every signer verified, and an empty signer set returns
                // false.
                verify = signer.verify(cert, "BC");

                // A failed signer breaks out before its MAC is recorded. signedMAC therefore ends
                // as the value from the last signer that verified, or keeps what a previous call
                // left.
                if (!verify) {
                    break;
                }

                // 记录签名中携带的MAC信息
                signedMAC = signer.getSignedMAC();


            }

            // All certificates in the store are kept, not only those matched to signers.
            // getSigerCert converts them later.
            Collection certColl = certStore.getCertificates(null);
            Iterator certIterator = certColl.iterator();
            signerCertsList = new ArrayList();
            while (certIterator.hasNext()) {
                signerCertsList.add(certIterator.next());
            }

            // 关闭签名流
            sp.close();

            // Set only when the whole parse completed. An exception leaves the flags as they were,
            // apart from verifyMsgOpt, which was already cleared.
            verifyFileOpt = true;

            return verify;


        } catch (Exception ex) {
            throw new PKIException("850914", "解析文件签名失败 " + ex.getMessage(), ex);
        }

    }


    /**
     * P7分离签名验签<br/>
     *
     * @param srcFilePath 带验签的文件的路径
     * @param signData 签名后的消息，要求做base64编码后的数据
     * @param bufferSize 读取签名文件内容数据，用于做HASH时的Buffer大小
     * @param session Session 数字密码服务模块提供的session
     * @return boolean 是否成功
     * @throws PKIException
     */

    public boolean p7VerifySignFileDetachedOutMsg(String srcFilePath, byte[] signData,
                                                  int bufferSize, Session session)
            throws PKIException {

        // Cleared at the start, as in p7VerifySignFileDetached, so getSigerCert uses this method's
        // certificate list.
        verifyMsgOpt = false;

        // signData must be Base64. The decoded signature is read from memory instead of from a
        // file.
        ByteArrayInputStream byteArrayIS = new ByteArrayInputStream(Base64.decode(signData));

        BufferedInputStream bis = new BufferedInputStream(byteArrayIS, bufferSize);

        // 原文文件流
        FileInputStream srcFis = null;
        try {
            // Only the source file can be missing here, and that is reported as 850914.
            srcFis = new FileInputStream(srcFilePath);
        } catch (FileNotFoundException ex) {
            throw new PKIException("850914", "解析文件签名失败 " + ex.getMessage(), ex);
        }

        // The source file becomes the typed content for the detached signature, as in the
        // file-based variant.
        CMSTypedStream cmsTypeStream = new CMSTypedStream(PKCSObjectIdentifiers.data.getId(), srcFis,
                bufferSize);

        CMSSignedDataParser sp = null;
        boolean verify = false;
        try {
            sp = new CMSSignedDataParser(cmsTypeStream, bis);

            // Content is read through before signer infos, for the same reason as in
            // p7VerifySignFileDetached.
            sp.getSignedContent().drain();

            CertStore certStore = sp.getCertificatesAndCRLs("Collection", "BC");

            SignerInformationStore signers = sp.getSignerInfos();

            Collection c = signers.getSigners();

            Iterator it = c.iterator();

            // 遍历所有签名信息
            while (it.hasNext()) {
                SignerInformation signer = (SignerInformation) it.next();

                // The signer certificate is looked up by identifier, and the first match is used.
                Collection certCollection = certStore.getCertificates(signer.getSID());


                Iterator certIt = certCollection.iterator();
                X509Certificate cert = (X509Certificate) certIt.next();

                // Stops at the first failing signer. A true result requires at least one signer
                // and all of them verifying.
                verify = signer.verify(cert, "BC");

                if (!verify) {
                    break;
                }

                // 记录签名中携带的MAC信息
                signedMAC = signer.getSignedMAC();


            }

            // Every certificate in the signature is kept for getSigerCert.
            Collection certColl = certStore.getCertificates(null);
            Iterator certIterator = certColl.iterator();
            signerCertsList = new ArrayList();
            while (certIterator.hasNext()) {
                signerCertsList.add(certIterator.next());
            }

            // 关闭签名流
            sp.close();

            // Marks file-style results as available, so getSigerCert converts signerCertsList.
            verifyFileOpt = true;

            return verify;


        } catch (Exception ex) {
            throw new PKIException("850914", "解析文件签名失败 " + ex.getMessage(), ex);
        }

    }

    /**
     * P7文件签名验签<br/>
     *
     * @param srcFilePath 带验签的文件的路径
     * @param signFilePath 签名文件的路径
     * @param bufferSize 读取签名文件内容数据
     * @param session Session 数字密码服务模块提供的session
     * @return boolean 是否成功
     * @throws PKIException
     */

    public boolean p7VerifySignFile(String srcFilePath, String signFilePath,
                                    int bufferSize, Session session)
            throws PKIException {

        // Cleared so that getSigerCert reads this method's certificate list.
        verifyMsgOpt = false;

        FileInputStream fis = null;

        try {
            // A missing signature file maps to 850914.
            fis = new FileInputStream(signFilePath);
        } catch (FileNotFoundException ex) {
            throw new PKIException("850914", "解析文件签名失败 " + ex.getMessage(), ex);
        }

        BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);

        CMSSignedDataParser sp = null;
        boolean verify = false;
        try {
            // The single-argument parser expects the content inside the signature.
            sp = new CMSSignedDataParser(bis);

            // The embedded content is drained, with srcFilePath as argument, before signer infos
            // are read, as in the detached variants.
            sp.getSignedContent().drain(srcFilePath);

            CertStore certStore = sp.getCertificatesAndCRLs("Collection", "BC");

            SignerInformationStore signers = sp.getSignerInfos();

            Collection c = signers.getSigners();

            Iterator it = c.iterator();

            // 遍历所有签名信息
            while (it.hasNext()) {
                // Same per-signer loop as the detached variants: look up the certificate by
                // identifier, verify, stop on failure, record the MAC.
                SignerInformation signer = (SignerInformation) it.next();

                Collection certCollection = certStore.getCertificates(signer.getSID());


                Iterator certIt = certCollection.iterator();
                X509Certificate cert = (X509Certificate) certIt.next();

                // A signer whose certificate is not embedded makes next() throw first, reported as
                // 850914.
                verify = signer.verify(cert, "BC");

                if (!verify) {
                    break;
                }

                // 记录签名中携带的MAC信息
                signedMAC = signer.getSignedMAC();


            }

            // Every embedded certificate is collected for getSigerCert.
            Collection certColl = certStore.getCertificates(null);
            Iterator certIterator = certColl.iterator();
            signerCertsList = new ArrayList();
            while (certIterator.hasNext()) {
                signerCertsList.add(certIterator.next());
            }

            // 关闭签名流
            sp.close();

            // Set only after a complete parse.
            verifyFileOpt = true;

            return verify;


        } catch (Exception ex) {
            throw new PKIException("850914", "解析文件签名失败 " + ex.getMessage(), ex);
        }

    }


    /**
     * P7签名文件重签名，原文封装在签名文件中，输出为文件<br/>
     * P7-AFM-M<br/>
     *
     * @param origiSignFilePath 原始签名文件路径
     * @param reSignFilePath 重签名文件路径
     * @param bufferSize 对待签名数据做HASH时，小批量HASH计算时的数据Buffer大小
     * @param signAlg 签名算法，取值：SignatureUtil.MD5_RSA或SHA1_RSA
     * @param privateKey 签名证书私钥
     * @param signerCert 签名者证书
     * @param session Session 数字密码服务模块提供的session
     * @throws PKIException
     */
    public void p7ReSignFile(String origiSignFilePath,
                             String reSignFilePath, int bufferSize, String signAlg,
                             JKey privateKey, X509Cert signerCert,
                             Session session) throws PKIException {
        // Checked before the original file is opened.
        if (!signAlg.equals(MD5_RSA) && !signAlg.equals(SHA1_RSA)) {

            throw new PKIException("850911", "不支持的签名算法");
        }

        try {
            FileInputStream signData = new FileInputStream(origiSignFilePath);

            BufferedInputStream bis = new BufferedInputStream(signData, bufferSize);

            // The original must carry its content, since the streaming parser is read without a
            // separate source.
            CMSSignedDataParser sp = new CMSSignedDataParser(bis);

            ByteArrayOutputStream bufferOS = new ByteArrayOutputStream();

            // The embedded content is copied into memory so it can be streamed again through the
            // new generator. The whole content is held in a byte array.
            sp.getSignedContent().drain(bufferOS);

            // Certificates are read after the content has been drained.
            CertStore originalCertCrlStore = sp.getCertificatesAndCRLs("Collection",
                    "BC");

            SignerInformationStore originalSignerInfo = sp.getSignerInfos();

            // A null selector returns every certificate in the original.
            Collection certStore = originalCertCrlStore.getCertificates(null);

            String digestOID = PKCSObjectIdentifiers.sha1.getId();

            // The new signer's digest follows signAlg, whatever the original signers used.
            if (signAlg.equals(SignatureUtil.MD5_RSA)) {

                digestOID = PKCSObjectIdentifiers.md5.getId();

            } else {

                digestOID = PKCSObjectIdentifiers.sha1.getId();

            }

            FileOutputStream fos = new FileOutputStream(reSignFilePath);

            CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);

            // The new signer is registered first, then the original signer infos next to it.
            gen.addSigner(privateKey, signerCert, digestOID);

            gen.addSigners(originalSignerInfo);

            List certList = new ArrayList();

            // The new signer's certificate comes first, followed by all original certificates.
            certList.add(Parser.convertX509Cert(signerCert));

            certList.addAll(certStore);

            CertStore newCerts = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(certList),
                    "BC");

            gen.addCertificatesAndCRLs(newCerts);

            // true embeds the buffered content again, so the output is attached like the input.
            OutputStream sigOut = gen.open(fos, true);

            BufferedOutputStream bfOut = new BufferedOutputStream(sigOut, bufferSize);

            // writeTo pushes the whole buffered content through the signing stream in one call,
            // which also feeds the new signer's digest.
            bufferOS.writeTo(bfOut);

            // bfOut is closed first so the signature is complete before fos is closed.
            bfOut.close();
            bufferOS.close();
            sp.close();
            fos.close();

        } catch (Exception ex) {
            throw new PKIException("850912", "产生文件签名失败 " + ex.getMessage(), ex);
        }
    }

    /**
     * 验证时间戳签名<br/>
     *
     * @param bTimeStamp 时间戳，要求做base64编码后的数据
     * @param session    Session 数字密码服务模块提供的session
     * @return boolean 是否成功
     * @throws PKIException
     */
    public boolean verifyTimeStamp(byte[] bTimeStamp, Session session)
            throws PKIException {

        // Cleared so that getSigerCert returns this token's certificates through the file branch.
        verifyMsgOpt = false;

        CMSSignedDataParser sp = null;
        // 转换为Base64编码后的数据
        byte[] base64TimeStamp = Parser.convertBase64(bTimeStamp);
        // Stays false if the token has no signers.
        boolean verify = false;
        try {
            // Parsed as attached signed data from memory. The embedded token content is drained so
            // the signer digests can be checked.
            sp = new CMSSignedDataParser(new ByteArrayInputStream(Base64.decode(base64TimeStamp)));
            sp.getSignedContent().drain();
            CertStore certStore = sp
                    .getCertificatesAndCRLs("Collection", "BC");
            // Signer infos are read only after the drain above.
            SignerInformationStore signers = sp.getSignerInfos();
            Collection c = signers.getSigners();
            Iterator it = c.iterator();
            // 遍历所有签名信息
            while (it.hasNext()) {
                SignerInformation signer = (SignerInformation) it.next();
                // 获得证书
                Collection certCollection = certStore.getCertificates(signer.getSID());

                // The signer certificate must be embedded in the token. If it is missing, next()
                // throws and the result is 850914.
                Iterator certIt = certCollection.iterator();
                X509Certificate cert = (X509Certificate) certIt
                        .next();

                // Same first-failure loop as the file verifications, but no MAC is recorded here.
                verify = signer.verify(cert, "BC");

                if (!verify) {
                    break;
                }

            }
            // All embedded certificates are kept for getSigerCert.
            Collection certColl = certStore.getCertificates(null);
            Iterator certIterator = certColl.iterator();
            signerCertsList = new ArrayList();
            while (certIterator.hasNext()) {
                signerCertsList.add(certIterator.next());
            }

            // 关闭签名流
            sp.close();

            // Results are published like a file verification, so getSigerCert returns this token's
            // certificates.
            verifyFileOpt = true;

            return verify;


        } catch (Exception ex) {
            throw new PKIException("850914", "解析文件签名失败 " + ex.getMessage(), ex);
        }

    }

    /**
     * 从时间戳中获得签名时间<br/>
     *
     * @param bTimeStamp 时间戳，要求做base64编码后的数据
     * @return String 签名时间，格式为yyyy-MM-dd HH:mm:ss
     * @throws PKIException
     */
    public String getTimeFromTimeStamp(byte[] bTimeStamp) throws PKIException {

        // Nothing is verified here: only the signed attributes are read.
        CMSSignedDataParser sp = null;
        try {
            // 转换为Base64编码后的数据
            byte[] base64TimeStamp = Parser.convertBase64(bTimeStamp);

            // Decoded and parsed from memory. Unlike verifyTimeStamp, the content is not drained
            // before reading the signer infos.
            sp = new CMSSignedDataParser(new ByteArrayInputStream(Base64.decode(base64TimeStamp)));

            SignerInformationStore signers = sp.getSignerInfos();
            Collection c = signers.getSigners();
            Iterator it = c.iterator();
            // Stays null when the token has no signers.
            String strSignDate = null;
            // 遍历所有签名信息
            while (it.hasNext()) {
                SignerInformation signer = (SignerInformation) it.next();
                // If the signed attributes or the signingTime attribute are missing, a step of
                // this chain fails and the error is reported as 850914.
                AttributeTable attributeTable = signer.getSignedAttributes();
                Attribute signTimeAttri = attributeTable
                        .get(CMSAttributes.signingTime);
                // Only the first value of the signingTime attribute is used, read as a Time.
                Time time = Time.getInstance(signTimeAttri
                        .getAttrValues().getObjectAt(0).getDERObject());
                Date signTimeDate = time.getDate();

                // A new formatter per signer, using the JVM default time zone, so the string
                // depends on where this runs. With several signers, the last one's time is
                // returned.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                strSignDate = format.format(signTimeDate);

            }


            // 关闭签名流
            sp.close();

            // The time is returned without checking the token's signature. Call verifyTimeStamp
            // first if the value must be trusted.
            return strSignDate;


        } catch (Exception ex) {
            throw new PKIException("850914", "解析文件签名失败 " + ex.getMessage(), ex);
        }

    }


    /**
     * The main function
     *
     * @param args the command line args
     */
    public static void main(String[] args) {

        // Demonstration run: opens a session, loads a key and certificate from a PKCS#12 file,
        // then exercises MAC-carrying file and message signing and the matching verifications.
        try {

            JCrypto jcrypto = JCrypto.getInstance();

            // JCrypto must be initialised before a session can be opened. The session is then
            // passed to every SignatureUtil call.
            jcrypto.initialize("JSOFT_LIB", null);

            Session session = jcrypto.openSession("JSOFT_LIB");

            SignatureUtil signUtil = new SignatureUtil();

            String sourceData = "rape you";

            X509Cert[] x509Cert = null;
            JKey priKey = null;

            // The private key and certificate can be read only after load and decrypt have
            // succeeded.
            PKCS12 p12 = new PKCS12();
            p12.load("C:\\Documents and Settings\\Administrator\\桌面\\常用证书\\ra3.pfx");
            p12.decrypt("111111".toCharArray());


            priKey = p12.getPrivateKey();
            x509Cert = new X509Cert[1];
            // Wrapped in a one-element array because the P7 message methods take a certificate
            // array.
            x509Cert[0] = p12.getCertificate();


            //P7文件签名测试
            signUtil.p7SignFileWithMAC(true, "c:\\a.text", "c:\\as.text", 512, SignatureUtil.SHA1_RSA,
                    priKey, x509Cert[0],
                    session);

            byte[] p7sigFile = signUtil.p7SignFileDetachedOutMsgWithMAC("c:\\b.text", 512,
                    SignatureUtil.SHA1_RSA,
                    priKey, x509Cert[0], session);

            // Each verification is followed by getSignedMAC, which reads the MAC that verification
            // recorded.
            signUtil
                    .p7VerifySignFile("c:\\a.text", "c:\\as.text", 512, session);

            signUtil.getSignedMAC();

            signUtil
                    .p7VerifySignFileDetachedOutMsg("c:\\b.text", p7sigFile, 512, session);

            signUtil.getSignedMAC();

            // Detached file verification reads the source and signature files named here.
            signUtil.p7VerifySignFileDetached("c:\\p7file.txt", "c:\\p7file.txt.p7s",
                    512, session);


            signUtil.getSignedMAC();

            //P7消息签名测试
            byte[] bMsgSigned1 = signUtil.p7SignMessageWithMAC(false, sourceData.getBytes(),
                    SignatureUtil.SHA1_RSA,
                    priKey, x509Cert, session);

            // Signed twice, once detached (false) and once with the content embedded (true), so
            // both message verifiers are exercised below.
            byte[] bMsgSigned2 = signUtil.p7SignMessageWithMAC(true, sourceData.getBytes(),
                    SignatureUtil.SHA1_RSA,
                    priKey, x509Cert, session);

            String signData = "MIIFPAYJKoZIhvcNAQcCoIIFLTCCBSkCAQExCzAJBgUrDgMCGgUAMB0GCSqGSIb3DQEHAaAQBA5mdWNrIHlvdSBhZ2FpbqCCA6swggOnMIIDEKADAgECAhAZKG85fczfRxhoo32fnvwOMA0GCSqGSIb3DQEBBQUAMCQxCzAJBgNVBAYTAkNOMRUwEwYDVQQKEwxDRkNBIFRFU1QgQ0EwHhcNMDgxMjI1MDEyMjQyWhcNMDkxMjI1MDEyMjQyWjB4MQswCQYDVQQGEwJDTjEVMBMGA1UEChMMQ0ZDQSBURVNUIENBMREwDwYDVQQLEwhMb2NhbCBSQTEUMBIGA1UECxMLRW50ZXJwcmlzZXMxKTAnBgNVBAMUIDA0MUA4MjAwODEyMjUwMDAxQHl1emhpQDAwMDAwMDAxMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDT2iRKAX0kIsygIjn0FpVtVy2N64NIW9Z1LxYjQcvQsmPkhyUJnFN2/Vf86EjiNFYTVn0/Zxfi9NF6hbceKprGtlpUd6wzcNKRR8Ta68kLQ7ng/7mz53xLCu0NXRqLa9PY9VmdwEuJdDRw5kKwKLciso4ndKRmqMDDydpXc+m9OwIDAQABo4IBhDCCAYAwHwYDVR0jBBgwFoAURnLcJXKfAk5Vg7WA+Qvb6ZOz9EUwHQYDVR0OBBYEFBBxZjL3sL2a6L9Tpc8UkWOsSbzJMAsGA1UdDwQEAwIFoDAMBgNVHRMEBTADAQEAMDsGA1UdJQQ0MDIGCCsGAQUFBwMBBggrBgEFBQcDAgYIKwYBBQUHAwMGCCsGAQUFBwMEBggrBgEFBQcDCDCB5QYDVR0fBIHdMIHaME6gTKBKpEgwRjELMAkGA1UEBhMCQ04xFTATBgNVBAoTDENGQ0EgVEVTVCBDQTEMMAoGA1UECxMDQ1JMMRIwEAYDVQQDEwljcmwxMjdfMjgwgYeggYSggYGGf2xkYXA6Ly8yMTAuNzQuNDEuODc6Mzg5L0NOPWNybDEyN18yOCxPVT1DUkwsTz1DRkNBIFRFU1QgQ0EsQz1DTj9jZXJ0aWZpY2F0ZVJldm9jYXRpb25MaXN0P2Jhc2U/b2JqZWN0Y2xhc3M9Y1JMRGlzdHJpYnV0aW9uUG9pbnQwDQYJKoZIhvcNAQEFBQADgYEAVViByVc/b97lgrhYF+6iXJrqqbdu5THLcdkTHVm+rmGB9u+dzkjcFQUm7NS/fxwoQfYuOsVB29VDve4z6ODEtF4o8q8FB0lfih40/KLudgquHVepweg4cfzKgyqkfG04yNkibElxx0SpBNpGazHGhbLb5J1xaJtJ4X5X/ETj130xggFHMIIBQwIBATA4MCQxCzAJBgNVBAYTAkNOMRUwEwYDVQQKEwxDRkNBIFRFU1QgQ0ECEBkobzl9zN9HGGijfZ+e/A4wCQYFKw4DAhoFAKBnMBgGCSqGSIb3DQEJAzELBgkqhkiG9w0BBwEwIwYJKoZIhvcNAQkEMRYEFNyJT17OYKdlbaFnyoNj5Vb74T4RMCYGCyqGSIb3DQEJEAECMRcEFUNGQ0FTRUNMRDAwNTA1NmMwMDAwODANBgkqhkiG9w0BAQEFAASBgNCJ6RhQU7lKuTg0YIDhWL2EokX0Ww2aE02yy3DBZXnoA8f4eSC69i+gy0KoeuBg4ryvXr2NrknftLPth0aAhYVn6jsXksll25WavdqJggkMGGxkj1huvzM0HI2n2brbZf0U8u+uwBm2q7veUAHcWHDeGa9RN3U5LStRYqi5F8wZ";

            // bMsgSigned1 was made with encapsulated false, so it needs the detached verifier and
            // the original bytes.
            signUtil.p7VerifySignMessageDetached(sourceData.getBytes(), bMsgSigned1, session);

            signUtil.getSignedMAC();

            // bMsgSigned2 embeds the content, so the single-argument verifier also recovers it
            // into signedContent.
            signUtil.p7VerifySignMessage(bMsgSigned2, session);

            signUtil.getSignedMAC();

            // Called after p7VerifySignMessage, so verifyMsgOpt is set and the certificates
            // recorded by that call are returned.
            X509Cert[] sigerX509Certs = signUtil.getSigerCert();

            for (int i = 0; i < sigerX509Certs.length; i++) {

                sigerX509Certs[i].getSubject();


            }


        } catch (PKIException ex) {
            // PKIException carries the 850-series code and its description separately.
            System.out.println("错误码:" + ex.getErrCode());
            System.out.println("错误信息:" + ex.getErrDesc());
            ex.getHistory();
        } catch (Exception ex) {
            System.out.println("错误:" + ex.toString());

        }
    }

    public String getSignedMAC() {
        // The MAC recorded by the most recent P7 message or file verification that reached one.
        // P1, by-hash and time-stamp verifications leave it unchanged, and nothing resets it to
        // null.
        return signedMAC;
    }
}
