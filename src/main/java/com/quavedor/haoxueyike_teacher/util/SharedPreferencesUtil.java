/*
 * Reads and writes string and int values in one private preferences file, reached through the
 * application context so callers need no Context of their own. Saves use apply, which updates the
 * in-memory values at once and writes to disk in the background.
 */
package com.quavedor.haoxueyike_teacher.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavedor.haoxueyike_teacher.TeacherApplication;

/**
 * 应用的键值存储
 */
public class SharedPreferencesUtil {

    private static final String PREFERENCES_NAME = "teacher_preferences";

    private static SharedPreferences getPreferences() {
        return TeacherApplication.getsApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void saveString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        // SharedPreferences throws ClassCastException if the key holds a non-int value, such as a
        // string saved with saveString.
        return getPreferences().getInt(key, defValue);
    }

    public static void saveInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }
}
