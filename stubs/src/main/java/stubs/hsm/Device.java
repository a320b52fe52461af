// Stand-in for a hardware security module (a device, not rebuilt): see the class comment below.
package stubs.hsm;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.sec.ECPrivateKeyStructure;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

import com.tencent.kona.crypto.KonaCryptoProvider;
import com.tencent.kona.crypto.spec.SM2PrivateKeySpec;
import com.tencent.kona.crypto.spec.SM2PublicKeySpec;

/**
 * Stand-in for the hardware security module that the libraries JHARDLib, PBOCHardLib and
 * PBOCHardLibForRacal reach through their native libraries. The C shim (src/main/c/hardlib.c)
 * forwards each native call to HardLibDevice, PbocDevice or RacalDevice, which answer with
 * java.util.Properties text ("Error=0" and hex values) as the device does. This class holds what
 * they share: the device's key table in memory, its LMK, and the crypto (BouncyCastle 1.46;
 * kona-crypto for SM2/SM3).
 *
 * Key table at power-on (random values, new for each JVM): for each index 0..9 a master key
 * (type 153), a transfer key pair enc+mac (154), and a work master key group ac, enc, mac, kmu
 * (157); all double-length 3DES. Indices 10..63 are empty; others are out of range.
 */
final class Device {

    static final Provider BC = new BouncyCastleProvider();
    static final Provider KONA;
    static final SecureRandom RANDOM = new SecureRandom();
    static final String VERSION = "2.0.0 (stand-in)";

    static final int SLOTS = 64;
    static final int MASTER = 153, TRANS = 154, TRANS_ENC = 155, TRANS_MAC = 156, WORK = 157,
            WORK_AC = 158, WORK_ENC = 159, WORK_MAC = 160, WORK_KMU = 161;

    /** type group (MASTER, TRANS, WORK) → index → keys of the group */
    private static final Map<Integer, Map<Integer, byte[][]>> SYMMETRIC = new HashMap<Integer, Map<Integer, byte[][]>>();
    /** local master key: wraps the keys handed out as blobs */
    static final byte[] LMK = randomBytes(24);

    static {
        Provider kona = Security.getProvider("KonaCrypto");
        if (kona == null) {
            kona = new KonaCryptoProvider();
            Security.addProvider(kona);
        }
        KONA = kona;
        int[][] groups = {{MASTER, 1}, {TRANS, 2}, {WORK, 4}};
        for (int[] g : groups) {
            Map<Integer, byte[][]> slots = new HashMap<Integer, byte[][]>();
            for (int i = 0; i < 10; i++) {
                byte[][] keys = new byte[g[1]][];
                for (int j = 0; j < keys.length; j++) {
                    keys[j] = randomBytes(16);
                }
                slots.put(i, keys);
            }
            SYMMETRIC.put(g[0], slots);
        }
    }

    private Device() {
    }

    /** A device error: the code goes back in the Error line. */
    static final class Fail extends RuntimeException {
        final String code;

        Fail(String code) {
            super(code);
            this.code = code;
        }
    }

    interface Op {
        byte[] run() throws Exception;
    }

    /** Runs one device operation; a failure becomes its error reply (6: function failed). */
    static synchronized byte[] answer(Op op) {
        try {
            return op.run();
        } catch (Fail f) {
            return error(f.code);
        } catch (Exception e) {
            return error("6");
        }
    }

    /** The same for the natives that answer a bare int code. */
    static int code(Op op) {
        String reply = new String(answer(op));
        return Integer.parseInt(reply.substring(reply.indexOf('=') + 1).trim());
    }

    /** "Error=0" followed by name/value pairs; byte[] values are written in hex. */
    static byte[] reply(Object... nameValues) {
        StringBuilder sb = new StringBuilder("Error=0\n");
        for (int i = 0; i < nameValues.length; i += 2) {
            Object v = nameValues[i + 1];
            if (v == null) {
                continue;
            }
            sb.append(nameValues[i]).append('=');
            sb.append(v instanceof byte[] ? new String(Hex.encode((byte[]) v)) : v.toString()).append('\n');
        }
        return sb.toString().getBytes();
    }

    static byte[] error(String code) {
        return ("Error=" + code + "\n").getBytes();
    }

    static byte[] randomBytes(int len) {
        if (len < 0) {
            throw new Fail("7");
        }
        byte[] b = new byte[len];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] version() {
        return reply("Version", VERSION);
    }

