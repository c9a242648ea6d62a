/*
 * Drives the member account pages through Robolectric against the test backend. Each test logs a
 * member in (the shared demo member, or a freshly registered one when it changes state that others
 * read), opens the My tab, then the account page, and walks the pages pushed from it.
 * MemberScreens supplies the navigation: openMy stores the session, launches MainActivity,
 * switches to My and waits for the member to load; page waits for the wanted fragment on top;
 * click clicks and idles the looper once. Figures on screen are compared with what member() reads
 * back from the backend, and takePhoto plays the OCR camera flow through shadow activity results.
 */
package com.selretro.wisdom

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.baidu.ocr.ui.camera.CameraActivity
import com.selretro.wisdom.tools.OssManager
import com.selretro.wisdom.ui.five.*
import com.selretro.wisdom.ui.main.MainActivity
import com.selretro.wisdom.ui.main.MainFragment
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class AccountTest : MemberScreens() {

    @Test
    fun myAccountShowsTheMembersMoneyAndRealNameState() {
        val main = openMy()
        val m = member(DEMO_ID)
        val page = openAccount(main)
        // Every expected figure comes from the backend's record of the member, so the test holds
        // for any balance the server seeds.
        assertEquals(m["residuePrice"].asString, text(page, R.id.residuePrice))
        assertEquals("累计总收入：" + m["totalPice"].asString, text(page, R.id.totalPice))
        assertEquals(m["residueNum"].asString, text(page, R.id.residueNum))
        assertEquals(m["salesNum"].asString, text(page, R.id.salesNum))
        // The demo member is never verified; the verification test below uses a fresh member, so
        // this stays true.
        assertEquals("未认证", text(page, R.id.realStatus))
    }

    @Test
    fun incomeDetailsListTheMembersIncome() {
        val main = openMy()
        click(openAccount(main), R.id.incomeView)
        val page = page<IncomeFragment>(main)
        // Rows arrive after a network reply, so the page's texts are polled; containsAll ignores
        // order and any other rows.
        waitFor("income rows") { texts(page.requireView()).containsAll(listOf("120.00", "2024-05-02 12:00:00", "推广奖励")) }
        assertEquals("收入明细", text(page, R.id.tvPageName))
    }

    @Test
    fun withdrawToAChosenCard() {
        val main = openMy()
        // Balance read before the withdrawal, to check the exact deduction at the end.
        val before = member(DEMO_ID)["residuePrice"].asBigDecimal
        click(openAccount(main), R.id.bankList)
        val cash = page<CashOutFragment>(main)
        click(cash, R.id.btnSubmit)
        // With no card chosen, the submit is refused before the amount is looked at.
        assertEquals("请选择银行卡", latestToast())
        click(cash, R.id.changeCard)
        val banks = page<BankManagerFragment>(main)
        val list = banks.v<RecyclerView>(R.id.mDataView)
        waitFor("the card list") { list.childCount > 0 }
        // Tapping a row picks that card and returns to the cash page, which then labels the card
        // with bank name and last four digits.
        list.getChildAt(0).performClick()
        waitFor("the chosen card") { text(cash, R.id.changeCard) == "招商银行(1234)" }
        // Empty, zero and a lone dot must each be refused with the same toast; the check is local,
        // so the toast is there right after the click.
        for (amount in listOf("", "0", ".")) {
            cash.v<EditText>(R.id.cashOutMoney).setText(amount)
            click(cash, R.id.btnSubmit)
            assertEquals("请填写有效金额", latestToast())
        }
        cash.v<EditText>(R.id.cashOutMoney).setText("1.5")
        click(cash, R.id.btnSubmit)
        // Success shows the toast and pops the cash page.
        waitFor("the withdrawal") { latestToast() == "提现申请已提交" && !cash.isAdded }
        // BigDecimal subtraction keeps the larger scale, e.g. 100.00 - 1.5 gives 98.50, and
        // assertEquals compares the values with equals.
        assertEquals(before - 1.5.toBigDecimal(), member(DEMO_ID)["residuePrice"].asBigDecimal)
    }

    @Test
    fun withdrawingMoreThanTheBalanceIsRefusedByTheServer() {
        val main = openMy()
        click(openAccount(main), R.id.bankList)
        val cash = page<CashOutFragment>(main)
        click(cash, R.id.changeCard)
        val list = page<BankManagerFragment>(main).v<RecyclerView>(R.id.mDataView)
        waitFor("the card list") { list.childCount > 0 }
        list.getChildAt(0).performClick()
        // Waits until the cash page is back on top after the card was picked.
        page<CashOutFragment>(main)
        // An amount far above any seeded balance, so only the server can refuse it.
        cash.v<EditText>(R.id.cashOutMoney).setText("100000")
        click(cash, R.id.btnSubmit)
        waitFor("the refusal") { latestToast() == "余额不足" }
        // After the refusal the cash page stays open.
        assertTrue(cash.isAdded)
    }

    @Test
    fun withdrawalRecordsListTheMembersWithdrawals() {
        // Seeds a 0.5 withdrawal straight through the backend, which the records page must show as
        // -0.50, pending, with the card's bank and number.
        api("getMemberCshPoiont", "cashPrice" to 0.5, "memberId" to DEMO_ID, "bankName" to "招商银行", "bankCard" to "6225880000001234")
        val main = openMy()
        click(openAccount(main), R.id.cashPrint)
        val page = page<CashPrintFragment>(main)
        waitFor("a record") { texts(page.requireView()).containsAll(listOf("-0.50", "待审核", "招商银行", "6225880000001234")) }
    }

    @Test
    fun addABankCardAndSeeItListed() {
        // A fresh member, so the added card is not left on the demo member other tests use.
        val main = openMy(newMemberId())
        click(openAccount(main), R.id.bankList)
        click(page<CashOutFragment>(main), R.id.changeCard)
        val banks = page<BankManagerFragment>(main)
        click(banks, R.id.appendBank)
        val add = page<AppendBankFragment>(main)
        click(add, R.id.btnNext)
        // Card number is checked before bank name; each missing field gets its own toast.
        assertEquals("请填写请填写银行卡号", latestToast())
        add.v<EditText>(R.id.bankCardV).setText("6217000011112222")
        click(add, R.id.btnNext)
        assertEquals("请填写开户行", latestToast())
        add.v<EditText>(R.id.bankNameV).setText("建设银行")
        click(add, R.id.btnNext)
        // The list shows the card number masked down to its last four digits.
        waitFor("the card listed") { !add.isAdded && texts(banks.requireView()).containsAll(listOf("建设银行", "**** **** **** 2222")) }
        assertEquals("添加成功", latestToast())
    }

    @Test
    fun realNameVerificationUploadsBothPhotosAndWaitsForReview() {
        // A fresh member, whose okStatus starts unverified and is changed by this test.
        val id = newMemberId()
        val main = openMy(id)
        click(openAccount(main), R.id.idCardRealBtn)
        val page = page<IDCardOneFragment>(main)
        // OCR initialisation fails in the test environment; the page still accepts photos.
        waitFor("the OCR init error") { latestToast() == "初始化认证失败,请检查 key" }
        click(page, R.id.btnUpload)
        // Upload is refused until the front photo exists, then until the back one does.
        assertEquals("拍摄身份证正面", latestToast())
        takePhoto(main, page, R.id.front)
        click(page, R.id.btnUpload)
        assertEquals("拍摄身份证背面", latestToast())
        takePhoto(main, page, R.id.contrary)
        // with the photo store down both uploads fail: the page says so once and stays
        server.failing.add("/" + OssManager.bucketName + "/")
        val lost = ArrayList<Throwable>()
        // Errors no subscriber handles go to RxJava's global handler; collecting them lets the
        // test require that none were lost, and the finally resets it for later tests.
        RxJavaPlugins.setErrorHandler { lost.add(it) }
        try {
            click(page, R.id.btnUpload)
            latestDialog()!!.findViewById<View>(R.id.btnOk)!!.performClick()
            // Both uploads have to fail first, hence the long timeout.
            waitFor("the failed upload", 60000) { latestToast()?.endsWith("上传出问题了") == true }
            // Runs the app a further 3 seconds, so a late second toast or unhandled error would
            // still show up.
            settle(3000)
        } finally {
            RxJavaPlugins.setErrorHandler(null)
        }
        // The lost errors are printed as the failure message.
        assertTrue(lost.toString(), lost.isEmpty() && page.isAdded)
        server.failing.clear()
        // With the server healed, the same page retries and confirms through the dialog again.
        click(page, R.id.btnUpload)
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btnOk)!!.performClick()
        // A successful upload pops the verification page.
        waitFor("the upload", 20000) { !page.isAdded }
        // The backend now stores okStatus "1" for the member.
        assertEquals("1", member(id)["okStatus"].asString)
        // Popping the account page brings My back, which reloads the member.
        page<MyAccountFragment>(main).pop()
        // Waits until My's loaded member carries the new status before reopening the account page.
        waitFor("My reloaded") { top(main) !is MyAccountFragment && my(main).user?.okStatus == "1" }
        assertEquals("待审核", text(openAccount(main), R.id.realStatus))
    }

    // Plays the OCR camera: the test stands in for the system camera app and returns its photo.
    private fun takePhoto(main: MainActivity, page: Fragment, button: Int) {
        click(page, button)
        // The OCR page starts CameraActivity for a result from the main activity.
        val start = shadowOf(main).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, start.intent.component!!.className)
        // The camera page is built with that intent and in turn asks for ACTION_IMAGE_CAPTURE with
        // an output URI.
        val camera = Robolectric.buildActivity(CameraActivity::class.java, start.intent).setup().get()
        val capture = shadowOf(camera).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val uri = capture.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes the photo where the output URI points, found by its last path segment under the
        // cache's ocr-camera folder.
        File(File(app.cacheDir, "ocr-camera"), uri.lastPathSegment!!).writeBytes(jpeg())
        // Returning RESULT_OK to the camera page makes it finish with its own result.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        assertTrue(camera.isFinishing)
        // Hands the camera page's result back to the main activity, as Android would.
        shadowOf(main).receiveResult(start.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        // Recognition fails in the test environment, yet the photo is kept for upload.
        waitFor("the recognition error") { latestToast() == "识别出错,请查看log错误代码" }
    }

    private fun jpeg(): ByteArray {
        // A small 40 by 25 bitmap, compressed as JPEG at quality 90, is enough to stand as a
        // photo.
        val bitmap = android.graphics.Bitmap.createBitmap(40, 25, android.graphics.Bitmap.Config.ARGB_8888)
        return java.io.ByteArrayOutputStream().also { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }
}

