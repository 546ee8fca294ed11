/*
 * Lists fans in a pull-to-refresh RecyclerView, fetched page by page through a Fetcher whose
 * fetchData calls NetApi.getFansList. onStart and a pull-down call fetch, and a pull-up calls
 * fetchMore. Each reply reaches the Fetcher callback, which parses result.info into UserInfo
 * objects and hands them to FansAdapter, replacing the list when current is 0 and appending
 * otherwise. A row slides its content aside on a left swipe to reveal an unfollow button, and
 * slides it back on a right swipe. A tap on that button sends NetApi.deleteFans; the row's holder
 * then removes the fan from the adapter and passes the new item count to the Fetcher.
 */
package com.quavedor.haoxueyike_teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.Fetcher;
import com.quavedor.haoxueyike_teacher.util.ImageLoader;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.MLog;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FansListActivity extends com.quavedor.haoxueyike_teacher.BaseActivity {
    private RecyclerView fansListView;
    private CustomPullToRefreshRecyclerView recyclerView;
    private FansAdapter fansAdapter;


    /**
     * Starts the screen with no extras; everything it shows comes from the fans request.
     */
    public static void show(Activity activity) {
        Intent intent = new Intent(activity, FansListActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fans_list);
        recyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.fans_list);
        fansListView = recyclerView.getRefreshableView();
        fansListView.setHasFixedSize(true);
        fansListView.setLayoutManager(new LinearLayoutManager(this));
        fansAdapter = new FansAdapter();
        fansListView.setAdapter(fansAdapter);
        // Both gestures go through the same Fetcher, and both of its callbacks call
        // onRefreshComplete, so the pull indicator stops whether the request succeeds or fails.
        recyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                fansFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                fansFetcher.fetchMore();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so coming back to this screen shows the
        // progress dialog again and reloads the list from its head; both Fetcher callbacks dismiss
        // the dialog.
        ProgressUtil.show(this, null);
        fansFetcher.fetch();
    }

    /**
     * Built when the activity object is constructed, but its callbacks use recyclerView and
     * fansAdapter, which are only assigned in onCreate; fetches are started only from onStart and
     * the refresh callback, both after onCreate.
     */
    private Fetcher fansFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            ProgressUtil.dismiss();
            recyclerView.onRefreshComplete();
            // If result.info does not parse into an array, the adapter is left untouched and 0 is
            // returned.
            UserInfo[] fansArray = JsonUtil.json2Bean(result.info, UserInfo[].class);
            int length = 0;
            if (fansArray != null) {
                // A reply for position 0 replaces the rows; a reply for a later position, e.g.
                // current 20, is appended after the rows already shown.
                fansAdapter.update(fansArray, current == 0);
                length = fansArray.length;
            }
            // The number of fans received goes back to the Fetcher, and it is 0 when nothing was
            // parsed.
            return length;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            ProgressUtil.dismiss();
            recyclerView.onRefreshComplete();
            // A failed request leaves the rows already shown in place and reports 0 items.
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
            // The Fetcher's start and offset values go to the request unchanged.
            NetApi.getFansList(start, offset, httpCallback);
        }
    };

    class FansAdapter extends RecyclerView.Adapter<FansViewHolder> {
        List<UserInfo> fansList = new ArrayList<>();

        /**
         * The array must not be null, since Arrays.asList would throw; the caller checks this.
         * notifyDataSetChanged redraws every row, whether rows were replaced or appended.
         */
        void update(UserInfo[] fansArray, boolean fromHead) {
            if (fromHead) {
                this.fansList.clear();
            }
            fansList.addAll(Arrays.asList(fansArray));
            notifyDataSetChanged();
        }

        /**
         * Removes the fan with this user id, wherever the list holds it now; the rows after it
         * move up.
         */
        void remove(String userId) {
            // Stops at the first fan whose user_id matches; an id that is not in the list leaves
            // it unchanged and sends no change notice.
            for (int i = 0; i < fansList.size(); i++) {
                if (fansList.get(i).user_id.equals(userId)) {
                    fansList.remove(i);
                    notifyDataSetChanged();
                    return;
                }
            }
        }

        @Override
        public FansViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(FansListActivity.this).inflate(R.layout.fans_list_item, parent, false);
            return new FansViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(FansViewHolder holder, int position) {
            holder.bindItem(position);
        }

        @Override
        public int getItemCount() {
            return fansList.size();
        }
    }

    /**
     * Each holder is also the HTTP callback for its own unfollow request; the reply removes the
     * fan the request was sent for, wherever the list holds that fan when it arrives.
     */
    class FansViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, HttpClient.HttpCallback {
        private View rootView;
        SimpleDraweeView fansAvatar;
        TextView fansLabel;
        TextView fansBrief;
        UserInfo fans;
        String tagsString;
        /**
         * Set on every unfollow tap; onSuccess removes the fan with this user id.
         */
        String unfollowedId;
        /**
         * Pixel width the content slides left by, and the distance the unfollow button slides in
         * from on the right.
         */
        private int operationPanelWidth;
        View unFollowButton;
        private View contentView;
        /**
         * Only horizontal swipes act on the row; vertical swipes and taps keep the base class's
         * empty handlers.
         */
        private OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener() {
            @Override
            public void onSwipeRight() {
                dismissOperationPanel();
            }

            @Override
            public void onSwipeLeft() {
                showOperationPanel();
            }

            @Override
            public void onSingleTap() {

            }
        };

        public FansViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            // The touch listener is on the whole row, so a swipe that starts anywhere on the row
            // counts.
            itemView.setOnTouchListener(onSwipeTouchListener);
            operationPanelWidth = getResources().getDimensionPixelSize(R.dimen.fans_item_operation_panel_width);
            contentView = itemView.findViewById(R.id.fans_content_view);
            fansAvatar = (SimpleDraweeView) itemView.findViewById(R.id.fans_avatar);
            fansLabel = (TextView) itemView.findViewById(R.id.fans_name);
            fansBrief = (TextView) itemView.findViewById(R.id.fans_brief);
            unFollowButton = itemView.findViewById(R.id.delete_fans_button);
            unFollowButton.setOnClickListener(this);
        }


        void bindItem(final int idx) {
            // A recycled holder may still have its button open from the row it showed before, so
            // each bind hides the button and slides the content back to 0.
            resetNormalView();
            tagsString = "";
            fans = fansAdapter.fansList.get(idx);
            // The avatar is loaded only when its URL is non-empty; else the row shows none.
            if (!TextUtils.isEmpty(fans.avatar)) {
                ImageLoader.loadImageAsync(fansAvatar, fans.avatar);
            } else {
                fansAvatar.setImageURI((Uri) null);
            }
            fansLabel.setText(fans.nickname);
            // Tags are joined with "/", so ["math", "grade 5"] gives "math/grade 5", and no tags
            // leave the brief empty.
            for (String tag : fans.tags) {
                tagsString = TextUtils.isEmpty(tagsString) ? (tagsString + tag) : (tagsString + "/" + tag);
            }
            fansBrief.setText(tagsString);
        }

        private void resetNormalView() {
            unFollowButton.setVisibility(View.GONE);
            // Animates from wherever the content is now, so a row that is already at 0 does not
            // move.
            ObjectAnimator.ofFloat(contentView, "translationX", 0).start();
        }

        private void showOperationPanel() {
            unFollowButton.setVisibility(View.VISIBLE);
            // The button moves in from operationPanelWidth to 0 while the content moves to
            // -operationPanelWidth; both play together, so the button fills the space the content
            // leaves.
            ValueAnimator showRightOperationPanel = ObjectAnimator.ofFloat(unFollowButton, "translationX", operationPanelWidth, 0);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    showRightOperationPanel,
                    ObjectAnimator.ofFloat(contentView, "translationX", -operationPanelWidth)
            );
            animatorSet.start();
        }

        private void dismissOperationPanel() {
            // This reverses showOperationPanel. The listener sets the button to GONE only once its
            // slide ends, so the button stays visible while it moves out.
            ValueAnimator hideRightOperationPanel = ObjectAnimator.ofFloat(unFollowButton, "translationX", 0, operationPanelWidth);
            hideRightOperationPanel.addListener(slideOutAnimatorListener);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    hideRightOperationPanel,
                    ObjectAnimator.ofFloat(contentView, "translationX", 0)
            );
            animatorSet.start();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.delete_fans_button:
                    // The id is kept apart from fans because bindItem replaces fans when the
                    // holder is reused for another row before the reply arrives.
                    unfollowedId = fans.user_id;
                    NetApi.deleteFans(unfollowedId, this);
                    break;
            }
        }

        @Override
        public void onSuccess(CommonProtocol result) {
            fansAdapter.remove(unfollowedId);
            // Passes the list size after removal to the Fetcher; with 20 rows loaded and one
            // removed, it gets 19.
            fansFetcher.adjustPosition(fansAdapter.getItemCount());
        }

        @Override
        public void onFailure(CommonProtocol result) {

        }

        private Animator.AnimatorListener slideOutAnimatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                unFollowButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };

    }

    /**
     * Turns raw touch events into at most one swipe per gesture: ACTION_DOWN records the start
     * point, each ACTION_MOVE compares the current point with it, and ACTION_UP reports a tap only
     * when no swipe fired.
     */
    static class OnSwipeTouchListener implements View.OnTouchListener {
        /**
         * The distance is in the pixel units that MotionEvent.getX and getY return; a move must go
         * beyond 100 px along its main axis to count.
         */
        private static int min_distance = 100;
        private float downX, downY, upX, upY;
        private boolean swiped;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = MotionEventCompat.getActionMasked(event);
            switch (action) {
                case (MotionEvent.ACTION_DOWN):
                    downX = event.getX();
                    downY = event.getY();
                    swiped = false;
                    // Returning true on ACTION_DOWN keeps the later events of the gesture coming
                    // to this listener.
                    return true;
                case (MotionEvent.ACTION_MOVE):
                    upX = event.getX();
                    upY = event.getY();
                    // deltaX is positive when the finger moved left: down at x 300 and now at x
                    // 150 gives deltaX 150, which is over 100, so onSwipeLeft fires.
                    float deltaX = downX - upX;
                    float deltaY = downY - upY;
                    // The axis with the larger movement decides the direction, so a move of 120 px
                    // sideways and 130 px down counts as vertical.
                    if (Math.abs(deltaX) > Math.abs(deltaY)) {
                        if (!swiped && Math.abs(deltaX) > min_distance) {
                            if (deltaX < 0) {
                                onSwipeRight();
                            } else {
                                onSwipeLeft();
                            }
                            swiped = true;
                        }

                    } else {
                        if (!swiped && Math.abs(deltaY) > min_distance) {
                            if (deltaY < 0)
                                onSwipeBottom();
                            else
                                onSwipeTop();

                            swiped = true;
                        }
                    }
                    // ACTION_MOVE is consumed only once a swipe has fired; before that it returns
                    // false.
                    return swiped;
                case (MotionEvent.ACTION_UP):
                    // Only a gesture that ended without a swipe is reported as a tap; after a
                    // swipe, ACTION_UP falls through to return false.
                    if (!swiped) {
                        onSingleTap();
                        return true;
                    }
                    break;
                default:
                    // Any other action, such as ACTION_CANCEL, is logged and not consumed.
                    MLog.d("Event Action:", action + " | " + event.toString());
            }
            return false;
        }

        /**
         * The swipe and tap hooks do nothing here; a subclass overrides the ones it needs.
         */
        public void onSwipeRight() {
        }

        public void onSwipeLeft() {
        }

        public void onSwipeTop() {
        }

        public void onSwipeBottom() {
        }

        public void onSingleTap() {
        }

    }
}
