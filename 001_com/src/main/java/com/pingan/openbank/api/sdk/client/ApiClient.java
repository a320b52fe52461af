/*
 * Provides the process-wide OpenBankClient as a lazily built singleton whose settings live in the
 * inherited static OPEN_BANK_CONFIG_MAP, filled from properties files. Most operations first pick
 * a config key: the request's app id, else its config file path, else checkAppIdOnlyOne. They then
 * hand the work to AbstractApiClient helpers for HTTP calls, file transfer, signing and
 * verification. Since the constructors are private, getInstance must run first; calling it again
 * with a path or set of paths adds configs without rebuilding.
 */
package com.pingan.openbank.api.sdk.client;

import com.alibaba.fastjson.JSON;
import com.pingan.openbank.api.sdk.OpenBankClient;
import com.pingan.openbank.api.sdk.common.StringUtil;
import com.pingan.openbank.api.sdk.common.helper.AbstractApiClient;
import com.pingan.openbank.api.sdk.common.http.HttpResult;
import com.pingan.openbank.api.sdk.common.util.FileUtil;
import com.pingan.openbank.api.sdk.entity.FileRequest;
import com.pingan.openbank.api.sdk.entity.GetFile;
import com.pingan.openbank.api.sdk.entity.OpenBankConfig;
import com.pingan.openbank.api.sdk.entity.OrderFileRequest;
import com.pingan.openbank.api.sdk.entity.ProgressRequest;
import com.pingan.openbank.api.sdk.entity.SdkRequest;
import com.pingan.openbank.api.sdk.entity.SignRequest;
import com.pingan.openbank.api.sdk.exception.ExceptionEnum;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkException;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkRunTimeException;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiClient extends AbstractApiClient implements OpenBankClient{

    private static Logger log= LoggerFactory.getLogger(ApiClient.class);

    private static ApiClient instance;

    /**
     * On the first call, builds the client from the default configuration via init(); every later
     * call returns that same object. Both getInstance overloads synchronize on the class, so
     * concurrent first calls create one instance.
     */
    public static synchronized <T> ApiClient getInstance() {
        if (null == instance) {
            if (null == instance) {
                instance = new ApiClient();
                log.info("ApiClient使用默认配置文件：conf/config.properties初始化成功！");
                log.info("file.encoding="+System.getProperty("file.encoding")+" , Default Charset="+Charset.defaultCharset());
            }
        }
        return instance;
    }


    /**
     * On the first call, picks a constructor by the argument's runtime type: a Set of paths, one
     * path String, or Properties. Null or any other type throws CONFIG_PATH_ERROR. Once the
     * instance exists, a String or Set only adds configs through getPropertiesIntoMap, and any
     * other argument is ignored.
     */
    public static synchronized <T> ApiClient getInstance(T t) {
        if (null == instance) {
            if (null == instance) {
                if (t instanceof Set) {
                    instance = new ApiClient((Set)t);
                }else if (t instanceof String) {
                    instance = new ApiClient((String)t);
                }else if (t instanceof Properties) {
                    instance = new ApiClient((Properties)t);
                }else {
                    log.error("ApiClient初始化失败:没有支持的配置信息");
                    throw new OpenBankSdkException(ExceptionEnum.CONFIG_PATH_ERROR,"配置文件不能为空");
                }
            }
        }else if(null != instance) {
            // 已初始化时，补充加载新的配置文件
            if (t instanceof String) {
                String configPath = (String)t;
                getPropertiesIntoMap(configPath);
            }else if (t instanceof Set) {
                // The cast is unchecked, so a Set holding non-String elements fails with
                // ClassCastException inside the loop.
                Set<String> configPaths = (Set)t;
                for (String configPath : configPaths) {
                    getPropertiesIntoMap(configPath);
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing if the path is already a key in the config map, so a file already loaded is not
     * read again and later edits to it are not picked up here.
     */
    private static void getPropertiesIntoMap(String configPath) {
        OpenBankConfig openBankConfig = OPEN_BANK_CONFIG_MAP.get(configPath);
        if (openBankConfig == null) {
            Properties properties;
            try {
                // A read failure is rethrown as an unchecked exception carrying the path; the
                // cause is only logged.
                properties = FileUtil.getProperties(configPath);
            } catch (Exception e) {
                log.error("解析配置文件 {}失败",configPath,e);
                throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PATH_ERROR,configPath);
            }

            OpenBankConfig bankConfig = new OpenBankConfig();
            bankConfig.setAppPrivateKey(properties.getProperty("appPrivateKey"));
            bankConfig.setPublicKey(properties.getProperty("publicKey"));
            bankConfig.setAppId(properties.getProperty("appId"));
            bankConfig.setBaseUrl(properties.getProperty("baseUrl"));
            bankConfig.setAppSecret(properties.getProperty("appSecret"));
            bankConfig.setScope(properties.getProperty("scope"));
            // Optional keys are copied only when non-empty, so OpenBankConfig keeps the value it
            // was constructed with for absent ones.
            if(StringUtil.areNotEmpty(properties.getProperty("userCode"))){
                bankConfig.setUserCode(properties.getProperty("userCode"));
            }

            //加密信息
            if(StringUtil.areNotEmpty(properties.getProperty("encrypt"))){
                // Boolean.valueOf gives true only for "true" in any letter case; "1" or "yes" give
                // false.
                bankConfig.setEncrypt(Boolean.valueOf(properties.getProperty("encrypt")));
            }
            if (StringUtil.areNotEmpty(properties.getProperty("encryptMethod"))) {
                bankConfig.setEncryptMethod(properties.getProperty("encryptMethod"));
            }
            if (StringUtil.areNotEmpty(properties.getProperty("signMethod"))) {
                bankConfig.setSignMethod(properties.getProperty("signMethod"));
            }
            //文件上传
            if (StringUtil.areNotEmpty(properties.getProperty("fileUploadUrl"))) {
                bankConfig.setFileUploadUrl(properties.getProperty("fileUploadUrl"));
            }
            //文件下载
            if (StringUtil.areNotEmpty(properties.getProperty("fileDownLoadUrl"))) {
                bankConfig.setFileDownLoadUrl(properties.getProperty("fileDownLoadUrl"));
            }
            if (StringUtil.areNotEmpty(properties.getProperty("queryOrderFileUrl"))) {
                bankConfig.setQueryOrderFileUrl(properties.getProperty("queryOrderFileUrl"));
            }
            // Unlike encrypt, the proxy switch needs exactly lower-case "true". When it is on, a
            // missing or non-numeric proxyPort makes Integer.valueOf throw an unwrapped
            // NumberFormatException.
            if (StringUtil.areNotEmpty(properties.getProperty("enableProxy"))&& "true".equals(properties.getProperty("enableProxy"))) {
                bankConfig.setEnableProxy(true);
                //代理信息
                bankConfig.setProxyHost(properties.getProperty("proxyHost"));
                bankConfig.setProxyPort(Integer.valueOf(properties.getProperty("proxyPort")));
            }

            // Copied without an emptiness check, so an absent key stores null.
            bankConfig.setTokenInterval(properties.getProperty("refreshTokenInterval"));

            // Required keys are checked in this order, and the first empty one throws
            // CONFIG_PARAM_ERROR naming the key and file. These checks run before any put, so a
            // rejected file leaves the map unchanged.
            if(StringUtil.isEmpty(bankConfig.getAppPrivateKey())){
                throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR,"appPrivateKey",configPath);
            }
            if(StringUtil.isEmpty(bankConfig.getPublicKey())){
                throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR,"publicKey",configPath);
            }
            if(StringUtil.isEmpty(bankConfig.getAppId())){
                throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR,"appId",configPath);
            }
            if(StringUtil.isEmpty(bankConfig.getBaseUrl())){
                throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR,"baseUrl",configPath);
            }
            if(StringUtil.isEmpty(bankConfig.getAppSecret())){
                throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR,"appSecret",configPath);
            }

            //key为appid
            checkOpenBankConfig(bankConfig.getAppId());
            // The same config object is stored under both the app id and the file path. For
            // example, a file conf/a.properties with appId A is found by "A" and by
            // "conf/a.properties", which is why handlers may pass a path as the key.
            OPEN_BANK_CONFIG_MAP.put(bankConfig.getAppId(), bankConfig);

            //key为配置文件地址
            checkOpenBankConfig(configPath);
            OPEN_BANK_CONFIG_MAP.put(configPath, bankConfig);

        }
    }

    private ApiClient() {
        init();
    }

    private ApiClient(String configPath) {
        init(configPath);
    }
    private ApiClient(Properties properties) {
        init(properties,"");
    }

    /**
     * A null or empty set falls back to the default configuration instead of failing.
     */
    private ApiClient(Set<String> configPaths) {
        if (null != configPaths && configPaths.size() > 0) {
            init(configPaths);
        }else {
            init();
        }
    }

    /**
     * Reads the resolved config's encrypt flag and sends the body and extra headers to the
     * interface path. With a target class, the response data is logged and parsed by fastjson into
     * that class, and empty data gives null. Without one, the raw HttpResult is returned, so the
     * caller's T must be HttpResult or the cast fails at the call site.
     */
    @Override
    public <T> T invoke(SdkRequest sdkRequest) {
        // A null request throws CONFIG_NULL_ERROR before any lookup.
        if (sdkRequest == null) {
            throw new OpenBankSdkException(ExceptionEnum.CONFIG_NULL_ERROR);
        }
        String appId = sdkRequest.getAppId();
        // Example: appId empty and configFilePath "conf/a.properties" gives the key
        // "conf/a.properties"; with both empty, checkAppIdOnlyOne supplies the key.
        if (StringUtil.isEmpty(appId)) {
            String configFilePath = sdkRequest.getConfigFilePath();
            if (StringUtil.isEmpty(configFilePath)) {
                appId = checkAppIdOnlyOne();
            }else {
                appId = configFilePath;
            }
        }

        boolean encrypt = getOpenBankConfig(appId).getEncrypt();
        String path = sdkRequest.getInterfaceName();
        Object body = sdkRequest.getBody();
        Map<String, String> extraHeaders = sdkRequest.getExtraHeaders();
        HttpResult httpResult = super.invoke(appId, path, extraHeaders, body,encrypt);
        if (sdkRequest.getTargetClass() != null) {
            String bizContent = httpResult.getData();
            log.info("HTTP请求返回报文：{}", bizContent);
            if (StringUtil.isEmpty(bizContent)) {
                return null;
            }
            return (T) JSON.parseObject(bizContent,sdkRequest.getTargetClass());
        }
        return (T) httpResult;
    }


    /**
     * Resolves the key as invoke does and returns the static upload helper's result string; a null
     * request fails with NullPointerException on the first getter.
     */
    @Override
    public String fileUpload(FileRequest fileRequest){
        String appId = fileRequest.getAppId();
        if (StringUtil.isEmpty(appId)) {
            String configFilePath = fileRequest.getConfigFilePath();
            if (StringUtil.isEmpty(configFilePath)) {
                appId = checkAppIdOnlyOne();
            }else {
                appId = configFilePath;
            }
        }
        File file = fileRequest.getFile();
        String filePathName = fileRequest.getFilePathName();
        return AbstractApiClient.fileUpload(appId,file,filePathName);
    }

    /**
     * 文件下载
     * @param fileRequest  文件资料
     */
    @Override
    public void fileDownLoad(FileRequest fileRequest){
        String appId = fileRequest.getAppId();
        String fileNo = fileRequest.getFileNo();
        String filePathName = fileRequest.getFilePathName();
        // The file number is checked before any config key is resolved.
        if (StringUtil.isEmpty(fileNo)) {
            log.info("下载文件失败，文件名或者文件编号不能为空！");
            throw new OpenBankSdkException(ExceptionEnum.UPLOAD_FILE_FAIL,"下载文件失败，文件名或者文件编号不能为空");
        }
        if (StringUtil.isEmpty(appId)) {
            String configFilePath = fileRequest.getConfigFilePath();
            if (StringUtil.isEmpty(configFilePath)) {
                appId = checkAppIdOnlyOne();
            }else {
                appId = configFilePath;
            }
        }
        AbstractApiClient.fileDownLoad(appId,fileNo,filePathName);
    }

    /**
     * Here the path replaces the app id only when the app id is null, not merely empty, and there
     * is no checkAppIdOnlyOne fallback. The sign is checked against the configured public key,
     * using the sorted variant when isSortable is set. A failed check throws SDK_API_SIGN_FAIL, so
     * the method never returns false.
     */
    @Override
    public boolean outReqVerify(SignRequest signRequest){
        boolean verifySign = false;
        String bizData = signRequest.getBizData();
        String appId = signRequest.getAppId();
        String configFilePath = signRequest.getConfigFilePath();
        if (appId == null && configFilePath != null) {
            appId = configFilePath;
        }
        String sign = signRequest.getSign();
        OpenBankConfig openBankConfig = getOpenBankConfig(appId);
        if (signRequest.isSortable()) {
            verifySign = AbstractApiClient.verifySortSign(sign, openBankConfig.getPublicKey(), bizData);
        }else {
            verifySign = AbstractApiClient.verifySign(sign, openBankConfig.getPublicKey(), bizData);
        }
        if (!verifySign) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.SDK_API_SIGN_FAIL);
        }
        return verifySign;
    }

    /**
     * Resolves the key as outReqVerify does, then signs bizData with the configured app id and
     * private key, choosing sortSign or sign by isSortable.
     */
    @Override
    public String outRespSign(SignRequest signRequest){
        String signStr = null;
        HashMap<String, String> headers = new HashMap<>();
        String bizData = signRequest.getBizData();
        String appId = signRequest.getAppId();
        String configFilePath = signRequest.getConfigFilePath();
        if (appId == null && configFilePath != null) {
            appId = configFilePath;
        }
        OpenBankConfig openBankConfig = getOpenBankConfig(appId);
        if (signRequest.isSortable()) {
            signStr = AbstractApiClient.sortSign(openBankConfig.getAppId(), openBankConfig.getAppPrivateKey(), bizData);
        }else {
            signStr = AbstractApiClient.sign(openBankConfig.getAppId(), openBankConfig.getAppPrivateKey(), bizData);
        }
        return signStr;
    }

    @Override
    public <T> T queryOrderFile(GetFile file) {
        String appId = file.getAppId();
        if (StringUtil.isEmpty(appId)) {
            String configFilePath = file.getConfigFilePath();
            if (StringUtil.isEmpty(configFilePath)) {
                appId = checkAppIdOnlyOne();
            }else {
                appId = configFilePath;
            }
        }
        // The resolved key is written back into the caller's request object, which is then passed
        // whole to queryFiles.
        file.setAppId(appId);
        return (T) AbstractApiClient.queryFiles(file);
    }

    @Override
    public String orderFileDownload(OrderFileRequest request) {
        String appId = request.getAppId();
        if (StringUtil.isEmpty(appId)) {
            String configFilePath = request.getConfigFilePath();
            if (StringUtil.isEmpty(configFilePath)) {
                appId = checkAppIdOnlyOne();
            }else {
                appId = configFilePath;
            }
        }
        // As in queryOrderFile, the caller's request is changed to carry the resolved key before
        // downFile runs.
        request.setAppId(appId);
        return super.downFile(request);
    }

    /**
     * Resolves no config key; only the task name and download path reach the inherited progress
     * query.
     */
    @Override
    public <T> T queryProgress(ProgressRequest request) {
        return (T) super.queryProgress(request.getTaskName(),request.getDownPath());
    }
}
