/*
 * Lets the user write a post from text, a column label and up to nine images or one video, then
 * uploads the media and submits the post. Media paths come from the fragment arguments set by
 * newInstance and from picker results in onActivityResult. They are gathered in files, whose kind
 * is held in fileType, and the grid adapter is refreshed with files and max after each change. On
 * publish, upload checks the label and text, a Flowable uploads the media through OssManager and
 * emits a resource list, and flatMap turns that list into the insertMemberOriginal request.
 */
package com.selretro.wisdom.ui.three

import android.app.Activity
import android.content.Intent
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.Kits
import android.majiaqi.lib.tools.other.RegularUtils
import android.os.Bundle
import android.text.TextUtils
import androidx.collection.ArrayMap
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.Label
import com.selretro.wisdom.result.BaseResult
import com.selretro.wisdom.tools.Glide4Engine
import com.selretro.wisdom.tools.OssManager
import com.selretro.wisdom.tools.OssManager.OnUploadListener
import com.selretro.wisdom.tools.isNull
import com.selretro.wisdom.widget.ios.ActionSheetTools
import com.selretro.wisdom.widget.ios.LabelData
import com.selretro.wisdom.widget.ios.OnItemClickListener
import com.zhihu.matisse.Matisse
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import kotlinx.android.synthetic.main.original_editor_fragment.*
import me.bzcoder.mediapicker.SmartMediaPicker
import me.bzcoder.mediapicker.config.MediaPickerEnum

class OriginalEditorFragment : CommonFragment() {

    /**
     * Assigned in initView; every update call in bindEvent, onActivityResult and initData relies
     * on that having happened first.
     */
    private lateinit var mNewsAlbumAdapter: NewsAlbumAdapter

    private val mActionSheetTools: ActionSheetTools by lazy {
        ActionSheetTools()
    }

    /**
     * Empty means no media is held yet; a value containing "video" puts the screen in video mode,
     * and anything else means image mode.
     */
    private var fileType = ""
    /**
     * Local paths in display order; the long press removes by grid position, and image uploads
     * write their results back by this index.
     */
    private var files = arrayListOf<String>()

    /**
     * One builder is kept and reconfigured by each choose call, so the picker type and selectable
     * counts set there carry over to the next build; the camera branch reuses whatever limits the
     * last album pick left.
     */
    private val builder: SmartMediaPicker.Builder by lazy {
        SmartMediaPicker.builder(this)
            .withMaxImageSelectable(9)
            .withMaxVideoSelectable(1)
            .withCountable(true)
            .withMaxVideoLength(1000 * Config.videoMaxLength)
            .withMaxVideoSize(1)                               // 限制视频的大小
            .withMaxHeight(4500)
            .withMaxWidth(4500)
            .withMaxImageSize(15)                              //  [图片] 限制图片的大小 15M
            .withIsMirror(false)                     //  [前置摄像头] 拍摄图片是否镜像
            .withImageEngine(Glide4Engine())
    }


    /**
     * Capacity of the current selection: 1 in video mode, otherwise 9, including when nothing is
     * held. With two images held, choose offers 9 - 2 = 7 more.
     */
    private val max:Int
    get() = if(fileType.contains("video")) 1 else 9


    override fun contentViewId(): Int {
        return R.layout.original_editor_fragment
    }

    override fun initView(savedInstanceState: Bundle?) {
        ivReturn.setOnClickListener { pop() }

        tvRight.text = "发布"

        mNewsAlbumAdapter = NewsAlbumAdapter(context)
        albumResult.adapter = mNewsAlbumAdapter

    }

    override fun bindEvent() {
        /**
         * 点击事件
         */
        albumResult.setOnItemClickListener { parent, view, position, id ->
            if(!fileType.contains("video")){
                // The last child of the grid acts as the add cell: tapping it opens choose unless
                // the image list is full, in which case it calls showBigImage instead.
                if(position == parent.childCount - 1){
                    if(files.size == max){
                        showBigImage()
                    }else{
                        choose()
                    }
                }else{
                    showBigImage()
                }
            }else{
                // In video mode only the last cell reacts, and only while no video is held,
                // because max is 1.
                if(position == parent.childCount - 1){
                    if(files.size != max){
                        choose()
                    }
                }
            }

        }

        /**
         * 长按移除
         */
        albumResult.setOnItemLongClickListener { parent, view, position, id ->
            if(position < files.size) {
                // Only positions inside files remove anything, so a long press on the add cell
                // does nothing.
                files.removeAt(position)
                mNewsAlbumAdapter.update(files,max)
                if(files.size == 0){
                    // Clearing the kind after the last removal lets the next pick choose either
                    // images or a video again.
                    fileType = ""
                }
            }
            // Returning true consumes the long press, so the item click does not also fire.
            true
        }

        /*发布*/
        tvRight.setOnClickListener { upload() }
    }

