/*
 * Lets the signed-in member view and edit their profile, including name, phone, sex, birthday,
 * address and avatar. initData fetches the profile, fills the views and builds the birthday
 * picker; until that arrives, user stays uninitialized and submit does nothing. Tapping the avatar
 * opens the camera or photo picker, and onActivityResult sends the chosen file to the system crop
 * activity, which writes a square JPEG named by fileName. A successful crop sets photoPath. submit
 * uploads that file to OSS if present, then upload copies the view texts into user and saves it,
 * returning RESULT_OK and popping on success.
 */
package com.selretro.wisdom.ui.five

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.log.XLog
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import androidx.collection.ArrayMap
import androidx.core.content.FileProvider
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.Label
import com.selretro.wisdom.empty.User
import com.selretro.wisdom.result.BaseResult
import com.selretro.wisdom.result.UserResult
import com.selretro.wisdom.tools.Glide4Engine
import com.selretro.wisdom.tools.OssManager
import com.selretro.wisdom.tools.isNotPhone
import com.selretro.wisdom.ui.login.LoginAndRegisterActivity
import com.selretro.wisdom.widget.ios.ActionSheetTools
import com.selretro.wisdom.widget.ios.LabelData
import com.selretro.wisdom.widget.ios.OnItemClickListener
import com.zaaach.citypicker.CityPicker
import com.zaaach.citypicker.adapter.OnPickListener
import com.zaaach.citypicker.model.City
import com.zaaach.citypicker.model.HotCity
import com.zaaach.citypicker.model.LocatedCity
import com.zhihu.matisse.Matisse
import java.io.File
import java.util.Calendar
import kotlinx.android.synthetic.main.my_info_editor_fragment.*
import me.bzcoder.mediapicker.SmartMediaPicker
import me.bzcoder.mediapicker.config.MediaPickerEnum

class MyInfoEditorFragment: CommonFragment(){
    private val mActionSheetTools: ActionSheetTools by lazy { ActionSheetTools() }
    private lateinit var datePicker: DatePickerDialog
    private lateinit var mCityPicker: CityPicker
    private var currCity: LocatedCity? = null
    private lateinit var user: User
    /**
     * Replaced with a timestamped name on each avatar tap; onActivityResult rebuilds the crop
     * output Uri from it, so the crop target and photoPath refer to the same file.
     */
    private var fileName = "headImage.jpg"
    /**
     * Request code for the crop activity, matched in onActivityResult.
     */
    private val CROP_IMAGE = 3
    private var photoPath = ""  //图片存放路径

    override fun contentViewId() = R.layout.my_info_editor_fragment

    override fun initView(savedInstanceState: Bundle?) {
        ivReturn.setOnClickListener { pop() }
        tvPageName.text = "个人信息"

        // Built once and reused; the hot-city list and listener below are set again on every tap
        // before show.
        mCityPicker = CityPicker.from(this)
        tvAddress.setOnClickListener {

            val hotCities = ArrayList<HotCity>()
            hotCities.add(HotCity("北京", "北京", "101010100"))
            hotCities.add(HotCity("上海", "上海", "101020100"))
            hotCities.add(HotCity("济南", "山东", "101280101"))
            hotCities.add(HotCity("深圳", "广东", "101280601"))
            hotCities.add(HotCity("杭州", "浙江", "101210101"))

            mCityPicker.setLocatedCity(null)
                .setHotCities(hotCities)
                .setOnPickListener(object : OnPickListener{
                    override fun onPick(position: Int, data: City) {
                        // The label joins province and name with no separator, for example "山东" +
                        // "济南" shows "山东济南", and upload later saves this text as the address.
                        tvAddress.text = data.province + data.name
                        currCity = LocatedCity(data.name,data.province,data.code)
                    }

                    override fun onCancel() {
                    }

                    override fun onLocate() {
                    }

                })
                .show()
        }
    }

    override fun initData() {
        queryUserInfo()
    }

    override fun bindEvent() {
        sex.setOnClickListener {
            // Codes "0" and "1" match the mapping upload uses; the sex view is passed so the
            // action sheet can show the chosen label there.
            mActionSheetTools.showBottomSelectView(context!!,
                mutableListOf(Label("0", "男"), Label("1", "女")), sex)
        }
        birthday.setOnClickListener {
            // The picker exists only once the profile has arrived.
            if (::datePicker.isInitialized) datePicker.show()
        }
        btnUpload.setOnClickListener {
            submit()
        }
        ivImage.setOnClickListener {
            // A fresh name per tap means a new crop never writes over an earlier avatar file.
            fileName = "headImage" + System.currentTimeMillis() + ".jpg"
            val listLabel = mutableListOf<LabelData>(
                Label("1", "拍摄照片"),
                Label("2", "相册选择"))
            mActionSheetTools.showBottomSelectView(context!!, "", listLabel,
                object : OnItemClickListener<LabelData> {
                    override fun onItemResult(data: LabelData) {
                        // Ids "1" and "2" come from listLabel above; both paths use the shared
                        // lazy builder and return through onActivityResult.
                        when (data.itemId) {
                            "1" -> builder.withMediaPickerType(MediaPickerEnum.CAMERA)
                                .build()
                                .show()

                            "2" -> builder.withMediaPickerType(MediaPickerEnum.PHOTO_PICKER)
                                .build()
                                .show()
                        }
                    }
                })
        }
    }

