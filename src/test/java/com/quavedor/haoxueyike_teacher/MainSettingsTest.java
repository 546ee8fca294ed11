/*
 * Robolectric tests for the settings screen and the screens it leads to (feedback, log out and
 * about), plus the app-update check that both the about screen and the main screen run. Each test
 * signs in as user "1" through settings(), or directly, and works against the fake server's lists
 * of users, advices and upgrades. takeRelease hides the newer release from the server so that a
 * check finds nothing, then hands it back so the test can restore it. The download's progress is
 * read from the notification posted under DOWNLOAD_NOTIFICATION, and the installer start is read
 * from the application's shadow.
 */
package com.quavedor.haoxueyike_teacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quavedor.haoxueyike_teacher.activity.AboutActivity;
import com.quavedor.haoxueyike_teacher.activity.AuthenticationActivity;
import com.quavedor.haoxueyike_teacher.activity.FeedbackActivity;
import com.quavedor.haoxueyike_teacher.activity.ProfileActivity;
import com.quavedor.haoxueyike_teacher.activity.SettingsActivity;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.jpush.JumpToAction;
import com.quavedor.haoxueyike_teacher.util.SharedPreferencesUtil;
import com.quavedor.haoxueyike_teacher.widget.view.CustomDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings, feedback, log out, about and the app update. */
public class MainSettingsTest extends AppTest {

    /**
     * The id the download's notification is read under; download() returns null when nothing is
     * posted under it.
     */
    private static final int DOWNLOAD_NOTIFICATION = 123;

    /**
     * Signs in on every call, so a test that uses both settings() and about() signs in twice.
     */
    private SettingsActivity settings() {
        signInAs("1");
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static Intent clickOpens(Activity activity, int id, Class<?> screen) {
        activity.findViewById(id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private AboutActivity about() {
        Intent intent = clickOpens(settings(), R.id.about_item, AboutActivity.class);
        return Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    }

    /** The update dialog on screen, or null. */
    private static CustomDialog updateDialog() {
        // Only a CustomDialog that is still showing counts, so a dismissed update dialog from an
        // earlier check is skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof CustomDialog && dialog.isShowing()) {
                return (CustomDialog) dialog;
            }
        }
        return null;
    }

    private static Notification download() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(DOWNLOAD_NOTIFICATION);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Removes the release from the server's list so the next check finds nothing newer; the
     * returned object can be added back to restore it.
     */
    private JsonObject takeRelease(String id) {
        JsonArray releases = server.list("upgrades");
        for (int i = 0; i < releases.size(); i++) {
            if (releases.get(i).getAsJsonObject().get("id").getAsString().equals(id)) {
                return releases.remove(i).getAsJsonObject();
            }
        }
        throw new AssertionError("no release " + id);
    }

    private int countCalls(String action) {
        int n = 0;
        for (String line : server.log()) {
            // Counts only GET requests, with the trailing space so that "index" does not match a
            // longer action name.
            if (line.startsWith("GET " + action + " ")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void settingsShowsAndClearsTheCache() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // The cache holds a 1048576-byte file in a subfolder and a 1572864-byte file: 2621440
        // bytes, which is 2.5 × 1048576, and so shows as "2.5".
        new File(cache, "pictures").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(cache, "pictures/1.jpg"))) {
            out.write(new byte[1048576]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(cache, "video.part"))) {
            out.write(new byte[1572864]);
        }
        SettingsActivity settings = settings();
        assertEquals("王老师", text(settings.getWindow().getDecorView(), R.id.nickname));
        assertEquals("2.5", text(settings.getWindow().getDecorView(), R.id.cache_size));
        clickOpens(settings, R.id.user_avatar, ProfileActivity.class);

        settings.findViewById(R.id.clear_item).performClick();
        // Clearing deletes both the loose file and the whole subfolder, and the size shown falls
        // to "0.0".
        assertEquals("0.0", text(settings.getWindow().getDecorView(), R.id.cache_size));
        assertFalse(new File(cache, "video.part").exists());
        assertFalse(new File(cache, "pictures").exists());
        // The toast is only read after the main looper has been advanced 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("缓存已清除", toast());
    }

    @Test
    public void feedbackSendsTheText() {
        // The intent from settings is kept, so that it can build a second feedback screen at the
        // end of the test.
        Intent intent = clickOpens(settings(), R.id.feedback_item, FeedbackActivity.class);
        // the screen is turned once: it is recreated
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().recreate();
        FeedbackActivity feedback = controller.get();
        assertTrue(texts(feedback).contains("意见反馈"));
        EditText input = (EditText) feedback.findViewById(R.id.feedback_input);
        assertEquals("请输入您的意见或建议", input.getHint().toString());
        assertTrue(text(feedback.getWindow().getDecorView(), R.id.footer_tip).contains("交流QQ群"));

        // An empty input is refused on the device at once, with no wait. Whitespace alone gets
        // past that check, is then refused by the server, and nothing is stored.
        feedback.findViewById(R.id.submit_button).performClick();
        assertEquals("请输入内容", toast());
        input.setText("   ");
        feedback.findViewById(R.id.submit_button).performClick();
        waitFor(() -> "反馈内容不能为空".equals(toast()));
        assertEquals(0, server.list("advices").size());

        input.setText("希望能加上批改作业的功能");
        feedback.findViewById(R.id.submit_button).performClick();
        waitFor(() -> "感谢您的反馈".equals(toast()));
        JsonObject advice = server.find("advices", "user_id", "1");
        assertEquals("希望能加上批改作业的功能", advice.get("content").getAsString());

        // no delegate is kept after the screen ends: one restored in a new process closes
        controller.pause().stop().destroy();
        // A fresh screen built from the same intent after the first one was destroyed finishes
        // itself at once.
        assertTrue(Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void logoutShowsTheWelcomeWithTheBackStackGone() {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.logout_button).performClick();
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), intent.getComponent().getClassName());
        // Masking with both flags passes only if both are set, whatever other flags the intent
        // also carries.
        int clearing = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(clearing, intent.getFlags() & clearing);
        assertTrue(settings.isFinishing());
        // Logging out clears the stored uid and token on the device, removes the token on the
        // server and drops the reply permission.
        assertEquals("", SharedPreferencesUtil.getString("uid", ""));
        assertEquals("", SharedPreferencesUtil.getString("token", ""));
        assertFalse(server.find("users", "user_id", "1").has("token"));
        assertFalse(UserInfo.checkReplyPermission());

        AuthenticationActivity welcome = Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
        waitFor(() -> welcome.getSupportFragmentManager().findFragmentByTag("login_start") != null);
        assertTrue(texts(welcome).contains("登录"));
    }

