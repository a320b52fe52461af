/*
 * Issues a CRL with X509CRLGenerator under a fresh RSA CA key, then checks it through X509CRL and
 * through the JDK's CertificateFactory. open() sets up the soft library session and the CA key
 * that both tests use. The second test checks that unparsable bytes, a missing field and a public
 * signing key each fail with their own error code.
 */
package com.lorvatix.util.pki.crl;

import static com.lorvatix.util.pki.Expect.expect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.extension.AuthorityKeyIdentifierExt;
import com.lorvatix.util.pki.extension.CRLNumberExt;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issuing a CRL with X509CRLGenerator and checking it with X509CRL. */
public class X509CRLTest {
    /**
     * Compared as a plain string against getIssuer, so the name must come back with the same order
     * and spelling.
     */
    static final String CA = "CN=Test CA,O=Example,C=CN";
    static Session session;
    static JKeyPair ca;

    @BeforeClass
    public static void open() throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        session = JCrypto.getInstance().openSession("JSOFT_LIB");
        ca = session.generateKeyPair(new Mechanism("RSA"), 1024);
    }

    @Test
    public void crlWithTwoSerialsNumberAndAkiVerifiesAndListsTheSerials() throws Exception {
        // Cut down to whole seconds, because CRL times carry no milliseconds; for example, 1234567
        // ms becomes 1234000 ms, which lets getThisUpdate equal now exactly.
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        X509CRLGenerator gen = new X509CRLGenerator();
        gen.setIssuer(CA);
        gen.setThisUpdate(now);
        // nextUpdate lies one day (86400000 ms) after thisUpdate.
        gen.setNextUpdate(new Date(now.getTime() + 86400000L));
        gen.setSignatureAlg("SHA256withRSAEncryption");
        // One entry has its serial as a string with a reason code, the other as a BigInteger
        // without one; isRevoke is checked for both forms.
        gen.addRevokeCert("A1B2C3", now, X509CRLGenerator.KEY_COMPROMISE);
        gen.addRevokeCert(new BigInteger("500"), now);
        CRLNumberExt number = new CRLNumberExt();
        number.SetCRLNumber(new BigInteger("42"));
        gen.addExtension(number);
        AuthorityKeyIdentifierExt aki = new AuthorityKeyIdentifierExt(ca.getPublicKey());
        aki.setAuthorityCertIssuer(CA);
        aki.setAuthorityCertSerialNumber(new BigInteger("8888"));
        gen.addExtension(aki);
        byte[] der = gen.generateCRL(ca.getPrivateKey(), session);

        X509CRL crl = new X509CRL(der);
        assertEquals(CA, crl.getIssuer());
        // Reports version 2 for this CRL, which carries extensions.
        assertEquals(2, crl.getVersion());
        assertEquals(now, crl.getThisUpdate());
        assertEquals("SHA256withRSAEncryption", crl.getSignatureAlgName());
        assertTrue(crl.verify(ca.getPublicKey(), session));
        JKeyPair other = session.generateKeyPair(new Mechanism("RSA"), 1024);
        // A key pair that did not sign the CRL makes verify return false rather than throw.
        assertFalse(crl.verify(other.getPublicKey(), session));
        // The lower-case form matches the serial added upper-case; A1B2C4, which differs in its
        // last digit, does not match.
        assertTrue(crl.isRevoke("a1b2c3"));
        assertTrue(crl.isRevoke(new BigInteger("500")));
        assertFalse(crl.isRevoke("A1B2C4"));
        assertFalse(crl.isRevoke(BigInteger.ONE));
        assertArrayEquals(aki.encode(), crl.getAuthorityKeyIdentifierExt().encode());
        // getEncoded returns exactly the bytes that were generated.
        assertArrayEquals(der, crl.getEncoded());

        // the JDK reads the same CRL: CRL number and signature
        java.security.cert.X509CRL jdk = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(der));
        // The JDK's verify throws on a bad signature, so no assertion is needed.
        jdk.verify(Parser.convertPublicKey(ca.getPublicKey()));
        // getExtensionValue returns the extension value still wrapped in an OCTET STRING, so the
        // CRL number 42 set above is the last byte.
        assertArrayEquals(new byte[] {0x04, 0x03, 0x02, 0x01, 42}, jdk.getExtensionValue("2.5.29.20"));
    }

    @Test
    public void badInputAndMissingFieldsFail() throws Exception {
        // Bytes that are not a CRL fail in the constructor with their own code.
        expect("850416", () -> new X509CRL("no CRL here".getBytes()));
        X509CRLGenerator gen = new X509CRLGenerator();
        gen.setIssuer(CA);
        gen.setSignatureAlg("SHA1withRSAEncryption");
        // thisUpdate is not set yet, so generation fails; it is set next, so the following failure
        // comes only from the public key.
        expect("850413", () -> gen.generateCRL(ca.getPrivateKey(), session));
        gen.setThisUpdate(new Date());
        expect("05", () -> gen.generateCRL(ca.getPublicKey(), session));
    }
}
