/*
 * Robolectric tests of the school-finding tab: nearby schools from a location fix, search, city
 * picking, the permission notices and the paged list of all schools. RegionGeocoder replaces
 * Geocoder, so any coordinates resolve to the Address a test stores in its companion field, which
 * memory() fills before it launches anything. memory() logs in, opens the tab and returns the
 * activity with its MemoryFragment. fix() then delivers one GPS location through the shadow
 * LocationManager. Lists are read as the first text of each RecyclerView child, so only rows that
 * are laid out are seen.
 */
package com.selretro.wisdom

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.selretro.wisdom.ui.four.AllSchoolFragment
import com.selretro.wisdom.ui.four.MemoryFragment
import com.selretro.wisdom.ui.login.BaseWebActivity
import com.selretro.wisdom.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/** Geocoder of a phone in the region the test chooses (Robolectric's own knows no places). */
@Implements(Geocoder::class)
class RegionGeocoder {
    companion object {
        /**
         * Static state shared by all lookups and set before each launch. While it is null, every
         * lookup returns an empty list.
         */
        var region: Address? = null
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = listOfNotNull(region)
}

/**
 * Installs the geocoder shadow for every test in this class.
 */
@Config(shadows = [RegionGeocoder::class])
class SchoolTest : AppTest() {


    /**
     * Returns a visible fragment of type T. If several are visible, the last one in all()'s order
     * is used.
     */
    private inline fun <reified T : Fragment> find(a: FragmentActivity): T? =
        all(a.supportFragmentManager).filterIsInstance<T>().lastOrNull { it.isVisible }


    /** Opens the fourth tab of the main screen; the geocoder turns any fix into the given region. */
    private fun memory(province: String = "广东省", city: String = "深圳市"): Pair<MainActivity, MemoryFragment> {
        // The province and city become adminArea and locality, and the tab's label joins the two.
        RegionGeocoder.region = Address(Locale.CHINA).apply { adminArea = province; locality = city; postalCode = "518000" }
        loggedIn()
        val a = launch(MainActivity::class.java)
        waitFor("main tabs") { a.findViewById<View>(R.id.mainBottom) != null }
        a.findViewById<View>(R.id.mainBottom)!!.findViewById<View>(R.id.tab3)!!.performClick()
        waitFor("memory tab") { find<MemoryFragment>(a) != null }
        return a to find<MemoryFragment>(a)!!
    }

