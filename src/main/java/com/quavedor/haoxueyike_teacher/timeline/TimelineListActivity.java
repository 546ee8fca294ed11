/*
 * Shows a pull-to-refresh feed of timeline posts, with a profile header row built from saved
 * preferences above the posts. The timelineFetch Fetcher loads pages through
 * NetApi.getTimelineList. Pull-down and onStart call fetch(), pull-up calls fetchMore(), and
 * onSuccess turns each page into adapter rows, clearing the list when start is 0. The adapter
 * mixes two row types whose holders look up only their own views, and each post row sizes its
 * nested picture grid from the square cell size worked out in onCreate. A floating icon can be
 * dragged around the screen, and a tap without a drag opens the send screen.
 */
package com.quavedor.haoxueyike_teacher.timeline;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.activity.BaseActivity;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Course;
import com.quavedor.haoxueyike_teacher.http.bean.Timeline;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.Fetcher;
import com.quavedor.haoxueyike_teacher.util.ImageLoader;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.SharedPreferencesUtil;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;
import com.quavedor.haoxueyike_teacher.widget.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class TimelineListActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * View-type codes returned by getItemViewType. They choose the layout in onCreateViewHolder
     * and the views looked up by TimelineViewHolder, so all three must agree.
     */
    static final int ITEM_TYPE_TEACHER_INFO = 1;
    static final int ITEM_TYPE_TIMELINE = 2;

    private TitleBar titleBar;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView recyclerView;
    private TimelineAdapter adapter;
    private View emptyView;
    /**
     * Display size in pixels from DisplayMetrics. onTouch uses it as the strict bounds the dragged
     * icon must stay inside.
     */
    private int screenHeight;
    private int screenWidth;
    private ImageView sendTimelineIcon;
    /**
     * Opens this screen from the given activity with a plain intent that carries no extras.
     */
    public static void show(Activity from) {
        Intent intent = new Intent(from, TimelineListActivity.class);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline);
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenHeight = outMetrics.heightPixels;
        screenWidth= outMetrics.widthPixels;

        Resources res = getResources();
        // Each picture cell gets one third of the width left after a border on both sides. For
        // example, 1080 px wide with a 30 px border gives (1080 - 60) / 3 = 340 px, and integer
        // division drops any remainder. The height equals the width, so cells are square.
        categoryItemWidth = (screenWidth - res.getDimensionPixelSize(R.dimen.timeline_border_width) * 2) / CATEGORY_SPAN_COUNT;
        categoryHeightOnce = categoryItemWidth;

        titleBar = ((TitleBar) findViewById(R.id.title));
        titleBar.setVisibility(View.VISIBLE);
        emptyView = findViewById(R.id.empty_view);

        sendTimelineIcon = (ImageView) findViewById(R.id.icon_send_timeline);
        sendTimelineIcon.setVisibility(View.VISIBLE);
        sendTimelineIcon.setOnClickListener(this);
        // onTouch returns true for every event, so taps on the icon are handled in its ACTION_UP
        // branch rather than reaching onClick.
        sendTimelineIcon.setOnTouchListener(this);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.timeline_list_view);
        recyclerView = refreshRecyclerView.getRefreshableView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TimelineAdapter();
        recyclerView.setAdapter(adapter);
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                timelineFetch.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                timelineFetch.fetchMore();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching here rather than in onCreate reloads the first page each time the screen
        // becomes visible again, such as after coming back from the send or detail screen. It also
        // runs only after onCreate has set up the views the callbacks touch.
        timelineFetch.fetch();
    }

    /**
     * Column count for each post's picture grid. Both the GridLayoutManager span and the row count
     * in bindData use it, so they stay in step.
     */
    public static final int CATEGORY_SPAN_COUNT = 3;
    private int categoryItemWidth;
    private int categoryHeightOnce;
    /**
     * Built as a field initializer, before onCreate runs. Its callbacks touch the views, which
     * works only because no fetch starts until onCreate has assigned them.
     */
    Fetcher timelineFetch = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int start, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            int itemConsumed = 0;
            Timeline[] list = JsonUtil.json2Bean(result.info, Timeline[].class);
            // A null parse result leaves the screen as it was and reports zero entries.
            if (list != null) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                // An empty first page (start 0) switches to the empty view. An empty later page
                // still goes through updateData, appending nothing and returning 0. A first page
                // with entries replaces the whole list.
                if (list.length > 0 || start != 0) {
                    adapter.updateData(list, start == 0);
                    itemConsumed = list.length;
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            return itemConsumed;
        }

        @Override
        public int onFailure(int start, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback listener) {
            NetApi.getTimelineList(start, offset, listener);
        }
    };
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Drag state for the floating icon. isMove marks that a step exceeded the 10 px threshold, and
     * startX/startY hold the raw screen position of the last accepted step.
     */
    boolean isMove;
    int startX;
    int startY;
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts as a tap until a move step proves otherwise.
                isMove = false;
                startX = (int) event.getRawX();
                startY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // 移动中动态设置位置
                int newX = (int) event.getRawX();
                int newY = (int) event.getRawY();
                // 上下左右四个拐角坐标
                int left = sendTimelineIcon.getLeft();
                int right = sendTimelineIcon.getRight();
                int top = sendTimelineIcon.getTop();
                int bottom = sendTimelineIcon.getBottom();

                // Deltas are measured from the last accepted position, not from ACTION_DOWN, so
                // the icon follows the finger step by step.
                int dx = newX - startX;
                int dy = newY - startY;

                // A step of more than 10 px on either axis marks the gesture as a drag. For
                // example, dx = 12 sets isMove, while dx = 8 with dy = -9 does not.
                if (dx > 10 || dx < -10 || dy > 10 || dy < -10) {
                    isMove = true;
                }
                left += dx;
                right += dx;
                top += dy;
                bottom += dy;
                // 下面判断移动是否超出屏幕
                if (left > 0 && right < screenWidth && top > 0 && bottom < screenHeight) {
                    sendTimelineIcon.layout(left, top, right, bottom);
                    // The start point is updated only after an accepted step. When a step would
                    // push an edge to or past the screen bounds, its distance carries into the
                    // next delta.
                    startX = (int) event.getRawX();
                    startY = (int) event.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A gesture that never passed the threshold counts as a tap and opens the send
                // screen.
                if (!isMove) {
                    SendTimelineActivity.show(this);
                }
                isMove = false;
                break;
        }
        // Returning true consumes the event, so the later MOVE and UP events of this gesture keep
        // arriving here.
        return true;
    }

    /**
     * The row list holds TimelineItem wrappers. After any reload from start 0, index 0 is the
     * header, followed by posts in arrival order.
     */
    class TimelineAdapter extends RecyclerView.Adapter<TimelineViewHolder> {
        LayoutInflater layoutInflater;
        List<TimelineItem> timelineItemList;
        TimelineAdapter() {
            layoutInflater = LayoutInflater.from(TimelineListActivity.this);
            timelineItemList = new ArrayList<>();
        }

        @Override
        public TimelineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case ITEM_TYPE_TEACHER_INFO:
                    view = layoutInflater.inflate(R.layout.teacher_info_panel, parent, false);
                    break;
                case ITEM_TYPE_TIMELINE:
                    view = layoutInflater.inflate(R.layout.teacher_timeline_item, parent, false);
                    break;
            }

            return new TimelineViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(TimelineViewHolder holder, int position) {
            holder.bindData(timelineItemList.get(position));
        }

        @Override
        public int getItemCount() {
            return timelineItemList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The row's own itemType is its view type, so RecyclerView only hands a holder rows of
            // the type it was built for.
            return timelineItemList.get(position).itemType;
        }

        /**
         * Appends one TIMELINE row per entry. With isClearAll it first empties the list and adds a
         * fresh header from saved preferences, so profile changes show on each reload; sex
         * defaults to 1 when unset. notifyDataSetChanged rebinds every row, even for an empty
         * list.
         */
        void updateData(Timeline[] list, boolean isClearAll) {
            if (isClearAll) {
                this.timelineItemList.clear();
                TimelineItem item = new TimelineItem(ITEM_TYPE_TEACHER_INFO);
                item.teacherAvatar = SharedPreferencesUtil.getString("avatar", "");
                item.teacherName = SharedPreferencesUtil.getString("nickname", "");
                item.sex = SharedPreferencesUtil.getInt("sex", 1);
                timelineItemList.add(item);
            }
            for (Timeline timeline : list) {
                TimelineItem item = new TimelineItem(ITEM_TYPE_TIMELINE);
                item.timeline = timeline;
                timelineItemList.add(item);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up only the views for its item type and leaves the other type's fields null, so
     * bindData must get an item of the same type.
     */
    class TimelineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TimelineItem timelineItem;
        private View courseLayout;
        TextView createTime;
        TextView teacherName;
        TextView comments;
        TextView likes;
        TextView timelineText;
        TextView courseDuration;
        TextView courseTitle;
        TextView coursePrice;
        RecyclerView recyclerView;

        SimpleDraweeView teacherAvatarInHeader;
        TextView teacherNameInHeader;
        ImageView teacherSex;
        public TimelineViewHolder(View itemView, int itemType) {
            super(itemView);
            switch (itemType) {
                case ITEM_TYPE_TEACHER_INFO:
                    teacherNameInHeader = (TextView) itemView.findViewById(R.id.teacher_name);
                    teacherSex = (ImageView) itemView.findViewById(R.id.teacher_sex);
                    teacherAvatarInHeader = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar_in_header);
                    break;
                case ITEM_TYPE_TIMELINE:
                    courseLayout = itemView.findViewById(R.id.course_layout);

                    createTime = (TextView) itemView.findViewById(R.id.create_time);
                    teacherName = (TextView) itemView.findViewById(R.id.teacher_name);

                    comments = (TextView) itemView.findViewById(R.id.timeline_comment_num);
                    likes = (TextView) itemView.findViewById(R.id.timeline_like_num);

                    timelineText = (TextView) itemView.findViewById(R.id.timeline_text);

                    courseDuration = (TextView) itemView.findViewById(R.id.course_duration);
                    courseTitle = (TextView) itemView.findViewById(R.id.course_name);
                    coursePrice = (TextView) itemView.findViewById(R.id.course_price);

                    recyclerView = (RecyclerView) itemView.findViewById(R.id.timeline_picture_list);
                    // The span must match CATEGORY_SPAN_COUNT, which bindData uses to count rows.
                    recyclerView.setLayoutManager(new GridLayoutManager(TimelineListActivity.this,
                            CATEGORY_SPAN_COUNT));
                    break;
            }
        }

        public void bindData(TimelineItem timelineItem) {
            this.timelineItem = timelineItem;
            switch (timelineItem.itemType) {
                // A sex of 1 shows the male icon; any other value shows the female icon.
                case ITEM_TYPE_TEACHER_INFO:
                    teacherNameInHeader.setText(timelineItem.teacherName);
                    ImageLoader.loadImageAsync(teacherAvatarInHeader, timelineItem.teacherAvatar);
                    teacherSex.setBackgroundResource(timelineItem.sex == 1 ? R.drawable.icon_male : R.drawable.icon_female);
                    break;
                case ITEM_TYPE_TIMELINE:
                    // Holders are reused, so the optional sections are hidden first and shown
                    // again only when this post has them. Without this, a previous post's text,
                    // course or pictures would remain.
                    courseLayout.setVisibility(View.GONE);
                    timelineText.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);

                    Timeline timeline = timelineItem.timeline;
                    teacherName.setText(timeline.teacher.nickname);

                    createTime.setText(timeline.create_time);
                    comments.setText(timeline.comment_num);
                    likes.setText(timeline.like_num);
                    if (!TextUtils.isEmpty(timeline.tweet_text)) {
                        timelineText.setVisibility(View.VISIBLE);
                        timelineText.setText(timeline.tweet_text);
                    }
                    if (timeline.course != null) {
                        courseLayout.setVisibility(View.VISIBLE);
                        Course course = timeline.course;
                        courseDuration.setText(course.duration);
                        courseTitle.setText(course.name);
                        // A free course shows only the free-icon background. Otherwise the
                        // background is cleared with 0 and the price is prefixed with the yuan
                        // sign.
                        if (course.isFree()) {
                            coursePrice.setBackgroundResource(R.drawable.icon_cost_free);
                            coursePrice.setText("");
                        } else {
                            coursePrice.setBackgroundResource(0);
                            coursePrice.setText("￥ " + course.price);
                        }
                    }
                    if (timeline.tweet_pictures != null) {
                        recyclerView.setVisibility(View.VISIBLE);
                        String[] pictures = timeline.tweet_pictures;
                        // Ceiling division. For example, 4 pictures give 4 / 3 = 1 plus 1 for the
                        // remainder, so 2 rows and a grid height of 2 × categoryHeightOnce. 3
                        // pictures give exactly 1 row, and an empty array gives 0.
                        int lineCount = pictures.length / CATEGORY_SPAN_COUNT + ((pictures.length % CATEGORY_SPAN_COUNT) != 0 ? 1 : 0);
                        // A new picture adapter on each bind, so a reused holder never shows the
                        // previous post's pictures.
                        TimelinePictureAdapter adapter = new TimelinePictureAdapter(TimelineListActivity.this);
                        recyclerView.setAdapter(adapter);
                        adapter.update(pictures);
                        ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
                        lp.height = categoryHeightOnce * lineCount;
                    }
                    // Only post rows get a click listener, so tapping the header does nothing.
                    itemView.setOnClickListener(this);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            TimelineDetailActivity.show(TimelineListActivity.this, timelineItem.timeline.tweet_id);
        }
    }

    /**
     * Row wrapper: header rows fill the teacher fields and post rows fill timeline, and itemType
     * says which set is used.
     */
    static class TimelineItem extends Timeline {
        int itemType;
        Timeline timeline;
        String teacherName;
        String teacherAvatar;
        int sex;
        TimelineItem(int itemType) {
            this.itemType = itemType;
        }
    }
}
