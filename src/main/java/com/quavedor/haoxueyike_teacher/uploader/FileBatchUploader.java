/*
 * Runs upload tasks on a shared pool and counts their outcomes through the event bus. Each enqueue
 * raises the total and shows a progress indicator; tasks report via succeed or fail, which post an
 * UploadEvent tagged with this uploader's host. onEvent counts only events whose host matches, so
 * uploaders sharing a host count each other's events.
 */
package com.quavedor.haoxueyike_teacher.uploader;

import com.quavedor.haoxueyike_teacher.TeacherApplication;
import com.quavedor.haoxueyike_teacher.util.MLog;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Tracks one batch by host. When success plus failure reaches total, it hides the progress,
 * reports once and stops listening.
 */
public class FileBatchUploader {

    private static final String TAG = FileBatchUploader.class.getSimpleName();

    /**
     * Static, so all uploaders share one lazily created pool.
     */
    private static ExecutorService executorService;

    private String host;

    private int total;

    private int success;

    private int failure;

    private Callback callback;

    public FileBatchUploader(String host, Callback callback) {

        this.host = host;
        this.callback = callback;

        EventBus.getDefault().register(this);
    }

    private synchronized ExecutorService getExecutorService() {
        if (executorService == null) {
            // Core size 0, unbounded maximum and a SynchronousQueue: each task gets an idle or new
            // thread at once, and threads idle for 60 seconds exit.
            executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(), Util.threadFactory("Upload Dispatcher", false));
        }
        return executorService;
    }

    public FileBatchUploader enqueue(UploadTask task) {
        // Completion is judged against total, so every task must be enqueued before any task
        // finishes.
        total++;
        ProgressUtil.show(TeacherApplication.getsApplicationContext(), "");
        getExecutorService().execute(task);
        return this;
    }

    public void execute(UploadTask task) {
        // Same as enqueue but returns nothing, so it cannot be chained.
        total++;
        ProgressUtil.show(TeacherApplication.getsApplicationContext(), "");
        getExecutorService().execute(task);
    }

    public void succeed(String key, String result) {
        finishTask(key, Status.SUCCESS, result);
    }

    public void fail(String key, String result) {
        finishTask(key, Status.FAILURE, result);
    }

    /**
     * Only posts; counting happens in onEvent of each registered uploader with an equal host, and
     * tasks with this key unregister.
     */
    public void finishTask(String key, Status status, String result) {
        UploadEvent event = new UploadEvent();
        event.host = host;
        event.key = key;
        event.status = status;
        event.result = result;

        EventBus.getDefault().post(event);
    }

    private void checkResult() {
        if (isFinished()) {
            ProgressUtil.dismiss();

            if (callback != null)
                callback.onComplete(success >= total ? Status.SUCCESS : Status.FAILURE, null);

            // After completion, later events for this host no longer reach this finished batch.
            EventBus.getDefault().unregister(this);
        }
    }

    private boolean isFinished() {
        MLog.d(TAG, "Total: " + total + " | Success: " + success + " | Failure: " + failure);
        // Example: total 2 with one success and one failure gives 2 >= 2, finished.
        return (success + failure) >= total;
    }

    public void onEvent(UploadEvent event) {
        MLog.d(TAG, "Upload event: " + event.key + " | " + event.status);

        // An uploader built with a null host ignores every event and never completes.
        if (host == null || !host.equals(event.host))
            return;

        switch (event.status) {
            case SUCCESS:
                success++;
                break;
            case FAILURE:
            // Anything other than SUCCESS counts as a failure.
            default:
                failure++;
        }
        checkResult();
    }
}
