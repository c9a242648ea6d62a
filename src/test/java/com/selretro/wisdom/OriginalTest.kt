/*
 * Covers the works tab of the main screen: browsing by type tab, paging, likes, image preview and
 * video playback, publishing photos or a video from the editor, and a member's own works. Extra
 * works are put straight into the server's list by work, recorded in added and taken out again
 * after each test. originals logs in and opens the tab; select moves the pager to a type, and tab
 * waits for that type's list to show rows before rows and row read it. Publishing goes through
 * editor, which answers the album picker with pick, and then publish, which chooses a type, sets
 * the text and taps send.
 */
package com.selretro.wisdom

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.flyco.tablayout.SlidingTabLayout
import com.selretro.wisdom.ui.main.MainActivity
import com.selretro.wisdom.ui.three.CycleVideoFragment
import com.selretro.wisdom.ui.three.MyOriginalFragment
import com.selretro.wisdom.ui.three.OriginalEditorFragment
import com.selretro.wisdom.ui.three.OriginalFragment
import com.selretro.wisdom.ui.three.OriginalSubFragment
import com.selretro.wisdom.ui.three.PreviewActivity
import me.bzcoder.mediapicker.SmartMediaPicker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.URL
import java.time.Duration

/**
 * A 1600dp-tall screen gives the lists room to lay out many rows at once.
 */
@Config(qualifiers = "h1600dp")
class OriginalTest : AppTest() {

    /** Works a test put on the server, removed afterwards. */
    private val added = ArrayList<BackendServer.Original>()

    @After
    fun removeWorks() {
        // Removes only the works this test added, so the server's other works remain for the next
        // test.
        server.originals().removeAll(added)
    }

    private fun work(title: String, typeId: String = "o2", fabulous: Int = 0): BackendServer.Original =
        BackendServer.Original().apply {
            // nanoTime keeps ids unique; each work is approved, owned by member 1002 and has one
            // image under the server's files path.
            id = "t" + System.nanoTime(); this.typeId = typeId; memberId = "1002"; this.title = title
            this.fabulous = fabulous; createDate = System.currentTimeMillis(); approved = true
            imageList.add(com.google.gson.JsonParser.parseString("""{"image":"${server.baseUrl()}/files/$id.png","urls":""}"""))
        }.also { added.add(it); server.originals().add(it) }


    /**
     * Unlike a waiting lookup, this returns at once the last visible fragment of the type, or
     * null.
     */
    private inline fun <reified T : Fragment> find(a: FragmentActivity): T? =
        all(a.supportFragmentManager).filterIsInstance<T>().lastOrNull { it.isVisible }


    /** Opens the third tab of the main screen as the member. */
    private fun originals(member: String = DEMO_ID): Pair<MainActivity, OriginalFragment> {
        loggedIn(member)
        val a = launch(MainActivity::class.java)
        waitFor("main tabs") { a.findViewById<View>(R.id.mainBottom) != null }
        a.findViewById<View>(R.id.mainBottom)!!.findViewById<View>(R.id.tab2)!!.performClick()
        // The type tab strip turning visible marks that the types have loaded.
        waitFor("original tabs") { find<OriginalFragment>(a)?.v<View>(R.id.mTabLayout)?.visibility == View.VISIBLE }
        return a to find<OriginalFragment>(a)!!
    }

    /** Taps a type tab and lets the pager scroll to it (the scroll ends in a drawn frame). */
    private fun select(f: OriginalFragment, i: Int) {
        (f.v<SlidingTabLayout>(R.id.mTabLayout).getTitleView(i).parent as View).performClick()
        // A second of main-looper time lets the pager's scroll run, and then the whole window is
        // drawn once into a bitmap the size of the decor view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val root = f.requireActivity().window.decorView
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        assertEquals(i, f.v<SlidingTabLayout>(R.id.mTabLayout).currentTab)
    }

    /** The list of the type's tab, once it shows rows. */
    private fun tab(a: FragmentActivity, typeId: String): OriginalSubFragment {
        var sub: OriginalSubFragment? = null
        waitFor("list of $typeId") {
            sub = all(a.supportFragmentManager).filterIsInstance<OriginalSubFragment>()
                .firstOrNull { it.isVisible && it.arguments?.getString("key") == typeId }
            // The sub-list whose key argument equals the type id is chosen, and only once it has
            // rows, so callers can read them directly.
            sub != null && rows(sub!!).isNotEmpty()
        }
        return sub!!
    }

    private fun list(f: Fragment): RecyclerView = f.v(R.id.dataView)

