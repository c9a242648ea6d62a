/*
 * Checks the server for a newer build and drives the update dialogs. check calls checkApkVersion,
 * which requests the version on RxUtils' schedulers and reports either a newer APkVersion or an
 * error text through ICallback. A newer version goes to showVersionDialog, and errors become
 * toasts only when showResult is true. Choosing download in that dialog opens a fresh
 * ApkDownloadDialog for the same version.
 */
package com.selretro.wisdom.version

import android.majiaqi.lib.XConf
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.other.ToastHelper
import com.selretro.wisdom.config.Config
import com.qualavex.jydoctor.base.ICallback
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

class ApkVersionManager {
    /**
     * Built once on the first showVersionDialog with that call's activity and reused by later
     * calls.
     */
    private var mApkVersionDialog: ApkVersionDialog? = null
    //检查当前版本
    fun checkApkVersion(listener: ICallback<APkVersion>) {
        Config.Http.dataApi
                .checkApkVersion()
                //线程变换
                .compose(RxUtils.applySchedulers())
                .subscribe(object : XSubscriber<APKResult>() {
                    override fun onSuccess(data: APKResult) {

                        val apkVersion = data.data
                        if (data.isSuccess && apkVersion != null) {
                            // Newer only than the installed build's versionCode
                            if(apkVersion.code > XConf.context.packageManager.getPackageInfo(XConf.context.packageName, 0).versionCode){
                                listener.onSuccess(apkVersion)
                            }else{
                                listener.onError("已是最新版本")
                            }
                        } else {
                            // A failed response or missing data is reported the same way as being
                            // up to date.
                            listener.onError("已是最新版本")
                        }
                    }

                    override fun onFail(error: NetError) {
                        // Uses the network error's message, or the fallback text when it is null.
                        listener.onError(error.message ?: "版本检测出问题了")
                    }
                })
    }

    fun showVersionDialog(version: APkVersion, rxAppCompatActivity: RxAppCompatActivity) {
        if (mApkVersionDialog == null) {
            mApkVersionDialog = ApkVersionDialog(rxAppCompatActivity)
        }
        mApkVersionDialog?.showView(version, object: ApkVersionDialog.DialogEvent {
            override fun onCancel() {

            }

            override fun onStartDownload(version: APkVersion) {
                // A finishing activity gets no download dialog, and the download does not start.
                if (!rxAppCompatActivity.isFinishing) {
                    val mApkDownloadDialog = ApkDownloadDialog(rxAppCompatActivity)
                    mApkDownloadDialog.start(version)
                }
            }
        })
    }

    fun check(showResult: Boolean, mainActivity: RxAppCompatActivity) {
        checkApkVersion(object : ICallback<APkVersion> {
            override fun onSuccess(icData: APkVersion) {
                showVersionDialog(icData, mainActivity)
            }

            override fun onError(msg: String) {
                if (showResult) {
                    ToastHelper.DEFAULT.show(msg)
                }
            }
        })
    }
}
