/*
 * Lets the user photograph both sides of an ID card, reads each photo with the OCR SDK, and after
 * confirmation uploads both images and submits them for real-name verification. initData gets an
 * OCR access token first, and only then sets up native camera quality control. Each image button
 * opens CameraActivity, which writes to frontFile or backFile, and onActivityResult sends the
 * returned contentType to recIDCard. Recognized text is kept in the string fields and shown in the
 * upload dialog. upload sends both files through OssManager and passes their URLs to realNameImage
 * only after both succeed.
 */
package com.selretro.wisdom.ui.five

import android.app.Activity
import android.content.Intent
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.collection.ArrayMap

import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.OnResultListener
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.baidu.ocr.sdk.model.IDCardParams
import com.baidu.ocr.sdk.model.IDCardResult
import com.baidu.ocr.ui.camera.CameraActivity
import com.baidu.ocr.ui.camera.CameraNativeHelper
import com.selretro.wisdom.R
import com.selretro.wisdom.base.RECResultDialog
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.result.BaseResult
import com.selretro.wisdom.tools.OssManager

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

import java.io.File

class IDCardOneFragment : CommonFragment() {
    /**
     * Both camera launches share this request code, so onActivityResult tells the sides apart by
     * the contentType extra on the result.
     */
    private val REQUEST_CODE_CAMERA = 102
    /**
     * Lazy because context is only usable once the fragment is attached. The upload button checks
     * only whether this file exists.
     */
    private val frontFile by lazy {
        File(context.filesDir, "front.jpg")
    }
    private val backFile by lazy {
        File(context.filesDir, "back.jpg")
    }
    /**
     * recIDCard fills these fields, and each one is overwritten only when the OCR result has a
     * non-null value for it, so values from an earlier recognition can remain. The front toast
     * shows the first five fields and the back toast shows the last two.
     */
    private var name = ""
    private var sex = ""
    private var nation = ""
    private var idNumber = ""
    private var address = ""
    private var issueAuthority = ""
    private var expiryDate = ""

    override fun contentViewId(): Int {
        return R.layout.idcard_one_fragment
    }

