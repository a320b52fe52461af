/*
 * Describes one interface call: the app and config file, the path under the base URL (or the H5
 * id), the body, extra headers and the class the reply is parsed into.
 */
package com.pingan.openbank.api.sdk.entity;

import java.util.Map;

/**
 * 接口调用请求
 */
public class SdkRequest {

    /**
     * 应用appID
     */
    private String appId;
    /**
     * 配置文件路径
     */
    private String configFilePath;
    /**
     * 接口名称（baseUrl下的路径），H5调用时为h5Id
     */
    private String interfaceName;
    /**
     * 请求报文：对象、Map或JSON字符串
     */
    private Object body;
    /**
     * 客户自定义请求头
     */
    private Map<String, String> extraHeaders;
    /**
     * 返回报文解析的目标类，为空时返回HttpResult
     */
    private Class<?> targetClass;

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

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    /**
     * Typed as Object so one field can hold a bean, a Map or a JSON string; the setter does not
     * check which kind it gets.
     */
    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    /**
     * The map is kept by reference, so changing it after the call to setExtraHeaders also changes
     * this request's headers.
     */
    public Map<String, String> getExtraHeaders() {
        return extraHeaders;
    }

    public void setExtraHeaders(Map<String, String> extraHeaders) {
        this.extraHeaders = extraHeaders;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public void setTargetClass(Class<?> targetClass) {
        this.targetClass = targetClass;
    }
}
