/*
 * Builds a detached JWS from the signing tool's certificate and digest, and delegates SM4 JWE
 * encryption and decryption to CAVariantJwe. Each method wraps any failure in an
 * OpenBankSdkException that carries its own error code.
 */
package com.pingan.openbank.api.sdk.common;

import cn.com.agree.cipher.jwt.variant.TemporaryKey;

import com.pingan.b2bic.Sign.sign.ISign;
import com.pingan.openbank.api.sdk.exception.ExceptionEnum;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * CA证书方式的签名与SM4报文加解密
 */
public class SdkCASignature {

    /**
     * 签名：分离式JWS，头部带摘要算法与证书（x5c），签名由证书签名工具对 头部.报文 做哈希签名
     */
    public static String sign(String data, ISign signTool) {
        try {
            String cert = Base64.getEncoder().encodeToString(signTool.getCert());
            // The certificate in x5c uses standard Base64 with padding, while the header and
            // payload use URL-safe Base64 without padding.
            String header = "{\"alg\":\"" + signTool.getHashAlg() + "\",\"x5c\":[\"" + cert + "\"]}";
            String input = base64Url(header.getBytes(StandardCharsets.UTF_8)) + "."
                    + base64Url(data.getBytes(StandardCharsets.UTF_8));
            // The signature covers the ASCII bytes of "header.payload".
            byte[] signature = signTool.hashAndSign(input.getBytes(StandardCharsets.US_ASCII));
            // The payload is dropped to give "header..signature", so a verifier must rebuild the
            // payload from the same data.
            return input.substring(0, input.indexOf('.')) + ".." + base64Url(signature);
        } catch (Exception e) {
            throw new OpenBankSdkException(ExceptionEnum.SERCURITY_JWT_ERROR, e);
        }
    }

    public static String encryptDataWithSM4(String kid, TemporaryKey sm4Key, String plainText) {
        try {
            return CAVariantJwe.encryptJweUseKeyStore(kid, sm4Key, plainText);
        } catch (Exception e) {
            throw new OpenBankSdkException(ExceptionEnum.SERCURITY_JWE_EN_ERROR, e);
        }
    }

    public static String decryptDataWithSM4(String jwe, TemporaryKey sm4Key) {
        try {
            return CAVariantJwe.decryptJwe(jwe, sm4Key);
        } catch (Exception e) {
            throw new OpenBankSdkException(ExceptionEnum.SERCURITY_JWE_DE_ERROR, e);
        }
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
