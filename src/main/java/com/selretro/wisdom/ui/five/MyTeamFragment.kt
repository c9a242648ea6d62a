/*
 * Lists the current member's member list, filtered by a status picked from a pop-up menu and by
 * the text typed into the search box. Every load goes through the refresh layout. startRefresh is
 * called from initData, from the Enter key and from each menu item, and the listener set in
 * initView then runs queryData. queryData sends memberId, status and the search text, then refills
 * the adapter. The fields status and mTeamAdapter are shared by these paths, so initView must
 * create the adapter before the first refresh result arrives.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.result.TeamResult
import com.selretro.wisdom.tools.refreshStyle
import com.selretro.wisdom.widget.ListRecyclerView
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout

class MyTeamFragment : CommonFragment() {

    override fun contentViewId(): Int {
        return R.layout.my_team_fragment
    }

    override fun bindEvent() {
        // Only the key-up of Enter starts a search, so one press gives one refresh, not two.
        // Returning false lets the EditText still handle the key itself.
        requireView().findViewById<EditText>(R.id.searchKey).setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).startRefresh()
            }
            false
        }
    }

    private lateinit var mTeamAdapter: TeamAdapter

    override fun initData() {
        // Starting the refresh, rather than calling queryData directly, shows the loading
        // indicator and goes through the listener set in initView.
        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).startRefresh()

    }

    override fun initView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.ivReturn).setOnClickListener {
            pop()
        }

        requireView().findViewById<ImageView>(R.id.moreMenusView).setOnClickListener {
            // Centres the menu under the icon, e.g. a 48px icon and a 200px menu give x = 24 - 100
            // = -76. The menu is measured first, as it has not been laid out before its first showing.
            menuPopupWindow.contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val x = it.width / 2 - menuPopupWindow.contentView.measuredWidth / 2
            mPopupHelper.showAsDropDown(menuPopupWindow, x,
                4, it, requireActivity())
        }

        mTeamAdapter = TeamAdapter()

        requireView().findViewById<ListRecyclerView>(R.id.dataView).layoutManager =
            LinearLayoutManager(requireActivity())

        requireView().findViewById<ListRecyclerView>(R.id.dataView).adapter = mTeamAdapter

        requireView().findViewById<ListRecyclerView>(R.id.dataView)
            .setEmptyView(requireView().findViewById(R.id.empty_view))

        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(
            object : RefreshListenerAdapter() {
                override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                    super.onRefresh(refreshLayout)
                    queryData()
                }
            })

        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).refreshStyle(
            true, false
        )
    }

    private val mPopupHelper: PopupHelper by lazy {
        PopupHelper()
    }

    /**
     * Status is empty until a menu item is picked, so the first load sends an empty status. After
     * that, the chosen value stays for every later refresh and search.
     */
    var status = ""

    // Each menu item filters the member list by its status and reloads it
    private val menuPopupWindow: PopupWindow by lazy {
        // The pop-up is built on the first tap of the menu icon. Its click handlers refer to
        // menuPopupWindow itself, which works only because they run after the lazy value has been
        // set.
        LayoutInflater.from(requireActivity()).inflate(R.layout.home_popup_menu, null).apply {
            findViewById<TextView>(R.id.tv_1).setOnClickListener {
                status = "0"
                requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).startRefresh()
                menuPopupWindow.dismiss()
            }
            findViewById<TextView>(R.id.tv_2).setOnClickListener {
                status = "1"
                requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).startRefresh()
                menuPopupWindow.dismiss()
            }
            findViewById<TextView>(R.id.tv_3).setOnClickListener {
                status = "2"
                requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).startRefresh()
                menuPopupWindow.dismiss()
            }
        }.let {
            mPopupHelper.buildPopMenus(requireActivity(), it)
        }
    }

    private fun queryData() {
        val map = ArrayMap<String, Any>()
        map["memberId"] = Config.SP.get("user_Id", "")
        map["status"] = status
        // The search text is read when the query runs, so an edit made without pressing Enter
        // still applies to the next pull or menu choice.
        map["searchKey"] = requireView().findViewById<EditText>(R.id.searchKey).text.toString()
        Config.Http.dataApi.myMemberList(map).compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers()).subscribe(object : XSubscriber<TeamResult>() {
                override fun onSuccess(data: TeamResult) {
                    data.run {
                        mTeamAdapter.refresh(data.list)
                        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                    }
                }

                override fun onFail(error: NetError) {
                    super.onFail(error)
                    // A failed request must also end the refresh, otherwise the loading indicator
                    // stays shown.
                    requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                }
            })
    }
}
