/*
 * Robolectric tests of the paid flows: the VIP card screen, a course bought when its trial
 * playback runs out, and a paid test bought through a pay sheet. Each test logs in a new member,
 * drives the UI by clicking visible texts, and reads the orders the fake server recorded. A test
 * sets an order's paid flag so that the app's later check finds it paid. A WeChat Pay reply is
 * sent through the SDK's own message to the pay entry activity, and the app's order polling then
 * reports success or failure. One test swaps the RxJava computation scheduler for a TestScheduler
 * so that the polling interval can be stepped by hand, and the @After hook clears that swap.
 */
package com.selretro.wisdom

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.ClassData
import com.selretro.wisdom.ui.main.MainActivity
import com.selretro.wisdom.ui.one.ClassDetailFragment
import com.selretro.wisdom.ui.one.PayClassFragment
import com.selretro.wisdom.ui.one.PayVipFragment
import com.selretro.wisdom.ui.two.CheckoutFragment
import com.selretro.wisdom.ui.two.TestDetailsFragment
import com.selretro.wisdom.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import java.util.concurrent.TimeUnit

class PayTest : AppTest() {

    /**
     * Set by startMain. fragment() searches from its manager and dialog() matches dialogs against
     * it, so startMain must run before either one.
     */
    private lateinit var main: MainActivity

    /**
     * Clears the computation scheduler override after each test, so a TestScheduler installed by
     * one test cannot hold back timers in the next.
     */
    @After
    fun realTimer() = RxJavaPlugins.setComputationSchedulerHandler(null)



    /**
     * Stores a login for the given member id, then launches the main activity and waits until its
     * bottom tab bar exists. The tab bar is used as the sign that the layout is ready.
     */
    private fun startMain(id: String) {
        loggedIn(id)
        main = launch(MainActivity::class.java)
        waitFor("the tab bar") { main.findViewById<View>(R.id.mainBottom) != null }
    }

    /**
     * Depth-first walk of the fragment tree, starting at main's manager and going down through
     * every child manager. It returns the first instance of cls that has a view and is visible, so
     * hidden tabs and fragments without a view are passed over. It returns null when nothing
     * matches.
     */
    private fun <T : Fragment> fragment(cls: Class<T>, fm: FragmentManager = main.supportFragmentManager): T? {
        for (f in fm.fragments) {
            if (cls.isInstance(f) && f.view != null && f.isVisible) return cls.cast(f)
            fragment(cls, f.childFragmentManager)?.let { return it }
        }
        return null
    }

    /**
     * Waits until a visible fragment of the class exists, then looks it up again and returns its
     * root view.
     */
    private fun <T : Fragment> page(cls: Class<T>): View {
        waitFor(cls.simpleName) { fragment(cls) != null }
        return fragment(cls)!!.requireView()
    }



