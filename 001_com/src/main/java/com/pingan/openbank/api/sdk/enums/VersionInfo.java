/*
 * Holds the SDK version as a single constant whose getVersion returns 1.9.13.
 */
package com.pingan.openbank.api.sdk.enums;

/**
 * SDK版本号
 */
public enum VersionInfo {

    VERSION_1_9_13("1.9.13");

    private final String version;

    VersionInfo(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
