// Stand-in for the share and sign-in SDK (not served): a service's platform list and order, and the SSO handlers
// known by the request code of the sign-in activity they start (shared by the whole SDK).
package com.umeng.socialize.controller;

import android.util.SparseArray;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocializeConfig {
    private static final SparseArray<UMSsoHandler> ssoHandlers = new SparseArray<UMSsoHandler>();

    private final List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>();
    private final List<SHARE_MEDIA> platformOrder = new ArrayList<SHARE_MEDIA>();

    public static void addSsoHandler(UMSsoHandler handler) {
        ssoHandlers.put(handler.getRequestCode(), handler);
    }

    public void setSsoHandler(UMSsoHandler handler) {
        addSsoHandler(handler);
    }

    /** The handler registered under this request code, or null. */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return ssoHandlers.get(requestCode);
    }

    public void setPlatforms(SHARE_MEDIA... platforms) {
        this.platforms.clear();
        this.platforms.addAll(Arrays.asList(platforms));
    }

    public void setPlatformOrder(SHARE_MEDIA... order) {
        platformOrder.clear();
        platformOrder.addAll(Arrays.asList(order));
    }

    /** The platforms set with setPlatforms, those named in the order first and in that order. */
    List<SHARE_MEDIA> getOrderedPlatforms() {
        List<SHARE_MEDIA> result = new ArrayList<SHARE_MEDIA>();
        for (SHARE_MEDIA p : platformOrder) {
            if (platforms.contains(p)) {
                result.add(p);
            }
        }
        for (SHARE_MEDIA p : platforms) {
            if (!result.contains(p)) {
                result.add(p);
            }
        }
        return result;
    }
}
