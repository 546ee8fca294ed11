/*
 * Robolectric tests of the teacher's asking screens, run against the seeded app server that
 * AppTest resets before each test: the plaza list with paging and refresh, the history tabs, a
 * question's detail with voice playback and course links, and the reply screen with text, picture,
 * voice and course. Each test signs in a seeded teacher and reaches a screen by a click or from a
 * bare host activity. It then follows each recorded start with started(), which builds the next
 * screen from the intent that was actually sent. HTTP answers arrive on other threads, so waitFor,
 * waitForRows and settle run the main looper until a state or a time is reached. The assertions
 * check both what the screens show and what the server logged or stored.
 */
package com.quavedor.haoxueyike_teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.activity.AskingDetailListActivity;
import com.quavedor.haoxueyike_teacher.activity.AskingHistoryListActivity;
import com.quavedor.haoxueyike_teacher.activity.AskingPlazaActivity;
import com.quavedor.haoxueyike_teacher.activity.AskingReplyActivity;
import com.quavedor.haoxueyike_teacher.activity.AuthenticationActivity;
import com.quavedor.haoxueyike_teacher.activity.CourseDetailActivity;
import com.quavedor.haoxueyike_teacher.activity.CourseSelectionActivity;
import com.quavedor.haoxueyike_teacher.fragment.IdentityFragment3;
import com.quavedor.haoxueyike_teacher.widget.view.CustomDialog;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import pl.droidsonroids.gif.GifDrawable;

/** The asking jobs: the plaza, my askings, a question's detail and the reply. */
public class AskingTest extends AppTest {

