// Stand-in for the cloud storage client (not served; the service can't be had): the outcome of an upload.
package com.qiniu.android.http;

public class ResponseInfo {
    /** The HTTP status, or -1 when no reply came. */
    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200;
    }

    @Override
    public String toString() {
        return "{status: " + statusCode + ", error: " + error + "}";
    }
}
