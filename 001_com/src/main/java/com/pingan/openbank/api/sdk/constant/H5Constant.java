/*
 * Header keys for H5 requests, string-equal to their ApiConstant.Header namesakes, plus
 * x-pab-h5ID; there is no Authorization, version, client MAC/IP or SDK key, and no timestamp
 * pattern.
 */
package com.pingan.openbank.api.sdk.constant;

public interface H5Constant {
    /**
     * 请求头部key常量
     */
    public interface Header {
        /**
         * appId
         */
        String X_APPID = "x-pab-appID";
        /**
         * h5Id
         */
        String X_H5ID = "x-pab-h5ID";
        /**
         * 签名
         */
        String X_SIGNATURE = "x-pab-signature";
        /**
         * Undocumented; same key string as ApiConstant.Header.X_GLOBAL_SEQNO, so both sets agree.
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
    }


}
