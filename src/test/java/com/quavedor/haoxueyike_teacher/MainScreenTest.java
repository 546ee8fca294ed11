/*
 * Robolectric tests that drive the signed-in main screen through its three pager pages against the
 * fake server that AppTest provides as server. Each test must call open first, because it signs in
 * and then stores the running MainActivity and its controller in the shared fields that every
 * other helper reads. page finds a fragment's view by its type, and clickOpens pairs a click with
 * the one activity start it should cause. The tests check what the screens show against records
 * seeded on the server, and they check server effects through server.find and the request log that
 * countCalls scans.
 */
package com.quavedor.haoxueyike_teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.quavedor.haoxueyike_teacher.activity.AccountListActivity;
import com.quavedor.haoxueyike_teacher.activity.AskingDetailListActivity;
import com.quavedor.haoxueyike_teacher.activity.AskingHistoryListActivity;
import com.quavedor.haoxueyike_teacher.activity.AskingPlazaActivity;
import com.quavedor.haoxueyike_teacher.activity.FansListActivity;
import com.quavedor.haoxueyike_teacher.activity.MyCourseListActivity;
import com.quavedor.haoxueyike_teacher.activity.OrderListActivity;
import com.quavedor.haoxueyike_teacher.activity.ProfileActivity;
import com.quavedor.haoxueyike_teacher.activity.SettingsActivity;
import com.quavedor.haoxueyike_teacher.activity.WebViewActivity;
import com.quavedor.haoxueyike_teacher.fragment.HomeFragment;
import com.quavedor.haoxueyike_teacher.fragment.MeFragment;
import com.quavedor.haoxueyike_teacher.fragment.MessageFragment;
import com.quavedor.haoxueyike_teacher.message.MessageListActivity;
import com.quavedor.haoxueyike_teacher.timeline.TimelineListActivity;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen: its three pages, the home panel, the messages and the teacher's own page. */
public class MainScreenTest extends AppTest {

