/*
 * Mutable record of one download's metadata and progress; each subclass decides where the file is
 * stored through getDownloadFilePath.
 */
package com.quavedor.haoxueyike_teacher.download;

public abstract class DownloadItem {
    public String title;
    public String name;
    public long size;
    public long current;
    public int progress;
    public String md5;
    public String downloadUrl;

    protected String downloadFilePath;

    public abstract String getDownloadFilePath();
}
