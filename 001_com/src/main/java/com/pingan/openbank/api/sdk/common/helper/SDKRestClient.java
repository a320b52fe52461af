/*
 * Sends signed JSON POST requests to the bank's API, can encrypt the body, and checks and decrypts
 * the reply. Each call serializes the payload with convertObjToStr and builds headers with
 * rebuildHeaders, whose signature covers the plaintext JSON. When encrypt is set, the body is then
 * encrypted, with an SM4 temporary key on the CA path or with JWE or SM4 by config otherwise.
 * WebUtils.doPost sends it, and decryptResult writes the plaintext back into the HttpResult and
 * checks the reply's signature. Methods without an app id resolve one through
 * AbstractApiClient.checkAppIdOnlyOne. The timestamp pattern and the Snowflake fallback for
 * sequence numbers are shared by all requests on one instance.
 */
package com.pingan.openbank.api.sdk.common.helper;

import cn.com.agree.cipher.jwt.variant.KeyStore;
import cn.com.agree.cipher.jwt.variant.TemporaryKey;

import com.fasterxml.jackson.core.type.TypeReference;
import com.pingan.b2bic.Sign.SignFactory;
import com.pingan.b2bic.Sign.sign.ISign;
import com.pingan.openbank.api.sdk.common.CommonUtil;
import com.pingan.openbank.api.sdk.common.SdkCASignature;
import com.pingan.openbank.api.sdk.common.StringUtil;
import com.pingan.openbank.api.sdk.common.http.HttpResult;
import com.pingan.openbank.api.sdk.common.util.IdUtil;
import com.pingan.openbank.api.sdk.common.util.SeqNoUtil;
import com.pingan.openbank.api.sdk.common.util.Snowflake;
import com.pingan.openbank.api.sdk.entity.OpenBankConfig;
import com.pingan.openbank.api.sdk.enums.EncryptMethodEnum;
import com.pingan.openbank.api.sdk.enums.VersionInfo;
import com.pingan.openbank.api.sdk.exception.ExceptionEnum;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkException;

import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;

class SDKRestClient {
    /**
     * The pattern used to format x-pab-timestamp. The constructor has already checked it.
     */
    private String timestampPattern;
    /**
     * Fallback source for x-pab-global-seqno when SeqNoUtil cannot supply one.
     */
    private Snowflake snowflake = IdUtil.createSnowflake();


    /**
     * An empty pattern, or one that makes CommonUtil.localString throw IllegalArgumentException,
     * falls back to "yyyy-MM-dd HH:mm:ss".
     */
    public SDKRestClient(String timestampPattern) {
        try{
            if(StringUtil.isEmpty(timestampPattern)){
                timestampPattern = "yyyy-MM-dd HH:mm:ss";
            }
            // A trial format whose result is thrown away. It only checks that the pattern works.
            CommonUtil.localString(timestampPattern);
        }catch (IllegalArgumentException e){
            timestampPattern = "yyyy-MM-dd HH:mm:ss";
        }
        this.timestampPattern = timestampPattern;
    }

    /**
     * Used for calls such as the token request: the body is signed but sent in clear, the reply is
     * neither decrypted nor checked, and empty reply data returns null.
     */
    public <T> T postNotDecrypt(String apiUrl, Map<String, String> clientHeaders, Object clientData, TypeReference<T> dataType) throws OpenBankSdkException {
        String dataStr = convertObjToStr(clientData);

        String openBankAppId = AbstractApiClient.checkAppIdOnlyOne();

        HttpResult httpResult = WebUtils.doPost(buildUrl(apiUrl),  rebuildHeaders(openBankAppId, clientHeaders, dataStr, false), dataStr);

        String result = httpResult.getData();
        if (!StringUtil.isEmpty(result)) {
            return convertStrToObj(result, dataType);
        }
        return null;
    }

    /**
     * Same as above, but both the URL and the post use the config of the given app id.
     */
    public <T> T postNotDecrypt(String openBankAppId, String apiUrl, Map<String, String> clientHeaders, Object clientData, TypeReference<T> dataType) throws OpenBankSdkException {
        String dataStr = convertObjToStr(clientData);


        HttpResult httpResult = WebUtils.doPost(openBankAppId, buildUrl(openBankAppId, apiUrl),  rebuildHeaders(openBankAppId, clientHeaders, dataStr, false), dataStr);

        String result = httpResult.getData();
        if (!StringUtil.isEmpty(result)) {
            return convertStrToObj(result, dataType);
        }
        return null;
    }

