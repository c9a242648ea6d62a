/*
 * Tests the login and registration flows against the test server, reading the results from the
 * toasts, the next activity, the stored Config.SP values user_Id and account, and server queries.
 * Helper functions chain into each other: loginScreen launches the login activity, codeScreen
 * submits a phone to reach the code page, and inviteScreen enters the server's code to reach the
 * invite page for an unregistered phone. The helper shown waits for the visible fragment of a
 * type, and toastOf clears old toasts, runs an action and returns the toast it produced. The tests
 * cover password login, code login with its 60-second countdown, registration with and without an
 * invite code, password reset from login and from settings, and the redirect of an unknown member.
 */
package com.selretro.wisdom

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.ui.five.MyFragment
import com.selretro.wisdom.ui.five.SettingFragment
import com.selretro.wisdom.ui.login.ForgetFragment
import com.selretro.wisdom.ui.login.InviteFragment
import com.selretro.wisdom.ui.login.LoginAndRegisterActivity
import com.selretro.wisdom.ui.login.LoginMainFragment
import com.selretro.wisdom.ui.login.LoginPhoneCodeFragment
import com.selretro.wisdom.ui.login.RegisterPwdFragment
import com.selretro.wisdom.ui.main.MainActivity
import com.selretro.wisdom.ui.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class LoginTest : AppTest() {





    /**
     * Waits for the last visible fragment of type T that already has a view. The lambda stores it
     * in f because waitFor's condition can only return a Boolean.
     */
    private inline fun <reified T : Fragment> shown(a: FragmentActivity): T {
        var f: T? = null
        waitFor("${T::class.java.simpleName} shown") {
            f = all(a.supportFragmentManager).filterIsInstance<T>().lastOrNull { it.isVisible && it.view != null }
            f != null
        }
        return f!!
    }

    private fun Fragment.click(id: Int) = v<View>(id).performClick()
    private fun Fragment.type(id: Int, text: String) = v<EditText>(id).setText(text)
    private fun Fragment.text(id: Int) = v<TextView>(id).text.toString()

    /** Runs the action and returns the toast it shows. */
    private fun toastOf(action: () -> Unit): String {
        // Resetting first keeps a toast from an earlier step from being taken as this action's
        // toast.
        ShadowToast.reset()
        action()
        waitFor("a toast") { latestToast() != null }
        return latestToast()!!
    }

    private fun loginScreen(): Pair<FragmentActivity, LoginMainFragment> {
        val a = launch(LoginAndRegisterActivity::class.java)
        // Returns the activity together with its login fragment, so tests can both act on the form
        // and follow the next screen.
        return a to shown(a)
    }

    private fun passwordLogin(phone: String, password: String): Activity {
        val (a, login) = loginScreen()
        // loginTypeBtn switches the screen into password mode before the fields are filled.
        login.click(R.id.loginTypeBtn)
        login.type(R.id.userAccountView, phone)
        login.type(R.id.userPasswordView, password)
        login.click(R.id.btnUpload)
        return a
    }

    private fun codeOf(phone: String): String {
        // The code exists only after the app's send request reaches the server, so this polls for
        // it.
        waitFor("a code for $phone") { server.lastCode(phone) != null }
        return server.lastCode(phone)!!
    }

    /**
     * Types one digit into each of the four boxes, so the code must have at least four characters
     * or indexing fails.
     */
    private fun enterCode(f: Fragment, code: String) =
        listOf(R.id.ev1, R.id.ev2, R.id.ev3, R.id.ev4).forEachIndexed { i, id -> f.type(id, code[i].toString()) }

    /** Opens the code screen for the phone from the login screen. */
    private fun codeScreen(phone: String): Pair<FragmentActivity, LoginPhoneCodeFragment> {
        val (a, login) = loginScreen()
        login.type(R.id.userAccountView, phone)
        // In the default code mode, submitting a phone opens the code page, which sends a code as
        // it opens.
        login.click(R.id.btnUpload)
        return a to shown(a)
    }

    /** Sends a code from the reset screen and fills the form with it. */
    private fun fillReset(forget: ForgetFragment, phone: String, password: String) {
        assertEquals(phone, forget.text(R.id.userAccountView))
        // Sending shows the success toast and disables the send button while it counts down.
        assertEquals("发送成功", toastOf { forget.click(R.id.sendBtn) })
        assertFalse(forget.v<Button>(R.id.sendBtn).isEnabled)
        forget.type(R.id.codeView, codeOf(phone))
        forget.type(R.id.ev1, password)
        forget.type(R.id.ev2, password)
    }

    // Checks, the server's message on a wrong password, and the stored member on success
    @Test
    fun passwordLoginChecksThenOpensMain() {
        // Stored values show up on the login screen: the account is prefilled, and 7 days appears
        // in the tvAd text.
        Config.SP.put("days", 7)
        Config.SP.put("account", DEMO_PHONE)
        val (a, login) = loginScreen()
        assertEquals(DEMO_PHONE, login.text(R.id.userAccountView))
        assertTrue(login.text(R.id.tvAd).contains("7天"))
        assertEquals("暂未开通", toastOf { login.click(R.id.wechatBtn) })
        login.click(R.id.btnPrivacy)
        // The privacy button starts an activity whose "url" extra is the privacy page address.
        assertEquals("http://app.example/app/querySysHide", shadowOf(app).nextStartedActivity.getStringExtra("url"))
        login.click(R.id.loginTypeBtn)
        assertEquals(View.VISIBLE, login.v<View>(R.id.pwdView).visibility)
        assertEquals("登录", login.text(R.id.btnUpload))
        // The checks run in order: phone first, then password, and only then the server, whose
        // wrong-password message is shown as is.
        login.type(R.id.userAccountView, "")
        assertEquals("请填写手机号", toastOf { login.click(R.id.btnUpload) })
        login.type(R.id.userAccountView, DEMO_PHONE)
        assertEquals("请填写密码", toastOf { login.click(R.id.btnUpload) })
        login.type(R.id.userPasswordView, "654321")
        assertEquals("密码错误", toastOf { login.click(R.id.btnUpload) })
        // A failed login stores no member id.
        assertEquals("", Config.SP.get("user_Id", ""))
        login.type(R.id.userPasswordView, "123456")
        login.click(R.id.btnUpload)
        assertEquals(MainActivity::class.java, follow(a).javaClass)
        assertEquals(DEMO_ID, Config.SP.get("user_Id", ""))
        assertEquals(DEMO_PHONE, Config.SP.get("account", ""))
        // Success opens MainActivity, stores the member id and account, and finishes the login
        // activity.
        assertTrue(a.isFinishing)
    }

    // The code is sent on open, the button counts down 60 s, a wrong code shows the server's message, the right one logs in
    @Test
    fun codeLoginCountsDownAndLogsIn() {
        // Submitting an empty phone in code mode shows the same phone prompt; that first activity
        // is finished before a clean start.
        val (a0, login) = loginScreen()
        assertEquals("请填写手机号", toastOf { login.click(R.id.btnUpload) })
        a0.finish()
        val phone = "13800000000"
        ShadowToast.reset()
        val (a, codeScreen) = codeScreen(phone)
        waitFor("sent") { latestToast() == "发送成功" }
        val send = codeScreen.v<Button>(R.id.sendBtn)
        assertFalse(send.isEnabled)
        // The countdown starts at 60 seconds on the button text.
        assertEquals("重新发送(60秒)", send.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // After 30 seconds the text reads 30 or 31 depending on how the ticks fall, so the pattern
        // accepts both.
        assertTrue(send.text.matches(Regex("重新发送\\(3[01]秒\\)")))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // After 61 seconds in total the countdown has ended, the button is enabled again and its
        // text is back to the original label.
        assertTrue(send.isEnabled)
        assertEquals("获取验证码", send.text.toString())
        val code = codeOf(phone)
        assertEquals("请填写验证码", toastOf { codeScreen.click(R.id.btnUpload) })
        codeScreen.type(R.id.ev1, code.substring(0, 1))
        // Filling the first box moves focus to the second.
        assertTrue(codeScreen.v<EditText>(R.id.ev2).isFocused)
        // A wrong code is made by adding one and wrapping to four digits, for example 1234 becomes
        // 1235 and 9999 becomes "0000", so it never equals the real code.
        enterCode(codeScreen, ((code.toInt() + 1) % 10000).toString().padStart(4, '0'))
        assertEquals("验证码错误", toastOf { codeScreen.click(R.id.btnUpload) })
        enterCode(codeScreen, code)
        codeScreen.click(R.id.btnUpload)
        assertEquals(MainActivity::class.java, follow(a).javaClass)
        assertEquals(DEMO_ID, Config.SP.get("user_Id", ""))
        // The account stored after a code login is the phone that was used.
        assertEquals(phone, Config.SP.get("account", ""))
    }

    /** An unregistered phone logs in by code and lands on the invite screen. */
    private fun inviteScreen(phone: String): Pair<FragmentActivity, InviteFragment> {
        val (a, codeScreen) = codeScreen(phone)
        enterCode(codeScreen, codeOf(phone))
        codeScreen.click(R.id.btnUpload)
        // An unregistered phone passes the code page and lands on the invite page instead of on
        // main.
        return a to shown<InviteFragment>(a)
    }

    // An unknown phone goes on to the invite and password screens and joins as the inviter's member
    @Test
    fun unregisteredPhoneRegistersWithInviteCode() {
        val phone = freshPhone()
        val (a, invite) = inviteScreen(phone)
        assertEquals("跳过", invite.text(R.id.tvRight))
        invite.type(R.id.ev1, "A0001")
        invite.click(R.id.btnUpload)
        val pwd = shown<RegisterPwdFragment>(a)
        // Password checks run in order: at least 6 characters, then a non-empty second entry, then
        // equal entries.
        pwd.type(R.id.ev1, "12345")
        assertEquals("请输入新密码（不少于6位）", toastOf { pwd.click(R.id.btnUpload) })
        pwd.type(R.id.ev1, "abc123")
        assertEquals("请再次输入密码 ", toastOf { pwd.click(R.id.btnUpload) })
        pwd.type(R.id.ev2, "abc124")
        assertEquals("密码不一致", toastOf { pwd.click(R.id.btnUpload) })
        pwd.type(R.id.ev2, "abc123")
        pwd.click(R.id.btnUpload)
        val main = follow(a) as FragmentActivity
        assertEquals(MainActivity::class.java, main.javaClass)
        val id = Config.SP.get("user_Id", "") as String
        // Registration stores a new member id different from the demo one, and the account is the
        // new phone.
        assertTrue(id.isNotEmpty() && id != DEMO_ID)
        assertEquals(phone, Config.SP.get("account", ""))
        shown<MainFragment>(main)
        // Member 1001's member list includes the new phone, so the invite code tied the new member
        // to 1001.
        assertTrue(api("myMemberList", "memberId" to "1001", "status" to "", "searchKey" to phone).toString().contains(phone))
    }

    // A register failure shows the empty-member message; skipping without an invite code still registers
    @Test
    fun registerWithoutInviteCodeAfterAFailure() {
        val phone = freshPhone()
        val (a, invite) = inviteScreen(phone)
        invite.type(R.id.ev1, "Z9999")
        invite.click(R.id.btnUpload)
        var pwd = shown<RegisterPwdFragment>(a)
        pwd.type(R.id.ev1, "abc123")
        pwd.type(R.id.ev2, "abc123")
        // The unknown invite code makes registration fail with the server's message, and no member
        // id is stored.
        assertEquals("用户信息 is Empty", toastOf { pwd.click(R.id.btnUpload) })
        assertEquals("", Config.SP.get("user_Id", ""))
        pwd.click(R.id.ivReturn)
        invite.type(R.id.ev1, "")
        // After going back and clearing the code, skip leads to a fresh password page, which is
        // why pwd is fetched again.
        shown<InviteFragment>(a).click(R.id.tvRight)
        pwd = shown(a)
        pwd.type(R.id.ev1, "abc123")
        pwd.type(R.id.ev2, "abc123")
        pwd.click(R.id.btnUpload)
        assertEquals(MainActivity::class.java, follow(a).javaClass)
        assertEquals(phone, Config.SP.get("account", ""))
        // Without an invite code the new member is not listed under 1001.
        assertFalse(api("myMemberList", "memberId" to "1001", "status" to "", "searchKey" to phone).toString().contains(phone))
    }

    // From login: checks, the server's message on a wrong code, then the new password is filled in and logs in
    @Test
    fun resetPasswordFromLoginThenLogIn() {
        val phone = freshPhone()
        // The member is created with an old password, and its account is stored so the reset page
        // starts with that phone.
        val id = newMember(phone = phone, password = "old123")["id"].asString
        Config.SP.put("account", phone)
        val (a, login) = loginScreen()
        login.click(R.id.forgetBtn)
        val forget = shown<ForgetFragment>(a)
        forget.type(R.id.userAccountView, "")
        // The reset form checks the phone before sending and the code before submitting.
        assertEquals("请填写手机号", toastOf { forget.click(R.id.sendBtn) })
        forget.type(R.id.userAccountView, phone)
        assertEquals("请填写验证码", toastOf { forget.click(R.id.btnUpload) })
        fillReset(forget, phone, "new456")
        // After a valid fill, the new password rules are checked again: length, second entry, then
        // equality.
        forget.type(R.id.ev1, "new45")
        assertEquals("请输入新密码（不少于6位）", toastOf { forget.click(R.id.btnUpload) })
        forget.type(R.id.ev1, "new456")
        forget.type(R.id.ev2, "")
        assertEquals("请再次输入密码 ", toastOf { forget.click(R.id.btnUpload) })
        forget.type(R.id.ev2, "new457")
        assertEquals("密码不一致", toastOf { forget.click(R.id.btnUpload) })
        forget.type(R.id.ev2, "new456")
        val code = forget.text(R.id.codeView)
        // The code is made wrong the same way as in the code login test, by adding one and
        // wrapping to four digits.
        forget.type(R.id.codeView, ((code.toInt() + 1) % 10000).toString().padStart(4, '0'))
        assertEquals("验证码错误", toastOf { forget.click(R.id.btnUpload) })
        forget.type(R.id.codeView, code)
        forget.click(R.id.btnUpload)
        // A successful reset returns to the same login fragment instance, prefilled with the phone
        // and the new password.
        waitFor("back on login") { shown<LoginMainFragment>(a) === login }
        assertEquals(phone, login.text(R.id.userAccountView))
        assertEquals("new456", login.text(R.id.userPasswordView))
        // Switching to password mode submits the prefilled values, which log in as the member
        // created above.
        login.click(R.id.loginTypeBtn)
        login.click(R.id.btnUpload)
        assertEquals(MainActivity::class.java, follow(a).javaClass)
        assertEquals(id, Config.SP.get("user_Id", ""))
    }

    // From Settings: the changed password replaces the old one
    @Test
    fun resetPasswordFromSettings() {
        val phone = freshPhone()
        // The test starts logged in as a new member with a known password, so settings can change
        // it.
        loggedIn(newMember(phone = phone, password = "old123")["id"].asString)
        Config.SP.put("account", phone)
        val main = launch(MainActivity::class.java)
        shown<MainFragment>(main).click(R.id.tab4)
        shown<MyFragment>(main).click(R.id.settingBtn)
        val setting = shown<SettingFragment>(main)
        setting.click(R.id.fixPassword)
        val forget = shown<ForgetFragment>(main)
        fillReset(forget, phone, "new789")
        forget.click(R.id.btnUpload)
        // After the change, the app returns to the same settings fragment instance.
        waitFor("back on settings") { shown<SettingFragment>(main) === setting }
        main.finish()
        val old = passwordLogin(phone, "old123")
        // The old password is now refused with the server's message, while the new one opens
        // MainActivity.
        waitFor("the old password refused") { latestToast() == "密码错误" }
        old.finish()
        assertEquals(MainActivity::class.java, follow(passwordLogin(phone, "new789")).javaClass)
    }

    // An unknown member is sent to login
    @Test
    fun unknownMemberIsSentToLogin() {
        loggedIn("999999")
        val main = launch(MainActivity::class.java)
        // For an id the server does not know, MainActivity sends the user to login, finishes
        // itself and never adds MainFragment.
        assertEquals(LoginAndRegisterActivity::class.java, follow(main).javaClass)
        assertTrue(main.isFinishing)
        assertTrue(all(main.supportFragmentManager).none { it is MainFragment })
    }
}
