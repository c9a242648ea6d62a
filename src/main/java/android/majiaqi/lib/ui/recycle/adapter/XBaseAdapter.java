/*
 * Keeps the row data inside the adapter and passes RecyclerView's callbacks to subclass hooks.
 * getViewHolder creates holders, onBindMyViewHolder fills one row with its item, and getMyViewType
 * picks view types. refresh, append and removeData change the items and then send the matching
 * notify call, so RecyclerView stays in step. Each bind also installs a row click listener that
 * reports the item at the holder's current position to the optional OnItemClickListener.
 */
package android.majiaqi.lib.ui.recycle.adapter;

import android.majiaqi.lib.ui.recycle.holder.XViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter holding its own items; subclasses create holders and bind one item each.
 */
public abstract class XBaseAdapter<T> extends RecyclerView.Adapter<XViewHolder> {

    /**
     * Lists passed to refresh or append are copied element by element, so later changes to those
     * lists are not seen here.
     */
    private final List<T> items = new ArrayList<>();
    private OnItemClickListener<T> onItemClickListener;

    public interface OnItemClickListener<T> {
        void onItemClick(T item, int position);
    }

    public abstract XViewHolder getViewHolder(ViewGroup viewGroup, int viewType);

    public abstract void onBindMyViewHolder(XViewHolder holder, @NonNull T data, int position);

    public int getMyViewType(int position) {
        return 0;
    }

    /**
     * attachToRoot false lets RecyclerView attach the view itself while the parent's layout params
     * still apply.
     */
    protected View buildHolderView(ViewGroup parent, @LayoutRes int layoutId) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }

    @NonNull
    @Override
    public XViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return getViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull final XViewHolder holder, int position) {
        onBindMyViewHolder(holder, items.get(position), position);
        // The listener is replaced on every bind, so a recycled row never keeps the previous
        // item's listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it stays correct after inserts or
                // removals since the bind. NO_POSITION and the size check skip clicks on rows
                // being removed.
                int pos = holder.getBindingAdapterPosition();
                if (onItemClickListener != null && pos != RecyclerView.NO_POSITION && pos < items.size()) {
                    onItemClickListener.onItemClick(items.get(pos), pos);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return getMyViewType(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the live list; changing it directly sends no notify call.
     */
    public List<T> getData() {
        return items;
    }

    /** Replaces the contents (null clears). */
    public void refresh(List<T> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void append(List<T> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // With 5 items, appending 3 announces inserts at positions 5 to 7.
        int start = items.size();
        items.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public void removeData(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.remove(position);
        notifyItemRemoved(position);
        // Later rows shift down one, so they are rebound with their new positions; removing index
        // 2 of 6 leaves 5 items and rebinds rows 2 to 4.
        notifyItemRangeChanged(position, items.size() - position);
    }

    public OnItemClickListener<T> getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.onItemClickListener = listener;
    }
}
