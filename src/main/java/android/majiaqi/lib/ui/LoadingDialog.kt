/*
 * Builds its content in code: a vertical box with an indeterminate ProgressBar above a white
 * label, padded and drawn as a rounded, mostly opaque black rectangle. Sizes are dp values scaled
 * by the display density. The window background is made transparent so only that box shows,
 * without the default dialog frame. The setTitle override writes the label, since the window
 * itself has no title.
 */
package android.majiaqi.lib.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** A small modal spinner with a message; setTitle sets the message. */
class LoadingDialog(context: Context) : Dialog(context) {
    private val label: TextView

    init {
        // Must come before setContentView, which would otherwise make the call throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val density = context.resources.displayMetrics.density
        // At density 2.0 the padding is 32 px, the label's top gap 16 px and the minimum width 240
        // px.
        val pad = (16 * density).toInt()
        label = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, pad / 2, 0, 0)
            text = "加载中"
        }
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            minimumWidth = (120 * density).toInt()
            background = GradientDrawable().apply {
                // Alpha 0xCC is 204 of 255, about 80% opaque.
                setColor(0xCC000000.toInt())
                cornerRadius = 8 * density
            }
            addView(ProgressBar(context))
            addView(label)
        }
        setContentView(box)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun setTitle(title: CharSequence?) {
        label.text = title
    }
}
