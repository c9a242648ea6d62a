/*
 * Plain holder for one team entry's phone, size, name, status and image.
 */
package com.selretro.wisdom.empty

class Team {
    var phone: String = ""
    var teamSize: String = ""
    var name: String = ""
    var status: String = ""
    var image: String? = ""

    /**
     * Status codes 0, 1 and 2 all give the same label; any other value gives an empty string.
     */
    val statusName: String
        get() {
            return when(status){
                "0"-> "普通会员"
                "1"-> "普通会员"
                "2"-> "普通会员"
                else->""
            }
        }
}
