/*
 * Builds the home screen's top level. It fetches the course type labels once and turns each label
 * into one pager page and one tab, then keeps the CommonTabLayout and the NoSlideViewPager on the
 * same index. A label without sub labels gets a HomeSubFragment list page, and a label with sub
 * labels gets a HomeSubTabFragment with its own tabs. The message, learning and search buttons
 * open their pages through the parent fragment. Views are looked up again on every use, so all
 * work here needs the fragment's view to exist.
 */
package com.selretro.wisdom.ui.one

import android.majiaqi.lib.common.base.MSupportFragment
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.common.fragment.ViewPagerFragmentAdapter
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.Kits
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.collection.ArrayMap
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.result.HomeLabelResult
import com.selretro.wisdom.ui.five.MessageFragment
import com.selretro.wisdom.ui.five.MyLearnListFragment
import com.selretro.wisdom.widget.NoSlideViewPager

import org.jetbrains.anko.find

class HomeMainFragment : CommonFragment() {


    override fun contentViewId(): Int {
        return R.layout.home_tab_main_fragment
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Tab taps move the pager, and the page listener below moves the tab back, so each control
        // keeps the other in step.
        view!!.find<CommonTabLayout>(R.id.mTabLayout).setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                view!!.find<NoSlideViewPager>(R.id.mViewPager).currentItem = position
            }

            override fun onTabReselect(position: Int) {

            }
        })
        view!!.find<NoSlideViewPager>(R.id.mViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Swipes or programmatic page changes update the selected tab, so the highlight
            // follows the visible page.
            override fun onPageSelected(position: Int) {
                view!!.find<CommonTabLayout>(R.id.mTabLayout).currentTab = position

            }
        })
    }


    override fun bindEvent() {
        // Each button starts its page on the parent fragment. If the parent is not an
        // MSupportFragment, the safe cast gives null and the tap does nothing.
        view!!.find<ImageView>(R.id.messageBtn).setOnClickListener {
            (parentFragment as? MSupportFragment)?.start(MessageFragment())
        }
        view!!.find<ImageView>(R.id.learnBtn).setOnClickListener {
            (parentFragment as? MSupportFragment)?.start(MyLearnListFragment())
        }
        view!!.find<TextView>(R.id.searchBtn).setOnClickListener {
            (parentFragment as? MSupportFragment)?.start(SearchClassFragment())
        }

    }

    override fun initData() {
        loadLabel()
    }

    /**
     * Requests the labels with an empty parameter map, tied to this fragment's lifecycle through
     * bindToLifecycle, and applies them in onSuccess.
     */
    private fun loadLabel() {

        Config.Http.getDataApi()
                .getCourseTypeList(ArrayMap<String, Any>())
                .compose(bindToLifecycle())
                .compose(RxUtils.applySchedulers())
                .subscribe(object : XSubscriber<HomeLabelResult>() {
                    override fun onSuccess(data: HomeLabelResult) {
                        // An empty label list shows a toast and returns before any adapter or tab
                        // data is set, so the pager and tab bar stay empty.
                        if (Kits.XEmpty.check(data.list)) {
                            toast("尚未添加分类")
                            return
                        }
                        val titles = arrayListOf<String>()
                        val fragments = arrayListOf<Fragment>()
                        val entities = arrayListOf<CustomTabEntity>()
                        // Titles and fragments are built in the order of data.list, and the same
                        // list is handed to the tab layout, so tab i always matches page i.
                        data.list.forEach {
                            titles.add(it.name)
                            // Labels without children get a plain list page, others get their own sub tabs
                            if (Kits.XEmpty.check(it.list)) {
                                fragments.add(HomeSubFragment.newInstances(it))
                            } else {
                                fragments.add(HomeSubTabFragment.newInstances(it))
                            }

                        }
                        entities.addAll(data.list)

                        view!!.find<NoSlideViewPager>(R.id.mViewPager).removeAllViews()
                        // The limit keeps every page alive once it is created. With 5 labels the
                        // limit is 4, enough to hold all pages besides the current one.
                        view!!.find<NoSlideViewPager>(R.id.mViewPager).offscreenPageLimit = data.list.size - 1
                        view!!.find<NoSlideViewPager>(R.id.mViewPager).adapter = ViewPagerFragmentAdapter(childFragmentManager, fragments, titles)
                        view!!.find<NoSlideViewPager>(R.id.mViewPager).setScanScroll(false)
                        view!!.find<CommonTabLayout>(R.id.mTabLayout).setTabData(entities)

                    }
                })


    }

}
