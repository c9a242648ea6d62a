/*
 * Provides the shared base for the member-page tests and tests the member page itself.
 * MyPagesTest.openMy logs a member in, launches MainActivity, switches to the fifth tab and waits
 * until the promo code shows, storing the activity and the page in lateinit fields. openFromMy and
 * find use those fields, so openMy must run first; find polls every fragment reachable from the
 * activity until one of the requested type is added, not being removed and has a view. MyTest then
 * checks the page's member data and its reload, the profile editor with its pickers, avatar crop
 * and refusals, the promotion QR code and the feedback form.
 */
package com.selretro.wisdom

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.selretro.wisdom.ui.SharePickerDialog
import com.selretro.wisdom.ui.five.AppRemarkFragment
import com.selretro.wisdom.ui.five.MyFragment
import com.selretro.wisdom.ui.five.MyInfoEditorFragment
import com.selretro.wisdom.ui.five.ShareFragment
import com.selretro.wisdom.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Opens the fifth tab and its pages; creates members of its own through the backend's API. */
abstract class MyPagesTest : AppTest() {

    /**
     * Both are set by openMy; reading either before that throws, since they are lateinit.
     */
    lateinit var activity: MainActivity
    lateinit var my: MyFragment

    fun openMy(id: String) {
        loggedIn(id)
        activity = launch(MainActivity::class.java)
        waitFor("the tabs") { activity.findViewById<View>(R.id.tab4) != null }
        activity.findViewById<View>(R.id.tab4)!!.performClick()
        my = find()
        // A filled promo code is the sign that the member's data has reached the page.
        waitFor("the member") { my.requireView().v<TextView>(R.id.promoCode).text.isNotEmpty() }
    }

    /** Taps the button on my page and returns the page it opens. */
    inline fun <reified T : Fragment> openFromMy(button: Int): T {
        my.requireView().v<View>(button).performClick()
        return find()
    }

    /**
     * Being inline with a reified type lets the filter test T at run time and label the wait with
     * T's simple class name; the first fragment that matches is returned.
     */
    inline fun <reified T : Fragment> find(): T {
        var found: T? = null
        waitFor(T::class.java.simpleName) {
            found = all(activity.supportFragmentManager).filterIsInstance<T>()
                .firstOrNull { it.isAdded && !it.isRemoving && it.view != null }
            found != null
        }
        return found!!
    }


    fun clickText(dialog: Dialog, text: String) {
        clickText(dialog.window!!.decorView, text)
        // The wait with an already true condition only lets the work queued by the click run.
        waitFor { true }
    }

}

class MyTest : MyPagesTest() {

    @Test
    fun myPageShowsTheMemberAndReloadsWhenShownAgain() {
        openMy(DEMO_ID)
        val shown = texts(my.requireView())
        assertTrue(shown.toString(), shown.containsAll(listOf("演示用户", "普通会员", "免费体验时间剩余7天", "我的推广码：A0001")))
        clickText(my.requireView(), "复制")
        waitFor { true }
        // Tapping copy must put the demo member's promo code on the clipboard as its first item.
        assertEquals("A0001", activity.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text)

        // a member without a name shows the phone; a change made elsewhere shows on the next visit
        val other = newMember()
        val id = other["id"].asString
        openMy(id)
        // This member has no name yet, so the page must show the phone instead.
        assertTrue(texts(my.requireView()).contains(other["phone"].asString))
        api("updateMemberNews", "id" to id, "name" to "新名字")
        // The name changes on the server only; leaving for the first tab and coming back must load
        // it again.
        activity.findViewById<View>(R.id.tab0)!!.performClick()
        activity.findViewById<View>(R.id.tab4)!!.performClick()
        waitFor("the reloaded name") { texts(my.requireView()).contains("新名字") }
    }

