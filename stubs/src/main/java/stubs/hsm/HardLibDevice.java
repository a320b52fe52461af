// Stand-in for a hardware security module (a device, not rebuilt): see the class comment below.
package stubs.hsm;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device behind the native library "HardLib" of
 * com.lorvatix.util.pki.cipher.lib.JHARDLib: one static method per native that JHARDLib calls,
 * reached through the C shim; see Device. Key pairs kept in the device are found by their label
 * and by the handle handed out as pubKeyID/priKeyID; certificate objects by key id.
 *
 * Mechanisms the device adds to PKCS#11 (pkibase.ini CkmSm3Sm2, CkmSha1Sm2, CkmSha256Sm2 name
 * them): SM3withSM2 0x80008201, SHA1withSM2 0x80008202, SHA256withSM2 0x80008203 (the last two
 * are ECDSA on the SM2 curve); SM2 key pairs 0x80008001, SM2 encryption 0x80008200.
 */
public final class HardLibDevice {

    static final long SM2_KEYGEN = 0x80008001L, SM2_ENC = 0x80008200L;
    static final long CKM_SM3_SM2 = 0x80008201L, CKM_SHA1_SM2 = 0x80008202L, CKM_SHA256_SM2 = 0x80008203L;

    private static final int SYMMETRY = 145, RSA_PUB = 1, RSA_PRI = 2, RSA_PUBID = 16, RSA_PRIID = 32,
            ECC_PUB = 256, ECC_PRI = 257, ECC_PUBID = 258, ECC_PRIID = 259;

    /**
     * Key pairs, their labels, the next handle and the stored certificates all sit in static
     * fields of this JVM, so they are lost when the JVM stops, and handles start again at 1; a
     * hardware security module keeps the keys stored in it on the device.
     */
    private static final Map<Long, KeyPair> PAIRS = new HashMap<Long, KeyPair>();
    private static final Map<String, Long> LABELS = new HashMap<String, Long>();
    private static long nextHandle = 1;
    /** key id → (DN → certificate) */
    private static final Map<String, Map<String, byte[]>> CERTS = new HashMap<String, Map<String, byte[]>>();

    private HardLibDevice() {
    }

    public static int p11Initialize(byte[] libPath) {
        return 0;
    }

    public static int p11Finalize() {
        return 0;
    }

    public static byte[] getVersion() {
        return Device.version();
    }

    public static byte[] generateKey(long mech, int len) {
        return Device.answer(() -> {
            int n;
            if (mech == 0x120) {
                n = 8;
            } else if (mech == 0x131) {
                n = len == 0 ? 24 : len;
                if (n != 16 && n != 24) {
                    throw new Device.Fail("5123");
                }
            } else if (mech == 0x100 || mech == 0x110) {
                n = len == 0 ? 16 : len;
                if (n < 1 || n > 128) {
                    throw new Device.Fail("5123");
                }
            } else {
                throw new Device.Fail("5124");
            }
            return Device.reply("lType", SYMMETRY, "pKey", Device.randomBytes(n));
        });
    }

    /**
     * isExport: a pair handed out whole, not kept. Otherwise the pair is kept in the device under
     * priLabel (an older pair of that label is destroyed), and its private key comes back only as
     * priKeyID when isNotExportGenKey (not exportable), else in full as well.
     */
    public static byte[] generateKeyPair(long mech, int bits, boolean isExport, boolean isNotExportGenKey, int e,
                                         byte[] pubLabel, byte[] priLabel) {
        return Device.answer(() -> {
            boolean sm2 = mech == SM2_KEYGEN;
            if (!sm2 && mech != 0) {
                throw new Device.Fail("5124");
            }
            KeyPair kp = sm2 ? Device.generateSM2() : Device.generateRSA(bits, e);
            Long handle = isExport ? null : store(new String(priLabel), kp);
            boolean whole = handle == null || !isNotExportGenKey;
            if (sm2) {
                Object[] pub = {"pubType", ECC_PUB, "Pub_ecPoint", Device.point(kp)};
                return Device.reply(whole ? Device.concat(pub, "priType", ECC_PRI, "pri_ecValue", Device.scalar(kp))
                        : Device.concat(pub, "priType", ECC_PRIID, "priKeyID", handle));
            }
            Object[] pub = {"pubType", RSA_PUB, "Pub_Modulus", Device.modulus(kp),
                    "Pub_Exponent", Device.publicExponent(kp)};
            return Device.reply(whole ? Device.concat(Device.concat(pub, "priType", RSA_PRI), Device.rsaFields(kp))
                    : Device.concat(pub, "priType", RSA_PRIID, "priKeyID", handle));
        });
    }

