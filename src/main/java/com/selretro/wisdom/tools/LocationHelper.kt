/*
 * Gets the device's position from the platform LocationManager and turns it into a LocatedCity.
 * buildListener makes a listener that logs each fix and reverse-geocodes it to at most one
 * address. It then passes a LocatedCity to the callback, filling province, name and postal code
 * when they are present. start needs both location permissions; if either is denied it shows a
 * toast and returns. Otherwise it registers the listener with the GPS and network providers,
 * whichever the device lists. stop must get the same listener instance to remove it. The callback
 * runs on every fix, even when geocoding fails, and then receives the city with empty fields.
 */
package com.selretro.wisdom.tools

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.majiaqi.lib.XConf
import android.majiaqi.lib.common.imp.ISimpleCallback
import android.majiaqi.lib.log.XLog
import android.majiaqi.lib.tools.Kits
import android.majiaqi.lib.tools.other.ToastHelper
import android.os.Bundle
import android.text.TextUtils

import androidx.core.content.ContextCompat

import com.zaaach.citypicker.model.LocatedCity

import java.io.IOException
import java.util.ArrayList
import java.util.Locale

/**
 * Description: 定位帮助类
 */
object LocationHelper {

    /**
     * Read from XConf.context on each use, so it follows the application that is running.
     */
    private val locationManager: LocationManager
        get() = XConf.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * 实例化一个LocationListener对象
     */
    fun buildListener(callback: ISimpleCallback<LocatedCity>): LocationListener {
        return object : LocationListener {
            // 当位置发生变化时调用
            override fun onLocationChanged(location: Location) {
                val buffer = StringBuffer()
                buffer.append(Kits.XDate.getCurDateStr("yyyy-MM-dd HH:mm:ss"))
                buffer.append("\t原生定位信息：\n")
                buffer.append("\t")
                buffer.append("维度：" + location.latitude)
                buffer.append("\n")
                buffer.append("\t")
                buffer.append("经度：" + location.longitude)
                buffer.append("\n")
                buffer.append("\t")
                buffer.append("定位方式：" + location.provider)
                buffer.append("\n")
                XLog.e(buffer.toString())
                // An IOException from the geocoder becomes an empty list, so the callback still
                // gets an empty city instead of an error.
                val list: List<Address> = try {
                    val geocoder = Geocoder(XConf.context, Locale.getDefault())
                    geocoder.getFromLocation(location.latitude, location.longitude, 1)
                } catch (e: IOException) {
                    e.printStackTrace()
                    ArrayList<Address>()
                }

                // 定位信息
                val city = LocatedCity("", "", "")
                // When Kits.XEmpty.check reports the list as non-empty, only the first address is
                // used.
                if (!Kits.XEmpty.check(list)) {
                    val address = list[0]

                    // This address text goes into the buffer after XLog has already printed it.
                    buffer.append(Kits.XDate.getCurDateStr("yyyy-MM-dd HH:mm:ss"))
                    buffer.append("\t地址信息：\n")
                    // 省信息
                    val adminArea = address.adminArea
                    if (!TextUtils.isEmpty(adminArea)) {
                        buffer.append(adminArea)
                        city.province = adminArea
                    }
                    // 市信息
                    val locality = address.locality
                    if (!TextUtils.isEmpty(locality)) {
                        buffer.append(locality)
                        city.name = locality
                        // The postal code is set only together with a non-empty locality, so a
                        // result with a province but no city keeps an empty code.
                        city.code = address.postalCode
                    }
                }

                // With both providers registered, fixes from each one reach this callback
                // separately.
                callback.result(city)
            }

            // provider被用户关闭时调用
            override fun onProviderDisabled(provider: String) {
            }

            // provider被用户开启时调用
            override fun onProviderEnabled(provider: String) {
            }

            // provider状态变化时调用
            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            }
        }
    }

    /**
     * 停止定位
     */
    fun stop(locationListener: LocationListener) {
        // removeUpdates removes the listener from every provider it was registered with in start.
        locationManager.removeUpdates(locationListener)
    }

    /**
     * 开始定位
     */
    fun start(locationListener: LocationListener) {
        // Both coarse and fine location must be granted. Either denial stops start before any
        // provider is registered.
        if (ContextCompat.checkSelfPermission(XConf.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            ToastHelper.getDEFAULT().show("未授予位置权限，定位功能无法使用")
            return
        } else if (ContextCompat.checkSelfPermission(XConf.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            ToastHelper.getDEFAULT().show("未授予位置权限，定位功能无法使用")
            return
        }

        //GPS 定位方式
        if (locationManager.allProviders.indexOf(LocationManager.GPS_PROVIDER) >= 0) {
            // minTime is 5 ms and minDistance is 10 m. This overload delivers updates on the
            // calling thread's Looper, so start must be called from a thread that has one.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5, 10f, locationListener)
        }
        // 网络定位
        if (locationManager.allProviders.indexOf(LocationManager.NETWORK_PROVIDER) >= 0) {
            // The network provider gets the same listener, so one stop call ends both
            // registrations.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5, 10f, locationListener)
        }


    }
}
