package com.selretro.wisdom.result

import android.text.TextUtils

/**
 * 没有实体类接口给的 msg 和 code 生成的实体类
 */
open class BaseResult {
    var code = ""
    var msg = ""

    /**
     * Only the exact code "0" counts as success; an empty code fails.
     */
    val isSuccess: Boolean
        get() = TextUtils.equals(code, "0")
}
