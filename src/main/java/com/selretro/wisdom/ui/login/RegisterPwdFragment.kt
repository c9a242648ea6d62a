/*
 * Second registration step: it takes the phone account, verification code and invite code passed
 * in through newInstance and asks the user for a new password twice. While either field is typed
 * in, NextWatch calls check() and switches the button between the themed and gray backgrounds.
 * Tapping the button runs next(), which validates the two fields and sends the registration
 * request. On success it stores the member id and phone in Config.SP and opens MainActivity.
 */
package com.selretro.wisdom.ui.login

import android.content.Intent
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.collection.ArrayMap

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.result.UserResult
import com.selretro.wisdom.tools.isNull
import com.selretro.wisdom.ui.main.MainActivity

class RegisterPwdFragment : CommonFragment() {

    override fun contentViewId(): Int {
        return R.layout.register_pwd_fragment
    }

    override fun initView(savedInstanceState: Bundle?) {

        // The button background is set once from the current input here, then refreshed by
        // NextWatch on each ev1 or ev2 change.
        view!!.findViewById<EditText>(R.id.ev1).addTextChangedListener(NextWatch())
        view!!.findViewById<EditText>(R.id.ev2).addTextChangedListener(NextWatch())
        if (check()) {
            view!!.findViewById<Button>(R.id.btnUpload).setBackgroundResource(R.drawable.shape_them_btn)
        } else {
            view!!.findViewById<Button>(R.id.btnUpload).setBackgroundResource(R.drawable.shape_gray_btn)
        }

        //下一步
        view!!.findViewById<Button>(R.id.btnUpload).setOnClickListener {
            next()
        }

        view!!.findViewById<ImageView>(R.id.ivReturn).setOnClickListener {
            pop()
        }

    }

    override fun initData() {

    }

    private fun next() {
        // If the arguments are missing, each value falls back to an empty string and the request
        // is still sent with it.
        val userAccount = arguments?.getString("userAccount") ?: ""
        val code = arguments?.getString("code") ?: ""
        val inviteCode = arguments?.getString("inviteCode") ?: ""

        val ev1 = view!!.findViewById<EditText>(R.id.ev1)
        // The length check counts characters, so "12345" is rejected and "123456" passes.
        if (ev1.text.toString().length < 6) {
            toast("请输入新密码（不少于6位）")
            return
        }

        val ev2 = view!!.findViewById<EditText>(R.id.ev2)
        // The flow stops here whenever isNull reports the confirm field as empty, with the prompt
        // passed in as its argument.
        if (ev2.isNull("请再次输入密码 ")) {
            return
        }

        // TextUtils.equals compares the character content of both fields, so the two inputs must
        // be identical.
        if (!TextUtils.equals(ev1.text, ev2.text)) {
            toast("密码不一致")
            return
        }
        // Only ev1's text is sent as the password, which is enough because it has just been shown
        // to equal ev2.
        val map = ArrayMap<String, Any>()
        map["phone"] = userAccount
        map["password"] = ev1.text.toString()
        map["code"] = code
        map["promoCode"] = inviteCode

        Config.Http.getDataApi()
                .memberRegisterPhone(map)
                .compose(bindToLifecycle())
                .compose(RxUtils.applySchedulers())
                .subscribe(object : XSubscriber<UserResult>() {
                    override fun onSuccess(data: UserResult) {
                        if (data.member != null) {
                            // The stored "user_Id" is what WelcomeGuideActivity.start reads later
                            // to choose MainActivity over the login screen.
                            Config.SP.put("user_Id", data.member?.id?:"")
                            Config.SP.put("account", data.member?.phone?:"")
                            startActivity(Intent(context, MainActivity::class.java), true)
                        } else {
                            // A response with no member saves nothing and leaves the user on this
                            // page.
                            toast("用户信息 is Empty")
                        }
                    }
                })
    }


    override fun bindEvent() {

    }

    /**
     * This only requires both fields to be non-empty. The length and match rules are applied in
     * next(), so the button can look enabled while next() still rejects the input.
     */
    fun check(): Boolean {
        val ev1 = view?.findViewById<EditText>(R.id.ev1)
        if (!ev1!!.isNull()) {
            val ev2 = view?.findViewById<EditText>(R.id.ev2)
            if (!ev2!!.isNull()) {
                return true
            }
        }
        return false
    }

    /**
     * 输入变化时刷新按钮背景
     */
    private inner class NextWatch : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int,
                                   count: Int) {
        }

        /**
         * Runs after every edit to either field, so the button colour always follows the current
         * contents of both fields.
         */
        override fun afterTextChanged(s: Editable?) {
            if (check()) {
                view!!.findViewById<Button>(R.id.btnUpload).setBackgroundResource(R.drawable.shape_them_btn)
            } else {
                view!!.findViewById<Button>(R.id.btnUpload).setBackgroundResource(R.drawable.shape_gray_btn)
            }
        }
    }


    companion object {

        /**
         * These bundle keys must match the ones next() reads, or the request goes out with empty
         * values.
         */
        fun newInstance(userAccount: String, code: String, inviteCode: String): RegisterPwdFragment {
            val fragment = RegisterPwdFragment()
            val bundle = Bundle()
            bundle.putString("userAccount", userAccount)
            bundle.putString("code", code)
            bundle.putString("inviteCode", inviteCode)
            fragment.arguments = bundle
            return fragment
        }


    }

}