    /**
     * Offers camera or album in a bottom sheet, and item ids "1" and "2" select the picker mode.
     * The picked paths come back later through onActivityResult.
     */
    private fun choose(){
        val list:MutableList<LabelData> = mutableListOf()
        list.add(Label("1", "拍摄录制"))
        list.add(Label("2", "相册选择"))
        mActionSheetTools.showBottomSelectView(context,"",list, object : OnItemClickListener<LabelData>{
            override fun onItemResult(data: LabelData) {
                when(data.itemId){
                    "1" -> {
                        //相机
                        builder.withMediaPickerType(MediaPickerEnum.CAMERA)
                            .build()
                            .show()
                    }
                    "2" -> {
                        builder.withMediaPickerType(MediaPickerEnum.PHOTO_PICKER)
                        // With nothing held, the album allows either 9 images or 1 video; once a
                        // kind is set, it offers only that kind and only the remaining room, e.g.
                        // 9 - 3 = 6 images.
                        if(TextUtils.isEmpty(fileType)){
                            builder
                                .withMaxImageSelectable(9)
                                .withMaxVideoSelectable(1)
                                .build()
                                .show()
                        }else{
                            if(!fileType.contains("video")){
                                // IMAGE
                                builder
                                    .withMaxImageSelectable(max - files.size)
                                    .withMaxVideoSelectable(0)
                                    .build()
                                    .show()
                            }else{
                                // VIDEO
                                builder
                                    .withMaxVideoSelectable(max - files.size)
                                    .withMaxImageSelectable(0)
                                    .build()
                                    .show()
                            }
                        }

                    }
                }
            }

        })

    }

