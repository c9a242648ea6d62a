/*
 * Shows the original-content screen: it loads categories from the server, builds one tab and
 * OriginalSubFragment for each, and lets the user search or publish. initData fills labels and the
 * pager adapter. The send button does nothing but toast until labels is non-empty, and the search
 * key reaches a sub fragment only once the adapter exists. Publishing opens an action sheet that
 * launches the shared media picker. Its result comes back through onActivityResult, which hands
 * the chosen paths, the labels and the first file's type to OriginalEditorFragment.
 */
package com.selretro.wisdom.ui.three

import android.app.Activity
import android.content.Intent
import android.majiaqi.lib.common.base.MSupportFragment
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.common.fragment.ViewPagerFragmentAdapter
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.Kits
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.collection.ArrayMap
import androidx.fragment.app.Fragment

import com.flyco.tablayout.SlidingTabLayout
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.Label
import com.selretro.wisdom.tools.Glide4Engine
import com.selretro.wisdom.widget.NoSlideViewPager
import com.selretro.wisdom.widget.ios.ActionSheetTools
import com.selretro.wisdom.widget.ios.LabelData
import com.selretro.wisdom.widget.ios.OnItemClickListener
import com.zhihu.matisse.Matisse

import me.bzcoder.mediapicker.SmartMediaPicker
import me.bzcoder.mediapicker.config.MediaPickerEnum

class OriginalFragment : CommonFragment() {
    override fun contentViewId(): Int {
        return R.layout.original_main_fragment
    }

