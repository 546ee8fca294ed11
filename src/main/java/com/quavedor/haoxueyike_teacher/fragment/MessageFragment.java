package com.quavedor.haoxueyike_teacher.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.message.MessageListActivity;
import com.quavedor.haoxueyike_teacher.message.base.NetworkRefreshableListActivity;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the message entry and marks it when there are message counts.
 */
public class MessageFragment extends Fragment implements View.OnClickListener {

    /**
     * Type argument for the count request. The three keys below are keys in the JSON map of the
     * reply.
     */
    private static final String UN_READ_MESSAGE_COUNT = "1";
    private static final String KEY_MESSAGE_ASKING = "11";
    private static final String KEY_MESSAGE_APPLY = "12";
    private static final String KEY_MESSAGE_ADOPT = "13";
    private UserInfo userInfo;
    private Map<String, String> messageCount;
    int sumMessageCount;
    private View notificationItem;
    private ImageView redHot;

    /**
     * Both fields are set in the constructor, so they exist before any lifecycle callback runs.
     */
    public MessageFragment() {
        userInfo = UserInfo.getInstance();
        messageCount = new HashMap<>();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_message, null);
        redHot = (ImageView) rootView.findViewById(R.id.red_hot);
        notificationItem = rootView.findViewById(R.id.notification_item_layout);
        notificationItem.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Any click on the notification item opens the message list with a fixed title and an
        // empty-list text.
        NetworkRefreshableListActivity.Settings settings = NetworkRefreshableListActivity.Settings.build();
        settings.setTitle("消息");
        settings.setEmptyText("暂无消息");
        MessageListActivity.show(v.getContext(), MessageListActivity.class, settings, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        NetApi.getMeassageCount(UN_READ_MESSAGE_COUNT, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                userInfo = UserInfo.getInstance();
                // The dot shows when any count of any type is above zero, so a reply whose counts
                // are all zero hides it.
                sumMessageCount = 0;
                if (!TextUtils.isEmpty(result.info)) {
                    messageCount = JsonUtil.json2Bean(result.info, HashMap.class);
                    // Every present count must be a decimal integer string, or Integer.parseInt
                    // throws. sumMessageCount is reset above, so each reply is summed afresh.
                    if (!TextUtils.isEmpty(messageCount.get(KEY_MESSAGE_ASKING))) {
                        sumMessageCount += Integer.parseInt(messageCount.get(KEY_MESSAGE_ASKING));
                    }
                    if (!TextUtils.isEmpty(messageCount.get(KEY_MESSAGE_APPLY))) {
                        sumMessageCount += Integer.parseInt(messageCount.get(KEY_MESSAGE_APPLY));
                    }
                    if (!TextUtils.isEmpty(messageCount.get(KEY_MESSAGE_ADOPT))) {
                        sumMessageCount += Integer.parseInt(messageCount.get(KEY_MESSAGE_ADOPT));
                    }
                    boolean anyUnread = false;
                    for (String count : messageCount.values()) {
                        anyUnread |= !TextUtils.isEmpty(count) && Integer.parseInt(count) > 0;
                    }
                    redHot.setVisibility(anyUnread ? View.VISIBLE : View.GONE);
                } else {
                    redHot.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(CommonProtocol result) {

            }
        });
    }
}
