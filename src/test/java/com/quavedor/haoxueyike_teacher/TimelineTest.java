/*
 * Tests the timeline list, posting and the detail screen under Robolectric on a tall
 * w360dp-h1400dp screen, against the test server's tweets, tweet_comments and courses data.
 * Activities run through ActivityController. layout and idle advance the main looper, and intents
 * read from shadows are fed to new controllers through started, feedback, returnFrom and
 * pickFromAlbum. Views are found by shown text with findText and taker, which climbs to the parent
 * that takes the click. Pictures are real JPEGs registered in the media store. HoldingUploadHost
 * sits between the app and the upload URL from the qiniu.upload.url property, holding chosen
 * uploads until released.
 */
package com.quavedor.haoxueyike_teacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quavedor.haoxueyike_teacher.activity.FeedbackActivity;
import com.quavedor.haoxueyike_teacher.timeline.AlbumActivity;
import com.quavedor.haoxueyike_teacher.timeline.PictureGalleryActivity;
import com.quavedor.haoxueyike_teacher.timeline.SendTimelineActivity;
import com.quavedor.haoxueyike_teacher.timeline.TimelineDetailActivity;
import com.quavedor.haoxueyike_teacher.timeline.TimelineListActivity;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The timeline jobs: the list (Home and the Me tab), a new post with pictures, the detail screen. */
@Config(qualifiers = "w360dp-h1400dp")
public class TimelineTest extends AppTest {

    // ---- job 1: the list ----

