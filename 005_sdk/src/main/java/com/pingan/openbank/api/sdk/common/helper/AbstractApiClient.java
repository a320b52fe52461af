/*
 * Loads bank API settings from properties files into one shared static map and offers signing,
 * JWT, HTTP and file helpers that look up a setting set by key. The init overloads go through
 * parseConfigProperties into init(Properties, String), which checks required keys, stores the
 * config under both its appId and its file path, builds the shared SDKRestClient and then starts
 * token refreshes. The H5 route stores a config without any token work and throws on duplicate
 * keys instead of skipping them. Every lookup first needs a non-empty map, and the no-argument
 * lookups also need exactly one distinct config.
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
import com.pingan.openbank.api.sdk.entity.SignRequest;
import com.pingan.openbank.api.sdk.entity.SignatureData;
import com.pingan.openbank.api.sdk.enums.InitTypeEnum;
import com.pingan.openbank.api.sdk.enums.SignatureEnum;
import com.pingan.openbank.api.sdk.exception.ExceptionEnum;
import com.pingan.openbank.api.sdk.exception.OpenBankFileNotFoundException;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkException;
import com.pingan.openbank.api.sdk.exception.OpenBankSdkRunTimeException;
import com.pingan.openbank.api.sdk.service.SignatureService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is static, so every subclass and instance shares the same configs, client and flags,
 * and a later init call affects all of them.
 */
public abstract class AbstractApiClient {
	
	private static Logger log = LoggerFactory.getLogger(AbstractApiClient.class);
	
	/**
	 * Set to true by initBankApiClient once any config has been stored; setInitFlag lets callers
	 * reset it.
	 */
	protected static volatile boolean initFlag = false;
	
	/**
	 * Written here only through setAccessToken; volatile so a value written on one thread is seen
	 * by readers on other threads.
	 */
	protected static volatile String accessToken;
	
	/**
	 * Rebuilt on each successful registration and shared by all appIds; it stays null until the
	 * first init, so invoke and postNotDecrypt need an init first.
	 */
	protected static SDKRestClient sdkRestClient;
	
	/**
	 * One loaded config sits under two keys, its appId and its file path, both pointing to the
	 * same object, so a lookup works with either key.
	 */
	protected static final Map<String, OpenBankConfig> OPEN_BANK_CONFIG_MAP = new HashMap<String, OpenBankConfig>();
	
	/**
	 * Uses the default path that a fresh OpenBankConfig reports from getConfigPath.
	 */
	protected static void init() {
		OpenBankConfig openBankConfig = new OpenBankConfig();
		parseConfigProperties(openBankConfig.getConfigPath());
	}

	protected static void init(String configPath) {
		parseConfigProperties(configPath);
	}

	/**
	 * Paths are handled in iteration order; an exception on one path stops the loop and leaves the
	 * earlier paths registered.
	 */
	protected static void init(Set<String> configPaths) {
		for (String configPath : configPaths) {
			parseConfigProperties(configPath);
		}
	}
	
