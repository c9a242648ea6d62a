/*
 * Plain holder for a code, a message, a poster with a course id, start images and a day count.
 */
package com.selretro.wisdom.result

class AdResult {
    var code = ""
    var msg = ""
    var posterImage: PosterImage? = null
    var startImage: String? = ""
    var days = 0
    var startPoster: MutableList<String> = mutableListOf()

    data class PosterImage(var image: String?, var courseId: String?)
}