    @Test
    public void listFromHomeShowsTheTeacherPagesAndOpensDetailAndNewPost() {
        // With the two seeded posts there are 23. Row 0 is a header with the teacher's name, the
        // first page shows 20 posts (21 items), and a pull-up from start 20 brings the total to 1
        // + 23.
        for (int i = 0; i < 21; i++) {
            addPost("旧动态 " + i);
        }
        signInAs("1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The panel may be added after setup, so the test waits until it exists before clicking
        // it.
        waitFor(() -> main.findViewById(R.id.my_timeline_panel) != null);
        main.findViewById(R.id.my_timeline_panel).performClick();
        // The intent MainActivity started is used to build the list screen, so the list gets the
        // same extras.
        ActivityController<TimelineListActivity> list = Robolectric.buildActivity(TimelineListActivity.class,
                started(main, TimelineListActivity.class)).setup();
        RecyclerView rows = rows(list.get(), R.id.timeline_list_view);
        waitFor(() -> rows.getAdapter().getItemCount() == 21);
        layout();
        // The last added post is on the first page, so the list shows the newest posts first.
        assertTrue(texts(list.get()).containsAll(Arrays.asList("我的动态", "旧动态 20")));
        assertEquals("王老师", ((TextView) row(rows, 0).findViewById(R.id.teacher_name)).getText().toString());

        row(rows, 1).performClick();
        Intent detail = started(list.get(), TimelineDetailActivity.class);
        // Row 1, the first post under the header, is the newest, which is the last one appended to
        // the server list.
        assertEquals(lastPostId(), detail.getStringExtra("timeline_id"));

        // The last row is brought into view before the pull-up, and the server log must show a
        // request starting at 20.
        rows.scrollToPosition(20);
        layout();
        pullUp(list.get().findViewById(R.id.timeline_list_view));
        waitFor(() -> rows.getAdapter().getItemCount() == 1 + 23);
        assertTrue(server.log().toString().contains("\"start\":20"));

        // The send icon gets a raw down-and-up touch through tap instead of performClick.
        tap(list.get().findViewById(R.id.icon_send_timeline));
        assertNotNull(started(list.get(), SendTimelineActivity.class));
    }

    @Test
    public void pullDownShowsACourseMadeFreeWithoutItsOldPrice() {
        JsonObject course = server.find("courses", "course_id", "101");
        course.addProperty("price", 9.9);
        ActivityController<TimelineListActivity> list = openList();
        // Course 101 is shown in a post with its price; after the price is set to 0, a pull-down
        // must refresh the row without it.
        assertTrue(texts(list.get()).contains("￥ 9.9"));
        course.addProperty("price", 0);
        pullDown(list.get().findViewById(R.id.timeline_list_view));
        // layout runs on every check, so the refreshed rows are laid out before their texts are
        // read.
        waitFor(() -> { layout(); return !texts(list.get()).contains("￥ 9.9"); });
    }

    @Test
    public void meTabTimelinePageListsThePostsAndOpensOne() {
        signInAs("1");
        JsonObject course = server.find("courses", "course_id", "101");
        course.addProperty("price", 9.9);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Me tab's timeline page is reached by clicking the view that takes clicks on its tab
        // text.
        main.findViewById(R.id.tab_me).performClick();
        layout();
        taker(main.getWindow().getDecorView(), "动态", false).performClick();
        waitFor(() -> { layout(); return texts(main).contains("今天的几何课，同学们的作图都很漂亮。"); });
        List<String> texts = texts(main);
        // The newer post's text must come before the older one's in the collected texts, so this
        // page lists newest first too.
        int newest = texts.indexOf("新课上线：一次函数的图像");
        assertTrue(texts.toString(), newest >= 0 && newest < texts.indexOf("今天的几何课，同学们的作图都很漂亮。"));
        // the course made free: a pull-down shows it without its old price
        View posts = main.findViewById(R.id.timeline_list_view);
        assertTrue(texts(posts).contains("￥ 9.9"));
        course.addProperty("price", 0);
        pullDown(posts);
        waitFor(() -> { layout(); return !texts(posts).contains("￥ 9.9"); });
        taker(main.getWindow().getDecorView(), "今天的几何课，同学们的作图都很漂亮。", false).performClick();
        // The post clicked here is tweet 1, so its id is the one passed on.
        assertEquals("1", started(main, TimelineDetailActivity.class).getStringExtra("timeline_id"));
    }

    // ---- job 2: a new post ----

    @Test
    public void newPostWithAlbumAndCameraPicturesUploadsEveryPictureThenCreatesThePost() throws Exception {
        // Two album pictures, red and green, are registered before the send screen opens.
        albumPicture("a.jpg", Color.RED);
        albumPicture("b.jpg", Color.GREEN);
        ActivityController<TimelineListActivity> list = openList();
        tap(list.get().findViewById(R.id.icon_send_timeline));
        Intent intent = started(list.get(), SendTimelineActivity.class);
        // The list is paused and stopped, as it would be under the send screen; restart and resume
        // at the end make it reload.
        list.pause().stop();
        SendTimelineActivity send = Robolectric.buildActivity(SendTimelineActivity.class, intent).setup().get();
        GridView grid = (GridView) send.findViewById(R.id.timeline_picture);

        pickFromAlbum(send, 2);
        // Two picked pictures plus the add cell make 3 grid items; the add cell is always the last
        // child.
        assertEquals(3, grid.getAdapter().getCount());

        addCell(send).performClick();
        clickSheetItem("拍照");
        ShadowActivity.IntentForResult camera = shadowOf(send).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent's output file is written as a blue JPEG, and RESULT_OK is delivered
        // with no data, as a camera app would.
        File photo = DeviceMediaStore.output(camera.intent);
        writeJpeg(photo, Color.BLUE);
        shadowOf(send).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The photo is added asynchronously, so the test waits for 4 items: three pictures and the
        // add cell.
        waitFor(() -> grid.getAdapter().getCount() == 4);

        layout();
        // Deleting the first (red) picture leaves green and blue plus the add cell.
        grid.getChildAt(0).findViewById(R.id.delete_timeline_picture).performClick();
        assertEquals(3, grid.getAdapter().getCount());

        ((EditText) send.findViewById(R.id.word_message)).setText("课堂上的作图练习");
        // Uploads whose query contains _image_1_, the second picture, are held, so the test can
        // see whether the post is created while one upload is pending.
        try (HoldingUploadHost host = new HoldingUploadHost("_image_1_")) {
            send.findViewById(R.id.title_bar_right_button).performClick();
            // The first upload has reached the server; half a second of real time follows with no
            // create_tweet in the log.
            waitFor(() -> server.log().toString().contains("_image_0_"));
            idle(500);
            assertFalse("the post was created before its second upload had finished",
                    server.log().toString().contains("create_tweet"));
            // Releasing the latch lets the held upload through, after which the post is created
            // and the success toast shows.
            host.release.countDown();
            waitFor(() -> "发布成功".equals(toast()));
        }
        // Closing the host has restored the upload URL; the screen finishes after posting.
        assertTrue(send.isFinishing());
        JsonObject post = server.find("tweets", "tweet_id", lastPostId());
        assertEquals("课堂上的作图练习", post.get("tweet_text").getAsString());
        JsonArray keys = post.getAsJsonArray("pictures");
        // Two keys are stored in picture order: key i contains _image_i_, and the server holds a
        // file for each.
        assertEquals(2, keys.size());
        for (int i = 0; i < 2; i++) {
            assertTrue(keys.get(i).getAsString().contains("_image_" + i + "_"));
            assertNotNull(server.file(keys.get(i).getAsString()));
        }
        // the camera's picture, compressed when taken and again when sent
        File sent = new File(photo.getPath().replace(".jpg", "_compressed_compressed.jpg"));
        // The camera file gets _compressed appended twice, so photo.jpg becomes
        // photo_compressed_compressed.jpg, and the second upload must equal that file byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(sent.toPath()), server.file(keys.get(1).getAsString()));

        list.restart().resume();
        RecyclerView rows = rows(list.get(), R.id.timeline_list_view);
        // The header, two seeded posts and the new one make 4 rows; the new post is row 1.
        waitFor(() -> rows.getAdapter().getItemCount() == 4);
        layout();
        assertTrue(texts(list.get()).contains("课堂上的作图练习"));
        RecyclerView pictures = (RecyclerView) row(rows, 1).findViewById(R.id.timeline_picture_list);
        assertEquals(2, pictures.getAdapter().getItemCount());
        // Clicking the second picture opens the gallery with both picture URLs in upload order.
        pictures.getChildAt(1).performClick();
        String[] urls = started(list.get(), PictureGalleryActivity.class).getStringArrayExtra("picture_urls");
        assertArrayEquals(new String[]{server.fileUrl(keys.get(0).getAsString()), server.fileUrl(keys.get(1).getAsString())}, urls);
    }

    @Test
    public void textOnlyPostGoesStraightToCreateAndAnEmptyOneIsRefused() {
        ActivityController<TimelineListActivity> list = openList();
        // The send screen is built without an intent; the list stays running to be reloaded later.
        SendTimelineActivity send = Robolectric.buildActivity(SendTimelineActivity.class).setup().get();
        send.findViewById(R.id.title_bar_right_button).performClick();
        // An empty post is refused with a toast, and the screen stays open.
        waitFor(() -> "动态内容不能为空".equals(toast()));
        assertFalse(send.isFinishing());

        ((EditText) send.findViewById(R.id.word_message)).setText("只有文字的动态");
        send.findViewById(R.id.title_bar_right_button).performClick();
        waitFor(() -> "发布成功".equals(toast()));
        assertTrue(send.isFinishing());
        // A text-only post never asks for an upload token and is stored with an empty pictures
        // array.
        assertFalse(server.log().toString().contains("get_resource_upload_token"));
        assertEquals(0, server.find("tweets", "tweet_id", lastPostId()).getAsJsonArray("pictures").size());

        // Pause, stop, restart and resume make the list reload, giving the header plus three
        // posts.
        list.pause().stop().restart().resume();
        RecyclerView rows = rows(list.get(), R.id.timeline_list_view);
        waitFor(() -> rows.getAdapter().getItemCount() == 4);
        layout();
        assertTrue(texts(list.get()).contains("只有文字的动态"));
        assertEquals(0, ((RecyclerView) row(rows, 1).findViewById(R.id.timeline_picture_list)).getAdapter().getItemCount());
    }

    @Test
    public void cameraPictureComesToAScreenRecreatedMeanwhile() throws Exception {
        albumPicture("a.jpg", Color.RED);
        signInAs("1");
        ActivityController<SendTimelineActivity> controller = Robolectric.buildActivity(SendTimelineActivity.class).setup();
        pickFromAlbum(controller.get(), 1);
        addCell(controller.get()).performClick();
        clickSheetItem("拍照");
        // The camera's output file is written before the activity is recreated, so the photo
        // exists when the result arrives.
        writeJpeg(DeviceMediaStore.output(shadowOf(controller.get()).getNextStartedActivityForResult().intent), Color.BLUE);
        // recreate destroys the activity and builds a new one from saved state. The camera result
        // is then delivered to the new instance with request code 294, and the grid must reach the
        // album picture, the photo and the add cell.
        SendTimelineActivity send = controller.recreate().get();
        shadowOf(send).callOnActivityResult(294, Activity.RESULT_OK, null);
        GridView grid = (GridView) send.findViewById(R.id.timeline_picture);
        waitFor(() -> grid.getAdapter().getCount() == 3);
    }

    @Test
    public void albumTakesAtMostNinePictures() throws Exception {
        signInAs("1");
        for (int i = 0; i < 10; i++) {
            albumPicture("p" + i + ".jpg", Color.GRAY);
        }
        SendTimelineActivity send = Robolectric.buildActivity(SendTimelineActivity.class).setup().get();
        // Ten picks are tried; the tenth is refused with a toast, and the grid ends with 9 items.
        pickFromAlbum(send, 10);
        assertEquals("最多只能选择9张图片", toast());
        GridView grid = (GridView) send.findViewById(R.id.timeline_picture);
        assertEquals(9, grid.getAdapter().getCount());
    }

    // ---- job 3: the detail ----

    @Test
    public void likeAndUnlikeChangeTheCount() {
        ActivityController<TimelineListActivity> list = openList();
        RecyclerView rows = rows(list.get(), R.id.timeline_list_view);
        // Row 2 is the older seeded post, tweet 1, which starts with two likes.
        row(rows, 2).performClick();
        Intent intent = started(list.get(), TimelineDetailActivity.class);
        list.pause().stop();
        TimelineDetailActivity detail = openDetail(intent);
        assertTrue(texts(detail).contains("赞 2"));
        View icon = detail.findViewById(R.id.icon_like);
        assertFalse(icon.isSelected());

        detail.findViewById(R.id.like_panel).performClick();
        // Liking is confirmed when the icon turns selected; the server then has 3 likers.
        waitFor(icon::isSelected);
        assertEquals(3, likers("1").size());
        // A freshly opened detail screen shows the new count and the selected icon, so the like is
        // read back from the server.
        TimelineDetailActivity again = openDetail(intent);
        assertTrue(texts(again).contains("赞 3"));
        assertTrue(again.findViewById(R.id.icon_like).isSelected());
        list.restart().resume();
        // The restarted list reloads, and row 2's like count becomes 3.
        waitFor(() -> "3".equals(((TextView) row(rows, 2).findViewById(R.id.timeline_like_num)).getText().toString()));

        detail.findViewById(R.id.like_panel).performClick();
        waitFor(() -> !icon.isSelected());
        assertEquals(2, likers("1").size());
        // Unliking removes user 1 from the likers, leaving the original two.
        assertFalse(likers("1").toString().contains("\"1\""));
    }

    @Test
    public void commentReplyAndDeleteAComment() {
        signInAs("1");
        TimelineDetailActivity detail = openDetail(detailIntent("1"));
        assertTrue(texts(detail).containsAll(Arrays.asList("小明", "王老师讲得太清楚了！", "小红")));

        detail.findViewById(R.id.timeline_comment).performClick();
        // The comment screen is started for a result with request code 1; its hint text is checked
        // before anything is typed.
        FeedbackActivity comment = feedback(detail);
        assertTrue(texts(comment).contains("写评论..."));
        comment.findViewById(R.id.submit_button).performClick();
        // Empty content is refused locally, and no comment request is sent.
        assertEquals(detail.getString(R.string.invalid_submit_content), toast());
        assertFalse(server.log().toString().contains("do_tweet_comment"));
        ((EditText) comment.findViewById(R.id.feedback_input)).setText("谢谢大家的支持");
        comment.findViewById(R.id.submit_button).performClick();
        waitFor(comment::isFinishing);
        // The detail screen gets RESULT_CANCELED and must still reload its comments, showing the
        // new one sent by user 1.
        returnFrom(detail);
        waitFor(() -> texts(detail).contains("谢谢大家的支持"));
        assertEquals("1", server.find("tweet_comments", "content", "谢谢大家的支持").get("sender_id").getAsString());

        // Clicking another user's comment opens a reply addressed to her; the stored reply has
        // receiver_id 1002.
        taker(detail.getWindow().getDecorView(), "第三题的辅助线怎么想到的？", false).performClick();
        FeedbackActivity reply = feedback(detail);
        assertTrue(texts(reply).contains("回复小红"));
        ((EditText) reply.findViewById(R.id.feedback_input)).setText("先连接对角线");
        reply.findViewById(R.id.submit_button).performClick();
        waitFor(reply::isFinishing);
        returnFrom(detail);
        waitFor(() -> texts(detail).contains("王老师 回复 小红: 先连接对角线"));
        JsonObject stored = server.find("tweet_comments", "content", "先连接对角线");
        assertEquals("1002", stored.get("receiver_id").getAsString());

        // A long press on the teacher's own comment asks for confirmation; confirming deletes
        // comment 1 on the server and on screen.
        taker(detail.getWindow().getDecorView(), "王老师讲得太清楚了！", true).performLongClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("确认删除该条评论？"));
        confirm.findViewById(R.id.dialog_enter).performClick();
        waitFor(() -> "删除成功".equals(toast()));
        assertNull(server.find("tweet_comments", "id", "1"));
        layout();
        assertFalse(texts(detail).contains("王老师讲得太清楚了！"));

        // a post's comments come whole: the 21st is listed too
        for (int i = 0; i < 18; i++) {
            // Copies with ids 100 to 117 bring the post to 21 comments, so after the pull-down the
            // adapter must hold 22 items with the header.
            JsonObject more = server.find("tweet_comments", "content", "谢谢大家的支持").deepCopy();
            more.addProperty("id", String.valueOf(100 + i));
            server.list("tweet_comments").add(more);
        }
        pullDown(detail.findViewById(R.id.timeline_comment_list));
        waitFor(() -> rows(detail, R.id.timeline_comment_list).getAdapter().getItemCount() == 22);

        // a pull-up loads nothing more, and a pull-down after it still fetches the comments again
        RecyclerView rows = rows(detail, R.id.timeline_comment_list);
        rows.scrollToPosition(21);
        layout();
        pullUp(detail.findViewById(R.id.timeline_comment_list));
        // A copy of comment 117 with id 200 is added after the pull-up, so the next pull-down must
        // show 23 items.
        JsonObject last = server.find("tweet_comments", "id", "117").deepCopy();
        last.addProperty("id", "200");
        server.list("tweet_comments").add(last);
        rows.scrollToPosition(0);
        layout();
        pullDown(detail.findViewById(R.id.timeline_comment_list));
        waitFor(() -> rows.getAdapter().getItemCount() == 23);
    }