    /**
     * Only laid-out rows are seen, taken from the list's children.
     */
    private fun rows(f: Fragment): List<View> = list(f).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    /**
     * first throws if no row shows the title.
     */
    private fun row(f: Fragment, title: String): View = rows(f).first { title in texts(it) }



    private fun dialogClick(text: String) {
        // Waits for a showing dialog that contains the text, then taps that text in its window.
        waitFor("a dialog with $text") { latestDialog()?.isShowing == true && text in texts(latestDialog()!!.window!!.decorView) }
        clickText(latestDialog()!!.window!!.decorView, text)
    }

    /**
     * The like icon is compared by the resource id its drawable was created from, read through the
     * drawable's shadow.
     */
    private fun icon(v: View): Int = shadowOf((v.findViewById<ImageView>(R.id.zanIcon)!!).drawable).createdFromResId

    @Test
    fun browseOriginalsByType() {
        val (a, f) = originals()
        val tabs = f.v<SlidingTabLayout>(R.id.mTabLayout)
        assertEquals(listOf("书法", "绘画", "手工"), (0 until tabs.tabCount).map { tabs.getTitleView(it).text.toString() })
        val calligraphy = tab(a, "o1")
        val r1 = row(calligraphy, "我的第一幅楷书")
        assertTrue(texts(r1).toString(), "演示用户" in texts(r1))
        // The first calligraphy work shows two pictures in its grid.
        assertEquals(2, r1.findViewById<ViewGroup>(R.id.nineGridView)!!.childCount)

        select(f, 2)
        val crafts = tab(a, "o3")
        val r2 = row(crafts, "纸杯小火车制作过程")
        assertEquals(View.VISIBLE, r2.findViewById<View>(R.id.videoLayout)!!.visibility)

        enter(f.v(R.id.searchKey), "没有这样的作品")
        waitFor("empty search") { list(crafts).adapter!!.itemCount == 0 }
        // An empty result shows the sub-list's empty view.
        assertEquals(View.VISIBLE, crafts.v<View>(R.id.empty_view).visibility)
        enter(f.v(R.id.searchKey), "火车")
        waitFor("search hit") { list(crafts).adapter!!.itemCount == 1 }
    }

    @Test
    fun listPagesTenAtATime() {
        // Twelve extra works go into the default type o2; the list must show ten, then twelve once
        // it is scrolled to its end.
        repeat(12) { work("分页作品$it") }
        val (a, f) = originals()
        select(f, 1)
        val paintings = tab(a, "o2")
        waitFor("first page") { list(paintings).adapter!!.itemCount == 10 }
        list(paintings).scrollBy(0, 100000)
        waitFor("second page") { list(paintings).adapter!!.itemCount == 12 }
    }

    @Test
    fun likeAnOriginal() {
        // The work starts at three likes, so one like must show 4.
        val mine = work("点赞测试作品", "o1", fabulous = 3)
        val (a, f) = originals()
        var r = row(tab(a, "o1"), mine.title)
        assertEquals(R.mipmap.icon_dianzan_moren, icon(r))
        r.findViewById<View>(R.id.zanLayout)!!.performClick()
        waitFor("like shown") { "4" in texts(row(tab(a, "o1"), mine.title)) }
        assertEquals(R.mipmap.icon_dianzan_yidianzan, icon(row(tab(a, "o1"), mine.title)))
        // a like counts once
        row(tab(a, "o1"), mine.title).findViewById<View>(R.id.zanLayout)!!.performClick()
        // Twenty checks about 50 ms apart confirm that the second tap never raises the count past
        // 4.
        repeat(20) {
            Thread.sleep(50)
            waitFor { true }
            assertTrue("4" in texts(row(tab(a, "o1"), mine.title)))
        }
        // the server keeps it: a fresh list still shows the like
        enter(f.v(R.id.searchKey), "点赞测试")
        waitFor("reloaded list") { list(tab(a, "o1")).adapter!!.itemCount == 1 }
        r = row(tab(a, "o1"), mine.title)
        assertTrue(texts(r).toString(), "4" in texts(r))
        assertEquals(R.mipmap.icon_dianzan_yidianzan, icon(r))
    }

    @Test
    fun imageOpensThePreviewAndVideoThePlayer() {
        val (a, f) = originals()
        val r1 = row(tab(a, "o1"), "我的第一幅楷书")
        // The second grid cell is tapped, so the preview must get the work's second image file.
        r1.findViewById<ViewGroup>(R.id.nineGridView)!!.getChildAt(1).performClick()
        val preview = follow(a)
        assertEquals(PreviewActivity::class.java, preview.javaClass)
        assertEquals(server.baseUrl() + "/files/r1-2.png", preview.intent.getStringExtra("filePath"))

        select(f, 2)
        row(tab(a, "o3"), "纸杯小火车制作过程").findViewById<View>(R.id.thumbImage)!!.performClick()
        // The video thumbnail opens the video page with the work's title and the clip's URL as its
        // argument.
        waitFor("video page") { find<CycleVideoFragment>(a) != null }
        val video = find<CycleVideoFragment>(a)!!
        assertEquals("纸杯小火车制作过程", video.v<TextView>(R.id.tvContent).text.toString())
        assertEquals(server.baseUrl() + "/files/r2.mp4", video.arguments!!.getString("url"))
    }

