/*
 * Converts between JSON strings and objects through one Gson instance built once in the static
 * block; the Type overload serves generic targets such as lists described with TypeToken.
 */
package com.jalritec.yinyueba.common.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonUtils {

    private static Gson gson;
    static {
        gson = new Gson();
    }

    public static <T> T fromJson(String json, Type typeOfT) {

        return gson.fromJson(json, typeOfT);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {

        return gson.fromJson(json, classOfT);
    }

    public static String toJson(Object src) {
        return gson.toJson(src);
    }
}
