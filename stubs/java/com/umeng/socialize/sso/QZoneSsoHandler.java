// Stand-in for the share and sign-in SDK (not served): the QQ Zone handler, with the app's id and key.
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {
    private final String appId;
    private final String appKey;

    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }
}
