/*
 * Shows a short toast through the application context, skipping null or empty messages.
 */
package com.quavedor.haoxueyike_teacher.util;

import android.text.TextUtils;
import android.widget.Toast;

import com.quavedor.haoxueyike_teacher.TeacherApplication;

/**
 * 全局Toast，使用应用的Context
 */
public class ToastUtil {

    public static void show(String message) {
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(TeacherApplication.getsApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
