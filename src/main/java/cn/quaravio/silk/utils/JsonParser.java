/*
 * Converts JSON to objects and back with one shared default Gson, so toJson leaves out fields
 * whose value is null.
 */
package cn.quaravio.silk.utils;

import com.google.gson.Gson;

/**
 * JSON 与对象的互相转换（Gson）
 */
public class JsonParser {

    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    /**
     * parse is an alias of fromJson.
     */
    public static <T> T parse(String json, Class<T> type) {
        return fromJson(json, type);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
