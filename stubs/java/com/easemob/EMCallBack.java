// Stand-in for the chat SDK's callback (not served): how EMChatManager reports an operation's outcome.
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