    @Test
    public void refusedLogoutKeepsTheTeacher() {
        SettingsActivity settings = settings();
        // A changed server token makes the server reject the logout; the screen stays open and the
        // uid stays stored.
        server.find("users", "user_id", "1").addProperty("token", "signed-in-elsewhere");
        settings.findViewById(R.id.logout_button).performClick();
        waitFor(() -> "登录已失效，请重新登录".equals(toast()));
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(settings.isFinishing());
        assertEquals("1", SharedPreferencesUtil.getString("uid", ""));
    }

    @Test
    public void aboutFindsTheNewerVersionAndInstallsIt() throws Exception {
        AboutActivity about = about();
        assertEquals("V 1.0.0", text(about.getWindow().getDecorView(), R.id.version));
        about.findViewById(R.id.check_update).performClick();
        waitFor(() -> updateDialog() != null);
        CustomDialog dialog = updateDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).containsAll(Arrays.asList(
                "发现新版本 1.1.0", "1. 消息列表更流畅\n2. 修复已知问题", "确定", "取消")));

        // Confirming closes the dialog, shows a toast and posts the download notification with the
        // same start text.
        dialog.findViewById(R.id.dialog_enter).performClick();
        assertEquals("开始下载...", toast());
        assertFalse(dialog.isShowing());
        assertEquals("开始下载...", text(download()));

        Application app = RuntimeEnvironment.getApplication();
        // The installer is started from the application context once the file is fully downloaded.
        // It is a VIEW intent for an APK file whose bytes match the server's file, and the
        // notification then switches to its finished text.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("file", installer.getData().getScheme());
        assertArrayEquals(server.file("teacher-1.1.0.apk"), Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
        assertEquals("下载完成! 点击安装", text(download()));
        assertEquals("发现新版本 1.1.0", download().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void noNewerVersionGivesTheNoticeAndAFailedDownloadNoInstaller() {
        // With release "2" taken out, the check finds nothing newer; the notice then has only a
        // confirm button, and confirming it starts no download.
        JsonObject newer = takeRelease("2");
        AboutActivity about = about();
        about.findViewById(R.id.check_update).performClick();
        waitFor(() -> updateDialog() != null);
        CustomDialog notice = updateDialog();
        assertTrue(texts(notice.getWindow().getDecorView()).contains("当前已是最新版本"));
        assertFalse(texts(notice.getWindow().getDecorView()).contains("取消"));
        notice.findViewById(R.id.dialog_enter).performClick();
        assertFalse(notice.isShowing());
        assertNull(download());

        // The newer release is put back with a link to a file the server does not have. Its
        // download notification appears, is then removed, and no installer starts.
        newer.addProperty("download_link", server.fileUrl("teacher-missing.apk"));
        server.list("upgrades").add(newer);
        about.findViewById(R.id.check_update).performClick();
        waitFor(() -> updateDialog() != null);
        updateDialog().findViewById(R.id.dialog_enter).performClick();
        assertTrue(download() != null);
        waitFor(() -> download() == null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void mainScreenChecksOnceADayAndWhenThePushAsks() {
        signInAs("1");
        JsonObject newer = takeRelease("2");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first launch stores the time of its check. With no newer release, it shows no
        // dialog.
        waitFor(() -> !SharedPreferencesUtil.getString("last_check_update_timestamp", "").isEmpty());
        assertNull(updateDialog());

        server.list("upgrades").add(newer);
        // A second launch on the same day loads the home data again (index is called twice) but
        // does not check for an update again.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> countCalls("index") == 2);
        assertEquals(1, countCalls("get_upgrade_info"));

        Application app = RuntimeEnvironment.getApplication();
        // An app-update push opens the main screen with an intent that makes it check again, even
        // on the same day, and this time the restored newer release is shown.
        JumpToAction.jumpTo(app, JumpToAction.APP_UPDATE.ordinal(), null, "新版本");
        Intent pushed = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(MainActivity.class, pushed).setup();
        waitFor(() -> updateDialog() != null);
        assertEquals(2, countCalls("get_upgrade_info"));
        assertTrue(texts(updateDialog().getWindow().getDecorView()).contains("发现新版本 1.1.0"));
    }
}
