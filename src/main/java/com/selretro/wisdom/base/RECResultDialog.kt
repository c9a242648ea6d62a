package com.selretro.wisdom.base

import android.content.Context
import android.view.View
import android.widget.TextView
import com.selretro.wisdom.R

/**
 * Shows the recognised ID card text; confirming starts the upload.
 */
class RECResultDialog(context: Context?) : BaseDialog(context) {
    private var event: DialogEvent? = null

    override fun getView(): Int = R.layout.rec_result_dialog

    override fun reader(context: Context, root: View) {
        // Runs inside BaseDialog's constructor: only listeners here, they read event when tapped.
        root.findViewById<TextView>(R.id.btnOk)?.setOnClickListener {
            dismiss()
            event?.onStart()
        }
        root.findViewById<TextView>(R.id.btnCancel)?.setOnClickListener {
            dismiss()
            event?.onCancel()
        }
    }

    fun showView(message: String, event: DialogEvent) {
        this.event = event
        findViewById<TextView>(R.id.tvMessage)?.text = message
        if (!isShowing) {
            show()
        }
    }

    interface DialogEvent {
        fun onStart()
        fun onCancel()
    }
}
