/*
 * Drives the teacher app's course screens under Robolectric against the `server` object inherited
 * from AppTest. Each test seeds or edits server records, builds an activity, clicks its views, and
 * then checks three things: the rows shown, the intents started, and the records the server holds
 * afterwards. The static helpers find the pull-to-refresh lists and their RecyclerViews, scroll
 * rows into view before reading them, and take the next started intent. Each test then passes that
 * intent to Robolectric.buildActivity to open the following screen by hand. Picker results go back
 * to the editor through receiveResult, and dialogs are read through the Robolectric shadows'
 * latest-dialog accessors.
 */
package com.quavedor.haoxueyike_teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quavedor.haoxueyike_teacher.activity.CourseDetailActivity;
import com.quavedor.haoxueyike_teacher.activity.CourseEditActivity;
import com.quavedor.haoxueyike_teacher.activity.KnowledgeListActivity;
import com.quavedor.haoxueyike_teacher.activity.MyCourseListActivity;
import com.quavedor.haoxueyike_teacher.activity.SubjectListActivity;
import com.quavedor.haoxueyike_teacher.fragment.CourseFragment;
import com.quavedor.haoxueyike_teacher.http.bean.Course;
import com.quavedor.haoxueyike_teacher.video.player.VideoPlayerActivity;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;
import com.quavedor.haoxueyike_teacher.widget.view.ListDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The course jobs: my courses, course edit, course detail with comments, the Me tab's course page. */
public class CourseTest extends AppTest {

    private static CustomPullToRefreshRecyclerView pullList(Activity activity, int id) {
        return (CustomPullToRefreshRecyclerView) activity.findViewById(id);
    }

    /**
     * The wrapper holds the actual RecyclerView; rows, adapter and scrolling all go through this
     * inner view.
     */
    private static RecyclerView rows(Activity activity, int id) {
        return pullList(activity, id).getRefreshableView();
    }

    /**
     * Counts adapter items, not attached children, so it includes rows that are not laid out;
     * after a second page this is 25 even though only a few rows are on screen.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /** The row at a position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, so
        // the row is scrolled to first and the lookup is retried in the waitFor condition until a
        // layout pass has placed it.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        // A second lookup after the wait is safe only because the condition above has just seen a
        // non-null holder at this position.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View rowWithText(RecyclerView list, String text) {
        // Scans adapter positions in order, scrolling each row into view, so with duplicate text
        // the earliest matching row is the one returned.
        for (int i = 0; i < count(list); i++) {
            if (texts(row(list, i)).contains(text)) {
                return row(list, i);
            }
        }
        // Failing with an AssertionError names the missing text in the test report instead of
        // returning null to the caller.
        throw new AssertionError("no row " + text);
    }

    private static void pullUpAtEnd(CustomPullToRefreshRecyclerView list) {
        // Brings the last adapter position into view before pulling up, so the gesture happens at
        // the list's end; with 20 items this scrolls to position 19.
        row(list.getRefreshableView(), count(list.getRefreshableView()) - 1);
        pullUp(list);
    }

    private static Intent started(Activity activity) {
        // peek leaves the intent queued while the condition is checked; get then removes it, so
        // the next call returns the activity started after this one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The share board's title and rows. */
    private static List<String> shareBoard() {
        // Matching on the share title as well as on the dialog's existence keeps an older alert
        // dialog with another title from being read as the share board.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "分享到".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        // The title goes first and each item follows it, so a board with five targets yields a
        // list of six, as the course tests assert.
        List<String> shown = new ArrayList<>();
        shown.add(String.valueOf(shadowOf(board).getTitle()));
        for (CharSequence item : shadowOf(board).getItems()) {
            shown.add(item.toString());
        }
        return shown;
    }

    /** More courses of a teacher, as uploaded from elsewhere. */
    private void addCourses(String userId, int n) {
        // Each copy is a deep clone of course 102, so it carries every field of that record; ids
        // run 301 to 300+n and names end in 1 to n, keeping clear of the seeded ids 101 and 102.
        for (int i = 1; i <= n; i++) {
            JsonObject course = server.find("courses", "course_id", "102").deepCopy();
            course.addProperty("course_id", String.valueOf(300 + i));
            course.addProperty("user_id", userId);
            course.addProperty("name", "习题课" + i);
            server.list("courses").add(course);
        }
    }

    private MyCourseListActivity myCourses(ActivityController<MyCourseListActivity> controller, int expected) {
        MyCourseListActivity list = controller.get();
        // The expected count is the number of rows the list should settle on, such as a first page
        // of 20.
        waitFor(() -> count(rows(list, R.id.course_list)) == expected);
        return list;
    }