    @Test
    public void pictureOpensTheGalleryAndDeleteRemovesThePost() {
        signInAs("1");
        TimelineDetailActivity detail = openDetail(detailIntent("1"));
        RecyclerView pictures = (RecyclerView) detail.findViewById(R.id.timeline_picture_list);
        // Post 1 has four pictures, so opening the first shows 1/4 in the gallery.
        pictures.getChildAt(0).performClick();
        PictureGalleryActivity gallery = Robolectric.buildActivity(PictureGalleryActivity.class,
                started(detail, PictureGalleryActivity.class)).setup().get();
        assertTrue(texts(gallery).contains("1/4"));

        detail.findViewById(R.id.delete_timeline_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("确认删除该条动态？"));
        // Cancel closes the dialog and leaves the post; the second attempt confirms.
        confirm.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(detail.isFinishing());
        detail.findViewById(R.id.delete_timeline_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_enter).performClick();
        waitFor(() -> "删除成功".equals(toast()));
        assertTrue(detail.isFinishing());
        assertNull(server.find("tweets", "tweet_id", "1"));
        // Deleting the post also removes its comments from the server.
        assertEquals(0, server.where("tweet_comments", "tweet_id", "1").size());
    }

    // ---- helpers ----

    private ActivityController<TimelineListActivity> openList() {
        // Signs in as user 1 and waits for the header plus the two seeded posts.
        signInAs("1");
        ActivityController<TimelineListActivity> list = Robolectric.buildActivity(TimelineListActivity.class).setup();
        RecyclerView rows = rows(list.get(), R.id.timeline_list_view);
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        layout();
        return list;
    }

