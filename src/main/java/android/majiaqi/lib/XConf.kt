package android.majiaqi.lib

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.AnimRes

/**
 * Library-wide settings, filled in once at app start (context first).
 */
@SuppressLint("StaticFieldLeak")
object XConf {
    /** Debug switch: permission logging, XLog output and HTTP logging. */
    @JvmField var DEV = false

    // Defaults for CommonActivity; subclasses override per screen
    @JvmField var rxBusEnable = false
    @JvmField var immerseUiEnable = false
    @JvmField var swipeBackEnable = false

    // Activity transitions; 0 means no animation
    @AnimRes @JvmField var enterAnim2Start = 0
    @AnimRes @JvmField var exitAnim2Start = 0
    @AnimRes @JvmField var enterAnim2Finish = 0
    @AnimRes @JvmField var exitAnim2Finish = 0

    /** The application context. */
    lateinit var context: Context
}
