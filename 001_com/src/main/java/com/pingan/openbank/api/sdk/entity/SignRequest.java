/*
 * Carries a message with its signature, for checking an inbound request or signing a response,
 * together with the app, the config file and a flag for sorted signing.
 */
package com.pingan.openbank.api.sdk.entity;

/**
 * 外部请求验签/响应签名请求
 */
public class SignRequest {

    /**
     * 应用appID
     */
    private String appId;
    /**
     * 配置文件路径
     */
    private String configFilePath;
    /**
     * 报文
     */
    private String bizData;
    /**
     * 签名串
     */
    private String sign;
    /**
     * 是否排序后签名/验签
     */
    private boolean sortable;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    public void setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    public String getBizData() {
        return bizData;
    }

    public void setBizData(String bizData) {
        this.bizData = bizData;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Like any boolean field it is false until set.
     */
    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }
}
