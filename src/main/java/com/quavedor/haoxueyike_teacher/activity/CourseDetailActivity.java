/*
 * Shows one course's detail page as a single pull-to-refresh list: a header row with the course's
 * info, followed by pages of its comments. onCreate reads the course id from the launching intent,
 * and loadCourseInfo fetches the course; only when that succeeds is the first comment page
 * requested through commentFetcher. Pulling down reloads comments and pulling up loads more, both
 * feeding the adapter. The courseInfo field is shared by the header, the share and play clicks,
 * and the adapter's reset path. Clicks from the toolbar and from the header row's buttons all
 * arrive at this activity's onClick.
 */
package com.quavedor.haoxueyike_teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.BaseActivity;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Comment;
import com.quavedor.haoxueyike_teacher.http.bean.Course;
import com.quavedor.haoxueyike_teacher.umeng.SnsUtil;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.Fetcher;
import com.quavedor.haoxueyike_teacher.util.ImageLoader;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.video.player.VideoPlayerActivity;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = CourseDetailActivity.class.getSimpleName();

    /**
     * Intent extra keys written by show and read back in onCreate.
     */
    private static final String PARAM_KEY_COURSE_ID = "course_id";
    private static final String PARAM_KEY_COURSE_TITLE = "title";

    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView courseListView;
    private TextView title;

    /**
     * Fetcher passes in the offset and limit; each callback returns how many comments it received,
     * and that count goes back to Fetcher.
     */
    private Fetcher commentFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int offset, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            // A page that fails to parse gives null here, which the check below treats like an
            // empty page.
            comments = JsonUtil.json2Bean(result.info, Comment[].class);
            int count = 0;
            // An empty or null page leaves the list untouched and reports a count of 0.
            if (comments != null && comments.length > 0) {
                // the first page replaces the list, later pages are appended
                adapter.update(comments, offset <= 0);
                count = comments.length;
            }
            return count;
        }

        @Override
        public int onFailure(int offset, CommonProtocol result) {
            // Both outcomes end the pull view's refresh state so the gesture does not stay
            // pending.
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int offset, int limit, HttpClient.HttpCallback httpCallback) {
            // courseId is read at call time, so it must already be set by onCreate before any
            // fetch runs.
            NetApi.getCourseCommentList(
                    courseId,
                    offset,
                    limit,
                    httpCallback);
        }
    };

    private CourseDetailAdapter adapter;

    /**
     * Static launcher; the title is only shown as a fallback when the course detail cannot be
     * parsed.
     */
    public static void show(Activity src, String courseId, String title) {
        Intent intent = new Intent();
        intent.setClass(src, CourseDetailActivity.class);
        intent.putExtra(PARAM_KEY_COURSE_ID, courseId);
        intent.putExtra(PARAM_KEY_COURSE_TITLE, title);
        src.startActivity(intent);
    }

    private String courseId;
    private String courseName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_course_detail);

        title = (TextView) findViewById(R.id.course_detail_title);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.course_list);
        // The pull view wraps an inner RecyclerView, which is the one that gets the layout manager
        // and adapter.
        courseListView = refreshRecyclerView.getRefreshableView();
        courseListView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CourseDetailAdapter();
        courseListView.setAdapter(adapter);

        // The activity is also handed to each header view holder as its listener, so onClick
        // receives ids from both the toolbar and the list header.
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.share_button).setOnClickListener(this);

        //设置刷新回调
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                // Pull-down reloads comments only; the header is rebuilt from the cached
                // courseInfo when a page arrives with offset 0 or below and resets the list.
                commentFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                commentFetcher.fetchMore();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            courseId = intent.getStringExtra(PARAM_KEY_COURSE_ID);
            // Launches that carry the id under "jump_to" are used only when "course_id" is missing
            // or empty.
            if(TextUtils.isEmpty(courseId)){
                courseId = intent.getStringExtra("jump_to");
            }
            // courseName is kept only as the fallback header title.
            courseName = intent.getStringExtra(PARAM_KEY_COURSE_TITLE);
        }


        loadCourseInfo();
    }

    private void loadCourseInfo() {
        // The progress dialog opened here is dismissed in both callbacks.
        ProgressUtil.show(this, null);
        NetApi.getCourseDetail(
                courseId,
                new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        ProgressUtil.dismiss();

                        // If parsing fails courseInfo is null: the title falls back to courseName,
                        // the adapter ignores the null, and comments are still fetched.
                        courseInfo = JsonUtil.json2Bean(result.info, Course.class);
                        title.setText(courseInfo != null ? courseInfo.name : courseName);
                        adapter.update(courseInfo);

                        // Chaining the comment load here makes sure courseInfo is set before the
                        // first page resets the list, because that reset re-adds the header from
                        // courseInfo.
                        commentFetcher.fetch();
                    }

                    @Override
                    public void onFailure(CommonProtocol result) {
                        // On failure no comments are requested, so the list stays empty until the
                        // user pulls to refresh.
                        ProgressUtil.dismiss();
                    }
                }
        );
    }

    /**
     * Written by loadCourseInfo and read by the play click and by the adapter when it resets the
     * list.
     */
    Course courseInfo;

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.share_button:
                // Shares this course by its id, with null passed for the third argument.
                SnsUtil.postShare(
                        this,
                        SnsUtil.ShareScene.COURSE_DETAIL,
                        null,
                        courseId);
                break;
            case R.id.play_button:
                // courseInfo is captured before the asynchronous request; the URL request uses
                // courseId, while the player is opened with the captured course's course_id.
                final Course course = courseInfo;
                ProgressUtil.show(CourseDetailActivity.this, "视频加载中...");
                NetApi.getCourseUrl(
                        courseId,
                        new HttpClient.HttpCallback() {
                            @Override
                            public void onSuccess(CommonProtocol result) {
                                ProgressUtil.dismiss();

                                try {
                                    JSONObject jsonObject = new JSONObject(result.info);
                                    // optString returns an empty string when "play_url" is absent,
                                    // so nothing is opened in that case.
                                    String videoUrl = jsonObject.optString("play_url");
                                    if (!TextUtils.isEmpty(videoUrl)) {
                                        VideoPlayerActivity.show(
                                                CourseDetailActivity.this,
                                                course.course_id,
                                                videoUrl,
                                                0);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(CommonProtocol result) {
                                ProgressUtil.dismiss();
                            }
                        });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share SDK looks up an SSO handler by request code; only codes it registered get one,
        // and all other results are left alone.
        UMSsoHandler ssoHandler = SnsUtil.getAuthController()
                .getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(
                    requestCode,
                    resultCode,
                    data);
        }
    }

    /**
     * Holds the most recently parsed comment page.
     */
    private Comment[] comments;

    /**
     * Keeps one flat list in which the header, when courseInfo is known, sits at index 0 and
     * comments follow in the order their pages arrived.
     */
    class CourseDetailAdapter extends RecyclerView.Adapter<DetailViewHolder> {

        List<DetailItem> detailItemList = new ArrayList<DetailItem>();

        @Override
        public DetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View layout = null;

            LayoutInflater layoutInflater = LayoutInflater.from(CourseDetailActivity.this);
            switch (viewType) {
                case ITEM_TYPE_COURSE_INFO:
                    layout = layoutInflater.inflate(R.layout.course_detail_header, parent, false);
                    break;
                case ITEM_TYPE_COMMENT_ITEM:
                    layout = layoutInflater.inflate(R.layout.comment_item_layout, parent, false);
                    break;
            }
            // The activity is passed as the click listener so the header's buttons route to
            // onClick.
            return new DetailViewHolder(layout, viewType, CourseDetailActivity.this);
        }

        @Override
        public void onBindViewHolder(DetailViewHolder holder, int position) {
            holder.bindData(detailItemList.get(position));
        }

        @Override
        public int getItemCount() {
            return detailItemList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return detailItemList.get(position).itemType;
        }

        /**
         * Replaces rather than duplicates the header: an existing header at index 0 is removed
         * before the new one is inserted there. A null course changes nothing and skips the
         * notify.
         */
        void update(Course courseInfo) {

            if (courseInfo != null) {
                if (!detailItemList.isEmpty()) {
                    DetailItem detailItem = detailItemList.get(0);
                    if (ITEM_TYPE_COURSE_INFO == detailItem.itemType) {
                        detailItemList.remove(detailItem);
                    }
                }
                DetailItem header = new DetailItem();
                header.itemType = ITEM_TYPE_COURSE_INFO;
                header.data = courseInfo;
                detailItemList.add(0, header);

                notifyDataSetChanged();
            }
        }

        /**
         * With reset the list is cleared and the header re-added from the activity's courseInfo,
         * so a refresh keeps the header. For example, a first page of 10 gives header plus 10
         * rows, and a next page of 10 without reset gives header plus 20. Callers pass a non-null
         * array.
         */
        void update(Comment[] comments, boolean reset) {

            if (reset) {
                detailItemList.clear();
                update(CourseDetailActivity.this.courseInfo);
            }

            for (Comment comment : comments) {
                DetailItem commentItem = new DetailItem();
                commentItem.itemType = ITEM_TYPE_COMMENT_ITEM;
                commentItem.data = comment;

                detailItemList.add(commentItem);
            }

            notifyDataSetChanged();
        }

    }


    /**
     * Chooses one binding helper by view type when created and delegates every bind to it; the
     * item's data must match that type, because each helper casts it.
     */
    static class DetailViewHolder extends RecyclerView.ViewHolder {

        private DataBindingViewHolder dataBindingViewHolder;

        public DetailViewHolder(View itemView, int itemType, View.OnClickListener onClickListener) {
            super(itemView);
            switch (itemType) {
                case ITEM_TYPE_COURSE_INFO:
                    dataBindingViewHolder = new CourseDetailAsHeaderViewHolder(
                            itemView,
                            onClickListener);
                    break;
                case ITEM_TYPE_COMMENT_ITEM:
                    dataBindingViewHolder = new CommentItemViewHolder(itemView);
                    break;
            }
        }

        void bindData(DetailItem data) {
            dataBindingViewHolder.bindData(data.data);
        }
    }

    /**
     * Lets the adapter bind any row through one call; each implementation casts the Object to the
     * type it expects.
     */
    interface DataBindingViewHolder {
        void bindData(Object data);
    }

    static class CommentItemViewHolder implements DataBindingViewHolder {

        SimpleDraweeView userAvatar;
        TextView nickname;
        TextView commentTime;
        TextView commentContent;

        CommentItemViewHolder(View rootView) {
            userAvatar = (SimpleDraweeView) rootView.findViewById(R.id.user_avatar);
            nickname = (TextView) rootView.findViewById(R.id.user_name);
            commentTime = (TextView) rootView.findViewById(R.id.comment_time);
            commentContent = (TextView) rootView.findViewById(R.id.comment_content);

        }

        @Override
        public void bindData(Object data) {
            Comment comment = (Comment) data;

            // The avatar image loads asynchronously, so the text fields below are set without
            // waiting for it.
            ImageLoader.loadImageAsync(userAvatar, comment.avatar);

            nickname.setText(comment.nickname);
            commentTime.setText(comment.getTimeString());
            commentContent.setText(comment.content);
        }
    }

    /**
     * Binds the course header row and wires its play and discuss buttons to the listener given at
     * construction.
     */
    static class CourseDetailAsHeaderViewHolder implements DataBindingViewHolder {

        View rootView;
        SimpleDraweeView videoCaptureView;
        ImageView playButton;
        TextView duration;
        TextView purchaseButton;
        TextView learntCount;
        TextView courseIntroduction;


        CourseDetailAsHeaderViewHolder(View rootView, View.OnClickListener onClickListener) {

            this.rootView = rootView;
            videoCaptureView = (SimpleDraweeView) rootView.findViewById(R.id.course_video_capture);
            playButton = (ImageView) rootView.findViewById(R.id.play_button);
            duration = (TextView) rootView.findViewById(R.id.course_duration);
            purchaseButton = (TextView) rootView.findViewById(R.id.purchase_button);
            learntCount = (TextView) rootView.findViewById(R.id.learnt_count);
            courseIntroduction = (TextView) rootView.findViewById(R.id.course_introduction);

            playButton.setOnClickListener(onClickListener);
            rootView.findViewById(R.id.discuss_button).setOnClickListener(onClickListener);

        }

        @Override
        public void bindData(Object data) {
            Course course = (Course) data;

            duration.setText(course.duration);

            Resources resources = rootView.getResources();
            // Enabled state and price text are set on every bind because holders are reused; a
            // free course then overrides them, so a price of 9.9 shows "￥9.9" while a free course
            // shows the free label, disabled.
            purchaseButton.setEnabled(true);
            purchaseButton.setText("￥" + course.price);
            if (course.isFree()) {
                purchaseButton.setEnabled(false);
                purchaseButton.setText(resources.getString(R.string.sale_for_free));
            }
            // Concatenating with "" turns the value into a String, so the CharSequence overload of
            // setText is used.
            learntCount.setText("" + course.study_num);
            courseIntroduction.setText(course.description);

        }
    }

    /**
     * Pairs a view type tag with its data, a Course for the header or a Comment for a comment row.
     */
    static class DetailItem {
        int itemType;
        Object data;
    }

    /**
     * These values are what getItemViewType returns and what onCreateViewHolder and
     * DetailViewHolder switch on.
     */
    static final int ITEM_TYPE_COURSE_INFO = 1;
    static final int ITEM_TYPE_COMMENT_ITEM = 2;


}
