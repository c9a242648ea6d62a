/*
 * Shows a sliding tab bar for a label that has sub labels, with one HomeSubFragment per sub label
 * in a NoSlideViewPager. Unlike HomeMainFragment, the tab layout is bound to the pager through
 * setViewPager rather than with two listeners. This pager gets setScanScroll(true) where the main
 * pager gets false.
 */
package com.selretro.wisdom.ui.one

import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.common.fragment.ViewPagerFragmentAdapter
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.flyco.tablayout.SlidingTabLayout
import com.selretro.wisdom.R
import com.selretro.wisdom.empty.HomeLabel
import com.selretro.wisdom.widget.NoSlideViewPager

import org.jetbrains.anko.find

class HomeSubTabFragment : CommonFragment() {
    companion object {
        fun newInstances(label: HomeLabel): HomeSubTabFragment {
            val fragment = HomeSubTabFragment()
            val bundle = Bundle()
            bundle.putSerializable("label", label)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun contentViewId(): Int {
        return R.layout.home_sub_tab_fragment
    }

    override fun initView(savedInstanceState: Bundle?) {
    }

    override fun bindEvent() {
    }

    override fun initData() {
        val data = arguments?.getSerializable("label") as HomeLabel?
        if (data != null) {
            val titles = arrayListOf<String>()
            val fragments = arrayListOf<Fragment>()
            // Titles and pages follow the order of data.list, so the tab at index i opens page i.
            // Each page's own navigation goes three parent levels up to reach the host.
            data.list.forEach {
                titles.add(it.name)
                fragments.add(HomeSubFragment.newInstances(it))
            }
            view!!.find<NoSlideViewPager>(R.id.mViewPager).removeAllViews()
            // With 3 sub labels the limit is 2, which keeps all pages alive once they are created.
            view!!.find<NoSlideViewPager>(R.id.mViewPager).offscreenPageLimit = data.list.size - 1
            view!!.find<NoSlideViewPager>(R.id.mViewPager).setScanScroll(true)
            view!!.find<NoSlideViewPager>(R.id.mViewPager).adapter = ViewPagerFragmentAdapter(childFragmentManager, fragments, titles)
            view!!.find<SlidingTabLayout>(R.id.mTabLayout).setViewPager(view!!.find<NoSlideViewPager>(R.id.mViewPager))


        }

    }
}
