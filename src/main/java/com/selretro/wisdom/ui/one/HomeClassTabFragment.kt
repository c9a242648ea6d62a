/*
 * Builds one tab and one HomeClassListFragment for each sub-label of a HomeLabel. The tab opened
 * first is the one whose id matches the typeId argument. The pages live in a NoSlideViewPager and
 * are linked to a SlidingTabLayout. Nothing is built unless a label argument is present.
 */
package com.selretro.wisdom.ui.one

import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.common.fragment.ViewPagerFragmentAdapter
import android.os.Bundle
import android.text.TextUtils

import androidx.fragment.app.Fragment

import com.flyco.tablayout.SlidingTabLayout
import com.selretro.wisdom.R
import com.selretro.wisdom.empty.HomeLabel
import com.selretro.wisdom.widget.NoSlideViewPager

class HomeClassTabFragment : CommonFragment() {


    override fun contentViewId(): Int {
        return R.layout.home_sub_tab_fragment
    }

    companion object {
        fun newInstances(label: HomeLabel, typeId: String): HomeClassTabFragment {
            return HomeClassTabFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("label", label)
                    putString("typeId", typeId)
                }
            }
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        val label = arguments?.getSerializable("label") as? HomeLabel
        if (label != null) {
            val typeId = arguments?.getString("typeId") ?: ""
            val list: ArrayList<Fragment> = ArrayList()
            val titleList: ArrayList<String> = ArrayList()
            var index = 0
            // If no sub-label id matches typeId, index stays 0 and the first tab opens. If several
            // match, the last one wins.
            label.list.forEachIndexed { i, subLabel ->
                if (TextUtils.equals(typeId, subLabel.id)) {
                    index = i
                }
                titleList.add(subLabel.name)
                list.add(HomeClassListFragment.newInstances(subLabel))
            }

            view!!.findViewById<NoSlideViewPager>(R.id.mViewPager).removeAllViews()
            // Setting the limit to one less than the page count keeps every tab's fragment alive,
            // so switching tabs does not rebuild the lists.
            view!!.findViewById<NoSlideViewPager>(R.id.mViewPager).offscreenPageLimit = label.list.size - 1
            view!!.findViewById<NoSlideViewPager>(R.id.mViewPager).setScanScroll(true)
            view!!.findViewById<NoSlideViewPager>(R.id.mViewPager).adapter =
                ViewPagerFragmentAdapter(childFragmentManager, list, titleList)
            view!!.findViewById<SlidingTabLayout>(R.id.mTabLayout).setViewPager(view!!.findViewById(R.id.mViewPager))
            // Runs after setViewPager, so the tab strip follows the move to the selected page.
            view!!.findViewById<NoSlideViewPager>(R.id.mViewPager).currentItem = index
        }
    }

    override fun initData() {
    }

    override fun bindEvent() {

    }
}
