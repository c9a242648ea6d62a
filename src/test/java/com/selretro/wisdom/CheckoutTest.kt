/*
 * Drives the tests tab against the backend's four seeded tests: the hub, the list of one type and
 * the detail page. openHub logs in, builds MainActivity keeping its controller for teardown, taps
 * the second tab and waits until all four recommended names are shown. fragment finds a visible
 * instance in any nested manager, and shown keeps only the four test names from a view's texts, so
 * each list's order can be compared without prices or other labels.
 */
package com.selretro.wisdom

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.selretro.wisdom.ui.main.MainActivity
import com.selretro.wisdom.ui.two.CheckoutFragment
import com.selretro.wisdom.ui.two.TestClassFragment
import com.selretro.wisdom.ui.two.TestDetailsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class CheckoutTest : AppTest() {

    /**
     * The four test names the backend seeds; shown filters on exactly these.
     */
    private val names = listOf("儿童性格小测试", "注意力评估", "记忆力评估", "职业兴趣探索")

    private lateinit var main: MainActivity
    private var controller: ActivityController<MainActivity>? = null

    /** Destroys the main screen, so it stays on no shared bus. */
    @After
    fun destroy() {
        // Kept apart from AppTest's teardown, which only covers activities started through launch.
        runCatching { controller?.pause()?.stop()?.destroy() }
    }

    /** Logs in, starts the main screen and switches to the tests tab. */
    private fun openHub(): View {
        loggedIn()
        main = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()
        waitFor("the tab bar") { main.findViewById<View>(R.id.mainBottom) != null }
        main.findViewById<View>(R.id.mainBottom)!!.v<View>(R.id.tab1).performClick()
        waitFor("the tests tab") { fragment(CheckoutFragment::class.java) != null }
        val hub = fragment(CheckoutFragment::class.java)!!.requireView()
        // Four names means the recommended list has loaded in full.
        waitFor("the recommended list") { shown(hub.v<View>(R.id.dataView1)).size == 4 }
        return hub
    }

    private fun <T : Fragment> fragment(cls: Class<T>, fm: FragmentManager = main.supportFragmentManager): T? {
        for (f in fm.fragments) {
            // Only a fragment with a view that is visible counts, so a page hidden behind another
            // is passed over.
            if (cls.isInstance(f) && f.view != null && f.isVisible) return cls.cast(f)
            fragment(cls, f.childFragmentManager)?.let { return it }
        }
        return null
    }


    private fun shown(view: View) = texts(view).filter { it in names }


    @Test
    fun hubShowsBannerPaidTestsTypesAndRecommendedByDateOrByCount() {
        val hub = openHub()
        waitFor("the paid tests and types") {
            // Three paid tests and three types are waited for before comparing their texts.
            texts(hub.v<View>(R.id.dataView)).size == 3 && texts(hub.v<View>(R.id.menusView)).size == 3
        }
        assertEquals(View.VISIBLE, hub.v<View>(R.id.mBannerLayout).visibility)
        assertEquals(listOf("19.90", "29.90", "39.90"), texts(hub.v<View>(R.id.dataView)))
        assertEquals(listOf("性格测评", "学习能力", "职业倾向"), texts(hub.v<View>(R.id.menusView)))
        val list = hub.v<View>(R.id.dataView1)
        // The default order, expected from the seeded dates.
        assertEquals(listOf("记忆力评估", "注意力评估", "职业兴趣探索", "儿童性格小测试"), shown(list))
        // Rows also show the free label, a price and a taken count.
        assertTrue(texts(list).containsAll(listOf("免费", "￥19.90", "1200人已测")))

        settle() // a refresh still on its way would land after the next one
        clickText(hub, "最热")
        // Waits for the top entry to change, then checks the whole order by count.
        waitFor("the list by count") { shown(list).first() == "职业兴趣探索" }
        assertEquals(listOf("职业兴趣探索", "儿童性格小测试", "注意力评估", "记忆力评估"), shown(list))

        // one page of paid tests: "换一批" wraps to the same page and keeps the section
        clickText(hub, "换一批")
        settle()
        // The paid section stays visible and shows the same three prices.
        assertEquals(View.VISIBLE, hub.v<View>(R.id.dataViewLayout).visibility)
        assertEquals(listOf("19.90", "29.90", "39.90"), texts(hub.v<View>(R.id.dataView)))
    }

    @Test
    fun typeMenuListsTheTestsOfTheTappedType() {
        val hub = openHub()
        waitFor("the types") { texts(hub.v<View>(R.id.menusView)).size == 3 }
        // Tapping a type opens the list of that type's tests.
        clickText(hub.v<View>(R.id.menusView), "学习能力")
        waitFor("the tests by type") { fragment(TestClassFragment::class.java) != null }
        val page = fragment(TestClassFragment::class.java)!!.requireView()
        val list = page.v<View>(R.id.dataView)
        waitFor("the tests of the type") { shown(list).isNotEmpty() }
        assertTrue(texts(page).contains("智慧测试"))
        // Only the two seeded tests of this type, in date order.
        assertEquals(listOf("记忆力评估", "注意力评估"), shown(list))
        val menus = page.v<ViewGroup>(R.id.menusView)
        val theme = ContextCompat.getColor(app, R.color.themeColor)
        // A type counts as selected when its label has the theme colour; exactly one should.
        fun highlighted() = (0 until menus.childCount).map { menus.getChildAt(it).v<TextView>(R.id.test_menu2) }
            .filter { it.currentTextColor == theme }.map { it.text.toString() }
        assertEquals(listOf("学习能力"), highlighted())

        settle()
        clickText(page, "最热")
        // Same type sorted by count puts the other test first.
        waitFor("the type by count") { shown(list).first() == "注意力评估" }
        assertEquals(listOf("注意力评估", "记忆力评估"), shown(list))

        clickText(menus, "职业倾向")
        // Switching types in the menu reloads the list and moves the highlight.
        waitFor("another type") { shown(list) == listOf("职业兴趣探索") }
        assertEquals(listOf("职业倾向"), highlighted())

        // a failed reload ends its pull-to-refresh
        server.failing.add("getVertuListByType")
        clickText(menus, "学习能力")
        // The client shows the server's error as this toast.
        waitFor("the failure") { latestToast() == "API 500" }
        // The refresh header is hidden again after the failure.
        assertEquals(View.GONE, refreshHeader(page).visibility)
    }

    @Test
    fun detailShowsTheTestAndCollectToggles() {
        val hub = openHub()
        clickText(hub.v<View>(R.id.dataView1), "注意力评估")
        waitFor("the test detail") { fragment(TestDetailsFragment::class.java) != null }
        val page = fragment(TestDetailsFragment::class.java)!!.requireView()
        waitFor("the test") { page.v<TextView>(R.id.name).text == "注意力评估" }
        // The detail shows price, count, audience, question count with time limit and what the
        // result holds.
        assertTrue(texts(page).containsAll(listOf("￥19.90", "860人已测", "小学生", "共30题，限时20分钟", "专注力得分与训练计划")))
        assertEquals(View.VISIBLE, page.v<View>(R.id.btnBuy).visibility)

        val icon = page.v<ImageView>(R.id.collectBtn)
        // Which drawable resource the collect icon was last set from.
        fun icon() = shadowOf(icon.drawable).createdFromResId
        assertEquals(R.mipmap.icon_shoucang_moren, icon())
        clickText(page, "收藏")
        // Each tap on the label flips the icon, waiting for the server reply each time.
        waitFor("collected") { icon() == R.mipmap.icon_shoucang_xuanzhong }
        clickText(page, "收藏")
        waitFor("no longer collected") { icon() == R.mipmap.icon_shoucang_moren }

        // back in the hub, a free test offers nothing to buy
        page.v<View>(R.id.ivReturn).performClick()
        waitFor("the hub again") { fragment(CheckoutFragment::class.java) != null }
        // The hub's view is reused after returning, so its recommended list can be tapped again.
        clickText(hub.v(R.id.dataView1), "儿童性格小测试")
        // Waits until the detail shows the free test, not the one opened before.
        waitFor("the free test") { fragment(TestDetailsFragment::class.java)?.requireView()?.v<TextView>(R.id.name)?.text == "儿童性格小测试" }
        val free = fragment(TestDetailsFragment::class.java)!!.requireView()
        assertEquals("免费", free.v<TextView>(R.id.price).text)
        // A free test shows the free label as its price and hides the buy button.
        assertEquals(View.GONE, free.v<View>(R.id.btnBuy).visibility)
    }
}
