/*
 * Hosts the main screen. On start it fetches the member record for the saved user id; a successful
 * answer with a member caches two member fields, adds MainFragment once and shows an ad dialog,
 * while any other answer opens the login and register screen. It also requests runtime permissions
 * before a version check, and listens on the event bus for VIP notices that lead to the payment
 * page.
 */
package com.selretro.wisdom.ui.main

import android.Manifest
import android.content.Intent
import android.majiaqi.lib.common.activity.CommonActivity
import android.majiaqi.lib.common.event.BusProvider
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.imp.ISimpleCallback
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle
import androidx.collection.ArrayMap
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.RxVipNotice
import com.selretro.wisdom.result.UserResult
import com.selretro.wisdom.ui.login.LoginAndRegisterActivity
import com.selretro.wisdom.ui.one.ADDialog
import com.selretro.wisdom.ui.one.ClassDetailFragment
import com.selretro.wisdom.ui.one.NoticeBuyVipDialog
import com.selretro.wisdom.ui.one.PayVipFragment
import com.selretro.wisdom.version.ApkVersionManager

class MainActivity : CommonActivity() {
    /**
     * Lazy delegates: each helper below is built on first use, so the dialogs exist only once a
     * notice or a successful member query needs them.
     */
    private val mApkVersionManager by lazy { ApkVersionManager() }

    private val ad by lazy { ADDialog(context) }

    private val mNoticeBuyVipDialog by lazy { NoticeBuyVipDialog(context) }

    override fun rxBusEnable() = true

    override fun bindEvent(){
        // Each RxVipNotice posted on the bus shows the buy-VIP dialog with the notice's tag as
        // text; the dialog's callback pushes PayVipFragment.
        BusProvider.getBus().subscribe(this) { noticeVip: RxVipNotice ->
            mNoticeBuyVipDialog.showView(object : ISimpleCallback<String> {
                override fun result(data: String) {
                    start(PayVipFragment())
                }
            },noticeVip.tag.toString())
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        queryUserInfo()
    }

    override fun contentViewId(): Int = R.layout.comment_activity

    override fun initData() {
        rxPermissions.request(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CALL_PHONE
        ).subscribe {
            // Only a true emission from the permission request leads to the version check; on
            // false nothing further happens here.
            if (it) {
                mApkVersionManager.check(false,this)
            }
        }

    }

    private fun queryUserInfo() {
        val map = ArrayMap<String,Any>().also {
            // The member id comes from shared preferences, falling back to an empty string when no
            // user id has been saved.
            it.put("memberId", Config.SP["user_Id",""])
        }
        // bindToLifecycle ties the subscription to this activity's lifecycle before the shared
        // scheduler transformer is applied.
        Config.Http.dataApi.queryMemberNews(map)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<UserResult>(){
                override fun onSuccess(data: UserResult) {
                    // Both the success flag and a non-null member are required; any other answer
                    // routes to the login screen.
                    if (data.isSuccess && data.member != null) {

                        // Missing values are stored as 0, e.g. a member without a promo code saves
                        // memberNumber = 0.
                        Config.SP.put("types", data.member?.types ?: 0)
                        Config.SP.put("memberNumber", data.member?.promoCode ?: 0)
                        // Guard so that a repeated query, or a recreated activity that already
                        // holds MainFragment, does not load a second root copy into
                        // mContainerView.
                        if (findFragment(MainFragment::class.java) == null) {
                            loadRootFragment(R.id.mContainerView, MainFragment())
                        }
                        // The string the ad callback receives is passed to
                        // ClassDetailFragment.newInstances, and the dialog is then closed.
                        ad.showView(Config.getPosterImage(), object : ISimpleCallback<String>{
                            override fun result(data: String) {
                                start(ClassDetailFragment.newInstances(data))
                                ad.dismiss()
                            }
                        })
                    } else {
                        val intent = Intent(context,LoginAndRegisterActivity::class.java)
                        startActivity(intent,true)
                    }
                }
            })
    }
}