    /** The screen the last click started, built and shown. */
    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> screen) {
        // This consumes the next recorded start. When nothing was started it returns null, and the
        // next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the same intent, so its extras, such as asking_id, reach it.
        // setup() takes it through create, start and resume until it is visible.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A screen that only starts the next one (the home screen's own calls would add toasts). */
    private static Activity host() {
        // A bare Activity makes no calls of its own, so toasts and server log lines come only from
        // the screen under test.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static AskingPlazaActivity plaza() {
        Activity host = host();
        AskingPlazaActivity.show(host);
        AskingPlazaActivity plaza = started(host, AskingPlazaActivity.class).get();
        // 20 is the plaza's first page. Returning only after it is laid out lets callers take rows
        // at once.
        waitForRows(list(plaza, R.id.asking_plaza_list), 20);
        return plaza;
    }

    private static CustomPullToRefreshRecyclerView pullList(Activity activity, int id) {
        return (CustomPullToRefreshRecyclerView) activity.findViewById(id);
    }

    private static RecyclerView list(Activity activity, int id) {
        // The pull-to-refresh widget wraps the RecyclerView that holds the adapter and the view
        // holders.
        return pullList(activity, id).getRefreshableView();
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for positions that are not laid out, so the
        // list is scrolled first and the looper is run until the holder exists.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void waitForRows(RecyclerView list, int count) {
        // The row count alone can be reached before the new rows are laid out, so a pending layout
        // also keeps the wait going.
        waitFor(() -> list.getAdapter().getItemCount() == count && !list.isLayoutRequested());
    }

    /** A finger taps the view: it reacts only if it is clickable. */
    private static void tap(View view) {
        // Unlike performClick, a tap goes through touch dispatch, so a view that is not clickable
        // ignores it. The point (1, 1) lies inside the view.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // A click posted on touch-up runs only on the looper. The 200 ms also moves the looper
        // clock that SystemClock reports.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Runs the main looper for half a second, time for the answers to calls already made. */
    private static void settle() {
        // The condition depends only on wall time, so the main looper keeps running for about half
        // a second and delivers replies to calls already made.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private int calls(String action) {
        // Only GET lines for exactly this action are counted. The trailing space keeps an action
        // whose name starts with the same text from being counted too.
        int count = 0;
        for (String line : server.log()) {
            count += line.startsWith("GET " + action + " ") ? 1 : 0;
        }
        return count;
    }

    private static String askingIdOf(Intent intent) {
        return intent.getStringExtra("asking_id");
    }

    /** Whether one of the intent's extras is this value (whatever its key). */
    private static boolean carries(Intent intent, String value) {
        for (String key : intent.getExtras().keySet()) {
            // String.valueOf compares extras of any type, so an int 501 and the string "501" both
            // match. An intent with no extras makes getExtras() return null and this throws.
            if (value.equals(String.valueOf(intent.getExtras().get(key)))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void plazaPagesAndOpensQuestionsAndTheReplyScreen() {
        // Teacher 1 is let straight through to the reply screen. Teacher 2 in the next test gets
        // the permission dialog instead.
        signInAs("1");
        MainActivity home = home();
        home.findViewById(R.id.ask_plaza_panel).performClick();
        AskingPlazaActivity plaza = started(home, AskingPlazaActivity.class).get();
        RecyclerView list = list(plaza, R.id.asking_plaza_list);
        waitForRows(list, 20);
        List<String> texts = texts(plaza);
        assertTrue(texts.toString(), texts.contains("小明") && texts.contains("2016-03-22 09:30"));
        // a question without voice (502) shows like the others
        assertTrue(texts.toString(), texts.contains("小红") && texts.contains("[约讲课] 想约一节全等三角形的课"));

        // Scrolling to the last row of the first page puts the list at its end, where a pull up
        // loads more.
        row(list, 19); // the end of the first page
        pullUp(pullList(plaza, R.id.asking_plaza_list));
        // 22 is the first page of 20 plus a second page of 2.
        waitForRows(list, 22);
        assertTrue(texts(row(list, 21)).toString(), texts(row(list, 21)).contains("[约答疑] 实数运算这道题不会做"));
        // The second request carries the offset 20, the number of rows already shown.
        assertTrue(server.log().toString().contains("\"start\":20}"));
        row(list, 0); // back to the top
        // A pull down reloads from the first page, so the list drops back from 22 rows to 20.
        pullDown(pullList(plaza, R.id.asking_plaza_list));
        waitForRows(list, 20);

        row(list, 0).performClick();
        assertEquals("501", askingIdOf(started(plaza, AskingDetailListActivity.class).getIntent()));
        // tap, not performClick, so that the button's clickability counts.
        tap(row(list, 0).findViewById(R.id.rush_answer));
        Intent reply = shadowOf(plaza).getNextStartedActivity();
        assertEquals(AskingReplyActivity.class.getName(), reply.getComponent().getClassName());
        assertTrue(carries(reply, "501"));

        // 503 is closed: its button takes no tap
        View closed = row(list, 2).findViewById(R.id.rush_answer);
        assertFalse(closed.isClickable());
        // The latest dialog is kept to prove that the tap on a closed question opens no new one.
        android.app.Dialog shownBefore = ShadowDialog.getLatestDialog();
        tap(closed);
        assertNull(shadowOf(plaza).getNextStartedActivity());
        assertSame(shownBefore, ShadowDialog.getLatestDialog());
    }

    @Test
    public void answeringWithoutPermissionLeadsToIdentityStepThree() {
        // Teacher 2 may not answer, so the rush button raises the permission dialog instead of the
        // reply screen.
        signInAs("2");
        AskingPlazaActivity plaza = plaza();
        RecyclerView list = list(plaza, R.id.asking_plaza_list);
        tap(row(list, 0).findViewById(R.id.rush_answer));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(plaza.getString(R.string.teacher_permission)));
        // Confirming closes the dialog and starts authentication, which must end on its third
        // identity step.
        dialog.findViewById(R.id.dialog_enter).performClick();
        assertFalse(dialog.isShowing());
        ActivityController<AuthenticationActivity> auth = started(plaza, AuthenticationActivity.class);
        // The step fragment is swapped in after the screen is built, so the test waits for it.
        waitFor(() -> auth.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof IdentityFragment3);

        // the detail's reply button asks the same; cancel leaves the teacher where she was
        row(list, 0).performClick();
        AskingDetailListActivity detail = started(plaza, AskingDetailListActivity.class).get();
        // The reply button becomes clickable only once the detail has loaded, and a tap before
        // that would do nothing.
        waitFor(() -> detail.findViewById(R.id.reply_button).isClickable());
        tap(detail.findViewById(R.id.reply_button));
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again instanceof CustomDialog && again.isShowing());
        again.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(again.isShowing());
        // Cancel starts no screen.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void myAskingsShowsBothTabs() {
        signInAs("1");
        MainActivity home = home();
        home.findViewById(R.id.my_ask_order_panel).performClick();
        AskingHistoryListActivity mine = started(home, AskingHistoryListActivity.class).get();
        RecyclerView list = list(mine, R.id.asking_list);
        // The history opens on the not-replied tab, with 2 rows for teacher 1.
        waitForRows(list, 2);
        List<String> texts = texts(mine);
        assertTrue(texts.toString(), texts.contains("[约讲课] 王老师，想约一节一次函数的课"));
        assertTrue(texts.toString(), texts.contains("[约答疑] 这个三角形为什么全等？"));
        assertTrue(mine.findViewById(R.id.not_reply_tab).isSelected());

        mine.findViewById(R.id.reply_tab).performClick();
        // The replied tab reloads the same RecyclerView with its single row, question 603.
        waitForRows(list, 1);
        assertTrue(mine.findViewById(R.id.reply_tab).isSelected());
        assertTrue(texts(mine).contains("[约答疑] 一次函数图像怎么画？"));
        row(list, 0).performClick();
        assertEquals("603", askingIdOf(started(mine, AskingDetailListActivity.class).getIntent()));

        mine.findViewById(R.id.not_reply_tab).performClick();
        // Going back to the first tab loads its 2 rows again.
        waitForRows(list, 2);
    }

    @Test
    public void detailShowsTheQuestionAndPlaysAVoiceReply() {
        signInAs("1");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is collected, so the test can count them and read
        // their states.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // over a slow network the clip takes 2 s to be ready
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.fileUrl("reply_701.amr")),
                new ShadowMediaPlayer.MediaInfo(15000, 2000));
        // MediaInfo(15000, 2000) reads as a 15 s clip whose preparation ends 2 s after it starts.
        AskingPlazaActivity plaza = plaza();
        row(list(plaza, R.id.asking_plaza_list), 0).performClick();
        AskingDetailListActivity detail = started(plaza, AskingDetailListActivity.class).get();
        RecyclerView list = list(detail, R.id.reply_list);
        // 3 rows: the question header and its 2 replies.
        waitForRows(list, 3);
        assertTrue(texts(row(list, 0)).toString(), texts(row(list, 0)).containsAll(Arrays.asList(
                "小明", "[约答疑] 这道二次函数题怎么求顶点坐标？", "12", "共 2 条回复")));
        View voiceReply = row(list, 1);
        assertTrue(texts(voiceReply).toString(), texts(voiceReply).containsAll(Arrays.asList("李老师", "[答复] 先配方，再读出顶点。", "15")));
        assertEquals(View.VISIBLE, voiceReply.findViewById(R.id.apply_icon).getVisibility());
        assertTrue(texts(row(list, 2)).contains("[答复] 谢谢老师，明白了！"));
        // A reply without voice hides its play button.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.audio_button).getVisibility());

        ImageView audio = (ImageView) voiceReply.findViewById(R.id.audio_button);
        long tapped = SystemClock.uptimeMillis();
        tap(audio);
        // tap moves the looper clock by only 200 ms, so staying under 2000 ms shows the tap did
        // not block until preparation ended.
        assertTrue("the tap waited for the clip", SystemClock.uptimeMillis() - tapped < 2000);
        // Another 2 s of looper time lets preparation finish, and the prepared player starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(((GifDrawable) audio.getDrawable()).isRunning());
        // A second tap stops playback. The player ends in END, which it reaches only when
        // released, and the animation is removed.
        tap(audio);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertNull(audio.getDrawable());

        // The detail's reply button also opens the reply screen for 501.
        tap(detail.findViewById(R.id.reply_button));
        Intent reply = shadowOf(detail).getNextStartedActivity();
        assertEquals(AskingReplyActivity.class.getName(), reply.getComponent().getClassName());
        assertTrue(carries(reply, "501"));
    }

    @Test
    public void detailOpensTheCourseAndFollowsTheStatus() {
        signInAs("1");
        Activity host = host();
        AskingHistoryListActivity.show(host);
        AskingHistoryListActivity mine = started(host, AskingHistoryListActivity.class).get();
        waitForRows(list(mine, R.id.asking_list), 2);
        // The replied tab holds question 603, which has one reply that links a course.
        mine.findViewById(R.id.reply_tab).performClick();
        waitForRows(list(mine, R.id.asking_list), 1);
        row(list(mine, R.id.asking_list), 0).performClick();
        ActivityController<AskingDetailListActivity> controller = started(mine, AskingDetailListActivity.class);
        AskingDetailListActivity detail = controller.get();
        RecyclerView list = list(detail, R.id.reply_list);
        waitForRows(list, 2);
        // The header's reply count may be filled in after the rows are there, so the test waits
        // for its text.
        waitFor(() -> texts(row(list, 0)).contains("共 1 条回复"));
        View reply = row(list, 1);
        assertTrue(texts(reply).toString(), texts(reply).containsAll(Arrays.asList("王老师", "[答复] 先列表描点，再连线。", "一次函数的图像", "12:30")));
        tap(reply.findViewById(R.id.course_layout));
        Intent course = shadowOf(detail).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), course.getComponent().getClassName());
        // The course screen gets both the course id and its title.
        assertTrue(carries(course, "101") && carries(course, "一次函数的图像"));
        assertTrue(detail.findViewById(R.id.reply_button).isClickable());

        // the student closes the question; back on the screen, the reply button takes no tap
        server.find("askings", "asking_id", "603").addProperty("status", 0);
        // Stopping and restarting the screen makes it fetch the detail a second time, and the test
        // waits for that second GET in the log.
        controller.pause().stop().restart().resume();
        waitFor(() -> calls("get_asking_detail") == 2);
        // The second call is logged before its answer is applied, so the looper runs a while
        // longer.
        settle();
        assertFalse(detail.findViewById(R.id.reply_button).isClickable());
        tap(detail.findViewById(R.id.reply_button));
        assertNull(shadowOf(detail).getNextStartedActivity());
        // A closed question raises no permission dialog either.
        assertFalse(ShadowDialog.getLatestDialog() instanceof CustomDialog);
    }

    /** The teacher picks an item of the action sheet on screen. */
    private static void choose(String item) {
        // The item is found by its text in the latest dialog. An item that is absent gives null
        // here and the click throws.
        View button = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
        button.performClick();
    }

    private static View withText(View view, String text) {
        // A depth-first search that returns the first view, in child order, whose text equals the
        // item.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void writePicture(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** A finger holds the mic down for a second (it records), then lets go. */
    private static void holdToRecord(AskingReplyActivity reply) {
        View mic = reply.findViewById(R.id.audio_button);
        long t = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // One second of looper time with the finger down. The recording overlay must be showing
        // while it is held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, reply.findViewById(R.id.mic_recording_view).getVisibility());
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, reply.findViewById(R.id.mic_recording_view).getVisibility());
        // Once the finger is lifted the overlay hides, and the delete button shows that a clip was
        // kept.
        assertEquals(View.VISIBLE, reply.findViewById(R.id.delete_audio).getVisibility());
    }

    @Test
    public void replyWithTextPictureVoiceAndCourse() throws Exception {
        signInAs("1");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every clip reports 4700 ms and is ready at once, so playback starts on the tap itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4700, 0));
        Activity host = host();
        // Question 602 is opened by id from a bare host.
        AskingDetailListActivity.show(host, "602");
        ActivityController<AskingDetailListActivity> detailScreen = started(host, AskingDetailListActivity.class);
        AskingDetailListActivity detail = detailScreen.get();
        waitFor(() -> detail.findViewById(R.id.reply_button).isClickable());
        tap(detail.findViewById(R.id.reply_button));
        AskingReplyActivity reply = started(detail, AskingReplyActivity.class).get();
        ((EditText) reply.findViewById(R.id.asking_description)).setText(" 两组对应边相等，夹角也相等。 ");

        reply.findViewById(R.id.picture_button).performClick();
        choose(reply.getString(R.string.take_picture));
        Intent camera = shadowOf(reply).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writePicture(DeviceMediaStore.output(camera));
        // A camera that writes to EXTRA_OUTPUT returns no data, hence the null result intent.
        shadowOf(reply).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> reply.findViewById(R.id.delete_picture).getVisibility() == View.VISIBLE);

        holdToRecord(reply);
        ImageView mic = (ImageView) reply.findViewById(R.id.audio_button);
        tap(mic);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        assertTrue(((GifDrawable) mic.getDrawable()).isRunning());
        tap(mic);
        // The newest player is the one for the recorded clip, and the second tap releases it.
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());

        reply.findViewById(R.id.add_course).performClick();
        Intent pick = shadowOf(reply).getNextStartedActivityForResult().intent;
        CourseSelectionActivity selection = Robolectric.buildActivity(CourseSelectionActivity.class, pick).setup().get();
        RecyclerView courses = list(selection, R.id.course_list);
        waitForRows(courses, 2);
        // Row 1 is course 102, the one the stored reply must name.
        row(courses, 1).performClick();
        assertTrue(selection.isFinishing());
        shadowOf(reply).receiveResult(pick, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        assertTrue(texts(reply).containsAll(Arrays.asList("全等三角形的判定", "18:05")));

        reply.findViewById(R.id.submit_button).performClick();
        waitFor(reply::isFinishing);
        assertEquals("回答成功", toast());
        JsonObject stored = server.find("replies", "asking_id", "602");
        // The text was typed with spaces at both ends, so the stored text shows they are trimmed.
        assertEquals("两组对应边相等，夹角也相等。", stored.get("text").getAsString());
        assertEquals("102", stored.get("course_id").getAsString());
        // "4" comes from the 4700 ms the player reports, as whole seconds: 4700 / 1000 = 4.
        assertEquals("4", stored.get("duration").getAsString());
        String picture = stored.get("picture").getAsString();
        String voice = stored.get("audio").getAsString();
        // The picture name starts with the teacher's id, 1, and the voice is stored as an .amr
        // file.
        assertTrue(picture + " " + voice, picture.startsWith("1_teacher_asking_image_") && voice.endsWith(".amr"));
        // The uploads can still be running when the screen finishes, so the test waits for both
        // files on the server.
        waitFor(() -> server.file(picture) != null && server.file(voice) != null);
        assertEquals((byte) 0xFF, server.file(picture)[0]);

        // Coming back to the detail makes it load again, so the new reply appears.
        detailScreen.pause().stop().restart().resume();
        RecyclerView list = list(detail, R.id.reply_list);
        waitForRows(list, 2);
        waitFor(() -> texts(row(list, 0)).contains("共 1 条回复"));
        List<String> shown = texts(row(list, 1));
        // "￥ 9.9" is the price shown for course 102.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("王老师", "[答复] 两组对应边相等，夹角也相等。", "4", "全等三角形的判定", "￥ 9.9")));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.question_picture).getVisibility());
    }

    @Test
    public void replyWithNothingIsRefusedAndNothingSent() throws Exception {
        signInAs("1");
        // A 3000 ms clip, used by holdToRecord below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity host = host();
        AskingReplyActivity.show(host, "601");
        AskingReplyActivity reply = started(host, AskingReplyActivity.class).get();
        EditText text = (EditText) reply.findViewById(R.id.asking_description);
        // Whitespace alone counts as saying nothing.
        text.setText("   ");
        reply.findViewById(R.id.submit_button).performClick();
        assertEquals("什么都不说，肿么约？", toast());

        reply.findViewById(R.id.picture_button).performClick();
        choose(reply.getString(R.string.pick_from_gallery));
        Intent gallery = shadowOf(reply).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(reply.getCacheDir(), "picked.jpg");
        writePicture(picked);
        // A gallery result carries the picked file's address as its data.
        shadowOf(reply).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> reply.findViewById(R.id.delete_picture).getVisibility() == View.VISIBLE);
        reply.findViewById(R.id.delete_picture).performClick();
        assertEquals(View.GONE, reply.findViewById(R.id.delete_picture).getVisibility());
        holdToRecord(reply);
        reply.findViewById(R.id.delete_audio).performClick();
        assertEquals(View.GONE, reply.findViewById(R.id.delete_audio).getVisibility());
        // The same toast text was shown once already, so toasts are cleared first. Otherwise the
        // next assertion could pass on the old toast.
        ShadowToast.reset();
        reply.findViewById(R.id.submit_button).performClick();
        assertEquals("什么都不说，肿么约？", toast());
        assertFalse(reply.isFinishing());
        // (?s) lets . match across the log's line breaks. There must be neither an answer call nor
        // an upload call.
        assertFalse(server.log().toString(), server.log().toString().matches("(?s).*(answer_asking|upload).*"));

        // no voice file can be made (a file where its folder goes): the mic records nothing
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(reply.getExternalFilesDir(null), "haoxue_teacher");
        // createNewFile puts a plain file where the app's voice folder would be created.
        assertTrue(folder.createNewFile());
        View mic = reply.findViewById(R.id.audio_button);
        long t = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        // Releasing the mic leaves no clip to delete.
        assertEquals(View.GONE, reply.findViewById(R.id.delete_audio).getVisibility());
        // The file is removed, so the next recording can create its folder.
        assertTrue(folder.delete());

        // the voice can't reach the cloud store: no answer refers to it
        holdToRecord(reply);
        text.setText("可以，周六上午十点。");
        // The upload host is pointed at port 1 on the local machine, which refuses connections,
        // and it is restored after the steps.
        withStorageOutOfReach(() -> {
            reply.findViewById(R.id.submit_button).performClick();
            waitFor(() -> "上传失败，请重试！".equals(toast()));
        });
        // Late calls are given time to end before checking that no reply was stored.
        settle();
        assertNull(server.find("replies", "asking_id", "601"));

        // meanwhile the student closed the question: the server refuses, the screen stays
        server.find("askings", "asking_id", "601").addProperty("status", 0);
        // With the store reachable again, the answer gets to the server, which refuses it for the
        // closed question.
        reply.findViewById(R.id.submit_button).performClick();
        waitFor(() -> "该问题已关闭".equals(toast()));
        assertFalse(reply.isFinishing());
        assertNull(server.find("replies", "asking_id", "601"));
    }

    @Test
    public void aFreeCourseShowsNoPriceLeftByAPaidOne() {
        signInAs("1");
        // paid courses, then free ones: scrolling down binds free ones to rows that showed a price
        for (int i = 1; i <= 12; i++) {
            // Copies 1 to 6 take course 102 (paid) and copies 7 to 12 take course 101 (free), with
            // course ids 301 to 312.
            JsonObject course = server.find("courses", "course_id", i <= 6 ? "102" : "101").deepCopy();
            course.addProperty("course_id", String.valueOf(300 + i));
            server.list("courses").add(course);
            // Each copy of reply 703 points at its own new course, so the detail of 603 gets 12
            // more replies.
            JsonObject reply = server.find("replies", "reply_id", "703").deepCopy();
            reply.addProperty("reply_id", String.valueOf(800 + i));
            reply.addProperty("course_id", String.valueOf(300 + i));
            server.list("replies").add(reply);
        }
        RecyclerView courses = list(Robolectric.buildActivity(CourseSelectionActivity.class).setup().get(), R.id.course_list);
        Activity host = host();
        AskingDetailListActivity.show(host, "603");
        RecyclerView replies = list(started(host, AskingDetailListActivity.class).get(), R.id.reply_list);
        // 14 courses is 2 seeded plus 12 copies. 14 reply rows is the header, reply 703 and the 12
        // copies.
        waitForRows(courses, 14);
        waitForRows(replies, 14);
        // In both lists rows 8 to 13 hold the six free copies, bound after the paid ones scrolled
        // past.
        for (int i = 8; i < 14; i++) {
            assertFalse(texts(row(courses, i)).contains("￥ 9.9"));
            assertFalse(texts(row(replies, i)).contains("￥ 9.9"));
        }
    }

    @Test
    public void detailKeepsEveryReplyWhicheverAnswerComesFirst() {
        signInAs("1");
        // The intent is built directly, so each round opens question 501 with no plaza in front of
        // it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AskingDetailListActivity.class)
                .putExtra("asking_id", "501");
        // Eight rounds give the two answers the chance to arrive in either order.
        for (int i = 0; i < 8; i++) {
            AskingDetailListActivity detail = Robolectric.buildActivity(AskingDetailListActivity.class, intent).setup().get();
            RecyclerView list = list(detail, R.id.reply_list);
            // whichever answer comes first, both have come once the header and a reply show
            waitFor(() -> texts(detail).contains("共 2 条回复") && list.getAdapter().getItemCount() >= 2);
            // Exactly 3 rows, the header and both replies, with none dropped or doubled whichever
            // answer came first.
            assertEquals(3, list.getAdapter().getItemCount());
            assertTrue(texts(row(list, 1)).contains("李老师"));
        }
    }
}
