/*
 * Converts between JSON and objects with two shared Gson instances.
 */
package cn.quaravio.silk.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON与对象互转
 */
public class GsonUtils {

    private static final Gson GSON = new Gson();
    /**
     * serializeNulls writes null fields as "field": null instead of leaving them out; fromJson
     * uses the default instance.
     */
    private static final Gson GSON_WITH_NULL = new GsonBuilder().serializeNulls().create();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    /**
     * 转为JSON，值为null的字段也保留
     */
    public static String toJsonWtihNullField(Object object) {
        return GSON_WITH_NULL.toJson(object);
    }
}
