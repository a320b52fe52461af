/*
 * Round-trips data through PKCS7EnvelopedData in two forms. The plain form is enveloped data
 * addressed to recipient certificates; the CryptoAPI sign-and-envelope form also carries the
 * signer's certificate. The session, two key pairs and their certificates are reused from
 * PKCS7SignedDataTest's setup, and a third pair and certificate are added here. Content is
 * generated by one instance and opened by a separate one with a recipient's private key. Wrong
 * recipients and missing inputs are checked through expect with library error codes.
 */
package com.lorvatix.util.pki.pkcs;

import static com.lorvatix.util.pki.Expect.expect;
import static com.lorvatix.util.pki.pkcs.PKCS7SignedDataTest.issue;
import static org.junit.Assert.assertArrayEquals;

import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;

import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

/** PKCS#7 v1.5 enveloped data and the CryptoAPI sign-and-envelope form through PKCS7EnvelopedData. */
public class PKCS7EnvelopedDataTest {
    /**
     * The non-ASCII text makes the round trip cover multi-byte content. Generator and reader use
     * the same bytes, so the platform charset does not matter.
     */
    static final byte[] DATA = "数字信封测试 enveloped text".getBytes();
    public static final String[] CIPHERS = {"DES/CBC/PKCS7Padding", "DESede/CBC/PKCS7Padding", "DES/ECB/PKCS7Padding",
            "DESede/ECB/PKCS7Padding", "RC4"};
    static Session session;
    static JKeyPair r1, r2, r3;
    static X509Cert c1, c2, c3;

    @BeforeClass
    public static void open() throws Exception {
        // The signed-data test's open() must run first so that its static session, key pairs and
        // certificates are filled before they are copied here.
        PKCS7SignedDataTest.open();
        session = PKCS7SignedDataTest.session;
        r1 = PKCS7SignedDataTest.alice;
        r2 = PKCS7SignedDataTest.bob;
        r3 = session.generateKeyPair(new Mechanism("RSA"), 1024);
        c1 = PKCS7SignedDataTest.aliceCert;
        c2 = PKCS7SignedDataTest.bobCert;
        // The third pair gets its own certificate with serial "03". Most envelopes leave it out as
        // a recipient, so it can act as the wrong recipient.
        c3 = issue("CN=Carol,O=Example,C=CN", "03", r3.getPublicKey());
    }

    public static Mechanism mechanism(String cipher) {
        // Any cipher name containing "CBC" gets the 8-byte IV "12345678", which matches the DES,
        // DESede and RC2 block size. ECB modes and RC4 get no parameter.
        if (cipher.indexOf("CBC") == -1) {
            return new Mechanism(cipher);
        }
        CBCParam iv = new CBCParam();
        iv.setIv("12345678".getBytes());
        return new Mechanism(cipher, iv);
    }

    @Test
    public void envelopeToTwoRecipientsOpensWithEitherKeyForEachCipher() throws Exception {
        for (String cipher : CIPHERS) {
            PKCS7EnvelopedData gen = new PKCS7EnvelopedData(session);
            gen.addRecipient(c1);
            gen.addRecipient(c2);
            // Content type DATA and two added recipients go in, and generateEnvelopedDataContent
            // turns the result into bytes. The bytes are then read back through loadBase64 to
            // cover the text path.
            byte[] env = gen.generateEnvelopedDataContent(
                    gen.generateEnvelopedData(PKCS7EncryptedData.DATA, DATA, mechanism(cipher)));
            final PKCS7EnvelopedData p7 = new PKCS7EnvelopedData(session);
            p7.loadBase64(Base64.encode(env));
            assertArrayEquals(cipher, DATA, p7.getContent(c1, r1.getPrivateKey()));
            assertArrayEquals(cipher, DATA, p7.getContent(c2, r2.getPrivateKey()));
            // The third certificate was never a recipient, so opening with it fails with 850624.
            expect("850624", () -> p7.getContent(c3, r3.getPrivateKey()));
        }
        PKCS7EnvelopedData gen = new PKCS7EnvelopedData(session);
        PKCS7EnvelopedData p7 = new PKCS7EnvelopedData(session);
        // Recipients can also be passed as trailing arguments with a null content type. A
        // generator with neither added nor passed recipients fails with 850619.
        p7.load(gen.generateEnvelopedDataContent(gen.generateEnvelopedData(null, DATA, mechanism("RC4"), c3)));
        assertArrayEquals(DATA, p7.getContent(c3, r3.getPrivateKey()));
        expect("850619", () -> gen.generateEnvelopedData(null, DATA, mechanism("RC4")));
    }

