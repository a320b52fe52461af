/*
 * Signs text with PKCS7SignedData on the soft library: attached, detached, with a MAC attribute,
 * from a hash, co-signed, and with CRLs, then verifies each package and reads it back. open()
 * makes a CA key and two user keys and issues Alice's and Bob's certificates; CMSStreamTest reads
 * these public statics, so their setup is shared. Each package passes through loaded(), which
 * wraps the raw SignedData in a ContentInfo and parses it again, so every check runs on re-read
 * bytes. The last tests check CRL sets and the error codes for missing certificates, a wrong key
 * type and unparsable input.
 */
package com.lorvatix.util.pki.pkcs;

import static com.lorvatix.util.pki.Expect.expect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvatix.util.ini.MACAddressUtil;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.ContentInfo;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.SignedData;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cert.X509CertGenerator;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.crl.X509CRL;
import com.lorvatix.util.pki.crl.X509CRLGenerator;
import com.lorvatix.util.pki.extension.SubjectKeyIdentifierExt;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;

import org.bouncycastle.asn1.DEROctetString;
import org.junit.BeforeClass;
import org.junit.Test;

/** PKCS#7 signed data: sign, co-sign and verify through PKCS7SignedData on the soft library. */
public class PKCS7SignedDataTest {
    static final String CA = "CN=Test CA,O=Example,C=CN";
    /**
     * Mixes non-ASCII and ASCII text; the same array is used for signing and checking, so the
     * platform charset does not matter.
     */
    static final byte[] DATA = "签名原文 signed text".getBytes();
    /**
     * Public so that CMSStreamTest can reuse the session, keys and certificates.
     */
    public static Session session;
    public static JKeyPair ca, alice, bob;
    public static X509Cert aliceCert, bobCert;