    /** The keys of a symmetric group at an index: -5601 out of range, -5602 empty. */
    static byte[][] slot(int group, int index) {
        if (index < 0 || index >= SLOTS) {
            throw new Fail("-5601");
        }
        byte[][] keys = SYMMETRIC.get(group).get(index);
        if (keys == null) {
            throw new Fail("-5602");
        }
        return keys;
    }

    /** One symmetric key by its key type and index. */
    static byte[] symmetricKey(int keyType, int index) {
        switch (keyType) {
            case MASTER:
                return slot(MASTER, index)[0];
            case TRANS:
            case TRANS_ENC:
                return slot(TRANS, index)[0];
            case TRANS_MAC:
                return slot(TRANS, index)[1];
            case WORK:
            case WORK_AC:
                return slot(WORK, index)[0];
            case WORK_ENC:
                return slot(WORK, index)[1];
            case WORK_MAC:
                return slot(WORK, index)[2];
            case WORK_KMU:
                return slot(WORK, index)[3];
            default:
                throw new Fail("5122");
        }
    }

    /** Index taken from the trailing digits of a key label ("RSAKey3" → 3); -5630 when none. */
    static int labelIndex(byte[] label) {
        String s = label == null ? "" : new String(label);
        int i = s.length();
        while (i > 0 && Character.isDigit(s.charAt(i - 1))) {
            i--;
        }
        if (i == s.length() || s.length() - i > 6) {
            throw new Fail("-5630");
        }
        int index = Integer.parseInt(s.substring(i));
        if (index >= SLOTS) {
            throw new Fail("-5601");
        }
        return index;
    }

    // ---------------------------------------------------------------- symmetric

    /** Transformation for a PKCS#11 mechanism code; 5124 when the device has no such algorithm. */
    static String transformation(long mech) {
        switch ((int) mech) {
            case 0x101: return "RC2/ECB/PKCS7Padding";
            case 0x102: return "RC2/CBC/PKCS7Padding";
            case 0x111: return "RC4";
            case 0x121: return "DES/ECB/PKCS7Padding";
            case 0x122: return "DES/CBC/PKCS7Padding";
            case 0x132: return "DESede/ECB/PKCS7Padding";
            case 0x133: return "DESede/CBC/PKCS7Padding";
            default: throw new Fail("5124");
        }
    }

    /** Symmetric encryption or decryption; CBC runs with a zero IV, as the natives take none. */
    static byte[] cipher(long mech, byte[] key, byte[] data, boolean encrypt) throws GeneralSecurityException {
        String t = transformation(mech);
        if (key == null || key.length == 0 || data == null) {
            throw new Fail("7");
        }
        String alg = t.split("/")[0];
        if (alg.equals("DES") && key.length > 8) {
            byte[] k = new byte[8];
            System.arraycopy(key, 0, k, 0, 8);
            key = k;
        }
        Cipher c = Cipher.getInstance(t, BC);
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        try {
            if (t.indexOf("/CBC/") > 0) {
                c.init(mode, new SecretKeySpec(key, alg), new IvParameterSpec(new byte[8]));
            } else {
                c.init(mode, new SecretKeySpec(key, alg));
            }
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new Fail(encrypt ? "5403" : "5406");
        }
    }

