// Stand-in for the share and sign-in SDK (not served): the platforms the app shares to, with the name the share board shows.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ("QQ"), QZONE("QQ空间"), WEIXIN("微信"), WEIXIN_CIRCLE("微信朋友圈"), SINA("新浪微博");

    public final String label;

    SHARE_MEDIA(String label) {
        this.label = label;
    }
}
