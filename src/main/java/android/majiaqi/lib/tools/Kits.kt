package android.majiaqi.lib.tools

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Kits {

    object XEmpty {
        fun check(c: Collection<*>?): Boolean = c == null || c.isEmpty()

        fun check(s: CharSequence?): Boolean = s == null || s.isEmpty()

        fun check(o: Any?): Boolean = when (o) {
            null -> true
            is Collection<*> -> o.isEmpty()
            is CharSequence -> o.isEmpty()
            is Map<*, *> -> o.isEmpty()
            is Array<*> -> o.isEmpty()
            else -> false
        }
    }

    object XKeyboard {
        fun hideKeyboard(view: View?) {
            if (view == null) return
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    object XDate {
        private const val MINUTE = 60 * 1000L
        private const val HOUR = 60 * MINUTE
        private const val DAY = 24 * HOUR

        // Wall-clock now via Date: under Robolectric, System.currentTimeMillis() in android.* classes
        // is the test's fake clock, while server times are real.
        private fun now(): Long = Date().time

        /** How long ago [time] (epoch ms) was: 刚刚, N分钟前, N小时前, N天前 (under 30 days), else the date. */
        fun intervalTime(time: Long): String {
            val diff = now() - time
            return when {
                diff < MINUTE -> "刚刚"
                diff < HOUR -> "${diff / MINUTE}分钟前"
                diff < DAY -> "${diff / HOUR}小时前"
                diff < 30 * DAY -> "${diff / DAY}天前"
                else -> getStandardTime(time, "yyyy-MM-dd")
            }
        }

        /** [time] (epoch ms) formatted with [pattern]. */
        fun getStandardTime(time: Long, pattern: String): String =
            SimpleDateFormat(pattern, Locale.getDefault()).format(Date(time))

        fun getCurDateStr(pattern: String): String = getStandardTime(now(), pattern)
    }
}
