/*
 * Wraps the Umeng social SDK with two static controllers, one for OAuth login and user info and
 * one for sharing. init registers the WeChat, WeChat Moments, QQ and QZone handlers, sets Sina SSO
 * on the login controller and sets the share panel order. configShare runs init and then fixes
 * which platforms the panel offers. postShare asks the server for share contents by scene,
 * platform and event, builds one SDK content object per returned entry, and opens the share panel
 * with a listener that toasts the result. The first share triggers configShare, and the context
 * must be an Activity wherever it is cast.
 */
package com.quavedor.haoxueyike_teacher.umeng;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.ShareContent;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class SnsUtil {
    /**
     * Controllers are looked up by name at class load, so the login and share controllers keep
     * separate configurations.
     */
    private static UMSocialService loginController = UMServiceFactory.getUMSocialService(Configs.CONTROLLER_LOGIN_NAME);

    private static UMSocialService shareController = UMServiceFactory.getUMSocialService(Configs.CONTROLLER_SHARE_NAME);
    /**
     * Stays false until configShare runs; postShare checks it to configure sharing lazily on first
     * use.
     */
    private static boolean shareInit;
    private static SocializeListeners.SnsPostListener snsPostListener = new SocializeListeners.SnsPostListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
            // 200 is treated as success; -101 adds a no-authorization note, and any other code is
            // shown with an empty note.
            if (eCode == 200) {
                ToastUtil.show("分享成功.");
            } else {
                String eMsg = "";
                if (eCode == -101) {
                    eMsg = "没有授权";
                }
                ToastUtil.show("分享失败[" + eCode + "] " + eMsg);
            }
        }
    };

    /**
     * The WeChat handlers take the context as is, but the QQ and QZone handlers cast it to
     * Activity.
     */
    public static void init(Context context) {
        // 设置微信
        UMWXHandler wxHandler = new UMWXHandler(context, Configs.WEICHAT_APP_ID, Configs.WEICHAT_APP_KEY);
        wxHandler.addToSocialSDK();
        wxHandler.showCompressToast(false);
        // 设置微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(context, Configs.WEICHAT_APP_ID, Configs.WEICHAT_APP_KEY);
        // Same ID and key as the plain WeChat handler; setToCircle makes this one post to Moments.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
        wxCircleHandler.showCompressToast(false);
        // 添加QQ支持
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler((Activity) context, Configs.QQ_ZONE_APP_ID, Configs.QQ_ZONE_APP_KEY);
        qqSsoHandler.addToSocialSDK();
        // 添加QQ空间支持
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler((Activity) context, Configs.QQ_ZONE_APP_ID, Configs.QQ_ZONE_APP_KEY);
        qZoneSsoHandler.addToSocialSDK();

        // 使用SSO授权，不使用默认的授权界面（仅在新浪微博授权的时候适用）.
        loginController.getConfig().setSsoHandler(new SinaSsoHandler());

        // Sets only the display order; which platforms appear is set by configShare.
        shareController.getConfig().setPlatformOrder(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA);
    }

    public static UMSocialService getAuthController() {
        return loginController;
    }

    public static void authorize(Context context, SHARE_MEDIA socialMedia,
                                 SocializeListeners.UMAuthListener listener) {
        loginController.doOauthVerify(context, socialMedia, listener);
    }

    public static void logout(Context context, SHARE_MEDIA socialMedia,
                              SocializeListeners.SocializeClientListener listener) {
        loginController.deleteOauth(context, socialMedia, listener);
    }

    public static void getUserInfo(Context context, SHARE_MEDIA socialMedia,
                                   SocializeListeners.UMDataListener listener) {
        loginController.getPlatformInfo(context, socialMedia, listener);
    }


    /**
     * 配置可分享的平台
     */
    public static void configShare(Context context) {
        // init runs again on every call, so calling configShare twice registers the handlers
        // twice.
        init(context);

        shareController.getConfig().setPlatforms(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA);

        shareInit = true;
    }

    /**
     * 以指定的场景，平台分享某个一事件.
     */
    public static void postShare(final Context context, final ShareScene scene, final Platform platform,
                                 final String eventId) {
        // The progress dialog is dismissed in both callbacks, on success only after the share
        // panel has been opened.
        ProgressUtil.show(context, "");
        NetApi.getShareContent(scene, platform, eventId, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol response) {
                // The response info is parsed as an array; a null result or an empty array counts
                // as a failed share.
                ShareContent[] eventSnsShareContents = JsonUtil.json2Bean(response.info, ShareContent[].class);
                if (eventSnsShareContents == null || eventSnsShareContents.length < 1) {
                    ToastUtil.show("分享失败!");
                } else {
                    // Goes through the overload that supplies the default toast listener.
                    postShare(context, eventId, scene, eventSnsShareContents);
                }
                ProgressUtil.dismiss();
            }

            @Override
            public void onFailure(CommonProtocol response) {
                ProgressUtil.dismiss();
                ToastUtil.show("分享失败!");
            }
        });
    }

    public static void postShare(final Context context, final String eventId, final ShareScene scene,
                                 final ShareContent[] eventSnsShareContents) {
        postShare(context, eventId, scene, eventSnsShareContents, snsPostListener);
    }

    public static void postShare(final Context context, final String eventId, final ShareScene scene,
                                 final ShareContent[] eventSnsShareContents,
                                 SocializeListeners.SnsPostListener snsPostListener) {
        if (!shareInit) {
            configShare(context);
        }
        for (ShareContent content : eventSnsShareContents) {
            // valueOf throws IllegalArgumentException unless sns_platform exactly matches a
            // Platform constant name such as weixin_circle.
            Platform platform = Platform.valueOf(content.sns_platform);
            BaseShareContent shareMedia = getShareContent(platform);
            if (shareMedia != null) {
                // Title and brief fill in for each other when one is empty; if both are empty,
                // both stay empty.
                if (TextUtils.isEmpty(content.title)) {
                    content.title = content.brief;
                }
                if (TextUtils.isEmpty(content.brief)) {
                    content.brief = content.title;
                }
                shareMedia.setTitle(content.title);
                if (Platform.weibo == platform) {
                    // For Weibo the link is appended to the body with no separator, e.g. brief B
                    // and link L become BL, and this also changes the caller's array entry.
                    content.brief = content.brief + content.link;
                }
                shareMedia.setShareContent(content.brief);
                shareMedia.setShareImage(new UMImage(context, content.image));
                shareMedia.setTargetUrl(content.link);
                // Called once per entry that maps to a content type, in array order.
                shareController.setShareMedia(shareMedia);
            }
        }
        // The listener is both registered on the controller and passed to openShare on every call.
        shareController.registerListener(snsPostListener);
        shareController.openShare((Activity) context, snsPostListener);
    }


    /**
     * Maps each Platform constant to its Umeng content class; the default branch returns null, and
     * a null type throws at the switch.
     */
    public static BaseShareContent getShareContent(Platform type) {
        BaseShareContent shareMedia = null;
        switch (type) {
            case weibo:
                shareMedia = new SinaShareContent();
                break;
            case weixin:
                shareMedia = new WeiXinShareContent();
                break;
            case qq:
                shareMedia = new QQShareContent();
                break;
            case qzone:
                shareMedia = new QZoneShareContent();
                break;
            case weixin_circle:
                shareMedia = new CircleShareContent();
                break;
            default:
                break;
        }
        return shareMedia;
    }

    /**
     * Reverse mapping from Umeng's SHARE_MEDIA to Platform; any other media returns null.
     */
    public static Platform getSharePlatform(SHARE_MEDIA shareMedia) {
        Platform platform = null;
        switch (shareMedia) {
            case SINA:
                platform = Platform.weibo;
                break;
            case WEIXIN:
                platform = Platform.weixin;
                break;
            case QQ:
                platform = Platform.qq;
                break;
            case QZONE:
                platform = Platform.qzone;
                break;
            case WEIXIN_CIRCLE:
                platform = Platform.weixin_circle;
                break;
            default:
                break;
        }
        return platform;
    }

    /**
     * Constant names double as the server's sns_platform strings, because postShare resolves them
     * with valueOf.
     */
    public enum Platform {
        qq,
        qzone,
        weixin,
        weixin_circle,
        weibo
    }

    /**
     * 环境.
     */
    public enum ShareScene {
        /**
         * Sent to NetApi.getShareContent to choose which share content the server returns.
         */
        DEFAULT,
        COURSE_DETAIL,
        APP,
        TEACHER
    }
}
