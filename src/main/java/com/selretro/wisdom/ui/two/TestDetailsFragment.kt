/*
 * Loads one test by its "id" argument, shows its fields and intro page, and lets the member
 * collect it or pay for it. The loaded test is kept in vertu, and collect and buy do nothing until
 * a detail has arrived. Either way of paying asks the server for order data and an order code,
 * hands the order to the payment SDK and, on a reported success, calls loopOrderStatus. That
 * method polls the server with the code and reloads the detail once the order reads as paid.
 * WeChat results arrive over the RxBus, so wxPaying links a bus event to a payment that this page
 * started.
 */
package com.selretro.wisdom.ui.two

import android.annotation.SuppressLint
import android.majiaqi.lib.common.event.BusProvider
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.common.imp.ISimpleCallback
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.collection.ArrayMap
import com.alipay.sdk.app.PayTask
import com.blankj.rxbus.RxBus
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.result.BaseResult
import com.selretro.wisdom.result.TestDetailResult
import com.selretro.wisdom.result.TestEmpty
import com.selretro.wisdom.wxapi.AliPayResult
import com.selretro.wisdom.wxapi.PayResult
import com.selretro.wisdom.wxapi.RxBusWx
import com.selretro.wisdom.wxapi.WxPayHelper
import com.selretro.wisdom.wxapi.WxPayResult
import io.reactivex.schedulers.Schedulers

/**
 * 测评详情: shows one test, collects it and buys it (Alipay / WeChat, then polls the order).
 */
class TestDetailsFragment : CommonFragment() {

    /**
     * Filled from the arguments in initData; while it is empty, queryDetail sends no request.
     */
    private var vertuId = ""
    /**
     * Null until the first successful detail load. collect changes its collectFlag in place, so
     * the shown icon and this object stay in step.
     */
    private var vertu: TestEmpty? = null
    /**
     * Written by payAli and payWx from the server response before the SDK is launched;
     * loopOrderStatus returns at once while it is empty.
     */
    private var orderCode = ""
    /** Set while a WeChat payment started here waits for its bus result. */
    private var wxPaying = false
    private val option = ILoader.Options(R.color.background, R.color.background)
    /**
     * Lazy, so requireContext runs only on the first buy, when the fragment is attached.
     */
    private val payDialog: TestPayDialog by lazy { TestPayDialog(requireContext()) }
    private val wxPayHelper: WxPayHelper by lazy { WxPayHelper(Config.wxAppId) }

    override fun contentViewId(): Int = R.layout.test_details_fragment

