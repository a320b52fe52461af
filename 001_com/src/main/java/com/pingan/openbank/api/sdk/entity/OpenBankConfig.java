/*
 * Mutable settings object for the gateway client: app credentials and keys, token interval and
 * scope, base and file URLs, signing and encryption choices, proxy, CA certificate options, and a
 * cached access token. Defaults come from the field initializers: config path from ApiConstant,
 * token interval 120, SM2 signing, encryption on with SM4, container 01, proxy off. All setters
 * assign directly except setTokenInterval and setScope, which treat empty input specially. Nothing
 * checks that related settings agree, such as proxy host with enableProxy.
 */
package com.pingan.openbank.api.sdk.entity;

import com.pingan.openbank.api.sdk.common.StringUtil;
import com.pingan.openbank.api.sdk.constant.ApiConstant;

public class OpenBankConfig {

    // 获取 Token 的账号信息
    private String configPath = ApiConstant.DEFAULT_CONFIG_PATH;
    private String appPrivateKey;
    private String appId;
    private String appSecret;
    private String publicKey;
    /**
     * Boxed Long returned by the getter, but it is only set from a String; no unit is fixed here.
     */
    private Long tokenInterval = 120L;
    private String scope;
    private String baseUrl;
    private String userCode;
    /**
     * A plain string, not SignMethodEnum, so any value is accepted; default SM2.
     */
    private String signMethod = "SM2";
    /**
     * On by default: a caller who sets nothing gets encrypt true with encryptMethod SM4.
     */
    private boolean encrypt = true;
    private String encryptMethod = "SM4";
    /**
     * 配置文件上传地址
     */
    private String fileUploadUrl ;
    /**
     * 配置文件下载地址
     */
    private String fileDownLoadUrl ;
    /**
     * 文件存放容器 配置项
     */
    private String container = "01";

    /**
     * 是否启用代理
     */
    private boolean enableProxy = false;
    /**
     * 代理服务器
     */
    private String proxyHost;
    /**
     * 代理端口
     */
    private int proxyPort;
    /**
     * accessToken
     */
    private String accessToken;
    /**
     * pfx证书路径
     */
    private String pfxPath;
    /**
     * pfx证书密码
     */
    private String pfxPwd;
    /**
     * ca类型
     */
    private String CAType;
    /**
     * 是否使用ca方式
     */
    private boolean isUseCA;

    /**
     * 查询文件url
     */
    private String queryOrderFileUrl;
    /**
     * 下载文件url
     */
    private String fileDownLoadOrderFileUrl;
    /**
     * 获取下载文件地址
     * @return
     */
    public String getFileDownLoadUrl() {
        return fileDownLoadUrl;
    }
    /**
     * 设置下载文件地址
     * @param fileDownLoadUrl
     */
    public void setFileDownLoadUrl(String fileDownLoadUrl) {
        this.fileDownLoadUrl = fileDownLoadUrl;
    }
    /**
     * 获取上传文件地址
     * @return
     */
    public String getFileUploadUrl() {
        return fileUploadUrl;
    }
    /**
     * 设置上传文件地址
     * @param fileUploadUrl
     */
    public void setFileUploadUrl(String fileUploadUrl) {
        this.fileUploadUrl = fileUploadUrl;
    }

    /**
     * 获取是否加密
     * @return
     */
    public boolean getEncrypt() {
        return encrypt;
    }

    /**
     * 设置是否加密
     * @param encrypt
     */
    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    /**
     * 获取加密方法
     * @return
     */
    public String getEncryptMethod() {
        return encryptMethod;
    }

    /**
     * 设置加密方法
     * @param encryptMethod
     */
    public void setEncryptMethod(String encryptMethod) {
        this.encryptMethod = encryptMethod;
    }

    /**
     * 获取签名方法
     * @return
     */
    public String getSignMethod() {
        return signMethod;
    }

    /**
     * 设置签名方法
     * @param signMethod
     */
    public void setSignMethod(String signMethod) {
        this.signMethod = signMethod;
    }



    /**
     * 获取用户客户号
     * @return
     */
    public String getUserCode() {
        return userCode;
    }

    /**
     * 设置用户客户号
     * @param userCode
     */
    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getConfigPath() {
        return configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public String getAppPrivateKey() {
        return appPrivateKey;
    }

    public void setAppPrivateKey(String appPrivateKey) {
        this.appPrivateKey = appPrivateKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Returns 120 until setTokenInterval parses a value.
     */
    public Long getTokenInterval() {
        return tokenInterval;
    }

    /**
     * Empty input keeps the prior value; otherwise Long.valueOf parses it, so "60" becomes 60
     * while " 60" or "1.5" throws NumberFormatException. Negative values are accepted.
     */
    public void setTokenInterval(String tokenInterval) {
        if (StringUtil.isEmpty(tokenInterval)) {
            return;
        }

        this.tokenInterval = Long.valueOf(tokenInterval);
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        // null or empty becomes "", so after this call getScope never returns null; before any
        // call it is null.
        if (StringUtil.isEmpty(scope)) {
            this.scope = "";
        } else {
            this.scope = scope;
        }

    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        // Stored verbatim; no trailing slash or scheme is added.
        this.baseUrl = baseUrl;
    }

    public boolean isEnableProxy() {
        return enableProxy;
    }

    public void setEnableProxy(boolean enableProxy) {
        // Only a flag; host and port are stored separately and not checked against it.
        this.enableProxy = enableProxy;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * 0 until set, since int fields default to zero.
     */
    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Stored as given; no expiry is tracked here, and tokenInterval is a separate value.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getPfxPath() {
        return pfxPath;
    }

    public void setPfxPath(String pfxPath) {
        this.pfxPath = pfxPath;
    }

    public String getPfxPwd() {
        return pfxPwd;
    }

    public void setPfxPwd(String pfxPwd) {
        this.pfxPwd = pfxPwd;
    }

    /**
     * CAType and isUseCA are independent; setting one does not change the other.
     */
    public String getCAType() {
        return CAType;
    }

    public void setCAType(String CAType) {
        this.CAType = CAType;
    }

    /**
     * Reads field isUseCA, default false; as a JavaBeans property this pair is named useCA.
     */
    public boolean isUseCA() {
        return isUseCA;
    }

    public void setUseCA(boolean useCA) {
        isUseCA = useCA;
    }
    /**
     * 获取文件存放容器配置项
     * @return
     */
    public String getContainer() {
        return container;
    }
    /**
     * 设置文件存放容器配置项
     * @param container
     */
    public void setContainer(String container) {
        // Overwrites the 01 default; null is stored as is.
        this.container = container;
    }

    public String getQueryOrderFileUrl() {
        return queryOrderFileUrl;
    }

    public void setQueryOrderFileUrl(String queryOrderFileUrl) {
        this.queryOrderFileUrl = queryOrderFileUrl;
    }

    public String getFileDownLoadOrderFileUrl() {
        return fileDownLoadOrderFileUrl;
    }

    public void setFileDownLoadOrderFileUrl(String fileDownLoadOrderFileUrl) {
        // Plain assignment like its query counterpart; the two order-file URLs are set
        // independently.
        this.fileDownLoadOrderFileUrl = fileDownLoadOrderFileUrl;
    }
}
