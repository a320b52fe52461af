/*
 * The single value passed to Snowflake is the hash of the runtime name, once as given and once
 * shifted right by 5.
 */
package com.pingan.openbank.api.sdk.common.util;

import java.lang.management.ManagementFactory;

/**
 * ID工具
 */
public class IdUtil {

    /**
     * 机器号取自进程号
     */
    public static Snowflake createSnowflake() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        long pid = name.hashCode();
        return new Snowflake(pid, pid >> 5);
    }
}
