/*
 * Issues version 3 and version 1 X.509 certificates through the library's generators, signed by a
 * CA key in a soft crypto session, and reads them back with X509Cert. Every field, extension,
 * encoding and signature is checked. The input-parsing and failure paths are covered as well, each
 * identified by the library's error code. The session and key pairs are created once in open() and
 * shared by all tests. The helpers filledV1 and v1 supply a ready v1 certificate.
 */
package com.lorvatix.util.pki.cert;

import static com.lorvatix.util.pki.Expect.expect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvatix.util.pki.Expect.Run;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.extension.AuthorityKeyIdentifierExt;
import com.lorvatix.util.pki.extension.BasicConstraintsExt;
import com.lorvatix.util.pki.extension.KeyUsageExt;
import com.lorvatix.util.pki.extension.SelfDefExtension;
import com.lorvatix.util.pki.extension.SubjectKeyIdentifierExt;
import com.lorvatix.util.pki.extension.TaxationNumberExt;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issuing v3 and v1 certificates with the generators and reading them back with X509Cert. */
public class X509CertTest {
    /**
     * Issuer DN for every generated certificate; the assertions compare the read-back issuer to
     * this exact string, so component order must survive the round trip.
     */
    static final String CA = "CN=Test CA,O=Example,C=CN";
    /**
     * Shared across tests: ca signs, user is the certified key, and other is a wrong key for
     * negative verification.
     */
    static Session session;
    static JKeyPair ca;
    static JKeyPair user;
    static JKeyPair other;
    // whole seconds: certificates keep no milliseconds
    static final Date NOT_BEFORE = new Date(System.currentTimeMillis() / 1000 * 1000);
    /**
     * The validity ends exactly 30 days after NOT_BEFORE and keeps whole seconds as well.
     */
    static final Date NOT_AFTER = new Date(NOT_BEFORE.getTime() + 86400000L * 30);

    @BeforeClass
    public static void open() throws Exception {
        // The device must be initialized before a session can be opened on it.
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        session = JCrypto.getInstance().openSession("JSOFT_LIB");
        ca = session.generateKeyPair(new Mechanism("RSA"), 1024);
        user = session.generateKeyPair(new Mechanism("RSA"), 1024);
        other = session.generateKeyPair(new Mechanism("RSA"), 1024);
    }

