/*
 * Lists the current member's learned courses of one type, opens the course detail through the
 * parent fragment when a row is tapped, and deletes one row or all rows through the same server
 * call. The type comes in through newInstance and is read back in initData just before the first
 * query. mVerticalAdapter is lateinit and created in initView, so it must exist before any query
 * or delete result is handled. delAll is public and does nothing when the list is empty.
 */
package com.selretro.wisdom.ui.five

import android.os.Bundle
import android.majiaqi.lib.common.base.MSupportFragment
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.view.View
import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager
import com.selretro.wisdom.R
import com.selretro.wisdom.base.AdapterCallback
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.ClassData
import com.selretro.wisdom.result.BaseResult
import com.selretro.wisdom.result.ClassDataResult
import com.selretro.wisdom.ui.one.ClassDetailFragment
import com.selretro.wisdom.widget.ListRecyclerView

class LearnListFragment : CommonFragment() {

    companion object {
        /**
         * The typeId goes into the arguments bundle under the key that initData reads, so it is
         * kept when the system re-creates the fragment.
         */
        fun newInstance(typeId: String): LearnListFragment {
            val fragment = LearnListFragment()
            fragment.arguments = Bundle().apply {
                putString("typeId", typeId)
            }
            return fragment
        }
    }

    private var typeId: String = ""
    private lateinit var mVerticalAdapter: CollectAdapter

    override fun contentViewId(): Int = R.layout.collect_list_fragment

    override fun initView(savedInstanceState: Bundle?) {
        mVerticalAdapter = CollectAdapter()

        requireView().findViewById<ListRecyclerView>(R.id.dataView).adapter = mVerticalAdapter
        requireView().findViewById<ListRecyclerView>(R.id.dataView).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<ListRecyclerView>(R.id.dataView).setEmptyView(
            requireView().findViewById(R.id.empty_view)
        )

        // The detail screen is started from the parent fragment, cast to MSupportFragment; when
        // there is no parent fragment, the ?. call skips the start.
        mVerticalAdapter.setOnItemClickListener(object : XBaseAdapter.OnItemClickListener<ClassData> {

            override fun onItemClick(item: ClassData, position: Int) {
                (parentFragment as MSupportFragment?)?.start(ClassDetailFragment.newInstances(item.id))
            }
        })

        // Single-item delete. Only that row is removed once the server confirms, found again by its
        // id, as earlier deletes may have moved it.
        mVerticalAdapter.setCallback(object : AdapterCallback<ClassData> {
            override fun itemViewClick(v: View, data: ClassData, position: Int) {
                del(position, data.id)
            }
        })

    }

    override fun bindEvent() {

    }

    override fun initData() {
        typeId = arguments?.getString("typeId") ?: ""
        queryDataById()
    }

    /**
     * Joins every row id with commas and drops the trailing comma. For example, ids 4, 7 and 9
     * give "4,7,9". It then sends them in one request with position -1, so a successful delete
     * clears the whole list.
     */
    fun delAll() {
        val data = mVerticalAdapter.data
        // The early return also keeps substring from getting an end index of -1 on an empty
        // builder.
        if (data == null || data.isEmpty()) {
            return
        } else {
            val builder = StringBuilder()
            mVerticalAdapter.data.forEach {
                builder.append(it.id).append(",")
            }
            del(-1, builder.substring(0, builder.length - 1))
        }
    }

    private fun queryDataById() {
        val arrayMap = ArrayMap<String, Any>()
        arrayMap["memberId"] = Config.SP["user_Id", ""]
        // typeId limits the result to the type this fragment was created for.
        arrayMap["typeId"] = typeId
        Config.Http.dataApi.getLeanCourse(arrayMap)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<ClassDataResult>() {
                override fun onSuccess(data: ClassDataResult) {
                    // The response's data replaces whatever rows were shown before.
                    mVerticalAdapter.refresh(data.data)
                }

            })
    }

    /**
     * Position -1 means all rows; otherwise the row with the id ids is dropped. The list changes
     * only after the server reports success, otherwise the message is toasted.
     */
    private fun del(position: Int, ids: String) {
        val arrayMap = ArrayMap<String, Any>()
        arrayMap["memberId"] = Config.SP["user_Id", ""]
        // ids is either one row's id or the comma-joined list built by delAll.
        arrayMap["ids"] = ids
        Config.Http.dataApi.deleteLean(arrayMap)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<BaseResult>() {

                override fun onSuccess(data: BaseResult) {
                    if (data.isSuccess) {
                        if (position == -1) {
                            // all items were deleted, so clear the list
                            mVerticalAdapter.refresh(mutableListOf())
                        } else {
                            mVerticalAdapter.removeData(mVerticalAdapter.data.indexOfFirst { it.id == ids })
                        }
                    } else {
                        toast(data.msg)
                    }
                }

            })
    }
}
