/*
 * Bus event whose tag is the payType given at construction.
 */
package com.selretro.wisdom.empty

import android.majiaqi.lib.common.event.IBus

class RxVipNotice(var payType: Int): IBus.AbsEvent() {
    override fun getTag(): Int = payType

}
