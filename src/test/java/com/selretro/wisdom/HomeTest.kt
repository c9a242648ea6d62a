/*
 * Shared helpers for the home, course detail and lock screen tests, plus the home tab's own tests.
 * HomeScreens finds the visible fragment of a type, searches a view tree for shown text, clicks
 * the nearest clickable ancestor of that text and finds showing dialogs. It also logs a member in
 * to reach the home page, after which openCourse and home can be used. HomeTest uses these helpers
 * to check the category and sub tabs, the banner, pull-to-refresh across a failing server call,
 * paged "more" and search lists, the buy-VIP notice and the ad poster shown after the splash
 * screens. The checks rely on the server's seeded titles and counts, such as 12 courses under t2.
 */
package com.selretro.wisdom

import android.app.Dialog
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.selretro.wisdom.empty.HomeLabel
import com.selretro.wisdom.ui.login.BaseWebActivity
import com.selretro.wisdom.ui.login.StartActivity
import com.selretro.wisdom.ui.main.MainActivity
import com.selretro.wisdom.ui.one.ADDialog
import com.selretro.wisdom.ui.one.ClassDetailFragment
import com.selretro.wisdom.ui.one.HomeAllClassFragment
import com.selretro.wisdom.ui.one.HomeClassListFragment
import com.selretro.wisdom.ui.one.HomeMainFragment
import com.selretro.wisdom.ui.one.HomeSubFragment
import com.selretro.wisdom.ui.one.NoticeBuyVipDialog
import com.selretro.wisdom.ui.one.PayVipFragment
import com.selretro.wisdom.ui.one.SearchClassFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Helpers shared by the home, course detail and lock screen tests. */
abstract class HomeScreens : AppTest() {


    /**
     * Lists the fragments that all returns for the activity's support fragment manager; top and
     * home search this list.
     */
    fun FragmentActivity.fragments() = all(supportFragmentManager)

    /**
     * Returns the last visible fragment of type T in that list order, or null when none is
     * visible. With a detail page pushed over home, this is the one the tests act on.
     */
    inline fun <reified T : Fragment> FragmentActivity.top(): T? = fragments().lastOrNull { it is T && it.isVisible } as T?


