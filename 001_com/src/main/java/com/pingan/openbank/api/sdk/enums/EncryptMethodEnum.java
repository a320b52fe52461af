/*
 * Lists two message encryption methods, each with its text name.
 */
package com.pingan.openbank.api.sdk.enums;

/**
 * 报文加密方式
 */
public enum EncryptMethodEnum {

    JWE("JWE"),
    SM4("SM4");

    private final String encryptMethod;

    EncryptMethodEnum(String encryptMethod) {
        this.encryptMethod = encryptMethod;
    }

    public String getEncryptMethod() {
        return encryptMethod;
    }

    /**
     * 未知或为空时按SM4处理
     */
    public static EncryptMethodEnum getEncryptMethod(String encryptMethod) {
        // Matching is exact and case-sensitive, so "sm4", "jwe" and null all fall through to SM4.
        for (EncryptMethodEnum e : values()) {
            if (e.encryptMethod.equals(encryptMethod)) {
                return e;
            }
        }
        return SM4;
    }
}
