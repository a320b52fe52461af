/*
 * Holds the result of a receipt file query: a code, where "200" marks success, a message and the
 * list of files found.
 */
package com.pingan.openbank.api.sdk.entity;

import java.util.List;

/**
 * 回单文件查询结果
 */
public class FileRsp {

    /**
     * 返回码，200为成功
     */
    private String code;
    /**
     * 返回信息
     */
    private String msg;
    /**
     * 回单文件列表
     */
    private List<OrderFile> data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Null until set; the list is kept by reference.
     */
    public List<OrderFile> getData() {
        return data;
    }

    public void setData(List<OrderFile> data) {
        this.data = data;
    }
}
