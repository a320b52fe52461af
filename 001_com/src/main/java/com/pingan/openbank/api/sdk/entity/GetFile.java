/*
 * Carries the inputs of a receipt file query: the app and config file to use, the account, a
 * transaction code and a date range. Every field is a plain string that nothing here checks, so
 * the date format and whether begin comes before end are left to the code that reads the request.
 */
package com.pingan.openbank.api.sdk.entity;

/**
 * 回单文件查询请求
 */
public class GetFile {

    /**
     * 应用appID
     */
    private String appId;
    /**
     * 配置文件路径
     */
    private String configFilePath;
    /**
     * 账号
     */
    private String account;
    /**
     * 交易码
     */
    private String txnCode;
    /**
     * 开始日期
     */
    private String beginDate;
    /**
     * 结束日期
     */
    private String endDate;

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

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getTxnCode() {
        return txnCode;
    }

    public void setTxnCode(String txnCode) {
        this.txnCode = txnCode;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
