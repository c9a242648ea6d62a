/*
 * Bus event whose tag is the status code, so subscribers can filter on it.
 */
package com.selretro.wisdom.wxapi

import android.majiaqi.lib.common.event.IBus

class RxBusWx(val status: Int): IBus.AbsEvent() {
    override fun getTag(): Int {
        return status
    }
}
