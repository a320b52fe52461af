/*
 * Stand-in for the third-party cipher library's cn.com.agree.cipher.jwt.variant.KeyStore (no public
 * artifact): per key id (and public key) one random SM4 key, kept with its SM2-wrapped form.
 */
package cn.com.agree.cipher.jwt.variant;

import cn.com.agree.cipher.sm2.SM2Keys;
import cn.com.agree.cipher.sm4.SM4Util;
import cn.com.agree.cipher.utils.Util;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KeyStore {

    private static final Map<String, TemporaryKey> KEYS = new ConcurrentHashMap<>();

    private KeyStore() {
    }

    public static TemporaryKey doGetOrStoreKey(String kid, String publicKey) throws GeneralSecurityException {
        String id = kid + "|" + publicKey;
        TemporaryKey key = KEYS.get(id);
        if (key == null) {
            byte[] sm4 = SM4Util.generateSM4IV(128);
            key = new TemporaryKey(Util.byteToHex(sm4), Util.byteToHex(SM2Keys.encrypt(publicKey, sm4)));
            KEYS.put(id, key);
        }
        return key;
    }
}
