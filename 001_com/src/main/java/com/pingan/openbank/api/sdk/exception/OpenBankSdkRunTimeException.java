/*
 * Unchecked SDK error built only from an ExceptionEnum: the code is copied from the enum, and the
 * message is its template filled with up to two arguments.
 */
package com.pingan.openbank.api.sdk.exception;

/**
 * SDK运行时异常，消息由错误码模板与参数组成
 */
public class OpenBankSdkRunTimeException extends RuntimeException {

    private final String code;

    public OpenBankSdkRunTimeException(ExceptionEnum e) {
        super(e.format());
        this.code = e.getCode();
    }

    public OpenBankSdkRunTimeException(ExceptionEnum e, String arg) {
        super(e.format(arg));
        this.code = e.getCode();
    }

    /**
     * Fills two holes, as CONFIG_PARAM_ERROR has; a one-hole template drops arg2, and a template
     * with no hole appends only arg1.
     */
    public OpenBankSdkRunTimeException(ExceptionEnum e, String arg1, String arg2) {
        super(e.format(arg1, arg2));
        this.code = e.getCode();
    }

    public OpenBankSdkRunTimeException(ExceptionEnum e, Throwable cause) {
        super(e.format(), cause);
        this.code = e.getCode();
    }

    public OpenBankSdkRunTimeException(ExceptionEnum e, String arg, Throwable cause) {
        super(e.format(arg), cause);
        this.code = e.getCode();
    }

    public String getCode() {
        return code;
    }
}
