/*
 * Constants naming the Umeng login and share controllers, plus the package-private WeChat and QQ
 * app ID and key values that SnsUtil passes to its platform handlers.
 */
package com.quavedor.haoxueyike_teacher.umeng;

public class Configs {
    /**
     * 授权
     */
    public static final String CONTROLLER_LOGIN_NAME = "com.umeng.login";
    /**
     * 分享Controller
     */
    public static final String CONTROLLER_SHARE_NAME = "com.umeng.share";


    static final String WEICHAT_APP_ID = "WEICHAT_APP_ID_PLACEHOLDER";
    static final String WEICHAT_APP_KEY = "WEICHAT_APP_KEY_PLACEHOLDER";
    static final String QQ_ZONE_APP_ID = "QQ_ZONE_APP_ID_PLACEHOLDER";
    static final String QQ_ZONE_APP_KEY = "QQ_ZONE_APP_KEY_PLACEHOLDER";
}
