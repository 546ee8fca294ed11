/*
 * Supplies the message list's logic to the generic list activity: rows from the message item
 * layout, pages from NetApi.getMessageList, and items parsed from the response's info JSON.
 */
package com.quavedor.haoxueyike_teacher.message;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.MessageItem;
import com.quavedor.haoxueyike_teacher.message.base.BusinessLogicDelegate;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;

public class MessageListDelegate implements BusinessLogicDelegate<MessageItemViewHolder, MessageItem> {
    public MessageListDelegate() {
    }

    @Override
    public MessageItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // attaches rows itself.
        return new MessageItemViewHolder(inflater.inflate(R.layout.message_list_item_layout, parent, false));
    }

    @Override
    public void doFetch(int from, int offset, HttpClient.HttpCallback httpCallback) {
        NetApi.getMessageList(from, offset, httpCallback);
    }

    @Override
    public MessageItem[] transformData(int from, CommonProtocol response) {
        // The from offset is not used, so every page is parsed the same way. A null result leaves
        // the shown list unchanged in the activity.
        return JsonUtil.json2Bean(response.info, MessageItem[].class);
    }
}
