package com.pingan.openbank.api.sdk.constant;

/**
 * @Description  接口路径常量
 */
public interface PathConst {
    /**
     * 获取token Api
     */
    String POST_AS_TOKEN_OAUTH2 = "/as/token.oauth2";
    /**
     * 自动登录接口
     */
    String POST_AUTO_LOGIN = "/h5/h5/autologin";
}
