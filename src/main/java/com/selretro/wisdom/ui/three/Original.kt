/*
 * Holds one post: author, time, title, like count and flag, and a mode that selects the adapter's
 * image or video layout.
 */
package com.selretro.wisdom.ui.three

class Original {
    var mode = 1
    var headUrl: String? = ""
    var id: String = ""
    var name: String = ""
    var createDate: Long = 0
    var title: String = ""
    var imageList = mutableListOf<Resource>()
    var fabulous: Int = 0
    var fabulousFalg = 0

    class Resource {

        var image: String? = ""
        var urls: String? = ""

    }
}
