/*
 * Mutable record of one card's id, title, author and dates, with a nested result type carrying a
 * card list.
 */
package com.selretro.wisdom.empty

import com.selretro.wisdom.result.BaseResult

class CardData {

    var id: String = ""
    var title: String = ""
    var author: String = ""
    var createDate: String = ""

    var introductionUrl: String = ""
    var startDate: String = ""
    var endDate: String = ""

    /**
     * Adds a card list, starting empty, to what BaseResult carries.
     */
    class CardDataResult : BaseResult() {
        var list: MutableList<CardData> = arrayListOf()
    }

}
