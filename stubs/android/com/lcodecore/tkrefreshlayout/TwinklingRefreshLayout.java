// Stand-in for TwinklingRefreshLayout (com.lcodecore:tkrefreshlayout): pull-to-refresh and load-more container.
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Its first child (the one XML child) is the content. Pulling the content down at its top by the
 * header height refreshes; pulling it up at its bottom by the same distance, or scrolling it to its
 * end with auto load-more on, loads more. Listener calls are posted to the main looper.
 */
public class TwinklingRefreshLayout extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private final float density;

    private View content;
    private IHeaderView header;
    private RefreshListenerAdapter listener;
    private float headerHeight;
    private float maxHeadHeight;
    private boolean enableRefresh = true;
    private boolean enableLoadmore = true;
    private boolean autoLoadMore;
    private boolean floatRefresh;

    private boolean refreshing;
    private boolean refreshPosted;
    private boolean loadingMore;

    private float downY;
    private boolean tracking;
    private int dragging; // 1 pulling down, -1 pulling up

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshPosted = false;
            if (listener != null) listener.onRefresh(TwinklingRefreshLayout.this);
        }
    };

    private final Runnable loadMoreTask = new Runnable() {
        @Override
        public void run() {
            if (!enableLoadmore || listener == null) {
                loadingMore = false;
                return;
            }
            listener.onLoadMore(TwinklingRefreshLayout.this);
        }
    };

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Styled XML attributes are not read here, so the header height is fixed at 80dp and the
     * maximum at 120dp. The library takes these heights and its enable switches from its own
     * styled attributes.
     */
    public TwinklingRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        density = context.getResources().getDisplayMetrics().density;
        headerHeight = 80 * density;
        maxHeadHeight = 120 * density;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (content == null && (header == null || child != header.getView())) {
            content = child;
            content.setOnScrollChangeListener(new OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
                    // Scrolled to the end: no more room below, but some above.
                    if (autoLoadMore && !canScroll(1) && canScroll(-1)) startLoadMore();
                }
            });
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child == content) content = null;
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        this.listener = listener;
    }

    public void setHeaderView(IHeaderView headerView) {
        if (header != null) removeView(header.getView());
        header = headerView;
        if (header == null) return;
        View v = header.getView();
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, (int) headerHeight, Gravity.TOP));
        if (refreshing) showHeader();
        else hideHeader();
    }

    /** true: the header floats over the content; false: the content moves down below it. */
    public void setFloatRefresh(boolean floatRefresh) {
        this.floatRefresh = floatRefresh;
    }

    /** Overscroll bounces are not simulated, so this has no effect. */
    public void setOverScrollRefreshShow(boolean show) {
    }

    /** Overscroll bounces are not simulated, so this has no effect. */
    public void setOverScrollHeight(float dp) {
    }

    public void setHeaderHeight(float dp) {
        headerHeight = dp * density;
        if (header != null) {
            View v = header.getView();
            v.getLayoutParams().height = (int) headerHeight;
            v.requestLayout();
        }
    }

    public void setMaxHeadHeight(float dp) {
        maxHeadHeight = dp * density;
    }

    public void setEnableRefresh(boolean enable) {
        enableRefresh = enable;
    }

    public void setEnableLoadmore(boolean enable) {
        enableLoadmore = enable;
        if (!enable) {
            main.removeCallbacks(loadMoreTask);
            loadingMore = false;
        }
    }

    public void setAutoLoadMore(boolean auto) {
        autoLoadMore = auto;
    }

    /** Shows the header and calls onRefresh once the main looper runs. */
    public void startRefresh() {
        refreshing = true;
        showHeader();
        if (!refreshPosted) {
            refreshPosted = true;
            main.post(refreshTask);
        }
    }

    public void finishRefreshing() {
        refreshing = false;
        hideHeader();
    }

    public void finishLoadmore() {
        loadingMore = false;
    }

    private void startLoadMore() {
        if (!enableLoadmore || loadingMore || refreshing) return;
        loadingMore = true;
        main.post(loadMoreTask);
    }

    private boolean canScroll(int direction) {
        return content != null && content.canScrollVertically(direction);
    }

    private void showHeader() {
        if (header != null) {
            View v = header.getView();
            v.setVisibility(VISIBLE);
            v.setTranslationY(0);
            header.startAnim(maxHeadHeight, headerHeight);
        }
        if (content != null) content.setTranslationY(floatRefresh ? 0 : headerHeight);
    }

    private void hideHeader() {
        if (header != null) {
            header.reset();
            header.getView().setVisibility(GONE);
        }
        if (content != null) content.setTranslationY(0);
    }

    private void showPull(float dy) {
        float pulled = Math.min(dy, maxHeadHeight);
        if (header != null) {
            View v = header.getView();
            v.setVisibility(VISIBLE);
            v.setTranslationY(floatRefresh ? Math.min(0, pulled - headerHeight) : 0);
            header.onPullingDown(pulled / headerHeight, maxHeadHeight, headerHeight);
        }
        if (content != null && !floatRefresh) content.setTranslationY(pulled);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                tracking = true;
                dragging = 0;
                break;
            case MotionEvent.ACTION_MOVE: {
                if (!tracking) break;
                float dy = ev.getY() - downY;
                if (dragging == 0) {
                    if (dy > touchSlop && enableRefresh && !refreshing && !canScroll(-1)) {
                        dragging = 1;
                    } else if (dy < -touchSlop && enableLoadmore && !loadingMore && !canScroll(1)) {
                        // Pulling up shows no footer and moves nothing; only the release distance
                        // counts. The library draws a bottom view during the pull and while
                        // loading more.
                        dragging = -1;
                    }
                    if (dragging != 0) cancelChildren(ev);
                }
                if (dragging == 1) showPull(dy);
                if (dragging != 0) return true;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                tracking = false;
                if (dragging == 0) break;
                boolean done = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(ev.getY() - downY) >= headerHeight;
                if (dragging == 1) {
                    if (done) startRefresh();
                    else hideHeader();
                } else if (done) {
                    startLoadMore();
                }
                dragging = 0;
                return true;
            }
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void cancelChildren(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }
}