    private static Long store(String label, KeyPair kp) {
        Long old = LABELS.remove(label);
        if (old != null) {
            PAIRS.remove(old);
        }
        Long handle = nextHandle++;
        PAIRS.put(handle, kp);
        LABELS.put(label, handle);
        return handle;
    }

    public static int destroyKeyPair(long mech, int keyType, byte[] pubLabel, byte[] priLabel) {
        return Device.code(() -> {
            Long handle = LABELS.remove(new String(priLabel));
            if (handle == null) {
                throw new Device.Fail("5378");
            }
            PAIRS.remove(handle);
            return Device.reply();
        });
    }

    /** The key a call names: soft key bytes by key type, or the decimal handle of a device key. */
    private static Key key(int keyType, byte[] key) {
        if (key == null || key.length == 0) {
            throw new Device.Fail("7");
        }
        switch (keyType) {
            case RSA_PUB: return Device.rsaPublic(key);
            case RSA_PRI: return Device.rsaPrivate(key);
            case ECC_PUB: return Device.sm2Public(key);
            case ECC_PRI: return Device.sm2Private(key);
            case RSA_PUBID:
            case RSA_PRIID:
            case ECC_PUBID:
            case ECC_PRIID:
                boolean pub = keyType == RSA_PUBID || keyType == ECC_PUBID;
                KeyPair kp;
                try {
                    kp = PAIRS.get(Long.valueOf(new String(key).trim()));
                } catch (NumberFormatException ex) {
                    throw new Device.Fail("7");
                }
                if (kp == null) {
                    throw new Device.Fail(pub ? "5382" : "5383");
                }
                return pub ? kp.getPublic() : kp.getPrivate();
            default:
                throw new Device.Fail("5122");
        }
    }

    private static boolean isSM2Key(Key k) {
        return !k.getAlgorithm().equals("RSA");
    }

    private static Signature signature(long mech, Key k) throws Exception {
        Signature s = Device.signature(mech);
        if (Device.isSM2(mech) != isSM2Key(k)) {
            throw new Device.Fail("99");
        }
        return s;
    }

    public static byte[] sign(long mech, int keyType, byte[] key, byte[] data, byte[] keyParam) {
        return Device.answer(() -> {
            Key k = key(keyType, key);
            if (!(k instanceof PrivateKey) || data == null) {
                throw new Device.Fail("7");
            }
            Signature s = signature(mech, k);
            s.initSign((PrivateKey) k);
            s.update(data);
            return Device.reply("SignData", s.sign());
        });
    }

    public static byte[] verifySign(long mech, int keyType, byte[] key, byte[] data, byte[] sig) {
        return Device.answer(() -> {
            Key k = key(keyType, key);
            if (!(k instanceof PublicKey) || data == null || sig == null) {
                throw new Device.Fail("7");
            }
            Signature s = signature(mech, k);
            s.initVerify((PublicKey) k);
            s.update(data);
            boolean ok;
            try {
                ok = s.verify(sig);
            } catch (Exception ex) {
                ok = false;
            }
            if (!ok) {
                throw new Device.Fail("192");
            }
            return Device.reply();
        });
    }

