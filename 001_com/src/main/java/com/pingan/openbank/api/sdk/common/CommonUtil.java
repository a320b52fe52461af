/*
 * Formats the current time with a new SimpleDateFormat on each call, so no formatter is shared.
 */
package com.pingan.openbank.api.sdk.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 公共工具
 */
public class CommonUtil {

    /**
     * 按格式返回当前时间，格式非法时抛出IllegalArgumentException
     */
    public static String localString(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
