/*
 * Extends the library's PullToRefreshBase with a plain RecyclerView as the refreshable child. It
 * maps the library's two-direction refresh listener onto RefreshCallback: pulling down calls
 * onPullDownToRefresh, and pulling up calls onPullUpToLoadMore.
 */
package com.quavedor.haoxueyike_teacher.widget.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.pulltorefreshlibrary.PullToRefreshBase;

/**
 * A pull-to-refresh RecyclerView: pull down reloads, pull up loads the next page.
 */
public class CustomPullToRefreshRecyclerView extends PullToRefreshBase<RecyclerView> {

    /**
     * Implemented by screens that reload their data on a pull down and fetch the next page on a
     * pull up.
     */
    public interface RefreshCallback {
        void onPullDownToRefresh();

        void onPullUpToLoadMore();
    }

    public CustomPullToRefreshRecyclerView(Context context) {
        super(context);
    }

    public CustomPullToRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected RecyclerView createRefreshableView(Context context, AttributeSet attrs) {
        RecyclerView recyclerView = new RecyclerView(context);
        // an id lets the list save and restore its scroll position
        recyclerView.setId(R.id.pull_refresh_recycler_view);
        return recyclerView;
    }

    /**
     * The callback is captured and called without a null check, so it must be non-null. The
     * listener set here serves both pull directions.
     */
    public void setRefreshCallback(final RefreshCallback callback) {
        setOnRefreshListener(new OnRefreshListener2<RecyclerView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
                callback.onPullDownToRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
                // The library calls a pull up a refresh; here it becomes a request to load more.
                callback.onPullUpToLoadMore();
            }
        });
    }
}
