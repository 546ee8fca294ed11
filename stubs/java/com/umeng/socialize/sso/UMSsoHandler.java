// Stand-in for the share and sign-in SDK (not served): a platform's single-sign-on handler. A sign-in service is
// not rebuilt, so a handler starts no sign-in activity and has no request code to be found under.
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.controller.SocializeConfig;

public abstract class UMSsoHandler {
    /** No request code: -1 never reaches onActivityResult. */
    public int getRequestCode() {
        return -1;
    }

    public void addToSocialSDK() {
        SocializeConfig.addSsoHandler(this);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        throw new IllegalStateException(getClass().getSimpleName() + " started no sign-in (request " + requestCode + ")");
    }
}
