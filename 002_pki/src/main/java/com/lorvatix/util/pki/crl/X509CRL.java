/*
 * Wraps a parsed X.509 certificate revocation list as a Bouncy Castle CertificateList and answers
 * questions about it: issuer, update times, signature algorithm, the authority key identifier
 * extension, and whether a serial number appears among the revoked entries. Each constructor fills
 * two fields: the CertificateList and the array of revoked entries taken from its TBS part. Every
 * other method reads only these two fields. Signature checking picks a mechanism from the CRL's
 * signature OID. It then re-encodes the TBS part to DER and passes those bytes, with the raw
 * signature octets, to a Session's verifySign.
 */
package com.lorvatix.util.pki.crl;

import com.lorvatix.util.pki.PKIConstant;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509Extension;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.extension.AuthorityKeyIdentifierExt;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 * X.509证书的CRL操作类<br>
 * 包含从数据编码构造、获得CRL的各种信息、验证对CRL的签名、数字证书是否被撤销。
 */
public class X509CRL {
    /**
     * Set once by whichever constructor ran and read by every other method, so it must be non-null
     * after construction.
     */
    private CertificateList certList = null;
    /**
     * Revoked entries cached at construction. The isRevoke methods treat null as an empty list, so
     * a CRL without a revokedCertificates field never reports a match.
     */
    private TBSCertList.CRLEntry[] crlEntries = null;

