/*
 * Mutable course order record; price and payDate are kept as strings.
 */
package com.selretro.wisdom.empty

class ClassOrder {

    var courseId: String = ""
    var orderCode: String = ""
    var describes: String? = ""
    var image: String? = ""
    var price: String = ""
    var title: String = ""
    var payDate: String = ""
}
