/*
 * Keeps a process-wide registry of OpenBankConfig objects loaded from properties files, and gives
 * subclasses static helpers to look them up and to reach the shared REST client, file service and
 * signing code. A full init reads a file and checks its required keys. It then registers the
 * config under its appId and, when one is given, its file path, replaces the shared SDKRestClient,
 * sets the init flag and starts access-token refresh. The H5 variant registers and builds the
 * client but skips the proxy, CA and token steps. Lookups need at least one registered config. The
 * forms without an appId also need every key to point to one config object. Request, file and
 * signing helpers pass straight through to SDKRestClient, FileService and SdkSignature.
 */
package com.pingan.openbank.api.sdk.common.helper;

import cn.com.agree.cipher.jwt.JWT;

import com.fasterxml.jackson.core.type.TypeReference;
import com.pingan.openbank.api.sdk.common.StringUtil;
import com.pingan.openbank.api.sdk.common.http.HttpResult;
import com.pingan.openbank.api.sdk.common.util.FileUtil;
import com.pingan.openbank.api.sdk.constant.SignMethodEnum;
import com.pingan.openbank.api.sdk.entity.FileRsp;
import com.pingan.openbank.api.sdk.entity.GetFile;
import com.pingan.openbank.api.sdk.entity.OpenBankConfig;
import com.pingan.openbank.api.sdk.entity.OrderFileRequest;
import com.pingan.openbank.api.sdk.entity.Progress;
import com.pingan.openbank.api.sdk.enums.InitTypeEnum;
import com.pingan.openbank.api.sdk.exception.ExceptionEnum;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkRunTimeException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 核心 APIClient ，封装公共逻辑
 *
 */
public abstract class AbstractApiClient {

    private static Logger log = LoggerFactory.getLogger(AbstractApiClient.class);

    /**
     * 初始化标记
     */
    protected static volatile boolean initFlag = false;

    /**
     * In this class it is written only through setAccessToken. Being volatile, a value set by one
     * thread is visible to readers on other threads.
     */
    protected static volatile String accessToken;

    /**
     * One client is shared by every registered config. Each initBankApiClient call replaces it,
     * and until the first call it is null, so invoke would then fail with a NullPointerException.
     */
    protected static SDKRestClient sdkRestClient;

    /**
     * Each config object is stored under its appId and, when a path is given, again under that
     * path, so size() counts keys rather than configs. checkOpenBankConfig refuses a key that
     * already exists before each put.
     */
    protected final static Map<String, OpenBankConfig> OPEN_BANK_CONFIG_MAP = new HashMap<String, OpenBankConfig>();

    /**
     * The default path comes from a freshly built OpenBankConfig, so the file loaded is whatever
     * getConfigPath returns on a new instance.
     */
    protected static void init() {
        OpenBankConfig openBankConfig = new OpenBankConfig();
        // 解析出配置文件
        parseConfigProperties(openBankConfig.getConfigPath());
    }

    protected static void init(String configPath) {

        parseConfigProperties(configPath);
    }

    /**
     * Paths load in the set's iteration order. The first file that fails throws and stops the
     * loop, and files loaded before it stay registered.
     */
    protected static void init(Set<String> configPaths) {

        for (Iterator iterator = configPaths.iterator(); iterator.hasNext();){
            String configPath = (String)iterator.next();
            parseConfigProperties(configPath);
        }
    }

    protected static void parseConfigProperties(String configPath){

        Properties properties;
        try {
            // Any exception while reading the file, including a missing path, is logged with its
            // cause. It is then rethrown as CONFIG_PATH_ERROR carrying only the path.
            properties = FileUtil.getProperties(configPath);
        } catch (Exception e) {
            log.error("解析配置文件 {}失败", configPath, e);
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PATH_ERROR, configPath);
        }

