// Stand-in for TwinklingRefreshLayout's ProgressLayout header (com.lcodecore:tkrefreshlayout).
package com.lcodecore.tkrefreshlayout.header.progresslayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.lcodecore.tkrefreshlayout.IHeaderView;

/** A spinner centred in the header; it grows with the pull and spins while refreshing. */
public class ProgressLayout extends FrameLayout implements IHeaderView {
    private final ProgressBar progress;

    public ProgressLayout(Context context) {
        super(context);
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        int size = (int) (36 * context.getResources().getDisplayMetrics().density);
        addView(progress, new LayoutParams(size, size, Gravity.CENTER));
    }

    public void setColorSchemeResources(int... colorResIds) {
        // Only the first colour is used, as a single tint. The library cycles through every colour
        // it is given, as SwipeRefreshLayout does.
        if (colorResIds != null && colorResIds.length > 0) {
            int color = ContextCompat.getColor(getContext(), colorResIds[0]);
            progress.setIndeterminateTintList(ColorStateList.valueOf(color));
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPullingDown(float fraction, float maxHeadHeight, float headHeight) {
        float f = Math.min(1f, fraction);
        progress.setScaleX(f);
        progress.setScaleY(f);
        progress.setAlpha(f);
    }

    @Override
    public void startAnim(float maxHeadHeight, float headHeight) {
        onPullingDown(1f, maxHeadHeight, headHeight);
    }

    @Override
    public void reset() {
        onPullingDown(0f, 0f, 0f);
    }
}
