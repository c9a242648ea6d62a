/*
 * Withdrawal screen. The user picks a card through BankManagerFragment; the returned card is
 * stored in mCard, and the change-card label shows the bank name and last digits. Submitting
 * checks that a card is chosen and the amount is positive, then sends the amount, member id, bank
 * name and card number. The screen pops only when the response reports success.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.collection.ArrayMap

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.result.BaseResult

class CashOutFragment:CommonFragment() {
    /**
     * Used both to start BankManagerFragment and to recognise its result in onFragmentResult, so
     * the two must stay equal.
     */
    private var bankCode=1
    override fun contentViewId(): Int {
        return R.layout.cash_out_fragment
    }

    override fun initView(savedInstanceState: Bundle?) {
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.ivReturn)!!.setOnClickListener {
            pop()
        }
        findViewById<TextView>(R.id.tvPageName)!!.text="提现"
        findViewById<TextView>(R.id.changeCard)!!.setOnClickListener {
            startForResult(BankManagerFragment(),bankCode)
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode==bankCode&&resultCode== RESULT_OK&&data!=null){
            // Reads the card under "card", the key BankManagerFragment writes.
            val card=data.getParcelable<BankCard>("card")
            if (card!=null) {
                mCard=card
                // Shows the bank name with the last four characters of the number in parentheses.
                // For example, "12345678" has length 8 > 4, so substring(4) gives "5678". A number
                // of four characters or fewer, such as "123", is shown whole.
                findViewById<TextView>(R.id.changeCard)!!.text =
                    card.bankName + '(' + if (card.bankCard.length > 4) {
                        card.bankCard.substring(card.bankCard.length - 4)
                    } else {
                        card.bankCard
                    } + ')'
            }
        }
    }

    /**
     * Stays null until a card comes back from BankManagerFragment; submit refuses to proceed while
     * it is null.
     */
    var mCard:BankCard?=null

    override fun initData() {
        findViewById<Button>(R.id.btnSubmit)!!.setOnClickListener {
            if (mCard==null){
                toast("请选择银行卡")
                return@setOnClickListener
            }
            // An empty or unreadable amount (such as ".") counts as 0.0, so it fails the count > 0
            // check below.
            val count=if (TextUtils.isEmpty(findViewById<EditText>(R.id.cashOutMoney)!!.text.toString())){
                0.0
            }else{
                findViewById<EditText>(R.id.cashOutMoney)!!.text.toString().toDoubleOrNull() ?: 0.0
            }
            // Zero, negative and unparsable amounts all land in the else branch below.
            if (count>0){
                val map=ArrayMap<String,Any>()
                map["cashPrice"]=count
                // The member id comes from the same "user_Id" preference BankManagerFragment uses.
                map["memberId"]=Config.SP["user_Id",""]
                map["bankName"]=mCard?.bankName
                map["bankCard"]=mCard?.bankCard
                Config.Http.dataApi.getMemberCshPoiont(map)
                    .compose(bindToLifecycle())
                    .compose(RxUtils.applySchedulers())
                    .subscribe(object : XSubscriber<BaseResult>() {
                        override fun onSuccess(data: BaseResult) {
                            toast(data.msg)
                            // The response message is shown either way. On failure the screen
                            // stays open so the user can correct the input and retry.
                            if (data.isSuccess){
                                pop()
                            }
                        }
                        override fun onFail(error: NetError) {
                            toast(error.message ?: "")
                        }
                    })
            }else{
                toast("请填写有效金额")
            }
        }
    }
}
