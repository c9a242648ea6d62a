/*
 * Lets the user buy a VIP card by WeChat or Alipay and then confirms the payment with the server.
 * initData loads the card name and price. The upload button dispatches on the checked radio button
 * to payWx or payAli1, and each of these asks the backend for an order and stores its orderCode.
 * Alipay results come back on a worker thread and are posted to the UI thread, while WeChat
 * results reach the fragment only as RxBusWx events handled in bindEvent. Both paths end in
 * loopOrderStatus, which polls the order by orderCode and, on success, stores the local member
 * type, returns RESULT_OK and pops the fragment.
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
import com.alipay.sdk.app.PayTask
import com.blankj.rxbus.RxBus
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.VipCardInfo
import com.selretro.wisdom.result.BaseResult
import com.selretro.wisdom.wxapi.AliPayResult
import com.selretro.wisdom.wxapi.PayResult
import com.selretro.wisdom.wxapi.RxBusWx
import com.selretro.wisdom.wxapi.WxPayHelper
import com.selretro.wisdom.wxapi.WxPayResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 描述 ：开通VIP
 */
class PayVipFragment : CommonFragment() {


    override fun contentViewId(): Int {
        return R.layout.pay_vip_fragment
    }

    override fun rxBusEnable(): Boolean {
        return true
    }

