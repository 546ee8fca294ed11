/*
 * Sends GET and POST requests through one shared AsyncHttpClient and turns each reply into a
 * CommonProtocol handed to an HttpCallback. Both paths first check connectivity and, when offline,
 * fail at once with a toast and a failure result built from a fixed message. Otherwise the text
 * body is parsed and its raw "data" field is copied into info. Code 1 goes to onSuccess, while any
 * other code toasts the server message and goes to onFailure. Empty bodies and parse errors are
 * sent into the handler's own onFailure, so they share the transport-failure path; a null callback
 * is allowed throughout.
 */
package com.quavedor.haoxueyike_teacher.http;

import android.text.TextUtils;

import com.quavedor.haoxueyike_teacher.TeacherApplication;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.MLog;
import com.quavedor.haoxueyike_teacher.util.NetworkUtil;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import java.util.concurrent.Executors;

/**
 * 请求网络回来的数据统一这里设置请求标志，封装为callback
 *
 */
public class HttpClient {
    /**
     * Compared against the reply's code field; every other value is handled as a failure.
     */
    static final int API_CODE_SUCCESS = 1;
    public final static String NETWORK_ERROR_MESSAGE = "网络连接异常！";

    private static final String TAG = HttpClient.class.getSimpleName();
    /**
     * Shared by get and post for the whole process, so the single-thread pool set below applies to
     * both.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(); //实例化对象

    static {
        // The client shares one HttpContext among all its requests, so they run one at a time.
        client.setThreadPool(Executors.newSingleThreadExecutor());
    }

    public static void get(final String url, final HttpCallback callback) {
        // Offline requests never reach the client; the callback still receives a failure result
        // carrying the fixed network message.
        if (!NetworkUtil.isNetworkConnected(TeacherApplication.getsApplicationContext())) {
            ToastUtil.show(NETWORK_ERROR_MESSAGE);
            if (callback != null) {
                callback.onFailure(CommonProtocol.build(NETWORK_ERROR_MESSAGE));
            }
            return;
        }
        MLog.d(TAG, "Request Start | " + url);

        client.get(url,null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MLog.w("Request Failed: " + url, "Network error: " + responseString);
                ToastUtil.show(NETWORK_ERROR_MESSAGE);
                try {
                    if (callback != null) {
                        // A transport failure passes the server's error body as the message when
                        // there is one, otherwise the fixed "Network error." text; exceptions from
                        // the callback are caught here and only logged.
                        callback.onFailure(CommonProtocol.build(TextUtils.isEmpty(responseString) ? "Network error." : responseString));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MLog.w(TAG, e.toString());
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                MLog.d(TAG, "Request Finished | " + url + " : " +  responseString);
                if (!TextUtils.isEmpty(responseString)) {
                    try {
                        // The body is read twice: into the CommonProtocol bean for code and
                        // message, and as a JSONObject so info keeps the "data" field as raw text
                        // (an empty string when absent) for the caller to parse into its own bean.
                        CommonProtocol result = JsonUtil.json2Bean(responseString, CommonProtocol.class);
                        JSONObject responseData = new JSONObject(responseString);
                        result.info = responseData.optString("data");

                        if (API_CODE_SUCCESS == result.code) {
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        } else {
                            // A non-success code shows the server's message to the user before the
                            // callback gets the same result.
                            ToastUtil.show(result.message);
                            if (callback != null) {
                                callback.onFailure(result);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        MLog.w(TAG, e.toString());
                        // Any exception in this block, including one thrown by the caller's
                        // onSuccess or onFailure, lands here and is passed to this handler's
                        // onFailure, which toasts the network message and builds a result from the
                        // raw body.
                        onFailure(statusCode, headers, responseString, null);
                    }
                } else {
                    // An empty body on a success status is handled like a transport failure, so
                    // the callback gets "Network error.".
                    onFailure(statusCode, headers, responseString, null);
                }
            }
        });
    }

    /**
     * Same flow as get, except the parameters travel as the POST body; replies are classified
     * exactly as in get.
     */
    public static void post(final String url, final RequestParams params, final HttpCallback callback) {
        if (!NetworkUtil.isNetworkConnected(TeacherApplication.getsApplicationContext())) {
            ToastUtil.show(NETWORK_ERROR_MESSAGE);
            if (callback != null) {
                callback.onFailure(CommonProtocol.build(NETWORK_ERROR_MESSAGE));
            }
            return;
        }
        MLog.d(TAG, "Post request Start: URL: " + url);

        client.post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MLog.w("Post Request Failed: " + url, "Network error: " + responseString);
                ToastUtil.show(NETWORK_ERROR_MESSAGE);
                try {
                    if (callback != null) {
                        callback.onFailure(CommonProtocol.build(TextUtils.isEmpty(responseString) ? "Network error." : responseString));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MLog.w(TAG, e.toString());
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                MLog.d(TAG, "Post Request Finished| " + url + " : " +  responseString);
                if (!TextUtils.isEmpty(responseString)) {
                    try {
                        CommonProtocol result = JsonUtil.json2Bean(responseString, CommonProtocol.class);
                        JSONObject responseData = new JSONObject(responseString);
                        result.info = responseData.optString("data");

                        if (API_CODE_SUCCESS == result.code) {
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        } else {
                            ToastUtil.show(result.message);
                            if (callback != null) {
                                callback.onFailure(result);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        MLog.w(TAG, e.toString());
                        onFailure(statusCode, headers, responseString, null);
                    }
                } else {
                    onFailure(statusCode, headers, responseString, null);
                }
            }
        });
    }

    /**
     * onSuccess is called only for code 1; onFailure covers offline, transport, parse and
     * non-success cases.
     */
    public interface HttpCallback {
        void onSuccess(CommonProtocol data);

        void onFailure(CommonProtocol data);
    }
}
