/*
 * Shows the user's avatar and nickname, the app's cache size, and entries for profile, about,
 * feedback, cache clearing and logout, all routed through the single onClick switch. The cache
 * size is summed recursively over getCacheDir() and shown in megabytes; clearing deletes that tree
 * and then recomputes the figure. Feedback is handed to FeedbackActivity through discussDelegate,
 * which supplies its texts and posts the submission. Logout waits for the server call to succeed
 * before clearing the stored user and restarting at AuthenticationActivity in a new task.
 */
package com.quavedor.haoxueyike_teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.BaseActivity;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.TeacherApplication;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.ImageLoader;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;

import java.io.File;
import java.text.DecimalFormat;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private SimpleDraweeView userAvatar;
    private TextView nickname;
    private UserInfo userInfo;
    private TextView cacheSize;

    public static void show(Activity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The user data is read once here, so avatar and nickname show what UserInfo held when the
        // screen was created.
        userInfo = UserInfo.getInstance();
        cacheSize = (TextView) findViewById(R.id.cache_size);
        userAvatar = (SimpleDraweeView) findViewById(R.id.user_avatar);
        nickname = (TextView) findViewById(R.id.nickname);
        ImageLoader.loadImageAsync(userAvatar, userInfo.avatar);
        nickname.setText(userInfo.nickname);
        userAvatar.setOnClickListener(this);
        // The size is computed on the main thread while the screen is created, walking the whole
        // cache tree.
        cacheSize.setText(getCache());
        findViewById(R.id.logout_button).setOnClickListener(this);
        findViewById(R.id.feedback_item).setOnClickListener(this);
        findViewById(R.id.about_item).setOnClickListener(this);
        findViewById(R.id.clear_item).setOnClickListener(this);
        findViewById(R.id.profile_panel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both the panel and the avatar inside it open the profile screen.
            case R.id.profile_panel:
            case R.id.user_avatar:
                ProfileActivity.show(this);
                break;
            case R.id.about_item:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.feedback_item:
                FeedbackActivity.show(this, discussDelegate);
                break;
            case R.id.clear_item:
                clearCache();
                break;
            case R.id.logout_button:
                logout();
                break;
        }
    }

    /**
     * Sums all files under the cache directory, those in its subdirectories included.
     */
    public String getCache() {
        // The byte total from sizeOf is formatted as megabytes with one decimal.
        return formatSizeInfo(sizeOf(getCacheDir()));
    }

    /**
     * Recurses into subdirectories and adds the length of every plain file, so a nested tree is
     * summed at any depth; directory entries themselves add nothing.
     */
    static long sizeOf(File cacheDirectory) {
        long cacheSize = 0;
        File[] files = cacheDirectory.listFiles();
        for (File f : files) {
            cacheSize += f.isDirectory() ? sizeOf(f) : f.length();
        }
        return cacheSize;
    }
    /**
     * Divides by 1048576 and rounds to one decimal: 1572864 bytes gives "1.5", 0 bytes gives
     * "0.0".
     */
    static String formatSizeInfo(double size) {
        DecimalFormat df = new DecimalFormat("0.0");
        return df.format(size / StorageSize.MEGA);
    }

    /**
     * Binary units; GIGA is 1073741824, which still fits in an int.
     */
    static final class StorageSize {
        public static final int KILO = 1024;
        public static final int MEGA = KILO * KILO;
        public static final int GIGA = MEGA * KILO;

    }

    //清除缓存
    private void clearCache() {
        try {
            File cache = getCacheDir();
            // The cache directory itself is passed, so deleteDir removes its contents and then
            // tries to remove the directory too.
            if (cache != null && cache.isDirectory()) {
                deleteDir(cache);
            }
        } catch (Exception e) {
            // Any exception is only printed; the size is still refreshed and the success toast
            // still shown below.
            e.printStackTrace();
        }
        // Recomputing after deletion shows what is actually left, for example "0.0" once every
        // file is gone.
        cacheSize.setText(getCache());
        // The toast is posted through the view's handler 300 ms later, after the new size has been
        // set.
        cacheSize.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(getString(R.string.clear_cache_successfully));
            }
        }, 300);
    }

    /**
     * Deletes depth-first: children of a directory are removed before the directory, since a
     * non-empty directory cannot be deleted. A plain file skips the loop and is deleted directly;
     * null returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                // The first child that cannot be deleted stops the walk and returns false, leaving
                // later siblings and the parent in place.
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // 目录此时为空，可以删除
        return dir != null && dir.delete();
    }

    /**
     * Supplies FeedbackActivity with its title, input hint, footer text and the submit action.
     */
    FeedbackActivity.FeedbackDelegate discussDelegate = new FeedbackActivity.FeedbackDelegate() {
        @Override
        public String title() {
            return getString(R.string.comments_label);
        }

        @Override
        public String hint() {
            return getResources().getString(R.string.advise);
        }

        @Override
        public Spanned foot() {
            // The markup is turned into styled text: font tags become colored spans and br tags
            // become line breaks.
            String foot = "示例用户交流QQ群:<font color=#FF6765>100000000</font>, 暗号:示例暗号<br>官方微信公众号 : <font color=#FF6765>exampleaccount</font><br>官方网站 : <font color=#FF6765>www.sample-site.example</font>";
            return Html.fromHtml(foot);
        }

        @Override
        public void onSubmit(Activity activity, String content) {
            // Null or empty content is rejected with a toast and nothing is sent.
            if (TextUtils.isEmpty(content)) {
                ToastUtil.show(getString(R.string.invalid_submit_content));
            } else {
                // Success shows the server's message; a failure shows nothing.
                NetApi.postAdvise(content, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        ToastUtil.show(result.message);
                    }

                    @Override
                    public void onFailure(CommonProtocol result) {

                    }
                });
            }
        }
    };

    private void logout() {
        // The progress dialog stays up until either callback dismisses it.
        ProgressUtil.show(this, null);
        NetApi.logout(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ProgressUtil.dismiss();
                UserInfo.clear();
                TeacherApplication.getInstance().logout(null);
                // NEW_TASK together with CLEAR_TASK discards the existing back stack, so Back
                // cannot return to screens of the logged-out session.
                startActivity(new Intent(SettingsActivity.this, AuthenticationActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }

            @Override
            public void onFailure(CommonProtocol result) {
                // On failure only the dialog is dismissed; the stored user is kept and the screen
                // stays open.
                ProgressUtil.dismiss();
            }
        });
    }

}
