/*
 * Decrypts 3DES data in ECB mode with PKCS5 padding, and reads its key as the UTF-8 bytes of the
 * system property sftp.desKey.
 */
package com.pingan.openbank.api.sdk.common.verify;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES（DESede/ECB/PKCS5Padding），密钥取自系统属性 sftp.desKey（24字节）
 */
public class Des {

    public static byte[] decrypt3DES(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
        return cipher.doFinal(data);
    }

    public static byte[] getDesKey() {
        String key = System.getProperty("sftp.desKey");
        // A missing or empty property fails at once with IllegalStateException, before any
        // decryption.
        if (key == null || key.length() == 0) {
            throw new IllegalStateException("未配置SFTP密码密钥：sftp.desKey");
        }
        return key.getBytes(StandardCharsets.UTF_8);
    }
}
