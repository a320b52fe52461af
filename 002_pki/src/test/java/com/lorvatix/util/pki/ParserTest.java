/*
 * Checks, with generated keys, that Parser's conversions are lossless round trips. An RSA pair
 * from the soft session goes to the hardware forms and back byte for byte. A JDK EC pair passes
 * through its point and scalar forms. Wrapped Base64 is told apart from raw DER.
 */
package com.lorvatix.util.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.provider.JCERSAPrivateCrtKey;
import org.bouncycastle.jce.provider.JCERSAPublicKey;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

/** The key and encoding conversions the soft and hardware libraries rest on. */
public class ParserTest {
    /**
     * A single session for the whole class, used only to generate the RSA pair.
     */
    private static Session session;

    @BeforeClass
    public static void open() throws Exception {
        // Parser's forms without a provider ask for "BC", which JCrypto registers
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        session = JCrypto.getInstance().openSession("JSOFT_LIB");
    }

    @Test
    public void rsaKeysPassBetweenSoftAndHardwareForms() throws Exception {
        // Both JKeys carry DER: X.509 for the public key and PKCS#8 for the private one.
        JKeyPair pair = session.generateKeyPair(new Mechanism("RSA"), 1024);
        JCERSAPublicKey pub = (JCERSAPublicKey) Parser.convertPublicKey(pair.getPublicKey());
        // convertKey dispatches on the _Private suffix, so the generic entry point is covered too.
        JCERSAPrivateCrtKey pri = (JCERSAPrivateCrtKey) Parser.convertKey(pair.getPrivateKey());

        RSAPublicKeyStructure hardPub = new RSAPublicKeyStructure(ASN1Sequence.getInstance(Parser.writeBytes2DERObj(
                Parser.softKey2HardCustomKey("RSA_Public", pair.getPublicKey().getKey()))));
        // The hardware public form must decode as PKCS#1 with the same modulus.
        assertEquals(pub.getModulus(), hardPub.getModulus());
        // u removes the sign byte, so the hardware methods get unsigned magnitudes, which Parser
        // reads back as positive numbers.
        byte[] softPub = Parser.customData2SoftPublicKey("RSA_Public", u(pub.getModulus()), u(pub.getPublicExponent()));
        // The assertion requires byte equality with the original encoding, not just equal numbers.
        assertArrayEquals(pair.getPublicKey().getKey(), softPub);

        byte[] softPri = Parser.customData2SoftPrivateKey("RSA_Private", u(pri.getModulus()), u(pri.getPrivateExponent()),
                u(pri.getPublicExponent()), u(pri.getPrimeP()), u(pri.getPrimeQ()), u(pri.getPrimeExponentP()),
                u(pri.getPrimeExponentQ()), u(pri.getCrtCoefficient()));
        // The components follow Parser's order (modulus, private exponent, public exponent,
        // primes, prime exponents, coefficient) and must rebuild the original PKCS#8 bytes.
        assertArrayEquals(pair.getPrivateKey().getKey(), softPri);

        JKey fromSpki = Parser.SPKI2Key(Parser.key2SPKI(pair.getPublicKey()));
        assertEquals("RSA_Public", fromSpki.getKeyType());
        assertArrayEquals(pair.getPublicKey().getKey(), fromSpki.getKey());
    }

    @Test
    public void ecKeysPassBetweenSoftAndHardwareForms() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        // The curve is passed back below under its X9.62 name prime256v1, which curveOID turns
        // into the same OID.
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        java.security.KeyPair kp = kpg.generateKeyPair();
        JKey pub = new JKey("ECDES_Public", kp.getPublic().getEncoded());
        byte[] point = Parser.softKey2HardCustomKey("ECDES_Public", pub.getKey());
        // 65 bytes is one prefix byte plus two 32-byte coordinates.
        assertEquals(65, point.length);
        byte[] softPub = Parser.customData2SoftPublicKey("ECDES_Public", point, "prime256v1".getBytes());
        assertEquals(((ECPublicKey) kp.getPublic()).getW(),
                ((ECPublicKey) Parser.convertPublicKey(new JKey("ECDES_Public", softPub))).getW());
        assertEquals("ECDES_Public", Parser.SPKI2Key(Parser.key2SPKI(pub)).getKeyType());

        BigInteger d = ((ECPrivateKey) kp.getPrivate()).getS();
        // The PKCS#8 built here names DEFAULT_EC_CURVE rather than secp256r1, yet d must come
        // through unchanged.
        byte[] softPri = Parser.customData2SoftPrivateKey(u(d));
        // new BigInteger(1, ...) reads the bytes as unsigned, so a d with its top bit set still
        // compares equal.
        assertEquals(d, new BigInteger(1, Parser.softKey2HardCustomKey("ECDES_Private", softPri)));
        // a device's ECC private key is an SM2 key, which BouncyCastle 1.46 does not know
        assertEquals(d, ((ECPrivateKey) KeyFactory.getInstance("EC", "KonaCrypto")
                .generatePrivate(new PKCS8EncodedKeySpec(softPri))).getS());
    }

    @Test
    public void base64IsToldFromDer() throws Exception {
        // Only the DER bytes matter; the small values keep them short.
        byte[] der = Parser.writeDERObj2Bytes(new RSAPublicKeyStructure(BigInteger.valueOf(3233), BigInteger.valueOf(17)));
        byte[] b64 = Base64.encode(der);
        // Breaks the Base64 after 8 characters with CR, LF and a space, and ends it with LF:
        // exactly the whitespace convertBase64 drops.
        byte[] wrapped = (new String(b64, 0, 8) + "\r\n " + new String(b64, 8, b64.length - 8) + "\n").getBytes();
        assertTrue(Parser.isBase64Encode(wrapped));
        assertArrayEquals(b64, Parser.convertBase64(wrapped));
        // The DER contains bytes such as the 0x02 INTEGER tag, which are not Base64 characters.
        assertFalse(Parser.isBase64Encode(der));
        // These 27 characters fail the length-of-four test before the dashes are even checked.
        assertFalse(Parser.isBase64Encode("-----BEGIN CERTIFICATE-----".getBytes()));
        assertTrue(Parser.isEqualArray(der, Base64.decode(Parser.convertBase64(wrapped))));
    }

    private static byte[] u(BigInteger v) {
        byte[] b = v.toByteArray();
        // Zero, whose encoding is the single byte 0, comes out empty here, unlike with
        // Parser.unsigned.
        return b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }
}
