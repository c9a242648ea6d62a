/*
 * Shows the account summary for a User passed in through newInstances. bindEvent reads the
 * parcelled user back from the arguments, writes residuePrice, totalPice, residueNum, salesNum and
 * realName into text views, and wires the buttons that push the cash-out, cash-print, income,
 * add-card and ID-card screens. initView only sets the back button and the title, and initData is
 * empty. If the fragment was built without a user, bindEvent binds nothing: the figures keep their
 * layout defaults and none of those buttons respond.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.common.fragment.CommonFragment
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.selretro.wisdom.R
import com.selretro.wisdom.empty.User

class MyAccountFragment : CommonFragment() {

    override fun contentViewId(): Int = R.layout.my_account_fragment
    override fun initData() {

    }

    override fun initView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.ivReturn).setOnClickListener {
            pop()
        }
        requireView().findViewById<TextView>(R.id.tvPageName).text = "我的账户"
    }

    companion object {
        fun newInstances(user: User): MyAccountFragment {
            val fragment = MyAccountFragment()
            val bundle = Bundle()
            // The key "user" must match the one bindEvent reads, and User has to be Parcelable for
            // putParcelable to accept it.
            bundle.putParcelable("user", user)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun bindEvent() {
        arguments?.let {
            it.getParcelable<User>("user")?.let { user ->
                requireView().findViewById<TextView>(R.id.residuePrice).text = user.residuePrice
                // Only the total income gets a label prefix; the other values are set exactly as
                // they arrive.
                requireView().findViewById<TextView>(R.id.totalPice).text = "累计总收入：" + user.totalPice
                requireView().findViewById<TextView>(R.id.residueNum).text = user.residueNum
                requireView().findViewById<TextView>(R.id.salesNum).text = user.salesNum
                requireView().findViewById<TextView>(R.id.bankList).setOnClickListener {
                    start(CashOutFragment())
                }
                requireView().findViewById<TextView>(R.id.realStatus).text = user.realName
                requireView().findViewById<TextView>(R.id.cashPrint).setOnClickListener {
                    start(CashPrintFragment())
                }
                requireView().findViewById<TextView>(R.id.incomeView).setOnClickListener {
                    start(IncomeFragment())
                }
                requireView().findViewById<TextView>(R.id.appendCard).setOnClickListener {
                    start(AppendBankFragment())
                }
                requireView().findViewById<LinearLayout>(R.id.idCardRealBtn).setOnClickListener {
                    start(IDCardOneFragment())
                }
            }
        }
    }
}
