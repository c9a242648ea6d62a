/*
 * Drives the list pages opened from the member page. Each test seeds data through api calls or by
 * changing the server's stored orders, opens the main screen as that member with openMy, taps a
 * button with openFromMy and waits for rows before asserting. Learning records and favourites
 * share checkListsByType, which checks the per-type tabs, one deletion and the clearing of one
 * tab, both on screen and through the server's list API. The team and help-centre tests also make
 * a named server call fail, to check the error toast and what happens afterwards.
 */
package com.selretro.wisdom

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.SlidingTabLayout
import com.selretro.wisdom.ui.five.CollectListFragment
import com.selretro.wisdom.ui.five.HelpCenterFragment
import com.selretro.wisdom.ui.five.LearnListFragment
import com.selretro.wisdom.ui.five.MyClassFragment
import com.selretro.wisdom.ui.five.MyCollectFragment
import com.selretro.wisdom.ui.five.MyLearnListFragment
import com.selretro.wisdom.ui.five.MyTeamFragment
import com.selretro.wisdom.ui.login.BaseWebActivity
import com.selretro.wisdom.ui.one.ClassDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class MyListsTest : MyPagesTest() {

    @Test
    fun learningRecordsAreListedByTypeAndDeletedOneByOneOrAllAtOnce() {
        val id = newMemberId()
        // Adding c4 last makes it the newest record, which is what puts its type's tab first in
        // checkListsByType.
        for (c in listOf("c1", "c2", "c4")) api("addCourseLearn", "memberId" to id, "courseId" to c)
        openMy(id)
        val page = openFromMy<MyLearnListFragment>(R.id.learnBtn)
        checkListsByType(page, "学习记录", id, "getLeanCourse")
    }

    @Test
    fun favouritesAreListedByTypeAndDeletedOneByOneOrAllAtOnce() {
        val id = newMemberId()
        for (c in listOf("c1", "c2", "c4")) api("insertCourseCollection", "memberId" to id, "courseId" to c)
        openMy(id)
        val page = openFromMy<MyCollectFragment>(R.id.collectBtn)
        checkListsByType(page, "我的收藏", id, "myCollectionCourse")
    }

    @Test
    fun purchasedCoursesListOnlyPaidOrdersAndOpenTheCourse() {
        val id = newMemberId()
        api("insertAlipayTradeCourse", "memberId" to id, "courseId" to "c1")
        api("insertAlipayTradeCourse", "memberId" to id, "courseId" to "c3")
        // Only the c1 order is flipped to paid in the server's stored orders; the c3 order stays
        // unpaid, so exactly one row may appear.
        server.orders().first { it.memberId == id && it.itemId == "c1" }.paid = true
        openMy(id)
        val page = openFromMy<MyClassFragment>(R.id.myClassBtn)
        val list = page.requireView().v<RecyclerView>(R.id.dataView)
        waitFor("the orders") { list.childCount > 0 }
        assertEquals(1, list.adapter!!.itemCount)
        val row = texts(list.getChildAt(0))
        assertTrue(row.toString(), row.containsAll(listOf("古诗词精讲", "￥29.90")) && row.any { it.startsWith("购买日期：") })
        list.getChildAt(0).performClick()
        assertEquals("c1", find<ClassDetailFragment>().requireArguments().getSerializable("id"))
    }

    @Test
    fun teamListsInviteesAndFiltersThemByStatusAndSearch() {
        val inviter = newMember()
        val code = inviter["promoCode"].asString
        val plain = newMember(code)["id"].asString
        val vipMember = newMember(code)
        val vip = vipMember["id"].asString
        // This member is invited by the VIP invitee, so it must not appear in the inviter's list;
        // it only counts as one invitation on that invitee's row.
        newMember(vipMember["promoCode"].asString) // 李四's invitee, not the inviter's
        api("updateMemberNews", "id" to plain, "name" to "张三")
        api("updateMemberNews", "id" to vip, "name" to "李四")
        api("insertAlipayTradePage", "memberId" to vip)
        // Paying the VIP invitee's page order is what puts that member under the VIP filter used
        // below.
        server.orders().first { it.memberId == vip }.paid = true
        openMy(inviter["id"].asString)
        val page = openFromMy<MyTeamFragment>(R.id.teamBtn)
        val list = page.requireView().v<RecyclerView>(R.id.dataView)
        waitFor("both invitees") { names(list) == setOf("张三", "李四") }
        assertTrue(texts(list).contains("邀请：1"))

        val search = page.requireView().v<EditText>(R.id.searchKey)
        search.setText("张")
        // Both the down and the up event of Enter are sent, as a real key press would send them.
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        waitFor("the search result") { names(list) == setOf("张三") }

        // The search text is emptied first so that the status filter is checked on its own.
        search.setText("")
        page.requireView().v<View>(R.id.moreMenusView).performClick()
        val menu = shadowOf(app).latestPopupWindow
        clickText(menu.contentView, "VIP会员")
        waitFor("the VIP invitee") { names(list) == setOf("李四") }
        assertTrue(!menu.isShowing)

        list.getChildAt(0).v<View>(R.id.btnPhone).performClick()
        // ACTION_DIAL only opens the dialer with the number filled in; it places no call.
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:" + vipMember["phone"].asString, dial.dataString)

        // a failed reload says so and closes the refresh indicator
        server.failing.add("myMemberList")
        enter(search, "李")
        waitFor("the failure") { latestToast() == "API 500" }
        assertEquals(View.GONE, refreshHeader(page.requireView()).visibility)
    }

    @Test
    fun helpCentreLoadsTheNextPageAtTheEndAndOpensAnItem() {
        openMy(DEMO_ID)
        val page = openFromMy<HelpCenterFragment>(R.id.helpBtn)
        val list = page.requireView().v<RecyclerView>(R.id.dataView)
        waitFor("the first page") { list.adapter!!.itemCount == 10 && list.childCount > 0 }
        assertEquals("如何开通VIP？", list.getChildAt(0).v<TextView>(R.id.name).text.toString())
        list.getChildAt(1).performClick()
        // The second row is tapped, so the web page must carry that entry's title and that entry's
        // help path under the server's base URL.
        val web = follow(activity)
        assertEquals(BaseWebActivity::class.java, web.javaClass)
        assertEquals("如何提现？", web.findViewById<TextView>(R.id.tvPageName)!!.text.toString())
        assertEquals(server.baseUrl() + "/page/help/h2", web.intent.getStringExtra("url"))

        // scrolled to its end, the list asks for the next page and adds it, again after a failure
        server.failing.add("getHpleList")
        list.scrollBy(0, 100000)
        waitFor("the failure") { latestToast() == "API 500" }
        server.failing.clear()
        // Scrolling back a little and then to the end again makes the list reach its end anew, so
        // it asks for the failed page once more.
        list.scrollBy(0, -50)
        list.scrollBy(0, 100000)
        waitFor("the second page") { list.adapter!!.itemCount == 12 }
        list.scrollBy(0, 100000)
        // A wait whose condition is already true only lets pending work run; the count staying at
        // 12 shows that nothing is added past the last page.
        waitFor { true }
        assertEquals(12, list.adapter!!.itemCount)
        assertEquals("如何反馈问题？", list.getChildAt(list.childCount - 1).v<TextView>(R.id.name).text.toString())
    }

    private fun names(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).v<TextView>(R.id.name).text.toString() }.toSet()

    /**
     * The member has learnt / collected c1 and c2 (type 语文) and c4 (type 兴趣, newest): one tab each, newest first.
     * Deletes c2 from the second tab, then clears that tab.
     */
    private fun checkListsByType(page: Fragment, title: String, id: String, listApi: String) {
        val v = page.requireView()
        assertTrue(texts(v).contains(title))
        val tabs = v.v<SlidingTabLayout>(R.id.mTabLayout)
        waitFor("the tabs") { tabs.tabCount == 2 && tabs.visibility == View.VISIBLE }
        // Tab pages are found by typeId: t2 holds the newest course's type and comes first, t11
        // holds c1 and c2.
        val lists = (0..1).map { i -> listOf("t2", "t11")[i].let { t -> pageList(page, t) } }
        waitFor("the lists") { lists[0].childCount == 1 && lists[1].childCount == 2 }
        assertTrue(texts(lists[0]).contains("少儿编程启蒙"))
        assertEquals(listOf("阅读理解入门", "古诗词精讲"), titles(lists[1]))

        ((tabs.getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        // nothing is drawn here, so the pager's scroll to the tab is stepped as frames would
        val pager = v.v<ViewPager>(R.id.mViewPager)
        // Forty steps of 16 ms advance the main looper by 640 ms, and computeScroll after each
        // step moves the pager's scroller on to the tapped tab.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); pager.computeScroll() }
        assertEquals(1, tabs.currentTab)
        // The first row of the second tab is c2, because it is newer than c1.
        lists[1].getChildAt(0).v<View>(R.id.delBtn).performClick()
        waitFor("the deleted row") { titles(lists[1]) == listOf("古诗词精讲") }
        // With an empty typeId the server returns the records of both types here, so c4 and c1
        // must remain, in that order.
        assertEquals(listOf("c4", "c1"), ids(id, listApi, ""))

        // The right-hand title button clears only the shown tab: the server keeps c4 and the first
        // tab keeps its row.
        v.v<TextView>(R.id.tvRight).performClick()
        waitFor("the cleared tab") { lists[1].adapter!!.itemCount == 0 }
        assertEquals(listOf("c4"), ids(id, listApi, ""))
        assertEquals(1, lists[0].adapter!!.itemCount)
    }

    /**
     * Waits for a child fragment of the page whose typeId argument matches and whose view already
     * exists, because the list is read from that view.
     */
    private fun pageList(page: Fragment, typeId: String): RecyclerView {
        var f: Fragment? = null
        waitFor("the $typeId page") {
            f = page.childFragmentManager.fragments.firstOrNull { it.arguments?.getString("typeId") == typeId && it.view != null }
            f != null
        }
        assertTrue(f is LearnListFragment || f is CollectListFragment)
        return f!!.requireView().v(R.id.dataView)
    }

    private fun titles(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).v<TextView>(R.id.titleView).text.toString() }

    /**
     * Reads the ids in the server's order straight from the list API's data array, without going
     * through the screen.
     */
    private fun ids(id: String, listApi: String, typeId: String) =
        api(listApi, "memberId" to id, "typeId" to typeId).getAsJsonArray("data").map { it.asJsonObject["id"].asString }
}
