/*
 * Singleton entry point that sends API requests, file transfers and signing calls through the
 * shared AbstractApiClient helpers. Configuration is loaded into the parent's static state by
 * getInstance(T), which reloads it on every call even when the instance already exists, while
 * getInstance() only creates the object. Each request method first picks which configuration to
 * use: an explicit appId, else the request's configFilePath used as the lookup key, else
 * checkAppIdOnlyOne(). That key is then handed to the parent's invoke, upload, download, sign or
 * query routine.
 */
package com.pingan.openbank.api.sdk.client;

import com.alibaba.fastjson.JSON;
import com.pingan.openbank.api.sdk.OpenBankClient;
import com.pingan.openbank.api.sdk.common.StringUtil;
import com.pingan.openbank.api.sdk.common.helper.AbstractApiClient;
import com.pingan.openbank.api.sdk.common.http.HttpResult;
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

public class ApiClient extends AbstractApiClient implements OpenBankClient {
    private static Logger log = LoggerFactory.getLogger(ApiClient.class);

    private static ApiClient instance;

    /**
     * Creates the instance on the first call and loads no configuration itself. It also logs the
     * JVM file encoding and default charset once; later calls return the same object.
     */
    public synchronized static <T> ApiClient getInstance() {
        if (null == instance) {
            if (null == instance) {
                instance = new ApiClient();
                log.info("file.encoding=" + System.getProperty("file.encoding") + " , Default Charset=" + Charset
                    .defaultCharset());
            }
        }
        return instance;
    }


    /**
     * Loads configuration into the parent's static state before returning the instance. The
     * argument may be a Set of paths, a single path String, or a Properties object, which is
     * loaded with an empty second argument. Unlike getInstance(), the load runs on every call, not
     * only the first. Any other argument type, including null, throws CONFIG_PATH_ERROR.
     */
    public synchronized static <T> ApiClient getInstance(T t) {
        // 重新初始化
        if (t instanceof Set) {
            initPropertie((Set<String>) t);
        } else if (t instanceof String) {
            initPropertie((String) t);
        } else if (t instanceof Properties) {
            initPropertie((Properties) t);
        } else {
            log.error("ApiClient初始化失败:没有支持的配置信息");
            throw new OpenBankSdkException(ExceptionEnum.CONFIG_PATH_ERROR, "配置文件不能为空");
        }
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }


    /**
     * Does no setup, because configuration is loaded through the static init calls in
     * initPropertie and not held per instance.
     */
    private ApiClient() {
    }

    private ApiClient(String configPath) {
        init(configPath);
    }

    private ApiClient(Properties properties) {
        init(properties,"");
    }

    private ApiClient(Set<String> configPaths) {
        if (null != configPaths && configPaths.size() > 0) {
            this.init(configPaths);
        }else{
            this.init();
        }
    }

    /**
     * A null or empty Set goes to the no-argument init() instead of the path-based one.
     */
    private static void initPropertie(Set<String> configPaths) {
        if (null != configPaths && configPaths.size() > 0) {
            init(configPaths);
        }else{
            init();
        }
    }

    private static void initPropertie(String configPath) {
        init(configPath);
    }

    private static void initPropertie(Properties properties) {
        init(properties, "");
    }

    @Override
    public <T> T invoke(SdkRequest sdkRequest) {
        // A null request is rejected with CONFIG_NULL_ERROR before any lookup.
        if (sdkRequest == null) {throw new OpenBankSdkException(ExceptionEnum.CONFIG_NULL_ERROR);}
        String path = null;
        String appId = sdkRequest.getAppId();
        // Key resolution: a non-empty appId wins; otherwise a non-empty configFilePath serves as
        // the lookup key; only when both are empty does checkAppIdOnlyOne() pick one.
        if (StringUtil.isEmpty(appId)) {
            String configFilePath = sdkRequest.getConfigFilePath();
            if (StringUtil.isEmpty(configFilePath)) {
                appId = checkAppIdOnlyOne();
            }
            else {
                appId = configFilePath;
            }
        }
        // Whether the body is encrypted comes from the resolved configuration, not from the
        // request.
        boolean encrypt = getOpenBankConfig(appId).getEncrypt();
        path = sdkRequest.getInterfaceName();
        Object body = sdkRequest.getBody();
        Map<String, String> extraHeaders = sdkRequest.getExtraHeaders();
        // The request's connect and read timeouts are forwarded along with the interface name,
        // extra headers and body.
        HttpResult httpResult =
            super.invoke(appId, path, extraHeaders, body, encrypt,sdkRequest.getHttpConnectTimeout(), sdkRequest.getHttpReadTimeout());
        // With a target class, the response data is logged and parsed by fastjson into that type,
        // and empty data yields null. Without a target class, the raw HttpResult is returned.
        // Because T is unchecked, a caller that expects the wrong type gets a ClassCastException
        // at its own assignment.
        if (sdkRequest.getTargetClass() != null) {
        	 String bizContent = httpResult.getData();
             log.info("HTTP请求返回报文：{}",bizContent);
            if (StringUtil.isEmpty(bizContent)) {return null;}
            return (T) JSON.parseObject(bizContent, sdkRequest.getTargetClass());
        }
        return (T) httpResult;
    }

