/*
 * Builds a PFX file with the JDK's PKCS12 KeyStore, holding a user key and a two-certificate chain
 * issued by a fresh CA key. It then reads the file back through PKCS12. makePfx runs once for the
 * class, and both tests load the file it wrote. The first test checks that the private key signs
 * data the user certificate verifies, and that the CA's key verifies the user certificate. The
 * second test checks the error codes for a wrong password and a missing file.
 */
package com.lorvatix.util.pki.pkcs;

import static com.lorvatix.util.pki.Expect.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.cert.V1X509CertGenerator;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reading a PFX that the JDK's own PKCS12 key store wrote (as keytool does). */
public class PKCS12Test {
    /**
     * A class rule, because the static makePfx writes its file here before any test runs.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static Session session;
    static String pfx;

    @BeforeClass
    public static void makePfx() throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        session = JCrypto.getInstance().openSession("JSOFT_LIB");
        JKeyPair ca = session.generateKeyPair(new Mechanism("RSA"), 1024);
        JKeyPair user = session.generateKeyPair(new Mechanism("RSA"), 1024);
        // The user certificate is signed by the CA key and the CA certificate by its own key; the
        // chain lists the user first, which getCerts()[1] relies on.
        Certificate[] chain = {
                Parser.convertX509Cert(cert("CN=PFX User,O=Example,C=CN", user.getPublicKey(), ca.getPrivateKey())),
                Parser.convertX509Cert(cert("CN=PFX CA,O=Example,C=CN", ca.getPublicKey(), ca.getPrivateKey()))};
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty store to fill.
        ks.load(null, null);
        // The key entry and the store use the same password, since decrypt takes only one.
        ks.setKeyEntry("user", Parser.convertPrivateKey(user.getPrivateKey()), "pfx-pass".toCharArray(), chain);
        pfx = new File(tmp.getRoot(), "user.pfx").getPath();
        FileOutputStream fos = new FileOutputStream(pfx);
        ks.store(fos, "pfx-pass".toCharArray());
        fos.close();
    }

    /**
     * Every certificate gets issuer "PFX CA" and serial 01 and is valid from now for one day; the
     * caller chooses the subject, key and signing key.
     */
    static X509Cert cert(String subject, JKey pubKey, JKey caKey) throws PKIException {
        V1X509CertGenerator gen = new V1X509CertGenerator();
        gen.setIssuer("CN=PFX CA,O=Example,C=CN");
        gen.setSubject(subject);
        gen.setSerialNumber("01");
        gen.setNotBefore(new Date());
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(pubKey);
        gen.setSignatureAlg("SHA256withRSAEncryption");
        return new X509Cert(gen.generateX509Cert(caKey, session));
    }

    @Test
    public void pfxGivesKeyAndChainThatBelongTogether() throws Exception {
        PKCS12 p12 = new PKCS12();
        p12.load(pfx);
        p12.decrypt("pfx-pass".toCharArray());
        JKey key = p12.getPrivateKey();
        // The loaded key reports its type as the string RSA_Private.
        assertEquals("RSA_Private", key.getKeyType());
        assertEquals("CN=PFX User,O=Example,C=CN", p12.getCertificate().getSubject());
        assertEquals(2, p12.getCerts().length);
        assertEquals("CN=PFX CA,O=Example,C=CN", p12.getCerts()[1].getSubject());
        Mechanism m = new Mechanism("SHA256withRSAEncryption");
        // A signature made with the PFX key verifies under the PFX certificate's public key, which
        // shows that the key and the certificate belong together.
        byte[] sig = session.sign(m, key, "data".getBytes());
        assertTrue(session.verifySign(m, p12.getCertificate().getPublicKey(), "data".getBytes(), sig));
        // The user certificate verifies under the second certificate's key, so the chain order is
        // user, then CA.
        assertTrue(p12.getCertificate().verify(p12.getCerts()[1].getPublicKey(), session));
    }

    @Test
    public void wrongPasswordAndMissingFileFail() throws Exception {
        PKCS12 p12 = new PKCS12();
        p12.load(pfx);
        // load succeeds; only decrypt with the wrong password fails.
        expect("850702", () -> p12.decrypt("wrong".toCharArray()));
        // A file that does not exist fails already at load.
        expect("850701", () -> new PKCS12().load(new File(tmp.getRoot(), "none.pfx").getPath()));
    }
}
