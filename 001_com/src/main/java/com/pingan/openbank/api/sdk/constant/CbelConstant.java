/*
 * Fixed values for CBEL calls: SDK version and type labels, the success code string, and the log
 * length cap.
 */
package com.pingan.openbank.api.sdk.constant;

public interface CbelConstant {
    /**
     * sdk版本
     */
    static final String SDK_VERSION = "1.0";
    /**
     * sdk类型
     */
    static final String SDK_TYPE = "SDK";
    /**
     * 返回code
     */
    static final String CBEL_SDK_SUCCESS_CODE = "200";
    /**
     * 打印报文最大字符串长度
     */
    static final int LOG_MAX = 5000;
}
