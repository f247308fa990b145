/*
 * Converts objects to and from JSON through one shared Gson instance.
 */
package com.gallaza.charge.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

/**
 * JSON 转换（Gson）。读入 Object 的数字保留其原文（签名按原文计算）
 */
public class JsonUtil {

    /**
     * Numbers read into Object fields or maps keep their source text, e.g. 10.0 stays 10.0 instead
     * of becoming a double.
     */
    private static final Gson gson = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    public static <T> T fromJson(String json, TypeToken<T> type) {
        return gson.fromJson(json, type.getType());
    }

}
