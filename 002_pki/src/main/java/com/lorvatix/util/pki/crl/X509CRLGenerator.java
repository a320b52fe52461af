/*
 * Builds and signs an X.509 version 2 CRL. Callers set the issuer, the this-update time, an
 * optional next-update time and the signature algorithm, then add revoked serial numbers with
 * optional reason codes and add extensions. All of this accumulates in a Bouncy Castle
 * V2TBSCertListGenerator and in an OID-keyed extension table held by the instance. generateCRL
 * checks that issuer, this-update and algorithm were set, attaches the extensions and builds the
 * TBS part. It then signs the TBS part's DER bytes through a Session with the mechanism chosen in
 * setSignatureAlg, and wraps TBS part, algorithm identifier and signature into the final DER
 * sequence. A main method runs the whole path and reads the result back with X509CRL.
 */
package com.lorvatix.util.pki.crl;

import com.lorvatix.util.pki.PKIConstant;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import org.bouncycastle.asn1.x509.X509Extension;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.GenKeyAttribute;
import com.lorvatix.util.pki.extension.AuthorityKeyIdentifierExt;
import com.lorvatix.util.pki.extension.CRLNumberExt;
import com.lorvatix.util.pki.extension.Extension;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 生成符合X.509标准的CRL
 */
public class X509CRLGenerator {

    /**
     * 表示撤销原因：未确定原因
     */
    public static final int UNSPECIFIED = 0;
    /**
     * 表示撤销原因：密钥泄密
     */
    public static final int KEY_COMPROMISE = 1;
    /**
     * 表示撤销原因：CA泄密
     */
    public static final int CA_COMPROMISE = 2;
    /**
     * 表示撤销原因：从属关系改变
     */
    public static final int AFFILIATION_CHANGED = 3;
    /**
     * 表示撤销原因：证书被取代
     */
    public static final int SUPERSEDED = 4;
    /**
     * 表示撤销原因：证书终止运行
     */
    public static final int CESSATION_OF_OPERATION = 5;
    /**
     * 表示撤销原因：证书暂停
     */
    public static final int CERTIFICATE_HOLD = 6;
    /**
     * 表示撤销原因：从CRL中删除
     */
    public static final int REMOVE_FROM_CRL = 8;
    /**
     * 表示撤销原因：特权被撤消
     */
    public static final int PRIVILEGE_WITHDRAWN = 9;
    /**
     * 表示撤销原因：AA泄密
     */
    public static final int AA_COMPROMISE = 10;

    /**
     * Signing mechanism chosen by setSignatureAlg. It stays in step with sigAlg because both are
     * assigned in the same call.
     */
    private Mechanism mechanism = null;

    /**
     * Collects issuer, dates, signature algorithm and revoked entries until generateSignature
     * builds the TBS structure from it.
     */
    private V2TBSCertListGenerator tbsCRLGen = null;
    private AlgorithmIdentifier sigAlg = null;
    /**
     * Produced by generateSignature and then read by constructCRL, so constructCRL must run after
     * it. The same holds for signature.
     */
    private TBSCertList tbsCRL = null;
    private DERBitString signature = null;
    /**
     * issuerName and thisUpdate are kept so generateCRL can check that their setters were called.
     * The values themselves go into tbsCRLGen.
     */
    private String issuerName = null;
    private Date thisUpdate = null;

    /**
     * Keyed by extension OID, so adding a second extension with the same OID replaces the first
     * instead of adding a duplicate.
     */
    private Hashtable extensionSet = null;

    /**
     * 构造一个CRL生成器
     */
    public X509CRLGenerator() {
        // No method here clears this state, so reusing an instance carries earlier revoked entries
        // and extensions into the next CRL.
        tbsCRLGen = new V2TBSCertListGenerator();
        extensionSet = new Hashtable();
    }

    /**
     * 添加一个需要加入CRL列表中的证书的序列号
     *
     * @param certSerialNumber 序列号
     * @param revokeTime       撤销时间
     */
    public void addRevokeCert(String certSerialNumber, java.util.Date revokeTime) {
        // The serial is read as hexadecimal, so "1f" becomes 31. A non-hex string throws
        // NumberFormatException.
        BigInteger bigIntSN = new BigInteger(certSerialNumber, 16);
        // Reason 0 is passed, the same value as the UNSPECIFIED constant.
        tbsCRLGen.addCRLEntry(new DERInteger(bigIntSN), new Time(revokeTime), 0);
    }

