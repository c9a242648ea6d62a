/*
 * Wraps a row view and caches its children by id in a SparseArray, so each id is found with
 * findViewById once per holder. Every setter fetches its child through getView, changes one
 * property and returns the holder, so calls can be chained.
 */
package android.majiaqi.lib.ui.recycle.holder

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

/** A holder that finds (and caches) child views by id, with chainable setters. */
open class XViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val views = SparseArray<View>()

    val context: Context
        get() = itemView.context

    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(@IdRes viewId: Int): T {
        var view = views.get(viewId)
        if (view == null) {
            view = itemView.findViewById(viewId)
            // Misses are not cached, so an id absent from the row is searched again on each call.
            if (view != null) views.put(viewId, view)
        }
        // The cast is unchecked here; the caller's use of the view does the real check, so a
        // TextView setter on an ImageView id throws ClassCastException there.
        return view as T
    }

    fun setText(@IdRes id: Int, text: CharSequence?): XViewHolder {
        getView<TextView>(id).text = text
        return this
    }

    fun setImageResource(@IdRes id: Int, @DrawableRes res: Int): XViewHolder {
        getView<ImageView>(id).setImageResource(res)
        return this
    }

    fun setOnClickListener(@IdRes id: Int, l: View.OnClickListener?): XViewHolder {
        getView<View>(id).setOnClickListener(l)
        return this
    }

    /** true = VISIBLE, false = GONE. */
    fun setVisibility(@IdRes id: Int, visible: Boolean): XViewHolder {
        // GONE also frees the space the view took in the layout.
        getView<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
        return this
    }

    /** Accepts drawable and color resources. */
    fun setBackgroundResource(@IdRes id: Int, res: Int): XViewHolder {
        getView<View>(id).setBackgroundResource(res)
        return this
    }

    /**
     * Takes a resolved ARGB color, not a color resource id.
     */
    fun setTextColor(@IdRes id: Int, @ColorInt color: Int): XViewHolder {
        getView<TextView>(id).setTextColor(color)
        return this
    }
}
