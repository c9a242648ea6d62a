/*
 * Shows the message centre: initView sets up the back button, the fixed title and a vertical list
 * with its empty view, and initData fetches the current member's notices and feeds them into
 * NoticeAdapter. The screen needs no event wiring, so bindEvent is empty. mNoticeAdapter is
 * lateinit, so a response handled before initView ran would throw.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.widget.ListRecyclerView

class MessageFragment : CommonFragment() {

    private lateinit var mNoticeAdapter: NoticeAdapter

    override fun contentViewId(): Int = R.layout.message_fragment
    override fun bindEvent() {

    }

    override fun initView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.ivReturn).setOnClickListener {
            pop()
        }
        requireView().findViewById<TextView>(R.id.tvPageName).text = "消息中心"
        mNoticeAdapter = NoticeAdapter()
        requireView().findViewById<ListRecyclerView>(R.id.dataView).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<ListRecyclerView>(R.id.dataView).adapter = mNoticeAdapter
        requireView().findViewById<ListRecyclerView>(R.id.dataView).setEmptyView(
            requireView().findViewById(R.id.empty_view)
        )
    }

    override fun initData() {
        queryData()
    }

    private fun queryData() {
        val arrayMap = ArrayMap<String, Any>()
        // Only the member id stored under user_Id is sent; when nothing is stored, the
        // empty-string default is sent instead.
        arrayMap["memberId"] = Config.SP["user_Id", ""]
        Config.Http.dataApi.getNoticeList(arrayMap)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<Notice.Result>() {
                override fun onSuccess(data: Notice.Result) {
                    // Rows come from the response's list. Only the success path is overridden, so
                    // failures go to XSubscriber and leave the list unchanged.
                    mNoticeAdapter.refresh(data.list)
                }

            })
    }
}
