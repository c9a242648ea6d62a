/*
 * Plays one video on its own page. The thumbnail URL, video URL and caption arrive through the
 * arguments that newInstance builds. initData sets up the player, loads the thumbnail into it,
 * starts playback and hides the player's touch-help layer. The return button, back press and view
 * destruction all call releaseAllVideos, so playback stops whichever way the page closes.
 */
package com.selretro.wisdom.ui.three

import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.selretro.wisdom.R
import kotlinx.android.synthetic.main.cycle_video_item.*

class CycleVideoFragment : CommonFragment() {

    // The scale type is set on these options in initData, before the thumbnail is loaded.
    private val option = ILoader.Options(android.R.color.black,android.R.color.black)

    override fun bindEvent() {
        ivReturn.setOnClickListener {
            mVideoPlay?.releaseAllVideos()
            pop()
        }
    }

    override fun initData() {
        val thumbImage = arguments?.getString("thumbImage")?:""
        val url = arguments?.getString("url")?:""
        val content = arguments?.getString("content")?:""
        // The player must be set up with the URL before startVideo is called. The title argument
        // is left empty.
        mVideoPlay.setUp(url ,"", mVideoPlay.SCREEN_NORMAL);
        option.scaleType = ImageView.ScaleType.FIT_CENTER
        ILFactory.getLoader().loadNet(mVideoPlay.thumbImageView, thumbImage, option)
        mVideoPlay.startVideo()
        mVideoPlay.rl_touch_help.visibility = View.GONE
        tvContent.text = content
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mVideoPlay?.releaseAllVideos()
    }

    // Returning true marks the back press as handled, so the fragment releases the video and pops
    // itself instead of relying on the default back behaviour.
    override fun onBackPressedSupport(): Boolean {
        mVideoPlay?.releaseAllVideos()
        pop()
        return true
    }

    override fun contentViewId(): Int  = R.layout.cycle_video_item

    override fun initView(savedInstanceState: Bundle?) {
    }

    companion object {
        /**
         * The argument keys here must match the ones initData reads. A missing argument is read
         * back as an empty string.
         */
        fun newInstance(thumbImage:String,url:String,content: String): CycleVideoFragment{
            val fragment = CycleVideoFragment()
            val args = Bundle(); args.putString("thumbImage",thumbImage)
            args.putString("url",url)
            args.putString("content",content)
            fragment.arguments = args
            return fragment
        }
    }
}
