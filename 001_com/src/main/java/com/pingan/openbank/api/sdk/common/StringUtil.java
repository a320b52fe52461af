/*
 * Offers null-or-empty string checks and JSON conversion through one shared Jackson ObjectMapper,
 * which is safe to share across threads once it is configured. areNotEmpty is true only when at
 * least one value is given and none is null or empty. writeJsonObject returns a String unchanged,
 * without JSON quoting, and serializes anything else.
 */
package com.pingan.openbank.api.sdk.common;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 字符串与JSON工具
 */
public class StringUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean areNotEmpty(String... values) {
        if (values == null || values.length == 0) {
            return false;
        }
        for (String value : values) {
            if (isEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 对象转JSON字符串，字符串原样返回
     */
    public static String writeJsonObject(Object object) throws Exception {
        if (object instanceof String) {
            return (String) object;
        }
        return MAPPER.writeValueAsString(object);
    }

    public static <T> T readJsonObject(String json, TypeReference<T> type) throws Exception {
        return MAPPER.readValue(json, type);
    }
}
