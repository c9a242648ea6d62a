/*
 * Shows one network image in a fragment, with the image path passed in through the arguments
 * bundle.
 */
package com.selretro.wisdom.ui.login

import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.os.Bundle
import com.selretro.wisdom.R
import kotlinx.android.synthetic.main.gudie_image.*

class ImageFragment : CommonFragment() {
    companion object {

        /**
         * Use this factory so the path is stored under the "image" key that bindEvent reads.
         */
        fun newInstances(path: String): ImageFragment {
            val fragment = ImageFragment()
            val bundle = Bundle()
            bundle.putString("image", path)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun contentViewId(): Int {
        return R.layout.gudie_image
    }

    override fun initData() {


    }

    override fun initView(savedInstanceState: Bundle?) {
    }

    override fun bindEvent() {
        // Without arguments or without the key, an empty path is handed to the loader.
        ILFactory.getLoader().loadNet(ivImage, arguments?.getString("image") ?: "", ILoader.Options.defaultOptions())

    }

}
