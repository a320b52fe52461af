/*
 * Checks the session opened under "JHARD_LIB" for digests, RSA and SM2 key pairs, symmetric keys
 * and certificate objects. Most results are cross-checked against a second session opened under
 * "JSOFT_LIB" or against the KonaCrypto provider. Both sessions are opened once in the class-level
 * setup and shared by every test. Failures are asserted with expectCause from PBOCHardLibTest,
 * which matches a cause code and returns an object whose own error code can be checked further.
 */
package com.lorvatix.util.pki.cipher.lib;

import static com.lorvatix.util.pki.cipher.lib.PBOCHardLibTest.expectCause;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.GenKeyAttribute;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.EllipticCurve;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/** JHARDLib through JCrypto ("JHARD_LIB") on the device stand-in (stubs: libHardLib.so + HardLibDevice). */
public class JHARDLibTest {
    /**
     * getBytes uses the platform charset, but both sessions receive the same bytes, so the
     * comparisons do not depend on it.
     */
    private static final byte[] DATA = "data for the device".getBytes();
    private static Session session;
    private static Session soft;

    @BeforeClass
    public static void open() throws Exception {
        // The same JCrypto instance from getInstance is initialized for each library name before a
        // session on that name is opened. The hardware session opened first is still used after
        // the second initialize.
        JCrypto crypto = JCrypto.getInstance();
        crypto.initialize("JHARD_LIB", null);
        session = crypto.openSession("JHARD_LIB");
        crypto.initialize("JSOFT_LIB", null);
        soft = crypto.openSession("JSOFT_LIB");
    }

    @Test
    public void digestEqualsTheSoftLibrary() throws Exception {
        for (String alg : new String[] {"MD5", "SHA1"}) {
            // The soft library's digest is the expected value, and the algorithm name labels a
            // failing case.
            assertArrayEquals(alg, soft.digest(new Mechanism(alg), DATA), session.digest(new Mechanism(alg), DATA));
        }
    }

    /** An RSA pair kept in the device: it signs and decrypts by key id; its exported public key checks. */
    @Test
    public void deviceRsaKeySignsAndDecrypts() throws Exception {
        // The pair is marked not exportable, generated inside the device, and stored under key
        // number 1. The private half therefore comes back as a key of type RSA_PrivateID, which
        // the assert below checks.
        GenKeyAttribute attr = new GenKeyAttribute();
        attr.setIsExport(false);
        attr.SetIsNotExportGenKey(true);
        attr.setKeyNum(1);
        Mechanism rsa = new Mechanism("RSA", attr);
        JKeyPair pair = session.generateKeyPair(rsa, 1024);
        assertEquals("RSA_PrivateID", pair.getPrivateKey().getKeyType());
        for (String alg : new String[] {"SHA1withRSAEncryption", "SHA256withRSAEncryption"}) {
            byte[] sig = session.sign(new Mechanism(alg), pair.getPrivateKey(), DATA);
            assertTrue(alg, soft.verifySign(new Mechanism(alg), pair.getPublicKey(), DATA, sig));
            assertTrue(alg, session.verifySign(new Mechanism(alg), pair.getPublicKey(), DATA, sig));
            // A signature checked against different data is expected to fail with cause code 192
            // instead of returning false.
            expectCause("192", () -> session.verifySign(new Mechanism(alg), pair.getPublicKey(), "other".getBytes(), sig));
        }
        Mechanism p1 = new Mechanism("RSA/ECB/PKCS1PADDING");
        // Two directions are covered: soft encrypts with the public key and the device decrypts
        // with its private key, then the device encrypts with the private key and soft decrypts
        // with the public key.
        assertArrayEquals(DATA, session.decrypt(p1, pair.getPrivateKey(), soft.encrypt(p1, pair.getPublicKey(), DATA)));
        assertArrayEquals(DATA, soft.decrypt(p1, pair.getPublicKey(), session.encrypt(p1, pair.getPrivateKey(), DATA)));
        // destroyKeyPair takes the same mechanism, which carries key number 1. Signing with the
        // old key afterwards fails with cause 5383, which shows the key is gone from the device.
        assertTrue(session.destroyKeyPair(rsa));
        expectCause("5383", () -> session.sign(new Mechanism("SHA1withRSAEncryption"), pair.getPrivateKey(), DATA));
    }

