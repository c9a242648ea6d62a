/*
 * Shows the course categories under one grade type as a tab strip over a pager of fragments.
 * newInstance stores the type id in the arguments, and initData fetches the category labels for
 * it. The callback then builds one page per label and selects the page whose id matches the type
 * id. The tab listener and the page listener each move the other, so tapping a tab or swiping
 * keeps both in step.
 */
package com.selretro.wisdom.ui.one

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.common.fragment.ViewPagerFragmentAdapter
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.Kits
import android.os.Bundle
import android.text.TextUtils
import androidx.collection.ArrayMap
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.result.HomeLabelResult
import kotlinx.android.synthetic.main.home_all_class_fragment.*

class HomeAllClassFragment : CommonFragment() {

    companion object {
        /**
         * The type id goes in the arguments bundle so loadLabel can read it back, and a missing
         * argument is read as an empty string.
         */
        fun newInstance(typeId: String): HomeAllClassFragment {
            val instance = HomeAllClassFragment()
            val bundle = Bundle()
            bundle.putString("typeId", typeId)
            instance.arguments = bundle
            return instance
        }
    }

    override fun contentViewId(): Int = R.layout.home_all_class_fragment

    override fun initView(savedInstanceState: Bundle?) {
        mTabLayout.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                mViewPager.currentItem = position
            }

            override fun onTabReselect(position: Int) {

            }
        })
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                mTabLayout.currentTab = position
            }
        })
    }

    override fun bindEvent() {
        ivReturn.setOnClickListener { pop() }
    }

    override fun initData() {

        loadLabel()
    }

    private fun loadLabel() {
        val typeId = arguments?.getString("typeId") ?: ""
        val map = ArrayMap<String, Any>()
        map["typeId"] = typeId
        Config.Http.dataApi.getGradeCourseType(map)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<HomeLabelResult>() {
                override fun onSuccess(data: HomeLabelResult) {
                    // With no labels, the pager and tabs are left unset and only a toast is shown.
                    if (Kits.XEmpty.check(data.list)) {
                        toast("尚未添加分类")
                        return
                    }
                    val titleList = ArrayList<String>()
                    val list = ArrayList<Fragment>()
                    val labelList = ArrayList<CustomTabEntity>()
                    var indexNum = 0
                    for ((index, item) in data.list.withIndex()) {
                        titleList.add(item.name)
                        // Labels without sub-labels get a plain list page, others get a tabbed page
                        if (Kits.XEmpty.check(item.list)) {
                            list.add(HomeClassListFragment.newInstances(item))
                        } else {
                            list.add(HomeClassTabFragment.newInstances(item, typeId))
                        }
                        // Picks the starting page: for label ids [a, b, c] and typeId b, indexNum
                        // is 1. Without a match it stays 0, and with duplicate ids the last match
                        // wins.
                        if (TextUtils.equals(typeId, item.id)) {
                            indexNum = index
                        }
                    }
                    // The label items themselves serve as tab entities, so tab i lines up with
                    // page i and titleList[i].
                    labelList.addAll(data.list)
                    mViewPager.removeAllViews()
                    // One less than the page count, so with 3 labels the limit is 2 and every page
                    // stays created while switching.
                    mViewPager.offscreenPageLimit = data.list.size - 1
                    mViewPager.adapter = ViewPagerFragmentAdapter(childFragmentManager, list, titleList)
                    mViewPager.setScanScroll(false)
                    mTabLayout.setTabData(labelList)
                    // Set last, after the adapter and tabs exist; a change of page reaches
                    // onPageSelected, which moves the tab strip to match.
                    mViewPager.currentItem = indexNum
                }
            })
    }

}
