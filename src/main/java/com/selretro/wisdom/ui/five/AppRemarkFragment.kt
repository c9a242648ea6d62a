/*
 * Feedback screen: the user types an opinion, and the upload button sends it with the stored user
 * id to the insertfeedback endpoint. The server's message is toasted whatever the outcome. The
 * fragment pops itself only when the result reports success, so after a failed submit the text
 * stays in the field for another try.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.other.RegularUtils
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.ArrayMap
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.result.BaseResult

/**
 * 发表想法;
 */

class AppRemarkFragment : CommonFragment() {

    override fun contentViewId(): Int = R.layout.app_remark_fragment

    override fun initData() {

    }

    override fun initView(savedInstanceState: Bundle?) {
        val ivReturn = requireView().findViewById<ImageView>(R.id.ivReturn)
        ivReturn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@AppRemarkFragment.pop()
            }
        })

        val textView = this.requireView().findViewById<TextView>(R.id.tvPageName)
        textView.text = "建议反馈"

    }

    override fun bindEvent() {
        val btnUpload = this.requireView().findViewById<Button>(R.id.btnUpload)
        btnUpload.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val remarkV = requireView().findViewById<EditText>(R.id.remarkV)
                val opinionT = remarkV.text.toString()
                // The raw text passes through replaceBlank before it is sent; there is no local
                // empty check, so an empty field is still posted.
                val opinion = RegularUtils.replaceBlank(opinionT)
                val builder = ArrayMap<String, Any>()
                builder["opinion"] = opinion
                // The user id defaults to an empty string when none is stored and is sent as is.
                builder["memberId"] = Config.SP.get("user_Id", "")
                // bindToLifecycle ties the subscription to the fragment, so it is disposed when
                // the fragment's lifecycle ends and a late reply is not handled; only onSuccess is
                // handled here.
                Config.Http.dataApi.insertfeedback(builder)
                        .compose(this@AppRemarkFragment.bindToLifecycle())
                        .compose(RxUtils.applySchedulers())
                        .subscribe(object : XSubscriber<BaseResult>() {
                            override fun onSuccess(data: BaseResult) {
                                this@AppRemarkFragment.toast(data.msg)
                                if (data.isSuccess) {
                                    this@AppRemarkFragment.pop()
                                }
                            }
                        })
            }

        })
    }

}