    @Test
    fun editedProfileAndCroppedAvatarAreSavedAndShowAfterReload() {
        val id = newMemberId()
        openMy(id)
        var editor = openEditor()
        val v = editor.requireView()
        v.v<EditText>(R.id.tvName).setText("李老师")
        v.v<EditText>(R.id.userAccountView).setText("1380000")
        v.v<View>(R.id.btnUpload).performClick()
        // A seven-digit phone is refused with a toast, and the editor stays open for the valid
        // phone that is set next.
        assertEquals("请检查手机号", latestToast())
        val phone = freshPhone()
        v.v<EditText>(R.id.userAccountView).setText(phone)
        v.v<View>(R.id.sex).performClick()
        // The choice shown as 女 is stored as sex 1, as the server check below expects.
        clickText(latestDialog()!!, "女")
        v.v<View>(R.id.birthday).performClick()
        (latestDialog() as DatePickerDialog).run {
            // The picker's month is zero-based, so month 5 is saved as 6.
            updateDate(2015, 5, 1)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        v.v<View>(R.id.tvAddress).performClick()
        // The city picker's entries come in later, so the test waits until the wanted entry is
        // listed.
        waitFor("the city picker") { latestDialog()?.isShowing == true && texts(latestDialog()!!.window!!.decorView).contains("山东 济南") }
        clickText(latestDialog()!!, "山东 济南")

        // avatar: picked from the album, then cropped by the system crop activity
        v.v<View>(R.id.ivImage).performClick()
        clickText(latestDialog()!!, "相册选择")
        // Taking the started request from the shadow also removes it, so the next read sees only
        // the crop request.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val photo = File(app.cacheDir, "photo.jpg")
        // A 40 by 40 JPEG in the cache serves as the album photo.
        photo.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val crop = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        assertEquals(600, crop.intent.getIntExtra("outputX", 0))
        // The crop's result goes to the URI that the app put in EXTRA_OUTPUT; copying the photo
        // there does the crop activity's part.
        val out = File(crop.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!)
        photo.copyTo(out, true)
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, Intent())

        v.v<View>(R.id.btnUpload).performClick()
        waitFor("the editor to close") { !editor.isAdded }
        waitFor("the new name on my page") { texts(my.requireView()).contains("李老师") }
        val saved = member(id)
        // The address, picked as two words, is stored joined without the space.
        assertEquals(listOf(phone, "1", "2015-6-1", "山东济南"), listOf("phone", "sex", "birthday", "address").map { saved[it].asString })
        val head = saved["headUrl"].asString
        assertTrue(head, head.startsWith(server.baseUrl() + "/"))
        // The avatar URL must be served by the test server and answer HTTP 200.
        assertTrue((URL(head).openConnection() as HttpURLConnection).responseCode == 200)

        editor = openEditor()
        val shown = texts(editor.requireView())
        assertTrue(shown.toString(), shown.containsAll(listOf("李老师", phone, "女", "2015-6-1", "山东济南")))
    }

