/*
 * Collects an optional invite entry between two registration steps. The phone and code arrive as
 * arguments, the user may type into ev1 or skip, and either way the three values go to
 * RegisterPwdFragment. A TextWatcher keeps the button's background in step with whether ev1 holds
 * text.
 */
package com.selretro.wisdom.ui.login

import android.majiaqi.lib.common.fragment.CommonFragment
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.selretro.wisdom.R
import com.selretro.wisdom.tools.isNull
import kotlinx.android.synthetic.main.invite_fragment.*

class InviteFragment : CommonFragment() {
    override fun contentViewId(): Int {
        return R.layout.invite_fragment
    }

    override fun initData() {

    }

    companion object {
        /**
         * Stores the account and code under the keys that next() reads back.
         */
        fun newInstance(userAccount:String, code: String): InviteFragment {
            val bundle = Bundle()
            bundle.putString("userAccount", userAccount)
            bundle.putString("code", code)
            val fragment = InviteFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        ev1.addTextChangedListener(NextWatch())
        // Sets the starting background so it matches the field before any typing.
        if (check()) {
            btnUpload.setBackgroundResource(R.drawable.shape_them_btn)
        } else {
            btnUpload.setBackgroundResource(R.drawable.shape_gray_btn)
        }
        tvRight.text = "跳过"
        tvRight.visibility = View.VISIBLE
        // Skip and the main button share next(), so the button proceeds even while it looks gray.
        tvRight.setOnClickListener { next()  }
        btnUpload.setOnClickListener { next()  }
    }

    override fun bindEvent() {
        ivReturn.setOnClickListener { pop() }
    }

    fun check(): Boolean {
        return !isNull(ev1)
    }

    private inner class NextWatch : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
        }

        override fun afterTextChanged(s: Editable?) {
            if (check()) {
                btnUpload.setBackgroundResource(R.drawable.shape_them_btn)
            } else {
                btnUpload.setBackgroundResource(R.drawable.shape_gray_btn)
            }
        }
    }

     private fun next(){
        // Missing arguments become empty strings, and ev1 is passed as typed, which is empty when
        // the user skips.
        start(RegisterPwdFragment.newInstance(arguments?.getString("userAccount")?:"", arguments?.getString("code")?:"", ev1.text.toString()))
    }

}