    /**
     * The coordinates only need to produce a fix, because the shadow geocoder maps any point to
     * the test's region.
     */
    private fun fix() {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 22.54; longitude = 113.93; time = System.currentTimeMillis()
        })
    }

    /**
     * Returns the first text of each laid-out child. A row with no text makes the [0] index throw.
     */
    private fun names(rv: RecyclerView): List<String> = (0 until rv.childCount).map { texts(rv.getChildAt(it))[0] }

    /**
     * Counts adapter items rather than laid-out rows, so rows scrolled off screen are included.
     */
    private fun count(f: Fragment): Int = f.v<RecyclerView>(R.id.dataView).adapter!!.itemCount



    @Test
    fun nearbySchoolsFollowTheLocationSearchAndPickedCity() {
        val (a, f) = memory()
        fix()
        waitFor("located schools") { names(f.v(R.id.dataView)).isNotEmpty() }
        assertEquals("记忆点：广东省深圳市", f.v<TextView>(R.id.cityPickerBtn).text.toString())
        assertEquals(listOf("深圳南山校区"), names(f.v(R.id.dataView)))
        assertEquals(listOf("深圳福田学区"), names(f.v(R.id.dataView1)))
        // Clicking a district row opens a page titled with that row's name.
        f.v<RecyclerView>(R.id.dataView1).getChildAt(0).performClick()
        assertEquals("深圳福田学区", follow(a).findViewById<TextView>(R.id.tvPageName)!!.text.toString())

        // Searching for "福田" empties the nearby list but keeps the matching district. Clearing the
        // search brings the nearby list back.
        enter(f.v(R.id.searchKey), "福田")
        waitFor("search") { names(f.v(R.id.dataView)).isEmpty() }
        assertEquals(listOf("深圳福田学区"), names(f.v(R.id.dataView1)))
        enter(f.v(R.id.searchKey), "")
        waitFor("search cleared") { names(f.v(R.id.dataView)).isNotEmpty() }

        f.v<View>(R.id.cityPickerBtn).performClick()
        waitFor("city picker") { all(a.supportFragmentManager).any { it is DialogFragment } }
        val picker = all(a.supportFragmentManager).filterIsInstance<DialogFragment>().first()
        // Picking a city in the dialog replaces the geocoded region. The result is three nearby
        // schools and no districts.
        clickText(picker.dialog!!.window!!.decorView, "浙江 杭州")
        waitFor("picked city's schools") { names(f.v(R.id.dataView)).size == 3 }
        assertEquals("记忆点：浙江杭州", f.v<TextView>(R.id.cityPickerBtn).text.toString())
        assertEquals(listOf("杭州西湖校区", "杭州滨江校区", "杭州拱墅校区"), names(f.v(R.id.dataView)))
        assertEquals(emptyList<String>(), names(f.v(R.id.dataView1)))
    }

    @Test
    fun withoutLocationPermissionOrServiceTheAppSaysSo() {
        // Both location permissions are denied before launch, so the tab shows the permission
        // toast when it starts.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION)
        val (_, f) = memory()
        waitFor("the permission notice") { latestToast() == "未授予位置权限，定位功能无法使用" }
        // Once the location service is also switched off, clicking the city button gives a
        // different toast.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        f.v<View>(R.id.cityPickerBtn).performClick()
        assertEquals("请检查开启位置开关以及位置信息相关权限是否允许", latestToast())
    }

    @Test
    fun allSchoolsListsSearchAndOpenASchoolPage() {
        val (a, f) = memory()
        f.v<View>(R.id.btnMore).performClick()
        // The first page holds 10 schools.
        waitFor("recruiting schools") { find<AllSchoolFragment>(a)?.let { count(it) == 10 } == true }
        var all = find<AllSchoolFragment>(a)!!
        assertEquals("招生地点", all.v<TextView>(R.id.tvPageName).text.toString())
        assertEquals(listOf("深圳南山校区", "广州天河校区", "杭州西湖校区"), names(all.v(R.id.dataView)).take(3))
        // a failed load-more asks for the same page again
        server.failing.add("getSchoolList")
        // Scrolling far down reaches the end of the list and asks for more. The server fails that
        // request with a 500.
        all.v<RecyclerView>(R.id.dataView).scrollBy(0, 100000)
        waitFor("the failure") { latestToast() == "API 500" }
        server.failing.clear()
        // Scrolling up and back down asks again. A count of 13 means the retry added 3 new rows on
        // top of the first 10.
        all.v<RecyclerView>(R.id.dataView).run { scrollBy(0, -100); scrollBy(0, 100000) }
        waitFor("next page") { count(all) == 13 }
        enter(all.v(R.id.searchKey), "天河")
        waitFor("search") { names(all.v(R.id.dataView)) == listOf("广州天河校区") }

        all.v<RecyclerView>(R.id.dataView).getChildAt(0).performClick()
        val web = follow(a)
        assertEquals(BaseWebActivity::class.java, web.javaClass)
        assertEquals("广州天河校区", web.findViewById<TextView>(R.id.tvPageName)!!.text.toString())
        // The page URL is the server base, then /page/school/, then the school id s3.
        assertEquals(server.baseUrl() + "/page/school/s3", shadowOf(web.findViewById<WebView>(R.id.webView)!!).lastLoadedUrl)

        all.v<View>(R.id.ivReturn).performClick()
        waitFor("memory tab again") { find<AllSchoolFragment>(a) == null }
        f.v<View>(R.id.btnMore1).performClick()
        // btnMore1 opens the same fragment class in its district form, with 2 rows and a different
        // title.
        waitFor("district schools") { find<AllSchoolFragment>(a)?.let { count(it) == 2 } == true }
        all = find<AllSchoolFragment>(a)!!
        assertEquals("学区展示", all.v<TextView>(R.id.tvPageName).text.toString())
        assertEquals(listOf("深圳福田学区", "广州越秀学区"), names(all.v(R.id.dataView)))
    }
}
