/*
 * Shows a course detail screen: it loads the course by the id in its arguments, plays a chosen
 * catalogue entry as video or audio, and switches between an intro web page, a catalogue list and
 * a comment list. bindEvent wires views and adapters first, then initData reads the id and starts
 * queryDetail and queryEvaluate. A successful detail load fills mClassData and sends the first
 * catalogue entry to changeMedia. changeMedia sets limitLength, and the shared play listener
 * compares playback time against it, pausing and opening payment for a non-free entry; a
 * successful payment result lifts the limit again. Audio mode registers a screen-off receiver,
 * which is removed when switching to video or when the view is destroyed.
 */
package com.selretro.wisdom.ui.one

import android.app.Activity
import android.content.IntentFilter
import android.majiaqi.lib.XConf
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.common.imp.ISimpleCallback
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.Kits
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.content.Intent
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager

import cn.jzvd.Jzvd
import cn.jzvd.MJPlayListener

import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.ClassData
import com.selretro.wisdom.empty.TabEntity
import com.selretro.wisdom.lock.ScreenBroadcastReceiver
import com.selretro.wisdom.result.ClassDetailResult
import com.selretro.wisdom.result.EvaluateResult
import com.selretro.wisdom.widget.ListRecyclerView
import com.selretro.wisdom.widget.player.AudioPlay
import com.selretro.wisdom.widget.player.SpedVideoPlayer

class ClassDetailFragment : CommonFragment() {

    /**
     * Catalogue entry now loaded into a player. It stays null until the first detail load, so
     * changeMedia returns early before then and never reads the unset mClassData.
     */
    private var currentMediaData: ClassData.MediaData? = null
    /**
     * Black placeholder and error images with centre crop, used for the thumbnail of both players.
     */
    private val option = ILoader.Options(
        android.R.color.black,
        android.R.color.black
    ).scaleType(ImageView.ScaleType.CENTER_CROP)
    private lateinit var mCatalogueAdapter: CatalogueAdapter
    private lateinit var mEvaluateAdapter: EvaluateAdapter
    /**
     * Non-null only while registered. bindLock(false) sets it back to null, so repeated unbind
     * calls do nothing.
     */
    private var screenBroadcastReceiver: ScreenBroadcastReceiver? = null
    /**
     * Built lazily on first use. Shown by showPayWay and dismissed after a successful payment
     * result.
     */
    private val mNoticeBuyVipDialog: NoticeBuyVipDialog by lazy { NoticeBuyVipDialog(context) }
    internal val mPingLunDialog: PingLunDialog by lazy { PingLunDialog(context) }
    /**
     * Request code shared by both payment fragments, so onFragmentResult handles either the same
     * way.
     */
    private val payCode = 1

    /**
     * Resumes only the player that matches the selected play type. The hidden player is left
     * alone.
     */
    override fun onResume() {
        super.onResume()
        if (view.findViewById<RadioGroup?>(R.id.playType)?.checkedRadioButtonId == R.id.video) {
            view.findViewById<SpedVideoPlayer?>(R.id.mVideoPlay)?.goOnPlayOnResume()
        } else {
            view.findViewById<AudioPlay>(R.id.mAudioPlay).goOnPlayOnResume()
        }
    }

    /**
     * true registers the receiver for ACTION_SCREEN_OFF, reusing any existing instance. false
     * unregisters it and clears the field.
     */
    private fun bindLock(lock: Boolean) {
        if (lock) {
            if (screenBroadcastReceiver == null) {
                screenBroadcastReceiver = ScreenBroadcastReceiver()
            }
            val intentFilter = IntentFilter()
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
            context.registerReceiver(screenBroadcastReceiver, intentFilter)
        } else {
            if (screenBroadcastReceiver != null) {
                context.unregisterReceiver(screenBroadcastReceiver)
                screenBroadcastReceiver = null
            }
        }
    }

    /**
     * Pauses only the player for the current play type, mirroring onResume.
     */
    override fun onPause() {
        super.onPause()
        if (view.findViewById<RadioGroup?>(R.id.playType)?.checkedRadioButtonId == R.id.video) {
            view.findViewById<SpedVideoPlayer?>(R.id.mVideoPlay)?.goOnPlayOnPause()
        } else {
            view.findViewById<AudioPlay?>(R.id.mAudioPlay)?.goOnPlayOnPause()
        }
    }

