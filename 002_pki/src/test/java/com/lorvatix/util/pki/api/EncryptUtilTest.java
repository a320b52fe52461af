package com.lorvatix.util.pki.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptUtilTest {
    private static final byte[] MESSAGE = "对称加密测试 message".getBytes();
    private static Session session;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void open() throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        session = JCrypto.getInstance().openSession("JSOFT_LIB");
    }

    @Test
    public void byKeyRoundTripsAMessageAndAFile() throws Exception {
        JKey des3 = session.generateKey(new Mechanism("DESede"), 192);
        for (String alg : new String[] {EncryptUtil.DES3_CBC, EncryptUtil.DES3_ECB}) {
            byte[] b64 = EncryptUtil.encryptByKey(alg, des3, MESSAGE, session);
            assertArrayEquals(alg, MESSAGE, EncryptUtil.decryptByKey(alg, des3, b64, session));
        }
        File in = file("plain.txt", 5000);
        File enc = new File(tmp.getRoot(), "plain.enc");
        File out = new File(tmp.getRoot(), "plain.out");
        EncryptUtil.encryptFileByKey(EncryptUtil.DES3_CBC, des3, in.getPath(), enc.getPath(), 1024, session);
        assertFalse(java.util.Arrays.equals(Files.readAllBytes(in.toPath()), Files.readAllBytes(enc.toPath())));
        EncryptUtil.decryptFileByKey(EncryptUtil.DES3_CBC, des3, enc.getPath(), out.getPath(), 1024, session);
        assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void byPasswordRoundTripsAMessageAndAFile() throws Exception {
        byte[] b64 = EncryptUtil.encryptByPWD(EncryptUtil.PBE_SHA1_DES, "11111111", MESSAGE, session);
        assertArrayEquals(MESSAGE, EncryptUtil.decryptByPWD(EncryptUtil.PBE_SHA1_DES, "11111111", b64, session));
        File in = file("pwd.txt", 3000);
        File enc = new File(tmp.getRoot(), "pwd.enc");
        File out = new File(tmp.getRoot(), "pwd.out");
        EncryptUtil.encryptFileByPWD(EncryptUtil.PBE_MD5_DES, "pw", in.getPath(), enc.getPath(), 512, session);
        EncryptUtil.decryptFileByPWD(EncryptUtil.PBE_MD5_DES, "pw", enc.getPath(), out.getPath(), 512, session);
        assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void unsupportedAlgorithmsAndWrongPasswordsAreRefused() throws Exception {
        JKey des = session.generateKey(new Mechanism("DES"), 64);
        try {
            EncryptUtil.encryptByKey("AES/CBC/PKCS7Padding", des, MESSAGE, session);
            fail();
        } catch (PKIException e) {
            assertEquals("850916", e.getErrCode());
        }
        try {
            EncryptUtil.encryptByPWD("PBEWithSHA256", "pw", MESSAGE, session);
            fail();
        } catch (PKIException e) {
            assertEquals("850916", e.getErrCode());
        }
        byte[] b64 = EncryptUtil.encryptByPWD(EncryptUtil.PBE_SHA1_DES, "right", MESSAGE, session);
        try {
            assertFalse(java.util.Arrays.equals(MESSAGE,
                    EncryptUtil.decryptByPWD(EncryptUtil.PBE_SHA1_DES, "wrong", b64, session)));
        } catch (PKIException e) {
            assertEquals("850936", e.getErrCode());
        }
        try {
            EncryptUtil.encryptFileByPWD(EncryptUtil.PBE_SHA1_DES, "pw", new File(tmp.getRoot(), "none").getPath(),
                    new File(tmp.getRoot(), "none.enc").getPath(), 512, session);
            fail();
        } catch (PKIException e) {
            assertEquals("850937", e.getErrCode());
        }
    }

    private File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + 7);
        }
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }
}
