package com.selretro.wisdom.widget.player

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.Gravity
import android.view.Surface
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import cn.jzvd.JZDataSource
import cn.jzvd.JZMediaInterface
import cn.jzvd.JZMediaSystem
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import cn.jzvd.MJPlayListener

/**
 * Video player of the course detail and original pages: a JzvdStd wrapped in a FrameLayout, so
 * Jiaozi's static controls can be called on the instance.
 */
class SpedVideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    MJPlayerView(context, attrs, MJPlayer(context)) {

    /** Gesture help over the video, shown once per process until tapped. */
    val rl_touch_help: TextView = TextView(context).apply {
        text = "左右滑动调节进度\n左侧上下滑动调节亮度，右侧上下滑动调节音量\n点击关闭"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(0x99000000.toInt())
        visibility = if (touchHelpShown) GONE else VISIBLE
        setOnClickListener { visibility = GONE }
    }

    init {
        touchHelpShown = true
        addView(rl_touch_help, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun startVideo() {
        player.startVideo()
    }

    /** One of Jzvd.VIDEO_IMAGE_DISPLAY_TYPE_*; applies to every player. */
    fun setVideoImageDisplayType(type: Int) {
        Jzvd.setVideoImageDisplayType(type)
    }

    private companion object {
        var touchHelpShown = false
    }
}

/**
 * Instance API over one Jiaozi player. Jiaozi keeps a single current player; the static calls act
 * only when that is this view's player.
 */
open class MJPlayerView(context: Context, attrs: AttributeSet?, protected val player: MJPlayer) :
    FrameLayout(context, attrs) {

    @Suppress("PropertyName")
    val SCREEN_NORMAL: Int = Jzvd.SCREEN_NORMAL

    val thumbImageView: ImageView
        get() = player.posterImageView

    init {
        addView(player, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setUp(url: String, title: String, screen: Int) {
        player.setUp(url, title, screen)
    }

    fun releaseAllVideos() {
        if (isCurrent()) {
            Jzvd.releaseAllVideos()
        }
    }

    fun goOnPlayOnResume() {
        if (isCurrent() && player.startEnabled) {
            Jzvd.goOnPlayOnResume()
        }
    }

    fun goOnPlayOnPause() {
        if (isCurrent()) {
            Jzvd.goOnPlayOnPause()
        }
    }

    /** Leaves full screen; false when there is nothing to go back from. */
    fun backPress(): Boolean = isCurrent() && Jzvd.backPress()

    fun setSaveProgressEnabled(enable: Boolean) {
        Jzvd.SAVE_PROGRESS = enable
    }

    fun setPlayListener(listener: MJPlayListener) {
        player.playListener = listener
    }

    /** While disabled, a start tap reports startEnable(false) instead of playing. */
    fun setStartEnable(enable: Boolean) {
        player.startEnabled = enable
    }

    private fun isCurrent(): Boolean = Jzvd.CURRENT_JZVD === player
}

/**
 * JzvdStd with start gating and the MJPlayListener hooks. Public with a (Context) constructor,
 * because Jiaozi clones it by reflection for full screen.
 */
open class MJPlayer : JzvdStd {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    var playListener: MJPlayListener? = null
    var startEnabled = true
    private var started = false

    /** True (and reported) when starting is not allowed now. */
    private fun refuseStart(): Boolean {
        if (startEnabled) {
            return false
        }
        playListener?.startEnable(false)
        return true
    }

    override fun setUp(jzDataSource: JZDataSource?, screen: Int, mediaInterfaceClass: Class<*>?) {
        started = false
        super.setUp(jzDataSource, screen, MJMediaSystem::class.java)
    }

    override fun clickStart() {
        // Pausing is always allowed; starting or resuming only while enabled.
        if (state != Jzvd.STATE_PLAYING && refuseStart()) {
            return
        }
        super.clickStart()
    }

    override fun startVideo() {
        if (refuseStart()) {
            return
        }
        mediaInterface?.release()
        super.startVideo()
        // Prepare at once instead of waiting for the TextureView's surface, which never comes
        // while the surface is covered or not drawn (audio); MJMediaSystem attaches it later.
        mediaInterface?.prepare()
    }

    override fun onPrepared() {
        super.onPrepared()
        // Jiaozi waits for the first video frame (or an audio file extension) to enter PLAYING.
        if (state == Jzvd.STATE_PREPARED && !preloading) {
            onStatePlaying()
        }
    }

    override fun onStatePlaying() {
        super.onStatePlaying()
        if (!started) {
            started = true
            playListener?.onStart()
        }
    }

    override fun onStateAutoComplete() {
        super.onStateAutoComplete()
        started = false
    }

    override fun onProgress(progress: Int, position: Long, duration: Long) {
        super.onProgress(progress, position, duration)
        // Jiaozi's timer also ticks while paused.
        if (state == Jzvd.STATE_PLAYING) {
            playListener?.currentTime(position)
        }
    }
}

/**
 * MediaPlayer back end that is prepared by MJPlayer.startVideo and only takes the surface here.
 */
class MJMediaSystem(jzvd: Jzvd) : JZMediaSystem(jzvd) {

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        val saved = JZMediaInterface.SAVED_SURFACE
        if (saved != null) {
            jzvd.textureView.setSurfaceTexture(saved)
            return
        }
        JZMediaInterface.SAVED_SURFACE = surface
        val handler = mMediaHandler
        if (handler == null) {
            prepare()
        } else {
            handler.post {
                try {
                    mediaPlayer?.setSurface(Surface(surface))
                } catch (e: IllegalStateException) {
                    // released meanwhile
                }
            }
        }
    }
}