    private static Intent detailIntent(String tweetId) {
        // Uses the application context, so tests can open a detail without a starting activity.
        return new Intent(RuntimeEnvironment.getApplication(), TimelineDetailActivity.class).putExtra("timeline_id", tweetId);
    }

    private TimelineDetailActivity openDetail(Intent intent) {
        TimelineDetailActivity detail = Robolectric.buildActivity(TimelineDetailActivity.class, intent).setup().get();
        RecyclerView rows = rows(detail, R.id.timeline_comment_list);
        String id = intent.getStringExtra("timeline_id");
        // The expected count comes from the server: for 3 comments the adapter must reach 4, the
        // header plus one row per comment.
        int comments = server.where("tweet_comments", "tweet_id", id).size();
        waitFor(() -> rows.getAdapter().getItemCount() == 1 + comments);
        layout();
        return detail;
    }

    private FeedbackActivity feedback(Activity from) {
        // peek leaves the intent queued, so returnFrom can later consume it and reply to the
        // detail screen.
        ShadowActivity.IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        return Robolectric.buildActivity(FeedbackActivity.class, started.intent).setup().get();
    }

    private void returnFrom(Activity detail) {
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        // RESULT_CANCELED is delivered to the detail screen for the feedback request.
        shadowOf(detail).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        layout();
    }