    /**
     * Back is offered to the video player first, then the audio player. If either returns true the
     * event is consumed and the fragment stays.
     */
    override fun onBackPressedSupport(): Boolean {
        if (view.findViewById<SpedVideoPlayer>(R.id.mVideoPlay).backPress()) {
            return true
        }
        if (view.findViewById<AudioPlay>(R.id.mAudioPlay).backPress()) {
            return true
        }
        return super.onBackPressedSupport()
    }

    /**
     * Runs before initData, so both adapters exist by the time the network callbacks refresh them.
     */
    override fun bindEvent() {
        view.findViewById<ImageView>(R.id.ivReturn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                pop()
            }
        })
        // Switching between video and audio reloads the current entry in the other player through
        // changeMedia.
        view.findViewById<RadioGroup>(R.id.playType).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                changeMedia()
            }

        })
        // Tab order must match changeTab: index 0 is the web intro, 1 the catalogue list, 2 the
        // comment list.
        val list = arrayListOf<CustomTabEntity>(
            TabEntity("简介"),
            TabEntity("目录"),
            TabEntity("评价")
        )
        view.findViewById<SpedVideoPlayer>(R.id.mVideoPlay).setSaveProgressEnabled(true)
        view.findViewById<AudioPlay>(R.id.mAudioPlay).setSaveProgressEnabled(true)
        initWebView()
        view.findViewById<TextView>(R.id.errorView).setOnClickListener(ErrorViewClickListener)
        view.findViewById<CommonTabLayout>(R.id.mTabLayout).setTabData(list)
        // Starts on the catalogue tab. changeTab(1) at the end of bindEvent applies the matching
        // visibility.
        view.findViewById<CommonTabLayout>(R.id.mTabLayout).currentTab = 1
        view.findViewById<CommonTabLayout>(R.id.mTabLayout).setOnTabSelectListener(object : OnTabSelectListener{
            override fun onTabReselect(position: Int) {

            }

            override fun onTabSelect(position: Int) {
                changeTab(position)
            }
        })
        mCatalogueAdapter = CatalogueAdapter()
        view.findViewById<ListRecyclerView>(R.id.catalogueView).setEmptyView(view.findViewById<View>(R.id.empty_view))
        view.findViewById<ListRecyclerView>(R.id.catalogueView).layoutManager = LinearLayoutManager(context)
        view.findViewById<ListRecyclerView>(R.id.catalogueView).adapter = mCatalogueAdapter
        mCatalogueAdapter.setOnItemClickListener(object : XBaseAdapter.OnItemClickListener<ClassData.MediaData> {
            override fun onItemClick(item: ClassData.MediaData, position: Int) {
                // True only when the tapped entry's URL for the current mode differs from the
                // loaded one. Tapping the entry already loaded does nothing, and in audio mode two
                // entries with the same audioUrl count as the same.
                val check: Boolean
                check = if (view.findViewById<RadioGroup>(R.id.playType).checkedRadioButtonId == R.id.video) {
                    !TextUtils.equals(item.videoUrl, currentMediaData?.videoUrl)
                } else {
                    !TextUtils.equals(item.audioUrl, currentMediaData?.audioUrl)
                }
                if (check) {
                    currentMediaData = item
                    changeMedia()
                }
            }
        })
        // Both players share one listener, so the time limit and the payment flow behave the same
        // in either mode.
        view.findViewById<SpedVideoPlayer>(R.id.mVideoPlay).setPlayListener(playListener)
        view.findViewById<AudioPlay>(R.id.mAudioPlay).setPlayListener(playListener)
        view.findViewById<SpedVideoPlayer>(R.id.mVideoPlay).setVideoImageDisplayType(Jzvd.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT)
        mEvaluateAdapter = EvaluateAdapter()
        view.findViewById<ListRecyclerView>(R.id.evaluateView).adapter = mEvaluateAdapter
        view.findViewById<ListRecyclerView>(R.id.evaluateView).setEmptyView(view.findViewById<View>(R.id.empty_view1))
        view.findViewById<ListRecyclerView>(R.id.evaluateView).layoutManager = LinearLayoutManager(context)
        (view.findViewById<ListRecyclerView>(R.id.evaluateView).itemAnimator)?.changeDuration = 0
        // Checking video fires onCheckedChanged, and changeMedia returns at once because no entry
        // has been chosen yet.
        view.findViewById<RadioGroup>(R.id.playType).check(R.id.video)
        changeTab(1)
    }

    /**
     * payType 1 opens the per-course payment fragment. Any other value shows the VIP dialog with
     * payType as text, and its callback opens the VIP payment fragment. Both use payCode.
     */
    private fun showPayWay() {
        if (mClassData.payType == 1) {
            startForResult(PayClassFragment.newInstances(mClassData), payCode)
        } else {
            mNoticeBuyVipDialog.showView(object : ISimpleCallback<String>{
                override fun result(data: String) {
                    startForResult(PayVipFragment(), payCode)
                }
            }, mClassData.payType.toString())
        }
    }

    /**
     * Disabling pauses both players before blocking start, so playback stops and cannot be
     * restarted until enabled again.
     */
    private fun setPlayEnable(enable: Boolean) {
        if (!enable) {
            view.findViewById<SpedVideoPlayer>(R.id.mVideoPlay).goOnPlayOnPause()
            view.findViewById<AudioPlay>(R.id.mAudioPlay).goOnPlayOnPause()
        }
        view.findViewById<SpedVideoPlayer>(R.id.mVideoPlay).setStartEnable(enable)
        view.findViewById<AudioPlay>(R.id.mAudioPlay).setStartEnable(enable)
    }

    /**
     * Handles only an OK payment result that carries data. It copies fileLength into limitTime and
     * recomputes limitLength, then closes the dialog and re-enables play. With no current entry,
     * limitLength becomes 0.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode == payCode && resultCode == Activity.RESULT_OK && data != null) {
            currentMediaData?.limitTime = currentMediaData?.fileLength?:""
            limitLength = currentMediaData?.limitCount()?:0
            mNoticeBuyVipDialog.dismiss()
            setPlayEnable(true)
        }
    }

    /**
     * Playback-time threshold that currentTime is compared against. It is 0 until an entry is set
     * up, then taken from limitCount() in changeMedia and after payment.
     */
    private var limitLength: Long = 0L
    private val playListener = object : MJPlayListener {
        // A player reporting that start is not allowed goes straight to the payment choice.
        override fun startEnable(enable: Boolean) {
            if (!enable) {
                showPayWay()
            }
        }

        // Gates only when time passes limitLength and fee() returns false. For example, with
        // limitLength 30000, time 30001 pauses and opens payment. A null currentMediaData gives
        // null rather than false, so no gating happens.
        override fun currentTime(time: Long) {
            if (time > limitLength) {
                if (currentMediaData?.fee() == false) {
                    setPlayEnable(false)
                    showPayWay()
                }
            }
        }

        // Each time playback starts, records a learning event with the course id and the stored
        // user id. The response is not used.
        override fun onStart() {
            val map = ArrayMap<String, Any>()
            map["courseId"] = mClassData.id
            map["memberId"] = Config.SP.get("user_Id", "")
            Config.Http.dataApi.addCourseLearn(map).compose(RxUtils.applySchedulers())
                .subscribe()
        }
    }

    /**
     * JavaScript is on and caching is off, and existing cache and history are cleared. Images load
     * automatically only from KitKat on.
     */
    private fun initWebView() {
        view.findViewById<WebView>(R.id.webView).settings.loadsImagesAutomatically = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        view.findViewById<WebView>(R.id.webView).clearCache(true)
        view.findViewById<WebView>(R.id.webView).clearHistory()
        view.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        view.findViewById<WebView>(R.id.webView).isSaveEnabled = true
        view.findViewById<WebView>(R.id.webView).isVerticalScrollBarEnabled = false
        view.findViewById<WebView>(R.id.webView).isHorizontalScrollBarEnabled = false
        view.findViewById<WebView>(R.id.webView).settings.cacheMode = WebSettings.LOAD_NO_CACHE
        view.findViewById<WebView>(R.id.webView).webChromeClient = DetailWebChromeClient()
        view.findViewById<WebView>(R.id.webView).webViewClient = DetailWebViewClient()
    }

    /**
     * Set only by a successful detail load. changeMedia, showPayWay and the play listener's
     * onStart read it, so they must run after that load.
     */
    lateinit var mClassData: ClassData
    /**
     * Shows loading and hides it on both success and failure. Bound to the fragment lifecycle.
     */
    private fun queryDetail() {
        val map = ArrayMap<String, Any>()
        map["memberId"] = Config.SP.get("user_Id", "")
        map["courseId"] = id
        showLoading("")
        Config.Http.dataApi.queryCourseNewById(map).compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<ClassDetailResult>() {
                override fun onSuccess(data: ClassDetailResult) {
                    hideLoading()
                    if (data.isSuccess) {
                        if (data.data != null) {
                            // On Android M and later, if overlay permission is missing, opens the
                            // system overlay settings for this package with request 100. The
                            // detail fill continues either way.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(XConf.context)) {
                                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:${context.packageName}"))
                                startActivityForResult(intent, 100)
                            }
                            mClassData = data.data!!
                            view.findViewById<TextView>(R.id.tvTitle).text = mClassData.title
                            view.findViewById<TextView>(R.id.description).text =
                                mClassData.describes
                            view.findViewById<TextView>(R.id.tvCount).text =
                                "${mClassData.learner}人在学习"
                            // For example, 3 catalogue entries and a length of 10 gives
                            // "更新至第3节/共10节课".
                            view.findViewById<TextView>(R.id.updateInfo).text =
                                "更新至第${mClassData.catalogues.size}节/共${mClassData.length}节课"

                            view.findViewById<WebView>(R.id.webView).loadUrl(mClassData.introductionUrl)
                            // Refreshes the list, then auto-selects the first entry. With an empty
                            // catalogue, currentMediaData is unchanged and no player is set up.
                            mCatalogueAdapter.refresh(mClassData.catalogues)
                            if (!Kits.XEmpty.check(mClassData.catalogues)) {
                                currentMediaData = mClassData.catalogues[0]
                                changeMedia()
                            }
                            view.findViewById<TextView>(R.id.pingLunBtn).text =
                                mClassData.commentNum.toString()
                            // Flag 0 shows the default icon; any other value shows the selected
                            // icon. The same rule applies to collect.
                            view.findViewById<ImageView>(R.id.dianZanBtn).setImageResource(if (mClassData.fabulousFlag == 0) R.mipmap.icon_xinshang_moren else R.mipmap.icon_xinshang_xuanzhong)
                            view.findViewById<ImageView>(R.id.collectBtn).setImageResource(if (mClassData.collectFlag == 0) R.mipmap.icon_shoucang_moren else R.mipmap.icon_shoucang_xuanzhong)
                        }
                    } else {
                        // A failed response shows the server message. A success with null data
                        // only hides loading.
                        toast(data.msg)
                    }
                }

                override fun onFail(error: NetError) {
                    super.onFail(error)
                    hideLoading()
                }
            })
    }

    /**
     * Course id from the arguments, empty until initData. Sent as courseId by both queries.
     */
    private var id = ""
    /**
     * Without an "id" argument nothing loads, and the comment, like and collect buttons get no
     * listeners.
     */
    override fun initData() {
        arguments?.let {
            val mainId = it.getString("id")
            if (mainId != null) {
                id = mainId
                queryDetail()
                queryEvaluate()
                view.findViewById<TextView>(R.id.sendPingLunBtn).setOnClickListener(
                    SendPingLunClickListener(
                        this
                    )
                )
                view.findViewById<ImageView>(R.id.dianZanBtn).setOnClickListener(DianZanClickListener(this))
                view.findViewById<ImageView>(R.id.collectBtn).setOnClickListener(CollectClickListener(this))
            }
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
    }

    override fun contentViewId(): Int {
        return R.layout.class_detail_fragment
    }

    /**
     * Releases both players first so that only one source is ever set up. The thumbnail falls back
     * from the entry's image to the course image, then to an empty string.
     */
    private fun changeMedia() {
        val mediaData = currentMediaData ?: return
        view.findViewById<SpedVideoPlayer>(R.id.mVideoPlay).releaseAllVideos()
        view.findViewById<AudioPlay>(R.id.mAudioPlay).releaseAllVideos()
        val thumbImage = if (TextUtils.isEmpty(mediaData.thumbImage)) {
            mClassData.image?:""
        } else {
            mediaData.thumbImage
        }
        if (view.findViewById<RadioGroup>(R.id.playType).checkedRadioButtonId == R.id.video) {
            // An empty URL for the chosen mode only shows errorView. The players stay released and
            // limitLength keeps its previous value.
            if (TextUtils.isEmpty(mediaData.videoUrl)) {
                view.findViewById<TextView>(R.id.errorView).visibility = View.VISIBLE
            } else {
                view.findViewById<TextView>(R.id.errorView).visibility = View.GONE
                view.findViewById<SpedVideoPlayer>(R.id.mVideoPlay).visibility = View.VISIBLE
                view.findViewById<AudioPlay>(R.id.mAudioPlay).visibility = View.GONE
                view.findViewById<SpedVideoPlayer>(R.id.mVideoPlay).setUp(mediaData.videoUrl, mediaData.title, view.findViewById<SpedVideoPlayer>(R.id.mVideoPlay).SCREEN_NORMAL)
                ILFactory.getLoader().loadNet(view.findViewById<SpedVideoPlayer>(R.id.mVideoPlay).thumbImageView,
                    thumbImage, option)
                view.findViewById<SpedVideoPlayer>(R.id.mVideoPlay).setStartEnable(true)
                limitLength = mediaData.limitCount()
                // Video mode drops the screen-off receiver that audio mode registers.
                bindLock(false)
            }
        } else {
            if (TextUtils.isEmpty(mediaData.audioUrl)) {
                view.findViewById<TextView>(R.id.errorView).visibility = View.VISIBLE
            } else {
                view.findViewById<TextView>(R.id.errorView).visibility = View.GONE
                view.findViewById<SpedVideoPlayer>(R.id.mVideoPlay).visibility = View.GONE
                view.findViewById<AudioPlay>(R.id.mAudioPlay).visibility = View.VISIBLE
                view.findViewById<AudioPlay>(R.id.mAudioPlay).setUp(mediaData.audioUrl, mediaData.title, view.findViewById<AudioPlay>(R.id.mAudioPlay).SCREEN_NORMAL)
                ILFactory.getLoader().loadNet(view.findViewById<AudioPlay>(R.id.mAudioPlay).thumbImageView,
                    thumbImage, option)
                view.findViewById<AudioPlay>(R.id.mAudioPlay).setStartEnable(true)
                limitLength = mediaData.limitCount()
                //设置音频的图片
                Config.setCurrentAudioData(mediaData.apply {
                    this.thumbImage = thumbImage
                })
                bindLock(true)
            }
        }
    }

    /**
     * Shows exactly one of the three panes. Positions other than 0 to 2 change nothing.
     */
    private fun changeTab(position: Int) {
        when (position) {
            0 -> {
                view.findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
                view.findViewById<FrameLayout>(R.id.catalogueLayout).visibility = View.GONE
                view.findViewById<FrameLayout>(R.id.evaluateLayout).visibility = View.GONE
            }
            1 -> {
                view.findViewById<WebView>(R.id.webView).visibility = View.GONE
                view.findViewById<FrameLayout>(R.id.catalogueLayout).visibility = View.VISIBLE
                view.findViewById<FrameLayout>(R.id.evaluateLayout).visibility = View.GONE
            }
            2 -> {
                view.findViewById<WebView>(R.id.webView).visibility = View.GONE
                view.findViewById<FrameLayout>(R.id.catalogueLayout).visibility = View.GONE
                view.findViewById<FrameLayout>(R.id.evaluateLayout).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Unregisters the receiver, clears the shared audio data, releases both players and blanks the
     * web page.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        bindLock(false)
        Config.setCurrentAudioData(null)
        view.findViewById<AudioPlay>(R.id.mAudioPlay).releaseAllVideos()
        view.findViewById<SpedVideoPlayer>(R.id.mVideoPlay).releaseAllVideos()
        view.findViewById<WebView>(R.id.webView).loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
    }

    /**
     * Replaces the comment list with the server result. Failures get only XSubscriber's default
     * handling.
     */
    internal fun queryEvaluate() {
        val map = ArrayMap<String, Any>()
        map["memberId"] = Config.SP.get("user_Id", "")
        map["courseId"] = id
        Config.Http.dataApi.quertCommentList(map).compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<EvaluateResult>() {
                override fun onSuccess(data: EvaluateResult) {
                    mEvaluateAdapter.refresh(data.evaluate)
                }
            })
    }

    companion object {
        /**
         * Stores the id under "id", which initData reads back with getString.
         */
        fun newInstances(id: String): ClassDetailFragment {
            return ClassDetailFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("id", id)
                }
            }
        }
    }
}
