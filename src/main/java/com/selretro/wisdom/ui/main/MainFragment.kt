/*
 * Builds the bottom-tab shell of the main screen. Five child pages sit in a fixed-order list, and
 * a radio group maps the ids tab0 to tab4 onto indices 0 to 4. A switch shows the chosen page,
 * hides the current one and updates currPage. On a fresh start the pages are created and loaded
 * with currPage visible; when they already exist, the list is rebuilt from them in the same order,
 * so the indices still match the tabs.
 */
package com.selretro.wisdom.ui.main

import android.majiaqi.lib.common.base.MSupportFragment
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.log.XLog
import android.os.Bundle
import android.widget.RadioGroup
import com.selretro.wisdom.R
import com.selretro.wisdom.ui.five.MyFragment
import com.selretro.wisdom.ui.four.MemoryFragment
import com.selretro.wisdom.ui.one.HomeMainFragment
import com.selretro.wisdom.ui.three.OriginalFragment
import com.selretro.wisdom.ui.two.CheckoutFragment

class MainFragment : CommonFragment() {
    /**
     * Index into fragments of the page now shown; it starts at 0 to match the page made visible at
     * load.
     */
    private var currPage = 0
    /**
     * Order here is the contract with the tab ids: position n must hold the page for tabN.
     */
    private var fragments = ArrayList<MSupportFragment>()

    override fun contentViewId(): Int = R.layout.main_fragment

    override fun initView(savedInstanceState: Bundle?) {
        // HomeMainFragment serves as the marker: its absence means no child pages have been added
        // yet.
        if (findChildFragment(HomeMainFragment::class.java) == null) {
            fragments = arrayListOf(
                HomeMainFragment(),
                CheckoutFragment(),
                OriginalFragment(),
                MemoryFragment(),
                MyFragment()
            )
            // Adds all five pages at once and shows only the one at currPage, so the others start
            // hidden.
            loadMultipleRootFragment(
                R.id.mainContent, currPage,
                fragments[0], fragments[1], fragments[2], fragments[3], fragments[4]
            )
        } else {
            // restored: the child fragments already exist, so rebuild the list from them
            fragments = arrayListOf<MSupportFragment>(
                findChildFragment(HomeMainFragment::class.java),
                findChildFragment(CheckoutFragment::class.java),
                findChildFragment(OriginalFragment::class.java),
                findChildFragment(MemoryFragment::class.java),
                findChildFragment(MyFragment::class.java)
            )
        }

    }

    override fun bindEvent() {
        // Checked ids other than tab0 to tab4 fall through the when and change nothing.
        requireView().findViewById<RadioGroup>(R.id.mainBottom).setOnCheckedChangeListener { radioGroup, checkedId ->
            when (checkedId) {
                R.id.tab0 -> switchFragment(0)
                R.id.tab1 -> switchFragment(1)
                R.id.tab2 -> switchFragment(2)
                R.id.tab3 -> switchFragment(3)
                R.id.tab4 -> switchFragment(4)
            }
        }
    }

    /**
     * Checking tab0 fires the listener, but since currPage is already 0, switchFragment only logs
     * a repeat and leaves the pages as loaded.
     */
    override fun initData() {
        //默认选中第0页
        requireView().findViewById<RadioGroup>(R.id.mainBottom).check(R.id.tab0)
    }

    /**
     * 切换fragment
     *
     * @param to 切换的fragment
     */
    private fun switchFragment(to: Int) {
        if (currPage == to) {
            XLog.e("[MainActivity] 底部标签选择 重复选择")
        } else {
            // The target is shown and the current page hidden before currPage moves, e.g. going
            // from 0 to 3 shows fragments[3] and hides fragments[0], and then currPage becomes 3.
            showHideFragment(fragments[to], fragments[currPage])
            currPage = to
        }
    }
}
