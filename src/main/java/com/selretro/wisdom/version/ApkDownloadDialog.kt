/*
 * Modal dialog that runs an APK download and then hands the file to the system installer. start
 * sets the cancel button from the force flag, gives the version and a listener to one lazily built
 * ApkDownloadThread, starts it and shows the dialog. Progress reaches the bar through the handler;
 * success installs and dismisses, and failure logs and dismisses. The cancel button stops that
 * same thread before dismissing. installApk only opens a file that resolves inside the external
 * download directory.
 */
package com.selretro.wisdom.version

import android.content.Context
import android.content.Intent
import android.majiaqi.lib.XConf
import android.majiaqi.lib.log.XLog
import android.majiaqi.lib.tools.other.ToastHelper
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.selretro.wisdom.R
import com.selretro.wisdom.base.BaseDialog
import java.io.File

class ApkDownloadDialog constructor(context: Context) : BaseDialog(context) {
    private var dialogEvent: DialogEvent? = null

    override fun getView(): Int = R.layout.apk_download_view

    private var btnCancel: TextView? = null

    internal var downloadBar: FlikerProgressBar? = null
    /**
     * Handler() binds to the looper of the thread that builds the dialog, so posted progress
     * updates run there.
     */
    internal var handler = Handler()

    /**
     * One thread per dialog: start configures and starts it, and the cancel button stops it.
     */
    private val mApkDownloadThread by lazy {
        ApkDownloadThread()
    }

    override fun reader(context: Context, view: View) {

        // Back and outside touches can't close it; only the cancel button or the download result
        // dismisses it.
        setCancelable(false)
        downloadBar = view.findViewById<View>(R.id.downloadBar) as FlikerProgressBar?
        btnCancel = view.findViewById<View>(R.id.btnCancel) as TextView?

        btnCancel?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                if(dialogEvent != null){
                    dialogEvent!!.onCancel()
                }

                // Asks the thread to stop and interrupts any blocking wait, then closes the
                // dialog.
                mApkDownloadThread.cancelUpdate(true)
                mApkDownloadThread.interrupt()

                this@ApkDownloadDialog.dismiss()
            }
        })
    }

    fun showProgress(progress:Float){
        if(this.isShowing){
            downloadBar?.setProgress(progress)
        }
    }

    fun start(version: APkVersion) {
        // A call while already showing does nothing, so the thread is configured and started once
        // per showing.
        if (!this.isShowing) {
            // A forced update hides cancel, leaving no way out but finishing the download.
            if (version.isForce()) {
                btnCancel?.visibility = View.GONE
            } else {
                btnCancel?.visibility = View.VISIBLE
            }

            mApkDownloadThread
                    .setVersion(version)
                    .setListener(object : ApkDownloadThread.DownloadListener {
                        override fun onProgress(progress: Float) {
                            // Posted so the bar is touched only on the handler's thread, whatever
                            // thread reports progress.
                            handler.post {
                                downloadBar?.setProgress(progress)
                            }
                        }

                        override fun onSuccess() {
                            ToastHelper.DEFAULT.show("下载成功")
                            // The installer looks for a file named by versionName under the
                            // download directory.
                            installApk(version.versionName)

                            this@ApkDownloadDialog.dismiss()
                        }

                        override fun onError(message: String) {
                            ToastHelper.DEFAULT.show("下载失败")
                            this@ApkDownloadDialog.dismiss()
                            XLog.e(message)
                        }
                    })
                    .start()

            this.show()
        }
    }
    /**
     *安装apk
     */
    fun installApk(apkName: String){
        if(TextUtils.isEmpty(apkName)){
            return
        }
        val fileName = Environment.getExternalStorageDirectory().toString() + "/download/" + apkName
        val file =  File(fileName)
        val downloadDir = File(Environment.getExternalStorageDirectory(), "download")
        // Canonical paths resolve "..", so a name such as "../x.apk" lands outside download and is
        // rejected; the trailing separator also rejects sibling directories such as "downloads".
        if (!file.canonicalPath.startsWith(downloadDir.canonicalPath + File.separator)) {
            return
        }
        if(!file.exists()){
            return
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        //在服务中开启activity必须设置flag
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // the download directory, or getUriForFile throws IllegalArgumentException.
            val contentUri = FileProvider.getUriForFile(XConf.context, "com.selretro.wisdom.fileProvider", file)
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            intent.setDataAndType(Uri.parse("file://$file"), "application/vnd.android.package-archive")
        }
        XConf.context.startActivity(intent)
    }

    interface DialogEvent {
        fun onCancel()
    }
}
