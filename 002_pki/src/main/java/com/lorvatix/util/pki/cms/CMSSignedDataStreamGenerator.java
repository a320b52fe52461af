/*
 * Produces signed data in one streaming pass. Callers add signers, and any certificates, CRLs or
 * existing signers, before calling open. The returned stream hashes what is written. Closing it
 * makes BouncyCastle build the signed attributes, feed their encoding through SessionSigner into
 * Session.sign and write the signer information. Only RSA keys with MD5, SHA-1, SHA-256 or SHA-512
 * are accepted.
 */
package com.lorvatix.util.pki.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

/**
 * 流式产生 CMS 签名数据（BouncyCastle CMSSignedDataStreamGenerator 之上）：签名值由 Session 计算，
 * 故软私钥与设备中的私钥（RSA_PrivateID）走同一条路；摘要与签名属性由 BouncyCastle 产生。
 */
public class CMSSignedDataStreamGenerator {
    private final Session session;
    /**
     * Accumulates every signer, certificate and CRL added; nothing removes them.
     */
    private final org.bouncycastle.cms.CMSSignedDataStreamGenerator gen =
            new org.bouncycastle.cms.CMSSignedDataStreamGenerator();

    public CMSSignedDataStreamGenerator(Session session) {
        this.session = session;
    }

    /**
     * Passes null for both attribute generators, which leaves the choice of attributes to
     * BouncyCastle.
     */
    public void addSigner(JKey key, X509Cert cert, String digestOID)
            throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
        addSigner(key, cert, digestOID, null, null);
    }

    public void addSigner(JKey key, X509Cert cert, String digestOID,
            CMSAttributeTableGenerator signedAttrGen, CMSAttributeTableGenerator unsignedAttrGen)
            throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
        // Soft RSA keys (RSA_Private) and device RSA keys (RSA_PrivateID) are the only accepted
        // tags; any other tag fails before the digest is examined.
        if (!key.getKeyType().equals("RSA_Private") && !key.getKeyType().equals("RSA_PrivateID")) {
            throw new InvalidKeyException("不支持的签名私钥类型 " + key.getKeyType());
        }
        DERObjectIdentifier sigOID;
        String sigMechanism;
        // Maps the digest OID both to the signature algorithm OID written into the signer info and
        // to the Mechanism name Session.sign uses. For example, the SHA-256 OID selects
        // sha256WithRSAEncryption and SHA256withRSAEncryption. OIDs are compared as dotted
        // strings, so the caller must pass the exact dotted form.
        if (digestOID.equals(PKCSObjectIdentifiers.md5.getId())) {
            sigOID = PKCSObjectIdentifiers.md5WithRSAEncryption;
            sigMechanism = "MD5withRSAEncryption";
        } else if (digestOID.equals(PKCSObjectIdentifiers.sha1.getId())) {
            sigOID = PKCSObjectIdentifiers.sha1WithRSAEncryption;
            sigMechanism = "SHA1withRSAEncryption";
        } else if (digestOID.equals(PKCSObjectIdentifiers.sha256.getId())) {
            sigOID = PKCSObjectIdentifiers.sha256WithRSAEncryption;
            sigMechanism = "SHA256withRSAEncryption";
        } else if (digestOID.equals(PKCSObjectIdentifiers.sha512.getId())) {
            sigOID = PKCSObjectIdentifiers.sha512WithRSAEncryption;
            sigMechanism = "SHA512withRSAEncryption";
        } else {
            throw new NoSuchAlgorithmException("不支持的摘要算法 " + digestOID);
        }
        try {
            // The content digest is computed by the BC provider in this process, even for a device
            // key; only the final signature goes through the Session. The certificate is re-parsed
            // from its encoding so that BouncyCastle gets the issuer and serial number for the
            // signer identifier.
            gen.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
                    .setSignedAttributeGenerator(signedAttrGen)
                    .setUnsignedAttributeGenerator(unsignedAttrGen)
                    .build(new SessionSigner(session, key, sigOID, sigMechanism),
                            new X509CertificateHolder(cert.getEncoded())));
        } catch (Exception ex) {
            // Any failure while building, including a bad certificate encoding, is reported as
            // InvalidKeyException with the cause attached.
            throw new InvalidKeyException("添加签名者失败 " + ex.getMessage(), ex);
        }
    }

    /**
     * Copies existing signers, such as those from CMSSignedData.getSignerInfos, into the output
     * alongside new ones.
     */
    public void addSigners(SignerInformationStore signerStore) {
        gen.addSigners(signerStore.getStore());
    }

    public void addCertificatesAndCRLs(CertStore certStore) throws CertStoreException, CMSException {
        gen.addCertificatesAndCRLs(certStore);
    }

    public OutputStream open(OutputStream out) throws IOException {
        return gen.open(out);
    }

    /**
     * With encapsulate set to false the content is hashed but not written into the output, which
     * gives a detached signature.
     */
    public OutputStream open(OutputStream out, boolean encapsulate) throws IOException {
        return gen.open(out, encapsulate);
    }

    /**
     * 由 Session 对签名属性做签名。
     */
    private static class SessionSigner implements ContentSigner {
        private final Session session;
        private final JKey key;
        private final AlgorithmIdentifier sigAlg;
        private final Mechanism mechanism;
        /**
         * Collects the bytes BouncyCastle writes, the DER signed attributes, until getSignature
         * needs them; the buffer is never reset.
         */
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        SessionSigner(Session session, JKey key, DERObjectIdentifier sigOID, String sigMechanism) {
            this.session = session;
            this.key = key;
            // The NULL parameter follows the usual encoding of RSA PKCS#1 signature algorithm
            // identifiers.
            this.sigAlg = new AlgorithmIdentifier(sigOID, DERNull.INSTANCE);
            this.mechanism = new Mechanism(sigMechanism);
        }

        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return sigAlg;
        }

        public OutputStream getOutputStream() {
            return data;
        }

        public byte[] getSignature() {
            try {
                // Sends the whole buffer, not a digest, so the Session hashes it under the
                // algorithm the mechanism names.
                return session.sign(mechanism, key, data.toByteArray());
            } catch (PKIException ex) {
                // ContentSigner cannot throw checked exceptions, so the PKIException is carried
                // out inside BouncyCastle's runtime operator exception.
                throw new RuntimeOperatorException("签名失败 " + ex.getMessage(), ex);
            }
        }
    }
}
