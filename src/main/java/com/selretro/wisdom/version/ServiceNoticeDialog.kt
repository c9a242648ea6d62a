/*
 * Shows a dialog built from the service agreement layout and reports the view id of whichever of
 * its four buttons is tapped to the supplied callback.
 */
package com.selretro.wisdom.version

import android.content.Context
import android.majiaqi.lib.common.imp.ISimpleCallback
import android.view.View
import android.widget.TextView
import com.selretro.wisdom.R
import com.selretro.wisdom.base.BaseDialog

class ServiceNoticeDialog(context: Context, var simpleCallback: ISimpleCallback<Int>) : BaseDialog(context) {
    override fun getView(): Int {
        return R.layout.dialog_service_agreement
    }


    override fun reader(context: Context, view: View) {
        // The service and privacy buttons only report their id and keep the dialog open, while
        // cancel and ok report and then dismiss it; the caller tells them apart by comparing the
        // id with the matching R.id values.
        findViewById<TextView>(R.id.btnService).setOnClickListener {
            simpleCallback.result(it.id)
        }
        findViewById<TextView>(R.id.btnPrivacy).setOnClickListener {
            simpleCallback.result(it.id)

        }
        findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            simpleCallback.result(it.id)
            dismiss()
        }
        findViewById<TextView>(R.id.btnOk).setOnClickListener {
            simpleCallback.result(it.id)
            dismiss()
        }

    }

}
