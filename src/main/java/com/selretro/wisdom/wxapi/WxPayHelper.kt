/*
 * Starts a WeChat payment from server-provided order fields, and checks beforehand that WeChat is
 * installed and new enough to pay.
 */
package com.selretro.wisdom.wxapi

import android.majiaqi.lib.tools.other.ToastHelper
import com.selretro.wisdom.config.Config
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelpay.PayReq
import java.util.Date

class WxPayHelper(private var appId: String)  {

 fun wxPay(params:WxResult) {
 val req = PayReq()
 req.appId = params.appId
 req.partnerId = params.mchId
 req.prepayId = params.prepayId
 req.nonceStr = params.nonceStr
 req.timeStamp = params.timeStamp
 req.packageValue = "Sign=WXPay"
 req.sign = params.sign
 req.extData = "app data"
 // The app is registered with the constructor's appId just before sending, while req.appId is
 // taken from params.
 Config.wxApi.registerApp(appId)
 Config.wxApi.sendReq(req)
}

/*
 * 获取当前时间戳
 * */
private fun getTimeStamp(): String { return  (Date().getTime() / 1000).toString() }



fun judgeCanGo():Boolean{
    if (!Config.wxApi.isWXAppInstalled){
        ToastHelper.DEFAULT. show("请先安装微信应用")
        return false  }
    // A WeChat version below the SDK's pay support level shows a toast and returns false instead
    // of allowing the payment.
    if (Config.wxApi.wxAppSupportAPI < Build.PAY_SUPPORTED_SDK_INT) {
        ToastHelper.DEFAULT.show("请先更新微信应用")
        return false
    }else{
        return true
    }
}




}
