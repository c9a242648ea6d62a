/*
 * Tab entry returning its given title and icon ids; the one-argument constructor sets both icons
 * to 0.
 */
package com.selretro.wisdom.empty

import com.flyco.tablayout.listener.CustomTabEntity

class TabEntity(var title: String, var selectedIcon: Int, var unSelectedIcon: Int) : CustomTabEntity {
    constructor(title: String):this(title, 0, 0)
    override fun getTabUnselectedIcon(): Int = unSelectedIcon
    override fun getTabSelectedIcon(): Int = selectedIcon
    override fun getTabTitle(): String = title
}
