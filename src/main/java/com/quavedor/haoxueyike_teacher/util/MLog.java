/*
 * Thin wrappers over android.util.Log at debug, warning and error level; String.valueOf turns a
 * null message into the text "null".
 */
package com.quavedor.haoxueyike_teacher.util;

import android.util.Log;

/**
 * 日志输出
 */
public class MLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
