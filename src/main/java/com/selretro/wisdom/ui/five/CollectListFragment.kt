/*
 * Lists the member's collected courses for one type and deletes them one at a time or all
 * together. newInstance puts the typeId into the arguments, and initData reads it back and loads
 * the list. initView wires the adapter so that a row tap opens the course detail and a delete tap
 * calls del. Both requests send the stored member id and are bound to the fragment's lifecycle.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.common.base.MSupportFragment
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.os.Bundle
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

class CollectListFragment :CommonFragment() {

    companion object{

        /**
         * Stores typeId in the fragment arguments, which are kept across recreation; initData
         * reads it back under the same key.
         */
        fun newInstance(typeId:String):CollectListFragment{
            val fragment=CollectListFragment()
            val bundle=Bundle()
            bundle.putString("typeId",typeId)
            fragment.arguments=bundle
            return fragment
        }
    }

    private lateinit var mVerticalAdapter: CollectAdapter

    private var typeId:String=""

    override fun initView(savedInstanceState: Bundle?) {

        mVerticalAdapter= CollectAdapter()
        requireView().findViewById<ListRecyclerView>(R.id.dataView).adapter=mVerticalAdapter
        requireView().findViewById<ListRecyclerView>(R.id.dataView).layoutManager= LinearLayoutManager(context)

        requireView().findViewById<ListRecyclerView>(R.id.dataView).setEmptyView(requireView().findViewById<View>(R.id.empty_view))
        // The parent fragment starts the detail page. With no parent, nothing opens, and a parent
        // that is not an MSupportFragment makes the cast throw.
        mVerticalAdapter.setOnItemClickListener(object : XBaseAdapter.OnItemClickListener<ClassData>{
            override fun onItemClick(item: ClassData, position: Int) {
                (parentFragment as MSupportFragment?)?.start(ClassDetailFragment.newInstances(item.id))
            }
        })
        // A row's delete button removes only that course. It passes the row's position so the row
        // can be dropped once the server agrees.
        mVerticalAdapter.setCallback(object : AdapterCallback<ClassData>{
            override fun itemViewClick(v: View, data: ClassData, position: Int) {
                del(position,data.id)
            }
        })
    }

    override fun initData() {

        typeId= arguments?.getString("typeId")?:""

        queryDataById()
    }

    /**
     * Sends every loaded id in one request. For ids 3 and 7 the builder holds "3,7,", and the
     * substring trims the last comma to give "3,7". The -1 tells del to clear the whole list. With
     * no data, nothing is sent.
     */
    fun delAll(){
        val delList= mVerticalAdapter.data
        if (delList!=null && !delList.isEmpty()){
            val delId=StringBuilder()
            mVerticalAdapter.data.forEach {
                delId.append(it.id).append(",")
            }
            del(-1,delId.substring(0,delId.length-1))
        }
    }

    private fun queryDataById(){
        val params=ArrayMap<String,Any>()
        params["memberId"]=Config.SP["user_Id",""]
        params["typeId"]=typeId
        Config.Http.dataApi.getCollectionCourse(params)
                .compose(this.bindToLifecycle())
                .compose(RxUtils.applySchedulers())
                .subscribe(object : XSubscriber<ClassDataResult>(){
                    override fun onSuccess(data: ClassDataResult) {
                        mVerticalAdapter.refresh(data.data)
                    }
                })
    }

    /**
     * On success, position -1 empties the adapter and any other position removes just that row.
     * When the server reports failure, its message is toasted and the list is left as it is.
     */
    private fun del(position:Int,ids:String){
        val params=ArrayMap<String,Any>()
        params["memberId"]=Config.SP["user_Id",""]
        params["ids"]=ids
        Config.Http.dataApi.deleteCollection(params)
                .compose(this.bindToLifecycle())
                .compose(RxUtils.applySchedulers())
                .subscribe(object : XSubscriber<BaseResult>(){
                    override fun onSuccess(data: BaseResult) {
                        if (data.isSuccess) {
                            if(position==-1) {
                                mVerticalAdapter.refresh(ArrayList())
                            }else{
                                mVerticalAdapter.removeData(position)
                            }
                        }else{
                            toast(data.msg)
                        }
                    }
                })
    }

    override fun contentViewId(): Int {
        return R.layout.collect_list_fragment
    }

    override fun bindEvent() {

    }
}