    @Test
    public void v3CertificateWithExtensionsReadsBackAsSet() throws Exception {
        X509CertGenerator gen = new X509CertGenerator();
        gen.setIssuer(CA);
        gen.setSubject("CN=Alice,OU=Dev,O=Example,C=CN");
        // The serial is given as hex text; the assertion below shows it is read as 0x1234ABCD.
        gen.setSerialNumber("1234ABCD");
        gen.setNotBefore(NOT_BEFORE);
        gen.setNotAfter(NOT_AFTER);
        gen.setPublicKey(user.getPublicKey());
        gen.setSignatureAlg("SHA256withRSAEncryption");
        gen.setIssuerUniqueID("issuer-id".getBytes());
        gen.setSubjectUniqueID("subject-id".getBytes());
        KeyUsageExt keyUsage = new KeyUsageExt();
        keyUsage.addKeyUsage("digitalSignature");
        keyUsage.addKeyUsage("keyEncipherment");
        keyUsage.setCritical(true);
        gen.addExtension(keyUsage);
        // Key identifier is the SHA-1 of the subject public key bit string taken from the
        // SubjectPublicKeyInfo, compared byte for byte with the read-back extension.
        byte[] keyId = MessageDigest.getInstance("SHA-1").digest(
                Parser.key2SPKI(user.getPublicKey()).getPublicKeyData().getBytes());
        gen.addExtension(new SubjectKeyIdentifierExt(new DEROctetString(keyId)));
        AuthorityKeyIdentifierExt aki = new AuthorityKeyIdentifierExt(ca.getPublicKey());
        gen.addExtension(aki);
        // BasicConstraints(0) means a CA with path length 0; its DER form is a sequence, hence the
        // cast.
        BasicConstraintsExt basic = new BasicConstraintsExt((ASN1Sequence) new BasicConstraints(0).getDERObject());
        basic.setCritical(true);
        gen.addExtension(basic);
        // A custom UTF-8 extension under OID 1.2.3.4.5. The reader finds it by that OID, and
        // 1.2.3.4.6, which is not present, yields null.
        SelfDefExtension self = new SelfDefExtension(new DERUTF8String("自定义"), "UTF-8 String");
        self.setOID("1.2.3.4.5");
        gen.addExtension(self);
        gen.addExtension(new TaxationNumberExt(new DERPrintableString("TAX-9")));
        // Signed with the CA private key inside the session and returned as DER.
        byte[] der = gen.generateX509Cert(ca.getPrivateKey(), session);

        X509Cert cert = new X509Cert(der);
        // Extensions and unique IDs make this a version 3 certificate.
        assertEquals(3, cert.getVersion());
        assertEquals("CN=Alice,OU=Dev,O=Example,C=CN", cert.getSubject());
        assertEquals(CA, cert.getIssuer());
        assertEquals(new BigInteger("1234ABCD", 16), cert.getSerialNumber());
        assertEquals(NOT_BEFORE, cert.getNotBefore());
        assertEquals(NOT_AFTER, cert.getNotAfter());
        assertEquals("SHA256withRSAEncryption", cert.getSignatureAlgName());
        assertArrayEquals(user.getPublicKey().getKey(), cert.getPublicKey().getKey());
        assertArrayEquals("issuer-id".getBytes(), cert.getIssuerUniqueId());
        assertArrayEquals("subject-id".getBytes(), cert.getSubjectUniqueId());
        assertArrayEquals(keyUsage.encode(), cert.getKeyUsage().encode());
        assertTrue(cert.getKeyUsage().getCritical());
        assertArrayEquals(keyId, cert.getSubjectKeyIdentifier().getSubKeyIdentifier());
        // The subject key identifier was never set critical, so the default non-critical flag is
        // what comes back.
        assertFalse(cert.getSubjectKeyIdentifier().getCritical());
        assertArrayEquals(aki.encode(), cert.getAuthorityKeyIdentifier().encode());
        assertArrayEquals(basic.encode(), cert.getBasicConstraints().encode());
        assertTrue(cert.getBasicConstraints().getCritical());
        assertArrayEquals(self.encode(), cert.getSelfDefExtension("1.2.3.4.5").encode());
        assertArrayEquals(new DERPrintableString("TAX-9").getEncoded(), cert.getTaxationNumber().encode());
        assertNull(cert.getSelfDefExtension("1.2.3.4.6"));
        assertNull(cert.getCRLDistributionPoints());
        // Reading must not re-encode: the bytes returned equal the generated DER exactly.
        assertArrayEquals(der, cert.getEncoded());

        assertTrue(cert.verify(ca.getPublicKey(), session));
        // A signature check against the wrong public key returns false instead of throwing.
        assertFalse(cert.verify(other.getPublicKey(), session));
        // the JDK reads it as a standard certificate signed by the CA
        Parser.convertX509Cert(cert).verify(Parser.convertPublicKey(ca.getPublicKey()));
    }

    @Test
    public void v1CertificateReadsBackAndVerifies() throws Exception {
        V1X509CertGenerator gen = new V1X509CertGenerator();
        gen.setIssuer(CA);
        gen.setSubject("CN=Bob,O=Example,C=CN");
        // "0B" is serial 11. The string form read back drops the leading zero and gives "B".
        gen.setSerialNumber("0B");
        gen.setNotBefore(NOT_BEFORE);
        gen.setNotAfter(NOT_AFTER);
        gen.setPublicKey(user.getPublicKey());
        gen.setSignatureAlg("SHA1withRSAEncryption");
        X509Cert cert = new X509Cert(gen.generateX509Cert(ca.getPrivateKey(), session));

        assertEquals(1, cert.getVersion());
        assertEquals("CN=Bob,O=Example,C=CN", cert.getSubject());
        assertEquals(CA, cert.getIssuer());
        assertEquals("B", cert.getStringSerialNumber());
        assertEquals(NOT_AFTER, cert.getNotAfter());
        assertEquals("SHA1withRSAEncryption", cert.getSignatureAlgName());
        // A version 1 certificate has no extensions or unique IDs, so these getters return null
        // rather than failing.
        assertNull(cert.getKeyUsage());
        assertNull(cert.getIssuerUniqueId());
        assertTrue(cert.verify(ca.getPublicKey(), session));
        assertFalse(cert.verify(other.getPublicKey(), session));
    }

