// Stand-in for MZBannerView (com.zhouwei.mzbanner): a ViewPager banner that can auto-advance.
package com.zhouwei.mzbanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zhouwei.mzbanner.holder.MZHolderCreator;
import com.zhouwei.mzbanner.holder.MZViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's MZBannerView, this stub draws no page indicator and has no pause() method;
 * auto-advance stops only on detach, while a touch is held, after setCanLoop(false), or when there
 * is at most one page.
 */
public class MZBannerView<T> extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ViewPager pager;
    private List<T> pages = new ArrayList<>();
    private int duration = 3000;
    private boolean canLoop = true;
    private boolean started;
    private boolean touching;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            int count = pages.size();
            if (!canTick()) return;
            int next = (pager.getCurrentItem() + 1) % count;
            // Wrapping back to the first page jumps instead of sliding across all pages.
            pager.setCurrentItem(next, next != 0);
            main.postDelayed(this, duration);
        }
    };

    public MZBannerView(Context context) {
        this(context, null);
    }

    public MZBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MZBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Raw creator type on purpose: callers pass creators typed with wildcards or subclasses. */
    public void setPages(List<T> data, MZHolderCreator creator) {
        pages = data == null ? new ArrayList<T>() : new ArrayList<>(data);
        pager.setAdapter(new Adapter(creator));
        schedule();
    }

    public void setDuration(int duration) {
        this.duration = duration;
        schedule();
    }

    public void setCanLoop(boolean canLoop) {
        this.canLoop = canLoop;
        schedule();
    }

    public void start() {
        started = true;
        schedule();
    }

    private boolean canTick() {
        return started && canLoop && !touching && pages.size() > 1 && isAttachedToWindow();
    }

    private void schedule() {
        main.removeCallbacks(advance);
        if (canTick()) main.postDelayed(advance, duration);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        main.removeCallbacks(advance);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // No auto-advance while the user holds the banner.
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            schedule();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            schedule();
        }
        return super.dispatchTouchEvent(ev);
    }

    private class Adapter extends PagerAdapter {
        private final MZHolderCreator creator;

        Adapter(MZHolderCreator creator) {
            this.creator = creator;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MZViewHolder<T> holder = creator.createViewHolder();
            View view = holder.createView(container.getContext());
            holder.onBind(container.getContext(), position, pages.get(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
