/*
 * Part of the stand-in for the third-party cipher library cn.com.agree.cipher (no public artifact):
 * its SM2 key texts and operations on the kona-crypto provider. Key texts are hex: a public key is
 * the uncompressed point (04 || x || y), a private key the 32-byte scalar.
 */
package cn.com.agree.cipher.sm2;

import cn.com.agree.cipher.utils.Util;

import com.tencent.kona.crypto.KonaCryptoProvider;
import com.tencent.kona.crypto.provider.SM2PrivateKey;
import com.tencent.kona.crypto.provider.SM2PublicKey;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;

import javax.crypto.Cipher;

public final class SM2Keys {

    private static Provider provider;

    private SM2Keys() {
    }

    /** kona-crypto, installed once (it looks itself up by name). */
    public static synchronized Provider provider() {
        if (provider == null) {
            provider = Security.getProvider("KonaCrypto");
            if (provider == null) {
                provider = new KonaCryptoProvider();
                Security.addProvider(provider);
            }
        }
        return provider;
    }

    /** A new key pair as texts: {private key, public key}. */
    public static String[] generateKeyPair() throws GeneralSecurityException {
        KeyPair kp = KeyPairGenerator.getInstance("SM2", provider()).generateKeyPair();
        BigInteger s = ((ECPrivateKey) kp.getPrivate()).getS();
        byte[] d = s.toByteArray();
        byte[] d32 = new byte[32];
        int n = Math.min(32, d.length);
        System.arraycopy(d, d.length - n, d32, 32 - n, n);
        return new String[] {Util.byteToHex(d32), Util.byteToHex(kp.getPublic().getEncoded())};
    }

    public static PublicKey publicKey(String text) {
        provider();
        return new SM2PublicKey(Util.hexStringToBytes(text.trim()));
    }

    public static PrivateKey privateKey(String text) {
        provider();
        return new SM2PrivateKey(new BigInteger(1, Util.hexStringToBytes(text.trim())));
    }

    public static byte[] sign(String privateKey, byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SM2", provider());
        s.initSign(privateKey(privateKey));
        s.update(data);
        return s.sign();
    }

    public static boolean verify(String publicKey, byte[] data, byte[] signature) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SM2", provider());
        s.initVerify(publicKey(publicKey));
        s.update(data);
        return s.verify(signature);
    }

    public static byte[] encrypt(String publicKey, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("SM2", provider());
        c.init(Cipher.ENCRYPT_MODE, publicKey(publicKey));
        return c.doFinal(data);
    }

    public static byte[] decrypt(String privateKey, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("SM2", provider());
        c.init(Cipher.DECRYPT_MODE, privateKey(privateKey));
        return c.doFinal(data);
    }

    public static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