    /** MAC with ISO 7816-4 padding: DES mechanisms CBC-MAC, DESede mechanisms ISO 9797-1 alg. 3. */
    static byte[] mac(long mech, byte[] key, byte[] data) {
        String t = transformation(mech);
        if (key == null || key.length < 8 || data == null) {
            throw new Fail("7");
        }
        Mac mac;
        if (t.startsWith("DESede")) {
            mac = new ISO9797Alg3Mac(new DESEngine(), 64, new ISO7816d4Padding());
        } else if (t.startsWith("DES")) {
            byte[] k = new byte[8];
            System.arraycopy(key, 0, k, 0, 8);
            key = k;
            mac = new CBCBlockCipherMac(new DESEngine(), 64, new ISO7816d4Padding());
        } else {
            throw new Fail("5124");
        }
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    /**
     * Key diversification: each 8-byte block of the factor (the last one zero-padded) is one level,
     * K = 3DES(K, f) || 3DES(K, ~f); at most 3 levels (-5610); an empty factor gives 5503.
     */
    static byte[] diversify(byte[] key, byte[] factor) {
        if (factor == null || factor.length == 0) {
            throw new Fail("5503");
        }
        int levels = (factor.length + 7) / 8;
        if (levels > 3) {
            throw new Fail("-5610");
        }
        BlockCipher des3 = new DESedeEngine();
        byte[] k = key;
        for (int l = 0; l < levels; l++) {
            byte[] f = new byte[8];
            System.arraycopy(factor, l * 8, f, 0, Math.min(8, factor.length - l * 8));
            byte[] nf = new byte[8];
            for (int i = 0; i < 8; i++) {
                nf[i] = (byte) ~f[i];
            }
            byte[] out = new byte[16];
            des3.init(true, new KeyParameter(k));
            des3.processBlock(f, 0, out, 0);
            des3.processBlock(nf, 0, out, 8);
            k = out;
        }
        return k;
    }

    /** A key as a blob under the LMK. */
    static byte[] wrap(byte[] key) throws GeneralSecurityException {
        return cipher(0x132, LMK, key, true);
    }

    static byte[] unwrap(byte[] blob) {
        if (blob == null || blob.length == 0) {
            throw new Fail("7");
        }
        try {
            return cipher(0x132, LMK, blob, false);
        } catch (Exception e) {
            throw new Fail("272");
        }
    }

    // ---------------------------------------------------------------- digest

    static byte[] digest(long mech, byte[] data) throws GeneralSecurityException {
        String alg;
        switch ((int) mech) {
            case 0x200: alg = "MD2"; break;
            case 0x210: alg = "MD5"; break;
            case 0x220: alg = "SHA1"; break;
            case 0x250: alg = "SHA256"; break;
            default: throw new Fail("5124");
        }
        if (data == null) {
            throw new Fail("7");
        }
        return MessageDigest.getInstance(alg, BC).digest(data);
    }

    // ---------------------------------------------------------------- RSA

    static KeyPair generateRSA(int bits, int e) throws GeneralSecurityException {
        if (bits < 512 || bits > 4096) {
            throw new Fail("5123");
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC);
        g.initialize(new RSAKeyGenParameterSpec(bits, BigInteger.valueOf(e <= 1 ? 65537 : e)), RANDOM);
        return g.generateKeyPair();
    }

    /** The CRT fields of an RSA private key, in the reply names the libraries read. */
    static Object[] rsaFields(KeyPair kp) {
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) kp.getPrivate();
        return new Object[] {"Modulus", unsigned(k.getModulus()), "PrivateExponent", unsigned(k.getPrivateExponent()),
                "PublicExponent", unsigned(k.getPublicExponent()), "Prime1", unsigned(k.getPrimeP()),
                "Prime2", unsigned(k.getPrimeQ()), "Exponent1", unsigned(k.getPrimeExponentP()),
                "Exponent2", unsigned(k.getPrimeExponentQ()), "Coefficient", unsigned(k.getCrtCoefficient())};
    }

    static byte[] modulus(KeyPair kp) {
        return unsigned(((RSAPublicKey) kp.getPublic()).getModulus());
    }

    static byte[] publicExponent(KeyPair kp) {
        return unsigned(((RSAPublicKey) kp.getPublic()).getPublicExponent());
    }

