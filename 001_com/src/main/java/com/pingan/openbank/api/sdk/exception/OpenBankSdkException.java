/*
 * Unchecked SDK error that carries a code beside its message. The enum constructors take the code
 * from the enum and fill its template; the string constructors use the code and message as given.
 */
package com.pingan.openbank.api.sdk.exception;

/**
 * SDK调用异常
 */
public class OpenBankSdkException extends RuntimeException {

    private final String code;

    public OpenBankSdkException(ExceptionEnum e) {
        this(e.getCode(), e.format());
    }

    /**
     * A null msg leaves the template's holes empty, or leaves a template without %s unchanged.
     */
    public OpenBankSdkException(ExceptionEnum e, String msg) {
        this(e.getCode(), e.format(msg));
    }

    public OpenBankSdkException(ExceptionEnum e, Throwable cause) {
        this(e.getCode(), e.format(), cause);
    }

    public OpenBankSdkException(ExceptionEnum e, String msg, Throwable cause) {
        this(e.getCode(), e.format(msg), cause);
    }

    public OpenBankSdkException(String code, String msg) {
        super(msg);
        this.code = code;
    }

    public OpenBankSdkException(String code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
