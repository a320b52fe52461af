/*
 * Signs and envelopes 100000 bytes with the streaming CMS generators, then reads the result back
 * through the matching stream parsers. Output goes either to a temporary file or to a byte array.
 * open() borrows the session, key pairs and certificates that PKCS7SignedDataTest sets up, and
 * adds a third key pair that has no certificate. Signed output is read through
 * CMSSignedDataParser: the content is drained first, then verifyAll checks every signer against
 * certificates taken from the package. Enveloped output is opened through open(), which picks the
 * recipient that matches a given certificate. The last test also has BouncyCastle's own
 * CMSEnvelopedData read the envelope.
 */
package com.lorvatix.util.pki.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lorvatix.util.ini.MACAddressUtil;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.pkcs.PKCS7EnvelopedDataTest;
import com.lorvatix.util.pki.pkcs.PKCS7SignedDataTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Files signed and enveloped through the cms adapters, read back through their parsers. */
public class CMSStreamTest {
    /**
     * Gives each test a fresh directory, so file names chosen by one test cannot clash with
     * another's.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static state shared by all tests and filled once by open(); carol has no certificate and
     * serves only as a wrong key.
     */
    static Session session;
    static JKeyPair alice, bob, carol;
    static X509Cert aliceCert, bobCert;
    /**
     * 100000 bytes, filled in open() from a fixed seed, so every run signs and envelopes the same
     * bytes.
     */
    static byte[] content = new byte[100000];

    @BeforeClass
    public static void open() throws Exception {
        // Runs before the fields below are read, because PKCS7SignedDataTest assigns session,
        // alice, bob and their certificates only in its own open().
        PKCS7EnvelopedDataTest.open();
        session = PKCS7SignedDataTest.session;
        alice = PKCS7SignedDataTest.alice;
        bob = PKCS7SignedDataTest.bob;
        aliceCert = PKCS7SignedDataTest.aliceCert;
        bobCert = PKCS7SignedDataTest.bobCert;
        carol = session.generateKeyPair(new Mechanism("RSA"), 1024);
        // Seed 7 makes the content repeatable, so a failure shows up again on the next run.
        new java.util.Random(7).nextBytes(content);
    }

