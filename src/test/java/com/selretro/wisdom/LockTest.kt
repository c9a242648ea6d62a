/*
 * Tests the lock-screen player. A screen-off broadcast while the course detail is in audio mode
 * must start LockActivity, which shows the time, the date, the lesson name and its picture, with
 * start and stop buttons. The first test also checks that a phone call does not restart stopped
 * playback, and that sliding the screen away finishes the activity and drops its call listener. A
 * second test checks that after switching back to video mode, screen-off starts no LockActivity.
 * Before each test ShadowMediaPlayer knows only the proxied URL of the first lesson's audio.
 */
package com.selretro.wisdom

import android.content.Intent
import android.os.SystemClock
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.selretro.wisdom.config.Config as AppConfig
import com.selretro.wisdom.lock.LockActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@Config(qualifiers = "w360dp-h760dp")
class LockTest : HomeScreens() {

    /** The lesson's audio is playable only through the caching proxy. */
    @Before
    fun media() {
        // Builds the data source for the cache proxy's URL of the lesson file, which is the only
        // source given media info below.
        val proxied = DataSource.toDataSource(AppConfig.Cache.getProxy().getProxyUrl(server.baseUrl() + "/files/c1-1.mp3"))
        // Any other source gets null instead of 60 seconds of media, so direct playback of the
        // file URL does not get media info.
        ShadowMediaPlayer.setMediaInfoProvider { if (it == proxied) ShadowMediaPlayer.MediaInfo(60000, 0) else null }
    }

    /**
     * Sends a horizontal swipe at y 300 from x 10, moving by dx in two steps 50 ms apart.
     */
    private fun slide(v: View, dx: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 300f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10f + dx / 2, 300f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10f + dx, 300f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10f + dx, 300f, 0))
    }

    @Test
    fun screenOffInAudioModeShowsTheLockPlayer() {
        val main = openHome(newMemberId())
        val detail = openCourse(main, "古诗词精讲")
        detail.v<View>(R.id.audio).performClick()
        // The screen-off broadcast is sent while audio mode is on, which is what brings up
        // LockActivity.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        val lock = follow(main) as LockActivity
        // The clock reads two digits, a colon and two digits, and the date text contains the month
        // character.
        assertTrue(lock.findViewById<TextView>(R.id.lock_time)!!.text.matches(Regex("\\d\\d:\\d\\d")))
        assertTrue(lock.findViewById<TextView>(R.id.lock_date)!!.text.contains("月"))
        assertEquals("第1节 静夜思", lock.findViewById<TextView>(R.id.tv_audio_name)!!.text.toString())
        waitFor("picture") { lock.findViewById<ImageView>(R.id.iv_audio)!!.drawable != null }

        val start = lock.findViewById<View>(R.id.btnStart)!!
        val stop = lock.findViewById<View>(R.id.btnStop)!!
        // The stop button becomes visible only once audio is playing, so its visibility stands for
        // the playing state.
        waitFor("playing") { stop.visibility == View.VISIBLE }
        stop.performClick()
        assertEquals(View.VISIBLE, start.visibility)
        // a call that comes and goes leaves the stopped player stopped
        val phone = shadowOf(lock.getSystemService(TelephonyManager::class.java))
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        settle(500)
        // After a ringing and then an idle call state, the start button is still shown, so the
        // call did not resume playback.
        assertEquals(View.VISIBLE, start.visibility)
        start.performClick()
        waitFor("playing again") { stop.visibility == View.VISIBLE }

        // A 300-pixel swipe to the right finishes the lock activity.
        slide(lock.findViewById(R.id.lock_root)!!, 300f)
        assertTrue(lock.isFinishing)
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(lock)
        // Destroying the activity must unregister its phone-state listener, leaving the telephony
        // shadow with LISTEN_NONE.
        assertEquals(PhoneStateListener.LISTEN_NONE, phone.eventFlags)
    }

    @Test
    fun backInVideoModeScreenOffLeavesTheScreenAlone() {
        val main = openHome(newMemberId())
        val detail = openCourse(main, "古诗词精讲")
        detail.v<View>(R.id.audio).performClick()
        // Clicking audio and then video returns to video mode, so the broadcast below must not
        // start the lock player.
        detail.v<View>(R.id.video).performClick()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        waitFor { true }
        // Drains every activity start recorded by the application shadow, so starts from the home
        // launch are included, and checks that none of them is LockActivity.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(started.toString(), started.none { it.component?.className == LockActivity::class.java.name })
    }
}
