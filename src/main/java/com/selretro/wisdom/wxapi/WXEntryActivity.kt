/*
 * Entry activity whose behaviour comes entirely from the Umeng WeChat callback activity.
 */
package com.selretro.wisdom.wxapi

import com.umeng.socialize.weixin.view.WXCallbackActivity

class WXEntryActivity : WXCallbackActivity() {


}
