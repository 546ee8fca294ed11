package com.quavedor.haoxueyike_teacher.http.bean;

public class ApkInfo {
    public String id;
    public String name; // apk Name
    public String title; // title
    public String message; // old version message
    public String brief; // new version message
    public String version_name; // version Name
    public String version_code; // version Code
    public String icon;
    public String download_url;
    public String download_link;
    public String size;
    public String promotion_url;
    public String banner; // banner
}
