// Stand-in for the cloud storage client (not served; the service can't be had): told on the main thread when an upload ends.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    /** response is the reply's JSON when info.isOK(), null otherwise. */
    void complete(String key, ResponseInfo info, JSONObject response);
}
