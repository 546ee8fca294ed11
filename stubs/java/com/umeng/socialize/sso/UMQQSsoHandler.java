// Stand-in for the share and sign-in SDK (not served): the QQ handler, with the app's id and key.
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {
    private final String appId;
    private final String appKey;

    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }
}
