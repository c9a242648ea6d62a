/*
 * Holds one web text entry: an id, its problems text and an introduction URL.
 */
package com.selretro.wisdom.empty

class TextWebData {
    var id: String = ""
    var problems: String = ""
    var introductionUrl: String = ""
}