    override fun initView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.ivReturn).let {
            it.setOnClickListener { pop() }
        }
        requireView().findViewById<TextView>(R.id.tvPageName).let {
            it.text = "身份认证"
        }
    }

    /**
     * Both camera handlers differ only in the output file and the contentType they pass, and the
     * result comes back through onActivityResult.
     */
    override fun bindEvent() {
        requireView().findViewById<ImageView>(R.id.front).let {
            it.setOnClickListener {
                val intent = Intent(context, CameraActivity::class.java)
                intent.putExtra("outputFilePath", frontFile.absolutePath)
                intent.putExtra("nativeEnable", true)
                intent.putExtra("nativeEnableManual", true)
                intent.putExtra("contentType", "IDCardFront")
                startActivityForResult(intent, REQUEST_CODE_CAMERA);
            }
        }
        requireView().findViewById<ImageView>(R.id.contrary).let {
            it.setOnClickListener {
                val intent = Intent(context, CameraActivity::class.java)
                intent.putExtra("outputFilePath", backFile.absolutePath)
                intent.putExtra("nativeEnable", true)
                intent.putExtra("nativeEnableManual", true)
                intent.putExtra("contentType", "IDCardBack")
                startActivityForResult(intent, REQUEST_CODE_CAMERA);
            }
        }
        requireView().findViewById<Button>(R.id.btnUpload).let {
            it.setOnClickListener {
                // Built before the checks from whatever the fields hold, so any field that was
                // never recognized shows as an empty string.
                val message = "姓名: $name\n性别: $sex\n民族: $nation\n身份证号码: $idNumber\n住址: $address\n签发机关: $issueAuthority\n到期时间: $expiryDate"
                // Only the photo files are checked, not whether recognition of them succeeded.
                if (!frontFile.exists()) {
                    toast("拍摄身份证正面")
                    return@setOnClickListener
                }
                if (!backFile.exists()) {
                    toast("拍摄身份证背面")
                    return@setOnClickListener
                }
                // Upload starts only when the dialog is confirmed, and cancelling does nothing.
                RECResultDialog(context).showView(message, object : RECResultDialog.DialogEvent {
                    override fun onStart() {
                        upload()
                    }

                    override fun onCancel() {
                    }
                })
            }
        }
    }

    override fun initData() {
        initAccessTokenWithAkSk()
    }

    // 用明文ak，sk初始化
    private fun initAccessTokenWithAkSk() {
        // On success the license step runs next. On error only a toast is shown, and native
        // quality control is never set up.
        OCR.getInstance(context).initAccessTokenWithAkSk(object : OnResultListener<AccessToken> {
            override fun onResult(result: AccessToken) {
                initLicense()
                Log.d("MainActivity", "onResult: $result")
            }

            override fun onError(error: OCRError) {
                error.printStackTrace()
                Log.e("MainActivity", "onError: " + error.message)
                toast("初始化认证失败,请检查 key")
            }
        }, context.applicationContext, "YOUR_API_KEY", "YOUR_SECRET_KEY")
    }

    // 初始化本地质量控制
    private fun initLicense() {
        // Depends on the license the OCR instance holds after the token step succeeded, which is
        // why it is called only from that callback.
        CameraNativeHelper.init(context, OCR.getInstance(context).license,
                object : CameraNativeHelper.CameraNativeInitCallback {
                    override fun onError(errorCode: Int, e: Throwable?) {
                        var msg: String
                        // Codes 10 to 12 get fixed messages, and any other code is shown as its
                        // number.
                        when (errorCode) {
                            10 -> msg = "加载so失败，请确保apk中存在ui部分的so"
                            11 -> msg = "授权本地质量控制token获取失败"
                            12 -> msg = "本地质量控制"
                            else -> msg = errorCode.toString()
                        }
                        toast("本地质量控制初始化错误，错误原因： $msg")
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 拍照回调，识别身份证
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK && data != null) {
            val contentType: String? = data.getStringExtra("contentType")
            if (!TextUtils.isEmpty(contentType)) {
                if ("IDCardFront" == contentType) {
                    recIDCard("front", frontFile.absolutePath)
                } else if ("IDCardBack" == contentType) {
                    recIDCard("back", backFile.absolutePath)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 释放内存资源
        OCR.getInstance(context).release()
    }

    /**
     * idCardSide is "front" or "back", chosen in onActivityResult, and filePath is the matching
     * file.
     */
    private fun recIDCard(idCardSide: String, filePath: String) {
        showLoading("识别中")
        val param = IDCardParams()
        param.imageFile = File(filePath)
        // 设置身份证正反面
        param.idCardSide = idCardSide
        // 设置方向检测
        param.detectDirection = true
        // 设置图像压缩质量
        param.imageQuality = 40

        // Both callbacks hide the loader. A null result changes nothing and shows no message.
        OCR.getInstance(context).recognizeIDCard(param, object : OnResultListener<IDCardResult> {
            override fun onResult(result: IDCardResult?) {
                hideLoading()
                if (result != null) {
                    if (result.name != null) {
                        this@IDCardOneFragment.name = result.name.toString()
                    }
                    if (result.gender != null) {
                        this@IDCardOneFragment.sex = result.gender.toString()
                    }
                    if (result.ethnic != null) {
                        this@IDCardOneFragment.nation = result.ethnic.toString()
                    }
                    if (result.idNumber != null) {
                        this@IDCardOneFragment.idNumber = result.idNumber.toString()
                    }
                    if (result.address != null) {
                        this@IDCardOneFragment.address = result.address.toString()
                    }
                    if (result.issueAuthority != null) {
                        this@IDCardOneFragment.issueAuthority = result.issueAuthority.toString()
                    }
                    if (result.expiryDate != null) {
                        this@IDCardOneFragment.expiryDate = result.expiryDate.toString()
                    }
                    // The preview is loaded only after recognition succeeds, so the image button
                    // shows the photo that was read.
                    if (idCardSide == "front") {
                        toast("姓名: $name\n性别: $sex\n民族: $nation\n身份证号码: $idNumber\n住址: $address\n")
                        ILFactory.getLoader().loadFile(requireView().findViewById<ImageView>(R.id.front), frontFile, ILoader.Options.defaultOptions())
                    } else if (idCardSide == "back") {
                        toast("签发机关: $issueAuthority\n到期时间: $expiryDate\n")
                        ILFactory.getLoader().loadFile(requireView().findViewById<ImageView>(R.id.contrary), backFile, ILoader.Options.defaultOptions())
                    }
                }
            }

            override fun onError(error: OCRError) {
                hideLoading()
                toast("识别出错,请查看log错误代码")
                Log.d("MainActivity", "onError: " + error.message)
            }
        })
    }

    internal fun upload() {
        // Index 0 is the front and index 1 the back, and OssManager reports that index back as
        // position.
        val paths = mutableListOf(frontFile.absolutePath, backFile.absoluteFile.toString())
        // Starts as "0/2" and is updated per finished upload.
        showLoading("0/${paths.size}")

        // Wraps the callback-based uploads into a stream that emits one map once every upload has
        // succeeded.
        Flowable.create<ArrayMap<String, Any>>({ emitter ->
            val data = ArrayMap<String, Any>()
            // The member id comes from stored settings and falls back to "" when it is absent.
            data["memberId"] = Config.SP.get("user_Id", "")
            // Counts successes regardless of order, e.g. with back finishing first it goes 1 then
            // 2, and the map is emitted on 2.
            var uploaded = 0
            paths.forEachIndexed { index, path ->
                OssManager.getInstance().uploadImage(context, index, path, object : OssManager.OnUploadListener {
                    override fun onProgress(position: Int, currentSize: Long, totalSize: Long) {
                    }

                    override fun onSuccess(position: Int, key: String?, url: String?) {
                        uploaded++
                        updateLoadMsg("${position + 1}/${paths.size}")
                        // Position picks the field: 0 fills idcardImagez and anything else fills
                        // idcardImagef.
                        if (position == 0) {
                            data["idcardImagez"] = url
                        } else {
                            data["idcardImagef"] = url
                        }
                        if (uploaded == paths.size) {
                            emitter.onNext(data)
                        }
                    }

                    override fun onFailure(position: Int) {
                        // A single failed upload ends the stream with an error, and the real-name
                        // request is never sent. A second failure finds the stream ended and is
                        // dropped.
                        emitter.tryOnError(Exception("文件${position}上传出问题了"))
                    }
                })
            }
        }, BackpressureStrategy.ERROR)
                .compose(bindToLifecycle())
                .flatMap {
                    // Runs once for the single emitted map, switching the loader text and sending
                    // the map to realNameImage.
                    updateLoadMsg("请稍候")
                    Config.Http.dataApi.realNameImage(it)
                }
                .compose(bindToLifecycle())
                .compose(RxUtils.applySchedulers())
                .subscribe(object : XSubscriber<BaseResult>() {
                    // The fragment closes only when the server reports success. Otherwise the
                    // loader is hidden and the screen stays.
                    override fun onSuccess(data: BaseResult) {
                        hideLoading()
                        if (data.isSuccess) {
                            pop()
                        }
                    }

                    // Calls the base failure handling first, then hides the loader.
                    override fun onFail(error: NetError) {
                        super.onFail(error)
                        hideLoading()
                    }
                })
    }
}
