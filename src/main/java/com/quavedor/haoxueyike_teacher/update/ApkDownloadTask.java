package com.quavedor.haoxueyike_teacher.update;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.quavedor.haoxueyike_teacher.TeacherApplication;
import com.quavedor.haoxueyike_teacher.download.DownloadFileTask;
import com.quavedor.haoxueyike_teacher.download.DownloadItem;
import com.quavedor.haoxueyike_teacher.http.bean.ApkInfo;
import com.quavedor.haoxueyike_teacher.util.FileUtil;
import com.quavedor.haoxueyike_teacher.util.Md5Util;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;

import java.io.FileInputStream;
import java.io.IOException;

public class ApkDownloadTask {
    private static final String TAG = ApkDownloadTask.class.getSimpleName();
    private static AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Shared by every instance, so all downloads update the same notification; it is also the
     * PendingIntent request code.
     */
    private static int notificationId = 123;

    static {
        client.setEnableRedirects(true);
    }

    Context context;
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    ApkItem apkItem;
    /**
     * The callbacks use context, notificationBuilder and notificationManager, which are set only
     * in download, so the callback is only valid once download has run.
     */
    private DownloadFileTask.DownloadProgressCallback downloadProgressCallback = new DownloadFileTask.DownloadProgressCallback() {
        @Override
        public void onFailure(DownloadItem downloadItem) {
            notificationManager.cancel(notificationId);
        }

        @Override
        public void onLoading(DownloadItem downloadItem) {
            // Progress is treated as a 0 to 100 percentage with a determinate bar.
            notificationBuilder.setProgress(100, downloadItem.progress, false).
                    setContentText("已下载 " + downloadItem.progress + "%");
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        @Override
        public void onFinished(DownloadItem downloadItem) {
            // setProgress(0, 0, false) removes the bar, and tapping the notification opens the
            // installer through the same install intent.
            notificationBuilder.setAutoCancel(true).setContentText("下载完成! 点击安装").setProgress(0, 0, false)
                    .setContentIntent(PendingIntent.getActivity(context, notificationId, ApkDownloadTask.buildInstallIntent(downloadItem.getDownloadFilePath()), 0));
            notificationManager.notify(notificationId, notificationBuilder.build());
            // The two-argument overload skips the MD5 check.
            if (!viewApkToInstall(context, downloadItem)) {
                ToastUtil.show("下载失败，请重试！");
            }

        }
    };

    /**
     * Only title, version name and download link come from ApkInfo; md5 and packageName stay
     * unset, and the name is fixed.
     */
    public ApkDownloadTask(ApkInfo apkInfo) {
        ApkItem apkItem = new ApkItem();
        apkItem.title = apkInfo.title;
        apkItem.name = "haoxueyike_teacher";
        apkItem.downloadUrl = apkInfo.download_link;
        apkItem.versionName = apkInfo.version_name;
        this.apkItem = apkItem;
    }

    public void download() {
        // The application context is used throughout, which works for startActivity because
        // buildInstallIntent adds FLAG_ACTIVITY_NEW_TASK.
        if (!tryToInstallDirectly(TeacherApplication.getsApplicationContext(), apkItem)) {
            context = TeacherApplication.getsApplicationContext();
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setContentTitle(apkItem.title).setContentText("开始下载...").
                    setOngoing(true).setSmallIcon(android.R.drawable.stat_sys_download_done);
            notificationManager.notify(notificationId, notificationBuilder.build());
            new DownloadFileTask(apkItem).execute(downloadProgressCallback);
        }
    }

    /**
     * Returns true only when an archive already exists at the computed path, parses as an APK, and
     * has exactly the expected versionName, e.g. 2.0.1 against 2.0.1.
     */
    public static boolean tryToInstallDirectly(Context context, ApkItem apkItem) {
        boolean result = false;
        PackageInfo packageInfo;
        try {
            String apkFile = apkItem.getDownloadFilePath();

            packageInfo = context.getPackageManager().getPackageArchiveInfo(apkFile,
                    PackageManager.GET_META_DATA);
        } catch (NullPointerException e) {

            // A null path from getDownloadFilePath ends up here, so a failed path lookup reports
            // that nothing was installed.
            return result;
        }

        if (packageInfo != null) {
            if (packageInfo.versionName.equals(apkItem.versionName)) {
                result = viewApkToInstall(context, apkItem);
            }
        }

        return result;
    }

    /**
     * Hashes the whole file and compares it with the expected MD5; any exception, including a null
     * md5, yields false.
     */
    static boolean apkVerified(String filePath, String md5) {
        boolean result = false;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            String downloadedMD5 = Md5Util.md5Digest(fis);
            Log.d(TAG, "Downloaded MD5: " + downloadedMD5 + " : Online MD5: " + md5);
            result = md5.equals(downloadedMD5);
        } catch (Exception ex) {
            result = false;
            Log.w(TAG, ex.toString());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static boolean viewApkToInstall(Context context, DownloadItem apkItem) {
        return viewApkToInstall(context, apkItem, false);
    }

    public static boolean viewApkToInstall(Context context, DownloadItem apkItem, boolean verified) {
        boolean result = true;
        // The hash is checked only when verified is true; otherwise the installer is started
        // unconditionally and true is returned.
        if (verified && !apkVerified(apkItem.getDownloadFilePath(), apkItem.md5)) {
            result = false;
        } else {
            Intent intent = buildInstallIntent(apkItem.getDownloadFilePath());
            context.startActivity(intent);
            result = true;

        }
        return result;
    }

    public static Intent buildInstallIntent(String filePath) {
        // Mode 644 makes the file readable by other processes, such as the package installer, when
        // it sits in app storage.
        chmod("644", filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        return intent;
    }

    private static void chmod(String permission, String path) {
        try {
            String[] command = {"chmod", permission, path};
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extends DownloadItem, so title and downloadFilePath are inherited fields and
     * DownloadFileTask downloads to the path computed here.
     */
    static class ApkItem extends DownloadItem {

        public String md5;
        public String packageName;
        public String versionName;
        public int versionCode;

        @Override
        public String getDownloadFilePath() {
            if (TextUtils.isEmpty(downloadFilePath)) {
                // Dots are replaced so only the extension has one, e.g. title Teacher and version
                // 2.0.1 give Teacher_2_0_1.apk.
                String fileName = title + "_" + versionName;
                fileName = fileName.replace(".", "_") + ".apk";
                try {
                    // The generated path is cached in downloadFilePath; after a failure it is
                    // reset to null, so the next call tries again.
                    downloadFilePath = FileUtil.generateSaveFile(TeacherApplication.getsApplicationContext(), fileName, null, 0L);
                } catch (FileUtil.GenerateSaveFileException e) {
                    if (FileUtil.STATUS_INSUFFICIENT_SPACE_ERROR == e.getStatus()) {
                        ToastUtil.show("没有足够的存储空间!");
                    }
                    downloadFilePath = null;
                    e.printStackTrace();
                }
            }
            return downloadFilePath;
        }
    }
}
