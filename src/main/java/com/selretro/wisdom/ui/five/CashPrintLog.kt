/*
 * Holds one withdrawal record with every field kept as a string, plus CashPrintLogResult, which
 * carries the list the server returns.
 */
package com.selretro.wisdom.ui.five

import com.selretro.wisdom.result.BaseResult

class CashPrintLog {

    /** 提现ID */
    var id = ""

    /** 提现金额 */
    var cashPrice=""

    /** 提现状态  0 待审核  1已审核 */
    var status = ""

    /** 提现银行的卡号 */
    var bankCard = ""

    /** 提现银行名称 */
    var bankName = ""

    /** 提交提现的日期 */
    var createDate = ""

    /**
     * Only "0" and "1" get a label; any other status, including an empty one, gives an empty
     * string.
     */
    fun getStatusName(): String {
        return when (status) {
            "0" -> {
                "待审核"
            }
            "1" -> {
                "审核完成"
            }
            else -> ""
        }
    }


    class CashPrintLogResult :BaseResult(){
        var list:MutableList<CashPrintLog> = ArrayList()
    }
}