    /** An SM2 pair handed out by the device: SM3withSM2 signature checked by kona-crypto, SM2 encryption. */
    @Test
    public void sm2KeySignsAndEncrypts() throws Exception {
        // The SM2 pair comes back with encoded key bytes, which are parsed below as X.509 and
        // PKCS#8.
        JKeyPair pair = session.generateKeyPair(new Mechanism("SM2"), 256);
        byte[] sig = session.sign(new Mechanism("SM3withSM2"), pair.getPrivateKey(), DATA);
        assertTrue(session.verifySign(new Mechanism("SM3withSM2"), pair.getPublicKey(), DATA, sig));
        Signature kona = Signature.getInstance("SM3withSM2", "KonaCrypto");
        KeyFactory ec = KeyFactory.getInstance("EC", "KonaCrypto");
        // Decoding the public key with KonaCrypto's EC factory makes the signature check
        // independent of the device library.
        ECPublicKey pub = (ECPublicKey) ec.generatePublic(new X509EncodedKeySpec(pair.getPublicKey().getKey()));
        kona.initVerify(pub);
        kona.update(DATA);
        assertTrue(kona.verify(sig));
        // both halves carry the SM2 curve
        EllipticCurve sm2Curve = ((ECPublicKey) KeyPairGenerator.getInstance("SM2", "KonaCrypto").generateKeyPair()
                .getPublic()).getParams().getCurve();
        // The reference curve comes from a freshly generated KonaCrypto SM2 key, so the check does
        // not depend on hard-coded curve constants.
        assertEquals(sm2Curve, pub.getParams().getCurve());
        assertEquals(sm2Curve, ((ECPrivateKey) ec.generatePrivate(new PKCS8EncodedKeySpec(pair.getPrivateKey()
                .getKey()))).getParams().getCurve());
        Mechanism sm2 = new Mechanism("SM2_DSA");
        // The "SM2_DSA" mechanism is used here for an encrypt and decrypt round trip inside the
        // device session only.
        assertArrayEquals(DATA, session.decrypt(sm2, pair.getPrivateKey(), session.encrypt(sm2, pair.getPublicKey(), DATA)));
    }

    @Test
    public void symmetricKeysFromTheDevice() throws Exception {
        Mechanism des3 = new Mechanism("DESede/ECB/PKCS7Padding");
        // The 192-bit key bytes are rewrapped as a "DESede" JKey for the soft session. Decryption
        // there only succeeds if the device returned usable raw key material.
        JKey key = session.generateKey(new Mechanism("DESede"), 192);
        byte[] enc = session.encrypt(des3, key, DATA);
        assertArrayEquals(DATA, soft.decrypt(des3, new JKey("DESede", key.getKey()), enc));
        // The MASTERKEY key is named by the number 0 instead of key bytes, so it is used only
        // within the device session.
        JKey master = new JKey("MASTERKEY", 0L);
        assertArrayEquals(DATA, session.decrypt(des3, master, session.encrypt(des3, master, DATA)));
        Mechanism rc2 = new Mechanism("RC2/ECB/PKCS7Padding");
        JKey rc2Key = session.generateKey(new Mechanism("RC2"), 128);
        assertArrayEquals(DATA, session.decrypt(rc2, rc2Key, session.encrypt(rc2, rc2Key, DATA)));
    }

    @Test
    public void certificateObjects() throws Exception {
        // A one-day self-signed V1 certificate (86400000 ms is 24 hours) signed through the
        // BouncyCastle "BC" provider gives realistic DER bytes to store.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        X509V1CertificateGenerator cg = new X509V1CertificateGenerator();
        X500Principal dn = new X500Principal("CN=device,C=CN");
        cg.setSerialNumber(BigInteger.ONE);
        cg.setIssuerDN(dn);
        cg.setSubjectDN(dn);
        cg.setNotBefore(new Date());
        cg.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        cg.setPublicKey(kp.getPublic());
        cg.setSignatureAlgorithm("SHA1withRSA");
        byte[] cert = cg.generate(kp.getPrivate(), "BC").getEncoded();
        byte[] id = "DA_SJY_RSA_1".getBytes();
        // The object is stored under the subject name's bytes and the id, and getCertObject must
        // return the identical encoding.
        assertTrue(session.createCertObject(dn.getName().getBytes(), cert, id));
        assertArrayEquals(cert, session.getCertObject(id));
        assertTrue(session.destroyCertObject(dn.getName().getBytes(), id));
        // A second destroy, this time with a null name, returns false rather than throwing. A
        // lookup after that fails with cause 5384.
        assertFalse(session.destroyCertObject(null, id));
        expectCause("5384", () -> session.getCertObject(id));
    }

    @Test
    public void aKeyIdNotInTheDeviceGivesTheLibrarysError() throws Exception {
        // Key id 999 was never generated. expectCause checks the cause code 5383, and the returned
        // exception carries the library's own code 850105.
        assertEquals("850105", expectCause("5383",
                () -> session.sign(new Mechanism("SHA1withRSAEncryption"), new JKey("RSA_PrivateID", 999L), DATA)).getErrCode());
    }
}
