/*
 * Toggles an optional empty view: visible while there is no adapter or it has no items, gone
 * otherwise. An observer on the current adapter re-checks after structural changes, and setAdapter
 * and setEmptyView check at once. If no layout manager is set, a vertical LinearLayoutManager is
 * used.
 */
package com.selretro.wisdom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that shows an empty view while its adapter has no items.
 */
public class ListRecyclerView extends RecyclerView {
    private View emptyView;

    /**
     * Item-content changes are not observed because they do not change the item count.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkEmpty();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            checkEmpty();
        }
    };

    public ListRecyclerView(Context context) {
        super(context);
        ensureLayoutManager(context);
    }

    public ListRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        ensureLayoutManager(context);
    }

    public ListRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ensureLayoutManager(context);
    }

    /** app:layoutManager, when given, is already set by the super constructor. */
    private void ensureLayoutManager(Context context) {
        // Only when it is null, so a manager set from XML stays.
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context));
        }
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        Adapter old = getAdapter();
        // Unregistered so the old adapter's later changes no longer toggle the empty view.
        if (old != null) {
            old.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        // The new adapter may already hold items, so the check runs right after the swap.
        checkEmpty();
    }

    public void setEmptyView(@Nullable View emptyView) {
        this.emptyView = emptyView;
        checkEmpty();
    }

    @Nullable
    public View getEmptyView() {
        return emptyView;
    }

    private void checkEmpty() {
        if (emptyView == null) {
            return;
        }
        Adapter adapter = getAdapter();
        // For example, a null adapter or a count of 0 shows the empty view.
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
    }
}