    /** A small PNG the media picker hands back. */
    private fun picture(name: String): File = File(app.cacheDir, name).also { f ->
        f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Answers the system picker the app started with the given files; returns its request. */
    private fun pick(a: Activity, vararg files: File): Intent {
        // Waits until the app has started an activity for result, without taking it off the queue.
        waitFor("the media picker") { shadowOf(a).peekNextStartedActivityForResult() != null }
        val request = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        // The first file goes into the intent's data and leads the clip data; each further file is
        // added as another clip item, so two files give two items.
        val data = Intent().setData(Uri.fromFile(files[0]))
        data.clipData = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, data)
        return request
    }

    /** Opens the editor with the files picked from the album. */
    private fun editor(vararg files: File): Triple<MainActivity, OriginalFragment, OriginalEditorFragment> {
        val (a, f) = originals()
        // The send button opens a source dialog; choosing the album starts the picker answered by
        // pick.
        f.v<View>(R.id.sendBtn).performClick()
        dialogClick("相册选择")
        pick(a, *files)
        waitFor("the editor") { find<OriginalEditorFragment>(a) != null }
        return Triple(a, f, find<OriginalEditorFragment>(a)!!)
    }

    private fun publish(e: OriginalEditorFragment, type: String, title: String) {
        e.v<View>(R.id.labelChoose).performClick()
        dialogClick(type)
        e.v<EditText>(R.id.tvContent).setText(title)
        e.v<View>(R.id.tvRight).performClick()
    }

    @Test
    fun publishPhotosThenSeeThemInMyOriginals() {
        val (a, f, editor) = editor(picture("a.png"), picture("b.png"))

        // With nothing chosen, the type is asked for first, and the text only after a type is set.
        editor.v<View>(R.id.tvRight).performClick()
        assertEquals("请选择栏目", latestToast())
        editor.v<View>(R.id.labelChoose).performClick()
        dialogClick("绘画")
        editor.v<View>(R.id.tvRight).performClick()
        assertEquals("请留下你想说的内容", latestToast())
        val title = "新画作" + System.nanoTime()
        // The title is typed with a space on each side, and the saved title must equal it without
        // them.
        editor.v<EditText>(R.id.tvContent).setText(" $title ")
        editor.v<View>(R.id.tvRight).performClick()
        // The longer wait of 30000 allows time for the uploads.
        waitFor("published", 30000) { latestToast() == "发布成功，审核中" }

        val work = server.originals().last().also { added.add(it) }
        // Photos are saved as mode 1, and a new work starts unapproved.
        assertEquals(listOf(title, DEMO_ID, "o2", 1, false), listOf(work.title, work.memberId, work.typeId, work.mode, work.approved))
        assertEquals(2, work.imageList.size())
        // Each uploaded image URL must download with some content.
        work.imageList.forEach { assertTrue(URL(it.asJsonObject["image"].asString).readBytes().isNotEmpty()) }

        // Publishing returns to the list before the member's own list is opened.
        waitFor("back on the list") { find<OriginalEditorFragment>(a) == null }
        f.v<View>(R.id.mOriginal).performClick()
        waitFor("my originals list") { find<MyOriginalFragment>(a)?.let { rows(it).any { r -> title in texts(r) } } == true }
    }

    @Test
    fun publishAVideoWithItsFirstFrame() {
        // 2048 bytes are written so the uploaded clip can be checked by its size.
        val clip = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val (_, _, e) = editor(clip)
        assertEquals(1, e.v<GridView>(R.id.albumResult).adapter.count) // a video leaves no room to add
        publish(e, "手工", "视频作品" + System.nanoTime())
        waitFor("published", 30000) { latestToast() == "发布成功，审核中" }
        val work = server.originals().last().also { added.add(it) }
        assertEquals(2, work.mode)
        val media = work.imageList[0].asJsonObject
        // A video is stored with its clip under urls and a PNG first frame under image.
        assertTrue(media.toString(), media["urls"].asString.endsWith(".mp4") && media["image"].asString.endsWith(".png"))
        assertEquals(2048, URL(media["urls"].asString).readBytes().size)
        assertTrue(URL(media["image"].asString).readBytes().isNotEmpty())
    }

