/*
 * Stand-in for the third-party cipher library's cn.com.agree.cipher.jwt.variant.VariantJwe (no public
 * artifact): the five-part "variant JWE" header.hex(SM2-wrapped SM4 key).hex(iv).hex(SM4-CBC text).0,
 * each part base64url, with the SM4 key taken from KeyStore.
 */
package cn.com.agree.cipher.jwt.variant;

import cn.com.agree.cipher.sm2.SM2Keys;
import cn.com.agree.cipher.sm4.SM4Util;
import cn.com.agree.cipher.utils.Util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public final class VariantJwe {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private VariantJwe() {
    }

    public static String encryptJweUseKeyStore(String kid, String publicKey, String plainText)
            throws GeneralSecurityException, IOException {
        TemporaryKey key = KeyStore.doGetOrStoreKey(kid, publicKey);
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", "SM2");
        header.put("typ", "JWT");
        header.put("kid", kid);
        header.put("enc", "SM4");
        byte[] iv = SM4Util.generateSM4IV(128);
        byte[] cipherText = SM4Util.encrypt_Cbc_Padding(Util.hexStringToBytes(key.getSymmetricKey()), iv,
                plainText.getBytes(StandardCharsets.UTF_8));
        return b64(MAPPER.writeValueAsBytes(header)) + "." + b64(key.getEncryptedSymmetricKey()) + "."
                + b64(Util.byteToHex(iv)) + "." + b64(Util.byteToHex(cipherText)) + "." + b64("0");
    }

    public static String decryptJwe(String jwe, String privateKey) throws GeneralSecurityException {
        String[] parts = jwe.split("\\.");
        if (parts.length != 5) {
            throw new IllegalArgumentException("a variant JWE has 5 parts");
        }
        byte[] key = SM2Keys.decrypt(privateKey, Util.hexStringToBytes(text(parts[1])));
        byte[] plain = SM4Util.decrypt_Cbc_Padding(key, Util.hexStringToBytes(text(parts[2])),
                Util.hexToByte(text(parts[3])));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String b64(String s) {
        return b64(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(String part) {
        return new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
    }
}