    @Test
    public void myCoursesPageAndOpenTheirScreens() {
        // Teacher 1 has two seeded courses; 23 more make 25, so the first load shows 20 and one
        // pull-up adds the last 5.
        signInAs("1");
        addCourses("1", 23);
        MyCourseListActivity list = myCourses(Robolectric.buildActivity(MyCourseListActivity.class).setup(), 20);
        CustomPullToRefreshRecyclerView pull = pullList(list, R.id.course_list);
        RecyclerView rows = pull.getRefreshableView();
        List<String> first = texts(row(rows, 0));
        assertTrue(first.toString(), first.containsAll(Arrays.asList("一次函数的图像", "12:30", "35", "12", "5", "2")));
        // The first course is free, and its row must not show a zero price.
        assertFalse(first.contains("￥ 0.0"));
        assertTrue(texts(row(rows, 1)).contains("￥ 9.9"));

        pullUpAtEnd(pull);
        waitFor(() -> count(rows) == 25);
        assertTrue(texts(row(rows, 24)).contains("习题课23"));
        // Scrolls back to the top so the pull-down gesture starts where the list can refresh; the
        // refresh returns the list to one page of 20.
        row(rows, 0);
        pullDown(pull);
        waitFor(() -> count(rows) == 20);

        row(rows, 0).findViewById(R.id.play_icon).performClick();
        Intent play = started(list);
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The play intent's URL must equal the server's file URL for course 101's playlist.
        assertEquals(server.fileUrl("course_101/index.m3u8"), play.getStringExtra("course_url"));

        row(rows, 0).findViewById(R.id.share_button).performClick();
        List<String> board = shareBoard();
        assertEquals("分享到", board.get(0));
        assertEquals(6, board.size());
        assertTrue(board.toString(), board.get(1).endsWith("一次函数的图像"));

        // Row 1 is course 102; the edit intent carries it as a Parcelable Course, not as a bare
        // id.
        row(rows, 1).findViewById(R.id.course_edit_icon).performClick();
        Intent edit = started(list);
        assertEquals(CourseEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("102", ((Course) edit.getParcelableExtra("course")).course_id);

        // Tapping the row body opens the detail screen, which receives only the course id as a
        // string extra.
        row(rows, 1).performClick();
        Intent detail = started(list);
        assertEquals(CourseDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("102", detail.getStringExtra("course_id"));
    }

    @Test
    public void noCoursesShowTheEmptyView() {
        // User 2 owns no course, so the list view is hidden and the empty layout shows its
        // message.
        signInAs("2");
        MyCourseListActivity list = Robolectric.buildActivity(MyCourseListActivity.class).setup().get();
        waitFor(() -> list.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.course_list).getVisibility());
        assertTrue(texts(list).contains("还没有课程"));
    }

    private CourseEditActivity openEditor(MyCourseListActivity list, int position) {
        row(rows(list, R.id.course_list), position).findViewById(R.id.course_edit_icon).performClick();
        // The captured edit intent is replayed into a new CourseEditActivity, since Robolectric
        // does not start it by itself.
        CourseEditActivity edit = Robolectric.buildActivity(CourseEditActivity.class, started(list)).setup().get();
        // The candidate tag "+ 中考" appears once the editor has loaded its data, so later clicks do
        // not hit a half-filled screen.
        waitFor(() -> texts(edit).contains("+ 中考"));
        return edit;
    }

    /** Opens the subject picker, taps subjects of a category in turn and confirms. */
    private SubjectListActivity pickSubject(CourseEditActivity edit, int category, String... subjects) {
        edit.findViewById(R.id.item_my_subject).performClick();
        Intent intent = started(edit);
        // The picker is built from the same intent that the editor later gets back in
        // receiveResult, so request and result match.
        SubjectListActivity picker = Robolectric.buildActivity(SubjectListActivity.class, intent).setup().get();
        RecyclerView categories = (RecyclerView) picker.findViewById(R.id.category_list);
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.subject_list);
        // The picker is ready only when both categories are listed.
        waitFor(() -> count(categories) == 2);
        row(categories, category).performClick();
        for (String subject : subjects) {
            rowWithText(list, subject).performClick();
        }
        // With no subjects passed, this confirms with nothing ticked, and the editor's subject
        // field stays empty.
        picker.findViewById(R.id.title_bar_right_button).performClick();
        waitFor(picker::isFinishing);
        // Hands the picker's result code and intent to the editor as if the system had delivered
        // the result.
        shadowOf(edit).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    private void save(CourseEditActivity edit) {
        edit.findViewById(R.id.title_bar_right_button).performClick();
    }

    @Test
    public void editCourseSavesSubjectKnowledgePriceTagsAndText() {
        signInAs("1");
        // a course that has no knowledge point yet
        server.find("courses", "course_id", "101").remove("knowledge_id");
        server.find("courses", "course_id", "101").remove("knowledge_name");
        ActivityController<MyCourseListActivity> controller = Robolectric.buildActivity(MyCourseListActivity.class).setup();
        MyCourseListActivity list = myCourses(controller, 2);
        CourseEditActivity edit = openEditor(list, 0);
        assertTrue(texts(edit).containsAll(Arrays.asList("数学", "￥ 0.0", "函数", "初二", "添加", "+ 压轴题")));

        // Confirming with no subject ticked must leave the subject empty, and the knowledge picker
        // then refuses to open.
        pickSubject(edit, 0);
        assertEquals("", text(edit, R.id.show_subject));
        edit.findViewById(R.id.item_knowledge).performClick();
        assertEquals("请选择学科", toast());

        // The second tap is refused because the cap is one subject; the first tick stays, and the
        // picker's title shows 1 of 1.
        SubjectListActivity picker = pickSubject(edit, 0, "物理", "英语");
        assertEquals("最多只能选择1个学科", toast());
        assertTrue(texts(picker).contains("选择学科（1/1）"));
        assertEquals("物理", text(edit, R.id.show_subject));

        edit.findViewById(R.id.item_knowledge).performClick();
        Intent intent = started(edit);
        KnowledgeListActivity knowledge = Robolectric.buildActivity(KnowledgeListActivity.class, intent).setup().get();
        RecyclerView points = rows(knowledge, R.id.knowledge_list);
        waitFor(() -> count(points) == 2);
        assertEquals(Arrays.asList("光的反射", "欧姆定律"), texts(points));
        // A tap on a knowledge point finishes the picker at once, with no separate confirm step.
        row(points, 1).performClick();
        assertTrue(knowledge.isFinishing());
        shadowOf(edit).receiveResult(intent, shadowOf(knowledge).getResultCode(), shadowOf(knowledge).getResultIntent());
        assertEquals("欧姆定律", text(edit, R.id.show_knowledge));

        // The price dialog lists four options, and the tick sits on the one that matches the
        // current price of 0.
        edit.findViewById(R.id.item_modify_price).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ListDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView prices = (ListView) dialog.findViewById(R.id.list_dialog_list);
        waitFor(() -> prices.getChildCount() == 4);
        assertEquals(Arrays.asList("￥ 0", "￥ 9.9", "￥ 19.9", "￥ 29.9"), texts(prices));
        assertTrue(((CheckBox) prices.getChildAt(0).findViewById(R.id.price_check)).isChecked());
        prices.performItemClick(prices.getChildAt(2), 2, 2);
        // The dialog is checked as closed only after 300 ms of main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(dialog.isShowing());
        assertEquals("￥ 19.9", text(edit, R.id.show_price));

        ViewGroup tags = (ViewGroup) edit.findViewById(R.id.tags_panel);
        ViewGroup candidates = (ViewGroup) edit.findViewById(R.id.candidate_tags_panel);
        // A tapped candidate moves into the course tags, and a tapped course tag such as "初二"
        // moves back to the candidates with a plus sign.
        candidates.findViewWithTag("中考").performClick();
        tags.findViewWithTag("初二").performClick();
        edit.findViewById(R.id.add_tag_button_id).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.input_box)).setText(" 电路 ");
        ((android.support.v7.app.AlertDialog) input).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !input.isShowing());
        assertEquals(Arrays.asList("函数", "中考", "电路", "添加"), texts(tags));
        assertTrue(texts(candidates).contains("+ 初二"));
        assertFalse(texts(candidates).contains("+ 中考"));

        type(edit, R.id.course_name, "欧姆定律入门");
        // A description of spaces only counts as empty; the editor shows a toast and the server
        // log holds no save_course request.
        type(edit, R.id.description_input, "  ");
        save(edit);
        assertEquals("请输入微课简介", toast());
        assertFalse(server.log().toString().contains("save_course"));

        type(edit, R.id.description_input, "从实验出发认识电流、电压与电阻。");
        save(edit);
        waitFor(() -> "保存成功".equals(toast()));
        assertTrue(edit.isFinishing());
        JsonObject course = server.find("courses", "course_id", "101");
        // Subject 22 and knowledge point 2202 are the ids behind the picked "物理" and "欧姆定律".
        assertEquals("22", course.get("subject_id").getAsString());
        assertEquals("物理", course.get("subject_name").getAsString());
        assertEquals("2202", course.get("knowledge_id").getAsString());
        assertEquals("欧姆定律入门", course.get("name").getAsString());
        assertEquals(19.9, course.get("price").getAsDouble(), 0);
        assertEquals("[\"函数\",\"中考\",\"电路\"]", course.get("tags").toString());
        assertEquals("从实验出发认识电流、电压与电阻。", course.get("description").getAsString());

        // Cycling the list activity through stop and restart makes it show the saved name and
        // price, as the next lines check.
        controller.pause().stop().restart().resume();
        waitFor(() -> texts(row(rows(list, R.id.course_list), 0)).contains("欧姆定律入门"));
        assertTrue(texts(row(rows(list, R.id.course_list), 0)).contains("￥ 19.9"));
    }

    @Test
    public void editKeepsWhatIsNotPickedAndTheServerChecksTheKnowledgePoint() {
        signInAs("1");
        MyCourseListActivity list = myCourses(Robolectric.buildActivity(MyCourseListActivity.class).setup(), 2);
        // Saving course 101 with no changes must still finish the editor.
        CourseEditActivity other = openEditor(list, 0);
        save(other);
        waitFor(other::isFinishing);
        CourseEditActivity edit = openEditor(list, 1);
        // An empty name leaves the stored name as it was, while the new description is saved;
        // price, knowledge point and tags keep their old values.
        type(edit, R.id.course_name, "");
        type(edit, R.id.description_input, "五种判定方法，配十道例题。");
        save(edit);
        waitFor(edit::isFinishing);
        JsonObject course = server.find("courses", "course_id", "102");
        assertEquals("全等三角形的判定", course.get("name").getAsString());
        assertEquals(9.9, course.get("price").getAsDouble(), 0);
        assertEquals("2102", course.get("knowledge_id").getAsString());
        assertEquals("[\"几何\"]", course.get("tags").toString());
        assertEquals("五种判定方法，配十道例题。", course.get("description").getAsString());

        edit = openEditor(list, 1);
        // a tick stays with its subject when the rows show the other category
        edit.findViewById(R.id.item_my_subject).performClick();
        SubjectListActivity picker = Robolectric.buildActivity(SubjectListActivity.class, started(edit)).setup().get();
        RecyclerView subjects = (RecyclerView) picker.findViewById(R.id.subject_list);
        // The first category holds four subjects.
        waitFor(() -> count(subjects) == 4);
        rowWithText(subjects, "物理").performClick();
        // Switching to category 1 and tapping "历史" is still refused, because the tick on "物理" from
        // category 0 counts toward the limit of one.
        row((RecyclerView) picker.findViewById(R.id.category_list), 1).performClick();
        rowWithText(subjects, "历史").performClick();
        assertEquals("最多只能选择1个学科", toast());
        // Changing to "英语" while the old knowledge point belongs to another subject makes the save
        // fail with a toast; the editor stays open and the stored subject id is still 21.
        pickSubject(edit, 0, "英语");
        save(edit);
        waitFor(() -> "请选择英语的知识点".equals(toast()));
        assertFalse(edit.isFinishing());
        assertEquals("21", course.get("subject_id").getAsString());

        // signed out elsewhere: the price list is refused, and the screen is not left blocked
        server.find("users", "user_id", "1").remove("token");
        edit.findViewById(R.id.item_modify_price).performClick();
        waitFor(() -> "登录已失效，请重新登录".equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void courseDetailShowsTheCourseAndPagesInTheComments() {
        signInAs("1");
        // Comments 3 to 23 are copies of comment 1, which brings the course's comments to 23.
        for (int i = 3; i <= 23; i++) {
            JsonObject comment = server.find("comments", "comment_id", "1").deepCopy();
            comment.addProperty("comment_id", String.valueOf(i));
            comment.addProperty("content", "第" + i + "条评论");
            server.list("comments").add(comment);
        }
        MyCourseListActivity list = myCourses(Robolectric.buildActivity(MyCourseListActivity.class).setup(), 2);
        row(rows(list, R.id.course_list), 0).performClick();
        CourseDetailActivity detail = Robolectric.buildActivity(CourseDetailActivity.class, started(list)).setup().get();
        CustomPullToRefreshRecyclerView pull = pullList(detail, R.id.course_list);
        RecyclerView items = pull.getRefreshableView();
        // Position 0 is the course header and positions 1 to 20 hold the first page of comments,
        // so the count is 21; the next page adds 3 for 24.
        waitFor(() -> count(items) == 21);
        assertEquals("一次函数的图像", text(detail, R.id.course_detail_title));
        List<String> header = texts(row(items, 0));
        assertTrue(header.toString(), header.containsAll(Arrays.asList("12:30", "35", "免费", "从画图入手理解一次函数。")));
        // The purchase button is disabled for a free course.
        assertFalse(row(items, 0).findViewById(R.id.purchase_button).isEnabled());
        assertEquals(Arrays.asList("小明", "2016-05-01 , 10:00:00", "讲得很清楚，终于会画图了。"), texts(row(items, 1)));
        pullUpAtEnd(pull);
        waitFor(() -> count(items) == 24);
        assertTrue(texts(row(items, 23)).contains("第23条评论"));
        // Scrolls to the top and waits until the list can no longer scroll up before pulling down.
        row(items, 0);
        waitFor(() -> !items.canScrollVertically(-1));
        pullDown(pull);
        // The refresh goes back to a single page, and a new pull-up must load the second page
        // again rather than stop.
        waitFor(() -> count(items) == 21);
        pullUpAtEnd(pull);
        waitFor(() -> count(items) == 24);

        row(items, 0).findViewById(R.id.play_button).performClick();
        Intent play = started(detail);
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(server.fileUrl("course_101/index.m3u8"), play.getStringExtra("course_url"));

        detail.findViewById(R.id.share_button).performClick();
        assertTrue(shareBoard().get(1).endsWith("一次函数的图像"));
    }

    @Test
    public void paidCourseDetailOffersItsLocalVideo() {
        signInAs("1");
        MyCourseListActivity list = myCourses(Robolectric.buildActivity(MyCourseListActivity.class).setup(), 2);
        row(rows(list, R.id.course_list), 1).performClick();
        CourseDetailActivity detail = Robolectric.buildActivity(CourseDetailActivity.class, started(list)).setup().get();
        RecyclerView items = rows(detail, R.id.course_list);
        waitFor(() -> count(items) == 1);
        TextView price = (TextView) row(items, 0).findViewById(R.id.purchase_button);
        assertEquals("￥9.9", price.getText().toString());
        assertTrue(price.isEnabled());
        row(items, 0).findViewById(R.id.play_button).performClick();
        // This URL is compared with a literal rather than with server.fileUrl, unlike the free
        // course.
        assertEquals("http://localhost:8899/course_102/index.m3u8", started(detail).getStringExtra("course_url"));
    }

    @Test
    public void meTabCoursePageListsTheCoursesAndOpensTheDetail() {
        signInAs("1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        waitFor(() -> main.findViewById(R.id.profile_tabs) != null);
        // The first child of profile_tabs holds the tab views; index 1 is the course tab, whose
        // label is checked next.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.profile_tabs)).getChildAt(0);
        strip.getChildAt(1).performClick();
        assertEquals("课程", ((TextView) strip.getChildAt(1)).getText().toString());
        // The page counts as shown only when a CourseFragment exists and has its user-visible hint
        // set.
        waitFor(() -> courseFragment(main) != null && courseFragment(main).getUserVisibleHint());
        Fragment page = courseFragment(main);
        // The fragment's root view is the pull-to-refresh list itself, so it is cast directly.
        RecyclerView rows = ((CustomPullToRefreshRecyclerView) page.getView()).getRefreshableView();
        waitFor(() -> count(rows) == 2);
        List<String> first = texts(row(rows, 0));
        assertTrue(first.toString(), first.containsAll(Arrays.asList("一次函数的图像", "35 人学过 ", "12:30")));
        assertTrue(texts(row(rows, 1)).contains("￥ 9.9"));
        row(rows, 1).performClick();
        CourseDetailActivity detail = Robolectric.buildActivity(CourseDetailActivity.class, started(main)).setup().get();
        waitFor(() -> "全等三角形的判定".equals(text(detail, R.id.course_detail_title)));
    }

    private static Fragment courseFragment(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Fragment lists can hold null entries or be null, hence the checks; only fragments
            // already added are searched, one child level deep.
            if (f != null && f.isAdded() && f.getChildFragmentManager().getFragments() != null) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    if (child instanceof CourseFragment) {
                        return child;
                    }
                }
            }
        }
        // Returns null when no CourseFragment exists yet, which the waitFor condition above allows
        // for.
        return null;
    }
}
