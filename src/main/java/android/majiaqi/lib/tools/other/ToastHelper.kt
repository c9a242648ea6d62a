/*
 * show hands every message to showNow on the main thread. showNow creates the shared Toast on
 * first use and afterwards only swaps its text and shows it again, instead of building a new Toast
 * per message.
 */
package android.majiaqi.lib.tools.other

import android.annotation.SuppressLint
import android.majiaqi.lib.XConf
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast

/**
 * Short toasts on the application context, one Toast reused; safe to call from any thread.
 */
class ToastHelper private constructor() {

    /**
     * Bound to the main looper explicitly, so the handler works whichever thread creates the
     * instance.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var toast: Toast? = null

    fun show(msg: String) {
        // Null or empty text is ignored.
        if (TextUtils.isEmpty(msg)) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow(msg)
        } else {
            mainHandler.post { showNow(msg) }
        }
    }

    @SuppressLint("ShowToast")
    private fun showNow(msg: String) {
        val t = toast
        if (t == null) {
            toast = Toast.makeText(XConf.context, msg, Toast.LENGTH_SHORT).also { it.show() }
        } else {
            t.setText(msg)
            // Set again on each reuse so the toast always stays short.
            t.duration = Toast.LENGTH_SHORT
            t.show()
        }
    }

    companion object {
        @JvmField
        val DEFAULT = ToastHelper()

        @JvmStatic
        fun getDEFAULT(): ToastHelper = DEFAULT
    }
}
