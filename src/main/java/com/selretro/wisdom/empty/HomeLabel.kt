/*
 * Tab entry for a home label that can hold child labels in list, titled by name.
 */
package com.selretro.wisdom.empty

import com.flyco.tablayout.listener.CustomTabEntity
import java.io.Serializable

class HomeLabel :CustomTabEntity, Serializable {
    var payType = 0
    var id = ""
    var typeId = ""
    var name = ""
    var list: MutableList<HomeLabel> = arrayListOf()


    /**
     * Both icon getters always return 0.
     */
    override fun getTabSelectedIcon(): Int = 0
    override fun getTabUnselectedIcon(): Int = 0
    override fun getTabTitle(): String = name

}
