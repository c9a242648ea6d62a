/*
 * Robolectric tests of the member's My tab: the message centre, the daily-material and activity
 * lists, the settings page with its cache, phone, about and password entries, log-out, and the
 * version check. openMy and page<T> open the tab and wait for its pages. openFirstRow checks a
 * list row and the web page its click opens. newVersion changes the fake server's version reply
 * only while one block runs, and it restores the old values in a finally so a failed assertion
 * cannot carry the newer version into later tests. Dialogs are looked up in Robolectric's list of
 * shown dialogs and filtered by class.
 */
package com.selretro.wisdom

import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.os.Process
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.ui.five.*
import com.selretro.wisdom.ui.login.BaseWebActivity
import com.selretro.wisdom.ui.login.ForgetFragment
import com.selretro.wisdom.ui.login.LoginAndRegisterActivity
import com.selretro.wisdom.ui.main.MainActivity
import com.selretro.wisdom.version.ApkDownloadDialog
import com.selretro.wisdom.version.ApkVersionDialog
import com.selretro.wisdom.version.FlikerProgressBar
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.net.URL

class SettingsTest : MemberScreens() {

    @Test
    fun messageCentreListsTheNotices() {
        val main = openMy()
        click(my(main), R.id.messageBtn)
        val page = page<MessageFragment>(main)
        waitFor("the notices") { texts(page.requireView()).containsAll(listOf("系统通知", "2024-05-15 09:00:00", "欢迎使用，新用户可免费体验7天。", "课程上新")) }
        assertEquals("消息中心", text(page, R.id.tvPageName))
    }

    @Test
    fun dailyMaterialsAndOfflineActivitiesOpenTheirPages() {
        val main = openMy()
        click(my(main), R.id.tab1)
        val materials = page<Tab1Fragment>(main)
        openFirstRow(main, materials, listOf("每日一句：学而时习之", "作者：教研组", "2024-05-10"), "/page/material/m1")
        // Pops the materials page so the My tab is back before the second list is opened.
        materials.pop()
        click(my(main), R.id.tab2)
        val activities = page<Tab2Fragment>(main)
        openFirstRow(main, activities, listOf("周末亲子读书会", "开始日期：2024-06-01", "结束日期：2024-06-02"), "/page/activity/a1")
    }

