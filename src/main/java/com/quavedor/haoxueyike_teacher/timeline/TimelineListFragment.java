/*
 * Shows the same paged timeline feed as a fragment page, without the profile header row or the
 * floating send icon. onCreate works out the square picture-cell size, and onCreateView builds the
 * pull-to-refresh list and starts the first fetch. timelineFetch pages through
 * NetApi.getTimelineList on pull-down and pull-up. Each page's Timeline entries go straight into
 * the adapter, which clears its list when start is 0 and appends otherwise.
 */
package com.quavedor.haoxueyike_teacher.timeline;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.fragment.FragmentDetegate;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Course;
import com.quavedor.haoxueyike_teacher.http.bean.Timeline;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.Fetcher;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimelineListFragment extends FragmentDetegate {
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView recyclerView;
    private TimelineAdapter adapter;
    private View emptyView;
    private int screenHeight;
    private int screenWidth;

    @Override
    public String getTitle() {
        return "动态";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;
        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenHeight = outMetrics.heightPixels;
        screenWidth= outMetrics.widthPixels;

        Resources res = getResources();
        // Runs in onCreate, before onCreateView, so the cell size is ready before any row binds.
        // For example, 720 px wide with a 20 px border gives (720 - 40) / 3 = 226 px, with the
        // remainder dropped. Cells are square because the height copies the width.
        categoryItemWidth = (screenWidth - res.getDimensionPixelSize(R.dimen.timeline_border_width) * 2) / CATEGORY_SPAN_COUNT;
        categoryHeightOnce = categoryItemWidth;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_timeline, null);
        emptyView = rootView.findViewById(R.id.empty_view);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) rootView.findViewById(R.id.timeline_list_view);
        recyclerView = refreshRecyclerView.getRefreshableView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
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

        // Fetching here ties the first load to view creation, so each newly built view starts
        // again from the first page.
        timelineFetch.fetch();
        return rootView;
    }

    public static final int CATEGORY_SPAN_COUNT = 3;
    private int categoryItemWidth;
    private int categoryHeightOnce;
    /**
     * Created with the fragment object, before any views exist. Its callbacks use the views, so
     * they rely on no fetch starting before onCreateView assigns them.
     */
    Fetcher timelineFetch = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int start, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            int itemConsumed = 0;
            Timeline[] list = JsonUtil.json2Bean(result.info, Timeline[].class);
            if (list != null) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                // An empty first page shows the empty view, and an empty later page appends
                // nothing. A first page with entries replaces the list.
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

    /**
     * Rows are the Timeline entries themselves, with one view type and no header row.
     */
    class TimelineAdapter extends RecyclerView.Adapter<TimelineViewHolder> {
        LayoutInflater layoutInflater;
        List<Timeline> timelineItemList;
        TimelineAdapter() {
            layoutInflater = LayoutInflater.from(getActivity());
            timelineItemList = new ArrayList<>();
        }

        @Override
        public TimelineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.teacher_timeline_item, parent, false);

            return new TimelineViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TimelineViewHolder holder, int position) {
            holder.bindData(timelineItemList.get(position));
        }

        @Override
        public int getItemCount() {
            return timelineItemList.size();
        }


        /**
         * isClearAll is true for start 0. For example, a later page of 10 entries after 20 rows
         * gives 30 rows, while a reload of 10 gives 10.
         */
        void updateData(Timeline[] list, boolean isClearAll) {
            if (isClearAll) {
                this.timelineItemList.clear();
            }
            this.timelineItemList.addAll(Arrays.asList(list));
            notifyDataSetChanged();
        }
    }

    class TimelineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Timeline timeline;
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
        public TimelineViewHolder(View itemView) {
            super(itemView);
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
            // The span must equal CATEGORY_SPAN_COUNT, which bindData also uses to count rows.
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                    CATEGORY_SPAN_COUNT));
        }

        public void bindData(Timeline timeline) {
            this.timeline = timeline;

            // Reused holders start with the optional sections hidden, so a previous post's text,
            // course or pictures don't linger.
            courseLayout.setVisibility(View.GONE);
            timelineText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

            createTime.setText(timeline.create_time);

            comments.setText(timeline.comment_num);
            teacherName.setText(timeline.teacher.nickname);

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
                // Free courses show only the free icon. Priced ones clear the background with 0
                // and show the yuan sign before the price.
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
                // Rows round up: 5 pictures give 5 / 3 = 1 plus 1 = 2 rows, so the height is 2 ×
                // categoryHeightOnce. 6 pictures give exactly 2 rows.
                int lineCount = pictures.length / CATEGORY_SPAN_COUNT + ((pictures.length % CATEGORY_SPAN_COUNT) != 0 ? 1 : 0);
                // A fresh adapter on each bind keeps a reused holder from showing the previous
                // post's pictures.
                TimelinePictureAdapter adapter = new TimelinePictureAdapter(getActivity());
                recyclerView.setAdapter(adapter);
                adapter.update(pictures);
                ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
                lp.height = categoryHeightOnce * lineCount;
            }
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Opens the detail screen for the bound post's tweet_id.
            TimelineDetailActivity.show(getActivity(), timeline.tweet_id);
        }
    }
}
