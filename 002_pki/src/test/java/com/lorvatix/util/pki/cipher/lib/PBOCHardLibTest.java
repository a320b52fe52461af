/*
 * Runs the PBOCHardLib device through JCrypto. It covers digests, an RSA pair kept inside the
 * device at a key number, master-key encryption, key diversification, LMK/transfer-key translation
 * and MAC. Soft-library results serve as the reference. expectCause, also used by the Racal test,
 * checks that a failed device call is wrapped in the library's PKIException, whose cause carries
 * the device's code.
 */
package com.lorvatix.util.pki.cipher.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.GenKeyAttribute;

import org.junit.BeforeClass;
import org.junit.Test;

/** PBOCHardLib through JCrypto on the device stand-in (stubs: libHardLib.so + PbocDevice). */
public class PBOCHardLibTest {
    private static final byte[] DATA = "0123456789abcdef-PBOC".getBytes();
    private static final Mechanism DES3 = new Mechanism("DESede/ECB/PKCS7Padding");
    private static Session session;
    private static Session soft;

    @BeforeClass
    public static void open() throws Exception {
        JCrypto crypto = JCrypto.getInstance();
        crypto.initialize("PBOCHardLib", null);
        session = crypto.openSession("PBOCHardLib");
        crypto.initialize("JSOFT_LIB", null);
        soft = crypto.openSession("JSOFT_LIB");
    }

    @Test
    public void digestEqualsTheSoftLibrary() throws Exception {
        for (String alg : new String[] {"MD5", "SHA1", "SHA256"}) {
            assertArrayEquals(alg, soft.digest(new Mechanism(alg), DATA), session.digest(new Mechanism(alg), DATA));
        }
    }

    /** A pair kept in the device at key number 5: the exported public key matches the key there. */
    @Test
    public void deviceKeyPairDecryptsWhatItsExportedPublicKeyEncrypts() throws Exception {
        GenKeyAttribute attr = new GenKeyAttribute();
        // The pair stays in the device at key number 5 instead of being exported, and the returned
        // private key refers to that number.
        attr.setIsExport(false);
        attr.SetIsNotExportGenKey(true);
        attr.setKeyNum(5);
        Mechanism rsa = new Mechanism("RSA", attr);
        JKeyPair pair = session.generateKeyPair(rsa, 1024, 65537);
        assertEquals(5, pair.getPrivateKey().getKeyID());
        // The finally block destroys the pair even when an assertion fails, so slot 5 is empty for
        // the next run.
        try {
            Mechanism p1 = new Mechanism("RSA/ECB/PKCS1PADDING");
            byte[] enc = soft.encrypt(p1, pair.getPublicKey(), DATA);
            assertArrayEquals(DATA, session.decrypt(p1, pair.getPrivateKey(), enc));
            // The public key addressed by number 5 in the device must match the exported public
            // key, or the private key could not decrypt.
            byte[] devEnc = session.encrypt(p1, new JKey("RSA_Public", 5L), DATA);
            assertArrayEquals(DATA, session.decrypt(p1, pair.getPrivateKey(), devEnc));
            // The key info read from slot 5 holds the same public key bytes that were exported.
            JKey info = session.getKeyInfo(new JKey("NOTEXPORTEDKEY", 5L));
            assertArrayEquals(pair.getPublicKey().getKey(), info.getKey());
        } finally {
            assertTrue(session.destroyKeyPair(rsa));
        }
        // After destruction the slot is empty, and the device reports -5602.
        expectCause("-5602", () -> session.getKeyInfo(new JKey("NOTEXPORTEDKEY", 5L)));
    }

    @Test
    public void masterKeyAndTransferKeyRoundTrips() throws Exception {
        JKey master = new JKey("MASTERKEY", 1L);
        byte[] enc = session.encrypt(DES3, master, DATA);
        assertArrayEquals(DATA, session.decrypt(DES3, master, enc));

        // the diversified work key comes back under transfer key 0, which opens it
        byte[] div = session.keyDiv(DES3, new JKey("WORKMASTERACKEY", 0L), new JKey("TRANSKEY", 0L),
                "0123456789012345".getBytes());
        // Transfer key 0 decrypts the diversified result to a 16-byte key.
        assertEquals(16, session.decrypt(DES3, new JKey("TRANSKEY", 0L), div).length);

        JKey trans = new JKey("TRANSKEY", 2L);
        byte[] underTrans = session.encrypt(DES3, trans, DATA);
        byte[] underLmk = session.transKeyToLMKEnc(DES3, trans, underTrans);
        // Going from transfer key to LMK and back must give the original bytes, so both
        // translations are deterministic.
        assertArrayEquals(underTrans, session.lmkTotransKeyEnc(DES3, trans, underLmk));

        byte[] mac = session.mac(new Mechanism("DESede/CBC/PKCS7Padding"), trans, DATA);
        assertEquals(8, mac.length);
        // The same key and data give the same 8-byte MAC.
        assertArrayEquals(mac, session.mac(new Mechanism("DESede/CBC/PKCS7Padding"), trans, DATA));
    }

    @Test
    public void aKeyIndexWithoutKeyGivesTheLibrarysError() throws Exception {
        PKIException e = expectCause("-5602", () -> session.decrypt(DES3, new JKey("MASTERKEY", 40L), new byte[8]));
        // For decrypt the library code is 850101, while getTransKeyInfo in the Racal test gives
        // 850100, so the outer code depends on the operation.
        assertEquals("850101", e.getErrCode());
        // Index 100 yields a different device code, -5601.
        expectCause("-5601", () -> session.encrypt(DES3, new JKey("MASTERKEY", 100L), DATA));
    }

    /**
     * Returns Object, so calls that return a value can be passed as lambdas.
     */
    interface Call {
        Object run() throws Exception;
    }

    /** The call fails with the lib's PKIException whose cause carries the device code. */
    static PKIException expectCause(String deviceCode, Call call) throws Exception {
        // The cause must itself be a PKIException, or the cast throws. The outer exception is
        // returned so callers can check its code. If the call does not throw, fail raises, and the
        // final return is never reached.
        try {
            call.run();
        } catch (PKIException e) {
            assertEquals(deviceCode, ((PKIException) e.getCause()).getErrCode());
            return e;
        }
        fail("no PKIException");
        return null;
    }
}