    /** A dialog of the test's own main screen that is showing. */
    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && activityOf(it.context) === main }

    /**
     * Unwraps ContextWrappers, such as a dialog's themed context, until it reaches an Activity or
     * a context that is not a wrapper. This lets a dialog be matched to the activity it belongs
     * to.
     */
    private fun activityOf(c: Context): Context = if (c is ContextWrapper && c !is Activity) activityOf(c.baseContext) else c

    /**
     * Passes 15000 as waitFor's timeout and waits until the latest toast has exactly this text.
     */
    private fun toast(text: String) = waitFor("the toast \"$text\"", 15000) { latestToast() == text }

    /** Delivers a WeChat Pay result as WeChat does: the SDK's message to the app's pay entry. */
    private fun weChatReplies(errCode: Int): Activity {
        val extras = Bundle()
        // The errCode is written into the extras in the SDK's bundle form, which the entry
        // activity reads back as a response.
        PayResp().apply { this.errCode = errCode }.toBundle(extras)
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token")
        // MMessageActV2.send starts the target class with these extras. Robolectric only records
        // that start, so the intent is taken from the app's started-activity queue and launched by
        // hand.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            bundle = extras
            content = "weixin://sendresp"
        })
        return launch(WXPayEntryActivity::class.java, shadowOf(app).nextStartedActivity)
    }

    /**
     * Returns the first order the fake server holds for this member and kind, or null. Every test
     * uses a new member id, so orders left by other tests never match.
     */
    private fun order(member: String, kind: String) = server.orders().firstOrNull { it.memberId == member && it.kind == kind }

    /** The VIP screen, reached from the buy-VIP notice the VIP area raises for a member who is not VIP. */
    private fun openVip(member: String): View {
        startMain(member)
        // The notice is found through dialog(), which counts only dialogs owned by main.
        waitFor("the buy-VIP notice") { dialog() != null }
        // Dialog views are not part of the activity's hierarchy, so the click is searched for in
        // the dialog window's decor view.
        clickText(dialog()!!.window!!.decorView, "立即开通")
        val vip = page(PayVipFragment::class.java)
        waitFor("the VIP card") { texts(vip).contains("年度VIP会员卡") }
        return vip
    }

    @Test
    fun vipScreenShowsTheCardAndNeedsAPaymentWay() {
        val member = newMemberId()
        val vip = openVip(member)
        assertTrue(texts(vip).contains("￥199.0"))

        // Paying before any method is chosen only asks for one.
        clickText(vip, "立即支付")
        toast("请选择充值方式")
        // With WeChat chosen the attempt ends at a toast. With Alipay chosen, below, the server
        // still records an order before the payment is reported cancelled.
        clickText(vip, "微信支付")
        clickText(vip, "立即支付")
        toast("请先安装微信应用")
        clickText(vip, "支付宝支付")
        clickText(vip, "立即支付")
        toast("支付已取消")
        val order = order(member, "vip")!!
        assertFalse(order.paid)
        // The price is a decimal, and toPlainString keeps both fraction digits, so 199 is compared
        // as "199.00".
        assertEquals("199.00", order.price.toPlainString())
        // a cancelled payment does not poll the order
        settle(2500)
        assertNull(dialog())
        assertEquals("支付已取消", latestToast())
    }

    @Test
    fun paidVipOrderMakesTheMemberVip() {
        val member = newMemberId()
        val vip = openVip(member)
        clickText(vip, "支付宝支付")
        clickText(vip, "立即支付")
        toast("支付已取消")
        // The order is marked paid before the WeChat reply arrives, so the app's check of the
        // order finds it paid.
        order(member, "vip")!!.paid = true

        // With ERR_OK the entry activity finishes right away and the app's order check takes over.
        val entry = weChatReplies(BaseResp.ErrCode.ERR_OK)
        assertTrue(entry.isFinishing)
        toast("支付成功")
        // The stored member type under "types" is 1 once the paid order is confirmed. An unpaid
        // check leaves it at 0.
        assertEquals(1, Config.SP["types", 0])
        waitFor("the VIP screen to close") { fragment(PayVipFragment::class.java) == null }
    }

    @Test
    fun unpaidOrderIsReportedAfterFivePolls() {
        // After the handler is set, every computation-scheduler timer runs on this clock, which
        // moves only when the test advances it.
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val member = newMemberId()
        val vip = openVip(member)
        clickText(vip, "支付宝支付")
        clickText(vip, "立即支付")
        toast("支付已取消")
        weChatReplies(BaseResp.ErrCode.ERR_OK)
        // A dialog is shown while the app polls the order.
        waitFor("the polling") { dialog() != null }
        // Four polls, 2 s apart, cover 8 s of clock time and leave the last toast unchanged.
        // settle gives the main thread time to handle each poll's reply.
        repeat(4) {
            clock.advanceTimeBy(2, TimeUnit.SECONDS)
            settle(300)
        }
        assertEquals("支付已取消", latestToast())
        // The fifth advance reaches 10 s. Because the order was never marked paid, the polling
        // ends with the failure toast.
        clock.advanceTimeBy(2, TimeUnit.SECONDS)
        toast("支付失败")
        assertEquals(0, Config.SP["types", 0])
        assertFalse(order(member, "vip")!!.paid)
        assertNotNull(fragment(PayVipFragment::class.java))
    }

    @Test
    fun failedWeChatPaymentIsReported() {
        openVip(newMemberId())
        // A user-cancel code is reported as a failure. The member type stays 0 and the VIP screen
        // stays open.
        val entry = weChatReplies(BaseResp.ErrCode.ERR_USER_CANCEL)
        assertTrue(entry.isFinishing)
        toast("支付失败")
        assertEquals(0, Config.SP["types", 0])
        assertNotNull(fragment(PayVipFragment::class.java))
    }

    @Test
    fun courseTrialEndLeadsToItsPurchaseAndUnlocksItsFullLength() {
        val member = newMemberId()
        // Every media file reports 300000 ms, so the full lesson is 05:00 long while its trial
        // limit is 00:30.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300_000, 0) }
        startMain(member)
        waitFor("the courses") { "古诗词精讲" in texts(main.window.decorView) }
        clickText(main.window.decorView, "古诗词精讲")
        val detail = page(ClassDetailFragment::class.java)
        val lessons = detail.v<RecyclerView>(R.id.catalogueView)
        waitFor("the lessons") { (lessons.adapter?.itemCount ?: 0) == 3 }
        @Suppress("UNCHECKED_CAST")
        val first = (lessons.adapter as XBaseAdapter<ClassData.MediaData>).data[0]
        assertEquals("00:30", first.limitTime)

        detail.v<View>(R.id.mVideoPlay).v<View>(R.id.start).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        // play past the 30 s trial
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(50) }
        // Forty one-second looper steps pass the 30 s limit with time to spare, and the purchase
        // page then opens.
        val pay = page(PayClassFragment::class.java)
        assertTrue(texts(pay).containsAll(listOf("课程购买", "古诗词精讲", "￥29.9")))

        clickText(pay, "支付宝支付")
        clickText(pay, "立即支付")
        toast("支付已取消")
        val order = order(member, "course")!!
        // The order refers to the course by its item id "c1".
        assertEquals("c1", order.itemId)
        order.paid = true
        weChatReplies(BaseResp.ErrCode.ERR_OK)
        toast("支付成功")
        waitFor("the course detail again") { fragment(ClassDetailFragment::class.java) != null }
        // "05:00" is the 300000 ms duration, so the purchase has lifted the 00:30 limit to the
        // full length.
        assertEquals("05:00", first.limitTime)
    }

    @Test
    fun testPurchaseCreatesAnUnpaidOrder() {
        val member = newMemberId()
        startMain(member)
        main.findViewById<View>(R.id.mainBottom)!!.v<View>(R.id.tab1).performClick()
        val hub = page(CheckoutFragment::class.java)
        // Waits for a row priced 29.90 in the list and then opens it.
        waitFor("the paid tests") { "29.90" in texts(hub.v(R.id.dataView)) }
        clickText(hub.v(R.id.dataView), "29.90")
        val detail = page(TestDetailsFragment::class.java)
        waitFor("the test") { texts(detail).contains("￥29.90") }

        clickText(detail, "购买")
        // The pay sheet is a dialog and is recognised once it contains the payGroup view.
        waitFor("the pay sheet") { dialog()?.findViewById<View>(R.id.payGroup) != null }
        val sheet = dialog()!!.window!!.decorView
        assertTrue(texts(sheet).contains("合计：29.90"))
        // WeChat is preselected, so confirming at once goes down the WeChat path.
        assertTrue(sheet.v<RadioButton>(R.id.wxPay).isChecked)
        clickText(sheet, "确认支付")
        toast("请先安装微信应用")

        // Buying again reopens the sheet, and the decor view captured earlier is used to choose
        // Alipay.
        clickText(detail, "购买")
        clickText(sheet, "支付宝支付")
        clickText(sheet, "确认支付")
        toast("支付已取消")
        val order = order(member, "test")!!
        // The order refers to the bought test by its item id "v3".
        assertEquals("v3", order.itemId)
        assertFalse(order.paid)
    }
}
