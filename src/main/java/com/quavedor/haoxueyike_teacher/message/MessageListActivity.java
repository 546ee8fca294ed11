/*
 * Message list screen. The generic refreshable list activity handles layout, paging and empty
 * state, and this subclass supplies only a MessageListDelegate, which ignores the intent and
 * settings. Its onStart just calls the parent, which starts the fetch.
 */
package com.quavedor.haoxueyike_teacher.message;

import android.content.Intent;

import com.quavedor.haoxueyike_teacher.http.bean.MessageItem;
import com.quavedor.haoxueyike_teacher.message.base.NetworkRefreshableListActivity;

import java.util.HashMap;
import java.util.Map;

public class MessageListActivity extends NetworkRefreshableListActivity<MessageListDelegate, MessageItemViewHolder, MessageItem> {
 
    private static final String UN_READ_MESSAGE_COUNT = "1";
    private static final String READ_MESSAGE_COUNT = "2";
    private Map<String, Integer> messageCount;

    public MessageListActivity() {
        messageCount = new HashMap<>();
    }
    int sumMessageCount;

    @Override
    protected MessageListDelegate createDelegate(Intent intent, Settings settings) {
        return new MessageListDelegate();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
