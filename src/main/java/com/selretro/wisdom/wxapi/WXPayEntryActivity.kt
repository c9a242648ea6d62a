/*
 * Receives WeChat payment callbacks. It creates the API object and hands it the launching intent.
 * On a pay response, it posts the error code as an RxBusWx event and closes. Other response types
 * and all requests are ignored.
 */
package com.selretro.wisdom.wxapi

import android.content.Intent
import android.majiaqi.lib.common.activity.CommonActivity
import android.majiaqi.lib.common.event.BusProvider
import android.os.Bundle
import com.selretro.wisdom.config.Config
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : CommonActivity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null

    /**
     * A relaunch delivers its new intent here, and that intent must also go through handleIntent.
     * Api is only set in contentViewId, so that method has to have run before this one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        this.setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {

    }

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            val errCode = resp.errCode
            BusProvider.getBus().post(RxBusWx(errCode))
            finish()
        }
    }

    override fun contentViewId(): Int {
        api = WXAPIFactory.createWXAPI(this, Config.wxAppId)
        api!!.handleIntent(this.intent, this)
        return 0
    }

    override fun initView(savedInstanceState: Bundle?) {
    }

    override fun bindEvent() {
    }

    override fun initData() {
    }
}
