/*
 * Builds and opens five-part dot-separated tokens whose payload is encrypted through the SM4Util
 * CBC-with-padding calls. Encryption takes the session key and its wrapped form from a
 * TemporaryKey, draws a fresh IV, encrypts the UTF-8 text, and gives the header, wrapped key, hex
 * IV, hex ciphertext and a fixed tag to the nested Jwe holder. Jwe base64url-encodes each part and
 * joins them with dots. Decryption reverses this: Jwe.parse splits and decodes the parts, and only
 * the IV and ciphertext are then used, with the key supplied by the caller.
 */
package com.pingan.openbank.api.sdk.common;

import cn.com.agree.cipher.jwt.variant.TemporaryKey;
import cn.com.agree.cipher.sm4.SM4Util;
import cn.com.agree.cipher.utils.Util;

import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.impl.io.InstanceLocator;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.io.Deserializer;
import io.jsonwebtoken.io.Encoders;
import io.jsonwebtoken.io.SerializationException;
import io.jsonwebtoken.io.Serializer;
import io.jsonwebtoken.lang.Classes;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Every member outside the nested holder is static and the only static field is initialised at
 * load, so no setup call is needed before the two public methods.
 */
public class CAVariantJwe {

    /**
     * This one-byte tag goes into the fifth part of every token built here; parse reads a tag
     * back, but decryptJwe does not use it.
     */
    private static byte[] DEFAULT_TAG = "0".getBytes();

    /**
     * 封包请求
     *
     * @param kid
     * @param sm4Key
     * @param plainText
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws NoSuchProviderException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws UnsupportedEncodingException
     */
    public static String encryptJweUseKeyStore(String kid, TemporaryKey sm4Key, String plainText) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException {
        // jwe头部
        Map<String, Object> header = createHeader(kid);

        // 1. 封装对称密钥
        String encryptedKey = sm4Key.getEncryptedSymmetricKey();

        // 2. 生成向量
        byte[] iv = SM4Util.generateSM4IV(128);

        // 3. 使用对称密钥加密发送报文
        String ciperText = Util.byteToHex(SM4Util.encrypt_Cbc_Padding(Util.hexStringToBytes(sm4Key.getSymmetricKey()), iv, plainText.getBytes("UTF-8")));

        // 4. 组装
        return new Jwe(header, encryptedKey, Util.byteToHex(iv), ciperText, DEFAULT_TAG).toJweString();
    }

    /**
     * 解包： 解包响应
     *
     * @param jweStr
     * @param sm4Key
     * @return
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws NoSuchPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws UnsupportedEncodingException
     */
    public static String decryptJwe(String jweStr, TemporaryKey sm4Key) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException {
        // 解析jwe
        Jwe jwe = Jwe.parse(jweStr);

        // 使用对称密钥解密
        byte[] plainTextBytes = SM4Util.decrypt_Cbc_Padding(Util.hexStringToBytes(sm4Key.getSymmetricKey()), Util.hexStringToBytes(jwe.getIv()), Util.hexToByte(jwe.getCipherText()));

        // 获取明文
        return new String(plainTextBytes, "UTF-8");
    }

    /**
     * Every header value is fixed except kid. The map is a HashMap, so the key order in the
     * serialized JSON header is not fixed.
     */
    private static Map<String, Object> createHeader(String kid) {
        Map<String, Object> header = new HashMap<>();
        header.put("alg", "SM2");
        header.put("typ", "JWT");
        header.put("kid", kid);
        header.put("enc", "SM4");
        return header;

    }

    private static String base64UrlEncode(byte[] source) {
        return Encoders.BASE64URL.encode(source);
    }

    /**
     * Serializes the map, then base64url-encodes the bytes. A SerializationException is rethrown
     * as an IllegalStateException carrying errMsg, so callers of toJweString only see an unchecked
     * exception.
     */
    private static String base64UrlEncode(Map<String, ?> source, String errMsg) {
        byte[] bytes;
        try {
            bytes = writeValueAsBytes(source);
        } catch (SerializationException e) {
            throw new IllegalStateException(errMsg, e);
        }

        return Encoders.BASE64URL.encode(bytes);
    }