    /**
     * 添加一个需要加入CRL列表中的证书的序列号
     *
     * @param certSerialNumber 序列号
     * @param revokeTime       撤销时间
     * @param reason           撤销原因,可为以下常量<br>
     *                         UNSPECIFIED 未知原因<br>
     *                         KEY_COMPROMISE
     */
    public void addRevokeCert(String certSerialNumber, Date revokeTime, int reason) {
        BigInteger bigIntSN = new BigInteger(certSerialNumber, 16);
        // reason is passed through as given, and the class constants list the codes callers are
        // expected to use.
        tbsCRLGen.addCRLEntry(new DERInteger(bigIntSN), new Time(revokeTime), reason);
    }

    /**
     * 添加一个需要加入CRL列表中的证书的序列号
     *
     * @param certSerialNumber 序列号
     * @param revokeTime       撤销时间
     */
    public void addRevokeCert(BigInteger certSerialNumber, java.util.Date revokeTime) {
        // Same as the hex overload with reason 0, but the serial is used without any string
        // parsing.
        tbsCRLGen.addCRLEntry(new DERInteger(certSerialNumber), new Time(revokeTime), 0);
    }

    /**
     * 添加一个需要加入CRL列表中的证书的序列号
     *
     * @param certSerialNumber 序列号
     * @param revokeTime       撤销时间
     * @param reason           撤销原因,可为以下常量<br>
     *                         UNSPECIFIED 未知原因<br>
     *                         KEY_COMPROMISE
     */
    public void addRevokeCert(BigInteger certSerialNumber, Date revokeTime, int reason) {
        tbsCRLGen.addCRLEntry(new DERInteger(certSerialNumber), new Time(revokeTime), reason);
    }

    /**
     * 设置CRL的颁发者
     *
     * @param issuerName 颁发者名称
     */
    public void setIssuer(String issuerName) {
        this.issuerName = issuerName;
        // The name is parsed into an X509Name at once, so a malformed name fails here rather than
        // at generation. issuerName is assigned before that parse.
        X509Name x509Issuer = new X509Name(issuerName);
        tbsCRLGen.setIssuer(x509Issuer);
    }

    /**
     * 设置CRL的本次更新时间
     *
     * @param thisUpdate 本次更新时间
     */
    public void setThisUpdate(Date thisUpdate) {
        // Stored so generateCRL can reject a CRL that has no this-update time.
        this.thisUpdate = thisUpdate;
        tbsCRLGen.setThisUpdate(new Time(thisUpdate));
    }

    /**
     * 设置CRL的下次更新时间
     *
     * @param nextUpdate 下次更新时间
     */
    public void setNextUpdate(Date nextUpdate) {
        // Optional: nothing checks that it was set, and it is not compared with thisUpdate.
        tbsCRLGen.setNextUpdate(new Time(nextUpdate));
    }

    /**
     * 设置CRL的签名算法
     *
     * @param signatureAlgorithm 签名算法算法选项支持以下参数<br>
     *                           MD2withRSAEncryption<br>
     *                           MD5withRSAEncryption<br>
     *                           SHA1withRSAEncryption<br>
     *                           SHA256withRSAEncryption<br>
     *                           SHA1withSM2<br>
     *                           SHA256withSM2<br>
     *                           SM3withSM2<br>
     *                           SHA1withDSA
     * @throws PKIException 不支持的算法
     */
    public void setSignatureAlg(String signatureAlgorithm) throws PKIException {
        // Names are checked in order. The four RSA names must match exactly, while the rest are
        // matched by suffix.
        if (signatureAlgorithm == null) {
            throw new PKIException("850404", "签名算法不能为空");
        }
        if (signatureAlgorithm.equals("MD2withRSAEncryption")) {
            this.mechanism = new Mechanism("MD2withRSAEncryption");
        } else if (signatureAlgorithm.equals("MD5withRSAEncryption")) {
            this.mechanism = new Mechanism("MD5withRSAEncryption");
        } else if (signatureAlgorithm.equals("SHA1withRSAEncryption")) {
            this.mechanism = new Mechanism("SHA1withRSAEncryption");
        } else if (signatureAlgorithm.equals("SHA256withRSAEncryption")) {
            this.mechanism = new Mechanism("SHA256withRSAEncryption");
        } else if (signatureAlgorithm.endsWith("SHA1withSM2")) {
            this.mechanism = new Mechanism("SHA1withSM2");
        } else if (signatureAlgorithm.endsWith("SHA256withSM2")) {
            this.mechanism = new Mechanism("SHA256withSM2");
        } else if (signatureAlgorithm.endsWith("SM3withSM2")) {
            this.mechanism = new Mechanism("SM3withSM2");
        } else if (signatureAlgorithm.endsWith("SHA1withDSA")) {
            this.mechanism = new Mechanism("SHA1withDSA");
        } else {
            throw new PKIException("850400",
                    "不支持的签名算法: " + signatureAlgorithm);
        }
        // The OID is looked up by the exact string passed in, so the signing mechanism and the
        // encoded algorithm both derive from this one argument.
        DERObjectIdentifier oid =
                (DERObjectIdentifier) PKIConstant.sigAlgName2OID.get(signatureAlgorithm);
        this.sigAlg = new AlgorithmIdentifier(oid);
        // The same AlgorithmIdentifier is written inside the TBS part here and again as the outer
        // signatureAlgorithm in constructCRL, keeping the two fields identical.
        tbsCRLGen.setSignature(sigAlg);
    }

