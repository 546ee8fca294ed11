// Stand-in for the cloud storage client (not served; the service can't be had): uploads a file under a key with a token
// by one HTTP POST to the upload host (system property "qiniu.upload.url").
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads a file on a new background thread by one HTTP POST of its raw bytes, with key and token
 * as URL query parameters, to the host in the system property qiniu.upload.url. It then posts the
 * key, a ResponseInfo and the parsed JSON (only on status 200) to the main thread's handler. The
 * options argument is ignored in this stub.
 */
public class UploadManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void put(String filePath, String key, String token, UpCompletionHandler handler, UploadOptions options) {
        put(new File(filePath), key, token, handler, options);
    }

    public void put(final File file, final String key, final String token, final UpCompletionHandler handler,
                    UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                JSONObject response = null;
                try {
                    String host = System.getProperty("qiniu.upload.url", "http://upload.qiniu.com");
                    if (new URL(host).getPath().isEmpty()) {
                        host += "/";
                    }
                    URL url = new URL(host + "?key=" + URLEncoder.encode(key, "UTF-8")
                            + "&token=" + URLEncoder.encode(token, "UTF-8"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    try {
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/octet-stream");
                        conn.setFixedLengthStreamingMode(file.length());
                        OutputStream out = conn.getOutputStream();
                        InputStream in = new FileInputStream(file);
                        try {
                            copy(in, out);
                        } finally {
                            in.close();
                            out.close();
                        }
                        int code = conn.getResponseCode();
                        InputStream body = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        if (body != null) {
                            copy(body, bytes);
                            body.close();
                        }
                        String text = bytes.toString("UTF-8");
                        if (code == 200) {
                            response = new JSONObject(text);
                            info = new ResponseInfo(code, null);
                        } else {
                            info = new ResponseInfo(code, text.isEmpty() ? conn.getResponseMessage() : text);
                        }
                    } finally {
                        conn.disconnect();
                    }
                } catch (IOException | JSONException e) {
                    response = null;
                    info = new ResponseInfo(-1, e.toString());
                }
                final ResponseInfo result = info;
                final JSONObject json = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.complete(key, result, json);
                    }
                });
            }
        }).start();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
