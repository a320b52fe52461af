/*
 * Asks for a list of OrderFile entries to be downloaded into downPath, and names the app and
 * config file to use. Nothing here checks that the folder exists or that the list is non-empty.
 */
package com.pingan.openbank.api.sdk.entity;

import java.util.List;

/**
 * 回单文件下载请求
 */
public class OrderFileRequest {

    /**
     * 应用appID
     */
    private String appId;
    /**
     * 配置文件路径
     */
    private String configFilePath;
    /**
     * 文件保存目录（需已存在）
     */
    private String downPath;
    /**
     * 待下载的回单文件
     */
    private List<OrderFile> orderFiles;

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

    public String getDownPath() {
        return downPath;
    }

    public void setDownPath(String downPath) {
        this.downPath = downPath;
    }

    /**
     * The caller's list is kept by reference, so later changes to it show through.
     */
    public List<OrderFile> getOrderFiles() {
        return orderFiles;
    }

    public void setOrderFiles(List<OrderFile> orderFiles) {
        this.orderFiles = orderFiles;
    }
}
