// Stand-in for Fragmentation's SwipeBackLayout: a drag from the left edge slides the content out.
package me.yokeyword.fragmentation;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Unlike the library's SwipeBackLayout, this stub moves the first child itself with
 * setTranslationX from its own touch handling, without ViewDragHelper; a release past the
 * threshold jumps the content out with no settle animation or shadow.
 */
public class SwipeBackLayout extends FrameLayout {

    /**
     * The library's OnSwipeListener reports drag state, edge touches and scroll percent; this
     * stub's listener has start, back and cancel callbacks instead.
     */
    public interface OnSwipeListener {
        /** A drag started: the content begins to move. */
        void onSwipeStart();

        /** The content was dragged far enough; return false if nothing could be closed. */
        boolean onSwipeBack();

        /** The drag ended short of the threshold: the content went back. */
        void onSwipeCancel();
    }

    private static final float CLOSE_FRACTION = 0.3f;

    private final int edgeSize;
    private final int touchSlop;
    private boolean swipeEnabled = true;
    private OnSwipeListener listener;
    private boolean tracking;
    private boolean dragging;
    private float downX;
    private float downY;

    public SwipeBackLayout(Context context) {
        super(context);
        edgeSize = (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled) reset();
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.listener = listener;
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || content() == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkDrag(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                dragging = false;
                return false;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || content() == null) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                return tracking || super.onTouchEvent(ev);
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !checkDrag(ev)) return tracking;
                content().setTranslationX(Math.max(0f, ev.getX() - downX));
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) release();
                tracking = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) cancel();
                tracking = false;
                return true;
            default:
                return tracking;
        }
    }

    private void down(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        tracking = downX <= edgeSize;
        dragging = false;
    }

    private boolean checkDrag(MotionEvent ev) {
        if (!tracking) return false;
        if (!dragging) {
            float dx = ev.getX() - downX;
            float dy = Math.abs(ev.getY() - downY);
            if (dx > touchSlop && dx > dy) {
                dragging = true;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onSwipeStart();
            }
        }
        return dragging;
    }

    private void release() {
        View v = content();
        dragging = false;
        float moved = v.getTranslationX();
        if (moved > 0 && moved >= getWidth() * CLOSE_FRACTION) {
            v.setTranslationX(getWidth());
            if (listener != null && listener.onSwipeBack()) return;
        }
        cancel();
    }

    private void cancel() {
        dragging = false;
        View v = content();
        if (v != null) v.setTranslationX(0f);
        if (listener != null) listener.onSwipeCancel();
    }

    private void reset() {
        tracking = false;
        if (dragging) cancel();
    }
}
