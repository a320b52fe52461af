/*
 * Three-field bean whose @JSONType order makes fastjson emit container, fileNo, appId in that
 * sequence regardless of declaration order, so the JSON text is stable for signing.
 */
package com.pingan.openbank.api.sdk.entity;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * 文件下载接口签名SignVo
 * @Description 因为需要按照顺序的json来签名，定义次序时设置了顺序
 */
@JSONType(orders={"container","fileNo","appId"})
public class DownloadSignVo {
    private String fileNo;
    private String appId;
    // Listed first in JSON despite being declared last.
    private String container;

    public String getFileNo() {
        return fileNo;
    }

    public void setFileNo(String fileNo) {
        this.fileNo = fileNo;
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
}
