/*
 * Stand-in for the third-party cipher library's cn.com.agree.cipher.jwt.JWT (no public artifact):
 * SM2 JWS with a detached payload, SM2 JWT, and a JWE whose content key (SM4) is wrapped with SM2.
 * Signatures are SM3withSM2 (kona-crypto); the JWE content is SM4-GCM with the header as AAD.
 */
package cn.com.agree.cipher.jwt;

import cn.com.agree.cipher.sm2.SM2Keys;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class JWT {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private JWT() {
    }

    /** Detached JWS: header..signature, signed over header.base64url(text). */
    public static String signJWS(String kid, String privateKey, String text) throws IOException {
        String header = b64(MAPPER.writeValueAsBytes(header(kid, null)));
        return header + ".." + b64(sign(privateKey, header + "." + b64(utf8(text))));
    }

    public static boolean checkJWS(String jws, String publicKey, String text) {
        String[] parts = split(jws, 3);
        checkAlg(parts[0]);
        String payload = b64(utf8(text));
        if (!parts[1].isEmpty() && !parts[1].equals(payload)) {
            return false;
        }
        return verify(publicKey, parts[0] + "." + payload, parts[2]);
    }

    public static String signJWT(String kid, String privateKey, Map<String, Object> claims) throws IOException {
        String input = b64(MAPPER.writeValueAsBytes(header(kid, "JWT"))) + "." + b64(MAPPER.writeValueAsBytes(claims));
        return input + "." + b64(sign(privateKey, input));
    }

    public static Map<String, ?> checkJWT(String jwt, String publicKey) {
        String[] parts = split(jwt, 3);
        checkAlg(parts[0]);
        if (!verify(publicKey, parts[0] + "." + parts[1], parts[2])) {
            throw new IllegalArgumentException("JWT signature does not verify");
        }
        return readMap(unb64(parts[1]));
    }

    /** JWE: header.SM2(contentKey).iv.SM4-GCM(text).tag, all base64url. */
    public static String signJWE(String kid, String publicKey, String text) throws GeneralSecurityException, IOException {
        Map<String, Object> h = header(kid, null);
        h.put("enc", "SM4");
        String header = b64(MAPPER.writeValueAsBytes(h));
        byte[] key = new byte[16];
        byte[] iv = new byte[12];
        RANDOM.nextBytes(key);
        RANDOM.nextBytes(iv);
        byte[] sealed = gcm(Cipher.ENCRYPT_MODE, key, iv, header, utf8(text));
        int n = sealed.length - 16;
        return header + "." + b64(SM2Keys.encrypt(publicKey, key)) + "." + b64(iv) + "."
                + b64(Arrays.copyOf(sealed, n)) + "." + b64(Arrays.copyOfRange(sealed, n, sealed.length));
    }

    public static String decryptJWE(String jwe, String privateKey) throws GeneralSecurityException {
        String[] parts = split(jwe, 5);
        checkAlg(parts[0]);
        byte[] key = SM2Keys.decrypt(privateKey, unb64(parts[1]));
        byte[] ct = unb64(parts[3]);
        byte[] tag = unb64(parts[4]);
        byte[] sealed = Arrays.copyOf(ct, ct.length + tag.length);
        System.arraycopy(tag, 0, sealed, ct.length, tag.length);
        return new String(gcm(Cipher.DECRYPT_MODE, key, unb64(parts[2]), parts[0], sealed), StandardCharsets.UTF_8);
    }

    private static byte[] gcm(int mode, byte[] key, byte[] iv, String aad, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("SM4/GCM/NoPadding", SM2Keys.provider());
        c.init(mode, new SecretKeySpec(key, "SM4"), new GCMParameterSpec(128, iv));
        c.updateAAD(aad.getBytes(StandardCharsets.US_ASCII));
        return c.doFinal(data);
    }

    private static Map<String, Object> header(String kid, String typ) {
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("alg", "SM2");
        if (typ != null) {
            h.put("typ", typ);
        }
        h.put("kid", kid);
        return h;
    }

    private static void checkAlg(String header) {
        if (!"SM2".equals(readMap(unb64(header)).get("alg"))) {
            throw new IllegalArgumentException("unsupported alg in header");
        }
    }

    private static byte[] sign(String privateKey, String input) throws IOException {
        try {
            return SM2Keys.sign(privateKey, input.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IOException("SM2 sign failed", e);
        }
    }

    private static boolean verify(String publicKey, String input, String signature) {
        try {
            return SM2Keys.verify(publicKey, input.getBytes(StandardCharsets.US_ASCII), unb64(signature));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("SM2 verify failed", e);
        }
    }

    private static Map<String, Object> readMap(byte[] json) {
        try {
            return MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() { });
        } catch (IOException e) {
            throw new IllegalArgumentException("not a JSON object", e);
        }
    }

    private static String[] split(String s, int n) {
        String[] parts = s == null ? new String[0] : s.split("\\.", -1);
        if (parts.length != n) {
            throw new IllegalArgumentException("expected " + n + " parts");
        }
        return parts;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] unb64(String s) {
        return Base64.getUrlDecoder().decode(s);
    }
}