    @Test
    fun aVideoAvatarIsRefusedAndACancelledCropKeepsTheOldAvatar() {
        val id = newMemberId()
        openMy(id)
        val editor = openEditor()
        val v = editor.requireView()
        v.v<View>(R.id.ivImage).performClick()
        clickText(latestDialog()!!, "相册选择")
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Only the .mp4 URI matters for the refusal; the file itself is never created.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "clip.mp4"))))
        assertEquals("不支持视频头像", latestToast())
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)

        // a photo from the camera, whose crop is cancelled
        v.v<View>(R.id.ivImage).performClick()
        clickText(latestDialog()!!, "拍摄照片")
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera result carries a thumbnail bitmap in the data extra instead of a file URI,
        // and the app still goes on to crop it.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)))
        val crop = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_CANCELED, null)
        v.v<EditText>(R.id.tvName).setText("王五")
        v.v<View>(R.id.btnUpload).performClick()
        waitFor("the editor to close") { !editor.isAdded }
        // With the crop cancelled the name is saved, but headUrl stays an empty string.
        assertEquals(listOf("王五", ""), listOf("name", "headUrl").map { member(id)[it].asString })
    }

    @Test
    fun aPhoneOfAnotherMemberIsRefusedAndNothingIsSaved() {
        val id = newMemberId()
        openMy(id)
        val editor = openEditor()
        editor.requireView().v<EditText>(R.id.tvName).setText("重复")
        editor.requireView().v<EditText>(R.id.userAccountView).setText(DEMO_PHONE)
        editor.requireView().v<View>(R.id.btnUpload).performClick()
        waitFor("the refusal") { latestToast() == "该手机号已被使用" }
        assertTrue(editor.isAdded)
        // The name is still JSON null on the server, so nothing was saved.
        assertTrue(member(id)["name"].isJsonNull)
    }

    @Test
    fun birthdayTappedBeforeTheProfileArrivesWaitsForIt() {
        openMy(newMemberId())
        // The editor is opened and birthday is tapped inside synchronized(server), which the test
        // relies on to make the tap come before the profile arrives.
        val editor = synchronized(server) {
            openFromMy<MyInfoEditorFragment>(R.id.userAccountView).also { it.requireView().v<View>(R.id.birthday).performClick() }
        }
        waitFor("the profile") { editor.requireView().v<TextView>(R.id.promoCode).text.isNotEmpty() }
        editor.requireView().v<View>(R.id.birthday).performClick()
        assertTrue(latestDialog() is DatePickerDialog && latestDialog()!!.isShowing)
    }

    @Test
    fun promotionCodeIsEncodedSavedOnLongPressAndShared() {
        openMy(DEMO_ID)
        val share = openFromMy<ShareFragment>(R.id.shareBtn)
        val v = share.requireView()
        assertTrue(texts(v).containsAll(listOf("推广大使二维码", "A0001")))
        val qr = (v.v<ImageView>(R.id.mQrCode).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // The bitmap's pixels are decoded with ZXing's QR reader to check the encoded text, which
        // carries the promo code.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        assertEquals("http://api.example/app/dowloadPage?code=A0001", text)

        // the device's storage has its download folder
        File(Environment.getExternalStorageDirectory(), "download").mkdirs()
        v.v<View>(R.id.mQrCode).performLongClick()
        val saved = File(Environment.getExternalStorageDirectory(), "download/A0001.jpg")
        // The toast names the full path of the saved JPEG, which must then decode as an image.
        waitFor("the saved code") { latestToast() == "以保存至" + saved.absolutePath }
        assertTrue(BitmapFactory.decodeFile(saved.path) != null)

        v.v<View>(R.id.btnShare).performClick()
        val picker = latestDialog() as SharePickerDialog
        assertTrue(picker.isShowing)
        clickText(picker, "微信好友")
        // Choosing a share target leaves the picker open; only cancel closes it.
        assertTrue(picker.isShowing)
        clickText(picker, "取消")
        assertFalse(picker.isShowing)
    }

    @Test
    fun feedbackIsSentWithoutBlanksAndAnEmptyOneIsRefused() {
        openMy(DEMO_ID)
        val remark = openFromMy<AppRemarkFragment>(R.id.remarkBtn)
        val input = remark.requireView().v<EditText>(R.id.remarkV)
        input.setText(" \n ")
        remark.requireView().v<View>(R.id.btnUpload).performClick()
        waitFor("the refusal") { latestToast() == "请填写反馈内容" }
        assertTrue(remark.isAdded)
        // Text with inner blanks is accepted, and the page closes after the success toast.
        input.setText("希望 增加\n更多课程")
        remark.requireView().v<View>(R.id.btnUpload).performClick()
        waitFor("the page to close") { !remark.isAdded }
        assertEquals("提交成功", latestToast())
    }

    /**
     * Waits for the editor's promo code as the sign that the profile has loaded, so later taps act
     * on a filled form.
     */
    private fun openEditor(): MyInfoEditorFragment {
        val editor = openFromMy<MyInfoEditorFragment>(R.id.userAccountView)
        waitFor("the profile") { editor.requireView().v<TextView>(R.id.promoCode).text.isNotEmpty() }
        return editor
    }
}
