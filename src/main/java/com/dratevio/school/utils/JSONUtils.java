package com.dratevio.school.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * JSON with Gson. Java, so Kotlin callers get platform types and may treat a result as nullable
 * or not.
 */
public class JSONUtils {
    private static final Gson GSON = new Gson();

    public static String toJSON(Object object) {
        return GSON.toJson(object);
    }

    /** Null when json is null or empty, or does not parse into clazz. */
    public static <T> T toObject(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return toObject(json, clazz);
    }
}
