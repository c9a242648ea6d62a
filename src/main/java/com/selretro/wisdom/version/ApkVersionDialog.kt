/*
 * Update prompt showing the version label and release notes, with a download button and a cancel
 * button that is hidden for forced updates. showView stores the version and listener and fills the
 * views. The download button passes that stored version to onStartDownload, and both buttons
 * dismiss the dialog after calling the listener.
 */
package com.selretro.wisdom.version

import android.content.Context
import android.view.View
import android.widget.TextView
import com.selretro.wisdom.R
import com.selretro.wisdom.base.BaseDialog

class ApkVersionDialog constructor(context: Context) : BaseDialog(context) {

    override fun getView(): Int = R.layout.api_version_view

    private var btnCancel: TextView? = null

    private var mVersion: TextView? = null
    private var mDescription: TextView? = null

    private var version:APkVersion? = null
    private var listener:DialogEvent? = null
    override fun reader(context: Context, view: View) {
        // Only the buttons close it, so with cancel hidden a forced update can only go on to
        // download.
        this.setCancelable(false)
        mVersion = view.findViewById<View>(R.id.tvVersion) as TextView?
        mDescription = view.findViewById<View>(R.id.tvDescription) as TextView?

        btnCancel = view.findViewById<View>(R.id.btnCancel) as TextView?
        btnCancel?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                listener?.onCancel()

                this@ApkVersionDialog.dismiss()
            }
        })

        val btnDownload = view.findViewById<View>(R.id.btnDownload) as TextView?
        btnDownload?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Before showView sets a version, the button only dismisses.
                if(version != null){
                    listener?.onStartDownload(version!!)
                }

                this@ApkVersionDialog.dismiss()
            }
        })
    }

    fun showView(version: APkVersion,listener: DialogEvent?){
        // While shown, further calls are ignored, so the first version and listener stay.
        if(!this.isShowing){
            this.version = version
            this.listener = listener

            if (mVersion != null) {
                // Example: version "2.1" and code 30 give "版本：2.1.30".
                mVersion!!.text = String.format("版本：%s.%s", version.version, version.code)
            }
            if (mDescription != null) {
                mDescription?.text = version.versionMessage
            }

            if (version.isForce()) {
                btnCancel?.visibility = View.GONE
            } else {
                btnCancel?.visibility = View.VISIBLE
            }

            this.show()
        }
    }
    interface DialogEvent {
        fun onStartDownload(version:APkVersion)
        fun onCancel()
    }
}
