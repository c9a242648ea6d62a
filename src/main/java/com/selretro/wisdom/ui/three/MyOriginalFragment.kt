/*
 * Shows the posts fetched for the stored user id as a paged list, under a header with that user's
 * profile, membership label, trial days and a copyable promo code. initView wires the back button,
 * the refresh layout and the list. initData then loads the profile and starts a refresh, whose
 * callback resets page and calls queryData. Pull-to-refresh and load-more both go through
 * queryData, which sends the shared page and limit fields and, when the reply arrives, either
 * replaces or appends the list rows depending on page. queryUserInfo fills the header separately
 * and hides it when no member comes back.
 */
package com.selretro.wisdom.ui.three

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.config.Config.SP
import com.selretro.wisdom.config.Config.Http.dataApi
import com.selretro.wisdom.result.UserResult
import com.selretro.wisdom.tools.refreshStyle
import com.selretro.wisdom.widget.ListRecyclerView
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout

class MyOriginalFragment : CommonFragment() {


    override fun contentViewId(): Int {
        return R.layout.my_original_fragment
    }

    override fun initView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.ivReturn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                pop()
            }
        })
        requireView().findViewById<TextView>(R.id.tvPageName).text = "我的原创"

        refreshStyle(requireView().findViewById(R.id.refreshLayout),true,true)
        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener(object : RefreshListenerAdapter(){
                override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                    super.onRefresh(refreshLayout)
                    // Resetting page to 0 makes onSuccess replace the adapter's rows and end the
                    // pull-down spinner instead of appending.
                    page=0
                    queryData()
                }

                override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                    super.onLoadMore(refreshLayout)
                    // page is raised before the request is sent, so queryData already asks for the
                    // next page.
                    page++
                    queryData()
                }
            })

        // The adapter must exist before initData starts the first refresh, because the query's
        // onSuccess writes into this lateinit field.
        mMyOriginalAdapter = MyOriginalAdapter()
        requireView().findViewById<ListRecyclerView>(R.id.dataView).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<ListRecyclerView>(R.id.dataView).adapter = mMyOriginalAdapter
        // Tapping a video row opens CycleVideoFragment with the thumbnail, video url and post text
        // that the adapter hands over.
        mMyOriginalAdapter.setCallback(object : MyOriginalAdapter.VideoCallback{
            override fun onPlay(thumbImage: String, url: String, content: String) {
                start(CycleVideoFragment.newInstance(thumbImage,url,content))
            }

        })
        requireView().findViewById<ListRecyclerView>(R.id.dataView).setEmptyView(requireView().findViewById(R.id.empty_view))
    }



    override fun initData() {
        // The header query and the list refresh run independently, and neither waits for the
        // other.
        queryUserInfo()
        // startRefresh is expected to fire the onRefresh callback set in initView, so that
        // listener must already be registered.
        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).startRefresh()
    }

    /**
     * limit is both the page size sent to the server and the threshold for keeping load-more on.
     */
    private var limit=10
    /**
     * Zero-based page index shared by the refresh callbacks and queryData; it is read again when a
     * reply arrives, so its value at that moment decides between replace and append.
     */
    private var page = 0
    private lateinit var mMyOriginalAdapter:MyOriginalAdapter


    private fun queryData(){
        val map=ArrayMap<String,Any>().apply {
            put("typeId","")
            put("searchKey","")
            // memberId and myMemberId both carry the stored user id, falling back to an empty
            // string when none is stored.
            put("memberId",SP.get("user_Id", ""))
            put("myMemberId",SP.get("user_Id", ""))
            put("page",page)
            put("limit",limit)
        }
        // The request is bound to this fragment's lifecycle through bindToLifecycle before it is
        // subscribed.
        dataApi.getOriginalList(map)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<OriginalResult>() {
                override fun onSuccess(data: OriginalResult) {
                    // Page 0 replaces the rows and ends the pull-down spinner; any higher page
                    // appends the rows and ends the load-more spinner.
                    if (page==0) {
                        mMyOriginalAdapter.refresh(data.data)
                        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                    } else {
                        mMyOriginalAdapter.append(data.data)
                        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
                    }


                    if (data.isSuccess) {
                        // A full page keeps load-more on: with limit 10, a reply of 10 rows leaves
                        // it enabled, while a reply of 7 rows turns off both auto and manual
                        // load-more.
                        val isLoadMoreEnable = data.data.size >= limit
                        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)
                            .setAutoLoadMore(isLoadMoreEnable)
                        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)
                            .setEnableLoadmore(isLoadMoreEnable)
                    }
                }

                override fun onFail(error: NetError) {
                    super.onFail(error)
                    // Both spinners are stopped, since the failed call may have come from either a
                    // refresh or a load-more.
                    requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                    requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
                    // A failed load-more gives its page back, so the next one asks for it again.
                    if (page > 0) page--
                }
            })
    }


    /**
     * 查询用户信息
     */
    private fun queryUserInfo(){
        val map= ArrayMap<String,Any>().apply {
            put("memberId",SP.get("user_Id", ""))
        }
        dataApi.queryMemberNews(map)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<UserResult>() {
                override fun onSuccess(data: UserResult) {
                    if (data.isSuccess&&data.member != null) {
                        // member was checked for null just above; this local user is what the copy
                        // listener below captures.
                        val user = data.member!!

                        Config.SP.put("types", user.types)
                        ILFactory.getLoader().loadCorner(
                            user.headUrl ?: "",
                            requireView().findViewById(R.id.headViewF),
                            Config.imageRound,
                            ILoader.Options(
                                R.mipmap.icon_touxiang,
                                R.mipmap.icon_touxiang
                            )
                        )
                        // The account line shows the name, or the phone number when name is null.
                        requireView().findViewById<TextView>(R.id.userAccountView).text = user.name?:user.phone
                        // Status codes "0", "1" and "2" map to the three membership labels; any
                        // other status leaves the text empty.
                        requireView().findViewById<TextView>(R.id.message).text =
                            when(user.status){
                                "0"-> "普通会员"
                                "1"-> "vip会员"
                                "2"-> "联合创始人"
                                else->""
                            }
                        requireView().findViewById<TextView>(R.id.message1).text = "免费体验时间剩余${user.days}天"

                        requireView().findViewById<TextView>(R.id.promoCode).text = "我的推广码：${user.promoCode}"
                        // This listener is set again on each successful query and copies the promo
                        // code from that reply's member.
                        requireView().findViewById<TextView>(R.id.copyBtn).setOnClickListener(object : View.OnClickListener{
                            override fun onClick(v: View?) {
                                //获取剪贴板管理器：
                                val cm: ClipboardManager? =
                                    requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                                // 创建普通字符型ClipData
                                val mClipData: ClipData = ClipData.newPlainText(
                                    "Label", user.promoCode
                                )
                                // 将ClipData内容放到系统剪贴板里。
                                cm?.setPrimaryClip(mClipData)
                                toast("已复制到剪贴板")
                            }
                        })
                        // The header is shown only when the call succeeds and returns a member;
                        // otherwise it is hidden.
                        requireView().findViewById<RelativeLayout>(R.id.headLayout).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<RelativeLayout>(R.id.headLayout).visibility = View.GONE
                    }
                }
            })
    }

    override fun bindEvent() {

    }
}
