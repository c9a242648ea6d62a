/*
 * Shows a lock-screen activity over the keyguard with the current time and date, and plays the
 * current audio item from Config through a MediaPlayer fed by a cache proxy URL. A phone-state
 * listener stops playback when a call rings and restarts it once the call goes idle. That listener
 * shares isCellPlay and currentPosition with the start and stop buttons. Every start runs reset
 * and then play, so the player can take a new data source. Sliding the layout away or destroying
 * the activity releases the player, and onDestroy also unregisters the listener.
 */
package com.selretro.wisdom.lock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.log.XLog
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.widget.SlidingFinishLayout
import kotlinx.android.synthetic.main.activity_lock.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LockActivity : AppCompatActivity(), SlidingFinishLayout.OnSlidingFinishListener {
    /**
     * Options for the cover thumbnail: two black color resources, and center-crop scaling.
     */
    private val option = ILoader.Options(android.R.color.black, android.R.color.black).scaleType(ImageView.ScaleType.CENTER_CROP)
    /**
     * Created on first use. It is released on slide-finish and in onDestroy, so it cannot be
     * played after either.
     */
    private val mMediaPlayer: MediaPlayer by lazy {
        MediaPlayer()
    }
    /**
     * True only while a ringing call has stopped playback, so the idle state knows to restart it.
     * The start and stop buttons clear it.
     */
    private var isCellPlay: Boolean = false
    /**
     * Position in milliseconds, saved on ring or stop and sought to after the next prepare.
     * Completion sets it back to 0.
     */
    private var currentPosition: Int = 0
    /**
     * Kept so onDestroy can unregister this same listener.
     */
    private var phoneStateListener: PhoneStateListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These flags let the window show above the keyguard, wake the screen and keep it on.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        fullScreen(this)
        setContentView(R.layout.activity_lock)
        initView()
    }

    /**
     * True shows the stop button and false shows the start button.
     */
    private fun showPlayBtn(playing: Boolean) {
        if (playing) {
            btnStart.visibility = View.GONE
            btnStop.visibility = View.VISIBLE
        } else {
            btnStart.visibility = View.VISIBLE
            btnStop.visibility = View.GONE
        }
    }

    private fun initView() {
        val timeView: TextView = findViewById(R.id.lock_time)
        val dateView: TextView = findViewById(R.id.lock_date)
        val lock = findViewById<SlidingFinishLayout>(R.id.lock_root)
        lock.setOnSlidingFinishListener(this)

        // One format call gives both texts, joined by "-". For 14:05 on 7 March it gives
        // "14:05-3月07日" plus the weekday, which splits into "14:05" and the date part.
        val format = SimpleDateFormat("HH:mm-M月dd日 E", Locale.CHINESE)
        val date = format.format(Date())
        val dates = date.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        timeView.text = dates[0]
        dateView.text = dates[1]

        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        telephonyManager?.listen(object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                super.onCallStateChanged(state, incomingNumber)
                when (state) {
                    // Only a ring that interrupts active playback is recorded; other states change
                    // nothing.
                    TelephonyManager.CALL_STATE_RINGING -> if (mMediaPlayer.isPlaying) {
                        currentPosition = mMediaPlayer.currentPosition
                        mMediaPlayer.stop()
                        isCellPlay = true
                        showPlayBtn(true)
                    }
                    // Restarts only if the ring had stopped playback. Reset is needed because
                    // setDataSource requires an idle player.
                    TelephonyManager.CALL_STATE_IDLE -> if (isCellPlay) {
                        isCellPlay = false
                        mMediaPlayer.reset()
                        play()
                    }
                    else -> {
                    }
                }
            }
        }.also { phoneStateListener = it }, PhoneStateListener.LISTEN_CALL_STATE)
        btnStop.setOnClickListener {
            if (mMediaPlayer.isPlaying) {
                currentPosition = mMediaPlayer.currentPosition
                mMediaPlayer.stop()
                // Saving the position lets a later restart resume where it was stopped. The end of
                // a call does not undo the user's stop.
                isCellPlay = false
                showPlayBtn(false)
            }
        }

        // Reloads the current item from scratch; the prepared listener then resumes at
        // currentPosition.
        btnStart.setOnClickListener {
            isCellPlay = false
            mMediaPlayer.reset()
            play()
        }
        initDataAndPlay()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        XLog.e("onNewIntent")
    }

    override fun onSlidingFinish() {
        mMediaPlayer.release()
        finish()
    }

    override fun onBackPressed() {
        // Back is ignored on the lock screen
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops call-state updates, so no call reaches this closed screen or its released player.
        phoneStateListener?.let { (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.listen(it, PhoneStateListener.LISTEN_NONE) }
        mMediaPlayer.release()
    }

    /**
     * API 19
     * @param activity activity
     */
    private fun fullScreen(activity: Activity) {
        // Below KitKat the window is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = activity.window
                val decorView = window.decorView
                // From Lollipop on, content is laid out behind a transparent status bar; KitKat
                // uses the translucent status flag instead.
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                //设置状态栏颜色
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
            } else {
                val window = activity.window
                val attributes = window.attributes
                attributes.flags = attributes.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                window.attributes = attributes
            }
        }
    }

    /**
     * Runs once while the screen is built, starting the current item fresh.
     */
    private fun initDataAndPlay() {
        XLog.e("initDataAndPlay")
        isCellPlay = false
        mMediaPlayer.reset()
        play()
    }

    /**
     * Does nothing when Config has no current audio item.
     */
    private fun play() {
        val mediaData = Config.getCurrentAudioData()
        if (mediaData != null) {
            val thumb = mediaData.thumbImage
            val url = mediaData.audioUrl
            ILFactory.getLoader().loadCorner(thumb, iv_audio, Config.imageRound, option)
            tv_audio_name.text = mediaData.title
            showPlayBtn(false)
            try {
                // Playback reads through the cache proxy URL, not the raw audio URL.
                val proxyUrl = Config.Cache.getProxy().getProxyUrl(url)
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
                mMediaPlayer.setDataSource(proxyUrl)
                // Preparation is asynchronous. The prepared listener starts playback, seeks to
                // currentPosition and shows the stop button.
                mMediaPlayer.prepareAsync()
                mMediaPlayer.setOnPreparedListener { mp ->
                    mp.start()
                    mp.seekTo(currentPosition)
                    showPlayBtn(true)
                }
                mMediaPlayer.setOnCompletionListener { mp ->
                    //播放完成一集后，还原播放位置
                    currentPosition = 0
                    showPlayBtn(false)
                    // Returns the player to idle so the next play() can set a data source.
                    mp.reset()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
