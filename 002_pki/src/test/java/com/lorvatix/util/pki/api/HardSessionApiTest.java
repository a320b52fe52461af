/*
 * Runs SignatureUtil and EnvelopUtil against a JHARD_LIB session that is opened once for the
 * class. devicePair generates pairs whose private keys stay in the device, each under its own key
 * number. cert wraps each pair in a self-signed certificate and verifies it before use. The tests
 * cover SM3withSM2, PKCS#1 and attached PKCS#7 signatures, and envelopes for both an exported pair
 * and a pair held in the device.
 */
package com.lorvatix.util.pki.api;

import static com.lorvatix.util.pki.Expect.expect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cert.X509CertGenerator;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.GenKeyAttribute;
import com.lorvatix.util.pki.extension.SubjectKeyIdentifierExt;

import java.security.MessageDigest;
import java.util.Date;

import org.bouncycastle.asn1.DEROctetString;
import org.junit.BeforeClass;
import org.junit.Test;

/** SignatureUtil and EnvelopUtil on a JHARD_LIB session (device stand-in), with keys kept in the device. */
public class HardSessionApiTest {
    static final byte[] DATA = "data for the device".getBytes();
    static Session session;

    @BeforeClass
    public static void open() throws Exception {
        JCrypto.getInstance().initialize("JHARD_LIB", null);
        session = JCrypto.getInstance().openSession("JHARD_LIB");
    }

    /** A key pair whose private key stays in the device (RSA_PrivateID / ECDES_PrivateID). */
    static JKeyPair devicePair(String alg, int bits, int num) throws Exception {
        GenKeyAttribute attr = new GenKeyAttribute();
        // These two flags keep the private key in the device. Each test passes a different key
        // number (2, 3 or 4), so no two pairs share one.
        attr.setIsExport(false);
        attr.SetIsNotExportGenKey(true);
        attr.setKeyNum(num);
        return session.generateKeyPair(new Mechanism(alg, attr), bits);
    }

    /** A self-signed certificate, signed in the device by the pair's own private key. */
    static X509Cert cert(JKeyPair pair, String alg) throws Exception {
        X509CertGenerator gen = new X509CertGenerator();
        gen.setIssuer("CN=device,C=CN");
        gen.setSubject("CN=device,C=CN");
        gen.setSerialNumber("01");
        gen.setNotBefore(new Date());
        // The certificate is valid from now for TestPki.DAY milliseconds, so it is current while
        // the tests run.
        gen.setNotAfter(new Date(System.currentTimeMillis() + TestPki.DAY));
        gen.setPublicKey(pair.getPublicKey());
        gen.setSignatureAlg(alg);
        // The key identifier is the SHA-1 digest of the public key's raw bytes from getKey,
        // computed here by the test.
        gen.addExtension(new SubjectKeyIdentifierExt(new DEROctetString(
                MessageDigest.getInstance("SHA-1").digest(pair.getPublicKey().getKey()))));
        X509Cert cert = new X509Cert(gen.generateX509Cert(pair.getPrivateKey(), session));
        // Verifying the certificate with its own public key confirms the device signature before
        // any test relies on it.
        assertTrue(cert.verify(cert.getPublicKey(), session));
        return cert;
    }

    @Test
    public void sm3sm2WithADeviceKey() throws Exception {
        JKeyPair pair = devicePair("SM2", 256, 2);
        X509Cert cert = cert(pair, "SM3withSM2");
        SignatureUtil util = new SignatureUtil();
        byte[] sig = util.sm3sm2Sign(DATA, "SM3withSM2", pair.getPrivateKey(), session);
        assertTrue(util.sm3sm2VerifySign(DATA, sig, "SM3withSM2", cert, session));
        // JHARDLib answers a bad signature with its error, not false
        expect("850106", () -> util.sm3sm2VerifySign("other".getBytes(), sig, "SM3withSM2", cert, session));
    }

    @Test
    public void p1AndP7WithADeviceRsaKey() throws Exception {
        JKeyPair pair = devicePair("RSA", 1024, 3);
        X509Cert cert = cert(pair, "SHA256withRSAEncryption");
        SignatureUtil util = new SignatureUtil();
        // The PKCS#1 call uses SHA256_RSA on a bare signature, and the PKCS#7 call below uses
        // SHA1_RSA with the data attached.
        byte[] p1 = util.p1SignMessage(DATA, SignatureUtil.SHA256_RSA, pair.getPrivateKey(), session);
        assertTrue(util.p1VerifySignMessage(DATA, p1, SignatureUtil.SHA256_RSA, cert, session));
        byte[] withData = util.p7SignMessage(true, DATA, SignatureUtil.SHA1_RSA, pair.getPrivateKey(),
                new X509Cert[] {cert}, session);
        assertTrue(util.p7VerifySignMessage(withData, session));
        // After verification, getSignedContent returns the content carried inside the attached
        // message.
        assertArrayEquals(DATA, util.getSignedContent());
    }

    @Test
    public void envelopesThroughTheDevice() throws Exception {
        // openEnvelopedMessage hands the private key to the JCE: a pair the device made and handed out
        JKeyPair exported = session.generateKeyPair(new Mechanism("RSA"), 1024);
        X509Cert exportedCert = cert(exported, "SHA256withRSAEncryption");
        EnvelopUtil env = new EnvelopUtil();
        // The same EnvelopUtil, with its CMS flag set here, is reused for the signed-and-enveloped
        // case below.
        env.setCMSFlag();
        env.addRecipient(exportedCert);
        byte[] cms = env.envelopeMessage(DATA, EnvelopUtil.DES3_CBC, session);
        assertArrayEquals(DATA, env.openEnvelopedMessage(cms, exported.getPrivateKey(), exportedCert, session));

        // sign and envelope to a key kept in the device, which opens it
        JKeyPair device = devicePair("RSA", 1024, 4);
        X509Cert deviceCert = cert(device, "SHA256withRSAEncryption");
        // This case uses 3DES in ECB mode with SHA-1, unlike the CBC envelope above.
        byte[] ms = env.envelopeMS(DATA, EnvelopUtil.DES3_ECB, EnvelopUtil.DIGEST_SHA1, exported.getPrivateKey(),
                deviceCert, exportedCert, session);
        // openEnvelopedMS receives only the device private key and no certificate, yet it must
        // return the original DATA.
        assertArrayEquals(DATA, env.openEnvelopedMS(ms, device.getPrivateKey(), session));
    }
}
