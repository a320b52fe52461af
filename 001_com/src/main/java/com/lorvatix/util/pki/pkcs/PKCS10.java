/*
 * Builds, signs and parses PKCS#10 certification requests through a Session that supplies signing
 * and verification. generateCertificationRequest signs the DER encoding of the request info with
 * the mechanism mapped from the algorithm name; the _DER and _B64 variants encode its result.
 * load(byte[]) accepts PEM, bare Base64 or DER and passes the parsed request to
 * load(CertificationRequest). That method optionally verifies the signature and fills subject,
 * pubKey and attributes for the getters. Both paths overwrite those fields, so an instance
 * reflects the last request it built or loaded.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIBaseConfig;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.asn1.ASN1Sequence;
import com.lorvatix.util.pki.asn1.ASN1Set;
import com.lorvatix.util.pki.asn1.DERBitString;
import com.lorvatix.util.pki.asn1.DERObjectIdentifier;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.asn1.pkcs.pkcs10.CertificationRequest;
import com.lorvatix.util.pki.asn1.pkcs.pkcs10.CertificationRequestInfo;
import com.lorvatix.util.pki.asn1.x509.AlgorithmIdentifier;
import com.lorvatix.util.pki.asn1.x509.SubjectPublicKeyInfo;
import com.lorvatix.util.pki.asn1.x509.X509Name;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.encoders.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class PKCS10
{

    /**
     * subject, pubKey and attributes are set by the generate and load calls and read by the
     * getters; they start as null.
     */
    private String subject = null;

    private JKey pubKey = null;

    private ASN1Set attributes = null;

    /**
     * Supplies sign and verifySign; it must handle every Mechanism in oids.
     */
    private Session session = null;

    /**
     * Set from configuration on each load; generation does not read it.
     */
    private boolean needVerify = false;

    /**
     * algs maps the public name constants to signature OIDs, and oids maps each OID to the
     * Mechanism used to sign or verify; the static block fills both once.
     */
    private static Hashtable algs = new Hashtable();

    private static Hashtable oids = new Hashtable();

    public static final String SHA1_RSA = "SHA1withRSAEncryption";

    public static final String MD2_RSA = "MD2withRSAEncryption";

    public static final String MD5_RSA = "MD5withRSAEncryption";

    public static final String SHA1_DSA = "SHA1withDSA";

    public static final String SHA1_EC_DES = "SHA1withECDSA";

    public static boolean LoadedConfigFile = false;

    /**
     * Demonstration: generates an RSA key pair, writes a Base64 request to a file, then loads it
     * back to exercise parsing and verification.
     */
    public static void main(String[] args)
    {
        try
        {
            JCrypto jcrypto = JCrypto.getInstance();

            jcrypto.initialize("JSOFT_LIB", null);

            Session session = jcrypto.openSession("JSOFT_LIB");

            Mechanism mechanism = new Mechanism("RSA");

            JKeyPair keypair = session.generateKeyPair(mechanism, 1024);

            PKCS10 p10 = new PKCS10(session);

            byte[] reqText = p10.generateCertificationRequestData_B64(
                    PKCS10.SHA1_RSA, "CN="
                            + "041@112341234@1243124@00000001"
                            + ",OU=Customers,O=CFCA,C=CN", keypair
                            .getPublicKey(), null, keypair.getPrivateKey());

            FileOutputStream fos = new FileOutputStream("C:/test/reqTest");
            fos.write(reqText);
            fos.close();

            p10.load(reqText);
            p10.getPubKey();
            p10.getSubject();
            System.out.println("OK");
        }
        catch (Exception ex)
        {
            System.out.println(ex.toString());
        }

    }

    /**
     * Each name constant equals its Mechanism name, so the two tables form a chain from name to
     * OID to Mechanism; adding an algorithm needs an entry in both.
     */
    static
    {
        algs.put(PKCS10.SHA1_RSA, PKCSObjectIdentifiers.sha1WithRSAEncryption);

        algs.put(PKCS10.MD5_RSA, PKCSObjectIdentifiers.md5WithRSAEncryption);

        algs.put(PKCS10.MD2_RSA, PKCSObjectIdentifiers.md2WithRSAEncryption);

        algs.put(PKCS10.SHA1_DSA, PKCSObjectIdentifiers.sha1WithDSA);

        algs.put(PKCS10.SHA1_EC_DES, PKCSObjectIdentifiers.sha1WithECEncryption);

        oids.put(PKCSObjectIdentifiers.sha1WithRSAEncryption, new Mechanism(
                "SHA1withRSAEncryption"));

        oids.put(PKCSObjectIdentifiers.md5WithRSAEncryption, new Mechanism(
                "MD5withRSAEncryption"));

        oids.put(PKCSObjectIdentifiers.md2WithRSAEncryption, new Mechanism(
                "MD2withRSAEncryption"));

        oids.put(PKCSObjectIdentifiers.sha1WithDSA, new Mechanism(
                "SHA1withDSA"));

        oids.put(PKCSObjectIdentifiers.sha1WithECEncryption, new Mechanism(
                "SHA1withECDSA"));

    }

    public PKCS10(Session session)
    {
        this.session = session;

    }

    /**
     * Maps the algorithm name to its OID and signs the DER encoding of the request info with
     * signingKey. It then wraps info, algorithm identifier and signature into a
     * CertificationRequest. attributes is passed through unchecked; main passes null.
     */
    public CertificationRequest generateCertificationRequest(
            String signatureAlgorithm, String subject, JKey pubKey,
            ASN1Set attributes, JKey signingKey) throws PKIException
    {
        // The fields are set before any validation, so they change even when the call then throws.
        this.subject = subject;

        this.pubKey = pubKey;

        this.attributes = attributes;

        X509Name p10Subject = new X509Name(subject);

        DERObjectIdentifier signOID = (DERObjectIdentifier) PKCS10.algs
                .get(signatureAlgorithm);

        // A name that is not a key of algs, for example "SHA256withRSA", is rejected here.
        if (signOID == null)
            throw new PKIException("850602", new StringBuffer(
                    "产生P10申请书失败 不支持的签名算法 ").append(signatureAlgorithm)
                    .toString());

        if (subject == null)
            throw new PKIException("850602",
                    "产生P10申请书失败 主题信息必须不为空");

        if (pubKey == null)
            throw new PKIException("850602",
                    "产生P10申请书失败 公钥必须不为空");

        if (signingKey == null)
            throw new PKIException("850602",
                    "产生P10申请书失败 签名私钥必须不为空");

        AlgorithmIdentifier algID = new AlgorithmIdentifier(signOID, null);

        SubjectPublicKeyInfo spki = Parser.key2SPKI(pubKey);

        CertificationRequestInfo crqInfo = new CertificationRequestInfo(
                p10Subject, spki, attributes);

        // The signature covers exactly these DER bytes; load re-encodes the info the same way
        // before verifying.
        byte[] b_crqInfo = Parser.writeDERObj2Bytes(crqInfo.getDERObject());

        // The OID is present in oids because every algs value has a matching oids key from the
        // static block.
        byte[] signData = session.sign((Mechanism) PKCS10.oids.get(signOID),
                signingKey, b_crqInfo);

        DERBitString signature = new DERBitString(signData);

        CertificationRequest certReq = new CertificationRequest(crqInfo, algID,
                signature);

        return certReq;
    }

    /**
     * Same request as generateCertificationRequest, returned as its DER bytes.
     */
    public byte[] generateCertificationRequestData_DER(
            String signatureAlgorithm, String subject, JKey pubKey,
            ASN1Set attributes, JKey signingKey) throws PKIException
    {
        CertificationRequest certReq = generateCertificationRequest(
                signatureAlgorithm, subject, pubKey, attributes, signingKey);

        byte[] data = Parser.writeDERObj2Bytes(certReq.getDERObject());

        return data;
    }

    /**
     * Returns Base64 of the DER encoding with no PEM header or footer lines; load(byte[]) takes
     * this input through its Base64 branch when Parser.isBase64Encode recognises it.
     */
    public byte[] generateCertificationRequestData_B64(
            String signatureAlgorithm, String subject, JKey pubKey,
            ASN1Set attributes, JKey signingKey) throws PKIException
    {
        CertificationRequest certReq = generateCertificationRequest(
                signatureAlgorithm, subject, pubKey, attributes, signingKey);
        byte[] data = Parser.writeDERObj2Bytes(certReq.getDERObject());
        data = Base64.encode(data);
        return data;
    }

    /**
     * Rejects signature OIDs missing from oids, re-encodes the request info to DER and, when
     * configuration enables it, verifies the signature with the request's own public key.
     */
    public void load(CertificationRequest certficationRequest)
            throws PKIException
    {
    	DERObjectIdentifier signOID = certficationRequest
            .getSignatureAlgorithm().getObjectId();

        Mechanism signM = (Mechanism) PKCS10.oids.get(signOID);

        if (signM == null)
            throw new PKIException("850602",
                    new StringBuffer("产生P10申请书失败 不支持的签名算法 ").append(
                            signOID.toString()).toString());

        byte[] signData = certficationRequest.getSignature().getBytes();

        CertificationRequestInfo crqInfo = certficationRequest
                .getCertificationRequestInfo();
        byte[] b_crqInfo = Parser.writeDERObj2Bytes(crqInfo.getDERObject());

        SubjectPublicKeyInfo spki = crqInfo.getSubjectPublicKeyInfo();
        // pubKey is replaced before verification, so a failed verification leaves it holding the
        // rejected key while subject and attributes keep their previous values.
        pubKey = Parser.SPKI2Key(spki);

        needVerify = PKIBaseConfig.isVerifyP10Signature();

        if (needVerify)
        {
            // Self-signature check: a pass shows the requester holds the private key matching the
            // enclosed public key.
            boolean verified = session.verifySign(signM, pubKey, b_crqInfo,
                    signData);
            if (!verified)
                throw new PKIException("850603",
                        "解析P10申请书失败 签名验证失败");
        }

        this.subject = crqInfo.getSubject().toString();
        this.attributes = crqInfo.getAttributes();
    }

    /**
     * Normalizes input to DER before parsing. A first line containing BEGIN and CERTIFICATE
     * REQUEST starts PEM mode, which gathers lines up to the matching END line. Otherwise the
     * whole buffer is tested for Base64, and anything else is treated as raw DER.
     */
    public void load(byte[] data) throws PKIException
    {

        BufferedReader bufferReader = new BufferedReader(
                new InputStreamReader(new ByteArrayInputStream(data)));
        try
        {
            String str = bufferReader.readLine();

            // The test is case-insensitive and substring-based, so both "-----BEGIN CERTIFICATE
            // REQUEST-----" and "-----BEGIN NEW CERTIFICATE REQUEST-----" match.
            if (str.toUpperCase().indexOf("BEGIN") != -1
                    && str.toUpperCase().indexOf("CERTIFICATE REQUEST") != -1)
            {
                StringBuffer strBuffer = new StringBuffer();
                while ((str = bufferReader.readLine()) != null)
                {
                    if (str.toUpperCase().indexOf("END") != -1
                            && str.toUpperCase().indexOf("CERTIFICATE REQUEST") != -1)
                    {
                        break;
                    }
                    // Lines are joined without separators, leaving one continuous Base64 string
                    // for decoding.
                    strBuffer.append(str);
                }
                data = strBuffer.toString().getBytes();
                data = Parser.convertBase64(data);
                data = Base64.decode(data);
            }
            else
            {
                boolean isB64 = Parser.isBase64Encode(data);
                if (isB64)
                {
                    data = Parser.convertBase64(data);
                    data = Base64.decode(data);
                }
            }
        }
        catch (IOException e)
        {
            throw new PKIException("850603", "解析P10申请书失败",
                    e);
        }

        CertificationRequest certificationRequest = null;
        try
        {

            // a DER-encoded request must start with a SEQUENCE tag
            if (data[0] != 0x30)
                throw new Exception();
            // The parsed object must be a sequence; any other type or parse error is caught below
            // and reported as a content error, with the original cause discarded.
            ASN1Sequence sequence = (ASN1Sequence) Parser
                    .writeBytes2DERObj(data);
            certificationRequest = new CertificationRequest(sequence);

        }
        catch (Exception ex)
        {
            throw new PKIException("850603", "解析P10申请书失败",
                    new Exception("The PKCS10 CertificationRequest content error."));
        }
        // Delegating gives byte input the same OID check and optional verification as an already
        // parsed request.
        load(certificationRequest);
    }

    public ASN1Set getAttributes()
    {
        return this.attributes;
    }

    public JKey getPubKey()
    {
        return this.pubKey;
    }

    public String getSubject()
    {
        return this.subject;
    }
}
