/*
 * Downloads one DownloadItem's URL to its file path with a range-file async HTTP handler,
 * following redirects. Progress events write bytes, total and percentage into the item. They then
 * notify an internal callback and an optional caller callback, at most once per two-second
 * cooldown. Success sets progress to 100 and reports finish, failure reports failure, and cancel
 * aborts every request of this task's own client.
 */
package com.quavedor.haoxueyike_teacher.download;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.quavedor.haoxueyike_teacher.TeacherApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

public class DownloadFileTask {

    private static final String TAG = DownloadFileTask.class.getSimpleName();

    /**
     * Each task owns its own client, so cancel stops only this task's requests.
     */
    private AsyncHttpClient client = new AsyncHttpClient();
    DownloadItem downloadItem;

    public DownloadFileTask(DownloadItem downloadItem){
        this.downloadItem = downloadItem;
        client.setEnableRedirects(true);
    }

    public void cancel(){
        client.cancelAllRequests(true);
    }

    public void execute(){
        execute(null);
    }

    public void execute(DownloadProgressCallback downloadProgressCallback) {
        // Kept in a field because the response handler reads it later; calling execute again
        // replaces it.
        this.outerDownloadProgressCallback = downloadProgressCallback;
        // getDownloadFilePath is called once here, so the subclass must be able to supply the path
        // before the request starts.
        client.get(downloadItem.downloadUrl, new RangeFileAsyncHttpResponseHandler(new File(downloadItem.getDownloadFilePath())) {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                innerDownloadProgressCallback.onFailure(downloadItem);
                if (outerDownloadProgressCallback != null)
                    outerDownloadProgressCallback.onFailure(downloadItem);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // Progress is forced to 100 because throttled updates may have dropped the last
                // progress event.
                downloadItem.progress = 100;
                innerDownloadProgressCallback.onFinished(downloadItem);
                if (outerDownloadProgressCallback != null)
                    outerDownloadProgressCallback.onFinished(downloadItem);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                updateLoading(bytesWritten, totalSize);
            }
        });
    }

    private void updateLoading(long bytesWritten, long totalSize) {
        // While the cooldown flag is set, updates are dropped outright, so current, size and
        // progress can lag the real transfer by up to two seconds.
        if (coolDown) {
            Log.v(TAG, "Update CD... don't update UI too frequently.");
            return;
        }

        downloadItem.current = bytesWritten;
        downloadItem.size = totalSize;
        // Computed in double and then truncated; for example, 1,500 of 4,000 bytes gives 37.5,
        // stored as 37.
        downloadItem.progress = (int) (bytesWritten * 1.0 / totalSize * 100);

        innerDownloadProgressCallback.onLoading(downloadItem);
        if (outerDownloadProgressCallback != null)
            outerDownloadProgressCallback.onLoading(downloadItem);

        Log.d(TAG, "Start to update CD.");
        coolDown = true;
        // The timer is built once and restarted after every reported update; its onFinish clears
        // the flag so the next progress event gets through.
        if (loadingUpdateCountDown == null) {
            loadingUpdateCountDown = new CountDownTimer(COUNT_DOWN_LENGTH, COUNT_DOWN_LENGTH) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    coolDown = false;
                    Log.d(TAG, "CD end.");
                }
            };
        }
        loadingUpdateCountDown.start();
    }

    CountDownTimer loadingUpdateCountDown;
    /**
     * Cooldown length in milliseconds, used as both the timer's duration and its tick interval.
     */
    static final int COUNT_DOWN_LENGTH = 2000;
    boolean coolDown = false;

    DownloadProgressCallback outerDownloadProgressCallback;

    Context context = TeacherApplication.getsApplicationContext();

    /**
     * Each method receives the shared DownloadItem after its fields have been updated; the outer
     * callback is optional and may be null.
     */
    public interface DownloadProgressCallback {
        void onLoading(DownloadItem downloadItem);

        void onFinished(DownloadItem downloadItem);

        void onFailure(DownloadItem downloadItem);
    }

    /**
     * Internal callback, invoked before the outer one on every event.
     */
    InnerDownloadProgressCallback innerDownloadProgressCallback = new InnerDownloadProgressCallback();

    class InnerDownloadProgressCallback implements DownloadProgressCallback {
        @Override
        public void onLoading(DownloadItem downloadItem) {
        }

        @Override
        public void onFinished(DownloadItem downloadItem) {
        }

        @Override
        public void onFailure(DownloadItem downloadItem) {
        }

    }
}
