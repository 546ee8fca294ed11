/*
 * Exercises the fans screen of teacher 1: the first page of 20, paging, a swipe that reveals the
 * delete button, and deletes the server refuses or that overlap. open signs in, builds
 * FansListActivity and stores its RecyclerView in `fans`, which the swipe helper and the tests
 * then read. swipe builds down, move and up events by hand and sends them to the list's parent,
 * then advances main-looper time so the row's motion can finish before the asserts.
 */
package com.quavedor.haoxueyike_teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.activity.FansListActivity;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The fans job: the list, paging, a swipe that shows delete, and delete. */
public class FansTest extends AppTest {

    /**
     * Set only by open, so each test calls open before touching it.
     */
    private RecyclerView fans;

    private FansListActivity open() {
        signInAs("1");
        FansListActivity activity = Robolectric.buildActivity(FansListActivity.class).setup().get();
        fans = ((CustomPullToRefreshRecyclerView) activity.findViewById(R.id.fans_list)).getRefreshableView();
        waitFor(() -> fans.getAdapter().getItemCount() == 20);
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }


    /** A finger drags across the middle of a row by dx and lets go. */
    private void swipe(View row, int dx) {
        // Events go to the RecyclerView's parent, the pull-to-refresh wrapper, so the gesture
        // passes through it to the rows.
        View list = (View) fans.getParent();
        long t = SystemClock.uptimeMillis();
        // Left swipes start at x 250 and right swipes at x 50, so a drag of -200 ends at 50 and
        // one of +200 ends at 250.
        float x = dx < 0 ? 250 : 50;
        // y sits in the parent's coordinates: the list's top plus the row's top plus half the row
        // height, the middle of the row.
        float y = fans.getTop() + row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves, 10 ms apart, cover the distance evenly; for dx -200 from 250 they reach 210,
        // 170, 130, 90 and 50.
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void fansWithAvatarNameAndTagsPaged() throws Exception {
        open();
        View first = fans.getChildAt(0);
        assertEquals("张明", text(first, R.id.fans_name));
        assertEquals("初二/数学", text(first, R.id.fans_brief));
        assertEquals("初三", text(fans.getChildAt(1), R.id.fans_brief));
        // The avatar must show the server's image for fan 201.
        assertTrue(showsPicture((SimpleDraweeView) first.findViewById(R.id.fans_avatar), server.fileUrl("avatar_201.png")));

        // Teacher 1 has 22 fans, so a pull-up from the last row loads 2 more, and the logged
        // request asks for start 20.
        fans.scrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idle();
        pullUp((View) fans.getParent());
        waitFor(() -> fans.getAdapter().getItemCount() == 22);
        assertTrue(server.log().toString().contains("\"start\":20"));
    }

    @Test
    public void swipeShowsDeleteWhichRemovesTheFan() throws Exception {
        // Fan 203 loses its avatar, so once a recycled row shows that fan it must not keep fan
        // 202's picture.
        server.find("fans", "user_id", "203").remove("avatar");
        open();
        View row = fans.getChildAt(1);
        View delete = row.findViewById(R.id.delete_fans_button);
        assertEquals(View.GONE, delete.getVisibility());
        swipe(row, -200);
        assertEquals(View.VISIBLE, delete.getVisibility());
        swipe(row, 200);
        assertEquals(View.GONE, delete.getVisibility());

        swipe(row, -200);
        delete.performClick();
        waitFor(() -> fans.getAdapter().getItemCount() == 19);
        // Deleting fan 202 removes the record on the server and leaves 21 fans for teacher 1.
        assertNull(server.find("fans", "user_id", "202"));
        assertEquals(21, server.where("fans", "teacher_id", "1").size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("王芳", text(fans.getChildAt(1), R.id.fans_name));
        assertFalse(showsPicture((SimpleDraweeView) fans.getChildAt(1).findViewById(R.id.fans_avatar), server.fileUrl("avatar_202.png")));
        assertFalse(texts(fans).contains("李华"));

        // the next page starts after the rows left: no fan is skipped
        fans.scrollToPosition(18);
        shadowOf(Looper.getMainLooper()).idle();
        pullUp((View) fans.getParent());
        waitFor(() -> fans.getAdapter().getItemCount() == 21);
        fans.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();

        // a fan the server no longer has: refused, and the row stays
        server.list("fans").remove(server.find("fans", "user_id", "201"));
        swipe(fans.getChildAt(0), -200);
        fans.getChildAt(0).findViewById(R.id.delete_fans_button).performClick();
        waitFor(() -> "该粉丝不存在".equals(toast()));
        assertEquals(21, fans.getAdapter().getItemCount());

        // two deletes sent before either reply: each removes its own fan
        swipe(fans.getChildAt(1), -200);
        swipe(fans.getChildAt(2), -200);
        // Both clicks are sent before either reply is handled; the count must fall by exactly two,
        // and "陈静" then sits at row 1.
        fans.getChildAt(1).findViewById(R.id.delete_fans_button).performClick();
        fans.getChildAt(2).findViewById(R.id.delete_fans_button).performClick();
        waitFor(() -> fans.getAdapter().getItemCount() == 19);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("陈静", text(fans.getChildAt(1), R.id.fans_name));
    }
}
