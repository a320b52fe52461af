/*
 * Names the two ways to initialize, API and H5, each with the same text value.
 */
package com.pingan.openbank.api.sdk.enums;

/**
 * 初始化方式
 */
public enum InitTypeEnum {

    API("API"),
    H5("H5");

    private final String initType;

    InitTypeEnum(String initType) {
        this.initType = initType;
    }

    public String getInitType() {
        return initType;
    }
}
