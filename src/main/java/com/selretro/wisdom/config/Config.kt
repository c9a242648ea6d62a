/*
 * Gathers app-wide settings: preference key names and constants, process-wide playback state, a
 * lazily created WeChat client, one video cache proxy, and the single API instance. Values are
 * stored through SP under the key constants. buildParams then reads memberNumber back, so requests
 * carry a member number only after it has been stored with SP.put.
 */
package com.selretro.wisdom.config

import android.majiaqi.lib.XConf
import android.majiaqi.lib.tools.other.SPUtil

import androidx.collection.ArrayMap

import com.danikula.videocache.HttpProxyCacheServer
import com.selretro.wisdom.empty.ClassData
import com.selretro.wisdom.result.AdResult
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import android.majiaqi.lib.network.client.XClient

class Config{
    /**
     * 全局应用配置
     */
    companion object {
        /**
         * 首次启动应用
         */
        const val firstInit = "first_init"
        /**
         * 保存账号
         */
        const val account = "account"
        /**
         * 保存密码
         */
        const val password = "password"
        /**
         * 课程编号
         */
        const val types = "types"
        /**
         * 用户编号
         */
        const val userId = "user_Id"
        /**
         * 剩余天数
         */
        const val days = "days"
        /**
         * 图片圆角的大小
         */
        const val imageRound = 15
        /**
         * 用户编号
         */
        const val memberNumber = "memberNumber"
        /**
         * 服务器地址, overridden by the system property wisdom.host (e.g. a local backend)
         */
        val host: String = System.getProperty("wisdom.host") ?: "https://api.example"
        /**
         * 微信 AppId
         */
        const val wxAppId = ""

        /**
         * 视频最大长度
         */
        const val videoMaxLength = 60
        /**
         * 微信api
         */
        val wxApi: IWXAPI by lazy {
            // The lazy block runs once, on first access, and uses the default synchronized mode.
            // XConf.context must therefore be set before anything first touches wxApi.
            WXAPIFactory.createWXAPI(XConf.context, wxAppId, false).apply {
                this.registerApp(wxAppId)
            }
        }

        /**
         * This and the other mutable fields are plain static state shared by all callers without
         * locking. The last setter wins, and null means nothing has been set yet.
         */
        private var posterImage: AdResult.PosterImage? = null

        fun getPosterImage(): AdResult.PosterImage? = posterImage

        fun setPosterImage(image: AdResult.PosterImage?) {
            posterImage = image
        }

        private var currentAudioData: ClassData.MediaData? = null

        fun getCurrentAudioData(): ClassData.MediaData? = currentAudioData

        fun setCurrentAudioData(data: ClassData.MediaData?) {
            currentAudioData = data
        }

        /**
         * 当前播放视频的位置
         */
        private var currentPosition = 0

        fun setCurrentPosition(position: Int) {
            currentPosition = position
        }

        fun getCurrentPosition(): Int = currentPosition
    }

    /**
     * Keeps one HttpProxyCacheServer for the process so that all callers share the same proxy.
     */
    object Cache {
        private fun newProxy(): HttpProxyCacheServer {
            return HttpProxyCacheServer(XConf.context)
        }

        private var proxy: HttpProxyCacheServer? = null

        /**
         * Builds the proxy on first call and returns that same instance afterwards.
         */
        fun getProxy(): HttpProxyCacheServer {
            if (proxy == null) {
                proxy = newProxy()
            }
            return proxy!!
        }
    }

    object Http {
        /**
         * SYNCHRONIZED mode makes concurrent first reads build only one client. The host is fixed
         * when the companion initializes, so the wisdom.host property must be set before Config is
         * first used.
         */
        val dataApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            XClient.getInstance().getRetrofit(host, true)
                    .create(API::class.java)
        }

        /**
         * The property getter already compiles to getDataApi(). This function would clash with it
         * on the JVM, so it is renamed, and Java callers see dataApiFn().
         */
        @JvmName("dataApiFn")
        fun getDataApi(): API = dataApi

        // 获取公共参数
        fun buildParams(): ArrayMap<String, Any> {
            // A fresh map is built on each call, so keys one caller adds never leak into another
            // request.
            val params = ArrayMap<String, Any>()
            // The as String cast throws if the stored value is not a String or if get returns
            // null.
            params[Config.memberNumber] = SP.get(Config.memberNumber,"") as String
            return params
        }
    }


    object SP {
        /**
         * Every key goes into this one preferences file.
         */
        private var spFileName = "JyShare"

        fun put(key: String, value: Any) {
            SPUtil.putApply(XConf.context, key, value, spFileName)
        }

        /**
         * Being an operator, it can be called as SP[key, default]. The result is typed Any?, so
         * callers must cast it.
         */
        operator fun get(key: String, default: Any): Any? {
            return SPUtil.get(XConf.context, key, default, spFileName)
        }
    }
}