    /**
     * Parses the reply data into dataType, or returns null when the data is empty.
     */
    public <T> T post(String apiUrl, String clientBizContentStr, Map<String, String> clientHeaders, TypeReference<T> dataType, boolean encrypt) throws OpenBankSdkException {
        HttpResult httpResult = invoke(apiUrl, clientHeaders, clientBizContentStr, encrypt);
        return getResultObj(httpResult, dataType);
    }

    public <T> T post(String openBankAppId, String apiUrl, String clientBizContentStr, Map<String, String> clientHeaders, TypeReference<T> dataType, boolean encrypt) throws OpenBankSdkException {
        HttpResult httpResult = invoke(openBankAppId, apiUrl, clientHeaders, clientBizContentStr, encrypt);
        return getResultObj(httpResult, dataType);
    }

    /**
     * Returns the raw reply data, already decrypted and checked when encrypt is true.
     */
    public String post(String apiUrl, Map<String, String> clientHeaders, String clientBiz, boolean encrypt) throws OpenBankSdkException {
        HttpResult httpResult = invoke(apiUrl, clientHeaders, clientBiz, encrypt);
        return httpResult.getData();
    }

    //调用金融服务接口
    public HttpResult invoke(String apiUrl, Map<String, String> clientHeaders, String bizData, boolean encrypt) throws OpenBankSdkException {
        // The headers are built from this string before encryption, so the signature covers the
        // plaintext.
        String bizDataStr = convertObjToStr(bizData);

        String openBankAppId = AbstractApiClient.checkAppIdOnlyOne();
        Map<String, String> headerMap = rebuildHeaders(openBankAppId, clientHeaders, bizDataStr, encrypt);
        OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig(openBankAppId);

        //加密数据
        
        TemporaryKey sm4Key = null;
        // On the CA path the temporary SM4 key is kept in sm4Key, because the reply must be
        // decrypted with the same key. Other configs go through encryptData.
        if (encrypt) {
            if(openBankConfig.isUseCA()){
                try{
                    sm4Key = KeyStore.doGetOrStoreKey(openBankConfig.getAppId(), openBankConfig.getPublicKey());
                }catch (GeneralSecurityException e){
                    throw new OpenBankSdkException(ExceptionEnum.SERCURITY_JWE_EN_ERROR,e);
                }
                bizDataStr = SdkCASignature.encryptDataWithSM4(openBankConfig.getAppId(), sm4Key, bizDataStr);
            }else {
                bizDataStr = encryptData(openBankAppId, bizDataStr);
            }
        }

        // buildUrl(apiUrl) takes its base URL from the default config, while the headers use the
        // resolved app id.
        HttpResult httpResult = WebUtils.doPost(buildUrl(apiUrl), headerMap, bizDataStr);
        //解密返回数据
        if(openBankConfig.isUseCA()){
            // When encrypt is false, sm4Key stays null, but decryptResult then skips decryption
            // and only checks the signature.
            decryptResult(openBankAppId, sm4Key, httpResult, encrypt);
        }else {
            decryptResult(openBankAppId, httpResult, encrypt);
        }
        
        return httpResult;
    }

