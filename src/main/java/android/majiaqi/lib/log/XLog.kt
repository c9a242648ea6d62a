package android.majiaqi.lib.log

import android.majiaqi.lib.XConf
import android.util.Log

/** Logcat output, only while XConf.DEV is on. */
object XLog {
    private const val TAG = "XLog"

    @JvmStatic
    fun d(msg: String) {
        if (XConf.DEV) Log.d(TAG, msg)
    }

    @JvmStatic
    fun e(msg: String) {
        if (XConf.DEV) Log.e(TAG, msg)
    }
}