    /**
     * 设置扩展项数组
     *
     * @param extensions 扩展项数组
     * @throws PKIException 当设置扩展域过程出错时，抛出该异常
     */
    public void setExtension(Vector extensions) throws PKIException {
        // Each element must be an Extension or the cast throws. Elements merge into the existing
        // table rather than replacing it, so earlier addExtension calls remain.
        int size = extensions.size();
        for (int i = 0; i < size; i++) {
            Extension extension = (Extension) extensions.get(i);
            DERObjectIdentifier derOID = new DERObjectIdentifier(extension.getOID());
            extension.getCritical();
            byte[] extensionValue = null;
            try {
                // An encoding failure stops the loop, and extensions already processed stay in the
                // table.
                extensionValue = extension.encode();
            } catch (PKIException ex) {
                throw new PKIException("850410", "扩展域编码错误", ex);
            }
            DEROctetString derOctet = new DEROctetString(extensionValue);
            // The encoded value is wrapped in an OCTET STRING as the extnValue, with the
            // criticality taken from the extension object.
            extensionSet.put(derOID, new X509Extension(extension.getCritical(), derOctet));
        }
    }


    /**
     * 设置证书的扩展项
     *
     * @param extension 扩展项
     * @throws PKIException 扩展项编码失败时抛出
     */
    public void addExtension(Extension extension) throws PKIException {
        // Same conversion as one pass of setExtension's loop, for a single extension.
        DERObjectIdentifier derOID = new DERObjectIdentifier(extension.getOID());
        extension.getCritical();
        byte[] extensionValue = null;
        try {
            extensionValue = extension.encode();
        } catch (PKIException ex) {
            throw new PKIException("850410", "扩展域编码错误", ex);
        }
        DEROctetString derOctet = new DEROctetString(extensionValue);
        extensionSet.put(derOID, new X509Extension(extension.getCritical(), derOctet));
    }

    /**
     * 生成CRL
     *
     * @param priKey  签名私钥
     * @param session 签名会话
     * @return 返回DER编码的CRL
     * @throws PKIException 参数不正确，算法不支持，签名过程出错等
     */
    public byte[] generateCRL(JKey priKey, Session session) throws PKIException {
        // These checks run before signing, so nothing reaches the session for an incomplete CRL.
        // nextUpdate, revoked entries and extensions are optional.
        if (this.issuerName == null || this.issuerName.equals("")) {
            throw new PKIException("850403", "颁发者不能为空");
        }
        if (this.thisUpdate == null) {
            throw new PKIException("850413", "CRL本次更新时间不能为空");
        }
        if (this.sigAlg == null) {
            throw new PKIException("850404", "签名算法不能为空");
        }
        // Must run first because constructCRL reads tbsCRL and signature, which this call sets.
        generateSignature(priKey, session);
        return constructCRL();
    }

    /**
     * 执行签名操作，生成待签名部分（TBSCertList）的数据，进行签名操作。
     *
     * @param priKey  签名私钥
     * @param session 设备会话
     * @throws PKIException 执行签名出错时抛出
     */
    private void generateSignature(JKey priKey, Session session)
            throws PKIException {
        // Extensions are attached only when at least one was added, so an empty table leaves the
        // TBS part without an extensions field.
        if (this.extensionSet.size() > 0) {
            tbsCRLGen.setExtensions(new X509Extensions(this.extensionSet));
        }
        // Rebuilt on each call, so the TBS part reflects every setter and add call made up to this
        // point.
        tbsCRL = tbsCRLGen.generateTBSCertList();
        byte[] bTBSCRL = null;
        try {
            // These exact DER bytes are signed. X509CRL.verify re-encodes the TBS part the same
            // way before checking.
            bTBSCRL = Parser.writeDERObj2Bytes(tbsCRL.getDERObject());
        } catch (Exception ex) {
            throw new PKIException("850415", "TBS CRL转byte[]数组失败", ex);
        }
        byte[] signatureData = null;
        try {
            // Uses the mechanism from setSignatureAlg. generateCRL checks only sigAlg, which is
            // assigned in that same call.
            signatureData = session.sign(this.mechanism, priKey, bTBSCRL);
        } catch (Exception ex) {
            throw new PKIException("05", "签名操作失败", ex);
        }
        // The raw signature bytes become the CRL's signatureValue BIT STRING.
        signature = new DERBitString(signatureData);
    }

