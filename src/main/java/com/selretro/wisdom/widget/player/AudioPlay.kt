package com.selretro.wisdom.widget.player

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Audio player of the course detail: the same wrapped Jiaozi player, with the cover always shown
 * over the (unused) video surface, the title, play/pause and the progress bar kept visible, and
 * no full screen.
 */
class AudioPlay @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    MJPlayerView(context, attrs, MJAudioPlayer(context))

class MJAudioPlayer : MJPlayer {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        fullscreenButton.visibility = View.GONE
    }

    override fun setScreenNormal() {
        super.setScreenNormal()
        fullscreenButton.visibility = View.GONE
    }

    override fun setAllControlsVisiblity(
        topCon: Int, bottomCon: Int, startBtn: Int, loadingPro: Int,
        posterImg: Int, bottomPro: Int, retryLayout: Int
    ) {
        super.setAllControlsVisiblity(topCon, bottomCon, startBtn, loadingPro, View.VISIBLE, bottomPro, retryLayout)
    }

    // Controls never hide themselves.
    override fun changeUiToPlayingClear() = changeUiToPlayingShow()

    override fun changeUiToPauseClear() = changeUiToPauseShow()

    override fun startDismissControlViewTimer() {}
}
