/*
 * Pairs each SDK error with a six-digit code and a message template, and fills the template
 * through the package-private format for the exception classes in this package. The fourth digit
 * groups the codes: 1 config, 2 service calls, 3 security, 4 files, 5 receipt files.
 */
package com.pingan.openbank.api.sdk.exception;

/**
 * SDK错误码：code 与消息模板（%s 处填入参数）
 */
public enum ExceptionEnum {

    CONFIG_NULL_ERROR("800101", "配置信息为空：%s"),
    CONFIG_PATH_ERROR("800102", "配置文件读取失败：%s"),
    CONFIG_PARAM_ERROR("800103", "配置参数%s不能为空，配置：%s"),
    CONFIG_EXIST_APPID_ERROR("800104", "配置已存在：%s"),
    CONFIG_EXIST_MANY_ERROR("800105", "存在多个配置，请指定appId或配置文件路径"),
    CONFIG_NOT_INIT_ERROR("800106", "配置未初始化"),
    MUST_INIT("800107", "SDK未初始化，请先初始化"),
    NOT_SUPPORT_OPERATION("800108", "不支持的操作"),

    SERVER_ERROR("800201", "调用服务失败：%s"),
    SERVER_TOKEN_ERROR("800202", "获取accessToken失败"),
    HEADER_ERROR("800203", "请求头处理失败"),
    RESULT_RESOLVING_ERROR("800204", "报文解析失败"),

    SERCURITY_JWT_ERROR("800301", "签名失败"),
    SERCURITY_JWE_EN_ERROR("800302", "报文加密失败"),
    SERCURITY_JWE_DE_ERROR("800303", "报文解密失败"),
    SERCURITY_CHECK_ERROR("800304", "验签异常"),
    SERCURITY_CHECK_FAIL("800305", "验签失败"),
    SDK_API_SIGN_FAIL("800306", "外部请求验签失败"),

    UPLOAD_FILE_NULL("800401", "上传文件为空：%s"),
    UPLOAD_FILE_FAIL("800402", "文件处理失败：%s"),
    UPLOAD_UNSUPPORTED_ENCODING_EXCEPTION("800403", "不支持的编码"),
    DOWNLOAD_FILE_FAIL("800404", "文件下载失败：%s"),
    DOWNLOAD_FILE_SERVER_FAIL("800405", "文件下载服务异常：%s"),

    SDK_QUERY_FILE_PATH_FAIL("800501", "回单文件查询失败：%s"),
    SDK_DOWN_FILE_PATH_FAIL("800502", "回单文件下载失败：%s"),
    SDK_DOWN_FILE_EMPTY_PATH_FAIL("800503", "下载目录不能为空%s"),
    SDK_DOWN_FILE_Task_EMPTY_PATH_FAIL("800504", "任务名称不能为空%s"),
    SDK_DOWN_FILE_Task_EMPTY_FAIL("800505", "未找到下载任务：%s");

    private final String code;
    private final String message;

    ExceptionEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 按模板填入参数：缺少的 %s 填空串，模板无 %s 时参数接在后面
     */
    String format(Object... args) {
        // With limit -1, split keeps trailing empty pieces, so a template that ends in %s still
        // counts the hole; CONFIG_PARAM_ERROR splits into three pieces, giving holes = 2.
        int holes = message.split("%s", -1).length - 1;
        if (holes == 0) {
            // Only the first argument is appended, after a full-width colon; format() with no
            // arguments, or format(msg) with a null msg (one null element), returns the template
            // unchanged.
            return args.length == 0 || args[0] == null ? message : message + "：" + args[0];
        }
        Object[] filled = new Object[holes];
        for (int i = 0; i < holes; i++) {
            // Missing or null arguments become empty strings and extra arguments are dropped, so
            // CONFIG_PARAM_ERROR with only "appId" puts appId in the first hole and nothing in the
            // second.
            filled[i] = i < args.length && args[i] != null ? args[i] : "";
        }
        return String.format(message, filled);
    }
}