/** Opens My and the member pages started from it. */
abstract class MemberScreens : AppTest() {

    fun openMy(id: String = DEMO_ID): MainActivity {
        loggedIn(id)
        val main = launch(MainActivity::class.java)
        // Switching tabs needs the MainFragment to exist first.
        waitFor("the tab host") { main.supportFragmentManager.fragments.any { it is MainFragment } }
        main.findViewById<View>(R.id.tab4)!!.performClick()
        // My has loaded the member once its user is set.
        waitFor("the member on My") { my(main).user != null }
        return main
    }

    /**
     * My lives in the MainFragment's child manager; first() throws if either fragment is missing.
     */
    fun my(main: FragmentActivity) = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>()
        .first().childFragmentManager.fragments.filterIsInstance<MyFragment>().first()

    fun openAccount(main: FragmentActivity): MyAccountFragment {
        my(main).v<View>(R.id.myAccountBtn).performClick()
        return page(main)
    }

    /**
     * Pushed pages are added to the activity's own manager, so the last one there is the page on
     * top.
     */
    fun top(main: FragmentActivity) = main.supportFragmentManager.fragments.lastOrNull()

    inline fun <reified T : Fragment> page(main: FragmentActivity): T {
        // A newly added fragment has no view until it is created, hence the second check.
        waitFor(T::class.java.simpleName) { top(main) is T && top(main)!!.view != null }
        return top(main) as T
    }

    fun click(page: Fragment, id: Int) {
        page.v<View>(id).performClick()
        // A condition that always holds idles the main looper exactly once, so work posted by the
        // click runs before the caller looks.
        waitFor { true }
    }

    fun text(page: Fragment, id: Int) = page.v<TextView>(id).text.toString()
}