    @Test
    fun editorAddsOnlyMorePhotosAndLongPressRemoves() {
        val (a, _, e) = editor(picture("c.png"))
        val grid = e.v<GridView>(R.id.albumResult)
        assertEquals(2, grid.adapter.count) // the photo and the add cell
        // Tapping the add cell at index 1 opens the source dialog again; the picker then asks for
        // images only.
        grid.performItemClick(grid.getChildAt(1), 1, 1)
        dialogClick("相册选择")
        assertEquals("image/*", pick(a, picture("d.png"), picture("e.png")).type)
        // Two more photos and the add cell make four cells.
        waitFor("three photos") { grid.adapter.count == 4 }
        // a video recorded with the camera does not join the photos
        val clip = File(app.cacheDir, "rec.mp4").apply { writeBytes(ByteArray(64)) }
        // The camera result, carrying a video path, is given straight to the fragment and must not
        // add a cell.
        e.onActivityResult(SmartMediaPicker.REQUEST_CAMERA, Activity.RESULT_OK, Intent().putStringArrayListExtra(SmartMediaPicker.CAMERA_PATH, arrayListOf(clip.path)))
        grid.onItemLongClickListener!!.onItemLongClick(grid, grid.getChildAt(3), 3, 3) // the add cell stays
        assertEquals(4, grid.adapter.count)
        // A long press on a photo removes it, leaving two photos and the add cell.
        grid.onItemLongClickListener!!.onItemLongClick(grid, grid.getChildAt(0), 0, 0)
        assertEquals(3, grid.adapter.count)
        val title = "两张照片" + System.nanoTime()
        publish(e, "书法", title)
        waitFor("published", 30000) { latestToast() == "发布成功，审核中" }
        val work = server.originals().last().also { added.add(it) }
        // Both remaining photos are published, as mode 1.
        assertEquals(listOf(title, 2, 1), listOf(work.title, work.imageList.size(), work.mode))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes real image files, so a missing one fails
    fun failedUploadLeavesTheEditorOpen() {
        // The picked file is deleted before publishing, so reading it for the upload fails.
        val gone = picture("gone.png")
        val (a, _, e) = editor(gone)
        gone.delete()
        publish(e, "书法", "传不上去")
        // The error toast names file index 0, the only picked file.
        waitFor("upload error", 30000) { latestToast() == "文件0上传出问题了" }
        // The last dialog is no longer showing, and the editor stays open for another try.
        assertFalse(latestDialog()!!.isShowing)
        assertTrue(find<OriginalEditorFragment>(a) != null)
    }

    @Test
    fun cameraAsksForItsPermissionThenHandsItsPhotoToTheEditor() {
        // With the camera permission denied, choosing to shoot only shows a notice.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA)
        val (a, f) = originals()
        f.v<View>(R.id.sendBtn).performClick()
        dialogClick("拍摄录制")
        waitFor("the notice") { latestToast() == "请检查相机权限" }

        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        f.v<View>(R.id.sendBtn).performClick()
        dialogClick("拍摄录制")
        waitFor("the camera") { shadowOf(a).peekNextStartedActivityForResult() != null }
        val request = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        val thumbnail = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        // The camera hands back a thumbnail bitmap in the data extra.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("data", thumbnail))
        waitFor("the editor") { find<OriginalEditorFragment>(a) != null }
        // The editor holds that one photo plus the add cell.
        assertEquals(2, find<OriginalEditorFragment>(a)!!.v<GridView>(R.id.albumResult).adapter.count)
    }

    @Test
    fun myOriginalsShowMemberAndWorksUnderReview() {
        // Opens the tab as member 1002, whose own list must show exactly two works.
        val (a, f) = originals("1002")
        f.v<View>(R.id.mOriginal).performClick()
        waitFor("my originals and member") {
            find<MyOriginalFragment>(a)?.let { rows(it).size == 2 && "小明妈妈" in texts(it.v(R.id.headLayout)) } == true
        }
        val my = find<MyOriginalFragment>(a)!!
        // The second text in each row is taken as its title, in the list's order.
        assertEquals(listOf("水彩：春天", "纸杯小火车制作过程"), rows(my).map { texts(it)[1] })
        val head = texts(my.v(R.id.headLayout))
        assertTrue(head.toString(), head.containsAll(listOf("小明妈妈", "普通会员", "免费体验时间剩余7天", "我的推广码：A0002")))
        // The header's copy button puts member 1002's promo code on the clipboard.
        my.v<View>(R.id.copyBtn).performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("A0002", clip.getItemAt(0).text.toString())
    }
}
