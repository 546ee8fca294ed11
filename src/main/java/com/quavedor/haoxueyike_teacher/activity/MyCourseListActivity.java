/*
 * Shows the signed-in teacher's own courses as a pull-to-refresh, paged list, with an empty view
 * when there is nothing to show. The list is reloaded from the first page each time the activity
 * starts, and pull-down or pull-up in the list calls fetch or fetchMore on courseFetcher.
 * courseFetcher's fetchData asks NetApi for a page, and its callback parses the reply into Course
 * objects for the adapter. Each row opens the course detail, the editor, a share sheet or the
 * video player. Sign-in results from the social SDK come back through onActivityResult.
 */
package com.quavedor.haoxueyike_teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.BaseActivity;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Course;
import com.quavedor.haoxueyike_teacher.umeng.SnsUtil;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.Fetcher;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.video.player.VideoPlayerActivity;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCourseListActivity extends BaseActivity {
    private CustomPullToRefreshRecyclerView recyclerView;
    private RecyclerView courseListView;
    private CourseAdapter courseAdapter;
    private View emptyView;

    public static void show(Activity activity) {
        Intent intent = new Intent(activity, MyCourseListActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // courseFetcher is a field initializer, so it exists before onCreate runs, and the refresh
        // callback below can safely use it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_course);

        emptyView = findViewById(R.id.empty_layout);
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

    @Override
    protected void onStart() {
        // Loading here instead of in onCreate reloads the list whenever the activity becomes
        // visible again, for example after returning from CourseEditActivity. Both fetch callbacks
        // dismiss the progress dialog shown here.
        super.onStart();
        ProgressUtil.show(this, null);
        courseFetcher.fetch();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hands the result to the social SDK's single-sign-on handler registered for this request
        // code. A request code with no handler is ignored.
        UMSsoHandler ssoHandler = SnsUtil.getAuthController().getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    class CourseAdapter extends RecyclerView.Adapter<CourseViewHolder> {

        List<Course> courseList = new ArrayList<Course>();

        /**
         * With fromHead set the list is replaced, otherwise the page is appended. For example, a
         * first page of 10 followed by fetchMore with 10 more gives 20 rows, and a later pull-down
         * that reloads page 0 leaves only the new rows.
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
            View view = LayoutInflater.from(MyCourseListActivity.this).inflate(R.layout.my_course_item_layout, parent, false);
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


    /**
     * One click listener serves the play icon, the share button, the edit icon and the whole row.
     * Row clicks fall through to the default branch.
     */
    class CourseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Course course;
        private TextView courseName, playDuration, studyNum, coursePrice;
        private TextView favourites, likes, comments;
        private ImageView lockIcon, editIcon;

        public CourseViewHolder(View itemView) {
            super(itemView);
            playDuration = (TextView) itemView.findViewById(R.id.play_duration);
            studyNum = (TextView) itemView.findViewById(R.id.learn_count);
            courseName = (TextView) itemView.findViewById(R.id.course_name);

            likes = (TextView) itemView.findViewById(R.id.liked_button);
            favourites = (TextView) itemView.findViewById(R.id.favorite_button);
            comments = (TextView) itemView.findViewById(R.id.comment_button);
            coursePrice = (TextView) itemView.findViewById(R.id.course_price);
            editIcon = (ImageView) itemView.findViewById(R.id.course_edit_icon);

            itemView.findViewById(R.id.play_icon).setOnClickListener(this);
            itemView.findViewById(R.id.share_button).setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        public void bindData(Course course) {
            // Holders are recycled, so course is replaced on each bind and clicks act on the
            // course bound last.
            this.course = course;

            courseName.setText(course.name);
            studyNum.setText(course.study_num);
            comments.setText(course.comment_num);
            playDuration.setText(course.duration);
            favourites.setText(course.collect_num);
            likes.setText(course.praise_num);
            // The text is cleared first because a recycled row may still hold a previous price.
            // Free courses show only the free icon as background. Paid ones clear the background
            // with 0 and show, for example, "￥ 30" for price 30.
            coursePrice.setText("");
            if (course.isFree()) {
                coursePrice.setBackgroundResource(R.drawable.icon_cost_free);
            } else {
                coursePrice.setBackgroundResource(0);
                coursePrice.setText("￥ " + course.price);
            }
            // The edit listener is attached on every bind, unlike the listeners set in the
            // constructor.
            editIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.share_button: {
                    SnsUtil.postShare(MyCourseListActivity.this, SnsUtil.ShareScene.COURSE_DETAIL, null, course.course_id);
                }
                break;
                case R.id.play_icon: {
                    // Asks for the playable URL first. The reply's info is parsed as JSON and
                    // play_url is read; optString gives an empty string if the key is absent. A
                    // parse error is only printed and a failed request does nothing, so the tap
                    // then has no visible effect.
                    NetApi.getCourseUrl(course.course_id, new HttpClient.HttpCallback() {
                        @Override
                        public void onSuccess(CommonProtocol result) {
                            try {
                                JSONObject json = new JSONObject(result.info);
                                String courseUrl = json.optString("play_url");
                                VideoPlayerActivity.show(MyCourseListActivity.this, course.course_id, courseUrl, 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(CommonProtocol result) {

                        }
                    });
                }
                break;
                case R.id.course_edit_icon: {
                    CourseEditActivity.show(MyCourseListActivity.this, course);
                }
                break;
                default: {
                    CourseDetailActivity.show(MyCourseListActivity.this, course.course_id, course.name);
                }
                break;
            }
        }
    }

    private Fetcher courseFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            int fetchedNum = 0;
            recyclerView.onRefreshComplete();
            ProgressUtil.dismiss();
            Course[] courses = JsonUtil.<Course[]>json2Bean(result.info, Course[].class);
            if (courses != null) {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // An empty array on the first page (current 0) shows the empty view. An empty
                // array on a later page keeps the rows already loaded and returns 0.
                if (courses.length == 0 && current == 0) {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    courseAdapter.update(courses, current == 0);
                    fetchedNum = courses.length;
                }
            } else {
                // A reply that cannot be parsed into courses also hides the list behind the empty
                // view, even when earlier pages were shown.
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            return fetchedNum;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            recyclerView.onRefreshComplete();
            ProgressUtil.dismiss();
            return 0;
        }
    }) {

        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
            // start and offset come from the Fetcher and are passed unchanged as the paging
            // arguments.
            NetApi.getCourseList(start, offset, httpCallback);
        }
    };
}