    //调用金融服务接口
    public HttpResult invoke(String appId, String apiUrl, Map<String, String> clientHeaders, Object bizData, boolean encrypt) {
        String bizDataStr = convertObjToStr(bizData);

        // Same flow as the method above, with the app id given and both the URL and the post bound
        // to that app's config.
        Map<String, String> headerMap = rebuildHeaders(appId, clientHeaders, bizDataStr, encrypt);
        OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig(appId);

        //加密数据
        TemporaryKey sm4Key = null;
        if (encrypt) {
            if(openBankConfig.isUseCA()){
                try{
                    sm4Key = KeyStore.doGetOrStoreKey(openBankConfig.getAppId(), openBankConfig.getPublicKey());
                }catch (GeneralSecurityException e){
                    throw new OpenBankSdkException(ExceptionEnum.SERCURITY_JWE_EN_ERROR,e);
                }
                bizDataStr = SdkCASignature.encryptDataWithSM4(openBankConfig.getAppId(), sm4Key, bizDataStr);
            }else {
                bizDataStr = encryptData(appId, bizDataStr);
            }
        }

        // The app id is passed to WebUtils together with a URL built from that app's base URL.
        HttpResult httpResult = WebUtils.doPost(appId, buildUrl(appId, apiUrl), headerMap, bizDataStr);
        //解密返回数据
        if(openBankConfig.isUseCA()){
            decryptResult(appId, sm4Key, httpResult, encrypt);
        }else {
            decryptResult(appId, httpResult, encrypt);
        }
        
        return httpResult;
    }


    //调用金融服务接口
    public HttpResult invokeH5Autologin(String appId,String h5Id, Map<String, String> clientHeaders, Object bizData, boolean encrypt) {
        // Always uses the fixed path /h5/h5/autologin and the non-CA signature and encryption,
        // even when the config has useCA set.
        String bizDataStr = convertObjToStr(bizData);

        // These headers add x-pab-h5ID and leave out x-pab-version and Authorization.
        Map<String, String> headerMap = rebuildHeadersH5Autologin(appId,h5Id,clientHeaders, bizDataStr, encrypt);
        //加密数据
        if (encrypt) {
            bizDataStr = encryptData(appId, bizDataStr);
        }
        HttpResult httpResult = WebUtils.doPost(appId,AbstractApiClient.getOpenBankConfig(appId).getBaseUrl()+"/h5/h5/autologin", headerMap, bizDataStr);
        //解密返回数据
        decryptResult(appId,httpResult, encrypt);
        return httpResult;
    }





    /**
     * A reply with data but no signature fails. A reply with neither passes without any check.
     * When a signature is present, the data is first decrypted (if encrypt is set and the data is
     * not empty), then the signature is checked against the plaintext.
     */
    private void decryptResult(String openBankAppId, HttpResult httpResult, boolean encrypt) throws OpenBankSdkException {
        String resultData = httpResult.getData();
        String sign = httpResult.getSign();
        OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig(openBankAppId);
        if (StringUtil.isEmpty(sign) && !StringUtil.isEmpty(resultData)) {
            throw new OpenBankSdkException(ExceptionEnum.SERCURITY_CHECK_FAIL);
        }
        if (!StringUtil.isEmpty(sign)) {
            if (!StringUtil.isEmpty(resultData) && encrypt) {
                // An encrypt method other than JWE takes the SM4 branch, the same path encryptData
                // uses.
                switch (EncryptMethodEnum.getEncryptMethod(openBankConfig.getEncryptMethod())) {
                    case JWE:
                        resultData = SdkSignature.decryptData(resultData, openBankConfig.getAppPrivateKey());
                        break;
                    case SM4:
                        resultData = SdkSignature.decryptDataWithSM4(resultData, openBankConfig.getAppPrivateKey());
                        break;
                    default:
                        resultData = SdkSignature.decryptDataWithSM4(resultData, openBankConfig.getAppPrivateKey());
                }
                // The decrypted text replaces the data, so callers of getData see plaintext.
                httpResult.setData(resultData);
            }
            // This check runs even when the data is empty, as long as a signature came back.
            boolean pass = SdkSignature.verifySign(sign, openBankConfig.getPublicKey(), resultData);
            if (!pass) {
                throw new OpenBankSdkException(ExceptionEnum.SERCURITY_CHECK_FAIL);
            }
        }
    }

    /**
     * On the CA path the reply is decrypted with the temporary key from the request instead of the
     * app private key. The signature rules are the same as in the method above.
     */
    private void decryptResult(String openBankAppId, TemporaryKey sm4Key ,HttpResult httpResult, boolean encrypt) throws OpenBankSdkException {
        String resultData = httpResult.getData();
        String sign = httpResult.getSign();
        OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig(openBankAppId);
        if (StringUtil.isEmpty(sign) && !StringUtil.isEmpty(resultData)) {
            throw new OpenBankSdkException(ExceptionEnum.SERCURITY_CHECK_FAIL);
        }
        if (!StringUtil.isEmpty(sign)) {
            if (!StringUtil.isEmpty(resultData) && encrypt) {
                resultData = SdkCASignature.decryptDataWithSM4(resultData, sm4Key);
                httpResult.setData(resultData);
            }
            boolean pass = SdkSignature.verifySign(sign, openBankConfig.getPublicKey(), resultData);
            if (!pass) {
                throw new OpenBankSdkException(ExceptionEnum.SERCURITY_CHECK_FAIL);
            }
        }
    }