    /**
     * 根据已经生成的部分内容构造CRL
     *
     * @return 返回DER编码的CRL
     * @throws PKIException 构造CRL失败时抛出
     */
    private byte[] constructCRL()
            throws PKIException {
        // CertificateList order is tbsCertList, then signatureAlgorithm, then signatureValue, and
        // X509CRL's parsing relies on this order.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(this.tbsCRL);
        v.add(this.sigAlg);
        v.add(this.signature);
        DERSequence derSeq = new DERSequence(v);
        byte[] certData = null;
        try {
            certData = Parser.writeDERObj2Bytes(derSeq.getDERObject());
        } catch (Exception ex) {
            throw new PKIException("850414", "CRL转byte[]失败", ex);
        }
        return certData;
    }

    /**
     * Sample run: opens a device session, makes an SM2 key pair, builds a CRL with two revoked
     * serials, a CRL number and an authority key identifier, writes it to a file, then parses it
     * back and verifies it.
     */
    public static void main(String args[]) {
        X509CRLGenerator x509CRLGenerator = new X509CRLGenerator();
        JCrypto jCrypto = null;
        try {
            jCrypto = JCrypto.getInstance();
            // The provider is initialised before openSession, using the same provider name for
            // both calls.
            jCrypto.initialize("JHARD_LIB", null);
            Session session = jCrypto.openSession("JHARD_LIB");
            //生成密钥对
            GenKeyAttribute attr = new GenKeyAttribute();
            attr.setIsExport(false);
            attr.setKeyNum(1);
            Mechanism mech = new Mechanism("SM2");
            mech.setParam(attr);
            JKeyPair keyPair = session.generateKeyPair(mech, 256);
            JKey priKey = keyPair.getPrivateKey();
            JKey PubKey = keyPair.getPublicKey();

            x509CRLGenerator.setIssuer("CN=IDA,C=CN");
            x509CRLGenerator.setThisUpdate(new Date());
            // Next update is two hours ahead: 2 * 3600 * 1000 = 7,200,000 ms added to the current
            // time.
            x509CRLGenerator.setNextUpdate(new Date(System.currentTimeMillis() + (long) 2 * 3600 * 1000));
            // SHA1withSM2 is the algorithm used to sign with the SM2 key pair generated above.
            x509CRLGenerator.setSignatureAlg("SHA1withSM2");

            // The first entry carries reason CA_COMPROMISE (2). The second uses the two-argument
            // overload, which passes reason 0.
            x509CRLGenerator.addRevokeCert("a11111111111111", new Date(), X509CRLGenerator.CA_COMPROMISE);
            x509CRLGenerator.addRevokeCert("b22222222222222", new Date());

            CRLNumberExt crlnumberExt = new CRLNumberExt();
            System.out.println(crlnumberExt.getOID());
            crlnumberExt.setCritical(true);
            crlnumberExt.SetCRLNumber(new BigInteger("500"));
            // A critical CRL number of 500 is stored in the extension table under its OID.
            x509CRLGenerator.addExtension(crlnumberExt);
            AuthorityKeyIdentifierExt aki = new AuthorityKeyIdentifierExt(PubKey);
            aki.setAuthorityCertIssuer("cn=testca,o=exampleorg,c=cn");
            aki.setAuthorityCertSerialNumber(new BigInteger("8888"));
            // The authority key identifier is built from the public key, letting a reader match
            // the CRL to the signing key.
            x509CRLGenerator.addExtension(aki);

            byte[] actualReturn = x509CRLGenerator.generateCRL(priKey, session);
            FileOutputStream fos = new FileOutputStream("D:/TESTCRL.crl");
            fos.write(actualReturn);
            fos.flush();
            fos.close();

            // Round trip: the generated bytes are parsed back and checked with the matching public
            // key, and the returned values are not inspected.
            X509CRL crl = new X509CRL(actualReturn);
            crl.verify(keyPair.getPublicKey(), session);
            crl.getIssuer();
            crl.getSignatureAlgName();
            crl.getThisUpdate();
            // Looks up the same hex serial added above, so both sides parse to the same BigInteger
            // value.
            crl.isRevoke("a11111111111111");
        } catch (Exception e) {
        }
    }

}
