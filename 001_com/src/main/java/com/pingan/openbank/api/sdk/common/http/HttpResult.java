/*
 * A plain holder that WebUtils fills with the status code, the body and the signature header.
 * toString prints the status and data but leaves the signature out.
 */
package com.pingan.openbank.api.sdk.common.http;

/**
 * HTTP返回结果：状态码、报文、返回签名（x-pab-signature）
 */
public class HttpResult {

    private int status;
    private String data;
    private String sign;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    @Override
    public String toString() {
        return "HttpResult{status=" + status + ", data=" + data + "}";
    }
}
