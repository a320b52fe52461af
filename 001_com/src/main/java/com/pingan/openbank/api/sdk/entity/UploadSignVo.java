/*
 * Holds the five string fields that are signed for a file upload.
 */
package com.pingan.openbank.api.sdk.entity;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * 文件上传接口签名SignVo
 * @Description 因为需要按照顺序的json来签名，定义次序时设置了顺序
 */
@JSONType(orders={"fileName","md5","appId","container","fileSize"})
public class UploadSignVo {

    // The order of these declarations does not decide the serialized order; only the orders list
    // in @JSONType does, so editing that list changes the signed text.
    private String fileName;
    private String md5;
    private String appId;
    private String container;
    private String fileSize;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }
}
