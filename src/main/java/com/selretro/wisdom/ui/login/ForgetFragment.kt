/*
 * Runs the forgotten-password screen: the user enters a phone number, requests a verification
 * code, then submits the code with a new password typed twice. initView fills the phone field from
 * the stored account and builds the countdown helper that getCode and its callbacks drive, so it
 * has to run before sendBtn can be pressed. Both requests go through Config.Http.dataApi and are
 * bound to this fragment's lifecycle. A successful password change sends the account and new
 * password back and pops this screen.
 */
package com.selretro.wisdom.ui.login

import android.app.Activity
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.Kits
import android.os.Bundle
import android.text.TextUtils
import androidx.collection.ArrayMap
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.result.BaseResult
import com.selretro.wisdom.result.UserResult
import com.selretro.wisdom.tools.CountDownButtonHelper
import com.selretro.wisdom.tools.isNull
import kotlinx.android.synthetic.main.forget_pwd_fragment.*

class ForgetFragment : CommonFragment() {
    override fun contentViewId(): Int {
        return R.layout.forget_pwd_fragment
    }

    override fun initData() {
    }

    override fun initView(savedInstanceState: Bundle?) {
        ivReturn.setOnClickListener { pop() }
        // A missing saved account yields an empty string, and the cursor is then placed after the
        // last character.
        var account = Config.SP.get("account", "") as String
        userAccountView.setText(account)
        userAccountView.setSelection(account.length)
        mCountDownButtonHelper = CountDownButtonHelper(sendBtn, "获取验证码", "重新发送", 60, 1)

        sendBtn.setOnClickListener { getCode() }
    }

    override fun bindEvent() {
        btnUpload.setOnClickListener { upload() }
    }


    private fun getCode() {
        Kits.XKeyboard.hideKeyboard(userAccountView)
        var phone = userAccountView.text.toString()
        // When isNull returns true the method ends here, so the countdown and the request start
        // only for a non-empty number.
        if (isNull(phone, "请填写手机号")) return
        val map = ArrayMap<String, Any>()
        map["phone"] = phone
        // The countdown starts before the request so the button cannot trigger a second send while
        // one is pending. Every failure path below stops it so the user can retry.
        mCountDownButtonHelper.start(false)
        Config.Http.dataApi.verificationCode(map)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<UserResult>() {
                override fun onSuccess(data: UserResult) {
                    // Codes "0" and "2" both count as a sent code and leave the countdown running.
                    // Any other code shows the server message instead.
                    when (data.code) {
                        "0", "2" -> {
                            toast("发送成功")
                        }
                        else -> {
                            toast(data.msg)
                            mCountDownButtonHelper.stop(true)
                        }
                    }
                }

                override fun onFail(error: NetError) {
                    super.onFail(error)
                    mCountDownButtonHelper.stop(true)
                }
            })
    }

    private lateinit var mCountDownButtonHelper: CountDownButtonHelper
    private fun upload() {
        Kits.XKeyboard.hideKeyboard(userAccountView)
        val userAccount = userAccountView.text.toString()
        if (isNull(userAccount, "请填写手机号")) return
        val code = codeView.text.toString()
        if (isNull(code, "请填写验证码")) return
        // Checks run in order and stop at the first failure. For example, a five-character
        // password such as abc12 is refused before the confirmation field is looked at.
        if (ev1.text.toString().length < 6) {
            toast("请输入新密码（不少于6位）")
            return
        }
        if (isNull(ev2, "请再次输入密码 ")) return
        // TextUtils.equals compares the two texts by content.
        if (!TextUtils.equals(ev1.text, ev2.text)) {
            toast("密码不一致")
            return
        }
        val map = ArrayMap<String, Any>()
        map["phone"] = userAccount
        map["password"] = ev1.text.toString()
        map["code"] = code

        // There is no onFail override here, so network errors get only XSubscriber's default
        // handling.
        Config.Http.dataApi.updatePassword(map).compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<BaseResult>() {
                override fun onSuccess(data: BaseResult) {
                    if (data.isSuccess) {
                        val bundle = Bundle()
                        bundle.putString("account", userAccount)
                        bundle.putString("password", ev1.text.toString())
                        // On success the account and new password go back to the fragment that
                        // started this one, with result code RESULT_OK.
                        setFragmentResult(Activity.RESULT_OK,bundle);
                        pop()
                    } else {
                        toast(data.msg)
                    }
                }
            })
    }

}
