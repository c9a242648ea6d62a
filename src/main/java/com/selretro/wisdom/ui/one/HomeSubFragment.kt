/*
 * Shows the course list for one label. The label passed through newInstances gives the type id,
 * and a pull to refresh loads that type's course groups and banners into a HomeBaseAdapter list
 * and an MZBannerView carousel. initView wires the refresh listener, the list and the adapter
 * callbacks, and initData then reads the label and starts a refresh, which runs queryData. Item
 * taps, group "more" taps and banner taps all open pages through startPage. startPage walks up the
 * fragment tree to the fragment that hosts the home screen, whether this page sits directly in
 * HomeMainFragment or inside a HomeSubTabFragment.
 */
package com.selretro.wisdom.ui.one

import android.majiaqi.lib.common.base.MSupportFragment
import android.majiaqi.lib.common.event.BusProvider
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.Kits
import android.os.Bundle
import android.view.View

import androidx.cardview.widget.CardView
import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.Banner
import com.selretro.wisdom.empty.ClassData
import com.selretro.wisdom.empty.HomeLabel
import com.selretro.wisdom.empty.RxVipNotice
import com.selretro.wisdom.result.HomeDataResult
import com.selretro.wisdom.tools.refreshStyle
import com.selretro.wisdom.ui.login.BaseWebActivity
import com.selretro.wisdom.widget.ListRecyclerView
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhouwei.mzbanner.MZBannerView
import com.zhouwei.mzbanner.holder.MZHolderCreator
import com.zhouwei.mzbanner.holder.MZViewHolder

import org.jetbrains.anko.find

class HomeSubFragment : CommonFragment() {
    /**
     * This is the type id sent as typeId. It stays empty until initData finds a label argument.
     */
    private var queryType = ""


    companion object {
        /**
         * The label is stored as a Serializable under the key "label", and initData reads it back
         * from the same key.
         */
        fun newInstances(label: HomeLabel): HomeSubFragment {
            val fragment = HomeSubFragment()
            val bundle = Bundle()
            bundle.putSerializable("label", label)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Assigned in initView, which must have run before any queryData result arrives, since
     * onSuccess calls refresh on it.
     */
    private lateinit var mAdapter: HomeBaseAdapter


    override fun contentViewId(): Int {
        return R.layout.home_sub_fragment
    }

    override fun initView(savedInstanceState: Bundle?) {
        view!!.find<TwinklingRefreshLayout>(R.id.refreshLayout).refreshStyle(true, false)
        view!!.find<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                super.onRefresh(refreshLayout)
                // Every refresh, including the one initData starts, reloads the whole group list
                // and the banner set.
                queryData()
            }
        })
        mzBannerView = view?.find(R.id.mBannerView)


        mAdapter = HomeBaseAdapter()
        view!!.find<ListRecyclerView>(R.id.dataView).layoutManager = LinearLayoutManager(context)
        view!!.find<ListRecyclerView>(R.id.dataView).adapter = mAdapter
        view!!.find<ListRecyclerView>(R.id.dataView).setEmptyView(view!!.find<View>(R.id.empty_view))
        mAdapter.setAdapterEventListener(object : HomeBaseAdapter.AdapterEventListener {
            // A tapped course opens its detail by course id, and a group's more button opens the
            // full class list by group id, both through startPage.
            override fun onItemClick(data: ClassData, position: Int) {
                startPage(ClassDetailFragment.newInstances(data.id))
            }

            override fun onLoadMore(data: HomeDataResult.DataGroup) {
                startPage(HomeAllClassFragment.newInstance(data.groupId))
            }
        })


    }

    /**
     * The target host is the parent of HomeMainFragment: two levels up when this page sits
     * directly in HomeMainFragment's pager, and three levels up when it sits inside a
     * HomeSubTabFragment.
     */
    private fun startPage(fragment: MSupportFragment?) {
        // Inside a HomeSubTabFragment the hosting fragment sits one level further up
        if (parentFragment is HomeSubTabFragment) {
            (parentFragment?.parentFragment?.parentFragment as? MSupportFragment)?.start(fragment)
        } else {
            (parentFragment?.parentFragment as MSupportFragment?)?.start(fragment)
        }
    }

    override fun bindEvent() {
    }

    override fun initData() {

        // Without a label argument nothing is loaded and queryType stays empty.
        val data = arguments?.getSerializable("label") as HomeLabel?
        if (data != null) {
            queryType = data.id
            // Starts the refresh, whose listener set in initView calls queryData, so the load
            // depends on initView having run first.
            view!!.find<TwinklingRefreshLayout>(R.id.refreshLayout).startRefresh()
            // Posts the label's payType on the bus as an RxVipNotice each time this page's data is
            // initialised.
            BusProvider.getBus().post(RxVipNotice(data.payType))
        }
    }


    /**
     * Nullable and filled in initView, and every use goes through a safe call.
     */
    private var mzBannerView: MZBannerView<Banner>? = null

    private fun queryData() {

        val params = ArrayMap<String, Any>()
        // The member id is read from stored preferences under user_Id, and is an empty string when
        // none is stored.
        params.put("memberId", Config.SP.get("user_Id", ""))
        params.put("typeId", queryType)

        Config.Http.getDataApi()
                .getCourseList(params)
                .compose(bindToLifecycle())
                .compose(RxUtils.applySchedulers())
                .subscribe(object : XSubscriber<HomeDataResult>() {


                    override fun onSuccess(data: HomeDataResult) {
                        if (data.isSuccess) {
                            // Groups whose data list is empty are dropped, so the adapter only
                            // receives groups that have courses.
                            mAdapter.refresh(data.group.filter { !Kits.XEmpty.check(it.data) }.toMutableList())
                            var banner = arrayListOf<Banner>()
                            banner.addAll(data.bannerData)
                            // With no banners the card is hidden. Otherwise the card is shown and
                            // the carousel is rebuilt from this response.
                            if (Kits.XEmpty.check(banner)) {
                                view!!.find<CardView>(R.id.mBannerLayout).visibility = View.GONE
                            } else {
                                view!!.find<CardView>(R.id.mBannerLayout).visibility = View.VISIBLE
                                mzBannerView?.setPages(banner,
                                        object : MZHolderCreator<MZViewHolder<*>> {
                                            override fun createViewHolder(): HomeBannerViewHolder {
                                                // Each holder gets bannerCallback, so banner taps
                                                // route back to this fragment.
                                                return HomeBannerViewHolder(bannerCallback)
                                            }
                                        })
                                mzBannerView?.setDuration(4000)
                                // Looping is only turned on for two or more banners, so a single
                                // banner stays still.
                                mzBannerView?.setCanLoop(banner.size > 1)
                                mzBannerView?.start()
                            }
                            // The refresh indicator is finished on success, after toasting the
                            // message on a server-side failure, and on a network failure, so each
                            // outcome ends the spinner.
                            view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)?.finishRefreshing()


                        } else {
                            toast(data.msg)
                            view?.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)?.finishRefreshing()
                        }

                    }

                    override fun onFail(error: NetError) {
                        super.onFail(error)
                        view?.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)?.finishRefreshing()
                    }
                })


    }

    /**
     * Banner taps open class details through startPage, web banners in BaseWebActivity.
     */
    val bannerCallback = object : HomeBannerViewHolder.ActionCallback {
        override fun onMediaDetail(id: String) {
            startPage(ClassDetailFragment.newInstances(id))
        }

        override fun onWebDetail(url: String) {
            startActivity(BaseWebActivity.newInstance("", url))
        }

    }
}
