/*
 * Builds signed requests for the REST server. apiGet packs every field into one query string, and
 * apiPost puts the same fields into RequestParams for a POST to the base URL plus method. Both
 * stamp the current Unix time in seconds, sign the post data with it, and attach the token read
 * from shared preferences under "token", which UserInfo.save writes.
 */
package com.quavedor.haoxueyike_teacher.http;

import com.quavedor.haoxueyike_teacher.util.Md5Util;
import com.quavedor.haoxueyike_teacher.util.SharedPreferencesUtil;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Restful 接口共通逻辑处理类。
 */
public class Constants {


    private static final String SEVER_URL = System.getProperty("server.url", "http://api.example/t/");
    private static final String APP_ID = "YOUR_APP_ID"; // API ID
    private static final String ACCESS_KEY = "YOUR_ACCESS_KEY"; // APIKEY

    /**
     * Placeholders in order are method path, appId, ts, sign, URL-encoded params and token; only
     * params is encoded, and the token goes in as stored.
     */
    private static final String API_FORMAT_GET = SEVER_URL + "%s?appId=%s&ts=%s&sign=%s&params=%s&token=%s";

    static String apiGet(String method, String postData) {
        String timeStamp = getTimestampString();
        String api = null;
        try {
            api = String.format(API_FORMAT_GET, method, APP_ID, timeStamp, generateSignature(postData, timeStamp),
                    URLEncoder.encode(postData, "UTF-8"), SharedPreferencesUtil.getString("token", ""));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this path is not expected; if it is
            // reached, apiGet returns null.
            e.printStackTrace();
        }
        return api;
    }

    static PostData apiPost(String method, String postData) {
        PostData data = new PostData();
        data.url = SEVER_URL + method;
        String timeStamp = getTimestampString();
        RequestParams params = new RequestParams();
        params.put("appId", APP_ID);
        params.put("ts", timeStamp);
        params.put("sign", generateSignature(postData, timeStamp));
        params.put("params", postData);
        params.put("token", SharedPreferencesUtil.getString("token", ""));
        data.params = params;
        return data;
    }

    private static String generateSignature(String postData, String timeStamp) {
        // The payload's own digest is placed after the app id, key and timestamp and hashed again,
        // so the sign is bound to both this payload and the ts value sent beside it.
        return Md5Util.md5(APP_ID + ACCESS_KEY + timeStamp + Md5Util.md5(postData));
    }

    private static String getTimestampString() {
        // Integer division truncates, e.g. 1234999 ms gives "1234".
        long timeStamp = System.currentTimeMillis() / 1000; // seconds
        return Long.toString(timeStamp);
    }

    static class PostData {
        String url;
        RequestParams params;
    }
}