    /**
     * 根据DER格式的CRL构造CRL
     *
     * @param derCRL DER格式的CRL
     * @throws PKIException 初始化CRL失败时抛出
     */
    public X509CRL(byte[] derCRL) throws PKIException {
        // Any parse failure, including a ClassCastException when the top-level object is not a
        // SEQUENCE, is wrapped in a PKIException. Errors are caught too, but are rethrown without
        // their cause.
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(derCRL);
            ASN1InputStream dis = new ASN1InputStream(bis);
            // Only the first ASN.1 object is read, and any bytes after it are not looked at.
            ASN1Sequence seq = (ASN1Sequence) dis.readObject();
            this.certList = new CertificateList(seq);
            this.crlEntries = this.certList.getTBSCertList().getRevokedCertificates();
        } catch (Exception ex) {
            throw new PKIException("850416", "解析CRL时初始化CRL失败", ex);
        } catch (Throwable th) {
            throw new PKIException("850416", "解析CRL时初始化CRL失败");
        }
    }

    /**
     * 根据CertificateList构造X509CRL
     *
     * @param certList CertificateList，它包含了证书中的所有成分，当使用此方法构造X509CRL时，公钥、签名、验证等所需的数据，
     *                 都只能从该参数中获得，因此请保证其中数据的完整性。
     */
    public X509CRL(CertificateList certList) {
        this.certList = certList;
        // No parsing or validation happens here, and a null certList throws NullPointerException
        // on this line.
        this.crlEntries = this.certList.getTBSCertList().getRevokedCertificates();
    }

    /**
     * 根据DER格式的CRL输入流构造CRL
     *
     * @param is DER格式的CRL输入流
     * @throws PKIException 初始化CRL失败时抛出
     */
    public X509CRL(InputStream is) throws PKIException {
        try {
            ASN1InputStream dis = new ASN1InputStream(is);
            ASN1Sequence seq = (ASN1Sequence) dis.readObject();
            this.certList = new CertificateList(seq);
            this.crlEntries = this.certList.getTBSCertList().getRevokedCertificates();
            // The stream is closed here, so the caller must not reuse it after a successful parse.
            // If parsing throws, this line is skipped and closing is left to the caller.
            is.close();
        } catch (Exception ex) {
            throw new PKIException("850416", "解析CRL时初始化CRL失败", ex);
        } catch (Throwable th) {
            throw new PKIException("850416", "解析CRL时初始化CRL失败");
        }
    }

    /**
     * 得到原始的CertificateList
     *
     * @return 证书的CertificateList数据
     */
    public CertificateList getCertificateList() {
        return certList;
    }

    /**
     * DER编码CRL
     *
     * @return DER编码CRL
     * @throws PKIException 获取编码CRL执行失败时抛出
     */
    public byte[] getEncoded() throws PKIException {
        byte[] encoded = null;
        try {
            // Re-encodes the held CertificateList through Parser rather than returning any bytes
            // given to a constructor.
            encoded = Parser.writeDERObj2Bytes(certList);
        } catch (Exception ex) {
            throw new PKIException("850417", "获得CRL编码失败", ex);
        }
        return encoded;
    }

    /**
     * 得到CRL的版本号
     *
     * @return 版本号
     */
    public int getVersion() {
        return certList.getVersion();
    }

    /**
     * 得到CRL的颁发者
     *
     * @return 颁发者
     */
    public String getIssuer() {
        X509Name x509Issuer = certList.getIssuer();
        return x509Issuer.toString();
    }

    /**
     * 获得CA的签名算法
     *
     * @return 签名算法
     */
    public String getSignatureAlgName() {
        AlgorithmIdentifier algID = certList.getSignatureAlgorithm();
        DERObjectIdentifier oid = algID.getObjectId();
        // An OID with no entry in the name table falls back to its dotted form, so an unknown
        // algorithm yields a string such as its OID instead of null.
        boolean isContain = PKIConstant.oid2SigAlgName.containsKey(oid);
        if (!isContain) {
            return getSignatureAlgOID();
        }
        String sigAlgName = (String) PKIConstant.oid2SigAlgName.get(oid);
        return sigAlgName;
    }

    /**
     * 获得CA的签名算法标识
     *
     * @return 签名算法
     */
    public String getSignatureAlgOID() {
        AlgorithmIdentifier algID = certList.getSignatureAlgorithm();
        DERObjectIdentifier oid = algID.getObjectId();
        return oid.getId();
    }

    /**
     * 得到CRL的本次发布时间
     *
     * @return 日期
     */
    public Date getThisUpdate() {
        Time thisUpdate = certList.getThisUpdate();
        return thisUpdate.getDate();
    }

    /**
     * 得到CRL的下次发布时间
     *
     * @return 日期
     */
    public Date getNextUpdate() {
        Time nextUpdate = certList.getNextUpdate();
        // nextUpdate is an optional CRL field, so null here means the CRL carries no next update
        // time.
        if (nextUpdate == null) {
            return null;
        }
        return nextUpdate.getDate();
    }

    /**
     * 获得CRL的签名值
     *
     * @return 签名值
     */
    public byte[] getSignature() {
        DERBitString derBit = certList.getSignature();
        // These are the BIT STRING's content octets, which verify passes as the signature value.
        return derBit.getBytes();
    }

    /**
     * 获取待签名的CRL
     *
     * @return DER格式的待签名的CRL
     * @throws PKIException 获取待签名的CRL出错时抛出此异常
     */
    public byte[] getTBSCertList() throws PKIException {
        byte[] bTBSCertList = null;
        try {
            // The signature covers exactly these DER bytes, so verification depends on this
            // encoding matching what the signer produced.
            bTBSCertList = Parser.writeDERObj2Bytes(this.certList.getTBSCertList().getDERObject());
        } catch (Exception e) {
            throw new PKIException("850415", "TBS CRL转byte[]数组失败", e);
        }
        return bTBSCertList;
    }

    /**
     * 获得CRL的颁发机构密钥标识扩展项
     *
     * @return 颁发机构密钥标识扩展项，CRL中没有该扩展项时返回null
     * @throws PKIException 解析扩展项失败时抛出
     */
    public AuthorityKeyIdentifierExt getAuthorityKeyIdentifierExt() throws PKIException {
        DERObject derObj = null;
        try {
            derObj = this.certList.getDERObject();
            TBSCertList tbsCertList = this.certList.getTBSCertList();
            // Returns null both when the CRL has no extensions block and when that block lacks the
            // authority key identifier. Only a present but malformed extension throws.
            if (tbsCertList.getExtensions() == null) {
                return null;
            }
            X509Extension extension =
                    tbsCertList.getExtensions().getExtension(X509Extensions.AuthorityKeyIdentifier);
            if (extension == null) {
                return null;
            }
            // The extension value is an OCTET STRING wrapping a DER-encoded AuthorityKeyIdentifier
            // SEQUENCE, so its octets are parsed a second time to reach that SEQUENCE.
            byte[] data = extension.getValue().getOctets();
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ASN1InputStream derIns = new ASN1InputStream(bis);
            derObj = derIns.readObject();
            AuthorityKeyIdentifierExt authorityKeyIdentifier = new AuthorityKeyIdentifierExt((ASN1Sequence) derObj);
            return authorityKeyIdentifier;
        } catch (Exception e) {
            throw new PKIException("850417", "获得CRL编码失败", e);
        }
    }

    /**
     * 判断证书是否已经被撤销
     *
     * @param certSerialNumber 证书的序列号，十六进制
     * @return 证书被撤销返回真，否则返回假
     */
    public boolean isRevoke(String certSerialNumber) {
        // A CRL with no revoked entries revokes nothing, so any serial returns false without being
        // parsed.
        if (crlEntries == null) {
            return false;
        }
        // Parsed as base 16, so "1A" and "1a" both mean 26. A non-hex string throws
        // NumberFormatException, which this method does not catch.
        BigInteger sn = new BigInteger(certSerialNumber, 16);
        // Linear scan comparing numeric values, so leading zeros do not matter: "00ff" matches an
        // entry of 255.
        for (int i = 0; i < this.crlEntries.length; i++) {
            BigInteger tmpSN = this.crlEntries[i].getUserCertificate().getValue();
            if (sn.equals(tmpSN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断证书是否已经被撤销
     *
     * @param certSerialNumber 证书的序列号
     * @return 证书被撤销返回真，否则返回假
     */
    public boolean isRevoke(BigInteger certSerialNumber) {
        if (crlEntries == null) {
            return false;
        }
        for (int i = 0; i < this.crlEntries.length; i++) {
            BigInteger tmpSN = this.crlEntries[i].getUserCertificate().getValue();
            // certSerialNumber must be non-null, or equals throws NullPointerException when the
            // list has at least one entry.
            if (certSerialNumber.equals(tmpSN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断证书是否已经被撤销
     *
     * @param cert 证书
     * @return 证书被撤销返回真，否则返回假
     */
    public boolean isRevoke(X509Cert cert) {
        if (crlEntries == null) {
            return false;
        }
        // Only the serial number is compared. The certificate's issuer is not checked against the
        // CRL issuer, so the caller must pair the certificate with its issuer's CRL.
        BigInteger sn = cert.getSerialNumber();
        for (int i = 0; i < this.crlEntries.length; i++) {
            BigInteger tmpSN = this.crlEntries[i].getUserCertificate().getValue();
            if (sn.equals(tmpSN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 验证CRL签名结构
     *
     * @param pubKey  签名公钥
     * @param session 加密设备
     * @return 验证通过返回真，验证不通过返回假
     * @throws PKIException 验证签名操作失败时抛出
     */
    public boolean verify(JKey pubKey, Session session) throws PKIException {
        // The mechanism comes from the CRL's own signature algorithm OID, not from the key, so
        // pubKey must suit that algorithm. Eight OIDs are mapped, and any other throws before
        // anything is encoded.
        DERObjectIdentifier oid = certList.getSignatureAlgorithm().getObjectId();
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
        } else if (oid.equals(X9ObjectIdentifiers.sm3_with_SM2)) {
            mechanism = new Mechanism("SM3withSM2");
        } else if (oid.equals(PKCSObjectIdentifiers.sha1WithDSA)) {
            mechanism = new Mechanism("SHA1withDSA");
        } else {
            throw new PKIException("850400",
                    "不支持的签名算法:" + oid.getId());
        }
        // Verification runs over the re-encoded TBS bytes together with the raw signature octets
        // from getSignature.
        byte[] tbsData = getTBSCertList();
        boolean verify = false;
        try {
            // A false return means the signature did not match. An exception from the session
            // means the check could not be carried out, and it becomes a PKIException.
            verify = session.verifySign(mechanism, pubKey, tbsData, getSignature());
        } catch (Exception ex) {
            throw new PKIException("06", "验证签名操作失败", ex);
        }
        return verify;
    }
}