    //加密
    private String encryptData(String openBankAppId, String clientBizReqData) throws OpenBankSdkException {
        // The request is encrypted with the configured public key, and the reply is decrypted with
        // the app private key in decryptResult.
        OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig(openBankAppId);
        switch (EncryptMethodEnum.getEncryptMethod(openBankConfig.getEncryptMethod())) {
            case JWE:
                return SdkSignature.encryptData(openBankConfig.getAppId(), openBankConfig.getPublicKey(), clientBizReqData);
            case SM4:
                return SdkSignature.encryptDataWithSM4(openBankConfig.getAppId(), openBankConfig.getPublicKey(), clientBizReqData);
            default:
                return SdkSignature.encryptDataWithSM4(openBankConfig.getAppId(), openBankConfig.getPublicKey(), clientBizReqData);
        }
    }

    //构建请求头
    private Map<String, String> rebuildHeaders(String openBankAppId, Map<String, String> clinetHeaders, String bizDataStr, boolean encrypt) throws OpenBankSdkException {
        // LinkedHashMap keeps the headers in the order they are added.
        Map<String, String> headerMap = new LinkedHashMap<>();
        OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig(openBankAppId);
        if(openBankConfig.isUseCA()){
            //CA数字证书 根据CA的类型去构建对应的ISign 工具转
            String CAType = StringUtil.isEmpty(openBankConfig.getCAType())? "RSA_SOFT" : openBankConfig.getCAType();
            ISign signTool = null;
            try {
                signTool = new SignFactory().createSignTool(CAType, null,  openBankConfig.getPfxPath(), openBankConfig.getPfxPwd());
            }catch (Exception e){
                throw new OpenBankSdkException(ExceptionEnum.SERCURITY_JWT_ERROR, e);
            }
            
            headerMap.put("x-pab-signature", SdkCASignature.sign(bizDataStr, signTool));
        }else {
            headerMap.put("x-pab-signature", SdkSignature.sign(openBankConfig.getAppId(), openBankConfig.getAppPrivateKey(), bizDataStr));
        }
        headerMap.put("x-pab-appID", openBankConfig.getAppId());
        try {
            // The sequence number comes from the user code. Any exception falls back to a
            // Snowflake id string, so the header is always set.
            String seqNo = SeqNoUtil.getSeqNo(openBankConfig.getUserCode());
            headerMap.put("x-pab-global-seqno", seqNo);
        } catch (Exception e) {
            headerMap.put("x-pab-global-seqno", snowflake.nextIdStr());
        }
        headerMap.put("x-pab-timestamp", CommonUtil.localString(timestampPattern));
        headerMap.put("x-pab-version", VersionInfo.VERSION_1_9_13.getVersion());
        String accessToken = openBankConfig.getAccessToken();
        // The token is sent only when the config holds one, so requests made before the first
        // refreshToken carry no Authorization header.
        if (StringUtil.areNotEmpty(accessToken)) {
            headerMap.put("Authorization", accessToken);
        }
        headerMap.put("x-pab-signMethod", openBankConfig.getSignMethod());
        headerMap.put("x-pab-encrypt", String.valueOf(encrypt));

        //若数据加密传输，增加加密方式的请求头
        if(encrypt){
            // The method named here comes from the same lookup that encryptData uses to pick the
            // cipher.
            headerMap.put("x-pab-encryptMethod", EncryptMethodEnum.getEncryptMethod(openBankConfig.getEncryptMethod()).getEncryptMethod());
        }

        //客户自定义headers
        if (clinetHeaders != null && !clinetHeaders.isEmpty()) {
            try {
                headerMap.put("x-client-headers", StringUtil.writeJsonObject(clinetHeaders));
            } catch (Exception e) {
                throw new OpenBankSdkException(ExceptionEnum.HEADER_ERROR, e);
            }
        }
        return headerMap;
    }