        init(properties, configPath);
    }

    /**
     * 初始化
     *
     * @param properties
     * @param configPath
     * @throws OpenBankSdkRunTimeException
     */
    protected static void init(Properties properties, String configPath) throws OpenBankSdkRunTimeException {

        // A null Properties is refused up front; every key read below relies on a non-null object.
        if (properties == null) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_NULL_ERROR);
        }

        OpenBankConfig openBankConfig = new OpenBankConfig();
        openBankConfig.setAppPrivateKey(properties.getProperty("appPrivateKey"));
        openBankConfig.setPublicKey(properties.getProperty("publicKey"));
        openBankConfig.setAppId(properties.getProperty("appId"));
        openBankConfig.setBaseUrl(properties.getProperty("baseUrl"));
        openBankConfig.setAppSecret(properties.getProperty("appSecret"));
        openBankConfig.setScope(properties.getProperty("scope"));
        // Optional keys are copied only when non-empty, so an absent or empty value keeps whatever
        // a new OpenBankConfig already holds for that field.
        if(StringUtil.areNotEmpty(properties.getProperty("userCode"))){
            openBankConfig.setUserCode(properties.getProperty("userCode"));
        }

        if(StringUtil.areNotEmpty(properties.getProperty("encrypt"))){
            // Boolean.valueOf gives true only for "true" in any letter case. Any other non-empty
            // text, such as "yes", sets encryption to false.
            openBankConfig.setEncrypt(Boolean.valueOf(properties.getProperty("encrypt")));
        }
        if(StringUtil.areNotEmpty(properties.getProperty("encryptMethod"))){
            openBankConfig.setEncryptMethod(properties.getProperty("encryptMethod"));
        }
        if(StringUtil.areNotEmpty(properties.getProperty("signMethod"))){
            openBankConfig.setSignMethod(properties.getProperty("signMethod"));
        }
        if(StringUtil.areNotEmpty(properties.getProperty("fileUploadUrl"))){
            openBankConfig.setFileUploadUrl(properties.getProperty("fileUploadUrl"));
        }
        if(StringUtil.areNotEmpty(properties.getProperty("fileDownLoadUrl"))){
            openBankConfig.setFileDownLoadUrl(properties.getProperty("fileDownLoadUrl"));
        }
        //query文件下载地址
        if(StringUtil.areNotEmpty(properties.getProperty("queryOrderFileUrl"))){
            openBankConfig.setQueryOrderFileUrl(properties.getProperty("queryOrderFileUrl"));
        }
        //download文件下载地址
        if(StringUtil.areNotEmpty(properties.getProperty("fileDownLoadOrderFileUrl"))){
            openBankConfig.setFileDownLoadOrderFileUrl(properties.getProperty("fileDownLoadOrderFileUrl"));
        }
        if(StringUtil.areNotEmpty(properties.getProperty("container"))){
            openBankConfig.setContainer(properties.getProperty("container"));
        }
        if(StringUtil.areNotEmpty(properties.getProperty("enableProxy"))){
            // The proxy is enabled only by the exact lowercase text "true". proxyPort must then
            // hold a decimal integer, because Integer.valueOf throws NumberFormatException for a
            // missing or non-numeric value, which ends init before the config is registered.
            if("true".equals(properties.getProperty("enableProxy"))){
                openBankConfig.setEnableProxy(true);
                openBankConfig.setProxyHost(properties.getProperty("proxyHost"));
                openBankConfig.setProxyPort(Integer.valueOf(properties.getProperty("proxyPort")));
            }
        }
        // 验证配置文件
        if (SignMethodEnum.CA.name().equals(openBankConfig.getSignMethod())){
            // This branch runs only when signMethod equals the CA constant's name exactly; only
            // then are the pfx path and password read, and both are required.
            openBankConfig.setUseCA(true);
            openBankConfig.setPfxPath(properties.getProperty("pfxPath"));
            openBankConfig.setPfxPwd(properties.getProperty("pfxPwd"));
            openBankConfig.setCAType(properties.getProperty("CAType"));
            if (StringUtil.isEmpty(openBankConfig.getPfxPath())) {
                throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "pfxPath", configPath);
            }
            if (StringUtil.isEmpty(openBankConfig.getPfxPwd())) {
                throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "pfxPwd", configPath);
            }
        }
        // Stored as raw text; no check is made on it here.
        openBankConfig.setTokenInterval(properties.getProperty("refreshTokenInterval"));
        // These five keys are required for every full init. Each missing or empty one throws
        // CONFIG_PARAM_ERROR naming the key and the file.
        if (StringUtil.isEmpty(openBankConfig.getAppPrivateKey())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "appPrivateKey", configPath);
        }
        if (StringUtil.isEmpty(openBankConfig.getPublicKey())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "publicKey", configPath);
        }
        if (StringUtil.isEmpty(openBankConfig.getAppId())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "appId", configPath);
        }
        if (StringUtil.isEmpty(openBankConfig.getBaseUrl())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "baseUrl", configPath);
        }
        if (StringUtil.isEmpty(openBankConfig.getAppSecret())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "appSecret", configPath);
        }

        // 初始化API服务
        checkOpenBankConfig(openBankConfig.getAppId());
        // Registration happens before the client and token steps, so the config is already in the
        // map when they run.
        OPEN_BANK_CONFIG_MAP.put(openBankConfig.getAppId(), openBankConfig);
        // The path key is added only for a non-empty path; otherwise the config is reachable by
        // appId alone. Example: appId A loaded from path p gives keys A and p, both pointing to
        // one object.
        if (!StringUtil.isEmpty(configPath)) {
            checkOpenBankConfig(configPath);
            OPEN_BANK_CONFIG_MAP.put(configPath, openBankConfig);
        }

        initBankApiClient(openBankConfig);

        String appId = openBankConfig.getAppId();
        // A failed first token refresh does not end init. It is logged and a retry is scheduled
        // through scheduleRefreshTokenByFive, and the regular schedule below starts in either
        // case.
        try {
            AccessTokenService.refreshToken(appId);
        } catch (Exception e) {
            log.error("刷新accessToken 失败【5秒刷新】", e);
            AccessTokenService.scheduleRefreshTokenByFive(appId);
        }
        // 定时刷新 accessToken
        AccessTokenService.scheduleRefreshToken(openBankConfig.getAppId());
    }

    protected static void initByType(InitTypeEnum initType){

        OpenBankConfig openBankConfig = new OpenBankConfig();
        // 解析出配置文件
        parseConfigPropertiesByType(openBankConfig.getConfigPath(), initType);
    }

    protected static void initByType(String configPath, InitTypeEnum initType){

        parseConfigPropertiesByType(configPath, initType);
    }

    /**
     * Same loop as init(Set): iteration order, and a failing file stops the rest while earlier
     * ones stay registered.
     */
    protected static void initByType(Set<String> configPaths, InitTypeEnum initType){

        for (Iterator iterator = configPaths.iterator(); iterator.hasNext();){
            String configPath = (String)iterator.next();
            parseConfigPropertiesByType(configPath, initType);
        }
    }

    protected static void parseConfigPropertiesByType(String configPath, InitTypeEnum initType){

        Properties properties;
        try {
            // Same as parseConfigProperties, except that the failure is not logged before
            // CONFIG_PATH_ERROR is thrown.
            properties = FileUtil.getProperties(configPath);
        } catch (Exception e) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PATH_ERROR, configPath);
        }

        initByType(properties, configPath, initType);
    }

    protected static void initByType(Properties properties, String configPath, InitTypeEnum initType) throws OpenBankSdkRunTimeException {
        // Only an init type whose getInitType() is exactly "H5" takes the reduced path. Every
        // other value, including a null getInitType(), runs the full init.
        if("H5".equals(initType.getInitType())){
            initOnlyH5(properties, configPath);
        } else {
            init(properties, configPath);
        }
    }

    /**
     * Reduced init. It reads the five required keys plus encrypt, encryptMethod and signMethod,
     * then registers the config and builds the client. It reads no proxy, CA, URL or scope keys
     * and starts no token refresh.
     */
    protected static void initOnlyH5(Properties properties, String configPath) throws OpenBankSdkRunTimeException {

        if (properties == null) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_NULL_ERROR);
        }

        OpenBankConfig openBankConfig = new OpenBankConfig();
        openBankConfig.setAppPrivateKey(properties.getProperty("appPrivateKey"));
        openBankConfig.setPublicKey(properties.getProperty("publicKey"));
        openBankConfig.setAppId(properties.getProperty("appId"));
        openBankConfig.setBaseUrl(properties.getProperty("baseUrl"));
        openBankConfig.setAppSecret(properties.getProperty("appSecret"));

        if(StringUtil.areNotEmpty(properties.getProperty("encrypt"))){
            openBankConfig.setEncrypt(Boolean.valueOf(properties.getProperty("encrypt")));
        }
        if(StringUtil.areNotEmpty(properties.getProperty("encryptMethod"))){
            openBankConfig.setEncryptMethod(properties.getProperty("encryptMethod"));
        }
        if(StringUtil.areNotEmpty(properties.getProperty("signMethod"))){
            openBankConfig.setSignMethod(properties.getProperty("signMethod"));
        }

        // 验证配置文件
        if (StringUtil.isEmpty(openBankConfig.getAppPrivateKey())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "appPrivateKey", configPath);
        }
        if (StringUtil.isEmpty(openBankConfig.getPublicKey())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "publicKey", configPath);
        }
        if (StringUtil.isEmpty(openBankConfig.getAppId())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "appId", configPath);
        }
        if (StringUtil.isEmpty(openBankConfig.getBaseUrl())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "baseUrl", configPath);
        }
        if (StringUtil.isEmpty(openBankConfig.getAppSecret())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "appSecret", configPath);
        }

        // 初始化API服务
        checkOpenBankConfig(openBankConfig.getAppId());
        OPEN_BANK_CONFIG_MAP.put(openBankConfig.getAppId(), openBankConfig);
        // The full init skips an empty path, but this checks only for null, so an empty path
        // string is registered here as a key.
        if (configPath != null) {
            checkOpenBankConfig(configPath);
            OPEN_BANK_CONFIG_MAP.put(configPath, openBankConfig);
        }

        initBankApiClient(openBankConfig);
    }

    /**
     * 初始化 openBankClient
     *
     * @param openBankConfig
     */
    protected static void initBankApiClient(OpenBankConfig openBankConfig) {

        // Builds a new SDKRestClient with a null argument, replacing any earlier client for all
        // configs. It then sets initFlag so getInitFlag reports true.
        sdkRestClient = new SDKRestClient(null);

        initFlag = true;
    }

    /**
     * The map also holds path keys, so passing a file path here finds the config but hands the
     * path to JWT.signJWT in place of an appId.
     */
    protected String signJWT(String appId, Map<String, Object> claims) throws IOException {

        OpenBankConfig openBankConfig = getOpenBankConfig(appId);
        return JWT.signJWT(appId, openBankConfig.getAppPrivateKey(), claims);
    }

    /**
     * JWT签名
     * 只有配置文件的appId只有一个时可以使用,在多个appId情况下需使用signJWT(String appId, Map<String, Object> claims)
     * @param claims 需签名的参数
     * @return
     * @throws IOException
     */
    protected String signJWT(Map<String, Object> claims) throws IOException {

        // Works only when exactly one config object is registered; it signs with that config's own
        // appId and private key.
        OpenBankConfig openBankConfig = getOpenBankConfig();
        return JWT.signJWT(openBankConfig.getAppId(), openBankConfig.getAppPrivateKey(), claims);
    }

    /**
     * Verifies against the publicKey value configured for that appId or path; the returned map is
     * whatever JWT.checkJWT gives.
     */
    protected Map<String, ?> checkJWT(String appId, String jwt) {

        OpenBankConfig openBankConfig = getOpenBankConfig(appId);
        return JWT.checkJWT(jwt, openBankConfig.getPublicKey());
    }

    /**
     * JWT验签
     * 只有配置文件的appId只有一个时可以使用,在多个appId情况下需使用checkJWT(String appId, String jwt)
     * @param jwt 签名串
     * @return
     */
    protected Map<String, ?> checkJWT(String jwt) {

        OpenBankConfig openBankConfig = getOpenBankConfig();
        return JWT.checkJWT(jwt, openBankConfig.getPublicKey());
    }


    protected static boolean getInitFlag() {
        return initFlag;
    }

    /**
     * Only the flag changes. The config map and the shared client are left as they are.
     */
    protected static void setInitFlag(boolean initFlag) {
        AbstractApiClient.initFlag = initFlag;
    }


    protected static void setAccessToken(String accessToken) {
        AbstractApiClient.accessToken = accessToken;
    }

    /**
     * Throws when the key is already registered. So loading the same file twice fails on its
     * appId, and two files with the same appId fail the same way; this class has no way to replace
     * a config.
     */
    protected static void checkOpenBankConfig(String key) {
        OpenBankConfig openBankConfig = OPEN_BANK_CONFIG_MAP.get(key);
        if (openBankConfig != null) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_EXIST_APPID_ERROR, key);
        }
    }

    protected static OpenBankConfig getOpenBankConfig(){
        checkConfigInit();
        // Any key will do once hasManyConfigs confirms that all keys map to one object. Example:
        // one file gives keys A and p, both mapping to cfg, so cfg is returned; a second file adds
        // a distinct object and the call throws CONFIG_EXIST_MANY_ERROR.
        Set<String> key = OPEN_BANK_CONFIG_MAP.keySet();
        if (hasManyConfigs()){
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_EXIST_MANY_ERROR);
        }
        return OPEN_BANK_CONFIG_MAP.get(key.iterator().next());
    }

    /**
     * 一个配置可能以appId和配置文件路径两个key登记，按不同的配置对象计数
     */
    private static boolean hasManyConfigs(){
        OpenBankConfig first = null;
        // Compares by reference, not equals, so two separately loaded configs with equal contents
        // still count as two.
        for (OpenBankConfig config : OPEN_BANK_CONFIG_MAP.values()) {
            if (first == null) {
                first = config;
            } else if (config != first) {
                return true;
            }
        }
        return false;
    }

    protected static OpenBankConfig getOpenBankConfig(String appId) {

        checkConfigInit();
        // The key may be an appId or a config path, since both are registered. An unknown key is
        // reported as CONFIG_PATH_ERROR with the key in the message.
        OpenBankConfig openBankConfig = OPEN_BANK_CONFIG_MAP.get(appId);
        if (openBankConfig == null) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PATH_ERROR, "key为：" + appId);
        } else {
            return OPEN_BANK_CONFIG_MAP.get(appId);
        }
    }

    /**
     * Same single-config rule as getOpenBankConfig(), but returns that config's appId for the
     * request helpers that take no appId.
     */
    protected static String checkAppIdOnlyOne(){
        checkConfigInit();
        Set<String> key = OPEN_BANK_CONFIG_MAP.keySet();
        if (hasManyConfigs()){
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_EXIST_MANY_ERROR);
        }
        return OPEN_BANK_CONFIG_MAP.get(key.iterator().next()).getAppId();
    }

    protected static void checkConfigInit(){
        if (OPEN_BANK_CONFIG_MAP.size() == 0){
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_NOT_INIT_ERROR);
        }
    }

    /**
     * 发送post请求
     *
     * @param path
     * @param headers
     * @param body
     * @param dataType
     * @param <T>
     * @return
     */
    protected static <T> T postNotDecrypt(String path, Map<String, String> headers, Object body, TypeReference<T> dataType) {

        // The catch also covers config errors from checkAppIdOnlyOne. A missing or ambiguous
        // config therefore surfaces as SERVER_ERROR for this path, with the original exception
        // passed along.
        try {

            String appId = checkAppIdOnlyOne();
            return sdkRestClient.postNotDecrypt(appId, path, headers, body, dataType);
        } catch (Exception e) {

            throw new OpenBankSdkRunTimeException(ExceptionEnum.SERVER_ERROR, path, e);
        }
    }

    protected static <T> T postNotDecrypt(String appId, String path, Map<String, String> headers, Object body, TypeReference<T> dataType) {

        try {

            // The appId is given here, so no single-config check runs; it is passed to the client
            // as is.
            return sdkRestClient.postNotDecrypt(appId, path, headers, body, dataType);
        } catch (Exception e) {

            throw new OpenBankSdkRunTimeException(ExceptionEnum.SERVER_ERROR, path, e);
        }
    }

    /**
     * 发送请求
     *
     * @param appId
     * @param path
     * @param extraHeaders
     * @param body
     * @param encrypt
     * @return
     */
    protected HttpResult invoke(String appId, String path, Map<String, String> extraHeaders, Object body, boolean encrypt) {

        // Unlike postNotDecrypt there is no wrapping; whatever the client throws reaches the
        // caller unchanged.
        HttpResult httpResult = sdkRestClient.invoke(appId, path, extraHeaders, body, encrypt);
        return httpResult;
    }

    /**
     * H5自动登录发送请求
     *
     * @param appId
     * @param h5Id
     * @param extraHeaders
     * @param body
     * @param encrypt
     * @return
     */
    protected HttpResult invokeH5Autologin(String appId, String h5Id, Map<String, String> extraHeaders, Object body, boolean encrypt) {

        // Same pass-through as invoke, with h5Id in place of a request path.
        HttpResult httpResult = sdkRestClient.invokeH5Autologin(appId, h5Id, extraHeaders, body, encrypt);
        return httpResult;
    }

    /**
     * 文件上传
     * @param filePathName  上传时的文件路径名称
     * @return
     */
    protected static String fileUpload(String key, File file, String filePathName) {

        // Thin static pass-through; key, file and path go to FileService unchanged.
        return FileService.fileUpload(key, file, filePathName);
    }

    /**
     * 文件下载
     * @param appId 
     * @param fileNo 文件编号
     * @param filePathName 文件路径
     */
    protected static void fileDownLoad(String appId, String fileNo, String filePathName) {

        FileService.fileDownLoad(appId, fileNo, filePathName);
    }

    /**
     * 对请求体进行排序后签名验证
     *
     * @param jwt          签名串
     * @param publicKeyStr 公钥
     * @param plainText    请求报文体
     * @return
     */
    protected static boolean verifySortSign(String jwt, String publicKeyStr, String plainText) {

        // The signature helpers take key text from the caller and do not read the config registry.
        return SdkSignature.verifySortSign(jwt, publicKeyStr, plainText);
    }

    /**
     * 对请求体进行签名验证
     *
     * @param jwt          签名串
     * @param publicKeyStr 公钥
     * @param plainText    请求报文体
     * @return
     */
    protected static boolean verifySign(String jwt, String publicKeyStr, String plainText) {

        return SdkSignature.verifySign(jwt, publicKeyStr, plainText);
    }

    /**
     * 对请求体进行排序后签名
     *
     * @param appId         应用唯一标识ID
     * @param privateKeyStr 商户秘钥
     * @param plainText     请求报文体
     * @return
     */
    protected static String sortSign(String appId, String privateKeyStr, String plainText) {

        return SdkSignature.sortSign(appId, privateKeyStr, plainText);
    }

    /**
     * 对请求体进行签名
     *
     * @param appId         应用唯一标识ID
     * @param privateKeyStr 商户秘钥
     * @param plainText     请求报文体
     * @return
     */
    protected static String sign(String appId, String privateKeyStr, String plainText) {

        return SdkSignature.sign(appId, privateKeyStr, plainText);
    }

    /**
     * 查询文件
     * @param file
     * @return
     */
    protected static FileRsp queryFiles(GetFile file){
        // Delegates to FileService; the registry is not read here.
        return FileService.queryFiles(file);
    }

    /**
     * 下载回单
     * @param request
     * @return
     */
    protected String downFile(OrderFileRequest request){
        return FileService.downOrderFile(request);
    }

    /**
     * 查询下载进度
     * @param taskName 任务名称
     * @param downPath 文件保存的路径
     * @return
     */
    protected List<Progress> queryProgress(String taskName,String downPath){
        // Delegates to FileService.queryProgres with the task name and save path unchanged.
        return FileService.queryProgres(taskName,downPath);
    }
}