    /**
     * vpAdapter
     */
    private var mViewPagerFragmentAdapter: ViewPagerFragmentAdapter? = null
    /**
     * Replaced by initData on a successful load. The send button checks it, and onActivityResult
     * passes it to the editor.
     */
    var labels: List<OriginalLabel> = arrayListOf()
    /**
     * Built once on first use and reused for both camera and album. The video length is multiplied
     * by 1000, so a videoMaxLength of 60 becomes 60000.
     */
    private val builder: SmartMediaPicker.Builder by lazy {
        SmartMediaPicker.builder(this@OriginalFragment)
                .withMaxImageSelectable(9)
                .withMaxVideoSelectable(1)
                .withCountable(true)
                /*视频最长60秒 毫秒*/
                .withMaxVideoLength(1000 * Config.videoMaxLength)
                /*视频最大1000M*/
                .withMaxVideoSize(1000)
                /*最大高度*/
                .withMaxHeight(4500)
                /*最大宽度*/
                .withMaxWidth(4500)
                /*图片最大15M*/
                .withMaxImageSize(15)
                // 镜像翻转
                .withIsMirror(false)
                .withImageEngine(Glide4Engine())
    }
    private val mActionSheetTools:ActionSheetTools by lazy {
        ActionSheetTools()
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Navigation goes through the parent fragment, so nothing opens when parentFragment is
        // null.
        view!!.findViewById<ImageView>(R.id.mOriginal).setOnClickListener {
            (parentFragment as MSupportFragment?)?.start(MyOriginalFragment())
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Stays empty for any other request code, which leads to the early return below.
            var path: ArrayList<String> = arrayListOf()
            if (requestCode == 23) {
                // 图片选择器
                path = Matisse.obtainPathResult(data) as ArrayList<String>
            } else if (requestCode == 101) {
                //相机录制
                path = data?.getStringArrayListExtra("CAMERA_PATH") ?: arrayListOf()
            }
            // When the picker returns no paths, the editor is not opened.
            if(Kits.XEmpty.check(path)){
                return
            }
            try {
                // Only the first path decides the file type, and a null type becomes an empty
                // string. Any exception while opening the editor is printed, and the screen stays
                // as it is.
                val fileType = SmartMediaPicker.getFileType(path[0]) ?: ""
                (parentFragment as? MSupportFragment)?.start(OriginalEditorFragment.newInstance(labels as ArrayList<OriginalLabel>, path,fileType))
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
        // This is checked apart from RESULT_OK, so the toast shows whatever the request code was.
        if (resultCode == 103) {
            Toast.makeText(context,"请检查相机权限",Toast.LENGTH_SHORT).show()
        }
    }
    override fun bindEvent() {
        view!!.findViewById<ImageView>(R.id.sendBtn).setOnClickListener {
            // Until initData has loaded at least one category, tapping send only shows this toast.
            if(Kits.XEmpty.check(labels)){
                toast("未发现分类")
                return@setOnClickListener
            }
            val data = mutableListOf<LabelData>(Label("1","拍摄录制"), Label("2","相册选择"))
            mActionSheetTools.showBottomSelectView(context,"发布选择", data, object : OnItemClickListener<LabelData> {
                override fun onItemResult(data: LabelData) {
                    // Each choice sets the picker type on the same lazily built builder before
                    // building and showing it.
                    when (data.itemId) {
                        "1" -> {
                            builder.withMediaPickerType(MediaPickerEnum.CAMERA).build().show()
                        }
                        "2" -> {
                            builder.withMediaPickerType(MediaPickerEnum.PHOTO_PICKER).build().show()
                        }
                    }
                }
            })
        }
        view!!.findViewById<EditText>(R.id.searchKey).setOnKeyListener { _, keyCode, event ->
            if (event.action==KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                Kits.XKeyboard.hideKeyboard(view!!.findViewById<EditText>(R.id.searchKey))
                // The adapter is null until categories load, so before that Enter only hides the
                // keyboard. The target fragment is picked by the tab layout's current index.
                val fragment=mViewPagerFragmentAdapter?.fragments?.get(view!!.findViewById<SlidingTabLayout>(R.id.mTabLayout).currentTab)
                (fragment as OriginalSubFragment?)?.refresh()
            }
            // Returning false leaves the key event unconsumed, so the EditText still handles it.
            false
        }
    }
    /**
     * Reads the field's current text on every call instead of keeping a copy.
     */
    fun getSearchKey(): String {
        return view!!.findViewById<EditText>(R.id.searchKey).text.toString()
    }
    override fun initData() {
        val params=ArrayMap<String,Any>()
        Config.Http.dataApi.getMemberOriginalType(params).compose(bindToLifecycle<OriginalLabelResult>()).compose(RxUtils.applySchedulers())
                .subscribe(object : XSubscriber<OriginalLabelResult>(){
                    override fun onSuccess(result: OriginalLabelResult) {
                        // On failure the tabs and the send button are hidden, so publishing is
                        // unavailable.
                        if (result.isSuccess){
                            labels= result.list
                            val titles=arrayListOf<String>()
                            val fragments=arrayListOf<Fragment>()
                            // Titles and fragments are added in the same order, so tab i shows
                            // category i.
                            for (item in labels) {
                                titles.add(item.type)
                                fragments.add(OriginalSubFragment.newInstances(item.id))
                            }
                            // The pager is cleared and swiping is enabled before a new adapter is
                            // attached. The adapter is built on childFragmentManager, and the tab
                            // layout is then bound to the pager.
                            view!!.findViewById<NoSlideViewPager>(R.id.mViewPager).removeAllViews()
                            view!!.findViewById<NoSlideViewPager>(R.id.mViewPager).setScanScroll(true)
                            mViewPagerFragmentAdapter = ViewPagerFragmentAdapter(childFragmentManager,fragments,titles)
                            view!!.findViewById<NoSlideViewPager>(R.id.mViewPager).adapter = mViewPagerFragmentAdapter
                            view!!.findViewById<SlidingTabLayout>(R.id.mTabLayout).setViewPager(view!!.findViewById<NoSlideViewPager>(R.id.mViewPager))
                            view!!.findViewById<SlidingTabLayout>(R.id.mTabLayout).visibility= View.VISIBLE
                        }else{
                            view!!.findViewById<SlidingTabLayout>(R.id.mTabLayout).visibility= View.GONE
                            view!!.findViewById<ImageView>(R.id.sendBtn).visibility= View.GONE
                        }
                    }
                })
    }
}