	/**
	 * A path already used as a key is skipped before the file is read; a read failure is logged
	 * and rethrown as CONFIG_PATH_ERROR naming the path.
	 */
	protected static void parseConfigProperties(String configPath) {
		if (OPEN_BANK_CONFIG_MAP.get(configPath) != null) {
			log.info("该配置文件已加载:" + configPath);
			return;
		}
		Properties properties;
		try {
			properties = FileUtil.getProperties(configPath);
		}catch (Exception ex) {
			log.error("解析配置文件 {}失败", configPath, ex);
			throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PATH_ERROR, configPath);
		}
		init(properties, configPath);
	}

	/**
	 * Optional keys are copied only when non-empty, so OpenBankConfig keeps its own defaults
	 * otherwise; numeric keys go through Integer.valueOf and throw NumberFormatException on text
	 * such as "10s".
	 */
	protected static void init(Properties properties, String configPath) throws OpenBankSdkRunTimeException{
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
		if (StringUtil.areNotEmpty(properties.getProperty("userCode"))) {
			openBankConfig.setUserCode(properties.getProperty("userCode"));
		}
		if (StringUtil.areNotEmpty(properties.getProperty("tokenRetryTime"))) {
			openBankConfig.setTokenRetryTime(Integer.valueOf(properties.getProperty("tokenRetryTime")));
		}
		if(StringUtil.areNotEmpty(properties.getProperty("encrypt"))){
			openBankConfig.setEncrypt(Boolean.valueOf(properties.getProperty("encrypt")));
		}
		if (StringUtil.areNotEmpty(properties.getProperty("encryptMethod"))) {
			openBankConfig.setEncryptMethod(properties.getProperty("encryptMethod"));
		}
		if (StringUtil.areNotEmpty(properties.getProperty("signMethod"))) {
			openBankConfig.setSignMethod(properties.getProperty("signMethod"));
		}
		if (StringUtil.areNotEmpty(properties.getProperty("fileUploadUrl"))) {
			openBankConfig.setFileUploadUrl(properties.getProperty("fileUploadUrl"));
		}
		if (StringUtil.areNotEmpty(properties.getProperty("fileDownLoadUrl"))) {
			openBankConfig.setFileDownLoadUrl(properties.getProperty("fileDownLoadUrl"));
		}
		if(StringUtil.areNotEmpty(properties.getProperty("queryOrderFileUrl"))){
			openBankConfig.setQueryOrderFileUrl(properties.getProperty("queryOrderFileUrl"));
		}
		if(StringUtil.areNotEmpty(properties.getProperty("httpConnectTimeout"))){
			openBankConfig.setHttpConnectTimeout(Integer.valueOf(properties.getProperty("httpConnectTimeout")));
		}
		if(StringUtil.areNotEmpty(properties.getProperty("httpReadTimeout"))){
			openBankConfig.setHttpReadTimeout(Integer.valueOf(properties.getProperty("httpReadTimeout")));
		}
		if (StringUtil.areNotEmpty(properties.getProperty("fileDownLoadOrderFileUrl"))) {
			openBankConfig.setFileDownLoadOrderFileUrl(properties.getProperty("fileDownLoadOrderFileUrl"));
		}
		if (StringUtil.areNotEmpty(properties.getProperty("container"))) {
			openBankConfig.setContainer(properties.getProperty("container"));
		}
		// The proxy is enabled only by the exact string "true"; proxyPort must then be present and
		// numeric, because Integer.valueOf on a null or non-numeric value throws.
		if(StringUtil.areNotEmpty(properties.getProperty("enableProxy")) && "true".equals(properties.getProperty("enableProxy"))){
			openBankConfig.setEnableProxy(true);
			openBankConfig.setProxyHost(properties.getProperty("proxyHost"));
			openBankConfig.setProxyPort(Integer.valueOf(properties.getProperty("proxyPort")));
		}
		// The comparison with the enum name is case-sensitive, so "ca" does not turn on CA
		// signing; in CA mode pfxPath and pfxPwd are required while CAType may be empty.
		if(SignMethodEnum.CA.name().equals(openBankConfig.getSignMethod())){
			openBankConfig.setUseCA(true);
			openBankConfig.setPfxPath(properties.getProperty("pfxPath"));
			openBankConfig.setPfxPwd(properties.getProperty("pfxPwd"));
			openBankConfig.setCAType(properties.getProperty("CAType"));
			if(StringUtil.isEmpty(openBankConfig.getPfxPath())){
				throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "pfxPath",configPath);
			}
			if (StringUtil.isEmpty(openBankConfig.getPfxPwd())) {
				throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "pfxPwd",configPath);
			}
		}
		// Copied without a check, so the interval may be null when the key is absent.
		openBankConfig.setTokenInterval(properties.getProperty("refreshTokenInterval"));
        // The app private key is required only when CA signing is off, since CA mode signs with
        // the pfx material instead.
        if (StringUtil.isEmpty(openBankConfig.getAppPrivateKey()) && !SignMethodEnum.CA.name().equals(openBankConfig.getSignMethod())) {
            throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "appPrivateKey",configPath);
        }
        if (StringUtil.isEmpty(openBankConfig.getPublicKey())) {
			throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "publicKey",configPath);
		}
		if (StringUtil.isEmpty(openBankConfig.getAppId())) {
			throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "appId",configPath);
		}
		if (StringUtil.isEmpty(openBankConfig.getBaseUrl())) {
			throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "baseUrl",configPath);
		}
		if (StringUtil.isEmpty(openBankConfig.getAppSecret())) {
			throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PARAM_ERROR, "appSecret",configPath);
		}
		// 已初始化过则跳过
		if (OPEN_BANK_CONFIG_MAP.get(openBankConfig.getAppId()) != null) {
			log.info("该配置文件已加载:" + openBankConfig.getAppId());
			return;
		}
		// Example: appId "A" read from path "p" gives keys "A" and "p" sharing one object. If "A"
		// was already stored from another path, the early return above means "p" is never added,
		// so a later init with "p" reads that file again.
		OPEN_BANK_CONFIG_MAP.put(openBankConfig.getAppId(), openBankConfig);
		if (!StringUtil.isEmpty(configPath)) {
			OPEN_BANK_CONFIG_MAP.put(configPath, openBankConfig);
		}
		// The client is built and the config stored before setToken runs, and setToken gets only
		// the appId.
		initBankApiClient(openBankConfig);
		setToken(openBankConfig.getAppId());
	}
	
	/**
	 * Tries an immediate refresh; on any exception it logs it and schedules a retry through
	 * scheduleRefreshTokenByFive instead of throwing. The regular refresh schedule is set up
	 * whether or not the first attempt worked.
	 */
	protected static void setToken(String appId) {
		try {
			AccessTokenService.refreshToken(appId);
		}catch (Exception e) {
			log.error("刷新accessToken 失败【5秒刷新】", e);
			AccessTokenService.scheduleRefreshTokenByFive(appId);
		}
		AccessTokenService.scheduleRefreshToken(appId);
	}
	
	/* *********************************以下为仅H5初始化功能*************************************************************/
	
	protected static void initByType(InitTypeEnum initType) {
		OpenBankConfig openBankConfig = new OpenBankConfig();
		parseConfigPropertiesByType(openBankConfig.getConfigPath(), initType);
	}
	
    protected static void initByType(String configPath, InitTypeEnum initType) {
        parseConfigPropertiesByType(configPath, initType);
	}

    protected static void initByType(Set<String> configPaths, InitTypeEnum initType) {
		for (String configPath : configPaths) {
			parseConfigPropertiesByType(configPath, initType);
		}
	}
	
    /**
     * Unlike parseConfigProperties, there is no check for an already-loaded path and no logging,
     * so the file is read on every call.
     */
    protected static void parseConfigPropertiesByType(String configPath, InitTypeEnum initType) {
		Properties properties;
		try {
			properties = FileUtil.getProperties(configPath);
		}catch (Exception ex) {
			throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PATH_ERROR,configPath);
		}
		initByType(properties, configPath, initType);
	}
	
    /**
     * Only an init type string exactly equal to "H5" takes the H5 route; any other value runs the
     * full init, including token scheduling.
     */
    protected static void initByType(Properties properties, String configPath, InitTypeEnum initType) throws OpenBankSdkRunTimeException {
		if ("H5".equals(initType.getInitType())) {
			initOnlyH5(properties, configPath);
		} else {
			init(properties, configPath);
		}
	}
	
    /**
     * Reads a smaller set of keys and starts no token refresh. appPrivateKey is required here even
     * when signMethod is CA.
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
		if (StringUtil.areNotEmpty(properties.getProperty("encryptMethod"))) {
			openBankConfig.setEncryptMethod(properties.getProperty("encryptMethod"));
		}
		if (StringUtil.areNotEmpty(properties.getProperty("signMethod"))) {
			openBankConfig.setSignMethod(properties.getProperty("signMethod"));
		}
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
		// Duplicates throw CONFIG_EXIST_APPID_ERROR instead of being skipped. The appId is checked
		// before anything is stored, but the path is checked after the appId is stored, so a path
		// clash leaves the appId entry in the map.
		checkOpenBankConfig(openBankConfig.getAppId());
		OPEN_BANK_CONFIG_MAP.put(openBankConfig.getAppId(), openBankConfig);
		if (configPath != null) {
			checkOpenBankConfig(configPath);
			OPEN_BANK_CONFIG_MAP.put(configPath, openBankConfig);
		}
		initBankApiClient(openBankConfig);
	}
	
	/**
	 * Replaces the shared client on each call, so the latest registration sets the client for
	 * every appId, then marks the SDK as initialised.
	 */
	protected static void initBankApiClient(OpenBankConfig openBankConfig) {
		sdkRestClient = new SDKRestClient(null);
		initFlag = true;
	}
	
	/* ***********************以下为签名方法*************************************/
	
	protected String signJWT(String appId, Map<String, Object> claims) throws IOException {
    	OpenBankConfig openBankConfig = getOpenBankConfig(appId);
    	return JWT.signJWT(appId, openBankConfig.getAppPrivateKey(), claims);
	}
	
    /**
     * Takes the appId and key from the single loaded config, so it fails when more than one
     * distinct config is loaded.
     */
    protected String signJWT(Map<String, Object> claims) throws IOException {
    	OpenBankConfig openBankConfig = getOpenBankConfig();
    	return JWT.signJWT(openBankConfig.getAppId(), openBankConfig.getAppPrivateKey(), claims);
	}
    
	/**
	 * Verifies the token against the public key of the config stored under appId and returns the
	 * claims map from JWT.checkJWT.
	 */
	protected Map<String, ?> checkJWT(String appId, String jwt){
    	OpenBankConfig openBankConfig = getOpenBankConfig(appId);
    	return JWT.checkJWT(jwt, openBankConfig.getPublicKey());
	}
    
	/**
	 * Uses the public key of the single loaded config, with the same one-config rule as the
	 * no-argument getOpenBankConfig.
	 */
	protected Map<String, ?> checkJWT(String jwt) {
    	OpenBankConfig openBankConfig = getOpenBankConfig();
    	return JWT.checkJWT(jwt, openBankConfig.getPublicKey());
	}
    
	/* ***********************以下仅提供局部变量内部使用*************************************/
	
	protected static boolean getInitFlag() {
		return initFlag;
	}
	
	protected static void setInitFlag(boolean initFlag) {
		AbstractApiClient.initFlag = initFlag;
	}
	
	protected static void setAccessToken(String accessToken) {
		AbstractApiClient.accessToken = accessToken;
	}
	
	/**
	 * Throws CONFIG_EXIST_APPID_ERROR if the key is already in the map; it is used only by the H5
	 * route before storing.
	 */
	protected static void checkOpenBankConfig (String key) {
		OpenBankConfig openBankConfig = OPEN_BANK_CONFIG_MAP.get(key);
		if (openBankConfig != null) {
			throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_EXIST_APPID_ERROR, key);
		}
	}
	
	/**
	 * Once hasManyConfigs is false, every key leads to the same object, so the first key the
	 * HashMap iterator returns is enough.
	 */
	protected static OpenBankConfig getOpenBankConfig () {
		checkConfigInit();
		Set<String> key = OPEN_BANK_CONFIG_MAP.keySet();
		// One config loaded from a file gives two keys (appId and path) that map to the same
		// object, so the distinct configs are counted rather than the keys.
		if (hasManyConfigs()) {
			throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_EXIST_MANY_ERROR);
		}
		return OPEN_BANK_CONFIG_MAP.get(key.iterator().next());
	}
	
	/**
	 * Compares by identity, not equals. Example: keys "A" and "p" both holding config c1 give
	 * false; adding "B" for config c2 gives true. An empty map gives false, which is why callers
	 * run checkConfigInit first.
	 */
	private static boolean hasManyConfigs() {
		OpenBankConfig first = null;
		for (OpenBankConfig config : OPEN_BANK_CONFIG_MAP.values()) {
			if (first == null) {
				first = config;
			} else if (config != first) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The key may be an appId or a config path; a missing key raises CONFIG_PATH_ERROR with the
	 * key in the message.
	 */
	protected static OpenBankConfig getOpenBankConfig (String appId) {
		checkConfigInit();
		OpenBankConfig openBankConfig = OPEN_BANK_CONFIG_MAP.get(appId);
		if (openBankConfig == null) {
			throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_PATH_ERROR, "key为：" + appId);
		}
		return OPEN_BANK_CONFIG_MAP.get(appId);
	}
	
	/**
	 * Returns the appId of the single distinct config, throwing CONFIG_EXIST_MANY_ERROR when two
	 * or more are loaded.
	 */
	protected static String checkAppIdOnlyOne () {
		checkConfigInit();
		Set<String> key = OPEN_BANK_CONFIG_MAP.keySet();
		// Same distinct-config rule as the no-argument getOpenBankConfig.
		if (hasManyConfigs()) {
			throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_EXIST_MANY_ERROR);
		}
		return OPEN_BANK_CONFIG_MAP.get(key.iterator().next()).getAppId();
	}
	
	/**
	 * The map is empty until the first successful registration, so every lookup fails with
	 * CONFIG_NOT_INIT_ERROR before then.
	 */
	protected static void checkConfigInit () {
		if (OPEN_BANK_CONFIG_MAP.size() == 0) {
			throw new OpenBankSdkRunTimeException(ExceptionEnum.CONFIG_NOT_INIT_ERROR);
		}
	}
	
	/**
	 * Every exception, including the config errors from checkAppIdOnlyOne, is wrapped as
	 * SERVER_ERROR with the path, so callers see config problems as server errors here.
	 */
	protected static <T> T postNotDecrypt(String path, Map<String, String> headers, Object body,
			TypeReference<T> valueTypeRef) {
		try {
			String appId = checkAppIdOnlyOne();
			return sdkRestClient.postNotDecrypt(appId, path, headers, body, valueTypeRef);
		} catch (Exception e) {
			throw new OpenBankSdkRunTimeException(ExceptionEnum.SERVER_ERROR, path, e);
		}
	}
	
	/**
	 * Does not check that the appId is registered; any client failure is wrapped as SERVER_ERROR
	 * with the path.
	 */
	protected static <T> T postNotDecrypt(String appId, String path, Map<String, String> headers, Object body,
			TypeReference<T> valueTypeRef) {
		try {
			return sdkRestClient.postNotDecrypt(appId, path, headers, body, valueTypeRef);
		} catch (Exception e) {
			throw new OpenBankSdkRunTimeException(ExceptionEnum.SERVER_ERROR, path, e);
		}
	}
	
	/**
	 * Passes everything straight to the shared client without wrapping exceptions, unlike
	 * postNotDecrypt, so client errors reach the caller unchanged.
	 */
	protected HttpResult invoke(String appId, String path, Map<String, String> extraHeaders, Object body,
			boolean encrypt, Integer httpConnectTimeout, Integer httpReadTimeout) {

		HttpResult httpResult = sdkRestClient.invoke(appId, path, extraHeaders, body, encrypt, httpConnectTimeout, httpReadTimeout);

		return httpResult;
	}

	/**
	 * Like invoke, but it passes the h5Id to the client's autologin call in place of a path.
	 */
	protected HttpResult invokeH5Autologin(String appId, String h5Id, Map<String, String> extraHeaders, Object body,
			boolean encrypt, Integer httpConnectTimeout, Integer httpReadTimeout) {
		HttpResult httpResult = sdkRestClient.invokeH5Autologin(appId, h5Id, extraHeaders, body,
				encrypt, httpConnectTimeout, httpReadTimeout);

		return httpResult;
	}
	
	/* ***********************以下为文件处理（初始化，下载，上传）*************************************/
	
	protected static String fileUpload(String key, File file, String filePathName, String container) {
		return FileService.fileUpload(key, file, filePathName, container);
	}

	protected static void fileDownLoad(String appId, String fileNo, String filePathName, String container, String randomPwd) {
		FileService.fileDownLoad(appId, fileNo, filePathName, container, randomPwd);
	}

	/**
	 * Makes up to six attempts five seconds apart, retrying only on OpenBankFileNotFoundException;
	 * any other exception ends the loop at once. After the sixth miss it throws
	 * DOWNLOAD_FILE_SERVER_FAIL, and at most five sleeps add about 25 seconds. An interrupted
	 * sleep prints the stack trace and goes on to the next attempt.
	 */
	protected static void filePollingDownLoad(String appId, String fileNo, String filePathName, String container, String randomPwd) {
		for (int i = 1; i <= 6;i++) {
			try {
				FileService.fileDownLoad(appId, fileNo, filePathName, container, randomPwd);
				log.debug("第{}次下载成功", i);
				break;
			} catch (OpenBankFileNotFoundException e) {
				log.debug("第{}次下载失败", i);
				if (i == 6) {
					throw new OpenBankSdkException(ExceptionEnum.DOWNLOAD_FILE_SERVER_FAIL, e.getMessage());
				}
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * The signing service is chosen from the signMethod of the config for the request's appId; the
	 * signature, bizData and sort flag go into SignatureData for checking.
	 */
	protected static boolean verifySign(SignRequest signRequest) {
		OpenBankConfig openBankConfig = getOpenBankConfig(signRequest.getAppId());
		SignatureService signatureService = SignatureEnum.getSignatureService(openBankConfig.getSignMethod());
		SignatureData signatureData = new SignatureData();
		signatureData.setOpenBankConfig(openBankConfig);
		signatureData.setSignatureStr(signRequest.getSign());
		signatureData.setData(signRequest.getBizData());
		signatureData.setSort(signRequest.isSortable());
		return signatureService.verify(signatureData);
	}

	/**
	 * Builds the same SignatureData as verifySign but without a signature string and returns the
	 * service's new signature.
	 */
	protected static String sign(SignRequest signRequest) {
		OpenBankConfig openBankConfig = getOpenBankConfig(signRequest.getAppId());
		SignatureService signatureService = SignatureEnum.getSignatureService(openBankConfig.getSignMethod());
		SignatureData signatureData = new SignatureData();
		signatureData.setOpenBankConfig(openBankConfig);
		signatureData.setData(signRequest.getBizData());
		signatureData.setSort(signRequest.isSortable());
		return signatureService.sign(signatureData);
	}

	/**
	 * Passes the query to FileService and returns its response.
	 */
	protected static FileRsp queryFiles(GetFile file) {
		return FileService.queryFiles(file);
	}

	/**
	 * Passes the order file request to FileService and returns its result string.
	 */
	protected String downFile(OrderFileRequest request){
		return FileService.downOrderFile(request);
	}

	/**
	 * Passes the task name and download path to FileService.queryProgres and returns its progress
	 * list.
	 */
	protected List<Progress> queryProgress(String taskName, String downPath) {
		return FileService.queryProgres(taskName, downPath);
	}
}