    private fun submit() {
        // Returns early when the account text fails the phone check or the profile has not arrived,
        // before any loading is shown.
        if (userAccountView.text.toString().isNotPhone("请检查手机号")) return
        if (!::user.isInitialized) return

        showLoading("")
        // An empty photoPath means no new avatar was cropped, so the profile is saved directly and
        // upload keeps the existing headUrl.
        if (TextUtils.isEmpty(photoPath)) {
            upload(photoPath)
        } else {
            OssManager.getInstance().uploadImage(context!!, 0, photoPath, object : OssManager.OnUploadListener {
                override fun onProgress(position: Int, currentSize: Long, totalSize: Long) {
                    XLog.e("第${position}张  currentSize = $currentSize  totalSize = $totalSize")
                }

                override fun onSuccess(position: Int, uploadPath: String?, imageUrl: String?) {
                    XLog.e("第${position}张  uploadPath = $uploadPath  imageUrl = $imageUrl")
                    // A null imageUrl becomes "", which upload treats as no new avatar, so the old
                    // headUrl is kept.
                    upload(imageUrl ?: "")
                }

                override fun onFailure(position: Int) {
                    // On upload failure the profile is not saved, and the loading indicator is
                    // cleared here because upload is never reached.
                    hideLoading()
                    toast("头像上传失败")
                    XLog.e("第${position}张  上传失败")
                }
            })
        }
    }

