package com.selretro.wisdom.ui.one

import android.view.View
import android.widget.ImageView
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config

/**
 * Collects or uncollects the loaded course and flips its icon.
 */
class CollectClickListener(private val f: ClassDetailFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        val classData = f.loadedCourse() ?: return
        f.postForCourse(classData, Config.Http.dataApi::insertCourseCollection) {
            classData.collectFlag = if (classData.collectFlag == 0) 1 else 0
            f.view?.findViewById<ImageView>(R.id.collectBtn)?.setImageResource(
                if (classData.collectFlag == 0) R.mipmap.icon_shoucang_moren else R.mipmap.icon_shoucang_xuanzhong
            )
        }
    }
}