    /**
     * Collects paths from either picker, sets the media kind from them and appends them to files.
     * Request 101 reads the CAMERA_PATH extra, request 23 reads through Matisse, and any other
     * request code leaves result empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode != Activity.RESULT_OK){
            return
        }
        var result = arrayListOf<String>()
        when (requestCode) {
            101 -> {
                result = data?.getStringArrayListExtra("CAMERA_PATH") ?: arrayListOf()
            }
            23 -> {
                result = Matisse.obtainPathResult(data) as ArrayList<String>
            }
        }
        //获取文件类型
        if(!Kits.XEmpty.check(result)) {
            // The type comes from the first returned path only and replaces any earlier type. A
            // result of the other kind than the files held (a video recorded with images picked)
            // is dropped, as the two never mix.
            try {
                val type = SmartMediaPicker.getFileType(result[0]) ?: ""
                if(files.isNotEmpty() && type.contains("video") != fileType.contains("video")) return
                fileType = type
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // An empty result adds nothing, but the grid is still refreshed.
        files.addAll(result)
        mNewsAlbumAdapter.update(files,max)
    }


    private fun showBigImage(){
    }


    override fun initData() {

        val labels = arguments?.getParcelableArrayList<OriginalLabel>("labels")?: arrayListOf()

        // Restores the selection passed to newInstance; this replaces files instead of merging
        // with it.
        files = arguments?.getStringArrayList("files")?: arrayListOf()
        fileType = arguments?.getString("fileType")?:""
        mNewsAlbumAdapter.update(files,max)

        // upload later reads the column id from labelChoose's tag.
        labelChoose.setOnClickListener {
            mActionSheetTools.showBottomSelectView(context,labels,labelChoose)
        }
    }

    /**
     * Validates the label and text, uploads the media, then sends the post; the loading dialog is
     * shown only when there are files.
     */
    private fun upload() {

        val typeId = labelChoose.tag?.toString()?:""

        // Stops when isNull reports the value missing; the prompt text is passed to it.
        if(isNull(typeId,"请选择栏目")){
            return
        }

        // The title sent is the content after replaceBlank.
        val content = RegularUtils.replaceBlank(tvContent.text.toString())
        if(isNull(content,"请留下你想说的内容")){
            return
        }

        // The source emits one list and never completes; with no files it emits an empty list at
        // once, so the post goes out without media.
        Flowable.create(FlowableOnSubscribe<List<Original.Resource>> {
            if(files.isEmpty()){
                //0张图片
                it.onNext(arrayListOf())

            }else{
                showLoading("正在上传")
                if(fileType.contains("video")) {
                    /**
                     * 视频_上传
                     */
                    val video = files[0]
                    // The cover is a frame taken from the video and written to a png file; if
                    // bitmap2File returns null, tailorUrl is empty.
                    var videoPhoto = SmartMediaPicker.getVideoPhoto(video)
                    val tailorUrl = OssManager.bitmap2File(videoPhoto, OssManager.getUUIDByRules32Image(".png")) ?: ""

                    var videoUrl = ""
                    // The cover upload starts only after the video upload succeeds, so the single
                    // emitted resource pairs the video url with its cover url.
                    OssManager.getInstance().uploadVideo(context,0,video,object : OnUploadListener{
                        override fun onFailure(position: Int) {
                            // onError ends the stream, and the subscriber's onFail hides the
                            // loading dialog.
                            it.onError(Exception("文件$position" +"上传出问题了"))
                        }

                        override fun onProgress(position: Int, currentSize: Long, totalSize: Long) {
                            updateLoadMsg("$currentSize/$totalSize")
                        }

                        override fun onSuccess(position: Int, uploadPath: String?, url: String?) {
                            videoUrl = url ?: ""
                            updateLoadMsg("处理中")

                            /**
                             * 预览图_上传
                             */
                            OssManager.getInstance().uploadImage(context, 0, tailorUrl, object : OnUploadListener{
                                override fun onFailure(position: Int) {
                                    it.onError(Exception("文件$position" +"上传出问题了"))
                                }

                                override fun onProgress(position: Int, currentSize: Long, totalSize: Long) {
                                }

                                override fun onSuccess(position: Int, uploadPath: String?, imageUrl: String?) {

                                    val ret = mutableListOf<Original.Resource>()
                                    val tail = Original.Resource()
                                    tail.urls = videoUrl
                                    tail.image = imageUrl?:""
                                    ret.add(tail)
                                    it.onNext(ret)
                                }

                            })
                        }
                    })

                }else {
                    // Image mode starts every upload at once, and result counts how many have
                    // succeeded.
                    showLoading("0/${files.size}")

                    var result = 0
                    // Pre-filled placeholders let ret[position] be assigned in any finishing
                    // order.
                    val ret = MutableList(files.size) { Original.Resource() }
                    files.forEachIndexed { index, path ->
                        OssManager.getInstance().uploadImage(context, index, path, object : OnUploadListener{
                            override fun onFailure(position: Int) {
                                it.onError(Exception("文件$position" +"上传出问题了"))
                            }

                            override fun onProgress(position: Int, currentSize: Long, totalSize: Long) {

                            }

                            // Each entry takes its file's place, whatever order the uploads finish
                            // in.
                            override fun onSuccess(position: Int, uploadPath: String?, imageUrl: String?) {
                                result++

                                val info = Original.Resource()
                                info.urls = ""
                                info.image = imageUrl?:""
                                ret[position] = info

                                updateLoadMsg("$result/${files.size}")

                                // Emits only after every file has succeeded. With 3 files, the
                                // third success sends the list; a failure calls onError instead.
                                if(result == files.size) {
                                    it.onNext(ret)
                                }
                            }

                        })
                    }
                }
            }

        },BackpressureStrategy.ERROR)
            .compose(bindToLifecycle())
            .flatMap {
                // mode is "2" for a video post and "1" otherwise, and imageList carries the
                // emitted resources.
                val paramsMap = ArrayMap<String, Any>()
                paramsMap["typeId"] = typeId
                // memberId falls back to an empty string when no user id is stored.
                paramsMap["memberId"] = Config.SP.get("user_Id","")
                paramsMap["title"] = content
                paramsMap["mode"] = if(fileType.contains("video")) "2" else "1"
                paramsMap["imageList"] = it
                Config.Http.dataApi.insertMemberOriginal(paramsMap)
            }
        .compose(bindToLifecycle())
        .compose(RxUtils.applySchedulers())
        .subscribe(object : XSubscriber<BaseResult>(){
            // Loading is hidden in both outcomes; only a successful response closes the screen,
            // while a failure shows the server message.
            override fun onSuccess(data: BaseResult) {
                hideLoading()
                if(data.isSuccess){
                    toast("发布成功，审核中")
                    pop()
                }else{
                    toast(data.msg)
                }
            }

            // Network or upload errors end here after the base handling.
            override fun onFail(error: NetError) {
                super.onFail(error)
                hideLoading()
            }

        })

    }


    companion object {
        /**
         * Packs the labels, preselected paths and their kind into the arguments that initData
         * reads back.
         */
        fun newInstance(labels: ArrayList<OriginalLabel>, files: ArrayList<String>, fileType:String): OriginalEditorFragment {
            val fragment = OriginalEditorFragment()
            val bundle = Bundle()

            bundle.putParcelableArrayList("labels", labels)
            bundle.putStringArrayList("files", files)
            bundle.putString("fileType", fileType)
            fragment.arguments = bundle
            return fragment
        }
    }

}