    @BeforeClass
    public static void open() throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        session = JCrypto.getInstance().openSession("JSOFT_LIB");
        ca = session.generateKeyPair(new Mechanism("RSA"), 1024);
        alice = session.generateKeyPair(new Mechanism("RSA"), 1024);
        bob = session.generateKeyPair(new Mechanism("RSA"), 1024);
        // Distinct serials 01 and 02; CMSStreamTest tells bob's recipient from alice's by serial.
        aliceCert = issue("CN=Alice,O=Example,C=CN", "01", alice.getPublicKey());
        bobCert = issue("CN=Bob,O=Example,C=CN", "02", bob.getPublicKey());
    }

    /** A certificate from the test CA, with a subject key identifier. */
    public static X509Cert issue(String subject, String serial, JKey pubKey) throws Exception {
        Date now = new Date();
        X509CertGenerator gen = new X509CertGenerator();
        gen.setIssuer(CA);
        gen.setSubject(subject);
        gen.setSerialNumber(serial);
        // notBefore lies one minute in the past, so the certificate is already valid when it is
        // checked right after issue.
        gen.setNotBefore(new Date(now.getTime() - 60000));
        gen.setNotAfter(new Date(now.getTime() + 86400000L));
        gen.setPublicKey(pubKey);
        gen.setSignatureAlg("SHA1withRSAEncryption");
        // The key identifier is the SHA-1 of the raw key bytes; CMSStreamTest uses bob's as his
        // recipient id.
        byte[] keyId = MessageDigest.getInstance("SHA-1").digest(pubKey.getKey());
        gen.addExtension(new SubjectKeyIdentifierExt(new DEROctetString(keyId)));
        return new X509Cert(gen.generateX509Cert(ca.getPrivateKey(), session));
    }

    static PKCS7SignedData loaded(byte[] signedData) throws PKIException {
        PKCS7SignedData p7 = new PKCS7SignedData(session);
        // generateSignedDataContent wraps the SignedData in a ContentInfo, the form loadDer
        // parses.
        p7.loadDer(p7.generateSignedDataContent(signedData));
        return p7;
    }

    @Test
    public void attachedSignatureVerifiesAndGivesBackContentAndCerts() throws Exception {
        for (String digest : new String[] {"MD5", "SHA1", "SHA256", "SHA512"}) {
            // The first argument true embeds the content; each digest produces its own package,
            // and the digest name labels its assertions.
            PKCS7SignedData p7 = loaded(new PKCS7SignedData(session).generateSignedData(true,
                    PKCS7SignedData.DATA, DATA, new Mechanism(digest), alice.getPrivateKey(),
                    new X509Cert[] {aliceCert}, null));
            assertTrue(digest, p7.verifyP7SignedData());
            // Verifies once with the embedded certificates and once with a given set.
            assertTrue(digest, p7.verifyP7SignedData(new X509Cert[] {aliceCert}));
            assertArrayEquals(DATA, p7.getContent());
            assertArrayEquals(aliceCert.getEncoded(), p7.getSignerCerts()[0].getEncoded());
        }
        // A null content type is also accepted when signing.
        PKCS7SignedData p7 = loaded(new PKCS7SignedData(session).generateSignedData(true, null, DATA,
                new Mechanism("SHA1"), alice.getPrivateKey(), new X509Cert[] {aliceCert}, null));
        // a foreign certificate under the same issuer and serial number does not verify
        X509Cert foreign = issue("CN=Mallory,O=Example,C=CN", "01", bob.getPublicKey());
        assertFalse(p7.verifyP7SignedData(new X509Cert[] {foreign}));
        // a certificate set without the signer's certificate
        expect("850604", () -> p7.verifyP7SignedData(new X509Cert[] {bobCert}));
    }

    @Test
    public void detachedSignatureVerifiesOnlyTheSignedContent() throws Exception {
        PKCS7SignedData p7 = loaded(new PKCS7SignedData(session).generateSignedData(false,
                PKCS7SignedData.DATA, new ByteArrayInputStream(DATA), new Mechanism("SHA256"),
                alice.getPrivateKey(), new X509Cert[] {aliceCert}, null));
        // Detached, so no content is stored and verification needs the data passed in.
        assertNull(p7.getContent());
        assertTrue(p7.verifyP7SignedData(DATA));
        assertTrue(p7.verifyP7SignedData(new ByteArrayInputStream(DATA), new X509Cert[] {aliceCert}));
        assertFalse(p7.verifyP7SignedData("changed".getBytes()));
        assertFalse(p7.verifyP7SignedData(new ByteArrayInputStream("changed".getBytes())));
        // With no content stored and none passed in, verification fails with an error code.
        expect("850604", () -> p7.verifyP7SignedData());

        // available() of this stream first reports only its first 5 bytes; all of it is signed
        SequenceInputStream in = new SequenceInputStream(new ByteArrayInputStream(DATA, 0, 5),
                new ByteArrayInputStream(DATA, 5, DATA.length - 5));
        PKCS7SignedData attached = loaded(new PKCS7SignedData(session).generateSignedData(true, null, in,
                new Mechanism("SHA1"), alice.getPrivateKey(), new X509Cert[] {aliceCert}, null));
        // Getting all of DATA back shows that nothing after the first 5 bytes was lost.
        assertArrayEquals(DATA, attached.getContent());
    }

    @Test
    public void macAttributeIsSignedAndReadBack() throws Exception {
        PKCS7SignedData signer = new PKCS7SignedData(session);
        // Detached package with SHA-512 and the MAC attribute; getSignedMAC returns the machine's
        // MAC address.
        PKCS7SignedData p7 = loaded(signer.generateSignedDataWithMAC(false, PKCS7SignedData.DATA, DATA,
                new Mechanism("SHA512"), alice.getPrivateKey(), new X509Cert[] {aliceCert}, null));
        assertTrue(p7.verifyP7SignedData(DATA));
        assertEquals(MACAddressUtil.getMacAddress(), p7.getSignedMAC());
        assertFalse(p7.verifyP7SignedData("changed".getBytes()));
        // Verifying from a stream gives the same results as verifying from bytes.
        assertTrue(p7.verifyP7SignedData(new ByteArrayInputStream(DATA)));
        assertFalse(p7.verifyP7SignedData(new ByteArrayInputStream("changed".getBytes())));
    }

    @Test
    public void signatureByHashVerifiesByHashAndByContent() throws Exception {
        // SHA-256 here matches the SHA256 mechanism below; a package signed from a hash also
        // verifies against the content itself.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
        PKCS7SignedData p7 = loaded(new PKCS7SignedData(session).generateSignedDataByHash(
                PKCS7SignedData.DATA, hash, new Mechanism("SHA256"), alice.getPrivateKey(),
                new X509Cert[] {aliceCert}, null));
        assertTrue(p7.verifyP7SignedDataByHash(hash));
        assertTrue(p7.verifyP7SignedData(DATA));
        // Flipping a bit of the hash makes verification by hash fail.
        hash[0] ^= 1;
        assertFalse(p7.verifyP7SignedDataByHash(hash, new X509Cert[] {aliceCert}));
        // A 16-byte hash, shorter than the 32 bytes of SHA-256, fails with an error code rather
        // than returning false.
        expect("850604", () -> p7.verifyP7SignedDataByHash(new byte[16]));
    }

    @Test
    public void coSignatureAddsASecondSignerThatVerifies() throws Exception {
        // SHA-1 here matches the SHA1 mechanism that reSignSignedDataByHash uses below.
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(DATA);
        byte[] signed = new PKCS7SignedData(session).generateSignedData(true, PKCS7SignedData.DATA, DATA,
                new Mechanism("SHA1"), alice.getPrivateKey(), new X509Cert[] {aliceCert}, null);
        PKCS7SignedData p7 = loaded(signed);
        // For an attached package, the co-signer's content is taken from the package itself.
        PKCS7SignedData both = loaded(p7.reSignSignedData(new Mechanism("SHA512"), bob.getPrivateKey(),
                new X509Cert[] {bobCert}, null));
        assertTrue(both.verifyP7SignedData());
        assertEquals(2, both.getSignerCerts().length);
        assertArrayEquals(DATA, both.getContent());

        PKCS7SignedData detached = loaded(new PKCS7SignedData(session).generateSignedData(false, null, DATA,
                new Mechanism("SHA1"), alice.getPrivateKey(), new X509Cert[] {aliceCert}, null));
        // A detached package has to be co-signed with the content passed in, or with its hash as
        // below.
        both = loaded(detached.reSignSignedData(DATA, new Mechanism("SHA256"), bob.getPrivateKey(),
                new X509Cert[] {bobCert}, null));
        assertTrue(both.verifyP7SignedData(DATA));
        assertFalse(both.verifyP7SignedData("changed".getBytes()));
        assertTrue(both.verifyP7SignedData(new ByteArrayInputStream(DATA)));
        both = loaded(detached.reSignSignedDataByHash(hash, new Mechanism("SHA1"), bob.getPrivateKey(),
                new X509Cert[] {bobCert}, null));
        assertTrue(both.verifyP7SignedData(DATA));

        // Co-signing on an object that has loaded nothing fails with its own code.
        expect("850648", () -> new PKCS7SignedData(session).reSignSignedData(new Mechanism("SHA1"),
                bob.getPrivateKey(), new X509Cert[] {bobCert}, null));
        // A package signed from a hash carries no content, so co-signing it without content fails.
        PKCS7SignedData noContent = loaded(new PKCS7SignedData(session).generateSignedDataByHash(null, hash,
                new Mechanism("SHA1"), alice.getPrivateKey(), new X509Cert[] {aliceCert}, null));
        expect("850647", () -> noContent.reSignSignedData(new Mechanism("SHA1"), bob.getPrivateKey(),
                new X509Cert[] {bobCert}, null));
    }

    @Test
    public void crlSetCarriesOnlyTheCrls() throws Exception {
        X509CRLGenerator gen = new X509CRLGenerator();
        gen.setIssuer(CA);
        gen.setThisUpdate(new Date());
        gen.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
        gen.setSignatureAlg("SHA1withRSAEncryption");
        gen.addRevokeCert(new BigInteger("99"), new Date());
        // A CRL from the same CA with one revoked serial, placed into the signed data below.
        X509CRL crl = new X509CRL(gen.generateCRL(ca.getPrivateKey(), session));
        byte[] signed = new PKCS7SignedData(session).generateSignedData(true, null, DATA, new Mechanism("SHA1"),
                alice.getPrivateKey(), new X509Cert[] {aliceCert}, new X509CRL[] {crl});
        SignedData sd = SignedData.getInstance(Parser.writeBytes2DERObj(signed));
        // The package holds one CRL and one certificate, so the CRL is not mixed into the
        // certificate set.
        assertEquals(1, sd.getCrls().size());
        assertEquals(1, sd.getCertificates().size());
        assertTrue(loaded(signed).verifyP7SignedData());
        // co-signing a package without CRLs adds the given ones
        byte[] plain = new PKCS7SignedData(session).generateSignedData(true, null, DATA, new Mechanism("SHA1"),
                alice.getPrivateKey(), new X509Cert[] {aliceCert}, null);
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(DATA);
        X509Cert[] bobs = {bobCert};
        X509CRL[] crls = {crl};
        // Each of the three co-signing paths receives the CRLs and still produces a package that
        // verifies.
        assertTrue(loaded(loaded(plain).reSignSignedData(new Mechanism("SHA1"), bob.getPrivateKey(), bobs,
                crls)).verifyP7SignedData());
        assertTrue(loaded(loaded(plain).reSignSignedData(DATA, new Mechanism("SHA1"), bob.getPrivateKey(), bobs,
                crls)).verifyP7SignedData());
        assertTrue(loaded(loaded(plain).reSignSignedDataByHash(hash, new Mechanism("SHA1"), bob.getPrivateKey(),
                bobs, crls)).verifyP7SignedData());
        // the ContentInfo wraps the SignedData
        ContentInfo ci = ContentInfo.getInstance(Parser.writeBytes2DERObj(
                new PKCS7SignedData(session).generateSignedDataContent(signed)));
        // The wrapper's content type is SIGNED_DATA.
        assertEquals(PKCS7SignedData.SIGNED_DATA, ci.getContentType().getId());
    }

    @Test
    public void signingChecksCertsAndKeyType() throws Exception {
        PKCS7SignedData p7 = new PKCS7SignedData(session);
        // Signing without signer certificates fails.
        expect("850615", () -> p7.generateSignedData(true, null, DATA, new Mechanism("SHA1"),
                alice.getPrivateKey(), null, null));
        // A key of type DSA_Private is refused by the MAC signing path before its one byte of data
        // is used.
        expect("850653", () -> p7.generateSignedDataWithMAC(true, null, DATA, new Mechanism("SHA1"),
                new JKey("DSA_Private", new byte[1]), new X509Cert[] {aliceCert}, null));
        // Bytes that are not a signature fail to load with their own code.
        expect("850604", () -> p7.load("not a signature".getBytes()));
    }

}
