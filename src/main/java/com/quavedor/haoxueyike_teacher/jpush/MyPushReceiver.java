/*
 * Receives push broadcasts, saves the current registration id on each one, and acts only when the
 * user opens a notification. The opened notification's extras JSON supplies the jump type, target
 * id, title and message id. The message is confirmed to the server, then JumpToAction opens the
 * screen, or the authentication screen is shown when no uid is stored. The key constants serve
 * both as JSON field names and as Intent extra names.
 */
package com.quavedor.haoxueyike_teacher.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.quavedor.haoxueyike_teacher.activity.AuthenticationActivity;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.util.MLog;
import com.quavedor.haoxueyike_teacher.util.SharedPreferencesUtil;

import org.json.JSONObject;

public class MyPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";
    public static final String MESSAGE_ID = "message_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in a field because jumpTo, reached through openNotification, reads it instead of
        // taking it as a parameter.
        this.context = context;
        Bundle bundle = intent.getExtras();
        // Read and saved on every broadcast, whatever its action.
        regId = JPushInterface.getRegistrationID(context);
        MLog.d(TAG, "regId: " + regId);
        SharedPreferencesUtil.saveString("jpush_register_id", regId);

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            openNotification(context, bundle);
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {

        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {

        } else {
            Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    private void openNotification(Context context, Bundle bundle) {
        // A missing extras value, or text that is not a JSON object, makes the parse below throw;
        // the catch prints it and no screen opens.
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        try {
            JSONObject json = new JSONObject(extras);
            // Absent fields default to 0 and to empty strings, so a payload without jump_type
            // opens DEFAULT when a uid is stored.
            int jumpType = json.optInt(JUMP_TYPE);
            String jumpTo = json.optString(JUMP_TO);
            String title = json.optString(TITLE);
            String messageId = json.optString(MESSAGE_ID);
            if (!TextUtils.isEmpty(messageId)) {
                // Confirmation is sent with no callback and is not awaited; the jump follows at
                // once.
                NetApi.confirmNotification(messageId, null);
            }

            jumpTo(jumpType, jumpTo, title);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jumpTo(int jumpType, String jumpTo, String title) {
        String uid = SharedPreferencesUtil.getString("uid", "");
        // Without a stored uid the payload's target is skipped and the authentication screen opens
        // instead.
        if (!TextUtils.isEmpty(uid)) {
            JumpToAction.jumpTo(context, jumpType, jumpTo, title);
        } else {
            AuthenticationActivity.show(context);
        }
    }

    private Context context;
    private String regId;
    public static final String JUMP_TYPE = "jump_type";
    public static final String JUMP_TO = "jump_to";
    public static final String TITLE = "title";



    public static final String JPUSH = "jpush";
}
