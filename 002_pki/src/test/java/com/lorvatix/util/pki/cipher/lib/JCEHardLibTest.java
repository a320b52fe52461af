/*
 * Runs the JCE_HARD_LIB device on a SoftHSM token and checks its digests, RSA signatures and RSA
 * encryption against the soft library. One setup step writes the SoftHSM config and creates the
 * token once if needed. It then opens a session on the token and a second session on JSOFT_LIB
 * that serves as the reference. Results cross over in both directions: the token signs and the
 * soft session verifies, and the token encrypts while either side decrypts.
 */
package com.lorvatix.util.pki.cipher.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.lorvatix.util.pki.PKIBaseConfig;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JCEHardLib through JCrypto ("JCE_HARD_LIB") on a SoftHSM token, reached by SunPKCS11 with
 * config/pkcs11.cfg. The token lives where SOFTHSM2_CONF (set by the pom) points.
 */
public class JCEHardLibTest {
    private static final byte[] DATA = "data for the token".getBytes();
    private static Session session;
    private static Session soft;

    @BeforeClass
    public static void open() throws Exception {
        String conf = System.getenv("SOFTHSM2_CONF");
        // The whole class is skipped, not failed, when the variable is unset or softhsm2-util is
        // not executable at /usr/bin.
        assumeTrue("SoftHSM (softhsm2-util) and SOFTHSM2_CONF", conf != null
                && new File("/usr/bin/softhsm2-util").canExecute());
        // Tokens are kept in a "tokens" directory next to the config file.
        File tokens = new File(new File(conf).getParentFile(), "tokens");
        tokens.mkdirs();
        // The config is rewritten on every run so that SoftHSM stores its tokens in that directory
        // as files.
        FileWriter w = new FileWriter(conf);
        w.write("directories.tokendir = " + tokens.getAbsolutePath() + "\nobjectstore.backend = file\n");
        w.close();
        // A token is created only when the directory is empty, so later runs reuse it. Its user
        // PIN comes from PKIBaseConfig.getP11Password, so the library must log in with that same
        // value.
        if (tokens.list().length == 0) {
            Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "PKI",
                    "--pin", PKIBaseConfig.getP11Password(), "--so-pin", "12345678").inheritIO().start();
            // A non-zero exit from the tool fails setup.
            assertEquals(0, p.waitFor());
        }
        JCrypto crypto = JCrypto.getInstance();
        crypto.initialize("JCE_HARD_LIB", null);
        session = crypto.openSession("JCE_HARD_LIB");
        // Both devices are initialized on the same JCrypto singleton; the soft session is the
        // reference implementation.
        crypto.initialize("JSOFT_LIB", null);
        soft = crypto.openSession("JSOFT_LIB");
    }

    @Test
    public void digestEqualsTheSoftLibrary() throws Exception {
        for (String alg : new String[] {"MD5", "SHA1", "SHA256"}) {
            assertArrayEquals(alg, soft.digest(new Mechanism(alg), DATA), session.digest(new Mechanism(alg), DATA));
        }
    }

    @Test
    public void tokenKeyPairSignsAndDecrypts() throws Exception {
        JKeyPair pair = session.generateKeyPair(new Mechanism("RSA"), 2048);
        for (String alg : new String[] {"SHA1withRSAEncryption", "SHA256withRSAEncryption"}) {
            byte[] sig = session.sign(new Mechanism(alg), pair.getPrivateKey(), DATA);
            assertTrue(alg, soft.verifySign(new Mechanism(alg), pair.getPublicKey(), DATA, sig));
            assertTrue(alg, session.verifySign(new Mechanism(alg), pair.getPublicKey(), DATA, sig));
        }
        Mechanism p1 = new Mechanism("RSA/ECB/PKCS1PADDING");
        assertArrayEquals(DATA, session.decrypt(p1, pair.getPrivateKey(), session.encrypt(p1, pair.getPublicKey(), DATA)));
        // The soft library must decrypt what the token encrypted with the same key pair, so the
        // padding agrees.
        assertArrayEquals(DATA, soft.decrypt(p1, pair.getPrivateKey(), session.encrypt(p1, pair.getPublicKey(), DATA)));
        // a key over 2048 bits takes the lightweight engine, with the same PKCS#1 padding
        JKeyPair big = soft.generateKeyPair(new Mechanism("RSA"), 3072);
        assertArrayEquals(DATA, soft.decrypt(p1, big.getPrivateKey(), session.encrypt(p1, big.getPublicKey(), DATA)));
    }

    @Test
    public void aKeyByIndexIsNotOnTheToken() throws Exception {
        try {
            // Key index 3 is not on the token, and the failure surfaces as the sign code 850205.
            session.sign(new Mechanism("SHA1withRSAEncryption"), new JKey("RSA_Private", 3L), DATA);
            fail("no PKIException");
        } catch (PKIException e) {
            assertEquals("850205", e.getErrCode());
        }
    }
}
