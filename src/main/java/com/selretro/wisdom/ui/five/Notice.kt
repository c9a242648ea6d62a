/*
 * Holds one notice row and the server result that wraps a list of them.
 */
package com.selretro.wisdom.ui.five

import com.selretro.wisdom.result.BaseResult

class Notice {
    var name: String = ""
    var headUrl: String? = ""
    var createDate: String = ""
    var noticeContent: String = ""

    class Result : BaseResult() {
        val list: List<Notice> = arrayListOf()
    }
}