    override fun initView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.ivReturn).setOnClickListener {
            pop()
        }
        requireView().findViewById<TextView>(R.id.tvPageName).text = "开通 VIP"
        requireView().findViewById<Button>(R.id.btnUpload).setOnClickListener {
            // When no button is checked the id is -1, which falls to the toast, so nothing is
            // requested until a payment method is chosen.
            when (requireView().findViewById<RadioGroup>(R.id.payGroup).checkedRadioButtonId) {
                R.id.wxPay -> payWx()
                R.id.aliPay -> payAli1()
                else -> toast("请选择充值方式")
            }
        }
    }

    override fun swipeBackEnable(): Boolean {
        return true
    }

    override fun bindEvent() {
        // Status 0 starts polling the server for the order stored in orderCode; any other status
        // only shows a failure toast and leaves orderCode untouched.
        BusProvider.getBus().subscribe(this, object : RxBus.Callback<RxBusWx>() {
            override fun onEvent(wx: RxBusWx) {
                if (wx.status == 0) {
                    loopOrderStatus()
                } else {
                    toast("支付失败")
                }
            }
        })
    }

    override fun initData() {
        Config.Http.dataApi.getCardNews(ArrayMap())
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<VipCardInfo>() {
                override fun onSuccess(data: VipCardInfo) {
                    // The views are filled only on a successful response; otherwise they keep the
                    // layout's defaults and mCardInfo stays null.
                    if (data.isSuccess) {
                        mCardInfo = data
                        requireView().findViewById<TextView>(R.id.cardNameView).text = data.vipCard

                        requireView().findViewById<TextView>(R.id.tvPrice).text = "￥" + data.price
                    }
                }
            })
    }

    private var mCardInfo: VipCardInfo? = null

    /**
     * 支付宝方式
     */
    private fun payAli1() {
        // The loading dialog stays up through the server request and the Alipay screen; onFail,
        // the empty-data branch and the posted result handler each hide it.
        showLoading("支付中")
        val param = ArrayMap<String, Any>()
        param["memberId"] = Config.SP.get("user_Id", "")
        //请求后端生成用来发起支付宝充值的订单信息
        Config.Http.dataApi.aliSdkPayByVip(param)
            .compose(bindToLifecycle())
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : XSubscriber<AliPayResult>() {
                override fun onFail(error: NetError) {
                    toast(error.message ?: "")
                    hideLoading()
                }

                override fun onSuccess(data: AliPayResult) {
                    if (data.isSuccess && !TextUtils.isEmpty(data.orderInfo)) {
                        //调用支付宝充值
                        val payRunnable =
                            Runnable {
                                val orderInfo = data.orderInfo
                                // orderCode is written on the worker thread before payV2 blocks,
                                // so it is already set when a success status leads to
                                // loopOrderStatus.
                                orderCode = data.orderCode
                                val alipay = PayTask(context as Activity?)
                                // payV2 blocks until the Alipay flow returns, which is why this
                                // runs on its own Thread rather than the main thread; true asks
                                // the SDK to show its own loading UI.
                                val result = alipay.payV2(orderInfo, true)
                                val payResult =
                                    PayResult(result)
                                // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                                uiHandler.post {
                                    hideLoading()
                                    // A local success status only starts polling; the member type
                                    // is stored only after the server confirms the order.
                                    when (payResult.resultStatus) {
                                        // 支付成功
                                        "9000" -> {
                                            loopOrderStatus()
                                        }
                                        "6001" -> {
                                            toast("支付已取消")
                                        }
                                        "4000" -> {
                                            toast("支付宝" + (payResult.memo ?: ""))
                                        }
                                        else -> {
                                            // 支付失败
                                            toast("支付失败 " + payResult.result)
                                        }
                                    }
                                }
                            }
                        val payThread = Thread(payRunnable)
                        payThread.start()
                    } else {
                        toast("data is empty")
                        hideLoading()
                    }
                }
            })
    }

    ///微信支付sdk
    private val mWxPayHelper: WxPayHelper by lazy {
        // Created on first use, so the WeChat helper exists only once payWx runs.
        WxPayHelper(Config.wxAppId)
    }

    private fun payWx() {
        // When judgeCanGo returns false, nothing is requested and no toast is shown here.
        if (mWxPayHelper.judgeCanGo()) {
            val param = ArrayMap<String, Any>()
            param["memberId"] = Config.SP.get("user_Id", "")
            Config.Http.dataApi.wxSdkPayByVip(param)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : XSubscriber<WxPayResult>() {
                    override fun onFail(error: NetError) {
                        toast(error.message ?: "")
                    }

                    override fun onSuccess(data: WxPayResult) {
                        if (data.isSuccess) {
                            val wxSdk = data.data
                            if (wxSdk != null) {
                                // The RxBusWx handler reads only its status, so loopOrderStatus
                                // relies on this stored code to know which order to query.
                                orderCode = wxSdk.orderCode
                                mWxPayHelper.wxPay(wxSdk)
                            } else {
                                toast("data is empty")
                            }
                        } else {
                            toast(data.msg)
                        }
                    }
                })
        }
    }

    /**
     * Shared by both payment paths and loopOrderStatus; it holds the last order created and is
     * empty until a server order succeeds.
     */
    var orderCode = ""

    /**
     *
     * 轮询查询支付状态
     */
    fun loopOrderStatus() {
        showLoading("支付中")

        val param = ArrayMap<String, Any>()
        // The code is copied into the request map once, so every poll in this run queries the same
        // order even if orderCode changes later.
        param["orderCode"] = orderCode
        //计时器，五次限制，调用查询订单状态的接口
        RxUtils.interval(2, mutableListOf(1, 2, 3, 4, 5))
            .compose(bindToLifecycle())
            .doOnNext { times: Int? ->
                Config.Http.dataApi.queryOrderStatus(param)
                    .compose(bindToLifecycle())
                    .subscribe(object : XSubscriber<BaseResult>() {
                        // A network failure on one poll hides the loading dialog and shows an
                        // error, while the outer stream keeps emitting further polls.
                        override fun onFail(error: NetError) {
                            hideLoading()
                            toast("支付出问题了！" + (error.message ?: ""))
                        }

                        override fun onSuccess(data: BaseResult) {
                            if (data.isSuccess) {

                                ///支付成功，更新本地会员类型
                                Config.SP.put("types", 1)
                                toast("支付成功")
                                hideLoading()
                                // An empty Bundle with RESULT_OK tells the previous fragment that
                                // the purchase succeeded, just before this one is popped.
                                setFragmentResult(Activity.RESULT_OK, Bundle())
                                pop()

                            } else {
                                // 第5次查询仍未成功则提示支付失败
                                if (times ?: 0 == 5) {
                                    toast("支付失败")
                                    hideLoading()
                                }
                            }

                        }

                    })
            }
            .doOnError {
                // This catches errors in the timer stream itself; failed status requests are
                // reported inside the inner subscriber.
                toast("支付出问题了！" + (it.message ?: ""))
                hideLoading()
            }
            .doFinally {
                // Hides the loading dialog when the polling stream ends or is disposed through the
                // lifecycle binding, even if no poll succeeded.
                hideLoading()
            }
            .subscribe()


    }


}
