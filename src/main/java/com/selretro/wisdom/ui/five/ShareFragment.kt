/*
 * Shows the user's share code and a QR code that encodes a download-page URL built from it, and
 * saves that QR image as a JPEG on long press. initData reads the code from Config.SP, encodes the
 * bitmap and stores it in the lateinit field that the long-press handler and onDestroyView both
 * use. Reading that field before initData assigns it throws. The file write runs inside a
 * Flowable, with scheduling left to RxUtils.applySchedulers, and is bound to the fragment
 * lifecycle. The result comes back as a toast. The share button opens SharePickerDialog.
 */
package com.selretro.wisdom.ui.five

import android.graphics.Bitmap
import android.graphics.Color
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.zxing.client.result.ParsedResultType
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.ui.SharePickerDialog
import com.mylhyl.zxing.scanner.encode.QREncode
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ShareFragment : CommonFragment() {

    override fun initData() {
        // Reads the stored memberNumber, with an empty default when none is stored; the value is
        // cast to String.
        var shareCode=Config.SP.get("memberNumber","") as String
        requireView().findViewById<TextView>(R.id.codeView).text = shareCode
        val shareUrl="http://api.example/app/dowloadPage?code=$shareCode"
        // Encodes a 600-pixel QR code with no margin, drawn in color t3.
        bitmap = QREncode.Builder(context)
            .setColor(ContextCompat.getColor(context,R.color.t3))
            .setMargin(0)
            .setParsedResultType(ParsedResultType.TEXT)
            .setContents(shareUrl)
            .setSize(600)
            .build().encodeAsBitmap()
        requireView().findViewById<ImageView>(R.id.mQrCode).setImageBitmap(bitmap)
        // 长按把二维码保存为图片
        requireView().findViewById<ImageView>(R.id.mQrCode).setOnLongClickListener{
            // Emits at most one item, the saved path, so the ERROR backpressure strategy never
            // comes into play.
            Flowable.create<String>({ upEmitter ->
                val path = Environment.getExternalStorageDirectory().toString() + "/download/"
                // The file name is the share code, so saving again overwrites the same file.
                val file = File(path, "$shareCode.jpg")
                var fos: FileOutputStream? = null
                try {
                    fos = FileOutputStream(file)
                    // Quality 100 is the highest JPEG setting.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                    fos.flush()
                    fos.close()
                    // The path is emitted only after the stream has been flushed and closed.
                    upEmitter.onNext(file.absolutePath)
                } catch (io: IOException) {
                    io.printStackTrace()
                    // The IOException goes to onError and reaches the subscriber's onFail as a
                    // NetError.
                    upEmitter.onError(io)
                } finally {
                    fos?.flush()
                    fos?.close()
                }

            }, BackpressureStrategy.ERROR)
                .compose(RxUtils.applySchedulers())
                .compose(bindToLifecycle())
                .subscribe(object : XSubscriber<String>() {
                    override fun onSuccess(data: String) {
                        toast("以保存至$data")
                    }
                    override fun onFail(error: NetError) {
                        // Falls back to an empty toast text when the error has no message.
                        toast(error.message?:"")
                    }
                })
            // Returning true consumes the long press.
            true
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.ivReturn).setOnClickListener {
            pop()
        }
        requireView().findViewById<ImageView>(R.id.ivReturn).setImageResource(R.mipmap.white_arrow)

        requireView().findViewById<TextView>(R.id.tvPageName).text="推广大使二维码"
        requireView().findViewById<TextView>(R.id.tvPageName).setTextColor(Color.parseColor("#ffffff"))
        requireView().findViewById<TextView>(R.id.tvRight).text="分享"
        // The header's right-side share label is hidden; sharing goes through btnShare instead.
        requireView().findViewById<TextView>(R.id.tvRight).visibility= View.GONE

    }

    override fun bindEvent() {
        requireView().findViewById<Button>(R.id.btnShare).setOnClickListener {
            //分享到
            SharePickerDialog(context).show()
        }
    }

    /**
     * Assigned in initData and released in onDestroyView.
     */
    private lateinit var bitmap: Bitmap
    override fun onDestroyView() {
        super.onDestroyView()
        // Recycling frees the bitmap's pixel memory; the isRecycled check stops a second recycle.
        if (!bitmap.isRecycled()) {
            bitmap.recycle()
        }
    }

    override fun contentViewId()= R.layout.share_fragment
    /**
     * Lets the user swipe to go back from this screen.
     */
    override fun swipeBackEnable()=true
}
