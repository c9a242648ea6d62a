/*
 * Runs a one-course purchase screen: newInstances puts the ClassData into the arguments, and
 * initData reads it back to fill the list and the price. The pay button checks the radio group and
 * starts either the Alipay or the WeChat path. Each path asks the server for an order using
 * memberId and courseId and stores the returned orderCode. After the payment SDK reports success,
 * loopOrderStatus polls queryCourseOrderStatus with that code; a success answer sets RESULT_OK and
 * pops the fragment. The WeChat result arrives as an RxBusWx event on the bus subscribed in
 * bindEvent. initView must create mAdapter before initData refreshes it.
 */
package com.selretro.wisdom.ui.one

import android.app.Activity
import android.majiaqi.lib.common.event.BusProvider
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alipay.sdk.app.PayTask
import com.blankj.rxbus.RxBus
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.ClassData
import com.selretro.wisdom.result.BaseResult
import com.selretro.wisdom.wxapi.AliPayResult
import com.selretro.wisdom.wxapi.PayResult
import com.selretro.wisdom.wxapi.RxBusWx
import com.selretro.wisdom.wxapi.WxPayHelper
import com.selretro.wisdom.wxapi.WxPayResult

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PayClassFragment : CommonFragment() {
    private lateinit var mAdapter: PayClassAdapter
    /**
     * This is lazy, so the helper is built with Config.wxAppId the first time payWx touches it.
     */
    private val mWxPayHelper: WxPayHelper by lazy {
        WxPayHelper(Config.wxAppId)
    }
    /**
     * This is set only in initData, and only when the "data" argument is a ClassData. If either
     * pay method runs before that, it throws UninitializedPropertyAccessException.
     */
    private lateinit var mClassData: ClassData
    companion object {
        fun newInstances(data: ClassData): PayClassFragment {
            val fragment = PayClassFragment()
            val bundle = Bundle()
            // The value is stored as Serializable under "data", which is the key initData reads
            // back.
            bundle.putSerializable("data", data)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun contentViewId(): Int {
        return R.layout.pay_class_fragment
    }

    override fun initView(savedInstanceState: Bundle?) {
        view!!.findViewById<ImageView>(R.id.ivReturn).setOnClickListener { pop() }
        view!!.findViewById<TextView>(R.id.tvPageName).text = "课程购买"
        // A View keeps only one click listener, so the one set in bindEvent on this same button
        // replaces this one if it runs later.
        view!!.findViewById<Button>(R.id.btnUpload).setOnClickListener {
            setFragmentResult(Activity.RESULT_OK, Bundle())
            pop()
        }
        mAdapter = PayClassAdapter()
        view!!.findViewById<RecyclerView>(R.id.dataView).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.dataView).adapter = mAdapter
    }

    override fun swipeBackEnable(): Boolean {
        return true
    }

    override fun rxBusEnable(): Boolean {
        return true
    }

    override fun bindEvent() {
        BusProvider.getBus().subscribe(this, object : RxBus.Callback<RxBusWx>() {
            override fun onEvent(wx: RxBusWx) {
                // Status 0 starts polling with the orderCode saved by payWx. Any other status only
                // shows a failure toast and never queries the server.
                if (wx.status == 0) {
                    loopOrderStatus()
                } else {
                    toast("支付失败")
                }
            }
        })
        view!!.findViewById<Button>(R.id.btnUpload).setOnClickListener {
            // When no radio button is checked, checkedRadioButtonId is -1, which falls through to
            // the else branch.
            when (view!!.findViewById<RadioGroup>(R.id.payGroup).checkedRadioButtonId) {
                R.id.aliPay -> {
                    payAli1()
                }
                R.id.wxPay -> {
                    payWx()
                }
                else -> {
                    toast("请选择充值方式")
                }
            }
        }
    }

    override fun initData() {
        (arguments?.get("data") as? ClassData)?.let {
            // A missing or non-ClassData argument skips this whole block and leaves mClassData
            // uninitialized.
            mClassData = it
            mAdapter.refresh(mutableListOf(mClassData))
            view!!.findViewById<TextView>(R.id.tvPrice).text = "￥${mClassData.price}"
        }
    }

    private fun payAli1() {
        showLoading("支付中")
        val data = ArrayMap<String, Any>()
        // The member id comes from shared preferences and defaults to an empty string when it is
        // not stored.
        data["memberId"] = Config.SP.get("user_Id", "")
        data["courseId"] = mClassData.id
        // The request runs on a new thread and the callbacks run on the main thread.
        // bindToLifecycle ties the subscription to this fragment's lifecycle.
        Config.Http.dataApi.aliSdkPayByClass(data).compose(bindToLifecycle())
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : XSubscriber<AliPayResult>() {
                override fun onSuccess(data: AliPayResult) {
                    if (data.isSuccess && !TextUtils.isEmpty(data.orderInfo)) {
                        // payV2 blocks until the Alipay flow ends, so it runs on a plain thread.
                        // The outcome is posted back through uiHandler before any UI is touched.
                        Thread {
                            val payInfo = data.orderInfo
                            // orderCode is written here on the background thread, before payV2
                            // runs, so the value is in place when loopOrderStatus reads it.
                            orderCode = data.orderCode
                            // 构造PayTask 对象
                            val alipay = PayTask(context as Activity)
                            // 调用支付接口，获取支付结果
                            val result = alipay.payV2(payInfo, true)
                            val payResult = PayResult(result)
                            uiHandler.post {
                                hideLoading()
                                val resultStatus = payResult.resultStatus
                                // 判断resultStatus 为9000则代表支付成功
                                if (resultStatus != null) {
                                    // "9000" does not mark success directly; it starts polling the
                                    // server. "4000" shows the memo and "6001" shows a cancel
                                    // message. A null status, or any other code, reaches the
                                    // generic failure toast below.
                                    when (resultStatus) {
                                        "9000" -> {
                                            loopOrderStatus()
                                            return@post
                                        }
                                        "4000" -> {
                                            toast("支付宝" + (payResult.memo ?: ""))
                                            return@post
                                        }
                                        "6001" -> {
                                            // "支付取消"
                                            toast("支付已取消")
                                            return@post
                                        }
                                    }
                                }
                                toast("支付失败 " + payResult.result)
                            }
                        }.start()
                    } else {
                        toast("data is empty")
                        hideLoading()
                    }
                }

                override fun onFail(error: NetError) {
                    toast(error.message ?: "")
                    hideLoading()
                }
            })
    }

    /**
     * This is shared by both pay paths and loopOrderStatus. It stays empty until an order response
     * supplies a code.
     */
    private var orderCode = ""

    // 生成微信支付 所需的信息
    private fun payWx() {
        // The WeChat path shows no loading dialog, so none of its failure branches need
        // hideLoading.
        if (!mWxPayHelper.judgeCanGo()) {
            return
        }
        val data = ArrayMap<String, Any>()
        data["memberId"] = Config.SP.get("user_Id", "")
        data["courseId"] = mClassData.id
        Config.Http.dataApi.wxSdkPayByClass(data).compose(bindToLifecycle())
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : XSubscriber<WxPayResult>() {
                override fun onSuccess(data: WxPayResult) {
                    if (data.isSuccess) {
                        val wxSdk = data.data
                        if (wxSdk != null) {
                            orderCode = wxSdk.orderCode
                            // The outcome of this call comes back later as the RxBusWx event
                            // handled in bindEvent, not here.
                            mWxPayHelper.wxPay(wxSdk)
                        } else {
                            toast("data is empty")
                        }
                    } else {
                        toast(data.msg)
                    }
                }

                override fun onFail(error: NetError) {
                    toast(error.message ?: "")
                }
            })
    }

    /**
     * 轮寻交易状态
     */
    fun loopOrderStatus() {
        showLoading("支付中")
        val data = ArrayMap<String, Any>()
        // The map captures orderCode once, so every poll in this run queries the same order.
        data["orderCode"] = orderCode

        // Each tick of the RxUtils.interval sequence starts its own status request. That request's
        // errors go to its own onFail, not to doOnError. doFinally hides the loading dialog when
        // the tick sequence ends or is disposed, even if a query is still in flight.
        RxUtils.interval(2, mutableListOf(1, 2, 3, 4, 5))
            .compose(bindToLifecycle())
            .doOnNext { aLong ->
                Config.Http.dataApi.queryCourseOrderStatus(data)
                    .compose(bindToLifecycle())
                    .subscribe(object : XSubscriber<BaseResult>() {
                        override fun onSuccess(data: BaseResult) {
                            if (data.isSuccess) {
                                toast("支付成功")
                                hideLoading()
                                // Any tick that sees success returns RESULT_OK with an empty
                                // bundle and closes the screen.
                                setFragmentResult(Activity.RESULT_OK, Bundle())
                                pop()
                            } else {
                                // Only a non-success answer on the tick whose value is 5 reports
                                // failure. Earlier non-success answers stay silent and wait for
                                // the next tick.
                                if (aLong != null && aLong == 5) {
                                    toast("支付失败")
                                    hideLoading()
                                }
                            }
                        }

                        override fun onFail(error: NetError) {
                            // A network error on one tick hides the loading dialog, but later
                            // ticks still send their queries.
                            hideLoading()
                            toast("支付出问题了！" + (error.message ?: ""))
                        }
                    })
            }
            .doOnError { throwable ->
                toast("支付出问题了！" + (throwable.message ?: ""))
                hideLoading()
            }
            .doFinally { hideLoading() }
            .subscribe()
    }
}
