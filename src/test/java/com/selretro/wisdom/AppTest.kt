package com.selretro.wisdom

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import backend.BackendServer
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout
import com.selretro.wisdom.config.Config
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs the app in Robolectric against the backend stand-in, started once per test JVM.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        val server: BackendServer by lazy {
            BackendServer.start(0).also { System.setProperty("wisdom.host", it.baseUrl()) }
        }
        const val DEMO_PHONE = "13800000000"
        const val DEMO_ID = "1001"
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        server
        shadowOf(app).grantPermissions(
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CALL_PHONE
        )
    }

    /** Stores a session, as a login would. */
    fun loggedIn(id: String = DEMO_ID) {
        Config.SP.put("first_init", false)
        Config.SP.put("user_Id", id)
    }

    /** Idles the main looper until the condition holds, letting network replies arrive. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private val started = ArrayList<ActivityController<*>>()

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).also { started.add(it) }.setup().get()

    /** Destroys what the test started, so no screen stays on the shared bus, drops the poster and heals the server. */
    @After
    fun closeScreens() {
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        Config.setPosterImage(null)
        server.failing.clear()
    }

    /** Waits for the activity to start another one and launches that one, as Android would. */
    fun follow(from: Activity): Activity {
        var next: Intent? = null
        waitFor("an activity started from ${from.javaClass.simpleName}") {
            next = shadowOf(from).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            next != null
        }
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(next!!.component!!.className) as Class<Activity>, next)
    }

    /** Posts straight to the backend stand-in, for test set-up and checks only. */
    fun api(name: String, vararg body: Pair<String, Any>): JsonObject {
        val c = URL(server.baseUrl() + "/zhihui/app/" + name).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(Gson().toJson(mapOf(*body)).toByteArray()) }
        return c.inputStream.use { JsonParser.parseReader(it.reader()).asJsonObject }
    }

    fun freshPhone() = "13" + (System.nanoTime() % 1_000_000_000L).toString().padStart(9, '0')

    /** Registers a member on the backend, as another phone would, and returns it as the backend shows it. */
    fun newMember(promoCode: String = "", phone: String = freshPhone(), password: String = "123456"): JsonObject {
        api("verificationCode", "phone" to phone)
        return api("memberRegisterPhone", "phone" to phone, "password" to password, "code" to server.lastCode(phone)!!,
            "promoCode" to promoCode).getAsJsonObject("member")
    }

    fun newMemberId() = newMember()["id"].asString

    fun member(id: String): JsonObject = api("queryMemberNews", "memberId" to id).getAsJsonObject("member")

    /** Every fragment under the manager, children included. */
    fun all(fm: FragmentManager): List<Fragment> =
        fm.fragments.flatMap { listOf(it) + if (it.isAdded) all(it.childFragmentManager) else emptyList() }

    /** The pull-to-refresh header of the page's refresh layout, shown while it refreshes. */
    fun refreshHeader(page: View): View {
        val layout = page.v<ViewGroup>(R.id.refreshLayout)
        return (0 until layout.childCount).map(layout::getChildAt).filterIsInstance<ProgressLayout>().single()
    }

    fun <T : View> Fragment.v(id: Int): T = requireView().findViewById<T>(id)!!

    fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!

    /** Clicks the nearest clickable view holding the text. */
    fun clickText(root: View, text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text && v.isShown) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var v: View = find(root) ?: throw AssertionError("no \"$text\" in ${texts(root)}")
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    /** Types the text and presses Enter. */
    fun enter(edit: EditText, text: String) {
        edit.setText(text)
        edit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        edit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    /** Lets the app run for a while, idling the main looper. */
    fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        waitFor { System.currentTimeMillis() > end }
    }

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** Every visible text under the view, in layout order. */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val out = ArrayList<String>()
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) out.addAll(texts(view.getChildAt(i)))
        return out
    }

    fun screenTexts(activity: Activity) = texts(activity.window.decorView)
}
