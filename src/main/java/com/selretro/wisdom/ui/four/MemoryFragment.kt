/*
 * Shows a two-list school search screen where each list opens a school's introduction page when
 * tapped. A location fix, a city picked in the picker, the Enter key in the search box and a pull
 * on the refresh layout all lead to queryData through refreshLayout.startRefresh(). The shared
 * currCity field holds the chosen region. It is set by the location callback or the picker, and
 * queryData reads it to build its request. The location listener is registered in initData and
 * removed in onDestroy with the same instance.
 */
package com.selretro.wisdom.ui.four

import android.content.Context
import android.location.LocationManager
import android.majiaqi.lib.common.base.MSupportFragment
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.common.imp.ISimpleCallback
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.os.Bundle
import android.view.KeyEvent
import android.view.View

import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.School
import com.selretro.wisdom.result.SchoolResult
import com.selretro.wisdom.tools.LocationHelper
import com.selretro.wisdom.tools.refreshStyle
import com.selretro.wisdom.ui.login.BaseWebActivity
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zaaach.citypicker.CityPicker
import com.zaaach.citypicker.adapter.OnPickListener
import com.zaaach.citypicker.model.City
import com.zaaach.citypicker.model.HotCity
import com.zaaach.citypicker.model.LocatedCity

import java.util.ArrayList

import kotlinx.android.synthetic.main.memory_main_fragment.*

class MemoryFragment : CommonFragment() {
    // Shows the recruit list of each response in dataView.
    private lateinit var mMemoryAdapter: MemoryAdapter
    // Shows the district list of each response in dataView1.
    private lateinit var mMemoryAdapter1: MemoryAdapter
    lateinit var mCityPicker :CityPicker
    // Last city from location or the picker, or null until one arrives. queryData then sends an
    // empty region.
    var currCity: LocatedCity?= null
    override fun contentViewId(): Int = R.layout.memory_main_fragment

    // Views' initialization here
    override fun initView(savedInstanceState: Bundle?) {
        mMemoryAdapter = MemoryAdapter()
        dataView.adapter = mMemoryAdapter
        dataView.layoutManager = LinearLayoutManager(context)
        dataView.isNestedScrollingEnabled = false
        dataView.setEmptyView(empty_view)
        mMemoryAdapter.setOnItemClickListener(object : XBaseAdapter.OnItemClickListener<School>{
            override fun onItemClick(item: School, position: Int) {
                startActivity(BaseWebActivity.newInstance(item.name, item.introductionUrl))
            }
        })
        mMemoryAdapter1 = MemoryAdapter()
        dataView1.adapter = mMemoryAdapter1
        dataView1.layoutManager = LinearLayoutManager(context)
        dataView1.isNestedScrollingEnabled = false
        dataView1.setEmptyView(empty_view1)
        mMemoryAdapter1.setOnItemClickListener(object : XBaseAdapter.OnItemClickListener<School>{
            override fun onItemClick(item: School, position: Int) {
                startActivity(BaseWebActivity.newInstance(item.name, item.introductionUrl))
            }
        })
        // The refresh listener only calls queryData, so startRefresh() elsewhere acts as the
        // single entry point for loading.
        refreshLayout.refreshStyle(true, false)
        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter(){
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                queryData()
            }
        })

        mCityPicker = CityPicker.from(this)

        cityPickerBtn.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                // The picker opens only if the GPS or network provider is on. Otherwise a toast is
                // shown.
                if(isLocServiceEnable()) {
                    val hotCities = ArrayList<HotCity>()
                    hotCities.add(HotCity("北京", "北京", "101010100")) //code为城市代码
                    hotCities.add(HotCity("上海", "上海", "101020100"))
                    hotCities.add(HotCity("济南", "山东", "101280101"))
                    hotCities.add(HotCity("深圳", "广东", "101280601"))
                    hotCities.add(HotCity("杭州", "浙江", "101210101"))
                    mCityPicker
                        .setLocatedCity(currCity)
                        .setHotCities(hotCities)
                        .setOnPickListener(object : OnPickListener {
                            override fun onPick(position: Int, data: City) {
                                // The label updates before the check below, so a pick with an
                                // empty province or name changes the text but leaves currCity and
                                // the lists as they were.
                                cityPickerBtn.text ="记忆点：${data.province}${data.name}"
                                if (!data.province.isNullOrEmpty() && !data.name.isNullOrEmpty()) {
                                    currCity = LocatedCity(data.name, data.province, data.code)
                                    refreshLayout.startRefresh()
                                }
                            }
                            override fun onCancel() {

                            }
                            override fun onLocate() {

                            }
                        }).show()
                }else{
                    toast("请检查开启位置开关以及位置信息相关权限是否允许")
                }
            }

        })
    }

    // Returns true when at least one of the GPS or network providers is enabled. It does not check
    // permissions.
    fun isLocServiceEnable():Boolean {
        var  locationManager:LocationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        var  network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        return  (gps || network)
    }

    override fun bindEvent() {
        searchKey.setOnKeyListener(object : View.OnKeyListener{
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Reacting only to ACTION_UP gives one refresh per Enter press, not one for the
                // down event as well.
                if (event!!.action == KeyEvent.ACTION_UP &&keyCode == KeyEvent.KEYCODE_ENTER){
                    refreshLayout.startRefresh()
                }
                // Returning false leaves the key event unconsumed, so the text field still handles
                // it.
                return false
            }

        })
        // Opens the full list with argument "1" on the parent fragment's stack. Nothing happens
        // when there is no parent fragment.
        btnMore.setOnClickListener {
            (parentFragment as MSupportFragment?)?.start(AllSchoolFragment.newInstance("1"))
        }
        btnMore1.setOnClickListener {
            (parentFragment as MSupportFragment?)?.start(AllSchoolFragment.newInstance("2"))
        }
    }

    override fun initData() {
        // Starts location updates. Each result goes to locationListener, which sets currCity and
        // triggers a refresh.
        LocationHelper.start(locationListener)
    }
    // Requests the first page (page 0) with at most 3 schools. For example, province "A" and name
    // "B" give region "AB".
    private fun queryData() {
        val params = ArrayMap<String, Any>()
        params["page"] = 0
        params["limit"] = 3
        params["searchKey"] = searchKey.text.toString()
        params["region"] = "${currCity?.province ?: ""}${currCity?.name ?: ""}"
        // bindToLifecycle ties the request to this fragment's lifecycle, and applySchedulers sets
        // the threads it runs on.
        Config.Http.dataApi.getSchoolList(params)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<SchoolResult>() {
                override fun onSuccess(data: SchoolResult) {
                    mMemoryAdapter.refresh(data.recruit)
                    mMemoryAdapter1.refresh(data.district)
                    // The spinner is finished on both success and failure, so a failed request
                    // does not leave the layout stuck refreshing.
                    refreshLayout?.finishRefreshing()
                }

                override fun onFail(error: NetError) {
                    super.onFail(error)
                    refreshLayout?.finishRefreshing()
                }
            })
    }
    // Initialized at construction, so it exists before initData hands it to LocationHelper.
    private val locationListener = LocationHelper.buildListener(object : ISimpleCallback<LocatedCity> {
        override fun result(data: LocatedCity) {
            cityPickerBtn.text ="记忆点：${data.province}${data.name}"
            currCity = data
            refreshLayout.startRefresh()
        }
    })
    override fun onDestroy() {
        super.onDestroy()
        // Stops the same listener instance that initData registered.
        LocationHelper.stop(locationListener)
    }
}
