/*
 * Converts keys and certificates between the toolkit's JKey and X509Cert types, JCE objects, DER
 * bytes and the raw forms exchanged with hardware. The DER helpers at the top are the building
 * blocks for the converters below them, which use BouncyCastle ASN.1 classes to wrap or strip
 * structures. A JKey's type string selects the path. Its prefix (RSA, DSA, PBE or anything else)
 * selects the algorithm. A _Public or _Private suffix selects X.509 SubjectPublicKeyInfo or PKCS#8
 * encoding. Most converters rethrow any failure as a PKIException with the cause attached.
 */
package com.lorvatix.util.pki;

import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKeyStructure;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X962NamedCurves;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * 编码与密钥格式转换工具：DER 编解码、Base64 判别、JKey 与 JCE 密钥及硬件自定义格式之间的转换。
 */
public class Parser {
    /**
     * These are the overloads that take no provider, so this provider must be registered before
     * they are called.
     */
    private static final String PROVIDER = "BC";
    /** 硬件 ECC 密钥的曲线 SM2（sm2p256v1 的 OID），JHARDLib 产生的公钥与私钥都用它 */
    public static final String DEFAULT_EC_CURVE = "1.2.156.10197.1.301";

    /**
     * Two nulls count as equal; a null and an array do not.
     */
    public static boolean isEqualArray(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static byte[] writeDERObj2Bytes(DEREncodable obj) throws PKIException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DEROutputStream dos = new DEROutputStream(bos);
            dos.writeObject(obj);
            // Closing the stream flushes the DER output into bos before its bytes are taken.
            dos.close();
            return bos.toByteArray();
        } catch (Exception ex) {
            throw new PKIException("850300", "DER编码失败", ex);
        }
    }

    public static DERObject writeBytes2DERObj(byte[] data) throws PKIException {
        try {
            ASN1InputStream ais = new ASN1InputStream(data);
            // Only the first object is read; any bytes after it are ignored.
            DERObject obj = ais.readObject();
            ais.close();
            // Empty input makes readObject return null; this check turns that case into the same
            // PKIException as a malformed encoding.
            if (obj == null) {
                throw new Exception("no DER object");
            }
            return obj;
        } catch (Exception ex) {
            throw new PKIException("850301", "DER解码失败", ex);
        }
    }

    public static ASN1Sequence oct2Seq(ASN1OctetString oct) throws PKIException {
        // The octet string's contents must themselves be DER holding a SEQUENCE.
        return ASN1Sequence.getInstance(writeBytes2DERObj(oct.getOctets()));
    }

    /** 去掉 Base64 数据中的回车、换行和空白 */
    public static byte[] convertBase64(byte[] data) {
        // The output can never be longer than the input, so the input length is the buffer's
        // starting size.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            // Only CR, LF, space and tab are dropped; every other byte is kept, so isBase64Encode
            // can reject it.
            if (b != '\r' && b != '\n' && b != ' ' && b != '\t') {
                bos.write(b);
            }
        }
        return bos.toByteArray();
    }

    /** 数据（除回车、换行和空白外）是否全为 Base64 字符且长度为 4 的倍数 */
    public static boolean isBase64Encode(byte[] data) {
        byte[] b64 = convertBase64(data);
        // Base64 comes in groups of four, so 10 characters left after stripping fail here; so does
        // input that is empty after stripping.
        if (b64.length == 0 || b64.length % 4 != 0) {
            return false;
        }
        for (int i = 0; i < b64.length; i++) {
            byte b = b64[i];
            boolean isChar = (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
                    || b == '+' || b == '/';
            // '=' is accepted only in the last two positions, for example indexes 6 and 7 of 8
            // characters; anywhere else it fails.
            if (!isChar && !(b == '=' && i >= b64.length - 2)) {
                return false;
            }
        }
        return true;
    }

    /** 工具包证书转换为 JCE 证书 */
    public static X509Certificate convertX509Cert(X509Cert cert) throws PKIException {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Rebuilds the certificate from its DER encoding with the default X.509
            // CertificateFactory.
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
        } catch (Exception ex) {
            throw new PKIException("850412", "获得证书编码失败", ex);
        }
    }

    public static PublicKey convertPublicKey(JKey key) throws PKIException {
        return convertPublicKey(key, PROVIDER);
    }

    public static PublicKey convertPublicKey(JKey key, String provider) throws PKIException {
        try {
            // The key bytes must be an X.509 SubjectPublicKeyInfo; keyAlgorithm picks the
            // algorithm from the prefix of the key type.
            KeyFactory kf = KeyFactory.getInstance(keyAlgorithm(key.getKeyType()), provider);
            return kf.generatePublic(new X509EncodedKeySpec(key.getKey()));
        } catch (Exception ex) {
            throw new PKIException("850302", "转换公钥失败", ex);
        }
    }

    public static PrivateKey convertPrivateKey(JKey key) throws PKIException {
        return convertPrivateKey(key, PROVIDER);
    }

    public static PrivateKey convertPrivateKey(JKey key, String provider) throws PKIException {
        try {
            KeyFactory kf = KeyFactory.getInstance(keyAlgorithm(key.getKeyType()), provider);
            // The key bytes must be a PKCS#8 PrivateKeyInfo.
            return kf.generatePrivate(new PKCS8EncodedKeySpec(key.getKey()));
        } catch (Exception ex) {
            throw new PKIException("850302", "转换私钥失败", ex);
        }
    }

    public static Key convertKey(JKey key) throws PKIException {
        return convertKey(key, PROVIDER);
    }

    public static Key convertKey(JKey key, String provider) throws PKIException {
        String keyType = key.getKeyType();
        // The suffix checks come before the PBE check, so a type ending in _Public or _Private is
        // always handled as an asymmetric key.
        if (keyType.endsWith("_Public")) {
            return convertPublicKey(key, provider);
        }
        if (keyType.endsWith("_Private")) {
            return convertPrivateKey(key, provider);
        }
        // For PBE types the stored bytes are the password. They are decoded with the platform
        // charset and handed to the factory named by the key type itself.
        if (keyType.startsWith("PBE")) {
            try {
                SecretKeyFactory skf = SecretKeyFactory.getInstance(keyType, provider);
                return skf.generateSecret(new PBEKeySpec(new String(key.getKey()).toCharArray()));
            } catch (Exception ex) {
                throw new PKIException("850302", "转换PBE密钥失败", ex);
            }
        }
        // Any other type, for example DESede, becomes a raw secret key named by its key type.
        return convertSecretKey(key);
    }

    public static SecretKey convertSecretKey(JKey key) {
        // The bytes and type are wrapped as given. SecretKeySpec rejects only null or empty key
        // bytes and a null algorithm.
        return new SecretKeySpec(key.getKey(), key.getKeyType());
    }

    public static SubjectPublicKeyInfo key2SPKI(JKey pubKey) throws PKIException {
        try {
            return new SubjectPublicKeyInfo(ASN1Sequence.getInstance(writeBytes2DERObj(pubKey.getKey())));
        } catch (Exception ex) {
            throw new PKIException("850304", "公钥转换为主题公钥信息失败", ex);
        }
    }

    public static JKey SPKI2Key(SubjectPublicKeyInfo spki) throws PKIException {
        try {
            // Only three algorithm OIDs are mapped, to the type names that keyAlgorithm and
            // softKey2HardCustomKey test for.
            DERObjectIdentifier alg = spki.getAlgorithmId().getObjectId();
            String keyType;
            if (alg.equals(PKCSObjectIdentifiers.rsaEncryption)) {
                keyType = "RSA_Public";
            } else if (alg.equals(X9ObjectIdentifiers.id_dsa)) {
                keyType = "DSA_Public";
            } else if (alg.equals(X9ObjectIdentifiers.id_ecPublicKey)) {
                keyType = "ECDES_Public";
            } else {
                throw new Exception("unsupported public key algorithm " + alg.getId());
            }
            // The stored bytes are the SubjectPublicKeyInfo encoded again, so key2SPKI followed by
            // SPKI2Key gives back the original bytes.
            return new JKey(keyType, writeDERObj2Bytes(spki));
        } catch (Exception ex) {
            throw new PKIException("850305", "主题公钥信息转换为公钥失败", ex);
        }
    }

    /**
     * 软密钥转换为硬件自定义格式：RSA 公钥 → PKCS#1 RSAPublicKey，RSA 私钥 → PKCS#1 RSAPrivateKey，
     * ECC 公钥 → 曲线点，ECC 私钥 → 私钥值；其他（对称密钥）原样返回。
     */
    public static byte[] softKey2HardCustomKey(String keyType, byte[] key) throws PKIException {
        try {
            // These startsWith tests must come before the generic suffix branches below; otherwise
            // RSA keys would fall into the ECC handling.
            if (keyType.startsWith("RSA_Public")) {
                // The bit string's contents are the PKCS#1 RSAPublicKey SEQUENCE of modulus and
                // exponent.
                return writeDERObj2Bytes(key2SPKI(new JKey(keyType, key)).getPublicKey());
            }
            if (keyType.startsWith("RSA_Private")) {
                // Unwraps PKCS#8: the private key octets are the PKCS#1 RSAPrivateKey.
                return writeDERObj2Bytes(new PrivateKeyInfo(ASN1Sequence.getInstance(writeBytes2DERObj(key)))
                        .getPrivateKey());
            }
            if (keyType.endsWith("_Public") && !keyType.startsWith("DSA")) {
                // Any other non-DSA public key is treated as ECC. The bit string's bytes are the
                // point, for example 65 bytes (04, X, Y) for a 256-bit curve.
                return key2SPKI(new JKey(keyType, key)).getPublicKeyData().getBytes();
            }
            if (keyType.endsWith("_Private") && !keyType.startsWith("DSA")) {
                PrivateKeyInfo info = new PrivateKeyInfo(ASN1Sequence.getInstance(writeBytes2DERObj(key)));
                // The private key octets hold an ECPrivateKey SEQUENCE; only the scalar d is kept.
                BigInteger d = new ECPrivateKeyStructure(ASN1Sequence.getInstance(info.getPrivateKey())).getKey();
                return unsigned(d);
            }
            // DSA keys and symmetric keys are returned unchanged.
            return key;
        } catch (Exception ex) {
            throw new PKIException("850306", "软密钥转换为硬件密钥格式失败", ex);
        }
    }

    /**
     * 硬件返回的公钥数据转换为软公钥（X.509 SubjectPublicKeyInfo）：RSA 为模数与公钥指数，
     * ECC 为曲线点与曲线名。
     */
    public static byte[] customData2SoftPublicKey(String keyType, byte[] a, byte[] b) throws PKIException {
        try {
            if (keyType.startsWith("RSA")) {
                KeyFactory kf = KeyFactory.getInstance("RSA", PROVIDER);
                // a is the modulus and b the public exponent, both read as unsigned big-endian;
                // the provider's encoding gives the SubjectPublicKeyInfo.
                return kf.generatePublic(new RSAPublicKeySpec(new BigInteger(1, a), new BigInteger(1, b))).getEncoded();
            }
            // a is the raw point. b is a curve name or a dotted OID as text, and trim drops
            // trailing whitespace and control bytes first.
            AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    curveOID(new String(b).trim()));
            return writeDERObj2Bytes(new SubjectPublicKeyInfo(algId, a));
        } catch (Exception ex) {
            throw new PKIException("850306", "硬件公钥数据转换为软公钥失败", ex);
        }
    }

    /** 硬件返回的 RSA 私钥各分量转换为软私钥（PKCS#8） */
    public static byte[] customData2SoftPrivateKey(String keyType, byte[] modulus, byte[] privateExponent,
            byte[] publicExponent, byte[] prime1, byte[] prime2, byte[] exponent1, byte[] exponent2,
            byte[] coefficient) throws PKIException {
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA", PROVIDER);
            // RSAPrivateCrtKeySpec takes the public exponent before the private one, the reverse
            // of this method's parameter order.
            RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(new BigInteger(1, modulus),
                    new BigInteger(1, publicExponent), new BigInteger(1, privateExponent), new BigInteger(1, prime1),
                    new BigInteger(1, prime2), new BigInteger(1, exponent1), new BigInteger(1, exponent2),
                    new BigInteger(1, coefficient));
            return kf.generatePrivate(spec).getEncoded();
        } catch (Exception ex) {
            throw new PKIException("850306", "硬件私钥数据转换为软私钥失败", ex);
        }
    }

    /** 硬件返回的 ECC 私钥值转换为软私钥（PKCS#8，曲线同 JHARDLib 的公钥） */
    public static byte[] customData2SoftPrivateKey(byte[] ecValue) throws PKIException {
        try {
            AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    curveOID(DEFAULT_EC_CURVE));
            // The curve appears only in the AlgorithmIdentifier; the inner ECPrivateKey carries
            // just the scalar.
            ECPrivateKeyStructure ecKey = new ECPrivateKeyStructure(new BigInteger(1, ecValue));
            return writeDERObj2Bytes(new PrivateKeyInfo(algId, ecKey.getDERObject()));
        } catch (Exception ex) {
            throw new PKIException("850306", "硬件私钥数据转换为软私钥失败", ex);
        }
    }

    private static String keyAlgorithm(String keyType) {
        // Only the prefix matters. Every type not starting with RSA or DSA, including ECDES_ ones,
        // maps to EC.
        if (keyType.startsWith("RSA")) {
            return "RSA";
        }
        if (keyType.startsWith("DSA")) {
            return "DSA";
        }
        return "EC";
    }

    private static DERObjectIdentifier curveOID(String curveName) throws Exception {
        // Tries the X9.62 names first, then the SEC names, then reads the text as an OID.
        // prime256v1 is found in the first table, while DEFAULT_EC_CURVE is in neither and becomes
        // the OID directly.
        DERObjectIdentifier oid = X962NamedCurves.getOID(curveName);
        if (oid == null) {
            oid = SECNamedCurves.getOID(curveName);
        }
        if (oid == null) {
            oid = new DERObjectIdentifier(curveName);
        }
        return oid;
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // Drops one leading zero, the sign byte toByteArray adds when the top bit is set: 00 F1 02
        // becomes F1 02, while zero stays a single 00.
        if (bytes.length > 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }
}