    public static byte[] encrypt(long mech, int keyType, byte[] key, byte[] data) {
        return crypt(mech, keyType, key, data, true);
    }

    public static byte[] decrypt(long mech, int keyType, byte[] key, byte[] data) {
        return crypt(mech, keyType, key, data, false);
    }

    private static byte[] crypt(long mech, int keyType, byte[] key, byte[] data, boolean enc) {
        return Device.answer(() -> {
            byte[] out;
            if (mech == 1 || mech == SM2_ENC) {
                Key k = key(keyType, key);
                if ((mech == SM2_ENC) != isSM2Key(k)) {
                    throw new Device.Fail("99");
                }
                out = mech == 1 ? Device.rsaCipher(k, data, enc) : Device.sm2Cipher(k, data, enc);
            } else if (keyType == SYMMETRY) {
                out = Device.cipher(mech, key, data, enc);
            } else {
                throw new Device.Fail("5122");
            }
            return Device.reply(enc ? "EncData" : "DecData", out);
        });
    }

    public static byte[] masterEncrypt(long mech, int keyType, byte[] keyValue, byte[] data) {
        return master(mech, keyType, keyValue, data, true);
    }

    public static byte[] masterDecrypt(long mech, int keyType, byte[] keyValue, byte[] data) {
        return master(mech, keyType, keyValue, data, false);
    }

    /** The master key is named by its index in the device (pkibase.ini MasterKeyValue). */
    private static byte[] master(long mech, int keyType, byte[] keyValue, byte[] data, boolean enc) {
        return Device.answer(() -> {
            if (keyType != Device.MASTER) {
                throw new Device.Fail("5122");
            }
            byte[] k;
            try {
                k = Device.slot(Device.MASTER, Integer.parseInt(new String(keyValue).trim()))[0];
            } catch (RuntimeException ex) {
                throw new Device.Fail("5379");
            }
            return Device.reply(enc ? "EncData" : "DecData", Device.cipher(mech, k, data, enc));
        });
    }

    public static byte[] importCert(byte[] dn, byte[] cert, byte[] keyId) {
        return Device.answer(() -> {
            if (dn == null || cert == null || keyId == null) {
                throw new Device.Fail("7");
            }
            try {
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
            } catch (Exception ex) {
                throw new Device.Fail("32");
            }
            Map<String, byte[]> certs = CERTS.get(new String(keyId));
            if (certs == null) {
                certs = new LinkedHashMap<String, byte[]>();
                CERTS.put(new String(keyId), certs);
            }
            certs.put(new String(dn), cert.clone());
            return Device.reply();
        });
    }

    public static byte[] getCert(byte[] keyId) {
        return Device.answer(() -> {
            Map<String, byte[]> certs = keyId == null ? null : CERTS.get(new String(keyId));
            if (certs == null || certs.isEmpty()) {
                throw new Device.Fail("5384");
            }
            return Device.reply("certObject", certs.values().iterator().next());
        });
    }

    public static byte[] destroyCert(byte[] dn, byte[] keyId) {
        return Device.answer(() -> {
            Map<String, byte[]> certs = keyId == null ? null : CERTS.get(new String(keyId));
            if (certs == null || certs.remove(new String(dn)) == null) {
                throw new Device.Fail("5384");
            }
            return Device.reply();
        });
    }

    public static byte[] destroyCerts(byte[] keyId) {
        return Device.answer(() -> {
            Map<String, byte[]> certs = keyId == null ? null : CERTS.remove(new String(keyId));
            if (certs == null || certs.isEmpty()) {
                throw new Device.Fail("5384");
            }
            return Device.reply();
        });
    }

    public static byte[] digest(long mech, byte[] data) {
        return Device.answer(() -> {
            return Device.reply("DigestData", Device.digest(mech, data));
        });
    }

    public static byte[] generateRandom(int len) {
        return Device.answer(() -> {
            return Device.reply("RandomData", Device.randomBytes(len));
        });
    }
}
