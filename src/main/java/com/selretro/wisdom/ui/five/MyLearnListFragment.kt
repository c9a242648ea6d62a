/*
 * Shows learning records as tabbed pages, one page per label type the server returns for the
 * stored member id. initView wires the title bar, initData starts the label query, and the success
 * callback builds one LearnListFragment per label, hands them to a ViewPagerFragmentAdapter and
 * links the pager to the sliding tab bar. The adapter is kept in a field so the right-hand button
 * can reach the page behind the current tab. Until the query succeeds that field is null and the
 * button does nothing.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.common.fragment.ViewPagerFragmentAdapter
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.Kits
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.collection.ArrayMap
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.flyco.tablayout.SlidingTabLayout
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.HomeLabel
import com.selretro.wisdom.result.HomeLabelResult

class MyLearnListFragment : CommonFragment() {

    override fun contentViewId(): Int {
        return R.layout.my_collect_fragment
    }

    override fun bindEvent() {
    }

    override fun initData() {
        queryLabel()
    }

    override fun initView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.ivReturn).setOnClickListener {
            pop()
        }
        requireView().findViewById<TextView>(R.id.tvPageName).text = "学习记录"

        requireView().findViewById<TextView>(R.id.tvRight).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvRight).text = "清除全部"

        requireView().findViewById<TextView>(R.id.tvRight).setOnClickListener {
            // Tabs and pages come from the same label list in the same order, so the current tab
            // index picks the matching page. While the adapter is still null, the ?. chain yields
            // null and delAll is skipped.
            val fragment =
                mViewPagerFragmentAdapter?.fragments?.get(requireView().findViewById<SlidingTabLayout>(
                    R.id.mTabLayout).currentTab)
            (fragment as LearnListFragment?)?.delAll()
        }
    }

    private var mViewPagerFragmentAdapter: ViewPagerFragmentAdapter? = null

    private fun queryLabel() {
        val map = ArrayMap<String, Any>()
        map["memberId"] = Config.SP.get("user_Id", "")
        Config.Http.dataApi.getLeanType(
            map
        ).compose(bindToLifecycle()).compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<HomeLabelResult>() {
                override fun onSuccess(data: HomeLabelResult) {
                    data.run {
                        // An empty label list returns early and leaves the pager and tabs as they
                        // were.
                        if (Kits.XEmpty.check(data.list)) {
                            return
                        }
                        val titles = arrayListOf<String>()
                        val fragments = arrayListOf<Fragment>()
                        val labels = arrayListOf<HomeLabel>()
                        data.list.forEach {
                            titles.add(it.name)
                            fragments.add(LearnListFragment.newInstance(it.typeId))
                        }
                        labels.addAll(data.list)

                        requireView().findViewById<ViewPager>(R.id.mViewPager).removeAllViews()
                        // This limit keeps every created page alive. With 3 labels it is 2, so
                        // swiping never destroys a page. With 1 label it is 0, which is below
                        // ViewPager's minimum, so ViewPager uses 1 instead.
                        requireView().findViewById<ViewPager>(R.id.mViewPager).offscreenPageLimit =
                            data.list.size - 1
                        mViewPagerFragmentAdapter =
                            ViewPagerFragmentAdapter(childFragmentManager, fragments, titles)

                        requireView().findViewById<ViewPager>(R.id.mViewPager).adapter =
                            mViewPagerFragmentAdapter
                        requireView().findViewById<SlidingTabLayout>(R.id.mTabLayout)
                            .setViewPager(requireView().findViewById<ViewPager>(R.id.mViewPager))
                        // The tab bar is made visible only when there are at least two labels.
                        // With a single label it keeps the visibility set in the layout.
                        if (data.list.size > 1) {
                            requireView().findViewById<SlidingTabLayout>(R.id.mTabLayout)
                                .visibility = View.VISIBLE
                        }
                    }
                }
            })
    }

}