    /**
     * Converts each certificate to the JDK type and wraps them in a BC Collection store, the form
     * addCertificatesAndCRLs takes; called with no arguments it gives an empty store.
     */
    static CertStore certs(X509Cert... certs) throws Exception {
        X509Certificate[] list = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) {
            list[i] = Parser.convertX509Cert(certs[i]);
        }
        return CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(list)), "BC");
    }

    /**
     * tmp.newFile fails if the name already exists in this test's folder, so each name is used
     * once per test.
     */
    File write(String name, byte[] data) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Verifies every signer against its certificate in the data; returns a signer's MAC, or "false". */
    static String verifyAll(CMSSignedDataParser sp, int signers) throws Exception {
        // Certificates come from the package itself, so a signer verifies only if the generator
        // embedded its certificate.
        CertStore store = sp.getCertificatesAndCRLs("Collection", "BC");
        String mac = null;
        int n = 0;
        // n counts signers as the loop advances; the count is only compared once every signer has
        // verified.
        for (Iterator it = sp.getSignerInfos().getSigners().iterator(); it.hasNext(); n++) {
            SignerInformation signer = (SignerInformation) it.next();
            // Takes the first certificate that matches the signer id; if none matches, next()
            // throws NoSuchElementException rather than returning "false".
            X509Certificate cert = (X509Certificate) store.getCertificates(signer.getSID()).iterator().next();
            if (!signer.verify(cert, "BC")) {
                // Returns at the first failing signer, before the count check, so a caller that
                // expects a MAC address gets "false" and its assertEquals fails.
                return "false";
            }
            if (signer.getSignedMAC() != null) {
                // If several signers carry a MAC, the last one seen wins; null is returned when
                // none carries one.
                mac = signer.getSignedMAC();
            }
        }
        assertEquals(signers, n);
        return mac;
    }

    @Test
    public void fileSignedWithMacVerifiesThroughTheParserAndCoSigns() throws Exception {
        // Builds one Attribute as SEQUENCE { type, SET { value } } and puts it in an outer vector,
        // the shape AttributeTable reads.
        ASN1EncodableVector attr = new ASN1EncodableVector();
        attr.add(PKCSObjectIdentifiers.id_ct_MACAddress);
        attr.add(new DERSet(new DEROctetString(("CFCASECLD" + MACAddressUtil.getMacAddress()).getBytes())));
        ASN1EncodableVector attrs = new ASN1EncodableVector();
        attrs.add(new DERSequence(attr));

        CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);
        // Alice signs with SHA-256, and her signed attributes include the MAC attribute built
        // above.
        gen.addSigner(alice.getPrivateKey(), aliceCert, PKCSObjectIdentifiers.sha256.getId(),
                new DefaultSignedAttributeTableGenerator(new AttributeTable(attrs)), null);
        gen.addCertificatesAndCRLs(certs(aliceCert));
        File signed = tmp.newFile("signed.p7");
        // The true flag puts the content inside the package; out must be closed, because the
        // signer infos are written only on close.
        OutputStream out = gen.open(new FileOutputStream(signed), true);
        out.write(content);
        out.close();

        File drained = new File(tmp.getRoot(), "content.bin");
        CMSSignedDataParser sp = new CMSSignedDataParser(new FileInputStream(signed));
        // The content is drained before verifyAll, the order the parser needs: the digests a
        // signer is checked against come from reading the content.
        sp.getSignedContent().drain(drained.getPath());
        assertEquals(MACAddressUtil.getMacAddress(), verifyAll(sp, 1));
        // Releases the file stream before the file is read again below.
        sp.close();
        assertArrayEquals(content, Files.readAllBytes(drained.toPath()));

        // co-sign: the old signer is kept, the new one signs the same content
        CMSSignedData old = new CMSSignedData(new FileInputStream(signed));
        CMSSignedDataStreamGenerator coGen = new CMSSignedDataStreamGenerator(session);
        coGen.addSigner(bob.getPrivateKey(), bobCert, PKCSObjectIdentifiers.sha512.getId());
        // Alice's signer info is copied unchanged; it stays valid only because the same content is
        // written again below.
        coGen.addSigners(old.getSignerInfos());
        // Both certificates go into the store so that verifyAll can find a certificate for each of
        // the two signers.
        coGen.addCertificatesAndCRLs(certs(aliceCert, bobCert));
        ByteArrayOutputStream coSigned = new ByteArrayOutputStream();
        out = coGen.open(coSigned, true);
        out.write(content);
        out.close();
        sp = new CMSSignedDataParser(new ByteArrayInputStream(coSigned.toByteArray()));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        sp.getSignedContent().drain(got);
        // Two signers must verify, and the MAC address is still returned, so alice's copied signed
        // attributes survive the co-signing.
        assertEquals(MACAddressUtil.getMacAddress(), verifyAll(sp, 2));
        assertArrayEquals(content, got.toByteArray());
    }

    @Test
    public void detachedFileSignatureChecksTheGivenContent() throws Exception {
        CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);
        gen.addSigner(alice.getPrivateKey(), aliceCert, PKCSObjectIdentifiers.sha1.getId());
        gen.addCertificatesAndCRLs(certs(aliceCert));
        ByteArrayOutputStream sig = new ByteArrayOutputStream();
        // Without the flag, the package holds only the signatures, so the parser below must be
        // handed the content separately.
        OutputStream out = gen.open(sig);
        out.write(content);
        out.close();

        File file = write("content.bin", content);
        // The content is supplied as a typed stream of type data, read in 4096-byte buffers, and
        // the signature bytes come as the second stream.
        CMSSignedDataParser sp = new CMSSignedDataParser(new CMSTypedStream(
                PKCSObjectIdentifiers.data.getId(), new FileInputStream(file), 4096),
                new ByteArrayInputStream(sig.toByteArray()));
        // Draining without a target only reads the content through, which is what feeds the
        // digests.
        sp.getSignedContent().drain();
        // Null because this signer has no MAC attribute.
        assertNull(verifyAll(sp, 1));

        // A copy is changed, so the shared content array stays intact for the other tests.
        byte[] changed = content.clone();
        changed[500] ^= 1;
        sp = new CMSSignedDataParser(new CMSTypedStream(PKCSObjectIdentifiers.data.getId(),
                new ByteArrayInputStream(changed), 4096), new ByteArrayInputStream(sig.toByteArray()));
        sp.getSignedContent().drain();
        // The digest mismatch surfaces as an exception from verify, not as the "false" return
        // value.
        try {
            verifyAll(sp, 1);
            fail("changed content");
        } catch (CMSSignerDigestMismatchException expected) {
        }

        try {
            // The generator is reused after signing; an unsupported digest OID is refused already
            // when the signer is added.
            gen.addSigner(alice.getPrivateKey(), aliceCert, "1.2.840.113549.2.2");
            fail("MD2 is not offered");
        } catch (NoSuchAlgorithmException expected) {
        }
        try {
            // Passing a public key where the signing key belongs fails at addSigner with
            // InvalidKeyException.
            gen.addSigner(alice.getPublicKey(), aliceCert, PKCSObjectIdentifiers.sha1.getId());
            fail("a public key does not sign");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    public void fileEnvelopedToTwoRecipientsOpensThroughTheParser() throws Exception {
        // Each cipher gets a new generator, so recipients from an earlier cipher are not carried
        // over.
        for (String cipher : PKCS7EnvelopedDataTest.CIPHERS) {
            CMSEnvelopedDataStreamGenerator gen = new CMSEnvelopedDataStreamGenerator(session);
            // Alice is added from her certificate and bob from his public key and subject key
            // identifier, so the two recipient ids differ in form and open() has to match both.
            gen.addKeyTransRecipient(aliceCert);
            gen.addKeyTransRecipient(bob.getPublicKey(), bobCert.getSubjectKeyIdentifier().getSubKeyIdentifier(),
                    "BC");
            // An unnamed newFile gets a unique name, so the loop can create one file per cipher.
            File env = tmp.newFile();
            OutputStream out = gen.open(new FileOutputStream(env), PKCS7EnvelopedDataTest.mechanism(cipher));
            out.write(content);
            out.close();

            // The cipher name is the assertion message, so a failure shows which cipher broke.
            assertArrayEquals(cipher, content, open(env, aliceCert, alice));
            assertArrayEquals(cipher, content, open(env, bobCert, bob));
            try {
                // Alice's recipient matches her certificate, but unwrapping it with carol's key
                // has to fail with CMSException.
                open(env, aliceCert, carol);
                fail("a third key opens nothing");
            } catch (CMSException expected) {
            }
        }
    }

    /** Opens with the recipient whose id names the certificate, as the api class matches them. */
    static byte[] open(File env, X509Cert cert, JKeyPair keys) throws Exception {
        // The parser holds the file stream open; the finally block closes it on every path,
        // including a decryption failure.
        CMSEnvelopedDataParser parser = new CMSEnvelopedDataParser(new FileInputStream(env));
        try {
            for (Iterator it = parser.getRecipientInfos().getRecipients().iterator(); it.hasNext();) {
                RecipientInformation recipient = (RecipientInformation) it.next();
                RecipientId rid = recipient.getRID();
                // A recipient matches either by subject key identifier or by issuer together with
                // serial; && binds tighter than ||. An id without a key identifier gives null, and
                // Arrays.equals then returns false.
                if (Arrays.equals(cert.getSubjectKeyIdentifier().getSubKeyIdentifier(), rid.getSubjectKeyIdentifier())
                        || cert.getIssuer().equals(rid.getIssuerAsString())
                        && cert.getSerialNumber().equals(rid.getSerialNumber())) {
                    ByteArrayOutputStream got = new ByteArrayOutputStream();
                    // The private key is converted to the JCA form for the "BC" provider; pipeAll
                    // copies the whole decrypted stream.
                    org.bouncycastle.util.io.Streams.pipeAll(recipient.getContentStream(
                            Parser.convertPrivateKey(keys.getPrivateKey(), "BC"), "BC").getContentStream(), got);
                    return got.toByteArray();
                }
            }
            // Null when no recipient matches, which makes the caller's assertArrayEquals fail.
            return null;
        } finally {
            parser.close();
        }
    }

    @Test
    public void messageEnvelopeIsStandardCms() throws Exception {
        // The in-memory generator is used, and its encoded output is read by both this project's
        // classes and BouncyCastle's.
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator(session);
        gen.addKeyTransRecipient(aliceCert);
        gen.addKeyTransRecipient(bobCert);
        byte[] env = gen.generate(new CMSProcessableByteArray(content),
                PKCS7EnvelopedDataTest.mechanism("DESede/CBC/PKCS7Padding")).getEncoded();
        for (Iterator it = new CMSEnvelopedData(env).getRecipientInfos().getRecipients().iterator(); it.hasNext();) {
            RecipientInformation recipient = (RecipientInformation) it.next();
            // Alice's serial is 01 and bob's is 02, so the serial alone picks out bob's recipient;
            // the issuer is then checked as well.
            if (recipient.getRID().getSerialNumber().equals(bobCert.getSerialNumber())) {
                assertEquals(bobCert.getIssuer(), recipient.getRID().getIssuerAsString());
                assertArrayEquals(content, recipient.getContent(Parser.convertPrivateKey(bob.getPrivateKey(), "BC"),
                        "BC"));
            }
        }
        // BouncyCastle opens it on its own
        org.bouncycastle.cms.RecipientInformationStore bc = new org.bouncycastle.cms.CMSEnvelopedData(env)
                .getRecipientInfos();
        assertArrayEquals(content, bc.get(new org.bouncycastle.cms.jcajce.JceKeyTransRecipientId(
                Parser.convertX509Cert(aliceCert))).getContent(Parser.convertPrivateKey(alice.getPrivateKey(), "BC"),
                "BC"));

        // An AES mechanism is refused with a PKIException that carries the expected error code.
        try {
            gen.generate(new CMSProcessableByteArray(content), new Mechanism("AES/CBC/PKCS7Padding"));
            fail("AES is not offered");
        } catch (com.lorvatix.util.pki.PKIException ex) {
            assertEquals("850621", ex.getErrCode());
        }
    }
}