    @Test
    public void aesAndRc2EnvelopesOpenInBothForms() throws Exception {
        // AES needs a 16-byte IV for its 16-byte block, so it cannot use the 8-byte IV from
        // mechanism().
        CBCParam iv16 = new CBCParam();
        iv16.setIv("1234567812345678".getBytes());
        for (Mechanism m : new Mechanism[] {new Mechanism("AES/CBC/PKCS7Padding", iv16),
                mechanism("AES/ECB/PKCS7Padding"), mechanism("RC2/CBC/PKCS7Padding"),
                mechanism("RC2/ECB/PKCS7Padding")}) {
            PKCS7EnvelopedData gen = new PKCS7EnvelopedData(session);
            PKCS7EnvelopedData p7 = new PKCS7EnvelopedData(session);
            p7.load(gen.generateEnvelopedDataContent(gen.generateEnvelopedData(null, DATA, m, c1)));
            assertArrayEquals(m.getMechanismType(), DATA, p7.getContent(c1, r1.getPrivateKey()));
            p7 = new PKCS7EnvelopedData(session);
            // The OID 1.3.14.3.2.26 is SHA-1. r1's key signs with c1 as the signer certificate,
            // and c2 is the recipient, which is why r2's key opens it.
            p7.load(gen.generateCryptoAPISignAndEnvContent(gen.generateSignAndEnvDataExtendCryptAPI(
                    PKCS7EncryptedData.DATA, DATA, "1.3.14.3.2.26", m, r1.getPrivateKey(), c1, c2)));
            assertArrayEquals(m.getMechanismType(), DATA, p7.getContentExtendCryptoAPI(r2.getPrivateKey()));
        }
    }

    @Test
    public void signedEnvelopeInCryptoApiFormOpensAndNamesTheSigner() throws Exception {
        for (String cipher : CIPHERS) {
            PKCS7EnvelopedData gen = new PKCS7EnvelopedData(session);
            byte[] env = gen.generateCryptoAPISignAndEnvContent(gen.generateSignAndEnvDataExtendCryptAPI(
                    PKCS7EncryptedData.DATA, DATA, "1.3.14.3.2.26", mechanism(cipher), r1.getPrivateKey(), c1, c2));
            final PKCS7EnvelopedData p7 = new PKCS7EnvelopedData(session);
            p7.load(env);
            assertArrayEquals(cipher, DATA, p7.getContentExtendCryptoAPI(r2.getPrivateKey()));
            assertArrayEquals(c1.getEncoded(), p7.signerCert.getEncoded());
            // Naming the recipient certificate explicitly also works. The wrong certificate with
            // the right key fails with the same 850637 as the wrong key alone.
            assertArrayEquals(DATA, p7.getContentExtendCryptoAPI(c2, r2.getPrivateKey()));
            expect("850637", () -> p7.getContentExtendCryptoAPI(c3, r2.getPrivateKey()));
            expect("850637", () -> p7.getContentExtendCryptoAPI(r3.getPrivateKey()));
        }
        // each instance keeps the signer of the message it opened
        PKCS7EnvelopedData gen = new PKCS7EnvelopedData(session);
        PKCS7EnvelopedData fromAlice = new PKCS7EnvelopedData(session);
        PKCS7EnvelopedData fromBob = new PKCS7EnvelopedData(session);
        fromAlice.load(gen.generateCryptoAPISignAndEnvContent(gen.generateSignAndEnvDataExtendCryptAPI(
                PKCS7EncryptedData.DATA, DATA, "1.3.14.3.2.26", mechanism("RC4"), r1.getPrivateKey(), c1, c3)));
        fromBob.load(gen.generateCryptoAPISignAndEnvContent(gen.generateSignAndEnvDataExtendCryptAPI(
                PKCS7EncryptedData.DATA, DATA, "1.3.14.3.2.26", mechanism("RC4"), r2.getPrivateKey(), c2, c3)));
        // Opening fills each instance's own signerCert, so opening the second message must not
        // change the first instance's signer.
        fromAlice.getContentExtendCryptoAPI(r3.getPrivateKey());
        fromBob.getContentExtendCryptoAPI(r3.getPrivateKey());
        assertArrayEquals(c1.getEncoded(), fromAlice.signerCert.getEncoded());
        // A null recipient certificate is rejected at generation with 850643.
        expect("850643", () -> new PKCS7EnvelopedData(session).generateSignAndEnvDataExtendCryptAPI(null, DATA,
                "1.3.14.3.2.26", mechanism("RC4"), r1.getPrivateKey(), c1, null));
        PKCS7EnvelopedData p7 = new PKCS7EnvelopedData(session);
        // Signed data, which is not enveloped content, fails with 850632 when read as enveloped
        // data.
        expect("850632", () -> p7.getEnvelopedDataFromContentInfo(new PKCS7SignedData(session)
                .generateSignedDataContent(new PKCS7SignedData(session).generateSignedData(true, null, DATA,
                        new Mechanism("SHA1"), r1.getPrivateKey(), new X509Cert[] {c1}, null))));
    }
}