    override fun rxBusEnable(): Boolean = true

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView(savedInstanceState: Bundle?) {
        v<TextView>(R.id.tvPageName).text = "测评详情"
        // Setting any WebViewClient makes the WebView load followed links itself instead of
        // passing them to another app.
        v<WebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
        }
    }

    override fun bindEvent() {
        v<ImageView>(R.id.ivReturn).setOnClickListener { pop() }
        v<View>(R.id.collectLayout).setOnClickListener { collect() }
        v<View>(R.id.btnBuy).setOnClickListener { buy() }
        // A status of 0 counts as a paid order; any other status only shows a failure message.
        BusProvider.getBus().subscribe(this, object : RxBus.Callback<RxBusWx>() {
            override fun onEvent(wx: RxBusWx) {
                // Only the payment started on this page.
                if (!wxPaying) {
                    return
                }
                // Cleared before the status is handled, so a repeated event for the same payment
                // is ignored.
                wxPaying = false
                if (wx.status == 0) {
                    loopOrderStatus()
                } else {
                    toast("支付失败")
                }
            }
        })
    }

    override fun initData() {
        // A missing argument becomes "", which leaves the page empty.
        vertuId = arguments?.getString("id") ?: ""
        queryDetail()
    }

    /**
     * requireView throws before the view exists, and the !! throws for an id that is not in the
     * layout.
     */
    private fun <T : View> v(@IdRes id: Int): T = requireView().findViewById<T>(id)!!

    private fun memberId(): String = Config.SP.get(Config.userId, "") as String

    private fun queryDetail() {
        if (vertuId.isEmpty()) {
            return
        }
        val map = ArrayMap<String, Any>()
        map["memberId"] = memberId()
        map["id"] = vertuId
        // Both onSuccess and onFail hide this loading view.
        showLoading("")
        Config.Http.dataApi.getVertuNewById(map)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<TestDetailResult>() {
                override fun onSuccess(data: TestDetailResult) {
                    hideLoading()
                    if (data.isSuccess) {
                        // A success that carries no test leaves the page as it was.
                        data.vertu?.let { show(it) }
                    } else {
                        toast(data.msg)
                    }
                }

                override fun onFail(error: NetError) {
                    super.onFail(error)
                    hideLoading()
                }
            })
    }

    /**
     * Only the exact string "0" counts as free; any other value, null included, is treated as
     * paid.
     */
    private fun isFree(test: TestEmpty): Boolean = test.payType == "0"

    @SuppressLint("SetTextI18n")
    private fun show(test: TestEmpty) {
        vertu = test
        ILFactory.getLoader().loadNet(v<ImageView>(R.id.image), test.image ?: "", option)
        v<TextView>(R.id.name).text = test.name
        v<TextView>(R.id.price).text = if (isFree(test)) "免费" else "￥${test.price}"
        v<TextView>(R.id.testNum).text = "${test.testNum}人已测"
        v<TextView>(R.id.recommend).text = test.recommend
        v<TextView>(R.id.problem).text = test.problem
        v<TextView>(R.id.presentation).text = test.presentation
        // With no intro url, the WebView keeps whatever it showed before.
        if (!TextUtils.isEmpty(test.introductionUrl)) {
            v<WebView>(R.id.webView).loadUrl(test.introductionUrl)
        }
        showCollect(test.collectFlag)
        // Hiding the buy button for free tests means buy is only reached for paid ones.
        v<View>(R.id.btnBuy).visibility = if (isFree(test)) View.GONE else View.VISIBLE
    }

    /**
     * 0 shows the plain icon; any other value shows the selected one.
     */
    private fun showCollect(flag: Int) {
        v<ImageView>(R.id.collectBtn).setImageResource(
            if (flag == 0) R.mipmap.icon_shoucang_moren else R.mipmap.icon_shoucang_xuanzhong
        )
    }

    /**
     * The same insert call is used for both directions; the flag flips only after the server
     * reports success, for example 0 becomes 1.
     */
    private fun collect() {
        val test = vertu ?: return
        val map = ArrayMap<String, Any>()
        map["memberId"] = memberId()
        map["vertuId"] = test.id
        Config.Http.dataApi.insertVertuCollection(map)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<BaseResult>() {
                override fun onSuccess(data: BaseResult) {
                    if (data.isSuccess) {
                        test.collectFlag = if (test.collectFlag == 0) 1 else 0
                        showCollect(test.collectFlag)
                    } else {
                        toast(data.msg)
                    }
                }
            })
    }

    private fun buy() {
        val test = vertu ?: return
        payDialog.show(object : ISimpleCallback<String> {
            override fun result(data: String) {
                // Any answer from the dialog other than "ali" goes to WeChat.
                if (data == "ali") payAli(test) else payWx(test)
            }
        }, test.price)
    }

    /**
     * Both payment requests send exactly these two parameters.
     */
    private fun payParams(test: TestEmpty): ArrayMap<String, Any> {
        val map = ArrayMap<String, Any>()
        map["memberId"] = memberId()
        map["vertuId"] = test.id
        return map
    }

    private fun payAli(test: TestEmpty) {
        // This loading view is hidden on the failure paths below or in onAliResult.
        showLoading("支付中")
        Config.Http.dataApi.aliSdkPayByTest(payParams(test))
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<AliPayResult>() {
                override fun onSuccess(data: AliPayResult) {
                    // A success without order info is handled as an error.
                    if (data.isSuccess && !TextUtils.isEmpty(data.orderInfo)) {
                        // Saved before the SDK starts so that polling can use it.
                        orderCode = data.orderCode
                        // Taken on the main thread before the worker starts, because
                        // requireActivity throws once the fragment is detached.
                        val activity = requireActivity()
                        // payV2 blocks, so it runs off the main thread.
                        Thread {
                            val payResult = PayResult(PayTask(activity).payV2(data.orderInfo, true))
                            activity.runOnUiThread { onAliResult(payResult) }
                        }.start()
                    } else {
                        hideLoading()
                        toast(if (data.isSuccess) "data is empty" else data.msg)
                    }
                }

                override fun onFail(error: NetError) {
                    hideLoading()
                    toast(error.message ?: "")
                }
            })
    }

    private fun onAliResult(payResult: PayResult) {
        // The SDK can return after the fragment has been detached, and then there is no UI to
        // update.
        if (!isAdded) {
            return
        }
        hideLoading()
        // Only "9000" starts order polling; every other status just shows a message, with the SDK
        // memo or result added where present.
        when (payResult.resultStatus) {
            "9000" -> loopOrderStatus()
            "6001" -> toast("支付已取消")
            "4000" -> toast("支付宝" + (payResult.memo ?: ""))
            else -> toast("支付失败 " + (payResult.result ?: ""))
        }
    }

    private fun payWx(test: TestEmpty) {
        // When this check fails, the method returns without asking the server for an order.
        if (!wxPayHelper.judgeCanGo()) {
            return
        }
        Config.Http.dataApi.wxSdkPayByTest(payParams(test))
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<WxPayResult>() {
                override fun onSuccess(data: WxPayResult) {
                    val wx = data.data
                    if (!data.isSuccess) {
                        toast(data.msg)
                    } else if (wx == null) {
                        toast("data is empty")
                    } else {
                        orderCode = wx.orderCode
                        // Set just before the SDK call so that the bus callback accepts the
                        // result.
                        wxPaying = true
                        wxPayHelper.wxPay(wx)
                    }
                }

                override fun onFail(error: NetError) {
                    toast(error.message ?: "")
                }
            })
    }

    /**
     * Asks for the order state every 2 s, five times at most; a paid order reloads the test.
     */
    private fun loopOrderStatus() {
        if (orderCode.isEmpty()) {
            return
        }
        showLoading("支付中")
        val param = ArrayMap<String, Any>()
        param["orderCode"] = orderCode
        // Emits 1 to 5 as the attempt numbers, and concatMap runs one query at a time, pairing
        // each answer with its attempt. For example, attempts 1 to 4 unpaid do nothing, and an
        // unpaid attempt 5 reports failure.
        RxUtils.interval(2, mutableListOf(1, 2, 3, 4, 5))
            .concatMap { times: Int ->
                Config.Http.dataApi.queryVertuOrderStatus(param)
                    .subscribeOn(Schedulers.io())
                    .map { result: BaseResult -> Pair(times, result.isSuccess) }
            }
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<Pair<Int, Boolean>>() {
                override fun onSuccess(data: Pair<Int, Boolean>) {
                    if (data.second) {
                        // Stops the remaining attempts, so a paid order is not queried again and
                        // the success message does not repeat.
                        dispose()
                        hideLoading()
                        toast("支付成功")
                        queryDetail()
                    } else if (data.first == 5) {
                        hideLoading()
                        toast("支付失败")
                    }
                }

                // Any error ends polling, even if attempts were left.
                override fun onFail(error: NetError) {
                    hideLoading()
                    toast("支付出问题了！" + (error.message ?: ""))
                }
            })
    }

    companion object {
        /**
         * Stores the id under "id", the key that initData reads.
         */
        fun newInstance(id: String): TestDetailsFragment {
            return TestDetailsFragment().apply {
                arguments = Bundle().apply {
                    putString("id", id)
                }
            }
        }
    }
}
