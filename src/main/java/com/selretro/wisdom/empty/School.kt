/*
 * Mutable school record; image may be null, other fields default empty.
 */
package com.selretro.wisdom.empty

class School {

    var id: String = ""
    var name: String = ""
    var region: String = ""
    var address: String = ""
    var image: String? = ""
    var introductionUrl: String = ""

}