    /** Picks the pictures on the album screen, opened from the add cell's action sheet. */
    private void pickFromAlbum(SendTimelineActivity send, int count) {
        // A layout pass first, so the grid has children and the add cell can be found.
        layout();
        addCell(send).performClick();
        clickSheetItem("从相册选择");
        ShadowActivity.IntentForResult pick = shadowOf(send).getNextStartedActivityForResult();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, pick.intent).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.album_grid);
        for (int i = 0; i < count; i++) {
            // Clicks positions 0 to count-1, passing each position as the id too, then confirms
            // with the title bar button.
            grid.performItemClick(null, i, i);
        }
        album.findViewById(R.id.title_bar_right_button).performClick();
        assertTrue(album.isFinishing());
        // The album's own result code is passed back to the send screen against the pick intent.
        shadowOf(send).receiveResult(pick.intent, shadowOf(album).getResultCode(), null);
        layout();
    }

    private static View addCell(SendTimelineActivity send) {
        GridView grid = (GridView) send.findViewById(R.id.timeline_picture);
        // The add cell is the grid's last child; its inner view reuses the grid's id
        // timeline_picture.
        return grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.timeline_picture);
    }

    private static void clickSheetItem(String text) {
        // Clicks the item with that text in the latest dialog, the action sheet.
        taker(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text, false).performClick();
    }

    /** A picture in the device's media store, as the camera app leaves it. */
    private static void albumPicture(String name, int color) throws IOException {
        // The file goes under the app's external DCIM dir and is inserted with only its DATA path.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("DCIM"), name);
        writeJpeg(file, color);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void writeJpeg(File file, int color) throws IOException {
        // A 40x30 bitmap filled with one color, saved as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void addPost(String text) {
        JsonObject tweet = new JsonObject();
        // New ids come from server.nextId, so posts added one after another keep increasing ids
        // and lastPostId returns the latest.
        tweet.addProperty("tweet_id", server.nextId("tweets", "tweet_id"));
        tweet.addProperty("user_id", "1");
        tweet.addProperty("tweet_text", text);
        tweet.add("pictures", new JsonArray());
        tweet.add("likers", new JsonArray());
        // Every added post gets the same fixed create_time.
        tweet.addProperty("create_time", "2016-06-01 10:00");
        server.list("tweets").add(tweet);
    }

    private String lastPostId() {
        JsonArray tweets = server.list("tweets");
        // The last element of the server's tweets list, which holds the post added or created
        // last.
        return tweets.get(tweets.size() - 1).getAsJsonObject().get("tweet_id").getAsString();
    }

    private JsonArray likers(String tweetId) {
        return server.find("tweets", "tweet_id", tweetId).getAsJsonArray("likers");
    }

    private static RecyclerView rows(Activity activity, int id) {
        // Unwraps the pull-to-refresh view to reach the RecyclerView that holds the rows.
        return ((CustomPullToRefreshRecyclerView) activity.findViewById(id)).getRefreshableView();
    }

    private static View row(RecyclerView rows, int position) {
        // The holder is null when that position is not laid out, which is why tests call layout or
        // scroll first.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the pending layout passes. */
    private static void layout() {
        // Advances the main looper by 50 ms, running the tasks due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Keeps the main looper running for a while of real time (the uploads run on other threads). */
    private static void idle(long millis) {
        // Measures real time, not looper time, so work on other threads can progress while waitFor
        // keeps running.
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The next started activity of that class, skipping others. */
    private static Intent started(Activity from, Class<?> cls) {
        Intent intent;
        // Every intent it passes over is consumed, so a later call never sees the skipped ones.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    /** A finger taps the view: down and up at one place. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up at (5, 5), the up 80 ms after the down, give a touch listener a complete
        // press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static View findText(View root, String text) {
        // Depth-first search for the first view whose own visibility is VISIBLE and whose text
        // equals the given one exactly; null if none matches.
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView
                && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view that takes a click (or a long press) on the text shown: the text's view or a parent. */
    private static View taker(View root, String text, boolean longPress) {
        View v = findText(root, text);
        assertNotNull("no view shows " + text, v);
        // Climbs from the text view to the first clickable or long-clickable parent; if none, it
        // stops at the topmost View.
        while (!(longPress ? v.isLongClickable() : v.isClickable()) && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v;
    }

    /**
     * An upload host in front of the app server's: it passes the uploads on, but holds those whose
     * key contains the given text until released.
     */
    private class HoldingUploadHost implements AutoCloseable {
        /**
         * Counted down by the test or by close; held uploads wait on it.
         */
        final CountDownLatch release = new CountDownLatch(1);
        private final HttpServer http;
        private final ExecutorService executor = Executors.newCachedThreadPool();
        /**
         * Read when the host is built, before the constructor replaces the property, so it holds
         * the real upload URL.
         */
        private final String upstream = System.getProperty("qiniu.upload.url");

        HoldingUploadHost(String hold) throws IOException {
            // Port 0 lets the system pick a free local port.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.setExecutor(executor);
            http.createContext("/up", exchange -> {
                String query = exchange.getRequestURI().getRawQuery();
                try {
                    // A matching upload waits until release or at most 20 seconds, and is then
                    // forwarded either way.
                    if (query.contains(hold)) {
                        release.await(20, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is set again, and the upload is still forwarded.
                    Thread.currentThread().interrupt();
                }
                // Forwards the same query and body as a POST to the real upload URL.
                HttpURLConnection conn = (HttpURLConnection) new URL(upstream + "?" + query).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(exchange.getRequestBody().readAllBytes());
                }
                int code = conn.getResponseCode();
                // Responses of 400 or above are read from the error stream, and the code and body
                // are passed back unchanged.
                byte[] body = (code < 400 ? conn.getInputStream() : conn.getErrorStream()).readAllBytes();
                exchange.sendResponseHeaders(code, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            http.start();
            // From here the app's uploads go through this host; it must be set before the upload
            // starts.
            System.setProperty("qiniu.upload.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/up");
        }

        @Override
        public void close() {
            // Restores the upload URL and releases any held upload before stopping the server
            // without delay.
            System.setProperty("qiniu.upload.url", upstream);
            release.countDown();
            http.stop(0);
            executor.shutdown();
        }
    }
}
