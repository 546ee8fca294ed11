/*
 * Parses JSON text into an instance of a given class with one shared Gson instance, logging the
 * input and returning null whenever parsing throws.
 */
package com.quavedor.haoxueyike_teacher.util;

import com.google.gson.Gson;

/**
 * JSON转换，解析失败时返回null
 */
public class JsonUtil {

    private static final String TAG = JsonUtil.class.getSimpleName();
    private static final Gson gson = new Gson();

    public static <T> T json2Bean(String json, Class<T> cls) {
        try {
            return gson.fromJson(json, cls);
        } catch (Exception e) {
            MLog.w(TAG, "Invalid json: " + json);
            return null;
        }
    }
}
