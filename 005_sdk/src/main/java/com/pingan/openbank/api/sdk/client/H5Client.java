/*
 * Singleton client that calls H5 auto-login endpoints through the parent's invokeH5Autologin; it
 * does not support file transfer or signing. The first getInstance(T) builds the instance through
 * initByType with the H5 type. Later calls only add configuration files to the shared
 * OPEN_BANK_CONFIG_MAP through getPropertiesIntoMap. That method stores each configuration under
 * both its appId and its file path, which lets invoke use a request's configFilePath in place of
 * an appId.
 */
package com.pingan.openbank.api.sdk.client;

import com.alibaba.fastjson.JSON;
import com.pingan.openbank.api.sdk.OpenBankClient;
import com.pingan.openbank.api.sdk.common.StringUtil;
import com.pingan.openbank.api.sdk.common.helper.AbstractApiClient;
import com.pingan.openbank.api.sdk.common.http.HttpResult;
import com.pingan.openbank.api.sdk.common.util.FileUtil;
import com.pingan.openbank.api.sdk.entity.FileRequest;
import com.pingan.openbank.api.sdk.entity.FileRsp;
import com.pingan.openbank.api.sdk.entity.GetFile;
import com.pingan.openbank.api.sdk.entity.OpenBankConfig;
import com.pingan.openbank.api.sdk.entity.OrderFileRequest;
import com.pingan.openbank.api.sdk.entity.ProgressRequest;
import com.pingan.openbank.api.sdk.entity.SdkRequest;
import com.pingan.openbank.api.sdk.entity.SignRequest;
import com.pingan.openbank.api.sdk.enums.InitTypeEnum;
import com.pingan.openbank.api.sdk.exception.ExceptionEnum;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkException;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkRunTimeException;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H5Client extends AbstractApiClient implements OpenBankClient {
    private static Logger log = LoggerFactory.getLogger(H5Client.class);

    private static H5Client instance;

    /**
     * The first call builds the instance with the no-path initByType for the H5 type; later calls
     * return it unchanged.
     */
    public synchronized static <T> H5Client getInstance() {
        if (null == instance) {
            if (null == instance) {
                instance = new H5Client();
            }
        }
        return instance;
    }



    /**
     * On the first call, the argument type picks the constructor, and anything other than a Set,
     * String or Properties (null included) throws CONFIG_PATH_ERROR. Once an instance exists, a
     * String path, or each path in a Set, is loaded through getPropertiesIntoMap. A Properties
     * object or any other value is then ignored without error, and the existing instance is
     * returned.
     */
    public synchronized static <T> H5Client getInstance(T t) {
        if (null == instance) {
            if (null == instance) {
                if (t instanceof Set) {
                    instance = new H5Client((Set<String>) t);
                } else if (t instanceof String) {
                    instance = new H5Client((String) t);
                } else if (t instanceof Properties) {
                    instance = new H5Client((Properties)t);
                } else {
                    log.error("初始化失败：配置文件不能为空");
                    throw new OpenBankSdkException(ExceptionEnum.CONFIG_PATH_ERROR, "配置文件不能为空");
                }
            }
        } else{
            // 已初始化时只补充加载新的配置文件
            if(null != instance){
                if (t instanceof String) {
                    String configPath = (String)t;
                    getPropertiesIntoMap(configPath);
                } else if (t instanceof Set) {
                    Set<String> configPaths = (Set<String>) t;
                    for(String configPath : configPaths){
                        getPropertiesIntoMap(configPath);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Reads one properties file into an OpenBankConfig and registers it. It does nothing if
     * configPath is already a key in the map, so repeating a path is harmless but never reloads a
     * changed file.
     */
    private static void getPropertiesIntoMap(String configPath) {
        OpenBankConfig openBankConfig = OPEN_BANK_CONFIG_MAP.get(configPath);
        if(openBankConfig == null){
            Properties properties;
            try {
                // Any read failure is logged and rethrown as an unchecked CONFIG_PATH_ERROR that
                // carries the path.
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
            // Optional keys are copied only when non-empty, so the OpenBankConfig's own values
            // remain for absent keys. For encrypt, Boolean.valueOf gives true only for "true" in
            // any letter case, so "yes" gives false.
            if(StringUtil.areNotEmpty(properties.getProperty("userCode"))){
                bankConfig.setUserCode(properties.getProperty("userCode"));
            }
            if(StringUtil.areNotEmpty(properties.getProperty("encrypt"))){
                bankConfig.setEncrypt(Boolean.valueOf(properties.getProperty("encrypt")));
            }
            if(StringUtil.areNotEmpty(properties.getProperty("encryptMethod"))){
                bankConfig.setEncryptMethod(properties.getProperty("encryptMethod"));
            }
            if(StringUtil.areNotEmpty(properties.getProperty("signMethod"))){
                bankConfig.setSignMethod(properties.getProperty("signMethod"));
            }
            if(StringUtil.areNotEmpty(properties.getProperty("fileUploadUrl"))){
                bankConfig.setFileUploadUrl(properties.getProperty("fileUploadUrl"));
            }
            if(StringUtil.areNotEmpty(properties.getProperty("fileDownLoadUrl"))){
                bankConfig.setFileDownLoadUrl(properties.getProperty("fileDownLoadUrl"));
            }

            // The proxy is enabled only for the exact lowercase value "true"; "TRUE" leaves it
            // off. When enabled, proxyPort must be an integer string. Otherwise Integer.valueOf
            // throws NumberFormatException before the required-key checks below run.
            if(StringUtil.areNotEmpty(properties.getProperty("enableProxy"))&&"true"
                .equals(properties.getProperty("enableProxy"))){
                bankConfig.setEnableProxy(true);
                bankConfig.setProxyHost(properties.getProperty("proxyHost"));
                bankConfig.setProxyPort(Integer.valueOf(properties.getProperty("proxyPort")));
            }


            // This key is copied even when absent, so the interval may be set to null.
            bankConfig.setTokenInterval(properties.getProperty("refreshTokenInterval"));

            // The five required keys are checked in this order. The first empty one throws
            // CONFIG_PARAM_ERROR naming the key and the path, and nothing is put into the map.
            if(StringUtil.isEmpty(bankConfig.getAppPrivateKey())){
                throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR,
                    "appPrivateKey",configPath);
            }
            if(StringUtil.isEmpty(bankConfig.getPublicKey())){
                throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR,
                    "publicKey",configPath);
            }
            if(StringUtil.isEmpty(bankConfig.getAppId())){
                throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR,
                    "appId",configPath);
            }
            if(StringUtil.isEmpty(bankConfig.getBaseUrl())){
                throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR,
                    "baseUrl",configPath);
            }
            if(StringUtil.isEmpty(bankConfig.getAppSecret())){
                throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR,
                    "appSecret",configPath);
            }
            // checkOpenBankConfig runs on each key just before its put. For example, a file at
            // conf/a.properties with appId A becomes reachable as both "A" and
            // "conf/a.properties", and both keys map to the same object.
            checkOpenBankConfig(bankConfig.getAppId());
            OPEN_BANK_CONFIG_MAP.put(bankConfig.getAppId(),bankConfig);
            checkOpenBankConfig(configPath);
            OPEN_BANK_CONFIG_MAP.put(configPath,bankConfig);

        }
    }


    /**
     * These constructors only trigger the shared static initByType loading for the H5 type; the
     * instance holds no state of its own.
     */
    private H5Client() {
        initByType(InitTypeEnum.H5);
    }

    private H5Client(String configPath) {

        initByType(configPath,InitTypeEnum.H5);

    }

    private H5Client(Properties properties) {
        initByType(properties,"", InitTypeEnum.H5);
    }

    /**
     * A null or empty Set loads nothing, unlike ApiClient, which falls back to init(); the
     * instance is still created.
     */
    private H5Client(Set<String> configPaths) {
        if (null != configPaths && configPaths.size() > 0) {
            initByType(configPaths,InitTypeEnum.H5);
        }
    }


    /**
     * Resolves the configuration key the same way as ApiClient.invoke and reads the encrypt flag
     * from that configuration. The interface name is sent as the H5 id, and no connect or read
     * timeouts from the request are passed on.
     */
    @Override
    public <T> T invoke(SdkRequest sdkRequest) {
        String appId = sdkRequest.getAppId();
        String h5Id = sdkRequest.getInterfaceName();
        Object body = sdkRequest.getBody();
        Map<String, String> extraHeaders = sdkRequest.getExtraHeaders();
        if(StringUtil.isEmpty(appId)){
            String configFilePath = sdkRequest.getConfigFilePath();
            if(StringUtil.isEmpty(configFilePath)){
                appId = checkAppIdOnlyOne();
            } else{
                appId = configFilePath;
            }
        }
        boolean encrypt = getOpenBankConfig(appId).getEncrypt();
        HttpResult httpResult =
            super.invokeH5Autologin(appId, h5Id, extraHeaders, body, encrypt);
        // Response handling matches ApiClient.invoke: data is parsed into the target class, empty
        // data gives null, and with no target class the raw HttpResult is returned. This branch
        // does not log the data.
        if (sdkRequest.getTargetClass() != null) {
            String bizContent = httpResult.getData();
            if (StringUtil.isEmpty(bizContent)) {return null;}
            return (T) JSON.parseObject(bizContent, sdkRequest.getTargetClass());
        }
        return (T) httpResult;
    }

    /**
     * Each of these four operations always throws NOT_SUPPORT_OPERATION without reading the
     * request.
     */
    @Override
    public String fileUpload(FileRequest fileRequest) {
		throw new OpenBankSdkException(ExceptionEnum.NOT_SUPPORT_OPERATION);
	}

    @Override
    public void fileDownLoad(FileRequest fileRequest) {
		throw new OpenBankSdkException(ExceptionEnum.NOT_SUPPORT_OPERATION);

	}

    @Override
    public boolean outReqVerify(SignRequest signRequest) {
		throw new OpenBankSdkException(ExceptionEnum.NOT_SUPPORT_OPERATION);
	}

    @Override
    public String outRespSign(SignRequest signRequest) {
		throw new OpenBankSdkException(ExceptionEnum.NOT_SUPPORT_OPERATION);
	}

    /**
     * The three query operations return null without contacting the server, so callers of this
     * client must handle a null result.
     */
    @Override
    public FileRsp queryOrderFile(GetFile file) {
        return null;
    }

    @Override
    public String orderFileDownload(OrderFileRequest request) {
        return null;
    }

    @Override
    public <T> T queryProgress(ProgressRequest request) {
        return null;
    }
}
