// Stand-in for the share and sign-in SDK (not served): keeps the share content per platform and shows a share board;
// there is no sign-in service behind it, so sign-in calls report failure.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.BaseShareContent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one share content per platform, a later one replacing an earlier one, and openShare lists
 * the configured platforms that have content. A tap sends nothing and reports status 200 once to
 * each distinct listener, the passed one first. Sign-in, sign-out and profile calls report failure
 * at once.
 */
public class UMSocialService {
    /** Status reported by the sign-in calls: no sign-in service here. */
    private static final int STATUS_NO_SERVICE = -1;

    private final SocializeConfig config = new SocializeConfig();
    private final SocializeEntity entity;
    private final Map<SHARE_MEDIA, BaseShareContent> contents = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);
    private final Set<SocializeListeners.SnsPostListener> listeners = new LinkedHashSet<SocializeListeners.SnsPostListener>();

    UMSocialService(String descriptor) {
        entity = new SocializeEntity(descriptor);
    }

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareMedia(BaseShareContent content) {
        contents.put(content.getTargetPlatform(), content);
    }

    public void registerListener(SocializeListeners.SnsPostListener listener) {
        listeners.add(listener);
    }

    /** A board "分享到" with a row per platform that has content; a tap shares to it. */
    public void openShare(Activity activity, final SocializeListeners.SnsPostListener listener) {
        listener.onStart();
        final List<SHARE_MEDIA> shown = new ArrayList<SHARE_MEDIA>();
        List<String> rows = new ArrayList<String>();
        for (SHARE_MEDIA platform : config.getOrderedPlatforms()) {
            BaseShareContent content = contents.get(platform);
            if (content != null) {
                shown.add(platform);
                rows.add(platform.label + "  " + content.getTitle());
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle("分享到")
                .setItems(rows.toArray(new String[rows.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Set<SocializeListeners.SnsPostListener> all = new LinkedHashSet<SocializeListeners.SnsPostListener>();
                        all.add(listener);
                        all.addAll(listeners);
                        for (SocializeListeners.SnsPostListener l : all) {
                            l.onComplete(shown.get(which), 200, entity);
                        }
                    }
                })
                .show();
    }

    public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        listener.onError(new SocializeException("no sign-in service for " + platform), platform);
    }

    public void deleteOauth(Context context, SHARE_MEDIA platform, SocializeListeners.SocializeClientListener listener) {
        listener.onComplete(STATUS_NO_SERVICE, entity);
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        listener.onComplete(STATUS_NO_SERVICE, null);
    }
}
