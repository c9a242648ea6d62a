/*
 * Builds the member home page. It loads the current member's profile and fills the header with
 * avatar, name, membership level, remaining days and promo code. It also routes each menu button
 * to its page, and those pages are opened through the parent fragment. The profile is fetched in
 * initData, again each time the page becomes visible after that, and when the info editor returns
 * OK. A reply without a member opens the login screen instead.
 */
package com.selretro.wisdom.ui.five

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.majiaqi.lib.common.base.MSupportFragment
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle

import androidx.collection.ArrayMap

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.User
import com.selretro.wisdom.result.UserResult
import com.selretro.wisdom.ui.login.LoginAndRegisterActivity

import kotlinx.android.synthetic.main.my_main_fragment.*

class MyFragment : CommonFragment() {

    override fun contentViewId(): Int {
        return R.layout.my_main_fragment
    }

    override fun initView(savedInstanceState: Bundle?) {
    }

    // Request code shared by startForResult and onFragmentResult, so only the info editor's reply
    // triggers a reload.
    private val reCode = 1

    override fun bindEvent() {
        userAccountView.setOnClickListener {
            (parentFragment as? MSupportFragment)?.apply {
                startForResult(MyInfoEditorFragment(), reCode)
            }
        }
        learnBtn.setOnClickListener {
            startPage(MyLearnListFragment())
        }
        collectBtn.setOnClickListener {
            startPage(MyCollectFragment())
        }
        myClassBtn.setOnClickListener {
            startPage(MyClassFragment())
        }
        teamBtn.setOnClickListener {
            startPage(MyTeamFragment())
        }
        shareBtn.setOnClickListener {
            startPage(ShareFragment())
        }
        remarkBtn.setOnClickListener {
            startPage(AppRemarkFragment())
        }
        helpBtn.setOnClickListener {
            startPage(HelpCenterFragment())
        }
        myAccountBtn.setOnClickListener {
            // Does nothing until a profile has loaded, because the account page is built from the
            // User object.
            user?.apply {
                startPage(MyAccountFragment.newInstances(this))
            }
        }
        settingBtn.setOnClickListener {
            startPage(SettingFragment())
        }
        messageBtn.setOnClickListener {
            startPage(MessageFragment())
        }
        tab1.setOnClickListener {
            startPage(Tab1Fragment())
        }
        tab2.setOnClickListener {
            startPage(Tab2Fragment())
        }
    }

    // Does nothing if the parent is not an MSupportFragment.
    private fun startPage(fragment: MSupportFragment) {
        (parentFragment as? MSupportFragment)?.apply {
            start(fragment)
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // All three conditions must hold; a cancelled editor or a missing bundle leaves the header
        // as it is.
        if (requestCode == reCode && resultCode == Activity.RESULT_OK && data != null) {
            queryUserInfo()
        }
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // init stays false until initData has sent the first query, so becoming visible before
        // that does not issue a second request.
        if (init) {
            queryUserInfo()
        }
    }

    // Last member returned by queryUserInfo; null before the first successful reply.
    var user: User? = null
    private var init = false

    override fun initData() {
        queryUserInfo()
        init = true
    }

    private fun queryUserInfo() {
        val map = ArrayMap<String, Any>()
        map["memberId"] = Config.SP.get("user_Id", "")
        Config.Http
            .dataApi
            .queryMemberNews(map)
            .compose(bindToLifecycle())//绑定生命周期避免内存泄漏
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<UserResult>() {
                override fun onSuccess(data: UserResult) {
                    // If isSuccess is false or member is null, the header is not updated and
                    // LoginAndRegisterActivity is started instead.
                    if (data.isSuccess && data.member != null) {
                        user = data.member
                        user?.let { member ->
                            Config.SP.put("types", member.types)
                            ILFactory.getLoader().loadCorner(
                                member.headUrl ?: "",
                                headViewF,
                                Config.imageRound,
                                ILoader.Options(
                                    R.mipmap.icon_touxiang,
                                    R.mipmap.icon_touxiang
                                )
                            )
                            // Falls back to the phone number when the member has no name.
                            userAccountView.text = member.name ?: member.phone
                            // Status codes 0, 1 and 2 map to three membership labels; any other
                            // value clears the label.
                            message.text = when (member.status) {
                                "0" -> "普通会员"
                                "1" -> "vip会员"
                                "2" -> "联合创始人"
                                else -> ""
                            }
                            message1.text = "免费体验时间剩余${member.days}天"
                            promoCode.text = "我的推广码：${member.promoCode}"
                            // The listener is set again on each reload, so it always copies the
                            // promoCode from the latest reply.
                            copyBtn.setOnClickListener {
                                val cmb =
                                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                                val clip = ClipData.newPlainText("Label", member.promoCode)
                                // If the clipboard service comes back null the copy is skipped,
                                // but the toast below still shows.
                                cmb?.setPrimaryClip(clip)
                                toast("已复制到剪贴板")
                            }
                        }
                    } else {
                        val intent = Intent(context, LoginAndRegisterActivity::class.java)
                        startActivity(intent, true)
                    }
                }
            })
    }

}