    fun findText(root: View, text: String): TextView? {
        // Matches the whole text exactly and only on views that are actually shown, so hidden
        // pages in a pager are skipped.
        if (root is TextView && root.text.toString() == text && root.isShown) return root
        // Searches depth-first in child order and returns the first hit, so with duplicate texts
        // the earliest one in the tree wins.
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Clicks the nearest clickable view holding the text. */
    fun click(root: View, text: String) {
        // When the text is absent, the AssertionError lists every visible text, so the failure
        // shows what the screen held.
        var v: View? = findText(root, text) ?: throw AssertionError("no \"$text\" in ${texts(root)}")
        // Text usually sits inside a clickable row, so the loop climbs parents until one has a
        // click listener. If no ancestor has one, v ends as null and the !! below throws.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    /**
     * Picks the last dialog of type T among those Robolectric recorded as shown that is still
     * showing, so a dismissed dialog gives null.
     */
    inline fun <reified T : Dialog> shown(): T? = ShadowDialog.getShownDialogs().lastOrNull { it is T && it.isShowing } as T?

    fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Logs the member in and waits for the home tab's first page. */
    fun openHome(id: String = DEMO_ID): MainActivity {
        // Waits until a home sub-page shows "古诗词精讲", a title on the first page, so callers can
        // click course titles right away.
        loggedIn(id)
        val main = launch(MainActivity::class.java)
        waitFor("home groups") { main.fragments().any { it is HomeSubFragment && findText(it.requireView(), "古诗词精讲") != null } }
        return main
    }

    /**
     * Returns the view of the first HomeMainFragment; it throws NoSuchElementException if no such
     * fragment was added.
     */
    fun home(main: FragmentActivity) = main.fragments().first { it is HomeMainFragment }.requireView()

    /** Opens the course from the home page and waits for its detail. */
    fun openCourse(main: FragmentActivity, title: String): ClassDetailFragment {
        click(home(main), title)
        // The detail counts as open only once it is on top and shows the same title; the returned
        // fragment is that same top one.
        waitFor("detail of $title") { main.top<ClassDetailFragment>()?.let { findText(it.requireView(), title) } != null }
        return main.top()!!
    }


}

class HomeTest : HomeScreens() {

    /**
     * Finds the sub-page whose "label" argument is a HomeLabel with the given id; a fragment
     * without that argument makes the cast fail.
     */
    private fun page(main: FragmentActivity, typeId: String) = main.fragments()
        .first { it is HomeSubFragment && (it.arguments?.getSerializable("label") as HomeLabel).id == typeId }.requireView()

    private fun drag(v: View, dy: Float) {
        // Sends down, two moves and up, 50 ms apart at x 100, moving vertically by dy: a positive
        // dy pulls down to refresh and a negative one pulls up to load more.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100f, 100f + dy / 2, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100f, 100f + dy, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100f, 100f + dy, 0))
    }

    /**
     * A list with no adapter yet counts as 0 items.
     */
    private fun count(list: RecyclerView) = list.adapter?.itemCount ?: 0

    private fun enter(key: EditText) {
        // A full down and up pair of Enter keys is sent, so handlers that react to either action
        // see the key.
        key.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        key.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    /** Play count shown on the hot card of the course, e.g. 150 for "150次". */
    private fun plays(page: View, title: String) = texts(page).let { it[it.indexOf(title) + 3] }.removeSuffix("次").toInt()

    @Test
    fun homeShowsCategoriesSubTabsBannerAndGroups() {
        val main = openHome()
        val home = home(main)
        assertEquals(listOf("小学", "兴趣", "VIP专区"), texts(home.findViewById(R.id.mTabLayout)!!))
        val primary = page(main, "t11")
        // The sub tabs sit in a tab layout two parents above the sub-page, not in the home view's
        // own mTabLayout.
        assertEquals(listOf("语文", "数学"), texts((primary.parent.parent as View).findViewById(R.id.mTabLayout)!!))
        assertEquals(View.VISIBLE, primary.findViewById<View>(R.id.mBannerLayout)!!.visibility)
        val shown = texts(primary)
        assertTrue(shown.toString(), shown.containsAll(listOf("热门推荐", "全部语文课程", "古诗词精讲", "阅读理解入门")))
        // the VIP category's notice opens the buy-VIP dialog for this non-VIP member
        assertTrue(shown<NoticeBuyVipDialog>() != null)

        // second tab; a pull refreshes the page with what the server has now
        click(home, "兴趣")
        // Clicking the second category moves the pager to index 1.
        assertEquals(1, home.findViewById<ViewPager>(R.id.mViewPager)!!.currentItem)
        val hobby = page(main, "t2")
        val before = plays(hobby, "少儿编程启蒙")
        // Another new member learning course c4 raises its play count on the server by one, which
        // the page shows only after a refresh.
        api("addCourseLearn", "courseId" to "c4", "memberId" to newMemberId())
        // a failed refresh ends, so the next pull refreshes again
        server.failing.add("getCourseList")
        drag(hobby, 400f)
        // The failed call is shown as the toast "API 500" and must still end the refresh, or the
        // second pull would be ignored.
        waitFor("the failure") { latestToast() == "API 500" }
        server.failing.clear()
        drag(hobby, 400f)
        // With the failure cleared, the next pull reloads the page and the count reads one more
        // than before.
        waitFor("refreshed play count") { plays(hobby, "少儿编程启蒙") == before + 1 }

        // the second banner, of type "webUrl", opens its page; the first, of type "detail", its course
        val banners = primary.findViewById<View>(R.id.bannerIv)!!.parent as ViewGroup
        banners.getChildAt(1).performClick()
        // The started activity is a BaseWebActivity whose WebView loaded the help page under the
        // server's base URL.
        val web = follow(main)
        assertEquals(BaseWebActivity::class.java, web.javaClass)
        assertEquals(server.baseUrl() + "/page/help/h1", shadowOf(web.findViewById<WebView>(R.id.webView)!!).lastLoadedUrl)
        banners.getChildAt(0).performClick()
        waitFor("banner course") { main.top<ClassDetailFragment>() != null }
    }

    @Test
    fun moreListsTheGroupsCategoriesAndLoadsTheNextFullPage() {
        val main = openHome()
        click(home(main), "兴趣")
        click(page(main, "t2"), "更多")
        // "更多" opens the all-courses screen on the same category, index 1, and the wait ends once
        // its visible list has items.
        waitFor("all courses") { main.top<HomeClassListFragment>()?.let { count(it.v(R.id.dataView)) > 0 } == true }
        val all = main.top<HomeAllClassFragment>()!!
        assertEquals(listOf("小学", "兴趣", "VIP专区"), texts(all.v(R.id.mTabLayout)))
        assertEquals(1, all.v<ViewPager>(R.id.mViewPager).currentItem)
        // 12 courses: a full first page turns load-more on, scrolling to the end fetches the rest
        val list = main.fragments().first { it is HomeClassListFragment && it.isVisible &&
            (it.arguments?.getSerializable("label") as HomeLabel).id == "t2" }.v<RecyclerView>(R.id.dataView)
        // The first page holds 10 of the 12 courses; scrolling to the end loads the last 2.
        assertEquals(10, count(list))
        list.scrollBy(0, 100000)
        waitFor("second page") { count(list) == 12 }
        list.scrollBy(0, 100000)
        waitFor { true }
        // The last course of the second page opens its detail, so items loaded later are clickable
        // too.
        click(list, "兴趣小课：自然观察")
        waitFor("course detail") { main.top<ClassDetailFragment>()?.let { findText(it.requireView(), "兴趣小课：自然观察") } != null }
    }

    @Test
    fun searchSkipsABlankKeywordAndPagesThroughMatches() {
        val main = openHome()
        home(main).findViewById<View>(R.id.searchBtn)!!.performClick()
        waitFor("search page") { main.top<SearchClassFragment>() != null }
        val search = main.top<SearchClassFragment>()!!
        val list = search.v<RecyclerView>(R.id.dataView)
        drag(search.v(R.id.refreshLayout), -400f) // a blank pull-up ends too, leaving load-more usable
        enter(search.v(R.id.searchKey))
        // Gives any background request real time to finish before the list is checked as still
        // empty.
        Thread.sleep(300)
        waitFor { true }
        assertEquals(0, count(list))

        search.v<EditText>(R.id.searchKey).setText("兴趣")
        enter(search.v(R.id.searchKey))
        // The keyword matches 11 courses: 10 on the first page and 1 more after scrolling to the
        // end.
        waitFor("first page") { count(list) == 10 }
        list.scrollBy(0, 100000)
        waitFor("second page") { count(list) == 11 }
        list.scrollBy(0, 100000)
        waitFor { true }
        click(list, "兴趣小课：自然观察")
        waitFor("course detail") { main.top<ClassDetailFragment>()?.let { findText(it.requireView(), "兴趣小课：自然观察") } != null }
    }

    @Test
    fun buyVipNoticeLeadsToPayVip() {
        val main = openHome()
        val notice = shown<NoticeBuyVipDialog>()!!
        notice.findViewById<View>(R.id.btnBuy)!!.performClick()
        waitFor("pay VIP") { main.top<PayVipFragment>() != null }
        // Tapping buy opens the VIP payment page and dismisses the notice.
        assertFalse(notice.isShowing)
    }

    @Test
    fun noBuyVipNoticeForAVipMember() {
        val id = newMemberId()
        val code = api("insertAlipayTradePage", "memberId" to id).get("orderCode").asString
        // Marking the new member's order as paid on the server makes the member a VIP before home
        // opens, so no notice appears.
        server.orders().first { it.orderCode == code }.paid = true
        openHome(id)
        assertEquals(null, shown<NoticeBuyVipDialog>())
    }

    @Test
    fun adPosterAfterTheSessionGateOpensItsCourse() {
        loggedIn()
        // The start activity leads to the splash screen; idling 3 seconds lets it move on to the
        // guide, whose tv view opens MainActivity.
        val splash = follow(launch(StartActivity::class.java))
        idleFor(3)
        val guide = follow(splash)
        guide.findViewById<View>(R.id.tv)!!.performClick()
        val main = follow(guide) as MainActivity
        waitFor("ad poster") { shown<ADDialog>() != null }
        val ad = shown<ADDialog>()!!
        ad.findViewById<View>(R.id.ivImage)!!.performClick()
        // Tapping the poster image opens the advertised course's detail and closes the poster.
        waitFor("advertised course") { main.top<ClassDetailFragment>()?.let { findText(it.requireView(), "名师家长课堂") } != null }
        assertFalse(ad.isShowing)
    }
}