    @Test
    fun settingsOpenAboutAndPasswordShowAndClearTheCache() {
        // Puts 3000 bytes in the cache dir. 3000 / 1024 = 2.93, so the size label reads 2.93KB.
        File(app.cacheDir, "junk").writeBytes(ByteArray(3000))
        val main = openMy()
        val page = openSettings(main)
        assertEquals("v1.1.0", text(page, R.id.version))
        assertEquals("2.93KB", text(page, R.id.clearValue))
        click(page, R.id.clearGcBtn)
        // A cleared cache shows an empty label rather than a zero size.
        assertEquals("", text(page, R.id.clearValue))
        assertFalse(File(app.cacheDir, "junk").exists())
        click(page, R.id.serviceTel)
        // The phone entry starts a dial intent, which is taken from the app's started-activity
        // queue.
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:12345678900", dial.dataString)
        click(page, R.id.aboutUs)
        val about = follow(main)
        assertEquals("关于我们", about.findViewById<TextView>(R.id.tvPageName)!!.text.toString())
        // About loads a fixed URL rather than one under the fake server's base.
        assertEquals("http://api.example/app/getBasicAbout", shadowOf(about.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        click(page, R.id.fixPassword)
        // The change-password entry opens ForgetFragment.
        page<ForgetFragment>(main)
    }

    @Test
    fun logOutLeavesNoStoredUserAndTheNextStartGoesToLogin() {
        val main = openMy()
        // Clicking btnUpload finishes main, and ShadowProcess records that the process was killed.
        click(openSettings(main), R.id.btnUpload)
        assertTrue(main.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        // The default "x" shows that the stored value is an empty string and not missing.
        assertEquals("", Config.SP["user_Id", "x"])
        // A new MainActivity then goes on to the login activity.
        assertEquals(LoginAndRegisterActivity::class.java, follow(launch(MainActivity::class.java)).javaClass)
    }

    @Test
    fun versionCheckIsSilentAtStartAndSaysCurrentInSettings() {
        val main = openMy()
        // Waits 1.5 s of real time so that any start-up check has had its reply before the test
        // asserts that nothing was shown.
        val end = System.currentTimeMillis() + 1500
        waitFor { System.currentTimeMillis() > end }
        assertTrue(shown<ApkVersionDialog>().isEmpty())
        assertNotEquals("已是最新版本", latestToast())
        click(openSettings(main), R.id.checkVersion)
        waitFor("the version reply") { latestToast() == "已是最新版本" }
        assertTrue(shown<ApkVersionDialog>().isEmpty())
    }

    @Test
    fun aNewerVersionFromSettingsCanBePutOff() {
        val main = openMy()
        newVersion(force = 0) {
            val settings = openSettings(main)
            click(settings, R.id.checkVersion)
            val dialog = versionDialog()
            assertEquals("版本：1.1.0.11", text(dialog, R.id.tvVersion))
            assertEquals("修复已知问题\n优化播放体验", text(dialog, R.id.tvDescription))
            assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btnCancel)!!.visibility)
            dialog.findViewById<View>(R.id.btnCancel)!!.performClick()
            waitFor { !dialog.isShowing }
            assertTrue(shown<ApkDownloadDialog>().isEmpty())

            // once that version is installed, the same reply is current
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 11
            click(settings, R.id.checkVersion)
            waitFor("the version reply") { latestToast() == "已是最新版本" }
            assertFalse(dialog.isShowing)
        }
    }

    @Test
    fun aForcedVersionAtStartDownloadsAndHandsTheFileToTheInstaller() {
        // With force 1 the start-up check shows the dialog without a cancel button, and the
        // download dialog hides its cancel button too.
        newVersion(force = 1) {
            openMy()
            val dialog = versionDialog()
            assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnCancel)!!.visibility)
            dialog.findViewById<View>(R.id.btnDownload)!!.performClick()
            waitFor("the download dialog") { shown<ApkDownloadDialog>().isNotEmpty() }
            val download = shown<ApkDownloadDialog>().first()
            assertEquals(View.GONE, download.findViewById<View>(R.id.btnCancel)!!.visibility)
            var install: Intent? = null
            // Waits until any activity start is recorded and expects that first start to be the
            // installer.
            waitFor("the installer") { install = shadowOf(app).nextStartedActivity; install != null }
            assertEquals(Intent.ACTION_VIEW, install!!.action)
            assertEquals("application/vnd.android.package-archive", install!!.type)
            // The APK is passed through the app's FileProvider authority, not as a plain file URI.
            assertEquals("com.selretro.wisdom.fileProvider", install!!.data!!.authority)
            assertEquals("下载成功", latestToast())
            assertFalse(download.isShowing)
            val bar = download.findViewById<FlikerProgressBar>(R.id.downloadBar)!!
            // Reads the private progress field by reflection. A value of 100f means the bar
            // reached its end.
            assertEquals(100f, FlikerProgressBar::class.java.getDeclaredField("progress").apply { isAccessible = true }.get(bar))
            val apk = File(Environment.getExternalStorageDirectory(), "download/app-release-1.1.0.apk")
            // The file saved under download/ must match the server's file byte for byte.
            assertArrayEquals(URL(server.baseUrl() + "/files/app-release-1.1.0.apk").readBytes(), apk.readBytes())
        }
    }

    /**
     * v is the live reply object the server answers with. addProperty replaces an existing member
     * of the same name, so the new values apply to later requests.
     */
    private fun newVersion(force: Int, block: () -> Unit) {
        val v = server.version()
        v.addProperty("code", 11)
        v.addProperty("force", force)
        try {
            block()
        } finally {
            v.addProperty("code", 10)
            v.addProperty("force", 0)
        }
    }

    /**
     * Waits for a showing ApkVersionDialog and returns the first one that is showing, which skips
     * dismissed dialogs that are still on the shown list.
     */
    private fun versionDialog(): ApkVersionDialog {
        waitFor("the version dialog") { shown<ApkVersionDialog>().any { it.isShowing } }
        return shown<ApkVersionDialog>().first { it.isShowing }
    }

    /**
     * Every dialog of type T shown during this test, including ones that have since been
     * dismissed. Callers check isShowing where it matters.
     */
    private inline fun <reified T : Dialog> shown() = ShadowDialog.getShownDialogs().filterIsInstance<T>()

    /**
     * Waits until the page lists the row's texts and clicks the first row. It then checks that a
     * web activity opens, titled with the row's first text and loading the path under the server
     * base.
     */
    private fun openFirstRow(main: FragmentActivity, page: Fragment, row: List<String>, path: String) {
        waitFor("the rows") { texts(page.requireView()).containsAll(row) }
        page.v<RecyclerView>(R.id.dataView).getChildAt(0).performClick()
        val web = follow(main)
        assertEquals(BaseWebActivity::class.java, web.javaClass)
        assertEquals(row[0], web.findViewById<TextView>(R.id.tvPageName)!!.text.toString())
        assertEquals(server.baseUrl() + path, shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    /**
     * Opens settings from the My tab and waits for its SettingFragment.
     */
    private fun openSettings(main: FragmentActivity): SettingFragment {
        click(my(main), R.id.settingBtn)
        return page(main)
    }

    /**
     * Returns the text of a view inside a dialog. The !! fails the test when the id is not found.
     */
    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id)!!.text.toString()
}
