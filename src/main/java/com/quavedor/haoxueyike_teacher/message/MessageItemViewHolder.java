/*
 * Binds one message item to a list row and turns a tap into the same jump a push notification
 * makes. bindData renders the alert text and a tinted, underlined link label as HTML, fills in the
 * time and shows the icon for status 0. onClick confirms the message and calls JumpToAction with
 * the item's stored jump type, target and title.
 */
package com.quavedor.haoxueyike_teacher.message;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.MessageItem;
import com.quavedor.haoxueyike_teacher.jpush.JumpToAction;
import com.quavedor.haoxueyike_teacher.message.base.DataBindingViewHolder;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;

public class MessageItemViewHolder extends DataBindingViewHolder<MessageItem> implements View.OnClickListener {
    private TextView notificationTime;

    private TextView nickname;
    private ImageView messageIcon;

    private MessageItem messageItem;

    public MessageItemViewHolder(View itemView) {
        super(itemView);
        notificationTime = (TextView) itemView.findViewById(R.id.notification_time);
        nickname = (TextView) itemView.findViewById(R.id.nickname);
        messageIcon = (ImageView) itemView.findViewById(R.id.message_icon);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bindData(MessageItem item, int pos, int type) {
        // Kept so that onClick acts on the item last bound to this reused row.
        messageItem = item;
        String result = "<font color=#999999>" + item.content.alert + ", " + "</font>"
                + " <font color=#2ACBD8><u>" + itemView.getResources().getString(R.string.see_notification) + "<u></font>";
        nickname.setText(Html.fromHtml(result));
        notificationTime.setText(item.create_time);

        // Reset to hidden first because the row is reused; otherwise an icon shown for a status 0
        // item would stay visible for later items.
        messageIcon.setVisibility(View.GONE);
        if (item.status == 0) {
            messageIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Both callbacks are empty, and the jump below does not wait for this request.
        NetApi.confirmNotification(messageItem.id, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol response) {

            }

            @Override
            public void onFailure(CommonProtocol response) {

            }
        });
        JumpToAction.jumpTo(view.getContext(), messageItem.content.extras.jump_type, messageItem.content.extras.jump_to, messageItem.content.title);
    }
}
