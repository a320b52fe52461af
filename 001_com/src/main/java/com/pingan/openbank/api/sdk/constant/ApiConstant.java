/*
 * Defines shared string constants: a default config path, the core success code, the
 * reconciliation interface name, and, in the nested Header interface, the request header keys plus
 * a timestamp pattern and a fixed version value.
 */
package com.pingan.openbank.api.sdk.constant;

/**
 * Interface fields are implicitly public, static and final, so each value is a compile-time
 * constant inlined into classes that read it, and those classes must be recompiled after a change.
 */
public interface ApiConstant {
    /**
     * 默认配置文件路径
     */
    static final String DEFAULT_CONFIG_PATH = "conf/config.properties";
    /**
     * cbel返回码
     */
    static final String BEDL_CORE_SUCCESS_FLAG = "000000";
    /**
     * 对账接口标志
     */
    static final String BACK_FILE_INTERFACE_FLAG ="DetailReportQuery";

    /**
     * 请求头部key常量
     */
    public interface Header {
        /**
         * oauth2 认证头部
         */
        String AUTHORIZATION = "Authorization";
        /**
         * appId
         */
        String X_APPID = "x-pab-appID";
        /**
         * 签名
         */
        String X_SIGNATURE = "x-pab-signature";
        /**
         * Carries no doc comment; the key string equals H5Constant.Header.X_GLOBAL_SEQNO.
         */
        String X_GLOBAL_SEQNO = "x-pab-global-seqno";
        /**
         * 时间戳
         */
        String X_TIMESTAMP = "x-pab-timestamp";
        /**
         * 客户端头部信息
         */
        String X_CLIENT_HEADERS = "x-client-headers";
        /**
         * 签名方法
         */
        String X_SIGNMETHOD = "x-pab-signMethod";
        /**
         * 是否加密
         */
        String X_ENCRYPTY = "x-pab-encrypt";
        /**
         * 加密方法
         */
        String X_ENCRYPTYMETHOD = "x-pab-encryptMethod";
        /**
         * 时间戳格式
         */
        String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";
        /**
         * 接口版本
         */
        String X_PAB_VERSION = "x-pab-version";
        /**
         * 接口版本
         */
        String X_PAB_VERSION_Value = "1.8.25-OPTIONAL";
        /**
         * 客户端mac地址
         */
        String X_CLIENT_MAC = "x-client-mac";

        /**
         * 客户端IP
         */
        String X_CLIENT_IP = "x-client-ip";


        /**
         * sdk版本号
         */
        String X_SDK_VERSION = "x-sdk-version";

        /**
         * Undocumented key; its lowercase x-sdk- prefix matches X_SDK_VERSION.
         */
        String X_SDK_SEID = "x-sdk-seid";


    }


}