    static byte[] unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            byte[] t = new byte[b.length - 1];
            System.arraycopy(b, 1, t, 0, t.length);
            return t;
        }
        return b;
    }

    static Object[] concat(Object[] a, Object... b) {
        Object[] r = new Object[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** An RSA public key handed in as SubjectPublicKeyInfo or as a PKCS#1 RSAPublicKey. */
    static PublicKey rsaPublic(byte[] data) {
        try {
            ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(data);
            KeyFactory kf = KeyFactory.getInstance("RSA", BC);
            if (seq.getObjectAt(0) instanceof ASN1Sequence) {
                return kf.generatePublic(new X509EncodedKeySpec(new SubjectPublicKeyInfo(seq).getEncoded()));
            }
            RSAPublicKeyStructure s = new RSAPublicKeyStructure(seq);
            return kf.generatePublic(new RSAPublicKeySpec(s.getModulus(), s.getPublicExponent()));
        } catch (Exception e) {
            throw new Fail("4866");
        }
    }

    /** An RSA private key handed in as PKCS#8 or as a PKCS#1 RSAPrivateKey. */
    static PrivateKey rsaPrivate(byte[] data) {
        try {
            ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(data);
            KeyFactory kf = KeyFactory.getInstance("RSA", BC);
            if (seq.size() == 3 || seq.getObjectAt(1) instanceof ASN1Sequence) {
                return kf.generatePrivate(new PKCS8EncodedKeySpec(new PrivateKeyInfo(seq).getEncoded()));
            }
            RSAPrivateKeyStructure s = new RSAPrivateKeyStructure(seq);
            return kf.generatePrivate(new RSAPrivateCrtKeySpec(s.getModulus(), s.getPublicExponent(),
                    s.getPrivateExponent(), s.getPrime1(), s.getPrime2(), s.getExponent1(), s.getExponent2(),
                    s.getCoefficient()));
        } catch (Exception e) {
            throw new Fail("4865");
        }
    }

    static byte[] rsaCipher(Key key, byte[] data, boolean encrypt) {
        if (data == null) {
            throw new Fail("7");
        }
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
            return c.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            throw new Fail("33");
        } catch (ArrayIndexOutOfBoundsException e) { // BC 1.46: "too much data for RSA block"
            throw new Fail("33");
        } catch (GeneralSecurityException e) {
            throw new Fail(encrypt ? "5403" : "5406");
        }
    }

    // ---------------------------------------------------------------- SM2 (kona-crypto)

    static KeyPair generateSM2() throws GeneralSecurityException {
        return KeyPairGenerator.getInstance("SM2", KONA).generateKeyPair();
    }

    /** Public point 04||x||y of an SM2 key. */
    static byte[] point(KeyPair kp) {
        ECPublicKey k = (ECPublicKey) kp.getPublic();
        byte[] p = new byte[65];
        p[0] = 4;
        copy32(k.getW().getAffineX(), p, 1);
        copy32(k.getW().getAffineY(), p, 33);
        return p;
    }

    static byte[] scalar(KeyPair kp) {
        byte[] d = new byte[32];
        copy32(((ECPrivateKey) kp.getPrivate()).getS(), d, 0);
        return d;
    }

    private static void copy32(BigInteger v, byte[] out, int off) {
        byte[] b = unsigned(v);
        System.arraycopy(b, 0, out, off + 32 - b.length, b.length);
    }

    /** An SM2 public key handed in as SubjectPublicKeyInfo or as the bare point. */
    static PublicKey sm2Public(byte[] data) {
        try {
            byte[] p = data;
            if (data[0] == 0x30) {
                p = new SubjectPublicKeyInfo((ASN1Sequence) ASN1Object.fromByteArray(data)).getPublicKeyData().getBytes();
            } else if (data.length == 64) {
                p = new byte[65];
                p[0] = 4;
                System.arraycopy(data, 0, p, 1, 64);
            }
            return KeyFactory.getInstance("SM2", KONA).generatePublic(new SM2PublicKeySpec(p));
        } catch (Exception e) {
            throw new Fail("4866");
        }
    }

    /** An SM2 private key handed in as PKCS#8, as an SEC1 ECPrivateKey, or as the bare scalar. */
    static PrivateKey sm2Private(byte[] data) {
        try {
            BigInteger d;
            if (data[0] == 0x30) {
                ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(data);
                if (seq.getObjectAt(1) instanceof ASN1Sequence) {
                    seq = (ASN1Sequence) new PrivateKeyInfo(seq).getPrivateKey();
                }
                d = new ECPrivateKeyStructure(seq).getKey();
            } else {
                d = new BigInteger(1, data);
            }
            return KeyFactory.getInstance("SM2", KONA).generatePrivate(new SM2PrivateKeySpec(d));
        } catch (Exception e) {
            throw new Fail("4865");
        }
    }

    static byte[] sm2Cipher(Key key, byte[] data, boolean encrypt) {
        if (data == null) {
            throw new Fail("7");
        }
        try {
            Cipher c = Cipher.getInstance("SM2", KONA);
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new Fail(encrypt ? "5403" : "5406");
        }
    }

    // ---------------------------------------------------------------- signatures

    /** Signature algorithm and provider for a mechanism code; SM2 codes as the device documents them. */
    static Signature signature(long mech) throws GeneralSecurityException {
        if (mech == 4) return Signature.getInstance("MD2withRSA", BC);
        if (mech == 5) return Signature.getInstance("MD5withRSA", BC);
        if (mech == 6) return Signature.getInstance("SHA1withRSA", BC);
        if (mech == 0x40) return Signature.getInstance("SHA256withRSA", BC);
        if (mech == HardLibDevice.CKM_SM3_SM2) return Signature.getInstance("SM3withSM2", KONA);
        if (mech == HardLibDevice.CKM_SHA1_SM2) return Signature.getInstance("SHA1withECDSA", KONA);
        if (mech == HardLibDevice.CKM_SHA256_SM2) return Signature.getInstance("SHA256withECDSA", KONA);
        throw new Fail("5124");
    }

    static boolean isSM2(long mech) {
        return mech == HardLibDevice.CKM_SM3_SM2 || mech == HardLibDevice.CKM_SHA1_SM2
                || mech == HardLibDevice.CKM_SHA256_SM2 || mech == HardLibDevice.SM2_ENC;
    }
}
