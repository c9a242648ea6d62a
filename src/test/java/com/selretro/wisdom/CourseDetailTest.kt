/*
 * Robolectric UI tests of the course detail screen. Each test logs a member in with openHome,
 * opens a course from the home page by title with openCourse, then drives the player, the tabs,
 * the comment dialog and the collect and like buttons, and checks both the views and the server's
 * answers through api. Before each test Jzvd's Wi-Fi tip is marked as shown and ShadowMediaPlayer
 * reports every source as 60-second media. After each test all players are released. Playback time
 * only passes when idleFor advances the main looper, so the trial-end checks depend on idling past
 * 30 seconds.
 */
package com.selretro.wisdom

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.jzvd.Jzvd
import com.selretro.wisdom.ui.five.CollectListFragment
import com.selretro.wisdom.ui.one.ClassDetailFragment
import com.selretro.wisdom.ui.one.NoticeBuyVipDialog
import com.selretro.wisdom.ui.one.PayClassFragment
import com.selretro.wisdom.ui.one.PayVipFragment
import com.selretro.wisdom.ui.one.PingLunDialog
import com.selretro.wisdom.widget.player.MJPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** A phone-sized screen, so the lists under the player get room. */
@Config(qualifiers = "w360dp-h760dp")
class CourseDetailTest : HomeScreens() {

    @Before
    fun player() {
        // Marking the Wi-Fi tip as already shown lets a click on startButton go straight to
        // playback instead of stopping at Jzvd's mobile-network prompt.
        Jzvd.WIFI_TIP_DIALOG_SHOWED = true
        // MediaInfo(60000, 0) gives every data source a 60000 ms length with no preparation delay,
        // so the 30-second trial ends well before the media does.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
    }

    @After
    fun release() = Jzvd.releaseAllVideos()

    /**
     * The player is taken as the first child of the container with the given id; if the first
     * child is not an MJPlayer, the cast throws ClassCastException.
     */
    private fun ClassDetailFragment.player(id: Int) = v<ViewGroup>(id).getChildAt(0) as MJPlayer

    /** Starts the player with its start button and waits until it plays. */
    private fun play(p: MJPlayer) {
        // A click only starts preparation, so the next line waits for STATE_PLAYING; the idling
        // done later then counts as playback time.
        p.startButton.performClick()
        waitFor("playing") { p.state == Jzvd.STATE_PLAYING }
    }

    /**
     * Returns the resource id the drawable was created from, via Robolectric's shadow, so icons
     * can be compared with R.mipmap ids instead of with bitmaps.
     */
    private fun icon(v: ImageView) = shadowOf(v.drawable).createdFromResId

    @Test
    fun detailShowsTheCourseAndStopsPlaybackAtTheTrialToBuyIt() {
        val id = newMemberId()
        val main = openHome(id)
        val detail = openCourse(main, "古诗词精讲")
        val shown = texts(detail.requireView())
        // The course subtitle, the update line and all three lesson titles must appear among the
        // visible texts; the message prints the whole list if one is missing.
        assertTrue(shown.toString(), shown.containsAll(listOf("小学必背古诗词逐首讲解", "更新至第3节/共3节课",
            "第1节 静夜思", "第2节 春晓", "第3节 登鹳雀楼")))
        // The learner count can change, so only its form is checked: digits followed by the fixed
        // suffix.
        assertTrue(shown.toString(), shown.any { it.matches(Regex("\\d+人在学习")) })
        // The intro tab shows the webView and hides the catalogue, and the two visibility checks
        // below confirm that swap.
        click(detail.requireView(), "简介")
        assertEquals(View.VISIBLE, detail.v<View>(R.id.webView).visibility)
        assertEquals(View.GONE, detail.v<View>(R.id.catalogueLayout).visibility)

        val video = detail.player(R.id.mVideoPlay)
        play(video)
        // Playback is expected to record the course against this member, so the server's learning
        // list for the id is polled until it names the course.
        waitFor("learning record") { api("getLeanCourse", "memberId" to id, "typeId" to "").toString().contains("古诗词精讲") }
        // the trial is the first 30 s; past it playback pauses and the course is offered for sale
        idleFor(31)
        waitFor("pay for the course") { main.top<PayClassFragment>() != null }
        // At the trial end the video is paused, not reset, while the pay page is on top.
        assertEquals(Jzvd.STATE_PAUSE, video.state)
    }

    @Test
    fun vipCourseInAudioModeAsksForVipAtTheTrialEnd() {
        val main = openHome(newMemberId())
        // the home page's own notice is closed first
        shown<NoticeBuyVipDialog>()!!.findViewById<View>(R.id.ivReturn)!!.performClick()
        assertEquals(null, shown<NoticeBuyVipDialog>())
        val detail = openCourse(main, "名师家长课堂")
        // Switching to audio mode hides the video container and shows the audio one, so the player
        // started below comes from mAudioPlay.
        detail.v<View>(R.id.audio).performClick()
        assertEquals(View.GONE, detail.v<View>(R.id.mVideoPlay).visibility)
        assertEquals(View.VISIBLE, detail.v<View>(R.id.mAudioPlay).visibility)
        play(detail.player(R.id.mAudioPlay))
        idleFor(31)
        // For this course the trial end raises the buy-VIP notice instead of the pay-per-course
        // page, and that notice's buy button leads to PayVipFragment.
        waitFor("buy-VIP notice") { shown<NoticeBuyVipDialog>() != null }
        shown<NoticeBuyVipDialog>()!!.findViewById<View>(R.id.btnBuy)!!.performClick()
        waitFor("pay VIP") { main.top<PayVipFragment>() != null }
    }

