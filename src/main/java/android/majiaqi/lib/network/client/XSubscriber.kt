/*
 * Adapts RxJava stream callbacks for network calls. onError turns any throwable into a NetError
 * and offers it to XClient's shared provider, falling back to onFail. onNext sends null items to
 * onFail and others to onSuccess, and onFail shows the message as a toast unless overridden.
 */
package android.majiaqi.lib.network.client

import android.majiaqi.lib.tools.other.ToastHelper
import com.google.gson.JsonParseException
import io.reactivex.subscribers.ResourceSubscriber
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

abstract class XSubscriber<T : Any?> : ResourceSubscriber<T>() {

    override fun onError(e: Throwable?) {
        // A null throwable is dropped silently, so neither the provider nor onFail runs.
        if (e == null) {
            return
        }
        // Existing NetErrors pass through unchanged. Timeouts and refused connections share one
        // message, HTTP 404, 500 and 501 get fixed texts, and other codes embed the status.
        val error = if (e is NetError) {
            e
        } else if (e is SocketTimeoutException) {
            NetError("网络中断，请检查您的网络状态")
        } else if (e is ConnectException) {
            NetError("网络中断，请检查您的网络状态")
        } else if (e is UnknownHostException) {
            NetError("请检查您的网络状态")
        } else if (e is JsonParseException) {
            NetError("数据解析失败")
        } else if (e is HttpException) {
            if (e.code() == 404) {
                NetError("API 404")
            } else if (e.code() == 500) {
                NetError("API 500")
            } else if (e.code() == 501) {
                NetError("API 501")
            } else {
                NetError("网络异常 ${e.code()}")
            }
        } else {
            // A throwable without a message yields an empty-message NetError.
            NetError(e.message ?: "")
        }
        // The shared provider may consume the error before the subscriber sees it
        if (useCommonErrorHandler() && XClient.commonProvider != null && XClient.commonProvider!!.handleError(error)) {
            return
        }
        onFail(error)
    }

    /**
     * Null items become failures, so onSuccess only ever receives non-null data.
     */
    override fun onNext(t: T?) {
        if (t == null) {
            onFail(NetError("服务未返回数据"))
        } else {
            onSuccess(t)
        }
    }

    open fun onFail(error: NetError) {
        ToastHelper.DEFAULT.show(error.message ?: "")
    }

    override fun onComplete() {}

    protected abstract fun onSuccess(data: T)

    /**
     * This returns true and is not open, so the shared provider is consulted whenever it is set.
     */
    protected fun useCommonErrorHandler(): Boolean {
        return true
    }
}
