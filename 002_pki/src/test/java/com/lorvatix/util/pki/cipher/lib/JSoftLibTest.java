/*
 * Exercises the soft crypto session end to end: digests, RSA signing and encryption, symmetric
 * ciphers, PBE, HMAC and random generation. Results are checked against known vectors or round
 * trips. A single session and a 1024-bit RSA pair are made once in open() and shared by the tests.
 * The last test maps each operation, given an unsupported mechanism, to its PKIException code.
 */
package com.lorvatix.util.pki.cipher.lib;

import static com.lorvatix.util.pki.Expect.expect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.cipher.param.PBEParam;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

/** The soft crypto session as a caller opens it: JCrypto.initialize("JSOFT_LIB") / openSession. */
public class JSoftLibTest {
    /**
     * "abc" gives well-known digest values for each algorithm.
     */
    private static final byte[] ABC = "abc".getBytes();
    private static Session session;
    private static JKeyPair rsa;

    @BeforeClass
    public static void open() throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        session = JCrypto.getInstance().openSession("JSOFT_LIB");
        rsa = session.generateKeyPair(new Mechanism("RSA"), 1024);
    }

    @Test
    public void digestGivesTheStandardValues() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(session.digest(new Mechanism("MD5"), ABC)));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(session.digest(new Mechanism("SHA1"), ABC)));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                hex(session.digest(new Mechanism("SHA256"), ABC)));
        // Only the first 8 bytes of the SHA-512 result are checked.
        assertTrue(hex(session.digest(new Mechanism("SHA512"), ABC)).startsWith("ddaf35a193617aba"));
    }

    @Test
    public void signAndVerifyWithRsa() throws Exception {
        for (String alg : new String[] {"SHA1withRSAEncryption", "SHA256withRSAEncryption", "SHA512withRSAEncryption"}) {
            byte[] sig = session.sign(new Mechanism(alg), rsa.getPrivateKey(), ABC);
            assertTrue(alg, session.verifySign(new Mechanism(alg), rsa.getPublicKey(), ABC, sig));
            // Changing one byte of the input makes verification return false, not throw.
            assertFalse(alg, session.verifySign(new Mechanism(alg), rsa.getPublicKey(), "abd".getBytes(), sig));
        }
    }

    @Test
    public void rsaEncryptDecrypt() throws Exception {
        Mechanism m = new Mechanism("RSA/ECB/PKCS1PADDING");
        byte[] enc = session.encrypt(m, rsa.getPublicKey(), ABC);
        // A 1024-bit modulus gives 128-byte ciphertext, whatever the 3-byte input.
        assertEquals(128, enc.length);
        assertArrayEquals(ABC, session.decrypt(m, rsa.getPrivateKey(), enc));
    }

    @Test
    public void symmetricKeysEncryptAndDecrypt() throws Exception {
        CBCParam cbc = new CBCParam();
        // An all-zero 8-byte IV matches the 8-byte block of DES and DESede. One parameter object
        // serves every CBC case.
        cbc.setIv(new byte[8]);
        // Each case lists the key algorithm, the key size in bits passed to generateKey, and the
        // cipher transformation.
        String[][] cases = {{"DES", "64", "DES/ECB/PKCS7Padding"}, {"DES", "64", "DES/CBC/PKCS7Padding"},
                {"DESede", "192", "DESede/ECB/PKCS7Padding"}, {"DESede", "192", "DESede/CBC/PKCS7Padding"},
                {"RC4", "128", "RC4"}};
        for (String[] c : cases) {
            JKey key = session.generateKey(new Mechanism(c[0]), Integer.parseInt(c[1]));
            assertEquals(c[0], key.getKeyType());
            // Only CBC transformations get the IV parameter; without it the cipher call fails, as
            // the last test shows.
            Mechanism m = c[2].indexOf("CBC") != -1 ? new Mechanism(c[2], cbc) : new Mechanism(c[2]);
            byte[] enc = session.encrypt(m, key, ABC);
            // The ciphertext must differ from the plaintext, so a pass-through cipher would not
            // pass.
            assertFalse(c[2], hex(enc).equals(hex(ABC)));
            assertArrayEquals(c[2], ABC, session.decrypt(m, key, enc));
        }
    }

    @Test
    public void pbeEncryptsWithThePasswordKey() throws Exception {
        JKey key = session.generatePBEKey(new Mechanism("PBEWithSHA1AndDES"), "12345678".toCharArray());
        Mechanism m = new Mechanism("PBEWithSHA1AndDES", new PBEParam());
        byte[] enc = session.encrypt(m, key, ABC);
        assertArrayEquals(ABC, session.decrypt(m, key, enc));
        JKey other = session.generatePBEKey(new Mechanism("PBEWithSHA1AndDES"), "87654321".toCharArray());
        try {
            // A wrong password may either yield garbage or fail in unpadding with 850201; either
            // outcome is accepted, but never the original plaintext.
            assertFalse(java.util.Arrays.equals(ABC, session.decrypt(m, other, enc)));
        } catch (PKIException e) {
            assertEquals("850201", e.getErrCode());
        }
    }

    @Test
    public void hmacAndItsVerification() throws Exception {
        Mechanism m = new Mechanism("HMac-SHA1");
        JKey key = new JKey("HMac-SHA1", "key".getBytes());
        // Key "key" over this sentence gives the known HMAC-SHA1 value asserted next.
        byte[] mac = session.mac(m, key, "The quick brown fox jumps over the lazy dog".getBytes());
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9", hex(mac));
        assertTrue(session.verifyMac(m, key, "The quick brown fox jumps over the lazy dog".getBytes(), mac));
        assertFalse(session.verifyMac(m, key, ABC, mac));
    }

    @Test
    public void randomHasTheAskedLength() throws Exception {
        byte[] a = session.generateRandom(new Mechanism("Random"), 16);
        assertEquals(16, a.length);
        // Two 16-byte draws are expected to differ; with 128 random bits a collision is
        // practically impossible.
        assertFalse(hex(a).equals(hex(session.generateRandom(new Mechanism("Random"), 16))));
    }

    @Test
    public void wrongMechanismGivesTheOperationsCode() throws Exception {
        // An unsupported mechanism gives a code that depends on the operation, and codes repeat
        // across operations: digest and PBE key both give 850202, mac and random both give 850203,
        // generateKey and encrypt both give 850200.
        JKey des = session.generateKey(new Mechanism("DES"), 64);
        expect("850202", () -> session.digest(new Mechanism("SHA384"), ABC));
        expect("850203", () -> session.mac(new Mechanism("HMac-SHA256"), des, ABC));
        expect("850205", () -> session.sign(new Mechanism("SM3withSM2"), rsa.getPrivateKey(), ABC));
        expect("850206", () -> session.verifySign(new Mechanism("SM3withSM2"), rsa.getPublicKey(), ABC, ABC));
        expect("850200", () -> session.generateKey(new Mechanism("SSF33"), 128));
        expect("850201", () -> session.generateKeyPair(new Mechanism("ECC"), 256));
        expect("850202", () -> session.generatePBEKey(new Mechanism("PBEWithSHA256"), "p".toCharArray()));
        expect("850203", () -> session.generateRandom(new Mechanism("RAND"), 8));
        expect("850200", () -> session.encrypt(new Mechanism("NOPE/ECB/PKCS7Padding"), des, ABC));
        // CBC without its IV parameter fails inside the cipher call
        expect("850200", () -> session.encrypt(new Mechanism("DES/CBC/PKCS7Padding"), des, ABC));
        // An unknown device name fails with 850001 at initialize and 850004 at openSession.
        expect("850001", () -> JCrypto.getInstance().initialize("NO_SUCH_DEVICE", null));
        expect("850004", () -> JCrypto.getInstance().openSession("NO_SUCH_DEVICE"));
    }


    /**
     * Lowercase hex, matching the expected strings.
     */
    private static String hex(byte[] data) {
        return new String(Hex.encode(data));
    }
}
