/*
 * Plain bean bundling an app id, config file path, file number, a java.io.File and a file path
 * string; no logic, all fields null until set.
 */
package com.pingan.openbank.api.sdk.entity;

import java.io.File;

public class FileRequest {
    /**
     * 应用appID
     */
    private String appId;
    /**
     * 配置文件路径
     */
    private String configFilePath;
    /**
     * 文件编号
     */
    private String fileNo;
    /**
     * 上传文件
     */
    private File file;

    /**
     * Undocumented; held separately from file, and nothing here keeps the two consistent.
     */
    private String filePathName;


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

    public String getFileNo() {
        return fileNo;
    }

    public void setFileNo(String fileNo) {
        this.fileNo = fileNo;
    }

    public File getFile() {
        return file;
    }

    /**
     * Stores the File reference only; existence is not checked.
     */
    public void setFile(File file) {
        this.file = file;
    }

    public String getFilePathName() {
        return filePathName;
    }

    public void setFilePathName(String filePathName) {
        this.filePathName = filePathName;
    }
}
