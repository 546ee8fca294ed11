// Stand-in for the share and sign-in SDK (not served): the listeners the app passes to the service.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

public class SocializeListeners {
    public interface SnsPostListener {
        void onStart();

        /** status 200 is success. */
        void onComplete(SHARE_MEDIA platform, int status, SocializeEntity entity);
    }

    public interface UMAuthListener {
        void onError(SocializeException e, SHARE_MEDIA platform);
    }

    public interface SocializeClientListener {
        void onComplete(int status, SocializeEntity entity);
    }

    public interface UMDataListener {
        void onComplete(int status, Map<String, Object> info);
    }
}
