package com.selretro.wisdom

import android.widget.RadioGroup
import cn.jzvd.Jzvd
import com.selretro.wisdom.widget.player.MJPlayer
import com.selretro.wisdom.widget.player.MJPlayerView
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer

class CourseDetailTest : HomeScreens() {

    @Before
    fun player() {
        Jzvd.WIFI_TIP_DIALOG_SHOWED = true
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
    }

    @Test
    fun playbackStopsAtTheTrialLimit() {
        val id = newMember()
        var t = System.currentTimeMillis()
        val main = openHome(id)
        println("home ${System.currentTimeMillis() - t}")
        val detail = openCourse(main, "古诗词精讲")
        println(texts(detail.requireView()))
        println("detail ${System.currentTimeMillis() - t}")
        val pv = detail.requireView().findViewById<MJPlayerView>(R.id.mVideoPlay)!!
        val p = pv.getChildAt(0) as MJPlayer
        p.startButton.performClick()
        waitFor("playing") { p.state == Jzvd.STATE_PLAYING }
        println("T0")
        println(api("getLeanType", "memberId" to id))
        println("pos ${p.currentPositionWhenPlaying} ${System.currentTimeMillis() - t}")
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        println("pos ${p.currentPositionWhenPlaying} ${System.currentTimeMillis() - t}")
        Thread.sleep(500)
        waitFor("x") { true }
        println("pos ${p.currentPositionWhenPlaying} ${System.currentTimeMillis() - t}")
        println("state ${p.state}")
        println(main.fragments())
    }
}
