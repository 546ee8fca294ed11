/*
 * Shows the teacher's courses in a pull-to-refresh list and returns the tapped course to the
 * calling activity. A Fetcher pages through NetApi.getCourseList. onStart and pull-down load from
 * the start, pull-up appends more, and each page lands in CourseAdapter. The course id passed to
 * show marks which row starts checked. Tapping a row that checks it sets RESULT_OK with the Course
 * under COURSE and finishes.
 */
package com.quavedor.haoxueyike_teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.BaseActivity;
import com.quavedor.haoxueyike_teacher.R;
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

public class CourseSelectionActivity extends BaseActivity {

    private static final String PARAMS_COURSE_ID = "course_id";
    private RecyclerView courseListView;
    private CourseAdapter courseAdapter;
    private CustomPullToRefreshRecyclerView recyclerView;
    private String courseId;
    /**
     * Public so callers can read the returned Course from the result Intent.
     */
    public static final String COURSE = "course";

    /**
     * Fetcher calls fetchData with start and offset and passes start back to these callbacks.
     * onSuccess returns the number of courses parsed, or 0 when nothing parsed, and onFailure
     * returns 0. A start of 0 marks a fresh load, which replaces the list instead of appending to
     * it.
     */
    private Fetcher courseFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int start, CommonProtocol result) {
            // The refresh indicator is stopped in both callbacks so a failed load does not leave
            // it spinning.
            recyclerView.onRefreshComplete();
            Course[] ary = JsonUtil.json2Bean(result.info, Course[].class);
            int len = 0;
            if (ary != null) {
                courseAdapter.update(ary, start == 0);
                len = ary.length;
            }
            return len;
        }

        @Override
        public int onFailure(int start, CommonProtocol result) {
            recyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
            NetApi.getCourseList(start, offset, httpCallback);
        }
    };

    /**
     * Started for a result. A null or empty courseId leaves every row unchecked.
     */
    public static void show(Activity activity, int requestCode, String courseId) {
        Intent intent = new Intent(activity, CourseSelectionActivity.class);
        intent.putExtra(PARAMS_COURSE_ID, courseId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        courseId = getIntent().getStringExtra(PARAMS_COURSE_ID);
        setContentView(R.layout.activity_my_course);
        recyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.course_list);
        courseListView = recyclerView.getRefreshableView();
        courseListView.setHasFixedSize(true);
        courseListView.setLayoutManager(new LinearLayoutManager(this));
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
    }

    /**
     * Reloads the first page each time the activity becomes visible, including when it returns
     * from another screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        courseFetcher.fetch();
    }

    class CourseAdapter extends RecyclerView.Adapter<CourseViewHolder> {
        List<Course> courseList = new ArrayList<>();

        /**
         * A refresh clears the list first; otherwise the page is appended. For example, a first
         * page of 10 and then a page of 5 gives 15 rows, and a later refresh with 10 leaves 10.
         */
        void update(Course[] ary, boolean isRefresh) {
            if (isRefresh) {
                courseList.clear();
            }

            courseList.addAll(Arrays.asList(ary));
            notifyDataSetChanged();
        }

        @Override
        public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(CourseSelectionActivity.this).inflate(R.layout.choice_course_item_layout,
                    parent, false);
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

    class CourseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private TextView playDuration;
        private TextView studyNum;
        private TextView courseName;
        private TextView likes;//点赞
        private TextView favourites;//收藏
        private TextView comments;
        private TextView coursePrice;
        private CheckBox selectCourseCheckBox;
        private Course course;


        public CourseViewHolder(View itemView) {
            super(itemView);
            playDuration = (TextView) itemView.findViewById(R.id.play_duration);
            studyNum = (TextView) itemView.findViewById(R.id.learn_count);
            courseName = (TextView) itemView.findViewById(R.id.course_name);
            likes = (TextView) itemView.findViewById(R.id.liked_button);
            favourites = (TextView) itemView.findViewById(R.id.favorite_button);
            comments = (TextView) itemView.findViewById(R.id.comment_button);
            coursePrice = (TextView) itemView.findViewById(R.id.course_price);
            selectCourseCheckBox = (CheckBox) itemView.findViewById(R.id.course_check);
            itemView.setOnClickListener(this);
        }

        public void bindData(Course course) {
            this.course = course;
            courseName.setText(course.name);
            studyNum.setText(course.study_num);
            comments.setText(course.comment_num);
            playDuration.setText(course.duration);
            favourites.setText(course.collect_num);
            likes.setText(course.praise_num);

            // Recycled holders must drop the previous item's check state
            selectCourseCheckBox.setChecked(!TextUtils.isEmpty(courseId) && courseId.equals(course.course_id));

            // The background is reset for paid courses because a recycled holder may still carry
            // the free icon.
            if (course.isFree()) {
                coursePrice.setBackgroundResource(R.drawable.icon_cost_free);
                coursePrice.setText("");
            } else {
                coursePrice.setBackgroundResource(0);
                coursePrice.setText("￥ " + course.price);
            }

        }

        @Override
        public void onClick(View v) {
            // A tap toggles the check box. Only a tap that checks it returns the course and
            // finishes, so tapping the already-checked row just unchecks it and stays open.
            boolean checked = !selectCourseCheckBox.isChecked();
            selectCourseCheckBox.setChecked(checked);
            Intent intent = new Intent();
            intent.putExtra(COURSE, course);
            if (checked) {
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
