package com.selretro.wisdom.result

/**
 * 题库  vertu
 */
class TestEmpty {
    var id = ""
    var typeId = ""
    var image: String? = ""//配图
    var bannerImage: String? = ""//图标
    var name = ""// 名称
    var problem = ""//答题规则
    var presentation = "" //报告样例
    var describes: String? = ""
    /**
     * The only Int field; price, testNum and the other counts stay strings.
     */
    var collectFlag: Int = 0
    var price = ""
    var costPrice = ""
    var payType = ""
    var testNum = "" // 总测评次数
    var recommend = "" // 适用人群
    var introductionUrl: String = ""//测评详情
}
