/*
 * Form for adding a bank card: the next button reads the card number and bank name, checks both,
 * and posts them with the stored user id to insertMemberBank. The server's message is toasted in
 * every reply. On success the fragment sets RESULT_OK as its result and pops back, so the fragment
 * that opened it can react to the new card. On failure it stays open with the entered values.
 */
package com.selretro.wisdom.ui.five

import android.app.Activity
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.network.client.XSubscriber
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
import com.selretro.wisdom.tools.isNull

class AppendBankFragment : CommonFragment() {
    override fun contentViewId(): Int {
        return R.layout.append_bank_fragment
    }

    override fun initData() {

    }

    override fun initView(savedInstanceState: Bundle?) {
        val ivReturn = this.requireView().findViewById<ImageView>(R.id.ivReturn)
        ivReturn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@AppendBankFragment.pop()
            }
        })

        val tvPageName = this.requireView().findViewById<TextView>(R.id.tvPageName)
        tvPageName.text = "添加银行卡"


        val btnNext = this.requireView().findViewById<Button>(R.id.btnNext)

        btnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val bankCardV = this@AppendBankFragment.requireView().findViewById<EditText>(R.id.bankCardV);
                val bankCard = bankCardV.text.toString();
                val bankNameV = this@AppendBankFragment.requireView().findViewById<EditText>(R.id.bankNameV);
                val bankName = bankNameV.text.toString();
                // The checks run card first, then bank name; the first isNull that returns true
                // ends the click, so no request is sent while either field fails its check.
                if (isNull(bankCard, "请填写请填写银行卡号")) return
                if (isNull(bankName, "请填写开户行")) return
                val builder = ArrayMap<String, Any>()
                builder["bankCard"] = bankCard
                builder["bankName"] = bankName
                // memberId comes from the user_Id preference with an empty default, the same way
                // the feedback screen reads it.
                builder["memberId"] = Config.SP.get("user_Id", "")

                // The request is bound to the fragment lifecycle, so a reply that arrives after
                // the fragment ends is not handled.
                Config.Http.dataApi
                        .insertMemberBank(builder)
                        .compose(this@AppendBankFragment.bindToLifecycle())
                        .compose(RxUtils.applySchedulers())
                        .subscribe(object : XSubscriber<BaseResult>() {
                            override fun onSuccess(data: BaseResult) {
                                this@AppendBankFragment.toast(data.msg)
                                if (data.isSuccess) {
                                    // The result is set before pop so it goes back with the
                                    // return; the Bundle is empty, so only the RESULT_OK code
                                    // carries information.
                                    setFragmentResult(Activity.RESULT_OK, Bundle())
                                    this@AppendBankFragment.pop()
                                }
                            }
                        })
            }
        })
    }

    override fun bindEvent() {


    }
}
