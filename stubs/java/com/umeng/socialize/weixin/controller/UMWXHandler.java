// Stand-in for the share and sign-in SDK (not served): the WeChat handler, for chats or, with setToCircle(true), Moments.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
    private final String appId;
    private final String appSecret;
    private boolean toCircle;
    private boolean compressToast = true;

    public UMWXHandler(Context context, String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public void setToCircle(boolean toCircle) {
        this.toCircle = toCircle;
    }

    public void showCompressToast(boolean show) {
        compressToast = show;
    }
}
