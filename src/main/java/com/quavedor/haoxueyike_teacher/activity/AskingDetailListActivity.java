/*
 * Shows one question's detail followed by its paged replies in a single pull-to-refresh list.
 * onStart requests the detail and the first page of replies in parallel. The detail becomes a
 * header row at index 0, and the adapter appends each page of replies after it; a first page
 * (current 0) clears the list and rebuilds the header from the last detail stored in ask. The
 * reply button is made unclickable on each start and made clickable again only when the detail
 * reports status 1. Tapping it opens the reply screen or, without permission, a dialog that leads
 * to identity verification.
 */
package com.quavedor.haoxueyike_teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.BaseActivity;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Ask;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.Fetcher;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.widget.DefaultAskingViewHolder;
import com.quavedor.haoxueyike_teacher.widget.view.CustomDialog;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class AskingDetailListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the question id. onCreate falls back to the "jump_to" extra when this
     * one is missing or empty.
     */
    private static final String PARAMS_ASKING_ID = "asking_id";
    private static final String PARAMS_ASKING = "asking";

    /**
     * Starts this screen for the given question id, which onCreate reads back under
     * PARAMS_ASKING_ID.
     */
    public static void show(Activity activity, String askingId) {
        Intent intent = new Intent(activity, AskingDetailListActivity.class);
        intent.putExtra(PARAMS_ASKING_ID, askingId);
        activity.startActivity(intent);
    }

    /**
     * Row types stored in ReplyItem.viewType. getItemViewType returns them unchanged, so
     * onCreateViewHolder and InvitationDetailViewHolder.bindData both switch on these two values.
     */
    private static final int VIEW_TYPE_INVITATION_HEADER = 0;
    private static final int VIEW_TYPE_REPLY_CONTENT = 1;

    private CustomPullToRefreshRecyclerView recyclerView;
    private RecyclerView replyListView;
    private TextView replyButton;
    private String askingid;
    /**
     * Latest question detail from onStart, null until the detail request succeeds. update reuses
     * it to rebuild the header whenever a first page of replies arrives.
     */
    private Ask ask;
    private CustomDialog updateIdentificationDialog;

    /**
     * Pages the reply list for askingid through NetApi.getReplyList. Both callbacks end the
     * pull-to-refresh animation. On success the value returned is the number of parsed replies, or
     * 0 when the JSON does not parse to an array.
     */
    private Fetcher replyFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            recyclerView.onRefreshComplete();
            ReplyItem[] replies = JsonUtil.json2Bean(result.info, ReplyItem[].class);
            if (replies != null) {
                // current 0 marks the first page, so the adapter clears old rows and re-adds the
                // header before appending. Later pages are added after the existing rows.
                adapter.update(replies, current == 0);
                return replies.length;
            }
            return 0;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            recyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
            NetApi.getReplyList(askingid, start, offset, httpCallback);
        }
    };

    InvitationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // askingid stays null or empty if neither extra is present, and that value is passed as is
        // to both network requests.
        askingid = intent.getStringExtra(PARAMS_ASKING_ID);
        if (TextUtils.isEmpty(askingid)) {
            askingid = intent.getStringExtra("jump_to");
        }

        setContentView(R.layout.activity_reply_asking_list);
        replyButton = (TextView) findViewById(R.id.reply_button);
        replyButton.setOnClickListener(this);
        recyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.reply_list);
        replyListView = recyclerView.getRefreshableView();
        replyListView.setHasFixedSize(true);
        replyListView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new InvitationAdapter();
        replyListView.setAdapter(adapter);
        // Pull-down restarts paging from the first page and pull-up asks for the next one. Both
        // end in replyFetcher's callbacks above.
        recyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                replyFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                replyFetcher.fetchMore();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stays unclickable unless the detail request succeeds with status 1. A failed detail
        // request leaves it unclickable and shows no header.
        replyButton.setClickable(false);
        NetApi.getAskingDetail(askingid, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ask = JsonUtil.json2Bean(result.info, Ask.class);
                // The detail and the reply list are requested at the same time and may return in
                // either order. insertHeader replaces the header at index 0, if there is one, with
                // a header built from the new detail.
                adapter.insertHeader(ask);
                // Only status 1 enables replying and turns the button blue. A null detail or any
                // other status leaves it as set at the top of onStart.
                if (ask != null && 1 == ask.status) {
                    replyButton.setClickable(true);
                    replyButton.setBackgroundColor(getResources().getColor(R.color.font_color_blue));
                }
            }

            @Override
            public void onFailure(CommonProtocol result) {

            }
        });
        // Runs on every start, so coming back to this screen reloads both the detail and the first
        // page of replies.
        replyFetcher.fetch();
    }

    @Override
    public void onClick(View v) {
        // Users with reply permission go straight to AskingReplyActivity. Others get a dialog
        // whose confirm action opens the identity step of AuthenticationActivity and then
        // dismisses the dialog.
        if (UserInfo.checkReplyPermission()) {
            AskingReplyActivity.show(this, askingid);
        }
        else {
            updateIdentificationDialog = new CustomDialog(this);
            updateIdentificationDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AuthenticationActivity.jumpToIdentityFragment3(AskingDetailListActivity.this);
                    updateIdentificationDialog.dismiss();
                }
            });
            updateIdentificationDialog.setTitle("无法访问");
            updateIdentificationDialog.setDialogBody(getString(R.string.teacher_permission));
            updateIdentificationDialog.setCancelText(getResources().getString(R.string.cancel));
            updateIdentificationDialog.setEnterText("提交");
            updateIdentificationDialog.setConfirmTag("取消");
            updateIdentificationDialog.show();
        }
    }

    /**
     * Row model for the adapter: an Ask plus a viewType. Parsed replies get their viewType set in
     * update, while the header row is built with the type constructor and filled by copying
     * fields.
     */
    public class ReplyItem extends Ask {
        private ReplyItem(Parcel in) {
            super(in);
        }

        public int viewType;

        public ReplyItem(int type) {
            viewType = type;
        }

    }

    // 保存现有播放录音的对象，以控制开始和停止。
    private MediaPlayer mPlayer = null;

    /**
     * Keeps one list in which index 0 is the header when there is one, and every other entry is a
     * reply. Each entry's viewType decides its layout.
     */
    class InvitationAdapter extends RecyclerView.Adapter<DefaultAskingViewHolder> {

        List<ReplyItem> invitationDetailItemList = new ArrayList<>();

        @Override
        public DefaultAskingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case VIEW_TYPE_INVITATION_HEADER:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.invitation_detail_header, parent, false);
                    break;
                case VIEW_TYPE_REPLY_CONTENT:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.asking_detail_item_layout, parent, false);
                    break;
            }
            // Both row types use InvitationDetailViewHolder; only the inflated layout differs. The
            // holder receives whatever reference mPlayer holds at the moment it is created.
            return new InvitationDetailViewHolder(view).setPlayer(mPlayer);
        }

        @Override
        public void onBindViewHolder(DefaultAskingViewHolder holder, int position) {
            holder.bindData(invitationDetailItemList.get(position));
        }

        @Override
        public int getItemCount() {
            return invitationDetailItemList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return invitationDetailItemList.get(position).viewType;
        }

        /**
         * Removes the header at index 0, if there is one. A new header is added only when asking
         * is non-null; the view is notified either way.
         */
        void insertHeader(Ask asking) {
            // Example: with [header, r1, r2] the header is removed, giving [r1, r2]. A non-null
            // asking then yields [header', r1, r2], and a null one leaves [r1, r2].
            if (!invitationDetailItemList.isEmpty() && invitationDetailItemList.get(0).viewType == VIEW_TYPE_INVITATION_HEADER) {
                ReplyItem replyItem = invitationDetailItemList.get(0);
                invitationDetailItemList.remove(replyItem);
            }

            // The header copies only these seven fields from the detail. Its viewType comes from
            // the constructor.
            ReplyItem replyItem = new ReplyItem(VIEW_TYPE_INVITATION_HEADER);
            if (asking != null) {
                replyItem.audio = asking.audio;
                replyItem.text = asking.text;
                replyItem.user = asking.user;
                replyItem.picture = asking.picture;
                replyItem.create_time = asking.create_time;
                replyItem.type = asking.type;
                replyItem.reply_count = asking.reply_count;
                invitationDetailItemList.add(0, replyItem);
            }
            notifyDataSetChanged();
        }

        /**
         * With fromHeader true the list is cleared and the header rebuilt from ask before
         * appending. For example, a first page of 10 replies gives 11 rows when ask is set and 10
         * when it is not. Each incoming item's viewType is overwritten with the reply type,
         * whatever the JSON held.
         */
        void update(ReplyItem[] replyItems, boolean fromHeader) {
            if (fromHeader) {
                invitationDetailItemList.clear();
                insertHeader(ask);
            }
            for (ReplyItem replyItem : replyItems) {
                replyItem.viewType = VIEW_TYPE_REPLY_CONTENT;
                invitationDetailItemList.add(replyItem);
            }
            notifyDataSetChanged();
        }

    }

    /**
     * Serves both row layouts. bindData runs the base binding, then touches replyNum only for the
     * header and the course views only for replies.
     */
    class InvitationDetailViewHolder extends DefaultAskingViewHolder {
        private TextView replyNum;

        private View courseLayout;
        private TextView coursePrice;
        private TextView courseName;
        private TextView playDuration;

        public InvitationDetailViewHolder(View itemView) {
            super(itemView);
            playDuration = (TextView) itemView.findViewById(R.id.play_duration);
            courseName = (TextView) itemView.findViewById(R.id.course_name);
            coursePrice = (TextView) itemView.findViewById(R.id.course_price);
            applyIcon = (ImageView) itemView.findViewById(R.id.apply_icon);
            courseLayout = itemView.findViewById(R.id.course_layout);
            replyNum = (TextView) itemView.findViewById(R.id.reply_num);
            // Picture taps come back to onClick below, which opens the image in an external
            // viewer.
            questionPicture.setOnClickListener(this);
        }

        @Override
        public void bindData(ReplyItem replyItem) {
            super.bindData(replyItem);
            switch (replyItem.viewType) {
                case VIEW_TYPE_INVITATION_HEADER:
                    bindHeader(replyItem);
                    break;
                case VIEW_TYPE_REPLY_CONTENT:
                    courseLayout.setOnClickListener(this);
                    bindReplyItem(replyItem);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // course_layout opens the bound reply's course when it has one, and question_picture
            // opens the picture. Any other id goes to DefaultAskingViewHolder's handling.
            switch (v.getId()) {
                case R.id.course_layout:
                    if (replyItem.course != null) {
                        CourseDetailActivity.show(AskingDetailListActivity.this, replyItem.course.course_id, replyItem.course.name);
                    }
                    break;
                case R.id.question_picture:
                    zoomOut();
                    break;
                default:
                    super.onClick(v);
                    break;
            }
        }

        /**
         * Hands the picture URL to any app that can show it, through an implicit ACTION_VIEW
         * intent with an image MIME type.
         */
        private void zoomOut() {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(replyItem.picture);
            intent.setDataAndType(uri, "image/*");
            startActivity(intent);
        }

        private void bindHeader(ReplyItem replyItem) {
            replyNum.setText("共 " + replyItem.reply_count + " 条回复");
        }

        private void bindReplyItem(ReplyItem replyItem) {
            // Visibility is reset on every bind because holders are recycled. The course block
            // shows only when the reply has a course, and the adopted icon only when adopt_status
            // is "1".
            courseLayout.setVisibility(View.GONE);
            if (replyItem.course != null) {
                courseLayout.setVisibility(View.VISIBLE);
            }
            applyIcon.setVisibility(View.GONE);
            if ("1".equals(replyItem.adopt_status)) {
                applyIcon.setVisibility(View.VISIBLE);
            }
            // Course name, duration and price are filled only when the replying user is a teacher.
            // A free course shows a badge background with empty text; otherwise the price follows
            // a currency sign with no background.
            if (replyItem.course != null) {
                if (replyItem.user.isTeacher()) {
                    courseLayout.setVisibility(View.VISIBLE);
                    courseName.setText(replyItem.course.name);
                    playDuration.setText(replyItem.course.duration);
                    if (replyItem.course.isFree()) {
                        coursePrice.setBackgroundResource(R.drawable.icon_cost_free);
                        coursePrice.setText("");
                    }
                    else {
                        coursePrice.setBackgroundResource(0);
                        coursePrice.setText("￥ " + replyItem.course.price);
                    }
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the player when the screen leaves the foreground. Setting the field to null
        // makes the null check skip a second release.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

}
