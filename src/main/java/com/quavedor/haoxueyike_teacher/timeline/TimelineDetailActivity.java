/*
 * Shows one timeline post in a pull-to-refresh list: a header row with author, text, pictures,
 * linked course and counts, followed by its comments. The user can like the post, comment, reply
 * to a comment and delete the post or a comment. onCreate reads the id and calls
 * loadTimelineDetail, whose success stores the timeline, inserts the header and only then starts
 * commentFetcher. Each refresh rebuilds the list from the stored timeline plus the newly received
 * comments. TimelineDetailAdapter keeps a single CommentItem list whose viewType field picks the
 * header or comment layout for TimelineDetailViewHolder. Comment editing goes through
 * FeedbackActivity with FeedbackDelegate objects, and onActivityResult refetches comments
 * afterwards.
 */
package com.quavedor.haoxueyike_teacher.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.activity.BaseActivity;
import com.quavedor.haoxueyike_teacher.activity.CourseDetailActivity;
import com.quavedor.haoxueyike_teacher.activity.FeedbackActivity;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Course;
import com.quavedor.haoxueyike_teacher.http.bean.Timeline;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.Fetcher;
import com.quavedor.haoxueyike_teacher.util.ImageLoader;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;
import com.quavedor.haoxueyike_teacher.widget.view.CustomDialog;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is also the click listener for the like panel, the comment button, the delete
 * button and the header's course layout, all dispatched by view id in onClick.
 */
