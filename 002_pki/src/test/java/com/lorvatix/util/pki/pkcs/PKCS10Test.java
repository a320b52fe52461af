/*
 * Makes PKCS#10 certification requests with PKCS10 and loads them back as DER, base64 and two PEM
 * forms, then checks the subject and public key. Before any test, open() forces PKIBaseConfig's
 * verifyP10Signature flag on through reflection, so load also checks each request's signature;
 * close() sets the flag to false afterwards. The second test relies on that check: a request with
 * a flipped bit, bytes that are not a request, and an unknown algorithm name each fail with an
 * error code.
 */
package com.lorvatix.util.pki.pkcs;

import static com.lorvatix.util.pki.Expect.expect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lorvatix.util.pki.PKIBaseConfig;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** PKCS#10 requests made and loaded back, with signature checking on (VerifyP10Signature=true in pkibase.ini). */
public class PKCS10Test {
    static final String SUBJECT = "CN=Requester,OU=Dev,O=Example,C=CN";
    static Session session;
    static JKeyPair key;
    /**
     * Kept so that close() can reset the same private field after the class has run.
     */
    static Field verify;

    @BeforeClass
    public static void open() throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        session = JCrypto.getInstance().openSession("JSOFT_LIB");
        key = session.generateKeyPair(new Mechanism("RSA"), 1024);
        // the setting comes from ./pkibase.ini, which the test run does not have
        verify = PKIBaseConfig.class.getDeclaredField("verifyP10Signature");
        // The field is private; setBoolean with null works because it is static.
        verify.setAccessible(true);
        verify.setBoolean(null, true);
    }

    @AfterClass
    public static void close() throws Exception {
        // Sets it back to false, so later test classes in the same JVM do not inherit signature
        // checking.
        verify.setBoolean(null, false);
    }

    @Test
    public void requestLoadsBackWithSubjectAndKeyAndItsSignatureVerifies() throws Exception {
        byte[] der = new PKCS10(session).generateCertificationRequestData_DER(PKCS10.SHA256_RSA, SUBJECT,
                key.getPublicKey(), null, key.getPrivateKey());
        PKCS10 p10 = new PKCS10(session);
        p10.load(der);
        assertEquals(SUBJECT, p10.getSubject());
        // Compares the raw key bytes, so an equal key in another encoding would not pass.
        assertArrayEquals(key.getPublicKey().getKey(), p10.getPubKey().getKey());

        // The base64 output loads through the same load method as DER.
        byte[] b64 = new PKCS10(session).generateCertificationRequestData_B64(PKCS10.SHA1_RSA, SUBJECT,
                key.getPublicKey(), null, key.getPrivateKey());
        p10 = new PKCS10(session);
        p10.load(b64);
        assertEquals(SUBJECT, p10.getSubject());

        // The base64 text is wrapped in PEM markers, once with the NEW header and once without;
        // both forms must load.
        String pem = "-----BEGIN NEW CERTIFICATE REQUEST-----\n" + new String(b64) + "\n-----END NEW CERTIFICATE REQUEST-----\n";
        p10 = new PKCS10(session);
        p10.load(pem.getBytes());
        assertArrayEquals(key.getPublicKey().getKey(), p10.getPubKey().getKey());

        pem = "-----BEGIN CERTIFICATE REQUEST-----\n" + new String(b64) + "\n-----END CERTIFICATE REQUEST-----\n";
        p10 = new PKCS10(session);
        p10.load(pem.getBytes());
        assertEquals(SUBJECT, p10.getSubject());
    }

    @Test
    public void badInputTamperedSignatureAndUnknownAlgorithmFail() throws Exception {
        byte[] der = new PKCS10(session).generateCertificationRequestData_DER(PKCS10.SHA1_RSA, SUBJECT,
                key.getPublicKey(), null, key.getPrivateKey());
        // The last byte of a request's DER lies inside its signature, so flipping it leaves the
        // request parsable but its signature invalid.
        der[der.length - 1] ^= 1;
        expect("850603", () -> new PKCS10(session).load(der));
        // Garbage fails with the same code as the bad signature.
        expect("850603", () -> new PKCS10(session).load("not a request".getBytes()));
        // An algorithm name that is not known is refused while the request is being built.
        expect("850602", () -> new PKCS10(session).generateCertificationRequestData_DER("SHA1withFOO", SUBJECT,
                key.getPublicKey(), null, key.getPrivateKey()));
    }
}
