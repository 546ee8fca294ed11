/*
 * Runs an embedded HTTP server on localhost port 8899. It serves files from an app folder on
 * external storage and answers key requests for HLS playback. initServer builds and starts the
 * server on a worker thread, then passes the server, or null on failure, to a callback on the main
 * thread. serve intercepts requests whose path contains the check action and replies with a
 * per-course key as plain text. Every other request falls through to SimpleWebServer's file
 * serving.
 */
package com.quavedor.haoxueyike_teacher.video.hls.server;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quavedor.haoxueyike_teacher.TeacherApplication;
import com.quavedor.haoxueyike_teacher.util.MLog;
import com.quavedor.haoxueyike_teacher.util.Md5Util;
import com.quavedor.haoxueyike_teacher.util.StorageManager;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.util.List;

public class HlsServer extends SimpleWebServer {

    public static final String HLS_CHECK_ACTION = "hlscheck";
    /**
     * Must stay in step with BIND_HOST and PORT. The player compares video URLs against this
     * prefix to decide whether to start the server before playback.
     */
    public static final String LOCAL_HOST = "http://localhost:8899";
    private static final int PORT = 8899;
    private static final String BIND_HOST = "localhost";
    private static final String TAG = HlsServer.class.getSimpleName();

    /**
     * Constructs an HTTP server on given port.
     */
    public HlsServer(String host, int port, File wwwroot, boolean quiet) {
        super(host, port, wwwroot, quiet);
    }

    /**
     * Constructs an HTTP server on given port.
     */
    public HlsServer(String host, int port, List<File> wwwroots, boolean quiet) {
        super(host, port, wwwroots, quiet);
    }



    @Override
    public Response serve(IHTTPSession session) {


        String uri = session.getUri();
        // This is a substring test anywhere in the path. A file path that contains the action word
        // therefore gets a key back instead of the file.
        if (!TextUtils.isEmpty(uri) && uri.contains(HLS_CHECK_ACTION)){
            String hlsKey = getHlsKey(uri);
            return newFixedLengthResponse(Response.Status.OK, NanoHTTPD.MIME_PLAINTEXT,hlsKey);
        }
        return super.serve(session);
    }

    /**
     * 获取课程钥匙串值
     * @param uri 请求网址
     * @return 钥匙串值
     */
    private static String getHlsKey(String uri) {
        // The course id is the last non-empty segment, because Java's split drops trailing empty
        // strings: both /hlscheck/42 and /hlscheck/42/ give 42. The key is the 16 characters at
        // indices 8 to 23 of the MD5 string of the id plus a fixed suffix, so the same id always
        // yields the same key.
        String[] segments = uri.split("/");
        String courseId = segments[segments.length - 1];
        String hlsKey = Md5Util.md5(courseId+"_encrypt_hls_hx").substring(8,24);
        MLog.d(TAG, "HLS key generated");
        return hlsKey;
    }

    /**
     * 创建本地服务器
     *
     * @param onSeverCallback 创建结果回调
     */
    public static void initServer(final OnServerCallback onSeverCallback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception from construction or start, such as the port already being bound,
                // leaves server null so the callback sees the failure.
                NanoHTTPD server = null;
                try {
                    server = new HlsServer(BIND_HOST, PORT, getRootDirectory(), true);
                    server.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    server = null;
                }
                //回调到主线程中
                final NanoHTTPD finalServer = server;
                // Posting to the main looper lets the callback touch views and finish an Activity
                // safely on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onSeverCallback.onCreated(finalServer);
                    }
                });
            }
        }).start();

    }

    /**
     * 获取根目录
     *
     * @return 根目录
     */
    private static File getRootDirectory() {
        // Returns null when no external storage path is reported, or when the haoxue_teacher
        // folder neither exists nor can be created.
        File file = null;
        String storageDirectory = StorageManager.getInstance(TeacherApplication.getsApplicationContext())
                .getExternalStorageDirectory();
        if (!TextUtils.isEmpty(storageDirectory)) {
            String content = storageDirectory + "/haoxue_teacher/";
            File contentFile = new File(content);
            if (contentFile.exists() || contentFile.mkdirs()) {
                file = new File(content);
            }
        }
        return file;
    }


    /**
     * 服务器创建回调
     */
    public interface OnServerCallback {
        void onCreated(NanoHTTPD server);
    }
}
