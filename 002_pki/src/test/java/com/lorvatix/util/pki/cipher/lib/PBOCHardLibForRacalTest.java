/*
 * Runs the PBOCHardLibForRacal device through JCrypto and compares it with the soft library. The
 * tests cover digests, RSA pairs generated with the private key either under the LMK or in clear,
 * and work and transfer keys addressed by index. They also check key diversification, translation
 * between LMK and transfer-key encryption, and MAC. A missing key index must surface the device's
 * own code as the cause. expectCause comes from PBOCHardLibTest.
 */
package com.lorvatix.util.pki.cipher.lib;

import static com.lorvatix.util.pki.cipher.lib.PBOCHardLibTest.expectCause;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.MainKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.TransKey;
import com.lorvatix.util.pki.cipher.param.GenKeyAttribute;

import org.junit.BeforeClass;
import org.junit.Test;

/** PBOCHardLibForRacal through JCrypto on the device stand-in (stubs: libHardLib.so + RacalDevice). */
public class PBOCHardLibForRacalTest {
    private static final byte[] DATA = "0123456789abcdef-Racal".getBytes();
    /**
     * Triple-DES in ECB mode, used for all symmetric operations on the device.
     */
    private static final Mechanism DES3 = new Mechanism("DESede/ECB/PKCS7Padding");
    private static Session session;
    private static Session soft;

    @BeforeClass
    public static void open() throws Exception {
        JCrypto crypto = JCrypto.getInstance();
        crypto.initialize("PBOCHardLibForRacal", null);
        session = crypto.openSession("PBOCHardLibForRacal");
        crypto.initialize("JSOFT_LIB", null);
        soft = crypto.openSession("JSOFT_LIB");
    }

    @Test
    public void digestEqualsTheSoftLibrary() throws Exception {
        // Only MD5 and SHA1 are compared for this device.
        for (String alg : new String[] {"MD5", "SHA1"}) {
            assertArrayEquals(alg, soft.digest(new Mechanism(alg), DATA), session.digest(new Mechanism(alg), DATA));
        }
    }

    /** The private key comes back under the LMK (IsNotEncExp) or in clear; either decrypts in the device. */
    @Test
    public void keyPairFromTheDeviceDecryptsWhatItsPublicKeyEncrypts() throws Exception {
        Mechanism p1 = new Mechanism("RSA/ECB/PKCS1PADDING");
        // Both forms of the private key must decrypt in the device, so the flag is tried both
        // ways.
        for (boolean underLmk : new boolean[] {true, false}) {
            GenKeyAttribute attr = new GenKeyAttribute();
            attr.setNotEncExp(underLmk);
            // Public exponent 65537.
            JKeyPair pair = session.generateKeyPair(new Mechanism("RSA", attr), 1024, 65537);
            // Encrypted in the soft library and decrypted in the device, which shows the exported
            // public key matches the device's private key.
            byte[] enc = soft.encrypt(p1, pair.getPublicKey(), DATA);
            assertArrayEquals(DATA, session.decrypt(p1, pair.getPrivateKey(), enc));
            assertArrayEquals(DATA, session.decrypt(p1, pair.getPrivateKey(), session.encrypt(p1, pair.getPublicKey(), DATA)));
        }
    }

    @Test
    public void workAndTransferKeysByIndex() throws Exception {
        MainKey main = session.getMainKeyInfo(new JKey("WORKMASTERKEY", 1L));
        TransKey trans = session.getTransKeyInfo(new JKey("TRANSKEY", 1L));
        // The main key's KMU key is diversified with an 8-byte factor, and the result comes back
        // under the transfer encryption key.
        byte[] div = session.keyDiv(DES3, main.getKmuKey(), trans.getKekEnc(), "01234567".getBytes());
        // A transfer key built from the raw bytes of kekEnc opens the result and yields a 16-byte
        // key.
        assertEquals(16, session.decrypt(DES3, new JKey("TRANSKEY", trans.getKekEnc().getKey()), div).length);

        // The LMK is named by type alone; its key data is an empty array.
        JKey lmk = new JKey("MASTERKEY", new byte[0]);
        byte[] underLmk = session.encrypt(DES3, lmk, DATA);
        assertArrayEquals(DATA, session.decrypt(DES3, lmk, underLmk));
        byte[] underTrans = session.lmkTotransKeyEnc(DES3, trans.getKekEnc(), underLmk);
        assertArrayEquals(DATA, session.decrypt(DES3, new JKey("TRANSKEY", trans.getKekEnc().getKey()), underTrans));
        // Translating back to LMK must reproduce the first ciphertext exactly, so LMK encryption
        // here is deterministic.
        assertArrayEquals(underLmk, session.transKeyToLMKEnc(DES3, trans.getKekEnc(), underTrans));

        byte[] mac = session.mac(new Mechanism("DESede/CBC/PKCS7Padding"), trans.getKekMac(), DATA);
        // The MAC is 8 bytes, one DES block.
        assertEquals(8, mac.length);
        assertTrue(!new String(mac).equals(new String(session.mac(new Mechanism("DESede/CBC/PKCS7Padding"),
                trans.getKekMac(), "other".getBytes()))));
    }

    @Test
    public void aKeyIndexWithoutKeyGivesTheLibrarysError() throws Exception {
        // Index 50 has no key: the device code -5602 is the cause, and the library's own code for
        // this call is 850100.
        assertEquals("850100", expectCause("-5602", () -> session.getTransKeyInfo(new JKey("TRANSKEY", 50L))).getErrCode());
    }
}