    //构建请求头
    private Map<String, String> rebuildHeadersH5Autologin(String appId, String h5id, Map<String, String> clinetHeaders, String bizDataStr, boolean encrypt) throws OpenBankSdkException {
        // Uses the non-CA signature on every call, and adds the H5 id as its own header.
        Map<String, String> headerMap = new LinkedHashMap<>();
        OpenBankConfig openBankConfig = AbstractApiClient.getOpenBankConfig(appId);
        headerMap.put("x-pab-signature", SdkSignature.sign(openBankConfig.getAppId(), openBankConfig.getAppPrivateKey(), bizDataStr));
        headerMap.put("x-pab-appID", openBankConfig.getAppId());
        headerMap.put("x-pab-h5ID", h5id);
        try {
            String seqNo = SeqNoUtil.getSeqNo(openBankConfig.getUserCode());
            headerMap.put("x-pab-global-seqno", seqNo);
        } catch (Exception e) {
            // Same fallback as in rebuildHeaders: a failed sequence number lookup uses a Snowflake
            // id.
            headerMap.put("x-pab-global-seqno", snowflake.nextIdStr());
        }
        headerMap.put("x-pab-timestamp", CommonUtil.localString(timestampPattern));
        headerMap.put("x-pab-signMethod", openBankConfig.getSignMethod());
        headerMap.put("x-pab-encrypt", String.valueOf(encrypt));

        //若数据加密传输，增加加密方式的请求头
        if(encrypt){
            headerMap.put("x-pab-encryptMethod", EncryptMethodEnum.getEncryptMethod(openBankConfig.getEncryptMethod()).getEncryptMethod());
        }

        //客户自定义headers
        if (clinetHeaders != null && !clinetHeaders.isEmpty()) {
            try {
                headerMap.put("x-client-headers", StringUtil.writeJsonObject(clinetHeaders));
            } catch (Exception e) {
                throw new OpenBankSdkException(ExceptionEnum.HEADER_ERROR, e);
            }
        }
        return headerMap;
    }

    //构建url
    private String buildUrl(String apiUrl) {
        // A slash is added only when apiUrl does not start with one, so "api/x" and "/api/x" both
        // give the base URL followed by "/api/x". The base URL comes from the default config.
        return AbstractApiClient.getOpenBankConfig().getBaseUrl() + (apiUrl != null && apiUrl.startsWith("/") ? "" : "/") + apiUrl;
    }

    //构建url
    private String buildUrl(String openBankAppId,String apiUrl) {
        // Same joining rule, but the base URL comes from the given app's config.
        return AbstractApiClient.getOpenBankConfig(openBankAppId).getBaseUrl() + (apiUrl != null && apiUrl.startsWith("/") ? "" : "/") + apiUrl;
    }

    //获取结果
    private <T> T getResultObj(HttpResult httpResult, TypeReference<T> dataType) throws OpenBankSdkException {
        // Empty reply data returns null and skips parsing.
        String result = httpResult.getData();
        if (!StringUtil.isEmpty(result)) {
            return convertStrToObj(result, dataType);
        }
        return null;
    }


    //将请求对象转换为json字符串
    private String convertObjToStr(Object clientBizData) throws OpenBankSdkException {
        // A serialization failure is reported as RESULT_RESOLVING_ERROR, the same code used for
        // parse failures.
        try {
            return StringUtil.writeJsonObject(clientBizData);
        } catch (Exception e) {
            throw new OpenBankSdkException(ExceptionEnum.RESULT_RESOLVING_ERROR, e);
        }
    }

    //json字符串转为结果对象
    private <T> T convertStrToObj(String result, TypeReference<T> dataType) throws OpenBankSdkException {
        try {
            // Any parse failure, such as data that does not fit dataType, becomes
            // RESULT_RESOLVING_ERROR with the cause attached.
            return StringUtil.readJsonObject(result, dataType);
        } catch (Exception e) {
            throw new OpenBankSdkException(ExceptionEnum.RESULT_RESOLVING_ERROR, e);
        }
    }
}
