/*
 * Pages data through fetchData, which subclasses implement: fetch restarts at start, fetchMore
 * continues at current, and each successful reply advances current by the count
 * onFetchCallback.onSuccess returns. Example: start 0, offset 20, and a reply whose handler
 * returns 20 moves current to 20 for the next fetchMore.
 */
package com.quavedor.haoxueyike_teacher.util;

import com.quavedor.haoxueyike_teacher.http.HttpClient;

public abstract class Fetcher {

    private static final int OFFSET_DEFAULT = 20;

    private int current;

    private int start;
    private int offset;

    private OnFetchCallback onFetchCallback;

    public Fetcher(int start, int offset, OnFetchCallback callback) {
        this.start = start;
        this.offset = offset;
        this.onFetchCallback = callback;
    }

    public Fetcher(OnFetchCallback callback) {
        this(0, OFFSET_DEFAULT, callback);
    }

    public void fetch() {
        current = start;
        fetchData(start, offset, httpCallback);
    }

    public void fetchMore() {
        fetchData(current, offset, httpCallback);
    }

    public void adjustPosition(int currentPostion) {
        // Overrides the position the next fetchMore requests.
        current = currentPostion;
    }

    private HttpClient.HttpCallback httpCallback = new HttpClient.HttpCallback() {
        @Override
        public void onSuccess(CommonProtocol protocol) {
            current += onFetchCallback.onSuccess(current, protocol);
        }

        @Override
        public void onFailure(CommonProtocol protocol) {
            // Failure leaves current unchanged, so fetchMore asks for the same page again; the
            // returned int is ignored.
            onFetchCallback.onFailure(current, protocol);
        }
    };

    protected abstract void fetchData(int start, int offset, HttpClient.HttpCallback callback);

    public interface OnFetchCallback {
        int onSuccess(int currentPostion, CommonProtocol commonProtocol);

        int onFailure(int currentPostion, CommonProtocol commonProtocol);
    }
}
