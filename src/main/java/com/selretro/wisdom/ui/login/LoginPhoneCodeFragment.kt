/*
 * Second step of code login: it gets the phone number through newInstances and requests a code as
 * soon as initData runs. The user types the code into four single-box fields, ev1 to ev4. Each
 * NextWatch moves focus to the next box and refreshes the submit button from check(). getCode
 * starts a countdown on sendBtn and stops it if the request fails, so the user can send again.
 * login() joins the four boxes and posts them. Server code "0" stores the member and opens
 * MainActivity, "2" moves to InviteFragment, and any other code shows the server message.
 */
package com.selretro.wisdom.ui.login

import android.content.Intent
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText

import androidx.collection.ArrayMap

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.result.UserResult
import com.selretro.wisdom.tools.CountDownButtonHelper
import com.selretro.wisdom.tools.isNull
import com.selretro.wisdom.ui.main.MainActivity

import kotlinx.android.synthetic.main.login_phone_code_fragment.*

class LoginPhoneCodeFragment : CommonFragment() {
    companion object {
        /**
         * The account goes into arguments under "account", which initView reads back. Arguments
         * are kept when the system recreates the fragment.
         */
        fun newInstances(account:String): LoginPhoneCodeFragment {
            val loginPhoneCodeFragment = LoginPhoneCodeFragment()
            val args = Bundle()
            args.putString("account",account)
            loginPhoneCodeFragment.arguments = args
            return loginPhoneCodeFragment
        }
    }
    // Set in initView; getCode and onDestroyView throw UninitializedPropertyAccessException if
    // they run before it is set.
    private lateinit var mCountDownButtonHelper: CountDownButtonHelper
    override fun contentViewId(): Int {
        return R.layout.login_phone_code_fragment
    }

    override fun initData() {
        // getCode reads userAccount and mCountDownButtonHelper, so initView must have run before
        // this call.
        getCode()
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Focus chains ev1 to ev4. ev4 points to itself, so the last digit keeps focus but still
        // refreshes the button.
        ev1.addTextChangedListener(NextWatch(ev2))
        ev2.addTextChangedListener(NextWatch(ev3))
        ev3.addTextChangedListener(NextWatch(ev4))
        ev4.addTextChangedListener(NextWatch(ev4))
        mCountDownButtonHelper = CountDownButtonHelper(sendBtn, "获取验证码", "重新发送", 60, 1)
        // With no argument the account is empty, and the empty value is still sent as the phone.
        userAccount = arguments?.getString("account") ?: ""
        phone.text = "已发送至　%s".format(userAccount)
        // The boxes are empty on a fresh view, so this normally sets the gray background.
        if (check()) {
            btnUpload.setBackgroundResource(R.drawable.shape_them_btn)
        } else {
            btnUpload.setBackgroundResource(R.drawable.shape_gray_btn)
        }
        sendBtn.setOnClickListener {
            getCode()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the countdown bound to sendBtn when the view is torn down.
        mCountDownButtonHelper.stop(true)
    }

    // True only when all four boxes pass the isNull(EditText) check; the content is not checked
    // for digits.
    fun check(): Boolean {
        if (isNull(ev1) || isNull(ev2) || isNull(ev3) || isNull(ev4)) {
            return false
        }
        return true
    }

    override fun bindEvent() {
        ivReturn.setOnClickListener { pop() }
        btnUpload.setOnClickListener {
            login()
        }
    }

    private var userAccount = ""
    private fun getCode() {
        val map = ArrayMap<String, Any>()
        map["phone"] = userAccount
        // The countdown starts before the request and is stopped on a failed send or a network
        // failure, so a resend is possible at once.
        mCountDownButtonHelper.start(false)
        Config.Http.dataApi.verificationCode(map)
            .compose(bindToLifecycle())//防止内存泄-漏,页面死亡时取消请求
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<UserResult>() {
                override fun onSuccess(data: UserResult) {
                    // Both "0" and "2" count as a successful send.
                    when (data.code) {
                        "0", "2" -> {
                            "发送成功".toast()
                        }
                        else -> {
                            data.msg.toast()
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

    private fun login() {
        if (!check()) {
            "请填写验证码".toast()
            return
        }
        // The code is joined in box order, so "1","2","3","4" gives "1234". An empty password is
        // sent, the mirror of password login.
        val smsCode = ev1.text.toString() + ev2.text.toString() + ev3.text.toString() + ev4.text.toString()
        val map = ArrayMap<String, Any>()
        map["phone"] = userAccount
        map["code"] = smsCode
        map["password"] = ""
        Config.Http.dataApi.login(map)
            .compose(bindToLifecycle())//防止内存泄-漏,页面死亡时取消请求
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<UserResult>() {
                override fun onSuccess(data: UserResult) {
                    when (data.code) {
                        "0" -> {
                            data.member?.let {
                                Config.SP.put("user_Id", data.member?.id ?: "")
                                Config.SP.put("account", data.member?.phone ?: "")
                                startActivity(Intent(context, MainActivity::class.java), true)
                            } ?: let {
                                "用户信息 is Empty".toast()
                            }
                        }
                        "2" -> {
                            // Nothing is stored; the phone and the typed code are handed to
                            // InviteFragment.
                            start(InviteFragment.newInstance(userAccount, smsCode))
                        }
                        else -> {
                            data.msg.toast()
                        }
                    }
                }
            })
    }

    // Moves focus to the next code box once a digit is entered and refreshes the submit button
    private inner class NextWatch(var view: EditText) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable?) {
            // Any typed character moves focus forward. Deleting a character does not move focus
            // back.
            if (!TextUtils.isEmpty(s) && (s?.length ?: 0) >= 1) {
                view.requestFocus()
            }
            // Runs on every change, so the button background always matches the state of all four
            // boxes.
            if (check()) {
                btnUpload.setBackgroundResource(R.drawable.shape_them_btn)
            } else {
                btnUpload.setBackgroundResource(R.drawable.shape_gray_btn)
            }
        }
    }

}
