/*
 * getTotalCacheSize adds up the bytes of both cache trees through the recursive folderSize and
 * formats the total with formatSize. clearAllCache deletes each directory's children but keeps the
 * directories themselves. A missing external cache directory counts as empty and is skipped.
 */
package android.majiaqi.lib.tools.io

import android.content.Context
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

/** Size and clearing of the app's cache directories (internal and external). */
object DataCleanManager {

    @JvmStatic
    fun getTotalCacheSize(context: Context): String {
        var size = folderSize(context.cacheDir)
        size += folderSize(context.externalCacheDir)
        return formatSize(size)
    }

    @JvmStatic
    fun clearAllCache(context: Context) {
        deleteContents(context.cacheDir)
        deleteContents(context.externalCacheDir)
    }

    private fun folderSize(file: File?): Long {
        if (file == null || !file.exists()) return 0
        if (file.isFile) return file.length()
        // listFiles returns null for an unreadable directory, which then counts as 0 bytes.
        return file.listFiles()?.sumOf { folderSize(it) } ?: 0
    }

    private fun deleteContents(dir: File?) {
        // deleteRecursively reports failure by returning false rather than throwing, so files it
        // cannot delete are left in place.
        dir?.listFiles()?.forEach { it.deleteRecursively() }
    }

    /** "0K", "512KB", "1.25MB", ... */
    @JvmStatic
    fun formatSize(size: Long): String {
        // 1,572,864 bytes is 1536 KB, which is 1.5 MB, so the result is "1.5MB"; anything under
        // 1024 bytes is "0K".
        val kb = size / 1024.0
        if (kb < 1) return "0K"
        val mb = kb / 1024
        if (mb < 1) return "${round(kb)}KB"
        val gb = mb / 1024
        if (gb < 1) return "${round(mb)}MB"
        val tb = gb / 1024
        if (tb < 1) return "${round(gb)}GB"
        return "${round(tb)}TB"
    }

    /**
     * Rounds half up to two places, strips zeros so 2.50 becomes "2.5", and toPlainString keeps
     * 10.00 as "10" instead of "1E+1".
     */
    private fun round(value: Double): String =
        BigDecimal(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}
