package com.quavedor.pulltorefreshlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Stand-in for the app maker's own pull-to-refresh library module, which can't be had. It holds
 * what CustomPullToRefreshRecyclerView and the list screens use: the wrapped view, the Mode, the
 * pull-down/pull-up listener and the refreshing state. A vertical drag that starts where the
 * wrapped view can't scroll further, released after PULL_THRESHOLD px, starts a refresh. No header
 * or loading views are drawn.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    /** Distance in px a finger must pull before a release starts a refresh. */
    public static final int PULL_THRESHOLD = 60;

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final int touchSlop;
    private Mode mode = Mode.BOTH;
    private OnRefreshListener2<T> onRefreshListener;
    private boolean refreshing;
    private boolean dragging;
    private boolean pullingDown;
    private float startY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // reached when the wrapped view doesn't take the touch (e.g. an empty list)
                startY = ev.getY();
                dragging = false;
                return mode != Mode.DISABLED;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev.getY());
                return dragging;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    float distance = pullingDown ? ev.getY() - startY : startY - ev.getY();
                    if (distance > PULL_THRESHOLD) {
                        startRefresh(pullingDown);
                    }
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return dragging;
    }

    // A drag starts only when not refreshing and the wrapped view is at its edge in that direction.
    private void checkDragStart(float y) {
        if (dragging || refreshing) {
            return;
        }
        float dy = y - startY;
        if (Math.abs(dy) <= touchSlop) {
            return;
        }
        if (dy > 0 && mode.allowsStart() && !refreshableView.canScrollVertically(-1)) {
            dragging = true;
            pullingDown = true;
        } else if (dy < 0 && mode.allowsEnd() && !refreshableView.canScrollVertically(1)) {
            dragging = true;
            pullingDown = false;
        }
    }

    private void startRefresh(boolean fromStart) {
        refreshing = true;
        if (onRefreshListener == null) {
            return;
        }
        if (fromStart) {
            onRefreshListener.onPullDownToRefresh(this);
        } else {
            onRefreshListener.onPullUpToRefresh(this);
        }
    }
}
