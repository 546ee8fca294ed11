/*
 * Tests, under Robolectric, what opening a push notification does and how a chat file attachment
 * is fetched and handed to a viewer. The push tests send a notification-opened broadcast with a
 * JSON extra through open(). They wait until the server's message 521 is marked read (status 1) or
 * no uid is stored, then check the next activity the application started with assertOpened. The
 * file tests build ShowNormalFileActivity through showFile with a FileMessageBody for a file on
 * the test server, wait for the screen to finish, and check the local copy, the progress bar and
 * either the viewer intent or the failure toast.
 */
package com.quavedor.haoxueyike_teacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chat.FileMessageBody;
import com.quavedor.haoxueyike_teacher.activity.AskingDetailListActivity;
import com.quavedor.haoxueyike_teacher.activity.AuthenticationActivity;
import com.quavedor.haoxueyike_teacher.activity.CourseDetailActivity;
import com.quavedor.haoxueyike_teacher.activity.FansListActivity;
import com.quavedor.haoxueyike_teacher.chat.activity.ShowNormalFileActivity;
import com.quavedor.haoxueyike_teacher.timeline.TimelineDetailActivity;
import com.quavedor.haoxueyike_teacher.util.SharedPreferencesUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The push jobs (a push opens its screen) and the chat file job (download, then open). */
public class PushAndChatFileTest extends AppTest {

    /**
     * The broadcasts are sent through this application, and the activities it starts are read back
     * from its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registrationIdReachesTheServerAtTheNextSignIn() {
        // The registration id is stored in the preferences after start-up, so the test waits for a
        // non-empty value before comparing it with the push library's id.
        waitFor(() -> !SharedPreferencesUtil.getString("jpush_register_id", "").isEmpty());
        String id = JPushInterface.getRegistrationID(app);
        assertEquals(id, SharedPreferencesUtil.getString("jpush_register_id", ""));
        signInAs("1");
        // With user 1 signed in, launching the authentication screen is what sends the id; the
        // wait below ends once that user's server row gains a reg_id field.
        Robolectric.buildActivity(AuthenticationActivity.class).setup();
        waitFor(() -> server.find("users", "user_id", "1").has("reg_id"));
        assertEquals(id, server.find("users", "user_id", "1").get("reg_id").getAsString());
    }

    /** A notification opened with these extras: the screen it starts (or null). */
    private Intent open(int jumpType, String jumpTo) {
        // setPackage limits the broadcast to this app's receivers. The extra is joined by plain
        // concatenation, so jumpTo must not contain a quote: open(2, "101") gives
        // {"jump_type":2,"jump_to":"101",...,"message_id":"521"}.
        Intent push = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"jump_type\":" + jumpType + ",\"jump_to\":\"" + jumpTo
                        + "\",\"title\":\"推送标题\",\"message_id\":\"521\"}");
        app.sendBroadcast(push);
        // The condition holds either when message 521 is reported read or at once when no uid is
        // stored; the signed-out case reaches the launcher without reporting the message.
        waitFor(() -> server.find("messages", "id", "521").get("status").getAsInt() == 1
                || SharedPreferencesUtil.getString("uid", "").isEmpty());
        // Null when nothing was started, which the unknown-type test relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertOpened(Intent intent, Class<?> screen, int jumpType, String jumpTo) {
        // Checks the target class, that jump_type, jump_to and the title are passed on as extras,
        // and that FLAG_ACTIVITY_NEW_TASK is set, which Android needs to start an activity from a
        // non-activity context.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(jumpType, intent.getIntExtra("jump_type", -1));
        assertEquals(jumpTo, intent.getStringExtra("jump_to"));
        assertEquals("推送标题", intent.getStringExtra("title"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void pushOpensTheCourseDetail() {
        signInAs("1");
        assertOpened(open(2, "101"), CourseDetailActivity.class, 2, "101");
    }

    @Test
    public void pushOpensTheFansList() {
        signInAs("1");
        assertOpened(open(10, ""), FansListActivity.class, 10, "");
    }

    @Test
    public void pushOpensTheAskingDetail() {
        signInAs("1");
        assertOpened(open(11, "3000"), AskingDetailListActivity.class, 11, "3000");
    }

    @Test
    public void pushOpensTheTimelineDetail() {
        signInAs("1");
        assertOpened(open(14, "7"), TimelineDetailActivity.class, 14, "7");
    }

    @Test
    public void pushOfAnUnknownTypeOpensNothing() {
        signInAs("1");
        assertNull(open(99, "1"));
        // An unknown type starts nothing, yet the message is still marked read.
        assertEquals(1, server.find("messages", "id", "521").get("status").getAsInt());
    }

    @Test
    public void pushWithoutATeacherOpensTheLauncher() {
        // No signInAs here, so no uid is stored: the push starts AuthenticationActivity, and
        // message 521 stays unread (status 0).
        Intent intent = open(11, "3000");
        assertEquals(AuthenticationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, server.find("messages", "id", "521").get("status").getAsInt());
    }

    @Test
    public void chatFileIsDownloadedAndOpened() throws Exception {
        byte[] content = "第三章 练习题".getBytes(StandardCharsets.UTF_8);
        // The file is served by the test server; the path under the cache dir is where the
        // activity must save its copy.
        server.putFile("chat/notes.txt", content);
        File local = new File(app.getCacheDir(), "chat/notes.txt");
        ActivityController<ShowNormalFileActivity> c = showFile(server.fileUrl("chat/notes.txt"), local);
        // The activity finishes itself after the download, on success and on failure alike, so
        // both file tests wait on isFinishing.
        waitFor(() -> c.get().isFinishing());
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
        assertEquals(100, ((ProgressBar) c.get().findViewById(R.id.progressBar)).getProgress());
        Intent viewer = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(local), viewer.getData());
        // The viewer gets a file URI of the saved copy and text/plain, the MIME type that matches
        // the .txt extension.
        assertEquals("text/plain", viewer.getType());
    }

    @Test
    public void chatFileThatFailsShowsTheFailure() {
        File local = new File(app.getCacheDir(), "chat/missing.pdf");
        ActivityController<ShowNormalFileActivity> c = showFile(server.fileUrl("chat/missing.pdf"), local);
        waitFor(() -> c.get().isFinishing());
        // The toast is used as the assertion message, so a failure shows what was actually
        // toasted; it only has to start with the resource string.
        assertTrue(toast(), toast().startsWith(c.get().getString(R.string.Failed_to_download_file)));
        // A failed download leaves no local file and starts no viewer.
        assertFalse(local.exists());
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    private ActivityController<ShowNormalFileActivity> showFile(String remoteUrl, File local) {
        // The activity reads the body from the msgbody extra; remote URL, local path and the third
        // argument are passed to the body as given.
        Intent intent = new Intent(app, ShowNormalFileActivity.class)
                .putExtra("msgbody", new FileMessageBody(remoteUrl, local.getPath(), "secret-1"));
        return Robolectric.buildActivity(ShowNormalFileActivity.class, intent).setup();
    }
}