    @Test
    public void pemAndBase64InputParseLikeDer() throws Exception {
        // The same DER is fed in three textual forms, and each must parse to identical bytes.
        byte[] der = v1(user.getPublicKey());
        String b64 = new String(Base64.encode(der));
        StringBuffer pem = new StringBuffer("-----BEGIN CERTIFICATE-----\n");
        // PEM body lines hold 64 characters; a 300-character Base64 string becomes lines of 64,
        // 64, 64, 64 and 44.
        for (int i = 0; i < b64.length(); i += 64) {
            pem.append(b64.substring(i, Math.min(b64.length(), i + 64))).append('\n');
        }
        pem.append("-----END CERTIFICATE-----\n");
        assertArrayEquals(der, new X509Cert(pem.toString().getBytes()).getEncoded());
        // CRLF line endings must parse the same as LF.
        assertArrayEquals(der, new X509Cert(pem.toString().replace("\n", "\r\n").getBytes()).getEncoded());
        // Bare Base64 without the BEGIN/END armor is accepted too.
        assertArrayEquals(der, new X509Cert(b64.getBytes()).getEncoded());
    }

    @Test
    public void badInputMissingFieldsAndWrongKeysFail() throws Exception {
        // Text that is not a certificate and a truncated DER (the header declares 3 content bytes
        // but only 2 follow) both fail with 850411.
        expect("850411", new Run() { public void run() throws Exception { new X509Cert("not a certificate at all".getBytes()); } });
        expect("850411", new Run() { public void run() throws Exception { new X509Cert(new byte[] {0x30, 0x03, 0x02, 0x01}); } });
        // An unknown signature algorithm is rejected by the setter itself, before any generation.
        expect("850400", new Run() { public void run() throws Exception { new X509CertGenerator().setSignatureAlg("SHA1withFOO"); } });
        // A generator with only the issuer set fails at generation time with 850401.
        expect("850401", new Run() { public void run() throws Exception {
            X509CertGenerator gen = new X509CertGenerator();
            gen.setIssuer(CA);
            gen.generateX509Cert(ca.getPrivateKey(), session);
        } });
        final X509Cert cert = new X509Cert(v1(user.getPublicKey()));
        // a private key where the issuer's public key belongs
        expect("06", new Run() { public void run() throws Exception { cert.verify(ca.getPrivateKey(), session); } });
        // Signing with a public key fails with 850205, the same code the soft session gives for a
        // failed sign.
        expect("850205", new Run() { public void run() throws Exception {
            V1X509CertGenerator gen = filledV1(user.getPublicKey());
            gen.generateX509Cert(ca.getPublicKey(), session);
        } });
    }

    /**
     * Returns a v1 generator with every required field set, serial 0C and subject Carol, for the
     * given public key.
     */
    static V1X509CertGenerator filledV1(JKey pubKey) throws PKIException {
        V1X509CertGenerator gen = new V1X509CertGenerator();
        gen.setIssuer(CA);
        gen.setSubject("CN=Carol,O=Example,C=CN");
        gen.setSerialNumber("0C");
        gen.setNotBefore(NOT_BEFORE);
        gen.setNotAfter(NOT_AFTER);
        gen.setPublicKey(pubKey);
        gen.setSignatureAlg("SHA1withRSAEncryption");
        return gen;
    }

    /**
     * Issues that v1 certificate signed by the CA private key and returns its DER.
     */
    static byte[] v1(JKey pubKey) throws PKIException {
        return filledV1(pubKey).generateX509Cert(ca.getPrivateKey(), session);
    }

}
