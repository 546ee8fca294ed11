// Stand-in for the cloud storage client (not served; the service can't be had): the upload options type put() takes; the app passes null.
package com.qiniu.android.storage;

public class UploadOptions {
}