    /**
     * Serialize the specified object into a byte array.
     *
     * @param value the object to serialize
     * @return a byte array containing the bytes of the serialized object.
     * @throws SerializationException if the object cannot be serialized.
     */
    private static byte[] writeValueAsBytes(Map<String, ?> value) throws SerializationException {

        // Loads the jjwt locator class by name and creates a new instance on every call, so the
        // serializer is resolved at run time from whatever implementation is on the classpath; if
        // that class cannot be loaded, the call throws.
        InstanceLocator<Serializer<Map<String, ?>>> locator = Classes.newInstance("io.jsonwebtoken.impl.io.RuntimeClasspathSerializerLocator");

        Serializer<Map<String, ?>> serializer = locator.getInstance();

        return serializer.serialize(value);

    }

    private static byte[] base64UrlDecode(String source) {
        return Decoders.BASE64URL.decode(source);
    }

    /**
     * Deserialize the specified serialized object into a {@link Map}.
     *
     * @param value the serialized object byte array
     * @return a {@link Map} instance reflecting the data in the serialized byte array.
     * @throws SerializationException if the byte array cannot be deserialized as a {@link Map}
     */
    private static Map<String, ?> readValueAsMap(byte[] value) throws SerializationException {

        // Mirror of writeValueAsBytes, with a new deserializer locator on each call. Only
        // Jwe.parse uses it, to read the header back into a map.
        InstanceLocator<Deserializer<Map<String, ?>>> locator = Classes.newInstance("io.jsonwebtoken.impl.io.RuntimeClasspathDeserializerLocator");

        Deserializer<Map<String, ?>> deserializer = locator.getInstance();

        return deserializer.deserialize(value);
    }


    /**
     * Plain holder of the five token parts. The header is kept as a map; the key, IV and
     * ciphertext are strings, with the IV and ciphertext as the hex text built by
     * encryptJweUseKeyStore; the tag is raw bytes.
     */
    private static class Jwe{

        private Map<String, ?> header;
        private String encryptedKey;
        private String iv;
        private String cipherText;
        private byte[] tag;

        public Jwe(Map<String, ?> header, String encryptedKey, String iv, String cipherText, byte[] tag) {
            this.header = header;
            this.encryptedKey = encryptedKey;
            this.iv = iv;
            this.cipherText = cipherText;
            this.tag = tag;
        }

        /**
         * Each string part is turned into bytes and then base64url-encoded, so the IV and
         * ciphertext travel as base64url of their hex text. For example, a 16-byte IV is first 32
         * hex characters, and those 32 characters are what get encoded.
         */
        public String toJweString() {
            String headerPart = base64UrlEncode(header, "Unable to serialize header to json");
            String encryptedKeyPart = base64UrlEncode(encryptedKey.getBytes());
            String ivPart = base64UrlEncode(iv.getBytes());
            String cipherTextPart = base64UrlEncode(cipherText.getBytes());
            String tagPart = base64UrlEncode(tag);

            return headerPart + '.' + encryptedKeyPart + '.' + ivPart + '.' + cipherTextPart + '.' + tagPart;
        }

        public static Jwe parse(String jweStr){

            // String.split drops trailing empty strings but keeps leading and inner ones. So
            // "h.k.i.c." gives four parts and fails the count check, while "h..i.c.t" gives five
            // and fails the empty-part check below.
            String[] parts = jweStr.split("\\.");

            if (parts.length != 5) {
                throw new MalformedJwtException("JWE strings must contain exactly 4 period characters.");
            }

            if (Util.isEmpty(parts[0]) || Util.isEmpty(parts[1]) || Util.isEmpty(parts[2]) || Util.isEmpty(parts[3]) || Util.isEmpty(parts[4])) {
                throw new MalformedJwtException("JWE incomplete: " + jweStr);
            }

            // Parts are decoded in the order they were written. The header bytes become a map
            // again, the three middle parts go back to their text form, and the tag stays as
            // bytes; a part that is not valid base64url makes the decoder throw before any Jwe is
            // built.
            Map<String, ?> header = CAVariantJwe.readValueAsMap(base64UrlDecode(parts[0]));
            String encryptedKey = new String(base64UrlDecode(parts[1]));
            String iv = new String(base64UrlDecode(parts[2]));
            String cipherText = new String(base64UrlDecode(parts[3]));
            byte[] tag = CAVariantJwe.base64UrlDecode(parts[4]);

            return new Jwe(header, encryptedKey, iv, cipherText, tag);

        }

        public String getEncryptedKey() {
            return encryptedKey;
        }

        /**
         * decryptJwe reads the IV and ciphertext through these two getters and turns their hex
         * text back into bytes before decrypting.
         */
        public String getIv() {
            return iv;
        }

        public String getCipherText() {
            return cipherText;
        }
    }

}