    @Override
    public String fileUpload(FileRequest fileRequest) {
        String appId = fileRequest.getAppId();
        if (StringUtil.isEmpty(appId)) {
            String configFilePath = fileRequest.getConfigFilePath();
            if (StringUtil.isEmpty(configFilePath)) {
                appId = checkAppIdOnlyOne();
            }
            else {
                appId = configFilePath;
            }
        }
        File file = fileRequest.getFile();
        String filePathName = fileRequest.getFilePathName();
        return AbstractApiClient.fileUpload(appId, file, filePathName, null);
    }

    @Override
    public void fileDownLoad(FileRequest fileRequest) {
        String appId = fileRequest.getAppId();
        String fileNo = fileRequest.getFileNo();
        String filePathName = fileRequest.getFilePathName();
        // The file number is checked before the configuration key is resolved, so a missing fileNo
        // fails without touching configuration.
        if (StringUtil.isEmpty(fileNo)) {
            log.info("下载文件失败，文件名或者文件编号不能为空！");
            throw new OpenBankSdkException(ExceptionEnum.UPLOAD_FILE_FAIL,"下载文件失败，文件名或者文件编号不能为空");
           }
        if (StringUtil.isEmpty(appId)) {
            String configFilePath = fileRequest.getConfigFilePath();
            if (StringUtil.isEmpty(configFilePath)) {
                appId = checkAppIdOnlyOne();
            }
            else {
                appId = configFilePath;
            }
        }
        OpenBankConfig openBankConfig = getOpenBankConfig(appId);
        String container = fileRequest.getContainer();
        // A container on the request overrides the configured default. For example, an empty
        // request container with a configured "04" takes the polling download. A request container
        // of "01" over a configured "04" takes the direct download.
        container = StringUtil.isEmpty(container)? openBankConfig.getContainer():container;
        if("04".equals(container)){
            super.filePollingDownLoad(appId, fileNo, filePathName, container, fileRequest.getRandomPwd());
        }else{
        	super.fileDownLoad(appId, fileNo, filePathName, container, fileRequest.getRandomPwd());
        }
    }

    @Override
    public boolean outReqVerify(SignRequest signRequest) {
    	boolean verifySign=false;
        String appId = signRequest.getAppId();
        String configFilePath = signRequest.getConfigFilePath();
		// Only a null appId is replaced by configFilePath, and the replacement is written into the
		// request object. An empty-string appId is kept. When both are null, no
		// checkAppIdOnlyOne() fallback happens here.
		if(appId==null && configFilePath!=null){
			signRequest.setAppId(configFilePath);
        }
        verifySign = AbstractApiClient.verifySign(signRequest);
        // A failed check throws SDK_API_SIGN_FAIL, so whenever this method returns, it returns
        // true.
        if (!verifySign) {throw new OpenBankSdkRunTimeException(ExceptionEnum.SDK_API_SIGN_FAIL);}
        return verifySign;
    }

    @Override
    public String outRespSign(SignRequest signRequest) {
        String signStr=null;
        Map<String, Object> signParamMap=new HashMap<String,Object>();
        String bizData=signRequest.getBizData();
        String appId=signRequest.getAppId();
        String configFilePath = signRequest.getConfigFilePath();
        
		// Uses the same null-only appId substitution as outReqVerify; the signature string comes
		// entirely from the parent sign().
		if(appId==null && configFilePath!=null){
			signRequest.setAppId(configFilePath);
        }
        return AbstractApiClient.sign(signRequest);
    }

    @Override
    public <T> T queryOrderFile(GetFile file) {
        String appId = file.getAppId();
        if (StringUtil.isEmpty(appId)) {
            String configFilePath = file.getConfigFilePath();
            if (StringUtil.isEmpty(configFilePath)) {
                appId = checkAppIdOnlyOne();
            }
            else {
                appId = configFilePath;
            }
        }
        // The resolved key is written back into the request because the parent query receives only
        // the request object.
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
            }
            else {
                appId = configFilePath;
            }
        }
        // As in queryOrderFile, the resolved key travels inside the request object to the parent
        // downFile.
        request.setAppId(appId);
        return super.downFile(request);
    }

    @Override
    public <T> T queryProgress(ProgressRequest request) {
        // No configuration key is resolved here; only the task name and download path are passed
        // on.
        return (T) super.queryProgress(request.getTaskName(), request.getDownPath());
    }
}
