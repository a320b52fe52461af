/*
 * Tests the refusal paths of KeyUtil and EncryptUtil on a software session that is opened once for
 * the class. Algorithm names that are not supported must fail with 850916. Decrypting with the
 * wrong password must either fail with 850936 or yield bytes that differ from the message.
 */
package com.lorvatix.util.pki.api;

import static com.lorvatix.util.pki.Expect.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the console cannot reach: algorithms it never offers, and a wrong password on decryption. */
public class EncryptUtilTest {
    private static final byte[] MESSAGE = "对称加密测试 message".getBytes();
    private static Session session;

    @BeforeClass
    public static void open() throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        session = JCrypto.getInstance().openSession("JSOFT_LIB");
    }

    @Test
    public void unsupportedAlgorithmsAndWrongPasswordsAreRefused() throws Exception {
        // A real DES key is made first, so that encryptByKey has to refuse the AES cipher name and
        // not the key.
        JKey des = session.generateKey(new Mechanism("DES"), 64);
        expect("850916", () -> KeyUtil.generateKey("AES", session));
        expect("850916", () -> EncryptUtil.encryptByKey("AES/CBC/PKCS7Padding", des, MESSAGE, session));
        expect("850916", () -> EncryptUtil.encryptByPWD("PBEWithSHA256", "pw", MESSAGE, session));
        byte[] b64 = EncryptUtil.encryptByPWD(EncryptUtil.PBE_SHA1_DES, "right", MESSAGE, session);
        // A PBE decryption with the wrong password can still pass the padding check by chance, so
        // the test accepts either a wrong result or error 850936.
        try {
            assertFalse(java.util.Arrays.equals(MESSAGE,
                    EncryptUtil.decryptByPWD(EncryptUtil.PBE_SHA1_DES, "wrong", b64, session)));
        } catch (PKIException e) {
            assertEquals("850936", e.getErrCode());
        }
    }
}
