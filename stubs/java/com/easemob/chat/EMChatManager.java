// Stand-in for the chat SDK's manager (not served): accounts kept in memory, a signed-in user, and
// file downloads over plain HTTP.
package com.easemob.chat;

import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class EMChatManager {
    /** Error code for a login without user name or password. */
    private static final int ERROR_INVALID_INPUT = 101;
    /** Error code for a download that fails before an HTTP status is known. */
    private static final int ERROR_IO = -1;

    private static final EMChatManager instance = new EMChatManager();

    /** user name -> password of the accounts created */
    private final Map<String, String> accounts = new HashMap<String, String>();
    private String currentUser;
    /** The user whose conversations have been loaded, or null. */
    private String conversationsLoadedFor;

    public static EMChatManager getInstance() {
        return instance;
    }

    /**
     * This stub accepts any non-empty password, even for a user name never created with
     * createAccountOnServer, and calls back at once on the caller's thread; the real SDK checks
     * the credentials with its server.
     */
    public synchronized void login(String userName, String password, EMCallBack callback) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            callback.onError(ERROR_INVALID_INPUT, "user name or password is empty");
            return;
        }
        currentUser = userName;
        callback.onSuccess();
    }

    /**
     * The account is kept only in this process's memory, unlike the real SDK, which registers it
     * with its server.
     */
    public synchronized void createAccountOnServer(String userName, String password) throws EaseMobException {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            throw new EaseMobException("user name or password is empty");
        }
        if (accounts.containsKey(userName)) {
            throw new EaseMobException("user already exists: " + userName);
        }
        accounts.put(userName, password);
    }

    public synchronized void logout(EMCallBack callback) {
        currentUser = null;
        conversationsLoadedFor = null;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public synchronized void loadAllConversations() {
        if (currentUser == null) {
            throw new IllegalStateException("not logged in");
        }
        conversationsLoadedFor = currentUser;
    }

    /** Downloads on a background thread; the callback is called on that thread. */
    public void downloadFile(final String remoteUrl, final String localPath, final Map<String, String> headers,
                             final EMCallBack callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(localPath);
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(remoteUrl).openConnection();
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                    int code = conn.getResponseCode();
                    if (code < 200 || code >= 300) {
                        callback.onError(code, "HTTP " + code + " " + conn.getResponseMessage());
                        return;
                    }
                    long length = conn.getContentLength();
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buf = new byte[8192];
                        long done = 0;
                        int lastPercent = -1;
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            if (length > 0) {
                                int percent = (int) (done * 100 / length);
                                if (percent != lastPercent) {
                                    lastPercent = percent;
                                    callback.onProgress(percent, null);
                                }
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                } catch (IOException e) {
                    file.delete();
                    callback.onError(ERROR_IO, String.valueOf(e.getMessage()));
                    return;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                callback.onSuccess();
            }
        }).start();
    }
}
