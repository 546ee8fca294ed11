/*
 * Lazily creates one shared instance that holds the application context, and returns the absolute
 * path of the app's external files directory.
 */
package com.quavedor.haoxueyike_teacher.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 外部存储的位置。没有可用的外部存储时返回空字符串。
 */
public class StorageManager {

    private static StorageManager sInstance;

    private final Context context;

    private StorageManager(Context context) {
        // Keeping only the application context means the long-lived singleton holds no Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that two threads cannot create two instances; the context passed on later
     * calls is ignored.
     */
    public static synchronized StorageManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StorageManager(context);
        }
        return sInstance;
    }

    public String getExternalStorageDirectory() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        File directory = context.getExternalFilesDir(null);
        return directory != null ? directory.getAbsolutePath() : "";
    }
}
