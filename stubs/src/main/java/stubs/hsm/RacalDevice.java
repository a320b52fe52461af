// Stand-in for a hardware security module (a device, not rebuilt): see the class comment below.
package stubs.hsm;

import java.security.Key;
import java.security.KeyPair;

/**
 * Stand-in for the host-command device behind the native library (pkibase.ini JNILibFile) of
 * com.lorvatix.util.pki.cipher.lib.PBOCHardLibForRacal: one static method per native that the
 * library calls, reached through the C shim; see Device. Keys travel as blobs under the device's
 * LMK (3DES-ECB): the key info of an index hands out its keys so, and each call hands them back.
 * MASTERKEY with an empty blob is the LMK itself.
 */
public final class RacalDevice {

    private static final int RSA_PUB = 1, RSA_PRI = 2;

    private RacalDevice() {
    }

    public static int initializeLib(byte[] libPath) {
        return 0;
    }

    public static int p11Finalize() {
        return 0;
    }

    /** Work master keys (157) and transfer keys (154) of an index, as LMK blobs. */
    public static byte[] getKeyInfoByIndex(int keyType, int keyId) {
        return Device.answer(() -> {
            if (keyType == Device.WORK) {
                byte[][] k = Device.slot(Device.WORK, keyId);
                return Device.reply("Worker_AppKey", Device.wrap(k[0]), "Worker_EncKey", Device.wrap(k[1]),
                        "Worker_MacKey", Device.wrap(k[2]), "Worker_KmuKey", Device.wrap(k[3]));
            }
            if (keyType == Device.TRANS) {
                byte[][] k = Device.slot(Device.TRANS, keyId);
                return Device.reply("Transfer_EncKey", Device.wrap(k[0]), "Transfer_MacKey", Device.wrap(k[1]));
            }
            throw new Device.Fail("5122");
        });
    }

    /** isNotEncExp: the private key comes back as a PKCS#8 blob under the LMK, else in clear CRT fields. */
    public static byte[] generateKeyPair(long mech, int bits, int e, boolean isNotEncExp) {
        return Device.answer(() -> {
            if (mech != 0) {
                throw new Device.Fail("5124");
            }
            KeyPair kp = Device.generateRSA(bits, e);
            Object[] pub = {"Modulus", Device.modulus(kp), "PublicExponent", Device.publicExponent(kp),
                    "PublicKey", kp.getPublic().getEncoded()};
            return Device.reply(isNotEncExp ? Device.concat(pub, "PrivateKey", Device.wrap(kp.getPrivate().getEncoded()))
                    : Device.concat(pub, Device.rsaFields(kp)));
        });
    }

    public static byte[] encrypt(long mech, int keyType, byte[] key, byte[] data) {
        return rsa(mech, keyType, key, data, true);
    }

    public static byte[] decrypt(long mech, int keyType, byte[] key, byte[] data) {
        return rsa(mech, keyType, key, data, false);
    }

    private static byte[] rsa(long mech, int keyType, byte[] key, byte[] data, boolean enc) {
        return Device.answer(() -> {
            if (mech != 1) {
                throw new Device.Fail("5124");
            }
            if (key == null || key.length == 0) {
                throw new Device.Fail("7");
            }
            Key k;
            if (keyType == RSA_PUB) {
                k = Device.rsaPublic(key);
            } else if (keyType == RSA_PRI) {
                k = privateKey(key);
            } else {
                throw new Device.Fail("5122");
            }
            return Device.reply(enc ? "EncData" : "DecData", Device.rsaCipher(k, data, enc));
        });
    }

    /** A private key in clear (PKCS#8) or as a blob under the LMK. */
    private static Key privateKey(byte[] key) {
        try {
            return Device.rsaPrivate(key);
        } catch (Device.Fail f) {
            return Device.rsaPrivate(Device.unwrap(key));
        }
    }

    private static byte[] symmetricKey(int keyType, byte[] blob) {
        if (keyType == Device.MASTER && (blob == null || blob.length == 0)) {
            return Device.LMK;
        }
        if (keyType < Device.MASTER || keyType > Device.WORK_KMU) {
            throw new Device.Fail("5122");
        }
        return Device.unwrap(blob);
    }

    public static byte[] symmetricEncrypt(long mech, int keyType, byte[] key, byte[] data) {
        return Device.answer(() -> Device.reply("EncData", Device.cipher(mech, symmetricKey(keyType, key), data, true)));
    }

    public static byte[] symmetricDecrypt(long mech, int keyType, byte[] key, byte[] data) {
        return Device.answer(() -> Device.reply("DecData", Device.cipher(mech, symmetricKey(keyType, key), data, false)));
    }

    /** The work key diversified by the factor, returned under the transfer key. */
    public static byte[] keyDiv(long mech, byte[] workKey, int keyType, byte[] transKey, byte[] data) {
        return Device.answer(() -> {
            byte[] div = Device.diversify(symmetricKey(keyType, workKey), data);
            return Device.reply("DivData", Device.cipher(mech, Device.unwrap(transKey), div, true));
        });
    }

    /** Data under the transfer key → the same data under the LMK. */
    public static byte[] symmetricKey2LMKEnc(long mech, byte[] transKey, byte[] data) {
        return Device.answer(() -> {
            byte[] plain = Device.cipher(mech, Device.unwrap(transKey), data, false);
            return Device.reply("EncData", Device.cipher(mech, Device.LMK, plain, true));
        });
    }

    /** Data under the LMK → the same data under the transfer key. */
    public static byte[] symmetricLMK2KeyEnc(long mech, byte[] transKey, byte[] data) {
        return Device.answer(() -> {
            byte[] key = Device.unwrap(transKey);
            byte[] plain = Device.cipher(mech, Device.LMK, data, false);
            return Device.reply("EncData", Device.cipher(mech, key, plain, true));
        });
    }

    public static byte[] generateMac(long mech, byte[] key, byte[] data) {
        return Device.answer(() -> Device.reply("MacData", Device.mac(mech, Device.unwrap(key), data)));
    }

    public static byte[] digest(long mech, byte[] data) {
        return Device.answer(() -> Device.reply("DigestData", Device.digest(mech, data)));
    }

    public static byte[] generateRandom(int len) {
        return Device.answer(() -> Device.reply("RandomData", Device.randomBytes(len)));
    }
}
