/*
 * Base for one upload: run, called on a pool thread, posts the work to the main looper, so
 * subclasses' execute runs on the UI thread. Each task registers on the event bus at construction
 * and unregisters when an event carrying its own key arrives.
 */
package com.quavedor.haoxueyike_teacher.uploader;

import android.os.Handler;
import android.os.Looper;

import com.quavedor.haoxueyike_teacher.util.MLog;

import de.greenrobot.event.EventBus;

public abstract class UploadTask implements Runnable {

    private static final String TAG = UploadTask.class.getSimpleName();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    protected String key;

    public UploadTask(String key) {
        this.key = key;

        EventBus.getDefault().register(this);
    }

    @Override
    public void run() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MLog.d(TAG, "Go task..." + key);
                execute();
            }
        });
    }

    public void onEvent(UploadEvent event) {
        // Events must carry a non-null key.
        if (event.key.equals(key)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public abstract void execute();
}
