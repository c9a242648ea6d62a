/*
 * Streams versionUrl into a file named after versionName in the external download folder,
 * reporting percent progress, then success or error. setVersion and setListener must be called
 * before start(), because run reads both once. cancelUpdate may be called from another thread: the
 * volatile flag stops the copy loop and drops every pending callback, and the partial file is
 * deleted. Each listener call goes through post, so it runs on the main looper.
 */
package com.selretro.wisdom.version

import android.os.Environment
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads the new apk to <external storage>/download/<versionName>; every callback arrives on
 * the main thread.
 */
class ApkDownloadThread : Thread() {
    private var version: APkVersion? = null
    private var listener: DownloadListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Volatile because the caller's thread writes it, while the download thread and the
     * main-thread posts read it.
     */
    @Volatile
    private var cancelled = false

    fun setVersion(version: APkVersion): ApkDownloadThread {
        this.version = version
        return this
    }

    fun setListener(listener: DownloadListener): ApkDownloadThread {
        this.listener = listener
        return this
    }

    /** true stops the download and deletes the partial file. */
    fun cancelUpdate(cancel: Boolean) {
        cancelled = cancel
        if (cancel) {
            // Deletes the file even while run may still be writing; run also deletes it when it
            // sees the flag.
            targetFile()?.delete()
        }
    }

    private fun targetFile(): File? {
        val name = version?.versionName ?: return null
        val dir = File(Environment.getExternalStorageDirectory(), "download")
        val file = File(dir, name)
        // installApk only accepts files directly inside the download folder.
        return try {
            // A versionName that resolves outside the folder, such as one with "..", gives null,
            // and run then reports an invalid address.
            if (file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) file else null
        } catch (e: IOException) {
            null
        }
    }

    override fun run() {
        val url = version?.versionUrl
        val file = targetFile()
        if (url.isNullOrEmpty() || file == null) {
            post { it.onError("无效的下载地址") }
            return
        }
        var connection: HttpURLConnection? = null
        try {
            file.parentFile?.mkdirs()
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            // Any status outside 2xx goes to the catch block, which deletes the file and reports
            // the status.
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            // contentLength is -1 when the server sends no length; then no percent is posted
            // during the copy, and success posts 100 first.
            val total = connection.contentLength.toLong()
            var done = 0L
            var lastPercent = -1
            connection.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8192)
                    while (!cancelled) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        if (total > 0) {
                            // For example, 1,000,000 of 2,000,000 bytes gives 50. A percent is
                            // posted only when it changes, so at most 101 progress posts are made.
                            val percent = (done * 100 / total).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                post { it.onProgress(percent.toFloat()) }
                            }
                        }
                    }
                }
            }
            // A cancelled copy leaves the loop early; the file is removed and no callback follows.
            if (cancelled) {
                file.delete()
                return
            }
            post {
                if (total <= 0) {
                    it.onProgress(100f)
                }
                it.onSuccess()
            }
        } catch (e: Exception) {
            file.delete()
            // Errors after a cancel, such as a closed stream, stay silent.
            if (!cancelled) {
                post { it.onError(e.message ?: e.toString()) }
            }
        } finally {
            connection?.disconnect()
        }
    }

    private fun post(action: (DownloadListener) -> Unit) {
        mainHandler.post {
            // Checked again on delivery, so callbacks queued before a cancel are dropped.
            if (!cancelled) {
                listener?.let(action)
            }
        }
    }

    interface DownloadListener {
        fun onProgress(progress: Float)
        fun onSuccess()
        fun onError(message: String)
    }
}
