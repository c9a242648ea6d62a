/*
 * Builds its views in code during onCreate from the items and from whatever the chained setters
 * set before show, so a setter called after the first show does not change the built rows. The
 * title and items sit in one white rounded block divided by 1 px lines, and the cancel row sits in
 * its own block 8dp below. The window is made transparent, full width and placed at the bottom.
 */
package com.selretro.wisdom.widget.ios

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt

/**
 * iOS style action sheet at the bottom of the screen: an optional title, one row per item and a
 * separate cancel row. A tap on an item reports it and closes the sheet.
 */
class ActionSheetDialog(
    context: Context,
    private val items: List<LabelData>,
    @Suppress("UNUSED_PARAMETER") animateView: View?
) : Dialog(context) {

    private var titleShow = true
    private var titleText = "请选择"
    private val cancelLabel = "取消"
    @ColorInt
    private var cancelColor = Color.parseColor("#44A2FF")
    @ColorInt
    private var itemColor = Color.parseColor("#44A2FF")
    /**
     * With no listener, a tap on an item only closes the sheet.
     */
    private var listener: OnItemClickListener<LabelData>? = null

    fun isTitleShow(show: Boolean): ActionSheetDialog = apply { titleShow = show }

    fun title(title: String): ActionSheetDialog = apply { titleText = title }

    /** Colour of the cancel row. */
    fun cancelText(@ColorInt color: Int): ActionSheetDialog = apply { cancelColor = color }

    fun itemTextColor(@ColorInt color: Int): ActionSheetDialog = apply { itemColor = color }

    fun setOnOperationItemClickL(listener: OnItemClickListener<LabelData>): ActionSheetDialog =
        apply { this.listener = listener }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, hence before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(buildContent())
        setCanceledOnTouchOutside(true)
        // The transparent background lets the rounded blocks and outer padding show, and full
        // width makes the sheet span the screen.
        window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }

    private fun buildContent(): View {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), dp(10), dp(10), dp(10))
        }
        val block = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = roundWhite()
        }
        if (titleShow) {
            block.addView(row(titleText, Color.parseColor("#8F8F8F"), 13f, dp(40)))
        }
        items.forEachIndexed { index, item ->
            if (titleShow || index > 0) {
                block.addView(divider())
            }
            block.addView(row(item.itemName, itemColor, 17f, dp(48)).apply {
                setOnClickListener {
                    listener?.onItemResult(item)
                    // The listener runs before the dismiss.
                    dismiss()
                }
            })
        }
        root.addView(block)
        root.addView(row(cancelLabel, cancelColor, 17f, dp(48)).apply {
            background = roundWhite()
            setOnClickListener { dismiss() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)).apply {
            topMargin = dp(8)
        })
        return root
    }

    private fun row(text: String, @ColorInt color: Int, sizeSp: Float, height: Int): TextView =
        TextView(context).apply {
            this.text = text
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        }

    private fun divider(): View = View(context).apply {
        setBackgroundColor(Color.parseColor("#DDDDDD"))
        // 1 raw pixel, not dp, so the line stays thin on dense screens.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
    }

    private fun roundWhite(): GradientDrawable = GradientDrawable().apply {
        setColor(Color.WHITE)
        cornerRadius = dp(10).toFloat()
    }

    /**
     * The + 0.5 rounds to the nearest pixel: at density 3, dp(10) is 30.5, which becomes 30.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
}
