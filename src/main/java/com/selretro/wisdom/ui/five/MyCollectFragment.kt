/*
 * Shows the member's favourites grouped by type. initData asks the server for the collect types,
 * and each returned type becomes one tab whose page is a CollectListFragment for that typeId. The
 * tabs and pages share one ViewPagerFragmentAdapter. The header's right-hand action later reads
 * that adapter to find the page on screen. Until a non-empty reply arrives there is no adapter,
 * and the clear-all action does nothing.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.common.fragment.ViewPagerFragmentAdapter
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.Kits
import android.os.Bundle
import android.view.View

import androidx.collection.ArrayMap
import androidx.fragment.app.Fragment

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.HomeLabel
import com.selretro.wisdom.result.HomeLabelResult

import kotlinx.android.synthetic.main.my_collect_fragment.*

class MyCollectFragment : CommonFragment() {

    override fun contentViewId(): Int {
        return R.layout.my_collect_fragment
    }

    override fun initView(savedInstanceState: Bundle?) {
        ivReturn.setOnClickListener {
            pop()
        }
        tvPageName.text = "我的收藏"

        tvRight.visibility = View.VISIBLE
        tvRight.text = "清除全部"
        // Clear-all acts only on the visible tab: the fragment at mTabLayout.currentTab is asked
        // to delete its entries. A missing adapter or fragment list leaves fragment null, so the
        // call is skipped.
        tvRight.setOnClickListener {
            val fragment = if (mViewPagerFragmentAdapter != null && mViewPagerFragmentAdapter!!.fragments != null) {
                mViewPagerFragmentAdapter!!.fragments!![mTabLayout.currentTab]
            } else {
                null
            }
            (fragment as CollectListFragment?)?.delAll()
        }
    }

    override fun bindEvent() {}

    override fun initData() {
        queryLabel()
    }

    // Null until queryLabel receives a non-empty type list. It is rebuilt on every successful
    // reply after that.
    private var mViewPagerFragmentAdapter: ViewPagerFragmentAdapter? = null

    private fun queryLabel() {
        val map = ArrayMap<String, Any>()
        map["memberId"] = Config.SP.get("user_Id", "")
        Config.Http
            .dataApi
            .getCollectType(map)
            .compose(bindToLifecycle())//绑定生命周期避免内存泄漏
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<HomeLabelResult>() {
                override fun onSuccess(data: HomeLabelResult) {
                    // An empty or missing list returns early, leaving any existing pages
                    // untouched.
                    if (Kits.XEmpty.check(data.list)) {
                        return
                    }
                    val mTabEntityList = ArrayList<String>()
                    val mFragmentList = ArrayList<Fragment>()
                    val mHomeLabelList = ArrayList<HomeLabel>()
                    data.list.forEach {
                        mTabEntityList.add(it.name)
                        mFragmentList.add(CollectListFragment.newInstance(it.typeId))
                    }
                    mHomeLabelList.addAll(data.list)
                    mViewPager.removeAllViews()
                    // Keeps every type's page loaded at once. For example, with 3 types the limit
                    // is 2, so from any tab the other two pages stay within range.
                    mViewPager.offscreenPageLimit = data.list.size - 1
                    mViewPagerFragmentAdapter = ViewPagerFragmentAdapter(
                        childFragmentManager,
                        mFragmentList,
                        mTabEntityList
                    )
                    mViewPager.adapter = mViewPagerFragmentAdapter
                    mTabLayout.setViewPager(mViewPager)

                    // The tab strip is made visible only when there are at least two types.
                    if (data.list.size > 1) {
                        mTabLayout.visibility = View.VISIBLE
                    }
                }
            })
    }

}