    private fun upload(headUrl: String) {
        // Only a non-empty URL replaces the avatar, so saving without a new photo leaves headUrl
        // untouched.
        if (!TextUtils.isEmpty(headUrl)) {
            user.headUrl = headUrl
        }
        user.name = tvName.text.toString()
        user.phone = userAccountView.text.toString()
        // Maps the displayed label back to its code: "男" gives "0" and "女" gives "1", and any
        // other text, such as "未设置" shown for an unset profile, is saved as "2".
        user.sex = when (sex.text.toString()) {
            "男" -> "0"
            "女" -> "1"
            else -> "2"
        }
        user.birthday = birthday.text.toString()
        user.address = tvAddress.text.toString()
        Config.Http.getDataApi().updateUserInfo(user)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<BaseResult>() {
                override fun onFail(error: NetError) {
                    // super runs the subscriber's default error handling before the loading
                    // indicator is hidden.
                    super.onFail(error)
                    hideLoading()
                }

                override fun onSuccess(data: BaseResult) {
                    hideLoading()
                    if (data.isSuccess){
                        // An empty Bundle with RESULT_OK tells the caller the profile changed, so
                        // it can reload.
                        setFragmentResult(Activity.RESULT_OK,Bundle())
                        pop()
                    }else toast(data.msg)
                }

            })
    }

    /**
     * Only the first path in result is cropped; an empty list does nothing, so a missing camera
     * extra is ignored without error.
     */
    private fun cutImage(result: ArrayList<String>, out: Uri) {
        if (!result.isEmpty()) {
            val imagePath = result[0]
            try {
                val type = SmartMediaPicker.getFileType(imagePath)
                if ((type ?: "").contains("video")) {
                    toast("不支持视频头像")
                    return
                }
                // From Android 7.0 the file is shared as a content Uri through the app's
                // FileProvider authority instead of a raw file Uri.
                val cropBeforeUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    FileProvider.getUriForFile(context!!,
                        "com.selretro.wisdom.fileProvider",
                        File(imagePath))//通过FileProvider创建一个content类型的Uri
                else Uri.fromFile(File(imagePath))

                val intent = Intent("com.android.camera.action.CROP")
                // The grant flags let the external crop activity read the source and write its
                // output.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  //Android 7.0权限管理
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                }
                intent.setDataAndType(cropBeforeUri, "image/*")
                intent.putExtra("crop", "true")
                intent.putExtra("aspectX", 1) //裁剪比例
                intent.putExtra("aspectY", 1)
                intent.putExtra("outputX", 600) //图片剪裁的大小
                intent.putExtra("outputY", 600)
                intent.putExtra("scale", true)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, out)
                // With return-data false, the crop is written to out rather than returned in the
                // Intent, so onActivityResult reads it from that file.
                intent.putExtra("return-data", false)
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
                intent.putExtra("noFaceDetection", true)
                startActivityForResult(intent, CROP_IMAGE)
            } catch (e: ActivityNotFoundException) {
                toast("当前设备不支持头像剪裁功能")
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Computed before the when so both the crop request and its result use the same file,
        // derived from the current fileName.
        val out = getOutputHeaderUri(fileName)
        when {
            // Request 23 is handled only on RESULT_OK and its paths are read through Matisse;
            // request 101 reads the CAMERA_PATH extra, falling back to an empty list when data or
            // the extra is missing.
            requestCode == 23 && resultCode == Activity.RESULT_OK -> cutImage(Matisse.obtainPathResult(data) as ArrayList<String>,
                out)
            requestCode == 101 -> cutImage(data?.getStringArrayListExtra("CAMERA_PATH")
                    ?: ArrayList(), out)
            // Only a successful crop sets photoPath, and submit then uploads that file before
            // saving the profile. Loader exceptions are swallowed after photoPath is already set.
            requestCode == CROP_IMAGE -> if (resultCode == Activity.RESULT_OK) {
                try {
                    // out.path is the storage path plus "/" plus fileName, which is the local file
                    // submit later uploads.
                    photoPath = out.path ?: ""
                    ILFactory.getLoader().loadFile(
                        ivImage, File(photoPath),
                        ILoader.Options(R.color.background, R.color.background)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**Return the path to obtain the photo output path*/
    private fun getOutputHeaderUri(name: String): Uri {
        val sdcard = Environment.getExternalStorageDirectory()
        val filePath = sdcard.path + "/" + name
        return Uri.parse("file:///$filePath")
    }

    /**
     * Created on first avatar pick and shared by both camera and gallery. It allows one image and
     * no videos, and the video length limit is 1000 times Config.videoMaxLength.
     */
    private val builder by lazy {
        SmartMediaPicker.builder(this)
            //最多可选择图片数量
            .withMaxImageSelectable(1)
            //最多可选择视频个数
            .withMaxVideoSelectable(0)
            .withCountable(true)
            //视频最大长度单位毫秒
            .withMaxVideoLength(1000 * Config.videoMaxLength)
            //最大视频选择大小单位M
            .withMaxVideoSize(1000)
            //最大图片选择高度
            .withMaxHeight(4500)
            //最大图片选择宽度
            .withMaxWidth(4500)
            //最大图片选择大小单位M
            .withMaxImageSize(15)
            //镜像视频(相机)
            .withIsMirror(false)
            //加载引擎
            .withImageEngine(Glide4Engine())
    }

    private fun queryUserInfo() {
        val paramsItem = ArrayMap<String, Any>()
        // The member id comes from shared preferences, defaulting to "" when none is stored.
        paramsItem["memberId"] = Config.SP.get("user_Id", "")
        Config.Http.getDataApi().queryMemberNews(paramsItem)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<UserResult>() {
                override fun onSuccess(data: UserResult) {
                    // A result that is unsuccessful or has no member sends the user to the login
                    // screen instead of filling the form.
                    if (data.isSuccess&&data.member != null) {
                        user = data.member!!
                        // Stores the member's types in preferences for use elsewhere.
                        Config.SP.put("types", user.types)

                        ILFactory.getLoader().loadCorner(
                            user.headUrl ?: "", ivImage, Config.imageRound,
                            ILoader.Options(R.mipmap.icon_touxiang, R.mipmap.icon_touxiang)
                        )
                        tvName.setText(user.name)
                        promoCode.text = user.promoCode
                        userAccountView.setText(user.phone)
                        // This is the reverse of the mapping in upload: any code other than "0" or
                        // "1" shows "未设置".
                        sex.text = when (user.sex) {
                            "0" -> "男"
                            "1" -> "女"
                            else -> "未设置"
                        }
                        birthday.text = user.birthday
                        tvAddress.text = user.address

                        val calendar = Calendar.getInstance()
                        // The picker opens on today's date, not the saved birthday. Its month is
                        // zero-based, so picking 5 March 2000 sets "2000-3-5", with no zero
                        // padding.
                        datePicker = DatePickerDialog(context!!,
                            DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                                birthday.text = "$year-${month + 1}-$dayOfMonth" },
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                        )
                    }else {
                        val intent = Intent(context, LoginAndRegisterActivity::class.java)
                        startActivity(intent, true)
                    }
                }

            })
    }
}
