/*
 * Version-check response; data holds the APkVersion, or null when absent.
 */
package com.selretro.wisdom.version

import com.selretro.wisdom.result.BaseResult

class APKResult: BaseResult() {

    val data: APkVersion? = null

}
