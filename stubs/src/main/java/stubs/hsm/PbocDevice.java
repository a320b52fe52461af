// Stand-in for a hardware security module (a device, not rebuilt): see the class comment below.
package stubs.hsm;

import java.security.Key;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device behind the native library (pkibase.ini JNILibFile) of
 * com.lorvatix.util.pki.cipher.lib.PBOCHardLib: one static method per native that PBOCHardLib
 * calls, reached through the C shim; see Device. Keys are named by index: RSA key pairs kept in the
 * device sit at the index their label ends with; symmetric keys are the device's preloaded slots.
 */
public final class PbocDevice {

    private static final int RSA_PUB = 1, RSA_PRI = 2, RSA_PUBID = 16, RSA_PRIID = 32, RSA_ID = 152;

    /** index → RSA key pair kept in the device */
    private static final Map<Integer, KeyPair> PAIRS = new HashMap<Integer, KeyPair>();

    private PbocDevice() {
    }

    public static int initializeLib(byte[] libPath) {
        return 0;
    }

    public static int p11Finalize() {
        return 0;
    }

    public static byte[] getVersion() {
        return Device.version();
    }

    private static KeyPair pair(int index) {
        if (index < 0 || index >= Device.SLOTS) {
            throw new Device.Fail("-5601");
        }
        KeyPair kp = PAIRS.get(index);
        if (kp == null) {
            throw new Device.Fail("-5602");
        }
        return kp;
    }

    public static byte[] getKeyInfoByIndex(int keyType, int index) {
        return Device.answer(() -> {
            if (keyType == RSA_ID || keyType == RSA_PUB || keyType == RSA_PRI || keyType == RSA_PUBID
                    || keyType == RSA_PRIID) {
                KeyPair kp = pair(index);
                byte[] n = Device.modulus(kp);
                return Device.reply("Pub_Modulus", n, "Pub_Exponent", Device.publicExponent(kp),
                        "Key_Length", n.length * 8);
            }
            return Device.reply("Key_Length", Device.symmetricKey(keyType, index).length * 8);
        });
    }

    /**
     * isExport: a pair handed out whole, not kept. Otherwise the pair is kept in the device at the
     * index priLabel ends with (-5603 when that index holds one), and its private key comes back only
     * as priKeyID when isNotExportGenKey (not exportable), else in full.
     */
    public static byte[] generateKeyPair(long mech, int bits, int e, boolean isExport, boolean isNotExportGenKey,
                                         boolean isNotEncExp, byte[] pubLabel, byte[] priLabel) {
        return Device.answer(() -> {
            if (mech != 0) {
                throw new Device.Fail("5124");
            }
            int index = isExport ? -1 : Device.labelIndex(priLabel);
            if (index >= 0 && PAIRS.containsKey(index)) {
                throw new Device.Fail("-5603");
            }
            KeyPair kp = Device.generateRSA(bits, e);
            if (index < 0) {
                return Device.reply(Device.rsaFields(kp));
            }
            PAIRS.put(index, kp);
            return Device.reply(isNotExportGenKey ? new Object[] {"Modulus", Device.modulus(kp),
                    "PublicExponent", Device.publicExponent(kp), "priKeyID", index} : Device.rsaFields(kp));
        });
    }

    public static int destroyKeyPair(int keyType, byte[] pubLabel, byte[] priLabel) {
        return Device.code(() -> {
            if (keyType != RSA_ID) {
                throw new Device.Fail("5122");
            }
            int index = Device.labelIndex(priLabel);
            pair(index);
            PAIRS.remove(index);
            return Device.reply();
        });
    }

    public static byte[] encrypt(long mech, int keyType, int keyId, byte[] data) {
        return rsa(mech, keyType, keyId, data, true);
    }

    public static byte[] decrypt(long mech, int keyType, int keyId, byte[] data) {
        return rsa(mech, keyType, keyId, data, false);
    }

    private static byte[] rsa(long mech, int keyType, int keyId, byte[] data, boolean enc) {
        return Device.answer(() -> {
            if (mech != 1) {
                throw new Device.Fail("5124");
            }
            KeyPair kp = pair(keyId);
            Key k;
            if (keyType == RSA_PUB || keyType == RSA_PUBID || keyType == RSA_ID) {
                k = kp.getPublic();
            } else if (keyType == RSA_PRI || keyType == RSA_PRIID) {
                k = kp.getPrivate();
            } else {
                throw new Device.Fail("5122");
            }
            return Device.reply(enc ? "EncData" : "DecData", Device.rsaCipher(k, data, enc));
        });
    }

    public static byte[] symmetricEncrypt(long mech, int keyType, int keyId, byte[] data) {
        return Device.answer(() -> Device.reply("EncData",
                Device.cipher(mech, Device.symmetricKey(keyType, keyId), data, true)));
    }

    public static byte[] symmetricDecrypt(long mech, int keyType, int keyId, byte[] data) {
        return Device.answer(() -> Device.reply("DecData",
                Device.cipher(mech, Device.symmetricKey(keyType, keyId), data, false)));
    }

    /** The work key diversified by the factor, returned under the transfer key's encryption key. */
    public static byte[] keyDiv(long mech, int workKeyId, int workKeyType, int transKeyId, byte[] data) {
        return Device.answer(() -> {
            if (workKeyType < Device.WORK || workKeyType > Device.WORK_KMU) {
                throw new Device.Fail("5122");
            }
            byte[] div = Device.diversify(Device.symmetricKey(workKeyType, workKeyId), data);
            return Device.reply("DivData", Device.cipher(mech, Device.slot(Device.TRANS, transKeyId)[0], div, true));
        });
    }

    /** Data under the transfer key's encryption key → the same data under the LMK. */
    public static byte[] symmetricKey2LMKEnc(long mech, int transKeyId, byte[] data) {
        return Device.answer(() -> {
            byte[] plain = Device.cipher(mech, Device.slot(Device.TRANS, transKeyId)[0], data, false);
            return Device.reply("EncData", Device.cipher(mech, Device.LMK, plain, true));
        });
    }

    /** Data under the LMK → the same data under the transfer key's encryption key. */
    public static byte[] symmetricLMK2KeyEnc(long mech, int transKeyId, byte[] data) {
        return Device.answer(() -> {
            byte[] key = Device.slot(Device.TRANS, transKeyId)[0];
            byte[] plain = Device.cipher(mech, Device.LMK, data, false);
            return Device.reply("EncData", Device.cipher(mech, key, plain, true));
        });
    }

    /** MAC with the MAC key of the transfer key at keyId. */
    public static byte[] generateMac(long mech, int keyId, byte[] data) {
        return Device.answer(() -> Device.reply("MacData", Device.mac(mech, Device.slot(Device.TRANS, keyId)[1], data)));
    }

    public static byte[] generateRandom(int len) {
        return Device.answer(() -> Device.reply("RandomData", Device.randomBytes(len)));
    }
}