    @Test
    fun freeCoursePlaysPastTheTrialLength() {
        val main = openHome(newMemberId())
        val detail = openCourse(main, "阅读理解入门")
        val video = detail.player(R.id.mVideoPlay)
        play(video)
        idleFor(31)
        waitFor { true }
        // A free course has no trial cut, so after the same 31 seconds it is still playing and no
        // pay page was pushed.
        assertEquals(Jzvd.STATE_PLAYING, video.state)
        assertEquals(null, main.top<PayClassFragment>())
    }

    @Test
    fun commentsShowAndOneCanBeLiked() {
        val id = newMemberId()
        val main = openHome(id)
        val detail = openCourse(main, "古诗词精讲")
        click(detail.requireView(), "评价")
        // Comments load after the tab switch, so the test waits for a known comment text before
        // checking its author.
        waitFor("comments") { findText(detail.requireView(), "讲得很清楚，孩子很喜欢") != null }
        assertTrue(findText(detail.requireView(), "小明妈妈") != null)
        val like = detail.v<View>(R.id.evaluateView).findViewById<ImageView>(R.id.dianZan)!!
        // The like icon starts with the default mipmap and switches to the liked one only after
        // the server answers the click.
        assertEquals(R.mipmap.icon_dianzan_moren, icon(like))
        like.performClick()
        waitFor("liked icon") { icon(detail.v<View>(R.id.evaluateView).findViewById(R.id.dianZan)!!) == R.mipmap.icon_dianzan_yidianzan }
        // The server's comment list for this member marks the comment as liked with fabulousEnable
        // 1.
        assertTrue(api("quertCommentList", "memberId" to id, "courseId" to "c1").toString().contains("\"fabulousEnable\":1"))
    }

    @Test
    fun commentDialogRefusesAnEmptyTextAndTheNewCommentShows() {
        val main = openHome(newMemberId())
        val detail = openCourse(main, "趣味数学思维")
        // The comment count shown on pingLunBtn is read first, so the increase can be checked
        // after posting.
        val count = detail.v<TextView>(R.id.pingLunBtn).text.toString().toInt()
        click(detail.requireView(), "评价")
        detail.v<View>(R.id.sendPingLunBtn).performClick()
        val dialog = shown<PingLunDialog>()!!
        // With the description empty, OK shows the prompt toast and leaves the dialog open instead
        // of sending.
        dialog.findViewById<View>(R.id.btnOk)!!.performClick()
        assertEquals("请留下你的感想！", latestToast())
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.description)!!.setText(" 凑十法 很好用 ")
        dialog.findViewById<View>(R.id.btnOk)!!.performClick()
        // The posted text loses every space, not only the leading and trailing ones: " 凑十法 很好用 "
        // shows as "凑十法很好用".
        waitFor("new comment") { findText(detail.requireView(), "凑十法很好用") != null }
        assertEquals((count + 1).toString(), detail.v<TextView>(R.id.pingLunBtn).text.toString())
    }

    @Test
    fun likedAndCollectedCourseShowsUnderMyFavourites() {
        val main = openHome(newMemberId())
        val detail = openCourse(main, "趣味数学思维")
        detail.v<View>(R.id.collectBtn).performClick()
        waitFor("collected icon") { icon(detail.v(R.id.collectBtn)) == R.mipmap.icon_shoucang_xuanzhong }
        detail.v<View>(R.id.dianZanBtn).performClick()
        waitFor("liked icon") { icon(detail.v(R.id.dianZanBtn)) == R.mipmap.icon_xinshang_xuanzhong }
        // Liking after collecting leaves the collect icon selected, so the two actions do not
        // cancel each other.
        assertEquals(R.mipmap.icon_shoucang_xuanzhong, icon(detail.v(R.id.collectBtn)))

        // Returning from the detail and opening the fourth tab's favourites must list the course
        // that was just collected.
        detail.v<View>(R.id.ivReturn).performClick()
        waitFor { main.top<ClassDetailFragment>() == null }
        main.findViewById<View>(R.id.tab4)!!.performClick()
        main.findViewById<View>(R.id.collectBtn)!!.performClick()
        waitFor("my favourites") { main.top<CollectListFragment>()?.let { findText(it.requireView(), "趣味数学思维") } != null }
    }

    @Test
    fun likingACourseAlsoCollectsIt() {
        val id = newMemberId()
        val main = openHome(id)
        val detail = openCourse(main, "少儿编程启蒙")
        detail.v<View>(R.id.dianZanBtn).performClick()
        waitFor("liked icon") { icon(detail.v(R.id.dianZanBtn)) == R.mipmap.icon_xinshang_xuanzhong }
        // Only the like button was clicked, yet the member's collection on the server now holds
        // the course and the collect icon shows as selected.
        assertTrue(api("myCollectionCourse", "memberId" to id, "typeId" to "").toString().contains("少儿编程启蒙"))
        assertEquals(R.mipmap.icon_shoucang_xuanzhong, icon(detail.v(R.id.collectBtn)))
    }
}
