/*
 * Process-wide application object that starts the image loader, push and chat libraries at process
 * start and keeps the logged-in chat user name. The static instance is set in onCreate, so
 * getInstance and getsApplicationContext work only after that has run.
 */
package com.quavedor.haoxueyike_teacher;

import android.app.Application;
import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.facebook.drawee.backends.pipeline.Fresco;

import cn.jpush.android.api.JPushInterface;

public class TeacherApplication extends Application {

    private static TeacherApplication sInstance;

    /**
     * 当前登录的环信用户名
     */
    private String userName;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Fresco.initialize(this);
        JPushInterface.init(this);
        EMChat.getInstance().init(this);
    }

    public static TeacherApplication getInstance() {
        return sInstance;
    }

    public static Context getsApplicationContext() {
        return sInstance.getApplicationContext();
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * 退出环信登录
     */
    public void logout(EMCallBack callback) {
        // The name is cleared before the chat logout is requested, whatever its callback later
        // reports.
        userName = null;
        EMChatManager.getInstance().logout(callback);
    }
}
