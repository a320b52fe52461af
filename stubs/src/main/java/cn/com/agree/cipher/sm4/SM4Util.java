/*
 * Stand-in for the third-party cipher library's cn.com.agree.cipher.sm4.SM4Util (no public artifact):
 * SM4-CBC with PKCS#7 padding and random IVs, on the kona-crypto provider.
 */
package cn.com.agree.cipher.sm4;

import cn.com.agree.cipher.sm2.SM2Keys;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SM4Util {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SM4Util() {
    }

    public static byte[] generateSM4IV(int bits) {
        byte[] iv = new byte[bits / 8];
        RANDOM.nextBytes(iv);
        return iv;
    }

    public static byte[] encrypt_Cbc_Padding(byte[] key, byte[] iv, byte[] data) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        return cbc(Cipher.ENCRYPT_MODE, key, iv, data);
    }

    public static byte[] decrypt_Cbc_Padding(byte[] key, byte[] iv, byte[] data) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        return cbc(Cipher.DECRYPT_MODE, key, iv, data);
    }

    private static byte[] cbc(int mode, byte[] key, byte[] iv, byte[] data) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS7Padding", SM2Keys.provider());
        cipher.init(mode, new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
