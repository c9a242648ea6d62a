/*
 * Robolectric tests of the launch path: the start activity leading to the splash, the first-run
 * service notice, the welcome guide and its countdown, the five tabs of the main screen, and the
 * WeChat callback. splash() and guide() launch those activities directly with hand-built extras,
 * so each step can be tested on its own. Time is moved forward by idling the main looper.
 * nextStarted reads the activity's started-intent queue first and then the application's, because
 * a start can be recorded on either. Config.SP holds the stored flags (first_init, days, types,
 * memberNumber) that the tests set and check.
 */
package com.selretro.wisdom

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.ui.SplashActivity
import com.selretro.wisdom.ui.login.BaseWebActivity
import com.selretro.wisdom.ui.login.LoginAndRegisterActivity
import com.selretro.wisdom.ui.login.StartActivity
import com.selretro.wisdom.ui.login.WelcomeGuideActivity
import com.selretro.wisdom.ui.five.MyFragment
import com.selretro.wisdom.ui.four.MemoryFragment
import com.selretro.wisdom.ui.main.MainActivity
import com.selretro.wisdom.ui.main.MainFragment
import com.selretro.wisdom.ui.one.ADDialog
import com.selretro.wisdom.ui.one.HomeMainFragment
import com.selretro.wisdom.ui.three.OriginalFragment
import com.selretro.wisdom.ui.two.CheckoutFragment
import com.selretro.wisdom.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class StartFlowTest : AppTest() {

    /**
     * Launches StartActivity and follows to whatever activity it starts next, which the tests
     * expect to be the splash.
     */
    private fun splashFromStart(): Activity = follow(launch(StartActivity::class.java))

    /**
     * Uses an empty startImage and the given guide list. With the default empty list, the splash
     * routes by session instead of opening the guide.
     */
    private fun splash(guides: ArrayList<String> = arrayListOf()) = launch(
        SplashActivity::class.java,
        Intent(app, SplashActivity::class.java).putExtra("startImage", "").putStringArrayListExtra("guideImages", guides)
    )

    private fun guide(images: ArrayList<String>) = launch(
        WelcomeGuideActivity::class.java,
        Intent(app, WelcomeGuideActivity::class.java).putStringArrayListExtra("guideImages", images)
    )

    /**
     * Returns a view from the most recent dialog, used for the service notice's buttons.
     */
    private fun noticeButton(id: Int): View = latestDialog()!!.findViewById(id)!!

    private fun nextStarted(from: Activity): Intent? = shadowOf(from).nextStartedActivity ?: shadowOf(app).nextStartedActivity

    /**
     * Depth-first search for the first ViewPager under v.
     */
    private fun pager(v: View): ViewPager? {
        if (v is ViewPager) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) pager(v.getChildAt(i)!!)?.let { return it }
        return null
    }

    // The start call stores the trial days, shows the start image, and after 3 s a returning user goes to the guide
    @Test
    fun returningUserSeesStartImageThenTheGuide() {
        loggedIn()
        val splash = splashFromStart()
        assertEquals(7, Config.SP.get("days", 0))
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.ivImage)!!.visibility)
        assertEquals(View.GONE, splash.findViewById<View>(R.id.useLogoView)!!.visibility)
        // At 2900 ms nothing has started. The next 100 ms reaches the 3 s delay, and the guide
        // opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertEquals(null, nextStarted(splash))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val guide = follow(splash)
        assertEquals(WelcomeGuideActivity::class.java, guide.javaClass)
        // The guide's intent carries two image URLs.
        assertEquals(2, guide.intent.getStringArrayListExtra("guideImages")!!.size)
        assertTrue(splash.isFinishing)
    }

    // Without guide images the splash routes by the stored member id
    @Test
    fun splashWithoutGuideRoutesBySession() {
        // Setting first_init to false skips the service notice, so only the routing is tested.
        Config.SP.put("first_init", false)
        val anon = splash()
        // With no stored session the logo view is shown, and after 3 s the splash routes to login.
        assertEquals(View.VISIBLE, anon.findViewById<View>(R.id.useLogoView)!!.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(LoginAndRegisterActivity::class.java.name, nextStarted(anon)!!.component!!.className)
        // After logging in, a second splash routes to main instead.
        loggedIn()
        val member = splash()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(MainActivity::class.java.name, nextStarted(member)!!.component!!.className)
    }

    // OK stores first_init=false and routes on
    @Test
    fun noticeOkStoresTheFlagAndRoutesOn() {
        val splash = splashFromStart()
        waitFor("the service notice") { latestDialog()?.isShowing == true }
        noticeButton(R.id.btnOk).performClick()
        // Reading with a default of true returns false, which shows the flag was written.
        assertEquals(false, Config.SP.get("first_init", true))
        assertFalse(latestDialog()!!.isShowing)
        assertEquals(WelcomeGuideActivity::class.java, follow(splash).javaClass)
    }

    // Cancel closes the splash without storing the flag; terms and privacy open their pages
    @Test
    fun noticeCancelClosesAndPagesOpen() {
        // first_init is unset here, so the splash shows the service notice.
        val splash = splash()
        waitFor("the service notice") { latestDialog()?.isShowing == true }
        noticeButton(R.id.btnService).performClick()
        // The terms and privacy buttons start web pages with their own URLs, and the notice stays
        // open.
        val terms = nextStarted(splash)!!
        assertEquals(BaseWebActivity::class.java.name, terms.component!!.className)
        assertEquals("http://app.example/zhihui/app/querySysAgreement", terms.getStringExtra("url"))
        noticeButton(R.id.btnPrivacy).performClick()
        assertEquals("http://app.example/zhihui/app/querySysHide", nextStarted(splash)!!.getStringExtra("url"))
        assertTrue(latestDialog()!!.isShowing)
        // The recorded terms intent is launched to check the page title.
        val web = launch(BaseWebActivity::class.java, terms)
        assertEquals("服务协议", web.findViewById<TextView>(R.id.tvPageName)!!.text.toString())
        noticeButton(R.id.btnCancel).performClick()
        assertTrue(splash.isFinishing)
        assertEquals(true, Config.SP.get("first_init", true))
        // Three seconds after cancelling, nothing has been started, so the timed routing has
        // stopped as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(null, nextStarted(splash))
    }

    // The guide pages the images, counts down and skips to login
    @Test
    fun guideCountsDownAndSkipsToLogin() {
        val guide = guide(arrayListOf("${server.baseUrl()}/files/guide-1.png", "${server.baseUrl()}/files/guide-2.png"))
        assertEquals(2, pager(guide.window.decorView)!!.adapter!!.count)
        val tv = guide.findViewById<TextView>(R.id.tv)!!
        // Matches any count from 0 to 4, so the test does not depend on how far the countdown has
        // run.
        waitFor("the countdown") { tv.text.matches(Regex("跳过 [0-4]")) }
        tv.performClick()
        assertEquals(LoginAndRegisterActivity::class.java, follow(guide).javaClass)
        assertTrue(guide.isFinishing)
    }

    // The countdown's end routes a member to main
    @Test
    fun guideCountdownEndOpensMainForMember() {
        loggedIn()
        val guide = guide(arrayListOf("${server.baseUrl()}/files/guide-1.png"))
        var next: Intent? = null
        // Waits up to 9000 for the countdown to end and start the next activity.
        waitFor("the end of the countdown", 9000) { next = nextStarted(guide); next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        // The label ends at -1, one step past 0, when the routing happens.
        assertEquals("跳过 -1", guide.findViewById<TextView>(R.id.tv)!!.text.toString())
        assertTrue(guide.isFinishing)
    }

    // A known member gets the five tabs, the stored member data and the start call's ad
    @Test
    fun knownMemberGetsTabsAndAd() {
        loggedIn()
        // The start activity runs before main is launched.
        splashFromStart()
        val main = launch(MainActivity::class.java)
        waitFor("the tab host") { main.supportFragmentManager.findFragmentById(R.id.mContainerView) is MainFragment }
        // The tabs are MainFragment's child fragments, and at start only the first one is visible.
        val tabs = main.supportFragmentManager.findFragmentById(R.id.mContainerView)!!.childFragmentManager.fragments
        assertEquals(listOf(HomeMainFragment::class.java, CheckoutFragment::class.java, OriginalFragment::class.java,
            MemoryFragment::class.java, MyFragment::class.java), tabs.map { it.javaClass })
        assertEquals(listOf(true, false, false, false, false), tabs.map { it.isVisible })
        assertTrue(ShadowDialog.getShownDialogs().any { it is ADDialog && it.isShowing })
        // The stored member type is 0 and the member number is "A0001".
        assertEquals(0, Config.SP.get("types", -1))
        assertEquals("A0001", Config.SP.get("memberNumber", ""))
    }

    // The WeChat share callback opens and closes
    @Test
    fun wechatCallbackClosesItself() {
        assertTrue(launch(WXEntryActivity::class.java).isFinishing)
    }
}