    /**
     * Set by open; the message test restarts the main screen through it to force fresh requests.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Signs in before building, so MainActivity's first requests already carry this user's data;
     * user "1" has messages and user "2" has none.
     */
    private void open(String userId) {
        signInAs(userId);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private ViewPager pager() {
        return (ViewPager) main.findViewById(R.id.main_pager);
    }

    /**
     * Returns the view of the first attached fragment of the given type, failing the test if the
     * fragment manager holds none. The view can be null if the fragment has not yet created one.
     */
    private View page(Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks a view and returns the screen it started. */
    private static Intent clickOpens(Activity activity, View view, Class<?> screen) {
        view.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }


    @Test
    public void threePagesAndTheTabsSwitchThem() {
        // Page indexes are fixed: home is 0, messages 1 and me 2.
        open("1");
        assertEquals(0, pager().getCurrentItem());
        assertTrue(main.findViewById(R.id.tab_home).isSelected());
        assertTrue(page(HomeFragment.class).isShown());

        main.findViewById(R.id.tab_message).performClick();
        assertEquals(1, pager().getCurrentItem());
        assertTrue(main.findViewById(R.id.tab_message).isSelected());
        assertFalse(main.findViewById(R.id.tab_home).isSelected());
        assertTrue(texts(page(MessageFragment.class)).contains("通知"));

        main.findViewById(R.id.tab_me).performClick();
        // The me page fills its texts from a reply, so the test waits until the settings entry
        // text appears before checking the index.
        waitFor(() -> texts(main).contains("设置"));
        assertEquals(2, pager().getCurrentItem());
        assertTrue(main.findViewById(R.id.tab_me).isSelected());

        // Moving the pager directly, not by a tab click, shows that tab selection follows the
        // pager's page.
        pager().setCurrentItem(0);
        assertTrue(main.findViewById(R.id.tab_home).isSelected());
        assertFalse(main.findViewById(R.id.tab_me).isSelected());
    }

    @Test
    public void homeShowsTheDayAndOpensEachPanel() throws Exception {
        open("1");
        View home = page(HomeFragment.class);
        // Both the visit count and the balance come from the server, so the test waits for both
        // before reading the other figures.
        waitFor(() -> "15".equals(text(home, R.id.today_visit_num)) && "￥1280.50".equals(text(home, R.id.account_sum)));
        assertEquals("王老师 教师版", text(home, R.id.title));
        assertEquals("2", text(home, R.id.today_order_num));
        assertEquals("22", text(home, R.id.fans_num));
        // The order of these icons matches the first six entries of the server's menus list, so
        // icon i is compared with the menu_icon of entry i.
        int[] icons = {R.id.ask_plaza_icon, R.id.my_ask_order_icon, R.id.my_course_icon, R.id.income_icon,
                R.id.order_icon, R.id.my_timeline_icon};
        JsonArray menus = server.list("menus");
        for (int i = 0; i < icons.length; i++) {
            String url = menus.get(i).getAsJsonObject().get("menu_icon").getAsString();
            assertTrue(url, showsPicture((SimpleDraweeView) home.findViewById(icons[i]), url));
        }

        clickOpens(main, home.findViewById(R.id.ask_plaza_panel), AskingPlazaActivity.class);
        clickOpens(main, home.findViewById(R.id.my_ask_order_panel), AskingHistoryListActivity.class);
        clickOpens(main, home.findViewById(R.id.my_course_panel), MyCourseListActivity.class);
        clickOpens(main, home.findViewById(R.id.income_panel), AccountListActivity.class);
        clickOpens(main, home.findViewById(R.id.order_panel), OrderListActivity.class);
        // Both the today-orders figure and the orders entry open the same order list.
        clickOpens(main, home.findViewById(R.id.today_order_panel), OrderListActivity.class);
        clickOpens(main, home.findViewById(R.id.fans_panel), FansListActivity.class);
        clickOpens(main, home.findViewById(R.id.my_timeline_panel), TimelineListActivity.class);

        // Each link opens WebViewActivity. The web screen is then built from that intent to check
        // that its title repeats the link's text and that it loads an http(s) address.
        int[] links = {R.id.invite_strategy, R.id.today_order_strategy, R.id.fans_strategy};
        for (int link : links) {
            Intent intent = clickOpens(main, home.findViewById(link), WebViewActivity.class);
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertTrue(texts(web).contains(text(home, link)));
            String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http"));
        }
    }

    @Test
    public void messagesPageAndReadingThemClearsTheMark() {
        open("1");
        View messages = page(MessageFragment.class);
        // The red mark appears only once the unread-count reply has arrived.
        waitFor(() -> messages.findViewById(R.id.red_hot).getVisibility() == View.VISIBLE);

        Intent intent = clickOpens(main, messages.findViewById(R.id.notification_item_layout), MessageListActivity.class);
        ActivityController<MessageListActivity> listController = Robolectric.buildActivity(MessageListActivity.class, intent).setup();
        MessageListActivity list = listController.get();
        RecyclerView rows = ((CustomPullToRefreshRecyclerView) list.findViewById(R.id.content_list)).getRefreshableView();
        // The first page holds 20 of the seeded messages. Row 0 is unread, so its icon shows, and
        // row 3 is read, so its icon is hidden.
        waitFor(() -> rows.getAdapter().getItemCount() == 20);
        assertTrue(texts(list).contains("消息"));
        assertTrue(texts(list).contains("2016-05-20 20:00"));
        assertTrue(texts(list).toString(), texts(list).contains("学生小明向您提问：二次函数的顶点坐标怎么求？, 查看详情"));
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.message_icon).getVisibility());
        assertEquals(View.GONE, row(rows, 3).findViewById(R.id.message_icon).getVisibility());

        // A pull-up is only tried after the list reaches its end. It adds one more message, giving
        // 21, and the pull-down that follows reloads the first page, bringing the count back to
        // 20.
        rows.scrollToPosition(19);
        waitFor(() -> !rows.canScrollVertically(1));
        pullUp(list.findViewById(R.id.content_list));
        waitFor(() -> rows.getAdapter().getItemCount() == 21);
        rows.scrollToPosition(0);
        waitFor(() -> !rows.canScrollVertically(-1));
        pullDown(list.findViewById(R.id.content_list));
        waitFor(() -> rows.getAdapter().getItemCount() == 20);

        // Opening an unread message passes its target id, jump type and title to the next screen
        // and marks message 521 as read (status 1) on the server.
        Intent jump = clickOpens(list, row(rows, 0), AskingDetailListActivity.class);
        assertEquals("3000", jump.getStringExtra("jump_to"));
        assertEquals(11, jump.getIntExtra("jump_type", -1));
        assertEquals("新的提问", jump.getStringExtra("title"));
        waitFor(() -> server.find("messages", "id", "521").get("status").getAsInt() == 1);

        clickOpens(list, row(rows, 1), AskingDetailListActivity.class);
        waitFor(() -> server.find("messages", "id", "520").get("status").getAsInt() == 1);
        // only the new fan (jump type 10) is unread now, and it still marks the page
        messages.findViewById(R.id.red_hot).setVisibility(View.GONE);
        // Stopping and resuming the main screen makes it ask for the count again. The mark was
        // hidden by hand just before, so it can only come back if that fresh answer still reports
        // an unread message.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> messages.findViewById(R.id.red_hot).getVisibility() == View.VISIBLE);
        clickOpens(list, row(rows, 2), FansListActivity.class);
        // Opening the fan notice reads the last unread message, leaving no message with status 0.
        waitFor(() -> server.where("messages", "status", "0").size() == 0);
        // Restarting the list reloads it, so row 0 now shows no unread icon.
        listController.pause().stop().restart().start().resume();
        waitFor(() -> row(rows, 0) != null && row(rows, 0).findViewById(R.id.message_icon).getVisibility() == View.GONE);

        // The log is counted before the restart, so the later wait proves that a new count request
        // was made and that its answer hid the mark.
        int counts = countCalls("get_messages_count");
        controller.pause().stop().restart().start().resume();
        waitFor(() -> countCalls("get_messages_count") > counts && messages.findViewById(R.id.red_hot).getVisibility() == View.GONE);
    }

