package com.quavedor.haoxueyike_teacher.http.bean;

public class ShareContent {
    public String title;  // 分享带来的title
    public String link;  // 分享带来的链接
    public String image; // 分享带来的图片
    public String brief; // 分享带来的描述
    public String sns_platform; // 分享到哪一个平台
}
