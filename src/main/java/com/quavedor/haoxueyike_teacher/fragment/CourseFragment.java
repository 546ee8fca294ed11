/*
 * Shows a pull-to-refresh list of courses fetched page by page from the server. A Fetcher drives
 * the paging: onStart and pull-down call fetch, and pull-up calls fetchMore. Each result is parsed
 * into Course beans and handed to the adapter, which replaces its rows when the fetch started at
 * zero and appends them otherwise. Tapping a row opens that course's detail screen.
 */
package com.quavedor.haoxueyike_teacher.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.activity.CourseDetailActivity;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Course;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.Fetcher;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CourseFragment extends FragmentDetegate {

    private CustomPullToRefreshRecyclerView recyclerView;

    private RecyclerView courseListView;

    private CourseAdapter courseAdapter;

    /**
     * Each callback returns the number of items received, so a parse failure or a network error
     * reports 0.
     */
    private Fetcher courseFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            // The refresh spinner is stopped before parsing so it ends even when the JSON yields
            // nothing.
            recyclerView.onRefreshComplete();
            Course[] courses = JsonUtil.json2Bean(result.info, Course[].class);
            if (courses != null) {
                // A current of 0 is treated as a fresh load that clears the old rows; any other
                // value appends.
                courseAdapter.update(courses, current == 0);
                return courses.length;
            }else {
                return 0;
            }
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            recyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int count, HttpClient.HttpCallback callback) {
            // Maps the Fetcher's start/count window onto the course list request.
            NetApi.getCourseList(start, count, callback);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's root is itself the pull-to-refresh view, hence the direct cast below.
        View rootView = inflater.inflate(R.layout.fragment_course_list, null);
        recyclerView = (CustomPullToRefreshRecyclerView) rootView;
        courseListView = recyclerView.getRefreshableView();
        courseListView.setHasFixedSize(true);
        courseListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        courseAdapter = new CourseAdapter();
        courseListView.setAdapter(courseAdapter);
        recyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                courseFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                courseFetcher.fetchMore();
            }
        });
        return rootView;
    }

    @Override
    public String getTitle() {
        return "课程";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads from the first page every time the fragment starts, including when it becomes
        // visible again after the detail screen.
        courseFetcher.fetch();
    }

    class CourseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView playDuration;

        private TextView studyNum;

        private TextView courseName;

        private TextView coursePrice;

        private Course course;

        public CourseViewHolder(View itemView) {
            super(itemView);
            playDuration = (TextView) itemView.findViewById(R.id.play_duration);
            studyNum = (TextView) itemView.findViewById(R.id.learn_count);
            courseName = (TextView) itemView.findViewById(R.id.course_name);
            coursePrice = (TextView) itemView.findViewById(R.id.course_price);
            itemView.setOnClickListener(this);
        }

        public void bindData(Course course) {
            this.course = course;
            courseName.setText(course.name);
            // The learner count is coloured with HTML font tags that Html.fromHtml renders.
            String study = "<font color=#2BCAD9>" + course.study_num + "</font> <font color=#666666>人学过</font> <font color=#2BCAD9>";
            studyNum.setText(Html.fromHtml(study));
            playDuration.setText(course.duration);
            // Text is cleared first so a recycled holder never keeps an old price. A free course
            // shows only a badge background, while a paid one has its background removed and shows
            // the price.
            coursePrice.setText("");
            if (course.isFree()) {
                coursePrice.setBackgroundResource(R.drawable.icon_cost_free);
            } else {
                coursePrice.setBackgroundResource(0);
                coursePrice.setText("￥ " + course.price);
            }
        }

        @Override
        public void onClick(View v) {
            // Every click, on whatever view, opens the detail page for the course last bound to
            // this holder.
            switch (v.getId()) {
                default:
                    CourseDetailActivity.show(getActivity(), course.course_id, course.name);
            }
        }
    }

    class CourseAdapter extends RecyclerView.Adapter<CourseViewHolder> {
        /**
         * Backing list owned by the adapter; it changes only through update.
         */
        List<Course> courseList = new ArrayList<Course>();

        /**
         * When fromHead is true, existing rows are dropped before adding; in either case the whole
         * list is redrawn with notifyDataSetChanged.
         */
        void update(Course[] courses, boolean fromHead) {
            if (fromHead) {
                courseList.clear();
            }
            courseList.addAll(Arrays.asList(courses));
            notifyDataSetChanged();
        }

        @Override
        public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_course_item_layout, parent, false);
            return new CourseViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CourseViewHolder holder, int position) {
            holder.bindData(courseList.get(position));
        }

        @Override
        public int getItemCount() {
            return courseList.size();
        }
    }

}