    @Test
    public void noMessagesNoMarkAndAnEmptyList() {
        open("2");
        // The test waits until the single count request is in the log; its answer is then known
        // before the mark is checked further down.
        waitFor(() -> countCalls("get_messages_count") == 1);
        View messages = page(MessageFragment.class);
        Intent intent = clickOpens(main, messages.findViewById(R.id.notification_item_layout), MessageListActivity.class);
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
        // With no messages the empty view shows and the list itself is hidden.
        waitFor(() -> list.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals("暂无消息", text(list.getWindow().getDecorView(), R.id.empty_view));
        assertEquals(View.GONE, ((CustomPullToRefreshRecyclerView) list.findViewById(R.id.content_list)).getRefreshableView().getVisibility());
        // by now the count has long been answered
        assertEquals(View.GONE, messages.findViewById(R.id.red_hot).getVisibility());
    }

    @Test
    public void meShowsTheTeacherSharesAndOpensSettingsAndProfile() throws Exception {
        open("1");
        main.findViewById(R.id.tab_me).performClick();
        View me = page(MeFragment.class);
        // The tag and the teaching years come from the profile reply; the test waits for both
        // before checking the rest.
        waitFor(() -> "数学/物理".equals(text(me, R.id.teacher_tag)) && "10 年".equals(text(me, R.id.teach_year)));
        assertEquals("王老师", text(me, R.id.teacher_name));
        assertEquals("2", text(me, R.id.course_num));
        assertEquals("1", text(me, R.id.asking_num));
        assertEquals("22", text(me, R.id.fans_num));
        // The sex badge's background must have been made from the female icon resource.
        assertEquals(R.drawable.icon_female, shadowOf(me.findViewById(R.id.sex).getBackground()).getCreatedFromResId());
        assertTrue(showsPicture((SimpleDraweeView) me.findViewById(R.id.teacher_avatar), server.url("/files/avatar_1.png")));
        assertEquals(View.VISIBLE, me.findViewById(R.id.v_state).getVisibility());
        assertEquals("王老师", text(me, R.id.nickname));
        assertEquals("数学/物理", text(me, R.id.good));
        assertEquals("十年初中数学教学经验，擅长几何与函数。", text(me, R.id.introduction));

        me.findViewById(R.id.share).performClick();
        // The share action asks the server before it shows its board; the request body must carry
        // "scene":3.
        waitFor(() -> "分享到".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(server.log().toString().contains("\"scene\":3"));
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        // The board lists five targets, and the first names the teacher's page.
        assertEquals(5, shadowOf(board).getItems().length);
        assertTrue(shadowOf(board).getItems()[0].toString().contains("王老师的主页"));
        shadowOf(board).clickOnItem(0);
        assertEquals("分享成功.", toast());

        clickOpens(main, me.findViewById(R.id.setting), SettingsActivity.class);
        clickOpens(main, me.findViewById(R.id.teacher_avatar), ProfileActivity.class);
    }

    /**
     * Returns null while the position has no laid-out holder, which lets waitFor conditions test
     * for a row that is not there yet.
     */
    private static View row(RecyclerView rows, int position) {
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Counts logged requests for one action in either method. The space after the action name
     * keeps an action whose name merely starts with the same letters from being counted.
     */
    private int countCalls(String action) {
        int n = 0;
        for (String line : server.log()) {
            if (line.startsWith("GET " + action + " ") || line.startsWith("POST " + action + " ")) {
                n++;
            }
        }
        return n;
    }
}
