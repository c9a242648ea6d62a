/*
 * Login screen with two modes chosen by loginTypeBtn: password login runs here, while code login
 * passes the typed phone number on to LoginPhoneCodeFragment. initView fills in the last saved
 * account from Config.SP, shows a free-days banner when a day count is stored, and wires every
 * button. login() checks the fields, posts the phone and password with an empty code, and on
 * success stores the member id and phone before opening MainActivity. The forgot-password flow
 * returns an account and password through onFragmentResult, matched by reCode.
 */
package com.selretro.wisdom.ui.login

import android.app.Activity
import android.content.Intent
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View

import androidx.collection.ArrayMap

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.result.UserResult
import com.selretro.wisdom.tools.isNull
import com.selretro.wisdom.ui.main.MainActivity

import kotlinx.android.synthetic.main.login_home_activity.*

class LoginMainFragment : CommonFragment() {
    override fun contentViewId(): Int {
        return R.layout.login_home_activity
    }

    override fun initData() {
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Both login flows write "account" after a successful login, so the last account comes
        // back here; setSelection puts the cursor after the prefilled text.
        val account = Config.SP.get("account", "") as String
        userAccountView.setText(account)
        userAccountView.setSelection(account.length)

        // A stored value of 0 hides the banner with INVISIBLE, so it still takes up layout space.
        // For example, days = 7 puts 7 into the message.
        val days = Config.SP.get("days", 0) as Int
        if (days == 0) {
            tvAd.visibility = View.INVISIBLE
        } else {
            tvAd.visibility = View.VISIBLE
            tvAd.text = "新用户注册登录即可获取" + days + "天APP内所有课程免费畅听"
        }

        // Checked means password mode: the password field shows and the label reads login.
        // Unchecked hides the password field and the label asks to send a code. The listener runs
        // only on a change, so the starting state comes from the layout.
        loginTypeBtn.setOnCheckedChangeListener { _, isChecked ->
            pwdView.visibility = if (isChecked) View.VISIBLE else View.INVISIBLE
            btnUpload.text = if (isChecked) "登录" else "发送验证码"
        }
        wechatBtn.setOnClickListener { toast("暂未开通") }
        // Only the button background follows the account text. The button stays clickable when the
        // field is empty, and that case is caught by isNull in the click handler.
        userAccountView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (TextUtils.isEmpty(s)) {
                    btnUpload.setBackgroundResource(R.drawable.shape_gray_btn)
                } else {
                    btnUpload.setBackgroundResource(R.drawable.shape_them_btn)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        forgetBtn.setOnClickListener {
            // The result comes back in onFragmentResult under reCode.
            startForResult(ForgetFragment(), reCode)
        }
        btnUpload.setOnClickListener {
            // In code mode no request is sent here; the next fragment requests the code itself
            // from its initData.
            if (!loginTypeBtn.isChecked) {
                val userAccount = userAccountView.text.toString()
                if (isNull(userAccount, "请填写手机号")) {
                    return@setOnClickListener
                }
                start(LoginPhoneCodeFragment.newInstances(userAccountView.text.toString()))
            } else {
                login()
            }
        }
        btnService.setOnClickListener {
            val webActivity = BaseWebActivity.newInstance(
                "服务协议",
                "http://app.example/app/querySysAgreement"
            )
            startActivity(webActivity)
        }
        btnPrivacy.setOnClickListener {
            val webActivity = BaseWebActivity.newInstance(
                "隐私协议",
                "http://app.example/app/querySysHide"
            )
            startActivity(webActivity)
        }
    }

    // Shared by forgetBtn and onFragmentResult so the returned result can be matched to its
    // request.
    private var reCode = 1

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // The fields are filled only for an OK result that carries a bundle; a missing account
        // becomes an empty string.
        if (requestCode == reCode && resultCode == Activity.RESULT_OK && data != null) {
            userAccountView.setText(data.getString("account") ?: "")
            userPasswordView.setText(data.getString("password"))
        }
    }

    private fun login() {
        val phone = userAccountView.text.toString()
        // Checks the phone first, then the password, and stops at the first empty one, where
        // isNull shows the given toast.
        if (isNull(phone, "请填写手机号")) {
            return
        }
        val password = userPasswordView.text.toString()
        if (isNull(password, "请填写密码")) {
            return
        }
        val map = ArrayMap<String, Any>()
        map["phone"] = phone
        map["password"] = password
        // Password login sends an empty code, the mirror of code login, which sends an empty
        // password.
        map["code"] = ""
        Config.Http.dataApi.login(map)
            .compose(bindToLifecycle())//防止内存泄-漏,页面死亡时取消请求
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<UserResult>() {
                override fun onSuccess(data: UserResult) {
                    if (data.isSuccess) {
                        // A success without a member only shows a toast. A null id or phone is
                        // stored as an empty string.
                        data.member?.let {
                            Config.SP.put("user_Id", data.member?.id ?: "")
                            Config.SP.put("account", data.member?.phone ?: "")
                            startActivity(Intent(context, MainActivity::class.java), true)
                        } ?: let {
                            "用户信息 is Empty".toast()
                        }
                    } else {
                        data.msg.toast()
                    }
                }
            })
    }

    override fun bindEvent() {
    }
}
