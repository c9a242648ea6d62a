/*
 * On a tap, takes the course the fragment has loaded and posts it to insertCourseCollection
 * through the fragment. In the callback given to postForCourse, it flips collectFlag and swaps the
 * button icon to match.
 */
package com.selretro.wisdom.ui.one

import android.view.View
import android.widget.ImageView
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config

/**
 * Collects or uncollects the loaded course and flips its icon.
 */
class CollectClickListener(private val fragment: ClassDetailFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Taps before a course has loaded do nothing.
        val classData = fragment.loadedCourse() ?: return
        fragment.postForCourse(classData, Config.Http.dataApi::insertCourseCollection) {
            // Any non-zero flag becomes 0: 0 → 1 shows icon_shoucang_xuanzhong, and 1 → 0 shows
            // icon_shoucang_moren.
            classData.collectFlag = if (classData.collectFlag == 0) 1 else 0
            fragment.view?.findViewById<ImageView>(R.id.collectBtn)?.setImageResource(
                if (classData.collectFlag == 0) R.mipmap.icon_shoucang_moren else R.mipmap.icon_shoucang_xuanzhong
            )
        }
    }
}
