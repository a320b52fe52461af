/*
 * Turns a JSON object into sign plain text: top-level keys in natural String order, each written
 * as key=value and joined with '&', with null values left out.
 */
package com.pingan.openbank.api.sdk.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;
import java.util.TreeMap;

/**
 * 排序签名原文：JSON对象按key排序拼成 k=v&k=v（空值跳过，嵌套值取key排序后的JSON）
 */
public class SignSortUtils {

    public static String getSignPlainText(String json) {
        JSONObject object = JSON.parseObject(json);
        StringBuilder sb = new StringBuilder();
        // TreeMap orders keys by String comparison, so uppercase comes first; for example
        // {b:1,A:"x"} gives A=x&b=1.
        for (Map.Entry<String, Object> entry : new TreeMap<>(object).entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Strings go in raw, without quotes; numbers, arrays and nested objects are
            // serialized, with their map keys sorted.
            sb.append(entry.getKey()).append('=').append(value instanceof String ? value : JSON.toJSONString(value, SerializerFeature.MapSortField));
        }
        return sb.toString();
    }
}
