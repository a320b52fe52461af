/*
 * Wraps the JWT and JWE library calls that encrypt, decrypt, sign and verify message text, and
 * turns each failure into an OpenBankSdkException whose code depends on the kind of operation,
 * after logging the inputs. The static block runs once when the class loads, before any method. It
 * registers the BouncyCastle provider and logs the platform encoding. sortSign and verifySortSign
 * sign or check the text produced by SignSortUtils.getSignPlainText, while sign and verifySign use
 * the raw text, so a signature should be checked by the partner of the method that made it.
 */
package com.pingan.openbank.api.sdk.common.helper;

import cn.com.agree.cipher.bc.BouncyCastleProviderSingleton;
import cn.com.agree.cipher.jwt.JWT;
import cn.com.agree.cipher.jwt.variant.VariantJwe;

import com.pingan.openbank.api.sdk.common.util.SignSortUtils;
import com.pingan.openbank.api.sdk.exception.ExceptionEnum;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API SDK帮助类（主要用于报文的加验签处理）
 *
 */
public class SdkSignature {

    /**
     * Shared by the static block and every method, which log the failing inputs before rethrowing.
     */
    private static Logger log = LoggerFactory.getLogger(SdkSignature.class);

    static{
        // Adds BouncyCastle only when no provider named "BC" is installed yet, so an application
        // that registered it earlier keeps its own instance.
        if(Security.getProvider("BC")==null) {
            Security.addProvider(BouncyCastleProviderSingleton.getInstance());
        }
        log.info("file.encoding="+System.getProperty("file.encoding")+" , Default Charset="+ Charset.defaultCharset() );
    }

    /**
     * JWE加密
     * @param kid
     * @param publicKeyStr
     * @param plainText
     * @return
     */
    public static String encryptData(String kid,String publicKeyStr,String plainText){

        // Any exception from signJWE, checked or runtime, is logged with the kid and key and then
        // wrapped as SERCURITY_JWE_EN_ERROR, so callers only ever see OpenBankSdkException.
        try {
            String result=JWT.signJWE(kid, publicKeyStr, plainText);
            return result;
        } catch (Exception e) {
            log.error("JWT.signJWE fail,kid:["+kid+"] ,publicKeyStr:["+publicKeyStr+"]",e);
            throw new OpenBankSdkException(ExceptionEnum.SERCURITY_JWE_EN_ERROR , e);
        }
    }

    /**
     * JWE国密SM4加密
     * @param kid
     * @param publicKeyStr
     * @param plainText
     * @return
     */
    public static String encryptDataWithSM4(String kid,String publicKeyStr,String plainText){

        try {
            // This uses VariantJwe instead of JWT, but failures map to the same
            // SERCURITY_JWE_EN_ERROR code as encryptData, so the code does not show which variant
            // failed.
            String result=VariantJwe.encryptJweUseKeyStore(kid, publicKeyStr, plainText);
            return result;
        } catch (Exception e) {
            log.error("VariantJwe.encryptJweUseKeyStore fail,kid:["+kid+"] ,publicKeyStr:["+publicKeyStr+"] ,plainText:["+plainText+"]",e);
            throw new OpenBankSdkException(ExceptionEnum.SERCURITY_JWE_EN_ERROR , e);
        }
    }

    /**
     * JWE国密SM4解密
     * @param jwe
     * @param privateKeyStr
     * @return
     */
    public static String decryptDataWithSM4(String jwe,String privateKeyStr){

        try {
            // Decrypt failures of both variants become SERCURITY_JWE_DE_ERROR, and only the jwe
            // input is logged, not the private key.
            String result=VariantJwe.decryptJwe(jwe,privateKeyStr);
            return result;
        } catch (Exception e) {
            log.error("VariantJwe.decryptJwe fail,jwe:["+jwe+"]",e);
            throw new OpenBankSdkException(ExceptionEnum.SERCURITY_JWE_DE_ERROR , e);
        }
    }

    /**
     * JWE解密
     * @param jwe
     * @param privateKeyStr
     * @return
     */
    public static String decryptData(String jwe,String privateKeyStr){

        try {
            String result=JWT.decryptJWE(jwe,privateKeyStr);
            return result;
        } catch (Exception e) {
            log.error("JWT.decryptJWE fail,jwe:["+jwe+"]",e);
            throw new OpenBankSdkException(ExceptionEnum.SERCURITY_JWE_DE_ERROR , e);
        }
    }

    /**
     * 签名
     * @param kid
     * @param privateKeyStr
     * @param plainText
     * @return
     */
    protected static String sign(String kid,String privateKeyStr,String plainText){

        // Only IOException is caught here. Runtime exceptions from signJWS propagate unwrapped,
        // unlike the encrypt, decrypt and verify methods, which catch Exception.
        try {
            String result = JWT.signJWS(kid,privateKeyStr, plainText);
            return result;
        } catch (IOException e) {
            log.error("JWT.signJWS fail,kid:["+kid+"] ,plainText:["+plainText+"]",e);
            throw new OpenBankSdkException(ExceptionEnum.SERCURITY_JWT_ERROR , e);
        }
    }

    /**
     * 签名（bizrequest字段序列化处理）
     * @param kid
     * @param privateKeyStr
     * @param plainText
     * @return
     */
    protected static String sortSign(String kid,String privateKeyStr,String plainText){

        try {
            // The text is normalized before signing, so the receiver must apply the same
            // normalization, which verifySortSign does.
            String signPlainText = SignSortUtils.getSignPlainText(plainText);
            String result = JWT.signJWS(kid,privateKeyStr, signPlainText);
            return result;
        } catch (IOException e) {
            log.error("JWT.signJWS fail,kid:["+kid+"] ,plainText:["+plainText+"]",e);
            throw new OpenBankSdkException(ExceptionEnum.SERCURITY_JWT_ERROR , e);
        }
    }

    /**
     * 验签（bizrequest字段序列化处理）
     * @param jwt
     * @param publicKeyStr
     * @param plainText
     * @return
     */
    protected static boolean verifySortSign(String jwt,String publicKeyStr,String plainText){

        try {
            String signPlainText = SignSortUtils.getSignPlainText(plainText);
            // The boolean comes straight from checkJWS, and only a thrown exception becomes
            // SERCURITY_CHECK_ERROR, so callers need both the return value and the catch.
            boolean result = JWT.checkJWS(jwt,publicKeyStr, signPlainText);
            return result;
        } catch (Exception e) {
            log.error("JWT.checkJWS fail,jwt:["+jwt+"] ,publicKeyStr:["+publicKeyStr+"] ,plainText:["+plainText+"]",e);
            throw new OpenBankSdkException(ExceptionEnum.SERCURITY_CHECK_ERROR , e);
        }
    }

    /**
     * 验签
     * @param jwt
     * @param publicKeyStr
     * @param plainText
     * @return
     */
    protected static boolean verifySign(String jwt,String publicKeyStr,String plainText){

        try {
            // This checks against the raw plainText. A signature from sortSign matches here only
            // when normalization leaves the text unchanged.
            boolean result = JWT.checkJWS(jwt,publicKeyStr, plainText);
            return result;
        } catch (Exception e) {
            log.error("JWT.checkJWS fail,jwt:["+jwt+"] ,publicKeyStr:["+publicKeyStr+"] ,plainText:["+plainText+"]",e);
            throw new OpenBankSdkException(ExceptionEnum.SERCURITY_CHECK_ERROR , e);
        }
    }
}