public class TimelineDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key under which show() passes the post id; onCreate reads it back.
     */
    private static final String PARAM_TIMELINE_ID = "timeline_id";

    /**
     * Request code shared by new comments and replies; onActivityResult refetches comments for it.
     */
    private static final int REQUEST_CODE_COMMENT = 1;

    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView recyclerView;
    private TimelineDetailAdapter adapter;

    private TextView likeView;
    private ImageView likeIcon;
    /**
     * Like state as the server reports it, where 1 means liked and 0 not. It is sent unchanged to
     * timelineLike, so it must hold the state before the toggle.
     */
    private int likeStatus;

    /**
     * Set by loadTimelineDetail. update() reads it on each refresh to rebuild the header, so a
     * refresh before it is set yields a list without a header.
     */
    private Timeline timeline;
    private String timelineId;

    /**
     * Values stored in CommentItem.viewType and returned by getItemViewType; 0 selects the header
     * and is also the default of an int field.
     */
    private static final int VIEW_TYPE_TIMELINE_DETAIL_HEADER = 0;
    private static final int VIEW_TYPE_COMMENT_CONTENT = 1;

    /**
     * Created lazily and reused for both post and comment deletion, so each caller resets its
     * listener, body and button texts before showing it.
     */
    private CustomDialog deleteDialog;

    /**
     * Looked up on the first like and cached for later ones.
     */
    private View animatingLikeView;

    /**
     * Starts this screen for the given post id.
     */
    public static void show(Activity context, String timelineId) {
        Intent intent = new Intent(context, TimelineDetailActivity.class);
        intent.putExtra(PARAM_TIMELINE_ID, timelineId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline_detail);

        // Falls back to the "jump_to" extra when the normal id key is missing or empty, so intents
        // that use that key can also open the screen.
        timelineId = getIntent().getStringExtra(PARAM_TIMELINE_ID);
        if (TextUtils.isEmpty(timelineId)) {
            timelineId = getIntent().getStringExtra("jump_to");
        }
        likeView = (TextView) findViewById(R.id.timeline_like_text);
        likeIcon = (ImageView) findViewById(R.id.icon_like);
        findViewById(R.id.like_panel).setOnClickListener(this);
        findViewById(R.id.timeline_comment).setOnClickListener(this);
        findViewById(R.id.delete_timeline_button).setOnClickListener(this);

        // The pull-to-refresh wrapper owns the RecyclerView; the inner view is taken out to set
        // its layout manager and adapter.
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.timeline_comment_list);
        recyclerView = refreshRecyclerView.getRefreshableView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TimelineDetailAdapter();
        recyclerView.setAdapter(adapter);

        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                // Pull-down reloads only the comments. The post itself is not fetched again, so
                // the header keeps the timeline loaded at start.
                commentFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                refreshRecyclerView.onRefreshComplete();
            }
        });

        // The comment list is first fetched from this load's success, so comments never load
        // before the header data exists.
        loadTimelineDetail();

    }

    /**
     * Shows a like overlay for one second. The view is found from the root view because it lives
     * outside the button; it is shown, animated with like_animation and hidden again by a Handler
     * post delayed 1000 ms.
     */
    private void animateToLike(View likeButton) {
        if (animatingLikeView == null) {
            animatingLikeView = likeButton.getRootView().findViewById(R.id.animating_like_view);
        }
        animatingLikeView.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.like_animation);
        animatingLikeView.startAnimation(animation);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animatingLikeView.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Fetches the post while a progress indicator is shown. On success it parses result.info into
     * the Timeline, applies the liked style when like_status is 1, inserts the header and then
     * fetches comments. A failure only hides the progress and leaves the list empty.
     */
    private void loadTimelineDetail() {
        ProgressUtil.show(this, null);
        NetApi.timelineDetail(timelineId, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ProgressUtil.dismiss();
                timeline = JsonUtil.json2Bean(result.info, Timeline.class);

                likeStatus = timeline.like_status;
                // Only the liked case is styled here; a 0 leaves the views as the layout defined
                // them.
                if (likeStatus == 1) {
                    likeView.setTextColor(getResources().getColor(R.color.light_red));
                    likeIcon.setSelected(true);
                }

                adapter.insertHeader(timeline);
                // Must follow the assignment to timeline and insertHeader, because a refresh-style
                // update clears the list and rebuilds the header from the timeline field.
                commentFetcher.fetch();

            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
            }
        });
    }

    /**
     * Loader for comments. Both callbacks end the pull-to-refresh state, and each returns how many
     * comments arrived: 0 on failure or when parsing yields null.
     */
    Fetcher commentFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int start, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            // A null parse result leaves the list untouched and reports 0.
            CommentItem[] comments = JsonUtil.json2Bean(result.info, CommentItem[].class);
            int len = 0;
            if (comments != null) {
                // A start of 0 clears the list and re-inserts the header before adding
                // comments; any other value appends to what is already shown.
                adapter.update(comments, start == 0);
                len = comments.length;
            }
            return len;
        }

        @Override
        public int onFailure(int start, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback callback) {
            // start and offset are not sent, so every request returns the same comment list;
            // a pull-up loads nothing and only ends its refresh.
            NetApi.getTimelineComments(timelineId, callback);
        }
    };

    @Override
    public void onClick(View v) {
        // One listener serves several views, told apart by id. The course layout reaches here
        // through the header view holder, which registers this activity on it.
        switch (v.getId()) {
            case R.id.course_layout:
                // The tag is the course id that bindData stored on the course layout.
                String courseId = (String) v.getTag();
                CourseDetailActivity.show(this, courseId, null);
                break;
            case R.id.like_panel:
                // Sends the current status, then flips it only after the server succeeds, so a
                // failed call leaves both the status and the views unchanged. For example, with
                // likeStatus 0 a success sets it to 1, turns the text red, selects the icon and
                // plays the animation.
                NetApi.timelineLike(timelineId, likeStatus, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        if (likeStatus == 0) {
                            likeStatus = 1;
                            likeView.setTextColor(getResources().getColor(R.color.light_red));
                            likeIcon.setSelected(true);

                            animateToLike(v);
                        } else {
                            likeView.setTextColor(getResources().getColor(R.color.font_color_gray));
                            likeStatus = 0;
                            likeIcon.setSelected(false);
                        }
                    }

                    @Override
                    public void onFailure(CommonProtocol result) {

                    }
                });
                break;
            case R.id.timeline_comment:
                // Opens the editor for a top-level comment; commentDelegate handles its submit.
                FeedbackActivity.show(this, commentDelegate, REQUEST_CODE_COMMENT);
                break;
            case R.id.delete_timeline_button:
                showDialog();
                break;
            default:
                break;
        }


    }

    /**
     * Reuses or creates the shared dialog and points it at deleting the whole post. After the
     * server confirms, its message is toasted and the screen closes.
     */
    private void showDialog() {
        if (deleteDialog == null) {
            deleteDialog = new CustomDialog(this);
        }
        // The listener must be set on every call, since a comment long-press may have left the
        // dialog pointing at a comment.
        deleteDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                ProgressUtil.show(TimelineDetailActivity.this, null);

                NetApi.deleteTimeline(timelineId, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        ProgressUtil.dismiss();
                        ToastUtil.show(result.message);
                        finish();
                    }

                    @Override
                    public void onFailure(CommonProtocol result) {
                        ProgressUtil.dismiss();
                    }
                });

            }
        });
        deleteDialog.setDialogBody("确认删除该条动态？");

        deleteDialog.setCancelText(getResources().getString(R.string.cancel));
        deleteDialog.setEnterText(getResources().getString(R.string.sure));
        deleteDialog.show();
    }

    /**
     * Any return for REQUEST_CODE_COMMENT, whatever its result code, refetches the comment list so
     * that a posted comment or reply appears.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case REQUEST_CODE_COMMENT:
                commentFetcher.fetch();
                break;
        }
    }

    /**
     * Configures FeedbackActivity for a new top-level comment on this post.
     */
    FeedbackActivity.FeedbackDelegate commentDelegate = new FeedbackActivity.FeedbackDelegate() {
        @Override
        public String title() {
            return "写评论...";
        }

        @Override
        public String hint() {
            return "回复评论";
        }

        @Override
        public Spanned foot() {
            return null;
        }

        @Override
        public void onSubmit(final Activity activity, String fbcontent) {

            // Rejects null, empty and whitespace-only text with a toast, and the editor stays
            // open.
            if (!TextUtils.isEmpty(fbcontent) && !TextUtils.isEmpty(fbcontent.trim())) {

                ProgressUtil.show(TimelineDetailActivity.this, null);
                NetApi.postTimelineComment(timelineId, fbcontent, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        ProgressUtil.dismiss();
                        // The editor is closed only after success, so on failure the typed text
                        // stays and only the progress is hidden.
                        activity.finish();
                    }

                    @Override
                    public void onFailure(CommonProtocol result) {
                        ProgressUtil.dismiss();
                    }
                });
            } else {
                ToastUtil.show(getString(R.string.invalid_submit_content));
            }
        }
    };

    /**
     * Closes the screen; its single View parameter matches the signature Android requires for
     * click handlers named in layout XML.
     */
    public void onBack(View view) {
        finish();
    }

    /**
     * Holds views for either row type. The constructor looks up only its own type's views and
     * leaves the other type's fields null, so bindData must get an item of the type the holder was
     * created for.
     */
    class TimelineDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView createTime;
        TextView senderName;

        SimpleDraweeView teacherAvatarInHeader;
        SimpleDraweeView senderAvatar;

        View courseLayout;

        TextView teacherName;

        RecyclerView recyclerView;

        TextView comments;
        TextView likes;
        TextView timelineText;
        TextView courseDuration;
        TextView courseTitle;
        TextView coursePrice;
        TextView content;
        CommentItem commentItem;

        public TimelineDetailViewHolder(View itemView, int viewType) {
            super(itemView);

            // Looked up for both types, since both layouts carry a create_time view.
            createTime = (TextView) itemView.findViewById(R.id.create_time);

            switch (viewType) {
                case VIEW_TYPE_TIMELINE_DETAIL_HEADER:
                    courseLayout = itemView.findViewById(R.id.course_layout);
                    courseLayout.setOnClickListener(TimelineDetailActivity.this);
                    teacherName = (TextView) itemView.findViewById(R.id.teacher_name);
                    teacherAvatarInHeader = (SimpleDraweeView) itemView.findViewById(R.id.teacher_avatar);
                    comments = (TextView) itemView.findViewById(R.id.timeline_comment_num);
                    likes = (TextView) itemView.findViewById(R.id.timeline_like_num);
                    timelineText = (TextView) itemView.findViewById(R.id.timeline_text);
                    courseDuration = (TextView) itemView.findViewById(R.id.course_duration);
                    courseTitle = (TextView) itemView.findViewById(R.id.course_name);
                    coursePrice = (TextView) itemView.findViewById(R.id.course_price);
                    recyclerView = (RecyclerView) itemView.findViewById(R.id.timeline_picture_list);
                    // Grid with CATEGORY_SPAN_COUNT columns for the post's pictures.
                    recyclerView.setLayoutManager(new GridLayoutManager(TimelineDetailActivity.this, TimelinePictureAdapter.CATEGORY_SPAN_COUNT));
                    break;
                case VIEW_TYPE_COMMENT_CONTENT:
                    senderAvatar = (SimpleDraweeView) itemView.findViewById(R.id.sender_avatar);
                    senderName = (TextView) itemView.findViewById(R.id.sender_name);
                    content = (TextView) itemView.findViewById(R.id.content);
                    // Comment rows react to a tap (reply) and a long-press (delete); both read the
                    // CommentItem back from the view tag set in bindData.
                    itemView.setOnClickListener(this);
                    itemView.setOnLongClickListener(this);
                    break;
            }
        }

        /**
         * Fills the row from the item: the header branch reads commentItem.timeline, the comment
         * branch reads the comment's own fields.
         */
        public void bindData(CommentItem commentItem) {
            this.commentItem = commentItem;
            switch (commentItem.viewType) {
                case VIEW_TYPE_TIMELINE_DETAIL_HEADER:
                    // Hidden first and shown again only when there is data, so a reused holder
                    // does not keep an earlier state.
                    courseLayout.setVisibility(View.GONE);
                    timelineText.setVisibility(View.GONE);

                    Timeline timelineInHeader = commentItem.timeline;
                    ImageLoader.loadImageAsync(teacherAvatarInHeader, timelineInHeader.teacher.avatar);

                    teacherName.setText(timelineInHeader.teacher.nickname);

                    createTime.setText(timelineInHeader.create_time);

                    comments.setText("评论 " + timelineInHeader.comment_num);
                    likes.setText("赞 " + timelineInHeader.like_num);

                    if (!TextUtils.isEmpty(timelineInHeader.tweet_text)) {
                        timelineText.setVisibility(View.VISIBLE);
                        timelineText.setText(timelineInHeader.tweet_text);
                    }

                    if (timelineInHeader.course != null) {
                        courseLayout.setVisibility(View.VISIBLE);
                        courseLayout.setTag(timelineInHeader.course.course_id);
                        Course course = timelineInHeader.course;

                        courseDuration.setText(course.duration);
                        courseTitle.setText(course.name);
                        if (course.isFree()) {
                            coursePrice.setBackgroundResource(R.drawable.icon_cost_free);
                        } else {
                            // Resource 0 removes the background used for a free course before the
                            // price text is shown.
                            coursePrice.setBackgroundResource(0);
                            coursePrice.setText("￥ " + course.price);
                        }
                    }

                    if (timelineInHeader.tweet_pictures != null) {
                        String[] pictures = timelineInHeader.tweet_pictures;
                        // three pictures per row, a partial row still takes a full row
                        int rows = pictures.length / TimelinePictureAdapter.CATEGORY_SPAN_COUNT + (pictures.length % TimelinePictureAdapter.CATEGORY_SPAN_COUNT != 0 ? 1 : 0);
                        // A new picture adapter is created on every header bind.
                        TimelinePictureAdapter adapter = new TimelinePictureAdapter(TimelineDetailActivity.this);
                        recyclerView.setAdapter(adapter);
                        adapter.update(pictures);
                        // The grid is sized here. With a span count of 3, seven pictures give 7 /
                        // 3 = 2 full rows plus 1 for the remainder, so 3 rows, and the height
                        // becomes three item heights.
                        recyclerView.getLayoutParams().height = adapter.getItemHeight() * rows;
                    }


                    break;
                case VIEW_TYPE_COMMENT_CONTENT:
                    // Stored so onClick and onLongClick can find the bound comment from the
                    // clicked view.
                    itemView.setTag(commentItem);
                    ImageLoader.loadImageAsync(senderAvatar, commentItem.sender_avatar);
                    createTime.setText(commentItem.create_time);
                    senderName.setText(commentItem.sender_nickname);
                    if (!TextUtils.isEmpty(commentItem.receiver_nickname)) {
                        // The sender and receiver names are coloured and the "回复" word is grey.
                        // The result is rendered as HTML, with the users' texts escaped.
                        String info = "<font color=#2BCAD9>" + TextUtils.htmlEncode(commentItem.sender_nickname) + "</font>"
                                + " <font color=#666666>回复</font> " + "<font color=#2BCAD9>" + TextUtils.htmlEncode(commentItem.receiver_nickname) + "</font>: "
                                + TextUtils.htmlEncode(commentItem.content);
                        content.setText(Html.fromHtml(info));
                    } else {
                        // Without a receiver the content is shown as plain text.
                        content.setText(commentItem.content);
                    }
                    break;
            }
        }

        /**
         * Opens the editor to reply to the tapped comment, with a delegate built for that comment.
         */
        @Override
        public void onClick(View v) {
            CommentItem commentItem = (CommentItem) v.getTag();
            FeedbackActivity.show(TimelineDetailActivity.this, getReplyCommentDelegate(commentItem), REQUEST_CODE_COMMENT);
        }

        /**
         * Builds a delegate whose title and hint name the comment's sender. Its submit posts a
         * reply with the comment's sender_id and receiver_id plus the post id, using the same
         * empty-text check and close-on-success as commentDelegate.
         */
        FeedbackActivity.FeedbackDelegate getReplyCommentDelegate(final CommentItem commentItem) {
            FeedbackActivity.FeedbackDelegate replyCommentDelegate = new FeedbackActivity.FeedbackDelegate() {
                @Override
                public String title() {
                    return "回复" + commentItem.sender_nickname;
                }

                @Override
                public String hint() {
                    return "回复" + commentItem.sender_nickname + " :";
                }

                @Override
                public Spanned foot() {
                    return null;
                }

                @Override
                public void onSubmit(final Activity activity, String fbcontent) {
                    if (!TextUtils.isEmpty(fbcontent) && !TextUtils.isEmpty(fbcontent.trim())) {

                        ProgressUtil.show(TimelineDetailActivity.this, null);

                        NetApi.postTimelineReplyComment(commentItem.sender_id, commentItem.receiver_id, timelineId, fbcontent,
                                new HttpClient.HttpCallback() {
                                    @Override
                                    public void onSuccess(CommonProtocol result) {
                                        ProgressUtil.dismiss();
                                        activity.finish();
                                    }

                                    @Override
                                    public void onFailure(CommonProtocol result) {
                                        ProgressUtil.dismiss();
                                    }
                                });
                    } else {
                        ToastUtil.show(getString(R.string.invalid_submit_content));
                    }
                }
            };
            return replyCommentDelegate;
        }

        /**
         * Asks for confirmation and deletes the long-pressed comment. On success it removes that
         * item from the adapter list and redraws without refetching.
         */
        @Override
        public boolean onLongClick(View v) {

            final CommentItem item = (CommentItem) v.getTag();
            if (deleteDialog == null) {
                deleteDialog = new CustomDialog(TimelineDetailActivity.this);
            }
            // Replaces the listener that post deletion may have installed, since the same dialog
            // serves both.
            deleteDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                    ProgressUtil.show(TimelineDetailActivity.this, null);

                    NetApi.deleteTimelineComment(timelineId, item.id, new HttpClient.HttpCallback() {
                        @Override
                        public void onSuccess(CommonProtocol result) {
                            ProgressUtil.dismiss();
                            ToastUtil.show(result.message);
                            // remove(Object) matches by equals, which CommentItem does not
                            // override, so the exact bound instance is removed.
                            adapter.commentItemList.remove(item);
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(CommonProtocol result) {
                            ProgressUtil.dismiss();
                        }
                    });

                }
            });
            deleteDialog.setDialogBody("确认删除该条评论？");

            deleteDialog.setCancelText(getResources().getString(R.string.cancel));
            deleteDialog.setEnterText(getResources().getString(R.string.sure));
            deleteDialog.show();
            // consume the long press so the reply click does not fire as well
            return true;
        }
    }

    /**
     * Backs the list with one ArrayList. Position 0 holds the header when present, and the rest
     * are comments in the order the server sent them.
     */
    class TimelineDetailAdapter extends RecyclerView.Adapter<TimelineDetailViewHolder> {

        List<CommentItem> commentItemList = new ArrayList<>();

        @Override
        public TimelineDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An unknown view type leaves the view null.
            View view = null;
            switch (viewType) {
                case VIEW_TYPE_TIMELINE_DETAIL_HEADER:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_detial_header_layout, parent, false);
                    break;
                case VIEW_TYPE_COMMENT_CONTENT:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_detail_comment_item_layout, parent, false);
                    break;
            }
            return new TimelineDetailViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(TimelineDetailViewHolder holder, int position) {
            holder.bindData(commentItemList.get(position));
        }

        @Override
        public int getItemCount() {
            return commentItemList.size();
        }

        /**
         * The type comes from the item itself: 0 for the header, and 1 for comments as set in
         * update.
         */
        @Override
        public int getItemViewType(int position) {
            return commentItemList.get(position).viewType;
        }

        /**
         * Replaces the header. It assumes position 0 is the old header, removes whatever sits
         * there and appends a new header item. The new header lands at position 0 only when the
         * list is empty after that removal, as on the first load or after update's clear. A null
         * timeline adds nothing.
         */
        void insertHeader(Timeline timelineInHeader) {
            if (!commentItemList.isEmpty()) {
                CommentItem commentItem = commentItemList.get(0);
                commentItemList.remove(commentItem);
            }
            CommentItem commentItem = new CommentItem(VIEW_TYPE_TIMELINE_DETAIL_HEADER);
            if (timelineInHeader != null) {
                commentItem.timeline = timelineInHeader;
                commentItemList.add(commentItem);
                notifyDataSetChanged();
            }
        }

        /**
         * With isRefresh the list is rebuilt as the header plus the new comments; otherwise the
         * items are appended after the existing ones. For example, a refresh with 5 comments
         * yields 6 rows, and a later append of 5 more yields 11.
         */
        void update(CommentItem[] items, boolean isRefresh) {
            if (isRefresh) {
                commentItemList.clear();
                insertHeader(timeline);
            }
            for (CommentItem item : items) {
                // Each parsed item is forced to the comment type; left at 0 it would select the
                // header layout and bind with a null timeline.
                item.viewType = VIEW_TYPE_COMMENT_CONTENT;
                commentItemList.add(item);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * One row of the list: either the header, which carries only timeline, or a comment filled
     * from the server JSON.
     */
    public class CommentItem {
        public int viewType;
        /**
         * sender_id and receiver_id are passed on when replying to this comment.
         */
        public String sender_id;
        public String sender_avatar;
        public String sender_nickname;
        public String receiver_id;
        public String receiver_nickname;
        public String comment;
        public String create_time;
        public String content;
        /**
         * Sent to deleteTimelineComment to identify the comment being deleted.
         */
        public String id;

        /**
         * Set only on the header item built by insertHeader.
         */
        Timeline timeline;

        public CommentItem(int viewType) {
            this.viewType = viewType;
        }
    }
}
