/*
 * Asks the server for the latest app version and offers the download in a dialog. checkToUpdate
 * makes the request only when forced or when the saved timestamp is more than a day old. On
 * success the reply's info JSON becomes an ApkInfo, the dialog is built, and the current time is
 * saved, so the next unforced check waits another day. The activity, dialog and click listener sit
 * in fields that the network callback and the show/dismiss helpers share.
 */
package com.quavedor.haoxueyike_teacher.update;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.ApkInfo;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.PackageUtil;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.util.SharedPreferencesUtil;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;
import com.quavedor.haoxueyike_teacher.widget.view.CustomDialog;

/**
 * Apk更新。
 */
public class ApkUpdater {

    /**
     * Preferences key for the time of the last successful check, stored as a decimal string of
     * milliseconds.
     */
    private static final String TIME_STAMP = "last_check_update_timestamp";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long ONE_DAY_TIME_MILLIS = 86400000L;

    /**
     * Rebuilt on each showUpdateDialog call; the listeners read this field when clicked, so they
     * dismiss whatever dialog it holds then.
     */
    private CustomDialog updateDialog;

    /**
     * Both safe helpers do nothing while this is null.
     */
    private Activity context;

    private View.OnClickListener onClickListener;

    /**
     * 检查是否要更新。
     *
     * @param forceToUpdate 是否强制更新
     */
    public void checkToUpdate(Activity context, boolean forceToUpdate) {
        this.context = context;
        // Example: last check at 1,000 ms and now 86,400,500 ms gives 86,399,500, not over a day,
        // so nothing is requested unless forced.
        if (forceToUpdate || noCheckForOneDay()) {
            doCheckToUpdate(context, forceToUpdate);
        }
    }


    /**
     * 是否有一天没检查版本
     */
    private boolean noCheckForOneDay() {
        Long lastTime = 0L;
        try {
            // With default "0" a never-saved timestamp always counts as overdue; an unparsable
            // value is logged and also treated as 0.
            lastTime = Long.parseLong(SharedPreferencesUtil.getString(TIME_STAMP, "0"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Strictly greater: exactly one day since the last check is not yet enough.
        return System.currentTimeMillis() - lastTime > ONE_DAY_TIME_MILLIS;
    }

    /**
     * 执行检查更新。
     */
    private void doCheckToUpdate(Activity context, final boolean forceToUpdate) {
        this.context = context;
        NetApi.getUpdateInfo(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol protocol) {
                // Dismisses a progress indicator on both outcomes, though this class never shows
                // one.
                ProgressUtil.dismiss();
                ApkInfo apkInfo = JsonUtil.json2Bean(protocol.info, ApkInfo.class);
                // The time is saved only after the dialog is built, so a non-numeric version_code
                // that throws in showUpdateDialog leaves it unsaved and the next call checks
                // again.
                showUpdateDialog(apkInfo, forceToUpdate);
                // 记录检查更新的时间
                SharedPreferencesUtil.saveString(TIME_STAMP, String.valueOf(System.currentTimeMillis()));
            }

            @Override
            public void onFailure(CommonProtocol protocol) {
                // The timestamp stays unchanged, so the next call retries instead of waiting a
                // day.
                ProgressUtil.dismiss();
            }
        });
    }

    private void showUpdateDialog(final ApkInfo apkInfo, boolean forceToUpdate) {
        updateDialog = new CustomDialog(context);
        // version_code is a string parsed to int; e.g. 12 against installed 11 means a new
        // version.
        boolean hasNewVersion = Integer.parseInt(apkInfo.version_code) > PackageUtil.getVersionCode();
        // Without a new version and without force, no dialog appears; a forced check with nothing
        // newer still shows a notice.
        if (forceToUpdate || hasNewVersion) {
            if (!hasNewVersion) { // 没有新版本
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        safeDismissingDialog(updateDialog);
                    }
                };
                // The notice only needs a confirm button, so no cancel text is set.
                updateDialog.setDialogBody(context.getResources().getString(R.string.new_version_tip));
            } else { // 有新版本
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        (new ApkDownloadTask(apkInfo)).download();
                        ToastUtil.show("开始下载...");
                        safeDismissingDialog(updateDialog);
                    }
                };
                updateDialog.setCancelText(context.getResources().getString(R.string.cancel));
                updateDialog.setDialogBody(apkInfo.message);
            }
            updateDialog.setTitle(apkInfo.title);
            updateDialog.setEnterText(context.getResources().getString(R.string.sure));
            updateDialog.setOnClickListener(onClickListener);
            safeShowingDialog(updateDialog);
        }
    }

    private void safeShowingDialog(Dialog dialog) {
        // Both helpers log any exception from show or dismiss instead of propagating it.
        if (null != dialog && null != context) { //则进行判断Activity
            try {
                dialog.show();//正常进行显示
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }


    private void safeDismissingDialog(Dialog dialog) {
        if (null != dialog && null != context) { //则进行判断Activity
            try {
                dialog.dismiss(); //正常进行隐藏
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
