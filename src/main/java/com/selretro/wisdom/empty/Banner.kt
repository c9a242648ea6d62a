/*
 * Mutable banner record holding id, image address, type and optional content.
 */
package com.selretro.wisdom.empty

class Banner(var bannerId: String = "",
             var bannerUrl:String = "",
             var bannerType:String = "",
             var content:String? = "") {
    /**
     * Takes only the URL; the other three fields get fixed descriptive texts rather than empty
     * strings.
     */
    constructor(bannerUrl: String):this("bannerId",bannerUrl,"跳转方式（web or detail）","webUrl or detailId")
}
